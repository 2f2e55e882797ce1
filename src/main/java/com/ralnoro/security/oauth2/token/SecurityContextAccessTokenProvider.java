/*
 * Supplies OAuth2 access tokens taken from the current Spring Security authentication, and renews
 * them with a refresh-token grant when they are expired or close to expiry. obtainAccessToken
 * reads the authentication from the security context. getAccessToken turns its details or
 * credentials into a token looked up in the token store, and refreshAccessToken posts the refresh
 * grant through the inherited retrieveToken. After a refresh, the new value is written back into
 * the authentication details by reflection, so later calls on the same context see it. The
 * session-unassociated variant refreshes once more with session=false, which the request enhancer
 * set up in the constructor forwards to the token endpoint.
 */
package com.ralnoro.security.oauth2.token;

import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.security.oauth2.config.LogMessages;
import com.ralnoro.security.oauth2.provider.authentication.OAuth2ExtAuthenticationDetails;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpHeaders;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.resource.UserApprovalRequiredException;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.AccessTokenProvider;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultRequestEnhancer;
import org.springframework.security.oauth2.client.token.OAuth2AccessTokenSupport;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.DefaultOAuth2RefreshToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * An {@link AccessTokenProvider} that can refresh stale access tokens in the Spring security context.
 * 
 *
 */
