/*
 * Serves the solution kit requests routed to it and keeps the installed kits in the installed map,
 * each a SolutionKit element whose Kit children list the entities their bundle created. A GET
 * lists clones of those records, while a POST installs and a PUT with an id upgrades, both through
 * install. Install reads the zip into folders, derives the record id as a name-based UUID of the
 * root kit id and the instance modifier, and keeps the selected kits' bundles, rewriting them with
 * any addendum, entity id replacements, ${...} parameters and modifier-based ids and names. Before
 * importing, install copies each collection map of the gateway store and, for an upgrade,
 * uninstalls the old kits; if an import answers with a status other than 200, it puts the copied
 * store and the old record back and fails with 409. A DELETE with an id uninstalls the kits named
 * by childId, or every kit when none is named, deleting their entities last created first, and
 * drops the record once no Kit remains.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The stand-in's solution kit manager service. A solution kit file is a zip archive that holds, at its root and in
 * folders for child kits, SolutionKit.xml ({@code <SolutionKit id=".." version=".."><Name>..</Name></SolutionKit>})
 * and InstallBundle.xml (a Bundle). An install imports the kits' bundles and records what it created under an id
 * made from the root kit's id and the instance modifier.
 */
public class SolutionKitService {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");
    private final GatewayStandIn gateway;
    /** The installed solution kits by id: SolutionKit elements with one Kit element a kit, listing what it created. */
    public final Map<String, Element> installed = new LinkedHashMap<>();

    SolutionKitService(GatewayStandIn gateway) {
        this.gateway = gateway;
    }

    Element route(String method, String id, Map<String, List<String>> query, Map<String, List<byte[]>> form) {
        final Element record = id == null ? null : installed.get(id);
        if (id != null && record == null) throw new GatewayStandIn.Failure(404, "No solution kit of id " + id + " is installed");
        switch (method + (id == null ? "" : " id")) {
            case "GET":
                final Element list = gateway.answer(200, "SolutionKits");
                for (Element kit : installed.values()) list.appendChild(kit.cloneNode(true));
                return list;
            case "POST":
                return install(form, null);
            case "PUT id":
                return install(form, record);
            case "DELETE id":
                final List<String> kits = query.getOrDefault("childId", new ArrayList<>());
                for (String kit : kits) {
                    if (kitRecord(record, kit) == null) throw new GatewayStandIn.Failure(404, "No child solution kit " + kit + " in " + id);
                }
                for (Element kit : GatewayStandIn.children(record, "Kit")) {
                    if (kits.isEmpty() || kits.contains(kit.getAttribute("id"))) uninstall(record, kit);
                }
                if (GatewayStandIn.children(record, "Kit").isEmpty()) installed.remove(id);
                return null;
            default:
                throw new GatewayStandIn.Failure(405, method + " is not allowed here");
        }
    }

