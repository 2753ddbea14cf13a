/*
 * Holds the connection settings and one instance of each entity resource, registered in the
 * constructor and looked up by entity class or item type. Resources call back into it to build
 * targets and send requests. target builds the JAX-RS client lazily on first use, so missing
 * connection settings fail only then. Responses pass through readString, which buffers the body
 * and throws on a non-2xx status, and read, which unmarshals that text into a model type; outgoing
 * elements are serialised by toXml.
 */
package com.ca.gateway.rest.api.resource;

import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;
import com.ca.gateway.rest.api.resource.impl.PolicyEntityResource;
import com.ca.gateway.rest.api.resource.impl.ServiceEntityResource;
import com.ca.gateway.rest.api.resource.impl.UserEntityResource;
import com.ca.gateway.rest.api.response.RestmanResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client of the gateway's management service: its entity resources by class and by item type, its other
 * resources, and the requests they send. No connection is made until a request is sent.
 */
public class RESTManClient {
    private final ClientConfig config;
    /**
     * Both maps keep registration order, so getApiEntityResourcesItemTypes lists FOLDER, SERVICE,
     * POLICY, USER in that order.
     */
    private final Map<Class<?>, ApiEntityResource> resourcesByClass = new LinkedHashMap<>();
    private final Map<String, ApiEntityResource> resourcesByType = new LinkedHashMap<>();
    /**
     * Null until the first call to target builds it, then reused for every later request.
     */
    private Client client;

    public RESTManClient(@NotNull ClientConfig config) {
        this.config = config;
        // Each resource receives this client before the constructor finishes. The base constructor
        // only stores it, so no request is sent here.
        for (ApiEntityResource resource : new ApiEntityResource[]{new FolderEntityResource(this),
                new ServiceEntityResource(this), new PolicyEntityResource(this), new UserEntityResource(this)}) {
            // A later resource with the same entity class or item type would replace the earlier
            // one in that map.
            resourcesByClass.put(resource.getEntityClass(), resource);
            resourcesByType.put(resource.getItemType(), resource);
        }
    }

    public ApiEntityResource getApiEntityResource(Class<? extends ManagedObjectType> type) {
        return resourcesByClass.get(type);
    }

    /** @return the resource of an item type, or {@code null} if the type is unknown. */
    @Nullable
    public ApiEntityResource getApiEntityResourceFromTypeName(String type) {
        return resourcesByType.get(type);
    }

    @NotNull
    public Collection<String> getApiEntityResourcesItemTypes() {
        return Collections.unmodifiableCollection(resourcesByType.keySet());
    }

    /** Builds one of the client's other resources, such as the bundle resource. */
    @NotNull
    public <T> T getApiResource(@NotNull Class<T> type) {
        try {
            // The class needs a public constructor taking exactly a RESTManClient, as
            // BundleResource and SolutionKitManagerResource have. A new instance is built on every
            // call.
            return type.getConstructor(RESTManClient.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            // A missing constructor, an abstract class or a throwing constructor all surface as an
            // IllegalArgumentException carrying the class name.
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    /** A target under the service's base address. */
    @NotNull
    public WebTarget target(@NotNull String path) {
        if (client == null) client = buildClient();
        // The path is appended below the configured base address, so the path folders addresses
        // the folders collection under that base.
        return client.target(config.getBaseUrl()).path(path);
    }

    /** Adds query parameters written as {@code name=value&name=value} to a target. */
    @NotNull
    public static WebTarget withQuery(@NotNull WebTarget target, @Nullable String query) {
        if (query == null) return target;
        // For a=1&b=&=x&c, a gets 1 and b gets an empty value. =x is dropped because eq is 0, and
        // c is dropped because it has no equals sign. Only the first = splits, so d=x=y gives d
        // the value x=y.
        for (String parameter : query.split("&")) {
            final int eq = parameter.indexOf('=');
            if (eq > 0) target = target.queryParam(parameter.substring(0, eq), parameter.substring(eq + 1));
        }
        return target;
    }

    @NotNull
    public ItemsListReferenceType list(@NotNull String path, @Nullable String query) {
        // Any non-2xx answer becomes a RestmanResponseException through read.
        return read(withQuery(target(path), query).request(MediaType.APPLICATION_XML).get(), ItemsListReferenceType.class);
    }

    /** Sends an element of the model and answers the response as it is. */
    @NotNull
    public Response post(@NotNull String path, @NotNull JAXBElement<?> body) {
        // Unlike list, this does not check the status; the caller inspects the returned Response
        // itself.
        return target(path).request(MediaType.APPLICATION_XML).post(Entity.entity(toXml(body), MediaType.APPLICATION_XML));
    }

    /**
     * Reads a successful response as a type of the model.
     *
     * @throws RestmanResponseException if the response's status isn't successful.
     */
    @NotNull
    public static <T> T read(@NotNull Response response, @NotNull Class<T> type) {
        // readString checks the status first, so unmarshalling only ever sees the body of a
        // successful response.
        final String body = readString(response);
        try {
            return ManagedObjectUtils.unmarshal(type, new StreamSource(new StringReader(body)));
        } catch (IOException e) {
            // The checked IOException declared by unmarshal is rethrown unchecked, keeping its
            // message.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the body of a successful response.
     * @throws RestmanResponseException if the response's status isn't successful.
     */
    @NotNull
    public static String readString(@NotNull Response response) {
        // Buffering first lets both the exception and any later caller read the entity again; an
        // unbuffered entity stream can be consumed only once.
        response.bufferEntity();
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            throw new RestmanResponseException(response);
        }
        // A successful response without a body, such as 204, yields an empty string rather than
        // null.
        return response.hasEntity() ? response.readEntity(String.class) : "";
    }

    @NotNull
    public static String toXml(@NotNull JAXBElement<?> element) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The XML is written into memory and then decoded as UTF-8 into the returned text.
            ManagedObjectUtils.printXML(element, os);
        } catch (TransformerException e) {
            // A serialisation failure is treated as a bad element argument and rethrown unchecked.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return os.toString(StandardCharsets.UTF_8);
    }

    private Client buildClient() {
        // Fails before any builder is created when the configuration lacks connection settings.
        if (!config.hasConnection()) throw new IllegalStateException("This client has no connection settings");
        final ClientBuilder builder = ClientBuilder.newBuilder();
        // Both options are opt-in from the configuration. Without them the builder's default SSL
        // and hostname handling is kept.
        if (config.isTrustCertificate()) builder.sslContext(trustingContext());
        if (config.isTrustHostname()) builder.hostnameVerifier((hostname, session) -> true);
        // Basic authentication with the configured user name and password is attached to every
        // request this client sends.
        return builder.build().register(HttpAuthenticationFeature.basic(config.getUsername(), config.getPassword()));
    }

    /** An SSL context that trusts any certificate: the trustCertificate option asks for it. */
    private static SSLContext trustingContext() {
        final TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
