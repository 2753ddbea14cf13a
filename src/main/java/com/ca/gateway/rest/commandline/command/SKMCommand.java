/*
 * Provides an abstract base for solution-kit commands that turn a
 * SolutionKitManagerResource.Result into console output or an exception. processSkmResult sorts
 * the HTTP status into a family and hands off to the success, informational or failure handler.
 * Subclasses provide the prefix and message texts through three abstract getters, and buildMessage
 * assembles the final line.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.impl.SolutionKitManagerResource;

import java.net.HttpURLConnection;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SKMCommand extends GatewayCommand {
    /**
     * Named after the concrete subclass, so warnings appear under that subclass's logger.
     */
    protected final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Placed between the prefix and the reason phrase in every message from buildMessage.
     */
    private static final String messageSeparator = decodeString(toScrambledChars("A+"));

    protected SKMCommand(final APIApplication app) {
        super(app);
    }

    /**
     * Get the failure message prefix
     *
     * @return the failure message prefix
     */
    @NotNull
    protected abstract String getFailurePrefix();

    /**
     * Get the success message to write to stdout
     *
     * @return the success message
     */
    @NotNull
    protected abstract String getSuccessMessage();

    /**
     * Get the complete message which is used in the {@link #processInformationalResult(SolutionKitManagerResource.Result)}
     *
     * @return the complete message
     */
    @NotNull
    protected abstract String getCompleteMessage();

    protected void processSkmResult(@NotNull final SolutionKitManagerResource.Result result) {
        // familyOf maps codes by hundreds: 2xx is SUCCESSFUL, 1xx is INFORMATIONAL, 3xx is
        // REDIRECTION and 4xx/5xx are error families. A 302 therefore goes to
        // processInformationalResult, and a 404 goes to processFailedResult.
        final Response.Status.Family statusFamily = Response.Status.Family.familyOf(result.status.getStatusCode());
        if (Response.Status.Family.SUCCESSFUL == statusFamily) {
            processSuccessfulResult(result);
        } else if (Response.Status.Family.INFORMATIONAL == statusFamily || Response.Status.Family.REDIRECTION == statusFamily) {
            processInformationalResult(result);
        } else {
            processFailedResult(result);
        }
    }

    protected void processSuccessfulResult(@NotNull final SolutionKitManagerResource.Result result) {
        final int statusCode = result.status.getStatusCode();

        // A short success message is printed when there is no body, or when the status is 200,
        // 203, 204 or 205. Other 2xx codes that carry a body, such as 201 or 206, fall through and
        // print the complete message with that body.
        if (result.responseStr == null
                || result.responseStr.trim().isEmpty()
                || Response.Status.OK.getStatusCode() == statusCode
                || HttpURLConnection.HTTP_NOT_AUTHORITATIVE == statusCode
                || Response.Status.NO_CONTENT.getStatusCode() == statusCode
                || Response.Status.RESET_CONTENT.getStatusCode() == statusCode
                ) {
            out.println(getSuccessMessage());
            return;
        }

        // Process informational when there is content
        processInformationalResult(result);
    }

    protected void processInformationalResult(@NotNull final SolutionKitManagerResource.Result result) {
        // Prints the complete message, the reason phrase and the raw response body, if there is
        // one.
        out.println(buildMessage(getCompleteMessage(), result.status.getReasonPhrase(), result.responseStr));
    }

    protected void processFailedResult(@NotNull final SolutionKitManagerResource.Result result) throws IllegalArgumentException {
        // Logs the failure and then throws it, so the command stops here and the caller sees the
        // same text that was logged.
        final String message = buildMessage(getFailurePrefix(), result.status.getReasonPhrase(), result.responseStr);
        logger.warning(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Builds prefix + separator + body, then appends a line break and the description only when
     * the description is non-null. For example, a null description with body "Not Found" gives
     * prefix, separator and "Not Found" on one line.
     */
    protected final String buildMessage(@NotNull final String prefix, final String body, @Nullable final String description) {
        final StringBuilder builder = new StringBuilder(prefix);

        builder.append(messageSeparator).append(body);
        if (description != null) {
            builder.append(System.lineSeparator()).append(description);
        }

        return builder.toString();
    }

    /**
     * Copies the string to chars. A one-char string is XORed with a constant first; longer strings
     * are returned as is.
     */
    private static char[] toScrambledChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    // Restores a string literal masked with a rotating XOR key
    private static String decodeString(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0: key = 123; break;
                case 1: key = 11; break;
                case 2: key = 30; break;
                case 3: key = 107; break;
                default: key = 107; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
