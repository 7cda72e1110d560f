/*
 * Serves the retail bill through RLB and six line tables, keyed by shop and bill number. Reads
 * share one master select and six line selects: load fills whichever record sets the caller
 * supplies, and the list methods narrow the master select by owner, hierarchy, permitted shops and
 * starting date. Writes go through save, which stores the master with ResolveHelper and rewrites
 * line rows by delete and insert. State moves use conditional UPDATEs whose row count tells
 * whether the bill was in the expected state. Executing calls executed, which may copy a booking's
 * spot lines into a new sale bill and then runs the execute wedges; reverse builds its negated
 * bill with the same copy helper.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataDictionary;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server side of the retail bill (RLB). Every array of record sets holds, in this order, the
 * master, the lines (RLB_DTL), the payments (RLB_PAY), the unique ids (RLB_UID), the sellers
 * (RLB_SLR), the customer instant information (RLB_CII) and the promotion lines (RLB_TPP); a null
 * slot is left out. The key is Object[] {SHOP_ID, RLB_NUM}.
 * <p>
 * PROGRESS moves PG -> CN (confirm) -> EX (execute, the bill becomes EFFECTIVE); redo steps CN
 * back to PG. A counter saves its bills executed at once (PROGRESS EX in the master it sends);
 * shop settle takes executed bills on. Executing a booking (kind B) with spot lines (BKS_MODE
 * ST) also makes the sale bill of those lines, booked against the booking. reverse answers an
 * effective bill with an executed bill of the negated lines (IS_REV, ORG_RLB_NUM) and marks the
 * original REVERSED.
 */
public class RetailBillWaiter implements RetailBillHome {
	/**
	 * Indexes match the slots of the record-set arrays and of ROW_KEYS; save walks the deltas only
	 * up to this length, so extra slots are ignored.
	 */
	private static final String[] TABLES = {"RLB", "RLB_DTL", "RLB_PAY", "RLB_UID", "RLB_SLR", "RLB_CII", "RLB_TPP"};

	/**
	 * The fields that tell a bill's rows apart in its line tables; the records of a bill's lines
	 * carry no SHOP_ID and RLB_NUM.
	 */
	private static final String[][] ROW_KEYS = {null, {"LINE_NUM"}, {"LINE_NUM"}, {"LINE_NUM", "PROD_UID"},
		{"LINE_NUM", "SELLER_ID"}, {"ATTR_TYPE"}, {"LINE_NUM", "TPP_UNIT_ID", "TPP_NUM"}};

	/**
	 * Left outer joins throughout, so a bill is read even when a shop, customer, counter or person
	 * lookup has no row; only the name columns then come back null. Its select list also feeds
	 * FIELDS.
	 */
	private static final String MASTER_SQL = "SELECT A.SHOP_ID, C.UNIT_NUM AS SHOP_NUM, D.UNIT_NAME AS SHOP_NAME, "
		+ "W.FSCL_UNIT_ID, F.UNIT_CODE AS FSCL_UNIT_CODE, F.UNIT_NAME AS FSCL_UNIT_NAME, D.TEL_NUM, D.ADDRESS, A.RLB_NUM, "
		+ "A.DOC_DATE, A.FSCL_DATE, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SHOP_TYPE, W.UID_ADOPTED, A.LOC_ADOPTED, "
		+ "A.RLB_KIND, A.CUST_ID, H.PRSNL_CODE AS CUST_CODE, G.PRSNL_NUM AS CUST_NUM, H.FULL_NAME AS CUST_NAME, "
		+ "A.CUST_OWNER_ID, K.PNT_AVL, A.CARD_NUM, A.CUST_VALD, A.COUNTER_ID, L.UNIT_NUM AS COUNTER_NUM, "
		+ "M.UNIT_NAME AS COUNTER_NAME, A.TTL_QTY, A.TTL_VAL, A.TTL_PAY_VAL, A.PAY_TH_VAL, A.PNT_ENC, A.PNT_PS, "
		+ "A.EGC_VAL, A.STL_TH_VAL, A.APV_REQD, A.APVR_ID, N.PRSNL_NUM AS APVR_NUM, P.FULL_NAME AS APVR_NAME, A.OTA_ID, "
		+ "A.OPR_ID, Q.PRSNL_NUM AS OPR_NUM, R.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, S.PRSNL_NUM AS EXTR_NUM, "
		+ "T.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.REVERSED, A.IS_REV, A.ORG_RLB_NUM, "
		+ "A.CUO_NUM, A.SL_SHOP_ID, U.UNIT_NUM AS SL_SHOP_CODE, V.UNIT_NAME AS SL_SHOP_NAME, A.SL_RLB_NUM, "
		+ "A.BK_RLB_NUM, A.REMARKS, A.SYN_SN, A.CMA_UNIT_ID, A.CMA_NUM, A.AP_BAL, A.AP_TH_RATE, A.AP_TH_BAL, "
		+ "A.RLB_ATTR_1, A.RLB_ATTR_2, A.GDN_NUM, A.GRN_NUM "
		+ "FROM RLB A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.SHOP_ID = C.UNIT_ID AND A.UNIT_ID = C.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT D ON (A.SHOP_ID = D.UNIT_ID) "
		+ "LEFT OUTER JOIN WAREH W ON (A.SHOP_ID = W.WAREH_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT F ON (W.FSCL_UNIT_ID = F.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.CUST_ID = G.PRSNL_ID AND A.CUST_OWNER_ID = G.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL H ON (A.CUST_ID = H.PRSNL_ID) "
		+ "LEFT OUTER JOIN CUST K ON (A.CUST_ID = K.CUST_ID AND A.CUST_OWNER_ID = K.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (A.COUNTER_ID = L.UNIT_ID AND A.UNIT_ID = L.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT M ON (A.COUNTER_ID = M.UNIT_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.APVR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL P ON (A.APVR_ID = P.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER Q ON (A.OPR_ID = Q.PRSNL_ID AND A.UNIT_ID = Q.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL R ON (A.OPR_ID = R.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL_OWNER S ON (A.EXTR_ID = S.PRSNL_ID AND A.UNIT_ID = S.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_PRSNL T ON (A.EXTR_ID = T.PRSNL_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER U ON (A.SL_SHOP_ID = U.UNIT_ID AND A.UNIT_ID = U.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT V ON (A.SL_SHOP_ID = V.UNIT_ID)";

