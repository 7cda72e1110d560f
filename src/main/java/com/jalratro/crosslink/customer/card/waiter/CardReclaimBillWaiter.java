/*
 * Serves the card reclaim bill to remote callers: reads (structure, one bill, filtered list, to-do
 * count) and writes, all on the current TxUnit connection. Every write first checks the session
 * owner against the key's unit and a CARD_RECLAIM_BILL_* privilege. It then changes CLB through
 * guarded UPDATEs whose row count tells whether the bill was in the required state, so a refused
 * transition throws and the catch formats vhMessage and calls TxUnit.setRollback. Add and modify
 * write rows through save, status changes go through step or change, and most methods end in
 * reload so the caller gets the bill as it now stands.
 */
package com.jalratro.crosslink.customer.card.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.card.homeintf.CardReclaimBillHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
 * Card reclaim bill (CLB / CLB_DTL): takes closed cards back from the unit holding them (HOLD_UNIT_ID,
 * opened at SHOP_ID) into the owner unit. The bill moves PG -> CN (confirm) -> CK (check) -> EX
 * (execute, CardHome.reclaim of every listed card), like the other card bills; the key is
 * {UNIT_ID, CLB_NUM}.
 */
public class CardReclaimBillWaiter implements CardReclaimBillHome {

	/**
	 * Master columns together with the names of the owner unit, holding unit, opening shop and the
	 * three persons. list() parses the text between SELECT and FROM into its field-name map, so
	 * every column must stay either A.COL or X.COL AS ALIAS, separated by ', '. Person numbers are
	 * joined through SYS_PRSNL_OWNER for the bill's own UNIT_ID, so they stay null for persons
	 * with no entry there, while the left joins keep the bill row either way.
	 */
	private static final String masterSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CLB_NUM, A.DOC_DATE, "
			+ "A.HOLD_UNIT_ID, C.UNIT_CODE AS HOLD_UNIT_CODE, C.UNIT_NAME AS HOLD_UNIT_NAME, "
			+ "A.SHOP_ID, K.UNIT_NUM AS SHOP_NUM, L.UNIT_NAME AS SHOP_NAME, A.TTL_QTY, "
			+ "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
			+ "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, "
			+ "A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
			+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
			+ "FROM (((((((((((CLB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT C ON (A.HOLD_UNIT_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (D.SHOP_ID = K.UNIT_ID AND D.OWNER_ID = K.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT L ON (A.SHOP_ID = L.UNIT_ID)) ";

	/**
	 * Has no WHERE of its own: load appends one and, for the lines, ORDER BY A.LINE_NUM, so the
	 * appended text must begin with a space.
	 */
	private static final String detailSql = "SELECT A.UNIT_ID, A.CLB_NUM, A.CARD_NUM, A.LINE_NUM, A.REMARKS "
			+ "FROM CLB_DTL A ";

	/**
	 * Fills two sets with the master and line columns but no rows, because load gets a null number
	 * and uses WHERE 1 = 2. load's false (no master row) is ignored here, since no bill was asked
	 * for. Failures come back as false with the message, not as an exception.
	 */
	@Override
	public boolean getStructure(VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			// A caller may pass its own sets to receive the columns; new TransientRecordSets are
			// made only when the holder value is null.
			if (vhRecordSets.value == null)
				vhRecordSets.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
			load(null, null, (RecordSet[]) vhRecordSets.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			return false;
		}
	}

