/*
 * Reads and writes the model through one JAXBContext, built from ObjectFactory when the class
 * loads and shared by all methods. Each call makes its own marshaller or unmarshaller from that
 * context. Elements can be written to a stream or to a DOM Document, and a Source can be read as a
 * chosen type or as whatever registered root it holds.
 */
package com.ca.gateway.rest.api;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Reads and writes the model's XML.
 */
public final class ManagedObjectUtils {
    public static final ObjectFactory objectFactory = new ObjectFactory();
    private static final JAXBContext context;

    static {
        try {
            // Building from ObjectFactory registers the root elements it declares and the types
            // they reach. If this fails, the IllegalStateException fails the class's
            // initialization, and the class cannot be used.
            context = JAXBContext.newInstance(ObjectFactory.class);
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }

    private ManagedObjectUtils() {
    }

    /** Writes a document as it is, without adding indentation. */
    public static void printXML(@NotNull Document document, @NotNull OutputStream os) throws TransformerException {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(os));
    }

    /** Writes an element of the model, indented. */
    public static void printXML(@NotNull JAXBElement<?> element, @NotNull OutputStream os) throws TransformerException {
        try {
            final Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(element, os);
        } catch (JAXBException e) {
            // JAXB failures are wrapped as TransformerException, so both printXML overloads throw
            // the same checked type.
            throw new TransformerException(e);
        }
    }

    @NotNull
    public static Document write(@NotNull JAXBElement<?> element) {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Document document = factory.newDocumentBuilder().newDocument();
            context.createMarshaller().marshal(element, document);
            return document;
        } catch (JAXBException | ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads an element as the given type, whatever its name. */
    public static <T> T unmarshal(@NotNull Class<T> type, @NotNull Source source) throws IOException {
        try {
            // Binding by declared type ignores the root element's name. Only the value is
            // returned, without its JAXBElement wrapper.
            return context.createUnmarshaller().unmarshal(source, type).getValue();
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    /** Reads a root element of the model: a JAXBElement. */
    public static Object unmarshal(@NotNull Source source) throws IOException {
        try {
            // For a root name declared in ObjectFactory the result is a JAXBElement, and its
            // getValue holds the object.
            return context.createUnmarshaller().unmarshal(source);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }
}
