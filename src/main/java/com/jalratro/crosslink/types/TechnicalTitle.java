/*
 * Just the technical title table identifier, declaring no code values.
 */
package com.jalratro.crosslink.types;

/**
 * 专业技术职务类型代码表<br>
 *
 */
public interface TechnicalTitle {
	public static final String ID_STRING = "TECH_TTL";
}
