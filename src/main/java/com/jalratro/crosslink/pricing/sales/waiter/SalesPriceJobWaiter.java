/*
 * Lists sales price jobs that are ready to run and runs one on behalf of its vendor. list selects
 * UNIT_ID and SPN_NUM from SPN rows that are in progress "CK", not suspended or cancelled, and
 * effective by today. execute takes one such row and temporarily makes its unit the session
 * OWNER_ID with a passkey granted. It delegates to SalesPricingNoteHome.execute, then restores
 * both the owner and the passkey state in a finally block.
 */
package com.jalratro.crosslink.pricing.sales.waiter;

import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceJobHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPricingNoteHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

public class SalesPriceJobWaiter implements SalesPriceJobHome {
	private static final String unitSpnSelectSql = "SELECT UNIT_ID, SPN_NUM FROM SPN ";

	public boolean list(Object key, VariantHolder<Object> rs1Holder, VariantHolder<String> errMsg) throws RemoteException {
		try {
			RecordSet rs1 = (RecordSet) rs1Holder.value;
			Connection conn = TxUnit.getConnection();
			NamedStatement ps1 = new NamedStatement(conn);

			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			ProvideHelper.composeSql(ps1, unitSpnSelectSql, "PROGRESS = :PROGRESS AND " +
					"SUSPENDED = :SUSPENDED AND " +
					"CANCELLED = :CANCELLED AND " +
					"EFF_DATE <= :EFF_DATE ", "", "", "", key, null);
			ps1.setString("PROGRESS", "CK");
			ps1.setString("SUSPENDED", "F");
			ps1.setString("CANCELLED", "F");

			// Today comes from SysInformationHome and is bound as an SQL date, so jobs effective
			// later today are still listed.
			ps1.setDate("EFF_DATE", new java.sql.Date(now.getTime()));
			RecordSetHelper.loadFromResultSet(ps1.executeQuery(), rs1);
			ps1.close();
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			return false;
		}
		return true;
	}

	/**
	 * key is one row from list, with UNIT_ID first. That id becomes the acting owner, and the
	 * whole key is passed on to SalesPricingNoteHome.execute.
	 */
	public boolean execute(Object key, VariantHolder<String> errMsg) throws RemoteException {
		try {
			Object unitSpnRS[] = (Object[]) key;
			BigDecimal venderId =
					(BigDecimal) unitSpnRS[0];

			BigDecimal prevOwnerId =
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			// Handle Passkey
			boolean bPasskeyGranted;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Whether the passkey was already held is recorded so that the finally block revokes
			// only a passkey granted here.
			bPasskeyGranted = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();

				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
				SalesPricingNoteHome posHome =
						WaiterFactory.getWaiter(SalesPricingNoteHome.class);
				VariantHolder util = new VariantHolder();
				// Three empty RecordSets are handed to the note execution as its working holder.
				util.value = new RecordSet[] {
						new RecordSet(),
						new RecordSet(),
						new RecordSet()
				};
				if (!posHome.execute(key, util, errMsg))
					throw new Exception(errMsg.value);
			}
			finally {
				if (!bPasskeyGranted)
					sysUserPaHome.revokePasskey(); // Recover Passkey
				// OWNER_ID is restored on success and on failure, so later calls in the session
				// act for the original owner.
				WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", prevOwnerId);
			}
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errMsg);
			// The transaction is marked for rollback so that partial work from the delegated
			// execution is not committed.
			TxUnit.setRollback();
			return false;
		}
		return true;
	}
}
