/*
 * Serves daily weather records per shop stored in SHOP_WTHR: it returns the empty column layout,
 * fetches one record by shop and date, lists records the user may see, saves client change sets
 * and upserts a single registration. All reads share BASE_SELECT_SQL, which adds the shop's number
 * and name under its owner and the operator's code and name. Every method catches any exception,
 * formats it into errorHolder and returns false instead of throwing; the two writing methods also
 * mark the transaction for rollback. Writes stamp the session user and the server time, and when
 * the OFFLINE parameter is true they assign a sync serial fetched per shop from the
 * reference-number service.
 */
package com.jalratro.crosslink.retail.information.waiter;

import com.jalratro.crosslink.retail.information.homeintf.ShopWeatherHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ShopWeatherWaiter implements ShopWeatherHome {
	/**
	 * Ends with a space so callers can append a WHERE clause directly. Every join is a left outer
	 * join, so a weather row whose shop, owner unit or operator has no match still comes back with
	 * nulls in those columns. B is matched on the shop's own OWNER_ID, so SHOP_NUM is the unit
	 * number under that shop's owner.
	 */
	private static final String BASE_SELECT_SQL = "SELECT A.SHOP_ID," + 
		" B.OWNER_ID AS UNIT_ID," + 
		" B.UNIT_NUM AS SHOP_NUM," + 
		" C.UNIT_NAME AS SHOP_NAME," + 
		" A.REG_DATE," + 
		" A.WTHR_TYPE," + 
		" A.HIGH_TPR," + 
		" A.LOW_TPR," + 
		" A.OPR_ID," + 
		" D.PRSNL_CODE AS OPR_CODE," + 
		" D.FULL_NAME AS OPR_NAME," + 
		" A.UPD_TIME," + 
		" A.SYN_SN" + 
		" FROM ((((SHOP_WTHR A"+
		" LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID))" + 
		" LEFT OUTER JOIN SYS_UNIT_OWNER B ON (E.SHOP_ID = B.UNIT_ID AND E.OWNER_ID = B.OWNER_ID))" + 
		" LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID))" + 
		" LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID))" + 
		" ";
	
	/**
	 * Fills resultHolder with a record set that has the columns of BASE_SELECT_SQL but no rows,
	 * creating a TransientRecordSet when the holder is empty.
	 */
	public boolean getStructure(VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			if (resultHolder.value == null) {
				resultHolder.value = new TransientRecordSet();
			}
			
			RecordSet result = (RecordSet) resultHolder.value;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// The always-false condition returns no rows, so only the result metadata reaches the
			// record set.
			ns.prepare(
					BASE_SELECT_SQL +
					"WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), result);			
				
			ns.close();
				
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			
			return false;
		}
	}

	public boolean get(Object keyRecord, VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// keyRecord is an Object[] whose element 0 is the shop id and element 1 is the
			// registration date; any other shape fails the casts and ends in the catch.
			BigDecimal shopId =
				(BigDecimal) ((Object[]) keyRecord)[0];
			Date regDate =
				(Date) ((Object[]) keyRecord)[1];
			
			if (resultHolder != null && resultHolder.value == null) {
				resultHolder.value = new TransientRecordSet();
			}
			
			RecordSet result = resultHolder != null ?
					(RecordSet) resultHolder.value : null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ns.prepare(
					BASE_SELECT_SQL +
					"WHERE" +
					" A.SHOP_ID = :SHOP_ID" +
					" AND REG_DATE = :REG_DATE");
			ns.setBigDecimal("SHOP_ID", shopId);
			// Converted to java.sql.Date so the value binds as an SQL DATE.
			ns.setDate("REG_DATE", new java.sql.Date(regDate.getTime()));
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), result);
				
			ns.close();
			
			// An empty result is reported as a failure: the caption of SHOP_WTHR is substituted
			// into the MSG_UNKNOWN_OBJECT sentence.
			if (result.recordCount() != 0) {
				return true;
			} else {
				errorHolder.value =
					MessageFormat.format(
							DataModel.getDefault()
									.getSentence("MSG_UNKNOWN_OBJECT"),
							DataModel.getDefault().getCaption("SHOP_WTHR"));
			
				return false;
			}
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			
			return false;
		}
	}

	public boolean list(Object in,
			VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// The module check comes before any permission lookup or query.
			AttributeJudger.checkEnabled("RETAIL.INFORMATION");
			
			RecordSet result = (RecordSet) resultHolder.value;
			// Maps each result column name to the qualified SQL expression it comes from in
			// BASE_SELECT_SQL; it is passed to composeSql with the client's request in.
			HashMap<String, String> mapping = new HashMap<String, String>();
			
			mapping.put("SHOP_ID", "A.SHOP_ID");
			mapping.put("UNIT_ID", "B.OWNER_ID");
			mapping.put("SHOP_NUM", "B.UNIT_NUM");
			mapping.put("SHOP_NAME", "C.UNIT_NAME");
			mapping.put("REG_DATE", "A.REG_DATE");
			mapping.put("WTHR_TYPE", "A.WTHR_TYPE");
			mapping.put("HIGH_TPR", "A.HIGH_TPR");
			mapping.put("LOW_TPR", "A.LOW_TPR");
			mapping.put("OPR_ID", "A.OPR_ID");
			mapping.put("OPR_CODE", "D.PRSNL_CODE");
			mapping.put("OPR_NAME", "D.FULL_NAME");
			mapping.put("UPD_TIME", "A.UPD_TIME");
			mapping.put("SYN_SN", "A.SYN_SN");
			
			// Seeded with the owner restriction, so the length checks below always find a
			// non-empty clause and prepend AND.
			StringBuffer whereClause = new StringBuffer("B.OWNER_ID = :OWNER_ID");
			
			VariantHolder<Object> allowAll = new VariantHolder<Object>();
			VariantHolder<Object> allowedUnits = new VariantHolder<Object>();
			SysUserPaHome userPaHome =
				WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// SHOP_WEATHER_VIEW yields a Boolean in allowAll and, when that is false, a
			// BigDecimal[] of permitted shop ids in allowedUnits.
			if (!userPaHome.examine(
					null,
					"SHOP_WEATHER_VIEW",
					(VariantHolder) allowAll,
					(VariantHolder) allowedUnits,
					errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			if (!((Boolean) allowAll.value).booleanValue()) {
				BigDecimal[] ids = (BigDecimal[]) allowedUnits.value;
				
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				
				// Ids are written as literals, so ids 12 and 40 give "(A.SHOP_ID IN (12,40))".
				whereClause.append("(A.SHOP_ID IN (");
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) whereClause.append(",");
					whereClause.append(ids[i]);
				}
				whereClause.append("))");
			}
			
			VariantHolder<Object> startingDateHolder = new VariantHolder<Object>();
			
			if (!userPaHome.getStartingDate(null, (VariantHolder) startingDateHolder, errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			// A non-null starting date hides older records; it is written as eight digits of year,
			// month and day inside the $STRTODATE$ marker.
			if (startingDateHolder.value != null) {
				if (whereClause.length() > 0) {
					whereClause.append(" AND ");
				}
				
				whereClause.append("(A.REG_DATE >= $STRTODATE$('");
				whereClause.append(
						new SimpleDateFormat("yyyyMMdd")
							.format((Date) startingDateHolder.value));
				whereClause.append("'))");
			}
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// Builds the final statement from the base select, the where clause assembled above,
			// the client's request in and the column mapping, with A.REG_DATE also passed.
			ProvideHelper.composeSql(
				ns,
				BASE_SELECT_SQL,
				whereClause.toString(),
				"",
				"",
				"A.REG_DATE",
				in,
				mapping);
			// Bound after composing because the :OWNER_ID placeholder is part of the where clause;
			// the value comes from the session context.
			ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("OWNER_ID"));
			
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), result);
			ns.close();
				
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			
			return false;
		}
	}

	public boolean flush(Object record,
			VariantHolder<Object> resultHolder,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			// Each permission is checked at most once per call, at the first record in its state.
			// For states 2, 2, 3, MODIFY is validated at index 0, DELETE at index 2, and ADD
			// never. The loop stops early once all three are granted.
			boolean authAdd = false, authModify = false, authDelete = false;
			DeltaRecordSet delta = (DeltaRecordSet) record;
			SysUserPaHome paHome = 
					WaiterFactory.getWaiter(SysUserPaHome.class);
			
			// states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 1 && !authAdd) {
					if (!paHome.validate(
							null,
							"SHOP_WEATHER_ADD",
							Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					} else {
						authAdd = true;
					}
				}
				
				if (delta.getState(i) == 2 && !authModify) {
					if (!paHome.validate(
							null,
							"SHOP_WEATHER_MODIFY",
							Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					} else {
						authModify = true;
					}
				}
				
				if (delta.getState(i) == 3 && !authDelete) {
					if (!paHome.validate(
							null,
							"SHOP_WEATHER_DELETE",
							Global.UNKNOWN_ID,
							errorHolder)) {
						throw new Exception(errorHolder.value);
					} else {
						authDelete = true;
					}
				}
				if (authAdd && authModify && authDelete) {
					break;
				}
			}
			
			SysInformationHome infoHome =
				WaiterFactory.getWaiter(SysInformationHome.class);
			// Taken once so every stamped record in this save gets the same UPD_TIME.
			Date now = infoHome.now();
			
			// process sync design
			SysParameterHome paraHome =
				WaiterFactory.getWaiter(SysParameterHome.class);
			SysRefNumberHome refNumHome =
				WaiterFactory.getWaiter(SysRefNumberHome.class);
			boolean isOffline = 
					BoolStr.getBoolean(paraHome.getValue("OFFLINE"));
			BigDecimal ownerId = null;
			BigDecimal synSn = null;
			
			for (int i = 0; i < delta.recordCount(); i++) {
				// Only added and modified records are stamped with the session user's id, code and
				// name and the save time; deleted records are left as sent.
				if (delta.getState(i) == 1
						|| delta.getState(i) == 2) {
					delta.getNewRecord(i).getField("OPR_ID")
						.setNumber((BigDecimal) WaiterFactory.getSession()
								.getContext().getTopic("USER_ID"));
					delta.getNewRecord(i).getField("OPR_CODE")
						.setString((String) WaiterFactory.getSession()
								.getContext().getTopic("USER_CODE"));
					delta.getNewRecord(i).getField("OPR_NAME")
						.setString((String) WaiterFactory.getSession()
								.getContext().getTopic("USER_NAME"));
					delta.getNewRecord(i).getField("UPD_TIME").setTimestamp(now);
					
					// process sync design
					if (isOffline) {
						// ownerId here holds a SHOP_ID. A new serial is fetched only when the shop
						// differs from the previous stamped record, so shops 7, 7, 9, 7 cause
						// three fetches and the first two records share one serial.
						if (ownerId == null
								|| delta.getNewRecord(i).getField("SHOP_ID").getNumber()
								.compareTo(ownerId) != 0) {
							ownerId = delta.getNewRecord(i).getField("SHOP_ID").getNumber();
							synSn = (BigDecimal)
								refNumHome.fetch("SHOP_WTHR_SYN_SN", ownerId, 1);
						}
						
						delta.getNewRecord(i).getField("SYN_SN").setNumber(synSn);
					}
				}
			}
			
			// Writes every added, modified and deleted record of the delta to SHOP_WTHR on the
			// transaction's connection.
			ResolveHelper helper = new ResolveHelper();
			
			helper.db = TxUnit.getConnection();
			helper.table = "SHOP_WTHR";
			helper.option = 1;
			
			helper.save(delta);
			
			// The caller receives a copy of the delta as it stands after stamping and saving.
			DeltaRecordSet rd = new DeltaRecordSet();
			
			RecordSetHelper.saveToDeltaRecordSet(delta, rd);
			
			resultHolder.value = rd;
			
			// audit delete
			SysUnitOwnerHome ownerHome =
				WaiterFactory.getWaiter(SysUnitOwnerHome.class);
			SysAuditHome auditHome =
				WaiterFactory.getWaiter(SysAuditHome.class);
			
			// Deletions are audited only after the save has succeeded, each one with the shop's
			// number under the session owner and the record's REG_DATE.
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 3) {
					String no =
							ownerHome.getNumber(
									delta.getNewRecord(i).getField("SHOP_ID").getNumber(),
									(BigDecimal) WaiterFactory.getSession()
										.getContext().getTopic("OWNER_ID"));
					
					auditHome.audit(
						null,
						"SHOP_WEATHER_DELETE",
						new Object[] {no, delta.getNewRecord(i).getField("REG_DATE").getDate()});
				}
			}
			
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			// Marks the transaction for rollback, so records already written by the save in this
			// call do not persist.
			TxUnit.setRollback();
			
			return false;
		}
	}

	/**
	 * caller is a HashMap with SHOP_ID, REG_DATE, WTHR_TYPE, HIGH_TPR and LOW_TPR. The permission
	 * is validated against that specific shop, unlike flush, which validates against
	 * Global.UNKNOWN_ID.
	 */
	public boolean register(Object caller,
			VariantHolder<String> errorHolder) throws RemoteException {
		try {
			HashMap param = (HashMap) caller;
			BigDecimal shopId =
				(BigDecimal) param.get("SHOP_ID");
			Date regDate =
				(Date) param.get("REG_DATE");
			String wthrType =
				(String) param.get("WTHR_TYPE");
			BigDecimal highTpr =
				(BigDecimal) param.get("HIGH_TPR");
			BigDecimal lowTpr =
				(BigDecimal) param.get("LOW_TPR");
			BigDecimal userId = 
					(BigDecimal) WaiterFactory.getSession()
						.getContext().getTopic("USER_ID");
			SysInformationHome infoHome =
				WaiterFactory.getWaiter(SysInformationHome.class);
			Date now = infoHome.now();
			SysUserPaHome paHome = 
					WaiterFactory.getWaiter(SysUserPaHome.class);
			
			if (!paHome.validate(
					null,
					"SHOP_WEATHER_REGISTER",
					shopId,
					errorHolder)) {
				throw new Exception(errorHolder.value);
			}
			
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			ns.prepare(
					"UPDATE SHOP_WTHR SET" +
					" WTHR_TYPE = :WTHR_TYPE," +
					" HIGH_TPR = :HIGH_TPR," +
					" LOW_TPR = :LOW_TPR," +
					" OPR_ID = :OPR_ID," +
					" UPD_TIME = :UPD_TIME" +
					" WHERE" +
					" SHOP_ID = :SHOP_ID" +
					" AND REG_DATE = :REG_DATE");
			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setDate("REG_DATE", new java.sql.Date(regDate.getTime()));
			ns.setString("WTHR_TYPE", wthrType);
			ns.setBigDecimal("HIGH_TPR", highTpr);
			ns.setBigDecimal("LOW_TPR", lowTpr);
			ns.setBigDecimal("OPR_ID", userId);
			ns.setTimestamp("UPD_TIME", new Timestamp(now.getTime()));
			
			// Upsert: the update runs first, and only when it touches no row is the record
			// inserted.
			int rowCount = ns.executeUpdate();
			
			if (rowCount == 0) {
				// The insert leaves SYN_SN out; in offline mode it is set by the separate update
				// below.
				ns.prepare(
						"INSERT INTO SHOP_WTHR (" +
						"SHOP_ID," +
						" REG_DATE," +
						" WTHR_TYPE," +
						" HIGH_TPR," +
						" LOW_TPR," +
						" OPR_ID," +
						" UPD_TIME)" +
						" VALUES(" +
						":SHOP_ID," +
						" :REG_DATE," +
						" :WTHR_TYPE," +
						" :HIGH_TPR," +
						" :LOW_TPR," +
						" :OPR_ID," +
						" :UPD_TIME)");
				ns.setBigDecimal("SHOP_ID", shopId);
				ns.setDate("REG_DATE", new java.sql.Date(regDate.getTime()));
				ns.setString("WTHR_TYPE", wthrType);
				ns.setBigDecimal("HIGH_TPR", highTpr);
				ns.setBigDecimal("LOW_TPR", lowTpr);
				ns.setBigDecimal("OPR_ID", userId);
				ns.setTimestamp("UPD_TIME", new Timestamp(now.getTime()));
				
				ns.executeUpdate();
			}
			
			// process sync design
			SysParameterHome paraHome =
				WaiterFactory.getWaiter(SysParameterHome.class);
			
			// Runs after either branch, so new and existing rows alike get a freshly fetched
			// serial on every registration.
			if (BoolStr.getBoolean(paraHome.getValue("OFFLINE"))) {
				SysRefNumberHome refNumHome =
					WaiterFactory.getWaiter(SysRefNumberHome.class);
				
				ns.prepare(
						"UPDATE SHOP_WTHR SET" +
						" SYN_SN = :SYN_SN" +
						" WHERE SHOP_ID = :SHOP_ID AND REG_DATE = :REG_DATE");
				ns.setBigDecimal(
						"SYN_SN", (BigDecimal)
								refNumHome.fetch("SHOP_WTHR_SYN_SN", shopId, 1));
				ns.setBigDecimal("SHOP_ID", shopId);
				ns.setDate("REG_DATE", new java.sql.Date(regDate.getTime()));
				
				ns.executeUpdate();
			}
			
			ns.close();
				
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			TxUnit.setRollback();
			
			return false;
		}
	}
} // ~ ShopWeatherWaiter
