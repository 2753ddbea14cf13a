package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;

import java.util.List;

public class ManageMappingsCommand extends Command {
    public ManageMappingsCommand(APIApplication app) {
    }

    public static void overrideMappings(List<MappingType> mappings, MappingsType overrides) {
        throw new UnsupportedOperationException("overrideMappings");
    }

    @Override
    public String getCommandLineName() {
        return "manageMappings";
    }

    @Override
    protected void init() {
    }

    @Override
    protected void run() throws Exception {
        throw new UnsupportedOperationException("manageMappings");
    }
}
