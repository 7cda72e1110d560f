/*
 * Exposes three settlement operations that share one flow: validate the request against
 * "COMMISSIONED_SETTLE" through SysUserPaHome, then delegate to ConsignmentSettleHome, adding the
 * owner id read from the session context's "OWNER_ID" topic. A false return from either step is
 * rethrown as an exception carrying errorMessage, so each method has a single failure path. That
 * path formats the message, marks the transaction for rollback and returns false; success returns
 * true.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.partner.order.homeintf.ConsignmentSettleHome;
import com.jalratro.crosslink.purchase.order.homeintf.CommissionedSettleHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;

public class CommissionedSettleWaiter implements CommissionedSettleHome {

	public boolean freeSettle(BigDecimal itemId, Object node, Object param,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// The item id is passed as validate's third argument; rejection is rethrown so the
			// catch below handles it like any other error.
			if (!sysUserPaHome.validate(null, "COMMISSIONED_SETTLE", itemId,
					errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			ConsignmentSettleHome consignmentSettleHome = WaiterFactory
					.getWaiter(ConsignmentSettleHome.class);
			// The owner topic is cast to BigDecimal; a value of another type throws
			// ClassCastException, which the catch also turns into a false return.
			if (!consignmentSettleHome.freeSettle(itemId,
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"), node, param,
					errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			return true;
		} catch (Exception ex) {
			// ExceptionFormat fills errorMessage here, so callers read the failure text from the
			// same holder that validate and the delegate write to.
			ExceptionFormat.format(ex, errorMessage);
			// Rollback runs only on this failure path, so a failed validation or a failed delegate
			// call both undo the transaction.
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean listSettlable(BigDecimal amount, String settleType,
			Object node, Object param, VariantHolder<Object> result,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Here the amount, not an item id, is the value handed to validate.
			if (!sysUserPaHome.validate(null, "COMMISSIONED_SETTLE", amount,
					errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			ConsignmentSettleHome consignmentSettleHome = WaiterFactory
					.getWaiter(ConsignmentSettleHome.class);

			// The settlable entries come back to the caller through result, which this method
			// passes straight to the delegate.
			if (!consignmentSettleHome.listSettlable(amount, (BigDecimal) 
					WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), 
					settleType, node, param, result, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean regularSettle(BigDecimal itemId, String settleType,
			Object node, VariantHolder<String> errorMessage)
			throws RemoteException {
		try {
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "COMMISSIONED_SETTLE", itemId,
					errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			ConsignmentSettleHome consignmentSettleHome = WaiterFactory
					.getWaiter(ConsignmentSettleHome.class);
			if (!consignmentSettleHome.regularSettle(itemId, (BigDecimal) 
					WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), 
					settleType, node, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

}
