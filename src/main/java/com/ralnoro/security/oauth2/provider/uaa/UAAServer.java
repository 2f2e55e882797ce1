/*
 * Represents the logon server as the OAuth2Server bean and keeps the list of request interceptors
 * through which that server is reached.
 */
package com.ralnoro.security.oauth2.provider.uaa;

import com.ralnoro.security.oauth2.provider.OAuth2Server;

import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;

/**
 * The logon server, reached through the given interceptors.
 */
public class UAAServer implements OAuth2Server {

    private final List<ClientHttpRequestInterceptor> interceptors;

    public UAAServer(List<ClientHttpRequestInterceptor> interceptors) {
        this.interceptors = interceptors;
    }
}
