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
    private static final String[] messages3 = new String[]{
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),
        decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars(""))
    };
    private final static Logger logger3 = Logger.getLogger(DetemplateCommand.class.getName());
    private String inputPath = null;
    private String propertiesPath = null;
    private boolean checkReferences;
    private final GMUOption inputOption = new GMUOption("", messages3[20], true, messages3[21]) {
        private static final String argName = decodeString(toObfuscatedChars(""));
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
    private final GMUOption propertiesOption = new GMUOption("", messages3[18], true, messages3[23]) {
        private static final String argName = decodeString(toObfuscatedChars(""));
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
    private final GMUOption checkOption = new GMUOption(messages3[22], messages3[19]);

    @Override
    public String getCommandLineName() {
        return messages3[4];
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        options.addOption(inputOption);
        options.addOption(propertiesOption);
        options.addOption(checkOption);
        return options;
    }

    @Override
    protected void init() {
        if (hasOption(inputOption)) {
            inputPath = getOptionValue(inputOption);
        } else {
            throw new IllegalArgumentException(messages3[1]);
        }
        if (hasOption(propertiesOption)) {
            propertiesPath = getOptionValue(propertiesOption);
        } else {
            throw new IllegalArgumentException(messages3[0]);
        }
        checkReferences = !hasOption(checkOption);
    }

    @Override
    public void run() throws Exception {
        Properties properties = new Properties();
        try {
            try(InputStream propertiesStream = Files.newInputStream(Paths.get(propertiesPath))) {
                properties.load(propertiesStream);
            }
        } catch (IOException e) {
            throw new RuntimeException(messages3[10] + propertiesPath + messages3[7] + e.getMessage(), e);
        }

        List<Path> bundlePaths = new ArrayList<>();
        Path path = Paths.get(inputPath);
        if (Files.isDirectory(path)) {
            Path resolvedPath = path.resolve(messages3[9]);
            Path resolvedPath2 = path.resolve(messages3[14]);
            bundlePaths.addAll(FileUtils.getAllPathsFromFolder(resolvedPath, messages3[11]));
            bundlePaths.addAll(FileUtils.getAllPathsFromFolder(resolvedPath2, messages3[17]));
        } else {
            bundlePaths.add(path);
        }

        final Map<Path, Document> documentMap = new HashMap<>();
        int numDetemplatizations = 0;
        for (Path bundlePath : bundlePaths) {
            // Read bundle into document
            try {
                Document document = XmlUtils.getDocument(Files.newInputStream(bundlePath));
                numDetemplatizations += Template.detemplatize(document, properties);
                documentMap.put(bundlePath, document);
            } catch (Exception e) {
                throw new RuntimeException(messages3[12] + bundlePath + messages3[13] + e.getMessage(), e);
            }
        }

        if (checkReferences) {
            // Report template references left in the bundles
            reportTemplateReferences(documentMap.values());
        }

        writeDocuments(documentMap);
        out.println(messages3[15] + numDetemplatizations + messages3[16]);
        out.println(messages3[8]);
    }

    private void writeDocuments(Map<Path, Document> documentMap) {
        for (Path path : documentMap.keySet()) {
            OutputStream outputStream = null;
            try {
                outputStream = Files.newOutputStream(path);
                ManagedObjectUtils.printXML(documentMap.get(path), outputStream);
            } catch (IOException | TransformerException e) {
                throw new RuntimeException(messages3[3] + path + messages3[2] + e.getMessage(), e);
            } finally {
                FileUtils.closeQuietly(outputStream);
            }
        }
    }

    private boolean reportTemplateReferences(Collection<Document> bundles) throws Exception {
        List<String> missingReferences = new ArrayList<>();
        for (Document document : bundles) {
            missingReferences.addAll(Template.checkTemplateReferences(document));
        }
        if (!missingReferences.isEmpty()) {
            StringBuffer message = new StringBuffer();
            message.append(messages3[5] + Arrays.toString(missingReferences.toArray()));
            out.println(messages3[6]);
            for (String reference : missingReferences) {
                out.println(reference);
            }
            logger3.info(message.toString());
            return true;
        }
        return false;
    }

    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    // Decodes an XOR-scrambled string constant
    private static String decodeString(char[] chars) {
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
