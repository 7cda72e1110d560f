/*
 * Adds nothing to DepositAccountTransaction; it only re-exposes that listing contract.
 */
package com.jalratro.crosslink.customer.transaction.homeintf;

import com.jalratro.crosslink.customer.transaction.intf.DepositAccountTransaction;

public interface DepositAccountTransactionHome extends DepositAccountTransaction{
}
