/*
 * A bus string: quoted on the wire, with quote, backslash and newline escaped.
 */
package org.dravinia.base;

public class MString extends MDataType {

	private String data;

	public MString(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public String toString() {
		return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
