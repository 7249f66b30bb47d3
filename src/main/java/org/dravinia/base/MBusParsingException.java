package org.dravinia.base;

/**
 * Text that does not follow the bus syntax: a message, a value or the configuration file.
 */
public class MBusParsingException extends RuntimeException {

	public MBusParsingException(String message) {
		super(message);
	}
}
