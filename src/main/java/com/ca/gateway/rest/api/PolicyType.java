/*
 * Binds a Policy element: a PolicyDetail holding the folder id and name, then the policy body as
 * plain text, in that order.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A policy: its detail (folder, name) and its policy text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyType", propOrder = {"policyDetail", "policyText"})
public class PolicyType extends ManagedObjectType {
    @XmlElement(name = "PolicyDetail")
    protected PolicyDetail policyDetail;
    @XmlElement(name = "PolicyText")
    protected String policyText;

    // Null when the element has no PolicyDetail; ItemNode.getFolderId then treats the policy as
    // being in no folder.
    public PolicyDetail getPolicyDetail() {
        return policyDetail;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "PolicyDetailType")
    public static class PolicyDetail {
        /**
         * The id of the enclosing folder, which places the policy in the item tree.
         */
        @XmlAttribute(name = "folderId")
        protected String folderId;
        @XmlElement(name = "Name")
        protected String name;

        public String getFolderId() {
            return folderId;
        }

        public String getName() {
            return name;
        }
    }
}
