/*
 * Serves card recycle bills: a header row in CYB keyed by UNIT_ID and CYB_NUM, with line rows in
 * CYB_DTL that each carry one card number. getStructure, get and list fill framework RecordSets
 * from two shared SELECT texts, while add and modify save client deltas through ResolveHelper and
 * recompute the header's TTL_QTY from the lines. The other operations move a bill through PROGRESS
 * values with guarded UPDATE statements: add creates it at PG, confirm moves PG to CN, redo
 * returns CN to PG, check moves CN to CK, uncheck returns CK to CN, and execute moves CK to EX and
 * hands the listed card numbers to CardHome.recycle. The SUSPENDED and CANCELLED flags, set by
 * suspend, resume and abolish, block every progress change while either is T. All statements run
 * on the connection from TxUnit, and a failing write marks that transaction for rollback.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.homeintf.CardRecycleBillHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Each method that changes data follows one pattern: compare the key's UNIT_ID with the session's
 * OWNER_ID, check a named permission through SysUserPaHome, then run an UPDATE whose WHERE clause
 * states the allowed starting state and treat zero affected rows as a refused transition. Failures
 * are written into the message holder, the transaction is marked for rollback and false is
 * returned. getStructure, list and enquireTodo return false without marking rollback, and get
 * rethrows as RemoteException instead.
 */
public class CardRecycleBillWaiter implements CardRecycleBillHome {

