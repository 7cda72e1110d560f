/*
 * Looks up a table's column names and primary key columns through JDBC DatabaseMetaData. Non-empty
 * answers are kept in static maps shared by every instance, keyed by the connection's catalog and
 * the upper-cased table name. The name is passed to the metadata calls as given, so whether a
 * first lookup finds anything depends on the case the database expects, while a cached answer is
 * found in any case.
 */
package com.jalratro.econnect.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Column and primary key names of tables, read from the connection's metadata (and kept). */
public class DataDictionary {
	private static final Map<String, String[]> COLUMNS = new ConcurrentHashMap<String, String[]>();
	private static final Map<String, String[]> KEYS = new ConcurrentHashMap<String, String[]>();

	private final Connection connection;

	public DataDictionary(Connection connection) {
		this.connection = connection;
	}

	/** The table's column names in table order (upper case); none for an unknown table. */
	public String[] getColumnNames(String table) throws SQLException {
		String[] c = COLUMNS.get(cacheKey(table));
		if (c == null) {
			List<String> names = new ArrayList<String>();
			DatabaseMetaData md = connection.getMetaData();
			try (ResultSet rs = md.getColumns(connection.getCatalog(), null, table, null)) {
				while (rs.next()) {
					names.add(rs.getString("COLUMN_NAME").toUpperCase());
				}
			}
			c = names.toArray(new String[0]);
			// Empty results are not cached, so an unknown table is queried again on every call.
			if (c.length > 0) {
				COLUMNS.put(cacheKey(table), c);
			}
		}
		return c;
	}

	/** The table's primary key columns in key order (upper case). */
	public String[] getPrimaryKeys(String table) throws SQLException {
		String[] k = KEYS.get(cacheKey(table));
		if (k == null) {
			TreeMap<Short, String> keys = new TreeMap<Short, String>();
			try (ResultSet rs = connection.getMetaData().getPrimaryKeys(connection.getCatalog(), null, table)) {
				while (rs.next()) {
					// The TreeMap orders columns by KEY_SEQ, so the array comes out in key order
					// whatever order the driver returns the rows in.
					keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
				}
			}
			k = keys.values().toArray(new String[0]);
			if (k.length > 0) {
				KEYS.put(cacheKey(table), k);
			}
		}
		return k;
	}

	private String cacheKey(String table) throws SQLException {
		return connection.getCatalog() + "." + table.toUpperCase();
	}
}
