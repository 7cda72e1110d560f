/*
 * Adds no behaviour to ArrayList; it is Serializable through ArrayList, so it travels together
 * with its SortItem entries.
 */
package com.jalratro.econnect.condutil;

import java.util.ArrayList;

/** The sort fields of a listing, most significant first (sent as criteria "sort"). */
public class SortList extends ArrayList<SortItem> {
	private static final long serialVersionUID = 1L;
}
