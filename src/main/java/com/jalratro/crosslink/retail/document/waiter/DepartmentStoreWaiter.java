/*
 * Reads and writes department-store rows in DPS, joined to SYS_PRSNL so that each row carries its
 * operator's code and name. get and list limit every query to the OWNER_ID held in the session
 * context, and flush hands that owner to ResolveHelper as a foreign key value. flush checks
 * permissions, stamps the operator and time, registers each record for download, saves the delta,
 * returns a copy and audits deletions. list reports failure as false plus a message, whereas get
 * and flush throw RemoteException.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.intf.DepartmentStore;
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
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * DepartmentStoreWaiter.java
 */
public class DepartmentStoreWaiter implements DepartmentStore {

	/**
	 * The left join keeps a store whose OPR_ID has no SYS_PRSNL row, and in that case OPR_NUM and
	 * OPR_NAME come back null.
	 */
	private static final String BASE_SQL = 
			"SELECT D.DPS_ID, D.DPS_NAME, D.DPS_LVL, " +
			"D.ACREAGE, D.FLOORS, D.LKP_ACR, D.CPTR_GTHR, D.OPR_ID, D.UPD_TIME, D.REMARKS, " +
			"B.PRSNL_CODE AS OPR_NUM, B.FULL_NAME AS OPR_NAME " +
			"FROM (DPS D LEFT OUTER JOIN SYS_PRSNL B ON (D.OPR_ID = B.PRSNL_ID)) ";
	
