/*
 * Holds the values of a payroll complement: employee, period and contract data, several totals,
 * and lists of line items. Plain accessors set most fields. The agregar methods turn loose
 * arguments into nested LbsJson entries. Regular perceptions and other payments both go into the
 * percepciones list, while deductions go into their own list. Nothing here computes the totals
 * from the lists, so they keep whatever the caller sets.
 */
package com.valtadex.cfdi;

import com.valtadex.LbsJson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComplementoNominaCfdi {
	
	private String curpEmisor , curpReceptor , DiasIncapacidad , TipoIncapacidad , ImporteMonetarioIncapacidad , sncf;
	private Boolean sindicalizado;
	/**
	 * SubsidioCausado can be set directly or by agregarOtroPago. A later call with a non-empty
	 * value overwrites the earlier one.
	 */
	private Double sbc , SubsidioCausado;
	private String ClaveEntidadFed;
	private Double TotalSueldos, TotalSeparacionIndemnizacion, TotalJubilacionPensionRetiro, TotalGravado, TotalExento;
	/**
	 * Each holds a single entry, so a second agregarJubilacion or agregarSeparacion call replaces
	 * the first rather than adding to it.
	 */
	private LbsJson jubilacion , separacion ;
	private String CuentaBancaria ;
	
	private String version;
	private Date FechaInicialPago , FechaFinalPago , FechaInicioRelLaboral , FechaPago ;
	private Double NumDiasPagados;
	private Integer NumEmpleado;
	private String NumSeguridadSocial;
	private Integer PeriodicidadPago;
	private String Puesto;
	private String RegistroPatronal;
	private String RiesgoPuesto;
	private Double SalarioDiarioIntegrado;
	private Integer TipoContrato;
	private Integer TipoJornada;
	private Integer TipoRegimen;
	private String TipoNomina;
	private String Departamento;
	private String banco;
	private String antiguedad;
	
	private Double TotalPercepciones;
	private Double TotalDeducciones;
	private Double TotalOtrosPagos;
	private Double TotalOtrasDeducciones;
	private Double TotalImpuestosRetenidos;

	
	/**
	 * Starts empty and is shared with callers through the getter. setPercepciones replaces it, and
	 * later agregar calls append to the replacement.
	 */
	protected List<LbsJson> percepciones = new ArrayList<LbsJson>();
	protected List<LbsJson> deducciones= new ArrayList<LbsJson>();
	
	
	
	
	
	/**
	 * Always throws, whatever the state of the object.
	 */
	public void test() {
		throw new RuntimeException("no programado");
	}

	
	
	public Date getFechaInicialPago() {
		return this.FechaInicialPago;
	}
	public void setFechaInicialPago(Date fechaInicialPago) {
		this.FechaInicialPago = fechaInicialPago;
	}
	public Date getFechaFinalPago() {
		return this.FechaFinalPago;
	}
	public void setFechaFinalPago(Date fechaFinalPago) {
		this.FechaFinalPago = fechaFinalPago;
	}
	public Date getFechaInicioRelLaboral() {
		return FechaInicioRelLaboral;
	}
	public void setFechaInicioRelLaboral(Date fechaInicioRelLaboral) {
		this.FechaInicioRelLaboral = fechaInicioRelLaboral;
	}
	public Date getFechaPago() {
		return this.FechaPago;
	}
	public void setFechaPago(Date fechaPago) {
		this.FechaPago = fechaPago;
	}
	public Double getNumDiasPagados() {
		return this.NumDiasPagados;
	}
	public void setNumDiasPagados(Double numDiasPagados) {
		this.NumDiasPagados = numDiasPagados;
	}
	public Integer getNumEmpleado() {
		return this.NumEmpleado;
	}
	public void setNumEmpleado(Integer numEmpleado) {
		this.NumEmpleado = numEmpleado;
	}
	public String getNumSeguridadSocial() {
		return NumSeguridadSocial;
	}
	public void setNumSeguridadSocial(String numSeguridadSocial) {
		this.NumSeguridadSocial = numSeguridadSocial;
	}
	public Integer getPeriodicidadPago() {
		return this.PeriodicidadPago;
	}
	public void setPeriodicidadPago(Integer periodicidadPago) {
		this.PeriodicidadPago = periodicidadPago;
	}
	public String getPuesto() {
		return this.Puesto;
	}
	public void setPuesto(String puesto) {
		this.Puesto = puesto;
	}
	public String getRegistroPatronal() {
		return this.RegistroPatronal;
	}
	public void setRegistroPatronal(String registroPatronal) {
		this.RegistroPatronal = registroPatronal;
	}
	public String getRiesgoPuesto() {
		return this.RiesgoPuesto;
	}
	public void setRiesgoPuesto(String riesgoPuesto) {
		this.RiesgoPuesto = riesgoPuesto;
	}
	public Double getSalarioDiarioIntegrado() {
		return this.SalarioDiarioIntegrado;
	}
	public void setSalarioDiarioIntegrado(Double salarioDiarioIntegrado) {
		this.SalarioDiarioIntegrado = salarioDiarioIntegrado;
	}
	public Integer getTipoContrato() {
		return TipoContrato;
	}
	public void setTipoContrato(Integer tipoContrato) {
		this.TipoContrato = tipoContrato;
	}
	public Integer getTipoJornada() {
		return TipoJornada;
	}
	public void setTipoJornada(Integer tipoJornada) {
		this.TipoJornada = tipoJornada;
	}
	public Integer getTipoRegimen() {
		return TipoRegimen;
	}
	public void setTipoRegimen(Integer tipoRegimen) {
		this.TipoRegimen = tipoRegimen;
	}
	/**
	 * Stores the five amounts as the given strings without parsing, so empty or null values pass
	 * through unchanged.
	 */
	public void agregarJubilacion( String TotalUnaExhibicion , String TotalParcialidad , String MontoDiario , String IngresoAcumulable , String IngresoNoAcumulable  ) {
		LbsJson jub = new LbsJson();
		jub.add("TotalUnaExhibicion", TotalUnaExhibicion );
		jub.add("TotalParcialidad", TotalParcialidad );
		jub.add("MontoDiario", MontoDiario );
		jub.add("IngresoAcumulable", IngresoAcumulable );
		jub.add("IngresoNoAcumulable" , IngresoNoAcumulable );
		this.setJubilacion( jub );
	}
	/**
	 * Unlike agregarJubilacion, the count and amounts keep their numeric types, and only
	 * TotalPagado stays a string.
	 */
	public void agregarSeparacion( String TotalPagado , Integer NumAnosServicio , Double UltimoSueldoMensOrd , Double IngresoAcumulable , Double IngresoNoAcumulable  ) {
		LbsJson sep = new LbsJson();
		sep.add("TotalPagado" , TotalPagado );
		sep.add("NumAnosServicio" , NumAnosServicio );
		sep.add("UltimoSueldoMensOrd" , UltimoSueldoMensOrd );
		sep.add("IngresoAcumulable" , IngresoAcumulable );
		sep.add("IngresoNoAcumulable" , IngresoNoAcumulable );
		this.setSeparacion( sep );
	}
	/**
	 * Builds an entry shaped as {percepcion:{tipoSAT:{claveSAT}, id, concepto}, importeGravado,
	 * importeExento, accValorMercado, accPrecioOtorgarse, diasExtras, tipoExtras, horasExtra,
	 * importeTotal}. Each of the six optional strings stores 0 when empty and is parsed otherwise.
	 * A null one throws NullPointerException, and a non-numeric one throws NumberFormatException
	 * before anything is added.
	 */
	public void agregarPercepcion(Integer TipoPercepcion , Integer Clave , String Concepto , Double ImporteGravado  , Double ImporteExento , 
			String ATValorMercado , String ATPrecioAlOtorgarse , String HEDias , String HETipoHoras , String HEHorasExtra , String HEImportePagado  ) {
		LbsJson p = new LbsJson();
		LbsJson percepcion = new LbsJson();
		LbsJson tipoSat = new LbsJson();
		tipoSat.add("claveSAT" , TipoPercepcion );
		percepcion.add("tipoSAT" , tipoSat );
		// The Clave is unboxed, so a null Clave throws. For example, 5 becomes the Long id 5.
		percepcion.id = new Long( Clave.intValue() );
		percepcion.add("concepto", Concepto );
		p.add("percepcion", percepcion );
		p.add("importeGravado" , ImporteGravado );
		p.add("importeExento" , ImporteExento );
		// For example, "" stores 0.0 and "12.5" stores 12.5.
		p.add("accValorMercado" , new Double( ( ATValorMercado.length()==0  ) ? "0" : ATValorMercado ) );
		p.add("accPrecioOtorgarse" , new Double( ( ATPrecioAlOtorgarse.length()==0  ) ? "0" : ATPrecioAlOtorgarse ) );
		p.add("diasExtras" , new Double( ( HEDias.length()==0  ) ? "0" : HEDias ) );
		// Parsed as Integer, so a value such as "1.5" throws NumberFormatException, while ""
		// stores 0.
		p.add("tipoExtras" , new Integer( ( HETipoHoras.length()==0  ) ? "0" : HETipoHoras ) );
		p.add("horasExtra" , new Double( ( HEHorasExtra.length()==0  ) ? "0" : HEHorasExtra ) );
		// importeTotal comes from the extra-hours amount, not from the taxed and exempt amounts.
		p.add("importeTotal" , new Double( ( HEImportePagado.length()==0  ) ? "0" : HEImportePagado ) );
		
		this.percepciones.add( p );
	}
	/**
	 * Other payments are appended to the perceptions list too. Readers tell them apart by the
	 * "tipoSATOtro" key, which appears in place of "tipoSAT". An empty CompSaldoAFavor, CompAno or
	 * CompRemanenteSalFav stores 0, and a null one throws. A non-empty SubsidioCausado becomes the
	 * complement's SubsidioCausado; a null or empty one leaves it as it was.
	 */
	public void agregarOtroPago(Integer TipoOtroPago, Integer Clave ,String Concepto, Double Importe
			,String SubsidioCausado, String CompSaldoAFavor , String CompAno , String CompRemanenteSalFav ) {
		LbsJson p = new LbsJson();
		LbsJson percepcion = new LbsJson();
		LbsJson tipoSat = new LbsJson();
		tipoSat.add("claveSAT" , TipoOtroPago );
		// Nested under "tipoSATOtro" where perceptions use "tipoSAT".
		percepcion.add("tipoSATOtro" , tipoSat );
		percepcion.id = new Long( Clave.intValue() );
		percepcion.add("concepto", Concepto );
		p.add("percepcion", percepcion );
		// Unlike perceptions, importeTotal holds the Importe argument as given.
		p.add("importeTotal" , Importe );
		p.add("afavorSaldo",  new Double( ( CompSaldoAFavor.length()==0  ) ? "0" : CompSaldoAFavor ) );
		// The year is parsed as Integer, so "2019.0" would throw while "" stores 0.
		p.add("afavorAno" ,   new Integer( ( CompAno.length()==0  ) ? "0" : CompAno ) );
		p.add("afavorRemanente" , new Double(( CompRemanenteSalFav.length()==0  ) ? "0" : CompRemanenteSalFav ) );
		if (SubsidioCausado != null && SubsidioCausado.length() != 0)
			this.SubsidioCausado = new Double( SubsidioCausado );
		this.percepciones.add( p );
	}
	/**
	 * Builds {deduccion:{tipoSAT:{claveSAT}, id, concepto}, importeTotal}. There are no taxed or
	 * exempt parts. As in the perception builders, a null Clave throws when it is unboxed.
	 */
	public void agregarDeduccion(Integer TipoDeduccion, Integer Clave ,String Concepto, Double Importe) {
		
		LbsJson p = new LbsJson();
		LbsJson deduccion = new LbsJson();
		LbsJson tipoSat = new LbsJson();
		tipoSat.add("claveSAT" , TipoDeduccion );
		deduccion.add("tipoSAT" , tipoSat );
		deduccion.id = new Long( Clave.intValue() );
		deduccion.add("concepto", Concepto );
		p.add("deduccion", deduccion );
		p.add("importeTotal", Importe );
		this.deducciones.add( p );
	}
	/**
	 * Returns the live list, so changes the caller makes show up in this object.
	 */
	public List<LbsJson> getPercepciones() {
		return percepciones;
	}
	/**
	 * Returns the live list, as getPercepciones does.
	 */
	public List<LbsJson> getDeducciones() {
		return deducciones;
	}
	public String getDepartamento() {
		return this.Departamento;
	}
	public void setDepartamento(String departamento) {
		this.Departamento = departamento;
	}
	public String getBanco() {
		return this.banco;
	}
	public void setBanco(String banco) {
		this.banco = banco;
	}
	public String getAntiguedad() {
		return this.antiguedad;
	}
	public void setAntiguedad(String antiguedad) {
		this.antiguedad = antiguedad;
	}
	public String getTipoNomina() {
		return this.TipoNomina;
	}
	public void setTipoNomina(String tipoNomina) {
		this.TipoNomina = tipoNomina;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Stored as given. Adding items through the agregar methods leaves this value unchanged.
	 */
	public Double getTotalPercepciones() {
		return this.TotalPercepciones;
	}
	public void setTotalPercepciones(Double totalPercepciones) {
		this.TotalPercepciones = totalPercepciones;
	}
	public Double getTotalDeducciones() {
		return this.TotalDeducciones;
	}
	public void setTotalDeducciones(Double totalDeducciones) {
		this.TotalDeducciones = totalDeducciones;
	}
	public Double getTotalOtrosPagos() {
		return this.TotalOtrosPagos;
	}
	public void setTotalOtrosPagos(Double totalOtrosPagos) {
		this.TotalOtrosPagos = totalOtrosPagos;
	}

	
	
	
	public String getCurpEmisor() {
		return curpEmisor;
	}
	public void setCurpEmisor(String curpEmisor) {
		this.curpEmisor = curpEmisor;
	}
	public String getCurpReceptor() {
		return curpReceptor;
	}
	public void setCurpReceptor(String curpReceptor) {
		this.curpReceptor = curpReceptor;
	}
	public Boolean getSindicalizado() {
		return sindicalizado;
	}
	public void setSindicalizado( Boolean sindicalizado ) {
		this.sindicalizado = sindicalizado;
	}
	public Double getSbc() {
		return sbc;
	}
	public void setSbc(Double sbc) {
		this.sbc = sbc;
	}
	public String getClaveEntidadFed() {
		return ClaveEntidadFed;
	}
	public void setClaveEntidadFed(String claveEntidadFed) {
		this.ClaveEntidadFed = claveEntidadFed;
	}
	public Double getTotalSueldos() {
		return TotalSueldos;
	}
	public void setTotalSueldos(Double totalSueldos) {
		this.TotalSueldos = totalSueldos;
	}
	public Double getTotalSeparacionIndemnizacion() {
		return this.TotalSeparacionIndemnizacion;
	}
	public void setTotalSeparacionIndemnizacion(Double totalSeparacionIndemnizacion) {
		this.TotalSeparacionIndemnizacion = totalSeparacionIndemnizacion;
	}
	public Double getTotalJubilacionPensionRetiro() {
		return TotalJubilacionPensionRetiro;
	}
	public void setTotalJubilacionPensionRetiro(Double totalJubilacionPensionRetiro) {
		this.TotalJubilacionPensionRetiro = totalJubilacionPensionRetiro;
	}
	public Double getTotalGravado() {
		return TotalGravado;
	}
	public void setTotalGravado(Double totalGravado) {
		this.TotalGravado = totalGravado;
	}
	public Double getTotalExento() {
		return TotalExento;
	}
	public void setTotalExento(Double totalExento) {
		this.TotalExento = totalExento;
	}
	
	public LbsJson getJubilacion() {
		return jubilacion;
	}
	public void setJubilacion( LbsJson jubilacion ) {
		this.jubilacion = jubilacion;
	}
	public LbsJson getSeparacion() {
		return separacion;
	}
	public void setSeparacion( LbsJson separacion ) {
		this.separacion = separacion;
	}
	public Double getTotalOtrasDeducciones() {
		return TotalOtrasDeducciones;
	}
	public void setTotalOtrasDeducciones(Double totalOtrasDeducciones) {
		this.TotalOtrasDeducciones = totalOtrasDeducciones;
	}
	public Double getTotalImpuestosRetenidos() {
		return TotalImpuestosRetenidos;
	}
	public void setTotalImpuestosRetenidos(Double totalImpuestosRetenidos) {
		this.TotalImpuestosRetenidos = totalImpuestosRetenidos;
	}
	public String getDiasIncapacidad() {
		return DiasIncapacidad;
	}
	public void setDiasIncapacidad(String diasIncapacidad) {
		DiasIncapacidad = diasIncapacidad;
	}
	public String getTipoIncapacidad() {
		return TipoIncapacidad;
	}
	public void setTipoIncapacidad(String tipoIncapacidad) {
		TipoIncapacidad = tipoIncapacidad;
	}
	public String getImporteMonetarioIncapacidad() {
		return ImporteMonetarioIncapacidad;
	}
	public void setImporteMonetarioIncapacidad(String importeMonetarioIncapacidad) {
		ImporteMonetarioIncapacidad = importeMonetarioIncapacidad;
	}
	public String getCuentaBancaria() {
		return CuentaBancaria;
	}
	public void setCuentaBancaria(String cuentaBancaria) {
		CuentaBancaria = cuentaBancaria;
	}
	public String getSncf() {
		return sncf;
	}
	public void setSncf(String sncf) {
		this.sncf = sncf;
	}

	/**
	 * Replaces the list rather than copying into it. Passing null makes later agregarPercepcion
	 * and agregarOtroPago calls throw.
	 */
	public void setPercepciones(List<LbsJson> p) {
		this.percepciones = p;
	}

	/**
	 * Replaces the list rather than copying into it. Passing null makes later agregarDeduccion
	 * calls throw.
	 */
	public void setDeducciones(List<LbsJson> d) {
		this.deducciones = d;
	}

	public Double getSubsidioCausado() {
		return SubsidioCausado;
	}

	/**
	 * Overwrites any value that agregarOtroPago stored earlier, and agregarOtroPago can overwrite
	 * this one in turn.
	 */
	public void setSubsidioCausado(Double subsidioCausado) {
		SubsidioCausado = subsidioCausado;
	}

}
