/*
 * Keeps a table of named data source settings and hands out JDBC connections for them. register
 * fills the table directly, while source fills it on a miss by loading a <name>.ds properties file
 * from the launch directory. open asks DriverManager for a fresh connection from those settings.
 * getConnection instead keeps one auto-commit connection per source name per thread, and replaces
 * it when it is closed or fails a validity check.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.util.LaunchDirectory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data sources of the server, by name. A source is registered by the server from its settings
 * or defined by a file &lt;name&gt;.ds in the launch directory (properties url, user, password).
 */
public class DataMall {
	/**
	 * Filled by register and by source on a miss; the concurrent map lets threads look up and add
	 * sources at the same time.
	 */
	private static final Map<String, Properties> SOURCES = new ConcurrentHashMap<String, Properties>();
	private static final ThreadLocal<Map<String, Connection>> SHARED = ThreadLocal.withInitial(HashMap::new);

	private DataMall() {
	}

	public static void register(String name, String url, String user, String password) {
		Properties p = new Properties();
		p.setProperty("url", url);
		// Null user or password become empty strings because Properties cannot hold null values.
		p.setProperty("user", user == null ? "" : user);
		p.setProperty("password", password == null ? "" : password);
		SOURCES.put(name, p);
	}

	/** A new connection to the source; the caller closes it. */
	public static Connection open(String name) throws SQLException {
		Properties p = source(name);
		return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
	}

	/**
	 * The calling thread's auto-commit connection to the source, kept open for its later calls
	 * (work on it is committed at once, apart from any transaction of the caller).
	 */
	public static Connection getConnection(String name) throws SQLException {
		Map<String, Connection> shared = SHARED.get();
		Connection c = shared.get(name);
		// isValid waits up to 5 seconds, so a connection the server has dropped is replaced rather
		// than handed out.
		if (c == null || c.isClosed() || !c.isValid(5)) {
			c = open(name);
			c.setAutoCommit(true);
			shared.put(name, c);
		}
		return c;
	}

	private static Properties source(String name) throws SQLException {
		Properties p = SOURCES.get(name);
		if (p == null) {
			try (InputStream in = new FileInputStream(LaunchDirectory.getFileName(name + ".ds"))) {
				p = new Properties();
				p.load(in);
			} catch (IOException e) {
				// A missing or unreadable file is reported as an unknown source, with the IO error
				// kept as the cause.
				throw new SQLException("Unknown data source " + name, e);
			}
			SOURCES.put(name, p);
		}
		return p;
	}
}
