package com.xml.core.gui;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.valtadex.exceptions.myXmlParsingException;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import lbs.xml.core.MainWindow;

/**
 * "Descargar con CIECF": the tax portal in an embedded web view. The login page gets the selected
 * company's RFC and CIEC, and each CFDI XML downloaded there is imported into the company.
 * JavaFX objects live on the JavaFX Application Thread (Platform.runLater), Swing ones on the
 * event dispatch thread (SwingUtilities.invokeLater).
 */
public class Browser extends JFrame {

	private static final long serialVersionUID = 3215805542377394126L;
	/**
	 * The tax portal; the setting portal.url points it elsewhere.
	 */
	public static String BASE_URL = System.getProperty("portal.url", "https://portalcfdi.facturaelectronica.sat.gob.mx/");
	private MainWindow mainWindow;
	private JFXPanel jfxPanel;
	private WebEngine engine;
	private JLabel lblStatus;

	public Browser(MainWindow mainWindow) {
		super("Descargar con CIECF");
		this.mainWindow = mainWindow;
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setSize(1024, 700);
		getContentPane().setLayout(new BorderLayout());

		// The web view and the downloads below share this cookie store, so they share the session.
		if(CookieHandler.getDefault() == null)
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

		jfxPanel = new JFXPanel();
		// Hiding this window must not end the JavaFX runtime: the window is shown again later.
		Platform.setImplicitExit(false);
		getContentPane().add(jfxPanel, BorderLayout.CENTER);
		lblStatus = new JLabel(" ");
		getContentPane().add(lblStatus, BorderLayout.SOUTH);

		Platform.runLater(new Runnable() {
			public void run() {
				WebView view = new WebView();
				engine = view.getEngine();
				engine.getLoadWorker().stateProperty().addListener((obs, oldState, state) -> {
					String url = engine.getLocation();
					if(state == Worker.State.SCHEDULED && esDescargaXml(url)) {
						// The web view cannot save files: the XML is fetched and imported instead.
						engine.getLoadWorker().cancel();
						new Thread(() -> {
							String mensaje = importar(url);
							SwingUtilities.invokeLater(() -> {
								if(MainWindow.rfc != null)
									mainWindow.cargarCFDIs();
								lblStatus.setText(mensaje);
								JOptionPane.showMessageDialog(Browser.this, mensaje, "Descargar con CIECF", JOptionPane.INFORMATION_MESSAGE);
							});
						}, "Descarga CIECF").start();
					} else if(state == Worker.State.SUCCEEDED) {
						setStatus(url);
						llenarLogin();
					}
				});
				jfxPanel.setScene(new Scene(view));
			}
		});
	}

	public void loadURL(String url) {
		Platform.runLater(() -> engine.load(url));
	}

	/**
	 * Ends the portal session (its cookies) and opens the login page again, for the company now
	 * selected.
	 */
	public void endSession() {
		if(CookieHandler.getDefault() instanceof CookieManager)
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		loadURL(BASE_URL);
	}

	/**
	 * On a page with a password field, writes the CIEC there and the RFC in the field named after
	 * it, or else in the text field just before the password.
	 */
	private void llenarLogin() {
		if(MainWindow.rfc == null || engine.getDocument() == null)
			return;
		NodeList inputs = engine.getDocument().getElementsByTagName("input");
		Element campoRfc = null;
		Element anterior = null;
		for(int i = 0; i < inputs.getLength(); i++) {
			Element input = (Element) inputs.item(i);
			String tipo = input.getAttribute("type").toLowerCase();
			if(tipo.equals("password")) {
				if(campoRfc == null)
					campoRfc = anterior;
				if(campoRfc != null)
					campoRfc.setAttribute("value", MainWindow.rfc);
				if(MainWindow.ciecf != null)
					input.setAttribute("value", MainWindow.ciecf);
				return;
			}
			if(tipo.isEmpty() || tipo.equals("text")) {
				anterior = input;
				if((input.getAttribute("name") + input.getAttribute("id")).toLowerCase().contains("rfc"))
					campoRfc = input;
			}
		}
	}

	private static boolean esDescargaXml(String url) {
		if(url == null)
			return false;
		String u = url.toLowerCase();
		return u.contains("descarga") || u.split("\\?")[0].endsWith(".xml");
	}

	/**
	 * Fetches a downloaded XML with the portal session (the shared cookies) and imports it into
	 * the selected company; returns the message for the user.
	 */
	static String importar(String url) {
		if(MainWindow.rfc == null)
			return "Debe seleccionar una empresa para trabajar";
		try(InputStream in = new URL(url).openStream()) {
			MainWindow.importCfdi(in.readAllBytes(), null);
			return "XML importado.";
		} catch (Exception | myXmlParsingException e) {
			return "No se pudo importar el XML descargado: " + e.getMessage();
		}
	}

	private void setStatus(String text) {
		SwingUtilities.invokeLater(() -> lblStatus.setText(text));
	}
}
