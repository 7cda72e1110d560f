/*
 * Pairs a field name with a flag that is true for descending order and false for ascending.
 */
package com.jalratro.econnect.condutil;

import java.io.Serializable;

/** One sort field of a listing. */
public class SortItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean descending;

	public SortItem(String name, boolean descending) {
		this.name = name;
		this.descending = descending;
	}
}
