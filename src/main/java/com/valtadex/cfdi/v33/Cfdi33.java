/*
 * Builds CFDI 3.3 XML by filling the DOM nodes inherited from Cfdi: the namespace and Version
 * attributes, the Receptor attributes, one Concepto per added partida, and a comprobante-level
 * Impuestos summary. agregarPartida writes each concept's own taxes, then passes them to
 * addImpuesto and addImpuestoLocal. The overridden crearImpuestos later reads the inherited
 * impuestos collection, so the totals it writes depend on which partidas were added before it
 * runs.
 */
package com.valtadex.cfdi.v33;

import com.valtadex.LibTools;
import com.valtadex.cfdi.Cfdi;
import com.valtadex.cfdi.ImpuestoCfdi;
import com.valtadex.cfdi.PartidaCfdi;
import com.valtadex.exceptions.myXmlParsingException;

import java.io.FileInputStream;
import java.text.NumberFormat;

import org.w3c.dom.Element;

public class Cfdi33 extends Cfdi {
	/**
	 * Written into the Version attribute by setNss; being static, it is one value shared by this
	 * class and its subclasses.
	 */
	protected static String version = "3.3";
	
	/**
	 * Declares the cfdi and xsi namespaces and the 3.3 schema location on the root node, so
	 * elements built with domainPrefix resolve against them.
	 */
	protected void setNss() {
		nodoComprobante.setAttribute("xmlns:cfdi", "http://www.sat.gob.mx/cfd/3");
		nodoComprobante.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		nodoComprobante.setAttribute("xsi:schemaLocation", "http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv33.xsd");
		nodoComprobante.setAttribute("Version", version);
	}
	
	/**
	 * Only this constructor calls setNss; the byte-array, stream and path constructors hand the
	 * XML to the superclass and add no attributes here.
	 */
	public Cfdi33() {
		super();
		setNss();
	}

	public Cfdi33(byte[] xml) throws myXmlParsingException {
		super(xml);
	}
	
	public Cfdi33(FileInputStream fis) throws myXmlParsingException {
		super(fis);
	}

	public Cfdi33(String rutaArchivo) throws myXmlParsingException {
		super(rutaArchivo);
	}
	
	/**
	 * Passes null for both foreign-resident fields, so neither optional attribute is written.
	 */
	public void setReceptor(String nombre, String rfc, String usoCfdi) {
		setReceptor(nombre, rfc, usoCfdi, null, null);
	}
	
	/**
	 * Rfc is cleaned with limpiarRfc and the other values with limpiar; ResidenciaFiscal and
	 * NumRegIdTrib appear only when non-null.
	 */
	public void setReceptor(String nombre, String rfc, String usoCfdi, String residenciaFiscal, String numRegIdTrib) {
		nodoReceptor.setAttribute("Rfc", limpiarRfc(rfc));
		nodoReceptor.setAttribute("Nombre", limpiar(nombre));
		nodoReceptor.setAttribute("UsoCFDI", limpiar(usoCfdi));
		if (residenciaFiscal != null) {
			nodoReceptor.setAttribute("ResidenciaFiscal", limpiar(residenciaFiscal));
		}
		if (numRegIdTrib!= null) {
			nodoReceptor.setAttribute("NumRegIdTrib", limpiar(numRegIdTrib));
		}
	}
	
