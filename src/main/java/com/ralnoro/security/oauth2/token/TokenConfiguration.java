/*
 * Chains three beans by injection: the converter decodes and verifies JWTs, the token store turns
 * token strings into tokens through that converter, and the token services read from that store,
 * so each later bean depends on the one before.
 */
package com.ralnoro.security.oauth2.token;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

/**
 * Inactive under the "disable-oauth2" profile. Creates the token beans that OAuth2ClientConfiguration
 * injects and enables binding of TokenProperties.
 */
@Profile("!disable-oauth2")
@Configuration
@EnableConfigurationProperties(TokenProperties.class)
public class TokenConfiguration {

    @Bean
    public JwtAccessTokenConverter accessTokenConverter() {
        return new JwtAccessTokenConverter();
    }

    @Bean
    public TokenStore tokenStore(JwtAccessTokenConverter accessTokenConverter) {
        // The store keeps no tokens of its own; every read decodes the string again through the
        // converter.
        return new JwtTokenStore(accessTokenConverter);
    }

    @Bean
    public ResourceServerTokenServices jwtTokenServices(TokenStore tokenStore) {
        // Reads pass straight through to the store, so the converter checks a token's signature on
        // every read.
        DefaultTokenServices tokenServices = new DefaultTokenServices();
        tokenServices.setTokenStore(tokenStore);
        return tokenServices;
    }
}
