/*
 * Binds a Folder element, adding to the inherited id a folderId attribute for the enclosing folder
 * and a Name element whose text is held in a StringPropertyType.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A folder: its parent folder's id and its name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FolderType")
public class FolderType extends ManagedObjectType {
    /**
     * The id of the parent folder. ItemNode.getFolderId reads it to place this folder inside the
     * tree.
     */
    @XmlAttribute(name = "folderId")
    protected String folderId;
    @XmlElement(name = "Name")
    protected StringPropertyType name;

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public StringPropertyType getName() {
        return name;
    }

    public void setName(StringPropertyType name) {
        this.name = name;
    }
}
