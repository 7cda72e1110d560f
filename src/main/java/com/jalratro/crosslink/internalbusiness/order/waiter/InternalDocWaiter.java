/*
 * Serves internal transfer contracts between two warehouses of the owner unit. It reads them
 * through three queries built in the constructor, edits pending ones, moves them through the
 * progress states, books deliveries and receipts on them, and keeps their delivery and receiving
 * tasks in step. Each operation that changes state first calls lock to claim an unsuspended header
 * row, then checks the prefixed privilege, then changes progress through move or tasks. Most end
 * with sync, which recomputes the expected tasks from a freshly read row. Subclasses supply the
 * type fields, kept columns and sdmr parameter, and may override the order hooks byOrders,
 * ordersOpen, effective and booked.
 */
package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Body;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * What the internal contracts (IBC) and the internal return contracts (IRC) share: both move goods
 * between two warehouses of the company, from DELIV_WAREH_ID to RCV_WAREH_ID, keyed {UNIT_ID,
 * doc_NUM}, with the record sets [0] header, [1] products (doc_DTL) and [2] box lines (doc_BXI).
 * <p>
 * Progress (IbcProgress, IrcProgress): PG pending, CN confirmed, CK checked (effective); a single
 * contract then runs DG delivering, DD delivered, RG receiving, RD received; a multi-implementation
 * contract (MULTI_IMPL) stays CK through its deliveries and receipts and ends by close (CL). A
 * contract implemented by orders (IMPL_BY_INS, internal contracts only) also stays CK: its orders
 * carry the goods, and their delivery and receipt calls are booked on it without counting tasks.
 * A contract that moves its goods itself has a delivery task at the delivering warehouse's owner
 * while something is left to deliver and a receiving task at the receiving warehouse's owner while
 * delivered goods are not yet received (delivery and receiving mode ITOD or ITRT).
 * <p>
 * Privileges are prefix + action (ADD, CONFIRM, ...) on the delivering warehouse, the receiving one,
 * both or either, as the data privilege parameter says (DELIVER, RECEIVER, DELIVER AND RECEIVER,
 * DELIVER OR RECEIVER); a missing warehouse counts as the contract's unit.
 */
public abstract class InternalDocWaiter {
	/** Document kind (IBC, IRC), its number column, privilege/message/audit prefix, data privilege parameter, task mode. */
	final String doc, numCol, prefix, privilegeField, mode;
	/** Header, product line and box line queries (alias A for the header). */
	final String[] queries;
	/**
	 * WHERE clause on the header alias A binding UNIT_ID and the number column. get and row use
	 * it, and it is appended to every query, so each query must alias the header A. For kind IBC
	 * it reads " WHERE A.UNIT_ID = :UNIT_ID AND A.IBC_NUM = :IBC_NUM".
	 */
	final String key;

	/**
	 * head is a header query built by head(); it becomes queries[0], so list, enquireTodo and
	 * getStructure treat the first set as the header.
	 */
	InternalDocWaiter(String doc, String prefix, String privilegeField, String mode, String head) {
		this.doc = doc;
		// Derived from the kind, so IRC gives IRC_NUM; every SQL statement and every key lookup
		// here names the number through this column.
		this.numCol = doc + "_NUM";
		this.prefix = prefix;
		this.privilegeField = privilegeField;
		this.mode = mode;
		this.key = " WHERE A.UNIT_ID = :UNIT_ID AND A." + numCol + " = :" + numCol;
		// The product query joins each line to its product, class, color and spec. The box line
		// query takes prices from an aggregate of the product lines grouped by class, color and
		// edition, using MAX per group. It compares editions through COALESCE with '' so that null
		// editions still match. The SYS_UNIT join reads a unit id from the part of EGN_STR after
		// its first '@', and yields NULL when EGN_STR has no '@'.
		this.queries = new String[] {head, "SELECT B.*, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, "
				+ "D.SPEC_GRP_ID, D.QTY_DIGIT, C.COLOR_ID, E.COLOR_CODE, E.COLOR_NAME, C.SPEC_ID, S.SPEC_CODE, S.SPEC_NUM, "
				+ "S.SPEC_NAME, C.EDITION FROM " + doc + " A INNER JOIN " + doc + "_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A."
				+ numCol + " = B." + numCol + ") INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) INNER JOIN PROD_CLS D ON "
				+ "(C.PROD_CLS_ID = D.PROD_CLS_ID) LEFT OUTER JOIN COLOR E ON (C.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SPEC S "
				+ "ON (C.SPEC_ID = S.SPEC_ID)",
			"SELECT B.*, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, E.COLOR_CODE, E.COLOR_NAME, T.SAT_NUM, "
				+ "T.SAT_NAME, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, D.UNIT_PRICE, D.DISC_RATE, "
				+ "D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE FROM " + doc + " A INNER JOIN " + doc + "_BXI B ON (A.UNIT_ID = "
				+ "B.UNIT_ID AND A." + numCol + " = B." + numCol + ") INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
				+ "LEFT OUTER JOIN (SELECT X.UNIT_ID, X." + numCol + ", Y.PROD_CLS_ID, MAX(X.UNIT_PRICE) AS UNIT_PRICE, "
				+ "MAX(X.DISC_RATE) AS DISC_RATE, MAX(X.FNL_PRICE) AS FNL_PRICE, MAX(X.TAX_RATE) AS TAX_RATE, "
				+ "MAX(X.MK_UNIT_PRICE) AS MK_UNIT_PRICE, Y.COLOR_ID, COALESCE(Y.EDITION, '') AS EDITION FROM " + doc
				+ "_DTL X INNER JOIN PRODUCT Y ON (X.PROD_ID = Y.PROD_ID) GROUP BY X.UNIT_ID, X." + numCol + ", Y.PROD_CLS_ID, "
				+ "Y.COLOR_ID, COALESCE(Y.EDITION, '')) D ON (B.UNIT_ID = D.UNIT_ID AND B." + numCol + " = D." + numCol
				+ " AND B.PROD_CLS_ID = D.PROD_CLS_ID AND B.COLOR_ID = D.COLOR_ID AND COALESCE(B.EDITION, '') = D.EDITION) "
				+ "LEFT OUTER JOIN COLOR E ON (B.COLOR_ID = E.COLOR_ID) "
				+ "LEFT OUTER JOIN SAT T ON (B.SAT_ID = T.SAT_ID) LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = "
				+ "$IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, "
				+ "$STRLEN$(B.EGN_STR))), NULL))"};
	}

