/*
 * Provides the upgrade command by reusing the install command's parsing of the kit file, instance
 * modifier, selects, entity-id replaces, parameters and addenda. It adds one required option, the
 * id of the kit to upgrade, and replaces the descriptions and argument names that the parent uses
 * for its instance-modifier and selects options. init runs the parent's init before checking the
 * id, and doRun then calls the resource's upgrade instead of install, using the fields set by both
 * init steps. All texts are XOR-decoded at class load with a five-value repeating key.
 */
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
    /**
     * Eight decoded texts, indexed by the getters and by init.
     */
    private static final String[] messages;
    /**
     * Set by init; doRun passes it to upgrade.
     */
    private String solutionKitId;

    public SKMUpgradeCommand(APIApplication application) {
        super(application);
    }

    @Override
    public String getCommandLineName() {
        return messages[5];
    }

    @Override
    protected String getInstanceModifierOptionDescription() {
        // Replaces the parent's help text for the instance-modifier option.
        return instanceModifierDescription;
    }

    @Override
    protected String getInstanceModifierOptionArgName() {
        return messages[7];
    }

    @Override
    protected String getSolutionKitSelectsOptionDescription() {
        return solutionKitSelectsDescription;
    }

    @Override
    protected String getSolutionKitSelectsOptionArgName() {
        return messages[0];
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        options.addOption(solutionKitIdOption);

        return options;
    }

    @Override
    protected int getHelpCharWidth() {
        // Help output is wrapped at 125 characters.
        return 125;
    }

    @Override
    protected void init() {
        // The parent's init runs first, so its option checks fail before the id check and its
        // fields are filled before doRun.
        super.init();
        if (hasOption(solutionKitIdOption)) {
            solutionKitId = getOptionValue(solutionKitIdOption);
            if (solutionKitId == null) {
                // A present option with no value gives the long option name plus a decoded suffix;
                // a missing option gives a separate message below.
                throw new IllegalArgumentException(solutionKitIdOption.getLongOpt() + messages[3]);
            }
        } else {
            throw new IllegalArgumentException(messages[2]);
        }
    }

    @Override
    protected String getSuccessMessage() {
        return messages[1];
    }

    @Override
    protected String getCompleteMessage() {
        return messages[4];
    }

    @Override
    protected String getFailurePrefix() {
        return messages[6];
    }

    @NotNull
    @Override
    protected SolutionKitManagerResource.Result doRun(@NotNull RESTManClient client, @NotNull InputStream solutionKitFile,
                                 @Nullable InputStream addendaStream) {

        SolutionKitManagerResource skm = client.getApiResource(SolutionKitManagerResource.class);
        // instanceModifier, solutionKitSelects, entityIdReplaces and parameters are inherited
        // fields filled by the parent's init. addendaStream may be null.
        return skm.upgrade(solutionKitFile, solutionKitId, instanceModifier, solutionKitSelects, entityIdReplaces, parameters, addendaStream);
    }

    /**
     * A one-char input first has its char XORed with 71 before decodeXor.
     */
    private static char[] toXorChars(String text) {
        char[] c = text.toCharArray();
        if(c.length < 2) {
            c[0] ^= 71;
        }
        return c;
    }

    /**
     * Uses the key sequence 95, 64, 38, 77, 71 by index mod 5, overwriting the array in place and
     * interning the result.
     */
    private static String decodeXor(final char[] c) {

        final int clen = c.length;

        for(int i = 0; i < clen; i++) {
            c[i] ^= (i % 5) == 0 ? 95 : (i % 5) == 1 ? 64 : (i % 5) == 2 ? 38 : (i % 5) == 3 ? 77 : 71;
        }

        return (new String(c)).intern();
    }

    static {
        upgradeNameText = decodeXor(toXorChars("*0A?&;%"));
        upgradeDescriptionText = decodeXor(toXorChars("\0120A?&;%Um&1`O#4+!J!\";`U\"+*4O\")\177+O9"));
        upgradeHelpText = decodeXor(toXorChars("\0120A?&;%Um37%\006$),4G!+:$\006>(35R$(1`M$3\177/@m37%\006*.)%Hm.;`R\"g+(Cm 66C#g9)J(`,`P(5,)I#"));
        upgradeArgText = decodeXor(toXorChars("\026\004"));
        messages = new String[8];
        messages[0] = decodeXor(toXorChars("\024\011r\022\016\033"));
        messages[1] = decodeXor(toXorChars("\014/J836/Hm,64\0068782G)\";n"));
        messages[2] = decodeXor(toXorChars("\013(Cm.;`I=36/Hm.,`T(6*)T(#"));
        messages[3] = decodeXor(toXorChars("\177.C(#,`Gm1>,S("));
        messages[4] = decodeXor(toXorChars("\014/J836/Hm,64\0068782G)\"\177&O#.,(C)"));
        messages[5] = decodeXor(toXorChars("*0A?&;%"));
        messages[6] = decodeXor(toXorChars("\014/J836/Hm,64\0068782G)\"\177&G$+:$"));
        messages[7] = decodeXor(toXorChars("\022\017b\004\001\026\005t"));
        // The id option takes exactly one argument and decodes its own texts with a separate key
        // sequence.
        solutionKitIdOption = new GMUOption(decodeXor(toXorChars("6$")),
                decodeXor(toXorChars("\026$\006\"!\1774N(g6.U9&3,C)g,/J836/Hm,64\0069(\1775V*5>$C"))) {
            static final long serialVersionUID = -7053254631682421072L;
            private static final String optionArgName = decodeXor(toXorChars("\034f"));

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
                    // Here index mod 5 selects 85, 34, 61, 25 or 13.
                    c[i] ^= (i % 5) == 0 ? 85 : (i % 5) == 1 ? 34 : (i % 5) == 2 ? 61 : (i % 5) == 3 ? 25 : 13;
                }

                return (new String(c)).intern();
            }

            {
                setArgName(optionArgName);
                setArgs(1);
            }
        };
        // Two decoded halves joined with the platform line separator, giving a two-line option
        // description in help.
        instanceModifierDescription = decodeXor(toXorChars("\026.U9&1#Cm*0$O+.:2\006\"!\1774N(g6.U9&3,C)g,/J836/Hm,64\0069(\1775V*5>$C"))
                + System.lineSeparator()
                + decodeXor(toXorChars("w4N(g*0A?&;%Bm40,S9.0.\006&.+`M(\"/3\006$3v"));
        // Built like the description above, and returned by
        // getSolutionKitSelectsOptionDescription.
        solutionKitSelectsDescription = decodeXor(toXorChars("\026$Um(9`R%\"\1773I!2+)I#g4)R>g6.\0069/:`@$+:`R\"g*0A?&;%"))
                + System.lineSeparator() + decodeXor(toXorChars("w!J!g((C#g1/H(g63\006*.)%Hd"));
    }
}
