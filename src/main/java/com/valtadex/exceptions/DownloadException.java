/*
 * Checked exception with message-only state; each constructor either forwards a string to
 * Exception or leaves the message null.
 */
package com.valtadex.exceptions;

import java.io.Serializable;

public class DownloadException extends Exception implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public DownloadException(String msg, String jsFunction, String jsButtonText) {
		super(msg);
	}

	
	public DownloadException(String msg) {
		super(msg);
	}
	
	/**
	 * Chains nothing; only e.getMessage is kept.
	 */
	public DownloadException(Exception e) {
		super(e.getMessage());
	}

	public DownloadException() {
	}

}
