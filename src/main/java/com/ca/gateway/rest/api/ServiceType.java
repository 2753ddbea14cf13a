/*
 * Binds a Service element: a ServiceDetail with folder id, name and URL pattern, then the policy
 * body as plain text.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A published service: its detail (folder, name, routing URI) and its policy text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceType", propOrder = {"serviceDetail", "policyText"})
public class ServiceType extends ManagedObjectType {
    @XmlElement(name = "ServiceDetail")
    protected ServiceDetail serviceDetail;
    @XmlElement(name = "PolicyText")
    protected String policyText;

    // Null when the element lacks a ServiceDetail; ItemNode.getFolderId then treats the service as
    // being in no folder.
    public ServiceDetail getServiceDetail() {
        return serviceDetail;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ServiceDetailType", propOrder = {"name", "urlPattern"})
    public static class ServiceDetail {
        @XmlAttribute(name = "folderId")
        protected String folderId;
        @XmlElement(name = "Name")
        protected String name;
        // Written after Name, as propOrder fixes; its text is one of the places where templatizing
        // can find a URL.
        @XmlElement(name = "UrlPattern")
        protected String urlPattern;

        public String getFolderId() {
            return folderId;
        }

        public String getName() {
            return name;
        }

        public String getUrlPattern() {
            return urlPattern;
        }
    }
}
