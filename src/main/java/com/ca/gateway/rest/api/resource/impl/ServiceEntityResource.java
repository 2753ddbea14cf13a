/*
 * Handles the service collection under the services path, written as a Service element. Like
 * policies, it marks PolicyText as environment-specific. A service's name comes from its detail,
 * or is null without one.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import org.jetbrains.annotations.NotNull;

public class ServiceEntityResource extends ApiEntityResource {
    public static final String itemType = "SERVICE";

    public ServiceEntityResource(RESTManClient client) {
        super(client, "services", itemType, "Service", ServiceType.class, "PolicyText");
    }

    @Override
    protected String getName(@NotNull ManagedObjectType mo) {
        final ServiceType service = (ServiceType) mo;
        return service.getServiceDetail() == null ? null : service.getServiceDetail().getName();
    }
}
