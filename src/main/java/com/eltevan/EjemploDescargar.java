/*
 * Loads a key and certificate into an LbsCrypt, builds a Descargar from it and TOKEN, then asks
 * descargar for the package ID_PAQUETE and writes the returned bytes to DEST_FILE_NAME. Each stage
 * uses the previous result.
 */
package com.eltevan;

import com.eltevan.soap.Descargar;
import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.InconsistentDataException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.security.cert.CertificateException;

import org.w3c.dom.DOMException;

public class EjemploDescargar {
	

	static String pathFIELKey = "key.key";
	static String pathFIELCer = "cer.cer";
	static String FIELPass = "YOUR_FIEL_PASSWORD";
	/**
	 * TOKEN and ID_PAQUETE are passed unchanged to the Descargar constructor and to the descargar
	 * call.
	 */
	static String TOKEN = "YOUR_TOKEN";
	static String ID_PAQUETE = "E5532449-BAEE-4314-9978-5AC443D8388D_01";
	static String DEST_FILE_NAME = "descarga.zip";


	public static void main(String[] args) throws FileNotFoundException, IOException, InconsistentDataException, ErrorSAT {
		LbsCrypt crypt = null;
		Descargar descarga = null;
		try {
			// If loading fails, the stack trace is printed and the example ends.
			crypt = new LbsCrypt(new FileInputStream(pathFIELKey), FIELPass, new FileInputStream(pathFIELCer));
		} catch (GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		}

		// The Descargar needs the crypt from the step above, so it is built only after loading
		// succeeded. A failure here also ends main.
		try {
			descarga = new Descargar(crypt, TOKEN);
		} catch (DOMException | GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		}
		
		try {
	 		// The identifier string comes first here, then the package id. The whole reply is held
	 		// in memory as one byte array.
	 		byte[] file = descarga.descargar("AAAA000101AAA", ID_PAQUETE);
	 		// FileOutputStream opens without append, so an existing file with this name is
	 		// replaced.
	 		OutputStream os = new FileOutputStream(DEST_FILE_NAME);
	 		os.write(file);
	 		os.close();
	 		// This line is reached only when every earlier step in the try succeeded. Any listed
	 		// exception skips it.
	 		System.out.println("Archivo: " + DEST_FILE_NAME + " generado exitosamente");
		} catch (IOException | InvalidKeyException | DOMException | NoSuchAlgorithmException | SignatureException e) {
			e.printStackTrace();
		}
	}
}
