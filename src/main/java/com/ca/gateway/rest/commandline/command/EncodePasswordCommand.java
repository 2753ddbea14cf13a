/*
 * Reads a password and prints what CipherUtils.encrypt returns for its bytes. init takes the
 * password from the option when a value is given. Otherwise it prints a prompt and flushes
 * buffered output to System.out so the prompt appears before blocking. It then reads from
 * System.console without echo or, lacking a console, one line from the reader built over the
 * constructor's stream. End of input on either path raises IllegalArgumentException, and run turns
 * the password into bytes with the charset named by messages[0].
 */
package com.ca.gateway.rest.commandline.command;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.cli.Options;

public class EncodePasswordCommand extends Command {
    /**
     * Indexed text for the charset name, error messages, the prompt and the command name; every
     * use site picks its entry by position.
     */
    private final static String[] messages = new String[]{
        decodeString(toScrambledChars("==OM\013")), decodeString(toScrambledChars("+\010g\016\\\034I{\005R\014I}\010VH\031h\023@\037\006{\004\011H")), decodeString(toScrambledChars("+\010g\016\\\034I~\022Z\034\014)\024[\015Iy\022\\\005\031}Z\023")), decodeString(toScrambledChars("-\007}\005AH\035a\005\023\030\010z\023D\007\033mZ")), decodeString(toScrambledChars("\015\007j\017W\0159h\023@\037\006{\004")), decodeString(toScrambledChars("\015\007m@\\\016I`\016C\035\035")),
    };
    private final static String defaultCharset = decodeString(toScrambledChars("==OM\013"));
    private final static GMUOption passwordOption =
        new GMUOption("", decodeString(toScrambledChars("\030\010z\023D\007\033m")), true, decodeString(toScrambledChars("8\010z\023D\007\033m@G\007Il\016P\007\015l[\023\037\000}\010\\\035\035)\001\023\036\010e\025VH\000}@Z\033I{\005R\014Io\022\\\005I}\010VH\032}\001]\014\010{\004\023\001\007y\025G"))) {
            private static final String argName = decodeString(toObfuscatedChars("KC\01031TP\037"));
            static final long serialVersionUID = 8017899682873238119L;
            {
                setArgName(argName);
                setOptionalArg(true);
            }

            private static char[] toObfuscatedChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x66;
                }
                return chars;
            }

            // Decodes an XOR-scrambled string constant
            private static String decodeString(char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 27;
                            break;
                        case 1:
                            key = 2;
                            break;
                        case 2:
                            key = 91;
                            break;
                        case 3:
                            key = 96;
                            break;
                        default:
                            key = 102;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
            }
        };
    /**
     * Wraps the given stream with the platform default charset; it is read only when no console is
     * available.
     */
    private final BufferedReader stdinReader;
    private String password;

    public EncodePasswordCommand() {
        this(System.in);
    }

    /**
     * Lets the fallback input come from any stream instead of System.in; System.console is still
     * tried first.
     */
    public EncodePasswordCommand(InputStream inputStream) {
        stdinReader = new BufferedReader(new InputStreamReader(inputStream));
    }

    @Override
    public String getCommandLineName() {
        return messages[4];
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        options.addOption(passwordOption);
        return options;
    }

    @Override
    protected void init() {
        // Null both when the option is absent and when it is given without a value.
        String optionValue = getOptionValue(passwordOption);
        if (optionValue != null) {
            password = optionValue;
            return;
        }
        out.println(messages[3]);
        try {
            // Pushes everything buffered so far, including the prompt, to System.out and resets
            // the buffer so those bytes are not written again.
            baos.writeTo(System.out);
            baos.reset();
        } catch (IOException e) {
            throw new IllegalArgumentException(messages[2] + e.getMessage());
        }

        //check System.console
        Console console = System.console();
        // System.console is null when there is no interactive terminal, for example when input is
        // piped.
        if (console != null) {
            // readPassword turns off echo and returns null at end of input.
            final char[] typed = console.readPassword();
            if (typed == null) throw new IllegalArgumentException(messages[1] + messages[5]);
            password = new String(typed);
            return;
        }
        //read stdin directly
        try {
            // readLine returns null at end of stream, which is caught below; an empty line yields
            // an empty password, which is accepted.
            password = stdinReader.readLine();
        } catch (IOException e) {
            throw new IllegalArgumentException(messages[1] + e.getMessage());
        }
        if (password == null) throw new IllegalArgumentException(messages[1] + messages[5]);
    }

    @Override
    protected void run() throws Exception {
        // getBytes with a charset name throws UnsupportedEncodingException if the name is unknown,
        // and run passes that on.
        out.println(CipherUtils.encrypt(password.getBytes(messages[0])));
    }

    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x33;
        }
        return chars;
    }

    // Decodes an XOR-scrambled string constant
    private static String decodeString(char[] chars) {
        // Keys 104, 105, 9, 96 and 51 cycle by position modulo 5 and are applied in place;
        // one-character literals first get the 0x33 mask from toScrambledChars.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
