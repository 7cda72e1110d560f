/*
 * Keeps a queue of task documents waiting at the scan tables of a warehouse, stored as rows of
 * SCAN_TBL_Q. list reads the queue together with table and unit names. flush saves grid edits to
 * the queue. queue picks a table for a document and inserts a row. dequeue deletes a document's
 * rows. Every method works on the TxUnit connection and reports failure by writing errorMsg and
 * returning false. flush, queue and dequeue also mark the transaction for rollback when they fail.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.ScanTableQueueHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class ScanTableQueueWaiter implements ScanTableQueueHome {

	/**
	 * The inner join keeps only queue rows whose scan table exists. The outer joins keep rows with
	 * no matching unit or owner, so REL_UNIT_NUM and REL_UNIT_NAME can be null. The owner row must
	 * match both the related unit and TASK_DOC_UNIT_ID.
	 */
	private static final String LIST_QUERY = "SELECT A.SCAN_TBL_ID, B.SCAN_TBL_NAME, B.SCAN_TBL_NUM, "
			+ "A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM, "
			+ "A.REL_UNIT_ID, D.UNIT_NUM AS REL_UNIT_NUM, C.UNIT_NAME AS REL_UNIT_NAME, "
			+ "A.JOIN_TIME FROM (((SCAN_TBL_Q A INNER JOIN SCAN_TBL B ON (A.SCAN_TBL_ID = B.SCAN_TBL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT C ON (A.REL_UNIT_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D "
			+ "ON (A.REL_UNIT_ID = D.UNIT_ID "
			+ "AND A.TASK_DOC_UNIT_ID = D.OWNER_ID))";

	@Override
	public boolean list(BigDecimal warehId, Object data,
			VariantHolder<Object> dataSet, VariantHolder<String> errorMsg)
			throws RemoteException {
		try {
			// The caller must supply a RecordSet in dataSet.value, and the rows are loaded into
			// that same object.
			RecordSet rs = (RecordSet) dataSet.value;
			// Maps each output column name to its qualified source expression, because aliases
			// such as REL_UNIT_NUM cannot be used directly in SQL conditions or ordering.
			HashMap<String, String> aliasMap = new HashMap<String, String>();
			aliasMap.put("SCAN_TBL_ID", "A.SCAN_TBL_ID");
			aliasMap.put("SCAN_TBL_NAME", "B.SCAN_TBL_NAME");
			aliasMap.put("TASK_DOC_TYPE", "A.TASK_DOC_TYPE");
			aliasMap.put("TASK_DOC_UNIT_ID", "A.TASK_DOC_UNIT_ID");
			aliasMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");
			aliasMap.put("REL_UNIT_ID", "A.REL_UNIT_ID");
			aliasMap.put("REL_UNIT_NUM", "D.UNIT_NUM");
			aliasMap.put("REL_UNIT_NAME", "C.UNIT_NAME");
			aliasMap.put("JOIN_TIME", "A.JOIN_TIME");
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Passes the warehouse condition and A.JOIN_TIME as the ordering column, together with
			// the caller's criteria in data.
			ProvideHelper.composeSql(stmt, LIST_QUERY,
					"B.WAREH_ID = :WAREH_ID", "", "", "A.JOIN_TIME", data,
					aliasMap);
			// Binds the :WAREH_ID placeholder used in the warehouse condition.
			stmt.setBigDecimal("WAREH_ID", warehId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}

	@Override
	public boolean flush(BigDecimal warehId, Object data,
			VariantHolder<Object> dataSet, VariantHolder<String> errorMsg)
			throws RemoteException {
		try {
			// Takes one server time for the whole call, so every row stamped here gets the same
			// JOIN_TIME.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			DeltaRecordSet newDataDeltaRs = (DeltaRecordSet) data;
			for (int i = 0; i < newDataDeltaRs.recordCount(); i++) {
				// Only rows without a JOIN_TIME are stamped; a value already set by the client is
				// kept.
				if (newDataDeltaRs.getNewRecord(i).getField("JOIN_TIME")
						.isNull()) {
					newDataDeltaRs.getNewRecord(i).getField("JOIN_TIME")
							.setTimestamp(now);
				}
			}
			ResolveHelper rsHelper = new ResolveHelper();
			rsHelper.db = TxUnit.getConnection();
			rsHelper.table = "SCAN_TBL_Q";
			// WAREH_ID is supplied from the warehId argument rather than from the rows themselves.
			HashMap<String, BigDecimal> foreignMap = new HashMap<String, BigDecimal>();
			foreignMap.put("WAREH_ID", warehId);
			rsHelper.foreignKeyValues = foreignMap;
			rsHelper.option = 1;
			rsHelper.save(newDataDeltaRs);
			// The saved delta is copied into a new DeltaRecordSet, which is handed back through
			// dataSet.
			DeltaRecordSet newDataDeltaRecordSet = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(newDataDeltaRs,
					newDataDeltaRecordSet);
			dataSet.value = newDataDeltaRecordSet;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Puts a task document on a scan table of the warehouse and returns the chosen table id in
	 * scanTblId.
	 */
	@Override
	public boolean queue(BigDecimal warehId, String taskDocType,
			BigDecimal taskDocUnitId, String taskDocNum, BigDecimal relUnitId,
			BigDecimal relWarehId, VariantHolder<String> scanTblId,
			VariantHolder<String> errorMsg) {
		try {
			// The caller's value is overwritten on every path below, so it never affects which
			// table is chosen.
			String id = scanTblId.value;
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// 首先查找是否有可用扫描台
			String taskDocTypeSql = "";
			// The document type selects which enable flag a table must have: GRN uses RCV_ENABLED,
			// GDN uses DELIV_ENABLED, and any other type uses DAILY_ENABLED. A null type throws
			// here and ends in the catch.
			if (taskDocType.equals("GRN")) {
				taskDocTypeSql = taskDocTypeSql.concat(" AND A.RCV_ENABLED = 'T' ");
			}else if(taskDocType.equals("GDN")){
				taskDocTypeSql = taskDocTypeSql.concat(" AND A.DELIV_ENABLED = 'T' ");
			}else{
				taskDocTypeSql = taskDocTypeSql.concat(" AND A.DAILY_ENABLED = 'T' ");
			}
			// First choice is an active, enabled table with no queued rows. There is no ORDER BY,
			// so among several idle tables the database's first row wins.
			stmt.prepare("SELECT A.SCAN_TBL_ID FROM SCAN_TBL A "
					+ "WHERE A.WAREH_ID = :WAREH_ID AND A.ACTIVE = :ACTIVE "
					+taskDocTypeSql
					+"AND NOT EXISTS (SELECT 1 FROM SCAN_TBL_Q B "
					+ "WHERE B.SCAN_TBL_ID = A.SCAN_TBL_ID)");
			stmt.setBigDecimal("WAREH_ID", warehId);
			stmt.setString("ACTIVE", "T");
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getString("SCAN_TBL_ID");
				rs.close();
			} else {
				rs.close();
				// 在现有的扫描台上配置任务最少的
				stmt.prepare("SELECT A.SCAN_TBL_ID, COUNT(1) AS CNT FROM SCAN_TBL A "
						+ "INNER JOIN SCAN_TBL_Q B ON (B.SCAN_TBL_ID = A.SCAN_TBL_ID) "
						+ "WHERE A.WAREH_ID = :WAREH_ID AND A.ACTIVE = :ACTIVE "
						+taskDocTypeSql
						+"GROUP BY A.SCAN_TBL_ID "
						+ "ORDER BY COUNT(1)");
				stmt.setBigDecimal("WAREH_ID", warehId);
				stmt.setString("ACTIVE", "T");
				ResultSet rs2 = stmt.executeQuery();
				if (rs2.next()) {
					id = rs2.getString("SCAN_TBL_ID");
				} else {
					// No active table is enabled for this type, so nothing is inserted and the
					// method still returns true with scanTblId set to null.
					id = null;
				}
				rs2.close();
			}
			if (id != null) {
				stmt.prepare("INSERT INTO SCAN_TBL_Q (SCAN_TBL_ID, TASK_DOC_TYPE, "
						+ "TASK_DOC_UNIT_ID, TASK_DOC_NUM, REL_UNIT_ID, REL_WAREH_ID, JOIN_TIME) VALUES "
						+ "(:SCAN_TBL_ID, :TASK_DOC_TYPE, :TASK_DOC_UNIT_ID, :TASK_DOC_NUM, :REL_UNIT_ID, :REL_WAREH_ID, :JOIN_TIME)");
				stmt.setString("SCAN_TBL_ID", id);
				stmt.setString("TASK_DOC_TYPE", taskDocType);
				stmt.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
				stmt.setString("TASK_DOC_NUM", taskDocNum);
				stmt.setBigDecimal("REL_UNIT_ID", relUnitId);
				stmt.setBigDecimal("REL_WAREH_ID", relWarehId);
				stmt.setTimestamp("JOIN_TIME", new Timestamp(now.getTime()));
				stmt.executeUpdate();
			}
			// Reports the chosen table, or null, back to the caller.
			scanTblId.value = id;
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Removes every queue row for the given document whose table belongs to the warehouse.
	 * Matching no rows is not an error, and the method still returns true.
	 */
	@Override
	public boolean dequeue(BigDecimal warehId, String taskDocType,
			BigDecimal taskDocUnitId, String taskDocNum,
			VariantHolder<String> errorMsg) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("DELETE FROM SCAN_TBL_Q WHERE TASK_DOC_TYPE = :TASK_DOC_TYPE "
					+ "AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID "
					+ "AND TASK_DOC_NUM = :TASK_DOC_NUM "
					+ "AND EXISTS(SELECT 1 FROM SCAN_TBL WHERE "
					+ "SCAN_TBL_ID = SCAN_TBL_Q.SCAN_TBL_ID AND WAREH_ID = "
					+ warehId.toString() + ")");
			stmt.setString("TASK_DOC_TYPE", taskDocType);
			stmt.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
			stmt.setString("TASK_DOC_NUM", taskDocNum);
			stmt.executeUpdate();
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			TxUnit.setRollback();
			return false;
		}
	}
}
