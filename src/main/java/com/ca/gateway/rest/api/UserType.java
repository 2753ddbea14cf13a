/*
 * Binds a user element of the management model to fields by JAXB. The provider id is read from an
 * attribute and the login from a Login child element.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A user of an identity provider.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserType")
public class UserType extends ManagedObjectType {
    @XmlAttribute(name = "providerId")
    protected String providerId;
    @XmlElement(name = "Login")
    protected String login;

    public String getLogin() {
        return login;
    }
}
