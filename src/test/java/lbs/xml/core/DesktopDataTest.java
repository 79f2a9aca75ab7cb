/*
 * Four tests each start a child JVM with a case name. run copies work/ into a fresh temp folder,
 * runs this class's main there, and asserts the child exits with 0 within 300 seconds. The child's
 * main dispatches on that name and drives the program's static state (DB, MainWindow, Downloader)
 * directly. Helpers write stamped CFDI files, query SQLite files by JDBC, and fill a MainWindow's
 * private Swing fields by reflection. The static folio and ultimo persist across cfdi calls within
 * one child, which is how a payment points to the CFDI written just before it.
 */
package lbs.xml.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtadex.CfdiMeta;
import com.valtadex.Downloader;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.exceptions.LicenseLimit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.sun.net.httpserver.HttpServer;

import jxl.Cell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;

import lbs.xml.core.columns.Columns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/**
 * The desktop program's data: its database, the download with the E.Firma against the stand-ins,
 * the licence, and the browsing, filters and Excel of the main window. The program keeps its files
 * in the folder it runs in, so each case runs in a child JVM (headless) whose working folder is a
 * copy of work/; the child starts the stand-ins itself.
 */
class DesktopDataTest {

	/**
	 * The company RFC used throughout; the program stores it in upper case and uses it for the
	 * company's database and folder names.
	 */
	static final String RFC = "AAAA000101AAA";
	/**
	 * Passed as the E.Firma password wherever a company is added or edited, and to validarFiel
	 * with the key.key and cer.cer files copied from work/.
	 */
	static final String PASS = "YOUR_FIEL_PASSWORD";

	/**
	 * JUnit makes a new empty folder for each test, so every child starts from a fresh copy of
	 * work/.
	 */
	@TempDir
	Path tmp;

	@Test
	void empresasLicenciaSolicitudesYColumnas() throws Exception {
		run("empresas");
	}

	@Test
	void descargaConEFirmaListaNegraYEstatus() throws Exception {
		run("descarga");
	}

	@Test
	void consultaFiltrosTotalesExcelYBorrado() throws Exception {
		run("consulta");
	}

	@Test
	void arranqueSinVentanaNiBandejaIniciaLasDescargas() throws Exception {
		run("arranque");
	}

