/*
 * Builds a CFDI 4.0 document on the DOM that Cfdi supplies. The no-argument constructor stamps the
 * root Comprobante with the 4.0 namespaces, schema location and Version, while the byte[]
 * constructor leaves a parsed document as it is. setReceptor fills the Receptor node, and
 * agregarPartida appends one Concepto per line with that line's own tax breakdown, then hands the
 * line and its taxes to the shared partidas list, addImpuesto and addImpuestoLocal. crearImpuestos
 * turns the impuestos list into the document-level Impuestos block, with rounded totals.
 */
package com.valtadex.cfdi.v40;

import com.valtadex.LibTools;
import com.valtadex.cfdi.Cfdi;
import com.valtadex.cfdi.ImpuestoCfdi;
import com.valtadex.cfdi.PartidaCfdi;
import com.valtadex.exceptions.myXmlParsingException;

import java.text.NumberFormat;

import org.w3c.dom.Element;

/**
 * CFDI 4.0. The subclasses set TipoDeComprobante; a plain Cfdi40 is what Cfdi.parse returns for a
 * Version "4.0" document.
 */
public class Cfdi40 extends Cfdi {
	protected static String version = "4.0";

	/**
	 * setNss writes to nodoComprobante, so it can run only once that node exists.
	 */
	protected void setNss() {
		nodoComprobante.setAttribute("xmlns:cfdi", "http://www.sat.gob.mx/cfd/4");
		nodoComprobante.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		nodoComprobante.setAttribute("xsi:schemaLocation", "http://www.sat.gob.mx/cfd/4 http://www.sat.gob.mx/sitio_internet/cfd/4/cfdv40.xsd");
		nodoComprobante.setAttribute("Version", version);
	}

	/**
	 * Only this constructor sets namespaces and Version; the parsing constructor keeps whatever
	 * the loaded XML holds.
	 */
	public Cfdi40() {
		super();
		setNss();
	}

	public Cfdi40(byte[] xml) throws myXmlParsingException {
		super(xml);
	}

	/**
	 * Calling this again overwrites the five attributes, because setAttribute replaces any value
	 * already set.
	 */
	public void setReceptor(String nombre, String rfc, String usoCfdi, String domicilioFiscal, String regimenFiscal) {
		nodoReceptor.setAttribute("Rfc", limpiarRfc(rfc));
		nodoReceptor.setAttribute("Nombre", limpiar(nombre));
		nodoReceptor.setAttribute("DomicilioFiscalReceptor", limpiar(domicilioFiscal));
		nodoReceptor.setAttribute("RegimenFiscalReceptor", limpiar(regimenFiscal));
		nodoReceptor.setAttribute("UsoCFDI", limpiar(usoCfdi));
	}

