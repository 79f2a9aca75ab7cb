/*
 * Builds a CFDI 4.0 payment receipt ("P") as a DOM tree on top of Cfdi40. The constructor sets the
 * receipt type and declares the Pagos 2.0 namespace. It also creates the Complemento > Pagos >
 * Totales/Pago skeleton and adds one fixed line item, so the skeleton exists before any payment
 * data arrives. setComplementoPago then fills that single Pago node from a CompPago40: payment
 * attributes, one DoctoRelacionado per related document with its taxes, IVA/ISR/IEPS totals
 * written into Totales, and finally the payment-level taxes. The four overridden setters reject
 * fields that this receipt type must not carry.
 */
package com.valtadex.cfdi.v40;

import com.valtadex.LibTools;
import com.valtadex.cfdi.ImpuestoCfdi;
import com.valtadex.cfdi.PartidaCfdi;

import java.text.NumberFormat;

import org.w3c.dom.Element;

public class CfdiP40 extends Cfdi40 {
	
	/**
	 * Skeleton nodes are created once in the constructor and kept here so setComplementoPago can
	 * write into them; nodoTotales is appended before nodoPago, so Totales comes before Pago in
	 * the output.
	 */
	Element nodoComplemento; 
	Element nodoPagos;
	Element nodoTotales;
	Element nodoPago;
	
	/**
	 * Prefix for every element of the payments complement; the constructor strips the colon from
	 * it to declare the namespace as xmlns:pago20.
	 */
	String pagoPrefix = "pago20:";
	
	/**
	 * Formats Totales and the Pago and document money attributes with exactly two decimals and no
	 * grouping, so 1234.5 becomes "1234.50"; it is built for the JVM's default locale, which
	 * decides the decimal separator.
	 */
	NumberFormat pagoNumFormat=NumberFormat.getNumberInstance();
	
	public CfdiP40() {
		super();
		
		nodoComprobante.setAttribute("TipoDeComprobante", "P");
		
		// The Pagos20 namespace/XSD pair is appended to the inherited schemaLocation value after a
		// space rather than replacing it, so the pairs already there are kept.
		nodoComprobante.setAttribute("xmlns:"+pagoPrefix.replace(":",""), "http://www.sat.gob.mx/Pagos20");
		nodoComprobante.setAttribute("xsi:schemaLocation", nodoComprobante.getAttribute("xsi:schemaLocation")+" http://www.sat.gob.mx/Pagos20 http://www.sat.gob.mx/sitio_internet/cfd/Pagos/Pagos20.xsd");
		
		nodoComplemento = xmlDoc.createElement(domainPrefix+"Complemento");
        nodoComprobante.appendChild(nodoComplemento);
        
        nodoPagos = xmlDoc.createElement(pagoPrefix+"Pagos");
        nodoComplemento.appendChild(nodoPagos);
        nodoPagos.setAttribute("Version","2.0");
        
        nodoTotales = xmlDoc.createElement(pagoPrefix+"Totales");
        nodoPagos.appendChild(nodoTotales);
        
        nodoPago = xmlDoc.createElement(pagoPrefix+"Pago");
        nodoPagos.appendChild(nodoPago);
        
        // Payment receipts get currency XXX and Exportacion 01 through the inherited setters,
        // which, unlike the four overridden below, are still usable.
        setMoneda("XXX");
        setExportacion("01");
        
        // All three inherited formatters are set to cfdiIntFormat, so whatever the inherited code
        // writes through them uses that one format; the payment data below uses pagoNumFormat and
        // cfdiNumFormat6 instead.
        partsFormater = cfdiIntFormat;
        cantFormater = cfdiIntFormat;
        cfdiNumFormat = cfdiIntFormat;
        
        // Partida
        PartidaCfdi partida = new PartidaCfdi(1.0, null, "ACT", null, "84111506", "Pago", 0.0, null);
        // The constructor adds this one line item with the literal values shown, so callers of
        // this class do not add it themselves.
        agregarPartida(partida);

        pagoNumFormat.setMinimumFractionDigits(2);
        pagoNumFormat.setMaximumFractionDigits(2);
        pagoNumFormat.setGroupingUsed(false);

	}

