/*
 * Binds the coreclient properties and, after binding, appends a fixed set of lowercase header
 * names to the configured white list of headers that may be relayed to outgoing Feign calls.
 */
package br.com.ralronex.client.config;

import br.com.ralronex.client.headers.relay.HystrixRequestContextExtractHeadersFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "coreclient")
public class CoreClientProperties implements InitializingBean {

	public static final List<String> WHITE_LIST_HEADERS_DEFAULT = Arrays.asList("active_view", "authorization",
			"entidade", "entidade_nome", "exercicio", "referer", "versao_ldo", "versao_loa", "versao_ppa", "tipo_plano",
			"competencia", HystrixRequestContextExtractHeadersFilter.FORWARDED_HEADER);

	private List<String> whiteListHeaders = new ArrayList<>();

	@Override
	public void afterPropertiesSet() throws Exception {
		// The defaults are added after binding, so they are always present. A name that is also
		// configured simply appears twice.
		whiteListHeaders.addAll(WHITE_LIST_HEADERS_DEFAULT);
	}

}
