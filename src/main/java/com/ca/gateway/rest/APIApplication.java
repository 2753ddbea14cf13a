/*
 * Gives the commands one shared factory that builds management-service clients, either from a
 * configuration the caller passes or from one with no host for offline work.
 */
package com.ca.gateway.rest;

import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.resource.RESTManClient;

import org.jetbrains.annotations.NotNull;

/**
 * The application the commands share: it builds the clients of the management service.
 */
public class APIApplication {
    /**
     * Created once with the application, so every caller of the getter gets the same factory
     * instance.
     */
    private final RESTManClientFactory clientFactory = new RESTManClientFactory();

    @NotNull
    public RESTManClientFactory getRESTManClientFactory() {
        return clientFactory;
    }

    public static class RESTManClientFactory {
        /** A client that sends no request, for what needs only its resources. */
        @NotNull
        public RESTManClient buildRESTMANClient() {
            return buildRESTMANClient(ClientConfig.getNoConnectionConfig());
        }

        @NotNull
        public RESTManClient buildRESTMANClient(@NotNull ClientConfig config) {
            return new RESTManClient(config);
        }
    }
}
