package com.jalratro.crosslink.logistics.transport.types;

/**
 * Where a consignment bill came from; generate below always sets GOODS_DELIVERY_NOTE.
 */
public interface CsbSource {
	String ID_STRING		= "CSB_SRC";

	String	GOODS_DELIVERY_NOTE		= "GDN";
	String	BOX						= "BOX";
}