	void run(String caso) throws Exception {
		// The walk yields the root "work" itself first; it relativizes to an empty path, which
		// resolves to tmp itself. Directories come before their contents, so every file's parent
		// exists by the time it is copied.
		try (Stream<Path> files = Files.walk(Path.of("work"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = tmp.resolve(Path.of("work").relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The same java executable and class path as the test JVM are used, with tmp as working
		// directory, so every relative path the program uses resolves inside the copy.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), DesktopDataTest.class.getName(), caso)
				.directory(tmp.toFile()).redirectErrorStream(true).start();
		// All output is read until the child closes its stream before waiting on it, so a child
		// that writes a lot cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor returns false on timeout; the collected output is the failure message in both
		// assertions.
		assertTrue(p.waitFor(300, TimeUnit.SECONDS), out);
		assertEquals(0, p.exitValue(), out);
	}

	/** The child: runs one case in the current folder, exit 0 when it passes. */
	public static void main(String[] args) {
		try {
			// StandIns.local() is called before every case. Its folder is passed only to descarga,
			// which puts the CFDI files it serves there.
			File data = StandIns.local();
			// Any name other than the first three runs consulta. A missing argument throws, is
			// caught below, and ends the child with exit code 1.
			if (args[0].equals("empresas"))
				empresas();
			else if (args[0].equals("descarga"))
				descarga(data);
			else if (args[0].equals("arranque"))
				arranque();
			else
				consulta();
			// System.exit ends the child even if threads it started are still running, and the
			// exit code is what the parent checks.
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	static void empresas() throws Throwable {
		// Whatever the licence server answers, even "OK 9", is a refusal: the install stays at one company.
		HttpServer licencias = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Listens on an ephemeral port of the loopback address. The declared length of 4 matches
		// the 4 bytes of "OK 9".
		licencias.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("OK 9".getBytes());
			ex.close();
		});
		licencias.start();
		// The URL is set before DB.start and testLicencia2 run, so the licence calls in this case
		// go to the local server.
		System.setProperty("licencia.url", "http://127.0.0.1:" + licencias.getAddress().getPort() + "/");
		DB.start();
		DB.testLicencia2();
		assertEquals(1, MainWindow.totalEmpresas);
		LicenseLimit refused = assertThrows(LicenseLimit.class, () -> DB.agregarLicencia("ABCD-1234"));
		assertEquals("OK 9", refused.getMessage());
		assertEquals(1, MainWindow.totalEmpresas);
		// Even a refused key is stored together with the server's answer.
		assertArrayEquals(new String[] { "ABCD-1234", "OK 9" }, DB.getLicencia());
		licencias.stop(0);

		// The RFC is given in lower case; the next assertion expects it listed in upper case.
		DB.agregarEmpresa("Empresa Uno", "aaaa000101aaa", "ciec", "key.key", "cer.cer", PASS);
		assertEquals(RFC, MainWindow.empresas.get(0).getRfc());
		// With a one-company licence and one company already added, a second one is refused and
		// nothing is stored.
		assertThrows(LicenseLimit.class, () -> DB.agregarEmpresa("Empresa Dos", "BBB010101BB1", "", "", "", ""));
		assertEquals(1, DB.cargarEmpresas().size());
		// A company past the licensed number (kept from an earlier licence) is listed disabled.
		sql(DB.dbName, "INSERT INTO empresas (nombre, rfc) VALUES ('Empresa Dos', 'BBB010101BB1')");
		assertEquals(Empresas.disabledText, DB.cargarEmpresas().get(1).getNombre());

		DB.editarEmpresa("Empresa 1", RFC, "ciec2", "key.key", "cer.cer", PASS);
		Empresa e = DB.cargarEmpresas().get(0);
		assertEquals("Empresa 1", e.getNombre());
		assertEquals("ciec2", e.getCiecf());
		// key.key and cer.cer are resolved in the working folder, the copy of work/.
		assertTrue(DB.validarFiel(null, "key.key", "cer.cer", PASS));

		// Requests: one now, one programmed; duplicates are per company, type and period.
		MainWindow.rfc = RFC;
		// The arguments are id, RFC, year, month, day ("0"), type, and an optional "yyyy-MM-dd
		// HH:mm" time. A null time gives state Pendiente, a set time gives Programada.
		DB.agregarSolicitud("s1", RFC, "2024", "3", "0", "Emitidos", null);
		DB.agregarSolicitud("s2", RFC, "2024", "3", "0", "Recibidos", "2030-01-02 08:30");
		assertTrue(DB.existSolicitud("2024", "3", "0", "Emitidos"));
		assertFalse(DB.existSolicitud("2024", "4", "0", "Emitidos"));
		// existSolicitud checks against MainWindow.rfc, so switching it to another company hides
		// the March request. getSolicitudes still lists both, for all companies.
		MainWindow.rfc = "BBB010101BB1";
		assertFalse(DB.existSolicitud("2024", "3", "0", "Emitidos"));
		List<Solicitud> l = DB.getSolicitudes();
		assertEquals(2, l.size());
		assertNull(l.get(0).getFecha());
		assertEquals("Pendiente", l.get(0).getEstado());
		assertEquals("Empresa 1", l.get(0).getName());
		assertEquals("2030-01-02 08:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(l.get(1).getFecha()));
		assertEquals("Programada", l.get(1).getEstado());
		// The three-argument form stores the two ids and marks the request Solicitada; the
		// two-argument form stores its text as the state.
		DB.actualizarSolicitud("s1", "idc", "idm");
		assertEquals("Solicitada", DB.getSolicitudes().get(0).getEstado());
		assertEquals("idm", DB.getSolicitudes().get(0).getIdMeta());
		DB.actualizarSolicitud("s1", "Error SAT");
		assertEquals("Error SAT", DB.getSolicitudes().get(0).getEstado());
		DB.deleteSolicitudById("s2");
		assertEquals(1, DB.getSolicitudes().size());

		// The visible columns are kept in their order.
		DB.updateColumns(List.of("Total", "FolioFiscal", "ReceptorRfc"));
		MainWindow.columns = new Columns();
		DB.loadVisibleColumns();
		assertEquals(List.of("Total", "FolioFiscal", "ReceptorRFC"), MainWindow.columns.getVisibleLabels());

		// Deleting a company drops its requests; the next one takes its place in the licence.
		DB.deleteEmpresa(RFC);
		assertEquals(0, DB.getSolicitudes().size());
		// Once the first company is deleted, the row inserted earlier falls within the one-company
		// licence and is listed under its own name.
		assertEquals("Empresa Dos", DB.cargarEmpresas().get(0).getNombre());
	}

	/** Headless, the main window and its tray icon cannot be made: the start ends all the same. */
	static void arranque() throws Throwable {
		DB.start();
		// start runs on its own thread so a hang is caught by the 15-second join rather than
		// blocking the child until the parent's timeout.
		Thread start = new Thread(MainWindow::start);
		start.start();
		start.join(15000);
		assertFalse(start.isAlive(), "MainWindow.start waits for a tray icon that never comes");
		// Even without a window, start must have launched the thread named Downloader.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Downloader")));
	}

	static void descarga(File data) throws Throwable {
		File cfdis = new File(data, "cfdis");
		cfdis.mkdirs();
		String emitido = cfdi(cfdis, "I", "2024-03-05T10:00:00", RFC, "CCC010101CC1", "CLIENTE SA", 100, 16);
		String pago = cfdi(cfdis, "P", "2024-03-20T10:00:00", RFC, "CCC010101CC1", "CLIENTE SA", 0, 0);
		String recibido = cfdi(cfdis, "E", "2024-03-10T10:00:00", "LNE010101AB1", RFC, "EMPRESA", 50, 8);
		cfdi(cfdis, "I", "2024-04-02T10:00:00", RFC, "CCC010101CC1", "CLIENTE SA", 10, 1.6);
		listaNegra("LNE010101AB1");

		DB.start();
		DB.agregarEmpresa("Empresa", RFC, "", "key.key", "cer.cer", PASS);
		DB.agregarSolicitud("e", RFC, "2024", "3", "0", Downloader.EMITIDOS, null);
		DB.agregarSolicitud("r", RFC, "2024", "3", "0", Downloader.RECIBIDOS, null);
		// Both March requests are run to the end one after the other; each finished request is
		// removed from the list.
		for (Solicitud s : DB.getSolicitudes())
			procesar(s);
		assertEquals(0, DB.getSolicitudes().size());

		// The company's database lives in a folder named after its RFC inside the working folder.
		String db = RFC + "/" + RFC + ".db";
		assertEquals("3", sql(db, "SELECT COUNT(*) FROM cfdis"));
		// The issued invoice row: subtotal 100.0, IVA 16.0, total 116.0, state Activo, and not
		// blacklisted.
		assertEquals("I|2024|3|5|CLIENTE SA|100.0|16.0|116.0|Activo|No",
				sql(db, "SELECT TipoDeComprobante, ano, mes, dia, ReceptorNombre, SubTotal, IVA, Total, Estatus, EnListaNegra FROM cfdis WHERE FolioFiscal = ?", emitido));
		// Received XML is filed as RFC/year/month/Recibidos/type/issuer RFC/UUID.xml, and the
		// blacklisted issuer gives EnListaNegra Si.
		assertEquals("Si|" + RFC + "/2024/03/Recibidos/E/LNE010101AB1/" + recibido + ".xml",
				sql(db, "SELECT EnListaNegra, PathXml FROM cfdis WHERE FolioFiscal = ?", recibido));
		for (String uuid : List.of(emitido, pago, recibido)) {
			assertTrue(new String(Files.readAllBytes(Path.of(DB.getPathXml(RFC, uuid)))).contains(uuid));
			assertTrue(new String(Files.readAllBytes(Path.of(DB.getPathPdf(RFC, uuid)))).startsWith("%PDF"));
		}

		// "Actualizar estatus": the metadata reports the issued CFDI cancelled.
		Files.writeString(new File(cfdis, emitido + ".cancelado").toPath(), "2024-03-25T12:00:00");
		DB.agregarSolicitud("st", RFC, "2024", "3", "0", Downloader.ESTATUS, null);
		procesar(DB.getSolicitudes().get(0));
		assertEquals("Cancelado|2024-03-25T12:00:00", sql(db, "SELECT Estatus, FechaCancelacion FROM cfdis WHERE FolioFiscal = ?", emitido));
		assertEquals("Activo", sql(db, "SELECT Estatus FROM cfdis WHERE FolioFiscal = ?", pago));
		assertEquals(0, DB.getSolicitudes().size());
		// A metadata line without the Estatus column is of an active CFDI.
		assertEquals("Activo", new CfdiMeta("U1~AAA010101AAA", "Uuid~RfcEmisor").status);

		// The services fail: verificar answers not ready, and a failed log-in leaves the request to a
		// later try, as "Error SAT"; once they answer again, the download ends.
		String auth = System.getProperty("sat.autenticacion.url");
		String verificacion = System.getProperty("sat.verificacion.url");
		for (String tipo : List.of(Downloader.EMITIDOS, Downloader.ESTATUS)) {
			// The request id is the type itself. The status request is for 2 April, the date of
			// the April invoice.
			DB.agregarSolicitud(tipo, RFC, "2024", "4", tipo.equals(Downloader.ESTATUS) ? "2" : "0", tipo, null);
			Downloader d = new Downloader(DB.getSolicitudes().get(0));
			Runnable bajar = tipo.equals(Downloader.ESTATUS) ? d::actualizar : d::descargar;
			d.solicitar();
			// Port 1 on the loopback address refuses connections, so first verification and then
			// authentication fail, and verificar must answer false rather than throw.
			System.setProperty("sat.verificacion.url", "http://127.0.0.1:1/");
			assertFalse(d.verificar());
			System.setProperty("sat.autenticacion.url", "http://127.0.0.1:1/");
			assertFalse(d.verificar());
			System.setProperty("sat.verificacion.url", verificacion);
			System.setProperty("sat.autenticacion.url", auth);
			// With both URLs restored, verification is polled once a second, for at most 30 tries.
			for (int i = 0; !d.verificar(); i++) {
				assertTrue(i < 30);
				Thread.sleep(1000);
			}
			// Authentication is broken again just before the download, so it fails and leaves the
			// request as Error SAT instead of removing it.
			System.setProperty("sat.autenticacion.url", "http://127.0.0.1:1/");
			bajar.run();
			for (int i = 0; d.isDescargando(); i++) {
				assertTrue(i < 100);
				Thread.sleep(100);
			}
			assertEquals("Error SAT", DB.getSolicitudes().get(0).getEstado());
			System.setProperty("sat.autenticacion.url", auth);
			// The same Downloader must verify and download again once the service answers; the
			// wait is bounded at 1200 × 100 ms.
			assertTrue(d.verificar());
			bajar.run();
			for (int i = 0; !d.isFinalizado(); i++) {
				assertTrue(i < 1200);
				Thread.sleep(100);
			}
		}
		// The April invoice is added by the download and the April status request updates it, so
		// the table goes from 3 rows to 4 and no request is left.
		assertEquals("4", sql(db, "SELECT COUNT(*) FROM cfdis"));
		assertEquals(0, DB.getSolicitudes().size());
	}

	/** What MainWindow's downloader thread does with one request. */
	static void procesar(Solicitud s) throws Throwable {
		Downloader d = new Downloader(s);
		d.solicitar();
		// Assumes s is the first listed request, which holds because each earlier one is removed
		// once finished.
		assertEquals("Solicitada", DB.getSolicitudes().get(0).getEstado());
		for (int i = 0; !d.verificar(); i++) {
			assertTrue(i < 30);
			Thread.sleep(1000);
		}
		if (Downloader.ESTATUS.equals(d.getTipo()))
			d.actualizar();
		else
			d.descargar();
		// The end is seen through isFinalizado: there is no tray for its message here.
		for (int i = 0; !d.isFinalizado(); i++) {
			assertTrue(i < 1200);
			Thread.sleep(100);
		}
	}

	static void consulta() throws Throwable {
		// The XML files are written outside the working folder and imported from there, unlike
		// descarga, which goes through the download.
		File dir = Files.createTempDirectory("xml").toFile();
		listaNegra("LNE010101AB1");
		MainWindow.rfc = RFC;
		// MainWindow.rfc and MainWindow.db are set directly, without DB.start, as the window would
		// once a company is selected.
		MainWindow.db = new DB(RFC);
		String emitido = cfdi(dir, "I", "2024-03-05T10:00:00", RFC, "OBR010101AB1", "O'BRIEN SA", 100, 16);
		String pago = cfdi(dir, "P", "2024-03-20T10:00:00", RFC, "CCC010101CC1", "CLIENTE SA", 0, 0);
		String negra = cfdi(dir, "E", "2024-03-10T10:00:00", "LNE010101AB1", RFC, "EMPRESA", 50, 8);
		String cancelado = cfdi(dir, "I", "2024-03-12T10:00:00", "DDD010101DD1", RFC, "EMPRESA", 200, 32);
		cfdi(dir, "I", "2024-04-02T10:00:00", RFC, "CCC010101CC1", "CLIENTE SA", 10, 1.6);
		for (File f : dir.listFiles()) {
			String uuid = f.getName().replace(".xml", "");
			MainWindow.importCfdi(Files.readAllBytes(f.toPath()),
					uuid.equals(cancelado) ? new CfdiMeta(uuid, "Cancelado", "2024-03-15T00:00:00") : null);
		}
		// Importing the issued invoice a second time must not add a row; the March list below
		// holds it once.
		MainWindow.importCfdi(Files.readAllBytes(new File(dir, emitido + ".xml").toPath()), null);
		// Marks the CFDIs of March 2024 whose counterpart RFC is on the blacklist.
		MainWindow.db.updateBlackList("2024", "3", "0");

		// The main window's table, filters and totals, without a window: its fields are set here.
		MainWindow w = ventana();
		// The rows come in descending date order: 20, 12, 10 and 5 March.
		assertEquals(List.of(pago, cancelado, negra, emitido), cargar(w, "Todos", "3", "0"));
		// The subtotal is 100 + 0 + 50 + 200 = 350, the IVA is 16 + 0 + 8 + 32 = 56, and the total
		// is 406.
		assertEquals("Total CFDI's:|4|SubTotal:|$350.00|IVA:|$56.00|Total:|$406.00", totales(w));
		assertEquals(List.of(pago, emitido), cargar(w, "Emitidos", "3", "0"));
		assertEquals(List.of(cancelado, negra), cargar(w, "Recibidos", "3", "0"));
		// Month "0" means any month, so the April invoice is listed too. Day "10" keeps only the
		// CFDI of 10 March.
		assertEquals(5, cargar(w, "Todos", "0", "0").size());
		assertEquals(List.of(negra), cargar(w, "Todos", "3", "10"));
		set(w, "cboFiltro1", "ReceptorNombre");
		set(w, "txtFiltro1", "o'bri");
		// The lower-case text with an apostrophe must match the receptor name, so the filter
		// ignores case and handles the quote.
		assertEquals(List.of(emitido), cargar(w, "Todos", "3", "0"));
		set(w, "cboFiltro2", "TipoDeComprobante");
		set(w, "txtFiltro2", "P");
		// Filters combine: the issued invoice is not of type P, so nothing remains.
		assertEquals(List.of(), cargar(w, "Todos", "3", "0"));
		set(w, "txtFiltro1", "");
		set(w, "txtFiltro2", "");

		// "Descargar Excel": sheet Todos with the table, coloured by status; sheet Pagos with the payments.
		cargar(w, "Todos", "3", "0");
		// getXls is private; it is called by reflection on the window built without its
		// constructor, and returns the path of the file it wrote.
		Method getXls = MainWindow.class.getDeclaredMethod("getXls");
		getXls.setAccessible(true);
		Workbook book = Workbook.getWorkbook(new File((String) getXls.invoke(w)));
		assertEquals(List.of("Todos", "Pagos"), List.of(book.getSheetNames()));
		Sheet todos = book.getSheet("Todos");
		// One header row plus the four March rows, in table order. Column 9 is Total, and row 2 is
		// the cancelled invoice at 200 + 32 = 232.
		assertEquals(5, todos.getRows());
		assertEquals("Total", todos.getCell(9, 0).getContents());
		assertEquals(232.0, ((NumberCell) todos.getCell(9, 2)).getValue());
		// The font colour marks each row: the payment, the cancelled, the blacklisted and the
		// active invoice, in table order.
		assertEquals(Colour.DARK_YELLOW, colour(todos.getCell(0, 1)));
		assertEquals(Colour.GRAY_25, colour(todos.getCell(0, 2)));
		assertEquals(Colour.RED, colour(todos.getCell(0, 3)));
		assertEquals(Colour.BLACK, colour(todos.getCell(0, 4)));
		Sheet pagos = book.getSheet("Pagos");
		// The Pagos sheet has a header and the one related document. Its IdDocumento is the issued
		// invoice, because cfdi wrote the payment right after it.
		assertEquals(2, pagos.getRows());
		assertEquals("IdDocumento", pagos.getCell(13, 0).getContents());
		assertEquals(emitido, pagos.getCell(13, 1).getContents());
		assertEquals("116.00", pagos.getCell(14, 1).getContents());

		// "Reconstruir registros" rewrites a row from its XML.
		String db = RFC + "/" + RFC + ".db";
		sql(db, "UPDATE cfdis SET Total = 0, ReceptorNombre = '' WHERE FolioFiscal = ?", emitido);
		// The 4.0 file is read with Cfdi33, and the row's total, name and status are rebuilt from
		// it.
		MainWindow.db.updateCfdiRegister(new Cfdi33(DB.getPathXml(RFC, emitido)));
		assertEquals("116.0|O'BRIEN SA|Activo", sql(db, "SELECT Total, ReceptorNombre, Estatus FROM cfdis WHERE FolioFiscal = ?", emitido));

		// Deleting the company removes its downloaded XML and PDF.
		DB.start();
		DB.deleteEmpresa(RFC);
		assertFalse(new File(RFC).exists());
	}

	static MainWindow ventana() throws Throwable {
		Class<?> unsafe = Class.forName("sun.misc.Unsafe");
		Field f = unsafe.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		// allocateInstance creates the object without running any constructor, so no frame is
		// made; every field the cases touch is filled by hand below.
		MainWindow w = (MainWindow) unsafe.getMethod("allocateInstance", Class.class).invoke(f.get(null), MainWindow.class);
		MainWindow.columns = new Columns();
		set(w, "table", new JTable());
		set(w, "totalsPanel", new JPanel());
		set(w, "cboTipoDocto", new JComboBox<String>(new String[] { "Todos", "Emitidos", "Recibidos" }));
		for (String n : List.of("txtYear", "txtMonth", "txtDay", "txtFiltro1", "txtFiltro2", "txtFiltro3"))
			set(w, n, new JTextField());
		for (String n : List.of("cboFiltro1", "cboFiltro2", "cboFiltro3"))
			set(w, n, new JComboBox<Object>(MainWindow.columns.getColumnNamesForFilters().toArray()));
		set(w, "txtYear", "2024");
		w.setColumns();
		return w;
	}

	/**
	 * Sets the type, month and day the way a user would, reloads, and returns the window's keys
	 * list, which holds the listed UUIDs in table order.
	 */
	@SuppressWarnings("unchecked")
	static List<String> cargar(MainWindow w, String tipo, String mes, String dia) throws Throwable {
		set(w, "cboTipoDocto", tipo);
		set(w, "txtMonth", mes);
		set(w, "txtDay", dia);
		w.cargarCFDIs();
		return (List<String>) field(w, "keys");
	}

	/**
	 * Expects every component of the totals panel to be a JLabel, and joins their texts in panel
	 * order.
	 */
	static String totales(MainWindow w) throws Throwable {
		List<String> t = new ArrayList<String>();
		for (java.awt.Component c : ((JPanel) field(w, "totalsPanel")).getComponents())
			t.add(((JLabel) c).getText());
		return String.join("|", t);
	}

	static Object field(MainWindow w, String name) throws Throwable {
		Field f = MainWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(w);
	}

	/** Sets a field, or the text or selected item of the component it holds. */
	static void set(MainWindow w, String name, Object value) throws Throwable {
		Object current = field(w, name);
		if (value instanceof String && current instanceof JTextField)
			((JTextField) current).setText((String) value);
		else if (value instanceof String && current instanceof JComboBox)
			((JComboBox<?>) current).setSelectedItem(value);
		else {
			Field f = MainWindow.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(w, value);
		}
	}

	static Colour colour(Cell c) {
		return c.getCellFormat().getFont().getColour();
	}

	/** The program's blacklist.db in the working folder, with this RFC in it. */
	static void listaNegra(String rfc) throws Throwable {
		// The blacklist packaged with the program overwrites the working folder's file, so each
		// call starts from that list plus the one RFC added.
		try (InputStream in = MainWindow.class.getResourceAsStream("/lbs/xml/core/blacklist.db")) {
			Files.copy(in, Path.of("blacklist.db"), StandardCopyOption.REPLACE_EXISTING);
		}
		sql("blacklist.db", "INSERT INTO blacklist (rfc) VALUES (?)", rfc);
	}

	/** Runs a statement; for a query, the first row's values joined by "|". */
	static String sql(String db, String sql, Object... params) throws Throwable {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			java.sql.PreparedStatement ps = c.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// execute returns false for updates and inserts, which then give null.
			if (!ps.execute())
				return null;
			ResultSet rs = ps.getResultSet();
			List<String> v = new ArrayList<String>();
			// Only the first row is read; an empty result gives the empty string.
			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					v.add(rs.getString(i));
			}
			return String.join("|", v);
		}
	}

	/**
	 * Writes a stamped CFDI 4.0 to dir/<UUID>.xml and returns its UUID. A payment ("P") pays the
	 * CFDI of the previous call.
	 */
	static String cfdi(File dir, String tipo, String fecha, String emisor, String receptor, String nombreReceptor,
			double subTotal, double iva) throws Exception {
		// A random upper-case UUID names both the file and the TimbreFiscalDigital, so the
		// returned value finds the file and the database row.
		String uuid = java.util.UUID.randomUUID().toString().toUpperCase();
		String total = String.format("%.2f", subTotal + iva);
		// With zero IVA no Impuestos node is written at all, as for the payment.
		String impuestos = iva == 0 ? "" : "<cfdi:Impuestos TotalImpuestosTrasladados=\"" + String.format("%.2f", iva)
				+ "\"><cfdi:Traslados><cfdi:Traslado Base=\"" + String.format("%.2f", subTotal)
				+ "\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"" + String.format("%.2f", iva)
				+ "\"/></cfdi:Traslados></cfdi:Impuestos>";
		// A payment always pays 116.00 in full against ultimo, the UUID written by the previous
		// call, so a P must follow the invoice it pays.
		String pagos = !tipo.equals("P") ? "" : "<pago20:Pagos Version=\"2.0\"><pago20:Totales MontoTotalPagos=\"116.00\"/>"
				+ "<pago20:Pago FechaPago=\"" + fecha + "\" FormaDePagoP=\"03\" MonedaP=\"MXN\" TipoCambioP=\"1\" Monto=\"116.00\">"
				+ "<pago20:DoctoRelacionado IdDocumento=\"" + ultimo + "\" MonedaDR=\"MXN\" EquivalenciaDR=\"1\" NumParcialidad=\"1\""
				+ " ImpSaldoAnt=\"116.00\" ImpPagado=\"116.00\" ImpSaldoInsoluto=\"0.00\" ObjetoImpDR=\"01\"/></pago20:Pago></pago20:Pagos>";
		// Folio counts up per call. A P gets currency XXX, use CP01 and no FormaPago or
		// MetodoPago. An apostrophe in the receptor name is escaped as &apos; to keep the
		// attribute valid.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\""
				+ " xmlns:pago20=\"http://www.sat.gob.mx/Pagos20\" xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\""
				+ " Version=\"4.0\" Serie=\"A\" Folio=\"" + (++folio) + "\" Fecha=\"" + fecha + "\" Sello=\"U2VsbG9EZVBydWViYQ==\""
				+ " NoCertificado=\"30001000000500003416\" Certificado=\"\" SubTotal=\"" + String.format("%.2f", subTotal)
				+ "\" Moneda=\"" + (tipo.equals("P") ? "XXX" : "MXN") + "\" Total=\"" + total + "\" TipoDeComprobante=\"" + tipo
				+ "\" Exportacion=\"01\"" + (tipo.equals("P") ? "" : " FormaPago=\"03\" MetodoPago=\"PUE\"")
				+ " LugarExpedicion=\"01000\"><cfdi:Emisor Rfc=\"" + emisor + "\" Nombre=\"" + (emisor.equals(RFC) ? "EMPRESA" : "PROVEEDOR SA")
				+ "\" RegimenFiscal=\"601\"/><cfdi:Receptor Rfc=\"" + receptor + "\" Nombre=\"" + nombreReceptor.replace("'", "&apos;")
				+ "\" DomicilioFiscalReceptor=\"01000\" RegimenFiscalReceptor=\"601\" UsoCFDI=\"" + (tipo.equals("P") ? "CP01" : "G03")
				+ "\"/><cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"01010101\" Cantidad=\"1\" ClaveUnidad=\"ACT\" Descripcion=\"Servicio\""
				+ " ValorUnitario=\"" + String.format("%.2f", subTotal) + "\" Importe=\"" + String.format("%.2f", subTotal)
				+ "\" ObjetoImp=\"01\"/></cfdi:Conceptos>" + impuestos + "<cfdi:Complemento>" + pagos
				+ "<tfd:TimbreFiscalDigital Version=\"1.1\" UUID=\"" + uuid + "\" FechaTimbrado=\"" + fecha
				+ "\" RfcProvCertif=\"AAA010101AAA\" SelloCFD=\"U2VsbG9EZVBydWViYQ==\" NoCertificadoSAT=\"30001000000500003416\""
				+ " SelloSAT=\"U2VsbG9TQVQ=\"/></cfdi:Complemento></cfdi:Comprobante>";
		Files.writeString(new File(dir, uuid + ".xml").toPath(), xml);
		// Set only after the file is written, so the next payment refers to a CFDI that exists on
		// disk.
		ultimo = uuid;
		return uuid;
	}

	/**
	 * Static and per child JVM: each case starts with folio 0 and no previous UUID.
	 */
	static int folio;
	static String ultimo;
}
