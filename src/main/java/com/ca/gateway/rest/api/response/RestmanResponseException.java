/*
 * Carries the failed Response in an unchecked exception whose message is the status code and the
 * reason phrase, such as 404 Not Found.
 */
package com.ca.gateway.rest.api.response;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * The management service answered with a status other than the one expected.
 */
public class RestmanResponseException extends RuntimeException {
    static final long serialVersionUID = 3154962413625829431L;

    /**
     * Transient, so it is left out when the exception is serialized.
     */
    @NotNull
    private final transient Response response;

    public RestmanResponseException(@NotNull Response response) {
        super(response.getStatusInfo().getStatusCode() + " " + response.getStatusInfo().getReasonPhrase());
        this.response = response;
    }

    @NotNull
    public Response getResponse() {
        return response;
    }
}
