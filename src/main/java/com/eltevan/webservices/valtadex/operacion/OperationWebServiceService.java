/*
 * JAX-WS client service for the operation endpoint. A class initializer builds a default WSDL URL
 * once, the constructors pass either that URL or a caller-supplied one to Service, and the port
 * getters return OperationWebService proxies. A malformed default URL is stored as an exception
 * instead of failing class loading, so only the constructors that rely on the default location
 * throw it. WsOperacion passes its own URL and never reaches the default location.
 */
package com.eltevan.webservices.valtadex.operacion;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "OperationWebServiceService", targetNamespace = "http://operation.webservice.server.core.eltevan.com/", wsdlLocation = "http://host-one.example/OperationWebServiceService.wsdl")
public class OperationWebServiceService
    extends Service
{

    private final static URL OPERATIONWEBSERVICESERVICE_WSDL_LOCATION;
    private final static WebServiceException OPERATIONWEBSERVICESERVICE_EXCEPTION;
    private final static QName OPERATIONWEBSERVICESERVICE_QNAME = new QName("http://operation.webservice.server.core.eltevan.com/", "OperationWebServiceService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://host-two.example/OperationWebServiceService.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        OPERATIONWEBSERVICESERVICE_WSDL_LOCATION = url;
        OPERATIONWEBSERVICESERVICE_EXCEPTION = e;
    }

    /**
     * This constructor and the features-only one call __getWsdlLocation, which throws the stored
     * WebServiceException if the default URL failed to parse.
     */
    public OperationWebServiceService() {
        super(__getWsdlLocation(), OPERATIONWEBSERVICESERVICE_QNAME);
    }

    public OperationWebServiceService(WebServiceFeature... features) {
        super(__getWsdlLocation(), OPERATIONWEBSERVICESERVICE_QNAME, features);
    }

    public OperationWebServiceService(URL wsdlLocation) {
        super(wsdlLocation, OPERATIONWEBSERVICESERVICE_QNAME);
    }

    public OperationWebServiceService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, OPERATIONWEBSERVICESERVICE_QNAME, features);
    }

    /**
     * Lets a caller name a different service QName, for a WSDL that publishes the service under
     * another name.
     */
    public OperationWebServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public OperationWebServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "OperationWebServicePort")
    public OperationWebService getOperationWebServicePort() {
        // The port QName selects the OperationWebServicePort endpoint in the WSDL. The returned
        // proxy also implements BindingProvider, which WsOperacion casts to when it sets timeouts.
        return super.getPort(new QName("http://operation.webservice.server.core.eltevan.com/", "OperationWebServicePort"), OperationWebService.class);
    }

    @WebEndpoint(name = "OperationWebServicePort")
    public OperationWebService getOperationWebServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://operation.webservice.server.core.eltevan.com/", "OperationWebServicePort"), OperationWebService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (OPERATIONWEBSERVICESERVICE_EXCEPTION!= null) {
            throw OPERATIONWEBSERVICESERVICE_EXCEPTION;
        }
        return OPERATIONWEBSERVICESERVICE_WSDL_LOCATION;
    }

}
