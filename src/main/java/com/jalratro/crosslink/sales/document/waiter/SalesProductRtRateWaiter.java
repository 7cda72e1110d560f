/*
 * Serves PROD_RTR rows for the session's owner acting as vender. getStructure returns an empty
 * record set carrying the column layout, get loads rows by a four-part key, list runs a filtered
 * query after a view-permission check, and flush saves a delta. All reads share baseSelectSql,
 * which adds vendee unit name and number, product class code and name, and operator number and
 * name to each row. flush checks the add, modify and delete permissions once for each kind of
 * change present, hands the delta to ResolveHelper, whose inner adapter checks PSA_CTLR and stamps
 * operator and time fields, and then audits deletions.
 */
package com.jalratro.crosslink.sales.document.waiter;

import com.jalratro.crosslink.sales.document.homeintf.SalesProductRtRateHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesProductRtRateWaiter implements SalesProductRtRateHome {

	/**
	 * Loaded once when the class is initialised, so a missing Res bundle in this package makes the
	 * class fail to load instead of failing in a single call.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle(SalesProductRtRateWaiter.class.getPackage().getName()+".Res");
	
	@Override
	public boolean getStructure(VariantHolder<Object> dataHolder, VariantHolder<String> exceptionHolder) throws RemoteException {
		try {
			// A null holder value is replaced with a fresh TransientRecordSet, so the caller
			// receives the layout back through the holder.
			if (dataHolder.value == null)
				dataHolder.value = new TransientRecordSet();

			
			RecordSet dataRS = (RecordSet) dataHolder.value;

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			if (dataRS != null) {
				// The always-false 1 = 2 condition returns no rows, so the loaded set carries only
				// the columns of baseSelectSql.
				stmt
						.prepare(SalesProductRtRateWaiter.baseSelectSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dataRS);
			}

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exceptionHolder);
			return false;
		}
	
	}

	@Override
	public boolean get(Object key, VariantHolder<Object> dataHolder,
			VariantHolder<String> exceptionHolder) throws RemoteException {
		try {
			// key must be an Object array holding vender id, vendee id, PSA_CTLR and product class
			// id in that order; a shorter array or other element types throw, and the error is
			// rethrown as RemoteException.
			BigDecimal venderId = (BigDecimal) ((Object[])key)[0];
			BigDecimal vendeeId = (BigDecimal) ((Object[])key)[1];
			String psaCtlr = (String)((Object[])key)[2];
			BigDecimal prodClsId =  (BigDecimal) ((Object[])key)[3];

			// A null dataHolder is allowed; the method then only tests whether a matching row
			// exists.
			if (dataHolder != null && dataHolder.value == null)
				dataHolder.value = new TransientRecordSet();

			RecordSet dataRS = dataHolder != null ? (RecordSet) dataHolder.value : null;
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Unlike list and flush, the vender id here comes from the key, not from the session.
			stmt.prepare(SalesProductRtRateWaiter.baseSelectSql +
					"WHERE A.VENDER_ID = :VENDER_ID" +
					" AND A.VENDEE_ID = :VENDEE_ID" +
					" AND A.PSA_CTLR=:PSA_CTLR" +
					" AND A.PROD_CLS_ID=:PROD_CLS_ID"
			);

			stmt.setBigDecimal("VENDER_ID", venderId);
			stmt.setBigDecimal("VENDEE_ID", vendeeId);
			stmt.setString("PSA_CTLR", psaCtlr);
			stmt.setBigDecimal("PROD_CLS_ID", prodClsId);
			
			ResultSet rs = stmt.executeQuery();			
			
			boolean result;

			// Without a target set only the first row is fetched and the result set closed; the
			// statement is closed below in both cases.
			if (dataRS != null) {
				RecordSetHelper.loadFromResultSet(rs, dataRS);
				result = dataRS.recordCount() > 0;
			} else {
				result = rs.next();
				rs.close();
			}

			stmt.close();

			// On a miss the message is built from MSG_UNKNOWN_PROD_RTR with the vendee id, but the
			// method still returns false rather than throwing.
			if (result==false) {
				exceptionHolder.value = MessageFormat.format(
						resources.getString("MSG_UNKNOWN_PROD_RTR"),
						vendeeId
				);
			}

			return result;

		} catch (Exception e) {
			// Errors in this method are thrown as RemoteException and exceptionHolder is left
			// untouched, unlike the other methods.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	
	}

	@Override
	public boolean list(Object conditions, VariantHolder<Object> dataHolder,
			VariantHolder<String> exceptionHolder) throws RemoteException {
		try {
			// dataHolder.value must already hold a RecordSet; no empty set is created here.
			RecordSet dataRS = (RecordSet) dataHolder.value;
			// 进行必要的转换

			HashMap anotationMap = new HashMap();

			// Maps the field names a caller may use in conditions to the qualified columns of
			// baseSelectSql, including the joined names such as B.UNIT_NAME and J.FULL_NAME.
			anotationMap.put("VENDEE_ID", "A.VENDEE_ID");
			anotationMap.put("VENDEE_NAME", "B.UNIT_NAME");
			anotationMap.put("VENDEE_NUM", "C.UNIT_NUM");
			anotationMap.put("PSA_CTLR", "A.PSA_CTLR");
			anotationMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
			anotationMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
			anotationMap.put("PROD_NAME", "D.PROD_NAME");
			anotationMap.put("RTNA_RATE", "A.RTNA_RATE");
			anotationMap.put("INST_CTRL", "A.INST_CTRL");
			anotationMap.put("OPR_ID", "A.OPR_ID");
			anotationMap.put("OPR_NUM", "I.PRSNL_NUM");		
			anotationMap.put("OPR_NAME", "J.FULL_NAME");			
			anotationMap.put("UPD_TIME", "A.UPD_TIME");
			
			// 创建并配置Statement

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The vender id always comes from the session's OWNER_ID topic, so list returns only
			// rows of the logged-in owner.
			BigDecimal venderId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
			// The view permission is checked before any SQL runs; a refusal becomes an exception
			// carrying the validator's message.
			if (	!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "SALES_PRODUCT_RT_RATE_VIEW", Global.UNKNOWN_ID, exceptionHolder)
			) {
				throw new Exception(exceptionHolder.value);
			}					

			// Appends the fixed vender filter and the caller's conditions to baseSelectSql,
			// passing A.VENDEE_ID and anotationMap along.
			ProvideHelper.composeSql(
					stmt,
					baseSelectSql,
					"A.VENDER_ID = :VENDER_ID",
					"",
					"",
					"A.VENDEE_ID",
					conditions,
					anotationMap
			);

			stmt.setBigDecimal("VENDER_ID", venderId);

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dataRS);

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exceptionHolder);
			return false;
		}
	
	}

	@Override
	public boolean flush(Object changes, VariantHolder<Object> dataHolder,
			VariantHolder<String> exceptionHolder) throws RemoteException {
		try {
			BigDecimal venderId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			DeltaRecordSet changeRS = (DeltaRecordSet) changes;

			// Each flag makes sure its permission is checked at most once, however many records
			// share that state.
			boolean hasInsert = false;

			boolean hasUpdate = false;

			boolean hasDelete = false;

			SysUserPaHome sysUserPaWaiter = WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// record states: 1 = inserted, 2 = updated, 3 = deleted
			for (int i = 0; i < changeRS.recordCount(); i++) {
				if (changeRS.getState(i) == 1 && !hasInsert) {
					if (!sysUserPaWaiter
							.validate(
									null, "SALES_PRODUCT_RT_RATE_ADD", Global.UNKNOWN_ID, exceptionHolder))
						throw new Exception(exceptionHolder.value);

					hasInsert = true;
				}

				if (changeRS.getState(i) == 2 && !hasUpdate) {
					if (!sysUserPaWaiter.validate(null,
							"SALES_PRODUCT_RT_RATE_MODIFY", Global.UNKNOWN_ID, exceptionHolder))
						throw new Exception(
								exceptionHolder.value);

					hasUpdate = true;
				}

				if (changeRS.getState(i) == 3 && !hasDelete) {
					if (!sysUserPaWaiter
							.validate(
									null, "SALES_PRODUCT_RT_RATE_DELETE", Global.UNKNOWN_ID, exceptionHolder))
						throw new Exception(
								exceptionHolder.value);

					hasDelete = true;
				}

				// Stops scanning once all three checks have run; for states 2, 1, 2, 3 the modify,
				// add and delete checks each run once and the loop ends after the fourth record,
				// while a delta of inserts only is scanned to its end.
				if (hasInsert && hasUpdate && hasDelete)
					break;
			}

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			// ResolveHelper passes each record to this adapter before writing it, so its checks
			// and stamped fields apply to every insert, update and delete.
			resolveHelper.listener = this.new PurchaseRtqQuotaAdapter();

			resolveHelper.table = "PROD_RTR";

			resolveHelper.option = 1;

			HashMap foreignKeyValues = new HashMap();

			// The session's owner id is handed to ResolveHelper as the foreign-key value for
			// VENDER_ID, tying saved rows to the current owner rather than to a value in the
			// delta.
			foreignKeyValues.put("VENDER_ID", venderId);

			resolveHelper.foreignKeyValues = foreignKeyValues;

			resolveHelper.save(changeRS);

			// After saving, the changes are copied into a fresh DeltaRecordSet returned through
			// dataHolder.
			DeltaRecordSet delta = new DeltaRecordSet();

			RecordSetHelper.saveToDeltaRecordSet(changeRS, delta);

			dataHolder.value = delta;

			SysAuditHome sysAuditWaiter = WaiterFactory
					.getWaiter(SysAuditHome.class);

			SysCodeHome sysCodeWaiter = WaiterFactory
					.getWaiter(SysCodeHome.class);

			// 写入日志
			for (int i = 0; i < changeRS.recordCount(); i++) {
				// Only deletions are audited; the PSA_CTLR code is turned into its PS_ROLE
				// description and logged with the owner code, vendee number and product class
				// code.
				if (changeRS.getState(i) == 3) {
					String psaCtlrDesc = sysCodeWaiter.getCodeDescription(
							"PS_ROLE", changeRS.getNewRecord(i).getField(
									"PSA_CTLR").getString());

					
					sysAuditWaiter.audit(null, "SALES_PRODUCT_RT_RATE_DELETE",
							new Object[] {
									WaiterFactory.getSession().getContext()
											.getTopic("OWNER_CODE"),
									changeRS.getNewRecord(i).getField(
											"VENDEE_NUM").getString(),
									psaCtlrDesc,
									changeRS.getNewRecord(i).getField(
											"PROD_CLS_CODE").getString()
							});

				}			
			}
				
			return true;
		} catch (Exception e) {
			// Any failure, including a refused permission or a rejected row, also marks the
			// transaction for rollback besides being reported.
			ExceptionFormat.format(e, exceptionHolder);
			TxUnit.setRollback();
			return false;
		}
	
	}
	
	/**
	 * Row hooks for ResolveHelper on PROD_RTR; each returns false once its checks pass and turns
	 * any failure into a DataException carrying only the message.
	 */
	private class PurchaseRtqQuotaAdapter extends ResolveAdapter {


		public boolean beforeInsert(Record record) throws DataException {
			try {
				String vendeeNum = record.getField("VENDEE_NUM").getString();
				
				// Only rows whose PSA_CTLR is "R" may be inserted; any other value fails the whole
				// flush with MSG_VENDEE_IS_NOT_UNDER_CONTROL naming the vendee number.
				if (!record.getField("PSA_CTLR").toString().equals("R")) {
					throw new IllogicException(
						MessageFormat.format(
							resources.getString("MSG_VENDEE_IS_NOT_UNDER_CONTROL"),
							vendeeNum
						)
					);
				}
				
				// A missing RTNA_RATE is stored as zero.
				if (record.getField("RTNA_RATE").isNull()) {
					record.getField("RTNA_RATE").setNumber(BigDecimal.ZERO);
				}
				
				// Operator id, number and name come from the session and the time from
				// SysInformationHome, overwriting whatever the client sent.
				Date updTime = (WaiterFactory.getWaiter(SysInformationHome.class)).now();
				record.getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID") );
				record.getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER") );
				record.getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME") );
				record.getField("UPD_TIME").setTimestamp(updTime);				
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
			
			return false;
		}
		
		public boolean beforeUpdate(Record record, Record originalRecord)
				throws DataException {
			try {
				String vendeeNum = record.getField("VENDEE_NUM").getString();
				
				// Both the stored and the new PSA_CTLR must be "R": the first check refuses
				// editing any row stored with another value, the second refuses changing it away
				// from "R".
				if (!originalRecord.getField("PSA_CTLR").toString().equals("R")) {
					throw new DataException(resources.getString("MSG_PROD_RTR_CAN_NOT_BE_UPDATED"));
				}
				if (!record.getField("PSA_CTLR").toString().equals("R")) {
					throw new IllogicException(
							MessageFormat.format(
								resources.getString("MSG_VENDEE_IS_NOT_UNDER_CONTROL"),
								vendeeNum
							)
					);
				}			
				// Stamps the same operator and time fields as beforeInsert.
				Date updTime = (WaiterFactory.getWaiter(SysInformationHome.class)).now();
				record.getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID") );
				record.getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER") );
				record.getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME") );
				record.getField("UPD_TIME").setTimestamp(updTime);				

			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
			
			return false;
		}
		public boolean beforeDelete(Record record) {
			try {
				// Deletion is allowed only for rows whose PSA_CTLR is "R".
				if (!record.getField("PSA_CTLR").toString().equals("R")) {
					throw new DataException(resources.getString("MSG_PROD_RTR_CAN_NOT_BE_DELETED"));
				}
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
			return false;
		}
		
		public PurchaseRtqQuotaAdapter() throws Exception {
			
		}

	}	
	
	/**
	 * PROD_RTR rows appear only if a matching unit, owner-unit and product class row exist, while
	 * the operator joins are outer so rows without an operator still show with null OPR_NUM and
	 * OPR_NAME; callers append their WHERE clause directly after this text.
	 */
	private static final String baseSelectSql =
		"SELECT "
		+ " A.VENDEE_ID, B.UNIT_NAME AS VENDEE_NAME, C.UNIT_NUM AS VENDEE_NUM, "
		+ " A.PSA_CTLR, "
		+ " A.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, A.RTNA_RATE, A.INST_CTRL, "
		+ " A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.UPD_TIME "
		+ " FROM "
		+ "("
			+ "(("
				+ "(("
					+ "("
							+ "PROD_RTR A INNER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)"
							+ ") "
							+ " INNER JOIN SYS_UNIT_OWNER C ON (A.VENDEE_ID = C.UNIT_ID AND A.VENDER_ID = C.OWNER_ID)"
						+ ") "
						+ " INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)"
					+ ") "
					+ " LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.VENDER_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)"
				+ ") "
				+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)"
			+ ") "
			+ "LEFT OUTER JOIN VENDEE S ON (A.VENDER_ID = S.OWNER_ID AND A.VENDEE_ID = S.VENDEE_ID)"
		+ ")";
}
