/*
 * Maintains AB_MTR rows, each pairing a MTR_UNIT_ID with a monitored UNIT_ID and shown with that
 * unit's code, number and name. get checks or loads one pair. list returns every pair for the
 * session's OWNER_ID after a feature check and a view-right check. flush saves a delta record set
 * with MTR_UNIT_ID forced to the session owner, and it checks the delete right only when the set
 * contains a deletion. All three methods take their connection from TxUnit, and flush sets
 * rollback on failure.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class MonitoredAccountBookWaiter implements MonitoredAccountBookHome {
	/**
	 * Both joins are inner, so a pair shows up only if its unit has SYS_UNIT and SYS_UNIT_OWNER
	 * rows. The text ends after the FROM clause with a space so that callers can append a WHERE.
	 */
	private static final String accountBookQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, C.UNIT_NUM, B.UNIT_NAME "
			+ "FROM ((AB_MTR A " + "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "INNER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.UNIT_ID AND A.MTR_UNIT_ID = C.OWNER_ID)) ";

	public boolean get(Object keys, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
		
			// keys must be an Object[] whose first element is the monitoring unit and whose second
			// is the monitored unit.
			BigDecimal mtrUnitId = (BigDecimal) ((Object[]) keys)[0];
			BigDecimal unitId = (BigDecimal) ((Object[]) keys)[1];
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}
			// With a null holder the row is not loaded, and existence is decided by rset.next
			// alone.
			RecordSet resultSet = result == null ? null : (RecordSet) result.value;
			boolean exists = true;

			Connection conn = TxUnit.getConnection();
			NamedStatement ps = new NamedStatement(conn);
			ps.prepare(accountBookQuery + "WHERE A.UNIT_ID = :UNIT_ID AND A.MTR_UNIT_ID = :MTR_UNIT_ID ");
			ps.setBigDecimal("UNIT_ID", unitId);
			ps.setBigDecimal("MTR_UNIT_ID", mtrUnitId);
			ResultSet rset = ps.executeQuery();
			if (resultSet != null) {
				RecordSetHelper.loadFromResultSet(rset, resultSet);
				exists = resultSet.recordCount() > 0;
			} else {
				exists = rset.next();
				rset.close();
			}
			ps.close();
			// A missing pair returns false without an exception. The message names the AB_MTR
			// caption and the key, for example "5:12" for mtrUnitId 5 and unitId 12.
			if (!exists) {
				message
						.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						new Object[] { DataModel.getDefault().getCaption("AB_MTR"), mtrUnitId + ":" + unitId });
			}
			return exists;
		} catch (Exception e) {
			// Unlike list and flush, a failure here is rethrown as a RemoteException instead of
			// being returned as false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object criteria, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			AttributeJudger.checkEnabled("FINANCE.SUPERVISING");
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
					"MONITORED_ACCOUNT_BOOK_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			RecordSet resultSet = (RecordSet) result.value;
			// 必须指定字段名的对应关系，因为此时查询语句中有些字段式模糊的
			Map hmap = new HashMap();
			hmap.put("UNIT_ID", "A.UNIT_ID");
			hmap.put("UNIT_CODE", "B.UNIT_CODE");
			hmap.put("UNIT_NUM", "C.UNIT_NUM");
			hmap.put("UNIT_NAME", "B.UNIT_NAME");

			Connection conn = TxUnit.getConnection();
			NamedStatement ps = new NamedStatement(conn);
			BigDecimal mtrUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// The fixed condition limits rows to the session owner. Its placeholder is bound after
			// composeSql, which builds the statement that contains it.
			ProvideHelper.composeSql(ps, accountBookQuery, "A.MTR_UNIT_ID = :MTR_UNIT_ID", 
					"", "", "", criteria, hmap);
			ps.setBigDecimal("MTR_UNIT_ID", mtrUnitId);
			RecordSetHelper.loadFromResultSet(ps.executeQuery(), resultSet);
			ps.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean flush(Object in, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			boolean isRightsChecked = false;
			DeltaRecordSet inDrs = (DeltaRecordSet) in;
			SysUserPaHome sysS = WaiterFactory.getWaiter(SysUserPaHome.class);
			// The delete right is validated at most once, at the first record in state 3, and the
			// loop then stops. Inserts and updates get no rights check in this method.
			for (int i = 0; i < inDrs.recordCount(); i++) { // 判定是否有删除和删除的权限
				if (inDrs.getState(i) == 3) {
					if (!isRightsChecked) {
						if (!sysS.validate(null, "MONITORED_ACCOUNT_BOOK_DELETE", Global.UNKNOWN_ID,
								message)) {
							throw new Exception(message.value);
						}
						isRightsChecked = true;
					}
				}
				if (isRightsChecked) {
					break;
				}
			}

			ResolveHelper iResolveHelper = new ResolveHelper();
			iResolveHelper.db = TxUnit.getConnection();
			iResolveHelper.table = "AB_MTR";
			iResolveHelper.option = 1;
			Map m = new HashMap();
			// Each saved row gets MTR_UNIT_ID from the session rather than from the client record.
			m.put("MTR_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			iResolveHelper.foreignKeyValues = m;

			// This listener accepts every insert and update unchanged.
			iResolveHelper.listener = new ResolveAdapter() {
				public boolean beforeInsert(Record newRec) throws DataException {
					return true;
				}

				public boolean beforeUpdate(Record newRec, Record oldRec) throws DataException {
					return true;
				}
			};
			iResolveHelper.save(inDrs);
			DeltaRecordSet drs = new DeltaRecordSet();
			// in is the same object as inDrs, so the copy placed in result reflects the set after
			// the save.
			RecordSetHelper.saveToDeltaRecordSet((DeltaRecordSet) in, drs);
			result.value = drs;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Rollback also undoes the rows the helper had already written before the failure.
			TxUnit.setRollback();
			return false;
		}
	}
}
