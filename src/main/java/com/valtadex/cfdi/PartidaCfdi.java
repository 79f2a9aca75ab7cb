/*
 * Holds the data of one invoice line: the constructor sets eight scalar values, and
 * agregarImpuestoTrasladado appends transferred taxes to the line's list. Cfdi40.agregarPartida
 * reads these getters to write the Concepto element, then copies each tax into the invoice's
 * totals.
 */
package com.valtadex.cfdi;

import java.util.ArrayList;
import java.util.List;

/**
 * One Concepto line. medida and codigo may be null (Unidad and NoIdentificacion are then left
 * out); descuento may be null. getImpuestos and getImpuestosLocales return the lists themselves,
 * never null.
 */
public class PartidaCfdi {

	private Double cantidad;
	private String medida;
	private String medidaSat;
	private String codigo;
	private String codigoSat;
	private String descripcion;
	private Double impUnit;
	private Double descuento;
	private String pedimento;
	private String predial;

	/**
	 * Both lists are created here and handed out directly by their getters, so a caller that
	 * changes a returned list changes this line.
	 */
	private List<ImpuestoCfdi> impuestos = new ArrayList<ImpuestoCfdi>();
	private List<ImpuestoCfdi> impuestosLocales = new ArrayList<ImpuestoCfdi>();

	public PartidaCfdi(Double cantidad, String medida, String medidaSat, String codigo, String codigoSat,
			String descripcion, Double impUnit, Double descuento) {
		this.cantidad = cantidad;
		this.medida = medida;
		this.medidaSat = medidaSat;
		this.codigo = codigo;
		this.codigoSat = codigoSat;
		this.descripcion = descripcion;
		this.impUnit = impUnit;
		this.descuento = descuento;
	}

	/**
	 * Cantidad times the unit value, unrounded.
	 */
	public Double getImpTot() {
		// Unboxing throws NullPointerException if cantidad or impUnit is null. Example: 3 × 12.5 =
		// 37.5, but 3 × 0.1 gives 0.30000000000000004, so formatting is left to the caller.
		return cantidad * impUnit;
	}

	public void agregarImpuestoTrasladado(Double base, String impuesto, String tipoFactor, Double tasa, Double importe) {
		// The type is always TIPO_TRASLADO here, and the rate is a fraction (0.16 for 16 %). Taxes
		// keep their insertion order, and duplicates are kept.
		impuestos.add(new ImpuestoCfdi(ImpuestoCfdi.TIPO_TRASLADO, base, impuesto, tipoFactor, tasa, importe));
	}

	public Double getCantidad() {
		return cantidad;
	}
	public String getMedida() {
		return medida;
	}
	public String getMedidaSat() {
		return medidaSat;
	}
	public String getCodigo() {
		return codigo;
	}
	public String getCodigoSat() {
		return codigoSat;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public Double getImpUnit() {
		return impUnit;
	}
	public Double getDescuento() {
		return descuento;
	}
	public String getPedimento() {
		return pedimento;
	}
	public String getPredial() {
		return predial;
	}
	public List<ImpuestoCfdi> getImpuestos() {
		return impuestos;
	}
	public List<ImpuestoCfdi> getImpuestosLocales() {
		return impuestosLocales;
	}
}
