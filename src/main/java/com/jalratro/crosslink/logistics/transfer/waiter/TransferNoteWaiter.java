/*
 * Serves transfer notes through TransferNoteHome. The reading methods load four record sets from
 * QUERIES, and the editing methods write them back through save. The progress, delivery and
 * receipt methods each move PROGRESS one step. Every state change first locks the header with
 * lock, checks a TRANSFER_NOTE_ privilege where one applies, and moves progress. It then calls
 * sync, which re-reads the row and rebuilds the delivery and receiving tasks and the pending stock
 * bookings from it. Exceptions never escape the public methods: they are written into the message
 * holder, and the method returns false.
 */
package com.jalratro.crosslink.logistics.transfer.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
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
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * Transfer notes (TFN): goods moved from the delivering warehouse (DELIV_WAREH_ID) to the receiving
 * one (RCV_WAREH_ID), keyed {UNIT_ID, TFN_NUM}, with the record sets [0] header, [1] products
 * (TFN_DTL), [2] box lines (TFN_BXI) and [3] attributes (DOC_ATTR of type TFN).
 * <p>
 * Progress (TfnProgress): PG pending, CN confirmed, CK checked (effective, with a delivery task at
 * the delivering warehouse's owner and its quantities booked on that warehouse), DG delivering, DD
 * delivered (a receiving task at the receiving warehouse's owner, the delivered quantities expected
 * there), RG receiving, RD received. A receipt that leaves delivered goods missing puts the note back
 * to DD; completeReceive stops waiting for them, restartReceive waits again.
 * <p>
 * Privileges are TRANSFER_NOTE_ + action on the delivering warehouse, the receiving one, both or
 * either, as TRANSFER_DATA_PRIVILEGE_FIELD says (TransferDataPrivilegeField).
 */
public class TransferNoteWaiter implements TransferNoteHome {
	/**
	 * DOC is the document type passed to DOC_ATTR, task and stock registration, messages and Body.
	 * KEY is appended to every entry of QUERIES, so all of them share the :UNIT_ID and :TFN_NUM
	 * parameters on header alias A. MODE is sent as DELIV_MODE and RCV_MODE in the task maps sync
	 * builds.
	 */
	private static final String DOC = "TFN", PREFIX = "TRANSFER_NOTE_", FIELD = "TRANSFER_DATA_PRIVILEGE_FIELD",
			MODE = "TRAN", KEY = " WHERE A.UNIT_ID = :UNIT_ID AND A.TFN_NUM = :TFN_NUM";

	/** Header, product line, box line and attribute queries (alias A for the header). */
	private static final String[] QUERIES = {
		"SELECT A.*, C.UNIT_CODE, C.UNIT_NAME, T.DESCRIPTION AS TFN_TYPE_DESC, H.UNIT_HIER_NAME"
				+ names(new String[][] {{"FSCL_UNIT", "A.FSCL_UNIT_ID", "A.UNIT_ID"}, {"DELIV_FSCL_UNIT", "A.DELIV_FSCL_UNIT_ID",
					"A.UNIT_ID"}, {"RCV_FSCL_UNIT", "A.RCV_FSCL_UNIT_ID", "A.UNIT_ID"}, {"DELIV_UNIT", "A.DELIV_UNIT_ID",
					"A.UNIT_ID"}, {"RCV_UNIT", "A.RCV_UNIT_ID", "A.UNIT_ID"}, {"DELIV_WAREH", "A.DELIV_WAREH_ID", "A.UNIT_ID"},
					{"RCV_WAREH", "A.RCV_WAREH_ID", "A.UNIT_ID"}}, new String[][] {{"OPR", "A.OPR_ID"}, {"CHKR", "A.CHKR_ID"}},
					"A.UNIT_ID", "TFN A INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID) LEFT OUTER JOIN TFN_TYPE T ON "
					+ "(A.TFN_TYPE = T.TFN_TYPE) LEFT OUTER JOIN SYS_UNIT_HIER H ON (A.UNIT_HIER_ID = H.UNIT_HIER_ID)"),
		"SELECT B.*, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.SPEC_GRP_ID, D.QTY_DIGIT, C.COLOR_ID, "
				+ "E.COLOR_CODE, E.COLOR_NAME, C.SPEC_ID, S.SPEC_CODE, S.SPEC_NUM, S.SPEC_NAME, C.EDITION FROM TFN A INNER JOIN "
				+ "TFN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.TFN_NUM = B.TFN_NUM) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) "
				+ "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID) LEFT OUTER JOIN COLOR E ON (C.COLOR_ID = E.COLOR_ID) "
				+ "LEFT OUTER JOIN SPEC S ON (C.SPEC_ID = S.SPEC_ID)",
		"SELECT B.*, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, E.COLOR_CODE, E.COLOR_NAME, T.SAT_NUM, "
				+ "T.SAT_NAME, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, D.UNIT_PRICE, D.DISC_RATE, "
				+ "D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE FROM TFN A INNER JOIN TFN_BXI B ON (A.UNIT_ID = B.UNIT_ID AND "
				+ "A.TFN_NUM = B.TFN_NUM) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) LEFT OUTER JOIN (SELECT "
				+ "X.UNIT_ID, X.TFN_NUM, Y.PROD_CLS_ID, MAX(X.UNIT_PRICE) AS UNIT_PRICE, MAX(X.DISC_RATE) AS DISC_RATE, "
				+ "MAX(X.FNL_PRICE) AS FNL_PRICE, MAX(X.TAX_RATE) AS TAX_RATE, MAX(X.MK_UNIT_PRICE) AS MK_UNIT_PRICE, Y.COLOR_ID, "
				+ "COALESCE(Y.EDITION, '') AS EDITION FROM TFN_DTL X INNER JOIN PRODUCT Y ON (X.PROD_ID = Y.PROD_ID) GROUP BY X.UNIT_ID, X.TFN_NUM, Y.PROD_CLS_ID, "
				+ "Y.COLOR_ID, COALESCE(Y.EDITION, '')) D ON (B.UNIT_ID = D.UNIT_ID AND B.TFN_NUM = D.TFN_NUM AND "
				+ "B.PROD_CLS_ID = D.PROD_CLS_ID AND B.COLOR_ID = D.COLOR_ID AND COALESCE(B.EDITION, '') = D.EDITION) "
				+ "LEFT OUTER JOIN COLOR E "
				+ "ON (B.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SAT T ON (B.SAT_ID = T.SAT_ID) LEFT OUTER JOIN SYS_UNIT G ON "
				+ "(G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, "
				+ "$STRLEN$(B.EGN_STR))), NULL))",
		"SELECT B.ATTR_TYPE, B.ATTR_VAL FROM TFN A INNER JOIN DOC_ATTR B ON (B.DOC_TYPE = :DOC_TYPE AND B.DOC_UNIT_ID = "
				+ "A.UNIT_ID AND B.DOC_NUM = A.TFN_NUM)"};

	/**
	 * Indexed in step with QUERIES, so it must keep the same length, since get reads ORDER[i] for
	 * each query. The header needs no ordering because KEY matches at most one row. Lines sort by
	 * LINE_NUM and attributes by ATTR_TYPE.
	 */
	private static final String[] ORDER = {"", " ORDER BY B.LINE_NUM", " ORDER BY B.LINE_NUM", " ORDER BY B.ATTR_TYPE"};

	// ======================================================================== reading

	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		// Appending WHERE 1 = 2 runs each query so that it returns no rows, and the record sets
		// receive only their columns. DOC_TYPE is bound because the attribute query names
		// :DOC_TYPE.
		try {
			// The loop stops at the shorter of QUERIES and the holder's sets, so a caller can pass
			// fewer sets, or null slots, to skip parts.
			RecordSet[] sets = sets(holder, QUERIES.length);
			for (int i = 0; i < QUERIES.length && i < sets.length; i++) {
				if (sets[i] != null) {
					Sql.load(sets[i], QUERIES[i] + " WHERE 1 = 2", "DOC_TYPE", DOC);
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** Loads the note into the holder's record sets (null slots are skipped); false when it does not exist. */
	public boolean get(Object key, VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			Object[] args = {"UNIT_ID", unit(key), "TFN_NUM", num(key), "DOC_TYPE", DOC};
			// Existence is tested before loading, so a missing note gives the
			// MSG_DOC_DOES_NOT_EXIST text and false rather than empty sets. A null holder turns
			// get into a plain existence check. The same args array, DOC_TYPE included, feeds
			// every query.
			boolean found = Sql.value("SELECT A.TFN_NUM FROM TFN A" + KEY, args) != null;
			if (found && holder != null) {
				RecordSet[] sets = sets(holder, QUERIES.length);
				for (int i = 0; i < QUERIES.length && i < sets.length; i++) {
					if (sets[i] != null) {
						// For i = 1 this runs the product query with WHERE A.UNIT_ID = :UNIT_ID
						// AND A.TFN_NUM = :TFN_NUM ORDER BY B.LINE_NUM. The line tables are joined
						// to header A, so the key condition reaches them through the join.
						Sql.load(sets[i], QUERIES[i] + KEY + ORDER[i], args);
					}
				}
			}
			if (!found) {
				message.value = text("MSG_DOC_DOES_NOT_EXIST", DOC, num(key));
			}
			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The owner's notes the user may see (TRANSFER_NOTE_VIEW on the warehouses as the data privilege
	 * parameter says, from the user's starting date), filtered by the criteria on the header's fields.
	 */
	public boolean list(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		// The condition uses alias X because the private list wraps the header query as subselect
		// X.
		return list("X.UNIT_ID = :UNIT_ID", criteria, holder, message, "UNIT_ID", Sql.ownerId());
	}

	/**
	 * The notes of the unit hierarchy relation (UNIT_HIER_ID) that concern the owner: made by it, or
	 * delivering from or receiving into one of its warehouses; otherwise as list.
	 */
	public boolean listRelated(String relation, Object filter, VariantHolder<Object> holder,
			VariantHolder<String> message) throws RemoteException {
		// :UNIT_ID is bound once and used three times. A related note matches when the owner made
		// it, delivers from it or receives into it, within the given hierarchy relation.
		return list("X.UNIT_HIER_ID = :UNIT_HIER_ID AND (X.UNIT_ID = :UNIT_ID OR X.DELIV_UNIT_ID = :UNIT_ID OR "
				+ "X.RCV_UNIT_ID = :UNIT_ID)", filter, holder, message, "UNIT_HIER_ID", relation, "UNIT_ID", Sql.ownerId());
	}

	/**
	 * The header query is wrapped as subselect X, so the criteria can filter on joined columns
	 * such as UNIT_CODE or TFN_TYPE_DESC as well as TFN's own. restrict extends where with the
	 * view-privilege condition. COALESCE falls back to X.UNIT_ID for a side without a warehouse,
	 * and the date restrict returns is bound as START_DATE.
	 */
	private boolean list(String condition, Object criteria, VariantHolder<Object> holder, VariantHolder<String> message,
			Object... args) {
		try {
			StringBuilder where = new StringBuilder(condition);
			Date start = restrict(where, PREFIX + "VIEW", FIELD, "DELIVER", "COALESCE(X.DELIV_WAREH_ID, X.UNIT_ID)",
					"RECEIVER", "COALESCE(X.RCV_WAREH_ID, X.UNIT_ID)");
			Sql.list(Sql.target(holder), "SELECT * FROM (" + QUERIES[0] + ") X", where.toString(), "X.TFN_NUM", criteria,
					plus(args, "START_DATE", start));
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Joins two name/value arrays. For example, {"UNIT_ID", 7} plus {"START_DATE", d} gives
	 * {"UNIT_ID", 7, "START_DATE", d}. The pairs stay aligned only while both arrays have even
	 * length.
	 */
	private static Object[] plus(Object[] a, Object... b) {
		Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	// ======================================================================== editing

	/**
	 * Adds a note from the delta record sets (header one inserted row, products, box lines,
	 * attributes). key[1], when given, is the number to use, else the owner's next TFN_NUM. Empty
	 * settings come from the note type (TFN_TYPE) and the warehouses. The new key goes to newKey, the
	 * saved rows to newData (when given).
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = deltas(data, 4);
			// Exactly one header row in the inserted state (1) is accepted. Anything else throws a
			// bare IllegalArgumentException, which goes to fail like any other error.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			// head is the delta's new record. Everything set or filled into it below is what save
			// writes.
			Record head = sets[0].getNewRecord(0);
			BigDecimal ownerId = Sql.ownerId();
			// One timestamp is taken so that DOC_DATE and the operator fields agree.
			Date now = now();
			// Only a non-null second element of an Object[] key is used as the number. A null key,
			// a one-element key or a null element draws the owner's next TFN_NUM from
			// SysRefNumberHome.
			String number = key != null && ((Object[]) key).length > 1 && ((Object[]) key)[1] != null
					? (String) ((Object[]) key)[1]
					: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("TFN_NUM", ownerId, 1);
			set(head, "UNIT_ID", ownerId);
			set(head, "TFN_NUM", number);
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			// The note type is loaded even when TFN_TYPE is empty; no row then matches, and
			// neither setting is copied.
			RecordSet type = Sql.load(null, "SELECT * FROM TFN_TYPE WHERE TFN_TYPE = :T", "T", s(head, "TFN_TYPE"));
			// The recordCount test sits inside the loop, so an unknown type skips both DR_DIFF_JGD
			// and BXI_ENABLED.
			for (String f : new String[] {"DR_DIFF_JGD", "BXI_ENABLED"}) {
				if (type.recordCount() > 0) {
					fill(head, f, type.getRecord(0).getField(f).getAsObject());
				}
			}
			// Runs after the type defaults, so BXI_ENABLED is "F" only when neither the client nor
			// the type gave it. The product-line path in book and pending is therefore the
			// default.
			fill(head, "BXI_ENABLED", "F");
			// Owners and fiscal units are filled before privilege and save, so they are stored
			// with the new header. privilege checks a side without a warehouse against ownerId.
			warehouses(head);
			privilege("ADD", head, ownerId);
			operator(head, now);
			set(head, "CHKR_ID", null);
			set(head, "CHK_TIME", null);
			set(head, "EFFECTIVE", "F");
			set(head, "PROGRESS", "PG");
			set(head, "SUSPENDED", "F");
			set(head, "CANCELLED", "F");
			// adding is true, so save also writes the key, progress and status fields set just
			// above; on modify it omits them.
			save(sets, ownerId, number, true);
			// newKey is written unconditionally, unlike newData, so add needs a holder there.
			newKey.value = new Object[] {ownerId, number};
			if (newData != null) {
				newData.value = copy(sets);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Saves the changes of a pending note (header one modified row, products, box lines, attributes); newKey gets key. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = deltas(data, 4);
			// Requires one header row in the modified state (2). The key's unit must also be the
			// current owner, so another unit's note is never modified here, whatever the
			// privileges.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 2 || !unit(key).equals(Sql.ownerId())) {
				throw new IllegalArgumentException();
			}
			// Locking comes before the progress test: lock already refuses a suspended or missing
			// note.
			Record old = lock(key, "MSG_DOC_CAN_NOT_BE_MODIFIED");
			if (!s(old, "PROGRESS").equals("PG") || b(old, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_MODIFIED", num(key));
			}
			// The key never changes on modify, because save omits UNIT_ID and TFN_NUM when adding
			// is false.
			if (newKey != null) {
				newKey.value = key;
			}
			Record head = sets[0].getNewRecord(0);
			// Owners are refreshed from the warehouses the changes give. The privilege is then
			// checked against those new warehouses, so MODIFY is needed where the note now points.
			warehouses(head);
			privilege("MODIFY", head, unit(key));
			Date now = now();
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			operator(head, now);
			// adding false makes save leave PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED and the
			// checker fields alone. Workflow state cannot change through data.
			save(sets, unit(key), num(key), false);
			if (newData != null) {
				newData.value = copy(sets);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Deletes a pending note with its lines and attributes. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			// The privilege is checked on the locked row before the progress test, so a user
			// without DELETE is refused even on a pending note.
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_DELETED");
			privilege("DELETE", r);
			if (!s(r, "PROGRESS").equals("PG") || b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_DELETED", num(key));
			}
			// Lines go before the header. Attributes need their own statement because DOC_ATTR is
			// keyed by DOC_TYPE, DOC_UNIT_ID and DOC_NUM.
			for (String table : new String[] {"TFN_DTL", "TFN_BXI", "TFN"}) {
				Sql.update("DELETE FROM " + table + " WHERE UNIT_ID = :UNIT_ID AND TFN_NUM = :TFN_NUM", "UNIT_ID", unit(key),
						"TFN_NUM", num(key));
			}
			Sql.update("DELETE FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :UNIT_ID AND DOC_NUM = :TFN_NUM",
					"DOC_TYPE", DOC, "UNIT_ID", unit(key), "TFN_NUM", num(key));
			// There are no tasks or bookings to drop here. expected registers tasks only at CK or
			// DD, and sync books only an effective note at CK, DG, DD or RG.
			audit(PREFIX + "DELETE", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Writes the header, the line sets and the attributes, then sums the lines into the header (and its record). */
	private static void save(DeltaRecordSet[] sets, BigDecimal unitId, String number, boolean adding) throws Exception {
		// One ResolveHelper serves all four tables. Each save below resets table, omitFields and,
		// for attributes, foreignKeyValues, so the order of these blocks matters.
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		// The header and both line tables get UNIT_ID and TFN_NUM from these values rather than
		// from client data.
		HashMap<String, Object> fk = new HashMap<String, Object>();
		fk.put("UNIT_ID", unitId);
		fk.put("TFN_NUM", number);
		rh.foreignKeyValues = fk;
		rh.table = DOC;
		// done ends with the twelve header totals TTL_DELIV_/TTL_RCV_ QTY, VAL, TAX, MKV, BOX and
		// WGT. lineDone ends with the eight line columns DELIV_/RCV_ QTY, VAL, TAX and MKV.
		// Delivery and receipt book these through book, so save never writes them from client
		// data.
		String[] done = new String[0], lineDone = new String[0];
		for (String kind : new String[] {"DELIV", "RCV"}) {
			for (String a : new String[] {"QTY", "VAL", "TAX", "MKV"}) {
				done = concat(done, "TTL_" + kind + "_" + a);
				lineDone = concat(lineDone, kind + "_" + a);
			}
			done = concat(done, "TTL_" + kind + "_BOX", "TTL_" + kind + "_WGT");
		}
		// When adding, the key and state fields set in add are written. When modifying, they are
		// omitted, so the stored values hold.
		rh.omitFields = adding ? done : concat(done, "UNIT_ID", "TFN_NUM", "PROGRESS", "EFFECTIVE", "SUSPENDED",
				"CANCELLED", "CHKR_ID", "CHK_TIME");
		rh.save(sets[0]);
		// One Body serves both line numbering and the totals at the end.
		Body b = body(unitId, number);
		// Each line set is saved only when its delta has records, so sending no change leaves the
		// stored lines as they are.
		if (sets[1].recordCount() > 0) {
			number(sets[1], "TFN_DTL", b);
			rh.table = "TFN_DTL";
			rh.omitFields = lineDone;
			rh.save(sets[1]);
		}
		if (sets[2].recordCount() > 0) {
			number(sets[2], "TFN_BXI", b);
			rh.table = "TFN_BXI";
			// DELIV_BOX and RCV_BOX are omitted for box lines. The EigenStringHome listener is
			// attached only for this save and cleared afterwards, so the DOC_ATTR save runs
			// without it.
			rh.omitFields = new String[] {"DELIV_BOX", "RCV_BOX"};
			rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
			rh.save(sets[2]);
			rh.listener = null;
		}
		if (sets[3].recordCount() > 0) {
			// Attributes hang on DOC_TYPE, DOC_UNIT_ID and DOC_NUM instead of the line keys, and
			// no field is omitted.
			HashMap<String, Object> attrKey = new HashMap<String, Object>();
			attrKey.put("DOC_TYPE", DOC);
			attrKey.put("DOC_UNIT_ID", unitId);
			attrKey.put("DOC_NUM", number);
			rh.foreignKeyValues = attrKey;
			rh.table = "DOC_ATTR";
			rh.omitFields = null;
			rh.save(sets[3]);
		}
		// Totals are computed after all lines are saved, then copied into the delta's header
		// record. The copy that add and modify return in newData therefore shows the new TTL_
		// values.
		total(b, "");
		Record totals = b.head();
		for (String f : new String[] {"TTL_QTY", "TTL_VAL", "TTL_TAX", "TTL_MKV", "TTL_BOX"}) {
			set(sets[0].getNewRecord(0), f, totals.getField(f).getNumber());
		}
	}

	/** Empty owners and fiscal units of the two sides come from their warehouses; the note's fiscal unit from the delivering side. */
	private static void warehouses(Record head) throws Exception {
		// A side with no warehouse, or an unknown one, loads no row, and its owner and fiscal unit
		// stay as given.
		for (String side : new String[] {"DELIV", "RCV"}) {
			RecordSet w = Sql.load(null, "SELECT OWNER_ID, FSCL_UNIT_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID",
					n(head, side + "_WAREH_ID"));
			if (w.recordCount() > 0) {
				fill(head, side + "_UNIT_ID", w.getRecord(0).getField("OWNER_ID").getNumber());
				fill(head, side + "_FSCL_UNIT_ID", w.getRecord(0).getField("FSCL_UNIT_ID").getNumber());
			}
		}
		// Runs after the loop, so it sees the DELIV_FSCL_UNIT_ID just filled from the delivering
		// warehouse.
		fill(head, "FSCL_UNIT_ID", n(head, "DELIV_FSCL_UNIT_ID"));
	}

	// ======================================================================== progress

	/** Confirms a pending note (PG to CN); DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED drops its empty lines first. */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			privilege("CONFIRM", r);
			// ZERO is bound for the zero-line deletes, which compare QTY and BOX with :ZERO.
			Object[] args = {"UNIT_ID", unit(key), "TFN_NUM", num(key), "ZERO", BigDecimal.ZERO};
			String where = " WHERE UNIT_ID = :UNIT_ID AND TFN_NUM = :TFN_NUM";
			// The cleanup runs before the emptiness check. A note whose product lines all had zero
			// quantity therefore loses them and then fails that check. total re-sums the header
			// after the deletes.
			if (BoolStr.getBoolean(docParam("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))) {
				Sql.update("DELETE FROM TFN_DTL" + where + " AND QTY = :ZERO", args);
				Sql.update("DELETE FROM TFN_BXI" + where + " AND BOX = :ZERO", args);
				total(body(r), "");
			}
			// && binds tighter than ||. A missing warehouse on either side always refuses. No
			// product line refuses only when DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is on, and box
			// lines are not counted.
			if (n(r, "DELIV_WAREH_ID") == null || n(r, "RCV_WAREH_ID") == null
					|| BoolStr.getBoolean(docParam("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					&& Sql.value("SELECT PROD_ID FROM TFN_DTL" + where, args) == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CONFIRMED", num(key));
			}
			// PG to CN. The null argument, as opposed to check's "T" and uncheck's "F", leaves
			// EFFECTIVE as it is.
			move(body(r), "MSG_DOC_CAN_NOT_BE_CONFIRMED", "CN", null, "PG");
			finish("CONFIRMED", "CONFIRM", r);
			// With a null result holder, reload returns true without reading.
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes a confirmed note back to pending. */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REDONE");
			privilege("REDO", r);
			// No sync is needed: a note at CN or PG has no tasks or bookings.
			move(body(r), "MSG_DOC_CAN_NOT_BE_REDONE", "PG", null, "CN");
			audit(PREFIX + "REDO", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Checks a confirmed note: it takes effect (CK), books its goods on the delivering warehouse and gets its delivery task. */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CHECKED");
			privilege("CHECK", r);
			// Order matters. move sets CK and EFFECTIVE "T" first, and only then does sync see a
			// live note, register the delivery task and book the delivering warehouse. The
			// WedgeManager hook and the broadcast follow once the data is in place.
			move(body(r), "MSG_DOC_CAN_NOT_BE_CHECKED", "CK", "T", "CN");
			stamp(key, true);
			// A null autoExec leaves AUTO_EXEC out of the task map.
			sync(key, null);
			WedgeManager.run(TransferNoteWaiter.class.getName() + ".check", key);
			finish("CHECKED", "CHECK", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes back the check of a note nothing has been delivered on (CK to CN). */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_UNCHECKED");
			privilege("UNCHECK", r);
			// Any delivered quantity or box other than zero refuses, because the delivery already
			// booked goods against the check.
			if (z(n(r, "TTL_DELIV_QTY")).signum() != 0 || z(n(r, "TTL_DELIV_BOX")).signum() != 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_UNCHECKED", num(key));
			}
			// Back to CN with EFFECTIVE "F". sync then finds the note neither at CK nor effective,
			// deregisters the delivery task and drops the BK/CM bookings.
			move(body(r), "MSG_DOC_CAN_NOT_BE_UNCHECKED", "CN", "F", "CK");
			stamp(key, false);
			sync(key, Boolean.FALSE);
			audit(PREFIX + "UNCHECK", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	private static void stamp(Object key, boolean checked) throws Exception {
		// Checking writes the current USER_ID and the time; unchecking clears both.
		Sql.update("UPDATE TFN SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND TFN_NUM = :TFN_NUM",
				"CHKR_ID", checked ? Sql.topic("USER_ID") : null, "CHK_TIME", checked ? now() : null, "UNIT_ID", unit(key),
				"TFN_NUM", num(key));
	}

	/** Suspends the note and its tasks; a suspended note takes no action but resume. */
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
			// The update is both guard and change. It matches only a note that is not cancelled
			// and whose SUSPENDED is the opposite of the target, and suspending also excludes DD.
			// For example, resuming a note whose SUSPENDED is "F" updates no row and is refused.
			// lock is not used here because it refuses suspended notes, which resume must reach.
			if (Sql.update("UPDATE TFN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TFN_NUM = :TFN_NUM AND "
					+ "SUSPENDED = :SUSPENDED AND CANCELLED = :F" + (suspend ? " AND PROGRESS <> :DD" : ""), "NEW_SUSPENDED",
					BoolStr.getString(suspend), "UNIT_ID", unit(key), "TFN_NUM", num(key), "SUSPENDED",
					BoolStr.getString(!suspend), "F", "F", "DD", "DD") == 0) {
				throw refusal(sentence, num(key));
			}
			Record r = row(key);
			privilege(suspend ? "SUSPEND" : "RESUME", r);
			// Only a note at CK has a delivery task and only one at DD has a receiving task, so
			// just those are suspended or resumed. Suspending at DD is excluded above, so tasks[1]
			// can be true only on resume.
			boolean[] tasks = expected(r);
			GoodsDeliveryTaskHome delivery = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
			GoodsReceivingTaskHome receiving = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
			BigDecimal deliverer = owner(r, "DELIV_WAREH_ID"), receiver = owner(r, "RCV_WAREH_ID");
			if (tasks[0]) {
				call(m -> suspend ? delivery.suspend(deliverer, DOC, unit(key), num(key), new HashMap<String, Object>(), m)
						: delivery.resume(deliverer, DOC, unit(key), num(key), m));
			}
			if (tasks[1]) {
				call(m -> suspend ? receiving.suspend(receiver, DOC, unit(key), num(key), new HashMap<String, Object>(), m)
						: receiving.resume(receiver, DOC, unit(key), num(key), m));
			}
			audit(PREFIX + (suspend ? "SUSPEND" : "RESUME"), num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Abolishes a note nothing has been delivered on (PG, CN or CK): cancelled, not effective, its bookings and tasks gone. */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			// The header is read with row, not lock, so a suspended note reaches the update, which
			// is the check that decides.
			Record r = row(key);
			privilege("ABOLISH", r);
			// The || short-circuits, so a nonzero TTL_DELIV_QTY refuses before the update runs.
			// The update then matches only a note that is not cancelled and sits at PG, CN or CK,
			// setting CANCELLED "T" and EFFECTIVE "F" together.
			if (z(n(r, "TTL_DELIV_QTY")).signum() != 0 || Sql.update("UPDATE TFN SET CANCELLED = :T, EFFECTIVE = :F WHERE "
					+ "UNIT_ID = :UNIT_ID AND TFN_NUM = :TFN_NUM AND CANCELLED = :F AND PROGRESS IN (:PG, :CN, :CK)", "T", "T",
					"F", "F", "UNIT_ID", unit(key), "TFN_NUM", num(key), "PG", "PG", "CN", "CN", "CK", "CK") == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			// The note is now cancelled and not effective, so sync deregisters both tasks and
			// books nothing.
			sync(key, Boolean.FALSE);
			finish("ABOLISHED", "ABOLISH", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Stops waiting for the rest of the delivered goods: the note counts as received (DD to RD). */
	public boolean completeReceive(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return receiving(key, "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE", "RD", "DD", "COMPLETE_RECEIVE", result, message);
	}

	/** Waits for the rest of the delivered goods again (RD to DD, with the receiving task). */
	public boolean restartReceive(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return receiving(key, "MSG_DOC_CAN_NOT_RESTART_RECEIVE", "DD", "RD", "RESTART_RECEIVE", result, message);
	}

	private boolean receiving(Object key, String sentence, String to, String from, String action,
			VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			Record r = lock(key, sentence);
			// Both directions require the CHECK privilege, not an action of their own.
			privilege("CHECK", r);
			move(body(r), sentence, to, null, from);
			// At RD neither task nor booking is expected. Back at DD, sync registers the receiving
			// task and the EP booking for what is still missing.
			sync(key, Boolean.FALSE);
			audit(PREFIX + action, num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== delivery and receipt

	/** A delivery note starts on the checked note (CK to DG): its delivery task goes. */
	public boolean startDeliver(Object key, VariantHolder<String> message) {
		// CK to DG. The delivery task is dropped, because expected wants it only at CK. The
		// bookings stay, because sync still books at DG.
		return step(key, "MSG_DOC_CAN_NOT_START_DELIVER", "DG", "CK", message);
	}

	/** The delivery note stopped before delivering (DG to CK): the delivery task comes back. */
	public boolean stopDeliver(Object key, VariantHolder<String> message) {
		return step(key, "MSG_DOC_CAN_NOT_STOP_DELIVER", "CK", "DG", message);
	}

	/** A receiving note starts on the delivered note (DD to RG): its receiving task goes. */
	public boolean startReceive(Object key, VariantHolder<String> message) {
		return step(key, "MSG_DOC_CAN_NOT_START_RECEIVE", "RG", "DD", message);
	}

	/**
	 * RG to DD: the receiving task comes back; the EP booking stays throughout.
	 */
	public boolean stopReceive(Object key, VariantHolder<String> message) {
		return step(key, "MSG_DOC_CAN_NOT_STOP_RECEIVE", "DD", "RG", message);
	}

	/**
	 * No privilege is checked, nothing is broadcast and no audit is written: only lock, move and
	 * sync.
	 */
	private static boolean step(Object key, String sentence, String to, String from, VariantHolder<String> message) {
		try {
			Record r = lock(key, sentence);
			move(body(r), sentence, to, null, from);
			sync(key, Boolean.FALSE);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Books a delivery (DG to DD): data is {products (PROD_ID, QTY[, VAL, TAX, MKV]), box lines
	 * (PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, QTY boxes)[, boxes]}; products the note lacks are refused.
	 * The delivered goods leave the delivering warehouse's bookings and are expected at the receiving one.
	 */
	public boolean deliver(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "DELIV", "MSG_DOC_CAN_NOT_DELIVER", "DD", "DG", message);
	}

	/** Takes back a delivery (data as deliver's, quantities negated as the delivery note sends them): DD to DG. */
	public boolean reverseDeliver(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "DELIV", "MSG_DOC_CAN_NOT_REVERSE_DELIVER", "DG", "DD", message);
	}

	/** Books a receipt (data as deliver's): RG to RD, or back to DD while delivered goods are still missing. */
	public boolean receive(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "RCV", "MSG_DOC_CAN_NOT_RECEIVE", "RD", "RG", message);
	}

	/** Takes back a receipt (quantities negated as the receipt note sends them): RD or DD to RG. */
	public boolean reverseReceive(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "RCV", "MSG_DOC_CAN_NOT_REVERSE_RECEIVE", "RG", "RD", message);
	}

	private boolean goods(Object key, Object data, String kind, String sentence, String to, String from,
			VariantHolder<String> message) {
		try {
			Record r = lock(key, sentence);
			// Only the two REVERSE_ sentences contain REVERSE, so the message key also selects the
			// direction.
			boolean reverse = sentence.contains("REVERSE");
			String at = s(r, "PROGRESS");
			// A reversed receipt may also start from DD. A receipt that left goods missing moved
			// the note back there, for example 10 delivered and 6 received, so reversing it must
			// start from DD rather than RD.
			move(body(r), sentence, to, null, reverse && kind.equals("RCV") && at.equals("DD") ? "DD" : from);
			// With null data, nothing is booked and only progress moves.
			RecordSet[] sets = data == null ? new RecordSet[0] : (RecordSet[]) data;
			// The factor is ONE in both directions, because reversals arrive with their quantities
			// already negated.
			book(body(r), false, b(r, "BXI_ENABLED"), sets, kind, BigDecimal.ONE);
			// The check follows the booking because it tests the totals the booking produced.
			if (below(body(r), kind)) {
				throw refusal(sentence, num(key));
			}
			// The header is re-read because book changed the totals that r still holds.
			Record now = row(key);
			// A receipt short of the delivery returns the note to DD. With TTL_DELIV_QTY 10 and
			// TTL_RCV_QTY 6, the note moves RD to DD, and sync then registers a receiving task for
			// 10 − 6 = 4.
			if (kind.equals("RCV") && !reverse && z(n(now, "TTL_DELIV_QTY")).compareTo(z(n(now, "TTL_RCV_QTY"))) > 0) {
				move(body(r), sentence, "DD", null, "RD");
			}
			// sync runs once progress is final, so tasks and bookings match the state left by the
			// receipt check.
			sync(key, Boolean.FALSE);
			// Reversals neither run the deliver wedge nor broadcast DELIVERED or RECEIVED.
			if (!reverse) {
				if (kind.equals("DELIV")) {
					WedgeManager.run(TransferNoteWaiter.class.getName() + ".deliver", key);
				}
				broadcast(kind.equals("DELIV") ? "DELIVERED" : "RECEIVED", r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== to do

	/**
	 * Counts the owner's (param[1]) notes waiting for todoType's action (…_TO_CONFIRM pending,
	 * …_TO_CHECK confirmed) of the warehouses ids (the receiving ones when the data privilege
	 * parameter says RECEIVER, else the delivering ones); filter gets the condition that lists them.
	 */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			// Notes are counted on the receiving warehouses when the data privilege parameter is
			// RECEIVER, else on the delivering ones. param must be an Object[] whose second
			// element is the owner. The tree is marshalled as UTF-8 text so the caller can reuse
			// it as a list filter.
			ConditionTree tree = todo(todoType, "RECEIVER".equals(param(FIELD)) ? "RCV_WAREH_ID" : "DELIV_WAREH_ID", ids);
			count.value = count(QUERIES[0], "X.UNIT_ID = :UNIT_ID", tree, "UNIT_ID", ((Object[]) param)[1]);
			filter.value = new String(tree.marshal(), StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== helpers

	/** Which tasks the note should have now: {delivery, receiving}. */
	private static boolean[] expected(Record r) {
		// A cancelled note has no task. Otherwise only CK has a delivery task and only DD a
		// receiving one; PG, CN, DG, RG and RD have none.
		boolean live = !b(r, "CANCELLED");
		return new boolean[] {live && s(r, "PROGRESS").equals("CK"), live && s(r, "PROGRESS").equals("DD")};
	}

	/**
	 * Registers (or refreshes) the tasks the note should have and drops the others, and books its
	 * goods: what is left to deliver on the delivering warehouse (checked, delivering), what is
	 * delivered but not received as expected at the receiving one (delivered, receiving).
	 */
	private static void sync(Object key, Boolean autoExec) throws Exception {
		// The row is re-read so that sync sees what move and book just wrote. Deregistration is
		// called whenever a task is not expected, including when none was ever registered.
		Record r = row(key);
		boolean[] tasks = expected(r);
		GoodsDeliveryTaskHome delivery = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
		GoodsReceivingTaskHome receiving = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
		BigDecimal deliverer = owner(r, "DELIV_WAREH_ID"), receiver = owner(r, "RCV_WAREH_ID");
		BigDecimal unitId = n(r, "UNIT_ID");
		String number = s(r, "TFN_NUM");
		if (tasks[0]) {
			// The delivery task carries what is left to deliver: TTL_QTY − TTL_DELIV_QTY, and
			// TTL_VAL − TTL_DELIV_VAL. For example, 100 ordered and 30 delivered gives a task of
			// 70.
			HashMap<String, Object> task = task(r, autoExec, "TTL_QTY", "TTL_DELIV");
			task.put("WAREH_ID", n(r, "DELIV_WAREH_ID"));
			task.put("DELIV_MODE", MODE);
			task.put("RCV_UNIT_ID", n(r, "RCV_UNIT_ID"));
			task.put("RCV_WAREH_ID", n(r, "RCV_WAREH_ID"));
			call(m -> delivery.register(deliverer, DOC, unitId, number, task, m));
		} else {
			call(m -> delivery.deregister(deliverer, DOC, unitId, number, m));
		}
		if (tasks[1]) {
			// The receiving task carries what was delivered but not yet received: TTL_DELIV_QTY −
			// TTL_RCV_QTY.
			HashMap<String, Object> task = task(r, autoExec, "TTL_DELIV_QTY", "TTL_RCV");
			task.put("WAREH_ID", n(r, "RCV_WAREH_ID"));
			task.put("RCV_MODE", MODE);
			task.put("DELIV_UNIT_ID", n(r, "DELIV_UNIT_ID"));
			task.put("DELIV_WAREH_ID", n(r, "DELIV_WAREH_ID"));
			call(m -> receiving.register(receiver, DOC, unitId, number, task, m));
		} else {
			call(m -> receiving.deregister(receiver, DOC, unitId, number, m));
		}
		String progress = s(r, "PROGRESS");
		boolean live = b(r, "EFFECTIVE") && !b(r, "CANCELLED");
		// docParam gives "" when the parameter is unset, so equals is never called on null.
		// Deregistration clears both BK and CM, so a change of the holding parameter between calls
		// leaves no stale booking of the other type.
		String holding = docParam("DOC_STOCK_TYPE_HOLDING");
		// Only an effective, not cancelled note is booked. The delivering warehouse holds the
		// undelivered rest while the note is at CK or DG. The receiving warehouse expects (EP) the
		// delivered but unreceived rest while it is at DD or RG.
		pending(r, "DELIV_WAREH_ID", "BK;CM", holding.equals("CM") ? "CM" : "BK", "A.QTY - COALESCE(A.DELIV_QTY, 0)",
				"A.BOX - COALESCE(A.DELIV_BOX, 0)", live && (progress.equals("CK") || progress.equals("DG")));
		pending(r, "RCV_WAREH_ID", "EP", "EP", "COALESCE(A.DELIV_QTY, 0) - COALESCE(A.RCV_QTY, 0)",
				"COALESCE(A.DELIV_BOX, 0) - COALESCE(A.RCV_BOX, 0)", live && (progress.equals("DD") || progress.equals("RG")));
	}

	/** Drops the note's bookings of the types on the warehouse, then books the quantities qty (box) gives when wanted. */
	private static void pending(Record r, String warehouse, String types, String type, String qty, String box,
			boolean wanted) throws Exception {
		// Bookings are always deregistered first, so calling with wanted false just clears them.
		// Registering after a fresh deregistration keeps one booking set per note and warehouse.
		BigDecimal wareh = n(r, warehouse), unitId = n(r, "UNIT_ID");
		String number = s(r, "TFN_NUM");
		Object[] args = {"UNIT_ID", unitId, "TFN_NUM", number, "ZERO", BigDecimal.ZERO};
		// BXI_ENABLED chooses box lines on AssortedStockHome; otherwise product lines go to
		// StockHome.
		if (b(r, "BXI_ENABLED")) {
			AssortedStockHome stock = WaiterFactory.getWaiter(AssortedStockHome.class);
			call(m -> stock.deregisterPending(wareh, types, DOC, unitId, number, m));
			// The box expression is spliced in twice: once as the QTY column and once in the <>
			// :ZERO filter. Lines with nothing left are skipped, and negative remainders are kept.
			RecordSet lines = Sql.load(null, "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, "
					+ "A.UNIT_QTY, " + box + " AS QTY FROM TFN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
					+ "WHERE A.UNIT_ID = :UNIT_ID AND A.TFN_NUM = :TFN_NUM AND " + box + " <> :ZERO", args);
			if (wanted && lines.recordCount() > 0) {
				call(m -> stock.registerPending(wareh, type, DOC, unitId, number, lines, false, m));
			}
		} else {
			StockHome stock = WaiterFactory.getWaiter(StockHome.class);
			call(m -> stock.deregisterPending(wareh, types, DOC, unitId, number, m));
			// Same pattern for product lines with the qty expression. For example, QTY 12 and
			// DELIV_QTY 5 books 7 on the delivering warehouse.
			RecordSet lines = Sql.load(null, "SELECT A.PROD_ID, C.STK_ADOPTED, " + qty + " AS QTY FROM TFN_DTL A INNER JOIN "
					+ "PRODUCT B ON (A.PROD_ID = B.PROD_ID) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) WHERE "
					+ "A.UNIT_ID = :UNIT_ID AND A.TFN_NUM = :TFN_NUM AND " + qty + " <> :ZERO", args);
			if (wanted && lines.recordCount() > 0) {
				call(m -> stock.registerPending(wareh, type, DOC, unitId, number, lines, false, m));
			}
		}
	}

	/** A task's common settings; its quantity and value are what column's total leaves beyond done's. */
	private static HashMap<String, Object> task(Record r, Boolean autoExec, String column, String done) {
		// The column and done names give the quantity. For example, "TTL_DELIV_QTY" with "TTL_RCV"
		// is TTL_DELIV_QTY − TTL_RCV_QTY; replacing QTY with VAL gives the matching value column.
		HashMap<String, Object> task = new HashMap<String, Object>();
		task.put("TASK_DOC_DATE", r.getField("DOC_DATE").getDate());
		task.put("MULTI_IMPL", "F");
		task.put("TTL_QTY", z(n(r, column)).subtract(z(n(r, done + "_QTY"))));
		task.put("TTL_VAL", z(n(r, column.replace("QTY", "VAL"))).subtract(z(n(r, done + "_VAL"))));
		if (autoExec != null) {
			task.put("AUTO_EXEC", BoolStr.getString(autoExec));
		}
		task.put("REMARKS", s(r, "REMARKS"));
		return task;
	}

	/** The DOC_... system parameter (a patterned code table) for transfer notes. */
	private static String docParam(String id) {
		// An empty or unset parameter, or one without an entry for TFN, yields "" rather than
		// null.
		String value = param(id);
		String own = value != null && value.length() > 0 ? new PatternedCodeTable(value).get(new String[] {DOC}, null) : null;
		return own == null ? "" : own;
	}

	/** The unit owning a warehouse of the note, else the note's unit. */
	private static BigDecimal owner(Record r, String warehouse) throws Exception {
		// An unknown or missing warehouse falls back to the note's unit, so tasks and suspensions
		// always have an addressee.
		BigDecimal owner = Sql.number("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID", n(r, warehouse));
		return owner == null ? n(r, "UNIT_ID") : owner;
	}

	/** Locks the note (refused with sentence when missing or suspended) and gives its header. */
	private static Record lock(Object key, String sentence) throws Exception {
		// The no-op update takes the row's lock in the current transaction and matches only when
		// SUSPENDED is "F". No match means the note is either missing or suspended, and both are
		// refused with the action's own sentence.
		if (Sql.update("UPDATE TFN SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND TFN_NUM = :TFN_NUM AND SUSPENDED = :F",
				"UNIT_ID", unit(key), "TFN_NUM", num(key), "F", "F") == 0) {
			throw refusal(sentence, num(key));
		}
		return row(key);
	}

	private static Record row(Object key) throws Exception {
		// Used where a lock is not wanted or already held. A missing note always throws the
		// MSG_DOC_DOES_NOT_EXIST refusal.
		RecordSet rs = Sql.load(null, "SELECT * FROM TFN A" + KEY, "UNIT_ID", unit(key), "TFN_NUM", num(key));
		if (rs.recordCount() == 0) {
			throw refusal("MSG_DOC_DOES_NOT_EXIST", num(key));
		}
		return rs.getRecord(0);
	}

	private static Body body(Record r) {
		return body(n(r, "UNIT_ID"), s(r, "TFN_NUM"));
	}

	private static Body body(BigDecimal unitId, String number) {
		// Every Body names the same header and line tables and the same key pair, so total, move
		// and book all address this note's rows.
		return new Body(DOC, "TFN_DTL", "TFN_BXI", DOC, number, "UNIT_ID", unitId, "TFN_NUM", number);
	}

	private static void privilege(String action, Record r) throws Exception {
		privilege(action, r, n(r, "UNIT_ID"));
	}

	/** The user must hold TRANSFER_NOTE_ + action for the warehouses as the data privilege parameter says. */
	private static void privilege(String action, Record r, BigDecimal unitId) throws Exception {
		BigDecimal deliv = n(r, "DELIV_WAREH_ID"), rcv = n(r, "RCV_WAREH_ID");
		// A side without a warehouse is checked against unitId, which is the owner on add and the
		// note's unit otherwise.
		validate(PREFIX + action, FIELD, "DELIVER", deliv == null ? unitId : deliv, "RECEIVER", rcv == null ? unitId : rcv);
	}

	/** Tells the subscribers of TRANSFER_NOTE_ + event and writes the audit TRANSFER_NOTE_ + action. */
	private static void finish(String event, String action, Record r) throws Exception {
		// The broadcast goes out before the audit is written.
		broadcast(event, r);
		audit(PREFIX + action, s(r, "TFN_NUM"));
	}

	private static void broadcast(String event, Record r) throws Exception {
		// The note's unit is passed twice, and the key text reads, for example,
		// "UNIT_ID=7;TFN_NUM=T001".
		com.jalratro.crosslink.partner.order.waiter.PsDocSupport.broadcast(PREFIX + event, n(r, "UNIT_ID"), n(r, "UNIT_ID"),
				s(r, "TFN_NUM"), "UNIT_ID=" + n(r, "UNIT_ID") + ";TFN_NUM=" + s(r, "TFN_NUM"));
	}

	private boolean reload(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws Exception {
		// A null result holder skips the reload and returns true. Otherwise the answer is get's,
		// so a note gone in the meantime reports false.
		return result == null || get(key, result, message);
	}

	private static IllogicException refusal(String sentence, String number) {
		// Every refusal becomes an IllogicException whose text is the sentence filled with the
		// document type and the note's number.
		return new IllogicException(text(sentence, DOC, number));
	}
}
