package com.jalratro.crosslink.logistics.transport.types;

/**
 * Progress codes for a VWC record, ending at RETURNED.
 */
public interface VwcProgress {
	String ID_STRING	= "VWC_PROG";

	String	PENDING		= "PG";
	String	CONFIRMED	= "CN";
	String	DEPARTED	= "DP";
	String	RETURNED	= "RT";
}
