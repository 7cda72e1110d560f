/*
 * Holds only the ID_STRING identifier; unlike the progress interfaces it defines no code values.
 */
package com.jalratro.crosslink.generalaffairs.article.types;

public interface AldReason {
	static final String ID_STRING = "ALD_RSN";
}
