/*
 * Serves account items, which are AC_ITEM rows joined to the operator's personnel record, as a
 * structure query, a single lookup, a filtered list and a batched save. Every read starts from one
 * shared SELECT text, adds its own WHERE clause, and skips rows whose status is "D". The save path
 * checks permissions, stamps the operator and time on changed rows, gives new rows an id, writes
 * through ResolveHelper with a deleted mark of status "D", and then audits deletions. All database
 * work uses the connection of the current transaction.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountItemHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class AccountItemWaiter implements AccountItemHome {
  /**
   * Returns only the column layout: the always-false condition matches no rows, so the record set
   * receives the fields and no data. A TransientRecordSet is created when the caller passes none.
   */
  public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> error) throws RemoteException {
	try {
		if (result.value == null) {
			result.value = new TransientRecordSet();
		}
		RecordSet rs = (RecordSet) result.value;
		Connection conn = TxUnit.getConnection();
		NamedStatement stmt = new NamedStatement(conn);
		stmt.prepare(accountItemQuery + "WHERE 1 = 2");
		RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
		stmt.close();
		return true;
	} catch (Exception e) {
		ExceptionFormat.format(e, error);
		return false;
	}
  }

  /**
   * The key is a two-element array: the unit id, then either a BigDecimal item id or a String item
   * number. The type of the second element chooses the matched column. Unlike the other methods,
   * failures are rethrown as RemoteException rather than returned as false.
   */
  public boolean get(Object key, VariantHolder<Object> result,
                     VariantHolder<String> error) throws RemoteException {
	try {
		BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
		if (result != null && result.value == null) {
			result.value = new TransientRecordSet();
		}
		// A null result turns the call into an existence test: no record set is filled, and only
		// the first row is probed.
		RecordSet rs = (result != null) ? (RecordSet) result.value : null;
		NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
		String sql = accountItemQuery + "WHERE A.UNIT_ID = :UNIT_ID AND AC_ITEM_STATUS <> :AC_ITEM_STATUS AND ";
		if (((Object[]) key)[1] instanceof BigDecimal) {
			sql += "A.AC_ITEM_ID = :AC_ITEM_ID";
		} else {
			sql += "A.AC_ITEM_NUM = :AC_ITEM_NUM";
		}
		stmt.prepare(sql);
		stmt.setBigDecimal("UNIT_ID", unitId);
		stmt.setString("AC_ITEM_STATUS", "D");
		if (((Object[]) key)[1] instanceof BigDecimal) {
			stmt.setBigDecimal("AC_ITEM_ID", (BigDecimal) ((Object[]) key)[1]);
		} else {
			stmt.setString("AC_ITEM_NUM", (String) ((Object[]) key)[1]);
		}
		ResultSet rset = stmt.executeQuery();
		boolean ret;
		if (rs != null) {
			RecordSetHelper.loadFromResultSet(rset, rs);
			ret = (rs.recordCount() > 0);
		} else {
			// Example: for the key {unitId, "1001"}, the query matches on AC_ITEM_NUM. It returns
			// false when no row has that number or the only match is marked "D".
			ret = rset.next();
			rset.close();
		}
		stmt.close();
		if (!ret)  {
			// The message names the caption of whichever field was matched, so it follows the same
			// instanceof choice as the query.
			error.value = MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_DOC_DOES_NOT_EXIST"), (((Object[]) key)[1] instanceof BigDecimal) ? DataModel
					.getDefault().getCaption("AC_ITEM.AC_ITEM_ID")
					: DataModel.getDefault().getCaption("AC_ITEM.AC_ITEM_NUM"),
					((Object[]) key)[1]);
		}
		return ret;
	} catch(Exception e ) {
		throw new RemoteException(ExceptionFormat.format(e));
	}
}

  /**
   * Lists items of the session's unit after the general-ledger feature check and the
   * ACCOUNT_ITEM_VIEW permission check. Any failure becomes a false result with the error text
   * set.
   */
  public boolean list(Object key, VariantHolder<Object> result,
                      VariantHolder<String> error) throws RemoteException {
	try {
		AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
		// Unlike get, this method never creates a record set, so the caller must supply one in
		// result.value.
		RecordSet rs = (RecordSet) result.value;
		// Maps the client-side field names that the key's filter may use to SQL columns; OPR_CODE
		// and OPR_NAME come from the joined personnel table B.
		HashMap queryFields = new HashMap();
		queryFields.put("UNIT_ID", "A.UNIT_ID");
		queryFields.put("AC_ITEM_ID", "A.AC_ITEM_ID");
		queryFields.put("AC_ITEM_NUM", "A.AC_ITEM_NUM");
		queryFields.put("AC_ITEM_NAME", "A.AC_ITEM_NAME");
		queryFields.put("AC_TYPE", "A.AC_TYPE");
		queryFields.put("OBJ_ID", "A.OBJ_ID");
		queryFields.put("AC_ITEM_STATUS", "A.AC_ITEM_STATUS");
		queryFields.put("DESCRIPTION", "A.DESCRIPTION");
		queryFields.put("OPR_ID", "A.OPR_ID");
		queryFields.put("OPR_CODE", "B.PRSNL_CODE");
		queryFields.put("OPR_NAME", "B.FULL_NAME");
		queryFields.put("UPD_TIME", "A.UPD_TIME");
		if (!WaiterFactory.getWaiter(SysUserPaHome.class)
				.validate(null, "ACCOUNT_ITEM_VIEW", Global.UNKNOWN_ID, error)) {
			throw new Exception(error.value);
		}
		Connection conn = TxUnit.getConnection();
		NamedStatement stmt = new NamedStatement(conn);
		ProvideHelper.composeSql(stmt, accountItemQuery, "A.UNIT_ID = :UNIT_ID AND A.AC_ITEM_STATUS <> :AC_ITEM_STATUS", "", "",
				"AC_ITEM_NUM", key, queryFields);
		// The unit always comes from the session's OWNER_ID, never from the key, and the fixed
		// condition's parameters are bound after composing, so their names must match that
		// condition.
		stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID"));
		stmt.setString("AC_ITEM_STATUS", "D");
		RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
		stmt.close();
		return true;
	} catch (Exception e) {
		ExceptionFormat.format(e, error);
		return false;
	}
}

  public boolean flush(Object data, VariantHolder<Object> result,
                       VariantHolder<String> error) throws RemoteException {
	try {
		boolean checkAdd = false;
		boolean checkModify = false;
		boolean checkDelete = false;
		DeltaRecordSet rs = (DeltaRecordSet) data;
		SysUserPaHome sysUserPaHome = WaiterFactory
				.getWaiter(SysUserPaHome.class);
		// Record states: 1 = inserted, 2 = modified, 3 = deleted
		for (int i = 0; i < rs.recordCount(); i++) {
			if (rs.getState(i) == 1
					&& !checkAdd) {
				if (!sysUserPaHome.validate(null, "ACCOUNT_ITEM_ADD",
						Global.UNKNOWN_ID, error)) {
					throw new Exception(error.value);
				} else {
					checkAdd = true;
				}
			}
			if (rs.getState(i) == 2
					&& !checkModify) {
				if (!sysUserPaHome.validate(null, "ACCOUNT_ITEM_MODIFY",
						Global.UNKNOWN_ID, error)) {
					throw new Exception(error.value);
				} else {
					checkModify = true;
				}
			}
			if (rs.getState(i) == 3
					&& !checkDelete) {
				if (!sysUserPaHome.validate(null, "ACCOUNT_ITEM_DELETE",
						Global.UNKNOWN_ID, error)) {
					throw new Exception(error.value);
				} else {
					checkDelete = true;
				}
			}
			if (checkAdd && checkModify && checkDelete) {
				break;
			}
		}
		SysInformationHome sysInformationHome = WaiterFactory
				.getWaiter(SysInformationHome.class);
		// One timestamp is taken for the whole batch, so every stamped row gets the same UPD_TIME.
		Date date = sysInformationHome.now();
		BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
				.getContext().getTopic("OWNER_ID");
		SysRefNumberHome sysRefNumberHome = WaiterFactory
				.getWaiter(SysRefNumberHome.class);
		for (int i = 0; i < rs.recordCount(); i++) {
			if (rs.getState(i) == 1
					|| rs.getState(i) == 2) {
				rs.getNewRecord(i).getField("OPR_ID").setNumber(
						(BigDecimal) WaiterFactory.getSession().getContext()
								.getTopic("USER_ID"));
				rs.getNewRecord(i).getField("OPR_CODE").setString((String)(WaiterFactory.getSession().getContext().getTopic("USER_CODE")));
				rs.getNewRecord(i).getField("OPR_NAME").setString((String)(WaiterFactory.getSession().getContext().getTopic("USER_NAME")));
				rs.getNewRecord(i).getField("UPD_TIME").setTimestamp(date);
				// Only inserted rows get the session's unit and a fresh id, fetched one at a time;
				// modified rows keep their stored unit and id.
				if (rs.getState(i) == 1) {
					rs.getNewRecord(i).getField("UNIT_ID")
							.setNumber(unitId);
					BigDecimal accountItemId = (BigDecimal) sysRefNumberHome.fetch(
							"AC_ITEM_ID", Global.GLOBAL_ID,
							1);
					rs.getNewRecord(i).getField("AC_ITEM_ID")
							.setNumber(accountItemId);
				}
			}
		}
		// The deleted mark of status "D" is the value that every read in this class filters out.
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		rh.table = "AC_ITEM";
		rh.option = 1;
		HashMap deletedMarks = new HashMap();
		deletedMarks.put("AC_ITEM_STATUS", "D");
		rh.deletedMarks = deletedMarks;
		rh.save(rs);
		// The saved rows, including server-assigned ids and stamps, are copied into a new delta
		// set and returned to the caller.
		DeltaRecordSet newRs = new DeltaRecordSet();
		RecordSetHelper.saveToDeltaRecordSet(rs, newRs);
		result.value = newRs;
		SysAuditHome sysAuditHome = WaiterFactory
				.getWaiter(SysAuditHome.class);
		// Auditing runs only after the save has succeeded, and it logs the owner code and the item
		// number of each deleted row.
		for (int i = 0; i < rs.recordCount(); i++) {
			if (rs.getState(i) == 3) {
				sysAuditHome.audit(
						null,
						"ACCOUNT_ITEM_DELETE",
						new Object[] {
								WaiterFactory.getSession().getContext()
										.getTopic("OWNER_CODE"),
								rs.getNewRecord(i)
										.getField("AC_ITEM_NUM").getString() });
			}
		}
		return true;
	} catch (Exception e) {
		ExceptionFormat.format(e, error);
		// Besides returning the error text, the failure marks the transaction for rollback, so the
		// id fetches and partial writes of the batch are not kept.
		TxUnit.setRollback();
		return false;
	}
}
  
  /**
   * Shared by every read; callers append the WHERE clause directly. The left outer join keeps
   * items with no matching personnel row, and for those OPR_CODE and OPR_NAME are null.
   */
  private static final String accountItemQuery = "SELECT A.UNIT_ID, A.AC_ITEM_ID, A.AC_ITEM_NUM, A.AC_ITEM_NAME, A.AC_TYPE, A.OBJ_ID, A.AC_ITEM_STATUS, A.DESCRIPTION, "
		+ "A.OPR_ID, B.PRSNL_CODE AS OPR_CODE, B.FULL_NAME AS OPR_NAME, A.UPD_TIME FROM (AC_ITEM A "
		+ "LEFT OUTER JOIN SYS_PRSNL B ON (A.OPR_ID = B.PRSNL_ID))";
}
