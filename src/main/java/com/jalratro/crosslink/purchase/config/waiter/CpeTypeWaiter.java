/*
 * Reads CPE_TYPE rows joined with their CPN_TYPE settings and writes client edits back, always
 * through the connection of the current TxUnit, so the work joins the caller's transaction.
 * getStructure, get and list share one base SELECT and differ only in the WHERE clause they
 * attach. flush checks permissions, saves a delta and audits deletions. Errors are formatted into
 * errorHolder with a false return, except in get, which throws RemoteException.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.CpeTypeHome;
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
import java.util.HashMap;

public class CpeTypeWaiter implements CpeTypeHome {
	/**
	 * Callers append their WHERE clause straight after the closing parenthesis, with no space
	 * between them. The B columns come from CPN_TYPE, while flush points its saver only at
	 * CPE_TYPE.
	 */
	private static final String baseSelectSql = "SELECT A.CPE_TYPE, A.DESCRIPTION, A.CPN_TYPE, A.ACTIVE, B.RCV_WAREH_REQD, B.CPE_AUTO_GEN, B.CPE_AUTO_CHK, B.DELIV_WAREH_REQD, B.CPR_AUTO_GEN, B.CPR_AUTO_CHK, B.DR_DIFF_JGD, B.DR_DIFF_JGD_ALT, B.BXI_ENABLED, B.BXI_ENABLED_ALT FROM CPE_TYPE A INNER JOIN CPN_TYPE B ON (A.CPN_TYPE =B.CPN_TYPE)"; //$NON-NLS-1$

	public boolean getStructure(VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (recordHolder.value == null) {
				recordHolder.value = new TransientRecordSet();
			}

			RecordSet record = (RecordSet) recordHolder.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The always-false condition returns no rows but still gives the result set its full
			// column list, so the record set receives only the field layout.
			stmt.prepare(baseSelectSql + "WHERE 1 = 2");

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), record);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);

			return false;
		}
	}

	/**
	 * keys must be a String CPE_TYPE code, and a null recordHolder means only existence is tested.
	 * A missing row throws RemoteException with the MSG_UNKNOWN_OBJECT sentence, so a normal
	 * return is always true, and errorHolder is not used.
	 */
	public boolean get(Object keys, VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			String cpeType = (String) keys;

			if (recordHolder != null) {
				if (recordHolder.value == null) {
					recordHolder.value = new TransientRecordSet();
				}
			}

			RecordSet record = (recordHolder != null) ? (RecordSet) recordHolder.value
					: null;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			stmt.prepare(baseSelectSql + "WHERE A.CPE_TYPE = :CPE_TYPE");
			stmt.setString("CPE_TYPE", cpeType);

			ResultSet rs = stmt.executeQuery();
			boolean found = false;

			if (record != null) {
				RecordSetHelper.loadFromResultSet(rs, record);
				found = (record.recordCount() > 0);
			} else {
				// With no record set to load, the first rs.next() decides existence, and the
				// result set is closed here.
				found = rs.next();
				rs.close();
			}

			stmt.close();

			if (!found) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), //$NON-NLS-1$
						DataModel.getDefault().getCaption("CPE_TYPE"), cpeType)); //$NON-NLS-1$
			}

			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object criteria, VariantHolder<Object> recordHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// Maps client field names to table-qualified columns, so criteria on a field such as
			// RCV_WAREH_REQD resolve to B.RCV_WAREH_REQD in the join.
			HashMap columnMap = new HashMap();

			columnMap.put("CPE_TYPE", "A.CPE_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("DESCRIPTION", "A.DESCRIPTION"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("CPN_TYPE", "A.CPN_TYPE"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("ACTIVE", "A.ACTIVE"); //$NON-NLS-1$ //$NON-NLS-2$

			columnMap.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("CPE_AUTO_GEN", "B.CPE_AUTO_GEN"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("CPE_AUTO_CHK", "B.CPE_AUTO_CHK"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("CPR_AUTO_GEN", "B.CPR_AUTO_GEN"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("CPR_AUTO_CHK", "B.CPR_AUTO_CHK"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("DR_DIFF_JGD", "B.DR_DIFF_JGD"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("DR_DIFF_JGD_ALT", "B.DR_DIFF_JGD_ALT"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("BXI_ENABLED", "B.BXI_ENABLED"); //$NON-NLS-1$ //$NON-NLS-2$
			columnMap.put("BXI_ENABLED_ALT", "B.BXI_ENABLED_ALT"); //$NON-NLS-1$ //$NON-NLS-2$

			// Unlike get, list does not create a record set, so the caller must supply one.
			RecordSet record = (RecordSet) recordHolder.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, baseSelectSql, "", "", "", "CPE_TYPE", criteria, columnMap); //$NON-NLS-1$ //$NON-NLS-2$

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
				// Each permission is checked once per call, at the first row of that state. For
				// states 2, 2, 1 the MODIFY check runs at index 0, none runs at index 1, and ADD
				// runs at index 2. With no deletion the loop runs to the end.
				if ((origin.getState(i) == 1)
						&& !inserting) {
					if (!securityWName.validate(null, "CPE_TYPE_ADD", //$NON-NLS-1$
							Global.UNKNOWN_ID, errorHolder)) {
						// The denial message already in errorHolder becomes the exception text, so
						// nothing is saved.
						throw new Exception(errorHolder.value);
					}

					inserting = true;
				}

				if ((origin.getState(i) == 2)
						&& !updating) {
					if (!securityWName.validate(null,
							"CPE_TYPE_MODIFY", Global.UNKNOWN_ID, //$NON-NLS-1$
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					updating = true;
				}

				if ((origin.getState(i) == 3)
						&& !deleting) {
					if (!securityWName.validate(null,
							"CPE_TYPE_DELETE", Global.UNKNOWN_ID, //$NON-NLS-1$
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}

					deleting = true;
				}

				// Once all three kinds are cleared, no further check can occur.
				if (inserting && updating && deleting) {
					break;
				}
			}

			ResolveHelper saver = new ResolveHelper();

			saver.db = TxUnit.getConnection();
			saver.table = "CPE_TYPE"; //$NON-NLS-1$
			saver.option = 1;

			saver.save(origin);
			recordHolder.value = null;

			SysAuditHome audit = WaiterFactory
					.getWaiter(SysAuditHome.class);

			// Auditing runs after the save, with one entry per deleted row, keyed by CPE_TYPE from
			// getNewRecord.
			for (int i = 0; i < origin.recordCount(); ++i) {
				if (origin.getState(i) == 3) {
					audit.audit(null, "CPE_TYPE_DELETE", origin //$NON-NLS-1$
							.getNewRecord(i).getField("CPE_TYPE") //$NON-NLS-1$
							.getString());
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Any failure, including an audit error after the save, flags the transaction unit for
			// rollback and is returned as false.
			TxUnit.setRollback();

			return false;
		}
	}
}
