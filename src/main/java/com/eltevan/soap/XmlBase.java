/*
 * Wraps a DOM document used either to build outgoing XML or to read received XML. The no-argument
 * constructor starts an empty document with a UTC timestamp format. The string constructor parses
 * text into the document, with DOCTYPE declarations disallowed where the parser supports that. The
 * document is then queried with XPath through get and getNodes, or written out indented through
 * getStringFormated and saveXML. Setup and parse failures surface as unchecked exceptions, while
 * XPath and transform failures are printed and turned into an empty string or null.
 */
package com.eltevan.soap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlBase
{
    /**
     * Both constructors assign it, so it is null only while a constructor is still running.
     */
    protected Document xmlDoc = null;
    protected Element envelope;
    /**
     * Each instance has its own factory, so the features set in the parsing constructor affect no
     * other instance.
     */
    protected DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    protected DocumentBuilder db;
    
    /**
     * Set only by the no-argument constructor; it stays null for parsed documents.
     */
    protected SimpleDateFormat dformat;
        
    public XmlBase()
    {
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Error al inicilizar XML");
        }
        xmlDoc = db.newDocument();        
        dformat = (SimpleDateFormat) DateFormat.getDateInstance();
        dformat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        // The pattern gives year-month-day, a literal T and 24-hour time with no zone suffix,
        // always expressed in UTC.
        dformat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public XmlBase(String data)
    {       
        ByteArrayInputStream ins = null;
        // Evita entidades externas (XXE) en el XML recibido
        dbf.setExpandEntityReferences(false);
        try {
            // Rejecting any DOCTYPE blocks entity declarations entirely; a parser that does not
            // know this feature throws, and parsing then goes ahead without it.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // El parser no soporta la caracteristica; se continua sin ella
        }
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Error al inicilizar XML");
        }
        
        try {
            // The text is turned into UTF-8 bytes because the builder parses a byte stream.
            ins = new ByteArrayInputStream(data.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException("No se encotro UTF8");
        }
        
        try {
            // Malformed input or an I/O failure is rethrown as a RuntimeException with a fixed
            // message.
            xmlDoc = db.parse(ins);
        } catch (SAXException | IOException e) {
            throw new RuntimeException("Error al parsear XML");
        }
    }
    
    public static String canonizar(String strXml)
    {
        // Returns its argument unchanged, so any digest computed over the result depends on the
        // exact serializer output.
        return strXml;
    }
    
    // Evalua una expresion XPath sobre el documento
    public String get(String s)
    {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try
        {            
            XPathExpression expr = xpath.compile(s);
            // evaluate returns the string value of the result, so a missing node gives an empty
            // string.
            return expr.evaluate(xmlDoc);
        }
        catch (XPathExpressionException e)
        {
            e.printStackTrace();
            // An invalid expression also yields an empty string, after the stack trace is printed,
            // so callers cannot tell it apart from a missing node.
            return "";
        }
    }
    
    // Obtiene un NODESET de una expresion XPath
    public NodeList getNodes(String s)
    {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try
        {            
            // With NODESET, an expression that does not select nodes fails evaluation and also
            // ends in null.
            return (NodeList) xpath.evaluate(s,xmlDoc, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e)
        {
            e.printStackTrace();
            // Callers must check for null before iterating.
            return null;
        }
    }
    
    public String getStringFormated()
    {
        try
          {
             // Parse del documento a STRING          
             DOMSource domSource = new DOMSource(xmlDoc);
             StringWriter strWriter = new StringWriter();
             StreamResult result = new StreamResult(strWriter);
             TransformerFactory tf = TransformerFactory.newInstance();
             Transformer transformer = tf.newTransformer();
             transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
             transformer.setOutputProperty(OutputKeys.INDENT, "yes");
             // This implementation-specific property sets two-space indentation, since INDENT
             // alone leaves the amount up to the transformer.
             transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
             transformer.transform(domSource, result);
             return strWriter.toString();
          }
          catch (TransformerException ex)
          {
             ex.printStackTrace();
             return null;
          }        
    }
    
    public Boolean saveXML(String path) throws IOException
    {        
        try (OutputStream fout = new FileOutputStream(path))
        {            
            OutputStream bout = new BufferedOutputStream(fout);
            // Writes UTF-8, which matches the ENCODING declared by getStringFormated.
            OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8");
            out.write(getStringFormated());
            out.flush();
            // Closing the writer also closes the buffered and file streams; the later close of the
            // try resource has no further effect.
            out.close();
        }
        catch(UnsupportedEncodingException e)
        {
            System.out.println("La Máquina Virtual no soporta la codificación UTF8.");
            // false is returned only when UTF-8 is unsupported; other I/O errors propagate as
            // IOException.
            return false;
        }
        return true;
    }
}
