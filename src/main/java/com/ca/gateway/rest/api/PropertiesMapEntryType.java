/*
 * Binds one Property element, a key and value pair carried as two attributes, as used inside a
 * mapping's Properties list.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertiesMapEntryType")
public class PropertiesMapEntryType {
    @XmlAttribute(name = "key")
    protected String key;
    @XmlAttribute(name = "value")
    protected String value;

    /**
     * JAXB needs the no-argument constructor to create entries while it unmarshals.
     */
    public PropertiesMapEntryType() {
    }

    public PropertiesMapEntryType(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
