/*
 * Serves one kind of document kept as an HRP head row with HRP_RCV and HRP_PAY item rows. Clients
 * always exchange it as a three-element record-set array in head, RCV, PAY order. getStructure,
 * get and list read it; add and modify write the head and items through ResolveHelper and copy the
 * item aggregates back into the head totals. The workflow methods move PROGRESS between PG, CN, CK
 * and PS and toggle SUSPENDED and CANCELLED. Each does this with one guarded UPDATE whose WHERE
 * clause names the allowed prior state, so a zero row count means the step is refused. Every
 * writer checks the session unit and a permission first. On any exception it reports through
 * message, marks the transaction for rollback and returns false.
 */
package com.jalratro.crosslink.finance.cashbook.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountRpBillHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CashAccountRpBillWaiter implements CashAccountRpBillHome {
	// Head DataSet SQL
	private static final String headSql = "SELECT " //
	        + "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " //
	        + "A.HRP_NUM, A.DOC_DATE, A.FSCL_DATE, A.CF_CODE, " //
	        + "A.HA_ID, A.CURR_ID, C.HA_NUM, A.TTL_RCV_VAL, A.TTL_PAY_VAL," //
	        + "A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, " //
	        + "A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " //
	        + "A.ACCK_ID, H.PRSNL_NUM AS ACCK_NUM, I.FULL_NAME AS ACCK_NAME, A.POST_TIME, " //
	        + "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " //
	        + "FROM " //
	        + "((((((((HRP A" //
	        + " INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID))" //
	        + " LEFT OUTER JOIN HA C ON (A.HA_ID = C.HA_ID AND A.UNIT_ID = C.UNIT_ID))" //
	        + " LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID))" //
	        + " LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID))" //
	        + " LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID))" //
	        + " LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID))" //
	        + " LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID))" //
	        + " LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) ";
	// RCV DataSet SQL
	private static final String rcvItemSql = "SELECT " //
	        + "CS_RCV_ITEM, LINE_NUM, RCV_VAL, REMARKS " //
	        + "FROM HRP_RCV ";
	// PAY DataSet SQL
	private static final String payItemSql = "SELECT " //
	        + "CS_PAY_ITEM, LINE_NUM, PAY_VAL, REMARKS " //
	        + "FROM HRP_PAY ";

	/**
	 * Loads only column layouts into the three sets. A caller may pass its own array and leave any
	 * slot null to skip that set; a null value gets three fresh transient sets.
	 */
	public boolean getStructure(VariantHolder<Object> dataSet, VariantHolder<String> message) throws RemoteException {
		try {
			if (dataSet.value == null) {
				dataSet.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
				        new TransientRecordSet() };
			}
			RecordSet headDs = ((RecordSet[]) dataSet.value)[0];
			RecordSet rcvDs = ((RecordSet[]) dataSet.value)[1];
			RecordSet payDs = ((RecordSet[]) dataSet.value)[2];

			// One statement is reused for all three queries; each prepare replaces the previous
			// SQL.
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			if (headDs != null) {
				// 1 = 2 matches no row, so loadFromResultSet receives the result columns with no
				// data.
				String sql = new StringBuffer(headSql).append(" WHERE 1 = 2").toString();

				stat.prepare(sql);
				RecordSetHelper.loadFromResultSet(stat.executeQuery(), headDs);
			}

			if (rcvDs != null) {
				String sql = new StringBuffer(rcvItemSql).append(" WHERE 1 = 2").toString();

				stat.prepare(sql);
				RecordSetHelper.loadFromResultSet(stat.executeQuery(), rcvDs);
			}

			if (payDs != null) {
				String sql = new StringBuffer(payItemSql).append(" WHERE 1 = 2").toString();

				stat.prepare(sql);
				RecordSetHelper.loadFromResultSet(stat.executeQuery(), payDs);
			}

			return true;
		} catch (Exception e) {
			// Failures do not propagate: the text goes into message and the method returns false.
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * key is an Object[] of {unit id as BigDecimal, HRP_NUM string}. dataSet may be null, in which
	 * case the call only tests whether the head exists.
	 */
	public boolean get(Object key, VariantHolder<Object> dataSet, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String hrpNum = (String) ((Object[]) key)[1];

			if (dataSet != null) {
				if (dataSet.value == null) {
					dataSet.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					        new TransientRecordSet() };
				}
			}

			// With a null dataSet all three sets are null, so only the head query below runs and
			// both item queries are skipped.
			RecordSet headDs = (dataSet != null) ? ((RecordSet[]) dataSet.value)[0] : (RecordSet) null;
			RecordSet rcvDs = (dataSet != null) ? ((RecordSet[]) dataSet.value)[1] : (RecordSet) null;
			RecordSet payDs = (dataSet != null) ? ((RecordSet[]) dataSet.value)[2] : (RecordSet) null;

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			String sql = new StringBuffer(headSql) //
			        .append("WHERE A.UNIT_ID = :UNIT_ID AND A.HRP_NUM = :HRP_NUM") //
			        .toString();

			stat.prepare(sql);
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);

			boolean success;
			// The head query always runs because success depends on it, even when no head set was
			// requested.
			ResultSet rs = stat.executeQuery();

			if (headDs != null) {
				RecordSetHelper.loadFromResultSet(rs, headDs);
				success = headDs.recordCount() > 0;
			} else {
				// Without a head set, existence is just whether the result has a first row.
				success = rs.next();
			}

			// Items are loaded even when the head was not found; they then come back empty.
			if (rcvDs != null) {
				sql = new StringBuffer(rcvItemSql)
				        .append("WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM")
				        .toString();

				stat.prepare(sql);
				stat.setBigDecimal("UNIT_ID", unitId);
				stat.setString("HRP_NUM", hrpNum);
				RecordSetHelper.loadFromResultSet(stat.executeQuery(), rcvDs);
			}

			if (payDs != null) {
				sql = new StringBuffer(payItemSql)
				        .append("WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM")
				        .toString();

				stat.prepare(sql);
				stat.setBigDecimal("UNIT_ID", unitId);
				stat.setString("HRP_NUM", hrpNum);
				RecordSetHelper.loadFromResultSet(stat.executeQuery(), payDs);
			}

			// A missing document is reported through message and a false return, not an exception.
			if (!success) {
				message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
				        DataModel.getDefault().getCaption("HRP"), hrpNum);
			}

			return success;
		} catch (Exception e) {
			// Unlike the other methods, unexpected errors here are rethrown as RemoteException
			// instead of returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists heads of the session unit filtered by the caller's condition. dataSet.value is cast to
	 * a single RecordSet here, not the three-element array used by get.
	 */
	public boolean list(Object condition, VariantHolder<Object> dataSet, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Runs before any query; anything it throws ends up in message and a false return.
			AttributeJudger.checkEnabled("FINANCE.CASHBOOK");

			RecordSet ds = (RecordSet) dataSet.value;
			// Maps the column names used in condition to the qualified columns of headSql; keep it
			// aligned with headSql's select list and aliases.
			HashMap map = new HashMap();

			map.put("UNIT_ID", "A.UNIT_ID");
			map.put("UNIT_CODE", "B.UNIT_CODE");
			map.put("UNIT_NAME", "B.UNIT_NAME");
			map.put("HRP_NUM", "A.HRP_NUM");
			map.put("DOC_DATE", "A.DOC_DATE");
			map.put("FSCL_DATE", "A.FSCL_DATE");
			map.put("CF_CODE", "A.CF_CODE");
			map.put("HA_ID", "A.HA_ID");
			map.put("CURR_ID", "A.CURR_ID");
			map.put("HA_NUM", "C.HA_NUM");
			map.put("TTL_RCV_VAL", "A.TTL_RCV_VAL");
			map.put("TTL_PAY_VAL", "A.TTL_PAY_VAL");
			map.put("OPR_ID", "A.OPR_ID");
			map.put("OPR_NUM", "D.PRSNL_NUM");
			map.put("OPR_NAME", "E.FULL_NAME");
			map.put("OP_TIME", "A.OP_TIME");
			map.put("CHKR_ID", "A.CHKR_ID");
			map.put("CHKR_NUM", "F.PRSNL_NUM");
			map.put("CHKR_NAME", "G.FULL_NAME");
			map.put("CHK_TIME", "A.CHK_TIME");
			map.put("ACCK_ID", "A.ACCK_ID");
			map.put("ACCK_NUM", "H.PRSNL_NUM");
			map.put("ACCK_NAME", "I.FULL_NAME");
			map.put("POST_TIME", "A.POST_TIME");
			map.put("EFFECTIVE", "A.EFFECTIVE");
			map.put("PROGRESS", "A.PROGRESS");
			map.put("SUSPENDED", "A.SUSPENDED");
			map.put("CANCELLED", "A.CANCELLED");
			map.put("REMARKS", "A.REMARKS");

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			// The unit clause is always present, so a listing never spans units; the bound value
			// is the session OWNER_ID, not anything from condition.
			StringBuffer whereSql = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_VIEW", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			// The user's starting date is optional; a null value adds no date limit.
			VariantHolder starDate = new VariantHolder();

			if (!userPaHome.getStartingDate(null, starDate, message)) {
				throw new Exception(message.value);
			}

			if (starDate.value != null) {
				// whereSql always starts with the unit clause, so this test is always true and AND
				// is always added.
				if (whereSql.length() > 0) {
					whereSql.append(" AND ");
				}

				// The date is written into the SQL text as an eight-digit yyyyMMdd literal inside
				// $STRTODATE$, not bound as a parameter.
				whereSql.append("(A.DOC_DATE >= $STRTODATE$('").append(new SimpleDateFormat("yyyyMMdd").format((Date) starDate.value))
				        .append("'))");
			}

			String sql = new StringBuffer(headSql).toString();

			// composeSql merges headSql, the fixed clause and the caller's condition into stat.
			// UNIT_ID is bound afterwards because the named parameter exists only once the SQL is
			// composed.
			ProvideHelper.composeSql(stat, sql, whereSql.toString(), "", "", "HRP_NUM", condition, map);
			stat.setBigDecimal("UNIT_ID", unitId);
			RecordSetHelper.loadFromResultSet(stat.executeQuery(), ds);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Creates a document from a delta array. dataState may carry a caller-chosen number in element
	 * 1; newKey and newDeltaInfo receive the stored key and the saved sets.
	 */
	public boolean add(Object dataState, Object delta, VariantHolder<Object> newKey,
	        VariantHolder<Object> newDeltaInfo, VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet headDs = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet rcvDs = ((DeltaRecordSet[]) delta)[1];
			DeltaRecordSet payDs = ((DeltaRecordSet[]) delta)[2];

			// Exactly one head record is allowed, and its state must be 1; anything else becomes
			// an IllegalArgumentException reported through message.
			if (headDs.recordCount() != 1 || headDs.getState(0) != 1) {
				throw new IllegalArgumentException();
			}

			// The new document always belongs to the session unit, whatever UNIT_ID the delta
			// carries.
			BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_ADD", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			// Require new docKey if needed
			BigDecimal newUnitId = unitId;
			String newDocNum;

			// If dataState or its second element is null, the next number comes from the HRP_NUM
			// reference series of the unit. Otherwise the given string is used; for dataState {x,
			// "A7"} the key becomes {unitId, "A7"}.
			if ((dataState == null) || (((Object[]) dataState)[1] == null)) {
				SysRefNumberHome sysRefNumberHome = WaiterFactory
				        .getWaiter(SysRefNumberHome.class);

				newDocNum = (String) sysRefNumberHome.fetch("HRP_NUM", newUnitId, 1);
			} else {
				newDocNum = (String) ((Object[]) dataState)[1];
			}

			// newKey is filled before anything is saved; on failure it still holds this value, but
			// the transaction is marked for rollback.
			newKey.value = new Object[] { newUnitId, newDocNum };

			// Make any necessary initializations
			SysInformationHome sysInformationHome = WaiterFactory
			        .getWaiter(SysInformationHome.class);
			Date date = sysInformationHome.now();

			// Caller-supplied dates are kept; only blank DOC_DATE or FSCL_DATE get the server's
			// current date.
			if (headDs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headDs.getNewRecord(0).getField("DOC_DATE").setDate(date);
			}

			if (headDs.getNewRecord(0).getField("FSCL_DATE").isNull()) {
				headDs.getNewRecord(0).getField("FSCL_DATE").setDate(date);
			}

			// Client totals are discarded. They stay zero unless item rows are saved below, whose
			// aggregates then overwrite them.
			headDs.getNewRecord(0).getField("TTL_RCV_VAL").setNumber(BigDecimal.ZERO);
			headDs.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(BigDecimal.ZERO);
			// The operator fields always come from the session user, regardless of what the delta
			// holds.
			headDs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext()
			        .getTopic("USER_ID"));
			headDs.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext()
			        .getTopic("USER_NUMBER"));
			headDs.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext()
			        .getTopic("USER_NAME"));
			headDs.getNewRecord(0).getField("OP_TIME").setTimestamp(date);
			// Initial status: PROGRESS PG and all three flags F. This is the state that modify,
			// confirm, remove and abolish accept.
			headDs.getNewRecord(0).getField("EFFECTIVE").setString("F");
			headDs.getNewRecord(0).getField("PROGRESS").setString("PG");
			headDs.getNewRecord(0).getField("SUSPENDED").setString("F");
			headDs.getNewRecord(0).getField("CANCELLED").setString("F");

			// Resolve head and items
			ResolveHelper resolveHelper = new ResolveHelper();

			// One helper is reused for head and items. The key map set below stays attached while
			// table is switched, so each save gets the same UNIT_ID and HRP_NUM.
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "HRP";
			resolveHelper.option = 1;

			HashMap map = new HashMap();

			map.put("UNIT_ID", newUnitId);
			map.put("HRP_NUM", newDocNum);
			resolveHelper.foreignKeyValues = map;
			// Checker and posting columns are not written here; check and post set them later
			// through their own UPDATEs.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME" };

			// The head is saved before the items.
			resolveHelper.save(headDs);

			// With no receipt rows, the save and the aggregate are both skipped and TTL_RCV_VAL
			// stays zero.
			if (rcvDs.recordCount() > 0) {
				resolveHelper.table = "HRP_RCV";
				resolveHelper.save(rcvDs);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];

				// Pairs the item column RCV_VAL with the head column TTL_RCV_VAL. The first
				// returned value is copied into the in-memory head, so the returned delta shows
				// the stored total.
				aggregates[0] = new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL");

				Object[] values = resolveHelper.aggregate(aggregates, "HRP");

				// Always true here, because the method already rejected any head count other than
				// one.
				if (headDs.recordCount() == 1) {
					headDs.getNewRecord(0).getField("TTL_RCV_VAL").setNumber((BigDecimal) values[0]);
				}
			}

			if (payDs.recordCount() > 0) {
				resolveHelper.table = "HRP_PAY";
				resolveHelper.save(payDs);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];

				// Same pattern as the receipt block, pairing PAY_VAL with TTL_PAY_VAL.
				aggregates[0] = new ResolveHelper.Aggregate(0, "PAY_VAL", "TTL_PAY_VAL");

				Object[] values = resolveHelper.aggregate(aggregates, "HRP");

				if (headDs.recordCount() == 1) {
					headDs.getNewRecord(0).getField("TTL_PAY_VAL").setNumber((BigDecimal) values[0]);
				}
			}

			// Copy the delta datasets into new ones for return
			DeltaRecordSet[] newDs = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

			// The returned copies include the server-filled dates, operator, status and totals,
			// not just what the client sent.
			RecordSetHelper.saveToDeltaRecordSet(headDs, newDs[0]);
			RecordSetHelper.saveToDeltaRecordSet(rcvDs, newDs[1]);
			RecordSetHelper.saveToDeltaRecordSet(payDs, newDs[2]);
			newDeltaInfo.value = newDs;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marks the whole transaction for rollback, so a failure in the item save or aggregate
			// also undoes the head insert.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Saves a delta against an existing document. oldKey may be null or hold the stored key; if it
	 * differs from newKey, the key is changed first.
	 */
	public boolean modify(Object newKey, Object delta, VariantHolder<Object> oldKey, VariantHolder<Object> newDeltaInfo,
	        VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet headDs = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet rcvDs = ((DeltaRecordSet[]) delta)[1];
			DeltaRecordSet payDs = ((DeltaRecordSet[]) delta)[2];

			// Exactly one head record in state 2 is required.
			if (headDs.recordCount() != 1 || headDs.getState(0) != 2) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_MODIFY", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			// Require old docKey if needed
			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();

			// A null oldKey means no key change, and newKey is then used as the stored key.
			if (oldKey.value == null) {
				oldKey.value = newKey;
			} else if ((((BigDecimal) ((Object[]) newKey)[0])
			        .compareTo((BigDecimal) ((Object[]) oldKey.value)[0]) != 0)
			        || !((String) ((Object[]) newKey)[1])
			                .equals((String) ((Object[]) oldKey.value)[1])) {
				// Change key
				resolveHelper.table = "HRP";
				// The key change is applied to HRP with HRP_RCV and HRP_PAY as child tables.
				// childTables is cleared afterwards, so the saves below run without it.
				resolveHelper.childTables = new String[] { "HRP_RCV", "HRP_PAY" };

				resolveHelper.changeKey(newKey, oldKey.value);
				resolveHelper.childTables = null;
			}

			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) oldKey.value)[0];
			String hrpNum = (String) ((Object[]) oldKey.value)[1];

			// BigDecimal.equals also compares scale, so the session OWNER_ID must match the key's
			// unit id exactly.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			// This UPDATE changes no data and serves as a guarded test. It counts one row only if
			// the document exists in PG and is neither suspended nor cancelled; any other count
			// aborts with MSG_DOC_CAN_NOT_BE_MODIFIED.
			stat
			        .prepare("UPDATE HRP SET PROGRESS = PROGRESS"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS = :PROGRESS"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "PG");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Make any necessary initializations
			SysInformationHome sysInformationHome = WaiterFactory
			        .getWaiter(SysInformationHome.class);
			Date date = sysInformationHome.now();

			// Same date defaulting as add. Unlike add, the totals are not reset before the save.
			if (headDs.getNewRecord(0).getField("DOC_DATE").isNull()) {
				headDs.getNewRecord(0).getField("DOC_DATE").setDate(date);
			}

			if (headDs.getNewRecord(0).getField("FSCL_DATE").isNull()) {
				headDs.getNewRecord(0).getField("FSCL_DATE").setDate(date);
			}

			// Every modify restamps the operator and OP_TIME with the current user and server
			// time.
			headDs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext()
			        .getTopic("USER_ID"));
			headDs.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext()
			        .getTopic("USER_NUMBER"));
			headDs.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext()
			        .getTopic("USER_NAME"));
			headDs.getNewRecord(0).getField("OP_TIME").setTimestamp(date);

			// Resolve head and items
			resolveHelper.table = "HRP";
			resolveHelper.option = 1;

			HashMap map = new HashMap();

			map.put("UNIT_ID", unitId);
			map.put("HRP_NUM", hrpNum);
			resolveHelper.foreignKeyValues = map;
			// Besides the checker and posting columns, all four status columns are omitted.
			// Workflow state is written only by the transition methods below.
			resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME", "EFFECTIVE",
			        "PROGRESS", "SUSPENDED", "CANCELLED" };

			resolveHelper.save(headDs);

			// If an item delta is empty, its aggregate is not recomputed and the head keeps the
			// total in the delta or table.
			if (rcvDs.recordCount() > 0) {
				resolveHelper.table = "HRP_RCV";
				resolveHelper.save(rcvDs);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];

				aggregates[0] = new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL");

				Object[] values = resolveHelper.aggregate(aggregates, "HRP");

				if (headDs.recordCount() == 1) {
					headDs.getNewRecord(0).getField("TTL_RCV_VAL").setNumber((BigDecimal) values[0]);
				}
			}

			if (payDs.recordCount() > 0) {
				resolveHelper.table = "HRP_PAY";
				resolveHelper.save(payDs);

				ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[1];

				aggregates[0] = new ResolveHelper.Aggregate(0, "PAY_VAL", "TTL_PAY_VAL");

				Object[] values = resolveHelper.aggregate(aggregates, "HRP");

				if (headDs.recordCount() == 1) {
					headDs.getNewRecord(0).getField("TTL_PAY_VAL").setNumber((BigDecimal) values[0]);
				}
			}

			// Copy the delta datasets into new ones for return
			DeltaRecordSet[] newDs = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(headDs, newDs[0]);
			RecordSetHelper.saveToDeltaRecordSet(rcvDs, newDs[1]);
			RecordSetHelper.saveToDeltaRecordSet(payDs, newDs[2]);
			newDeltaInfo.value = newDs;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a document with its items. There is no newDeltaInfo because nothing is left to
	 * reload.
	 */
	public boolean remove(Object docKey, VariantHolder<String> message) throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			// The unit is checked before the permission, so a foreign-unit key fails with
			// IllegalArgumentException even for permitted users.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_DELETE", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			// A no-op guarded UPDATE: deletion is allowed only from PG or CN, while not suspended
			// and not cancelled. Any count other than one refuses it.
			stat
			        .prepare("UPDATE HRP SET PROGRESS = PROGRESS"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM"
			                + " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED"
			                + " AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROG_1", "PG");
			stat.setString("PROG_2", "CN");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			ResolveHelper resolveHelper = new ResolveHelper();

			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "HRP";
			// The delete covers HRP with HRP_RCV and HRP_PAY listed as child tables.
			resolveHelper.childTables = new String[] { "HRP_RCV", "HRP_PAY" };

			resolveHelper.removeByKey(docKey);

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			// The audit entry records the session OWNER_CODE and the document number.
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_DELETE", ss);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves a document from PG to CN, optionally after rejecting it for having no lines, then
	 * broadcasts and may reload it.
	 */
	public boolean confirm(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_CONFIRM", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			SysParameterHome sysParameterHome = WaiterFactory
			        .getWaiter(SysParameterHome.class);
			// The system parameter is parsed as a pattern table and looked up for "HRP". BoolStr
			// turns the entry into the switch for the empty-document check.
			PatternedCodeTable patternedCodeTable = new PatternedCodeTable(sysParameterHome
			        .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			boolean checkDetailEmpty = BoolStr.getBoolean(patternedCodeTable.get(
			        new String[] { "HRP" }, null));

			if (checkDetailEmpty) {
				int payCount = 0;
				int rcvCount = 0;

				// Both counts are read with the same statement; each prepare replaces the previous
				// query.
				stat.prepare("SELECT COUNT(*) AS PAY_CNT FROM HRP_PAY"
				        + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM");
				stat.setBigDecimal("UNIT_ID", unitId);
				stat.setString("HRP_NUM", hrpNum);

				ResultSet rs = stat.executeQuery();

				if (rs.next()) {
					payCount = rs.getInt("PAY_CNT");
				}

				stat.prepare("SELECT COUNT(*) AS RCV_CNT FROM HRP_RCV"
				        + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM");
				stat.setBigDecimal("UNIT_ID", unitId);
				stat.setString("HRP_NUM", hrpNum);
				rs = stat.executeQuery();

				if (rs.next()) {
					rcvCount = rs.getInt("RCV_CNT");
				}

				// Only a document with neither kind of line is refused; for example, 0 pay rows
				// and 2 receipt rows passes.
				if ((payCount == 0) && (rcvCount == 0)) {
					message.value = MessageFormat.format(DataModel.getDefault().getSentence(
					        "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault()
					        .getCaption("HRP"), hrpNum);

					throw new Exception(message.value);
				}

				// The result set is closed only on the passing path; the throw above skips this
				// line.
				rs.close();
			}

			// The WHERE clause is the transition rule: only PG, not suspended, not cancelled. A
			// zero count means the document is missing or in another state.
			stat.prepare("UPDATE HRP SET PROGRESS = :NEW_PROGRESS"
			        + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS = :PROGRESS"
			        + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "PG");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_PROGRESS", "CN");

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Broadcast message
			SysMessageHome sysMessageHome = WaiterFactory
			        .getWaiter(SysMessageHome.class);
			Object[] arguments = { hrpNum };

			// The last argument joins the key as text, for example "UNIT_ID=10;HRP_NUM=A7".
			sysMessageHome.broadcast("CASH_ACCOUNT_RP_BILL_CONFIRMED", unitId, Global.UNKNOWN_ID, arguments,
			        "UNIT_ID=" + unitId + ";HRP_NUM=" + hrpNum);

			// A null newDeltaInfo skips the reload. Otherwise the fresh document is loaded through
			// the home interface's get, whose result becomes the return value.
			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverses confirm, from CN back to PG. It sends no broadcast and writes no audit entry.
	 */
	public boolean redo(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_REDO", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			// Only CN, not suspended, not cancelled qualifies; the checker columns are left as
			// they are.
			stat
			        .prepare("UPDATE HRP SET PROGRESS = :NEW_PROGRESS"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS = :PROGRESS"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "CN");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_PROGRESS", "PG");

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves CN to CK and records the current user and server time as checker and check time.
	 */
	public boolean check(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_CHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			SysInformationHome sysInformationHome = WaiterFactory
			        .getWaiter(SysInformationHome.class);
			Date date = sysInformationHome.now();
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			stat
			        .prepare("UPDATE HRP SET PROGRESS = :NEW_PROGRESS,"
			                + " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS = :PROGRESS"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "CN");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_PROGRESS", "CK");
			stat.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
			        "USER_ID"));
			// The server time from SysInformationHome is used, so the stored time does not depend
			// on the client clock.
			stat.setTimestamp("CHK_TIME", new Timestamp(date.getTime()));

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Broadcast message
			SysMessageHome sysMessageHome = WaiterFactory
			        .getWaiter(SysMessageHome.class);
			Object[] arguments = { hrpNum };

			// The confirmed document is broadcast before it is audited; both run inside the same
			// transaction as the UPDATE.
			sysMessageHome.broadcast("CASH_ACCOUNT_RP_BILL_CHECKED", unitId, Global.UNKNOWN_ID, arguments,
			        "UNIT_ID=" + unitId + ";HRP_NUM=" + hrpNum);

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_CHECK", ss);

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverses check, from CK to CN. CHKR_ID and CHK_TIME are set to NULL in the same statement.
	 */
	public boolean uncheck(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_UNCHECK", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			stat
			        .prepare("UPDATE HRP SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS = :PROGRESS"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "CK");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_PROGRESS", "CN");

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_UNCHECK", ss);

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Sets SUSPENDED to T from any PROGRESS except PS. For example, a CK document can be
	 * suspended, but a posted PS one cannot.
	 */
	public boolean suspend(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_SUSPEND", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			// While SUSPENDED is T, every transition here that requires SUSPENDED = 'F' refuses
			// the document; resume and unpost do not test it.
			stat
			        .prepare("UPDATE HRP SET SUSPENDED = :NEW_SUSPENDED"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS <> :PROGRESS"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "PS");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_SUSPENDED", "T");

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_SUSPEND", ss);

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Clears SUSPENDED from T to F at any PROGRESS, provided the document is not cancelled.
	 */
	public boolean resume(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_RESUME", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			stat
			        .prepare("UPDATE HRP SET SUSPENDED = :NEW_SUSPENDED"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("SUSPENDED", "T");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_SUSPENDED", "F");

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_RESUME", ss);

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Sets CANCELLED to T from PG, CN or CK while not suspended. No method in this class sets it
	 * back to F, so every guard on CANCELLED = 'F' refuses the document from then on.
	 */
	public boolean abolish(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_ABOLISH", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			stat
			        .prepare("UPDATE HRP SET CANCELLED = :NEW_CANCELLED"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM"
			                + " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROG_1", "PG");
			stat.setString("PROG_2", "CN");
			stat.setString("PROG_3", "CK");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_CANCELLED", "T");

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_ABOLISH", ss);

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Moves CK to PS, marks the document EFFECTIVE, stamps poster and post time, then pushes its
	 * totals into the account balance.
	 */
	public boolean post(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_POST", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			SysInformationHome sysInformationHome = WaiterFactory
			        .getWaiter(SysInformationHome.class);
			Date date = sysInformationHome.now();
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			// Status change and poster stamp happen in one guarded statement, so a document that
			// is not CK, or is suspended or cancelled, never reaches the balance update.
			stat
			        .prepare("UPDATE HRP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
			                + " ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS = :PROGRESS"
			                + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "CK");
			stat.setString("SUSPENDED", "F");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_PROGRESS", "PS");
			stat.setString("NEW_EFFECTIVE", "T");
			stat.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
			        "USER_ID"));
			stat.setTimestamp("POST_TIME", new Timestamp(date.getTime()));

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_POST"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Update Ha balance
			BigDecimal rcvTtlVal;
			BigDecimal payTtlVal;
			BigDecimal haId;
			BigDecimal currId;
			String cfCode;
			String remarks;
			java.sql.Date fsclDate;

			// The head is read back after the UPDATE in the same transaction, taking the account,
			// currency, dates and totals from the stored row.
			stat.prepare(new StringBuffer(headSql)
			        .append(" WHERE A.UNIT_ID = :UNIT_ID AND A.HRP_NUM = :HRP_NUM").toString());
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);

			ResultSet rs = stat.executeQuery();

			rs.next();

			haId = rs.getBigDecimal("HA_ID");
			remarks = rs.getString("REMARKS");
			fsclDate = rs.getDate("FSCL_DATE");
			rcvTtlVal = rs.getBigDecimal("TTL_RCV_VAL");
			payTtlVal = rs.getBigDecimal("TTL_PAY_VAL");
			currId = rs.getBigDecimal("CURR_ID");
			cfCode = rs.getString("CF_CODE");

			CashAccountBookerHome ftaBookerHome = WaiterFactory
			        .getWaiter(CashAccountBookerHome.class);

			// unitId is passed both as the balance owner and as the source document's unit; "HRP"
			// and hrpNum name the source document. The stored totals are passed with their sign
			// unchanged.
			if (!ftaBookerHome.updateBalance(unitId, haId, fsclDate, "HRP", unitId, hrpNum, currId,
			        rcvTtlVal, payTtlVal, cfCode, remarks, message)) {
				// A balance failure throws, so the rollback in the catch also undoes the PROGRESS
				// change above.
				throw new Exception(message.value);
			}

			// Broadcast message
			SysMessageHome sysMessageHome = WaiterFactory
			        .getWaiter(SysMessageHome.class);
			Object[] arguments = { hrpNum };

			sysMessageHome.broadcast("CASH_ACCOUNT_RP_BILL_POSTED", unitId, Global.UNKNOWN_ID, arguments,
			        "UNIT_ID=" + unitId + ";HRP_NUM=" + hrpNum);

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_POST", ss);

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Reverses post, from PS to CK. It sets EFFECTIVE back to F, clears poster and post time, and
	 * applies the opposite balance change.
	 */
	public boolean unpost(Object docKey, VariantHolder<Object> newDeltaInfo, VariantHolder<String> message)
	        throws RemoteException {
		try {
			// Verify modifiable
			BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
			String hrpNum = (String) ((Object[]) docKey)[1];

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
				throw new IllegalArgumentException();
			}

			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "CASH_ACCOUNT_RP_BILL_UNPOST", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			NamedStatement stat = new NamedStatement(TxUnit.getConnection());

			// There is no SUSPENDED test here, so a posted document that was suspended can still
			// be unposted.
			stat
			        .prepare("UPDATE HRP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE,"
			                + " ACCK_ID = NULL, POST_TIME = NULL"
			                + " WHERE UNIT_ID = :UNIT_ID AND HRP_NUM = :HRP_NUM AND PROGRESS = :PROGRESS"
			                + " AND CANCELLED = :CANCELLED");
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);
			stat.setString("PROGRESS", "PS");
			stat.setString("CANCELLED", "F");
			stat.setString("NEW_PROGRESS", "CK");
			stat.setString("NEW_EFFECTIVE", "F");

			if (stat.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
				        "MSG_DOC_CAN_NOT_BE_UNPOST"), DataModel.getDefault().getCaption("HRP"), hrpNum));
			}

			// Update Ha Balance
			BigDecimal rcvTtlVal;
			BigDecimal payTtlVal;
			BigDecimal haId;
			BigDecimal currId;
			String cfCode;
			String remarks;
			java.sql.Date fsclDate;

			stat.prepare(new StringBuffer(headSql)
			        .append(" WHERE A.UNIT_ID = :UNIT_ID AND A.HRP_NUM = :HRP_NUM").toString());
			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("HRP_NUM", hrpNum);

			ResultSet rs = stat.executeQuery();

			rs.next();

			haId = rs.getBigDecimal("HA_ID");
			remarks = rs.getString("REMARKS");
			fsclDate = rs.getDate("FSCL_DATE");
			rcvTtlVal = rs.getBigDecimal("TTL_RCV_VAL");
			payTtlVal = rs.getBigDecimal("TTL_PAY_VAL");
			currId = rs.getBigDecimal("CURR_ID");
			cfCode = rs.getString("CF_CODE");

			CashAccountBookerHome ftaBookerHome = WaiterFactory
			        .getWaiter(CashAccountBookerHome.class);

			// The stored totals are negated. A document posted with receipt 150 and pay 40 is sent
			// as -150 and -40, the opposite of what post passed.
			if (!ftaBookerHome.updateBalance(unitId, haId, fsclDate, "HRP", unitId, hrpNum, currId,
			        rcvTtlVal.negate(), payTtlVal.negate(), cfCode, remarks, message)) {
				throw new Exception(message.value);
			}

			// Audit
			SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
			Object[] ss = {
			        WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), hrpNum };

			auditHome.audit(null, "CASH_ACCOUNT_RP_BILL_UNPOST", ss);

			if (newDeltaInfo == null) {
				return true;
			} else {
				CashAccountRpBillHome cashAccountRpBillHome = WaiterFactory
				        .getWaiter(CashAccountRpBillHome.class);

				return cashAccountRpBillHome.get(docKey, newDeltaInfo, message);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Counts documents of one unit waiting for a step and returns the filter used. Unlike the
	 * other methods, the unit id is read from element 1 of key.
	 */
	public boolean enquireTodo(Object key, String todoType, BigDecimal[] ids,
	        VariantHolder<Integer> count, VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[1];
			NamedStatement stat = new NamedStatement(TxUnit.getConnection());
			ConditionTree tree = new ConditionTree();
			ConditionJointNode jointNode2 = new ConditionJointNode("AND");

			tree.setRoot(jointNode2);

			if (todoType.endsWith("TO_CONFIRM")) {
				ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

				node.setString("PG");
				tree.addChildLast(tree.getRoot(), node);
			} else if (todoType.endsWith("TO_CHECK")) {
				ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

				node.setString("CN");
				tree.addChildLast(tree.getRoot(), node);
			} else if (todoType.endsWith("TO_POST")) {
				ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");

				node.setString("CK");
				tree.addChildLast(tree.getRoot(), node);
			} else {
				ConditionLeafNode node = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");

				tree.addChildLast(tree.getRoot(), node);
			}

			ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");

			leaf.setString("F");
			tree.addChildLast(tree.getRoot(), leaf);

			ConditionLeafNode leaf2 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");

			leaf2.setString("F");
			tree.addChildLast(tree.getRoot(), leaf2);

			HashMap map2 = new HashMap();

			map2.put("filter", tree);

			String sqlBuffer = "SELECT COUNT(*) AS CNT FROM HRP";

			// The tree is passed under the "filter" key with a null column map, so PROGRESS,
			// CANCELLED and SUSPENDED refer to HRP columns by name.
			ProvideHelper.composeSql(stat, sqlBuffer, "UNIT_ID = :UNIT_ID", "", "", "", map2, (HashMap)null);
			stat.setBigDecimal("UNIT_ID", unitId);

			ResultSet rs = stat.executeQuery();

			if (rs.next()) {
				count.value = rs.getInt("CNT");
			} else {
				count.value = 0;
			}

			stat.close();

			// The same tree that produced the count is returned to the caller in marshalled text
			// form.
			filter.value = new String(tree.marshal());

			return true;
		} catch (Exception e) {
			// Errors are swallowed: the result is false, and count, filter and message are left
			// untouched.
			return false;
		}
	}
}
