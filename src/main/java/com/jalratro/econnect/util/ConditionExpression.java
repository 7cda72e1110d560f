/*
 * Turns condition text into a flat list of tokens, then into a tree, and evaluates it. parse runs
 * the Lexer over the text and fills a Bound list that remembers the Argument and field map it was
 * given. buildConditionTree reads such a list by recursive descent, with OR lowest, then AND, then
 * brackets and leaves. calculate builds that tree anew on each call and walks it against the
 * Argument, and getExpression and parse(ConditionTree) convert the other way.
 */
package com.jalratro.econnect.util;

import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Conditions written as text, e.g. {@code PROD_CAT_ID LK '01%' AND (COLOR_ID = 3 OR SEASON IN ('S', 'W'))}
 * (operators as in ConditionLeafNode; ISN and INN take no value; strings are quoted with '').
 * A parsed expression is a list of ConditionLeafNode, "AND", "OR", "(" and ")" in written order;
 * it converts to and from a ConditionTree and can be evaluated against an {@link Argument}.
 */
public class ConditionExpression {
	private ConditionExpression() {
	}

	/** Supplies the values of the names an expression tests. */
	public interface Argument {
		Object getValue(String name);
	}

	/** The fields of the current record of a record set. */
	public static class RecordSetArgument implements Argument {
		private final RecordSet recordSet;
		/**
		 * Starts at 0; gotoRow only stores the number, so a row out of range fails in getRecord
		 * when a value is read.
		 */
		private int row;

		public RecordSetArgument(RecordSet recordSet) {
			this.recordSet = recordSet;
		}

		public void gotoRow(int row) {
			this.row = row;
		}

		public Object getValue(String name) {
			RecordField f = recordSet.getRecord(row).getField(name);
			if (f == null) {
				throw new IllegalArgumentException("No field " + name + " to test");
			}
			return f.getAsObject();
		}
	}

