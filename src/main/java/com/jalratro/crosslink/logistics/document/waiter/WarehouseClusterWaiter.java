/*
 * Reads and writes warehouse clusters: a WAREH_CLU row that links a physical warehouse, a balance
 * warehouse and an optional default logical warehouse, plus WAREH_CLU_DTL rows listing logical
 * warehouses under the physical one. Reads extend two shared SQL texts with a WHERE clause and
 * load the results into a pair of record sets, with index 0 for the WAREH_CLU row and index 1 for
 * its detail rows. Writes first pass SysUserPaHome.validate with an action code and check
 * warehouses through WarehouseHome. They then save with ResolveHelper, run cross-table count
 * queries against the rows just written, and call TxUnit.setRollback on any failure. The two
 * lookup-by-warehouse methods resolve a physical warehouse id and pass it to get through
 * WaiterFactory.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no instance state beyond static SQL and messages, so each call builds its own
 * NamedStatement on TxUnit's connection.
 */
public class WarehouseClusterWaiter implements WarehouseClusterHome {

	/**
	 * Inner joins require both the physical and the balance warehouse to exist in WAREH, while the
	 * default logical warehouse is left-joined and may be absent. SYS_UNIT supplies names and
	 * SYS_UNIT_OWNER supplies per-owner numbers. The text ends without a WHERE, so callers append
	 * their own.
	 */
	private static final String clusterSelect = "SELECT A.PHY_WAREH_ID, C.UNIT_NAME AS PHY_WAREH_NAME, D.UNIT_NUM AS PHY_WAREH_NUM, "
			+ "A.BAL_WAREH_ID, F.UNIT_NAME AS BAL_WAREH_NAME, G.UNIT_NUM AS BAL_WAREH_NUM, "
			+ " A.DFLT_LGC_WAREH_ID, I.UNIT_NAME AS DFLT_LGC_WAREH_NAME, J.UNIT_NUM AS DFLT_LGC_WAREH_NUM, A.LWA_MODE "
			+ "FROM (((((((((WAREH_CLU A "
			+ "INNER JOIN WAREH B ON(A.PHY_WAREH_ID = B.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT C ON (A.PHY_WAREH_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.WAREH_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) "
			+ "INNER JOIN WAREH E ON(A.BAL_WAREH_ID = E.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT F ON (A.BAL_WAREH_ID = F.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (E.WAREH_ID = G.UNIT_ID AND E.OWNER_ID = G.OWNER_ID))"
			+ "LEFT OUTER JOIN WAREH H ON(A.DFLT_LGC_WAREH_ID = H.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT I ON (H.WAREH_ID = I.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (H.WAREH_ID = J.UNIT_ID AND H.OWNER_ID = J.OWNER_ID))";
	
	/**
	 * Detail query with the same join pattern as clusterSelect, giving each logical warehouse's
	 * id, name and number; callers append the WHERE.
	 */
	private static final String clusterDetailSelect = "SELECT A.LGC_WAREH_ID, C.UNIT_NAME AS LGC_WAREH_NAME, D.UNIT_NUM AS LGC_WAREH_NUM "
			+ "FROM (((WAREH_CLU_DTL A "
			+ "INNER JOIN WAREH B ON(A.LGC_WAREH_ID = B.WAREH_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT C ON (A.LGC_WAREH_ID = C.UNIT_ID)) "
			+ "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.WAREH_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID))";
	
	/**
	 * Loaded once per class from the "Res" bundle in this package; add and modify read their
	 * rejection messages from it.
	 */
	private static ResourceBundle messages = ResourceBundle
			.getBundle(WarehouseClusterWaiter.class.getPackage().getName()
					+ ".Res");

