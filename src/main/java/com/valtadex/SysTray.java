/*
 * Shows a tray icon whose popup menu opens the parser log or ends the program; the instance
 * listens on the menu and picks the action by command text.
 */
package com.valtadex;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

public class SysTray implements ActionListener {
    public SysTray() throws AWTException {
        PopupMenu popMenu = new PopupMenu();
        popMenu.addActionListener(this);

        Image img = Toolkit.getDefaultToolkit().getImage("Gear.png");

        TrayIcon trayIcon = new TrayIcon(img, "ValtaDexLib", popMenu);

        SystemTray sysTray = SystemTray.getSystemTray();

        // add throws AWTException when no system tray is available, and the constructor passes it
        // on.
        sysTray.add(trayIcon);

        MenuItem abrirLog = new MenuItem("Abrir Log");
        popMenu.add(abrirLog);
        MenuItem cerrar = new MenuItem("Cerrar");
        popMenu.add(cerrar);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getActionCommand().equals("Cerrar")) {
            System.exit(0);
        } else if(e.getActionCommand().equals("Abrir Log")) {
            try {
                // Reads the log path from Main.parserConf, so it needs parser mode to have set it.
                Desktop.getDesktop().edit(new File(Main.parserConf.get("rutaLog")));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
