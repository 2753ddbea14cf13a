/*
 * Entry point of the command-line tool. It configures logging, splits the arguments into a command
 * and that command's own arguments, lets the command initialise and run, and turns the outcome
 * into the process exit code. With no arguments it loads the bundled logging configuration, lists
 * the registered command names and exits with status 1. Otherwise the order of steps matters:
 * option parsing comes first so that argument properties can be loaded, those properties name the
 * logging configuration, and only then is the command resolved through parseArgs. User-visible
 * text sits in a scrambled array that is decoded when the class loads.
 */
package com.ca.gateway.rest.commandline;

import com.ca.gateway.rest.commandline.command.Command;
import com.ca.gateway.rest.commandline.command.CommandGroup;
import com.ca.gateway.rest.commandline.command.CommandNotFoundException;
import com.ca.gateway.rest.commandline.command.CommandRegistry;
import com.ca.gateway.rest.commandline.command.DefaultOptionsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Main {
    private static Logger logger = Logger.getLogger(Main.class.getName());

    private static final String title;
    private static final int EXIT_OK = 0;
    private static final int EXIT_ERROR = 1;

    static {
        title = unscramble(toXorChars("\024\0065@(2\036aw\032\0003aH>=\006&@26\0115\005<<\012,D17J-L16G\"I66\0115")); 
    }
    /**
     * Decoded at class load and used purely by index across main, parseArgs, loadLoggingConfig and
     * printCommandList. Reordering the entries changes which text appears at which point.
     */
    private static final String[] messages = {
        unscramble(toXorChars("\020\006/K0'G-J>7G5M:s\013.B8:\011&\005<<\011'L8&\025 Q6<\011{\005")),
        unscramble(toXorChars("\026\0253J-iG")),
        unscramble(toXorChars("\020\006/K0'G1D- \002aQ76G W8&\012$K+ ]a")),
        unscramble(toXorChars("\020\006/K0'G-J>7G5M:s\0101Q6<\011aU-<\027$W+:\0022\0059:\013$\037\177")),
        unscramble(toXorChars("\035\010aF0>\012 K;s\000(S:=")),
        unscramble(toXorChars("|\013.B8:\011&\013/!\0101@-'\016$V")),
        unscramble(toXorChars("\006\011*K0$\011aF0>\012 K;iG")),
        unscramble(toXorChars("\006\024 B:iG\002j\022\036&\017a\177\010\0101Q6<\0112xds\023)@\1770\010,H>=\0032\005>!\002{")),
    };
    public static void main(String[] args) {
        // Without a command word there is nothing to run. Failures while setting up logging are
        // swallowed, because the command list goes to stderr either way.
        if (args.length < 1) {
            try {
                loadLoggingConfig(null);
            } catch (ParseException | IOException | NullPointerException e) {
                // ignored: the command list is printed either way
            }
            logger.log(Level.INFO, messages[4]);
            printCommandList();
            // System.exit does not return normally, so everything below runs only with at least
            // one argument.
            System.exit(EXIT_ERROR);
        }

        DefaultOptionsUtils utils;
        try {
            // Parses the whole argument array up front. A ParseException prints messages[2] with
            // its detail and ends the process.
            utils = new DefaultOptionsUtils(args);
        } catch (ParseException e) {
            System.err.println(messages[2] + e.getMessage());
            System.exit(EXIT_ERROR);
            // Never reached at run time. It lets the compiler treat utils as definitely assigned
            // afterwards.
            return;
        }

        // Allow args to be loaded from a properties file.
        Properties properties;
        try {
            properties = utils.loadArgProperties();
        } catch (IOException e) {
            System.err.println(messages[3] + e.getMessage());
            System.exit(EXIT_ERROR);
            // Same reason as above: properties must be definitely assigned before use.
            return;
        }

        // Initialize logging
        try {
            // The file chosen here overrides the bundled configuration. A null path makes
            // loadLoggingConfig fall back to the classpath resource.
            loadLoggingConfig(utils.getLoggingPropertiesFile(properties));
        } catch (ParseException | IOException | NullPointerException e) {
            System.err.println(messages[0] + e.getMessage());
            System.exit(EXIT_ERROR);
        }

        try {
            //returns the command and its remaining args
            final ParsedCommand cmd = parseArgs(args);
            try {
                // If init returns false, the command is not run and control falls through to the
                // final error exit. Otherwise a true result from runCommand maps to 0 and false
                // maps to 1.
                if (cmd.getCommand().init(cmd.getArgs(), properties)) {
                    System.exit(cmd.getCommand().runCommand() ? EXIT_OK : EXIT_ERROR);
                }
            } catch (Exception e) {
                System.err.println(messages[1] +
                        e.getMessage());
                System.exit(EXIT_ERROR);
            }
        } catch (CommandNotFoundException e) {
            // parseArgs has already printed the error and the command list, so this path only sets
            // the exit status.
            System.exit(EXIT_ERROR);
        }
        // Reached only when init declined to run the command.
        System.exit(EXIT_ERROR);
    }

    /**
     * Looks up args[0] in the registry. While the result is a CommandGroup, it drops one leading
     * word and asks the group to choose from the rest. After the loop one more word is dropped for
     * the resolved command. Example: with args {g, c, -x} and g a group, findCommand sees {c, -x},
     * and the command it returns receives {-x}. Requires a non-empty args array, which main
     * ensures.
     */
    @NotNull
    static ParsedCommand parseArgs(@NotNull String[] args) throws CommandNotFoundException {
        String[] cArgs = args;

        Command command = CommandRegistry.getCommand(args[0]);
        while (command instanceof CommandGroup) {
            CommandGroup group = (CommandGroup) command;
            cArgs = dropFirstArg(cArgs);
            command = group.findCommand(cArgs);
        }

        // A null from the registry or from a group is reported with the word now at the head of
        // the remaining arguments. The command list is printed, then an exception is thrown so
        // that main exits with 1.
        if (command == null) {
            System.err.println(messages[6] + cArgs[0]);
            printCommandList();
            throw new CommandNotFoundException();
        }

        // the rest of our args are for our command
        cArgs = dropFirstArg(cArgs);
        return new ParsedCommand(command, cArgs);
    }

    @NotNull
    private static String[] dropFirstArg(@NotNull String[] args) {
        if (args.length > 0) {
            final String[] cArgs = new String[args.length - 1];
            System.arraycopy(args, 1, cArgs, 0, args.length - 1);
            return cArgs;
        } else {
            return new String[] {};
        }
    }



    /**
     * Reads from a file when a path is given, otherwise from the classpath resource named by
     * messages[5]. try-with-resources closes the stream whether or not readConfiguration succeeds.
     * readConfiguration replaces the LogManager's current settings.
     */
    static void loadLoggingConfig(@Nullable String prop) throws ParseException, IOException{
        InputStream inputStream;
        if (prop != null) {
            inputStream = new FileInputStream(new File(prop));
        } else {
            inputStream = Main.class.getResourceAsStream(messages[5]);
        }
        try (InputStream in = inputStream) {
            LogManager.getLogManager().readConfiguration(in);
        }
    }


    /**
     * Writes a header to stderr, then each registered command's command-line name on its own line.
     */
    private static void printCommandList() {
        System.err.println(messages[7]);
        for (Command command : CommandRegistry.getCommands()) {
            System.err.println(command.getCommandLineName());
        }
    }
    
    /**
     * Same scheme as the other toXorChars helpers, but with 95 as the one-char key.
     */
    private static char[] toXorChars(String s) {
        final char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ 95);
        }
        return c;
    }

    /**
     * Per-position keys here cycle 83, 103, 65, 37, 95.
     */
    private static String unscramble(char[] c) {
        for (int i = 0, n = c.length; i < n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 95;
                    break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c).intern();
    }

}
