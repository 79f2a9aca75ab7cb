/*
 * Builds and reads electronic invoice XML, a Comprobante root holding Emisor, Receptor, Conceptos
 * and optionally CfdiRelacionados, Impuestos and Complemento, kept in a DOM document inherited
 * from LbsXml. When building, the no-argument constructor creates the skeleton, setters write
 * cleaned attributes onto it, addImpuesto and addImpuestoLocal merge tax lines into lists, and
 * sellar runs calcTotales, writes the certificate attributes, turns the serialized document into a
 * cadena original through an XSLT chosen by Version, and stores the signature as Sello. When
 * reading, parse and the parsing constructors load existing XML, and the getters pull attributes
 * by path, switching between capitalized and lowercase names by Version. Every complement builder
 * reuses or creates one Complemento placed ahead of any Addenda. Version, xsltCadenaPath and the
 * Conceptos must be in place before sealing, because the signed text is derived from the document
 * at that moment.
 */
package com.valtadex.cfdi;

import com.valtadex.LbsCrypt;
import com.valtadex.LibTools;
import com.valtadex.NumberToLetterConverter;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.cfdi.v40.Cfdi40;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.myXmlParsingException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class Cfdi extends LbsXml {

	/**
	 * Formatters built with the default locale. The no-argument constructor fixes their fraction
	 * digits (decimales, 6, 2 and 0) and turns grouping off, so 1234.5 prints as 1234.50 under
	 * cfdiNumFormat rather than 1,234.50. Several methods feed these strings back into new Double,
	 * which parses them only when the locale's decimal separator is a period.
	 */
	public NumberFormat cfdiNumFormat6 = NumberFormat.getNumberInstance();
	public NumberFormat cfdiNumFormat2 = NumberFormat.getNumberInstance();
	public NumberFormat cfdiIntFormat = NumberFormat.getNumberInstance();
	public NumberFormat cfdiNumFormat = NumberFormat.getNumberInstance(); 
	/**
	 * Both names refer to the same object as cfdiNumFormat6, not to copies, so a settings change
	 * made through any of the three changes all of them.
	 */
	protected NumberFormat partsFormater = cfdiNumFormat6, cantFormater = cfdiNumFormat6;
	/**
	 * Field initializers run before the constructor body, so the no-argument constructor sets
	 * cfdiNumFormat to this many digits. calcTotales also rounds with it. Changing it after
	 * construction affects that rounding but not the digits cfdiNumFormat already holds.
	 */
	protected Integer decimales = 2;
	/**
	 * Created only by the no-argument constructor, with the Mexico City zone and a pattern that
	 * has no offset. The parsing constructors leave it null, so setFecha works only on documents
	 * built from scratch.
	 */
	public SimpleDateFormat dformat;
	/**
	 * Root element. The building constructor creates it, the byte[] and path constructors take the
	 * parsed document element, and the FileInputStream constructor leaves it null.
	 */
	public Element nodoComprobante;
	/**
	 * Created lazily by setTipoRelacion. addRelacionado requires it to be non-null.
	 */
	protected Element nodoRelacionados; 
	/**
	 * Set only by the no-argument constructor and null on parsed documents. setEmisor and
	 * setTipoRelacion use these fields, while setRfcEmisor, setRfcReceptor and setRegimen look the
	 * nodes up by path and so also work on parsed documents.
	 */
	protected Element nodoEmisor;
	protected Element nodoReceptor;
	protected Element nodoConceptos;
	/**
	 * Prefixed to every cfdi element name created here and used for the tag-name lookups of
	 * Complemento and Addenda, so it must match the qualified names in the document.
	 */
	public String domainPrefix = "cfdi:";
	/**
	 * Filled by parseFecha from the Fecha attribute as a four-digit year and a two-digit month and
	 * day. They stay null until then, or when parsing fails.
	 */
	protected String mes, ano, dia;
	/**
	 * Joined directly with the Version attribute and ".xslt" with no separator in between, so a
	 * directory prefix needs its trailing slash: "xslt/" with Version 4.0 yields "xslt/4.0.xslt".
	 */
	public String xsltCadenaPath = "";

	protected List <PartidaCfdi> partidas = new ArrayList<PartidaCfdi>();
	/**
	 * Federal tax lines. addImpuesto keeps at most one entry per combination of Impuesto, Tipo and
	 * TasaCuota.
	 */
	protected List <ImpuestoCfdi> impuestos = new ArrayList<ImpuestoCfdi>();
	/**
	 * Local tax lines, merged the same way by addImpuestoLocal and turned into the
	 * ImpuestosLocales complement by crearImpuestosLocales.
	 */
	protected List <ImpuestoCfdi> impuestosLocales = new ArrayList<ImpuestoCfdi>();

	/**
	 * calcTotales sets this to the sum of the Conceptos' Importe, from zero on each call.
	 */
	Double subTotal = 0.0;
	/**
	 * calcTotales writes the Descuento attribute only when this is greater than zero, and stores
	 * the rounded value back here.
	 */
	protected Double descuento = 0.0;

	protected abstract void crearImpuestos(); 

	/**
	 * Builds an empty document whose root holds Emisor, Receptor and Conceptos in that order.
	 * Later inserts rely on this order: CfdiRelacionados goes before Emisor and Complemento before
	 * Addenda. Builder failures are printed, not thrown.
	 */
	public Cfdi() {

		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try{
			xmlDoc = db.newDocument();
		}
		catch (Exception e){
			System.out.println("Error : "+e);
		}

		nodoComprobante = xmlDoc.createElement(domainPrefix+"Comprobante");
		xmlDoc.appendChild(nodoComprobante);

		nodoEmisor = xmlDoc.createElement(domainPrefix+"Emisor");
		nodoComprobante.appendChild(nodoEmisor);

		nodoReceptor = xmlDoc.createElement(domainPrefix+"Receptor");
		nodoComprobante.appendChild(nodoReceptor);			

		nodoConceptos = xmlDoc.createElement(domainPrefix+"Conceptos");
		nodoComprobante.appendChild(nodoConceptos);			

		// The getDateInstance result is cast to SimpleDateFormat so its pattern can be replaced.
		// The zone is set before any formatting, giving Mexico City wall-clock time with no offset
		// suffix.
		dformat = (SimpleDateFormat)DateFormat.getDateInstance();
		dformat.setTimeZone(TimeZone.getTimeZone("America/Mexico_City")); 
		dformat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");

		// With decimales 2, 17.456 formats as 17.46 and 3 as 3.00. NumberFormat rounds half-even
		// by default, so 0.125 gives 0.12.
		cfdiNumFormat.setMinimumFractionDigits(decimales);
		cfdiNumFormat.setMaximumFractionDigits(decimales);
		cfdiNumFormat.setGroupingUsed(false);

		cfdiNumFormat6.setMinimumFractionDigits(6);
		cfdiNumFormat6.setMaximumFractionDigits(6);
		cfdiNumFormat6.setGroupingUsed(false);

		cfdiNumFormat2.setMinimumFractionDigits(2);
		cfdiNumFormat2.setMaximumFractionDigits(2);
		cfdiNumFormat2.setGroupingUsed(false);

		// Drops all fractional digits with half-even rounding, so 2.5 prints as 2 and 3.5 as 4.
		cfdiIntFormat.setMinimumFractionDigits(0);
		cfdiIntFormat.setMaximumFractionDigits(0);
		cfdiIntFormat.setGroupingUsed(false);

	}
	
	/**
	 * Parses through LbsXml, then takes the root and fills ano, mes and dia. On this path
	 * nodoEmisor, nodoReceptor, nodoConceptos and dformat stay null.
	 */
	public Cfdi(byte[] data) throws myXmlParsingException {
		super(data);
		nodoComprobante = xmlDoc.getDocumentElement();
		this.parseFecha();
	}
	
	/**
	 * Only the LbsXml parsing happens here. nodoComprobante and the date parts stay null, so
	 * methods that write through nodoComprobante need one of the other constructors.
	 */
	public Cfdi(FileInputStream fis) throws myXmlParsingException {
		super(fis);
	}
	
	/**
	 * Uses db from the inherited dbf. SAX and I/O errors are wrapped in myXmlParsingException,
	 * while a builder configuration error is only printed.
	 */
	public Cfdi(String path) throws myXmlParsingException {

		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try{
			xmlDoc = db.parse(path);
			nodoComprobante = xmlDoc.getDocumentElement();
			domainPrefix = "cfdi:";
			this.parseFecha();
		}
		catch (SAXException e){
			throw new myXmlParsingException(e);
		}
		catch (IOException e){
			throw new myXmlParsingException(e);
		}
	}

	/**
	 * The data is parsed twice: once as a plain LbsXml to read the version, then again by the
	 * chosen subclass. Only the exact string "4.0" selects Cfdi40; every other version string, 3.3
	 * or any other, yields Cfdi33.
	 */
	public static Cfdi parse(byte[] data) throws myXmlParsingException {
		LbsXml xml = new LbsXml(data);
		
		if(xml.getVersion().equals("4.0")) {
			return new Cfdi40(data);
		}
		return new Cfdi33(data);
	}

	/**
	 * Newlines and carriage returns become spaces before runs of spaces collapse, then pipes are
	 * dropped and the ends trimmed. For example, " A", a newline and "|B  C " become "A B C".
	 * Pipes are removed after collapsing, so "A | B" becomes "A  B" with two spaces. Null gives an
	 * empty string.
	 */
	protected String limpiar(String s){
		//Eliminar saltos de linea, carriage return, multiples espacios y Pipes
		if (s != null)
			return s.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim();
		else
			return "";
	}

	/**
	 * Same cleaning as limpiar, plus removal of every hyphen: "AB-12 |" loses the pipe, then the
	 * hyphen, then the trailing space, giving "AB12".
	 */
	protected String limpiarRfc(String s){
		//Eliminar saltos de linea, carriage return, multiples espacios, Pipes y Guiones
		if (s != null)
			return s.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").replaceAll("-", "").trim();
		else
			return "";
	}

	public void setFormaPago(String s) {
		nodoComprobante.setAttribute("FormaPago", limpiar(s));
	}
	public void setSerie(String s) {
		nodoComprobante.setAttribute("Serie", limpiar(s));
	}
	public void setFolio(String s) {
		nodoComprobante.setAttribute("Folio", limpiar(s));
	}
	public void setFecha(Date s) {
		nodoComprobante.setAttribute("Fecha", dformat.format(s));
	}
	
	public void setCondicionesDePago(String s) { nodoComprobante.setAttribute("CondicionesDePago", limpiar(s));}
	
	public void setMoneda(String s) {
		nodoComprobante.setAttribute("Moneda", limpiar(s));
	}

	/**
	 * Exactly 1.0 is written as "1" rather than "1.00". Other rates use cfdiNumFormat, so 17.5
	 * becomes "17.50". A null argument throws NullPointerException from equals.
	 */
	public void setTipoCambio(Double s) {
		if (s.equals(1.0))
			nodoComprobante.setAttribute("TipoCambio", "1");
		else
			nodoComprobante.setAttribute("TipoCambio", cfdiNumFormat.format(s));
	}
	public void setMetodoPago(String s) {
		nodoComprobante.setAttribute("MetodoPago", limpiar(s));
	}
	
	public void setExportacion(String s) { nodoComprobante.setAttribute("Exportacion", limpiar(s));}
	
	public void setLugarExpedicion(String s) {
		nodoComprobante.setAttribute("LugarExpedicion", limpiar(s));
	}

	/**
	 * The first call creates CfdiRelacionados and inserts it before Emisor; later calls reuse the
	 * same node and only overwrite TipoRelacion. On a parsed document nodoEmisor is null, and DOM
	 * insertBefore with a null reference appends at the end instead.
	 */
	public void setTipoRelacion(String s) {
		if (nodoRelacionados == null){
			nodoRelacionados = xmlDoc.createElement(domainPrefix+"CfdiRelacionados");
			nodoComprobante.insertBefore(nodoRelacionados, nodoEmisor);
		}
		nodoRelacionados.setAttribute("TipoRelacion", limpiar(s));
	}

	/**
	 * setTipoRelacion must be called first. Each call appends one more CfdiRelacionado, and
	 * duplicate UUIDs are not checked.
	 */
	public void addRelacionado(String s) {
		if (nodoRelacionados == null)
			throw new RuntimeException("Debe agregar primero un TipoRelacion");

		Element nodoRelacionado = xmlDoc.createElement(domainPrefix+"CfdiRelacionado");
		nodoRelacionados.appendChild(nodoRelacionado);
		nodoRelacionado.setAttribute("UUID", limpiar(s));
	}

	/**
	 * calcTotales overwrites SubTotal and Total, so values set here survive only when sealing with
	 * calcTotales false.
	 */
	public void setSubTotal(Double s) {
		nodoComprobante.setAttribute("SubTotal", cfdiNumFormat.format(s));
	}

	public void setTotal(Double s) {
		nodoComprobante.setAttribute("Total", cfdiNumFormat.format(s));
	}

	/**
	 * Writes through nodoEmisor. Rfc is cleaned with limpiarRfc, so hyphens are dropped; Nombre
	 * and RegimenFiscal use limpiar.
	 */
	public void setEmisor(String nombre, String rfc, String regimen){

		nodoEmisor.setAttribute("Rfc", limpiarRfc(rfc));
		nodoEmisor.setAttribute("Nombre", limpiar(nombre));
		nodoEmisor.setAttribute("RegimenFiscal", limpiar(regimen));
	}

	
	/**
	 * A line whose Impuesto, Tipo and TasaCuota equal those of an existing entry is folded into
	 * it. Importe and Base are rounded to six decimals by formatting and reparsing, then added,
	 * and the argument object itself is not stored. For example, an entry with Importe 16.0 plus a
	 * line of 0.1234567 ends at 16.123457. An unmatched line is stored as given, unrounded, and
	 * later lines merge into it.
	 */
	protected void addImpuesto(ImpuestoCfdi imp) { //Suma Impuestos similares
		boolean found = false;
		
		for (Iterator iterator = impuestos.iterator(); iterator.hasNext();) 
		{
			ImpuestoCfdi i = (ImpuestoCfdi) iterator.next();
			if (i.getImpuesto().equals(imp.getImpuesto()) && i.getTipo().equals(imp.getTipo())
			&& i.getTasaCuota().equals(imp.getTasaCuota())) {
				i.setImporte(i.getImporte()+new Double(cfdiNumFormat6.format(imp.getImporte())));
				i.setBase(i.getBase()+new Double(cfdiNumFormat6.format(imp.getBase())));
				found=true;
			}
		}
		
		if (!found) {
			impuestos.add(imp);
		}
	}

	/**
	 * Same merge as addImpuesto, except that the incoming Importe is rounded to cfdiNumFormat's
	 * decimales digits instead of six. With 2 digits, 3.456 adds 3.46, while Base still keeps six
	 * decimals.
	 */
	protected void addImpuestoLocal(ImpuestoCfdi imp) { //Suma Impuestos similares

		boolean found = false;

		for (Iterator iterator = impuestosLocales.iterator(); iterator.hasNext();) 
		{
			ImpuestoCfdi i = (ImpuestoCfdi) iterator.next();
			if (i.getImpuesto().equals(imp.getImpuesto()) && i.getTipo().equals(imp.getTipo())
					&& i.getTasaCuota().equals(imp.getTasaCuota())) {
				 i.setImporte(i.getImporte()+new Double(cfdiNumFormat.format(imp.getImporte())));
				 i.setBase(i.getBase()+new Double(cfdiNumFormat6.format(imp.getBase())));
				 found=true;
			}
		}

		if (!found) {
			impuestosLocales.add(imp);
		}
	}

	/**
	 * Seals with the totals recomputed first.
	 */
	public void sellar(LbsCrypt crypt) throws Exception{
		this.sellar(crypt, true);
	}

	/**
	 * Order matters here. Totals come first, then NoCertificado and Certificado, because the
	 * cadena original is produced from the whole serialized document at signing time. Sello is
	 * written last, from that signature. Passing false keeps whatever SubTotal, Total and tax
	 * nodes are already present.
	 */
	public void sellar(LbsCrypt crypt, Boolean calcTotales) throws Exception{

		if (calcTotales)
			this.calcTotales();

 /**************  SE SELLA EL DOCUMENTO *************************/
		nodoComprobante.setAttribute("NoCertificado", crypt.getCertNo());
		nodoComprobante.setAttribute("Certificado", crypt.getB64Certificado());

		// Standard error is swapped for a discarding stream while the cadena is built and signed,
		// then put back on both the normal and the exception path. What is put back is a new
		// PrintStream wrapping the earlier stream, not the same object. Stack traces that
		// getCadenaOriginal prints to System.err during this window are lost.
		PrintStream err = new PrintStream(System.err);
		System.setErr(new NullOutputStream("/dev/null"));
		String sello;
		try {
			// The cadena is encoded as UTF-8 before signing, and the same LbsCrypt call is used
			// whatever the Version.
			sello = crypt.sellarCfdi33(this.getCadenaOriginal().getBytes("UTF8"));
		}
		catch (Exception e){
			System.setErr(err);
			throw e;
		}
		System.setErr(err);

		nodoComprobante.setAttribute("Sello", sello);
	}

	/**
	 * Loads the stylesheet named by xsltCadenaPath plus Version plus ".xslt", runs it over the
	 * toString() serialization, and decodes the output as UTF-8. Configuration, transform and
	 * encoding failures all surface as InconsistentDataException carrying the original message. A
	 * new factory and stylesheet are built on every call.
	 */
	public String getCadenaOriginal() throws InconsistentDataException{
		String result = null; 
		ByteArrayOutputStream cadena =new  ByteArrayOutputStream();
		String file = this.xsltCadenaPath+this.nodoComprobante.getAttribute("Version")+".xslt";

		TransformerFactory tFactory =TransformerFactory.newInstance();

		try{
			ByteArrayInputStream input = new ByteArrayInputStream(this.toString().getBytes("UTF8"));
			Transformer transformer = tFactory.newTransformer(new StreamSource(file));
			transformer.transform(new StreamSource(input),
					new StreamResult(cadena));

			result = cadena.toString("UTF8");

			// When the output starts with an XML declaration, the first 38 characters are dropped
			// so that only the transformed text is returned.
			if(result.startsWith("<?xml")) 
				result = result.substring(38);

			return  result;
		}
		catch(TransformerConfigurationException e){
			e.printStackTrace(System.err);
			throw new InconsistentDataException(e.getMessage());
		}
		catch(TransformerException e){
			e.printStackTrace(System.err);
			throw new InconsistentDataException(e.getMessage());
		}
		catch(UnsupportedEncodingException e){
			e.printStackTrace(System.err);
			throw new InconsistentDataException(e.getMessage());
		}

	}

	/**
	 * Writes toString() as UTF-8, replacing any existing file at the path. Returns false only when
	 * UTF-8 is unsupported; other I/O failures propagate to the caller. Closing the writer also
	 * closes the buffered and file streams beneath it.
	 */
	public Boolean saveXML(String path) throws IOException {

		try{
			try (OutputStream fout= new FileOutputStream(path)) {
			  OutputStream bout= new BufferedOutputStream(fout);
			  OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8");
			  out.write(this.toString());
			  out.flush();  
			  out.close();	  		  
			}
		}
		catch (java.io.UnsupportedEncodingException e)
		  {
		  System.out.println("La Maquina Virtual no soporta la codificacion UTF8.");
		  return false;
		  }

		return true; 

	}

	/**
	 * Serializes the whole document through an identity Transformer with a UTF-8 declaration and
	 * two-space indentation; the indent-amount key is an Apache Xalan output property. Any
	 * transformer error is printed and null is returned. getCadenaOriginal and saveXML both use
	 * this text, so the indentation is part of what is transformed and saved.
	 */
	public String toString(){
			try
			{
				// Serialize the DOM
			    DOMSource domSource = new DOMSource ( xmlDoc );
			    StringWriter strWriter = new StringWriter();
			    StreamResult result = new StreamResult( strWriter );
			    TransformerFactory tf = TransformerFactory.newInstance();
			    Transformer transformer = tf.newTransformer();
			    transformer.setOutputProperty ( OutputKeys.ENCODING, "UTF-8" );
			    transformer.setOutputProperty ( OutputKeys.INDENT, "yes" );
			    transformer.setOutputProperty(
			    		"{http://xml.apache.org/xslt}indent-amount", "2" );
			    transformer.transform ( domSource, result );
			    return strWriter.toString();
	  		} catch (javax.xml.transform.TransformerException ex)
	  			{ ex.printStackTrace(); return null;  }
}

	public void calcTotales() throws InconsistentDataException{

		if (this.getTipoComprobante().equals("I") || this.getTipoComprobante().equals("E")){
			/* Se crean los elementos de Impuestos */
			this.crearImpuestos();
			this.crearImpuestosLocales();
		}

		Double total=0.0, totalImpuestosTrasladados=0.0, totalImpuestosRetenidos=0.0;

		if (this.getTotalImpuestosTrasladados()!=null && !this.getTotalImpuestosTrasladados().isEmpty())
			totalImpuestosTrasladados += new Double(this.getTotalImpuestosTrasladados());

		if (this.getTotalImpuestosLocalesTrasladados()!=null && !this.getTotalImpuestosLocalesTrasladados().isEmpty())
			totalImpuestosTrasladados += new Double(this.getTotalImpuestosLocalesTrasladados());

		if (this.getTotalImpuestosRetenidos()!=null && !this.getTotalImpuestosRetenidos().isEmpty())
			totalImpuestosRetenidos += new Double(this.getTotalImpuestosRetenidos());

		if (this.getTotalImpuestosLocalesRetenidos()!=null && !this.getTotalImpuestosLocalesRetenidos().isEmpty())
			totalImpuestosRetenidos += new Double(this.getTotalImpuestosLocalesRetenidos());

		// Each Importe is parsed with new Double, so a Concepto with an empty or non-numeric
		// Importe makes this throw NumberFormatException.
		NodeList parts = this.getConceptos();
		subTotal = 0.0;
		for(int x=0;x< parts.getLength();x++){
			Element e = (Element)parts.item(x);	
			subTotal+=new Double(e.getAttribute("Importe"));
		}

		//Encontrar el SubTotal y Total 

		subTotal = LibTools.round(decimales, subTotal);

		total = subTotal + totalImpuestosTrasladados - totalImpuestosRetenidos;
		total = LibTools.round(decimales, total);

		nodoComprobante.setAttribute("SubTotal", cfdiNumFormat.format(subTotal));
		// Descuento is rounded and written only when positive, while Total below subtracts the
		// field in every case.
		if (descuento > 0) {
			descuento = LibTools.round(decimales, descuento);
			nodoComprobante.setAttribute("Descuento", cfdiNumFormat.format(descuento));
		}
		nodoComprobante.setAttribute("Total", cfdiNumFormat.format(total - descuento));

	}

	/**
	 * Reuses the first Complemento or creates one before the first Addenda. With no Addenda,
	 * insertBefore receives null and appends at the end. The Complemento is created even when no
	 * local tax ends up inside it.
	 */
	private void crearImpuestosLocales() {
		Element complemento;
		if (xmlDoc.getElementsByTagName(domainPrefix + "Complemento").getLength() > 0)
			complemento = (Element) xmlDoc.getElementsByTagName(domainPrefix + "Complemento").item(0);
		else {
			complemento = xmlDoc.createElement(domainPrefix + "Complemento");
			nodoComprobante.insertBefore(complemento, xmlDoc.getElementsByTagName(domainPrefix + "Addenda").item(0));
		}

		// The implocal namespace is declared on this element itself, so the declaration travels
		// with the node.
		Element nodoImpLocales = xmlDoc.createElement("implocal:ImpuestosLocales");
		nodoImpLocales.setAttribute("version", "1.0");
		nodoImpLocales.setAttribute("xmlns:implocal", "http://www.sat.gob.mx/implocal");
		nodoImpLocales.setAttribute("xsi:schemaLocation", "http://www.sat.gob.mx/implocal http://www.sat.gob.mx/sitio_internet/cfd/implocal/implocal.xsd");

		Double totalTrasladado = 0.0;
		Double totalRetenido = 0.0;

		// Entries whose Tipo is TIPO_RETENCION become RetencionesLocales; all others become
		// TrasladosLocales. The rate is written as a percentage, so 0.03 gives 3.00. The totals
		// add each Importe after HALF_UP rounding to two places, so 1.234 and 2.345 sum to 1.23 +
		// 2.35 = 3.58.
		for (ImpuestoCfdi imp : impuestosLocales) {
			if (imp.getTipo() == ImpuestoCfdi.TIPO_RETENCION) {
				Element retencion = xmlDoc.createElement("implocal:RetencionesLocales");
				retencion.setAttribute("ImpLocRetenido", imp.getImpuesto());
				retencion.setAttribute("TasadeRetencion", cfdiNumFormat.format(imp.getTasaCuota() * 100));
				retencion.setAttribute("Importe", cfdiNumFormat.format(LibTools.round(2, imp.getImporte())));
				nodoImpLocales.appendChild(retencion);
				BigDecimal big = BigDecimal.valueOf(imp.getImporte());
				big = big.setScale(2, RoundingMode.HALF_UP);
				totalRetenido += big.doubleValue();
			}
			else {
				Element traslado = xmlDoc.createElement("implocal:TrasladosLocales");
				traslado.setAttribute("ImpLocTrasladado", imp.getImpuesto());
				traslado.setAttribute("TasadeTraslado", cfdiNumFormat.format(imp.getTasaCuota() * 100));
				traslado.setAttribute("Importe", cfdiNumFormat.format(LibTools.round(2, imp.getImporte())));
				nodoImpLocales.appendChild(traslado);
				BigDecimal big = BigDecimal.valueOf(imp.getImporte());
				big = big.setScale(2, RoundingMode.HALF_UP);
				totalTrasladado += big.doubleValue();
			}
		}

		// The node is attached only when some total is positive, so an empty list or all-zero
		// lines leave ImpuestosLocales out, and calcTotales then finds no local totals. When it is
		// attached, both totals are written, even if one is 0.00.
		if (totalRetenido > 0 || totalTrasladado > 0) {
			complemento.appendChild(nodoImpLocales);
			BigDecimal big = BigDecimal.valueOf(totalRetenido);
			big = big.setScale(2, RoundingMode.HALF_UP);
			nodoImpLocales.setAttribute("TotaldeRetenciones", cfdiNumFormat.format(big.doubleValue()));
			big = BigDecimal.valueOf(totalTrasladado);
			big = big.setScale(2, RoundingMode.HALF_UP);
			nodoImpLocales.setAttribute("TotaldeTraslados", cfdiNumFormat.format(big.doubleValue()));
		}
	}

	/**
	 * Adds a detallista complement built from the Conceptos and the current Total and Moneda.
	 * Total must already be set, for instance by calcTotales, because it is parsed as a number for
	 * the amount in words. Dates here use yyyy-MM-dd in the JVM default zone, unlike dformat. Each
	 * call appends another schemaLocation pair and another detallista node.
	 */
	public void setDetallista(String pedido, Date fechaPedido, String contraRecibo, Date fechaContraRecibo, String gln, String proveedor){

		SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateInstance();
		df.applyPattern("yyyy-MM-dd");

		Element complemento;
		if (xmlDoc.getElementsByTagName(domainPrefix+"Complemento").getLength() >0)
			complemento = (Element)xmlDoc.getElementsByTagName(domainPrefix+"Complemento").item(0);
		else{
			complemento = xmlDoc.createElement(domainPrefix+"Complemento");
			nodoComprobante.insertBefore(complemento, xmlDoc.getElementsByTagName(domainPrefix+"Addenda").item(0));
		}

		Element nodoDetallista = xmlDoc.createElement("detallista:detallista");
		// The namespace is declared on both the root and the detallista element. The schema pair
		// is appended to whatever xsi:schemaLocation already holds; when the attribute is absent,
		// DOM returns an empty string and the value starts with a space.
		nodoComprobante.setAttribute("xmlns:detallista", "http://www.sat.gob.mx/detallista");
		nodoComprobante.setAttribute("xsi:schemaLocation", nodoComprobante.getAttribute("xsi:schemaLocation") +" http://www.sat.gob.mx/detallista http://www.sat.gob.mx/sitio_internet/cfd/detallista/detallista.xsd");
		nodoDetallista.setAttribute("xmlns:detallista", "http://www.sat.gob.mx/detallista");
		nodoDetallista.setAttribute("type", "SimpleInvoiceType");
		nodoDetallista.setAttribute("documentStructureVersion", "AMC8.1");
		nodoDetallista.setAttribute("documentStatus", "ORIGINAL");
		nodoDetallista.setAttribute("contentVersion", "1.3.1");

		Element element1 = xmlDoc.createElement("detallista:requestForPaymentIdentification");
		nodoDetallista.appendChild(element1);

		Element element2 = xmlDoc.createElement("detallista:entityType");
		element2.setTextContent("INVOICE");
		element1.appendChild(element2);

		element1 = xmlDoc.createElement("detallista:specialInstruction");
		element1.setAttribute("code", "ZZZ");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:text");
		// NumberToLetterConverter turns the Total into words for the given currency. An empty
		// Total makes new Double throw.
		element2.setTextContent(new NumberToLetterConverter().Num2Text(new Double(this.getTotal()),this.getMoneda())); //Importe con Letra
		element1.appendChild(element2);

		element1 = xmlDoc.createElement("detallista:orderIdentification");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:referenceIdentification");
		element2.setAttribute("type", "ON");
		element2.setTextContent(pedido);
		element1.appendChild(element2);

		element2 = xmlDoc.createElement("detallista:ReferenceDate");
		element2.setTextContent(df.format(fechaPedido));
		element1.appendChild(element2);

		element1 = xmlDoc.createElement("detallista:AdditionalInformation");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:referenceIdentification");
		element2.setAttribute("type", "ACE");
		element2.setTextContent("1");
		element1.appendChild(element2);

		element1 = xmlDoc.createElement("detallista:DeliveryNote");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:referenceIdentification");
		element2.setTextContent(contraRecibo);
		element1.appendChild(element2);

		element2 = xmlDoc.createElement("detallista:ReferenceDate");
		element2.setTextContent(df.format(fechaContraRecibo));
		element1.appendChild(element2);



		element1 = xmlDoc.createElement("detallista:buyer");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:gln");
		element2.setTextContent("7504000107903");
		element1.appendChild(element2);
		
		element2 = xmlDoc.createElement("detallista:contactInformation");
		Element element3 = xmlDoc.createElement("detallista:personOrDepartmentName");
		Element element4 = xmlDoc.createElement("detallista:text");
		element4.setTextContent("0101");
		element3.appendChild(element4);
		element2.appendChild(element3);
		element1.appendChild(element2);
		
		element1 = xmlDoc.createElement("detallista:seller");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:gln");
		element2.setTextContent(gln);
		element1.appendChild(element2);

		element2 = xmlDoc.createElement("detallista:alternatePartyIdentification");
		element2.setAttribute("type", "SELLER_ASSIGNED_IDENTIFIER_FOR_A_PARTY");
		element2.setTextContent(proveedor);
		element1.appendChild(element2);
		
		element1 = xmlDoc.createElement("detallista:allowanceCharge");
		element1.setAttribute("settlementType", "OFF_INVOICE");
		element1.setAttribute("allowanceChargeType", "ALLOWANCE_GLOBAL");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:specialServicesType");
		element2.setTextContent("AJ");
		element1.appendChild(element2);
		
		element2 = xmlDoc.createElement("detallista:monetaryAmountOrPercentage");
		element3 = xmlDoc.createElement("detallista:rate");
		element3.setAttribute("base", "INVOICE_VALUE");
		element4 = xmlDoc.createElement("detallista:percentage");
		element4.setTextContent("0.00");
		element3.appendChild(element4);
		element2.appendChild(element3);
		element1.appendChild(element2);

		// One lineItem per Concepto, numbered from 1 in document order. Cantidad, ValorUnitario
		// and Importe are copied as text: ValorUnitario serves as both gross and net price, and
		// Importe as both gross and net amount.
		NodeList parts = this.getNodes("/Comprobante/Conceptos/Concepto");

		if (parts != null){			
			for(int x=0;x< parts.getLength();x++){
				Element e = (Element) parts.item(x);

				element1 = xmlDoc.createElement("detallista:lineItem");  
				element1.setAttribute("number", new Integer(x+1).toString());				
				element1.setAttribute("type", "SimpleInvoiceLineItemType");
				
				element2 = xmlDoc.createElement("detallista:tradeItemIdentification");
				element3 = xmlDoc.createElement("detallista:gtin");
				element3.setTextContent("0000000000001");
				element2.appendChild(element3);
				element1.appendChild(element2);
				
				element2 = xmlDoc.createElement("detallista:alternateTradeItemIdentification");
				element2.setAttribute("type", "BUYER_ASSIGNED");
				element2.setTextContent("0000000000001");
				element1.appendChild(element2);

				element2 = xmlDoc.createElement("detallista:tradeItemDescriptionInformation");
				element2.setAttribute("language", "ES");
				element3 = xmlDoc.createElement("detallista:longText");
				// Descripcion is cut to its first 35 characters when longer, so a 40-character
				// text keeps 35; shorter text is copied whole.
				element3.setTextContent(e.getAttribute("Descripcion").length() >= 35 ? e.getAttribute("Descripcion").substring(0,35) : e.getAttribute("Descripcion"));
				element2.appendChild(element3);
				element1.appendChild(element2);

				element2 = xmlDoc.createElement("detallista:invoicedQuantity");
				element2.setAttribute("unitOfMeasure", "SERV");
				element2.setTextContent(e.getAttribute("Cantidad"));
				element1.appendChild(element2);

				element2 = xmlDoc.createElement("detallista:grossPrice");
				element3 = xmlDoc.createElement("detallista:Amount");
				element3.setTextContent(e.getAttribute("ValorUnitario"));
				element2.appendChild(element3);
				element1.appendChild(element2);

				element2 = xmlDoc.createElement("detallista:netPrice");
				element3 = xmlDoc.createElement("detallista:Amount");
				element3.setTextContent(e.getAttribute("ValorUnitario"));
				element2.appendChild(element3);
				element1.appendChild(element2);

				element2 = xmlDoc.createElement("detallista:totalLineAmount");
				element3 = xmlDoc.createElement("detallista:grossAmount");
				element4 = xmlDoc.createElement("detallista:Amount");
				element4.setTextContent(e.getAttribute("Importe"));
				element3.appendChild(element4);
				element2.appendChild(element3);

				element3 = xmlDoc.createElement("detallista:netAmount");
				element4 = xmlDoc.createElement("detallista:Amount");
				element4.setTextContent(e.getAttribute("Importe"));
				element3.appendChild(element4);
				element2.appendChild(element3);
				element1.appendChild(element2);

				nodoDetallista.appendChild(element1);
			}
		}

		// totalAmount repeats the Total attribute text unchanged.
		element1 = xmlDoc.createElement("detallista:totalAmount");
		nodoDetallista.appendChild(element1);

		element2 = xmlDoc.createElement("detallista:Amount");
		element2.setTextContent(this.getTotal());
		element1.appendChild(element2);

		element1 = xmlDoc.createElement("detallista:TotalAllowanceCharge");
		element1.setAttribute("allowanceOrChargeType", "ALLOWANCE");
		nodoDetallista.appendChild(element1);
		
		element2 = xmlDoc.createElement("detallista:specialServicesType");
		element2.setTextContent("AJ");
		element1.appendChild(element2);
		
		element2 = xmlDoc.createElement("detallista:Amount");
		element2.setTextContent("0.00");
		element1.appendChild(element2);

		// The detallista element is attached only after it is complete, as the last child of
		// Complemento.
		complemento.appendChild(nodoDetallista); 

	}

	/**
	 * Date parts filled by parseFecha, which only the parsing constructors call, so they stay null
	 * on documents built from scratch.
	 */
	public String getMes() { return mes; } 
	public String getAno() { return ano; }
	public String getDia() { return dia; }

	/**
	 * Concepto nodes read by path through LbsXml; calcTotales sums their Importe.
	 */
	public NodeList getConceptos() { return this.getNodes("/Comprobante/Conceptos/Concepto"); }	
	/**
	 * The UUID is upper-cased before it is returned.
	 */
	public String getUuid() {return this.get("/Comprobante/Complemento/TimbreFiscalDigital/@UUID").toUpperCase(); } 
	public String getFechaTimbrado() {return this.get("/Comprobante/Complemento/TimbreFiscalDigital/@FechaTimbrado"); } 

	//Comprobante
	public String getRfcEmisor() 	{ if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/Emisor/@Rfc"); else return this.get("/Comprobante/Emisor/@rfc"); } 
	public String getRegimen() 	{ return this.get("/Comprobante/Emisor/@RegimenFiscal");	} 
	
	/**
	 * For Version 3.3 and 4.0 these getters read capitalized attribute names; any other version
	 * reads the lowercase names instead. getMoneda and getTipoCambio read the same path in both
	 * branches.
	 */
	public String getRfcReceptor() { if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/Receptor/@Rfc"); else return this.get("/Comprobante/Receptor/@rfc"); } 
	public String getNombreEmisor() { if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/Emisor/@Nombre"); else return this.get("/Comprobante/Emisor/@nombre"); } 
	public String getNombreReceptor() {	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/Receptor/@Nombre"); else return this.get("/Comprobante/Receptor/@nombre"); } 
	
	/**
	 * Serie and Folio are joined with no separator, so Serie A and Folio 15 give A15.
	 */
	public String getFullFolio() { 
		if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) 
			return this.get("/Comprobante/@Serie")+this.get("/Comprobante/@Folio"); 
		else 
			return this.get("/Comprobante/@serie")+this.get("/Comprobante/@folio"); 
	}

	public String getFolio() 		{ if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@Folio"); else return this.get("/Comprobante/@folio"); } 
	public String getSerie() 		{	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@Serie"); else return this.get("/Comprobante/@serie"); } 
	public String getFecha() 	{	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@Fecha"); else return this.get("/Comprobante/@fecha"); }
	public String getMoneda() { if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@Moneda"); else return this.get("/Comprobante/@Moneda"); }
	public String getMonedaP() { return this.get("/Comprobante/Complemento/Pagos/Pago/@MonedaP"); }
	public String getTipoCambio() { if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@TipoCambio"); else return this.get("/Comprobante/@TipoCambio"); }
	/**
	 * Older versions store this as subTotal with a lowercase s.
	 */
	public String getSubtotal() {if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@SubTotal"); else return this.get("/Comprobante/@subTotal"); }
	public String getDescuento() {if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@Descuento"); else return this.get("/Comprobante/@descuento"); }
	public String getTotal() 	{	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@Total"); else return this.get("/Comprobante/@total"); }
	public String getFirstPartDesc() { if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/Conceptos/Concepto[1]/@Descripcion"); else return this.get("/Comprobante/Conceptos/Concepto[1]/@descripcion"); }
	
	public String getTipoComprobante() {if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@TipoDeComprobante"); else return this.get("/Comprobante/@tipoDeComprobante"); }
	
	/**
	 * Older versions store these as formaDePago and metodoDePago.
	 */
	public String getFormaPago() { if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@FormaPago"); else return this.get("/Comprobante/@formaDePago"); }
	public String getMetodoPago() { if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@MetodoPago"); else return this.get("/Comprobante/@metodoDePago"); }
	
	public String getNoCertificado() 	{	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@NoCertificado"); else return this.get("/Comprobante/@noCertificado"); }
	public String getSelloCfd() 	{	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/@Sello"); else return this.get("/Comprobante/@sello"); }
	public String getSelloSat() 	{	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0") ) return this.get("/Comprobante/Complemento/TimbreFiscalDigital/@SelloSAT"); else return this.get("/Comprobante/Complemento/TimbreFiscalDigital/@selloSAT"); }
	public String getNoCertificadoSat() 	{	if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0")) return this.get("/Comprobante/Complemento/TimbreFiscalDigital/@NoCertificadoSAT"); else return this.get("/Comprobante/Complemento/TimbreFiscalDigital/@noCertificadoSAT"); }

	/**
	 * Only 3.3 and 4.0 timbres carry RfcProvCertif; other versions get an empty string.
	 */
	public String getPacRfc() {
		if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0")) return this.get("/Comprobante/Complemento/TimbreFiscalDigital/@RfcProvCertif"); else return "";
	}

	//Impuestos
	public String getTotalImpuestosTrasladados() 	{ return this.get("/Comprobante/Impuestos/@TotalImpuestosTrasladados"); }
	/**
	 * These four totals are what calcTotales adds into Total; the local ones come from the
	 * ImpuestosLocales complement.
	 */
	public String getTotalImpuestosRetenidos() 		{ return this.get("/Comprobante/Impuestos/@TotalImpuestosRetenidos");	}
	public String getTotalImpuestosLocalesTrasladados() {return this.get("/Comprobante/Complemento/ImpuestosLocales/@TotaldeTraslados");	}
	public String getTotalImpuestosLocalesRetenidos() 	{ return this.get("/Comprobante/Complemento/ImpuestosLocales/@TotaldeRetenciones");	}
	
	/**
	 * First Addenda anywhere under the root, or null when there is none.
	 */
	public Node getAddenda() { return nodoComprobante.getElementsByTagName(domainPrefix+"Addenda").item(0); }

	/**
	 * Removes only the first Addenda, and only when it is a direct child of Comprobante; DOM
	 * removeChild throws NOT_FOUND_ERR for a deeper node.
	 */
	public void removeAddenda(){
		if (nodoComprobante.getElementsByTagName(domainPrefix+"Addenda").item(0) != null ){
			nodoComprobante.removeChild(nodoComprobante.getElementsByTagName(domainPrefix+"Addenda").item(0));
		}
	}

	/**
	 * Any previous Addenda is removed first. The argument is then deep-copied into this document
	 * with importNode and appended as the last child, after Complemento. A null argument only
	 * removes.
	 */
	public void setAddenda(Node addenda)  {
		this.removeAddenda();
		if (addenda!=null){
			Node newNode = xmlDoc.importNode(addenda, true); 
			nodoComprobante.appendChild(newNode);
		}
	}

	public Document getDocument() { return this.xmlDoc;  }
	
	/**
	 * True when the CartaPorte complement has a non-empty Version attribute.
	 */
	public Boolean hasCP() { if (this.get("/Comprobante/Complemento/CartaPorte/@Version").isEmpty()) return false; return true;} 

	/**
	 * PrintStream over an in-memory buffer whose byte write overloads do nothing; sellar uses it
	 * to silence standard error. The file name argument is not used.
	 */
	private class NullOutputStream extends PrintStream {
	  public NullOutputStream(String fileName) throws FileNotFoundException {
	    super(new ByteArrayOutputStream());
	  }
	  public void write(byte[] buf) {}
	  public void write(int b) {}
	  public void write(byte[] buf, int off, int len) {}
	}

	/**
	 * Pipe-delimited, as "||Version|UUID|FechaTimbrado|RfcProvCertif|SelloCFD|NoCertificadoSAT||".
	 * Versions other than 3.3 and 4.0 read the lowercase version, selloCFD and noCertificadoSAT
	 * and leave out RfcProvCertif.
	 */
	public String getCadenaTimbre() {

		if (this.getVersion().equals("3.3") || this.getVersion().equals("4.0"))
			return new StringBuilder()
					.append("||")
					.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@Version"))
					.append("|")
					.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@UUID"))
					.append("|")
					.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@FechaTimbrado"))
					.append("|")
					.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@RfcProvCertif"))
					.append("|")
					.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@SelloCFD"))
					.append("|")
					.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@NoCertificadoSAT"))
					.append("||")
					.toString();


		return new StringBuilder()
				.append("||")
				.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@version"))
				.append("|")
				.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@UUID"))
				.append("|")
				.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@FechaTimbrado"))
				.append("|")
				.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@selloCFD"))
				.append("|")
				.append(this.get("/Comprobante/Complemento/TimbreFiscalDigital/@noCertificadoSAT"))
				.append("||")
				.toString();
	}

	/**
	 * Declares the leyendasFisc namespace on the root and appends its schema pair, then adds one
	 * LeyendasFiscales element with one Leyenda per string, each cleaned the way limpiar does.
	 * Repeated calls add more elements and repeat the schema pair. An empty list leaves an empty
	 * LeyendasFiscales.
	 */
	public void addLeyendaFiscal(List<String> leyendas){
		
		nodoComprobante.setAttribute("xmlns:leyendasFisc", "http://www.sat.gob.mx/leyendasFiscales");
		nodoComprobante.setAttribute("xsi:schemaLocation", nodoComprobante.getAttribute("xsi:schemaLocation") +" http://www.sat.gob.mx/leyendasFiscales http://www.sat.gob.mx/sitio_internet/cfd/leyendasFiscales/leyendasFisc.xsd");
		
		Element complemento;
		if (xmlDoc.getElementsByTagName(domainPrefix+"Complemento").getLength() >0)
			complemento = (Element)xmlDoc.getElementsByTagName(domainPrefix+"Complemento").item(0);
			else{
			complemento = xmlDoc.createElement(domainPrefix+"Complemento");
			nodoComprobante.insertBefore(complemento, xmlDoc.getElementsByTagName(domainPrefix+"Addenda").item(0));
			}		
		
		Element elementLeyendasFiscales = xmlDoc.createElement("leyendasFisc:LeyendasFiscales");
		elementLeyendasFiscales.setAttribute("version", "1.0");		

		for (String l : leyendas){
			Element elementLeyenda = xmlDoc.createElement("leyendasFisc:Leyenda");
			elementLeyenda.setAttribute("textoLeyenda", l.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
			elementLeyendasFiscales.appendChild(elementLeyenda);
		}
		
		complemento.appendChild(elementLeyendasFiscales);

	}
	
	/**
	 * Adds a servicioparcial complement. NumPerLicoAut is written as given, while each address
	 * field is cleaned like limpiar and written only when something is left, so null or blank
	 * fields produce no attribute.
	 */
	public void addSpc(String spcNumPerLicoAut,String spcCalle, String spcNoExterior, String spcNoInterior, String spcColonia, String spcLocalidad,
			 							String spcReferencia, String spcMunicipio, String spcEstado, String spcCp){

		nodoComprobante.setAttribute("xmlns:servicioparcial", "http://www.sat.gob.mx/servicioparcialconstruccion");
		nodoComprobante.setAttribute("xsi:schemaLocation", nodoComprobante.getAttribute("xsi:schemaLocation") +" http://www.sat.gob.mx/servicioparcialconstruccion http://www.sat.gob.mx/sitio_internet/cfd/servicioparcialconstruccion/servicioparcialconstruccion.xsd");

		Element complemento;

		if (xmlDoc.getElementsByTagName(domainPrefix+"Complemento").getLength() >0)
			complemento = (Element)xmlDoc.getElementsByTagName(domainPrefix+"Complemento").item(0);
		else{
			complemento = xmlDoc.createElement(domainPrefix+"Complemento");
			nodoComprobante.insertBefore(complemento, xmlDoc.getElementsByTagName(domainPrefix+"Addenda").item(0));
		}

		Element elementParciales = xmlDoc.createElement("servicioparcial:parcialesconstruccion");
		elementParciales.setAttribute("Version", "1.0");
		elementParciales.setAttribute("NumPerLicoAut", spcNumPerLicoAut);
		
		Element elementInmueble = xmlDoc.createElement("servicioparcial:Inmueble");
		
		if(spcCalle != null && !spcCalle.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("Calle",spcCalle.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcNoExterior != null && !spcNoExterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("NoExterior",spcNoExterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcNoInterior != null && !spcNoInterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("NoInterior",spcNoInterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcColonia != null && !spcColonia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("Colonia", spcColonia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcLocalidad != null && !spcLocalidad.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("Localidad", spcLocalidad.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcReferencia != null && !spcReferencia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("Referencia",spcReferencia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcMunicipio != null && !spcMunicipio.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("Municipio", spcMunicipio.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcEstado != null && !spcEstado.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("Estado",spcEstado.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(spcCp != null && !spcCp.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementInmueble.setAttribute("CodigoPostal", spcCp.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
			
		elementParciales.appendChild(elementInmueble);	

		complemento.appendChild(elementParciales);
		
	}
	
	/**
	 * Adds a ComercioExterior 1.1 complement with fixed TipoOperacion, ClaveDePedimento and
	 * Subdivision, an Emisor address with Pais MEX, the Receptor address, and one Mercancia per
	 * Concepto. Address fields follow the addSpc rule: they are cleaned and written only when
	 * non-blank.
	 */
	public void buildCce(String EmpresaCURP, String NumCertificadoOrigen, String NumeroExportadorConfiable, String Incoterm,
			Double TipoCambioUSD, String EmisorCalle, String EmisorNoExterior, String EmisorNoInterior, String EmisorColonia, String  EmisorReferencia, String EmisorMunicipio, String EmisorEstado, String EmisorCp,
			String ReceptorCalle, String ReceptorNoExterior, String ReceptorNoInterior, String ReceptorColonia, String ReceptorLocalidad,
			String ReceptorReferencia, String ReceptorMunicipio, String ReceptorEstado, String ReceptorCp, String ReceptorPais, String FraccionArancelaria){

		nodoComprobante.setAttribute("xmlns:cce11", "http://www.sat.gob.mx/ComercioExterior11");
		nodoComprobante.setAttribute("xsi:schemaLocation", nodoComprobante.getAttribute("xsi:schemaLocation") +" http://www.sat.gob.mx/ComercioExterior11 http://www.sat.gob.mx/sitio_internet/cfd/ComercioExterior11/ComercioExterior11.xsd");

		Element complemento;

		if (xmlDoc.getElementsByTagName(domainPrefix+"Complemento").getLength() >0)
			complemento = (Element)xmlDoc.getElementsByTagName(domainPrefix+"Complemento").item(0);
		else{
			complemento = xmlDoc.createElement(domainPrefix+"Complemento");
			nodoComprobante.insertBefore(complemento, xmlDoc.getElementsByTagName(domainPrefix+"Addenda").item(0));
		}

		Element elementComercioExterior = xmlDoc.createElement("cce11:ComercioExterior");
		elementComercioExterior.setAttribute("Version", "1.1");
		elementComercioExterior.setAttribute("TipoOperacion", "2");
		elementComercioExterior.setAttribute("ClaveDePedimento", "A1");
		// CertificadoOrigen is 1 when NumCertificadoOrigen is non-empty and 0 otherwise. The test
		// uses the raw value, so a string of spaces counts as present and writes an empty
		// NumCertificadoOrigen after cleaning.
		if (NumCertificadoOrigen != null && !NumCertificadoOrigen.isEmpty())
			elementComercioExterior.setAttribute("CertificadoOrigen", "1");
		else
			elementComercioExterior.setAttribute("CertificadoOrigen", "0");
		if (NumCertificadoOrigen != null && !NumCertificadoOrigen.isEmpty())
		elementComercioExterior.setAttribute("NumCertificadoOrigen", NumCertificadoOrigen.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (NumeroExportadorConfiable != null && !NumeroExportadorConfiable.isEmpty())
		elementComercioExterior.setAttribute("NumeroExportadorConfiable", NumeroExportadorConfiable.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		elementComercioExterior.setAttribute("Incoterm", Incoterm);
		elementComercioExterior.setAttribute("Subdivision", "0");

		Element elementCeEmisor = xmlDoc.createElement("cce11:Emisor");
		if (EmpresaCURP != null && !EmpresaCURP.isEmpty())
		elementCeEmisor.setAttribute("Curp", EmpresaCURP);
		elementComercioExterior.appendChild(elementCeEmisor);

		Element elementCeEmisorDir = xmlDoc.createElement("cce11:Domicilio");
		elementCeEmisor.appendChild(elementCeEmisorDir);						
		if(EmisorCalle != null && !EmisorCalle.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("Calle",EmisorCalle.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(EmisorNoExterior != null && !EmisorNoExterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("NumeroExterior",EmisorNoExterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(EmisorNoInterior != null && !EmisorNoInterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("NumeroInterior",EmisorNoInterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(EmisorColonia != null && !EmisorColonia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("Colonia", EmisorColonia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(EmisorReferencia != null && !EmisorReferencia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("Referencia",EmisorReferencia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(EmisorMunicipio != null && !EmisorMunicipio.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("Municipio", EmisorMunicipio.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(EmisorEstado != null && !EmisorEstado.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("Estado",EmisorEstado.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(EmisorCp != null && !EmisorCp.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeEmisorDir.setAttribute("CodigoPostal", EmisorCp.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		elementCeEmisorDir.setAttribute("Pais", "MEX");

		Element elementCeReceptor = xmlDoc.createElement("cce11:Receptor");
		elementComercioExterior.appendChild(elementCeReceptor);

		Element elementCeReceptorDir = xmlDoc.createElement("cce11:Domicilio");
		elementCeReceptor.appendChild(elementCeReceptorDir);						
		if (ReceptorCalle != null && !ReceptorCalle.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("Calle",ReceptorCalle.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorNoExterior != null && !ReceptorNoExterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("NumeroExterior",ReceptorNoExterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorNoInterior != null && !ReceptorNoInterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("NumeroInterior",ReceptorNoInterior.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorColonia != null && !ReceptorColonia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("Colonia", ReceptorColonia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorLocalidad != null && !ReceptorLocalidad.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("Localidad",ReceptorLocalidad.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorReferencia != null && !ReceptorReferencia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("Referencia",ReceptorReferencia.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorMunicipio != null  && !ReceptorMunicipio.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("Municipio",ReceptorMunicipio.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if(ReceptorEstado  != null && !ReceptorEstado.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("Estado",ReceptorEstado.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorCp != null && !ReceptorCp.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("CodigoPostal",ReceptorCp.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
		if (ReceptorPais != null && !ReceptorPais.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim().isEmpty())
			elementCeReceptorDir.setAttribute("Pais",ReceptorPais.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());

		Element elementCemercancias = xmlDoc.createElement("cce11:Mercancias");
		elementComercioExterior.appendChild(elementCemercancias);

		Double totalUSD = 0.0;		

		// Every Mercancia gets the same FraccionArancelaria and UnidadAduana; CantidadAduana is
		// Cantidad formatted to decimales digits.
		NodeList parts = this.getNodes("/Comprobante/Conceptos/Concepto");
		if (parts != null) {
			for(int x=0;x< parts.getLength();x++){
				Element partida = (Element) parts.item(x);

				Element elementCeMercancia = xmlDoc.createElement("cce11:Mercancia");
				elementCemercancias.appendChild(elementCeMercancia);
				elementCeMercancia.setAttribute("NoIdentificacion",partida.getAttribute("NoIdentificacion"));
				elementCeMercancia.setAttribute("FraccionArancelaria", FraccionArancelaria.replaceAll("\n"," ").replaceAll("\r"," ").replaceAll(" +"," ").replaceAll("\\|", "").trim());
				elementCeMercancia.setAttribute("CantidadAduana",cfdiNumFormat.format(new Double(partida.getAttribute("Cantidad"))));
				elementCeMercancia.setAttribute("UnidadAduana","06");
				// When Moneda is not USD, ValorUnitario (pesos) is divided by TipoCambioUSD (pesos
				// per dollar). For example, 25 / 2.5 gives 10.00, and with Cantidad 3 ValorDolares
				// becomes 30.00.
				Double valorUnitarioDolares = this.getMoneda().equals("USD")?new Double(partida.getAttribute("ValorUnitario")):new Double(partida.getAttribute("ValorUnitario"))/TipoCambioUSD;
				elementCeMercancia.setAttribute("ValorUnitarioAduana", cfdiNumFormat.format(valorUnitarioDolares));
				elementCeMercancia.setAttribute("ValorDolares", cfdiNumFormat.format(valorUnitarioDolares * (new Double(partida.getAttribute("Cantidad")))));
				// TotalUSD adds the already formatted ValorDolares values, so it equals the sum of
				// the printed two-decimal amounts rather than of the unrounded products. For
				// example, two items of 0.333 add up to 0.66, not 0.67.
				totalUSD += new Double(elementCeMercancia.getAttribute("ValorDolares"));
			}
		}

		// TipoCambioUSD always gets four decimals, so 17.5 prints as 17.5000.
		DecimalFormat tcUSD = new DecimalFormat("###0.0000");
		elementComercioExterior.setAttribute("TipoCambioUSD", tcUSD.format(TipoCambioUSD));

		elementComercioExterior.setAttribute("TotalUSD", cfdiNumFormat.format(totalUSD));

		complemento.appendChild(elementComercioExterior);

	}

	/**
	 * Finds Emisor by path, so it also works on parsed documents. The value is stored without
	 * limpiarRfc cleaning, and a missing Emisor throws RuntimeException.
	 */
	public void setRfcEmisor(String rfc) {

		Element emisor = this.getElement("/Comprobante/Emisor");
		if (emisor == null)
			throw new RuntimeException("El comprobante no tiene nodo Emisor aun");

		emisor.setAttribute("Rfc", rfc);
	}

	/**
	 * Same lookup-then-write as setRfcEmisor, on Receptor.
	 */
	public void setRfcReceptor(String rfc) {

		Element receptor = this.getElement("/Comprobante/Receptor");
		if (receptor == null)
			throw new RuntimeException("El comprobante no tiene nodo Emisor aun");

		receptor.setAttribute("Rfc", rfc);
	}

	/**
	 * Same lookup as setRfcEmisor, writing RegimenFiscal unchanged.
	 */
	public void setRegimen(String regimen) {

		Element emisor = this.getElement("/Comprobante/Emisor");
		if (emisor == null)
			throw new RuntimeException("El comprobante no tiene nodo Emisor aun");

		emisor.setAttribute("RegimenFiscal", regimen);
	}

	/**
	 * Appends a TimbreFiscalDigital with the current Mexico City time, a random upper-case UUID,
	 * and a fixed certificate number, fixed seals, Version 1.1 and a fixed RfcProvCertif, so
	 * getUuid, getFechaTimbrado and getCadenaTimbre have values to read. The local dformat shadows
	 * the field, so this works even where the field is null. Each call appends another timbre.
	 */
	public void timbrarFake() {
		SimpleDateFormat dformat = (SimpleDateFormat)DateFormat.getDateInstance();
		dformat.setTimeZone(TimeZone.getTimeZone("America/Mexico_City")); 
		dformat.applyPattern("yyyy-MM-dd'T'HH:mm:ss");

		Element complemento;
		if (xmlDoc.getElementsByTagName(domainPrefix+"Complemento").getLength() >0)
			complemento = (Element)xmlDoc.getElementsByTagName(domainPrefix+"Complemento").item(0);
		else{
			complemento = xmlDoc.createElement(domainPrefix+"Complemento");
			nodoComprobante.insertBefore(complemento, xmlDoc.getElementsByTagName(domainPrefix+"Addenda").item(0));
		}

		Element timbre = xmlDoc.createElement("tfd:TimbreFiscalDigital");

		timbre.setAttribute("FechaTimbrado", dformat.format(new Date()));			
		timbre.setAttribute("UUID", UUID.randomUUID().toString().toUpperCase());
		timbre.setAttribute("NoCertificadoSAT", "00000000000000000000");
		timbre.setAttribute("SelloCFD", "xayruyBd8bvW9mZ1qAYbhxqd3A4Qo0955zNhnKwMIqWAD1MpZpT+mLrAtjSIcDkdeJGq0s4TnxEsy6EqtoD7dfPk+SrvvkUH+4Kj6sRj6QsBPW/w2BhpdQwesQ//6hOqqsT3pimT2EZeds9rYx5561rO8e3PVUKumJJl4/TdZP4=");
		timbre.setAttribute("SelloSAT", "tpzWYmIBHKfqU6PUBbK9nva5eMGzXh81TEFlxVgk+/+PYTmzIjRaAGO9BQsxWgb5ewXn1v+DkgBTvu+2dTgdjMgREmbr/bW78B6Vs1uucGABsGeM6JuOA2hLvd1v352H6TMxRRL8+YWhgsU+P8XyfeqEi6whR0X7f1GKGcf4JMw=");

		timbre.setAttribute("Version", "1.1"); 
		timbre.setAttribute("RfcProvCertif", "FEL100622S88"); 
		timbre.setAttribute("xmlns:tfd", "http://www.sat.gob.mx/TimbreFiscalDigital");
		timbre.setAttribute("xsi:schemaLocation", "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigitalv11.xsd");

		complemento.appendChild(timbre);

	}
	
	public void setXsltCadenaPath(String path){ xsltCadenaPath = path; } 
	
	/**
	 * Parses Fecha with the pattern and reformats it three times; both sides use the JVM default
	 * zone, so no shift occurs. DateFormat.parse ignores text after the seconds. A Fecha that does
	 * not match is only printed, leaving ano, mes and dia as they were.
	 */
	protected void parseFecha() {
		SimpleDateFormat dfReader = (SimpleDateFormat)DateFormat.getDateInstance();
		dfReader.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		
		SimpleDateFormat dfWriter = (SimpleDateFormat)DateFormat.getDateInstance();
		
		try {
			
			
			dfWriter.applyPattern("yyyy");
			ano = dfWriter.format(dfReader.parse(this.getFecha()));
			dfWriter.applyPattern("MM");
			mes = dfWriter.format(dfReader.parse(this.getFecha()));
			dfWriter.applyPattern("dd");
			dia = dfWriter.format(dfReader.parse(this.getFecha()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
