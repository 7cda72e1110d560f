/*
 * Holds the type identifier for shop payment items.
 */
package com.jalratro.crosslink.retail.receiptpayment.types;

public interface ShopPaymentItem {
    public final static String ID_STRING = "SP_ITEM";

}
