/*
 * Asks for a licence key in a modal dialog and hands it, trimmed, to DB.agregarLicencia. A
 * LicenseLimit raised there is shown to the user, and the dialog stays open until Cerrar.
 */
package com.xml.core.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import com.valtadex.exceptions.LicenseLimit;

import lbs.xml.core.DB;
import lbs.xml.core.MainWindow;

/**
 * "Agregar licencia": sends a licence key to the licence server and shows its answer.
 */
public class AgregarLicencia extends JDialog {

	private static final long serialVersionUID = -6817617331869410925L;
	public static int width = 450;
	public static int height = 150;
	private final JPanel contentPanel = new JPanel();

	public AgregarLicencia(MainWindow parent) {
		super(parent, "Agregar licencia", true);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		// Two rows, one column, 5 pixels apart: the label sits above the text field.
		contentPanel.setLayout(new GridLayout(2, 1, 0, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		contentPanel.add(new JLabel("Clave de licencia:"));
		JTextField txtClave = new JTextField();
		txtClave.setColumns(30);
		contentPanel.add(txtClave);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("Agregar");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Trimming first makes a key made only of spaces count as empty.
				if(txtClave.getText().trim().isEmpty()) {
					JOptionPane.showMessageDialog(AgregarLicencia.this, "Escriba la clave de licencia.", "Error", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				try {
					// The key is sent without surrounding spaces, so " ABC " is passed as "ABC".
					// Only LicenseLimit is caught here, and nothing closes the dialog afterwards.
					DB.agregarLicencia(txtClave.getText().trim());
				} catch (LicenseLimit ex) {
					JOptionPane.showMessageDialog(AgregarLicencia.this, ex.getMessage(), "Licencia", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		buttonPane.add(okButton);
		// Pressing Enter in the key field runs Agregar.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			// Cerrar is the only control that disposes this dialog.
			public void actionPerformed(ActionEvent e) {
				AgregarLicencia.this.dispose();
			}
		});
		buttonPane.add(cancelButton);
	}
}
