/*
 * Builds a payroll-type CFDI 4.0 XML document by extending Cfdi40 with a nomina12 Complemento. The
 * constructor marks the Comprobante as type "N" and declares the nomina12 namespace and schema
 * location. It also creates the empty Complemento/Nomina nodes and sets a default payment method,
 * currency, export code and date. setComplemento then fills Nomina from a ComplementoNominaCfdi in
 * a fixed order: Nomina attributes, Emisor, Receptor, Percepciones, Deducciones, OtrosPagos and
 * Incapacidades. It finishes by adding one concept line whose amount and discount come from those
 * totals. AgregarSubsidio appends a zero-valued subsidy other-payment to the same Nomina node.
 */
package com.valtadex.cfdi.v40;

import com.valtadex.LbsJson;
import com.valtadex.LibTools;
import com.valtadex.cfdi.ComplementoNominaCfdi;
import com.valtadex.cfdi.PartidaCfdi;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Keeps the payroll DOM nodes as fields so that setComplemento and AgregarSubsidio attach their
 * children to the same Nomina node the constructor created.
 */
public class CfdiN40 extends Cfdi40 {
	
	Element nodoComplemento;
	Element nodoNomina;
	Element elementEmisor;
	Element elementReceptor;
	/**
	 * This is a field rather than a local, so the first Incapacidad built on this instance is
	 * kept. Later percepciones, deducciones or calls find it non-null and leave it unchanged.
	 */
	Element elementIncapacidad;
	/**
	 * Prepended to every payroll element name so the element falls in the nomina12 namespace the
	 * constructor declares.
	 */
	String nominaPrefix="nomina12:";
	
	public CfdiN40() {
		nodoComprobante.setAttribute("TipoDeComprobante","N");
		nodoComprobante.setAttribute("xmlns:nomina12","http://www.sat.gob.mx/nomina12");
		// Appends to, rather than replaces, the schemaLocation the parent already set, so both
		// schema pairs stay listed.
		nodoComprobante.setAttribute("xsi:schemaLocation", nodoComprobante.getAttribute("xsi:schemaLocation")+" http://www.sat.gob.mx/nomina12 http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina12.xsd");

		nodoComplemento= xmlDoc.createElement(domainPrefix+"Complemento");
		nodoComprobante.appendChild(nodoComplemento);
		
		nodoNomina= xmlDoc.createElement(nominaPrefix+"Nomina");
		nodoComplemento.appendChild(nodoNomina);
		nodoNomina.setAttribute("Version","1.2");
		// Partida amounts and quantities use the CFDI number and integer formats. This applies to
		// the single line added at the end of setComplemento.
		partsFormater=cfdiNumFormat;
		cantFormater=cfdiIntFormat;
		setMetodoPago("PUE");
		setMoneda("MXN");
		setExportacion("01");
		setFecha(LibTools.getNow());
	}

