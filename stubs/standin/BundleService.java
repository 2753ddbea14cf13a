/*
 * Import and export work only on this stub's in-memory store, and the X-Encryption-Passphrase
 * header is merely decoded into lastPassphrase; nothing is encrypted with it, unlike the gateway,
 * which uses that passphrase to encrypt secure passwords in the bundles it exports.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stand-in's bundle service: export computed from its store, import of a bundle's mappings in order.
 */
public class BundleService {
    private final GatewayStandIn gateway;
    /** The passphrase of the last export or import that was given one, decoded. */
    public String lastPassphrase;

    BundleService(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    void readPassphrase(String encoded) {
        if (encoded == null) return;
        try {
            lastPassphrase = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new GatewayStandIn.Failure(400, "The encryption passphrase is not base64");
        }
    }

    /**
     * The bundle of the folders, services and policies of the given ids (with all a folder holds), or of everything
     * when all=true: the References of the entities and their folders, one Mapping each, and a mapping of the root
     * folder that must exist.
     */
    Element export(Map<String, List<String>> query) {
        final Set<Element> selected = new LinkedHashSet<>();
        if (query.containsKey("all")) selected.addAll(below(GatewayStandIn.ROOT_FOLDER_ID));
        for (String[] type : GatewayStandIn.TYPES) {
            for (String id : query.getOrDefault(type[1].toLowerCase(), Collections.emptyList())) {
                final Element entity = gateway.store.get(type[0]).get(id);
                if (entity == null || type[0].equals("users")) throw new GatewayStandIn.Failure(404, "No " + type[1] + " of id " + id);
                selected.add(entity);
                if (type[0].equals("folders")) selected.addAll(below(id));
            }
        }
        final Set<Element> entities = new LinkedHashSet<>();
        for (Element entity : selected) {
            final List<Element> folders = new ArrayList<>();
            for (Element folder = folderOf(entity); folder != null; folder = folderOf(folder)) folders.add(0, folder);
            entities.addAll(folders);
            entities.add(entity);
        }
        final Element bundle = gateway.answer(200, "Bundle");
        final Element references = gateway.text(bundle, "References", null);
        final Element mappings = gateway.text(bundle, "Mappings", null);
        mapping(mappings, "NewOrExisting", GatewayStandIn.ROOT_FOLDER_ID, "FOLDER").appendChild(properties("FailOnNew", "true"));
        for (String order : new String[]{"Folder", "Policy", "Service"}) {
            for (Element entity : entities) {
                if (!entity.getTagName().equals(order)) continue;
                references.appendChild(gateway.item(entity));
                mapping(mappings, "NewOrExisting", entity.getAttribute("id"), GatewayStandIn.typeOf(order)[2]);
            }
        }
        return bundle;
    }

    /** The folder that holds an entity, or null for the root folder. */
    private Element folderOf(Element entity) {
        final String folderId = GatewayStandIn.folderIdOf(entity);
        return folderId == null || folderId.equals(GatewayStandIn.ROOT_FOLDER_ID) ? null : gateway.store.get("folders").get(folderId);
    }

    /** Everything a folder holds, folders before what they hold. */
    private List<Element> below(String folderId) {
        final List<Element> found = new ArrayList<>();
        for (String collection : new String[]{"folders", "policies", "services"}) {
            for (Element entity : gateway.store.get(collection).values()) {
                if (folderId.equals(GatewayStandIn.folderIdOf(entity))) {
                    found.add(entity);
                    if (collection.equals("folders")) found.addAll(below(entity.getAttribute("id")));
                }
            }
        }
        return found;
    }

    private Element mapping(Element mappings, String action, String srcId, String type) {
        final Element mapping = gateway.text(mappings, "Mapping", null);
        mapping.setAttribute("action", action);
        mapping.setAttribute("srcId", srcId);
        mapping.setAttribute("type", type);
        return mapping;
    }

    private Element properties(String key, String value) {
        final Element properties = gateway.doc.createElement("Properties");
        final Element property = gateway.text(properties, "Property", null);
        property.setAttribute("key", key);
        property.setAttribute("value", value);
        return properties;
    }

    /**
     * Applies the bundle's mappings in order. Answers the Mappings with actionTaken and targetId (200), or, when a
     * mapping fails, with errorType on the mappings that failed (409) while importing nothing.
     */
    Element importBundle(byte[] content, Map<String, List<String>> query) {
        final Element bundle = gateway.parse(content);
        if (!bundle.getTagName().equals("Bundle")) throw new GatewayStandIn.Failure(400, "Expected a Bundle");
        return importBundle(bundle, targetFolder(query));
    }

    /** Imports a bundle, its container folders mapped to the given folder when it isn't null. */
    Element importBundle(Element bundle, String containerId) {
        final Map<String, Element> references = new LinkedHashMap<>();
        for (Element refs : GatewayStandIn.children(bundle, "References")) {
            for (Element item : GatewayStandIn.children(refs, "Item")) {
                for (Element resource : GatewayStandIn.children(item, "Resource")) {
                    for (Element entity : GatewayStandIn.children(resource, null)) {
                        references.put(GatewayStandIn.typeOf(entity.getTagName())[2] + entity.getAttribute("id"), entity);
                    }
                }
            }
        }
        final Map<String, Map<String, Element>> saved = new LinkedHashMap<>();
        gateway.store.forEach((collection, entities) -> saved.put(collection, new LinkedHashMap<>(entities)));
        final Map<String, String> targetIds = new LinkedHashMap<>();
        final Element mappings = gateway.doc.createElement("Mappings");
        boolean failed = false;
        for (Element all : GatewayStandIn.children(bundle, "Mappings")) {
            for (Element mapping : GatewayStandIn.children(all, "Mapping")) {
                final Element result = (Element) mappings.appendChild(mapping.cloneNode(true));
                final String key = mapping.getAttribute("type") + mapping.getAttribute("srcId");
                if (containerId != null && mapping.getAttribute("type").equals("FOLDER") && !references.containsKey(key)
                        && !mapping.hasAttribute("targetId")) {
                    mapping.setAttribute("targetId", containerId);
                }
                try {
                    final String[] outcome = apply(mapping, references.get(key), targetIds);
                    result.setAttribute("actionTaken", outcome[0]);
                    if (outcome[1] != null) result.setAttribute("targetId", outcome[1]);
                    if (outcome[1] != null) targetIds.put(mapping.getAttribute("srcId"), outcome[1]);
                } catch (GatewayStandIn.Failure e) {
                    result.setAttribute("errorType", e.getMessage());
                    failed = true;
                }
            }
        }
        if (failed) {
            gateway.store.clear();
            gateway.store.putAll(saved);
        }
        final Element item = gateway.answer(failed ? 409 : 200, "Item");
        gateway.text(item, "Name", "Bundle mappings");
        gateway.text(item, "Type", "BUNDLE");
        gateway.text(item, "Resource", null).appendChild(mappings);
        return item;
    }

    /** The id of the folder that the bundle's container folders map to, from targetFolder and checkFolder. */
    private String targetFolder(Map<String, List<String>> query) {
        if (!query.containsKey("targetFolder")) return null;
        String id = GatewayStandIn.ROOT_FOLDER_ID;
        for (String name : query.get("targetFolder").get(0).split("/")) {
            if (name.isEmpty() || id == null) continue;
            String child = null;
            for (Element folder : gateway.store.get("folders").values()) {
                if (id.equals(folder.getAttribute("folderId")) && name.equals(GatewayStandIn.nameOf(folder))) child = folder.getAttribute("id");
            }
            id = child;
        }
        if (id == null && query.getOrDefault("checkFolder", List.of("true")).contains("true")) {
            throw new GatewayStandIn.Failure(400, "No folder at the target folder path " + query.get("targetFolder").get(0));
        }
        return id;
    }

    /** Applies one mapping: answers the action taken and the target's id, or fails with the error type. */
    private String[] apply(Element mapping, Element entity, Map<String, String> targetIds) {
        final String action = mapping.getAttribute("action");
        final String[] type = GatewayStandIn.typeOf(mapping.getAttribute("type"));
        final Map<String, Element> collection = gateway.store.get(type[0]);
        final Element existing = findTarget(mapping, collection);
        if (action.equals("Ignore")) return new String[]{"Ignored", null};
        if (existing != null && property(mapping, "FailOnExisting") && !action.equals("Delete")) throw new GatewayStandIn.Failure(409, "TargetExists");
        if (existing == null && property(mapping, "FailOnNew")) throw new GatewayStandIn.Failure(409, "TargetNotFound");
        if (action.equals("Delete")) {
            if (existing == null) return new String[]{"Ignored", null};
            collection.remove(existing.getAttribute("id"));
            return new String[]{"Deleted", existing.getAttribute("id")};
        }
        if (existing != null && (entity == null || action.equals("NewOrExisting"))) {
            return new String[]{"UsedExisting", existing.getAttribute("id")};
        }
        if (entity == null) throw new GatewayStandIn.Failure(409, "TargetNotFound");
        final Element copy = (Element) entity.cloneNode(true);
        String id = mapping.getAttribute("srcId");
        if (existing != null && action.equals("NewOrUpdate")) id = existing.getAttribute("id");
        else if (action.equals("AlwaysCreateNew") || collection.containsKey(id)) id = GatewayStandIn.newId();
        copy.setAttribute("id", id);
        retarget(copy, targetIds);
        try {
            gateway.put(type[0], copy);
        } catch (GatewayStandIn.Failure e) {
            throw new GatewayStandIn.Failure(409, "InvalidResource");
        }
        return new String[]{existing != null && id.equals(existing.getAttribute("id")) ? "UpdatedExisting" : "CreatedNew", id};
    }

    /** Points an entity's folder reference at the folder its source folder was mapped to. */
    private static void retarget(Element entity, Map<String, String> targetIds) {
        final List<Element> elements = new ArrayList<>(List.of(entity));
        final NodeList all = entity.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) elements.add((Element) all.item(i));
        for (Element element : elements) {
            if (element.hasAttribute("folderId") && targetIds.containsKey(element.getAttribute("folderId"))) {
                element.setAttribute("folderId", targetIds.get(element.getAttribute("folderId")));
                return;
            }
        }
    }

