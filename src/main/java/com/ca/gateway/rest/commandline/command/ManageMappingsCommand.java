/*
 * Rewrites the mappings of a bundle file in place. init checks the options and records the item
 * type, at most one source selector, and any of action, mapBy and mapTo. run reads the bundle,
 * indexes its reference items, resolves a path source against the bundle's own folder tree,
 * changes every mapping of the type that matches, and writes the bundle back over the same file.
 * overrideMappings is a separate helper that replaces mappings by type and source id.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;
import com.ca.gateway.rest.api.PropertiesMapEntryType;
import com.ca.gateway.rest.api.PropertiesMapType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;

/**
 * Edits the mappings of a bundle file: picks the mappings of one item type by their source and sets their action
 * and their target.
 */
public class ManageMappingsCommand extends Command {
    /**
     * Property keys that setAction clears and then sets to express the stricter actions.
     */
    private static final String FAIL_ON_NEW = "FailOnNew";
    private static final String FAIL_ON_EXISTING = "FailOnExisting";

    private static final Option bundleOption = new GMUOption("", "bundle", true, "Bundle file whose mappings to change; it is written back");
    private static final Option typeOption = new GMUOption("", "type", true, "Item type of the mappings to change, such as SERVICE");
    private static final Option srcIdOption = new GMUOption("", "srcId", true, "Picks the mapping of the entity of this id");
    private static final Option srcNameOption = new GMUOption("", "srcName", true, "Picks the mappings of the entities of this name");
    private static final Option srcUriOption = new GMUOption("", "srcUri", true, "Picks the mappings of the services of this routing URI");
    private static final Option srcPathOption = new GMUOption("", "srcPath", true, "Picks the mapping of the entity at this path in the bundle's folders");
    private static final Option actionOption = new GMUOption("", "action", true, "Action to set, one of " + Arrays.toString(ManageMappingsAction.values()));
    private static final Option mapByOption = new GMUOption("", "mapBy", true, "What the target is found by: id, name, routingUri or path");
    private static final Option mapToOption = new GMUOption("", "mapTo", true, "The target's id, name, routing URI or path");

    static {
        bundleOption.setArgName("FILE");
        typeOption.setArgName("TYPE");
        // All four source options share the SOURCE placeholder in usage help.
        for (Option option : new Option[]{srcIdOption, srcNameOption, srcUriOption, srcPathOption}) option.setArgName("SOURCE");
        mapToOption.setArgName("TARGET");
        mapByOption.setArgName("BY");
        actionOption.setArgName("ACTION");
    }

    private Path bundlePath;
    private String type;
    /**
     * Stays UNSPECIFIED when no source option is given.
     */
    private SourceOptionType sourceType = SourceOptionType.UNSPECIFIED;
    private String source;
    private ManageMappingsAction action;
    private String mapBy;
    private String mapTo;

    public ManageMappingsCommand(APIApplication app) {
    }

    @Override
    public String getCommandLineName() {
        return "manageMappings";
    }

    @Override
    protected Options getOptions() {
        final Options options = super.getOptions();
        options.addOption(bundleOption);
        options.addOption(typeOption);
        // The group lets commons-cli reject a command line that gives more than one source option.
        final OptionGroup sources = new OptionGroup();
        for (Option option : new Option[]{srcIdOption, srcNameOption, srcUriOption, srcPathOption}) sources.addOption(option);
        options.addOptionGroup(sources);
        options.addOption(actionOption);
        options.addOption(mapByOption);
        options.addOption(mapToOption);
        return options;
    }

