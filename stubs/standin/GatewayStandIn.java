/*
 * This stub answers only for folders, services, policies, identity-provider users, bundle and
 * solutionKitManagers under /restman/1.0/, with 404 for every other resource that the gateway's
 * REST management service offers. It accepts only the one Basic user given at start and keeps all
 * entities in memory, so they are lost on stop.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A plain stand-in of the gateway's REST management service, for trying and testing the client on this machine; it
 * is not the gateway. It serves HTTPS with a self-signed key made at start, checks HTTP Basic credentials given at
 * start, and keeps in memory the folders (starting with the root folder), services, policies and users of identity
 * providers that it is sent. Answers are computed from the requests.
 * <p>
 * Start: {@code java -cp target/test-classes standin.GatewayStandIn PORT USER PASSWORD}
 */
public class GatewayStandIn {
    public static final String ROOT_FOLDER_ID = "0000000000000000ffffffffffffec76";
    static final String BASE = "/restman/1.0/";
    /** Collection, element name and item type of each kind of entity. */
    static final String[][] TYPES = {{"folders", "Folder", "FOLDER"}, {"services", "Service", "SERVICE"},
            {"policies", "Policy", "POLICY"}, {"users", "User", "USER"}};

    final Document doc;
    /** The entities by collection, then by id. */
    public final Map<String, Map<String, Element>> store = new LinkedHashMap<>();
    public final BundleService bundles = new BundleService(this);
    public final SolutionKitService solutionKits = new SolutionKitService(this);
    private static SSLContext sslContext;
    private final String authorization;
    private final HttpsServer server;

