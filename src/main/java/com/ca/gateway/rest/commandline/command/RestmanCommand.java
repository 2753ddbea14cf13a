/*
 * Sends a single request to the management service. init reads the method, the required path and
 * an optional body file after the connection options. run splits the path at its first question
 * mark, attaches the query, sends the body as XML and prints the response read as text.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;

/**
 * Sends one request to the management service and prints the response's body.
 */
public class RestmanCommand extends GatewayCommand {
    private static final Option methodOption = new GMUOption("", "method", true, "HTTP method of the request (default GET)");
    private static final Option pathOption = new GMUOption("", "path", true, "Path of the request under the service's base address, such as folders");
    private static final Option bodyOption = new GMUOption("", "body", true, "File holding the request's XML body");

    static {
        methodOption.setArgName("METHOD");
        pathOption.setArgName("PATH");
        bodyOption.setArgName("FILE");
    }

    private String method;
    private String path;
    private String bodyFile;

    public RestmanCommand(APIApplication app) {
        super(app);
    }

    @Override
    public String getCommandLineName() {
        return "restman";
    }

    @Override
    protected Options getOptions() {
        final Options options = super.getOptions();
        options.addOption(methodOption);
        options.addOption(pathOption);
        options.addOption(bodyOption);
        return options;
    }

    @Override
    protected void init() {
        super.init();
        // The method defaults to GET and is upper-cased, so --method put sends PUT.
        method = getOptionValue(methodOption, "GET").toUpperCase(Locale.ROOT);
        path = getOptionValue(pathOption);
        if (path == null) throw new IllegalArgumentException("The path option is required");
        bodyFile = getOptionValue(bodyOption);
    }

    @Override
    protected void run(@NotNull RESTManClient client) throws Exception {
        // Splits at the first question mark only: folders?name=a&x=? gives folders and name=a&x=?,
        // while folders alone gives one element and no query.
        final String[] pathAndQuery = path.split("\\?", 2);
        // The body file is read as UTF-8 and sent as XML; with no file, the request carries no
        // entity.
        final Entity<String> body = bodyFile == null ? null
                : Entity.entity(new String(Files.readAllBytes(Paths.get(bodyFile)), "UTF-8"), MediaType.APPLICATION_XML);
        final Response response = RESTManClient.withQuery(client.target(pathAndQuery[0]), pathAndQuery.length > 1 ? pathAndQuery[1] : null)
                .request(MediaType.APPLICATION_XML).method(method, body);
        out.println(RESTManClient.readString(response));
    }
}
