/*
 * Swaps environment values in bundle XML for ${key} references and back, editing the DOM in place.
 * Templatizing gathers entity elements, either from a bundle's References/Item/Resource children
 * or from the roots of separate documents. It asks the client which elements of each entity type
 * hold environment values, then cuts every http or https URL out of their text into Properties
 * grouped by the entity's folder path. Detemplatizing fills references across all text and
 * attribute nodes from the given keys.
 */
package com.ca.gateway.rest.api;

import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns bundles into templates for other environments and back: environment-specific values become {@code ${key}}
 * references, and the values of the keys given are put back in their place.
 */
public final class Template {
    /**
     * Matches ${key} with a non-empty key up to the first closing brace. Group 1 is the key, so
     * ${a.b} gives a.b.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");

    private Template() {
    }

    /**
     * Puts the values of the given keys in place of their references, in texts and attribute values.
     *
     * @return how many references were replaced.
     */
    public static int detemplatize(@NotNull Document document, @NotNull Properties properties) {
        int count = 0;
        for (Node node : valueNodes(document.getDocumentElement(), new ArrayList<>())) {
            final Matcher matcher = REFERENCE.matcher(node.getNodeValue());
            final StringBuffer value = new StringBuffer();
            while (matcher.find()) {
                final String replacement = properties.getProperty(matcher.group(1));
                // Only keys that are found are counted. An unknown reference is written back as it
                // was, so checkTemplateReferences still reports it.
                if (replacement != null) count++;
                // quoteReplacement makes $ and backslash literal, so a value such as C:\dir or one
                // with a $ sign is inserted exactly as written.
                matcher.appendReplacement(value, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
            }
            matcher.appendTail(value);
            node.setNodeValue(value.toString());
        }
        return count;
    }

    /** Lists the references left in a document, in document order. */
    @NotNull
    public static List<String> checkTemplateReferences(@NotNull Document document) {
        final List<String> references = new ArrayList<>();
        for (Node node : valueNodes(document.getDocumentElement(), new ArrayList<>())) {
            final Matcher matcher = REFERENCE.matcher(node.getNodeValue());
            while (matcher.find()) references.add(matcher.group());
        }
        return references;
    }

    /**
     * Templatizes the entities of a bundle's items.
     *
     * @return the values taken out, by the path of their entity in the bundle's folders.
     */
    @NotNull
    public static Map<String, Properties> templatizeBundle(@NotNull Document document, @NotNull RESTManClient client) {
        final List<Element> entities = new ArrayList<>();
        for (Element references : childElements(document.getDocumentElement(), "References")) {
            for (Element item : childElements(references, "Item")) {
                // Every child element of a Resource counts as an entity whatever its name;
                // entities of unknown types are skipped later, when the client has no resource for
                // them.
                for (Element resource : childElements(item, "Resource")) entities.addAll(childElements(resource, null));
            }
        }
        return templatize(entities, client);
    }

    /**
     * Templatizes entity files, such as those of a directory bundle.
     *
     * @return the values taken out, by the path of their entity in the files' folders.
     */
    @NotNull
    public static Map<String, Properties> templatizeFiles(@NotNull Collection<Document> documents, @NotNull RESTManClient client) {
        final List<Element> entities = new ArrayList<>();
        for (Document document : documents) entities.add(document.getDocumentElement());
        return templatize(entities, client);
    }

    private static Map<String, Properties> templatize(List<Element> entities, RESTManClient client) {
        final Map<String, Element> folders = new HashMap<>();
        for (Element entity : entities) {
            // Folders are indexed first so that getPath can climb from any entity, wherever it
            // sits in the list.
            if ("Folder".equals(entity.getTagName())) folders.put(entity.getAttribute("id"), entity);
        }
        final Map<String, Properties> values = new HashMap<>();
        final Set<String> keys = new HashSet<>();
        for (Element entity : entities) {
            // Tag names are upper-cased to match the client's type names, so Service looks up
            // SERVICE. A null result means this entity type is not handled.
            final ApiEntityResource resource = client.getApiEntityResourceFromTypeName(entity.getTagName().toUpperCase(Locale.ROOT));
            if (resource == null) continue;
            final String path = getPath(entity, folders);
            final Properties properties = values.computeIfAbsent(path, p -> new Properties());
            for (String name : resource.getEnvironmentElements()) {
                for (Element element : descendants(entity, name)) {
                    final Matcher matcher = URL.matcher(element.getTextContent());
                    final StringBuffer text = new StringBuffer();
                    while (matcher.find()) {
                        // The path without its leading slash, with each run of other characters
                        // turned into a dot: /a b/svc gives a.b.svc.url.
                        String key = path.substring(1).replaceAll("[^A-Za-z0-9]+", ".") + ".url";
                        // Keys are shared across all entities, so a clash adds a counter. The
                        // second URL becomes a.b.svc.url.2 and the third a.b.svc.url.3, because
                        // the regex replaces any earlier suffix.
                        for (int n = 2; !keys.add(key); n++) key = key.replaceFirst("(\\.url)(\\.\\d+)?$", "$1." + n);
                        properties.setProperty(key, matcher.group());
                        matcher.appendReplacement(text, Matcher.quoteReplacement("${" + key + "}"));
                    }
                    matcher.appendTail(text);
                    // setTextContent puts the result in as one text node, in place of all of the
                    // element's children.
                    element.setTextContent(text.toString());
                }
            }
        }
        return values;
    }

    /** The path of an entity: the names of its folders among the given ones, then its own name. */
    private static String getPath(Element entity, Map<String, Element> folders) {
        final LinkedList<String> names = new LinkedList<>();
        names.add(getName(entity));
        // The walk stops after as many steps as there are folders, so a chain of folders that
        // loops back still ends. A folder id missing from the map ends the path.
        for (Element folder = folders.get(getFolderId(entity)); folder != null && names.size() <= folders.size();
             folder = folders.get(getFolderId(folder))) {
            names.addFirst(getName(folder));
        }
        // For svc in folder b, inside folder a, this gives /a/b/svc.
        return "/" + String.join("/", names);
    }

    private static String getName(Element entity) {
        // Name is tried before Login, and the first such element anywhere below the entity is
        // used. If neither exists, the id attribute is returned.
        for (String name : new String[]{"Name", "Login"}) {
            final List<Element> elements = descendants(entity, name);
            if (!elements.isEmpty()) return elements.get(0).getTextContent();
        }
        return entity.getAttribute("id");
    }

    @Nullable
    private static String getFolderId(Element entity) {
        // The entity's own attribute comes first. Otherwise the first descendant with a folderId,
        // such as a ServiceDetail or PolicyDetail, supplies it.
        if (entity.hasAttribute("folderId")) return entity.getAttribute("folderId");
        for (Element element : descendants(entity, "*")) {
            if (element.hasAttribute("folderId")) return element.getAttribute("folderId");
        }
        return null;
    }

    /** The text and attribute nodes below an element. */
    private static List<Node> valueNodes(Element element, List<Node> nodes) {
        final NamedNodeMap attributes = element.getAttributes();
        // An element's attributes are added before its children, so its attribute values come
        // before its text in the result.
        for (int i = 0; i < attributes.getLength(); i++) nodes.add(attributes.item(i));
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) valueNodes((Element) child, nodes);
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) nodes.add(child);
        }
        return nodes;
    }

    private static List<Element> childElements(Element parent, @Nullable String name) {
        final List<Element> elements = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // A null name takes every child element. Only direct children are looked at, unlike in
            // descendants.
            if (child instanceof Element && (name == null || name.equals(((Element) child).getTagName()))) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    private static List<Element> descendants(Element parent, String name) {
        final List<Element> elements = new ArrayList<>();
        final NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) elements.add((Element) nodes.item(i));
        return elements;
    }
}
