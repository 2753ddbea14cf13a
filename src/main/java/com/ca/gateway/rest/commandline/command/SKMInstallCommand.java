package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.SolutionKitManagerResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements command line utility to install Solution Kit to the Gateway.
 */
public class SKMInstallCommand extends SKMCommand {

    private static final String skarFileOptionName;
    private static final String skarFileOptionLabel;
    private final Option skarFileOption = new GMUOption(messages[9], getSkarFileOptionDescription()) {
        {
            setArgName(getSkarFileOptionArgName());
            setArgs(1);
        }
        static final long serialVersionUID = 6905225205284632208L;
    };
    
    private String skarFilePath;
    
    protected String getSkarFileOptionDescription() {
        return messages[20];
    }
    
    protected String getSkarFileOptionArgName() {
        return messages[13];
    }

    private static final String instanceModifierOptionName;
    private static final String instanceModifierOptionLabel;
    private final Option instanceModifierOption = new GMUOption(messages[8], getInstanceModifierOptionDescription()) {
        {
            setArgName(getInstanceModifierOptionArgName());
            setArgs(1);
        }
        static final long serialVersionUID = -4609037590389660844L;
    };

    protected String instanceModifier;
    
    protected String getInstanceModifierOptionDescription() {
        return messages[16];
    }
    
    protected String getInstanceModifierOptionArgName() {
        return messages[17];
    }

    private static final String solutionKitSelectsOptionName;
    private static final String solutionKitSelectsOptionLabel;
    private final Option solutionKitSelectsOption = new GMUOption(messages[10], getSolutionKitSelectsOptionDescription()) {
        {
            setArgName(getSolutionKitSelectsOptionArgName());
            setArgs(Option.UNLIMITED_VALUES);
        }
        static final long serialVersionUID = -7386386426703543552L;
    };

    protected String[] solutionKitSelects = null;
    
    protected String getSolutionKitSelectsOptionDescription() {
        return messages[19];
    }
    
    protected String getSolutionKitSelectsOptionArgName() {
        return messages[6];
    }

    private static final String entityIdReplacesOptionName;
    private static final String entityIdReplacesOptionLabel;
    private final Option entityIdReplacesOption = new GMUOption(messages[11], getEntityIdReplacesOptionDescription()) {
        {
            setArgName(getEntityIdReplacesOptionArgName());
            setArgs(Option.UNLIMITED_VALUES);
        }
        static final long serialVersionUID = 4608379499781497120L;
    };

    protected String[] entityIdReplaces = null;
    
    protected String getEntityIdReplacesOptionDescription() {
        return messages[23];
    }
    
    protected String getEntityIdReplacesOptionArgName() {
        return messages[22];
    }

    private static final String addendumBundleOptionName;
    private static final String addendumBundleOptionLabel;
    private final Option addendumBundleOption = new GMUOption(messages[12], getAddendumBundleOptionDescription()) {
        {
            setArgName(getAddendumBundleOptionArgName());
            setArgs(1);
        }
        static final long serialVersionUID = 1296471111557302727L;
    };
    
    private String addendumBundlePath;
    
    protected String getAddendumBundleOptionDescription() {
        return messages[4];
    }
    
    protected String getAddendumBundleOptionArgName() {
        return messages[1];
    }
    
    private static final String parametersOptionName;
    private static final String parametersOptionLabel;
    private final Option parametersOption = new GMUOption("", null, true, getParametersOptionDescription()) {
        {
            setArgName(getParametersOptionArgName());
            setArgs(2);
            setValueSeparator('=');
        }
        static final long serialVersionUID = -5426251432944642665L;
    };
    
    protected Properties parameters = null;
    
    protected String getParametersOptionDescription() {
        return messages[2];
    }
    
    protected String getParametersOptionArgName() {
        return messages[3];
    }
    
    public SKMInstallCommand(APIApplication app) {
        super(app);
    }

