package com.jalratro.crosslink.logistics.transport.types;

/**
 * Source codes for a DCS record: a consignment bill or a box.
 */
public interface DcsSource {
	String ID_STRING		= "DCS_SRC";

	String	CONSIGNMENT_BILL		= "CSB";
	String	BOX						= "BOX";
}
