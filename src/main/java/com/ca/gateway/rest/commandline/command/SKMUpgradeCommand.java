package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.SolutionKitManagerResource;

import java.io.InputStream;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command that hits the upgrade endpoint in the Solution Kit Manager resource.
 *
 */
public class SKMUpgradeCommand extends SKMInstallCommand {

    private static final String upgradeHelpText;
    private static final String upgradeNameText;
    private static final Option solutionKitIdOption;
    private static final String upgradeDescriptionText;
    private static final String instanceModifierDescription;
    private static final String upgradeArgText;
    private static final String solutionKitSelectsDescription;
    private static final String[] messages5;
    private String solutionKitId;

    public SKMUpgradeCommand(APIApplication application) {
        super(application);
    }

    @Override
    public String getCommandLineName() {
        return messages5[5];
    }

    @Override
    protected String getInstanceModifierOptionDescription() {
        return instanceModifierDescription;
    }

    @Override
    protected String getInstanceModifierOptionArgName() {
        return messages5[7];
    }

    @Override
    protected String getSolutionKitSelectsOptionDescription() {
        return solutionKitSelectsDescription;
    }

    @Override
    protected String getSolutionKitSelectsOptionArgName() {
        return messages5[0];
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        options.addOption(solutionKitIdOption);

        return options;
    }

    @Override
    protected int getHelpCharWidth() {
        return 125;
    }

    @Override
    protected void init() {
        super.init();
        if (hasOption(solutionKitIdOption)) {
            solutionKitId = getOptionValue(solutionKitIdOption);
            if (!(!hasOption(solutionKitIdOption) || solutionKitId != null)) {
                throw new IllegalArgumentException(solutionKitIdOption.getLongOpt() + messages5[3]);
            }
        } else {
            throw new IllegalArgumentException(messages5[2]);
        }
    }

    @Override
    protected String getSuccessMessage() {
        return messages5[1];
    }

    @Override
    protected String getCompleteMessage() {
        return messages5[4];
    }

    @Override
    protected String getFailurePrefix() {
        return messages5[6];
    }

    @NotNull
    @Override
    protected SolutionKitManagerResource.Result doRun(@NotNull RESTManClient client, @NotNull InputStream solutionKitFile,
                                 @Nullable InputStream instanceModifierFile) {

        SolutionKitManagerResource skm = client.getApiResource(SolutionKitManagerResource.class);
        SolutionKitManagerResource.Result result = skm.upgrade(solutionKitFile, solutionKitId, instanceModifier, solutionKitSelects, entityIdReplaces, parameters, instanceModifierFile);
        return result;
    }

    private static char[] toXorChars(String text) {
        char[] c = text.toCharArray();
        if(c.length < 2) {
            c[0] ^= 71;
        }
        return c;
    }

    private static String decodeXor(final char[] c) {

        final int clen = c.length;

        for(int i = 0; i < clen; i++) {
            c[i] ^= (i % 5) == 0 ? 95 : (i % 5) == 1 ? 64 : (i % 5) == 2 ? 38 : (i % 5) == 3 ? 77 : 71;
        }

        return (new String(c)).intern();
    }

    static {
        upgradeNameText = decodeXor(toXorChars(""));
        upgradeDescriptionText = decodeXor(toXorChars(""));
        upgradeHelpText = decodeXor(toXorChars(""));
        upgradeArgText = decodeXor(toXorChars(""));
        messages5 = new String[8];
        messages5[0] = decodeXor(toXorChars(""));
        messages5[1] = decodeXor(toXorChars(""));
        messages5[2] = decodeXor(toXorChars(""));
        messages5[3] = decodeXor(toXorChars(""));
        messages5[4] = decodeXor(toXorChars(""));
        messages5[5] = decodeXor(toXorChars(""));
        messages5[6] = decodeXor(toXorChars(""));
        messages5[7] = decodeXor(toXorChars(""));
        solutionKitIdOption = new GMUOption(decodeXor(toXorChars("")),
                decodeXor(toXorChars(""))) {
            static final long serialVersionUID = -7053254631682421072L;
            private static final String optionArgName = decodeXor(toXorChars(""));

            private static char[] toXorChars(String text) {
                char[] c = text.toCharArray();
                if(c.length < 2) {
                    c[0] ^= 13;
                }
                return c;
            }

            private static String decodeXor(final char[] c) {

                final int clen = c.length;

                for(int i = 0; i < clen; i++) {
                    c[i] ^= (i % 5) == 0 ? 85 : (i % 5) == 1 ? 34 : (i % 5) == 2 ? 61 : (i % 5) == 3 ? 25 : 13;
                }

                return (new String(c)).intern();
            }

            {
                setArgName(optionArgName);
                setArgs(1);
            }
        };
        instanceModifierDescription = decodeXor(toXorChars(""))
                + System.lineSeparator()
                + decodeXor(toXorChars(""));
        solutionKitSelectsDescription = decodeXor(toXorChars(""))
                + System.lineSeparator() + decodeXor(toXorChars(""));
    }
}