    /** The entity a mapping targets: by targetId, by MapBy and MapTo, or by its source id. */
    private Element findTarget(Element mapping, Map<String, Element> collection) {
        if (mapping.hasAttribute("targetId")) return collection.get(mapping.getAttribute("targetId"));
        final String mapBy = value(mapping, "MapBy");
        final String mapTo = value(mapping, "MapTo");
        if (mapBy == null || mapTo == null || mapBy.equals("id")) return collection.get(mapTo != null ? mapTo : mapping.getAttribute("srcId"));
        for (Element candidate : collection.values()) {
            final boolean match;
            switch (mapBy) {
                case "name":
                    match = mapTo.equals(GatewayStandIn.nameOf(candidate));
                    break;
                case "routingUri":
                    final NodeList uris = candidate.getElementsByTagName("UrlPattern");
                    match = uris.getLength() > 0 && mapTo.equals(uris.item(0).getTextContent());
                    break;
                case "path":
                    match = mapTo.equals(gateway.pathOf(candidate));
                    break;
                default:
                    throw new GatewayStandIn.Failure(409, "UnknownMapBy");
            }
            if (match) return candidate;
        }
        return null;
    }

    private static String value(Element mapping, String key) {
        for (Element properties : GatewayStandIn.children(mapping, "Properties")) {
            for (Element property : GatewayStandIn.children(properties, "Property")) {
                if (key.equals(property.getAttribute("key"))) return property.getAttribute("value");
            }
        }
        return null;
    }

    private static boolean property(Element mapping, String key) {
        return "true".equals(value(mapping, key));
    }
}
