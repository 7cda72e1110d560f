/*
 * Defines ID_STRING and five progress codes with the same values as AloProgress, but without the
 * delivering pair.
 */
package com.jalratro.crosslink.generalaffairs.article.types;

public interface ArnProgress {
	static final String ID_STRING = "ARN_PROG";
	static final String PENDING = "PG";
	static final String CONFIRMED = "CN";
	static final String CHECKED = "CK";
	static final String RECEIVING = "RG";
	static final String RECEIVED = "RD";
}
