/*
 * A desktop window for managing companies by RFC, requesting and downloading their CFDI XML
 * documents, and browsing them in a filtered table with Excel, PDF and zip output. main checks the
 * remote version, prepares local files and calls start, which builds the window on the event
 * thread and then runs a background loop that turns stored requests into Downloader objects and
 * advances each one step every ten seconds. The static rfc and db fields hold the selected
 * company; setEmpresa sets them, and cargarCFDIs reloads the table model together with the
 * parallel keys and meta lists. The renderer, the exports, the zip and the rebuild actions all
 * read those lists by table row index. buildPdf fills a Jasper report, and saveSmartByRfc writes
 * the result under a company/year/month/origin/type/counterparty folder tree.
 */
package lbs.xml.core;

import com.valtadex.CfdiMeta;
import com.valtadex.Configuracion;
import com.valtadex.Downloader;
import com.valtadex.LbsCrypt;
import com.valtadex.LibTools;
import com.valtadex.NumberToLetterConverter;
import com.valtadex.cfdi.v33.Cfdi33;
import com.valtadex.exceptions.ErrorSAT;
import com.valtadex.exceptions.InconsistentDataException;
import com.valtadex.exceptions.myXmlParsingException;
import com.xml.core.gui.AgregarEmpresa;
import com.xml.core.gui.AgregarLicencia;
import com.xml.core.gui.Browser;
import com.xml.core.gui.ProgramarDescarga;
import com.xml.core.gui.Solicitudes;
import com.xml.core.gui.Soporte;
import com.xml.core.gui.SysTray;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.write.Alignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import lbs.xml.core.columns.Column;
import lbs.xml.core.columns.Columns;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The public static fields (rfc, db, config, empresas, columns, sysTray, mainWindow) are reachable
 * from other classes as shared application state. start creates the single window instance and
 * stores it in mainWindow.
 */
public class MainWindow extends JFrame {
    private static final long serialVersionUID = -4512291433826492438L;
    /**
     * main compares this value with the first line of the remote version file. Any difference,
     * older or newer, launches the updater.
     */
    public static String version = "3.7";
    public static SysTray sysTray;
    public static MainWindow mainWindow;
    /**
     * main creates and shows this splash before its slow startup steps, and start disposes it once
     * the main window is visible.
     */
    static Cargando cargandoFrame;
    private JPanel contentPane;
    /**
     * Holds the selected company's RFC, or null when none is selected. It is used as the folder
     * and database file name, in SQL conditions, and as the base directory for saved PDFs.
     */
    public static String rfc;
    public static String ciecf;
    String key;
    String cer;
    String fielpass;
    /**
     * Holds a per-company handle that setEmpresa replaces. It stays null until a company is
     * selected, so the import paths that call db need a selection first.
     */
    public static DB db;
    private JLabel lblStatusBar;
    private JTable table;
    private DefaultTableModel model;
    /**
     * Holds the FolioFiscal of each table row, in model row order. A selected table row index is
     * looked up here to find that document's XML or PDF path.
     */
    private List<String> keys;
    /**
     * Runs parallel to keys and the model rows, carrying each row's status, comprobante type and
     * blacklist flag. The renderer and the Excel exports use it to colour rows.
     */
    private List<CfdiMeta> meta;
    private JTextField txtFiltro1;
    private JTextField txtFiltro2;
    private JTextField txtFiltro3;
    /**
     * cargarCFDIs empties and refills this panel with the count and sum labels on every reload.
     */
    JPanel totalsPanel;
    public static int totalEmpresas = 1;
    /**
     * Supplies the filter names, the visible columns and their types. The table's columns follow
     * columns.visible order, and the Excel code indexes columns.visible with table column numbers,
     * so the two must stay in step.
     */
    public static Columns columns = new Columns();
    public static Configuracion config;
    /**
     * start loads this list, and updateEmpresa edits matching entries in place.
     */
    public static List<Empresa> empresas;
    JComboBox cboTipoDocto;
    /**
     * The year, month and day fields form the working period. A month or day of "0" means that
     * part is not filtered, while the year must always parse as an integer.
     */
    private JTextField txtYear;
    private JTextField txtMonth;
    private JTextField txtDay;
    private JComboBox cboFiltro1;
    private JComboBox cboFiltro2;
    private JComboBox cboFiltro3;
    /**
     * The first CIECF click creates this browser, and later clicks reuse it. setEmpresa ends its
     * session when the company changes.
     */
    Browser browser;

