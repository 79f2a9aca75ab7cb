/*
 * Collects a new company's data in a dialog and stores it through DB. Guardar checks the required
 * name and RFC, validates the E.Firma only when a .key or .cer path was chosen, and then calls
 * DB.agregarEmpresa. The dialog closes only when that call succeeds; otherwise it stays open with
 * the message shown. The two path fields are filled only by elegirArchivo.
 */
package com.xml.core.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import com.valtadex.exceptions.LicenseLimit;

import lbs.xml.core.DB;
import lbs.xml.core.MainWindow;

/**
 * "Agregar empresa": name, RFC, CIECF and E.Firma of a new company, validated as EditarEmpresa
 * validates them; a company past the licensed number is refused.
 */
public class AgregarEmpresa extends JDialog {

	private static final long serialVersionUID = -3408870587402474185L;
	private JTextField txtNombre;
	private JTextField txtRfc;
	private JPasswordField txtCiecf;
	private JTextField txtKey;
	private JTextField txtCer;
	private JPasswordField txtFielPass;

	/**
	 * modal is passed straight to JDialog, so the caller decides whether opening the dialog blocks
	 * it.
	 */
	public AgregarEmpresa(MainWindow parent, boolean modal) {
		super(parent, "Agregar empresa", modal);
		getContentPane().setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		// Null layout: rows by y: Nombre 15, RFC 45, CIECF 75, key 105, cer 135, password 165.
		panel.setLayout(null);

		JLabel lblNombre = new JLabel("Nombre");
		lblNombre.setBounds(12, 15, 145, 20);
		panel.add(lblNombre);
		txtNombre = new JTextField();
		txtNombre.setBounds(160, 15, 252, 20);
		panel.add(txtNombre);

		JLabel lblRfc = new JLabel("RFC");
		lblRfc.setBounds(12, 45, 145, 20);
		panel.add(lblRfc);
		txtRfc = new JTextField();
		txtRfc.setBounds(160, 45, 252, 20);
		panel.add(txtRfc);

		JLabel lblCiecf = new JLabel("CIECF");
		lblCiecf.setBounds(12, 75, 145, 20);
		panel.add(lblCiecf);
		txtCiecf = new JPasswordField();
		txtCiecf.setBounds(160, 75, 252, 20);
		panel.add(txtCiecf);

		JLabel lblKey = new JLabel("E.Firma .key");
		lblKey.setBounds(12, 105, 145, 20);
		panel.add(lblKey);
		txtKey = new JTextField();
		// Disabled so the path can only come from the chooser button next to it; the same holds
		// for txtCer.
		txtKey.setEnabled(false);
		txtKey.setBounds(160, 105, 218, 20);
		panel.add(txtKey);
		JButton btnKeyPicker = new JButton("...");
		btnKeyPicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				elegirArchivo(txtKey, ".key", "KEY Files (*.key)");
			}
		});
		btnKeyPicker.setBounds(385, 105, 27, 20);
		panel.add(btnKeyPicker);

		JLabel lblCer = new JLabel("E.Firma .cer");
		lblCer.setBounds(12, 135, 145, 20);
		panel.add(lblCer);
		txtCer = new JTextField();
		txtCer.setEnabled(false);
		txtCer.setBounds(160, 135, 218, 20);
		panel.add(txtCer);
		JButton btnCerPicker = new JButton("...");
		btnCerPicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				elegirArchivo(txtCer, ".cer", "CER Files (*.cer)");
			}
		});
		btnCerPicker.setBounds(385, 135, 27, 20);
		panel.add(btnCerPicker);

		JLabel lblFielPass = new JLabel("Contraseña E.Firma");
		lblFielPass.setBounds(12, 165, 145, 20);
		panel.add(lblFielPass);
		txtFielPass = new JPasswordField();
		txtFielPass.setBounds(160, 165, 252, 20);
		panel.add(txtFielPass);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("Guardar");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Name and RFC must be filled before anything else is checked; CIECF and the
				// E.Firma may stay empty.
				if(txtNombre.getText().isEmpty() || txtRfc.getText().isEmpty()) {
					JOptionPane.showMessageDialog(AgregarEmpresa.this, "El nombre y RFC son obligatorios.", "Error", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// With both paths empty, no E.Firma check runs and empty strings reach
				// DB.agregarEmpresa. With either path filled, a false result from DB.validarFiel
				// keeps the dialog open without saving.
				if(!txtKey.getText().isEmpty() || !txtCer.getText().isEmpty()) {
					if(!DB.validarFiel(AgregarEmpresa.this, txtKey.getText(), txtCer.getText(), new String(txtFielPass.getPassword())))
						return;
				}
				try {
					// The RFC is stored without spaces or hyphens, so "ABC-010101 X9Z" becomes
					// "ABC010101X9Z". The password fields' char arrays are turned into Strings
					// here.
					DB.agregarEmpresa(txtNombre.getText(), txtRfc.getText().replace(" ", "").replace("-", ""), new String(txtCiecf.getPassword()), txtKey.getText(), txtCer.getText(), new String(txtFielPass.getPassword()));
					AgregarEmpresa.this.dispose();
				} catch (LicenseLimit ex) {
					JOptionPane.showMessageDialog(AgregarEmpresa.this, ex.getMessage(), "Licencia", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(AgregarEmpresa.this, "No se pudo agregar la empresa: " + ex.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		buttonPane.add(okButton);
		// Enter in any field triggers Guardar.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AgregarEmpresa.this.dispose();
			}
		});
		buttonPane.add(cancelButton);
	}

	/**
	 * Opens a chooser at the user's home directory and copies the chosen file's absolute path into
	 * txt; cancelling leaves txt unchanged.
	 */
	private void elegirArchivo(JTextField txt, String extension, String descripcion) {
		JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
		jfc.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return descripcion;
			}
			@Override
			public boolean accept(File f) {
				// Directories pass so the user can navigate. Files pass when the lower-cased name
				// ends with extension, so "FIEL.KEY" matches ".key".
				return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
			}
		});
		if(jfc.showOpenDialog(AgregarEmpresa.this) == JFileChooser.APPROVE_OPTION)
			txt.setText(jfc.getSelectedFile().getAbsolutePath());
	}
}
