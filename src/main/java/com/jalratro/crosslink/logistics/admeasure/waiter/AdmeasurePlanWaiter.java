/*
 * Keeps admeasure plans in a header table and line tables, read through QUERIES and written
 * through TABLES, both indexed by record-set slot. get and list load plans by SQL. add and modify
 * check privilege and write the client's delta sets through save under the plan key. remove
 * deletes the child tables before the header. generate groups a plan's allocation by receiver and
 * has contract build, add, confirm and optionally check one document per receiver. The restock and
 * receiver methods compute read-only views. Every public method catches exceptions and reports
 * them through the message holder.
 */
package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasurePlanHome;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Prices;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * Admeasure plans (ADP), keyed {UNIT_ID, ADP_NUM}: goods of one delivering warehouse (WAREH_ID)
 * planned out to receivers, by restocking (ADP_KIND RS: products per receiving unit) or by box
 * allocation (BA: whole boxes per receiving unit). The record sets are [0] header, [1] vendees
 * (ADP_VDE), [2] shops (ADP_SHOP), [3] planned quantity per product (ADP_DTL), [4] allocation per
 * receiving unit and product (ADP_DTL_ALLOC), [5] and [6] unused, [7] boxes (ADP_BOX).
 * <p>
 * generate turns a plan into admeasure tasks: a sales contract of the plan's SLC_TYPE for each
 * receiving vendee and an internal contract of its IBC_TYPE for each receiving shop, delivering
 * from the plan's warehouse; confirmed, and checked when PROGRESS is T.
 */
