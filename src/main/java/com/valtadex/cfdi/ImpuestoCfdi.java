package com.valtadex.cfdi;

/**
 * One tax of a concept or of a related payment document. The rate is a fraction (0.16 for 16 %).
 * getTipo() returns an Integer and the type constants are int, so both
 * getTipo() == TIPO_RETENCION and getTipo().equals(other.getTipo()) compare values.
 */
public class ImpuestoCfdi {

	public static final int TIPO_TRASLADO = 1;
	public static final int TIPO_RETENCION = 2;

	public static final String IVA = "002";
	public static final String TASA = "Tasa";

	private Integer tipo;
	private Double base;
	private String impuesto;
	private String tipoFactor;
	private Double tasaCuota;
	private Double importe;

	public ImpuestoCfdi(Integer tipo, Double base, String impuesto, String tipoFactor, Double tasaCuota, Double importe) {
		this.tipo = tipo;
		this.base = base;
		this.impuesto = impuesto;
		this.tipoFactor = tipoFactor;
		this.tasaCuota = tasaCuota;
		this.importe = importe;
	}

	public Integer getTipo() {
		return tipo;
	}
	public Double getBase() {
		return base;
	}
	public void setBase(Double base) {
		this.base = base;
	}
	public String getImpuesto() {
		return impuesto;
	}
	public String getTipoFactor() {
		return tipoFactor;
	}
	public Double getTasaCuota() {
		return tasaCuota;
	}
	public Double getImporte() {
		return importe;
	}
	public void setImporte(Double importe) {
		this.importe = importe;
	}
}
