/*
 * Formats numeric strings as money or two-decimal text and turns SAT catalogue codes into readable
 * labels. Labels come either from fixed in-code tables (parseSat) or from catalogue tables read
 * through a connection obtained from SqlService for the given database name. Each lookup method
 * opens its own connection, runs one parameterized query, and returns the code followed by the
 * first matching name. It falls back to the bare code when no row matches or anything fails. The
 * class holds no state, so the methods are independent and can be called in any order.
 */
package com.valtadex.cfdi;

import com.valtadex.db.SqlService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;

/**
 * Has no fields; every method works only from its arguments, and the lookups also use the
 * database.
 */
public class SatTools {
    
    /**
     * Shows the base amount only when there is no VAT base. Example: base "1234.5" with baseIva
     * null gives "$1,234.50". Any non-empty baseIva gives "" whatever the base.
     */
    public String Tasa0(String base,String baseIva){
        // The pattern forces at least one integer digit and exactly two decimals, with the dollar
        // sign as a literal prefix; grouping and decimal symbols come from the default locale, and
        // rounding is DecimalFormat's default half-even.
        DecimalFormat formatter = new DecimalFormat( "$###,###,##0.00" ); 
        if (baseIva == null || baseIva.isEmpty()){
            try {
                // A base that is null or not a number makes the Double parse throw, and the catch
                // turns that into an empty string rather than an error; a negative value such as
                // "-5" comes out as "-$5.00".
                return formatter.format(new Double(base));
            } catch (Exception e) {
                return "";
            }
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Same money format as Tasa0 but with no VAT condition. Example: "99" gives "$99.00"; null,
     * empty or unparseable input gives "".
     */
    public String Money(String data){
        DecimalFormat formatter = new DecimalFormat( "$###,###,##0.00" ); 
        if (data != null && !data.isEmpty()){
            try {
                return formatter.format(new Double(data));
            } catch (Exception e) {
                return "";
            }
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Like Money but without the dollar sign. Example: "1500" gives "1,500.00".
     */
    public String TwoDec(String data){
        DecimalFormat formatter = new DecimalFormat( "###,###,##0.00" ); 
        if (data != null && !data.isEmpty()){
            try {
                return formatter.format(new Double(data));
            } catch (Exception e) {
                return "";
            }
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Maps a catalogue kind and code to a label by exact, case-sensitive string comparison. A
     * known kind with an unknown code falls out of its block, matches no later kind, and ends at
     * the final return of the code unchanged. A null tipo throws NullPointerException at the first
     * equals, and so does a null clave once its kind matches.
     */
    public String parseSat(String tipo,String clave) {
        // Tax codes map to bare abbreviations without the code, unlike most other kinds; an
        // unknown tax code is returned directly from this block.
        if (tipo.equals("IMPUESTO")){
            if (clave.equals("001"))
                return "ISR";
            else if (clave.equals("002"))
                return "IVA";
            else if (clave.equals("003"))
                return "IEPS";
            else
                return clave;
        }
        
        // Use labels keep the code as a prefix, e.g. "G03" gives "G03 Gastos en general".
        if (tipo.equals("USO")){
            if (clave.equals("G01"))
                return "G01 Adquisicion de mercancias";
            else if (clave.equals("G02"))
                return "G02 Devoluciones, descuentos o bonificaciones";
            else if (clave.equals("G03"))
                return "G03 Gastos en general";
            else if (clave.equals("I01"))
                return "I01 Construcciones";
            else if (clave.equals("I02"))
                return "I02 Mobilario y equipo de oficina por inversiones";
            else if (clave.equals("I03"))
                return "I03 Equipo de transporte";
            else if (clave.equals("I04"))
                return "I04 Equipo de computo y accesorios";
            else if (clave.equals("I05"))
                return "I05 Dados, troqueles, moldes, matrices y herramental";
            else if (clave.equals("I06"))
                return "I06 Comunicaciones telefonicas";
            else if (clave.equals("I07"))
                return "I07 Comunicaciones satelitales";
            else if (clave.equals("I08"))
                return "I08 Otra maquinaria y equipo";
            else if (clave.equals("D01"))
                return "D01 Honorarios medicos, dentales y gastos hospitalarios.";
            else if (clave.equals("D02"))
                return "D02 Gastos medicos por incapacidad o discapacidad";
            else if (clave.equals("D03"))
                return "D03 Gastos funerales.";
            else if (clave.equals("D04"))
                return "D04 Donativos.";
            else if (clave.equals("D05"))
                return "D05 Intereses reales efectivamente pagados por creditos hipotecarios (casa habitacion).";
            else if (clave.equals("D06"))
                return "D06 Aportaciones voluntarias al SAR.";
            else if (clave.equals("D07"))
                return "D07 Primas por seguros de gastos medicos.";
            else if (clave.equals("D08"))
                return "D08 Gastos de transportacion escolar obligatoria.";
            else if (clave.equals("D09"))
                return "D09 Depositos en cuentas para el ahorro, primas que tengan como base planes de pensiones.";
            else if (clave.equals("D10"))
                return "D10 Pagos por servicios educativos (colegiaturas)";
            else if (clave.equals("P01"))
                return "P01 Por definir";
            else if (clave.equals("S01"))
                return "S01 Sin efectos fiscales";
            else if (clave.equals("CP01"))
                return "CP01 Pagos";
            else if (clave.equals("CN01"))
                return "CN01 Nómina";
        }
        
        // Relation-type codes are two-digit strings, so "1" does not match "01" and comes back
        // unchanged.
        if (tipo.equals("RELACION")){
            if (clave.equals("01"))
                return "01 Nota de credito de los documentos relacionados";
            else if (clave.equals("02"))
                return "02 Nota de debito de los documentos relacionados";
            else if (clave.equals("03"))
                return "03 Devolucion de mercancia sobre facturas o traslados previos";
            else if (clave.equals("04"))
                return "04 Sustitucion de los CFDI previos";
            else if (clave.equals("05"))
                return "05 Traslados de mercancias facturados previamente";			
            else if (clave.equals("06"))
                return "06 Factura generada por los traslados previos";
            else if (clave.equals("07"))
                return "07 CFDI por aplicacion de anticipo";
        }

        // CFDI type letters map to a name without the letter, e.g. "E" gives "Egreso".
        if (tipo.equals("TIPO_CFDI")){
            if (clave.equals("I"))
                return "Ingreso";
            else if (clave.equals("E"))
                return "Egreso";
            else if (clave.equals("T")) 
                return "Traslado";
            else if (clave.equals("N")) 
                return "Nomina";
            else if (clave.equals("P")) 
                return "Pago";
        }

        // The branches are not in numeric order, but since each is an exact match the order does
        // not change the result.
        if (tipo.equals("REGIMEN")){
            if (clave.equals("601"))
                return "601 General de Ley Personas Morales";
            else if (clave.equals("603"))
                return "603 Personas Morales con Fines no Lucrativos";
            else if (clave.equals("605"))
                return "605 Sueldos y Salarios e Ingresos Asimilados a Salarios";
            else if (clave.equals("606"))
                return "606 Arrendamiento";
            else if (clave.equals("608"))
                return "608 Demas ingresos";
            else if (clave.equals("609"))
                return "609 Consolidacion";
            else if (clave.equals("610"))
                return "610 Residentes en el Extranjero sin Establecimiento Permanente en Mexico";
            else if (clave.equals( "611"))
                return "611 Ingresos por Dividendos (socios y accionistas)";
            else if (clave.equals( "612"))
                return "612 Personas Fisicas con Actividades Empresariales y Profesionales";
            else if (clave.equals( "614"))
                return "614 Ingresos por intereses";
            else if (clave.equals("616"))
                return "616 Sin obligaciones fiscales";
            else if (clave.equals("620"))
                return "620 Sociedades Cooperativas de Produccion que optan por diferir sus ingresos";
            else if (clave.equals( "621"))
                return "621 Incorporacion Fiscal";
            else if (clave.equals( "622"))
                return "622 Actividades Agricolas, Ganaderas, Silvicolas y Pesqueras";
            else if (clave.equals( "623"))
                return "623 Opcional para Grupos de Sociedades";
            else if (clave.equals( "624"))
                return "624 Coordinados";		
            else if (clave.equals( "628"))
                return "628 Hidrocarburos";
            else if (clave.equals( "607"))
                return "607 Regimen de Enajenacion o Adquisicion de Bienes";
            else if (clave.equals( "629"))
                return "629 De los Regimenes Fiscales Preferentes y de las Empresas Multinacionales";
            else if (clave.equals( "630"))
                return "630 Enajenacion de acciones en bolsa de valores";
            else if (clave.equals( "615"))
                return "615 Regimen de los ingresos por obtencion de premios";
            else if (clave.equals( "625"))
                return "625 Régimen de las Actividades Empresariales con ingresos a través de Plataformas Tecnológicas";
            else if (clave.equals( "626"))
                return "626 Régimen Simplificado de Confianza";
        }

        // Only PUE and PPD are known; any other payment method code is returned as given.
        if (tipo.equals("METODO_PAGO")){
            if (clave.equals("PUE"))
                return "PUE Pago en una sola exhibicion";
            else if (clave.equals("PPD"))
                return "PPD Pago en parcialidades o diferido";
        }

        // Payment form codes with no branch here, such as "07", fall through to the final return
        // of the code itself.
        if (tipo.equals("FORMA_PAGO")){
            if (clave.equals("01"))
                return  "01 Efectivo";
            else if (clave.equals("02"))
                return "02 Cheque nominativo";
            else if (clave.equals("03"))
                return "03 Transferencia electronica de fondos";
            else if (clave.equals("04"))
                return "04 Tarjeta de credito";
            else if (clave.equals("05"))
                return "05 Monedero electronico";
            else if (clave.equals("06"))
                return "06 Dinero electronico";
            else if (clave.equals("08"))
                return "08 Vales de despensa";
            else if (clave.equals("12"))
                return "12 Dacion en pago";
            else if (clave.equals("13"))
                return "13 Pago por subrogacion";
            else if (clave.equals("14"))
                return "14 Pago por consignacion";
            else if (clave.equals("15"))
                return "15 Condonacion";
            else if (clave.equals("17"))
                return "17 Compensacion";
            else if (clave.equals("23"))
                return "23 Novacion";
            else if (clave.equals("24"))
                return "24 Confusion";
            else if (clave.equals("25"))
                return "25 Remision de deuda";
            else if (clave.equals("26"))
                return "26 Prescripcion o caducidad";
            else if (clave.equals("27"))
                return "27 A satisfaccion del acreedor";
            else if (clave.equals("28"))
                return "28 Tarjeta de debito";
            else if (clave.equals("29"))
                return "29 Tarjeta de servicios";
            else if (clave.equals("30"))
                return "30 Aplicacion de anticipos";
            else if (clave.equals("99"))
                return "99 Por definir";
        }
        // Reached for an unknown tipo or an unmatched code, so the caller always gets a non-null
        // string whenever clave is non-null.
        return clave;
    }
    
    /**
     * <h1>getClaveSAT</h1>
     * Buscar la descripción de un código del SAT en la tabla indicada
     * @param db
     * @param table
     * @param clave
     * @return 
     */
    public String getClaveSAT(String db, String table, String clave) {
        // Kept outside the try so the finally block can close whatever was opened before a
        // failure.
        Connection cnn = null;
        PreparedStatement st = null;
        ResultSet rs;
        
        // Starts as the bare code so every failure path, and a query with no rows, yields the code
        // itself.
        String result = clave;
        
        try {
            cnn = SqlService.getConn(db);
            // The table name is placed into the SQL text, so it must be a plain table name; only
            // the code is passed as a bound parameter.
            st = cnn.prepareStatement("SELECT nombre FROM " + table + " WHERE claveSAT = ?");
            st.setString(1, clave);
            rs = st.executeQuery();
            // first() moves to the first row and returns false when there is none; if several rows
            // match only the first is used. Example: clave "G01" with nombre "Gastos" gives "G01
            // Gastos".
            if (rs.first())
               result = clave + " " + rs.getString(1);
            
            st.close();
            cnn.close();
            
        } catch (Exception e) {
            // Any exception, whether from getting the connection, preparing or running the query,
            // returns the value held so far, which is still the bare code because the result is
            // only changed after a row is read; the finally block still runs before returning.
            return result;
        } finally {
            // Closed here too, so an error does not leave them open; a second close does nothing.
            try { if (st != null) st.close(); } catch (Exception e) { }
            try { if (cnn != null) cnn.close(); } catch (Exception e) { }
        }
        
        // Reached after a successful query, with or without a matching row.
        return result;
    }

        /**
     * <h1>getColoniaSAT</h1>
     * Buscar la descripción de una colonia del SAT en la tabla de colonias
     * se buscar la descripcion por código del SAT y cp
     * @param db
     * @param clave
     * @param cp
     * @return 
     */
    public String getColoniaSAT(String db, String clave, String cp) {
        // Same flow as getClaveSAT, but the table is fixed and the match needs both the postal
        // code and the colonia code.
        Connection cnn = null;
        PreparedStatement st = null;
        ResultSet rs;
        
        String result = clave;
        
        try {
            cnn = SqlService.getConn(db);
            // Placeholder order matters: the first placeholder is the postal code and the second
            // the colonia code, matching the setString calls below.
            st = cnn.prepareStatement("SELECT nombre FROM tbl_colonias WHERE cp=?" +
                    " AND claveSAT = ?");
            // Postal code binds to the first placeholder; swapping these two calls would search
            // each value in the wrong column.
            st.setString(1, cp);
            st.setString(2, clave);
            rs = st.executeQuery();
            if (rs.first())
               result = clave + " " + rs.getString(1);
            
            st.close();
            cnn.close();
            
        } catch (Exception e) {
            return result;
        } finally {
            // Closed here too, so an error does not leave them open; a second close does nothing.
            try { if (st != null) st.close(); } catch (Exception e) { }
            try { if (cnn != null) cnn.close(); } catch (Exception e) { }
        }
        
        return result;
    }

    /**
     * <h1>getMunDelSAT</h1>
     * Buscar la descripción de un municio del SAT en la tabla de municipios
     * se buscar la descripcion por código del SAT y estado
     * @param db
     * @param clave
     * @param estado
     * @return 
     */
    public String getMunDelSAT(String db, String clave, String estado) {
        // Same flow as getClaveSAT, matching a municipality by its own code plus its state's SAT
        // code, not the state's internal id.
        Connection cnn = null;
        PreparedStatement st = null;
        ResultSet rs;
        
        String result = clave;
        
        try {
            cnn = SqlService.getConn(db);
            // The WHERE filter on tbl_estados.claveSAT drops rows that found no matching state, so
            // only municipalities joined to the named state are returned.
            st = cnn.prepareStatement("SELECT tbl_mun_dels.nombre FROM tbl_mun_dels" +
            " LEFT JOIN tbl_estados ON tbl_mun_dels.estado=id_tbl_estados " +
                    " WHERE tbl_estados.claveSAT=?" +
                    " AND tbl_mun_dels.claveSAT = ?");
            // The state's SAT code goes to the first placeholder and the municipality code to the
            // second.
            st.setString(1, estado);
            st.setString(2, clave);
            rs = st.executeQuery();
            if (rs.first())
               result = clave + " " + rs.getString(1);
            
            st.close();
            cnn.close();
            
        } catch (Exception e) {
            return result;
        } finally {
            // Closed here too, so an error does not leave them open; a second close does nothing.
            try { if (st != null) st.close(); } catch (Exception e) { }
            try { if (cnn != null) cnn.close(); } catch (Exception e) { }
        }
        
        return result;
    }

    /**
     * <h1>getLocalidadSAT</h1>
     * Buscar la descripción de un localidad del SAT en la tabla de localidades
     * se buscar la descripcion por código del SAT y estado
     * @param db
     * @param clave
     * @param estado
     * @return 
     */
    public String getLocalidadSAT(String db, String clave, String estado) {
        // Same flow as getMunDelSAT, against the localities table joined to states in the same
        // way.
        Connection cnn = null;
        PreparedStatement st = null;
        ResultSet rs;
        
        String result = clave;
        
        try {
            cnn = SqlService.getConn(db);
            // As with municipalities, the state filter in WHERE keeps only localities whose state
            // matched the given SAT code.
            st = cnn.prepareStatement("SELECT tbl_localidades.nombre FROM tbl_localidades" +
            " LEFT JOIN tbl_estados ON tbl_localidades.estado=id_tbl_estados " +
                    " WHERE tbl_estados.claveSAT=?" +
                    " AND tbl_localidades.claveSAT = ?");
            // Parameter order mirrors the query: state code first, locality code second.
            st.setString(1, estado);
            st.setString(2, clave);
            rs = st.executeQuery();
            if (rs.first())
               result = clave + " " + rs.getString(1);
            
            st.close();
            cnn.close();
            
        } catch (Exception e) {
            return result;
        } finally {
            // Closed here too, so an error does not leave them open; a second close does nothing.
            try { if (st != null) st.close(); } catch (Exception e) { }
            try { if (cnn != null) cnn.close(); } catch (Exception e) { }
        }
        
        return result;
    }
}
