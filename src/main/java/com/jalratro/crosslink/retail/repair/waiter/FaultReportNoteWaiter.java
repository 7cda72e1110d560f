/*
 * Reads and writes fault report notes in the FRN table, each keyed by an Object[] of {shop id,
 * note number}. All reads share one joined SELECT, and inserts, updates and deletes go through
 * ResolveHelper on the transaction connection from TxUnit. A note's PROGRESS moves from PG to CN
 * through confirm, from CN to SM through submit, and from CN back to PG through redo; modify is
 * accepted only at PG and remove only at PG or CN. add and modify can move a note forward by
 * calling confirm and submit through the waiter factory, then copy the re-read row back into the
 * returned delta. Write methods report failure by filling error, flagging rollback and returning
 * false.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.FaultReportNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FaultReportNoteWaiter implements FaultReportNoteHome {

	/**
	 * All joins are left outer, so a note row is still returned when its unit, shop, product
	 * class, personnel or trouble type row is missing; those columns then come back null. The shop
	 * number and the operator and submitter numbers come from the owner tables matched on
	 * A.UNIT_ID, so they are the numbers as seen inside the note's own unit. Every caller appends
	 * its own WHERE clause to this text.
	 */
	private static final String FAULT_REPORT_NOTE_BASE_QUERY = 
			"SELECT " +
			"A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM,D.UNIT_NAME AS SHOP_NAME, " +
			"A.FRN_NUM,A.DOC_DATE,A.UNIT_ID,B.UNIT_CODE,B.UNIT_NAME, " +
			"A.PROD_CLS_ID,E.PROD_NAME,E.PROD_CLS_CODE, " +
			"A.TRBL_TYPE, A.TRBL_DESC,J.TRBL_NAME, " + // Trouble
			"A.OPR_ID,F.FULL_NAME AS OPR_NAME,G.PRSNL_NUM AS OPR_NUM, " +
			"A.OP_TIME, " +
			"A.SMTR_ID,H.FULL_NAME AS SMTR_NAME,L.PRSNL_NUM AS SMTR_NUM," +
			"A.SMT_TIME, " +  // Submit_Time
			"A.EFFECTIVE, A.PROGRESS, A.REMARKS " +
			"FROM ((((((((" +
			" (FRN A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID=B.UNIT_ID))" +
			" LEFT OUTER JOIN SYS_UNIT_OWNER C ON (C.OWNER_ID=A.UNIT_ID AND A.SHOP_ID=C.UNIT_ID))" +
			" LEFT OUTER JOIN SYS_UNIT D ON(D.UNIT_ID=A.SHOP_ID))" +
			" LEFT OUTER JOIN PROD_CLS E ON (E.PROD_CLS_ID=A.PROD_CLS_ID))" +
			" LEFT OUTER JOIN SYS_PRSNL F ON (F.PRSNL_ID=A.OPR_ID))" +
			" LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (G.OWNER_ID=A.UNIT_ID AND A.OPR_ID=G.PRSNL_ID))" +
			" LEFT OUTER JOIN SYS_PRSNL H ON (H.PRSNL_ID=A.SMTR_ID))" +
			" LEFT OUTER JOIN SYS_PRSNL_OWNER L ON (L.OWNER_ID=A.UNIT_ID AND A.SMTR_ID=L.PRSNL_ID))" +
			" LEFT OUTER JOIN TRBL_TYPE J ON (J.TRBL_TYPE=A.TRBL_TYPE))";

	/**
	 * Loads the column layout of the base query with no rows, because WHERE 1 = 2 never matches. A
	 * null holder value is first replaced by a new TransientRecordSet, so rs is never null below.
	 * Failures are formatted into error and return false instead of being thrown.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			if (recordSet.value == null) {
				recordSet.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) recordSet.value;
			final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			if (rs != null) {
				ns.prepare(
						FAULT_REPORT_NOTE_BASE_QUERY +

						" WHERE 1 = 2"
						);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			}
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	/**
	 * recordSet may be null; the method then only checks that the note exists by stepping the
	 * result set once. Unlike the write methods, it rethrows every exception as RemoteException
	 * rather than returning false.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			final BigDecimal	shopId = (BigDecimal) ((Object[]) key)[0];
			final String	frnNum = (String) ((Object[]) key)[1];
			if ((recordSet != null) && (recordSet.value == null)) {
				recordSet.value = new TransientRecordSet();
			}
			RecordSet			rs = (RecordSet) (recordSet != null ? recordSet.value : null);
			final NamedStatement	ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(
					FAULT_REPORT_NOTE_BASE_QUERY +

					" WHERE A.SHOP_ID = :SHOP_ID AND A.FRN_NUM = :FRN_NUM");
			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("FRN_NUM", frnNum);
			final ResultSet	rst = ns.executeQuery();
			final boolean	foundIt;
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rst, rs);
				// When the rows are loaded into a record set, found means at least one row was
				// loaded; the shop id and note number together select at most the one note.
				foundIt = rs.recordCount() > 0;
			} else {
				foundIt = rst.next();
			}
			// A missing note fills error with the document-does-not-exist sentence, formatted with
			// the FRN caption and the note number, and returns false.
			if (!foundIt) {
				error.value = MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("FRN"),
						frnNum);
			}
			return foundIt;
		} catch (final Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists notes of the session's owner unit that match the caller's condition, narrowed by the
	 * user's shop privilege and starting date. rs is the caller's holder value and must already be
	 * a record set, since it is never created here.
	 */
	@Override
	public boolean list(Object condition, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		RecordSet			rs = (RecordSet) recordSet.value;
		// Maps result column names, which the caller's condition may use, to the joined
		// expressions they come from. A condition on SHOP_NUM, for example, is applied to
		// C.UNIT_NUM.
		final HashMap<String, String>	targetField = new HashMap<String, String>();
		targetField.put("SHOP_ID", "A.SHOP_ID");
		targetField.put("SHOP_NUM", "C.UNIT_NUM");
		targetField.put("SHOP_NAME", "D.UNIT_NAME");
		targetField.put("FRN_NUM", "A.FRN_NUM");
		targetField.put("DOC_DATE", "A.DOC_DATE");
		targetField.put("UNIT_ID", "A.UNIT_ID");
		targetField.put("UNIT_CODE", "B.UNIT_CODE");
		targetField.put("UNIT_NAME", "B.UNIT_NAME");
		targetField.put("PROD_CLS_ID", "A.PROD_CLS_ID");
		targetField.put("PROD_NAME", "E.PROD_NAME");
		targetField.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
		targetField.put("TRBL_TYPE", "A.TRBL_TYPE");
		targetField.put("TRBL_DESC", "A.TRBL_DESC");
		targetField.put("TRBL_NAME", "J.TRBL_NAME");
		targetField.put("OPR_ID", "A.OPR_ID");
		targetField.put("OPR_NAME", "F.FULL_NAME");
		targetField.put("OPR_NUM", "G.PRSNL_NUM");
		targetField.put("OP_TIME", "A.OP_TIME");
		targetField.put("SMTR_ID", "A.SMTR_ID");
		targetField.put("SMTR_NAME", "H.FULL_NAME");
		targetField.put("SMTR_NUM", "L.PRSNL_NUM");
		targetField.put("SMT_TIME", "A.SMT_TIME");
		targetField.put("EFFECTIVE", "A.EFFECTIVE");
		targetField.put("PROGRESS", "A.PROGRESS");
		targetField.put("REMARKS", "A.REMARKS");
		// optionSql starts non-empty, so the length checks below always add " AND " before each
		// further restriction.
		StringBuffer		optionSql = new StringBuffer(
				"A.UNIT_ID = :UNIT_ID");

		try {
			AttributeJudger.checkEnabled("RETAIL.REPAIR");
			VariantHolder<Boolean> allPrivilege = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> shopId = new VariantHolder<BigDecimal[]>();
			SysUserPaHome userPrivilege = WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// examine reports whether the user may view all shops, and if not, which shop ids they
			// may view.
			if(!userPrivilege.examine(null,"FAULT_REPORT_NOTE_VIEW",allPrivilege,shopId,error)){
				throw new Exception(error.value);
			}
			if(!allPrivilege.value){
				BigDecimal[] shopIds = shopId.value;
				if(optionSql.length() > 0) {
					optionSql.append(" AND ");
				}
				// The shop ids are written into the SQL as number literals. For ids 3 and 7 this
				// appends " AND (A.SHOP_ID IN (3,7))".
				optionSql.append("(A.SHOP_ID IN (");
				for(int i = 0; i < shopIds.length; i ++) {
					if(i > 0) {
						optionSql.append(",");
					}
					optionSql.append(shopIds[i]);
				}
				optionSql.append("))");
			}
			VariantHolder<Date>	startingDate = new VariantHolder<Date>();
			if (!userPrivilege.getStartingDate(null,startingDate,error)) {
				throw new Exception(error.value);
			}
			if (startingDate.value != null) {
				if (optionSql.length() > 0) {
					optionSql.append(" AND ");
				}
				// The starting date is formatted as yyyyMMdd and wrapped in the $STRTODATE$
				// marker, which composeSql or the statement layer must resolve. Documents dated
				// before the starting date are excluded.
				optionSql.append(
						"(A.DOC_DATE >= $STRTODATE$('" +
								new SimpleDateFormat("yyyyMMdd").format(startingDate.value) +
								"'))");
			}
			final NamedStatement	ns = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(
					ns,
					FAULT_REPORT_NOTE_BASE_QUERY,
					optionSql.toString(),
					"",
					"",
					"FRN_NUM",
					condition,
					targetField);
			// UNIT_ID is bound only after composeSql has built the statement that holds the
			// :UNIT_ID parameter. The value is the session's OWNER_ID topic.
			ns.setBigDecimal("UNIT_ID",
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	/**
	 * Inserts exactly one new record (delta state 1). The steps run in order: check the add
	 * privilege for the record's shop, settle the note number, stamp operator fields, save at
	 * progress PG, and then, if the client asked for CN or SM, advance the note.
	 */
	@Override
	public boolean add(Object keyIn, Object deltaRecordSet,
			VariantHolder<Object> keyOut, VariantHolder<Object> deltaSaved,
			VariantHolder<String> error) throws RemoteException {
		try {
			DeltaRecordSet deltaSave = (DeltaRecordSet) deltaRecordSet;
			Record record = deltaSave.getNewRecord(0);
			// Assert
			if(deltaSave.recordCount() != 1 ||
					deltaSave.getState(0) != 1) {
				// Any other delta shape, such as two records or a modified record, is rejected and
				// the transaction is rolled back.
				throw new IllegalArgumentException();
			}
			//getShopId
			BigDecimal shopId = record.getField("SHOP_ID").getNumber();
			//Auxiliary Validate
			SysUserPaHome validater =
					WaiterFactory
							.getWaiter(SysUserPaHome.class);
			if (!validater
					.validate(null,
							"FAULT_REPORT_NOTE_ADD", shopId,
							error)) {
				throw new Exception(error.value);
			}
			// Take the given note number or fetch a new one
			String frnNum = null;
			// A caller-supplied note number in keyIn[1] is used as given. Otherwise the next
			// FRN_NUM number for this shop is fetched from the reference-number service.
			if (keyIn != null && ((Object[]) keyIn)[1] != null) {
				frnNum = (String) ((Object[]) keyIn)[1];
			} else {
				SysRefNumberHome	referenceNumber =
						WaiterFactory.getWaiter(SysRefNumberHome.class);
				frnNum = (String) referenceNumber.fetch("FRN_NUM", shopId,
						1);
			}
			// keyOut is set before the save so that confirm and submit below can address the new
			// row.
			keyOut.value = new Object[]{shopId, frnNum};
			//Operate Time Initialing
			final Date operateTime =
					WaiterFactory.getWaiter(SysInformationHome.class)
							.now();
			// DOC_DATE falls back to the server's current time only when the client left it empty.
			// The operator fields and OP_TIME are always overwritten from the session.
			if(record.getField("DOC_DATE").isNull()) {
				record.getField("DOC_DATE").setDate(operateTime);
			}

			record.getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().
					getContext().getTopic("USER_ID"));
			record.getField("OPR_NUM").setString((String)WaiterFactory.getSession().
					getContext().getTopic("USER_NUMBER"));
			record.getField("OPR_NAME").setString((String)WaiterFactory.getSession().
					getContext().getTopic("USER_NAME"));
			record.getField("OP_TIME").setTimestamp(operateTime);
			//Save
			String	progress = deltaSave.getNewRecord(0).getField("PROGRESS").getString();
			record.getField("EFFECTIVE").setString("F");
			record.getField("PROGRESS").setString("PG");
			final ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "FRN";
			resolve.option = 1;
			final HashMap<String, Object> foreignKey = new HashMap<String, Object>();
			foreignKey.put("SHOP_ID", shopId);
			foreignKey.put("FRN_NUM", frnNum);
			resolve.foreignKeyValues = foreignKey;
			// The submitter fields are left out of the insert; only submit writes them.
			resolve.omitFields = new String[] { "SMTR_ID", "SMT_TIME", };
			resolve.save(deltaSave);
			// A null requested PROGRESS throws a NullPointerException here, which is caught,
			// formatted into error and rolls back the insert.
			if (progress.equals("CN") || progress.equals("SM")) {
				VariantHolder<Object> deltaRecordSetHolder = new VariantHolder<Object>();
				deltaRecordSetHolder.value = new RecordSet();
				// confirm needs the row at PG and submit needs it at CN, so SM is reached only by
				// running confirm first. The holder is passed to both so that the last call
				// re-reads the updated row into it.
				FaultReportNoteHome referenced = WaiterFactory.getWaiter(FaultReportNoteHome.class);
				if (!referenced.confirm(keyOut.value, deltaRecordSetHolder, error)) {
					throw new Exception(error.value);
				}
				if (progress.equals("SM")) {
					if (!referenced.submit(keyOut.value, deltaRecordSetHolder, error)) {
						throw new Exception(error.value);
					}
				}
				// Copies the re-read row over the new record, so the returned delta carries the
				// database's progress, effective flag and submitter fields.
				deltaSave.getNewRecord(0).copyFrom(((RecordSet)deltaRecordSetHolder.value).getRecord(0), null);
			}
			deltaSaved.value = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(deltaSave, (DeltaRecordSet)deltaSaved.value);
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
			// Flagging rollback undoes the insert when a later step, such as confirm or submit,
			// fails.
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Updates one modified record (delta state 2) and can also rename its key. The privilege check
	 * uses the shop in the incoming key, while all later steps use the outgoing key.
	 */
	@Override
	public boolean modify(Object keyIn, Object deltaRecordSet,
			VariantHolder<Object> keyOut, VariantHolder<Object> deltaSaved,
			VariantHolder<String> error) throws RemoteException {
		try {
			final BigDecimal	shopId = (BigDecimal) ((Object[]) keyIn)[0];
			final DeltaRecordSet	deltaSave = (DeltaRecordSet) deltaRecordSet;
			final Record	record = deltaSave.getNewRecord(0);
			if ((deltaSave.recordCount() != 1) ||
					(deltaSave.getState(0) != 2)) {
				throw new IllegalArgumentException();
			}
			final SysUserPaHome validater=WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!validater.validate(null,"FAULT_REPORT_NOTE_MODIFY", shopId, error)) {
				throw new Exception(error.value);
			}
			final ResolveHelper	resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			// A null keyOut keeps the key unchanged. A keyOut that differs in shop or note number
			// renames the row through changeKey before the guard update runs, so the guard checks
			// the renamed row.
			if (keyOut.value == null) {
				keyOut.value = keyIn;
			} else {
				final BigDecimal	_shopId = (BigDecimal) ((Object[]) keyOut.value)[0];
				final String	_noteNum = (String) ((Object[]) keyOut.value)[1];
				// Shop ids are compared with compareTo, so 5 and 5.00 count as the same shop.
				if (((BigDecimal) ((Object[]) keyIn)[0])
						.compareTo(_shopId) != 0
						|| !((String) ((Object[]) keyIn)[1])
						.equals(_noteNum)) {
					resolve.table = "FRN";
					resolve.changeKey(keyIn, keyOut.value);
				}
			}
			final BigDecimal shopIdOut = (BigDecimal) ((Object[]) keyOut.value)[0];
			final String noteNumOut = (String) ((Object[]) keyOut.value)[1];
			final BigDecimal unitId=record.getField("UNIT_ID").getNumber();
			// The record must belong to the session's owner unit; any other unit is rejected as an
			// illegal argument and rolled back.
			if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			final NamedStatement	ns = new NamedStatement(TxUnit.getConnection());
			// This update changes nothing and serves as a guard: it affects exactly one row only
			// when the note exists at progress PG. Otherwise modify fails with the
			// cannot-be-modified message.
			ns.prepare("UPDATE FRN SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND FRN_NUM = :FRN_NUM AND PROGRESS = :PROGRESS");
			ns.setBigDecimal("SHOP_ID", shopIdOut);
			ns.setString("FRN_NUM", noteNumOut);
			ns.setString("PROGRESS", "PG");
			if (ns.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("FRN"),
						noteNumOut));
			}
			Date operateTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
			if(record.getField("DOC_DATE").isNull()) {
				record.getField("DOC_DATE").setDate(operateTime);
			}

			record.getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().
					getContext().getTopic("USER_ID"));
			record.getField("OPR_NUM").setString((String)WaiterFactory.getSession().
					getContext().getTopic("USER_NUMBER"));
			record.getField("OPR_NAME").setString((String)WaiterFactory.getSession().
					getContext().getTopic("USER_NAME"));
			record.getField("OP_TIME").setTimestamp(operateTime);
			resolve.table = "FRN";
			resolve.option = 1;
			HashMap<String, Object> foreignKey = new HashMap<String, Object>();
			foreignKey.put("SHOP_ID", shopIdOut);
			foreignKey.put("FRN_NUM", noteNumOut);
			resolve.foreignKeyValues = foreignKey;
			// EFFECTIVE and PROGRESS are left out of the update, so a modify never changes status
			// directly; status moves only through the confirm and submit calls below.
			resolve.omitFields = new String[] { "SMTR_ID", "SMT_TIME","EFFECTIVE","PROGRESS" };
			resolve.save(deltaSave);
			// PROGRESS still holds the client's requested value, because it was omitted from the
			// save and never overwritten here.
			String progress = deltaSave.getNewRecord(0).getField("PROGRESS").getString();
			if (progress.equals("CN") || progress.equals("SM")) {
				VariantHolder<Object> deltaRecordSetHolder = new VariantHolder<Object>();
				deltaRecordSetHolder.value = new RecordSet();
				FaultReportNoteHome referenced = WaiterFactory.getWaiter(FaultReportNoteHome.class);
				if (!referenced.confirm(keyOut.value, deltaRecordSetHolder, error)) {
					throw new Exception(error.value);
				}
				if (progress.equals("SM")) {
					if (!referenced.submit(keyOut.value, deltaRecordSetHolder, error)) {
						throw new Exception(error.value);
					}
				}
				((DeltaRecordSet)deltaRecordSet).getNewRecord(0).copyFrom(((RecordSet)deltaRecordSetHolder.value).getRecord(0), null);
			}
			deltaSaved.value = new DeltaRecordSet();
			RecordSetHelper.saveToDeltaRecordSet(deltaSave, (DeltaRecordSet)deltaSaved.value);
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Deletes a note that is at PG or CN, after a privilege check, a status guard and an
	 * owner-unit check, and then writes an audit entry.
	 */
	@Override
	public boolean remove(Object key, VariantHolder<String> error)
			throws RemoteException {
		try {
			final BigDecimal	shopId = (BigDecimal) ((Object[]) key)[0];
			final String	noteNum = (String) ((Object[]) key)[1];
			//Auxiliary Validate
			SysUserPaHome validater =
					WaiterFactory
							.getWaiter(SysUserPaHome.class);
			if (!validater.validate(null, "FAULT_REPORT_NOTE_DELETE", shopId,
					error)) {
				throw new Exception(error.value);
			}
			NamedStatement	ns = new NamedStatement(TxUnit.getConnection());
			// This update also changes nothing; exactly one affected row proves the note exists at
			// PG or CN. A submitted note (SM) cannot be deleted.
			ns.prepare(
					"UPDATE FRN SET PROGRESS = PROGRESS " +
							" WHERE SHOP_ID = :SHOP_ID AND FRN_NUM = :FRN_NUM " +
							" AND PROGRESS IN (:PROG_1, :PROG_2)");
			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("FRN_NUM", noteNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN"); //Progress Confirmed
			if (ns.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("FRN"),
						noteNum));
			}
			// The same statement object is prepared again, to read the note's unit for the
			// ownership check.
			ns.prepare("SELECT UNIT_ID FROM FRN "
					+ "WHERE SHOP_ID = :SHOP_ID AND FRN_NUM = :FRN_NUM");
			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("FRN_NUM", noteNum);
			ResultSet rs = ns.executeQuery();
			BigDecimal unitId = null;
			if(rs.next()) unitId = rs.getBigDecimal("UNIT_ID");
			// A missing row leaves unitId null, which never equals the owner topic, so the delete
			// is rejected.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}
			final ResolveHelper	resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "FRN";
			resolve.removeByKey(key);
			// The audit records the shop's number within the owner unit, together with the note
			// number, rather than the internal shop id.
			final String numOut = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(shopId, (BigDecimal)WaiterFactory.getSession().
					getContext().getTopic("OWNER_ID"));
			final Object[] changes = new Object[] {numOut,noteNum};
			final SysAuditHome sysAuditHome=WaiterFactory.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null,"FAULT_REPORT_NOTE_DELETE", changes);
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Moves a note from PG to CN. The status update runs before the privilege check, and a failed
	 * check flags rollback, which undoes the update. When recordSet is given, the result of
	 * re-reading the note is returned; a failed read returns false without flagging rollback.
	 */
	@Override
	public boolean confirm(Object key, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			final BigDecimal	shopId = (BigDecimal) ((Object[]) key)[0];
			final String	noteNum = (String) ((Object[]) key)[1];
			final NamedStatement	ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE FRN SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND FRN_NUM = :FRN_NUM AND PROGRESS = :PROGRESS");
			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("FRN_NUM", noteNum);
			ns.setString("PROGRESS", "PG");
			ns.setString("NEW_PROGRESS", "CN");
			// Zero affected rows means the note is missing or not at PG, which is reported as the
			// cannot-be-confirmed message.
			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("FRN"),
						noteNum));
			}
			final SysUserPaHome validater=WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!validater.validate(null,"FAULT_REPORT_NOTE_CONFIRM", shopId, error)) {
				throw new Exception(error.value);
			}
			if (recordSet != null) {
				return WaiterFactory.getWaiter(FaultReportNoteHome.class).get(key, recordSet, error);
			}
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Moves a confirmed note from CN back to PG, following the same steps as confirm: status
	 * update first, then the privilege check, then an optional re-read.
	 */
	@Override
	public boolean redo(Object key, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			final BigDecimal	shopId = (BigDecimal) ((Object[]) key)[0];
			final String	noteNum = (String) ((Object[]) key)[1];
			final NamedStatement	ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE FRN SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND FRN_NUM = :FRN_NUM AND PROGRESS = :PROGRESS");
			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("FRN_NUM", noteNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("NEW_PROGRESS", "PG");
			if (ns.executeUpdate() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("FRN"),
						noteNum));
			}
			//Validate
			final SysUserPaHome validater=WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!validater.validate(null,"FAULT_REPORT_NOTE_REDO", shopId, error)) {
				throw new Exception(error.value);
			}
			if (recordSet != null) {
				return WaiterFactory.getWaiter(FaultReportNoteHome.class).get(key, recordSet, error);
			}
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
		}
		return false;
	}
	/**
	 * Moves a note from CN to SM, marks it effective (T) and stamps the session user and the
	 * server time as submitter. The privilege check runs after the update, so a failed check rolls
	 * the submission back. An audit entry is then written, and the note is re-read when recordSet
	 * is given.
	 */
	@Override
	public boolean submit(Object key, VariantHolder<Object> recordSet,
			VariantHolder<String> error) throws RemoteException {
		try {
			final BigDecimal	shopId = (BigDecimal) ((Object[]) key)[0];
			final String	noteNum = (String) ((Object[]) key)[1];
			final Date opTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
			final NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare("UPDATE FRN SET PROGRESS = :NEW_PROGRESS" +
					", EFFECTIVE = :NEW_EFFECTIVE, SMTR_ID = :SMTR_ID" +
					", SMT_TIME = :SMT_TIME" +
					" WHERE SHOP_ID = :SHOP_ID AND FRN_NUM = :FRN_NUM AND PROGRESS = :PROGRESS");
			ns.setBigDecimal("SHOP_ID", shopId);
			ns.setString("FRN_NUM", noteNum);
			ns.setString("PROGRESS", "CN");
			ns.setString("NEW_PROGRESS", "SM");
			ns.setString("NEW_EFFECTIVE", "T");
			ns.setBigDecimal("SMTR_ID", (BigDecimal)WaiterFactory.getSession().
					getContext().getTopic("USER_ID"));
			// The server's time is converted to a Timestamp through its millisecond value, so
			// SMT_TIME keeps sub-second precision where the column stores it.
			ns.setTimestamp("SMT_TIME", new Timestamp(opTime.getTime()));
			// Zero affected rows means the note is missing or not at CN. That case is raised as an
			// IllogicException, which is caught below like any other failure.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUBMITTED"),
								DataModel.getDefault().getCaption("FRN"),
								noteNum
						)
				);
			}
			ns.close();
			final SysUserPaHome validater=WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!validater.validate(null,"FAULT_REPORT_NOTE_SUBMIT", shopId, error)) {
				throw new Exception(error.value);
			}
			final String numOut = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(shopId, (BigDecimal)WaiterFactory.getSession().
					getContext().getTopic("OWNER_ID"));
			final Object[] changes = new Object[] {numOut,noteNum};
			final SysAuditHome sysAuditHome=WaiterFactory.getWaiter(SysAuditHome.class);
			sysAuditHome.audit(null,"FAULT_REPORT_NOTE_SUBMIT", changes);
			if (recordSet != null) {
				return WaiterFactory.getWaiter(FaultReportNoteHome.class).get(key, recordSet, error);
			}
			return true;
		} catch (final Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
		}
		return false;
	}
}
