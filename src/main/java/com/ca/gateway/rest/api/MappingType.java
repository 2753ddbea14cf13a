/*
 * Binds one Mapping element of a bundle. It states what an import does with one source entity
 * (action), which entity that is (srcId and type), where it goes (targetId), and any Properties.
 * After an import, actionTaken or errorType report the outcome. The setters let callers change the
 * action, target and properties before the bundle is sent.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How an import treats one entity of a bundle; after an import, what it did or the error it met.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MappingType")
public class MappingType {
    @XmlAttribute(name = "action")
    protected String action;
    @XmlAttribute(name = "actionTaken")
    protected String actionTaken;
    @XmlAttribute(name = "errorType")
    protected String errorType;
    @XmlAttribute(name = "srcId")
    protected String srcId;
    @XmlAttribute(name = "targetId")
    protected String targetId;
    @XmlAttribute(name = "type")
    protected String type;
    /**
     * A list of key and value pairs. It is null when the element is absent, so setProperties must
     * be called before entries can be added.
     */
    @XmlElement(name = "Properties")
    protected PropertiesMapType properties;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionTaken() {
        return actionTaken;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getSrcId() {
        return srcId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getType() {
        return type;
    }

    public PropertiesMapType getProperties() {
        return properties;
    }

    public void setProperties(PropertiesMapType properties) {
        this.properties = properties;
    }
}
