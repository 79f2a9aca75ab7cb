/*
 * Shows a modal dialog listing the companies in MainWindow.empresas in a read-only table, where
 * the user selects, edits or deletes one. A row whose name equals disabledText leads to
 * AgregarLicencia instead of selection or editing. Seleccionar hands the row's six values to
 * MainWindow.setEmpresa; Editar opens EditarEmpresa and, when it was saved, passes its values to
 * MainWindow.updateEmpresa; Eliminar deletes through DB.deleteEmpresa and calls
 * MainWindow.unSelect. After an edit or delete, cargarEmpresas rebuilds the rows from
 * MainWindow.empresas.
 */
package lbs.xml.core;

import com.xml.core.gui.AgregarLicencia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class Empresas extends JDialog {

	private static final long serialVersionUID = -8903359295790478579L;
	private final JPanel contentPanel = new JPanel();
	private JTable table;
	/**
	 * Name value that marks a row as blocked by the license; the Seleccionar and Editar handlers
	 * compare it with exact equals.
	 */
	public static String disabledText = "*DESABILIDATA*";
	
	Object rowData[][] = { }; 
	String columnNames[] = { "Nombre", "RFC", "CIECF", "Key", "Cer", "E.firma Password" };
	/**
	 * Column order fixes the indexes the handlers read: 0 name, 1 RFC, 2 CIECF, 3 key, 4 cer, 5
	 * password.
	 */
	DefaultTableModel model = new DefaultTableModel(rowData, columnNames);

	public Empresas(MainWindow parent) {
		super(parent, "Empresas", true);
		setBounds(100, 100, 450, 300);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new GridLayout(0, 1, 0, 0));
		
		table = new JTable() {
			Color selected = new Color(14806524);
			Color cancel = new Color(-589505316);
			Color cancelSelected = new Color(11385804);
			@Override
			public Component prepareRenderer(TableCellRenderer renderer,
					int row, int col) {
				Component comp = super.prepareRenderer(renderer, row, col);
				// Color is chosen per render: rows at or past MainWindow.totalEmpresas get their
				// own pair of colors. With totalEmpresas 2, rows 0 and 1 are white or selected,
				// and row 2 onward uses cancel or cancelSelected.
				if(row == super.getSelectedRow()) {
					if(row >= MainWindow.totalEmpresas)
						comp.setBackground(cancelSelected);
					else
						comp.setBackground(selected);
				}
				else if(row >= MainWindow.totalEmpresas)
					comp.setBackground(cancel);
				else
					comp.setBackground(Color.white);
				return comp;
			}};
			table.setModel(model);
			contentPanel.add(new JScrollPane(table));
			
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// A null editor for Object blocks in-cell editing of these String cells; changes go
			// through EditarEmpresa.
			table.setDefaultEditor(Object.class, null);
			// Columns 2 and 5, CIECF and password, use PasswordCellRenderer.
			table.getColumnModel().getColumn(2).setCellRenderer(new PasswordCellRenderer());
			table.getColumnModel().getColumn(5).setCellRenderer(new PasswordCellRenderer());

			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);

			JButton okButton = new JButton("Seleccionar");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(table.getSelectedRow() != -1) {
						// The selected view index is used directly on the model; they match
						// because no row sorter is set here.
						if(((String) table.getModel().getValueAt(table.getSelectedRow(), 0)).equals(disabledText)) {
							JOptionPane.showMessageDialog(Empresas.this, "Debe adquirir o ampliar su licencia",  "Error", JOptionPane.INFORMATION_MESSAGE);
							// This dialog is disposed before AgregarLicencia opens, and the
							// license dialog is owned and centered by parent.
							Empresas.this.dispose();
							AgregarLicencia dialog = new AgregarLicencia(parent);
							dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
							dialog.pack();
							dialog.setSize(AgregarLicencia.width, AgregarLicencia.height);
							dialog.setLocationRelativeTo(parent);
							dialog.setVisible(true);
						} else {
							// Passes all six columns in model order, then closes the list.
							parent.setEmpresa(((String) table.getModel().getValueAt(table.getSelectedRow(), 0)), (String) table.getModel().getValueAt(table.getSelectedRow(), 1), (String) table.getModel().getValueAt(table.getSelectedRow(), 2), (String) table.getModel().getValueAt(table.getSelectedRow(), 3), (String) table.getModel().getValueAt(table.getSelectedRow(), 4), (String) table.getModel().getValueAt(table.getSelectedRow(), 5));
							Empresas.this.dispose();
						}
					}
				}
			});
			buttonPane.add(okButton);
			getRootPane().setDefaultButton(okButton);

			JButton btnEditar = new JButton("Editar");
			btnEditar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(table.getSelectedRow() != -1) {
						if(((String) table.getModel().getValueAt(table.getSelectedRow(), 0)).equals(disabledText)) {
							JOptionPane.showMessageDialog(Empresas.this, "Debe adquirir o ampliar su licencia",  "Error", JOptionPane.INFORMATION_MESSAGE);
							Empresas.this.dispose();
							AgregarLicencia dialog = new AgregarLicencia(parent);
							dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
							dialog.pack();
							dialog.setSize(AgregarLicencia.width, AgregarLicencia.height);
							dialog.setLocationRelativeTo(parent);
							dialog.setVisible(true);
						} else {
							EditarEmpresa dialog = new EditarEmpresa(Empresas.this);
							dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
							dialog.pack();
							dialog.setSize(450, 320);
							dialog.setLocationRelativeTo(Empresas.this);

							dialog.setRfc((String)table.getModel().getValueAt(table.getSelectedRow(), 1));
							dialog.setNombre((String)table.getModel().getValueAt(table.getSelectedRow(), 0));
							dialog.setCiecf((String)table.getModel().getValueAt(table.getSelectedRow(), 2));
							dialog.setKey((String)table.getModel().getValueAt(table.getSelectedRow(), 3));
							dialog.setCer((String)table.getModel().getValueAt(table.getSelectedRow(), 4));
							dialog.setFielPass((String)table.getModel().getValueAt(table.getSelectedRow(), 5));
							
							// Blocks here because EditarEmpresa is modal, resuming once Guardar or
							// Cerrar disposes it.
							dialog.setVisible(true);
							
							// Only saved values reach the program; then the table reloads.
							if (dialog.guardado)
								parent.updateEmpresa(dialog.getNombre(),dialog.getRfc(),dialog.getCiecf(),dialog.getKey(),dialog.getCer(),dialog.getFielPass());
							// Runs after either button, rebuilding the rows from
							// MainWindow.empresas.
							cargarEmpresas();
						}
					}
				}
			});
			buttonPane.add(btnEditar);
			JButton cancelButton = new JButton("Cerrar");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Empresas.this.dispose();
				}
			});

			JButton btnEliminar = new JButton("Eliminar");
			// Wired to mousePressed rather than an ActionListener, so it fires on a mouse press
			// over the button, not on keyboard activation.
			btnEliminar.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if(table.getSelectedRow() == -1)
						return;
					int dialogResult = JOptionPane.showConfirmDialog (Empresas.this, "Seguro que desea eliminar la empresa: "+table.getModel().getValueAt(table.getSelectedRow(), 1) + " " + table.getModel().getValueAt(table.getSelectedRow(), 0) + "? "+" Se eliminaran todos los XML y PDF descargados."
						,"Confirmacion",JOptionPane.YES_NO_OPTION);
					if(dialogResult == JOptionPane.YES_OPTION) {
						// The RFC in column 1 names the company for both DB.deleteEmpresa and
						// parent.unSelect, and it is read before cargarEmpresas clears the rows.
						String rfc = ((String) table.getModel().getValueAt(table.getSelectedRow(), 1)); 
						DB.deleteEmpresa(rfc);
						cargarEmpresas();
						parent.unSelect(rfc);
					}
				}
			});
			btnEliminar.setForeground(Color.RED);
			buttonPane.add(btnEliminar);
			cancelButton.setActionCommand("Cancel");
			buttonPane.add(cancelButton);
		
			// Initial fill, since the model starts with no rows.
			cargarEmpresas();
	}
	private void cargarEmpresas() {
		// Clearing first keeps repeated calls from duplicating rows.
		model.setRowCount(0);
		for(Empresa e : MainWindow.empresas) {
			model.addRow(new String[]{e.getNombre(),e.getRfc(),e.getCiecf(),e.getKey(),e.getCer(),e.getFielPass()});
		}
	}
}
