/*
 * Base of the bus data types. toString is a value's wire form, so two values of one class are
 * equal, and sort, as their wire forms do.
 */
package org.dravinia.base;

public abstract class MDataType {

	public int compareTo(Object o) {
		return toString().compareTo(String.valueOf(o));
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && o.toString().equals(toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
