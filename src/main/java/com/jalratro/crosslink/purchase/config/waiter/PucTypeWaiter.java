/*
 * Reads and saves purchase-type records, each joined to its PSC_TYPE row, for callers of the home
 * interface. Every read builds a NamedStatement on the current transaction connection from the
 * shared baseSql, adds its own condition, loads the rows into the RecordSet held by the caller's
 * VariantHolder and closes the statement. getStructure, list and flush report failure by writing a
 * formatted message into error and returning false, while get throws RemoteException instead.
 * flush checks permissions first, then writes only the PUC_TYPE table, then audits deletions, and
 * marks the transaction for rollback if any step fails.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.PucTypeHome;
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

public class PucTypeWaiter implements PucTypeHome {

	/**
	 * Ends with a space and no WHERE so each caller can append its own condition. Because of the
	 * inner join, a PUC_TYPE row whose PSC_TYPE has no match in PSC_TYPE is returned by none of
	 * the reads.
	 */
	private static final String baseSql = "SELECT A.PUC_TYPE, A.DESCRIPTION, A.PSC_TYPE, A.PU_BRDG_MODE, A.PU_BRDG_MODE_ALT, "
			+ " B.IS_PU_ITMD, B.IS_PU_ITMD_ALT, B.IS_SL_ITMD, B.IS_SL_ITMD_ALT, A.AC_REQD, A.AC_REQD_ALT, A.ACTIVE, "
			+ " B.RCV_WAREH_REQD, B.PUC_AUTO_GEN, B.PUC_AUTO_CHK, B.DELIV_WAREH_REQD, B.SLC_AUTO_GEN, B.SLC_AUTO_CHK, B.TRAN_UNIT_REQD, B.DR_DIFF_JGD, B.DR_DIFF_JGD_ALT, "
			+ "B.MULTI_IMPL, B.MULTI_IMPL_ALT, B.IMPL_BY_INS, B.IMPL_BY_INS_ALT, B.IS_SPOT, B.IS_SPOT_ALT, B.PRC_SITE, B.PRC_SITE_ALT, "
			+ " B.RQD_CTRL, B.RQD_CTRL_ALT, B.FIXED_UNIT_PRICE, B.SPL_ENABLED, "
			+ " B.SPL_ENABLED_ALT, B.EXBL_RATE, B.IS_CMS, B.IS_CMS_ALT, "
			+ " B.PS_STL_MTHD, B.PS_STL_MTHD_ALT, B.MFZ_ENABLED, B.MFZ_ENABLED_ALT, "
			+ " B.PS_MFZ_SITE, B.PS_MFZ_SITE_ALT, B.DPST_RATE, B.GM_ENABLED, B.GM_ENABLED_ALT, B.GM_RATE, "
			+ " B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.PLAN_CTRL, B.PLAN_CTRL_ALT, B.PROD_CAT_ID "
			+ " FROM PUC_TYPE A INNER JOIN PSC_TYPE B ON(A.PSC_TYPE = B.PSC_TYPE) ";

	@Override
	public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// An empty holder gets a new TransientRecordSet; otherwise the caller's record set is
			// filled in place.
			if (result.value == null)
				result.value = new TransientRecordSet();
			RecordSet rs = (RecordSet) result.value;
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// Condition never matches: only the column structure is loaded
			statement.prepare(baseSql + "WHERE A.PUC_TYPE <> A.PUC_TYPE");
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	/**
	 * cond must be the PUC_TYPE key as a String. The method returns true or throws: a missing key
	 * becomes an exception with the localized MSG_UNKNOWN_OBJECT text, wrapped in RemoteException
	 * like every other failure.
	 */
	@Override
	public boolean get(Object cond, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {

		try {
			String puc_type = (String) cond;
			// A null result is allowed and turns the call into an existence check with no rows
			// loaded.
			if (result != null && result.value == null)
				result.value = new TransientRecordSet();
			RecordSet recordSet = result != null ? (RecordSet) result.value
					: null;
			boolean flag = false;

			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			statement.prepare(baseSql + "WHERE A.PUC_TYPE = :PUC_TYPE");
			statement.setString("PUC_TYPE", puc_type);
			ResultSet resultSet = statement.executeQuery();

			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				flag = recordSet.recordCount() > 0;
			} else {
				// One next() call is enough to know whether the key exists, and the result set is
				// closed here because no loader consumes it.
				flag = resultSet.next();
				resultSet.close();
			}
			statement.close();
			if (!flag)
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("PUC_TYPE"), puc_type));
			return flag;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object cond, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			// Maps client field names to qualified columns, since some names exist in both tables;
			// for example a filter on PSC_TYPE is resolved to A.PSC_TYPE.
			HashMap fieldMap = new HashMap();
			fieldMap.put("PUC_TYPE", "A.PUC_TYPE");
			fieldMap.put("DESCRIPTION", "A.DESCRIPTION");
			fieldMap.put("PSC_TYPE", "A.PSC_TYPE");
			fieldMap.put("PU_BRDG_MODE", "A.PU_BRDG_MODE");
			fieldMap.put("PU_BRDG_MODE_ALT", "A.PU_BRDG_MODE_ALT");
			fieldMap.put("IS_PU_ITMD", "B.IS_PU_ITMD");
			fieldMap.put("IS_PU_ITMD_ALT", "B.IS_PU_ITMD_ALT");
			fieldMap.put("AC_REQD", "A.AC_REQD");
			fieldMap.put("AC_REQD_ALT", "A.AC_REQD_ALT");
			
			fieldMap.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
			fieldMap.put("PUC_AUTO_GEN", "B.PUC_AUTO_GEN");
			fieldMap.put("PUC_AUTO_CHK", "B.PUC_AUTO_CHK");
			
			fieldMap.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
			fieldMap.put("SLC_AUTO_GEN", "B.SLC_AUTO_GEN");
			fieldMap.put("SLC_AUTO_CHK", "B.SLC_AUTO_CHK");
			
			fieldMap.put("TRAN_UNIT_REQD", "B.TRAN_UNIT_REQD");
			fieldMap.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
			fieldMap.put("DR_DIFF_JGD_ALT", "B.DR_DIFF_JGD_ALT");
			
			fieldMap.put("MULTI_IMPL", "B.MULTI_IMPL");
			fieldMap.put("MULTI_IMPL_ALT", "B.MULTI_IMPL_ALT");
			fieldMap.put("IMPL_BY_INS", "B.IMPL_BY_INS");
			fieldMap.put("IMPL_BY_INS_ALT", "B.IMPL_BY_INS_ALT");
			fieldMap.put("IS_SPOT", "B.IS_SPOT");
			fieldMap.put("IS_SPOT_ALT", "B.IS_SPOT_ALT");
			
			fieldMap.put("RQD_CTRL", "B.RQD_CTRL");
			fieldMap.put("RQD_CTRL_ALT", "B.RQD_CTRL_ALT");
			
			fieldMap.put("PS_STL_MTHD", "B.PS_STL_MTHD");
			fieldMap.put("PS_STL_MTHD_ALT", "B.PS_STL_MTHD_ALT");
			
			fieldMap.put("FULL_DPST", "B.FULL_DPST");
			fieldMap.put("FULL_DPST_ALT", "B.FULL_DPST_ALT");
			fieldMap.put("DPST_RATE", "B.DPST_RATE");
			
			fieldMap.put("GM_RATE", "B.GM_RATE");
			fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");
			fieldMap.put("BXI_ENABLED_ALT", "B.BXI_ENABLED_ALT");
			
			fieldMap.put("PLAN_CTRL", "B.PLAN_CTRL");
			fieldMap.put("PLAN_CTRL_ALT", "B.PLAN_CTRL_ALT");
			
			fieldMap.put("ACTIVE", "A.ACTIVE");
			
			// Unlike the other reads, nothing creates a record set here, so the caller must
			// already have placed a RecordSet in result.value.
			RecordSet rs = (RecordSet) result.value;
			NamedStatement statement = new NamedStatement(TxUnit
					.getConnection());
			// The filter in cond is turned into SQL on top of baseSql using fieldMap, with
			// PUC_TYPE passed as the key field.
			ProvideHelper.composeSql(statement, baseSql, "", "", "", "PUC_TYPE", cond, fieldMap);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	@Override
	public boolean flush(Object data, VariantHolder<Object> result,
			VariantHolder<String> error) throws RemoteException {
		try {
			boolean addFlag = false;
			boolean modifyFlag = false;
			boolean deleteFlag = false;
			// data must be a DeltaRecordSet; any other type fails the cast and ends in the catch
			// block.
			DeltaRecordSet deltas = (DeltaRecordSet) data;
			SysUserPaHome userWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// Record states: 1 = added, 2 = modified, 3 = deleted
			for (int l = 0; l < deltas.recordCount(); l++) {
				// Each permission is checked once, at the first record in that state, and the loop
				// stops early once all three are done. For example, states [2, 2, 3] validate
				// PUC_TYPE_MODIFY at index 0 and PUC_TYPE_DELETE at index 2, and never
				// PUC_TYPE_ADD.
				if (deltas.getState(l) == 1
						&& !addFlag) {
					if (!userWaiter.validate(null, "PUC_TYPE_ADD",
							Global.UNKNOWN_ID, error)) {
						// A refused permission aborts before anything is written, with error
						// already holding the message.
						throw new Exception(error.value);
					}
					addFlag = true;
				}
				if (deltas.getState(l) == 2
						&& !modifyFlag) {
					if (!userWaiter.validate(null, "PUC_TYPE_MODIFY",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					modifyFlag = true;
				}
				if (deltas.getState(l) == 3
						&& !deleteFlag) {
					if (!userWaiter.validate(null, "PUC_TYPE_DELETE",
							Global.UNKNOWN_ID, error)) {
						throw new Exception(error.value);
					}
					deleteFlag = true;
				}
				if (addFlag && modifyFlag && deleteFlag)
					break;
			}

			// All added, modified and deleted rows are written to PUC_TYPE only; the joined
			// PSC_TYPE columns are not saved.
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.table = "PUC_TYPE";
			resolver.option = 1;
			resolver.save(deltas);
			result.value = null;

			SysAuditHome auditWaiter = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Auditing runs after the save, once for each deleted record, keyed by its PUC_TYPE
			// value.
			for (int l = 0; l < deltas.recordCount(); l++) {
				if (deltas.getState(l) == 3) {
					auditWaiter.audit(null, "PUC_TYPE_DELETE",
							deltas.getNewRecord(l).getField("PUC_TYPE")
									.getString());
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Rollback covers a partial save and also undoes a completed save when auditing fails
			// afterwards.
			TxUnit.setRollback();
		}
		return false;
	}

}
