/*
 * Pairs a code with a display value. Equality and hashing use only the code, so two entries with
 * the same code but different captions are equal and collapse into one in sets and maps.
 */
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.Objects;

/** A code and its description, as shown in combo boxes (the description is what is displayed). */
public class CodeValue implements Serializable {
	private static final long serialVersionUID = 1L;

	public Object code;
	public Object value;

	public CodeValue() {
	}

	public CodeValue(Object code, Object value) {
		this.code = code;
		this.value = value;
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}

	public boolean equals(Object o) {
		return o instanceof CodeValue && Objects.equals(code, ((CodeValue) o).code);
	}

	public int hashCode() {
		return Objects.hashCode(code);
	}
}
