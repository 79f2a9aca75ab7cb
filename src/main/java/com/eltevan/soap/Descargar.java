/*
 * Builds a signed SOAP request that asks for one package by id and returns the package's bytes.
 * The constructor assembles the whole envelope once, with an empty XML signature inside
 * peticionDescarga, and keeps handles to the elements that later calls fill. descargar writes
 * IdPaquete and RfcSolicitante, then sellar fills the digest, the signature and the certificate
 * fields in that order. doPost then sends the envelope with the token, and the Paquete text of the
 * reply is Base64-decoded. Because the tree is reused, one instance can serve several calls, each
 * overwriting the values of the last.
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
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Descargar extends SOAPBase {

	/**
	 * Handles into the tree built by the constructor. descargar and sellar edit these live
	 * elements in place instead of rebuilding the envelope.
	 */
	Element SignedInfo;
	Element peticionDescarga;
    Element DigestValue;
    Element SignatureValue;
    Element X509IssuerName;
    Element X509SerialNumber;
    Element X509Certificate;
    /**
     * Supplies the RSA seal, issuer name, serial number and Base64 certificate that sellar writes.
     */
    LbsCrypt crypt;
    /**
     * Sent with every doPost and fixed at construction, so a new token needs a new instance.
     */
    String token;


	public Descargar(LbsCrypt crypt, String token) throws DOMException, FileNotFoundException, GeneralSecurityException, IOException, CertificateException{
		this.crypt = crypt;
		this.token = token;

		// The endpoint can be replaced through the sat.descarga.url system property; the action is
		// fixed.
		SOAP_URL = System.getProperty("sat.descarga.url", "https://cfdidescargamasiva.clouda.sat.gob.mx/DescargaMasivaService.svc");
		SOAP_ACTION = "http://DescargaMasivaTerceros.sat.gob.mx/IDescargaMasivaTercerosService/Descargar";

		// Prefixed names come from createElement, not createElementNS, so the prefixes are literal
		// text and the namespace declarations below are ordinary attributes.
		envelope = xmlDoc.createElement("s:Envelope");
		xmlDoc.appendChild(envelope);

		envelope.setAttribute("xmlns:des", "http://DescargaMasivaTerceros.sat.gob.mx");
		envelope.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("xmlns:xd", "http://www.w3.org/2000/09/xmldsig#");

		Element header = xmlDoc.createElement("s:Header");
		envelope.appendChild(header);

		Element Body = xmlDoc.createElement("s:Body");
		envelope.appendChild(Body);

		Element PeticionDescargaMasivaTercerosEntrada = xmlDoc.createElement("des:PeticionDescargaMasivaTercerosEntrada");
		Body.appendChild(PeticionDescargaMasivaTercerosEntrada);

		peticionDescarga = xmlDoc.createElement("des:peticionDescarga");
		PeticionDescargaMasivaTercerosEntrada.appendChild(peticionDescarga);

		Element Signature = xmlDoc.createElement("Signature");
		peticionDescarga.appendChild(Signature);
		Signature.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");

		SignedInfo = xmlDoc.createElement("SignedInfo");
		Signature.appendChild(SignedInfo);

		Element
		CanonicalizationMethod = xmlDoc.createElement("CanonicalizationMethod");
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

		// DigestValue, SignatureValue and the three X509 elements start empty and are written only
		// by sellar.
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

	public byte[] descargar(String rfc, String idPaquete) throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, ClientProtocolException, IOException, ErrorSAT{

		// The attributes are set before sealing because the digest covers peticionDescarga with
		// them in place. A second call on the same instance overwrites both.
		peticionDescarga.setAttribute("IdPaquete",idPaquete);
		peticionDescarga.setAttribute("RfcSolicitante",rfc);
		sellar();

		XmlBase xml = null;
		try {
			xml = new XmlBase(doPost(token));
		} catch (SolicitudesAgotadasDePorVida e) {

		}

		// The Paquete text is Base64-decoded into the returned byte array; the path carries no
		// namespace prefixes.
		return Base64.decode(xml.get("/Envelope/Body/RespuestaDescargaMasivaTercerosSalida/Paquete"));

	}

	private void sellar() throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, UnsupportedEncodingException{
		// The digest covers the Signature inside peticionDescarga, taken empty as on the first
		// call, so the values of a previous call are cleared first.
		for (Element e : new Element[] { DigestValue, SignatureValue, X509IssuerName, X509SerialNumber, X509Certificate })
		    e.setTextContent("");
		// A deep clone goes to peticionToStr because adoptNode there detaches the node from its
		// parent. Passing the live element would pull it out of the envelope.
		DigestValue.setTextContent(LbsCrypt.sha1WithB64(peticionToStr((Element) peticionDescarga.cloneNode(true))));
		// This runs after DigestValue is set, since SignedInfo contains it and the signature must
		// cover the new digest. The serialized SignedInfo is signed as UTF-8 bytes.
		SignatureValue.setTextContent(crypt.sellarCfdi32(signedInfoToStr((Element) SignedInfo.cloneNode(true)).getBytes("UTF8")));
		// The certificate fields are filled after both hashes, so neither the digest nor the
		// signature includes their values.
		X509IssuerName.setTextContent(crypt.getIssuerName());
		X509SerialNumber.setTextContent(crypt.getSerialNumber());
		X509Certificate.setTextContent(crypt.getB64Certificado());

	}

	private String peticionToStr(Element element) {

		// A fresh document holds only a PeticionDescargaMasivaTercerosEntrada root that declares
		// the des prefix. The serialized peticion keeps its namespace but none of the envelope
		// around it.
		Document doc = db.newDocument();
		Element PeticionDescargaMasivaTercerosEntrada = doc.createElement("des:PeticionDescargaMasivaTercerosEntrada");
		PeticionDescargaMasivaTercerosEntrada.setAttribute("xmlns:des", "http://DescargaMasivaTerceros.sat.gob.mx");
		doc.appendChild(PeticionDescargaMasivaTercerosEntrada);
		doc.adoptNode(element);
		PeticionDescargaMasivaTercerosEntrada.appendChild(element);

		try {

			DOMSource domSource = new DOMSource(doc);
			StringWriter strWriter = new StringWriter();
			StreamResult result = new StreamResult(strWriter);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Output uses the html method in UTF-8, and the string then passes through
			// XmlBase.canonizar. On a TransformerException the trace is printed and null comes
			// back.
			transformer.setOutputProperty(OutputKeys.METHOD, "html");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			transformer.transform(domSource, result);
			return  XmlBase.canonizar(strWriter.toString());

		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}

	}


	@Override
	public String parsePostResult(String respuesta) throws ErrorSAT{

		XmlBase xmlResp = new XmlBase(respuesta);

		// Status is read from the SOAP header here. Any CodEstatus other than 5000 prints the
		// formatted reply and throws ErrorSAT carrying the Mensaje attribute; otherwise the raw
		// reply is returned unchanged.
		if(!xmlResp.get("/Envelope/Header/respuesta/@CodEstatus").equals("5000")){
			System.out.println(xmlResp.getStringFormated());
			throw new ErrorSAT(xmlResp.get("/Envelope/Header/respuesta/@Mensaje"));
		}

		return respuesta;
	}

}
