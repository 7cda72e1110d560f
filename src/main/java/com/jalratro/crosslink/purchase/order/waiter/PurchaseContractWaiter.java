/*
 * Serves the purchase contract: reading, editing and each step of its progress, over a PUC row of
 * the vendee's own fields and a PSC body shared with the vender's sales contract. Changing methods
 * lock the PUC row first and check the privilege on the stored row. They then move progress or
 * counters on the body through conditional updates that refuse when the expected state is gone.
 * After that they keep the receiving task and supply in step and tell the sales-contract waiter,
 * running as the vender's unit. The vender* methods, keyed by PSC_NUM, serve that side's calls
 * back; failures come back as false with a message, or null from the key lookups.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.partner.order.homeintf.PsContractHome;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Body;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Prices;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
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
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import static com.jalratro.crosslink.partner.order.waiter.PsDocSupport.*;

/**
 * Purchase contracts (PUC): the vendee's side of a purchase-sales contract, the mirror of
 * SalesContractWaiter. The body (parties, warehouses, terms, totals, progress) is the PSC row it
 * shares with the vender's sales contract (SLC); its lines are PSC_DTL (products) and PSC_BXI (box
 * lines), its applied costs PUC_AC. Keys are {UNIT_ID, PUC_NUM}; the record sets are [0] the
 * header, [1] the products, [2] the box lines, [3] the applied costs and, when generated from
 * documents, [4] and [5] the source documents of the products and box lines. Follows
 * PurchaseReturnContractWaiter (PRC over RTC); progress codes are PscProgress.
 */
public class PurchaseContractWaiter implements PurchaseContractHome {
	/**
	 * Used only for the transit-unit message in confirm. The bundle is named after this class's
	 * package plus .Res.
	 */
	private static final ResourceBundle RES = ResourceBundle.getBundle(
			PurchaseContractWaiter.class.getPackage().getName() + ".Res");

	/** Header: PUC over its PSC, with the codes and names of the units, warehouses and people it names. */
	static final String HEAD = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.PUC_NUM, A.PUC_TYPE, "
			+ "T.DESCRIPTION AS PUC_TYPE_DESC, A.PU_BRDG_MODE, A.SL_CTRL, A.SL_FWDD, A.AC_REQD, A.AC_BND, "
			+ "A.AC_BNDR_ID, A.AC_BND_TIME, A.CHKR_ID, A.CHK_TIME, A.SUSPENDED, A.BASE_PUC_NUM, B.*, V.PSA_CTLR, "
			+ "Q.PROD_CAT_NAME" + names(new String[][] {{"VENDER", "B.VENDER_ID", "B.VENDEE_ID"},
				{"VDR_WAREH", "B.VDR_WAREH_ID", "B.VENDER_ID"}, {"VDE_WAREH", "B.VDE_WAREH_ID", "B.VENDEE_ID"},
				{"ST_UNIT", "B.ST_UNIT_ID", "B.VENDEE_ID"}, {"ST_WAREH", "B.ST_WAREH_ID", "B.ST_UNIT_ID"},
				{"END_UNIT", "B.END_UNIT_ID", "B.VENDER_ID"}, {"END_WAREH", "B.END_WAREH_ID", "B.END_UNIT_ID"},
				{"TRAN_UNIT", "B.TRAN_UNIT_ID", "B.VENDEE_ID"}, {"VDR_FSCL_UNIT", "B.VDR_FSCL_UNIT_ID", "B.VENDEE_ID"},
				{"VDE_FSCL_UNIT", "B.VDE_FSCL_UNIT_ID", "B.VENDEE_ID"}}, new String[][] {{"OPR", "B.OPR_ID"},
				{"CHKR", "A.CHKR_ID"}, {"AC_BNDR", "A.AC_BNDR_ID"}}, "A.UNIT_ID",
				"PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID) "
				+ "LEFT OUTER JOIN PUC_TYPE T ON (A.PUC_TYPE = T.PUC_TYPE) "
				+ "LEFT OUTER JOIN VENDER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VENDER_ID = V.VENDER_ID) "
				+ "LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)");
	/**
	 * get appends KEY, and for sets 1 and 2 also ORDER BY B.LINE_NUM, to these queries. So the
	 * shared helpers' SQL must alias PUC as A and the line table as B.
	 */
	static final String DTL = pscLines("PUC"), BXI = pscBoxes("PUC");
	/** Applied costs per product class. */
	static final String AF = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_COST FROM PUC A "
			+ "INNER JOIN PUC_AC B ON (A.UNIT_ID = B.UNIT_ID AND A.PUC_NUM = B.PUC_NUM) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";
	/** The source documents of the products and of the box lines, when generated from documents (PSC_DTL_SRC, PSC_BXI_SRC). */
	static final String DTL_SRC = "SELECT B.SRC_DOC_UNIT_ID, B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.PROD_ID, C.PROD_CODE, B.QTY "
			+ "FROM PUC A INNER JOIN PSC_DTL_SRC B ON (A.PSC_NUM = B.PSC_NUM) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)",
			BXI_SRC = "SELECT B.SRC_DOC_UNIT_ID, B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, "
			+ "B.EGN_STR, B.BOX FROM PUC A INNER JOIN PSC_BXI_SRC B ON (A.PSC_NUM = B.PSC_NUM)";
	/**
	 * Indices here match the record set indices: getStructure and get pair SETS[i] with the
	 * caller's set i. Reordering this array therefore reorders the data a client receives.
	 */
	private static final String[] SETS = {HEAD, DTL, BXI, AF, DTL_SRC, BXI_SRC};
	/**
	 * Appended to every SETS query and to the lookups in get, row and getPeerKey, so each of them
	 * must alias PUC as A.
	 */
	private static final String KEY = " WHERE A.UNIT_ID = :UNIT_ID AND A.PUC_NUM = :PUC_NUM";

