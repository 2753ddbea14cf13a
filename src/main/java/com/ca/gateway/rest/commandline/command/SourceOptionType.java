/*
 * Lists the ways that manageMappings picks mappings; UNSPECIFIED is the value when no source
 * option is given.
 */
package com.ca.gateway.rest.commandline.command;

/**
 * How manageMappings picks the mappings it changes: by the source's id, name, routing URI or path, or all of a type.
 */
public enum SourceOptionType {
    ID, NAME, ROUTING_URI, PATH, UNSPECIFIED
}
