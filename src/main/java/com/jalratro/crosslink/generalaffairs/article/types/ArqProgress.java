/*
 * Defines ID_STRING and five progress codes matching AloProgress, but without the receiving pair.
 */
package com.jalratro.crosslink.generalaffairs.article.types;

public interface ArqProgress {
	static final String ID_STRING = "ARQ_PROG";
	static final String PENDING = "PG";
	static final String CONFIRMED = "CN";
	static final String CHECKED = "CK";
	static final String DELIVERING = "DG";
	static final String DELIVERED = "DD";
}
