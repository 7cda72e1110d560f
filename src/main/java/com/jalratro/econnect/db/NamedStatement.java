/*
 * Wraps a JDBC PreparedStatement so callers can write SQL with :NAME parameters and platform
 * $FUNCTION$ forms. prepare cuts a {TOP=n} prefix, runs translate to turn the function forms into
 * MariaDB SQL, then lets scan replace each :NAME outside quotes with ? and record the names in
 * order. Values live in a map by name, apart from the JDBC statement, and bound copies them into
 * the JDBC positions just before each execute. getSql and getJdbcSql reuse scan through inline to
 * write values bound by bind as literals.
 */
package com.jalratro.econnect.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JDBC prepared statement whose SQL names its parameters (":NAME") and may use the platform's
 * portable functions ($IIF$(c, a, b), $SUBSTR$, $POS$(text, part), $STRTONUMBER$, $NUMBERTOSTR$,
 * $STRLEN$, $ROUND$, $FLOOR$, $ABS$, $LEFT$, $RIGHT$, $MOD$, $MONTH$, $DAY$, $DATEVALUE$, $DATE$(),
 * $NOW$, $STRTODATE$, $STRTODATETIME$ and the concatenation operator $+$), which are turned into
 * MariaDB SQL; "$NOW$ - n" and "$DATE$ + n" with a number n count n days (date arithmetic). A
 * leading "{TOP=n}" limits a query to n rows. Parameter values stay set when the
 * statement is prepared again (until clearParameters), and a closed statement can be prepared again.
 * A parameter that was never set is SQL NULL.
 */
public class NamedStatement {
	/**
	 * Matches only at the start, after spaces, so "{top = 25} SELECT ..." gives 25 and the rest is
	 * translated without the prefix.
	 */
	private static final Pattern TOP = Pattern.compile("^\\s*\\{\\s*TOP\\s*=\\s*(\\d+)\\s*\\}", Pattern.CASE_INSENSITIVE);
	private static final Map<String, String> FUNCTIONS = new LinkedHashMap<String, String>();
	/**
	 * A sign and a number right after $NOW$ or $DATE$, such as " - 1.5"; the lookahead refuses a
	 * number followed by a word character or a dot, so "- 2.col" is not read as days.
	 */
	private static final Pattern DAYS = Pattern.compile("\\s*([-+])\\s*(\\d+(?:\\.\\d+)?)(?![\\w.])");
	/**
	 * Connections whose session already got PIPES_AS_CONCAT; weak keys let an entry go once its
	 * connection is garbage collected.
	 */
	private static final Map<Connection, Boolean> PIPES = Collections.synchronizedMap(new WeakHashMap<Connection, Boolean>());

	static {
		// {0}, {1}, ... are the arguments; {*} is the whole argument list
		FUNCTIONS.put("IIF", "IF({*})");
		FUNCTIONS.put("SUBSTR", "SUBSTRING({*})");
		// The platform passes (text, part) but LOCATE takes (part, text), hence the swapped
		// placeholders.
		FUNCTIONS.put("POS", "LOCATE({1}, {0})");
		FUNCTIONS.put("STRTONUMBER", "CAST({0} AS DECIMAL(38,10))");
		FUNCTIONS.put("NUMBERTOSTR", "CAST({0} AS CHAR)");
		FUNCTIONS.put("STRLEN", "CHAR_LENGTH({0})");
		FUNCTIONS.put("DATEVALUE", "DATE({0})");
		FUNCTIONS.put("STRTODATE", "CAST({0} AS DATE)");
		FUNCTIONS.put("STRTODATETIME", "CAST({0} AS DATETIME)");
		FUNCTIONS.put("DATE", "CURDATE()");
		FUNCTIONS.put("NOW", "NOW()");
		// These functions have the same name and argument order in MariaDB, so their arguments
		// pass through unchanged.
		for (String same : new String[] { "ROUND", "FLOOR", "ABS", "LEFT", "RIGHT", "MOD", "MONTH", "DAY" }) {
			FUNCTIONS.put(same, same + "({*})");
		}
	}

