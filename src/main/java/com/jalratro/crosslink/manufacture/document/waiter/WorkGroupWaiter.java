/*
 * Reads and saves work groups in WRK_GRP per owning unit, treating WG_STATUS equal to
 * WorkGroupStatus.DELETED as removed. getStructure returns an empty record set carrying the
 * columns, get looks up one group by id or number for an owner given in the key, and list loads
 * the session owner's groups ordered by WG_NUM after a view permission check. flush checks add,
 * modify and delete permissions, assigns new WG_ID values, saves the delta, hands back a fresh
 * delta copy and audits deletions. Everything runs on the TxUnit connection, and flush marks it
 * for rollback on failure.
 */
package com.jalratro.crosslink.manufacture.document.waiter;

import com.jalratro.crosslink.manufacture.document.homeintf.WorkGroupHome;
import com.jalratro.crosslink.manufacture.document.types.WorkGroupStatus;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class WorkGroupWaiter implements WorkGroupHome {

	/**
	 * UNIT_ID is not selected; callers filter on it in the WHERE clause instead.
	 */
	private static final String WORK_GROUP_SELECT = "SELECT WG_ID, WG_NUM, WG_NAME, DESCRIPTION, WG_STATUS" +
													" FROM WRK_GRP";

	public WorkGroupWaiter(){}
	@Override
	public boolean getStructure(VariantHolder<Object> param,
			VariantHolder<String> error) {
		try {
			// param itself must be non-null; only its value is created when missing.
			if(param.value == null) param.value = new TransientRecordSet();
			RecordSet recordSet = (RecordSet)param.value;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			// The condition 1 = 2 matches no rows, so only the column layout is loaded.
			stmt.prepare(WORK_GROUP_SELECT + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}
	
	@Override
	public boolean get(Object key, VariantHolder<Object> param,
			VariantHolder<String> error) throws RemoteException {
		try {
			// key must be an Object[] with the owner id at index 0 and a group id or number at
			// index 1; the owner comes from the caller, not the session.
			BigDecimal ownerId = (BigDecimal)((Object[])key)[0];
			Object keyValue = ((Object[])key)[1];
			if(param != null && param.value == null) param.value = new TransientRecordSet();
			RecordSet recordSet = param != null ? (RecordSet)param.value : null;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			String sql = WORK_GROUP_SELECT + "  WHERE UNIT_ID = :UNIT_ID AND WG_STATUS <> :WG_STATUS AND ";
			// A BigDecimal matches WG_ID and anything else is cast to String for WG_NUM, e.g.
			// {owner, 12} finds WG_ID 12 and {owner, "G01"} finds WG_NUM G01; another type throws
			// ClassCastException, rethrown as RemoteException.
			if(keyValue instanceof BigDecimal) {
				stmt.prepare(sql + "WG_ID = :WG_ID");
				stmt.setBigDecimal("UNIT_ID", ownerId);
				stmt.setBigDecimal("WG_ID", (BigDecimal)keyValue);
				stmt.setString("WG_STATUS", WorkGroupStatus.DELETED);
			} else {
				stmt.prepare(sql + "WG_NUM = :WG_NUM");
				stmt.setBigDecimal("UNIT_ID", ownerId);
				stmt.setString("WG_NUM", (String)keyValue);
				stmt.setString("WG_STATUS", WorkGroupStatus.DELETED);
			}
			ResultSet resultSet = stmt.executeQuery();
			boolean ret = false;
			if(recordSet != null) {
				// load data into recordSet
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				ret = recordSet.recordCount() > 0;
			} else {
				// Without a record set only the first row is probed and the result set is closed
				// here.
				ret = resultSet.next();
				resultSet.close();
			}
			stmt.close();
			if(!ret) error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
					   DataModel.getDefault().getCaption("WRK_GRP"), keyValue);
			return ret;
		} catch(Exception e) {
			// get throws on failure, whereas list and flush return false with the message in
			// error.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object key, VariantHolder<Object> param,
			VariantHolder<String> error) {
		try {
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			RecordSet recordSet = (RecordSet)param.value;
			// validate current user(or user group) own right
	 		SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
	 		if(!sysUserPaHome.validate(null, "WORK_GROUP_VIEW", Global.UNKNOWN_ID, error))
	 			throw new Exception(error.value);
			// execute
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			// key is handed to composeSql unchanged alongside the owner and status filter; rows
			// are ordered by WG_NUM.
			ProvideHelper.composeSql(stmt, WORK_GROUP_SELECT,
					"UNIT_ID = :UNIT_ID AND WG_STATUS <> :WG_STATUS", "", "", "WG_NUM", key, null);
			stmt.setBigDecimal("UNIT_ID", ownerId);
			stmt.setString("WG_STATUS", WorkGroupStatus.DELETED);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	@Override
	public boolean flush(Object data, VariantHolder<Object> param,
			VariantHolder<String> error) {
		try {
			int addCount = 0;
			int modifyCount = 0;
			int deleteCount = 0;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet)data;
			SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// Each of the three permissions is checked once, on the first row in its state; the
			// counters act as flags.
			for(int i1 = 0; i1 < deltaRecordSet.recordCount(); i1++) {
				// state 1: added record
				if(deltaRecordSet.getState(i1) == 1 && addCount == 0) {
					// validate current user(or user group) own right
					if(!sysUserPaHome.validate(null, "WORK_GROUP_ADD", Global.UNKNOWN_ID, error))
						throw new Exception(error.value);
					addCount++;
				}
				// state 2: modified record
				if(deltaRecordSet.getState(i1) == 2 && modifyCount == 0) {
					// validate current user(or user group) own right
					if(!sysUserPaHome.validate(null, "WORK_GROUP_MODIFY", Global.UNKNOWN_ID, error))
						throw new Exception(error.value);
					modifyCount++;
				}
				// state 3: deleted record
				if(deltaRecordSet.getState(i1) == 3 && deleteCount == 0) {
					// validate current user(or user group) own right
					if(!sysUserPaHome.validate(null, "WORK_GROUP_DELETE", Global.UNKNOWN_ID, error))
						throw new Exception(error.value);
					deleteCount++;
				}
				// Stops scanning once all three checks have run.
				if(addCount != 0 && modifyCount != 0 && deleteCount != 0) break;
			}
			
			BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// get new WgId
			for(int i1 = 0; i1 < deltaRecordSet.recordCount(); i1++) {
				// Every added row gets its own WG_ID from SysRefNumberHome before save, so three
				// added rows mean three fetch calls and the inserts carry their keys.
				if(deltaRecordSet.getState(i1) == 1) {
					BigDecimal wgId = (BigDecimal)WaiterFactory.getWaiter(SysRefNumberHome.class).
										fetch("WG_ID", Global.GLOBAL_ID, 1);
					deltaRecordSet.getNewRecord(i1).getField("WG_ID").setNumber(wgId);
				}
			}

			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "WRK_GRP";
			resolveHelper.option = 1;
			HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
			foreignKeyValues.put("UNIT_ID", ownerId);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// WG_STATUS is mapped to DELETED, the same status get and list exclude.
			HashMap<String, Object> deletedMarks = new HashMap<String, Object>();
			deletedMarks.put("WG_STATUS", WorkGroupStatus.DELETED);
			resolveHelper.deletedMarks = deletedMarks;
			resolveHelper.save(deltaRecordSet);
			
			// The saved delta is copied into a new DeltaRecordSet returned through param, so the
			// caller sees the WG_ID values assigned above.
			DeltaRecordSet newDeltaRecordSet = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, newDeltaRecordSet);
			if(param != null) param.value = newDeltaRecordSet;
			// add log for delete rows
			SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			// Each deleted row is audited with the owner code and its WG_NUM, only after save
			// succeeded.
			for(int i2 = 0; i2 < deltaRecordSet.recordCount(); i2++) {
				if(deltaRecordSet.getState(i2) == 3)
					sysAuditHome.audit(null, "WORK_GROUP_DELETE",
						new Object[]{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
						deltaRecordSet.getNewRecord(i2).getField("WG_NUM").getString()});
			}
			return true;
		} catch(Exception e) {
			ExceptionFormat.format(e, error);
			// Marks the transaction for rollback so no partial save or id assignment is committed.
			TxUnit.setRollback();
			return false;
		}
	}

}
