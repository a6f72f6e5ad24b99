/*
 * Starts a local token endpoint before the Spring context and registers its URL as
 * test.keycloak-url, which creates the application's Keycloak bean. The test then checks that a
 * relayed Feign call carries a token from that endpoint and not the caller's bearer token.
 */
package br.com.ralronex.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.KeycloakTokenStub;

/** The application has a Keycloak bean, pointed at the stand-in on this machine. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class KeycloakTokenTest {

    /**
     * Static because the dynamic property method and the after-all hook are static.
     */
    private static HttpServer keycloak;

    @Autowired
    private TestRestTemplate rest;

    @DynamicPropertySource
    static void keycloakUrl(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system pick a free port; the actual port is read back from the server
        // address.
        keycloak = KeycloakTokenStub.start(0);
        registry.add("test.keycloak-url", () -> "http://localhost:" + keycloak.getAddress().getPort());
    }

    @AfterAll
    static void stopKeycloak() {
        // Stops the server with no grace delay.
        keycloak.stop(0);
    }

    @Test
    void feignCallsCarryAKeycloakTokenInsteadOfTheRelayedOne() {
        HttpHeaders incoming = new HttpHeaders();
        incoming.setBearerAuth("user");
        // The endpoint issues a random token for each grant, so only the prefix and the difference
        // from the incoming token can be checked.
        assertThat(ClientJobsTest.relayedHeaders(rest, incoming).get("authorization"))
                .singleElement().asString().startsWith("Bearer ").isNotEqualTo("Bearer user");
    }
}
