/*
 * Registers the JAXB element and bean factories for the operation web service namespace. Plain
 * create methods return empty wrapper beans for each request and response; the overloads taking a
 * bean wrap it in a JAXBElement named by one of the QName constants so it marshals as that global
 * element. Three scoped factories wrap byte arrays as the unqualified child elements arg0 of
 * timbrar, return of timbrarResponse and arg5 of cancelar. WS names this class in XmlSeeAlso,
 * which is how JAXB finds it.
 */
package com.valtadex.webservice.operation;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB reads the create methods and XmlElementDecl annotations of a class marked XmlRegistry to
 * learn which elements and beans exist.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Each namespace and local name here must equal the strings in the matching XmlElementDecl and
     * in the wrapper names WS declares, or requests and responses will not map to beans.
     */
    private final static QName _CancelarResponse_QNAME = new QName("http://operation.webservice.valtadex.com/", "cancelarResponse");
    private final static QName _Save_QNAME = new QName("http://operation.webservice.valtadex.com/", "save");
    private final static QName _TimbrarResponse_QNAME = new QName("http://operation.webservice.valtadex.com/", "timbrarResponse");
    private final static QName _SaveResponse_QNAME = new QName("http://operation.webservice.valtadex.com/", "saveResponse");
    private final static QName _Cancelar_QNAME = new QName("http://operation.webservice.valtadex.com/", "cancelar");
    private final static QName _Timbrar_QNAME = new QName("http://operation.webservice.valtadex.com/", "timbrar");
    private final static QName _Get_QNAME = new QName("http://operation.webservice.valtadex.com/", "get");
    private final static QName _GetResponse_QNAME = new QName("http://operation.webservice.valtadex.com/", "getResponse");
    /**
     * An empty namespace makes these child elements unqualified, matching the empty
     * targetNamespace of the WS parameters and results.
     */
    private final static QName _TimbrarArg0_QNAME = new QName("", "arg0");
    private final static QName _TimbrarResponseReturn_QNAME = new QName("", "return");
    private final static QName _CancelarArg5_QNAME = new QName("", "arg5");

    public ObjectFactory() {
    }

    public Cancelar createCancelar() {
        return new Cancelar();
    }

    public Timbrar createTimbrar() {
        return new Timbrar();
    }

    public GetResponse createGetResponse() {
        return new GetResponse();
    }

    public Get createGet() {
        return new Get();
    }

    public CancelarResponse createCancelarResponse() {
        return new CancelarResponse();
    }

    public Save createSave() {
        return new Save();
    }

    public SaveResponse createSaveResponse() {
        return new SaveResponse();
    }

    public TimbrarResponse createTimbrarResponse() {
        return new TimbrarResponse();
    }

    /**
     * A null scope in the JAXBElement makes the element global, so it may appear as a document or
     * message body root.
     */
    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "cancelarResponse")
    public JAXBElement<CancelarResponse> createCancelarResponse(CancelarResponse value) {
        return new JAXBElement<CancelarResponse>(_CancelarResponse_QNAME, CancelarResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "save")
    public JAXBElement<Save> createSave(Save value) {
        return new JAXBElement<Save>(_Save_QNAME, Save.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "timbrarResponse")
    public JAXBElement<TimbrarResponse> createTimbrarResponse(TimbrarResponse value) {
        return new JAXBElement<TimbrarResponse>(_TimbrarResponse_QNAME, TimbrarResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "saveResponse")
    public JAXBElement<SaveResponse> createSaveResponse(SaveResponse value) {
        return new JAXBElement<SaveResponse>(_SaveResponse_QNAME, SaveResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "cancelar")
    public JAXBElement<Cancelar> createCancelar(Cancelar value) {
        return new JAXBElement<Cancelar>(_Cancelar_QNAME, Cancelar.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "timbrar")
    public JAXBElement<Timbrar> createTimbrar(Timbrar value) {
        return new JAXBElement<Timbrar>(_Timbrar_QNAME, Timbrar.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "get")
    public JAXBElement<Get> createGet(Get value) {
        return new JAXBElement<Get>(_Get_QNAME, Get.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.valtadex.com/", name = "getResponse")
    public JAXBElement<GetResponse> createGetResponse(GetResponse value) {
        return new JAXBElement<GetResponse>(_GetResponse_QNAME, GetResponse.class, null, value);
    }

    /**
     * The scope restricts this arg0 declaration to content of Timbrar, keeping it apart from arg0
     * elements elsewhere.
     */
    @XmlElementDecl(namespace = "", name = "arg0", scope = Timbrar.class)
    public JAXBElement<byte[]> createTimbrarArg0(byte[] value) {
        // JAXB writes the byte array as base64 text inside the element.
        return new JAXBElement<byte[]>(_TimbrarArg0_QNAME, byte[].class, Timbrar.class, ((byte[]) value));
    }

    /**
     * Pairs with the _return field of TimbrarResponse; scope TimbrarResponse.class limits the
     * declaration to that bean.
     */
    @XmlElementDecl(namespace = "", name = "return", scope = TimbrarResponse.class)
    public JAXBElement<byte[]> createTimbrarResponseReturn(byte[] value) {
        return new JAXBElement<byte[]>(_TimbrarResponseReturn_QNAME, byte[].class, TimbrarResponse.class, ((byte[]) value));
    }

    /**
     * Wraps cancelar's binary arg5, the sixth parameter of WS.cancelar, in the same way.
     */
    @XmlElementDecl(namespace = "", name = "arg5", scope = Cancelar.class)
    public JAXBElement<byte[]> createCancelarArg5(byte[] value) {
        return new JAXBElement<byte[]>(_CancelarArg5_QNAME, byte[].class, Cancelar.class, ((byte[]) value));
    }

}
