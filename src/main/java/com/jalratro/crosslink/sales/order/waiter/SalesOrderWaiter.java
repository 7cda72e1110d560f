/*
 * Keeps the vender's sales orders (SLO rows) over a purchase-sales order body (PSO with its
 * PSO_DTL and PSO_BXI lines) and moves the body's PROGRESS through its states. Reading runs the
 * three SETS queries under KEY. Editing saves a header delta into both PSO and SLO through
 * ResolveHelper. Every state change first calls lock(), which also refuses suspended orders, then
 * checks a privilege, updates the body through the PsDocSupport helpers, and then calls the sales
 * contract, purchase order and goods delivery task waiters. Methods named vendee... are entered
 * with a PSO_NUM instead of an SLO key and find the order through byBody. All failures become a
 * false result plus a message through fail.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.partner.order.homeintf.PsOrderHome;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Body;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseOrderHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * Sales orders (SLO): the vender's side of a purchase-sales order, an instruction under an
 * effective sales contract that is carried out by instructions (IMPL_BY_INS). The body (warehouses,
 * delivery, totals, progress) is the PSO row it shares with the vendee's purchase order (PUO); the
 * parties and terms come from the contract body (PSC_NUM). Lines are PSO_DTL and PSO_BXI. Keys are
 * {UNIT_ID, SLO_NUM}; the record sets are [0] the header, [1] the products, [2] the box lines.
 * While checked, the order's quantities are allocated on the contract (admeasure) and its
 * deliveries go on to the contract.
 */
public class SalesOrderWaiter implements SalesOrderHome {
	/** Header: SLO over its PSO and contract body, with the names of the units and people it names. */
	static final String HEAD = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLO_NUM, A.SUSPENDED, A.CHKR_ID, A.CHK_TIME, "
			+ "B.*, S.SLC_NUM, P.PSC_TYPE, P.VENDER_ID, P.VENDEE_ID, P.VDR_FSCL_UNIT_ID, P.VDE_FSCL_UNIT_ID, P.VDR_INVD, "
			+ "P.VDE_INVD, P.IS_SL_ITMD, P.IS_PU_ITMD, P.RQD_CTRL, P.PLAN_CTRL, P.BXI_ENABLED, P.IS_SPOT, P.IS_CMS, "
			+ "P.SPL_ENABLED, P.EXBL_RATE, P.SLC_AUTO_CHK, P.PUC_AUTO_GEN, P.PUC_AUTO_CHK, P.IMPL_BY_INS"
			+ names(new String[][] {{"VENDEE", "P.VENDEE_ID", "P.VENDER_ID"}, {"DELIV_WAREH", "B.DELIV_WAREH_ID", "P.VENDER_ID"},
				{"RCV_WAREH", "B.RCV_WAREH_ID", "P.VENDEE_ID"}}, new String[][] {{"OPR", "B.OPR_ID"}, {"CHKR", "A.CHKR_ID"}},
					"A.UNIT_ID", "SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM) INNER JOIN PSC P ON (B.PSC_NUM = P.PSC_NUM) "
					+ "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID) LEFT OUTER JOIN SLC S ON (P.PSC_NUM = S.PSC_NUM)");
	/**
	 * Both line queries take the header table as a parameter, so the same SQL text can be built
	 * over another header that shares the PSO body.
	 */
	static final String DTL = orderLines("SLO"), BXI = orderBoxes("SLO");
	/**
	 * The array position is the record-set position: getStructure and get load SETS[i] into holder
	 * set i, so reordering this array changes which set a client receives at [0], [1] and [2].
	 */
	private static final String[] SETS = {HEAD, DTL, BXI};
	/**
	 * Appended after every query in SETS. It works for the line queries too, because each of them
	 * also aliases its header table as A.
	 */
	private static final String KEY = " WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM";

