package com.valtadex;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuter;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuterFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath for the reports' XML data sources with the JDK's engine, the one LbsXml uses: on a CFDI's
 * DOM, which is not namespace-aware, it matches "/Comprobante/Conceptos/Concepto" against
 * cfdi:Concepto, while JasperReports' own Jaxen executer matches nothing there.
 * src/main/resources/jasperreports.properties names this factory.
 */
public class LbsXPathExecuterFactory implements JRXPathExecuterFactory, JRXPathExecuter {

    private final XPath xpath = XPathFactory.newInstance().newXPath();

    @Override
    public JRXPathExecuter getXPathExecuter() {
        return new LbsXPathExecuterFactory();
    }

    @Override
    public NodeList selectNodeList(Node contextNode, String expression) throws JRException {
        try {
            return (NodeList) xpath.evaluate(expression, contextNode, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new JRException(e);
        }
    }

    /**
     * The first node the expression selects, or null.
     */
    @Override
    public Object selectObject(Node contextNode, String expression) throws JRException {
        try {
            return xpath.evaluate(expression, contextNode, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new JRException(e);
        }
    }
}
