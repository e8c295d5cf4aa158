/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Wraps a possibly absent value; a null value, even from some(null), counts as none.
 */
public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }
}
