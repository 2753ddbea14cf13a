/*
 * Bundles the install, upgrade and uninstall solution-kit commands into one command group under a
 * single command-line name. The constructor is private, so instances come only from create, which
 * builds a new set of commands for the given application.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class SKMCommandGroup extends CommandGroup {
	/**
	 * Restored from the same literal as commandName and interned, so the public constant and
	 * getCommandLineName return the same String instance.
	 */
	public static final String COMMAND_LINE_NAME = decodeString(toScrambledChars("@Ps"));
	private final static String commandName = decodeString(toScrambledChars("@Ps"));
    private SKMCommandGroup(@NotNull Collection<Command> commands) {
        super(commands);
    }
	public static SKMCommandGroup create(APIApplication app){
		// A new command object is made for each call, in install, upgrade, uninstall order.
		// Arrays.asList wraps the array in a fixed-size list.
		Command[] commands = new Command[]{
			new SKMInstallCommand(app), new SKMUpgradeCommand(app), new SKMUninstallCommand(app)
		};
		return new SKMCommandGroup(Arrays.asList(commands));
	}

	@Override
	public String getCommandLineName() {
		return commandName;
	}

	private static char[] toScrambledChars(String s){
		char[] chars = s.toCharArray();
		if(chars.length < 2){
			chars[0] ^= 0xf;
		}
		return chars;
	}

	// Restores a string literal masked with a rotating XOR key
	private static String decodeString(char[] chars){
		for(int i = 0;i < chars.length;i++){
			int key;
			switch(i % 5){
				case 0: key = 51; break;
				case 1: key = 59; break;
				case 2: key = 30; break;
				case 3: key = 80; break;
				default: key = 15; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
