/*
 * Checks the restman, browse and list commands end to end, each run in its own JVM through Cli
 * against a GatewayStandIn, plus the palette tree and error parsing called in-process. Before
 * every test, startGateway starts a fresh gateway and fills its store with a fixed folder tree
 * through add; after every test, stopGateway shuts it down. connection adds the options that reach
 * that gateway's port. lines and idOf first assert exit 0 and then pull the output apart, so a
 * failing run is reported with its full output.
 */
package com.ca.gateway.rest.commandline;

import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;
import com.ca.gateway.rest.api.response.ResponseParser;
import com.ca.gateway.rest.commandline.command.CipherUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * restman, browse and list against the stand-in gateway, started on a free port of this machine.
 */
public class GatewayJobsTest {
    /**
     * The id of the top folder; it parents f1 and it appears in browse and list output.
     */
    static final String ROOT = GatewayStandIn.ROOT_FOLDER_ID;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced in every test, so no test sees the entities another test created.
     */
    GatewayStandIn gateway;

    /** apis (f1) holds v1 (f2), which holds the service orders (s1), and the policy auth (p1); idp1 has alice. */
    @Before
    public void startGateway() throws Exception {
        // Port 0 is passed, and every test reads the real port back through getPort.
        gateway = new GatewayStandIn(0, "admin", "s3cret");
        add("folders", "<Folder id='f1' folderId='" + ROOT + "'><Name>apis</Name></Folder>");
        add("folders", "<Folder id='f2' folderId='f1'><Name>v1</Name></Folder>");
        add("services", "<Service id='s1'><ServiceDetail folderId='f2'><Name>orders</Name><UrlPattern>/orders</UrlPattern>"
                + "</ServiceDetail><PolicyText>route to http://orders.local/api</PolicyText></Service>");
        add("policies", "<Policy id='p1'><PolicyDetail folderId='f1'><Name>auth</Name></PolicyDetail><PolicyText>token</PolicyText></Policy>");
        add("users", "<User id='u1' providerId='idp1'><Login>alice</Login></User>");
    }

