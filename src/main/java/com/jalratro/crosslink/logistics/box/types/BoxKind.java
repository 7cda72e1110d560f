/*
 * String codes for the kinds of box, grouped under the identifier held in ID_STRING.
 */
package com.jalratro.crosslink.logistics.box.types;

public interface BoxKind {
	public static final String ID_STRING = "BOX_KIND";

	public static final String FROM_BULK_TO_BULK = "BB";

	public static final String FROM_BULK_TO_ASSORTED = "BA";

	public static final String FROM_ASSORTED_TO_ASSORTED = "AA";
}
