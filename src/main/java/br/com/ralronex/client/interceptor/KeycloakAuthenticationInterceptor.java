/*
 * Puts a Keycloak bearer token on each outgoing Feign request when a Keycloak client is
 * configured. Otherwise it logs a warning and leaves the headers unchanged.
 */
package br.com.ralronex.client.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.admin.client.Keycloak;

@Slf4j
@AllArgsConstructor
public class KeycloakAuthenticationInterceptor implements RequestInterceptor {

    public static final String AUTHORIZATION_HEADER = "authorization";
    private final Optional<Keycloak> keycloak;

    @Override
    public void apply(RequestTemplate template) {
        if(keycloak.isPresent()) {
            // grantToken is called once for every outgoing request.
            String token = keycloak.get()
                    .tokenManager()
                    .grantToken()
                    .getToken();
            // Removing the header first leaves a single authorization value and replaces any value
            // relayed from the incoming request.
            template.removeHeader(AUTHORIZATION_HEADER);
            template.header(AUTHORIZATION_HEADER, "Bearer " + token);
        }else{
            log.warn("O Bean do keycloak não está configurado para o seu projeto. " +
                    "Ative essa configuração para poder utilizar autenticação do keycloak entre backends.");
        }
    }
}
