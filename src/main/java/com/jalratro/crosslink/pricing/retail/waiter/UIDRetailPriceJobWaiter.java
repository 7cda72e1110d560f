/*
 * Runs the retail pricing note on behalf of a retailer and lists the unit records that are
 * eligible for that job. execute temporarily makes the retailer the session's OWNER_ID and grants
 * a passkey, then calls the pricing-note waiter. It restores both in a finally block so the
 * session is left as it was found, even on failure. list selects checked, unsuspended, uncancelled
 * units whose effective date has been reached according to the system date.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.UIDRetailPriceJobHome;
import com.jalratro.crosslink.pricing.retail.homeintf.UIDRetailPricingNoteHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

public class UIDRetailPriceJobWaiter implements UIDRetailPriceJobHome {

	@Override
	public boolean execute(Object params, VariantHolder<String> errorMessage) {
		try {
			BigDecimal retailerId = (BigDecimal) (((Object[]) params)[0]);
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Remembered so that the finally block revokes only a passkey this call granted
			// itself, leaving in place one the caller already held.
			boolean passkeyGranted = sysUserPaHome.hasPasskey();

			try {

				sysUserPaHome.grantPasskey();
				// Run the pricing note as the retailer, then restore the owner
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", retailerId);
				if (!WaiterFactory
						.getWaiter(UIDRetailPricingNoteHome.class).execute(
						params, null, errorMessage)) {
					// A false return is turned into an exception so the outer catch formats the
					// message and marks the transaction for rollback.
					throw new Exception(errorMessage.value);
				}
			} finally {
				if (!passkeyGranted) {
					sysUserPaHome.revokePasskey();
				}

				// This sits in finally so that a failed pricing note never leaves the session
				// acting as the retailer.
				WaiterFactory.getSession().getContext()
						.registerTopic("OWNER_ID", ownerId);
			}
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}

	}

	@Override
	public boolean list(Object params, VariantHolder<Object> records,
			VariantHolder<String> errorMessage) {

		try {
			RecordSet results = (RecordSet) records.value;

			Connection cn = TxUnit.getConnection();
			NamedStatement nstmt = new NamedStatement(cn);
			ResultSet rs;

			Date today = WaiterFactory
					.getWaiter(SysInformationHome.class).date();

			// compose sql
			ProvideHelper
					.composeSql(nstmt,
							"SELECT UNIT_ID, UTN_NUM FROM UTN ",
							"PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND EFF_DATE <= :EFF_DATE ",
							"", "", "", params, null);

			nstmt.setString("PROGRESS", "CK");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			// Units qualify once their effective date is on or before today's system date, so a
			// unit that becomes effective today is included.
			nstmt.setDate("EFF_DATE", new java.sql.Date(today.getTime()));

			rs = nstmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, results);

			nstmt.close();
			return true;

		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}

	}

}