	private final Connection connection;
	private PreparedStatement statement;
	private String sql;
	private String translated;
	private int top = -1;
	/**
	 * One entry per :NAME occurrence in the JDBC text, so index i is JDBC parameter i + 1 and a
	 * name may repeat.
	 */
	private final List<String> names = new ArrayList<String>();
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Integer> nullTypes = new LinkedHashMap<String, Integer>();
	/**
	 * Names made by bind; only their values are written into the text by inline.
	 */
	private final Set<String> generated = new HashSet<String>();
	private int generatedCount;

	public NamedStatement(Connection connection) {
		this.connection = connection;
	}

	/** Prepares the SQL (closing what was prepared before); set values are kept. */
	public void prepare(String sql) throws SQLException {
		// Closing first means a failed translate or prepare leaves statement null, so executing
		// then reports it is not prepared instead of running the old SQL.
		close();
		this.sql = sql;
		Matcher m = TOP.matcher(sql);
		top = m.find() ? Integer.parseInt(m.group(1)) : -1;
		translated = translate(top >= 0 ? sql.substring(m.end()) : sql);
		StringBuilder jdbc = new StringBuilder();
		names.clear();
		scan(translated, (name, out) -> {
			names.add(name);
			out.append('?');
		}, jdbc);
		// The limit goes after the whole text, so "{TOP=10} SELECT ... ORDER BY x" becomes "SELECT
		// ... ORDER BY x LIMIT 10".
		if (top >= 0) {
			jdbc.append(" LIMIT ").append(top);
		}
		// PIPES records the connection, so the mode is set once per connection; a session setting
		// lasts as long as the connection, so later statements on it also read || as
		// concatenation.
		if (translated.contains("||") && !Boolean.TRUE.equals(PIPES.get(connection))) {
			// $+$ became ||, which MariaDB reads as concatenation only in this mode
			try (Statement s = connection.createStatement()) {
				s.execute("SET SESSION sql_mode = CONCAT(@@sql_mode, ',PIPES_AS_CONCAT')");
			}
			PIPES.put(connection, true);
		}
		statement = connection.prepareStatement(jdbc.toString());
	}

	/** The SQL as prepared, with the values of parameters that composeSql bound written in. */
	public String getSql() {
		return inline(sql);
	}

	/** The SQL as sent to MariaDB (functions turned, row limit applied), still with its named
	 *  parameters; the values of parameters that composeSql bound are written in. */
	public String getJdbcSql() {
		// The limit is appended here because translated was taken after the {TOP=n} prefix was cut
		// off.
		return inline(translated) + (top >= 0 ? " LIMIT " + top : "");
	}

	/** The parameter names of the prepared SQL, in order of appearance. */
	public String[] getParameterNames() {
		// A name used twice is listed once, at its first place.
		return names.stream().distinct().toArray(String[]::new);
	}

	public void setString(String name, String value) { set(name, value, Types.VARCHAR); }
	public void setBigDecimal(String name, BigDecimal value) { set(name, value, Types.DECIMAL); }
	public void setInt(String name, int value) { set(name, value, Types.INTEGER); }

	public void setDate(String name, java.util.Date value) {
		set(name, value == null ? null : new java.sql.Date(value.getTime()), Types.DATE);
	}

	public void setTime(String name, java.util.Date value) {
		set(name, value == null ? null : new Time(value.getTime()), Types.TIME);
	}

	public void setTimestamp(String name, java.util.Date value) {
		set(name, value == null ? null : new Timestamp(value.getTime()), Types.TIMESTAMP);
	}

	public void setNull(String name, int sqlType) {
		set(name, null, sqlType);
	}

