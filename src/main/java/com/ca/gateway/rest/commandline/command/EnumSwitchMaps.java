/*
 * Gives each constant of ManageMappingsAction and SourceOptionType, by its ordinal, a fixed case
 * number counting up from 1, so a switch can branch on a plain int that does not depend on the
 * enum's declaration order. Both arrays are sized from values(), so every constant has a slot, and
 * any slot left unassigned keeps 0. Each assignment sits in its own try that swallows
 * NoSuchFieldError, so a constant missing at run time drops only its own entry and class loading
 * still succeeds.
 */
package com.ca.gateway.rest.commandline.command;

/* Ordinal lookup tables for switches over ManageMappingsAction and SourceOptionType. */
class EnumSwitchMaps {
	/**
	 * Indexed by ManageMappingsAction ordinal; the value is the case number, from 1 for NEW to 9
	 * for DELETE_OR_IGNORE, or 0 if none was set.
	 */
	static final int[] ACTION_MAP = new int[ManageMappingsAction
			.values().length];
	/**
	 * Indexed by SourceOptionType ordinal; the value runs from 1 for ID to 5 for UNSPECIFIED.
	 */
	static final int[] SOURCE_TYPE_MAP = new int[SourceOptionType
			.values().length];
	static {
		// Each entry has its own try, so one failed lookup leaves the rest of this block running.
		try {
			ACTION_MAP[ManageMappingsAction.NEW.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.UPDATE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.EXISTING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.FORCE_NEW.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.DELETE.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.IGNORE.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.NEW_OR_EXISTING.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.NEW_OR_UPDATE.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			ACTION_MAP[ManageMappingsAction.DELETE_OR_IGNORE.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
	}
	static {
		// This block runs after the action block, in textual order, and fills the source-type
		// table the same way.
		try {
			SOURCE_TYPE_MAP[SourceOptionType.ID.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			SOURCE_TYPE_MAP[SourceOptionType.NAME.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			SOURCE_TYPE_MAP[SourceOptionType.ROUTING_URI.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			SOURCE_TYPE_MAP[SourceOptionType.PATH.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
		try {
			SOURCE_TYPE_MAP[SourceOptionType.UNSPECIFIED.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
			// do nothing
		}
	}
}
