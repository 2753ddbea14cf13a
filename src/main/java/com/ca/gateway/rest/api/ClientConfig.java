/*
 * Carries fixed connection settings for the management service: host, port, credentials and two
 * flags that loosen certificate and hostname checks. Only the host marks a configuration as one
 * that can connect. The base URL is built from host and port on every call, and nothing is cached.
 */
package com.ca.gateway.rest.api;

import org.jetbrains.annotations.NotNull;

/**
 * Where and how the client reaches the gateway's management service.
 */
public class ClientConfig {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final boolean trustCertificate;
    private final boolean trustHostname;

    public ClientConfig(String host, int port, String username, String password,
                        boolean trustCertificate, boolean trustHostname) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.trustCertificate = trustCertificate;
        this.trustHostname = trustHostname;
    }

    /**
     * A configuration for work that sends no request, such as templating a bundle.
     */
    @NotNull
    public static ClientConfig getNoConnectionConfig() {
        return new ClientConfig(null, 0, null, null, false, false);
    }

    public boolean hasConnection() {
        // Only the host decides this: the no-connection configuration sets it to null, and port
        // and credentials are not checked.
        return host != null;
    }

    /** The base address of the management service, ending with a slash. */
    @NotNull
    public String getBaseUrl() {
        return "https://" + host + ":" + port + "/restman/1.0/";
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isTrustCertificate() {
        return trustCertificate;
    }

    public boolean isTrustHostname() {
        return trustHostname;
    }
}
