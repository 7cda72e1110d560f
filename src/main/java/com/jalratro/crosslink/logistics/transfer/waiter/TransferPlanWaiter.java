/*
 * Serves transfer plans to clients as a fixed six-slot array of record sets: a TFP header plus
 * rows from TFP_WAREH, TFP_DTL, TFP_BXI, TFP_DTL_ALLOC and TFP_BXI_ALLOC, always in that slot
 * order. getStructure and get fill that array. add and modify write it back through one
 * ResolveHelper keyed by UNIT_ID and TFP_NUM, and remove deletes the header and its children
 * together. generate turns a plan's allocation rows into one priced transfer note per
 * delivery/receiving warehouse pair and then removes the plan, all inside the caller's
 * transaction, which every writing method marks for rollback on failure. listAssisInfo and
 * refreshWarehouseInfo are read-only reports that combine stock and net sales per product.
 */
package com.jalratro.crosslink.logistics.transfer.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.config.homeintf.TfnTypeHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferPlanHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds no instance state beyond static query text. Every method opens its own NamedStatement on
 * the transaction's connection from TxUnit, and reads the session's OWNER_ID and USER_ID topics
 * for the owning unit and the operator.
 */
public class TransferPlanWaiter implements TransferPlanHome {

	/**
	 * Header columns of TFP with no WHERE clause. Every caller appends its own condition, and list
	 * hands the text to ProvideHelper.composeSql, which adds filters and ordering.
	 */
	private static final String HEADER_QUERY = "SELECT A.UNIT_ID, A.TFP_NUM, A.TFP_KIND, "
			+ "A.UNIT_HIER_ID, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.BXI_ENABLED, A.TFN_TYPE, A.OPR_ID, A.OP_TIME, A.REMARKS "
			+ "FROM TFP A";
	
	/**
	 * Warehouses listed on a plan, with the name from SYS_UNIT and the number from SYS_UNIT_OWNER
	 * matched on the warehouse's own OWNER_ID. Because all joins are inner, a TFP_WAREH row
	 * without matching SYS_UNIT, WAREH and owner rows is not returned.
	 */
	private static final String WAREH_QUERY = "SELECT A.WAREH_ID, B.UNIT_NAME AS WAREH_NAME, C.UNIT_NUM AS WAREH_NUM FROM "
			+ "(((TFP_WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
			+ "INNER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)) "
			+ "INNER JOIN SYS_UNIT_OWNER C ON (D.WAREH_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID)) ";

	/**
	 * Detail products with code, class, colour, edition and spec from PRODUCT, and name, QTY_DIGIT
	 * and spec group from PROD_CLS. Rows whose product or class row is missing drop out through
	 * the inner joins.
	 */
	private static final String DETAIL_QUERY = "SELECT A.PROD_ID, A.REMARKS, B.PROD_CODE, B.PROD_CLS_ID, "
			+ "C.PROD_CLS_CODE, B.COLOR_ID, B.EDITION, B.SPEC_ID, C.PROD_NAME, C.QTY_DIGIT, C.SPEC_GRP_ID FROM("
			+ "(TFP_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
			+ "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" + ")";

	/**
	 * Reads TFP_BXI rows as stored, keyed by class, colour, edition and EGN_STR, together with
	 * SAT_ID and UNIT_QTY.
	 */
	private static final String BXI_QUERY = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
			+ "A.SAT_ID, A.UNIT_QTY, A.REMARKS FROM TFP_BXI A ";

	/**
	 * Allocation lines with the code, name and number of both warehouses. SYS_UNIT and
	 * SYS_UNIT_OWNER are outer-joined, so a missing name leaves nulls. WAREH is inner-joined on
	 * both sides, so an allocation whose delivery or receiving warehouse has no WAREH row is left
	 * out.
	 */
	private static final String ALLOC_DETAIL_QUERY = "SELECT A.PROD_ID, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.QTY, "
			+ "B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.SPEC_ID, C.PROD_NAME, "
			+ "C.QTY_DIGIT, C.SPEC_GRP_ID, C.PROD_CLS_CODE, "
			+ "F.UNIT_NAME AS DELIV_WAREH_NAME, F.UNIT_CODE AS DELIV_WAREH_CODE, "
			+ "G.UNIT_NUM AS DELIV_WAREH_NUM, "
			+ "H.UNIT_CODE AS RCV_WAREH_CODE, "
			+ "H.UNIT_NAME AS RCV_WAREH_NAME, I.UNIT_NUM AS RCV_WAREH_NUM FROM ((((((((TFP_DTL_ALLOC A"
			+ " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
			+ " LEFT OUTER JOIN SYS_UNIT F ON (F.UNIT_ID = A.DELIV_WAREH_ID)) "
			+ "INNER JOIN WAREH D1 ON (A.DELIV_WAREH_ID = D1.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (G.UNIT_ID = D1.WAREH_ID AND G.OWNER_ID = D1.OWNER_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT H ON (H.UNIT_ID = A.RCV_WAREH_ID)) "
			+ "INNER JOIN WAREH R1 ON (A.RCV_WAREH_ID = R1.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (I.UNIT_ID = R1.WAREH_ID AND I.OWNER_ID = R1.OWNER_ID))"; 

	/**
	 * Box allocations with their BOX value, read without joins. Rows are returned here even when
	 * generate's query, which inner-joins TFP_BXI, would drop them.
	 */
	private static final String BXI_ALLOC_QUERY = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.BOX FROM TFP_BXI_ALLOC A";

	public TransferPlanWaiter() {
	}

	/**
	 * Fills the six slots with column layout only. Each query gets WHERE 1 = 2, which no row
	 * satisfies, so loadFromResultSet receives an empty result. A null result.value gets six new
	 * TransientRecordSets. A caller's array may leave slots null to skip them, but it must have at
	 * least six entries, or the index error is caught and false is returned.
	 */
	public boolean getStructure(VariantHolder<Object> result,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			if (result.value == null) {
				result.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			// Slot order is shared with get, add and modify: 0 header, 1 warehouses, 2 details, 3
			// bxi, 4 allocations, 5 bxi allocations.
			RecordSet headerRs = ((RecordSet[]) result.value)[0];
			RecordSet warehRs = ((RecordSet[]) result.value)[1];
			RecordSet dtlRs = ((RecordSet[]) result.value)[2];
			RecordSet bxiRs = ((RecordSet[]) result.value)[3];
			RecordSet allocRs = ((RecordSet[]) result.value)[4];
			RecordSet bxiAllocRs = ((RecordSet[]) result.value)[5];
			// One statement object is re-prepared for each query, and each result is loaded before
			// the next prepare replaces it.
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ResultSet rs = null;

			if (headerRs != null) {
				stmt.prepare(HEADER_QUERY + " WHERE 1 = 2");
				rs = stmt.executeQuery();

				RecordSetHelper.loadFromResultSet(rs, headerRs);
			}
			
			if (warehRs != null) {
				stmt.prepare(WAREH_QUERY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), warehRs);
			}

			if (dtlRs != null) {
				stmt.prepare(DETAIL_QUERY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlRs);
			}

			if (bxiRs != null) {
				stmt.prepare(BXI_QUERY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRs);
			}

			if (allocRs != null) {
				stmt.prepare(ALLOC_DETAIL_QUERY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), allocRs);
			}

			if (bxiAllocRs != null) {
				stmt.prepare(BXI_ALLOC_QUERY + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
						bxiAllocRs);
			}

