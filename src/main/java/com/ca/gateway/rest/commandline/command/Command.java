package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.api.ExceptionUtils;
import com.ca.gateway.rest.api.PropertiesMapEntryType;
import com.ca.gateway.rest.api.PropertiesMapType;
import com.ca.gateway.rest.api.response.ResponseParser;
import com.ca.gateway.rest.api.response.RestmanResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sun.security.validator.ValidatorException;

/**
 * This abstract class defines the base capabilities of all commands. All concrete commands extend this class and
 * implement {@link #init()} and {@link #run()} to implement their specific tasks.
 * <p>
 *     Commands are implemented using the Template Method pattern. This base class performs the initialization and
 *     command line processing and then passes control to  {@link #run()} implemented in the concrete command class.
 * </p>
 * <p>
 *     The following is the standard call sequence:
 * </p>
 * <pre><code>
 *     &#064;Override
 *     protected Options getOptions()
 *     &#064;Override
 *     protected void init()
 *     &#064;Override
 *     protected void run()
 * </code></pre>
 */
public abstract class Command {

    protected static final String MAP_TO;
    protected static final String MAP_BY;

    private static final Logger logger = Logger.getLogger(Command.class.getName());

    private static final int defaultHelpCharWidth = 100;
    protected static final GMUOption helpOpt;
    private static final GMUOption quietOpt;

    protected static final String ERROR_ALREADY_CONNECTED;

    /** Object holding the results of command line processing. */
    @NotNull
    private CommandLine commandLine;
    /** {@link Properties} holding parameter values. */
    @NotNull
    private final Properties defaultProperties = new Properties();
    /** Buffer where error messages are sent. By default it is {@link System#err}. */
    @NotNull
    protected PrintStream err = System.err;
    /** Buffer where command feedback is written. By default it is a {@link ByteArrayOutputStream}. */
    @NotNull
    protected ByteArrayOutputStream baos = new ByteArrayOutputStream();
    /** Where successful server feedback goes to. */
    @NotNull
    protected PrintStream out = new PrintStream(baos);
    /** The response parser. */
    protected ResponseParser responseParser = new ResponseParser();
    /** Prevents normal console output. */
    private boolean quietMode;
    @NotNull
    private final Timer progressTimer = new Timer(messages[5] + this.getClass().getName(), true);

    /**
     * Default ctor.
     */
    protected Command() {
    }

    protected static void removePropertyEntry(String key, PropertiesMapType propertiesMap) {
        if (propertiesMap == null) return;
        for (Iterator<PropertiesMapEntryType> it = propertiesMap.getProperty().iterator(); it.hasNext(); ) {
            PropertiesMapEntryType tEntry = it.next();
            if (tEntry.getKey().equals(key)) it.remove();
        }
    }

    /**
     * Initialize and setup this command object.
     *
     * @param args the command line arguments
     * @param properties default option values, may be {@code null}.
     * @return {@code true} on success, {@code false} if parsing or initialization failed or help was requested.
     */
    public final boolean init(@NotNull final String[] args, @Nullable final Properties properties) {
        final Options options = getOptions();
        final CommandLineParser parser = createCommandLineParser();

        try {
            commandLine = parser.parse(options, args);
        } catch (final ParseException | IllegalArgumentException e) {
            printUsage(messages[7] + e.getMessage(), options);
            return false;
        }

        if (commandLine.hasOption(helpOpt.getLongOpt())) {
            // print usage
            printUsage(null, options);
            return false;
        }

        if (properties != null) defaultProperties.putAll(properties);

        quietMode = hasOption(quietOpt);

        try {
            init();
            return true;
        } catch (IllegalArgumentException e) {
            printUsage(messages[6] + e.getMessage(), options);
            return false;
        }
    }

    /**
     * Creates a command line parser.
     * <p/>
     * Can be overridden by sub-classes to support more complex options. By default the {@link BasicParser}
     * is used.
     *
     * @return command line parser, never {@code null}.
     */
    @NotNull
    protected CommandLineParser createCommandLineParser() {
        return new BasicParser();
    }

    /**
     * Sets the width of the help message. Defaults to {@value #defaultHelpCharWidth} characters.
     * <p/>
     * Can be overriden by sub-classes.
     */
    protected int getHelpCharWidth() {
        return defaultHelpCharWidth;
    }

