package com.jalratro.crosslink.logistics.transport.types;

/**
 * Progress codes for a consignment bill; ARRIVED is the stage after CONSIGNED.
 */
public interface CsbProgress {
	String ID_STRING	= "CSB_PROG";

	String	PENDING		= "PG";
	String	CONFIRMED	= "CN";
	String	CHECKED		= "CK";
	String	CONSIGNED	= "CS";
	String	ARRIVED		= "AR";
}
