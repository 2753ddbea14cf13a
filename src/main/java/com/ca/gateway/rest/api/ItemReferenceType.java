/*
 * Binds an Item element: its Name, Id and Type in that order, and a Resource wrapper that holds
 * one child element of any kind. A child that the JAXB context knows, such as Folder or Service,
 * comes back as a JAXBElement; any other child stays a DOM element.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An item: the name, id and type of an entity, and a resource that holds the entity (or a bundle import's Mappings).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemReferenceType", propOrder = {"name", "id", "type", "resource"})
public class ItemReferenceType {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "Id")
    protected String id;
    @XmlElement(name = "Type")
    protected String type;
    @XmlElement(name = "Resource")
    protected Resource resource;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Holds one element: an entity as a JAXBElement, or a DOM element when it is of no known type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ResourceType")
    public static class Resource {
        /**
         * lax = true makes JAXB read a child whose name is registered in the context as a
         * JAXBElement of its type. Without it, every child would stay a DOM element, and
         * ItemNode.getFolderId would find no folder.
         */
        @XmlAnyElement(lax = true)
        protected Object content;

        public Object getContent() {
            return content;
        }

        public void setContent(Object content) {
            this.content = content;
        }
    }
}
