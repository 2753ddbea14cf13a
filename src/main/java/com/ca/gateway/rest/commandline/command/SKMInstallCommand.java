/*
 * Defines a command-line command that installs a solution kit archive on the Gateway through the
 * REST management client. The options added in getOptions are parsed by inherited code. init then
 * copies their values into fields and rejects a missing archive path. run opens the archive and
 * optional addendum files and hands everything to doRun, whose result goes to processSkmResult.
 * All option names, help texts and messages come from the static messages array, which the static
 * block fills from encoded literals when the class loads, so it is ready before any instance field
 * initializer reads it.
 */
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
    /**
     * Field initializers run during construction, so these overridable description and
     * argument-name getters are called before a subclass's own fields are set. Overrides must
     * return values that do not depend on subclass instance state.
     */
    private final Option skarFileOption = new GMUOption(messages[9], getSkarFileOptionDescription()) {
        {
            setArgName(getSkarFileOptionArgName());
            // Takes exactly one value, the archive path read in init.
            setArgs(1);
        }
        static final long serialVersionUID = 6905225205284632208L;
    };
    
    /**
     * Set only by init, which fails first if the option is absent, so run can rely on it being
     * non-null once init has run.
     */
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

    /**
     * Stays null when the option is not given; doRun passes it to install unchanged.
     */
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
            // Accepts any number of values after the option, collected into solutionKitSelects.
            setArgs(Option.UNLIMITED_VALUES);
        }
        static final long serialVersionUID = -7386386426703543552L;
    };

    /**
     * Null until init runs; after that it holds whatever getOptionValues returned for this option.
     */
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
    
    /**
     * Null when the option is absent, which makes run skip opening a second stream.
     */
    private String addendumBundlePath;
    
    protected String getAddendumBundleOptionDescription() {
        return messages[4];
    }
    
    protected String getAddendumBundleOptionArgName() {
        return messages[1];
    }
    
    private static final String parametersOptionName;
    private static final String parametersOptionLabel;
    /**
     * Unlike the other options, built with an explicit empty first argument and the
     * parametersOptionName field rather than a messages entry.
     */
    private final Option parametersOption = new GMUOption("", parametersOptionName, true, getParametersOptionDescription()) {
        {
            setArgName(getParametersOptionArgName());
            setArgs(2);
            // With two values and '=' as separator, an argument such as key=value is split into a
            // key and a value, which init gathers into a Properties object via
            // getOptionProperties.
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
    
    /**
     * Extends the base option set rather than replacing it, so options defined by the parent
     * command stay available.
     */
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
        // The archive option is mandatory; without it the command stops here with an
        // IllegalArgumentException whose message starts with the option's long name.
        if (!hasOption(skarFileOption)) {
            throw new IllegalArgumentException(skarFileOption.getLongOpt() + messages[15]);
        }
        skarFilePath = getOptionValue(skarFileOption);
        instanceModifier = getOptionValue(instanceModifierOption);
        // Catches the option being present without a usable value, which would otherwise reach
        // install as null and look the same as an absent option.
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
        // Both streams are opened before doRun and closed automatically after processSkmResult
        // returns or throws. try-with-resources accepts a null addendum resource and simply does
        // not close it. If opening the addendum file fails, the archive stream already opened is
        // still closed.
        try (InputStream iStream = Files.newInputStream(Paths.get(skarFilePath));
             InputStream addendaStream = addendumBundlePath != null ? Files.newInputStream(Paths.get(addendumBundlePath)) : null) {
            processSkmResult(doRun(client, iStream, addendaStream));
        } catch (IOException ex) {
            // Any IOException, such as a NoSuchFileException for a wrong archive path, is rethrown
            // unchecked with a message prefix plus the original message, keeping the cause
            // attached.
            throw new RuntimeException(messages[0] + ex.getMessage(), ex);
        }
    }

    /**
     * Overridable step that performs the REST call. It reads the fields filled by init, so it must
     * only be called after init, and it passes addendaStream through even when null.
     */
    @NotNull
    protected SolutionKitManagerResource.Result doRun(@NotNull RESTManClient client, @NotNull InputStream iStream, @Nullable InputStream addendaStream) {
        return client.getApiResource(SolutionKitManagerResource.class).install(
                iStream, instanceModifier, solutionKitSelects, entityIdReplaces, parameters, addendaStream);
    }
    
    // Restores an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeXor(final char[] array) {
        // out aliases the argument, so the caller's array is changed in place; only the returned
        // String is used afterwards.
        char[] out = array;
        for (int index = 0, len = out.length; index < len; index++) {
            int key;
            // The key cycles through five values by position, so indexes 0, 5 and 10 share one key
            // and, for example, index 7 uses the case 2 key.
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
            // XOR is its own inverse, so applying the same key at the same position twice restores
            // the original character.
            out[index] ^= key;
        }
        // Interning makes equal results share one String instance, so identical encoded inputs
        // decoded in the static block yield the same object.
        return new String(out).intern();
    }
    
    /**
     * Converts a literal to a fresh char array for decodeXor; only a one-character text gets an
     * extra XOR of its first character with 0x15 before that.
     */
    private static char[] toXorChars(final String text) {
        char[] out = text.toCharArray();
        final int len = out.length;
        if (len < 2) {
            out[0] ^= 0x15;
        }
        return out;
    }
    
    static {
        // Runs once at class load; the name and label fields here and the messages entries below
        // are all produced by decodeXor.
        skarFileOptionName = decodeXor(toXorChars("\016XoM"));
        skarFileOptionLabel = decodeXor(toXorChars(";^o]a\001^m\010~\001E#N|\004T"));
        instanceModifierOptionName = decodeXor(toXorChars("\001_p\\t\006Rfez\014XeAp\032"));
        instanceModifierOptionLabel = decodeXor(toXorChars("!_p\\t\006Rf\010x\007UjN|\015C"));
        solutionKitSelectsOptionName = decodeXor(toXorChars("\033ToMv\034"));
        solutionKitSelectsOptionLabel = decodeXor(toXorChars(";ToMv\034Tg\010f\007]v\\|\007_#C|\034B"));
        entityIdReplacesOptionName = decodeXor(toXorChars("\015_wAa\021xgzp\030]bKp"));
        entityIdReplacesOptionLabel = decodeXor(toXorChars("-_wAa\021\021jL5\032TsDt\013TnM{\034B"));
        addendumBundleOptionName = decodeXor(toXorChars("\011UgM{\014Dnj`\006UoM"));
        addendumBundleOptionLabel = decodeXor(toXorChars(")UgM{\014Dn\010w\035_gDp"));
        parametersOptionName = decodeXor(toXorChars("\030PqIx\015EfZ"));
        parametersOptionLabel = decodeXor(toXorChars("8PqIx\015EfZf"));
        // Each of the 24 slots, index 0 through 23, is assigned below, in no particular order.
        String[] messageArray = new String[24];
        // Entries 8 to 12 decode the same literals as the option-name fields above, so through
        // interning each is the same object as the matching name field; entries 13 and 1 likewise
        // share one literal.
        messageArray[8] = decodeXor(toXorChars("\001_p\\t\006Rfez\014XeAp\032"));
        messageArray[9] = decodeXor(toXorChars("\016XoM"));
        messageArray[10] = decodeXor(toXorChars("\033ToMv\034"));
        messageArray[11] = decodeXor(toXorChars("\015_wAa\021xgzp\030]bKp"));
        messageArray[12] = decodeXor(toXorChars("\011UgM{\014Dnj`\006UoM"));
        messageArray[13] = decodeXor(toXorChars(".xOm"));
        messageArray[14] = decodeXor(toXorChars("H_fMq\033\021b\010c\011]vM"));
        messageArray[15] = decodeXor(toXorChars("HXp\010g\015@vAg\015U"));
        messageArray[16] = decodeXor(toXorChars("8CfN|\020\021w@t\034\021wMy\004B#\\}\001B#A{\033EbDyH^e\010a\000T#[z\004DwAz\006\021hAaOB#M{\034XwAp\033\021bXt\032E#Ng\007\\#Ga\000Tq\010|\006BwIy\004B"));
        messageArray[17] = decodeXor(toXorChars("%~GaS!tQ"));
        messageArray[18] = decodeXor(toXorChars(";^o]a\001^m\010~\001E#A{\033EbDy\015U-"));
        messageArray[19] = decodeXor(toXorChars("!Up\010z\016\021w@pHBlD`\034XlF5\003Xw[5\001_#\\}\015\021eAy\015\021wG5\001_p\\t\004]#\000t\004]#_}\015_#Fz\006T#AfHVj^p\006\030"));
        messageArray[20] = decodeXor(toXorChars(";^o]a\001^m\010~\001E#N|\004T#\000;\033ZbZ<HEl\010|\006BwIy\004"));
        messageArray[21] = decodeXor(toXorChars(";^o]a\001^m\010~\001E#A{\033EbDyHWbAy\015U"));
        messageArray[23] = decodeXor(toXorChars("-_wAa\021\021jL5\032TsDt\013TnM{\034B#GsHEkM5\001_p\\t\004]#J`\006UoM9HTbK}HPp\010Z$u\\aQR\013MmB7xG"));
        messageArray[22] = decodeXor(toXorChars("'}Gw\\,\0139fP?nJl"));
        messageArray[6] = decodeXor(toXorChars("#xWw\\,"));
        messageArray[7] = decodeXor(toXorChars("\001_p\\t\004]"));
        messageArray[4] = decodeXor(toXorChars("*DmLy\015\021eAy\015\021w@t\034\021bLq\033\021wG5\007C#Gc\015CqAq\015B#\\}\015\021pGy\035EjG{HZj\\2\033\021jFf\034PoD5\012DmLy\015"));
        messageArray[5] = decodeXor(toXorChars(";^o]a\001^m\010~\001E#A{\033EbDyHWjF|\033YfL"));
        messageArray[2] = decodeXor(toXorChars("8PqIx\015EfZ5\017XuM{HEl\010a\000T#[z\004DwAz\006\021hAaD\021b[5#tZ\025C)}Vm.HCfXp\011E#AaHWlZ5\005^qM"));
        messageArray[3] = decodeXor(toXorChars("#tZ\025C)}Vm"));
        messageArray[0] = decodeXor(toXorChars("+PmFz\034\021qMt\014\021w@pHBlD`\034XlF5\003Xw\010s\001]f\0225"));
        messageArray[1] = decodeXor(toXorChars(".xOm"));
        // Published last, after every slot is filled, so anything reading messages after class
        // initialization sees the complete table.
        messages = messageArray;
    }
    
    private static final String[] messages;
}
