package br.com.ralronex.client.config;

import java.lang.reflect.Field;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * Adds PATCH to the request methods that HttpURLConnection.setRequestMethod accepts, so Feign's
 * default client can send it. The static final "methods" array is replaced through Unsafe, which
 * needs no opened module and no JVM flag.
 */
public class HttpUrlConnectionSupportPatch {

	private static final String PATCH = "PATCH";

	public void apply(Class<?> connectionClass) throws Exception {
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Unsafe unsafe = (Unsafe) theUnsafe.get(null);
		// The array exists only once the class is initialised.
		Class.forName(connectionClass.getName(), true, connectionClass.getClassLoader());
		Field methodsField = connectionClass.getDeclaredField("methods");
		Object base = unsafe.staticFieldBase(methodsField);
		long offset = unsafe.staticFieldOffset(methodsField);
		synchronized (connectionClass) {
			String[] methods = (String[]) unsafe.getObject(base, offset);
			if (!Arrays.asList(methods).contains(PATCH)) {
				String[] patched = Arrays.copyOf(methods, methods.length + 1);
				patched[methods.length] = PATCH;
				unsafe.putObjectVolatile(base, offset, patched);
			}
		}
	}
}
