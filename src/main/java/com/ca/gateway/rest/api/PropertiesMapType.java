/*
 * Binds a Properties element as an ordered list of Property entries; duplicate keys are kept as
 * separate entries.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertiesMapType")
public class PropertiesMapType {
    @XmlElement(name = "Property")
    protected List<PropertiesMapEntryType> property;

    public List<PropertiesMapEntryType> getProperty() {
        // Lazily created, so callers add entries to the list returned here.
        if (property == null) property = new ArrayList<>();
        return property;
    }
}
