package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.partner.order.homeintf.PsContractHome;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Body;
import com.jalratro.crosslink.partner.order.waiter.PsDocSupport.Prices;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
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
 * Sales contracts (SLC): the vender's side of a purchase-sales contract. The body of the contract
 * (parties, warehouses, terms, totals, progress) is the PSC row it shares with the vendee's
 * purchase contract (PUC); its lines are PSC_DTL (products) and PSC_BXI (box lines), its
 * application fees SLC_AF. Keys are {UNIT_ID, SLC_NUM}; the record sets are [0] the header,
 * [1] the products, [2] the box lines and [3] the application fees. Follows
 * SalesReturnContractWaiter (SRC over RTC); progress codes are PscProgress.
 */
public class SalesContractWaiter implements SalesContractHome {
	private static final ResourceBundle RES = ResourceBundle.getBundle(
			SalesContractWaiter.class.getPackage().getName() + ".Res");

	/** Header: SLC over its PSC, with the codes and names of the units, warehouses and people it names. */
	static final String HEAD = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLC_NUM, A.SLC_TYPE, "
			+ "T.DESCRIPTION AS SLC_TYPE_DESC, A.SL_BRDG_MODE, A.PU_CTRL, A.PU_FWDD, A.AF_REQD, A.AF_BND, "
			+ "A.AF_BNDR_ID, A.AF_BND_TIME, A.CHKR_ID, A.CHK_TIME, A.SUSPENDED, A.BASE_SLC_NUM, B.*, V.PSA_CTLR, "
			+ "Q.PROD_CAT_NAME" + names(new String[][] {{"VENDEE", "B.VENDEE_ID", "B.VENDER_ID"},
				{"VDE_WAREH", "B.VDE_WAREH_ID", "B.VENDEE_ID"}, {"VDR_WAREH", "B.VDR_WAREH_ID", "B.VENDER_ID"},
				{"ST_UNIT", "B.ST_UNIT_ID", "B.VENDEE_ID"}, {"ST_WAREH", "B.ST_WAREH_ID", "B.ST_UNIT_ID"},
				{"END_UNIT", "B.END_UNIT_ID", "B.VENDER_ID"}, {"END_WAREH", "B.END_WAREH_ID", "B.END_UNIT_ID"},
				{"TRAN_UNIT", "B.TRAN_UNIT_ID", "B.VENDER_ID"}, {"VDE_FSCL_UNIT", "B.VDE_FSCL_UNIT_ID", "B.VENDER_ID"},
				{"VDR_FSCL_UNIT", "B.VDR_FSCL_UNIT_ID", "B.VENDER_ID"}}, new String[][] {{"OPR", "B.OPR_ID"},
				{"CHKR", "A.CHKR_ID"}, {"AF_BNDR", "A.AF_BNDR_ID"}}, "A.UNIT_ID",
				"SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID) "
				+ "LEFT OUTER JOIN SLC_TYPE T ON (A.SLC_TYPE = T.SLC_TYPE) "
				+ "LEFT OUTER JOIN VENDEE V ON (B.VENDER_ID = V.OWNER_ID AND B.VENDEE_ID = V.VENDEE_ID) "
				+ "LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)");
	static final String DTL = pscLines("SLC"), BXI = pscBoxes("SLC");
	/** Application fees per product class. */
	static final String AF = "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.APP_FEE FROM SLC A "
			+ "INNER JOIN SLC_AF B ON (A.UNIT_ID = B.UNIT_ID AND A.SLC_NUM = B.SLC_NUM) "
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";
	private static final String[] SETS = {HEAD, DTL, BXI, AF};
	private static final String KEY = " WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM";

	// ======================================================================== reading

