/*
 * Help dialog whose read-only, word-wrapped text gives the program's version, the steps to add and
 * select a company, choose a period and document type, download, and look up the downloaded CFDIs,
 * and a support contact. The caller decides whether it is modal. Cerrar is also the default
 * button, so Enter closes the dialog as well.
 */
package com.xml.core.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import lbs.xml.core.MainWindow;

/**
 * "Ayuda y soporte": how the program is used and where to ask for help.
 */
public class Soporte extends JDialog {

	private static final long serialVersionUID = -3137405513905166310L;

	public Soporte(MainWindow parent, boolean modal) {
		super(parent, "Ayuda y soporte", modal);
		getContentPane().setLayout(new BorderLayout());

		// Step 3's rule that day 0 means the whole month matches how DB.updateBlackList treats a
		// day of "0".
		JTextArea txtAyuda = new JTextArea(
				"Descarga de CFDI's " + MainWindow.version + "\n\n"
				+ "1. Agregue su empresa en Menu > Agregar empresa con su RFC, CIECF y E.Firma.\n"
				+ "2. Seleccionela en Menu > Lista de empresas.\n"
				+ "3. Elija el periodo (año, mes y dia; dia 0 = todo el mes) y el tipo de documento, y presione \"Descargar con E.Firma\" o \"Descargar con CIECF\".\n"
				+ "4. Las descargas continuan en segundo plano y el icono de la bandeja avisa al terminar. Cerrar la ventana solo la oculta: reabrala desde la bandeja.\n"
				+ "5. Use los filtros, Descargar Excel, Descargar zip, Abrir PDF y Abrir XML para consultar los CFDI's descargados.\n\n"
				+ "Soporte: soporte@example.com");
		// Wrapping at word boundaries means only vertical scrolling is ever needed for the long
		// lines.
		txtAyuda.setLineWrap(true);
		txtAyuda.setWrapStyleWord(true);
		txtAyuda.setEditable(false);
		// The empty border pads the text inside the scroll pane and keeps it off the edges.
		txtAyuda.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(new JScrollPane(txtAyuda), BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Soporte.this.dispose();
			}
		});
		buttonPane.add(cancelButton);
		getRootPane().setDefaultButton(cancelButton);
	}
}
