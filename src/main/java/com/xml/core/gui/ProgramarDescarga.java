/*
 * Modal dialog that picks a date and a time, both starting one hour from now, and hands them to
 * the main window as one "yyyy-MM-dd HH:mm" string. Each spinner holds a full Date but shows and
 * steps only one part: the date spinner by day, the hour spinner by minute. Programar needs a
 * selected company (MainWindow.rfc), closes the dialog and then calls parent.descargar; Cerrar
 * only closes it.
 */
package com.xml.core.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.border.EmptyBorder;

import lbs.xml.core.MainWindow;

/**
 * "Programar descarga": the date and time at which the download of the period chosen in the main
 * window starts; MainWindow.descargar stores the request with that date.
 */
public class ProgramarDescarga extends JDialog {

	private static final long serialVersionUID = 8166047251739372961L;
	private final JPanel contentPanel = new JPanel();

	public ProgramarDescarga(MainWindow parent) {
		super(parent, "Programar descarga", true);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new GridLayout(0, 2, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// Both spinners start from this same instant, so at 17:20 the defaults are today and
		// 18:20, and at 23:30 they roll over to tomorrow and 00:30.
		Calendar enUnaHora = Calendar.getInstance();
		enUnaHora.add(Calendar.HOUR_OF_DAY, 1);

		contentPanel.add(new JLabel("Fecha (aaaa-mm-dd)"));
		JSpinner spnFecha = new JSpinner(new SpinnerDateModel(enUnaHora.getTime(), null, null, Calendar.DAY_OF_MONTH));
		spnFecha.setEditor(new JSpinner.DateEditor(spnFecha, "yyyy-MM-dd"));
		contentPanel.add(spnFecha);

		contentPanel.add(new JLabel("Hora (hh:mm)"));
		JSpinner spnHora = new JSpinner(new SpinnerDateModel(enUnaHora.getTime(), null, null, Calendar.MINUTE));
		spnHora.setEditor(new JSpinner.DateEditor(spnHora, "HH:mm"));
		contentPanel.add(spnHora);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("Programar");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(MainWindow.rfc == null) {
					JOptionPane.showMessageDialog(ProgramarDescarga.this, "Debe seleccionar una empresa para trabajar", "Error", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// Only the day of spnFecha and the time of spnHora are used, so the hidden parts
				// of each Date don't matter; they are joined with a space into the pattern that
				// DB.agregarSolicitud documents.
				String fecha = new SimpleDateFormat("yyyy-MM-dd").format((Date) spnFecha.getValue()) + " "
						+ new SimpleDateFormat("HH:mm").format((Date) spnHora.getValue());
				// The modal dialog is disposed before descargar runs, so it is already gone when
				// the main window starts storing the request.
				ProgramarDescarga.this.dispose();
				parent.descargar(fecha);
			}
		});
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProgramarDescarga.this.dispose();
			}
		});
		buttonPane.add(cancelButton);
	}
}
