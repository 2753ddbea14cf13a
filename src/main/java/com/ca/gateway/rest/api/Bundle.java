/*
 * Binds a Bundle element to objects through JAXB field access: a References list of items, then a
 * Mappings list, in the order that propOrder fixes. The two nested holder types keep their lists
 * null until first read and then create them, so callers add entries straight to the list that the
 * getter returns.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A bundle: the items of the entities it holds and one mapping each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BundleType", propOrder = {"references", "mappings"})
public class Bundle {
    @XmlElement(name = "References")
    protected References references;
    @XmlElement(name = "Mappings")
    protected Mappings mappings;

    public References getReferences() {
        return references;
    }

    public void setReferences(References references) {
        this.references = references;
    }

    public Mappings getMappings() {
        return mappings;
    }

    public void setMappings(Mappings mappings) {
        this.mappings = mappings;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "BundleReferencesType")
    public static class References {
        @XmlElement(name = "Item")
        protected List<ItemReferenceType> item;

        public List<ItemReferenceType> getItem() {
            // Created lazily, so a References element with no Item children and a newly made
            // holder both give a list that the caller can add to.
            if (item == null) item = new ArrayList<>();
            return item;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "BundleMappingsType")
    public static class Mappings {
        @XmlElement(name = "Mapping")
        protected List<MappingType> mapping;

        public List<MappingType> getMapping() {
            if (mapping == null) mapping = new ArrayList<>();
            return mapping;
        }
    }
}
