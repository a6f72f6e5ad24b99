package br.com.ralronex.client.config;

import feign.Response;
import feign.codec.Decoder;

import java.io.IOException;
import java.lang.reflect.Type;

import lombok.AllArgsConstructor;

/**
 * Gives a byte[] return type the raw response body, and hands every other type to the delegate.
 */
@AllArgsConstructor
public class FeignByteArrayDecoder implements Decoder {

	private final Decoder delegate;

	@Override
	public Object decode(Response response, Type type) throws IOException {
		if (byte[].class.equals(type)) {
			// Feign's default decoder reads byte[] as the body's bytes.
			return new Decoder.Default().decode(response, type);
		}
		return delegate.decode(response, type);
	}
}
