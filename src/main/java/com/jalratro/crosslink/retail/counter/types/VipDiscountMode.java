package com.jalratro.crosslink.retail.counter.types;

public interface VipDiscountMode {
	public final static String ID_STRING = "VIP_DISC_MODE";
	
	public final static String INDIVIDUAL = "I";
	public final static String UNIVERSAL = "U";
}
