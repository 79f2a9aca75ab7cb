/*
 * Provides a modal dialog that edits one company's stored data: name, a read-only RFC, CIECF, and
 * the E.Firma key path, certificate path and password. The caller fills the fields through the
 * setters, shows the dialog, and after it closes reads guardado and the getters. Guardar checks
 * that name and RFC are filled, validates the key and certificate through DB.validarFiel when
 * either path is set, stores the values through DB.editarEmpresa and closes. Cerrar only closes.
 * The two "..." buttons open file choosers that write an absolute path into the disabled key and
 * cer fields.
 */
package lbs.xml.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class EditarEmpresa extends JDialog {

	private static final long serialVersionUID = -5895553395345610244L;
	private JTextField txtNombre;
	private JTextField txtRfc;
	private JPasswordField txtFielPass;
	private JTextField txtKey;
	private JTextField txtCer;
	private JPasswordField txtCiecf;
	/** True once Guardar has saved the values; closing with Cerrar leaves it false. */
	boolean guardado;

	/**
	 * Opens the dialog alone, with no owner, so the layout can be tried; nothing reads guardado
	 * here.
	 */
	public static void main(String[] args) {
		try {
			EditarEmpresa dialog = new EditarEmpresa(null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public EditarEmpresa(Empresas parent) {
		// The true flag makes the dialog modal, so setVisible(true) blocks the caller until
		// dispose, which is what lets Empresas read guardado right after showing it.
		super(parent, "Editar empresa", true);
		setBounds(100, 100, 448, 289);
		getContentPane().setLayout(new BorderLayout());
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("Guardar");
				// Validation and saving run on Guardar's action: a click, Enter (the default
				// button) or the keyboard.
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Name and RFC must be non-empty; a text of only spaces counts as filled
						// because isEmpty is used.
						if(!txtNombre.getText().isEmpty() && !txtRfc.getText().isEmpty()) {
							// The E.Firma check runs only when at least one path is set, and with
							// both empty the data is saved unchecked. If validarFiel returns
							// false, the dialog stays open with the values kept.
							if(!txtKey.getText().isEmpty() || !txtCer.getText().isEmpty()) {
								if(!DB.validarFiel(EditarEmpresa.this, txtKey.getText(), txtCer.getText(), txtFielPass.getText()))
									return;
							}
							// The RFC is stored with spaces and hyphens removed, e.g. "ABC-010101
							// XYZ" becomes "ABC010101XYZ"; the field keeps its text, so getRfc
							// still returns the unstripped value.
							DB.editarEmpresa(txtNombre.getText(),txtRfc.getText().replace(" ", "").replace("-", ""),txtCiecf.getText(),txtKey.getText(),txtCer.getText(),txtFielPass.getText());
							// Set before dispose, because dispose unblocks the caller, which then
							// reads this flag.
							guardado = true;
							EditarEmpresa.this.dispose();
						} else {
							JOptionPane.showMessageDialog(EditarEmpresa.this, "El nombre y RFC son obligatorios.", "Error", JOptionPane.INFORMATION_MESSAGE);
						}
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Enter pressed in any field of the dialog fires Guardar.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cerrar");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Leaves guardado false, so Empresas does not pass the edited values on.
						EditarEmpresa.this.dispose();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		JPanel panel_3 = new JPanel();
		panel.add(panel_3);
		// With a null layout every component below is placed by absolute setBounds; rows run RFC
		// at y 27, Nombre 59, CIECF 91, key 123, cer 153 and password 186, so moving a row means
		// changing both label and field.
		panel_3.setLayout(null);
		
		JLabel lblNombre = new JLabel("Nombre");
		lblNombre.setBounds(12, 59, 55, 20);
		panel_3.add(lblNombre);
		
		txtNombre = new JTextField();
		txtNombre.setBounds(148, 59, 264, 20);
		panel_3.add(txtNombre);
		txtNombre.setColumns(10);
		
		JLabel lblRfc = new JLabel("RFC");
		lblRfc.setBounds(12, 27, 55, 20);
		panel_3.add(lblRfc);
		
		txtRfc = new JTextField();
		// Disabled, so the user cannot change the RFC; its value only comes from setRfc.
		txtRfc.setEnabled(false);
		txtRfc.setBounds(148, 27, 264, 20);
		panel_3.add(txtRfc);
		txtRfc.setColumns(10);
		
		JLabel lblFielPass = new JLabel("Contraseña E.Firma");
		lblFielPass.setBounds(12, 186, 118, 20);
		panel_3.add(lblFielPass);
		
		txtFielPass = new JPasswordField();
		txtFielPass.setBounds(148, 186, 264, 20);
		panel_3.add(txtFielPass);
		txtFielPass.setColumns(10);
		
		txtKey = new JTextField();
		// Disabled like txtCer, so the path is filled only by the chooser or by setKey.
		txtKey.setEnabled(false);
		txtKey.setColumns(10);
		txtKey.setBounds(148, 123, 230, 20);
		panel_3.add(txtKey);
		
		JLabel lblEfirmakey = new JLabel("E.Firma .key");
		lblEfirmakey.setBounds(12, 123, 90, 20);
		panel_3.add(lblEfirmakey);
		
		txtCer = new JTextField();
		txtCer.setEnabled(false);
		txtCer.setColumns(10);
		txtCer.setBounds(148, 153, 230, 20);
		panel_3.add(txtCer);
		
		JLabel lblEfirmacer = new JLabel("E.Firma .cer");
		lblEfirmacer.setBounds(12, 153, 90, 20);
		panel_3.add(lblEfirmacer);
		
		JButton btnKeyPicker = new JButton("...");
		btnKeyPicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click starts a new chooser in the home directory from FileSystemView, so
				// the last folder used is not kept.
				JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
				jfc.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return "KEY Files (*.key)";
					}
					@Override
					public boolean accept(File f) {
						// Directories are accepted so the user can move through folders; files
						// match on the lowercased name, so "A.KEY" is shown too.
						if (f.isDirectory()) {
							return true;
						} else {
							String filename = f.getName().toLowerCase();
							return filename.endsWith(".key");
						}
					}
				});
				int returnValue = jfc.showOpenDialog(EditarEmpresa.this);
				// Cancel or an error in the chooser leaves the previous path in place.
				if(returnValue == JFileChooser.APPROVE_OPTION) {
					File selectedFile = jfc.getSelectedFile();
					txtKey.setText(selectedFile.getAbsolutePath());
				}
			}
		});
		btnKeyPicker.setBounds(385, 123, 27, 20);
		panel_3.add(btnKeyPicker);
		
		JButton btnCerPicker = new JButton("...");
		btnCerPicker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same flow as the key picker, filtering on ".cer" and writing into txtCer.
				JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
				jfc.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return "CER Files (*.cer)";
					}
					@Override
					public boolean accept(File f) {
						if (f.isDirectory()) {
							return true;
						} else {
							String filename = f.getName().toLowerCase();
							return filename.endsWith(".cer");
						}
					}
				});
				int returnValue = jfc.showOpenDialog(EditarEmpresa.this);
				if(returnValue == JFileChooser.APPROVE_OPTION) {
					File selectedFile = jfc.getSelectedFile();
					txtCer.setText(selectedFile.getAbsolutePath());
				}
			}
		});
		btnCerPicker.setBounds(385, 152, 27, 20);
		panel_3.add(btnCerPicker);
		
		JLabel lblCiecf = new JLabel("CIECF");
		lblCiecf.setBounds(12, 91, 55, 20);
		panel_3.add(lblCiecf);
		
		txtCiecf = new JPasswordField();
		txtCiecf.setColumns(10);
		txtCiecf.setBounds(148, 91, 264, 20);
		panel_3.add(txtCiecf);
	}



	/**
	 * Empresas calls these setters before setVisible, loading the selected table row into the
	 * fields.
	 */
	public void setRfc(String rfc) {
		this.txtRfc.setText(rfc);
	}
	public void setNombre(String nombre) {
		this.txtNombre.setText(nombre);
	}
	public void setCiecf(String ciecf) {
		this.txtCiecf.setText(ciecf);
	}
	public void setFielPass(String fielPass) {
		this.txtFielPass.setText(fielPass);
	}
	public void setKey(String key) {
		this.txtKey.setText(key);
	}
	public void setCer(String cer) {
		this.txtCer.setText(cer);
	}


	/**
	 * Read after the modal dialog returns; getFielPass and getCiecf give the password fields' text
	 * as a String.
	 */
	public String getRfc() {
		return this.txtRfc.getText();
	}
	public String getNombre() {
		return this.txtNombre.getText();
	}
	public String getCiecf() {
		return this.txtCiecf.getText();
	}
	public String getFielPass() {
		return this.txtFielPass.getText();
	}
	public String getKey() {
		return this.txtKey.getText();
	}
	public String getCer() {
		return this.txtCer.getText();
	}

}
