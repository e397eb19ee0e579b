package com.ellaza.mapdal;

/**
 * Thrown when a module is used before what it rests on has been initialized.
 */
public class InitializationException extends Exception {

	/**
	 * Exceptions are Serializable, and a fixed value keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public InitializationException(String message) {
		super(message);
	}
}
