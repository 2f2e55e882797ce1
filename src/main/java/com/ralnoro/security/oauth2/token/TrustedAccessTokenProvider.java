package com.ralnoro.security.oauth2.token;

import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * Methods that are available to a 'trusted' access token provider.
 * 
 *
 */
public interface TrustedAccessTokenProvider {

    /**
     * Obtain a non-refresh access token.
     * 
     * @return the access token
     */
    OAuth2AccessToken obtainAccessToken();

    /**
     * Obtain a new non-refresh access token that is unassociated to the current session. This may be received from the
     * refresh token.
     * 
     * @return the new, session-unassociated access token
     */
    OAuth2AccessToken obtainSessionUnassocAccessToken();

}
