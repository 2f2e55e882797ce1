/*
 * Stand-in for the maker's commons Consul settings, which can't be had here: only the ACL token
 * that is passed on to Consul, set by the host.
 */
package com.ralnoro.commons.consul;

public class ConsulConfig {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
