/*
 * Modal dialog listing every stored download request in a read-only, single-selection table,
 * filled from DB.getSolicitudes when it opens and again on Actualizar. ids keeps each request's id
 * at the same index as its table row. Eliminar uses that to map the selected row to
 * DB.deleteSolicitudById, then reloads both the list and the table.
 */
package com.xml.core.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import lbs.xml.core.DB;
import lbs.xml.core.MainWindow;
import lbs.xml.core.Solicitud;

/**
 * "Ver solicitudes E.Firma": the download requests still pending, with their state; one can be
 * deleted.
 */
public class Solicitudes extends JDialog {

	private static final long serialVersionUID = 1640983417560307386L;
	private final JPanel contentPanel = new JPanel();
	private JTable table;
	/**
	 * Parallel to the table rows: ids.get(i) is the id of row i, and cargarSolicitudes refills
	 * both together so the indices stay aligned.
	 */
	private List<String> ids = new ArrayList<String>();
	String columnNames[] = { "Empresa", "RFC", "Periodo (d/m/a)", "Tipo", "Programada", "Estado" };
	DefaultTableModel model = new DefaultTableModel(new Object[][] { }, columnNames);

	public Solicitudes(MainWindow parent) {
		super(parent, "Solicitudes E.Firma", true);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Every column of a DefaultTableModel reports Object as its class, so removing the Object
		// editor makes no cell editable.
		table.setDefaultEditor(Object.class, null);
		contentPanel.add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton btnActualizar = new JButton("Actualizar");
		btnActualizar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cargarSolicitudes();
			}
		});
		buttonPane.add(btnActualizar);

		JButton btnEliminar = new JButton("Eliminar");
		btnEliminar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = table.getSelectedRow();
				// -1 means no row is selected, and the click does nothing.
				if(row == -1)
					return;
				// The question quotes the type, RFC and period (model columns 3, 1 and 2).
				int dialogResult = JOptionPane.showConfirmDialog(Solicitudes.this, "Seguro que desea eliminar la solicitud de " + model.getValueAt(row, 3) + " " + model.getValueAt(row, 1) + " " + model.getValueAt(row, 2) + "?", "Confirmacion", JOptionPane.YES_NO_OPTION);
				if(dialogResult == JOptionPane.YES_OPTION) {
					// The table has no sorter, so the selected view row is also the model row and
					// indexes ids directly.
					DB.deleteSolicitudById(ids.get(row));
					cargarSolicitudes();
				}
			}
		});
		buttonPane.add(btnEliminar);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Solicitudes.this.dispose();
			}
		});
		buttonPane.add(cancelButton);

		cargarSolicitudes();
	}

	private void cargarSolicitudes() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Emptying the data vector bypasses the model's events, so fireTableDataChanged below is
		// what makes the table redraw from the new contents.
		model.getDataVector().removeAllElements();
		ids.clear();
		for(Solicitud s : DB.getSolicitudes()) {
			ids.add(s.getId());
			// The period reads day/month/year. A request with no fecha runs at once and shows as
			// Inmediata; otherwise fecha is formatted as yyyy-MM-dd HH:mm.
			model.addRow(new Object[] { s.getName(), s.getRfc(), s.getDay() + "/" + s.getMonth() + "/" + s.getYear(), s.getType(), s.getFecha() == null ? "Inmediata" : format.format(s.getFecha()), s.getEstado() });
		}
		model.fireTableDataChanged();
	}
}
