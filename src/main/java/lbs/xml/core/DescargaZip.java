/*
 * Opens a modal dialog with both check boxes ticked at first. Descargar checks that at least one
 * box is ticked, closes the dialog and passes the two choices to the parent's toZip. Cerrar only
 * closes, and toZip is not called.
 */
package lbs.xml.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Asks whether the zip of the CFDIs in the table takes their PDF files, their XML files or both,
 * then lets MainWindow.toZip build it.
 */
public class DescargaZip extends JDialog {

	private static final long serialVersionUID = -1503896640458127375L;
	private final JPanel contentPanel = new JPanel();

	public DescargaZip(MainWindow parent) {
		super(parent, "Descargar zip", true);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		contentPanel.add(new JLabel("Archivos a incluir en el zip:"));
		JCheckBox chkPdf = new JCheckBox("PDF", true);
		contentPanel.add(chkPdf);
		JCheckBox chkXml = new JCheckBox("XML", true);
		contentPanel.add(chkXml);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("Descargar");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With neither box ticked, the dialog stays open after the message, so toZip is
				// never asked for a zip with nothing in it.
				if(!chkPdf.isSelected() && !chkXml.isSelected()) {
					JOptionPane.showMessageDialog(DescargaZip.this, "Seleccione PDF, XML o ambos.", "Error", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The dialog is disposed before toZip runs, so it is already gone while the parent
				// builds the zip. The check boxes can still be read afterwards because they are
				// plain components held by this listener.
				DescargaZip.this.dispose();
				parent.toZip(chkPdf.isSelected(), chkXml.isSelected());
			}
		});
		buttonPane.add(okButton);
		// Pressing Enter anywhere in the dialog triggers Descargar.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DescargaZip.this.dispose();
			}
		});
		buttonPane.add(cancelButton);
	}
}
