<?xml version="1.0" encoding="UTF-8"?>
<!--
  Cadena original of a CFDI 3.3 and of the complements this library writes.
  "||" + the values of the attributes, in schema order, each after a "|", + "||".
  A required attribute always gives its "|"; an optional one only when present.
  Sello, Certificado and the TimbreFiscalDigital are not part of it; any other complement
  (detallista among them) is left out.
-->
<xsl:stylesheet version="1.0"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:cfdi="http://www.sat.gob.mx/cfd/3"
	xmlns:nomina12="http://www.sat.gob.mx/nomina12"
	xmlns:implocal="http://www.sat.gob.mx/implocal"
	xmlns:leyendasFisc="http://www.sat.gob.mx/leyendasFiscales"
	xmlns:servicioparcial="http://www.sat.gob.mx/servicioparcialconstruccion"
	xmlns:cce11="http://www.sat.gob.mx/ComercioExterior11">

	<xsl:output method="text" encoding="UTF-8"/>

	<!-- Optional attribute: "|" and its value, only when present. -->
	<xsl:template match="@*"><xsl:value-of select="concat('|', normalize-space(.))"/></xsl:template>

	<!-- Elements without a template of their own give nothing. -->
	<xsl:template match="*"/>

	<xsl:template match="/">
		<xsl:text>|</xsl:text>
		<xsl:apply-templates select="cfdi:Comprobante"/>
		<xsl:text>||</xsl:text>
	</xsl:template>

	<xsl:template match="cfdi:Comprobante">
		<xsl:value-of select="concat('|', normalize-space(@Version))"/>
		<xsl:apply-templates select="@Serie"/>
		<xsl:apply-templates select="@Folio"/>
		<xsl:value-of select="concat('|', normalize-space(@Fecha))"/>
		<xsl:apply-templates select="@FormaPago"/>
		<xsl:value-of select="concat('|', normalize-space(@NoCertificado))"/>
		<xsl:apply-templates select="@CondicionesDePago"/>
		<xsl:value-of select="concat('|', normalize-space(@SubTotal))"/>
		<xsl:apply-templates select="@Descuento"/>
		<xsl:value-of select="concat('|', normalize-space(@Moneda))"/>
		<xsl:apply-templates select="@TipoCambio"/>
		<xsl:value-of select="concat('|', normalize-space(@Total))"/>
		<xsl:value-of select="concat('|', normalize-space(@TipoDeComprobante))"/>
		<xsl:apply-templates select="@MetodoPago"/>
		<xsl:value-of select="concat('|', normalize-space(@LugarExpedicion))"/>
		<xsl:apply-templates select="@Confirmacion"/>

		<xsl:for-each select="cfdi:CfdiRelacionados">
			<xsl:value-of select="concat('|', normalize-space(@TipoRelacion))"/>
			<xsl:for-each select="cfdi:CfdiRelacionado">
				<xsl:value-of select="concat('|', normalize-space(@UUID))"/>
			</xsl:for-each>
		</xsl:for-each>

		<xsl:for-each select="cfdi:Emisor">
			<xsl:value-of select="concat('|', normalize-space(@Rfc))"/>
			<xsl:apply-templates select="@Nombre"/>
			<xsl:value-of select="concat('|', normalize-space(@RegimenFiscal))"/>
		</xsl:for-each>

		<xsl:for-each select="cfdi:Receptor">
			<xsl:value-of select="concat('|', normalize-space(@Rfc))"/>
			<xsl:apply-templates select="@Nombre"/>
			<xsl:apply-templates select="@ResidenciaFiscal"/>
			<xsl:apply-templates select="@NumRegIdTrib"/>
			<xsl:value-of select="concat('|', normalize-space(@UsoCFDI))"/>
		</xsl:for-each>

		<xsl:for-each select="cfdi:Conceptos/cfdi:Concepto">
			<xsl:value-of select="concat('|', normalize-space(@ClaveProdServ))"/>
			<xsl:apply-templates select="@NoIdentificacion"/>
			<xsl:value-of select="concat('|', normalize-space(@Cantidad))"/>
			<xsl:value-of select="concat('|', normalize-space(@ClaveUnidad))"/>
			<xsl:apply-templates select="@Unidad"/>
			<xsl:value-of select="concat('|', normalize-space(@Descripcion))"/>
			<xsl:value-of select="concat('|', normalize-space(@ValorUnitario))"/>
			<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
			<xsl:apply-templates select="@Descuento"/>
			<xsl:for-each select="cfdi:Impuestos/cfdi:Traslados/cfdi:Traslado">
				<xsl:value-of select="concat('|', normalize-space(@Base))"/>
				<xsl:value-of select="concat('|', normalize-space(@Impuesto))"/>
				<xsl:value-of select="concat('|', normalize-space(@TipoFactor))"/>
				<xsl:apply-templates select="@TasaOCuota"/>
				<xsl:apply-templates select="@Importe"/>
			</xsl:for-each>
			<xsl:for-each select="cfdi:Impuestos/cfdi:Retenciones/cfdi:Retencion">
				<xsl:value-of select="concat('|', normalize-space(@Base))"/>
				<xsl:value-of select="concat('|', normalize-space(@Impuesto))"/>
				<xsl:value-of select="concat('|', normalize-space(@TipoFactor))"/>
				<xsl:value-of select="concat('|', normalize-space(@TasaOCuota))"/>
				<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
			</xsl:for-each>
			<xsl:for-each select="cfdi:InformacionAduanera">
				<xsl:value-of select="concat('|', normalize-space(@NumeroPedimento))"/>
			</xsl:for-each>
			<xsl:for-each select="cfdi:CuentaPredial">
				<xsl:value-of select="concat('|', normalize-space(@Numero))"/>
			</xsl:for-each>
		</xsl:for-each>

		<xsl:for-each select="cfdi:Impuestos">
			<xsl:for-each select="cfdi:Retenciones/cfdi:Retencion">
				<xsl:value-of select="concat('|', normalize-space(@Impuesto))"/>
				<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
			</xsl:for-each>
			<xsl:apply-templates select="@TotalImpuestosRetenidos"/>
			<xsl:for-each select="cfdi:Traslados/cfdi:Traslado">
				<xsl:value-of select="concat('|', normalize-space(@Impuesto))"/>
				<xsl:value-of select="concat('|', normalize-space(@TipoFactor))"/>
				<xsl:value-of select="concat('|', normalize-space(@TasaOCuota))"/>
				<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
			</xsl:for-each>
			<xsl:apply-templates select="@TotalImpuestosTrasladados"/>
		</xsl:for-each>

		<xsl:apply-templates select="cfdi:Complemento/*"/>
	</xsl:template>

	<!-- Nomina 1.2 -->
	<xsl:template match="nomina12:Nomina">
		<xsl:value-of select="concat('|', normalize-space(@Version))"/>
		<xsl:value-of select="concat('|', normalize-space(@TipoNomina))"/>
		<xsl:value-of select="concat('|', normalize-space(@FechaPago))"/>
		<xsl:value-of select="concat('|', normalize-space(@FechaInicialPago))"/>
		<xsl:value-of select="concat('|', normalize-space(@FechaFinalPago))"/>
		<xsl:value-of select="concat('|', normalize-space(@NumDiasPagados))"/>
		<xsl:apply-templates select="@TotalPercepciones"/>
		<xsl:apply-templates select="@TotalDeducciones"/>
		<xsl:apply-templates select="@TotalOtrosPagos"/>

		<xsl:for-each select="nomina12:Emisor">
			<xsl:apply-templates select="@Curp"/>
			<xsl:apply-templates select="@RfcPatronOrigen"/>
			<xsl:apply-templates select="@RegistroPatronal"/>
			<xsl:for-each select="nomina12:EntidadSNCF">
				<xsl:value-of select="concat('|', normalize-space(@OrigenRecurso))"/>
				<xsl:apply-templates select="@MontoRecursoPropio"/>
			</xsl:for-each>
		</xsl:for-each>

		<xsl:for-each select="nomina12:Receptor">
			<xsl:value-of select="concat('|', normalize-space(@Curp))"/>
			<xsl:apply-templates select="@NumSeguridadSocial"/>
			<xsl:apply-templates select="@FechaInicioRelLaboral"/>
			<xsl:apply-templates select="@Antigüedad"/>
			<xsl:value-of select="concat('|', normalize-space(@TipoContrato))"/>
			<xsl:apply-templates select="@Sindicalizado"/>
			<xsl:apply-templates select="@TipoJornada"/>
			<xsl:value-of select="concat('|', normalize-space(@TipoRegimen))"/>
			<xsl:value-of select="concat('|', normalize-space(@NumEmpleado))"/>
			<xsl:apply-templates select="@Departamento"/>
			<xsl:apply-templates select="@Puesto"/>
			<xsl:apply-templates select="@RiesgoPuesto"/>
			<xsl:value-of select="concat('|', normalize-space(@PeriodicidadPago))"/>
			<xsl:apply-templates select="@Banco"/>
			<xsl:apply-templates select="@CuentaBancaria"/>
			<xsl:apply-templates select="@SalarioBaseCotApor"/>
			<xsl:apply-templates select="@SalarioDiarioIntegrado"/>
			<xsl:value-of select="concat('|', normalize-space(@ClaveEntFed))"/>
		</xsl:for-each>

		<xsl:for-each select="nomina12:Percepciones">
			<xsl:apply-templates select="@TotalSueldos"/>
			<xsl:apply-templates select="@TotalSeparacionIndemnizacion"/>
			<xsl:apply-templates select="@TotalJubilacionPensionRetiro"/>
			<xsl:value-of select="concat('|', normalize-space(@TotalGravado))"/>
			<xsl:value-of select="concat('|', normalize-space(@TotalExento))"/>
			<xsl:for-each select="nomina12:Percepcion">
				<xsl:value-of select="concat('|', normalize-space(@TipoPercepcion))"/>
				<xsl:value-of select="concat('|', normalize-space(@Clave))"/>
				<xsl:value-of select="concat('|', normalize-space(@Concepto))"/>
				<xsl:value-of select="concat('|', normalize-space(@ImporteGravado))"/>
				<xsl:value-of select="concat('|', normalize-space(@ImporteExento))"/>
				<xsl:for-each select="nomina12:AccionesOTitulos">
					<xsl:value-of select="concat('|', normalize-space(@ValorMercado))"/>
					<xsl:value-of select="concat('|', normalize-space(@PrecioAlOtorgarse))"/>
				</xsl:for-each>
				<xsl:for-each select="nomina12:HorasExtra">
					<xsl:value-of select="concat('|', normalize-space(@Dias))"/>
					<xsl:value-of select="concat('|', normalize-space(@TipoHoras))"/>
					<xsl:value-of select="concat('|', normalize-space(@HorasExtra))"/>
					<xsl:value-of select="concat('|', normalize-space(@ImportePagado))"/>
				</xsl:for-each>
			</xsl:for-each>
			<xsl:for-each select="nomina12:JubilacionPensionRetiro">
				<xsl:apply-templates select="@TotalUnaExhibicion"/>
				<xsl:apply-templates select="@TotalParcialidad"/>
				<xsl:apply-templates select="@MontoDiario"/>
				<xsl:value-of select="concat('|', normalize-space(@IngresoAcumulable))"/>
				<xsl:value-of select="concat('|', normalize-space(@IngresoNoAcumulable))"/>
			</xsl:for-each>
			<xsl:for-each select="nomina12:SeparacionIndemnizacion">
				<xsl:value-of select="concat('|', normalize-space(@TotalPagado))"/>
				<xsl:value-of select="concat('|', normalize-space(@NumAñosServicio))"/>
				<xsl:value-of select="concat('|', normalize-space(@UltimoSueldoMensOrd))"/>
				<xsl:value-of select="concat('|', normalize-space(@IngresoAcumulable))"/>
				<xsl:value-of select="concat('|', normalize-space(@IngresoNoAcumulable))"/>
			</xsl:for-each>
		</xsl:for-each>

		<xsl:for-each select="nomina12:Deducciones">
			<xsl:apply-templates select="@TotalOtrasDeducciones"/>
			<xsl:apply-templates select="@TotalImpuestosRetenidos"/>
			<xsl:for-each select="nomina12:Deduccion">
				<xsl:value-of select="concat('|', normalize-space(@TipoDeduccion))"/>
				<xsl:value-of select="concat('|', normalize-space(@Clave))"/>
				<xsl:value-of select="concat('|', normalize-space(@Concepto))"/>
				<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
			</xsl:for-each>
		</xsl:for-each>

		<xsl:for-each select="nomina12:OtrosPagos/nomina12:OtroPago">
			<xsl:value-of select="concat('|', normalize-space(@TipoOtroPago))"/>
			<xsl:value-of select="concat('|', normalize-space(@Clave))"/>
			<xsl:value-of select="concat('|', normalize-space(@Concepto))"/>
			<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
			<xsl:for-each select="nomina12:SubsidioAlEmpleo">
				<xsl:value-of select="concat('|', normalize-space(@SubsidioCausado))"/>
			</xsl:for-each>
			<xsl:for-each select="nomina12:CompensacionSaldosAFavor">
				<xsl:value-of select="concat('|', normalize-space(@SaldoAFavor))"/>
				<xsl:value-of select="concat('|', normalize-space(@Año))"/>
				<xsl:value-of select="concat('|', normalize-space(@RemanenteSalFav))"/>
			</xsl:for-each>
		</xsl:for-each>

		<xsl:for-each select="nomina12:Incapacidades/nomina12:Incapacidad">
			<xsl:value-of select="concat('|', normalize-space(@DiasIncapacidad))"/>
			<xsl:value-of select="concat('|', normalize-space(@TipoIncapacidad))"/>
			<xsl:apply-templates select="@ImporteMonetario"/>
		</xsl:for-each>
	</xsl:template>

	<!-- ImpuestosLocales 1.0 -->
	<xsl:template match="implocal:ImpuestosLocales">
		<xsl:value-of select="concat('|', normalize-space(@version))"/>
		<xsl:value-of select="concat('|', normalize-space(@TotaldeRetenciones))"/>
		<xsl:value-of select="concat('|', normalize-space(@TotaldeTraslados))"/>
		<xsl:for-each select="implocal:RetencionesLocales">
			<xsl:value-of select="concat('|', normalize-space(@ImpLocRetenido))"/>
			<xsl:value-of select="concat('|', normalize-space(@TasadeRetencion))"/>
			<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
		</xsl:for-each>
		<xsl:for-each select="implocal:TrasladosLocales">
			<xsl:value-of select="concat('|', normalize-space(@ImpLocTrasladado))"/>
			<xsl:value-of select="concat('|', normalize-space(@TasadeTraslado))"/>
			<xsl:value-of select="concat('|', normalize-space(@Importe))"/>
		</xsl:for-each>
	</xsl:template>

	<!-- LeyendasFiscales 1.0 -->
	<xsl:template match="leyendasFisc:LeyendasFiscales">
		<xsl:value-of select="concat('|', normalize-space(@version))"/>
		<xsl:for-each select="leyendasFisc:Leyenda">
			<xsl:apply-templates select="@disposicionFiscal"/>
			<xsl:apply-templates select="@norma"/>
			<xsl:value-of select="concat('|', normalize-space(@textoLeyenda))"/>
		</xsl:for-each>
	</xsl:template>

	<!-- servicioparcialconstruccion 1.0 -->
	<xsl:template match="servicioparcial:parcialesconstruccion">
		<xsl:value-of select="concat('|', normalize-space(@Version))"/>
		<xsl:value-of select="concat('|', normalize-space(@NumPerLicoAut))"/>
		<xsl:for-each select="servicioparcial:Inmueble">
			<xsl:value-of select="concat('|', normalize-space(@Calle))"/>
			<xsl:apply-templates select="@NoExterior"/>
			<xsl:apply-templates select="@NoInterior"/>
			<xsl:apply-templates select="@Colonia"/>
			<xsl:apply-templates select="@Localidad"/>
			<xsl:apply-templates select="@Referencia"/>
			<xsl:value-of select="concat('|', normalize-space(@Municipio))"/>
			<xsl:value-of select="concat('|', normalize-space(@Estado))"/>
			<xsl:value-of select="concat('|', normalize-space(@CodigoPostal))"/>
		</xsl:for-each>
	</xsl:template>

	<!-- ComercioExterior 1.1 -->
	<xsl:template match="cce11:ComercioExterior">
		<xsl:value-of select="concat('|', normalize-space(@Version))"/>
		<xsl:apply-templates select="@MotivoTraslado"/>
		<xsl:value-of select="concat('|', normalize-space(@TipoOperacion))"/>
		<xsl:apply-templates select="@ClaveDePedimento"/>
		<xsl:apply-templates select="@CertificadoOrigen"/>
		<xsl:apply-templates select="@NumCertificadoOrigen"/>
		<xsl:apply-templates select="@NumeroExportadorConfiable"/>
		<xsl:apply-templates select="@Incoterm"/>
		<xsl:apply-templates select="@Subdivision"/>
		<xsl:apply-templates select="@Observaciones"/>
		<xsl:apply-templates select="@TipoCambioUSD"/>
		<xsl:apply-templates select="@TotalUSD"/>
		<xsl:for-each select="cce11:Emisor">
			<xsl:apply-templates select="@Curp"/>
			<xsl:apply-templates select="cce11:Domicilio"/>
		</xsl:for-each>
		<xsl:for-each select="cce11:Receptor">
			<xsl:apply-templates select="@NumRegIdTrib"/>
			<xsl:apply-templates select="cce11:Domicilio"/>
		</xsl:for-each>
		<xsl:for-each select="cce11:Mercancias/cce11:Mercancia">
			<xsl:value-of select="concat('|', normalize-space(@NoIdentificacion))"/>
			<xsl:apply-templates select="@FraccionArancelaria"/>
			<xsl:apply-templates select="@CantidadAduana"/>
			<xsl:apply-templates select="@UnidadAduana"/>
			<xsl:apply-templates select="@ValorUnitarioAduana"/>
			<xsl:value-of select="concat('|', normalize-space(@ValorDolares))"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="cce11:Domicilio">
		<xsl:value-of select="concat('|', normalize-space(@Calle))"/>
		<xsl:apply-templates select="@NumeroExterior"/>
		<xsl:apply-templates select="@NumeroInterior"/>
		<xsl:apply-templates select="@Colonia"/>
		<xsl:apply-templates select="@Localidad"/>
		<xsl:apply-templates select="@Referencia"/>
		<xsl:apply-templates select="@Municipio"/>
		<xsl:value-of select="concat('|', normalize-space(@Estado))"/>
		<xsl:value-of select="concat('|', normalize-space(@Pais))"/>
		<xsl:value-of select="concat('|', normalize-space(@CodigoPostal))"/>
	</xsl:template>

</xsl:stylesheet>
