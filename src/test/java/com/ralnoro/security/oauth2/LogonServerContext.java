/*
 * Base class for tests that need the logon server. One static server, started on a free port with
 * 7200-second tokens for client sas.example.app and user alice, is shared by every subclass, and
 * its URL reaches the context as logon.url. Tests that change the token lifetime or the security
 * context rely on restore to undo the change after each test.
 */
package com.ralnoro.security.oauth2;

import example.ExampleService;

import org.junit.jupiter.api.AfterEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.LogonServer;

/**
 * A context of the example service against the logon server stand-in, started in-process.
 */
@SpringBootTest(classes = ExampleService.class, properties = "sas.security.oauth2.token.minLifetimeBeforeRefresh=1000")
abstract class LogonServerContext {

    static final int LIFETIME = 7200;

    static final LogonServer LOGON = start();

    private static LogonServer start() {
        try {
            return new LogonServer(0, LIFETIME).client("sas.example.app", "example-secret", "openid", "uaa.resource")
                    .user("alice").start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void restore() {
        LOGON.lifetimeSeconds = LIFETIME;
        SecurityContextHolder.clearContext();
    }

    @DynamicPropertySource
    static void logonUrl(DynamicPropertyRegistry registry) {
        registry.add("logon.url", () -> "http://localhost:" + LOGON.getPort());
    }
}
