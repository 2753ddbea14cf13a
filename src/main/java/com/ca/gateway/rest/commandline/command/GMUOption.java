/*
 * Wraps the commons-cli Option so that commands can declare options by long name, passing an empty
 * short name instead of null.
 */
package com.ca.gateway.rest.commandline.command;

import org.apache.commons.cli.Option;

/**
 * A command line option known by its long name only; an empty short name stands for none.
 */
public class GMUOption extends Option {
    static final long serialVersionUID = 2546781204936781523L;

    /**
     * The two-argument form declares a flag that takes no value.
     */
    public GMUOption(String longOpt, String description) {
        this(null, longOpt, false, description);
    }

    public GMUOption(String opt, String longOpt, boolean hasArg, String description) {
        // Both null and empty become null, which commons-cli accepts as no short name when a long
        // name is given.
        super(opt == null || opt.isEmpty() ? null : opt, longOpt, hasArg, description);
    }
}
