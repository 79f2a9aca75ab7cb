/*
 * Checked exception carrying only a message; no constructor keeps a cause or extra fields.
 */
package com.valtadex.exceptions;

import java.io.Serializable;

public class CfdiPreviamenteImportado extends Exception implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public CfdiPreviamenteImportado(String msg, String jsFunction, String jsButtonText) {
		super(msg);
	}

	
	public CfdiPreviamenteImportado(String msg) {
		super(msg);
	}
	
	/**
	 * Copies e's message text only, so getCause returns null.
	 */
	public CfdiPreviamenteImportado(Exception e) {
		super(e.getMessage());
	}

	public CfdiPreviamenteImportado() {
	}
}
