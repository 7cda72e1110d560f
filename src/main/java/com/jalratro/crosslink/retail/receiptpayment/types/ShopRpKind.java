/*
 * Kind type identifier plus its two business-nature codes: transfer and profit-or-loss.
 */
package com.jalratro.crosslink.retail.receiptpayment.types;

public interface ShopRpKind {
    public final static String ID_STRING = "SRP_KIND";

    //    业务性质-缴款划拨
    public final static String TRANSFER = "TF";

    //    业务性质-盈（损）
    public final static String PROFIT_OR_LOSS = "PL";

}
