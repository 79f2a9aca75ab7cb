package com.valtadex.cfdi.v40;

import com.valtadex.cfdi.ImpuestoCfdi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One payment of a Pagos 2.0 complement, for CfdiP40.setComplementoPago. The related documents
 * and their taxes are added to the lists that getDocumentos and DoctoRelacionado.getImpuestos
 * return. getImpuestos holds the payment-level taxes, which setComplementoPago fills through
 * addImpuesto.
 */
public class CompPago40 {

	private Date fechaPago;
	private String formaDePagoP;
	private String monedaP;
	private Double tipoCambioP;
	private Double monto;
	private String numOperacion;
	private String rfcEmisorCtaOrd;
	private String nomBancoOrdExt;
	private String ctaOrdenante;
	private String rfcEmisorCtaBen;
	private String ctaBeneficiario;
	private String tipoCadPago;
	private String certPago;
	private String cadPago;
	private String selloPago;

	private List<DoctoRelacionado> documentos = new ArrayList<DoctoRelacionado>();
	private List<ImpuestoCfdi> impuestos = new ArrayList<ImpuestoCfdi>();

	public CompPago40(Date fechaPago, String formaDePagoP, String monedaP, Double monto) {
		this.fechaPago = fechaPago;
		this.formaDePagoP = formaDePagoP;
		this.monedaP = monedaP;
		this.monto = monto;
	}

	/**
	 * Keeps one entry per impuesto, tipo and tasaCuota: a matching entry absorbs base and
	 * importe. A first entry is stored as a copy, so the document's own tax is never changed.
	 */
	public void addImpuesto(ImpuestoCfdi imp) {
		for (ImpuestoCfdi i : impuestos) {
			if (i.getImpuesto().equals(imp.getImpuesto()) && i.getTipo().equals(imp.getTipo())
					&& i.getTasaCuota().equals(imp.getTasaCuota())) {
				i.setBase(i.getBase() + imp.getBase());
				i.setImporte(i.getImporte() + imp.getImporte());
				return;
			}
		}
		impuestos.add(new ImpuestoCfdi(imp.getTipo(), imp.getBase(), imp.getImpuesto(), imp.getTipoFactor(),
				imp.getTasaCuota(), imp.getImporte()));
	}

	public List<DoctoRelacionado> getDocumentos() {
		return documentos;
	}
	public List<ImpuestoCfdi> getImpuestos() {
		return impuestos;
	}

	public Date getFechaPago() {
		return fechaPago;
	}
	public String getFormaDePagoP() {
		return formaDePagoP;
	}
	public String getMonedaP() {
		return monedaP;
	}
	public Double getMonto() {
		return monto;
	}
	public Double getTipoCambioP() {
		return tipoCambioP;
	}
	public String getNumOperacion() {
		return numOperacion;
	}
	public String getRfcEmisorCtaOrd() {
		return rfcEmisorCtaOrd;
	}
	public String getNomBancoOrdExt() {
		return nomBancoOrdExt;
	}
	public String getCtaOrdenante() {
		return ctaOrdenante;
	}
	public String getRfcEmisorCtaBen() {
		return rfcEmisorCtaBen;
	}
	public String getCtaBeneficiario() {
		return ctaBeneficiario;
	}
	public String getTipoCadPago() {
		return tipoCadPago;
	}
	public String getCertPago() {
		return certPago;
	}
	public String getCadPago() {
		return cadPago;
	}
	public String getSelloPago() {
		return selloPago;
	}

	/**
	 * A document paid, wholly or in part, by this payment. serie may be null; its taxes go in the
	 * list getImpuestos returns.
	 */
	public static class DoctoRelacionado {

		private String idDocumento;
		private String serie;
		private String folio;
		private String monedaDR;
		private Double tipoCambioDR;
		private Integer numParcialidad;
		private Double impSaldoAnt;
		private Double impPagado;
		private Double impSaldoInsoluto;

		private List<ImpuestoCfdi> impuestos = new ArrayList<ImpuestoCfdi>();

		public DoctoRelacionado(String idDocumento, String serie, String folio, String monedaDR, Integer numParcialidad,
				Double impSaldoAnt, Double impPagado, Double impSaldoInsoluto) {
			this.idDocumento = idDocumento;
			this.serie = serie;
			this.folio = folio;
			this.monedaDR = monedaDR;
			this.numParcialidad = numParcialidad;
			this.impSaldoAnt = impSaldoAnt;
			this.impPagado = impPagado;
			this.impSaldoInsoluto = impSaldoInsoluto;
		}

		public String getIdDocumento() {
			return idDocumento;
		}
		public String getSerie() {
			return serie;
		}
		public String getFolio() {
			return folio;
		}
		public String getMonedaDR() {
			return monedaDR;
		}
		public Double getTipoCambioDR() {
			return tipoCambioDR;
		}
		public Integer getNumParcialidad() {
			return numParcialidad;
		}
		public Double getImpSaldoAnt() {
			return impSaldoAnt;
		}
		public Double getImpPagado() {
			return impPagado;
		}
		public Double getImpSaldoInsoluto() {
			return impSaldoInsoluto;
		}
		public List<ImpuestoCfdi> getImpuestos() {
			return impuestos;
		}
	}
}
