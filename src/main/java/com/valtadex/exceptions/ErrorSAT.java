/*
 * Checked exception carrying a message; the wrapping constructor copies e's message, not e itself
 * as the cause.
 */
package com.valtadex.exceptions;

import java.io.Serializable;

public class ErrorSAT extends Exception implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public ErrorSAT(String msg) {
		super(msg);
	}

	public ErrorSAT(Exception e) {
		super(e.getMessage());
	}

	public ErrorSAT() {
	}
}
