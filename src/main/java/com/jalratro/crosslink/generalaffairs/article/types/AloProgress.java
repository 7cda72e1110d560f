/*
 * Defines ID_STRING and seven two-letter progress codes, the only set here that has both the
 * delivering and the receiving codes.
 */
package com.jalratro.crosslink.generalaffairs.article.types;

public interface AloProgress {
	static final String ID_STRING = "ALO_PROG";
	static final String PENDING = "PG";
	static final String CONFIRMED = "CN";
	static final String CHECKED = "CK";
	static final String DELIVERING = "DG";
	static final String DELIVERED = "DD";
	static final String RECEIVING = "RG";
	static final String RECEIVED = "RD";
}
