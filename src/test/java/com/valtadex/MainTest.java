/*
 * Runs Main as a separate java process in a JUnit temp folder filled from work/, with its output
 * sent to salida.txt. It then checks the files Main leaves: stamped XML, PDFs, the saved UUID, a
 * cancel marker in the StandIns data folder, and the parser's processed and error folders. The
 * data folder is fetched once per class, while each test gets a fresh dir. Two tests instead call
 * Configuracion and CfdiTools.timbrar in-process.
 */
package com.valtadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtadex.cfdi.CfdiTools;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.exceptions.InconsistentDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/**
 * Main run as its users run it: in a subprocess, in a copy of work/, against the stamping
 * stand-in.
 */
class MainTest {

    private static File data;

    @TempDir
    Path dir;

    @BeforeAll
    static void standIns() throws IOException {
        // The folder where the local services keep what they receive. Tests look there for stamped
        // and cancelled CFDIs by UUID.
        data = StandIns.local();
    }

    /** The working folder: the files of work/ that Main reads. */
    private void workFolder() throws IOException {
        // Main reads these from its working directory, so every test that starts Main calls this
        // first. work/jaspers must exist, or listFiles gives null.
        for (String name : new String[] {"3.3.xslt", "4.0.xslt", "CSD01_AAA010101AAA.key",
                "CSD01_AAA010101AAA.cer", "config.txt", "parser_config.txt", "Gear.png", "factura.xml"}) {
            Files.copy(Path.of("work", name), dir.resolve(name));
        }
        Files.createDirectories(dir.resolve("jaspers"));
        for (File f : new File("work/jaspers").listFiles()) {
            Files.copy(f.toPath(), dir.resolve("jaspers").resolve(f.getName()));
        }
    }

