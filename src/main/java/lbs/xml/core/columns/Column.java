package lbs.xml.core.columns;

/**
 * One column of the cfdis table that the main window can show: its label, its name in the table,
 * its type and whether it is visible.
 */
public class Column {

	public static final int STRING = 0;
	public static final int MONEY = 1;

	private String label;
	private String name;
	private int type;
	private boolean visible;

	public Column(String label, String name, int type, boolean visible) {
		this.label = label;
		this.name = name;
		this.type = type;
		this.visible = visible;
	}

	public String getLabel() {
		return label;
	}
	public String getName() {
		return name;
	}
	public int getType() {
		return type;
	}
	/**
	 * Money columns are totalled below the table.
	 */
	public boolean getSumable() {
		return type == MONEY;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
