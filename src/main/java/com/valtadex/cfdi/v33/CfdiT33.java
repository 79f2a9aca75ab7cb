/*
 * Builds a type T CFDI 3.3 receipt with amounts formatted as integers and currency XXX.
 */
package com.valtadex.cfdi.v33;

public class CfdiT33  extends Cfdi33{

	public CfdiT33()	{
		nodoComprobante.setAttribute("TipoDeComprobante","T");
		cfdiNumFormat=cfdiIntFormat;
		setMoneda("XXX");
	}

}
