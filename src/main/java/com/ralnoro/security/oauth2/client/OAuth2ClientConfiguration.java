/*
 * Spring configuration, inactive under the disable-oauth2 profile, that wires the OAuth2 client
 * beans against the logon server's endpoints. afterPropertiesSet copies the shared RestTemplate's
 * interceptors minus every TokenObtainingInterceptor. Every token-fetching or token-checking bean
 * built here is given that filtered list, so its own HTTP calls do not go through token-obtaining
 * interception. Both resource-details beans take their client id, secret and token URI from
 * ClientProperties via defaultProtectedResourceDetails. Several bean methods call each other.
 * Because this is a full @Configuration class, those calls return the same singleton instead of
 * building a new object.
 */
package com.ralnoro.security.oauth2.client;

import com.ralnoro.security.oauth2.provider.OAuth2Server;
import com.ralnoro.security.oauth2.provider.uaa.UAAServer;
import com.ralnoro.security.oauth2.token.CachedRemoteTokenServices;
import com.ralnoro.security.oauth2.token.JwtAccessTokenConverter;
import com.ralnoro.security.oauth2.token.ResourceOwnerOTPResourceDetailsSource;
import com.ralnoro.security.oauth2.token.ResourceOwnerPasswordResourceDetailsSource;
import com.ralnoro.security.oauth2.token.SecurityContextAccessTokenProvider;
import com.ralnoro.security.oauth2.token.TokenObtainingInterceptor;
import com.ralnoro.security.oauth2.token.TokenProperties;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.oauth2.client.resource.BaseOAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;

@Profile("!disable-oauth2")
@Configuration
@EnableConfigurationProperties({ OAuth2Properties.class, ClientProperties.class })
public class OAuth2ClientConfiguration implements InitializingBean {
  // These paths are relative and carry no host, so whatever consumes them must resolve them
  // against a base address.
  public static final String OAUTH2_CONTEXT_PATH = "/SASLogon";
  public static final String OAUTH2_TOKEN_URI = OAUTH2_CONTEXT_PATH + "/oauth/token";
  public static final String OAUTH2_AUTHORIZE_URI = OAUTH2_CONTEXT_PATH + "/oauth/authorize";
  public static final String CHECK_TOKEN_URI = OAUTH2_CONTEXT_PATH + "/check_token";

  @Autowired
  private RestTemplate restTemplate;

  // Filled in afterPropertiesSet and read by the bean methods below, so it must be computed before
  // they run.
  private List<ClientHttpRequestInterceptor> nonTokenObtainingInterceptors;

  @Autowired
  private ClientProperties properties;

  @Autowired
  private JwtAccessTokenConverter accessTokenConverter;

