/*
 * Builds one fixed table of commands when the class is first loaded and serves lookups and
 * listings from it through static methods. Each command is keyed by its own getCommandLineName
 * value. Most commands share the single APIApplication created in the same static block;
 * EncodePasswordCommand and DetemplateCommand are built without it, and the SKM entry comes from
 * SKMCommandGroup.create.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandRegistry {
    /**
     * Insertion-ordered map, so getCommands lists commands in the order they are put below; a
     * second command reporting an existing name would replace the earlier entry.
     */
    private static final Map<String, Command> commands;
    private static final APIApplication apiApplication;

    static {
        commands = new LinkedHashMap<>();
        apiApplication = new APIApplication();

        Command browseCommand = new BrowseCommand(apiApplication);
        commands.put(browseCommand.getCommandLineName(), browseCommand);

        Command exportCommand = new MigrateOutCommand(apiApplication);
        commands.put(exportCommand.getCommandLineName(), exportCommand);

        Command importCommand = new MigrateInCommand(apiApplication);
        commands.put(importCommand.getCommandLineName(), importCommand);

        Command listCommand = new ListCommand(apiApplication);
        commands.put(listCommand.getCommandLineName(), listCommand);

        Command manageMappingsCommand = new ManageMappingsCommand(apiApplication);
        commands.put(manageMappingsCommand.getCommandLineName(), manageMappingsCommand);

        Command restmanCommand = new RestmanCommand(apiApplication);
        commands.put(restmanCommand.getCommandLineName(), restmanCommand);

        Command encodePasswordCommand = new EncodePasswordCommand();
        commands.put(encodePasswordCommand.getCommandLineName(), encodePasswordCommand);

        Command templateCommand = new TemplateCommand(apiApplication);
        commands.put(templateCommand.getCommandLineName(), templateCommand);

        Command detemplateCommand = new DetemplateCommand();
        commands.put(detemplateCommand.getCommandLineName(), detemplateCommand);

        Command skmCommand = SKMCommandGroup.create(apiApplication);
        commands.put(skmCommand.getCommandLineName(), skmCommand);
    }

    @NotNull
    public static Collection<Command> getCommands() {
        // Returns a read-only view over the live map values rather than a snapshot, so callers can
        // iterate but cannot add or remove commands.
        return Collections.unmodifiableCollection(commands.values());
    }

    public static boolean isCommandRegistered(@NotNull final String commandName) {
        return commands.containsKey(commandName);
    }

    @Nullable
    public static Command getCommand(@NotNull final String commandName) {
        // Yields null for any name not registered; isCommandRegistered lets callers test first.
        return commands.get(commandName);
    }
}
