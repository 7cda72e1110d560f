package com.jalratro.crosslink.logistics.transport.types;

/**
 * Progress codes for a DCS record, ending at RECEIVED.
 */
public interface DcsProgress {
	String ID_STRING	= "DCS_PROG";

	String	PENDING		= "PG";
	String	CONFIRMED	= "CN";
	String	CHECKED		= "CK";
	String	RECEIVED	= "RD";
}
