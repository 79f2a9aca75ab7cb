/*
 * Builds and sends signed requests for the documents an RFC issued or received within a date
 * range, returning the request id. The constructor assembles the envelope once, with an empty XML
 * signature inside the solicitud element, and keeps handles to the elements later calls fill. The
 * four-argument getEmitidos and getRecibidos set attributes on solicitud, then sellar fills
 * digest, signature and certificate fields, and doPost sends the envelope with the token. The
 * five-argument overloads turn year, month and day into that range and retry whenever
 * parsePostResult throws SolicitudesAgotadasDePorVida. Attributes persist across calls on one
 * instance, so each variant resets what the other set.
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
import org.joda.time.DateTime;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Solicitud extends SOAPBase {

	/**
	 * Handles into the constructor's tree. The request methods and sellar edit these live elements
	 * rather than rebuilding the envelope.
	 */
	Element SignedInfo;
	Element solicitud;
    Element RfcReceptor;
    Element DigestValue;
    Element SignatureValue;
    Element X509IssuerName;
    Element X509SerialNumber;
    Element X509Certificate;
    LbsCrypt crypt;
    /**
     * Sent with every doPost and fixed at construction.
     */
    String token;


	public Solicitud(LbsCrypt crypt, String token) throws DOMException, FileNotFoundException, GeneralSecurityException, IOException, CertificateException{
		this.crypt = crypt;
		this.token = token;

		// The endpoint can be replaced through the sat.solicitud.url system property; the action
		// is fixed.
		SOAP_URL = System.getProperty("sat.solicitud.url", "https://cfdidescargamasivasolicitud.clouda.sat.gob.mx/SolicitaDescargaService.svc");
		SOAP_ACTION = "http://DescargaMasivaTerceros.sat.gob.mx/ISolicitaDescargaService/SolicitaDescarga";

		envelope = xmlDoc.createElement("s:Envelope");
		xmlDoc.appendChild(envelope);

		envelope.setAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");


		//*****************************
		//************HEADER*******************
		//*********************************************

		Element header = xmlDoc.createElement("s:Header");

		// ActivityId carries fixed CorrelationId and text values, identical on every request from
		// every instance.
		Element ActivityId = xmlDoc.createElement("ActivityId");
		ActivityId.setAttribute("CorrelationId", "806aad0d-ef46-443b-9741-040c8e8e8c7d");
		ActivityId.setAttribute("xmlns", "http://schemas.microsoft.com/2004/09/ServiceModel/Diagnostics");
		ActivityId.setTextContent("e906cfb4-f706-43de-94d0-5cc935be1aaa");

		header.appendChild(ActivityId);
		envelope.appendChild(header);

		//*****************************
		//************BODY*******************
		//*********************************************

		Element Body = xmlDoc.createElement("s:Body");
		// The xsi and xsd declarations sit only on Body, so they are absent from the copy that
		// solicitaDescargaToStr serializes for the digest.
		Body.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		Body.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		envelope.appendChild(Body);

	    // SolicitaDescarga declares the default namespace, so solicitud, RfcReceptores and
	    // RfcReceptor inherit it without prefixes. Signature overrides it with its own.
	    Element SolicitaDescarga = xmlDoc.createElement("SolicitaDescarga");
		SolicitaDescarga.setAttribute("xmlns", "http://DescargaMasivaTerceros.sat.gob.mx");
		Body.appendChild(SolicitaDescarga);

		solicitud = xmlDoc.createElement("solicitud");
		SolicitaDescarga.appendChild(solicitud);

		Element RfcReceptores = xmlDoc.createElement("RfcReceptores");
		solicitud.appendChild(RfcReceptores);


		RfcReceptor = xmlDoc.createElement("RfcReceptor");
		RfcReceptores.appendChild(RfcReceptor);

		Element Signature = xmlDoc.createElement("Signature");
		solicitud.appendChild(Signature);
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
		Reference.setAttribute("URI", "");

		Element Transforms = xmlDoc.createElement("Transforms");
		Reference.appendChild(Transforms);
		Element Transform = xmlDoc.createElement("Transform");
		Transforms.appendChild(Transform);
		Transform.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");

		Element DigestMethod = xmlDoc.createElement("DigestMethod");
		Reference.appendChild(DigestMethod);
		DigestMethod.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");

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

	public String getEmitidos(String rfc, String tipo, Integer year, Integer month, Integer day) throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, ClientProtocolException, IOException, ErrorSAT{

		Integer startSec = 0;
		Integer endSec = 59;
		// This finds the last day of the month, or of December when month is 0. The DateTime is
		// built on day 1, and dayOfMonth().withMaximumValue() moves it to the end; for example,
		// 2024 and 2 give 29.
		DateTime end = new DateTime(year, ((month == 0)?12:month), 1, 0, 0).dayOfMonth().withMaximumValue();
		Integer lastDay = end.getDayOfMonth();

		// "run" is a sentinel, and the loop repeats until the four-argument call returns normally.
		// Any exception other than SolicitudesAgotadasDePorVida leaves the loop at once.
		String result = "run";
		while(result.equals("run")){
			// Month 0 means the whole year and day 0 the whole month. For example, 2020, 0, 0
			// gives 2020-01-01T00:00:00 to 2020-12-31T23:59:59, and 2020, 3, 5 gives
			// 2020-03-05T00:00:00 to 2020-03-05T23:59:59. Months, days and seconds are zero-padded
			// to two digits.
			String fechaInicio = year + "-" + ((month < 10)?"0":"")+ ((month==0)?1:month) + "-" + (((day < 10 && day > 0)?"0":"")+((day == 0)?"01":day) + "T00:00:" + ((startSec < 10)?"0":"") + startSec);
			// lastDay is used only when day is 0. With month 0 and a nonzero day such as 15, the
			// start falls on January 15 and the end on December 15.
			String fechaFin = year + "-" + ((month < 10 && month > 0)?"0":"")+((month == 0)?12:month) + "-" + (((day < 10 && day > 0)?"0":"")+((day == 0)?lastDay:day) + "T23:59:" + ((endSec < 10)?"0":"") + endSec);
			try{
				result = getEmitidos(rfc, fechaInicio, fechaFin, tipo);
			}catch(SolicitudesAgotadasDePorVida e){
				// a range already requested is refused, so shift its seconds and ask again
				if(startSec < 59){
					startSec++;
				}else{
					if(endSec > 0){
						endSec--;
					}else{
						// This is reached after 119 refused attempts. Start seconds go from 00 to
						// 59 with the end at :59, then end seconds go from :58 down to :00 with
						// the start at :59.
						throw new RuntimeException("Solicitudes agotadas de por vida.");
					}
				}
			}
		}
		return result;
	}


	/**
	 * Uses the same date building and retry as the emitted overload, but each attempt calls the
	 * four-argument getRecibidos; a change to one loop belongs in both.
	 */
	public String getRecibidos(String rfc, String tipo, Integer year, Integer month, Integer day) throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, ClientProtocolException, IOException, ErrorSAT{

		Integer startSec = 0;
		Integer endSec = 59;
		DateTime end = new DateTime(year, ((month == 0)?12:month), 1, 0, 0).dayOfMonth().withMaximumValue();
		Integer lastDay = end.getDayOfMonth();

		String result = "run";
		while(result.equals("run")){
			String fechaInicio = year + "-" + ((month < 10)?"0":"")+ ((month==0)?1:month) + "-" + (((day < 10 && day > 0)?"0":"")+((day == 0)?"01":day) + "T00:00:" + ((startSec < 10)?"0":"") + startSec);
			String fechaFin = year + "-" + ((month < 10 && month > 0)?"0":"")+((month == 0)?12:month) + "-" + (((day < 10 && day > 0)?"0":"")+((day == 0)?lastDay:day) + "T23:59:" + ((endSec < 10)?"0":"") + endSec);
			try{
				result = getRecibidos(rfc, fechaInicio, fechaFin, tipo);
			}catch(SolicitudesAgotadasDePorVida e){
				// a range already requested is refused, so shift its seconds and ask again
				if(startSec < 59){
					startSec++;
				}else{
					if(endSec > 0){
						endSec--;
					}else{
						throw new RuntimeException("Solicitudes agotadas de por vida.");
					}
				}
			}
		}

		return result;
	}


	/**
	 * The same RFC goes into both RfcEmisor and RfcSolicitante; the RfcReceptor of an earlier
	 * getRecibidos on this instance is emptied. Sealing comes after the attribute changes because
	 * the digest covers them.
	 */
	public String getEmitidos(String rfcEmisor, String fechaInicio, String fechaFin, String tipo) throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, ClientProtocolException, IOException, SolicitudesAgotadasDePorVida, ErrorSAT{

		solicitud.setAttribute("FechaFinal", fechaFin);
		solicitud.setAttribute("FechaInicial", fechaInicio);
		solicitud.setAttribute("RfcEmisor", rfcEmisor);
		RfcReceptor.setTextContent("");
		solicitud.setAttribute("RfcSolicitante", rfcEmisor);
		solicitud.setAttribute("TipoSolicitud", tipo);

		sellar();

		return doPost(token);
	}


	/**
	 * The RFC goes in as the text of RfcReceptor. That element is always present in the request
	 * and stays empty unless this method sets it. The RfcEmisor of an earlier getEmitidos on this
	 * instance is removed.
	 */
	public String getRecibidos(String rfc, String fechaInicio, String fechaFin, String tipo) throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, ClientProtocolException, IOException, SolicitudesAgotadasDePorVida, ErrorSAT{
		solicitud.setAttribute("FechaFinal", fechaFin);
		solicitud.setAttribute("FechaInicial", fechaInicio);
		RfcReceptor.setTextContent(rfc);
		solicitud.removeAttribute("RfcEmisor");
		// RfcSolicitante is the same RFC as the receiver, just as getEmitidos makes it the issuer.
		solicitud.setAttribute("RfcSolicitante", rfc);
		solicitud.setAttribute("TipoSolicitud", tipo);

		sellar();

		return doPost(token);
	}

	private void sellar() throws InvalidKeyException, DOMException, NoSuchAlgorithmException, SignatureException, UnsupportedEncodingException{
		// The digest covers the Signature inside solicitud, taken empty as on the first
		// call, so the values of a previous call are cleared first.
		for (Element e : new Element[] { DigestValue, SignatureValue, X509IssuerName, X509SerialNumber, X509Certificate })
		    e.setTextContent("");
		// The element is cloned because solicitaDescargaToStr adopts it into another document,
		// which would detach the live solicitud from the envelope.
		DigestValue.setTextContent(LbsCrypt.sha1WithB64(solicitaDescargaToStr((Element) solicitud.cloneNode(true))));
		// Signed after DigestValue is written, since SignedInfo contains it; the serialized
		// SignedInfo is signed as UTF-8 bytes. The X509 fields set next lie outside SignedInfo and
		// were empty when the digest was taken.
		SignatureValue.setTextContent(crypt.sellarCfdi32(signedInfoToStr((Element) SignedInfo.cloneNode(true)).getBytes("UTF8")));
		X509IssuerName.setTextContent(crypt.getIssuerName());
		X509SerialNumber.setTextContent(crypt.getSerialNumber());
		X509Certificate.setTextContent(crypt.getB64Certificado());
	}

	private String solicitaDescargaToStr(Element element) {
		// The clone sits under a new SolicitaDescarga root carrying the same default namespace as
		// in the envelope, so its unprefixed elements keep that namespace in the serialized text.
		Document doc = db.newDocument();
		Element SolicitaDescarga = doc.createElement("SolicitaDescarga");
		SolicitaDescarga.setAttribute("xmlns", "http://DescargaMasivaTerceros.sat.gob.mx");
		doc.appendChild(SolicitaDescarga);
		doc.adoptNode(element);
		SolicitaDescarga.appendChild(element);

		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter strWriter = new StringWriter();
			StreamResult result = new StreamResult(strWriter);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Output uses the html method in UTF-8 and then passes through XmlBase.canonizar. A
			// TransformerException prints its trace and yields null.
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
	public String parsePostResult(String respuesta) throws SolicitudesAgotadasDePorVida, ErrorSAT {
		XmlBase xmlResp = new XmlBase(respuesta);

		// Status comes from SolicitaDescargaResult in the body. Codes 5000 and 5005 both return
		// IdSolicitud, and 5002 throws SolicitudesAgotadasDePorVida, which drives the retry loops
		// above. Any other code throws ErrorSAT with the Mensaje attribute.
		if(!xmlResp.get("/Envelope/Body/SolicitaDescargaResponse/SolicitaDescargaResult/@CodEstatus").equals("5000")){
			if(!xmlResp.get("/Envelope/Body/SolicitaDescargaResponse/SolicitaDescargaResult/@CodEstatus").equals("5005")){
				if(xmlResp.get("/Envelope/Body/SolicitaDescargaResponse/SolicitaDescargaResult/@CodEstatus").equals("5002")){
					throw new SolicitudesAgotadasDePorVida();
				}else{
					throw new ErrorSAT(xmlResp.get("/Envelope/Body/SolicitaDescargaResponse/SolicitaDescargaResult/@Mensaje"));
				}
			}
		}

		return xmlResp.get("/Envelope/Body/SolicitaDescargaResponse/SolicitaDescargaResult/@IdSolicitud");
	}

}
