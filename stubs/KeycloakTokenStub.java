/*
 * Stand-in for a Keycloak server, for the tests and for trying the library by hand; it is not
 * Keycloak. It answers only the client-credentials token grant that
 * org.keycloak.admin.client.Keycloak makes: POST /realms/{realm}/protocol/openid-connect/token
 * with grant_type=client_credentials and the client in a Basic authorization header. Any realm and
 * any client are accepted, and each grant gets a fresh random token.
 *
 * Run: java stubs/KeycloakTokenStub.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class KeycloakTokenStub {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/realms/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String client = exchange.getRequestHeaders().getFirst("Authorization");
            boolean grant = "POST".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("/protocol/openid-connect/token")
                    && form.contains("grant_type=client_credentials")
                    && client != null && client.startsWith("Basic ");
            String body = grant
                    ? "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":300}"
                    : "{\"error\":\"invalid_request\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(grant ? 200 : 400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Token endpoint on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
    }
}
