/*
 * Reads PRC_TYPE rows joined with their RTC_TYPE settings and writes client edits back through the
 * current TxUnit connection. The three readers share one base SELECT and append their own
 * conditions. flush checks per-kind permissions, saves a delta into PRC_TYPE and audits deletions.
 * Errors go into errorHolder with a false return, except in get, which throws RemoteException.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.PrcTypeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;

public class PrcTypeWaiter implements PrcTypeHome {
	/**
	 * Assembled from pieces whose continuations start with a space. The text ends in a
	 * parenthesis, so callers may append WHERE with no space. A columns come from PRC_TYPE and B
	 * columns from RTC_TYPE.
	 */
	private static final String baseSelectSql = "SELECT A.PRC_TYPE, A.DESCRIPTION, A.RTC_TYPE, A.PR_BRDG_MODE, A.PR_BRDG_MODE_ALT, B.IS_PR_ITMD, B.IS_PR_ITMD_ALT, B.IS_SR_ITMD, B.IS_SR_ITMD_ALT, A.AC_REQD, A.AC_REQD_ALT, A.ACTIVE, " + //$NON-NLS-1$
			" B.PSC_REQD, B.DELIV_WAREH_REQD, B.PRC_AUTO_GEN, B.PRC_AUTO_CHK, B.RCV_WAREH_REQD, B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.TRAN_UNIT_REQD, B.DR_DIFF_JGD, B.DR_DIFF_JGD_ALT, B.PRC_SITE, B.PRC_SITE_ALT, B.FIXED_UNIT_PRICE, B.SPL_ENABLED, " + //$NON-NLS-1$
			" B.SPL_ENABLED_ALT, B.EXBL_RATE, B.IS_CMS, B.IS_CMS_ALT, B.RTNA_INVD, B.RTNA_INVD_ALT, B.ACC_ENABLED, B.ACC_ENABLED_ALT, B.RTN_ACC_SITE, B.RTN_ACC_SITE_ALT, B.ACC_RATE, B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.MULTI_IMPL, B.MULTI_IMPL_ALT, B.PROD_CAT_ID " + //$NON-NLS-1$
			" FROM (PRC_TYPE A INNER JOIN RTC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE))"; //$NON-NLS-1$

	public boolean getStructure(VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (recordHolder.value == null) {
				recordHolder.value = new TransientRecordSet();
			}

			RecordSet record = (RecordSet) recordHolder.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The always-false condition yields no rows, so only the column layout is loaded into
			// the record set.
			stmt.prepare(baseSelectSql + "WHERE 1 = 2"); //$NON-NLS-1$

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), record);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * keys must be a String PRC_TYPE code, and a null recordHolder turns the call into an
	 * existence check. A missing row throws RemoteException with a message built from the PRC_TYPE
	 * caption and the code, so a normal return is always true.
	 */
	public boolean get(Object keys, VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			String prcType = (String) keys;

			if (recordHolder != null) {
				if (recordHolder.value == null) {
					recordHolder.value = new TransientRecordSet();
				}
			}

			RecordSet record = (recordHolder != null) ? (RecordSet) recordHolder.value
					: null;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(baseSelectSql + "WHERE A.PRC_TYPE = :PRC_TYPE"); //$NON-NLS-1$
			stmt.setString("PRC_TYPE", prcType); //$NON-NLS-1$

			ResultSet rs = stmt.executeQuery();
			boolean found = false;

			if (record != null) {
				RecordSetHelper.loadFromResultSet(rs, record);
				found = (record.recordCount() > 0);
			} else {
				// Without a record set, the first rs.next() alone decides whether the row was
				// found, and the result set is closed here.
				found = rs.next();
				rs.close();
			}

			stmt.close();

			if (!found) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel //$NON-NLS-1$
						.getDefault().getCaption("PRC_TYPE"), //$NON-NLS-1$
						prcType));
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object criteria, VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			RecordSet record = (RecordSet) recordHolder.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// No column map is passed, unlike CpeTypeWaiter.list, and the key column is given
			// already qualified as A.PRC_TYPE. The record set must come from the caller, since
			// none is created here.
			ProvideHelper.composeSql(stmt, baseSelectSql, "", "", "", "A.PRC_TYPE", criteria, null); //$NON-NLS-1$ //$NON-NLS-2$

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), record);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	public boolean flush(Object originImage, VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			boolean inserting = false;
			boolean updating = false;
			boolean deleting = false;
			DeltaRecordSet origin = (DeltaRecordSet) originImage;
			SysUserPaHome securityWName = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Record states: 1 = inserted, 2 = modified, 3 = deleted
			for (int i = 0; i < origin.recordCount(); ++i) {
				// Only the first row of each state triggers its permission check, and later rows
				// of that state skip it. For example, a delta of five modified rows runs the
				// PRC_TYPE_MODIFY check once.
				if ((origin.getState(i) == 1)
						&& !inserting) {
					if (!securityWName.validate(null, "PRC_TYPE_ADD", //$NON-NLS-1$
							Global.UNKNOWN_ID, errorHolder)) {
						// Throwing with the denial text sends control to the catch block before
						// any row is saved.
						throw new Exception(errorHolder.value);
					}

					inserting = true;
				}

				if ((origin.getState(i) == 2)
						&& !updating) {
					if (!securityWName.validate(null,
							"PRC_TYPE_MODIFY", Global.UNKNOWN_ID, //$NON-NLS-1$
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					updating = true;
				}

				if ((origin.getState(i) == 3)
						&& !deleting) {
					if (!securityWName.validate(null,
							"PRC_TYPE_DELETE", Global.UNKNOWN_ID, //$NON-NLS-1$
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					deleting = true;
				}

				// With all three kinds cleared, no further check can occur, so the scan stops.
				if (inserting && updating && deleting) {
					break;
				}
			}

			ResolveHelper saver = new ResolveHelper();

			saver.db = TxUnit.getConnection();
			saver.table = "PRC_TYPE"; //$NON-NLS-1$
			saver.option = 1;

			saver.save(origin);
			// After a successful save, the client's pending image is cleared.
			recordHolder.value = null;

			SysAuditHome audit = WaiterFactory
					.getWaiter(SysAuditHome.class);

			for (int i = 0; i < origin.recordCount(); ++i) {
				// Deleted rows are audited one by one with their PRC_TYPE code, and only after the
				// save succeeds.
				if (origin.getState(i) == 3) {
					audit.audit(null, "PRC_TYPE_DELETE", origin //$NON-NLS-1$
							.getNewRecord(i).getField("PRC_TYPE") //$NON-NLS-1$
							.getString());
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Rollback is requested for any failure, including an audit failure after the save,
			// and the caller receives false.
			TxUnit.setRollback();

			return false;
		}
	}
}
