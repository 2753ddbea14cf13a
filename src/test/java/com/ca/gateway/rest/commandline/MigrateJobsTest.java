/*
 * Checks migrateOut and migrateIn end to end between two GatewayStandIn instances, plus one import
 * made in-process through BundleResource. startGateways fills the source with a fixed tree. export
 * runs migrateOut on the source into a fresh temporary file. migrateIn runs the command against
 * the target and turns the results file it writes into type:srcId:outcome strings through
 * outcomes. Tests then read source.store, target.store and the bundles' recorded passphrase to see
 * what arrived. ids and pathOf reduce bundles and stored entities to strings that are easy to
 * compare.
 */
package com.ca.gateway.rest.commandline;

import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.BundleResource;
import com.ca.gateway.rest.commandline.command.CipherUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * migrateOut from one stand-in gateway and migrateIn into another.
 */
public class MigrateJobsTest {
    /**
     * The id of the root folder, the same on both gateways, so mappings of it can match between
     * source and target.
     */
    static final String ROOT = GatewayStandIn.ROOT_FOLDER_ID;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    GatewayStandIn source;
    /**
     * Starts empty in every test apart from what a test adds itself.
     */
    GatewayStandIn target;
    Path dir;

    /** The source holds apis (f1) with the service orders (s1) and the policy auth (p1), and the service other (s9). */
    @Before
    public void startGateways() throws Exception {
        // Both gateways take port 0 and are later reached through getPort, with the same
        // credentials that Cli.connected sends.
        source = new GatewayStandIn(0, "admin", "s3cret");
        target = new GatewayStandIn(0, "admin", "s3cret");
        add(source, "folders", "<Folder id='f1' folderId='" + ROOT + "'><Name>apis</Name></Folder>");
        add(source, "services", "<Service id='s1'><ServiceDetail folderId='f1'><Name>orders</Name><UrlPattern>/orders</UrlPattern>"
                + "</ServiceDetail><PolicyText>route to http://orders.dev/api</PolicyText></Service>");
        add(source, "policies", "<Policy id='p1'><PolicyDetail folderId='f1'><Name>auth</Name></PolicyDetail><PolicyText>t</PolicyText></Policy>");
        add(source, "services", "<Service id='s9'><ServiceDetail folderId='" + ROOT + "'><Name>other</Name></ServiceDetail></Service>");
        // Bundles, results and mapping files are all written under the per-test temporary folder.
        dir = tmp.getRoot().toPath();
    }