			return true;
		} catch (Exception e) {
			// Failures are formatted into errorCode and reported as false rather than thrown.
			ExceptionFormat.format(e, errorCode);

			return false;
		}
	}

	/**
	 * The key is Object[]{UNIT_ID as BigDecimal, TFP_NUM as String}. Unlike the other methods, a
	 * failure here surfaces as a thrown RemoteException. A missing plan does not fail: errorCode
	 * gets the not-exists message, the child queries still run and come back empty, and true is
	 * returned.
	 */
	public boolean get(Object key, VariantHolder<Object> result,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
			String tfpNum = (String) (((Object[]) key)[1]);

			// result may be null to test existence only. Then every slot below is null, and the
			// queries still execute but nothing is loaded.
			if ((result != null) && (result.value == null)) {
				result.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
			}

			RecordSet headerRs = (result != null) ? ((RecordSet[]) result.value)[0]
					: null;
			RecordSet warehRs = (result != null) ? ((RecordSet[]) result.value)[1]
					: null;
			RecordSet dtlRs = (result != null) ? ((RecordSet[]) result.value)[2]
					: null;
			RecordSet bxiRs = (result != null) ? ((RecordSet[]) result.value)[3]
					: null;
			RecordSet allocRs = (result != null) ? ((RecordSet[]) result.value)[4]
					: null;
			RecordSet bxiAllocRs = (result != null) ? ((RecordSet[]) result.value)[5]
					: null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ResultSet rs = null;
			String sqlText = HEADER_QUERY + " WHERE UNIT_ID = :UNIT_ID"
					+ " AND TFP_NUM = :TFP_NUM";

			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			rs = stmt.executeQuery();

			boolean found;

			// With a header set, existence is judged from the loaded row count; without one, from
			// whether the cursor has a first row.
			if (headerRs != null) {
				RecordSetHelper.loadFromResultSet(rs, headerRs);
				found = headerRs.recordCount() > 0;
			} else {
				found = rs.next();
			}

			if (!found) {
				// The message is the MSG_DOC_DOES_NOT_EXIST sentence, with the TFP caption and the
				// plan number as its two arguments.
				errorCode.value = MessageFormat
						.format(DataModel
								.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
								DataModel.getDefault().getCaption("TFP"),
								tfpNum);
			}
			
			// Child queries filter on A.UNIT_ID and A.TFP_NUM, the same pair as the header, and
			// both parameters are bound again after every prepare.
			sqlText = WAREH_QUERY + " WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.TFP_NUM = :TFP_NUM";
			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			
			rs = stmt.executeQuery();
			
			if (warehRs != null) {
				RecordSetHelper.loadFromResultSet(rs, warehRs);
			}

			sqlText = DETAIL_QUERY + " WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.TFP_NUM = :TFP_NUM";

			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			rs = stmt.executeQuery();

			if (dtlRs != null) {
				RecordSetHelper.loadFromResultSet(rs, dtlRs);
			}

			// Allocations are fetched before bxi rows here, but each lands in its fixed slot (4
			// and 3), so the fetch order does not change the result.
			sqlText = ALLOC_DETAIL_QUERY + " WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.TFP_NUM = :TFP_NUM";

			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			rs = stmt.executeQuery();

			if (allocRs != null) {
				RecordSetHelper.loadFromResultSet(rs, allocRs);
			}

			sqlText = BXI_QUERY + " WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.TFP_NUM = :TFP_NUM";
			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			rs = stmt.executeQuery();

			if (bxiRs != null) {
				RecordSetHelper.loadFromResultSet(rs, bxiRs);
			}

			sqlText = BXI_ALLOC_QUERY + " WHERE A.UNIT_ID = :UNIT_ID"
					+ " AND A.TFP_NUM = :TFP_NUM";

			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			rs = stmt.executeQuery();

			if (bxiAllocRs != null) {
				RecordSetHelper.loadFromResultSet(rs, bxiAllocRs);
			}

			return true;
		} catch (Exception e) {
			// Any failure, including a key that is not a two-element array of the right types,
			// becomes a RemoteException carrying the formatted message.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * Lists the session owner's plan headers into the record set passed in result.value.
	 * composeSql merges the client's params with the fixed filter A.UNIT_ID = :UNIT_ID and puts
	 * TFP_NUM in the ordering position (listAssisInfo passes ORDER BY text there). fieldMap turns
	 * the client's field names into A.-qualified columns.
	 */
	public boolean list(Object params, VariantHolder<Object> result,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			RecordSet rs = (RecordSet) result.value;

			// set the field map
			HashMap fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("TFP_NUM", "A.TFP_NUM");
			fieldMap.put("TFP_KIND", "A.TFP_KIND");
			fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
			fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			fieldMap.put("BXI_ENABLED", "A.BXI_ENABLED");
			fieldMap.put("TFN_TYPE", "A.TFN_TYPE");
			fieldMap.put("OPR_ID", "A.OPR_ID");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("REMARKS", "A.REMARKS");

			StringBuffer filterSQL = new StringBuffer(
					"A.UNIT_ID = :UNIT_ID");

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(stmt, HEADER_QUERY, filterSQL.toString(),
					"", "", "TFP_NUM", params, fieldMap);

			// Bound after composeSql because the placeholder sits in the fixed filter. The value
			// is the session's OWNER_ID topic, not anything in params.
			stmt.setBigDecimal("UNIT_ID", (java.math.BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);

			return false;
		}
	}

	/**
	 * Inserts a new plan from six delta sets in the getStructure slot order. The header set must
	 * hold exactly one record whose state is 1 (modify requires 2). Anything else throws
	 * IllegalArgumentException, which, like every failure here, is formatted into errorCode, marks
	 * the transaction for rollback and returns false. newKey receives {unitId, tfpNum}.
	 */
	public boolean add(Object params, Object deltas,
			VariantHolder<Object> newKey, VariantHolder<Object> entity,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			DeltaRecordSet headerDs = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet warehDs = ((DeltaRecordSet[]) deltas)[1];
			DeltaRecordSet dtlDs = ((DeltaRecordSet[]) deltas)[2];
			DeltaRecordSet bxiDs = ((DeltaRecordSet[]) deltas)[3];
			DeltaRecordSet allocDs = ((DeltaRecordSet[]) deltas)[4];
			DeltaRecordSet bxiAllocDs = ((DeltaRecordSet[]) deltas)[5];

			if ((headerDs.recordCount() != 1)
					|| (headerDs.getState(0) != 1)) {
				throw new IllegalArgumentException();
			}

			java.math.BigDecimal unitId = (java.math.BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			// The plan number is requested from SysRefNumberHome under TFP_NUM for the session's
			// owner, asking for one number, and is cast to String.
			String tfpNum = (String) WaiterFactory
					.getWaiter(SysRefNumberHome.class).fetch("TFP_NUM",
					unitId, 1);

			newKey.value = new Object[] { unitId, tfpNum };

			// Get system date time
			java.util.Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			// Operator and time are stamped server-side on the header's new record, overwriting
			// whatever the client sent. The operator is the session's USER_ID and the time comes
			// from SysInformationHome.
			headerDs
					.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(java.math.BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			headerDs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			// One ResolveHelper is reused. It is first set to the TFP header with all five child
			// tables named, then retargeted per child with childTables cleared. foreignKeyValues
			// supplies UNIT_ID and TFP_NUM to every save, which is how child rows get the newly
			// drawn plan number.
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "TFP";
			rh.childTables = new String[] { "TFP_WAREH", "TFP_DTL",
					"TFP_DTL_ALLOC", "TFP_BXI", "TFP_BXI_ALLOC" };
			rh.option = 1;
			
			HashMap fkValues = new HashMap();
			fkValues.put("UNIT_ID", unitId);
			fkValues.put("TFP_NUM", tfpNum);
			rh.foreignKeyValues = fkValues;
			rh.save(headerDs);

			// Empty child sets are skipped. The header is always saved first, so child rows are
			// written after the row they belong to.
			if (warehDs.recordCount() > 0) {
				rh.table = "TFP_WAREH";
				rh.childTables = null;
				rh.save(warehDs);
			}
			
			if (dtlDs.recordCount() > 0) {
				rh.table = "TFP_DTL";
				rh.childTables = null;
				rh.save(dtlDs);
			}

			if (allocDs.recordCount() > 0) {
				rh.table = "TFP_DTL_ALLOC";
				rh.childTables = null;
				rh.save(allocDs);
			}

			if (bxiDs.recordCount() > 0) {
				rh.table = "TFP_BXI";
				rh.childTables = null;
				rh.save(bxiDs);
			}

			if (bxiAllocDs.recordCount() > 0) {
				rh.table = "TFP_BXI_ALLOC";
				rh.childTables = null;
				rh.save(bxiAllocDs);
			}

			// The returned entity mirrors the input slot order (bxi in slot 3, allocations in slot
			// 4), even though allocations are saved before bxi rows above.
			DeltaRecordSet[] result = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(headerDs, result[0]);
			RecordSetHelper.saveToDeltaRecordSet(warehDs, result[1]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, result[2]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, result[3]);
			RecordSetHelper.saveToDeltaRecordSet(allocDs, result[4]);
			RecordSetHelper.saveToDeltaRecordSet(bxiAllocDs, result[5]);

			entity.value = result;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);
			// Marks the surrounding transaction for rollback, so the header and any child rows
			// already saved are not committed.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Updates an existing plan identified by key {UNIT_ID, TFP_NUM}. The flow matches add, except
	 * that the header record must be in state 2, no number is drawn, and newKey is the key
	 * unchanged. OPR_ID and OP_TIME are restamped, so they record the latest change.
	 */
	public boolean modify(Object key, Object deltas,
			VariantHolder<Object> newKey, VariantHolder<Object> entity,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			java.math.BigDecimal unitId = (java.math.BigDecimal) (((Object[]) key)[0]);
			String tfpNum = (String) (((Object[]) key)[1]);
			DeltaRecordSet headerDs = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet warehDs = ((DeltaRecordSet[]) deltas)[1];
			DeltaRecordSet dtlDs = ((DeltaRecordSet[]) deltas)[2];
			DeltaRecordSet bxiDs = ((DeltaRecordSet[]) deltas)[3];
			DeltaRecordSet allocDs = ((DeltaRecordSet[]) deltas)[4];
			DeltaRecordSet bxiAllocDs = ((DeltaRecordSet[]) deltas)[5];

			if ((headerDs.recordCount() != 1)
					|| (headerDs.getState(0) != 2)) {
				throw new IllegalArgumentException();
			}

			newKey.value = key;

			// Get system date time
			java.util.Date now = WaiterFactory
					.getWaiter(SysInformationHome.class).now();

			headerDs
					.getNewRecord(0)
					.getField("OPR_ID")
					.setNumber(
							(java.math.BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("USER_ID"));
			headerDs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "TFP";
			rh.childTables = new String[] { "TFP_WAREH", "TFP_DTL", "TFP_DTL_ALLOC", "TFP_BXI", "TFP_BXI_ALLOC" };
			rh.option = 1;
			// The key's UNIT_ID and TFP_NUM, not values carried in the deltas, are the foreign-key
			// values for every table saved.
			HashMap fkValues = new HashMap();
			fkValues.put("UNIT_ID", unitId);
			fkValues.put("TFP_NUM", tfpNum);
			rh.foreignKeyValues = fkValues;
			rh.save(headerDs);

			if (warehDs.recordCount() > 0) {
				rh.table = "TFP_WAREH";
				rh.childTables = null;
				rh.save(warehDs);
			}
			
			if (dtlDs.recordCount() > 0) {
				rh.table = "TFP_DTL";
				rh.childTables = null;
				rh.save(dtlDs);
			}

			if (allocDs.recordCount() > 0) {
				rh.table = "TFP_DTL_ALLOC";
				rh.childTables = null;
				rh.save(allocDs);
			}

			if (bxiDs.recordCount() > 0) {
				rh.table = "TFP_BXI";
				rh.childTables = null;
				rh.save(bxiDs);
			}

			if (bxiAllocDs.recordCount() > 0) {
				rh.table = "TFP_BXI_ALLOC";
				rh.childTables = null;
				rh.save(bxiAllocDs);
			}

			DeltaRecordSet[] result = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(headerDs, result[0]);
			RecordSetHelper.saveToDeltaRecordSet(warehDs, result[1]);
			RecordSetHelper.saveToDeltaRecordSet(dtlDs, result[2]);
			RecordSetHelper.saveToDeltaRecordSet(bxiDs, result[3]);
			RecordSetHelper.saveToDeltaRecordSet(allocDs, result[4]);
			RecordSetHelper.saveToDeltaRecordSet(bxiAllocDs, result[5]);

			entity.value = result;
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Deletes a plan together with its rows in all five child tables. The key's unit must equal
	 * the session's OWNER_ID by equals, which for BigDecimal also compares scale, so 5 and 5.0
	 * differ. Otherwise IllegalArgumentException leads to errorCode, rollback and false.
	 */
	public boolean remove(Object key, VariantHolder<String> errorCode)
			throws RemoteException {
		try {
			java.math.BigDecimal unitId = (java.math.BigDecimal) (((Object[]) key)[0]);

			if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
					.equals(unitId)) {
				throw new IllegalArgumentException();
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "TFP";
			rh.childTables = new String[] { "TFP_WAREH", "TFP_DTL", "TFP_DTL_ALLOC", "TFP_BXI", "TFP_BXI_ALLOC" };
			rh.removeByKey(key);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Turns a plan into transfer notes. key is {UNIT_ID, TFP_NUM}, and params is a HashMap whose
	 * PROGRESS entry sets how far each note goes: CN confirms it, CK confirms then checks it, and
	 * other values only add it. One note is added per distinct delivery/receiving warehouse pair
	 * in TFP_DTL_ALLOC, and after all succeed the plan is removed. Any failure marks the
	 * transaction for rollback, so notes created earlier in the loop are not committed either.
	 */
	public boolean generate(Object key, Object params,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			java.math.BigDecimal unitId = (java.math.BigDecimal) (((Object[]) key)[0]);
			String tfpNum = (String) (((Object[]) key)[1]);
			// PROGRESS must be present, because equals is later called on it for every note.
			String progress = (String) ((HashMap) params).get("PROGRESS");
			
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Writes TFN_TYPE onto itself, changing no data. The affected-row count tells whether
			// the plan exists, and on databases that lock updated rows the update also holds the
			// plan row for the rest of the transaction.
			String sqlText = "UPDATE TFP SET TFN_TYPE = TFN_TYPE "
					+ "WHERE UNIT_ID = :UNIT_ID AND TFP_NUM = :TFP_NUM";
			
			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			
			if (stmt.executeUpdate() == 0) {
				throw new Exception(
						MessageFormat
								.format(DataModel
										.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
												DataModel.getDefault().getCaption("TFP"),
										tfpNum));
			}
			
			sqlText = "SELECT TFN_TYPE, UNIT_HIER_ID, REMARKS FROM TFP "
					+ "WHERE UNIT_ID = :UNIT_ID AND TFP_NUM = :TFP_NUM";
			
			stmt.prepare(sqlText);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("TFP_NUM", tfpNum);
			
			ResultSet rs = stmt.executeQuery();
	    	
	    	// The update above showed that the row exists, so the first next() is expected to land
	    	// on it.
	    	rs.next();
	    		    	
	    	String tfnType = rs.getString("TFN_TYPE");
	    	String unitHierId = rs.getString("UNIT_HIER_ID");
	    	String remarks = rs.getString("REMARKS");
	    	
	    	rs.close();
	    	
			VariantHolder valueHolder = new VariantHolder();

			valueHolder.value = new RecordSet();

			// The TFN_TYPE configuration row. Its record 0 supplies DR_DIFF_JGD and BXI_ENABLED
			// for every note header.
			TfnTypeHome h = WaiterFactory
					.getWaiter(TfnTypeHome.class);

			if (!h.get(tfnType, valueHolder, errorCode)) {
				throw new Exception(errorCode.value);
			}

			RecordSet tfnRs = (RecordSet) valueHolder.value;
	    	
	    	// TRANSFER_PRICE_SOURCE chooses the price when both warehouses share a fiscal unit:
	    	// PP, SP, UC, TP, or any other value for the PB retail price. It must be non-null
	    	// whenever that branch is reached.
	    	String transferPriceSource = WaiterFactory.getWaiter
	    			(SysParameterHome.class).getValue("TRANSFER_PRICE_SOURCE");
	    	
	    	// Distinct warehouse pairs, each resolved to its owning unit and fiscal unit. This
	    	// ORDER BY matches the one on the two line queries below, which the merge walk in the
	    	// loop relies on.
	    	sqlText = "SELECT DISTINCT A.DELIV_WAREH_ID, D.OWNER_ID AS DELIV_UNIT_ID, D.FSCL_UNIT_ID AS DELIV_FSCL_UNIT_ID,"
					    + " A.RCV_WAREH_ID, E.FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, E.OWNER_ID AS RCV_UNIT_ID FROM ((TFP_DTL_ALLOC A"
					    + " INNER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID)) INNER JOIN WAREH E ON (A.RCV_WAREH_ID = E.WAREH_ID))"
					    + " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM"
					    + " ORDER BY A.DELIV_WAREH_ID, A.RCV_WAREH_ID";
	    	
	    	stmt.prepare(sqlText);
	    	stmt.setBigDecimal("UNIT_ID", unitId);
	    	stmt.setString("TFP_NUM", tfpNum);
	    	
	    	RecordSet warehRs = new RecordSet();
	    	
	    	RecordSetHelper.loadFromResultSet(stmt.executeQuery(), warehRs);
	    	
	    	// Allocation lines sorted by delivery warehouse, receiving warehouse, then product
	    	// class, so consecutive lines of one class can share one price lookup. LST_PRICE feeds
	    	// the TP source.
	    	sqlText = "SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, D.FSCL_UNIT_ID AS DELIV_FSCL_UNIT_ID, "
	    			+ "E.FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, A.PROD_ID, B.PROD_CLS_ID, C.LST_PRICE, A.QTY"
					+ " FROM ((((TFP_DTL_ALLOC A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"
					+ " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
					+ " INNER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID))"
					+ " INNER JOIN WAREH E ON (A.RCV_WAREH_ID = E.WAREH_ID))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM"
					+ " ORDER BY A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID";

	    	stmt.prepare(sqlText);
	    	stmt.setBigDecimal("UNIT_ID", unitId);
	    	stmt.setString("TFP_NUM", tfpNum);
	    	
	    	RecordSet allocRs = new RecordSet();
	    	
	    	RecordSetHelper.loadFromResultSet(stmt.executeQuery(), allocRs);

	    	// Box allocations inner-joined with TFP_BXI on the full class, colour, edition and
	    	// EGN_STR key to pick up SAT_ID and UNIT_QTY. A box allocation without a matching
	    	// TFP_BXI row is not carried into any note.
	    	sqlText = "SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, C.FSCL_UNIT_ID AS DELIV_FSCL_UNIT_ID,"
		    		+ " D.FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID,"
		    		+ " A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.SAT_ID, B.UNIT_QTY, A.BOX"
					+ " FROM (((TFP_BXI_ALLOC A INNER JOIN TFP_BXI B ON"
					+ " (A.UNIT_ID = B.UNIT_ID AND A.TFP_NUM = B.TFP_NUM"
				    + " AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID"
				    + " AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR))"
				    + " INNER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID))"
				    + " INNER JOIN WAREH D ON (A.RCV_WAREH_ID = D.WAREH_ID))"
				    + " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM"
				    + " ORDER BY A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION";
	    	
	    	stmt.prepare(sqlText);
	    	stmt.setBigDecimal("UNIT_ID", unitId);
	    	stmt.setString("TFP_NUM", tfpNum);
	    	
	    	RecordSet bxiAllocRs = new RecordSet();
	    	
	    	RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiAllocRs);
	    	
	    	// Generate a transfer note for each delivery/receiving warehouse pair
	    	TransferNoteHome h1 = WaiterFactory
					.getWaiter(TransferNoteHome.class);

	    	// These three delta sets are created once and reused for every pair. Each iteration
	    	// saves that pair's newly built record sets into them before add.
	    	DeltaRecordSet noteHeaderDs = new DeltaRecordSet();
	    	DeltaRecordSet noteDtlDs = new DeltaRecordSet();
	    	DeltaRecordSet noteBxiDs = new DeltaRecordSet();

	    	PurchasePriceHome h2 = WaiterFactory
			.getWaiter(PurchasePriceHome.class);
	    	SalesPriceHome h3 = WaiterFactory
			.getWaiter(SalesPriceHome.class);
			StockCostHome h4 = WaiterFactory
				.getWaiter(StockCostHome.class);
			RetailPriceHome h5 = WaiterFactory
				.getWaiter(RetailPriceHome.class);
	    	// Price cache: the pair and class of the last lookup, with its results in priceValue
	    	// and mkPriceValue. It is kept across pairs, but a change of pair always forces a new
	    	// lookup.
	    	java.math.BigDecimal currDelivWarehId = null;
		   	java.math.BigDecimal currRcvWarehId = null;
		   	java.math.BigDecimal currProdClsId = null;
			PriceValue priceValue = null;
			PriceValue mkPriceValue = null;
	    	VariantHolder priceHolder = new VariantHolder();
	    	
	    	// Cursors into allocRs and bxiAllocRs. They only move forward, so each line is visited
	    	// once across the whole loop; this works because all three queries sort by the same
	    	// warehouse IDs.
	    	int i = 0;
	    	int j = 0;
	    	
	    	for (int r = 0; r < warehRs.recordCount(); r++) {
		    	java.math.BigDecimal delivWarehId = warehRs.getRecord(r)
					.getField("DELIV_WAREH_ID").getNumber();
				java.math.BigDecimal delivFsclUnitId = warehRs.getRecord(r)
					.getField("DELIV_FSCL_UNIT_ID").getNumber();
		    	java.math.BigDecimal rcvWarehId = warehRs.getRecord(r)
					.getField("RCV_WAREH_ID").getNumber();
		    	java.math.BigDecimal rcvFsclUnitId = warehRs.getRecord(r)
					.getField("RCV_FSCL_UNIT_ID").getNumber();
		    	java.math.BigDecimal delivUnitId = warehRs.getRecord(r)
					.getField("DELIV_UNIT_ID").getNumber();
		    	java.math.BigDecimal rcvUnitId = warehRs.getRecord(r)
					.getField("RCV_UNIT_ID").getNumber();
	
				// A fresh note structure is fetched per pair, so each note's record sets start
				// empty.
				valueHolder.value = new RecordSet[] { new RecordSet(),
						new RecordSet(), new RecordSet() };
	
				if (!h1.getStructure(valueHolder, errorCode)) {
					throw new Exception(errorCode.value);
				}
	
				RecordSet noteHeaderRs = ((RecordSet[]) valueHolder.value)[0];
				RecordSet noteDtlRs = ((RecordSet[]) valueHolder.value)[1];
				RecordSet noteBxiRs = ((RecordSet[]) valueHolder.value)[2];
	
				// Header fields come from the warehouse pair, the plan's UNIT_HIER_ID, TFN_TYPE
				// and REMARKS, and the transfer type's DR_DIFF_JGD and BXI_ENABLED values.
				Record noteHeaderRcd = noteHeaderRs.append();
	
				noteHeaderRcd.getField("UNIT_ID").setNumber(unitId);
				noteHeaderRcd.getField("DELIV_UNIT_ID").setNumber(delivUnitId);
				noteHeaderRcd.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
				noteHeaderRcd.getField("RCV_UNIT_ID").setNumber(rcvUnitId);
				noteHeaderRcd.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
				noteHeaderRcd.getField("UNIT_HIER_ID").setString(unitHierId);
				noteHeaderRcd.getField("TFN_TYPE").setString(tfnType);
				noteHeaderRcd.getField("DR_DIFF_JGD").setString(tfnRs.getRecord(0).getField("DR_DIFF_JGD").getString());
				noteHeaderRcd.getField("BXI_ENABLED").setString(tfnRs.getRecord(0).getField("BXI_ENABLED").getString());
				noteHeaderRcd.getField("REMARKS").setString(remarks);
				noteHeaderRcd.post();
				
				// This pair's header is saved into the note header delta set before its lines are
				// built.
				RecordSetHelper.saveToDeltaRecordSet(noteHeaderRs, noteHeaderDs);
	
				// Skips lines whose pair sorts before the current one (lower delivery ID, or the
				// same delivery ID with a lower receiving ID) and stops at the first line at or
				// beyond it. Example: at pair (10, 20), a line (10, 15) is skipped, and either
				// (10, 20) or (11, 5) stops the scan.
				while ((i < allocRs.recordCount())) {
					if ((allocRs.getRecord(i).getField("DELIV_WAREH_ID")
						.getNumber().compareTo(delivWarehId) > 0)
						|| ((allocRs.getRecord(i).getField("DELIV_WAREH_ID")
								.getNumber().compareTo(delivWarehId) == 0)
								&& (allocRs.getRecord(i).getField("RCV_WAREH_ID")
									.getNumber().compareTo(rcvWarehId) >= 0))) {
						break;
					}
						
					i++;
				}
				
				// Consumes every line of exactly this pair; each one becomes one note detail.
				while ((i < allocRs.recordCount())
					&& (allocRs.getRecord(i).getField("DELIV_WAREH_ID")
							.getNumber().compareTo(delivWarehId) == 0)
					&& (allocRs.getRecord(i).getField("RCV_WAREH_ID")
							.getNumber().compareTo(rcvWarehId) == 0)) {
							
						java.math.BigDecimal prodId = allocRs.getRecord(i)
							.getField("PROD_ID").getNumber();
					java.math.BigDecimal prodClsId = allocRs.getRecord(i)
							.getField("PROD_CLS_ID").getNumber();
	
					Record noteDtlRcd = noteDtlRs.append();
	
					noteDtlRcd.getField("PROD_ID").setNumber(prodId);
					
					// A new price is looked up only when the pair or product class changes, or
					// when no price exists yet. Example: lines of class 7, 7 and 9 in one pair
					// trigger lookups on the first and third lines, and the second line reuses the
					// first line's price.
					if (!delivWarehId.equals(currDelivWarehId)
							|| !rcvWarehId.equals(currRcvWarehId)
							|| !prodClsId.equals(currProdClsId)
							|| priceValue == null) {
								
						mkPriceValue = null;
						
						// Different fiscal units are priced as a trade between them, both with
						// price type SP. If the delivering fiscal unit is not the plan's unit, the
						// receiver's purchase price from the deliverer is used; otherwise the
						// deliverer's sales price to the receiver.
						if (!delivFsclUnitId.equals(rcvFsclUnitId)) {
							if (!delivFsclUnitId.equals(unitId)) {
								if (!h2.get(rcvFsclUnitId, delivFsclUnitId,
										"SP", null,
										prodClsId, priceHolder, errorCode)) {
					throw new Exception(errorCode.value);
				}
	
								priceValue = (PriceValue) priceHolder.value;
						} else {
								if (!h3.get(delivFsclUnitId, rcvFsclUnitId,
									"SP", null, prodClsId,
									priceHolder, errorCode)) {
								throw new Exception(errorCode.value);
							}
	
							priceValue = (PriceValue) priceHolder.value;
						}
					} else if (transferPriceSource.equals("PP")) {
							if (!h2.get(unitId, Global.GLOBAL_ID,
									"SP", null, prodClsId,
									priceHolder, errorCode)) {
						throw new Exception(errorCode.value);
					}
	
							priceValue = (PriceValue) priceHolder.value;
						} else if (transferPriceSource.equals("SP")) {
							if (!h3.get(unitId, Global.GLOBAL_ID,
									"SP", null, prodClsId,
									priceHolder, errorCode)) {
								throw new Exception(errorCode.value);
							}
		
									priceValue = (PriceValue) priceHolder.value;
								} else if (transferPriceSource.equals("UC")) {
									// UC uses the unit's stock cost for the class as both unit and
									// final price, with discount rate 1 and tax rate 0.
									VariantHolder unitPriceHolder = new VariantHolder();
									
									if (!h4.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, 
											unitPriceHolder, errorCode)) {
										throw new Exception(errorCode.value);
									}
									
									priceValue = new PriceValue();
									priceValue.unitPrice = (BigDecimal) unitPriceHolder.value;
									priceValue.discountRate = BigDecimal.ONE;
									priceValue.finalPrice = (BigDecimal) unitPriceHolder.value;
									priceValue.taxRate = BigDecimal.ZERO;
								} else if (transferPriceSource.equals("TP")) {
									// TP uses the class's LST_PRICE from the current line, again
									// with discount rate 1 and zero tax.
									priceValue = new PriceValue();
									priceValue.unitPrice = allocRs.getRecord(i)
					.getField("LST_PRICE").getNumber();
								priceValue.discountRate = BigDecimal.ONE;
								priceValue.finalPrice = priceValue.unitPrice;
								priceValue.taxRate = BigDecimal.ZERO;
							} else {
								// Any other source takes the receiving warehouse's PB retail
								// price.
								if (!h5.get(rcvUnitId, rcvWarehId, "PB", 
										prodClsId,
										priceHolder, errorCode)) {
									throw new Exception(errorCode.value);
								}			
								
								priceValue = (PriceValue) priceHolder.value;
							}
							
							// Market price for MK_UNIT_PRICE and MKV, looked up whichever branch
							// set the transfer price. A failed lookup only leaves mkPriceValue
							// null instead of aborting.
							if (h5.get(rcvUnitId, rcvWarehId, "PB",prodClsId,priceHolder, errorCode)) {
								mkPriceValue = (PriceValue) priceHolder.value;
							}
	
						currDelivWarehId = delivWarehId;
						currRcvWarehId = rcvWarehId;
							currProdClsId = prodClsId;
						}
	
						// Price fields come from the cached priceValue, so lines sharing a class
						// reuse the same numbers.
						noteDtlRcd.getField("UNIT_PRICE").setNumber(
							priceValue.unitPrice);
	
						// Set default discount rate
						noteDtlRcd.getField("DISC_RATE")
							.setNumber(priceValue.discountRate);
	
						noteDtlRcd.getField("FNL_PRICE").setNumber(
							priceValue.finalPrice);
	
						// VAL is final price times quantity, rounded half-up to 2 places. Example:
						// 12.345 × 3 = 37.035, which becomes 37.04.
						noteDtlRcd.getField("VAL").setNumber(
							priceValue.finalPrice.multiply(
								allocRs.getRecord(i).getField("QTY")
									.getNumber()).setScale(2,
									BigDecimal.ROUND_HALF_UP));
	
						if (h5 != null) {
							// Market price and value are zero when no PB price was found.
							// Otherwise they use the same multiply-and-round as VAL.
							noteDtlRcd.getField("MK_UNIT_PRICE").
							setNumber((mkPriceValue==null) ? BigDecimal.ZERO : mkPriceValue.finalPrice);
							noteDtlRcd.getField("MKV").
							setNumber((mkPriceValue==null) ? BigDecimal.ZERO : mkPriceValue.finalPrice.multiply(
									allocRs.getRecord(i).getField("QTY").getNumber())
									.setScale(2, BigDecimal.ROUND_HALF_UP));
						}
							
						// Set tax rate
						noteDtlRcd.getField("TAX_RATE")
							.setNumber(priceValue.taxRate);
	
						// TAX is the tax already contained in the tax-inclusive VAL: VAL / (1 +
						// rate) × rate, computed in double and rounded half-up to 2 places.
						// Example: VAL 113.00 at rate 0.13 gives 113 / 1.13 × 0.13 = 13.00.
						noteDtlRcd
							.getField("TAX")
							.setNumber(
								new BigDecimal(
								(noteDtlRcd.getField("VAL").getNumber()
									.doubleValue() / (1 + priceValue.taxRate
									.doubleValue()))
									* priceValue.taxRate.doubleValue())
									.setScale(2, BigDecimal.ROUND_HALF_UP));
	
						noteDtlRcd.getField("QTY").setNumber(
							allocRs.getRecord(i).getField("QTY")
									.getNumber());
	
						noteDtlRcd.post();
	
						i++;
					}
						
					// This pair's details are saved into the note detail delta set once all its
					// lines are posted.
					RecordSetHelper.saveToDeltaRecordSet(noteDtlRs, noteDtlDs);
	
					// The same skip-then-consume walk as for allocations, using the j cursor over
					// box allocations.
					while ((j < bxiAllocRs.recordCount())) {
						if ((bxiAllocRs.getRecord(j)
							.getField("DELIV_WAREH_ID").getNumber()
							.compareTo(delivWarehId) > 0)
							|| ((bxiAllocRs.getRecord(j)
									.getField("DELIV_WAREH_ID").getNumber()
									.compareTo(delivWarehId) == 0)
									&& (bxiAllocRs.getRecord(j)
										.getField("RCV_WAREH_ID").getNumber()
										.compareTo(rcvWarehId) >= 0))) {
							break;
						}
							
						j++;
					}
						
					while ((j < bxiAllocRs.recordCount())
						&& (bxiAllocRs.getRecord(j)
							.getField("DELIV_WAREH_ID").getNumber()
							.compareTo(delivWarehId) == 0)
						&& (bxiAllocRs.getRecord(j).getField("RCV_WAREH_ID")
							.getNumber().compareTo(rcvWarehId) == 0)) {
						// Box rows are copied field by field, with SAT_ID and UNIT_QTY taken from
						// the joined TFP_BXI row.
						Record noteBxiRcd = noteBxiRs.append();
	
						noteBxiRcd
							.getField("PROD_CLS_ID")
							.setNumber(
								bxiAllocRs.getRecord(j).getField(
									"PROD_CLS_ID").getNumber());
						noteBxiRcd
							.getField("COLOR_ID")
							.setNumber(
								bxiAllocRs.getRecord(j).getField(
									"COLOR_ID").getNumber());
						noteBxiRcd
							.getField("EDITION")
							.setString(
								bxiAllocRs.getRecord(j).getField(
									"EDITION").getString());
						noteBxiRcd.getField("EGN_STR").setString(
							bxiAllocRs.getRecord(j).getField("EGN_STR").getString());
						noteBxiRcd.getField("SAT_ID").setNumber(
							bxiAllocRs.getRecord(j).getField("SAT_ID").getNumber());
						noteBxiRcd.getField("UNIT_QTY").setNumber(
							bxiAllocRs.getRecord(j).getField("UNIT_QTY").getNumber());
						noteBxiRcd.getField("BOX").setNumber(
							bxiAllocRs.getRecord(j).getField("BOX")
								.getNumber());
	
						noteBxiRcd.post();

						j++;
					}
						
					RecordSetHelper.saveToDeltaRecordSet(noteBxiRs, noteBxiDs);
	
					VariantHolder addResultHolder = new VariantHolder();
	
					addResultHolder.value = new RecordSet[] { new RecordSet(),
							new RecordSet(), new RecordSet() };
	
					VariantHolder addKeyHolder = new VariantHolder();
		
					// Adds the note with the three delta sets in header, detail, bxi order. The
					// key returned in addKeyHolder is what confirm and check receive.
					if (!h1.add(null, new DeltaRecordSet[] {
						noteHeaderDs, noteDtlDs, noteBxiDs },
							addKeyHolder, addResultHolder, errorCode)) {
							throw new Exception(errorCode.value);
					}
	
					// confirm is called only for CN or CK, because && skips it for any other
					// PROGRESS value.
					if ((progress.equals("CN") 
							|| progress.equals("CK"))
							&&	!h1.confirm(addKeyHolder.value, null,
							errorCode)) {
						throw new Exception(errorCode.value);
					}
	
					// CK additionally checks the note, and check always runs after a successful
					// confirm.
					if (progress.equals("CK")
							&& !h1.check(addKeyHolder.value,
									null, errorCode)) {
						throw new Exception(errorCode.value);
					}
			}
	    	
	    	// Removal goes through the waiter factory and remove's owner check. The plan's UNIT_ID
	    	// must be the session's OWNER_ID; otherwise generation fails and rolls back after
	    	// every note was added.
	    	if (!WaiterFactory
					.getWaiter(TransferPlanHome.class).remove(key,
					errorCode)) {
				throw new Exception(errorCode.value);
	    	}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);
			TxUnit.setRollback();

			return false;
		}
	}    


	/**
	 * Builds a per-product report of stock and net sales over the chosen warehouses and date
	 * range, then ranks it. filter is a HashMap holding FROM_DATE and TO_DATE (both needed), TYPE
	 * (S stock-led, P sales-led, anything else combined), BASE (Q puts the quantity ordering
	 * first, else the value ordering) and WAREH_ID_LIST. params carries client filters for
	 * composeSql. Rows land in the record set in result.value.
	 */
	public boolean listAssisInfo(Object filter, Object params, VariantHolder<Object> result, VariantHolder<String> errorCode)
	throws RemoteException {
		try {
			RecordSet rs = (RecordSet)result.value;
		
			java.util.HashMap paramsMap = (java.util.HashMap)filter;
			java.util.Date fromDocDate = (java.util.Date)paramsMap.get("FROM_DATE");
			java.util.Date toDocDate = (java.util.Date)paramsMap.get("TO_DATE");
			String rankVal = (String)paramsMap.get("TYPE");
			String rankBase = (String)paramsMap.get("BASE");

			java.math.BigDecimal[] warehIdList = (java.math.BigDecimal[])paramsMap.get("WAREH_ID_LIST");
			String warehIdTemp = "";
			String warehIdString = "";
			// The warehouse IDs are joined with commas into the IN list, and the last comma is
			// trimmed: [3, 7, 12] gives 3,7,12. An empty array gives Global.UNKNOWN_ID instead, so
			// the IN list is never empty.
			if (warehIdList.length > 0) {
				for (java.math.BigDecimal warehId : warehIdList) {
					warehIdTemp += warehId + ",";
				}
				warehIdString = warehIdTemp.substring(0, warehIdTemp.length() - 1);
			} else {
				warehIdString += Global.UNKNOWN_ID;
			}
		
			//Set the field map
			java.util.HashMap fieldMap =new java.util.HashMap();
			fieldMap.put("PROD_ID","A.PROD_ID");
			// A client filter on STK_QTY resolves to the stock value (LST_PRICE times stock), not
			// the raw quantity.
			fieldMap.put("STK_QTY","C.LST_PRICE*A.STK_QTY");
			fieldMap.put("SELL_QTY","A.SELL_QTY");
			fieldMap.put("SELL_VAL","A.SELL_VAL");
			// The rank columns have no SQL expression behind them; their values come from
			// assignRanks after loading.
			fieldMap.put("QTY_RNK",null);
			fieldMap.put("VAL_RNK",null);
			fieldMap.put("PROD_CODE","B.PROD_CODE");
			fieldMap.put("PROD_CLS_ID","B.PROD_CLS_ID");
			fieldMap.put("COLOR_ID","B.COLOR_ID");
			fieldMap.put("EDITION","B.EDITION");
			fieldMap.put("SPEC_ID","B.SPEC_ID");		
			fieldMap.put("PROD_CLS_CODE","PROD_CLS_CODE");
			fieldMap.put("SPEC_GRP_ID","C.SPEC_GRP_ID");
			fieldMap.put("PROD_NAME","C.PROD_NAME");
			fieldMap.put("PROD_CAT_ID","C.PROD_CAT_ID");
			fieldMap.put("BRAND_ID","C.BRAND_ID");
			fieldMap.put("MODEL","C.MODEL");
			fieldMap.put("YEAR_VAL","C.YEAR_VAL");
			fieldMap.put("SEASON","C.SEASON");
			fieldMap.put("PROD_CAT_NAME","D.PROD_CAT_NAME");

			// Net sales per product. Effective STB documents that are GDNs in SELL, RETL or DISL
			// mode add quantity and value, and GRNs in SLRT, PRES, RTRT or DISR mode subtract
			// them, both within the date range. The stock column is 0 so the shape matches
			// selectStockSQL.
			String selectSalesSQL = "SELECT A.PROD_ID, SUM(A.SELL_QTY) AS SELL_QTY, SUM(A.SELL_VAL) AS SELL_VAL, 0 AS STK_QTY FROM"
									+ " (SELECT C.PROD_ID, C.QTY AS SELL_QTY, C.VAL AS SELL_VAL FROM "
									+ "((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
									+ " INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) WHERE "
									+ "A.EFFECTIVE = '" + "T" + "'"
									+ " AND A.DOC_DATE BETWEEN :GDN_FROM_DOC_DATE AND :GDN_TO_DOC_DATE"
									+ " AND B.DELIV_MODE IN (" + "'SELL','RETL','DISL'" + ") UNION ALL "
									+ "SELECT C.PROD_ID, -C.QTY AS SELL_QTY, -C.VAL AS SELL_VAL"
									+ " FROM ((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) "
									+ "INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) "
									+ "WHERE A.EFFECTIVE = '" + "T" + "' AND A.DOC_DATE BETWEEN :GRN_FROM_DOC_DATE AND :GRN_TO_DOC_DATE "
									+ "AND B.RCV_MODE IN (" + "'SLRT','PRES','RTRT','DISR'" + ")"
									+ ")A GROUP BY A.PROD_ID";
		
			// Stock per product summed over the chosen warehouses, with the sales columns set to 0
			// to give the same shape.
			String selectStockSQL = "SELECT A.PROD_ID, 0 AS SELL_QTY, 0 AS SELL_VAL, SUM(A.STK_ON_HAND) AS STK_QTY FROM "
									+ "WAREH_STK A WHERE A.WAREH_ID IN (" + warehIdString + ") GROUP BY A.PROD_ID";

			// Rank keys. assignRanks compares only the first key for ties; the second key only
			// orders records inside the Index. TYPE S ranks by stock first, every other type by
			// sales first.
			String[] keyRank = rankVal.equals("S") ? new String[]{"STK_QTY","SELL_QTY"} :
						new String[]{"SELL_QTY","STK_QTY"};
		
			String[] valRank = rankVal.equals("S") ? new String[]{"STK_VAL", "SELL_VAL"} :
				new String[]{"SELL_VAL","STK_VAL"};
			
			// Per-key flags for Index: TYPE U gives {true, false}, S gives {false, true}, and P or
			// any other value gives {false, false}.
			boolean[] keyRankType = new boolean[]{rankVal.equals("U"), rankVal.equals("S")};	
			
			boolean[] valRankType = new boolean[]{rankVal.equals("U"), rankVal.equals("S")};
		
			String orderBySQL;
			String firstOrderBy;

			// Stock Sell Rank
			if(rankVal.equals("S")){
				// orderBySQL holds the quantity ordering and firstOrderBy the value ordering,
				// where stock value is LST_PRICE times stock.
				orderBySQL = "A.STK_QTY DESC, A.SELL_QTY ASC";
				firstOrderBy = "C.LST_PRICE*A.STK_QTY DESC, A.SELL_VAL ASC";
			// Product Sell Rank 
			}else if(rankVal.equals("P")){
				orderBySQL = "A.SELL_QTY DESC, A.STK_QTY DESC";
				firstOrderBy = "A.SELL_VAL DESC, C.LST_PRICE*A.STK_QTY DESC";
			// UnSell Stock Rank
			}else{
				orderBySQL = "A.SELL_QTY ASC, A.STK_QTY DESC";
				firstOrderBy = "A.SELL_VAL ASC, C.LST_PRICE*A.STK_QTY DESC";
			}
		
			// Example: TYPE P with BASE V gives A.SELL_VAL DESC, C.LST_PRICE*A.STK_QTY DESC,
			// A.SELL_QTY DESC, A.STK_QTY DESC.
			orderBySQL = rankBase.equals("Q") ? orderBySQL + ", "+ firstOrderBy : firstOrderBy + ", "+ orderBySQL; 
			
			String sqlText = "SELECT A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.SPEC_ID, C.PROD_CLS_CODE, " +
									"C.PROD_NAME, C.SPEC_GRP_ID, C.PROD_CAT_ID, D.PROD_CAT_NAME, C.BRAND_ID, C.MODEL, C.YEAR_VAL," +
									" C.SEASON, A.STK_QTY, C.LST_PRICE*A.STK_QTY AS STK_VAL, A.SELL_QTY, A.SELL_VAL," +
									" 0 AS QTY_RNK, 0 AS VAL_RNK FROM (((";
		
			// S keeps every product with stock in the warehouses and attaches its sales. P keeps
			// every product with net sales and attaches its stock. The default unions both and
			// sums them, so a product appears if it has either.
			if(rankVal.equals("S")){
			sqlText = sqlText + "(SELECT T.PROD_ID, T.STK_QTY, S.SELL_QTY, S.SELL_VAL FROM ((" 
						+ selectStockSQL + ") T LEFT OUTER JOIN (" + selectSalesSQL + ")S ON (T.PROD_ID = S.PROD_ID))) A";
			}else if(rankVal.equals("P")){
			sqlText = sqlText + "(SELECT S.PROD_ID, T.STK_QTY, S.SELL_QTY, S.SELL_VAL FROM ((" 
						+ selectSalesSQL + ")S LEFT OUTER JOIN (" + selectStockSQL + ") T ON (S.PROD_ID = T.PROD_ID))) A";
			}else{
			sqlText = sqlText + "(SELECT A.PROD_ID, SUM(A.STK_QTY) AS STK_QTY, SUM(A.SELL_QTY) AS SELL_QTY, SUM(A.SELL_VAL) AS SELL_VAL FROM (" 
						+ selectSalesSQL + " UNION ALL " + selectStockSQL + ") A GROUP BY A.PROD_ID) A"; 
			}
		
			// Products lacking a PRODUCT, PROD_CLS or PROD_CAT row drop out through these inner
			// joins.
			sqlText = sqlText + " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) INNER JOIN PROD_CAT D ON (C.PROD_CAT_ID = D.PROD_CAT_ID)) ";

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, sqlText, "", "", "", orderBySQL, params, fieldMap);
			
			// The same date range is bound under the GRN and GDN names because each half of the
			// sales query has its own pair of placeholders.
			stmt.setDate("GRN_FROM_DOC_DATE", new java.sql.Date(fromDocDate.getTime()));
			stmt.setDate("GRN_TO_DOC_DATE",new java.sql.Date(toDocDate.getTime()));
			stmt.setDate("GDN_FROM_DOC_DATE", new java.sql.Date(fromDocDate.getTime()));
			stmt.setDate("GDN_TO_DOC_DATE",new java.sql.Date(toDocDate.getTime()));

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(),rs,null,null);
			
			// assignRanks reads records[0], so it is called only when at least one row came back.
			if(rs.recordCount()>0){
				assignRanks(rs,"QTY_RNK",keyRank,keyRankType);
				assignRanks(rs,"VAL_RNK",valRank,valRankType);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);
			
			return false;
		}
		
	}
	
	/**
	 * Writes a competition rank into the field named by rank. Records are taken in the order of an
	 * Index over orderKeys and orderTypes. Each record's rank is its 1-based position, unless its
	 * first-key value equals the previous record's, in which case it keeps the previous rank.
	 * Example: first-key values 50, 50 and 30 get ranks 1, 1 and 3. At least one record is needed,
	 * because records[0] is read before the loop.
	 */
	private void assignRanks(RecordSet rs,String rank,String[] orderKeys,boolean[] orderTypes) {
	
		Index index = new Index(orderKeys,orderTypes,false);
		index.build(rs);
		Record[] records = index.list();
		if (records == null)
			return;
		java.math.BigDecimal currentRankingValue = java.math.BigDecimal.ONE;
		java.math.BigDecimal recordedRankingValue = records[0].getField(orderKeys[0]).getNumber();
		java.math.BigDecimal nextRankingValue = null;
		for (int i = 0;i < records.length;i++) {
			nextRankingValue = records[i].getField(orderKeys[0]).getNumber();
			// Only the first key is compared, so records tied on it share a rank even when the
			// second key differs.
			if(recordedRankingValue.compareTo(nextRankingValue)!=0){
				currentRankingValue = new java.math.BigDecimal(i + 1);
			}
			records[i].getField(rank).setNumber(currentRankingValue);	
			// Each record is posted right after its rank is set.
			records[i].post();
			recordedRankingValue = nextRankingValue;
		}

	}
	
	/**
	 * Returns available stock and net sales per warehouse and product over a date range. filter
	 * must hold WAREH_ID_LIST, FROM_DATE and TO_DATE; PROD_ID, PROD_CLS_ID, COLOR_ID and EDITION
	 * are optional narrowing filters. Every product passing the filters is paired with every
	 * chosen warehouse, so a product with no stock or sales in a warehouse still gets a row.
	 */
	public boolean refreshWarehouseInfo(Object filter, VariantHolder<Object> result, VariantHolder<String> errorCode)
	throws RemoteException {
		try	{
			RecordSet rsWarehouseInfo = (RecordSet)result.value;
			
			java.util.HashMap filterMap = (java.util.HashMap)filter;
			
			java.math.BigDecimal[] warehIdList = (java.math.BigDecimal[])filterMap.get("WAREH_ID_LIST");
			String warehIdTemp = "";
			String warehIdString = "";
			// Builds the same comma-joined IN list as listAssisInfo, with Global.UNKNOWN_ID for an
			// empty array.
			if (warehIdList.length > 0) {
				for (java.math.BigDecimal warehId : warehIdList) {
					warehIdTemp += warehId + ",";
				}
				warehIdString = warehIdTemp.substring(0, warehIdTemp.length() - 1);
			} else {
				warehIdString += Global.UNKNOWN_ID;
			}			
			String rcvMode = "'SLRT','PRES','RTRT','DISR'";
			String delivMode = "'SELL','RETL','DISL'";
			java.util.Date fromDate = (Date) filterMap.get("FROM_DATE");
			java.util.Date toDate = (Date) filterMap.get("TO_DATE");
			
			java.math.BigDecimal prodId = (java.math.BigDecimal)filterMap.get("PROD_ID");
			java.math.BigDecimal prodClsId = (java.math.BigDecimal)filterMap.get("PROD_CLS_ID");
			java.math.BigDecimal colorId = (java.math.BigDecimal)filterMap.get("COLOR_ID");
			String edition = (String)filterMap.get("EDITION");
			
			// STK_ON_HAND here is on-hand minus QTY_CMTD. SELL_QTY is delivered minus returned
			// quantity, with a missing side counted as 0: 10 delivered and 3 returned gives 7. The
			// comma between the warehouse and product subqueries makes a cross join limited only
			// by the WHERE filters.
			String buffer = "SELECT A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME, A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, "
							+"A.PROD_CLS_CODE, A.PROD_NAME, A.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, "
							+"B.STK_ON_HAND - B.QTY_CMTD AS STK_ON_HAND, "
							+"$IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(D.RCV_QTY IS NULL, 0, D.RCV_QTY) AS SELL_QTY "
							+"FROM ((((SELECT A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, " 
							+"D.PROD_ID, D.PROD_CODE, D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, "
							+"E.SPEC_GRP_ID, D.COLOR_ID, D.EDITION, D.SPEC_ID FROM "
							+"((WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
							+"INNER JOIN SYS_UNIT_OWNER C ON (A.WAREH_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)), "
							+"(PRODUCT D INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) "
							+"WHERE A.WAREH_ID IN (" + warehIdString +")"
							+ (prodId == null ? "" : " AND D.PROD_ID = :PROD_ID")
							+ (prodClsId == null ? "" : " AND D.PROD_CLS_ID = :PROD_CLS_ID")
							+ (colorId == null ? "" : " AND D.COLOR_ID = :COLOR_ID")
							+ (edition == null ? "" : " AND D.EDITION = :EDITION")+ ") A "
							+"LEFT OUTER JOIN WAREH_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_ID = B.PROD_ID)) " 
							+"LEFT OUTER JOIN (SELECT A.WAREH_ID, C.PROD_ID, SUM(C.QTY) AS DELIV_QTY "
							+"FROM ((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) "
							+"INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) "
							+"WHERE A.EFFECTIVE = '" + "T" + "' "
							+"AND A.DOC_DATE BETWEEN :GDN_FROM_DOC_DATE AND :GDN_TO_DOC_DATE "
							+"AND B.DELIV_MODE IN (" + delivMode+ ") "
							+"GROUP BY A.WAREH_ID, C.PROD_ID) C ON (A.WAREH_ID = C.WAREH_ID AND A.PROD_ID = C.PROD_ID)) "
							+"LEFT OUTER JOIN (SELECT A.WAREH_ID, C.PROD_ID, SUM(C.QTY) AS RCV_QTY "
							+"FROM ((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) "
							+"INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) "
							+"WHERE A.EFFECTIVE = '" + "T" + "' "
							+"AND A.DOC_DATE BETWEEN :GRN_FROM_DOC_DATE AND :GRN_TO_DOC_DATE "
							+"AND B.RCV_MODE IN (" + rcvMode + ") "
							+"GROUP BY A.WAREH_ID, C.PROD_ID) D ON (A.WAREH_ID = D.WAREH_ID AND A.PROD_ID = D.PROD_ID)) "
							+"ORDER BY A.WAREH_NUM, A.PROD_CODE";
			
			NamedStatement statement = new NamedStatement(TxUnit.getConnection());
			statement.prepare(buffer);
			
			// Each optional parameter is bound only when its condition was added to the SQL above,
			// which keeps placeholders and bindings in step.
			if (prodId != null)
				statement.setBigDecimal("PROD_ID", prodId);
			if (prodClsId != null)
				statement.setBigDecimal("PROD_CLS_ID", prodClsId);
			if (colorId != null)
				statement.setBigDecimal("COLOR_ID", colorId);
			if (edition != null)
				statement.setString("EDITION", edition);
			
			// Deliveries and returns each have their own date placeholders, and both pairs get the
			// same range.
			statement.setDate("GRN_FROM_DOC_DATE", new java.sql.Date(fromDate.getTime()));
			statement.setDate("GRN_TO_DOC_DATE",new java.sql.Date(toDate.getTime()));
			statement.setDate("GDN_FROM_DOC_DATE", new java.sql.Date(fromDate.getTime()));
			statement.setDate("GDN_TO_DOC_DATE",new java.sql.Date(toDate.getTime()));
			
			// Rows arrive ordered by warehouse number, then product code.
			RecordSetHelper.loadFromResultSet(statement.executeQuery(),rsWarehouseInfo);
			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);

			return false;
		}
	}
}
