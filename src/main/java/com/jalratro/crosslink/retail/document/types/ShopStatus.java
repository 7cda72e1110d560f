/*
 * Defines the shop status identifier and three single-letter codes, which have the same values as
 * those in CompetitorStatus.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * ShopStatus.java
 *
 * 网点状态,A=正常，I=非引用状态，D=删除
 */
public interface ShopStatus {
	public final static String ID_STRING = "SHOP_STATUS";
	public final static String ACTIVE = "A";
	public final static String INACTIVE = "I";
	public final static String DELETED = "D";
}
