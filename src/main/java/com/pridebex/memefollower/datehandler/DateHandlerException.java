/*
 * Checked exception that DateHandler throws when a From precedes its To or when merged endpoints
 * stop alternating.
 */
package com.pridebex.memefollower.datehandler;

public class DateHandlerException extends Exception {
	
	private static final long serialVersionUID = 1837471086840541169L;

	public DateHandlerException() {}

	public DateHandlerException(String message) {
		super(message);
	}

	public DateHandlerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DateHandlerException(Throwable cause) {
		super(cause);
	}

}
