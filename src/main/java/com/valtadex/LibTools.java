package com.valtadex;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valtadex.cfdi.Cfdi;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.myXmlParsingException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * This class includes different tools in order to generate PDF and XML
 * invoices and some other stuff.
 *
 */
public class LibTools
{

    /**
     * Generates an array of bytes corresponding to a PNG file. This takes a
     * string and converts it to QR Code image.
     *
     * @param code Code to be converted to QR
     * @param cx Width in pixels.
     * @param cy Height in pixels.
     *
     * @return an array of bytes corresponding to a PNG file
     * @throws Exception Error while generating QRCode
     */
    public static byte[] generateQRCodeImage(String code, int cx, int cy)
            throws Exception
    {
        // Null or empty text is rejected before the encoder sees it, so every bad argument
        // surfaces as one plain Exception.
        if (code == null || code.length() == 0) {
            throw new Exception("Code unspecified");
        }
        // Both sides must be positive and equal, because only square images are accepted; buildPDF
        // asks for 140 by 140.
        if (cx <= 0 || cy <= 0) {
            throw new Exception("Invalid width: " + cx + " or height " + cy);
        }
        else if (cx != cy) {
            throw new Exception("width " + cx + " and height "
                    + cy + " are not the same");
        }

        QRCodeWriter qrCodeWriter = new QRCodeWriter();

        BitMatrix bitMatrix
                = qrCodeWriter.encode(code, BarcodeFormat.QR_CODE, cx, cy);
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        // The PNG is written to memory only, and nothing touches the disk.
        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);

