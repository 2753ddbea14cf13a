/*
 * Handles the folder collection of the management service. It also assembles a folder tree from
 * the folder, policy and service lists and creates folders with a POST. A folder's name is read
 * from its name element, which may be absent.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderEntityResource extends ApiEntityResource {
    public static final String rootFolderID = "0000000000000000ffffffffffffec76";
    public static final String itemType = "FOLDER";
    private static final String path = "folders";

    public FolderEntityResource(RESTManClient client) {
        super(client, path, itemType, "Folder", FolderType.class);
    }

    /**
     * Builds the tree of the folders, services and policies below a folder.
     *
     * @param query query parameters that filter each list; may be {@code null}.
     * @param recursive {@code false} for the folder's own children only.
     */
    @NotNull
    public ItemNode getPaletteTree(@NotNull String folderId, @Nullable String query, boolean recursive) {
        // The folder list is copied so that adding policies and services below doesn't change the
        // list object returned by the first request.
        final List<ItemReferenceType> items = new ArrayList<>(listItems(query).getItem());
        // The same query filters all three lists. Policies and services are found by item type,
        // which relies on RESTManClient having registered both.
        items.addAll(client.getApiEntityResourceFromTypeName(PolicyEntityResource.itemType).listItems(query).getItem());
        items.addAll(client.getApiEntityResourceFromTypeName(ServiceEntityResource.itemType).listItems(query).getItem());
        // The combined items go to ItemNode.buildTree together with the starting folder id and the
        // recursive flag.
        return ItemNode.buildTree(folderId, items, recursive);
    }

    /** Creates a folder; the response is answered as it is (201 when created). */
    @NotNull
    public Response createFolder(@NotNull FolderType folder) {
        // Sent through post, so a failing status is not thrown here; callers check the returned
        // response.
        return client.post(path, ManagedObjectUtils.objectFactory.createFolder(folder));
    }

    @Override
    protected String getName(@NotNull ManagedObjectType mo) {
        final FolderType folder = (FolderType) mo;
        // A folder without a name element gives objectToItem a null name.
        return folder.getName() == null ? null : folder.getName().getValue();
    }
}
