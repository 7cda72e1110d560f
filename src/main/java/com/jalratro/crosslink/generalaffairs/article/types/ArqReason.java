/*
 * Holds only the ID_STRING identifier, with no code values.
 */
package com.jalratro.crosslink.generalaffairs.article.types;

public interface ArqReason {
	static final String ID_STRING = "ARQ_RSN";
}
