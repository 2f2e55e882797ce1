/*
 * Starts the example service with command-line arguments and checks which library beans and which
 * client identity result. ConsulSecretTest also uses the static run helper. Each context is opened
 * in try-with-resources, so runs with different arguments never overlap.
 */
package com.ralnoro.security.oauth2;

import static org.assertj.core.api.Assertions.assertThat;

import com.ralnoro.security.oauth2.client.ClientCredentialsAccessTokenProvider;
import com.ralnoro.security.oauth2.client.ClientProperties;
import com.ralnoro.security.oauth2.provider.OAuth2Server;
import com.ralnoro.security.oauth2.token.CachedRemoteTokenServices;

import example.ExampleService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.provider.token.TokenStore;

/**
 * Jobs 1 (without Consul), 2 and 12: the library as the example service loads it.
 */
class LibraryLoadingTest {

    static ConfigurableApplicationContext run(String... args) {
        return SpringApplication.run(ExampleService.class, args);
    }

    @Test
    void serviceNameCutsThreeTokensToTwo() {
        // A name of three dot-separated tokens is cut to its first two; a two-token name comes
        // back unchanged.
        assertThat(ClientProperties.getServiceName("sas.clinical.discoveryResearch")).isEqualTo("sas.clinical");
        assertThat(ClientProperties.getServiceName("sas.catalog")).isEqualTo("sas.catalog");
    }

    @Test
    void clientIdentityIsDefaultedOrKept() {
        // Blank id and secret arguments override the configured values, so the library falls back:
        // the id becomes sas.example and the secret a random 36-character UUID-shaped value.
        try (ConfigurableApplicationContext context = run("--oauth2.client.clientId=", "--oauth2.client.clientSecret=")) {
            ClientCredentialsResourceDetails details = context.getBean(ClientCredentialsResourceDetails.class);
            assertThat(details.getClientId()).isEqualTo("sas.example");
            assertThat(details.getClientSecret()).matches("[0-9a-f-]{36}");
        }
        // Without arguments the configured id and secret are kept, exactly one cached token
        // checker exists, and the only OAuth2Server bean is named uaaServerInterface.
        try (ConfigurableApplicationContext context = run()) {
            ClientProperties properties = context.getBean(ClientProperties.class);
            assertThat(properties.getClientId()).isEqualTo("sas.example.app");
            assertThat(properties.getClientSecret()).isEqualTo("example-secret");
            assertThat(context.getBeansOfType(CachedRemoteTokenServices.class)).hasSize(1);
            assertThat(context.getBeansOfType(OAuth2Server.class)).containsOnlyKeys("uaaServerInterface");
        }
    }

    @Test
    void profileAndCheckTokenSettingTurnBeansOff() {
        // The disable-oauth2 profile removes both the client-credentials provider and the token
        // store from TokenConfiguration.
        try (ConfigurableApplicationContext context = run("--spring.profiles.active=disable-oauth2")) {
            assertThat(context.getBeansOfType(ClientCredentialsAccessTokenProvider.class)).isEmpty();
            assertThat(context.getBeansOfType(TokenStore.class)).isEmpty();
        }
        // Turning token checking off removes only the remote checker; the client-credentials
        // provider stays.
        try (ConfigurableApplicationContext context = run("--oauth2.checkToken=false")) {
            assertThat(context.getBeansOfType(CachedRemoteTokenServices.class)).isEmpty();
            assertThat(context.getBeansOfType(ClientCredentialsAccessTokenProvider.class)).hasSize(1);
        }
    }
}
