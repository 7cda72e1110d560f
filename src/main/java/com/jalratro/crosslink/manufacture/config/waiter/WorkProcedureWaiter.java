/*
 * Serves the WPC table for one owner unit through four operations: an empty structured record set,
 * a single-row lookup by WPC_ID or WPC_NUM, a criteria list, and a save of a DeltaRecordSet of
 * changes. Reads build on allColumnsSql and skip rows whose WPC_STATUS is "D", and all statements
 * use the TxUnit connection. get takes its owner from the criteria array, while list and flush
 * read OWNER_ID from the session context. Failures are reported in errorHolder with false, except
 * in get, which throws RemoteException.
 */
package com.jalratro.crosslink.manufacture.config.waiter;

import com.jalratro.crosslink.manufacture.config.homeintf.WorkProcedureHome;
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

public class WorkProcedureWaiter implements WorkProcedureHome{

	public WorkProcedureWaiter() {
	}

	/**
	 * If the holder is empty, a TransientRecordSet is put in it first. The 1 = 2 condition returns
	 * no rows, so only the column layout is loaded.
	 */
	public boolean getStructure(VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) {
		try{
			if(dataHolder.value==null)
				dataHolder.value= new TransientRecordSet();
			RecordSet rs=(RecordSet)dataHolder.value;
			Connection db=TxUnit.getConnection();
			NamedStatement stmt=new NamedStatement(db);
			stmt.prepare(allColumnsSql+" WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			return true;
		}catch (Exception e){
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * criteria is an Object[] holding the owner id and then the key. A BigDecimal key selects by
	 * WPC_ID, and anything else is cast to String for WPC_NUM. A null dataHolder turns the call
	 * into an existence check that fills nothing.
	 */
	public boolean get(Object criteria, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		boolean found;
		try {
			BigDecimal ownerId = (BigDecimal) ((Object[])criteria)[0];
			Object id = ((Object[])criteria)[1];
			if (dataHolder != null && dataHolder.value == null)
				dataHolder.value = new TransientRecordSet();
			RecordSet rs = dataHolder != null ? (RecordSet)dataHolder.value : null;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			if (id instanceof BigDecimal) {
				stmt.prepare(allColumnsSql +
						" WHERE UNIT_ID = :UNIT_ID AND WPC_STATUS <> :WPC_STATUS AND WPC_ID = :WPC_ID");
				stmt.setBigDecimal("UNIT_ID",ownerId);
				stmt.setBigDecimal("WPC_ID", (BigDecimal) id);
				stmt.setString("WPC_STATUS", "D");
			}
			else {
				stmt.prepare(allColumnsSql + " WHERE UNIT_ID = :UNIT_ID AND WPC_STATUS <> :WPC_STATUS AND WPC_NUM = :WPC_NUM");
				stmt.setBigDecimal("UNIT_ID",ownerId);
				stmt.setString("WPC_NUM",(String)id);
				stmt.setString("WPC_STATUS","D");
			}
			ResultSet rset = stmt.executeQuery();
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rset, rs);
				found = rs.recordCount() > 0;
			}
			else {
				// Without a record set, the first next() answers the question and the result set
				// is closed at once.
				found = rset.next();
				rset.close();
			}
			stmt.close();
			// A miss is reported without an exception: errorHolder gets the MSG_UNKNOWN_OBJECT
			// sentence filled with the WPC caption and the key, and false is returned.
			if (!found)
				errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] {DataModel.getDefault().getCaption("WPC"), id});
			return found;
		}
		catch (Exception e) {
			// Any exception is rethrown as RemoteException instead of being turned into a false
			// result.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * The caller must supply a RecordSet in dataHolder.value. The owner and status parameters are
	 * bound only after composeSql merges the fixed clause with the caller's criteria.
	 */
	public boolean list(Object criteria, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) {
		try {
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			RecordSet rs = (RecordSet)dataHolder.value;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			ProvideHelper.composeSql(stmt,
					allColumnsSql, " UNIT_ID = :UNIT_ID AND WPC_STATUS <> :WPC_STATUS", "", "",
					"WPC_NUM", criteria, null);
			stmt.setBigDecimal("UNIT_ID",ownerId);
			stmt.setString("WPC_STATUS","D");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	/**
	 * Steps run as permission checks, key assignment for new rows, save, copy of the result, then
	 * audits of deletions. An exception anywhere sets rollback on the transaction and returns
	 * false with the message in errorHolder.
	 */
	public boolean flush(Object data, VariantHolder<Object> dataHolder,
			VariantHolder<String> errorHolder) {
		try {


			boolean addChecked = false;
			boolean editChecked = false;
			boolean deleteChecked = false;
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet)data;
			SysUserPaHome userPaAgent = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The loop validates each of the ADD, MODIFY and DELETE codes at most once and ends
			// early when all three have passed. A batch holding only state 2 rows checks just
			// WORK_PROCEDURE_MODIFY and then scans the remaining rows.
			for (int i = 0; !(addChecked && editChecked && deleteChecked) && i < deltaRecordSet.recordCount(); i++) {
				if (!addChecked &&
						deltaRecordSet.getState(i) == 1) {
					if (!userPaAgent.validate(null, "WORK_PROCEDURE_ADD",
							Global.UNKNOWN_ID, errorHolder))
						throw new Exception(errorHolder.value);
					addChecked = true;
				}
				if (!editChecked &&
						deltaRecordSet.getState(i) == 2) {
					if (!userPaAgent.validate(null, "WORK_PROCEDURE_MODIFY",
							Global.UNKNOWN_ID, errorHolder))
						throw new Exception(errorHolder.value);
					editChecked = true;
				}
				if (!deleteChecked &&
						deltaRecordSet.getState(i) == 3) {
					if (!userPaAgent.validate(null, "WORK_PROCEDURE_DELETE",
							Global.UNKNOWN_ID, errorHolder))
						throw new Exception(errorHolder.value);
					deleteChecked = true;
				}
			}



			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");



			// Each state 1 row receives one WPC_ID from SysRefNumberHome and the session owner as
			// UNIT_ID before save, so the inserted rows carry both values.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 1) {
					BigDecimal id = (BigDecimal)WaiterFactory.getWaiter(SysRefNumberHome.class).
							fetch("WPC_ID", Global.GLOBAL_ID, 1);
					deltaRecordSet.getNewRecord(i).getField("WPC_ID").setNumber(id);
					deltaRecordSet.getNewRecord(i).getField("UNIT_ID").setNumber(ownerId);
				}
			}



			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "WPC";
			resolveHelper.option = 1;

			// The deleted mark names the same status column and value "D" that the reads in this
			// class exclude.
			HashMap<String, String> deletedMarks = new HashMap<String, String>();
			deletedMarks.put("WPC_STATUS", "D");
			resolveHelper.deletedMarks = deletedMarks;

			resolveHelper.save(deltaRecordSet);

			// The saved changes are copied into a fresh DeltaRecordSet, which is returned only
			// when a holder was passed.
			DeltaRecordSet drs = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet, drs);
			if (dataHolder != null)
				dataHolder.value = drs;



			SysAuditHome auditAgent = WaiterFactory.getWaiter(SysAuditHome.class);
			// Each state 3 row is audited after save, with the session OWNER_CODE and the WPC_NUM
			// read from the row's new record. A failing audit lands in the catch block and rolls
			// back the save as well.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 3) {
					auditAgent.audit(null, "WORK_PROCEDURE_DELETE",
							new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
							deltaRecordSet.getNewRecord(i).getField("WPC_NUM").getString()});
				}
			}
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * This is the base SELECT for every query in the class. Its column order fixes the layout of
	 * the record sets returned by getStructure, get and list.
	 */
	private static final String allColumnsSql = "SELECT UNIT_ID, " +
	"WPC_ID, " +
	"WPC_NUM, " +
	"WPC_NAME, " +
	"DESCRIPTION, " +
	"WPC_STATUS " +
	"FROM WPC";

}
