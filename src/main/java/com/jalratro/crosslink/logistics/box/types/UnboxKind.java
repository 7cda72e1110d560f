/*
 * String codes for the kinds of unboxing, grouped under the identifier held in ID_STRING.
 */
package com.jalratro.crosslink.logistics.box.types;

public interface UnboxKind {
	public static final String ID_STRING = "UNBOX_KIND";

	public static final String FROM_BULK_TO_BULK = "BB";

	public static final String FROM_ASSORTED_TO_BULK = "AB";

	public static final String FROM_ASSORTED_TO_ASSORTED = "AA";
}
