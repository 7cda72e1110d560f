/*
 * Serves a warehouse's collection areas, each an area row in CLN_AREA with its bin rows in
 * CLN_BIN. Reads fill a two-element array of record sets, areas at index 0 and bins at index 1, or
 * a single record set for the list calls. add, modify and remove save through a ResolveHelper that
 * names CLN_BIN as the area's child table. Each then looks up the warehouse owner and registers a
 * WAREHOUSE download for the warehouse's unit map. hold and release stamp or clear task document
 * fields on an area and its bins, and all statements run on the connection that TxUnit supplies.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.CollectionAreaHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class CollectionAreaWaiter implements CollectionAreaHome {
	/**
	 * Loaded once, when the class initialises, from the Res bundle in this class's package; it
	 * supplies the unknown-area, bin-limit and area-not-empty message texts.
	 */
	private static final ResourceBundle bundle = ResourceBundle
		.getBundle(CollectionAreaWaiter.class.getPackage().getName()
			+ ".Res");

	/**
	 * Returns the column layout only: WHERE 1 = 2 matches no row, so each record set is loaded
	 * with fields and no records. Any exception becomes error text and a false result rather than
	 * a thrown exception.
	 */
	public boolean getStructure(VariantHolder<Object> records,
			VariantHolder<String> error)
		throws RemoteException {
		try {
			// A null value gets a fresh pair of transient sets; a caller's own array may hold null
			// at either index to skip that part.
			if (records.value == null)
				records.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet()};
			RecordSet area = ((RecordSet[])records.value)[0],
				bin = ((RecordSet[])records.value)[1];
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT CLN_AREA_ID,"
				+ " CLN_AREA_NUM,"
				+ " CLN_AREA_NAME,"
				+ " SYN_ALLOC,"
				+ " OPT_ALLOC,"
				+ " FLOOR,"
				+ " LOCATION,"
				+ " DESCRIPTION,"
				+ " ACTIVE,"
				+ " TASK_DOC_TYPE,"
				+ " TASK_DOC_UNIT_ID,"
				+ " TASK_DOC_NUM"
				+ " FROM CLN_AREA"
				+ " WHERE 1 = 2");
			ResultSet rs = stmt.executeQuery();
			// The area query still runs when the area slot is null; its result is simply not
			// loaded.
			if (area != null)
				RecordSetHelper.loadFromResultSet(rs, area);
			if (bin != null) {
				stmt.prepare("SELECT A.CLN_BIN_ID,"
					+ " B.CLN_AREA_NUM,"
					+ " A.CLN_BIN_NUM,"
					+ " A.CLN_BIN_NAME,"
					+ " A.LOCATION,"
					+ " A.DESCRIPTION,"
					+ " A.ACTIVE,"
					+ " A.TASK_DOC_TYPE,"
					+ " A.TASK_DOC_UNIT_ID,"
					+ " A.TASK_DOC_NUM"
					+ " FROM (CLN_BIN A LEFT OUTER JOIN"
					+ " CLN_AREA B ON(A.CLN_AREA_ID = B.CLN_AREA_ID))"
					+ " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bin);
			}
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	/**
	 * The type of areaIdOrNum picks the key: a BigDecimal matches CLN_AREA_ID, a String matches
	 * CLN_AREA_NUM, and anything else adds no filter, so every area of the warehouse matches.
	 * Unlike the other reads, failures here are thrown as RemoteException.
	 */
	public boolean get(BigDecimal warehId, Object areaIdOrNum,
			VariantHolder<Object> records, VariantHolder<String> error)
		throws RemoteException {
		try {
			if (records != null && records.value == null)
				records.value = new RecordSet[] {
					new TransientRecordSet(), new TransientRecordSet()};
			// A null records holder leaves both sets null, which turns the call into an existence
			// check.
			RecordSet area = records != null ? ((RecordSet[])records.value)[0]
				: null, bin = records != null ? ((RecordSet[])records.value)[1]
				: null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String sql = "SELECT CLN_AREA_ID,"
				+ " CLN_AREA_NUM,"
				+ " CLN_AREA_NAME,"
				+ " SYN_ALLOC,"
				+ " OPT_ALLOC,"
				+ " FLOOR,"
				+ " LOCATION,"
				+ " DESCRIPTION,"
				+ " ACTIVE,"
				+ " TASK_DOC_TYPE,"
				+ " TASK_DOC_UNIT_ID,"
				+ " TASK_DOC_NUM"
				+ " FROM CLN_AREA"
				+ " WHERE WAREH_ID = :WAREH_ID ";
			if (areaIdOrNum instanceof BigDecimal)
				sql += "AND CLN_AREA_ID = :CLN_AREA_ID ";
			else if (areaIdOrNum instanceof String)
				sql += "AND CLN_AREA_NUM = :CLN_AREA_NUM ";
			stmt.prepare(sql);
			stmt.setBigDecimal("WAREH_ID", warehId);
			// The same type tests as above pick the binding, so each placeholder added to the SQL
			// gets exactly one value.
			if (areaIdOrNum instanceof BigDecimal)
				stmt.setBigDecimal("CLN_AREA_ID", (BigDecimal)areaIdOrNum);
			else if (areaIdOrNum instanceof String)
				stmt.setString("CLN_AREA_NUM", (String)areaIdOrNum);
			ResultSet rs = stmt.executeQuery();
			boolean b;
			// With an area set, the result is whether any rows loaded; without one, only the first
			// row is probed and the cursor closed.
			if (area != null) {
				RecordSetHelper.loadFromResultSet(rs, area);
				b = area.recordCount() > 0;
			} else {
				b = rs.next();
				rs.close();
			}
			// The filter on B.WAREH_ID drops bins whose join found no area, because a NULL
			// warehouse id never equals the bound value.
			if (bin != null) {
				sql = "SELECT A.CLN_BIN_ID,"
					+ " B.CLN_AREA_NUM,"
					+ " A.CLN_BIN_NUM,"
					+ " A.CLN_BIN_NAME,"
					+ " A.LOCATION,"
					+ " A.DESCRIPTION,"
					+ " A.ACTIVE,"
					+ " A.TASK_DOC_TYPE,"
					+ " A.TASK_DOC_UNIT_ID,"
					+ " A.TASK_DOC_NUM"
					+ " FROM (CLN_BIN A LEFT OUTER JOIN"
					+ " CLN_AREA B ON(A.CLN_AREA_ID = B.CLN_AREA_ID))"
					+ " WHERE B.WAREH_ID = :WAREH_ID ";
				if (areaIdOrNum instanceof BigDecimal)
					sql += "AND A.CLN_AREA_ID = :CLN_AREA_ID ";
				else if (areaIdOrNum instanceof String)
					sql += "AND B.CLN_AREA_NUM = :CLN_AREA_NUM ";
				sql += "ORDER BY B.WAREH_ID,"
					+ "A.CLN_BIN_ID";
				stmt.prepare(sql);
				stmt.setBigDecimal("WAREH_ID", warehId);
				if (areaIdOrNum instanceof BigDecimal)
					stmt.setBigDecimal("CLN_AREA_ID", (BigDecimal)areaIdOrNum);
				else if (areaIdOrNum instanceof String)
					stmt.setString("CLN_AREA_NUM", (String)areaIdOrNum);
				RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bin);
			}
			stmt.close();
			// A miss returns false with a message rather than throwing; for example, the number
			// "A7" not found gives MSG_UNKNOWN_CLN_AREA_NUM formatted with "A7". Any key that is
			// not a BigDecimal gets the number message.
			if (!b)
				error.value = MessageFormat
					.format(
						areaIdOrNum instanceof BigDecimal ? bundle
							.getString("MSG_UNKNOWN_CLN_AREA_ID") : bundle
							.getString("MSG_UNKNOWN_CLN_AREA_NUM"),
						areaIdOrNum);
			return b;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * records.value must already hold a single RecordSet, not the two-element array the other
	 * reads use. The criteria in params are composed around the fixed warehouse condition, with
	 * CLN_AREA_NUM passed as the column argument.
	 */
	public boolean list(BigDecimal warehId, Object params,
			VariantHolder<Object> records, VariantHolder<String> error)
		throws RemoteException {
		try {
			RecordSet cur = (RecordSet)records.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt,
				"SELECT CLN_AREA_ID,"
					+ " CLN_AREA_NUM,"
					+ " CLN_AREA_NAME,"
					+ " SYN_ALLOC,"
					+ " OPT_ALLOC,"
					+ " FLOOR,"
					+ " LOCATION,"
					+ " DESCRIPTION,"
					+ " ACTIVE,"
					+ " TASK_DOC_TYPE,"
					+ " TASK_DOC_UNIT_ID,"
					+ " TASK_DOC_NUM"
					+ " FROM CLN_AREA ",
				"WAREH_ID = :WAREH_ID ", "", "", "CLN_AREA_NUM", params, null);
			stmt.setBigDecimal("WAREH_ID", warehId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), cur);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	public boolean listBins(BigDecimal warehId, BigDecimal areaId, Object params,
			VariantHolder<Object> records, VariantHolder<String> error)
		throws RemoteException {
		try {
			// The criteria name the bin's columns; the area number is the joined area's.
			HashMap<String, String> fields = new HashMap<String, String>();
			// Both tables have LOCATION, DESCRIPTION, ACTIVE and the TASK_DOC columns, so
			// unqualified names in the criteria would be ambiguous in the join.
			for (String name : new String[] {"CLN_BIN_ID", "CLN_BIN_NUM", "CLN_BIN_NAME", "LOCATION",
					"DESCRIPTION", "ACTIVE", "TASK_DOC_TYPE", "TASK_DOC_UNIT_ID", "TASK_DOC_NUM"})
				fields.put(name, "A." + name);
			fields.put("CLN_AREA_NUM", "B.CLN_AREA_NUM");
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(stmt, binSql,
				"B.WAREH_ID = :WAREH_ID AND A.CLN_AREA_ID = :CLN_AREA_ID", "", "",
				"A.CLN_BIN_NUM", params, fields);
			stmt.setBigDecimal("WAREH_ID", warehId);
			// Both parameters must be bound because the fixed condition always names them;
			// records.value must hold a single RecordSet.
			stmt.setBigDecimal("CLN_AREA_ID", areaId);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet)records.value);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * records must be a two-element DeltaRecordSet array, area changes first and bin changes
	 * second. The area is saved before the bins, and id holds the passed record until a new area
	 * id is drawn.
	 */
	public boolean add(BigDecimal warehId, Object record, Object records,
			VariantHolder<Object> id, VariantHolder<Object> delta,
			VariantHolder<String> error)
		throws RemoteException {
		try {
			id.value = record;
			ResolveHelper hlp = new ResolveHelper();
			hlp.db = TxUnit.getConnection();
			hlp.table = "CLN_AREA";
			hlp.childTables = new String[] {"CLN_BIN"};
			hlp.option = 1;
			DeltaRecordSet area = ((DeltaRecordSet[])records)[0],
				bin = ((DeltaRecordSet[])records)[1];
			// Only the first new area record is marked active, so one area is expected per call.
			area.getNewRecord(0).getField("ACTIVE").setString("T");
			SysRefNumberHome refNum = WaiterFactory
				.getWaiter(SysRefNumberHome.class);
			// One number is drawn from the CLN_AREA_ID reference sequence; it becomes both the
			// returned id and a foreign-key value.
			BigDecimal areaId = (BigDecimal)refNum.fetch("CLN_AREA_ID",
				Global.GLOBAL_ID, 1);
			id.value = areaId;
			HashMap<String, Object> fkeys = new HashMap<String, Object>();
			fkeys.put("WAREH_ID", warehId);
			fkeys.put("CLN_AREA_ID", areaId);
			// The map stays set on the helper for the bin save below, so the bins are saved with
			// the same warehouse and new area ids.
			hlp.foreignKeyValues = fkeys;
			hlp.save(area);
			// The helper is reused for the bins; they list no child tables of their own.
			hlp.table = "CLN_BIN";
			hlp.childTables = null;
			Object[] ids;
			// fetch is treated as returning an Object[] when more than one number is asked for and
			// a single BigDecimal otherwise. For example, three bins give an array of three, while
			// one bin gives a BigDecimal that is wrapped so the loop can index it.
			if (bin.recordCount() > 1)
				ids = (Object[])refNum.fetch("CLN_BIN_ID", Global.GLOBAL_ID,
					bin.recordCount());
			else {
				BigDecimal binId = (BigDecimal)refNum.fetch("CLN_BIN_ID",
					Global.GLOBAL_ID, bin.recordCount());
				ids = new Object[] {binId};
			}
			// Every bin record is read through getNewRecord, so each is given its own drawn id and
			// marked active before saving.
			for (int i = 0; i < bin.recordCount(); i++) {
				bin.getNewRecord(i).getField("CLN_BIN_ID").setNumber(
					(BigDecimal)ids[i]);
				bin.getNewRecord(i).getField("ACTIVE").setString("T");
			}
			hlp.save(bin);
			// The delta holder is optional; when given, it receives copies of the saved area and
			// bin sets, which carry the drawn ids back to the caller.
			if (delta != null) {
				DeltaRecordSet[] result = new DeltaRecordSet[2];
				result[0] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(area, result[0]);
				result[1] = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(bin, result[1]);
				delta.value = result;
			}
			BigDecimal ownerId = null, unitId = null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT OWNER_ID"
				+ " FROM SYS_UNIT_CLSF"
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ " AND UNIT_TYPE = :UNIT_TYPE");
			stmt.setBigDecimal("UNIT_ID", warehId);
			stmt.setString("UNIT_TYPE", "WH");
			ResultSet rs = stmt.executeQuery();
			// No SYS_UNIT_CLSF row of type WH leaves ownerId null, and the null is still passed on
			// to the owner-number and register calls.
			if (rs.next()) {
				ownerId = rs.getBigDecimal("OWNER_ID");
			}
			rs.close();
			String ownerNum = WaiterFactory
				.getWaiter(SysUnitOwnerHome.class).getNumber(warehId, ownerId);
			unitId = warehId;
			SysDataExchangePlugInHome plugIn = WaiterFactory
				.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome ctrl = WaiterFactory
				.getWaiter(SysDownloadControlHome.class);
			// The warehouse's unit map, its owner and the owner number (given twice) are
			// registered under WAREHOUSE with flag "O".
			ctrl.register(plugIn.getUnitMap(unitId), ownerId, "WAREHOUSE",
				ownerNum, ownerNum, "O");
			return true;
		} catch (Exception e) {
			// Marking the transaction for rollback undoes the area and bin saves already made in
			// it, and the caller gets false plus error text.
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * id.value must hold the existing area id; when it is null, record is used instead, and the
	 * cast below then requires record to be a BigDecimal.
	 */
	public boolean modify(BigDecimal warehId, Object record, Object records,
			VariantHolder<Object> id, VariantHolder<Object> delta,
			VariantHolder<String> error)
		throws RemoteException {
		if (id.value == null)
			id.value = record;
		try {
			ResolveHelper hlp = new ResolveHelper();
			hlp.db = TxUnit.getConnection();
			hlp.table = "CLN_AREA";
			hlp.childTables = new String[] {"CLN_BIN"};
			hlp.option = 1;
			DeltaRecordSet area = ((DeltaRecordSet[])records)[0],
				bin = ((DeltaRecordSet[])records)[1];
			HashMap<String, Object> fkeys = new HashMap<String, Object>();
			fkeys.put("WAREH_ID", warehId);
			fkeys.put("CLN_AREA_ID", (BigDecimal)id.value);
			hlp.foreignKeyValues = fkeys;
			// The area is saved before any bin, and the foreign-key map stays set on the helper
			// for the bin save.
			hlp.save(area);
			SysRefNumberHome refNum = WaiterFactory
				.getWaiter(SysRefNumberHome.class);
			hlp.table = "CLN_BIN";
			hlp.childTables = null;
			// new bins get a fresh id
			for (int i = 0; i < bin.recordCount(); i++)
				if (bin.getState(i) == 1) {
					BigDecimal binId = (BigDecimal)refNum.fetch("CLN_BIN_ID",
						Global.GLOBAL_ID, 1);
					bin.getNewRecord(i).getField("CLN_BIN_ID")
						.setNumber(binId);
				}
			hlp.save(bin);
			// After saving, the owner lookup and download registration work the same way as in
			// add.
			BigDecimal ownerId = null, unitId = null;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("SELECT OWNER_ID"
				+ " FROM SYS_UNIT_CLSF"
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ " AND UNIT_TYPE = :UNIT_TYPE");
			stmt.setBigDecimal("UNIT_ID", warehId);
			stmt.setString("UNIT_TYPE", "WH");
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				ownerId = rs.getBigDecimal("OWNER_ID");
			}
			rs.close();
			String ownerNum = WaiterFactory
				.getWaiter(SysUnitOwnerHome.class).getNumber(warehId, ownerId);
			unitId = warehId;
			SysDataExchangePlugInHome plugIn = WaiterFactory
				.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome ctrl = WaiterFactory
				.getWaiter(SysDownloadControlHome.class);
			ctrl.register(plugIn.getUnitMap(unitId), ownerId, "WAREHOUSE",
				ownerNum, ownerNum, "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * record is handed to removeByKey as the area key, with CLN_BIN listed as its child table. The
	 * warehouse owner lookup and download registration follow, and any failure marks the
	 * transaction for rollback.
	 */
	public boolean remove(BigDecimal warehId, Object record,
			VariantHolder<String> error)
		throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			ResolveHelper hlp = new ResolveHelper();
			hlp.db = TxUnit.getConnection();
			hlp.table = "CLN_AREA";
			hlp.childTables = new String[] {"CLN_BIN"};
			hlp.option = 1;
			hlp.removeByKey(record);
			BigDecimal ownerId = null, areaId = null;
			stmt.prepare("SELECT OWNER_ID"
				+ " FROM SYS_UNIT_CLSF"
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ " AND UNIT_TYPE = :UNIT_TYPE");
			stmt.setBigDecimal("UNIT_ID", warehId);
			stmt.setString("UNIT_TYPE", "WH");
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				ownerId = rs.getBigDecimal("OWNER_ID");
			}
			rs.close();
			stmt.close();
			String ownerNum = WaiterFactory
				.getWaiter(SysUnitOwnerHome.class).getNumber(warehId, ownerId);
			// areaId is given the warehouse id, so the unit map comes from the warehouse, as it
			// does in add and modify.
			areaId = warehId;
			SysDataExchangePlugInHome plugIn = WaiterFactory
				.getWaiter(SysDataExchangePlugInHome.class);
			SysDownloadControlHome ctrl = WaiterFactory
				.getWaiter(SysDownloadControlHome.class);
			ctrl.register(plugIn.getUnitMap(areaId), ownerId, "WAREHOUSE",
				ownerNum, ownerNum, "O");
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Finds the first active area of the warehouse that holds no task, optionally restricted to
	 * numbers starting with keys' CLN_AREA_NUM. For example, "B" binds "B%". No match gives false
	 * with error left unset; an exception gives false with error text.
	 */
	public boolean find(BigDecimal warehId, HashMap<String, Object> keys,
			VariantHolder<BigDecimal> areaId, VariantHolder<String> error) {
		try {
			HashMap<String, Object> key = null;
			String areaNum = "";
			if (keys != null) {
				key = keys;
			}
			if (key != null) {
				areaNum = (String)key.get("CLN_AREA_NUM");
			}
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			String sql = "WAREH_ID = :WAREH_ID AND ACTIVE = :ACTIVE AND TASK_DOC_TYPE IS NULL ";
			// An empty number adds no LIKE clause, and the same length test guards the binding
			// below so the two stay in step.
			if (areaNum.length() > 0)
				sql += "AND CLN_AREA_NUM LIKE :CLN_AREA_NUM";
			ProvideHelper.composeSql(stmt, "SELECT CLN_AREA_ID,"
				+ " CLN_AREA_NUM,"
				+ " CLN_AREA_NAME,"
				+ " SYN_ALLOC,"
				+ " OPT_ALLOC,"
				+ " FLOOR,"
				+ " LOCATION,"
				+ " DESCRIPTION,"
				+ " ACTIVE,"
				+ " TASK_DOC_TYPE,"
				+ " TASK_DOC_UNIT_ID,"
				+ " TASK_DOC_NUM FROM CLN_AREA ", sql, "", "", "CLN_AREA_NUM",
				null, null);
			stmt.setBigDecimal("WAREH_ID", warehId);
			stmt.setString("ACTIVE", "T");
			if (areaNum.length() > 0)
				stmt.setString("CLN_AREA_NUM", areaNum + "%");
			ResultSet rs = stmt.executeQuery();
			// Only the first row counts; further matching areas are ignored.
			if (rs.next()) {
				areaId.value = rs.getBigDecimal("CLN_AREA_ID");
				stmt.close();
				return true;
			}
			stmt.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	public boolean hold(BigDecimal areaId, String taskDocType,
			BigDecimal taskDocUnitId, String taskDocNum, RecordSet binRecords,
			VariantHolder<String> error) {
		try {
			// no-op update to lock the area row before reading it
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CLN_AREA"
				+ " SET ACTIVE = ACTIVE "
				+ "WHERE CLN_AREA_ID = :CLN_AREA_ID ");
			stmt.setBigDecimal("CLN_AREA_ID", areaId);
			// Zero rows updated means no area has this id.
			if (stmt.executeUpdate() == 0)
				throw new Exception(
					MessageFormat.format(DataModel.getDefault().getSentence(
						"MSG_INVALID_OBJECT"), DataModel.getDefault()
						.getCaption("CLN_AREA"), areaId));
			String areaNum = null;
			String active = null;
			String currentTaskDocType = null;

			stmt
				.prepare("SELECT CLN_AREA_NUM, ACTIVE, TASK_DOC_TYPE FROM CLN_AREA "
					+ "WHERE CLN_AREA_ID= :CLN_AREA_ID");
			stmt.setBigDecimal("CLN_AREA_ID", areaId);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			areaNum = rs.getString("CLN_AREA_NUM");
			active = rs.getString("ACTIVE");
			currentTaskDocType = rs.getString("TASK_DOC_TYPE");
			// The area is held only when it is active and no task type is set; for example, an
			// area already holding a task fails with MSG_CLN_AREA_IS_NOT_EMPTY.
			if (active.equals("T") && currentTaskDocType == null) {

				rs.close();

				// The area itself is stamped with the caller's task document.
				stmt.prepare("UPDATE CLN_AREA "
					+ "SET TASK_DOC_TYPE =:TASK_DOC_TYPE, TASK_DOC_UNIT_ID=:TASK_DOC_UNIT_ID,"
					+ " TASK_DOC_NUM=:TASK_DOC_NUM WHERE CLN_AREA_ID= :CLN_AREA_ID");
				stmt.setBigDecimal("CLN_AREA_ID", areaId);
				stmt.setString("TASK_DOC_TYPE", taskDocType);
				stmt.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
				stmt.setString("TASK_DOC_NUM", taskDocNum);
				stmt.executeUpdate();

				// With no bin records only the area is stamped, and no bins are read.
				if (binRecords != null) {
					stmt
						.prepare("SELECT CLN_BIN_ID, CLN_AREA_ID FROM CLN_BIN WHERE CLN_AREA_ID = :CLN_AREA_ID AND ACTIVE = :ACTIVE");
					stmt.setBigDecimal("CLN_AREA_ID", areaId);
					stmt.setString("ACTIVE", "T");
					ResultSet rs2 = stmt.executeQuery();

					NamedStatement stmt2 = new NamedStatement(TxUnit
						.getConnection());
					// Only active bins are read into rs2, so every task record is paired with a
					// bin that the ACTIVE filter of this update accepts.
					stmt2
						.prepare("UPDATE CLN_BIN SET TASK_DOC_TYPE = :TASK_DOC_TYPE,"
							+ " TASK_DOC_UNIT_ID= :TASK_DOC_UNIT_ID,"
							+ " TASK_DOC_NUM= :TASK_DOC_NUM"
							+ " WHERE CLN_BIN_ID= :CLN_BIN_ID"
							+ " AND ACTIVE = :ACTIVE");

					// one bin per task record
					for (int i = 0; i < binRecords.recordCount(); i++) {
						Record rec = binRecords.getRecord(i);
						// Bins are taken in whatever order the query returns them; each binRecords
						// entry claims the next bin, and running out of bins fails the call and
						// marks the transaction for rollback, undoing the hold.
						if (rs2.next()) {
							stmt2.setBigDecimal("CLN_BIN_ID", rs2
								.getBigDecimal("CLN_BIN_ID"));
							stmt2.setString("ACTIVE", "T");

							// Each bin takes the document of its own task record, from its
							// DOC_TYPE, DOC_UNIT_ID and DOC_NUM fields, not the area's document.
							stmt2.setString("TASK_DOC_TYPE", rec.getField(
								"DOC_TYPE").getString());
							stmt2.setBigDecimal("TASK_DOC_UNIT_ID", rec
								.getField("DOC_UNIT_ID").getNumber());
							stmt2.setString("TASK_DOC_NUM", rec
								.getField("DOC_NUM").getString());

							stmt2.executeUpdate();
						} else {
							TxUnit.setRollback();
							throw new Exception(
								MessageFormat
									.format(
										bundle
											.getString("MSG_TASKS_EXCEEDS_CLN_BIN_LIMIT"),
										areaNum));
						}
					}
					// Active bins beyond the number of task records stay unstamped; for example,
					// five active bins and three records leave two bins free.
					rs2.close();
					stmt2.close();
				}

				stmt.close();
				return true;
			} else {
				throw new Exception(MessageFormat.format(bundle
					.getString("MSG_CLN_AREA_IS_NOT_EMPTY"), areaNum));
			}
		} catch (Exception e) {
			// Apart from the bin shortage, this path does not mark the transaction for rollback,
			// so that choice is left to the caller.
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Clears the task fields on every bin of the area, whatever its ACTIVE value, and then on the
	 * area. There is no state check, and an unknown id updates nothing without raising an error.
	 */
	public boolean release(BigDecimal areaId, VariantHolder<String> error) {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			stmt.prepare("UPDATE CLN_BIN"
				+ " SET TASK_DOC_TYPE =NULL,"
				+ " TASK_DOC_UNIT_ID=NULL,"
				+ " TASK_DOC_NUM=NULL"
				+ " WHERE CLN_AREA_ID= :CLN_AREA_ID");
			stmt.setBigDecimal("CLN_AREA_ID", areaId);
			stmt.executeUpdate();

			stmt.prepare("UPDATE CLN_AREA"
				+ " SET TASK_DOC_TYPE =NULL,"
				+ " TASK_DOC_UNIT_ID=NULL,"
				+ " TASK_DOC_NUM=NULL"
				+ " WHERE CLN_AREA_ID= :CLN_AREA_ID");
			stmt.setBigDecimal("CLN_AREA_ID", areaId);
			stmt.executeUpdate();

			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}

	/**
	 * Same select list and column order as the area queries written out in the methods above.
	 */
	private static final String areaSql = "SELECT CLN_AREA_ID,"
		+ " CLN_AREA_NUM,"
		+ " CLN_AREA_NAME,"
		+ " SYN_ALLOC,"
		+ " OPT_ALLOC,"
		+ " FLOOR,"
		+ " LOCATION,"
		+ " DESCRIPTION,"
		+ " ACTIVE,"
		+ " TASK_DOC_TYPE,"
		+ " TASK_DOC_UNIT_ID,"
		+ " TASK_DOC_NUM"
		+ " FROM CLN_AREA ";

	/**
	 * Ends after the join with a trailing space; listBins hands it to composeSql, which adds the
	 * warehouse and area conditions.
	 */
	private static final String binSql = "SELECT A.CLN_BIN_ID,"
		+ " B.CLN_AREA_NUM,"
		+ " A.CLN_BIN_NUM,"
		+ " A.CLN_BIN_NAME,"
		+ " A.LOCATION,"
		+ " A.DESCRIPTION,"
		+ " A.ACTIVE,"
		+ " A.TASK_DOC_TYPE,"
		+ " A.TASK_DOC_UNIT_ID,"
		+ " A.TASK_DOC_NUM"
		+ " FROM (CLN_BIN A LEFT OUTER JOIN"
		+ " CLN_AREA B ON(A.CLN_AREA_ID = B.CLN_AREA_ID)) ";

}
