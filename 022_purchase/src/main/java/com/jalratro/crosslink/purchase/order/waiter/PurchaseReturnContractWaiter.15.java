package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PurchaseReturnContractWaiter implements
		PurchaseReturnContractHome {
	static private final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(PurchaseReturnContractWaiter.class.getPackage()
					.getName()
					+ ".Res");

	/**
	 * The key is an Object[] of unit id then contract number, and a wrong shape fails inside the
	 * try and returns false. The steps run in order: flag the contract, check privilege, check RTC
	 * state, suspend the delivery task, then audit.
	 */
	public boolean suspend(Object key,
			VariantHolder<Object> data, VariantHolder<String> errorCode)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// The SUSPENDED = F guard makes suspend fail on an already suspended or missing
			// contract. It also keeps two concurrent calls from both succeeding.
			statement
					.prepare("UPDATE PRC SET SUSPENDED = :NEW_SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "F");
			statement.setString("NEW_SUSPENDED", "T");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			statement
					.prepare("SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, C.OWNER_ID AS DELIV_UNIT_ID FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
							+ "LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);

			ResultSet rs = statement.executeQuery();

			// The result of next() is not checked. The contract row was just updated under the
			// same key, so a row is expected; a missing RTC row would make the column reads throw.
			rs.next();

			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			String rtcNum = rs.getString("RTC_NUM");
			BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal delivUnitId = rs
					.getBigDecimal("DELIV_UNIT_ID");

			// A null warehouse owner, from no VDE_WAREH_ID or no matching warehouse, falls back to
			// this contract's unit for the delivery task.
			if (delivUnitId == null)
				delivUnitId = unitId;

			rs.close();

			String privilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			// The system parameter picks which ids the user must be privileged for. VENDER and
			// WAREHOUSE check one id, VENDER AND WAREHOUSE needs both, and any other value accepts
			// either. A missing parameter would throw here and be reported as a failure.
			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", venderId,
								errorCode))
					throw new Exception((String) errorCode.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", warehId,
								errorCode))
					throw new Exception((String) errorCode.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				// With &&, a failed vender check stops before the warehouse check, so errorCode
				// reports the vender failure.
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", venderId,
								errorCode) && userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", warehId,
								errorCode)))
					throw new Exception((String) errorCode.value);
			} else {
				// With ||, a passing vender check skips the warehouse check. errorCode then holds
				// the last failing call's message only when both fail.
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_SUSPEND", venderId,
								errorCode) || userPa
						.validate(null,
								"PURCHASE_RETURN_CONTRACT_SUSPEND", warehId,
										errorCode)))
					throw new Exception((String) errorCode.value);
			}

			// PROGRESS = PROGRESS changes nothing and only checks the contract row. The row must
			// not be cancelled, with progress not RD when VDR_INVD is T, or not DD when VDR_INVD
			// is F; otherwise zero rows are updated and suspend fails.
			statement
					.prepare("UPDATE RTC SET PROGRESS = PROGRESS "
							+ "WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED " +
							" AND ((VDR_INVD = :VDR_INVD1 AND PROGRESS <> :PROG1)" +
							" OR (VDR_INVD = :VDR_INVD2 AND PROGRESS <> :PROG2))");
			statement.setString("RTC_NUM", rtcNum);
			statement.setString("CANCELLED", "F");
			statement.setString("VDR_INVD1", "T");
			statement.setString("PROG1", "RD");
			statement.setString("VDR_INVD2", "F");
			statement.setString("PROG2", "DD");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			statement.close();

			//挂起任务
			GoodsDeliveryTaskHome deliveryTaskHome = (GoodsDeliveryTaskHome) WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			// The delivery task is suspended only after the contract flag and privilege checks
			// pass. A failure here still rolls back the earlier updates.
			if (!deliveryTaskHome.suspend(delivUnitId, "PRC", unitId, prcNum, null,
					errorCode))
				throw new Exception((String) errorCode.value);

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), prcNum };

			SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);

			sysAuditHome.audit(null, "PURCHASE_RETURN_CONTRACT_SUSPEND", args);

			// With a null data holder only success is reported. Otherwise the refreshed contract
			// is read back through the home interface into data.
			return data == null ? true
					: ((PurchaseReturnContractHome) WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class))
							.get(key, data, errorCode);
		} catch (Exception e) {
			// Every failure takes the same route: the message goes into errorCode and the whole
			// transaction is marked for rollback, so no partial state change survives. The caller
			// sees only false.
			ExceptionFormat.format(e, errorCode);

			TxUnit.setRollback();

			return false;
		}
	}

	public boolean resume(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			// This mirrors suspend. Only a contract whose SUSPENDED is T can be resumed.
			statement
					.prepare("UPDATE PRC SET SUSPENDED = :NEW_SUSPENDED "
							+ " WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM "
							+ "AND SUSPENDED = :SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "T");
			statement.setString("NEW_SUSPENDED", "F");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			statement
					.prepare("SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, C.OWNER_ID AS DELIV_UNIT_ID "
							+ "FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
							+ "LEFT OUTER JOIN WAREH C ON (B.VDE_WAREH_ID = C.WAREH_ID))" +
									" WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal delivUnitId = rs
					.getBigDecimal("DELIV_UNIT_ID");

			if (delivUnitId == null)
				delivUnitId = unitId;

			rs.close();

			// Resume closes the statement before the privilege checks, since no further SQL runs
			// here. Unlike suspend, it does not recheck RTC progress.
			statement.close();
			String privilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", venderId,
								errorCode))
					throw new Exception((String) errorCode.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", warehId,
								errorCode))
					throw new Exception((String) errorCode.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", venderId,
								errorCode) && userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", warehId,
								errorCode)))
					throw new Exception((String) errorCode.value);
			} else {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_RESUME", venderId,
								errorCode) || userPa
						.validate(null,
								"PURCHASE_RETURN_CONTRACT_RESUME", warehId,
										errorCode)))
					throw new Exception((String) errorCode.value);
			}

			//恢复任务
			GoodsDeliveryTaskHome deliveryTaskHome = (GoodsDeliveryTaskHome) WaiterFactory
					.getWaiter(GoodsDeliveryTaskHome.class);
			// The resumed task is matched by the same delivery unit, "PRC" and key values used
			// when it was suspended.
			if (!deliveryTaskHome.resume(delivUnitId, "PRC", unitId, prcNum,
					errorCode))
				throw new Exception((String) errorCode.value);

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), prcNum };

			SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);

			sysAuditHome.audit(null, "PURCHASE_RETURN_CONTRACT_RESUME", args);

			return data == null ? true
					: ((PurchaseReturnContractHome) WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class))
							.get(key, data, errorCode);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Abolish requires a contract that is not suspended, cancels its RTC, and may undo the return
	 * contract and notify the vender. Any failed step rolls back all of them.
	 */
	public boolean abolish(Object key, VariantHolder<Object> data,
			VariantHolder<String> errorCode) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];

			SysUserPaHome userPa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			NamedStatement statement = new NamedStatement(TxUnit.getConnection());

			statement
					.prepare("UPDATE PRC SET SUSPENDED = SUSPENDED "
							+ "WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = "
							+ ":SUSPENDED");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);
			statement.setString("SUSPENDED", "F");

			// Zero rows means the contract is missing or suspended, so a suspended contract can
			// never be abolished. The no-op SET only serves to lock and test the row.
			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			statement
					.prepare("SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, B.IS_SR_ITMD, B.IS_PR_ITMD FROM " +
							"(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
							"WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PRC_NUM", prcNum);

			ResultSet rs = statement.executeQuery();

			rs.next();

			String rtcNum = rs.getString("RTC_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			boolean srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			BigDecimal warehId = rs.getBigDecimal("VDE_WAREH_ID");
			boolean sr_itmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean pr_itmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));

			rs.close();

			String privilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", venderId,
								errorCode))
					throw new Exception((String) errorCode.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", warehId,
								errorCode))
					throw new Exception((String) errorCode.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", venderId,
								errorCode) && userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", warehId,
								errorCode)))
					throw new Exception((String) errorCode.value);
			} else {
				if (!(userPa.validate(null,
						"PURCHASE_RETURN_CONTRACT_ABOLISH", venderId,
								errorCode) || userPa
						.validate(null,
								"PURCHASE_RETURN_CONTRACT_ABOLISH", warehId,
										errorCode)))
					throw new Exception((String) errorCode.value);
			}

			// Abolish sets CANCELLED to T and EFFECTIVE to F only while progress is one of the
			// five listed codes and nothing is being delivered or received. Any detail row with
			// nonzero DELIV_QTY or RCV_QTY blocks it, and a null quantity counts as 0.
			statement
					.prepare("UPDATE RTC SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
							+ "WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) "
							+ "AND CANCELLED = :CANCELLED " +
									"AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 AND NOT EXISTS (SELECT 1 FROM RTC_DTL " +
									"WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM AND ($IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 " +
									"OR $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
			statement.setString("RTC_NUM", rtcNum);
			statement.setString("PROG_1", "PG");
			statement.setString("PROG_2", "CN");
			statement.setString("PROG_3", "CK");
			statement.setString("PROG_4", "EK");
			statement.setString("PROG_5", "RK");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_CANCELLED", "T");
			statement.setString("NEW_EFFECTIVE", "F");

			if (statement.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						new Object[] {
								DataModel.getDefault().getCaption("PRC"),
								prcNum }));

			// The return contract is undone only when both IS_SR_ITMD and IS_PR_ITMD are false.
			// Because the && short-circuits, undoReturnContract is never called when either flag
			// is set.
			if (!sr_itmd && !pr_itmd && !undoReturnContract(key, errorCode))
				throw new Exception((String) errorCode.value);

			// Only contracts generated from a source document, with SRC_GEN true, tell the
			// vender's sales return contract that it was abolished.
			if (srcGen) {
				boolean ownsPasskey = userPa.hasPasskey();

				// Notify the vender's side while temporarily acting as the vender
				try {
					// The passkey and the OWNER_ID topic are switched before calling the vender
					// side. The finally block must restore both even on failure, or later calls in
					// this session would run as the vender.
					userPa.grantPasskey();

					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", venderId);

					if (!((SalesReturnContractHome) WaiterFactory
							.getWaiter(SalesReturnContractHome.class))
							.vendeeAbolished(rtcNum, errorCode))
						throw new Exception((String) errorCode.value);
				} finally {
					// A passkey the caller already held before this block is left in place; only
					// one granted here is revoked.
					if (!ownsPasskey)
						userPa.revokePasskey();

					// OWNER_ID is always reset to unitId, the key's unit, not to any earlier value
					// of the topic.
					WaiterFactory.getSession().getContext().registerTopic(
							"OWNER_ID", unitId);
				}
			}

			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), prcNum };

			SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);

			sysAuditHome.audit(null, "PURCHASE_RETURN_CONTRACT_ABOLISH", args);

			// Wedges registered under this method's qualified name run after the audit. An
			// exception from them still rolls back the whole abolish.
			WedgeManager.run(PurchaseReturnContractWaiter.class.getName()
					+ ".abolish", key);

			return data == null ? true
					: ((PurchaseReturnContractHome) WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class))
							.get(key, data, errorCode);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorCode);

			TxUnit.setRollback();

			return false;
		}
	}
}
