/*
 * Handles the user collection, whose lists are reachable only through one identity provider. The
 * inherited query-only listing is refused, and listing goes to that provider's users path instead.
 * Items are named by the user's login.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.UserType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.IdentityProviderFilterableLister;
import com.ca.gateway.rest.api.resource.RESTManClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The users of the identity providers: they are listed one provider at a time.
 */
public class UserEntityResource extends ApiEntityResource implements IdentityProviderFilterableLister {
    public static final String itemType = "USER";

    public UserEntityResource(RESTManClient client) {
        super(client, "users", itemType, "User", UserType.class);
    }

    @NotNull
    @Override
    public ItemsListReferenceType listItems(@Nullable String query) {
        // This always throws, so any generic listing by item type must send users through the
        // provider-scoped overload.
        throw new IllegalArgumentException("Users are listed by identity provider: give the provider option");
    }

    @NotNull
    @Override
    public ItemsListReferenceType listItems(@NotNull String providerId, @Nullable String query) {
        // For provider id p and query name=x, this lists identityProviders/p/users with name=x.
        // The id is placed into the path as given.
        return client.list("identityProviders/" + providerId + "/users", query);
    }

    @Override
    protected String getName(@NotNull ManagedObjectType mo) {
        return ((UserType) mo).getLogin();
    }
}
