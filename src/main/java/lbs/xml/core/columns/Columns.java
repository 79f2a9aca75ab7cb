/*
 * Keeps a fixed catalogue of table columns, built in the constructor, and a second list, visible,
 * holding the shown subset in display order. setVisible rebuilds that list and keeps each Column's
 * own flag in step with it. The constructor's last call, setVisible(null), must come after every
 * column is added, because it collects the flags given there. Label and name lookups scan the
 * whole catalogue, not the visible list.
 */
package lbs.xml.core.columns;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of the cfdis table that the main window offers, and the visible ones in their
 * order. By default the visible ones are those of the main window's first table header.
 */
public class Columns {

	public List<Column> columns = new ArrayList<Column>();
	public List<Column> visible = new ArrayList<Column>();

	public Columns() {
		columns.add(new Column("Folio", "Folio", Column.STRING, true));
		columns.add(new Column("Fecha", "Fecha", Column.STRING, true));
		columns.add(new Column("TipoDeComprobante", "TipoDeComprobante", Column.STRING, true));
		columns.add(new Column("EmisorNombre", "EmisorNombre", Column.STRING, true));
		columns.add(new Column("EmisorRfc", "EmisorRfc", Column.STRING, true));
		columns.add(new Column("ReceptorNombre", "ReceptorNombre", Column.STRING, true));
		// Here the label and the name differ in case. setVisible matches on the name, while
		// getColNameByLabel maps this label to that name.
		columns.add(new Column("ReceptorRFC", "ReceptorRfc", Column.STRING, true));
		columns.add(new Column("SubTotal", "SubTotal", Column.MONEY, true));
		columns.add(new Column("IVA", "IVA", Column.MONEY, true));
		columns.add(new Column("Total", "Total", Column.MONEY, true));
		columns.add(new Column("Serie", "Serie", Column.STRING, false));
		columns.add(new Column("FolioFiscal", "FolioFiscal", Column.STRING, false));
		columns.add(new Column("Version", "Version", Column.STRING, false));
		columns.add(new Column("Moneda", "Moneda", Column.STRING, false));
		columns.add(new Column("TipoCambio", "TipoCambio", Column.STRING, false));
		columns.add(new Column("FormaPago", "FormaPago", Column.STRING, false));
		columns.add(new Column("MetodoPago", "MetodoPago", Column.STRING, false));
		columns.add(new Column("Descuento", "Descuento", Column.MONEY, false));
		// The label has a space and the name does not, so callers holding a label must go through
		// getColNameByLabel to reach the table name.
		columns.add(new Column("IVA Retenido", "IvaRetenido", Column.MONEY, false));
		columns.add(new Column("ISR Retenido", "IsrRetenido", Column.MONEY, false));
		columns.add(new Column("Descripcion", "Descripcion", Column.STRING, false));
		columns.add(new Column("FechaTimbrado", "FechaTimbrado", Column.STRING, false));
		columns.add(new Column("Estatus", "Estatus", Column.STRING, false));
		columns.add(new Column("FechaCancelacion", "FechaCancelacion", Column.STRING, false));
		columns.add(new Column("EnListaNegra", "EnListaNegra", Column.STRING, false));
		setVisible(null);
	}

	/**
	 * Makes visible the columns with these names, in this order; null gives the default ones.
	 */
	public void setVisible(List<String> names) {
		// A new list is assigned rather than cleared, so any reference taken earlier from the
		// public field keeps its old contents.
		visible = new ArrayList<Column>();
		// With null, the flags are left untouched. After a custom selection, this call therefore
		// keeps that selection instead of restoring the constructor's defaults.
		if (names == null) {
			for (Column c : columns) {
				if (c.isVisible())
					visible.add(c);
			}
			return;
		}
		// All flags are cleared first, so below the flag also marks a column as already added.
		for (Column c : columns)
			c.setVisible(false);
		for (String name : names) {
			for (Column c : columns) {
				// The isVisible check drops duplicates: names Total, Folio, Total give Total then
				// Folio. Unknown names are skipped silently, and an empty list leaves no column
				// visible.
				if (c.getName().equals(name) && !c.isVisible()) {
					c.setVisible(true);
					visible.add(c);
				}
			}
		}
	}

	public List<String> getVisibleLabels() {
		List<String> labels = new ArrayList<String>();
		for (Column c : visible)
			labels.add(c.getLabel());
		return labels;
	}

	/**
	 * The first column with an equal label wins, visible or not. An unknown label, or the empty
	 * filter entry, gives null.
	 */
	public String getColNameByLabel(String label) {
		for (Column c : columns) {
			if (c.getLabel().equals(label))
				return c.getName();
		}
		return null;
	}

	/**
	 * The labels offered in the filter lists; the first one, empty, means no filter.
	 */
	public List<String> getColumnNamesForFilters() {
		List<String> labels = new ArrayList<String>();
		// Because this entry sits at position 0, list index i corresponds to columns.get(i - 1).
		labels.add("");
		for (Column c : columns)
			labels.add(c.getLabel());
		return labels;
	}
}
