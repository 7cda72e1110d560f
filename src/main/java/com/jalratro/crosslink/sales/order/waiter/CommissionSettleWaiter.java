/*
 * Exposes commission settlement by checking the caller's privilege and then handing the work to
 * the consignment settle service, passing the owner id taken from the session context. All three
 * methods follow the same sequence: validate "COMMISSION_SETTLE" for the currency, delegate, and
 * turn a false result into an exception carrying returnText. On any exception the message is
 * formatted into returnText, the transaction is flagged for rollback, and false is returned.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.partner.order.homeintf.ConsignmentSettleHome;
import com.jalratro.crosslink.sales.order.homeintf.CommissionSettleHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;

/**
 * Commission Settle Waiter. Implementation of <code>CommissionSettleHome</code>
 * interface.
 * 
 */
public class CommissionSettleWaiter implements CommissionSettleHome {
	public boolean freeSettle(BigDecimal currencyId, Object type, Object code,
			VariantHolder<String> returnText) throws RemoteException {
		try {
			// On failure the validator has already written the reason into returnText, so
			// rethrowing it sends every failure through the single catch path.
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"COMMISSION_SETTLE", currencyId, returnText))
				throw new Exception(returnText.value);

			// The OWNER_ID topic is cast to BigDecimal, so a value of any other type throws
			// ClassCastException, which the catch block turns into false.
			if (!WaiterFactory
					.getWaiter(ConsignmentSettleHome.class).freeSettle(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"), currencyId, type,
					code, returnText))
				throw new Exception(returnText.value);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, returnText);

			// Flags the enclosing transaction for rollback, so work done by the delegate before it
			// failed is not kept.
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean listSettlable(BigDecimal currencyId,
			String dataSetTypeString, Object type, Object code,
			VariantHolder<Object> dataSet, VariantHolder<String> returnText)
			throws RemoteException {
		try {
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"COMMISSION_SETTLE", currencyId, returnText))
				throw new Exception(returnText.value);

			// The delegate fills dataSet; its contents are only meaningful when true is returned.
			if (!WaiterFactory
					.getWaiter(ConsignmentSettleHome.class).listSettlable(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"), currencyId,
					dataSetTypeString, type, code, dataSet, returnText))
				throw new Exception(returnText.value);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, returnText);

			TxUnit.setRollback();

			return false;
		}
	}

	public boolean regularSettle(BigDecimal currencyId, String dataTables,
			Object timestamp, VariantHolder<String> returnText)
			throws RemoteException {
		try {
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"COMMISSION_SETTLE", currencyId, returnText))
				throw new Exception(returnText.value);

			// dataTables and timestamp are forwarded unchanged to the consignment service.
			if (!WaiterFactory
					.getWaiter(ConsignmentSettleHome.class).regularSettle(
					(BigDecimal) WaiterFactory.getSession().getContext()
							.getTopic("OWNER_ID"), currencyId,
					dataTables, timestamp, returnText))
				throw new Exception(returnText.value);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, returnText);

			TxUnit.setRollback();

			return false;
		}
	}
}
