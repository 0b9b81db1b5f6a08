// Stand-in for the AEE platform's unchecked exception.
package com.valvalio.aee.platform;

public class AEERuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AEERuntimeException(String message) {
		super(message);
	}

	public AEERuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
