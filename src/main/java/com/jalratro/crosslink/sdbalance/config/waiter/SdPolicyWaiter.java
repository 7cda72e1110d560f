/*
 * Reads and writes supply-demand policies held in a header table SD_PLCY and two child tables,
 * SUP_DEF and DMD_DEF, which are linked by SD_PLCY_ID. The read methods fill a three-slot
 * RecordSet array in the order header, SUP_DEF, DMD_DEF, and the write methods take a
 * DeltaRecordSet array in that same order. Each write first checks a permission code through
 * SysUserPaHome. On any failure a write formats the message into messageHolder and marks the
 * current TxUnit transaction for rollback. Every statement runs on TxUnit.getConnection(), and
 * remove calls get through WaiterFactory to find the name it writes to the audit log.
 */
package com.jalratro.crosslink.sdbalance.config.waiter;

import com.jalratro.crosslink.sdbalance.config.homeintf.SdPolicyHome;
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
import java.util.Map;

/**
 * 供求平衡配置管理参数服务
 */
public class SdPolicyWaiter implements SdPolicyHome {
	/**
	 * Each base select ends in a space so that a WHERE clause can be appended directly; none of
	 * the select lists includes SD_PLCY_ID itself.
	 */
	private static final String SD_PLCY_SQL = "SELECT SD_PLCY_ID, SD_PLCY_NAME, DESCRIPTION FROM SD_PLCY ";

	private static final String SUP_DEF_SQL = "SELECT DOC_TYPE, STK_DMD_ENABLED,EXT_DMD_ENABLED,BND_DMD_ENABLED, PROD_FORM_RULE, DFLT_DMD_MODE, PROP_FML FROM SUP_DEF ";

	private static final String DMD_DEF_SQL = "SELECT DOC_TYPE, STK_SUP_ENABLED,EXT_SUP_ENABLED,BND_SUP_ENABLED, PROD_FORM_RULE, DFLT_SUP_MODE, PROP_FML FROM DMD_DEF ";

