/*
 * Parses and prints keys shaped like table(id), so "orders(42)" gives table "orders" and id 42.
 */
package com.valtadex.db;

public class LbsKey {
	public String table;
	public Long id;

	public LbsKey(String table, Long id) {
		this.table = table;
		this.id = id;
	}
	
	public LbsKey(String key) {
		this.table = key.substring(0, key.indexOf("("));
		this.id = new Long(key.substring(key.indexOf("(")+1,key.indexOf(")")));
	}
	
	
	public String toString() {
		return table + "(" + id + ")";
	}

	public Long getId() {
		return id;
	}

	/**
	 * Takes the third slash-separated segment, so "a/b/orders(42)/c" yields orders(42); fewer than
	 * three segments throws ArrayIndexOutOfBoundsException.
	 */
	public static LbsKey parseLbs5(String key) {
		String sub = key.split("/")[2];
		String table = sub.substring(0, sub.indexOf("("));
		long id = new Long(sub.substring(sub.indexOf("(")+1,sub.indexOf(")")));
		return new LbsKey(table,id);		
	}
}
