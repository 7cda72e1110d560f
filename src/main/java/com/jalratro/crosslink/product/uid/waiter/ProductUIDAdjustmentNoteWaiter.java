/*
 * Handles the server side of UID adjustment notes: reading, listing, saving and moving notes
 * through their states, each keyed by Object[]{UNIT_ID, UAN_NUM}. Reads use headerSql for the UAN
 * header and detailSql for the UAN_UID lines, while saves go through ResolveHelper. Every state
 * action goes through change(), which first checks the privilege against the note's warehouse and
 * then runs an UPDATE that matches only when the note is in the required state. A matched row
 * count of zero becomes the action's error message. Writing methods report failure as false with a
 * message and mark the transaction for rollback, so nothing written before the failure is kept.
 * After a successful action, reload returns the fresh note.
 */
package com.jalratro.crosslink.product.uid.waiter;

import com.jalratro.crosslink.product.uid.homeintf.ProductUIDAdjustmentNoteHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDStockHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * UID adjustment note (UAN, lines UAN_UID): moves single product units into (QTY 1) or out of
 * (QTY -1) the UID stock of the note's warehouse. Progress PG -> CN (confirm) -> CK (check) -> EX
 * (execute, posted through ProductUIDStockHome.update). Privileges are checked against the
 * note's warehouse, as the screen does.
 */
public class ProductUIDAdjustmentNoteWaiter implements ProductUIDAdjustmentNoteHome {

	/**
	 * Every join is an outer join, so a note is still returned when its unit, people or warehouse
	 * are missing. The SYS_PRSNL_OWNER and SYS_UNIT_OWNER joins also match on A.UNIT_ID, so the
	 * numbers shown are the ones the note's owner uses. The trailing space lets callers append a
	 * WHERE clause directly.
	 */
	private static final String headerSql =
			  "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.UAN_NUM, A.DOC_DATE, A.WAREH_ID, "
			+ "I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, "
			+ "F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, G.PRSNL_NUM AS CHKR_NUM, H.FULL_NAME AS CHKR_NAME, "
			+ "A.CHK_TIME, A.EXTR_ID, C.PRSNL_NUM AS EXTR_NUM, D.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
			+ "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
			+ "FROM (((((((((UAN A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL_OWNER C ON (A.EXTR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN "
			+ "SYS_PRSNL D ON (A.EXTR_ID = D.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER E ON "
			+ "(A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL F ON "
			+ "(A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CHKR_ID = G.PRSNL_ID "
			+ "AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL H ON (A.CHKR_ID = H.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.WAREH_ID = I.UNIT_ID AND A.UNIT_ID = I.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT J ON (A.WAREH_ID = J.UNIT_ID)) ";

	/**
	 * These are inner joins, so a line whose product or product class row is missing is not
	 * returned.
	 */
	private static final String detailSql =
			  "SELECT A.UNIT_ID, A.UAN_NUM, A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, "
			+ "C.PROD_NAME, C.BRAND_ID, B.EDITION, B.COLOR_ID, B.SPEC_ID, C.QTY_DIGIT, A.PROD_UID, A.QTY "
			+ "FROM ((UAN_UID A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

	/**
	 * Maps client filter names to SQL columns in list(). "NAME=ALIAS.COL" maps NAME to ALIAS.COL,
	 * "B.X" maps X to B.X, and a bare name maps to A.name.
	 */
	private static final String[] headerFields = { "UNIT_ID", "B.UNIT_CODE", "B.UNIT_NAME", "UAN_NUM",
			"DOC_DATE", "WAREH_ID", "WAREH_NUM=I.UNIT_NUM", "WAREH_NAME=J.UNIT_NAME", "OPR_ID",
			"OPR_NUM=E.PRSNL_NUM", "OPR_NAME=F.FULL_NAME", "OP_TIME", "CHKR_ID", "CHKR_NUM=G.PRSNL_NUM",
			"CHKR_NAME=H.FULL_NAME", "CHK_TIME", "EXTR_ID", "EXTR_NUM=C.PRSNL_NUM", "EXTR_NAME=D.FULL_NAME",
			"EXEC_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED", "REMARKS" };

