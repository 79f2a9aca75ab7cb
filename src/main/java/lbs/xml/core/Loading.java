package lbs.xml.core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Modal "procesando" dialog shown while a worker thread rebuilds PDFs or records. The worker sets
 * the text with setLbl; the dialog closes itself once the thread given to setThread has ended.
 */
public class Loading extends JDialog {

	private static final long serialVersionUID = 6154393029148271920L;
	private JLabel lbl;
	private Thread thread;
	private Timer timer;

	public Loading(MainWindow parent) {
		super(parent, "Procesando", true);
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(new EmptyBorder(15, 15, 15, 15));
		getContentPane().add(panel, BorderLayout.CENTER);

		lbl = new JLabel("Procesando, espere por favor...");
		panel.add(lbl, BorderLayout.NORTH);

		JProgressBar progressBar = new JProgressBar();
		progressBar.setPreferredSize(new Dimension(300, 20));
		progressBar.setIndeterminate(true);
		panel.add(progressBar, BorderLayout.CENTER);

		// The worker may end before this modal dialog is shown, so the dialog watches the thread.
		timer = new Timer(300, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (thread != null && !thread.isAlive()) {
					timer.stop();
					dispose();
				}
			}
		});
		timer.start();
	}

	public void setLbl(String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lbl.setText(text);
			}
		});
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}
}
