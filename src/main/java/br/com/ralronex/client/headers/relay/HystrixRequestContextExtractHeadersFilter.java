/*
 * Opens a Hystrix request context for each servlet request and copies its headers into a request
 * variable for the rest of the chain. It then shuts the context down.
 */
package br.com.ralronex.client.headers.relay;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.GenericFilterBean;

public class HystrixRequestContextExtractHeadersFilter extends GenericFilterBean {

    public static final String FORWARDED_HEADER = "x-forwarded-host";

    @Override
    public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain)
            throws IOException, ServletException {

        HystrixRequestContext context = addHeaders(request);
        try {
            chain.doFilter(request, response);
        } finally {
            // This sits in finally so the context is closed even when the chain throws, and no
            // captured headers stay bound to the thread for the next request.
            context.shutdown();
        }
    }

    /**
     * Because this is public, the capture can also run outside the filter. In that case the caller
     * owns the returned context and must shut it down.
     */
    public HystrixRequestContext addHeaders(ServletRequest request) {
        HystrixRequestContext context = HystrixRequestContext.initializeContext();
        logger.debug("initializeContext HystrixRequestContext");
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        Map<String, String> headerValues = new HashMap<>();
        Enumeration<String> headerNames = httpRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // getHeader returns only the first value of a repeated header. Names keep the letter
            // case the container reports.
            headerValues.put(headerName, httpRequest.getHeader(headerName));
        }
        // If the client sent no x-forwarded-host, in any letter case, this request's server name
        // takes its place.
        if(headerValues.keySet().stream().noneMatch(FORWARDED_HEADER::equalsIgnoreCase)){
            headerValues.put(FORWARDED_HEADER, request.getServerName());
        }
        HystrixRequestVariableDefaultHeaders.getInstance().set(headerValues);

        return context;
    }
}
