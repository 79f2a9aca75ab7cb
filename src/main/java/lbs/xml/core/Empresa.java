/*
 * Holds one company's data, namely name, RFC, E.Firma password, key path, certificate path and
 * CIECF, as plain fields with getters and setters. getCrypt builds an LbsCrypt from the key file,
 * password and certificate file on its first successful call and caches it, turning missing
 * settings and any load failure into InconsistentDataException.
 */
package lbs.xml.core;

import com.valtadex.LbsCrypt;
import com.valtadex.exceptions.InconsistentDataException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Empresa {

	private String nombre;
	private String rfc;
	private String fielPass;
	private String key;
	private String cer;
	private String ciecf;
	/**
	 * Cache for getCrypt; the setters for key, cer and fielPass do not clear it, so once built it
	 * keeps the files it was made from.
	 */
	private LbsCrypt crypt;
	
	public Empresa(String nombre, String rfc, String fielPass, String key, String cer, String ciecf) {
		this.nombre = nombre;
		this.rfc = rfc;
		this.fielPass = fielPass;
		this.key = key;
		this.cer = cer;
		this.ciecf = ciecf;
	}
	
	public LbsCrypt getCrypt() throws InconsistentDataException{
		if(crypt == null) {
			// Null and empty both count as not set; the message starts with the RFC so the company
			// lacking E.Firma can be told apart.
			if(key == null || cer == null || fielPass == null || key.isEmpty() || cer.isEmpty() || fielPass.isEmpty()) {
				throw new InconsistentDataException(rfc+" E.FIRMA no configurada.");
			}
			// If construction fails, crypt stays null, so the next call tries again.
			// Both files are closed either way.
			try (FileInputStream keyIn = new FileInputStream(key); FileInputStream cerIn = new FileInputStream(cer)) {
				crypt = new LbsCrypt(keyIn,fielPass,cerIn);
			} catch (FileNotFoundException e) {
				// On a missing file, the system text "No such file or directory" inside the
				// message is swapped for Spanish, keeping the rest such as the path.
				throw new InconsistentDataException(e.getMessage().replace("No such file or directory", "Archivo no encontrado"));
			} catch (Exception e) {
				// Any other failure from opening the streams or from LbsCrypt is rethrown carrying
				// only its message.
				throw new InconsistentDataException(e.getMessage());
			}
		}
		return crypt;
	}
	
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getRfc() {
		return rfc;
	}
	public void setRfc(String rfc) {
		this.rfc = rfc;
	}
	public String getFielPass() {
		return fielPass;
	}
	public void setFielPass(String fielPass) {
		this.fielPass = fielPass;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getCer() {
		return cer;
	}
	public void setCer(String cer) {
		this.cer = cer;
	}
	public String getCiecf() {
		return ciecf;
	}
	public void setCiecf(String ciecf) {
		this.ciecf = ciecf;
	}
	
}
