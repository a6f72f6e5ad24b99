/*
 * Sets up the Feign client beans: header-level logging, long timeouts with no redirects, ISO date
 * formatting of parameters, and JSON-only converters built from the application's ObjectMapper.
 * Decoding stacks ResponseEntityDecoder over FeignByteArrayDecoder over SpringDecoder. Encoding
 * stacks PageableQueryEncoder over a multipart form encoder over SpringEncoder, and that form
 * encoder tries the JSON form writer bean first.
 */
package br.com.ralronex.client.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Logger;
import feign.Request;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.form.ContentType;
import feign.form.MultipartFormContentProcessor;
import feign.form.spring.SpringFormEncoder;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.FeignClientsConfiguration;
import org.springframework.cloud.openfeign.FeignFormatterRegistrar;
import org.springframework.cloud.openfeign.support.AbstractFormWriter;
import org.springframework.cloud.openfeign.support.JsonFormWriter;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.format.datetime.standard.DateTimeFormatterRegistrar;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

@Configuration
public class ClientFeignConfiguration extends FeignClientsConfiguration {


	/**
	 * Both values are in milliseconds, as options() passes them: 100000 ms gives 100 seconds to
	 * connect, and 200000 ms gives 200 seconds to read.
	 */
	private final static int CONNECTIONTIMEOUT = 100000;
	private final static int READTIMEOUT = 200000;


	@Autowired
	protected ObjectMapper objectMapper;

	@Autowired
	private AbstractFormWriter formWriter;

	public ClientFeignConfiguration() throws Exception {
		// Runs each time this configuration object is constructed, before any of its bean methods
		// is called.
		new HttpUrlConnectionSupportPatch().apply(HttpURLConnection.class);
	}

	@Bean
	public Logger.Level feignLoggerLevel() {
		return Logger.Level.HEADERS;
	}

	@Bean
	public Request.Options options() {
		// The final false turns off following redirects.
		return new Request.Options(CONNECTIONTIMEOUT, TimeUnit.MILLISECONDS, READTIMEOUT, TimeUnit.MILLISECONDS, false);
	}

	@Bean
	public FeignFormatterRegistrar localDateFeignFormatterRegistrar() {
        return formatterRegistry -> {
            DateTimeFormatterRegistrar registrar = new DateTimeFormatterRegistrar();
            // With ISO formatting, LocalDate and related values in request parameters are written
            // in patterns such as yyyy-MM-dd.
            registrar.setUseIsoFormat(true);
            registrar.registerFormatters(formatterRegistry);
        };
	}

	/**
	 * Builds a new Jackson converter around the injected ObjectMapper on each call. The returned
	 * factory holds only that converter, so both the encoder and the decoder handle JSON alone,
	 * using the application's mapper settings.
	 */
	protected ObjectFactory<HttpMessageConverters> getObjectFactory() {
		final HttpMessageConverter jacksonConverter = new MappingJackson2HttpMessageConverter(
				objectMapper);
		return () -> new HttpMessageConverters(jacksonConverter);
	}

	@Bean
	@Primary
	public Decoder feignDecoder() {
        return new ResponseEntityDecoder(
                new FeignByteArrayDecoder(new SpringDecoder(getObjectFactory())));
	}

	@Bean
	@Primary
	public Encoder feignEncoder() {
		return new PageableQueryEncoder(new SpringPojoFormEncoder(formWriter, new SpringEncoder(getObjectFactory())));
	}

	protected class SpringPojoFormEncoder extends SpringFormEncoder {
		SpringPojoFormEncoder(AbstractFormWriter formWriter, Encoder delegate) {
			super(delegate);
			// The cast relies on SpringFormEncoder having registered a multipart processor under
			// ContentType.MULTIPART. addFirstWriter makes formWriter the first writer tried for
			// multipart parts.
			MultipartFormContentProcessor processor = (MultipartFormContentProcessor) getContentProcessor(ContentType.MULTIPART); // NOSONAR
			processor.addFirstWriter(formWriter);
		}
	}

	@Bean
	public AbstractFormWriter jsonFormWriter() {
		return new JsonFormWriter();
	}

}