    private Process start(List<String> prefix, String... args) throws IOException {
        // prefix wraps the java command, as xvfb-run does for the parser test. An empty prefix
        // also makes the child headless, and a non-empty one gives it a display.
        List<String> cmd = new ArrayList<>(prefix);
        cmd.addAll(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-XX:TieredStopAtLevel=1", // short runs: starts in half the time
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Djava.awt.headless=" + prefix.isEmpty(),
                "-Dtimbrado.wsdl=" + System.getProperty("timbrado.wsdl"),
                "com.valtadex.Main"));
        cmd.addAll(Arrays.asList(args));
        // The child runs in the temp folder. stdout and stderr both go to salida.txt, which each
        // start overwrites.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("salida.txt").toFile()).start();
    }

    /** Runs Main to its end; returns its exit code and keeps its output in {@link #output}. */
    private int run(String... args) throws Exception {
        Process p = start(List.of(), args);
        // A hung child fails the test after 90 seconds. The file is read only after exit, when it
        // is complete.
        assertTrue(p.waitFor(90, TimeUnit.SECONDS), "Main no terminó");
        output = Files.readString(dir.resolve("salida.txt"));
        return p.exitValue();
    }

    private String output;

    private String read(String path) throws IOException {
        return Files.readString(dir.resolve(path), StandardCharsets.UTF_8);
    }

    private static String uuid(String xml) {
        // A UUID has 36 characters. The match ' UUID="' is 7 long, so the value spans i+7 to i+43,
        // and the leading space keeps it from matching attributes that merely end in UUID.
        int i = xml.indexOf(" UUID=\"");
        assertTrue(i > 0, "sin TimbreFiscalDigital: " + xml);
        return xml.substring(i + 7, i + 43);
    }

    private void assertPdf(String path) throws IOException {
        byte[] pdf = Files.readAllBytes(dir.resolve(path));
        // A PDF starts with the five bytes %PDF-, and the 1000-byte floor rejects a nearly empty
        // file.
        assertTrue(pdf.length > 1000 && new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"), path);
    }

    @Test
    void demoSellaTimbraYGuardaXmlYPdfEnLaCarpetaDeTrabajo() throws Exception {
        workFolder();
        // With no arguments Main runs its demo, writing -1234.xml and -1234.pdf straight into the
        // working folder.
        assertEquals(0, run());
        String xml = read("-1234.xml");
        assertTrue(xml.contains("tfd:TimbreFiscalDigital") && xml.contains("Rfc=\"AAA010101AAA\""), xml);
        assertTrue(new File(data, "cfdis/" + uuid(xml) + ".xml").isFile());
        assertPdf("-1234.pdf");
    }

    @Test
    void timbraEnCarpetasDeAnoYMesGuardaElUuidYCancela() throws Exception {
        workFolder();
        // output is the failure text, so a non-zero exit shows what Main printed. -saveUuid makes
        // Main write factura.xml.uuid.
        assertEquals(0, run("-t", "factura.xml", "-saveUuid"), output);
        // With the default settings, the XML and PDF go into year and month folders under xml/ and
        // pdf/.
        String xml = read("xml/2025/06/A-101.xml");
        String uuid = uuid(xml);
        assertTrue(xml.contains("SelloSAT=") && xml.contains("RfcProvCertif="), xml);
        assertEquals(uuid, read("factura.xml.uuid"));
        assertPdf("pdf/2025/06/A-101.pdf");

        // -c <file> <year> <month> cancels the XML saved under rutaXML/<year>/<month>/.
        assertEquals(0, run("-c", "A-101.xml", "2025", "06"), output);
        // Cancelling also leaves a .cancelado file named by the UUID in the data folder.
        assertTrue(output.contains("Cancelado " + uuid), output);
        assertTrue(new File(data, "cfdis/" + uuid + ".cancelado").isFile());

        // A wrong argument count keeps its error, with fewer and with more arguments.
        for (String[] args : new String[][] {{"-c", "A-101.xml", "2025"}, {"-c", "A-101.xml", "2025", "06", "x"}}) {
            assertNotEquals(0, run(args));
            assertTrue(output.contains("Numero de parametros incorrecto"), output);
        }
    }

    @Test
    void elArchivoDelRfcEmisorVaAntesQueConfigYNoSmartSaveNoCreaCarpetas() throws Exception {
        workFolder();
        Files.createDirectories(dir.resolve("emisor/xml"));
        Files.createDirectories(dir.resolve("emisor/pdf"));
        // A file named after the issuer's RFC. It copies config.txt with only the XML and PDF
        // paths changed, so outputs landing under emisor/ prove it was read instead of config.txt.
        Files.writeString(dir.resolve("AAA010101AAA.txt"), read("config.txt")
                .replace("rutaXML=xml", "rutaXML=emisor/xml").replace("rutaPDF=pdf", "rutaPDF=emisor/pdf"));
        // With -noSmartSave and without -saveUuid, files go straight into the configured folders,
        // so neither xml/ nor a .uuid file may appear.
        assertEquals(0, run("-t", "factura.xml", "-noSmartSave"), output);
        // Called only for its assertion that a TimbreFiscalDigital is present.
        uuid(read("emisor/xml/A-101.xml"));
        assertPdf("emisor/pdf/A-101.pdf");
        assertFalse(Files.exists(dir.resolve("xml")) || Files.exists(dir.resolve("factura.xml.uuid")));
    }

    /** A setting's value may hold '=', as a password ending in '=' does. */
    @Test
    void valorConSignoIgual() throws Exception {
        Files.writeString(dir.resolve("c.txt"), "passKey=12345678a=\n");
        // The line splits at the first '=' only, so everything after it, including a trailing '=',
        // is the value.
        assertEquals("12345678a=", new Configuracion(dir.resolve("c.txt").toString()).getPassKey());
    }

    /** -parser shows a tray icon: it runs under Xvfb with trayer as the tray. */
    @Test
    void parserTimbraLoBuenoYApartaLoMalo() throws Exception {
        workFolder();
        Files.createDirectories(dir.resolve("entrada"));
        Files.move(dir.resolve("factura.xml"), dir.resolve("entrada/factura.xml"));
        // An unclosed Comprobante must end up in errores/, while the good file goes to
        // procesados/.
        Files.writeString(dir.resolve("entrada/malo.xml"), "<cfdi:Comprobante Version=\"3.3\">");
        // xvfb-run -a picks a free display. sh starts trayer as the tray, waits a second, then
        // execs the java command given as its positional arguments, with the trailing sh filling
        // $0.
        Process p = start(List.of("xvfb-run", "-a", "sh", "-c", "trayer & sleep 1; exec \"$@\"", "sh"), "-parser");
        try {
            // Polls every 500 ms for at most 240 rounds, about two minutes, and fails early if
            // Main has exited.
            for (int i = 0; i < 240 && !(Files.exists(dir.resolve("procesados/factura.xml"))
                    && Files.exists(dir.resolve("errores/malo.xml"))); i++) {
                assertTrue(p.isAlive(), () -> "Main terminó: " + readQuietly("salida.txt"));
                Thread.sleep(500);
            }
        } finally {
            // Descendants are destroyed first, because destroying only p could leave Xvfb, trayer
            // or the java child running.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
        assertTrue(Files.exists(dir.resolve("procesados/factura.xml")), readQuietly("salida.txt"));
        uuid(read("xml/2025/06/A-101.xml"));
        assertPdf("pdf/2025/06/A-101.pdf");
        assertTrue(Files.exists(dir.resolve("errores/malo.xml")));
        // The bad file must be moved, not copied.
        assertFalse(Files.exists(dir.resolve("entrada/malo.xml")));
        // The parser log names the failing file in parentheses.
        assertTrue(read("parser.log").contains("(malo.xml)"), read("parser.log"));
    }

    private String readQuietly(String path) {
        try {
            return read(path);
        } catch (IOException e) {
            // Used only to build failure messages, so a missing file gives empty text instead of a
            // second exception.
            return "";
        }
    }

    /** The stamping service answers "Error..." and CfdiTools.timbrar turns it into the exception. */
    @Test
    void sinContrasenaOConUnSelloQueNoVerificaNoSeTimbra() throws Throwable {
        Cfdi33 cfdi = new Cfdi33(Files.readAllBytes(Path.of("work/factura.xml")));
        cfdi.setXsltCadenaPath("work/");
        // Seals with the test CSD from work/, using the XSLT files there to build the original
        // string.
        cfdi.sellar(new LbsCrypt(new FileInputStream("work/CSD01_AAA010101AAA.key"), "12345678a",
                new FileInputStream("work/CSD01_AAA010101AAA.cer")), false);

        // An empty password: the service answers with text starting Error, which timbrar raises as
        // InconsistentDataException.
        InconsistentDataException e = assertThrows(InconsistentDataException.class, () -> CfdiTools.timbrar("", cfdi));
        assertTrue(e.getMessage().startsWith("Error"), e.getMessage());

        // Changing the total after sealing makes the seal stop matching the content, so the
        // service rejects it with a message about the sello.
        cfdi.setTotal(1.0);
        e = assertThrows(InconsistentDataException.class, () -> CfdiTools.timbrar("TIMBRADO_PASSWORD", cfdi));
        assertTrue(e.getMessage().startsWith("Error") && e.getMessage().contains("sello"), e.getMessage());
    }
}
