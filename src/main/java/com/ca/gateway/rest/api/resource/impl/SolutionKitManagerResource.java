/*
 * Sends solution kit files to the gateway's solution kit manager endpoint. install POSTs and
 * upgrade PUTs the same multipart form built by send, while uninstall issues a DELETE with child
 * ids as query parameters. None of the calls check the status; result copies the status and text
 * body into a Result for the caller to inspect.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The solution kit manager service: install, upgrade and uninstall of solution kits.
 */
public class SolutionKitManagerResource {
    private static final String PATH = "solutionKitManagers";
    private final RESTManClient client;

    public SolutionKitManagerResource(RESTManClient client) {
        this.client = client;
    }

    /**
     * Installs the solution kits of a solution kit file.
     *
     * @param selectedKits ids of the kits of the file to install; all when {@code null} or empty.
     * @param entityIdReplaces replacements of the kits' entity ids, each as {@code OLD_ID::NEW_ID}.
     * @param addendumBundle a bundle that adds to or overrides the kit's install bundle; may be {@code null}.
     */
    @NotNull
    public Result install(@NotNull InputStream solutionKit, @Nullable String instanceModifier, @Nullable String[] selectedKits,
                          @Nullable String[] entityIdReplaces, @Nullable Properties parameters, @Nullable InputStream addendumBundle) {
        // Install targets the collection path itself. Upgrade differs only by adding the kit id to
        // the path and using PUT.
        return send("POST", client.target(PATH), solutionKit, instanceModifier, selectedKits, entityIdReplaces, parameters, addendumBundle);
    }

    /**
     * Upgrades the installed solution kit of the given id with the kits of a solution kit file.
     */
    @NotNull
    public Result upgrade(@NotNull InputStream solutionKit, @NotNull String solutionKitId, @Nullable String instanceModifier,
                          @Nullable String[] selectedKits, @Nullable String[] entityIdReplaces, @Nullable Properties parameters,
                          @Nullable InputStream addendumBundle) {
        return send("PUT", client.target(PATH).path(solutionKitId), solutionKit, instanceModifier, selectedKits,
                entityIdReplaces, parameters, addendumBundle);
    }

    /**
     * Uninstalls the installed solution kit of the given id, or only the selected child kits of it.
     */
    @NotNull
    public Result uninstall(@NotNull String solutionKitId, @NotNull List<String> selectedKits) {
        WebTarget target = client.target(PATH).path(solutionKitId);
        // An empty list sends no childId parameter. Otherwise each id adds one repeated childId
        // parameter.
        for (String kit : selectedKits) target = target.queryParam("childId", kit);
        return result(target.request().delete());
    }

    private Result send(String method, WebTarget target, InputStream solutionKit, String instanceModifier, String[] selectedKits,
                        String[] entityIdReplaces, Properties parameters, InputStream addendumBundle) {
        final FormDataMultiPart form = new FormDataMultiPart();
        // The kit file is always sent as the part named file. The addendum bundle, when given, is
        // sent as a second part named bundle.
        form.bodyPart(new StreamDataBodyPart("file", solutionKit));
        if (addendumBundle != null) form.bodyPart(new StreamDataBodyPart("bundle", addendumBundle));
        if (instanceModifier != null) form.field("instanceModifier", instanceModifier);
        // A null array is read as empty. Each id becomes one repeated solutionKitSelect field.
        for (String kit : selectedKits == null ? new String[0] : selectedKits) form.field("solutionKitSelect", kit);
        // Each OLD_ID::NEW_ID string is sent unchanged as its own entityIdReplace field.
        for (String replace : entityIdReplaces == null ? new String[0] : entityIdReplaces) form.field("entityIdReplace", replace);
        // Null or empty parameters send no parameters field at all.
        if (parameters != null && !parameters.isEmpty()) {
            final StringWriter text = new StringWriter();
            try {
                // Properties.store writes escaped key=value lines in properties format, preceded
                // by a timestamp comment line because no header comment is given.
                parameters.store(text, null);
            } catch (IOException e) {
                // Writing to a StringWriter doesn't fail, so this branch is not expected to run;
                // it rethrows unchecked.
                throw new IllegalStateException(e);
            }
            form.field("parameters", text.toString());
        }
        // MultiPartFeature is registered on this target so the client can write the form. The form
        // supplies its own multipart media type.
        return result(target.register(MultiPartFeature.class).request()
                .method(method, Entity.entity(form, form.getMediaType())));
    }

    private static Result result(Response response) {
        final Result result = new Result();
        result.status = response.getStatusInfo();
        // A missing body leaves responseStr null rather than empty.
        result.responseStr = response.hasEntity() ? response.readEntity(String.class) : null;
        return result;
    }

    /**
     * Holds the raw status and text. Failed requests throw nothing, so callers must check status.
     */
    public static class Result {
        public Response.StatusType status;
        public String responseStr;
    }
}
