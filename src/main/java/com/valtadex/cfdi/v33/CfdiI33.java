/*
 * Starts a CFDI 3.3 document with TipoDeComprobante "I".
 */
package com.valtadex.cfdi.v33;

public class CfdiI33 extends Cfdi33 {

	public CfdiI33() {
		super();
		nodoComprobante.setAttribute("TipoDeComprobante", "I");		
	}
}