    /**
     * Parses the XML into an element and stores it in the named collection, bypassing the REST
     * calls the commands make.
     */
    void add(String collection, String xml) {
        gateway.put(collection, gateway.parse(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    String[] connection(String... args) {
        return Cli.connected(gateway.getPort(), args);
    }

    List<String> lines(Cli cli) {
        assertEquals(cli.toString(), 0, cli.exit);
        // stripTrailing, unlike the trim in Cli.lastLine, keeps a leading empty line, which browse
        // prints as the header for the root folder.
        return Arrays.asList(cli.out.stripTrailing().split("\\R"));
    }

    private String idOf(Cli cli) {
        assertEquals(cli.toString(), 0, cli.exit);
        // (?s) lets . cross line breaks and the lazy .*? stops at the first <Id>, so the whole
        // output becomes that id; for example "...<Id>abc</Id>..." gives "abc". Output with no
        // <Id> is returned unchanged.
        return cli.out.replaceFirst("(?s).*?<Id>([^<]+)</Id>.*", "$1");
    }

    @Test
    public void restmanCreatesReadsAndDeletesEntities() throws Exception {
        final Path body = tmp.newFile("body.xml").toPath();
        Files.write(body, ("<Folder folderId='" + ROOT + "'><Name>top</Name></Folder>").getBytes());
        final String top = idOf(Cli.run(connection("restman", "--method", "POST", "--path", "folders", "--body", body.toString())));
        Files.write(body, ("<Folder folderId='" + top + "'><Name>inner</Name></Folder>").getBytes());
        final String inner = idOf(Cli.run(connection("restman", "--method", "POST", "--path", "folders", "--body", body.toString())));
        Files.write(body, ("<Service><ServiceDetail folderId='" + inner + "'><Name>svc</Name><UrlPattern>/svc</UrlPattern>"
                + "</ServiceDetail><PolicyText>x</PolicyText></Service>").getBytes());
        final String service = idOf(Cli.run(connection("restman", "--method", "POST", "--path", "services", "--body", body.toString())));
        Files.write(body, ("<Policy><PolicyDetail folderId='" + top + "'><Name>pol</Name></PolicyDetail></Policy>").getBytes());
        final String policy = idOf(Cli.run(connection("restman", "--method", "POST", "--path", "policies", "--body", body.toString())));

        // The ids returned by POST are usable as parents: the inner folder's folderId attribute is
        // the top folder's id.
        assertEquals(top, gateway.store.get("folders").get(inner).getAttribute("folderId"));
        assertEquals(inner, GatewayStandIn.folderIdOf(gateway.store.get("services").get(service)));
        // Without --method, the command reads the entity at the path, and its response carries the
        // service's id.
        assertEquals(service, idOf(Cli.run(connection("restman", "--path", "services/" + service))));
        assertEquals(0, Cli.run(connection("restman", "--method", "DELETE", "--path", "policies/" + policy)).exit);
        assertFalse(gateway.store.get("policies").containsKey(policy));
        // Reading the deleted policy exits with 1.
        assertEquals(1, Cli.run(connection("restman", "--path", "policies/" + policy)).exit);
    }

    @Test
    public void browseListsTheFolders() throws Exception {
        // Without --path the header line is empty, and without --recursive only the direct child
        // apis is listed; the type column is padded to seven characters.
        assertEquals(List.of("", "folder \tapis"), lines(Cli.run(connection("browse"))));
        // With --recursive and --showIds every row adds the id and a path relative to the root,
        // and the header shows the root's id.
        assertEquals(List.of("\t" + ROOT, "folder \tf1\tapis", "folder \tf2\tapis/v1", "service\ts1\tapis/v1/orders",
                "policy \tp1\tapis/auth"), lines(Cli.run(connection("browse", "--recursive", "--showIds"))));
        assertEquals(List.of("/apis", "folder \tv1", "policy \tauth"), lines(Cli.run(connection("browse", "--path", "/apis"))));
        // --id f2 gives the same header and rows as --path /apis/v1, so an id is resolved to its
        // folder path.
        assertEquals(List.of("/apis/v1", "service\torders"), lines(Cli.run(connection("browse", "--id", "f2"))));
        assertEquals(1, Cli.run(connection("browse", "--path", "/apis/none")).exit);
        // An unknown path, or --path and --id together, each end with exit status 1.
        assertEquals(1, Cli.run(connection("browse", "--path", "/apis", "--id", "f2")).exit);
    }

    @Test
    public void listListsTheItemsOfTypes() throws Exception {
        // The type list accepts spaces after commas and any letter case, the rows follow the order
        // of the listed types, and the root folder is listed as Root Node.
        assertEquals(List.of(ROOT + "\tRoot Node", "f1\tapis", "f2\tv1", "s1\torders", "p1\tauth"),
                lines(Cli.run(connection("list", "--types", "folder, service,POLICY"))));
        assertEquals(List.of("f2\tv1"), lines(Cli.run(connection("list", "--types", "folder", "--filter", "name=v1"))));
        // Users are listed only with --provider; the same option with folders fails with status 1.
        assertEquals(List.of("u1\talice"), lines(Cli.run(connection("list", "--types", "user", "--provider", "idp1"))));
        assertEquals(1, Cli.run(connection("list", "--types", "folder", "--provider", "idp1")).exit);
        final Cli unknown = Cli.run(connection("list", "--types", "widget"));
        assertEquals(1, unknown.exit);
        // An unknown type fails and is named on standard error.
        assertTrue(unknown.err, unknown.err.contains("widget"));
    }

    @Test
    public void refusesAWrongPasswordAndTakesTheEncryptedOne() throws Exception {
        final String[] args = connection("list", "--types", "policy");
        // The password value is replaced in place, so the option order of connection stays intact.
        args[Arrays.asList(args).indexOf("s3cret")] = "wrong";
        final Cli wrong = Cli.run(args);
        assertEquals(1, wrong.exit);
        assertTrue(wrong.err, wrong.err.contains("Unauthorized"));

        // --password expects the form that CipherUtils.encrypt produces, so the program has to
        // decrypt it back to s3cret to authenticate.
        args[Arrays.asList(args).indexOf("--plaintextPassword")] = "--password";
        args[Arrays.asList(args).indexOf("wrong")] = CipherUtils.encrypt("s3cret".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("p1\tauth"), lines(Cli.run(args)));
    }

    @Test
    public void refusesTheSelfSignedCertificateWithoutTheTrustOption() throws Exception {
        final List<String> args = new ArrayList<>(Arrays.asList(connection("browse")));
        // Without --trustCertificate the run must fail with status 1, and standard error must show
        // neither a stack frame line, which starts with a tab and "at ", nor an exception name.
        args.remove("--trustCertificate");
        final Cli cli = Cli.run(args.toArray(new String[0]));
        assertEquals(1, cli.exit);
        assertFalse(cli.err, cli.err.contains("\tat ") || cli.err.contains("Exception"));
    }

    @Test
    public void buildsThePaletteTreeFoldersFirstAndToTheDepthAsked() {
        // Builds the REST client in this JVM, without the command line, to call the folder
        // resource directly.
        final FolderEntityResource folders = (FolderEntityResource) new RESTManClient(new ClientConfig("localhost",
                gateway.getPort(), "admin", "s3cret", true, false)).getApiEntityResource(FolderType.class);
        // Added after the client exists; the name a-first sorts before v1 and auth alphabetically,
        // yet the expected order below puts the folder v1 first.
        add("services", "<Service id='s0'><ServiceDetail folderId='f1'><Name>a-first</Name></ServiceDetail></Service>");
        // With false, the root gets its one child folder apis, but apis itself is left without
        // child items.
        final ItemNode shallow = folders.getPaletteTree(ROOT, null, false);
        assertEquals(1, shallow.getChildItems().size());
        assertTrue(shallow.getChildItems().get(0).getChildItems().isEmpty());
        final ItemNode deep = folders.getPaletteTree(ROOT, null, true);
        final List<String> apis = new ArrayList<>();
        for (ItemNode node : deep.getChildItems().get(0).getChildItems()) apis.add(node.getName());
        assertEquals(List.of("v1", "a-first", "auth"), apis);
        // The deep tree also reaches s1, three levels down: root, apis, v1, orders.
        assertNotNull(ItemNode.getNodeById(deep, "s1"));
    }

    @Test
    public void readsTheErrorDetailOfAResponse() {
        final ResponseParser parser = new ResponseParser();
        // The Detail text of an ErrorResponse comes back trimmed, plain text is returned trimmed,
        // other XML gives null, and so does blank input.
        assertEquals("No entity", parser.parseErrorDetail("<ErrorResponse><Type>x</Type><Detail> No entity </Detail></ErrorResponse>"));
        assertEquals("plain failure", parser.parseErrorDetail(" plain failure\n"));
        assertNull(parser.parseErrorDetail("<Item><Name>n</Name></Item>"));
        assertNull(parser.parseErrorDetail("  "));
    }
}
