/*
 * Declares listing of entities scoped to one identity provider. The provider's id goes into the
 * request path, and the query filters the result.
 */
package com.ca.gateway.rest.api.resource;

import com.ca.gateway.rest.api.ItemsListReferenceType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A resource whose entities are listed by identity provider.
 */
public interface IdentityProviderFilterableLister {
    @NotNull
    ItemsListReferenceType listItems(@NotNull String providerId, @Nullable String query);
}
