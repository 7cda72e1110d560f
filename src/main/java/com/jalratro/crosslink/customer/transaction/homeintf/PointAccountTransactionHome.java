/*
 * Adds nothing to PointAccountTransaction; it only re-exposes that listing contract.
 */
package com.jalratro.crosslink.customer.transaction.homeintf;

import com.jalratro.crosslink.customer.transaction.intf.PointAccountTransaction;

public interface PointAccountTransactionHome extends PointAccountTransaction{
}
