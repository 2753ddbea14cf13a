/*
 * Holds the command that Main.parseArgs resolved together with the arguments left over for it.
 * main reads both to call init and runCommand. The array is stored as passed, not copied.
 */
package com.ca.gateway.rest.commandline;

import com.ca.gateway.rest.commandline.command.Command;

import org.jetbrains.annotations.NotNull;

class ParsedCommand {
    @NotNull
    private final Command command;
    @NotNull
    private final String[] args;

    ParsedCommand(@NotNull Command command, @NotNull String[] args) {
        this.command = command;
        this.args = args;
    }

    @NotNull
    public Command getCommand() {
        return command;
    }

    @NotNull
    public String[] getArgs() {
        return args;
    }
}
