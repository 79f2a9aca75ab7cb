/*
 * A stand-in for the stamping provider's web service (WS: timbrar and cancelar), not that
 * service. timbrar checks the CFDI's Sello against its own Certificado and cadena original, adds
 * a TimbreFiscalDigital 1.1 signed with a key of the stand-in and keeps the stamped CFDI as
 * <data>/cfdis/<UUID>.xml; cancelar marks a CFDI of that folder as cancelled with
 * <data>/cfdis/<UUID>.cancelado (its text is the FechaCancelacion) when the issuer asks for it.
 * The stand-in's key and certificate are made on its first start in <data>/timbrado/.
 * The cadena original comes from the project's own Cfdi classes with the stylesheets of work/
 * (3.3.xslt, 4.0.xslt): the stand-ins run in the repository root.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.valtadex.cfdi.Cfdi;
import com.valtadex.exceptions.myXmlParsingException;
import com.valtadex.webservice.operation.WS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.jws.WebService;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Endpoint;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;

@WebService(serviceName = "WSService", portName = "WSPort",
        targetNamespace = "http://operation.webservice.valtadex.com/",
        endpointInterface = "com.valtadex.webservice.operation.WS")
public class Timbrado implements WS {

    /** The stand-in's RFC and certificate number, as a provider's are written in the timbre. */
    static final String RFC_PROV_CERTIF = "PRO010101AA1";
    static final String NO_CERTIFICADO_SAT = "00001000000900000001";
    static final String XSLT = "work/";

    private final File cfdis;
    private final PrivateKey key;

    public static void register(HttpServer server, File data) throws IOException {
        Endpoint.create(new Timbrado(data)).publish(server.createContext("/timbrado"));
    }

    Timbrado(File data) throws IOException {
        cfdis = new File(data, "cfdis");
        cfdis.mkdirs();
        File dir = new File(data, "timbrado");
        dir.mkdirs();
        File keyFile = new File(dir, "timbrado.key");
        File cerFile = new File(dir, "timbrado.cer");
        try {
            if (!keyFile.isFile() || !cerFile.isFile()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // As in the SAT's certificates, the serial's bytes are the certificate number's digits.
                X500Name name = new X500Name("CN=Proveedor de timbrado (stand-in), O=" + RFC_PROV_CERTIF);
                Date now = new Date();
                byte[] cer = new JcaX509v3CertificateBuilder(name,
                        new BigInteger(NO_CERTIFICADO_SAT.getBytes(StandardCharsets.US_ASCII)), now,
                        new Date(now.getTime() + 4L * 365 * 24 * 3600 * 1000), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
                        .getEncoded();
                Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
                Files.write(cerFile.toPath(), cer);
            }
            key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized byte[] timbrar(byte[] xml, String contrasena) {
        try {
            if (contrasena == null || contrasena.isEmpty()) {
                return error("falta la contraseña de timbrado");
            }
            Cfdi cfdi = Cfdi.parse(xml);
            cfdi.setXsltCadenaPath(XSLT);
            if (!cfdi.getUuid().isEmpty()) {
                return error("el CFDI ya está timbrado (" + cfdi.getUuid() + ")");
            }
            byte[] certificado = Base64.getDecoder().decode(cfdi.get("/Comprobante/@Certificado"));
            if (!verifica(certificado, cfdi.getCadenaOriginal(), cfdi.getSelloCfd())) {
                return error("el sello del CFDI no corresponde a su certificado y cadena original");
            }
            // timbrarFake adds the node with Version 1.1, a new upper-case UUID and the
            // FechaTimbrado; the provider's own values replace its fixed ones.
            cfdi.timbrarFake();
            Element timbre = cfdi.getElement("/Comprobante/Complemento/TimbreFiscalDigital");
            timbre.setAttribute("RfcProvCertif", RFC_PROV_CERTIF);
            timbre.setAttribute("SelloCFD", cfdi.getSelloCfd());
            timbre.setAttribute("NoCertificadoSAT", NO_CERTIFICADO_SAT);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(cfdi.getCadenaTimbre().getBytes(StandardCharsets.UTF_8));
            timbre.setAttribute("SelloSAT", Base64.getEncoder().encodeToString(signature.sign()));

            // Written as parsed, without Cfdi.toString's indenting on top of the sender's.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(cfdi.getDocument()), new StreamResult(out));
            byte[] timbrado = out.toByteArray();
            Files.write(new File(cfdis, cfdi.getUuid() + ".xml").toPath(), timbrado);
            return timbrado;
        } catch (Exception | myXmlParsingException e) {
            return error(e.toString());
        }
    }

    /**
     * arg0 the stamping password, arg1 and arg2 the CFDI's RFC emisor and receptor, arg3 its UUID,
     * arg4 its Total, arg5 the issuer's certificate (DER) and arg6 the issuer's signature over the
     * UUID (SHA256withRSA, Base64).
     */
    @Override
    public synchronized String cancelar(String contrasena, String rfcEmisor, String rfcReceptor,
            String uuid, String total, byte[] certificado, String firma) {
        try {
            if (contrasena == null || contrasena.isEmpty()) {
                return "Error: falta la contraseña de timbrado";
            }
            File xml = new File(cfdis, uuid + ".xml");
            if (!uuid.matches("[0-9A-Fa-f-]{36}") || !xml.isFile()) {
                return "Error: no hay un CFDI timbrado con el UUID " + uuid;
            }
            Cfdi cfdi = Cfdi.parse(Files.readAllBytes(xml.toPath()));
            if (!cfdi.getRfcEmisor().equals(rfcEmisor) || !cfdi.getRfcReceptor().equals(rfcReceptor)
                    || !cfdi.getTotal().equals(total)) {
                return "Error: los datos no corresponden al CFDI " + uuid;
            }
            if (!Arrays.equals(certificado, Base64.getDecoder().decode(cfdi.get("/Comprobante/@Certificado")))
                    || !verifica(certificado, uuid, firma)) {
                return "Error: la solicitud no viene del emisor del CFDI " + uuid;
            }
            File marca = new File(cfdis, uuid + ".cancelado");
            if (marca.exists()) {
                return "Error: el CFDI " + uuid + " ya estaba cancelado";
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("America/Mexico_City"));
            String fecha = format.format(new Date());
            Files.write(marca.toPath(), fecha.getBytes(StandardCharsets.UTF_8));
            return "Cancelado " + uuid + " " + fecha;
        } catch (Exception | myXmlParsingException e) {
            return "Error: " + e;
        }
    }

    /** SHA256withRSA over the UTF-8 text, with the key of the DER certificate. */
    private static boolean verifica(byte[] certificado, String texto, String firma)
            throws GeneralSecurityException {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificado));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(cert);
        signature.update(texto.getBytes(StandardCharsets.UTF_8));
        try {
            return signature.verify(Base64.getDecoder().decode(firma));
        } catch (IllegalArgumentException | java.security.SignatureException e) {
            return false;
        }
    }

    private static byte[] error(String text) {
        return ("Error: " + text).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String get(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("El stand-in de timbrado no ofrece get");
    }

    @Override
    public String save(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("El stand-in de timbrado no ofrece save");
    }
}
