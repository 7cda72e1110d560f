/*
 * Reads and writes the receiving-mode settings of a warehouse in WAREH_RMODE, keyed by warehouse
 * id and RCV_MODE. getStructure returns only the column layout, get loads or checks one mode, and
 * list returns all modes of a warehouse sorted by RCV_MODE. flush saves edited rows, then looks up
 * the warehouse's owner unit and registers the warehouse with the download control service. Every
 * method runs on the connection from TxUnit. Only get throws on failure; the other methods report
 * through message and return false.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.ReceivingModeHome;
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
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ReceivingModeWaiter implements ReceivingModeHome {
	private static final String BASE_SQL = "SELECT WAREH_ID,"
			+ " RCV_MODE, AUTO_EXEC, BOX_REQD, ACPT_REQD, PA_REQD, BOX_SCHD, DIFF_MTRD,"
			+ " DIFF_CTRL, MNL_RWD, INST_STL, FIXED_UNIT_PRICE, DELIV_UNIT_REQD,"
			+ " DELIV_WAREH_REQD" + " FROM WAREH_RMODE ";

	/**
	 * Fills result.value with an empty record set that has the query's columns. If the caller
	 * passes none, a TransientRecordSet is created first.
	 */
	public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) result.value;
			Connection db = TxUnit.getConnection();
			NamedStatement ps = new NamedStatement(db);
			// The condition 1 = 2 is never true, so the query returns no rows and only its column
			// metadata reaches the record set.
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
	 * Works in two modes. With a non-null result, the matching row is loaded into it. With a null
	 * result, the method only checks that the row exists. Either way it returns whether a row was
	 * found.
	 */
	public boolean get(java.math.BigDecimal warehId, Object key, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			String rcvMode = (String) key;
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}
			RecordSet rs = (result != null) ? (RecordSet) result.value : null;
			Connection db = TxUnit.getConnection();
			NamedStatement ps = new NamedStatement(db);
			ps.prepare(BASE_SQL + "WHERE WAREH_ID = :WAREH_ID AND RCV_MODE = :RCV_MODE");
			ps.setBigDecimal("WAREH_ID", warehId);
			ps.setString("RCV_MODE", rcvMode);
			ResultSet rs1 = ps.executeQuery();
			boolean status;
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rs1, rs);
				status = (rs.recordCount() > 0);
			} else {
				// No record set is given here, so the rows are not loaded; one next() call is
				// enough to tell whether any row exists.
				status = rs1.next();
				rs1.close();
			}
			ps.close();
			// The not-found message combines the WAREH_RMODE caption with the warehouse code and
			// the mode's code description, joined by a colon. Building it needs the SysUnit and
			// SysCode waiters, and message must be non-null.
			if (!status) {
				// 无此仓库接收方式
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("WAREH_RMODE"),
						WaiterFactory.getWaiter(SysUnitHome.class).getCode(warehId)
								+ ":"
								+ WaiterFactory
										.getWaiter(SysCodeHome.class).getCodeDescription(
										"RCV_MODE", (String) key));
			}
			return status;
		} catch (Exception e) {
			// Unlike the other methods, get throws failures as a RemoteException instead of
			// reporting them through message with a false return.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Requires result.value to already hold a RecordSet. The filter is added to the fixed
	 * warehouse condition, with no field mapping, and rows are ordered by RCV_MODE.
	 */
	public boolean list(java.math.BigDecimal warehId, Object filter, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) result.value;
			NamedStatement ps = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(ps, BASE_SQL, "WAREH_ID = :WAREH_ID", "", "", "RCV_MODE",
					filter, null);
			ps.setBigDecimal("WAREH_ID", warehId);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), rs);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Saves the delta rows with the warehouse as foreign key. It copies them back only when result
	 * is non-null, then registers the warehouse for download.
	 */
	public boolean flush(java.math.BigDecimal warehId, Object data, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "WAREH_RMODE";
			rh.option = 1;
			DeltaRecordSet drs = (DeltaRecordSet) data;
			HashMap<String, BigDecimal> fkv = new HashMap<String, BigDecimal>();
			fkv.put("WAREH_ID", warehId);
			rh.foreignKeyValues = fkv;
			rh.save(drs);
			if (result != null) {
				DeltaRecordSet drs2 = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(drs, drs2);
				result.value = drs2;
			}
		    // register the warehouse for download to its owner
			BigDecimal iUnitId = null;
			NamedStatement pst = new NamedStatement(TxUnit.getConnection());
			pst.prepare("SELECT OWNER_ID FROM SYS_UNIT_CLSF WHERE UNIT_ID = :UNIT_ID AND UNIT_TYPE = :UNIT_TYPE");
			pst.setBigDecimal("UNIT_ID", warehId);
			pst.setString("UNIT_TYPE", "WH");
			ResultSet rst = pst.executeQuery();
			if (rst.next()) {
				iUnitId = rst.getBigDecimal("OWNER_ID");
			}
			rst.close();
			String sUnitNum = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(
					warehId, iUnitId);
            SysDataExchangePlugInHome sdep = WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
			// The same owner-derived number is passed for both number arguments, and the unit map
			// comes from the data exchange plug-in for this warehouse.
			WaiterFactory.getWaiter(SysDownloadControlHome.class).register(
			        sdep.getUnitMap(warehId), iUnitId, "WAREHOUSE", sUnitNum, sUnitNum, "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Because registration sits in the same try block as rh.save, a failure in the owner
			// lookup or in register also reaches this rollback after the rows have been saved.
			TxUnit.setRollback();
			return false;
		}
	}
}