    /** Installs the kits of an archive, or upgrades the installed kit of the record with them. */
    private Element install(Map<String, List<byte[]>> form, Element upgraded) {
        final Map<String, Map<String, byte[]>> kits = readArchive(one(form, "file"));
        final Map<String, byte[]> rootKit = kits.get("");
        if (rootKit == null || rootKit.get("SolutionKit.xml") == null) throw new GatewayStandIn.Failure(400, "The file has no SolutionKit.xml at its root");
        final Element root = gateway.parse(rootKit.get("SolutionKit.xml"));
        final String modifier = text(form, "instanceModifier");
        if (upgraded != null && !upgraded.getAttribute("kitId").equals(root.getAttribute("id"))) {
            throw new GatewayStandIn.Failure(400, "The file holds the solution kit " + root.getAttribute("id") + ", not " + upgraded.getAttribute("kitId"));
        }
        if (upgraded != null && modifier != null && !modifier.equals(upgraded.getAttribute("instanceModifier"))) {
            throw new GatewayStandIn.Failure(400, "The installed solution kit has another instance modifier");
        }
        final String effectiveModifier = upgraded != null && upgraded.hasAttribute("instanceModifier") ? upgraded.getAttribute("instanceModifier") : modifier;
        final String id = UUID.nameUUIDFromBytes((root.getAttribute("id") + "\n" + effectiveModifier).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        if (upgraded == null && installed.containsKey(id)) throw new GatewayStandIn.Failure(409, "The solution kit is installed already: upgrade it");

        final Map<String, Element> bundles = new LinkedHashMap<>();
        for (Map<String, byte[]> files : kits.values()) {
            if (files.get("SolutionKit.xml") == null || files.get("InstallBundle.xml") == null) continue;
            bundles.put(gateway.parse(files.get("SolutionKit.xml")).getAttribute("id"), gateway.parse(files.get("InstallBundle.xml")));
        }
        final List<String> selected = texts(form, "solutionKitSelect");
        for (String kit : selected) {
            if (!bundles.containsKey(kit)) throw new GatewayStandIn.Failure(400, "The file holds no solution kit " + kit);
        }
        bundles.keySet().removeIf(kit -> !selected.isEmpty() && !selected.contains(kit));
        final Properties parameters = new Properties();
        if (text(form, "parameters") != null) {
            try {
                parameters.load(new ByteArrayInputStream(one(form, "parameters")));
            } catch (IOException e) {
                throw new GatewayStandIn.Failure(400, "Unreadable parameters");
            }
        }
        final byte[] addendum = form.containsKey("bundle") ? one(form, "bundle") : null;
        if (addendum != null && bundles.size() != 1) throw new GatewayStandIn.Failure(400, "An addendum bundle needs exactly one solution kit");
        for (Element bundle : bundles.values()) {
            if (addendum != null) addTo(bundle, gateway.parse(addendum));
            replaceIds(bundle, texts(form, "entityIdReplace"));
            fill(bundle, parameters);
            if (effectiveModifier != null) modify(bundle, effectiveModifier);
        }

        final Map<String, Map<String, Element>> saved = new LinkedHashMap<>();
        gateway.store.forEach((collection, entities) -> saved.put(collection, new LinkedHashMap<>(entities)));
        final Element previous = upgraded == null ? null : (Element) upgraded.cloneNode(true);
        if (upgraded != null) {
            for (Element kit : GatewayStandIn.children(upgraded, "Kit")) uninstall(upgraded, kit);
        }
        final Element record = gateway.doc.createElement("SolutionKit");
        record.setAttribute("id", id);
        record.setAttribute("kitId", root.getAttribute("id"));
        record.setAttribute("version", root.getAttribute("version"));
        if (effectiveModifier != null) record.setAttribute("instanceModifier", effectiveModifier);
        for (Map.Entry<String, Element> bundle : bundles.entrySet()) {
            final Element kit = gateway.text(record, "Kit", null);
            kit.setAttribute("id", bundle.getKey());
            final Element result = gateway.bundles.importBundle(bundle.getValue(), null);
            if (!result.getAttribute("status").equals("200")) {
                gateway.store.clear();
                gateway.store.putAll(saved);
                if (previous != null) installed.put(id, previous);
                throw new GatewayStandIn.Failure(409, "The install bundle of " + bundle.getKey() + " failed: " + GatewayStandIn.toXml(result));
            }
            final NodeList mappings = result.getElementsByTagName("Mapping");
            for (int i = 0; i < mappings.getLength(); i++) {
                final Element mapping = (Element) mappings.item(i);
                if (mapping.getAttribute("actionTaken").equals("CreatedNew")) {
                    final Element entity = gateway.text(kit, "Entity", null);
                    entity.setAttribute("type", mapping.getAttribute("type"));
                    entity.setAttribute("id", mapping.getAttribute("targetId"));
                }
            }
        }
        installed.put(id, record);
        return GatewayStandIn.withStatus((Element) record.cloneNode(true), 200);
    }

    /** Deletes what a kit created, last created first, and removes the kit from the record. */
    private void uninstall(Element record, Element kit) {
        final List<Element> entities = GatewayStandIn.children(kit, "Entity");
        for (int i = entities.size() - 1; i >= 0; i--) {
            gateway.store.get(GatewayStandIn.typeOf(entities.get(i).getAttribute("type"))[0]).remove(entities.get(i).getAttribute("id"));
        }
        record.removeChild(kit);
    }

    private static Element kitRecord(Element record, String kit) {
        for (Element element : GatewayStandIn.children(record, "Kit")) if (element.getAttribute("id").equals(kit)) return element;
        return null;
    }

    /** The entries of each kit folder of a zip archive ("" for its root), by file name. */
    private static Map<String, Map<String, byte[]>> readArchive(byte[] archive) {
        final Map<String, Map<String, byte[]>> kits = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) continue;
                final int slash = entry.getName().lastIndexOf('/');
                kits.computeIfAbsent(slash < 0 ? "" : entry.getName().substring(0, slash), k -> new LinkedHashMap<>())
                        .put(entry.getName().substring(slash + 1), zip.readAllBytes());
            }
        } catch (IOException e) {
            throw new GatewayStandIn.Failure(400, "The solution kit file is not a zip archive: " + e.getMessage());
        }
        if (kits.isEmpty()) throw new GatewayStandIn.Failure(400, "The solution kit file is not a zip archive");
        return kits;
    }

    /** The addendum's items and mappings replace those of the same type and id, or are added. */
    private void addTo(Element bundle, Element addendum) {
        for (String[] part : new String[][]{{"References", "Item"}, {"Mappings", "Mapping"}}) {
            final Element target = GatewayStandIn.children(bundle, part[0]).get(0);
            for (Element section : GatewayStandIn.children(addendum, part[0])) {
                for (Element added : GatewayStandIn.children(section, part[1])) {
                    Element replaced = null;
                    for (Element old : GatewayStandIn.children(target, part[1])) if (key(old).equals(key(added))) replaced = old;
                    if (replaced != null) target.replaceChild(added.cloneNode(true), replaced);
                    else target.appendChild(added.cloneNode(true));
                }
            }
        }
    }

    private static String key(Element itemOrMapping) {
        if (itemOrMapping.getTagName().equals("Mapping")) return itemOrMapping.getAttribute("type") + itemOrMapping.getAttribute("srcId");
        return itemOrMapping.getElementsByTagName("Type").item(0).getTextContent() + itemOrMapping.getElementsByTagName("Id").item(0).getTextContent();
    }

    /** OLD_ID::NEW_ID: the kit's entity OLD_ID is mapped to the gateway's entity NEW_ID. */
    private static void replaceIds(Element bundle, List<String> replacements) {
        for (String replacement : replacements) {
            final String[] ids = replacement.split("::", 2);
            Element found = null;
            for (Element mapping : mappings(bundle)) if (ids.length == 2 && mapping.getAttribute("srcId").equals(ids[0])) found = mapping;
            if (found == null) throw new GatewayStandIn.Failure(400, "The solution kit has no entity to replace as " + replacement);
            found.setAttribute("targetId", ids[1]);
        }
    }

    /** Puts the parameters' values in place of their ${key} references; a reference left is an error. */
    private static void fill(Element element, Properties parameters) {
        for (Node node : values(element, new ArrayList<>())) {
            final Matcher matcher = REFERENCE.matcher(node.getNodeValue());
            final StringBuffer value = new StringBuffer();
            while (matcher.find()) {
                final String parameter = parameters.getProperty(matcher.group(1));
                if (parameter == null) throw new GatewayStandIn.Failure(400, "No value for the parameter " + matcher.group(1));
                matcher.appendReplacement(value, Matcher.quoteReplacement(parameter));
            }
            matcher.appendTail(value);
            node.setNodeValue(value.toString());
        }
    }

    private static List<Node> values(Element element, List<Node> nodes) {
        for (int i = 0; i < element.getAttributes().getLength(); i++) nodes.add(element.getAttributes().item(i));
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) values((Element) child, nodes);
            else if (child.getNodeType() == Node.TEXT_NODE) nodes.add(child);
        }
        return nodes;
    }

    /** Gives the entities of this instance ids of their own and names prefixed with the instance modifier. */
    private static void modify(Element bundle, String modifier) {
        final Map<String, String> ids = new LinkedHashMap<>();
        for (Element mapping : mappings(bundle)) {
            final String id = mapping.getAttribute("srcId");
            if (!id.equals(GatewayStandIn.ROOT_FOLDER_ID)) {
                ids.put(id, UUID.nameUUIDFromBytes((modifier + "\n" + id).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
            }
        }
        final NodeList all = bundle.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            final Element element = (Element) all.item(i);
            for (String attribute : new String[]{"id", "srcId", "folderId"}) {
                if (ids.containsKey(element.getAttribute(attribute))) element.setAttribute(attribute, ids.get(element.getAttribute(attribute)));
            }
            if (element.getTagName().equals("Id") && ids.containsKey(element.getTextContent())) element.setTextContent(ids.get(element.getTextContent()));
            if (element.getTagName().equals("Name") && element.getParentNode() != null
                    && !((Element) element.getParentNode()).getTagName().equals("Item")) {
                element.setTextContent(modifier + "-" + element.getTextContent());
            }
        }
    }

    private static List<Element> mappings(Element bundle) {
        final List<Element> mappings = new ArrayList<>();
        for (Element section : GatewayStandIn.children(bundle, "Mappings")) mappings.addAll(GatewayStandIn.children(section, "Mapping"));
        return mappings;
    }

    private static byte[] one(Map<String, List<byte[]>> form, String name) {
        if (!form.containsKey(name)) throw new GatewayStandIn.Failure(400, "The form field " + name + " is missing");
        return form.get(name).get(0);
    }

    private static String text(Map<String, List<byte[]>> form, String name) {
        return form.containsKey(name) ? new String(form.get(name).get(0), StandardCharsets.UTF_8) : null;
    }

    private static List<String> texts(Map<String, List<byte[]>> form, String name) {
        final List<String> texts = new ArrayList<>();
        for (byte[] value : form.getOrDefault(name, new ArrayList<>())) texts.add(new String(value, StandardCharsets.UTF_8));
        return texts;
    }
}
