/*
 * Holds only the identifier string for this code type, with no value constants.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * ExternalSystem.java
 *
 * 外部系统标识
 */
public interface ExternalSystem {
	public final static String ID_STRING = "EX_SYS_ID";
}
