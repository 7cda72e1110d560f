/*
 * Gathers the outbound-mode codes as string constants and groups them in three arrays built from
 * those constants, so changing a code's value changes every group that holds it.
 */
package com.jalratro.crosslink.logistics.types;

/**
 * <p>
 * Title: 交易链库存系统
 * </p>
 * <p>
 * Description: 物流追踪单出库方式
 * </p>
 * 
 * 
 */

public interface DeliveryMode {

	/**
	 * Name of this code set; it differs from ReceivingMode's RCV_MODE even where the codes are
	 * equal.
	 */
	String ID_STRING = "DELIV_MODE";

	String SELL = "SELL";
	String MANUFACTURE_RETURN = "MFRT";
	String PURCHASE_RETURN = "PURT";
	String PRESENT = "PRES";
	String RETAIL = "RETL";
	String INTERNAL_ORDER = "ITOD";
	String INTERNAL_RETURN = "ITRT";
	String TRANSFER = "TRAN";
	String ADJUST = "ADJS";
	String ASSEMBLE = "ASMB";
	String DISASSEMBLE = "DSAM";
	String MATERIAL_APPLY = "MTAP";
	String MATERIAL_GIVE_BACK = "MTGB";
	String ARTICLE_APPLY = "ATAP";
	String ARTICLE_LEND = "ATLD";
	String DIRECT_SELL = "DISL";
	String DIRECT_PURCHASE_RETURN = "DIPR";
	String COMMISSION_SELL = "CMSL";
	String COMMISSIONED_PURCHASE_RETURN = "CDPR";
	String OTHER = "OTHR";

	/**
	 * Holds each of the twenty codes once, in declaration order.
	 */
	String[] ALL_MODES = { SELL, MANUFACTURE_RETURN, PURCHASE_RETURN, PRESENT,
			RETAIL, INTERNAL_ORDER, INTERNAL_RETURN, TRANSFER, ADJUST,
			ASSEMBLE, DISASSEMBLE, MATERIAL_APPLY, MATERIAL_GIVE_BACK,
			ARTICLE_APPLY, ARTICLE_LEND, DIRECT_SELL, DIRECT_PURCHASE_RETURN,
			COMMISSION_SELL, COMMISSIONED_PURCHASE_RETURN, OTHER };

	/**
	 * A six-code subset; PROFIT_MODES is this same set plus ADJUST.
	 */
	String[] PS_MODES = { SELL, PURCHASE_RETURN, PRESENT, RETAIL, DIRECT_SELL,
			DIRECT_PURCHASE_RETURN, };

	String[] PROFIT_MODES = { SELL, PURCHASE_RETURN, PRESENT, RETAIL, ADJUST,
			DIRECT_SELL, DIRECT_PURCHASE_RETURN };
}
