/*
 * Builds a read-only licence view once, at construction. DB.getLicencia supplies a two-element
 * array: the first element is shown as the key, and the second, the server answer, goes into a
 * wrapping text area. The company count and the version come from MainWindow's static fields. The
 * caller decides through modal whether the dialog blocks the parent.
 */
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
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * "Consultar Licencia": shows the stored key, the licence server's last answer and the number of
 * companies allowed.
 */
public class Licencia extends JDialog {

	private static final long serialVersionUID = 2779470912394562203L;
	private final JPanel contentPanel = new JPanel();

	public Licencia(MainWindow parent, boolean modal) {
		super(parent, "Licencia", modal);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		contentPanel.setLayout(new BorderLayout(0, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// Read only here, so the dialog does not refresh if the stored licence changes while it is
		// open. The array must hold at least two elements, or the next lines throw.
		String[] licencia = DB.getLicencia();
		contentPanel.add(new JLabel("Licencia: " + licencia[0]), BorderLayout.NORTH);
		// The answer can be long. The text area is made non-editable, transparent and given the
		// label font so it wraps like a multi-line label.
		JTextArea respuesta = new JTextArea(licencia[1]);
		respuesta.setEditable(false);
		respuesta.setOpaque(false);
		respuesta.setLineWrap(true);
		respuesta.setWrapStyleWord(true);
		respuesta.setFont(UIManager.getFont("Label.font"));
		contentPanel.add(respuesta, BorderLayout.CENTER);
		// Zero rows means one column with as many rows as labels added.
		JPanel datos = new JPanel(new GridLayout(0, 1));
		datos.add(new JLabel("Empresas permitidas: " + MainWindow.totalEmpresas));
		datos.add(new JLabel("Version: " + MainWindow.version));
		contentPanel.add(datos, BorderLayout.SOUTH);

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
		// Enter closes the dialog, since Cerrar is its only button.
		getRootPane().setDefaultButton(cancelButton);
	}
}
