/*
 * Copies headers captured from the incoming request onto each outgoing Feign request. Only
 * white-listed names are copied, and a header the template already has is never overridden.
 */
package br.com.ralronex.client.headers.relay;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.java.Log;

@AllArgsConstructor
@Log
public class RequestInterceptorHeaders implements RequestInterceptor {

    private final List<String> whiteList;

    private boolean isAllowed(String header) {
        // Only the header name is lowercased, so a white-list entry must be lowercase to match; an
        // entry with capitals never matches.
        return whiteList.contains(header.toLowerCase(Locale.getDefault()));
    }

    @Override
    public void apply(RequestTemplate template) {

        Map<String, String> headersValues = HystrixRequestVariableDefaultHeaders.getInstance().get();
        log.log(Level.FINER, "Loading headers: " + headersValues);

        List<String> headers = template.headers().keySet()
                .stream()
                .map( h -> h.toLowerCase(Locale.getDefault()) )
                .collect(Collectors.toList());


        for(Map.Entry<String, String> entry: headersValues.entrySet()) {
            String headerName = entry.getKey().toLowerCase(Locale.getDefault());
            // For example, an incoming Authorization header is added as authorization, but only if
            // the template has no authorization header yet in any letter case.
            if ((!headers.contains(headerName)) && isAllowed(entry.getKey())) {
                template.header(headerName, entry.getValue());
            }
        }
    }
}