        return pngOutputStream.toByteArray();
    }

    /**
     * Rounding is half-up on the decimal text of d, so round(2, 2.675) gives 2.68 even though the
     * binary double is slightly below 2.675. A null argument throws NullPointerException on
     * unboxing, and NaN or infinity throw NumberFormatException.
     */
    public static Double round(Integer decs, Double d) {
        BigDecimal bd = BigDecimal.valueOf(d);
        bd = bd.setScale(decs, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }

    /**
     * Compares two rates as a TasaOCuota writes them, with six decimals: true when both round
     * half-up to the same six-decimal value, so equals(0.16, 0.160000001) is true. A null
     * argument throws NullPointerException.
     */
    public static boolean equals(Double a, Double b) {
        return BigDecimal.valueOf(a).setScale(6, RoundingMode.HALF_UP)
                .compareTo(BigDecimal.valueOf(b).setScale(6, RoundingMode.HALF_UP)) == 0;
    }

    /**
     * A Date is an instant with no zone, so the zone only affects the calendar's fields and the
     * returned value equals the current instant.
     */
    public static Date getNow() {
        Calendar cal = Calendar.getInstance(TimeZone
                .getTimeZone("America/Mexico_City"));
        return cal.getTime();
    }

    public static boolean saveSmartPDF(String baseDir, Cfdi cfd)
            throws IOException, myXmlParsingException, JRException,
            InconsistentDataException
    {

        // Output goes to baseDir/year/month/. checkName rejects year or month text that is "." or
        // "..", or that contains a slash or backslash.
        String fullPath = baseDir + "/" + checkName(String.valueOf(cfd.getAno()))
                + "/" + checkName(String.valueOf(cfd.getMes())) + "/";

        // The result of mkdirs is ignored, so a directory that cannot be created only shows up
        // when the file is opened.
        new File(fullPath).mkdirs();

        // TODO tomar en cuenta el posible caso sin folio
        String FileName = checkName(cfd.getSerie() + "-" + cfd.getFolio());

        // The file name is serie-folio, and an existing file with that name is overwritten.
        OutputStream fout = new FileOutputStream(fullPath + "/" + FileName + ".pdf");
        OutputStream bout = new BufferedOutputStream(fout);
        try (OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8")) {

        // Template choice is checked in order: type T, P, N, then hasCP, then the generic
        // template. A type T document with CP therefore uses the T template. Template paths are
        // relative to the working directory.
        if (cfd.getTipoComprobante().toUpperCase().equals("T")) {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos", new File("jaspers/carta_porte_T.jasper")));
        } else if (cfd.getTipoComprobante().toUpperCase().equals("P")) {
            bout.write(buildPDF(cfd, "/Comprobante/Complemento/Pagos/Pago/DoctoRelacionado", new File("jaspers/complemento_pago.jasper"))); // CFDI de pagos
        } else if (cfd.getTipoComprobante().toUpperCase().equals("N")) {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos/Concepto", new File("jaspers/CFDI_nomina.jasper")));
        } else if (cfd.hasCP()) {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos", new File("jaspers/carta_porte_I.jasper"))); // CartaPorte
        } else {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos/Concepto", new File("jaspers/cfdi.jasper")));
        }

        // Closing the writer also closes bout and fout, which flushes the buffered PDF bytes; it
        // is closed also when buildPDF throws.
        out.flush();
        }

        return true;
    }

    /**
     * This is the same as saveSmartPDF, but it writes straight into baseDir with no year or month
     * folders and no mkdirs, so the directory must already exist.
     */
    public static boolean savePDF(String baseDir, Cfdi cfd)
            throws IOException, myXmlParsingException, JRException,
            InconsistentDataException
    {

        //TODO tomar en cuenta el posible caso sin folio
        String FileName = checkName(cfd.getSerie() + "-" + cfd.getFolio());

        OutputStream fout = new FileOutputStream(baseDir + "/" + FileName + ".pdf");
        OutputStream bout = new BufferedOutputStream(fout);
        try (OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8")) {

        if (cfd.getTipoComprobante().toUpperCase().equals("T")) {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos", new File("jaspers/carta_porte_T.jasper")));
        } else if (cfd.getTipoComprobante().toUpperCase().equals("P")) {
            bout.write(buildPDF(cfd, "/Comprobante/Complemento/Pagos/Pago/DoctoRelacionado", new File("jaspers/complemento_pago.jasper")));
        } else if (cfd.getTipoComprobante().toUpperCase().equals("N")) {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos/Concepto", new File("jaspers/CFDI_nomina.jasper")));
        } else if (cfd.hasCP()) {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos", new File("jaspers/carta_porte_I.jasper")));
        } else {
            bout.write(buildPDF(cfd, "/Comprobante/Conceptos/Concepto", new File("jaspers/cfdi.jasper")));
        }
        out.flush();
        }

        return true;
    }

    public static boolean saveSmartXML(String baseDir, Cfdi cfd)
            throws IOException, myXmlParsingException
    {

        String fullPath = baseDir + "/" + checkName(String.valueOf(cfd.getAno()))
                + "/" + checkName(String.valueOf(cfd.getMes())) + "/";

        new File(fullPath).mkdirs();

        //TODO tomar en cuenta el posible caso sin folio
        String FileName = checkName(cfd.getSerie() + "-" + cfd.getFolio());

        OutputStream fout = new FileOutputStream(fullPath + "/" + FileName + ".xml");
        OutputStream bout = new BufferedOutputStream(fout);
        OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8");
        // The XML text is encoded as UTF-8 and written through bout, and the writer is only used
        // to flush and close the chain.
        bout.write(cfd.toString().getBytes("UTF8"));

        out.flush();
        out.close();

        return true;
    }

    public static boolean saveXML(String baseDir, Cfdi cfd)
            throws IOException, myXmlParsingException
    {

        //TODO tomar en cuenta el posible caso sin folio
        String FileName = checkName(cfd.getSerie() + "-" + cfd.getFolio());

        OutputStream fout = new FileOutputStream(baseDir + "/" + FileName + ".xml");
        OutputStream bout = new BufferedOutputStream(fout);
        OutputStreamWriter out = new OutputStreamWriter(bout, "UTF8");
        bout.write(cfd.toString().getBytes("UTF8"));

        out.flush();
        out.close();

        return true;
    }

    /**
     * A null name throws NullPointerException. Any name other than "." or ".." and free of slashes
     * passes unchanged.
     */
    private static String checkName(String name) throws IOException {
        if (name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new IOException("Invalid file name: " + name);
        }
        return name;
    }

    /**
     * Generates a PDF based on a compiled Jasper template file.
     *
     * @param cfd An instance of the Cfdi object.
     * @return a byte array corresponding to the PDF file.
     */
    public static byte[] buildPDF(Cfdi cfd, String exp, File formato)
            throws JRException, InconsistentDataException
    {

        // A buffer to put the file into
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();

        // Each node matched by exp becomes one record of the report.
        JRXmlDataSource source
                = new JRXmlDataSource(cfd.xmlDoc, exp);

        // Load the compiled template file
        JasperReport report = (JasperReport) JRLoader.loadObject(formato);

        // Prepare parameters
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Parameter names must match those declared in the compiled template.
        params.put("Cadena", cfd.getCadenaTimbre());

        // Logo, QR code and amount in words are optional, because a failure leaves the parameter
        // unset and the report still fills.
        try {
            params.put("Logo", LbsCrypt.getFileBytes("logo.png"));
        } catch (Exception e) {
        }

        // The total is zero-padded to ten integer and six decimal digits, so 86000.5 becomes
        // "0000086000.500000".
        NumberFormat qrformatter = new DecimalFormat("0000000000.000000");
        // QRCode
        try {
            // fe is the last eight characters of the seal. A shorter or null seal throws, the
            // exception is caught, and the report is built without a QR code.
            byte[] QRCode = generateQRCodeImage("https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?id="
                    + cfd.getUuid()
                    + "&re=" + cfd.getRfcEmisor()
                    + "&rr=" + cfd.getRfcReceptor()
                    + "&tt=" + qrformatter.format(new Double(cfd.getTotal()))
                    + "&fe=" + cfd.getSelloCfd().substring(cfd.getSelloCfd().length() - 8)
                    + "", 140, 140);
            params.put("QrCode", QRCode);
        } catch (Exception e) {

        }
        try {
            params.put("ImporteLetra", new NumberToLetterConverter().Num2Text(new Double(cfd.getTotal()), cfd.getMoneda()));
        } catch (Exception e) {
        }

        // Map the jasper against the template and parameters
        JasperPrint jPrint = JasperFillManager.fillReport(report, params, source);

        //Write PDF report to the Buffer
        try {
            // An export error reaches the caller, rather than empty or partial bytes.
            JasperExportManager.exportReportToPdfStream(jPrint, outputstream);
        } catch (Exception e) {
            throw new JRException(e);
        }

        return outputstream.toByteArray();
    }
}
