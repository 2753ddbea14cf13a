/*
 * Runs the template, detemplate and manageMappings commands through Cli.run in a temporary folder.
 * Each test works on a copy of the bundle.xml test resource or on a directory bundle built on the
 * spot. It checks the files the commands rewrite, the properties they write, their printed output
 * and their exit codes. Helpers copy the resource, read files as text, properties, DOM or Bundle,
 * and describe each mapping as one line.
 */
package com.ca.gateway.rest.commandline;

import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.PropertiesMapEntryType;
import com.ca.gateway.rest.api.XmlUtils;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * template, detemplate and manageMappings on bundle files.
 */
public class BundleFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call copies the resource over bundle.xml, so every test starts from the same unchanged
     * file.
     */
    private Path bundle() throws Exception {
        final Path path = tmp.getRoot().toPath().resolve("bundle.xml");
        try (InputStream is = getClass().getResourceAsStream("/bundle.xml")) {
            Files.copy(is, path, StandardCopyOption.REPLACE_EXISTING);
        }
        return path;
    }

    static Document document(Path path) throws Exception {
        return XmlUtils.getDocument(Files.newInputStream(path));
    }

    private static Properties properties(Path path) throws Exception {
        final Properties properties = new Properties();
        try (InputStream is = Files.newInputStream(path)) {
            properties.load(is);
        }
        return properties;
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    @Test
    public void templateReplacesTheUrlsOfABundleFile() throws Exception {
        final Path bundle = bundle();
        final Path values = tmp.getRoot().toPath().resolve("values.properties");
        // template rewrites the input file in place and writes the values it took out to the
        // properties file.
        assertEquals(0, Cli.run("template", "--input", bundle.toString(), "--output", values.toString()).exit);
        final String text = read(bundle);
        // No URL may be left; a service with two URLs gets keys ending in url and url.2.
        assertFalse(text, text.contains("http"));
        assertTrue(text, text.contains("route to ${apis.orders.url} then ${apis.orders.url.2}<"));
        final Properties properties = properties(values);
        // Four URLs in all become four keys named after the folder path and the entity name, such
        // as apis.orders.url.
        assertEquals(4, properties.size());
        assertEquals("http://orders.dev.local:8080/api", properties.getProperty("apis.orders.url"));
        assertEquals("https://crm.dev.local/api", properties.getProperty("apis.customers.url"));
        final String file = read(values);
        // The values file groups keys under path comments, so #/apis/auth must come before the
        // apis.auth.url key.
        assertTrue(file, file.indexOf("#/apis/auth") < file.indexOf("apis.auth.url") && file.contains("#/apis/customers"));
    }

    @Test
    public void templateReplacesTheUrlsOfADirectoryBundle() throws Exception {
        // Builds a minimal directory bundle: folder apis with id f1, and inside it a service
        // orders and a policy auth, each with one URL in its policy text.
        final Path dir = tmp.newFolder("dir").toPath();
        Files.createDirectories(dir.resolve("references"));
        Files.createDirectories(dir.resolve("policies"));
        Files.write(dir.resolve("references/apis.xml"), "<Folder id=\"f1\" folderId=\"r\"><Name>apis</Name></Folder>".getBytes());
        Files.write(dir.resolve("references/orders.xml"), ("<Service id=\"s1\"><ServiceDetail folderId=\"f1\"><Name>orders</Name>"
                + "</ServiceDetail><PolicyText>to http://a.dev/x</PolicyText></Service>").getBytes());
        Files.write(dir.resolve("policies/auth.xml"), ("<Policy id=\"p1\"><PolicyDetail folderId=\"f1\"><Name>auth</Name>"
                + "</PolicyDetail><PolicyText>from http://b.dev/y</PolicyText></Policy>").getBytes());
        final Path values = tmp.getRoot().toPath().resolve("values.properties");
        assertEquals(0, Cli.run("template", "--input", dir.toString(), "--output", values.toString()).exit);
        assertTrue(read(dir.resolve("references/orders.xml")).contains("to ${apis.orders.url}<"));
        // Files in both the references and the policies subdirectories are rewritten.
        assertTrue(read(dir.resolve("policies/auth.xml")).contains("from ${apis.auth.url}<"));
        assertEquals("http://b.dev/y", properties(values).getProperty("apis.auth.url"));
    }

    @Test
    public void detemplatePutsTheValuesBackAndReportsTheReferencesLeft() throws Exception {
        final Path bundle = bundle();
        final Document original = document(bundle);
        final Path values = tmp.getRoot().toPath().resolve("values.properties");
        assertEquals(0, Cli.run("template", "--input", bundle.toString(), "--output", values.toString()).exit);
        final Path all = tmp.getRoot().toPath().resolve("all.properties");
        // all keeps the full set of values for the second detemplate; values is then rewritten
        // without apis.customers.url.
        Files.copy(values, all);
        final Properties partial = properties(values);
        partial.remove("apis.customers.url");
        try (OutputStream os = Files.newOutputStream(values)) {
            partial.store(os, null);
        }
        final Cli detemplate = Cli.run("detemplate", "--input", bundle.toString(), "--properties", values.toString());
        assertEquals(0, detemplate.exit);
        // A missing value leaves its reference in the bundle and in the report; the report must
        // also hold " 3", and three values were left in the partial file.
        assertTrue(detemplate.out, detemplate.out.contains("${apis.customers.url}") && detemplate.out.contains(" 3"));
        assertTrue(read(bundle).contains("${apis.customers.url}"));

        assertEquals(0, Cli.run("detemplate", "--input", bundle.toString(), "--properties", all.toString()).exit);
        // With all values back, the DOM must equal the one read before templating, so template
        // followed by detemplate loses nothing.
        assertTrue(document(bundle).isEqualNode(original));

        // Without --input the command must fail with exit code 1.
        assertEquals(1, Cli.run("detemplate", "--properties", all.toString()).exit);
    }

    static Bundle readBundle(Path path) throws Exception {
        try (InputStream is = Files.newInputStream(path)) {
            return ManagedObjectUtils.unmarshal(Bundle.class, new StreamSource(is));
        }
    }

    /** The bundle without its mappings, as XML. */
    private static String references(Bundle bundle) {
        // Mutates the bundle passed in, so callers hand it a freshly read copy.
        bundle.setMappings(null);
        return RESTManClient.toXml(ManagedObjectUtils.objectFactory.createBundle(bundle));
    }

    private static String describe(MappingType mapping) {
        final List<String> properties = new ArrayList<>();
        if (mapping.getProperties() != null) {
            for (PropertiesMapEntryType p : mapping.getProperties().getProperty()) properties.add(p.getKey() + "=" + p.getValue());
        }
        // Gives one comparable line per mapping, with properties in list order.
        return mapping.getType() + " " + mapping.getSrcId() + " " + mapping.getAction() + " " + properties;
    }

    @Test
    public void manageMappingsChangesTheMappingsPickedBySource() throws Exception {
        final Path bundle = bundle();
        final String references = references(readBundle(bundle));
        // The runs apply in order to the same file. The lower-case type and action show that both
        // are matched case-insensitively. The routing URI run lands on s1 again after the id run,
        // so s1 ends with the update's values, and the FOLDER run gives no source and changes
        // every folder mapping.
        final String[][] runs = {
                {"--type", "service", "--srcId", "s1", "--action", "existing"},
                {"--type", "SERVICE", "--srcName", "customers", "--action", "NEW_OR_UPDATE", "--mapBy", "name", "--mapTo", "crm"},
                {"--type", "SERVICE", "--srcUri", "/orders", "--action", "update"},
                {"--type", "POLICY", "--srcPath", "/apis/auth", "--action", "force_new"},
                {"--type", "FOLDER", "--action", "ignore"}};
        for (String[] run : runs) {
            final List<String> args = new ArrayList<>(List.of("manageMappings", "--bundle", bundle.toString()));
            args.addAll(List.of(run));
            assertEquals(String.join(" ", run), 0, Cli.run(args.toArray(new String[0])).exit);
        }
        final Bundle changed = readBundle(bundle);
        final List<String> mappings = new ArrayList<>();
        for (MappingType mapping : changed.getMappings().getMapping()) mappings.add(describe(mapping));
        // Each expected line shows the final action and properties. s1 keeps only FailOnNew, so
        // the later action cleared what the earlier one set, and NEW_OR_UPDATE adds no fail
        // property.
        assertEquals(List.of("FOLDER 0000000000000000ffffffffffffec76 Ignore []", "FOLDER f1 Ignore []",
                "POLICY p1 AlwaysCreateNew []", "SERVICE s1 NewOrUpdate [FailOnNew=true]",
                "SERVICE s2 NewOrUpdate [MapBy=name, MapTo=crm]"), mappings);
        // The references must be the same XML string, so only the mappings changed.
        assertEquals(references, references(changed));

        // An action outside the enum fails the command with exit code 1.
        assertEquals(1, Cli.run("manageMappings", "--bundle", bundle.toString(), "--type", "SERVICE", "--action", "sideways").exit);
    }
}
