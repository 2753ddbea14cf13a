/*
 * Pulls the two options shared by every command out of the full argument list, before any
 * command-specific parsing. The constructor parses args against just those two options with a
 * PermissiveParser. loadArgProperties then reads the properties file named by the first option.
 * getLoggingPropertiesFile resolves the second option from the parsed command line and those
 * properties through Command.resolveOptionValue, so it needs the result of loadArgProperties.
 * addDefaultOptions puts the same two static option objects into another Options set.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.commandline.PermissiveParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultOptionsUtils {
    private static final GMUOption propertiesOption = new GMUOption(
        "", decodeString(toObfuscatedChars("$4US+)#")), true, decodeString(toObfuscatedChars("\0254]e'72[p1e [y'e2Zt6e.]y&6f]e6,)\\54$*Gp1ifSfb*6F|-+\010Sx'x0Sy7 "))) {
        private static final String argName = decodeString(toObfuscatedChars("\0157!k"));
        // Commons CLI options are serializable, so each anonymous subclass carries its own fixed
        // serialVersionUID.
        static final long serialVersionUID = -7650438302968236619L;

        {
            setArgName(argName);
        }

        // Only a one-character literal is changed here, by XORing its first char with 0x20; longer
        // strings pass through untouched, and an empty string would throw
        // ArrayIndexOutOfBoundsException on chars[0].
        private static char[] toObfuscatedChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x20;
            }
            return chars;
        }

        // Decodes an XOR-scrambled string constant
        private static String decodeString(char[] chars) {
            // Works in place: each char is XORed with one of five keys picked by its position
            // modulo 5, so positions 0, 5 and 10 use 75 and position 7 uses 109; the result is
            // interned.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 75;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 46;
                        break;
                    default:
                        key = 32;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    };
    private static final GMUOption loggingOption = new GMUOption(decodeString(toObfuscatedChars("))UV-+ [r")), decodeString(toObfuscatedChars("\011)Ur++!\022v-+ [r77'F|-+fT|. fFzb05W5++5Fp#!f]sb1.W5 0/^ao,(\022z, "))) {
        private static final String argName = decodeString(toObfuscatedChars(".'\023u"));
        static final long serialVersionUID = -5442978583678176319L;

        {
            // Sets the option to take exactly one value.
            setArgs(1);
            setArgName(argName);
        }

        private static char[] toObfuscatedChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x24;
            }
            return chars;
        }

        // Decodes an XOR-scrambled string constant
        private static String decodeString(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 104;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        key = 48;
                        break;
                    default:
                        key = 36;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    };
    /**
     * The command line to use to resolve any options.
     */
    @NotNull
    private final CommandLine commandLine;

    /**
     * Collects the default arguments specified on the commmad line.
     *
     * @param args these are the arguments specified on the command line.
     * @throws ParseException If we cannot parse the specified arguments.
     */
    public DefaultOptionsUtils(@NotNull final String[] args) throws ParseException {
        // Only the two shared options are registered for this parse, so none of a command's own
        // options are defined here.
        final Options defaultOptions = new Options();
        defaultOptions.addOption(propertiesOption);
        defaultOptions.addOption(loggingOption);
        final CommandLineParser parser = new PermissiveParser();
        commandLine = parser.parse(defaultOptions, args);
    }

    /**
     * Loads the properties if the specified file.
     *
     * @return Any additional properties.
     * @throws IOException Thrown if we encounter a problem loading the properties file
     */
    @NotNull
    public Properties loadArgProperties() throws IOException {
        final Properties argProperties = new Properties();
        if (commandLine.hasOption(propertiesOption.getLongOpt())) {
            // The value is trimmed so spaces around the file name on the command line don't reach
            // FileInputStream.
            final String propertiesFileName = commandLine.getOptionValue(propertiesOption.getLongOpt()).trim();
            if (propertiesFileName != null) {
                // The stream is closed by try-with-resources; a missing or unreadable file
                // surfaces as IOException to the caller.
                try(FileInputStream propFileStream = new FileInputStream(propertiesFileName)) {
                    argProperties.load(propFileStream);
                }
            }
        }
        // Empty, not null, when the option was not given, so it can always be passed to
        // getLoggingPropertiesFile.
        return argProperties;
    }

    /**
     * Gets the name of the properties file to use for logger configuration.
     *
     * @param argProperties The properties used to resolve the option.
     * @return the name of the properties file for logger configuration.
     */
    @Nullable
    public String getLoggingPropertiesFile(@NotNull final Properties argProperties) {
        // Looks in both the parsed command line and argProperties through
        // Command.resolveOptionValue, passing null as its last argument.
        return Command.resolveOptionValue(commandLine, argProperties, loggingOption, null);
    }

    /**
     * Adds the default options to <code>Options</code>.
     */
    public static void addDefaultOptions(@NotNull final Options options) {
        // Adds the very same static option instances the constructor parses with, so both parses
        // see identical names and argument settings.
        options.addOption(propertiesOption);
        options.addOption(loggingOption);
    }

    /**
     * Mask 0x42 applies only to one-character literals, before decoding.
     */
    private static char[] toObfuscatedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    // Decodes an XOR-scrambled string constant
    private static String decodeString(char[] chars) {
        // Outer-class decoder used for the literals passed to the option constructors: keys 69,
        // 70, 50, 21 and 66 cycle by position modulo 5, XOR is applied in place, and applying it
        // twice restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
