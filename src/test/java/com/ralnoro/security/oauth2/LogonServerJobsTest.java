/*
 * Runs the library's token jobs against the test logon server in one Spring context:
 * client-credentials tokens and their authentication, one-time-passcode user details, the cached
 * token check, refusal of forged or expired tokens, and the request-bound access token request.
 * Tests that change the token lifetime set LOGON.lifetimeSeconds before asking for a token.
 */
package com.ralnoro.security.oauth2;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ralnoro.security.oauth2.client.ClientCredentialsAccessTokenProvider;
import com.ralnoro.security.oauth2.token.CachedRemoteTokenServices;
import com.ralnoro.security.oauth2.token.ResourceOwnerOTPResourceDetailsSource;

import example.ExampleService;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaSigner;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordResourceDetails;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Jobs 3, 4, 7, 8, 9 and 10 against the logon server stand-in.
 */
class LogonServerJobsTest extends LogonServerContext {

    @Autowired
    private ClientCredentialsAccessTokenProvider clientCredentialsAccessTokenProvider;

    @Autowired
    private ResourceOwnerOTPResourceDetailsSource detailsSource;

    @Autowired
    private CachedRemoteTokenServices remoteTokenServices;

    @Autowired
    private TokenStore tokenStore;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private AccessTokenRequest accessTokenRequest;

    @Test
    void clientCredentialsTokenAndAuthentication() {
        // The token carries exactly the scopes the server registered for the client.
        OAuth2AccessToken token = clientCredentialsAccessTokenProvider.obtainAccessToken();
        assertThat(token.getScope()).containsExactlyInAnyOrder("openid", "uaa.resource");

        // The principal is sas.example while the client id is sas.example.app. The credentials are
        // the token string, which the token store can decode again, and the authorities are the
        // scopes, one each, shown as plain strings.
        Authentication authentication = clientCredentialsAccessTokenProvider.loadAuthentication();
        assertThat(authentication.getPrincipal()).isEqualTo("sas.example");
        assertThat(tokenStore.readAccessToken((String) authentication.getCredentials()).getScope()).contains("openid");
        assertThat(authentication.getAuthorities()).extracting(Object::toString).containsExactlyInAnyOrder("openid", "uaa.resource");
    }

    @Test
    void otpDetailsGetAUserToken() {
        // Details for alice carry a passcode as the password. Exchanging them through the shared
        // RestTemplate yields a token whose user_name and user_id claims match the source's user
        // id lookup.
        ResourceOwnerPasswordResourceDetails details = detailsSource.getDetails("alice");
        assertThat(details.getPassword()).isNotEmpty();
        OAuth2AccessToken userToken = tokenStore.readAccessToken(ExampleService.userToken(details, restTemplate).getValue());
        assertThat(userToken.getAdditionalInformation()).containsEntry("user_name", "alice")
                .containsEntry("user_id", detailsSource.getUserId("alice"));

        // Details rebuilt from that token's claims name alice again and are enough to fetch
        // another token.
        ResourceOwnerPasswordResourceDetails fromToken = detailsSource.getDetails(userToken);
        assertThat(fromToken.getUsername()).isEqualTo("alice");
        assertThat(ExampleService.userToken(fromToken, restTemplate).getValue()).isNotEmpty();

        // Without a user, only the client part is filled in: the client id is set, and the
        // username and password are null.
        ResourceOwnerPasswordResourceDetails withoutUser = detailsSource.getDetails();
        assertThat(withoutUser.getClientId()).isEqualTo("sas.example.app");
        assertThat(withoutUser.getUsername()).isNull();
        assertThat(withoutUser.getPassword()).isNull();
    }

    @Test
    void otpDetailsErrors() {
        // An unknown user name fails with UsernameNotFoundException, and a token with user_name
        // but no user_id claim fails with IllegalStateException.
        assertThatThrownBy(() -> detailsSource.getDetails("mallory")).isInstanceOf(UsernameNotFoundException.class);
        DefaultOAuth2AccessToken withoutUserId = new DefaultOAuth2AccessToken("token");
        withoutUserId.setAdditionalInformation(Map.of("user_name", "alice"));
        assertThatThrownBy(() -> detailsSource.getDetails(withoutUserId)).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void tokenCheckIsCached() throws Exception {
        // Two-second tokens let expiry happen within the test. The sleep, for example 2 * 1000 +
        // 1100 = 3100 ms, ends past expiry but inside the cache period (60 seconds by default), so
        // the first result object must come back.
        LOGON.lifetimeSeconds = 2;
        OAuth2AccessToken token = clientCredentialsAccessTokenProvider.obtainAccessToken();
        OAuth2Authentication authentication = remoteTokenServices.loadAuthentication(token.getValue());
        assertThat(authentication.getOAuth2Request().getClientId()).isEqualTo("sas.example.app");
        assertThat(authentication.getOAuth2Request().getScope()).containsExactlyInAnyOrder("openid", "uaa.resource");
        // once the token has expired, only the cached result can still accept it
        Thread.sleep(token.getExpiresIn() * 1000L + 1100);
        assertThat(remoteTokenServices.loadAuthentication(token.getValue())).isSameAs(authentication);
    }

    @Test
    void forgedOrExpiredTokensAreRefused() throws Exception {
        // A token signed with a freshly generated RSA key claims the client's id and the openid
        // scope. Its signature cannot match the key fetched from the logon server, so both the
        // local read and the remote check refuse it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String forged = JwtHelper.encode("{\"client_id\":\"sas.example.app\",\"scope\":[\"openid\"],\"exp\":4102444800}",
                new RsaSigner((RSAPrivateKey) generator.generateKeyPair().getPrivate())).getEncoded();
        assertThatThrownBy(() -> tokenStore.readAccessToken(forged)).isInstanceOf(InvalidTokenException.class);
        assertThatThrownBy(() -> remoteTokenServices.loadAuthentication(forged)).isInstanceOf(InvalidTokenException.class);

        // A negative lifetime yields a token that has already expired. The remote check refuses
        // it, while a read through the jwt token services still decodes it and reports it expired.
        LOGON.lifetimeSeconds = -10;
        String expired = clientCredentialsAccessTokenProvider.obtainAccessToken().getValue();
        assertThatThrownBy(() -> remoteTokenServices.loadAuthentication(expired)).isInstanceOf(InvalidTokenException.class);
        assertThat(remoteTokenServices.readAccessToken(expired).isExpired()).isTrue();
    }

    @Test
    void accessTokenRequestComesFromTheWebRequest() {
        // The access token request bean reads the bound web request, here a code parameter and a
        // currentUri attribute. Resetting in finally keeps the thread-bound request out of later
        // tests.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("code", "abc");
        request.setAttribute("currentUri", "http://localhost/callback");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertThat(accessTokenRequest.getFirst("code")).isEqualTo("abc");
            assertThat(accessTokenRequest.getCurrentUri()).isEqualTo("http://localhost/callback");
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
