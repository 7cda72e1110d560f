/*
 * Adds registration scoped to a unit to the deposit registration job contract.
 */
package com.jalratro.crosslink.customer.settle.homeintf;

import com.jalratro.crosslink.customer.settle.intf.DepositXuRegisterJob;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

/**
 * <code>DepositXuRegisterJobHome</code>的远程主接口。
 *
 */
public interface DepositXuRegisterJobHome extends DepositXuRegisterJob {
	/**
	 * Takes a unit code and separate cash and security minimum amounts, returns nothing and
	 * reports failure by throwing, unlike the READ-mode register.
	 */
	@TxMode(TxMode.THROW)
	void registerByUnit(String unitCode, BigDecimal cashOfferMinAmount, BigDecimal securityOfferMinAmount) throws Exception;
}