public class AdmeasurePlanWaiter implements AdmeasurePlanHome {
	/**
	 * Needs the main table aliased A and the bound names UNIT_ID and ADP_NUM; every keyed query
	 * here is built by appending it.
	 */
	private static final String KEY = " WHERE A.UNIT_ID = :UNIT_ID AND A.ADP_NUM = :ADP_NUM";
	/**
	 * Slot i here matches slot i of QUERIES and of the client's record sets. The null slots 5 and
	 * 6 are never read or written. remove depends on ADP sitting at slot 0, because it deletes in
	 * reverse order.
	 */
	private static final String[] TABLES = {"ADP", "ADP_VDE", "ADP_SHOP", "ADP_DTL", "ADP_DTL_ALLOC", null, null, "ADP_BOX"};
	/**
	 * Expects PRODUCT aliased C and PROD_CLS aliased D in the query it is appended to.
	 */
	private static final String PRODUCT = ", C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, "
			+ "D.SPEC_GRP_ID, C.COLOR_ID, C.SPEC_ID, C.EDITION";
	/**
	 * None of these has a WHERE clause: get appends KEY and getStructure appends a clause that is
	 * never true.
	 */
	private static final String[] QUERIES = {
		"SELECT A.*, S.DESCRIPTION AS SLC_TYPE_DESC, I.DESCRIPTION AS IBC_TYPE_DESC" + names(new String[][] {{"WAREH",
			"A.WAREH_ID", "A.UNIT_ID"}}, new String[][] {{"OPR", "A.OPR_ID"}}, "A.UNIT_ID", "ADP A LEFT OUTER JOIN SLC_TYPE S "
			+ "ON (A.SLC_TYPE = S.SLC_TYPE) LEFT OUTER JOIN IBC_TYPE I ON (A.IBC_TYPE = I.IBC_TYPE)"),
		"SELECT B.*" + names(new String[][] {{"VENDEE", "B.VENDEE_ID", "A.UNIT_ID"}, {"VDE_WAREH", "B.VDE_WAREH_ID",
			"B.VENDEE_ID"}, {"END_UNIT", "B.END_UNIT_ID", "A.UNIT_ID"}, {"END_WAREH", "B.END_WAREH_ID", "B.END_UNIT_ID"},
			{"RCV_UNIT", "B.RCV_UNIT_ID", "A.UNIT_ID"}}, new String[0][], "A.UNIT_ID", "ADP A INNER JOIN ADP_VDE B ON "
			+ "(A.UNIT_ID = B.UNIT_ID AND A.ADP_NUM = B.ADP_NUM)"),
		"SELECT B.*" + names(new String[][] {{"SHOP", "B.SHOP_ID", "A.UNIT_ID"}}, new String[0][], "A.UNIT_ID",
			"ADP A INNER JOIN ADP_SHOP B ON (A.UNIT_ID = B.UNIT_ID AND A.ADP_NUM = B.ADP_NUM)"),
		"SELECT B.*" + PRODUCT + " FROM ADP A INNER JOIN ADP_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ADP_NUM = B.ADP_NUM) "
			+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)",
		"SELECT B.*" + PRODUCT + names(new String[][] {{"RCV_UNIT", "B.RCV_UNIT_ID", "A.UNIT_ID"}}, new String[0][],
			"A.UNIT_ID", "ADP A INNER JOIN ADP_DTL_ALLOC B ON (A.UNIT_ID = B.UNIT_ID AND A.ADP_NUM = B.ADP_NUM) INNER JOIN "
			+ "PRODUCT C ON (B.PROD_ID = C.PROD_ID) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)"),
		null, null,
		"SELECT B.*, X.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, X.TTL_QTY" + names(new String[][] {{"RCV_UNIT",
			"B.RCV_UNIT_ID", "A.UNIT_ID"}}, new String[0][], "A.UNIT_ID", "ADP A INNER JOIN ADP_BOX B ON (A.UNIT_ID = "
			+ "B.UNIT_ID AND A.ADP_NUM = B.ADP_NUM) LEFT OUTER JOIN BOX X ON (B.BOX_CODE = X.BOX_CODE) LEFT OUTER JOIN "
			+ "PROD_CLS D ON (X.PROD_CLS_ID = D.PROD_CLS_ID)")};

	// ======================================================================== reading

	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			// The loop stops at the shorter of the two arrays, so a holder with fewer sets just
			// gets fewer loaded.
			RecordSet[] sets = sets(holder, QUERIES.length);
			for (int i = 0; i < QUERIES.length && i < sets.length; i++) {
				if (sets[i] != null && QUERIES[i] != null) {
					// WHERE 1 = 2 returns no rows, so each set gets the query's columns only.
					Sql.load(sets[i], QUERIES[i] + " WHERE 1 = 2");
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** Loads the plan into the holder's record sets (null slots are skipped); false when it does not exist. */
	public boolean get(Object key, VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			Object[] args = {"UNIT_ID", unit(key), "ADP_NUM", num(key)};
			// Existence is checked first, so a missing plan loads nothing. A null holder turns the
			// call into a pure existence test.
			boolean found = Sql.value("SELECT A.ADP_NUM FROM ADP A" + KEY, args) != null;
			if (found && holder != null) {
				RecordSet[] sets = sets(holder, QUERIES.length);
				for (int i = 0; i < QUERIES.length && i < sets.length; i++) {
					if (sets[i] != null && QUERIES[i] != null) {
						Sql.load(sets[i], QUERIES[i] + KEY, args);
					}
				}
			}
			if (!found) {
				message.value = text("MSG_DOC_DOES_NOT_EXIST", "ADP", num(key));
			}
			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** The owner's plans matching the condition (a tree or a map with "filter") on the header's fields. */
	public boolean list(Object condition, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Wrapping the header query as X lets the condition and the ADP_NUM ordering use its
			// joined description columns; only rows of the current owner unit are listed.
			Sql.list(Sql.target(holder), "SELECT * FROM (" + QUERIES[0] + ") X", "X.UNIT_ID = :UNIT_ID", "X.ADP_NUM",
					condition, "UNIT_ID", Sql.ownerId());
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	// ======================================================================== editing

	/**
	 * Adds a plan from the delta sets (header one inserted row; the slots of TABLES, null ones left alone);
	 * the number is the owner's next ADP_NUM. newKey gets the key, newData the saved rows.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = (DeltaRecordSet[]) data;
			// Rejecting a missing, duplicate or non-inserted header row before the number fetch
			// means a refused add draws no ADP_NUM.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record head = sets[0].getNewRecord(0);
			// The plan does not exist yet, so the privilege is taken from the incoming header's
			// WAREH_ID and ADP_KIND.
			privilege(head);
			BigDecimal ownerId = Sql.ownerId();
			String number = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("ADP_NUM",
					ownerId, 1);
			set(head, "UNIT_ID", ownerId);
			set(head, "ADP_NUM", number);
			// The number fetched above becomes the foreign key value of every line set written.
			save(sets, ownerId, number);
			newKey.value = new Object[] {ownerId, number};
			if (newData != null) {
				newData.value = copies(sets);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Saves the changes of a plan (the owner's); newKey gets key. */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = (DeltaRecordSet[]) data;
			// Only the owning unit may change a plan; any other caller gets an
			// IllegalArgumentException.
			if (!unit(key).equals(Sql.ownerId())) {
				throw new IllegalArgumentException();
			}
			// Privilege is checked against the stored header and also against a sent header, so
			// moving a plan to another warehouse or kind needs rights on both sides.
			privilege(row(key));
			privilege(sets[0].recordCount() > 0 ? sets[0].getNewRecord(0) : row(key));
			// Overwriting the key fields keeps a sent header from re-keying the plan.
			if (sets[0].recordCount() > 0) {
				set(sets[0].getNewRecord(0), "UNIT_ID", unit(key));
				set(sets[0].getNewRecord(0), "ADP_NUM", num(key));
			}
			save(sets, unit(key), num(key));
			if (newKey != null) {
				newKey.value = key;
			}
			if (newData != null) {
				newData.value = copies(sets);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Deletes a plan with all its lines. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			// row throws for a missing plan, and the privilege check runs before anything is
			// deleted.
			privilege(row(key));
			// Walking backwards deletes ADP_BOX through ADP_VDE before the ADP header at slot 0.
			for (int i = TABLES.length - 1; i >= 0; i--) {
				if (TABLES[i] != null) {
					Sql.update("DELETE FROM " + TABLES[i] + " WHERE UNIT_ID = :UNIT_ID AND ADP_NUM = :ADP_NUM", "UNIT_ID",
							unit(key), "ADP_NUM", num(key));
				}
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Writes the header (operator and time stamped) and the line sets the caller sent, keyed to the plan. */
	private static void save(DeltaRecordSet[] sets, BigDecimal unitId, String number) throws Exception {
		// One helper on the current transaction's connection serves every table; only its table
		// name changes per slot.
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		HashMap<String, Object> fk = new HashMap<String, Object>();
		fk.put("UNIT_ID", unitId);
		fk.put("ADP_NUM", number);
		rh.foreignKeyValues = fk;
		// Operator and time are stamped only when a header row was sent, so a modify of lines
		// alone leaves the stored stamp as it was.
		if (sets[0].recordCount() > 0) {
			operator(sets[0].getNewRecord(0), now());
		}
		for (int i = 0; i < TABLES.length && i < sets.length; i++) {
			// Null or empty sets are skipped, so tables the caller did not touch are not written.
			if (TABLES[i] != null && sets[i] != null && sets[i].recordCount() > 0) {
				rh.table = TABLES[i];
				rh.save(sets[i]);
			}
		}
	}

	/**
	 * Null slots stay null, so the returned array lines up slot for slot with the sets sent in.
	 */
	private static DeltaRecordSet[] copies(DeltaRecordSet[] sets) {
		DeltaRecordSet[] copies = new DeltaRecordSet[sets.length];
		for (int i = 0; i < sets.length; i++) {
			if (sets[i] != null) {
				copies[i] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(sets[i], copies[i]);
			}
		}
		return copies;
	}

	// ======================================================================== generating

	/**
	 * Makes the plan's contracts (see the class comment) from its allocation: ADP_DTL_ALLOC, or for
	 * box allocation the contents of its boxes (ADP_BOX, BOX_DTL). user is a map whose PROGRESS T
	 * also checks them. A receiver the plan cannot contract (no type for its side) is refused.
	 */
	public boolean generate(Object criteria, Object user, VariantHolder<String> message) throws RemoteException {
		try {
			Record head = row(criteria);
			privilege(head);
			// String.valueOf turns a missing PROGRESS into text rather than failing on null.
			boolean check = BoolStr.getBoolean(String.valueOf(((Map<?, ?>) user).get("PROGRESS")));
			Object[] key = {"UNIT_ID", unit(criteria), "ADP_NUM", num(criteria), "ZERO", BigDecimal.ZERO};
			// For BA the box contents are summed per receiver and product; otherwise the
			// allocation rows are used as they are. Only positive quantities are kept. Ordering by
			// receiver keeps each receiver's rows together, which the grouping loop below relies
			// on, and the class and product order becomes the contract's line order.
			RecordSet lines = Sql.load(null, "SELECT B.RCV_UNIT_ID, B.PROD_ID, C.PROD_CLS_ID, D.LST_PRICE, B.QTY FROM ("
					+ (s(head, "ADP_KIND").equals("BA") ? "SELECT A.RCV_UNIT_ID, X.PROD_ID, SUM(X.QTY) AS QTY FROM ADP_BOX A "
						+ "INNER JOIN BOX_DTL X ON (A.BOX_CODE = X.BOX_CODE)" + KEY + " GROUP BY A.RCV_UNIT_ID, X.PROD_ID"
						: "SELECT A.RCV_UNIT_ID, A.PROD_ID, A.QTY FROM ADP_DTL_ALLOC A" + KEY) + ") B INNER JOIN PRODUCT C ON "
					+ "(B.PROD_ID = C.PROD_ID) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID) WHERE B.QTY > :ZERO "
					+ "ORDER BY B.RCV_UNIT_ID, C.PROD_CLS_ID, B.PROD_ID", key);
			int from = 0;
			// Running i up to recordCount closes the last group. Receivers 5, 5, 7 give
			// contract(5, rows 0 to 2) at i = 2 and contract(7, rows 2 to 3) at i = 3. An empty
			// result makes no contracts.
			for (int i = 1; i <= lines.recordCount(); i++) {
				if (i == lines.recordCount() || !n(lines.getRecord(i), "RCV_UNIT_ID").equals(n(lines.getRecord(from),
						"RCV_UNIT_ID"))) {
					contract(head, n(lines.getRecord(from), "RCV_UNIT_ID"), lines, from, i, check);
					from = i;
				}
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The contract of one receiver, lines from (inclusive) to (exclusive): sales for a vendee of the plan, internal otherwise. */
	private static void contract(Record head, BigDecimal receiver, RecordSet lines, int from, int to, boolean check)
			throws Exception {
		// The receiver is a vendee when it matches either VENDEE_ID or RCV_UNIT_ID of an ADP_VDE
		// row. Any match makes a sales contract, and the first matching row supplies the vendee
		// and its warehouse.
		RecordSet vendees = Sql.load(null, "SELECT VENDEE_ID, VDE_WAREH_ID FROM ADP_VDE WHERE UNIT_ID = :UNIT_ID AND ADP_NUM = "
				+ ":ADP_NUM AND (VENDEE_ID = :R OR RCV_UNIT_ID = :R)", "UNIT_ID", n(head, "UNIT_ID"), "ADP_NUM",
				s(head, "ADP_NUM"), "R", receiver);
		boolean sales = vendees.recordCount() > 0;
		String type = s(head, sales ? "SLC_TYPE" : "IBC_TYPE");
		// A plan lacking the contract type needed for this receiver's side is refused with a
		// message naming the plan and the missing kind.
		if (type.length() == 0) {
			throw new IllogicException(java.text.MessageFormat.format(DataModel.getDefault().getSentence(
					"MSG_DOC_GENERATING_FAILED"), DataModel.getDefault().getCaption("ADP"), s(head, "ADP_NUM"),
					DataModel.getDefault().getCaption(sales ? "SLC" : "IBC")));
		}
		EntityWaiter home = sales ? WaiterFactory.getWaiter(SalesContractHome.class)
				: WaiterFactory.getWaiter(InternalContractHome.class);
		VariantHolder<Object> holder = new VariantHolder<Object>();
		// getStructure supplies empty record sets shaped like the target document; slot 0 is its
		// header and slot 1 its lines.
		call(m -> home.getStructure(holder, m));
		RecordSet[] sets = (RecordSet[]) holder.value;
		Record h = sets[0].append();
		set(h, "DOC_DATE", DateUtilities.getDateSection(now()));
		set(h, "BXI_ENABLED", "F");
		set(h, "REMARKS", s(head, "REMARKS"));
		Prices prices = null;
		if (sales) {
			BigDecimal vendee = n(vendees.getRecord(0), "VENDEE_ID");
			// The PSC_TYPE is taken from the sales contract type's own row and passed to the price
			// lookup.
			String pscType = Sql.string("SELECT PSC_TYPE FROM SLC_TYPE WHERE SLC_TYPE = :T", "T", type);
			set(h, "SLC_TYPE", type);
			set(h, "PSC_TYPE", pscType);
			set(h, "VENDER_ID", n(head, "UNIT_ID"));
			set(h, "VENDEE_ID", vendee);
			set(h, "VDR_WAREH_ID", n(head, "WAREH_ID"));
			set(h, "VDE_WAREH_ID", n(vendees.getRecord(0), "VDE_WAREH_ID"));
			prices = new Prices(true, n(head, "UNIT_ID"), vendee, "SP", pscType);
		} else {
			set(h, "IBC_TYPE", type);
			set(h, "DELIV_WAREH_ID", n(head, "WAREH_ID"));
			set(h, "RCV_WAREH_ID", Sql.number("SELECT WAREH_ID FROM WAREH WHERE WAREH_ID = :R", "R", receiver));
		}
		h.post();
		for (int i = from; i < to; i++) {
			Record source = lines.getRecord(i), line = sets[1].append();
			set(line, "LINE_NUM", BigDecimal.valueOf(i - from + 1));
			set(line, "ROW_NUM", BigDecimal.valueOf(i - from + 1));
			set(line, "PROD_ID", n(source, "PROD_ID"));
			set(line, "PROD_CLS_ID", n(source, "PROD_CLS_ID"));
			set(line, "QTY", n(source, "QTY"));
			if (prices != null) {
				prices.apply(line);
			} else {
				// Between the company's own units goods move at the list price, tax free.
				BigDecimal price = z(n(source, "LST_PRICE"));
				set(line, "UNIT_PRICE", price);
				set(line, "DISC_RATE", BigDecimal.ONE);
				set(line, "FNL_PRICE", price);
				set(line, "TAX_RATE", BigDecimal.ZERO);
				set(line, "VAL", price.multiply(n(source, "QTY")).setScale(2, RoundingMode.HALF_UP));
				set(line, "TAX", BigDecimal.ZERO);
			}
			line.post();
		}
		// Only the header and lines (slots 0 and 1) carry rows; every other slot gets an empty
		// delta set, so no slot is null.
		DeltaRecordSet[] adds = new DeltaRecordSet[sets.length];
		for (int i = 0; i < sets.length; i++) {
			adds[i] = new DeltaRecordSet();
			if (i < 2) {
				RecordSetHelper.saveToDeltaRecordSet(sets[i], adds[i]);
			}
		}
		VariantHolder<Object> newKey = new VariantHolder<Object>();
		// A null key leaves the numbering to the target document; newKey receives the key it
		// assigns.
		call(m -> home.add(null, adds, newKey, null, m));
		if (sales) {
			SalesContractHome slc = (SalesContractHome) home;
			// Because of the short-circuit &&, check runs only when confirm succeeded and PROGRESS
			// asked for it.
			call(m -> slc.confirm(newKey.value, null, m) && (!check || slc.check(newKey.value, null, m)));
		} else {
			InternalContractHome ibc = (InternalContractHome) home;
			call(m -> ibc.confirm(newKey.value, null, m) && (!check || ibc.check(newKey.value, null, m)));
		}
	}

	// ======================================================================== receivers and restocking

	/**
	 * The receivers of the plan (key) with what is allocated to each: RCV_UNIT_ID, its number, code
	 * and name under the owner, RCV_QTY_SUM (and RCV_BOX_SUM, the boxes of a box allocation).
	 */
	public boolean refreshReceiverInfo(Object plan, VariantHolder<Object> receiverInfos, VariantHolder<String> message)
			throws RemoteException {
		try {
			// UNION ALL joins allocation rows (BOX 0) with boxes (BOX 1, quantity TTL_QTY) before
			// grouping. A receiver with allocations of 3 and 4 and one box of 10 gets RCV_QTY_SUM
			// 17 and RCV_BOX_SUM 1. The name columns are grouped too, so each receiver yields one
			// row.
			Sql.load(Sql.target(receiverInfos), "SELECT X.RCV_UNIT_ID, SUM(X.QTY) AS RCV_QTY_SUM, SUM(X.BOX) AS RCV_BOX_SUM"
					+ names(new String[][] {{"RCV_UNIT", "X.RCV_UNIT_ID", ":UNIT_ID"}}, new String[0][], ":UNIT_ID", "(SELECT "
						+ "A.RCV_UNIT_ID, A.QTY, 0 AS BOX FROM ADP_DTL_ALLOC A" + KEY + " UNION ALL SELECT A.RCV_UNIT_ID, "
						+ "X.TTL_QTY AS QTY, 1 AS BOX FROM ADP_BOX A LEFT OUTER JOIN BOX X ON (A.BOX_CODE = X.BOX_CODE)" + KEY
						+ ") X") + " GROUP BY X.RCV_UNIT_ID, RCV_UNIT_O.UNIT_NUM, RCV_UNIT_U.UNIT_CODE, RCV_UNIT_U.UNIT_NAME "
					+ "ORDER BY RCV_UNIT_NUM", "UNIT_ID", unit(plan), "ADP_NUM", num(plan));
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * What the receivers (plan: VENDEE_ID_LIST, SHOP_ID_LIST) should get from the delivering
	 * warehouse (DELIV_WAREH_ID): per receiver and product the warehouse holds and user's filter
	 * passes, the receiver's sales from FROM_DATE to TO_DATE (SELL_QTY), stock on hand, stock with
	 * what is expected and in transit (SYN_QTY), the warehouse's available quantity (QTY_ACBL) and
	 * the recommendation RCMD_QTY; only rows with something recommended. MODE STATIC tops SYN_QTY up
	 * to the receiver's stock limit (STK_TYPE MIN_STK or BEST_STK); DYNAMIC covers the daily sales
	 * for INV_DAYS plus RSV_DAYS days raised by TREND percent, less SYN_QTY when STK_ADDED.
	 */
	public boolean refreshRestockList(Object plan, Object user, VariantHolder<Object> restockList,
			VariantHolder<String> message) throws RemoteException {
		try {
			Map<?, ?> p = (Map<?, ?>) plan;
			// Starting the list with NULL keeps the IN clause valid when no ids are sent. Lists
			// [3] and [8, 9] give "NULL, 3, 8, 9". Ids must be BigDecimal or the cast throws, and
			// a missing list counts as empty.
			StringBuilder ids = new StringBuilder("NULL");
			for (String list : new String[] {"VENDEE_ID_LIST", "SHOP_ID_LIST"}) {
				for (Object id : p.get(list) == null ? List.of() : (List<?>) p.get(list)) {
					ids.append(", ").append(((BigDecimal) id).toPlainString());
				}
			}
			// Each stock row of the delivering warehouse is crossed with each receiving unit. The
			// receiver's stock, limits and sales are then matched on WAREH_ID equal to the unit
			// id. Sales count effective STB documents of modes SELL, RETL and DISL in the date
			// range. RCMD_QTY starts as a numeric column computed in SQL and is set in the loop
			// below.
			RecordSet rs = Sql.list(Sql.target(restockList), "SELECT * FROM (SELECT R.UNIT_ID AS RCV_UNIT_ID, "
					+ "RO.UNIT_NUM AS RCV_UNIT_NUM, R.UNIT_NAME AS RCV_UNIT_NAME, P.PROD_ID, P.PROD_CODE, P.PROD_CLS_ID, "
					+ "C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, C.PROD_CAT_ID, K.PROD_CAT_NAME, C.BRAND_ID, B.BRAND_NAME, "
					+ "C.SPEC_GRP_ID, C.YEAR_VAL, P.COLOR_ID, E.COLOR_CODE, E.COLOR_NAME, P.SPEC_ID, S.SPEC_CODE, S.SPEC_NUM, "
					+ "S.SPEC_NAME, P.EDITION, COALESCE(G.SELL_QTY, 0) AS SELL_QTY, COALESCE(T.STK_ON_HAND, 0) AS STK_ON_HAND, "
					+ "COALESCE(T.STK_ON_HAND, 0) + COALESCE(T.QTY_EXPD, 0) + COALESCE(T.QTY_IN_TRAN, 0) AS SYN_QTY, "
					+ "COALESCE(W.STK_ON_HAND, 0) - COALESCE(W.QTY_CMTD, 0) AS QTY_ACBL, L.MIN_STK, L.BEST_STK, "
					+ "W.STK_ON_HAND - W.STK_ON_HAND AS RCMD_QTY FROM WAREH_STK W INNER JOIN PRODUCT P ON (W.PROD_ID = "
					+ "P.PROD_ID) INNER JOIN PROD_CLS C ON (P.PROD_CLS_ID = C.PROD_CLS_ID) LEFT OUTER JOIN PROD_CAT K ON "
					+ "(C.PROD_CAT_ID = K.PROD_CAT_ID) LEFT OUTER JOIN BRAND B ON (C.BRAND_ID = B.BRAND_ID) LEFT OUTER JOIN "
					+ "COLOR E ON (P.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SPEC S ON (P.SPEC_ID = S.SPEC_ID) CROSS JOIN "
					+ "SYS_UNIT R LEFT OUTER JOIN SYS_UNIT_OWNER RO ON (RO.OWNER_ID = :OWNER_ID AND RO.UNIT_ID = R.UNIT_ID) "
					+ "LEFT OUTER JOIN WAREH_STK T ON (T.WAREH_ID = R.UNIT_ID AND T.PROD_ID = P.PROD_ID) LEFT OUTER JOIN "
					+ "WAREH_STK_LMT L ON (L.WAREH_ID = R.UNIT_ID AND L.PROD_ID = P.PROD_ID) LEFT OUTER JOIN (SELECT "
					+ "A.WAREH_ID, C.PROD_ID, SUM(C.QTY) AS SELL_QTY FROM STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID "
					+ "AND A.STB_NUM = B.GDN_NUM) INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM) "
					+ "WHERE A.EFFECTIVE = :T AND A.DOC_DATE BETWEEN :FROM_DATE AND :TO_DATE AND B.DELIV_MODE IN (:SELL, "
					+ ":RETL, :DISL) GROUP BY A.WAREH_ID, C.PROD_ID) G ON (G.WAREH_ID = R.UNIT_ID AND G.PROD_ID = P.PROD_ID) "
					+ "WHERE W.WAREH_ID = :DELIV_WAREH_ID AND R.UNIT_ID IN (" + ids + ")) X", "", "X.RCV_UNIT_NUM, X.PROD_CODE",
					user, "OWNER_ID", Sql.ownerId(), "T", "T", "FROM_DATE", DateUtilities.getDateSection((Date) p.get("FROM_DATE")),
					"TO_DATE", DateUtilities.getDateSection((Date) p.get("TO_DATE")), "SELL", "SELL", "RETL", "RETL", "DISL", "DISL",
					"DELIV_WAREH_ID", p.get("DELIV_WAREH_ID"));
			boolean dynamic = "DYNAMIC".equals(p.get("MODE"));
			// Days are counted inclusively: the same FROM and TO day gives 1 and dates a week
			// apart give 8. Math.max keeps a TO before FROM from giving zero or a negative
			// divisor.
			long days = Math.max(1, (((Date) p.get("TO_DATE")).getTime() - ((Date) p.get("FROM_DATE")).getTime()) / 86400000L + 1);
			// Walking backwards lets rs.delete(i) remove a row without shifting rows not yet
			// visited.
			for (int i = rs.recordCount() - 1; i >= 0; i--) {
				Record r = rs.getRecord(i);
				BigDecimal want;
				if (dynamic) {
					// Daily sales times the covered days, raised by TREND percent. SELL_QTY 30
					// over 10 days with INV_DAYS 5, RSV_DAYS 2 and TREND 20 gives 30 × 7 × 120 /
					// 1000 = 25.2000. With STK_ADDED and SYN_QTY 10 this becomes 15.2.
					want = z(n(r, "SELL_QTY")).multiply(BigDecimal.valueOf(number(p.get("INV_DAYS")) + number(p.get("RSV_DAYS"))))
							.multiply(BigDecimal.valueOf(100 + number(p.get("TREND")))).divide(BigDecimal.valueOf(100 * days), 4,
							RoundingMode.HALF_UP);
					if (Boolean.TRUE.equals(p.get("STK_ADDED"))) {
						want = want.subtract(z(n(r, "SYN_QTY")));
					}
				} else {
					// Any STK_TYPE other than BEST_STK uses MIN_STK. A MIN_STK of 20 with SYN_QTY
					// 12 recommends 8.
					want = z(n(r, "BEST_STK".equals(p.get("STK_TYPE")) ? "BEST_STK" : "MIN_STK")).subtract(z(n(r, "SYN_QTY")));
				}
				// Rows whose recommendation is zero or negative are dropped from the returned
				// list.
				if (want.signum() <= 0) {
					rs.delete(i);
				} else {
					r.getField("RCMD_QTY").setNumber(want);
					r.post();
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	private static long number(Object value) {
		// A null parameter counts as 0. Text is trimmed and parsed as a whole number, so "2.5"
		// throws and is reported through the message.
		return value == null ? 0 : Long.parseLong(value.toString().trim());
	}

	// ======================================================================== helpers

	private static Record row(Object key) throws Exception {
		// Loads the header only; generate and the privilege checks of modify and remove all go
		// through it, so each refuses a missing plan.
		RecordSet rs = Sql.load(null, "SELECT * FROM ADP A" + KEY, "UNIT_ID", unit(key), "ADP_NUM", num(key));
		if (rs.recordCount() == 0) {
			throw new IllogicException(text("MSG_DOC_DOES_NOT_EXIST", "ADP", num(key)));
		}
		return rs.getRecord(0);
	}

	/** The user must hold RESTOCK_ADMEASURE (restocking plans) or MD_ADMEASURE (the others) for the plan's warehouse. */
	private static void privilege(Record head) throws Exception {
		// A header without a warehouse is checked against the owner unit instead. The validation
		// message becomes the refusal's text.
		BigDecimal wareh = n(head, "WAREH_ID");
		VariantHolder<String> m = new VariantHolder<String>();
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, s(head, "ADP_KIND").equals("RS")
				? "RESTOCK_ADMEASURE" : "MD_ADMEASURE", wareh == null ? Sql.ownerId() : wareh, m)) {
			throw new IllogicException(m.value);
		}
	}
}
