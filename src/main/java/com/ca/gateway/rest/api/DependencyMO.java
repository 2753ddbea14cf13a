/*
 * Binds one Dependency element, with id, type and name as attributes and an optional nested
 * Dependencies element. Because a dependency can carry its own dependencies, the whole structure
 * forms a tree of any depth, and callers walk it by recursing through getDependencies.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An entity that another one depends on, with its own dependencies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DependencyType")
public class DependencyMO {
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "type")
    protected String type;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlElement(name = "Dependencies")
    protected Dependencies dependencies;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Null for a dependency that had no Dependencies element, so a recursive walk must check it
     * before reading the list.
     */
    public Dependencies getDependencies() {
        return dependencies;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "DependenciesType")
    public static class Dependencies {
        @XmlElement(name = "Dependency")
        protected List<DependencyMO> dependency;

        public List<DependencyMO> getDependency() {
            if (dependency == null) dependency = new ArrayList<>();
            return dependency;
        }
    }
}
