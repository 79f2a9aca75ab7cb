/*
 * Undecorated 320x110 splash window, centred on the screen, that shows the title with
 * MainWindow.version in bold and a waiting line beneath it. It only builds the window; showing it
 * and closing it are left to the caller.
 */
package lbs.xml.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Splash shown while the program starts; MainWindow disposes it once the main window is visible.
 */
public class Cargando extends JFrame {

	private static final long serialVersionUID = -2297360167513870342L;

	public Cargando() {
		setTitle("Cargando");
		setUndecorated(true);
		setSize(320, 110);
		// Passing null centres the window on the screen. This call must follow setSize so the
		// centring uses the final size.
		setLocationRelativeTo(null);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.LIGHT_GRAY);
		panel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		setContentPane(panel);

		JLabel lblTitulo = new JLabel("Descarga de CFDI's " + MainWindow.version);
		lblTitulo.setFont(new Font("Dialog", Font.BOLD, 18));
		lblTitulo.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(lblTitulo, BorderLayout.CENTER);

		JLabel lblCargando = new JLabel("Cargando, espere por favor...");
		lblCargando.setHorizontalAlignment(SwingConstants.CENTER);
		lblCargando.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		panel.add(lblCargando, BorderLayout.SOUTH);
	}
}
