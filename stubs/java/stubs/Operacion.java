/*
 * A stand-in for the operation server's OperationWebService (get, save), not that server: a
 * JAX-WS endpoint on the stand-ins' server at /operacion (WSDL at /operacion?wsdl) that keeps the
 * records in a small SQLite database, <data>/operacion/operacion.db.
 * get(ancestor, user, pass, sql) runs the SQL and answers the rows in the form LbsJson.parseFromXml
 * reads; save(ancestor, user, pass, xml) stores the record of LbsJson.getAsXml (table and columns
 * are made as needed; the primary key is id_<table>) and answers <Response result="OK"
 * key="table(id)"/>, or result="ERROR" with errorMsg (get answers its errors the same way, which
 * parseFromXml reads as no rows). ancestor, user and pass must be given; their values are not checked.
 */
package stubs;

import com.eltevan.webservices.valtadex.operacion.OperationWebService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Endpoint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@WebService(endpointInterface = "com.eltevan.webservices.valtadex.operacion.OperationWebService",
        serviceName = "OperationWebServiceService", portName = "OperationWebServicePort",
        targetNamespace = "http://operation.webservice.server.core.eltevan.com/")
public class Operacion implements OperationWebService {

    public static void register(HttpServer server, File data) {
        Endpoint.create(new Operacion(new File(data, "operacion"))).publish(server.createContext("/operacion"));
    }

    private final String url;

    Operacion(File folder) {
        folder.mkdirs();
        url = "jdbc:sqlite:" + new File(folder, "operacion.db").getAbsolutePath();
    }

    @Override
    public synchronized String get(String ancestor, String user, String pass, String sql) {
        try (Connection conn = open(ancestor, user, pass); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            Document doc = newDocument();
            Element root = (Element) doc.appendChild(doc.createElement("Data"));
            ResultSetMetaData md = rs.getMetaData();
            String table = "unknown";
            for (int c = 1; c <= md.getColumnCount(); c++) {
                if (md.getTableName(c) != null && !md.getTableName(c).isEmpty()) {
                    table = md.getTableName(c);
                    break;
                }
            }
            while (rs.next()) {
                Element row = (Element) root.appendChild(doc.createElement(table));
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    Object value = rs.getObject(c);
                    if (value == null) {
                        continue;
                    }
                    String name = md.getColumnLabel(c);
                    if (name.equalsIgnoreCase("id_" + table)) {
                        row.setAttribute("id", value.toString());
                        continue;
                    }
                    Element field = (Element) row.appendChild(doc.createElement(name));
                    String declared = String.valueOf(md.getColumnTypeName(c)).toUpperCase();
                    if (value instanceof byte[]) {
                        field.setAttribute("type", "byte[]");
                        field.setAttribute("value", Base64.getEncoder().encodeToString((byte[]) value));
                    } else {
                        // Dates are kept as the text "yyyy-MM-dd HH:mm:ss" they came in.
                        field.setAttribute("type", declared.startsWith("DATE") || declared.startsWith("TIMESTAMP")
                                ? "Timestamp" : value.getClass().getSimpleName());
                        field.setAttribute("value", value.toString());
                    }
                }
            }
            return toString(doc);
        } catch (Exception e) {
            return error(e);
        }
    }

    @Override
    public synchronized String save(String ancestor, String user, String pass, String xml) {
        try (Connection conn = open(ancestor, user, pass)) {
            Element record = null;
            for (Node n = parse(xml).getDocumentElement().getFirstChild(); n != null && record == null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    record = (Element) n;
                }
            }
            if (record == null) {
                throw new IllegalArgumentException("No hay registro que guardar");
            }
            String table = record.getNodeName();
            String key = "id_" + table;
            List<String> names = new ArrayList<>();
            List<Element> fields = new ArrayList<>();
            for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && !n.getNodeName().equals(key)) {
                    names.add(n.getNodeName());
                    fields.add((Element) n);
                }
            }
            Long id = record.getAttribute("id").isEmpty() ? null : Long.valueOf(record.getAttribute("id"));
            if (id == null && record.getElementsByTagName(key).getLength() > 0) {
                id = Long.valueOf(((Element) record.getElementsByTagName(key).item(0)).getAttribute("value"));
            }
            prepare(conn, table, key, fields);
            int updated = 0;
            if (id != null) {
                // A record that has an id replaces the fields it brings on the row it names.
                String set = "";
                for (String name : names) {
                    set += quote(name) + " = ?, ";
                }
                try (PreparedStatement ps = conn.prepareStatement("UPDATE " + quote(table) + " SET " + set
                        + quote(key) + " = " + quote(key) + " WHERE " + quote(key) + " = ?")) {
                    ps.setLong(bind(ps, fields), id);
                    updated = ps.executeUpdate();
                }
                names.add(key);
            }
            if (updated == 0) {
                List<String> quoted = new ArrayList<>();
                for (String name : names) {
                    quoted.add(quote(name));
                }
                String sql = names.isEmpty() ? "INSERT INTO " + quote(table) + " DEFAULT VALUES"
                        : "INSERT INTO " + quote(table) + " (" + String.join(", ", quoted) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    int i = bind(ps, fields);
                    if (id != null) {
                        ps.setLong(i, id);
                    }
                    ps.executeUpdate();
                }
                if (id == null) {
                    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                        id = rs.getLong(1);
                    }
                }
            }
            Document doc = newDocument();
            Element response = (Element) doc.appendChild(doc.createElement("Response"));
            response.setAttribute("result", "OK");
            response.setAttribute("key", table + "(" + id + ")");
            return toString(doc);
        } catch (Exception e) {
            return error(e);
        }
    }

    private Connection open(String ancestor, String user, String pass) throws Exception {
        if (isEmpty(ancestor) || isEmpty(user) || isEmpty(pass)) {
            throw new IllegalArgumentException("Faltan ancestor, usuario o contraseña");
        }
        return DriverManager.getConnection(url);
    }

    /** Makes the table and the columns the record needs. */
    private static void prepare(Connection conn, String table, String key, List<Element> fields) throws Exception {
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + quote(key) + " INTEGER PRIMARY KEY)");
            DatabaseMetaData md = conn.getMetaData();
            for (Element field : fields) {
                try (ResultSet rs = md.getColumns(null, null, table, field.getNodeName())) {
                    if (!rs.next()) {
                        st.executeUpdate("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(field.getNodeName()) + " " + sqlType(field.getAttribute("type")));
                    }
                }
            }
        }
    }

    private static String sqlType(String javaType) {
        switch (javaType) {
            case "byte[]": return "BLOB";
            case "Date": case "Timestamp": return "DATETIME";
            case "Long": case "Integer": case "Short": case "BigInteger": return "INTEGER";
            case "Double": case "Float": case "BigDecimal": return "REAL";
            default: return "TEXT";
        }
    }

    private static int bind(PreparedStatement ps, List<Element> fields) throws Exception {
        int i = 1;
        for (Element field : fields) {
            if (field.getAttribute("type").equals("byte[]")) {
                ps.setBytes(i++, Base64.getDecoder().decode(field.getAttribute("value")));
            } else {
                ps.setString(i++, field.getAttribute("value"));
            }
        }
        return i;
    }


    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String error(Exception e) {
        try {
            Document doc = newDocument();
            Element response = (Element) doc.appendChild(doc.createElement("Response"));
            response.setAttribute("result", "ERROR");
            response.setAttribute("errorMsg", String.valueOf(e.getMessage()));
            return toString(doc);
        } catch (Exception e2) {
            throw new IllegalStateException(e2);
        }
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toString(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
