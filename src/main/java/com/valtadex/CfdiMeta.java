/*
 * Holds an identifier, a status and a cancellation date for one record. It is built either by
 * parsing a '~'-delimited line against a '~'-delimited header row, or directly from values. Its
 * setters return the instance so calls can be chained.
 */
package com.valtadex;

import java.util.Arrays;
import java.util.List;

public class CfdiMeta {
    public String uuid;
    public String status;
    private String tipo;
    private String blacklist;
    public String fechaCancel = "";

    public CfdiMeta(String line, String headersstr){
        List<String> headers = Arrays.asList(headersstr.split("~"));
        // A column is found by its header name. With no Uuid header, indexOf gives -1 and the
        // constructor throws.
        this.uuid = line.split("~")[headers.indexOf("Uuid")];
        try{
            this.status = line.split("~")[headers.indexOf("Estatus")];
        }catch(Exception e){
            // No status column: active, as Estatus "1".
            this.status = "1";
        }
        try{
            // String.split drops trailing empty fields, so an empty last FechaCancelacion column
            // throws here and fechaCancel stays "".
            this.fechaCancel = line.split( "~" )[headers.indexOf( "FechaCancelacion" )];
        }catch(Exception ignored){}
        // Only the raw code "1" becomes Activo; "0" or "2" becomes Cancelado.
        if(this.status.equals( "1" )) this.status = "Activo";
        else this.status = "Cancelado";
    }
    public CfdiMeta(String uuid, String status, String fechaCancel){
       this.uuid = uuid;
       this.status = status;
       this.fechaCancel = fechaCancel;
    }
    public CfdiMeta(String uuid){
        this.uuid = uuid;
    }

    public String getTipo() {
        return tipo;
    }

    public CfdiMeta setTipo(String tipo) {
        // A null argument throws NullPointerException.
        this.tipo = tipo.toUpperCase();
        return this;
    }

    public CfdiMeta setStatus(String status) {
        this.status = status;
        return this;
    }


    public String getBlacklist() {
        return blacklist;
    }

    public CfdiMeta setBlacklist(String blacklist) {
        this.blacklist = blacklist;
        return this;
    }
}
