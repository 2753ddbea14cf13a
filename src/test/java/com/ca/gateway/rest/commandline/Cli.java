/*
 * Runs Main in a separate JVM with the current java.home and class path, writes optional UTF-8
 * text to its standard input, and keeps its exit status, standard output and standard error as
 * UTF-8 strings. run and runWithInput build and start the process and drain both output pipes.
 * connected appends the options that point the program at a local gateway on a given port.
 * lastLine and toString let tests inspect a result and report it when an assertion fails.
 */
package com.ca.gateway.rest.commandline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the program as a user does, in a JVM of its own, and keeps its exit status and output.
 */
public class Cli {
    /**
     * The status that process.waitFor returned for the child JVM.
     */
    public final int exit;
    public final String out;
    public final String err;

    private Cli(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    public static Cli run(String... args) throws Exception {
        return runWithInput(null, args);
    }

    public static Cli runWithInput(String input, String... args) throws Exception {
        // The child uses this JVM's own java executable and class path, so it runs the same
        // compiled classes as the test; the log directory is target resolved against the test's
        // working directory.
        final List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.base/sun.security.validator=ALL-UNNAMED",
                "-Dcli.log.dir=" + new File("target").getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).start();
        // Standard input is closed even when input is null, so a program that reads it gets end of
        // stream instead of waiting forever.
        try (OutputStream stdin = process.getOutputStream()) {
            if (input != null) stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is drained on a second thread while this thread drains standard output;
        // reading one pipe to the end first could block if the child fills the other pipe's
        // buffer.
        final Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        // Joining before building the result makes sure the err buffer is complete.
        errReader.join();
        return new Cli(process.waitFor(), out.toString("UTF-8"), err.toString("UTF-8"));
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException e) {
            // Rethrown unchecked because copy also runs inside a Runnable lambda, which cannot
            // throw IOException.
            throw new IllegalStateException(e);
        }
    }

    /** The arguments followed by the options that connect to a stand-in gateway on this machine. */
    public static String[] connected(int port, String... args) {
        // For example, connected(8443, "browse") gives browse --host localhost --port 8443
        // --username admin --plaintextPassword s3cret --trustCertificate --quiet, which matches
        // the credentials the tests start their gateways with.
        final List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(List.of("--host", "localhost", "--port", String.valueOf(port), "--username", "admin",
                "--plaintextPassword", "s3cret", "--trustCertificate", "--quiet"));
        return all.toArray(new String[0]);
    }

    /** The last line the program printed. */
    public String lastLine() {
        // trim drops trailing line breaks, so the last element is the last non-blank line; \R
        // matches \n and \r\n alike; empty output yields a single empty string.
        final String[] lines = out.trim().split("\\R");
        return lines[lines.length - 1];
    }

    @Override
    public String toString() {
        return "exit " + exit + "\nout:\n" + out + "\nerr:\n" + err;
    }
}
