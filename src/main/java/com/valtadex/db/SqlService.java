/*
 * Offers a static, name-keyed lookup typed to return a JDBC Connection.
 */
package com.valtadex.db;

import java.sql.Connection;

public class SqlService {

	public static Connection getConn(String db) {		
		return null;
	}

}
