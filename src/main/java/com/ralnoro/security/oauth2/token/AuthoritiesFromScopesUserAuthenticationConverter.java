package com.ralnoro.security.oauth2.token;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Turns a token's scopes into authorities.
 */
public class AuthoritiesFromScopesUserAuthenticationConverter {

    /**
     * One authority per scope.
     *
     * @param scopes
     *            the token's scopes
     * @return the authorities
     */
    public static List<GrantedAuthority> getAuthorities(Collection<String> scopes) {
        return scopes.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }
}
