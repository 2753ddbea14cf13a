/*
 * Checks the helpers that the mapping commands rest on, without a gateway. PathUtils splits and
 * escapes paths in which a backslash escapes a slash or itself; ItemNode.findNodeByPath walks a
 * tree of named nodes, filtered by type; setAction writes each ManageMappingsAction as a wire
 * action plus Fail properties; and overrideMappings replaces the mappings whose type and source id
 * match.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;
import com.ca.gateway.rest.api.PropertiesMapEntryType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The rules that manageMappings and migrateIn rest on: path look-ups, wire actions and mapping overrides.
 */
public class MappingRulesTest {

    @Test
    public void looksUpPathsWithEscapedSeparators() {
        // The Java literal is the path /a\/b//c\\d/e: the escaped slash stays inside "a/b", the
        // doubled backslash becomes one, and the empty element between the two slashes is dropped.
        assertArrayEquals(new String[]{"a/b", "c\\d", "e"}, PathUtils.getPathElements("/a\\/b//c\\\\d/e"));
        // The reverse direction puts the escapes back and adds a leading slash.
        assertEquals("/a\\/b/c\\\\d", PathUtils.getEscapedPathString(new String[]{"a/b", "c\\d"}));
        // The tree: a root with an empty name; a folder named a/b that holds a service and a
        // policy, both named x; and a SERVICE node also named a/b that holds a second service x.
        final ItemNode root = new ItemNode("r", "", "FOLDER", null);
        final ItemNode folder = new ItemNode("f", "a/b", "FOLDER", root);
        final ItemNode service = new ItemNode("s", "x", "SERVICE", folder);
        new ItemNode("p", "x", "POLICY", folder);
        new ItemNode("s2", "x", "SERVICE", new ItemNode("l", "a/b", "SERVICE", root));
        // Only s matches, not s2 under the service named a/b, so only FOLDER nodes are descended
        // as path containers.
        assertEquals(List.of(service), ItemNode.findNodeByPath(root, PathUtils.getPathElements("a\\/b/x"), "SERVICE"));
        // A null type matches any type, here both the service and the policy named x.
        assertEquals(2, ItemNode.findNodeByPath(root, PathUtils.getPathElements("a\\/b/x"), null).size());
        // "/" splits into no elements, so the match is the root itself.
        assertEquals(List.of(root), ItemNode.findNodeByPath(root, PathUtils.getPathElements("/"), "FOLDER"));
        // getNodePath leaves out the root's name.
        assertArrayEquals(new String[]{"a/b", "x"}, service.getNodePath());
        assertSame(service, ItemNode.getNodeById(root, "s"));
    }

    @Test
    public void setsTheWireFormOfEachAction() {
        // Expected strings are indexed by ordinal, so adding or reordering ManageMappingsAction
        // constants means changing this array to match.
        final String[] expected = {"NewOrExisting [FailOnExisting=true]", "NewOrUpdate [FailOnNew=true]",
                "NewOrExisting [FailOnNew=true]", "AlwaysCreateNew []", "Delete [FailOnNew=true]", "Ignore []",
                "NewOrExisting []", "NewOrUpdate []", "Delete []"};
        // One MappingType is reused for every action, so setAction must also clear the properties
        // left by the action before: Ignore has to show [] right after Delete [FailOnNew=true].
        final MappingType mapping = new MappingType();
        for (ManageMappingsAction action : ManageMappingsAction.values()) {
            ManageMappingsCommand.setAction(mapping, action);
            final List<String> properties = new ArrayList<>();
            if (mapping.getProperties() != null) {
                for (PropertiesMapEntryType p : mapping.getProperties().getProperty()) properties.add(p.getKey() + "=" + p.getValue());
            }
            assertEquals(action.name(), expected[action.ordinal()], mapping.getAction() + " " + properties);
        }
    }

    private static MappingType mapping(String type, String srcId, String action) throws Exception {
        // The mapping is made by unmarshalling attribute XML, the same form mappings take in a
        // bundle.
        return ManagedObjectUtils.unmarshal(MappingType.class, new StreamSource(new StringReader(
                "<Mapping type='" + type + "' srcId='" + srcId + "' action='" + action + "'/>")));
    }

    @Test
    public void overridesTheMappingOfTheSameTypeAndSource() throws Exception {
        final List<MappingType> mappings = new ArrayList<>(List.of(mapping("FOLDER", "1", "NewOrExisting"),
                mapping("SERVICE", "1", "NewOrExisting"), mapping("SERVICE", "2", "NewOrExisting")));
        final MappingsType overrides = new MappingsType();
        overrides.getMapping().add(mapping("SERVICE", "1", "Ignore"));
        overrides.getMapping().add(mapping("SERVICE", "3", "Delete"));
        // SERVICE 1 is replaced in place by the override object itself. FOLDER 1 differs in type
        // and stays. SERVICE 3 matches nothing and is not appended, so the size stays 3.
        ManageMappingsCommand.overrideMappings(mappings, overrides);
        assertEquals(3, mappings.size());
        assertEquals("NewOrExisting", mappings.get(0).getAction());
        assertSame(overrides.getMapping().get(0), mappings.get(1));
        assertEquals("NewOrExisting", mappings.get(2).getAction());
    }
}