    @Override
    public String getCommandLineName() {
        return messages[7];
    }
    
    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        options.addOption(skarFileOption);
        options.addOption(instanceModifierOption);
        options.addOption(entityIdReplacesOption);
        options.addOption(solutionKitSelectsOption);
        options.addOption(addendumBundleOption);
        options.addOption(parametersOption);
        return options;
    }

    @Override
    protected int getHelpCharWidth() {
        return 120;
    }

    @NotNull
    @Override
    protected CommandLineParser createCommandLineParser() {
        return new GnuParser();
    }

    @Override
    protected void init() {
        super.init();
        if (!hasOption(skarFileOption)) {
            throw new IllegalArgumentException(skarFileOption.getLongOpt() + messages[15]);
        }
        skarFilePath = getOptionValue(skarFileOption);
        instanceModifier = getOptionValue(instanceModifierOption);
        if (hasOption(instanceModifierOption) && instanceModifier == null) {
            throw new IllegalArgumentException(instanceModifierOption.getLongOpt() + messages[14]);
        }
        entityIdReplaces = getOptionValues(entityIdReplacesOption);
        solutionKitSelects = getOptionValues(solutionKitSelectsOption);
        parameters = getOptionProperties(parametersOption);
        addendumBundlePath = getOptionValue(addendumBundleOption);
    }

    @Override
    protected String getSuccessMessage() {
        return messages[18];
    }

    @Override
    protected String getCompleteMessage() {
        return messages[5];
    }

    @Override
    protected String getFailurePrefix() {
        return messages[21];
    }

    @Override
    protected void run(RESTManClient client) throws Exception {
        try (InputStream iStream = Files.newInputStream(Paths.get(skarFilePath));
             InputStream addendaStream = addendumBundlePath != null ? Files.newInputStream(Paths.get(addendumBundlePath)) : null) {
            processSkmResult(doRun(client, iStream, addendaStream));
        } catch (IOException ex) {
            throw new RuntimeException(messages[0] + ex.getMessage(), ex);
        }
    }

    @NotNull
    protected SolutionKitManagerResource.Result doRun(@NotNull RESTManClient client, @NotNull InputStream iStream, @Nullable InputStream addendaStream) {
        return client.getApiResource(SolutionKitManagerResource.class).install(
                iStream, instanceModifier, solutionKitSelects, entityIdReplaces, parameters, addendaStream);
    }
    
    // Restores an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeXor(final char[] array) {
        char[] out = array;
        for (int index = 0, len = out.length; index < len; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 21;
                    break;
            }
            out[index] ^= key;
        }
        return new String(out).intern();
    }
    
    private static char[] toXorChars(final String text) {
        char[] out = text.toCharArray();
        final int len = out.length;
        if (len < 2) {
            out[0] ^= 0x15;
        }
        return out;
    }
    
    static {
        skarFileOptionName = decodeXor(toXorChars(""));
        skarFileOptionLabel = decodeXor(toXorChars(""));
        instanceModifierOptionName = decodeXor(toXorChars(""));
        instanceModifierOptionLabel = decodeXor(toXorChars(""));
        solutionKitSelectsOptionName = decodeXor(toXorChars(""));
        solutionKitSelectsOptionLabel = decodeXor(toXorChars(""));
        entityIdReplacesOptionName = decodeXor(toXorChars(""));
        entityIdReplacesOptionLabel = decodeXor(toXorChars(""));
        addendumBundleOptionName = decodeXor(toXorChars(""));
        addendumBundleOptionLabel = decodeXor(toXorChars(""));
        parametersOptionName = decodeXor(toXorChars(""));
        parametersOptionLabel = decodeXor(toXorChars(""));
        String[] messageArray = new String[24];
        messageArray[8] = decodeXor(toXorChars(""));
        messageArray[9] = decodeXor(toXorChars(""));
        messageArray[10] = decodeXor(toXorChars(""));
        messageArray[11] = decodeXor(toXorChars(""));
        messageArray[12] = decodeXor(toXorChars(""));
        messageArray[13] = decodeXor(toXorChars(""));
        messageArray[14] = decodeXor(toXorChars(""));
        messageArray[15] = decodeXor(toXorChars(""));
        messageArray[16] = decodeXor(toXorChars(""));
        messageArray[17] = decodeXor(toXorChars(""));
        messageArray[18] = decodeXor(toXorChars(""));
        messageArray[19] = decodeXor(toXorChars(""));
        messageArray[20] = decodeXor(toXorChars(""));
        messageArray[21] = decodeXor(toXorChars(""));
        messageArray[23] = decodeXor(toXorChars(""));
        messageArray[22] = decodeXor(toXorChars(""));
        messageArray[6] = decodeXor(toXorChars(""));
        messageArray[7] = decodeXor(toXorChars(""));
        messageArray[4] = decodeXor(toXorChars(""));
        messageArray[5] = decodeXor(toXorChars(""));
        messageArray[2] = decodeXor(toXorChars(""));
        messageArray[3] = decodeXor(toXorChars(""));
        messageArray[0] = decodeXor(toXorChars(""));
        messageArray[1] = decodeXor(toXorChars(""));
        messages = messageArray;
    }
    
    private static final String[] messages;
}
