/*
 * Exercises the CFDI builders end to end: cases assemble 3.3 and 4.0 documents through setters and
 * the helpers below, seal them with the key and certificate loaded from work/, and read the result
 * back by XPath and through getters. assertSelloVerifies checks each seal against the certificate
 * embedded in the document itself, so signing, the cadena original and the Certificado attribute
 * are all checked together. Several cases never seal and rely on calcTotales or on get to build
 * totals and complement nodes. The last two cases drive LbsXml directly, from a bare DOM element
 * and from many threads at once.
 */
package com.valtadex.cfdi;

import static org.junit.jupiter.api.Assertions.*;

import com.valtadex.LbsCrypt;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.cfdi.v33.CfdiI33;
import com.valtadex.cfdi.v33.CfdiN33;
import com.valtadex.cfdi.v40.Cfdi40;
import com.valtadex.cfdi.v40.CfdiN40;
import com.valtadex.cfdi.v40.CfdiP40;
import com.valtadex.cfdi.v40.CompPago40;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class CfdiTest {

	/**
	 * Opens a fresh key and certificate stream on every call, so each sealing reads them from the
	 * start; the paths are relative, so the tests must run with the project folder as working
	 * directory.
	 */
	static LbsCrypt csd() throws Exception {
		return new LbsCrypt(new FileInputStream("work/CSD01_AAA010101AAA.key"), "12345678a",
				new FileInputStream("work/CSD01_AAA010101AAA.cer"));
	}

	/** The Sello must verify with the document's own Certificado over its cadena original. */
	static void assertSelloVerifies(Cfdi cfdi) throws Exception {
		// The certificate is taken from the sealed document, not from the LbsCrypt, so a mismatch
		// between the embedded Certificado and the signing key makes the verification fail.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getDecoder().decode(cfdi.nodoComprobante.getAttribute("Certificado"))));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(cert);
		// Verification is over the UTF-8 bytes of the cadena original; any difference in encoding
		// or in the cadena text breaks it.
		sig.update(cfdi.getCadenaOriginal().getBytes("UTF-8"));
		assertTrue(sig.verify(Base64.getDecoder().decode(cfdi.getSelloCfd())));
	}

	/**
	 * Builds an invoice header with no concepts; callers add partidas before totals or sealing.
	 * The current date is used, so the cadena changes from run to run.
	 */
	static CfdiI33 factura() {
		CfdiI33 cfdi = new CfdiI33();
		cfdi.setXsltCadenaPath("work/");
		cfdi.setFecha(new Date());
		cfdi.setFolio("1234");
		cfdi.setFormaPago("01");
		cfdi.setLugarExpedicion("14100");
		cfdi.setMetodoPago("PUE");
		cfdi.setMoneda("MXN");
		cfdi.setTipoCambio(1.0);
		cfdi.setEmisor("Empresa S.A. de C.V.", "AAA010101AAA", "601");
		cfdi.setReceptor("Publico en general", "XAXX010101000", "G01");
		return cfdi;
	}

	/**
	 * One unit of a single concept whose IVA traslado is 16% of getImpTot. For example, importe
	 * 250.5 gives an IVA importe of 40.08.
	 */
	static PartidaCfdi partida(double importe, Double descuento) {
		PartidaCfdi p = new PartidaCfdi(1.0, "PZA", "H87", "0001", "26101766", "Regulador", importe, descuento);
		p.agregarImpuestoTrasladado(p.getImpTot(), ImpuestoCfdi.IVA, ImpuestoCfdi.TASA, 0.16, 0.16 * p.getImpTot());
		return p;
	}

	@Test
	void facturaConIvaSelladaVerifica() throws Exception {
		CfdiI33 cfdi = factura();
		cfdi.agregarPartida(partida(1000.0, null));
		cfdi.agregarPartida(partida(250.5, null));
		LbsCrypt crypt = csd();
		cfdi.sellar(crypt);

		// The certificate number must be copied from the LbsCrypt into the document during sellar.
		assertEquals(crypt.getCertNo(), cfdi.getNoCertificado());
		// The subtotal is 1000.00 + 250.50 = 1250.50, and the IVA is 160.00 + 40.08 = 200.08, so
		// the total is 1250.50 + 200.08 = 1450.58.
		assertEquals("1250.50", cfdi.getSubtotal());
		assertEquals("200.08", cfdi.getTotalImpuestosTrasladados());
		assertEquals("1450.58", cfdi.getTotal());
		String cadena = cfdi.getCadenaOriginal();
		assertTrue(cadena.startsWith("||3.3|1234|"), cadena);
		// The seal is computed over the cadena, so the cadena must not contain the seal itself.
		assertFalse(cadena.contains(cfdi.getSelloCfd()));
		assertSelloVerifies(cfdi);
	}

	@Test
	void addImpuestoAgrupaPorImpuestoTipoYTasa() throws Exception {
		CfdiI33 cfdi = factura();
		cfdi.agregarPartida(partida(100.0, null));
		cfdi.agregarPartida(partida(50.0, null));
		PartidaCfdi exenta = new PartidaCfdi(1.0, null, "H87", null, "26101766", "Exento", 10.0, null);
		exenta.agregarImpuestoTrasladado(10.0, ImpuestoCfdi.IVA, ImpuestoCfdi.TASA, 0.0, 0.0);
		cfdi.agregarPartida(exenta);
		// Two concepts share IVA Tasa 0.16 and one uses rate 0.0, so grouping by tax, factor type
		// and rate must yield exactly two Traslado nodes: 16.00 + 8.00 = 24.00 at 0.160000, and
		// 0.00 at 0.000000.
		cfdi.calcTotales();

		assertEquals(2, cfdi.getNodes("/Comprobante/Impuestos/Traslados/Traslado").getLength());
		assertEquals("24.00", cfdi.get("/Comprobante/Impuestos/Traslados/Traslado[@TasaOCuota='0.160000']/@Importe"));
		assertEquals("0.00", cfdi.get("/Comprobante/Impuestos/Traslados/Traslado[@TasaOCuota='0.000000']/@Importe"));
	}

	@Test
	void calcTotalesRestaElDescuento() throws Exception {
		CfdiI33 cfdi = factura();
		cfdi.agregarPartida(partida(100.0, 5.0));
		cfdi.calcTotales();

		// The subtotal stays at the gross 100.00 and the discount is reported apart. The expected
		// total of 111.00 is 100.00 − 5.00 + 16.00.
		assertEquals("100.00", cfdi.getSubtotal());
		assertEquals("5.00", cfdi.getDescuento());
		assertEquals("111.00", cfdi.getTotal());
	}

	@Test
	void nominaConComplemento() throws Exception {
		CfdiN33 cfdi = new CfdiN33();
		cfdi.setXsltCadenaPath("work/");
		cfdi.setLugarExpedicion("14100");
		cfdi.setEmisor("Empresa S.A. de C.V.", "AAA010101AAA", "601");
		cfdi.setReceptor("Juan Perez", "PEPJ800101AAA", "P01");
		ComplementoNominaCfdi c = new ComplementoNominaCfdi();
		c.setTipoNomina("O");
		c.setFechaPago(new Date());
		c.setFechaInicialPago(new Date());
		c.setFechaFinalPago(new Date());
		c.setNumDiasPagados(15.0);
		c.setCurpReceptor("PEPJ800101HDFRRN09");
		c.setTipoRegimen(2);
		c.setNumEmpleado(7);
		c.setClaveEntidadFed("CMX");
		c.setTotalPercepciones(5000.0);
		c.setTotalOtrosPagos(0.0);
		c.setTotalGravado(5000.0);
		c.setTotalExento(0.0);
		c.setTotalDeducciones(600.0);
		c.agregarPercepcion(1, 1, "Sueldo", 5000.0, 0.0, "", "", "", "", "", "");
		c.agregarDeduccion(2, 2, "ISR", 600.0);
		cfdi.setComplemento(c);
		// No Fecha is set before sealing, so sellar has to run without one.
		cfdi.sellar(csd());

		// The single deduction of 600.00 appears both as TotalImpuestosRetenidos and as the
		// concept's Descuento, so the total is 5000.00 − 600.00 = 4400.00.
		assertEquals("5000.00", cfdi.get("/Comprobante/Complemento/Nomina/@TotalPercepciones"));
		assertEquals("600.00", cfdi.get("/Comprobante/Complemento/Nomina/Deducciones/@TotalImpuestosRetenidos"));
		assertEquals("600.00", cfdi.get("/Comprobante/Conceptos/Concepto/@Descuento"));
		assertEquals("4400.00", cfdi.getTotal());
		// The cadena carries the payroll complement, whose version 1.2 is followed by TipoNomina
		// O.
		assertTrue(cfdi.getCadenaOriginal().contains("|1.2|O|"));
		assertSelloVerifies(cfdi);
	}

	@Test
	void pagoConComplementoYTotales() throws Throwable {
		CfdiP40 cfdi = new CfdiP40();
		cfdi.setXsltCadenaPath("work/");
		cfdi.setFecha(new Date());
		cfdi.setLugarExpedicion("14100");
		cfdi.setEmisor("Empresa S.A. de C.V.", "AAA010101AAA", "601");
		cfdi.setReceptor("Cliente", "URE180429TM6", "CP01", "86991", "601");
		CompPago40 pago = new CompPago40(new Date(), "03", "MXN", 116.0);
		CompPago40.DoctoRelacionado docto = new CompPago40.DoctoRelacionado(
				"6B1B8E29-9E6B-4C2E-8E50-1C4E2F0A9D11", "A", "7", "MXN", 1, 116.0, 116.0, 0.0);
		// A document with base 100.00 at Tasa 0.16 and an importe of 16.00 must surface in Totales
		// under the IVA16 base and tax attributes. The paid 116.00 becomes MontoTotalPagos.
		docto.getImpuestos().add(new ImpuestoCfdi(ImpuestoCfdi.TIPO_TRASLADO, 100.0, "002", "Tasa", 0.16, 16.0));
		pago.getDocumentos().add(docto);
		cfdi.setComplementoPago(pago);
		cfdi.sellar(csd());

		assertEquals("116.00", cfdi.get("/Comprobante/Complemento/Pagos/Totales/@MontoTotalPagos"));
		assertEquals("100.00", cfdi.get("/Comprobante/Complemento/Pagos/Totales/@TotalTrasladosBaseIVA16"));
		assertEquals("16.00", cfdi.get("/Comprobante/Complemento/Pagos/Totales/@TotalTrasladosImpuestoIVA16"));
		assertTrue(cfdi.getCadenaOriginal().startsWith("||4.0|"));
		assertSelloVerifies(cfdi);

		// parse picks the class by Version: Cfdi40 for "4.0", Cfdi33 for the rest.
		assertTrue(Cfdi.parse(cfdi.getBytes()) instanceof Cfdi40);
		CfdiI33 factura = factura();
		// A 3.3 invoice read back must not come out as the 4.0 class.
		assertTrue(Cfdi.parse(factura.getBytes()) instanceof Cfdi33);
		assertFalse(Cfdi.parse(factura.getBytes()) instanceof Cfdi40);
	}

	@Test
	void calcTotalesAntesDeSellarNoDuplicaElSubTotal() throws Exception {
		CfdiI33 cfdi = factura();
		cfdi.agregarPartida(partida(100.0, null));
		// calcTotales runs before sellar, which computes totals again. The subtotal must stay at
		// 100.00, not be doubled to 200.00, and the total must be 116.00.
		cfdi.calcTotales();
		cfdi.sellar(csd());

		assertEquals("100.00", cfdi.getSubtotal());
		assertEquals("116.00", cfdi.getTotal());
	}

	@Test
	void comercioExteriorEnPesosDivideEntreElTipoDeCambio() throws Exception {
		CfdiI33 cfdi = factura();
		cfdi.agregarPartida(partida(175.0, null));
		// The concept's 175.00 in pesos divided by the exchange rate of 17.5 passed here gives
		// 10.00 dollars, for both the goods line and TotalUSD.
		cfdi.buildCce(null, null, null, "FOB", 17.5, null, null, null, null, null, null, null, "14100",
				null, null, null, null, null, null, null, null, null, "USA", "8471300100");

		assertEquals("10.00", cfdi.get("/Comprobante/Complemento/ComercioExterior/Mercancias/Mercancia/@ValorDolares"));
		assertEquals("10.00", cfdi.get("/Comprobante/Complemento/ComercioExterior/@TotalUSD"));
	}

	/**
	 * A payroll complement with one 5000.00 perception and no deductions or other payments; each
	 * case adds what it needs on top.
	 */
	static ComplementoNominaCfdi complementoNomina() {
		ComplementoNominaCfdi c = new ComplementoNominaCfdi();
		c.setTipoNomina("O");
		c.setFechaPago(new Date());
		c.setFechaInicialPago(new Date());
		c.setFechaFinalPago(new Date());
		c.setNumDiasPagados(15.0);
		c.setCurpReceptor("PEPJ800101HDFRRN09");
		c.setTipoRegimen(2);
		c.setNumEmpleado(7);
		c.setClaveEntidadFed("CMX");
		c.setTotalPercepciones(5000.0);
		c.setTotalGravado(5000.0);
		c.setTotalExento(0.0);
		c.agregarPercepcion(1, 1, "Sueldo", 5000.0, 0.0, "", "", "", "", "", "");
		return c;
	}

	/** No other payments: TotalOtrosPagos stays null, which the concept line counts as zero. */
	@Test
	void nominaSinOtrosPagos() throws Exception {
		// The same complement object is attached to both a 3.3 and a 4.0 payroll document, and
		// both must render it the same way.
		ComplementoNominaCfdi c = complementoNomina();
		c.setSncf("IM");
		CfdiN33 n33 = new CfdiN33();
		n33.setComplemento(c);
		CfdiN40 n40 = new CfdiN40();
		n40.setComplemento(c);

		for (Cfdi cfdi : new Cfdi[] { n33, n40 }) {
			assertEquals("5000.00", cfdi.get("/Comprobante/Complemento/Nomina/@TotalPercepciones"));
			// The empty string shows that no TotalOtrosPagos value is written when it was never
			// set.
			assertEquals("", cfdi.get("/Comprobante/Complemento/Nomina/@TotalOtrosPagos"));
			// With SNCF origin IM, the expected own-resource amount of 2500.00 is half of the
			// 5000.00 of perceptions.
			assertEquals("2500.00", cfdi.get("/Comprobante/Complemento/Nomina/Emisor/EntidadSNCF/@MontoRecursoPropio"));
			assertEquals("5000.00", cfdi.get("/Comprobante/Conceptos/Concepto/@Importe"));
		}
	}

	@Test
	void nominaSubsidioCausadoDelOtroPago() throws Exception {
		ComplementoNominaCfdi c = complementoNomina();
		c.setTotalOtrosPagos(100.0);
		// SubsidioCausado is passed as text and must be written unchanged under the other
		// payment's SubsidioAlEmpleo node.
		c.agregarOtroPago(2, 3, "Subsidio para el empleo", 100.0, "150.00", "", "", "");
		CfdiN40 cfdi = new CfdiN40();
		cfdi.setComplemento(c);

		assertEquals("100.00", cfdi.get("/Comprobante/Complemento/Nomina/OtrosPagos/OtroPago/@Importe"));
		assertEquals("150.00", cfdi.get("/Comprobante/Complemento/Nomina/OtrosPagos/OtroPago/SubsidioAlEmpleo/@SubsidioCausado"));
	}

	@Test
	void pagoConTrasladoExento() throws Throwable {
		CfdiP40 cfdi = new CfdiP40();
		CompPago40 pago = new CompPago40(new Date(), "03", "MXN", 100.0);
		CompPago40.DoctoRelacionado docto = new CompPago40.DoctoRelacionado(
				"6B1B8E29-9E6B-4C2E-8E50-1C4E2F0A9D11", "A", "8", "MXN", 1, 100.0, 100.0, 0.0);
		// A traslado with factor Exento and rate 0.0 counts toward the exempt base only. It must
		// not be treated as a zero-rate tax, so BaseIVA0 stays empty.
		docto.getImpuestos().add(new ImpuestoCfdi(ImpuestoCfdi.TIPO_TRASLADO, 100.0, "002", "Exento", 0.0, 0.0));
		pago.getDocumentos().add(docto);
		cfdi.setComplementoPago(pago);

		assertEquals("100.00", cfdi.get("/Comprobante/Complemento/Pagos/Totales/@TotalTrasladosBaseIVAExento"));
		assertEquals("", cfdi.get("/Comprobante/Complemento/Pagos/Totales/@TotalTrasladosBaseIVA0"));
	}

	/** An element of a document built elsewhere, before or without any other LbsXml. */
	@Test
	void lbsXmlDeUnElemento() throws Throwable {
		// The element comes from a plain JAXP document, so LbsXml must read attributes from an
		// element it did not parse itself.
		org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		org.w3c.dom.Element e = doc.createElement("Comprobante");
		e.setAttribute("Version", "4.0");

		assertEquals("4.0", new LbsXml(e).getVersion());
	}

	@Test
	void lbsXmlEnVariosHilosALaVez() throws Exception {
		byte[] xml = factura().getBytes();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<String>> folios = new ArrayList<Future<String>>();
			// 400 parses of the same bytes run on 4 threads. Any Throwable becomes its text, so a
			// failure shows up as a mismatching folio in the assertion instead of an
			// ExecutionException.
			for (int i = 0; i < 400; i++)
				folios.add(pool.submit(() -> {
					try {
						return new LbsXml(xml).get("/Comprobante/@Folio");
					} catch (Throwable t) {
						return t.toString();
					}
				}));
			for (Future<String> folio : folios)
				assertEquals("1234", folio.get());
		} finally {
			// The pool is shut down in finally, so its threads end even when an assertion fails.
			pool.shutdown();
		}
	}
}
