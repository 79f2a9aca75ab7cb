/*
 * Builds the nómina 1.2 payroll complement of a CFDI 3.3 receipt as DOM elements under the
 * inherited comprobante node. The constructor sets the receipt-level attributes and creates the
 * empty Complemento/Nomina skeleton that the later methods write into. setComplemento fills Nomina
 * from a ComplementoNominaCfdi in a fixed order: Emisor, Receptor, Percepciones, Deducciones,
 * OtrosPagos and Incapacidades. It then adds one line item whose amounts come from the totals it
 * has just written. AgregarSubsidio can add a zero-valued subsidy OtroPago afterwards, reusing an
 * OtrosPagos node when one is found.
 */
package com.valtadex.cfdi.v33;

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

public class CfdiN33 extends Cfdi33 {

	/**
	 * Created by the constructor and appended to the comprobante node; it holds the Nomina node.
	 */
	Element nodoComplemento;
	/**
	 * Nomina node that setComplemento and AgregarSubsidio fill; the constructor creates it once
	 * with Version 1.2.
	 */
	Element nodoNomina;
	Element elementEmisor;
	Element elementReceptor;
	/**
	 * Single Incapacidad node shared by the percepción and deducción passes, so the first
	 * qualifying row of either kind wins; as an instance field, a node set by one setComplemento
	 * call is still there on a later call.
	 */
	Element elementIncapacidad;
	/**
	 * Prefix put before every payroll element name, matching the xmlns:nomina12 declaration made
	 * in the constructor.
	 */
	String nominaPrefix="nomina12:";	
	
