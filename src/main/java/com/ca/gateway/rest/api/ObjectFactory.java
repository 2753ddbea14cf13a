/*
 * Registry that JAXB reads to learn the model. Each @XmlElementDecl method ties a root element
 * name to the type it holds, and the plain create methods give empty instances. ManagedObjectUtils
 * builds its context from this class, so only the names declared here are read as JAXBElements,
 * whether as whole documents or as the content of an item's Resource. An element with any other
 * name stays a DOM element.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The root elements of the management service's XML (without a namespace).
 */
@XmlRegistry
public class ObjectFactory {

    public Bundle createBundle() {
        return new Bundle();
    }

    public Bundle.References createBundleReferences() {
        return new Bundle.References();
    }

    public Bundle.Mappings createBundleMappings() {
        return new Bundle.Mappings();
    }

    @XmlElementDecl(name = "Bundle")
    public JAXBElement<Bundle> createBundle(Bundle value) {
        // The QName has no namespace, so a Bundle element must also be in no namespace to match
        // when read or written.
        return new JAXBElement<>(new QName("Bundle"), Bundle.class, value);
    }

    @XmlElementDecl(name = "Item")
    public JAXBElement<ItemReferenceType> createItem(ItemReferenceType value) {
        return new JAXBElement<>(new QName("Item"), ItemReferenceType.class, value);
    }

    @XmlElementDecl(name = "List")
    public JAXBElement<ItemsListReferenceType> createList(ItemsListReferenceType value) {
        return new JAXBElement<>(new QName("List"), ItemsListReferenceType.class, value);
    }

    @XmlElementDecl(name = "Mappings")
    public JAXBElement<MappingsType> createMappings(MappingsType value) {
        return new JAXBElement<>(new QName("Mappings"), MappingsType.class, value);
    }

    @XmlElementDecl(name = "DependencyList")
    public JAXBElement<DependencyListMO> createDependencyList(DependencyListMO value) {
        return new JAXBElement<>(new QName("DependencyList"), DependencyListMO.class, value);
    }

    /**
     * Declaring Folder, Service and Policy here is what lets ItemNode.getFolderId see them inside
     * a Resource.
     */
    @XmlElementDecl(name = "Folder")
    public JAXBElement<FolderType> createFolder(FolderType value) {
        return new JAXBElement<>(new QName("Folder"), FolderType.class, value);
    }

    @XmlElementDecl(name = "Service")
    public JAXBElement<ServiceType> createService(ServiceType value) {
        return new JAXBElement<>(new QName("Service"), ServiceType.class, value);
    }

    @XmlElementDecl(name = "Policy")
    public JAXBElement<PolicyType> createPolicy(PolicyType value) {
        return new JAXBElement<>(new QName("Policy"), PolicyType.class, value);
    }

    @XmlElementDecl(name = "User")
    public JAXBElement<UserType> createUser(UserType value) {
        return new JAXBElement<>(new QName("User"), UserType.class, value);
    }
}
