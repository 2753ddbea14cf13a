/*
 * Binds a root Mappings element, a plain sequence of Mapping children, kept separate from the
 * Mappings nested inside a Bundle.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A Mappings element on its own: a mappings file, or the mapping results of an import.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MappingsType")
public class MappingsType {
    @XmlElement(name = "Mapping")
    protected List<MappingType> mapping;

    public List<MappingType> getMapping() {
        // Created lazily, so a file with no Mapping children still gives an empty list that
        // callers can add to.
        if (mapping == null) mapping = new ArrayList<>();
        return mapping;
    }
}
