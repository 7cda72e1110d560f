/*
 * Returns a parenthesised SQL subquery over WAREH_STK for one warehouse, built from WAREH_ID and
 * an optional STK_COND read from the HashMap passed to parse.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.product.document.waiter.ProductEr;

import java.math.BigDecimal;
import java.util.HashMap;

public class StockProductErParser implements ProductEr {
	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.product.document.waiter.ProductEr#parse(java.lang.Object)
	 */
	public String parse(Object param) throws Exception {
		HashMap hmap = (HashMap) param;
		BigDecimal warehID = (BigDecimal) hmap.get("WAREH_ID");
		String stkCond = (String) hmap.get("STK_COND");
		
		// QTY_ACBL is STK_ON_HAND minus QTY_CMTD, for example 100 - 30 = 70. STK_COND is ANDed
		// only when it is non-empty.
		return "(SELECT PROD_ID, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD, QTY_HLDN, STK_ON_HAND - QTY_CMTD AS QTY_ACBL FROM WAREH_STK WHERE WAREH_ID = " +
		warehID + 
		(stkCond != null && stkCond.length() > 0 ? 
				" AND " + stkCond : "") +
		")";
	}
}