	/**
	 * Attaches everything under the nodoNomina built by the constructor. Each call also adds a new
	 * concept line through agregarPartida.
	 */
	public void setComplemento(ComplementoNominaCfdi c) {
		// Dates are rendered as yyyy-MM-dd in the Mexico City zone, so the calendar day shown is
		// the local one in that zone.
		SimpleDateFormat dformatNomina = (SimpleDateFormat) DateFormat.getDateInstance();
		dformatNomina.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
        dformatNomina.applyPattern("yyyy-MM-dd");
		
		// Three fixed decimals for the days paid, e.g. 15 becomes "15.000".
		NumberFormat numformatNomina = NumberFormat.getNumberInstance();
		numformatNomina.setMinimumFractionDigits(3);
		numformatNomina.setMaximumFractionDigits(3);

		// Pads catalogue codes to at least two digits, e.g. 2 becomes "02".
		NumberFormat dosDigitosFormat = NumberFormat.getNumberInstance();
		dosDigitosFormat.setMinimumIntegerDigits(2);

		// Set only when a non-empty RegistroPatronal is given. It gates the Receptor's
		// social-security number, start date, seniority, job risk and integrated daily salary.
		Boolean regPatronal = false;

		// Two decimals with no grouping separator, e.g. 1234.5 becomes "1234.50". Used for the
		// monetary amounts in the complement.
		NumberFormat numformat = NumberFormat.getNumberInstance();
		numformat.setMinimumFractionDigits(2);
		numformat.setMaximumFractionDigits(2);
		numformat.setGroupingUsed(false);

		nodoNomina.setAttribute("TipoNomina", c.getTipoNomina()); 
		nodoNomina.setAttribute("FechaPago", dformatNomina.format(c.getFechaPago()) ); 
		nodoNomina.setAttribute("FechaInicialPago", dformatNomina.format(c.getFechaInicialPago())); 
		nodoNomina.setAttribute("FechaFinalPago", dformatNomina.format(c.getFechaFinalPago())); 
		nodoNomina.setAttribute("NumDiasPagados", numformatNomina.format(c.getNumDiasPagados())); 
		// The total is written only when positive. The OtrosPagos block below may set TotalOtrosPagos again.
		if (c.getTotalPercepciones()!=null && c.getTotalPercepciones()>0) {
			nodoNomina.setAttribute("TotalPercepciones", numformat.format(c.getTotalPercepciones())); 
		}
		if (c.getTotalOtrosPagos()!=null && c.getTotalOtrosPagos()>0) {
			nodoNomina.setAttribute("TotalOtrosPagos", numformat.format(c.getTotalOtrosPagos())); 
		}
			
		elementEmisor= xmlDoc.createElement(nominaPrefix+"Emisor");
		// Curp and RegistroPatronal are written only when non-empty, and both pass through
		// limpiarRfc first.
		if (c.getCurpEmisor()!=null && !c.getCurpEmisor().isEmpty()) {
			elementEmisor.setAttribute("Curp", limpiarRfc(c.getCurpEmisor()));
		}
		if (c.getRegistroPatronal()!=null && !c.getRegistroPatronal().isEmpty()) {
			elementEmisor.setAttribute("RegistroPatronal", limpiarRfc(c.getRegistroPatronal()));
			regPatronal=true;
		}
		// The EntidadSNCF child is added whenever an origin is given, whatever its value.
		if (c.getSncf()!=null) {
			Element elementEntidadSNCF= xmlDoc.createElement(nominaPrefix+"EntidadSNCF");
			elementEntidadSNCF.setAttribute("OrigenRecurso", c.getSncf());
			if (elementEntidadSNCF.getAttribute("OrigenRecurso").equals("IM")) {
				// With origin "IM", the own-resource amount is half of percepciones plus otros
				// pagos, a null total counting as 0. For example, 1000 + 200 gives 600.00.
				elementEntidadSNCF.setAttribute("MontoRecursoPropio", numformat.format(((c.getTotalPercepciones()!=null?c.getTotalPercepciones():0)+(c.getTotalOtrosPagos()!=null?c.getTotalOtrosPagos():0))/2));
			}
			elementEmisor.appendChild(elementEntidadSNCF);
		}
		nodoNomina.appendChild(elementEmisor);

		elementReceptor= xmlDoc.createElement(nominaPrefix+"Receptor");
		// Curp, TipoRegimen, NumEmpleado and ClaveEntFed are written unconditionally; the other
		// Receptor attributes depend on null or empty checks.
		elementReceptor.setAttribute("Curp", limpiarRfc(c.getCurpReceptor()));
		if (c.getNumSeguridadSocial()!=null && c.getNumSeguridadSocial().length()!=0 && regPatronal ) {
			elementReceptor.setAttribute("NumSeguridadSocial", limpiarRfc(c.getNumSeguridadSocial()));
		}
		if (c.getFechaInicioRelLaboral()!=null && regPatronal ) {
			elementReceptor.setAttribute("FechaInicioRelLaboral", dformatNomina.format(c.getFechaInicioRelLaboral()));
		}
		if (c.getAntiguedad()!=null && regPatronal) {
			elementReceptor.setAttribute("Antigüedad", c.getAntiguedad());
		}
		if (c.getTipoContrato()!=null ) {
			elementReceptor.setAttribute("TipoContrato", dosDigitosFormat.format(c.getTipoContrato()));
		}
		// Sindicalizado appears only when the value is true; false and null both omit it.
		if (c.getSindicalizado()!= null && c.getSindicalizado()) {
			elementReceptor.setAttribute("Sindicalizado", "Sí");
		}
		if (c.getTipoJornada()!=null) {
			elementReceptor.setAttribute("TipoJornada", dosDigitosFormat.format(c.getTipoJornada()));
		}
		elementReceptor.setAttribute("TipoRegimen", dosDigitosFormat.format(c.getTipoRegimen()));
		elementReceptor.setAttribute("NumEmpleado", c.getNumEmpleado().toString());
		if (c.getDepartamento() != null) {
			elementReceptor.setAttribute("Departamento" , c.getDepartamento());
		}
		if (c.getPuesto()!=null && c.getPuesto().length()>0) {
			elementReceptor.setAttribute("Puesto", c.getPuesto());
		}
		if (c.getRiesgoPuesto()!=null && regPatronal) {
			elementReceptor.setAttribute("RiesgoPuesto", c.getRiesgoPuesto());
		}
		if (c.getPeriodicidadPago()!=null) {
			elementReceptor.setAttribute("PeriodicidadPago", dosDigitosFormat.format(c.getPeriodicidadPago()));
		}
		if (c.getBanco()!=null) {
			elementReceptor.setAttribute("Banco", c.getBanco());
		}
		if (c.getCuentaBancaria()!=null && c.getCuentaBancaria().length()!=0) {
			elementReceptor.setAttribute("CuentaBancaria", c.getCuentaBancaria());
		}
		if (c.getSbc()!=null) {
			elementReceptor.setAttribute("SalarioBaseCotApor", numformat.format(c.getSbc()));
		}
		if (c.getSalarioDiarioIntegrado()!=null && regPatronal ) {
			elementReceptor.setAttribute("SalarioDiarioIntegrado", numformat.format(c.getSalarioDiarioIntegrado()));
		}
		elementReceptor.setAttribute("ClaveEntFed", c.getClaveEntidadFed());
		nodoNomina.appendChild(elementReceptor);
		
		// The Percepciones node is always created and appended, even when no percepcion qualifies.
		// TotalGravado and TotalExento are written unconditionally.
		Element elementPercepciones= xmlDoc.createElement(nominaPrefix+"Percepciones");
		if (c.getTotalSueldos()!=null && c.getTotalSueldos()>0) {
			elementPercepciones.setAttribute("TotalSueldos", numformat.format(c.getTotalSueldos())); 
		}
		if (c.getTotalSeparacionIndemnizacion()!=null && c.getTotalSeparacionIndemnizacion()>0) {
			elementPercepciones.setAttribute("TotalSeparacionIndemnizacion", numformat.format(c.getTotalSeparacionIndemnizacion()));
		}
		if (c.getTotalJubilacionPensionRetiro()!=null && c.getTotalJubilacionPensionRetiro()>0) {
			elementPercepciones.setAttribute("TotalJubilacionPensionRetiro", numformat.format(c.getTotalJubilacionPensionRetiro()));
		}
		elementPercepciones.setAttribute("TotalGravado",numformat.format(c.getTotalGravado()));
		elementPercepciones.setAttribute("TotalExento", numformat.format(c.getTotalExento())); 
		
		// Three-digit codes, e.g. 1 becomes "001", used for TipoPercepcion, TipoDeduccion,
		// TipoOtroPago and Clave.
		NumberFormat claveFormat= new DecimalFormat("000");
		Element elementIndem=null;
		Element elementJub=null;
		Element elementAcciones=null;
		Element elementExtras=null;
		// Only percepciones carrying a tipoSAT become Percepcion entries here. Those with
		// tipoSATOtro are picked up by the OtrosPagos loop further down.
		for (LbsJson per: c.getPercepciones()) {
			if (per.get("percepcion.tipoSAT")!=null) {
				Element percepcion= xmlDoc.createElement(nominaPrefix+"Percepcion");
				percepcion.setAttribute("TipoPercepcion", claveFormat.format(per.getInteger("percepcion.tipoSAT.claveSAT")));
				percepcion.setAttribute("Clave", claveFormat.format(per.getId("percepcion")));
				percepcion.setAttribute("Concepto", per.getString("percepcion.concepto"));
				percepcion.setAttribute("ImporteGravado", numformat.format(per.getDouble("importeGravado")));
				percepcion.setAttribute("ImporteExento", numformat.format(per.getDouble("importeExento")));
				elementPercepciones.appendChild(percepcion);
				// Overtime rounds days and hours to whole numbers with Math.round, so 2.5 becomes
				// 3. It also prefixes the hour type with "0", so 1 becomes "01". Each overtime
				// percepcion gets its own HorasExtra child.
				if (per.getId("percepcion.tipoSAT.claveSAT")==19) {
					elementExtras= xmlDoc.createElement(nominaPrefix+"HorasExtra");
					elementExtras.setAttribute("Dias", new Long(Math.round(per.getDouble("diasExtras"))).toString());
					elementExtras.setAttribute("TipoHoras", "0"+per.getId("tipoExtras"));
					elementExtras.setAttribute("HorasExtra", new Long(Math.round(per.getDouble("horasExtra"))).toString());
					elementExtras.setAttribute("ImportePagado", numformat.format(per.getDouble("importeTotal")));
					percepcion.appendChild(elementExtras);
				}
				if (per.getId("percepcion.tipoSAT.claveSAT")==45) {
					elementAcciones= xmlDoc.createElement(nominaPrefix+"AccionesOTitulos");
					elementAcciones.setAttribute("ValorMercado", numformat.format(per.getDouble("accValorMercado")));
					elementAcciones.setAttribute("PrecioAlOtorgarse", numformat.format(per.getDouble("accPrecioOtorgarse")));
					percepcion.appendChild(elementAcciones);
				}
				// Codes 22, 23 and 25 share one SeparacionIndemnizacion node, built from the first
				// of them. Its detail keys are suffixed with that code, e.g. "separacionAnos22",
				// while TotalPagado comes from the complement total.
				if (per.getId("percepcion.tipoSAT.claveSAT")==22 || per.getId("percepcion.tipoSAT.claveSAT")==23 || per.getId("percepcion.tipoSAT.claveSAT")==25) {
					if (elementIndem==null) {
						elementIndem= xmlDoc.createElement(nominaPrefix+"SeparacionIndemnizacion");
						elementIndem.setAttribute("TotalPagado", numformat.format(c.getTotalSeparacionIndemnizacion()));
						elementIndem.setAttribute("NumAñosServicio", per.getInteger("separacionAnos"+per.getId("percepcion.tipoSAT.claveSAT").toString()).toString());
						elementIndem.setAttribute("UltimoSueldoMensOrd", numformat.format(per.getDouble("separacionUltimoSueldo"+per.getId("percepcion.tipoSAT.claveSAT").toString())));
						elementIndem.setAttribute("IngresoAcumulable", numformat.format(per.getDouble("separacionAcumulable"+per.getId("percepcion.tipoSAT.claveSAT").toString())));
						elementIndem.setAttribute("IngresoNoAcumulable", numformat.format(per.getDouble("separacionNoAcumulable"+per.getId("percepcion.tipoSAT.claveSAT").toString())));
					}
				}
				// Codes 39 and 44 share one JubilacionPensionRetiro node. Each matching percepcion
				// overwrites the attributes it sets, so the last one seen wins for
				// IngresoAcumulable and IngresoNoAcumulable.
				if (per.getId("percepcion.tipoSAT.claveSAT")==39) {
					if (elementJub == null) {
						elementJub= xmlDoc.createElement(nominaPrefix+"JubilacionPensionRetiro");
					}
					elementJub.setAttribute("TotalUnaExhibicion", numformat.format(c.getTotalJubilacionPensionRetiro()));
					elementJub.setAttribute("IngresoAcumulable", numformat.format(per.getDouble("jubAcumulable39")));
					elementJub.setAttribute("IngresoNoAcumulable", numformat.format(per.getDouble("jubNoAcumulable39")));
				}
				if (per.getId("percepcion.tipoSAT.claveSAT")==44) {
					if (elementJub == null) {
						elementJub= xmlDoc.createElement(nominaPrefix+"JubilacionPensionRetiro");
					}
					elementJub.setAttribute("TotalParcialidad", numformat.format(c.getTotalJubilacionPensionRetiro()));
					elementJub.setAttribute("MontoDiario", numformat.format(per.getDouble("jubMontoDiario44")));
					elementJub.setAttribute("IngresoAcumulable", numformat.format(per.getDouble("jubAcumulable44")));
					elementJub.setAttribute("IngresoNoAcumulable", numformat.format(per.getDouble("jubNoAcumulable44")));
				}
				// The Incapacidad is stored now but attached only after OtrosPagos, inside an
				// Incapacidades wrapper. "0" is prefixed to the type code.
				if (per.getId("percepcion.tipoSAT.claveSAT")==14 && elementIncapacidad == null) {
					elementIncapacidad= xmlDoc.createElement(nominaPrefix+"Incapacidad");
					elementIncapacidad.setAttribute("DiasIncapacidad", per.getInteger("diasIncapacidad").toString());
					elementIncapacidad.setAttribute("TipoIncapacidad", "0"+per.get("tipoIncapacidad.claveSAT").toString());
					elementIncapacidad.setAttribute("ImporteMonetario", numformat.format(per.getDouble("importeTotal")));
				} 
				
			}
		}
		// These detail nodes go after all Percepcion children, with retirement placed before
		// severance.
		if (elementJub!=null) {
			elementPercepciones.appendChild(elementJub);
		}
		if (elementIndem!=null) {
			elementPercepciones.appendChild(elementIndem);
		}
		nodoNomina.appendChild(elementPercepciones);

		Element elementDeducciones=null;
		// Deducciones exists only when the complement total is positive. The loop below uses the
		// same test, so elementDeducciones is non-null whenever something is appended to it.
		if (c.getTotalDeducciones()!=null && c.getTotalDeducciones()>0) {
			elementDeducciones= xmlDoc.createElement(nominaPrefix+"Deducciones");
		}
			
		// Running sums split by deduction code: code 2 goes to taxes withheld, and every other
		// code goes to other deductions.
		Double TotalOtrasDeducciones=0.0;
		Double TotalImpuestosRetenidos=0.0;

		if ((c.getTotalDeducciones()!=null) && (c.getTotalDeducciones()>0)) {
			for (LbsJson ded:c.getDeducciones()) {
				Element deduccion= xmlDoc.createElement(nominaPrefix+"Deduccion");
				deduccion.setAttribute("TipoDeduccion", claveFormat.format(ded.getInteger("deduccion.tipoSAT.claveSAT")));
				deduccion.setAttribute("Clave", claveFormat.format(ded.getId("deduccion")));
				deduccion.setAttribute("Concepto", ded.getString("deduccion.concepto"));
				deduccion.setAttribute("Importe", numformat.format(ded.getDouble("importeTotal")));
				elementDeducciones.appendChild(deduccion);
				if (ded.getInteger("deduccion.tipoSAT.claveSAT")==2) {
					// Each amount is formatted to two decimals and parsed back before adding, so
					// the sums match the printed amounts. For example, 100.004 and 50.006 are
					// added as 100.00 + 50.01.
					TotalImpuestosRetenidos+=new Double(numformat.format(ded.getDouble("importeTotal")));
				} else {
					TotalOtrasDeducciones+=new Double(numformat.format(ded.getDouble("importeTotal")));
				}
				// A deduction with code 6 can supply the Incapacidad only when no percepcion with
				// code 14 already did.
				if (ded.getId("deduccion.tipoSAT.claveSAT")==6 && elementIncapacidad == null) {
					elementIncapacidad= xmlDoc.createElement(nominaPrefix+"Incapacidad");
					elementIncapacidad.setAttribute("DiasIncapacidad", ded.getInteger("diasIncapacidad").toString());
					elementIncapacidad.setAttribute("TipoIncapacidad", "0"+ded.get("tipoIncapacidad.claveSAT").toString());
					elementIncapacidad.setAttribute("ImporteMonetario", numformat.format(ded.getDouble("importeTotal")));
				} 
			}
		}

		if (c.getTotalDeducciones()!=null && c.getTotalDeducciones()>0) {
			Double totalOtras=0.0;
			Double totalImp=0.0;
			// Each subtotal is written only when positive, and the reparsed two-decimal values
			// feed TotalDeducciones.
			if (TotalOtrasDeducciones>0) {
				elementDeducciones.setAttribute("TotalOtrasDeducciones", numformat.format(TotalOtrasDeducciones));
				totalOtras=new Double(numformat.format(TotalOtrasDeducciones));
			}
			if (TotalImpuestosRetenidos>0) {
				elementDeducciones.setAttribute("TotalImpuestosRetenidos", numformat.format(TotalImpuestosRetenidos));
				totalImp=new Double(numformat.format(TotalImpuestosRetenidos));
			}

			// TotalDeducciones is recomputed from the deduction lines rather than copied from the
			// complement. For example, taxes 150.00 plus other deductions 50.00 gives "200.00".
			nodoNomina.setAttribute("TotalDeducciones", numformat.format(totalOtras+totalImp));
		}  
		if (elementDeducciones!=null) {
			nodoNomina.appendChild(elementDeducciones);
		}
		

		Element elementOtrosPagos = null;
		for (LbsJson per: c.getPercepciones()) {
			// Second pass over the same percepciones: each one with tipoSATOtro becomes an
			// OtroPago, and the OtrosPagos container is created on the first.
			if (per.get("percepcion.tipoSATOtro")!=null) {
				if (elementOtrosPagos==null) {
					elementOtrosPagos= xmlDoc.createElement(nominaPrefix+"OtrosPagos");
				}
				Element otroPago= xmlDoc.createElement(nominaPrefix+"OtroPago");
				otroPago.setAttribute("TipoOtroPago", claveFormat.format(per.getInteger("percepcion.tipoSATOtro.claveSAT")));
				otroPago.setAttribute("Clave", claveFormat.format(per.getId("percepcion")));
				otroPago.setAttribute("Concepto", per.getString("percepcion.concepto"));
				otroPago.setAttribute("Importe", numformat.format(per.getDouble("importeTotal")));
				elementOtrosPagos.appendChild(otroPago);
				// Other-payment code 2 gets a SubsidioAlEmpleo child. Its SubsidioCausado is the
				// complement's value or, when that is null, the line's own importeTotal.
				if (per.getId("percepcion.tipoSATOtro.claveSAT")==2) {
					Element elementSubsidio= xmlDoc.createElement(nominaPrefix+"SubsidioAlEmpleo");
					if (c.getSubsidioCausado()!=null) {
						elementSubsidio.setAttribute("SubsidioCausado", numformat.format(c.getSubsidioCausado()));
					} else {
						elementSubsidio.setAttribute("SubsidioCausado", numformat.format(per.getDouble("importeTotal")));
					}
					otroPago.appendChild(elementSubsidio);
				}
				// Other-payment code 4 gets a CompensacionSaldosAFavor child, filled from the
				// line's afavor keys.
				if (per.getId("percepcion.tipoSATOtro.claveSAT")==4) {
					Element elementSubsidio= xmlDoc.createElement(nominaPrefix+"CompensacionSaldosAFavor");
					elementSubsidio.setAttribute("SaldoAFavor", numformat.format(per.getDouble("afavorSaldo")));
					elementSubsidio.setAttribute("Año", per.getInteger("afavorAno").toString());
					elementSubsidio.setAttribute("RemanenteSalFav", numformat.format(per.getDouble("afavorRemanente")));
					otroPago.appendChild(elementSubsidio);
				}
			}
		}

		if (elementOtrosPagos!=null) {
			nodoNomina.appendChild(elementOtrosPagos);
			// Replaces any TotalOtrosPagos set earlier. It is written whenever at least one
			// OtroPago exists, even if the complement total is not positive.
			nodoNomina.setAttribute("TotalOtrosPagos", numformat.format(c.getTotalOtrosPagos()));
		}
		
		// The wrapper holds at most one Incapacidad.
		if (elementIncapacidad!=null) {
			Element incapacidades= xmlDoc.createElement(nominaPrefix+"Incapacidades");
			incapacidades.appendChild(elementIncapacidad);
			nodoNomina.appendChild(incapacidades);
		}
		
		// Adds the single concept line with quantity 1 and an importe equal to percepciones plus
		// otros pagos, a null total counting as 0. The discount is read back from the
		// TotalDeducciones attribute, which DOM returns as "" when absent; the empty check turns
		// that into 0.0. For example, 1000 + 200 with deductions "150.00" gives 1200 and 150.0.
		agregarPartida(new PartidaCfdi(1D,null,"ACT", null, "84111505", "Pago de nómina",(c.getTotalPercepciones()!=null?c.getTotalPercepciones():0)+(c.getTotalOtrosPagos()!=null? c.getTotalOtrosPagos():0), nodoNomina.getAttribute("TotalDeducciones")!=null && !nodoNomina.getAttribute("TotalDeducciones").isEmpty()?new Double(nodoNomina.getAttribute("TotalDeducciones")):0.0));
	}

	
	/**
	 * Adds a zero-amount employment-subsidy other-payment. It reuses the OtrosPagos node found by
	 * path, or creates one with TotalOtrosPagos set to zero through cfdiNumFormat. An existing
	 * TotalOtrosPagos is left unchanged.
	 */
	public void AgregarSubsidio() {
		Element elementOtrosPagos=getElement("/Comprobante/Complemento/Nomina/OtrosPagos");
		// A new OtrosPagos is appended after whatever Nomina children already exist, so its
		// position depends on what was built before this call.
		if (elementOtrosPagos==null) {
			elementOtrosPagos= xmlDoc.createElement(nominaPrefix+"OtrosPagos");
			nodoNomina.appendChild(elementOtrosPagos);
			nodoNomina.setAttribute("TotalOtrosPagos", cfdiNumFormat.format(0.0));
		}
		Element otroPago= xmlDoc.createElement(nominaPrefix+"OtroPago");
		otroPago.setAttribute("TipoOtroPago", "002");
		otroPago.setAttribute("Clave", "003");
		otroPago.setAttribute("Concepto", "Subsidio para el empleo");
		otroPago.setAttribute("Importe", cfdiNumFormat.format(0.0));
		elementOtrosPagos.appendChild(otroPago);					
		// The SubsidioAlEmpleo child also records a zero SubsidioCausado.
		Element elementSubsidio= xmlDoc.createElement(nominaPrefix+"SubsidioAlEmpleo");
		elementSubsidio.setAttribute("SubsidioCausado", cfdiNumFormat.format(0.0));
		otroPago.appendChild(elementSubsidio);

	}

}
