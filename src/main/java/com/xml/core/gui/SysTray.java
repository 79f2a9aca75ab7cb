package com.xml.core.gui;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import lbs.xml.core.MainWindow;

/**
 * The program's tray icon: its menu reopens the main window (closing the window only hides it)
 * or ends the program, and msg shows the program's notices.
 */
public class SysTray implements ActionListener {

	static {
		// The tray's messages make AWT load GTK, and the Browser's JavaFX needs GTK 3: one process
		// cannot load two GTK versions, so AWT is told to take GTK 3 as well.
		System.setProperty("jdk.gtk.version", "3");
	}

	private TrayIcon trayIcon;
	private MainWindow mainWindow;

	public SysTray(MainWindow mainWindow) throws AWTException {
		this.mainWindow = mainWindow;
		if(!SystemTray.isSupported())
			throw new AWTException("El sistema no tiene area de notificacion (bandeja del sistema).");

		PopupMenu popMenu = new PopupMenu();
		popMenu.addActionListener(this);
		MenuItem itemAbrir = new MenuItem("Abrir");
		popMenu.add(itemAbrir);
		MenuItem itemSalir = new MenuItem("Salir");
		popMenu.add(itemSalir);

		trayIcon = new TrayIcon(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/lbs/xml/core/xml-file.png")), "Descarga de CFDI's", popMenu);
		trayIcon.setImageAutoSize(true);
		// A double click on the icon also reopens the window.
		trayIcon.addActionListener(this);
		SystemTray.getSystemTray().add(trayIcon);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if("Salir".equals(e.getActionCommand())) {
			System.exit(0);
		} else {
			mainWindow.setVisible(true);
			mainWindow.setExtendedState(Frame.NORMAL);
			mainWindow.toFront();
		}
	}

	public void msg(String message) {
		trayIcon.displayMessage("Descarga de CFDI's", message, TrayIcon.MessageType.INFO);
	}
}
