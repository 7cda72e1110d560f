/*
 * Turns a listing's fixed SQL pieces and the caller's criteria into one query on a NamedStatement
 * and prepares it. composeSql gathers WHERE predicates from where and from each criteria tree,
 * ORDER BY items from order, the criteria sort and keyOrder, and a {TOP=n} prefix from maxRows.
 * addCondition decodes a tree and hands its root to toSql, which recurses through joints and turns
 * each leaf into a predicate. Each leaf binds its values on the same statement under generated
 * names before prepare, which keeps them.
 */
package com.jalratro.econnect.db;

import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.dataformat.RecordFieldFormat;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds the query of a listing from its fixed parts and the caller's criteria, and prepares it.
 * The criteria are null, a ConditionTree (or its encoded form, String or byte[]) or a Map with
 * "bound" and "filter" trees, a "sort" list and a "maxRows" limit. Condition values become
 * statement parameters; condition names are mapped through fieldMap to SQL expressions (a name
 * mapped to null is left out).
 */
public class ProvideHelper {
	/** Names and expressions the criteria may use: no quotes, comments, statement breaks or subqueries. */
	private static final Pattern UNSAFE = Pattern.compile("['\";#]|--|/\\*|\\b(?i:SELECT|UNION|INTO)\\b");

	private ProvideHelper() {
	}

	/**
	 * SELECT ... WHERE ... GROUP BY groupBy ORDER BY order, the criteria's sort, keyOrder: order is the
	 * order the caller relies on, keyOrder (usually the key) settles the rest.
	 */
	public static void composeSql(NamedStatement statement, String select, String where, String groupBy,
			String order, String keyOrder, Object condition, Map fieldMap) throws SQLException {
		composeSql(statement, select, where, groupBy, "", order, keyOrder, condition, fieldMap);
	}

	/** As the eight-argument form, with a HAVING predicate after GROUP BY. */
	public static void composeSql(NamedStatement statement, String select, String where, String groupBy,
			String having, String order, String keyOrder, Object condition, Map fieldMap) throws SQLException {
		List<String> conditions = new ArrayList<String>();
		if (where != null && where.trim().length() > 0) {
			conditions.add(where);
		}
		List<String> sorts = new ArrayList<String>();
		if (order != null && order.trim().length() > 0) {
			sorts.add(order);
		}
		Object maxRows = null;
		if (condition instanceof Map) {
			Map criteria = (Map) condition;
			addCondition(statement, criteria.get("bound"), fieldMap, conditions);
			addCondition(statement, criteria.get("filter"), fieldMap, conditions);
			if (criteria.get("sort") instanceof List) {
				for (Object o : (List) criteria.get("sort")) {
					SortItem item = (SortItem) o;
					// Sorts on names mapped to null or to ANY(...) are dropped, as there is no
					// column to sort by in this query.
					if (!unmapped(item.name, fieldMap) && !any(expression(item.name, fieldMap))) {
						sorts.add(expression(item.name, fieldMap) + (item.descending ? " DESC" : ""));
					}
				}
			}
			maxRows = criteria.get("maxRows");
		} else {
			addCondition(statement, condition, fieldMap, conditions);
		}
		StringBuilder sql = new StringBuilder();
		// A zero, negative or non-number maxRows sets no limit.
		if (maxRows instanceof Number && ((Number) maxRows).intValue() > 0) {
			sql.append("{TOP=").append(((Number) maxRows).intValue()).append("}");
		}
		sql.append(select);
		for (int i = 0; i < conditions.size(); i++) {
			// Each predicate gets its own parentheses before the AND, so where "a = 1 OR b = 2"
			// plus a filter c = 3 gives WHERE (a = 1 OR b = 2) AND (c = :C_1_).
			sql.append(i == 0 ? " WHERE (" : " AND (").append(conditions.get(i)).append(")");
		}
		// Callers pass "list HAVING predicate" here too. With an empty list the query is one total row,
		// which they read even when nothing matches (a row of nulls), so no HAVING filters it.
		if (groupBy != null && groupBy.trim().length() > 0 && !groupBy.trim().regionMatches(true, 0, "HAVING ", 0, 7)) {
			sql.append(" GROUP BY ").append(groupBy);
		}
		if (having != null && having.trim().length() > 0) {
			sql.append(" HAVING ").append(having);
		}
		if (keyOrder != null && keyOrder.trim().length() > 0) {
			sorts.add(keyOrder);
		}
		if (!sorts.isEmpty()) {
			sql.append(" ORDER BY ").append(String.join(", ", sorts));
		}
		statement.prepare(sql.toString());
	}

