/*
 * Requests, polls, downloads and imports the CFDI documents and their metadata for one RFC and one
 * day through the com.eltevan.soap services, and keeps the request's progress in DB. The expected
 * order is solicitar, or building from a stored Solicitud that already holds both request ids,
 * then verificar until it returns true, then descargar or actualizar. verificar fills
 * idsDescargaCfdi and idsDescargaMeta with package ids. The worker thread started by descargar or
 * actualizar downloads those packages as zip files. descargar parses the metadata into a map keyed
 * by UUID and imports each CFDI as an XML file, a JasperReports PDF and a database row; actualizar
 * only passes the parsed metadata to db.actualizar.
 */
package com.valtadex;

import com.eltevan.soap.Auth;
import com.eltevan.soap.Descargar;
import com.eltevan.soap.RespuestaVerificar;
import com.eltevan.soap.Verificar;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.myXmlParsingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.security.cert.CertificateException;

import lbs.xml.core.DB;
import lbs.xml.core.Empresa;
import lbs.xml.core.MainWindow;
import lbs.xml.core.Solicitud;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.w3c.dom.DOMException;

/**
 * Each instance serves one request row, identified by id, and opens its own DB for the RFC; the
 * worker thread closes that DB when it ends.
 */
public class Downloader 
{
	/**
	 * solicitar compares tipo with these values using equals; a tipo that is neither EMITIDOS nor
	 * RECIBIDOS takes the metadata-only branch, as ESTATUS does.
	 */
	public static String EMITIDOS = "Emitidos";  
	public static String RECIBIDOS = "Recibidos";  
	public static String ESTATUS = "Estatus";
	
	/**
	 * Key of the request row, passed to DB.actualizarSolicitud and DB.deleteSolicitudById.
	 */
	String id;
	DB db;
	/**
	 * The date parts stay strings: solicitar parses them to Integer, and the worker thread passes
	 * them unchanged to db.updateBlackList.
	 */
	String rfc , tipo, year, month, day, name ;
	
	
	
	public String getTipo() 
	{
		return tipo;
	}

	public String getName() 
	{
		return name;
	}





	/**
	 * The same crypt is handed to Auth, Solicitud, Verificar and Descargar.
	 */
	LbsCrypt crypt;
	
	
	/**
	 * Request ids returned by solicitar or read from a stored Solicitud; verificar checks their
	 * status.
	 */
	String idCFDI = null;
	String idMeta = null;
	
	
	/**
	 * Written by verificar and read by the worker thread of descargar or actualizar.
	 */
	List<String> idsDescargaCfdi = new ArrayList<String>();
	List<String> idsDescargaMeta = new ArrayList<String>();
	/**
	 * Volatile because the worker thread writes these flags while other threads read them through
	 * isDescargando and isFinalizado.
	 */
	private volatile boolean descargando=false;
	private volatile boolean finalizado=false;
	
	
	
	
	
	/**
	 * This constructor does not assign crypt, and idCFDI and idMeta start null, so solicitar has
	 * to run before verificar.
	 */
	public Downloader(String id ,String rfc , LbsCrypt crypt, String tipo, String year, String month, String day) 
	{
		 this.id=id;
		 this.rfc=rfc;
		 this.tipo=tipo;
		 this.year=year;
		 this.month=month;
		 this.day=day;
		 this.db= new DB(rfc);
		 // With day "D", month "M", year "Y", rfc "R" and tipo "Emitidos", name becomes "D/M/Y R
		 // Emitidos"; it appears in console and tray messages.
		 this.name=day+"/"+month+"/"+year+" "+rfc+" "+tipo;
	}
	
	
	/**
	 * Rebuilds a stored request, request ids included, so polling can resume without calling
	 * solicitar again.
	 */
	public Downloader(Solicitud s) throws InconsistentDataException 
	{
		 this.id=s.getId();
		 this.rfc=s.getRfc();
		 this.tipo=s.getType();
		 this.year=s.getYear();
		 this.month=s.getMonth();
		 this.day=s.getDay();
		 this.idCFDI=s.getIdCFDI();
		 this.idMeta=s.getIdMeta();
		 this.db= new DB(s.getRfc());
		 this.name=day+"/"+month+"/"+year+" "+rfc+" "+tipo;
		 
		 // When several companies share the RFC, the last match supplies crypt; when none matches,
		 // crypt stays null.
		 for (Empresa e : MainWindow.empresas)
		 {
				if (e.getRfc().equals(rfc)) 
				{
					this.crypt= e.getCrypt();
				}
		 }
		 
	}
	    

