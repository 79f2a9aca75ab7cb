/*
 * Loads a key and certificate into an LbsCrypt, builds an Auth from it, and prints the token that
 * Auth returns. Each stage needs the result of the one before it, so failure in the first two
 * stages ends main early.
 */
package com.eltevan;

import com.eltevan.soap.Auth;
import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.InconsistentDataException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.security.cert.CertificateException;

import org.w3c.dom.DOMException;

public class EjemploAutenticacion {

	/**
	 * These paths are relative, so the files are looked up from the directory the program is
	 * started in.
	 */
	static String pathFIELKey = "key.key";
	static String pathFIELCer = "cer.cer";
	static String FIELPass = "YOUR_FIEL_PASSWORD";
	
	public static void main(String[] args) throws FileNotFoundException, IOException, InconsistentDataException, ErrorSAT {
		LbsCrypt crypt = null;
		Auth auth = null;
		try {
			// If loading fails, the stack trace is printed and the example ends.
			crypt = new LbsCrypt(new FileInputStream(pathFIELKey), FIELPass, new FileInputStream(pathFIELCer));
		} catch (GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		} 
		
		// Iniciar Sesión
		try {
			// If construction fails, the stack trace is printed and the example ends.
			auth = new Auth(crypt);
		} catch (DOMException | GeneralSecurityException | IOException | CertificateException e) {
			e.printStackTrace();
			return;
		}
		
		// If getToken throws an IOException, the trace is printed and token keeps its null start
		// value, so "null" is what gets printed.
		String token = null;
		try {
			token = auth.getToken();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println(token);
	}

}
