package com.ca.gateway.rest.api;

import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

public final class Template {
    private Template() {
    }

    public static int detemplatize(Document document, Properties properties) {
        throw new UnsupportedOperationException();
    }

    public static List<String> checkTemplateReferences(Document document) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Properties> templatizeBundle(Document document, RESTManClient client) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Properties> templatizeFiles(Collection<Document> documents, RESTManClient client) {
        throw new UnsupportedOperationException();
    }
}
