/*
 * Builds and searches an in-memory tree of folders and their entities from the items the service
 * lists. buildTree groups items by the folder id found in each item's resource, and addChildren
 * then creates nodes from the root downward. Each constructor call links the new node into its
 * parent's child list, so the tree is complete once construction ends. Lookups go by a path of
 * names or by id.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the tree of folders and the entities in them.
 */
public class ItemNode {
    public static final String FOLDER_TYPE = "FOLDER";

    private final String id;
    private final String name;
    private final String type;
    private final ItemNode parent;
    private final List<ItemNode> childItems = new ArrayList<>();

    public ItemNode(String id, String name, String type, @Nullable ItemNode parent) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.parent = parent;
        // The constructor is the only place where children are added, so a node must be built
        // after its parent.
        if (parent != null) parent.childItems.add(this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<ItemNode> getChildItems() {
        return childItems;
    }

    public boolean isLeaf() {
        return !FOLDER_TYPE.equals(type);
    }

    /** The names from the top folder below the root down to this node; empty for the root. */
    public String[] getNodePath() {
        final LinkedList<String> path = new LinkedList<>();
        // Walks up until it reaches the node with no parent, leaving the root's own name out. For
        // a service s in folder a under the root, the result is [a, s].
        for (ItemNode node = this; node.parent != null; node = node.parent) path.addFirst(node.name);
        return path.toArray(new String[0]);
    }

    /**
     * Finds the nodes at a path below the root: every element but the last names a folder, the last names a node of
     * the given type (of any type when it is {@code null}). An empty path finds the root.
     */
    @NotNull
    public static List<ItemNode> findNodeByPath(@NotNull ItemNode root, @NotNull String[] path, @Nullable String type) {
        List<ItemNode> found = new ArrayList<>();
        found.add(root);
        for (int i = 0; i < path.length; i++) {
            final List<ItemNode> next = new ArrayList<>();
            // Elements before the last must name folders, so a leaf that has a folder's name is
            // skipped on the way down.
            final boolean last = i == path.length - 1;
            for (ItemNode node : found) {
                for (ItemNode child : node.childItems) {
                    // Sibling names may repeat, so every matching child is kept and the result can
                    // hold several nodes. A name that matches nothing yields an empty list.
                    if (child.name.equals(path[i])
                            && (last ? type == null || type.equals(child.type) : !child.isLeaf())) next.add(child);
                }
            }
            found = next;
        }
        return found;
    }

    @Nullable
    public static ItemNode getNodeById(@NotNull ItemNode root, @NotNull String id) {
        if (root.id.equals(id)) return root;
        for (ItemNode child : root.childItems) {
            final ItemNode node = getNodeById(child, id);
            if (node != null) return node;
        }
        return null;
    }

    /**
     * Builds the tree below a root folder from the items of folders and the entities in them; items whose folder
     * is not among them are left out. Children come folders first, then by name.
     *
     * @param recursive {@code false} for the root's own children only.
     */
    @NotNull
    public static ItemNode buildTree(@NotNull String rootId, @NotNull Collection<ItemReferenceType> items, boolean recursive) {
        final Map<String, List<ItemReferenceType>> byFolder = new HashMap<>();
        for (ItemReferenceType item : items) {
            final String folderId = getFolderId(item);
            // Items with no folder id are dropped, and the root folder's own item is skipped so
            // that it does not appear as its own child.
            if (folderId != null && !item.getId().equals(rootId)) {
                byFolder.computeIfAbsent(folderId, k -> new ArrayList<>()).add(item);
            }
        }
        final ItemNode root = new ItemNode(rootId, "", FOLDER_TYPE, null);
        addChildren(root, byFolder, recursive);
        return root;
    }

    private static void addChildren(ItemNode node, Map<String, List<ItemReferenceType>> byFolder, boolean recursive) {
        // A folder with no items gets an empty list, so it ends up with no children.
        final List<ItemReferenceType> children = byFolder.getOrDefault(node.id, new ArrayList<>());
        // The key is false for folders, and false sorts before true, so folders come first; names
        // then sort in String order. For folder z, service b and policy a, the order is z, a, b.
        children.sort(Comparator.comparing((ItemReferenceType i) -> !FOLDER_TYPE.equals(i.getType()))
                .thenComparing(ItemReferenceType::getName));
        for (ItemReferenceType item : children) {
            final ItemNode child = new ItemNode(item.getId(), item.getName(), item.getType(), node);
            // Without recursion only the root's direct children are built, and subfolder nodes
            // stay empty even when their items were given.
            if (recursive && !child.isLeaf()) addChildren(child, byFolder, true);
        }
    }

    /** The id of the folder that holds the item's entity, or {@code null} if it is in none. */
    @Nullable
    public static String getFolderId(@NotNull ItemReferenceType item) {
        final Object content = item.getResource() == null ? null : item.getResource().getContent();
        // The content is a JAXBElement only for an entity of a registered type. A DOM element or a
        // missing resource gives null.
        final Object value = content instanceof JAXBElement ? ((JAXBElement<?>) content).getValue() : null;
        if (value instanceof FolderType) return ((FolderType) value).getFolderId();
        if (value instanceof ServiceType && ((ServiceType) value).getServiceDetail() != null) {
            return ((ServiceType) value).getServiceDetail().getFolderId();
        }
        if (value instanceof PolicyType && ((PolicyType) value).getPolicyDetail() != null) {
            return ((PolicyType) value).getPolicyDetail().getFolderId();
        }
        return null;
    }
}