	/** The selects of the seven record sets; the WHERE clause is added by load. */
	private static final String[] SELECTS = {MASTER_SQL,
		"SELECT A.UNIT_ID, B.COUNTER_ID, L.UNIT_NUM AS COUNTER_NUM, M.UNIT_NAME AS COUNTER_NAME, B.PROD_ID, "
			+ "PD.PROD_CODE, PD.PROD_CLS_ID, PC.PROD_CLS_CODE, PC.PROD_NAME, PC.LST_PRICE, PC.UID_ADOPTED, PC.SPEC_GRP_ID, PC.QTY_DIGIT, "
			+ "PC.BRAND_ID, PD.COLOR_ID, CL.COLOR_CODE, CL.COLOR_NAME, PD.SPEC_ID, SP.SPEC_CODE, SP.SPEC_NUM, SP.SPEC_NAME, "
			+ "PD.EDITION, B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.QTY, B.VAL, B.DISC_VAL, "
			+ "B.RT_MODE, B.TSU_UNIT_ID, B.TSU_ID, TS.TSU_NUM, TS.TSU_NAME, B.ORG_UNIT_PRICE, B.ORG_DISC_RATE, "
			+ "B.ORG_FNL_PRICE, B.SGL_DISC_RATE, B.VIP_DISC_RATE, B.WHL_DISC_RATE, B.LOC_ID, WL.LOC_NUM, B.SELLER_ID, "
			+ "SO.PRSNL_NUM AS SELLER_NUM, SE.FULL_NAME AS SELLER_NAME, B.MPR_RSN, B.BKS_MODE, B.GROUP_ID, B.REMARKS, "
			+ "B.RLB_DTL_ATTR_1, B.RLB_DTL_ATTR_2, B.RVS_VAL "
			+ "FROM RLB A INNER JOIN RLB_DTL B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM) "
			+ "LEFT OUTER JOIN PRODUCT PD ON (B.PROD_ID = PD.PROD_ID) "
			+ "LEFT OUTER JOIN PROD_CLS PC ON (PD.PROD_CLS_ID = PC.PROD_CLS_ID) "
			+ "LEFT OUTER JOIN COLOR CL ON (PD.COLOR_ID = CL.COLOR_ID) "
			+ "LEFT OUTER JOIN SPEC SP ON (PC.SPEC_GRP_ID = SP.SPEC_GRP_ID AND PD.SPEC_ID = SP.SPEC_ID) "
			+ "LEFT OUTER JOIN TSU TS ON (B.TSU_UNIT_ID = TS.RETAILER_ID AND B.TSU_ID = TS.TSU_ID) "
			+ "LEFT OUTER JOIN WAREH_LOC WL ON (B.LOC_ID = WL.LOC_ID) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (B.COUNTER_ID = L.UNIT_ID AND A.UNIT_ID = L.OWNER_ID) "
			+ "LEFT OUTER JOIN SYS_UNIT M ON (B.COUNTER_ID = M.UNIT_ID) "
			+ "LEFT OUTER JOIN SYS_PRSNL_OWNER SO ON (B.SELLER_ID = SO.PRSNL_ID AND A.UNIT_ID = SO.OWNER_ID) "
			+ "LEFT OUTER JOIN SYS_PRSNL SE ON (B.SELLER_ID = SE.PRSNL_ID)",
		"SELECT B.LINE_NUM, B.PAY_MODE_ID, PM.PAY_MODE_CODE, PM.PAY_MODE_NAME, B.CURR_ID, CT.CURR_NAME, B.CARD_NUM, "
			+ "B.ORG_PAY_VAL, B.EXCH_RATE, B.PAY_VAL, B.TH_RATE, B.REF_NUM, B.SWF_NUM, B.CARD_VALD "
			+ "FROM RLB_PAY B LEFT OUTER JOIN PAY_MODE PM ON (B.PAY_MODE_ID = PM.PAY_MODE_ID) "
			+ "LEFT OUTER JOIN CURR_TYPE CT ON (B.CURR_ID = CT.CURR_ID)",
		"SELECT B.PROD_UID, B.PROD_ID, B.LINE_NUM, B.QTY FROM RLB_UID B",
		"SELECT B.LINE_NUM, B.SELLER_ID, B.WEIGHT FROM RLB_SLR B",
		"SELECT B.ATTR_TYPE, B.ATTR_VAL FROM RLB_CII B",
		"SELECT B.LINE_NUM, B.TPP_UNIT_ID, B.TPP_NUM, TP.TPP_NAME, B.ACT_CODE FROM RLB_TPP B "
			+ "LEFT OUTER JOIN TPP TP ON (B.TPP_UNIT_ID = TP.RETAILER_ID AND B.TPP_NUM = TP.TPP_NUM)"};

	/** The master's fields as the list conditions name them, mapped to their SQL expressions. */
	private static final Map<String, String> FIELDS = new HashMap<String, String>();