	/**
	 * Same as the 3.3 block, except that each Traslado also carries its Base, that Impuestos is
	 * placed right after Conceptos, ahead of any Complemento already present, and that it is left
	 * out when no concept has taxes.
	 */
	@Override
	protected void crearImpuestos() {
		Element elementImpuestos;
		elementImpuestos = xmlDoc.createElement(domainPrefix + "Impuestos");
		// formaterImpuestos is the very cfdiNumFormat instance, so each Importe and the two totals
		// print in the same format.
		NumberFormat formaterImpuestos = cfdiNumFormat;
		Double totalTrasladado = 0d;
		Double totalRetenido = 0d;
		Integer numTrasladados = 0;
		Integer numRetenidos = 0;
		// Both containers are built up front but attached only when their count is above zero, so
		// an empty Retenciones or Traslados never appears.
		Element impRetElement = xmlDoc.createElement(domainPrefix + "Retenciones");
		Element impTrasElement = xmlDoc.createElement(domainPrefix + "Traslados");

		for (ImpuestoCfdi imp : impuestos) {
			// getTipo() is unboxed here, so a null tipo throws NullPointerException. Any tipo
			// other than TIPO_RETENCION, not only TIPO_TRASLADO, falls to the Traslado branch.
			if (imp.getTipo() == ImpuestoCfdi.TIPO_RETENCION) {
				Element retencion = xmlDoc.createElement(domainPrefix + "Retencion");
				retencion.setAttribute("Impuesto", imp.getImpuesto());
				retencion.setAttribute("Importe", formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
				impRetElement.appendChild(retencion);
				// Totals add the rounded, formatted text, so they equal the sum of the printed
				// Importe values.
				totalRetenido += new Double(formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
				numRetenidos++;
			} else {
				Element traslado = xmlDoc.createElement(domainPrefix + "Traslado");
				// Here Base is rounded to decimales before formatting, unlike the concept-level
				// Base, which is printed with six decimals.
				traslado.setAttribute("Base", formaterImpuestos.format(LibTools.round(decimales, imp.getBase())));
				traslado.setAttribute("Impuesto", imp.getImpuesto());
				traslado.setAttribute("TipoFactor", imp.getTipoFactor());
				traslado.setAttribute("TasaOCuota", cfdiNumFormat6.format(imp.getTasaCuota()));
				traslado.setAttribute("Importe", formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
				impTrasElement.appendChild(traslado);
				totalTrasladado += new Double(formaterImpuestos.format(LibTools.round(decimales, imp.getImporte())));
				numTrasladados++;
			}
		}

		// When nodoConceptos is the last child, getNextSibling() is null, and insertBefore then
		// appends Impuestos at the end of Comprobante.
		if (numRetenidos + numTrasladados > 0) {
			nodoComprobante.insertBefore(elementImpuestos, nodoConceptos.getNextSibling());
		}
		// Retenciones before Traslados, as the schema orders them.
		if (numRetenidos > 0) {
			// The attribute is set after insertion, which is fine because the element stays the
			// same live node in the tree.
			elementImpuestos.setAttribute("TotalImpuestosRetenidos", cfdiNumFormat.format(totalRetenido));
			elementImpuestos.appendChild(impRetElement);
		}
		if (numTrasladados > 0) {
			elementImpuestos.setAttribute("TotalImpuestosTrasladados", cfdiNumFormat.format(totalTrasladado));
			elementImpuestos.appendChild(impTrasElement);
		}
	}

	/**
	 * As in 3.3, plus ObjetoImp: "02" when the line has taxes, "01" otherwise.
	 */
	public void agregarPartida(PartidaCfdi p) {
		Element nodoConcepto;
		nodoConcepto = xmlDoc.createElement(domainPrefix + "Concepto");
		nodoConceptos.appendChild(nodoConcepto);
		nodoConcepto.setAttribute("ClaveProdServ", limpiar(p.getCodigoSat()));
		// NoIdentificacion and Unidad are optional, so a null code or unit leaves the attribute
		// out instead of writing an empty one.
		if (p.getCodigo() != null) {
			nodoConcepto.setAttribute("NoIdentificacion", limpiar(p.getCodigo()));
		}
		nodoConcepto.setAttribute("Cantidad", cantFormater.format(p.getCantidad()));
		nodoConcepto.setAttribute("ClaveUnidad", limpiar(p.getMedidaSat()));
		if (p.getMedida() != null) {
			nodoConcepto.setAttribute("Unidad", limpiar(p.getMedida()));
		}
		// Pipes are replaced because | separates fields in the cadena original.
		nodoConcepto.setAttribute("Descripcion", p.getDescripcion().replace("|", "-"));
		nodoConcepto.setAttribute("ValorUnitario", partsFormater.format(p.getImpUnit()));
		nodoConcepto.setAttribute("Importe", partsFormater.format(p.getImpTot()));

		// A null or zero discount writes nothing. Otherwise descuento grows by the formatted text,
		// so 1.005 printed as "1.01" adds 1.01.
		if ((p.getDescuento() != null) && (p.getDescuento() > 0d)) {
			nodoConcepto.setAttribute("Descuento", partsFormater.format(p.getDescuento()));
			descuento += new Double(partsFormater.format(p.getDescuento()));
		}

		// getImpuestos() must not be null. An empty list gives ObjetoImp "01" and no Impuestos
		// child.
		if (p.getImpuestos().size() > 0) {
			nodoConcepto.setAttribute("ObjetoImp", "02");
			Element impuestos = xmlDoc.createElement(domainPrefix + "Impuestos");
			nodoConcepto.appendChild(impuestos);
			Element impRetElement = xmlDoc.createElement(domainPrefix + "Retenciones");
			Element impTrasElement = xmlDoc.createElement(domainPrefix + "Traslados");
			Integer numTrasladados = 0;
			Integer numRetenidos = 0;
			for (ImpuestoCfdi imp : p.getImpuestos()) {
				Element nodoImpuesto;
				if (imp.getTipo() == ImpuestoCfdi.TIPO_RETENCION) {
					nodoImpuesto = xmlDoc.createElement(domainPrefix + "Retencion");
					impRetElement.appendChild(nodoImpuesto);
					numRetenidos++;
				} else {
					nodoImpuesto = xmlDoc.createElement(domainPrefix + "Traslado");
					impTrasElement.appendChild(nodoImpuesto);
					numTrasladados++;
				}
				// Concept taxes print the unrounded doubles with six decimals, while
				// crearImpuestos rounds them to decimales first.
				nodoImpuesto.setAttribute("Base", cfdiNumFormat6.format(imp.getBase()));
				nodoImpuesto.setAttribute("Impuesto", imp.getImpuesto());
				nodoImpuesto.setAttribute("TipoFactor", imp.getTipoFactor());
				nodoImpuesto.setAttribute("TasaOCuota", cfdiNumFormat6.format(imp.getTasaCuota()));
				nodoImpuesto.setAttribute("Importe", cfdiNumFormat6.format(imp.getImporte()));
			}
			// At concept level Traslados comes before Retenciones.
			if (numTrasladados > 0) impuestos.appendChild(impTrasElement);
			if (numRetenidos > 0) impuestos.appendChild(impRetElement);
		} else {
			nodoConcepto.setAttribute("ObjetoImp", "01");
		}

		// Every tax of the line, retention or transfer, is passed on. Local taxes are passed on
		// too, though they get no node inside the Concepto.
		partidas.add(p);
		for (ImpuestoCfdi i : p.getImpuestos()) addImpuesto(i);
		for (ImpuestoCfdi i : p.getImpuestosLocales()) addImpuestoLocal(i);
	}
}
