/*
 * Example Spring Boot application that loads the library for the tests and for main. Its
 * RestTemplate bean is the path to the logon server: the first interceptor rewrites each request's
 * URI against logon.url, and the second adds the security context's bearer token. The static
 * helpers get a user token with a password grant over those interceptors and put a token into the
 * security context. main runs the jobs end to end and prints what each returned.
 */
package example;

import com.ecwid.consul.v1.ConsulClient;
import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.security.oauth2.client.ClientCredentialsAccessTokenProvider;
import com.ralnoro.security.oauth2.provider.authentication.OAuth2ExtAuthenticationDetails;
import com.ralnoro.security.oauth2.token.CachedRemoteTokenServices;
import com.ralnoro.security.oauth2.token.ResourceOwnerOTPResourceDetailsSource;
import com.ralnoro.security.oauth2.token.TokenObtainingInterceptor;
import com.ralnoro.security.oauth2.token.TrustedAccessTokenProvider;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.web.client.RestTemplate;

/**
 * A service that loads the library: it provides the shared RestTemplate, whose interceptors send
 * /SASLogon paths to the logon server at "logon.url" and put the user's token on outgoing calls,
 * and, when "consul.port" is set, Consul on localhost.
 */
@SpringBootApplication
public class ExampleService {

    @Bean
    public RestTemplate restTemplate(@Value("${logon.url}") URI logonUrl, @Lazy TrustedAccessTokenProvider accessTokenProvider) {
        // URI.resolve keeps an absolute URI as it is and places a relative one, such as
        // /SASLogon/Users, under the logon.url base.
        ClientHttpRequestInterceptor logonResolver = (request, body, execution) -> execution.execute(new HttpRequestWrapper(request) {
            @Override
            public URI getURI() {
                return logonUrl.resolve(request.getURI());
            }
        }, body);
        RestTemplate restTemplate = new RestTemplate();
        // Every call through this template, including token requests in userToken that reuse these
        // interceptors, is resolved against logon.url. Each call also gets a bearer token unless
        // it already has an Authorization header.
        restTemplate.setInterceptors(List.of(logonResolver, new TokenObtainingInterceptor(accessTokenProvider)));
        return restTemplate;
    }

    /**
     * Both Consul beans exist only when consul.port is set, which ConsulSecretTest does through a
     * command-line argument; the token defaults to empty.
     */
    @Bean
    @ConditionalOnProperty("consul.port")
    public ConsulClient consulClient(@Value("${consul.port}") int port) {
        return new ConsulClient("localhost", port);
    }

    @Bean
    @ConditionalOnProperty("consul.port")
    public ConsulConfig consulConfig(@Value("${consul.token:}") String token) {
        ConsulConfig consulConfig = new ConsulConfig();
        consulConfig.setToken(token);
        return consulConfig;
    }

    /** The user token that resource owner details get at the logon server. */
    public static OAuth2AccessToken userToken(ResourceOwnerPasswordResourceDetails details, RestTemplate restTemplate) {
        // A new password-grant provider gets the template's interceptors, so its token request
        // reaches the logon server through the resolver. It starts from an empty access token
        // request.
        ResourceOwnerPasswordAccessTokenProvider provider = new ResourceOwnerPasswordAccessTokenProvider();
        provider.setInterceptors(restTemplate.getInterceptors());
        return provider.obtainAccessToken(details, new DefaultAccessTokenRequest());
    }

    /** Puts the user's token into the security context, as a signed-in request would. */
    public static void signIn(String username, OAuth2AccessToken userToken) {
        // The details copy the access and refresh token values from request attributes in their
        // constructor, so both attributes must be set before the details are built. The token must
        // also carry a refresh token.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAttribute(OAuth2AuthenticationDetails.ACCESS_TOKEN_VALUE, userToken.getValue());
        request.setAttribute(OAuth2ExtAuthenticationDetails.REFRESH_TOKEN_VALUE, userToken.getRefreshToken().getValue());
        // The three-argument constructor marks the authentication as authenticated, with no
        // credentials and no authorities.
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(username, null, List.of());
        authentication.setDetails(new OAuth2ExtAuthenticationDetails(request));
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    public static void main(String[] args) {
        // Runs the jobs once for the client, then once for each plain argument taken as a user
        // name.
        ConfigurableApplicationContext context = SpringApplication.run(ExampleService.class, args);
        ClientCredentialsAccessTokenProvider clientProvider = context.getBean(ClientCredentialsAccessTokenProvider.class);
        OAuth2AccessToken clientToken = clientProvider.obtainAccessToken();
        System.out.println("client token: scopes " + clientToken.getScope() + ", expires " + clientToken.getExpiration());
        Authentication client = clientProvider.loadAuthentication();
        System.out.println("client authentication: " + client.getName() + " " + client.getAuthorities());
        OAuth2Authentication checked = context.getBean(CachedRemoteTokenServices.class).loadAuthentication(clientToken.getValue());
        System.out.println("check_token: client " + checked.getOAuth2Request().getClientId() + ", scopes "
                + checked.getOAuth2Request().getScope());
        ResourceOwnerOTPResourceDetailsSource detailsSource = context.getBean(ResourceOwnerOTPResourceDetailsSource.class);
        TokenStore tokenStore = context.getBean(TokenStore.class);
        TrustedAccessTokenProvider accessTokenProvider = context.getBean(TrustedAccessTokenProvider.class);
        RestTemplate restTemplate = context.getBean(RestTemplate.class);
        for (String username : args) {
            // Arguments starting with -- are Spring properties, not user names: for the arguments
            // alice and --oauth2.checkToken=true, only alice is processed.
            if (username.startsWith("--")) {
                continue;
            }
            ResourceOwnerPasswordResourceDetails details = detailsSource.getDetails(username);
            System.out.println("OTP details for " + details.getUsername() + ": user id " + detailsSource.getUserId(username)
                    + ", passcode set " + (details.getPassword() != null));
            OAuth2AccessToken userToken = userToken(details, restTemplate);
            System.out.println("user token: user_name " + tokenStore.readAccessToken(userToken.getValue())
                    .getAdditionalInformation().get("user_name") + ", expires " + userToken.getExpiration());
            signIn(username, userToken);
            OAuth2AccessToken current = accessTokenProvider.obtainAccessToken();
            // Prints whether the provider handed back a token other than the one signed in, that
            // is, whether it refreshed the token.
            System.out.println("token from the security context: refreshed " + !current.getValue().equals(userToken.getValue())
                    + ", expires " + current.getExpiration());
            OAuth2AccessToken unassociated = accessTokenProvider.obtainSessionUnassocAccessToken();
            System.out.println("session-unassociated token: session "
                    + tokenStore.readAccessToken(unassociated.getValue()).getAdditionalInformation().get("session"));
        }
        context.close();
    }
}
