/*
 * Imports a bundle of gateway entities through a REST management client, from either a single
 * bundle file or an exploded directory of per-entity files. The command-line options are
 * registered by getOptions, read into fields by init, and used by run, so init must finish before
 * run. run resolves or creates the target folder, loads the bundle, and optionally rejects it if
 * template references remain. It then points root or external folder mappings at the target folder
 * and imports the bundle. It writes any returned mapping reference to the output file and throws
 * IllegalArgumentException unless the import reports HTTP 200 with a mapping reference.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.DependencyListMO;
import com.ca.gateway.rest.api.DependencyMO;
import com.ca.gateway.rest.api.FileUtils;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;
import com.ca.gateway.rest.api.PolicyType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.StringPropertyType;
import com.ca.gateway.rest.api.Template;
import com.ca.gateway.rest.api.XmlUtils;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.BundleResource;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;
import com.ca.gateway.rest.api.resource.impl.PolicyEntityResource;
import com.ca.gateway.rest.api.resource.impl.ServiceEntityResource;
import com.ca.gateway.rest.api.response.ResponseParser;
import com.ca.gateway.rest.api.response.RestmanResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Command that pushes a bundle into the gateway; the option objects below define its command line,
 * and the String fields cache their parsed values for run and the loaders.
 */
public class MigrateInCommand extends MigrateCommand {
    /**
     * Logger shared by every step of the import; warnings are logged before each failure message
     * is thrown.
     */
    private static final Logger LOG = Logger.getLogger(MigrateInCommand.class.getName());
    private static final String EMPTY_STRING = "";

