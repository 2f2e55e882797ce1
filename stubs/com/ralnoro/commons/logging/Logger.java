/*
 * Stand-in for the maker's commons logging library, which can't be had here: only the members that
 * the library calls, handed on to SLF4J.
 */
package com.ralnoro.commons.logging;

public class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void debug(String message) {
        delegate.debug(message);
    }

    public void debug(String format, Object argument) {
        delegate.debug(format, argument);
    }

    public void warn(String message) {
        delegate.warn(message);
    }

    public void error(String message) {
        delegate.error(message);
    }
}
