package com.valtadex.cfdi;

import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.exceptions.myXmlParsingException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Wraps one DOM document and reads it by XPath. The no-argument constructor leaves the document
 * null, so every reader except getDocElementName needs a document first.
 */
public class LbsXml {
    public Document xmlDoc;
    
/**
 * Objetos para crear XDOM
 */
    protected static DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    /**
     * Each instance's own builder, made by its constructor, since a builder is not thread-safe.
     */
    protected DocumentBuilder db;

    // No resolver entidades ni DTD externas al leer XML
    static {
        // If the parser rejects a feature, the features after it in this block are not set.
        // XInclude is switched off outside the try, so it applies either way.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        dbf.setXIncludeAware(false);
    }
    
    public LbsXml(){
        xmlDoc  = null;
    }
    
    /**
     * The element is adopted from its own document and becomes the root of a new one.
     */
    public LbsXml(Element element) throws  myXmlParsingException {
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        xmlDoc = db.newDocument();
        xmlDoc.adoptNode(element);
        xmlDoc.appendChild(element);
    }
    
    public LbsXml(Document d) throws  myXmlParsingException {
        xmlDoc = d;
    }
    
    /**
     * Crear un objeto LbsXml a partir de su representación en bytes
     * @param data
     * @throws myXmlParsingException 
     */
    public LbsXml(byte[] data) throws  myXmlParsingException
    {
        this.xmlDoc = null;
        try {
            // Built after the static block has set the features, so the builder uses them.
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        }
        
        ByteArrayInputStream ins = new ByteArrayInputStream(data);

        try {
            this.xmlDoc = db.parse(ins);
        } catch (SAXException e) {
            throw new myXmlParsingException(e);
        } catch (IOException e) {
            throw new myXmlParsingException(e);
        }
   }
 
    /**
     * Crear un objeto LbsXml a partir de un inputStream
     * @param is
     * @throws myXmlParsingException 
     */
    public LbsXml(java.io.InputStream is) throws  myXmlParsingException {
        xmlDoc = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        try {
            xmlDoc = db.parse(is);
        } catch (SAXException e) {
            throw new myXmlParsingException(e);
        } catch (IOException e) {
            throw new myXmlParsingException(e);
        }
   }
    
    public String getVersion(){
        // Falls back to the lowercase "version" attribute when "Version" is missing or empty. An
        // absent attribute reads as "".
        if (this.get("/Comprobante/@Version") == null || this.get("/Comprobante/@Version").length() == 0)
            return this.xmlDoc.getDocumentElement().getAttribute("version");
        else
            return this.xmlDoc.getDocumentElement().getAttribute("Version");
    }
    
    @Override
    public String toString(){
        return LbsXml.toString(xmlDoc);
    }
    
