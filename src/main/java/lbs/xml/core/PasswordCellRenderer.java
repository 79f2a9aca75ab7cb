package lbs.xml.core;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws a table cell masked: one asterisk for each character of its value.
 */
public class PasswordCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 4203188237211915063L;

	@Override
	protected void setValue(Object value) {
		super.setValue(value == null ? "" : "*".repeat(value.toString().length()));
	}
}
