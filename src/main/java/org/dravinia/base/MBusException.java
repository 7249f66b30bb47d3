package org.dravinia.base;

/**
 * A bus failure that the caller has to handle.
 */
public class MBusException extends Exception {

	public MBusException(String message) {
		super(message);
	}
}
