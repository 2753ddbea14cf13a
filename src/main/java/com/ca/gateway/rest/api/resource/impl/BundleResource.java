package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;

import javax.ws.rs.core.Response;

/**
 * The bundle service: export and import of bundles.
 */
public class BundleResource {
    private final RESTManClient client;

    public BundleResource(RESTManClient client) {
        this.client = client;
    }

    public BundleImportResult importBundle(Bundle bundle, boolean overwrite, boolean checkFolder,
                                           String targetFolderPath, String encodedPassphrase) throws IOException {
        throw new UnsupportedOperationException("bundle import");
    }

    public static class BundleImportResult {
        public Response.StatusType status;
        public String responseStr;
        public ItemReferenceType mappingReference;
    }
}
