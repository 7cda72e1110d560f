/*
 * Describes one record field: its name, caption, type code, length, decimals and character case,
 * built either from a data dictionary column or from explicit values. The static mappers turn
 * Variant and java.sql.Types codes into the type codes. convert coerces an incoming value to the
 * field's Java class through toNumber, toText and toMillis, and RecordSet.locate and the
 * record-set loaders rely on it when comparing or storing values.
 */
package com.jalratro.econnect.dataformat;

import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * The name, caption and data type of one field of a record. The type codes are the platform's
 * own: NUMBER 1 (BigDecimal), DATE 11, TIME 12, TIMESTAMP 13, CHAR 21 and STRING 22 (String),
 * BINARY 31 (byte[]) and OBJECT 41 (any serializable value).
 */
public class RecordFieldFormat implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final int NUMBER = 1;
	public static final int DATE = 11;
	public static final int TIME = 12;
	public static final int TIMESTAMP = 13;
	public static final int CHAR = 21;
	public static final int STRING = 22;
	public static final int BINARY = 31;
	public static final int OBJECT = 41;

	private String name;
	private String label;
	private int type;
	private int length;
	private int decimal;
	/**
	 * Neither constructor sets the character case, so every field starts as normal, and the class
	 * offers no setter for it.
	 */
	private CharacterCase characterCase = CharacterCase.normal;

	/**
	 * The format of a dictionary column, named "TABLE.COLUMN". The field is named COLUMN and
	 * labelled with the column's caption; a column the dictionary lacks becomes a string field.
	 */
	public RecordFieldFormat(String model) {
		// With no dot, lastIndexOf gives -1 and the whole string becomes the name, while the full
		// string is still what the dictionary is asked for.
		this.name = model.substring(model.lastIndexOf('.') + 1);
		DataModel.ColumnModel cm = DataModel.getDefault().getColumnModel(model);
		if (cm == null) {
			type = STRING;
			label = name;
		} else {
			type = fromVariantType(cm.variantType);
			length = cm.precision;
			decimal = cm.scale;
			label = cm.caption;
		}
	}

	public RecordFieldFormat(String name, String label, int type, int length, int decimal) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.length = length;
		this.decimal = decimal;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
	public int getType() { return type; }
	public int getLength() { return length; }
	public int getDecimal() { return decimal; }
	public CharacterCase getCharacterCase() { return characterCase; }

	/** The number of characters a value of this field needs when shown. */
	public int getWidth() {
		switch (type) {
		case NUMBER:
			// For numbers one character is added to the length, two when there are decimals:
			// length 10 with 2 decimals gives 12, with no decimals 11, and no length at all gives
			// 12.
			return length > 0 ? length + (decimal > 0 ? 2 : 1) : 12;
		case DATE:
			return 10;
		case TIME:
			return 8;
		case TIMESTAMP:
			return 19;
		default:
			// CHAR, STRING, BINARY and OBJECT use the length, or 10 when it is zero or negative.
			return length > 0 ? length : 10;
		}
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** The platform type of a com.borland.dx.dataset.Variant type. */
	public static int fromVariantType(int variantType) {
		switch (variantType) {
		case Variant.BYTE: case Variant.SHORT: case Variant.INT: case Variant.LONG:
		case Variant.FLOAT: case Variant.DOUBLE: case Variant.BIGDECIMAL:
			return NUMBER;
		// Booleans become a CHAR field, and toText writes them as "T" or "F".
		case Variant.BOOLEAN:
			return CHAR;
		case Variant.DATE:
			return DATE;
		case Variant.TIME:
			return TIME;
		case Variant.TIMESTAMP:
			return TIMESTAMP;
		case Variant.BYTE_ARRAY: case Variant.INPUTSTREAM:
			return BINARY;
		case Variant.OBJECT:
			return OBJECT;
		default:
			return STRING;
		}
	}

	/** The com.borland.dx.dataset.Variant type that holds values of a platform type. */
	public static int toVariantType(int type) {
		switch (type) {
		case NUMBER: return Variant.BIGDECIMAL;
		case DATE: return Variant.DATE;
		case TIME: return Variant.TIME;
		case TIMESTAMP: return Variant.TIMESTAMP;
		case BINARY: return Variant.BYTE_ARRAY;
		case OBJECT: return Variant.OBJECT;
		// CHAR has no case of its own here and maps to a STRING Variant, so a Variant BOOLEAN that
		// became CHAR comes back as STRING, not BOOLEAN.
		default: return Variant.STRING;
		}
	}

	/** The platform type of a java.sql.Types column type. */
	public static int fromSqlType(int sqlType) {
		switch (sqlType) {
		// Unlike fromVariantType, JDBC BIT and BOOLEAN columns become NUMBER, so they are read
		// with getBigDecimal when loaded.
		case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: case Types.SMALLINT:
		case Types.INTEGER: case Types.BIGINT: case Types.REAL: case Types.FLOAT:
		case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
			return NUMBER;
		case Types.CHAR: case Types.NCHAR:
			return CHAR;
		case Types.DATE:
			return DATE;
		case Types.TIME:
			return TIME;
		case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
			return TIMESTAMP;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			return BINARY;
		case Types.JAVA_OBJECT: case Types.OTHER:
			return OBJECT;
		default:
			return STRING;
		}
	}

	/** Converts a value to the Java class this field holds (null stays null). */
	public Object convert(Object v) {
		if (v == null) {
			return null;
		}
		switch (type) {
		case NUMBER:
			return toNumber(v);
		case DATE:
			// A Timestamp or other java.util.Date that is not a java.sql.Date is rebuilt from its
			// milliseconds, which keeps its time of day.
			return v instanceof java.sql.Date ? v : new java.sql.Date(toMillis(v));
		case TIME:
			return v instanceof Time ? v : new Time(toMillis(v));
		case TIMESTAMP:
			return v instanceof Timestamp ? v : new Timestamp(toMillis(v));
		case CHAR: case STRING:
			return toText(v);
		case BINARY:
			return v instanceof byte[] ? v : toText(v).getBytes(StandardCharsets.UTF_8);
		default:
			return v;
		}
	}

	static BigDecimal toNumber(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Double || v instanceof Float) {
			// BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 becomes
			// 0.1 rather than its full binary expansion.
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Number) {
			// Integer, Long and any other Number go through longValue, so a fractional value of an
			// unlisted Number class loses its fraction.
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		// Blank text gives null; text that is not a number makes the BigDecimal constructor throw
		// NumberFormatException.
		return s.length() == 0 ? null : new BigDecimal(s);
	}

	static String toText(Object v) {
		if (v instanceof BigDecimal) {
			// toPlainString avoids exponent notation: a value of 1E+3 is written as 1000.
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "T" : "F";
		}
		if (v instanceof byte[]) {
			return new String((byte[]) v, StandardCharsets.UTF_8);
		}
		return v.toString();
	}

	static long toMillis(Object v) {
		if (v instanceof java.util.Date) {
			return ((java.util.Date) v).getTime();
		}
		if (v instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) v).getTime();
		}
		if (v instanceof LocalDate) {
			return java.sql.Date.valueOf((LocalDate) v).getTime();
		}
		if (v instanceof LocalTime) {
			return Time.valueOf((LocalTime) v).getTime();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		// Compact digits are rewritten to the JDBC escape forms: eight digits yyyyMMdd become
		// yyyy-MM-dd, and fourteen digits yyyyMMddHHmmss become yyyy-MM-dd HH:mm:ss.
		if (s.matches("\\d{8}")) {
			s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
		} else if (s.matches("\\d{14}")) {
			s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8) + " "
					+ s.substring(8, 10) + ":" + s.substring(10, 12) + ":" + s.substring(12);
		}
		// The text is then chosen by shape: ten characters with a dash at position 4 is a date,
		// eight with a colon at position 2 is a time, and anything else goes to Timestamp.valueOf,
		// which throws IllegalArgumentException on other text; all are read in the default time
		// zone.
		if (s.length() == 10 && s.charAt(4) == '-') {
			return java.sql.Date.valueOf(s).getTime();
		}
		if (s.length() == 8 && s.charAt(2) == ':') {
			return Time.valueOf(s).getTime();
		}
		return Timestamp.valueOf(s).getTime();
	}
}
