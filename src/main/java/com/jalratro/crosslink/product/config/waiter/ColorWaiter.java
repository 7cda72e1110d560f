/*
 * Serves the COLOR table to remote callers through the ColorHome operations, all on the connection
 * of the current TxUnit. getStructure, get and list read rows into a caller-supplied RecordSet,
 * and get and list skip rows whose DELETED is not 'F'. flush checks the user's add, modify and
 * delete rights, gives new rows a COLOR_ID and DELETED 'F', and saves the delta through
 * ResolveHelper. It then registers a download control entry for COLOR and audits deletions.
 * Failures come back through errorHolder and false, except in get, which throws RemoteException,
 * and getCode, which throws IllogicException; flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.product.config.waiter;

import com.jalratro.crosslink.product.config.homeintf.ColorHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ColorWaiter implements ColorHome {
	/**
	 * Shared column list; each query appends its own WHERE clause, so the trailing space is
	 * needed.
	 */
	private static final String colorSelectSql = "SELECT COLOR_ID, COLOR_CODE, COLOR_NAME, RGB_VAL, DELETED FROM COLOR ";
	
	public boolean getStructure(VariantHolder<Object> recordSetHolder, VariantHolder<String> errorHolder) {
		try {
			if (recordSetHolder.value == null) {
				recordSetHolder.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) recordSetHolder.value;
			
			Connection con = TxUnit.getConnection();
			NamedStatement stat = new NamedStatement(con);
			// The always-false condition returns no rows, so only the column layout is loaded into
			// the record set.
			stat.prepare(colorSelectSql + "WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			stat.close();
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			String sql = "SELECT COLOR_ID, COLOR_CODE, COLOR_NAME, RGB_VAL, DELETED FROM COLOR WHERE DELETED = :DELETED AND ";
			
			// A null holder means the caller only wants to know whether the color exists; the
			// result set is then probed with next() instead of being loaded.
			if (recordSetHolder != null && recordSetHolder.value == null) {
				recordSetHolder.value = new TransientRecordSet();
			}
			RecordSet rs = (recordSetHolder != null ? (RecordSet) recordSetHolder.value : null);
			
			Connection con = TxUnit.getConnection();
			NamedStatement stat = new NamedStatement(con);
			// A BigDecimal key matches COLOR_ID and a String key matches COLOR_CODE; the same test
			// is repeated below to bind the matching parameter.
			if (key instanceof BigDecimal) {
				sql += "COLOR_ID = :COLOR_ID";
			} else if (key instanceof String) {
				sql += "COLOR_CODE = :COLOR_CODE";
			}
			stat.prepare(sql);
			stat.setString("DELETED", "F");
			if (key instanceof BigDecimal) {
				stat.setBigDecimal("COLOR_ID", (BigDecimal) key);
			} else if (key instanceof String) {
				stat.setString("COLOR_CODE", (String) key);
			}
			ResultSet r = stat.executeQuery();
			boolean found;
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(r, rs);
				found = (rs.recordCount() > 0);
			} else {
				found = r.next();
				r.close();
			}
			stat.close();
			
			// The message fills the MSG_UNKNOWN_OBJECT sentence with the COLOR caption and the key
			// as its arguments.
			if (!found) {
				errorHolder.value = java.text.MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("COLOR"),
						key);
			}
				
			return found;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object key, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) {
		try {
			// The holder must already hold a RecordSet; unlike get and getStructure, list does not
			// create one.
			RecordSet rs = (RecordSet) recordSetHolder.value;

			Connection con = TxUnit.getConnection();
			// composeSql builds the statement from the shared select, the DELETED filter and the
			// key, leaving the :DELETED parameter to be bound right after it.
			NamedStatement stat = new NamedStatement(con);
			
			// 根据情况构造sql语句.
			ProvideHelper.composeSql(stat, colorSelectSql, 
					"DELETED = :DELETED", "", "", "COLOR_CODE", key, null); 
			
			// 设置Filter参数
			stat.setString("DELETED", "F");

			RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			stat.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			return false;
		}
	}

	public boolean flush(Object input, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> errorHolder) {
		try {
			// Each flag limits its right to one check: state 1 needs COLOR_ADD, 2 COLOR_MODIFY and
			// 3 COLOR_DELETE, and a refused check throws before anything is saved.
			boolean isInsert = false, isUpdate = false, isDelete = false;
			DeltaRecordSet drs = (DeltaRecordSet) input;
			SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);

			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 1 && !isInsert) {
					if (!sysUserPa.validate(null, "COLOR_ADD", Global.UNKNOWN_ID, errorHolder)) {
						throw new Exception(errorHolder.value);
					} else {
						isInsert = true;
					}
				}
				
				if (drs.getState(i) == 2 && !isUpdate) {
					if (!sysUserPa.validate(null, "COLOR_MODIFY", Global.UNKNOWN_ID, errorHolder)) {
						throw new Exception(errorHolder.value);
					} else {
						isUpdate = true;
					}
				}
				
				if (drs.getState(i) == 3 && !isDelete) {
					if (!sysUserPa.validate(null, "COLOR_DELETE", Global.UNKNOWN_ID, errorHolder)) {
						throw new Exception(errorHolder.value);
					} else {
						isDelete = true;
					}
				}
				
				// Once all three rights have passed, the remaining records need no scan.
				if (isInsert && isUpdate && isDelete) {
					break;
				}
			}
			
			// 保存
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "COLOR";
			rh.option = 1;

			// 产生动态编号
			SysRefNumberHome sysRefNumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
			// New rows take their COLOR_ID from SysRefNumber one at a time before the save, so
			// three inserted rows make three fetch calls.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 1) {
					BigDecimal colorId = (BigDecimal) sysRefNumber.fetch("COLOR_ID", Global.GLOBAL_ID, 1);
					drs.getNewRecord(i).getField("COLOR_ID").setNumber(colorId);
					drs.getNewRecord(i).getField("DELETED").setString("F");
				}
			}
			
			// The mark map pairs DELETED with 'T'; rows holding 'T' fail the DELETED = 'F' filter
			// of get and list.
			HashMap<String, String> mark = new HashMap<String, String>();
			mark.put("DELETED", "T");
			rh.deletedMarks = mark;
			rh.save((DeltaRecordSet) input);
			
			// 设置反馈的记录集.
			DeltaRecordSet retDel = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(drs, retDel);
			recordSetHolder.value = retDel;

			SysDownloadControlHome sysDownloadControl = WaiterFactory
				.getWaiter(SysDownloadControlHome.class);
			sysDownloadControl.register(null, Global.GLOBAL_ID, "COLOR", "*", "*", "O");

			SysAuditHome sysAudit = WaiterFactory.getWaiter(SysAuditHome.class);
			// Each record in state 3 is audited under COLOR_DELETE with its COLOR_NAME.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					sysAudit.audit(null, "COLOR_DELETE", drs.getNewRecord(i).getField("COLOR_NAME").getString());
				}
			}
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorHolder);
			// Any exception, including a refused right, marks the whole transaction for rollback.
			TxUnit.setRollback();
			return false;
		}
	}
	
	/**
	 * 根据颜色ID获得颜色编码
	 * @throws Exception 
	 */
	public String getCode(BigDecimal colorId) throws Exception {
		// "#" is returned when no row has the given id; the query ignores DELETED, so rows marked
		// 'T' still yield their code.
		String colorCode = "#";
		try {
			NamedStatement selectColor = new NamedStatement(TxUnit.getConnection());
			selectColor.prepare("SELECT COLOR_CODE FROM COLOR WHERE COLOR_ID = :COLOR_ID");
			selectColor.setBigDecimal("COLOR_ID", colorId);
			
			ResultSet rs = selectColor.executeQuery();
			if (rs.next()) {
				colorCode = rs.getString("COLOR_CODE");
			}
			
			rs.close();
			selectColor.close();
			return colorCode;
		} catch (Exception e) {
			throw new IllogicException(e.getMessage());
		}
	}
}
