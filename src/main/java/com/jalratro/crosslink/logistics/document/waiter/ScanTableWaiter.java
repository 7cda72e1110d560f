/*
 * Reads and writes the scan tables of a warehouse in SCAN_TBL, keyed by warehouse id and
 * SCAN_TBL_ID. getStructure returns the column layout only, get loads one scan table or just
 * checks that it exists, and list returns a warehouse's scan tables sorted by SCAN_TBL_NUM. flush
 * saves edited rows with the warehouse as foreign key and returns a copy of them. Messages for
 * callers come from a resource bundle in this package.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.ScanTableHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class ScanTableWaiter implements ScanTableHome {
	/**
	 * The bundle is resolved once, when the class is initialised, from the package name plus
	 * ".Res"; if it cannot be found, the class fails to load.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle
			.getBundle(ScanTableWaiter.class.getPackage().getName() + ".Res");

	private static final String BASE_SQL = "SELECT SCAN_TBL_ID, SCAN_TBL_NAME,"
			+ " SCAN_TBL_NUM, LOCATION, RCV_ENABLED, DELIV_ENABLED, DAILY_ENABLED, DESCRIPTION,"
			+ " ACTIVE, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM FROM SCAN_TBL ";

	public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) result.value;
			Connection db = TxUnit.getConnection();
			NamedStatement ps = new NamedStatement(db);
			ps.prepare(BASE_SQL + "WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
			ps.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * With a non-null result, the matching row is loaded into it. With a null result, only
	 * existence is checked. The key must be a String, otherwise the cast fails and the method
	 * throws RemoteException.
	 */
	public boolean get(java.math.BigDecimal warehId, Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String scanTableId = (String) key;
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet rs = (result != null) ? (RecordSet) result.value : null;
			Connection db = TxUnit.getConnection();
			NamedStatement ps = new NamedStatement(db);
			ps
					.prepare(BASE_SQL
							+ "WHERE WAREH_ID = :WAREH_ID AND SCAN_TBL_ID = :SCAN_TBL_ID");
			ps.setBigDecimal("WAREH_ID", warehId);
			ps.setString("SCAN_TBL_ID", scanTableId);
			ResultSet rs1 = ps.executeQuery();
			boolean status;
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rs1, rs);
				status = (rs.recordCount() > 0);
			} else {
				status = rs1.next();
				rs1.close();
			}
			ps.close();
			// The key is inserted into the MSG_UNKNOWN_SCAN_TBL_ID pattern, so message must be
			// non-null whenever the scan table is missing.
			if (!status) {
				// 无此扫描台
				message.value = MessageFormat.format(MESSAGES
						.getString("MSG_UNKNOWN_SCAN_TBL_ID"), key);
			}
			return status;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Requires result.value to already hold a RecordSet. The caller's filter is added to the fixed
	 * warehouse condition, with no field mapping.
	 */
	public boolean list(java.math.BigDecimal warehId, Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) result.value;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(ps, BASE_SQL, "WAREH_ID = :WAREH_ID", "", "", "SCAN_TBL_NUM",
					filter, null);
			ps.setBigDecimal("WAREH_ID", warehId);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
			ps.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * result must be non-null. Otherwise setting result.value throws after rh.save has run, and
	 * the catch block reports the error and calls TxUnit.setRollback.
	 */
	public boolean flush(java.math.BigDecimal warehId, Object data, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "SCAN_TBL";
			rh.option = 1;
			DeltaRecordSet drs = (DeltaRecordSet) data;
			HashMap<String, BigDecimal> fkv = new HashMap<String, BigDecimal>();
			fkv.put("WAREH_ID", warehId);
			rh.foreignKeyValues = fkv;
			rh.save(drs);
			DeltaRecordSet drs2 = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, drs2);
			result.value = drs2;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