	private static void addCondition(NamedStatement statement, Object condition, Map fieldMap, List<String> conditions) {
		ConditionTree tree;
		if (condition instanceof ConditionTree) {
			tree = (ConditionTree) condition;
		} else if (condition instanceof String || condition instanceof byte[]) {
			tree = new ConditionTree();
			tree.unmarshal(condition instanceof String ? ((String) condition).getBytes(StandardCharsets.UTF_8)
					: (byte[]) condition);
		} else if (condition == null) {
			return;
		} else {
			// Any other object is rejected rather than ignored, so a wrong criteria type does not
			// quietly return every row.
			throw new IllegalArgumentException("Unknown criteria: " + condition.getClass().getName());
		}
		// A tree whose root gives null (empty joints, or only unmapped names) adds no predicate.
		String sql = toSql(statement, tree.getRoot(), fieldMap);
		if (sql != null) {
			conditions.add(sql);
		}
	}

	/**
	 * The SQL of a node (null for an empty joint), binding its values to the statement. A name mapped
	 * to ANY(SELECT c FROM ... WHERE ...) (a value of the row's details) is EXISTS over that sub-select
	 * with the condition on c inside; <>, NK, NI and ISN are NOT EXISTS of =, LK, IN and INN.
	 */
	static String toSql(NamedStatement statement, ConditionNode node, Map fieldMap) {
		if (node == null) {
			return null;
		}
		if (node instanceof ConditionJointNode) {
			ConditionJointNode joint = (ConditionJointNode) node;
			String op = "OR".equalsIgnoreCase(joint.joinType) ? " OR " : " AND ";
			List<String> parts = new ArrayList<String>();
			for (ConditionNode child : joint.getChildren()) {
				String s = toSql(statement, child, fieldMap);
				if (s != null) {
					parts.add(s);
				}
			}
			// Children that give null are skipped, and an empty joint gives null so its parent
			// skips it too: AND(x = 1, AND()) gives (x = :C_1_).
			return parts.isEmpty() ? null : "(" + String.join(op, parts) + ")";
		}
		ConditionLeafNode leaf = (ConditionLeafNode) node;
		if (unmapped(leaf.name, fieldMap)) {
			return null;
		}
		String expr = expression(leaf.name, fieldMap);
		// A missing operator means =; operators are matched trimmed and in upper case.
		String op = leaf.operator == null ? "=" : leaf.operator.trim().toUpperCase();
		if (any(expr)) {
			// sub is the text inside ANY(...): ANY(SELECT d.QTY FROM D d WHERE d.ID = h.ID) gives
			// SELECT d.QTY FROM D d WHERE d.ID = h.ID.
			String sub = expr.trim().substring(4, expr.trim().length() - 1);
			String positive = op.equals("<>") || op.equals("!=") ? "=" : op.equals("NK") ? "LK"
					: op.equals("NI") || op.equals("NIN") ? "IN" : op.equals("ISN") ? "INN" : op;
			// The tested column is the text between "SELECT " and " FROM ", and its positive test
			// is ANDed after the sub-select's own condition, so the mapped sub-select needs a
			// WHERE; <> 5 gives NOT EXISTS(SELECT ... WHERE d.ID = h.ID AND d.QTY = :C_1_).
			return (positive.equals(op) ? "EXISTS(" : "NOT EXISTS(") + sub + " AND "
					+ toSql(statement, leaf, sub.substring(7, sub.indexOf(" FROM ")), positive) + ")";
		}
		return toSql(statement, leaf, expr, op);
	}