	/**
	 * The key is {UNIT_ID, CLB_NUM}. With a null holder only existence is tested: load gets {null,
	 * null} and runs the lighter SELECT CLB_NUM. Otherwise the master and the lines are loaded
	 * into the holder's sets. A missing bill gives false with MSG_DOC_DOES_NOT_EXIST, formatted
	 * with the CLB caption and the number. Unlike the write methods, errors here are thrown as
	 * RemoteException.
	 */
	@Override
	public boolean get(Object key, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String CLB_NUM = (String) ((Object[]) key)[1];
			if (vhRecordSets != null && vhRecordSets.value == null)
				vhRecordSets.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
			boolean exists = load(UNIT_ID, CLB_NUM,
					vhRecordSets == null ? new RecordSet[] {null, null} : (RecordSet[]) vhRecordSets.value);
			if (!exists)
				vhMessage.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("CLB"), CLB_NUM);
			return exists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object vFilter, VariantHolder<Object> vhRecordSet, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			// Maps each output column name to its source expression for composeSql. For example,
			// 'A.UNIT_ID' gives UNIT_ID -> A.UNIT_ID (substring(2) drops the table prefix), and
			// 'C.UNIT_CODE AS HOLD_UNIT_CODE' gives HOLD_UNIT_CODE -> C.UNIT_CODE. The cut ends
			// before ' FROM ', so the last item is 'A.REMARKS'.
			HashMap fieldNameMap = new HashMap();
			String fields = masterSql.substring("SELECT ".length(), masterSql.indexOf(" FROM "));
			for (String item : fields.split(", ")) {
				String[] parts = item.trim().split(" AS ");
				fieldNameMap.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0]);
			}
			// The base filter always restricts the list to the session owner's unit; UNIT_ID is
			// bound only after composeSql has prepared the statement.
			StringBuffer filter = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			BigDecimal UNIT_ID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!userPaHome.validate(null, "CARD_RECLAIM_BILL_VIEW", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			VariantHolder vhStartingDate = new VariantHolder();
			if (!userPaHome.getStartingDate(null, vhStartingDate, vhMessage))
				throw new Exception(vhMessage.value);
			// With a starting date, bills dated earlier are hidden; the date is written into the
			// SQL text as eight digits in yyyyMMdd form inside $STRTODATE$(...).
			if (vhStartingDate.value != null)
				filter.append(" AND (A.DOC_DATE >= $STRTODATE$('")
						.append(new SimpleDateFormat("yyyyMMdd").format((Date) vhStartingDate.value)).append("'))");
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(nstmt, masterSql, filter.toString(), "", "", "CLB_NUM", vFilter, fieldNameMap);
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			// Rows go into the caller's set, which must already exist in vhRecordSet; nothing
			// creates it here.
			RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), (RecordSet) vhRecordSet.value);
			nstmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			return false;
		}
	}

	/**
	 * Creates a bill for the session owner. The unit in vKey is ignored; only its number is used,
	 * and when there is none, a number is fetched from SysRefNumberHome under CLB_NUM for this
	 * unit.
	 */
	@Override
	public boolean add(Object vKey, Object vDeltaRecordSets, VariantHolder<Object> vhKey,
			VariantHolder<Object> vhResultRecordSets, VariantHolder<String> vhMessage) throws RemoteException {
		try {
			DeltaRecordSet master = ((DeltaRecordSet[]) vDeltaRecordSets)[0];
			// the master must hold exactly one added record
			if (!(master.recordCount() == 1 && master.getState(0) == 1))
				throw new IllegalArgumentException();
			BigDecimal UNIT_ID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
					"CARD_RECLAIM_BILL_ADD", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			// For example, a null vKey or {x, null} fetches a number, while {x, "CLB7"} keeps
			// "CLB7" with UNIT_ID still the owner's.
			String CLB_NUM = vKey == null || ((Object[]) vKey)[1] == null
					? (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("CLB_NUM",
							UNIT_ID, 1)
					: (String) ((Object[]) vKey)[1];
			vhKey.value = new Object[] {UNIT_ID, CLB_NUM};
			Record record = master.getNewRecord(0);
			// A new bill always starts in PG with quantity zero, not effective, suspended or
			// cancelled, whatever the client sent. The checker and executor columns are left out
			// of the save, so only check and execute ever write them.
			record.getField("TTL_QTY").setNumber(BigDecimal.ZERO);
			record.getField("EFFECTIVE").setString("F");
			record.getField("PROGRESS").setString("PG");
			record.getField("SUSPENDED").setString("F");
			record.getField("CANCELLED").setString("F");
			vhResultRecordSets.value = save(UNIT_ID, CLB_NUM, (DeltaRecordSet[]) vDeltaRecordSets,
					new String[] {"CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Changes a bill of the session owner that is still in PG. vhKey may carry a new key: when it
	 * differs from vKey, the master and its CLB_DTL rows are rekeyed first, and everything after
	 * that works on the new key. compareTo is used so that, for example, unit 5 and 5.0 count as
	 * the same.
	 */
	@Override
	public boolean modify(Object vKey, Object vDeltaRecordSets, VariantHolder<Object> vhKey,
			VariantHolder<Object> vhResultRecordSets, VariantHolder<String> vhMessage) throws RemoteException {
		try {
			DeltaRecordSet master = ((DeltaRecordSet[]) vDeltaRecordSets)[0];
			// the master must hold exactly one modified record
			if (!(master.recordCount() == 1 && master.getState(0) == 2))
				throw new IllegalArgumentException();
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
					"CARD_RECLAIM_BILL_MODIFY", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			// A null vhKey means no rename, and vKey is echoed back.
			if (vhKey.value == null) {
				vhKey.value = vKey;
			} else if (((BigDecimal) ((Object[]) vhKey.value)[0]).compareTo(UNIT_ID) != 0
					|| !((Object[]) vhKey.value)[1].equals(((Object[]) vKey)[1])) {
				ResolveHelper resolveHelper = new ResolveHelper();
				resolveHelper.db = TxUnit.getConnection();
				resolveHelper.table = "CLB";
				resolveHelper.childTables = new String[] {"CLB_DTL"};
				resolveHelper.changeKey(vKey, vhKey.value);
			}
			// From here on the key in vhKey rules. The change() call that follows sets PROGRESS =
			// PROGRESS, which writes nothing new; it is used only for its count, so a bill that is
			// not PG, or is suspended or cancelled, makes modify fail before anything is saved.
			UNIT_ID = (BigDecimal) ((Object[]) vhKey.value)[0];
			String CLB_NUM = (String) ((Object[]) vhKey.value)[1];
			// only a bill in progress PG, neither suspended nor cancelled, can be changed
			if (change(UNIT_ID, CLB_NUM, "PROGRESS = PROGRESS", "PROGRESS = :PROGRESS", "PG") != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("CLB"), CLB_NUM));
			// TTL_QTY is left out as well, so a client value never overwrites the stored quantity;
			// save recounts it from the lines when any are sent.
			vhResultRecordSets.value = save(UNIT_ID, CLB_NUM, (DeltaRecordSet[]) vDeltaRecordSets,
					new String[] {"TTL_QTY", "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Deletes a bill in PG or CN, with CLB_DTL named as the child table, after the owner check and
	 * the delete privilege check.
	 */
	@Override
	public boolean remove(Object vKey, VariantHolder<String> vhMessage) throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
					"CARD_RECLAIM_BILL_DELETE", Global.UNKNOWN_ID, vhMessage))
				throw new Exception(vhMessage.value);
			// The SET writes nothing; the UPDATE only counts whether the row is PG or CN (PROGRESS
			// bound to PG, PROG_2 to CN) and is neither suspended nor cancelled. Any count other
			// than 1 refuses the delete.
			if (change(UNIT_ID, CLB_NUM, "PROGRESS = PROGRESS", "PROGRESS IN (:PROGRESS, :PROG_2)", "PG", "PROG_2",
					"CN") != 1)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("CLB"), CLB_NUM));
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "CLB";
			resolveHelper.childTables = new String[] {"CLB_DTL"};
			resolveHelper.removeByKey(vKey);
			// The audit comes only after the rows are removed; if it fails, the catch calls
			// TxUnit.setRollback like any other failure.
			audit("CARD_RECLAIM_BILL_DELETE", CLB_NUM);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves the bill from PG to CN. Whether an empty bill may be confirmed is read from the
	 * DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED parameter, looked up under the CLB code. When that
	 * says true and the bill has no lines, confirm fails before the status changes.
	 */
	@Override
	public boolean confirm(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_CONFIRM", vhMessage);
			PatternedCodeTable pct = new PatternedCodeTable(WaiterFactory.getWaiter(
					SysParameterHome.class).getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
			if (BoolStr.getBoolean(pct.get(new String[] {"CLB"}, null)) && cardNums(UNIT_ID, CLB_NUM).length == 0)
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("CLB"), CLB_NUM));
			// step throws MSG_DOC_CAN_NOT_BE_CONFIRMED when the bill is not PG or is suspended or
			// cancelled; the broadcast follows only a successful step.
			step(UNIT_ID, CLB_NUM, "PROGRESS = :NEW_PROGRESS", "CN", "PG", "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			broadcast("CARD_RECLAIM_BILL_CONFIRMED", UNIT_ID, CLB_NUM);
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves the bill from CN back to PG, undoing confirm; it makes no broadcast and no audit
	 * entry.
	 */
	@Override
	public boolean redo(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_REDO", vhMessage);
			step(UNIT_ID, CLB_NUM, "PROGRESS = :NEW_PROGRESS", "PG", "CN", "MSG_DOC_CAN_NOT_BE_REDONE");
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves the bill from CN to CK and records the session user and the SysInformationHome time as
	 * checker, then broadcasts and audits.
	 */
	@Override
	public boolean check(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_CHECK", vhMessage);
			step(UNIT_ID, CLB_NUM, "PROGRESS = :NEW_PROGRESS, CHKR_ID = :USER_ID, CHK_TIME = :NOW", "CK", "CN",
					"MSG_DOC_CAN_NOT_BE_CHECKED");
			broadcast("CARD_RECLAIM_BILL_CHECKED", UNIT_ID, CLB_NUM);
			audit("CARD_RECLAIM_BILL_CHECK", CLB_NUM);
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves the bill from CK back to CN and clears the checker columns that check wrote; it is
	 * audited but not broadcast.
	 */
	@Override
	public boolean uncheck(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_UNCHECK", vhMessage);
			step(UNIT_ID, CLB_NUM, "PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL", "CN", "CK",
					"MSG_DOC_CAN_NOT_BE_UNCHECKED");
			audit("CARD_RECLAIM_BILL_UNCHECK", CLB_NUM);
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Suspends a bill in any progress except EX. change still requires the bill to be unsuspended
	 * and not cancelled, so suspending twice fails. PROGRESS is bound to EX for the <> test, and
	 * NEW_SUSPENDED to T.
	 */
	@Override
	public boolean suspend(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_SUSPEND", vhMessage);
			// any bill not yet executed, neither suspended nor cancelled
			if (change(UNIT_ID, CLB_NUM, "SUSPENDED = :NEW_SUSPENDED", "PROGRESS <> :PROGRESS", "EX",
					"NEW_SUSPENDED", "T") == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("CLB"), CLB_NUM));
			audit("CARD_RECLAIM_BILL_SUSPEND", CLB_NUM);
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Written out instead of calling change, because change always requires SUSPENDED = 'F' and
	 * here the row must be 'T' and not cancelled. Progress is not tested, so the bill returns to
	 * whatever state it was suspended in.
	 */
	@Override
	public boolean resume(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_RESUME", vhMessage);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			nstmt.prepare("UPDATE CLB SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CLB_NUM = :CLB_NUM"
					+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CLB_NUM", CLB_NUM);
			nstmt.setString("SUSPENDED", "T");
			nstmt.setString("CANCELLED", "F");
			nstmt.setString("NEW_SUSPENDED", "F");
			int count = nstmt.executeUpdate();
			nstmt.close();
			if (count == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("CLB"), CLB_NUM));
			audit("CARD_RECLAIM_BILL_RESUME", CLB_NUM);
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Cancels a bill in PG, CN or CK that is neither suspended nor cancelled, so an EX bill cannot
	 * be abolished. Unlike remove, the row stays in CLB with CANCELLED = 'T'.
	 */
	@Override
	public boolean abolish(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_ABOLISH", vhMessage);
			if (change(UNIT_ID, CLB_NUM, "CANCELLED = :NEW_CANCELLED", "PROGRESS IN (:PROGRESS, :PROG_2, :PROG_3)", "PG",
					"PROG_2", "CN", "PROG_3", "CK", "NEW_CANCELLED", "T") == 0)
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("CLB"), CLB_NUM));
			audit("CARD_RECLAIM_BILL_ABOLISH", CLB_NUM);
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves the bill from CK to EX. This is the only step that sets EFFECTIVE to 'T' and records
	 * the executor; the listed cards are then reclaimed through CardHome.
	 */
	@Override
	public boolean execute(Object vKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vKey)[0];
			String CLB_NUM = (String) ((Object[]) vKey)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID))
				throw new IllegalArgumentException();
			validate("CARD_RECLAIM_BILL_EXECUTE", vhMessage);
			step(UNIT_ID, CLB_NUM,
					"PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = :USER_ID, EXEC_TIME = :NOW", "EX",
					"CK", "MSG_DOC_CAN_NOT_BE_EXECUTED");
			// the cards go back from the holding unit (and the shop that opened them) to this unit
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			// step has just matched this row (it throws otherwise), so the result of rs.next() is
			// not tested.
			nstmt.prepare("SELECT HOLD_UNIT_ID, SHOP_ID FROM CLB WHERE UNIT_ID = :UNIT_ID AND CLB_NUM = :CLB_NUM");
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			nstmt.setString("CLB_NUM", CLB_NUM);
			ResultSet rs = nstmt.executeQuery();
			rs.next();
			// CardHome.reclaim receives HOLD_UNIT_ID, the bill's SHOP_ID under the key
			// OPEN_SHOP_ID, and the card numbers in line order as CARD_NUM_LIST; a bill with no
			// lines gives an empty array.
			HashMap hashMap = new HashMap();
			hashMap.put("HOLD_UNIT_ID", rs.getBigDecimal("HOLD_UNIT_ID"));
			hashMap.put("OPEN_SHOP_ID", rs.getBigDecimal("SHOP_ID"));
			rs.close();
			nstmt.close();
			hashMap.put("CARD_NUM_LIST", cardNums(UNIT_ID, CLB_NUM));
			// A refused reclaim throws with CardHome's message. The catch then calls setRollback
			// after the EX step, and no broadcast or audit happens.
			if (!WaiterFactory.getWaiter(CardHome.class).reclaim(hashMap, vhMessage))
				throw new Exception(vhMessage.value);
			broadcast("CARD_RECLAIM_BILL_EXECUTED", UNIT_ID, CLB_NUM);
			audit("CARD_RECLAIM_BILL_EXECUTE", CLB_NUM);
			return reload(vKey, vhRecordSets, vhMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts the owner's bills waiting for a step. An entity name ending in TO_CONFIRM counts PG,
	 * TO_CHECK counts CN and TO_EXECUTE counts CK; any other name builds a PROGRESS leaf with
	 * operator ISN and no value. Every count also requires CANCELLED = 'F' and SUSPENDED = 'F'.
	 */
	@Override
	public boolean enquireTodo(Object vSession, String entityName, BigDecimal[] ownerIds,
			VariantHolder<Integer> vhCount, VariantHolder<String> vhFilter, VariantHolder<String> vhMessage) {
		try {
			// The unit comes from the second element of vSession, not from the WaiterFactory
			// session, and ownerIds is not read.
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) vSession)[1];
			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));
			String progress = entityName.endsWith("TO_CONFIRM") ? "PG"
					: entityName.endsWith("TO_CHECK") ? "CN" : entityName.endsWith("TO_EXECUTE") ? "CK" : null;
			ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, progress == null ? "ISN" : "=");
			if (progress != null)
				cln.setString(progress);
			ct.addChildLast(ct.getRoot(), cln);
			for (String flag : new String[] {"CANCELLED", "SUSPENDED"}) {
				cln = new ConditionLeafNode(flag, 22, "=");
				cln.setString("F");
				ct.addChildLast(ct.getRoot(), cln);
			}
			// The same condition tree produces the count here and is marshalled into vhFilter, so
			// the filter handed back is the one that was counted.
			HashMap extendFilterData = new HashMap();
			extendFilterData.put("filter", ct);
			NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(nstmt, "SELECT COUNT(*) AS CNT FROM CLB", "UNIT_ID = :UNIT_ID", "", "", "",
					extendFilterData, null);
			nstmt.setBigDecimal("UNIT_ID", UNIT_ID);
			ResultSet rs = nstmt.executeQuery();
			// A query with no row gives a count of 0.
			vhCount.value = rs.next() ? rs.getInt("CNT") : 0;
			nstmt.close();
			vhFilter.value = new String(ct.marshal());
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, vhMessage);
			return false;
		}
	}

	/**
	 * Loads the bill's master and lines into the non-null sets (only their structure when num is
	 * null); false when the master was asked for and there is no such bill.
	 */
	private boolean load(BigDecimal unitId, String num, RecordSet[] sets) throws Exception {
		// A null num gives WHERE 1 = 2: the queries return no rows but still their columns, which
		// is how getStructure gets the shape of the sets.
		String where = num == null ? " WHERE 1 = 2" : " WHERE A.UNIT_ID = :UNIT_ID AND A.CLB_NUM = :CLB_NUM";
		NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
		boolean exists = true;
		// Pass 0 is the master and pass 1 the lines. A null master set with a number runs only
		// SELECT CLB_NUM to learn whether the bill exists; a null or absent line set skips the
		// lines.
		for (int i = 0; i < 2; i++) {
			if (i == 0 && sets[0] == null && num != null) {
				nstmt.prepare("SELECT CLB_NUM FROM CLB A" + where);
			} else if (sets.length > i && sets[i] != null) {
				nstmt.prepare((i == 0 ? masterSql : detailSql) + where + (i == 1 ? " ORDER BY A.LINE_NUM" : ""));
			} else {
				continue;
			}
			if (num != null) {
				nstmt.setBigDecimal("UNIT_ID", unitId);
				nstmt.setString("CLB_NUM", num);
			}
			ResultSet rs = nstmt.executeQuery();
			if (sets[i] == null) {
				exists = rs.next();
				rs.close();
			} else {
				RecordSetHelper.loadFromResultSet(rs, sets[i]);
				// Only the master pass decides exists; the lines pass keeps the value. For
				// example, a bill with no lines still loads with exists true, while with a null
				// num the master set stays empty and exists is false.
				exists = i == 0 ? sets[0].recordCount() > 0 : exists;
			}
		}
		nstmt.close();
		return exists;
	}

	/**
	 * Saves the master delta (as operated by the session user now) and the line deltas of the bill,
	 * recounts TTL_QTY from the lines, and answers the saved deltas.
	 */
	private DeltaRecordSet[] save(BigDecimal unitId, String num, DeltaRecordSet[] deltas, String[] omitFields)
			throws Exception {
		// deltas[0] is the master delta holding its one new record; deltas[1] may be null.
		DeltaRecordSet master = deltas[0];
		DeltaRecordSet detail = deltas[1];
		// One server time from SysInformationHome stamps both DOC_DATE, when it is empty, and
		// OP_TIME.
		Date date = WaiterFactory.getWaiter(SysInformationHome.class).now();
		Record record = master.getNewRecord(0);
		if (record.getField("DOC_DATE").isNull())
			record.getField("DOC_DATE").setDate(date);
		// default the holder to the current owner unit
		if (record.getField("HOLD_UNIT_ID").isNull()) {
			record.getField("HOLD_UNIT_ID").setNumber(unitId);
			record.getField("HOLD_UNIT_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"));
			record.getField("HOLD_UNIT_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("OWNER_NAME"));
		}
		// The operator is always the session user, overwriting whatever the client sent; the
		// number and name are filled in as well for the returned delta.
		record.getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
		record.getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
		record.getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
		record.getField("OP_TIME").setTimestamp(date);

		ResolveHelper resolveHelper = new ResolveHelper();
		resolveHelper.db = TxUnit.getConnection();
		resolveHelper.table = "CLB";
		// The key chosen by add or modify is handed over as foreignKeyValues for both tables.
		// omitFields applies to the master only and is cleared before the lines are saved.
		resolveHelper.option = 1;
		HashMap foreignKeyValues = new HashMap();
		foreignKeyValues.put("UNIT_ID", unitId);
		foreignKeyValues.put("CLB_NUM", num);
		resolveHelper.foreignKeyValues = foreignKeyValues;
		resolveHelper.omitFields = omitFields;
		resolveHelper.save(master);
		// Lines are saved and TTL_QTY is aggregated only when the line delta has records; with
		// none, the record's TTL_QTY keeps its value (zero from add).
		if (detail != null && detail.recordCount() > 0) {
			resolveHelper.table = "CLB_DTL";
			resolveHelper.omitFields = null;
			resolveHelper.save(detail);
			Object[] aggregated = resolveHelper.aggregate(
					new ResolveHelper.Aggregate[] {new ResolveHelper.Aggregate(1, "UNIT_ID", "TTL_QTY")}, "CLB");
			record.getField("TTL_QTY").setNumber((BigDecimal) aggregated[0]);
		}
		// The answer is filled by saveToDeltaRecordSet; its line set stays empty when no line
		// delta was passed.
		DeltaRecordSet[] result = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet()};
		RecordSetHelper.saveToDeltaRecordSet(master, result[0]);
		if (detail != null)
			RecordSetHelper.saveToDeltaRecordSet(detail, result[1]);
		return result;
	}

	/**
	 * Updates the bill with set where condition holds and it is neither suspended nor cancelled;
	 * PROGRESS is bound to progress, pairs (name, value, ...) add further parameters. The number of
	 * rows changed.
	 */
	private int change(BigDecimal unitId, String num, String set, String condition, String progress,
			Object... pairs) throws Exception {
		// Every guard sits in the WHERE, so the test and the write are one statement, and a count
		// of 0 means the bill is missing or in the wrong state. pairs are read as name, value in
		// order: for example ("PROG_2", "CN", "NEW_CANCELLED", "T") binds PROG_2 = CN and
		// NEW_CANCELLED = T. An odd length fails at pairs[i + 1].
		NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
		nstmt.prepare("UPDATE CLB SET " + set + " WHERE UNIT_ID = :UNIT_ID AND CLB_NUM = :CLB_NUM AND " + condition
				+ " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
		nstmt.setBigDecimal("UNIT_ID", unitId);
		nstmt.setString("CLB_NUM", num);
		nstmt.setString("PROGRESS", progress);
		nstmt.setString("SUSPENDED", "F");
		nstmt.setString("CANCELLED", "F");
		for (int i = 0; i < pairs.length; i += 2)
			nstmt.setObject((String) pairs[i], pairs[i + 1]);
		int count = nstmt.executeUpdate();
		nstmt.close();
		return count;
	}

	/**
	 * Moves the bill from progress from to to; set names the columns written (NEW_PROGRESS,
	 * NEW_EFFECTIVE 'T', USER_ID and NOW are bound). Fails with sentence when the bill is not there.
	 */
	private void step(BigDecimal unitId, String num, String set, String to, String from, String sentence)
			throws Exception {
		// NOW comes from SysInformationHome, as in save, not from the JVM clock. All four values
		// are bound on every call whatever set names; redo's set, for example, uses only
		// NEW_PROGRESS.
		Timestamp now = new Timestamp(WaiterFactory.getWaiter(SysInformationHome.class).now()
				.getTime());
		if (change(unitId, num, set, "PROGRESS = :PROGRESS", from, "NEW_PROGRESS", to, "NEW_EFFECTIVE", "T",
				"USER_ID", WaiterFactory.getSession().getContext().getTopic("USER_ID"), "NOW", now) == 0)
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(sentence),
					DataModel.getDefault().getCaption("CLB"), num));
	}

	/**
	 * Throws with the message SysUserPaHome fills in when the session user lacks the privilege.
	 */
	private void validate(String privilege, VariantHolder<String> vhMessage) throws Exception {
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privilege,
				Global.UNKNOWN_ID, vhMessage))
			throw new Exception(vhMessage.value);
	}

	/** The card numbers of the bill's lines, in line order. */
	private String[] cardNums(BigDecimal unitId, String num) throws Exception {
		// Gives an empty array when the bill has no lines; confirm and execute both rely on this.
		NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());
		nstmt.prepare("SELECT CARD_NUM FROM CLB_DTL WHERE UNIT_ID = :UNIT_ID AND CLB_NUM = :CLB_NUM ORDER BY LINE_NUM");
		nstmt.setBigDecimal("UNIT_ID", unitId);
		nstmt.setString("CLB_NUM", num);
		ArrayList<String> list = new ArrayList<String>();
		ResultSet rs = nstmt.executeQuery();
		while (rs.next())
			list.add(rs.getString("CARD_NUM"));
		rs.close();
		nstmt.close();
		return list.toArray(new String[list.size()]);
	}

	/** Answers the bill as it now stands when the caller asked for it. */
	private boolean reload(Object key, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhMessage)
			throws RemoteException {
		// With a null holder the caller wants no data and gets true without a read; otherwise the
		// result is get's, which is false only when the bill no longer exists.
		return vhRecordSets == null || get(key, vhRecordSets, vhMessage);
	}

	private void broadcast(String msgId, BigDecimal unitId, String num) throws Exception {
		// Sent for the bill's unit with the number as the message argument and a key string such
		// as UNIT_ID=12;CLB_NUM=CLB0001, built by string concatenation.
		WaiterFactory.getWaiter(SysMessageHome.class).broadcast(msgId, unitId, Global.UNKNOWN_ID,
				new Object[] {num}, "UNIT_ID=" + unitId + ";CLB_NUM=" + num);
	}

	private void audit(String auditId, String num) throws Exception {
		// Logged with the session owner code and the bill number as arguments; the unit id itself
		// is not passed.
		WaiterFactory.getWaiter(SysAuditHome.class).audit(null, auditId,
				new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), num});
	}
}