	/** The header query of a kind: its columns, with the names of the units, warehouses and people it names. */
	static String head(String doc, String from, String more) {
		// more is spliced into the column list and from is appended after the fixed joins, so a
		// kind can add its own columns and joins. names receives the unit and warehouse id
		// columns, the two people columns, A.UNIT_ID and the FROM body, and its result finishes
		// the statement.
		return "SELECT A.*, C.UNIT_CODE, C.UNIT_NAME, T.DESCRIPTION AS " + doc + "_TYPE_DESC, Q.PROD_CAT_NAME" + more
				+ names(new String[][] {{"DELIV_FSCL_UNIT", "A.DELIV_FSCL_UNIT_ID", "A.UNIT_ID"}, {"RCV_FSCL_UNIT",
					"A.RCV_FSCL_UNIT_ID", "A.UNIT_ID"}, {"DELIV_WAREH", "A.DELIV_WAREH_ID", "A.UNIT_ID"}, {"RCV_WAREH",
					"A.RCV_WAREH_ID", "A.UNIT_ID"}, {"SRC_DOC_UNIT", "A.SRC_DOC_UNIT_ID", "A.UNIT_ID"}}, new String[][] {
					{"OPR", "A.OPR_ID"}, {"CHKR", "A.CHKR_ID"}}, "A.UNIT_ID", doc + " A INNER JOIN SYS_UNIT C ON (A.UNIT_ID = "
					+ "C.UNIT_ID) LEFT OUTER JOIN " + doc + "_TYPE T ON (A." + doc + "_TYPE = T." + doc + "_TYPE) LEFT OUTER "
					+ "JOIN PROD_CAT Q ON (A.PROD_CAT_ID = Q.PROD_CAT_ID)" + from);
	}

	// ======================================================================== hooks of the kinds

	/** The type's settings a new header takes where it leaves them empty. */
	abstract String[] typeFields();

	/** Header columns kept by modify (set by the progress operations, not by editing). */
	abstract String[] kept();

	/** The contract is carried out by orders (no tasks of its own). */
	boolean byOrders(Record r) {
		// Default for kinds without order implementation; single and expected then depend on
		// MULTI_IMPL and CANCELLED alone.
		return false;
	}

	/** Orders or other documents under way on the contract, besides its own tasks. */
	boolean ordersOpen(Record r) throws Exception {
		// Default: only the task counters TASKS_IN_DELIV and TASKS_IN_RCV make busy true.
		return false;
	}

	/** After the contract took effect (check) or stopped being effective (uncheck). */
	void effective(Object key, Record r, boolean effective) throws Exception {
	}

	/** After goods were booked delivered (kind DELIV) or received (RCV), sign -1 for a reversal. */
	void booked(Record r, String kind, Object data, BigDecimal sign) throws Exception {
	}

