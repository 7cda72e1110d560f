/*
 * Just the marital status table identifier; the interface declares no codes.
 */
package com.jalratro.crosslink.types;

/**
 * 婚姻状态代码表<br>
 *
 */
public interface MaritalStatus {
	public static final String ID_STRING = "MRT_STATUS";
}
