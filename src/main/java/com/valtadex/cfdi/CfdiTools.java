/*
 * Sends a CFDI document to a stamping web service and parses the stamped reply into a Cfdi33. It
 * also writes a QR image that encodes a verification query built from a stamped document. saveCBB
 * rejects a Cfdi without a UUID, so timbrar's result is the expected input.
 */
package com.valtadex.cfdi;

import com.valtadex.LibTools;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.myXmlParsingException;
import com.valtadex.webservice.operation.WS;
import com.valtadex.webservice.operation.WSService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

import javax.xml.ws.BindingProvider;

public class CfdiTools {
	
	/**
	 * Any failure to create the port becomes an InconsistentDataException. A reply whose text
	 * starts with "Error" is also thrown back as one, after the request XML is printed.
	 */
	static public Cfdi timbrar( String contrasena , LbsXml xml ) throws InconsistentDataException, MalformedURLException, IOException {
		WS wsTimbrado = null;
		Cfdi33 xmlTimbrado = null;
		
		try {
			wsTimbrado = (new WSService()).getWSPort();
		} catch (Exception e) {
			e.printStackTrace();
			throw new InconsistentDataException("Imposible conectar con el servidor. Verifique su conexion a internet.");
		}
		Map<String, Object> requestContext = ((BindingProvider)wsTimbrado).getRequestContext();
		// Both property families are set to 60000 ms (60 s), so the timeouts apply whether the
		// standalone JAX-WS runtime or the JDK's bundled one handles the call.
		requestContext.put("com.sun.xml.ws.request.timeout", 60000);
		requestContext.put("com.sun.xml.ws.connect.timeout", 60000);
		requestContext.put("com.sun.xml.internal.ws.request.timeout", 60000);
		requestContext.put("com.sun.xml.internal.ws.connect.timeout", 60000);
		byte[] result = wsTimbrado.timbrar(xml.toString().getBytes("UTF8"), contrasena);
		if((new String(result)).startsWith("Error")) {
			System.out.println( xml.toString() );
			throw new InconsistentDataException( new String(result) );
		}
		try {
			// If the reply cannot be parsed, the stack trace is printed and null is returned.
			xmlTimbrado = new Cfdi33(result);
		} catch (myXmlParsingException e) {
			e.printStackTrace();
		}
		return xmlTimbrado ;
	}
	
	public static void saveCBB(String path, Cfdi xml ) throws Exception {

		String uuid = xml.getUuid() , re = xml.getRfcEmisor() , rr = xml.getRfcReceptor() ;
		Double tt = new Double( xml.getTotal() );
		String fe = xml.getSelloCfd() ;
		// Keeps the last eight characters of the seal for the fe parameter, so a seal ending in
		// "AbCdEfGh" gives "AbCdEfGh".
		fe = fe.substring( fe.length()-8 );
		
		if( uuid==null || uuid.length()==0 ) throw new RuntimeException("Debe sellar y timbrar para poder obtener este dato") ;
		// Pads the total to ten integer digits and six decimals, so 1234.5 becomes
		// "0000001234.500000".
		NumberFormat qrformatter = new DecimalFormat("0000000000.000000");
		byte[] qrCode = LibTools.generateQRCodeImage("https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?id="+ uuid +"&re=" + re +"&rr=" + rr +"&tt=" + qrformatter.format( tt ) + "&fe=" + fe, 140, 140);
		// Creates the file or overwrites an existing one with the 140x140 image bytes.
		FileOutputStream out = new FileOutputStream( path );
		out.write(qrCode);
		out.flush();
		out.close();
	}
	
}