	/**
	 * Header query: CYB is joined inner to SYS_UNIT, so a bill whose unit row is missing never
	 * appears, and left outer to the person tables three times, for the operator (G, H), checker
	 * (I, J) and executor (E, F). Each SYS_PRSNL_OWNER join matches on both person and unit, so
	 * the number shown is the person's number within the bill's unit and is null when none is
	 * registered there. The text has no WHERE clause; each caller appends its own.
	 */
	private static final String masterSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CYB_NUM, A.DOC_DATE, A.TTL_QTY " +
	",A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, " +
	"I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, " +
	"E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, " +
	"A.SUSPENDED, A.CANCELLED, A.REMARKS " +
	"FROM (((((((CYB A INNER JOIN SYS_UNIT B ON " +
	"(A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON " +
	"(A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND " +
	"A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON " +
	"(A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON " +
	"(A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON " +
	"(A.CHKR_ID = J.PRSNL_ID))";


	
	/**
	 * Line query for CYB_DTL; it ends with a space so a WHERE clause can be appended directly, and
	 * each line carries the header key plus CARD_NUM and LINE_NUM.
	 */
	private static final String detailSql = "SELECT A.UNIT_ID, A.CYB_NUM, A.CARD_NUM, " +
			"A.LINE_NUM, A.REMARKS " +
			"FROM CYB_DTL A ";
	@Override
	public boolean getStructure(VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			// A null holder value gets a fresh pair of sets; the order is fixed as master at index
			// 0 and lines at index 1, which every reader in this class relies on.
			if (vhRecordSets.value == null)
				vhRecordSets.value = new RecordSet[] {
					new TransientRecordSet(),
					new TransientRecordSet()
			};
			
			RecordSet rsMaster = ((RecordSet[])vhRecordSets.value)[0];
			RecordSet rsDetail = ((RecordSet[])vhRecordSets.value)[1];
			// One NamedStatement is re-prepared for each query in turn, so each result is loaded
			// before the next prepare.
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// A null slot in a caller-supplied array skips that set, so a caller can ask for the
			// master layout alone.
			if (rsMaster != null) {
				// WHERE 1 = 2 matches no row, so only the column layout of the joined query
				// reaches the record set.
				nstmt.prepare(masterSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), rsMaster);
			}
			if (rsDetail != null) {
				nstmt.prepare(detailSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), rsDetail);
			}
			return true;
		}
		catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			return false;
		}
	}

	@Override
	public boolean get(Object key, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			// The key is an Object[] of {UNIT_ID, CYB_NUM}; a key of another shape fails with a
			// cast or index exception, which the catch block rethrows as RemoteException.
			BigDecimal UNIT_ID = (BigDecimal)((Object[])key)[0];
			String CYB_NUM = (String)((Object[])key)[1];
			// vhRecordSets may itself be null, which turns the call into an existence check that
			// loads nothing.
			if (vhRecordSets != null && vhRecordSets.value == null)
				vhRecordSets.value = new RecordSet[] {
					new TransientRecordSet(),
					new TransientRecordSet()
				};
			RecordSet rsMaster = vhRecordSets != null ? ((RecordSet[])vhRecordSets.value)[0] : null;
			RecordSet rsDetail = vhRecordSets != null ? ((RecordSet[])vhRecordSets.value)[1] : null;
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			nstmt.prepare(masterSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.CYB_NUM = :CYB_NUM");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			ResultSet rsTemp = nstmt.executeQuery();
			boolean exists;
			// Existence is judged from the header only: a header without lines still exists, and
			// lines are loaded even when the header is missing.
			if (rsMaster != null) {
				RecordSetHelper.loadFromResultSet(rsTemp, rsMaster);
				exists = rsMaster.recordCount() > 0;
			}else {
				// Without a master set, reading the first row of the result is enough to know the
				// bill exists.
				exists = rsTemp.next();
			}
			
			if (rsDetail != null) {
				nstmt.prepare(detailSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.CYB_NUM = :CYB_NUM");
				nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
				nstmt.setString("CYB_NUM", CYB_NUM);
				RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), rsDetail);
			}
			// A missing bill gets a localized message built from the CYB caption and the number,
			// and false is returned without an exception.
			if (!exists)
				vhMessage.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						new Object[] {
								DataModel.getDefault().getCaption("CYB"),
								CYB_NUM
						}
					);
			return exists;
		}
		catch (Exception e) {
			// The state-changing methods end by calling get through the factory, so an exception
			// rethrown here reaches their catch blocks and marks their transaction for rollback.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object vFilter, VariantHolder<Object> vhRecordSet,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			// The caller must supply the record set to fill; list does not create one.
			RecordSet rs = (RecordSet)vhRecordSet.value;
			
			// Maps client field names to the aliased columns of masterSql, so conditions in
			// vFilter can be rewritten against the joined query; the person number and name fields
			// point at the joined person tables rather than at CYB.
			HashMap fieldNameMap = new HashMap();
			fieldNameMap.put("UNIT_ID", "A.UNIT_ID");
			fieldNameMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldNameMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldNameMap.put("CYB_NUM", "A.CYB_NUM");
			fieldNameMap.put("DOC_DATE", "A.DOC_DATE");
			fieldNameMap.put("TTL_QTY", "A.TTL_QTY");
			fieldNameMap.put("OPR_ID", "A.OPR_ID");
			fieldNameMap.put("OPR_NUM","G.PRSNL_NUM");
			fieldNameMap.put("OPR_NAME", "H.FULL_NAME");
			fieldNameMap.put("OP_TIME", "A.OP_TIME");
			fieldNameMap.put("CHKR_ID", "A.CHKR_ID");
			fieldNameMap.put("CHKR_NUM", "I.PRSNL_NUM");
			fieldNameMap.put("CHKR_NAME", "J.FULL_NAME");
			fieldNameMap.put("CHK_TIME", "A.CHK_TIME");
			fieldNameMap.put("EXTR_ID", "A.EXTR_ID");
			fieldNameMap.put("EXTR_NUM", "E.PRSNL_NUM");
			fieldNameMap.put("EXTR_NAME", "F.FULL_NAME");
			fieldNameMap.put("EXEC_TIME", "A.EXEC_TIME");
			fieldNameMap.put("EFFECTIVE", "A.EFFECTIVE");
			fieldNameMap.put("PROGRESS", "A.PROGRESS");
			fieldNameMap.put("SUSPENDED", "A.SUSPENDED");
			fieldNameMap.put("CANCELLED", "A.CANCELLED");
			fieldNameMap.put("REMARKS", "A.REMARKS");
			
			StringBuffer filter = new StringBuffer();
			// The base filter always restricts the listing to one unit; its value is bound only
			// after composeSql has prepared the statement.
			filter.append("A.UNIT_ID = :UNIT_ID");
			// The unit comes from the session, not from vFilter, so a listing stays inside the
			// caller's own unit.
			BigDecimal UNIT_ID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome usePaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			// A refused permission leaves its reason in vhMessage, which the thrown exception
			// carries to the catch block.
			if (!usePaHome.validate(null, "CARD_RECYCLE_BILL_VIEW", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			VariantHolder vhStartingDate = new VariantHolder();
			// getStartingDate may supply a lower bound on DOC_DATE for this user; a null value
			// adds no bound.
			if (!usePaHome.getStartingDate(null
					, vhStartingDate, vhMessage))
				throw new Exception(vhMessage.value);
			if (vhStartingDate.value != null) {
				if (filter.length() > 0)
					filter.append(" AND ");
				// The date is formatted as yyyyMMdd text and wrapped in the $STRTODATE$ token,
				// which is passed on unchanged inside the filter text given to composeSql.
				filter.append(
					new StringBuilder().append("(A.DOC_DATE >= $STRTODATE$('").append(new SimpleDateFormat(
					"yyyyMMdd").format((Date)vhStartingDate.value
							)).append("'))").toString());
			}
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// composeSql prepares nstmt from masterSql, the base filter and the conditions of
			// vFilter translated through fieldNameMap; CYB_NUM is the one non-empty string among
			// its trailing arguments.
			ProvideHelper.composeSql(
					nstmt,
					masterSql,
					filter.toString(),
					"",
					"",
					"CYB_NUM",
					vFilter,
					fieldNameMap
			);
			// Binding has to follow composeSql because the statement is only prepared inside that
			// call.
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			ResultSet rsResult = nstmt.executeQuery();
			RecordSetHelper.loadFromResultSet(rsResult, rs);
			return true;
		}catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			return false;
		}
	}

	@Override
	public boolean add(Object vKey, Object vDeltaRecordSets,
			VariantHolder<Object> vhKey, VariantHolder<Object> vhResultRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			// The delta array holds the master delta at index 0 and the line delta at index 1.
			DeltaRecordSet deltaRecordSetMaster = ((DeltaRecordSet[]) vDeltaRecordSets)[0];
			DeltaRecordSet deltaRecordSetDetail = ((DeltaRecordSet[]) vDeltaRecordSets)[1];
			// the master must hold exactly one added record
			if (!((deltaRecordSetMaster.recordCount() == 1)
        			&& (deltaRecordSetMaster.getState(0) == 1)))
        		throw new IllegalArgumentException();
			// A new bill always belongs to the session's unit; only the number slot of vKey is
			// ever read.
			BigDecimal UNIT_ID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_ADD"
					, Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			String CYB_NUM = null;
			// With no key, or a key whose number slot is null, the next number for this unit is
			// drawn from SysRefNumberHome; otherwise the caller's number is used as given.
			if (vKey == null
					|| ((Object[])vKey)[1] == null) {
				CYB_NUM = (String)WaiterFactory.getWaiter(
								SysRefNumberHome.class).fetch(
										"CYB_NUM"
										, UNIT_ID
										, 1);
			}else {
				CYB_NUM = (String)((Object[])vKey)[1];
			}
			// The final key is handed back before any row is written, so the holder carries it
			// even when the call later returns false.
			vhKey.value = new Object[] {UNIT_ID, CYB_NUM};
			
			// One server time from SysInformationHome feeds both DOC_DATE, when the client left it
			// empty, and OP_TIME.
			Date date = WaiterFactory.getWaiter(SysInformationHome.class).now();
			if (deltaRecordSetMaster.getNewRecord(0).getField("DOC_DATE").isNull())
				deltaRecordSetMaster.getNewRecord(0).getField("DOC_DATE"
						).setDate(date);
			
			// TTL_QTY starts at zero whatever the client sent, and is replaced below by the total
			// of the lines when there are any.
			deltaRecordSetMaster.getNewRecord(0).getField("TTL_QTY"
					).setNumber(BigDecimal.ZERO);
			// The operator fields come from the session, so the stored creator is always the
			// calling user rather than a client value.
			deltaRecordSetMaster.getNewRecord(0).getField("OPR_ID"
					).setNumber((BigDecimal)WaiterFactory.getSession(
							).getContext().getTopic("USER_ID"));
			deltaRecordSetMaster.getNewRecord(0).getField("OPR_NUM"
					).setString((String)WaiterFactory.getSession(
							).getContext().getTopic("USER_NUMBER"));
			deltaRecordSetMaster.getNewRecord(0).getField("OPR_NAME"
					).setString((String)WaiterFactory.getSession(
							).getContext().getTopic("USER_NAME"));
			deltaRecordSetMaster.getNewRecord(0).getField("OP_TIME"
					).setTimestamp(date);
			// A new bill starts at PROGRESS PG with all three flags at F, the state that modify,
			// confirm and remove accept.
			deltaRecordSetMaster.getNewRecord(0).getField("EFFECTIVE"
					).setString("F");
			deltaRecordSetMaster.getNewRecord(0).getField("PROGRESS"
					).setString("PG");
			deltaRecordSetMaster.getNewRecord(0).getField("SUSPENDED"
					).setString("F");
			deltaRecordSetMaster.getNewRecord(0).getField("CANCELLED"
					).setString("F");
			
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// foreignKeyValues pins UNIT_ID and CYB_NUM for the saved rows, and omitFields keeps
			// the checker and executor columns out of the insert; check and execute fill those
			// later.
			resolveHelper.table = "CYB";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", UNIT_ID);
			foreignKeyValues.put("CYB_NUM", CYB_NUM);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			resolveHelper.omitFields = new String[] {"CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"};
			resolveHelper.save(deltaRecordSetMaster);
			// With no line rows, both the line save and the aggregate are skipped and TTL_QTY
			// stays zero.
			if (deltaRecordSetDetail.recordCount() > 0) {
				// The same helper, still holding the key values and omitted columns, is pointed at
				// CYB_DTL for the lines.
				resolveHelper.table = "CYB_DTL";
				resolveHelper.save(deltaRecordSetDetail);
				// The aggregate runs after the lines are saved and returns one value per
				// Aggregate; index 0 is the TTL_QTY result for CYB, copied into the master delta
				// so the returned record shows the new total.
				Object[] objAgged = resolveHelper.aggregate(new ResolveHelper.Aggregate[] {
						new ResolveHelper.Aggregate(
								1,
								"UNIT_ID",
								"TTL_QTY")},
						"CYB");
				if (deltaRecordSetMaster.recordCount() ==  1)
					deltaRecordSetMaster.getNewRecord(0).getField(
						"TTL_QTY").setNumber((BigDecimal)objAgged[0]);
			}
			// The result array receives the master delta at index 0 and the line delta at index 1;
			// index 2 stays empty.
			DeltaRecordSet[] deltaRecordSet = new DeltaRecordSet[] {
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()			
			};
        	RecordSetHelper.saveToDeltaRecordSet(
        			deltaRecordSetMaster,
        			deltaRecordSet[0]);
        	RecordSetHelper.saveToDeltaRecordSet(
        			deltaRecordSetDetail,
        			deltaRecordSet[1]);
        	vhResultRecordSets.value = deltaRecordSet;
        	return true;
			
		}catch(Exception e) {
			// Any failure, including a refused permission or a bad delta shape, ends here with the
			// message set and the transaction marked for rollback.
			ExceptionFormat.format(e,vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean modify(Object vKey, Object vDeltaRecordSets,
			VariantHolder<Object> vhKey, VariantHolder<Object> vhResultRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			DeltaRecordSet deltaRecordSetMaster = ((DeltaRecordSet[]) vDeltaRecordSets)[0];
			DeltaRecordSet deltaRecordSetDetail = ((DeltaRecordSet[]) vDeltaRecordSets)[1];
			// the master must hold exactly one modified record
			if (!((deltaRecordSetMaster.recordCount() == 1)
        			&& (deltaRecordSetMaster.getState(0) == 2)))
        		throw new IllegalArgumentException();
			// The bill as currently stored must belong to the session's unit before anything is
			// changed.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_MODIFY", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			// vhKey carries the key the bill should end up with; when it is empty, the current key
			// vKey is kept.
			if (vhKey.value == null)
				vhKey.value = vKey;
			else {
				BigDecimal oUNIT_ID = (BigDecimal)((Object[])vhKey.value)[0];
				String oCYB_NUM = (String)((Object[])vhKey.value)[1];
				BigDecimal UNITID = (BigDecimal)((Object[])vKey)[0];
				String cybNum = (String)((Object[])vKey)[1];
				// compareTo is used for UNIT_ID so that values differing only in scale, such as 5
				// and 5.0, count as the same key and trigger no rename.
				if (!(UNITID.compareTo(oUNIT_ID) == 0) || !(cybNum.equals(oCYB_NUM))) {
					// A changed key is applied by changeKey across CYB and its CYB_DTL lines
					// before any other write, so the statements below already address the new key;
					// childTables is reset to null afterwards so the helper carries no child list
					// into the saves.
					resolveHelper.table = "CYB";
					resolveHelper.childTables = new String[]{"CYB_DTL"};
					resolveHelper.changeKey(vKey, vhKey.value);
					resolveHelper.childTables = null;
				}
			}
			// From here on the bill is addressed by vhKey's key, and its unit is checked against
			// the session again because a rename could have moved it to another unit.
			UNIT_ID = (BigDecimal)((Object[])vhKey.value)[0];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			String CYB_NUM = (String)((Object[])vhKey.value)[1];
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			// This UPDATE changes nothing; it matches the row only while the bill is at PG and
			// neither suspended nor cancelled, so the affected-row count tells whether the bill
			// may still be edited.
			nstmt.prepare("UPDATE CYB SET "
					+ "PROGRESS" + " = " + "PROGRESS" + " WHERE"
					+ " UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
			);
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROGRESS", "PG");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			// Anything other than exactly one matched row, including a missing bill, refuses the
			// edit.
			if (nstmt.executeUpdate() != 1)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			// The editing user and time replace the operator fields and OP_TIME; DOC_DATE is
			// filled only when the client cleared it.
			Date date = WaiterFactory.getWaiter(SysInformationHome.class).now();
			if (deltaRecordSetMaster.getNewRecord(0).getField("DOC_DATE").isNull())
				deltaRecordSetMaster.getNewRecord(0).getField("DOC_DATE"
						).setDate(date);
			deltaRecordSetMaster.getNewRecord(0).getField("OPR_ID"
					).setNumber((BigDecimal)WaiterFactory.getSession(
							).getContext().getTopic("USER_ID"));
			deltaRecordSetMaster.getNewRecord(0).getField("OPR_NUM"
					).setString((String)WaiterFactory.getSession(
							).getContext().getTopic("USER_NUMBER"));
			deltaRecordSetMaster.getNewRecord(0).getField("OPR_NAME"
					).setString((String)WaiterFactory.getSession(
							).getContext().getTopic("USER_NAME"));
			deltaRecordSetMaster.getNewRecord(0).getField("OP_TIME"
					).setTimestamp(date);
			
			resolveHelper.table = "CYB";
			resolveHelper.option = 1;
			HashMap foreignKeyValues = new HashMap();
			foreignKeyValues.put("UNIT_ID", UNIT_ID);
			foreignKeyValues.put("CYB_NUM", CYB_NUM);
			resolveHelper.foreignKeyValues = foreignKeyValues;
			// TTL_QTY is omitted here as well, so a client value is never written; the total comes
			// from the aggregate below, and when the delta has no line rows the stored total is
			// left as it was.
			resolveHelper.omitFields = new String[] {"TTL_QTY", "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"};
			resolveHelper.save(deltaRecordSetMaster);
			if (deltaRecordSetDetail.recordCount() > 0) {
				resolveHelper.table = "CYB_DTL";
				resolveHelper.save(deltaRecordSetDetail);
				Object[] objAgged = resolveHelper.aggregate(new ResolveHelper.Aggregate[]{
						new ResolveHelper.Aggregate(1, "UNIT_ID", "TTL_QTY")}, "CYB");
				if (deltaRecordSetMaster.recordCount() == 1)
					deltaRecordSetMaster.getNewRecord(0).getField("TTL_QTY").setNumber(
							(BigDecimal)objAgged[0]);
			}
			// As in add, the result array carries the master delta at index 0 and the line delta
			// at index 1, with index 2 left empty.
			DeltaRecordSet[] deltaRecordSet = new DeltaRecordSet[]{
					new DeltaRecordSet(),
					new DeltaRecordSet(),
					new DeltaRecordSet()			
			};
        	RecordSetHelper.saveToDeltaRecordSet(
        			deltaRecordSetMaster,
        			deltaRecordSet[0]);
        	RecordSetHelper.saveToDeltaRecordSet(
        			deltaRecordSetDetail,
        			deltaRecordSet[1]);
        	vhResultRecordSets.value = deltaRecordSet;
        	return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean remove(Object vKey, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			
			BigDecimal UNIT_ID = (BigDecimal)((Object[])vKey)[0];
			String CYB_NUM = (String)((Object[])vKey)[1];
			// The key's unit must be the session's unit before permission or state are checked.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID"
					).equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_DELETE", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// A no-op UPDATE serves as the state guard again: removal is allowed at PG or CN,
			// while the bill is neither suspended nor cancelled.
			nstmt.prepare("UPDATE CYB SET "
					+ "PROGRESS" + " = " + "PROGRESS" + " WHERE"
					+ " UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROG_1", "PG");
			nstmt.setString("PROG_2", "CN");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			// A missing bill and a wrong state both match no row and give the same refusal
			// message.
			if (nstmt.executeUpdate() != 1)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			// removeByKey works on CYB with CYB_DTL listed as its child table, so the helper
			// handles the lines along with the header.
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CYB";
			resolveHelper.childTables = new String[] {"CYB_DTL"};
			resolveHelper.removeByKey(vKey);
			// The audit entry records the session's OWNER_CODE and the bill number, and is written
			// only after the removal succeeded.
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"CARD_RECYCLE_BILL_DELETE",
					new Object[]{
						WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
						CYB_NUM});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e,vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean confirm(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_CONFIRM", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// The parameter DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is read as a PatternedCodeTable
			// and looked up with the key CYB; a true value demands at least one line before
			// confirming.
			SysParameterHome parameter = WaiterFactory.getWaiter(SysParameterHome.class);
			PatternedCodeTable pct = new PatternedCodeTable(
					parameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			if (BoolStr.getBoolean(
					pct.get(
						new String[] {"CYB"}, null))) {
				nstmt.prepare("SELECT COUNT(*) AS CNT FROM CYB_DTL"
						+ " WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM");
				nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
				nstmt.setString("CYB_NUM", CYB_NUM);
				ResultSet rsTemp = nstmt.executeQuery();
				// No result row or a count of zero refuses the confirm; the message is stored in
				// vhMessage before the exception is raised, and the catch block formats it again.
				if(!rsTemp.next() || rsTemp.getInt("CNT") == 0)
					throw new Exception(
							vhMessage.value = MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED")
								, new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
				rsTemp.close();
			}
			
			// PG becomes CN only while the bill is neither suspended nor cancelled; zero affected
			// rows means a missing bill or a wrong state.
			nstmt.prepare("UPDATE CYB SET PROGRESS = :NEW_PROGRESS WHERE" +
					" UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROGRESS", "PG");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_PROGRESS", "CN");
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			// The broadcast is addressed to the bill's unit and carries the number plus a key
			// string, for example UNIT_ID=7;CYB_NUM=A01 for unit 7 and number A01.
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
					"CARD_RECYCLE_BILL_CONFIRMED",
			UNIT_ID,
			Global.UNKNOWN_ID,
			new Object[]{CYB_NUM},
			new StringBuilder().append("UNIT_ID=").append(UNIT_ID
				).append(";CYB_NUM=").append(CYB_NUM).toString());
			// With a holder, the bill is re-read through the factory's CardRecycleBillHome so the
			// caller sees the new state, and the result is get's; without one the call ends with
			// true.
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean redo(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_REDO", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// Reverses confirm: CN goes back to PG under the same flag conditions, which reopens
			// the bill for modify and remove.
			nstmt.prepare("UPDATE CYB SET PROGRESS = :NEW_PROGRESS WHERE" +
					" UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROGRESS", "CN");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_PROGRESS", "PG");
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;

		}  
	}

	@Override
	public boolean check(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_CHECK", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			Date date = WaiterFactory.getWaiter(
					SysInformationHome.class).now();
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// CN becomes CK and the checker and check time are written in the same statement, so
			// the state and the checker fields change together.
			nstmt.prepare("UPDATE CYB SET"
					+ " PROGRESS = :NEW_PROGRESS,"
					+ "  CHKR_ID = :CHKR_ID,"
					+ " CHK_TIME = :CHK_TIME"
					+ " WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROGRESS", "CN");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_PROGRESS", "CK");
			nstmt.setBigDecimal("CHKR_ID",
					(BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			// The server time is converted to a Timestamp so the check time keeps its time of day.
			nstmt.setTimestamp("CHK_TIME", new Timestamp(date.getTime()));
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			// The broadcast and audit run only after the update matched a row, so a refused check
			// sends neither.
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
					"CARD_RECYCLE_BILL_CHECKED",
					UNIT_ID,
					Global.UNKNOWN_ID,
					new Object[]{CYB_NUM},
					new StringBuilder().append("UNIT_ID=").append(UNIT_ID
							).append(";CYB_NUM=").append(CYB_NUM
							).toString());
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"CARD_RECYCLE_BILL_CHECK",
					new Object[]{
						WaiterFactory.getSession().getContext(
								).getTopic("OWNER_CODE"
								), CYB_NUM});
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean uncheck(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		
		try {
			
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_UNCHECK", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			// Reverses check: CK goes back to CN and both checker columns are cleared to NULL,
			// leaving the bill as confirm left it.
			nstmt.prepare("UPDATE CYB SET"
					+ " PROGRESS = :NEW_PROGRESS,"
					+ " CHKR_ID = NULL,"
					+ " CHK_TIME = NULL"
					+ " WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROGRESS", "CK");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_PROGRESS", "CN");
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"CARD_RECYCLE_BILL_UNCHECK",
					new Object[]{
						WaiterFactory.getSession().getContext(
						).getTopic("OWNER_CODE"
						), CYB_NUM});
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean suspend(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		
		try {
			
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_SUSPEND", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// Any PROGRESS except EX may be suspended, provided the bill is not already suspended
			// or cancelled; while SUSPENDED is T, every other guarded transition here except
			// resume matches no row.
			nstmt.prepare("UPDATE CYB SET SUSPENDED = :NEW_SUSPENDED"
					+ " WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROGRESS", "EX");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_SUSPENDED", "T");
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"CARD_RECYCLE_BILL_SUSPEND",
					new Object[]{
						WaiterFactory.getSession().getContext(
						).getTopic("OWNER_CODE"
						), CYB_NUM});
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		}catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean resume(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_RESUME", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			// No PROGRESS condition here: any suspended, uncancelled bill returns to SUSPENDED F
			// with its progress unchanged.
			nstmt.prepare("UPDATE CYB SET SUSPENDED = :NEW_SUSPENDED"
					+ " WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("SUSPENDED", "T");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_SUSPENDED", "F");
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"CARD_RECYCLE_BILL_RESUME",
					new Object[]{
						WaiterFactory.getSession().getContext(
						).getTopic("OWNER_CODE"
						), CYB_NUM});
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean abolish(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_ABOLISH", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			// Cancelling is allowed at PG, CN or CK but not at EX; once CANCELLED is T no method
			// here changes the bill again, since every guard requires CANCELLED F.
			nstmt.prepare("UPDATE CYB SET CANCELLED = :NEW_CANCELLED"
					+ " WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROG_1", "PG");
			nstmt.setString("PROG_2", "CN");
			nstmt.setString("PROG_3", "CK");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_CANCELLED", "T");
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"CARD_RECYCLE_BILL_ABOLISH",
					new Object[]{
						WaiterFactory.getSession().getContext(
						).getTopic("OWNER_CODE"
						), CYB_NUM});
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
				
	}

	@Override
	public boolean execute(Object vKey, VariantHolder<Object> vhRecordSets,
			VariantHolder<String> vhMessage) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[])vKey)[0];
			String CYB_NUM = (String) ((Object[])vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
					null, "CARD_RECYCLE_BILL_EXECUTE", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			Date date = WaiterFactory.getWaiter(
					SysInformationHome.class).now();
			// The executing user is read once and stored as EXTR_ID together with the execution
			// time.
			BigDecimal USER_ID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			
			// The guard accepts only CK; PROGRESS becomes EX and EFFECTIVE becomes T in the same
			// statement that stamps the executor.
			nstmt.prepare("UPDATE CYB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
					"EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME " +
					"WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			nstmt.setString("PROGRESS", "CK");
			nstmt.setString("SUSPENDED", "F");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_PROGRESS", "EX");
			nstmt.setString("NEW_EFFECTIVE", "T");
			nstmt.setBigDecimal("EXTR_ID", USER_ID);
			nstmt.setTimestamp ("EXEC_TIME", new Timestamp(date.getTime()));
			if (nstmt.executeUpdate() == 0)
				throw new Exception(
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
								new Object[]{DataModel.getDefault().getCaption("CYB"), CYB_NUM}));
			
			
			CardHome card = WaiterFactory.getWaiter(CardHome.class);
			HashMap hashMap = new HashMap();
			// The card numbers are read after the status UPDATE on the same connection, so if
			// recycle fails the thrown exception marks the whole call, status change included, for
			// rollback.
			nstmt.prepare("SELECT CARD_NUM FROM CYB_DTL " +
					"WHERE UNIT_ID = :UNIT_ID AND CYB_NUM = :CYB_NUM");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CYB_NUM", CYB_NUM);
			ArrayList list = new ArrayList();
			ResultSet rs = nstmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString("CARD_NUM"));
			}
			// The list is copied into a String[] and passed under the key CARD_NUM_LIST; a bill
			// with no lines passes an empty array.
			String[] temp = new String[list.size()];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = (String)list.get(i);
			}
			hashMap.put("CARD_NUM_LIST", temp);
			// recycle reports failure through its return value and vhMessage, and that message is
			// rethrown so the catch block keeps it.
			if (!card.recycle(hashMap, vhMessage))
				throw new Exception(vhMessage.value);
			rs.close();
			// Broadcast and audit happen only after the cards were recycled.
			WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
					"CARD_RECYCLE_BILL_EXECUTED",
					UNIT_ID,
					Global.UNKNOWN_ID,
					new Object[]{CYB_NUM},
					new StringBuilder().append("UNIT_ID=").append(UNIT_ID
							).append(";CYB_NUM=").append(CYB_NUM
							).toString());
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
					"CARD_RECYCLE_BILL_EXECUTE",
					new Object[]{
						WaiterFactory.getSession().getContext(
						).getTopic("OWNER_CODE"
						), CYB_NUM});
			return vhRecordSets == null ? true : WaiterFactory.getWaiter(
					CardRecycleBillHome.class).get(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
		
	}

	@Override
	public boolean enquireTodo(Object vSession, String entityName,
			BigDecimal[] ownerIds, VariantHolder<Integer> vhCount,
			VariantHolder<String> vhFilter, VariantHolder<String> vhMessage) {
		try {
			// vSession is an Object[] whose element at index 1 is the unit whose bills are
			// counted.
			BigDecimal UNIT_ID = (BigDecimal)((Object[])vSession)[1];
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));
			// The entity name's suffix picks the pending state: TO_CONFIRM matches PG, TO_CHECK
			// matches CN and TO_EXECUTE matches CK, the states from which confirm, check and
			// execute start.
			if (entityName.endsWith("TO_CONFIRM")) {
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "=");
				cln.setString("PG");
				ct.addChildLast(ct.getRoot(), cln);
			}else if (entityName.endsWith("TO_CHECK")){
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "=");
				cln.setString("CN");
				ct.addChildLast(ct.getRoot(), cln);
			}else if (entityName.endsWith("TO_EXECUTE")){
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "=");
				cln.setString("CK");
				ct.addChildLast(ct.getRoot(), cln);
			}else {
				// Any other suffix adds a PROGRESS leaf with the operator ISN and no value.
				ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "ISN");
				ct.addChildLast(ct.getRoot(), cln);
			}	
			// Cancelled and suspended bills are left out of every count, matching the guards that
			// would refuse them.
			ConditionLeafNode cln1 = new ConditionLeafNode("CANCELLED", 22, "=");
			cln1.setString("F");
			ct.addChildLast(ct.getRoot(), cln1);
			
			ConditionLeafNode cln2 = new ConditionLeafNode("SUSPENDED", 22, "=");
			cln2.setString("F");
			ct.addChildLast(ct.getRoot(), cln2);
			// The tree reaches composeSql inside a map under the key filter, on top of the unit
			// condition bound just below.
			HashMap extendFilterData = new HashMap();
			extendFilterData.put("filter", ct);
			ProvideHelper.composeSql(
					nstmt,
					"SELECT COUNT(*) AS CNT FROM CYB",
					"UNIT_ID = :UNIT_ID",
					"",
					"",
					"",
					extendFilterData,
					null);
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			ResultSet rs = nstmt.executeQuery();
			// A COUNT query returns one row; the empty case still sets the count to 0.
			if (!rs.next()) {
				vhCount.value = 0;
			}else{
				vhCount.value = rs.getInt("CNT");
			}
			nstmt.close();
			// The marshalled tree is handed back so the caller receives the exact conditions that
			// were counted.
			vhFilter.value = new String(ct.marshal());
			
		}catch (Exception e) {
			// Errors give false with no message set and no rollback mark.
			return false;
		}
		return true;
	}

}
