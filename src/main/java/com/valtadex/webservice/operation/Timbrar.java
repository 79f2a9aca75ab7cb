/*
 * Carries the timbrar operation's two arguments for JAXB: arg0 as bytes and arg1 as text, written
 * in propOrder sequence.
 */
package com.valtadex.webservice.operation;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper of the timbrar message: its children are written in propOrder, unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "timbrar", propOrder = {
    "arg0",
    "arg1"
})
public class Timbrar {

    // A null field leaves arg0 out entirely. When it is set, the JAXBElement supplies the element
    // name and the byte array is written as base64 text.
    @XmlElementRef(name = "arg0", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> arg0;
    protected String arg1;

    public JAXBElement<byte[]> getArg0() {
        return arg0;
    }

    public void setArg0(JAXBElement<byte[]> value) {
        this.arg0 = value;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String value) {
        this.arg1 = value;
    }
}
