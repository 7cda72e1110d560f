/*
 * Reads and writes CPR_TYPE rows for a remote caller, each query joining CPN_TYPE so every row
 * also carries the settings of its linked CPN type. getStructure, get and list run the shared
 * select on a NamedStatement bound to TxUnit's current connection and load the rows into a
 * RecordSet through RecordSetHelper. flush checks the caller's add, modify and delete rights
 * through the SysUserPaHome waiter, saves the delta to CPR_TYPE through ResolveHelper, then audits
 * each deleted key. getStructure, list and flush report failure by filling the error holder and
 * returning false, while get throws RemoteException instead.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.CprTypeHome;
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

public class CprTypeWaiter implements CprTypeHome {
	/**
	 * Shared by every query here, with each caller appending its own WHERE clause; A columns come
	 * from CPR_TYPE and B columns from the CPN_TYPE row whose key matches A.CPN_TYPE.
	 */
	private final static String cprTypeSelectSql =
		"SELECT A.CPR_TYPE, A.DESCRIPTION, A.CPN_TYPE, A.ACTIVE, "
			+ "B.RCV_WAREH_REQD, B.CPE_AUTO_GEN, B.CPE_AUTO_CHK, B.DELIV_WAREH_REQD, "
			+ "B.CPR_AUTO_GEN, B.CPR_AUTO_CHK, B.DR_DIFF_JGD, B.DR_DIFF_JGD_ALT, B.BXI_ENABLED, B.BXI_ENABLED_ALT "
			+ "FROM CPR_TYPE A INNER JOIN CPN_TYPE B ON (A.CPN_TYPE =B.CPN_TYPE)";
	
	public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException{
		try {
			// A caller may pass an empty holder or its own record set; only the empty case gets a
			// new TransientRecordSet, so a supplied set is loaded in place, and a value that is
			// not a RecordSet fails the cast and ends in the catch.
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) result.value;
			NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
			// The condition never holds, so only the column structure is loaded.
			pstmt.prepare(cprTypeSelectSql + "WHERE 1 = 2");
			ResultSet resultSet = pstmt.executeQuery();
			RecordSetHelper.loadFromResultSet(resultSet, rs);
			pstmt.close();
			return true;
		} catch(Exception e) {
			// ExceptionFormat puts the message into error, so a caller that sees false reads the
			// reason there.
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			String cprType = (String) key;
			// A null holder means the caller only asks whether the key exists, so no record set is
			// built.
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet rs = (result != null) ? (RecordSet) result.value : null;
			NamedStatement pstmt = new NamedStatement(TxUnit.getConnection());
			pstmt.prepare(cprTypeSelectSql
					+ "WHERE A.CPR_TYPE = :CPR_TYPE");
			pstmt.setString("CPR_TYPE", cprType);
			ResultSet resultSet = pstmt.executeQuery();
			boolean gotit;
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(resultSet, rs);
				gotit = rs.recordCount() > 0;
			} else {
				// Without a record set only the first row is probed and the cursor closed here;
				// for example get("X", null, err) just answers whether a CPR_TYPE row "X" exists.
				gotit = resultSet.next();
				resultSet.close();
			}
			pstmt.close();
			// A missing key is an error rather than a false return: MSG_UNKNOWN_OBJECT is filled
			// with the CPR_TYPE caption and the key, so reaching the return below means gotit is
			// true.
			if (!gotit)
				throw new Exception(MessageFormat.format( DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
						.getCaption("CPR_TYPE"), cprType));
			return gotit;
		} catch (Exception e) {
			// get leaves error untouched and throws instead, the not-found case included.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object condition, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// Maps each plain column name a condition may use to its alias-qualified form;
			// CPN_TYPE exists in both joined tables, so unqualified it would be ambiguous.
			HashMap<String, String> fieldRenames = new HashMap<String, String>();
	        fieldRenames.put("CPR_TYPE", "A.CPR_TYPE");
	        fieldRenames.put("DESCRIPTION", "A.DESCRIPTION");
	        fieldRenames.put("CPN_TYPE", "A.CPN_TYPE");
	        fieldRenames.put("ACTIVE", "A.ACTIVE");
	        fieldRenames.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
	        fieldRenames.put("CPE_AUTO_GEN", "B.CPE_AUTO_GEN");
	        fieldRenames.put("CPE_AUTO_CHK", "B.CPE_AUTO_CHK");
	        fieldRenames.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
	        fieldRenames.put("CPR_AUTO_GEN", "B.CPR_AUTO_GEN");
	        fieldRenames.put("CPR_AUTO_CHK", "B.CPR_AUTO_CHK");
	        fieldRenames.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
	        fieldRenames.put("DR_DIFF_JGD_ALT", "B.DR_DIFF_JGD_ALT");
	        fieldRenames.put("BXI_ENABLED", "B.BXI_ENABLED");
	        fieldRenames.put("BXI_ENABLED_ALT", "B.BXI_ENABLED_ALT");
			// Unlike getStructure and get, list builds no record set; the caller must supply one
			// in result.value.
			RecordSet rs = (RecordSet) result.value;
            NamedStatement stmt = new NamedStatement(
                TxUnit.getConnection());
            ProvideHelper.composeSql(stmt, cprTypeSelectSql, "", "", "", "CPR_TYPE",
                condition, fieldRenames);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	public boolean flush(Object delta, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			boolean createOk = false;
			boolean modifyOk = false;
			boolean deleteOk = false;
			DeltaRecordSet drs = (DeltaRecordSet) delta;
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
					SysUserPaHome.class);
			// Each right is validated at most once per flush, on the first record in the matching
			// state: state 1 against CPR_TYPE_ADD, 2 against CPR_TYPE_MODIFY, 3 against
			// CPR_TYPE_DELETE; a refusal throws the message validate left in error, so nothing is
			// saved.
			for (int i = 0; i < drs.recordCount(); ++i) {
				if (drs.getState(i) == 1 && !createOk) {
					if (!sysUserPa
							.validate(null, "CPR_TYPE_ADD",
									Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					createOk = true;
				}
				if (drs.getState(i) == 2 && !modifyOk) {
					if (!sysUserPa.validate(
							null, "CPR_TYPE_MODIFY",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					modifyOk = true;
				}
				if (drs.getState(i) == 3 && !deleteOk) {
					if (!sysUserPa.validate(
							null, "CPR_TYPE_DELETE",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					deleteOk = true;
				}
				// States 2, 1, 3, 2 validate modify at index 0, add at 1 and delete at 2, then
				// stop without visiting index 3.
				if (createOk && modifyOk && deleteOk) {
					break;
				}
			}
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CPR_TYPE";
			resolveHelper.option = 1;
	        resolveHelper.save((DeltaRecordSet) delta);
			// A successful flush hands nothing back in result.
			result.value = null;
			SysAuditHome sysAudit = WaiterFactory.getWaiter(
					SysAuditHome.class);
			// Audits run only after save returned; each record in state 3 logs one CPR_TYPE_DELETE
			// entry keyed by the CPR_TYPE field of getNewRecord.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					sysAudit.audit(null,
							"CPR_TYPE_DELETE",
							drs.getNewRecord(i).
								getField("CPR_TYPE").getString());
				}
			}
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, error);
			// Marks the TxUnit transaction for rollback, whether the failure came from a
			// permission check, the save or an audit.
			TxUnit.setRollback();
			return false;
		}
	}
}
