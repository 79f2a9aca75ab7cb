/**
 * Sets the default XML namespace for JAXB-mapped types and elements in this package.
 */
@XmlSchema(namespace = "http://operation.webservice.valtadex.com/")
package com.valtadex.webservice.operation;

import javax.xml.bind.annotation.XmlSchema;
