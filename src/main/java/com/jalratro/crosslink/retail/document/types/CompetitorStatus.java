/*
 * Defines status codes for competitors. CompetitorWaiter drops DELETED rows from its list and
 * hands DELETED to its resolver as the deleted mark.
 */
package com.jalratro.crosslink.retail.document.types;

/**
 * CompetitorStatus.java
 *
 * 竞对状态,A=正常，I=非引用状态，D=删除
 */
public interface CompetitorStatus {
	public final static String ID_STRING = "CPTR_STATUS";
	public final static String ACTIVE = "A";
	public final static String INACTIVE = "I";
	public final static String DELETED = "D";
}
