/*
 * Provides the command-line command that uninstalls a solution kit through the Solution Kit
 * Manager resource. getOptions adds a required single-value option for the kit id and an optional
 * multi-value option for selected items to the inherited options. init reads both into instance
 * fields and rejects a missing id, and run must come after it: run sends the id and selections to
 * the uninstall call and passes the result to the inherited processSkmResult.
 * processSuccessfulResult picks what to print from the HTTP status and body. All names, help and
 * message texts are XOR-decoded once, in the static initializer.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.SolutionKitManagerResource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;

public class SKMUninstallCommand extends SKMCommand {

    private static final String commandNameText;
    private static final String commandHelpText;
    private static final Option uninstallOption;
    private static final Option selectsOption;
    private String solutionKitId;
    /**
     * Stays null when the selects option gives no values; run turns null into an empty list.
     */
    private String[] selectedItems = null;
    /**
     * Six decoded texts, filled in the static initializer; each getter returns one fixed slot.
     */
    private static final String[] messages;

    public SKMUninstallCommand(APIApplication application) {
        super(application);
    }

    @Override
    protected String getSuccessMessage() {
        return messages[5];
    }

    @Override
    protected String getCompleteMessage() {
        return messages[3];
    }

    @Override
    protected String getFailurePrefix() {
        return messages[2];
    }

    @Override
    protected Options getOptions() {
        // Adds both options to the inherited set so the parser accepts them together with the base
        // command's options.
        Options options = super.getOptions();
        options.addOption(uninstallOption);
        options.addOption(selectsOption);
        return options;
    }

    @Override
    protected void init() {
        super.init();
        // The uninstall option is mandatory; without it init throws, so run never sees an unset
        // solutionKitId.
        if (hasOption(uninstallOption)) {
            solutionKitId = getOptionValue(uninstallOption);
            if (hasOption(uninstallOption) && solutionKitId == null) {
                // The error text is the option's long name followed by a decoded suffix.
                throw new IllegalArgumentException(uninstallOption.getLongOpt() + messages[0]);
            }
            // Selections are read only when the uninstall option is present, because the else
            // branch throws first.
            selectedItems = getOptionValues(selectsOption);
        } else {
            throw new IllegalArgumentException(messages[1]);
        }
    }

    @Override
    protected void run(RESTManClient client) throws Exception {
        // Copying into a fresh list means uninstall always gets a non-null list, which is empty
        // when no items were selected.
        List<String> finalSelectedItems = new ArrayList<>();
        if (selectedItems != null) {
            finalSelectedItems.addAll(Arrays.asList(selectedItems));
        }
        SolutionKitManagerResource skm = client.getApiResource(SolutionKitManagerResource.class);
        SolutionKitManagerResource.Result result = skm.uninstall(solutionKitId, finalSelectedItems);
        processSkmResult(result);
    }

    @Override
    protected void processSuccessfulResult(@NotNull SolutionKitManagerResource.Result result) {
        int status = result.status.getStatusCode();
        // A null or blank body wins over the status, so a 202 with an empty body still prints the
        // success text. Otherwise 200, 203, 204 and 205 print success, a 202 with a body prints
        // the body as is, and any other status, for example 201, prints the completion text with
        // the reason phrase and body.
        if (result.responseStr == null || result.responseStr.trim().isEmpty() || HttpURLConnection.HTTP_OK == status
                || HttpURLConnection.HTTP_NOT_AUTHORITATIVE == status || HttpURLConnection.HTTP_NO_CONTENT == status
                || HttpURLConnection.HTTP_RESET == status) {
            out.println(getSuccessMessage());
        } else if (HttpURLConnection.HTTP_ACCEPTED == status) {
            out.println(result.responseStr);
        } else {
            out.println(buildMessage(getCompleteMessage(), result.status.getReasonPhrase(), result.responseStr));
        }

    }

    @Override
    public String getCommandLineName() {
        return messages[4];
    }

    /**
     * Copies the text into a char array for decodeXor; a one-char input first has its char XORed
     * with 64.
     */
    private static char[] toXorChars(String text) {
        char[] c = text.toCharArray();
        if(c.length < 2) {
            c[0] ^= 64;
        }
        return c;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5 (44, 123, 88, 95, 64), so index 7
     * uses 88. It then interns the result, and the array passed in is overwritten.
     */
    private static String decodeXor(final char[] c) {

        final int clen = c.length;

        for(int i = 0; i < clen; i++) {
            c[i] ^= (i % 5) == 0 ? 44 : (i % 5) == 1 ? 123 : (i % 5) == 2 ? 88 : (i % 5) == 3 ? 95 : 64;
        }

        return (new String(c)).intern();
    }

    static {
        // Runs once at class load, so every option and message exists before any instance calls
        // getOptions or a message getter.
        commandNameText = decodeXor(toXorChars("Y\025113X\03243"));
        commandHelpText = decodeXor(toXorChars("y\025113X\032433\014\0326\177)B\010,>,@\036<\1773C\027-+)C\025x4)X"));
        uninstallOption = new GMUOption(decodeXor(toXorChars("E\037")),
                decodeXor(toXorChars("e\037x0&\014\0170:`E\025++!@\027=;`_\0244*4E\0246\177+E\017x+/\014\01666._\01793,"))
                + System.lineSeparator()
                + decodeXor(toXorChars("\004\032+\177\007i/x,/@\016,6/B01+\015M\02598%^\010x3)_\017+\177)XR"))) {
            // Each anonymous option class has its own key helpers, separate from the outer
            // class's.
            static final long serialVersionUID = 7962573042713334000L;

            private static char[] toXorChars(String text) {
                char[] c = text.toCharArray();
                if(c.length < 2) {
                    c[0] ^= 106;
                }
                return c;
            }

            private static String decodeXor(final char[] c) {

                final int clen = c.length;

                for(int i = 0; i < clen; i++) {
                    c[i] ^= (i % 5) == 0 ? 96 : (i % 5) == 1 ? 16 : (i % 5) == 2 ? 102 : (i % 5) == 3 ? 22 : 106;
                }

                return (new String(c)).intern();
            }

            {
                // The instance initializer runs after the anonymous class's static fields are set,
                // so optionArgName is ready even though it is declared below.
                setArgName(optionArgName);
                setArgs(1);
            }
            private static final String optionArgName = decodeXor(toXorChars(")T"));
        };
        // This option takes any number of values, collected by init into selectedItems.
        selectsOption = new GMUOption(decodeXor(toXorChars("_\0364:#X")),
                decodeXor(toXorChars("e\037+\177/J[,7%\014\03006,H[+0,Y\01710.\014\0201+3\014\0177\1775B\0226,4M\0274"))
                + System.lineSeparator()
                + decodeXor(toXorChars("\004\03243`[\023=1`B\0246:`E\010x8)Z\0366v"))) {
            static final long serialVersionUID = 1138405252466953291L;

            private static char[] toXorChars(String text) {
                char[] c = text.toCharArray();
                if(c.length < 2) {
                    c[0] ^= 125;
                }
                return c;
            }

            private static String decodeXor(final char[] c) {

                final int clen = c.length;

                for(int i = 0; i < clen; i++) {
                    c[i] ^= (i % 5) == 0 ? 98 : (i % 5) == 1 ? 72 : (i % 5) == 2 ? 48 : (i % 5) == 3 ? 114 : 125;
                }

                return (new String(c)).intern();
            }

            {
                setArgName(optionArgName);
                setArgs(Option.UNLIMITED_VALUES);
            }
            private static final String optionArgName = decodeXor(toXorChars(")\001d-4&"));
        };
        // Slots 0 to 5 match the indices used by init and the getters above.
        messages = new String[6];
        messages[0] = decodeXor(toXorChars("\014\025=:$_[9\1776M\027-:"));
        messages[1] = decodeXor(toXorChars("x\023=\177)H[7/4E\0246\177)_[*:1Y\022*:$"));
        messages[2] = decodeXor(toXorChars("\177\0244*4E\0246\177+E\017x*.E\025++!@\027x9!E\027=;"));
        messages[3] = decodeXor(toXorChars("\177\0244*4E\0246\177+E\017x*.E\025++!@\027x9)B\022+7%H"));
        messages[4] = decodeXor(toXorChars("Y\025113X\03243"));
        messages[5] = decodeXor(toXorChars("\177\0244*4E\0246\177+E\017x*.E\025++!@\027=;n"));
    }
}
