/*
 * Wraps the gateway's bundle endpoint through the shared RESTManClient. exportBundle sends a GET
 * with one query parameter per selected id and unmarshals the answer into a Bundle. importBundle
 * rewrites mapping actions when asked, PUTs the bundle as XML and collects the response into a
 * BundleImportResult without throwing on an error status. Both requests carry the optional
 * passphrase header added by request.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bundle service: export and import of bundles.
 */
public class BundleResource {
    /**
     * Sent only when a passphrase is given. Its value is passed unchanged, so callers must already
     * have base64-encoded it.
     */
    private static final String PASSPHRASE_HEADER = "X-Encryption-Passphrase";
    private final RESTManClient client;

    public BundleResource(RESTManClient client) {
        this.client = client;
    }

    /**
     * Exports the bundle of the folders (with what they hold), services and policies of the given ids, or of
     * everything when all three lists are empty.
     *
     * @param encodedPassphrase the base64 form of the passphrase that protects the bundle's secrets; may be {@code null}.
     */
    @NotNull
    public Bundle exportBundle(@NotNull List<String> folderIds, @NotNull List<String> serviceIds,
                               @NotNull List<String> policyIds, @Nullable String encodedPassphrase) {
        WebTarget target = client.target("bundle");
        // With nothing selected, all=true asks for a full export. Any selected id suppresses it,
        // so one policy id exports just that policy.
        if (folderIds.isEmpty() && serviceIds.isEmpty() && policyIds.isEmpty()) target = target.queryParam("all", true);
        // Parameters repeat once per id, so folder ids a and b give folder=a&folder=b.
        for (String id : folderIds) target = target.queryParam("folder", id);
        for (String id : serviceIds) target = target.queryParam("service", id);
        for (String id : policyIds) target = target.queryParam("policy", id);
        // read throws RestmanResponseException on a non-2xx answer, so a failed export never
        // yields a Bundle.
        return RESTManClient.read(request(target, encodedPassphrase).get(), Bundle.class);
    }

    /**
     * Imports a bundle.
     *
     * @param overwrite whether entities that exist already are updated: the NewOrExisting mappings become NewOrUpdate.
     * @param checkFolder whether the gateway fails the import when there is no folder at the target folder path.
     * @param targetFolderPath path of the folder that the bundle's container folders map to; may be {@code null}.
     * @return the status, the response's text and, when the gateway answered them, the mapping results.
     */
    @NotNull
    public BundleImportResult importBundle(@NotNull Bundle bundle, boolean overwrite, boolean checkFolder,
                                           @Nullable String targetFolderPath, @Nullable String encodedPassphrase) throws IOException {
        // The mappings are changed in place on the caller's bundle, so it still holds NewOrUpdate
        // after the call. Other actions are left as they are.
        if (overwrite) {
            for (MappingType mapping : bundle.getMappings().getMapping()) {
                if ("NewOrExisting".equals(mapping.getAction())) mapping.setAction("NewOrUpdate");
            }
        }
        // checkFolder is always sent, whether true or false.
        WebTarget target = client.target("bundle").queryParam("checkFolder", checkFolder);
        if (targetFolderPath != null) target = target.queryParam("targetFolder", targetFolderPath);
        // The Bundle is wrapped through the object factory so that toXml receives the JAXB element
        // it needs.
        final Response response = request(target, encodedPassphrase).put(Entity.entity(
                RESTManClient.toXml(ManagedObjectUtils.objectFactory.createBundle(bundle)), MediaType.APPLICATION_XML));
        final BundleImportResult result = new BundleImportResult();
        // The status is recorded whatever it is. Errors don't throw here, so callers must check
        // it.
        result.status = response.getStatusInfo();
        result.responseStr = response.hasEntity() ? response.readEntity(String.class) : null;
        // Only a body that starts with an Item element, after leading whitespace, is parsed. Any
        // other text stays only in responseStr.
        if (result.responseStr != null && result.responseStr.trim().startsWith("<Item")) {
            final Object item = ManagedObjectUtils.unmarshal(new StreamSource(new StringReader(result.responseStr)));
            // mappingReference is set only when the parsed root wraps an ItemReferenceType;
            // otherwise it stays null.
            if (item instanceof JAXBElement && ((JAXBElement<?>) item).getValue() instanceof ItemReferenceType) {
                result.mappingReference = (ItemReferenceType) ((JAXBElement<?>) item).getValue();
            }
        }
        return result;
    }

    private static Invocation.Builder request(WebTarget target, @Nullable String encodedPassphrase) {
        final Invocation.Builder builder = target.request(MediaType.APPLICATION_XML);
        return encodedPassphrase == null ? builder : builder.header(PASSPHRASE_HEADER, encodedPassphrase);
    }

    /**
     * A plain holder filled by importBundle. mappingReference is null unless the gateway answered
     * with an item.
     */
    public static class BundleImportResult {
        public Response.StatusType status;
        public String responseStr;
        public ItemReferenceType mappingReference;
    }
}
