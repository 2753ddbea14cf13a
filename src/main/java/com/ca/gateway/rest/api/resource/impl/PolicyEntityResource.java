/*
 * Handles the policy collection under the policies path, written as a Policy element, with
 * PolicyText marked as environment-specific. A policy's name comes from its detail, or is null
 * when the detail is absent.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.PolicyType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import org.jetbrains.annotations.NotNull;

public class PolicyEntityResource extends ApiEntityResource {
    public static final String itemType = "POLICY";

    public PolicyEntityResource(RESTManClient client) {
        super(client, "policies", itemType, "Policy", PolicyType.class, "PolicyText");
    }

    @Override
    protected String getName(@NotNull ManagedObjectType mo) {
        final PolicyType policy = (PolicyType) mo;
        return policy.getPolicyDetail() == null ? null : policy.getPolicyDetail().getName();
    }
}
