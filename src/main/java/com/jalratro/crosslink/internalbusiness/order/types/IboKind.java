/*
 * One-letter kind codes, T and P, under identifier PSO_KIND.
 */
package com.jalratro.crosslink.internalbusiness.order.types;

public interface IboKind {
	public static final String ID_STRING = "PSO_KIND";
	
	public static final String TASK = "T";
	public static final String PLAN = "P";
}