    /**
     * Launch the application.
     */
    public static void main(String[] args) throws IOException {
        // Any command-line argument makes main return at once, before any configuration, splash or
        // window is created.
        if (args != null && args.length != 0)
            return;
        // The configuration is loaded first, before the splash is shown and before any file or
        // network step.
        config = new Configuracion("config.txt");

        cargandoFrame = new Cargando();
        // The splash is shown on the event thread while this thread continues with the file,
        // update and database steps.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                cargandoFrame.setVisible(true);
            }
        });

        // The bundled blacklist database is copied only when no file of that name exists, so an
        // existing local copy is kept.
        File blackListFile = new File("blacklist.db");
        if (!blackListFile.exists()) {
            copyBlackList();
        }

        /* Buscar actualizaciones */
        String baseFileName = null;

        try {
            // Derives the base name of the running jar from the code source path. For example,
            // "/opt/app/xml3.jar" gives the last segment "xml3.jar", and removing ".jar" leaves
            // "xml3", which is passed to the updater.
            String jarPath = MainWindow.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            System.out.println("JAR Path : " + jarPath);
            String jarName = jarPath.substring(jarPath.lastIndexOf("/") + 1);
            baseFileName = jarName.replace(".jar", "");
            System.out.println("baseFileName: " + baseFileName);
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }

        try {
            // The update URL can be overridden with the actualizaciones.url system property. Only
            // the first line of the response is read, as the remote version.
            URL url = new URL(System.getProperty("actualizaciones.url", "http://www.updates.example/installers/xmlversion3.txt"));
            Scanner s = new Scanner(url.openStream());
            String remoteVersion = s.nextLine();
            s.close();

            // On any mismatch, such as a remote "3.8" or "3.6" against "3.7", the updater is
            // started with the jar's base name and this process exits at once. If the check fails
            // with an I/O error, the user only sees a notice and startup continues.
            if (!remoteVersion.equals(version)) {
                Runtime.getRuntime().exec("actualizador.exe " + baseFileName);
                System.exit(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "No se pudo verificar si hay actualizaciones.", "Error",
                    JOptionPane.INFORMATION_MESSAGE);
        }

        // DB.start runs only when the file named by DB.dbName is absent, so an existing database
        // is left as it is.
        if (!new File(DB.dbName).exists()) {
            DB.start();
        }

        // Runs on the main thread after the database exists and before start, so it completes
        // before any window is built.
        DB.testLicencia2();

        start();
    }

    /**
     * Called from main on the main thread. It schedules the window build on the event thread,
     * waits until the tray step has been tried, and then starts the endless downloader thread
     * before returning.
     */
    public static void start() {
        // Counted down once the startup has tried the tray icon, or has failed before it.
        final CountDownLatch trayStep = new CountDownLatch(1);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Companies are loaded on the event thread before the window is constructed,
                    // because the dialogs opened below depend on this list.
                    empresas = DB.cargarEmpresas();

                    // mainWindow is assigned before the SysTray is created, because SysTray
                    // receives it. A failure to create the tray only shows a message, and the
                    // window continues without a tray.
                    mainWindow = new MainWindow();
                    try {
                        sysTray = new SysTray(mainWindow);
                    } catch (AWTException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
                    }
                    finally {
                        trayStep.countDown();
                    }

                    // The visible columns are loaded after the window exists. setColumns and
                    // cargarCFDIs use them once a company is selected.
                    DB.loadVisibleColumns();
                    mainWindow.setVisible(true);
                    cargandoFrame.dispose();

                    // With no company stored, the modal add-company dialog opens first. Otherwise
                    // DB.updateBase runs and the company list dialog is shown.
                    if (empresas.size() == 0) {
                        AgregarEmpresa dialog = new AgregarEmpresa(mainWindow, true);
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        dialog.pack();
                        dialog.setSize(450, 300);
                        dialog.setLocationRelativeTo(mainWindow);
                        dialog.setVisible(true);
                    }
                    else {
                        DB.updateBase();

                        Empresas dialog = new Empresas(mainWindow);
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        dialog.pack();
                        dialog.setLocationRelativeTo(mainWindow);
                        dialog.setVisible(true);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    trayStep.countDown();
                }
            }
        });

        // Without a tray icon (none supported, or the startup failed) the downloads still start.
        while (sysTray == null && trayStep.getCount() > 0) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // The downloaders and toDelete lists are fields of this Runnable and are touched only by
        // the downloader thread.
        Thread downloaderThread = new Thread(new Runnable() {
            List<Downloader> downloaders = new ArrayList<Downloader>();
            List<String> toDelete = new ArrayList<String>();

            public void run() {
                while (true) {
                    // Requests are re-read from the database on every cycle. A request is due when
                    // its fecha is null or already past, and one scheduled for later is picked up
                    // on the first cycle after its time.
                    List<Solicitud> solicitudes = DB.getSolicitudes();

                    if (solicitudes.size() > 0) {
                        for (Solicitud s : solicitudes) {
                            if (s.getFecha() == null || s.getFecha().getTime() < new Date().getTime()) {
                                // exists() keys on the request id, so a request that is still in
                                // progress gets only one Downloader across cycles.
                                if (!exists(s.getId())) {
                                    try {
                                        downloaders.add(new Downloader(s));
                                    }
                                    catch (InconsistentDataException e) {
                                        if (sysTray != null)
                                            sysTray.msg(s.getName() + " " + e.getMessage());
                                        DB.deleteSolicitudById(s.getId());
                                    }
                                }
                            }
                        }
                    }

                    // Each Downloader advances at most one step per cycle. A finished one is
                    // queued for removal and one that is busy downloading is left alone. One
                    // without IdCFDI calls solicitar. Otherwise verificar must return true before
                    // actualizar (for the ESTATUS type) or descargar runs.
                    for (Downloader d : downloaders) {
                        if (!d.isFinalizado()) {
                            if (!d.isDescargando()) {
                                if (d.getIdCFDI() == null) {
                                    try {
                                        d.solicitar();
                                    }
                                    catch (ErrorSAT e) {
                                        // An ErrorSAT from solicitar marks the stored request
                                        // "Error SAT". The Downloader stays in the list, and its
                                        // later cycles follow whatever state it keeps.
                                        DB.actualizarSolicitud(d.getId(), "Error SAT");
                                    }
                                }
                                else {
                                    if (d.verificar()) {
                                        if (Downloader.ESTATUS.equals(d.getTipo())) {
                                            d.actualizar();
                                        }
                                        else
                                            d.descargar();
                                    }
                                }
                            }
                        }
                        else {
                            // Removal is only recorded here. Removing from downloaders while the
                            // for-each loop iterates over it would throw
                            // ConcurrentModificationException.
                            toDelete.add(d.getId());
                        }
                    }

                    if (toDelete.size() > 0) {
                        for (String toDel : toDelete) {
                            // Each queued id removes the first Downloader with that id and then
                            // stops. exists() keeps ids unique, so there is at most one match.
                            for (int x = 0; x < downloaders.size(); x++) {
                                if (downloaders.get(x).getId().equals(toDel)) {
                                    downloaders.remove(x);
                                    break;
                                }
                            }
                        }
                        // The list is cleared so ids removed in this cycle are not looked up again
                        // next cycle.
                        toDelete.clear();
                    }

                    try {
                        // Requests are polled every ten seconds. An interrupt only prints its
                        // trace, and the loop keeps running.
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A linear search over the active downloaders by request id. It returns true on the
            // first match and false for an empty list.
            private Boolean exists(String id) {
                for (Downloader d : downloaders) {
                    if (d.getId().equals(id))
                        return true;
                }
                return false;
            }
        });
        downloaderThread.setName("Downloader");
        downloaderThread.start();
    }

    /**
     * Copies the resource bundled in the jar to blacklist.db in the working directory, 1 KB at a
     * time. The loop ends when read returns -1 at end of stream, and an IOException is printed
     * without stopping startup.
     */
    private static void copyBlackList() {
        System.out.println("Copiando lista negra");

        InputStream in = null;
        OutputStream out = null;
        try {
            in = MainWindow.class.getResourceAsStream("/lbs/xml/core/blacklist.db");
            out = new BufferedOutputStream(new FileOutputStream("blacklist.db"));

            byte[] buffer = new byte[1024];
            int lengthRead;
            while ((lengthRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, lengthRead);
                out.flush();
            }

            in.close();
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the frame.
     */
    public MainWindow() {
        // Closing the frame only hides it, so the tray and the downloader thread keep running. The
        // Salir item is the one place here that exits the process.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // This sets the 1169x640 size. The setLocation call at the end of the constructor uses
        // that size to centre the frame, for example x = 960 - 584 = 376 on a 1920-pixel-wide
        // screen.
        setBounds(100, 100, 1169, 640);

        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        JMenu mnArchivo = new JMenu("Menu");
        menuBar.add(mnArchivo);

        JMenuItem mntmAgregarEmpresa = new JMenuItem("Agregar empresa");
        // The menu items react to mousePressed. Each handler opens its dialog relative to this
        // window and prints any exception instead of propagating it.
        mntmAgregarEmpresa.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                try {
                    AgregarEmpresa dialog = new AgregarEmpresa(MainWindow.this, true);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setSize(450, 300);
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        mnArchivo.add(mntmAgregarEmpresa);

        JMenuItem mntmEmpresas = new JMenuItem("Lista de empresas");
        mntmEmpresas.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                try {
                    Empresas dialog = new Empresas(MainWindow.this);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        mnArchivo.add(mntmEmpresas);

        JMenuItem mntmColumnasVisibles = new JMenuItem("Columnas visibles");
        mntmColumnasVisibles.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                try {
                    Columnas dialog = new Columnas(MainWindow.this);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        mnArchivo.add(mntmColumnasVisibles);

        JMenuItem mntmLicencia = new JMenuItem("Consultar Licencia");
        mntmLicencia.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                try {
                    Licencia dialog = new Licencia(MainWindow.this, true);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setSize(440, 200);
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // Items are created in a different order from the one they are added in. The menu order
        // follows the add calls: company items, columns, scheduling, the two rebuilds, import, the
        // two licence items, support and exit.
        JMenuItem mntmReconstruirPdfs = new JMenuItem("Reconstruir PDF's");
        mntmReconstruirPdfs.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                rebuildPdf();
            }
        });

        JMenuItem mntmProgramarDescarga = new JMenuItem("Programar descarga");
        mntmProgramarDescarga.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                try {
                    ProgramarDescarga dialog = new ProgramarDescarga(MainWindow.this);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setSize(350, 150);
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        mnArchivo.add(mntmProgramarDescarga);

        mnArchivo.add(mntmReconstruirPdfs);

        JMenuItem mntmImportarXml = new JMenuItem("Importar XML");
        mntmImportarXml.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent arg0) {
                // Imports a chosen XML file into the selected company. It parses the file, skips
                // it when its UUID is already in db, saves it, builds its PDF, records it and
                // reloads the table. Both rfc and db must be set, that is, a company must be
                // selected.
                JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
                int returnValue = jfc.showOpenDialog(MainWindow.this);
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    File selectedFile = jfc.getSelectedFile();

                    try {
                        Cfdi33 xml = new Cfdi33(selectedFile.getAbsolutePath());
                        if (!db.exists(xml.getUuid())) {
                            // The counterparty is the issuer when the selected company is the
                            // receiver, and otherwise the receiver. For example, when company A
                            // receives from B, the files go under B's folder.
                            String pathXml = xml.saveSmartByRfc(rfc, rfc.equals(xml.getRfcReceptor()) ? xml.getRfcEmisor()
                                                                                             : xml.getRfcReceptor(),
                                    xml.getTipoComprobante());
                            String pathPdf = buildPdf(xml,
                                    rfc.equals(xml.getRfcReceptor()) ? xml.getRfcEmisor() : xml.getRfcReceptor());
                            // A manual import has no download metadata, so null is passed where
                            // importCfdi passes the downloader's CfdiMeta.
                            db.agregarCfdi(null, xml, pathXml, pathPdf);
                            cargarCFDIs();
                            msg("El archivo se importo correctamente.", "Importado");
                        }
                        else {
                            msg("El archivo ya esta descargado o importado.", "Error");
                        }
                    }
                    catch (myXmlParsingException | IOException | JRException | InconsistentDataException e) {
                        msg("No se pudo importar el archivo seleccionado", "Error");
                    }
                }
            }
        });

        JMenuItem mntmReconstruirRegistros = new JMenuItem("Reconstruir registros");
        mntmReconstruirRegistros.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                rebuildRegistrosDB();
            }
        });
        mnArchivo.add(mntmReconstruirRegistros);
        mnArchivo.add(mntmImportarXml);

        JMenuItem mntmAgregarLicencia = new JMenuItem("Agregar licencia");
        mntmAgregarLicencia.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {

                AgregarLicencia dialog = new AgregarLicencia(MainWindow.this);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.pack();
                dialog.setSize(AgregarLicencia.width, AgregarLicencia.height);
                dialog.setLocationRelativeTo(MainWindow.this);
                dialog.setVisible(true);

            }
        });
        mnArchivo.add(mntmAgregarLicencia);

        mnArchivo.add(mntmLicencia);

        JMenuItem mntmAyudaYSoporte = new JMenuItem("Ayuda y soporte");
        mntmAyudaYSoporte.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                try {
                    Soporte dialog = new Soporte(MainWindow.this, true);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setSize(460, 310);
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        mnArchivo.add(mntmAyudaYSoporte);

        JMenuItem mntmSalir = new JMenuItem("Salir");
        mntmSalir.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                System.exit(0);
            }
        });
        mnArchivo.add(mntmSalir);

        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPane.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPane);

        JPanel panel = new JPanel();
        contentPane.add(panel, BorderLayout.NORTH);
        panel.setLayout(new BorderLayout(0, 0));

        JPanel panel_3 = new JPanel();
        panel_3.setBackground(Color.LIGHT_GRAY);
        panel.add(panel_3, BorderLayout.SOUTH);
        panel_3.setLayout(new BorderLayout(0, 0));

        JLabel lblFiltrosDeDatos = new JLabel("Filtros de datos");
        lblFiltrosDeDatos.setFont(new Font("Dialog", Font.BOLD, 18));
        lblFiltrosDeDatos.setHorizontalAlignment(SwingConstants.CENTER);
        panel_3.add(lblFiltrosDeDatos, BorderLayout.NORTH);

        JPanel panel_8 = new JPanel();
        panel_3.add(panel_8, BorderLayout.CENTER);

        // All three filter combos list the same column names. cargarCFDIs adds a LIKE clause only
        // when a combo's selected name is non-empty, and Limpiar resets each combo to index 0.
        cboFiltro1 = new JComboBox(columns.getColumnNamesForFilters().toArray());
        panel_8.add(cboFiltro1);

        txtFiltro1 = new JTextField();
        panel_8.add(txtFiltro1);
        txtFiltro1.setColumns(10);

        cboFiltro2 = new JComboBox(columns.getColumnNamesForFilters().toArray());
        panel_8.add(cboFiltro2);

        txtFiltro2 = new JTextField();
        txtFiltro2.setColumns(10);
        panel_8.add(txtFiltro2);

        cboFiltro3 = new JComboBox(columns.getColumnNamesForFilters().toArray());
        panel_8.add(cboFiltro3);

        txtFiltro3 = new JTextField();
        txtFiltro3.setColumns(10);
        panel_8.add(txtFiltro3);

        JButton btnAplicarFiltro = new JButton("Aplicar Filtro");
        btnAplicarFiltro.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cargarCFDIs();
                // cargarCFDIs has already repopulated the model. This call then tells the table
                // that all of its data changed.
                model.fireTableDataChanged();
            }
        });
        panel_8.add(btnAplicarFiltro);

        JButton btnLimpiar = new JButton("Limpiar");
        btnLimpiar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The combos are reset and the texts cleared before reloading, so the reload runs
                // with no extra filter clauses.
                cboFiltro1.setSelectedIndex(0);
                txtFiltro1.setText("");
                cboFiltro2.setSelectedIndex(0);
                txtFiltro2.setText("");
                cboFiltro3.setSelectedIndex(0);
                txtFiltro3.setText("");

                cargarCFDIs();
                model.fireTableDataChanged();
            }
        });
        panel_8.add(btnLimpiar);

        JPanel panel_4 = new JPanel();
        panel_4.setBackground(Color.LIGHT_GRAY);
        panel.add(panel_4, BorderLayout.CENTER);
        panel_4.setLayout(new BorderLayout(0, 0));

        JPanel panel_2 = new JPanel();
        panel_4.add(panel_2, BorderLayout.CENTER);

        JButton btnSolicitar = new JButton("Descargar con E.Firma");
        panel_2.add(btnSolicitar);
        btnSolicitar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A download needs a selected company. A null fecha makes the requests due at
                // once, so the downloader thread picks them up on its next cycle.
                if (rfc == null) {
                    msg("Debe seleccionar una empresa para trabajar", "Error");
                    return;
                }

                descargar(null);
            }
        });

        JButton btnSolicitudes = new JButton("Ver solicitudes E.Firma");
        btnSolicitudes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                try {
                    Solicitudes dialog = new Solicitudes(MainWindow.this);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setSize(750, 400);
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
        panel_2.add(btnSolicitudes);

        JButton btnDescargarConCiecf = new JButton("Descargar con CIECF");
        btnDescargarConCiecf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {

                try {
                    // The browser is created and pointed at its base URL only once. Later clicks
                    // just position it and show it again.
                    if (browser == null) {
                        browser = new Browser(MainWindow.this);
                        browser.loadURL(Browser.BASE_URL);
                    }
                    browser.setLocationRelativeTo(MainWindow.this);
                    browser.setVisible(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        panel_2.add(btnDescargarConCiecf);

        JPanel panel_7 = new JPanel();
        panel_4.add(panel_7, BorderLayout.NORTH);
        panel_7.setLayout(new BorderLayout(0, 0));

        JPanel panel_9 = new JPanel();
        panel_9.setBackground(Color.LIGHT_GRAY);
        panel_7.add(panel_9, BorderLayout.NORTH);

        JLabel lblPeriodoDeTrabajo = new JLabel("Periodo de trabajo");
        lblPeriodoDeTrabajo.setHorizontalAlignment(SwingConstants.CENTER);
        lblPeriodoDeTrabajo.setFont(new Font("Dialog", Font.BOLD, 18));
        panel_9.add(lblPeriodoDeTrabajo);

        JPanel panel_10 = new JPanel();
        panel_10.setBackground(Color.LIGHT_GRAY);
        panel_7.add(panel_10, BorderLayout.SOUTH);

        JLabel lblParametrosDeDescarga = new JLabel("Descarga de CFDi's");
        panel_10.add(lblParametrosDeDescarga);
        lblParametrosDeDescarga.setFont(new Font("Dialog", Font.BOLD, 18));
        lblParametrosDeDescarga.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel panel_11 = new JPanel();
        panel_7.add(panel_11, BorderLayout.CENTER);

        JLabel lblAno = new JLabel("Año:");
        panel_11.add(lblAno);

        txtYear = new JTextField();
        // Pressing Enter in the year, month or day field reloads the table for the new period.
        txtYear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cargarCFDIs();
                model.fireTableDataChanged();
            }
        });
        // Date.getYear counts from 1900 and getMonth from 0, so one is added to the month index:
        // January, index 0, shows as "1".
        txtYear.setText(new Integer(new Date().getYear() + 1900).toString());
        txtYear.setColumns(10);
        panel_11.add(txtYear);

        JLabel lblMes = new JLabel("Mes");
        panel_11.add(lblMes);

        txtMonth = new JTextField();
        txtMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cargarCFDIs();
                model.fireTableDataChanged();
            }
        });
        txtMonth.setText(new Integer(new Date().getMonth() + 1).toString());
        txtMonth.setColumns(10);
        panel_11.add(txtMonth);

        JLabel lblDia = new JLabel("Dia");
        panel_11.add(lblDia);

        txtDay = new JTextField();
        txtDay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cargarCFDIs();
                model.fireTableDataChanged();
            }
        });
        // A day of "0" makes cargarCFDIs leave out the dia condition, so the whole month is
        // listed.
        txtDay.setText("0");
        txtDay.setColumns(10);
        panel_11.add(txtDay);

        cboTipoDocto = new JComboBox();
        panel_11.add(cboTipoDocto);
        // Changing the document type reloads the table with the matching Emitidos or Recibidos
        // condition.
        cboTipoDocto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cargarCFDIs();
                model.fireTableDataChanged();
            }
        });
        cboTipoDocto.setModel(new DefaultComboBoxModel(new String[] { "Todos", "Emitidos", "Recibidos" }));

        JButton btnRecargar = new JButton("");
        btnRecargar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cargarCFDIs();
            }
        });
        btnRecargar.setIcon(new ImageIcon(MainWindow.class.getResource("/lbs/xml/core/recargar.png")));
        panel_11.add(btnRecargar);

        // These fixed headers apply only until setColumns replaces the model with the visible
        // column labels of the selected company.
        Object[][] rowData = new Object[0][0];
        String[] columnNames = { "Folio", "Fecha", "TipoDeComprobante", "EmisorNombre", "EmisorRfc", "ReceptorNombre",
                                "ReceptorRFC", "SubTotal", "IVA", "Total" };
        model = new DefaultTableModel(rowData, columnNames);

        // Rows are coloured from meta by row index. The selected row gets its own background, a
        // status exactly equal to "Cancelado" is grey, a blacklist value of "si" in any case is
        // red, and anything else is black.
        table = new JTable() {
            Color selected = new Color(14806524);

            @Override public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
                {
                Component comp = super.prepareRenderer(renderer, row, col);

                if (row == super.getSelectedRow())
                    comp.setBackground(selected);
                else
                    comp.setBackground(Color.white);

                // This read of meta.get(row) depends on cargarCFDIs having added exactly one meta
                // entry for each model row.
                if (meta.get(row).status.equals("Cancelado")) {
                    comp.setForeground(Color.GRAY);
                }
                else if (meta.get(row).getBlacklist() != null && meta.get(row).getBlacklist().toLowerCase().equals("si"))
                    comp.setForeground(Color.RED);
                else
                    comp.setForeground(Color.BLACK);

                return comp;
            }
        };
        table.setModel(model);
        // One selected row at a time is what the PDF and XML buttons read. With the default Object
        // editor removed, cells of that class cannot be edited.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setDefaultEditor(Object.class, null);

        contentPane.add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel panel_5 = new JPanel();
        contentPane.add(panel_5, BorderLayout.SOUTH);
        panel_5.setLayout(new BorderLayout(0, 0));

        lblStatusBar = new JLabel("...");
        panel_5.add(lblStatusBar, BorderLayout.SOUTH);

        JPanel panel_6 = new JPanel();
        panel_5.add(panel_6, BorderLayout.CENTER);

        JButton btnDescargarExcel = new JButton("Descargar Excel");
        btnDescargarExcel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (Desktop.isDesktopSupported()) {
                    try {
                        // getXls writes the visible rows to a temporary .xls file, which then
                        // opens in the desktop's default application. When the desktop is
                        // unsupported, the button does nothing.
                        File myFile = new File(getXls());
                        Desktop.getDesktop().open(myFile);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        msg("No se pudo crear o abrir el Excel: " + ex.getMessage(), "Error");
                    }
                }
            }
        });

        btnDescargarExcel.setIcon(new ImageIcon(MainWindow.class.getResource("/lbs/xml/core/excel32.png")));
        panel_6.add(btnDescargarExcel);

        JButton btnAbrirPdf = new JButton("Abrir PDF");
        btnAbrirPdf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only acts when a row is selected. The row index picks the FolioFiscal from keys,
                // and DB resolves the stored PDF path for the current company.
                if (Desktop.isDesktopSupported() && table.getSelectedRow() != -1) {
                    try {
                        File myFile = new File(DB.getPathPdf(rfc, keys.get(table.getSelectedRow())));
                        Desktop.getDesktop().open(myFile);
                    }
                    catch (IOException | IllegalArgumentException ex) {
                        // the file is missing, or no application is registered for PDFs
                        ex.printStackTrace();
                        msg("No se pudo abrir el PDF: " + ex.getMessage(), "Error");
                    }
                }
            }
        });
        btnAbrirPdf.setIcon(new ImageIcon(MainWindow.class.getResource("/lbs/xml/core/pdf32.png")));
        panel_6.add(btnAbrirPdf);

        JButton btnAbrirXml = new JButton("Abrir XML");
        btnAbrirXml.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (Desktop.isDesktopSupported() && table.getSelectedRow() != -1) {
                    try {
                        // Same lookup as the PDF button, but through DB.getPathXml. Its failures
                        // show a message without printing the stack trace.
                        File myFile = new File(DB.getPathXml(rfc, keys.get(table.getSelectedRow())));
                        Desktop.getDesktop().open(myFile);
                    }
                    catch (IOException | IllegalArgumentException ex) {
                        // the file is missing, or no application is registered for XML files
                        msg("No se pudo abrir el XML: " + ex.getMessage(), "Error");
                    }
                }
            }
        });
        btnAbrirXml.setIcon(new ImageIcon(MainWindow.class.getResource("/lbs/xml/core/xml-file.png")));
        panel_6.add(btnAbrirXml);

        JButton btnActualizarEstatus = new JButton("Actualizar estatus");
        btnActualizarEstatus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (rfc == null) {
                    msg("Debe seleccionar una empresa para trabajar", "Error");
                    return;
                }
                // Status requests, like downloads, need a selected company first.
                statusUpdate();
            }
        });

        JButton btnDescargarZip = new JButton("Descargar zip");
        btnDescargarZip.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    DescargaZip dialog = new DescargaZip(MainWindow.this);
                    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                    dialog.pack();
                    dialog.setLocationRelativeTo(MainWindow.this);
                    dialog.setVisible(true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // The bottom button row reads Excel, PDF, XML, zip and status, in the order the buttons
        // are added to panel_6.
        btnDescargarZip.setIcon(new ImageIcon(MainWindow.class.getResource("/lbs/xml/core/zip.png")));
        panel_6.add(btnDescargarZip);
        btnActualizarEstatus.setIcon(new ImageIcon(MainWindow.class.getResource("/lbs/xml/core/status.png")));
        panel_6.add(btnActualizarEstatus);

        totalsPanel = new JPanel();
        panel_5.add(totalsPanel, BorderLayout.NORTH);

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame on the screen using the size that setBounds gave it.
        setLocation(dim.width / 2 - this.getSize().width / 2, dim.height / 2 - this.getSize().height / 2);

    }

    /**
     * Shows a modal information dialog owned by this window. The title decides whether it reads as
     * an error or a notice.
     */
    private void msg(String infoMessage, String titleBar) {
        JOptionPane.showMessageDialog(this, infoMessage, titleBar, JOptionPane.INFORMATION_MESSAGE);
    }

    public void descargar(String fecha) {
        String msg = "";

        if (cboTipoDocto.getSelectedItem().toString().equals("Todos")
                || cboTipoDocto.getSelectedItem().toString().equals("Emitidos")) {
            if (DB.existSolicitud(txtYear.getText(), txtMonth.getText(), txtDay.getText(), "Emitidos")) {
                JOptionPane.showMessageDialog(this,
                        "Ya existe una solicitud de emitidos para " + txtDay.getText() + "/" + txtMonth.getText() + "/"
                                + txtYear.getText()
                                + ", debe esperar que se descargue o eliminarla para poder volver a solicitar este periodo.",
                        "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                DB.agregarSolicitud(UUID.randomUUID().toString(), rfc, txtYear.getText(), txtMonth.getText(),
                        txtDay.getText(), "Emitidos", fecha);
                // msg ends as "Emitidos", "Recibidos" or "Emitidos/Recibidos", depending on which
                // requests were added. It stays empty when both were blocked.
                msg += "Emitidos";
            }
        }

        if (cboTipoDocto.getSelectedItem().toString().equals("Todos")
                || cboTipoDocto.getSelectedItem().toString().equals("Recibidos")) {
            if (DB.existSolicitud(txtYear.getText(), txtMonth.getText(), txtDay.getText(), "Recibidos")) {
                JOptionPane.showMessageDialog(this,
                        "Ya existe una solicitud de recibidos para " + txtDay.getText() + "/" + txtMonth.getText() + "/"
                                + txtYear.getText()
                                + ", debe esperar que se descargue o eliminarla para poder volver a solicitar este periodo.",
                        "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                DB.agregarSolicitud(UUID.randomUUID().toString(), rfc, txtYear.getText(), txtMonth.getText(),
                        txtDay.getText(), "Recibidos", fecha);
                if (msg.isEmpty())
                    msg += "Recibidos";
                else
                    msg += "/" + "Recibidos";
            }
        }

        // The tray notice is sent only when at least one request was added.
        if (!msg.isEmpty())
            sysTray.msg("Solicitud de descarga " + msg + ": " + rfc + " " + txtDay.getText() + "/" + txtMonth.getText()
                    + "/" + txtYear.getText() + " agregada");

    }

    /**
     * Imports downloaded CFDI bytes for the company in the static rfc using the static db. An
     * already known UUID is skipped without notice. The origin folder is "Emitidos" when the
     * company is the issuer and "Recibidos" otherwise.
     */
    public static void importCfdi(byte[] cfdi, CfdiMeta meta)
            throws myXmlParsingException, IOException, JRException, InconsistentDataException {
        Cfdi33 xml = new Cfdi33(cfdi);

        if (!db.exists(xml.getUuid())) {
            String pathXml = xml.saveSmartByRfc(rfc, rfc.equals(xml.getRfcReceptor()) ? xml.getRfcEmisor()
                                                                                      : xml.getRfcReceptor(),
                    rfc.equals(xml.getRfcEmisor()) ? "Emitidos" : "Recibidos", xml.getTipoComprobante());
            String pathPdf = buildPdf(xml,
                    rfc.equals(xml.getRfcReceptor()) ? xml.getRfcEmisor() : xml.getRfcReceptor());
            // Unlike the manual import, this passes the downloader's metadata to the database
            // record.
            db.agregarCfdi(meta, xml, pathXml, pathPdf);
        }
    }

    /**
     * Adds an "Estatus" request for the period with a null schedule, unless one already exists for
     * that period. Once the request is added, the downloader thread handles it on its next cycle.
     */
    private void statusUpdate() {
        if (DB.existSolicitud(txtYear.getText(), txtMonth.getText(), txtDay.getText(), "Estatus")) {
            JOptionPane.showMessageDialog(this,
                    "Ya existe una solicitud de Estatus para " + txtDay.getText() + "/" + txtMonth.getText() + "/"
                            + txtYear.getText()
                            + ", debe esperar que se descargue o eliminarla para poder volver a solicitar este periodo.",
                    "Error", JOptionPane.INFORMATION_MESSAGE);
        }
        else {
            DB.agregarSolicitud(UUID.randomUUID().toString(), rfc, txtYear.getText(), txtMonth.getText(),
                    txtDay.getText(), "Estatus", null);
            sysTray.msg("Solicitud de Estatus: " + rfc + " " + txtDay.getText() + "/" + txtMonth.getText() + "/"
                    + txtYear.getText() + " agregada");
        }
    }

    public void setSbMsg(String s) {
        lblStatusBar.setText(s);
    }

    /**
     * Switches the working company. The static fields are set first, with the RFC uppercased. Then
     * the db handle is replaced, the columns are rebuilt and the rows reloaded, in that order, so
     * the new rows match the new header.
     */
    public void setEmpresa(String nombre, String rfc, String ciecf, String key, String cer, String fielpass) {
        this.rfc = rfc.toUpperCase();
        this.ciecf = ciecf;
        this.key = key;
        this.cer = cer;
        this.fielpass = fielpass;

        setSbMsg("Empresa: " + nombre);

        db = new DB(rfc);
        db.updateRfc();
        setColumns();

        cargarCFDIs();

        // The browser's session is ended whenever the company changes, and only when a browser has
        // already been created.
        if (browser != null) {
            browser.endSession();
        }
    }

    /**
     * Replaces the model with an empty one whose headers are the visible column labels. Handlers
     * that call model.fireTableDataChanged then act on this new model.
     */
    public void setColumns() {
        model = new DefaultTableModel(new Object[0][0], columns.getVisibleLabels().toArray());
        table.setModel(model);
        model.fireTableDataChanged();
    }

    /**
     * Updates the current selection only when the edited RFC equals the selected one, by exact
     * string match. Every entry in empresas with that RFC is updated in place.
     */
    public void updateEmpresa(String nombre, String rfc, String ciecf, String key, String cer, String fielpass) {
        if (this.rfc != null && this.rfc.equals(rfc)) {
            this.rfc = rfc;
            this.ciecf = ciecf;
            this.key = key;
            this.cer = cer;
            this.fielpass = fielpass;

            setSbMsg("Empresa: " + nombre);
        }

        for (Empresa e : empresas) {
            if (e.getRfc().equals(rfc)) {
                e.setNombre(nombre);
                e.setFielPass(fielpass);
                e.setKey(key);
                e.setCer(cer);
                e.setCiecf(ciecf);
            }
        }
    }

    /**
     * Rebuilds the table, keys and meta from the company database at rfc/rfc.db. The WHERE clause
     * always holds the year, and adds the document type, month, day and each non-empty filter. For
     * example, month "3", day "0" and Emitidos give " WHERE ano=Y AND EmisorRfc LIKE '<rfc>' AND
     * mes=3".
     */
    public void cargarCFDIs() {
        NumberFormat formatter = new DecimalFormat("$###,###,###,###,###,##0.00");
        // The model, keys and meta are emptied together, so they still line up if the query fails.
        model.setRowCount(0);
        keys = new ArrayList<String>();
        meta = new ArrayList<CfdiMeta>();

        Connection c = null;
        Statement stmt = null;
        try {
            Class.forName("org.sqlite.JDBC");
            c = DriverManager.getConnection("jdbc:sqlite:" + rfc + "/" + rfc + ".db");
            c.setAutoCommit(false);

            String query = "SELECT *  FROM cfdis ";

            // A non-numeric year throws NumberFormatException before any query. The exception is
            // printed, the table stays empty, and the totals panel keeps its previous labels.
            String where = " WHERE " + "ano=" + new Integer(txtYear.getText());
            if (cboTipoDocto.getSelectedItem().toString().equals("Emitidos"))
                where += " AND EmisorRfc LIKE '" + rfc + "'";
            if (cboTipoDocto.getSelectedItem().toString().equals("Recibidos"))
                where += " AND ReceptorRfc LIKE '" + rfc + "'";
            if (!txtMonth.getText().equals("0"))
                where += " AND mes=" + new Integer(txtMonth.getText());
            if (!txtDay.getText().equals("0"))
                where += " AND dia=" + new Integer(txtDay.getText());

            // Single quotes are doubled so the filter text stays inside the SQL literal
            if (!cboFiltro1.getSelectedItem().toString().isEmpty())
                where += " AND " + columns.getColNameByLabel(cboFiltro1.getSelectedItem().toString()) + " LIKE '%"
                        + txtFiltro1.getText().replace("'", "''") + "%' ";
            if (!cboFiltro2.getSelectedItem().toString().isEmpty())
                where += " AND " + columns.getColNameByLabel(cboFiltro2.getSelectedItem().toString()) + " LIKE '%"
                        + txtFiltro2.getText().replace("'", "''") + "%' ";
            if (!cboFiltro3.getSelectedItem().toString().isEmpty())
                where += " AND " + columns.getColNameByLabel(cboFiltro3.getSelectedItem().toString()) + " LIKE '%"
                        + txtFiltro3.getText().replace("'", "''") + "%' ";

            // Rows are listed newest first. The count and sum queries below reuse the same where
            // text.
            query += where + " ORDER BY fecha DESC;";

            stmt = c.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            // Each row's values follow columns.visible order. A MONEY value is formatted (1234.5
            // becomes "$1,234.50") and a SQL NULL becomes "". keys and meta gain their entry in
            // the same pass, which keeps the three lists aligned.
            while (rs.next()) {
                List<String> fields = new ArrayList<String>();
                for (Column f : columns.visible) {
                    if (f.getType() == Column.MONEY) {
                        if (rs.getObject(f.getName()) != null) {
                            fields.add(formatter.format(rs.getDouble(f.getName())));
                        }
                        else
                            fields.add("");
                    }
                    else {
                        fields.add(rs.getString(f.getName()));
                    }
                }

                keys.add(rs.getString("FolioFiscal"));
                meta.add(new CfdiMeta(rs.getString("FolioFiscal")).setStatus(rs.getString("Estatus"))
                                                                  .setTipo(rs.getString("TipoDeComprobante"))
                                                                  .setBlacklist(rs.getString("EnListaNegra")));
                model.addRow(fields.toArray());
            }

            totalsPanel.removeAll();

            // Counts every document matching the current period and filters.
            rs = stmt.executeQuery("SELECT COUNT(*) AS Total FROM cfdis " + where);

            if (rs.next()) {
                JLabel lblTotalDocs = new JLabel("Total CFDI's:");
                lblTotalDocs.setForeground(UIManager.getColor("CheckBoxMenuItem.acceleratorForeground"));
                totalsPanel.add(lblTotalDocs);
                JLabel txtTotalDocs = new JLabel(rs.getString("Total"));
                totalsPanel.add(txtTotalDocs);
            }

            // Builds one query that sums each visible summable column. For example, summable
            // columns X and Y give "SELECT SUM(X) AS X,SUM(Y) AS Y FROM cfdis WHERE ...".
            String sumQuery = "SELECT ";

            for (Column f : columns.visible) {
                if (f.getSumable()) {
                    sumQuery += "SUM(" + f.getName() + ") AS " + f.getName() + ",";
                }
            }

            // With no summable column visible the query still selects something, and stays valid.
            sumQuery = sumQuery.endsWith(",") ? sumQuery.substring(0, sumQuery.length() - 1) : sumQuery + "COUNT(*)";
            sumQuery += " FROM cfdis " + where;

            rs = stmt.executeQuery(sumQuery);

            if (rs.next()) {
                for (Column col : columns.visible) {
                    if (col.getSumable()) {
                        JLabel lbl = new JLabel(col.getLabel() + ":");
                        lbl.setForeground(UIManager.getColor("CheckBoxMenuItem.acceleratorForeground"));
                        totalsPanel.add(lbl);
                        // getDouble returns 0 for a NULL sum, so with no matching rows each total
                        // shows "$0.00".
                        JLabel txt = new JLabel(formatter.format(rs.getDouble(col.getName())));
                        totalsPanel.add(txt);
                    }
                }
            }

            // After removeAll and the new labels, the panel must be laid out and painted again to
            // show them.
            totalsPanel.revalidate();
            totalsPanel.repaint();
            rs.close();
            stmt.close();
            c.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing the connection also releases its statement and result set after a failure.
            try {
                if (c != null)
                    c.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the selection only when the given RFC is the selected one, and resets the status bar
     * to "...".
     */
    public void unSelect(String rfc) {
        if (this.rfc != null && this.rfc.equals(rfc)) {
            this.rfc = null;
            ciecf = null;
            fielpass = null;

            setSbMsg("...");
        }
    }

    /**
     * Saves the new visible columns, then rebuilds the header and reloads, so each row again has
     * one value per header column.
     */
    public void updateVisibleColumns(List<String> result) {
        DB.updateColumns(result);
        setColumns();
        cargarCFDIs();
    }

    /**
     * Renders a CFDI to PDF. The comprobante type picks the compiled report, for example "i" loads
     * I.jasper. Type "P" iterates the DoctoRelacionado nodes of its payments and every other type
     * iterates Concepto. If the data source cannot be built, the method throws
     * InconsistentDataException.
     */
    public static String buildPdf(Cfdi33 cfdi, String rfcContraparte) throws JRException, InconsistentDataException, IOException {
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        HashMap<String, Object> params = new HashMap<String, Object>();

        JasperReport report = (JasperReport) JRLoader.loadObject(MainWindow.class.getResource(
                "/lbs/xml/core/" + cfdi.getTipoComprobante().toUpperCase() + ".jasper"));
        JRXmlDataSource source = null;

        try {
            params.put("Cadena", cfdi.getCadenaTimbre());

            if (cfdi.getTipoComprobante().toUpperCase().equals("P"))
                source = new JRXmlDataSource(cfdi.getDocument(), "/Comprobante/Complemento/Pagos/Pago/DoctoRelacionado");
            else
                source = new JRXmlDataSource(cfdi.getDocument(), "/Comprobante/Conceptos/Concepto");
        }
        catch (Exception e) {
            throw new InconsistentDataException("No se puede construir un PDF de este documento");
        }

        // Generar QR Code
        NumberFormat qrformatter = new DecimalFormat("0000000000.000000");
        try {
            byte[] qrCode = LibTools.generateQRCodeImage("https://verificacfdi.facturaelectronica.sat.gob.mx/default.aspx?id="
                    + cfdi.getUuid() + "&re=" + cfdi.getRfcEmisor() + "&rr=" + cfdi.getRfcReceptor() + "&tt="
                    + qrformatter.format(new Double(cfdi.getTotal())) + "&fe="
                    + cfdi.getSelloCfd().substring(cfdi.getSelloCfd().length() - 8), 140, 140);
            // A failed QR or amount-in-words step is ignored, so the PDF is still produced, just
            // without that parameter.
            params.put("QrCode", qrCode);
        }
        catch (Exception e) {}

        // Generar Importe con letras
        try {
            // Spells out the total in words for the document's currency, to be shown on the
            // report.
            String importeConLetra =
                    new NumberToLetterConverter().Num2Text(new Double(cfdi.getTotal()), cfdi.getMoneda());
            params.put("ImporteLetra", importeConLetra);
        }
        catch (Exception e) {}

        // The report is filled with the Cadena, QrCode and ImporteLetra parameters that were set,
        // over the chosen XML node set.
        JasperPrint jPrint = JasperFillManager.fillReport(report, params, source);

        try {
            JasperExportManager.exportReportToPdfStream(jPrint, outputstream);
        }
        catch (Exception e) {
            // Any PDF export failure is reported as an invalid logo format.
            throw new InconsistentDataException("El formato del logotipo es invalido");
        }

        byte[] result = outputstream.toByteArray();

        // The PDF goes under the selected company's folder, in "Emitidos" when the company issued
        // the document and "Recibidos" otherwise. The returned path is what callers store.
        return MainWindow.saveSmartByRfc(result, rfc, cfdi.getAno(), cfdi.getMes(), rfcContraparte, cfdi.getUuid(),
                rfc.equals(cfdi.getRfcEmisor()) ? "Emitidos" : "Recibidos", cfdi.getTipoComprobante());
    }

    /**
     * Here path is the base folder (callers pass the company RFC) and rfc is the counterparty. For
     * example, base X, ano A, mes 3, origin Recibidos, type I, counterparty C and uuid U give
     * "X/A/3/Recibidos/I/C/U.pdf". mkdirs creates any missing levels, and an existing file is
     * overwritten.
     */
    public static String saveSmartByRfc(byte[] dataArray, String path, String ano, String mes, String rfc, String uuid,
            String origen, String tipoDocto) throws IOException {
        String fullpath = path + "/" + ano + "/" + mes + "/" + origen + "/" + tipoDocto + "/" + rfc;
        new File(fullpath).mkdirs();
        String FileName = uuid + ".pdf";
        OutputStream fout = new FileOutputStream(fullpath + "/" + FileName);
        fout.write(dataArray);
        fout.flush();
        fout.close();
        return fullpath + "/" + FileName;
    }

    private String getXls() throws IOException {
        File file = null;
        try {
            file = File.createTempFile("temp-file", ".xls");
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet mainSheet = workbook.createSheet("Todos", 0);
            WritableSheet pagosSheet = workbook.createSheet("Pagos", 1);

            jxl.write.NumberFormat numberFormat = new jxl.write.NumberFormat("$#,###,###,###,###,##0.00");

            WritableFont HeaderFont = new WritableFont(WritableFont.ARIAL, 10);
            HeaderFont.setBoldStyle(WritableFont.BOLD);
            WritableFont redFont = new WritableFont(WritableFont.ARIAL, 10);
            redFont.setColour(Colour.RED);
            WritableFont grayFont = new WritableFont(WritableFont.ARIAL, 10);
            grayFont.setColour(Colour.GRAY_25);
            WritableFont ncFont = new WritableFont(WritableFont.ARIAL, 10);
            ncFont.setColour(Colour.DARK_BLUE);
            WritableFont nFont = new WritableFont(WritableFont.ARIAL, 10);
            nFont.setColour(Colour.DARK_GREEN);
            WritableFont yellowFont = new WritableFont(WritableFont.ARIAL, 10);
            yellowFont.setColour(Colour.DARK_YELLOW);
            WritableFont blackFont = new WritableFont(WritableFont.ARIAL, 10);

            WritableCellFormat format = new WritableCellFormat(HeaderFont);
            format.setAlignment(Alignment.CENTRE);
            Label label;

            // Both sheets get identical headers in columns.visible order. buildXlsPagos writes its
            // extra related-document headers to the right of them.
            Integer colNumber = 0;
            for (Column campo : columns.visible) {
                label = new Label(colNumber, 0, campo.getLabel(), format);
                mainSheet.addCell(label);
                label = new Label(colNumber, 0, campo.getLabel(), format);
                pagosSheet.addCell(label);
                colNumber++;
            }

            WritableCellFormat grayFormat = new WritableCellFormat(grayFont);
            WritableCellFormat redFormat = new WritableCellFormat(redFont);
            WritableCellFormat yellowFormat = new WritableCellFormat(yellowFont);
            WritableCellFormat ncFormat = new WritableCellFormat(ncFont);
            WritableCellFormat nFormat = new WritableCellFormat(nFont);
            WritableCellFormat blackFormat = new WritableCellFormat(blackFont);
            WritableCellFormat grayFormatDouble = new WritableCellFormat(numberFormat);
            grayFormatDouble.setFont(grayFont);
            WritableCellFormat redFormatDouble = new WritableCellFormat(numberFormat);
            redFormatDouble.setFont(redFont);
            WritableCellFormat yellowFormatDouble = new WritableCellFormat(numberFormat);
            yellowFormatDouble.setFont(yellowFont);
            WritableCellFormat ncFormatDouble = new WritableCellFormat(numberFormat);
            ncFormatDouble.setFont(ncFont);
            WritableCellFormat nFormatDouble = new WritableCellFormat(numberFormat);
            nFormatDouble.setFont(nFont);
            WritableCellFormat blackFormatDouble = new WritableCellFormat(numberFormat);

            Integer row, column;
            // A row's colour is chosen by priority: cancelled in any case is grey, then blacklist
            // "si" is red, then type E is blue, P yellow and N green, and any other row is black.
            for (row = 0; row < table.getRowCount(); row++) {
                for (column = 0; column < table.getColumnCount(); column++) {
                    WritableCellFormat formatDouble;

                    if (meta.get(row).status.toLowerCase().equals("cancelado")) {
                        format = grayFormat;
                        formatDouble = grayFormatDouble;
                    }
                    else if (meta.get(row).getBlacklist() != null
                            && meta.get(row).getBlacklist().toLowerCase().equals("si")) {
                        format = redFormat;
                        formatDouble = redFormatDouble;
                    }
                    else if (meta.get(row).getTipo().toUpperCase().equals("E")) {
                        format = ncFormat;
                        formatDouble = ncFormatDouble;
                    }
                    else if (meta.get(row).getTipo().toUpperCase().equals("P")) {
                        format = yellowFormat;
                        formatDouble = yellowFormatDouble;
                    }
                    else if (meta.get(row).getTipo().toUpperCase().equals("N")) {
                        format = nFormat;
                        formatDouble = nFormatDouble;
                    }
                    else {
                        format = blackFormat;
                        formatDouble = blackFormatDouble;
                    }

                    // MONEY cells are turned back into numbers by removing "$" and ",", so
                    // "$1,234.50" becomes 1234.5 and an empty cell becomes 0. The column index
                    // must match columns.visible order.
                    if (columns.visible.get(column).getType() == Column.MONEY && table.getValueAt(row, column) != null) {
                        jxl.write.Number number;

                        if (table.getValueAt(row, column).toString().isEmpty())
                            number = new jxl.write.Number(column, row + 1, 0, formatDouble);
                        else
                            number = new jxl.write.Number(column, row + 1,
                                    new Double(
                                            table.getValueAt(row, column).toString().replaceAll("\\$", "").replaceAll(",", "")),
                                    formatDouble);

                        mainSheet.addCell(number);
                    }
                    else {
                        // Non-money cells are written as text in the row's colour.
                        label = new Label(column, row + 1, (String) table.getValueAt(row, column), format);
                        mainSheet.addCell(label);
                    }
                }
            }

            // The payments sheet is filled before the workbook is written and closed. Cells added
            // after write would not be saved.
            buildXlsPagos(pagosSheet);

            workbook.write();
            workbook.close();
        }
        // A workbook that could not be written is not handed on to be opened.
        catch (WriteException ex) {
            throw new IOException(ex);
        }

        return file.getAbsolutePath();
    }

    /**
     * Fills the payments sheet with the table rows of type P only. Its own row counter packs them
     * from sheet row 1 with no gaps. Colours here use only cancelled and blacklist. Each payment's
     * related documents go in nine columns starting one past the last table column.
     */
    private void buildXlsPagos(WritableSheet sheet) throws WriteException {
        jxl.write.NumberFormat numberFormat = new jxl.write.NumberFormat("$#,###,###,###,###,##0.00");
        WritableCellFormat format;
        WritableCellFormat formatDouble;
        WritableFont HeaderFont = new WritableFont(WritableFont.ARIAL, 10);

        HeaderFont.setBoldStyle(WritableFont.BOLD);
        WritableCellFormat headerFormat = new WritableCellFormat(HeaderFont);
        headerFormat.setAlignment(Alignment.CENTRE);
        WritableFont redFont = new WritableFont(WritableFont.ARIAL, 10);
        redFont.setColour(Colour.RED);
        WritableFont grayFont = new WritableFont(WritableFont.ARIAL, 10);
        grayFont.setColour(Colour.GRAY_25);
        WritableFont blackFont = new WritableFont(WritableFont.ARIAL, 10);
        WritableCellFormat grayFormat = new WritableCellFormat(grayFont);
        WritableCellFormat redFormat = new WritableCellFormat(redFont);
        WritableCellFormat blackFormat = new WritableCellFormat(blackFont);
        WritableCellFormat grayFormatDouble = new WritableCellFormat(numberFormat);
        grayFormatDouble.setFont(grayFont);
        WritableCellFormat redFormatDouble = new WritableCellFormat(numberFormat);
        redFormatDouble.setFont(redFont);
        WritableCellFormat blackFormatDouble = new WritableCellFormat(numberFormat);
        Integer column;
        int row = 0;

        for (Integer index = 0; index < table.getRowCount(); index++) {

            if (meta.get(index).status.toLowerCase().equals("cancelado")) {
                format = grayFormat;
                formatDouble = grayFormatDouble;
            }
            else if (meta.get(index).getBlacklist() != null
                    && meta.get(index).getBlacklist().toLowerCase().equals("si")) {
                format = redFormat;
                formatDouble = redFormatDouble;
            }
            else {
                format = blackFormat;
                formatDouble = blackFormatDouble;
            }

            // Other types are skipped without advancing row, so the next payment follows directly
            // after the previous one's lines.
            if (!meta.get(index).getTipo().toUpperCase().equals("P")) {
                continue;
            }
            for (column = 0; column < table.getColumnCount(); column++) {

                if (columns.visible.get(column).getType() == Column.MONEY && table.getValueAt(index, column) != null) {
                    jxl.write.Number number;

                    if (table.getValueAt(index, column).toString().isEmpty())
                        number = new jxl.write.Number(column, row + 1, 0, formatDouble);
                    else
                        number = new jxl.write.Number(column, row + 1,
                                new Double(
                                        table.getValueAt(index, column).toString().replaceAll("\\$", "").replaceAll(",", "")),
                                formatDouble);

                    sheet.addCell(number);
                }
                else {
                    Label label = new Label(column, row + 1, (String) table.getValueAt(index, column), format);
                    sheet.addCell(label);
                }
            }

            // The payment's XML is reloaded from its stored path to read its related documents. A
            // parse failure is printed, and the payment row is kept without document columns.
            try {
                Cfdi33 xml = new Cfdi33(DB.getPathXml(rfc, keys.get(index)));
                NodeList doctos = xml.getNodes("/Comprobante/Complemento/Pagos/Pago/DoctoRelacionado");
                Label label;

                // After the column loop, column equals the table's column count. With 8 columns,
                // "Serie" lands in column 9 and column 8 stays empty. These headers are rewritten
                // into the same cells for every payment.
                label = new Label(column + 1, 0, "Serie", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 2, 0, "Folio", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 3, 0, "IdDocumento", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 4, 0, "ImpPagado", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 5, 0, "ImpSaldoAnt", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 6, 0, "ImpSaldoInsoluto", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 7, 0, "MetodoDePagoDR", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 8, 0, "MonedaDR", headerFormat);
                sheet.addCell(label);
                label = new Label(column + 9, 0, "NumParcialidad", headerFormat);
                sheet.addCell(label);

                // The first related document shares the payment's row, and each further one moves
                // down a row. For example, a payment with 3 documents occupies rows r to r+2, and
                // the next payment starts at r+3.
                for (int i = 0; i < doctos.getLength(); i++) {
                    Element docto = (Element) doctos.item(i);

                    if (i > 0)
                        row++;

                    label = new Label(column + 1, row + 1, docto.getAttribute("Serie"), format);
                    sheet.addCell(label);
                    label = new Label(column + 2, row + 1, docto.getAttribute("Folio"), format);
                    sheet.addCell(label);
                    label = new Label(column + 3, row + 1, docto.getAttribute("IdDocumento"), format);
                    sheet.addCell(label);
                    label = new Label(column + 4, row + 1, docto.getAttribute("ImpPagado"), format);
                    sheet.addCell(label);
                    label = new Label(column + 5, row + 1, docto.getAttribute("ImpSaldoAnt"), format);
                    sheet.addCell(label);
                    label = new Label(column + 6, row + 1, docto.getAttribute("ImpSaldoInsoluto"), format);
                    sheet.addCell(label);
                    label = new Label(column + 7, row + 1, docto.getAttribute("MetodoDePagoDR"), format);
                    sheet.addCell(label);
                    label = new Label(column + 8, row + 1, docto.getAttribute("MonedaDR"), format);
                    sheet.addCell(label);
                    label = new Label(column + 9, row + 1, docto.getAttribute("NumParcialidad"), format);
                    sheet.addCell(label);
                }
            }
            catch (myXmlParsingException e) {
                e.printStackTrace();
            }
            // Moves past this payment's last line. A payment with zero documents therefore takes
            // exactly one row.
            row++;
        }
    }

    /**
     * Rebuilds the PDFs of the rows currently on screen in a background thread. The thread is
     * started before the loading dialog is shown, and the dialog holds a reference to it.
     */
    private void rebuildPdf() {
        Loading loadingDialog = new Loading(this);
        loadingDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        loadingDialog.pack();
        loadingDialog.setLocationRelativeTo(this);

        Thread t = new Thread(new Runnable() {
            public void run() {
                for (Integer row = 0; row < table.getRowCount(); row++) {
                    try {
                        // The label counts from zero, so the first of 25 rows shows
                        // "Reconstruyendo PDF 0/25".
                        loadingDialog.setLbl("Reconstruyendo PDF " + row + "/" + table.getRowCount());
                        Cfdi33 xml = new Cfdi33(DB.getPathXml(rfc, keys.get(row)));
                        buildPdf(xml, rfc.equals(xml.getRfcReceptor()) ? xml.getRfcEmisor() : xml.getRfcReceptor());
                    }
                    catch (Exception | myXmlParsingException e) {
                        continue;
                    }
                }
                loadingDialog.dispose();
            }
        });
        t.start();
        loadingDialog.setThread(t);
        loadingDialog.setVisible(true);
    }

    /**
     * Rewrites the database record of each displayed row from its stored XML in a background
     * thread, then reloads the table. Rows that fail are skipped.
     */
    private void rebuildRegistrosDB() {
        Loading loadingDialog = new Loading(this);
        loadingDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        loadingDialog.pack();
        loadingDialog.setLocationRelativeTo(this);

        Thread t = new Thread(new Runnable() {
            public void run() {
                for (Integer row = 0; row < table.getRowCount(); row++) {
                    try {
                        loadingDialog.setLbl("Reconstruyendo registro " + row + "/" + table.getRowCount());
                        Cfdi33 xml = new Cfdi33(DB.getPathXml(rfc, keys.get(row)));
                        db.updateCfdiRegister(xml);
                    }
                    catch (Exception | myXmlParsingException e) {
                        continue;
                    }
                }
                // The table and its rows are reloaded on the event thread, where Swing reads them.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        cargarCFDIs();
                    }
                });
                // The dialog is disposed once every row has been processed, after the reload has
                // been queued.
                loadingDialog.dispose();
            }
        });
        t.start();
        loadingDialog.setThread(t);
        loadingDialog.setVisible(true);
    }

    /**
     * Packs the XML and/or PDF of every displayed row into a zip the user names. Per row, the XML
     * is added before the PDF. Entries take only the file name, not its folders.
     */
    public void toZip(Boolean pdf, Boolean xml) {
        List<File> files = new ArrayList<File>();

        for (Integer row = 0; row < table.getRowCount(); row++) {
            if (xml) {
                File myFile = new File(DB.getPathXml(rfc, keys.get(row)));
                files.add(myFile);
            }

            if (pdf) {
                File myFile = new File(DB.getPathPdf(rfc, keys.get(row)));
                files.add(myFile);
            }
        }

        // The default name is rfc-day-month-year, with day and month padded below 10. For example,
        // day "5" and month "11" give "<rfc>-05-11-<year>", and day "0" gives "00".
        String fileName = rfc + "-";

        if (new Integer(txtDay.getText()) < 10)
            fileName += "0" + txtDay.getText();
        else
            fileName += txtDay.getText();

        fileName += "-";

        if (new Integer(txtMonth.getText()) < 10)
            fileName += "0" + txtMonth.getText();
        else
            fileName += txtMonth.getText();

        fileName += "-" + txtYear.getText();

        JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
        jfc.setSelectedFile(new File(fileName + ".zip"));

        // The filter shows folders, so the user can navigate, and files ending in ".zip" in any
        // case.
        FileFilter zipFilter = new FileFilter() {
            @Override public String getDescription() {
                return "ZIP Files (*.zip)";
            }

            @Override public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                else {
                    String filename = f.getName().toLowerCase();
                    return filename.endsWith(".zip");
                }
            }
        };

        jfc.setFileFilter(zipFilter);
        // An open dialog is used with the suggested name preselected. If the chosen file exists,
        // it is overwritten.
        int returnValue = jfc.showOpenDialog(this);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            System.out.println(jfc.getSelectedFile());
            // Both streams close when the block ends. A missing or unreadable file throws out of
            // the loop, so the zip stays incomplete and one error message is shown.
            try (FileOutputStream fos = new FileOutputStream(jfc.getSelectedFile());
                    ZipOutputStream zipOut = new ZipOutputStream(fos)) {

                for (File file : files) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        ZipEntry zipEntry = new ZipEntry(file.getName());
                        zipOut.putNextEntry(zipEntry);
                        zipOut.write(LbsCrypt.InputStreamToByteArray(fis));
                        zipOut.closeEntry();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                msg("No se pudo crear el zip: " + e.getMessage(), "Error");
            }
        }
    }
}
