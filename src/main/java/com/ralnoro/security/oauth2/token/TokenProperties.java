package com.ralnoro.security.oauth2.token;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "sas.security.oauth2.token.*" properties.
 */
@ConfigurationProperties("sas.security.oauth2.token")
public class TokenProperties {

    /**
     * How long, in seconds, the result of a token check stays cached.
     */
    private long cacheSeconds = 60;

    public void setCacheSeconds(long cacheSeconds) {
        this.cacheSeconds = cacheSeconds;
    }

    public long getCacheSeconds() {
        return cacheSeconds;
    }
}
