/*
 * An entity address, (key:value key:value ...). The order of the elements plays no part in
 * equals or in matching; () matches every entity.
 */
package org.dravinia.base;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Address {

	private String text;
	private Set<String> elements = new HashSet<String>();

	/**
	 * @throws MBusParsingException if the text is not a list of key:value elements
	 */
	public Address(String text) {
		String t = text.trim();
		if (!t.startsWith("(") || !t.endsWith(")"))
			throw new MBusParsingException("Address must be a list: " + text);
		String inner = t.substring(1, t.length() - 1).trim();
		if (inner.length() > 0)
			elements.addAll(Arrays.asList(inner.split("\\s+")));
		for (String e : elements) {
			if (!e.matches("[^\\s()\":]+:[^\\s()\"]+"))
				throw new MBusParsingException("Address element isn't key:value: " + e);
		}
		this.text = t;
	}

	/**
	 * A destination matches an entity when every element of the destination is also in the
	 * entity's address.
	 */
	public boolean matches(Address entity) {
		return entity.elements.containsAll(elements);
	}

	public boolean equals(Object o) {
		return o instanceof Address && ((Address) o).elements.equals(elements);
	}

	public int hashCode() {
		return elements.hashCode();
	}

	public String toString() {
		return text;
	}
}
