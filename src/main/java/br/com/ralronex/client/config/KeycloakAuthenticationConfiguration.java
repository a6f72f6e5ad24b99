/*
 * Registers the Keycloak interceptor for Feign. Optional lets the application start without a
 * Keycloak bean; in that case the interceptor only logs a warning for each request.
 */
package br.com.ralronex.client.config;

import br.com.ralronex.client.interceptor.KeycloakAuthenticationInterceptor;

import java.util.Optional;

import org.keycloak.admin.client.Keycloak;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KeycloakAuthenticationConfiguration {

    @Bean
    public KeycloakAuthenticationInterceptor keycloakAuthenticationInterceptor(Optional<Keycloak> keycloak) {
        return new KeycloakAuthenticationInterceptor(keycloak);
    }
}