	/**
	 * Runs after the parent constructor and uses the nodoComprobante and xmlDoc it has already set
	 * up; payment form, payment method, currency and date get fixed defaults here.
	 */
	public CfdiN33()	{
		
		nodoComprobante.setAttribute("TipoDeComprobante", "N");
		nodoComprobante.setAttribute("xmlns:nomina12", "http://www.sat.gob.mx/nomina12");
		nodoComprobante.setAttribute("xsi:schemaLocation", "http://www.sat.gob.mx/cfd/3 http://www.sat.gob.mx/sitio_internet/cfd/3/cfdv33.xsd http://www.sat.gob.mx/nomina12 http://www.sat.gob.mx/sitio_internet/cfd/nomina/nomina12.xsd");
		
		nodoComplemento=xmlDoc.createElement(domainPrefix+"Complemento");
		nodoComprobante.appendChild(nodoComplemento);
		
		nodoNomina=xmlDoc.createElement(nominaPrefix+"Nomina");
		nodoComplemento.appendChild(nodoNomina);
		nodoNomina.setAttribute("Version", "1.2");
		
		// Line-item amounts use the parent's decimal formatter and quantities use its integer
		// formatter.
		partsFormater=cfdiNumFormat;
		cantFormater=cfdiIntFormat;
		
		setFormaPago("99");
		setMetodoPago("PUE");
		setMoneda("MXN");
		setFecha(LibTools.getNow());
	}
	

	
	/**
	 * Each call appends new child nodes to the Nomina node built by the constructor. The payroll
	 * line item is added only at the end, because it reads TotalDeducciones back from Nomina and
	 * that attribute is set only in the deductions step.
	 */
	public void setComplemento(ComplementoNominaCfdi complemento) 
	{
			// Dates are written as year-month-day in the Mexico City time zone, so an instant near
			// midnight UTC lands on the Mexican calendar day.
			SimpleDateFormat dformatNomina=(SimpleDateFormat)DateFormat.getDateInstance();
			
			dformatNomina.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
			dformatNomina.applyPattern("yyyy-MM-dd");
			
			// Three fixed decimals for NumDiasPagados: 15 days becomes "15.000".
			NumberFormat numformatNomina=NumberFormat.getNumberInstance();
			numformatNomina.setMinimumFractionDigits(3);
			numformatNomina.setMaximumFractionDigits(3);
			
			// Pads catalogue codes to two digits: 2 becomes "02", and 10 stays "10".
			NumberFormat dosDigitosFormat=NumberFormat.getNumberInstance();
			dosDigitosFormat.setMinimumIntegerDigits(2);
			
			// Set only when a RegistroPatronal is written; several Receptor attributes below are
			// emitted only when it is true.
			Boolean regPatronal=false;
			
			// General amount format with two decimals and no thousands separator, so 1234.5
			// becomes "1234.50".
			NumberFormat numformat=NumberFormat.getNumberInstance();
			numformat.setMinimumFractionDigits(2);
			numformat.setMaximumFractionDigits(2);
			numformat.setGroupingUsed(false);
			
			nodoNomina.setAttribute("TipoNomina", complemento.getTipoNomina());
			nodoNomina.setAttribute("FechaPago", dformatNomina.format(complemento.getFechaPago()));
			nodoNomina.setAttribute("FechaInicialPago", dformatNomina.format(complemento.getFechaInicialPago()));
			nodoNomina.setAttribute("FechaFinalPago", dformatNomina.format(complemento.getFechaFinalPago()));
			nodoNomina.setAttribute("NumDiasPagados", numformatNomina.format(complemento.getNumDiasPagados()));
			
			// A null or zero total leaves the attribute out instead of writing 0.00.
			if (complemento.getTotalPercepciones()!=null && complemento.getTotalPercepciones()>0)
			 nodoNomina.setAttribute("TotalPercepciones", numformat.format(complemento.getTotalPercepciones()));
			
			// Written here from the complemento, and written again when an OtrosPagos node is
			// appended further down.
			if (complemento.getTotalOtrosPagos()!=null && complemento.getTotalOtrosPagos()>0)
			 nodoNomina.setAttribute("TotalOtrosPagos", numformat.format(complemento.getTotalOtrosPagos()));
			 	/**
			* Nodo Emisor	<nomina12.Emisor>
			*/
			elementEmisor=xmlDoc.createElement(nominaPrefix+"Emisor");
			
			if (complemento.getCurpEmisor() != null && ! complemento.getCurpEmisor().isEmpty())
				elementEmisor.setAttribute("Curp",limpiarRfc(complemento.getCurpEmisor()));
			
			if (complemento.getRegistroPatronal() != null && ! complemento.getRegistroPatronal().isEmpty())
			{	elementEmisor.setAttribute("RegistroPatronal", limpiarRfc(complemento.getRegistroPatronal()));
				regPatronal=true;
			}
			
			// EntidadSNCF is added whenever an origin code is present, whatever its value.
			if (complemento.getSncf()!=null)
			{
				Element elementEntidadSNCF=xmlDoc.createElement(nominaPrefix+"EntidadSNCF");
				// For origin "IM", the next step writes half of percepciones plus otros pagos,
				// with nulls counted as zero: 1000 and 200 give 1200/2 = "600.00".
				elementEntidadSNCF.setAttribute("OrigenRecurso", complemento.getSncf());
				
				/**
				 *ATRIBUTO Condicional para expresar el monto del recurso propio del
				 *ente público, utilizado  para el pago de nómina.
				 */
				if (elementEntidadSNCF.getAttribute("OrigenRecurso").equals("IM"))
					elementEntidadSNCF.setAttribute("MontoRecursoPropio", numformat.format(((complemento.getTotalPercepciones() !=null ? complemento.getTotalPercepciones():0D) + (complemento.getTotalOtrosPagos() != null ? complemento.getTotalOtrosPagos():0D))/2));
				
				elementEmisor.appendChild(elementEntidadSNCF);
			 }
			
			// Emisor is appended even when it ends up with no attributes or children.
			nodoNomina.appendChild(elementEmisor);
			
			/**
			 * nomina12.Receptor
			 */
			elementReceptor=xmlDoc.createElement(nominaPrefix+"Receptor");
			// Curp is written with no null check, unlike the optional attributes that follow.
			elementReceptor.setAttribute("Curp",limpiarRfc(complemento.getCurpReceptor()));
			
			// Needs a non-empty value and a RegistroPatronal on the emisor; without the registro
			// the number is dropped.
			if (complemento.getNumSeguridadSocial()!=null && complemento.getNumSeguridadSocial().length()!=0 && regPatronal)
				elementReceptor.setAttribute("NumSeguridadSocial",limpiarRfc(complemento.getNumSeguridadSocial()));
			
			/**
			 * Fecha de inicio de relación laboral, expresada en la forma AAAA-MM-DD.
			 */
			if (complemento.getFechaInicioRelLaboral() !=null && regPatronal)
					elementReceptor.setAttribute("FechaInicioRelLaboral", dformatNomina.format(complemento.getFechaInicioRelLaboral()));
			
			/**
			 * Antigüedad del trabajador, sólo cuando hay registro patronal.
			 */
			if(complemento.getAntiguedad()!=null && regPatronal)
				elementReceptor.setAttribute("Antigüedad",complemento.getAntiguedad());
			
			/**
			 * Tipo de contrato del trabajador, a dos dígitos.
			 */
			if (complemento.getTipoContrato() !=null)
				elementReceptor.setAttribute("TipoContrato",dosDigitosFormat.format(complemento.getTipoContrato()));
			
			// Only a true flag writes Sindicalizado; false and null both leave it out.
			if(complemento.getSindicalizado()!=null && complemento.getSindicalizado())
				elementReceptor.setAttribute("Sindicalizado","Sí");
			
			if (complemento.getTipoJornada()!=null)
				elementReceptor.setAttribute("TipoJornada", dosDigitosFormat.format(complemento.getTipoJornada()));
			
			elementReceptor.setAttribute("TipoRegimen", dosDigitosFormat.format(complemento.getTipoRegimen()));
			
			// Unconditional; a null employee number throws NullPointerException from toString.
			elementReceptor.setAttribute("NumEmpleado", complemento.getNumEmpleado().toString());
			
			if (complemento.getDepartamento()!=null)
				elementReceptor.setAttribute("Departamento",complemento.getDepartamento());
			
			if (complemento.getPuesto()!=null && complemento.getPuesto().length()>0)
				elementReceptor.setAttribute("Puesto",complemento.getPuesto());
			
			if(complemento.getRiesgoPuesto()!=null && regPatronal)
				elementReceptor.setAttribute("RiesgoPuesto",complemento.getRiesgoPuesto());
			
			if(complemento.getPeriodicidadPago()!=null)
				elementReceptor.setAttribute("PeriodicidadPago",dosDigitosFormat.format(complemento.getPeriodicidadPago()));
			
			if(complemento.getBanco()!=null)
				elementReceptor.setAttribute("Banco",complemento.getBanco());
			
			if(complemento.getCuentaBancaria()!=null && complemento.getCuentaBancaria().length()!=0)
				elementReceptor.setAttribute("CuentaBancaria",complemento.getCuentaBancaria());
			
			if(complemento.getSbc()!=null)
				elementReceptor.setAttribute("SalarioBaseCotApor",numformat.format(complemento.getSbc()));
			
			if(complemento.getSalarioDiarioIntegrado()!=null && regPatronal)
				elementReceptor.setAttribute("SalarioDiarioIntegrado",numformat.format(complemento.getSalarioDiarioIntegrado()));
			
			// ClaveEntFed is copied as given, with no padding or null check.
			elementReceptor.setAttribute("ClaveEntFed",complemento.getClaveEntidadFed());
			
			 nodoNomina.appendChild(elementReceptor);

		
			/**
			 * /////Nodo Percepciones nomina12.Percepciones
			 */
			 Element elementPercepciones=xmlDoc.createElement(this.nominaPrefix+"Percepciones");
			 
			 // The three subtotals appear only when positive, while TotalGravado and TotalExento
			 // below are always written.
			 if (complemento.getTotalSueldos()!=null && complemento.getTotalSueldos()>0)
				elementPercepciones.setAttribute("TotalSueldos",numformat.format(complemento.getTotalSueldos()));
			
			 if (complemento.getTotalSeparacionIndemnizacion()!=null && complemento.getTotalSeparacionIndemnizacion()>0)
				elementPercepciones.setAttribute("TotalSeparacionIndemnizacion",numformat.format(complemento.getTotalSeparacionIndemnizacion()));
			
			 if (complemento.getTotalJubilacionPensionRetiro() != null && complemento.getTotalJubilacionPensionRetiro()>0)
				elementPercepciones.setAttribute("TotalJubilacionPensionRetiro", numformat.format(complemento.getTotalJubilacionPensionRetiro()));
			 
			 elementPercepciones.setAttribute("TotalGravado", numformat.format(complemento.getTotalGravado()));
			 elementPercepciones.setAttribute("TotalExento",numformat.format(complemento.getTotalExento()));
			 
			// Three-digit codes for type and key attributes: 19 becomes "019".
			NumberFormat claveFormat=new DecimalFormat("000");
			Element percepcion;
			Element elementExtras;
			Element elementAcciones;
			// Each is created at most once per call. Both are appended after all Percepcion
			// children, JubilacionPensionRetiro before SeparacionIndemnizacion.
			Element elementIndem=null;
			Element elementJub=null;
			
			// Only rows with a percepcion.tipoSAT entry become Percepcion nodes here; rows
			// carrying percepcion.tipoSATOtro are turned into OtroPago nodes in the later pass.
			for (LbsJson per : complemento.getPercepciones()) {
				if (per.get("percepcion.tipoSAT")!=null)
				{
					percepcion=xmlDoc.createElement(nominaPrefix+"Percepcion");
					
				 	percepcion.setAttribute("TipoPercepcion", claveFormat.format(per.getInteger("percepcion.tipoSAT.claveSAT")));
				 	percepcion.setAttribute("Clave", claveFormat.format(per.getId("percepcion")));
				 	percepcion.setAttribute("Concepto", per.getString("percepcion.concepto"));
				 	percepcion.setAttribute("ImporteGravado", numformat.format(per.getDouble("importeGravado")));
				 	percepcion.setAttribute("ImporteExento", numformat.format(per.getDouble("importeExento")));
				 	elementPercepciones.appendChild(percepcion);
				 	
				 	// A type 19 row also gets an HorasExtra child. Days and hours are rounded to
				 	// whole numbers, so 2.6 hours gives "3", and TipoHoras is the row's tipoExtras
				 	// id with a zero in front.
				 	if (per.getId("percepcion.tipoSAT.claveSAT") == 19)
				 	{
				 		elementExtras=xmlDoc.createElement(nominaPrefix+"HorasExtra");
				 		elementExtras.setAttribute("Dias", new Long(Math.round(per.getDouble("diasExtras"))).toString());
				 		elementExtras.setAttribute("TipoHoras", "0"+per.getId("tipoExtras"));
				 		elementExtras.setAttribute("HorasExtra", new Long(Math.round(per.getDouble("horasExtra"))).toString());
				 		elementExtras.setAttribute("ImportePagado", numformat.format(per.getDouble("importeTotal")));
				 		percepcion.appendChild(elementExtras);
				 	 }
						
				 	// A type 45 row gets an AccionesOTitulos child with the market value and the
				 	// grant price.
				 	if (per.getId("percepcion.tipoSAT.claveSAT") == 45)
				 	{
						elementAcciones=xmlDoc.createElement(nominaPrefix+"AccionesOTitulos");
						elementAcciones.setAttribute("ValorMercado", numformat.format(per.getDouble("accValorMercado")));
						elementAcciones.setAttribute("PrecioAlOtorgarse", numformat.format(per.getDouble("accPrecioOtorgarse")));
						percepcion.appendChild(elementAcciones);
					}
						
					 
					/**
					 * El nodo SeparacionIndemnizacion se crea una única vez, con la primera
					 * percepción de tipo 022, 023 o 025.
					 */
					if ((per.getId("percepcion.tipoSAT.claveSAT") == 22 || per.getId("percepcion.tipoSAT.claveSAT") == 23 || per.getId("percepcion.tipoSAT.claveSAT") == 25) && elementIndem==null )
					{
						// The row's own code picks the keys that are read, so a type 22 row
						// supplies separacionAnos22, separacionUltimoSueldo22 and so on;
						// TotalPagado comes from the complemento total.
						elementIndem=xmlDoc.createElement(nominaPrefix+"SeparacionIndemnizacion");
						elementIndem.setAttribute("TotalPagado", numformat.format(complemento.getTotalSeparacionIndemnizacion()));
						elementIndem.setAttribute("NumAñosServicio", per.getInteger("separacionAnos"+per.getId("percepcion.tipoSAT.claveSAT").toString()).toString());
						elementIndem.setAttribute("UltimoSueldoMensOrd", numformat.format(per.getDouble("separacionUltimoSueldo"+per.getId("percepcion.tipoSAT.claveSAT").toString())));
						elementIndem.setAttribute("IngresoAcumulable", numformat.format(per.getDouble("separacionAcumulable"+per.getId("percepcion.tipoSAT.claveSAT").toString())));
						elementIndem.setAttribute("IngresoNoAcumulable", numformat.format(per.getDouble("separacionNoAcumulable"+per.getId("percepcion.tipoSAT.claveSAT").toString())));					
					}
						 
				 	// Types 39 and 44 share one JubilacionPensionRetiro node; when both occur,
				 	// IngresoAcumulable and IngresoNoAcumulable keep the values of whichever row
				 	// came last.
				 	if (per.getId("percepcion.tipoSAT.claveSAT") == 39)
				 	{
				 		if (elementJub==null)
				 			elementJub = xmlDoc.createElement(nominaPrefix+"JubilacionPensionRetiro");
				 		
						elementJub.setAttribute("TotalUnaExhibicion", numformat.format(complemento.getTotalJubilacionPensionRetiro()));
						elementJub.setAttribute("IngresoAcumulable",numformat.format(per.getDouble("jubAcumulable39")));
						elementJub.setAttribute("IngresoNoAcumulable",numformat.format(per.getDouble("jubNoAcumulable39")));
				 	}
			 	 
				 	if (per.getId("percepcion.tipoSAT.claveSAT") == 44)
				 	{
				 		if (elementJub==null)
				 			elementJub = xmlDoc.createElement(nominaPrefix+"JubilacionPensionRetiro");
						
						elementJub.setAttribute("TotalParcialidad", numformat.format(complemento.getTotalJubilacionPensionRetiro()));
						elementJub.setAttribute("MontoDiario",numformat.format(per.getDouble("jubMontoDiario44")));
						elementJub.setAttribute("IngresoAcumulable",numformat.format(per.getDouble("jubAcumulable44")));
						elementJub.setAttribute("IngresoNoAcumulable",numformat.format(per.getDouble("jubNoAcumulable44")));
					} 
					
					// Only the first type 14 row builds the Incapacidad node; later rows are
					// ignored, and a type 6 deducción will not replace it.
					if (per.getId("percepcion.tipoSAT.claveSAT") ==14 && elementIncapacidad==null)
					{
						elementIncapacidad=xmlDoc.createElement(nominaPrefix+"Incapacidad");
						elementIncapacidad.setAttribute("DiasIncapacidad", per.getInteger("diasIncapacidad").toString());
						// The zero prefix is added by string concatenation, so 1 becomes "01".
						elementIncapacidad.setAttribute("TipoIncapacidad", "0"+per.get("tipoIncapacidad.claveSAT").toString());
						elementIncapacidad.setAttribute("ImporteMonetario", numformat.format(per.getDouble("importeTotal")));
					}
				 }
			}
			
			if (elementJub != null)
			 		elementPercepciones.appendChild(elementJub);
			
			if (elementIndem != null)
				elementPercepciones.appendChild(elementIndem);
			
			nodoNomina.appendChild(elementPercepciones);
			
			 /**
			  * /////Nodo Deducciones nomina12.Deducciones
			  */
			 Element elementDeducciones=null;
			 // Deducciones exists only when the complemento total is positive; the loop below uses
			 // the same test, so elementDeducciones is not null inside it.
			 if (complemento.getTotalDeducciones()!=null && complemento.getTotalDeducciones()>0)
				 elementDeducciones=xmlDoc.createElement(nominaPrefix+"Deducciones");
				 
			 // Running sums split by deduction type, with each row rounded to two decimals before
			 // it is added.
			 Double TotalOtrasDeducciones=0.0;
			 Double TotalImpuestosRetenidos=0.0;
			 
			 Element deduccion;
			 if (complemento.getTotalDeducciones()!=null && complemento.getTotalDeducciones()>0)
			 {
			 for (LbsJson ded : complemento.getDeducciones()) {
				 deduccion=xmlDoc.createElement(nominaPrefix+"Deduccion");
				 
				 deduccion.setAttribute("TipoDeduccion",claveFormat.format(ded.getInteger("deduccion.tipoSAT.claveSAT")));
				 deduccion.setAttribute("Clave", claveFormat.format(ded.getId("deduccion")));
				 deduccion.setAttribute("Concepto",ded.getString("deduccion.concepto"));
				 deduccion.setAttribute("Importe",numformat.format(ded.getDouble("importeTotal")));
				 elementDeducciones.appendChild(deduccion);
				 
				 // Type 2 counts as impuestos retenidos and every other type as otras deducciones.
				 // Each amount is formatted and parsed back, so 150.456 adds 150.46, matching the
				 // printed Importe.
				 if (ded.getInteger("deduccion.tipoSAT.claveSAT") ==2)
					TotalImpuestosRetenidos+=new Double(numformat.format(ded.getDouble("importeTotal")));
				 else
					TotalOtrasDeducciones+=new Double(numformat.format(ded.getDouble("importeTotal")));
				 
				 // A type 6 deducción builds the Incapacidad node only if no type 14 percepción
				 // built one already.
				 if (ded.getId("deduccion.tipoSAT.claveSAT")==6 && elementIncapacidad==null)
				 {
		 			   elementIncapacidad=xmlDoc.createElement(nominaPrefix+"Incapacidad");
		 			   elementIncapacidad.setAttribute("DiasIncapacidad",ded.getInteger("diasIncapacidad").toString());
		 			   elementIncapacidad.setAttribute("TipoIncapacidad", "0"+ded.get("tipoIncapacidad.claveSAT").toString());
		 			   elementIncapacidad.setAttribute("ImporteMonetario", numformat.format(ded.getDouble("importeTotal")));
				 }
				 
			}
			 }
			
			// TotalDeducciones on Nomina is recomputed from the rounded per-row sums rather than
			// copied from the complemento: 150.46 retained plus 50.10 other gives "200.56". A zero
			// subtotal leaves its attribute out and counts as 0.
			if (complemento.getTotalDeducciones()!=null && complemento.getTotalDeducciones()>0)
			{
				Double totalOtras=0.0;
				Double totalImp=0.0;
				if (TotalOtrasDeducciones>0)
				{	elementDeducciones.setAttribute("TotalOtrasDeducciones", numformat.format(TotalOtrasDeducciones));
				 	totalOtras=new Double(numformat.format(TotalOtrasDeducciones));
				}
				
				if (TotalImpuestosRetenidos>0)
				{	elementDeducciones.setAttribute("TotalImpuestosRetenidos", numformat.format(TotalImpuestosRetenidos));
					totalImp=new Double(numformat.format(TotalImpuestosRetenidos));
				}
				
				nodoNomina.setAttribute("TotalDeducciones", numformat.format(totalOtras+totalImp));
			}
			
				if (elementDeducciones != null)
					nodoNomina.appendChild(elementDeducciones);
			
			
			/**
			 * //////Nodo OtrosPagos nomina12.OtrosPagos
			 */			 
			 Element elementOtrosPagos=null;
			 Element otroPago;
			 Element elementSubsidio;
			 
			// Second pass over the same percepciones. OtrosPagos is created on the first row with
			// a tipoSATOtro entry, so it stays null when there is none.
			for (LbsJson per : complemento.getPercepciones()) {
			 if (per.get("percepcion.tipoSATOtro")!=null )
			 {
				 if ( elementOtrosPagos==null )
				 	 elementOtrosPagos=xmlDoc.createElement(nominaPrefix+"OtrosPagos");
				 
				 otroPago=xmlDoc.createElement(nominaPrefix+"OtroPago");
				 
				 otroPago.setAttribute("TipoOtroPago", claveFormat.format(per.getInteger("percepcion.tipoSATOtro.claveSAT")));
				 otroPago.setAttribute("Clave", claveFormat.format(per.getId("percepcion")));
				 otroPago.setAttribute("Concepto", per.getString("percepcion.concepto"));
				 otroPago.setAttribute("Importe", numformat.format(per.getDouble("importeTotal")));
				 elementOtrosPagos.appendChild(otroPago);
				 
				 // Type 2 adds SubsidioAlEmpleo; SubsidioCausado takes the complemento value when
				 // present and otherwise the row amount.
				 if (per.getId("percepcion.tipoSATOtro.claveSAT") == 2)
				 {
						elementSubsidio=xmlDoc.createElement(nominaPrefix+"SubsidioAlEmpleo");
						if (complemento.getSubsidioCausado()!=null)
						 elementSubsidio.setAttribute("SubsidioCausado",numformat.format(complemento.getSubsidioCausado()));
						else
						 elementSubsidio.setAttribute("SubsidioCausado", numformat.format(per.getDouble("importeTotal")));
						
						otroPago.appendChild(elementSubsidio);
				 }
						
				 // Type 4 adds CompensacionSaldosAFavor, built from the row's afavor fields.
				 if (per.getId("percepcion.tipoSATOtro.claveSAT") == 4)
				 {
					 elementSubsidio=xmlDoc.createElement(nominaPrefix+"CompensacionSaldosAFavor");
					 elementSubsidio.setAttribute("SaldoAFavor",numformat.format(per.getDouble("afavorSaldo")));
					 elementSubsidio.setAttribute("Año",per.getInteger("afavorAno").toString());
					 elementSubsidio.setAttribute("RemanenteSalFav",numformat.format(per.getDouble("afavorRemanente")));
					 otroPago.appendChild(elementSubsidio);
				 }
			 }
			}
				// TotalOtrosPagos is rewritten from the complemento total, not from a sum of the
				// rows, and only when at least one OtroPago was built.
				if (elementOtrosPagos != null)
				{
					nodoNomina.appendChild(elementOtrosPagos);
					nodoNomina.setAttribute("TotalOtrosPagos",numformat.format(complemento.getTotalOtrosPagos()));
				}
				
				// The Incapacidades wrapper holds the single Incapacidad chosen in either pass and
				// is appended last.
				if (elementIncapacidad != null)
				{
					Element incapacidades=xmlDoc.createElement(nominaPrefix+"Incapacidades");
					incapacidades.appendChild(elementIncapacidad);
					nodoNomina.appendChild(incapacidades);
				}
				
				// Adds one line item of quantity 1 whose amount is percepciones plus otros pagos,
				// with nulls as 0. Its last argument is TotalDeducciones read back from Nomina;
				// DOM returns an empty string for a missing attribute, which gives 0. With 1000,
				// 200 and deductions of 200.56, it passes 1200 and 200.56.
				this.agregarPartida(new PartidaCfdi(1D, null, "ACT", null, "84111505","Pago de nómina",(complemento.getTotalPercepciones() !=null ? complemento.getTotalPercepciones():0D) + (complemento.getTotalOtrosPagos() != null ? complemento.getTotalOtrosPagos():0D), (nodoNomina.getAttribute("TotalDeducciones") != null && !nodoNomina.getAttribute("TotalDeducciones").isEmpty() ? (new Double(nodoNomina.getAttribute("TotalDeducciones"))):0D)));
	}


/**
 * Agrega un OtroPago de subsidio para el empleo con importe en cero,
 * creando el nodo OtrosPagos si aún no existe.
 */
	public void AgregarSubsidio() 
	{
		// Looks for an existing OtrosPagos node first, so a subsidy added after setComplemento
		// joins the node that method built.
		Element elementOtrosPagos=this.getElement("/Comprobante/Complemento/Nomina/OtrosPagos");
		// When none is found, a new node is appended at the end of Nomina, with TotalOtrosPagos 0
		// in the parent's decimal format.
		if (elementOtrosPagos == null)
		{
			elementOtrosPagos=xmlDoc.createElement(nominaPrefix+"OtrosPagos");
			nodoNomina.appendChild(elementOtrosPagos);
			nodoNomina.setAttribute("TotalOtrosPagos",cfdiNumFormat.format(0.0));
		}
		
		Element otroPago;
		Element elementSubsidio;
		
		// The added OtroPago has the fixed codes "002" and "003" and a zero amount, so
		// TotalOtrosPagos stays correct without being recomputed.
		otroPago=xmlDoc.createElement(nominaPrefix+"OtroPago");
		otroPago.setAttribute("TipoOtroPago", "002");
		otroPago.setAttribute("Clave", "003");
		otroPago.setAttribute("Concepto","Subsidio para el empleo");
		otroPago.setAttribute("Importe",cfdiNumFormat.format(0.0));
		elementOtrosPagos.appendChild(otroPago);
				 
		elementSubsidio=xmlDoc.createElement(nominaPrefix+"SubsidioAlEmpleo");
		elementSubsidio.setAttribute("SubsidioCausado",cfdiNumFormat.format(0.0));
		otroPago.appendChild(elementSubsidio);
	}
}
