package com.valtadex.exceptions;

/**
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it.
 */
public class myXmlParsingException extends Throwable{

	private static final long serialVersionUID = -1722274377497080399L;

	/**
	 * Constructor de la clase
	 * @param cause Detonador del error
	 */
	public myXmlParsingException(Throwable cause) {
		// Only cause's message is kept; a null cause throws NullPointerException.
		super(cause.getMessage());
	}

}
