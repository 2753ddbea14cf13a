/*
 * Checks the program's entry point and the jobs that need no gateway: the command list, usage
 * text, encodePassword, and the common options --argFile, --logConfig and --quiet. Most tests
 * start the program through Cli in a separate JVM and read its exit status and output. The usage
 * test instead calls Main.parseArgs and Command.init in this JVM while System.out is redirected.
 * Passwords are checked by decrypting the last printed line with CipherUtils.
 */
package com.ca.gateway.rest.commandline;

import com.ca.gateway.rest.commandline.command.CipherUtils;
import com.ca.gateway.rest.commandline.command.Command;
import com.ca.gateway.rest.commandline.command.CommandGroup;
import com.ca.gateway.rest.commandline.command.CommandRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The program's start and its offline jobs: the command list, usage, encodePassword and the common options.
 */
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String decrypt(String encrypted) throws Exception {
        return new String(CipherUtils.decrypt(encrypted), StandardCharsets.UTF_8);
    }

    @Test
    public void listsTheCommandsWhenNoneOrAnUnknownOneIsGiven() throws Exception {
        // Both running with no arguments and naming an unknown command exit 1; each registered
        // command's name must be followed by a line break in standard error, so a name that is
        // only a prefix of a longer one doesn't pass.
        for (Cli cli : new Cli[]{Cli.run(), Cli.run("nosuchcommand")}) {
            assertEquals(cli.toString(), 1, cli.exit);
            for (Command command : CommandRegistry.getCommands()) {
                assertTrue(cli.err, cli.err.contains(command.getCommandLineName() + System.lineSeparator()));
            }
        }
    }

    @Test
    public void printsTheUsageOfEveryCommand() throws Exception {
        final List<String[]> names = new ArrayList<>();
        for (Command command : CommandRegistry.getCommands()) {
            // Members of a group are addressed as the group name then the member name, for example
            // skm install --help.
            if (command instanceof CommandGroup) {
                for (Command member : ((CommandGroup) command).getCommands()) {
                    names.add(new String[]{command.getCommandLineName(), member.getCommandLineName(), "--help"});
                }
            } else {
                names.add(new String[]{command.getCommandLineName(), "--help"});
            }
        }
        // This JVM's standard output is swapped for a buffer to catch the usage text, and the
        // finally block restores it even when parsing or an assertion throws.
        final PrintStream stdout = System.out;
        for (String[] args : names) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true));
            try {
                final ParsedCommand parsed = Main.parseArgs(args);
                // Asking for help makes init return false.
                assertFalse(parsed.getCommand().init(parsed.getArgs(), null));
            } finally {
                System.setOut(stdout);
            }
            // Every command's usage must mention --quiet; args[args.length - 2] names the command,
            // or the member of a group, in the failure message.
            assertTrue(args[args.length - 2] + ": " + out, out.toString().contains("--quiet"));
        }
        // The group skm run bare or with --help exits 1 and lists its install, upgrade and
        // uninstall members on standard error.
        for (Cli cli : new Cli[]{Cli.run("skm"), Cli.run("skm", "--help")}) {
            assertEquals(1, cli.exit);
            assertTrue(cli.err, cli.err.contains("install") && cli.err.contains("upgrade") && cli.err.contains("uninstall"));
        }
    }

    @Test
    public void encodesAPasswordGivenOrReadFromTheInput() throws Exception {
        // A password containing a space is passed as one argument, and the encrypted last line
        // must decrypt back to it exactly.
        final Cli given = Cli.run("encodePassword", "--password", "s3cret pass");
        assertEquals(given.toString(), 0, given.exit);
        assertEquals("s3cret pass", decrypt(given.lastLine()));

        // With --password but no value, the password is read from standard input, without its
        // trailing line break.
        final Cli typed = Cli.runWithInput("typed-in\n", "encodePassword", "--password");
        assertEquals(typed.toString(), 0, typed.exit);
        assertEquals("typed-in", decrypt(typed.lastLine()));

        final Cli unknown = Cli.run("encodePassword", "--nosuchoption", "x");
        assertEquals(1, unknown.exit);
        // An unknown option exits 1 and prints the usage, which names --password, on standard
        // output.
        assertTrue(unknown.out, unknown.out.contains("--password"));
    }

    @Test
    public void takesOptionValuesFromAnArgumentFile() throws Exception {
        final Path args = tmp.newFile("args.properties").toPath();
        Files.write(args, "password=from the file\n".getBytes(StandardCharsets.UTF_8));
        // Keys in the argument file name options without dashes: password=... stands for
        // --password.
        final Cli cli = Cli.run("encodePassword", "--argFile", args.toString());
        assertEquals(cli.toString(), 0, cli.exit);
        assertEquals("from the file", decrypt(cli.lastLine()));

        assertEquals(1, Cli.run("encodePassword", "--argFile", tmp.getRoot() + "/missing.properties").exit);
    }

    @Test
    public void usesTheLoggingConfigurationGiven() throws Exception {
        final Path log = tmp.getRoot().toPath().resolve("given.log");
        final Path config = tmp.newFile("logging.properties").toPath();
        // Backslashes become slashes because a backslash is an escape character in properties
        // files and would corrupt a Windows path.
        Files.write(config, ("handlers=java.util.logging.FileHandler\n.level=INFO\n"
                + "java.util.logging.FileHandler.pattern=" + log.toString().replace('\\', '/') + "\n"
                + "java.util.logging.FileHandler.level=INFO\n").getBytes(StandardCharsets.UTF_8));
        final Cli cli = Cli.run("encodePassword", "--password", "x", "--logConfig", config.toString());
        assertEquals(cli.toString(), 0, cli.exit);
        // A non-empty log file shows that the handlers of the given configuration were used.
        assertTrue(Files.size(log) > 0);

        assertEquals(1, Cli.run("encodePassword", "--password", "x", "--logConfig", tmp.getRoot() + "/missing").exit);
    }

    @Test
    public void printsNoProgressWhenQuiet() throws Exception {
        final Cli quiet = Cli.run("encodePassword", "--password", "x", "--quiet");
        assertEquals(0, quiet.exit);
        // With --quiet the whole trimmed output equals its last line, so only the encrypted
        // password is printed.
        assertEquals(quiet.lastLine(), quiet.out.trim());
        final Cli progress = Cli.run("encodePassword", "--password", "x");
        // Without --quiet there are several lines, so progress is printed before the result.
        assertTrue(progress.out, progress.out.trim().contains("\n"));
    }
}
