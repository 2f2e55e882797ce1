/*
 * Checks access tokens at the logon server through the inherited remote check, and keeps each
 * successful result in a map keyed by token value until a deadline taken from TokenProperties.
 * Reading a token, as opposed to checking it, goes to the separately set jwt token services
 * instead of the server. The map is shared between threads, and setJwtTokenServices must be called
 * before readAccessToken is used.
 */
package com.ralnoro.security.oauth2.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;

/**
 * {@link RemoteTokenServices} that keep the result of a token check for the time the
 * {@link TokenProperties} give, and read tokens through the jwt token services.
 */
public class CachedRemoteTokenServices extends RemoteTokenServices {

    private final TokenProperties tokenProperties;

    private final Map<String, CachedAuthentication> cache = new ConcurrentHashMap<>();

    private ResourceServerTokenServices jwtTokenServices;

    public CachedRemoteTokenServices(TokenProperties tokenProperties) {
        this.tokenProperties = tokenProperties;
    }

    public void setJwtTokenServices(ResourceServerTokenServices jwtTokenServices) {
        this.jwtTokenServices = jwtTokenServices;
    }

    @Override
    public OAuth2Authentication loadAuthentication(String accessToken) {
        long now = System.currentTimeMillis();
        CachedAuthentication cached = cache.get(accessToken);
        if (cached != null && cached.expiresAt > now) {
            return cached.authentication;
        }
        // a failed check throws, so only valid results are kept
        OAuth2Authentication authentication = super.loadAuthentication(accessToken);
        // Expired entries are dropped only here, on a miss, so a cache hit never pays for the
        // sweep.
        cache.values().removeIf(entry -> entry.expiresAt <= now);
        // Example: with the default 60 seconds and now at 1,000 ms, the entry is served until
        // 61,000 ms, even if the token itself expires earlier.
        cache.put(accessToken, new CachedAuthentication(authentication, now + tokenProperties.getCacheSeconds() * 1000));
        return authentication;
    }

    @Override
    public OAuth2AccessToken readAccessToken(String accessToken) {
        return jwtTokenServices.readAccessToken(accessToken);
    }

    private record CachedAuthentication(OAuth2Authentication authentication, long expiresAt) {
    }
}