	/**
	 * Logs in, sends two requests for the day and stores both returned ids on the request row;
	 * every failure is rethrown as ErrorSAT.
	 */
	public void solicitar() throws ErrorSAT
	{
		
		Auth auth=null;
		com.eltevan.soap.Solicitud sol = null;
		
		try 
		{
			auth = new Auth(crypt);
		} 
		catch (Exception e) 
		{
              throw new ErrorSAT(e);
		}
		
		   
				String token;
				try 
				{
					token = auth.getToken();
					sol = new com.eltevan.soap.Solicitud(crypt, token);
					
					// RECIBIDOS and EMITIDOS each ask for CFDI plus Metadata for one direction;
					// any other tipo asks for Metadata in both directions.
					if (tipo.equals(RECIBIDOS)) 
					   {	
						// new Integer throws NumberFormatException for a non-numeric year, month
						// or day; the catch below turns that into ErrorSAT.
						idCFDI = sol.getRecibidos(rfc, "CFDI",new Integer(year) , new Integer(month), new Integer(day));
						idMeta =  sol.getRecibidos(rfc, "Metadata", new Integer(year) , new Integer(month), new Integer(day));
						
						
					    } 
					   else
					    if(tipo.equals(EMITIDOS))
						   {
						    idCFDI = sol.getEmitidos(rfc, "CFDI",new Integer(year) , new Integer(month), new Integer(day));
						    idMeta =  sol.getEmitidos(rfc, "Metadata", new Integer(year) , new Integer(month), new Integer(day));
							
						   }
					    else
						   {
						    // In this branch idCFDI holds the request for issued metadata and
						    // idMeta the request for received metadata.
						    idCFDI = (new com.eltevan.soap.Solicitud(crypt, token)).getEmitidos(rfc, "Metadata", new Integer(year), new Integer(month)  , new Integer(day));
						    idMeta =  (new com.eltevan.soap.Solicitud(crypt, token)).getRecibidos(rfc, "Metadata", new Integer(year) , new Integer(month), new Integer(day)) ;
						   }
					// This runs only after both requests succeed, so the row is never given a
					// single id.
					DB.actualizarSolicitud(id,idCFDI, idMeta);
				} 
				catch (Exception e) 
				{
					throw new ErrorSAT(e);
				} 
				

				
			
		
	}

