/*
 * Runs the example service against an in-process Consul key-value server and checks how a blank
 * client secret is generated, stored under config/example/oauth2.client.clientSecret and reused by
 * a later run. Each test instance gets its own server on a free port, and clientSecret points
 * every application run at it with one extra argument.
 */
package com.ralnoro.security.oauth2;

import static com.ralnoro.security.oauth2.LibraryLoadingTest.run;
import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.ralnoro.security.oauth2.client.ClientProperties;
import com.ralnoro.security.oauth2.config.LogMessages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import standin.ConsulKvServer;

/**
 * Job 1 with Consul: the generated client secret is shared through the Consul stand-in.
 */
@ExtendWith(OutputCaptureExtension.class)
class ConsulSecretTest {

    /**
     * Port 0 lets the system pick a free port; a field initializer runs once per test instance, so
     * tests share no stored keys.
     */
    private final ConsulKvServer consulServer = start();

    private final ConsulClient consul = new ConsulClient("localhost", consulServer.getPort());

    private static ConsulKvServer start() {
        try {
            return new ConsulKvServer(0).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends the port to the given arguments: for ("--oauth2.client.clientSecret=") the run gets
     * two arguments, the second being --consul.port with this server's port.
     */
    private String clientSecret(String... args) {
        String[] withConsul = new String[args.length + 1];
        System.arraycopy(args, 0, withConsul, 0, args.length);
        withConsul[args.length] = "--consul.port=" + consulServer.getPort();
        // Closing the context after reading the secret lets the next run start anew against the
        // same server.
        try (ConfigurableApplicationContext context = run(withConsul)) {
            return context.getBean(ClientProperties.class).getClientSecret();
        }
    }

    @Test
    void generatedSecretIsStoredAndAdopted() {
        String first = clientSecret("--oauth2.client.clientSecret=");
        assertThat(consul.getKVValue("config/example/oauth2.client.clientSecret").getValue().getDecodedValue()).isEqualTo(first);
        assertThat(clientSecret("--oauth2.client.clientSecret=")).isEqualTo(first);
    }

    @Test
    void unreadableSecretKeepsTheLocalOne(CapturedOutput output) {
        // With this preset value the run is expected to keep a 36-character UUID-shaped local
        // secret and to log GEN_SECRET_FAILED.
        consul.setKVValue("config/example/oauth2.client.clientSecret", "");
        assertThat(clientSecret("--oauth2.client.clientSecret=")).matches("[0-9a-f-]{36}");
        assertThat(output).contains(LogMessages.GEN_SECRET_FAILED);
    }

    @Test
    void configuredSecretLeavesConsulAlone() {
        assertThat(clientSecret()).isEqualTo("example-secret");
        assertThat(consul.getKVValue("config/example/oauth2.client.clientSecret").getValue()).isNull();
    }
}
