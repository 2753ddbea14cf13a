/*
 * A one-method function; the result type R comes before the argument type T.
 */
package com.ca.gateway.rest.commandline.command;

/**
 * A function from a value of type T to a result of type R.
 */
public interface ValueFunction<R, T> {
    R call(T value);
}
