/*
 * Keeps track of which warehouses belong to the session's fiscal unit, taken from the session
 * context topic OWNER_ID. It lists assigned warehouses and unassigned candidates, either owned by
 * the session owner or by its partners. It can recruit or dismiss a warehouse and save client
 * edits to cost group and warehouse number. Every change to a warehouse's fiscal unit or cost
 * group goes through change, which writes a dated history row to WAREH_FSCL_TX alongside the WAREH
 * update. recruit, dismiss and flush check a permission first, report errors through messageHolder
 * and mark the shared TxUnit transaction for rollback on failure.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.FiscalWarehouseHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.document.homeintf.SysUnitTypeHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class FiscalWarehouseWaiter implements FiscalWarehouseHome {

	/**
	 * Bundle named Res in this class's package; it supplies the error texts raised when a guarding
	 * update matches no row.
	 */
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(FiscalWarehouseWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * The inner joins drop any warehouse lacking a SYS_UNIT row or an owner row for its own
	 * OWNER_ID. WAREH_NUM is the number held per owner, not per unit.
	 */
	private static final String warehouseSql =

	"SELECT A.WAREH_ID, A.OWNER_ID, C.UNIT_NUM "
			+ "AS WAREH_NUM, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME "
			+ "AS WAREH_NAME FROM ((WAREH A INNER JOIN SYS_UNIT B ON "
			+ "(A.WAREH_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C "
			+ "ON (A.OWNER_ID = C.OWNER_ID AND A.WAREH_ID = C.UNIT_ID))";

	/**
	 * The extra PARTNER join on A.OWNER_ID = D.PTNR_ID keeps only warehouses owned by a partner
	 * and lets the filter test that partner's owner and status.
	 */
	private static final String partnerWarehouseSql =

	"SELECT A.WAREH_ID, A.OWNER_ID, C.UNIT_NUM "
			+ "AS WAREH_NUM, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME "
			+ "AS WAREH_NAME FROM (((WAREH A INNER JOIN SYS_UNIT "
			+ "B ON (A.WAREH_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C "
			+ "ON (A.OWNER_ID = C.OWNER_ID AND A.WAREH_ID = C.UNIT_ID)) "
			+ "INNER JOIN PARTNER D ON (A.OWNER_ID = D.PTNR_ID)) ";

  /**
   * The owner row is matched on FSCL_UNIT_ID and outer-joined, so an assigned warehouse with no
   * number row for its fiscal unit still appears, with a null WAREH_NUM.
   */
  private static final String costGroupWarehouseSql =

    "SELECT A.WAREH_ID, A.OWNER_ID, C.UNIT_NUM " +
    "AS WAREH_NUM, B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME " +
    "AS WAREH_NAME, A.COST_GRP_ID FROM ((WAREH A " +
    "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT_OWNER C ON " +
    "(A.FSCL_UNIT_ID = C.OWNER_ID AND A.WAREH_ID = C.UNIT_ID))";

	/**
	 * Requires the FINANCE.INDEPENDENT attribute and the view permission, then fills the caller's
	 * record set with the fiscal unit's warehouses whose status is not D, ordered by unit number.
	 * On failure it returns false with the message set and does not roll back.
	 */
	public boolean list(Object criteria, VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			AttributeJudger.checkEnabled("FINANCE.INDEPENDENT");

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "FISCAL_WAREHOUSE_VIEW", Global.UNKNOWN_ID,
							messageHolder))
				throw new Exception(messageHolder.value);

			RecordSet recordSet = (RecordSet) recordSetHolder.value;

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			// Maps each result field name to the qualified column it comes from; composeSql
			// receives it together with the caller's criteria.
			HashMap<String, String> unitTranzMap = new HashMap<String, String>();

			unitTranzMap.put("WAREH_ID", "A.WAREH_ID");
			unitTranzMap.put("WAREH_NUM", "C.UNIT_NUM");
			unitTranzMap.put("WAREH_CODE", "B.UNIT_CODE");
			unitTranzMap.put("WAREH_NAME", "B.UNIT_NAME");
      unitTranzMap.put("COST_GRP_ID", "A.COST_GRP_ID");

			ProvideHelper.composeSql(namedStatement, costGroupWarehouseSql,
					"A.WAREH_STATUS <> :WAREH_STATUS AND A.FSCL_UNIT_ID = "
							+ ":FSCL_UNIT_ID", "", "", "C.UNIT_NUM", criteria,
					unitTranzMap);

			// The session's OWNER_ID doubles as the fiscal unit id here and in recruit, dismiss
			// and flush.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			namedStatement.setString("WAREH_STATUS", "D");
			namedStatement.setBigDecimal("FSCL_UNIT_ID", ownerId);

			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					recordSet);

			namedStatement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

	/**
	 * Lists warehouses owned by the session owner that belong to no fiscal unit yet and whose
	 * status is not D. No caller criteria are applied.
	 */
	public boolean listInternalCandidates(
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet) recordSetHolder.value;

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			ProvideHelper
					.composeSql(
							namedStatement,
							warehouseSql,
							"A.WAREH_STATUS <> :WAREH_STATUS AND A.OWNER_ID = "
									+ ":OWNER_ID AND A.FSCL_UNIT_ID IS NULL",
							"", "", "C.UNIT_NUM", null, null);

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			namedStatement.setBigDecimal("OWNER_ID", ownerId);
			namedStatement.setString("WAREH_STATUS", "D");

			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					recordSet);

			namedStatement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

	/**
	 * Lists unassigned, non-D warehouses owned by a non-D partner of the session owner. It leaves
	 * out a warehouse that is its own owner and a partner whose owner is itself.
	 */
	public boolean listPartnerCandidates(
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			RecordSet recordSet = (RecordSet) recordSetHolder.value;

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			ProvideHelper
					.composeSql(
							namedStatement,
							partnerWarehouseSql,
							"A.WAREH_STATUS <> :WAREH_STATUS AND "
									+ "D.PTNR_STATUS <> :PTNR_STATUS AND "
									+ "D.OWNER_ID = :OWNER_ID AND A.FSCL_UNIT_ID IS NULL AND "
									+ "A.WAREH_ID <> A.OWNER_ID AND D.OWNER_ID <> D.PTNR_ID",
							"", "", "C.UNIT_NUM", null, null);

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			namedStatement.setBigDecimal("OWNER_ID", ownerId);
			namedStatement.setString("PTNR_STATUS", "D");
			namedStatement
					.setString("WAREH_STATUS", "D");

			RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(),
					recordSet);

			namedStatement.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

	/**
	 * Assigns an unassigned warehouse to the session's fiscal unit with the global cost group. It
	 * makes sure the fiscal unit has an owner row carrying a number, and tags the unit with type
	 * SW for that owner.
	 */
	public boolean recruit(BigDecimal warehId,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "FISCAL_WAREHOUSE_ADD", Global.UNKNOWN_ID,
							messageHolder))
				throw new Exception(messageHolder.value);

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			// No-op update: locks the row and checks it has no fiscal unit yet.
			namedStatement
					.prepare("UPDATE WAREH SET FSCL_UNIT_ID = FSCL_UNIT_ID WHERE WAREH_ID = :WAREH_ID AND FSCL_UNIT_ID IS NULL");

			namedStatement.setBigDecimal("WAREH_ID", warehId);

			// Zero rows means the id is unknown or the warehouse already has a fiscal unit,
			// whichever unit that is.
			if (namedStatement.executeUpdate() == 0)
				throw new Exception(messages
						.getString("MSG_WAREHOUSE_CAN_NOT_BE_RECRUITED"));

			namedStatement
					.prepare("SELECT UNIT_CODE FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID");

			namedStatement.setBigDecimal("UNIT_ID", warehId);

			ResultSet resultSet = namedStatement.executeQuery();

			resultSet.next();

			// The warehouse's unit code becomes its number if an owner row has to be created
			// below.
			String unitCode = resultSet.getString("UNIT_CODE");

			resultSet.close();

			namedStatement.close();

			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			HashMap<String, Object> options = new HashMap<String, Object>();

			// Passing both keys makes change store this fiscal unit and the global cost group, and
			// log them in the history.
			options.put("FSCL_UNIT_ID", ownerId);
			options.put("COST_GRP_ID", Global.GLOBAL_ID);

			change(warehId, options);

			SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
					.getWaiter(SysUnitOwnerHome.class);

			VariantHolder<Object> ownerRecordSetHolder = new VariantHolder<Object>();

			ownerRecordSetHolder.value = new RecordSet();

			if (!sysUnitOwnerHome.list(warehId, ownerRecordSetHolder,
					messageHolder))
				throw new Exception(messageHolder.value);

			RecordSet ownerRecordSet = (RecordSet) ownerRecordSetHolder.value;

			boolean ownerExists = false;

			// Compares by BigDecimal value, so an owner row is added only when none exists for
			// ownerId. A warehouse already owned by the fiscal unit itself keeps its current
			// number.
			for (int i = 0; i < ownerRecordSet.recordCount(); i++) {
				if (ownerRecordSet.getRecord(i).getField("OWNER_ID")
						.getNumber().compareTo(ownerId) == 0) {
					ownerExists = true;

					break;
				}
			}

			if (!ownerExists)
				sysUnitOwnerHome.add(warehId, ownerId, unitCode);

			// The SW type is what dismiss removes, and its absence there decides whether the owner
			// row is dropped.
			WaiterFactory
					.getWaiter(SysUnitTypeHome.class).add(warehId, ownerId,
					"SW");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			// Rolling back undoes the partial writes, including history rows already written by
			// change.
			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Releases a warehouse from the session's fiscal unit. The guarding update matches only when
	 * the warehouse is assigned to that unit and is not the fiscal unit itself.
	 */
	public boolean dismiss(BigDecimal warehId,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "FISCAL_WAREHOUSE_DELETE",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			namedStatement
					.prepare("UPDATE WAREH SET FSCL_UNIT_ID = FSCL_UNIT_ID WHERE "
							+ "WAREH_ID = :WAREH_ID AND FSCL_UNIT_ID = "
							+ ":FSCL_UNIT_ID AND WAREH_ID <> FSCL_UNIT_ID");

			namedStatement.setBigDecimal("WAREH_ID", warehId);
			namedStatement
					.setBigDecimal("FSCL_UNIT_ID",
							(BigDecimal) WaiterFactory.getSession().getContext().getTopic(
									"OWNER_ID"));

			if (namedStatement.executeUpdate() == 0)
				throw new Exception(messages
						.getString("MSG_WAREHOUSE_CAN_NOT_BE_DISMISSED"));

			// Both WAREH_CLU lookups, as physical and as balance warehouse, are folded into one
			// flag for isEmpty; a false result aborts the release.
			namedStatement
					.prepare("SELECT 1 FROM WAREH_CLU WHERE PHY_WAREH_ID = :PHY_WAREH_ID");

			namedStatement.setBigDecimal("PHY_WAREH_ID", warehId);

			boolean existWarehClu = namedStatement.executeQuery().next();

			namedStatement
					.prepare("SELECT 1 FROM WAREH_CLU WHERE BAL_WAREH_ID = :BAL_WAREH_ID");

			namedStatement.setBigDecimal("BAL_WAREH_ID", warehId);

			boolean existWarehClu2 = namedStatement.executeQuery().next();

			WarehouseHome warehouseHome = WaiterFactory
					.getWaiter(WarehouseHome.class);

			if (!warehouseHome.isEmpty(warehId, existWarehClu
					|| existWarehClu2, messageHolder))
				throw new Exception(messageHolder.value);

			VariantHolder<Object> recordSetHolder = new VariantHolder<Object>();

			recordSetHolder.value = new RecordSet();

			if (!warehouseHome.get(warehId, recordSetHolder, messageHolder))
				throw new Exception(messageHolder.value);

			// The number, fiscal unit id and code are read before the assignment is cleared,
			// because the type cleanup and the audit entry need them.
			String warehouseCode = ((RecordSet) recordSetHolder.value)
					.getRecord(0).getField("WAREH_NUM").getString();

			BigDecimal fiscalUnitId = ((RecordSet) recordSetHolder.value)
					.getRecord(0).getField("FSCL_UNIT_ID").getNumber();

			String fiscalUnitCode = ((RecordSet) recordSetHolder.value)
					.getRecord(0).getField("FSCL_UNIT_CODE").getString();

			HashMap<String, Object> options = new HashMap<String, Object>();

			// Keys mapped to null make change clear the fiscal unit; the null cost group becomes
			// GLOBAL_ID inside change.
			options.put("FSCL_UNIT_ID", null);
			options.put("COST_GRP_ID", null);

			change(warehId, options);

			namedStatement
					.prepare("UPDATE WAREH SET FSCL_UNIT_ID = NULL WHERE WAREH_ID "
							+ "= :WAREH_ID");

			namedStatement.setBigDecimal("WAREH_ID", warehId);
			namedStatement.executeUpdate();

			namedStatement.close();

			SysUnitTypeHome sysUnitTypeHome = WaiterFactory
					.getWaiter(SysUnitTypeHome.class);

			// After SW is removed, the owner row and its number are dropped only if no other type
			// remains for this warehouse under the fiscal unit.
			sysUnitTypeHome.remove(warehId, fiscalUnitId, "SW");

			VariantHolder<Object> unitTypeRecordSetHolder = new VariantHolder<Object>();

			unitTypeRecordSetHolder.value = new RecordSet();

			if (!sysUnitTypeHome.list(warehId, fiscalUnitId,
					unitTypeRecordSetHolder, messageHolder))
				throw new Exception(messageHolder.value);

			if (((RecordSet) unitTypeRecordSetHolder.value).recordCount() == 0) {
				SysUnitOwnerHome sysUnitOwnerHome = WaiterFactory
						.getWaiter(SysUnitOwnerHome.class);

				sysUnitOwnerHome.remove(warehId, fiscalUnitId);
			}

			// The audit entry receives the fiscal unit code first, then the warehouse number.
			Object[] parts = { fiscalUnitCode, warehouseCode };

			WaiterFactory.getWaiter(SysAuditHome.class).audit(
					null, "FISCAL_WAREHOUSE_DELETE", parts);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Applies a client delta in two passes: first cost-group changes, each guarded by ownership
	 * and isEmpty, then warehouse number changes. Any failure rolls back every change made earlier
	 * in the call.
	 */
	public boolean flush(Object deltaRecordSet,
			VariantHolder<Object> recordSetHolder,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			DeltaRecordSet deltaSet = (DeltaRecordSet) deltaRecordSet;

			if (!WaiterFactory.getWaiter(SysUserPaHome.class)
					.validate(null, "FISCAL_WAREHOUSE_MODIFY",
							Global.UNKNOWN_ID, messageHolder))
				throw new Exception(messageHolder.value);

			WarehouseHome warehouseHome = WaiterFactory
					.getWaiter(WarehouseHome.class);

			NamedStatement namedStatement = new NamedStatement(TxUnit
					.getConnection());

			HashMap<String, Object> options = new HashMap<String, Object>();

			BigDecimal fiscalUnitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			// State 2 marks a modified record.
			for (int i = 0; i < deltaSet.recordCount(); i++) {
				// Only modified records whose COST_GRP_ID value changed are handled. compareTo
				// ignores scale, so 5 versus 5.00 counts as unchanged.
				if (deltaSet.getState(i) == 2 && deltaSet.
						getNewRecord(i).getField("COST_GRP_ID").getNumber(). compareTo(
						deltaSet.getOldRecord(i).getField("COST_GRP_ID").getNumber()) != 0) {

					BigDecimal warehId = deltaSet.getNewRecord(i).getField("WAREH_ID").getNumber();

					// A warehouse outside the session's fiscal unit aborts the whole flush with an
					// exception that carries no message.
					if (!belongsToFiscalUnit(namedStatement, warehId, null, fiscalUnitId))
						throw new Exception();

					namedStatement.prepare("SELECT 1 FROM WAREH_CLU WHERE PHY_WAREH_ID "
						+ "= :PHY_WAREH_ID");
					namedStatement.setBigDecimal("PHY_WAREH_ID", warehId);

					boolean existWarehClu = namedStatement.executeQuery().next();

					namedStatement.prepare("SELECT 1 FROM WAREH_CLU WHERE BAL_WAREH_ID "
						+ "= :BAL_WAREH_ID");
					namedStatement.setBigDecimal("BAL_WAREH_ID", warehId);

					boolean existWarehClu2 = namedStatement.executeQuery().next();

					if (!warehouseHome.isEmpty(warehId, existWarehClu
						|| existWarehClu2, messageHolder))
						throw new Exception(messageHolder.value);

					// The map is reused but only ever holds COST_GRP_ID, so change keeps each
					// warehouse's stored fiscal unit.
					options.put("COST_GRP_ID", deltaSet.getNewRecord(i).getField("COST_GRP_ID").
						getNumber());

					change(warehId, options);
				}
			}

			for (int i = 0; i < deltaSet.recordCount(); i++) {
				// The second pass handles records whose WAREH_NUM text changed. The new number
				// goes to the owner row named by the record's OWNER_ID, which must be present and
				// match the warehouse.
				if (deltaSet.getState(i) == 2 &&
						!deltaSet.getNewRecord(i).getField("WAREH_NUM").
						getString().equals(deltaSet.getOldRecord(i).
						getField("WAREH_NUM").getString())) {

					BigDecimal warehId = deltaSet.getNewRecord(i).getField("WAREH_ID").getNumber();

					BigDecimal ownerId = deltaSet.getNewRecord(i).getField("OWNER_ID").getNumber();

					if (ownerId == null
							|| !belongsToFiscalUnit(namedStatement, warehId, ownerId, fiscalUnitId))
						throw new Exception();

					if (!WaiterFactory
							.getWaiter(SysUnitOwnerHome.class).setNumber(
							warehId, ownerId, deltaSet.getNewRecord(i)
									.getField("WAREH_NUM").getString(),
							messageHolder))
						throw new Exception(messageHolder.value);
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Re-prepares the caller's statement, so the caller must prepare again before its next use.
	 * The OWNER_ID condition is added only when ownerId is non-null, which lets the cost-group
	 * pass check the fiscal unit alone.
	 */
	private static boolean belongsToFiscalUnit(NamedStatement namedStatement,
			BigDecimal warehId, BigDecimal ownerId, BigDecimal fiscalUnitId)
			throws Exception {
		namedStatement.prepare("SELECT 1 FROM WAREH WHERE WAREH_ID = :WAREH_ID "
				+ "AND FSCL_UNIT_ID = :FSCL_UNIT_ID"
				+ (ownerId != null ? " AND OWNER_ID = :OWNER_ID" : ""));
		namedStatement.setBigDecimal("WAREH_ID", warehId);
		namedStatement.setBigDecimal("FSCL_UNIT_ID", fiscalUnitId);
		if (ownerId != null)
			namedStatement.setBigDecimal("OWNER_ID", ownerId);
		ResultSet resultSet = namedStatement.executeQuery();
		boolean found = resultSet.next();
		resultSet.close();
		return found;
	}

	/**
	 * Stores new fiscal unit and cost group values on WAREH and keeps WAREH_FSCL_TX holding one
	 * row per warehouse per day. The options map overrides only the keys it contains. It throws on
	 * failure and leaves rollback to the caller.
	 */
	public void change(BigDecimal warehId, HashMap<String, Object> options)
			throws Exception {
		Date currentDateTime = WaiterFactory
				.getWaiter(SysInformationHome.class).date();

		Calendar currentDateCalendar = Calendar.getInstance();

		currentDateCalendar.setTime(currentDateTime);

		currentDateCalendar.add(Calendar.DATE, -1);

		// Yesterday is relative to the system date from SysInformationHome, not the JVM clock.
		Date yesterday = currentDateCalendar.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String strdt =sdf.format(yesterday);

		NamedStatement namedStatement = new NamedStatement(TxUnit
				.getConnection());

		// Runs only if the warehouse has no history yet. It records the values held before this
		// change as a baseline dated yesterday; for a system date of day D, the baseline row gets
		// D minus one. The date text is inlined into the $STRTODATE$ placeholder rather than
		// bound.
		namedStatement.prepare("INSERT INTO WAREH_FSCL_TX (WAREH_ID, FSCL_DATE, "
				+ "UNIT_ID, COST_GRP_ID) SELECT WAREH_ID, $STRTODATE$('" +strdt+ "'), FSCL_UNIT_ID "
				+ "AS UNIT_ID, COST_GRP_ID FROM WAREH WHERE WAREH_ID = "
				+ ":WAREH_ID AND NOT EXISTS (SELECT 1 FROM WAREH_FSCL_TX WHERE "
				+ "WAREH_FSCL_TX.WAREH_ID = WAREH.WAREH_ID)");

		namedStatement.setBigDecimal("WAREH_ID", warehId);
		namedStatement.executeUpdate();

		// Removes any row already dated today, so several changes on one day leave a single row
		// with the latest values.
		namedStatement
				.prepare("DELETE FROM WAREH_FSCL_TX WHERE WAREH_ID = "
						+ ":WAREH_ID AND FSCL_DATE = "
						+ ":FSCL_DATE");

		namedStatement.setBigDecimal("WAREH_ID", warehId);
		namedStatement.setDate("FSCL_DATE", new java.sql.Date(currentDateTime
				.getTime()));
		namedStatement.executeUpdate();

		BigDecimal fiscalUnitId = null;

		BigDecimal costGroupId = null;

		namedStatement
				.prepare("SELECT FSCL_UNIT_ID, COST_GRP_ID FROM WAREH WHERE WAREH_ID = "
						+ ":WAREH_ID");

		namedStatement.setBigDecimal("WAREH_ID", warehId);

		ResultSet resultSet = namedStatement.executeQuery();

		// Starts from the stored values; if the warehouse row is missing, both stay null.
		if (resultSet.next()) {
			fiscalUnitId = resultSet.getBigDecimal("FSCL_UNIT_ID");

			costGroupId = resultSet.getBigDecimal("COST_GRP_ID");
		}

		// containsKey, not a null check, is used so that an explicit null clears the fiscal unit,
		// as dismiss does.
		if (options.containsKey("FSCL_UNIT_ID"))
			fiscalUnitId = (BigDecimal) options.get("FSCL_UNIT_ID");

		if (options.containsKey("COST_GRP_ID"))
			costGroupId = (BigDecimal) options.get("COST_GRP_ID");

		// The cost group is never stored as null; it falls back to GLOBAL_ID in both WAREH and the
		// history.
		if (costGroupId == null)
			costGroupId = Global.GLOBAL_ID;

		namedStatement
				.prepare("UPDATE WAREH SET FSCL_UNIT_ID = :FSCL_UNIT_ID, "
						+ "COST_GRP_ID = :COST_GRP_ID "
						+ "WHERE WAREH_ID = :WAREH_ID");

		namedStatement.setBigDecimal("WAREH_ID", warehId);
		namedStatement.setBigDecimal("FSCL_UNIT_ID", fiscalUnitId);
		namedStatement.setBigDecimal("COST_GRP_ID", costGroupId);
		namedStatement.executeUpdate();

		// Today's history row carries the same values just written to WAREH.
		namedStatement
				.prepare("INSERT INTO WAREH_FSCL_TX (WAREH_ID, FSCL_DATE, "
						+ "UNIT_ID, COST_GRP_ID) VALUES (:WAREH_ID, "
						+ ":FSCL_DATE, :UNIT_ID, :COST_GRP_ID)");

		namedStatement.setBigDecimal("WAREH_ID", warehId);
		namedStatement.setDate("FSCL_DATE", new java.sql.Date(currentDateTime
				.getTime()));
		namedStatement.setBigDecimal("UNIT_ID", fiscalUnitId);
		namedStatement.setBigDecimal("COST_GRP_ID", costGroupId);
		namedStatement.executeUpdate();

		namedStatement.close();
	}
}
