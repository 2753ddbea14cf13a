package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.PolicyType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PolicyEntityResource extends ApiEntityResource {
    public static final String itemType = "POLICY";

    public PolicyEntityResource(RESTManClient client) {
        super(client, "policies", itemType, "Policy", PolicyType.class);
    }

    /** The URLs in a policy's text differ from one environment to another. */
    @NotNull
    @Override
    public List<String> getEnvironmentElements() {
        return Collections.singletonList("PolicyText");
    }

    @Override
    protected String getName(@NotNull ManagedObjectType mo) {
        final PolicyType policy = (PolicyType) mo;
        return policy.getPolicyDetail() == null ? null : policy.getPolicyDetail().getName();
    }
}