	public WarehouseClusterWaiter() {
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome#getStructure(com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean getStructure(VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) {
		try {
			NamedStatement ns;
			RecordSet recordSet;
			RecordSet recordSet2;

			// A null holder gets a fresh pair of TransientRecordSets; a caller-supplied array with
			// a null entry skips loading that entry below.
			if (recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}
			recordSet = ((RecordSet[]) recordSets.value)[0];
			recordSet2 = ((RecordSet[]) recordSets.value)[1];
			ns = new NamedStatement(TxUnit.getConnection());
			// The condition 1 = 2 matches no row, so loadFromResultSet only takes over the column
			// layout, giving the caller empty record sets shaped like the real query results.
			ns.prepare(clusterSelect + "WHERE 1 = 2");
			ResultSet rs = ns.executeQuery();

			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(rs, recordSet);
			}

			if (recordSet2 != null) {
				ns.prepare(clusterDetailSelect + "WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						recordSet2);
			}

			// One statement object is re-prepared for the second query, so a single close releases
			// it.
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome#get(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean get(Object id, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			boolean hasRecord;
			String whereSql = "";
			StringBuilder sql = new StringBuilder(clusterSelect);
			// id is either an Object[] of {owner id as BigDecimal, unit number as String} or a
			// bare BigDecimal physical warehouse id.
			if (id.getClass().isArray()) {
				whereSql = "D.UNIT_NUM = :UNIT_NUM AND D.OWNER_ID = :OWNER_ID ";
			} else if (id instanceof BigDecimal) {
				whereSql = "PHY_WAREH_ID = :PHY_WAREH_ID ";
			}
			// For any other id type no WHERE is added, the whole cluster table is queried, and
			// only the first row decides the result below.
			if (!whereSql.isEmpty()) {
				sql.append(" WHERE ").append(whereSql);
			}

			RecordSet cluster;

			// recordSets may itself be null; then neither record set is filled and only the
			// existence of a row is reported.
			if (recordSets != null && recordSets.value == null) {
				recordSets.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}

			cluster = recordSets != null ? ((RecordSet[]) recordSets.value)[0]
					: null;

			RecordSet clusterDetail = recordSets != null ? ((RecordSet[]) recordSets.value)[1]
					: null;
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ns.prepare(sql.toString());
			
			// Binding follows the same branch as the WHERE choice; for example, id = {7, "W01"}
			// binds OWNER_ID 7 and UNIT_NUM "W01".
			if (id.getClass().isArray()) {
				ns.setBigDecimal("OWNER_ID", (BigDecimal) ((Object[])id)[0]);
				ns.setString("UNIT_NUM", (String) ((Object[])id)[1]);
			} else if (id instanceof BigDecimal) {
				ns.setBigDecimal("PHY_WAREH_ID", (BigDecimal) id);
			}

			ResultSet rs = ns.executeQuery();
			BigDecimal warehID = null;

			// When a record set is given, the cluster id is taken from its first loaded record
			// rather than from the cursor.
			if (cluster != null) {
				RecordSetHelper.loadFromResultSet(rs, cluster);
				hasRecord = cluster.recordCount() > 0;
				warehID = hasRecord ? cluster.getRecord(0).getField("PHY_WAREH_ID")
						.getNumber() : null;
			} else {
				// Without a record set the cursor is advanced once, so only the first matching row
				// is looked at.
				hasRecord = rs.next();
				// only read the id when the cursor is on a row
				warehID = hasRecord ? rs.getBigDecimal("PHY_WAREH_ID") : null;
			}

			// When no cluster row was found, warehID stays null and the detail query is still run
			// with that null id.
			if (clusterDetail != null) {
				ns.prepare(clusterDetailSelect + "WHERE A.PHY_WAREH_ID = :PHY_WAREH_ID ");
				ns.setBigDecimal("PHY_WAREH_ID", warehID);
				RecordSetHelper.loadFromResultSet(ns.executeQuery(),
						clusterDetail);
			}

			// A miss is reported as a false return with a formatted MSG_UNKNOWN_OBJECT text naming
			// the WAREH_CLU caption and the id given, not as an exception.
			if (!hasRecord) {
				errorMessage.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("WAREH_CLU"), id);
			}

			ns.close();

			return hasRecord;
		} catch (Exception e) {
			// Unlike getStructure and list, get turns failures into a RemoteException instead of
			// returning false.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome#list(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean list(Object term, VariantHolder<Object> recordSets,
			VariantHolder<String> errorMessage) {
		try {
			// The LOGISTICS.CLUSTER attribute is checked before the WAREHOUSE_CLUSTER_VIEW
			// validation, so a disabled feature fails before any user check.
			AttributeJudger.checkEnabled("LOGISTICS.CLUSTER");

			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(null, "WAREHOUSE_CLUSTER_VIEW",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			NamedStatement ns;
			// Here recordSets.value is a single RecordSet, not the two-element array used by get.
			RecordSet recordSet = (RecordSet) recordSets.value;
			ns = new NamedStatement(TxUnit.getConnection());

			// Maps the field names a caller may use in term to SQL columns. The *_CODE keys point
			// at UNIT_CODE columns that clusterSelect does not return, so they can appear in term
			// but not in the loaded result.
			HashMap fieldMap = new HashMap();

			fieldMap.put("PHY_WAREH_ID", "A.PHY_WAREH_ID");
			fieldMap.put("PHY_WAREH_NAME", "C.UNIT_NAME");
			fieldMap.put("PHY_WAREH_CODE", "C.UNIT_CODE");
			fieldMap.put("PHY_WAREH_NUM", "D.UNIT_NUM");
			fieldMap.put("BAL_WAREH_ID", "A.BAL_WAREH_ID");
			fieldMap.put("BAL_WAREH_NAME", "F.UNIT_NAME");
			fieldMap.put("BAL_WAREH_CODE", "F.UNIT_CODE");
			fieldMap.put("BAL_WAREH_NUM", "G.UNIT_NUM");
			fieldMap.put("DFLT_LGC_WAREH_ID", "A.DFLT_LGC_WAREH_ID");
			fieldMap.put("DFLT_LGC_WAREH_NAME", "I.UNIT_NAME");
			fieldMap.put("DFLT_LGC_WAREH_CODE", "I.UNIT_CODE");
			fieldMap.put("DFLT_LGC_WAREH_NUM", "J.UNIT_NUM");
			fieldMap.put("LWA_MODE", "A.LWA_MODE");

			// composeSql builds the final SQL from clusterSelect, the term and fieldMap. It adds a
			// fixed filter on the physical warehouse's owner and status, and also passes
			// D.UNIT_NUM.
			ProvideHelper.composeSql(ns, clusterSelect, 
					"B.OWNER_ID = :OWNER_ID AND B.WAREH_STATUS <> :WAREH_STATUS", "",
					"", "D.UNIT_NUM", term, fieldMap);
			// The owner comes from the session context topic OWNER_ID, so list only shows clusters
			// whose physical warehouse belongs to the current owner, and status "D" rows are left
			// out.
			ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			ns.setString("WAREH_STATUS", "D");

			ResultSet rs = ns.executeQuery();

			RecordSetHelper.loadFromResultSet(rs, recordSet);
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);

			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome#add(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean add(Object id, Object data,
			VariantHolder<Object> waiterResult,
			VariantHolder<Object> waiterDelta, VariantHolder<String> errorMessage) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(null, "WAREHOUSE_CLUSTER_ADD",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// data must be a two-element DeltaRecordSet array in the same order as get's record
			// sets: cluster first, details second.
			DeltaRecordSet cluster = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet clusterDetail = ((DeltaRecordSet[]) data)[1];

			// Only the first new cluster record is read; both ids are reused by the after-save
			// checks below.
			BigDecimal phyWarehId = cluster.getNewRecord(0).getField("PHY_WAREH_ID")
					.getNumber();
			BigDecimal balWarehId = cluster.getNewRecord(0).getField("BAL_WAREH_ID").getNumber();
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ResultSet rs;

			WarehouseHome warehouse = WaiterFactory
					.getWaiter(WarehouseHome.class);
			VariantHolder warehouseHolder = new VariantHolder();

			warehouseHolder.value = new TransientRecordSet();

			// The id passed in, not phyWarehId, is what gets the WarehouseHome.isEmpty check with
			// the flag true.
			if (!warehouse.isEmpty(id, true, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			if (!warehouse.get(balWarehId, warehouseHolder, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			// The balance warehouse must not have LOC_ADOPTED set; for example, a value BoolStr
			// reads as true rejects balance warehouse 12 with a message formatted with 12.
			if (BoolStr.getBoolean(((RecordSet)warehouseHolder.value).getRecord(0).getField("LOC_ADOPTED").getString())) {
				// 平衡仓不允许启用库位
				throw new Exception(MessageFormat.format(
						messages.getString("MSG_BAL_WAREH_CAN_NOT_ENABLE_LOC_ADOPTED"), new Object[] {
								balWarehId }));
			}
			
			// Each detail row's logical warehouse must pass isEmpty and must not use LOC_ADOPTED.
			// The holder is reset each pass so a previous warehouse's record is not read again.
			for (int i = 0; i < clusterDetail.recordCount(); i++) {
				BigDecimal logicWhId = clusterDetail.getNewRecord(i).getField("LGC_WAREH_ID").getNumber();

				if (!warehouse.isEmpty(logicWhId, true, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				
				warehouseHolder.value = new TransientRecordSet();
				if (!warehouse.get(logicWhId, warehouseHolder, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				
				if (BoolStr.getBoolean(((RecordSet)warehouseHolder.value).getRecord(0).getField("LOC_ADOPTED").getString())) {
					// 逻辑仓不允许启用库位
					throw new Exception(MessageFormat.format(
							messages.getString("MSG_LGC_WAREH_CAN_NOT_ENABLE_LOC_ADOPTED"), new Object[] {
									logicWhId }));
				}
			}
			// The caller's id is the result value and also becomes the detail rows' PHY_WAREH_ID
			// below.
			waiterResult.value = id; // default waiter result value

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.option = 1;
			resolver.table = "WAREH_CLU";

			String[] children = { "WAREH_CLU_DTL" };

			resolver.childTables = children;
			// The cluster row is saved first, with WAREH_CLU_DTL named as its child table.
			resolver.save(cluster);

			resolver.table = "WAREH_CLU_DTL";

			// foreignKeyValues supplies PHY_WAREH_ID for every detail row, so rows saved under
			// WAREH_CLU_DTL carry the caller's id as their parent key.
			HashMap foreignKeyValues = new HashMap();

			foreignKeyValues.put("PHY_WAREH_ID", waiterResult.value);
			resolver.foreignKeyValues = foreignKeyValues;
			resolver.childTables = null;
			resolver.save(clusterDetail);

			// Copies of both delta sets are returned through waiterDelta, cluster first and
			// details second.
			DeltaRecordSet[] result = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(cluster, result[0]);
			RecordSetHelper.saveToDeltaRecordSet(clusterDetail, result[1]);
			waiterDelta.value = result;

			// check 物理仓不能为平衡仓/逻辑仓
			ns.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU WHERE BAL_WAREH_ID = :BAL_WAREH_ID");
			// These counts run after the save, so the new row is counted too. If physical and
			// balance are both 100, the new WAREH_CLU row itself gives BAL_WAREH_ID = 100 a count
			// of 1, and the add is rejected.
			ns.setBigDecimal("BAL_WAREH_ID", phyWarehId);
			rs = ns.executeQuery();

			if (rs.next() && rs.getInt("CNT") > 0) {
				// 物理仓不能为平衡仓或逻辑仓
				throw new Exception(messages.getString("MSG_PHY_WAREH_CAN_NOT_BE_BAL_WAREH_OR_LGC_WAREH"));
			}

			ns.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
			// Rejects when the physical warehouse appears as a logical warehouse in any detail
			// row, including rows just saved.
			ns.setBigDecimal("LGC_WAREH_ID", phyWarehId);
			rs = ns.executeQuery();

			if (rs.next() && rs.getInt("CNT") > 0) {
				// 物理仓不能为平衡仓或逻辑仓
				throw new Exception(messages.getString("MSG_PHY_WAREH_CAN_NOT_BE_BAL_WAREH_OR_LGC_WAREH"));
			}

			// check 平衡仓不能为物理仓/逻辑仓
			ns.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU WHERE PHY_WAREH_ID = :PHY_WAREH_ID");
			// Rejects when the balance warehouse is the physical warehouse of any cluster,
			// including the one just saved.
			ns.setBigDecimal("PHY_WAREH_ID", balWarehId);
			rs = ns.executeQuery();
									
			if (rs.next() && rs.getInt("CNT") > 0) {
				// 平衡仓不能是物理仓或逻辑仓
				throw new Exception(messages.getString("MSG_BAL_WAREH_CAN_NOT_BE_PHY_WAREH_OR_LGC_WAREH"));
			}
			
			ns.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
			ns.setBigDecimal("LGC_WAREH_ID", balWarehId);
			rs = ns.executeQuery();
									
			if (rs.next() && rs.getInt("CNT") > 0) {
				// 平衡仓不能是物理仓或逻辑仓
				throw new Exception(messages.getString("MSG_BAL_WAREH_CAN_NOT_BE_PHY_WAREH_OR_LGC_WAREH"));
			}
			
			// check 逻辑仓不能为平衡仓或物理仓
			ns.prepare("SELECT LGC_WAREH_ID FROM WAREH_CLU_DTL WHERE "
					+ "PHY_WAREH_ID = :PHY_WAREH_ID AND EXISTS "
					+ "(SELECT 1 FROM WAREH_CLU WHERE LGC_WAREH_ID = PHY_WAREH_ID OR LGC_WAREH_ID = BAL_WAREH_ID)");
			// Any single row returned rejects the add; the selected LGC_WAREH_ID value itself is
			// never read.
			ns.setBigDecimal("PHY_WAREH_ID", phyWarehId);
			rs = ns.executeQuery();

			if (rs.next()) {
				// 逻辑仓库不能为平衡仓或物理仓
				throw new Exception(messages.getString("MSG_LGC_WAREH_CAN_NOT_BE_BAL_WAREH_OR_PHY_WAREH"));
			}

			ns.close();

			return true;
		} catch (Exception e) {
			// Every check above throws into this block, which writes the message, calls
			// TxUnit.setRollback so the saves made earlier are not kept, and returns false.
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();

			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome#modify(java.lang.Object, java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean modify(Object id, Object data,
			VariantHolder<Object> waiterResult,
			VariantHolder<Object> waiterDelta, VariantHolder<String> errorMessage) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(null, "WAREHOUSE_CLUSTER_MODIFY",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			DeltaRecordSet cluster = ((DeltaRecordSet[]) data)[0];
			DeltaRecordSet clusterDetail = ((DeltaRecordSet[]) data)[1];
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			ResultSet rs;
			
			WarehouseHome warehouse = WaiterFactory
					.getWaiter(WarehouseHome.class);

			VariantHolder warehouseHolder = new VariantHolder();

			warehouseHolder.value = new TransientRecordSet();

			// 设置仓库主档编号不可修改
			cluster.getNewRecord(0).getField("PHY_WAREH_ID").setNumber(cluster.getOldRecord(0).getField("PHY_WAREH_ID").getNumber());
			
			// 如果新的平衡仓和老的平衡仓不一致,判断是不是可以更新
			if (cluster.getNewRecord(0).getField("BAL_WAREH_ID").getNumber().
					compareTo(cluster.getOldRecord(0).getField("BAL_WAREH_ID").getNumber()) != 0) {
				// 检查新的平衡仓
				if (!warehouse.isEmpty(cluster.getNewRecord(0).getField("BAL_WAREH_ID").getNumber(), true, errorMessage)) {
					// Runs only when the balance warehouse changes, and then both the new and the
					// old balance warehouse must pass isEmpty.
					throw new Exception(errorMessage.value);
				}
				// 检查老的平衡仓
				if (!warehouse.isEmpty(cluster.getOldRecord(0).getField("BAL_WAREH_ID").getNumber(), true, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}
			// The current balance warehouse is loaded whether or not it changed, so the
			// LOC_ADOPTED rule is checked on every modify.
			if (!warehouse.get(cluster.getNewRecord(0).getField("BAL_WAREH_ID").getNumber(), warehouseHolder, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			if (BoolStr.getBoolean(((RecordSet)warehouseHolder.value).getRecord(0).getField("LOC_ADOPTED").getString())) {
				// 平衡仓不允许启用库位
				throw new Exception(MessageFormat.format(
						messages.getString("MSG_BAL_WAREH_CAN_NOT_ENABLE_LOC_ADOPTED"), new Object[] {
								cluster.getNewRecord(0).getField("BAL_WAREH_ID").getNumber() }));
			}
			
			// In the loop below, rows whose state is 3 or 1 get the isEmpty check on their new
			// logical warehouse. Every other row has its logical warehouse reset to the old value
			// before the LOC_ADOPTED check.
			for (int i=0; i< clusterDetail.recordCount(); i++) {
				if (clusterDetail.getState(i) == 3 || clusterDetail.getState(i) == 1) {
					// 检查逻辑仓
					if (!warehouse.isEmpty(clusterDetail.getNewRecord(i).getField("LGC_WAREH_ID").getNumber(), true, errorMessage)) {
						throw new Exception(errorMessage.value);
					}
				} else {
					// 逻辑仓不可以修改
					clusterDetail.getNewRecord(i).getField("LGC_WAREH_ID").setNumber(clusterDetail.getOldRecord(i).getField("LGC_WAREH_ID").getNumber());
				}
				
				// The holder is reset each pass so the get below fills a fresh record set for this
				// row's warehouse.
				warehouseHolder.value = new TransientRecordSet();
				if (!warehouse.get(clusterDetail.getNewRecord(i).getField("LGC_WAREH_ID").getNumber(), warehouseHolder, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
				if (BoolStr.getBoolean(((RecordSet)warehouseHolder.value).getRecord(0).getField("LOC_ADOPTED").getString())) {
					// 逻辑仓不允许启用库位
					throw new Exception(MessageFormat.format(
							messages.getString("MSG_LGC_WAREH_CAN_NOT_ENABLE_LOC_ADOPTED"), new Object[] {
									clusterDetail.getNewRecord(i).getField("LGC_WAREH_ID").getNumber() }));
				}
			}
			
			// The physical warehouse id was pinned to its old value above, so the caller's id and
			// the saved key are expected to match.
			waiterResult.value = id; // default waiter result value

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.option = 1;
			resolver.table = "WAREH_CLU";

			String[] children = { "WAREH_CLU_DTL" };

			resolver.childTables = children;
			// The save order matches add: the parent row first with its child table listed, then
			// the details with the parent key filled in.
			resolver.save(cluster);
			resolver.table = "WAREH_CLU_DTL";
			resolver.childTables = null;

			HashMap foreignKeyValues = new HashMap();

			foreignKeyValues.put("PHY_WAREH_ID", waiterResult.value);
			resolver.foreignKeyValues = foreignKeyValues;
			// Detail rows are saved with PHY_WAREH_ID taken from the caller's id.
			resolver.save(clusterDetail);

			DeltaRecordSet[] result = new DeltaRecordSet[] {
					new DeltaRecordSet(), new DeltaRecordSet() };

			RecordSetHelper.saveToDeltaRecordSet(cluster, result[0]);
			RecordSetHelper.saveToDeltaRecordSet(clusterDetail, result[1]);
			waiterDelta.value = result;
			
			// The balance-warehouse checks after the save run only when the balance warehouse
			// changed. An unchanged one was already checked when it was first saved.
			if (cluster.getNewRecord(0).getField("BAL_WAREH_ID").getNumber().
					compareTo(cluster.getOldRecord(0).getField("BAL_WAREH_ID").getNumber()) != 0) {
				BigDecimal balWarehId = cluster.getNewRecord(0).getField("BAL_WAREH_ID").getNumber();
				// check 平衡仓不能为物理仓/逻辑仓
				ns.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU WHERE PHY_WAREH_ID = :PHY_WAREH_ID");
				ns.setBigDecimal("PHY_WAREH_ID", balWarehId);
				rs = ns.executeQuery();
										
				if (rs.next() && rs.getInt("CNT") > 0) {
					// 平衡仓不能是物理仓或逻辑仓
					throw new Exception(messages.getString("MSG_BAL_WAREH_CAN_NOT_BE_PHY_WAREH_OR_LGC_WAREH"));
				}
				
				ns.prepare("SELECT COUNT(*) AS CNT FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
				ns.setBigDecimal("LGC_WAREH_ID", balWarehId);
				rs = ns.executeQuery();
										
				if (rs.next() && rs.getInt("CNT") > 0) {
					// 平衡仓不能是物理仓或逻辑仓
					throw new Exception(messages.getString("MSG_BAL_WAREH_CAN_NOT_BE_PHY_WAREH_OR_LGC_WAREH"));
				}
			}
			
			// check 逻辑仓不能为平衡仓或物理仓
			ns.prepare("SELECT LGC_WAREH_ID FROM WAREH_CLU_DTL WHERE "
					+ "PHY_WAREH_ID = :PHY_WAREH_ID AND EXISTS "
					+ "(SELECT 1 FROM WAREH_CLU WHERE LGC_WAREH_ID = PHY_WAREH_ID OR LGC_WAREH_ID = BAL_WAREH_ID)");
			// The logical-warehouse check always runs, keyed on the pinned physical warehouse id.
			ns.setBigDecimal("PHY_WAREH_ID", cluster.getNewRecord(0).getField("PHY_WAREH_ID").getNumber());
			rs = ns.executeQuery();

			if (rs.next()) {
				// 逻辑仓库不能为平衡仓或物理仓
				throw new Exception(messages.getString("MSG_LGC_WAREH_CAN_NOT_BE_BAL_WAREH_OR_PHY_WAREH"));
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			// As in add, a failure after the saves calls TxUnit.setRollback before returning
			// false.
			TxUnit.setRollback();

			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome#remove(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean remove(Object id, VariantHolder<String> errorMessage) {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class).
					validate(null, "WAREHOUSE_CLUSTER_DELETE",
							Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			WarehouseHome warehouse = WaiterFactory
					.getWaiter(WarehouseHome.class);

			// The cluster is fetched through the home interface from WaiterFactory, not through
			// this instance directly.
			WarehouseClusterHome cluster = WaiterFactory
					.getWaiter(WarehouseClusterHome.class);

			VariantHolder warehouseHolder = new VariantHolder();
			// A pre-built pair makes get fill both the cluster row and its detail rows.
			warehouseHolder.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
			
			// A missing cluster stops removal with get's MSG_UNKNOWN_OBJECT text.
			if (!cluster.get(id, warehouseHolder, errorMessage)) {
				throw new Exception(errorMessage.value);
			}
			
			Object[] args = new Object[2];
			RecordSet record = ((RecordSet[]) warehouseHolder.value)[0];
			// The physical warehouse number is read before deletion because the audit entry needs
			// it after the rows are gone.
			String physWareh = record.getRecord(0).getField("PHY_WAREH_NUM").getString();
			
			// 检查平衡仓
			if (!warehouse.isEmpty(((RecordSet[]) warehouseHolder.value)[0].getRecord(0).getField("BAL_WAREH_ID").getNumber(), true, errorMessage)) {
				// Removal needs the balance warehouse and every listed logical warehouse to pass
				// WarehouseHome.isEmpty.
				throw new Exception(errorMessage.value);
			}
	
			// 检查逻辑仓
			record = ((RecordSet[]) warehouseHolder.value)[1];
			
			for (int i=0; i<record.recordCount(); i++) {
				if (!warehouse.isEmpty(record.getRecord(i).getField("LGC_WAREH_ID").getNumber(), true, errorMessage)) {
					throw new Exception(errorMessage.value);
				}
			}

			ResolveHelper resolver = new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.table = "WAREH_CLU";

			String[] children = { "WAREH_CLU_DTL" };

			resolver.childTables = children;
			// Removing by key with WAREH_CLU_DTL as child table deletes the cluster row together
			// with its details.
			resolver.removeByKey(id);
			// Audit arguments are the session's OWNER_CODE topic and the physical warehouse number
			// saved earlier.
			args[0] = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
			args[1] = physWareh;

			WaiterFactory.getWaiter(SysAuditHome.class).
					audit(null, "WAREHOUSE_CLUSTER_DELETE", args);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();

			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.jalratro.crosslink.logistics.document.homeintf.WarehouseClusterHome#getByBalanceWarehouse(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	public boolean getByBalanceWarehouse(Object balWarehId,
			VariantHolder<Object> warehouseClusterHolder,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			// This query returns only the physical warehouse id; get loads the full cluster
			// afterwards.
			StringBuilder sql = new StringBuilder("SELECT A.PHY_WAREH_ID FROM ");
			sql.append("(((WAREH_CLU A INNER JOIN WAREH B ON (A.PHY_WAREH_ID = B.WAREH_ID)) ");
			sql.append("INNER JOIN SYS_UNIT C ON (A.PHY_WAREH_ID = C.UNIT_ID)) ");
			sql.append("INNER JOIN SYS_UNIT_OWNER D ON (B.WAREH_ID = D.UNIT_ID AND B.OWNER_ID = D.OWNER_ID)) WHERE ");

			// An array key is {owner id, value}. A BigDecimal value matches A.BAL_WAREH_ID, and
			// any other value is cast to String and matched with D.UNIT_NUM. Both forms also
			// filter on D.OWNER_ID.
			if (balWarehId.getClass().isArray()) {
				String whereSql;

				if (((Object[]) balWarehId)[1] instanceof BigDecimal) {
					whereSql = "A.BAL_WAREH_ID = :BAL_WAREH_ID";
				} else {
					whereSql = "D.UNIT_NUM = :UNIT_NUM";
				}
				whereSql += " AND D.OWNER_ID = :OWNER_ID";
				sql.append(whereSql);
			} else {
				sql.append("A.BAL_WAREH_ID = :BAL_WAREH_ID");
			}
			ns.prepare(sql.toString());
			// Binding repeats the branch above; for example, {5, 12} binds OWNER_ID 5 and
			// BAL_WAREH_ID 12.
			if (balWarehId.getClass().isArray()) {
				ns.setBigDecimal("OWNER_ID",
						(BigDecimal) ((Object[]) balWarehId)[0]);
				if (((Object[]) balWarehId)[1] instanceof BigDecimal) {
					ns.setBigDecimal("BAL_WAREH_ID", (BigDecimal) ((Object[]) balWarehId)[1]);
				} else {
					ns.setString("UNIT_NUM", (String) ((Object[]) balWarehId)[1]);
				}
			} else if (balWarehId instanceof BigDecimal) {
				ns.setBigDecimal("BAL_WAREH_ID", (BigDecimal) balWarehId);
			}
			ResultSet rs = ns.executeQuery();
			BigDecimal id = null;
			// Only the first matching row is used when several clusters match.
			if (rs.next()) {
				id = rs.getBigDecimal("PHY_WAREH_ID");
			}
			ns.close();
			if (id != null) {
				// Found ids go through WarehouseClusterHome.get, so the holder is filled exactly
				// as get fills it, and get's true or false result is returned.
				return WaiterFactory
						.getWaiter(WarehouseClusterHome.class).get(id, warehouseClusterHolder, errorMessage);
			} else {
				// No match returns false with MSG_UNKNOWN_OBJECT naming the BAL_WAREH caption and
				// the key as given.
				errorMessage.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("BAL_WAREH"), balWarehId);
				return false;
			}
		} catch (Exception e) {
			// Query failures become a RemoteException, as in get.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
	
	/**
	 * Finds the cluster that lists a logical warehouse among its detail rows, accepting the same
	 * key forms as getByBalanceWarehouse: a bare BigDecimal id, or {owner id, id or unit number}.
	 * The first match is passed to get, and a miss returns false with MSG_UNKNOWN_OBJECT naming
	 * the LGC_WAREH caption.
	 */
	public boolean getByLogicalWarehouse(Object lgcWarehId,
			VariantHolder<Object> warehouseClusterHolder,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
			StringBuilder sql = new StringBuilder("SELECT A.PHY_WAREH_ID FROM ");
			// Joins through WAREH_CLU_DTL, so a warehouse is found only when it appears in a
			// detail row.
			sql.append("((((WAREH_CLU A INNER JOIN WAREH_CLU_DTL B ON (A.PHY_WAREH_ID = B.PHY_WAREH_ID)) ");
			sql.append("INNER JOIN WAREH C ON (B.LGC_WAREH_ID = C.WAREH_ID)) ");
			sql.append("INNER JOIN SYS_UNIT D ON (B.LGC_WAREH_ID = D.UNIT_ID)) ");
			sql.append("INNER JOIN SYS_UNIT_OWNER E ON (C.WAREH_ID = E.UNIT_ID AND C.OWNER_ID = E.OWNER_ID)) WHERE ");
			
			// In array keys, E.UNIT_NUM and E.OWNER_ID come from the joins on B.LGC_WAREH_ID.
			if (lgcWarehId.getClass().isArray()) {
				String whereSql;

				if (((Object[]) lgcWarehId)[1] instanceof BigDecimal) {
					whereSql = "B.LGC_WAREH_ID = :LGC_WAREH_ID";
				} else {
					whereSql = "E.UNIT_NUM = :UNIT_NUM";
				}
				whereSql += " AND E.OWNER_ID = :OWNER_ID";
				sql.append(whereSql);
			} else {
				sql.append("B.LGC_WAREH_ID = :LGC_WAREH_ID");
			}
			ns.prepare(sql.toString());
			if (lgcWarehId.getClass().isArray()) {
				ns.setBigDecimal("OWNER_ID",
						(BigDecimal) ((Object[]) lgcWarehId)[0]);
				if (((Object[]) lgcWarehId)[1] instanceof BigDecimal) {
					ns.setBigDecimal("LGC_WAREH_ID", (BigDecimal) ((Object[]) lgcWarehId)[1]);
				} else {
					ns.setString("UNIT_NUM", (String) ((Object[]) lgcWarehId)[1]);
				}
			} else if (lgcWarehId instanceof BigDecimal) {
				ns.setBigDecimal("LGC_WAREH_ID", (BigDecimal) lgcWarehId);
			}
			ResultSet rs = ns.executeQuery();
			BigDecimal id = null;
			// As with balance lookup, only the first row's physical warehouse id is taken.
			if (rs.next()) {
				id = rs.getBigDecimal("PHY_WAREH_ID");
			}
			ns.close();
			if (id != null) {
				// Delegating to get fills both record sets of the holder when it holds a pair, or
				// creates the pair when its value is null.
				return WaiterFactory
						.getWaiter(WarehouseClusterHome.class).get(id, warehouseClusterHolder, errorMessage);
			} else {
				errorMessage.value = MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("LGC_WAREH"), lgcWarehId);
				return false;
			}
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}
}
