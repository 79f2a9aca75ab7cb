/*
 * Builds a CFDI 4.0 "T" receipt with currency XXX, Exportacion 01 and cfdiNumFormat set to
 * cfdiIntFormat.
 */
package com.valtadex.cfdi.v40;

public class CfdiT40 extends Cfdi40{

	public CfdiT40() {
		super();
		
		nodoComprobante.setAttribute("TipoDeComprobante", "T");
		
		cfdiNumFormat=cfdiIntFormat;
		this.setMoneda("XXX");
        this.setExportacion("01");
		
	}
	
	
    
}