  @Bean
  // request-scoped access token request built from the current request's parameters
  @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.INTERFACES)
  protected AccessTokenRequest accessTokenRequest(
      @Value("#{request.parameterMap}") Map<String, String[]> parameters,
      @Value("#{request.getAttribute('currentUri')}") String currentUri
  ) {
    // Request parameters are passed straight in, and currentUri comes from a request attribute
    // that may be null if nothing set it.
    DefaultAccessTokenRequest request = new DefaultAccessTokenRequest(parameters);
    request.setCurrentUri(currentUri);
    return request;
  }

  // Receives the interface proxy, so each call reaches the AccessTokenRequest of the request bound
  // to the current thread.
  @Resource
  @Qualifier("accessTokenRequest")
  private AccessTokenRequest accessTokenRequest;

  @Bean
  public AuthorizationCodeResourceDetails authorizationCodeResourceDetails() {
    // Used for the authorization-code grant, which also needs the authorize endpoint on top of the
    // shared settings.
    AuthorizationCodeResourceDetails details = new AuthorizationCodeResourceDetails();
    defaultProtectedResourceDetails(details);
    details.setUserAuthorizationUri(OAuth2ClientConfiguration.OAUTH2_AUTHORIZE_URI);
    return details;
  }

  @Bean
  public ClientCredentialsResourceDetails clientCredentialsResourceDetails() {
    ClientCredentialsResourceDetails details = new ClientCredentialsResourceDetails();
    defaultProtectedResourceDetails(details);


    // Side effect: the shared JWT converter is given these details and interceptors, and this
    // happens once because the details bean is a singleton.
    accessTokenConverter.setProtectedResourceDetails(details);
    accessTokenConverter.setInterceptors(nonTokenObtainingInterceptors);

    return details;
  }

  @Bean
  public ClientCredentialsAccessTokenProvider clientCredentialsAccessTokenProvider() {
    // Calling clientCredentialsResourceDetails() here returns the existing singleton, so the
    // provider and the converter share one details object.
    ClientCredentialsAccessTokenProvider accessTokenProvider = new ClientCredentialsAccessTokenProvider(clientCredentialsResourceDetails());
    accessTokenProvider.setInterceptors(nonTokenObtainingInterceptors);

    return accessTokenProvider;
  }

  @Bean
  public SecurityContextAccessTokenProvider securityContextAccessTokenProvider(TokenStore tokenStore) {
    // Uses the authorization-code details, unlike the client-credentials provider above.
    SecurityContextAccessTokenProvider provider = new SecurityContextAccessTokenProvider(tokenStore, authorizationCodeResourceDetails());
    provider.setInterceptors(nonTokenObtainingInterceptors);
    return provider;
  }

  /*
    Leverages resourceOwnerOTPResourceDetailsSource bean to supply users with an opportunity for obtain an access
    token using OTP authentication.
   */
  @Bean
  public ResourceOwnerPasswordResourceDetailsSource resourceOwnerOTPResourceDetailsSource(RestTemplate restTemplate) {
    // Built from the client-credentials details and provider singletons plus the injected
    // RestTemplate; it is exposed under the password-source type.
    ResourceOwnerOTPResourceDetailsSource detailsSource = new ResourceOwnerOTPResourceDetailsSource(clientCredentialsResourceDetails(),
        clientCredentialsAccessTokenProvider(), restTemplate);
    return detailsSource;
  }

  @Bean
  public OAuth2Server uaaServerInterface() {
    // Also receives the filtered interceptors, so its server calls skip token-obtaining
    // interception.
    return new UAAServer(nonTokenObtainingInterceptors);
  }

  // Created unless oauth2.checkToken is set to something other than true; a missing property
  // counts as enabled.
  @ConditionalOnProperty(name = "oauth2.checkToken", havingValue = "true", matchIfMissing = true)
  @Bean
  CachedRemoteTokenServices remoteTokenServices(@Qualifier("jwtTokenServices") ResourceServerTokenServices jwtTokenServices,
                                                TokenProperties tokenProperties) throws Exception {
    // Checks tokens remotely at CHECK_TOKEN_URI and is also given the JWT token services and the
    // shared converter.
    final CachedRemoteTokenServices tokenServices = new CachedRemoteTokenServices(tokenProperties);
    tokenServices.setJwtTokenServices(jwtTokenServices);
    tokenServices.setAccessTokenConverter(accessTokenConverter);

    tokenServices.setCheckTokenEndpointUrl(CHECK_TOKEN_URI);
    // These values come from ClientProperties after its afterPropertiesSet, so a generated or
    // Consul-shared secret is used here.
    tokenServices.setClientId(properties.getClientId());
    tokenServices.setClientSecret(properties.getClientSecret());

    // A separate RestTemplate is used so that the custom error handler does not affect the shared
    // one.
    RestTemplate restTemplate = new RestTemplate();
    // Lets a 400 from the check-token endpoint come back as a normal response instead of an
    // exception; every other error status is still raised by the default handler.
    restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
      @Override
      public void handleError(ClientHttpResponse response)
          throws IOException {
        if (response.getStatusCode() != HttpStatus.BAD_REQUEST) {
          super.handleError(response);
        }
      }
    });
    restTemplate.setInterceptors(nonTokenObtainingInterceptors);
    tokenServices.setRestTemplate(restTemplate);
    return tokenServices;
  }

  // Shared by both details beans, so both grants authenticate as the same client against the same
  // token endpoint.
  private void defaultProtectedResourceDetails(BaseOAuth2ProtectedResourceDetails details) {

    details.setClientId(this.properties.getClientId());
    details.setClientSecret(this.properties.getClientSecret());
    details.setAccessTokenUri(OAuth2ClientConfiguration.OAUTH2_TOKEN_URI);

  }

  // Interceptors added to the shared RestTemplate after this runs are not reflected in the copied
  // list.
  public void afterPropertiesSet() {
    nonTokenObtainingInterceptors = restTemplate.getInterceptors().stream()
        .filter(p -> !(p instanceof TokenObtainingInterceptor))
        .collect(Collectors.toList());
  }
}
