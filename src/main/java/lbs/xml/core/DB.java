package lbs.xml.core;

import com.valtadex.CfdiMeta;
import com.valtadex.LbsCrypt;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.LicenseLimit;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.sqlite.SQLiteConfig;

/**
 * The program's data in SQLite: its own database in the working folder (companies, download
 * requests, visible columns and the licence) and the CFDIs of each company in
 * <RFC>/<RFC>.db, table cfdis.
 */
public class DB {

	public static String dbName = "descargas.db";

	/**
	 * The columns of the cfdis table. Those offered to the user are listed in Columns.
	 */
	static final String[][] CFDI_FIELDS = {
			{ "FolioFiscal", "TEXT PRIMARY KEY" }, { "Version", "TEXT" }, { "Serie", "TEXT" }, { "Folio", "TEXT" },
			{ "Fecha", "TEXT" }, { "ano", "INTEGER" }, { "mes", "INTEGER" }, { "dia", "INTEGER" },
			{ "TipoDeComprobante", "TEXT" }, { "EmisorRfc", "TEXT" }, { "EmisorNombre", "TEXT" },
			{ "ReceptorRfc", "TEXT" }, { "ReceptorNombre", "TEXT" }, { "Moneda", "TEXT" }, { "TipoCambio", "TEXT" },
			{ "FormaPago", "TEXT" }, { "MetodoPago", "TEXT" }, { "SubTotal", "REAL" }, { "Descuento", "REAL" },
			{ "IVA", "REAL" }, { "IvaRetenido", "REAL" }, { "IsrRetenido", "REAL" }, { "Total", "REAL" },
			{ "Descripcion", "TEXT" }, { "FechaTimbrado", "TEXT" }, { "Estatus", "TEXT" },
			{ "FechaCancelacion", "TEXT" }, { "EnListaNegra", "TEXT" }, { "PathXml", "TEXT" }, { "PathPdf", "TEXT" } };

	private String rfc;
	private Connection c;

