package org.dravinia.base;

import java.util.Base64;

/**
 * Base64 encoding of digests.
 */
public class Base64Codec {

	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
