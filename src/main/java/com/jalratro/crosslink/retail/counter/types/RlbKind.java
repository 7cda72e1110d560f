/*
 * One-letter kind codes under RLB_KIND: S for sell and B for book.
 */
package com.jalratro.crosslink.retail.counter.types;

public interface RlbKind {
	public final static String ID_STRING = "RLB_KIND";
	
	public final static String SELL = "S";
	public final static String BOOK = "B";
}
