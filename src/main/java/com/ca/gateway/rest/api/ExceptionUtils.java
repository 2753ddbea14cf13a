/*
 * Walks the getCause chain of a throwable, either to find the first link of a given class or to
 * reach the last link.
 */
package com.ca.gateway.rest.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks through the chain of causes of a throwable.
 */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /**
     * @return {@code true} if the throwable or one of its causes is of the given class.
     */
    public static boolean causedBy(@Nullable Throwable e, @NotNull Class<? extends Throwable> type) {
        return getCauseIfCausedBy(e, type) != null;
    }

    /**
     * @return the throwable or the first of its causes that is of the given class, or {@code null} if there is none.
     */
    @Nullable
    public static Throwable getCauseIfCausedBy(@Nullable Throwable e, @NotNull Class<? extends Throwable> type) {
        // Starts with e itself, so a match on the outer throwable is returned. A null e gives
        // null, and a throwable that names itself as its cause ends the walk.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (type.isInstance(t)) return t;
        }
        return null;
    }

    /**
     * @return the last cause in the chain, or the throwable itself if it has no cause.
     */
    @NotNull
    public static Throwable unnestToRoot(@NotNull Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t;
    }
}