	/** The SQL of a leaf on the expression expr with the operator op. */
	private static String toSql(NamedStatement statement, ConditionLeafNode leaf, String expr, String op) {
		switch (op) {
		case "ISN":
			return expr + " IS NULL";
		case "INN":
			return expr + " IS NOT NULL";
		case "IN":
		case "NIN":
		case "NI": {
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < leaf.getValueCount(); i++) {
				items.add(":" + statement.bind(value(leaf, i)));
			}
			if (items.isEmpty()) {
				// An empty value list gives a constant predicate instead of IN (): IN then matches
				// no row, NOT IN every row.
				return op.equals("IN") ? "1 = 0" : "1 = 1";
			}
			return expr + (op.equals("IN") ? " IN (" : " NOT IN (") + String.join(", ", items) + ")";
		}
		case "BT":
			return expr + " BETWEEN :" + statement.bind(value(leaf, 0)) + " AND :" + statement.bind(value(leaf, 1));
		case "LK":
		case "NK":
		case "LL": {
			// LL: starts with the value
			String v = leaf.getAsString();
			// A value without % is wrapped: LK and NK match anywhere (%abc%), LL only at the start
			// (abc%); a value with its own % is used as is.
			if (v.indexOf('%') < 0) {
				v = (op.equals("LL") ? "" : "%") + v + "%";
			}
			return expr + (op.equals("NK") ? " NOT LIKE :" : " LIKE :") + statement.bind(v);
		}
		case "=": case "!=": case "<>": case "<": case ">": case "<=": case ">=":
			String sqlOp = op.equals("!=") ? "<>" : op;
			if (leaf.type == ConditionLeafNode.EXPRESSION) {
				// An EXPRESSION leaf compares with SQL text instead of a bound value; the text
				// must pass the UNSAFE check and is put in parentheses.
				return expr + " " + sqlOp + " (" + safe(leaf.getAsString()) + ")";
			}
			Object v = value(leaf, 0);
			if (v == null) {
				// A null value turns = into IS NULL and <> into IS NOT NULL; the other comparisons
				// keep their operator against NULL.
				return expr + (sqlOp.equals("=") ? " IS NULL" : sqlOp.equals("<>") ? " IS NOT NULL" : " " + sqlOp + " NULL");
			}
			return expr + " " + sqlOp + " :" + statement.bind(v);
		default:
			throw new IllegalArgumentException("Unknown condition operator " + leaf.operator);
		}
	}

	private static Object value(ConditionLeafNode leaf, int i) {
		Object v = leaf.getValue(i);
		switch (leaf.type) {
		case RecordFieldFormat.NUMBER: case RecordFieldFormat.DATE: case RecordFieldFormat.TIME:
		case RecordFieldFormat.TIMESTAMP: case RecordFieldFormat.CHAR: case RecordFieldFormat.STRING:
			// Values of the listed field types are converted through a RecordFieldFormat of that
			// type; values of other types pass unchanged.
			return new RecordFieldFormat("", "", leaf.type, 0, 0).convert(v);
		default:
			return v;
		}
	}

	/**
	 * Whether fieldMap maps the name to null: such a condition or sort has no column in this
	 * query (a value computed afterwards, or read from the criteria by the caller) and is left out.
	 */
	private static boolean unmapped(String name, Map fieldMap) {
		// A name absent from fieldMap counts as mapped to itself, so only an explicit null entry
		// drops it.
		return fieldMap != null && fieldMap.containsKey(name) && fieldMap.get(name) == null;
	}

	/** Whether an expression is ANY(subquery), a value of the row's details: it is tested with EXISTS and sorts nothing. */
	private static boolean any(String expr) {
		return expr.trim().regionMatches(true, 0, "ANY(", 0, 4);
	}

	/** The SQL expression of a condition or sort name: its fieldMap entry, else the name itself. */
	static String expression(String name, Map fieldMap) {
		Object mapped = fieldMap == null ? null : fieldMap.get(name);
		// A mapped expression is used as given; only a name used as itself goes through the UNSAFE
		// check.
		return mapped != null ? mapped.toString() : safe(name);
	}

	private static String safe(String sql) {
		if (UNSAFE.matcher(sql).find()) {
			throw new IllegalArgumentException("Not allowed in a condition: " + sql);
		}
		return sql;
	}
}
