/*
 * Tests helpers that need no server: amounts written in Spanish words, LbsJson conversion to XML
 * and back, SAT number formatting and catalogue lookups, and the QR code of a stamped CFDI. The QR
 * test writes a PNG into a JUnit temp folder. It then decodes the image with ZXing and compares
 * the encoded text field by field.
 */
package com.valtadex;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valtadex.cfdi.CfdiTools;
import com.valtadex.cfdi.SatTools;
import com.valtadex.cfdi.v33.CfdiI33;
import com.valtadex.db.LbsKey;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibToolsTest {

    @Test
    void importeConLetra() {
        NumberToLetterConverter c = new NumberToLetterConverter();
        // 86884.899 gives 90 cents, so the fraction is rounded to two places rather than
        // truncated.
        assertEquals("OCHENTA Y SEIS MIL OCHOCIENTOS OCHENTA Y CUATRO PESOS 90/100 M.N.", c.Num2Text(86884.899, "MXN"));
        // One reads UN, not UNO. A lone hundred is CIEN, and below, 1900 starts with MIL without
        // UN.
        assertEquals("UN PESO 00/100 M.N.", c.Num2Text(1.0, "MXN"));
        assertEquals("CIEN PESOS 00/100 M.N.", c.Num2Text(100.0, "MXN"));
        // USD gives DOLARES and the USD suffix instead of PESOS and M.N. 121 reads CIENTO VEINTIUN
        // before the currency.
        assertEquals("CIENTO VEINTIUN DOLARES 05/100 USD", c.Num2Text(121.05, "USD"));
        assertEquals("UN MILLON QUINIENTOS MIL SETECIENTOS PESOS 00/100 M.N.", c.Num2Text(1500700.0, "MXN"));
        assertEquals("MIL NOVECIENTOS PESOS 00/100 M.N.", c.Num2Text(1900.0, "MXN"));
    }

    @Test
    void lbsJsonAXmlYDeVuelta() {
        Date fecha = new Date(1700000000000L);
        LbsJson json = new LbsJson("clientes", 42L).add("rfc", "AAA010101AAA").add("alta", fecha)
                .add("logo", new byte[] {1, 2, 3}).add("saldo", 10.5);
        List<LbsJson> back = LbsJson.parseFromXml(json.getAsXml());

        assertEquals(1, back.size());
        LbsJson r = back.get(0);
        // The key prints as table(id), and LbsKey parses that form back into the id.
        assertEquals("clientes(42)", r.getKey().toString());
        assertEquals(42L, new LbsKey(r.getKey().toString()).getId());
        assertEquals("AAA010101AAA", r.getString("rfc"));
        assertEquals(fecha, r.getDate("alta"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) r.get("logo"));
        // A double comes back as its string form.
        assertEquals("10.5", r.getString("saldo"));
    }

    /** A new record from a form: its id key is there, empty or "null". */
    @Test
    void lbsJsonConIdVacio() {
        assertNull(new LbsJson("{\"id_clientes\":\"\",\"rfc\":\"AAA010101AAA\"}", "clientes").id);
        // Here the id key is plain id with the text null. Both spellings must give no id, even
        // after a pass through XML.
        LbsJson nuevo = new LbsJson("{\"id\":\"null\",\"rfc\":\"AAA010101AAA\"}", "clientes");
        LbsJson r = LbsJson.parseFromXml(nuevo.getAsXml()).get(0);
        assertNull(r.id);
        assertEquals("AAA010101AAA", r.getString("rfc"));
    }

    /** Child records come back as records; malformed XML is an error, not an empty list. */
    @Test
    void lbsJsonConHijosYXmlMalFormado() {
        // A JSON array of objects becomes a child list that getList returns as records.
        LbsJson factura = new LbsJson("{\"folio\":\"A1\",\"partidas\":[{\"clave\":\"X1\"},{\"clave\":\"X2\"}]}", "factura");
        List<LbsJson> partidas = LbsJson.parseFromXml(factura.getAsXml()).get(0).getList("partidas");
        assertEquals(2, partidas.size());
        assertEquals("X2", partidas.get(1).getString("clave"));
        // An unclosed document must throw instead of yielding a partial list.
        assertThrows(RuntimeException.class, () -> LbsJson.parseFromXml("<Data><factura>"));
    }

    @Test
    void satToolsFormatosYCatalogos() {
        SatTools sat = new SatTools();
        assertEquals("$1,234.50", sat.Money("1234.5"));
        assertEquals("1,234.50", sat.TwoDec("1234.5"));
        // Non-numeric input gives an empty string instead of an exception.
        assertEquals("", sat.Money("abc"));
        assertEquals("", sat.Tasa0("10", "1"));
        // parseSat maps a catalogue name and a code to text. Tax 002 is IVA, and a use code keeps
        // its code in front of the description.
        assertEquals("IVA", sat.parseSat("IMPUESTO", "002"));
        assertEquals("G03 Gastos en general", sat.parseSat("USO", "G03"));
        // Without a catalog connection the look-up gives the code back.
        assertEquals("H87", sat.getClaveSAT("catalogos", "unidades", "H87"));
    }

    @Test
    void codigoQrDelComprobante(@TempDir Path tmp) throws Exception {
        CfdiI33 cfdi = new CfdiI33();
        cfdi.setEmisor("Empresa", "AAA010101AAA", "601");
        cfdi.setReceptor("Cliente", "XAXX010101000", "G01");
        cfdi.setTotal(1234.5);
        cfdi.nodoComprobante.setAttribute("Sello", "SELLO0123456789ABCDEFGH");
        // Before timbrarFake there is no stamp, and saveCBB must refuse to draw the code.
        assertThrows(RuntimeException.class, () -> CfdiTools.saveCBB(tmp.resolve("x.png").toString(), cfdi));

        cfdi.timbrarFake();
        File png = tmp.resolve("cbb.png").toFile();
        CfdiTools.saveCBB(png.getPath(), cfdi);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(png))))).getText();
        // fe holds the last eight characters of the Sello. tt pads the total to ten integer and
        // six decimal digits, so 1234.5 becomes 0000001234.500000.
        assertEquals("https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?id=" + cfdi.getUuid()
                + "&re=AAA010101AAA&rr=XAXX010101000&tt=0000001234.500000&fe=ABCDEFGH", text);
        assertThrows(Exception.class, () -> LibTools.generateQRCodeImage("x", 100, 120));
    }
}
