/*
 * Lists and saves a retail circle warehouse's published stock rates at one of three levels, chosen
 * by a kind index (0 product, 1 class, 2 category) into TABLES and SELECTS. The public methods
 * only pick that index and pass through to the private list and flush. list checks the view
 * privilege, maps the query's output names to their column expressions, and loads the matching
 * rows. flush checks a privilege for every changed row before saving anything, then saves the
 * delta on the current transaction's connection. Any failure is written to message and returns
 * false, and a failed save also marks the transaction for rollback.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.RetailCircleProductHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The published stock rates of a retail circle's warehouse: per product (RCC_PROD), product class
 * (RCC_PROD_CLS) or product category (RCC_PROD_CAT), as the circle's STK_PUBL_CTRL (P, C, T)
 * chooses. A rate overrides the warehouse's and the circle's rate of stock published to customer
 * orders (see PublishedStockWaiter).
 */
public class RetailCircleProductWaiter implements RetailCircleProductHome {
	/** The rate tables and the column each one keys its rates by. */
	private static final String[][] TABLES = {{"RCC_PROD", "PROD_ID"}, {"RCC_PROD_CLS", "PROD_CLS_ID"},
		{"RCC_PROD_CAT", "PROD_CAT_ID"}};

	/**
	 * HEAD starts with "SELECT " (7 characters), which list depends on when it cuts out the column
	 * list.
	 */
	private static final String HEAD = "SELECT A.RCC_ID, R.RCC_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, "
		+ "B.UNIT_NAME AS WAREH_NAME, ";

	/**
	 * The %s takes the rate table's name. Each SELECTS entry ends its own columns with a comma so
	 * that STK_PUBL_RATE joins the list.
	 */
	private static final String TAIL = " A.STK_PUBL_RATE FROM %s A INNER JOIN RCC R ON (A.RCC_ID = R.RCC_ID) "
		+ "LEFT OUTER JOIN WAREH W ON (A.WAREH_ID = W.WAREH_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.WAREH_ID = C.UNIT_ID AND W.OWNER_ID = C.OWNER_ID) "
		+ "LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID) ";

	/**
	 * Entries are indexed like TABLES. list parses the text before " FROM ", so columns must be
	 * separated by ", " and aliases written with " AS ".
	 */
	private static final String[] SELECTS = {
		HEAD + "A.PROD_ID, E.PROD_CODE, F.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, G.PROD_CAT_NAME, "
			+ "E.COLOR_ID, E.EDITION, F.SPEC_GRP_ID, E.SPEC_ID, F.BRAND_ID, F.YEAR_VAL, F.SEASON,"
			+ String.format(TAIL, "RCC_PROD") + "LEFT OUTER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID) "
			+ "LEFT OUTER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID) "
			+ "LEFT OUTER JOIN PROD_CAT G ON (F.PROD_CAT_ID = G.PROD_CAT_ID)",
		HEAD + "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, G.PROD_CAT_NAME, F.EDITION, F.SPEC_GRP_ID, "
			+ "F.BRAND_ID, F.YEAR_VAL, F.SEASON," + String.format(TAIL, "RCC_PROD_CLS")
			+ "LEFT OUTER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID) "
			+ "LEFT OUTER JOIN PROD_CAT G ON (F.PROD_CAT_ID = G.PROD_CAT_ID)",
		HEAD + "A.PROD_CAT_ID, G.PROD_CAT_NAME," + String.format(TAIL, "RCC_PROD_CAT")
			+ "LEFT OUTER JOIN PROD_CAT G ON (A.PROD_CAT_ID = G.PROD_CAT_ID)"};

	/**
	 * rcNum is used as the RCC_ID value, and sgId as the WAREH_ID, in the query.
	 */
	public boolean listProduct(String rcNum, BigDecimal sgId, Object condition, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		return list(0, rcNum, sgId, condition, records, message);
	}

	public boolean flushProduct(String rcNum, BigDecimal sgId, Object data, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		return flush(0, rcNum, sgId, data, records, message);
	}

	public boolean listProductClass(String rcNum, BigDecimal sgId, Object condition, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		return list(1, rcNum, sgId, condition, records, message);
	}

	public boolean flushProductClass(String rcNum, BigDecimal sgId, Object data, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		return flush(1, rcNum, sgId, data, records, message);
	}

	public boolean listProductCatogory(String rcNum, BigDecimal sgId, Object condition, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		return list(2, rcNum, sgId, condition, records, message);
	}

	public boolean flushProductCatogory(String rcNum, BigDecimal sgId, Object data, VariantHolder<Object> records,
			VariantHolder<String> message) throws RemoteException {
		return flush(2, rcNum, sgId, data, records, message);
	}

