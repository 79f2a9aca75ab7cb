/*
 * JAXB binding for the get request: four string parameters, written as child elements arg0 through
 * arg3 in propOrder order. Field access makes JAXB read and write the fields directly, so the
 * getters and setters only pass values through.
 */
package com.eltevan.webservices.valtadex.operacion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper of the get message: its children are written in propOrder, unqualified.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "get", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3"
})
public class Get {

    // A null field is left out of the marshalled message, as JAXB does for non-nillable elements.
    protected String arg0;
    protected String arg1;
    protected String arg2;
    protected String arg3;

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
}