    /**
     * Message and option texts, built once at class initialization by passing each literal through
     * this class's prepare and then decode; the code refers to them only by index, so reordering
     * the array changes which text each call site prints.
     */
    private static final String[] STRINGS = {decode(prepare(">92i'\016i\"`6K,8|:\037 3{s\037!7|s\0161?{'K&8('\003,vo2\037,!i*K(:z6\012-/")), decode(prepare("\"$&g!\037i3~6\005i?ns\037,;x?\012=3(!\016/3z6\005*3{s\012;3(?\016/\"(:\005i\"`6K+#f7\007,")), decode(prepare("\011<8l?\016")),
            decode(prepare("\006(&x:\005.%")), decode(prepare(";;9x6\031=?m K/?d6K=>i'K!9d7\030i\"`6K?7d&\016:vg5K=>ms\011<8l?\016n%('\016$&d2\037,vz6\015,$m=\010,%")), decode(prepare("\004?3z$\031 \"m")), decode(prepare("\037($o6\037\0179d7\016;")),
            decode(prepare(")<8l?\016i0a?\016i9zs\017 $m0\037&$qs\011<8l?\016i\"gs\002$&g!\037")), decode(prepare("\016'\"z*")), decode(prepare("\004<\"x&\037")), decode(prepare("- :ms\005(;m\177K 8(2K-?z6\010=9z*K+#f7\007,q{s\031,0m!\016'5m K/9d7\016;z(<\015i\"`6K,8|!\022i\"gs\002$&g!\037i!a'\003i?| K-3x6\005-3f0\002,%(2\005-va'\030i0g?\017,$")),
            decode(prepare("-&:l6\031i&i'\003i9fs\037!3(4\012=3\1772\022i\"`2\037i\"`6K ;x<\031=v|2\031.3| Gi5`6\010\"3ls\036':m \030i%c:\033\0179d7\016;\025`6\010\"va K.?~6\005")), decode(prepare("-&:l6\031i&i'\003i9fs\037!3(4\012=3\1772\022i\"gs\002$&g!\037i?f'\004rve:\030:?f4K/9d7\016;%(2\031,vk!\016(\"m7")), decode(prepare("\033;9x6\031=?m ")), decode(prepare("&(&x:\005.%(5\002%3($\003&%ms\006(&x:\005.%(<\035,$z:\017,v|;\004:3(<\015i\"`6K+#f7\007,")),
            decode(prepare("- :ms\037&v\177!\002=3('\003,va>\033&$|t\030i;i#\033 8os\031,%}?\037:v|<")), decode(prepare("\030\"?x\025\004%2m!(!3k8")), decode(prepare("\005&\000i?\002-7|6")), decode(prepare("8\"?xs\037!3(4\012=3\1772\022n%(0\003,5cs\004/v|;\016i\"i!\014,\"(5\004%2m!Ka\"i8\016:vis\035(:}6Gi%}0\003i7{s\037;#mz")),
            decode(prepare("\037($o6\037\0317|;")), decode(prepare("\006(&x:\005.%&+\006%")), decode(prepare("E1;d")), decode(prepare("%&\"(2\005i3f'\002=/2s")),
            decode(prepare("\033&:a0\002,%")), decode(prepare("((8f<\037i$m2\017i\"`6K9$g#\016;\"a6\030i0a?\016sv")), decode(prepare("E1;d")), decode(prepare(".'\"z*K'9|s\015&#f7Qi")),
            decode(prepare("Qi")), decode(prepare("\017,&m=\017,8k:\016:xp>\007")), decode(prepare("((8f<\037i$m2\017i\"`6K/9d7\016;v")), decode(prepare("((8f<\037i2m'\016$&d2\037 ,ms\037!3(7\002;3k'\004;/(1\036'2d6K&0('\003,vm=\037;/(")),
            decode(prepare("\031,0m!\016'5m ")), decode(prepare("((8f<\037i$m2\017i\"`6K/9d7\016;v")), decode(prepare("?,;x?\012=3(!\016/3z6\005*3{s\007,0|iK")), decode(prepare("Qi\"m>\033%7|6K;3n6\031,8k6\030i7z6K%3n'K 8('\003,vj&\005-:mi")),
            decode(prepare("((8f<\037i?e#\004;\"($\002=>(<\035,$\177!\002=3")), decode(prepare("((8f<\037i?e#\004;\"")), decode(prepare("%&\"(2\005i3f'\002=/2s")), decode(prepare("E1;d")),
            decode(prepare("K 8(")), decode(prepare(">'=f<\034'vm=\037 \"qs\0370&ms")), decode(prepare("&(&x:\005.v|;\016i0g?\017,$(")), decode(prepare("&(&J*")),
            decode(prepare("&(&\\<")), decode(prepare("K=9('\003,v|2\031.3|s\015&:l6\031i")), decode(prepare("((8f<\037i!z:\037,v|;\016i;i#\033 8os\031,%}?\037:l(")), decode(prepare("&(&x:\005.vz6\030<:| K>$a'\037,8('\004i")),
            decode(prepare("-\006\032L\0269")), decode(prepare("8, m!\012%vn<\007-3z K$7|0\003i\"`6K=7z4\016=vx2\037!l(")), decode(prepare("?!3(1\036'2d6K&&|:\004'va K;3y&\002;3l")), decode(prepare("?!3(<\036=&}'K&&|:\004'va K;3y&\002;3l")),
            decode(prepare("((8f<\037i$m2\017i\"`6K+#f7\007,v")), decode(prepare("((8f<\037i$m2\017i\"`6K9$g#\016;\"a6\030i0a?\016sv")), decode(prepare("Qi")), decode(prepare("((8f<\037i$m2\017i\"`6K-?z6\010=9z*K+#f7\007,v")),
            decode(prepare("Qi")), decode(prepare("((8f<\037i$m2\017i\"`6K+#f7\007,v")), decode(prepare("Qi")), decode(prepare("((8f<\037i2m'\016$&d2\037 ,ms\037!3(1\036'2d6Qi")),
            decode(prepare("\006 1z2\037,\037f")), decode(prepare("\"$&g!\037i!a'\003i9~6\031>$a'\016i$m5\036:3liK=3e#\007(\"ms\031,0m!\016'5m K($ms\007,0|s\002'v|;\016i4}=\017%3")), decode(prepare("\"$&g!\037i$m5\036:3liK=3e#\007(\"ms\031,0m!\016'5m K($ms\007,0|s\002'v|;\016i4}=\017%3")), decode(prepare(")<8l?\016i?e#\004;\"m7E")),
            decode(prepare("Qi")), decode(prepare("?!3(:\00699z'K(8{$\016;3ls\005&ve2\0339?f4K;3{&\007=%")), decode(prepare("?!3(4\012=3\1772\022i7f \034,$m7K'9(>\0129&a=\014i$m \036%\"{}")), decode(prepare("\"$&g!\037i!a'\003i9~6\031>$a'\016i0i:\007,2")),
            decode(prepare("\"$&g!\037i0i:\007,2")), decode(prepare(")<8l?\016i?e#\004;\"m7Pi3p:\030=?f4K,8|:\037 3{s\03692i'\016-x")), decode(prepare("?($o6\037i0g?\017,$(:\017svsc\026")), decode(prepare("-\006\032L\0269")),
            decode(prepare("(;3i'\002'1('\003,v|2\031.3|s\015&:l6\031i&i'\003")), decode(prepare("-\006\032L\0269"))};

    /**
     * Path given by the directory option; loadBundle treats it as an exploded directory when
     * Files.isDirectory is true, otherwise as a single bundle file.
     */
    private String sourcePath;
    /**
     * Optional entry file name, resolved under the references folder; when set, only the entry,
     * its parent folder and its transitive dependencies are imported.
     */
    private String entryFileName;
    /**
     * Boxed flag set from option presence in init; run and importBundle unbox it, so it must be
     * assigned before either runs.
     */
    private Boolean overwrite;
    /**
     * Inverted before it reaches importBundle, where it becomes the folder-check argument.
     */
    private Boolean skipFolderCheck;
    /**
     * Value of the target option, passed unchanged to the bundle import; it is separate from
     * targetPath, which drives folder lookup and creation.
     */
    private String targetFolderPath;
    private String mappingsFile;
    private String propertiesFile;
    private String outputFile;
    /**
     * True unless the no-validate option is present; it gates the template-reference check in run.
     */
    private boolean validateTemplates;
    /**
     * Folder path used by resolveTargetFolderId: null means no retargeting, an empty string means
     * the root folder, and anything else is looked up or created.
     */
    private String targetPath;

