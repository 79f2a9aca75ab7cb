/*
 * Gives JAXB the element names it needs for the timbrado messages. The no-argument create methods
 * build the three wrapper objects. The @XmlElementDecl methods bind names in two ways. Three names
 * in the timbrado namespace are global root elements. Three byte[] children with an empty
 * namespace are each scoped to one owner class, so arg0 is read as binary only inside Timbrar,
 * return only inside TimbrarResponse, and arg3 only inside Cancelar.
 */
package com.eltevan.webservices.valtadex.timbrado;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry of the timbrado namespace, found through the XmlSeeAlso on LbsWsTimbrado. It
 * declares the binary elements that Timbrar, TimbrarResponse and Cancelar reference.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Timbrar_QNAME = new QName("http://timbrado.webservices.server.valtadex.com/", "timbrar");
    private final static QName _TimbrarResponse_QNAME = new QName("http://timbrado.webservices.server.valtadex.com/", "timbrarResponse");
    private final static QName _Cancelar_QNAME = new QName("http://timbrado.webservices.server.valtadex.com/", "cancelar");
    // Child elements are unqualified, as the parameters in LbsWsTimbrado.
    private final static QName _TimbrarArg0_QNAME = new QName("", "arg0");
    private final static QName _TimbrarResponseReturn_QNAME = new QName("", "return");
    private final static QName _CancelarArg3_QNAME = new QName("", "arg3");

    public ObjectFactory() {
    }

    public Timbrar createTimbrar() {
        return new Timbrar();
    }

    public TimbrarResponse createTimbrarResponse() {
        return new TimbrarResponse();
    }

    public Cancelar createCancelar() {
        return new Cancelar();
    }

    @XmlElementDecl(namespace = "http://timbrado.webservices.server.valtadex.com/", name = "timbrar")
    public JAXBElement<Timbrar> createTimbrar(Timbrar value) {
        // A null scope registers timbrar as a global element that can be the root of a message.
        return new JAXBElement<Timbrar>(_Timbrar_QNAME, Timbrar.class, null, value);
    }

    @XmlElementDecl(namespace = "http://timbrado.webservices.server.valtadex.com/", name = "timbrarResponse")
    public JAXBElement<TimbrarResponse> createTimbrarResponse(TimbrarResponse value) {
        return new JAXBElement<TimbrarResponse>(_TimbrarResponse_QNAME, TimbrarResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://timbrado.webservices.server.valtadex.com/", name = "cancelar")
    public JAXBElement<Cancelar> createCancelar(Cancelar value) {
        return new JAXBElement<Cancelar>(_Cancelar_QNAME, Cancelar.class, null, value);
    }

    /**
     * The scope limits this declaration to arg0 inside Timbrar; an arg0 under another parent is
     * not bound by it.
     */
    @XmlElementDecl(namespace = "", name = "arg0", scope = Timbrar.class)
    public JAXBElement<byte[]> createTimbrarArg0(byte[] value) {
        return new JAXBElement<byte[]>(_TimbrarArg0_QNAME, byte[].class, Timbrar.class, ((byte[]) value));
    }

    @XmlElementDecl(namespace = "", name = "return", scope = TimbrarResponse.class)
    public JAXBElement<byte[]> createTimbrarResponseReturn(byte[] value) {
        return new JAXBElement<byte[]>(_TimbrarResponseReturn_QNAME, byte[].class, TimbrarResponse.class, ((byte[]) value));
    }

    @XmlElementDecl(namespace = "", name = "arg3", scope = Cancelar.class)
    public JAXBElement<byte[]> createCancelarArg3(byte[] value) {
        return new JAXBElement<byte[]>(_CancelarArg3_QNAME, byte[].class, Cancelar.class, ((byte[]) value));
    }

}
