/*
 * Wraps Spring's client-credentials token provider around one fixed set of resource details, so
 * callers can fetch a token without passing anything. loadAuthentication calls obtainAccessToken
 * and turns the token into an Authentication whose principal is the client id shortened by
 * ClientProperties.getServiceName.
 */
package com.ralnoro.security.oauth2.client;

import com.ralnoro.security.oauth2.token.AuthoritiesFromScopesUserAuthenticationConverter;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class ClientCredentialsAccessTokenProvider extends org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider {

    private final OAuth2ProtectedResourceDetails details;

    /**
     * One request object is created per provider and reused on every call, so token fetches carry
     * no per-HTTP-request parameters.
     */
    private AccessTokenRequest accessTokenRequest = new DefaultAccessTokenRequest();

    public ClientCredentialsAccessTokenProvider(OAuth2ProtectedResourceDetails details) {
        this.details = details;
    }

    public OAuth2AccessToken obtainAccessToken() {
        return super.obtainAccessToken(details, accessTokenRequest);
    }

    public OAuth2ProtectedResourceDetails getDetails() {
        return details;
    }

    public Authentication loadAuthentication() {
        OAuth2AccessToken accessToken = obtainAccessToken();
        if (accessToken == null) {
            return null;
        }

        // Principal is the client id cut to two dot tokens (sas.a.b gives sas.a), credentials are
        // the raw token string, and authorities are derived from the token's scopes.
        return new UsernamePasswordAuthenticationToken(
                ClientProperties.getServiceName(details.getClientId()),
                accessToken.getValue(),
                AuthoritiesFromScopesUserAuthenticationConverter.getAuthorities(accessToken.getScope()));
    }

}