	/**
	 * Opens the company's database, creating its folder and the cfdis table if needed.
	 */
	public DB(String rfc) {
		this.rfc = rfc.toUpperCase();
		new File(this.rfc).mkdirs();
		try {
			c = connect(this.rfc + "/" + this.rfc + ".db");
			String sql = "CREATE TABLE IF NOT EXISTS cfdis (";
			for (String[] f : CFDI_FIELDS)
				sql += f[0] + " " + f[1] + ",";
			execute(c, sql.substring(0, sql.length() - 1) + ")");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static Connection connect(String path) throws SQLException {
		SQLiteConfig config = new SQLiteConfig();
		config.setBusyTimeout(30000);
		return DriverManager.getConnection("jdbc:sqlite:" + path, config.toProperties());
	}

	private static Connection connect() throws SQLException {
		return connect(dbName);
	}

	private static void execute(Connection c, String sql, Object... params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		ps.executeUpdate();
		ps.close();
	}

	private static List<Object[]> query(Connection c, String sql, Object... params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		ResultSet rs = ps.executeQuery();
		List<Object[]> rows = new ArrayList<Object[]>();
		while (rs.next()) {
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getObject(i + 1);
			rows.add(row);
		}
		rs.close();
		ps.close();
		return rows;
	}

	private static void update(String sql, Object... params) {
		try (Connection c = connect()) {
			execute(c, sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static List<Object[]> select(String sql, Object... params) {
		try (Connection c = connect()) {
			return query(c, sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Object[]>();
		}
	}

	/**
	 * Creates the program's database with the default visible columns.
	 */
	public static void start() {
		updateBase();
		List<String> names = new ArrayList<String>();
		for (lbs.xml.core.columns.Column col : MainWindow.columns.visible)
			names.add(col.getName());
		updateColumns(names);
	}

	/**
	 * Adds the tables that a database made by an earlier version lacks.
	 */
	public static void updateBase() {
		update("CREATE TABLE IF NOT EXISTS empresas (nombre TEXT, rfc TEXT PRIMARY KEY, ciecf TEXT, keyfile TEXT, cerfile TEXT, fielpass TEXT)");
		update("CREATE TABLE IF NOT EXISTS solicitudes (id TEXT PRIMARY KEY, rfc TEXT, ano TEXT, mes TEXT, dia TEXT, tipo TEXT, fecha TEXT, idCFDI TEXT, idMeta TEXT, estado TEXT)");
		update("CREATE TABLE IF NOT EXISTS columnas (posicion INTEGER, nombre TEXT)");
		update("CREATE TABLE IF NOT EXISTS licencia (clave TEXT, estado TEXT)");
	}

	/**
	 * Adds to the company's cfdis table the columns that a table made by an earlier version lacks.
	 */
	public void updateRfc() {
		try {
			List<String> existing = new ArrayList<String>();
			for (Object[] row : query(c, "PRAGMA table_info(cfdis)"))
				existing.add(((String) row[1]).toLowerCase());
			for (String[] f : CFDI_FIELDS) {
				if (!existing.contains(f[0].toLowerCase()))
					execute(c, "ALTER TABLE cfdis ADD COLUMN " + f[0] + " " + f[1].replace(" PRIMARY KEY", ""));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/* Empresas */

	/**
	 * The companies in the order they were added. Those past the licensed number carry
	 * Empresas.disabledText as their name, so the company list shows them disabled.
	 */
	public static List<Empresa> cargarEmpresas() {
		List<Empresa> empresas = new ArrayList<Empresa>();
		for (Object[] r : select("SELECT nombre, rfc, fielpass, keyfile, cerfile, ciecf FROM empresas ORDER BY rowid")) {
			String nombre = empresas.size() < MainWindow.totalEmpresas ? (String) r[0] : Empresas.disabledText;
			empresas.add(new Empresa(nombre, (String) r[1], (String) r[2], (String) r[3], (String) r[4], (String) r[5]));
		}
		return empresas;
	}

	public static void agregarEmpresa(String nombre, String rfc, String ciecf, String key, String cer, String fielPass)
			throws LicenseLimit, InconsistentDataException {
		rfc = rfc.toUpperCase();
		try (Connection c = connect()) {
			if (((Number) query(c, "SELECT COUNT(*) FROM empresas").get(0)[0]).intValue() >= MainWindow.totalEmpresas)
				throw new LicenseLimit();
			if (query(c, "SELECT rfc FROM empresas WHERE rfc = ?", rfc).size() > 0)
				throw new InconsistentDataException("La empresa " + rfc + " ya existe.");
			execute(c, "INSERT INTO empresas (nombre, rfc, ciecf, keyfile, cerfile, fielpass) VALUES (?, ?, ?, ?, ?, ?)",
					nombre, rfc, ciecf, key, cer, fielPass);
		} catch (SQLException e) {
			throw new InconsistentDataException(e);
		}
		MainWindow.empresas = cargarEmpresas();
	}

	public static void editarEmpresa(String nombre, String rfc, String ciecf, String key, String cer, String fielPass) {
		update("UPDATE empresas SET nombre = ?, ciecf = ?, keyfile = ?, cerfile = ?, fielpass = ? WHERE rfc = ?",
				nombre, ciecf, key, cer, fielPass, rfc);
	}

	/**
	 * Deletes the company, its requests, its database and the XML and PDF files downloaded for it.
	 */
	public static void deleteEmpresa(String rfc) {
		File base = new File(rfc, rfc + ".db");
		if (base.exists()) {
			try (Connection c = connect(base.getPath())) {
				for (Object[] r : query(c, "SELECT PathXml, PathPdf FROM cfdis")) {
					for (Object path : r) {
						if (path != null)
							new File((String) path).delete();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			base.delete();
			deleteEmptyFolders(new File(rfc));
		}
		update("DELETE FROM solicitudes WHERE rfc = ?", rfc);
		update("DELETE FROM empresas WHERE rfc = ?", rfc);
		MainWindow.empresas = cargarEmpresas();
	}

	private static void deleteEmptyFolders(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files)
			deleteEmptyFolders(f);
		folder.delete();
	}

	/**
	 * Checks that the password opens the E.Firma key; if not, tells the user and returns false.
	 */
	public static boolean validarFiel(Component parent, String key, String cer, String pass) {
		try {
			new LbsCrypt(new FileInputStream(key), pass, new FileInputStream(cer));
			return true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, "La E.Firma no es valida: " + e.getMessage(), "Error",
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

	/* Solicitudes */

	/**
	 * Whether the selected company already has a request of this type for the period.
	 */
	public static boolean existSolicitud(String year, String month, String day, String tipo) {
		return select("SELECT id FROM solicitudes WHERE rfc = ? AND ano = ? AND mes = ? AND dia = ? AND tipo = ?",
				MainWindow.rfc, year, month, day, tipo).size() > 0;
	}

	/**
	 * fecha ("yyyy-MM-dd HH:mm") is when the request may run; null runs it now.
	 */
	public static void agregarSolicitud(String id, String rfc, String year, String month, String day, String tipo,
			String fecha) {
		update("INSERT INTO solicitudes (id, rfc, ano, mes, dia, tipo, fecha, estado) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id,
				rfc, year, month, day, tipo, fecha, fecha == null ? "Pendiente" : "Programada");
	}

	public static void actualizarSolicitud(String id, String estado) {
		update("UPDATE solicitudes SET estado = ? WHERE id = ?", estado, id);
	}

	/**
	 * Keeps the ids that the SAT gave to the CFDI and metadata requests.
	 */
	public static void actualizarSolicitud(String id, String idCFDI, String idMeta) {
		update("UPDATE solicitudes SET idCFDI = ?, idMeta = ?, estado = ? WHERE id = ?", idCFDI, idMeta, "Solicitada", id);
	}

	public static void deleteSolicitudById(String id) {
		update("DELETE FROM solicitudes WHERE id = ?", id);
	}

	public static List<Solicitud> getSolicitudes() {
		List<Solicitud> solicitudes = new ArrayList<Solicitud>();
		for (Object[] r : select("SELECT s.id, e.nombre, s.rfc, s.ano, s.mes, s.dia, s.tipo, s.fecha, s.idCFDI, s.idMeta, s.estado "
				+ "FROM solicitudes s LEFT JOIN empresas e ON e.rfc = s.rfc ORDER BY s.rowid")) {
			solicitudes.add(new Solicitud((String) r[0], (String) r[1], (String) r[2], (String) r[3], (String) r[4],
					(String) r[5], (String) r[6], (String) r[7], (String) r[8], (String) r[9], (String) r[10]));
		}
		return solicitudes;
	}

	/* Columnas visibles */

	public static void loadVisibleColumns() {
		List<String> names = new ArrayList<String>();
		for (Object[] r : select("SELECT nombre FROM columnas ORDER BY posicion"))
			names.add((String) r[0]);
		if (names.size() > 0)
			MainWindow.columns.setVisible(names);
	}

	/**
	 * Keeps the names of the visible columns, in this order, and makes them visible.
	 */
	public static void updateColumns(List<String> names) {
		try (Connection c = connect()) {
			execute(c, "DELETE FROM columnas");
			for (int i = 0; i < names.size(); i++)
				execute(c, "INSERT INTO columnas (posicion, nombre) VALUES (?, ?)", i, names.get(i));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		MainWindow.columns.setVisible(names);
	}

	/* Licencia */

	/**
	 * Asks the licence server about the stored licence and keeps its answer. No answer raises
	 * MainWindow.totalEmpresas.
	 */
	public static void testLicencia2() {
		String clave = null;
		List<Object[]> rows = select("SELECT clave FROM licencia");
		if (rows.size() > 0)
			clave = (String) rows.get(0)[0];
		String estado = pedirLicencia(clave);
		System.out.println("Licencia: " + estado);
		guardarLicencia(clave, estado);
	}

	/**
	 * Sends the key to the licence server and keeps it with the answer, which comes back as
	 * LicenseLimit.
	 */
	public static void agregarLicencia(String clave) throws LicenseLimit {
		String estado = pedirLicencia(clave);
		guardarLicencia(clave, estado);
		throw new LicenseLimit(new Exception(estado));
	}

	/**
	 * The stored key ("Sin licencia" when there is none) and the licence server's last answer.
	 */
	public static String[] getLicencia() {
		List<Object[]> rows = select("SELECT clave, estado FROM licencia");
		String clave = rows.size() == 0 ? null : (String) rows.get(0)[0];
		return new String[] { clave == null || clave.isEmpty() ? "Sin licencia" : clave,
				rows.size() == 0 || rows.get(0)[1] == null ? "" : (String) rows.get(0)[1] };
	}

	private static void guardarLicencia(String clave, String estado) {
		try (Connection c = connect()) {
			execute(c, "DELETE FROM licencia");
			execute(c, "INSERT INTO licencia (clave, estado) VALUES (?, ?)", clave, estado);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The licence server's answer to the key, or why it could not be asked.
	 */
	private static String pedirLicencia(String clave) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(
					System.getProperty("licencia.url", "http://licencias.example/licencia")).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(("clave=" + URLEncoder.encode(clave == null ? "" : clave, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = con.getResponseCode() == 200 ? con.getInputStream() : con.getErrorStream();
			String respuesta = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			if (in != null)
				in.close();
			return respuesta.isEmpty() ? "Licencia rechazada" : respuesta;
		} catch (Exception e) {
			return "No se pudo consultar el servidor de licencias: " + e.getMessage();
		}
	}

	/* CFDIs */

	public boolean exists(String uuid) {
		try {
			return query(c, "SELECT FolioFiscal FROM cfdis WHERE FolioFiscal = ?", uuid.toUpperCase()).size() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The values of the cfdis row that come from the XML.
	 */
	private static Map<String, Object> valores(Cfdi33 xml) {
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("FolioFiscal", xml.getUuid());
		v.put("Version", xml.getVersion());
		v.put("Serie", xml.getSerie());
		v.put("Folio", xml.getFolio());
		v.put("Fecha", xml.getFecha());
		v.put("ano", Integer.valueOf(xml.getAno()));
		v.put("mes", Integer.valueOf(xml.getMes()));
		v.put("dia", Integer.valueOf(xml.getDia()));
		v.put("TipoDeComprobante", xml.getTipoComprobante());
		v.put("EmisorRfc", xml.getRfcEmisor());
		v.put("EmisorNombre", xml.getNombreEmisor());
		v.put("ReceptorRfc", xml.getRfcReceptor());
		v.put("ReceptorNombre", xml.getNombreReceptor());
		v.put("Moneda", xml.getMoneda());
		v.put("TipoCambio", xml.getTipoCambio());
		v.put("FormaPago", xml.getFormaPago());
		v.put("MetodoPago", xml.getMetodoPago());
		v.put("SubTotal", importe(xml.getSubtotal()));
		v.put("Descuento", importe(xml.getDescuento()));
		v.put("IVA", importe(xml.get("sum(/Comprobante/Impuestos/Traslados/Traslado[@Impuesto='002']/@Importe)")));
		v.put("IvaRetenido", importe(xml.get("sum(/Comprobante/Impuestos/Retenciones/Retencion[@Impuesto='002']/@Importe)")));
		v.put("IsrRetenido", importe(xml.get("sum(/Comprobante/Impuestos/Retenciones/Retencion[@Impuesto='001']/@Importe)")));
		v.put("Total", importe(xml.getTotal()));
		v.put("Descripcion", xml.getFirstPartDesc());
		v.put("FechaTimbrado", xml.getFechaTimbrado());
		return v;
	}

	private static Double importe(String s) {
		return s == null || s.isEmpty() ? null : Double.valueOf(s);
	}

	/**
	 * Adds the CFDI's row; meta, when the SAT's metadata came with it, gives its status.
	 */
	public void agregarCfdi(CfdiMeta meta, Cfdi33 xml, String pathXml, String pathPdf) throws InconsistentDataException {
		Map<String, Object> v = valores(xml);
		v.put("Estatus", meta == null || meta.status == null ? "Activo" : meta.status);
		v.put("FechaCancelacion", meta == null ? "" : meta.fechaCancel);
		v.put("EnListaNegra", "No");
		v.put("PathXml", pathXml);
		v.put("PathPdf", pathPdf);
		String sql = "INSERT INTO cfdis (" + String.join(", ", v.keySet()) + ") VALUES ("
				+ "?, ".repeat(v.size() - 1) + "?)";
		try {
			execute(c, sql, v.values().toArray());
		} catch (SQLException e) {
			throw new InconsistentDataException(e);
		}
	}

	/**
	 * Rewrites the values of the CFDI's row that come from its XML.
	 */
	public void updateCfdiRegister(Cfdi33 xml) throws InconsistentDataException {
		Map<String, Object> v = valores(xml);
		String uuid = (String) v.get("FolioFiscal");
		String sql = "UPDATE cfdis SET " + String.join(" = ?, ", v.keySet()) + " = ? WHERE FolioFiscal = ?";
		List<Object> params = new ArrayList<Object>(v.values());
		params.add(uuid);
		try {
			execute(c, sql, params.toArray());
		} catch (SQLException e) {
			throw new InconsistentDataException(e);
		}
	}

	/**
	 * Sets the status that the SAT's metadata gives for a CFDI.
	 */
	public void actualizar(CfdiMeta meta) {
		try {
			execute(c, "UPDATE cfdis SET Estatus = ?, FechaCancelacion = ? WHERE FolioFiscal = ?", meta.status,
					meta.fechaCancel, meta.uuid.toUpperCase());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the period's CFDIs whose counterpart is in blacklist.db (EnListaNegra "Si", else
	 * "No"). Month 0 is the whole year and day 0 the whole month.
	 */
	public void updateBlackList(String year, String month, String day) {
		if (!new File("blacklist.db").exists())
			return;
		String where = " WHERE ano = ?";
		List<Object> params = new ArrayList<Object>();
		params.add(rfc);
		params.add(Integer.valueOf(year));
		if (!month.equals("0")) {
			where += " AND mes = ?";
			params.add(Integer.valueOf(month));
		}
		if (!day.equals("0")) {
			where += " AND dia = ?";
			params.add(Integer.valueOf(day));
		}
		try {
			execute(c, "ATTACH DATABASE ? AS lista", "blacklist.db");
			try {
				execute(c, "UPDATE cfdis SET EnListaNegra = CASE WHEN (CASE WHEN EmisorRfc = ? THEN ReceptorRfc ELSE EmisorRfc END) "
						+ "IN (SELECT rfc FROM lista.blacklist) THEN 'Si' ELSE 'No' END" + where, params.toArray());
			} finally {
				execute(c, "DETACH DATABASE lista");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static String getPathXml(String rfc, String uuid) {
		return getPath(rfc, uuid, "PathXml");
	}

	public static String getPathPdf(String rfc, String uuid) {
		return getPath(rfc, uuid, "PathPdf");
	}

	private static String getPath(String rfc, String uuid, String field) {
		try (Connection c = connect(rfc + "/" + rfc + ".db")) {
			List<Object[]> rows = query(c, "SELECT " + field + " FROM cfdis WHERE FolioFiscal = ?", uuid);
			return rows.size() > 0 ? (String) rows.get(0)[0] : null;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
