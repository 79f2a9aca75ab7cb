package com.valtadex.webservice.operation;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * Client of the stamping service's single WSPort. The WSDL is read from the system property
 * timbrado.wsdl, and without it from the built-in location.
 */
@WebServiceClient(name = "WSService", targetNamespace = "http://operation.webservice.valtadex.com/", wsdlLocation = "http://host-one.example/WSService.wsdl")
public class WSService
    extends Service
{

    private final static URL WSSERVICE_WSDL_LOCATION;
    private final static WebServiceException WSSERVICE_EXCEPTION;
    private final static QName WSSERVICE_QNAME = new QName("http://operation.webservice.valtadex.com/", "WSService");

    static {
        // As in OperationWebServiceService, a malformed URL is kept and thrown by the constructor.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL(System.getProperty("timbrado.wsdl", "http://host-one.example/WSService.wsdl"));
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        WSSERVICE_WSDL_LOCATION = url;
        WSSERVICE_EXCEPTION = e;
    }

    public WSService() {
        super(__getWsdlLocation(), WSSERVICE_QNAME);
    }

    @WebEndpoint(name = "WSPort")
    public WS getWSPort() {
        return super.getPort(new QName("http://operation.webservice.valtadex.com/", "WSPort"), WS.class);
    }

    private static URL __getWsdlLocation() {
        if (WSSERVICE_EXCEPTION!= null) {
            throw WSSERVICE_EXCEPTION;
        }
        return WSSERVICE_WSDL_LOCATION;
    }

}