    /**
     * Serializes with two-space indentation and declares UTF-8. getBytes encodes the result as
     * UTF-8 to match that declaration.
     */
    public static String toString(Document doc) {
        StringWriter strWriter = null;
        XMLSerializer xmlSerializer = null;
        
        try {
            xmlSerializer = new XMLSerializer();
            strWriter = new StringWriter();
            OutputFormat outFormat = new OutputFormat();
            outFormat.setEncoding("UTF-8");
            outFormat.setIndenting(true);
            outFormat.setIndent(2);
            outFormat.setPreserveSpace(true);
            xmlSerializer.setOutputCharStream(strWriter);
            xmlSerializer.setOutputFormat(outFormat);
            xmlSerializer.serialize(doc);
            strWriter.close();
        } catch (java.io.IOException ioEx) {
            System.out.println("Error : " + ioEx);
        }
        
        
        return strWriter.toString();
    }        
    
/**
 * <h1>get</h1>
 * Método para leer los datos de los elementos del arbol XML
 * @param path El Xpath que contiene el arbol y atributo que se pide
 * @return Un String que contiene el valor del elemento en el arbol
 */
    public String get(String path){
        // Returns "" both when the path matches nothing and when the expression does not compile.
        String res = "";
        
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        
        try {
            XPathExpression expr = xpath.compile(path);
            res = expr.evaluate(this.xmlDoc);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        
        return res;
    }
    
    /**
     * <h1>getNodes</h1>
     * Método para leer los datos de los atributos desde el arbol XML
     * @param path El Xpath que contiene el arbol y atributo que se pide
     * @return Una NodeList que contiene los atributos a leer
     */
    public NodeList getNodes(String path){
        // Null when the expression does not compile, and an empty list when nothing matches.
        NodeList res = null;
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        try {
             res = (NodeList)xpath.evaluate(path, this.xmlDoc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return res;
    }
    
    public Element getElement(String path){
        NodeList nodes;
        Element res = null;        
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
             // Returns only the first match, or null when nothing matches. The path must select
             // elements, because the match is cast to Element.
             nodes = (NodeList) xpath.evaluate(path, this.xmlDoc, XPathConstants.NODESET);
             
             if (nodes.getLength() <= 0)
                 res = null;
             else
                 res = (Element)nodes.item(0);
                 
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return res;
    }
    
    /**
     * <h1>LbsXml.saveSmartByRfc</h1>
     * Salva el cfdi en un directorio [path]/[año]/[mes]/[tipoDocto]/[rfc] el nombre del
     * archivo sera [uuid].xml
     * @param path
     * @param rfc
     * @param tipoDocto
     * @return la ruta completa del archivo
     * @throws IOException 
     */
    @SuppressWarnings("ConvertToTryWithResources")
    public String saveSmartByRfc(String path,
            String rfc, String tipoDocto) throws IOException {
        String fileName;
        String fullpath;
        // Only works on a Cfdi33, since year, month and UUID come from that class.
        fullpath = path + "/" + 
                ((Cfdi33)this).getAno() + "/" + 
                ((Cfdi33)this).getMes() + "/" + tipoDocto + "/" + 
                rfc;
        fileName = ((Cfdi33)this).getUuid() + ".xml";
        // Checked before mkdirs so that no directory is created outside the base when rfc or
        // tipoDocto hold "..".
        checkInsideBase(path, new File(fullpath + "/" + fileName));
        new File(fullpath).mkdirs();
        // An existing file with the same UUID is overwritten.
        try (OutputStream fout = new FileOutputStream(fullpath + "/" + fileName)) {
        OutputStream bout = new BufferedOutputStream(fout);
        OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8");
        out.write(this.toString());
        out.flush();
        out.close();
        }
        return fullpath + "/" + fileName;
    }
    
    /**
     * <h1>LbsXml.saveSmartByRfc</h1>
     * Salva el cfdi en un directorio [path]/[año]/[mes]/[origen]/[tipoDocto]/[rfc] el nombre del
     * archivo sera [uuid].xml
     * @param path
     * @param rfc
     * @param origen
     * @param tipoDocto
     * @return la ruta completa del archivo
     * @throws IOException 
     */
    @SuppressWarnings("ConvertToTryWithResources")
    public String saveSmartByRfc(String path,
            String rfc, String origen, String tipoDocto) throws IOException {
        String fileName;
        String fullpath;
        fullpath = path + "/" + 
                ((Cfdi33)this).getAno() + "/" + 
                ((Cfdi33)this).getMes() + "/" + 
                origen + "/" +
                tipoDocto + "/" + 
                rfc;
        fileName = ((Cfdi33)this).getUuid() + ".xml";
        // Same check as the other overload; origen is also part of the path.
        checkInsideBase(path, new File(fullpath + "/" + fileName));
        new File(fullpath).mkdirs();
        try (OutputStream fout = new FileOutputStream(fullpath + "/" + fileName)) {
        OutputStream bout = new BufferedOutputStream(fout);
        OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8");
        out.write(this.toString());
        out.flush();
        out.close();
        }
        return fullpath + "/" + fileName;
    }

    private static void checkInsideBase(String path, File target) throws IOException {
        String base = new File(path + "/").getCanonicalPath();
        String dest = target.getCanonicalPath();
        // The trailing separator keeps a sibling like "/data/base2" from passing as inside
        // "/data/base". Both paths are canonical, so ".." and symbolic links are resolved before
        // the comparison.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!dest.startsWith(prefix)) {
            throw new IOException("Ruta fuera del directorio base: " + dest);
        }
    }

    public byte[] getBytes(){
        byte[] bArray = null;
        
        try {
            bArray = this.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        
        return bArray;
    }
    
    public Element getDocElementName(){
        if (xmlDoc != null){
            return xmlDoc.getDocumentElement();
        }
        else
            return null;
    }
}
