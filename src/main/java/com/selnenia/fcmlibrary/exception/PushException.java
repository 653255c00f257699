/*
 * Checked exception that push calls throw, with or without a message.
 */
package com.selnenia.fcmlibrary.exception;

public class PushException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public PushException(String message) {
	    super(message);
	}
	public PushException() {
		super();
	}
}
