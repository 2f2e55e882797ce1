/*
 * Stand-in for the maker's commons logging library, which can't be had here: hands out Loggers
 * backed by SLF4J.
 */
package com.ralnoro.commons.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(type));
    }
}
