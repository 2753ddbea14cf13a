/*
 * Exports gateway content into a bundle file. init, after the connection options, reads the paths,
 * the required output file and an optional passphrase. run resolves each path against the
 * gateway's folder tree, sorts the folders, services and policies it finds into id lists, asks the
 * bundle resource for one export of them with the passphrase, and writes the XML to the output
 * file.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.BundleResource;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;
import com.ca.gateway.rest.api.resource.impl.PolicyEntityResource;
import com.ca.gateway.rest.api.resource.impl.ServiceEntityResource;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;

/**
 * Exports the bundle of the folders, services and policies named by path, or of everything, into a bundle file.
 */
public class MigrateOutCommand extends MigrateCommand {
    private static final Option pathOption = new GMUOption("", "path", true, "Path of a folder, service or policy to export; repeat it for more (everything when none is given)");
    private static final Option outputOption = new GMUOption("", "output", true, "Bundle file to write");

    static {
        pathOption.setArgName("PATH");
        outputOption.setArgName("FILE");
    }

    private String[] paths;
    private String outputFile;

    public MigrateOutCommand(APIApplication app) {
        super(app);
    }

    @Override
    public String getCommandLineName() {
        return "migrateOut";
    }

    @Override
    protected Options getOptions() {
        final Options options = super.getOptions();
        options.addOption(pathOption);
        options.addOption(outputOption);
        // The passphrase options are inherited fields, added here next to the path and output
        // options.
        options.addOption(encryptionPassphraseOpt);
        options.addOption(plaintextEncryptionPassphraseOpt);
        return options;
    }

    @Override
    protected void init() {
        super.init();
        // With no path the array is empty, and run then sends three empty id lists.
        paths = getOptionValues(pathOption, new String[0]);
        outputFile = getOptionValue(outputOption);
        if (outputFile == null) throw new IllegalArgumentException("The output option is required");
        final String passphrase = getPassword(encryptionPassphraseOpt, plaintextEncryptionPassphraseOpt, null);
        // The passphrase goes through encodeBase64 before it is stored; with neither option given,
        // encryptionPassphrase keeps its inherited value.
        if (passphrase != null) encryptionPassphrase = encodeBase64(passphrase);
    }

    @Override
    protected void run(@NotNull RESTManClient client) throws Exception {
        final List<String> folderIds = new ArrayList<>();
        final List<String> serviceIds = new ArrayList<>();
        final List<String> policyIds = new ArrayList<>();
        if (paths.length > 0) {
            // The tree is fetched once, from the root folder, and only when paths are given.
            final ItemNode tree = ((FolderEntityResource) client.getApiEntityResource(FolderType.class))
                    .getPaletteTree(FolderEntityResource.rootFolderID, null, true);
            for (String path : paths) {
                final List<ItemNode> nodes = ItemNode.findNodeByPath(tree, PathUtils.getPathElements(path), null);
                // One path that finds nothing fails the whole command before any export; a path
                // may find several nodes, and all of them are exported.
                if (nodes.isEmpty()) throw new IllegalArgumentException("Nothing found at the path " + path);
                for (ItemNode node : nodes) {
                    // Each node goes to the list for its type; nodes of any other type are not
                    // exported.
                    if (FolderEntityResource.itemType.equals(node.getType())) folderIds.add(node.getId());
                    else if (ServiceEntityResource.itemType.equals(node.getType())) serviceIds.add(node.getId());
                    else if (PolicyEntityResource.itemType.equals(node.getType())) policyIds.add(node.getId());
                }
            }
        }
        // A single export covers all the ids, whichever paths they came from.
        final Bundle bundle = client.getApiResource(BundleResource.class)
                .exportBundle(folderIds, serviceIds, policyIds, encryptionPassphrase);
        try (OutputStream os = Files.newOutputStream(Paths.get(outputFile))) {
            ManagedObjectUtils.printXML(ManagedObjectUtils.objectFactory.createBundle(bundle), os);
        }
        // The count is of the references in the bundle just written.
        out.println("Bundle of " + bundle.getReferences().getItem().size() + " entities written to " + outputFile);
    }
}