	// ======================================================================== reading

	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		// Each set is loaded with its query plus WHERE 1 = 2, which matches no row, so the caller
		// gets the columns without data. The loop stops at the shorter of queries and sets, and
		// null sets are skipped, so a holder may ask for fewer sets.
		try {
			RecordSet[] sets = sets(holder, queries.length);
			for (int i = 0; i < queries.length && i < sets.length; i++) {
				if (sets[i] != null) {
					Sql.load(sets[i], queries[i] + " WHERE 1 = 2");
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			// The same named arguments serve the existence probe and the three loads that follow.
			Object[] args = {"UNIT_ID", unit(key), numCol, num(key)};
			// Existence is probed separately, so a missing document yields a message and false
			// even when holder is null.
			boolean found = Sql.value("SELECT A." + numCol + " FROM " + doc + " A" + this.key, args) != null;
			if (found && holder != null) {
				RecordSet[] sets = sets(holder, queries.length);
				for (int i = 0; i < queries.length && i < sets.length; i++) {
					if (sets[i] != null) {
						// Only the line sets (i > 0) are ordered by LINE_NUM; the header query has
						// a single row.
						Sql.load(sets[i], queries[i] + this.key + (i > 0 ? " ORDER BY B.LINE_NUM" : ""), args);
					}
				}
			}
			if (!found) {
				// The message is filled only for a missing document; a found one with a null
				// holder returns true and loads nothing.
				message.value = text("MSG_DOC_DOES_NOT_EXIST", doc, num(key));
			}
			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The owner's documents the user may see (prefix VIEW on the warehouses as the data privilege
	 * parameter says, from the user's starting date), filtered by the criteria (a condition tree or
	 * a map of "bound", "filter", "sort", "maxRows") on the header's field names.
	 */
	public boolean list(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Rows are limited to the current owner; restrict then appends the VIEW privilege
			// conditions and returns the user's starting date, which is bound as START_DATE.
			StringBuilder where = new StringBuilder("X.UNIT_ID = :UNIT_ID");
			// A missing warehouse counts as the document's unit through COALESCE, the same
			// fallback privilege() uses when it checks actions.
			Date start = restrict(where, prefix + "VIEW", privilegeField, "DELIVER", "COALESCE(X.DELIV_WAREH_ID, X.UNIT_ID)",
					"RECEIVER", "COALESCE(X.RCV_WAREH_ID, X.UNIT_ID)");
			// The header query is wrapped as X so the criteria can name the header's output
			// fields, including the joined names, and so the default order is by the number.
			Sql.list(Sql.target(holder), "SELECT * FROM (" + queries[0] + ") X", where.toString(), "X." + numCol, criteria,
					"UNIT_ID", Sql.ownerId(), "START_DATE", start);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	// ======================================================================== editing

	/**
	 * Adds a document from the delta record sets (header one inserted row, products, box lines).
	 * key[1], when given, is the number to use, else the next doc_NUM of the owner. Empty settings
	 * come from the document type. The new key goes to newKey, the saved rows to newData.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Exactly three delta sets are expected: header, product lines and box lines.
			DeltaRecordSet[] sets = deltas(data, 3);
			// The header must hold one row in state 1, the inserted row the method's doc
			// describes; anything else is refused before anything is read or written.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record head = sets[0].getNewRecord(0);
			BigDecimal ownerId = Sql.ownerId();
			Date now = now();
			// A number given in key[1] wins; otherwise SysRefNumberHome supplies the next one for
			// this number column and owner.
			String number = key != null && ((Object[]) key).length > 1 && ((Object[]) key)[1] != null
					? (String) ((Object[]) key)[1]
					: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch(numCol, ownerId, 1);
			set(head, "UNIT_ID", ownerId);
			set(head, numCol, number);
			// fill supplies a value only where the client left the field empty, as the method's
			// doc says, while set always overwrites; so a client-given DOC_DATE is kept.
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			// With no row for the header's type, typeFields contributes nothing and the header
			// keeps its own values.
			RecordSet types = Sql.load(null, "SELECT * FROM " + doc + "_TYPE WHERE " + doc + "_TYPE = :T", "T",
					s(head, doc + "_TYPE"));
			for (String f : typeFields()) {
				if (types.recordCount() > 0 && types.getRecord(0).getField(f) != null) {
					fill(head, f, types.getRecord(0).getField(f).getAsObject());
				}
			}
			// Flags the client left empty default to F; PU_CTRL defaults to I, while PU_FWDD and
			// RENEWED are always forced to F.
			for (String flag : new String[] {"MULTI_IMPL", "IMPL_BY_INS", "SPL_ENABLED", "BXI_ENABLED", "IS_SPOT",
					"PLAN_CTRL", "IBC_REQD"}) {
				fill(head, flag, "F");
			}
			fill(head, "PU_CTRL", "I");
			set(head, "PU_FWDD", "F");
			set(head, "RENEWED", "F");
			// Fiscal units are filled before saving and before the privilege check; privilege
			// itself only looks at the warehouses.
			fiscalUnits(head);
			// The privilege is checked against the new header's warehouses, falling back to the
			// owner where a warehouse is empty.
			privilege("ADD", head, ownerId);
			// Counters and sums start at zero; save recomputes TTL_QTY, TTL_BOX, TTL_VAL, TTL_TAX
			// and TTL_MKV from the lines before it returns.
			for (String total : new String[] {"TASKS_IN_DELIV", "TASKS_IN_RCV", "TTL_QTY", "TTL_BOX", "TTL_VAL", "TTL_TAX",
					"TTL_MKV"}) {
				set(head, total, BigDecimal.ZERO);
			}
			// A new document is always pending, effective F, not suspended or cancelled, and has
			// no checker, whatever the client sent.
			operator(head, now);
			set(head, "CHKR_ID", null);
			set(head, "CHK_TIME", null);
			set(head, "EFFECTIVE", "F");
			set(head, "PROGRESS", "PG");
			set(head, "SUSPENDED", "F");
			set(head, "CANCELLED", "F");
			expiry(head, now);
			// adding true makes save omit only the per-kind delivery and receipt sums, so the
			// state columns set above are written.
			save(sets, ownerId, number, true);
			newKey.value = new Object[] {ownerId, number};
			if (newData != null) {
				newData.value = copy(sets);
			}
			// The hook is named after the concrete subclass and runs after the rows are saved,
			// receiving the new key.
			WedgeManager.run(getClass().getName() + ".add", newKey.value);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Saves the changes of a pending document (header one modified row, products, box lines).
	 * newKey gives it a new number when it holds a key other than key; it receives key otherwise.
	 */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = deltas(data, 3);
			// The header must hold one modified row (state 2), and the document must belong to the
			// current owner.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 2 || !unit(key).equals(Sql.ownerId())) {
				throw new IllegalArgumentException();
			}
			// lock comes first, so a missing or suspended document is refused and the row is
			// claimed before anything is read or renamed.
			Record old = lock(key, "MSG_DOC_CAN_NOT_BE_MODIFIED");
			// The privilege is checked on the stored warehouses here and again on the edited ones
			// below, so both the old and the new warehouses must allow MODIFY.
			privilege("MODIFY", old);
			// Only a pending, uncancelled document can be edited.
			if (!s(old, "PROGRESS").equals("PG") || b(old, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_MODIFIED", num(key));
			}
			String number = num(key);
			// Renaming happens only when newKey holds a key that differs from key; the header and
			// both line tables get the new number, and the unit is kept.
			if (newKey != null && newKey.value != null && !Arrays.equals((Object[]) newKey.value, (Object[]) key)) {
				String renamed = num(newKey.value);
				for (String table : new String[] {doc, doc + "_DTL", doc + "_BXI"}) {
					Sql.update("UPDATE " + table + " SET " + numCol + " = :NEW_NUM WHERE UNIT_ID = :UNIT_ID AND " + numCol
							+ " = :OLD_NUM", "NEW_NUM", renamed, "UNIT_ID", unit(key), "OLD_NUM", number);
				}
				number = renamed;
			}
			// The caller's holder ends up with the final key, whether the document was renamed or
			// not.
			if (newKey != null) {
				newKey.value = new Object[] {unit(key), number};
			}
			Record head = sets[0].getNewRecord(0);
			fiscalUnits(head);
			privilege("MODIFY", head, unit(key));
			Date now = now();
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			operator(head, now);
			expiry(head, now);
			// adding false makes save also skip the kept columns, the key, progress, flags, task
			// counters and checker, so editing cannot move the document's state.
			save(sets, unit(key), number, false);
			if (newData != null) {
				newData.value = copy(sets);
			}
			WedgeManager.run(getClass().getName() + ".modify", new Object[] {unit(key), number});
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Deletes a pending document with its lines. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_DELETED");
			privilege("DELETE", r);
			if (!s(r, "PROGRESS").equals("PG") || b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_DELETED", num(key));
			}
			// Line tables are emptied before the header so that no line outlives its header row.
			for (String table : new String[] {doc + "_DTL", doc + "_BXI", doc}) {
				Sql.update("DELETE FROM " + table + " WHERE UNIT_ID = :UNIT_ID AND " + numCol + " = :" + numCol, "UNIT_ID",
						unit(key), numCol, num(key));
			}
			// The hook runs after the rows are gone and before the audit entry is written.
			WedgeManager.run(getClass().getName() + ".remove", key);
			audit("DELETE", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Writes the header and the line sets, then sums the lines into the header (and into its record). */
	private void save(DeltaRecordSet[] sets, BigDecimal unitId, String number, boolean adding) throws Exception {
		// ResolveHelper writes each delta set on the transaction's connection; foreignKeyValues
		// supplies the unit and number for every table written.
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		Map<String, Object> fk = new HashMap<String, Object>();
		fk.put("UNIT_ID", unitId);
		fk.put(numCol, number);
		rh.foreignKeyValues = fk;
		rh.table = doc;
		// Builds TTL_<kind>_<amount> for DELIV, RCV, RR and RD, 20 columns in all. Only the
		// booking operations change them, so no save ever writes them from client data.
		String[] totals = new String[0];
		for (String kind : new String[] {"DELIV", "RCV", "RR", "RD"}) {
			for (String a : new String[] {"QTY", "BOX", "VAL", "TAX", "MKV"}) {
				totals = concat(totals, "TTL_" + kind + "_" + a);
			}
		}
		// On modify the omitted columns also include the kind's kept columns and every column the
		// progress operations own.
		rh.omitFields = adding ? totals : concat(concat(totals, kept()), "UNIT_ID", numCol, "PROGRESS", "EFFECTIVE",
				"SUSPENDED", "CANCELLED", "TASKS_IN_DELIV", "TASKS_IN_RCV", "CHKR_ID", "CHK_TIME");
		rh.save(sets[0]);
		Body b = body(unitId, number);
		// Per-line booked amounts: ADM_QTY plus 16 columns such as DELIV_QTY and RD_MKV. Saving
		// never writes them from client data.
		String[] amounts = {"ADM_QTY"};
		for (String kind : new String[] {"DELIV", "RCV", "RR", "RD"}) {
			for (String a : new String[] {"QTY", "VAL", "TAX", "MKV"}) {
				amounts = concat(amounts, kind + "_" + a);
			}
		}
		// An empty line set is not written at all, so modify can send only a header change.
		if (sets[1].recordCount() > 0) {
			number(sets[1], doc + "_DTL", b);
			rh.table = doc + "_DTL";
			rh.omitFields = amounts;
			rh.save(sets[1]);
		}
		if (sets[2].recordCount() > 0) {
			number(sets[2], doc + "_BXI", b);
			rh.table = doc + "_BXI";
			rh.omitFields = new String[] {"DELIV_BOX", "RCV_BOX", "RR_BOX", "RD_BOX", "ADM_BOX"};
			// Only box lines get the EigenStringHome resolve listener; it is set last because rh
			// is not reused after this.
			rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
			rh.save(sets[2]);
		}
		// total recomputes the header sums from the stored lines. b.head() then gives the updated
		// header, whose five sums are copied into the delta row so that newData returns them.
		total(b, "");
		Record totalsRow = b.head();
		for (String f : new String[] {"TTL_QTY", "TTL_VAL", "TTL_TAX", "TTL_MKV", "TTL_BOX"}) {
			set(sets[0].getNewRecord(0), f, totalsRow.getField(f).getNumber());
		}
	}

	/** Empty fiscal units come from the warehouses'. */
	private static void fiscalUnits(Record head) throws Exception {
		for (String side : new String[] {"DELIV", "RCV"}) {
			// Only a field that is present and null is filled; a record without the column is left
			// alone. The fill uses the FSCL_UNIT_ID of the side's warehouse.
			if (head.getField(side + "_FSCL_UNIT_ID") != null && head.getField(side + "_FSCL_UNIT_ID").isNull()) {
				fill(head, side + "_FSCL_UNIT_ID", Sql.number("SELECT FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID",
						"WAREH_ID", n(head, side + "_WAREH_ID")));
			}
		}
	}

	// ======================================================================== progress

	/** Confirms a pending document (PG to CN); with DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED its empty lines go. */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			privilege("CONFIRM", r);
			// Named arguments shared by the deletions and the product probe below; ZERO binds the
			// empty-line test.
			Object[] args = {"UNIT_ID", unit(key), numCol, num(key), "ZERO", BigDecimal.ZERO};
			String where = " WHERE UNIT_ID = :UNIT_ID AND " + numCol + " = :" + numCol;
			// Removing zero lines changes the sums, so the header is re-totalled before the checks
			// and the move.
			if (BoolStr.getBoolean(param("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))) {
				Sql.update("DELETE FROM " + doc + "_DTL" + where + " AND QTY = :ZERO", args);
				Sql.update("DELETE FROM " + doc + "_BXI" + where + " AND BOX = :ZERO", args);
				total(body(r), "");
			}
			RecordSet type = Sql.load(null, "SELECT * FROM " + doc + "_TYPE WHERE " + doc + "_TYPE = :T", "T",
					s(r, doc + "_TYPE"));
			// The warehouse rule applies only when the type row exists; for example, with
			// DELIV_WAREH_REQD set and DELIV_WAREH_ID null, confirming is refused.
			boolean lacksWareh = type.recordCount() > 0 && (b(type.getRecord(0), "DELIV_WAREH_REQD")
					&& n(r, "DELIV_WAREH_ID") == null || b(type.getRecord(0), "RCV_WAREH_REQD") && n(r, "RCV_WAREH_ID") == null);
			// Java precedence reads this as lacksWareh OR (the parameter is on AND there is no
			// product line), so an empty document is refused only with the parameter on.
			if (lacksWareh || BoolStr.getBoolean(param("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					&& Sql.value("SELECT PROD_ID FROM " + doc + "_DTL" + where, args) == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CONFIRMED", num(key));
			}
			// The move from PG to CN passes null where check passes T and uncheck F, so EFFECTIVE
			// is left as it is.
			move(body(r), "MSG_DOC_CAN_NOT_BE_CONFIRMED", "CN", null, "PG");
			WedgeManager.run(getClass().getName() + ".confirm", key);
			finish("CONFIRMED", "CONFIRM", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes a confirmed document back to pending. */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REDONE");
			privilege("REDO", r);
			// Back from CN to PG; no hook or broadcast runs, only the audit.
			move(body(r), "MSG_DOC_CAN_NOT_BE_REDONE", "PG", null, "CN");
			audit("REDO", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Checks a confirmed document: it takes effect (CK) and a document that moves its goods itself gets its delivery task. */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CHECKED");
			privilege("CHECK", r);
			// The move from CN to CK passes T, so the document becomes effective.
			move(body(r), "MSG_DOC_CAN_NOT_BE_CHECKED", "CK", "T", "CN");
			// The checker and check time are stamped before the effective hook runs.
			stamp(key, true);
			effective(key, r, true);
			// sync with a null autoExec leaves AUTO_EXEC out of the task map; a single document at
			// CK gets its delivery task here.
			sync(key, null);
			WedgeManager.run(getClass().getName() + ".check", key);
			finish("CHECKED", "CHECK", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes back the check of a document nothing has been delivered on and nothing is under way for (CK to CN). */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_UNCHECKED");
			privilege("UNCHECK", r);
			// Refused while tasks or orders are under way or once anything was delivered or
			// received; z treats a null sum as zero.
			if (busy(r) || z(n(r, "TTL_DELIV_QTY")).signum() != 0 || z(n(r, "TTL_RCV_QTY")).signum() != 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_UNCHECKED", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_UNCHECKED", "CN", "F", "CK");
			stamp(key, false);
			effective(key, r, false);
			// At CN no task is expected, so sync deregisters both tasks.
			sync(key, Boolean.FALSE);
			audit("UNCHECK", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Passing true records the current user and time; passing false clears both columns.
	 */
	private void stamp(Object key, boolean checked) throws Exception {
		Sql.update("UPDATE " + doc + " SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND " + numCol
				+ " = :" + numCol, "CHKR_ID", checked ? Sql.topic("USER_ID") : null, "CHK_TIME", checked ? now() : null,
				"UNIT_ID", unit(key), numCol, num(key));
	}

	/** Suspends the document and its tasks; a suspended document takes no action but resume. */
	public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return suspension(key, true, result, message);
	}

	public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return suspension(key, false, result, message);
	}

	private boolean suspension(Object key, boolean suspend, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			String sentence = suspend ? "MSG_DOC_CAN_NOT_BE_SUSPENDED" : "MSG_DOC_CAN_NOT_BE_RESUMED";
			// This conditional update is the state check. It matches only when SUSPENDED holds the
			// opposite flag and the document is not cancelled, so zero rows means the document is
			// already in the requested state or is cancelled. It cannot use lock, because lock
			// refuses suspended documents and resume needs to reach them.
			if (Sql.update("UPDATE " + doc + " SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " + numCol + " = :"
					+ numCol + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :F", "NEW_SUSPENDED", BoolStr.getString(suspend),
					"UNIT_ID", unit(key), numCol, num(key), "SUSPENDED", BoolStr.getString(!suspend), "F", "F") == 0) {
				throw refusal(sentence, num(key));
			}
			Record r = row(key);
			privilege(suspend ? "SUSPEND" : "RESUME", r);
			// Only the tasks the document is expected to have are suspended or resumed, at the
			// owners of the warehouses, falling back to the document's unit.
			boolean[] tasks = expected(r);
			GoodsDeliveryTaskHome delivery = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
			GoodsReceivingTaskHome receiving = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
			BigDecimal deliverer = owner(r, "DELIV_WAREH_ID"), receiver = owner(r, "RCV_WAREH_ID");
			if (tasks[0]) {
				call(m -> suspend ? delivery.suspend(deliverer, doc, unit(key), num(key), new HashMap<String, Object>(), m)
						: delivery.resume(deliverer, doc, unit(key), num(key), m));
			}
			if (tasks[1]) {
				call(m -> suspend ? receiving.suspend(receiver, doc, unit(key), num(key), new HashMap<String, Object>(), m)
						: receiving.resume(receiver, doc, unit(key), num(key), m));
			}
			audit(suspend ? "SUSPEND" : "RESUME", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Abolishes a document nothing has been delivered on and nothing is under way for: cancelled, no longer effective, without tasks. */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_ABOLISHED");
			privilege("ABOLISH", r);
			// The short-circuit refuses busy or partly delivered documents before the update. The
			// update then requires the document to be uncancelled and at PG, CN or CK; zero rows
			// counts as a refusal.
			if (busy(r) || z(n(r, "TTL_DELIV_QTY")).signum() != 0 || Sql.update("UPDATE " + doc + " SET CANCELLED = :T, "
					+ "EFFECTIVE = :F WHERE UNIT_ID = :UNIT_ID AND " + numCol + " = :" + numCol + " AND CANCELLED = :F AND "
					+ "PROGRESS IN (:PG, :CN, :CK)", "T", "T", "F", "F", "UNIT_ID", unit(key), numCol, num(key), "PG", "PG",
					"CN", "CN", "CK", "CK") == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			// r was read before the update, so its PROGRESS tells whether the document had taken
			// effect and needs the effective hook.
			if (s(r, "PROGRESS").equals("CK")) {
				effective(key, r, false);
			}
			// A cancelled document expects no tasks, so sync deregisters both.
			sync(key, Boolean.FALSE);
			finish("ABOLISHED", "ABOLISH", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Closes an effective document with nothing under way (CK to CL); its tasks go. */
	public boolean close(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CLOSED");
			privilege("CLOSE", r);
			// Refused while notes or orders are under way.
			if (busy(r)) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CLOSED", num(key));
			}
			// Only an effective document can close. At CL expected yields no tasks, so sync
			// removes them.
			move(body(r), "MSG_DOC_CAN_NOT_BE_CLOSED", "CL", null, "CK");
			sync(key, Boolean.FALSE);
			finish("CLOSED", "CLOSE", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Reopens a closed document (CL to CK); what is left to do gets its tasks back. */
	public boolean reuse(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REUSED");
			privilege("REUSE", r);
			// Back at CK, sync registers whatever expected now finds left to deliver or receive.
			move(body(r), "MSG_DOC_CAN_NOT_BE_REUSED", "CK", null, "CL");
			sync(key, Boolean.FALSE);
			audit("REUSE", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Stops waiting for the rest of the delivered goods: a delivered single document counts as received (DD to RD). */
	public boolean completeReceive(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE");
			// Guarded by the CLOSE privilege. Moving from DD to RD removes the receiving task,
			// because a single document expects one only at DD.
			privilege("CLOSE", r);
			if (busy(r)) {
				throw refusal("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE", "RD", null, "DD");
			sync(key, Boolean.FALSE);
			finish("RECEIVING_COMPLETED", "COMPLETE_RECEIVE", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Waits for the rest of the delivered goods again (RD to DD, with the receiving task). */
	public boolean restartReceive(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_RESTART_RECEIVE");
			privilege("REUSE", r);
			// Only a single document goes through DD and RD, so other kinds are refused before the
			// move.
			if (!single(r)) {
				throw refusal("MSG_DOC_CAN_NOT_RESTART_RECEIVE", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_RESTART_RECEIVE", "DD", null, "RD");
			sync(key, Boolean.FALSE);
			audit("RESTART_RECEIVE", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== delivery and receipt

	/**
	 * A delivery note starts on the document: a single document is delivering (CK to DG); a
	 * multi-implementation one counts it (TASKS_IN_DELIV). One carried out by orders must only be
	 * effective.
	 */
	public boolean startDeliver(Object key, VariantHolder<String> message) {
		return step(key, "MSG_DOC_CAN_NOT_START_DELIVER", "TASKS_IN_DELIV", 1, "DG", "CK", message);
	}

	public boolean stopDeliver(Object key, VariantHolder<String> message) {
		return step(key, "MSG_DOC_CAN_NOT_STOP_DELIVER", "TASKS_IN_DELIV", -1, "CK", "DG", message);
	}

	/** A receiving note starts on the delivered goods: a single document is receiving (DD to RG). */
	public boolean startReceive(Object key, VariantHolder<String> message) {
		return step(key, "MSG_DOC_CAN_NOT_START_RECEIVE", "TASKS_IN_RCV", 1, "RG", "DD", message);
	}

	public boolean stopReceive(Object key, VariantHolder<String> message) {
		return step(key, "MSG_DOC_CAN_NOT_STOP_RECEIVE", "TASKS_IN_RCV", -1, "DD", "RG", message);
	}

	private boolean step(Object key, String sentence, String column, int step, String to, String from,
			VariantHolder<String> message) {
		try {
			Record r = lock(key, sentence);
			// A document carried out by orders must only be effective; its counters, progress and
			// tasks stay untouched.
			if (byOrders(r)) {
				ready(r, sentence);
			} else {
				// tasks adjusts column by step and moves progress. Example: startDeliver on a
				// single document at CK raises TASKS_IN_DELIV by 1 and moves CK to DG. On a
				// multi-implementation document it only counts and requires CK.
				tasks(body(r), sentence, column, step, single(r) ? to : "CK", single(r) ? from : "CK");
				// FALSE is passed as autoExec, so any task registered or refreshed here carries
				// AUTO_EXEC F.
				sync(key, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Books a delivery: data is {products (PROD_ID, QTY[, VAL, TAX, MKV]), box lines (PROD_CLS_ID,
	 * COLOR_ID, EDITION, EGN_STR, QTY boxes)[, boxes]}. Products the document lacks are taken only
	 * when it allows splitting (SPL_ENABLED), and then without limit; otherwise delivering beyond
	 * QTY plus EXBL_RATE is refused. A single document is delivered (DG to DD).
	 */
	public boolean deliver(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "DELIV", BigDecimal.ONE, "MSG_DOC_CAN_NOT_DELIVER", "TASKS_IN_DELIV", -1,
				"DD", "DG", message);
	}

	/** Takes back a delivery booked by deliver (same data): a delivered single document is delivering again. */
	public boolean reverseDeliver(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "DELIV", BigDecimal.ONE.negate(), "MSG_DOC_CAN_NOT_REVERSE_DELIVER", "TASKS_IN_DELIV", 1,
				"DG", "DD", message);
	}

	/**
	 * Books a receipt (data as deliver's). A single document is received (RG to RD), or, with the
	 * sdmr parameter on and delivered goods still missing, delivered again (DD) to take more receipts.
	 */
	public boolean receive(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "RCV", BigDecimal.ONE, "MSG_DOC_CAN_NOT_RECEIVE", "TASKS_IN_RCV", -1, "RD", "RG",
				message);
	}

	/** Takes back a receipt booked by receive (same data): the single document is receiving again (RD or DD to RG). */
	public boolean reverseReceive(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "RCV", BigDecimal.ONE.negate(), "MSG_DOC_CAN_NOT_REVERSE_RECEIVE", "TASKS_IN_RCV", 1,
				"RG", "RD", message);
	}

	/** The sdmr parameter of the kind: a single document may take several receipts. */
	abstract String sdmrParameter();

	private boolean goods(Object key, Object data, String kind, BigDecimal sign, String sentence, String column, int step,
			String to, String from, VariantHolder<String> message) {
		try {
			Record r = lock(key, sentence);
			if (byOrders(r)) {
				ready(r, sentence);
			} else if (single(r)) {
				String at = s(r, "PROGRESS");
				// A reversed receipt normally moves from RD back to RG. If the sdmr path already
				// returned the document to DD, the move starts from DD instead.
				tasks(body(r), sentence, column, step, to, kind.equals("RCV") && sign.signum() < 0 && at.equals("DD") ? "DD"
						: from);
			} else {
				// A multi-implementation document only has its counter adjusted and must stay at
				// CK.
				tasks(body(r), sentence, column, step, "CK", "CK");
			}
			RecordSet[] sets = (RecordSet[]) data;
			// The counter and progress are already changed when book adds sign times the given
			// amounts to the lines and sums. A later refusal therefore relies on the surrounding
			// transaction being undone.
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), sets, kind, sign);
			// The limit is checked only on positive bookings of a document that forbids splitting;
			// a document with SPL_ENABLED is never limited.
			if (sign.signum() > 0 && !b(r, "SPL_ENABLED")) {
				exceeded(body(r), kind, sets);
			}
			// A reversal is refused when below reports a problem with the kind's booked totals
			// after the negative booking.
			if (sign.signum() < 0 && below(body(r), kind)) {
				throw refusal(sentence, num(key));
			}
			// The row is read again so the sdmr test sees the totals as they stand after the
			// booking.
			Record now = row(key);
			// Example: with the parameter T, 100 delivered and 60 received, 100 > 60, so the
			// document goes from RD back to DD. sync then registers a receiving task for the 40
			// left.
			if (kind.equals("RCV") && sign.signum() > 0 && single(r) && "T".equals(param(sdmrParameter()))
					&& z(n(now, "TTL_DELIV_QTY")).compareTo(z(n(now, "TTL_RCV_QTY"))) > 0) {
				move(body(r), sentence, "DD", null, "RD");
			}
			// The hook gets the header as it was before this booking, together with the caller's
			// data and sign.
			booked(r, kind, data, sign);
			sync(key, Boolean.FALSE);
			// Subscribers hear only of positive bookings; reversals are not broadcast.
			if (sign.signum() > 0) {
				broadcast(kind.equals("DELIV") ? "DELIVERED" : "RECEIVED", r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== to do

	/**
	 * Counts the owner's (param[1]) documents waiting for todoType's action (…_TO_CONFIRM pending,
	 * …_TO_CHECK confirmed, …_TO_CLOSE effective multi-implementation) of the warehouses ids (the
	 * receiving ones when the data privilege parameter says RECEIVER, else the delivering ones);
	 * filter gets the condition that lists them.
	 */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			// The warehouse column follows the data privilege parameter: RECEIVER selects the
			// receiving warehouses, and anything else the delivering ones.
			ConditionTree tree = todo(todoType, "RECEIVER".equals(param(privilegeField)) ? "RCV_WAREH_ID" : "DELIV_WAREH_ID",
					ids);
			// param must be an array whose element [1] is the owner; the count runs over the
			// header query with the tree as condition.
			count.value = count(queries[0], "X.UNIT_ID = :UNIT_ID", tree, "UNIT_ID", ((Object[]) param)[1]);
			// The same tree is marshalled to UTF-8 text so the caller can list exactly the counted
			// documents.
			filter.value = new String(tree.marshal(), StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== helpers

	/** Moves its goods itself, by one delivery and one receipt (not multi-implementation, not by orders). */
	boolean single(Record r) {
		// Multi-implementation and order-carried documents stay at CK, while a single one walks
		// DG, DD, RG and RD.
		return !b(r, "MULTI_IMPL") && !byOrders(r);
	}

	/** Notes or orders under way. */
	boolean busy(Record r) throws Exception {
		// Task counters cover notes on the document's own tasks; ordersOpen adds whatever the kind
		// counts as under way.
		return z(n(r, "TASKS_IN_DELIV")).signum() != 0 || z(n(r, "TASKS_IN_RCV")).signum() != 0 || ordersOpen(r);
	}

	/** Refused unless the document is effective (CK), not cancelled (suspended ones are refused by lock). */
	void ready(Record r, String sentence) throws IllogicException {
		// The number for the message comes from the header row, since only r is at hand.
		if (!s(r, "PROGRESS").equals("CK") || b(r, "CANCELLED")) {
			throw refusal(sentence, s(r, numCol));
		}
	}

	/** Which tasks the document should have now: {delivery, receiving}. */
	boolean[] expected(Record r) throws Exception {
		// Documents carried out by orders and cancelled ones never expect tasks.
		boolean own = !byOrders(r) && !b(r, "CANCELLED"), single = single(r);
		String progress = s(r, "PROGRESS");
		// Goods are missing when the delivered sum exceeds the received one, for example 50
		// delivered against 30 received.
		boolean missing = z(n(r, "TTL_DELIV_QTY")).compareTo(z(n(r, "TTL_RCV_QTY"))) > 0;
		// Delivery is expected at CK for a single document, or while open still finds something to
		// deliver on another. Receiving is expected at DD for a single document or at CK
		// otherwise, in both cases only while goods are missing. A multi-implementation document
		// with 50 delivered and 50 received thus has no receiving task.
		return new boolean[] {own && progress.equals("CK") && (single || open(body(r), "DELIV")),
			own && (single ? progress.equals("DD") : progress.equals("CK")) && missing};
	}

	/** Registers (or refreshes) the tasks the document should have and drops the others. */
	void sync(Object key, Boolean autoExec) throws Exception {
		// The row is read afresh so the tasks reflect the changes the caller has just made.
		Record r = row(key);
		boolean[] tasks = expected(r);
		GoodsDeliveryTaskHome delivery = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
		GoodsReceivingTaskHome receiving = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
		BigDecimal deliverer = owner(r, "DELIV_WAREH_ID"), receiver = owner(r, "RCV_WAREH_ID");
		BigDecimal unitId = n(r, "UNIT_ID");
		String number = s(r, numCol);
		// Every call either registers the task or deregisters it, so repeated syncs converge on
		// exactly the expected pair.
		if (tasks[0]) {
			// A delivery task carries what remains to deliver: TTL_QTY minus TTL_DELIV_QTY, with
			// values likewise.
			HashMap<String, Object> task = task(r, autoExec, "TTL_QTY", "TTL_DELIV");
			task.put("WAREH_ID", n(r, "DELIV_WAREH_ID"));
			task.put("DELIV_MODE", mode);
			task.put("RCV_UNIT_ID", unitId);
			task.put("RCV_WAREH_ID", n(r, "RCV_WAREH_ID"));
			call(m -> delivery.register(deliverer, doc, unitId, number, task, m));
		} else {
			call(m -> delivery.deregister(deliverer, doc, unitId, number, m));
		}
		if (tasks[1]) {
			// A receiving task carries what was delivered but not yet received: TTL_DELIV_QTY
			// minus TTL_RCV_QTY.
			HashMap<String, Object> task = task(r, autoExec, "TTL_DELIV_QTY", "TTL_RCV");
			task.put("WAREH_ID", n(r, "RCV_WAREH_ID"));
			task.put("RCV_MODE", mode);
			task.put("DELIV_UNIT_ID", unitId);
			task.put("DELIV_WAREH_ID", n(r, "DELIV_WAREH_ID"));
			call(m -> receiving.register(receiver, doc, unitId, number, task, m));
		} else {
			call(m -> receiving.deregister(receiver, doc, unitId, number, m));
		}
	}

	/** A task's common settings; its quantity and value are what column's total leaves beyond done's. */
	private static HashMap<String, Object> task(Record r, Boolean autoExec, String column, String done) {
		HashMap<String, Object> task = new HashMap<String, Object>();
		task.put("TASK_DOC_DATE", r.getField("DOC_DATE").getDate());
		task.put("MULTI_IMPL", b(r, "MULTI_IMPL") ? "T" : "F");
		// Example: column TTL_QTY 100 and done TTL_DELIV with TTL_DELIV_QTY 30 gives a task
		// quantity of 70. The value column is found by replacing QTY with VAL, so TTL_DELIV_QTY
		// becomes TTL_DELIV_VAL.
		task.put("TTL_QTY", z(n(r, column)).subtract(z(n(r, done + "_QTY"))));
		task.put("TTL_VAL", z(n(r, column.replace("QTY", "VAL"))).subtract(z(n(r, done + "_VAL"))));
		// AUTO_EXEC is sent only when the caller decides it, so check's null leaves the task's own
		// setting alone.
		if (autoExec != null) {
			task.put("AUTO_EXEC", BoolStr.getString(autoExec));
		}
		task.put("REMARKS", s(r, "REMARKS"));
		return task;
	}

	/** The unit owning a warehouse of the document, else the document's unit. */
	static BigDecimal owner(Record r, String warehouse) throws Exception {
		// An empty warehouse, or one the WAREH table lacks, makes the document's unit the task's
		// owner.
		BigDecimal owner = Sql.number("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID", n(r, warehouse));
		return owner == null ? n(r, "UNIT_ID") : owner;
	}

	/** Locks the document (refused with sentence when missing or suspended) and gives its header. */
	Record lock(Object key, String sentence) throws Exception {
		// The no-op update takes the row's write lock for the transaction. It also refuses in one
		// step a document that is missing or suspended, since zero rows match either way.
		if (Sql.update("UPDATE " + doc + " SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " + numCol + " = :" + numCol
				+ " AND SUSPENDED = :F", "UNIT_ID", unit(key), numCol, num(key), "F", "F") == 0) {
			throw refusal(sentence, num(key));
		}
		// The header is read after the lock, so the caller sees the row as it is now held.
		return row(key);
	}

	Record row(Object key) throws Exception {
		// Uses the same keyed WHERE as get, so it reads only the header, with alias A.
		RecordSet rs = Sql.load(null, "SELECT * FROM " + doc + " A" + this.key, "UNIT_ID", unit(key), numCol, num(key));
		if (rs.recordCount() == 0) {
			throw refusal("MSG_DOC_DOES_NOT_EXIST", num(key));
		}
		return rs.getRecord(0);
	}

	/**
	 * The key comes from the header row itself, so a renamed document uses its current number.
	 */
	Body body(Record r) {
		return body(n(r, "UNIT_ID"), s(r, numCol));
	}

	Body body(BigDecimal unitId, String number) {
		// Body ties the header, product and box tables to this unit and number for move, tasks,
		// total, book and the other shared helpers.
		return new Body(doc, doc + "_DTL", doc + "_BXI", doc, number, "UNIT_ID", unitId, numCol, number);
	}

	void privilege(String action, Record r) throws Exception {
		privilege(action, r, n(r, "UNIT_ID"));
	}

	/** The user must hold prefix + action for the warehouses as the data privilege parameter says. */
	void privilege(String action, Record r, BigDecimal unitId) throws Exception {
		// An empty warehouse is checked as unitId. For add that is the owner, elsewhere the
		// document's unit.
		BigDecimal deliv = n(r, "DELIV_WAREH_ID"), rcv = n(r, "RCV_WAREH_ID");
		validate(prefix + action, privilegeField, "DELIVER", deliv == null ? unitId : deliv, "RECEIVER",
				rcv == null ? unitId : rcv);
	}

	/** Tells the subscribers of prefix + event and writes the audit prefix + action. */
	void finish(String event, String action, Record r) throws Exception {
		broadcast(event, r);
		audit(action, s(r, numCol));
	}

	void broadcast(String event, Record r) throws Exception {
		// The document's unit is passed both as unit and as owner, together with a key string of
		// the form UNIT_ID=<unit>;<numCol>=<number>.
		PsDocSupport.broadcast(prefix + event, n(r, "UNIT_ID"), n(r, "UNIT_ID"), s(r, numCol), "UNIT_ID=" + n(r, "UNIT_ID")
				+ ";" + numCol + "=" + s(r, numCol));
	}

	void audit(String action, String number) throws Exception {
		PsDocSupport.audit(prefix + action, number);
	}

	boolean reload(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws Exception {
		// A null result skips reloading and counts as success; otherwise success depends on get
		// finding the document.
		return result == null || get(key, result, message);
	}

	IllogicException refusal(String sentence, String number) {
		// The message text is built from sentence with the kind and the document number.
		return new IllogicException(text(sentence, doc, number));
	}
}