	/**
	 * The Impuestos element is appended even when there are no taxes, and then it has no children
	 * and no total attributes.
	 */
	@Override
	protected void crearImpuestos() {
		Element elementImpuestos;
		elementImpuestos = xmlDoc.createElement(domainPrefix + "Impuestos");
		nodoComprobante.appendChild(elementImpuestos);
		NumberFormat formaterImpuestos = cfdiNumFormat;
		Double totalTrasladado = 0d;
		Double totalRetenido = 0d;
		Integer numTrasladados = 0;
		Integer numRetenidos = 0;
		 Element impRetElement = xmlDoc.createElement(domainPrefix + "Retenciones");
		 Element impTrasElement = xmlDoc.createElement(domainPrefix + "Traslados");

			// Each Importe is rounded to decimales and formatted, and the total adds that
			// formatted text parsed back, so a total always equals the sum of the printed amounts;
			// for example, printed 16.00 and 4.00 give 20.00.
			for (ImpuestoCfdi imp : impuestos) {
				// Any tax whose type is not TIPO_RETENCION is written as a Traslado.
				if (imp.getTipo() == ImpuestoCfdi.TIPO_RETENCION) {
					Element retencion = xmlDoc.createElement(domainPrefix + "Retencion");
					retencion.setAttribute("Impuesto", imp.getImpuesto());
					retencion.setAttribute("Importe", formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
					impRetElement.appendChild(retencion);
					totalRetenido += new Double(formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
					numRetenidos++;
				} else {
					Element traslado = xmlDoc.createElement(domainPrefix + "Traslado");
					traslado.setAttribute("Impuesto", imp.getImpuesto());
					traslado.setAttribute("TipoFactor", imp.getTipoFactor());
					traslado.setAttribute("TasaOCuota", cfdiNumFormat6.format(imp.getTasaCuota()));
					traslado.setAttribute("Importe", formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
					impTrasElement.appendChild(traslado);
					totalTrasladado += new Double(formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
					numTrasladados++;
				}
			}

		// Each group is attached only when it holds at least one tax; the later appends move the
		// same nodes, leaving Retenciones before Traslados.
		if (numRetenidos > 0) elementImpuestos.appendChild(impRetElement);
		if (numTrasladados > 0) elementImpuestos.appendChild(impTrasElement);
		if (numRetenidos > 0) {
			elementImpuestos.setAttribute("TotalImpuestosRetenidos", cfdiNumFormat.format(totalRetenido));
			elementImpuestos.appendChild(impRetElement);
		}
		if (numTrasladados > 0) {
			elementImpuestos.setAttribute("TotalImpuestosTrasladados", cfdiNumFormat.format(totalTrasladado));
			elementImpuestos.appendChild(impTrasElement);
		}
	}
	
	/**
	 * Creates one Concepto under nodoConceptos with its amounts formatted by cantFormater and
	 * partsFormater, records the partida, and forwards its federal and local taxes to the
	 * inherited collections.
	 */
	public void agregarPartida(PartidaCfdi p) {
		Element retencion;
		
		Element nodoConcepto;
		nodoConcepto = xmlDoc.createElement(domainPrefix + "Concepto");
		nodoConceptos.appendChild(nodoConcepto);
		nodoConcepto.setAttribute("Cantidad", cantFormater.format(p.getCantidad())); 
		nodoConcepto.setAttribute("ClaveProdServ", limpiar(p.getCodigoSat())); 
		if (p.getCodigo() != null) {
			nodoConcepto.setAttribute("NoIdentificacion", limpiar(p.getCodigo())); 
		}
		nodoConcepto.setAttribute("ClaveUnidad", limpiar(p.getMedidaSat())); 
		if (p.getMedida() != null) {
			nodoConcepto.setAttribute("Unidad", limpiar(p.getMedida())); 
		}
		// Pipe characters in the description become hyphens; the description is not passed through
		// limpiar.
		nodoConcepto.setAttribute("Descripcion", 	p.getDescripcion().replace("|", "-")); 
		nodoConcepto.setAttribute("ValorUnitario", partsFormater.format(p.getImpUnit())); 
		nodoConcepto.setAttribute("Importe", partsFormater.format(p.getImpTot()));
		
		// A discount is written only when it is positive, and the inherited descuento accumulates
		// the formatted value so it matches the printed attribute.
		if ( (p.getDescuento() != null) && (p.getDescuento() > 0d)) { 
			nodoConcepto.setAttribute("Descuento", partsFormater.format(p.getDescuento()));
			descuento += new Double(partsFormater.format(p.getDescuento()));
		}
		// Concept-level taxes carry Base, TipoFactor and TasaOCuota for both kinds, all formatted
		// with cfdiNumFormat6.
		if ( (p.getImpuestos() != null) && (p.getImpuestos().size() > 0) ) {
			Element impuestos = xmlDoc.createElement(domainPrefix + "Impuestos");
			nodoConcepto.appendChild(impuestos);
			Element impRetElement = xmlDoc.createElement(domainPrefix + "Retenciones");
			Element impTrasElement = xmlDoc.createElement(domainPrefix + "Traslados");
			Integer numTrasladados = 0;
			Integer numRetenidos = 0;
			for (ImpuestoCfdi imp : p.getImpuestos()) {
				if (imp.getTipo() == ImpuestoCfdi.TIPO_RETENCION) {
					retencion = xmlDoc.createElement(domainPrefix + "Retencion");
					retencion.setAttribute("Base", cfdiNumFormat6.format(imp.getBase()));
					retencion.setAttribute("Impuesto", imp.getImpuesto());
					retencion.setAttribute("TipoFactor", imp.getTipoFactor());
					retencion.setAttribute("TasaOCuota", cfdiNumFormat6.format(imp.getTasaCuota()));
					retencion.setAttribute("Importe", cfdiNumFormat6.format(imp.getImporte()));
					impRetElement.appendChild(retencion);
					numRetenidos ++;
				} else {
					Element traslado = xmlDoc.createElement(domainPrefix + "Traslado");
					traslado.setAttribute("Base", cfdiNumFormat6.format(imp.getBase()));
					traslado.setAttribute("Impuesto", imp.getImpuesto());
					traslado.setAttribute("TipoFactor", imp.getTipoFactor());
					traslado.setAttribute("TasaOCuota", cfdiNumFormat6.format(imp.getTasaCuota()));
					traslado.setAttribute("Importe", cfdiNumFormat6.format(imp.getImporte()));
					impTrasElement.appendChild(traslado);
					numTrasladados ++;
				}
			}			
			// Inside a concept, Traslados comes before Retenciones.
			if (numTrasladados > 0) impuestos.appendChild(impTrasElement);
			if (numRetenidos > 0) impuestos.appendChild(impRetElement);
		}
		
		// The customs and property-account children are added after the concept's Impuestos
		// element.
		if (p.getPedimento() != null) {
			Element nodoPedimento = xmlDoc.createElement(domainPrefix + "InformacionAduanera");
			nodoPedimento.setAttribute("NumeroPedimento", p.getPedimento());
			nodoConcepto.appendChild(nodoPedimento);
		}
		if (p.getPredial() != null) {
			Element nodoPredial;
			nodoPredial = xmlDoc.createElement(domainPrefix + "CuentaPredial");
			nodoPredial.setAttribute("Numero", p.getPredial());
			nodoConcepto.appendChild(nodoPredial);	
		}
		partidas.add(p);
		for (ImpuestoCfdi i : p.getImpuestos()) addImpuesto(i);
		for (ImpuestoCfdi i : p.getImpuestosLocales()) addImpuestoLocal(i);
	}
}
