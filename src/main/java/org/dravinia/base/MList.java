/*
 * A bus list of values, printed as (a b c).
 */
package org.dravinia.base;

import java.util.Enumeration;
import java.util.Vector;

public class MList extends MDataType {

	private Vector<MDataType> items = new Vector<MDataType>();

	public MList() {
	}

	public MList(MDataType[] items) {
		for (int i = 0; i < items.length; i++)
			add(items[i]);
	}

	public void add(MDataType item) {
		items.addElement(item);
	}

	public void remove(MDataType item) {
		items.removeElement(item);
	}

	public int size() {
		return items.size();
	}

	public MDataType elementAt(int index) {
		return items.elementAt(index);
	}

	public Enumeration<MDataType> elements() {
		return items.elements();
	}

	public MDataType[] toArray() {
		return items.toArray(new MDataType[items.size()]);
	}

	/**
	 * Returns the text of the symbol at index; any other type there throws ClassCastException.
	 */
	public String getSymbol(int index) {
		return ((MSymbol) items.elementAt(index)).toString();
	}

	public String toString() {
		StringBuffer s = new StringBuffer("(");
		for (int i = 0; i < items.size(); i++)
			s.append(i > 0 ? " " : "").append(items.elementAt(i));
		return s.append(")").toString();
	}
}
