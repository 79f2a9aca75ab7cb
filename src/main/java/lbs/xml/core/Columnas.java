/*
 * Modal dialog with one checkbox per column in MainWindow.columns.columns, three to a row, each
 * ticked where its column is currently visible. Guardar collects the names of the ticked columns
 * in list order, refuses an empty choice, and passes the names to parent.updateVisibleColumns.
 * Cerrar discards any changes.
 */
package lbs.xml.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lbs.xml.core.columns.Column;

/**
 * "Columnas visibles": a box for each column the table offers; the ticked ones become the
 * visible columns.
 */
public class Columnas extends JDialog {

	private static final long serialVersionUID = 7338395813406413734L;
	private final JPanel contentPanel = new JPanel();

	public Columnas(MainWindow parent) {
		super(parent, "Columnas visibles", true);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new GridLayout(0, 3, 5, 0));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// boxes is filled in the same order as MainWindow.columns.columns, so box i belongs to
		// column i when saving.
		List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		for(Column c : MainWindow.columns.columns) {
			JCheckBox box = new JCheckBox(c.getLabel(), c.isVisible());
			boxes.add(box);
			contentPanel.add(box);
		}

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("Guardar");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Names come out in the column list's order, not in the order the boxes were
				// ticked.
				List<String> result = new ArrayList<String>();
				for(int i = 0; i < boxes.size(); i++) {
					if(boxes.get(i).isSelected())
						result.add(MainWindow.columns.columns.get(i).getName());
				}
				// At least one column must stay visible; the dialog stays open so the user can
				// tick one.
				if(result.isEmpty()) {
					JOptionPane.showMessageDialog(Columnas.this, "Seleccione al menos una columna.", "Error", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The dialog is disposed before the main window applies the new columns.
				Columnas.this.dispose();
				parent.updateVisibleColumns(result);
			}
		});
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Columnas.this.dispose();
			}
		});
		buttonPane.add(cancelButton);
	}
}
