/*
 * A stand-in for the tax authority's bulk-download web services (Autenticacion,
 * SolicitaDescarga, VerificaSolicitudDescarga, Descargar), not those services. Authentication
 * checks the signed WS-Security Timestamp with the certificate the request carries and issues a
 * token that expires after five minutes; the other three take only such a token, check the
 * request's signature the way com.eltevan.soap computes it, and answer for the RFC of the
 * certificate. Requests and packages are kept in <data>/sat/; what is served comes from
 * <data>/cfdis/*.xml (a <UUID>.cancelado marker there reports the CFDI as cancelled).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DescargaMasiva {

    static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    static final String DES = "http://DescargaMasivaTerceros.sat.gob.mx";
    static final Duration VIGENCIA = Duration.ofMinutes(5);
    static final String META = "Uuid~RfcEmisor~NombreEmisor~RfcReceptor~NombreReceptor~RfcPac~FechaEmision"
            + "~FechaCertificacionSat~Monto~EfectoComprobante~Estatus~FechaCancelacion";

    /** Token issued -> { RFC, certificate (Base64), expiry (epoch ms) }. */
    private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    /** A refusal with the service's status code. */
    static class Rechazo extends Exception {
        final String cod;
        Rechazo(String cod, String msg) {
            super(msg);
            this.cod = cod;
        }
    }

    interface Servicio {
        String atiende(HttpExchange ex, Document req) throws Exception;
    }

    public static void register(HttpServer server, File data) {
        File sat = new File(data, "sat");
        File cfdis = new File(data, "cfdis");
        sat.mkdirs();
        server.createContext("/sat/autenticacion", handler((ex, req) -> autentica(req)));
        server.createContext("/sat/solicitud", handler((ex, req) -> solicita(ex, req, sat)));
        server.createContext("/sat/verificacion", handler((ex, req) -> verifica(ex, req, sat, cfdis)));
        server.createContext("/sat/descarga", handler((ex, req) -> descarga(ex, req, sat)));
    }

    static HttpHandler handler(Servicio servicio) {
        return ex -> {
            String resp;
            int code = 200;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document req = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
                resp = servicio.atiende(ex, req);
            } catch (Exception e) {
                code = 500;
                resp = sobre("", "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(e.getMessage()) + "</faultstring></s:Fault>");
            }
            byte[] b = resp.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        };
    }

    // ---- Autenticacion ----

    static String autentica(Document req) throws Exception {
        Element timestamp = uno(req, "Timestamp");
        X509Certificate cert = certificado(texto(uno(req, "BinarySecurityToken")));
        Instant now = Instant.now();
        Instant created = instante(texto(uno(timestamp, "Created")));
        Instant expires = instante(texto(uno(timestamp, "Expires")));
        if (created.isAfter(now.plus(VIGENCIA)) || !expires.isAfter(now)) {
            throw new Exception("El Timestamp no esta vigente");
        }
        // Only the certificate's dates are checked here, and any certificate whose signature
        // verifies is accepted. The tax authority's service accepts only certificates it issued
        // itself, so a self-made test certificate works with this stub but not with that service.
        cert.checkValidity();
        if (!sha1(serializa(timestamp, null, "xmlns:u", WSU)).equals(texto(uno(req, "DigestValue")))
                || !firmaValida(req, cert)) {
            throw new Exception("La firma de la peticion no es valida");
        }
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        long expira = now.plus(VIGENCIA).toEpochMilli();
        tokens.put(token, new String[] { rfc(cert), Base64.getEncoder().encodeToString(cert.getEncoded()), String.valueOf(expira) });
        return sobre("", "<AutenticaResponse xmlns=\"http://DescargaMasivaTerceros.gob.mx\"><AutenticaResult>"
                + token + "</AutenticaResult></AutenticaResponse>");
    }

    // ---- SolicitaDescarga ----

    static synchronized String solicita(HttpExchange ex, Document req, File sat) throws Exception {
        String cod = "5000", msg = "Solicitud Aceptada", id = "";
        try {
            Element sol = autoriza(ex, req, "SolicitaDescarga", "xmlns", DES);
            String rfc = sol.getAttribute("RfcSolicitante");
            String emisor = sol.getAttribute("RfcEmisor");
            String receptor = texto(uno(sol, "RfcReceptor"));
            String tipo = sol.getAttribute("TipoSolicitud");
            if (!tipo.equals("CFDI") && !tipo.equals("Metadata")) {
                throw new Rechazo("301", "XML Mal Formado");
            }
            if (!rfc.equals(emisor) && !rfc.equals(receptor)) {
                throw new Rechazo("5001", "Tercero no autorizado");
            }
            // Only these six values are stored and compared with earlier requests. The tax
            // authority's SolicitaDescarga also accepts optional filters such as TipoComprobante,
            // EstadoComprobante or Complemento, but this stub ignores them. They neither narrow
            // the package nor make two requests count as different, so a request that differs only
            // in such a filter is refused with 5002 here.
            Properties p = new Properties();
            p.setProperty("RfcSolicitante", rfc);
            p.setProperty("RfcEmisor", emisor);
            p.setProperty("RfcReceptor", receptor);
            p.setProperty("FechaInicial", sol.getAttribute("FechaInicial"));
            p.setProperty("FechaFinal", sol.getAttribute("FechaFinal"));
            p.setProperty("TipoSolicitud", tipo);
            File[] previas = sat.listFiles((d, n) -> n.endsWith(".properties"));
            for (File f : previas == null ? new File[0] : previas) {
                Properties q = carga(f);
                q.keySet().retainAll(p.keySet());
                if (q.equals(p)) {
                    throw new Rechazo("5002", "Se agotó las solicitudes de por vida");
                }
            }
            id = UUID.randomUUID().toString();
            guarda(p, new File(sat, id + ".properties"));
        } catch (Rechazo r) {
            cod = r.cod;
            msg = r.getMessage();
        }
        return sobre("", "<SolicitaDescargaResponse xmlns=\"" + DES + "\"><SolicitaDescargaResult IdSolicitud=\"" + id
                + "\" CodEstatus=\"" + cod + "\" Mensaje=\"" + esc(msg) + "\"/></SolicitaDescargaResponse>");
    }

    // ---- VerificaSolicitudDescarga ----

    static synchronized String verifica(HttpExchange ex, Document req, File sat, File cfdis) throws Exception {
        String res;
        try {
            Element sol = autoriza(ex, req, "des:SolicitaDescarga", "xmlns:des", DES);
            File f = new File(sat, sol.getAttribute("IdSolicitud").toLowerCase() + ".properties");
            Properties p = f.isFile() ? carga(f) : null;
            if (p == null || !p.getProperty("RfcSolicitante").equals(sol.getAttribute("RfcSolicitante"))) {
                throw new Rechazo("5004", "No se encontró la solicitud");
            }
            if (p.getProperty("EstadoSolicitud") == null) {
                // The request is processed on its first verification: the package is made now.
                String paquete = f.getName().replace(".properties", "").toUpperCase() + "_01";
                byte[] zip = empaqueta(p, cfdis, paquete);
                // The state here is 3 (finished) or 5 (rejected) already on the first
                // verification. The tax authority's service processes requests asynchronously and
                // can report 1 (accepted) or 2 (in process) for a while, so a client that does not
                // keep polling works with this stub but not with that service.
                p.setProperty("EstadoSolicitud", zip == null ? "5" : "3");
                p.setProperty("IdsPaquetes", zip == null ? "" : paquete);
                if (zip != null) {
                    Files.write(new File(sat, paquete + ".zip").toPath(), zip);
                }
                guarda(p, f);
            }
            String ids = p.getProperty("IdsPaquetes");
            res = "CodEstatus=\"5000\" EstadoSolicitud=\"" + p.getProperty("EstadoSolicitud") + "\" CodigoEstadoSolicitud=\""
                    + (ids.isEmpty() ? "5004" : "5000") + "\" NumeroCFDIs=\"" + p.getProperty("NumeroCFDIs") + "\" Mensaje=\"Solicitud Aceptada\">"
                    + (ids.isEmpty() ? "" : "<IdsPaquetes>" + ids + "</IdsPaquetes>");
        } catch (Rechazo r) {
            res = "CodEstatus=\"" + r.cod + "\" Mensaje=\"" + esc(r.getMessage()) + "\">";
        }
        return sobre("", "<VerificaSolicitudDescargaResponse xmlns=\"" + DES + "\"><VerificaSolicitudDescargaResult " + res
                + "</VerificaSolicitudDescargaResult></VerificaSolicitudDescargaResponse>");
    }

    /**
     * The zip of what the request asks for, or null when nothing matches: the CFDI files, or for
     * Metadata one text file with a header line and a line per CFDI. Sets NumeroCFDIs.
     */
    static byte[] empaqueta(Properties p, File cfdis, String paquete) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder meta = new StringBuilder(META + "\r\n");
        int n = 0;
        File[] files = cfdis.listFiles((d, name) -> name.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files);
        }
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File f : files == null ? new File[0] : files) {
                Element c;
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    c = dbf.newDocumentBuilder().parse(f).getDocumentElement();
                } catch (Exception e) {
                    continue;
                }
                Element emisor = uno(c, "Emisor"), receptor = uno(c, "Receptor"), tfd = uno(c, "TimbreFiscalDigital");
                String fecha = c.getAttribute("Fecha");
                if (emisor == null || receptor == null || tfd == null
                        || !p.getProperty("RfcEmisor").isEmpty() && !p.getProperty("RfcEmisor").equals(emisor.getAttribute("Rfc"))
                        || !p.getProperty("RfcReceptor").isEmpty() && !p.getProperty("RfcReceptor").equals(receptor.getAttribute("Rfc"))
                        || fecha.compareTo(p.getProperty("FechaInicial")) < 0 || fecha.compareTo(p.getProperty("FechaFinal")) > 0) {
                    continue;
                }
                String uuid = tfd.getAttribute("UUID").toUpperCase();
                n++;
                if (p.getProperty("TipoSolicitud").equals("CFDI")) {
                    zip.putNextEntry(new ZipEntry(uuid + ".xml"));
                    zip.write(Files.readAllBytes(f.toPath()));
                    continue;
                }
                File cancelado = new File(cfdis, tfd.getAttribute("UUID") + ".cancelado");
                if (!cancelado.isFile()) {
                    cancelado = new File(cfdis, uuid + ".cancelado");
                }
                meta.append(String.join("~", uuid, emisor.getAttribute("Rfc"), emisor.getAttribute("Nombre"),
                        receptor.getAttribute("Rfc"), receptor.getAttribute("Nombre"), tfd.getAttribute("RfcProvCertif"), fecha,
                        tfd.getAttribute("FechaTimbrado"), c.getAttribute("Total"), c.getAttribute("TipoDeComprobante"),
                        cancelado.isFile() ? "0" : "1",
                        cancelado.isFile() ? new String(Files.readAllBytes(cancelado.toPath()), StandardCharsets.UTF_8).trim() : ""))
                        .append("\r\n");
            }
            if (n > 0 && p.getProperty("TipoSolicitud").equals("Metadata")) {
                zip.putNextEntry(new ZipEntry(paquete + ".txt"));
                zip.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        p.setProperty("NumeroCFDIs", String.valueOf(n));
        return n == 0 ? null : out.toByteArray();
    }

    // ---- Descargar ----

    static synchronized String descarga(HttpExchange ex, Document req, File sat) throws Exception {
        String cod = "5000", msg = "Solicitud Aceptada", paquete = "";
        try {
            Element pet = autoriza(ex, req, "des:PeticionDescargaMasivaTercerosEntrada", "xmlns:des", DES);
            String id = pet.getAttribute("IdPaquete").toUpperCase();
            File f = new File(sat, id.replaceAll("_[0-9]+$", "").toLowerCase() + ".properties");
            File zip = new File(sat, id + ".zip");
            if (!f.isFile() || !zip.isFile() || !carga(f).getProperty("RfcSolicitante").equals(pet.getAttribute("RfcSolicitante"))) {
                throw new Rechazo("5004", "No se encontró la información");
            }
            paquete = Base64.getEncoder().encodeToString(Files.readAllBytes(zip.toPath()));
        } catch (Rechazo r) {
            cod = r.cod;
            msg = r.getMessage();
        }
        return sobre("<h:respuesta CodEstatus=\"" + cod + "\" Mensaje=\"" + esc(msg) + "\" xmlns:h=\"" + DES + "\" xmlns=\"" + DES + "\"/>",
                "<RespuestaDescargaMasivaTercerosSalida xmlns=\"" + DES + "\"><Paquete>" + paquete + "</Paquete></RespuestaDescargaMasivaTercerosSalida>");
    }

    // ---- Token and signature of the three services ----

    /**
     * Checks the token and the signature of a request and gives the signed element (the parent
     * of Signature), whose RfcSolicitante must be the certificate's RFC and whose X509IssuerName
     * must be the certificate's issuer. The digest is recomputed as the client computes it: over
     * the element wrapped in the given root, with the Signature in it empty.
     */
    static Element autoriza(HttpExchange ex, Document req, String raiz, String nsAttr, String ns) throws Exception {
        Matcher m = Pattern.compile("access_token=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String[] t = m.find() ? tokens.get(m.group(1)) : null;
        if (t == null || Long.parseLong(t[2]) < System.currentTimeMillis()) {
            throw new Rechazo("300", "Usuario No Válido");
        }
        Element firmado = (Element) uno(req, "Signature").getParentNode();
        String cer = texto(uno(firmado, "X509Certificate"));
        X509Certificate cert = certificado(cer);
        if (!rfc(cert).equals(t[0])) {
            throw new Rechazo("305", "Certificado Inválido");
        }
        String digest = texto(uno(firmado, "DigestValue"));
        Element copia = (Element) firmado.cloneNode(true);
        for (String n : new String[] { "DigestValue", "SignatureValue", "X509IssuerName", "X509SerialNumber", "X509Certificate" }) {
            uno(copia, n).setTextContent("");
        }
        if (!sha1(serializa(copia, raiz, nsAttr, ns)).equals(digest) || !firmaValida(req, cert)
                || !new X500Principal(texto(uno(firmado, "X509IssuerName"))).equals(cert.getIssuerX500Principal())) {
            throw new Rechazo("302", "Sello Mal Formado");
        }
        if (!rfc(cert).equals(firmado.getAttribute("RfcSolicitante"))) {
            throw new Rechazo("303", "Sello no corresponde con RfcSolicitante");
        }
        return firmado;
    }

    /** SignatureValue checked over SignedInfo, serialized with the xmldsig namespace on it. */
    static boolean firmaValida(Document req, X509Certificate cert) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(cert.getPublicKey());
        s.update(serializa(uno(req, "SignedInfo"), null, "xmlns", DSIG).getBytes(StandardCharsets.UTF_8));
        try {
            return s.verify(Base64.getDecoder().decode(texto(uno(req, "SignatureValue"))));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A copy of the element alone in a document, under a root of the given name or, without one,
     * with the namespace declared on the element itself; written with the "html" output method as
     * the client writes it.
     */
    static String serializa(Element e, String raiz, String nsAttr, String ns) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element copia = (Element) doc.importNode(e, true);
        Element top = raiz == null ? copia : doc.createElement(raiz);
        top.setAttribute(nsAttr, ns);
        doc.appendChild(top);
        if (top != copia) {
            top.appendChild(copia);
        }
        StringWriter w = new StringWriter();
        Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.METHOD, "html");
        tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tr.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    // ---- Helpers ----

    /** The first element under node whose name, without its prefix, is the given one. */
    static Element uno(Object node, String nombre) {
        NodeList l = node instanceof Document ? ((Document) node).getElementsByTagName("*") : ((Element) node).getElementsByTagName("*");
        for (int i = 0; i < l.getLength(); i++) {
            String n = l.item(i).getLocalName() != null ? l.item(i).getLocalName() : l.item(i).getNodeName().replaceAll("^.*:", "");
            if (n.equals(nombre)) {
                return (Element) l.item(i);
            }
        }
        return null;
    }

    static String texto(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    static X509Certificate certificado(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
    }

    /** The RFC in the subject's x500UniqueIdentifier (2.5.4.45), "RFC / CURP" or "RFC / ". */
    static String rfc(X509Certificate cert) {
        RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(new ASN1ObjectIdentifier("2.5.4.45"));
        return rdns.length == 0 ? "" : ((ASN1String) rdns[0].getFirst().getValue()).getString().split("/")[0].trim();
    }

    static String sha1(String s) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static Instant instante(String s) {
        return Instant.parse(s.endsWith("Z") ? s : s + "Z");
    }

    static String sobre(String header, String body) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" + header + "</s:Header><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static Properties carga(File f) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    static void guarda(Properties p, File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, "Solicitud de descarga masiva");
        }
    }
}