    @Override
    protected void init() {
        final String bundle = getOptionValue(bundleOption);
        type = getOptionValue(typeOption);
        if (bundle == null) throw new IllegalArgumentException("The bundle option is required");
        if (type == null) throw new IllegalArgumentException("The type option is required");
        bundlePath = Paths.get(bundle);
        // Upper-casing with the root locale makes --type service match mappings of type SERVICE,
        // whatever the user's locale.
        type = type.toUpperCase(Locale.ROOT);
        final Option[] sourceOptions = {srcIdOption, srcNameOption, srcUriOption, srcPathOption};
        final SourceOptionType[] sourceTypes = {SourceOptionType.ID, SourceOptionType.NAME, SourceOptionType.ROUTING_URI, SourceOptionType.PATH};
        // Checks each source option in turn; since the group allows at most one, whichever is
        // found is the only one.
        for (int i = 0; i < sourceOptions.length; i++) {
            if (getOptionValue(sourceOptions[i]) != null) {
                sourceType = sourceTypes[i];
                source = getOptionValue(sourceOptions[i]);
            }
        }
        final String actionName = getOptionValue(actionOption);
        if (actionName != null) {
            try {
                // Case-insensitive, so existing and EXISTING both give EXISTING; a name outside
                // the enum becomes an error that quotes the user's own text.
                action = ManageMappingsAction.valueOf(actionName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unknown action: " + actionName);
            }
        }
        mapBy = getOptionValue(mapByOption);
        mapTo = getOptionValue(mapToOption);
        // A run that would change nothing is refused; any one of the three options is enough.
        if (action == null && mapBy == null && mapTo == null) {
            throw new IllegalArgumentException("Give the action, mapBy or mapTo option");
        }
    }

    @Override
    protected void run() throws Exception {
        final Bundle bundle;
        // The whole bundle is read and the input closed before the same file is reopened for
        // writing, which truncates it.
        try (InputStream is = Files.newInputStream(bundlePath)) {
            bundle = ManagedObjectUtils.unmarshal(Bundle.class, new StreamSource(is));
        }
        final Map<String, ItemReferenceType> items = new HashMap<>();
        // Keyed by type and id joined with no separator, for example SERVICE and s1 give
        // SERVICEs1, the same key that the loop below builds from a mapping's type and srcId.
        for (ItemReferenceType item : bundle.getReferences().getItem()) items.put(item.getType() + item.getId(), item);
        final Set<String> pathIds = new HashSet<>();
        // Only a path source needs the folder tree; it is built from the bundle's own references,
        // starting at the root folder id, and the requested type is passed to findNodeByPath,
        // whose nodes' ids are collected.
        if (sourceType == SourceOptionType.PATH) {
            final ItemNode tree = ItemNode.buildTree(FolderEntityResource.rootFolderID, bundle.getReferences().getItem(), true);
            for (ItemNode node : ItemNode.findNodeByPath(tree, PathUtils.getPathElements(source), type)) pathIds.add(node.getId());
        }
        int changed = 0;
        for (MappingType mapping : bundle.getMappings().getMapping()) {
            // A mapping changes only if its type equals the upper-cased type and the source test
            // passes; the item is null when the bundle has no reference for its srcId.
            if (type.equals(mapping.getType()) && matches(mapping, items.get(mapping.getType() + mapping.getSrcId()), pathIds)) {
                if (action != null) setAction(mapping, action);
                if (mapBy != null) setProperty(mapping, MAP_BY, mapBy);
                if (mapTo != null) setProperty(mapping, MAP_TO, mapTo);
                // Counts matched mappings, even when the values set equal the old ones.
                changed++;
            }
        }
        // Throwing before the write leaves the file untouched when nothing matched.
        if (changed == 0) throw new IllegalArgumentException("No " + type + " mapping matches the source given");
        try (OutputStream os = Files.newOutputStream(bundlePath)) {
            ManagedObjectUtils.printXML(ManagedObjectUtils.objectFactory.createBundle(bundle), os);
        }
        out.println("Mappings changed: " + changed);
    }

    private boolean matches(MappingType mapping, ItemReferenceType item, Set<String> pathIds) {
        // The source type's ordinal becomes a case number through the EnumSwitchMaps table. Case 1
        // compares the mapping's srcId directly, case 2 the referenced item's name, and case 3 the
        // urlPattern of a referenced service, unwrapping JAXBElement content and refusing any
        // missing step or other entity. Case 4 looks the srcId up among the ids found by path, and
        // any other case accepts the mapping.
        switch (EnumSwitchMaps.SOURCE_TYPE_MAP[sourceType.ordinal()]) {
            case 1:
                return source.equals(mapping.getSrcId());
            case 2:
                return item != null && source.equals(item.getName());
            case 3:
                final Object entity = item == null || item.getResource() == null ? null : item.getResource().getContent();
                final Object value = entity instanceof JAXBElement ? ((JAXBElement<?>) entity).getValue() : null;
                return value instanceof ServiceType && ((ServiceType) value).getServiceDetail() != null
                        && source.equals(((ServiceType) value).getServiceDetail().getUrlPattern());
            case 4:
                return pathIds.contains(mapping.getSrcId());
            default:
                return true;
        }
    }

    /** Sets a mapping's wire action and the FailOnNew/FailOnExisting properties that the action stands for. */
    static void setAction(@NotNull MappingType mapping, @NotNull ManageMappingsAction action) {
        // Both fail properties are removed first, so an action set earlier leaves none behind; in
        // the test, the s1 mapping is set twice and ends with only FailOnNew.
        removePropertyEntry(FAIL_ON_NEW, mapping.getProperties());
        removePropertyEntry(FAIL_ON_EXISTING, mapping.getProperties());
        // Case numbers come from the EnumSwitchMaps table for the action. Several actions share a
        // wire action and differ only by a fail property: NewOrExisting appears alone, with
        // FailOnExisting, or with FailOnNew.
        switch (EnumSwitchMaps.ACTION_MAP[action.ordinal()]) {
            case 1:
                mapping.setAction("NewOrExisting");
                setProperty(mapping, FAIL_ON_EXISTING, "true");
                break;
            case 2:
                mapping.setAction("NewOrUpdate");
                setProperty(mapping, FAIL_ON_NEW, "true");
                break;
            case 3:
                mapping.setAction("NewOrExisting");
                setProperty(mapping, FAIL_ON_NEW, "true");
                break;
            case 4:
                mapping.setAction("AlwaysCreateNew");
                break;
            case 5:
                mapping.setAction("Delete");
                setProperty(mapping, FAIL_ON_NEW, "true");
                break;
            case 6:
                mapping.setAction("Ignore");
                break;
            case 7:
                mapping.setAction("NewOrExisting");
                break;
            case 8:
                mapping.setAction("NewOrUpdate");
                break;
            default:
                mapping.setAction("Delete");
                break;
        }
        // An emptied properties list is dropped, so the mapping carries no empty properties list.
        if (mapping.getProperties() != null && mapping.getProperties().getProperty().isEmpty()) mapping.setProperties(null);
    }

    private static void setProperty(MappingType mapping, String key, String value) {
        // Creates the properties list on first use; removing the key before adding keeps one entry
        // per key, holding the latest value.
        if (mapping.getProperties() == null) mapping.setProperties(new PropertiesMapType());
        removePropertyEntry(key, mapping.getProperties());
        mapping.getProperties().getProperty().add(new PropertiesMapEntryType(key, value));
    }

    /**
     * Lets each mapping of a mappings file replace the mapping of the same type and source id.
     */
    public static void overrideMappings(@NotNull List<MappingType> mappings, @NotNull MappingsType overrides) {
        // Every mapping with the same type and source id is replaced, duplicates included; an
        // override that matches none is dropped rather than appended, and a later override of the
        // same key replaces an earlier one.
        for (MappingType override : overrides.getMapping()) {
            for (int i = 0; i < mappings.size(); i++) {
                if (mappings.get(i).getType().equals(override.getType()) && mappings.get(i).getSrcId().equals(override.getSrcId())) {
                    mappings.set(i, override);
                }
            }
        }
    }
}
