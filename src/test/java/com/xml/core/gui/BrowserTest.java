package com.xml.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import lbs.xml.core.DB;
import lbs.xml.core.MainWindow;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/**
 * "Descargar con CIECF": an XML downloaded from the portal (here its stand-in) with the session of
 * the web view is imported into the selected company. The program keeps its files in the folder
 * it runs in, so the case runs in a child JVM (headless) in a fresh folder.
 */
class BrowserTest {

	static final String RFC = "AAAA000101AAA";
	static final String UUID = "6F1D2C3B-0000-4000-8000-00000000CAFE";

	@TempDir
	Path tmp;

	@Test
	void importaElXmlDescargadoConLaSesionDelPortal() throws Exception {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), BrowserTest.class.getName())
				.directory(tmp.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
		assertEquals(0, p.exitValue(), out);
	}

	/** The child: exit 0 when the case passes. */
	public static void main(String[] args) {
		try {
			File cfdis = new File(StandIns.local(), "cfdis");
			cfdis.mkdirs();
			Files.writeString(new File(cfdis, UUID + ".xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\""
					+ " Version=\"3.3\" Serie=\"A\" Folio=\"7\" Fecha=\"2024-03-05T10:00:00\" Sello=\"U2VsbG8=\" NoCertificado=\"30001000000500003416\""
					+ " SubTotal=\"100.00\" Moneda=\"MXN\" Total=\"116.00\" TipoDeComprobante=\"I\" FormaPago=\"03\" MetodoPago=\"PUE\" LugarExpedicion=\"01000\">"
					+ "<cfdi:Emisor Rfc=\"PRO010101AB1\" Nombre=\"PROVEEDOR SA\" RegimenFiscal=\"601\"/><cfdi:Receptor Rfc=\"" + RFC + "\" Nombre=\"EMPRESA\" UsoCFDI=\"G03\"/>"
					+ "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"01010101\" Cantidad=\"1\" ClaveUnidad=\"ACT\" Descripcion=\"Servicio\" ValorUnitario=\"100.00\" Importe=\"100.00\"/></cfdi:Conceptos>"
					+ "<cfdi:Impuestos TotalImpuestosTrasladados=\"16.00\"><cfdi:Traslados><cfdi:Traslado Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"16.00\"/></cfdi:Traslados></cfdi:Impuestos>"
					+ "<cfdi:Complemento><tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + UUID + "\" FechaTimbrado=\"2024-03-05T10:01:00\" RfcProvCertif=\"AAA010101AAA\""
					+ " SelloCFD=\"U2VsbG8=\" NoCertificadoSAT=\"30001000000500003416\" SelloSAT=\"U0FU\"/></cfdi:Complemento></cfdi:Comprobante>");
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
			MainWindow.rfc = RFC;
			MainWindow.db = new DB(RFC);
			String link = Browser.BASE_URL + "descarga?uuid=" + UUID;

			// Without the portal's session the download is refused and nothing is imported.
			assertTrue(Browser.importar(link).startsWith("No se pudo importar el XML descargado"));
			assertFalse(MainWindow.db.exists(UUID));

			// Logged in with the company's RFC and CIEC, the same link is imported with its PDF.
			HttpURLConnection login = (HttpURLConnection) new URL(Browser.BASE_URL + "login").openConnection();
			login.setDoOutput(true);
			login.getOutputStream().write(("rfc=" + RFC + "&ciec=secreta").getBytes(StandardCharsets.UTF_8));
			assertEquals(200, login.getResponseCode());
			assertEquals("XML importado.", Browser.importar(link));
			assertTrue(MainWindow.db.exists(UUID));
			assertEquals(RFC + "/2024/03/Recibidos/I/PRO010101AB1/" + UUID + ".xml", DB.getPathXml(RFC, UUID));
			assertTrue(Files.readString(Path.of(DB.getPathPdf(RFC, UUID)), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

			// With no company selected nothing is fetched.
			MainWindow.rfc = null;
			assertEquals("Debe seleccionar una empresa para trabajar", Browser.importar(link));
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
}
