/*
 * Checked exception whose only state is the message handed to Exception.
 */
package com.valtadex.exceptions;

import java.io.Serializable;

public class CommandLineException extends Exception implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public CommandLineException(String msg, String jsFunction, String jsButtonText) {
		super(msg);
	}

	
	public CommandLineException(String msg) {
		super(msg);
	}
	
	/**
	 * Keeps e's message alone, without chaining e as the cause.
	 */
	public CommandLineException(Exception e) {
		super(e.getMessage());
	}

	public CommandLineException() {
	}
}
