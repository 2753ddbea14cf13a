/*
 * Rewrites bundle XML files in place using values from a properties file. init requires the input
 * and properties options, failing with IllegalArgumentException when either is missing, and
 * records whether reference checking is wanted. run loads the properties and gathers the bundle
 * files. It parses each file into a DOM Document and passes it with the properties to
 * Template.detemplatize, summing the counts returned. Leftover template references are optionally
 * reported, every document is written back to the path it came from, and the total is printed;
 * read, parse and write failures are rethrown as RuntimeException carrying the path.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.api.FileUtils;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.Template;
import com.ca.gateway.rest.api.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.apache.commons.cli.Options;
import org.w3c.dom.Document;

public class DetemplateCommand extends Command {
    /**
     * All user-facing text lives in this array, decoded once at class load; code refers to entries
     * by index, so inserting or reordering entries changes which text every use site prints.
     */
    private static final String[] messages = new String[]{
        decodeString(toScrambledChars("G\005j({a\002\177myg\004j{+|\035{ad}Mf{+a\010~}ba\010k")), decodeString(toScrambledChars("G\005j(b}\035z|+|\035{ad}Mf{+a\010~}ba\010k")), decodeString(toScrambledChars(")M")), decodeString(toScrambledChars("P\014afdgMxzbg\010/")), decodeString(toScrambledChars("w\010{mfc\001n|n")), decodeString(toScrambledChars("G\010bxgr\031j(yv\013jzn}\016j{+\177\010i|13")),
        decodeString(toScrambledChars("G\010bxgr\031j(yv\013jzn}\016j{+\177\010i|+z\003/|cvMm}ew\001j2")), decodeString(toScrambledChars(")M")), decodeString(toScrambledChars("W\002am%")), decodeString(toScrambledChars("a\010imyv\003lmx")), decodeString(toScrambledChars("P\014afdgM}mjwM{`n3\035}g{v\037{an`MiagvM")), decodeString(toScrambledChars("=\025bd")),
        decodeString(toScrambledChars("P\014afdgMkm\177v\000\177djg\004um+")), decodeString(toScrambledChars(")M")), decodeString(toScrambledChars("c\002cahz\010|")), decodeString(toScrambledChars("G\010bxgr\031j(yv\013jzn}\016j{+a\010\177djp\010k(ijM{`nz\037/~j\177\030j{13")), decodeString(toScrambledChars("6")), decodeString(toScrambledChars("=\025bd")),
        decodeString(toScrambledChars("c\037`xna\031fmx")), decodeString(toScrambledChars("W\002/fdgM}m{|\037{(\177{\010/|n~\035ci\177vM}mmv\037jfhv\036/dnu\031/ae3\031gm+q\030algv")), decodeString(toScrambledChars("z\003\177}\177")), decodeString(toScrambledChars("Q\030algvMiagvM`z+w\004}mhg\002}q+q\030algvM{g+w\010{mfc\001n|bi\010")), decodeString(toScrambledChars("}\002L`np\006")), decodeString(toScrambledChars("C\037`xna\031fmx3\013fdn3\031gi\1773\005`do`M{`n3\031je{\177\014{m+e\014c}n`"))
    };
    private final static Logger logger = Logger.getLogger(DetemplateCommand.class.getName());
    /**
     * Both paths stay null until init runs, and run depends on init having filled them.
     */
    private String inputPath = null;
    private String propertiesPath = null;
    private boolean checkReferences;
    /**
     * Instance field initializers can read messages because static fields are set before any
     * instance exists; the constructor arguments use the outer decoder, while argName uses this
     * anonymous class's own keys 126, 126, 76, 59 and 48.
     */
    private final GMUOption inputOption = new GMUOption("", messages[20], true, messages[21]) {
        private static final String argName = decodeString(toObfuscatedChars(".?\030s"));
        static final long serialVersionUID = 1555064237830447823L;

        {
            setArgName(argName);
        }

        private static char[] toObfuscatedChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x30;
            }
            return chars;
        }

        // Decodes an XOR-scrambled string constant
        private static String decodeString(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 126;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 48;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    };
    /**
     * Same pattern as inputOption, with the body's decoder using keys 119, 116, 59, 72 and 40 and
     * a 0x28 mask for one-character literals.
     */
    private final GMUOption propertiesOption = new GMUOption("", messages[18], true, messages[23]) {
        private static final String argName = decodeString(toObfuscatedChars("1=w\015"));
        static final long serialVersionUID = -5982357213962346815L;

        {
            setArgName(argName);
        }

        private static char[] toObfuscatedChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x28;
            }
            return chars;
        }

        // Decodes an XOR-scrambled string constant
        private static String decodeString(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 119;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 72;
                        break;
                    default:
                        key = 40;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    };
    /**
     * Built with the two-argument constructor and no argument name; init only tests whether it is
     * present.
     */
    private final GMUOption checkOption = new GMUOption(messages[22], messages[19]);

    @Override
    public String getCommandLineName() {
        return messages[4];
    }

    @Override
    protected Options getOptions() {
        // Starts from the base Command's option set and adds this command's three on top.
        Options options = super.getOptions();
        options.addOption(inputOption);
        options.addOption(propertiesOption);
        options.addOption(checkOption);
        return options;
    }

    @Override
    protected void init() {
        // The input option is checked first, so when both are missing the error names the input
        // one.
        if (hasOption(inputOption)) {
            inputPath = getOptionValue(inputOption);
        } else {
            throw new IllegalArgumentException(messages[1]);
        }
        if (hasOption(propertiesOption)) {
            propertiesPath = getOptionValue(propertiesOption);
        } else {
            throw new IllegalArgumentException(messages[0]);
        }
        // Giving the check option turns reference reporting off; by default it is on.
        checkReferences = !hasOption(checkOption);
    }

    @Override
    public void run() throws Exception {
        Properties properties = new Properties();
        // An unreadable properties file is wrapped, with its path, into a RuntimeException before
        // any bundle is touched.
        try {
            try(InputStream propertiesStream = Files.newInputStream(Paths.get(propertiesPath))) {
                properties.load(propertiesStream);
            }
        } catch (IOException e) {
            throw new RuntimeException(messages[10] + propertiesPath + messages[7] + e.getMessage(), e);
        }

        List<Path> bundlePaths = new ArrayList<>();
        Path path = Paths.get(inputPath);
        // A directory is expected to hold two subfolders, each scanned with its own filter
        // argument through FileUtils.getAllPathsFromFolder; anything else, including a path that
        // does not exist, is treated as one bundle file and fails later when opened.
        if (Files.isDirectory(path)) {
            Path referencesPath = path.resolve(messages[9]);
            Path policiesPath = path.resolve(messages[14]);
            bundlePaths.addAll(FileUtils.getAllPathsFromFolder(referencesPath, messages[11]));
            bundlePaths.addAll(FileUtils.getAllPathsFromFolder(policiesPath, messages[17]));
        } else {
            bundlePaths.add(path);
        }

        // All documents are parsed and changed in memory before any file is written, so a failure
        // on any bundle leaves every file on disk unchanged; HashMap gives no fixed write order.
        final Map<Path, Document> documentMap = new HashMap<>();
        int numDetemplatizations = 0;
        for (Path bundlePath : bundlePaths) {
            // Read bundle into document
            try {
                // The detemplatize count for each bundle is added to the running total printed at
                // the end.
                Document document = XmlUtils.getDocument(Files.newInputStream(bundlePath));
                numDetemplatizations += Template.detemplatize(document, properties);
                documentMap.put(bundlePath, document);
            } catch (Exception e) {
                throw new RuntimeException(messages[12] + bundlePath + messages[13] + e.getMessage(), e);
            }
        }

        // The check runs on the already changed documents, just before they are written.
        if (checkReferences) {
            // Report template references left in the bundles
            reportTemplateReferences(documentMap.values());
        }

        // Overwrites each original bundle file with its changed document.
        writeDocuments(documentMap);
        out.println(messages[15] + numDetemplatizations + messages[16]);
        out.println(messages[8]);
    }

    /**
     * Each file is opened, printed and closed in finally even when printing fails; the first
     * failure stops the loop, so files handled before it stay rewritten while later ones keep
     * their old content.
     */
    private void writeDocuments(Map<Path, Document> documentMap) {
        for (Path path : documentMap.keySet()) {
            OutputStream outputStream = null;
            try {
                outputStream = Files.newOutputStream(path);
                ManagedObjectUtils.printXML(documentMap.get(path), outputStream);
            } catch (IOException | TransformerException e) {
                throw new RuntimeException(messages[3] + path + messages[2] + e.getMessage(), e);
            } finally {
                FileUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Collects references from every document into one list, prints a header and one line per
     * reference to out, logs the whole list as one INFO message, and returns true only when at
     * least one was found.
     */
    private boolean reportTemplateReferences(Collection<Document> bundles) throws Exception {
        List<String> missingReferences = new ArrayList<>();
        for (Document document : bundles) {
            missingReferences.addAll(Template.checkTemplateReferences(document));
        }
        if (!missingReferences.isEmpty()) {
            StringBuffer message = new StringBuffer();
            message.append(messages[5] + Arrays.toString(missingReferences.toArray()));
            out.println(messages[6]);
            for (String reference : missingReferences) {
                out.println(reference);
            }
            logger.info(message.toString());
            return true;
        }
        return false;
    }

    /**
     * A one-character literal is XORed with 0xb here and then again with key 19 at position 0 in
     * decodeString, so both masks apply; longer literals skip this step.
     */
    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    // Decodes an XOR-scrambled string constant
    private static String decodeString(char[] chars) {
        // Keys 19, 109, 15, 8 and 11 cycle by position modulo 5; for example the character at
        // index 6 is XORed with 109.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
