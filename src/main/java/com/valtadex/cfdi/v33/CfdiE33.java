/*
 * Starts a CFDI 3.3 document with TipoDeComprobante "E".
 */
package com.valtadex.cfdi.v33;

public class CfdiE33 extends Cfdi33 {

	public CfdiE33() {
		super();
		nodoComprobante.setAttribute("TipoDeComprobante", "E");		
	}
}
