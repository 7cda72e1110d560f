/*
 * Reads and writes competitor rows in COMPETITOR, joined to SYS_PRSNL so that each row carries its
 * operator's code and name. Both list and get build on BASE_SQL and use the transaction connection
 * from TxUnit. list checks a view permission and hides DELETED rows, while get fetches one row by
 * id with no status filter. flush checks permissions, stamps the operator and time, saves the
 * delta through ResolveHelper, returns a copy and audits deletions. list reports failure as false
 * plus a message, whereas flush and get throw RemoteException.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.CompetitorHome;
import com.jalratro.crosslink.retail.document.types.CompetitorStatus;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * CompetitorWaiter.java
 */
public class CompetitorWaiter implements CompetitorHome {
	
	/**
	 * The left join keeps a competitor whose OPR_ID matches no SYS_PRSNL row, and in that case
	 * OPR_NUM and OPR_NAME come back null.
	 */
	private static final String BASE_SQL = 
			  "SELECT C.CPTR_ID, C.CPTR_NAME, C.CPTR_STATUS, C.REMARKS, " 
			+ "C.UPD_TIME, C.OPR_ID, B.PRSNL_CODE AS OPR_NUM, B.FULL_NAME AS OPR_NAME "
			+ "FROM (COMPETITOR C LEFT OUTER JOIN SYS_PRSNL B ON (C.OPR_ID = B.PRSNL_ID)) ";	

	public boolean list(Object criteria, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// This check runs before the view permission check, and anything thrown here is turned
			// into a false return by the catch below.
			AttributeJudger
					.checkEnabled("RETAIL.COMPETITOR");
			// The caller must supply a RecordSet in result, because list does not create one the
			// way get does.
			RecordSet rs = (RecordSet) result.value;
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
					"COMPETITOR_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			// Maps each client field name, including the aliases OPR_NUM and OPR_NAME, to its
			// qualified column so that the caller's criteria reach the right table.
			HashMap fieldMap = new HashMap();

			fieldMap.put("CPTR_ID", "C.CPTR_ID");
			fieldMap.put("CPTR_NAME", "C.CPTR_NAME");
			fieldMap.put("CPTR_STATUS", "C.CPTR_STATUS");
			fieldMap.put("REMARKS", "C.REMARKS");
			fieldMap.put("UPD_TIME", "C.UPD_TIME");
			fieldMap.put("OPR_ID", "C.OPR_ID");
			fieldMap.put("OPR_NUM", "B.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "B.FULL_NAME");
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(ns,								
				 BASE_SQL,
				" C.CPTR_STATUS<>:CPTR_STATUS ",
				 "",
				 "",
				 "C.CPTR_ID", 
				 criteria, 
				 fieldMap);

			// Binds the placeholder from the fixed condition after composeSql has built the
			// statement, so rows marked DELETED never appear in the list.
			ns.setString("CPTR_STATUS", CompetitorStatus.DELETED);
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean flush(Object changes, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet drs = (DeltaRecordSet) changes;
			ResolveHelper rh = new ResolveHelper();
			// Authenticate
			boolean isAdded = false;
			boolean isModified = false;
			boolean isDeleted = false;
			SysUserPaHome sysUserPAHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < drs.recordCount(); i++) {
				// Each permission is validated at most once per flush, on the first record of that
				// kind. For two added rows and one deleted row, COMPETITOR_ADD and
				// COMPETITOR_DELETE are each checked once and COMPETITOR_MODIFY is not checked. A
				// refusal throws before rh.save, so nothing is written.
				if (drs.getState(i) == 1) {
					if (!isAdded) {
						if (!sysUserPAHome.validate(null,
								"COMPETITOR_ADD", Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						}
						isAdded = true;
					}
				}
				if (drs.getState(i) == 2) {
					if (!isModified) {
						if (!sysUserPAHome.validate(null,
								"COMPETITOR_MODIFY", Global.UNKNOWN_ID,
								message)) {
							throw new Exception(message.value);
						}
						isModified = true;
					}
				}
				if (drs.getState(i) == 3) {
					if (!isDeleted) {
						if (!sysUserPAHome.validate(null, 
								"COMPETITOR_DELETE", Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						}
						isDeleted = true;
					}
				}			
				
				// Added and modified rows get the session's USER_ID as operator. UPD_TIME is set
				// to the server time only when the client left it null, so a time the client
				// supplied is kept.
				if (drs.getState(i) == 1 || drs.getState(i) == 2) {
					//更新操作人
					drs.getNewRecord(i).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
					if (drs.getNewRecord(i).getField("UPD_TIME").isNull()){
						Date now = WaiterFactory
								.getWaiter(SysInformationHome.class).now();
						drs.getNewRecord(i).getField("UPD_TIME").setTimestamp(now);
					}
				}
				
			}

			// Resolve
			rh.db = TxUnit.getConnection();
			rh.table = "COMPETITOR";
			rh.option = 1;
			// Passes DELETED to the resolver as the mark for deleted rows, which is the same value
			// that list filters out.
			HashMap deletedMarks = new HashMap();
			deletedMarks.put("CPTR_STATUS", CompetitorStatus.DELETED);
			rh.deletedMarks = deletedMarks;
			rh.save(drs);
			// Compose the new recordset
			DeltaRecordSet newDrs = new DeltaRecordSet();
			// The copy is taken after the save, so the returned delta reflects whatever the save
			// left in drs.
			RecordSetHelper.saveToDeltaRecordSet(drs, newDrs);
			result.value = newDrs;

			// Audit
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Deletions are audited by CPTR_NAME only after save has returned, so a failed save
			// writes no audit entry.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					sysAuditHome.audit(null, "COMPETITOR_DELETE",
							drs.getNewRecord(i).getField("CPTR_NAME").getString());
				}
			}
			return true;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean get(Object keyValues, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// If the holder has no value, a fresh TransientRecordSet receives the row. If result
			// is null, the call only tests whether the row exists.
			if (result != null) {
				if (result.value == null) {
					result.value = new TransientRecordSet();
				}
			}
			RecordSet rs = result != null ? (RecordSet) result.value : null;
			
			Connection conn = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(conn);
			// keyValues must be the CPTR_ID string. No status filter applies here, so a competitor
			// marked DELETED is still found.
			ns.prepare(BASE_SQL + " WHERE C.CPTR_ID = :CPTR_ID");
			ns.setString("CPTR_ID", (String) keyValues);
			ResultSet rset = ns.executeQuery();
			boolean ret;
			// The row counts as found when at least one record loaded. In the existence-only path,
			// a single next() decides and the result set is closed here.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rset, rs);
				ret = rs.recordCount() > 0;
			} else {
				ret = rset.next();
				rset.close();
			}
			ns.close();

			// A missing competitor is reported through message and a false return rather than an
			// exception, so message must be non-null.
			if (!ret) {
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("COMPETITOR"),
						(String) keyValues);
			}
			return ret;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

}
