/*
 * Walks the main sources for string literals, or chains of literals joined by +, that read as a
 * whole SQL statement, and has the test server resolve each one. uncommented() first drops
 * comments, so SQL that is commented out is not checked. CHAIN and LITERAL then pull out and
 * unescape the text, and prepare() translates it with NamedStatement and asks the server to
 * prepare it. Only unknown-table and unknown-column errors count, less the file and name pairs in
 * OWN_SQL, and all of them are reported together in one failure.
 */
package com.jalratro.econnect.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalratro.econnect.ServerFixture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every table and column that the parts' whole-literal SQL statements name exists in the schema
 * loaded from db/*.sql: each statement goes through NamedStatement's translation and is then
 * prepared by the server, which reports unknown tables (1146) and columns (1054).
 */
public class SchemaCoverageTest {
	/**
	 * One literal followed by any number of "+ literal" parts. The possessive quantifiers stop a
	 * long unclosed run from backtracking. Group 1 holds only the first literal, so LITERAL scans
	 * the whole match again.
	 */
	private static final Pattern CHAIN = Pattern.compile("\"([^\"\\\\\\n]*+(?:\\\\.[^\"\\\\\\n]*+)*+)\"(?:\\s*\\+\\s*\"[^\"\\\\\\n]*+(?:\\\\.[^\"\\\\\\n]*+)*+\")*");
	private static final Pattern LITERAL = Pattern.compile("\"([^\"\\\\\\n]*+(?:\\\\.[^\"\\\\\\n]*+)*+)\"");
	/**
	 * Test for a whole statement: an optional {TOP=n} prefix, a DML verb, then FROM, INTO or SET
	 * somewhere later. "SELECT A FROM T" passes and "SELECT 1" fails.
	 */
	private static final Pattern SQL = Pattern.compile("(?is)\\s*(\\{TOP=\\d+\\}\\s*)?(SELECT|INSERT|UPDATE|DELETE)\\s.*\\b(FROM|INTO|SET)\\s.*");
	/** Statements that the server cannot resolve for reasons of their own SQL, not of the schema
	 *  (file, then the name it reports): a correlated subquery kept apart from its outer query, a
	 *  lower-case alias of an upper-case one, an alias that the UPDATE lacks. */
	private static final String[] OWN_SQL = { "PurchaseReturnContractWaiter.java 'RTC.RTC_NUM'",
			"VendeeComplimentaryNoteWaiter.java 'c.OWNER_ID'", "ExtTpnWaiter.java 'A.EXT_SYS_ID'" };

	@Test
	public void staticStatementsNameExistingTablesAndColumns() throws Exception {
		List<String> missing = new ArrayList<String>();
		int checked = 0;
		try (Connection c = ServerFixture.connect(); Stream<Path> files = Files.walk(Paths.get(""))) {
			// The pattern is relative and uses forward slashes, so files are found only when the
			// test runs from the project root. Sorting keeps the order of the report stable.
			for (Path f : files.filter(f -> f.toString().matches("src/main/java/com/(jalratro/crosslink|taldevo)/.*\\.java"))
					.sorted().collect(Collectors.toList())) {
				String text = uncommented(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				Matcher m = CHAIN.matcher(text);
				while (m.find()) {
					String before = text.substring(0, m.start()).stripTrailing(), after = text.substring(m.end()).stripLeading();
					StringBuilder sql = new StringBuilder();
					for (Matcher l = LITERAL.matcher(m.group()); l.find();) {
						// Undoes the escapes \" \' \\ and turns \n and \t into real line breaks
						// and tabs, giving the text the server would receive.
						sql.append(l.group(1).replaceAll("\\\\([\"'\\\\])", "$1").replace("\\n", "\n").replace("\\t", "\t"));
					}
					// A chain next to a + is part of an expression built at run time, so its own
					// text is not the statement and it is skipped.
					if (before.endsWith("+") || after.startsWith("+") || !SQL.matcher(sql).matches()) {
						continue;
					}
					checked++;
					// Each span from $@word@ up to the next $ is cut out before preparing.
					String error = prepare(c, sql.toString().replaceAll("\\$@\\w+@[^$]*\\$", ""));
					// The message is cut to its first quoted name, so "Table 'x.T' doesn't exist"
					// gives 'x.T'. That name, after the file name, is looked up in OWN_SQL.
					if (error != null && !Arrays.asList(OWN_SQL).contains(f.getFileName() + " " + error.replaceAll("^[^']*('[^']*').*", "$1"))) {
						missing.add(f + ": " + error + " in: " + sql);
					}
				}
			}
		}
		// Fails a scan that quietly found almost nothing, for example one run from another
		// directory.
		assertTrue("statements checked: " + checked, checked > 5000);
		// Comparing the joined list with "" shows every missing name in a single failure message.
		assertEquals("", String.join("\n", missing));
	}

	/** The server's message when it knows no such table or column, else null. */
	private static String prepare(Connection c, String sql) throws SQLException {
		NamedStatement ns = new NamedStatement(c);
		try {
			ns.prepare(sql);
			try (PreparedStatement q = c.prepareStatement("SET @schema_sql = ?")) {
				// Leftover :name parameters become ?. The lookbehind spares a colon that follows a
				// word character or another colon, so '10:30' and a::b stay as they are.
				q.setString(1, ns.getJdbcSql().replaceAll("(?<![:\\w]):[A-Za-z_]\\w*", "?"));
				q.execute();
			}
			try (Statement s = c.createStatement()) {
				// PREPARE from the user variable has the server parse and resolve the statement
				// without running it. DEALLOCATE frees the name so the next statement can reuse
				// it.
				s.execute("PREPARE schema_stmt FROM @schema_sql");
				s.execute("DEALLOCATE PREPARE schema_stmt");
			}
			return null;
		} catch (SQLException e) {
			// Any other server error, such as a syntax error, is not a gap in the schema and gives
			// null.
			return e.getErrorCode() == 1146 || e.getErrorCode() == 1054 ? e.getMessage() : null;
		} catch (IllegalArgumentException e) {
			return null; // text NamedStatement cannot translate (not SQL of the schema)
		} finally {
			ns.close();
		}
	}

	/** The source without its comments (string literals kept). */
	private static String uncommented(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"' || ch == '\'') {
				int j = i + 1;
				// Scans to the closing quote and stops at a line end. A backslash skips the next
				// character, so an escaped quote does not end the literal.
				while (j < s.length() && s.charAt(j) != ch && s.charAt(j) != '\n') {
					j += s.charAt(j) == '\\' ? 2 : 1;
				}
				out.append(s, i, Math.min(j + 1, s.length()));
				i = j;
			} else if (s.startsWith("//", i)) {
				// Jumps to just before the line break, so the loop's i++ lands on it and it is
				// copied. With no line break left, indexOf gives -1 and the rest of the text is
				// dropped.
				i = s.indexOf('\n', i) - 1;
				if (i < 0) {
					break;
				}
			} else if (s.startsWith("/*", i)) {
				int j = s.indexOf("*/", i + 2);
				// A space takes the place of the block comment so the tokens on either side do not
				// run together. An unclosed comment drops the rest of the text.
				out.append(' ');
				i = j < 0 ? s.length() : j + 1;
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}
}
