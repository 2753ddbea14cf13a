/*
 * Turns a failed management service response into a short error message. The Response overload
 * buffers and reads the body as text and hands it to the String overload, which parses that text
 * as XML and takes the text of the first Detail element it finds.
 */
package com.ca.gateway.rest.api.response;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the error detail that the management service puts in a failed response.
 */
public class ResponseParser {

    /**
     * @return the detail of the response's error body, or {@code null} if it has none.
     */
    @Nullable
    public String parseErrorDetail(@Nullable Response response) {
        if (response == null || !response.hasEntity()) return null;
        try {
            // Buffering keeps the entity readable after this read, so callers can still read the
            // body; a closed or unreadable response lands in the catch and gives null.
            response.bufferEntity();
            return parseErrorDetail(response.readEntity(String.class));
        } catch (ProcessingException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * @return the text of the Detail element of an error body; the whole text if it isn't XML; {@code null} if empty.
     */
    @Nullable
    public String parseErrorDetail(@Nullable String body) {
        if (body == null || body.trim().isEmpty()) return null;
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            final NodeList details = document.getElementsByTagName("Detail");
            // getElementsByTagName searches the whole document in order, so the first Detail
            // anywhere wins; for example <Error><Detail> bad id </Detail></Error> gives "bad id",
            // while well-formed XML with no Detail gives null.
            return details.getLength() > 0 ? details.item(0).getTextContent().trim() : null;
        } catch (Exception e) {
            return body.trim();
        }
    }
}
