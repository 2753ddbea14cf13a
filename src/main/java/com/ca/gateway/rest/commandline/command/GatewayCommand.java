/*
 * Base for commands that need the gateway. getOptions adds the shared connection options, init
 * turns their values into a ClientConfig held in a field, and the final run() builds a
 * RESTManClient from that config through the application's factory and passes it to the subclass's
 * run(RESTManClient). Subclasses must call super.init() before reading their own options, since
 * run() needs clientConfig to be set. Missing or malformed connection options end the command with
 * IllegalArgumentException before any client is built.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command that talks to the gateway's management service: it takes the connection options, builds the client
 * and hands it to {@link #run(RESTManClient)}.
 */
public abstract class GatewayCommand extends Command {
    private static final String DEFAULT_PORT = "8443";

    private static final Option hostOption = new GMUOption("", "host", true, "Host name of the gateway");
    private static final Option portOption = new GMUOption("", "port", true, "Port of the gateway's management service (default " + DEFAULT_PORT + ")");
    private static final Option usernameOption = new GMUOption("", "username", true, "User name of the gateway administrator");
    private static final Option passwordOption = new GMUOption("", "password", true, "Password of the administrator, in the encrypted form that encodePassword prints");
    private static final Option plaintextPasswordOption = new GMUOption("", "plaintextPassword", true, "Password of the administrator, in plain text");
    /**
     * Two-argument options are flags: hasOption tells whether they were given, and they carry no
     * value.
     */
    private static final Option trustCertificateOption = new GMUOption("trustCertificate", "Trust the gateway's certificate even if no certificate authority signed it");
    private static final Option trustHostnameOption = new GMUOption("trustHostname", "Accept the gateway's certificate even if it names another host");

    static {
        // Argument names only change the placeholder shown in usage help.
        hostOption.setArgName("HOST");
        portOption.setArgName("PORT");
        usernameOption.setArgName("NAME");
        passwordOption.setArgName("PASSWORD");
        plaintextPasswordOption.setArgName("PASSWORD");
    }

    @NotNull
    protected final APIApplication app;
    private ClientConfig clientConfig;

    protected GatewayCommand(@NotNull APIApplication app) {
        this.app = app;
    }

    @Override
    protected Options getOptions() {
        final Options options = super.getOptions();
        options.addOption(hostOption);
        options.addOption(portOption);
        options.addOption(usernameOption);
        options.addOption(passwordOption);
        options.addOption(plaintextPasswordOption);
        options.addOption(trustCertificateOption);
        options.addOption(trustHostnameOption);
        return options;
    }

    /**
     * Reads the connection options; subclasses call it first.
     */
    @Override
    protected void init() {
        final String host = getOptionValue(hostOption);
        final String username = getOptionValue(usernameOption);
        // The encrypted password wins when both are given; the null default makes a missing
        // password fail the check below.
        final String password = getPassword(passwordOption, plaintextPasswordOption, null);
        if (host == null) throw new IllegalArgumentException("The host option is required");
        if (username == null) throw new IllegalArgumentException("The username option is required");
        if (password == null) throw new IllegalArgumentException("The password or plaintextPassword option is required");
        // The port is read after the required checks; a value like 84a3 makes parseInt throw and
        // is reported as not a number, while a missing port uses 8443.
        final String port = getOptionValue(portOption, DEFAULT_PORT);
        try {
            clientConfig = new ClientConfig(host, Integer.parseInt(port), username, password,
                    hasOption(trustCertificateOption), hasOption(trustHostnameOption));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The port is not a number: " + port);
        }
    }

    /**
     * Answers the value of a password given either encrypted, as encodePassword prints it, or in plain text.
     *
     * @throws IllegalArgumentException if the encrypted value can't be decrypted.
     */
    @Nullable
    protected String getPassword(@NotNull Option encrypted, @NotNull Option plaintext, @Nullable String defaultValue) {
        final String value = getOptionValue(encrypted);
        // Without an encrypted value, the plain text option and then the default give the answer;
        // decryption is tried only on an encrypted value that was given.
        if (value == null) return getOptionValue(plaintext, defaultValue);
        try {
            return new String(CipherUtils.decrypt(value), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // Any decryption failure, IO or runtime, turns into an argument error that names the
            // option by its long name.
            throw new IllegalArgumentException("The " + encrypted.getLongOpt() + " option isn't an encrypted password: " + e.getMessage());
        }
    }

    @Override
    protected final void run() throws Exception {
        // Relies on init having set clientConfig; the factory is asked for a client on every call.
        run(app.getRESTManClientFactory().buildRESTMANClient(clientConfig));
    }

    protected abstract void run(@NotNull RESTManClient client) throws Exception;
}
