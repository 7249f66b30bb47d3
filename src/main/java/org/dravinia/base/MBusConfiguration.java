/*
 * Reads the section [MBUS] of the configuration file: the file named by the environment variable
 * MBUS, else .mbus in the user's home directory.
 */
package org.dravinia.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

public class MBusConfiguration {

	private MBusKey hashKey;
	private MBusKey encryptionKey;
	private InetAddress multicastGroup;
	private int port;
	private byte scope;
	private boolean checkDigest;

	/**
	 * @throws java.io.FileNotFoundException if there is no configuration file
	 * @throws MBusParsingException if an entry is malformed or missing
	 */
	public MBusConfiguration() throws IOException {
		String name = System.getenv("MBUS");
		// MBUS, when set, wins even if its file is missing; the home file is then not tried.
		File file = name != null ? new File(name) : new File(System.getProperty("user.home"), ".mbus");
		Hashtable<String, String> entries = new Hashtable<String, String>();
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			boolean inSection = false;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				// Any line starting with [ switches sections, so only entries under [MBUS] count,
				// lines before the first section are skipped, and a repeated key keeps its last
				// value.
				if (line.startsWith("[")) {
					inSection = line.equals("[MBUS]");
				} else if (inSection && line.length() > 0) {
					int eq = line.indexOf('=');
					// Rejects a line with no = (index -1) and one with an empty key (index 0).
					if (eq < 1)
						throw new MBusParsingException("Not a KEY=VALUE line: " + line);
					entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
		// HASHKEY, ENCRYPTIONKEY, ADDRESS, PORT and SCOPE are required; get throws for the first
		// one missing, in this order.
		hashKey = new MBusKey(get(entries, "HASHKEY"));
		encryptionKey = new MBusKey(get(entries, "ENCRYPTIONKEY"));
		// May resolve a host name; an unknown host ends the constructor with an
		// UnknownHostException.
		multicastGroup = InetAddress.getByName(get(entries, "ADDRESS"));
		try {
			port = Integer.parseInt(get(entries, "PORT"));
		} catch (NumberFormatException e) {
			// The entry is known to exist here, so a plain lookup suffices for the message.
			throw new MBusParsingException("PORT isn't a number: " + entries.get("PORT"));
		}
		String s = get(entries, "SCOPE");
		if (!s.equals("HOSTLOCAL") && !s.equals("LINKLOCAL"))
			throw new MBusParsingException("SCOPE must be HOSTLOCAL or LINKLOCAL: " + s);
		scope = (byte) (s.equals("HOSTLOCAL") ? 0 : 1);
		// A missing entry gives null, so checking stays on; any other value, such as NO, keeps it
		// on too.
		checkDigest = !"false".equalsIgnoreCase(entries.get("CHECKDIGEST"));
	}

	private static String get(Hashtable<String, String> entries, String key) {
		String value = entries.get(key);
		if (value == null)
			throw new MBusParsingException("Configuration misses " + key);
		return value;
	}

	public MBusKey getHashKey() {
		return hashKey;
	}

	public MBusKey getEncryptionKey() {
		return encryptionKey;
	}

	public InetAddress getMulticastGroup() {
		return multicastGroup;
	}

	public int getPort() {
		return port;
	}

	/** The multicast TTL: 0 for HOSTLOCAL, 1 for LINKLOCAL. */
	public byte getScope() {
		return scope;
	}

	/** On unless CHECKDIGEST=false. */
	public boolean getCheckDigest() {
		return checkDigest;
	}
}