	/**
	 * A plain java.util.Date becomes a Timestamp so its time of day is kept; the JDBC date types
	 * pass as they are. The VARCHAR type is used only when the value is null.
	 */
	public void setObject(String name, Object value) {
		set(name, value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof Time
				|| value instanceof Timestamp) ? new Timestamp(((java.util.Date) value).getTime()) : value, Types.VARCHAR);
	}

	private void set(String name, Object value, int nullType) {
		values.put(name, value);
		nullTypes.put(name, nullType);
	}

	/** Binds a value under a new name of its own and returns the name (used by ProvideHelper). */
	String bind(Object value) {
		// Names run C_1_, C_2_, ... per statement, and neither clearParameters nor prepare resets
		// the counter, so later binds do not reuse an earlier name.
		String name = "C_" + (++generatedCount) + "_";
		generated.add(name);
		setObject(name, value);
		return name;
	}

	public void clearParameters() {
		values.clear();
		nullTypes.clear();
		generated.clear();
	}

	public ResultSet executeQuery() throws SQLException {
		return bound().executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return bound().executeUpdate();
	}

	private PreparedStatement bound() throws SQLException {
		if (statement == null) {
			throw new SQLException("The statement is not prepared");
		}
		// Walks positions rather than distinct names, so a name appearing twice gets its value at
		// both places.
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			Object v = values.get(name);
			if (!values.containsKey(name)) {
				// A parameter the caller never set is SQL NULL (statements read for their columns
				// only, or whose value means "none").
				statement.setNull(i + 1, java.sql.Types.NULL);
			} else if (v == null) {
				// A value set to null uses the type its setter recorded, for example DATE after
				// setDate(name, null).
				statement.setNull(i + 1, nullTypes.get(name));
			} else {
				statement.setObject(i + 1, v);
			}
		}
		return statement;
	}

	/** Closes the JDBC statement; the NamedStatement can be prepared again. */
	public void close() throws SQLException {
		if (statement != null) {
			PreparedStatement s = statement;
			// Cleared before closing, so the object counts as unprepared even if close throws.
			statement = null;
			s.close();
		}
	}

	private String inline(String text) {
		// With no bound values there is nothing to write in, and null text (before any prepare) is
		// returned as is.
		if (text == null || generated.isEmpty()) {
			return text;
		}
		StringBuilder out = new StringBuilder();
		scan(text, (name, o) -> {
			if (generated.contains(name)) {
				o.append(literal(values.get(name)));
			} else {
				// Names not made by bind stay as :NAME, so the result still shows the caller's own
				// parameters.
				o.append(':').append(name);
			}
		}, out);
		return out.toString();
	}

	/** An SQL literal of a value. */
	static String literal(Object v) {
		if (v == null) {
			return "NULL";
		}
		if (v instanceof BigDecimal) {
			// toPlainString avoids exponent notation: 1E+3 is written 1000.
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Number) {
			return v.toString();
		}
		if (v instanceof java.util.Date) {
			// Timestamp is neither java.sql.Date nor Time, so it takes the full date-time pattern
			// with milliseconds.
			String f = v instanceof java.sql.Date ? "yyyy-MM-dd" : v instanceof Time ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
			return "'" + new SimpleDateFormat(f).format((java.util.Date) v) + "'";
		}
		// Backslashes are doubled and single quotes doubled, so it's becomes 'it''s'.
		return "'" + v.toString().replace("\\", "\\\\").replace("'", "''") + "'";
	}

	private interface ParameterSink {
		void parameter(String name, StringBuilder out);
	}

	/** Copies text to out, handing each :NAME outside quotes to the sink. */
	private static void scan(String text, ParameterSink sink, StringBuilder out) {
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"' || c == '`') {
				int j = closing(text, i);
				out.append(text, i, j + 1);
				i = j;
			} else if (c == ':' && i + 1 < n && isNameStart(text.charAt(i + 1)) && (i == 0 || text.charAt(i - 1) != ':')) {
				int j = i + 1;
				while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
					j++;
				}
				sink.parameter(text.substring(i + 1, j), out);
				// j is the first character after the name; the loop's i++ moves there.
				i = j - 1;
			} else {
				out.append(c);
			}
		}
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	/** The index of the quote closing the quoted text that starts at i (or the last index). */
	private static int closing(String text, int i) {
		char q = text.charAt(i);
		for (int j = i + 1; j < text.length(); j++) {
			char c = text.charAt(j);
			// Inside '...' and "..." a backslash escapes the next character; backticks have no
			// backslash escape.
			if (c == '\\' && q != '`') {
				j++;
			} else if (c == q) {
				// A doubled quote, as in 'it''s', is an escaped quote and does not end the text.
				if (j + 1 < text.length() && text.charAt(j + 1) == q) {
					j++;
				} else {
					return j;
				}
			}
		}
		// An unclosed quote runs to the end of the text, so the rest is copied whole.
		return text.length() - 1;
	}

	/** Turns the platform's $FUNCTION$ forms and $+$ into MariaDB SQL. */
	static String translate(String text) {
		StringBuilder out = new StringBuilder();
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if (c == '\'' || c == '"' || c == '`') {
				int j = closing(text, i);
				out.append(text, i, j + 1);
				i = j;
				continue;
			}
			// A $ starts a form only when another $ follows, and the text between is its name, so
			// $ROUND$ gives ROUND; a lone $ is copied.
			int end = c == '$' ? text.indexOf('$', i + 1) : -1;
			String name = end > i ? text.substring(i + 1, end) : null;
			if ("+".equals(name)) {
				out.append("||");
				i = end;
			} else if (name != null && name.startsWith("@") && name.indexOf('@', 1) > 0) {
				// $@DIALECT@text$: text only that database needs (e.g. Access's join parentheses)
				i = end;
			} else if (name != null && FUNCTIONS.containsKey(name)) {
				List<String> args = new ArrayList<String>();
				int k = end + 1;
				while (k < n && Character.isWhitespace(text.charAt(k))) {
					k++;
				}
				// Without parentheses, as in $NOW$, args stays empty and k goes back to just after
				// the closing $, so {*} becomes empty text.
				if (k < n && text.charAt(k) == '(') {
					k = arguments(text, k, args);
				} else {
					k = end + 1;
				}
				// For example, $POS$(name, 'x') gives args [name, 'x'], and LOCATE({1}, {0})
				// becomes LOCATE('x', name); $IIF$(a, b, c) becomes IF(a, b, c).
				String t = FUNCTIONS.get(name).replace("{*}", String.join(", ", args));
				for (int a = 0; a < args.size(); a++) {
					t = t.replace("{" + a + "}", args.get(a));
				}
				Matcher days = DAYS.matcher(text).region(k, n);
				// Only after $NOW$ and $DATE$: $NOW$ - 1.5 becomes (NOW() - INTERVAL 1.5 * 86400
				// SECOND) and $DATE$ + 7 becomes (CURDATE() + INTERVAL 7 * 86400 SECOND).
				if ((name.equals("NOW") || name.equals("DATE")) && days.lookingAt()) {
					t = "(" + t + " " + days.group(1) + " INTERVAL " + days.group(2) + " * 86400 SECOND)";
					k = days.end();
				}
				out.append(t);
				i = k - 1;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** Reads the parenthesised argument list starting at open into args (each translated) and
	 *  returns the index after the closing parenthesis. */
	private static int arguments(String text, int open, List<String> args) {
		// depth counts the opening parenthesis too, so commas split only at depth 1 and a nested
		// call such as ROUND(a, 2) stays one argument.
		int depth = 0, start = open + 1;
		for (int j = open; j < text.length(); j++) {
			char c = text.charAt(j);
			if (c == '\'' || c == '"' || c == '`') {
				// Quoted text is skipped whole, so parentheses and commas inside strings do not
				// count.
				j = closing(text, j);
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0 || c == ',' && depth == 1) {
				String arg = text.substring(start, j).trim();
				// An empty argument is kept only when a comma ends it: $IIF$(a, , b) has three
				// arguments, but $DATE$() has none.
				if (arg.length() > 0 || c == ',') {
					// Each argument is translated on its own, so nested forms such as
					// $ROUND$($STRTONUMBER$(x), 2) turn too.
					args.add(translate(arg));
				}
				start = j + 1;
				if (c == ')') {
					return j + 1;
				}
			}
		}
		throw new IllegalArgumentException("Unbalanced parentheses in: " + text);
	}
}