    public GatewayStandIn(int port, String user, String password) throws Exception {
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        for (String[] type : TYPES) store.put(type[0], new LinkedHashMap<>());
        final Element root = doc.createElement("Folder");
        root.setAttribute("id", ROOT_FOLDER_ID);
        text(root, "Name", "Root Node");
        store.get("folders").put(ROOT_FOLDER_ID, root);
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext(BASE, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: GatewayStandIn PORT USER PASSWORD");
            System.exit(1);
        }
        final GatewayStandIn standIn = new GatewayStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in gateway listening on https://localhost:" + standIn.getPort() + BASE);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer that ends a request with a failure status. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"restman\"");
                throw new Failure(401, "Wrong user name or password");
            }
            final String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
            final Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            final byte[] content = exchange.getRequestBody().readAllBytes();
            bundles.readPassphrase(exchange.getRequestHeaders().getFirst("X-Encryption-Passphrase"));
            final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            final Element answer = path[0].equals("solutionKitManagers") && path.length <= 2
                    ? solutionKits.route(exchange.getRequestMethod(), path.length > 1 ? path[1] : null, query, parseForm(contentType, content))
                    : route(exchange.getRequestMethod(), path, query, content);
            status = answer == null ? 204 : Integer.parseInt(answer.getAttribute("status"));
            if (answer != null) answer.removeAttribute("status");
            body = answer == null ? null : toXml(answer);
        } catch (Failure e) {
            status = e.status;
            body = toXml(error(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            body = toXml(error(String.valueOf(e)));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + (exchange.getRequestHeaders().containsKey("X-Encryption-Passphrase") ? " (with an encryption passphrase)" : ""));
        final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Answers a request with an element whose attribute status holds the status, or null for 204.
     */
    Element route(String method, String[] path, Map<String, List<String>> query, byte[] content) {
        if (path.length >= 3 && path[0].equals("identityProviders") && path[2].equals("users")) {
            return collection(method, "users", path[1], path.length > 3 ? path[3] : null, query, content);
        }
        if (store.containsKey(path[0]) && !path[0].equals("users")) {
            return collection(method, path[0], null, path.length > 1 ? path[1] : null, query, content);
        }
        if (path[0].equals("bundle") && path.length == 1 && method.equals("GET")) return bundles.export(query);
        if (path[0].equals("bundle") && path.length == 1 && method.equals("PUT")) return bundles.importBundle(content, query);
        throw new Failure(404, "No such resource: " + String.join("/", path));
    }

    private Element collection(String method, String collection, String providerId, String id,
                               Map<String, List<String>> query, byte[] content) {
        final Map<String, Element> entities = store.get(collection);
        final Element found = id == null ? null : entities.get(id);
        if (id != null && found == null && !method.equals("PUT")) throw new Failure(404, "No entity of id " + id);
        if (providerId != null && found != null && !providerId.equals(found.getAttribute("providerId"))) {
            throw new Failure(404, "No entity of id " + id);
        }
        switch (method + (id == null ? "" : " id")) {
            case "GET":
                final Element list = answer(200, "List");
                for (Element entity : entities.values()) {
                    if ((providerId == null || providerId.equals(entity.getAttribute("providerId")))
                            && (!query.containsKey("name") || query.get("name").contains(nameOf(entity)))) {
                        list.appendChild(item(entity));
                    }
                }
                return list;
            case "GET id":
                return withStatus(item(found), 200);
            case "POST":
            case "PUT id":
                final Element entity = parseEntity(content, collection);
                entity.setAttribute("id", id == null ? newId() : id);
                if (providerId != null) entity.setAttribute("providerId", providerId);
                put(collection, entity);
                return withStatus(item(entity), found == null ? 201 : 200);
            case "DELETE id":
                if (ROOT_FOLDER_ID.equals(id)) throw new Failure(403, "The root folder can't be deleted");
                entities.remove(id);
                return null;
            default:
                throw new Failure(405, method + " is not allowed here");
        }
    }

    /** Stores an entity after checking that its folder exists. */
    public void put(String collection, Element entity) {
        final String folderId = folderIdOf(entity);
        if (!collection.equals("users") && !ROOT_FOLDER_ID.equals(entity.getAttribute("id"))
                && !store.get("folders").containsKey(folderId)) {
            throw new Failure(400, "No folder of id " + folderId);
        }
        store.get(collection).put(entity.getAttribute("id"), entity);
    }

    /** Reads a request body that must be an entity of the collection. */
    Element parseEntity(byte[] content, String collection) {
        final Element entity = parse(content);
        if (!entity.getTagName().equals(typeOf(collection)[1])) {
            throw new Failure(400, "Expected a " + typeOf(collection)[1] + ", not a " + entity.getTagName());
        }
        return entity;
    }

    public Element parse(byte[] content) {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return (Element) doc.importNode(factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement(), true);
        } catch (Exception e) {
            throw new Failure(400, "Unreadable body: " + e.getMessage());
        }
    }

    static String[] typeOf(String collectionOrElementOrType) {
        for (String[] type : TYPES) {
            for (String name : type) if (name.equals(collectionOrElementOrType)) return type;
        }
        throw new Failure(400, "Unknown type " + collectionOrElementOrType);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The entity's name: its first Name or Login element. */
    public static String nameOf(Element entity) {
        for (String tag : new String[]{"Name", "Login"}) {
            final NodeList names = entity.getElementsByTagName(tag);
            if (names.getLength() > 0) return names.item(0).getTextContent();
        }
        return null;
    }

    /** The id of the entity's folder: its own folderId, or that of its first element that has one. */
    public static String folderIdOf(Element entity) {
        if (entity.hasAttribute("folderId")) return entity.getAttribute("folderId");
        final NodeList elements = entity.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            if (((Element) elements.item(i)).hasAttribute("folderId")) return ((Element) elements.item(i)).getAttribute("folderId");
        }
        return null;
    }

    /** The path of an entity from the root folder, its names separated by slashes. */
    String pathOf(Element entity) {
        final Element folder = store.get("folders").get(folderIdOf(entity));
        return (folder == null || ROOT_FOLDER_ID.equals(folderIdOf(entity)) ? "" : pathOf(folder)) + "/" + nameOf(entity);
    }

    Element item(Element entity) {
        final Element item = doc.createElement("Item");
        text(item, "Name", nameOf(entity));
        text(item, "Id", entity.getAttribute("id"));
        text(item, "Type", typeOf(entity.getTagName())[2]);
        item.appendChild(doc.createElement("Resource")).appendChild(entity.cloneNode(true));
        return item;
    }

    Element answer(int status, String name) {
        return withStatus(doc.createElement(name), status);
    }

    static Element withStatus(Element element, int status) {
        element.setAttribute("status", String.valueOf(status));
        return element;
    }

    Element error(String detail) {
        final Element error = doc.createElement("ErrorResponse");
        text(error, "Detail", detail);
        return error;
    }

    Element text(Element parent, String name, String value) {
        final Element element = doc.createElement(name);
        if (value != null) element.setTextContent(value);
        parent.appendChild(element);
        return element;
    }

    static List<Element> children(Element parent, String name) {
        final List<Element> elements = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (name == null || name.equals(((Element) child).getTagName()))) elements.add((Element) child);
        }
        return elements;
    }

    public static String toXml(Element element) {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(element), new StreamResult(os));
            return os.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        final Map<String, List<String>> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String parameter : rawQuery.split("&")) {
            final String[] pair = parameter.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The fields of a multipart/form-data body by name; empty for another body. */
    private static Map<String, List<byte[]>> parseForm(String contentType, byte[] content) {
        final Map<String, List<byte[]>> form = new LinkedHashMap<>();
        if (contentType == null || !contentType.startsWith("multipart/form-data")) return form;
        final String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        final String body = new String(content, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            final int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            final String name = part.substring(0, headersEnd).replaceFirst("(?is).*content-disposition:[^\r\n]*\\bname=\"([^\"]*)\".*", "$1");
            final String value = part.substring(headersEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    /** Makes a key pair and self-signed certificate for localhost with the JDK's keytool, once. */
    private static synchronized SSLContext selfSignedContext() throws Exception {
        if (sslContext != null) return sslContext;
        final File keystore = File.createTempFile("standin", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        final char[] secret = "standin".toCharArray();
        final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        final String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keystore)) {
            store.load(is, secret);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return sslContext = context;
    }
}
