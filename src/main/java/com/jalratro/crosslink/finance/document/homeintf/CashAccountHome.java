package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.CashAccount;

/**
 * <p>
 * Title: CashAccount
 * </p>
 */
public interface CashAccountHome extends CashAccount {

}
