package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.CurrentAccount;

/**
 * <p>
 * Title: CurrentAccount
 * </p>
 */
public interface CurrentAccountHome extends CurrentAccount {

}
