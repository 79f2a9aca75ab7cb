/*
 * JAXB bean for the timbrarResponse wrapper; its only content is the optional return element
 * holding the bytes that WS.timbrar hands back.
 */
package com.valtadex.webservice.operation;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "timbrarResponse", propOrder = {
    "_return"
})
public class TimbrarResponse {

    // A null field means no return element; otherwise ObjectFactory.createTimbrarResponseReturn
    // builds the wrapper.
    @XmlElementRef(name = "return", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> _return;

    public JAXBElement<byte[]> getReturn() {
        return _return;
    }

    public void setReturn(JAXBElement<byte[]> value) {
        this._return = ((JAXBElement<byte[]> ) value);
    }

}
