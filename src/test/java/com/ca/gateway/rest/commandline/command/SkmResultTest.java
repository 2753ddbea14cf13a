/*
 * Feeds hand-made SolutionKitManagerResource results to the processSkmResult of the registered skm
 * subcommands and captures what they print in their baos buffer. handle supplies its own
 * StatusType for any code that Response.Status has no constant for. It clears the buffer before
 * each call because the command objects come from CommandRegistry and are shared. The test then
 * checks the output for each status family.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.api.resource.impl.SolutionKitManagerResource;

import javax.ws.rs.core.Response;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * How the skm commands treat the status families of the gateway's answers.
 */
public class SkmResultTest {

    private static String handle(String command, int status, String body) {
        final SKMCommand skm = (SKMCommand) ((CommandGroup) CommandRegistry.getCommand("skm")).getCommand(command);
        final SolutionKitManagerResource.Result result = new SolutionKitManagerResource.Result();
        // fromStatusCode gives null for codes the enum lacks; the anonymous StatusType then takes
        // its family from familyOf, so any code from 100 to 599 gets a family.
        result.status = Response.Status.fromStatusCode(status) != null ? Response.Status.fromStatusCode(status)
                : new Response.StatusType() {
                    public int getStatusCode() { return status; }
                    public Response.Status.Family getFamily() { return Response.Status.Family.familyOf(status); }
                    public String getReasonPhrase() { return "Status " + status; }
                };
        result.responseStr = body;
        skm.baos.reset();
        skm.processSkmResult(result);
        // out writes into baos, so it is flushed before the buffer is read.
        skm.out.flush();
        return skm.baos.toString().trim();
    }

    @Test
    public void treatsEachStatusFamilyAsTheCommandsSay() {
        // Status 200 with a body, 203 with a body, 204 with none and 201 with a blank body must
        // all print exactly the same text.
        final String installed = handle("install", 200, "<SolutionKits/>");
        assertEquals(installed, handle("install", 203, "details"));
        assertEquals(installed, handle("install", 204, null));
        assertEquals(installed, handle("install", 201, " "));
        // Status 201 with a real body, a 3xx and a 1xx each print two lines.
        final String[] informational = {handle("install", 201, "created"), handle("install", 302, "moved"), handle("install", 100, "wait")};
        for (String message : informational) {
            assertEquals(message, 2, message.split("\\R").length);
        }
        // On 202, uninstall prints the body alone.
        assertEquals("queued", handle("uninstall", 202, "queued"));
        // 4xx and 5xx answers make upgrade throw IllegalArgumentException, and the second line of
        // its message must be the body.
        for (int status : new int[]{400, 404, 409, 500}) {
            try {
                handle("upgrade", status, "failed");
                fail(String.valueOf(status));
            } catch (IllegalArgumentException e) {
                assertEquals(e.getMessage(), "failed", e.getMessage().split("\\R")[1]);
            }
        }
    }
}
