/*
 * Runs the skm install, upgrade and uninstall subcommands through Cli against a GatewayStandIn
 * started fresh for each test, then checks the services, folders and installed kits left in its
 * in-memory store. Each test builds its kit archives with kit, a zip of SolutionKit.xml and
 * InstallBundle.xml written to a temporary folder. The skm helper puts the group name first and
 * hands the arguments to Cli.connected with the gateway's port. The services helper reads the
 * store back as "name: policy text" strings, so the expected lists follow the store's insertion
 * order.
 */
package com.ca.gateway.rest.commandline;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * skm install, upgrade and uninstall against the stand-in gateway, on solution kit files made here.
 */
public class SkmJobsTest {
    static final String ROOT = GatewayStandIn.ROOT_FOLDER_ID;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which skm later reads back through getPort.
        gateway = new GatewayStandIn(0, "admin", "s3cret");
    }

    @After
    public void stopGateway() {
        // Stopping the server releases its port; the store belongs to this instance, so no entity
        // carries over to the next test.
        gateway.stop();
    }

    /** A solution kit file of the given version: the folder kit (k1) holding the service orders (k2), routed to ${backend}. */
    private Path kit(String version) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The version goes into both the kit's version attribute and the policy text, so
            // services() can tell a 1.0 install from a 2.0 upgrade.
            zip.putNextEntry(new ZipEntry("SolutionKit.xml"));
            zip.write(("<SolutionKit id='com.example.orders' version='" + version + "'><Name>Orders</Name></SolutionKit>").getBytes());
            zip.putNextEntry(new ZipEntry("InstallBundle.xml"));
            // The folder k1 sits in ROOT and the service in k1, so the import only works on a
            // store that already holds the root folder, which the gateway's constructor always
            // adds.
            zip.write(("<Bundle><References>"
                    + "<Item><Name>kit</Name><Id>k1</Id><Type>FOLDER</Type><Resource><Folder id='k1' folderId='" + ROOT
                    + "'><Name>kit</Name></Folder></Resource></Item>"
                    + "<Item><Name>orders</Name><Id>k2</Id><Type>SERVICE</Type><Resource><Service id='k2'><ServiceDetail folderId='k1'>"
                    + "<Name>orders</Name></ServiceDetail><PolicyText>" + version + " to ${backend}</PolicyText></Service></Resource></Item>"
                    + "</References><Mappings><Mapping action='NewOrExisting' srcId='k1' type='FOLDER'/>"
                    + "<Mapping action='NewOrExisting' srcId='k2' type='SERVICE'/></Mappings></Bundle>").getBytes());
        }
        // The file name carries the version, so kit("1.0") and kit("2.0") in one test give two
        // files; a second call with the same version overwrites the first.
        final Path file = tmp.getRoot().toPath().resolve("orders-" + version + ".skar");
        Files.write(file, bytes.toByteArray());
        return file;
    }

    private Cli skm(String... args) throws Exception {
        final List<String> all = new ArrayList<>(List.of("skm"));
        all.addAll(List.of(args));
        // Tests read only the exit field of the result: 0 when the command succeeded, 1 when it
        // was refused.
        return Cli.run(Cli.connected(gateway.getPort(), all.toArray(new String[0])));
    }

    private List<String> services() {
        final List<String> services = new ArrayList<>();
        // The services map keeps insertion order, so the service of the first install is listed
        // before that of the second.
        for (Element service : gateway.store.get("services").values()) {
            services.add(GatewayStandIn.nameOf(service) + ": " + service.getElementsByTagName("PolicyText").item(0).getTextContent());
        }
        return services;
    }

    @Test
    public void installsAKitWithAnInstanceModifierAndParameters() throws Exception {
        final Path kit = kit("1.0");
        assertEquals(0, skm("install", "--file", kit.toString(), "--parameter", "backend=http://plain").exit);
        assertEquals(0, skm("install", "--file", kit.toString(), "--instanceModifier", "blue", "--parameter", "backend=http://blue").exit);
        assertEquals(List.of("orders: 1.0 to http://plain", "blue-orders: 1.0 to http://blue"), services());
        // The second service's folder must be named blue-kit, so the modifier renames the kit
        // folder too and the two installs don't share one folder.
        assertEquals("blue-kit", GatewayStandIn.nameOf(gateway.store.get("folders").get(GatewayStandIn.folderIdOf(
                new ArrayList<>(gateway.store.get("services").values()).get(1)))));
        assertEquals(2, gateway.solutionKits.installed.size());
        // A third install, with modifier green and no backend parameter, must be refused with exit
        // 1.
        assertEquals(1, skm("install", "--file", kit.toString(), "--instanceModifier", "green").exit);
    }

    @Test
    public void upgradesAnInstalledKit() throws Exception {
        assertEquals(0, skm("install", "--file", kit("1.0").toString(), "--parameter", "backend=http://b").exit);
        // After one install the map holds exactly one entry, so its first key is the id under
        // which that kit was recorded.
        final Map.Entry<String, Element> installed = gateway.solutionKits.installed.entrySet().iterator().next();
        final Cli upgrade = skm("upgrade", "--file", kit("2.0").toString(), "--id", installed.getKey(), "--parameter", "backend=http://b2");
        // The Cli result's toString serves as the assertion message, so a failing exit shows what
        // that object renders.
        assertEquals(upgrade.toString(), 0, upgrade.exit);
        // The upgrade replaces the service rather than adding one: a single service, now 2.0,
        // routed to the new backend.
        assertEquals(List.of("orders: 2.0 to http://b2"), services());
        assertEquals("2.0", gateway.solutionKits.installed.get(installed.getKey()).getAttribute("version"));
        // An id that no installed kit has makes upgrade exit 1.
        assertEquals(1, skm("upgrade", "--file", kit("2.0").toString(), "--id", "nosuchkit", "--parameter", "backend=x").exit);
    }

    @Test
    public void uninstallsAnInstalledKitOnce() throws Exception {
        assertEquals(0, skm("install", "--file", kit("1.0").toString(), "--parameter", "backend=http://b").exit);
        final String id = gateway.solutionKits.installed.keySet().iterator().next();
        // Uninstall must remove the service and the kit folder, leaving only the root folder, and
        // must forget the kit.
        assertEquals(0, skm("uninstall", "--id", id).exit);
        assertTrue(gateway.store.get("services").isEmpty());
        assertEquals(1, gateway.store.get("folders").size());
        assertTrue(gateway.solutionKits.installed.isEmpty());
        // A second uninstall of the same id, and one with no --id at all, both exit 1.
        assertEquals(1, skm("uninstall", "--id", id).exit);
        assertEquals(1, skm("uninstall").exit);
    }
}
