/*
 * Checks three rules of the command layer without any gateway. A list option read from an argument
 * properties file is split on commas and trimmed; CipherUtils round-trips bytes of every length
 * from 0 to 39 through URL-safe base64 without padding and through encrypt and decrypt; and a
 * command whose run throws an IllegalStateException with no message reports a failure on its error
 * stream.
 */
package com.ca.gateway.rest.commandline.command;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the commands' options and error reports rest on.
 */
public class CommandOptionsTest {

    @Test
    public void splitsAListValueOfTheArgumentFileOnCommas() {
        final Command uninstall = ((CommandGroup) CommandRegistry.getCommand("skm")).getCommand("uninstall");
        final Properties properties = new Properties();
        properties.setProperty("id", "kit");
        properties.setProperty("select", "one, two,three");
        properties.setProperty("host", "localhost");
        properties.setProperty("username", "admin");
        properties.setProperty("plaintextPassword", "password");
        // No command-line arguments are passed, so every value, host and credentials included,
        // comes from the properties.
        assertTrue(uninstall.init(new String[0], properties));
        // The value "one, two,three" gives three values, with the space after the first comma
        // dropped.
        assertArrayEquals(new String[]{"one", "two", "three"}, uninstall.getOptionValues(new GMUOption("select", null)));
    }

    @Test
    public void encryptsAndDecryptsEveryLengthThroughTheUnpaddedBase64Form() throws Exception {
        for (int length = 0; length < 40; length++) {
            final byte[] bytes = new byte[length];
            // i * 37 + 250, cast to byte, is above 127 from the start (i = 0 gives 250, stored as
            // -6), so signed byte values are covered.
            for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 37 + 250);
            assertArrayEquals(bytes, CipherUtils.base64UrlDecode(CipherUtils.base64UrlEncode(bytes)));
            assertArrayEquals(bytes, CipherUtils.decrypt(CipherUtils.encrypt(bytes)));
        }
        // Two bytes encode to three base64 characters and would take one '=' in the padded form;
        // an indexOf of -1 shows that no padding is written.
        assertEquals(-1, CipherUtils.base64UrlEncode(new byte[]{(byte) 0xfb, (byte) 0xff}).indexOf('='));
    }

    @Test
    public void reportsAnIllegalStateWithoutAMessageAsAFailure() {
        final Command failing = new Command() {
            @Override
            protected void init() {
            }

            @Override
            public String getCommandLineName() {
                return "failing";
            }

            @Override
            protected void run() {
                throw new IllegalStateException();
            }
        };
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        failing.setErr(new PrintStream(err, true));
        // With no message there is nothing specific to print, so the test only checks that
        // runCommand returns false and that something reached err.
        assertFalse(failing.runCommand());
        assertTrue(err.size() > 0);
    }
}
