/*
 * Declares the JAX-WS contract that a client proxy or endpoint implements for the operation
 * namespace. Each call is packed into the request wrapper bean named by RequestWrapper and
 * marshalled through ObjectFactory, and the matching ResponseWrapper bean is unpacked into the
 * return value. Parameters travel by position as unqualified elements named arg0, arg1 and so on,
 * so reordering or renaming them changes the messages on the wire. Action annotations fix the
 * WS-Addressing action URIs for each request and response. Binary data travels only in timbrar's
 * arg0 and result and in cancelar's arg5; every other parameter and result is a string.
 */
package com.valtadex.webservice.operation;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and targetNamespace set the portType name and its namespace, which must stay equal to
 * the namespace used by ObjectFactory and package-info for the wrapper elements to resolve.
 */
@WebService(name = "WS", targetNamespace = "http://operation.webservice.valtadex.com/")
@XmlSeeAlso({
    // Pointing JAXB at ObjectFactory brings in its element declarations, including the scoped byte
    // array elements that the wrapper beans rely on.
    ObjectFactory.class
})
public interface WS {


    /**
     * 
     * @param arg1
     * @param arg0
     * @param arg3
     * @param arg2
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "get", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.Get")
    @ResponseWrapper(localName = "getResponse", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.GetResponse")
    @Action(input = "http://operation.webservice.valtadex.com/WS/getRequest", output = "http://operation.webservice.valtadex.com/WS/getResponse")
    public String get(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3);

    /**
     * 
     * @param arg1
     * @param arg0
     * @param arg3
     * @param arg2
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "save", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.Save")
    @ResponseWrapper(localName = "saveResponse", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.SaveResponse")
    @Action(input = "http://operation.webservice.valtadex.com/WS/saveRequest", output = "http://operation.webservice.valtadex.com/WS/saveResponse")
    public String save(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3);

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns byte[]
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "timbrar", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.Timbrar")
    @ResponseWrapper(localName = "timbrarResponse", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.TimbrarResponse")
    @Action(input = "http://operation.webservice.valtadex.com/WS/timbrarRequest", output = "http://operation.webservice.valtadex.com/WS/timbrarResponse")
    public byte[] timbrar(
        @WebParam(name = "arg0", targetNamespace = "")
        byte[] arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1);

    /**
     * 
     * @param arg5
     * @param arg4
     * @param arg3
     * @param arg2
     * @param arg1
     * @param arg0
     * @param arg6
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "cancelar", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.Cancelar")
    @ResponseWrapper(localName = "cancelarResponse", targetNamespace = "http://operation.webservice.valtadex.com/", className = "com.valtadex.webservice.operation.CancelarResponse")
    @Action(input = "http://operation.webservice.valtadex.com/WS/cancelarRequest", output = "http://operation.webservice.valtadex.com/WS/cancelarResponse")
    public String cancelar(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        String arg3,
        @WebParam(name = "arg4", targetNamespace = "")
        String arg4,
        @WebParam(name = "arg5", targetNamespace = "")
        byte[] arg5,
        @WebParam(name = "arg6", targetNamespace = "")
        String arg6);

}
