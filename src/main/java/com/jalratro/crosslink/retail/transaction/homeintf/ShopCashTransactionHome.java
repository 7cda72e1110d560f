package com.jalratro.crosslink.retail.transaction.homeintf;

import com.jalratro.crosslink.retail.transaction.intf.ShopCashTransaction;

/**
 * 门店账户交易明细
 */
public interface ShopCashTransactionHome extends ShopCashTransaction {
}
