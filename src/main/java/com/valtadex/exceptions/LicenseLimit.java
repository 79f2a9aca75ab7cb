/*
 * Checked exception whose no-arg form always uses one fixed message, while the wrapping form
 * copies another exception's message.
 */
package com.valtadex.exceptions;

import java.io.Serializable;

public class LicenseLimit extends Exception implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public LicenseLimit() {
		super("Debe adquirir o ampliar su licencia para poder agreagar mas empresas");
	}

	public LicenseLimit(Exception e) {
		super(e.getMessage());
	}
}
