/*
 * Parses a verification reply in the constructor, reading EstadoSolicitud and NumeroCFDIs as
 * integers and the text of every IdsPaquetes element into ids.
 */
package com.eltevan.soap;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

public class RespuestaVerificar {

	public static Integer STATUS_LISTO = 3;
	public Integer estadoSolicitud;
	public Integer numeroCfdis;
	public List<String> ids = new ArrayList<>();


	public RespuestaVerificar(String strXml){
		XmlBase xml = new XmlBase(strXml);
		estadoSolicitud = new Integer(xml.get("/Envelope/Body/VerificaSolicitudDescargaResponse/VerificaSolicitudDescargaResult/@EstadoSolicitud"));
		numeroCfdis = new Integer(xml.get("/Envelope/Body/VerificaSolicitudDescargaResponse/VerificaSolicitudDescargaResult/@NumeroCFDIs"));

		// With no IdsPaquetes nodes, or null from getNodes, ids stays an empty list rather than
		// null.
		NodeList paquetes = xml.getNodes("/Envelope/Body/VerificaSolicitudDescargaResponse/VerificaSolicitudDescargaResult/IdsPaquetes");
		if(paquetes != null && paquetes.getLength() > 0){
			for(int x = 0; x < paquetes.getLength(); x++){
				ids.add(paquetes.item(x).getTextContent());
			}
		}
	}

}
