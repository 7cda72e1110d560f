/*
 * Holds only the identifier string for the area-level code type.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * AcreageLevel.java
 *
 * 面积档次
 */
public interface AcreageLevel {
	public final static String ID_STRING = "ACR_LVL";
}
