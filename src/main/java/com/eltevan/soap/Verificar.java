/*
 * Builds a signed SOAP request that asks a remote service for the status of an earlier download
 * request, sends it and checks the reply. The constructor lays out the whole envelope once and
 * keeps the empty XML-DSig value elements in fields. verificar then sets the request id and RFC
 * attributes, and sellar fills the digest, signature and certificate elements from the LbsCrypt
 * instance. After that the inherited doPost is called with the token, and its result is wrapped in
 * a RespuestaVerificar. One instance can be reused, because each call overwrites the attributes
 * and signs again.
 */
package com.eltevan.soap;

import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.SolicitudesAgotadasDePorVida;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.security.cert.CertificateException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Verificar extends SOAPBase
{
    /**
     * Kept as a field so sellar can serialize it after DigestValue is set; its serialized text is
     * what SignatureValue signs.
     */
    Element SignedInfo;
    /**
     * Receives the IdSolicitud and RfcSolicitante attributes and contains the Signature, so the
     * digest taken in sellar covers both.
     */
    Element solicitud;
    Element DigestValue;
    Element SignatureValue;
    Element X509IssuerName;
    Element X509SerialNumber;
    Element X509Certificate;
    LbsCrypt crypt;
    
    /**
     * Set once in the constructor and passed unchanged to doPost on every verificar call.
     */
    String token;
    
    public Verificar(LbsCrypt crypt, String token) throws DOMException, FileNotFoundException, GeneralSecurityException, IOException, CertificateException
    {
        this.crypt = crypt;
        this.token = token;
        // The endpoint can be overridden with the system property sat.verificacion.url, which is
        // read only when the instance is built.
        SOAP_URL = System.getProperty("sat.verificacion.url", "https://cfdidescargamasivasolicitud.clouda.sat.gob.mx/VerificaSolicitudDescargaService.svc");
        SOAP_ACTION = "http://DescargaMasivaTerceros.sat.gob.mx/IVerificaSolicitudDescargaService/VerificaSolicitudDescarga";
        
        envelope = xmlDoc.createElement("soapenv:Envelope");
        xmlDoc.appendChild(envelope);
        envelope.setAttribute("xmlns:des", "http://DescargaMasivaTerceros.sat.gob.mx");
        envelope.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        envelope.setAttribute("xmlns:xd", "http://www.w3.org/2000/09/xmldsig#");
        
        Element header = xmlDoc.createElement("soapenv:Header");
        envelope.appendChild(header);
        
        Element Body = xmlDoc.createElement("soapenv:Body");
        envelope.appendChild(Body);
        
        Element VerificaSolicitudDescarga = xmlDoc.createElement("des:VerificaSolicitudDescarga");
        Body.appendChild(VerificaSolicitudDescarga);
        
        solicitud = xmlDoc.createElement("des:solicitud");       
        VerificaSolicitudDescarga.appendChild(solicitud);
                
        Element Signature = xmlDoc.createElement("Signature");        
        solicitud.appendChild(Signature);
        // The default namespace is added with a plain setAttribute, so it appears only as an
        // ordinary xmlns attribute when the tree is serialized.
        Signature.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");
        
        SignedInfo = xmlDoc.createElement("SignedInfo");        
        Signature.appendChild(SignedInfo);
        
        Element CanonicalizationMethod = xmlDoc.createElement("CanonicalizationMethod");        
        SignedInfo.appendChild(CanonicalizationMethod);
        CanonicalizationMethod.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
        
        Element SignatureMethod = xmlDoc.createElement("SignatureMethod");        
        SignedInfo.appendChild(SignatureMethod);
        SignatureMethod.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        
        Element Reference = xmlDoc.createElement("Reference");        
        SignedInfo.appendChild(Reference);
        Reference.setAttribute("URI", "#_0");
        
        Element Transforms = xmlDoc.createElement("Transforms");        
        Reference.appendChild(Transforms);
        
        Element Transform = xmlDoc.createElement("Transform");        
        Transforms.appendChild(Transform);
        Transform.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
        
        Element DigestMethod = xmlDoc.createElement("DigestMethod");        
        Reference.appendChild(DigestMethod);
        DigestMethod.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
        
        // SignedInfo contains this element, so sellar must fill it before SignatureValue is
        // computed.
        DigestValue = xmlDoc.createElement("DigestValue");
        Reference.appendChild(DigestValue);
        
        SignatureValue = xmlDoc.createElement("SignatureValue");
        Signature.appendChild(SignatureValue);
        
        Element KeyInfo = xmlDoc.createElement("KeyInfo");
        Signature.appendChild(KeyInfo);
        
        Element X509Data = xmlDoc.createElement("X509Data");
        KeyInfo.appendChild(X509Data);
        
        Element X509IssuerSerial = xmlDoc.createElement("X509IssuerSerial");
        X509Data.appendChild(X509IssuerSerial);
        
        X509IssuerName = xmlDoc.createElement("X509IssuerName");
        X509IssuerSerial.appendChild(X509IssuerName);
        
        X509SerialNumber = xmlDoc.createElement("X509SerialNumber");
        X509IssuerSerial.appendChild(X509SerialNumber);
        
        X509Certificate = xmlDoc.createElement("X509Certificate");
        X509Data.appendChild(X509Certificate);
    }
    
    // Consulta la descarga del Package
    public RespuestaVerificar verificar(String idSolicitud, String rfc) throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, ClientProtocolException, IOException, ErrorSAT            
    {        
        // Both values are uppercased before sending, and setAttribute replaces whatever a previous
        // call left.
        solicitud.setAttribute("IdSolicitud", idSolicitud.toUpperCase());
        solicitud.setAttribute("RfcSolicitante", rfc.toUpperCase());

        // Signing must come after the attribute updates, because the digest is taken over
        // solicitud including them.
        sellar();
        try {
            // If doPost throws SolicitudesAgotadasDePorVida, it is caught below and the method
            // returns null; ErrorSAT and I/O errors still propagate.
            return new RespuestaVerificar(doPost(token));
        }
        catch(SolicitudesAgotadasDePorVida ex)
        {
        }
        return null;        
    }
    
    // Firma la solicitud
    private void sellar() throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, UnsupportedEncodingException 
    {
        // The digest covers the Signature inside solicitud, taken empty as on the first
        // call, so the values of a previous call are cleared first.
        for (Element e : new Element[] { DigestValue, SignatureValue, X509IssuerName, X509SerialNumber, X509Certificate })
            e.setTextContent("");
      // Generar el digesto de la solicitud
        DigestValue.setTextContent(LbsCrypt.sha1WithB64(solicitaDescargaToStr((Element) solicitud.cloneNode(true))));
        // SignedInfo is serialized only after DigestValue is filled, so the signature binds the
        // digest; the resulting string is encoded as UTF-8 before sellarCfdi32 signs it.
        SignatureValue.setTextContent(crypt.sellarCfdi32(signedInfoToStr((Element) SignedInfo.cloneNode(true)).getBytes("UTF8")));
        X509IssuerName.setTextContent(crypt.getIssuerName());
        X509SerialNumber.setTextContent(crypt.getSerialNumber());
        // These are written after hashing, so they are empty when solicitud is digested; they lie
        // outside SignedInfo and so do not change the signature.
        X509Certificate.setTextContent(crypt.getB64Certificado());
    }
    
    /**
     * Wraps the given element in a des:SolicitaDescarga root of a new document and returns its
     * serialization, or null if the transform fails. The element is adopted into that document, so
     * callers pass a clone; adopting the live solicitud would detach it from the envelope.
     */
    private String solicitaDescargaToStr(Element element)
    {  
        Document doc = db.newDocument();
        Element SolicitaDescarga = doc.createElement("des:SolicitaDescarga");
        SolicitaDescarga.setAttribute("xmlns:des", "http://DescargaMasivaTerceros.sat.gob.mx");
        doc.appendChild(SolicitaDescarga);
        doc.adoptNode(element);
        SolicitaDescarga.appendChild(element);
        
        try 
        {
            // Parse del documento a STRING 
            DOMSource domSource = new DOMSource(doc);
            StringWriter strWriter = new StringWriter();
            StreamResult result = new StreamResult(strWriter);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // The html output method omits the XML declaration, so the hashed text starts directly
            // with the root element.
            transformer.setOutputProperty(OutputKeys.METHOD, "html");            
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(domSource, result);
            // canonizar returns the text as it is, so the digest covers exactly this serializer
            // output.
            return XmlBase.canonizar(strWriter.toString());
        } catch (TransformerException ex) {
            ex.printStackTrace();
            return null;
        }        
    }

    @Override
    public String parsePostResult(String respuesta) throws ErrorSAT
    {
        XmlBase xmlResp = new XmlBase(respuesta);
        // get yields an empty string when the attribute is absent, so a reply without CodEstatus
        // is rejected like any code other than 5000, and its Mensaje text becomes the ErrorSAT
        // message.
        if(!xmlResp.get("/Envelope/Body/VerificaSolicitudDescargaResponse/VerificaSolicitudDescargaResult/@CodEstatus").equals("5000"))
            throw new ErrorSAT(xmlResp.get("/Envelope/Body/VerificaSolicitudDescargaResponse/VerificaSolicitudDescargaResult/@Mensaje"));
        
        // On success the raw reply text is returned unchanged for the caller to parse further.
        return respuesta;
    }
}
