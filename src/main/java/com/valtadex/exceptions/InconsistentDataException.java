/*
 * Checked exception that, beyond its message, can carry jsFunction and jsButtonText strings read
 * back through getters; only the three-argument constructor or the setters fill them.
 */
package com.valtadex.exceptions;

import java.io.Serializable;

public class InconsistentDataException extends Exception implements Serializable{
	private static final long serialVersionUID = 1L;
	private String jsFunction;
	private String jsButtonText;
	
	/**
	 * Stores jsFunction directly but jsButtonText through its setter; both paths just assign the
	 * field.
	 */
	public InconsistentDataException(String msg, String jsFunction, String jsButtonText) {
		super(msg);
		this.jsFunction=jsFunction;
		this.setJsButtonText(jsButtonText);
	}

	

	
	public InconsistentDataException(String msg) {
		super(msg);
	}
	
	public InconsistentDataException(Exception e) {
		super(e.getMessage());
	}

	public InconsistentDataException() {
	}


	public String getJsFunction() {
		return jsFunction;
	}


	public void setJsFunction(String jsFunction) {
		this.jsFunction = jsFunction;
	}


	public String getJsButtonText() {
		return jsButtonText;
	}


	public void setJsButtonText(String jsButtonText) {
		this.jsButtonText = jsButtonText;
	}
}