	@Override
	public boolean getStructure(VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			// The caller may pass its own array and leave one slot null to skip that set.
			if (output.value == null) {
				output.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet[] sets = (RecordSet[]) output.value;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			if (sets[0] != null) {
				// "WHERE 1 = 2" returns no rows, so only the column layout of each query is
				// loaded.
				st.prepare(headerSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), sets[0]);
			}
			if (sets[1] != null) {
				st.prepare(detailSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), sets[1]);
			}
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	@Override
	public boolean get(Object key, VariantHolder<Object> output, VariantHolder<String> error)
			throws RemoteException {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String UAN_NUM = (String) ((Object[]) key)[1];
			// When output is null, the method only checks that the note exists.
			if (output != null && output.value == null) {
				output.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
			}
			RecordSet header = output != null ? ((RecordSet[]) output.value)[0] : null;
			RecordSet detail = output != null ? ((RecordSet[]) output.value)[1] : null;
			boolean res;
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			st.prepare(headerSql + " WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :UAN_NUM");
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UAN_NUM", UAN_NUM);
			ResultSet reset = st.executeQuery();
			// With a header set, existence is judged by the loaded row count. Without one, the
			// first row of the result is tested.
			if (header != null) {
				RecordSetHelper.loadFromResultSet(reset, header);
				res = header.recordCount() > 0;
			} else {
				res = reset.next();
				reset.close();
			}
			if (detail != null) {
				// detailSql goes through DocProductClassSQLExtender with the UAN formula and
				// "C;B", and the key filter is appended to whatever SQL comes back.
				st.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("UAN"), detailSql, "C;B")
						+ " WHERE A.UNIT_ID = :UNIT_ID AND A.UAN_NUM = :UAN_NUM");
				st.setBigDecimal("UNIT_ID", UNIT_ID);
				st.setString("UAN_NUM", UAN_NUM);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), detail);
			}
			st.close();
			// A missing note yields false with a message built from the UAN caption and the
			// number, not an exception. Other failures in get are rethrown as RemoteException.
			if (!res) {
				error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
						DataModel.getDefault().getCaption("UAN"), UAN_NUM);
			}
			return res;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the notes of the current owner in the warehouses the user may view (and from the
	 * user's starting date on).
	 */
	@Override
	public boolean list(Object filter, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			HashMap<String, String> map = new HashMap<String, String>();
			// For example, "WAREH_NUM=I.UNIT_NUM" maps WAREH_NUM to I.UNIT_NUM, "B.UNIT_CODE" maps
			// UNIT_CODE to B.UNIT_CODE, and "DOC_DATE" maps to A.DOC_DATE.
			for (String f : headerFields) {
				int eq = f.indexOf('=');
				if (eq > 0) {
					map.put(f.substring(0, eq), f.substring(eq + 1));
				} else if (f.startsWith("B.")) {
					map.put(f.substring(2), f);
				} else {
					map.put(f, "A." + f);
				}
			}
			StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			VariantHolder<Boolean> all = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> warehIds = new VariantHolder<BigDecimal[]>();
			// examine either sets all to true or returns the warehouse ids the user may view.
			// Those ids are written into the SQL text as literals.
			if (!userPa.examine(null, "PRODUCT_UID_ADJUSTMENT_NOTE_VIEW", all, warehIds, error)) {
				throw new Exception(error.value);
			}
			if (!all.value) {
				where.append(" AND (A.WAREH_ID IN (");
				for (int i = 0; i < warehIds.value.length; i++) {
					where.append(i > 0 ? "," : "").append(warehIds.value[i]);
				}
				where.append("))");
			}
			VariantHolder startDate = new VariantHolder();
			if (!userPa.getStartingDate(null, startDate, error)) {
				throw new Exception(error.value);
			}
			// The starting date is formatted as yyyyMMdd and passed to the $STRTODATE$ placeholder
			// in the SQL text.
			if (startDate.value != null) {
				where.append(" AND (A.DOC_DATE >= $STRTODATE$('"
						+ new SimpleDateFormat("yyyyMMdd").format((Date) startDate.value) + "'))");
			}
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// composeSql joins headerSql, the where text and the client filter, using map to turn
			// filter field names into columns.
			ProvideHelper.composeSql(st, headerSql, where.toString(), "", "", "A.UAN_NUM", filter, map);
			// UNIT_ID is bound after composing, from the session's OWNER_ID, so only the current
			// owner's notes are listed.
			st.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			// In list, output.value must already hold a single RecordSet, not the two-element
			// array used by get.
			RecordSetHelper.loadFromResultSet(st.executeQuery(), (RecordSet) output.value);
			st.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	@Override
	public boolean add(Object oldKey, Object delta, VariantHolder<Object> newKey, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			DeltaRecordSet h = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet d = ((DeltaRecordSet[]) delta)[1];
			// The header delta must hold exactly one record, in state 1. Anything else is rejected
			// before any write.
			if (!(h.recordCount() == 1 && h.getState(0) == 1)) {
				throw new IllegalArgumentException();
			}
			BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			// The privilege is checked against the warehouse named in the new header, before a
			// number is fetched or anything is saved.
			validate("PRODUCT_UID_ADJUSTMENT_NOTE_ADD", h.getNewRecord(0).getField("WAREH_ID").getNumber(), error);
			String UAN_NUM;
			// A new number comes from SysRefNumberHome unless the client already supplied one in
			// oldKey.
			if (oldKey == null || ((Object[]) oldKey)[1] == null) {
				UAN_NUM = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("UAN_NUM",
						OWNER_ID, 1);
			} else {
				UAN_NUM = (String) ((Object[]) oldKey)[1];
			}
			// The key's owner is always the session's OWNER_ID, whatever the header carried.
			newKey.value = new Object[] { OWNER_ID, UAN_NUM };
			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			// DOC_DATE defaults to the server time. The operator, operation time, state flags and
			// PG progress are always overwritten, so a new note starts unconfirmed, unsuspended
			// and not cancelled.
			if (h.getNewRecord(0).getField("DOC_DATE").isNull()) {
				h.getNewRecord(0).getField("DOC_DATE").setDate(now);
			}
			h.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
			h.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			h.getNewRecord(0).getField("EFFECTIVE").setString("F");
			h.getNewRecord(0).getField("PROGRESS").setString("PG");
			h.getNewRecord(0).getField("SUSPENDED").setString("F");
			h.getNewRecord(0).getField("CANCELLED").setString("F");
			ResolveHelper resolve = resolver(OWNER_ID, UAN_NUM);
			// Checker and executor fields are left out of the insert, so they start empty. The
			// resolver supplies UNIT_ID and UAN_NUM as key values.
			resolve.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME" };
			resolve.save(h);
			if (d.recordCount() > 0) {
				// The same resolver is reused for the lines, keeping its key values and omitted
				// fields.
				resolve.table = "UAN_UID";
				resolve.save(d);
			}
			output.value = deltas(h, d);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// This undoes a header that was saved before a line save failed.
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean modify(Object oldKey, Object delta, VariantHolder<Object> newKey, VariantHolder<Object> output,
			VariantHolder<String> error) {
		try {
			DeltaRecordSet h = ((DeltaRecordSet[]) delta)[0];
			DeltaRecordSet d = ((DeltaRecordSet[]) delta)[1];
			// The header delta must hold exactly one record, in state 2.
			if (!(h.recordCount() == 1 && h.getState(0) == 2)) {
				throw new IllegalArgumentException();
			}
			// A null newKey means the key is unchanged. A different key is applied to UAN and its
			// UAN_UID lines before the other checks. compareTo is used so that, for example, 1 and
			// 1.0 count as the same unit.
			if (newKey.value == null) {
				newKey.value = oldKey;
			} else if (((BigDecimal) ((Object[]) oldKey)[0]).compareTo((BigDecimal) ((Object[]) newKey.value)[0]) != 0
					|| !((Object[]) oldKey)[1].equals(((Object[]) newKey.value)[1])) {
				ResolveHelper resolve = new ResolveHelper();
				resolve.db = TxUnit.getConnection();
				resolve.table = "UAN";
				resolve.childTables = new String[] { "UAN_UID" };
				resolve.changeKey(oldKey, newKey.value);
			}
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) newKey.value)[0];
			String UAN_NUM = (String) ((Object[]) newKey.value)[1];
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}
			validate("PRODUCT_UID_ADJUSTMENT_NOTE_MODIFY", h.getNewRecord(0).getField("WAREH_ID").getNumber(), error);
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			// This UPDATE changes nothing. It only counts the note as editable when it is PG and
			// neither suspended nor cancelled; any other count aborts the save.
			st.prepare("UPDATE UAN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND UAN_NUM = :UAN_NUM "
					+ "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("UNIT_ID", UNIT_ID);
			st.setString("UAN_NUM", UAN_NUM);
			st.setString("PROGRESS", "PG");
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			if (st.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
						DataModel.getDefault().getCaption("UAN"), UAN_NUM));
			}
			st.close();
			h.getNewRecord(0).getField("OPR_ID").setNumber(
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			h.getNewRecord(0).getField("OP_TIME").setTimestamp(
					WaiterFactory.getWaiter(SysInformationHome.class).now());
			ResolveHelper resolve = resolver(UNIT_ID, UAN_NUM);
			// The state and approval fields are omitted, so modify can never change progress or
			// flags. Only state actions do that.
			resolve.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME", "EFFECTIVE",
					"PROGRESS", "SUSPENDED", "CANCELLED" };
			resolve.save(h);
			if (d.recordCount() > 0) {
				resolve.table = "UAN_UID";
				resolve.save(d);
			}
			output.value = deltas(h, d);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean remove(Object key, VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String UAN_NUM = (String) ((Object[]) key)[1];
			// Only the session owner's notes can be removed.
			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(UNIT_ID)) {
				throw new IllegalArgumentException();
			}
			// The no-op set is used only for change()'s privilege and state check, which allows
			// deletion in PG or CN when the note is not suspended or cancelled.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_DELETE", "PROGRESS = PROGRESS",
					"PROGRESS IN (:PG, :CN) AND SUSPENDED = :F AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_DELETED");
			ResolveHelper resolve = new ResolveHelper();
			resolve.db = TxUnit.getConnection();
			resolve.table = "UAN";
			resolve.childTables = new String[] { "UAN_UID" };
			// The note is deleted by key together with its UAN_UID lines.
			resolve.removeByKey(key);
			audit("PRODUCT_UID_ADJUSTMENT_NOTE_DELETE", UAN_NUM);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean confirm(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String UAN_NUM = (String) ((Object[]) key)[1];
			SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
			// The system parameter is read as a patterned code table keyed by "UAN". When it is
			// true, a note without lines cannot be confirmed.
			if (BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					.get(new String[] { "UAN" }, null))) {
				NamedStatement st = new NamedStatement(TxUnit.getConnection());
				st.prepare("SELECT COUNT(*) AS CNT FROM UAN_UID WHERE UNIT_ID = :UNIT_ID AND UAN_NUM = :UAN_NUM");
				st.setBigDecimal("UNIT_ID", UNIT_ID);
				st.setString("UAN_NUM", UAN_NUM);
				ResultSet rs = st.executeQuery();
				// A missing count row is treated as zero lines.
				boolean empty = !rs.next() || rs.getInt("CNT") == 0;
				st.close();
				if (empty) {
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("UAN"), UAN_NUM));
				}
			}
			// Moves the note from PG to CN.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_CONFIRM", "PROGRESS = :CN",
					"PROGRESS = :PG AND SUSPENDED = :F AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			broadcast("PRODUCT_UID_ADJUSTMENT_NOTE_CONFIRMED", UNIT_ID, UAN_NUM);
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean redo(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			// Moves the note back from CN to PG.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_REDO", "PROGRESS = :PG",
					"PROGRESS = :CN AND SUSPENDED = :F AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_REDONE");
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean check(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			// :USER_ID makes change() bind the caller and the server time as the checker and the
			// check time.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_CHECK", "PROGRESS = :CK, CHKR_ID = :USER_ID, CHK_TIME = :NOW",
					"PROGRESS = :CN AND SUSPENDED = :F AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_CHECKED");
			broadcast("PRODUCT_UID_ADJUSTMENT_NOTE_CHECK", (BigDecimal) ((Object[]) key)[0], (String) ((Object[]) key)[1]);
			audit("PRODUCT_UID_ADJUSTMENT_NOTE_CHECK", (String) ((Object[]) key)[1]);
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean uncheck(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			// Returns the note from CK to CN and clears the checker. No :USER_ID appears, so no
			// user or time is bound.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_UNCHECK", "PROGRESS = :CN, CHKR_ID = NULL, CHK_TIME = NULL",
					"PROGRESS = :CK AND SUSPENDED = :F AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_UNCHECKED");
			audit("PRODUCT_UID_ADJUSTMENT_NOTE_UNCHECK", (String) ((Object[]) key)[1]);
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean suspend(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			// A note at any progress except EX can be suspended.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_SUSPEND", "SUSPENDED = :T",
					"PROGRESS <> :EX AND SUSPENDED = :F AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_SUSPENDED");
			audit("PRODUCT_UID_ADJUSTMENT_NOTE_SUSPEND", (String) ((Object[]) key)[1]);
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean resume(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			// Resuming requires only that the note is suspended and not cancelled; progress is not
			// checked.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_RESUME", "SUSPENDED = :F",
					"SUSPENDED = :T AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_RESUMED");
			audit("PRODUCT_UID_ADJUSTMENT_NOTE_RESUME", (String) ((Object[]) key)[1]);
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean abolish(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			// Cancelling is allowed in PG, CN or CK even while the note is suspended, because
			// SUSPENDED is not in the condition.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_ABOLISH", "CANCELLED = :T",
					"PROGRESS IN (:PG, :CN, :CK) AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_ABOLISHED");
			audit("PRODUCT_UID_ADJUSTMENT_NOTE_ABOLISH", (String) ((Object[]) key)[1]);
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Posts a checked note: it becomes effective and its units are moved in or out of the UID
	 * stock of its warehouse (ProductUIDStockHome.update, which also logs PROD_UID_TX).
	 */
	@Override
	public boolean execute(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		try {
			BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
			String UAN_NUM = (String) ((Object[]) key)[1];
			// The state is switched to EX before stock is posted. If the stock update fails, the
			// rollback also undoes the state change.
			change(key, "PRODUCT_UID_ADJUSTMENT_NOTE_EXECUTE",
					"PROGRESS = :EX, EFFECTIVE = :T, EXTR_ID = :USER_ID, EXEC_TIME = :NOW",
					"PROGRESS = :CK AND SUSPENDED = :F AND CANCELLED = :F", "MSG_DOC_CAN_NOT_BE_EXECUTED");
			if (!WaiterFactory.getWaiter(ProductUIDStockHome.class).update("UAN", UNIT_ID,
					UAN_NUM, false, error)) {
				throw new Exception(error.value);
			}
			broadcast("PRODUCT_UID_ADJUSTMENT_NOTE_EXECUTE", UNIT_ID, UAN_NUM);
			audit("PRODUCT_UID_ADJUSTMENT_NOTE_EXECUTE", UAN_NUM);
			return reload(key, output, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean enquireTodo(Object option, String type, BigDecimal[] branchUnitIds, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> error) {
		try {
			// option[1] is the owner whose notes are counted.
			BigDecimal OWNER_ID = (BigDecimal) ((Object[]) option)[1];
			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode progress;
			// The type suffix picks the progress to count: TO_CONFIRM gives PG, TO_CHECK gives CN
			// and TO_EXECUTE gives CK. Any other type uses the "ISN" operator on PROGRESS.
			if (type.endsWith("TO_CONFIRM") || type.endsWith("TO_CHECK") || type.endsWith("TO_EXECUTE")) {
				progress = new ConditionLeafNode("PROGRESS", 22, "=");
				progress.setString(type.endsWith("TO_CONFIRM") ? "PG" : type.endsWith("TO_CHECK") ? "CN" : "CK");
			} else {
				progress = new ConditionLeafNode("PROGRESS", 22, "ISN");
			}
			ct.addChildLast(ct.getRoot(), progress);
			ConditionLeafNode cancelled = new ConditionLeafNode("CANCELLED", 22, "=");
			cancelled.setString("F");
			ct.addChildLast(ct.getRoot(), cancelled);
			ConditionLeafNode suspended = new ConditionLeafNode("SUSPENDED", 22, "=");
			suspended.setString("F");
			ct.addChildLast(ct.getRoot(), suspended);
			int backwardDays = 3;
			try {
				backwardDays = Integer.parseInt(new PatternedCodeTable(WaiterFactory
						.getWaiter(SysParameterHome.class).getValue("TODO_TRACE_DAYS")).get(new String[] { "UAN" }, null));
			} catch (Exception e) {
				// no setting for UAN: the default trace days apply
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(WaiterFactory.getWaiter(SysInformationHome.class).now());
			// With the default of 3, only notes dated strictly later than three days before the
			// server time are counted.
			cal.add(Calendar.DATE, -backwardDays);
			ConditionLeafNode startDate = new ConditionLeafNode("DOC_DATE", 11, ">");
			startDate.setDate(cal.getTime());
			ct.addChildLast(ct.getRoot(), startDate);
			StringBuffer where = new StringBuffer("UNIT_ID = :UNIT_ID");
			// A null branchUnitIds means no warehouse limit. The list starts with -1, so an empty
			// array still gives valid SQL that matches no warehouse.
			if (branchUnitIds != null) {
				where.append(" AND WAREH_ID IN (-1");
				for (BigDecimal id : branchUnitIds) {
					where.append(",").append(id);
				}
				where.append(")");
			}
			HashMap<String, Object> filterMap = new HashMap<String, Object>();
			filterMap.put("filter", ct);
			NamedStatement st = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(st, "SELECT COUNT(*) AS CNT FROM UAN", where.toString(), "", "", "", filterMap, null);
			st.setBigDecimal("UNIT_ID", OWNER_ID);
			ResultSet rs = st.executeQuery();
			count.value = rs.next() ? rs.getInt("CNT") : 0;
			st.close();
			// The marshalled condition tree is returned so the caller can list the same notes that
			// were counted.
			filter.value = new String(ct.marshal());
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/** Throws with the privilege message unless the user holds privId for the warehouse. */
	private void validate(String privId, BigDecimal warehId, VariantHolder<String> error) throws Exception {
		// A note with no warehouse is checked against Global.UNKNOWN_ID.
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privId,
				warehId == null ? Global.UNKNOWN_ID : warehId, error)) {
			throw new Exception(error.value);
		}
	}

	/**
	 * Checks privId against the note's warehouse, then sets `set` on the note where `state`
	 * holds (:USER_ID and :NOW are the caller and the server time); throws sentence when the note
	 * is missing or not in that state.
	 */
	private void change(Object key, String privId, String set, String state, String sentence) throws Exception {
		// The warehouse is read first so that the privilege can be checked against it. A missing
		// note gives a null warehouse, passes through validate with Global.UNKNOWN_ID, and then
		// fails at the UPDATE with `sentence`.
		BigDecimal UNIT_ID = (BigDecimal) ((Object[]) key)[0];
		String UAN_NUM = (String) ((Object[]) key)[1];
		NamedStatement st = new NamedStatement(TxUnit.getConnection());
		st.prepare("SELECT WAREH_ID FROM UAN WHERE UNIT_ID = :UNIT_ID AND UAN_NUM = :UAN_NUM");
		st.setBigDecimal("UNIT_ID", UNIT_ID);
		st.setString("UAN_NUM", UAN_NUM);
		ResultSet rs = st.executeQuery();
		BigDecimal warehId = rs.next() ? rs.getBigDecimal("WAREH_ID") : null;
		rs.close();
		// validate writes into this local holder, and its message travels in the thrown exception.
		VariantHolder<String> msg = new VariantHolder<String>();
		validate(privId, warehId, msg);
		st.prepare("UPDATE UAN SET " + set + " WHERE UNIT_ID = :UNIT_ID AND UAN_NUM = :UAN_NUM AND " + state);
		st.setBigDecimal("UNIT_ID", UNIT_ID);
		st.setString("UAN_NUM", UAN_NUM);
		// Every set that uses :USER_ID also uses :NOW, so both are bound together.
		if (set.contains(":USER_ID")) {
			st.setBigDecimal("USER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
			st.setTimestamp("NOW", new Timestamp(WaiterFactory.getWaiter(SysInformationHome.class)
					.now().getTime()));
		}
		// A code is bound, with its own name as the value, only when the SQL uses it as a
		// parameter. A space is appended so that a parameter at the very end, such as the final
		// :F, is followed by a character. The [^A-Z_] test stops a code from matching the start of
		// a longer parameter name. For example, the confirm state binds PG and F but not CN.
		for (String code : new String[] { "PG", "CN", "CK", "EX", "T", "F" }) {
			if ((set + " " + state + " ").matches(".*:" + code + "[^A-Z_].*")) {
				st.setString(code, code);
			}
		}
		int n = st.executeUpdate();
		st.close();
		// Zero rows means the note is missing or not in the required state.
		if (n == 0) {
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(sentence),
					DataModel.getDefault().getCaption("UAN"), UAN_NUM));
		}
	}

	private boolean reload(Object key, VariantHolder<Object> output, VariantHolder<String> error) {
		// With no output, reload just succeeds. Otherwise the note is read again through the
		// ProductUIDAdjustmentNoteHome waiter.
		return output == null || WaiterFactory.getWaiter(ProductUIDAdjustmentNoteHome.class)
				.get(key, output, error);
	}

	private ResolveHelper resolver(BigDecimal unitId, String uanNum) {
		ResolveHelper resolve = new ResolveHelper();
		resolve.db = TxUnit.getConnection();
		resolve.table = "UAN";
		resolve.option = 1;
		HashMap<String, Object> map = new HashMap<String, Object>();
		// These key values fill UNIT_ID and UAN_NUM in the rows being saved, for both the header
		// and the lines.
		map.put("UNIT_ID", unitId);
		map.put("UAN_NUM", uanNum);
		resolve.foreignKeyValues = map;
		return resolve;
	}

	private static DeltaRecordSet[] deltas(DeltaRecordSet h, DeltaRecordSet d) throws Exception {
		DeltaRecordSet[] deltas = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
		RecordSetHelper.saveToDeltaRecordSet(h, deltas[0]);
		RecordSetHelper.saveToDeltaRecordSet(d, deltas[1]);
		return deltas;
	}

	private static void broadcast(String msgId, BigDecimal unitId, String uanNum) throws Exception {
		// The note number is the message argument, and the "UNIT_ID=...;UAN_NUM=..." text
		// identifies the note.
		WaiterFactory.getWaiter(SysMessageHome.class).broadcast(msgId, unitId, Global.UNKNOWN_ID,
				new Object[] { uanNum }, "UNIT_ID=" + unitId + ";UAN_NUM=" + uanNum);
	}

	private static void audit(String auditId, String uanNum) throws Exception {
		// The audit records the session's OWNER_CODE with the note number.
		WaiterFactory.getWaiter(SysAuditHome.class).audit(null, auditId,
				new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), uanNum });
	}
}
