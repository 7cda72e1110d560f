package com.jalratro.crosslink.finance.transaction.homeintf;

import com.jalratro.crosslink.finance.transaction.intf.PartnerCurrentAccountTransaction;

/**
 * The Interface PartnerCurrentAccountTransactionHome.
 *
 */
public interface PartnerCurrentAccountTransactionHome extends PartnerCurrentAccountTransaction {
}
