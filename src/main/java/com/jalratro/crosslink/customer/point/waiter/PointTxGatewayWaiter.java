/*
 * Books a point balance change on behalf of a registry user. Each full-form method first binds the
 * user from registryUserParams through the RegistryHome waiter. It then calls the matching
 * PointAccountBookerHome method while the OFFLINE_TRANSACTION environment entry is registered, and
 * finally copies the OFFLINE_REFERENCE_NUMBER environment value into docNum. Any failure, whether
 * a false return or a thrown exception, ends in one catch block that formats the error into
 * notation, calls TxUnit.setRollback and returns false. The overloads without fxRate delegate with
 * a null rate.
 */
package com.jalratro.crosslink.customer.point.waiter;

import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.customer.point.homeintf.PointTxGatewayHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.homeintf.RegistryHome;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

public class PointTxGatewayWaiter implements PointTxGatewayHome {
	public PointTxGatewayWaiter() {
		super();
	}

	public boolean updateBalance(HashMap<String, Object> registryUserParams, BigDecimal txVal, BigDecimal pointVal,
			BigDecimal gatewayFee, String currency, BigDecimal fxRate, Date fsclDate, String cardNum, String refNum,
			BigDecimal txAmount, String remarks, BigDecimal minBalance, BigDecimal maxBalance, String tenantCode,
			VariantHolder<String> docNum, VariantHolder<String> notation) {
		try {
			// A false return is turned into an exception carrying the message the waiter left in
			// notation. The bind failure therefore takes the same rollback path as a booking
			// failure, and the booker is never called.
			if (!WaiterFactory.getWaiter(RegistryHome.class).bindUser(registryUserParams,
					new VariantHolder(), notation)) {
				throw new Exception(notation.value);
			}
			// The flag is registered only after binding succeeds, and it is in place for the
			// booker call inside the inner try.
			WaiterFactory.registerEnv("OFFLINE_TRANSACTION", true);
			try {
				if (!WaiterFactory.getWaiter(PointAccountBookerHome.class).updateBalance(
						txVal, pointVal, gatewayFee, currency, fxRate, fsclDate, cardNum, refNum, txAmount, remarks,
						minBalance, maxBalance, tenantCode, notation)) {
					throw new Exception(notation.value);
				}
			} finally {
				// Deregistering in finally removes the flag whether the booker returns true,
				// returns false or throws, so it never outlives this call.
				WaiterFactory.deregisterEnv("OFFLINE_TRANSACTION");
			}
			// Read only after a successful booking; on any failure this line is skipped and docNum
			// keeps whatever the caller passed in.
			docNum.value = (String) WaiterFactory.getEnv("OFFLINE_REFERENCE_NUMBER");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, notation);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Same as the full form, with fxRate passed as null.
	 */
	public boolean updateBalance(HashMap<String, Object> registryUserParams, BigDecimal txVal, BigDecimal pointVal,
			BigDecimal gatewayFee, String currency, Date fsclDate, String cardNum, String refNum, BigDecimal txAmount,
			String remarks, BigDecimal minBalance, BigDecimal maxBalance, String tenantCode,
			VariantHolder<String> docNum, VariantHolder<String> notation) {
		return updateBalance(registryUserParams, txVal, pointVal, gatewayFee, currency, null, fsclDate, cardNum, refNum,
				txAmount, remarks, minBalance, maxBalance, tenantCode, docNum, notation);
	}

	/**
	 * Follows the same bind, flag, reference and rollback sequence as updateBalance, but the
	 * booker receives the brand code, amount and minimum balance arrays instead of a currency and
	 * single balance limits.
	 */
	public boolean updateBrandsBalance(HashMap<String, Object> registryUserParams, BigDecimal txVal,
			BigDecimal pointVal, BigDecimal gatewayFee, BigDecimal fxRate, Date fsclDate, String cardNum, String refNum,
			BigDecimal txAmount, String remarks, String[] brandCodes, BigDecimal[] brandAmounts,
			BigDecimal[] minBrandBalances, String tenantCode, VariantHolder<String> docNum,
			VariantHolder<String> notation) {
		try {
			if (!WaiterFactory.getWaiter(RegistryHome.class).bindUser(registryUserParams,
					new VariantHolder(), notation)) {
				throw new Exception(notation.value);
			}
			WaiterFactory.registerEnv("OFFLINE_TRANSACTION", true);
			try {
				if (!WaiterFactory.getWaiter(PointAccountBookerHome.class)
						.updateBrandsBalance(txVal, pointVal, gatewayFee, fxRate, fsclDate, cardNum, refNum, txAmount,
								remarks, brandCodes, brandAmounts, minBrandBalances, tenantCode, notation)) {
					throw new Exception(notation.value);
				}
			} finally {
				WaiterFactory.deregisterEnv("OFFLINE_TRANSACTION");
			}
			docNum.value = (String) WaiterFactory.getEnv("OFFLINE_REFERENCE_NUMBER");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, notation);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Delegates to the full form with fxRate passed as null.
	 */
	public boolean updateBrandsBalance(HashMap<String, Object> registryUserParams, BigDecimal txVal,
			BigDecimal pointVal, BigDecimal gatewayFee, Date fsclDate, String cardNum, String refNum, BigDecimal txAmount,
			String remarks, String[] brandCodes, BigDecimal[] brandAmounts, BigDecimal[] minBrandBalances,
			String tenantCode, VariantHolder<String> docNum, VariantHolder<String> notation) {
		return updateBrandsBalance(registryUserParams, txVal, pointVal, gatewayFee, null, fsclDate, cardNum, refNum,
				txAmount, remarks, brandCodes, brandAmounts, minBrandBalances, tenantCode, docNum, notation);
	}
}
