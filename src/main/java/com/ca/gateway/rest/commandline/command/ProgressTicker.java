/*
 * A TimerTask that prints one dot to standard output each time its timer runs it.
 */
package com.ca.gateway.rest.commandline.command;

import java.util.TimerTask;

/**
 * Prints a dot each time it runs, to show that the command is still working.
 */
class ProgressTicker extends TimerTask {
    ProgressTicker(Command command) {
        // one ticker a running command; it only prints
    }

    @Override
    public void run() {
        System.out.print('.');
        // Flushing shows the dot at once, since no line end follows it.
        System.out.flush();
    }
}
