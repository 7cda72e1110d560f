/*
 * Two-letter string codes for vehicle types, declared as interface constants alongside an
 * ID_STRING constant.
 */
package com.jalratro.crosslink.logistics.document.types;

public interface VehicleType {

	public static final String ID_STRING = "VEH_TYPE";
	
	public static final String CAR = "CR";	//散车
	
	public static final String TRUCK = "TR"; //整车
	
	public static final String MIXED = "CT";	//散整车
}
