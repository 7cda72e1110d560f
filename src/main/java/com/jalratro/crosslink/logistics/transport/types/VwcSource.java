package com.jalratro.crosslink.logistics.transport.types;

/**
 * Source codes for a VWC record: a goods delivery note or a box.
 */
public interface VwcSource {
	String ID_STRING		= "VWC_SRC";

	String	GOODS_DELIVERY_NOTE		= "GDN";
	String	BOX						= "BOX";
}
