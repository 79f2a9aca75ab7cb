/*
 * Runs from the command line in one of four modes chosen by the arguments. With none it builds,
 * seals and stamps a sample invoice; -t seals and stamps the XML named by the second argument; -c
 * asks the web service to cancel a saved CFDI; -parser polls a folder without end, stamping each
 * XML file it finds. Keys, paths and passwords come from a Configuracion text file, preferring one
 * named after the issuer's RFC. Stamped results go through LibTools as a PDF and an XML, flat or
 * under year and month folders.
 */
package com.valtadex;

import com.valtadex.cfdi.Cfdi;
import com.valtadex.cfdi.CfdiTools;
import com.valtadex.cfdi.ImpuestoCfdi;
import com.valtadex.cfdi.LbsXml;
import com.valtadex.cfdi.PartidaCfdi;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.cfdi.v33.CfdiI33;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.myXmlParsingException;
import com.valtadex.webservice.operation.WS;
import com.valtadex.webservice.operation.WSService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Main
{
    /**
     * Lets importXml see the -noSmartSave flag; it stays empty in demo mode, so contains checks
     * there return false.
     */
    private static List<String> lstArgs = new ArrayList<>();
    /**
     * Set only in -parser mode; importXml and SysTray read folder and log paths from it, so they
     * need it set first.
     */
    public static Configuracion parserConf;

    public static void main(String[] args)
            throws myXmlParsingException, Exception
    {
        // Sets the commons-logging simple logger's default level to fatal; it must run before
        // libraries create their loggers.
        System.getProperties().put("org.apache.commons.logging.simplelog.defaultlog", "fatal");
        if (args.length == 0) {
            doDemo();
        } else {
            lstArgs = Arrays.asList(args);
            // Flags are found with contains, so they may sit anywhere, but -t wins over -c and -c
            // over -parser, and unmatched arguments do nothing. The path is still read from
            // args[1], as in -t factura.xml.
            if (lstArgs.contains("-t")) { // Sellar y timbrar
                File file = new File(args[1]);
                FileInputStream fis = new FileInputStream(file);
                Cfdi33 xmlFact = new Cfdi33(fis);
                Configuracion conf = null;
                try {
                    // Only a missing issuer file falls back to config.txt; other failures
                    // propagate.
                    conf = new Configuracion(xmlFact.getRfcEmisor() + ".txt");
                } catch (FileNotFoundException e) {
                    conf = new Configuracion("config.txt");
                }

                LbsCrypt crypt = new LbsCrypt(
                        new FileInputStream(conf.getRutaKEY()),
                        conf.getPassKey(),
                        new FileInputStream(conf.getRutaCER())
                );
                // The value returned by timbrar replaces cfdi, so the saves below use the stamped
                // document.
                Cfdi cfdi = new Cfdi33(xmlFact.toString().getBytes("UTF-8"));
                cfdi.sellar(crypt, false);
                cfdi = CfdiTools.timbrar(conf.getPassTimbrado(), cfdi);

                // Flat saves need the configured folders to exist; the smart ones create
                // year/month subfolders. The PDF goes first, so an error there leaves no XML.
                if (lstArgs.contains("-noSmartSave")) {
                    LibTools.savePDF(conf.getRutaPDF(), cfdi);
                    LibTools.saveXML(conf.getRutaXML(), cfdi);
                } else {
                    LibTools.saveSmartPDF(conf.getRutaPDF(), cfdi);
                    LibTools.saveSmartXML(conf.getRutaXML(), cfdi);
                }
                // factura.xml gives factura.xml.uuid; a write error is only printed, and finally
                // closes the writer either way.
                if (lstArgs.contains("-saveUuid")) {
                    String uuid = cfdi.getUuid();
                    BufferedWriter output = null;
                    try {
                        File f = new File(args[1] + ".uuid");
                        output = new BufferedWriter(new FileWriter(f));
                        output.write(uuid);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                    }
                }
                // Fin sellar y timbrar
            } else if (lstArgs.contains("-c")) {

                // Exactly four arguments are accepted: the flag, the file name, then the year and
                // month folders that saveSmartXML uses, so -c A-1.xml with year and month opens
                // rutaXML/year/month/A-1.xml.
                if (args.length < 4) {
                    throw new RuntimeException("Numero de parametros incorrecto");
                } else if (args.length > 4) {
                    Configuracion conf = new Configuracion("config.txt");
                    LbsCrypt crypt = new LbsCrypt(
                            new FileInputStream(conf.getRutaKEY()),
                            conf.getPassKey(),
                            new FileInputStream(conf.getRutaCER())
                    );

                    throw new RuntimeException("Numero de parametros incorrecto");
                }

                Configuracion conf = new Configuracion("config.txt");
                FileInputStream fis = new FileInputStream(
                                                    new File(conf.getRutaXML() +
                                                             "/" +
                                                             args[2] + 
                                                             "/" +
                                                             args[3] +
                                                             "/" +
                                                             args[1]));
                LbsXml xml = new LbsXml(fis);
                LbsCrypt crypt = new LbsCrypt(
                        new FileInputStream(conf.getRutaKEY()),
                        conf.getPassKey(),
                        new FileInputStream(conf.getRutaCER())
                );

                // The stamping service checks that the request comes from the issuer: the CSD
                // certificate and a signature over the UUID with its key go with the CFDI's data.
                String uuid = xml.get("/Comprobante/Complemento/TimbreFiscalDigital/@UUID");
                // The service's reply is only printed to standard output.
                WS ws = new WSService().getWSPort();
                System.out.println(ws.cancelar(conf.getPassTimbrado(),
                        xml.get("/Comprobante/Emisor/@Rfc"),
                        xml.get("/Comprobante/Receptor/@Rfc"),
                        uuid,
                        xml.get("/Comprobante/@Total"),
                        LbsCrypt.getFileBytes(conf.getRutaCER()),
                        crypt.sellarCfdi33(uuid.getBytes("UTF-8"))));

            } else if (lstArgs.contains("-parser")) {
                // The tray icon gives the loop below a way to stop through its Cerrar item.
                parserConf = new Configuracion("parser_config.txt");
                File path = new File(parserConf.get("rutaArchivos"));
                SysTray tray = new SysTray();

                while (true) {
                    File[] files = path.listFiles();
                    // listFiles returns null when the folder is missing or unreadable; that pass
                    // is skipped and retried after the sleep.
                    if (files != null) {
                        for (File f : files) {
                            try {
                                // Matching is case-sensitive on the name's ending, so a .XML file
                                // is skipped; files are handled one at a time on this thread.
                                if (!f.isDirectory() && f.getName().endsWith("xml")) {
                                    importXml(f.getPath());
                                }
                            } catch (Exception | myXmlParsingException e) {
                                e.printStackTrace();
                                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(parserConf.get("rutaLog"), true)));
                                out.println("****************" + new Date() + " (" + (f != null ? f.getName() : "") + ")********************");
                                out.println(e.getMessage());
                                out.close();

                                File fRename = new File(parserConf.get("rutaErrores"));
                                fRename.mkdirs();
                                fRename = new File(parserConf.get("rutaErrores") + "/" + f.getName());
                                f.renameTo(fRename);
                            }
                        }
                    }

                    try {
                        // Scans are ten seconds apart; an interrupt is printed and the loop goes
                        // on.
                        Thread.sleep(10000);
                    } catch (java.lang.InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Builds a sample invoice of three one-unit items, each with IVA transferred at rate 0.16,
     * seals it with CSD files from the working directory, stamps it and saves it flat into the
     * current folder. Errors inside the try are only printed.
     */
    private static void doDemo()
            throws InconsistentDataException
    {
        Cfdi33 cfdi = new CfdiI33();
        try {
            cfdi.setCondicionesDePago("Contado");
            cfdi.setEmisor("Empresa S.A. de C.V.", "AAA010101AAA", "601");
            cfdi.setFecha(new Date());
            cfdi.setFolio("1234");
            cfdi.setFormaPago("01");
            cfdi.setLugarExpedicion("14100");
            cfdi.setMetodoPago("PUE");
            cfdi.setMoneda("MXN");
            cfdi.setReceptor("Publico en general", "XAXX010101000", "G01");
            cfdi.setTipoCambio(1.0);

            PartidaCfdi partida = new PartidaCfdi(1.0, "PZA", "H87", "0001", "26101766", "Regulador", 70360.9585, 0.0);
            // The tax amount is 0.16 times the same base: if getImpTot returned 70360.9585 it
            // would be 11257.75336.
            partida.agregarImpuestoTrasladado(partida.getImpTot(), ImpuestoCfdi.IVA, ImpuestoCfdi.TASA, 0.16, 0.16 * partida.getImpTot());
            cfdi.agregarPartida(partida);

            partida = new PartidaCfdi(1.0, "PZA", "H87", "0002", "26101766", "Regulador", 2126.6630, 0.0);
            partida.agregarImpuestoTrasladado(partida.getImpTot(), ImpuestoCfdi.IVA, ImpuestoCfdi.TASA, 0.16, 0.16 * partida.getImpTot());
            cfdi.agregarPartida(partida);

            partida = new PartidaCfdi(1.0, "PZA", "H87", "0003", "26101766", "Regulador", 2412.38350, 0.0);
            partida.agregarImpuestoTrasladado(partida.getImpTot(), ImpuestoCfdi.IVA, ImpuestoCfdi.TASA, 0.16, 0.16 * partida.getImpTot());
            cfdi.agregarPartida(partida);

            // Suponiendo que existen archivos de pruena
            LbsCrypt crypt = new LbsCrypt(new FileInputStream("CSD01_AAA010101AAA.key"), "12345678a", new FileInputStream("CSD01_AAA010101AAA.cer"));
            cfdi.sellar(crypt);

            Cfdi cfdiTimbrado = CfdiTools.timbrar("TIMBRADO_PASSWORD", cfdi);

            LibTools.saveXML(".", cfdiTimbrado);
            LibTools.savePDF(".", cfdiTimbrado);
        } catch (myXmlParsingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads, seals if needed, stamps and saves one polled file, then moves it into rutaProcesados.
     * Any exception leaves the file in place for main's loop, which logs it and moves it to
     * rutaErrores.
     */
    private static void importXml(String file)
            throws myXmlParsingException, Exception
    {
        Cfdi33 cfdi = new Cfdi33(file);
        if (cfdi == null) {
            return;
        }

        Configuracion rfcConf = null;

        try {
            rfcConf = new Configuracion(cfdi.getRfcEmisor() + ".txt");
        } catch (FileNotFoundException e) {
            rfcConf = new Configuracion("config.txt");
        }

        // A document that already carries a seal goes to timbrar as it is.
        if (cfdi.getSelloCfd() == null || cfdi.getSelloCfd().isEmpty()) {
            // Suponiendo que existen archivos de pruena
            LbsCrypt crypt = new LbsCrypt(
                    new FileInputStream(rfcConf.getRutaKEY()),
                    rfcConf.getPassKey(),
                    new FileInputStream(rfcConf.getRutaCER())
            );
            cfdi.sellar(crypt, false);
        }

        Cfdi cfdiTimbrado = CfdiTools.timbrar(rfcConf.getPassTimbrado(), cfdi);

        if(lstArgs.contains("-noSmartSave")) {
            LibTools.savePDF(rfcConf.getRutaPDF(), cfdiTimbrado);
            LibTools.saveXML(rfcConf.getRutaXML(), cfdiTimbrado);
        } else {
            LibTools.saveSmartPDF(rfcConf.getRutaPDF(), cfdiTimbrado);
            LibTools.saveSmartXML(rfcConf.getRutaXML(), cfdiTimbrado);
        }

        // The move comes only after both saves succeed.
        File f = new File(file);
        File fRename = new File(parserConf.get("rutaProcesados"));
        fRename.mkdirs();
        fRename = new File(parserConf.get("rutaProcesados") + "/" + f.getName());
        f.renameTo(fRename);
    }
}
