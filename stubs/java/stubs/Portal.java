/*
 * A stand-in for the tax authority's CFDI portal (the page that "Descargar con CIECF" opens), not
 * that portal: a login with RFC and CIEC (any non-empty CIEC is accepted), the list of that RFC's
 * issued and received CFDIs from <data>/cfdis/, a link that downloads each XML, and a logout.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class Portal {

    private final File cfdis;
    /** Session cookie value -> RFC logged in. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private Portal(File data) {
        cfdis = new File(data, "cfdis");
    }

    public static void register(HttpServer server, File data) {
        Portal portal = new Portal(data);
        server.createContext("/portal/", portal::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String rfc = sessions.get(cookie(ex));
            if (path.endsWith("/login") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> login = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String user = login.getOrDefault("rfc", "").trim().toUpperCase();
                if (user.isEmpty() || login.getOrDefault("ciec", "").isEmpty()) {
                    page(ex, 200, loginForm("Escriba su RFC y su CIEC."));
                    return;
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                ex.getResponseHeaders().add("Set-Cookie", "portal=" + token + "; Path=/portal");
                redirect(ex, "/portal/");
            } else if (path.endsWith("/salir")) {
                sessions.remove(cookie(ex));
                ex.getResponseHeaders().add("Set-Cookie", "portal=; Path=/portal; Max-Age=0");
                redirect(ex, "/portal/");
            } else if (rfc == null) {
                page(ex, path.endsWith("/descarga") ? 403 : 200, loginForm(""));
            } else if (path.endsWith("/descarga")) {
                String uuid = params.getOrDefault("uuid", "");
                File xml = null;
                for (File f : cfdis(rfc))
                    if (partes(f)[4].equalsIgnoreCase(uuid)) {
                        xml = f;
                        uuid = partes(f)[4];
                    }
                if (xml == null) {
                    page(ex, 404, "<p>CFDI no encontrado.</p>");
                    return;
                }
                byte[] body = Files.readAllBytes(xml.toPath());
                ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + uuid + ".xml\"");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } else {
                page(ex, 200, lista(rfc));
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The form asks only for the RFC and the CIEC and shows no captcha, unlike the tax authority's
     * CIEC login page, which also asks for the text of a captcha image.
     */
    private String loginForm(String error) {
        return "<h2>Acceso con CIEC</h2><p>" + esc(error) + "</p>"
                + "<form method=\"post\" action=\"/portal/login\">"
                + "RFC: <input type=\"text\" name=\"rfc\"><br>"
                + "CIEC: <input type=\"password\" name=\"ciec\"><br>"
                + "<input type=\"submit\" value=\"Enviar\"></form>";
    }

    private String lista(String rfc) {
        StringBuilder html = new StringBuilder("<h2>CFDI de " + esc(rfc) + "</h2><p><a href=\"/portal/salir\">Cerrar sesion</a></p>"
                + "<table border=\"1\"><tr><th>Folio fiscal</th><th>Tipo</th><th>Emisor</th><th>Receptor</th><th>Fecha</th><th>Total</th><th>Estado</th><th></th></tr>");
        for (File xml : cfdis(rfc)) {
            String[] p = partes(xml);
            boolean cancelado = new File(cfdis, p[4] + ".cancelado").exists();
            html.append("<tr><td>").append(esc(p[4])).append("</td><td>").append(rfc.equals(p[0]) ? "Emitido" : "Recibido")
                    .append("</td><td>").append(esc(p[0])).append("</td><td>").append(esc(p[1]))
                    .append("</td><td>").append(esc(p[2])).append("</td><td>").append(esc(p[3]))
                    .append("</td><td>").append(cancelado ? "Cancelado" : "Vigente")
                    .append("</td><td><a href=\"/portal/descarga?uuid=").append(URLEncoder.encode(p[4], StandardCharsets.UTF_8))
                    .append("\">Descargar XML</a></td></tr>");
        }
        return html.append("</table>").toString();
    }

    /** The CFDI files of <data>/cfdis/ that the RFC issued or received. */
    private List<File> cfdis(String rfc) {
        List<File> list = new ArrayList<>();
        File[] files = cfdis.listFiles((d, n) -> n.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files);
            for (File xml : files) {
                String[] p = partes(xml);
                if (p != null && (rfc.equals(p[0]) || rfc.equals(p[1])))
                    list.add(xml);
            }
        }
        return list;
    }

    /** Issuer RFC, receiver RFC, date, total and UUID of a CFDI file, or null when it is no CFDI. */
    private static String[] partes(File xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(xml);
            Element root = doc.getDocumentElement();
            Element emisor = (Element) doc.getElementsByTagNameNS("*", "Emisor").item(0);
            Element receptor = (Element) doc.getElementsByTagNameNS("*", "Receptor").item(0);
            Element timbre = (Element) doc.getElementsByTagNameNS("*", "TimbreFiscalDigital").item(0);
            return new String[] { emisor.getAttribute("Rfc").toUpperCase(), receptor.getAttribute("Rfc").toUpperCase(),
                    root.getAttribute("Fecha"), root.getAttribute("Total"), timbre.getAttribute("UUID").toUpperCase() };
        } catch (Exception e) {
            return null;
        }
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null)
            for (String c : header.split(";\\s*"))
                if (c.startsWith("portal="))
                    return c.substring(7);
        return "";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    map.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void page(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = ("<html><head><meta charset=\"UTF-8\"><title>Portal CFDI (stand-in)</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
