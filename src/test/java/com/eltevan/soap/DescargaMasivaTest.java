/*
 * Tests the bulk-download clients end to end. A one-time setup copies a sample CFDI into the cfdis
 * folder of the StandIns data folder and gets a token with the test e.firma, which the request,
 * verify and download tests share. One test chains the four example programs through reflection,
 * feeding each the printed result of the one before, and checks that the zip holds the sample byte
 * for byte. The others cover the retry on a repeated range and the mapping of error codes to
 * ErrorSAT.
 */
package com.eltevan.soap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.eltevan.EjemploAutenticacion;
import com.eltevan.EjemploDescargar;
import com.eltevan.EjemploSolicitud;
import com.eltevan.EjemploVerificar;
import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.SolicitudesAgotadasDePorVida;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIns;

/**
 * The bulk-download clients against the stand-in, with the test e.firma of work/ (RFC
 * AAAA000101AAA) and the sample CFDI of stubs/ (emitted by it on 2019-06-15).
 */
class DescargaMasivaTest {

    static final String RFC = "AAAA000101AAA";
    static final Path MUESTRA = Paths.get("stubs/cfdi-emitido-2019.xml");
    static LbsCrypt fiel;
    static String token;

    @BeforeAll
    static void inicio() throws Exception {
        // The sample is stored under a fixed UUID file name, and the zip test asserts that same
        // entry name, so the two literals must match. REPLACE_EXISTING lets reruns overwrite it.
        Path cfdis = StandIns.local().toPath().resolve("cfdis");
        Files.createDirectories(cfdis);
        Files.copy(MUESTRA, cfdis.resolve("5F3D2A1B-7C4E-4A8B-9D6F-0E1A2B3C4D5E.xml"), StandardCopyOption.REPLACE_EXISTING);
        // Built once and static, so every test reuses the same LbsCrypt and token. crypt reads
        // both files from work/.
        fiel = crypt("key.key", "YOUR_FIEL_PASSWORD", "cer.cer");
        token = new Auth(fiel).getToken();
    }

    static LbsCrypt crypt(String key, String pass, String cer) throws Exception {
        return new LbsCrypt(new FileInputStream("work/" + key), pass, new FileInputStream("work/" + cer));
    }

    /** The four examples, each given what the one before printed, as a user pastes it. */
    @Test
    void losEjemplosDescarganElCfdiEmitido(@TempDir Path tmp) throws Exception {
        // Each step's printed output, trimmed, is exactly the token, request id or package id that
        // the next example needs.
        String tok = ejemplo(EjemploAutenticacion.class);
        String id = ejemplo(EjemploSolicitud.class, "TOKEN", tok);
        String paquete = ejemplo(EjemploVerificar.class, "TOKEN", tok, "ID_SOLICITUD", id);
        Path zip = tmp.resolve("descarga.zip");
        ejemplo(EjemploDescargar.class, "TOKEN", tok, "ID_PAQUETE", paquete, "DEST_FILE_NAME", zip.toString());

        // Only the first entry is checked. The zip lives in a JUnit temp folder.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("5F3D2A1B-7C4E-4A8B-9D6F-0E1A2B3C4D5E.xml", entry.getName());
            assertArrayEquals(Files.readAllBytes(MUESTRA), in.readAllBytes());
        }
    }

    /** Runs an example's main with its constants set, and gives what it printed. */
    static String ejemplo(Class<?> c, String... constantes) throws Exception {
        // The first four slots hold the e.firma path constants that every example gets. constantes
        // must hold name, value pairs, because the loop steps by two and reads todas[i + 1].
        String[] todas = new String[constantes.length + 4];
        System.arraycopy(new String[] { "pathFIELKey", "work/key.key", "pathFIELCer", "work/cer.cer" }, 0, todas, 0, 4);
        System.arraycopy(constantes, 0, todas, 4, constantes.length);
        for (int i = 0; i < todas.length; i += 2) {
            // getDeclaredField plus setAccessible reaches private fields, and set(null, ...) only
            // works for static fields that are not final.
            Field f = c.getDeclaredField(todas[i]);
            f.setAccessible(true);
            f.set(null, todas[i + 1]);
        }
        // System.out is replaced by a buffer and restored in finally even if main throws, so later
        // output is not swallowed.
        PrintStream out = System.out;
        ByteArrayOutputStream impreso = new ByteArrayOutputStream();
        System.setOut(new PrintStream(impreso, true, "UTF-8"));
        try {
            // The cast to Object passes the empty array as main's single argument instead of
            // spreading it as varargs.
            c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the line break that println leaves after the printed value.
        return impreso.toString("UTF-8").trim();
    }

    /**
     * A range already asked for answers 5002: the string overload throws, the date overloads ask
     * again with the seconds moved.
     */
    @Test
    void unRangoRepetidoSeVuelveAPedirMoviendoLosSegundos() throws Exception {
        Solicitud sol = new Solicitud(fiel, token);
        String primera = sol.getEmitidos(RFC, "CFDI", 2018, 5, 0);
        // The string call sits between the two date calls, so the range is already on record when
        // the second date call runs.
        assertThrows(SolicitudesAgotadasDePorVida.class, () -> sol.getEmitidos(RFC, "2018-05-01T00:00:00", "2018-05-31T23:59:59", "CFDI"));
        String segunda = sol.getEmitidos(RFC, "CFDI", 2018, 5, 0);
        assertNotEquals(primera, segunda);

        Solicitud rec = new Solicitud(fiel, token);
        // Same arguments twice on one instance: both calls must succeed and return different ids.
        assertNotEquals(rec.getRecibidos(RFC, "Metadata", 2018, 7, 3), rec.getRecibidos(RFC, "Metadata", 2018, 7, 3));
    }

    /**
     * Each service's error code reaches the caller as ErrorSAT with the service's message; a
     * second call on the same instance is signed as well as the first.
     */
    @Test
    void losCodigosDeErrorSeVuelvenErrorSAT() throws Exception {
        Verificar ver = new Verificar(fiel, token);
        // Two passes on one Verificar: if the reused instance signed the second call differently,
        // the second pass would fail with another exception or message.
        for (int i = 0; i < 2; i++) {
            ErrorSAT e = assertThrows(ErrorSAT.class, () -> ver.verificar("74573aef-10ab-48c2-8cc0-bb01d8a8eadc", RFC));
            assertEquals("No se encontró la solicitud", e.getMessage());
        }
        ErrorSAT e = assertThrows(ErrorSAT.class, () -> new Descargar(fiel, token).descargar(RFC, "E5532449-BAEE-4314-9978-5AC443D8388D_01"));
        assertEquals("No se encontró la información", e.getMessage());
        // An invalid token makes the request service refuse the user.
        e = assertThrows(ErrorSAT.class, () -> new Solicitud(fiel, "YOUR_TOKEN").getEmitidos(RFC, "2016-01-01T00:00:00", "2016-01-31T23:59:59", "CFDI"));
        assertEquals("Usuario No Válido", e.getMessage());
    }
}
