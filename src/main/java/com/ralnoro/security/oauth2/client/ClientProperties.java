/*
 * Holds the OAuth2 client settings bound under oauth2.client and fills in a client id and secret
 * when none are configured. afterPropertiesSet derives the id from the application name and, if
 * the secret is empty, generates a random one. When both Consul beans are present it shares that
 * secret through the Consul key/value store so that instances of the same application end up with
 * one value. The first instance to write wins and later ones read its value back. getServiceName
 * is a static helper that other classes use to shorten a client id to its first two dot-separated
 * tokens.
 */
package com.ralnoro.security.oauth2.client;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.ecwid.consul.v1.kv.model.PutParams;
import com.ralnoro.commons.consul.ConsulConfig;
import com.ralnoro.commons.logging.Logger;
import com.ralnoro.commons.logging.LoggerFactory;
import com.ralnoro.security.oauth2.config.LogMessages;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.StringUtils;

@ConfigurationProperties(prefix = "oauth2.client", ignoreUnknownFields = true)
public class ClientProperties implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientProperties.class);

    /**
     * Both Consul beans are optional; if either is absent the generated secret is kept only in
     * this instance.
     */
    @Autowired(required = false)
    private ConsulConfig consulConfig;

    @Autowired(required = false)
    private ConsulClient consulClient;

    private String clientId;

    //should always be set; if it is not then a random one is generated (and shared via consul when available)
    @Value("${oauth2.client.clientSecret:}")
    private String clientSecret;

    @Value("${info.service.legalName:}")
    private String name;

    /**
     * Arrays.asList gives fixed-size lists, so these defaults can't be added to in place; binding
     * a value through the setter replaces the whole list.
     */
    private List<String> scope = Arrays.asList("openid", "*");

    private List<String> grantTypes = Arrays.asList("authorization_code", "client_credentials", "refresh_token", "password");

    private List<String> authorities = Arrays.asList("uaa.resource", "sasapp");

    private List<String> redirectUri;

    /**
     * Stays 0 unless configured.
     */
    private int accessTokenValidity;

    private boolean useSessions = true;

    /**
     * The placeholder has no default, so context startup fails if spring.application.name is not
     * set; this name feeds both the default client id and the Consul key.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    /**
     * Decodes the Base64 text that Consul returns for a stored value.
     */
    private static Base64.Decoder decoder = Base64.getDecoder();


    /**
     * Combined with ID_SEPARATOR and the application name to build the default client id.
     */
    public static final String ID_PREFIX = "sas";
    public static final String ID_SEPARATOR = ".";

    public void setConsulConfig(ConsulConfig consulConfig) {
        this.consulConfig = consulConfig;
    }

    public ConsulConfig getConsulConfig() {
        return consulConfig;
    }

    public void setConsulClient(ConsulClient consulClient) {
        this.consulClient = consulClient;
    }

    public ConsulClient getConsulClient() {
        return consulClient;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setScope(List<String> scope) {
        this.scope = scope;
    }

    public List<String> getScope() {
        return scope;
    }

    public void setGrantTypes(List<String> grantTypes) {
        this.grantTypes = grantTypes;
    }

    public List<String> getGrantTypes() {
        return grantTypes;
    }

    public void setAuthorities(List<String> authorities) {
        this.authorities = authorities;
    }

    public List<String> getAuthorities() {
        return authorities;
    }

    public void setRedirectUri(List<String> redirectUri) {
        this.redirectUri = redirectUri;
    }

    public List<String> getRedirectUri() {
        return redirectUri;
    }

    public void setAccessTokenValidity(int accessTokenValidity) {
        this.accessTokenValidity = accessTokenValidity;
    }

    public int getAccessTokenValidity() {
        return accessTokenValidity;
    }

    public void setUseSessions(boolean useSessions) {
        this.useSessions = useSessions;
    }

    public boolean isUseSessions() {
        return useSessions;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /*
     * Populate client id and client secret
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // With applicationName "reports" and no configured id, clientId becomes "sas.reports".
        if (StringUtils.isEmpty(clientId)) {
            clientId = ID_PREFIX + ID_SEPARATOR + applicationName;
        }

        if (StringUtils.isEmpty(clientSecret)) {
            LOGGER.debug("Client secret is not set, a random one will be generated");

            // The field is set to the new UUID right away, and every branch below either keeps it
            // or overwrites it with the shared value.
            final String secret = clientSecret = UUID.randomUUID().toString();
            if(consulConfig == null || consulClient == null) {
                clientSecret = secret;
            } else {
                LOGGER.debug("Attempting to store client secret in the consul K/V store");

                // For applicationName "reports" the key is
                // config/reports/oauth2.client.clientSecret, matching the property name so it can
                // be picked up as configuration.
                final String kvLocation = "config/"+ applicationName + "/" + "oauth2.client.clientSecret";

                final PutParams putParams = new PutParams();
                // A check-and-set index of 0 tells Consul to write only if the key does not exist
                // yet, so an existing shared secret is never overwritten.
                putParams.setCas(new Long(0));
                final Response<Boolean> setResponse = consulClient.setKVValue(kvLocation, secret, consulConfig.getToken(), putParams);
                // True means this instance created the key and its UUID is now the shared secret.
                if (setResponse.getValue()) {
                    clientSecret = secret;
                    LOGGER.debug("Successfully stored client secret in the consul K/V store");
                }
                else {
                    LOGGER.debug("Consul was not updated; client secret possibly already exists, attempting to get it");

                    // The write was refused, so another instance most likely stored a secret
                    // first; read it and adopt it.
                    final Response<GetValue> responseGet =  consulClient.getKVValue(kvLocation, consulConfig.getToken());
                    if (responseGet.getValue() != null && responseGet.getValue().getValue() != null) {

                        final GetValue value = responseGet.getValue();
                        // Consul returns the value Base64-encoded, so it is decoded and turned
                        // back into the UTF-8 secret string.
                        clientSecret =  new String(decoder.decode(value.getValue().getBytes(StandardCharsets.UTF_8)));
                    } else {
                        // Neither write nor read produced a value, so the instance falls back to
                        // its own UUID, which other instances will not share.
                        LOGGER.warn(LogMessages.GEN_SECRET_FAILED);
                        clientSecret = secret;
                    }
                }
            }
        }
    }

    /**
     * Utility method that converts the specified, possibly 3 token clientId into a 2 token
     * clientId.  e.g.  the string "sas.clinical.discoveryResearch" would be converted to
     * "sas.clinical".
     *
     * <p>Strings that already have two or fewer tokens are returned as is.
     *
     * @param clientId client id, tokens separated by dots
     *
     * @return 2 token string
     */
    public static String getServiceName(String clientId) {

        // String.split takes a regex, so the dot is escaped to split on a literal period; a null
        // id throws NullPointerException here.
        String[] clientIdParts = clientId.split("\\" + ClientProperties.ID_SEPARATOR);
        // Anything past the second token is dropped, so "a.b.c.d" also becomes "a.b"; "sas" alone
        // comes back unchanged.
        if (clientIdParts.length > 2) {
            clientId = clientIdParts[0] + ClientProperties.ID_SEPARATOR + clientIdParts[1];
        }

        return clientId;
    }
}
