/*
 * JAXB registry for the operation namespace. The no-argument methods build empty request and
 * response beans. The one-argument methods wrap a bean in a JAXBElement that carries its global
 * element name, so get, save and their responses can be marshalled as root elements.
 * OperationWebService lists this class in @XmlSeeAlso, which is how the JAXB context learns these
 * element declarations.
 */
package com.eltevan.webservices.valtadex.operacion;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _GetResponse_QNAME = new QName("http://operation.webservice.server.core.eltevan.com/", "getResponse");
    private final static QName _SaveResponse_QNAME = new QName("http://operation.webservice.server.core.eltevan.com/", "saveResponse");
    private final static QName _Get_QNAME = new QName("http://operation.webservice.server.core.eltevan.com/", "get");
    private final static QName _Save_QNAME = new QName("http://operation.webservice.server.core.eltevan.com/", "save");

    public ObjectFactory() {
    }

    public Save createSave() {
        return new Save();
    }

    public Get createGet() {
        return new Get();
    }

    public SaveResponse createSaveResponse() {
        return new SaveResponse();
    }

    public GetResponse createGetResponse() {
        return new GetResponse();
    }

    @XmlElementDecl(namespace = "http://operation.webservice.server.core.eltevan.com/", name = "getResponse")
    public JAXBElement<GetResponse> createGetResponse(GetResponse value) {
        // A null scope makes this a global element declaration rather than one local to a
        // containing type.
        return new JAXBElement<GetResponse>(_GetResponse_QNAME, GetResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.server.core.eltevan.com/", name = "saveResponse")
    public JAXBElement<SaveResponse> createSaveResponse(SaveResponse value) {
        return new JAXBElement<SaveResponse>(_SaveResponse_QNAME, SaveResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.server.core.eltevan.com/", name = "get")
    public JAXBElement<Get> createGet(Get value) {
        return new JAXBElement<Get>(_Get_QNAME, Get.class, null, value);
    }

    @XmlElementDecl(namespace = "http://operation.webservice.server.core.eltevan.com/", name = "save")
    public JAXBElement<Save> createSave(Save value) {
        return new JAXBElement<Save>(_Save_QNAME, Save.class, null, value);
    }

}