	/**
	 * This setter and the three below throw a RuntimeException on any call, null included; the
	 * message says the field must not exist on payment receipts.
	 */
	@Override
	public void setFormaPago(String pago) {
	
		throw new RuntimeException("Este campo no debe existir en los comprobantes tipo Pago");
	}

	@Override
	public void setCondicionesDePago(String condicionesDePago) {
		throw new RuntimeException("Este campo no debe existir en los comprobantes tipo Pago");
	}

	@Override
	public void setTipoCambio(Double tipo) {
		throw new RuntimeException("Este campo no debe existir en los comprobantes tipo Pago");
	}
	
	@Override
	public void setMetodoPago(String metodo) {
		throw new RuntimeException("Este campo no debe existir en los comprobantes tipo Pago");
	}
	
	/**
	 * Fills Totales and the single Pago node from compPago, e.g. Monto 1000 with TipoCambioP 17.5
	 * gives MontoTotalPagos 17500.00 and TipoCambioP 17.50. A second call adds another set of
	 * DoctoRelacionado and ImpuestosP children to the same Pago node. getDocumentos() and
	 * getImpuestos() must not be null, and each document's NumParcialidad and amounts must be set,
	 * because they are dereferenced or formatted directly.
	 */
	public void setComplementoPago(CompPago40 compPago) {
		
		// Only one Pago node exists, so the total of all payments is this payment's Monto in
		// national currency: Monto times TipoCambioP, a missing rate counting as 1.
		nodoTotales.setAttribute("MontoTotalPagos", pagoNumFormat.format(compPago.getMonto() * (compPago.getTipoCambioP()!=null ? compPago.getTipoCambioP() : 1)) );
		
        nodoPago.setAttribute("FechaPago", dformat.format(compPago.getFechaPago()));
        nodoPago.setAttribute("FormaDePagoP", limpiar(compPago.getFormaDePagoP()));
        nodoPago.setAttribute("MonedaP", limpiar(compPago.getMonedaP()));
        // A missing rate is written as the literal "1", not through pagoNumFormat, matching the
        // factor 1 used for MontoTotalPagos above.
        if(compPago.getTipoCambioP()!=null)
        	nodoPago.setAttribute("TipoCambioP", pagoNumFormat.format(compPago.getTipoCambioP()));
        else
        	nodoPago.setAttribute("TipoCambioP", "1");
        nodoPago.setAttribute("Monto", pagoNumFormat.format(compPago.getMonto()));

        // Each optional bank or payment-chain attribute below is written only when its getter
        // returns non-null; an empty string still produces the attribute.
        if(compPago.getNumOperacion()!=null)
            nodoPago.setAttribute("NumOperacion", limpiar(compPago.getNumOperacion()));
        
        if(compPago.getRfcEmisorCtaOrd()!=null)
        	nodoPago.setAttribute("RfcEmisorCtaOrd", limpiar(compPago.getRfcEmisorCtaOrd()));
        
        if(compPago.getNomBancoOrdExt()!=null)
        	nodoPago.setAttribute("NomBancoOrdExt", limpiar(compPago.getNomBancoOrdExt()));

        if(compPago.getCtaOrdenante()!=null)
        	nodoPago.setAttribute("CtaOrdenante", limpiar(compPago.getCtaOrdenante()));

        if(compPago.getRfcEmisorCtaBen()!=null)
        	nodoPago.setAttribute("RfcEmisorCtaBen", limpiar(compPago.getRfcEmisorCtaBen()));
        
        if(compPago.getCtaBeneficiario()!=null)
        	nodoPago.setAttribute("CtaBeneficiario", limpiar(compPago.getCtaBeneficiario()));
        
        if(compPago.getTipoCadPago()!=null)
        	nodoPago.setAttribute("TipoCadPago", limpiar(compPago.getTipoCadPago()));
        if(compPago.getCertPago()!=null) 
        	nodoPago.setAttribute("CertPago", limpiar(compPago.getCertPago()));
        if(compPago.getCadPago()!=null)
        	nodoPago.setAttribute("CadPago", limpiar(compPago.getCadPago()));
        if(compPago.getSelloPago()!=null)
        	nodoPago.setAttribute("SelloPago", limpiar(compPago.getSelloPago()));
        
        
        // Impuestos Totales
        
        Double TotalTrasladosBaseIVA16=0.0;
        // Running sums over all related documents. They are filled in the tax loop and written to
        // Totales after it; each starts at 0.0, so a category with no entries stays at zero and
        // its attribute is skipped.
        Double TotalTrasladosImpuestoIVA16=0.0;
        Double TotalTrasladosBaseIVA8=0.0;
        Double TotalTrasladosImpuestoIVA8=0.0;
        Double TotalTrasladosBaseIVA0=0.0;
        Double TotalTrasladosImpuestoIVA0=0.0;
        Double TotalTrasladosBaseIVAExento=0.0;
        Double TotalRetencionesIVA=0.0;
        Double TotalRetencionesISR=0.0;
        Double TotalRetencionesIEPS=0.0;
        
        // Documentos

        for(CompPago40.DoctoRelacionado docto : compPago.getDocumentos()) {
        	
        	// Each related document gets its own DoctoRelacionado under the Pago node, in the
        	// order getDocumentos() returns them; Serie is the only optional attribute here.
        	Element nodoDoctoRelacionado=xmlDoc.createElement(pagoPrefix+"DoctoRelacionado");
        	nodoPago.appendChild(nodoDoctoRelacionado);
        	
        	nodoDoctoRelacionado.setAttribute("IdDocumento", limpiar(docto.getIdDocumento()));
        	if(docto.getSerie()!=null)
        		nodoDoctoRelacionado.setAttribute("Serie", limpiar(docto.getSerie()));
        	nodoDoctoRelacionado.setAttribute("Folio", limpiar(docto.getFolio()));
        	nodoDoctoRelacionado.setAttribute("MonedaDR", limpiar(docto.getMonedaDR()));
        	nodoDoctoRelacionado.setAttribute("NumParcialidad",docto.getNumParcialidad().toString());
        	nodoDoctoRelacionado.setAttribute("ImpSaldoAnt",pagoNumFormat.format(docto.getImpSaldoAnt()));
        	nodoDoctoRelacionado.setAttribute("ImpPagado",pagoNumFormat.format(docto.getImpPagado()));
        	nodoDoctoRelacionado.setAttribute("ImpSaldoInsoluto",pagoNumFormat.format(docto.getImpSaldoInsoluto()));
        	// EquivalenciaDR is the document's rate against MonedaP when one is given, else 1.
        	nodoDoctoRelacionado.setAttribute("EquivalenciaDR",docto.getTipoCambioDR()!=null ? cfdiNumFormat6.format(docto.getTipoCambioDR()) : "1");
        	
            // A document with a non-empty tax list is marked ObjetoImpDR 02 and gets ImpuestosDR;
            // a null or empty list takes the else branch, is marked 01 and gets no tax node.
            if(docto.getImpuestos()!=null && docto.getImpuestos().size()>0) {
            	nodoDoctoRelacionado.setAttribute("ObjetoImpDR","02");
            	Element impuestos= xmlDoc.createElement(pagoPrefix+"ImpuestosDR");
            	nodoDoctoRelacionado.appendChild(impuestos);
            	
            	// Both containers are created up front but attached only when at least one entry
            	// of their kind was added, so no empty RetencionesDR or TrasladosDR is written;
            	// retentions go before transfers.
            	Element impRetElement=xmlDoc.createElement(pagoPrefix+"RetencionesDR");
            	Element impTrasElement=xmlDoc.createElement(pagoPrefix+"TrasladosDR");
            	Element retencion, traslado;
            	Integer numTrasladados=0;
            	Integer numRetenidos=0;
            	
            	for(ImpuestoCfdi imp : docto.getImpuestos()) {
            		
            		// addImpuesto runs for every document tax before the ImpuestosP block reads
            		// compPago.getImpuestos(), so that block sees whatever these calls record.
            		compPago.addImpuesto(imp);
            		
            		// Any tax whose tipo is not TIPO_RETENCION is treated as a transfer.
            		// Retentions are summed by code: 002 into TotalRetencionesIVA, 001 into ISR
            		// and 003 into IEPS; other codes appear only in the document node.
            		if(imp.getTipo()==ImpuestoCfdi.TIPO_RETENCION) {
            			
            			retencion = xmlDoc.createElement(pagoPrefix+"RetencionDR");
            			retencion.setAttribute("BaseDR", cfdiNumFormat6.format(imp.getBase()));
            			retencion.setAttribute("ImpuestoDR", imp.getImpuesto());
            			retencion.setAttribute("TipoFactorDR", imp.getTipoFactor());
            			retencion.setAttribute("TasaOCuotaDR", cfdiNumFormat6.format(imp.getTasaCuota()));
            			retencion.setAttribute("ImporteDR", cfdiNumFormat6.format(imp.getImporte()));
                		impRetElement.appendChild(retencion);
                		numRetenidos++;
                		
                		if(imp.getImpuesto().equals("002")) {
                			TotalRetencionesIVA+=imp.getImporte();
                		}else
                			if(imp.getImpuesto().equals("001")) {
                				TotalRetencionesISR+=imp.getImporte();
                			}else
                				if(imp.getImpuesto().equals("003")) {
                					TotalRetencionesIEPS+=imp.getImporte();
                				}

            		}else {
                		
            			traslado = xmlDoc.createElement(pagoPrefix+"TrasladoDR");
                		traslado.setAttribute("BaseDR", cfdiNumFormat6.format(imp.getBase()));
                		traslado.setAttribute("ImpuestoDR", imp.getImpuesto());
                		traslado.setAttribute("TipoFactorDR", imp.getTipoFactor());
                		traslado.setAttribute("TasaOCuotaDR", cfdiNumFormat6.format(imp.getTasaCuota()));
                		traslado.setAttribute("ImporteDR", cfdiNumFormat6.format(imp.getImporte()));
                		impTrasElement.appendChild(traslado);
                		numTrasladados++;
                	
            				
                		// Only IVA (002) transfers, exempt or at rates 0.16, 0.08 or 0, reach the
                		// totals. Other rates and taxes are written per document only.
                		if(imp.getImpuesto().equals("002")) {

                			// Exento is tested first, so an exempt entry adds only its base and
                			// never reaches the rate checks. For example, 002 at rate 0.16 with
                			// base 100 and importe 16 adds 100 and 16 to the IVA16 totals.
                			if("Exento".equals(imp.getTipoFactor())) { // exento
                				TotalTrasladosBaseIVAExento+=imp.getBase();
                			}else
                			if(LibTools.equals(imp.getTasaCuota(),0.16)) { // 16 %
                				TotalTrasladosBaseIVA16+=imp.getBase();
                				TotalTrasladosImpuestoIVA16+=imp.getImporte();
                			}else
                				if(LibTools.equals(imp.getTasaCuota(),0.08)) { // 08 %
                					TotalTrasladosBaseIVA8+=imp.getBase();
                					TotalTrasladosImpuestoIVA8+=imp.getImporte();
                				}else
                					if(LibTools.equals(imp.getTasaCuota(),0.0)) { // 0 %
                						TotalTrasladosBaseIVA0+=imp.getBase();
                						TotalTrasladosImpuestoIVA0+=imp.getImporte();
                					}
                			
                		}
                	
            		}
            		
            	}
            	
            	if(numRetenidos>0)
            		impuestos.appendChild(impRetElement);
            	if(numTrasladados>0)
            		impuestos.appendChild(impTrasElement);
            	
            }else 
            	nodoDoctoRelacionado.setAttribute("ObjetoImpDR","01");
          
        }
        
        //Totales
        if(TotalTrasladosImpuestoIVA16>0) {
            // The IVA16 and IVA8 totals are written only when their tax sum is positive, but IVA0
            // checks its base instead, so a 0% total with base 50 and tax 0 is still written.
            nodoTotales.setAttribute("TotalTrasladosBaseIVA16",pagoNumFormat.format(TotalTrasladosBaseIVA16));
            nodoTotales.setAttribute("TotalTrasladosImpuestoIVA16",pagoNumFormat.format(TotalTrasladosImpuestoIVA16));
        }
        if(TotalTrasladosImpuestoIVA8>0) {
            nodoTotales.setAttribute("TotalTrasladosBaseIVA8",pagoNumFormat.format(TotalTrasladosBaseIVA8));
            nodoTotales.setAttribute("TotalTrasladosImpuestoIVA8",pagoNumFormat.format(TotalTrasladosImpuestoIVA8));
        }
        if(TotalTrasladosBaseIVA0>0) {
            nodoTotales.setAttribute("TotalTrasladosBaseIVA0",pagoNumFormat.format(TotalTrasladosBaseIVA0));
            nodoTotales.setAttribute("TotalTrasladosImpuestoIVA0",pagoNumFormat.format(TotalTrasladosImpuestoIVA0));
        }
        if(TotalTrasladosBaseIVAExento>0)
        	nodoTotales.setAttribute("TotalTrasladosBaseIVAExento",pagoNumFormat.format(TotalTrasladosBaseIVAExento));
        if(TotalRetencionesIVA>0)
        	nodoTotales.setAttribute("TotalRetencionesIVA",pagoNumFormat.format(TotalRetencionesIVA));
        if(TotalRetencionesISR>0)
        	nodoTotales.setAttribute("TotalRetencionesISR",pagoNumFormat.format(TotalRetencionesISR));
        if(TotalRetencionesIEPS>0)
        	nodoTotales.setAttribute("TotalRetencionesIEPS",pagoNumFormat.format(TotalRetencionesIEPS));

        // Impuestos Pago
        if(compPago.getImpuestos().size()>0) {
        	// This block runs only when compPago.getImpuestos() is non-empty. A RetencionP carries
        	// only ImpuestoP and ImporteP, while a TrasladoP also carries the base, factor and
        	// rate.
        	Element impuestos= xmlDoc.createElement(pagoPrefix+"ImpuestosP");
        	nodoPago.appendChild(impuestos);
        	
        	Element impRetElement=xmlDoc.createElement(pagoPrefix+"RetencionesP");
        	Element impTrasElement=xmlDoc.createElement(pagoPrefix+"TrasladosP");
        	Element retencion, traslado;
        	Integer numTrasladados=0;
        	Integer numRetenidos=0;
        	
        	for(ImpuestoCfdi imp : compPago.getImpuestos()) {
        		
        		if(imp.getTipo()==ImpuestoCfdi.TIPO_RETENCION) {
        			
        			retencion = xmlDoc.createElement(pagoPrefix+"RetencionP");
        			retencion.setAttribute("ImpuestoP", imp.getImpuesto());
        			retencion.setAttribute("ImporteP", cfdiNumFormat6.format(imp.getImporte()));
            		impRetElement.appendChild(retencion);
            		numRetenidos++;

        		}else {
            		
        			traslado = xmlDoc.createElement(pagoPrefix+"TrasladoP");
            		traslado.setAttribute("BaseP", cfdiNumFormat6.format(imp.getBase()));
            		traslado.setAttribute("ImpuestoP", imp.getImpuesto());
            		traslado.setAttribute("TipoFactorP", imp.getTipoFactor());
            		traslado.setAttribute("TasaOCuotaP", cfdiNumFormat6.format(imp.getTasaCuota()));
            		traslado.setAttribute("ImporteP", cfdiNumFormat6.format(imp.getImporte()));
            		impTrasElement.appendChild(traslado);
            		numTrasladados++;
            	}
        		
        	}
        	
        	// As with the document taxes, each container is attached only when it received an
        	// entry, with retentions first.
        	if(numRetenidos>0)
        		impuestos.appendChild(impRetElement);
        	if(numTrasladados>0)
        		impuestos.appendChild(impTrasElement);

        }
       
	}

}
