/*
 * Adds a bearer token to outgoing HTTP requests: for each request without an Authorization header
 * it asks the TrustedAccessTokenProvider for a token and sets it, then hands the request to the
 * next step of the chain.
 */
package com.ralnoro.security.oauth2.token;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * Puts the bearer token of the given provider on requests that carry no Authorization header.
 */
public class TokenObtainingInterceptor implements ClientHttpRequestInterceptor {

    private final TrustedAccessTokenProvider accessTokenProvider;

    public TokenObtainingInterceptor(TrustedAccessTokenProvider accessTokenProvider) {
        this.accessTokenProvider = accessTokenProvider;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // A header the caller set, such as basic client credentials, takes precedence over the
        // provider's token.
        if (!request.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
            // The provider is asked anew on every such request; the interceptor keeps no token of
            // its own.
            OAuth2AccessToken accessToken = accessTokenProvider.obtainAccessToken();
            // without a token the request goes on as it is
            if (accessToken != null) {
                request.getHeaders().setBearerAuth(accessToken.getValue());
            }
        }
        return execution.execute(request, body);
    }
}
