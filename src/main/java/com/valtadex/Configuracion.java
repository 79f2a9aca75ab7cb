/*
 * Loads key=value settings from a text file when the object is constructed. getNextConfig hands
 * back lines one at a time, skipping blank and '#' lines, and setVar parses each one. setVar
 * copies recognised keys into typed fields and stores every pair in a map that get reads by name.
 * The typed setters change only their fields, never the map.
 */
package com.valtadex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuracion {

    private String ip = "";
    private String nombreBD = "";
    private String usuarioBD = "";
    private String passBD = "";
    private String dataBase = "";
    private String rutaXML = "";
    private String rutaPDF = "";
    private String rutaCbbs = "";
    private String rutaXLST = "";
    private String rutaCER = "";
    private String rutaKEY = "";
    private String passKey = "";
    private String passTimbrado = "";

    private HashMap<String, String> map = new HashMap<>();

    public Configuracion(String path) throws FileNotFoundException {

        // Opening the file is the only step whose exception escapes. Read errors are logged inside
        // getNextConfig, which returns null, and that ends the loop with the settings read so far
        // kept.
        InputStream fileStream = new FileInputStream(path);
        InputStream bufferedStream = new BufferedInputStream(fileStream);
        InputStreamReader inputReader = new InputStreamReader(bufferedStream);
        // try-with-resources closes the reader, and with it the wrapped streams, when reading
        // stops.
        try (BufferedReader reader = new BufferedReader(inputReader)) {
        String config;
        while((config = getNextConfig(reader)) != null)
        setVar(config);
        } catch (IOException ex) {
            // This is reached only by an IOException from closing the reader, because
            // getNextConfig catches its own read errors.
            Logger.getLogger(Configuracion.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    // Returns the next line that is neither empty nor a '#' comment, or null at end of input
    private static String getNextConfig(BufferedReader reader){

        String data = null;
        try {
            data = reader.readLine();
        } catch (IOException ex) {
            Logger.getLogger(Configuracion.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        // Only the first character is tested, so a line such as "  #x" counts as a setting, not a
        // comment.
        while( data == null || data.length() == 0 || data.substring(0, 1).equals("#") ){
            try {
                data = reader.readLine();
                if( data == null ){
                    return null;
                }
            } catch (IOException ex) {
                Logger.getLogger(Configuracion.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        return data;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getNombreBD() {
        return nombreBD;
    }

    public void setNombreBD(String nombreBD) {
        this.nombreBD = nombreBD;
    }

    public String getUsuarioBD() {
        return usuarioBD;
    }

    public void setUsuarioBD(String usuarioBD) {
        this.usuarioBD = usuarioBD;
    }

    public String getDataBase() {
        return dataBase;
    }

    public void setDataBase(String dataBase) {
        this.dataBase = dataBase;
    }

    public String getPassKey() {
        return passKey;
    }

    public void setPassKey(String password) {
        this.passKey = password;
    }

    public String getRutaCER() {
        return rutaCER;
    }

    public void setRutaCER(String rutaCER) {
        this.rutaCER = rutaCER;
    }

    public String getRutaKEY() {
        return rutaKEY;
    }

    public void setRutaKEY(String rutaKEY) {
        this.rutaKEY = rutaKEY;
    }

    public String getRutaXLST() {
        return rutaXLST;
    }

    public void setRutaXLST(String rutaXLST) {
        this.rutaXLST = rutaXLST;
    }

    public String getRutaXML() {
        return rutaXML;
    }

    public void setRutaXML(String rutaXML) {
        this.rutaXML = rutaXML;
    }

    public String getPassBD() {
        return passBD;
    }

    public void setPassBD(String passBD) {
        this.passBD = passBD;
    }

    public String getRutaCbbs() {
        return rutaCbbs;
    }

    public void setRutaCbbs(String rutaCbbs) {
        this.rutaCbbs = rutaCbbs;
    }

    private void setVar(String line) {
        // The key is the trimmed text before the first '='; for " ip = x " the key is "ip".
        String var = line.split("=")[0].trim();
        // Everything after the first '=' is kept, so "k=a=b" stores "a=b" and "k=" stores "". A
        // line with no '=' throws ArrayIndexOutOfBoundsException, which escapes the constructor
        // unchecked.
        String val = line.split("=", 2)[1].trim();
        // Keys match exactly and case-sensitively, so "IP" or "rutaPdf" fills no field and reaches
        // only the map. When a key appears twice, the later line overwrites the earlier value.
        if( var.equals("ip") ){
            ip = val;
        }else if(var.equals("nombreBD")){
           nombreBD = val;
        }else if(var.equals("usuarioBD")){
            usuarioBD = val;
        }else if(var.equals("passBD")){
            passBD = val;
        }else if(var.equals("dataBase")){
            dataBase = val;
        }else if(var.equals("rutaXML")){
            rutaXML = val;
        }else if(var.equals("rutaPDF")){
            setRutaPDF(val);
        }else if(var.equals("rutaCbbs")){
            rutaCbbs = val;
        }else if(var.equals("rutaXLST")){
            rutaXLST = val;
        }else if(var.equals("rutaCER")){
            rutaCER = val;
        }else if(var.equals("rutaKEY")){
            rutaKEY = val;
        }else if(var.equals("passKey")){
            passKey = val;
        }else if(var.equals("passTimbrado")){
            passTimbrado = val;
        }

        // Every pair is stored, including those copied into fields, so get("passBD") equals
        // getPassBD() until setPassBD changes the field.
        map.put(var, val);
    }



    public String getPassTimbrado() {
        return passTimbrado;
    }

    public void setPassTimbrado(String passTimbrado) {
        this.passTimbrado = passTimbrado;
    }

    public String getRutaPDF() {
        return rutaPDF;
    }

    public void setRutaPDF(String rutaPDF) {
        this.rutaPDF = rutaPDF;
    }

    /**
     * Returns null for a key absent from the file, whereas the typed getters return their ""
     * default.
     */
    public String get(String var){
        return map.get( var );
    }
}
