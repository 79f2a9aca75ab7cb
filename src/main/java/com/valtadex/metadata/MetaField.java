/*
 * Describes one field as a mutable bag of public settings (type, labels, relation targets, combo
 * options, form and list placement), with 21 static Long kind codes and a shallow clone.
 */
package com.valtadex.metadata;

public class MetaField implements Cloneable{
	/**
	 * Kind codes 1 through 21 are boxed Long values, so compare them with equals.
	 */
	public static Long STRING =1L;
	public static Long INTEGER =2L;
	public static Long RELATION = 3L;
	public static Long BIGRELATION = 4L;
	public static Long FILE = 5L;
	public static Long BLOB = 6L;
	public static Long DOUBLE = 7L;
	public static Long MONEY = 8L;
	public static Long DATE = 9L;
	public static Long DATETIME = 10L;
	public static Long TIME = 11L;
	public static Long IMAGE = 12L;
	public static Long BOOLEAN = 13L;
	public static Long MULTIRELATION = 14L;
	public static Long TEXT = 15L;
	public static Long RICHTEXT = 16L;
	public static Long LINK = 17L;	
	public static Long PERCENT = 18L;
	public static Long MULTIRELATIONBIG = 19L;
	public static Long PASSWORD= 20L;
	public static Long COMBO= 21L;
	

	public Long id,type,display;
	public String label,name,longLabel,relationField, relationFieldSql;
	public Boolean hideEmptyCombos,disabled,editable,hidden,notAutoLoad,f, erp, siasf;	
	public String defaultValue;	
	public String comboOptions, joins;	
	public String jasperFilter;
	public String groupField;
	/**
	 * New instances default to two decimals; every other instance field starts null.
	 */
	public Integer decimals=2;
	public String searchUrl;
	public String relationTo,relationToParent,relationToParent2, order, where;
	public Long relationView, searchView,addView;
	public Integer formPosition, listPosition;	
	public Boolean onAdd, onEdit, onList, notNull;
	public Boolean enabled, editOnList, listable;
	
	/**
	 * Because the class implements Cloneable, super.clone copies every field reference; the catch
	 * branch, which prints and returns null, runs only if that copy is refused.
	 */
	public Object clone(){
		Object obj=null;
		try{
			obj=super.clone();
		}catch(CloneNotSupportedException ex){
			System.out.println(" no se puede duplicar");
		}
		return obj;
	}
	
	/**
	 * Shows label(name), for example Total(total); a null part prints as null.
	 */
	public String toString() {
		return label + "(" + name + ")";
	}
}