	// ======================================================================== reading

	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
		try {
			// WHERE 1 = 2 loads no rows but still gives each set its columns. Null slots are
			// skipped, and the loop stops at the shorter array. A caller sending four sets gets
			// header, products, box lines and costs, and DTL_SRC and BXI_SRC never run.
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
			BigDecimal unitId = unit(key);
			String pucNum = num(key);
			boolean found;
			// Without a holder only existence is checked, through the body number of the PUC row.
			if (holder == null) {
				found = Sql.value("SELECT A.PSC_NUM FROM PUC A" + KEY, "UNIT_ID", unitId, "PUC_NUM", pucNum) != null;
			} else {
				RecordSet[] sets = sets(holder, SETS.length);
				for (int i = 0; i < SETS.length && i < sets.length; i++) {
					if (sets[i] != null) {
						// Only the product and box lines are ordered, by B.LINE_NUM; the header
						// has at most one row.
						Sql.load(sets[i], SETS[i] + KEY + (i == 1 || i == 2 ? " ORDER BY B.LINE_NUM" : ""), "UNIT_ID",
								unitId, "PUC_NUM", pucNum);
					}
				}
				// Existence follows the header set when the caller gave one. With slot 0 null, the
				// key is looked up separately, so a caller filling only line sets still learns of
				// a missing contract.
				found = sets[0] != null ? sets[0].recordCount() > 0
						: Sql.value("SELECT A.PSC_NUM FROM PUC A" + KEY, "UNIT_ID", unitId, "PUC_NUM", pucNum) != null;
			}
			if (!found) {
				// A missing contract is not an exception: the message is set and false returned.
				message.value = text("MSG_DOC_DOES_NOT_EXIST", "PUC", pucNum);
			}
			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The owner's contracts that the user may see (PURCHASE_CONTRACT_VIEW on the vender and/or the
	 * vendee warehouse as PURCHASE_DATA_PRIVILEGE_FIELD says, documents from the user's starting date),
	 * filtered by the criteria (a condition tree or a map of "bound", "filter", "sort", "maxRows")
	 * on the header's field names.
	 */
	public boolean list(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			StringBuilder where = new StringBuilder("X.UNIT_ID = :UNIT_ID");
			// restrict extends where with the privilege conditions described above and returns the
			// start date. That date is bound below as START_DATE, next to the owner's id for
			// :UNIT_ID.
			Date start = restrict(where, "PURCHASE_CONTRACT_VIEW", "PURCHASE_DATA_PRIVILEGE_FIELD", "VENDER", "X.VENDER_ID",
					"WAREHOUSE", "X.VDE_WAREH_ID");
			// HEAD is wrapped as subquery X so that the conditions and the caller's criteria can
			// name header fields, the joined codes and names included, by their output names.
			Sql.list(Sql.target(holder), "SELECT * FROM (" + HEAD + ") X", where.toString(), "X.PUC_NUM", criteria,
					"UNIT_ID", Sql.ownerId(), "START_DATE", start);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	// ======================================================================== editing

	/**
	 * Adds a contract from the delta record sets (header, products, box lines, applied costs;
	 * the header one inserted row). key[1], when given, is the contract number to use. The new key
	 * {owner, PUC_NUM} goes to newKey, the saved rows (with their defaults and totals) to newData.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Up to six sets are taken here: [4] and [5], the source documents, are only accepted
			// on add.
			DeltaRecordSet[] sets = deltas(data, 6);
			// State 1 marks an inserted row. Anything but exactly one inserted header is rejected,
			// and fail turns the exception into the false answer.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record head = sets[0].getNewRecord(0);
			BigDecimal ownerId = Sql.ownerId();
			// One moment serves DOC_DATE, the operator stamp and the expiry, so all three agree.
			Date now = now();
			// The privilege is checked before any number is fetched, so a refused user uses up no
			// number. warehouse resolves the same warehouse that is filled into VDE_WAREH_ID
			// below.
			privilege("ADD", head.getField("VENDER_ID").getNumber(), warehouse(head, ownerId));
			SysRefNumberHome numbers = WaiterFactory.getWaiter(SysRefNumberHome.class);
			boolean unique = BoolStr.getBoolean(param("PS_DOCUMENT_UNIQUED_NUMBERED"));
			// A body number is always fetched from the global series, even when a given key under
			// PS_DOCUMENT_UNIQUED_NUMBERED replaces it below.
			String pscNum = (String) numbers.fetch("PSC_NUM", Global.GLOBAL_ID, 1);
			String pucNum;
			// With key {u, "P7"} and unique numbering, PUC_NUM and PSC_NUM are both P7; without
			// unique numbering, PUC_NUM is P7 and the body keeps the fetched number. Without a
			// given number, unique numbering uses the fetched body number for both. Otherwise
			// PUC_NUM comes from the owner's PUC_NUM series.
			if (key != null && ((Object[]) key).length > 1 && ((Object[]) key)[1] != null) {
				pucNum = (String) ((Object[]) key)[1];
				if (unique) {
					pscNum = pucNum;
				}
			} else {
				pucNum = unique ? pscNum : (String) numbers.fetch("PUC_NUM", ownerId, 1);
			}
			set(head, "PSC_NUM", pscNum);
			set(head, "UNIT_ID", ownerId);
			set(head, "PUC_NUM", pucNum);
			// The owner is the buyer, so it fills the vendee. fill only supplies values still
			// empty, which the type defaults and the D fallback below rely on.
			fill(head, "VENDEE_ID", ownerId);
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			fill(head, "VDE_WAREH_ID", warehouse(head, ownerId));
			// The PUC type gives the body's PSC type, bridge mode and AC_REQD. With no matching
			// type, the defaults below apply.
			RecordSet types = Sql.load(null, "SELECT PSC_TYPE, PU_BRDG_MODE, AC_REQD FROM PUC_TYPE WHERE PUC_TYPE = :PUC_TYPE",
					"PUC_TYPE", head.getField("PUC_TYPE").getString());
			if (types.recordCount() > 0) {
				Record type = types.getRecord(0);
				fill(head, "PSC_TYPE", type.getField("PSC_TYPE").getString());
				fill(head, "PU_BRDG_MODE", type.getField("PU_BRDG_MODE").getString());
				fill(head, "AC_REQD", type.getField("AC_REQD").getString());
			}
			fill(head, "PU_BRDG_MODE", "D");
			// Flags that the client and the type left empty default to F.
			for (String flag : new String[] {"AC_REQD", "IS_SL_ITMD", "IS_PU_ITMD", "MULTI_IMPL", "IMPL_BY_INS", "BXI_ENABLED",
					"SPL_ENABLED", "IS_CMS", "IS_SPOT", "PUC_AUTO_GEN", "PUC_AUTO_CHK", "SLC_AUTO_GEN", "SLC_AUTO_CHK"}) {
				fill(head, flag, "F");
			}
			// SL_CTRL starts at I, the state joinSales moves from. The settings that follow are
			// forced whatever the client sent. AC_BND is T exactly when applied-cost rows came
			// along, PUC_GEN is T since this contract is the vendee's side, and SLC_GEN stays F
			// until the vender's side has a sales contract.
			fill(head, "SL_CTRL", "I");
			set(head, "SL_FWDD", "F");
			set(head, "AC_BND", BoolStr.getString(sets[3].recordCount() > 0));
			set(head, "SUSPENDED", "F");
			set(head, "PUC_GEN", "T");
			set(head, "VDE_INVD", "T");
			set(head, "SLC_GEN", "F");
			// domain runs after the F defaults, so for a vender without its own books it forces
			// the sales-contract automation off.
			domain(head);
			// Totals start at zero; save recomputes TTL_QTY, TTL_VAL, TTL_TAX, TTL_MKV and TTL_BOX
			// from the saved lines.
			for (String total : new String[] {"TASKS_IN_RCV", "TASKS_IN_DELIV", "TASKS_IN_ADM", "TTL_QTY", "TTL_BOX",
					"TTL_VAL", "TTL_TAX", "TTL_MKV"}) {
				set(head, total, BigDecimal.ZERO);
			}
			// After the operator stamp, the contract starts pending (PG), not effective, not
			// cancelled and not renewed. PG is the only progress confirm accepts.
			operator(head, now);
			set(head, "EFFECTIVE", "F");
			set(head, "PROGRESS", "PG");
			set(head, "CANCELLED", "F");
			set(head, "RENEWED", "F");
			expiry(head, now);
			// After writing, save puts the recomputed totals into the header delta, so copy hands
			// newData those figures.
			save(sets, ownerId, pucNum, pscNum, true);
			newKey.value = new Object[] {ownerId, pucNum};
			if (newData != null) {
				newData.value = copy(sets);
			}
			// Runs only after the rows are written and newKey is set, with the new key as its
			// argument.
			WedgeManager.run(PurchaseContractWaiter.class.getName() + ".add", newKey.value);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Saves the changes of a pending contract (header one modified row, then products, box lines
	 * and applied costs). newKey gives the contract a new number when it holds a key other than
	 * key; it receives key otherwise.
	 */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			// Only four sets are taken on modify, so source documents cannot be changed here.
			DeltaRecordSet[] sets = deltas(data, 4);
			// State 2 marks a modified row; exactly one modified header is required.
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			BigDecimal unitId = unit(key);
			// Only the owner's own contracts can be modified.
			if (!unitId.equals(Sql.ownerId())) {
				throw new IllegalArgumentException();
			}
			Record old = lock(key, "MSG_DOC_CAN_NOT_BE_MODIFIED");
			String pscNum = s(old, "PSC_NUM");
			// The no-op update is both a check and a row touch: it changes nothing but counts a
			// row only while the body is pending and not cancelled. A confirmed or cancelled body
			// is therefore refused, and other writers to the same PSC row wait on it.
			if (Sql.update("UPDATE PSC SET PROGRESS = PROGRESS WHERE PSC_NUM = :PSC_NUM AND PROGRESS = :PROGRESS "
					+ "AND CANCELLED = :CANCELLED", "PSC_NUM", pscNum, "PROGRESS", "PG", "CANCELLED", "F") == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_MODIFIED", num(key));
			}
			String pucNum = num(key);
			// Renumbering happens only when newKey holds a different key. The PUC row and its
			// applied costs move to the new number, while the shared body, keyed by PSC_NUM, is
			// untouched. The unit stays the key's unit whatever newKey holds.
			if (newKey.value != null && !Arrays.equals((Object[]) newKey.value, (Object[]) key)) {
				String renamed = num(newKey.value);
				Sql.update("UPDATE PUC SET PUC_NUM = :NEW_NUM WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM",
						"NEW_NUM", renamed, "UNIT_ID", unitId, "PUC_NUM", pucNum);
				Sql.update("UPDATE PUC_AC SET PUC_NUM = :NEW_NUM WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM",
						"NEW_NUM", renamed, "UNIT_ID", unitId, "PUC_NUM", pucNum);
				pucNum = renamed;
			}
			// newKey always ends up holding the final key, renamed or not.
			newKey.value = new Object[] {unitId, pucNum};
			Record head = sets[0].getNewRecord(0);
			// Once the vender's sales contract exists, the vender cannot change: the stored
			// VENDER_ID overrides the client's before the privilege check.
			if (b(old, "SLC_GEN")) {
				set(head, "VENDER_ID", n(old, "VENDER_ID"));
			}
			privilege("MODIFY", head.getField("VENDER_ID").getNumber(), head.getField("VDE_WAREH_ID").getNumber());
			Date now = now();
			set(head, "PSC_NUM", pscNum);
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			domain(head);
			operator(head, now);
			// After the expiry, AC_BND is recomputed: T when this delta carries cost rows or
			// PUC_AC already holds any under the possibly renamed number. That lookup runs before
			// save.
			expiry(head, now);
			set(head, "AC_BND", BoolStr.getString(sets[3].recordCount() > 0
					|| Sql.value("SELECT PROD_CLS_ID FROM PUC_AC WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM",
							"UNIT_ID", unitId, "PUC_NUM", pucNum) != null));
			// adding false makes save keep progress, counters, links and check fields out of the
			// write.
			save(sets, unitId, pucNum, pscNum, false);
			if (newData != null) {
				newData.value = copy(sets);
			}
			WedgeManager.run(PurchaseContractWaiter.class.getName() + ".modify", newKey.value);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Deletes a pending contract. A body the vender's sales contract also holds stays for it (the
	 * vendee's side only is dropped); otherwise the body and its lines go too.
	 */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			// The lock comes first, then the privilege on the stored vender and warehouse rather
			// than on anything the caller sent.
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_DELETED");
			privilege("DELETE", r);
			String pscNum = s(r, "PSC_NUM");
			// Only a pending, uncancelled contract can be deleted, judged on the locked row.
			if (!s(r, "PROGRESS").equals("PG") || b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_DELETED", num(key));
			}
			// One named-argument list serves all the statements below, with F bound to the string
			// F.
			Object[] args = {"UNIT_ID", unit(key), "PUC_NUM", num(key), "PSC_NUM", pscNum, "F", "F"};
			Sql.update("DELETE FROM PUC_AC WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM", args);
			Sql.update("DELETE FROM PUC WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM", args);
			// When the vender's sales contract shares the body, only the vendee's rows go and
			// PUC_GEN returns to F. That makes the body a candidate again for listCandidate and
			// confirmCandidate.
			if (Sql.value("SELECT PSC_NUM FROM SLC WHERE PSC_NUM = :PSC_NUM", args) != null) {
				Sql.update("UPDATE PSC SET PUC_GEN = :F WHERE PSC_NUM = :PSC_NUM", args);
			} else {
				// The rows that reference the body go first and PSC goes last.
				for (String table : new String[] {"PSC_DTL_SRC", "PSC_BXI_SRC", "PSC_DTL", "PSC_BXI", "PSC"}) {
					Sql.update("DELETE FROM " + table + " WHERE PSC_NUM = :PSC_NUM", args);
				}
			}
			// The hook runs with the old key, then the deletion is audited.
			WedgeManager.run(PurchaseContractWaiter.class.getName() + ".remove", key);
			audit("DELETE", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Writes the header into PSC and PUC and the line sets, then the totals of the lines. */
	private static void save(DeltaRecordSet[] sets, BigDecimal unitId, String pucNum, String pscNum, boolean adding)
			throws Exception {
		// One ResolveHelper is reused for every table. table, omitFields, the foreign-key map's
		// contents and listener are changed before each save, so every step must set all of them
		// that it relies on.
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		Map<String, Object> fk = new HashMap<String, Object>();
		rh.foreignKeyValues = fk;
		// PSC_NUM stays in the foreign keys for PSC, PUC and both line tables.
		fk.put("PSC_NUM", pscNum);
		rh.table = "PSC";
		// Adding omits only TOTALS. Modifying also keeps progress, generation flags, counters and
		// the links to other bodies out of the PSC write, so only the progress methods change
		// them.
		rh.omitFields = adding ? TOTALS : concat(TOTALS, "VENDEE_ID", "VDE_INVD", "PUC_GEN", "SLC_GEN", "PUC_AUTO_GEN",
				"PROGRESS", "EFFECTIVE", "CANCELLED", "TASKS_IN_RCV", "TASKS_IN_DELIV", "TASKS_IN_ADM", "RENEWED",
				"END_PSC_NUM", "ST_PSC_NUM", "EXEC_PSC_NUM", "ITMD_PSC_NUM");
		// The same header delta is written twice, first into PSC and then into PUC.
		rh.save(sets[0]);
		// UNIT_ID and PUC_NUM join the keys for PUC only. They are removed again so that the line
		// tables get just PSC_NUM.
		fk.put("UNIT_ID", unitId);
		fk.put("PUC_NUM", pucNum);
		rh.table = "PUC";
		// On modify, suspension, the check stamp and the sales flags are left to their own
		// methods.
		rh.omitFields = adding ? null : new String[] {"SUSPENDED", "CHKR_ID", "CHK_TIME", "SL_FWDD", "SL_CTRL"};
		rh.save(sets[0]);
		fk.remove("UNIT_ID");
		fk.remove("PUC_NUM");
		// Empty line sets are skipped; number is given the body before each line table is written.
		if (sets[1].recordCount() > 0) {
			number(sets[1], "PSC_DTL", body(pucNum, pscNum));
			rh.table = "PSC_DTL";
			// Progress amounts and ADM_QTY on product lines stay out of the write; receipts,
			// deliveries and allocations keep them.
			rh.omitFields = concat(LINE_AMOUNTS, "ADM_QTY");
			rh.save(sets[1]);
		}
		if (sets[2].recordCount() > 0) {
			number(sets[2], "PSC_BXI", body(pucNum, pscNum));
			rh.table = "PSC_BXI";
			rh.omitFields = new String[] {"DELIV_BOX", "RCV_BOX", "RS_BOX", "RP_BOX", "ADM_BOX"};
			// The EigenString listener serves box lines only. It is cleared afterwards so that
			// later tables do not use it.
			rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
			rh.save(sets[2]);
			rh.listener = null;
		}
		if (sets[3].recordCount() > 0) {
			// Applied costs hang on the PUC key, so the body key is dropped first.
			fk.clear();
			fk.put("UNIT_ID", unitId);
			fk.put("PUC_NUM", pucNum);
			rh.table = "PUC_AC";
			rh.omitFields = null;
			rh.save(sets[3]);
		}
		// Runs only when six sets came in, which is the add case; after a modify the array has
		// four and the loop is skipped. [4] goes to PSC_DTL_SRC and [5] to PSC_BXI_SRC.
		for (int i = 4; i < sets.length; i++) {
			fk.clear();
			fk.put("PSC_NUM", pscNum);
			rh.table = i == 4 ? "PSC_DTL_SRC" : "PSC_BXI_SRC";
			rh.omitFields = null;
			rh.save(sets[i]);
		}
		// total recomputes the body from its lines. The five totals are then copied into the
		// in-memory header so that callers see them.
		Record head = sets[0].getNewRecord(0);
		total(body(pucNum, pscNum), "");
		Record totals = body(pucNum, pscNum).head();
		for (String f : new String[] {"TTL_QTY", "TTL_VAL", "TTL_TAX", "TTL_MKV", "TTL_BOX"}) {
			set(head, f, totals.getField(f).getNumber());
		}
	}

	/**
	 * Header fields the client never writes into PSC: the progress totals and the check stamp.
	 */
	private static final String[] TOTALS = {"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
			"TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RS_QTY",
			"TTL_RS_BOX", "TTL_RS_VAL", "TTL_RS_TAX", "TTL_RS_MKV", "TTL_RP_QTY", "TTL_RP_BOX", "TTL_RP_VAL", "TTL_RP_TAX",
			"TTL_RP_MKV", "TTL_DELIV_RWD", "TTL_RCV_RWD", "CHKR_ID", "CHK_TIME"};
	/**
	 * Line progress amounts. save keeps them out of line writes, and generateSlc passes them to
	 * map when copying lines.
	 */
	private static final String[] LINE_AMOUNTS = {"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY",
			"RCV_VAL", "RCV_TAX", "RCV_MKV", "RS_QTY", "RS_VAL", "RS_TAX", "RS_MKV", "RP_QTY", "RP_VAL", "RP_TAX", "RP_MKV"};

	/** The vendee warehouse given, else the one the vender delivers to, else the company's default. */
	private static BigDecimal warehouse(Record head, BigDecimal ownerId) throws Exception {
		// Example: no VDE_WAREH_ID is given and the vender's CPD_PU_WAREH_ID is null, so the
		// company's DFLT_PU_WAREH_ID is used. The result can still be null.
		BigDecimal wareh = head.getField("VDE_WAREH_ID").getNumber();
		if (wareh == null) {
			wareh = Sql.number("SELECT CPD_PU_WAREH_ID FROM VENDER WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :OWNER_ID",
					"VENDER_ID", head.getField("VENDER_ID").getNumber(), "OWNER_ID", ownerId);
		}
		if (wareh == null) {
			wareh = Sql.number("SELECT DFLT_PU_WAREH_ID FROM COMPANY WHERE COMPANY_ID = :COMPANY_ID", "COMPANY_ID", ownerId);
		}
		return wareh;
	}

	/** VDR_INVD tells whether the vender keeps its own books here (a domain); only then it gets a sales contract. */
	private static void domain(Record head) throws Exception {
		VariantHolder<Object> unit = new VariantHolder<Object>();
		// The boolean that SysDomainHome.get returns decides VDR_INVD; the unit it fills and its
		// message are discarded.
		boolean invoiced = WaiterFactory.getWaiter(SysDomainHome.class)
				.get(head.getField("VENDER_ID").getNumber(), unit, new VariantHolder<String>());
		set(head, "VDR_INVD", BoolStr.getString(invoiced));
		if (!invoiced) {
			set(head, "SLC_AUTO_GEN", "F");
			set(head, "SLC_AUTO_CHK", "F");
		}
	}

	// ======================================================================== progress

	/** Confirms a pending contract (PG to CN); an invoicing vender gets its sales contract at once when SLC_AUTO_GEN. */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			privilege("CONFIRM", r);
			String pscNum = s(r, "PSC_NUM");
			// Zero lines are cleared before the empty check. With both parameters on, a contract
			// whose lines were all zero is refused.
			if (BoolStr.getBoolean(param("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))) {
				Sql.update("DELETE FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM AND QTY = 0", "PSC_NUM", pscNum);
				Sql.update("DELETE FROM PSC_BXI WHERE PSC_NUM = :PSC_NUM AND BOX = 0", "PSC_NUM", pscNum);
			}
			if (BoolStr.getBoolean(param("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					&& Sql.value("SELECT PROD_ID FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum) == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CONFIRMED", num(key));
			}
			// A transit unit, when set, must differ from both parties.
			if (n(r, "TRAN_UNIT_ID") != null && (n(r, "TRAN_UNIT_ID").equals(n(r, "VENDEE_ID"))
					|| n(r, "TRAN_UNIT_ID").equals(n(r, "VENDER_ID")))) {
				throw new IllogicException(RES.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
			}
			// Moves PG to CN; null leaves EFFECTIVE as it is.
			move(body(r), "MSG_DOC_CAN_NOT_BE_CONFIRMED", "CN", null, "PG");
			// The vendee's fiscal unit is filled from its company only where the body has none.
			Sql.update("UPDATE PSC SET VDE_FSCL_UNIT_ID = (SELECT FSCL_UNIT_ID FROM COMPANY WHERE COMPANY_ID = :VENDEE_ID) "
					+ "WHERE PSC_NUM = :PSC_NUM AND VDE_FSCL_UNIT_ID IS NULL", "VENDEE_ID", n(r, "VENDEE_ID"), "PSC_NUM", pscNum);
			// The sales contract is made automatically only once (SLC_GEN still F) and only for an
			// invoicing vender, running as the vender's unit.
			if (b(r, "VDR_INVD") && b(r, "SLC_AUTO_GEN") && !b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().confirmCandidate(pscNum, new VariantHolder<Object>(), m));
			}
			WedgeManager.run(PurchaseContractWaiter.class.getName() + ".confirm", key);
			finish("CONFIRMED", "CONFIRM", r);
			// reload answers true without reading when result is null; otherwise it fills result
			// through get.
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes a confirmed contract back to pending; a sales contract made for it automatically goes with it. */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REDONE");
			privilege("REDO", r);
			// A contract linked to an intermediate or executive body cannot go back, nor can one
			// whose sales contract was made by hand. An automatic sales contract is removed below
			// instead.
			if (s(r, "ITMD_PSC_NUM").length() > 0 || s(r, "EXEC_PSC_NUM").length() > 0
					|| b(r, "SLC_GEN") && !b(r, "SLC_AUTO_GEN")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_REDONE", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_REDONE", "PG", null, "CN");
			// getPeerKey answers null when the body has no sales contract, so only an existing one
			// is removed and SLC_GEN reset.
			Object slcKey = getPeerKey(key);
			if (slcKey != null) {
				asUnit(n(r, "VENDER_ID"), m -> peer().remove(slcKey, m));
				Sql.update("UPDATE PSC SET SLC_GEN = :F WHERE PSC_NUM = :PSC_NUM", "F", "F", "PSC_NUM", s(r, "PSC_NUM"));
			}
			audit("REDO", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Checks a confirmed contract. When the vender has a sales contract that has not checked yet
	 * the contract waits for it (EK, not effective yet); otherwise it takes effect (CK): the
	 * intermediate contract gets its executive one, the others their receiving task (with a sales
	 * contract on the vender's side, once goods are delivered), and with
	 * PURCHASE_CONTRACT_AUTO_FORWARD a contract with a start unit is forwarded to it.
	 */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CHECKED");
			privilege("CHECK", r);
			// The checker stamp is written before progress moves.
			Sql.update("UPDATE PUC SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM",
					"CHKR_ID", Sql.topic("USER_ID"), "CHK_TIME", now(), "UNIT_ID", unit(key), "PUC_NUM", num(key));
			// From CN with a sales contract, the vender has not checked yet, so the contract goes
			// to EK, not effective. From RK, where the vender already checked, or without a sales
			// contract, it goes to CK with EFFECTIVE T.
			boolean waits = s(r, "PROGRESS").equals("CN") && b(r, "SLC_GEN");
			move(body(r), "MSG_DOC_CAN_NOT_BE_CHECKED", waits ? "EK" : "CK", waits ? "F" : "T", "CN", "RK");
			String pscNum = s(r, "PSC_NUM");
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeChecked(pscNum, m));
			}
			// The row is read again after the vender's side was told, so effective and finish see
			// the progress the body now has.
			r = row(unit(key), num(key));
			if (s(r, "PROGRESS").equals("CK")) {
				effective(key, r);
			}
			WedgeManager.run(PurchaseContractWaiter.class.getName() + ".check", key);
			finish("CHECKED", "CHECK", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** What follows when the contract takes effect (CK). */
	private void effective(Object key, Record r) throws Exception {
		// An intermediate contract gets its executive contract, once. A receiving contract without
		// a sales contract gets its task now; one with a sales contract gets it only when goods
		// are delivered, through refresh.
		if (itmd(r)) {
			if (s(r, "EXEC_PSC_NUM").length() == 0) {
				call(m -> WaiterFactory.getWaiter(PsContractHome.class)
						.generateExecutiveContract(s(r, "PSC_NUM"), new VariantHolder<String>(), m));
			}
		} else if (receives(r) && !b(r, "SLC_GEN")) {
			registerTask(r, null);
		}
		// Intermediate contracts register no supply.
		if (!itmd(r)) {
			supply(r, true);
		}
		// Forwarding runs automatically only once (ST_PSC_NUM empty), only with a start unit, and
		// only with PURCHASE_CONTRACT_AUTO_FORWARD on.
		if (n(r, "ST_UNIT_ID") != null && s(r, "ST_PSC_NUM").length() == 0
				&& BoolStr.getBoolean(param("PURCHASE_CONTRACT_AUTO_FORWARD"))) {
			forward(key, null, new VariantHolder<String>());
		}
	}

	/** Reverses a check: the contract is no longer effective and waits for its checks again. */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_UNCHECKED");
			privilege("UNCHECK", r);
			// Refused while deliveries, receipts or orders are under way, or once the contract was
			// forwarded.
			if (busy(r) || s(r, "ST_PSC_NUM").length() > 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_UNCHECKED", num(key));
			}
			// An effective contract with a sales contract falls back to RK, since the vender's
			// check stands. Otherwise, from EK or CK, it falls back to CN.
			boolean peer = b(r, "SLC_GEN") && s(r, "PROGRESS").equals("CK");
			move(body(r), "MSG_DOC_CAN_NOT_BE_UNCHECKED", peer ? "RK" : "CN", "F", "EK", "CK");
			Sql.update("UPDATE PUC SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM",
					"UNIT_ID", unit(key), "PUC_NUM", num(key));
			// r was read before move, so PROGRESS CK here means the contract was effective and had
			// its executive contract or task and its supply.
			if (itmd(r) && s(r, "PROGRESS").equals("CK")) {
				call(m -> WaiterFactory.getWaiter(PsContractHome.class)
						.removeExecutiveContract(s(r, "PSC_NUM"), m));
			} else if (receives(r)) {
				deregisterTask(r);
			}
			if (!itmd(r) && s(r, "PROGRESS").equals("CK")) {
				supply(r, false);
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeUnchecked(s(r, "PSC_NUM"), m));
			}
			audit("UNCHECK", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Suspends the contract (and its receiving task); a suspended contract takes no action but resume. */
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
			// suspension does not use lock, which refuses suspended contracts and would make
			// resume impossible. The conditional update both flips the flag and checks it.
			// Suspending a suspended contract, or resuming an active one, updates no row and is
			// refused.
			if (Sql.update("UPDATE PUC SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM "
					+ "AND SUSPENDED = :SUSPENDED", "NEW_SUSPENDED", BoolStr.getString(suspend), "UNIT_ID", unit(key),
					"PUC_NUM", num(key), "SUSPENDED", BoolStr.getString(!suspend)) == 0) {
				throw refusal(sentence, num(key));
			}
			Record r = row(unit(key), num(key));
			// The privilege is checked after the flag changed, against the row read afterwards.
			privilege(suspend ? "SUSPEND" : "RESUME", r);
			if (b(r, "CANCELLED")) {
				throw refusal(sentence, num(key));
			}
			// Only an effective receiving contract has a task to suspend or resume.
			if (s(r, "PROGRESS").equals("CK") && receives(r)) {
				GoodsReceivingTaskHome tasks = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
				call(m -> suspend ? tasks.suspend(taskUnit(r), "PUC", unit(key), num(key), new HashMap<String, Object>(), m)
						: tasks.resume(taskUnit(r), "PUC", unit(key), num(key), m));
			}
			audit(suspend ? "SUSPEND" : "RESUME", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Abolishes a contract that nothing has been received on: it is cancelled and leaves the
	 * receiving task; the vender's sales contract is told.
	 */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_ABOLISHED");
			privilege("ABOLISH", r);
			// Refused while anything is under way, once anything is received (a null TTL_RCV_QTY
			// counts as zero), or once forwarded.
			if (busy(r) || BigDecimal.ZERO.compareTo(z(n(r, "TTL_RCV_QTY"))) != 0 || s(r, "ST_PSC_NUM").length() > 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			// Cancels and clears EFFECTIVE in one conditional update. A second abolish finds
			// CANCELLED T and is refused.
			if (Sql.update("UPDATE PSC SET CANCELLED = :T, EFFECTIVE = :F WHERE PSC_NUM = :PSC_NUM AND CANCELLED = :F",
					"T", "T", "F", "F", "PSC_NUM", s(r, "PSC_NUM")) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			// PROGRESS is still as read, since abolishing changes CANCELLED and EFFECTIVE but not
			// progress.
			if (s(r, "PROGRESS").equals("CK") && !itmd(r) && receives(r)) {
				deregisterTask(r);
			}
			if (s(r, "PROGRESS").equals("CK") && !itmd(r)) {
				supply(r, false);
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeAbolished(s(r, "PSC_NUM"), m));
			}
			finish("ABOLISHED", "ABOLISH", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Closes an effective multi-implementation contract with no receipt, delivery or order under way (CK to CL). */
	public boolean close(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CLOSED");
			privilege("CLOSE", r);
			// Only a multi-implementation contract with nothing under way can close. One tied to
			// an intermediate body can close only after that body has closed.
			if (busy(r) || !b(r, "MULTI_IMPL") || notClosed(s(r, "ITMD_PSC_NUM"), itmd(r))) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CLOSED", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_CLOSED", "CL", null, "CK");
			if (!itmd(r) && receives(r)) {
				deregisterTask(r);
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeClosed(s(r, "PSC_NUM"), m));
			}
			finish("CLOSED", "CLOSE", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Reopens a closed contract (CL to CK); what is left to receive gets its task back. */
	public boolean reuse(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REUSED");
			privilege("REUSE", r);
			if (notClosed(s(r, "ITMD_PSC_NUM"), itmd(r))) {
				throw refusal("MSG_DOC_CAN_NOT_BE_REUSED", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_REUSED", "CK", null, "CL");
			operatorUpdate(s(r, "PSC_NUM"));
			// The task returns only when something is still open to receive.
			if (!itmd(r) && receives(r) && open(body(r), "RCV")) {
				registerTask(r, Boolean.FALSE);
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeReused(s(r, "PSC_NUM"), m));
			}
			audit("REUSE", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** A plain contract tied to an intermediate one follows it: that one must be closed first. */
	private static boolean notClosed(String itmdPscNum, boolean itmd) throws Exception {
		// Example: a plain contract whose ITMD_PSC_NUM is X, with X at CK, gives true, so close
		// and reuse are refused. An intermediate contract, or one without the link, always gives
		// false.
		return !itmd && itmdPscNum.length() > 0 && !"CL".equals(Sql.string("SELECT PROGRESS FROM PSC WHERE PSC_NUM = :PSC_NUM",
				"PSC_NUM", itmdPscNum));
	}

	// ======================================================================== sales control

	/** Lets the contract's supply be sold (SL_CTRL I to P). */
	public boolean joinSales(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return salesControl(key, "P", "I", true, result, message);
	}

	/** Takes the contract out of selling (P to I). */
	public boolean quitSales(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return salesControl(key, "I", "P", false, result, message);
	}

	/** Marks the contract's selling done (P to F). */
	public boolean finishSales(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return salesControl(key, "F", "P", false, result, message);
	}

	/** Sells from the contract again (F to P). */
	public boolean restartSales(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return salesControl(key, "P", "F", true, result, message);
	}

	private boolean salesControl(Object key, String to, String from, boolean effectiveOnly,
			VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			privilege("SALES_CONTROL", r);
			// The short-circuit order matters: the conditional update runs only when the contract
			// is uncancelled and, where required, effective. It updates nothing unless SL_CTRL
			// still holds from. Example: joinSales on a contract at F changes no row and is
			// refused.
			if (b(r, "CANCELLED") || effectiveOnly && !s(r, "PROGRESS").equals("CK")
					|| Sql.update("UPDATE PUC SET SL_CTRL = :TO WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM AND "
							+ "SL_CTRL = :FROM", "TO", to, "FROM", from, "UNIT_ID", unit(key), "PUC_NUM", num(key)) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			audit("SALES_CONTROL", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Sells what an effective contract buys: a sales contract of the owner to options' VENDEE_ID
	 * (VDE_WAREH_ID, VDR_WAREH_ID, TRAN_UNIT_ID, SLC_ATTR_n/PUC_ATTR_n as given) with the contract's
	 * lines at the owner's sales prices, linked to this contract (attach), confirmed and, when
	 * options' PROGRESS is CK, checked. The new contract's key goes to result.
	 */
	public boolean generateSlc(Object key, Object options, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Map<?, ?> opt = (Map<?, ?>) options;
			Record r = lock(key, "MSG_DOC_GENERATING_FAILED");
			// Only an effective, uncancelled contract that is not yet forwarded can be sold on.
			if (!s(r, "PROGRESS").equals("CK") || b(r, "CANCELLED") || s(r, "ST_PSC_NUM").length() > 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
						DataModel.getDefault().getCaption("PUC"), num(key), DataModel.getDefault().getCaption("SLC")));
			}
			SalesContractHome slc = peer();
			VariantHolder<Object> source = new VariantHolder<Object>(), target = new VariantHolder<Object>();
			// The source is this contract read by get; the target is an empty sales-contract
			// structure. Either call failing stops with its message.
			if (!get(key, source, message) || !slc.getStructure(target, message)) {
				throw new IllogicException(message.value);
			}
			RecordSet[] from = (RecordSet[]) source.value, to = (RecordSet[]) target.value;
			BigDecimal vendeeId = (BigDecimal) opt.get("VENDEE_ID");
			Record head = to[0].append();
			// The header is copied except the listed parties, warehouses, links, progress and
			// operator fields. Those are set below or left to the sales contract's add.
			head.copyFrom(from[0].getRecord(0), map("VENDEE_ID", "VENDER_ID", "VDE_WAREH_ID", "VDR_WAREH_ID", "TRAN_UNIT_ID",
					"VDE_FSCL_UNIT_ID", "VDR_FSCL_UNIT_ID", "PSC_NUM", "CANCELLED", "PROGRESS", "EFFECTIVE", "SRC_DOC_TYPE",
					"SRC_DOC_UNIT_ID", "SRC_DOC_NUM", "END_UNIT_ID", "END_WAREH_ID", "ST_UNIT_ID", "ST_WAREH_ID", "END_PSC_NUM",
					"ST_PSC_NUM", "EXEC_PSC_NUM", "ITMD_PSC_NUM", "OPR_ID", "OP_TIME", "UNIT_ID"));
			set(head, "VENDEE_ID", vendeeId);
			set(head, "VENDER_ID", unit(key));
			// The owner becomes the vender. The options override the listed warehouse, transit and
			// attribute fields only where they hold a value.
			for (String f : new String[] {"VDE_WAREH_ID", "VDR_WAREH_ID", "TRAN_UNIT_ID", "SLC_ATTR_1", "SLC_ATTR_2",
					"PUC_ATTR_1", "PUC_ATTR_2"}) {
				if (opt.get(f) != null) {
					head.getField(f).setAsObject(opt.get(f));
				}
			}
			set(head, "SLC_TYPE", Sql.string("SELECT SLC_TYPE FROM SLC_TYPE WHERE PSC_TYPE = :PSC_TYPE ORDER BY SLC_TYPE",
					"PSC_TYPE", s(r, "PSC_TYPE")));
			set(head, "SRC_DOC_TYPE", "PUC");
			set(head, "SRC_DOC_UNIT_ID", unit(key));
			set(head, "SRC_DOC_NUM", num(key));
			set(head, "PUC_AUTO_GEN", "T");
			set(head, "PUC_AUTO_CHK", "T");
			// Before posting, SLC_TYPE takes the first type, by code, for the contract's PSC type.
			// The source fields link the new contract back to this one.
			head.post();
			// IS_CMS picks CM, else SP, with the owner as seller and the options' vendee as buyer.
			// Each product line leaves out its progress amounts and is priced by apply.
			Prices prices = new Prices(true, unit(key), vendeeId, b(r, "IS_CMS") ? "CM" : "SP", s(r, "PSC_TYPE"));
			for (int i = 0; i < from[1].recordCount(); i++) {
				Record line = to[1].append();
				line.copyFrom(from[1].getRecord(i), map(LINE_AMOUNTS));
				prices.apply(line);
				line.post();
			}
			for (int i = 0; i < from[2].recordCount(); i++) {
				to[2].append().copyFrom(from[2].getRecord(i), map("DELIV_BOX", "RCV_BOX", "RS_BOX", "RP_BOX", "ADM_BOX"));
			}
			// The fourth delta stays empty because the loop fills only three, so applied costs are
			// not carried over.
			DeltaRecordSet[] adds = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			for (int i = 0; i < 3; i++) {
				RecordSetHelper.saveToDeltaRecordSet(to[i], adds[i]);
			}
			VariantHolder<Object> newData = new VariantHolder<Object>();
			// The sales contract is added and then confirmed at once. Either step failing carries
			// its message into the exception.
			if (!slc.add(null, adds, result, newData, message) || !slc.confirm(result.value, null, message)) {
				throw new IllogicException(message.value);
			}
			// The new body number comes from the saved header that add returned.
			String newPsc = ((DeltaRecordSet[]) newData.value)[0].getNewRecord(0).getField("PSC_NUM").getString();
			// The two bodies are linked both ways: this contract's ST_PSC_NUM points at the new
			// body, and the new contract is given this body.
			if (!attach(key, newPsc, message) || !slc.attach(result.value, s(r, "PSC_NUM"), message)) {
				throw new IllogicException(message.value);
			}
			// Checked only when the options ask for CK; forward asks for it by default.
			if ("CK".equals(opt.get("PROGRESS")) && !slc.check(result.value, null, message)) {
				throw new IllogicException(message.value);
			}
			audit("GENERATE_SLC", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== the vender's side

	/** Contracts of the owner as vendee that a vender confirmed and that have no purchase contract yet. */
	public boolean listCandidate(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			// These are the same conditions confirmCandidate's update requires, so every listed
			// body can be claimed.
			StringBuilder where = new StringBuilder("X.VENDEE_ID = :OWNER_ID AND X.VDE_INVD = :T AND X.PUC_GEN = :F "
					+ "AND X.PROGRESS = :PROGRESS AND X.CANCELLED = :F");
			Date start = restrict(where, "PURCHASE_CONTRACT_VIEW", "PURCHASE_DATA_PRIVILEGE_FIELD", "VENDER", "X.VENDER_ID",
					"WAREHOUSE", "X.VDE_WAREH_ID");
			Sql.list(Sql.target(holder), "SELECT * FROM (SELECT B.*" + names(new String[][] {
				{"VENDER", "B.VENDER_ID", "B.VENDEE_ID"}, {"VDR_WAREH", "B.VDR_WAREH_ID", "B.VENDER_ID"},
				{"VDE_WAREH", "B.VDE_WAREH_ID", "B.VENDEE_ID"}}, new String[0][], "B.VENDEE_ID", "PSC B") + ") X",
					where.toString(), "X.PSC_NUM", criteria, "OWNER_ID", Sql.ownerId(), "T", "T", "F", "F", "PROGRESS", "CN",
					"START_DATE", start);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Makes the owner's purchase contract of a body a vender confirmed (key: PSC_NUM); its key goes to result. */
	public boolean confirmCandidate(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			String pscNum = (String) key;
			// The conditional update claims the body. It sets PUC_GEN only while the body is
			// confirmed, invoiced to the vendee, unclaimed and uncancelled, so a second call finds
			// PUC_GEN T and fails.
			if (Sql.update("UPDATE PSC SET PUC_GEN = :T WHERE PSC_NUM = :PSC_NUM AND PROGRESS = :PROGRESS AND "
					+ "VDE_INVD = :T AND PUC_GEN = :F AND CANCELLED = :F", "T", "T", "F", "F", "PSC_NUM", pscNum,
					"PROGRESS", "CN") == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
						DataModel.getDefault().getCaption("PSC"), pscNum, DataModel.getDefault().getCaption("PUC")));
			}
			// The outer join keeps the body's row when no PUC type maps to its PSC type. When
			// several do, ORDER BY makes the first by code the one used.
			Record r = Sql.load(null, "SELECT A.VENDEE_ID, A.VENDER_ID, A.VDE_WAREH_ID, B.PUC_TYPE, B.PU_BRDG_MODE, "
					+ "B.AC_REQD FROM PSC A LEFT OUTER JOIN PUC_TYPE B ON (A.PSC_TYPE = B.PSC_TYPE) WHERE A.PSC_NUM = :PSC_NUM "
					+ "ORDER BY B.PUC_TYPE", "PSC_NUM", pscNum).getRecord(0);
			// The privilege is checked after the claim, on the body's vender and vendee warehouse.
			privilege("ADD", n(r, "VENDER_ID"), n(r, "VDE_WAREH_ID"));
			BigDecimal vendeeId = n(r, "VENDEE_ID");
			// Numbering works as in add: the body number itself under
			// PS_DOCUMENT_UNIQUED_NUMBERED, else the vendee's PUC_NUM series.
			String pucNum = BoolStr.getBoolean(param("PS_DOCUMENT_UNIQUED_NUMBERED")) ? pscNum
					: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("PUC_NUM", vendeeId, 1);
			// Only the PUC row is inserted, since the body already holds lines and totals. An
			// empty bridge mode becomes D and an empty AC_REQD becomes F, as in add. Suspension,
			// cost binding and forwarding start at F, sales control at I.
			Sql.update("INSERT INTO PUC (UNIT_ID, PUC_NUM, PSC_NUM, PUC_TYPE, PU_BRDG_MODE, SUSPENDED, AC_REQD, AC_BND, "
					+ "SL_FWDD, SL_CTRL) VALUES (:UNIT_ID, :PUC_NUM, :PSC_NUM, :PUC_TYPE, :PU_BRDG_MODE, :F, :AC_REQD, :F, :F, :I)",
					"UNIT_ID", vendeeId, "PUC_NUM", pucNum, "PSC_NUM", pscNum, "PUC_TYPE", r.getField("PUC_TYPE").getString(),
					"PU_BRDG_MODE", s(r, "PU_BRDG_MODE").length() == 0 ? "D" : s(r, "PU_BRDG_MODE"), "AC_REQD",
					s(r, "AC_REQD").length() == 0 ? "F" : s(r, "AC_REQD"), "F", "F", "I", "I");
			result.value = new Object[] {vendeeId, pucNum};
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public String getPeerType() throws RemoteException {
		return "SLC";
	}

	/** The key of the vender's sales contract over the same body, or null. */
	public Object getPeerKey(Object key) throws RemoteException {
		try {
			// Any failure, a missing contract included, yields null.
			return peer().getKeyByInnerId(Sql.string("SELECT PSC_NUM FROM PUC A" + KEY, "UNIT_ID", unit(key), "PUC_NUM",
					num(key)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The key of the purchase contract over a body (PSC_NUM), or null. */
	public Object getKeyByInnerId(Object pscNum) throws RemoteException {
		try {
			// The first PUC row over the body, or null when there is none.
			RecordSet rs = Sql.load(null, "SELECT UNIT_ID, PUC_NUM FROM PUC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum);
			return rs.recordCount() == 0 ? null : new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(),
				rs.getRecord(0).getField("PUC_NUM").getString()};
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Links the contract to the sales contract (its body PSC_NUM) that sells its goods on to a start
	 * unit: the goods go there directly, so the contract leaves its receiving task.
	 */
	public boolean attach(Object key, Object pscNum, VariantHolder<String> message) {
		try {
			// The start unit and warehouse are the other body's vendee and vendee warehouse.
			Record end = Sql.load(null, "SELECT VENDEE_ID, VDE_WAREH_ID FROM PSC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM",
					pscNum).getRecord(0);
			Record r = row(unit(key), num(key));
			Sql.update("UPDATE PSC SET ST_PSC_NUM = :ST_PSC_NUM, ST_UNIT_ID = :ST_UNIT_ID, ST_WAREH_ID = :ST_WAREH_ID "
					+ "WHERE PSC_NUM = :PSC_NUM", "ST_PSC_NUM", pscNum, "ST_UNIT_ID", n(end, "VENDEE_ID"), "ST_WAREH_ID",
					n(end, "VDE_WAREH_ID"), "PSC_NUM", s(r, "PSC_NUM"));
			Sql.update("UPDATE PUC SET SL_FWDD = :T WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM", "T", "T", "UNIT_ID",
					unit(key), "PUC_NUM", num(key));
			// r was read before the update. An effective contract that is not intermediate and has
			// no IMPL_BY_INS loses its task.
			if (s(r, "PROGRESS").equals("CK") && !itmd(r) && !b(r, "IMPL_BY_INS")) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Undoes attach: the contract receives its goods itself again. */
	public boolean detach(Object key, VariantHolder<String> message) {
		try {
			Record r = row(unit(key), num(key));
			// ST_UNIT_ID and ST_WAREH_ID stay, so forward can still find a start unit.
			Sql.update("UPDATE PSC SET ST_PSC_NUM = NULL WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", s(r, "PSC_NUM"));
			Sql.update("UPDATE PUC SET SL_FWDD = :F WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM", "F", "F", "UNIT_ID",
					unit(key), "PUC_NUM", num(key));
			// Read again so that receives sees ST_PSC_NUM cleared.
			r = row(unit(key), num(key));
			if (s(r, "PROGRESS").equals("CK") && receives(r) && open(body(r), "RCV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * The vender checked (key: PSC_NUM). If the vendee has not, the contract checks itself when
	 * PUC_AUTO_CHK, else the vendee is told; if both have, the contract takes effect.
	 */
	public boolean venderChecked(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			Object key = key(r);
			// Progress is read after the vender's side changed the shared body. RK means only the
			// vender has checked; CK means both have.
			if (s(r, "PROGRESS").equals("RK")) {
				if (b(r, "PUC_AUTO_CHK")) {
					call(m -> check(key, null, m));
				} else {
					broadcast("PURCHASE_CONTRACT_VENDER_CHECKED", r);
				}
			} else if (s(r, "PROGRESS").equals("CK")) {
				effective(key, r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * The vender took back its check: an effective contract (now EK) gives its supply back, an automatic
	 * check goes too, the contract leaves its receiving task.
	 */
	public boolean venderUnchecked(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			// Supply is given back first, while the row still shows EK. An automatic check is then
			// undone by uncheck, which handles the task itself.
			if (!itmd(r) && s(r, "PROGRESS").equals("EK")) {
				supply(r, false);
			}
			if (b(r, "PUC_AUTO_CHK") && s(r, "PROGRESS").equals("EK")) {
				call(m -> uncheck(key(r), null, m));
			} else if (!itmd(r) && receives(r)) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vender placed an order under the contract: receipts follow the orders, the contract leaves its task. */
	public boolean venderAdmeasured(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (s(r, "PROGRESS").equals("CK") && receives(r)) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vender's order went: with no order left the contract receives by its own task again. */
	public boolean venderReverseAdmeasured(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			// With no order left, the task returns for what is still open.
			if (s(r, "PROGRESS").equals("CK") && receives(r) && z(n(r, "TASKS_IN_ADM")).signum() == 0
					&& open(body(r), "RCV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vender delivered (key: PSC_NUM): the receiving task carries what is delivered and not received yet. */
	public boolean venderDelivered(Object pscNum, Object data, VariantHolder<String> message) {
		// Both delivery callbacks only refresh the task; the delivered data is not read here.
		return refresh(pscNum, message);
	}

	/** The vender took back a delivery: the receiving task follows. */
	public boolean venderReverseDelivered(Object pscNum, Object data, VariantHolder<String> message) {
		return refresh(pscNum, message);
	}

	private boolean refresh(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			// A task is registered only with no order under way, and only for a
			// multi-implementation contract or a single one whose goods are delivered (DD).
			if (!b(r, "CANCELLED") && !itmd(r) && receives(r) && z(n(r, "TASKS_IN_ADM")).signum() == 0
					&& (b(r, "MULTI_IMPL") || s(r, "PROGRESS").equals("DD"))) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vender closed the shared body: the contract leaves its receiving task. */
	public boolean venderClosed(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (!itmd(r) && receives(r)) {
				deregisterTask(r);
			}
			broadcast("PURCHASE_CONTRACT_CLOSED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vender reopened the body: what is left to receive gets its task back. */
	public boolean venderReused(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (!itmd(r) && receives(r) && open(body(r), "RCV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public boolean venderRenewed(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "PURCHASE_CONTRACT_VENDER_RENEWED", message);
	}

	public boolean venderReverseRenewed(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "PURCHASE_CONTRACT_VENDER_RENEWAL_REVERSED", message);
	}

	public boolean venderForwarded(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "PURCHASE_CONTRACT_VENDER_FORWARDED", message);
	}

	public boolean venderReverseForwarded(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "PURCHASE_CONTRACT_VENDER_FORWARDING_REVERSED", message);
	}

	/** The vender abolished the shared body: the contract leaves its receiving task and the vendee is told. */
	public boolean venderAbolished(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (!itmd(r) && receives(r)) {
				deregisterTask(r);
			}
			// Supply is given back only if the contract was effective.
			if (!itmd(r) && s(r, "PROGRESS").equals("CK")) {
				supply(r, false);
			}
			broadcast("PURCHASE_CONTRACT_ABOLISHED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Tells the vendee of something the vender did to the shared body. */
	private boolean note(Object pscNum, String msgId, VariantHolder<String> message) {
		try {
			// note only informs the vendee; progress, task and supply stay as they are.
			broadcast(msgId, byBody(pscNum));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== receipt

	/**
	 * A receipt of the contract starts: a single contract is receiving (RG; from DD when the vender
	 * delivers with its sales contract, else from CK) and leaves its task.
	 */
	public boolean startReceive(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_START_RECEIVE");
			boolean multi = b(r, "MULTI_IMPL");
			// Adds 1 to TASKS_IN_RCV. A single contract goes from where it waits (DD or CK) to RG;
			// a multi-implementation one stays at CK.
			tasks(body(r), "MSG_DOC_CAN_NOT_START_RECEIVE", "TASKS_IN_RCV", 1, multi ? "CK" : "RG", waiting(r));
			// A plain contract tied to an intermediate body starts the receipt there too.
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				call(m -> startReceive(itmdKey, m));
			}
			// A single contract drops its task while receiving; a multi-implementation one keeps
			// it for the rest.
			if (!itmd(r) && !multi && receives(r)) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** A receipt started on the contract was dropped: startReceive undone. */
	public boolean stopReceive(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_STOP_RECEIVE");
			boolean multi = b(r, "MULTI_IMPL");
			// The exact reverse: subtracts 1 from TASKS_IN_RCV and goes back from RG to where the
			// contract waits.
			tasks(body(r), "MSG_DOC_CAN_NOT_STOP_RECEIVE", "TASKS_IN_RCV", -1, waiting(r), multi ? "CK" : "RG");
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				call(m -> stopReceive(itmdKey, m));
			}
			if (!itmd(r) && !multi && receives(r)) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Where a contract waits for its goods: a single one whose vender delivers by sales contract once delivered (DD). */
	private static String waiting(Record r) {
		// Example: a single contract with SLC_GEN T waits at DD. A multi-implementation contract,
		// or one without a sales contract, waits at CK.
		return !b(r, "MULTI_IMPL") && b(r, "SLC_GEN") ? "DD" : "CK";
	}

	/**
	 * Books a receipt: data is {products (PROD_ID, QTY, VAL, TAX[, MKV]), box lines (PROD_CLS_ID,
	 * COLOR_ID, EDITION, EGN_STR, QTY boxes)}. The received quantities add to the lines (products the
	 * contract lacks only when it allows splitting), over-receipt beyond EXBL_RATE is refused; a
	 * single contract is received (RG to RD). Without a sales contract on the vender's side the goods
	 * count as delivered too; otherwise the vender's side is told.
	 */
	public boolean receive(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_RECEIVE");
			// single means neither multi-implementation nor holding an executive body.
			boolean single = !b(r, "MULTI_IMPL") && s(r, "EXEC_PSC_NUM").length() == 0;
			// Subtracts 1 from TASKS_IN_RCV; a single contract goes from RG to RD, others stay at
			// CK.
			tasks(body(r), "MSG_DOC_CAN_NOT_RECEIVE", "TASKS_IN_RCV", -1, single ? "RD" : "CK", single ? "RG" : "CK");
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "RCV", BigDecimal.ONE);
			// The over-receipt check runs after booking, on the new received amounts, and only
			// when splitting is off.
			if (!b(r, "SPL_ENABLED")) {
				exceeded(body(r), "RCV", (RecordSet[]) data);
			}
			// supplyReceived reads the amounts after booking. Example: QTY 10 with 8 received
			// gives the supply 8 - 10 = -2, so it holds 8.
			if (single && !itmd(r)) {
				supplyReceived(r, BigDecimal.ONE);
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeReceived(s(r, "PSC_NUM"), data, m));
			} else {
				mirror(body(r), "RCV", "DELIV");
			}
			// A multi-implementation contract keeps a task while something is open and loses it
			// once everything is received.
			if (!itmd(r) && !single && receives(r)) {
				if (open(body(r), "RCV")) {
					registerTask(r, Boolean.FALSE);
				} else {
					deregisterTask(r);
				}
			}
			// The intermediate contract books the same receipt under its own unit.
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				asUnit(unit(itmdKey), m -> receive(itmdKey, data, m));
			}
			broadcast("PURCHASE_CONTRACT_RECEIVED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes back a receipt booked by receive (same data): a received single contract is receiving again. */
	public boolean reverseReceive(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_REVERSE_RECEIVE");
			boolean single = !b(r, "MULTI_IMPL") && s(r, "EXEC_PSC_NUM").length() == 0;
			tasks(body(r), "MSG_DOC_CAN_NOT_REVERSE_RECEIVE", "TASKS_IN_RCV", 1, single ? "RG" : "CK", single ? "RD" : "CK");
			// Supply is taken back before the receipt is unbooked, while RCV_QTY still holds it.
			// With QTY 10 and 8 received, (8 - 10) × -1 = +2 undoes the -2 that receive added.
			if (single && !itmd(r)) {
				supplyReceived(r, BigDecimal.ONE.negate());
			}
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "RCV", BigDecimal.ONE.negate());
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeReverseReceived(s(r, "PSC_NUM"), data, m));
			} else {
				mirror(body(r), "RCV", "DELIV");
			}
			if (!itmd(r) && !single && receives(r)) {
				registerTask(r, Boolean.FALSE);
			}
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				asUnit(unit(itmdKey), m -> reverseReceive(itmdKey, data, m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * After the receipt note is done: with PSC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED a
	 * multi-implementation contract that has received everything and has nothing under way closes.
	 */
	public boolean postReceive(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = row(unit(key), num(key));
			// Closes through close, so its privilege and checks still apply. Progress and counters
			// are read fresh because the receipt changed them.
			if (BoolStr.getBoolean(param("PSC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED")) && b(r, "MULTI_IMPL")
					&& s(r, "PROGRESS").equals("CK") && !busy(r) && !open(body(r), "RCV")) {
				call(m -> close(key, null, m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** After a receipt was taken back: a contract postReceive closed opens again. */
	public boolean postReverseReceive(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = row(unit(key), num(key));
			// While the parameter is on, any closed contract with something still open reopens,
			// whoever closed it.
			if (s(r, "PROGRESS").equals("CL") && open(body(r), "RCV")
					&& BoolStr.getBoolean(param("PSC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED"))) {
				call(m -> reuse(key, null, m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Stops waiting for the rest of the goods: the contract counts as received (RD) with nothing
	 * under way, and leaves its receiving task.
	 */
	public boolean completeReceive(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE");
			privilege("CLOSE", r);
			// Requires an effective contract with nothing under way. move takes it from where it
			// waits to RD.
			if (busy(r) || !b(r, "EFFECTIVE")) {
				throw refusal("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_COMPLETE_RECEIVE", "RD", null, waiting(r));
			if (!itmd(r)) {
				// The supply becomes what was received, as after a single receipt.
				supplyReceived(r, BigDecimal.ONE);
			}
			if (!itmd(r) && receives(r)) {
				deregisterTask(r);
			}
			finish("RECEIVING_COMPLETED", "CLOSE", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Waits for the rest of the goods again after completeReceive. */
	public boolean restartReceive(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_RESTART_RECEIVE");
			privilege("REUSE", r);
			// Back from RD to where the contract waits; the received-minus-contracted supply is
			// reversed.
			move(body(r), "MSG_DOC_CAN_NOT_RESTART_RECEIVE", waiting(r), null, "RD");
			if (!itmd(r)) {
				supplyReceived(r, BigDecimal.ONE.negate());
			}
			if (!itmd(r) && receives(r) && open(body(r), "RCV")) {
				registerTask(r, Boolean.FALSE);
			}
			audit("REUSE", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Purchase returns delivered against the contract (key: PSC_NUM; data: products, box lines) count as RP. */
	public boolean returnDeliver(Object pscNum, Object data, VariantHolder<String> message) {
		return returned(pscNum, data, BigDecimal.ONE, message);
	}

	public boolean reverseReturnDeliver(Object pscNum, Object data, VariantHolder<String> message) {
		return returned(pscNum, data, BigDecimal.ONE.negate(), message);
	}

	private boolean returned(Object pscNum, Object data, BigDecimal sign, VariantHolder<String> message) {
		try {
			// Returns are booked by body number with no lock and no progress change, so they also
			// reach suspended contracts.
			Object key = getKeyByInnerId(pscNum);
			Record r = row(unit(key), num(key));
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "RP", sign);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== orders under the contract

	/** An order starts drawing on the effective contract (TASKS_IN_ADM + 1); the vender's side is told. */
	public boolean startAdmeasure(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_START_ACTION");
			// Adds 1 to TASKS_IN_ADM, only at CK, which also stays the progress. Orders now carry
			// the receipts, so the task is dropped.
			tasks(body(r), "MSG_DOC_CAN_NOT_START_ACTION", "TASKS_IN_ADM", 1, "CK", "CK");
			if (receives(r)) {
				deregisterTask(r);
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeAdmeasured(s(r, "PSC_NUM"), m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** An order under the contract went (TASKS_IN_ADM - 1); with none left the contract receives by its own task again. */
	public boolean stopAdmeasure(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_STOP_ACTION");
			// The guard keeps the counter from going below zero: at 0 no row updates and the call
			// is refused.
			if (Sql.update("UPDATE PSC SET TASKS_IN_ADM = TASKS_IN_ADM - 1 WHERE PSC_NUM = :PSC_NUM AND TASKS_IN_ADM > 0",
					"PSC_NUM", s(r, "PSC_NUM")) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_STOP_ACTION", num(key));
			}
			r = row(unit(key), num(key));
			// r is reassigned above, so the lambda needs this effectively final copy.
			Record fresh = r;
			if (s(r, "PROGRESS").equals("CK") && receives(r) && z(n(r, "TASKS_IN_ADM")).signum() == 0
					&& open(body(r), "RCV")) {
				registerTask(r, Boolean.FALSE);
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeReverseAdmeasured(s(fresh, "PSC_NUM"), m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The quantities of a checked order (products, box lines) are put on the contract (ADM); beyond it only with SPL_ENABLED. */
	public boolean admeasure(Object key, Object data, VariantHolder<String> message) {
		return allocate(key, data, BigDecimal.ONE, true, message);
	}

	/** Takes back what admeasure put on the contract. */
	public boolean reverseAdmeasure(Object key, Object data, VariantHolder<String> message) {
		return allocate(key, data, BigDecimal.ONE.negate(), false, message);
	}

	/**
	 * The order finished: the part of it that was not carried out (data) leaves the contract's
	 * allocation; with journal, what the contract has left to receive gets its task back.
	 */
	public boolean postAdmeasure(Object key, Object data, boolean journal, VariantHolder<String> message) {
		// Reuses the reversal, then with journal gives back the task for what is still open.
		if (!allocate(key, data, BigDecimal.ONE.negate(), false, message)) {
			return false;
		}
		try {
			Record r = row(unit(key), num(key));
			if (journal && s(r, "PROGRESS").equals("CK") && receives(r) && open(body(r), "RCV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * A reversal is never limited, so taking back never checks over-allocation. Cancelled
	 * contracts take no allocation in either direction.
	 */
	private boolean allocate(Object key, Object data, BigDecimal sign, boolean limited, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			if (b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			RecordSet[] sets = (RecordSet[]) data;
			admeasured(body(r), sets, sign);
			if (limited && !b(r, "SPL_ENABLED")) {
				exceeded(body(r), "ADM", sets);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== renewal and forwarding

	/** Marks an effective contract renewed (RENEWED T); the vender's side is told. */
	public boolean renew(Object key, Object extra, VariantHolder<String> message) {
		return renewal(key, true, message);
	}

	public boolean reverseRenew(Object key, Object extra, VariantHolder<String> message) {
		return renewal(key, false, message);
	}

	private boolean renewal(Object key, boolean renew, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			// A null RENEWED counts as F, so renewing such a contract matches FROM F. Renewing
			// twice updates nothing and is refused.
			if (!s(r, "PROGRESS").equals("CK") || Sql.update("UPDATE PSC SET RENEWED = :TO WHERE PSC_NUM = :PSC_NUM AND "
					+ "COALESCE(RENEWED, :F) = :FROM", "TO", BoolStr.getString(renew), "F", "F", "FROM",
					BoolStr.getString(!renew), "PSC_NUM", s(r, "PSC_NUM")) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> renew ? peer().vendeeRenewed(s(r, "PSC_NUM"), m)
						: peer().vendeeReverseRenewed(s(r, "PSC_NUM"), m));
			}
			audit(renew ? "RENEW" : "REVERSE_RENEW", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Forwards an effective contract to its start unit: a sales contract to ST_UNIT_ID (its warehouse
	 * ST_WAREH_ID) delivering from the contract's vendee warehouse is generated and checked
	 * (generateSlc). extra may hold further generateSlc options.
	 */
	public boolean forward(Object key, Object extra, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			if (n(r, "ST_UNIT_ID") == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			HashMap<String, Object> options = new HashMap<String, Object>();
			// Extra options are copied first, with string keys, so the start unit, its warehouse
			// and the source warehouse set next win over any extras. PROGRESS keeps an extra value
			// and otherwise defaults to CK.
			if (extra instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) extra).entrySet()) {
					options.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
			options.put("VENDEE_ID", n(r, "ST_UNIT_ID"));
			options.put("VDE_WAREH_ID", n(r, "ST_WAREH_ID"));
			options.put("VDR_WAREH_ID", n(r, "VDE_WAREH_ID"));
			options.putIfAbsent("PROGRESS", "CK");
			// generateSlc links this contract to the new sales contract through attach, which also
			// drops the receiving task.
			call(m -> generateSlc(key, options, new VariantHolder<Object>(), m));
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeForwarded(s(r, "PSC_NUM"), m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Undoes forward: the forwarded sales contract (nothing delivered on it yet) is abolished, the contract detached. */
	public boolean reverseForward(Object key, Object extra, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			// The forwarded sales contract is found through ST_PSC_NUM; without one there is
			// nothing to reverse.
			Object slcKey = s(r, "ST_PSC_NUM").length() == 0 ? null : peer().getKeyByInnerId(s(r, "ST_PSC_NUM"));
			if (slcKey == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			SalesContractHome slc = peer();
			// The sales contract is abolished, running as its own unit, before this contract is
			// detached and gets its task back.
			asUnit(unit(slcKey), m -> slc.abolish(slcKey, null, m));
			call(m -> detach(key, m));
			if (b(r, "SLC_GEN")) {
				asUnit(n(r, "VENDER_ID"), m -> peer().vendeeReverseForwarded(s(r, "PSC_NUM"), m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== memo account (rewards)

	/** Books reward money the contract's receipts earned (TTL_RCV_RWD + amount). */
	public boolean registerMemoAccount(Object key, BigDecimal amount, BigDecimal reserved, VariantHolder<String> message) {
		return reward(key, amount, message);
	}

	public boolean deregisterMemoAccount(Object key, BigDecimal amount, BigDecimal reserved, VariantHolder<String> message) {
		return reward(key, amount.negate(), message);
	}

	private boolean reward(Object key, BigDecimal amount, VariantHolder<String> message) {
		try {
			// A null TTL_RCV_RWD counts as 0, and deregistering adds the negated amount. No row
			// updated means the contract does not exist.
			if (Sql.update("UPDATE PSC SET TTL_RCV_RWD = COALESCE(TTL_RCV_RWD, 0) + :AMOUNT WHERE PSC_NUM = (SELECT "
					+ "PSC_NUM FROM PUC WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM)", "AMOUNT", amount, "UNIT_ID", unit(key),
					"PUC_NUM", num(key)) == 0) {
				throw refusal("MSG_DOC_DOES_NOT_EXIST", num(key));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== to do

	/**
	 * Counts the owner's (param[1]) contracts waiting for todoType's action (…_TO_CONFIRM: pending,
	 * …_TO_CHECK: confirmed or checked by the vender, …_TO_CLOSE: effective multi-implementation),
	 * of the given venders when ids is not null; filter gets the condition that lists them.
	 */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			ConditionTree tree = todo(todoType, "VENDER_ID", ids);
			// param[1] is the owner. The condition tree counts over HEAD and is marshalled to a
			// UTF-8 string for filter.
			count.value = count(HEAD, "X.UNIT_ID = :UNIT_ID", tree, "UNIT_ID", ((Object[]) param)[1]);
			filter.value = new String(tree.marshal(), java.nio.charset.StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== helpers

	/**
	 * Receiving tasks: a task-giving contract receives by itself, not by orders or through another unit;
	 * a contract adjusting another (BASE_PSC_NUM) receives nothing itself: the contract it adjusts carries its lines.
	 */
	private static boolean receives(Record r) {
		// Any one condition failing means the contract's receiving task is neither registered nor
		// dropped by the methods that test this.
		return !itmd(r) && !b(r, "IMPL_BY_INS") && s(r, "ST_PSC_NUM").length() == 0 && !s(r, "SRC_DOC_TYPE").equals("RGO")
				&& s(r, "BASE_PSC_NUM").length() == 0;
	}

	/** An intermediate contract (between the vender's and the vendee's own) receives nothing itself. */
	static boolean itmd(Record r) {
		return b(r, "IS_SL_ITMD") || b(r, "IS_PU_ITMD");
	}

	/** Deliveries, receipts or orders are under way. */
	static boolean busy(Record r) {
		// Null counters count as zero.
		return z(n(r, "TASKS_IN_RCV")).signum() != 0 || z(n(r, "TASKS_IN_DELIV")).signum() != 0
				|| z(n(r, "TASKS_IN_ADM")).signum() != 0;
	}

	/** The unit that receives: the owner of the vendee warehouse, else the contract's unit. */
	private static BigDecimal taskUnit(Record r) throws Exception {
		// A warehouse that another unit owns makes that unit the task's unit.
		BigDecimal owner = Sql.number("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID", n(r, "VDE_WAREH_ID"));
		return owner == null ? n(r, "UNIT_ID") : owner;
	}

	/**
	 * Registers (or refreshes) the contract's receiving task for what is left to receive: of what
	 * is ordered, or of what is delivered when the vender delivers by its sales contract.
	 */
	private static void registerTask(Record r, Boolean autoExec) throws Exception {
		// What is expected: the delivered amounts when the vender delivers by sales contract, else
		// the contracted totals. replace turns COALESCE(TTL_DELIV_QTY, 0) into
		// COALESCE(TTL_DELIV_VAL, 0) and TTL_QTY into TTL_VAL. Example: TTL_QTY 100 with
		// TTL_RCV_QTY 40 gives a task of 60.
		String expected = b(r, "SLC_GEN") ? "COALESCE(TTL_DELIV_QTY, 0)" : "TTL_QTY";
		Record left = Sql.load(null, "SELECT " + expected + " - COALESCE(TTL_RCV_QTY, 0) AS QTY, " + expected.replace("QTY",
				"VAL") + " - COALESCE(TTL_RCV_VAL, 0) AS VAL FROM PSC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", s(r, "PSC_NUM"))
				.getRecord(0);
		HashMap<String, Object> task = new HashMap<String, Object>();
		task.put("WAREH_ID", n(r, "VDE_WAREH_ID"));
		task.put("TASK_DOC_DATE", r.getField("DOC_DATE").getDate());
		task.put("RCV_MODE", b(r, "IS_CMS") ? "CDPU" : "PURC");
		task.put("DELIV_UNIT_ID", n(r, "VENDER_ID"));
		task.put("DELIV_WAREH_ID", n(r, "VDR_WAREH_ID"));
		task.put("MULTI_IMPL", s(r, "MULTI_IMPL"));
		task.put("TTL_QTY", n(left, "QTY"));
		task.put("TTL_VAL", n(left, "VAL"));
		// AUTO_EXEC is sent only when given: effective passes null, and every other caller passes
		// FALSE.
		if (autoExec != null) {
			task.put("AUTO_EXEC", BoolStr.getString(autoExec));
		}
		task.put("REMARKS", s(r, "REMARKS"));
		GoodsReceivingTaskHome tasks = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
		BigDecimal unit = taskUnit(r);
		call(m -> tasks.register(unit, "PUC", n(r, "UNIT_ID"), s(r, "PUC_NUM"), task, m));
	}

	/**
	 * Registers (or deregisters) the contract's lines as the unit's supply, as boxes when BXI_ENABLED.
	 * A contract adjusting another (BASE_PSC_NUM, the batch adjust) holds the changes of its lines:
	 * they go into (and leave) the supply and the lines of the contract it adjusts.
	 */
	private static void supply(Record r, boolean register) throws Exception {
		BigDecimal unitId = n(r, "UNIT_ID");
		boolean adjusts = s(r, "BASE_PSC_NUM").length() > 0;
		// An adjusting contract books under the PUC number of the contract it adjusts, found by
		// the owner and BASE_PSC_NUM.
		String pucNum = adjusts ? Sql.string("SELECT PUC_NUM FROM PUC WHERE UNIT_ID = :UNIT_ID AND PSC_NUM = :PSC_NUM",
				"UNIT_ID", unitId, "PSC_NUM", s(r, "BASE_PSC_NUM")) : s(r, "PUC_NUM");
		BigDecimal sign = register ? BigDecimal.ONE : BigDecimal.ONE.negate();
		if (adjusts) {
			// The adjusted base then refreshes or drops its own task according to what is left
			// open.
			adjusted(body(pucNum, s(r, "BASE_PSC_NUM")), s(r, "PSC_NUM"), sign);
			Record base = row(unitId, pucNum);
			if (receives(base) && !b(base, "SLC_GEN") && s(base, "PROGRESS").equals("CK")) {
				if (open(body(base), "RCV")) {
					registerTask(base, Boolean.FALSE);
				} else {
					deregisterTask(base);
				}
			}
		}
		if (b(r, "BXI_ENABLED")) {
			SupplyBxiHome home = WaiterFactory.getWaiter(SupplyBxiHome.class);
			// An adjusting contract never deregisters. On removal it registers its lines with sign
			// -1, cancelling its share in the base contract's supply without dropping the base's
			// own entries. Example: an adjustment of +5 registers 5, and removal registers 5 × -1
			// = -5.
			RecordSet rs = register || adjusts ? Sql.load(null, "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, "
					+ "BOX * :SIGN AS QTY FROM PSC_BXI WHERE PSC_NUM = :PSC_NUM", "SIGN", sign, "PSC_NUM", s(r, "PSC_NUM")) : null;
			call(m -> register || adjusts ? home.register(unitId, "PUC", pucNum, rs, m) : home.deregister(unitId, "PUC", pucNum, m));
		} else {
			SupplyHome home = WaiterFactory.getWaiter(SupplyHome.class);
			RecordSet rs = register || adjusts ? Sql.load(null, "SELECT PROD_ID, QTY * :SIGN AS QTY FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM",
					"SIGN", sign, "PSC_NUM", s(r, "PSC_NUM")) : null;
			call(m -> register || adjusts ? home.register(unitId, "PUC", pucNum, rs, m) : home.deregister(unitId, "PUC", pucNum, m));
		}
	}

	/**
	 * A receipt done (sign 1) or taken back (-1): registers the lines' received-minus-contracted
	 * differences as supply, so that the supply of a received contract is what it received.
	 */
	private static void supplyReceived(Record r, BigDecimal sign) throws Exception {
		BigDecimal unitId = n(r, "UNIT_ID");
		String pucNum = s(r, "PUC_NUM");
		if (b(r, "BXI_ENABLED")) {
			SupplyBxiHome home = WaiterFactory.getWaiter(SupplyBxiHome.class);
			// Only lines whose received amount differs from the contracted one are taken; a null
			// received amount counts as 0.
			RecordSet rs = Sql.load(null, "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, "
					+ "(COALESCE(RCV_BOX, 0) - BOX) * :SIGN AS QTY FROM PSC_BXI WHERE PSC_NUM = :PSC_NUM "
					+ "AND COALESCE(RCV_BOX, 0) <> BOX", "SIGN", sign, "PSC_NUM", s(r, "PSC_NUM"));
			call(m -> home.register(unitId, "PUC", pucNum, rs, m));
		} else {
			SupplyHome home = WaiterFactory.getWaiter(SupplyHome.class);
			RecordSet rs = Sql.load(null, "SELECT PROD_ID, (COALESCE(RCV_QTY, 0) - QTY) * :SIGN AS QTY FROM PSC_DTL "
					+ "WHERE PSC_NUM = :PSC_NUM AND COALESCE(RCV_QTY, 0) <> QTY", "SIGN", sign, "PSC_NUM", s(r, "PSC_NUM"));
			call(m -> home.register(unitId, "PUC", pucNum, rs, m));
		}
	}

	private static void deregisterTask(Record r) throws Exception {
		GoodsReceivingTaskHome tasks = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
		BigDecimal unit = taskUnit(r);
		call(m -> tasks.deregister(unit, "PUC", n(r, "UNIT_ID"), s(r, "PUC_NUM"), m));
	}

	/** Locks the contract (refused with sentence when missing or suspended) and gives its header. */
	private static Record lock(Object key, String sentence) throws Exception {
		// The no-op update refuses a missing or suspended contract and touches the PUC row, so
		// concurrent progress calls on it wait. The header is then read fresh.
		if (Sql.update("UPDATE PUC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUC_NUM = :PUC_NUM AND "
				+ "SUSPENDED = :F", "UNIT_ID", unit(key), "PUC_NUM", num(key), "F", "F") == 0) {
			throw refusal(sentence, num(key));
		}
		return row(unit(key), num(key));
	}

	/** The contract's PUC and PSC columns. */
	private static Record row(BigDecimal unitId, String pucNum) throws Exception {
		RecordSet rs = Sql.load(null, "SELECT A.UNIT_ID, A.PUC_NUM, A.PUC_TYPE, A.PU_BRDG_MODE, A.SL_CTRL, A.SL_FWDD, "
				+ "A.SUSPENDED, B.* FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)" + KEY, "UNIT_ID", unitId,
				"PUC_NUM", pucNum);
		// A missing contract is refused with the document-missing sentence.
		if (rs.recordCount() == 0) {
			throw refusal("MSG_DOC_DOES_NOT_EXIST", pucNum);
		}
		return rs.getRecord(0);
	}

	/** The purchase contract over a body. */
	private static Record byBody(Object pscNum) throws Exception {
		// Finds the first PUC row over the body, then reads it like any keyed contract.
		RecordSet rs = Sql.load(null, "SELECT UNIT_ID, PUC_NUM FROM PUC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum);
		if (rs.recordCount() == 0) {
			throw new IllogicException(text("MSG_DOC_DOES_NOT_EXIST", "PSC", String.valueOf(pscNum)));
		}
		return row(rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("PUC_NUM").getString());
	}

	private static Object key(Record r) {
		return new Object[] {n(r, "UNIT_ID"), s(r, "PUC_NUM")};
	}

	private static void operatorUpdate(String pscNum) throws Exception {
		Sql.update("UPDATE PSC SET OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE PSC_NUM = :PSC_NUM", "OPR_ID",
				Sql.topic("USER_ID"), "OP_TIME", now(), "PSC_NUM", pscNum);
	}

	/**
	 * The user must hold the privilege PURCHASE_CONTRACT_action for the contract's vender, its vendee
	 * warehouse, both or either, as PURCHASE_DATA_PRIVILEGE_FIELD says.
	 */
	private static void privilege(String action, Record r) throws Exception {
		privilege(action, n(r, "VENDER_ID"), n(r, "VDE_WAREH_ID"));
	}

	private static void privilege(String action, BigDecimal venderId, BigDecimal warehId) throws Exception {
		validate("PURCHASE_CONTRACT_" + action, "PURCHASE_DATA_PRIVILEGE_FIELD", "VENDER", venderId, "WAREHOUSE", warehId);
	}

	/** The contract's body and lines (PSC) as the shared bookkeeping sees them. */
	private static Body body(Record r) {
		return body(s(r, "PUC_NUM"), s(r, "PSC_NUM"));
	}

	private static Body body(String pucNum, String pscNum) {
		return new Body("PSC", "PSC_DTL", "PSC_BXI", "PUC", pucNum, "PSC_NUM", pscNum);
	}

	private static SalesContractHome peer() {
		return WaiterFactory.getWaiter(SalesContractHome.class);
	}

	/** Tells the subscribers of PURCHASE_CONTRACT_event and writes the audit PURCHASE_CONTRACT_action. */
	private static void finish(String event, String action, Record r) throws Exception {
		broadcast("PURCHASE_CONTRACT_" + event, r);
		audit(action, s(r, "PUC_NUM"));
	}

	private static void broadcast(String msgId, Record r) throws Exception {
		// Sent for the owner and the vender, with a UNIT_ID=…;PUC_NUM=… parameter string.
		PsDocSupport.broadcast(msgId, n(r, "UNIT_ID"), n(r, "VENDER_ID"), s(r, "PUC_NUM"), "UNIT_ID=" + n(r, "UNIT_ID")
				+ ";PUC_NUM=" + s(r, "PUC_NUM"));
	}

	private static void audit(String action, String pucNum) throws Exception {
		PsDocSupport.audit("PURCHASE_CONTRACT_" + action, pucNum);
	}

	private boolean reload(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws Exception {
		// A null result means the caller wants no data back, so this answers true without reading.
		return result == null || get(key, result, message);
	}

	/**
	 * Every refusal names the document as PUC, with its number.
	 */
	static IllogicException refusal(String sentence, String num) {
		return new IllogicException(text(sentence, "PUC", num));
	}
}
