package com.jalratro.crosslink.finance.transaction.homeintf;

import com.jalratro.crosslink.finance.transaction.intf.CashAccountTransaction;

/**
 * The Interface CashAccountTransactionHome.
 *
 */
public interface CashAccountTransactionHome extends CashAccountTransaction {
}
