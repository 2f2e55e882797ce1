package com.ralnoro.security.oauth2.provider;

/**
 * The OAuth2 server that the service is a client of.
 */
public interface OAuth2Server {
}
