/*
 * A key of the configuration file, (ALGORITHM,<base64 key>) or (NOENCR), as a JCE secret key.
 */
package org.dravinia.base;

import java.util.Base64;

import javax.crypto.SecretKey;

public class MBusKey implements SecretKey {

	/** Indexed by the algorithm ID: the name in the configuration file and the JCE name. */
	private final static String[] NAMES =
		{"NOENCR", "AES", "DES", "3DES", "IDEA", "HMAC-MD5-96", "HMAC-SHA1-96"};
	private final static String[] JCE_NAMES =
		{"NOENCR", "AES", "DES", "DESede", "IDEA", "HmacMD5", "HmacSHA1"};

	private int algorithmID = -1;
	private byte[] key;

	public MBusKey(String entry) {
		String e = entry.trim();
		if (!e.startsWith("(") || !e.endsWith(")"))
			throw new MBusParsingException("Key must be in parentheses: " + entry);
		String[] parts = e.substring(1, e.length() - 1).split(",");
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(parts[0].trim()))
				algorithmID = i;
		}
		if (algorithmID < 0 || parts.length != (algorithmID == 0 ? 1 : 2))
			throw new MBusParsingException("Unknown or malformed key: " + parts[0]);
		try {
			key = algorithmID == 0 ? new byte[0] : Base64.getDecoder().decode(parts[1].trim());
		} catch (IllegalArgumentException ex) {
			throw new MBusParsingException("Key isn't Base64: " + ex.getMessage());
		}
	}

	/**
	 * 0 no encryption, 1 AES, 2 DES, 3 3DES, 4 IDEA, 5 HMAC-MD5-96, 6 HMAC-SHA1-96.
	 */
	public int getAlgorithmID() {
		return algorithmID;
	}

	public String getAlgorithm() {
		return JCE_NAMES[algorithmID];
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return key.clone();
	}

	public String toString() {
		return NAMES[algorithmID];
	}
}
