/*
 * Holds string constants for an interface status: an identifier key plus the SYN and DEL codes.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

public interface InterfaceStatus {

	public final static String ID_STRING = "SA_INTF_STATUS";

	/**
	 * 同步
	 */
	public final static String SYN = "SYN";

	/**
	 * 删除
	 */
	public final static String DEL = "DEL";
}
