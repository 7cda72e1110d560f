package com.jalratro.crosslink.finance.transaction.homeintf;

import com.jalratro.crosslink.finance.transaction.intf.CurrentAccountTransaction;

/**
 * The Interface CurrentAccountTransactionHome.
 *
 */
public interface CurrentAccountTransactionHome extends CurrentAccountTransaction {
}
