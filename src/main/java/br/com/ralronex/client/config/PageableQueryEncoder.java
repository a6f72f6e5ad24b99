package br.com.ralronex.client.config;

import feign.codec.Encoder;

import org.springframework.cloud.openfeign.support.PageableSpringEncoder;

/**
 * Sends a Pageable or Sort argument as page, size and sort query parameters, and hands every
 * other body to the delegate.
 */
public class PageableQueryEncoder extends PageableSpringEncoder {

	public PageableQueryEncoder(Encoder delegate) {
		super(delegate);
	}
}
