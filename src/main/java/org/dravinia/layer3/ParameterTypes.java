/*
 * Integer codes for parameter types, used by ParameterDefinition; MPAIR and MMAP have no name in
 * getTypeName.
 */
package org.dravinia.layer3;

public interface ParameterTypes {
	public final static int MINTEGER = 0;
	public final static int MFLOAT   = 1;
	public final static int MSTRING  = 2;
	public final static int MSYMBOL  = 3;
	public final static int MDATA    = 4;
	public final static int MLIST    = 5;
	public final static int MPAIR  = 10;
	public final static int MMAP   = 11;
}
