/*
 * Stores one condition as a name, a type code, an operator and an Object array of values that
 * grows as needed. The one-value setters and the list setters replace the whole array, while the
 * indexed setters extend it. The getters read index 0 and give null for an empty slot.
 */
package com.jalratro.econnect.condutil;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * One condition: a field (or SQL expression) name, the type of its values (the field type codes
 * of RecordFieldFormat, or EXPRESSION to compare with an SQL expression), an operator and values.
 * Operators: = != &lt;&gt; &lt; &lt;= &gt; &gt;=, LK / NK (like / not like; without % the value is
 * looked for anywhere), IN / NIN (a list), BT (between values 0 and 1), ISN / INN (is null / not null).
 */
public class ConditionLeafNode extends ConditionNode {
	private static final long serialVersionUID = 1L;

	/** The type of a leaf compared with the SQL expression set by setExpression. */
	public static final int EXPRESSION = 101;

	public String name;
	public int type;
	public String operator;
	/**
	 * Never null; it starts empty, so getValueCount is 0 and getValue returns null until a setter
	 * runs.
	 */
	private Object[] values = new Object[0];

	public ConditionLeafNode(String name, int type, String operator) {
		this.name = name;
		this.type = type;
		this.operator = operator;
	}

	public int getValueCount() {
		return values.length;
	}

	public Object getValue(int index) {
		return index < values.length ? values[index] : null;
	}

	/**
	 * Grows the array to index + 1 with nulls in between; for example, put(1, x) on an empty array
	 * gives [null, x], as a BT upper bound would be stored.
	 */
	private void put(int index, Object value) {
		if (index >= values.length) {
			values = Arrays.copyOf(values, index + 1);
		}
		values[index] = value;
	}

	public void setString(String value) { values = new Object[] { value }; }
	public void setString(int index, String value) { put(index, value); }
	public void setNumber(BigDecimal value) { values = new Object[] { value }; }
	public void setNumber(int index, BigDecimal value) { put(index, value); }
	public void setDate(java.util.Date value) { values = new Object[] { value }; }
	public void setDate(int index, java.util.Date value) { put(index, value); }
	public void setTimestamp(java.util.Date value) { values = new Object[] { value }; }
	/**
	 * The caller's array is copied, so later changes to it do not reach the node; a null list
	 * throws NullPointerException.
	 */
	public void setStringList(String[] list) { values = list.clone(); }
	public void setNumberList(BigDecimal[] list) { values = list.clone(); }

	/** The SQL expression the name is compared with (type EXPRESSION). */
	public void setExpression(String expression) { values = new Object[] { expression }; }

	public String getString() {
		Object v = getValue(0);
		return v == null ? null : v.toString();
	}

	public BigDecimal getNumber() {
		Object v = getValue(0);
		// A value that is not a BigDecimal is parsed from its trimmed text, so the string " 12.50
		// " gives 12.50. Text that is not a number throws NumberFormatException.
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
	}

	public java.util.Date getDate() {
		// The cast throws ClassCastException when value 0 is not a Date, for example a string.
		return (java.util.Date) getValue(0);
	}

	/** The first value as text ("" for none; numbers in plain notation). */
	public String getAsString() {
		Object v = getValue(0);
		return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public Object clone() {
		ConditionLeafNode n = (ConditionLeafNode) super.clone();
		// The array is copied so that setting values on one node does not change the other, but
		// the value objects themselves are shared.
		n.values = values.clone();
		return n;
	}

	public String toString() {
		return name + " " + operator + " " + Arrays.toString(values);
	}
}
