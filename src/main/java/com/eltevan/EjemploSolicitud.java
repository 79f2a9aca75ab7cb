/*
 * Loads a key and certificate into an LbsCrypt, builds a Solicitud from it and TOKEN, then calls
 * getEmitidos for an identifier string, a time range and the "CFDI" argument. The request id it
 * returns is then printed. Failures in the first two stages end main, while a failed request still
 * reaches the print.
 */
package com.eltevan;

import com.eltevan.soap.Solicitud;
import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.SolicitudesAgotadasDePorVida;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.security.cert.CertificateException;

import org.w3c.dom.DOMException;

public class EjemploSolicitud {

	static String pathFIELKey = "key.key";
	static String pathFIELCer = "cer.cer";
	static String FIELPass = "YOUR_FIEL_PASSWORD";
	static String TOKEN = "YOUR_TOKEN";

	public static void main(String[] args) throws FileNotFoundException, IOException, InconsistentDataException, ErrorSAT {
		LbsCrypt crypt = null;
		Solicitud sol = null;
		try {
			// If loading fails, the stack trace is printed and the example ends.
			crypt = new LbsCrypt(new FileInputStream(pathFIELKey), FIELPass, new FileInputStream(pathFIELCer));
		} catch (GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		}

		// The Solicitud is built from the crypt loaded above plus TOKEN, so it needs that step to
		// have succeeded.
		try {
			sol = new Solicitud(crypt, TOKEN);
		} catch (DOMException | GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		}
		
		// Se genera la solicitud
		
		String idSolicitud = null;
		try {
			// Start and end are passed as date-time strings, start first. idSolicitud stays null if
			// the call throws.
			idSolicitud = sol.getEmitidos("AAAA000101AAA", "2019-01-04T00:01:00", "2019-12-06T00:00:00", "CFDI");
		} catch (IOException | InvalidKeyException | DOMException | NoSuchAlgorithmException | SignatureException e) {
			e.printStackTrace();
		} catch (SolicitudesAgotadasDePorVida e) {
			// SolicitudesAgotadasDePorVida has its own catch but is handled like the other
			// failures: the trace is printed and main goes on.
			e.printStackTrace();
		}

		// This is reached both on success and after any caught request failure, so it prints
		// either the id or null.
		System.out.println(idSolicitud);

	}
}
