/*
 * A java.util.logging FileHandler whose target path is built in the constructor: the directory
 * comes from a system property and the relative path comes from a fixed value. Both values are
 * held in pathStrings as scrambled text and are decoded once when the class loads. The constructor
 * looks up the property named by pathStrings[1], with an empty default. It then resolves
 * pathStrings[0] against that directory before handing the combined path to FileHandler.
 */
package com.ca.gateway.rest.commandline;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.FileHandler;

// Writes the log file into the directory named by a system property.
public class LogFileHandler extends FileHandler {
    private static final String[] pathStrings = { unscramble(toXorChars("z@:\015cvK")), unscramble(toXorChars("z@:\015cvK}Gfk")) };

    public LogFileHandler() throws IOException, SecurityException {
        super(Paths.get(System.getProperty(pathStrings[1], "")).resolve(pathStrings[0]).toString());
    }

    /**
     * Returns the string's characters as a new array. Only an input shorter than two characters is
     * changed here: its first char is XORed with 15. Longer inputs pass through untouched for
     * unscramble to decode.
     */
    private static char[] toXorChars(String s) {
        final char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ 15);
        }
        return c;
    }

    /**
     * XORs each char in place with a key picked by index mod 5, cycling 25, 44, 83, 35, 15. Index
     * 6 gives 6 % 5 = 1, so it uses key 44. The decoded text is interned.
     */
    private static String unscramble(char[] c) {
        for (int i = 0, n = c.length; i < n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 15;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c).intern();
    }
}