    /**
     * Prints the command usage on the command line.
     *
     * @param error optional error message to print before the usage.
     * @param options the command line options to print.
     */
    private void printUsage(@Nullable final String error, @NotNull final Options options) {
        if (error != null) err.println(error);

        final HelpFormatter formatter = new HelpFormatter();

        PrintWriter pw = new PrintWriter(out, true);
        formatter.printHelp( pw, getHelpCharWidth(), getCommandLineName(), null, options,
                HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, true);
        try {
            baos.writeTo(System.out);
        } catch (IOException e) {
            logger.log(Level.WARNING, messages[21] + e.getMessage(), e);
        }
    }

    /**
     * Tests whether an option has been set.
     * <p/>
     * For options have been parsed from command line, see {@link CommandLine#hasOption(String)}. Otherwise uses
     * {@link Properties#containsKey(Object)}.
     *
     * @param option option to test for, never {@code null}.
     * @return {@code true} if, and only if, the option was set.
     */
    protected boolean hasOption(final Option option) {
        return commandLine.hasOption(option.getLongOpt()) || defaultProperties.containsKey(option.getLongOpt());
    }

    /**
     * Returns an option's value. If you require a default value, use {@link #getOptionValue(Option, String)} instead.
     *
     * @param option option for which to request the value, never {@code null}.
     * @return option's value.
     * @see #getOptionValue(Option, String)
     */
    protected String getOptionValue(@NotNull final Option option) {
        return getOptionValue(option, null);
    }

    /**
     * Returns an option's value.
     *
     * @param option option for which to request the value, never {@code null}.
     * @param defaultValue default value, may be {@code null}.
     * @return option's value, or {@code defaultValue} if none is given.
     */
    protected String getOptionValue(@NotNull final Option option, @Nullable final String defaultValue) {
        return resolveOptionValue(commandLine, defaultProperties, option, defaultValue);
    }

