package com.ralnoro.security.oauth2.provider.authentication;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;

/**
 * {@link OAuth2AuthenticationDetails} that also carry the refresh token value, taken from a request
 * attribute the way the access token value is.
 */
public class OAuth2ExtAuthenticationDetails extends OAuth2AuthenticationDetails {

    public static final String REFRESH_TOKEN_VALUE = OAuth2ExtAuthenticationDetails.class.getSimpleName() + ".REFRESH_TOKEN_VALUE";

    private final String refreshTokenValue;

    public OAuth2ExtAuthenticationDetails(HttpServletRequest request) {
        super(request);
        this.refreshTokenValue = (String) request.getAttribute(REFRESH_TOKEN_VALUE);
    }

    public String getRefreshTokenValue() {
        return refreshTokenValue;
    }
}
