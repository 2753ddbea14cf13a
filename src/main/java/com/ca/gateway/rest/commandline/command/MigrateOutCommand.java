package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.RESTManClient;

import org.jetbrains.annotations.NotNull;

public class MigrateOutCommand extends MigrateCommand {
    public MigrateOutCommand(APIApplication app) {
        super(app);
    }

    @Override
    public String getCommandLineName() {
        return "migrateOut";
    }

    @Override
    protected void run(@NotNull RESTManClient client) throws Exception {
        throw new UnsupportedOperationException("migrateOut");
    }
}