	/**
	 * Returns true only when both the CFDI request and the metadata request have reached
	 * STATUS_LISTO or beyond. Ready package ids replace those in idsDescargaCfdi and
	 * idsDescargaMeta. A failed log-in or verification call gives false, as not ready yet.
	 */
	public Boolean verificar()
	{
		// Starts true; each request that is not ready turns it false.
		Boolean downloadedResult = true;
		Verificar ver = null;

		try 
		{
			Auth auth = new Auth(crypt);
			String token = auth.getToken();
			ver = new Verificar(crypt,token);
		} 
		catch (DOMException | GeneralSecurityException | IOException | CertificateException | ErrorSAT e1) 
		{

			e1.printStackTrace();
			return false;
		}

		RespuestaVerificar respuesta = null;
		try 
		{
			// The CFDI request is checked first; if this call fails, the method returns false
			// without checking the metadata request.
			respuesta = ver.verificar(idCFDI, rfc);
		} 
		catch (IOException | InvalidKeyException | DOMException
				| NoSuchAlgorithmException | SignatureException | ErrorSAT e1) 
		{
			e1.printStackTrace();
			return false;
		}

		// STATUS_LISTO or any higher state counts as ready, and the package ids replace the
		// earlier ones, so a later poll adds none twice. Anything lower makes the method return false.
		if (respuesta.estadoSolicitud >= RespuestaVerificar.STATUS_LISTO) 
		{
			idsDescargaCfdi.clear();
			for (String id : respuesta.ids) 
			{
				idsDescargaCfdi.add(id);
			}
		} 
		else 
		{
			downloadedResult = false;
		}

		respuesta = null;

		try 
		{
			// The metadata request is checked even when the CFDI request is not ready, so its
			// package ids are refreshed on the same poll.
			respuesta = ver.verificar(idMeta, rfc);
		}
		catch (IOException | InvalidKeyException | DOMException
				| NoSuchAlgorithmException | SignatureException | ErrorSAT e1) 
		{

			e1.printStackTrace();
			return false;
		}
		if (respuesta.estadoSolicitud >= RespuestaVerificar.STATUS_LISTO) 
		{
			idsDescargaMeta.clear();
			for (String id : respuesta.ids) 
			{
				idsDescargaMeta.add(id);
			}
		} 
		else 
		{
			downloadedResult = false;
		}
	      return downloadedResult;
	}

	/**
	 * Marks the request as "Descargando" and does the rest on a new thread, so it returns before
	 * anything is downloaded. isFinalizado turns true when the thread ends, unless the log-in fails:
	 * then the request is marked "Error SAT" and isDescargando turns false again.
	 */
	public void descargar()
	{
		// Set before the thread starts, so a caller sees the download as running as soon as this
		// method returns.
		descargando=true;
		DB.actualizarSolicitud(id, "Descargando");
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				
				// Both lists must hold ids; otherwise nothing is downloaded and the cleanup at the
				// end still deletes the request.
				if(idsDescargaCfdi.size()>0 && idsDescargaMeta.size()>0)
						{
						Descargar desc = null;
						Auth auth;
						try
						{
							auth = new Auth(crypt);
						
								String token = auth.getToken(); 
								desc = new Descargar(crypt, token);
								
								
						}
						 catch (DOMException
								| GeneralSecurityException
								| IOException
								| CertificateException | ErrorSAT e) 
						{
					         
							e.printStackTrace();
							// Nothing can be downloaded without a log-in: the request stays for a
							// later verificar and download.
							DB.actualizarSolicitud(id, "Error SAT");
							descargando=false;
							return;
						}
						
						
					    
						// Metadata keyed by UUID; a later line with the same UUID replaces the
						// earlier one.
						HashMap<String, CfdiMeta> metaMap= new HashMap<String, CfdiMeta>();
						byte[] data;
						try 
						{
							System.out.println("Descargando " + Downloader.this.name + " metadata... ");
							for ( String s : idsDescargaMeta) 
							{
								// A failure in any package download leaves this loop through the
								// outer catch, but the CFDI download below still runs with the
								// metadata gathered so far.
								data = desc.descargar(rfc, s);
								List<byte[]> metas = new ArrayList<byte[]>();
								// One 1024-byte buffer is reused for every read of every zip
								// entry.
								byte[] dataUnziped = new byte[1024];
								java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data));
								java.util.zip.ZipEntry entry;
								try 
								{
									// Each zip entry is read to its end into its own byte array,
									// so one entry becomes one element of metas.
									while ((entry = zis.getNextEntry()) != null)
									{
										int count = 0;
										java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream(1024);
										while ((count = zis.read(dataUnziped, 0, 1024)) != -1) 
										{
											result.write(dataUnziped, 0, count);
										}
										
										metas.add(result.toByteArray());
										
										try 
										{
										   // meta.txt in the working directory is rewritten for
										   // each entry, so only the last entry's contents remain.
										   OutputStream os = new java.io.FileOutputStream(new File("meta.txt"));
										   os.write(result.toByteArray());
										   os.close();
										} 
										catch (Exception e) 
										{
											System.out.println("Exception: " + Downloader.this.name + " " + e);
										}
									}
									
									zis.close();
								
								} 
								catch (IOException e) 
								{
								
									e.printStackTrace();
								}
								
							
							    for (byte[] c : metas) 
							    {
								  Boolean isHeader=true;
								  String header=null;
								  Scanner sc = new Scanner(new ByteArrayInputStream(c));
								  // Records are split on CRLF: the first token is the header, and
								  // every later token becomes a CfdiMeta built with that header.
								  sc.useDelimiter("\r\n");
									
								  while (sc.hasNext()) 
								  {
									if (isHeader) 
									{
										header= sc.next();
										isHeader = false;
										 
									} 
									else 
									{
										// Stray "\n" characters are removed before the record is
										// parsed.
										CfdiMeta meta = new CfdiMeta( sc.next().replace("\n", ""),header);
										metaMap.put(meta.uuid,meta);
								    }
								   
								 }
								  sc.close();
								}
								
								
							
								
							}
						} 
						catch (InvalidKeyException
								| DOMException
								| NoSuchAlgorithmException
								| SignatureException
								| IOException | ErrorSAT e) 
						{
							
							e.printStackTrace();
						}
						
						
						
					    

						
					