	/** The product lines of an order body (PSO_DTL) under its header table (SLO or PUO, alias A). */
	static String orderLines(String head) {
		// PRODUCT and PROD_CLS are inner joins, so a line whose product or class row is missing
		// does not appear at all. COLOR and SPEC are outer joins, so a product without them still
		// appears, with null codes and names.
		return "SELECT B.PSO_NUM, B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.SPEC_GRP_ID, "
				+ "D.QTY_DIGIT, C.COLOR_ID, E.COLOR_CODE, E.COLOR_NAME, C.SPEC_ID, S.SPEC_CODE, S.SPEC_NUM, S.SPEC_NAME, "
				+ "C.EDITION, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, "
				+ "B.QTY, B.VAL, B.TAX, B.MKV, B.DELIV_QTY, B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, B.RCV_VAL, "
				+ "B.RCV_TAX, B.RCV_MKV, B.REMARKS FROM " + head + " A INNER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM) "
				+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID) "
				+ "LEFT OUTER JOIN COLOR E ON (C.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SPEC S ON (C.SPEC_ID = S.SPEC_ID)";
	}

	/** The box lines of an order body (PSO_BXI), with the prices of their product class. */
	static String orderBoxes(String head) {
		// Box lines carry no prices of their own. A grouped subquery takes MAX of each price
		// column per body and product class over PSO_DTL, and each column is taken separately. A
		// box line whose class has no product line in the body gets null prices through the outer
		// join.
		return "SELECT B.PSO_NUM, B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, "
				+ "E.COLOR_CODE, E.COLOR_NAME, B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, T.SAT_NUM, T.SAT_NAME, B.UNIT_QTY, "
				+ "B.BOX, B.DELIV_BOX, B.RCV_BOX, B.REMARKS, D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, "
				+ "D.MK_UNIT_PRICE FROM " + head + " A INNER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM) INNER JOIN PROD_CLS C "
				+ "ON (B.PROD_CLS_ID = C.PROD_CLS_ID) LEFT OUTER JOIN (SELECT X.PSO_NUM, Y.PROD_CLS_ID, MAX(X.UNIT_PRICE) AS "
				+ "UNIT_PRICE, MAX(X.DISC_RATE) AS DISC_RATE, MAX(X.FNL_PRICE) AS FNL_PRICE, MAX(X.TAX_RATE) AS TAX_RATE, "
				+ "MAX(X.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM PSO_DTL X INNER JOIN PRODUCT Y ON (X.PROD_ID = Y.PROD_ID) "
				+ "GROUP BY X.PSO_NUM, Y.PROD_CLS_ID) D ON (B.PSO_NUM = D.PSO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID) "
				+ "LEFT OUTER JOIN COLOR E ON (B.COLOR_ID = E.COLOR_ID) LEFT OUTER JOIN SAT T ON (B.SAT_ID = T.SAT_ID)";
	}

	// ======================================================================== reading

	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			// The holder may carry fewer sets than SETS, and the loop stops at the shorter of the
			// two; null entries are skipped, so a caller can ask for only some layouts.
			RecordSet[] sets = sets(holder, SETS.length);
			for (int i = 0; i < SETS.length && i < sets.length; i++) {
				if (sets[i] != null) {
					// WHERE 1 = 2 matches no row, so only the column layout of each query comes
					// back.
					Sql.load(sets[i], SETS[i] + " WHERE 1 = 2");
				}
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public boolean get(Object key, VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			// Existence is decided on the SLO row alone and before any loading, so a call with a
			// null holder still answers whether the order exists.
			boolean found = Sql.value("SELECT A.PSO_NUM FROM SLO A" + KEY, "UNIT_ID", unit(key), "SLO_NUM", num(key)) != null;
			if (holder != null) {
				RecordSet[] sets = sets(holder, SETS.length);
				for (int i = 0; i < SETS.length && i < sets.length; i++) {
					if (sets[i] != null) {
						// Only the line sets (i > 0) are ordered, by LINE_NUM; for example i = 1
						// runs DTL + KEY + " ORDER BY B.LINE_NUM", while the header query gets no
						// ORDER BY.
						Sql.load(sets[i], SETS[i] + KEY + (i > 0 ? " ORDER BY B.LINE_NUM" : ""), "UNIT_ID", unit(key),
								"SLO_NUM", num(key));
					}
				}
			}
			// A missing order still had its sets loaded, and they come back empty; the method then
			// sets the message and returns false.
			if (!found) {
				message.value = text("MSG_DOC_DOES_NOT_EXIST", "SLO", num(key));
			}
			return found;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The owner's orders the user may see (SALES_ORDER_VIEW on the vendee and/or the delivering warehouse). */
	public boolean list(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			StringBuilder where = new StringBuilder("X.UNIT_ID = :UNIT_ID");
			// restrict receives the where builder together with the view privilege, the
			// privilege-field parameter and the vendee and warehouse columns; the date it returns
			// is bound as START_DATE.
			Date start = restrict(where, "SALES_ORDER_VIEW", "SALES_DATA_PRIVILEGE_FIELD", "VENDEE", "X.VENDEE_ID",
					"WAREHOUSE", "X.DELIV_WAREH_ID");
			// HEAD is wrapped as subquery X, so the owner filter, the privilege filter and the
			// client's criteria can all name its output columns such as X.VENDEE_ID.
			Sql.list(Sql.target(holder), "SELECT * FROM (" + HEAD + ") X", where.toString(), "X.SLO_NUM", criteria, "UNIT_ID",
					Sql.ownerId(), "START_DATE", start);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== editing

	/**
	 * Adds an order from the delta sets (header, products, box lines) under the effective contract
	 * the header names (PSC_NUM, or the owner's SLC_NUM); key[1] may give the order number. The
	 * order starts drawing on the contract (startAdmeasure).
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = deltas(data, 3);
			// The header delta must hold exactly one row, in the state that add accepts (1);
			// modify requires 2 instead. Anything else throws IllegalArgumentException, which fail
			// reports.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record head = sets[0].getNewRecord(0);
			BigDecimal ownerId = Sql.ownerId();
			// A non-empty PSC_NUM in the header wins. Otherwise the contract is found through the
			// owner's SLC_NUM; for example, an empty PSC_NUM with SLC_NUM "S1" looks up SLC for
			// the owner's unit and "S1".
			String pscNum = s(head, "PSC_NUM").length() > 0 ? s(head, "PSC_NUM") : Sql.string("SELECT PSC_NUM FROM SLC WHERE "
					+ "UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM", "UNIT_ID", ownerId, "SLC_NUM", s(head, "SLC_NUM"));
			// Only a contract at PROGRESS CK and not cancelled is accepted. If the SLC lookup
			// found nothing, pscNum is null and this query returns no row, so the error names the
			// SLC_NUM.
			RecordSet contracts = Sql.load(null, "SELECT * FROM PSC WHERE PSC_NUM = :PSC_NUM AND PROGRESS = :CK AND "
					+ "CANCELLED = :F", "PSC_NUM", pscNum, "CK", "CK", "F", "F");
			if (contracts.recordCount() == 0) {
				throw new IllogicException(text("MSG_DOC_IS_NOT_VALID", "SLC", s(head, "SLC_NUM")));
			}
			Record psc = contracts.getRecord(0);
			Date now = now();
			// The contract's vender and vendee warehouses are passed to fill before privilege
			// runs, so the check sees the delivering warehouse that the saved order will carry.
			fill(head, "DELIV_WAREH_ID", n(psc, "VDR_WAREH_ID"));
			fill(head, "RCV_WAREH_ID", n(psc, "VDE_WAREH_ID"));
			privilege("ADD", n(psc, "VENDEE_ID"), n(head, "DELIV_WAREH_ID"));
			SysRefNumberHome numbers = WaiterFactory.getWaiter(SysRefNumberHome.class);
			boolean unique = BoolStr.getBoolean(param("PS_DOCUMENT_UNIQUED_NUMBERED"));
			// A PSO number is always fetched from the global counter. With
			// PS_DOCUMENT_UNIQUED_NUMBERED on, the SLO number equals it; for example, if the fetch
			// gives P9 and the key has no number, both become P9. If the key gives "X", both
			// become "X" and P9 is not used. With the parameter off, the SLO number comes from the
			// owner's own SLO_NUM counter.
			String psoNum = (String) numbers.fetch("PSO_NUM", Global.GLOBAL_ID, 1);
			String sloNum = key != null && ((Object[]) key).length > 1 && ((Object[]) key)[1] != null ? num(key)
					: unique ? psoNum : (String) numbers.fetch("SLO_NUM", ownerId, 1);
			if (unique) {
				psoNum = sloNum;
			}
			set(head, "PSO_NUM", psoNum);
			set(head, "PSC_NUM", pscNum);
			set(head, "UNIT_ID", ownerId);
			set(head, "SLO_NUM", sloNum);
			// DOC_DATE is given the date part of now, without the time.
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			fill(head, "PSO_KIND", param("PSO_DEFAULT_KIND"));
			for (String f : new String[] {"DELIV_MTHD", "DELIV_PSTD", "DELIV_PVN", "DELIV_CTY", "DELIV_DIST", "DELIV_ADDR",
					"RCVR_NAME", "RCVR_TEL_NUM"}) {
				fill(head, f, s(psc, f));
			}
			// The running counters and totals start at zero. save later copies the recomputed body
			// totals into this header record, which is what copy returns as newData.
			for (String f : new String[] {"TASKS_IN_DELIV", "TASKS_IN_RCV", "TTL_QTY", "TTL_BOX", "TTL_VAL", "TTL_TAX",
					"TTL_MKV"}) {
				set(head, f, BigDecimal.ZERO);
			}
			set(head, "SLO_GEN", "T");
			set(head, "PUO_GEN", "F");
			set(head, "SUSPENDED", "F");
			set(head, "PROGRESS", "PG");
			set(head, "EFFECTIVE", "F");
			set(head, "CANCELLED", "F");
			operator(head, now);
			// adding = true lets save write the status fields set above into PSO, and the SLO row
			// with its SUSPENDED flag.
			save(sets, ownerId, sloNum, psoNum, true);
			// The contract is reached through the sales contract's key for this PSC_NUM. When no
			// SLC row matches, the order is saved but startAdmeasure is not called.
			Object contract = slc().getKeyByInnerId(pscNum);
			if (contract != null) {
				asUnit(unit(contract), m -> slc().startAdmeasure(contract, m));
			}
			newKey.value = new Object[] {ownerId, sloNum};
			if (newData != null) {
				newData.value = copy(sets);
			}
			// WedgeManager.run is called last, with the class name plus ".add" and the new key,
			// once every write and the contract call have finished.
			WedgeManager.run(SalesOrderWaiter.class.getName() + ".add", newKey.value);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Saves the changes of a pending order (header one modified row, products, box lines). */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = deltas(data, 3);
			// Only the owner's own orders can be modified, and the header delta must be one row in
			// state 2.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 2 || !unit(key).equals(Sql.ownerId())) {
				throw new IllegalArgumentException();
			}
			// lock() refuses suspended or missing orders and returns the row read under the lock,
			// so the PROGRESS test below sees current data.
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_MODIFIED");
			if (!s(r, "PROGRESS").equals("PG") || b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_MODIFIED", num(key));
			}
			Record head = sets[0].getNewRecord(0);
			// The stored vendee is checked together with the new delivering warehouse, so moving
			// an order to a warehouse the user may not act on is refused. PSO_NUM and PSC_NUM are
			// then taken from the stored row, so the delta cannot re-point the order to another
			// body or contract.
			privilege("MODIFY", n(r, "VENDEE_ID"), n(head, "DELIV_WAREH_ID"));
			set(head, "PSO_NUM", s(r, "PSO_NUM"));
			set(head, "PSC_NUM", s(r, "PSC_NUM"));
			operator(head, now());
			// adding = false makes save omit the contract link, the status fields and the SLO
			// check fields, so modify cannot change progress, flags or the checker.
			save(sets, unit(key), num(key), s(r, "PSO_NUM"), false);
			newKey.value = key;
			if (newData != null) {
				newData.value = copy(sets);
			}
			WedgeManager.run(SalesOrderWaiter.class.getName() + ".modify", key);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Deletes a pending order; it no longer draws on its contract (stopAdmeasure). */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_DELETED");
			privilege("DELETE", r);
			// Deletion is allowed only while pending, without a purchase order made for it, and
			// not cancelled.
			if (!s(r, "PROGRESS").equals("PG") || b(r, "PUO_GEN") || b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_DELETED", num(key));
			}
			// The SLO row goes first, then the two line tables, and then the PSO body they hang
			// from.
			Sql.update("DELETE FROM SLO WHERE UNIT_ID = :UNIT_ID AND SLO_NUM = :SLO_NUM", "UNIT_ID", unit(key), "SLO_NUM",
					num(key));
			for (String table : new String[] {"PSO_DTL", "PSO_BXI", "PSO"}) {
				Sql.update("DELETE FROM " + table + " WHERE PSO_NUM = :PSO_NUM", "PSO_NUM", s(r, "PSO_NUM"));
			}
			// stopDrawing reads PSC_NUM and the intermediate flags from r, which was loaded before
			// the deletes, so it still finds the contract.
			stopDrawing(r);
			WedgeManager.run(SalesOrderWaiter.class.getName() + ".remove", key);
			audit("DELETE", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Saves the one header delta twice, first as PSO keyed by PSO_NUM and then as SLO, which also
	 * gets UNIT_ID and SLO_NUM as foreign-key values. The line sets are numbered and saved under
	 * PSO_NUM only, and then the body totals are recomputed and copied into the header record. The
	 * order PSO, SLO, lines and totals follows the table dependencies.
	 */
	private static void save(DeltaRecordSet[] sets, BigDecimal unitId, String sloNum, String psoNum, boolean adding)
			throws Exception {
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		Map<String, Object> fk = new HashMap<String, Object>();
		rh.foreignKeyValues = fk;
		fk.put("PSO_NUM", psoNum);
		rh.table = "PSO";
		// On add only delivery and receipt totals and the check fields are skipped. On modify the
		// contract link, the generation and progress flags, the task counters and the linked PSO
		// numbers are skipped as well, so the client cannot change them.
		rh.omitFields = adding ? ORDER_TOTALS : concat(ORDER_TOTALS, "PSC_NUM", "SLO_GEN", "PUO_GEN", "PROGRESS", "EFFECTIVE",
				"CANCELLED", "TASKS_IN_DELIV", "TASKS_IN_RCV", "ITMD_PSO_NUM", "EXEC_PSO_NUM", "ST_PSO_NUM", "END_PSO_NUM");
		rh.save(sets[0]);
		fk.put("UNIT_ID", unitId);
		fk.put("SLO_NUM", sloNum);
		rh.table = "SLO";
		// On modify the SLO row keeps its SUSPENDED flag and its checker; on add every SLO field
		// in the delta is written.
		rh.omitFields = adding ? null : new String[] {"SUSPENDED", "CHKR_ID", "CHK_TIME"};
		rh.save(sets[0]);
		// UNIT_ID and SLO_NUM are taken out again so that the line tables receive only PSO_NUM as
		// a foreign-key value.
		fk.remove("UNIT_ID");
		fk.remove("SLO_NUM");
		Body body = body(sloNum, psoNum);
		String[] tables = {null, "PSO_DTL", "PSO_BXI"};
		for (int i = 1; i < 3; i++) {
			// An empty line delta is skipped without numbering or saving.
			if (sets[i].recordCount() > 0) {
				number(sets[i], tables[i], body);
				rh.table = tables[i];
				rh.omitFields = ORDER_LINE_AMOUNTS;
				rh.save(sets[i]);
			}
		}
		// total recomputes the body totals after the lines are saved. The loop below only updates
		// the in-memory header, which copy then hands back to the caller.
		total(body, "");
		Record totals = body.head(), head = sets[0].getNewRecord(0);
		for (String f : new String[] {"TTL_QTY", "TTL_VAL", "TTL_TAX", "TTL_MKV", "TTL_BOX"}) {
			set(head, f, n(totals, f));
		}
	}

	/**
	 * These fields are never taken from a client delta into PSO; they change only through the
	 * delivery, receipt and check paths.
	 */
	static final String[] ORDER_TOTALS = {"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX", "TTL_DELIV_MKV",
			"TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "CHKR_ID", "CHK_TIME"};
	/**
	 * Delivered and received line amounts are omitted on every line save, so only book changes
	 * them.
	 */
	static final String[] ORDER_LINE_AMOUNTS = {"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY", "RCV_VAL",
			"RCV_TAX", "RCV_MKV", "DELIV_BOX", "RCV_BOX"};

	// ======================================================================== progress

	/** Confirms a pending order (PG to CN); an invoicing vendee gets its purchase order at once when PUC_AUTO_GEN. */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			privilege("CONFIRM", r);
			move(body(r), "MSG_DOC_CAN_NOT_BE_CONFIRMED", "CN", null, "PG");
			// The automatic purchase order is made as the vendee's unit, only for an invoicing
			// vendee with PUC_AUTO_GEN and no purchase order yet. It runs after move, so the body
			// already carries CN.
			if (b(r, "VDE_INVD") && b(r, "PUC_AUTO_GEN") && !b(r, "PUO_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> puo().confirmCandidate(s(r, "PSO_NUM"), new VariantHolder<Object>(), m));
			}
			WedgeManager.run(SalesOrderWaiter.class.getName() + ".confirm", key);
			finish("CONFIRMED", "CONFIRM", r);
			// reload returns true at once when result is null; otherwise it answers with get into
			// result.
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes a confirmed order back to pending; a purchase order made for it automatically goes with it. */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REDONE");
			privilege("REDO", r);
			// Refused when a purchase order exists that was not generated automatically, or when
			// an intermediate order is linked. For example, PUO_GEN T with PUC_AUTO_GEN F is
			// refused, while PUO_GEN T with PUC_AUTO_GEN T goes back and removes the purchase
			// order.
			if (b(r, "PUO_GEN") && !b(r, "PUC_AUTO_GEN") || s(r, "ITMD_PSO_NUM").length() > 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_REDONE", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_REDONE", "PG", null, "CN");
			// PUO_GEN is reset after the vendee's purchase order is removed, so a later confirm
			// passes its !PUO_GEN test and generates one again.
			Object puoKey = getPeerKey(key);
			if (puoKey != null) {
				asUnit(n(r, "VENDEE_ID"), m -> puo().remove(puoKey, m));
				Sql.update("UPDATE PSO SET PUO_GEN = :F WHERE PSO_NUM = :PSO_NUM", "F", "F", "PSO_NUM", s(r, "PSO_NUM"));
			}
			audit("REDO", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Checks a confirmed order: it waits for the vendee's purchase order (RK) or takes effect (CK),
	 * allocating its quantities on the contract and registering its delivery task.
	 */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CHECKED");
			privilege("CHECK", r);
			Sql.update("UPDATE SLO SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SLO_NUM = :SLO_NUM",
					"CHKR_ID", Sql.topic("USER_ID"), "CHK_TIME", now(), "UNIT_ID", unit(key), "SLO_NUM", num(key));
			// The order waits only when it comes from CN and a purchase order exists: CN with
			// PUO_GEN goes to RK with EFFECTIVE F. CN without a purchase order, or EK, goes to CK
			// with EFFECTIVE T.
			boolean waits = s(r, "PROGRESS").equals("CN") && b(r, "PUO_GEN");
			move(body(r), "MSG_DOC_CAN_NOT_BE_CHECKED", waits ? "RK" : "CK", waits ? "F" : "T", "CN", "EK");
			if (b(r, "PUO_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> puo().venderChecked(s(r, "PSO_NUM"), m));
			}
			if (!waits) {
				// The row is read again instead of using r, so effective sees the PROGRESS and
				// linked numbers left by move.
				effective(row(unit(key), num(key)), true);
			}
			WedgeManager.run(SalesOrderWaiter.class.getName() + ".check", key);
			finish("CHECKED", "CHECK", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * The order takes effect (on) or no longer (off): an intermediate order gets (loses) its
	 * executive one; a plain order allocates (gives back) its quantities on the contract and
	 * registers (drops) its delivery task.
	 */
	private static void effective(Record r, boolean on) throws Exception {
		// An intermediate order touches neither the contract allocation nor a delivery task; it
		// only creates or removes its executive order. The EXEC_PSO_NUM tests keep a repeated call
		// from creating a second one or removing a missing one.
		String psoNum = s(r, "PSO_NUM");
		if (b(r, "IS_SL_ITMD") || b(r, "IS_PU_ITMD")) {
			PsOrderHome orders = WaiterFactory.getWaiter(PsOrderHome.class);
			if (on && s(r, "EXEC_PSO_NUM").length() == 0) {
				call(m -> orders.generateExecutiveOrder(psoNum, new VariantHolder<String>(), m));
			} else if (!on && s(r, "EXEC_PSO_NUM").length() > 0) {
				call(m -> orders.removeExecutiveOrder(psoNum, m));
			}
			return;
		}
		Object contract = slc().getKeyByInnerId(s(r, "PSC_NUM"));
		// lines builds record sets from the body's QTY and BOX columns; the same sets are
		// allocated when the order takes effect and given back when it stops.
		RecordSet[] lines = lines(body(r), "QTY", "BOX");
		if (contract != null) {
			asUnit(unit(contract), m -> on ? slc().admeasure(contract, lines, m) : slc().reverseAdmeasure(contract, lines, m));
		}
		if (on) {
			registerTask(r, null);
		} else {
			deregisterTask(r);
		}
	}

	/** Reverses a check: the order waits for its checks again and gives back what it allocated. */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_UNCHECKED");
			privilege("UNCHECK", r);
			// Refused while any delivery is running or once anything has been delivered, because
			// the allocation would no longer match the quantities.
			if (z(n(r, "TASKS_IN_DELIV")).signum() != 0 || z(n(r, "TTL_DELIV_QTY")).signum() != 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_UNCHECKED", num(key));
			}
			boolean wasEffective = s(r, "PROGRESS").equals("CK");
			// From RK or CK. A CK order with a purchase order goes to EK, so the vendee's check
			// stays in place; every other case goes to CN. For example, RK goes to CN, CK with
			// PUO_GEN goes to EK, and CK without PUO_GEN goes to CN.
			move(body(r), "MSG_DOC_CAN_NOT_BE_UNCHECKED", b(r, "PUO_GEN") && wasEffective ? "EK" : "CN", "F", "RK", "CK");
			Sql.update("UPDATE SLO SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SLO_NUM = :SLO_NUM",
					"UNIT_ID", unit(key), "SLO_NUM", num(key));
			// Only an order that was at CK had allocated and registered a task, so only it gives
			// them back.
			if (wasEffective) {
				effective(r, false);
			}
			if (b(r, "PUO_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> puo().venderUnchecked(s(r, "PSO_NUM"), m));
			}
			audit("UNCHECK", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		return suspension(key, true, result, message);
	}

	public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		return suspension(key, false, result, message);
	}

	private boolean suspension(Object key, boolean suspend, VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			String sentence = suspend ? "MSG_DOC_CAN_NOT_BE_SUSPENDED" : "MSG_DOC_CAN_NOT_BE_RESUMED";
			// The conditional UPDATE both locks the row and tests its state. It changes zero rows
			// when the order is missing or already in the requested state, and that is refused.
			if (Sql.update("UPDATE SLO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLO_NUM = :SLO_NUM AND "
					+ "SUSPENDED = :SUSPENDED", "NEW_SUSPENDED", BoolStr.getString(suspend), "UNIT_ID", unit(key), "SLO_NUM",
					num(key), "SUSPENDED", BoolStr.getString(!suspend)) == 0) {
				throw refusal(sentence, num(key));
			}
			Record r = row(unit(key), num(key));
			privilege(suspend ? "SUSPEND" : "RESUME", r);
			if (b(r, "CANCELLED")) {
				throw refusal(sentence, num(key));
			}
			// Only a checked, plain order has a registered delivery task to suspend or resume. The
			// task is reached under the unit from taskUnit.
			if (s(r, "PROGRESS").equals("CK") && !b(r, "IS_SL_ITMD") && !b(r, "IS_PU_ITMD")) {
				GoodsDeliveryTaskHome tasks = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
				BigDecimal unit = taskUnit(r);
				call(m -> suspend ? tasks.suspend(unit, "SLO", unit(key), num(key), new HashMap<String, Object>(), m)
						: tasks.resume(unit, "SLO", unit(key), num(key), m));
			}
			audit(suspend ? "SUSPEND" : "RESUME", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Abolishes an order nothing was delivered on: the vendee's purchase order is told first, an
	 * effective order gives back its allocation and task, and it no longer draws on its contract.
	 */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_ABOLISHED");
			privilege("ABOLISH", r);
			// Refused when already cancelled, while a delivery is running, or once anything has
			// been delivered.
			if (b(r, "CANCELLED") || z(n(r, "TASKS_IN_DELIV")).signum() != 0 || z(n(r, "TTL_DELIV_QTY")).signum() != 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			// The vendee's purchase order is told before the body is cancelled.
			if (b(r, "PUO_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> puo().venderAbolished(s(r, "PSO_NUM"), m));
			}
			cancel(r);
			finish("ABOLISHED", "ABOLISH", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Cancels the order body, undoing its effect and its drawing on the contract. */
	private static void cancel(Record r) throws Exception {
		// The conditional UPDATE makes the undo run once: a second cancel changes no row and skips
		// it. r still holds the PROGRESS read before the update.
		if (Sql.update("UPDATE PSO SET CANCELLED = :T, EFFECTIVE = :F WHERE PSO_NUM = :PSO_NUM AND CANCELLED = :F", "T", "T",
				"F", "F", "PSO_NUM", s(r, "PSO_NUM")) > 0) {
			// Only a CK order had taken effect, so only it gives back its allocation and task.
			if (s(r, "PROGRESS").equals("CK")) {
				effective(r, false);
			}
			stopDrawing(r);
		}
	}

	/** The order no longer draws on its contract. */
	private static void stopDrawing(Record r) throws Exception {
		Object contract = slc().getKeyByInnerId(s(r, "PSC_NUM"));
		// Intermediate orders are skipped here, and so is a contract without a matching sales
		// contract key.
		if (contract != null && !b(r, "IS_SL_ITMD") && !b(r, "IS_PU_ITMD")) {
			asUnit(unit(contract), m -> slc().stopAdmeasure(contract, m));
		}
	}

	// ======================================================================== the vendee's side

	/** The vendee's orders over bodies of the owner as vender that it confirmed and that have no sales order yet. */
	public boolean listCandidate(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Bodies where the owner is the vender, invoicing on the vender side, at CN, not
			// cancelled and not yet turned into a sales order.
			StringBuilder where = new StringBuilder("X.VENDER_ID = :OWNER_ID AND X.VDR_INVD = :T AND X.SLO_GEN = :F AND "
					+ "X.PROGRESS = :PROGRESS AND X.CANCELLED = :F");
			Date start = restrict(where, "SALES_ORDER_VIEW", "SALES_DATA_PRIVILEGE_FIELD", "VENDEE", "X.VENDEE_ID",
					"WAREHOUSE", "X.DELIV_WAREH_ID");
			// The party names are resolved from the vender's side (P.VENDER_ID), the same way HEAD
			// resolves them for the order's own unit.
			Sql.list(Sql.target(holder), "SELECT * FROM (SELECT B.*, P.VENDER_ID, P.VENDEE_ID, P.VDR_INVD" + names(new String[][] {
				{"VENDEE", "P.VENDEE_ID", "P.VENDER_ID"}, {"DELIV_WAREH", "B.DELIV_WAREH_ID", "P.VENDER_ID"}}, new String[0][],
					"P.VENDER_ID", "PSO B INNER JOIN PSC P ON (B.PSC_NUM = P.PSC_NUM)") + ") X", where.toString(), "X.PSO_NUM",
					criteria, "OWNER_ID", Sql.ownerId(), "T", "T", "F", "F", "PROGRESS", "CN", "START_DATE", start);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Makes the owner's sales order of an order body the vendee confirmed (key: PSO_NUM); its key goes to result. */
	public boolean confirmCandidate(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			String psoNum = (String) key;
			// Setting SLO_GEN claims the body. A second call, or a body not at CN or already
			// cancelled, changes no row and fails with the PSO and SLO captions.
			if (Sql.update("UPDATE PSO SET SLO_GEN = :T WHERE PSO_NUM = :PSO_NUM AND PROGRESS = :CN AND SLO_GEN = :F AND "
					+ "CANCELLED = :F", "T", "T", "F", "F", "CN", "CN", "PSO_NUM", psoNum) == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
						DataModel.getDefault().getCaption("PSO"), psoNum, DataModel.getDefault().getCaption("SLO")));
			}
			Record r = Sql.load(null, "SELECT P.VENDER_ID, P.VENDEE_ID, B.DELIV_WAREH_ID FROM PSO B INNER JOIN PSC P ON "
					+ "(B.PSC_NUM = P.PSC_NUM) WHERE B.PSO_NUM = :PSO_NUM", "PSO_NUM", psoNum).getRecord(0);
			// The privilege is checked on the body's vendee and delivering warehouse after the
			// claim.
			privilege("ADD", n(r, "VENDEE_ID"), n(r, "DELIV_WAREH_ID"));
			// With unique numbering the SLO number is the PSO number itself; otherwise it comes
			// from the vender unit's SLO_NUM counter.
			String sloNum = BoolStr.getBoolean(param("PS_DOCUMENT_UNIQUED_NUMBERED")) ? psoNum
					: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("SLO_NUM",
							n(r, "VENDER_ID"), 1);
			// Only the SLO row is inserted: it points at the existing body, and no lines are
			// copied.
			Sql.update("INSERT INTO SLO (UNIT_ID, SLO_NUM, PSO_NUM, SUSPENDED) VALUES (:UNIT_ID, :SLO_NUM, :PSO_NUM, :F)",
					"UNIT_ID", n(r, "VENDER_ID"), "SLO_NUM", sloNum, "PSO_NUM", psoNum, "F", "F");
			result.value = new Object[] {n(r, "VENDER_ID"), sloNum};
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public String getPeerType() throws RemoteException {
		return "PUO";
	}

	public Object getPeerKey(Object key) throws RemoteException {
		try {
			// Any exception gives null, so a caller cannot tell a missing order from a missing
			// purchase order.
			return puo().getKeyByInnerId(Sql.string("SELECT A.PSO_NUM FROM SLO A" + KEY, "UNIT_ID", unit(key), "SLO_NUM",
					num(key)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The key of the sales order over an order body (PSO_NUM), or null. */
	public Object getKeyByInnerId(Object psoNum) throws RemoteException {
		try {
			// Only the first SLO row over the body is used.
			RecordSet rs = Sql.load(null, "SELECT UNIT_ID, SLO_NUM FROM SLO WHERE PSO_NUM = :PSO_NUM", "PSO_NUM", psoNum);
			return rs.recordCount() == 0 ? null : new Object[] {n(rs.getRecord(0), "UNIT_ID"), s(rs.getRecord(0), "SLO_NUM")};
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The vendee checked its purchase order (key: PSO_NUM): a waiting order checks itself when the
	 * contract says SLC_AUTO_CHK (else the vender is told); one both sides checked takes effect.
	 */
	public boolean vendeeChecked(Object psoNum, VariantHolder<String> message) {
		try {
			// In EK with SLC_AUTO_CHK, check runs as an ordinary call with no result holder;
			// without it, the vender is only told.
			Record r = byBody(psoNum);
			if (s(r, "PROGRESS").equals("EK")) {
				if (b(r, "SLC_AUTO_CHK")) {
					call(m -> check(key(r), null, m));
				} else {
					broadcast("SALES_ORDER_VENDEE_CHECKED", r);
				}
			} else if (s(r, "PROGRESS").equals("CK")) {
				effective(r, true);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee took back its check: an order that was effective (now RK) gives back its allocation and task. */
	public boolean vendeeUnchecked(Object psoNum, VariantHolder<String> message) {
		try {
			Record r = byBody(psoNum);
			// Only RK is handled. When SLC_AUTO_CHK is on, the following uncheck sees RK rather
			// than CK, moves the order to CN and does not give back a second time.
			if (s(r, "PROGRESS").equals("RK")) {
				effective(r, false);
				if (b(r, "SLC_AUTO_CHK")) {
					call(m -> uncheck(key(r), null, m));
				}
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee received the goods: a delivered order whose goods all arrived is received (DD to RD). */
	public boolean vendeeReceived(Object psoNum, Object data, VariantHolder<String> message) {
		try {
			// The receipt closes the order only when total received is at least total delivered,
			// with nulls as 0. For example, delivered 10 and received 6 stays at DD. The broadcast
			// is sent either way.
			Sql.update("UPDATE PSO SET PROGRESS = :RD WHERE PSO_NUM = :PSO_NUM AND PROGRESS = :DD AND COALESCE(TTL_RCV_QTY, 0) "
					+ ">= COALESCE(TTL_DELIV_QTY, 0)", "RD", "RD", "DD", "DD", "PSO_NUM", psoNum);
			broadcast("SALES_ORDER_VENDEE_RECEIVED", byBody(psoNum));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee took back a receipt: a received order is delivered again (RD to DD). */
	public boolean vendeeReverseReceived(Object psoNum, Object data, VariantHolder<String> message) {
		try {
			// Goes back to DD from RD with no quantity test; other states are left unchanged.
			Sql.update("UPDATE PSO SET PROGRESS = :DD WHERE PSO_NUM = :PSO_NUM AND PROGRESS = :RD", "RD", "RD", "DD", "DD",
					"PSO_NUM", psoNum);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee abolishes its purchase order: the order body is cancelled and gives back what it held. */
	public boolean vendeeAbolished(Object psoNum, VariantHolder<String> message) {
		try {
			// cancel runs without the pending-delivery tests that abolish applies.
			Record r = byBody(psoNum);
			cancel(r);
			broadcast("SALES_ORDER_ABOLISHED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== delivery

	/** A delivery of the order starts (CK to DG): the contract's delivery starts too, the order leaves its task. */
	public boolean startDeliver(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_START_DELIVER");
			// TASKS_IN_DELIV is raised by 1 as the body moves. The task is dropped because a
			// delivery is now under way; stopDeliver registers it again with AUTO_EXEC F.
			tasks(body(r), "MSG_DOC_CAN_NOT_START_DELIVER", "TASKS_IN_DELIV", 1, "DG", "CK");
			onContract(r, (contract, m) -> slc().startDeliver(contract, m));
			deregisterTask(r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** A delivery started on the order was dropped (DG to CK). */
	public boolean stopDeliver(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_STOP_DELIVER");
			tasks(body(r), "MSG_DOC_CAN_NOT_STOP_DELIVER", "TASKS_IN_DELIV", -1, "CK", "DG");
			onContract(r, (contract, m) -> slc().stopDeliver(contract, m));
			registerTask(r, Boolean.FALSE);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Books a delivery ({products (PROD_ID, QTY, VAL, TAX[, MKV]), box lines}) on the order (DG to
	 * DD) and on its contract, whose allocation the delivered goods leave (postAdmeasure). Without a
	 * purchase order the goods count as received.
	 */
	public boolean deliver(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_DELIVER");
			tasks(body(r), "MSG_DOC_CAN_NOT_DELIVER", "TASKS_IN_DELIV", -1, "DD", "DG");
			// The delivery data is booked with sign +1; reverseDeliver books the same data with
			// −1, so it must be given identical sets.
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "DELIV", BigDecimal.ONE);
			// The two contract calls are joined with &&, so slc().deliver runs only when
			// postAdmeasure returns true.
			onContract(r, (contract, m) -> slc().postAdmeasure(contract, data, false, m) && slc().deliver(contract, data, m));
			if (b(r, "PUO_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> puo().venderDelivered(s(r, "PSO_NUM"), data, m));
			} else {
				mirror(body(r), "DELIV", "RCV");
			}
			broadcast("SALES_ORDER_DELIVERED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes back a delivery booked by deliver (same data), on the order (DD to DG) and its contract. */
	public boolean reverseDeliver(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_REVERSE_DELIVER");
			tasks(body(r), "MSG_DOC_CAN_NOT_REVERSE_DELIVER", "TASKS_IN_DELIV", 1, "DG", "DD");
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "DELIV", BigDecimal.ONE.negate());
			// The contract steps run in reverse order: the delivery is taken back first, and then
			// the quantities are allocated again.
			onContract(r, (contract, m) -> slc().reverseDeliver(contract, data, m) && slc().admeasure(contract, data, m));
			if (b(r, "PUO_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> puo().venderReverseDelivered(s(r, "PSO_NUM"), data, m));
			} else {
				mirror(body(r), "DELIV", "RCV");
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** After the delivery note is done: what the order did not deliver leaves the contract's allocation, and the contract follows. */
	public boolean postDeliver(Object key, Object data, VariantHolder<String> message) {
		return afterDelivery(key, data, true, message);
	}

	/** After a delivery was taken back: the order's undelivered rest is allocated on the contract again. */
	public boolean postReverseDeliver(Object key, Object data, VariantHolder<String> message) {
		return afterDelivery(key, data, false, message);
	}

	private boolean afterDelivery(Object key, Object data, boolean done, VariantHolder<String> message) {
		try {
			Record r = row(unit(key), num(key));
			// The rest per line is ordered minus delivered. For example, QTY 10 with DELIV_QTY 7
			// gives 3, which postDeliver releases from the allocation and postReverseDeliver
			// allocates again. The row is read without lock(), so suspended orders are not refused
			// here.
			RecordSet[] rest = lines(body(r), "QTY - COALESCE(DELIV_QTY, 0)", "BOX - COALESCE(DELIV_BOX, 0)");
			// The second contract call runs only when the first returns true, again through &&.
			onContract(r, (contract, m) -> (done ? slc().postAdmeasure(contract, rest, true, m)
					: slc().admeasure(contract, rest, m)) && (done ? slc().postDeliver(contract, data, m)
					: slc().postReverseDeliver(contract, data, m)));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** A call on the order's contract (as the contract's unit); intermediate orders have none. */
	private interface ContractCall {
		/**
		 * Returns the callee's success; the message holder is the one asUnit supplies.
		 */
		boolean run(Object contract, VariantHolder<String> message) throws Exception;
	}

	/**
	 * Uses the same guard as stopDrawing: no sales contract key, or an intermediate order, means
	 * no contract call.
	 */
	private static void onContract(Record r, ContractCall call) throws Exception {
		Object contract = slc().getKeyByInnerId(s(r, "PSC_NUM"));
		if (contract != null && !b(r, "IS_SL_ITMD") && !b(r, "IS_PU_ITMD")) {
			asUnit(unit(contract), m -> call.run(contract, m));
		}
	}

	// ======================================================================== to do

	/** Counts the owner's (param[1]) orders waiting for todoType's action, of the given vendees (ids; null: all). */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			com.jalratro.econnect.condutil.ConditionTree tree = todo(todoType, "VENDEE_ID", ids);
			count.value = count(HEAD, "X.UNIT_ID = :UNIT_ID", tree, "UNIT_ID", ((Object[]) param)[1]);
			filter.value = new String(tree.marshal(), java.nio.charset.StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== helpers

	private static BigDecimal taskUnit(Record r) throws Exception {
		// The task belongs to the owner of the delivering warehouse. When the query yields null,
		// the order's own unit is used.
		BigDecimal owner = Sql.number("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID", n(r, "DELIV_WAREH_ID"));
		return owner == null ? n(r, "UNIT_ID") : owner;
	}

	/** Registers (or refreshes) the order's delivery task for what is left to deliver. */
	private static void registerTask(Record r, Boolean autoExec) throws Exception {
		// The task carries only what is left. For example, TTL_QTY 100 with TTL_DELIV_QTY 40
		// registers 60, and a null delivered total counts as 0.
		Record left = Sql.load(null, "SELECT TTL_QTY - COALESCE(TTL_DELIV_QTY, 0) AS QTY, TTL_VAL - COALESCE(TTL_DELIV_VAL, 0) "
				+ "AS VAL FROM PSO WHERE PSO_NUM = :PSO_NUM", "PSO_NUM", s(r, "PSO_NUM")).getRecord(0);
		HashMap<String, Object> task = new HashMap<String, Object>();
		task.put("WAREH_ID", n(r, "DELIV_WAREH_ID"));
		task.put("TASK_DOC_DATE", r.getField("DOC_DATE").getDate());
		task.put("DELIV_MODE", b(r, "IS_CMS") ? "CMSL" : "SELL");
		task.put("RCV_UNIT_ID", n(r, "VENDEE_ID"));
		task.put("RCV_WAREH_ID", n(r, "RCV_WAREH_ID"));
		task.put("MULTI_IMPL", "F");
		task.put("TTL_QTY", n(left, "QTY"));
		task.put("TTL_VAL", n(left, "VAL"));
		// A null autoExec leaves AUTO_EXEC out of the task, as on check; stopDeliver passes FALSE.
		if (autoExec != null) {
			task.put("AUTO_EXEC", BoolStr.getString(autoExec));
		}
		task.put("REMARKS", s(r, "REMARKS"));
		GoodsDeliveryTaskHome tasks = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
		BigDecimal unit = taskUnit(r);
		call(m -> tasks.register(unit, "SLO", n(r, "UNIT_ID"), s(r, "SLO_NUM"), task, m));
	}

	private static void deregisterTask(Record r) throws Exception {
		GoodsDeliveryTaskHome tasks = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
		BigDecimal unit = taskUnit(r);
		// Reaches the same task unit and SLO key as registerTask, so the task registered there is
		// the one dropped.
		call(m -> tasks.deregister(unit, "SLO", n(r, "UNIT_ID"), s(r, "SLO_NUM"), m));
	}

	private static Record lock(Object key, String sentence) throws Exception {
		// The no-op UPDATE takes the row lock and at the same time refuses missing or suspended
		// orders. Every state change that starts here therefore refuses suspended orders.
		if (Sql.update("UPDATE SLO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLO_NUM = :SLO_NUM AND "
				+ "SUSPENDED = :F", "UNIT_ID", unit(key), "SLO_NUM", num(key), "F", "F") == 0) {
			throw refusal(sentence, num(key));
		}
		return row(unit(key), num(key));
	}

	/** The order's SLO and PSO columns with the contract's parties and terms. */
	private static Record row(BigDecimal unitId, String sloNum) throws Exception {
		// Carries the body's columns and the contract flags that the state methods test; it is
		// read again after moves to get current values.
		RecordSet rs = Sql.load(null, "SELECT A.UNIT_ID, A.SLO_NUM, A.SUSPENDED, B.*, P.VENDER_ID, P.VENDEE_ID, P.VDE_INVD, "
				+ "P.IS_SL_ITMD, P.IS_PU_ITMD, P.BXI_ENABLED, P.SPL_ENABLED, P.IS_CMS, P.SLC_AUTO_CHK, P.PUC_AUTO_GEN FROM SLO A "
				+ "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM) INNER JOIN PSC P ON (B.PSC_NUM = P.PSC_NUM)" + KEY, "UNIT_ID",
				unitId, "SLO_NUM", sloNum);
		if (rs.recordCount() == 0) {
			throw refusal("MSG_DOC_DOES_NOT_EXIST", sloNum);
		}
		return rs.getRecord(0);
	}

	private static Record byBody(Object psoNum) throws Exception {
		// A body is expected to have one SLO row; the first one found is used.
		RecordSet rs = Sql.load(null, "SELECT UNIT_ID, SLO_NUM FROM SLO WHERE PSO_NUM = :PSO_NUM", "PSO_NUM", psoNum);
		if (rs.recordCount() == 0) {
			throw new IllogicException(text("MSG_DOC_DOES_NOT_EXIST", "PSO", String.valueOf(psoNum)));
		}
		return row(n(rs.getRecord(0), "UNIT_ID"), s(rs.getRecord(0), "SLO_NUM"));
	}

	private static Object key(Record r) {
		// Builds the same {UNIT_ID, SLO_NUM} key shape that the public methods take.
		return new Object[] {n(r, "UNIT_ID"), s(r, "SLO_NUM")};
	}

	private static Body body(Record r) {
		return body(s(r, "SLO_NUM"), s(r, "PSO_NUM"));
	}

	private static Body body(String sloNum, String psoNum) {
		// Names the body, line and header tables and keys for the PsDocSupport helpers.
		return new Body("PSO", "PSO_DTL", "PSO_BXI", "SLO", sloNum, "PSO_NUM", psoNum);
	}

	/** SALES_ORDER_action for the vendee and/or the delivering warehouse, as SALES_DATA_PRIVILEGE_FIELD says. */
	private static void privilege(String action, Record r) throws Exception {
		// The record's stored vendee and delivering warehouse are what get checked.
		privilege(action, n(r, "VENDEE_ID"), n(r, "DELIV_WAREH_ID"));
	}

	private static void privilege(String action, BigDecimal vendeeId, BigDecimal warehId) throws Exception {
		// The privilege name is SALES_ORDER_ plus the action, for example SALES_ORDER_CHECK.
		validate("SALES_ORDER_" + action, "SALES_DATA_PRIVILEGE_FIELD", "VENDEE", vendeeId, "WAREHOUSE", warehId);
	}

	private static SalesContractHome slc() {
		return WaiterFactory.getWaiter(SalesContractHome.class);
	}

	private static PurchaseOrderHome puo() {
		return WaiterFactory.getWaiter(PurchaseOrderHome.class);
	}

	private static void finish(String event, String action, Record r) throws Exception {
		// Broadcasts the event first and then writes the audit entry under the SLO number.
		broadcast("SALES_ORDER_" + event, r);
		audit(action, s(r, "SLO_NUM"));
	}

	private static void broadcast(String msgId, Record r) throws Exception {
		// Sent to the order's unit and its vendee, with the key as text, for example
		// "UNIT_ID=1;SLO_NUM=S7".
		PsDocSupport.broadcast(msgId, n(r, "UNIT_ID"), n(r, "VENDEE_ID"), s(r, "SLO_NUM"), "UNIT_ID=" + n(r, "UNIT_ID")
				+ ";SLO_NUM=" + s(r, "SLO_NUM"));
	}

	private static void audit(String action, String sloNum) throws Exception {
		PsDocSupport.audit("SALES_ORDER_" + action, sloNum);
	}

	private boolean reload(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws Exception {
		// A null result skips the reload, as when vendeeChecked runs check.
		return result == null || get(key, result, message);
	}

	private static IllogicException refusal(String sentence, String num) {
		// The message names the SLO caption and the order number.
		return new IllogicException(text(sentence, "SLO", num));
	}
}
