/**
 * Makes the operation namespace the default for JAXB types in this package.
 */
@XmlSchema(namespace = "http://operation.webservice.server.core.eltevan.com/")
package com.eltevan.webservices.valtadex.operacion;

import javax.xml.bind.annotation.XmlSchema;
