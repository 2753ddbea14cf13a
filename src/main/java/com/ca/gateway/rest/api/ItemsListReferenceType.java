/*
 * Binds the List element that a collection request returns: a sequence of Item elements.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The List of items that a collection answers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemsListReferenceType")
public class ItemsListReferenceType {
    @XmlElement(name = "Item")
    protected List<ItemReferenceType> item;

    public List<ItemReferenceType> getItem() {
        // Made on first read, so an empty List element gives an empty list rather than null.
        if (item == null) item = new ArrayList<>();
        return item;
    }
}
