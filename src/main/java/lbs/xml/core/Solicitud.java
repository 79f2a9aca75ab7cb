package lbs.xml.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A download request with the E.Firma, as stored by DB: the company, the period, the type
 * (Emitidos, Recibidos or Estatus), when to run it, the ids the SAT gave and its state.
 */
public class Solicitud {

	private String id;
	private String name;
	private String rfc;
	private String year;
	private String month;
	private String day;
	private String tipo;
	private String fecha;
	private String idCFDI;
	private String idMeta;
	private String estado;

	public Solicitud(String id, String name, String rfc, String year, String month, String day, String tipo, String fecha, String idCFDI, String idMeta, String estado) {
		this.id = id;
		this.name = name;
		this.rfc = rfc;
		this.year = year;
		this.month = month;
		this.day = day;
		this.tipo = tipo;
		this.fecha = fecha;
		this.idCFDI = idCFDI;
		this.idMeta = idMeta;
		this.estado = estado;
	}

	/**
	 * The date and time ("yyyy-MM-dd HH:mm") from which the request may run, or null to run it now.
	 */
	public Date getFecha() {
		if (fecha == null || fecha.isEmpty())
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fecha);
		} catch (ParseException e) {
			return null;
		}
	}

	public String getId() {
		return id;
	}
	/**
	 * The company's name.
	 */
	public String getName() {
		return name;
	}
	public String getRfc() {
		return rfc;
	}
	public String getYear() {
		return year;
	}
	public String getMonth() {
		return month;
	}
	public String getDay() {
		return day;
	}
	public String getType() {
		return tipo;
	}
	public String getIdCFDI() {
		return idCFDI;
	}
	public String getIdMeta() {
		return idMeta;
	}
	public String getEstado() {
		return estado;
	}
}
