/*
 * Serves reads and batched writes of ROA_TYPE rows, each read joined with the settings of its
 * GBA_TYPE row, over the connection obtained from TxUnit. All queries share selectSql.
 * getStructure loads only the column layout, get looks up one key, and list passes arg and a
 * column-name map to ProvideHelper. flush validates the caller's add, modify and delete
 * permissions once each for the change kinds present, saves the delta into ROA_TYPE through
 * ResolveHelper and audits each deletion. Read failures in get surface as RemoteException, while
 * the other methods report failures through errorHolder.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.RoaTypeHome;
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

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class RoaTypeWaiter implements RoaTypeHome {
	/**
	 * Inner-joins ROA_TYPE (A) to GBA_TYPE (B) on GBA_TYPE, so a type with no matching GBA_TYPE
	 * row is not returned by any query here. The trailing space lets a WHERE clause be appended
	 * directly.
	 */
	private static final String selectSql =
		"SELECT A.ROA_TYPE, A.DESCRIPTION, A.GBA_TYPE, A.ACTIVE, " +
		"B.TRAN_WAREH_REQD, B.RCV_WAREH_REQD, B.ROQ_BND, B.ROQ_BND_ALT, " +
		"B.ROA_AUTO_GEN, B.ROA_AUTO_CHK, B.DELIV_WAREH_REQD, B.RIQ_BND, " +
		"B.RIQ_BND_ALT, B.RIA_AUTO_GEN, B.RIA_AUTO_CHK," +
		"B.RGA_AUTO_GEN, B.RGA_AUTO_CHK, B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.RGO_TYPE " +
		"FROM ROA_TYPE A INNER JOIN GBA_TYPE B ON (A.GBA_TYPE = B.GBA_TYPE) ";

	public RoaTypeWaiter() {
	}

	public boolean getStructure(VariantHolder<Object> resultHolder,VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (resultHolder.value == null) {
				resultHolder.value = new TransientRecordSet();
			}
			RecordSet resultSet = (RecordSet)resultHolder.value;
			Connection db = TxUnit.getConnection();
			NamedStatement pstmt = new NamedStatement(db);
			// The ROA_TYPE column is compared with itself using <>, which no row satisfies (a NULL
			// only yields unknown), so only the column structure is loaded.
			pstmt.prepare(selectSql + "WHERE A.ROA_TYPE <> ROA_TYPE");
			RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), resultSet);
			pstmt.close();
			return true;
		} catch (Exception exception) {
			// Failures are written into errorHolder and reported by a false return rather than
			// thrown.
			ExceptionFormat.format(exception, errorHolder);
			return false;
		}
	}

	public boolean get(Object arg, VariantHolder<Object> receipts,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			String request = (String)arg;
			// A null receipts holder is allowed; the method then only tests whether the key exists
			// and loads nothing.
			if(receipts != null && receipts.value == null){
				receipts.value=new TransientRecordSet();
			}
			RecordSet receiptSet = receipts == null ? null : (RecordSet) receipts
					.value;
			Connection db = TxUnit.getConnection();
			NamedStatement pstmt = new NamedStatement(db);
			pstmt.prepare(selectSql + "WHERE A.ROA_TYPE = :ROA_TYPE");
			pstmt.setString("ROA_TYPE", request);
			ResultSet resultSet = pstmt.executeQuery();
			boolean returned = false;
			if (receiptSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, receiptSet);
				returned = receiptSet.recordCount() > 0;
			}
			else {
				// The key exists when next() finds at least one joined row.
				returned = resultSet.next();
				resultSet.close();
			}
			pstmt.close();
			// A missing key throws here, so the caller gets a RemoteException carrying the
			// MSG_UNKNOWN_OBJECT text, and errorHolder is left untouched.
			if (!returned) {
				throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("ROA_TYPE"), request));
			}
			return returned;
		}
		catch (Exception exception) {
			throw new RemoteException(ExceptionFormat.format(exception));
		}
	}

	public boolean list(Object arg, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// Maps the four columns selected from ROA_TYPE to their A-qualified names for
			// composeSql; the GBA_TYPE columns are not in the map.
			HashMap fieldNameDict = new HashMap();
			fieldNameDict.put("ROA_TYPE", "A.ROA_TYPE");
			fieldNameDict.put("DESCRIPTION", "A.DESCRIPTION");
			fieldNameDict.put("GBA_TYPE", "A.GBA_TYPE");
			fieldNameDict.put("ACTIVE", "A.ACTIVE");

			// No record set is created here, so the caller must place one in resultHolder before
			// calling.
			RecordSet resultSet = (RecordSet)resultHolder.value;
			Connection db = TxUnit.getConnection();
			NamedStatement pstmt = new NamedStatement(db);
			// The key column is given qualified as A.ROA_TYPE, matching the aliasing in selectSql.
			ProvideHelper.composeSql(pstmt,selectSql,"","","","A.ROA_TYPE",arg,fieldNameDict);
			RecordSetHelper.loadFromResultSet(pstmt.executeQuery(), resultSet);
			pstmt.close();
			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, errorHolder);
			return false;
		}
	}

	public boolean flush(Object changes, VariantHolder<Object> valueHolder, VariantHolder<String> errorHolder)
			throws RemoteException {
		try {
			boolean addValidated = false;
			boolean modifyValidated = false;
			boolean deleteValidated =false;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet)changes;
			SysUserPaHome sysUserPaHome;
			sysUserPaHome = WaiterFactory.
				getWaiter(SysUserPaHome.class);
			// Each permission is validated at most once per call, on the first row whose state
			// needs it (1 add, 2 modify, 3 delete). For states 1, 3, 1, add is checked on row 0
			// and delete on row 1, row 2 needs nothing, and modify is never checked.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 1
						&& !addValidated) {
					if (!sysUserPaHome.validate(null,
							"ROA_TYPE_ADD", Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					addValidated = true;
				}
				if (deltaRecordSet.getState(i) == 2
						&& !modifyValidated) {
					if (!sysUserPaHome.validate(null,
							"ROA_TYPE_MODIFY", Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					modifyValidated = true;
				}
				if (deltaRecordSet.getState(i) == 3
						&& !deleteValidated) {
					if (!sysUserPaHome.validate(null,
							"ROA_TYPE_DELETE", Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					}
					deleteValidated = true;
				}
				// Once all three permissions have passed, no later row can need another check.
				if (addValidated && modifyValidated && deleteValidated) {
					break;
				}
			}
			// Saving starts only after every needed permission passed, and it writes to the
			// ROA_TYPE table named here.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "ROA_TYPE";
			resolveHelper.option = 1;
			resolveHelper.save(deltaRecordSet);
			valueHolder.value = null;
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Every row in state 3 is audited with its ROA_TYPE key, read from the record's new
			// values.
			for (int j = 0; j < deltaRecordSet.recordCount(); j++) {
				if (deltaRecordSet.getState(j) == 3) {
					sysAuditHome.audit(null,
							"ROA_TYPE_DELETE",
							deltaRecordSet
							.getNewRecord(j)
							.getField("ROA_TYPE")
							.getString());
				}
			}
			return true;
		} catch (Exception exception) {
			ExceptionFormat.format(exception, errorHolder);
			// Any failure, including a rejected permission, marks the transaction for rollback and
			// is reported through errorHolder with a false return.
			TxUnit.setRollback();
			return false;
		}
	}
}
