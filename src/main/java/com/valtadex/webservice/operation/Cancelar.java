/*
 * Carries the seven arguments of the cancelar operation for JAXB. Fields are bound directly, and
 * marshalling writes them as elements arg0 to arg6 in the propOrder sequence. The setters only
 * store values and check nothing.
 */
package com.valtadex.webservice.operation;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper of the cancelar message: its children are written in propOrder, unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cancelar", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3",
    "arg4",
    "arg5",
    "arg6"
})
public class Cancelar {

    // These are plain String fields: a null one is left out of the XML, and an empty one is
    // written as an empty element.
    protected String arg0;
    protected String arg1;
    protected String arg2;
    protected String arg3;
    protected String arg4;
    // The bytes sit in a JAXBElement, so a null field omits arg5, while a set JAXBElement supplies
    // the element name and can mark it nil; the byte array is written as base64 text.
    @XmlElementRef(name = "arg5", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> arg5;
    protected String arg6;

    public String getArg0() {
        return arg0;
    }

    public void setArg0(String value) {
        this.arg0 = value;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String value) {
        this.arg1 = value;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String value) {
        this.arg2 = value;
    }

    public String getArg3() {
        return arg3;
    }

    public void setArg3(String value) {
        this.arg3 = value;
    }

    public String getArg4() {
        return arg4;
    }

    public void setArg4(String value) {
        this.arg4 = value;
    }

    public JAXBElement<byte[]> getArg5() {
        return arg5;
    }

    public void setArg5(JAXBElement<byte[]> value) {
        this.arg5 = value;
    }

    public String getArg6() {
        return arg6;
    }

    public void setArg6(String value) {
        this.arg6 = value;
    }
}
