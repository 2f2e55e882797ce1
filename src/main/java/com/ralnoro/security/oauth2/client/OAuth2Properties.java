package com.ralnoro.security.oauth2.client;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "oauth2.*" properties.
 */
@ConfigurationProperties(prefix = "oauth2")
public class OAuth2Properties {

    /**
     * Whether tokens are checked at the logon server; a missing property counts as true.
     */
    private boolean checkToken = true;

    public void setCheckToken(boolean checkToken) {
        this.checkToken = checkToken;
    }

    public boolean isCheckToken() {
        return checkToken;
    }
}
