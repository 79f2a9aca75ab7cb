/*
 * Service endpoint interface for three operations in the timbrado namespace: timbrar, cancelar and
 * cambiarContrasena. JAX-WS wraps each call's arguments in the bean named by @RequestWrapper, such
 * as Timbrar or Cancelar, and reads the result from the matching response bean. Parameters travel
 * as unqualified elements arg0, arg1 and so on, and byte arrays are sent as base64Binary text. The
 * package's ObjectFactory is listed so JAXB can build the element wrappers that these beans use
 * for their byte fields.
 */
package com.eltevan.webservices.valtadex.timbrado;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://timbrado.webservices.server.valtadex.com/", name = "LbsWsTimbrado")
@XmlSeeAlso( {
    ObjectFactory.class
})
public interface LbsWsTimbrado {

    // Sends one byte array plus a string and receives a byte array, carried in TimbrarResponse as
    // a base64Binary return element.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "timbrar", targetNamespace = "http://timbrado.webservices.server.valtadex.com/", className = "com.eltevan.webservices.valtadex.timbrado.Timbrar")
    @ResponseWrapper(localName = "timbrarResponse", targetNamespace = "http://timbrado.webservices.server.valtadex.com/", className = "com.eltevan.webservices.valtadex.timbrado.TimbrarResponse")
    public byte[] timbrar(
        @WebParam(name = "arg0", targetNamespace = "")
        byte[] arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    // The arg2 list is marshalled as repeated arg2 elements and arg3 as base64Binary, following
    // the Cancelar bean's schema.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "cancelar", targetNamespace = "http://timbrado.webservices.server.valtadex.com/", className = "com.eltevan.webservices.valtadex.timbrado.Cancelar")
    @ResponseWrapper(localName = "cancelarResponse", targetNamespace = "http://timbrado.webservices.server.valtadex.com/", className = "com.eltevan.webservices.valtadex.timbrado.CancelarResponse")
    public String cancelar(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        List<String> arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        byte[] arg3,
        @WebParam(name = "arg4", targetNamespace = "")
        String arg4);

    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "cambiarContrasena", targetNamespace = "http://timbrado.webservices.server.valtadex.com/", className = "com.eltevan.webservices.valtadex.timbrado.CambiarContrasena")
    @ResponseWrapper(localName = "cambiarContrasenaResponse", targetNamespace = "http://timbrado.webservices.server.valtadex.com/", className = "com.eltevan.webservices.valtadex.timbrado.CambiarContrasenaResponse")
    public String cambiarContrasena(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2);

}
