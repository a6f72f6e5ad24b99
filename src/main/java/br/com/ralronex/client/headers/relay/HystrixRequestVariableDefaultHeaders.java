package br.com.ralronex.client.headers.relay;

import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableDefault;

import java.util.Map;

/**
 * The headers of the request being handled, held in its Hystrix request context: the filter sets
 * them and the Feign interceptor reads them.
 */
public class HystrixRequestVariableDefaultHeaders extends HystrixRequestVariableDefault<Map<String, String>> {

    private static final HystrixRequestVariableDefaultHeaders INSTANCE = new HystrixRequestVariableDefaultHeaders();

    public static HystrixRequestVariableDefaultHeaders getInstance() {
        return INSTANCE;
    }
}
