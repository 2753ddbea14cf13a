package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.commandline.PermissiveParser;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages a group of commands.
 */
public abstract class CommandGroup extends Command {

    private static final Logger logger = Logger.getLogger(CommandGroup.class.getName());

    static final String groupLabel;
    static final String usageLabel;
    static final String commandsLabel;

    private final Map<String, Command> commandsByName = new LinkedHashMap<>();

    /**
     * Registers the given commands with this group.
     *
     * @throws IllegalArgumentException if two commands share the same command line name.
     */
    protected CommandGroup(final @NotNull Collection<Command> commands) {
        super();
        for (final Command command : commands) {
            if (isCommandRegistered(command.getCommandLineName())) throw new IllegalArgumentException(messages[10]
                + command.getCommandLineName()
                + messages[9]
                + this.getCommandLineName()
                + messages[11]);

            commandsByName.put(command.getCommandLineName(), command);
        }
    }

    /**
     * Checks if a command is registered.
     *
     * @param commandLineName command line name of command, never {@code null}.
     * @return {@code true} if and only if the command is registered with this group.
     */
    public final boolean isCommandRegistered(final @NotNull String commandLineName) {
        return commandsByName.containsKey(commandLineName);
    }

    /**
     * Returns the commands managed by this group.
     *
     * @return the commands, never {@code null}. Not modifiable.
     */
    @NotNull
    public final Collection<Command> getCommands() {
        return Collections.unmodifiableCollection(commandsByName.values());
    }

    /**
     * Returns the managed command with the given command line name.
     *
     * @param commandLineName name of managed command, never {@code null}.
     * @return command object. {@code null} if command name isn't that of a managed command.
     */
    @Nullable
    public final Command getCommand(final @NotNull String commandLineName) {
        return commandsByName.get(commandLineName);
    }

    /**
     * Returns a command based on the first commandline argument of the list.
     *
     * @param args the command line arguments passed to the executable.
     * @return command object.  Never {@code null}.
     * @throws CommandNotFoundException if command name empty, is help command or isn't a managed command.
     */
    public final @NotNull Command findCommand(final @NotNull String[] args) throws CommandNotFoundException {
        if (args.length < 1) {
            logger.log(Level.INFO, messages[7] + getCommandLineName() + messages[5]);
            printCommands(String.format(messages[3], getCommandLineName()));
            throw new CommandNotFoundException();
        }
        if (args.length == 1) {
            final CommandLineParser parser = new PermissiveParser();
            final Options options;
            try {
                options = new Options();
                options.addOption(helpOpt);
                final CommandLine commandLine = parser.parse(options, args);
                if (commandLine.hasOption(helpOpt.getLongOpt())) {
                    printCommands(String.format(messages[6], getCommandLineName()));
                    throw new CommandNotFoundException();
                }
            } catch (final ParseException e) {
                err.println(messages[4] + e.getMessage());
                throw new CommandNotFoundException();
            }
        }

        final Command cmd = getCommand(args[0]);

        if (cmd == null) {
            printCommands(String.format(messages[2], getCommandLineName(), args[0], getCommandLineName()));
            throw new CommandNotFoundException();
        }

        return cmd;
    }

    private void printCommands(final @NotNull String errMsg) {
        err.println(errMsg);
        final Collection<Command> commands = getCommands();
        for (final Command command : commands) {
            err.println(command.getCommandLineName());
        }
    }

    @Override
    protected final void init() {
        throw new IllegalStateException(messages[0]);
    }

    @Override
    protected final void run() throws Exception {
        throw new IllegalStateException(messages[1]);
    }

    @Override
    public final boolean runCommand() {
        throw new IllegalStateException(messages[8]);
    }

    private static final String[] messages;

    private static char[] toScrambledChars(final String string) {
        final char[] x = string.toCharArray();
        if (x.length < 2) {
            x[0] = (char)(x[0] ^ 0x34); 
        }
        return x;
    }

    private static String decodeString(final char[] x) {
        final char[] r = x;
        for (int i = 0, n = x.length; i < n; i++) {
            int y;
            switch (i % 5) {
                case 0: y = 0x19; break;
                case 1: y = 0x2E; break;
                case 2: y = 0x69; break;
                case 3: y = 0x6E; break;
                default: y = 0x34;
            }
            r[i] = (char)(x[i] ^ y);
        }
        return new String(r).intern();
    }

    // decodes the labels and the string table
    static {
        final String[] strs = new String[12];
        groupLabel = decodeString(toScrambledChars("^\\\006\033D"));
        commandsLabel = decodeString(toScrambledChars("ZA\004\003UwJ\032"));
        usageLabel = decodeString(toScrambledChars("L]\010\011Q"));
        strs[0] = decodeString(toScrambledChars("X\016\012\001YtO\007\012\024~\\\006\033D9M\010\000ZvZI\014Q9G\007\007@pO\005\007N|J"));
        strs[1] = decodeString(toScrambledChars("X\016\012\001YtO\007\012\024~\\\006\033D9M\010\000ZvZI\014Q9\\\034\000"));
        strs[2] = decodeString(toScrambledChars("L@\002\000[n@IKG9M\006\003Yx@\015T\024<]GN`qKIKG9M\006\003Yx@\015\035\024x\\\014T"));
        strs[3] = decodeString(toScrambledChars("TG\032\035]wII\032\\|\016L\035\024zA\004\003UwJGN`qKI\015[tC\010\000Pj\016\010\034Q#"));
        strs[4] = decodeString(toScrambledChars("ZO\007\000[m\016\031\017FjKI\032\\|\016\006\036@pA\007\035\0169"));
        strs[5] = decodeString(toScrambledChars("\003"));
        strs[6] = decodeString(toScrambledChars("MF\014N\021j\016\012\001YtO\007\012G9O\033\013\016"));
        strs[7] = decodeString(toScrambledChars("WAI\015[tC\010\000P9I\000\030Qw\016\035\001\024mF\014NSkA\034\036\024"));
        strs[8] = decodeString(toScrambledChars("K[\007N[wKI\001R9Z\001\013\024~\\\006\033D>]I\015[tC\010\000Pj\016\000\000GmK\010\012"));
        strs[9] = decodeString(toScrambledChars("9G\032NF|I\000\035@|\\\014\012\024mY\000\015Q9G\007N@qKI\011Fv[\031N"));
        strs[10] = decodeString(toScrambledChars("MF\014NWvC\004\017Z}\016"));
        strs[11] = decodeString(toScrambledChars("\003"));
        messages = strs;
    }

}