    static void add(GatewayStandIn gateway, String collection, String xml) {
        gateway.put(collection, gateway.parse(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void stopGateways() {
        source.stop();
        target.stop();
    }

    private Path export(String... args) throws Exception {
        // Every export gets a new, uniquely named file, so a test that exports twice keeps both
        // bundles.
        final Path bundle = Files.createTempFile(dir, "bundle", ".xml");
        final List<String> all = new ArrayList<>(List.of("migrateOut", "--output", bundle.toString()));
        all.addAll(List.of(args));
        // The output file and the extra options come first, then the options that reach the source
        // gateway.
        final Cli cli = Cli.run(Cli.connected(source.getPort(), all.toArray(new String[0])));
        assertEquals(cli.toString(), 0, cli.exit);
        return bundle;
    }

    /** Runs migrateIn into the target and answers the mapping results it wrote, as type:srcId:actionTaken-or-errorType. */
    private List<String> migrateIn(int exit, String... args) throws Exception {
        final Path results = dir.resolve("results.xml");
        // The old results are deleted first, so a run that writes none yields an empty list
        // instead of the outcomes of an earlier run in the same test.
        Files.deleteIfExists(results);
        final List<String> all = new ArrayList<>(List.of("migrateIn", "--output", results.toString()));
        all.addAll(List.of(args));
        final Cli cli = Cli.run(Cli.connected(target.getPort(), all.toArray(new String[0])));
        assertEquals(cli.toString(), exit, cli.exit);
        final List<String> outcomes = new ArrayList<>();
        // When the run writes no results, as with a failed templated import, the list stays empty.
        if (Files.exists(results)) {
            try (InputStream is = Files.newInputStream(results)) {
                outcomes.addAll(outcomes(ManagedObjectUtils.unmarshal(ItemReferenceType.class, new StreamSource(is))));
            }
        }
        return outcomes;
    }

    private static List<String> outcomes(ItemReferenceType item) {
        final List<String> outcomes = new ArrayList<>();
        // The mapping result carries its MappingsType inside the Resource as a JAXBElement, which
        // has to be unwrapped before its mappings can be read.
        final MappingsType mappings = (MappingsType) ((JAXBElement<?>) item.getResource().getContent()).getValue();
        for (MappingType m : mappings.getMapping()) {
            // An error type, when present, wins over the action, so a refused mapping reads
            // POLICY:p1:TargetExists rather than an action.
            outcomes.add(m.getType() + ":" + m.getSrcId() + ":" + (m.getErrorType() != null ? m.getErrorType() : m.getActionTaken()));
        }
        return outcomes;
    }

    private static List<String> ids(Bundle bundle) {
        final List<String> ids = new ArrayList<>();
        for (ItemReferenceType item : bundle.getReferences().getItem()) ids.add(item.getId());
        // The item ids come first in reference order, then the mappings as TYPE:srcId; tests
        // compare the whole list, so the order matters.
        for (MappingType mapping : bundle.getMappings().getMapping()) ids.add(mapping.getType() + ":" + mapping.getSrcId());
        return ids;
    }

    @Test
    public void migrateOutExportsWhatIsNamedByPath() throws Exception {
        // Exporting /apis takes f1, p1 and s1 but not s9, which sits in the root, while the
        // mappings still include the root folder.
        assertEquals(List.of("f1", "p1", "s1", "FOLDER:" + ROOT, "FOLDER:f1", "POLICY:p1", "SERVICE:s1"),
                ids(BundleFilesTest.readBundle(export("--path", "/apis"))));
        // Exporting a single service brings its folder f1 and the root mapping along, but not the
        // sibling policy p1.
        assertEquals(List.of("f1", "s1", "FOLDER:" + ROOT, "FOLDER:f1", "SERVICE:s1"),
                ids(BundleFilesTest.readBundle(export("--path", "/apis/orders"))));
        // Run without export because export asserts exit 0, while an unknown path must exit 1.
        assertEquals(1, Cli.run(Cli.connected(source.getPort(), "migrateOut", "--output", dir + "/x.xml", "--path", "/none")).exit);
    }

    @Test
    public void migrateInCreatesTheTargetPathAndImportsThere() throws Exception {
        final Path bundle = export("--path", "/apis");
        // The root maps onto the target's existing root; the folders imported and here are created
        // on the target but are not among the bundle's mappings.
        assertEquals(List.of("FOLDER:" + ROOT + ":UsedExisting", "FOLDER:f1:CreatedNew", "POLICY:p1:CreatedNew",
                "SERVICE:s1:CreatedNew"), migrateIn(0, "--bundle", bundle.toString(), "--targetPath", "/imported/here"));
        final Map<String, Element> folders = target.store.get("folders");
        // f1 keeps its id on the target, and its parent is the newly created folder.
        final String here = GatewayStandIn.folderIdOf(folders.get("f1"));
        assertEquals("here", folders.get(here).getElementsByTagName("Name").item(0).getTextContent());
        assertEquals("/imported/here/apis/orders", pathOf(target, target.store.get("services").get("s1")));
        // The results file names the new folder's id as a targetId.
        assertTrue(Files.readString(dir.resolve("results.xml")).contains("targetId=\"" + here + "\""));
    }

    static String pathOf(GatewayStandIn gateway, Element entity) {
        final Element folder = gateway.store.get("folders").get(GatewayStandIn.folderIdOf(entity));
        final String name = entity.getElementsByTagName("Name").item(0).getTextContent();
        // Walks up the parents until a missing folder or the root; for s1 on the target this gives
        // /imported/here/apis/orders.
        return folder == null || folder.getAttribute("id").equals(ROOT) ? "/" + name : pathOf(gateway, folder) + "/" + name;
    }

    @Test
    public void migrateInAgainUsesOrUpdatesTheExistingEntitiesOrFailsAsMapped() throws Exception {
        // Without --path, everything is exported, s9 included.
        final Path bundle = export();
        migrateIn(0, "--bundle", bundle.toString());
        // Importing the same bundle again without --overwrite leaves every entity as it was: each
        // outcome ends in UsedExisting.
        for (String outcome : migrateIn(0, "--bundle", bundle.toString())) assertTrue(outcome, outcome.endsWith(":UsedExisting"));
        // s1 is stored again on the source under the same id, now named orders-2, so the next
        // export carries the changed service.
        add(source, "services", "<Service id='s1'><ServiceDetail folderId='f1'><Name>orders-2</Name></ServiceDetail></Service>");
        final Path changed = export();
        // With --overwrite the existing s1 is updated in place and gets the new name.
        assertTrue(migrateIn(0, "--bundle", changed.toString(), "--overwrite").contains("SERVICE:s1:UpdatedExisting"));
        assertEquals("orders-2", GatewayStandIn.nameOf(target.store.get("services").get("s1")));

        final Path mappings = dir.resolve("mappings.xml");
        // The mappings file makes p1 fail when it already exists, and p1 exists from the earlier
        // imports.
        Files.writeString(mappings, "<Mappings><Mapping action='NewOrExisting' srcId='p1' type='POLICY'><Properties>"
                + "<Property key='FailOnExisting' value='true'/></Properties></Mapping></Mappings>");
        // With s9 removed from the target, its mapping reports CreatedNew.
        target.store.get("services").remove("s9");
        final List<String> failed = migrateIn(1, "--bundle", bundle.toString(), "--mappings", mappings.toString());
        assertTrue(failed.toString(), failed.contains("POLICY:p1:TargetExists") && failed.contains("SERVICE:s9:CreatedNew"));
        // The run exits 1 because of p1, and the target does not keep s9 even though its mapping
        // reported CreatedNew.
        assertFalse(target.store.get("services").containsKey("s9"));
    }

    @Test
    public void migrateInOfADirectoryBundleEntryImportsItsDependenciesAndFolder() throws Exception {
        // A bundle given as a directory: entity files under references and policies, plus
        // mappings.xml and dependencies.xml beside them.
        final Path bundle = dir.resolve("dir");
        Files.createDirectories(bundle.resolve("references"));
        Files.createDirectories(bundle.resolve("policies"));
        Files.writeString(bundle.resolve("references/apis.xml"), "<Folder id='f1' folderId='" + ROOT + "'><Name>apis</Name></Folder>");
        Files.writeString(bundle.resolve("references/orders.xml"), "<Service id='s1'><ServiceDetail folderId='f1'><Name>orders</Name></ServiceDetail></Service>");
        Files.writeString(bundle.resolve("references/other.xml"), "<Service id='s9'><ServiceDetail folderId='" + ROOT + "'><Name>other</Name></ServiceDetail></Service>");
        for (String policy : new String[]{"p1", "p2", "p3"}) {
            Files.writeString(bundle.resolve("policies/" + policy + ".xml"), "<Policy id='" + policy + "'><PolicyDetail folderId='" + ROOT
                    + "'><Name>" + policy + "</Name></PolicyDetail></Policy>");
        }
        final StringBuilder mappings = new StringBuilder("<Mappings>");
        // Each string closes the type attribute and opens srcId, so the append produces, for
        // example, <Mapping action='NewOrExisting' type='FOLDER' srcId='f1'/>.
        for (String m : new String[]{"FOLDER' srcId='f1", "POLICY' srcId='p1", "POLICY' srcId='p2", "POLICY' srcId='p3",
                "SERVICE' srcId='s1", "SERVICE' srcId='s9"}) {
            mappings.append("<Mapping action='NewOrExisting' type='").append(m).append("'/>");
        }
        Files.writeString(bundle.resolve("mappings.xml"), mappings + "</Mappings>");
        // The dependencies chain s1 to p1 to p2, and separately s9 to p3.
        Files.writeString(bundle.resolve("dependencies.xml"), "<DependencyList><Dependencies>"
                + "<Dependency id='s1' type='SERVICE'><Dependencies><Dependency id='p1' type='POLICY'/></Dependencies></Dependency>"
                + "<Dependency id='p1' type='POLICY'><Dependencies><Dependency id='p2' type='POLICY'/></Dependencies></Dependency>"
                + "<Dependency id='s9' type='SERVICE'><Dependencies><Dependency id='p3' type='POLICY'/></Dependencies></Dependency>"
                + "</Dependencies></DependencyList>");
        // --entry orders.xml imports s1, its folder f1 and its dependencies p1 and p2, following
        // the chain; s9 and p3 are left out.
        assertEquals(List.of("FOLDER:f1:CreatedNew", "POLICY:p1:CreatedNew", "POLICY:p2:CreatedNew", "SERVICE:s1:CreatedNew"),
                migrateIn(0, "--bundle", bundle.toString(), "--entry", "orders.xml"));
    }

    @Test
    public void migrateInOfATemplatedBundleNeedsItsValues() throws Exception {
        final Path bundle = export("--path", "/apis/orders");
        final Path values = dir.resolve("values.properties");
        // template reads the exported bundle and writes the values file; the --noValidate import
        // below stores ${apis.orders.url}, so the run also leaves the bundle file holding that
        // placeholder.
        assertEquals(0, Cli.run("template", "--input", bundle.toString(), "--output", values.toString()).exit);
        // Changes the value for the placeholder so the import below can be told apart from the
        // exported value.
        Files.writeString(values, Files.readString(values).replace("orders.dev", "orders.prod"));

        // Without values for the placeholder the import fails with 1, writes no results and
        // creates no service.
        assertEquals(List.of(), migrateIn(1, "--bundle", bundle.toString()));
        assertTrue(target.store.get("services").isEmpty());
        migrateIn(0, "--bundle", bundle.toString(), "--properties", values.toString());
        // The trailing < checks that the filled-in value ends exactly where the policy text ends.
        assertTrue(GatewayStandIn.toXml(target.store.get("services").get("s1")).contains("route to http://orders.prod/api<"));
        // Cleared so that the next import creates s1 again instead of matching the one just
        // imported.
        target.store.get("services").clear();
        migrateIn(0, "--bundle", bundle.toString(), "--noValidate");
        // With --noValidate the unfilled placeholder is imported as it stands.
        assertTrue(GatewayStandIn.toXml(target.store.get("services").get("s1")).contains("route to ${apis.orders.url}<"));
    }

    @Test
    public void passesTheEncryptionPassphraseOnExportAndImport() throws Exception {
        final Path bundle = export("--plaintextEncryptionPassphrase", "export secret");
        // The plaintext option reaches the source's bundle endpoint unchanged.
        assertEquals("export secret", source.bundles.lastPassphrase);
        // --encryptionPassphrase takes the CipherUtils-encrypted form, and the target must receive
        // it decrypted.
        migrateIn(0, "--bundle", bundle.toString(), "--encryptionPassphrase",
                CipherUtils.encrypt("import secret".getBytes(StandardCharsets.UTF_8)));
        assertEquals("import secret", target.bundles.lastPassphrase);
    }

    @Test
    public void readsTheOutcomeOfEachImportAction() throws Exception {
        // The target already has f1, p1, a policy named by-name with id p7, and s1 named old, so
        // each mapping below meets a known state.
        add(target, "folders", "<Folder id='f1' folderId='" + ROOT + "'><Name>apis</Name></Folder>");
        add(target, "policies", "<Policy id='p1'><PolicyDetail folderId='f1'><Name>auth</Name></PolicyDetail></Policy>");
        add(target, "policies", "<Policy id='p7'><PolicyDetail folderId='f1'><Name>by-name</Name></PolicyDetail></Policy>");
        add(target, "services", "<Service id='s1'><ServiceDetail folderId='f1'><Name>old</Name></ServiceDetail></Service>");
        // One mapping per action: NewOrExisting on f1, NewOrUpdate on s1, AlwaysCreateNew and
        // NewOrExisting both on s2, px mapped by the name by-name, then Ignore and Delete on p1.
        final String bundle = "<Bundle><References>"
                + "<Item><Name>n</Name><Id>s1</Id><Type>SERVICE</Type><Resource><Service id='s1'><ServiceDetail folderId='f1'>"
                + "<Name>new</Name></ServiceDetail></Service></Resource></Item>"
                + "<Item><Name>n</Name><Id>s2</Id><Type>SERVICE</Type><Resource><Service id='s2'><ServiceDetail folderId='f1'>"
                + "<Name>fresh</Name></ServiceDetail></Service></Resource></Item></References><Mappings>"
                + "<Mapping action='NewOrExisting' srcId='f1' type='FOLDER'/>"
                + "<Mapping action='NewOrUpdate' srcId='s1' type='SERVICE'/>"
                + "<Mapping action='AlwaysCreateNew' srcId='s2' type='SERVICE'/>"
                + "<Mapping action='NewOrExisting' srcId='s2' type='SERVICE'/>"
                + "<Mapping action='NewOrExisting' srcId='px' type='POLICY'><Properties><Property key='MapBy' value='name'/>"
                + "<Property key='MapTo' value='by-name'/></Properties></Mapping>"
                + "<Mapping action='Ignore' srcId='p1' type='POLICY'/>"
                + "<Mapping action='Delete' srcId='p1' type='POLICY'/></Mappings></Bundle>";
        // The import runs in this JVM through the REST client, so its status and mapping result
        // can be read directly.
        final BundleResource bundles = new RESTManClient(new ClientConfig("localhost", target.getPort(), "admin", "s3cret", true, false))
                .getApiResource(BundleResource.class);
        final BundleResource.BundleImportResult result = bundles.importBundle(
                ManagedObjectUtils.unmarshal(Bundle.class, new StreamSource(new StringReader(bundle))), false, true, null, null);
        assertEquals(200, result.status.getStatusCode());
        // Both mappings of s2 report CreatedNew, px finds the existing policy by name, and p1 is
        // first ignored, then deleted.
        assertEquals(List.of("FOLDER:f1:UsedExisting", "SERVICE:s1:UpdatedExisting", "SERVICE:s2:CreatedNew",
                "SERVICE:s2:CreatedNew", "POLICY:px:UsedExisting", "POLICY:p1:Ignored", "POLICY:p1:Deleted"),
                outcomes(result.mappingReference));
        // Mapping index 4 is px, whose target is the policy found by name, p7.
        assertEquals("p7", ((MappingsType) ((JAXBElement<?>) result.mappingReference.getResource().getContent()).getValue())
                .getMapping().get(4).getTargetId());
        // One existing service plus the two created for s2 makes three.
        assertEquals(3, target.store.get("services").size());
        // The earlier Ignore on p1 does not stop the later Delete.
        assertFalse(target.store.get("policies").containsKey("p1"));
    }
}
