package com.eltevan.soap;

import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.SolicitudesAgotadasDePorVida;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base de las peticiones SOAP a los servicios de descarga masiva. Cada clase arma su sobre en
 * xmlDoc y fija SOAP_URL y SOAP_ACTION; doPost lo envia y parsePostResult lee la respuesta.
 */
public abstract class SOAPBase extends XmlBase {

	protected String SOAP_URL;
	protected String SOAP_ACTION;

	/**
	 * Envia el sobre a SOAP_URL. Sin token (autenticacion) no se envia el encabezado
	 * Authorization.
	 */
	public String doPost(String token) throws ClientProtocolException, IOException, SolicitudesAgotadasDePorVida, ErrorSAT {

		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpPost post = new HttpPost(SOAP_URL);
			post.setHeader("Content-Type", "text/xml; charset=utf-8");
			post.setHeader("SOAPAction", SOAP_ACTION);
			if (token != null) {
				post.setHeader("Authorization", "WRAP access_token=\"" + token + "\"");
			}
			post.setEntity(new StringEntity(envelopeToStr(), "UTF-8"));

			HttpResponse response = client.execute(post);
			String respuesta = EntityUtils.toString(response.getEntity(), "UTF-8");
			return parsePostResult(respuesta);
		} finally {
			client.close();
		}
	}

	/**
	 * SignedInfo se serializa igual que el elemento firmado: en un documento propio, con el
	 * espacio de nombres de xmldsig declarado en el. Devuelve null si la transformacion falla.
	 */
	protected String signedInfoToStr(Element element) {
		return elementToStr(element, "xmlns", "http://www.w3.org/2000/09/xmldsig#");
	}

	/**
	 * Serializa y canoniza el elemento en un documento propio que declara en el su espacio de
	 * nombres (atributo xmlns). Devuelve null si la transformacion falla.
	 */
	protected String elementToStr(Element element, String xmlns, String namespace) {

		Document doc = db.newDocument();
		doc.adoptNode(element);
		element.setAttribute(xmlns, namespace);
		doc.appendChild(element);

		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter strWriter = new StringWriter();
			StreamResult result = new StreamResult(strWriter);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "html");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(domSource, result);

			return XmlBase.canonizar(strWriter.toString());
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * El sobre tal cual, sin sangria: el servicio vuelve a calcular el digesto sobre el texto
	 * recibido.
	 */
	private String envelopeToStr() throws IOException {
		try {
			StringWriter strWriter = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(strWriter));
			return strWriter.toString();
		} catch (TransformerException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	/**
	 * Lee la respuesta del servicio; un codigo de error se vuelve ErrorSAT.
	 */
	public abstract String parsePostResult(String respuesta) throws SolicitudesAgotadasDePorVida, ErrorSAT;
}
