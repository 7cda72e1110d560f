package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.DepositAccount;

/**
 * Home interface for DepositAccount.
 *
 * @see DepositAccount
 */
public interface DepositAccountHome extends DepositAccount {

} // DepositAccountHome