	/**
	 * Saves rate rows that carry their circle and warehouse (RCC_ID, WAREH_ID) and one of PROD_ID,
	 * PROD_CLS_ID or PROD_CAT_ID, which names the table.
	 */
	public boolean flush(Object changes, VariantHolder<Object> records, VariantHolder<String> message)
			throws RemoteException {
		DeltaRecordSet delta = (DeltaRecordSet) changes;
		int kind = 0;
		// Scans the delta's format for each key column except the last. For example, a format
		// containing PROD_CLS_ID stops at kind 1, and a format with neither PROD_ID nor
		// PROD_CLS_ID falls through to kind 2.
		while (kind < TABLES.length - 1 && delta.getFormat().indexOf(TABLES[kind][1]) < 0) {
			kind++;
		}
		// With a null circle, no foreign key values are set, so each row must carry its own RCC_ID
		// and WAREH_ID. Each row's privilege is then checked against its own WAREH_ID.
		return flush(kind, null, null, changes, records, message);
	}

	/** The rates of one kind of a circle's warehouse (RETAIL_CIRCLE_PRODUCT_VIEW). */
	private boolean list(int kind, String rccId, BigDecimal warehId, Object condition, VariantHolder<Object> records,
			VariantHolder<String> message) {
		try {
			validate("RETAIL_CIRCLE_PRODUCT_VIEW", warehId, message);
			String select = SELECTS[kind];
			Map<String, String> fields = new HashMap<String, String>();
			// Maps each output name to its qualified expression. "C.UNIT_NUM AS WAREH_NUM" gives
			// WAREH_NUM → C.UNIT_NUM, and "E.PROD_CODE" drops its two-character prefix to give
			// PROD_CODE → E.PROD_CODE. Any stray comma is removed from the expression.
			for (String item : select.substring(7, select.indexOf(" FROM ")).split(", ")) {
				String[] parts = item.trim().split(" AS ");
				fields.put(parts.length > 1 ? parts[1] : parts[0].substring(2), parts[0].replace(",", "").trim());
			}
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			// The map lets condition refer to columns by their output names. The kind's key column
			// is passed qualified with the rate table's alias A.
			ProvideHelper.composeSql(statement, select, "A.RCC_ID = :RCC_ID AND A.WAREH_ID = :WAREH_ID", "", "",
				"A." + TABLES[kind][1], condition, fields);
			statement.setString("RCC_ID", rccId);
			statement.setBigDecimal("WAREH_ID", warehId);
			// A RecordSet the caller passes in is reused and filled. Any other value is replaced
			// with a new one.
			if (!(records.value instanceof RecordSet)) {
				records.value = new RecordSet();
			}
			RecordSetHelper.loadFromResultSet(statement.executeQuery(), (RecordSet) records.value);
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			return false;
		}
	}

	/**
	 * Saves the rate changes (data: a DeltaRecordSet) of one kind, into the circle rccId and the
	 * warehouse warehId when given; added, changed and removed rows need RETAIL_CIRCLE_PRODUCT_ADD,
	 * _MODIFY and _DELETE. records gets the delta.
	 */
	private boolean flush(int kind, String rccId, BigDecimal warehId, Object data, VariantHolder<Object> records,
			VariantHolder<String> message) {
		try {
			DeltaRecordSet delta = (DeltaRecordSet) data;
			// State 1 needs the add privilege, 2 the modify privilege, and any higher state the
			// delete privilege. Rows with state 0 or below are not checked. All rows are checked
			// before saving, so a single denied row stops the whole save.
			for (int i = 0; i < delta.recordCount(); i++) {
				int state = delta.getState(i);
				if (state > 0) {
					validate(state == 1 ? "RETAIL_CIRCLE_PRODUCT_ADD" : state == 2 ? "RETAIL_CIRCLE_PRODUCT_MODIFY"
						: "RETAIL_CIRCLE_PRODUCT_DELETE", warehId != null ? warehId
						: delta.getNewRecord(i).getField("WAREH_ID").getNumber(), message);
				}
			}
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = TABLES[kind][0];
			// When a circle is given, it and the warehouse are handed to the helper as foreign key
			// values for the saved rows.
			if (rccId != null) {
				HashMap<String, Object> keys = new HashMap<String, Object>();
				keys.put("RCC_ID", rccId);
				keys.put("WAREH_ID", warehId);
				helper.foreignKeyValues = keys;
			}
			helper.save(delta);
			if (records != null) {
				records.value = delta;
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Marks the transaction for rollback so that work already done in it is undone along
			// with the failed save.
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Asks the user privilege waiter whether the privilege holds for the warehouse, using
	 * Global.UNKNOWN_ID when there is none. A denial is thrown as an IllogicException carrying the
	 * message, so the caller's catch returns false.
	 */
	private static void validate(String privilege, BigDecimal warehId, VariantHolder<String> message) throws Exception {
		if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, privilege,
				warehId == null ? Global.UNKNOWN_ID : warehId, message)) {
			throw new IllogicException(message.value);
		}
	}
}
