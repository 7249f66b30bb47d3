package org.dravinia.layer3;

import org.dravinia.base.MDataType;
import org.dravinia.base.MList;

/**
 * An extended type is an user defined data type. It is not directly
 * represented in the M-Bus, but can be transformed into a basic M-Bus data
 * type (such as M-List).
 * 
 */
public abstract class MExtendedType extends MDataType
{
	/**
	 * Convert the extended type into a basic M-Bus type.
	 * @return A basic M-Bus type.
	 */
	public abstract MList toMDataType();
}
