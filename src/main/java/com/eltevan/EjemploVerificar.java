/*
 * Loads a key and certificate into an LbsCrypt, builds a Verificar from it and TOKEN, and asks
 * verificar for the status of ID_SOLICITUD. Then it either prints each returned id or a not-ready
 * message. A failure in any of the three stages prints the trace and ends main.
 */
package com.eltevan;

import com.eltevan.soap.RespuestaVerificar;
import com.eltevan.soap.Verificar;
import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.InconsistentDataException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.security.cert.CertificateException;

import org.w3c.dom.DOMException;

public class EjemploVerificar {
	

	static String pathFIELKey = "key.key";
	static String pathFIELCer = "cer.cer";
	static String FIELPass = "YOUR_FIEL_PASSWORD";
	static String TOKEN = "YOUR_TOKEN";
	/**
	 * ID_SOLICITUD is the first argument of verificar, ahead of the identifier string. That is the
	 * reverse of descargar, which takes the identifier first.
	 */
	static String ID_SOLICITUD = "74573aef-10ab-48c2-8cc0-bb01d8a8eadc";


	public static void main(String[] args) throws FileNotFoundException, IOException, InconsistentDataException, ErrorSAT {
		LbsCrypt crypt = null;
		Verificar ver = null;
		try {
			// If loading fails, the stack trace is printed and the example ends.
			crypt = new LbsCrypt(new FileInputStream(pathFIELKey), FIELPass, new FileInputStream(pathFIELCer));
		} catch (GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		}

		try {
			// The Verificar is built from the crypt loaded above plus TOKEN.
			ver = new Verificar(crypt, TOKEN);
		} catch (DOMException | GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		}
		
		// If verificar throws, the stack trace is printed and the example ends.
		RespuestaVerificar respuesta = null;
		try {
	 		respuesta = ver.verificar(ID_SOLICITUD, "AAAA000101AAA");
		} catch (IOException | InvalidKeyException | DOMException | NoSuchAlgorithmException | SignatureException e) {
			e.printStackTrace();
			return;
		}
		
		// The test uses >=, so STATUS_LISTO and any higher status count as ready and list the ids.
		// Any lower status prints the not-ready message instead.
		if(respuesta.estadoSolicitud >= RespuestaVerificar.STATUS_LISTO){
			// Each id is printed on its own line, in the order the ids collection gives them.
			for (String id : respuesta.ids) {
				System.out.println(id);
			}
		} else {
			System.out.println("La solicitud aun no esta lista para descargar");
		}
	}
}
