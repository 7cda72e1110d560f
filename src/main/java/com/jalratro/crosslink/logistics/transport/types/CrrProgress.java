package com.jalratro.crosslink.logistics.transport.types;

/**
 * Progress codes for a carrier record, stored as two-letter strings under the ID_STRING type.
 */
public interface CrrProgress {
	String ID_STRING	= "CRR_PROG";

	String	PENDING		= "PG";
	String	CONFIRMED	= "CN";
	String	CHECKED		= "CK";
	String	PACKED		= "PK";
	String	CONSIGNED	= "CS";
}
