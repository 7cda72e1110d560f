/*
 * Finds the units due for interest settlement and settles each one in turn. The cut-off date is
 * the system date minus DAYS_DELAYED days. A unit qualifies when both its debit and credit last
 * settlement dates in IN_CTRL are empty or earlier than the cut-off; when GLOBAL is false, only
 * UNIT_ID is considered. Before each unit is settled, the session's OWNER_ID topic is switched to
 * that unit, because settle reads the unit from the session. The passkey, OWNER_ID and USER_ID are
 * restored afterwards whether or not settlement succeeded.
 */
package com.jalratro.crosslink.finance.interest.waiter;

import com.jalratro.crosslink.finance.interest.homeintf.InterestSettleHome;
import com.jalratro.crosslink.finance.interest.homeintf.InterestSettleJobHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class InterestSettleJobWaiter implements InterestSettleJobHome {
	/**
	 * Listing is not supported; this always returns false and leaves both holders unfilled.
	 */
	public boolean list(Object EJBObject, VariantHolder<Object> listed,
			VariantHolder<String> holder) throws RemoteException {
		return false;
	}

	public boolean execute(Object EJBObject, VariantHolder<String> holder)
			throws RemoteException {
		try {
			HashMap parameters = (HashMap) EJBObject;

			// A missing GLOBAL entry fails on unboxing, ends in the catch below and returns false.
			boolean all_unit = ((Boolean) parameters.get("GLOBAL"))
					.booleanValue();
			String unit_id = (String) parameters.get("UNIT_ID");
			Integer delayed_days = (Integer) parameters.get("DAYS_DELAYED");

			// A null, zero or negative delay falls back to one day, so a system date of the 10th
			// gives a cut-off of the 9th.
			if (delayed_days == null || delayed_days.intValue() <= 0) {
				delayed_days = new Integer(1);
			}

			SysInformationHome sysInformationHome = WaiterFactory
					.getWaiter(SysInformationHome.class);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sysInformationHome.date());
			calendar.add(Calendar.DAY_OF_MONTH, -delayed_days.intValue());
			Date to_date = calendar.getTime();

			NamedStatement statement = new NamedStatement(
					TxUnit.getConnection());

			// The left outer join keeps units that have no IN_CTRL row; their null dates make them
			// qualify, and settle creates the row.
			statement
					.prepare(new StringBuilder(
							"SELECT A.UNIT_ID FROM (SYS_UNIT A LEFT OUTER JOIN IN_CTRL B ON (A.UNIT_ID = B.UNIT_ID)) WHERE A.UNIT_ID IS NOT NULL AND (B.DB_LAST_IS_DATE IS NULL OR B.DB_LAST_IS_DATE < :END_DATE1) AND (B.CR_LAST_IS_DATE IS NULL OR B.CR_LAST_IS_DATE < :END_DATE2)")
							.append(all_unit ? "" : " AND A.UNIT_ID = :UNIT_ID")
							.toString());

			if (!all_unit) {
				statement.setString("UNIT_ID", unit_id);
			}

			statement.setDate("END_DATE1", new java.sql.Date(to_date.getTime()));
			statement.setDate("END_DATE2", new java.sql.Date(to_date.getTime()));

			RecordSet recordSet = new RecordSet();

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
					recordSet);

			statement.close();

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Recorded so the finally block revokes the passkey only if this method granted it.
			boolean passkey = sysUserPaHome.hasPasskey();
			BigDecimal old_owner_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			BigDecimal old_user_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");

			try {
				if (!passkey) {
					sysUserPaHome.grantPasskey();
				}

				// settle uses USER_ID as the operator of any IN_CTRL row it inserts, so a job run
				// with no user falls back to Global.GLOBAL_ID.
				if (old_user_id == null) {
					WaiterFactory.getSession().getContext()
							.registerTopic("USER_ID", Global.GLOBAL_ID);
				}

				InterestSettleHome interestSettleHome = WaiterFactory
						.getWaiter(InterestSettleHome.class);
				HashMap newParameters = new HashMap();

				// One parameter map is shared by every unit; only the OWNER_ID topic changes
				// between calls.
				newParameters.put("TO_DATE", to_date);

				for (int i = 0; i < recordSet.recordCount(); i++) {
					WaiterFactory
							.getSession()
							.getContext()
							.registerTopic("OWNER_ID",
									recordSet.getRecord(i).getField("UNIT_ID")
											.getNumber());

					// The first unit that fails stops the loop, and its message from holder is
					// rethrown.
					if (!interestSettleHome.settle(newParameters, holder)) {
						throw new Exception(holder.value);
					}
				}
			} finally {
				if (!passkey) {
					sysUserPaHome.revokePasskey();
				}

				// Restores the saved values even when they were null.
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", old_owner_id);
				WaiterFactory.getSession().getContext()
						.registerTopic("USER_ID", old_user_id);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, holder);

			return false;
		}
	}
}
