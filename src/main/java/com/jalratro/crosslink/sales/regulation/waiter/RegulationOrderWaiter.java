/*
 * Serves regulation orders: it reads them, edits them while pending, and moves their PROGRESS
 * through the owner's steps and the units' callbacks, with the database as the only shared state.
 * Reading runs the three SQL texts in SETS against record sets 0 (header), 1 (product lines) and 2
 * (box lines). Editing saves delta record sets through ResolveHelper and then recomputes the
 * header totals from the lines. Every state change first calls lock, then privilege, then move,
 * which accepts only the listed prior states, and then may run a WedgeManager hook, broadcast,
 * audit and reload. Every public method catches its exceptions, puts the text in message and
 * returns false.
 */
package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.partner.order.waiter.PsDocSupport;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Body;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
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
import com.jalratro.workbench.security.homeintf.SysDomainHome;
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
 * Regulation orders (RGO): the owner (the transfer unit) moves goods from a source unit
 * (SRC_UNIT_ID, its warehouse DELIV_WAREH_ID; source-side prices PU_) through its own transfer
 * warehouse (TRAN_WAREH_ID, optional) to a destination unit (DEST_UNIT_ID, RCV_WAREH_ID;
 * destination prices SL_). Keys {UNIT_ID, RGO_NUM}; record sets [0] header, [1] products
 * (RGO_DTL), [2] box lines (RGO_BXI).
 * <p>
 * Progress (RgoProgress): PG, CN; the owner's check gives TK, and each unit's check arrives by
 * deliveryUnitChecked / receivingUnitChecked (DK: the delivering unit has checked, RK: the
 * receiving unit has, CK: all three). A unit that keeps no books of its own (SRC_UNIT_INVD,
 * DEST_UNIT_INVD false) or checks automatically (PRC_AUTO_CHK, PUC_AUTO_CHK) counts as checked with
 * the owner. Then the goods: DD delivered by the source unit, TR received and TD sent on at the
 * transfer warehouse (transit, or the transfer unit's callbacks), RD received by the destination.
 * Deliveries and receipts are booked on the lines (DELIV_, RCV_ at the source-side prices, as
 * their senders price them).
 * <p>
 * Privileges REGULATION_ORDER_action on the source unit, the destination unit, both or either as
 * REGULATION_DATA_PRIVILEGE_FIELD says (DELIVER, RECEIVER, DELIVER AND RECEIVER, else either).
 */
public class RegulationOrderWaiter implements RegulationOrderHome {
	/**
	 * Header query. Every query here aliases the order table as A, so KEY can be appended to any
	 * of them; list and enquireTodo also wrap this text as a subquery X to filter on its output
	 * columns.
	 */
	static final String HEAD = "SELECT A.*, C.UNIT_CODE, C.UNIT_NAME, T.DESCRIPTION AS RGO_TYPE_DESC" + names(new String[][] {
		{"FSCL_UNIT", "A.FSCL_UNIT_ID", "A.UNIT_ID"}, {"TRAN_WAREH", "A.TRAN_WAREH_ID", "A.UNIT_ID"}, {"SRC_UNIT",
			"A.SRC_UNIT_ID", "A.UNIT_ID"}, {"SRC_FSCL_UNIT", "A.SRC_FSCL_UNIT_ID", "A.UNIT_ID"}, {"DELIV_WAREH",
			"A.DELIV_WAREH_ID", "A.SRC_UNIT_ID"}, {"DEST_UNIT", "A.DEST_UNIT_ID", "A.UNIT_ID"}, {"DEST_FSCL_UNIT",
			"A.DEST_FSCL_UNIT_ID", "A.UNIT_ID"}, {"RCV_WAREH", "A.RCV_WAREH_ID", "A.DEST_UNIT_ID"}, {"SRC_DOC_UNIT",
			"A.SRC_DOC_UNIT_ID", "A.UNIT_ID"}}, new String[][] {{"OPR", "A.OPR_ID"}, {"CHKR", "A.CHKR_ID"}}, "A.UNIT_ID",
			"RGO A INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID) LEFT OUTER JOIN RGO_TYPE T ON (A.RGO_TYPE = T.RGO_TYPE)");
	/**
	 * Product lines with product, class, colour and spec details; the product and class joins are
	 * inner joins, so a line whose product or class row is missing is not returned.
	 */
	static final String DTL = "SELECT B.*, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.SPEC_GRP_ID, "
			+ "D.QTY_DIGIT, C.COLOR_ID, E.COLOR_CODE, E.COLOR_NAME, C.SPEC_ID, S.SPEC_CODE, S.SPEC_NUM, S.SPEC_NAME, C.EDITION "
			+ "FROM RGO A INNER JOIN RGO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RGO_NUM = B.RGO_NUM) INNER JOIN PRODUCT C ON "
			+ "(B.PROD_ID = C.PROD_ID) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID) LEFT OUTER JOIN COLOR E ON "
			+ "(C.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SPEC S ON (C.SPEC_ID = S.SPEC_ID)";
	/**
	 * Box lines. Subquery D groups the order's product lines by product class and takes the MAX of
	 * each price, so each box line gets one price per class: for classes whose products carry
	 * prices 10 and 12, it shows 12. The last join reads a unit id from the EGN_STR text after '@'
	 * ("X@12" gives unit 12) and leaves BXI_UNIT_CODE empty when there is no '@'.
	 */
	static final String BXI = "SELECT B.*, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, E.COLOR_CODE, "
			+ "E.COLOR_NAME, T.SAT_NUM, T.SAT_NAME, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
			+ "D.PU_UNIT_PRICE, D.PU_DISC_RATE, D.PU_FNL_PRICE, D.PU_TAX_RATE, D.PU_MK_UNIT_PRICE, D.SL_UNIT_PRICE, "
			+ "D.SL_DISC_RATE, D.SL_FNL_PRICE, D.SL_TAX_RATE, D.SL_MK_UNIT_PRICE, D.SL_RTNA_RATE FROM RGO A INNER JOIN RGO_BXI B "
			+ "ON (A.UNIT_ID = B.UNIT_ID AND A.RGO_NUM = B.RGO_NUM) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
			+ "LEFT OUTER JOIN (SELECT X.UNIT_ID, X.RGO_NUM, Y.PROD_CLS_ID, MAX(X.PU_UNIT_PRICE) AS PU_UNIT_PRICE, "
			+ "MAX(X.PU_DISC_RATE) AS PU_DISC_RATE, MAX(X.PU_FNL_PRICE) AS PU_FNL_PRICE, MAX(X.PU_TAX_RATE) AS PU_TAX_RATE, "
			+ "MAX(X.PU_MK_UNIT_PRICE) AS PU_MK_UNIT_PRICE, MAX(X.SL_UNIT_PRICE) AS SL_UNIT_PRICE, MAX(X.SL_DISC_RATE) AS "
			+ "SL_DISC_RATE, MAX(X.SL_FNL_PRICE) AS SL_FNL_PRICE, MAX(X.SL_TAX_RATE) AS SL_TAX_RATE, MAX(X.SL_MK_UNIT_PRICE) "
			+ "AS SL_MK_UNIT_PRICE, MAX(X.SL_RTNA_RATE) AS SL_RTNA_RATE FROM RGO_DTL X INNER JOIN PRODUCT Y ON (X.PROD_ID = "
			+ "Y.PROD_ID) GROUP BY X.UNIT_ID, X.RGO_NUM, Y.PROD_CLS_ID) D ON (B.UNIT_ID = D.UNIT_ID AND B.RGO_NUM = D.RGO_NUM "
			+ "AND B.PROD_CLS_ID = D.PROD_CLS_ID) LEFT OUTER JOIN COLOR E ON (B.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SAT T ON "
			+ "(B.SAT_ID = T.SAT_ID) LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, "
			+ "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))";
	/**
	 * The order gives the record set indices used by getStructure and get: 0 header, 1 products, 2
	 * box lines.
	 */
	private static final String[] SETS = {HEAD, DTL, BXI};
	/**
	 * KEY uses the A alias for the SETS queries; WHERE has no alias and serves the single-table
	 * statements, including subqueries inside UPDATEs.
	 */
	private static final String KEY = " WHERE A.UNIT_ID = :UNIT_ID AND A.RGO_NUM = :RGO_NUM";
	private static final String WHERE = " WHERE UNIT_ID = :UNIT_ID AND RGO_NUM = :RGO_NUM";

	// ======================================================================== reading

	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		// Loads each requested set with an always-false condition, so only the column layout comes
		// back; null sets are skipped, and the loop stops at whichever array is shorter.
		try {
			RecordSet[] sets = sets(holder, SETS.length);
			for (int i = 0; i < SETS.length && i < sets.length; i++) {
				if (sets[i] != null) {
					Sql.load(sets[i], SETS[i] + " WHERE 1 = 2");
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
			// Sql arguments alternate between parameter name and value throughout this class.
			Object[] args = {"UNIT_ID", unit(key), "RGO_NUM", num(key)};
			// Checks that the header exists first, so a missing order yields a message and false
			// rather than empty sets.
			boolean found = Sql.value("SELECT A.RGO_NUM FROM RGO A" + KEY, args) != null;
			if (found && holder != null) {
				RecordSet[] sets = sets(holder, SETS.length);
				for (int i = 0; i < SETS.length && i < sets.length; i++) {
					if (sets[i] != null) {
						// Only the line sets (index 1 and 2) have a B alias, so only they get
						// ordered by LINE_NUM.
						Sql.load(sets[i], SETS[i] + KEY + (i > 0 ? " ORDER BY B.LINE_NUM" : ""), args);
					}
				}
			}
			// A null holder turns get into an existence check; message is written only when
			// nothing is found.
			if (!found) {
				message.value = text("MSG_DOC_DOES_NOT_EXIST", "RGO", num(key));
			}
			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** The owner's orders the user may see (REGULATION_ORDER_VIEW), filtered by the criteria on the header's field names. */
	public boolean list(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Restricted to the current owner; restrict extends the condition by the view
			// privilege on the source or destination unit, and the date it returns is bound as
			// START_DATE.
			StringBuilder where = new StringBuilder("X.UNIT_ID = :UNIT_ID");
			Date start = restrict(where, "REGULATION_ORDER_VIEW", "REGULATION_DATA_PRIVILEGE_FIELD", "DELIVER",
					"X.SRC_UNIT_ID", "RECEIVER", "X.DEST_UNIT_ID");
			Sql.list(Sql.target(holder), "SELECT * FROM (" + HEAD + ") X", where.toString(), "X.RGO_NUM", criteria, "UNIT_ID",
					Sql.ownerId(), "START_DATE", start);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	// ======================================================================== editing

	/**
	 * Adds an order from the delta record sets (header one inserted row, products, box lines);
	 * key[1], when given, is its number. Empty settings come from the order type; whether the units
	 * keep their own books (SRC_UNIT_INVD, DEST_UNIT_INVD) from the domains.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Exactly one header row in inserted state (1) is required; anything else throws, and
			// fail reports it.
			DeltaRecordSet[] sets = deltas(data, 3);
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record head = sets[0].getNewRecord(0);
			BigDecimal ownerId = Sql.ownerId();
			Date now = now();
			// A non-null key must be an Object[]; a second element that is present and non-null is
			// used as the number, otherwise the owner's next RGO_NUM is fetched.
			String number = key != null && ((Object[]) key).length > 1 && ((Object[]) key)[1] != null
					? (String) ((Object[]) key)[1]
					: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("RGO_NUM", ownerId, 1);
			set(head, "UNIT_ID", ownerId);
			set(head, "RGO_NUM", number);
			// DOC_DATE defaults to the date part of the current time.
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			RecordSet types = Sql.load(null, "SELECT * FROM RGO_TYPE WHERE RGO_TYPE = :RGO_TYPE", "RGO_TYPE",
					s(head, "RGO_TYPE"));
			// Each setting is filled first from the order type, then with the default "F" (null
			// for DR_DIFF_JGD). Only a still-empty field takes the default, so with an unknown
			// RGO_TYPE, PRC_AUTO_CHK ends as "F".
			for (String f : new String[] {"PRC_AUTO_GEN", "PRC_AUTO_CHK", "PUC_AUTO_GEN", "PUC_AUTO_CHK", "DR_DIFF_JGD",
					"BXI_ENABLED"}) {
				if (types.recordCount() > 0) {
					fill(head, f, types.getRecord(0).getField(f).getAsObject());
				}
				fill(head, f, f.equals("DR_DIFF_JGD") ? null : "F");
			}
			// The owner's own fiscal unit comes from its COMPANY row.
			fill(head, "FSCL_UNIT_ID", Sql.number("SELECT FSCL_UNIT_ID FROM COMPANY WHERE COMPANY_ID = :COMPANY_ID",
					"COMPANY_ID", ownerId));
			// prepare fills the books flags and fiscal units before the privilege check, which
			// reads SRC_UNIT_ID and DEST_UNIT_ID from the incoming header.
			prepare(head);
			privilege("ADD", head);
			// The totals start at zero; save recomputes them from the saved lines.
			for (String f : new String[] {"TTL_QTY", "TTL_BOX", "TTL_SRC_VAL", "TTL_SRC_TAX", "TTL_SRC_MKV", "TTL_DEST_VAL",
					"TTL_DEST_TAX", "TTL_DEST_MKV"}) {
				set(head, f, BigDecimal.ZERO);
			}
			// Status fields are forced so that a new order always starts pending, unchecked, not
			// effective, not suspended and not cancelled, whatever the client sent.
			operator(head, now);
			set(head, "CHKR_ID", null);
			set(head, "CHK_TIME", null);
			set(head, "PROGRESS", "PG");
			set(head, "EFFECTIVE", "F");
			set(head, "SUSPENDED", "F");
			set(head, "CANCELLED", "F");
			// adding=true lets save write the key and status fields set above.
			save(sets, ownerId, number, true);
			newKey.value = new Object[] {ownerId, number};
			if (newData != null) {
				newData.value = copy(sets);
			}
			// The hook runs after the rows are written and receives the new key.
			WedgeManager.run(RegulationOrderWaiter.class.getName() + ".add", newKey.value);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Saves the changes of a pending order; newKey renames it when it holds another key. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Requires one modified header row (state 2) and a key whose unit is the current
			// owner.
			DeltaRecordSet[] sets = deltas(data, 3);
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 2 || !unit(key).equals(Sql.ownerId())) {
				throw new IllegalArgumentException();
			}
			// Locks first, which also refuses suspended orders. MODIFY is checked against the
			// stored units here and against the edited units below, so changing units needs the
			// privilege on both.
			Record old = lock(key, "MSG_DOC_CAN_NOT_BE_MODIFIED");
			privilege("MODIFY", old);
			// Only a pending, uncancelled order may be edited.
			if (!s(old, "PROGRESS").equals("PG") || b(old, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_MODIFIED", num(key));
			}
			String number = num(key);
			// Renames when newKey differs from key. All three tables get the new RGO_NUM, but the
			// unit always stays unit(key): key {1, "A"} and newKey {1, "B"} move every row to "B".
			if (newKey != null && newKey.value != null && !Arrays.equals((Object[]) newKey.value, (Object[]) key)) {
				for (String table : new String[] {"RGO", "RGO_DTL", "RGO_BXI"}) {
					Sql.update("UPDATE " + table + " SET RGO_NUM = :NEW_NUM" + WHERE, "NEW_NUM", num(newKey.value), "UNIT_ID",
							unit(key), "RGO_NUM", number);
				}
				number = num(newKey.value);
			}
			// newKey always comes back as the key in force, renamed or not.
			if (newKey != null) {
				newKey.value = new Object[] {unit(key), number};
			}
			Record head = sets[0].getNewRecord(0);
			prepare(head);
			privilege("MODIFY", head);
			Date now = now();
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			operator(head, now);
			// adding=false makes save omit the key and status fields, so an edit cannot change
			// progress, flags or the checker.
			save(sets, unit(key), number, false);
			if (newData != null) {
				newData.value = copy(sets);
			}
			WedgeManager.run(RegulationOrderWaiter.class.getName() + ".modify", new Object[] {unit(key), number});
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Children are deleted before the header; only a pending, uncancelled order that is not
	 * suspended gets this far.
	 */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_DELETED");
			privilege("DELETE", r);
			if (!s(r, "PROGRESS").equals("PG") || b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_DELETED", num(key));
			}
			for (String table : new String[] {"RGO_DTL", "RGO_BXI", "RGO"}) {
				Sql.update("DELETE FROM " + table + WHERE, "UNIT_ID", unit(key), "RGO_NUM", num(key));
			}
			// The hook runs after the delete and before the audit entry.
			WedgeManager.run(RegulationOrderWaiter.class.getName() + ".remove", key);
			audit("DELETE", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Whether the units keep their own books, and their fiscal units when empty. */
	private static void prepare(Record head) throws Exception {
		// For each side, *_UNIT_INVD becomes true only when the unit id is set and the domain
		// lookup for it returns true. The fiscal unit is filled from that unit's COMPANY row when
		// empty; with no unit, the query is bound to null.
		SysDomainHome domains = WaiterFactory.getWaiter(SysDomainHome.class);
		for (String side : new String[] {"SRC", "DEST"}) {
			BigDecimal unitId = n(head, side + "_UNIT_ID");
			set(head, side + "_UNIT_INVD", BoolStr.getString(unitId != null && domains.get(unitId,
					new VariantHolder<Object>(), new VariantHolder<String>())));
			fill(head, side + "_FSCL_UNIT_ID", Sql.number("SELECT FSCL_UNIT_ID FROM COMPANY WHERE COMPANY_ID = :COMPANY_ID",
					"COMPANY_ID", unitId));
		}
	}

	/**
	 * Saves the header first and then each non-empty line set, all on the transaction's
	 * connection; foreignKeyValues carry the order's key.
	 */
	private static void save(DeltaRecordSet[] sets, BigDecimal unitId, String number, boolean adding) throws Exception {
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		Map<String, Object> fk = new HashMap<String, Object>();
		fk.put("UNIT_ID", unitId);
		fk.put("RGO_NUM", number);
		rh.foreignKeyValues = fk;
		rh.table = "RGO";
		String[] done = {"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX", "TTL_DELIV_MKV", "TTL_RCV_QTY",
			"TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV"};
		// Delivery and receipt totals are never taken from the client; on modify, the key and
		// status fields are omitted as well.
		rh.omitFields = adding ? done : concat(done, "UNIT_ID", "RGO_NUM", "PROGRESS", "EFFECTIVE", "SUSPENDED",
				"CANCELLED", "CHKR_ID", "CHK_TIME");
		rh.save(sets[0]);
		// The line sets are passed through number with the order's Body before they are saved.
		Body b = body(unitId, number);
		if (sets[1].recordCount() > 0) {
			number(sets[1], "RGO_DTL", b);
			rh.table = "RGO_DTL";
			// Per-line DELIV_ and RCV_ amounts are omitted, so only goods bookings change them.
			rh.omitFields = new String[] {"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL", "RCV_TAX",
				"RCV_MKV"};
			rh.save(sets[1]);
		}
		if (sets[2].recordCount() > 0) {
			number(sets[2], "RGO_BXI", b);
			rh.table = "RGO_BXI";
			rh.omitFields = new String[] {"DELIV_BOX", "RCV_BOX"};
			// The listener is set only for the box-line save, which is the last one on this
			// helper.
			rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
			rh.save(sets[2]);
		}
		Object[] args = {"UNIT_ID", unitId, "RGO_NUM", number};
		// One UPDATE recomputes every header total from the lines: TTL_BOX from the RGO_BXI boxes,
		// the rest from RGO_DTL. COALESCE gives 0 when there are no lines; lines with QTY 3 and 5
		// give TTL_QTY 8.
		StringBuilder sql = new StringBuilder("UPDATE RGO SET TTL_BOX = (SELECT COALESCE(SUM(BOX), 0) FROM RGO_BXI" + WHERE + ")");
		String[][] totals = {{"TTL_QTY", "QTY"}, {"TTL_SRC_VAL", "PU_VAL"}, {"TTL_SRC_TAX", "PU_TAX"}, {"TTL_SRC_MKV", "PU_MKV"},
			{"TTL_DEST_VAL", "SL_VAL"}, {"TTL_DEST_TAX", "SL_TAX"}, {"TTL_DEST_MKV", "SL_MKV"}};
		for (String[] t : totals) {
			sql.append(", ").append(t[0]).append(" = (SELECT COALESCE(SUM(").append(t[1]).append("), 0) FROM RGO_DTL")
					.append(WHERE).append(")");
		}
		Sql.update(sql + WHERE, args);
		// The recomputed totals are copied into the delta's header so that newData returns them.
		Record row = Sql.load(null, "SELECT * FROM RGO" + WHERE, args).getRecord(0);
		for (String f : new String[] {"TTL_QTY", "TTL_BOX", "TTL_SRC_VAL", "TTL_SRC_TAX", "TTL_SRC_MKV", "TTL_DEST_VAL",
				"TTL_DEST_TAX", "TTL_DEST_MKV"}) {
			set(sets[0].getNewRecord(0), f, n(row, f));
		}
	}

	// ======================================================================== the owner's steps

	/** Confirms a pending order (PG to CN); units and warehouses the order type requires must be given. */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		// A missing RGO_TYPE row requires no warehouses.
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			privilege("CONFIRM", r);
			RecordSet type = Sql.load(null, "SELECT * FROM RGO_TYPE WHERE RGO_TYPE = :RGO_TYPE", "RGO_TYPE", s(r, "RGO_TYPE"));
			// Both units are always required; a warehouse is required only when the type sets its
			// *_WAREH_REQD flag.
			boolean lacking = n(r, "SRC_UNIT_ID") == null || n(r, "DEST_UNIT_ID") == null;
			for (String w : new String[] {"TRAN", "DELIV", "RCV"}) {
				lacking |= type.recordCount() > 0 && b(type.getRecord(0), w + "_WAREH_REQD") && n(r, w + "_WAREH_ID") == null;
			}
			// Also refused when the parameter asks for a non-empty detail and the order has no
			// RGO_DTL row; && binds tighter than ||.
			if (lacking || BoolStr.getBoolean(param("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					&& Sql.value("SELECT PROD_ID FROM RGO_DTL" + WHERE, "UNIT_ID", unit(key), "RGO_NUM", num(key)) == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CONFIRMED", num(key));
			}
			// Confirmation is accepted only from PG.
			move(key, "MSG_DOC_CAN_NOT_BE_CONFIRMED", "CN", "PG");
			WedgeManager.run(RegulationOrderWaiter.class.getName() + ".confirm", key);
			finish("CONFIRMED", "CONFIRM", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Goes back from CN to PG without a hook or broadcast.
	 */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REDONE");
			privilege("REDO", r);
			move(key, "MSG_DOC_CAN_NOT_BE_REDONE", "PG", "CN");
			audit("REDO", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * The owner checks (CN to TK); a unit without books of its own or checking automatically counts
	 * as checked with it (DK, RK, or CK when both do; CK makes the order effective).
	 */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CHECKED");
			privilege("CHECK", r);
			// A side counts as checked when its unit keeps no books of its own or checks
			// automatically. Both sides give CK (effective), the source side only DK, the
			// destination side only RK, neither TK.
			boolean deliverer = !b(r, "SRC_UNIT_INVD") || b(r, "PRC_AUTO_CHK");
			boolean receiver = !b(r, "DEST_UNIT_INVD") || b(r, "PUC_AUTO_CHK");
			move(key, "MSG_DOC_CAN_NOT_BE_CHECKED", deliverer ? receiver ? "CK" : "DK" : receiver ? "RK" : "TK", "CN");
			// The checker is the session's USER_ID.
			Sql.update("UPDATE RGO SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME" + WHERE, "CHKR_ID", Sql.topic("USER_ID"),
					"CHK_TIME", now(), "UNIT_ID", unit(key), "RGO_NUM", num(key));
			WedgeManager.run(RegulationOrderWaiter.class.getName() + ".check", key);
			finish("CHECKED", "CHECK", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes back the owner's check of an order nothing has been delivered on (to CN). */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_UNCHECKED");
			privilege("UNCHECK", r);
			// Refused once any delivery is booked; z makes a null total count as zero.
			if (z(n(r, "TTL_DELIV_QTY")).signum() != 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_UNCHECKED", num(key));
			}
			// Any checked state (TK, DK, RK, CK) returns to CN, and the checker is cleared.
			move(key, "MSG_DOC_CAN_NOT_BE_UNCHECKED", "CN", "TK", "DK", "RK", "CK");
			Sql.update("UPDATE RGO SET CHKR_ID = NULL, CHK_TIME = NULL" + WHERE, "UNIT_ID", unit(key), "RGO_NUM", num(key));
			audit("UNCHECK", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The goods move one step through the transfer warehouse: received there (DD to TR), then sent on (TR to TD). */
	public boolean transit(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			privilege("TRANSIT", r);
			String progress = s(r, "PROGRESS");
			// Needs a transfer warehouse and progress DD (received there, to TR) or TR (sent on,
			// to TD).
			if (n(r, "TRAN_WAREH_ID") == null || !progress.equals("DD") && !progress.equals("TR")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			move(key, "MSG_DOC_CAN_NOT_BE_PROCESSED", progress.equals("DD") ? "TR" : "TD", progress);
			audit("TRANSIT", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes the last transit step back (TD to TR, TR to DD). */
	public boolean reverseTransit(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			privilege("REVERSE_TRANSIT", r);
			String progress = s(r, "PROGRESS");
			// TD goes back to TR and TR to DD; the transfer warehouse is not checked here.
			if (!progress.equals("TD") && !progress.equals("TR")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			move(key, "MSG_DOC_CAN_NOT_BE_PROCESSED", progress.equals("TD") ? "TR" : "DD", progress);
			audit("REVERSE_TRANSIT", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return suspension(key, true, result, message);
	}

	public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return suspension(key, false, result, message);
	}

	/**
	 * Uses row rather than lock, because lock refuses suspended orders and resume must accept
	 * them.
	 */
	private boolean suspension(Object key, boolean suspend, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			String sentence = suspend ? "MSG_DOC_CAN_NOT_BE_SUSPENDED" : "MSG_DOC_CAN_NOT_BE_RESUMED";
			privilege(suspend ? "SUSPEND" : "RESUME", row(key));
			// The conditional UPDATE changes the flag only when it holds the opposite value and
			// the order is not cancelled; suspending an already suspended order matches no row and
			// is refused.
			if (Sql.update("UPDATE RGO SET SUSPENDED = :NEW_SUSPENDED" + WHERE + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :F",
					"NEW_SUSPENDED", BoolStr.getString(suspend), "UNIT_ID", unit(key), "RGO_NUM", num(key), "SUSPENDED",
					BoolStr.getString(!suspend), "F", "F") == 0) {
				throw refusal(sentence, num(key));
			}
			audit(suspend ? "SUSPEND" : "RESUME", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Abolishes an order nothing has been delivered on (up to CK): cancelled and no longer effective. */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_ABOLISHED");
			privilege("ABOLISH", r);
			// Refused when deliveries are booked, or when the UPDATE matches no row (already
			// cancelled, or progress beyond CK). Cancellation and the effective flag are written
			// directly, not through move.
			if (z(n(r, "TTL_DELIV_QTY")).signum() != 0 || Sql.update("UPDATE RGO SET CANCELLED = :T, EFFECTIVE = :F" + WHERE
					+ " AND CANCELLED = :F AND PROGRESS IN (:PG, :CN, :TK, :DK, :RK, :CK)", "T", "T", "F", "F", "UNIT_ID", unit(key),
					"RGO_NUM", num(key), "PG", "PG", "CN", "CN", "TK", "TK", "DK", "DK", "RK", "RK", "CK", "CK") == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			finish("ABOLISHED", "ABOLISH", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== the units' steps

	/** The delivering unit checked its side (key: the order's key): TK to DK, RK to CK. */
	public boolean deliveryUnitChecked(Object key, VariantHolder<String> message) {
		// Each pair is {from, to}; unitStep applies the first pair matching the current progress.
		return unitStep(key, new String[][] {{"TK", "DK"}, {"RK", "CK"}}, message);
	}

	public boolean deliveryUnitUnchecked(Object key, VariantHolder<String> message) {
		return unitStep(key, new String[][] {{"DK", "TK"}, {"CK", "RK"}}, message);
	}

	/** The receiving unit checked its side: TK to RK, DK to CK. */
	public boolean receivingUnitChecked(Object key, VariantHolder<String> message) {
		return unitStep(key, new String[][] {{"TK", "RK"}, {"DK", "CK"}}, message);
	}

	public boolean receivingUnitUnchecked(Object key, VariantHolder<String> message) {
		return unitStep(key, new String[][] {{"RK", "TK"}, {"CK", "DK"}}, message);
	}

	/**
	 * Locks the order and applies the matching step; if progress matches no pair, it refuses.
	 * receivingUnitChecked on DK gives CK, which makes the order effective.
	 */
	private boolean unitStep(Object key, String[][] steps, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			for (String[] step : steps) {
				if (s(r, "PROGRESS").equals(step[0])) {
					move(key, "MSG_DOC_CAN_NOT_BE_PROCESSED", step[1], step[0]);
					return true;
				}
			}
			throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * The delivering unit delivered (data: products (PROD_ID, QTY[, VAL, TAX, MKV]), box lines
	 * (PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, QTY boxes)): booked as DELIV, not beyond the
	 * ordered quantities; the order is delivered (CK to DD).
	 */
	public boolean deliveryUnitDelivered(Object key, Object data, VariantHolder<String> message) {
		// A positive sign books the data as deliveries and moves CK to DD; the reverse books with
		// sign -1 and moves DD back to CK.
		return goods(key, data, "DELIV", BigDecimal.ONE, "CK", "DD", message);
	}

	public boolean deliveryUnitReverseDelivered(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "DELIV", BigDecimal.ONE.negate(), "DD", "CK", message);
	}

	/** The transfer unit received the goods at its warehouse (DD to TR). */
	public boolean transferUnitReceived(Object key, Object data, VariantHolder<String> message) {
		// The transfer callbacks ignore data and book nothing (kind null); they only move
		// progress.
		return goods(key, null, null, BigDecimal.ONE, "DD", "TR", message);
	}

	public boolean transferUnitReverseReceived(Object key, Object data, VariantHolder<String> message) {
		return goods(key, null, null, BigDecimal.ONE, "TR", "DD", message);
	}

	/** The transfer unit sent the goods on (TR to TD). */
	public boolean transferUnitDelivered(Object key, Object data, VariantHolder<String> message) {
		return goods(key, null, null, BigDecimal.ONE, "TR", "TD", message);
	}

	public boolean transferUnitReverseDelivered(Object key, Object data, VariantHolder<String> message) {
		return goods(key, null, null, BigDecimal.ONE, "TD", "TR", message);
	}

	/** The receiving unit received (data as deliveryUnitDelivered's): booked as RCV; the order is received (TD, or DD without transfer warehouse, to RD). */
	public boolean receivingUnitReceived(Object key, Object data, VariantHolder<String> message) {
		// A null from or to stands for the waiting state: TD with a transfer warehouse, otherwise
		// DD.
		return goods(key, data, "RCV", BigDecimal.ONE, null, "RD", message);
	}

	public boolean receivingUnitReverseReceived(Object key, Object data, VariantHolder<String> message) {
		return goods(key, data, "RCV", BigDecimal.ONE.negate(), "RD", null, message);
	}

	/** Books data in kind (none when null) and moves the order from from to to; null is where the goods wait for the receiver. */
	private boolean goods(Object key, Object data, String kind, BigDecimal sign, String from, String to,
			VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			// Goods wait for the receiver at TD when there is a transfer warehouse, otherwise at
			// DD.
			String waiting = n(r, "TRAN_WAREH_ID") == null ? "DD" : "TD";
			// Moving first means a wrong progress is refused before anything is booked.
			move(key, "MSG_DOC_CAN_NOT_BE_PROCESSED", to == null ? waiting : to, from == null ? waiting : from);
			if (kind != null) {
				Body b = body(n(r, "UNIT_ID"), s(r, "RGO_NUM"));
				book(b, false, b(r, "BXI_ENABLED"), (RecordSet[]) data, kind, sign);
				// After booking, refused when below reports a shortfall for the kind or any line's
				// booked quantity exceeds QTY. A line with QTY 10 and DELIV_QTY 8 that receives 3
				// more reaches 11 and is refused.
				if (below(b, kind) || Sql.value("SELECT PROD_ID FROM RGO_DTL" + WHERE + " AND " + kind + "_QTY > QTY", "UNIT_ID",
						unit(key), "RGO_NUM", num(key)) != null) {
					throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
				}
			}
			// Broadcasts whenever the sign is positive and to is given: DD as DELIVERED, RD as
			// RECEIVED, anything else as TRANSITED.
			if (sign.signum() > 0 && to != null) {
				broadcast(to.equals("DD") ? "DELIVERED" : to.equals("RD") ? "RECEIVED" : "TRANSITED", r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== to do

	/**
	 * Counts the owner's (param[1]) orders waiting for todoType's action (…_TO_CONFIRM pending,
	 * …_TO_CHECK confirmed) of the source units ids (the destination units when
	 * REGULATION_DATA_PRIVILEGE_FIELD says RECEIVER); filter gets the condition that lists them.
	 */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			ConditionTree tree = todo(todoType, "RECEIVER".equals(param("REGULATION_DATA_PRIVILEGE_FIELD")) ? "DEST_UNIT_ID"
					: "SRC_UNIT_ID", ids);
			// param must be an Object[] whose second element is the owner; the count runs over
			// HEAD under the same alias X.
			count.value = count(HEAD, "X.UNIT_ID = :UNIT_ID", tree, "UNIT_ID", ((Object[]) param)[1]);
			// The marshalled condition is returned as UTF-8 text for the caller to list the orders
			// with.
			filter.value = new String(tree.marshal(), StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== helpers

	/** Moves the progress from one of from to to; CK (and what follows) makes the order effective. */
	private static void move(Object key, String sentence, String to, String... from) throws Exception {
		// The effective flag is "F" for PG, CN, TK, DK and RK and "T" for CK and the goods states
		// DD, TR, TD and RD.
		PsDocSupport.move(body(unit(key), num(key)), sentence, to, "PG".equals(to) || "CN".equals(to) || "TK".equals(to)
				|| "DK".equals(to) || "RK".equals(to) ? "F" : "T", from);
	}

	private static Record lock(Object key, String sentence) throws Exception {
		// The update writes SUSPENDED onto itself, so it changes no value, but it takes the row's
		// write lock and matches only an order that is not suspended. A missing order also matches
		// nothing and gets the caller's refusal, not MSG_DOC_DOES_NOT_EXIST.
		if (Sql.update("UPDATE RGO SET SUSPENDED = SUSPENDED" + WHERE + " AND SUSPENDED = :F", "UNIT_ID", unit(key), "RGO_NUM",
				num(key), "F", "F") == 0) {
			throw refusal(sentence, num(key));
		}
		// The row is read after the update, so the caller sees it under the lock.
		return row(key);
	}

	private static Record row(Object key) throws Exception {
		// Reads the header without locking; an absent order is refused as not existing.
		RecordSet rs = Sql.load(null, "SELECT * FROM RGO" + WHERE, "UNIT_ID", unit(key), "RGO_NUM", num(key));
		if (rs.recordCount() == 0) {
			throw refusal("MSG_DOC_DOES_NOT_EXIST", num(key));
		}
		return rs.getRecord(0);
	}

	private static Body body(BigDecimal unitId, String number) {
		// Describes the header, product and box-line tables and the order's key to PsDocSupport.
		return new Body("RGO", "RGO_DTL", "RGO_BXI", "RGO", number, "UNIT_ID", unitId, "RGO_NUM", number);
	}

	/** The user must hold REGULATION_ORDER_action for the units as REGULATION_DATA_PRIVILEGE_FIELD says. */
	private static void privilege(String action, Record r) throws Exception {
		// SRC_UNIT_ID is the DELIVER side and DEST_UNIT_ID the RECEIVER side.
		validate("REGULATION_ORDER_" + action, "REGULATION_DATA_PRIVILEGE_FIELD", "DELIVER", n(r, "SRC_UNIT_ID"), "RECEIVER",
				n(r, "DEST_UNIT_ID"));
	}

	/**
	 * Broadcasts first and audits afterwards.
	 */
	private static void finish(String event, String action, Record r) throws Exception {
		broadcast(event, r);
		audit(action, s(r, "RGO_NUM"));
	}

	private static void broadcast(String event, Record r) throws Exception {
		// The owner unit is passed as both unit arguments, and the payload is the key text
		// "UNIT_ID=…;RGO_NUM=…".
		PsDocSupport.broadcast("REGULATION_ORDER_" + event, n(r, "UNIT_ID"), n(r, "UNIT_ID"), s(r, "RGO_NUM"), "UNIT_ID="
				+ n(r, "UNIT_ID") + ";RGO_NUM=" + s(r, "RGO_NUM"));
	}

	private static void audit(String action, String number) throws Exception {
		PsDocSupport.audit("REGULATION_ORDER_" + action, number);
	}

	private boolean reload(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws Exception {
		// A null result skips the reload and reports success; otherwise get fills result and may
		// fail if the order has gone.
		return result == null || get(key, result, message);
	}

	private static IllogicException refusal(String sentence, String number) {
		// The message names the document kind RGO and the order number.
		return new IllogicException(text(sentence, "RGO", number));
	}
}
