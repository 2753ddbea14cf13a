/*
 * Base of the entity types, sharing their id attribute. @XmlTransient stops JAXB from mapping it
 * as a type of its own, so its id field is mapped as part of each subclass.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An entity of the gateway: it has an id.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ManagedObjectType {
    @XmlAttribute(name = "id")
    protected String id;

    public String getId() {
        return id;
    }
}
