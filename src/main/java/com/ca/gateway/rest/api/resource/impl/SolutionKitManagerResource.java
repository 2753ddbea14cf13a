package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.core.Response;

/**
 * The solution kit manager service: install, upgrade and uninstall of solution kits.
 */
public class SolutionKitManagerResource {
    private final RESTManClient client;

    public SolutionKitManagerResource(RESTManClient client) {
        this.client = client;
    }

    public Result install(InputStream solutionKit, String instanceModifier, String[] selectedKits,
                          String[] entityIdReplaces, Properties parameters, InputStream addendumBundle) {
        throw new UnsupportedOperationException("solution kit install");
    }

    public Result upgrade(InputStream solutionKit, String solutionKitId, String instanceModifier, String[] selectedKits,
                          String[] entityIdReplaces, Properties parameters, InputStream addendumBundle) {
        throw new UnsupportedOperationException("solution kit upgrade");
    }

    public Result uninstall(String solutionKitId, List<String> selectedKits) {
        throw new UnsupportedOperationException("solution kit uninstall");
    }

    public static class Result {
        public Response.StatusType status;
        public String responseStr;
    }
}
