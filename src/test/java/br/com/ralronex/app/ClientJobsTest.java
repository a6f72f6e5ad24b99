/*
 * Tests the Feign client setup end to end: the application calls its own endpoints through
 * SelfClient, each endpoint echoes what arrived, and each test compares that echo with what it
 * sent. The properties switch Jackson to snake case and add x-extra to the relayed headers. Every
 * test runs inside a Hystrix request context opened before it and shut down after it, because the
 * header relay reads the incoming headers from that context.
 */
package br.com.ralronex.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import br.com.ralronex.app.TestApplication.Item;
import br.com.ralronex.app.TestApplication.SelfClient;
import br.com.ralronex.client.headers.relay.HystrixRequestContextExtractHeadersFilter;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import feign.FeignException;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.jackson.property-naming-strategy=SNAKE_CASE", "coreclient.white-list-headers=x-extra"})
class ClientJobsTest {

    @Autowired
    private SelfClient client;

    @Autowired
    private TestRestTemplate rest;

    private HystrixRequestContext context;

    /** Feign calls made straight from a test run inside a request context, as the filter opens one. */
    @BeforeEach
    void openRequestContext() {
        context = new HystrixRequestContextExtractHeadersFilter().addHeaders(new MockHttpServletRequest());
    }

    @AfterEach
    void closeRequestContext() {
        // Shuts down whatever context the field holds at this point, including one that a test put
        // there in place of the first.
        context.shutdown();
    }

    // Also used by KeycloakTokenTest. Sends the given headers to /relay, whose handler makes a
    // Feign call to /headers, so the result is the set of headers that the outgoing call carried.
    static Map<String, List<String>> relayedHeaders(TestRestTemplate rest, HttpHeaders incoming) {
        return rest.exchange("/relay", HttpMethod.GET, new HttpEntity<>(incoming),
                new ParameterizedTypeReference<Map<String, List<String>>>() {}).getBody();
    }

    @Test
    void jsonUsesTheApplicationObjectMapperAndResponseEntity() {
        // The server turns the body into a map, so the key item_name shows that Feign wrote
        // itemName with the application's snake-case ObjectMapper. The 201 status and the x-method
        // header show that a ResponseEntity return type keeps both.
        ResponseEntity<Map<String, Object>> answer = client.post(new Item("pen"));
        assertThat(answer.getStatusCodeValue()).isEqualTo(201);
        assertThat(answer.getHeaders().getFirst("x-method")).isEqualTo("POST");
        assertThat(answer.getBody()).isEqualTo(Map.of("item_name", "pen"));
    }

    @Test
    void patchIsSentAsPatchWithItsBody() {
        ResponseEntity<Map<String, Object>> answer = client.patch(new Item("pen"));
        // The server echoes request.getMethod(), so "PATCH" here means the verb reached it
        // unchanged.
        assertThat(answer.getHeaders().getFirst("x-method")).isEqualTo("PATCH");
        assertThat(answer.getBody()).isEqualTo(Map.of("item_name", "pen"));
    }

    @Test
    void multipartSendsTheFileAndAJsonPart() {
        MockMultipartFile file = new MockMultipartFile("file", "a.txt", "text/plain", "hello".getBytes());
        // The endpoint answers with the file name, "=", and the content, giving "a.txt=hello", and
        // with the item part read back as JSON.
        assertThat(client.upload(file, new Item("pen"))).isEqualTo(Map.of("file", "a.txt=hello", "item", "pen"));
    }

    @Test
    void dateParametersAreIso() {
        // The server echoes raw query parameters, so this checks that the LocalDate was written in
        // ISO year-month-day form.
        assertThat(client.date(LocalDate.of(2026, 12, 18))).isEqualTo(Map.of("day", List.of("2026-12-18")));
    }

    @Test
    void pageableBesideAQueryMapIsSentAsQueryParameters() {
        // PageRequest.of(2, 5, DESC name) becomes page=2, size=5, sort=name,DESC. The query-map
        // filter adds itemName=pen under its field name, not its snake-case JSON name.
        assertThat(client.page(new Item("pen"), PageRequest.of(2, 5, Sort.by(Sort.Direction.DESC, "name"))))
                .isEqualTo(Map.of("itemName", List.of("pen"), "page", List.of("2"), "size", List.of("5"),
                        "sort", List.of("name,DESC")));
    }

    @Test
    void byteArrayIsTheRawBody() {
        assertThat(client.bytes()).isEqualTo(TestApplication.BYTES);
    }

    @Test
    void redirectIsNotFollowed() {
        FeignException error = catchThrowableOfType(client::redirect, FeignException.class);
        assertThat(error.status()).isEqualTo(302);
        // The client returns the 302 as an error with its Location header and does not fetch
        // /bytes.
        assertThat(error.responseHeaders().get("location")).singleElement().asString().endsWith("/bytes");
    }

    @Test
    void whitelistedHeadersAreRelayedWithoutKeycloak() {
        HttpHeaders incoming = new HttpHeaders();
        incoming.set("entidade", "7");
        incoming.set("X-Extra", "1");
        incoming.set("x-other", "no");
        incoming.set("exercicio", "2020");
        incoming.set("Authorization", "Bearer user");
        // entidade and the whitelisted X-Extra come through; x-other does not. exercicio is 2026,
        // the value of the explicit header argument, not the incoming 2020. Authorization is
        // relayed unchanged because this context has no Keycloak bean.
        assertThat(relayedHeaders(rest, incoming))
                .containsEntry("entidade", List.of("7"))
                .containsEntry("x-extra", List.of("1"))
                .doesNotContainKey("x-other")
                .containsEntry("x-forwarded-host", List.of("localhost"))
                .containsEntry("exercicio", List.of("2026"))
                .containsEntry("authorization", List.of("Bearer user"));
        // Closes the first context before replacing it, so that it does not stay open on this
        // thread.
        context.shutdown();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Forwarded-Host", "front");
        context = new HystrixRequestContextExtractHeadersFilter().addHeaders(request);
        // A forwarded host that is already on the incoming request is kept and not replaced.
        assertThat(client.headers("2026")).containsEntry("x-forwarded-host", List.of("front"));
    }
}