						try 
						{
						    List<byte[]> cfdis = new ArrayList<byte[]>();

							System.out.println("Descargando " + Downloader.this.name + " cfdi's... ");
							// All CFDI packages are unzipped into memory before any document is
							// imported.
							for ( String s : idsDescargaCfdi) 
							{
								data = desc.descargar(rfc, s);
								byte[] dataUnziped = new byte[1024];
								java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data));
								java.util.zip.ZipEntry entry;
								try 
								{
									while ((entry = zis.getNextEntry()) != null)
									{
										int count = 0;
										java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream(1024);
										while ((count = zis.read(dataUnziped, 0, 1024)) != -1) 
										{
											result.write(dataUnziped, 0, count);
										}
										
										cfdis.add(result.toByteArray());
										
									}
									
									zis.close();
								
								} 
								catch (IOException e) 
								{
								
									e.printStackTrace();
								}
								
							    
								
							}
							// The row is marked "Importando" only after every package has been
							// downloaded.
							DB.actualizarSolicitud(id, "Importando");
							System.out.println("Importando " + Downloader.this.name + " " + cfdis.size()  + " CFDI's" );

							for (byte[] c : cfdis) 
							{
								try {
									// The XML is parsed here only to get its UUID, upper-cased to
									// match the metadata keys; meta is null when no metadata line
									// matches. A parse error skips that one document, but an
									// IOException from importCfdi reaches the outer catch and
									// stops the remaining imports.
									Cfdi33 xml = new Cfdi33(c);
									importCfdi(c, metaMap.get(xml.getUuid().toUpperCase())) ;
								} 
								catch (myXmlParsingException | JRException
										| InconsistentDataException e) {
									
									e.printStackTrace();
								}
							    
							}
						} 
						catch (InvalidKeyException
								| DOMException
								| NoSuchAlgorithmException
								| SignatureException
								| IOException | ErrorSAT e) 
						{
							
							e.printStackTrace();
						}
				 }
				else
				{ 
					System.out.println("No se encontraron documentos " + Downloader.this.name );
					
				}
				// The cleanup runs whether or not documents were found, and it closes db, so this
				// instance cannot import again.
				DB.deleteSolicitudById(id);
				db.updateBlackList(year,month,day);
				db.close(); 
				// descargando stays true after a full run; completion is signalled only by
				// finalizado.
				finalizado=true;
				MainWindow.sysTray.msg("Descarga " +  name +  " finalizada.");
			}
			
		});
		t.start();
	}
	
	
	
    
	
	public void actualizar() 
	{ 
		// Same steps as descargar, but the documents are used only to update stored metadata.
		descargando=true;
		DB.actualizarSolicitud(id, "Descargando");
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				
				// Unlike descargar, one non-empty list is enough to start downloading.
				if(idsDescargaCfdi.size()>0 || idsDescargaMeta.size()>0)
						{
	                	Descargar desc = null;
						Auth auth;
						try 
						{
							auth = new Auth(crypt);
						
								String token = auth.getToken();
								desc = new Descargar(crypt, token);
								
								
						} 
						catch (DOMException
								| GeneralSecurityException
								| IOException
								| CertificateException | ErrorSAT e) 
						{
					         
							e.printStackTrace();
							DB.actualizarSolicitud(id, "Error SAT");
							descargando=false;
							return;
						}
						
						
					    
						HashMap<String, CfdiMeta> metaMap= new HashMap<String, CfdiMeta>();
						byte[] data;
						try 
						{
							System.out.println("Descargando " + Downloader.this.name + " metadata... ");
							for ( String s : idsDescargaMeta) 
							{
								data = desc.descargar(rfc, s);
								List<byte[]> metas = new ArrayList<byte[]>();
								byte[] dataUnziped = new byte[1024];
								java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data));
								java.util.zip.ZipEntry entry;
								try 
								{
									while ((entry = zis.getNextEntry()) != null)
									{
										int count = 0;
										java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream(1024);
										while ((count = zis.read(dataUnziped, 0, 1024)) != -1) 
										{
											result.write(dataUnziped, 0, count);
										}
										
										metas.add(result.toByteArray());
										
										try 
										{
										   OutputStream os = new java.io.FileOutputStream(new File("meta.txt"));
										   os.write(result.toByteArray());
										   os.close();
										} 
										catch (Exception e) 
										{
											System.out.println("Exception: " + Downloader.this.name + " " + e);
										}
									}
									
									zis.close();
								
								} 
								catch (IOException e) 
								{
								
									e.printStackTrace();
								}
								
							
							    for (byte[] c : metas) 
							    {
								  Boolean isHeader=true;
								  String header=null;
								  Scanner sc = new Scanner(new ByteArrayInputStream(c));
								  sc.useDelimiter("\r\n");
									
								  while (sc.hasNext()) 
								  {
									if (isHeader) 
									{
										header= sc.next();
										isHeader = false;
										 
									} 
									else 
									{
										CfdiMeta meta = new CfdiMeta( sc.next().replace("\n", ""),header);
										metaMap.put(meta.uuid,meta);
								    }
								   
								 }
								  sc.close();
								}
								
								
							
								
							}
						} 
						catch (InvalidKeyException
								| DOMException
								| NoSuchAlgorithmException
								| SignatureException
								| IOException | ErrorSAT e) 
						{
							
							e.printStackTrace();
						}
						
						
						
					    

						
					
						try 
						{
							

							System.out.println("Descargando " + Downloader.this.name + " metadata... ");
							// Packages from idsDescargaCfdi are parsed as metadata too, the same
							// as in the else branch of solicitar, where idCFDI holds a metadata
							// request.
							for ( String s : idsDescargaCfdi) 
							{
								data = desc.descargar(rfc, s);
								List<byte[]> metas = new ArrayList<byte[]>();
								byte[] dataUnziped = new byte[1024];
								java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(data));
								java.util.zip.ZipEntry entry;
								try 
								{
									while ((entry = zis.getNextEntry()) != null)
									{
										int count = 0;
										java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream(1024);
										while ((count = zis.read(dataUnziped, 0, 1024)) != -1) 
										{
											result.write(dataUnziped, 0, count);
										}
										
										metas.add(result.toByteArray());
										
										try 
										{
										   OutputStream os = new java.io.FileOutputStream(new File("meta.txt"));
										   os.write(result.toByteArray());
										   os.close();
										} 
										catch (Exception e) 
										{
											System.out.println("Exception: " + Downloader.this.name + " " + e);
										}
									}
									
									zis.close();
								
								} 
								catch (IOException e) 
								{
								
									e.printStackTrace();
								}
								
							
							    for (byte[] c : metas) 
							    {
								  Boolean isHeader=true;
								  String header=null;
								  Scanner sc = new Scanner(new ByteArrayInputStream(c));
								  sc.useDelimiter("\r\n");
									
								  while (sc.hasNext()) 
								  {
									if (isHeader) 
									{
										header= sc.next();
										isHeader = false;
										 
									} 
									else 
									{
										CfdiMeta meta = new CfdiMeta( sc.next().replace("\n", ""),header);
										metaMap.put(meta.uuid,meta);
								    }
								   
								 }
								  sc.close();
								}
								
								
							
								
							}
						} 
						catch (InvalidKeyException
								| DOMException
								| NoSuchAlgorithmException
								| SignatureException
								| IOException | ErrorSAT e) 
						{
							
							e.printStackTrace();
						}
						
						
						
					    
					
						// Each parsed metadata record goes to db.actualizar; no XML is saved and
						// no PDF is built.
						for (Map.Entry<String,CfdiMeta> entry : metaMap.entrySet())
						{
							
							db.actualizar(entry.getValue());
						}
				}
				else
				{ 
					System.out.println("No se encontraron documentos " + Downloader.this.name );
					
				}
				DB.deleteSolicitudById(id);
				db.updateBlackList(year,month,day);
				db.close(); 
				finalizado=true;
				MainWindow.sysTray.msg("Descarga " +  name +  " finalizada.");
			}
			
		});
		t.start();
	}
	
	
	
    
	
	/**
	 * Stores one CFDI as an XML file, a PDF and a database row, unless its UUID is already
	 * recorded.
	 */
	private void importCfdi(byte[] cfdi, CfdiMeta meta) throws myXmlParsingException, IOException, JRException, InconsistentDataException 
	{
		
		Cfdi33 xml = new Cfdi33(cfdi);
		// A UUID that already exists is skipped, so repeated downloads do not duplicate files or
		// rows.
		if (!db.exists(xml.getUuid())) 
		{
		  // The counterpart is the issuer when rfc is the receiver, and the receiver otherwise.
		  // For example, with rfc "R1", issuer "R2" and receiver "R1", the counterpart is "R2" and
		  // the folder is "Recibidos". When rfc is both issuer and receiver, the counterpart is
		  // rfc itself and the folder is "Emitidos".
		  String pathXml = xml.saveSmartByRfc(rfc, rfc.equals( xml.getRfcReceptor() ) ? xml.getRfcEmisor() : xml.getRfcReceptor() ,rfc.equals(xml.getRfcEmisor())? "Emitidos":"Recibidos", xml.getTipoComprobante());
		  String pathPdf = buildPdf(xml , rfc.equals( xml.getRfcReceptor() ) ? xml.getRfcEmisor() : xml.getRfcReceptor() );
		  db.agregarCfdi(meta, xml, pathXml, pathPdf);
		} 
		
		 
	}
	
	private String buildPdf(Cfdi33 cfdi , String rfcContraparte) throws JRException, InconsistentDataException, IOException 
	{
	
		java.io.ByteArrayOutputStream outputstream = new java.io.ByteArrayOutputStream(); 
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The template is picked by the upper-cased document type: type "i" loads
		// "/lbs/xml/core/I.jasper" from the classpath.
		JasperReport report = (JasperReport)JRLoader.loadObject(MainWindow.class.getResource("/lbs/xml/core/" + cfdi.getTipoComprobante().toUpperCase() + ".jasper"));    
		JRXmlDataSource source = null;
		
		try 
		{
			params.put("Cadena", cfdi.getCadenaTimbre() );
			// Type "P" fills one report row per related document of each payment; every other type
			// fills one row per concept.
			if(cfdi.getTipoComprobante().toUpperCase().equals("P"))
			{
				source = new JRXmlDataSource(cfdi.getDocument(), "/Comprobante/Complemento/Pagos/Pago/DoctoRelacionado");
			}
			else
			{
				source = new JRXmlDataSource(cfdi.getDocument(), "/Comprobante/Conceptos/Concepto"); 
			}
		} 
		catch (Exception e) 
		{
			// Any failure while reading the seal string or building the data source is reported as
			// a document that cannot be rendered.
			throw new InconsistentDataException("No se puede construir un PDF de este documento");	
		}
		
		
		
		 // Pads the total to ten integer digits and six decimals, so 1234.5 becomes
		 // "0000001234.500000".
		 NumberFormat qrformatter=new DecimalFormat("0000000000.000000");
		 try 
		 {
		    // A 140x140 QR code is built from the UUID, both RFCs, the formatted total and the
		    // last eight characters of the seal. Any failure is ignored, and the report is then
		    // filled without a QrCode parameter.
		    byte[] qrCode=LibTools.generateQRCodeImage("https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?id=" + cfdi.getUuid() 
		    + "&re=" + cfdi.getRfcEmisor() 
		    + "&rr=" + cfdi.getRfcReceptor() 
		    + "&tt=" + qrformatter.format(new Double(cfdi.getTotal())) 
		    + "&fe=" + cfdi.getSelloCfd().substring(cfdi.getSelloCfd().length() - 8)
		      ,140, 140);
		       params.put("QrCode", qrCode);
		 }
		 catch(Exception e)
		 {
		 }
		
	    try 
	    {
		   // The total is written out in words in the document's currency; if that fails,
		   // ImporteLetra is simply absent.
		   params.put("ImporteLetra", new NumberToLetterConverter().Num2Text(new Double(cfdi.getTotal()) , cfdi.getMoneda()));
		 }
	    catch(Exception e)
	    {
		}
		    
		
		JasperPrint jPrint = JasperFillManager.fillReport(report, params,source);
		
		try 
		{
		  JasperExportManager.exportReportToPdfStream(jPrint, outputstream);
		} 
		catch (Exception e) 
		{
       // Every export failure is reported with this logo-format message, whatever caused it.
       throw new InconsistentDataException("El formato del logotipo es invalido");	
		}
		
		byte[] result = outputstream.toByteArray(); 
       
		// rfc is the root folder, and the direction is chosen as in importCfdi.
		return saveSmartByRfc(result,rfc, cfdi.getAno(), cfdi.getMes(), rfcContraparte ,cfdi.getUuid(), rfc.equals(cfdi.getRfcEmisor())? "Emitidos":"Recibidos", cfdi.getTipoComprobante());
	}
	
	/**
	 * Here path is the owner's RFC and rfcContraparte is the counterpart. For example path "R1", ano "A", mes
	 * "M", origen "Recibidos", tipoDocto "I", rfcContraparte "R2" and uuid "U" write
	 * "R1/A/M/Recibidos/I/R2/U.pdf".
	 */
	private String saveSmartByRfc(byte[] dataArray, String path, String ano, String mes, String rfcContraparte , String uuid, String  origen, String tipoDocto) throws IOException 
	{
		
		// mkdirs creates any missing folders of the path and does nothing for folders that already
		// exist.
		String fullpath = path + "/" + ano + "/" + mes + "/" + origen + "/" + tipoDocto + "/" + rfcContraparte;
	    new java.io.File(fullpath).mkdirs();
	    
	    String FileName = uuid+".pdf"; 
       
        // An existing PDF with the same UUID in this folder is overwritten.
        java.io.OutputStream fout= new java.io.FileOutputStream (fullpath+"/"+FileName);
        fout.write(dataArray);
        fout.flush();
        fout.close();
        return fullpath+"/"+FileName;
	}
	
	
	public String getIdCFDI() 
	{
		return idCFDI;
	}
	
	public void setIdCFDI(String idCFDI) 
	{
		this.idCFDI = idCFDI;
	}
	public String getIdMeta() 
	{
		return idMeta;
	}
	public void setIdMeta(String idMeta) 
	{
		this.idMeta = idMeta;
	}
	
	public String getId() 
	{
		return id;
	}
	
	public void setId(String id) 
	{
		this.id = id;
	}

	
	
	public boolean isDescargando() 
	{
		return descargando;
	}
	
	public boolean isFinalizado()
	{
		return finalizado;
	}
	
	
}
