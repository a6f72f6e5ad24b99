/*
 * Wires up the header relay. A servlet filter captures each incoming request's headers, and a
 * Feign interceptor copies the white-listed ones onto outgoing calls. Importing
 * CoreClientProperties makes the white list available as a bean.
 */
package br.com.ralronex.client.headers.relay;

import br.com.ralronex.client.config.CoreClientProperties;

import feign.RequestInterceptor;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CoreClientProperties.class)
public class ConfigurationHeadersRelay {

    @Bean
    public FilterRegistrationBean<HystrixRequestContextExtractHeadersFilter> hystrixRequestContextExtractHeadersFilter(){
        FilterRegistrationBean<HystrixRequestContextExtractHeadersFilter> registrationBean
                = new FilterRegistrationBean<>(new HystrixRequestContextExtractHeadersFilter());
        // The lowest order value puts this filter first, so the Hystrix request context exists
        // before later filters or controllers make Feign calls.
        registrationBean.setOrder(Integer.MIN_VALUE);
        return registrationBean;
    }

    @Bean
    public RequestInterceptor requestInterceptorHeaders(CoreClientProperties coreClientProperties){
        return new RequestInterceptorHeaders(coreClientProperties.getWhiteListHeaders());
    }
}
