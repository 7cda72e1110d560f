/*
 * Holds the type identifier for shop receipt items.
 */
package com.jalratro.crosslink.retail.receiptpayment.types;

public interface ShopReceiptItem {
    public final static String ID_STRING = "SR_ITEM";

}
