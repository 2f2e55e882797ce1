/*
 * Checks how the TrustedAccessTokenProvider takes alice's token from the security context, when it
 * refreshes that token, how it obtains a session-unassociated token, and how the shared
 * RestTemplate carries the token on outgoing calls. Tokens come from passcode details through that
 * RestTemplate, and signIn sets the server's token lifetime first, so each test chooses how long a
 * token has left.
 */
package com.ralnoro.security.oauth2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ralnoro.security.oauth2.client.ClientCredentialsAccessTokenProvider;
import com.ralnoro.security.oauth2.token.ResourceOwnerOTPResourceDetailsSource;
import com.ralnoro.security.oauth2.token.TokenObtainingInterceptor;
import com.ralnoro.security.oauth2.token.TrustedAccessTokenProvider;

import example.ExampleService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 5, 6 and 11: the user's token from the security context, with minLifetimeBeforeRefresh at
 * 1000 seconds.
 */
class SecurityContextJobsTest extends LogonServerContext {

    private static final String USERS_URI = "/SASLogon/Users?attributes=id&filter=username eq \"alice\"";

    @Autowired
    private TrustedAccessTokenProvider accessTokenProvider;

    @Autowired
    private ResourceOwnerOTPResourceDetailsSource detailsSource;

    @Autowired
    private ClientCredentialsAccessTokenProvider clientCredentialsAccessTokenProvider;

    @Autowired
    private TokenStore tokenStore;

    @Autowired
    private RestTemplate restTemplate;

    private OAuth2AccessToken aliceToken() {
        return ExampleService.userToken(detailsSource.getDetails("alice"), restTemplate);
    }

    /**
     * The lifetime is set before fetching because the server applies it to each token as the token
     * is issued.
     */
    private OAuth2AccessToken signIn(int lifetimeSeconds) {
        LOGON.lifetimeSeconds = lifetimeSeconds;
        OAuth2AccessToken userToken = aliceToken();
        ExampleService.signIn("alice", userToken);
        return userToken;
    }

    /**
     * Puts the raw token value into the credentials of a plain authentication that has no OAuth2
     * details.
     */
    private static void signInWithCredentials(String tokenValue) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("alice", tokenValue));
    }

    @Test
    void tokenIsRefreshedNearExpiry() {
        // 7200 seconds is far above the 1000-second minimum, so the signed-in token comes back
        // unchanged. 600 seconds falls below that minimum, so a refreshed token is returned and
        // written back into the context's details.
        String farFromExpiry = signIn(7200).getValue();
        assertThat(accessTokenProvider.obtainAccessToken().getValue()).isEqualTo(farFromExpiry);

        String nearExpiry = signIn(600).getValue();
        OAuth2AccessToken refreshed = accessTokenProvider.obtainAccessToken();
        assertThat(refreshed.getValue()).isNotEqualTo(nearExpiry);
        OAuth2AuthenticationDetails details = (OAuth2AuthenticationDetails) SecurityContextHolder.getContext()
                .getAuthentication().getDetails();
        assertThat(details.getTokenValue()).isEqualTo(refreshed.getValue());
    }

    @Test
    void tokenFromCredentials() {
        String tokenValue = aliceToken().getValue();
        signInWithCredentials(tokenValue);
        // A token held in the credentials is returned unchanged, but it yields no
        // session-unassociated token.
        assertThat(accessTokenProvider.obtainAccessToken().getValue()).isEqualTo(tokenValue);
        assertThat(accessTokenProvider.obtainSessionUnassocAccessToken()).isNull();

        // An already expired token in the credentials makes the provider return null.
        LOGON.lifetimeSeconds = -10;
        signInWithCredentials(aliceToken().getValue());
        assertThat(accessTokenProvider.obtainAccessToken()).isNull();
    }

    @Test
    void sessionUnassociatedToken() {
        String current = signIn(7200).getValue();
        // The unassociated token is a different token whose session claim is the string false.
        OAuth2AccessToken unassociated = accessTokenProvider.obtainSessionUnassocAccessToken();
        assertThat(unassociated.getValue()).isNotEqualTo(current);
        assertThat(tokenStore.readAccessToken(unassociated.getValue()).getAdditionalInformation()).containsEntry("session", "false");
    }

    @Test
    void userTokenGoesOnOutgoingCallsOnly() {
        // Before sign-in the call to the logon server is refused with 401. After sign-in the
        // interceptor adds alice's token, and the answer contains her id.
        assertThatThrownBy(() -> restTemplate.getForObject(USERS_URI, String.class))
                .isInstanceOf(HttpClientErrorException.Unauthorized.class);
        signIn(7200);
        assertThat(restTemplate.getForObject(USERS_URI, String.class)).contains(detailsSource.getUserId("alice"));

        // The client-credentials provider's interceptors, read by reflection, include none that
        // add the user's token, so client calls do not carry it.
        List<?> interceptors = (List<?>) ReflectionTestUtils.getField(clientCredentialsAccessTokenProvider, "interceptors");
        assertThat(interceptors).isNotEmpty().noneMatch(TokenObtainingInterceptor.class::isInstance);
    }
}
