package com.ralnoro.security.oauth2.token;

import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * Source of resource owner password details, with which a user token is had at the logon server.
 */
public interface ResourceOwnerPasswordResourceDetailsSource {

    /**
     * Get resource details without a user.
     *
     * @return the resource details
     */
    ResourceOwnerPasswordResourceDetails getDetails();

    /**
     * Get resource details for the specified username.
     *
     * @param username
     *            the user name
     * @return the resource details
     */
    ResourceOwnerPasswordResourceDetails getDetails(String username);

    /**
     * Get resource details for the user the access token was issued to.
     *
     * @param accessToken
     *            the user's access token
     * @return the resource details
     */
    ResourceOwnerPasswordResourceDetails getDetails(OAuth2AccessToken accessToken);
}
