/*
 * A Spring Boot service that is both server and client: SelfClient points at this application's
 * own random port, and each of its methods maps to an endpoint below. The endpoints echo the
 * method, body, parts, parameters or headers they receive, so tests can see exactly what Feign
 * sent. The Keycloak bean exists only when test.keycloak-url is set.
 */
package br.com.ralronex.app;

import br.com.ralronex.client.config.ClientFeignConfiguration;
import br.com.ralronex.client.config.KeycloakAuthenticationConfiguration;
import br.com.ralronex.client.headers.relay.ConfigurationHeadersRelay;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.keycloak.OAuth2Constants;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.*;
import org.springframework.web.multipart.MultipartFile;

/** A service that joins the library as the README shows, and calls its own endpoints through Feign. */
@SpringBootApplication
@EnableFeignClients(defaultConfiguration = ClientFeignConfiguration.class)
@Import({ConfigurationHeadersRelay.class, KeycloakAuthenticationConfiguration.class})
@RestController
public class TestApplication {

    // Served as the raw body of /bytes and compared with what the client's byte[] method returns.
    static final byte[] BYTES = {0, -1, 10, -128, 127, 13};

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        /**
         * With the snake-case property it appears in JSON as item_name, but as a query map it is
         * sent as itemName.
         */
        private String itemName;
    }

    // The port is resolved from local.server.port, so calls return to this same running
    // application.
    @FeignClient(name = "self", url = "http://localhost:${local.server.port}")
    public interface SelfClient {
        @PostMapping("/json")
        ResponseEntity<Map<String, Object>> post(@RequestBody Item item);

        @PatchMapping("/json")
        ResponseEntity<Map<String, Object>> patch(@RequestBody Item item);

        @PostMapping(value = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
        Map<String, Object> upload(@RequestPart("file") MultipartFile file, @RequestPart("item") Item item);

        @GetMapping("/params")
        Map<String, Object> date(@RequestParam("day") LocalDate day);

        /**
         * Shares /params with the date method; that endpoint echoes every query parameter.
         */
        @GetMapping("/params")
        Map<String, Object> page(@SpringQueryMap Item filter, Pageable pageable);

        @GetMapping("/redirect")
        Map<String, Object> redirect();

        @GetMapping("/bytes")
        byte[] bytes();

        /**
         * Sets exercicio explicitly on each call.
         */
        @GetMapping("/headers")
        Map<String, List<String>> headers(@RequestHeader("exercicio") String exercicio);
    }

    // Resolved on first use rather than while this controller bean is being built.
    @Lazy
    @Autowired
    private SelfClient client;

    @RequestMapping(value = "/json", method = {RequestMethod.POST, RequestMethod.PATCH})
    ResponseEntity<Map<String, Object>> json(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        // Replies 201 with the body unchanged and names the HTTP method that arrived in x-method.
        return ResponseEntity.status(HttpStatus.CREATED).header("x-method", request.getMethod()).body(body);
    }

    @PostMapping("/upload")
    Map<String, Object> upload(@RequestPart("file") MultipartFile file, @RequestPart("item") Item item) throws IOException {
        return Map.of("file", file.getOriginalFilename() + "=" + new String(file.getBytes(), StandardCharsets.UTF_8),
                "item", item.getItemName());
    }

    @GetMapping("/params")
    Map<String, List<String>> params(@RequestParam MultiValueMap<String, String> params) {
        // Copies the parameters into a plain map of lists so that they serialize as JSON.
        return new HashMap<>(params);
    }

    @GetMapping("/redirect")
    ResponseEntity<Void> redirect() {
        // A 302 with a relative Location of /bytes.
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create("/bytes")).build();
    }

    @GetMapping(value = "/bytes", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    byte[] bytes() {
        return BYTES;
    }

    @GetMapping("/headers")
    Map<String, List<String>> headers(@RequestHeader MultiValueMap<String, String> headers) {
        // Returns every header the request carried, keyed as the server received them.
        return new HashMap<>(headers);
    }

    /** Handles an incoming request by making a Feign call, which should carry its headers on. */
    @GetMapping("/relay")
    Map<String, List<String>> relay() {
        // Passes exercicio as 2026 whatever the incoming request held.
        return client.headers("2026");
    }

    @Bean
    @ConditionalOnProperty("test.keycloak-url")
    Keycloak keycloak(@Value("${test.keycloak-url}") String url) {
        // Gets tokens by the client-credentials grant for realm "test" and client core-client from
        // the given server URL.
        return KeycloakBuilder.builder().serverUrl(url).realm("test")
                .grantType(OAuth2Constants.CLIENT_CREDENTIALS).clientId("core-client").clientSecret("secret").build();
    }
}
