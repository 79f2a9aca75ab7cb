package lbs.xml.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * "Consultar Licencia": shows the stored licence and the number of companies it allows.
 */
public class Licencia extends JDialog {

	private static final long serialVersionUID = 2779470912394562203L;
	private final JPanel contentPanel = new JPanel();

	public Licencia(MainWindow parent, boolean modal) {
		super(parent, "Licencia", modal);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new GridLayout(0, 1, 0, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		contentPanel.add(new JLabel("Licencia: " + DB.getLicencia()));
		contentPanel.add(new JLabel("Empresas permitidas: " + MainWindow.totalEmpresas));
		contentPanel.add(new JLabel("Version: " + MainWindow.version));

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton cancelButton = new JButton("Cerrar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Licencia.this.dispose();
			}
		});
		buttonPane.add(cancelButton);
		getRootPane().setDefaultButton(cancelButton);
	}
}