@ConfigurationProperties("sas.security.oauth2.token")
public class SecurityContextAccessTokenProvider extends OAuth2AccessTokenSupport
        implements TrustedAccessTokenProvider, AccessTokenProvider {

    private static final Logger logger = LoggerFactory.getLogger(SecurityContextAccessTokenProvider.class);

    /**
     * Looked up by token value in getAccessToken; the stored token supplies the expiry that drives
     * the refresh decision.
     */
    private TokenStore tokenStore;
    /**
     * Token endpoint and client settings used for every refresh, including refreshes reached
     * through the two-argument obtainAccessToken, which ignores its own details argument.
     */
    private OAuth2ProtectedResourceDetails resourceDetails;
    // check for soon-to-expire and refresh about 5 min earlier
    private int minLifetimeBeforeRefresh = 300;

    /**
     * The value is in seconds and is compared with getExpiresIn; with the default 300, a token
     * that has 120 seconds left is refreshed before it is returned.
     */
    public void setMinLifetimeBeforeRefresh(int minLifetimeBeforeRefresh) {
        this.minLifetimeBeforeRefresh = minLifetimeBeforeRefresh;
    }

    /**
     * Constructor.
     * 
     * @param tokenStore
     *            the token store used to find existing client tokens
     * @param resourceDetails
     *            the resource details used to refresh an expired access token
     */
    public SecurityContextAccessTokenProvider(TokenStore tokenStore, OAuth2ProtectedResourceDetails resourceDetails) {
        this.tokenStore = tokenStore;
        this.resourceDetails = resourceDetails;
        // Only the session parameter is copied from an AccessTokenRequest into the token request
        // form; obtainSessionUnassocAccessToken relies on this to send session=false.
        DefaultRequestEnhancer tokenRequestEnhancer = new DefaultRequestEnhancer();
        tokenRequestEnhancer.setParameterIncludes(Arrays.asList("session"));
        setTokenRequestEnhancer(tokenRequestEnhancer);
    }

    /**
     * Get the token store.
     * 
     * @return the token store
     */
    public TokenStore getTokenStore() {
        return tokenStore;
    }

    /**
     * Get the resource details.
     * 
     * @return the resource details
     */
    public OAuth2ProtectedResourceDetails getResourceDetails() {
        return resourceDetails;
    }

    @Override
    public OAuth2AccessToken obtainAccessToken() {
        // A null authentication, details without a token value, or a token unknown to the store
        // all end in a null return here.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        OAuth2AccessToken accessToken = getAccessToken(auth);
        if (accessToken == null) {
            return null;
        }
        // if the access token is expired or is close to expire get it from the refresh token
        if (accessToken.isExpired() || accessToken.getExpiresIn() < minLifetimeBeforeRefresh) {
            OAuth2RefreshToken refreshToken = accessToken.getRefreshToken();
            logger.debug("Access token is expired or reached min lifetime, {} refresh token available",
                    (refreshToken == null) ? "no " : "");
            // An expired token is dropped, so null is returned when there is no refresh token; a
            // token that is merely close to expiry is still returned if it cannot be refreshed.
            if (accessToken.isExpired()) {
                accessToken = null;
            }
            if (refreshToken != null) {
                AccessTokenRequest accessTokenRequest = new DefaultAccessTokenRequest();
                // Replaces the current token with the endpoint's response; any exception from the
                // grant propagates to the caller.
                accessToken = refreshAccessToken(resourceDetails, refreshToken, accessTokenRequest);
                // update the access token in the authentication details
                if (auth.getDetails() instanceof OAuth2AuthenticationDetails) {
                    try {
                        // OAuth2AuthenticationDetails has no setter for its token value, so the
                        // private field is written directly. A failure is only logged and the new
                        // token is still returned, which leaves the context holding the old value.
                        Field field = OAuth2AuthenticationDetails.class.getDeclaredField("tokenValue");
                        field.setAccessible(true);
                        field.set(auth.getDetails(), accessToken.getValue());
                        if (logger.isDebugEnabled()) {
                            logger.debug("Security context updated with new access token: {}",
                                    tokenDescription(accessToken.getValue()));
                        }
                    } catch (Exception e) {
                        logger.debug("Unable to update the access token in the authentication details: {}", e);
                    }
                }
            }
        }
        return accessToken;
    }

    protected OAuth2AccessToken getAccessToken(Authentication auth) {
        if (auth == null) {
            logger.debug("Authentication is null.");
            return null;
        }
        String tokenValue = null;
        String refreshTokenValue = null;
        // There are two sources: OAuth2 details carry the token value and, in the extended
        // subtype, a refresh token; any other authentication must carry the token as its
        // credentials.
        if (auth.getDetails() instanceof OAuth2AuthenticationDetails) {
            OAuth2AuthenticationDetails details = (OAuth2AuthenticationDetails) auth.getDetails();
            if (details == null) {
                logger.debug("Authentication does not contain any oauth details.");
                return null;
            }
            tokenValue = details.getTokenValue();
            if (tokenValue == null) {
                logger.debug("Did not find the token value in the oauth details");
                return null;
            }
            // get the refresh token is available
            if (details instanceof OAuth2ExtAuthenticationDetails) {
                refreshTokenValue = ((OAuth2ExtAuthenticationDetails) details).getRefreshTokenValue();
            }
        } else {
            if (StringUtils.isEmpty(auth.getCredentials())) {
                logger.debug("Authentication does not contain token in the credentials");
                return null;
            }
            tokenValue = (String) auth.getCredentials();
        }

        if (tokenValue != null && logger.isDebugEnabled()) {
            logger.debug("Found access token: {}", tokenDescription(tokenValue));
        }

        // A value the store does not know is logged as invalid and yields null, so an unknown
        // token is never refreshed.
        OAuth2AccessToken accessToken = getTokenStore().readAccessToken(tokenValue);
        if (accessToken == null) {
            logger.error(LogMessages.INVALID_ACCESS_TOKEN);
            return null;
        }
        // populate the refresh token
        if (refreshTokenValue != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found refresh token: {}", tokenDescription(refreshTokenValue));
            }
            // The refresh token is set on a new DefaultOAuth2AccessToken built from the stored
            // one, not on the object the store returned.
            accessToken = new DefaultOAuth2AccessToken(accessToken);
            ((DefaultOAuth2AccessToken) accessToken).setRefreshToken(new DefaultOAuth2RefreshToken(refreshTokenValue));
        } else {
            logger.debug("Authentication does not contain a refresh token");
        }
        return accessToken;
    }

    /**
     * Splits on dots and shows only the first and third parts, so "a.b.c" gives "a...c". A value
     * with fewer than three parts, such as "abc", fails at parts[2] and gets the fixed hidden
     * message.
     */
    private String tokenDescription(String tokenValue) {
        // indicate the beginning and the end, in case shorter tokens, such as opaque ones,
        // could be exposed
        String[] parts = tokenValue.split("\\.");
        try {
            return parts[0] + "..." + parts[2];
        } catch (IndexOutOfBoundsException e) {
            return ("value hidden due to unknown format");
        }
    }

    @Override
    public OAuth2AccessToken obtainSessionUnassocAccessToken() {
        // Runs the normal path first, so a near-expiry token may already be refreshed once before
        // the second refresh below.
        OAuth2AccessToken accessToken = obtainAccessToken();
        if (accessToken == null) {
            return null;
        }
        // Without a refresh token no session-free token can be produced, so null is returned
        // rather than the current token.
        if (accessToken.getRefreshToken() == null) {
            logger.debug("No refresh token available");
            return null;
        }
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        String[] parameterValues = { "false" };
        // Picked up by the request enhancer configured in the constructor and sent as
        // session=false in the refresh form.
        parameters.put("session", parameterValues);
        accessToken = refreshAccessToken(resourceDetails, accessToken.getRefreshToken(),
                new DefaultAccessTokenRequest(parameters));
        return accessToken;
    }

    /**
     * Every resource is accepted, and supportsRefresh delegates here, so this provider claims both
     * abilities for any resource.
     */
    @Override
    public boolean supportsResource(OAuth2ProtectedResourceDetails resource) {
        // it does
        return true;
    }

    @Override
    public OAuth2AccessToken obtainAccessToken(OAuth2ProtectedResourceDetails details, AccessTokenRequest parameters)
            throws UserRedirectRequiredException, UserApprovalRequiredException, AccessDeniedException {
        // Both arguments are ignored; the token always comes from the security context, and any
        // refresh uses the resourceDetails field.
        return obtainAccessToken();
    }

    @Override
    public boolean supportsRefresh(OAuth2ProtectedResourceDetails resource) {
        return this.supportsResource(resource);
    }

    @Override
    public OAuth2AccessToken refreshAccessToken(OAuth2ProtectedResourceDetails resourceDetails,
            OAuth2RefreshToken refreshToken, AccessTokenRequest request) throws UserRedirectRequiredException {

        // This is the refresh-token grant body. retrieveToken authenticates the client as the
        // given resource details say, applies the request enhancer, and posts the form to their
        // token endpoint. The parameter shadows the field of the same name.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
        form.add("grant_type", "refresh_token");
        form.add("refresh_token", refreshToken.getValue());
        return retrieveToken(request, resourceDetails, form, new HttpHeaders());
    }

}