	/** A parsed expression that knows what to evaluate it against. */
	private static class Bound extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
		Argument argument;
		Map fieldMap;
	}

	public static ArrayList parse(String text) {
		return parse(text, null, null);
	}

	/** Parses the text; names are looked up in the argument through fieldMap (name -> argument name). */
	public static ArrayList parse(String text, Map fieldMap, Argument argument) {
		Bound list = new Bound();
		list.argument = argument;
		list.fieldMap = fieldMap;
		Lexer lx = new Lexer(text == null ? "" : text);
		for (String t = lx.next(); t != null; t = lx.next()) {
			if (t.equals("(") || t.equals(")") || t.equalsIgnoreCase("AND") || t.equalsIgnoreCase("OR")) {
				// AND and OR are stored in upper case whatever their case in the text, e.g. "and"
				// becomes "AND"; brackets stay as they are.
				list.add(t.length() > 1 ? t.toUpperCase() : t);
				continue;
			}
			// Any other token starts a leaf: it is the name, the next token is the operator, and
			// the values that follow depend on the operator.
			String op = lx.next();
			if (op == null) {
				throw new IllegalArgumentException("Incomplete condition at " + t);
			}
			op = op.toUpperCase();
			// A leaf starts as STRING; literal switches it to NUMBER as soon as one unquoted value
			// is read.
			ConditionLeafNode leaf = new ConditionLeafNode(t, RecordFieldFormat.STRING, op);
			if (op.equals("IN") || op.equals("NIN") || op.equals("BT")) {
				List<Object> values = new ArrayList<Object>();
				if (!"(".equals(lx.next())) {
					throw new IllegalArgumentException("( expected after " + op);
				}
				// Commas are simply skipped, so values separated only by spaces are accepted too;
				// the number of values, e.g. two for BT, is not checked here.
				for (String v = lx.next(); !")".equals(v); v = lx.next()) {
					if (v == null) {
						throw new IllegalArgumentException(") expected");
					}
					if (!v.equals(",")) {
						values.add(literal(v, leaf));
					}
				}
				for (int i = 0; i < values.size(); i++) {
					put(leaf, i, values.get(i));
				}
			} else if (!op.equals("ISN") && !op.equals("INN")) {
				// Every other operator takes exactly one value; an unknown operator is first
				// noticed by evaluate.
				put(leaf, 0, literal(lx.next(), leaf));
			}
			list.add(leaf);
		}
		return list;
	}

	private static void put(ConditionLeafNode leaf, int i, Object v) {
		if (v instanceof BigDecimal) {
			leaf.setNumber(i, (BigDecimal) v);
		} else {
			leaf.setString(i, (String) v);
		}
	}

	private static Object literal(String token, ConditionLeafNode leaf) {
		if (token == null) {
			throw new IllegalArgumentException("Value expected after " + leaf.name + " " + leaf.operator);
		}
		if (token.startsWith("'")) {
			// Strips the outer quotes and undoubles inner ones, e.g. 'it''s' gives it's.
			return token.substring(1, token.length() - 1).replace("''", "'");
		}
		leaf.type = RecordFieldFormat.NUMBER;
		// Unquoted values must be numbers; a bare word throws NumberFormatException.
		return new BigDecimal(token);
	}

	/** The expression of a condition tree. */
	public static ArrayList parse(ConditionTree tree) {
		ArrayList<Object> list = new Bound();
		// The root is written without brackets and each nested joint node inside them; the leaves
		// put in the list are the tree's own nodes, not copies.
		flatten(tree.getRoot(), list, false);
		return list;
	}

	private static void flatten(ConditionNode node, List<Object> list, boolean nested) {
		if (node instanceof ConditionLeafNode) {
			list.add(node);
		} else if (node instanceof ConditionJointNode) {
			ConditionJointNode j = (ConditionJointNode) node;
			if (nested) {
				list.add("(");
			}
			for (int i = 0; i < j.getChildren().size(); i++) {
				if (i > 0) {
					// Any join type other than OR is written as AND.
					list.add("OR".equalsIgnoreCase(j.joinType) ? "OR" : "AND");
				}
				flatten(j.getChildren().get(i), list, true);
			}
			if (nested) {
				list.add(")");
			}
		}
	}

	/** The text of a parsed expression. */
	public static String getExpression(ArrayList expression) {
		StringBuilder s = new StringBuilder();
		for (Object o : expression) {
			if (o instanceof ConditionLeafNode) {
				ConditionLeafNode l = (ConditionLeafNode) o;
				// A space goes before each item except at the start or right after "(".
				s.append(s.length() == 0 || s.charAt(s.length() - 1) == '(' ? "" : " ").append(l.name).append(' ')
						.append(l.operator);
				boolean list = l.operator.equals("IN") || l.operator.equals("NIN") || l.operator.equals("BT");
				if (list) {
					s.append(" (");
				}
				for (int i = 0; i < l.getValueCount(); i++) {
					Object v = l.getValue(i);
					// Numbers print in plain notation without exponent, strings in quotes with
					// inner quotes doubled, e.g. COLOR_ID IN (3, 5) or SEASON = 'S''S'.
					s.append(i > 0 ? ", " : list ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString()
							: "'" + String.valueOf(v).replace("'", "''") + "'");
				}
				if (list) {
					s.append(")");
				}
			} else {
				// ")" attaches to what precedes it without a space.
				s.append(o.equals(")") || s.length() == 0 || s.charAt(s.length() - 1) == '(' ? "" : " ").append(o);
			}
		}
		return s.toString();
	}

	/** The condition tree of a parsed expression (AND binds before OR). */
	public static ConditionTree buildConditionTree(ArrayList expression) {
		// A one-element array lets the recursive methods share one position in the list and
		// advance it.
		int[] at = { 0 };
		// An empty expression gives a tree with a null root.
		ConditionNode root = expression.isEmpty() ? null : or(expression, at);
		// Tokens left over after a full parse, e.g. a surplus ")", are reported.
		if (at[0] < expression.size()) {
			throw new IllegalArgumentException("Unexpected " + expression.get(at[0]));
		}
		return new ConditionTree(root);
	}

	private static ConditionNode or(List<?> list, int[] at) {
		List<ConditionNode> parts = new ArrayList<ConditionNode>();
		parts.add(and(list, at));
		// Example: A OR B AND C: and reads A, the OR is consumed, and reads B AND C, giving OR(A,
		// AND(B, C)).
		while (at[0] < list.size() && "OR".equals(list.get(at[0]))) {
			at[0]++;
			parts.add(and(list, at));
		}
		return join("OR", parts);
	}

	private static ConditionNode and(List<?> list, int[] at) {
		List<ConditionNode> parts = new ArrayList<ConditionNode>();
		parts.add(primary(list, at));
		while (at[0] < list.size() && "AND".equals(list.get(at[0]))) {
			at[0]++;
			parts.add(primary(list, at));
		}
		return join("AND", parts);
	}

	private static ConditionNode primary(List<?> list, int[] at) {
		// The position advances past the token even when it turns out not to be a condition.
		Object o = at[0] < list.size() ? list.get(at[0]++) : null;
		if ("(".equals(o)) {
			ConditionNode n = or(list, at);
			if (at[0] >= list.size() || !")".equals(list.get(at[0]++))) {
				throw new IllegalArgumentException(") expected");
			}
			return n;
		}
		if (o instanceof ConditionLeafNode) {
			// A clone goes into the tree, so each call gets its own leaf nodes and the parsed
			// list's leaves are not added to it.
			return (ConditionNode) ((ConditionLeafNode) o).clone();
		}
		throw new IllegalArgumentException("Condition expected at " + o);
	}

	private static ConditionNode join(String type, List<ConditionNode> parts) {
		// One part is returned as it is, so no joint node ever has a single child.
		if (parts.size() == 1) {
			return parts.get(0);
		}
		ConditionJointNode j = new ConditionJointNode(type);
		// The tree exists only so addChildLast can attach the parts to j; the joint node alone is
		// returned.
		ConditionTree t = new ConditionTree(j);
		for (ConditionNode p : parts) {
			t.addChildLast(j, p);
		}
		return j;
	}

	/** Evaluates an expression parsed with an argument, against the argument's current values. */
	public static boolean calculate(ArrayList expression) {
		if (!(expression instanceof Bound) || ((Bound) expression).argument == null) {
			throw new IllegalArgumentException("The expression was parsed without an argument");
		}
		Bound b = (Bound) expression;
		// The tree is rebuilt on every call, so the list stays the only state and each evaluation
		// reads the argument's current values.
		return evaluate(buildConditionTree(expression).getRoot(), b.argument, b.fieldMap);
	}

	private static boolean evaluate(ConditionNode node, Argument argument, Map fieldMap) {
		if (node instanceof ConditionJointNode) {
			ConditionJointNode j = (ConditionJointNode) node;
			boolean or = "OR".equalsIgnoreCase(j.joinType);
			for (ConditionNode c : j.getChildren()) {
				// Short-circuits: OR returns true at the first true child and AND returns false at
				// the first false one. When none decides, OR gives false and AND true, which is
				// also what a joint node with no children gives.
				if (evaluate(c, argument, fieldMap) == or) {
					return or;
				}
			}
			return !or;
		}
		ConditionLeafNode l = (ConditionLeafNode) node;
		// fieldMap maps a name of the expression to the argument's name for it; names not in the
		// map are asked for as written.
		Object mapped = fieldMap == null ? null : fieldMap.get(l.name);
		Object v = argument.getValue(mapped != null ? mapped.toString() : l.name);
		switch (l.operator) {
		case "ISN":
			return v == null;
		case "INN":
			return v != null;
		case "IN":
		case "NIN": {
			boolean found = false;
			for (int i = 0; i < l.getValueCount() && !found; i++) {
				// IN is true when any value compares equal; NIN is the opposite, so NIN is true
				// for a null value unless a listed value is null.
				found = compare(v, l.getValue(i)) == 0;
			}
			return found == l.operator.equals("IN");
		}
		case "BT":
			// Inclusive range from the first to the second value, e.g. BT (1, 10) is true for 1
			// and for 10; a null value is never in range.
			return v != null && compare(v, l.getValue(0)) >= 0 && compare(v, l.getValue(1)) <= 0;
		case "LK":
		case "NK": {
			String p = String.valueOf(l.getValue(0));
			// With % the pattern is SQL-like: % matches any run, _ one character and a dot only
			// itself, e.g. '01%' becomes 01.* and matches 0123. Without %, the text is matched
			// literally anywhere in the value, _ included.
			String regex = p.contains("%") ? p.replace(".", "\\.").replace("%", ".*").replace("_", ".") : ".*" + java.util.regex.Pattern.quote(p) + ".*";
			// A null value never matches, so LK is false for null and NK true.
			return (v != null && String.valueOf(v).matches(regex)) == l.operator.equals("LK");
		}
		default:
			if (v == null) {
				// Every comparison operator, != and <> included, is false for a null value.
				return false;
			}
			int c = compare(v, l.getValue(0));
			switch (l.operator) {
			case "=": return c == 0;
			case "!=": case "<>": return c != 0;
			case "<": return c < 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			case ">=": return c >= 0;
			default: throw new IllegalArgumentException("Unknown operator " + l.operator);
			}
		}
	}

	private static int compare(Object value, Object wanted) {
		if (value == null || wanted == null) {
			// Null sorts before every value and equals only null.
			return value == wanted ? 0 : value == null ? -1 : 1;
		}
		if (value instanceof BigDecimal || value instanceof Number) {
			// Numbers compare through BigDecimal of their text, so 3 equals 3.00; the wanted value
			// is trimmed, and one that is not a number throws.
			return new BigDecimal(value.toString()).compareTo(new BigDecimal(wanted.toString().trim()));
		}
		if (value instanceof java.util.Date) {
			// A java.sql.Date compares as DATE and any other Date as TIMESTAMP; the wanted value
			// is converted with that format, then both are compared by milliseconds.
			int type = value instanceof java.sql.Date ? RecordFieldFormat.DATE : RecordFieldFormat.TIMESTAMP;
			Object w = new RecordFieldFormat("", "", type, 0, 0).convert(wanted);
			return Long.compare(((java.util.Date) value).getTime(), ((java.util.Date) w).getTime());
		}
		// Everything else compares as text, case-sensitive and character by character, so "10"
		// sorts before "9".
		return value.toString().compareTo(wanted.toString());
	}

	/** Splits expression text into names, operators, quoted strings, numbers and ( , ). */
	private static class Lexer {
		private final String s;
		private int i;

		Lexer(String s) {
			this.s = s;
		}

		String next() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			if (i >= s.length()) {
				return null;
			}
			int b = i;
			char c = s.charAt(i);
			// Brackets and commas are always one-character tokens.
			if (c == '(' || c == ')' || c == ',') {
				i++;
			} else if (c == '\'') {
				// A quoted string keeps its quotes in the token; a doubled quote stays inside it,
				// and a string with no closing quote runs to the end of the text.
				for (i++; i < s.length(); i++) {
					if (s.charAt(i) == '\'') {
						if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
							i++;
						} else {
							i++;
							break;
						}
					}
				}
			} else if ("=<>!".indexOf(c) >= 0) {
				// A run of = < > ! forms one operator token, e.g. <=, <> or !=.
				while (i < s.length() && "=<>!".indexOf(s.charAt(i)) >= 0) {
					i++;
				}
			} else {
				// A word stops at whitespace, a bracket, a comma, a quote or an operator
				// character, so COLOR_ID=3 splits into COLOR_ID, = and 3.
				while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "(),'=<>!".indexOf(s.charAt(i)) < 0) {
					i++;
				}
			}
			return s.substring(b, i);
		}
	}
}
