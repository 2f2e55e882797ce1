/*
 * Holds the constant texts of log messages, so library code and tests such as ConsulSecretTest
 * match the same strings.
 */
package com.ralnoro.security.oauth2.config;

/**
 * Texts of the messages the library logs.
 */
public final class LogMessages {

    public static final String GEN_SECRET_FAILED =
            "The client secret could not be stored in or read from Consul; the locally generated secret is used";

    public static final String INVALID_ACCESS_TOKEN = "The access token could not be read from the token store";

    private LogMessages() {
    }
}
