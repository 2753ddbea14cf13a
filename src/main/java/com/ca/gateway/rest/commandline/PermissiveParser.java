/*
 * A commons-cli BasicParser that tolerates options it does not recognise. processOption passes a
 * known option to the base class. Any other option is only logged at FINEST with a scrambled
 * prefix and skipped, so it does not raise the base parser's error.
 */
package com.ca.gateway.rest.commandline;

import java.util.ListIterator;
import java.util.logging.Logger;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.ParseException;

public class PermissiveParser extends BasicParser {
    private static final Logger logger = Logger.getLogger(PermissiveParser.class.getName());
    private static final String unknownOptionPrefix = unscramble(toXorChars("\026\015\017|'6\004\0063!7\017A|%+\003\016}o\177"));

    @Override
    protected void processOption(String arg, ListIterator iter) throws ParseException {
        // An unknown option's following value is not consumed from iter. That value stays in the
        // stream and is handled as the next token.
        if (getOptions().hasOption(arg)) {
            super.processOption(arg, iter);
        } else {
            logger.finest(unknownOptionPrefix + arg);
        }
    }
    
    /**
     * Returns the characters as a new array. Only inputs shorter than two characters get their
     * first char XORed with 85.
     */
    private static char[] toXorChars(String s) {
        final char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ 85);
        }
        return c;
    }

    /**
     * Decodes in place with keys cycling 95, 106, 97, 19, 85 by index mod 5, then interns the
     * result.
     */
    private static String unscramble(char[] c) {
        for (int i = 0, n = c.length; i < n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 85;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c).intern();
    }

}
