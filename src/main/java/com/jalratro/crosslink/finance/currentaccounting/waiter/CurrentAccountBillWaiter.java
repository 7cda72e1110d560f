/*
 * Entry point for current-account billing: it checks the caller's CURRENT_ACCOUNT_BILL permission
 * and passes the bill on to BaseCurrentAccountBillHome with an owner unit. bill uses the session's
 * own OWNER_ID as that owner. billMonitored accepts a different owner only when
 * MonitoredAccountBookHome finds a record pairing the caller's owner with it. Failures come back
 * as false with the message in errorHolder.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.BaseCurrentAccountBillHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBillHome;
import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.ResourceBundle;

/**
 * Title: 往来记帐入口
 */

public class CurrentAccountBillWaiter implements CurrentAccountBillHome {
	private final static ResourceBundle messageBundle =
		ResourceBundle.getBundle(CurrentAccountBillWaiter.class.getPackage().
		getName() + ".Res");

	public CurrentAccountBillWaiter() {
	}

	public boolean bill(BigDecimal unitId, String billName, Object billData,
						VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws
		RemoteException {
		// Billing for the caller's own unit: the session's OWNER_ID is passed as ownerId, so the
		// monitored-unit check is skipped.
		return billMonitored((BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"),
							 unitId, billName, billData, resultHolder, errorHolder);
	}

	public boolean billMonitored(BigDecimal ownerId,
								 BigDecimal unitId, String billName,
								 Object billData, VariantHolder<Object> resultHolder,
								 VariantHolder<String> errorHolder)
		throws RemoteException {

		try {

			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
				validate(null, "CURRENT_ACCOUNT_BILL", Global.UNKNOWN_ID,
						 errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			//判断是否为监控单位，若对方为非监控单位则进行对方权限判断
			BigDecimal caller = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// Only a different owner needs the lookup keyed by caller then owner. If it fails, the
			// lookup's error text is replaced by MSG_ILLEGAL_UNIT.
			if (ownerId.compareTo(caller)!=0) {
				MonitoredAccountBookHome mabh = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
				VariantHolder vh = new VariantHolder();
				vh.value = new RecordSet();
				if (!mabh.get(new Object[] {caller,ownerId},vh,errorHolder)) {
					throw new Exception(messageBundle.getString("MSG_ILLEGAL_UNIT"));
				}
			}

			BaseCurrentAccountBillHome sysCaBillHome = WaiterFactory.getWaiter(BaseCurrentAccountBillHome.class);
			// A failed base bill is rethrown as IllogicException with its own message, which the
			// catch formats back into errorHolder.
			if (!sysCaBillHome.bill(ownerId,unitId, billName, billData, resultHolder,
									errorHolder)) {
				throw new IllogicException(errorHolder.value);
			}

			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e,errorHolder);
			return false;
		}
	}
}
