/*
 * Service endpoint interface for the get and save operations. JAX-WS turns each call into a Get or
 * Save wrapper bean, sends it, and unwraps the String from GetResponse or SaveResponse. Both
 * operations take four strings, sent as unqualified elements arg0 to arg3. WsOperacion obtains a
 * proxy of this interface and fills the first three arguments from its own fields.
 */
package com.eltevan.webservices.valtadex.operacion;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://operation.webservice.server.core.eltevan.com/", name = "OperationWebService")
@XmlSeeAlso( {
    ObjectFactory.class
})
public interface OperationWebService {

    // WsOperacion passes a query string as arg3 and parses the returned string as XML into LbsJson
    // records.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "get", targetNamespace = "http://operation.webservice.server.core.eltevan.com/", className = "com.eltevan.webservices.valtadex.operacion.Get")
    @ResponseWrapper(localName = "getResponse", targetNamespace = "http://operation.webservice.server.core.eltevan.com/", className = "com.eltevan.webservices.valtadex.operacion.GetResponse")
    public String get(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3);

    // WsOperacion reads the returned string as an XML Response element with result, errorMsg and
    // key attributes.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "save", targetNamespace = "http://operation.webservice.server.core.eltevan.com/", className = "com.eltevan.webservices.valtadex.operacion.Save")
    @ResponseWrapper(localName = "saveResponse", targetNamespace = "http://operation.webservice.server.core.eltevan.com/", className = "com.eltevan.webservices.valtadex.operacion.SaveResponse")
    public String save(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3);

}