	static {
		// Cuts the select list between the leading SELECT and the first FROM; each item is split
		// on ", ", which works because every item in MASTER_SQL is a plain column, optionally with
		// AS.
		String list = MASTER_SQL.substring("SELECT ".length(), MASTER_SQL.indexOf(" FROM "));
		for (String item : list.split(", ")) {
			String[] parts = item.trim().split(" AS ");
			// The key is the alias when there is one, else the column without its one-letter table
			// prefix: "C.UNIT_NUM AS SHOP_NUM" maps SHOP_NUM to C.UNIT_NUM, "A.RLB_NUM" maps
			// RLB_NUM to A.RLB_NUM. This relies on every prefix being one letter and a dot.
			FIELDS.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0]);
		}
	}

	public boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) throws RemoteException {
		try {
			// A null number makes load use a condition that matches nothing, so only the columns
			// are filled.
			load(null, null, object);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** Fills the record sets the caller put into object.value; false when the bill is unknown. */
	public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) throws RemoteException {
		try {
			Object[] k = (Object[]) key;
			// load reports false only when the master slot was asked for and came back empty; the
			// other slots are still filled, with no rows.
			if (load((BigDecimal) k[0], (String) k[1], object)) {
				return true;
			}
			message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
				DataModel.getDefault().getCaption("RLB"), k[1]);
			return false;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** The bills of the session owner; it is listLower with no unit hierarchy. */
	public boolean list(Object condition, VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException {
		// Passing null skips the hierarchy join, so the owner's own bills are matched by
		// A.UNIT_ID.
		return listLower(null, condition, data, message);
	}

	/**
	 * The bills of the session owner, or with unitHierId those of the shops below the owner in
	 * that unit hierarchy; either way only the shops the user may view (RETAIL_BILL_VIEW) from
	 * the user's starting date on.
	 */
	public boolean listLower(String unitHierId, Object condition, VariantHolder<Object> data,
			VariantHolder<String> message) throws RemoteException {
		try {
			SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
			VariantHolder<Boolean> unlimited = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> shopIds = new VariantHolder<BigDecimal[]>();
			// unlimited tells whether every shop is permitted; otherwise shopIds holds the shops
			// the user may view.
			if (!userPa.examine(null, "RETAIL_BILL_VIEW", unlimited, shopIds, message)) {
				throw new Exception(message.value);
			}
			BigDecimal ownerId = ownerId();
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			String select = MASTER_SQL;
			StringBuilder where = new StringBuilder();
			String hierarchy = null;
			if (unitHierId == null) {
				where.append("A.UNIT_ID = :UNIT_ID");
			} else {
				// The join gives each bill's shop its place in the hierarchy; the owner's own
				// HIERARCHY is read to build the LIKE prefix.
				select += " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.SHOP_ID = Z.UNIT_ID)";
				statement.prepare("SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setBigDecimal("UNIT_ID", ownerId);
				ResultSet rs = statement.executeQuery();
				// The pattern is the owner's stored path, then its id and a bar, then a wildcard:
				// for owner 7 it ends in "7|%", so it matches shops whose path runs through the
				// owner.
				hierarchy = (rs.next() ? rs.getString("HIERARCHY") : "") + ownerId + "|%";
				rs.close();
				where.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY");
			}
			if (!Boolean.TRUE.equals(unlimited.value)) {
				// The permitted shops are numbers of the privilege table, written into the SQL.
				StringBuilder ids = new StringBuilder("NULL");
				for (BigDecimal id : shopIds.value) {
					ids.append(", ").append(id.toPlainString());
				}
				where.append(" AND A.SHOP_ID IN (").append(ids).append(")");
			}
			VariantHolder<Date> startingDate = new VariantHolder<Date>();
			if (!userPa.getStartingDate(null, startingDate, message)) {
				throw new Exception(message.value);
			}
			// Bills dated before the user's starting date are hidden; the date goes into the
			// $STRTODATE$ call of the SQL text as yyyyMMdd.
			if (startingDate.value != null) {
				where.append(" AND A.DOC_DATE >= $STRTODATE$('")
					.append(new SimpleDateFormat("yyyyMMdd").format(startingDate.value)).append("')");
			}
			// composeSql adds the client condition, mapped through FIELDS, on top of these fixed
			// restrictions and orders by shop and number.
			ProvideHelper.composeSql(statement, select, where.toString(), "", "", "A.SHOP_ID, A.RLB_NUM", condition,
				FIELDS);
			statement.setBigDecimal("UNIT_ID", ownerId);
			// The hierarchy parameters appear only in the hierarchy branch, so only that branch
			// binds them.
			if (unitHierId != null) {
				statement.setString("UNIT_HIER_ID", unitHierId);
				statement.setString("HIERARCHY", hierarchy);
			}
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), (RecordSet) data.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/** The bills of one shop (all of the owner's shops when shopId is null) meeting the condition. */
	public boolean listByShop(BigDecimal shopId, Object condition, VariantHolder<Object> wares,
			VariantHolder<String> message) throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Without a shop the condition covers every shop of the owner; with one it adds the
			// shop, and client conditions narrow either case further.
			ProvideHelper.composeSql(statement, MASTER_SQL, shopId == null ? "A.UNIT_ID = :UNIT_ID"
				: "A.UNIT_ID = :UNIT_ID AND A.SHOP_ID = :SHOP_ID", "", "", "A.SHOP_ID, A.RLB_NUM", condition, FIELDS);
			statement.setBigDecimal("UNIT_ID", ownerId());
			statement.setBigDecimal("SHOP_ID", shopId);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), (RecordSet) wares.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Adds a bill from its deltas (slot 0 one new master). The number is key[1], or the shop's
	 * next RLB_NUM. A master sent with PROGRESS EX (a counter's bill) is executed as it is saved.
	 * newKey gets {SHOP_ID, RLB_NUM}, newData the deltas with the values the server set.
	 */
	public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] deltas = (DeltaRecordSet[]) data;
			// Exactly one inserted master row is required; anything else throws
			// IllegalArgumentException, which is reported as a failure.
			if (deltas[0].recordCount() != 1 || deltas[0].getState(0) != 1) {
				throw new IllegalArgumentException();
			}
			Record master = deltas[0].getNewRecord(0);
			Object[] k = (Object[]) key;
			// The shop comes from the key when given, else from the new master row; it decides
			// which shop the privilege is checked for and which numbering series is used.
			BigDecimal shopId = k != null && k[0] != null ? (BigDecimal) k[0] : master.getField("SHOP_ID").getNumber();
			boolean executing = "EX".equals(master.getField("PROGRESS").getString());
			// A master arriving with PROGRESS EX is a counter sale and needs COUNTER instead of
			// RETAIL_BILL_ADD.
			validate(executing ? "COUNTER" : "RETAIL_BILL_ADD", shopId, message);
			// Without a number in the key, the next RLB_NUM of the shop's series is drawn from
			// SysRefNumberHome.
			String num = k != null && k[1] != null ? (String) k[1]
				: (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("RLB_NUM", shopId, 1);

			// set fills a field the client left null or empty, or puts the value into init when
			// the row lacks the field; forced calls overwrite. Example: a counter sends PROGRESS
			// EX, so the PG default is skipped, EFFECTIVE is forced to T and OPR_ID, OP_TIME,
			// EXTR_ID and EXEC_TIME get the session user and now.
			Date now = now();
			Map<String, Object> init = new HashMap<String, Object>();
			set(master, init, "UNIT_ID", ownerId(), false);
			set(master, init, "DOC_DATE", new java.sql.Date(now.getTime()), false);
			set(master, init, "FSCL_DATE", fiscalDate(shopId, now), false);
			set(master, init, "RLB_KIND", "S", false);
			set(master, init, "PROGRESS", "PG", false);
			set(master, init, "EFFECTIVE", executing ? "T" : "F", executing);
			set(master, init, "REVERSED", "F", false);
			set(master, init, "IS_REV", "F", false);
			set(master, init, "APV_REQD", "F", false);
			set(master, init, "OPR_ID", userId(), true);
			set(master, init, "OP_TIME", new Timestamp(now.getTime()), true);
			if (executing) {
				set(master, init, "EXTR_ID", userId(), true);
				set(master, init, "EXEC_TIME", new Timestamp(now.getTime()), true);
			}
			// save writes the master, then the line tables, then fills missing totals, all before
			// executed reads the stored rows.
			save(shopId, num, deltas, init, null);

			Object[] stored = new Object[] {shopId, num};
			if (newKey != null) {
				newKey.value = stored;
			}
			if (newData != null) {
				newData.value = deltas;
			}
			// executed runs after the rows are stored because its spot-line copy selects them from
			// the database.
			if (executing) {
				executed(shopId, num);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Saves the changes of a pending (PG) bill; its state is kept, except that a master sent with
	 * PROGRESS EX (a resumed counter bill being settled) executes the bill.
	 */
	public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
			VariantHolder<String> message) throws RemoteException {
		try {
			DeltaRecordSet[] deltas = (DeltaRecordSet[]) data;
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String num = (String) ((Object[]) key)[1];
			// A modify may send no master delta; then neither the operator stamps nor the execute
			// path apply.
			Record master = deltas[0] != null && deltas[0].recordCount() > 0 ? deltas[0].getNewRecord(0) : null;
			boolean executing = master != null && "EX".equals(master.getField("PROGRESS").getString());
			validate(executing ? "COUNTER" : "RETAIL_BILL_MODIFY", shopId, message);
			// Setting PROGRESS from PG to PG changes nothing, but the count is 1 only when the
			// bill exists and is still pending, so confirmed, executed or unknown bills are
			// refused before any row is written.
			if (change(shopId, num, "PROGRESS", "PG", "PG") != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
					DataModel.getDefault().getCaption("RLB"), num));
			}
			// OPR_ID and OP_TIME are overwritten with the editor and now; the maps passed here are
			// discarded, so a master record without those fields is left as it is.
			if (master != null) {
				set(master, new HashMap<String, Object>(), "OPR_ID", userId(), true);
				set(master, new HashMap<String, Object>(), "OP_TIME", new Timestamp(now().getTime()), true);
			}
			// The state columns change only through the state calls.
			save(shopId, num, deltas, null, new String[] {"EFFECTIVE", "PROGRESS", "REVERSED", "IS_REV", "EXTR_ID",
				"EXEC_TIME"});
			if (newKey != null) {
				newKey.value = key;
			}
			if (newData != null) {
				newData.value = deltas;
			}
			if (executing) {
				// The from state is PG, so the bill skips CN; a bill whose PROGRESS changed
				// meanwhile gives 0 and fails.
				if (execute(shopId, num, "PG") != 1) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel.getDefault().getCaption("RLB"), num));
				}
				executed(shopId, num);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Deletes a bill that is still pending or confirmed, with all its rows. */
	public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
			String num = (String) ((Object[]) key)[1];
			validate("RETAIL_BILL_DELETE", shopId, message);
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// A no-op UPDATE limited to PG or CN: a count other than 1 means the bill is unknown
			// or already executed, and the delete is refused.
			statement.prepare("UPDATE RLB SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM "
				+ "AND PROGRESS IN (:PROG_1, :PROG_2)");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("RLB_NUM", num);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			if (statement.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
					DataModel.getDefault().getCaption("RLB"), num));
			}
			statement.close();
			ResolveHelper helper = resolver("RLB");
			// Child rows of every line table, plus RLB_BRAND, which load never reads, are removed
			// with the master by the same key.
			helper.childTables = new String[] {"RLB_DTL", "RLB_PAY", "RLB_UID", "RLB_SLR", "RLB_CII", "RLB_TPP",
				"RLB_BRAND"};
			helper.removeByKey(key);
			WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "RETAIL_BILL_DELETE",
				new Object[] {shopId, num});
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** PG -> CN; errors, when given, gets the bill's record sets as they are now (see get). */
	public boolean confirm(Object items, VariantHolder<Object> errors, VariantHolder<String> message)
			throws RemoteException {
		return step(items, "RETAIL_BILL_CONFIRM", "PG", "CN", "MSG_DOC_CAN_NOT_BE_CONFIRMED", errors, message);
	}

	/** CN -> PG. */
	public boolean redo(Object items, VariantHolder<Object> errors, VariantHolder<String> message)
			throws RemoteException {
		return step(items, "RETAIL_BILL_REDO", "CN", "PG", "MSG_DOC_CAN_NOT_BE_REDONE", errors, message);
	}

	/** CN -> EX: the bill becomes effective (see the class comment for bookings). */
	public boolean execute(Object items, VariantHolder<Object> errors, VariantHolder<String> message)
			throws RemoteException {
		// step sends the EX target to execute, which also sets EFFECTIVE, EXTR_ID and EXEC_TIME,
		// and then runs executed.
		return step(items, "RETAIL_BILL_EXECUTE", "CN", "EX", "MSG_DOC_CAN_NOT_BE_EXECUTED", errors, message);
	}

	public boolean reverse(Object items, VariantHolder<Object> errors, VariantHolder<Object> cashBills,
			VariantHolder<String> message) throws RemoteException {
		// Without options the reversal is dated now and keeps the original remarks.
		return reverse(items, null, errors, cashBills, message);
	}

	/**
	 * Reverses an effective bill that is neither reversed nor a reversal: an executed bill of its
	 * negated lines, payments and unique ids is added (options: DOC_DATE, REMARKS) and the bill is
	 * marked REVERSED. cashBills gets the new bill's key; errors, when given, the reversed bill's
	 * record sets as they are now.
	 */
	public boolean reverse(Object items, HashMap<String, Object> options, VariantHolder<Object> errors,
			VariantHolder<Object> cashBills, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal shopId = (BigDecimal) ((Object[]) items)[0];
			String num = (String) ((Object[]) items)[1];
			validate("RETAIL_BILL_REVERSE", shopId, message);
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// Guarded UPDATE: only an effective bill with REVERSED and IS_REV false or null is
			// marked; a second reversal of the same bill, or a reversal of a reversal, updates 0
			// rows and fails.
			statement.prepare("UPDATE RLB SET REVERSED = :REVERSED WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM "
				+ "AND EFFECTIVE = :EFFECTIVE AND COALESCE(REVERSED, :NO) = :NO AND COALESCE(IS_REV, :NO) = :NO");
			statement.setString("REVERSED", "T");
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("RLB_NUM", num);
			statement.setString("EFFECTIVE", "T");
			statement.setString("NO", "F");
			if (statement.executeUpdate() != 1) {
				throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REVERSED"),
					DataModel.getDefault().getCaption("RLB"), num));
			}
			statement.close();
			Date now = now();
			// A DOC_DATE option is used only when it is a java.util.Date; anything else falls back
			// to now. FSCL_DATE always comes from the shop.
			Object date = options == null ? null : options.get("DOC_DATE");
			Object remarks = options == null ? null : options.get("REMARKS");
			Map<String, Object> values = executor(now);
			values.put("DOC_DATE", new java.sql.Date((date instanceof Date ? (Date) date : now).getTime()));
			values.put("FSCL_DATE", fiscalDate(shopId, now));
			values.put("REMARKS", remarks);
			// Overrides for the copied master, as SQL expressions over the original row:
			// ORG_RLB_NUM takes the original's RLB_NUM, totals become their negatives, and REMARKS
			// stays the column unless a new text was given.
			Map<String, String> master = new HashMap<String, String>();
			master.put("DOC_DATE", ":DOC_DATE");
			master.put("FSCL_DATE", ":FSCL_DATE");
			master.put("IS_REV", ":YES");
			master.put("REVERSED", ":NO");
			master.put("ORG_RLB_NUM", "RLB_NUM");
			master.put("REMARKS", remarks == null ? "REMARKS" : ":REMARKS");
			for (String column : new String[] {"TTL_QTY", "TTL_VAL", "TTL_PAY_VAL", "PAY_TH_VAL", "STL_TH_VAL", "PNT_ENC",
				"PNT_PS", "EGC_VAL"}) {
				// Example: TTL_VAL 250 is copied as 0 - 250 = -250.
				master.put(column, "0 - " + column);
			}
			// GDN_NUM, GRN_NUM and SYN_SN are not carried over to the reversal.
			master.put("GDN_NUM", "NULL");
			master.put("GRN_NUM", "NULL");
			master.put("SYN_SN", "NULL");
			// The reversal's number is drawn from the shop's RLB_NUM series before any row is
			// copied.
			String reversal = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch(
				"RLB_NUM", shopId, 1);
			// Columns without an override take the executor values: PROGRESS EX, EFFECTIVE T and
			// the session user and now as operator and executor, so the reversal is stored
			// executed.
			copy("RLB", shopId, num, reversal, master, null, values);
			// Lines, payments and unique ids are copied with their quantities and values negated;
			// sellers, customer information and promotion lines are copied unchanged.
			copy("RLB_DTL", shopId, num, reversal, negated("QTY", "VAL", "DISC_VAL"), null, values);
			copy("RLB_PAY", shopId, num, reversal, negated("ORG_PAY_VAL", "PAY_VAL"), null, values);
			copy("RLB_UID", shopId, num, reversal, negated("QTY"), null, values);
			for (String table : new String[] {"RLB_SLR", "RLB_CII", "RLB_TPP"}) {
				copy(table, shopId, num, reversal, new HashMap<String, String>(), null, values);
			}
			if (cashBills != null) {
				cashBills.value = new Object[] {shopId, reversal};
			}
			// errors receives the original bill read again after the update, so its REVERSED is
			// already T.
			return errors == null || get(items, errors, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * The lines of the sale {SHOP_ID, RLB_NUM} that can still be returned: each line's QTY and VAL
	 * less what the effective return bills of that sale (SL_SHOP_ID, SL_RLB_NUM) took back on that
	 * line, negated as a return line carries them. Lines returned in full are left out.
	 */
	public boolean listReturnable(Object force, VariantHolder<Object> returnable, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Return lines are matched to sale lines by LINE_NUM. Example: a sale line of QTY 5,
			// VAL 100 with effective return lines summing QTY -2, VAL -40 leaves 5 - 2 = 3, which
			// comes back as QTY -3, VAL -60, the signs a return line uses.
			remaining(force, "SELECT D.LINE_NUM, SUM(D.QTY) AS QTY, SUM(D.VAL) AS VAL FROM RLB C INNER JOIN RLB_DTL D "
				+ "ON (C.SHOP_ID = D.SHOP_ID AND C.RLB_NUM = D.RLB_NUM) WHERE C.SL_SHOP_ID = :SHOP_ID AND "
				+ "C.SL_RLB_NUM = :RLB_NUM AND C.EFFECTIVE = :EFFECTIVE GROUP BY D.LINE_NUM", BigDecimal.ONE,
				BigDecimal.ONE.negate(), returnable);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The lines of the booking {SHOP_ID, RLB_NUM} that can still be delivered: each line's QTY and
	 * VAL less what the effective sale bills booked against it (BK_RLB_NUM, kind S) delivered and
	 * the effective bills of kind B booked against it took back. Lines done in full are left out.
	 */
	public boolean listDeliverable(Object force, VariantHolder<Object> deliverables, VariantHolder<String> message)
			throws RemoteException {
		try {
			// Sale bills count positive and other kinds negative in the sums. Example: a booking
			// line of QTY 10 with sales against it of 4 leaves 10 - 4 = 6, returned as QTY 6.
			remaining(force, "SELECT D.LINE_NUM, SUM($IIF$(C.RLB_KIND = :SELL, D.QTY, 0 - D.QTY)) AS QTY, "
				+ "SUM($IIF$(C.RLB_KIND = :SELL, D.VAL, 0 - D.VAL)) AS VAL FROM RLB C INNER JOIN RLB_DTL D "
				+ "ON (C.SHOP_ID = D.SHOP_ID AND C.RLB_NUM = D.RLB_NUM) WHERE C.SHOP_ID = :SHOP_ID AND "
				+ "C.BK_RLB_NUM = :RLB_NUM AND C.EFFECTIVE = :EFFECTIVE GROUP BY D.LINE_NUM", BigDecimal.ONE.negate(),
				BigDecimal.ONE, deliverables);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * The deposit of the booking {SHOP_ID, RLB_NUM} still to be used: what was paid on the booking,
	 * plus what the sale bills booked against it paid beyond their value, plus what the bills of
	 * kind B booked against it paid (paid back: negative); never below zero.
	 */
	public boolean calculateEffectiveDeposit(Object item, VariantHolder<Object> deposit, VariantHolder<String> message)
			throws RemoteException {
		try {
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// For each effective row: TTL_PAY_VAL, less TTL_VAL only for a sale booked against
			// this booking. Example: a booking paid 300 and a sale of value 500 paid 250 give 300
			// + (250 - 500) = 50.
			statement.prepare("SELECT SUM(COALESCE(A.TTL_PAY_VAL, 0) - $IIF$(A.BK_RLB_NUM = :RLB_NUM AND "
				+ "A.RLB_KIND = :SELL, COALESCE(A.TTL_VAL, 0), 0)) AS DEPOSIT FROM RLB A WHERE A.SHOP_ID = :SHOP_ID AND "
				+ "(A.RLB_NUM = :RLB_NUM OR A.BK_RLB_NUM = :RLB_NUM) AND A.EFFECTIVE = :EFFECTIVE");
			statement.setBigDecimal("SHOP_ID", (BigDecimal) ((Object[]) item)[0]);
			statement.setString("RLB_NUM", (String) ((Object[]) item)[1]);
			statement.setString("SELL", "S");
			statement.setString("EFFECTIVE", "T");
			ResultSet rs = statement.executeQuery();
			BigDecimal value = rs.next() ? rs.getBigDecimal("DEPOSIT") : null;
			rs.close();
			statement.close();
			// No matching row gives a null SUM, and a negative sum means more was used than paid;
			// both report zero.
			deposit.value = value == null || value.signum() < 0 ? BigDecimal.ZERO : value;
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	// ---- helpers

	/**
	 * Loads the record sets the holder asks for (the array's non-null slots, or one record set
	 * for the master) of one bill, or only their structure when num is null; false when the
	 * bill's master was asked for and there is none.
	 */
	private boolean load(BigDecimal shopId, String num, VariantHolder<Object> holder) throws Exception {
		// With no holder value, one new record set is loaded as the master.
		if (holder.value == null) {
			holder.value = new TransientRecordSet();
		}
		RecordSet[] sets = holder.value instanceof RecordSet[] ? (RecordSet[]) holder.value
			: new RecordSet[] {(RecordSet) holder.value};
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		// Slots past SELECTS are not read and null slots are skipped, so callers can ask for any
		// subset.
		for (int i = 0; i < sets.length && i < SELECTS.length; i++) {
			if (sets[i] == null) {
				continue;
			}
			// The master and lines selects read RLB as A, the others their own table as B, hence
			// the two conditions; without a number the condition matches nothing and only columns
			// are loaded.
			String where = num == null ? " WHERE 1 = 2" : i < 2 ? " WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM"
				: " WHERE B.SHOP_ID = :SHOP_ID AND B.RLB_NUM = :RLB_NUM";
			// Lines and payments come back in LINE_NUM order.
			statement.prepare(SELECTS[i] + where + (i == 1 || i == 2 ? " ORDER BY B.LINE_NUM" : ""));
			statement.setBigDecimal("SHOP_ID", shopId);
			statement.setString("RLB_NUM", num);
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), sets[i]);
		}
		statement.close();
		// True for a structure load or when the master was not asked for; otherwise whether the
		// master row exists.
		return num == null || sets[0] == null || sets[0].recordCount() > 0;
	}

	/**
	 * Loads the lines of the bill {SHOP_ID, RLB_NUM} into holder.value with QTY and VAL less the
	 * LINE_NUM sums of the related bills (usedSql), times sign; lines with nothing left go.
	 */
	private void remaining(Object key, String usedSql, BigDecimal usedSign, BigDecimal sign,
			VariantHolder<Object> holder) throws Exception {
		Object[] k = (Object[]) key;
		RecordSet lines = (RecordSet) holder.value;
		// Loads only the lines slot of the bill, into the caller's record set.
		load((BigDecimal) k[0], (String) k[1], new VariantHolder<Object>(new RecordSet[] {null, lines}));
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		statement.prepare(usedSql);
		statement.setBigDecimal("SHOP_ID", (BigDecimal) k[0]);
		statement.setString("RLB_NUM", (String) k[1]);
		statement.setString("EFFECTIVE", "T");
		statement.setString("SELL", "S");
		Map<BigDecimal, BigDecimal[]> used = new HashMap<BigDecimal, BigDecimal[]>();
		ResultSet rs = statement.executeQuery();
		while (rs.next()) {
			// LINE_NUM is stripped of trailing zeros here and at lookup, because BigDecimal
			// equality and hashing count scale, so 1 and 1.0 would miss each other as map keys.
			used.put(rs.getBigDecimal("LINE_NUM").stripTrailingZeros(), new BigDecimal[] {
				zero(rs.getBigDecimal("QTY")), zero(rs.getBigDecimal("VAL"))});
		}
		rs.close();
		statement.close();
		// Walks backwards so that deleting a line does not shift the lines still to be visited.
		for (int i = lines.recordCount() - 1; i >= 0; i--) {
			Record line = lines.getRecord(i);
			BigDecimal[] taken = used.get(line.getField("LINE_NUM").getNumber().stripTrailingZeros());
			BigDecimal qty = zero(line.getField("QTY").getNumber());
			BigDecimal val = zero(line.getField("VAL").getNumber());
			if (taken != null) {
				qty = qty.add(taken[0].multiply(usedSign));
				val = val.add(taken[1].multiply(usedSign));
			}
			// A line with nothing left, or taken back beyond its quantity, is removed; only the
			// quantity decides, not the value.
			if (qty.signum() <= 0) {
				lines.delete(i);
			} else {
				line.getField("QTY").setNumber(qty.multiply(sign));
				line.getField("VAL").setNumber(val.multiply(sign));
			}
		}
		lines.applyUpdates();
	}

	/** The state steps of confirm, redo and execute, bill by bill when items is an array of keys. */
	private boolean step(Object items, String privilege, String from, String to, String sentence,
			VariantHolder<Object> data, VariantHolder<String> message) {
		try {
			// A single key is wrapped, so one key and an array of keys run the same loop.
			Object[][] keys = items instanceof Object[][] ? (Object[][]) items : new Object[][] {(Object[]) items};
			for (Object[] key : keys) {
				BigDecimal shopId = (BigDecimal) key[0];
				String num = (String) key[1];
				// Privileges are checked for each bill's shop; any failure throws, and the call
				// reports false after marking the transaction for rollback.
				validate(privilege, shopId, message);
				// The conditional UPDATE returns 0 when the bill is not in the from state, which
				// is how a wrong state is detected.
				int count = to.equals("EX") ? execute(shopId, num, from) : change(shopId, num, "PROGRESS", from, to);
				if (count == 0) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(sentence),
						DataModel.getDefault().getCaption("RLB"), num));
				}
				if (to.equals("EX")) {
					executed(shopId, num);
				}
			}
			// data is filled only for a single key, with the bill as it stands after the step.
			return data == null || keys.length != 1 || get(keys[0], data, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/** Sets column from one value to another on the bill; the number of rows changed. */
	private int change(BigDecimal shopId, String num, String column, String from, String to) throws Exception {
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		// column is written into the SQL text rather than bound; the callers in this class pass
		// only PROGRESS.
		statement.prepare("UPDATE RLB SET " + column + " = :NEW_VALUE WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM AND "
			+ column + " = :OLD_VALUE");
		statement.setString("NEW_VALUE", to);
		statement.setBigDecimal("SHOP_ID", shopId);
		statement.setString("RLB_NUM", num);
		statement.setString("OLD_VALUE", from);
		int count = statement.executeUpdate();
		statement.close();
		return count;
	}

	/** Moves the bill from the progress from to EX, effective, executed by the session user now. */
	private int execute(BigDecimal shopId, String num, String from) throws Exception {
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		// State, effectiveness, executor and time change in one UPDATE guarded by the expected
		// PROGRESS, so executing the same bill twice changes it only once.
		statement.prepare("UPDATE RLB SET PROGRESS = :EXECUTED, EFFECTIVE = :YES, EXTR_ID = :EXTR_ID, "
			+ "EXEC_TIME = :EXEC_TIME WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM AND PROGRESS = :PROGRESS");
		statement.setString("EXECUTED", "EX");
		statement.setString("YES", "T");
		statement.setBigDecimal("EXTR_ID", userId());
		statement.setTimestamp("EXEC_TIME", now());
		statement.setBigDecimal("SHOP_ID", shopId);
		statement.setString("RLB_NUM", num);
		statement.setString("PROGRESS", from);
		int count = statement.executeUpdate();
		statement.close();
		return count;
	}

	/**
	 * What follows the execution of a bill: for a booking with spot lines the executed sale bill
	 * of those lines, booked against it (paid by the booking), then the wedges of "execute".
	 */
	private void executed(BigDecimal shopId, String num) throws Exception {
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		// COUNT(*) without GROUP BY always yields one row, so rs.next() needs no check; with no
		// spot lines the count is 0 and the sums are null. The conditions limit this to bookings
		// that are not themselves booked against another bill.
		statement.prepare("SELECT COUNT(*) AS SPOT_LINES, SUM(B.QTY) AS QTY, SUM(B.VAL) AS VAL FROM RLB A INNER JOIN RLB_DTL B "
			+ "ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM) WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM "
			+ "AND A.RLB_KIND = :BOOK AND A.BK_RLB_NUM IS NULL AND B.BKS_MODE = :SPOT");
		statement.setBigDecimal("SHOP_ID", shopId);
		statement.setString("RLB_NUM", num);
		statement.setString("BOOK", "B");
		statement.setString("SPOT", "ST");
		ResultSet rs = statement.executeQuery();
		rs.next();
		int lines = rs.getInt("SPOT_LINES");
		Map<String, Object> values = executor(now());
		values.put("TTL_QTY", rs.getBigDecimal("QTY"));
		values.put("TTL_VAL", rs.getBigDecimal("VAL"));
		values.put("BK_RLB_NUM", num);
		values.put("SELL", "S");
		values.put("SPOT", "ST");
		rs.close();
		statement.close();
		String sale = null;
		// Only a booking with spot lines gets a sale bill; its totals are those of the spot lines
		// and it records nothing as paid.
		if (lines > 0) {
			sale = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("RLB_NUM", shopId, 1);
			Map<String, String> master = new HashMap<String, String>();
			// Master overrides bind TTL_QTY, TTL_VAL and BK_RLB_NUM from values, set the kind to
			// sale, and clear the payment, point and reference columns.
			for (String column : new String[] {"TTL_QTY", "TTL_VAL", "BK_RLB_NUM"}) {
				master.put(column, ":" + column);
			}
			master.put("RLB_KIND", ":SELL");
			master.put("TTL_PAY_VAL", "0");
			for (String column : new String[] {"PAY_TH_VAL", "STL_TH_VAL", "PNT_ENC", "PNT_PS", "EGC_VAL", "GDN_NUM",
				"GRN_NUM", "SYN_SN", "AP_BAL", "AP_TH_RATE", "AP_TH_BAL"}) {
				master.put(column, "NULL");
			}
			copy("RLB", shopId, num, sale, master, null, values);
			// Unique ids and sellers are taken for the spot lines only, matched by LINE_NUM;
			// customer information is copied whole and payments not at all.
			String spotLines = "LINE_NUM IN (SELECT X.LINE_NUM FROM RLB_DTL X WHERE X.SHOP_ID = :SHOP_ID AND "
				+ "X.RLB_NUM = :RLB_NUM AND X.BKS_MODE = :SPOT)";
			copy("RLB_DTL", shopId, num, sale, new HashMap<String, String>(), "BKS_MODE = :SPOT", values);
			copy("RLB_UID", shopId, num, sale, new HashMap<String, String>(), spotLines, values);
			copy("RLB_SLR", shopId, num, sale, new HashMap<String, String>(), spotLines, values);
			copy("RLB_CII", shopId, num, sale, new HashMap<String, String>(), null, values);
		}
		// The execute wedges run for the executed bill and then for the derived sale, each with
		// its own key.
		WedgeManager.run(RetailBillWaiter.class.getName() + ".execute", new Object[] {shopId, num});
		if (sale != null) {
			WedgeManager.run(RetailBillWaiter.class.getName() + ".execute", new Object[] {shopId, sale});
		}
	}

	/**
	 * Copies the rows of a bill in table to the bill newNum of the same shop, as executed by the
	 * session user now: columns get the SQL expressions of overrides, or keep their values.
	 */
	private void copy(String table, BigDecimal shopId, String num, String newNum, Map<String, String> overrides,
			String where, Map<String, Object> values) throws Exception {
		// LinkedHashMap keeps column names and expressions in the same order, so the INSERT list
		// and the SELECT list line up.
		Map<String, String> expressions = new LinkedHashMap<String, String>();
		for (String column : new DataDictionary(TxUnit.getConnection()).getColumnNames(table)) {
			String c = column.toUpperCase();
			// Per column: an override expression, else :NEW_NUM for RLB_NUM, else the V_ value
			// from values, else the column itself. Example: with negated QTY, an RLB_DTL row's QTY
			// becomes 0 - QTY and its RLB_NUM the new number.
			expressions.put(c, overrides.containsKey(c) ? overrides.get(c) : c.equals("RLB_NUM") ? ":NEW_NUM"
				: values.containsKey("V_" + c) ? ":V_" + c : c);
		}
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		statement.prepare("INSERT INTO " + table + " (" + String.join(", ", expressions.keySet()) + ") SELECT "
			+ String.join(", ", expressions.values()) + " FROM " + table + " WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM"
			+ (where == null ? "" : " AND " + where));
		// These entries are written into the caller's map, so later copies with the same map see
		// them too.
		values.put("SHOP_ID", shopId);
		values.put("RLB_NUM", num);
		values.put("NEW_NUM", newNum);
		// Every named parameter in the composed text is bound from values; a name with no entry
		// gets the map's null.
		for (String name : statement.getParameterNames()) {
			ResolveHelper.setParameter(statement, name, values.get(name));
		}
		statement.executeUpdate();
		statement.close();
	}

	/** The values a copied bill is executed with; the column C takes the value V_C. */
	private Map<String, Object> executor(Date now) throws Exception {
		// YES and NO serve the guard expressions; the V_ entries stamp a copy as executed by the
		// session user at now.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("YES", "T");
		values.put("NO", "F");
		for (String column : new String[] {"OPR_ID", "EXTR_ID"}) {
			values.put("V_" + column, userId());
		}
		for (String column : new String[] {"OP_TIME", "EXEC_TIME"}) {
			values.put("V_" + column, new Timestamp(now.getTime()));
		}
		values.put("V_PROGRESS", "EX");
		values.put("V_EFFECTIVE", "T");
		return values;
	}

	/**
	 * Overrides that copy each named column as its negative, 0 - column.
	 */
	private static Map<String, String> negated(String... columns) {
		Map<String, String> map = new HashMap<String, String>();
		for (String column : columns) {
			map.put(column, "0 - " + column);
		}
		return map;
	}

	/**
	 * Saves the deltas of a bill: the master (with init, without omit) by its key; a changed or
	 * removed line row is deleted by ROW_KEYS, and added and changed ones are inserted. Then the
	 * master's missing totals are taken from its lines and payments.
	 */
	private void save(BigDecimal shopId, String num, DeltaRecordSet[] deltas, Map<String, Object> init, String[] omit)
			throws Exception {
		// foreignKeyValues gives every saved row the bill's SHOP_ID and RLB_NUM, since line
		// records carry neither.
		Map<String, Object> key = new HashMap<String, Object>();
		key.put("SHOP_ID", shopId);
		key.put("RLB_NUM", num);
		for (int i = 0; i < deltas.length && i < TABLES.length; i++) {
			if (deltas[i] == null) {
				continue;
			}
			ResolveHelper helper = resolver(TABLES[i]);
			helper.foreignKeyValues = key;
			if (i == 0) {
				helper.initValues = init;
				helper.omitFields = omit;
				helper.save(deltas[i]);
				continue;
			}
			DeltaRecordSet inserts = new DeltaRecordSet();
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The delete is keyed by the bill plus ROW_KEYS; RLB_UID rows, for instance, by
			// LINE_NUM and PROD_UID.
			StringBuilder sql = new StringBuilder("DELETE FROM " + TABLES[i] + " WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM");
			for (String field : ROW_KEYS[i]) {
				sql.append(" AND ").append(field).append(" = :").append(field);
			}
			statement.prepare(sql.toString());
			for (int j = 0; j < deltas[i].recordCount(); j++) {
				int state = deltas[i].getState(j);
				Record now = deltas[i].getNewRecord(j);
				// The old record supplies the key, so an update that changes LINE_NUM still
				// deletes the row stored under the old one; without an old record the new one is
				// used.
				Record old = deltas[i].getOldRecord(j) != null ? deltas[i].getOldRecord(j) : now;
				// States 2 and 3 remove the stored row and states 1 and 2 queue the new record as
				// an insert, so an update is a delete followed by an insert.
				if (state == 2 || state == 3) {
					statement.setBigDecimal("SHOP_ID", shopId);
					statement.setString("RLB_NUM", num);
					for (String field : ROW_KEYS[i]) {
						ResolveHelper.setParameter(statement, field, old.getField(field));
					}
					statement.executeUpdate();
				}
				if (state == 1 || state == 2) {
					inserts.append(deltas[i].getRecordId(j), 1, now, null);
				}
			}
			statement.close();
			helper.save(inserts);
		}
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		// COALESCE keeps totals the client sent; only null totals are summed from lines and
		// payments, and a bill without lines or payments gets 0.
		statement.prepare("UPDATE RLB SET TTL_QTY = COALESCE(TTL_QTY, (SELECT SUM(D.QTY) FROM RLB_DTL D WHERE "
			+ "D.SHOP_ID = :SHOP_ID AND D.RLB_NUM = :RLB_NUM), 0), TTL_VAL = COALESCE(TTL_VAL, (SELECT SUM(D.VAL) FROM "
			+ "RLB_DTL D WHERE D.SHOP_ID = :SHOP_ID AND D.RLB_NUM = :RLB_NUM), 0), TTL_PAY_VAL = COALESCE(TTL_PAY_VAL, "
			+ "(SELECT SUM(P.PAY_VAL) FROM RLB_PAY P WHERE P.SHOP_ID = :SHOP_ID AND P.RLB_NUM = :RLB_NUM), 0) "
			+ "WHERE SHOP_ID = :SHOP_ID AND RLB_NUM = :RLB_NUM");
		statement.setBigDecimal("SHOP_ID", shopId);
		statement.setString("RLB_NUM", num);
		statement.executeUpdate();
		statement.close();
	}

	private static ResolveHelper resolver(String table) {
		ResolveHelper helper = new ResolveHelper();
		helper.db = TxUnit.getConnection();
		helper.table = table;
		return helper;
	}

	/** Sets field of the record (or, when the record lacks it, the init value of the row). */
	private static void set(Record record, Map<String, Object> init, String field, Object value, boolean force) {
		// When the record has no such field the value goes to init for the row instead; otherwise
		// it is written if force is set or the field is null or blank.
		RecordField f = record.getField(field);
		if (f == null) {
			init.put(field, value);
		} else if (force || f.isNull() || f.getString().length() == 0) {
			f.setAsObject(value);
		}
	}

	/** The shop's fiscal date, or today when the shop has none. */
	private static java.sql.Date fiscalDate(BigDecimal shopId, Date now) throws Exception {
		NamedStatement statement = new NamedStatement(TxUnit.getConnection());
		statement.prepare("SELECT FSCL_DATE FROM SHOP WHERE SHOP_ID = :SHOP_ID");
		statement.setBigDecimal("SHOP_ID", shopId);
		ResultSet rs = statement.executeQuery();
		java.sql.Date date = rs.next() ? rs.getDate("FSCL_DATE") : null;
		rs.close();
		statement.close();
		return date != null ? date : new java.sql.Date(now.getTime());
	}

	private static void validate(String privilege, BigDecimal shopId, VariantHolder<String> message) throws Exception {
		// The bill's shop is passed as the unit, so each privilege is checked for that shop.
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privilege, shopId, message)) {
			throw new Exception(message.value);
		}
	}

	private static Date now() throws Exception {
		// Times come from SysInformationHome, not from the local clock.
		return WaiterFactory.getWaiter(SysInformationHome.class).now();
	}

	private static BigDecimal ownerId() {
		return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
	}

	private static BigDecimal userId() {
		return (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
	}

	private static BigDecimal zero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
