/*
 * Builds and signs a WS-Security authentication request, then sends it and reads back the token.
 * The constructor builds the whole SOAP envelope in xmlDoc: a header with a Timestamp valid for
 * five minutes, the certificate as a BinarySecurityToken, and an xmldsig Signature, plus an empty
 * Autentica body. It then calls sellar, so every Auth is already signed when construction ends.
 * getToken posts the envelope through doPost with no token. doPost hands the reply to
 * parsePostResult, which turns a SOAP fault or an empty AutenticaResult into ErrorSAT.
 */
package com.eltevan.soap;

import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.SolicitudesAgotadasDePorVida;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.UUID;

import javax.security.cert.CertificateException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Peticion de autenticacion con la e.firma: un Timestamp de WS-Security firmado, con el
 * certificado en un BinarySecurityToken. El constructor la arma y la firma; getToken la envia y
 * devuelve el token que piden los demas servicios.
 */
public class Auth extends SOAPBase {

	/**
	 * WSU is declared on the envelope, and again on the detached Timestamp copy that sellar
	 * digests, so the u prefix is bound in both texts.
	 */
	static String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";

	/**
	 * These four elements are kept as fields so sellar can reach them after the tree is built;
	 * DigestValue and SignatureValue stay empty until then.
	 */
	Element SignedInfo;
	Element Timestamp;
	Element DigestValue;
	Element SignatureValue;
	LbsCrypt crypt;


	public Auth(LbsCrypt crypt) throws DOMException, FileNotFoundException, GeneralSecurityException, IOException, CertificateException{
		this.crypt = crypt;

		// The system property sat.autenticacion.url overrides the endpoint; without it the
		// built-in address is used.
		SOAP_URL = System.getProperty("sat.autenticacion.url", "https://cfdidescargamasivasolicitud.clouda.sat.gob.mx/Autenticacion/Autenticacion.svc");
		SOAP_ACTION = "http://DescargaMasivaTerceros.gob.mx/IAutenticacion/Autentica";

		envelope = xmlDoc.createElement("s:Envelope");
		xmlDoc.appendChild(envelope);
		envelope.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.setAttribute("xmlns:u", WSU);

		Element header = xmlDoc.createElement("s:Header");
		envelope.appendChild(header);

		Element Security = xmlDoc.createElement("o:Security");
		header.appendChild(Security);
		Security.setAttribute("s:mustUnderstand", "1");
		Security.setAttribute("xmlns:o", WSSE);

		// The token is valid for five minutes from now.
		Date created = new Date();
		// The Id "_0" is the target of the Reference URI "#_0" in SignedInfo, so renaming one
		// requires renaming the other.
		Timestamp = xmlDoc.createElement("u:Timestamp");
		Security.appendChild(Timestamp);
		Timestamp.setAttribute("u:Id", "_0");

		Element Created = xmlDoc.createElement("u:Created");
		Timestamp.appendChild(Created);
		Created.setTextContent(dformat.format(created) + "Z");

		Element Expires = xmlDoc.createElement("u:Expires");
		Timestamp.appendChild(Expires);
		// Expires is Created plus 5 × 60 × 1000 = 300000 ms; both go through dformat, with a
		// literal "Z" appended.
		Expires.setTextContent(dformat.format(new Date(created.getTime() + 5 * 60 * 1000)) + "Z");

		// A fresh random id for each instance; the KeyInfo reference below points at it as "#" +
		// tokenId, which ties the signature to this certificate.
		String tokenId = "uuid-" + UUID.randomUUID() + "-1";
		Element BinarySecurityToken = xmlDoc.createElement("o:BinarySecurityToken");
		Security.appendChild(BinarySecurityToken);
		BinarySecurityToken.setAttribute("u:Id", tokenId);
		BinarySecurityToken.setAttribute("ValueType", X509V3);
		BinarySecurityToken.setAttribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		BinarySecurityToken.setTextContent(crypt.getB64Certificado());

		Element Signature = xmlDoc.createElement("Signature");
		Security.appendChild(Signature);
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

		// DigestValue must be filled before SignedInfo is serialized for signing, because the
		// signature covers SignedInfo with its digest inside.
		DigestValue = xmlDoc.createElement("DigestValue");
		Reference.appendChild(DigestValue);

		SignatureValue = xmlDoc.createElement("SignatureValue");
		Signature.appendChild(SignatureValue);

		Element KeyInfo = xmlDoc.createElement("KeyInfo");
		Signature.appendChild(KeyInfo);

		Element SecurityTokenReference = xmlDoc.createElement("o:SecurityTokenReference");
		KeyInfo.appendChild(SecurityTokenReference);

		Element TokenReference = xmlDoc.createElement("o:Reference");
		SecurityTokenReference.appendChild(TokenReference);
		TokenReference.setAttribute("ValueType", X509V3);
		TokenReference.setAttribute("URI", "#" + tokenId);

		Element Body = xmlDoc.createElement("s:Body");
		envelope.appendChild(Body);

		Element Autentica = xmlDoc.createElement("Autentica");
		Body.appendChild(Autentica);
		Autentica.setAttribute("xmlns", "http://DescargaMasivaTerceros.gob.mx");

		// Signing comes last because the digest needs the finished Timestamp and the signature
		// needs the finished SignedInfo.
		sellar();
	}

	/**
	 * Envia la peticion firmada y devuelve el token (AutenticaResult).
	 */
	public String getToken() throws IOException, ErrorSAT{
		try {
			// A null token leaves out the Authorization header; the returned string is whatever
			// parsePostResult yields.
			return doPost(null);
		} catch (SolicitudesAgotadasDePorVida e) {
			// Wrapping narrows the failures callers of getToken must handle to ErrorSAT and
			// IOException.
			throw new ErrorSAT(e);
		}
	}

	/**
	 * The digest covers the Timestamp, serialized in a document of its own that declares the u
	 * namespace on it, and the signature covers SignedInfo once DigestValue is in it.
	 */
	private void sellar() throws GeneralSecurityException, IOException{
		// A deep clone is passed because elementToStr adopts the element into a new document and
		// adds an xmlns attribute; passing the live Timestamp would pull it out of the envelope.
		DigestValue.setTextContent(LbsCrypt.sha1WithB64(elementToStr((Element) Timestamp.cloneNode(true), "xmlns:u", WSU)));
		// The detached SignedInfo copy is canonicalized with the xmldsig namespace declared,
		// encoded as UTF-8 bytes, and signed with SHA1withRSA.
		SignatureValue.setTextContent(crypt.sellarCfdi32(signedInfoToStr((Element) SignedInfo.cloneNode(true)).getBytes("UTF8")));
	}

	@Override
	public String parsePostResult(String respuesta) throws ErrorSAT{
		XmlBase xmlResp = new XmlBase(respuesta);

		// A refused request comes back as a SOAP fault, whose faultstring says why.
		if(xmlResp.getNodes("/Envelope/Body/Fault").getLength() > 0){
			throw new ErrorSAT(xmlResp.get("/Envelope/Body/Fault/faultstring"));
		}

		// The paths carry no namespace prefixes, so they match on element names as the response
		// parser sees them.
		String token = xmlResp.get("/Envelope/Body/AutenticaResponse/AutenticaResult");
		// An empty result is treated as a failure, so a non-empty string is the only thing
		// returned as a token.
		if(token.isEmpty()){
			throw new ErrorSAT("El servicio de autenticacion no devolvio un token");
		}
		return token;
	}

}
