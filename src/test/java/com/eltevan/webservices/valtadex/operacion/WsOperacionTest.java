/*
 * Runs WsOperacion against the local operation service. Its address is read from the timbrado.wsdl
 * system property once StandIns.local has run. The tests cover a save, read-back and re-save cycle
 * using LbsJson records and LbsKey keys, a save the server refuses, and a constructor pointed
 * where no service answers.
 */
package com.eltevan.webservices.valtadex.operacion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtadex.LbsJson;
import com.valtadex.db.LbsKey;
import com.valtadex.exceptions.InconsistentDataException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandIns;

/**
 * WsOperacion as the library's user calls it, against the operation stand-in.
 */
class WsOperacionTest {

    private static URI base;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.local();
        // The property must be set by now, since URI.create(null) throws.
        base = URI.create(System.getProperty("timbrado.wsdl"));
    }

    private static String wsdl(String path) {
        // Resolving an absolute path replaces the property's path but keeps its scheme, host and
        // port.
        return base.resolve(path).toString();
    }

    /** A record saved, read back by its key, edited and saved again under the same key. */
    @Test
    void savesAndReadsBack() throws Exception {
        WsOperacion ws = new WsOperacion(wsdl("/operacion?wsdl"), "ancestor", "user", "pass");
        // A fixed millisecond instant lets the date read back be compared with equals.
        Date fecha = new Date(1700000000000L);
        byte[] xml = "<cfdi:Comprobante Total=\"116.00\"/>".getBytes(StandardCharsets.UTF_8);
        // Built with no id. The key that save returns is parsed below to learn the table and id.
        LbsJson factura = new LbsJson("factura", (Long) null).add("folio", "A1").add("fecha", fecha)
                .add("xml", xml).add("total", 116.0);

        String key = ws.save(factura);
        LbsKey lbsKey = new LbsKey(key);
        assertEquals("factura", lbsKey.table);

        // The query is built by concatenating the numeric id taken from the key.
        List<LbsJson> rows = ws.get("select * from factura where id_factura = " + lbsKey.id);
        assertEquals(1, rows.size());
        LbsJson row = rows.get(0);
        assertEquals(lbsKey.toString(), row.getKey().toString());
        assertEquals("A1", row.getString("folio"));
        assertEquals(fecha, row.getDate("fecha"));
        // The cast requires the binary field to come back as byte[], not as text.
        assertArrayEquals(xml, (byte[]) row.get("xml"));
        // total is read as text and parsed, so both 116.0 and 116.00 pass.
        assertEquals(116.0, Double.parseDouble(row.getString("total")));

        row.add("folio", "A2");
        // Saving the row read back must update it in place: the same key comes back, and the
        // unedited fecha survives.
        assertEquals(key, ws.save(row));
        rows = ws.get("select folio, fecha from factura where id_factura = " + lbsKey.id);
        assertEquals("A2", rows.get(0).getString("folio"));
        assertEquals(fecha, rows.get(0).getDate("fecha"));
    }

    /** The server's refusal reaches the caller as InconsistentDataException with its message. */
    @Test
    void refusedSaveIsInconsistentData() {
        // Empty user and password make the server refuse the save.
        WsOperacion ws = new WsOperacion(wsdl("/operacion?wsdl"), "ancestor", "", "");
        InconsistentDataException e = assertThrows(InconsistentDataException.class,
                () -> ws.save(new LbsJson("factura", (Long) null).add("folio", "A3")));
        // The message is also the failure text, so a mismatch shows what the server said.
        assertTrue(e.getMessage().contains("usuario"), e.getMessage());
    }

    /** No service at the address: the constructor says it cannot connect. */
    @Test
    void noServiceCannotConnect() {
        // The path resolves to an address with no service, and the failure must come from the
        // constructor, before any call.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new WsOperacion(wsdl("/ninguno?wsdl"), "ancestor", "user", "pass"));
        assertTrue(e.getMessage().startsWith("Imposible conectar con el servidor"));
    }
}
