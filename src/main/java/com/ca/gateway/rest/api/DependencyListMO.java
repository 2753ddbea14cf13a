/*
 * Binds a DependencyList element: a Reference to the entity the list is for, then its Dependencies
 * element, in that order.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The entity a DependencyList is for, and what it depends on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DependencyListType", propOrder = {"reference", "dependencies"})
public class DependencyListMO {
    @XmlElement(name = "Reference")
    protected DependencyMO reference;
    @XmlElement(name = "Dependencies")
    protected DependencyMO.Dependencies dependencies;

    // Null when the element had no Dependencies child, because only the nested list getter creates
    // anything.
    public DependencyMO.Dependencies getDependencies() {
        return dependencies;
    }
}
