/*
 * Finds shops whose fiscal date lags the system date and advances them day by day. `list` loads
 * active self-support and mall shops whose fiscal date is earlier than the system fiscal date,
 * then drops those whose company has `SHOP_SETTLE_TASK_ENABLED` off. `execute` takes one such shop
 * and calls `ShopSettleHome.carryForward` once per missing day. It does this under a granted
 * passkey and the shop company's owner and user context, and restores the caller's context
 * afterwards.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleHome;
import com.jalratro.crosslink.retail.counter.homeintf.ShopSettleJobHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ShopSettleJobWaiter implements ShopSettleJobHome {

	/**
	 * `resource.value` must be a `RecordSet`; it is filled in place with `SHOP_ID` and
	 * `COMPANY_ID` and then filtered.
	 */
	@Override
	public boolean list(Object criteria, VariantHolder<Object> resource,
			VariantHolder<String> errorInfo) throws RemoteException {
		try {
			RecordSet res = (RecordSet) resource.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			Date systemFscl = WaiterFactory
					.getWaiter(SysInformationHome.class).date();
			String sql = "SELECT A.SHOP_ID, B.COMPANY_ID FROM (SHOP A "
					+ " LEFT OUTER JOIN COMPANY B ON (A.OWNER_ID = B.COMPANY_ID)) "
					+ "WHERE A.SHOP_TYPE IN (:SELF_SUPPORT, :MALL) AND A.SHOP_STATUS = :SHOP_STATUS "
					+ "AND A.FSCL_DATE < :FSCL_DATE "
					+ "ORDER BY B.COMPANY_ID, A.SHOP_ID";
			stmt.prepare(sql);
			stmt.setString("SELF_SUPPORT", "SS");
			stmt.setString("MALL", "ML");
			stmt.setString("SHOP_STATUS", "A");
			stmt.setDate("FSCL_DATE", new java.sql.Date(systemFscl.getTime()));
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), res);

			SysParameterHome paraHome = WaiterFactory
					.getWaiter(SysParameterHome.class);
			HashMap<String, BigDecimal> param = new HashMap<String, BigDecimal>();
			BigDecimal curOwner = null;
			String value = null;
			// Walking backwards lets `delete(i)` remove rows without shifting the ones still to be
			// visited. Because rows are ordered by company, the parameter is only looked up again
			// when the company changes; `value == null` forces the first lookup.
			for (int i = res.recordCount() - 1; i >= 0; i--) {
				BigDecimal newOwner = res.getRecord(i).getField("COMPANY_ID")
						.getNumber();
				BigDecimal oldOwner = param.get("OWNER_ID");
				if (oldOwner == null || oldOwner.compareTo(newOwner) != 0
						|| value == null) {
					param.put("OWNER_ID", newOwner);
					value = paraHome.getValueByEnv("SHOP_SETTLE_TASK_ENABLED",
							param);
				}
				if (!BoolStr.getBoolean(value)) {
					res.delete(i);
				}
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorInfo);
			return false;
		}
	}

	/**
	 * `criteria` is the shop id; the shop's own owner becomes the session owner while its days are
	 * carried forward.
	 */
	@Override
	public boolean execute(Object criteria, VariantHolder<String> errorInfo)
			throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) criteria;

			BigDecimal owner = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			BigDecimal user = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			Date systemFscl = WaiterFactory
					.getWaiter(SysInformationHome.class).date();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String sql = "SELECT A.FSCL_DATE, A.OWNER_ID AS COMPANY_ID "
					+ " FROM SHOP A "
					+ " WHERE A.SHOP_ID = :SHOP_ID ";
			stmt.prepare(sql);
			stmt.setBigDecimal("SHOP_ID", shopId);
			ResultSet rs = stmt.executeQuery();
			Date fscl = null;
			BigDecimal company = null;
			if (rs.next()) {
				fscl = rs.getDate("FSCL_DATE");
				company = rs.getBigDecimal("COMPANY_ID");
			}
			rs.close();
			stmt.close();

			
			// `span` is the whole number of days between the shop's fiscal date and the system
			// date. For example, a shop on day 10 and a system on day 13 give 3, so days 10, 11
			// and 12 are carried forward.
			long span = (systemFscl.getTime() - fscl.getTime()) / (1000 * 60 * 60 * 24);
			
			if (span > 0) {
				
				SysUserPaHome passkeyHome = WaiterFactory.getWaiter(SysUserPaHome.class);
				// Whether a passkey was already held is recorded first, so the `finally` block
				// only revokes a passkey granted here.
				boolean hasPasskey = passkeyHome.hasPasskey();
				try {
					passkeyHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", company);
					// With no user in the session, the company's `SA_ID` from `SYS_DOMAIN` acts as
					// the user; if there is no such row, `USER_ID` is registered as null.
					if (user == null && company != null) {
						BigDecimal userId = null;
						sql = "SELECT A.SA_ID FROM (SYS_DOMAIN A INNER JOIN COMPANY B ON (A.UNIT_ID = B.COMPANY_ID)) " +
						               "WHERE A.UNIT_ID = :COMANY_ID";
						stmt.prepare(sql);
						stmt.setBigDecimal("COMANY_ID", company);
						rs = stmt.executeQuery();
						if (rs.next()) {
							userId = rs.getBigDecimal("SA_ID");
						}
						rs.close();
						stmt.close();
						WaiterFactory.getSession().getContext().registerTopic("USER_ID", userId);
					}
					ShopSettleHome ssHome = WaiterFactory.getWaiter(ShopSettleHome.class);
					Calendar cal = Calendar.getInstance();
					cal.setTime(fscl);
					// Days are carried forward in date order, and the first failure aborts the
					// rest.
					for (int i = 0; i < span; i++) {
						if (!ssHome.carryForward(shopId, cal.getTime(), errorInfo)) {
							throw new Exception(errorInfo.value);
						}
						cal.add(Calendar.DATE, 1);
					}
				} finally {
					// The `finally` block restores the original owner and user even when a
					// carry-forward fails.
					if (!hasPasskey) {
						passkeyHome.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", owner);
					WaiterFactory.getSession().getContext().registerTopic("USER_ID", user);
				}
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorInfo);
			// Unlike `list`, a failure here also flags the transaction unit for rollback before
			// returning false.
			TxUnit.setRollback();
			return false;
		}
	}

}