	public boolean get(Object keyValues, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// If the holder has no value, a TransientRecordSet is created to receive the row. If
			// result is null, only existence is tested.
			if (result != null) {
				if (result.value == null) {
					result.value = new TransientRecordSet();
				}
			}
			RecordSet rs = result != null ? (RecordSet) result.value : null;
			
			Connection conn = TxUnit.getConnection();			
			NamedStatement ns = new NamedStatement(conn);
			// Both the owner and the id must match, so a store that belongs to another owner is
			// reported as missing.
			ns.prepare(BASE_SQL + " WHERE D.OWNER_ID = :OWNER_ID AND D.DPS_ID = :DPS_ID");
			
			// parameter 1: Owner id
			ns.setBigDecimal("OWNER_ID",((BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID")));
			
			// parameter 2: Department store id
			ns.setString("DPS_ID", (String) keyValues);
			
			ResultSet rset = ns.executeQuery();
			boolean ret;
			// The store counts as found when at least one record loaded. Without a RecordSet, one
			// next() decides and the result set is closed here.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rset, rs);
				ret = rs.recordCount() > 0;
			} else {
				ret = rset.next();
				rset.close();
			}
			ns.close();

			// Not finding the store yields a formatted message and a false return rather than an
			// exception, so message must be non-null.
			if (!ret) {
				message.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("DPS"), 
						(String) keyValues);
			}
			return ret;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	public boolean list(Object criteria, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// The caller must supply the RecordSet, because list does not create one.
			RecordSet rs = (RecordSet) result.value;
			if (!WaiterFactory
					.getWaiter(SysUserPaHome.class).validate(null,
							"DEPARTMENT_STORE_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}			

			// Maps each client field name, including the aliases OPR_NUM and OPR_NAME, to its
			// qualified column for the caller's criteria.
			HashMap fieldMap = new HashMap();

			fieldMap.put("DPS_ID", "D.DPS_ID");
			fieldMap.put("DPS_NAME", "D.DPS_NAME");
			fieldMap.put("DPS_LVL", "D.DPS_LVL");
			fieldMap.put("ACREAGE", "D.ACREAGE");
			fieldMap.put("FLOORS", "D.FLOORS");
			fieldMap.put("LKP_ACR", "D.LKP_ACR");
			fieldMap.put("CPTR_GTHR", "D.CPTR_GTHR");
			fieldMap.put("OPR_ID", "D.OPR_ID");
			fieldMap.put("UPD_TIME", "D.UPD_TIME");
			fieldMap.put("REMARKS", "D.REMARKS");
			fieldMap.put("OPR_NUM", "B.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "B.FULL_NAME");
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// The only fixed condition is the owner, and no status column is filtered. The
			// caller's criteria are added through fieldMap, and :OWNER_ID is bound after the
			// statement has been built.
			ProvideHelper.composeSql(ns,								
				 BASE_SQL,
				 "D.OWNER_ID = :OWNER_ID",
				 "",
				 "",
				 "D.DPS_ID", 
				 criteria, 
				 fieldMap);

			
			// parameter 1: Owner id
			ns.setBigDecimal("OWNER_ID",((BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID")));
					
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			ns.close();
			return true;
		} catch (Exception e) {
			// Permission refusals and query errors both end here and become a false return with
			// the text placed in message.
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

			// The time is fetched once per flush, so every row stamped in this call gets the same
			// UPD_TIME.
			Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();
			
			SysDataExchangePlugInHome plugInHome = WaiterFactory
					.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome downloadHome = WaiterFactory
					.getWaiter(SysDownloadControlHome.class);
			
			// record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < drs.recordCount(); i++) {
				// Each permission is validated at most once per flush, on the first record of that
				// kind. A refusal throws before rh.save, but records earlier in the loop have
				// already been registered for download by then.
				if (drs.getState(i) == 1) {
					if (!isAdded) {
						if (!sysUserPAHome.validate(null,
								"DEPARTMENT_STORE_ADD", Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						}
						isAdded = true;
					}
				}
				if (drs.getState(i) == 2) {
					if (!isModified) {
						if (!sysUserPAHome.validate(null,
								"DEPARTMENT_STORE_MODIFY", Global.UNKNOWN_ID,
								message)) {
							throw new Exception(message.value);
						}
						isModified = true;
					}
				}
				if (drs.getState(i) == 3) {
					if (!isDeleted) {
						if (!sysUserPAHome.validate(null,
								"DEPARTMENT_STORE_DELETE", Global.UNKNOWN_ID,
								message)) {
							throw new Exception(message.value);
						}
						isDeleted = true;
					}
				}
				
				// Added and modified rows get the session's USER_ID as operator, and a UPD_TIME
				// supplied by the client is kept.
				if (drs.getState(i) == 1 || drs.getState(i) == 2) {
					//更新操作人
					drs.getNewRecord(i).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
					if (drs.getNewRecord(i).getField("UPD_TIME").isNull()){
						drs.getNewRecord(i).getField("UPD_TIME").setTimestamp(now);
					}
				}
				
				// 登记购物中心下载记录
				BigDecimal ownerId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
				// Every record is registered under the owner's domain map whatever its state, with
				// D when deleted and O otherwise. For example, a modified store with DPS_ID S1
				// passes S1 as both key arguments and O as the action.
				downloadHome.register(plugInHome.getDomainMap(ownerId),
						ownerId, "DEPARTMENT_STORE", drs.getNewRecord(i).getField("DPS_ID").getString(),
						 drs.getNewRecord(i).getField("DPS_ID").getString(),
						drs.getState(i) == 3 ? "D"
								: "O");
				
			}

			// Resolve
			rh.db = TxUnit.getConnection();
			rh.table = "DPS";
			
			// get owner id
			HashMap foreignKeys = new HashMap();
			// The session owner is handed to the resolver as a foreign key value, matching the
			// OWNER_ID scope that get and list apply.
			foreignKeys.put("OWNER_ID", WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			rh.foreignKeyValues = foreignKeys;
			
			rh.option = 1;
			// Unlike CompetitorWaiter.flush, no deleted marks are set before saving.
			rh.save(drs);
			
			// Compose the new recordset
			if (result != null) {
				// When result is null, the copy is skipped and only the save, the registrations
				// and the audit take effect.
				DeltaRecordSet newDrs = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(drs, newDrs);
				result.value = newDrs;
			}

			// Audit
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Deletions are audited by DPS_NAME only after save has returned.
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 3) {
					sysAuditHome.audit(null, "DEPARTMENT_STORE_DELETE",
							drs.getNewRecord(i).getField("DPS_NAME").getString());
				}
			}
			return true;
		} catch (Exception e) {
			// Refused permissions, registration errors and save errors all reach the caller as a
			// RemoteException.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
}
