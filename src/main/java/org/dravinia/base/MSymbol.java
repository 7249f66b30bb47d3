/*
 * A bare token on the wire: a symbol such as OK, or any other unquoted value kept as its text.
 */
package org.dravinia.base;

public class MSymbol extends MDataType {

	private String symbol;

	public MSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String toString() {
		return symbol;
	}
}
