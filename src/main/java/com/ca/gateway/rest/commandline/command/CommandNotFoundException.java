/*
 * Checked exception that CommandGroup.findCommand throws after printing the command list when no
 * registered command can be chosen.
 */
package com.ca.gateway.rest.commandline.command;

public class CommandNotFoundException extends Exception {
    static final long serialVersionUID = -8662484198903167297L;
}