	public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> message) throws RemoteException {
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
			BigDecimal unitId = unit(key);
			String slcNum = num(key);
			boolean found;
			if (holder == null) {
				found = Sql.value("SELECT A.PSC_NUM FROM SLC A" + KEY, "UNIT_ID", unitId, "SLC_NUM", slcNum) != null;
			} else {
				RecordSet[] sets = sets(holder, SETS.length);
				for (int i = 0; i < SETS.length && i < sets.length; i++) {
					if (sets[i] != null) {
						Sql.load(sets[i], SETS[i] + KEY + (i == 1 || i == 2 ? " ORDER BY B.LINE_NUM" : ""), "UNIT_ID",
								unitId, "SLC_NUM", slcNum);
					}
				}
				found = sets[0] != null ? sets[0].recordCount() > 0
						: Sql.value("SELECT A.PSC_NUM FROM SLC A" + KEY, "UNIT_ID", unitId, "SLC_NUM", slcNum) != null;
			}
			if (!found) {
				message.value = text("MSG_DOC_DOES_NOT_EXIST", "SLC", slcNum);
			}
			return found;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The owner's contracts that the user may see (SALES_CONTRACT_VIEW on the vendee and/or the
	 * vender warehouse as SALES_DATA_PRIVILEGE_FIELD says, documents from the user's starting date),
	 * filtered by the criteria (a condition tree or a map of "bound", "filter", "sort", "maxRows")
	 * on the header's field names.
	 */
	public boolean list(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			StringBuilder where = new StringBuilder("X.UNIT_ID = :UNIT_ID");
			Date start = restrict(where, "SALES_CONTRACT_VIEW", "SALES_DATA_PRIVILEGE_FIELD", "VENDEE", "X.VENDEE_ID",
					"WAREHOUSE", "X.VDR_WAREH_ID");
			Sql.list(Sql.target(holder), "SELECT * FROM (" + HEAD + ") X", where.toString(), "X.SLC_NUM", criteria,
					"UNIT_ID", Sql.ownerId(), "START_DATE", start);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	// ======================================================================== editing

	/**
	 * Adds a contract from the delta record sets (header, products, box lines, application fees;
	 * the header one inserted row). key[1], when given, is the contract number to use. The new key
	 * {owner, SLC_NUM} goes to newKey, the saved rows (with their defaults and totals) to newData.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = deltas(data, 4);
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record head = sets[0].getNewRecord(0);
			BigDecimal ownerId = Sql.ownerId();
			Date now = now();
			privilege("ADD", head.getField("VENDEE_ID").getNumber(), warehouse(head, ownerId));
			SysRefNumberHome numbers = WaiterFactory.getWaiter(SysRefNumberHome.class);
			boolean unique = BoolStr.getBoolean(param("PS_DOCUMENT_UNIQUED_NUMBERED"));
			String pscNum = (String) numbers.fetch("PSC_NUM", Global.GLOBAL_ID, 1);
			String slcNum;
			if (key != null && ((Object[]) key).length > 1 && ((Object[]) key)[1] != null) {
				slcNum = (String) ((Object[]) key)[1];
				if (unique) {
					pscNum = slcNum;
				}
			} else {
				slcNum = unique ? pscNum : (String) numbers.fetch("SLC_NUM", ownerId, 1);
			}
			set(head, "PSC_NUM", pscNum);
			set(head, "UNIT_ID", ownerId);
			set(head, "SLC_NUM", slcNum);
			fill(head, "VENDER_ID", ownerId);
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			fill(head, "VDR_WAREH_ID", warehouse(head, ownerId));
			RecordSet types = Sql.load(null, "SELECT PSC_TYPE, SL_BRDG_MODE, AF_REQD FROM SLC_TYPE WHERE SLC_TYPE = :SLC_TYPE",
					"SLC_TYPE", head.getField("SLC_TYPE").getString());
			if (types.recordCount() > 0) {
				Record type = types.getRecord(0);
				fill(head, "PSC_TYPE", type.getField("PSC_TYPE").getString());
				fill(head, "SL_BRDG_MODE", type.getField("SL_BRDG_MODE").getString());
				fill(head, "AF_REQD", type.getField("AF_REQD").getString());
			}
			fill(head, "SL_BRDG_MODE", "D");
			for (String flag : new String[] {"AF_REQD", "IS_SL_ITMD", "IS_PU_ITMD", "MULTI_IMPL", "IMPL_BY_INS", "BXI_ENABLED",
					"SPL_ENABLED", "IS_CMS", "IS_SPOT", "SLC_AUTO_GEN", "SLC_AUTO_CHK", "PUC_AUTO_GEN", "PUC_AUTO_CHK"}) {
				fill(head, flag, "F");
			}
			fill(head, "PU_CTRL", "I");
			set(head, "PU_FWDD", "F");
			set(head, "AF_BND", BoolStr.getString(sets[3].recordCount() > 0));
			set(head, "SUSPENDED", "F");
			set(head, "SLC_GEN", "T");
			set(head, "VDR_INVD", "T");
			set(head, "PUC_GEN", "F");
			domain(head);
			for (String total : new String[] {"TASKS_IN_DELIV", "TASKS_IN_RCV", "TASKS_IN_ADM", "TTL_QTY", "TTL_BOX",
					"TTL_VAL", "TTL_TAX", "TTL_MKV"}) {
				set(head, total, BigDecimal.ZERO);
			}
			operator(head, now);
			set(head, "EFFECTIVE", "F");
			set(head, "PROGRESS", "PG");
			set(head, "CANCELLED", "F");
			set(head, "RENEWED", "F");
			expiry(head, now);
			save(sets, ownerId, slcNum, pscNum, true);
			newKey.value = new Object[] {ownerId, slcNum};
			if (newData != null) {
				newData.value = copy(sets);
			}
			WedgeManager.run(SalesContractWaiter.class.getName() + ".add", newKey.value);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Saves the changes of a pending contract (header one modified row, then products, box lines
	 * and application fees). newKey gives the contract a new number when it holds a key other than
	 * key; it receives key otherwise.
	 */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] sets = deltas(data, 4);
			if (sets[0].recordCount() != 1 || sets[0].getState(0) != 2) {
				throw new IllegalArgumentException();
			}
			BigDecimal unitId = unit(key);
			if (!unitId.equals(Sql.ownerId())) {
				throw new IllegalArgumentException();
			}
			Record old = lock(key, "MSG_DOC_CAN_NOT_BE_MODIFIED");
			privilege("MODIFY", old);
			String pscNum = s(old, "PSC_NUM");
			if (Sql.update("UPDATE PSC SET PROGRESS = PROGRESS WHERE PSC_NUM = :PSC_NUM AND PROGRESS = :PROGRESS "
					+ "AND CANCELLED = :CANCELLED", "PSC_NUM", pscNum, "PROGRESS", "PG", "CANCELLED", "F") == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_MODIFIED", num(key));
			}
			String slcNum = num(key);
			if (newKey.value != null && !Arrays.equals((Object[]) newKey.value, (Object[]) key)) {
				String renamed = num(newKey.value);
				Sql.update("UPDATE SLC SET SLC_NUM = :NEW_NUM WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM",
						"NEW_NUM", renamed, "UNIT_ID", unitId, "SLC_NUM", slcNum);
				Sql.update("UPDATE SLC_AF SET SLC_NUM = :NEW_NUM WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM",
						"NEW_NUM", renamed, "UNIT_ID", unitId, "SLC_NUM", slcNum);
				slcNum = renamed;
			}
			newKey.value = new Object[] {unitId, slcNum};
			Record head = sets[0].getNewRecord(0);
			if (b(old, "PUC_GEN")) {
				set(head, "VENDEE_ID", n(old, "VENDEE_ID"));
			}
			privilege("MODIFY", head.getField("VENDEE_ID").getNumber(), head.getField("VDR_WAREH_ID").getNumber());
			Date now = now();
			set(head, "PSC_NUM", pscNum);
			fill(head, "DOC_DATE", DateUtilities.getDateSection(now));
			domain(head);
			operator(head, now);
			expiry(head, now);
			int fees = Sql.number("SELECT COUNT(*) FROM SLC_AF WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM",
					"UNIT_ID", unitId, "SLC_NUM", slcNum).intValue();
			for (int i = 0; i < sets[3].recordCount(); i++) {
				fees += sets[3].getState(i) == 1 ? 1 : sets[3].getState(i) == 3 ? -1 : 0;
			}
			set(head, "AF_BND", BoolStr.getString(fees > 0));
			save(sets, unitId, slcNum, pscNum, false);
			if (newData != null) {
				newData.value = copy(sets);
			}
			WedgeManager.run(SalesContractWaiter.class.getName() + ".modify", newKey.value);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Deletes a pending contract. A body the vendee's purchase contract also holds stays for it (the
	 * vender's side only is dropped); otherwise the body and its lines go too.
	 */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_DELETED");
			privilege("DELETE", r);
			String pscNum = s(r, "PSC_NUM");
			if (!s(r, "PROGRESS").equals("PG") || b(r, "CANCELLED")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_DELETED", num(key));
			}
			Object[] args = {"UNIT_ID", unit(key), "SLC_NUM", num(key), "PSC_NUM", pscNum, "F", "F"};
			Sql.update("DELETE FROM SLC_AF WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM", args);
			Sql.update("DELETE FROM SLC WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM", args);
			if (Sql.value("SELECT PSC_NUM FROM PUC WHERE PSC_NUM = :PSC_NUM", args) != null) {
				Sql.update("UPDATE PSC SET SLC_GEN = :F WHERE PSC_NUM = :PSC_NUM", args);
			} else {
				for (String table : new String[] {"PSC_DTL", "PSC_BXI", "PSC"}) {
					Sql.update("DELETE FROM " + table + " WHERE PSC_NUM = :PSC_NUM", args);
				}
			}
			WedgeManager.run(SalesContractWaiter.class.getName() + ".remove", key);
			audit("DELETE", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Writes the header into PSC and SLC and the line sets, then the totals of the lines. */
	private static void save(DeltaRecordSet[] sets, BigDecimal unitId, String slcNum, String pscNum, boolean adding)
			throws Exception {
		ResolveHelper rh = new ResolveHelper();
		rh.db = TxUnit.getConnection();
		Map<String, Object> fk = new HashMap<String, Object>();
		rh.foreignKeyValues = fk;
		fk.put("PSC_NUM", pscNum);
		rh.table = "PSC";
		rh.omitFields = adding ? TOTALS : concat(TOTALS, "VENDER_ID", "VDR_INVD", "SLC_GEN", "PUC_GEN", "SLC_AUTO_GEN",
				"PROGRESS", "EFFECTIVE", "CANCELLED", "TASKS_IN_DELIV", "TASKS_IN_RCV", "TASKS_IN_ADM", "RENEWED",
				"ST_PSC_NUM", "END_PSC_NUM", "EXEC_PSC_NUM", "ITMD_PSC_NUM");
		rh.save(sets[0]);
		fk.put("UNIT_ID", unitId);
		fk.put("SLC_NUM", slcNum);
		rh.table = "SLC";
		rh.omitFields = adding ? null : new String[] {"SUSPENDED", "CHKR_ID", "CHK_TIME", "PU_FWDD", "PU_CTRL"};
		rh.save(sets[0]);
		fk.remove("UNIT_ID");
		fk.remove("SLC_NUM");
		if (sets[1].recordCount() > 0) {
			number(sets[1], "PSC_DTL", body(slcNum, pscNum));
			rh.table = "PSC_DTL";
			rh.omitFields = concat(LINE_AMOUNTS, "ADM_QTY");
			rh.save(sets[1]);
		}
		if (sets[2].recordCount() > 0) {
			number(sets[2], "PSC_BXI", body(slcNum, pscNum));
			rh.table = "PSC_BXI";
			rh.omitFields = new String[] {"DELIV_BOX", "RCV_BOX", "RS_BOX", "RP_BOX", "ADM_BOX"};
			rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
			rh.save(sets[2]);
			rh.listener = null;
		}
		if (sets[3].recordCount() > 0) {
			fk.clear();
			fk.put("UNIT_ID", unitId);
			fk.put("SLC_NUM", slcNum);
			rh.table = "SLC_AF";
			rh.omitFields = null;
			rh.save(sets[3]);
		}
		Record head = sets[0].getNewRecord(0);
		total(body(slcNum, pscNum), "");
		Record totals = body(slcNum, pscNum).head();
		for (String f : new String[] {"TTL_QTY", "TTL_VAL", "TTL_TAX", "TTL_MKV", "TTL_BOX"}) {
			set(head, f, totals.getField(f).getNumber());
		}
	}

	private static final String[] TOTALS = {"TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_DELIV_TAX",
			"TTL_DELIV_MKV", "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "TTL_RCV_TAX", "TTL_RCV_MKV", "TTL_RS_QTY",
			"TTL_RS_BOX", "TTL_RS_VAL", "TTL_RS_TAX", "TTL_RS_MKV", "TTL_RP_QTY", "TTL_RP_BOX", "TTL_RP_VAL", "TTL_RP_TAX",
			"TTL_RP_MKV", "TTL_DELIV_RWD", "TTL_RCV_RWD", "CHKR_ID", "CHK_TIME"};
	private static final String[] LINE_AMOUNTS = {"DELIV_QTY", "DELIV_VAL", "DELIV_TAX", "DELIV_MKV", "RCV_QTY",
			"RCV_VAL", "RCV_TAX", "RCV_MKV", "RS_QTY", "RS_VAL", "RS_TAX", "RS_MKV", "RP_QTY", "RP_VAL", "RP_TAX", "RP_MKV"};

	/** The vender warehouse given, else the vendee's own for sales, else the company's default. */
	private static BigDecimal warehouse(Record head, BigDecimal ownerId) throws Exception {
		BigDecimal wareh = head.getField("VDR_WAREH_ID").getNumber();
		if (wareh == null) {
			wareh = Sql.number("SELECT CPD_SL_WAREH_ID FROM VENDEE WHERE VENDEE_ID = :VENDEE_ID AND OWNER_ID = :OWNER_ID",
					"VENDEE_ID", head.getField("VENDEE_ID").getNumber(), "OWNER_ID", ownerId);
		}
		if (wareh == null) {
			wareh = Sql.number("SELECT DFLT_SL_WAREH_ID FROM COMPANY WHERE COMPANY_ID = :COMPANY_ID", "COMPANY_ID", ownerId);
		}
		return wareh;
	}

	/** VDE_INVD tells whether the vendee keeps its own books here (a domain); only then it gets a purchase contract. */
	private static void domain(Record head) throws Exception {
		VariantHolder<Object> unit = new VariantHolder<Object>();
		boolean invoiced = WaiterFactory.getWaiter(SysDomainHome.class)
				.get(head.getField("VENDEE_ID").getNumber(), unit, new VariantHolder<String>());
		set(head, "VDE_INVD", BoolStr.getString(invoiced));
		if (!invoiced) {
			set(head, "PUC_AUTO_GEN", "F");
			set(head, "PUC_AUTO_CHK", "F");
		}
	}

	// ======================================================================== progress

	/** Confirms a pending contract (PG to CN); an invoicing vendee gets its purchase contract at once when PUC_AUTO_GEN. */
	public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CONFIRMED");
			privilege("CONFIRM", r);
			String pscNum = s(r, "PSC_NUM");
			if (BoolStr.getBoolean(param("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))) {
				Sql.update("DELETE FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM AND QTY = 0", "PSC_NUM", pscNum);
				Sql.update("DELETE FROM PSC_BXI WHERE PSC_NUM = :PSC_NUM AND BOX = 0", "PSC_NUM", pscNum);
			}
			if (BoolStr.getBoolean(param("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
					&& Sql.value("SELECT PROD_ID FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum) == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CONFIRMED", num(key));
			}
			if (n(r, "TRAN_UNIT_ID") != null && (n(r, "TRAN_UNIT_ID").equals(n(r, "VENDER_ID"))
					|| n(r, "TRAN_UNIT_ID").equals(n(r, "VENDEE_ID")))) {
				throw new IllogicException(RES.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_CONFIRMED", "CN", null, "PG");
			Sql.update("UPDATE PSC SET VDR_FSCL_UNIT_ID = (SELECT FSCL_UNIT_ID FROM COMPANY WHERE COMPANY_ID = :VENDER_ID) "
					+ "WHERE PSC_NUM = :PSC_NUM AND VDR_FSCL_UNIT_ID IS NULL", "VENDER_ID", n(r, "VENDER_ID"), "PSC_NUM", pscNum);
			if (b(r, "VDE_INVD") && b(r, "PUC_AUTO_GEN") && !b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().confirmCandidate(pscNum, new VariantHolder<Object>(), m));
			}
			WedgeManager.run(SalesContractWaiter.class.getName() + ".confirm", key);
			finish("CONFIRMED", "CONFIRM", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes a confirmed contract back to pending; a purchase contract made for it automatically goes with it. */
	public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REDONE");
			privilege("REDO", r);
			if (s(r, "ITMD_PSC_NUM").length() > 0 || s(r, "EXEC_PSC_NUM").length() > 0
					|| b(r, "PUC_GEN") && !b(r, "PUC_AUTO_GEN")) {
				throw refusal("MSG_DOC_CAN_NOT_BE_REDONE", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_REDONE", "PG", null, "CN");
			Object pucKey = getPeerKey(key);
			if (pucKey != null) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().remove(pucKey, m));
				Sql.update("UPDATE PSC SET PUC_GEN = :F WHERE PSC_NUM = :PSC_NUM", "F", "F", "PSC_NUM", s(r, "PSC_NUM"));
			}
			audit("REDO", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Checks a confirmed contract. When the vendee has a purchase contract that has not checked yet
	 * the contract waits for it (RK, not effective yet); otherwise it takes effect (CK): the
	 * intermediate contract gets its executive one, the others their delivery task, and with
	 * SALES_CONTRACT_AUTO_FORWARD a contract with an end unit is forwarded to it.
	 */
	public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CHECKED");
			privilege("CHECK", r);
			Sql.update("UPDATE SLC SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM",
					"CHKR_ID", Sql.topic("USER_ID"), "CHK_TIME", now(), "UNIT_ID", unit(key), "SLC_NUM", num(key));
			boolean waits = s(r, "PROGRESS").equals("CN") && b(r, "PUC_GEN");
			move(body(r), "MSG_DOC_CAN_NOT_BE_CHECKED", waits ? "RK" : "CK", waits ? "F" : "T", "CN", "EK");
			String pscNum = s(r, "PSC_NUM");
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderChecked(pscNum, m));
			}
			r = row(unit(key), num(key));
			if (s(r, "PROGRESS").equals("CK")) {
				effective(key, r);
			}
			WedgeManager.run(SalesContractWaiter.class.getName() + ".check", key);
			finish("CHECKED", "CHECK", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** What follows when the contract takes effect (CK): its expected reward is worked out first. */
	private void effective(Object key, Record r) throws Exception {
		call(m -> WaiterFactory.getWaiter(PsContractHome.class).generateExpectedReward(s(r, "PSC_NUM"),
				null, m));
		if (itmd(r)) {
			if (s(r, "EXEC_PSC_NUM").length() == 0) {
				call(m -> WaiterFactory.getWaiter(PsContractHome.class)
						.generateExecutiveContract(s(r, "PSC_NUM"), new VariantHolder<String>(), m));
			}
		} else if (delivers(r)) {
			registerTask(r, null);
		}
		if (!itmd(r)) {
			demand(r, true);
		}
		if (n(r, "END_UNIT_ID") != null && s(r, "END_PSC_NUM").length() == 0
				&& BoolStr.getBoolean(param("SALES_CONTRACT_AUTO_FORWARD"))) {
			forward(key, null, new VariantHolder<String>());
		}
	}

	/** Reverses a check: the contract is no longer effective and waits for its checks again. */
	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_UNCHECKED");
			privilege("UNCHECK", r);
			if (busy(r) || s(r, "END_PSC_NUM").length() > 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_UNCHECKED", num(key));
			}
			boolean peer = b(r, "PUC_GEN") && s(r, "PROGRESS").equals("CK");
			move(body(r), "MSG_DOC_CAN_NOT_BE_UNCHECKED", peer ? "EK" : "CN", "F", "RK", "CK");
			Sql.update("UPDATE SLC SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM",
					"UNIT_ID", unit(key), "SLC_NUM", num(key));
			if (itmd(r) && s(r, "PROGRESS").equals("CK")) {
				call(m -> WaiterFactory.getWaiter(PsContractHome.class)
						.removeExecutiveContract(s(r, "PSC_NUM"), m));
			} else if (delivers(r)) {
				deregisterTask(r);
			}
			if (!itmd(r) && s(r, "PROGRESS").equals("CK")) {
				demand(r, false);
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderUnchecked(s(r, "PSC_NUM"), m));
			}
			audit("UNCHECK", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Suspends the contract (and its delivery task); a suspended contract takes no action but resume. */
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
			if (Sql.update("UPDATE SLC SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM "
					+ "AND SUSPENDED = :SUSPENDED", "NEW_SUSPENDED", BoolStr.getString(suspend), "UNIT_ID", unit(key),
					"SLC_NUM", num(key), "SUSPENDED", BoolStr.getString(!suspend)) == 0) {
				throw refusal(sentence, num(key));
			}
			Record r = row(unit(key), num(key));
			privilege(suspend ? "SUSPEND" : "RESUME", r);
			if (b(r, "CANCELLED")) {
				throw refusal(sentence, num(key));
			}
			if (s(r, "PROGRESS").equals("CK") && delivers(r)) {
				GoodsDeliveryTaskHome tasks = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
				call(m -> suspend ? tasks.suspend(taskUnit(r), "SLC", unit(key), num(key), new HashMap<String, Object>(), m)
						: tasks.resume(taskUnit(r), "SLC", unit(key), num(key), m));
			}
			audit(suspend ? "SUSPEND" : "RESUME", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Abolishes a contract that nothing has been delivered on: it is cancelled and leaves the
	 * delivery tasks; the vendee's purchase contract is told.
	 */
	public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_ABOLISHED");
			privilege("ABOLISH", r);
			if (busy(r) || BigDecimal.ZERO.compareTo(z(n(r, "TTL_DELIV_QTY"))) != 0 || s(r, "END_PSC_NUM").length() > 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			if (Sql.update("UPDATE PSC SET CANCELLED = :T, EFFECTIVE = :F WHERE PSC_NUM = :PSC_NUM AND CANCELLED = :F",
					"T", "T", "F", "F", "PSC_NUM", s(r, "PSC_NUM")) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_ABOLISHED", num(key));
			}
			if (s(r, "PROGRESS").equals("CK") && !itmd(r) && delivers(r)) {
				deregisterTask(r);
			}
			if (s(r, "PROGRESS").equals("CK") && !itmd(r)) {
				demand(r, false);
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderAbolished(s(r, "PSC_NUM"), m));
			}
			finish("ABOLISHED", "ABOLISH", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Closes an effective multi-implementation contract with no delivery or order under way (CK to CL). */
	public boolean close(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_CLOSED");
			privilege("CLOSE", r);
			if (busy(r) || !b(r, "MULTI_IMPL") || notClosed(s(r, "ITMD_PSC_NUM"), itmd(r))) {
				throw refusal("MSG_DOC_CAN_NOT_BE_CLOSED", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_CLOSED", "CL", null, "CK");
			if (!itmd(r) && delivers(r)) {
				deregisterTask(r);
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderClosed(s(r, "PSC_NUM"), m));
			}
			finish("CLOSED", "CLOSE", r);
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Reopens a closed contract (CL to CK); what is left to deliver gets its task back. */
	public boolean reuse(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_REUSED");
			privilege("REUSE", r);
			if (notClosed(s(r, "ITMD_PSC_NUM"), itmd(r))) {
				throw refusal("MSG_DOC_CAN_NOT_BE_REUSED", num(key));
			}
			move(body(r), "MSG_DOC_CAN_NOT_BE_REUSED", "CK", null, "CL");
			operatorUpdate(s(r, "PSC_NUM"));
			if (!itmd(r) && delivers(r) && open(body(r), "DELIV")) {
				registerTask(r, Boolean.FALSE);
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderReused(s(r, "PSC_NUM"), m));
			}
			audit("REUSE", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** A plain contract tied to an intermediate one follows it: that one must be closed first. */
	private static boolean notClosed(String itmdPscNum, boolean itmd) throws Exception {
		return !itmd && itmdPscNum.length() > 0 && !"CL".equals(Sql.string("SELECT PROGRESS FROM PSC WHERE PSC_NUM = :PSC_NUM",
				"PSC_NUM", itmdPscNum));
	}

	// ======================================================================== purchase control

	/** Lets the contract's demand be purchased for (PU_CTRL I to P). */
	public boolean joinPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "P", "I", true, result, message);
	}

	/** Takes the contract out of purchasing (P to I). */
	public boolean quitPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "I", "P", false, result, message);
	}

	/** Marks the contract's purchasing done (P to F). */
	public boolean finishPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "F", "P", false, result, message);
	}

	/** Purchases for a contract again (F to P). */
	public boolean restartPurchase(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		return purchaseControl(key, "P", "F", true, result, message);
	}

	private boolean purchaseControl(Object key, String to, String from, boolean effectiveOnly,
			VariantHolder<Object> result, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			privilege("PURCHASE_CONTROL", r);
			if (b(r, "CANCELLED") || effectiveOnly && !s(r, "PROGRESS").equals("CK")
					|| Sql.update("UPDATE SLC SET PU_CTRL = :TO WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM AND "
							+ "PU_CTRL = :FROM", "TO", to, "FROM", from, "UNIT_ID", unit(key), "SLC_NUM", num(key)) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			audit("PURCHASE_CONTROL", num(key));
			return reload(key, result, message);
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Buys what an effective contract sells: a purchase contract of the owner from options'
	 * VENDER_ID (VDR_WAREH_ID, VDE_WAREH_ID, TRAN_UNIT_ID, PUC_ATTR_n/SLC_ATTR_n as given) with the
	 * contract's lines at the vender's prices, linked to this contract (attach), confirmed and,
	 * when options' PROGRESS is CK, checked. The new contract's key goes to result.
	 */
	public boolean generatePuc(Object key, Object options, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			Map<?, ?> opt = (Map<?, ?>) options;
			Record r = lock(key, "MSG_DOC_GENERATING_FAILED");
			if (!s(r, "PROGRESS").equals("CK") || b(r, "CANCELLED") || s(r, "END_PSC_NUM").length() > 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
						DataModel.getDefault().getCaption("SLC"), num(key), DataModel.getDefault().getCaption("PUC")));
			}
			PurchaseContractHome puc = peer();
			VariantHolder<Object> source = new VariantHolder<Object>(), target = new VariantHolder<Object>();
			if (!get(key, source, message) || !puc.getStructure(target, message)) {
				throw new IllogicException(message.value);
			}
			RecordSet[] from = (RecordSet[]) source.value, to = (RecordSet[]) target.value;
			BigDecimal venderId = (BigDecimal) opt.get("VENDER_ID");
			Record head = to[0].append();
			head.copyFrom(from[0].getRecord(0), map("VENDER_ID", "VENDEE_ID", "VDR_WAREH_ID", "VDE_WAREH_ID", "TRAN_UNIT_ID",
					"VDR_FSCL_UNIT_ID", "VDE_FSCL_UNIT_ID", "PSC_NUM", "CANCELLED", "PROGRESS", "EFFECTIVE", "SRC_DOC_TYPE",
					"SRC_DOC_UNIT_ID", "SRC_DOC_NUM", "ST_UNIT_ID", "ST_WAREH_ID", "END_UNIT_ID", "END_WAREH_ID", "ST_PSC_NUM",
					"END_PSC_NUM", "EXEC_PSC_NUM", "ITMD_PSC_NUM", "OPR_ID", "OP_TIME", "UNIT_ID"));
			set(head, "VENDER_ID", venderId);
			set(head, "VENDEE_ID", unit(key));
			for (String f : new String[] {"VDR_WAREH_ID", "VDE_WAREH_ID", "TRAN_UNIT_ID", "PUC_ATTR_1", "PUC_ATTR_2",
					"SLC_ATTR_1", "SLC_ATTR_2"}) {
				if (opt.get(f) != null) {
					head.getField(f).setAsObject(opt.get(f));
				}
			}
			set(head, "PUC_TYPE", Sql.string("SELECT PUC_TYPE FROM PUC_TYPE WHERE PSC_TYPE = :PSC_TYPE ORDER BY PUC_TYPE",
					"PSC_TYPE", s(r, "PSC_TYPE")));
			set(head, "SRC_DOC_TYPE", "SLC");
			set(head, "SRC_DOC_UNIT_ID", unit(key));
			set(head, "SRC_DOC_NUM", num(key));
			set(head, "SLC_AUTO_GEN", "T");
			set(head, "SLC_AUTO_CHK", "T");
			head.post();
			Prices prices = new Prices(false, venderId, unit(key), b(r, "IS_CMS") ? "CM" : "SP", s(r, "PSC_TYPE"));
			for (int i = 0; i < from[1].recordCount(); i++) {
				Record line = to[1].append();
				line.copyFrom(from[1].getRecord(i), map(LINE_AMOUNTS));
				prices.apply(line);
				line.post();
			}
			for (int i = 0; i < from[2].recordCount(); i++) {
				to[2].append().copyFrom(from[2].getRecord(i), map("DELIV_BOX", "RCV_BOX", "RS_BOX", "RP_BOX", "ADM_BOX"));
			}
			DeltaRecordSet[] adds = {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
			for (int i = 0; i < 3; i++) {
				RecordSetHelper.saveToDeltaRecordSet(to[i], adds[i]);
			}
			VariantHolder<Object> newData = new VariantHolder<Object>();
			if (!puc.add(null, adds, result, newData, message) || !puc.confirm(result.value, null, message)) {
				throw new IllogicException(message.value);
			}
			String newPsc = ((DeltaRecordSet[]) newData.value)[0].getNewRecord(0).getField("PSC_NUM").getString();
			if (!attach(key, newPsc, message) || !puc.attach(result.value, s(r, "PSC_NUM"), message)) {
				throw new IllogicException(message.value);
			}
			if ("CK".equals(opt.get("PROGRESS")) && !puc.check(result.value, null, message)) {
				throw new IllogicException(message.value);
			}
			audit("GENERATE_PUC", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== the vendee's side

	/** Contracts of the owner as vender that a vendee confirmed and that have no sales contract yet. */
	public boolean listCandidate(Object criteria, VariantHolder<Object> holder, VariantHolder<String> message)
			throws RemoteException {
		try {
			StringBuilder where = new StringBuilder("X.VENDER_ID = :OWNER_ID AND X.VDR_INVD = :T AND X.SLC_GEN = :F "
					+ "AND X.PROGRESS = :PROGRESS AND X.CANCELLED = :F");
			Date start = restrict(where, "SALES_CONTRACT_VIEW", "SALES_DATA_PRIVILEGE_FIELD", "VENDEE", "X.VENDEE_ID",
					"WAREHOUSE", "X.VDR_WAREH_ID");
			Sql.list(Sql.target(holder), "SELECT * FROM (SELECT B.*" + names(new String[][] {
				{"VENDEE", "B.VENDEE_ID", "B.VENDER_ID"}, {"VDE_WAREH", "B.VDE_WAREH_ID", "B.VENDEE_ID"},
				{"VDR_WAREH", "B.VDR_WAREH_ID", "B.VENDER_ID"}}, new String[0][], "B.VENDER_ID", "PSC B") + ") X",
					where.toString(), "X.PSC_NUM", criteria, "OWNER_ID", Sql.ownerId(), "T", "T", "F", "F", "PROGRESS", "CN",
					"START_DATE", start);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Makes the owner's sales contract of a body a vendee confirmed (key: PSC_NUM); its key goes to result. */
	public boolean confirmCandidate(Object key, VariantHolder<Object> result, VariantHolder<String> message)
			throws RemoteException {
		try {
			String pscNum = (String) key;
			if (Sql.update("UPDATE PSC SET SLC_GEN = :T WHERE PSC_NUM = :PSC_NUM AND PROGRESS = :PROGRESS AND "
					+ "VDR_INVD = :T AND SLC_GEN = :F AND CANCELLED = :F", "T", "T", "F", "F", "PSC_NUM", pscNum,
					"PROGRESS", "CN") == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
						DataModel.getDefault().getCaption("PSC"), pscNum, DataModel.getDefault().getCaption("SLC")));
			}
			Record r = Sql.load(null, "SELECT A.VENDER_ID, A.VENDEE_ID, A.VDR_WAREH_ID, B.SLC_TYPE, B.SL_BRDG_MODE, "
					+ "B.AF_REQD FROM PSC A LEFT OUTER JOIN SLC_TYPE B ON (A.PSC_TYPE = B.PSC_TYPE) WHERE A.PSC_NUM = :PSC_NUM "
					+ "ORDER BY B.SLC_TYPE", "PSC_NUM", pscNum).getRecord(0);
			privilege("ADD", n(r, "VENDEE_ID"), n(r, "VDR_WAREH_ID"));
			BigDecimal venderId = n(r, "VENDER_ID");
			String slcNum = BoolStr.getBoolean(param("PS_DOCUMENT_UNIQUED_NUMBERED")) ? pscNum
					: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("SLC_NUM", venderId, 1);
			Sql.update("INSERT INTO SLC (UNIT_ID, SLC_NUM, PSC_NUM, SLC_TYPE, SL_BRDG_MODE, SUSPENDED, AF_REQD, AF_BND, "
					+ "PU_FWDD, PU_CTRL) VALUES (:UNIT_ID, :SLC_NUM, :PSC_NUM, :SLC_TYPE, :SL_BRDG_MODE, :F, :AF_REQD, :F, :F, :I)",
					"UNIT_ID", venderId, "SLC_NUM", slcNum, "PSC_NUM", pscNum, "SLC_TYPE", r.getField("SLC_TYPE").getString(),
					"SL_BRDG_MODE", s(r, "SL_BRDG_MODE").length() == 0 ? "D" : s(r, "SL_BRDG_MODE"), "AF_REQD",
					s(r, "AF_REQD").length() == 0 ? "F" : s(r, "AF_REQD"), "F", "F", "I", "I");
			result.value = new Object[] {venderId, slcNum};
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public String getPeerType() throws RemoteException {
		return "PUC";
	}

	/** The key of the vendee's purchase contract over the same body, or null. */
	public Object getPeerKey(Object key) throws RemoteException {
		try {
			return peer().getKeyByInnerId(Sql.string("SELECT PSC_NUM FROM SLC A" + KEY, "UNIT_ID", unit(key), "SLC_NUM",
					num(key)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The key of the sales contract over a body (PSC_NUM), or null. */
	public Object getKeyByInnerId(Object pscNum) throws RemoteException {
		try {
			RecordSet rs = Sql.load(null, "SELECT UNIT_ID, SLC_NUM FROM SLC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum);
			return rs.recordCount() == 0 ? null : new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(),
				rs.getRecord(0).getField("SLC_NUM").getString()};
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Links the contract to the purchase contract (its body PSC_NUM) that buys its goods from an
	 * end unit: the goods go from there, so the contract leaves its delivery task.
	 */
	public boolean attach(Object key, Object pscNum, VariantHolder<String> message) {
		try {
			Record end = Sql.load(null, "SELECT VENDER_ID, VDR_WAREH_ID FROM PSC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM",
					pscNum).getRecord(0);
			Record r = row(unit(key), num(key));
			Sql.update("UPDATE PSC SET END_PSC_NUM = :END_PSC_NUM, END_UNIT_ID = :END_UNIT_ID, END_WAREH_ID = :END_WAREH_ID "
					+ "WHERE PSC_NUM = :PSC_NUM", "END_PSC_NUM", pscNum, "END_UNIT_ID", n(end, "VENDER_ID"), "END_WAREH_ID",
					n(end, "VDR_WAREH_ID"), "PSC_NUM", s(r, "PSC_NUM"));
			Sql.update("UPDATE SLC SET PU_FWDD = :T WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM", "T", "T", "UNIT_ID",
					unit(key), "SLC_NUM", num(key));
			if (s(r, "PROGRESS").equals("CK") && !itmd(r) && !b(r, "IMPL_BY_INS")) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Undoes attach: the contract delivers itself again. */
	public boolean detach(Object key, VariantHolder<String> message) {
		try {
			Record r = row(unit(key), num(key));
			Sql.update("UPDATE PSC SET END_PSC_NUM = NULL WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", s(r, "PSC_NUM"));
			Sql.update("UPDATE SLC SET PU_FWDD = :F WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM", "F", "F", "UNIT_ID",
					unit(key), "SLC_NUM", num(key));
			r = row(unit(key), num(key));
			if (s(r, "PROGRESS").equals("CK") && delivers(r) && open(body(r), "DELIV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * The vendee checked (key: PSC_NUM). If the vender has not, the contract checks itself when
	 * SLC_AUTO_CHK, else the vender is told; if both have, the contract takes effect.
	 */
	public boolean vendeeChecked(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			Object key = key(r);
			if (s(r, "PROGRESS").equals("EK")) {
				if (b(r, "SLC_AUTO_CHK")) {
					call(m -> check(key, null, m));
				} else {
					broadcast("SALES_CONTRACT_VENDEE_CHECKED", r);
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
	 * The vendee took back its check: an effective contract (now RK) gives its demand back, an automatic
	 * check goes too, the contract leaves its delivery task.
	 */
	public boolean vendeeUnchecked(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (!itmd(r) && s(r, "PROGRESS").equals("RK")) {
				demand(r, false);
			}
			if (b(r, "SLC_AUTO_CHK") && s(r, "PROGRESS").equals("RK")) {
				call(m -> uncheck(key(r), null, m));
			} else if (!itmd(r) && delivers(r)) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee placed an order under the contract: deliveries follow the orders, the contract leaves its task. */
	public boolean vendeeAdmeasured(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (s(r, "PROGRESS").equals("CK") && delivers(r)) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee's order went: with no order left the contract delivers by its own task again. */
	public boolean vendeeReverseAdmeasured(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (s(r, "PROGRESS").equals("CK") && delivers(r) && z(n(r, "TASKS_IN_ADM")).signum() == 0
					&& open(body(r), "DELIV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee received goods: a delivered single contract whose goods all arrived is received (DD to RD). */
	public boolean vendeeReceived(Object pscNum, Object data, VariantHolder<String> message) {
		try {
			Sql.update("UPDATE PSC SET PROGRESS = :RD WHERE PSC_NUM = :PSC_NUM AND PROGRESS = :DD AND COALESCE(TTL_RCV_QTY, 0) "
					+ ">= COALESCE(TTL_DELIV_QTY, 0)", "RD", "RD", "DD", "DD", "PSC_NUM", pscNum);
			broadcast("SALES_CONTRACT_VENDEE_RECEIVED", byBody(pscNum));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee took back a receipt: a received contract is delivered again (RD to DD). */
	public boolean vendeeReverseReceived(Object pscNum, Object data, VariantHolder<String> message) {
		try {
			Sql.update("UPDATE PSC SET PROGRESS = :DD WHERE PSC_NUM = :PSC_NUM AND PROGRESS = :RD", "RD", "RD", "DD", "DD",
					"PSC_NUM", pscNum);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee closed the shared body: the contract leaves its delivery task. */
	public boolean vendeeClosed(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (!itmd(r) && delivers(r)) {
				deregisterTask(r);
			}
			broadcast("SALES_CONTRACT_CLOSED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** The vendee reopened the body: what is left to deliver gets its task back. */
	public boolean vendeeReused(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (!itmd(r) && delivers(r) && open(body(r), "DELIV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	public boolean vendeeRenewed(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "SALES_CONTRACT_VENDEE_RENEWED", message);
	}

	public boolean vendeeReverseRenewed(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "SALES_CONTRACT_VENDEE_RENEWAL_REVERSED", message);
	}

	public boolean vendeeForwarded(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "SALES_CONTRACT_VENDEE_FORWARDED", message);
	}

	public boolean vendeeReverseForwarded(Object pscNum, VariantHolder<String> message) {
		return note(pscNum, "SALES_CONTRACT_VENDEE_FORWARDING_REVERSED", message);
	}

	/** The vendee abolished the shared body: the contract leaves its delivery task and the vender is told. */
	public boolean vendeeAbolished(Object pscNum, VariantHolder<String> message) {
		try {
			Record r = byBody(pscNum);
			if (!itmd(r) && delivers(r)) {
				deregisterTask(r);
			}
			if (!itmd(r) && s(r, "PROGRESS").equals("CK")) {
				demand(r, false);
			}
			broadcast("SALES_CONTRACT_ABOLISHED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Tells the vender of something the vendee did to the shared body. */
	private boolean note(Object pscNum, String msgId, VariantHolder<String> message) {
		try {
			broadcast(msgId, byBody(pscNum));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== delivery

	/** A delivery of the contract starts: a single contract is delivering (CK to DG) and leaves its task. */
	public boolean startDeliver(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_START_DELIVER");
			boolean multi = b(r, "MULTI_IMPL");
			tasks(body(r), "MSG_DOC_CAN_NOT_START_DELIVER", "TASKS_IN_DELIV", 1, multi ? "CK" : "DG", "CK");
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				call(m -> startDeliver(itmdKey, m));
			}
			if (!itmd(r) && !multi && delivers(r)) {
				deregisterTask(r);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** A delivery started on the contract was dropped: startDeliver undone. */
	public boolean stopDeliver(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_STOP_DELIVER");
			boolean multi = b(r, "MULTI_IMPL");
			tasks(body(r), "MSG_DOC_CAN_NOT_STOP_DELIVER", "TASKS_IN_DELIV", -1, "CK", multi ? "CK" : "DG");
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				call(m -> stopDeliver(itmdKey, m));
			}
			if (!itmd(r) && !multi && delivers(r)) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Books a delivery: data is {products (PROD_ID, QTY, VAL, TAX[, MKV]), box lines (PROD_CLS_ID,
	 * COLOR_ID, EDITION, EGN_STR, QTY boxes)[, boxes]}. The delivered quantities add to the lines
	 * (products the contract lacks only when it allows splitting, SPL_ENABLED), over-delivery beyond
	 * EXBL_RATE is refused; a single contract is delivered (DG to DD). Without a purchase contract
	 * the goods count as received too; otherwise the vendee's side is told.
	 */
	public boolean deliver(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_DELIVER");
			boolean single = !b(r, "MULTI_IMPL") && s(r, "EXEC_PSC_NUM").length() == 0;
			tasks(body(r), "MSG_DOC_CAN_NOT_DELIVER", "TASKS_IN_DELIV", -1, single ? "DD" : "CK", single ? "DG" : "CK");
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "DELIV", BigDecimal.ONE);
			if (!b(r, "SPL_ENABLED")) {
				exceeded(body(r), "DELIV", (RecordSet[]) data);
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderDelivered(s(r, "PSC_NUM"), data, m));
			} else {
				mirror(body(r), "DELIV", "RCV");
			}
			if (!itmd(r) && !single && delivers(r)) {
				if (open(body(r), "DELIV")) {
					registerTask(r, Boolean.FALSE);
				} else {
					deregisterTask(r);
				}
			}
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				asUnit(unit(itmdKey), m -> deliver(itmdKey, data, m));
			}
			broadcast("SALES_CONTRACT_DELIVERED", r);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Takes back a delivery booked by deliver (same data): a delivered single contract is delivering again. */
	public boolean reverseDeliver(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_REVERSE_DELIVER");
			boolean single = !b(r, "MULTI_IMPL") && s(r, "EXEC_PSC_NUM").length() == 0;
			tasks(body(r), "MSG_DOC_CAN_NOT_REVERSE_DELIVER", "TASKS_IN_DELIV", 1, single ? "DG" : "CK",
					single ? "DD" : "CK");
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "DELIV", BigDecimal.ONE.negate());
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderReverseDelivered(s(r, "PSC_NUM"), data, m));
			} else {
				mirror(body(r), "DELIV", "RCV");
			}
			if (!itmd(r) && !single && delivers(r)) {
				registerTask(r, Boolean.FALSE);
			}
			if (!itmd(r) && s(r, "ITMD_PSC_NUM").length() > 0) {
				Object itmdKey = getKeyByInnerId(s(r, "ITMD_PSC_NUM"));
				asUnit(unit(itmdKey), m -> reverseDeliver(itmdKey, data, m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * After the delivery note is done: with PSC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED a
	 * multi-implementation contract that has delivered everything and has nothing under way closes.
	 */
	public boolean postDeliver(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = row(unit(key), num(key));
			if (BoolStr.getBoolean(param("PSC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED")) && b(r, "MULTI_IMPL")
					&& s(r, "PROGRESS").equals("CK") && !busy(r) && !open(body(r), "DELIV")) {
				call(m -> close(key, null, m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** After a delivery was taken back: a contract postDeliver closed opens again. */
	public boolean postReverseDeliver(Object key, Object data, VariantHolder<String> message) {
		try {
			Record r = row(unit(key), num(key));
			if (s(r, "PROGRESS").equals("CL") && open(body(r), "DELIV")
					&& BoolStr.getBoolean(param("PSC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED"))) {
				call(m -> reuse(key, null, m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Sales returns received against the contract (key: PSC_NUM; data: products, box lines) count as RS. */
	public boolean returnReceive(Object pscNum, Object data, VariantHolder<String> message) {
		return returned(pscNum, data, BigDecimal.ONE, message);
	}

	public boolean reverseReturnReceive(Object pscNum, Object data, VariantHolder<String> message) {
		return returned(pscNum, data, BigDecimal.ONE.negate(), message);
	}

	private boolean returned(Object pscNum, Object data, BigDecimal sign, VariantHolder<String> message) {
		try {
			Object key = getKeyByInnerId(pscNum);
			Record r = row(unit(key), num(key));
			book(body(r), b(r, "SPL_ENABLED"), b(r, "BXI_ENABLED"), (RecordSet[]) data, "RS", sign);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== orders under the contract

	/**
	 * An order starts drawing on the effective contract (TASKS_IN_ADM + 1); the vendee's side is told. A contract
	 * adjusting another (BASE_PSC_NUM) takes no orders: they draw on the contract it adjusts.
	 */
	public boolean startAdmeasure(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_START_ACTION");
			if (s(r, "BASE_PSC_NUM").length() > 0) {
				throw refusal("MSG_DOC_IS_NOT_VALID", num(key));
			}
			tasks(body(r), "MSG_DOC_CAN_NOT_START_ACTION", "TASKS_IN_ADM", 1, "CK", "CK");
			if (delivers(r)) {
				deregisterTask(r);
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderAdmeasured(s(r, "PSC_NUM"), m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** An order under the contract went (TASKS_IN_ADM - 1); with none left the contract delivers by its own task again. */
	public boolean stopAdmeasure(Object key, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_STOP_ACTION");
			if (Sql.update("UPDATE PSC SET TASKS_IN_ADM = TASKS_IN_ADM - 1 WHERE PSC_NUM = :PSC_NUM AND TASKS_IN_ADM > 0",
					"PSC_NUM", s(r, "PSC_NUM")) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_STOP_ACTION", num(key));
			}
			r = row(unit(key), num(key));
			Record fresh = r;
			if (s(r, "PROGRESS").equals("CK") && delivers(r) && z(n(r, "TASKS_IN_ADM")).signum() == 0
					&& open(body(r), "DELIV")) {
				registerTask(r, Boolean.FALSE);
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderReverseAdmeasured(s(fresh, "PSC_NUM"), m));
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
	 * allocation; with check, what the contract has left to deliver gets its task back.
	 */
	public boolean postAdmeasure(Object key, Object data, boolean check, VariantHolder<String> message) {
		if (!allocate(key, data, BigDecimal.ONE.negate(), false, message)) {
			return false;
		}
		try {
			Record r = row(unit(key), num(key));
			if (check && s(r, "PROGRESS").equals("CK") && delivers(r) && open(body(r), "DELIV")) {
				registerTask(r, Boolean.FALSE);
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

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

	/** Marks an effective contract renewed (RENEWED T); the vendee's side is told. */
	public boolean renew(Object key, Object extra, VariantHolder<String> message) {
		return renewal(key, true, message);
	}

	public boolean reverseRenew(Object key, Object extra, VariantHolder<String> message) {
		return renewal(key, false, message);
	}

	private boolean renewal(Object key, boolean renew, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			if (!s(r, "PROGRESS").equals("CK") || Sql.update("UPDATE PSC SET RENEWED = :TO WHERE PSC_NUM = :PSC_NUM AND "
					+ "COALESCE(RENEWED, :F) = :FROM", "TO", BoolStr.getString(renew), "F", "F", "FROM",
					BoolStr.getString(!renew), "PSC_NUM", s(r, "PSC_NUM")) == 0) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> renew ? peer().venderRenewed(s(r, "PSC_NUM"), m)
						: peer().venderReverseRenewed(s(r, "PSC_NUM"), m));
			}
			audit(renew ? "RENEW" : "REVERSE_RENEW", num(key));
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/**
	 * Forwards an effective contract to its end unit: a purchase contract from END_UNIT_ID (its
	 * warehouse END_WAREH_ID) delivering into the contract's vender warehouse is generated and
	 * checked (generatePuc). extra may hold further generatePuc options.
	 */
	public boolean forward(Object key, Object extra, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			if (n(r, "END_UNIT_ID") == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			HashMap<String, Object> options = new HashMap<String, Object>();
			if (extra instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) extra).entrySet()) {
					options.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
			options.put("VENDER_ID", n(r, "END_UNIT_ID"));
			options.put("VDR_WAREH_ID", n(r, "END_WAREH_ID"));
			options.put("VDE_WAREH_ID", n(r, "VDR_WAREH_ID"));
			options.putIfAbsent("PROGRESS", "CK");
			call(m -> generatePuc(key, options, new VariantHolder<Object>(), m));
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderForwarded(s(r, "PSC_NUM"), m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	/** Undoes forward: the forwarded purchase contract (nothing received on it yet) is abolished, the contract detached. */
	public boolean reverseForward(Object key, Object extra, VariantHolder<String> message) {
		try {
			Record r = lock(key, "MSG_DOC_CAN_NOT_BE_PROCESSED");
			Object pucKey = s(r, "END_PSC_NUM").length() == 0 ? null : peer().getKeyByInnerId(s(r, "END_PSC_NUM"));
			if (pucKey == null) {
				throw refusal("MSG_DOC_CAN_NOT_BE_PROCESSED", num(key));
			}
			PurchaseContractHome puc = peer();
			asUnit(unit(pucKey), m -> puc.abolish(pucKey, null, m));
			call(m -> detach(key, m));
			if (b(r, "PUC_GEN")) {
				asUnit(n(r, "VENDEE_ID"), m -> peer().venderReverseForwarded(s(r, "PSC_NUM"), m));
			}
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== memo account (rewards)

	/** Books reward money the contract's deliveries earned (TTL_DELIV_RWD + amount). */
	public boolean registerMemoAccount(Object key, BigDecimal amount, BigDecimal reserved, VariantHolder<String> message) {
		return reward(key, amount, message);
	}

	public boolean deregisterMemoAccount(Object key, BigDecimal amount, BigDecimal reserved, VariantHolder<String> message) {
		return reward(key, amount.negate(), message);
	}

	private boolean reward(Object key, BigDecimal amount, VariantHolder<String> message) {
		try {
			if (Sql.update("UPDATE PSC SET TTL_DELIV_RWD = COALESCE(TTL_DELIV_RWD, 0) + :AMOUNT WHERE PSC_NUM = (SELECT "
					+ "PSC_NUM FROM SLC WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM)", "AMOUNT", amount, "UNIT_ID", unit(key),
					"SLC_NUM", num(key)) == 0) {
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
	 * …_TO_CHECK: confirmed or checked by the vendee, …_TO_CLOSE: effective multi-implementation),
	 * of the given vendees when ids is not null; filter gets the condition that lists them.
	 */
	public boolean enquireTodo(Object param, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
			VariantHolder<String> filter, VariantHolder<String> message) {
		try {
			ConditionTree tree = todo(todoType, "VENDEE_ID", ids);
			count.value = count(HEAD, "X.UNIT_ID = :UNIT_ID", tree, "UNIT_ID", ((Object[]) param)[1]);
			filter.value = new String(tree.marshal(), java.nio.charset.StandardCharsets.UTF_8);
			return true;
		} catch (Exception e) {
			return fail(e, message);
		}
	}

	// ======================================================================== helpers

	/**
	 * Delivery tasks: a task-giving contract delivers by itself, not by orders or through another unit;
	 * a contract adjusting another (BASE_PSC_NUM) delivers nothing itself: the contract it adjusts carries its lines.
	 */
	private static boolean delivers(Record r) {
		return !itmd(r) && !b(r, "IMPL_BY_INS") && s(r, "END_PSC_NUM").length() == 0 && !s(r, "SRC_DOC_TYPE").equals("RGO")
				&& s(r, "BASE_PSC_NUM").length() == 0;
	}

	/** An intermediate contract (between the vender's and the vendee's own) delivers nothing itself. */
	static boolean itmd(Record r) {
		return b(r, "IS_SL_ITMD") || b(r, "IS_PU_ITMD");
	}

	/** Deliveries, receipts or orders are under way. */
	static boolean busy(Record r) {
		return z(n(r, "TASKS_IN_DELIV")).signum() != 0 || z(n(r, "TASKS_IN_RCV")).signum() != 0
				|| z(n(r, "TASKS_IN_ADM")).signum() != 0;
	}

	/** The unit that delivers: the owner of the vender warehouse, else the contract's unit. */
	private static BigDecimal taskUnit(Record r) throws Exception {
		BigDecimal owner = Sql.number("SELECT OWNER_ID FROM WAREH WHERE WAREH_ID = :WAREH_ID", "WAREH_ID", n(r, "VDR_WAREH_ID"));
		return owner == null ? n(r, "UNIT_ID") : owner;
	}

	/** Registers (or refreshes) the contract's delivery task for what is left to deliver. */
	private static void registerTask(Record r, Boolean autoExec) throws Exception {
		Record left = Sql.load(null, "SELECT TTL_QTY - COALESCE(TTL_DELIV_QTY, 0) AS QTY, TTL_VAL - COALESCE(TTL_DELIV_VAL, 0) "
				+ "AS VAL FROM PSC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", s(r, "PSC_NUM")).getRecord(0);
		HashMap<String, Object> task = new HashMap<String, Object>();
		task.put("WAREH_ID", n(r, "VDR_WAREH_ID"));
		task.put("TASK_DOC_DATE", r.getField("DOC_DATE").getDate());
		task.put("DELIV_MODE", b(r, "IS_CMS") ? "CMSL" : "SELL");
		task.put("RCV_UNIT_ID", n(r, "VENDEE_ID"));
		task.put("RCV_WAREH_ID", n(r, "VDE_WAREH_ID"));
		task.put("MULTI_IMPL", s(r, "MULTI_IMPL"));
		task.put("TTL_QTY", n(left, "QTY"));
		task.put("TTL_VAL", n(left, "VAL"));
		if (autoExec != null) {
			task.put("AUTO_EXEC", BoolStr.getString(autoExec));
		}
		task.put("REMARKS", s(r, "REMARKS"));
		GoodsDeliveryTaskHome tasks = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
		BigDecimal unit = taskUnit(r);
		call(m -> tasks.register(unit, "SLC", n(r, "UNIT_ID"), s(r, "SLC_NUM"), task, m));
	}

	/**
	 * Registers (or deregisters) the contract's lines as the unit's demand, as boxes when BXI_ENABLED.
	 * A contract adjusting another (BASE_PSC_NUM, the batch adjust) holds the changes of its lines:
	 * they go into (and leave) the demand and the lines of the contract it adjusts.
	 */
	private static void demand(Record r, boolean register) throws Exception {
		BigDecimal unitId = n(r, "UNIT_ID");
		boolean adjusts = s(r, "BASE_PSC_NUM").length() > 0;
		String slcNum = adjusts ? Sql.string("SELECT SLC_NUM FROM SLC WHERE UNIT_ID = :UNIT_ID AND PSC_NUM = :PSC_NUM",
				"UNIT_ID", unitId, "PSC_NUM", s(r, "BASE_PSC_NUM")) : s(r, "SLC_NUM");
		BigDecimal sign = register ? BigDecimal.ONE : BigDecimal.ONE.negate();
		if (adjusts) {
			adjusted(body(slcNum, s(r, "BASE_PSC_NUM")), s(r, "PSC_NUM"), sign);
			Record base = row(unitId, slcNum);
			if (delivers(base) && s(base, "PROGRESS").equals("CK")) {
				if (open(body(base), "DELIV")) {
					registerTask(base, Boolean.FALSE);
				} else {
					deregisterTask(base);
				}
			}
		}
		if (b(r, "BXI_ENABLED")) {
			DemandBxiHome home = WaiterFactory.getWaiter(DemandBxiHome.class);
			RecordSet rs = register || adjusts ? Sql.load(null, "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, "
					+ "BOX * :SIGN AS QTY FROM PSC_BXI WHERE PSC_NUM = :PSC_NUM", "SIGN", sign, "PSC_NUM", s(r, "PSC_NUM")) : null;
			call(m -> register || adjusts ? home.register(unitId, "SLC", slcNum, rs, m) : home.deregister(unitId, "SLC", slcNum, m));
		} else {
			DemandHome home = WaiterFactory.getWaiter(DemandHome.class);
			RecordSet rs = register || adjusts ? Sql.load(null, "SELECT PROD_ID, QTY * :SIGN AS QTY FROM PSC_DTL WHERE PSC_NUM = :PSC_NUM",
					"SIGN", sign, "PSC_NUM", s(r, "PSC_NUM")) : null;
			call(m -> register || adjusts ? home.register(unitId, "SLC", slcNum, rs, m) : home.deregister(unitId, "SLC", slcNum, m));
		}
	}

	private static void deregisterTask(Record r) throws Exception {
		GoodsDeliveryTaskHome tasks = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
		BigDecimal unit = taskUnit(r);
		call(m -> tasks.deregister(unit, "SLC", n(r, "UNIT_ID"), s(r, "SLC_NUM"), m));
	}

	/** Locks the contract (refused with sentence when missing or suspended) and gives its header. */
	private static Record lock(Object key, String sentence) throws Exception {
		if (Sql.update("UPDATE SLC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLC_NUM = :SLC_NUM AND "
				+ "SUSPENDED = :F", "UNIT_ID", unit(key), "SLC_NUM", num(key), "F", "F") == 0) {
			throw refusal(sentence, num(key));
		}
		return row(unit(key), num(key));
	}

	/** The contract's SLC and PSC columns. */
	private static Record row(BigDecimal unitId, String slcNum) throws Exception {
		RecordSet rs = Sql.load(null, "SELECT A.UNIT_ID, A.SLC_NUM, A.SLC_TYPE, A.SL_BRDG_MODE, A.PU_CTRL, A.PU_FWDD, "
				+ "A.SUSPENDED, B.* FROM SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)" + KEY, "UNIT_ID", unitId,
				"SLC_NUM", slcNum);
		if (rs.recordCount() == 0) {
			throw refusal("MSG_DOC_DOES_NOT_EXIST", slcNum);
		}
		return rs.getRecord(0);
	}

	/** The sales contract over a body. */
	private static Record byBody(Object pscNum) throws Exception {
		RecordSet rs = Sql.load(null, "SELECT UNIT_ID, SLC_NUM FROM SLC WHERE PSC_NUM = :PSC_NUM", "PSC_NUM", pscNum);
		if (rs.recordCount() == 0) {
			throw new IllogicException(text("MSG_DOC_DOES_NOT_EXIST", "PSC", String.valueOf(pscNum)));
		}
		return row(rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("SLC_NUM").getString());
	}

	private static Object key(Record r) {
		return new Object[] {n(r, "UNIT_ID"), s(r, "SLC_NUM")};
	}

	private static void operatorUpdate(String pscNum) throws Exception {
		Sql.update("UPDATE PSC SET OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE PSC_NUM = :PSC_NUM", "OPR_ID",
				Sql.topic("USER_ID"), "OP_TIME", now(), "PSC_NUM", pscNum);
	}

	/**
	 * The user must hold the privilege SALES_CONTRACT_action for the contract's vendee, its vender
	 * warehouse, both or either, as SALES_DATA_PRIVILEGE_FIELD says.
	 */
	private static void privilege(String action, Record r) throws Exception {
		privilege(action, n(r, "VENDEE_ID"), n(r, "VDR_WAREH_ID"));
	}

	private static void privilege(String action, BigDecimal vendeeId, BigDecimal warehId) throws Exception {
		validate("SALES_CONTRACT_" + action, "SALES_DATA_PRIVILEGE_FIELD", "VENDEE", vendeeId, "WAREHOUSE", warehId);
	}

	/** The contract's body and lines (PSC) as the shared bookkeeping sees them. */
	private static Body body(Record r) {
		return body(s(r, "SLC_NUM"), s(r, "PSC_NUM"));
	}

	private static Body body(String slcNum, String pscNum) {
		return new Body("PSC", "PSC_DTL", "PSC_BXI", "SLC", slcNum, "PSC_NUM", pscNum);
	}

	private static PurchaseContractHome peer() {
		return WaiterFactory.getWaiter(PurchaseContractHome.class);
	}

	/** Tells the subscribers of SALES_CONTRACT_event and writes the audit SALES_CONTRACT_action. */
	private static void finish(String event, String action, Record r) throws Exception {
		broadcast("SALES_CONTRACT_" + event, r);
		audit(action, s(r, "SLC_NUM"));
	}

	private static void broadcast(String msgId, Record r) throws Exception {
		PsDocSupport.broadcast(msgId, n(r, "UNIT_ID"), n(r, "VENDEE_ID"), s(r, "SLC_NUM"), "UNIT_ID=" + n(r, "UNIT_ID")
				+ ";SLC_NUM=" + s(r, "SLC_NUM"));
	}

	private static void audit(String action, String slcNum) throws Exception {
		PsDocSupport.audit("SALES_CONTRACT_" + action, slcNum);
	}

	private boolean reload(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws Exception {
		return result == null || get(key, result, message);
	}

	static IllogicException refusal(String sentence, String num) {
		return new IllogicException(text(sentence, "SLC", num));
	}
}
