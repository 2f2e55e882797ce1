package com.ralnoro.security.oauth2.token;

import com.ralnoro.security.oauth2.client.OAuth2ClientConfiguration;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.web.client.RestTemplate;

/**
 * Verifies the logon server's tokens with the server's key, which is fetched before the first token
 * is decoded, with the client's credentials and through the given interceptors.
 */
public class JwtAccessTokenConverter extends org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter {

    public static final String TOKEN_KEY_URI = OAuth2ClientConfiguration.OAUTH2_CONTEXT_PATH + "/token_key";

    private OAuth2ProtectedResourceDetails protectedResourceDetails;

    private List<ClientHttpRequestInterceptor> interceptors;

    private volatile boolean keyFetched;

    public void setProtectedResourceDetails(OAuth2ProtectedResourceDetails protectedResourceDetails) {
        this.protectedResourceDetails = protectedResourceDetails;
    }

    public void setInterceptors(List<ClientHttpRequestInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    @Override
    protected Map<String, Object> decode(String token) {
        if (!keyFetched) {
            fetchKey();
        }
        return super.decode(token);
    }

    private synchronized void fetchKey() {
        if (keyFetched) {
            return;
        }
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setInterceptors(interceptors);
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(protectedResourceDetails.getClientId(), protectedResourceDetails.getClientSecret());
        Map<?, ?> key = restTemplate.exchange(TOKEN_KEY_URI, HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        String verifierKey = (String) key.get("value");
        setVerifierKey(verifierKey);
        // the parent keeps a verifier once it has one, so it is set here rather than in afterPropertiesSet
        setVerifier(new RsaVerifier(verifierKey));
        keyFetched = true;
    }
}
