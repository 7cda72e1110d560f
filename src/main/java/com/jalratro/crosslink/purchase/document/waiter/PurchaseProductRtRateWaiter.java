/*
 * Maintains return-rate rows in PROD_RTR, one per vendor, owner, PSA_CTLR value and product class,
 * always scoped to the session's OWNER_ID as VENDEE_ID. The list, get and getStructure methods all
 * read through one shared join query, with different WHERE clauses appended. flush checks a
 * permission once for each kind of change present, then hands the delta to ResolveHelper. The
 * inner adapter vets and stamps each row before it is written, and deletions are audited
 * afterwards. Any failure in flush marks the transaction for rollback, so a batch of changes is
 * kept or dropped as a whole.
 */
package com.jalratro.crosslink.purchase.document.waiter;

import com.jalratro.crosslink.purchase.document.homeintf.PurchaseProductRtRateHome;
import com.jalratro.crosslink.types.Global;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PurchaseProductRtRateWaiter implements PurchaseProductRtRateHome{

	/**
	 * Message texts for the not-found and PSA_CTLR errors come from a bundle named after this
	 * package plus ".Res".
	 */
	private static final ResourceBundle resources = ResourceBundle
			.getBundle(PurchaseProductRtRateWaiter.class.getPackage().getName()
					+ ".Res");
	/**
	 * Has no WHERE clause, so each caller appends its own filter. The inner joins drop any rate
	 * row lacking a matching vendor unit, owner link or product class, while the outer joins keep
	 * rows that have no operator.
	 */
	private static final String baseSelectSql =
		"SELECT "+
		" A.VENDER_ID,"+
		" B.UNIT_NAME AS VENDER_NAME,"+
		" C.UNIT_NUM AS VENDER_NUM, "+
		" A.PSA_CTLR, "+
		" A.PROD_CLS_ID,"+
		" D.PROD_CLS_CODE,"+
		" D.PROD_NAME,"+
		" A.RTNA_RATE,"+
		" A.INST_CTRL, "+
		" A.OPR_ID,"+
		" I.PRSNL_NUM AS OPR_NUM,"+
		" J.FULL_NAME AS OPR_NAME,"+
		" A.UPD_TIME "+
		
		" FROM ((((((PROD_RTR A" +
		" INNER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) " +
		" INNER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.UNIT_ID AND A.VENDEE_ID = C.OWNER_ID)) " +
		" INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)) " +
		" LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.VENDEE_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID))"+
		" LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID))"+
		" LEFT OUTER JOIN VENDER S ON (A.VENDEE_ID = S.OWNER_ID AND A.VENDER_ID = S.VENDER_ID))";

	@Override
	public boolean flush(Object flushData, VariantHolder<Object> changedData,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// The session's owner id becomes the VENDEE_ID of every saved row, so one owner never
			// writes rows for another.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			DeltaRecordSet deltaRecordSet = (DeltaRecordSet) flushData;

			// These flags make validate run at most once per kind of change, however many rows
			// share that state.
			boolean allowAdd = false;
			boolean allowModify = false;
			boolean allowDelete = false;

			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			
			// record states: 1 = inserted, 2 = modified, 3 = deleted
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				// The first inserted row triggers the ADD check; on refusal the validator's
				// message is thrown and the catch below turns it into a rollback.
				if (deltaRecordSet.getState(i) == 1) {
					if (!allowAdd) {
						if (!sysUserPaHome.validate(null,
								"PURCHASE_PRODUCT_RT_RATE_ADD",
								Global.UNKNOWN_ID, errorMessage)) {
							throw new Exception(errorMessage.value);
						} else {
							allowAdd = true;
						}
					}
				}
				if (deltaRecordSet.getState(i) == 2) {
					if (!allowModify) {
						if (!sysUserPaHome.validate(null,
								"PURCHASE_PRODUCT_RT_RATE_MODIFY",
								Global.UNKNOWN_ID, errorMessage)) {
							throw new Exception(errorMessage.value);
						} else {
							allowModify = true;
						}
					}
				}
				if (deltaRecordSet.getState(i) == 3) {
					if (!allowDelete) {
						if (!sysUserPaHome.validate(null,
								"PURCHASE_PRODUCT_RT_RATE_DELETE",
								Global.UNKNOWN_ID, errorMessage)) {
							throw new Exception(errorMessage.value);
						} else {
							allowDelete = true;
						}
					}
				}
				// The scan stops once all three kinds are granted; otherwise it runs to the last
				// row, so a delta holding only inserts never asks for MODIFY or DELETE.
				if(allowAdd & allowModify & allowDelete){
					break;
				}
			}
			
			

			ResolveHelper resolveHelper = new ResolveHelper();
			// The save uses the transaction's connection, so the setRollback call in the catch
			// also undoes rows already written here.
			resolveHelper.db = TxUnit.getConnection();
			// The adapter's before-hooks enforce the PSA_CTLR rule and fill the operator fields.
			resolveHelper.listener = new PurchaseRtqQuotaAdapter();
			resolveHelper.table = "PROD_RTR";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			// The session owner is supplied as the VENDEE_ID value for the rows being resolved.
			foreignKeyValues.put("VENDEE_ID", ownerId);
			resolveHelper.foreignKeyValues = foreignKeyValues;

			resolveHelper.save(deltaRecordSet);
			DeltaRecordSet changedDeltaRecordSet = new DeltaRecordSet();

			// The caller gets a fresh copy of the saved delta through changedData.
			RecordSetHelper.saveToDeltaRecordSet(deltaRecordSet,
					changedDeltaRecordSet);

			changedData.value = changedDeltaRecordSet;
			SysAuditHome sysAuditHome = WaiterFactory
					.getWaiter(SysAuditHome.class);
			SysCodeHome sysCodeHome = WaiterFactory.getWaiter(SysCodeHome.class);
			// Auditing runs only after a successful save and covers deletions only. An exception
			// raised here still reaches the catch and rolls back the save.
			for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
				if (deltaRecordSet.getState(i) == 3) {
					// The audit records the PS_ROLE code description of the row's PSA_CTLR, not
					// the raw value, next to the owner code, vendor number and product class code.
					String controlRole = sysCodeHome.getCodeDescription("PS_ROLE",
							deltaRecordSet.getNewRecord(i).getField("PSA_CTLR").getString());
					sysAuditHome.audit(null, "PURCHASE_PRODUCT_RT_RATE_DELETE",
							new Object[] { WaiterFactory.getSession()
									.getContext().getTopic("OWNER_CODE"),
									deltaRecordSet.getNewRecord(i).getField("VENDER_NUM")
											.getString(), 
									controlRole,
									deltaRecordSet.getNewRecord(i).getField("PROD_CLS_CODE")
											.getString() });
				}
			}
			return true;
		} catch (Exception x) {
			// Errors are reported through errorMessage and a false result rather than thrown.
			ExceptionFormat.format(x, errorMessage);
			TxUnit.setRollback();
			return false;
		} 
	}

	@Override
	public boolean get(Object primaryKey, VariantHolder<Object> orginialData,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {

			// primaryKey must be an Object[] in the order vendor id, vendee id, PSA_CTLR, product
			// class id. A wrong shape or type fails the cast and surfaces as a RemoteException.
			BigDecimal venderId = (BigDecimal) ((Object[]) primaryKey)[0];
			BigDecimal vendeeId = (BigDecimal) ((Object[]) primaryKey)[1];
			String PsaControllerConst = (String) ((Object[]) primaryKey)[2];
			BigDecimal prodClsId = (BigDecimal) ((Object[]) primaryKey)[3];
			String sql = baseSelectSql +
						"WHERE A.VENDER_ID = :VENDER_ID " +
						"AND A.VENDEE_ID = :VENDEE_ID "+
						"AND A.PSA_CTLR=:PSA_CTLR "+
						"AND A.PROD_CLS_ID=:PROD_CLS_ID";

			// If the caller passes a holder with no value, a record set is created in it. If the
			// holder itself is null, the query only tests whether the row exists.
			if (orginialData != null && orginialData.value == null) {
				orginialData.value = new TransientRecordSet();
			}
			RecordSet orginial = ((orginialData != null) ? ((RecordSet) orginialData.value)
					: null);

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			namedStatement.prepare(sql);
			namedStatement.setBigDecimal("VENDER_ID", venderId);
			namedStatement.setBigDecimal("VENDEE_ID", vendeeId);
			namedStatement.setString("PSA_CTLR", PsaControllerConst);
			namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);

			ResultSet resultSet = namedStatement.executeQuery();
			boolean result = false;
			if (orginial != null) {

				// The found flag comes from the loaded record count, so a match of one row yields
				// true.
				RecordSetHelper.loadFromResultSet(resultSet, orginial);
				result = (orginial.recordCount() > 0);
			} else {
				result = resultSet.next();
				resultSet.close();
			}
			namedStatement.close();
			// Not finding the row is a normal false result with a message built from the vendee
			// id; only real errors are thrown.
			if (!result) {
				errorMessage.value = MessageFormat.format(
						resources.getString("MSG_UNKNOWN_PROD_RTR"), vendeeId);
			}
			return result;
		} catch (Exception e) {
			// Unlike the other methods, get rethrows failures as RemoteException instead of
			// returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean getStructure(VariantHolder<Object> structure, VariantHolder<String> errorMessage)
			throws RemoteException {
		try {
			if (structure.value == null) {
				structure.value = new TransientRecordSet();
			}
			RecordSet data = (RecordSet) structure.value;

			// The condition 1 = 2 never matches, so the load brings back the column layout with no
			// rows.
			String sql = baseSelectSql + " WHERE 1 = 2";

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			if (data != null) {
				namedStatement.prepare(sql);
				RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
						data);
			}

			namedStatement.close();

			return true;

		} catch (Exception x) {
			ExceptionFormat.format(x, errorMessage);
			return false;
		}
	}

	@Override
	public boolean list(Object criteria, VariantHolder<Object> data,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// Rows are loaded into the record set the caller already put in data; none is created
			// here.
			RecordSet list = (RecordSet) data.value;
			String venderId = "VENDER_ID";
			String venderName ="VENDER_NAME";
			String venderNum = "VENDER_NUM";
			String PsaControllerConst = "PSA_CTLR"; 
			String prodClsId =	"PROD_CLS_ID"; 
			String prodClsCode = "PROD_CLS_CODE";
			String prodName =	"PROD_NAME";
			String rtnaRate = "RTNA_RATE"; 
			String instCtrl = "INST_CTRL";
			String oprId = "OPR_ID"; 
			String oprNum = "OPR_NUM";
			String oprName = "OPR_NAME"; 
			String updTime = "UPD_TIME";

			// Maps result column names to the qualified SQL expressions that composeSql uses for
			// criteria given by column name.
			HashMap nameMap = new HashMap();
			nameMap.put(venderId, "A.VENDER_ID");
			nameMap.put(venderName, "B.UNIT_NAME");
			nameMap.put(venderNum, "C.UNIT_NUM");
			nameMap.put(PsaControllerConst, "A.PSA_CTLR");
			nameMap.put(prodClsId, "A.PROD_CLS_ID");
			nameMap.put(prodClsCode, "D.PROD_CLS_CODE");
			nameMap.put(prodName, "D.PROD_NAME");
			nameMap.put(rtnaRate, "A.RTNA_RATE");
			nameMap.put(instCtrl, "A.INST_CTRL");
			nameMap.put(oprId, "A.OPR_ID");
			nameMap.put(oprNum, "I.PRSNL_NUM");
			nameMap.put(oprName, "J.FULL_NAME");
			nameMap.put(updTime, "A.UPD_TIME");

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID");
			SysUserPaHome sysUserPaHome = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Reading requires the VIEW permission, just as flush requires ADD, MODIFY or DELETE.
			if (!sysUserPaHome.validate(null,
					"PURCHASE_PRODUCT_RT_RATE_VIEW",
					Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());
			// composeSql builds the statement from the base query, a fixed filter on the session
			// owner and the caller's criteria.
			ProvideHelper.composeSql(namedStatement, baseSelectSql,
					"A.VENDEE_ID = :VENDEE_ID", "", "",
					"A.VENDER_ID", criteria, nameMap);

			// The owner is bound after composeSql, because the VENDEE_ID placeholder exists only
			// in the composed statement.
			namedStatement.setBigDecimal("VENDEE_ID", ownerId);

			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					list);

			namedStatement.close();

			return true;
		} catch (Exception x) {
			ExceptionFormat.format(x, errorMessage);
			return false;
		}
	}
	
	/**
	 * ResolveHelper calls these hooks for each changed row during save. Any exception is rewrapped
	 * as a DataException carrying only the message.
	 */
	private class PurchaseRtqQuotaAdapter extends ResolveAdapter {
		public PurchaseRtqQuotaAdapter() throws Exception {
		}

		public boolean beforeInsert(Record newRecord) throws DataException {
			try {
				String venderNum = newRecord.getField("VENDER_NUM").getString();
				// A new row is accepted only when PSA_CTLR is "E"; otherwise the error names the
				// row's VENDER_NUM.
				if(!newRecord.getField("PSA_CTLR").toString().equals("E"))
					throw new IllogicException (MessageFormat.format(
						resources.getString("MSG_VENDER_IS_NOT_UNDER_CONTROL"), venderNum));				
				// A missing rate is stored as zero instead of null.
				if(newRecord.getField("RTNA_RATE").isNull()){
					newRecord.getField("RTNA_RATE").setNumber(BigDecimal.ZERO);
				}
				// The operator id, number and name come from the session user, and the time from
				// SysInformationHome, so values sent by the client are overwritten.
				Date instTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
				newRecord.getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				newRecord.getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
				newRecord.getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
				newRecord.getField("UPD_TIME").setTimestamp(instTime);
				return false;
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}

		public boolean beforeUpdate(Record newRecord, Record oriRecord)
				throws DataException {
			try {
				String venderNum = newRecord.getField("VENDER_NUM").getString();
				// The stored row must already hold "E", and the new value must hold it too. A row
				// under any other PSA_CTLR value therefore can't be edited, and an edit can't move
				// a row out of "E".
				if(!oriRecord.getField("PSA_CTLR").toString().equals("E"))
					throw new DataException (resources.getString("MSG_PROD_RTR_CAN_NOT_BE_UPDATED"));							
				if(!newRecord.getField("PSA_CTLR").toString().equals("E"))
					throw new IllogicException (MessageFormat.format(
						resources.getString("MSG_VENDER_IS_NOT_UNDER_CONTROL"), venderNum));
				
				Date instTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
				newRecord.getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
				newRecord.getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
				newRecord.getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
				newRecord.getField("UPD_TIME").setTimestamp(instTime);
				return false;
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}

		public boolean beforeDelete(Record oldRecord) {
			try {
				// Only the old row's PSA_CTLR is checked; a delete stamps nothing because the row
				// is removed.
				if(!oldRecord.getField("PSA_CTLR").toString().equals("E"))
					throw new DataException (resources.getString("MSG_PROD_RTR_CAN_NOT_BE_DELETED"));							
				return false;
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}

	}

}