    /**
     * Maps an option to a value, or default value.
     */
    @Contract("_, _, _, !null -> !null")
    static String resolveOptionValue(@NotNull final CommandLine commandLine,
                                     @NotNull final Properties defaultProperties,
                                     @NotNull final Option option, @Nullable final String defaultValue)
    {
        String value = null;
        if (commandLine.hasOption(option.getLongOpt())) {
            value = commandLine.getOptionValue(option.getLongOpt());
        } else if (defaultProperties.containsKey(option.getLongOpt())) {
            value = defaultProperties.getProperty(option.getLongOpt());
        }
        if (value != null) value = value.trim();
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Returns an option's group value.
     *
     * @param option option for which to request the value, never {@code null}.
     * @return option's value, or {@code null} if none is given.
     * @see GMUOption
     */
    protected String[] getOptionValues(final Option option) {
        return getOptionValues(option, null);
    }

    /**
     * Returns an option's group value.
     *
     * @param option option for which to request the value, never {@code null}.
     * @param defaultValue default value, may be {@code null}. Note that the array will <strong>not</strong> be copied.
     * @return option's value, or {@code defaultValue} if none is given.
     * @see GMUOption
     */
    protected String[] getOptionValues(final Option option, final String[] defaultValue) {
        String[] rc;

        if (commandLine.hasOption(option.getLongOpt()))
            rc = commandLine.getOptionValues(option.getLongOpt());
        else if (defaultProperties.containsKey(option.getLongOpt()))
            rc = defaultProperties.getProperty(option.getLongOpt()).split(",");
        else
            rc = defaultValue;
        
        if (rc != null) {
            for (int i = 0; i < rc.length; i++) {
                rc[i] = rc[i].trim();
            }
                
        }
        
        return rc;
    }

    /**
     * Returns properties for an option. Each key-value entry in argument is treated as a property.
     *
     * @param option option for which to read properties, never {@code null}.
     * @return property settings, either from command line or default settings.
     */
    @Nullable
    protected Properties getOptionProperties(@NotNull final Option option) {
        return getOptionProperties(option, null);
    }

    /**
     * Same as {@link #getOptionProperties(Option)} but takes a default value.
     */
    @Nullable
    protected Properties getOptionProperties(@NotNull final Option option, @Nullable final Properties defaultValue) {
        final String tag = option.hasLongOpt() ? option.getLongOpt() : option.getOpt();

        Properties rc;
        if (commandLine.hasOption(tag))
            rc = commandLine.getOptionProperties(tag);
        else
            rc = defaultValue;
        
        if (rc != null) {
            for (final String sName : rc.stringPropertyNames()) {
                final String sValue = rc.getProperty(sName);
                if (sValue != null) {
                    rc.setProperty(sName, sValue.trim());
                }
            }            
        }

        return rc;
    }

    /**
     * Get an integer value.
     * @param option the option to query.
     * @return the integer value, or {@code null} if option wasn't set.
     * @throws IllegalArgumentException if the value is not in an integer format.
     */
    protected Integer getIntegerValue(final Option option) throws IllegalArgumentException {
        Integer value = null;

        final String str = getOptionValue(option);
        if (str != null) {
            try {
                value = Integer.parseInt(str);
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException(str + messages[23], e);
            }
        }
        return value;
    }

    /**
     * This method should only initialize variables from the parsed options but it shouldn't perform
     * any server communication. So this method is not allowed to throw any {@link Exception} objects.
     * @throws IllegalArgumentException an exception with an error message informing the user of the faulty
     * command line option.
     */
    protected abstract void init();

    /**
     * Returns the command line name of the command.
     *
     * @return the command line name.
     */
    public abstract String getCommandLineName();

    /**
     * Performs the command.
     *
     * @throws Exception in case of errors.
     */
    protected abstract void run() throws Exception;

    /**
     * Returns the command line options for this command.
     * <p>
     * Contains the help and quiet options plus the common options added via
     * {@link DefaultOptionsUtils#addDefaultOptions(org.apache.commons.cli.Options)}. Override to provide your own.
     * </p>
     * <p>
     * This method is always called before {@link #init()}.
     * </p>
     *
     * @return list of command line options.
     */
    protected Options getOptions() {
        Options options = new Options();
        options.addOption(helpOpt);
        options.addOption(quietOpt);
        DefaultOptionsUtils.addDefaultOptions(options);
        return options;
    }

    /**
     * Runs the command and cleans up after execution.
     *
     * @return success of the command. {@code true} on success, {@code false} otherwise.
     */
    public boolean runCommand() {
        try {
            startProgress();
            logger.log(Level.INFO, messages[3] + getCommandLineName());
            run();
            stopProgress();
            if( !quietMode ) System.out.println();
            baos.writeTo(System.out);
            return true;
        } catch (final Throwable e) {
            logger.log(Level.WARNING, messages[4], e);
            stopProgress();

            err.println(describeError(e));

            // if it's a parsing exception, print the usage to help the user
            if (e instanceof ParseException) {
                printUsage(null, getOptions());
            }

            return false;
        }
    }

    private String describeError(final Throwable e) {
        String errMsg = e.getMessage();
        String errDetail = null;

        if (e instanceof WebApplicationException) {
            // error from the server
            final Response response = ((WebApplicationException) e).getResponse();

            // extract message
            final Response.StatusType status = response.getStatusInfo();
            errMsg = status.getReasonPhrase();
            errDetail = responseParser.parseErrorDetail(response);

        } else if (e instanceof RestmanResponseException) {
            final Response response = ((RestmanResponseException)e).getResponse();

            // extract message
            final Response.StatusType status = response.getStatusInfo();
            errMsg = status.getReasonPhrase();
            errDetail = responseParser.parseErrorDetail(response);

        } else if (ExceptionUtils.causedBy(e, SSLException.class)) {
            // SSL connection error
            final Throwable ssl = e.getCause();
            if (ssl.getCause() instanceof ValidatorException) {
                errMsg = formatMessage(messages[13], new String[]{});
            } else if (ssl.getCause() instanceof CertificateException) {
                errMsg = formatMessage(ssl.getCause().getLocalizedMessage(), new String[]{});
            } else {
                errMsg = formatMessage(messages[14], new String[]{});
            }

        } else if (ExceptionUtils.causedBy(e, IllegalStateException.class)) {
            // something unexpected happened
            errMsg = ((IllegalStateException) ExceptionUtils.getCauseIfCausedBy(e, IllegalStateException.class)).toString();
            if(messages[12].equalsIgnoreCase(e.getMessage()))
                errMsg = formatMessage(messages[10], new String[]{});
        } else if (e instanceof ProcessingException && ExceptionUtils.unnestToRoot(e) != e) {
            // report the root cause
            errMsg = ExceptionUtils.unnestToRoot(e).getMessage();
        }

        if( !quietMode ) System.out.println();

         // print error message
        final StringBuilder builder = new StringBuilder();
        builder.append(messages[17]);
        if (errMsg != null) builder.append(messages[18]).append(errMsg);
        if (errDetail != null) builder.append(messages[15]).append(errDetail);
        return builder.toString();
    }

    static String formatMessage(final String baseMessage, final String[] params) {
        return baseMessage + messages[2] + String.join(messages[0], params) + messages[1];
    }
    
    private void startProgress() {
        if (quietMode) return;
        System.out.print(messages[8]);
        progressTimer.scheduleAtFixedRate(new ProgressTicker(this), 0, 500l);
    }

    private void stopProgress() {
        if (quietMode) return;
        progressTimer.purge();
        progressTimer.cancel();
    }

    protected String asString(final List<?> list) {
        // handle empty list
        if (list.isEmpty()) return "";

        final StringBuilder nameBuilder = new StringBuilder();
        for (final Object o : list) {
            nameBuilder.append(o).append(messages[22]);
        }
        // strip last delimiter;
        return nameBuilder.substring(0, nameBuilder.length() - 2);
    }

    protected void setErr(final @NotNull PrintStream err) {
        this.err = err;
    }

    protected void setOut(final @NotNull PrintStream out) {
        this.out = out;
    }

    protected void setResponseParser(ResponseParser responseParser) {
        this.responseParser = responseParser;
    }

    private static final String[] messages;

    private static char[] toScrambledChars(final String string) {
        final char[] x = string.toCharArray();
        if (x.length < 2) {
            x[0] = (char)(x[0] ^ 0x13); 
        }
        return x;
    }

    private static String decodeString(final char[] x) {
        final char[] r = x;
        for (int i = 0, n = x.length; i < n; i++) {
            int y;
            switch (i % 5) {
                case 0: y = 0x5D; break;
                case 1: y = 0x55; break;
                case 2: y = 0x56; break;
                case 3: y = 0x07; break;
                default: y = 0x13;
            }
            r[i] = (char)(x[i] ^ y);
        }
        return new String(r).intern();
    }

    // decodes the string table and the options built from it
    static {
        final String[] strs = new String[24];
        MAP_TO = decodeString(toScrambledChars("\0204&S|"));
        MAP_BY = decodeString(toScrambledChars("\0204&Ej"));
        ERROR_ALREADY_CONNECTED = decodeString(toScrambledChars("\0349$br9,vd|3;3dg81"));
        strs[0] = decodeString(toScrambledChars("qu"));
        strs[1] = decodeString(toScrambledChars("n"));
        strs[2] = decodeString(toScrambledChars("`"));
        strs[3] = decodeString(toScrambledChars("\017 8iz32vs{8u5h~048c3"));
        strs[4] = decodeString(toScrambledChars("\011=3'p28;f}9u0fz102"));
        strs[5] = decodeString(toScrambledChars("-'9`a8&%*"));
        strs[6] = decodeString(toScrambledChars("\024; f\17741vfa: ;b})&l'"));
        strs[7] = decodeString(toScrambledChars("\03648i|)u&fa.0vs{8u9wg4:8t)}"));
        strs[8] = decodeString(toScrambledChars("\012:$lz32"));
        strs[9] = decodeString(toScrambledChars("\031:8b"));
        strs[10] = decodeString(toScrambledChars("\03648i|)u5h}305s3):vs{8u1fg8\"7~)}6>bp6u\"ov}=9tgqu\"ov}%9ug}48c3)=3'g/ %s32%\"n|3&"));
        strs[11] = decodeString(toScrambledChars("\03648i|)u5h}305s3):vs{8u1fg8\"7~"));
        strs[12] = decodeString(toScrambledChars("\0349$br9,vd|3;3dg81"));
        strs[13] = decodeString(toScrambledChars("\011=3't<!3pr$r%'p8'\"nu467sv}<%'}2!vsa(&\"bwgu5ov>>vs{8u\"uf.!vhc)<9i`"));
        strs[14] = decodeString(toScrambledChars("\011=3'@\016\031vd|3;3dg4:8'g2u\"ov}27sv*4/'u<<:bw"));
        strs[15] = decodeString(toScrambledChars("W\0213sr49l'"));
        strs[16] = decodeString(toScrambledChars("\01707t|3ov"));
        strs[17] = decodeString(toScrambledChars("\030'$ha"));
        strs[18] = decodeString(toScrambledChars("gu"));
        strs[19] = decodeString(toScrambledChars("\0124$iz32"));
        strs[20] = decodeString(toScrambledChars("\024;0h"));
        strs[21] = decodeString(toScrambledChars("\03648i|)u!uz)0vs{8u#tr:0l'"));
        strs[22] = decodeString(toScrambledChars("qu"));
        strs[23] = decodeString(toScrambledChars("}<%'}2!vf}}<8sv:0$"));
        messages = strs;
        helpOpt = new GMUOption(decodeString(toScrambledChars("50:w")), decodeString(toScrambledChars("\015'?ig}!>n`} %ft8")));
        quietOpt = new GMUOption(decodeString(toScrambledChars(", ?bg")), decodeString(toScrambledChars("\015'?ig};9'c/:1uv.&vhf)%#s")));
    }

}