    /**
     * Required option naming the bundle source; the anonymous subclass gives it an argument name
     * computed by its own private prepare/decode pair, which use keys independent of the outer
     * class.
     */
    private GMUOption directoryOption = new GMUOption(EMPTY_STRING, STRINGS[2], true, STRINGS[7]){
        private static final String argName;

        static {
            // Computed once when the anonymous class is initialized, before the instance
            // initializer below reads it.
            argName = decode(prepare("3{9&"));
        }

        // Option objects are Serializable, so each anonymous subclass declares its own version id.
        private static final long serialVersionUID = -8472632868383322113L;

        {
            // Instance initializer runs for each construction of this option and applies the
            // precomputed argument name.
            setArgName(argName);
        }

        // Applies an extra XOR with 0x29 to a one-character input only; longer inputs pass through
        // unchanged, and the input must hold at least one character.
        private static char[] prepare(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x29;
            }
            return chars;
        }

        // XORs each character with a key picked by its position modulo 5 (99, 58, 109, 110, 41 in
        // turn), modifying the array in place, and returns the interned result.
        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 58;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 110;
                        break;
                    default:
                        key = 41;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    };
    /**
     * Optional entry-file option; setArgs(1) below makes it take exactly one value.
     */
    private GMUOption entryOption = new GMUOption(STRINGS[8], STRINGS[10]){
        private static final String argName;

        static {
            argName = decode(prepare("`\027\014O"));
        }

        private static final long serialVersionUID = -720879603464205920L;

        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] prepare(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x78;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 64;
                        break;
                    case 3:
                        key = 10;
                        break;
                    default:
                        key = 120;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }};
    /**
     * Optional mappings-override file; both loadBundle and loadBundleFromDirectory apply it on top
     * of the bundle's own mappings.
     */
    private GMUOption mappingsOption = new GMUOption(STRINGS[3], STRINGS[14]){
        private static final String argName;

        static {
            argName = decode(prepare("/t18"));
        }

        private static final long serialVersionUID = 7018250802593777428L;

        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] prepare(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x4a;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 105;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 125;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 74;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }};
    /**
     * Optional properties file; when present, each source document is detemplatized with these
     * properties before it is unmarshalled.
     */
    private GMUOption propertiesOption = new GMUOption(STRINGS[13], STRINGS[4]){
        private static final String argName;

        static {
            argName = decode(prepare("\037~#\\"));
        }

        private static final long serialVersionUID = -1328790635340922598L;

        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] prepare(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x59;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 111;
                        break;
                    case 3:
                        key = 25;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }};
    /**
     * Flag option with no argument; only its presence is read.
     */
    private GMUOption overwriteOption = new GMUOption(STRINGS[5], STRINGS[0]);
    /**
     * Target folder option whose single value is forwarded unchanged to the bundle import.
     */
    private GMUOption targetOption = new GMUOption(STRINGS[6], STRINGS[11]){
        private static final String argName;

        static {
            argName = decode(prepare("t(]#"));
        }

        private static final long serialVersionUID = -7278173936395546957L;

        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] prepare(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x17;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 105;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }};

    /**
     * Declared with an argument, yet init only tests its presence.
     */
    private GMUOption skipFolderCheckOption = new GMUOption(EMPTY_STRING, STRINGS[16], true, STRINGS[18]);
    /**
     * Required option naming the file that receives the mapping reference returned by the import.
     */
    private GMUOption outputOption = new GMUOption(EMPTY_STRING, STRINGS[9], true, STRINGS[15]){
        private static final String argName;

        static {
            argName = decode(prepare("!\"C{"));
        }

        private static final long serialVersionUID = 958964971307719496L;

        {
            setArgName(argName);
        }

        private static char[] prepare(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x57;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 107;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 62;
                        break;
                    default:
                        key = 87;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }};
    /**
     * Presence of this flag turns off the template-reference check in run.
     */
    private GMUOption noValidateOption = new GMUOption(STRINGS[17], STRINGS[1]);

    /**
     * Option whose value becomes targetPath, the folder path that resolveTargetFolderId finds or
     * creates.
     */
    private GMUOption targetPathOption = new GMUOption(STRINGS[19], STRINGS[12]){
        private static final String argName;

        static {
            argName = decode(prepare("\006\026^F"));
        }

        private static final long serialVersionUID = -3674052418890336952L;

        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] prepare(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0xe;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 86;
                        break;
                    case 1:
                        key = 87;
                        break;
                    case 2:
                        key = 10;
                        break;
                    case 3:
                        key = 14;
                        break;
                    default:
                        key = 14;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    };

    /**
     * The application is handed to the superclass unchanged.
     */
    public MigrateInCommand(APIApplication application) {
        super(application);
    }

    @Override
    public String getCommandLineName() {
        // Name under which this command is invoked.
        return STRINGS[59];
    }

    @Override
    protected Options getOptions() {
        // Extends the inherited option set; the two encryption passphrase options are inherited
        // fields but are registered here.
        Options options = super.getOptions();
        options.addOption(directoryOption);
        options.addOption(entryOption);
        options.addOption(overwriteOption);
        options.addOption(targetOption);
        options.addOption(skipFolderCheckOption);
        options.addOption(mappingsOption);
        options.addOption(propertiesOption);
        options.addOption(outputOption);
        options.addOption(noValidateOption);
        options.addOption(encryptionPassphraseOpt);
        options.addOption(plaintextEncryptionPassphraseOpt);
        options.addOption(targetPathOption);

        return options;
    }

    @Override
    protected void init() {

        // Runs the inherited initialization before this command reads its own option values.
        super.init();

        // A missing source is rejected immediately with the message at STRINGS[49], before any
        // other option is read.
        if (hasOption(directoryOption)) {
            sourcePath = getOptionValue(directoryOption);
        } else {
            throw new IllegalArgumentException(STRINGS[49]);
        }

        entryFileName = getOptionValue(entryOption);
        // Flag options become booleans purely by presence, so all three fields are non-null after
        // init.
        overwrite = hasOption(overwriteOption);
        skipFolderCheck = hasOption(skipFolderCheckOption);
        targetFolderPath = getOptionValue(targetOption);
        mappingsFile = getOptionValue(mappingsOption);
        propertiesFile = getOptionValue(propertiesOption);
        validateTemplates = !hasOption(noValidateOption);
        // A missing output file is rejected with the message at STRINGS[50].
        if (hasOption(outputOption)) {
            outputFile = getOptionValue(outputOption);
        } else {
            throw new IllegalArgumentException(STRINGS[50]);
        }
        // Reads the passphrase from either inherited option with no default; only a non-null
        // result replaces the inherited encryptionPassphrase, stored Base64-encoded.
        String passphrase = getPassword(encryptionPassphraseOpt, plaintextEncryptionPassphraseOpt, null);
        if (passphrase != null) {
            encryptionPassphrase = encodeBase64(passphrase);
        }



        targetPath = getOptionValue(targetPathOption);
    }

    @Override
    public void run(RESTManClient client) throws Exception {

        // The target folder is resolved, and possibly created on the gateway, before the bundle is
        // loaded or validated, so a later failure leaves any newly created folders in place.
        String targetFolderId = resolveTargetFolderId(client);
        Bundle bundle = loadBundle(client);

        // The rejection message depends on the overwrite flag; the offending references have
        // already been printed by hasTemplateReferences.
        if (validateTemplates && hasTemplateReferences(bundle)) {
            String msg = overwrite ? STRINGS[60]
                    : STRINGS[61];
            LOG.warning(msg);
            throw new IllegalArgumentException(msg);
        }

        // Mutates the loaded bundle's mappings in place; it does nothing when targetFolderId is
        // null.
        retargetMappings(targetFolderId, bundle);

        final BundleResource.BundleImportResult result = importBundle(bundle, client);

        // The method returns normally only on this path, when a mapping reference came back and
        // the status is 200; every other combination falls through to the exception at the end.
        if (result.mappingReference != null) {
            // A failed mapping produced a reference item.
            writeReference(result.mappingReference);
            if (result.status.getStatusCode() == HttpURLConnection.HTTP_OK) {
                out.println(overwrite ? STRINGS[68] : STRINGS[62]);
                return;
            }
        } else {
            LOG.warning(STRINGS[64]);
            out.println(STRINGS[65]);
        }

        // Builds the failure text: an overwrite-dependent prefix, and for a non-200 status the
        // reason phrase plus any error detail parsed from the raw response body.
        StringBuilder sb = new StringBuilder(overwrite ? STRINGS[66] : STRINGS[67]);
        if (result.status.getStatusCode() != HttpURLConnection.HTTP_OK) {
            sb.append(STRINGS[63]).append(result.status.getReasonPhrase());

            final String detail = new ResponseParser().parseErrorDetail(result.responseStr);
            if (detail != null) {
                sb.append(' ').append(detail);
            }
        }
        String message = sb.toString();
        LOG.warning(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * This function will create link in the bundle Mappings to the Rest Managment Target Folder specified in the parameter.
     *
     * @param targetFolderId id of the target folder.
     * @param bundle bundle Object we will modify.
     */
    private void retargetMappings(String targetFolderId, Bundle bundle) {

        // Without a target folder id the mappings stay as loaded.
        if (targetFolderId != null) {
            final List<ItemReferenceType> items = bundle.getReferences().getItem();
            final Map<String, ItemReferenceType> refMap = new HashMap<>();
            for (ItemReferenceType item : items) {
                // Indexes the bundle's references by id so that mappings can be told apart: those
                // pointing at folders shipped in the bundle versus those that are not.
                refMap.put(item.getId(), item);
            }
            final List<MappingType> mappingList = bundle.getMappings().getMapping();

            for (MappingType mapping : mappingList) {
                final String srcId = mapping.getSrcId();
                // target folder is currently only useful for Folder mappings
                if (!mapping.getType().equals(FolderEntityResource.itemType) ||
                        (!srcId.equals(FolderEntityResource.rootFolderID) && refMap.containsKey(srcId)))
                    continue;
                else {
                    // Reached for folder mappings whose source is the root folder or a folder
                    // absent from the bundle's references. For example, if folder X is in the
                    // bundle but its parent P is not, P's mapping is pointed at the target and X's
                    // is kept.
                    LOG.log(Level.FINE, STRINGS[41] + srcId + STRINGS[44] + targetFolderId);
                    mapping.setTargetId(targetFolderId);
                    // Removes two property entries from the retargeted mapping's properties, after
                    // its target id has been set.
                    removePropertyEntry(STRINGS[43], mapping.getProperties());
                    removePropertyEntry(STRINGS[42], mapping.getProperties());
                }
            }
        }
    }

    /**
     * Resolves the id of the target folder, creating the folder path if it does not exist.
     *
     * @param client client used to run the REST request.
     * @return id of the target folder, or null when no target path is given.
     */
    private String resolveTargetFolderId(RESTManClient client) {

        String folderId = null;
        // A null targetPath enters this branch but skips the inner block, so null is returned;
        // only an empty string takes the else branch and yields the root folder id.
        if (targetPath == null || !targetPath.equals(EMPTY_STRING)){
            if (targetPath != null) {

                FolderEntityResource folderEntityResource = (FolderEntityResource) client.getApiEntityResource(FolderType.class);
                // Fetches the folder tree from the root; the path elements are then matched
                // against it by name.
                ItemNode tree = folderEntityResource.getPaletteTree(FolderEntityResource.rootFolderID, null, true);

                String[] folderPath = PathUtils.getPathElements(targetPath);
                List<ItemNode> found = ItemNode.findNodeByPath(tree, folderPath, STRINGS[47]);
                // Exactly one match gives its id, no match creates the missing folders, and
                // several matches abort with the count appended to the message.
                if (found.size() == 1) {
                    folderId = found.get(0).getId();
                } else if (found.size() < 1) {
                    folderId = ensureFolderPath(folderEntityResource, targetPath, folderPath);
                } else {
                    throw new RuntimeException(STRINGS[48] + found.size());
                }
            }
        } else {
            return FolderEntityResource.rootFolderID;
        }

        return folderId;
    }


    private boolean hasTemplateReferences(Bundle bundle) throws Exception {

        // Marshals the bundle to a DOM document so that the template checker can scan the same XML
        // that would be sent.
        final Document document = ManagedObjectUtils.write(ManagedObjectUtils.objectFactory.createBundle(bundle));

        List<String> result = Template.checkTemplateReferences(document);
        // A non-empty result prints an overwrite-dependent header, then each found reference on
        // its own line, and logs the whole list before reporting true.
        if (!result.isEmpty()) {
            out.println((overwrite ? STRINGS[35] : STRINGS[36]) +
                    STRINGS[34]);

            for (String s : result) {
                out.println(s);
            }

            LOG.warning(STRINGS[33] + Arrays.toString(result.toArray()));
            return true;
        } else {
            return false;
        }
    }

    private void writeReference(@NotNull ItemReferenceType reference) {

        // Wraps the reference in a JAXB element so that it prints as a complete XML item.
        final JAXBElement<ItemReferenceType> element = ManagedObjectUtils.objectFactory.createItem(reference);

        OutputStream outputStream = null;
        try {
            // Files.newOutputStream with no options creates the file or truncates an existing one.
            outputStream = Files.newOutputStream(Paths.get(outputFile));
            ManagedObjectUtils.printXML(element, outputStream);
            out.println(STRINGS[46] + outputFile);
        } catch (TransformerException | IOException e) {
            // Transformer and I/O failures are rethrown unchecked, with the cause kept; the stream
            // is closed in the finally block in every case.
            throw new RuntimeException(STRINGS[45] + e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(outputStream);
        }

    }

    private Bundle loadBundle(RESTManClient client) {

        Bundle bundle;

        final Path source = Paths.get(sourcePath);

        // A directory source is assembled file by file; any exception from that path is wrapped
        // with the source path in the message.
        if (Files.isDirectory(source)) {
            try {
                bundle = loadBundleFromDirectory(source, client);
            } catch (Exception e) {
                throw new RuntimeException(STRINGS[54] + sourcePath + STRINGS[53] + e.getMessage(), e);
            }
        } else {
            try {

                // With a properties file, the single bundle file is parsed to DOM, placeholders
                // are replaced, and the result is then unmarshalled; without one, it is
                // unmarshalled straight from the stream.
                if (propertiesFile != null) {
                    try (InputStream propertiesStream = Files.newInputStream(Paths.get(propertiesFile))) {

                        final Properties properties = new Properties();
                        properties.load(propertiesStream);
                        try {
                            final Document document = XmlUtils.getDocument(Files.newInputStream(source));
                            Template.detemplatize(document, properties);
                            bundle = (Bundle) ManagedObjectUtils.unmarshal(Bundle.class, new DOMSource(document));
                        } catch (IOException e) {
                            // This wrapper is thrown inside the outer try, so the catch
                            // (Exception) below catches it and wraps it again with the message at
                            // STRINGS[58].
                            throw new RuntimeException(STRINGS[56] + sourcePath + STRINGS[57] + e.getMessage(), e);
                        }
                    } catch (IOException e) {
                        // Covers failures opening or loading the properties file itself.
                        throw new RuntimeException(STRINGS[52] + e.getMessage(), e);
                    } catch (Exception e) {
                        throw new RuntimeException(STRINGS[58] + e.getMessage(), e);
                    }

                } else {
                    try (InputStream bundleStream = Files.newInputStream(source)) {
                        bundle = (Bundle) ManagedObjectUtils.unmarshal(Bundle.class, new StreamSource(bundleStream));
                    }
                }

                // Override mappings are merged into the bundle's own mapping list; in this
                // single-file branch they are applied after the bundle is loaded.
                if (mappingsFile != null) {
                    final Path mappingsPath = Paths.get(mappingsFile);
                    MappingsType overrideMappings;
                    try (InputStream mappingsStream = Files.newInputStream(mappingsPath)) {
                        overrideMappings = (MappingsType) ManagedObjectUtils.unmarshal(MappingsType.class, new StreamSource(mappingsStream));
                    }

                    ManageMappingsCommand.overrideMappings(bundle.getMappings().getMapping(), overrideMappings);

                }

            } catch (IOException e) {
                // Catches I/O failures from the branch without properties and from reading the
                // mappings override.
                throw new RuntimeException(STRINGS[51] + sourcePath + STRINGS[55] + e.getMessage(), e);
            }
        }

        return bundle;
    }

    private Bundle loadBundleFromDirectory(Path source, RESTManClient client) throws Exception {
        final Bundle bundle = ManagedObjectUtils.objectFactory.createBundle();
        // A directory source must contain a mappings file at this fixed name; opening it throws if
        // it is missing. The references and default-policy folders are resolved against the same
        // root.
        final Path mappingsPath = source.resolve(STRINGS[20]);
        final MappingsType mappings;
        try (InputStream mappingsStream = Files.newInputStream(mappingsPath)) {
            mappings = (MappingsType) ManagedObjectUtils.unmarshal(MappingsType.class, new StreamSource(mappingsStream));
        }
        final Path references = source.resolve(STRINGS[31]);
        final Path defaultPolicyPath = source.resolve(STRINGS[23]);

        List<ItemReferenceType> includedReferences = new ArrayList<>();

        // With properties, every matching file in both folders is detemplatized before conversion;
        // without them, loadReferences reads the folders directly.
        if (propertiesFile != null) {

            Properties properties = new Properties();
            try (InputStream propertiesStream = Files.newInputStream(Paths.get(propertiesFile))) {
                properties.load(propertiesStream);
            } catch (IOException e) {
                throw new RuntimeException(STRINGS[24] + e.getMessage(), e);
            }
            List<Path> paths;
            try {
                // Gathers files from the references folder and then the default-policy folder,
                // each with its own filter string, into one list in that order.
                paths = FileUtils.getAllPathsFromFolder(references, STRINGS[21]);
                paths.addAll(FileUtils.getAllPathsFromFolder(defaultPolicyPath, STRINGS[25]));
            } catch (FileSystemException e) {
                LOG.log(Level.INFO, STRINGS[32] + e.getFile(), e);
                // A file-system failure is logged with its cause at INFO, then rethrown carrying
                // only the offending file name.
                throw new RuntimeException(STRINGS[29] + e.getFile());
            }
            for (Path path : paths) {
                final Document document = XmlUtils.getDocument(Files.newInputStream(path));
                try {
                    Template.detemplatize(document, properties);
                } catch (Exception e) {
                    throw new RuntimeException(STRINGS[30] + entryFileName + STRINGS[27] + e.getMessage(), e);
                }
                JAXBElement<?> element = (JAXBElement<?>) ManagedObjectUtils.unmarshal(new DOMSource(document));
                final ItemReferenceType item = toReferenceItem(element, client);
                // Any file whose root value is not a managed object stops the whole load with its
                // path.
                if (item == null) {
                    throw new RuntimeException(STRINGS[22] + path);
                }
                includedReferences.add(item);
            }
        } else {
            includedReferences.addAll(loadReferences(references, client));
            includedReferences.addAll(loadReferences(defaultPolicyPath, client));
        }
        List<String> filteredIds = new ArrayList<>();
        // Entry filtering needs a dependency list file in the source directory and an entry file
        // that exists under the references folder.
        if (entryFileName != null) {

            final Path dependenciesPath = source.resolve(STRINGS[28]);
            DependencyListMO deps;
            try (InputStream dependenciesStream = Files.newInputStream(dependenciesPath)) {
                deps = (DependencyListMO)
                    ManagedObjectUtils.unmarshal(DependencyListMO.class, new StreamSource(dependenciesStream));
            }
            final Path entryFilePath = references.resolve(entryFileName);
            if (!Files.exists(entryFilePath)) {
                throw new IllegalArgumentException(STRINGS[26] + entryFilePath);
            }
            // Records the entry's parent folder key and returns the entry's own key, which
            // collectDependencies then expands.
            final String entryId = resolveReferenceId(entryFilePath, filteredIds);
            collectDependencies(entryId, deps, filteredIds);
        }

        // Keys are item type concatenated with id, for example type T and id 42 give T42.
        // filteredIds is non-empty exactly when an entry file was given, since collectDependencies
        // always adds the entry key.
        if (!filteredIds.isEmpty()){
            includedReferences = includedReferences.stream()
                    .filter((i) -> filteredIds.contains(i.getType() + i.getId()))
                    .collect(Collectors.toList());
        }

        final Bundle.References bundleReferences = ManagedObjectUtils.objectFactory.createBundleReferences();
        bundleReferences.getItem().addAll(includedReferences);
        bundle.setReferences(bundleReferences);

       // This is the live mapping list of the unmarshalled mappings, so the override below edits
       // it directly.
       List<MappingType> maps = mappings.getMapping();

        if (mappingsFile != null) {
            final Path mappingsOverridePath = Paths.get(mappingsFile);
            MappingsType overrideMappings;
            try (InputStream mappingsStream = Files.newInputStream(mappingsOverridePath)) {
                overrideMappings = (MappingsType) ManagedObjectUtils.unmarshal(MappingsType.class, new StreamSource(mappingsStream));
            }

            // Overrides are applied before filtering, so override entries for items outside the
            // entry's dependency set are dropped as well.
            ManageMappingsCommand.overrideMappings(maps, overrideMappings);
        }

        if( !filteredIds.isEmpty()){

            // Mappings are matched on type plus source id, the same key form used for references.
            maps = maps.stream()
                    .filter((e) -> filteredIds.contains(e.getType() + e.getSrcId()))
                    .collect(Collectors.toList());
        }

        // The bundle receives fresh References and Mappings containers holding only the kept
        // items.
        final Bundle.Mappings bundleMappings = ManagedObjectUtils.objectFactory.createBundleMappings();
        bundleMappings.getMapping().addAll(maps);
        bundle.setMappings(bundleMappings);
        return bundle;

    }

    private void collectDependencies(String typeId, DependencyListMO deps, List<String> filteredIds) {
        // Maps each listed item's key to its direct dependencies, or null when it has none; for
        // duplicate keys, the later entry wins.
        Map<String, List<DependencyMO>> dependenciesById = new HashMap<>();
        List<DependencyMO> dependencies = deps.getDependencies().getDependency();

        for(DependencyMO entry : dependencies){
            final String id = entry.getType() + entry.getId();
            dependenciesById.put(id, entry.getDependencies() == null ? null : entry.getDependencies().getDependency());
        }
        // The root key is added before the walk, so it is always in the result even with no
        // dependencies.
        filteredIds.add(typeId);
        visitDependencies(dependenciesById, filteredIds, typeId);
    }

    /**
     * Depth-first walk; a key is added before its own children are visited, so cycles end at the
     * contains check instead of recursing forever.
     */
    private void visitDependencies(Map<String, List<DependencyMO>> dependenciesById, List<String> filteredIds, String currentId) {

        // Dependencies that have no top-level entry of their own in the list end the walk at that
        // branch.
        List<DependencyMO> entries = dependenciesById.get(currentId);
        if( entries == null)
            return;

        for(DependencyMO entry : entries) {
            if( filteredIds.contains(entry.getType() + entry.getId()))
                continue;
            filteredIds.add(entry.getType() + entry.getId());
            visitDependencies(dependenciesById, filteredIds, entry.getType() + entry.getId());
        }
    }

    private String resolveReferenceId( final Path entry, List<String> filteredIds) throws IOException {
        final Object reference;
        try (InputStream entryStream = Files.newInputStream(entry)) {
            reference = ManagedObjectUtils.unmarshal(new StreamSource(entryStream));
        }
        JAXBElement<ManagedObjectType> jEntry = (JAXBElement<ManagedObjectType>) reference;
        // For each supported entity kind, the parent folder key is added so that the folder
        // containing the entry survives filtering; that parent's own dependencies are not visited.
        if(jEntry.getValue() instanceof FolderType){
            filteredIds.add(FolderEntityResource.itemType + ((FolderType)jEntry.getValue()).getFolderId());
            return FolderEntityResource.itemType + jEntry.getValue().getId();

        }
        if(jEntry.getValue() instanceof ServiceType){
            filteredIds.add( FolderEntityResource.itemType + ((ServiceType)jEntry.getValue()).getServiceDetail().getFolderId());
            return ServiceEntityResource.itemType + jEntry.getValue().getId();
        }
        if(jEntry.getValue() instanceof PolicyType){
            filteredIds.add( FolderEntityResource.itemType + ((PolicyType)jEntry.getValue()).getPolicyDetail().getFolderId());
            return PolicyEntityResource.itemType + jEntry.getValue().getId();
        }
        // Any other managed object kind is rejected with the unmarshalled object's class and the
        // file path.
        throw new RuntimeException(STRINGS[40]+reference.getClass()+STRINGS[39]+entry.toString());
    }

    private List<ItemReferenceType> loadReferences(Path references, RESTManClient client) throws IOException {
        List<ItemReferenceType> result = new ArrayList<>();
        // A missing or non-directory folder is treated as empty rather than as an error.
        if( !Files.isDirectory(references) )
            return result;

        final List<Path> paths = FileUtils.getAllPathsFromFolder(references, STRINGS[38]);


        for(Path path: paths){
            final JAXBElement<?> item;
            try (InputStream itemStream = Files.newInputStream(path)) {
                item = (JAXBElement<?>) ManagedObjectUtils.unmarshal(new StreamSource(itemStream));
            }
            final ItemReferenceType itemReference = toReferenceItem(item, client);
            if(itemReference == null) {
                // Files that do not hold a managed object abort the load with their path.
                throw new RuntimeException(STRINGS[37] + path);
            }
            result.add(itemReference);
        }
        return result;
    }

    private ItemReferenceType toReferenceItem(JAXBElement<?> item, RESTManClient client) {
        Object value = item.getValue();
        // The REST resource is chosen by the object's runtime class and converts the object into a
        // bundle reference item; any other value yields null, which callers treat as an error.
        if(value instanceof ManagedObjectType){

            ManagedObjectType mo = (ManagedObjectType) value;
            return client.getApiEntityResource(mo.getClass()).objectToItem(mo);
        }

        return null;
    }

    private BundleResource.BundleImportResult importBundle(Bundle bundle, RESTManClient client) throws IOException {
        final BundleResource bundleResource = (BundleResource) client.getApiResource(BundleResource.class);
        // Passes overwrite, the inverse of the skip flag, the target option value and the possibly
        // null passphrase to the import.
        return bundleResource.importBundle(bundle, overwrite, !skipFolderCheck, targetFolderPath, encryptionPassphrase);
    }

    /**
     * Returns a new list holding, in their original order, the entries for which the function
     * returned true; the input list is left unchanged.
     */
    private static <I> List<I> filterList(List<I> ids, ValueFunction<Boolean, ? super I> filterFunction) {

        final List<I> filteredList = new ArrayList<>();
        for(I entry : ids)
            if (filterFunction.call(entry))
                filteredList.add(entry);

        return filteredList;
    }


    /**
     * Walks the path one prefix at a time: with a/b/c where only a exists, prefix [a] is found, b
     * is created under a, and c is created under b. The id of the last folder is returned.
     */
    private String ensureFolderPath(FolderEntityResource folderEntityResource, String targetPath, String[] folderPath) {
        LOG.log(Level.INFO, STRINGS[71]);
        String parentId = FolderEntityResource.rootFolderID;
        int depth = 0;
        ItemNode tree = folderEntityResource.getPaletteTree(FolderEntityResource.rootFolderID, null, true);
        for (String folderName : folderPath) {

            // Prefix of the first depth + 1 path elements, so each step matches from the root down
            // to the current folder name.
            final String[] ancestryArray = Arrays.copyOf(folderPath, depth + 1);
            List<ItemNode> current = ItemNode.findNodeByPath(tree, ancestryArray, STRINGS[70]);
            // Any count other than exactly one match at this prefix, including several matches,
            // leads to creating the folder.
            if (1 == current.size()) {
                parentId = current.get(0).getId();
            } else {

                StringPropertyType name = new StringPropertyType();
                name.setValue(folderName);
                FolderType folder = new FolderType();
                folder.setName(name);
                folder.setFolderId(parentId);
                Response result = folderEntityResource.createFolder(folder);
                // Only 201 Created counts as success; any other status aborts with the response.
                if (Response.Status.CREATED.getStatusCode() != result.getStatus()) {
                    throw new RestmanResponseException(result);
                }
                // The tree is fetched again so that the newly created folder can be found and its
                // id used as the next parent; if it is not found, parentId becomes null.
                tree = folderEntityResource.getPaletteTree(FolderEntityResource.rootFolderID, null, true);
                final List<ItemNode> created = ItemNode.findNodeByPath(tree, ancestryArray, STRINGS[72]);
                parentId = created.size() > 0 ? created.get(0).getId() : null;
            }
            depth++;
        }
        // Logs the final parent id as a message parameter.
        LOG.log(Level.INFO, STRINGS[69], parentId);
        return parentId;
    }

    /**
     * Applies an extra XOR with 0x53 to one-character inputs only; the input must hold at least
     * one character.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x53;
        }
        return chars;
    }

    // Decodes an XOR-obfuscated string literal with a five-value repeating key.
    private static String decode(char[] chars) {
        // Keys cycle by position: 0 uses 107, 1 uses 73, 2 uses 86, 3 uses 8, 4 uses 83, then
        // repeat, so position 7 uses 86. The array is changed in place and the interned string is
        // returned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
