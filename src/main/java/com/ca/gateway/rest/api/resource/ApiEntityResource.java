/*
 * Base for the entity collections of the management service. Each subclass fixes a path, an item
 * type, an element name and an entity class, and all listing goes through the shared
 * RESTManClient. objectToItem and toElement turn a model object back into the XML shapes the
 * service expects: an item reference whose resource holds the entity as a JAXB element. Subclasses
 * supply only how an entity's display name is read.
 */
package com.ca.gateway.rest.api.resource;

import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The collection of one type of entity of the management service.
 */
public abstract class ApiEntityResource {
    protected final RESTManClient client;
    private final String path;
    private final String itemType;
    private final String elementName;
    private final Class<? extends ManagedObjectType> entityClass;
    private final List<String> environmentElements;

    /**
     * @param environmentElements the names of the entity's elements whose text holds environment-specific values.
     */
    protected ApiEntityResource(RESTManClient client, String path, String itemType, String elementName,
                                Class<? extends ManagedObjectType> entityClass, String... environmentElements) {
        this.client = client;
        this.path = path;
        this.itemType = itemType;
        this.elementName = elementName;
        this.entityClass = entityClass;
        // Arrays.asList gives a fixed-size view of the varargs array. With no extra arguments the
        // list is empty, as it is for folders and users.
        this.environmentElements = Arrays.asList(environmentElements);
    }

    public String getItemType() {
        return itemType;
    }

    public Class<? extends ManagedObjectType> getEntityClass() {
        return entityClass;
    }

    /**
     * Lists the entities of the collection.
     *
     * @param query query parameters that filter the list, such as {@code name=NAME}; may be {@code null}.
     */
    @NotNull
    public ItemsListReferenceType listItems(@Nullable String query) {
        // The query text is split into separate parameters by RESTManClient.withQuery before the
        // request is sent.
        return client.list(path, query);
    }

    /** Wraps an entity in an item of this type. */
    @NotNull
    public ItemReferenceType objectToItem(@NotNull ManagedObjectType mo) {
        final ItemReferenceType item = new ItemReferenceType();
        item.setId(mo.getId());
        // The name may be null when the subclass finds no name or detail on the entity.
        item.setName(getName(mo));
        item.setType(itemType);
        final ItemReferenceType.Resource resource = new ItemReferenceType.Resource();
        resource.setContent(toElement(mo));
        item.setResource(resource);
        return item;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NotNull
    public JAXBElement<?> toElement(@NotNull ManagedObjectType mo) {
        // The raw constructor lets the element carry the stored entity class. The QName is built
        // from a local part alone, so it has no namespace.
        return new JAXBElement(new QName(elementName), entityClass, mo);
    }

    /** The names of the entity's elements whose text holds environment-specific values, such as URLs. */
    @NotNull
    public List<String> getEnvironmentElements() {
        return environmentElements;
    }

    /**
     * Subclasses cast mo to their own entity class, so it must match getEntityClass or a
     * ClassCastException follows.
     */
    protected abstract String getName(@NotNull ManagedObjectType mo);
}
