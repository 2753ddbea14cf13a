/*
 * Turns a stream of XML into a DOM document through one static helper. The class holds no state
 * and can't be instantiated.
 */
package com.ca.gateway.rest.api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class XmlUtils {
    private XmlUtils() {
    }

    /**
     * Parses an XML document, namespace aware as JAXB needs it, and closes the stream.
     */
    @NotNull
    public static Document getDocument(@NotNull InputStream is) throws IOException, SAXException {
        // The try-with-resources closes the caller's stream on every path, parse failures
        // included, so callers must not read it afterwards.
        try (InputStream in = is) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            // A configuration error comes from the parser setup rather than the input, so it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