	/**
	 * Returns the three record sets with their column layout but no rows; a caller can pass an
	 * array with a null slot to skip loading that table, although the header query always runs.
	 * Exceptions become a message and a false result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean getStructure(VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> messageHolder) {
		// When the holder is empty, a fresh array of three transient record sets is created, so a
		// null holder value is never an error.
		try {
			if (recordSetsHolder.value == null)
				recordSetsHolder.value = new RecordSet[] {
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };

			RecordSet spRs = ((RecordSet[]) recordSetsHolder.value)[0];
			RecordSet spSdfRs = ((RecordSet[]) recordSetsHolder.value)[1];
			RecordSet spDdfRs = ((RecordSet[]) recordSetsHolder.value)[2];
			NamedStatement namedStmt = null;
			ResultSet rs = null;
			ResultSet spSdfRss = null;
			ResultSet spDdfRss = null;
			// The condition SD_PLCY_ID <> SD_PLCY_ID is never true, even for NULL, so each query
			// returns zero rows and only the result-set metadata reaches the record sets.
			String sql_sp = SD_PLCY_SQL
					+ "WHERE SD_PLCY_ID <> SD_PLCY_ID";
			String sql_sd = SUP_DEF_SQL
					+ "WHERE SD_PLCY_ID <> SD_PLCY_ID";
			String sql_dd = DMD_DEF_SQL
					+ "WHERE SD_PLCY_ID <> SD_PLCY_ID";
			// A single NamedStatement is reused; each prepare replaces the query before the next
			// executeQuery.
			namedStmt = new NamedStatement(TxUnit.getConnection());
			namedStmt.prepare(sql_sp);
			rs = namedStmt.executeQuery();
			if (spRs != null) {
				RecordSetHelper.loadFromResultSet(rs, spRs);
			}
			if (spSdfRs != null) {
				namedStmt.prepare(sql_sd);
				spSdfRss = namedStmt.executeQuery();
				RecordSetHelper.loadFromResultSet(spSdfRss, spSdfRs);
			}
			if (spDdfRs != null) {
				namedStmt.prepare(sql_dd);
				spDdfRss = namedStmt.executeQuery();
				RecordSetHelper.loadFromResultSet(spDdfRss, spDdfRs);
			}
			namedStmt.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
		return true;
	}

	/**
	 * Loads one policy by key, which is cast to String. A null recordSetsHolder means an existence
	 * check only: the child queries are skipped and nothing is returned but the flag. Unlike the
	 * other methods, failures are rethrown as RemoteException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean get(Object key, VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			String spId = (String) key;
			if (recordSetsHolder != null) {
				if (recordSetsHolder.value == null)
					recordSetsHolder.value = new RecordSet[] {
							new TransientRecordSet(),
							new TransientRecordSet(),
							new TransientRecordSet() };
			}
			RecordSet spRs = recordSetsHolder != null ? ((RecordSet[]) recordSetsHolder.value)[0]
					: null;
			RecordSet spSdfRs = recordSetsHolder != null ? ((RecordSet[]) recordSetsHolder.value)[1]
					: null;
			RecordSet spDdfRs = recordSetsHolder != null ? ((RecordSet[]) recordSetsHolder.value)[2]
					: null;

			NamedStatement namedStmt = null;
			ResultSet rs = null;
			ResultSet spSdfRss = null;
			ResultSet spDdfRss = null;
			String sql_sp = SD_PLCY_SQL
					+ " WHERE SD_PLCY_ID = :SD_PLCY_ID";
			String sql_sd = SUP_DEF_SQL
					+ "WHERE SD_PLCY_ID = :SD_PLCY_ID ";
			String sql_dd = DMD_DEF_SQL
					+ "WHERE SD_PLCY_ID = :SD_PLCY_ID ";
			namedStmt = new NamedStatement(TxUnit.getConnection());
			namedStmt.prepare(sql_sp);
			namedStmt.setString("SD_PLCY_ID", spId);
			rs = namedStmt.executeQuery();
			// Existence is decided by the header table alone; child rows are loaded whether or not
			// the header matched.
			boolean existed = false;
			if (spRs != null) {
				RecordSetHelper.loadFromResultSet(rs, spRs);
				existed = (spRs.recordCount() > 0);
			} else {
				existed = rs.next();
				rs.close();
			}

			if (spSdfRs != null) {
				namedStmt.prepare(sql_sd);
				namedStmt.setString("SD_PLCY_ID", spId);
				spSdfRss = namedStmt.executeQuery();
				RecordSetHelper.loadFromResultSet(spSdfRss, spSdfRs);
			}
			if (spDdfRs != null) {
				namedStmt.prepare(sql_dd);
				namedStmt.setString("SD_PLCY_ID", spId);
				spDdfRss = namedStmt.executeQuery();
				RecordSetHelper.loadFromResultSet(spDdfRss, spDdfRs);
			}
			namedStmt.close();

			// A missing policy is not an exception. For example, the pattern from
			// MSG_UNKNOWN_OBJECT receives the SD_PLCY caption as {0} and an id such as "P01" as
			// {1}, and false is returned.
			if (!existed)
				messageHolder.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
						.getCaption("SD_PLCY"), spId);

			namedStmt.close();

			return existed;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists header rows only, so recordSetsHolder.value must be a single RecordSet, not the
	 * three-slot array used by get.
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> recordSetsHolder,
			VariantHolder<String> messageHolder) {
		try {
			RecordSet spRs = (RecordSet) recordSetsHolder.value;
			NamedStatement namedStmt = new NamedStatement(
					TxUnit.getConnection());
			ResultSet rs = null;
			String sql = SD_PLCY_SQL;
			// composeSql is left to prepare namedStmt from the base select and the filter, because
			// executeQuery follows with no prepare of its own.
			ProvideHelper.composeSql(namedStmt, sql, "", "", "", "", filter,
					null);
			rs = namedStmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rs, spRs);
			namedStmt.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			return false;
		}
		return true;
	}

	/**
	 * Inserts a policy under key. deltaSets must be a three-element DeltaRecordSet array with no
	 * null entries; a null child entry throws on recordCount and ends in a false result with
	 * rollback.
	 */
	@Override
	public boolean add(Object key, Object deltaSets,
			VariantHolder<Object> keyHolder, VariantHolder<Object> resultHolder,
			VariantHolder<String> messageHolder) {
		try {
			// 权限验证
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!userPaHome.validate(null, "SD_POLICY_ADD", Global.UNKNOWN_ID,
					messageHolder))
				throw new Exception(messageHolder.value);

			keyHolder.value = key;
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SD_PLCY";
			resolveHelper.childTables = new String[] { "SUP_DEF", "DMD_DEF" };
			resolveHelper.option = 1;
			DeltaRecordSet[] increments = (DeltaRecordSet[]) deltaSets;
			DeltaRecordSet spSrs = increments[0];
			DeltaRecordSet spSdfSrs = increments[1];
			DeltaRecordSet spDdfSrs = increments[2];
			// Child rows are saved with SD_PLCY_ID taken from this map, so the detail records need
			// not carry the key themselves.
			Map fkMap = new HashMap();
			fkMap.put("SD_PLCY_ID", keyHolder.value);
			resolveHelper.foreignKeyValues = fkMap;
			// The header is saved before the children so that child rows referencing SD_PLCY_ID
			// are written after their parent. The helper is then reused with its table switched
			// and childTables cleared.
			resolveHelper.save(spSrs);
			// An empty child delta is skipped entirely, so no save is attempted for a table that
			// has no changes.
			if (spSdfSrs.recordCount() > 0) {
				resolveHelper.table = "SUP_DEF";
				resolveHelper.childTables = null;
				resolveHelper.save(spSdfSrs);
			}
			if (spDdfSrs.recordCount() > 0) {
				resolveHelper.table = "DMD_DEF";
				resolveHelper.childTables = null;
				resolveHelper.save(spDdfSrs);
			}
			// The caller gets fresh copies of the three saved deltas, in the same header, SUP_DEF,
			// DMD_DEF order.
			DeltaRecordSet[] saveDeltaSets = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(spSrs, saveDeltaSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(spSdfSrs, saveDeltaSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(spDdfSrs, saveDeltaSets[2]);
			resultHolder.value = saveDeltaSets;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;

	}

	/**
	 * Updates a policy. keyHolder.value holds the current key and newKey the desired one; when
	 * they differ, changeKey runs before any save.
	 */
	@Override
	public boolean modify(Object newKey, Object deltaSets,
			VariantHolder<Object> keyHolder, VariantHolder<Object> resultHolder,
			VariantHolder<String> messageHolder) {
		// This runs outside the try, so a null keyHolder throws out of the method instead of being
		// reported through messageHolder. An empty holder is treated as the key being unchanged.
		if (keyHolder.value == null)
			keyHolder.value = newKey;
		try {
			// 权限验证
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!userPaHome.validate(null, "SD_POLICY_MODIFY",
					Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SD_PLCY";
			resolveHelper.childTables = new String[] { "SUP_DEF", "DMD_DEF" };
			resolveHelper.option = 1;
			if (!newKey.equals(keyHolder.value))
				resolveHelper.changeKey(newKey, keyHolder.value);
			DeltaRecordSet[] increments = (DeltaRecordSet[]) deltaSets;
			DeltaRecordSet spSrs = increments[0];
			DeltaRecordSet spSdfSrs = increments[1];
			DeltaRecordSet spDdfSrs = increments[2];
			// Child rows are saved with SD_PLCY_ID set to keyHolder.value.
			Map fkMap = new HashMap();
			fkMap.put("SD_PLCY_ID", keyHolder.value);
			resolveHelper.foreignKeyValues = fkMap;
			resolveHelper.save(spSrs);

			if (spSdfSrs.recordCount() > 0) {
				resolveHelper.table = "SUP_DEF";
				resolveHelper.childTables = null;
				resolveHelper.save(spSdfSrs);
			}
			if (spDdfSrs.recordCount() > 0) {
				resolveHelper.table = "DMD_DEF";
				resolveHelper.childTables = null;
				resolveHelper.save(spDdfSrs);
			}
			DeltaRecordSet[] saveDeltaSets = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet() };
			RecordSetHelper.saveToDeltaRecordSet(spSrs, saveDeltaSets[0]);
			RecordSetHelper.saveToDeltaRecordSet(spSdfSrs, saveDeltaSets[1]);
			RecordSetHelper.saveToDeltaRecordSet(spDdfSrs, saveDeltaSets[2]);
			resultHolder.value = saveDeltaSets;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}

		return true;
	}

	/**
	 * Deletes a policy and its details, then writes an audit entry named after the policy.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object key, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			SysUserPaHome userPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!userPaHome.validate(null, "SD_POLICY_DELETE",
					Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);

			SdPolicyHome spWaiter = WaiterFactory
					.getWaiter(SdPolicyHome.class);
			VariantHolder recordSetHolder = new VariantHolder();
			// only the header record set is loaded; the detail slots stay empty
			recordSetHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
			String auditId = "";
			// get returns true only when at least one header row was loaded, so getRecord(0) has a
			// row to read.
			if (spWaiter.get(key, recordSetHolder, messageHolder))
				auditId = ((RecordSet[]) recordSetHolder.value)[0]
						.getRecord(0).getField("SD_PLCY_NAME").getString();
			// When the name is empty or the policy was not found, the key text is used instead;
			// for example, key "P01" with no row gives the audit id "P01".
			auditId = auditId.length() == 0 ? key.toString() : auditId;
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SD_PLCY";
			resolveHelper.childTables = new String[] { "SUP_DEF", "DMD_DEF" };
			resolveHelper.removeByKey(key);
			SysAuditHome auditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// The audit runs after the delete in the same transaction, so an audit failure is
			// caught below and rolls back the delete as well.
			auditHome.audit(null, "SD_POLICY_DELETE", auditId);
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

}
