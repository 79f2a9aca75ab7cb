/*
 * Wraps the OperationWebService port behind a record-oriented API. The constructor resolves the
 * endpoint from a WSDL URL and sets timeouts. get sends a query and converts the XML reply into
 * LbsJson objects, and save sends one LbsJson as XML and returns the key from the reply. ancestor,
 * user and pass are fixed at construction and sent as the first three arguments of every call.
 */
package com.eltevan.webservices.valtadex.operacion;

import com.valtadex.LbsJson;
import com.valtadex.cfdi.LbsXml;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.myXmlParsingException;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;

public class WsOperacion {

    String ancestor;
    String user;
    String pass;
    
    OperationWebService port = null;

    public WsOperacion(String wsdlLocation, String ancestor, String user, String pass) {
        this.ancestor = ancestor;
        this.user = user;
        this.pass = pass;

        try {

            // Any failure here, such as a malformed URL or an unreachable WSDL, becomes a
            // RuntimeException with a fixed connection message. The cause is only printed.
            port = new OperationWebServiceService(new URL(wsdlLocation)).getOperationWebServicePort();

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Imposible conectar con el servidor. Verifique su conexion a internet.");
        }

        Map<String, Object> reqCtx = ((BindingProvider) port).getRequestContext();

        // Timeouts in milliseconds, for both the standalone and the JDK-internal JAX-WS runtime
        reqCtx.put("com.sun.xml.ws.request.timeout", 60000);
        reqCtx.put("com.sun.xml.ws.connect.timeout", 60000);

        reqCtx.put("com.sun.xml.internal.ws.request.timeout", 60000);
        reqCtx.put("com.sun.xml.internal.ws.connect.timeout", 60000);

    }

    public List<LbsJson> get(String sql) {
        return LbsJson.parseFromXml(port.get(ancestor, user, pass, sql));
    }

    public String save(LbsJson lbsJson) throws InconsistentDataException {

        try {

            // The reply string is encoded as UTF-8 bytes because LbsXml is built from a byte
            // array.
            LbsXml response = new LbsXml(port.save(ancestor, user, pass, lbsJson.getAsXml()).getBytes("UTF-8"));

            // Any result other than OK becomes an InconsistentDataException carrying the server's
            // errorMsg attribute.
            if (!response.get("/Response/@result").equals("OK"))
                throw new InconsistentDataException(response.get("/Response/@errorMsg"));

            return response.get("/Response/@key");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
            throw new InconsistentDataException(e.getMessage());

        } catch (myXmlParsingException e) {
            e.printStackTrace();
            throw new InconsistentDataException(e.getMessage());
        }

    }

}
