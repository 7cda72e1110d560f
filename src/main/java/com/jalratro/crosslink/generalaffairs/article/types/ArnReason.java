/*
 * Holds only the ID_STRING identifier and no code values.
 */
package com.jalratro.crosslink.generalaffairs.article.types;

public interface ArnReason {
	static final String ID_STRING = "ARN_RSN";
}
