package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ServiceEntityResource extends ApiEntityResource {
    public static final String itemType = "SERVICE";

    public ServiceEntityResource(RESTManClient client) {
        super(client, "services", itemType, "Service", ServiceType.class);
    }

    /** The URLs in a service's policy text differ from one environment to another. */
    @NotNull
    @Override
    public List<String> getEnvironmentElements() {
        return Collections.singletonList("PolicyText");
    }

    @Override
    protected String getName(@NotNull ManagedObjectType mo) {
        final ServiceType service = (ServiceType) mo;
        return service.getServiceDetail() == null ? null : service.getServiceDetail().getName();
    }
}
