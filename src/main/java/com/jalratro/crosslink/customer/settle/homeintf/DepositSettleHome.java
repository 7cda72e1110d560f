/*
 * Extends the deposit settle contract with preparation steps that take a customer, an amount and a
 * date, and report failure by throwing.
 */
package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.DepositSettle;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <code>DepositSettleHome</code>的远程主接口。
 *
 */
public interface DepositSettleHome extends DepositSettle {

	/**
	 * Runs in THROW mode, the same as the inherited settle.
	 */
	@TxMode(TxMode.THROW)
	void prepareSettle(String customerId, BigDecimal offerFee, Date settleDate) throws Exception;

	/**
	 * Runs in COMMIT mode, the same as the inherited unsettle, but takes no reverse flag.
	 */
	@TxMode(TxMode.COMMIT)
	void prepareUnsettle(String customerId, BigDecimal offerFee, Date settleDate) throws Exception;
}
