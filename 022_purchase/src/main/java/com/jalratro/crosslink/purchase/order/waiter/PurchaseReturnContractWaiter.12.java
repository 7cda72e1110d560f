package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.order.homeintf.RtContractHome;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtqQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtvQuotaHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;

public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {

	public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];
			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			NamedStatement nsta = new NamedStatement(TxUnit.getConnection());
			// Clears the check marks first and fails unless the document exists and is not
			// suspended; this update also locks the row for the rest of the method.
			nsta.prepare(
					"UPDATE PRC SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			nsta.setString("SUSPENDED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								DataModel.getDefault().getCaption("SRC"), prcNum));
			nsta.prepare("SELECT B.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.BXI_ENABLED, B.VDR_INVD, "
					+ "B.SRC_GEN, B.PROGRESS, B.MULTI_IMPL, B.TTL_VAL, C.SRC_NUM, B.RTNA_INVD, B.VENDER_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.TRAN_UNIT_ID, "
					+ "B.IS_SR_ITMD, B.IS_PR_ITMD, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.ST_RTC_NUM FROM ((PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ "LEFT OUTER JOIN SRC C ON (B.RTC_NUM = C.RTC_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			ResultSet rs = nsta.executeQuery();
			// The row is read without checking next(), so the document must join to an RTC row; a
			// missing contract surfaces as an exception from the getters below.
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
			boolean srcGen = BoolStr.getBoolean(rs.getString("SRC_GEN"));
			String progress = rs.getString("PROGRESS");
			BigDecimal vdeWarehId = rs.getBigDecimal("VDE_WAREH_ID");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
			BigDecimal vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String execRtcNum = rs.getString("EXEC_RTC_NUM");
			String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			String stRtcNum = rs.getString("ST_RTC_NUM");
			rs.close();
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String privilegeField = sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			// The parameter picks which dimension the uncheck privilege is checked on. With
			// "VENDER AND WAREHOUSE" both must pass; with any other value one passing is enough.
			if (privilegeField.equals("VENDER")) {
				if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", venderId, message))
					throw new Exception((String) message.value);
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", vdeWarehId, message))
					throw new Exception((String) message.value);
			} else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", venderId,
						message)
						|| !sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", vdeWarehId,
								message))
					throw new Exception((String) message.value);
			} else if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", venderId,
					message)
					&& !sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_UNCHECK", vdeWarehId,
							message)) {
				throw new Exception((String) message.value);
			}
			String newProgress;
			if (progress.equals("CK") && srcGen) {
				newProgress = "RK";
			} else {
				newProgress = "CN";
			}
			// The contract goes back to "RK" only when it was checked and generated from a sales
			// return contract, and to "CN" otherwise. The update matches only an uncancelled
			// contract in "EK" or "CK" with no delivery or receipt task open and no detail line
			// with a non-zero delivered or received quantity, so zero rows means it has already
			// moved on.
			nsta.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED "
							+ "AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 " + "AND NOT EXISTS (" + "SELECT 1 FROM RTC_DTL "
							+ "WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM AND ("
							+ "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 OR "
							+ "$IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
			nsta.setString("RTC_NUM", rtcNum);
			nsta.setString("NEW_PROGRESS", newProgress);
			nsta.setString("EFFECTIVE", "F");
			nsta.setString("PROG_1", "EK");
			nsta.setString("PROG_2", "CK");
			nsta.setString("CANCELLED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			if (isSrItmd || isPrItmd) {
				// An intermediate contract can only be unchecked once its executive contract is back to CN
				nsta.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
				nsta.setString("RTC_NUM", execRtcNum);
				rs = nsta.executeQuery();
				rs.next();
				if (!rs.getString("PROGRESS").equals("CN")) {
					rs.close();
					throw new IllogicException(
							MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
									DataModel.getDefault().getCaption("PRC"), prcNum));
				}
			}
			// Only a non-intermediate contract with RTNA_INVD set unfreezes a return quota, and
			// only for the quota kind the vender's agreement names in RTN_CTRL ("Q" or "V"); any
			// other value does nothing.
			if (!isSrItmd && !isPrItmd && rtnaInvd) {
				PurchaseAgreementHome purchaseAgreementHome = (PurchaseAgreementHome) WaiterFactory
						.getWaiter(PurchaseAgreementHome.class);
				VariantHolder purchaseAgreementVh = new VariantHolder();
				purchaseAgreementVh.value = new RecordSet[4];
				((RecordSet[]) purchaseAgreementVh.value)[0] = new RecordSet();
				if (!purchaseAgreementHome.getByVendee(venderId, purchaseAgreementVh, message))
					throw new Exception((String) message.value);
				String rtnCtrl = ((RecordSet[]) purchaseAgreementVh.value)[0].getRecord(0).getField("RTN_CTRL")
						.getString();
				if (rtnCtrl.equals("Q")) {
					if (!((PurchaseRtqQuotaHome) WaiterFactory.getWaiter(PurchaseRtqQuotaHome.class)).defreeze(venderId,
							"PRC", unitId, prcNum, message))
						throw new Exception((String) message.value);
				} else if (rtnCtrl.equals("V")) {
					if (!((PurchaseRtvQuotaHome) WaiterFactory.getWaiter(PurchaseRtvQuotaHome.class)).defreeze(venderId,
							"PRC", unitId, prcNum, message))
						throw new Exception((String) message.value);
				}
			}
			if (!isSrItmd && !isPrItmd) {
				if (bxiEnabled) {
					// Pending stock is released against the vendee warehouse, or against the
					// vendee itself when no warehouse is set; the boxed variant is used when BXI
					// is enabled.
					if (!((AssortedStockHome) WaiterFactory.getWaiter(AssortedStockHome.class)).deregisterPending(
							(vdeWarehId == null) ? vendeeId : vdeWarehId, "BK;CM", "PRC", unitId, prcNum,
							message))
						throw new Exception((String) message.value);
					if (!((DemandBxiHome) WaiterFactory.getWaiter(DemandBxiHome.class)).deregister(unitId, "PRC", prcNum,
							message))
						throw new Exception((String) message.value);
				} else {
					if (!((StockHome) WaiterFactory.getWaiter(StockHome.class)).deregisterPending(
							(vdeWarehId == null) ? vendeeId : vdeWarehId, "BK;CM", "PRC", unitId, prcNum,
							message))
						throw new Exception((String) message.value);
					if (!((DemandHome) WaiterFactory.getWaiter(DemandHome.class)).deregister(unitId, "PRC", prcNum,
							message))
						throw new Exception((String) message.value);
				}
				if (!((BoxHome) WaiterFactory.getWaiter(BoxHome.class)).unattachByDoc("PRC", unitId, prcNum, null, "CM",
						message))
					throw new Exception((String) message.value);
			}
			// Revoke the current-account booking when this is an intermediate contract and the
			// intermediate money controller is "I", when it is an executive contract with an
			// intermediate one and the controller is "E", or when it is a plain contract with no
			// intermediate contract.
			if ((((isSrItmd || isPrItmd) && sysParameterHome.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
					|| (!isSrItmd && !isPrItmd && itmdRtcNum != null && sysParameterHome
							.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E")))
					|| (!isSrItmd && !isPrItmd && itmdRtcNum == null)) {
				String tranPsMoneyControlMode = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
				// The transit unit controls the money only when one is set and the transit control
				// mode is "T"; otherwise the vender's fiscal unit does.
				BigDecimal controllerId = (tranUnitId == null || !tranPsMoneyControlMode.equals("T")) ? vdrFscalUnitId
						: tranUnitId;
				// Nothing is revoked when either fiscal unit is missing or when both sides are the
				// same fiscal unit, since no booking between them applies.
				if (controllerId != null && vdeFscalUnitId != null && vdeFscalUnitId.compareTo(controllerId) != 0) {
					CurrentAccountBookerHome currentAccountBookerHome = (CurrentAccountBookerHome) WaiterFactory
							.getWaiter(CurrentAccountBookerHome.class);
					Date txnDate = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).date();
					if (!currentAccountBookerHome.revoke(vdeFscalUnitId, Global.GLOBAL_ID, txnDate, "PRC", unitId, prcNum, "DV",
							null, "", message))
						throw new Exception((String) message.value);
				}
			}
			// The sales return side is unchecked under a passkey and with the owner switched to
			// the vender. The finally block restores the owner to this unit and drops the passkey
			// only if it was not held before, even when the call fails.
			if (srcGen) {
				boolean hasPasskey = sysUserPaHome.hasPasskey();
				try {
					sysUserPaHome.grantPasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
					if (!((SalesReturnContractHome) WaiterFactory.getWaiter(SalesReturnContractHome.class))
							.vendeeUnchecked(rtcNum, message))
						throw new Exception((String) message.value);
				} finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}
			if (!isSrItmd && !isPrItmd)
				deregisterDeliveryTask(key);
			// An intermediate contract that was fully checked is detached from its executive
			// contract.
			if ((isSrItmd || isPrItmd) && progress.equals("CK")) {
				RtContractHome rtContractHome = (RtContractHome) WaiterFactory.getWaiter(RtContractHome.class);
				if (!rtContractHome.removeExecutiveContract(rtcNum, message))
					throw new Exception((String) message.value);
			}
			String transpondValue = sysParameterHome.getValue("PURCHASE_RETURN_CONTRACT_AUTO_FORWARD");
			// When auto-forward is on and a forwarded contract is recorded, its sales return
			// contract is abolished, but only if that contract is still uncancelled. A contract
			// already cancelled is skipped without error.
			if (stRtcNum != null && stRtcNum.length() > 0
					&& BoolStr.getBoolean(transpondValue)) {
				// Locks the forwarded contract and checks that it is not cancelled
				nsta.prepare("UPDATE RTC SET CANCELLED = CANCELLED WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED ");
				nsta.setString("RTC_NUM", stRtcNum);
				nsta.setString("CANCELLED", "F");
				if (nsta.executeUpdate() == 1) {
					String stSrcNum = null;
					nsta.prepare("SELECT A.SRC_NUM FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.RTC_NUM = :RTC_NUM");
					nsta.setString("RTC_NUM", stRtcNum);
					rs = nsta.executeQuery();
					if (rs.next()) {
						stSrcNum = rs.getString("SRC_NUM");
					}
					rs.close();

					// The savepoint key carries this contract number into the abolish call. The
					// previous value is put back, or the key removed, in the finally block so that
					// nested forwards see their own value.
					String varKey = "RT_AUTO_FORWARD_SAVEPOINT";
					String old = (String) WaiterFactory.getEnv(varKey);
					WaiterFactory.registerEnv(varKey, rtcNum);

					boolean hasPasskey = sysUserPaHome.hasPasskey();
					try {
						sysUserPaHome.grantPasskey();
						// The stSrcNum value stays null when no SRC row exists for the forwarded
						// contract.
						if (!((SalesReturnContractHome) WaiterFactory.getWaiter(SalesReturnContractHome.class))
								.abolish(new Object[] { unitId, stSrcNum }, null, message))
							throw new Exception((String) message.value);
					} finally {
						if (old != null)
							WaiterFactory.registerEnv(varKey, old);
						else
							WaiterFactory.deregisterEnv(varKey);

						if (!hasPasskey)
							sysUserPaHome.revokePasskey();
					}
				}
			}

			// Extension hooks run after all state changes but before the audit. The document is
			// reloaded into result only when a holder was given.
			WedgeManager.run(String.valueOf(PurchaseReturnContractWaiter.class.getName()) + ".uncheck", key);
			Object[] auditProperties = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), prcNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
					"PURCHASE_RETURN_CONTRACT_UNCHECK", auditProperties);
			return (result == null) ? true : ((PurchaseReturnContractHome) WaiterFactory
					.getWaiter(PurchaseReturnContractHome.class)).get(key, result, message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Starting delivery adds one open delivery task to the contract. A single-delivery contract
	 * moves from "CK" to "DG", while a multi-delivery one stays at "CK" so that further deliveries
	 * can start.
	 */
	public boolean startDeliver(Object key, VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];
			NamedStatement nsta = new NamedStatement(TxUnit.getConnection());
			// Locks the document row and checks that it is not suspended
			nsta.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			nsta.setString("SUSPENDED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			nsta.prepare(
					"SELECT A.RTC_NUM, B.VDR_INVD, B.MULTI_IMPL, B.IS_PR_ITMD, B.IS_SR_ITMD, B.ITMD_RTC_NUM FROM "
							+ "(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			ResultSet rs = nsta.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			rs.close();
			nsta.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV + 1 WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
			nsta.setString("RTC_NUM", rtcNum);
			if (multiImpl) {
				nsta.setString("NEW_PROGRESS", "CK");
			} else {
				nsta.setString("NEW_PROGRESS", "DG");
			}
			nsta.setString("PROGRESS", "CK");
			nsta.setString("CANCELLED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			// An executive contract passes the start on to its intermediate contract, so both
			// count the same delivery.
			if (!(isSrItmd || isPrItmd) && (itmdRtcNum != null)) {
				PurchaseReturnContractHome prcHome = (PurchaseReturnContractHome) WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				if (!prcHome.startDeliver(prcHome.getKeyByInnerId(itmdRtcNum), message))
					throw new Exception((String) message.value);
			}
			// A single-delivery contract drops its delivery task because no second delivery can
			// start; multi-delivery contracts keep it.
			if (!isSrItmd && !isPrItmd && !multiImpl) {
				deregisterDeliveryTask(key);
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Stopping delivery reverses startDeliver. It removes one open task and returns a
	 * single-delivery contract from "DG" to "CK"; a multi-delivery contract must still be in "CK".
	 */
	public boolean stopDeliver(Object key, VariantHolder<String> message) {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
			String prcNum = (String) ((Object[]) key)[1];
			NamedStatement nsta = new NamedStatement(TxUnit.getConnection());
			// Locks the document row and checks that it is not suspended
			nsta.prepare(
					"UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			nsta.setString("SUSPENDED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			nsta.prepare(
					"SELECT A.RTC_NUM, B.VDR_INVD, B.MULTI_IMPL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM FROM "
							+ "(PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
			nsta.setBigDecimal("UNIT_ID", unitId);
			nsta.setString("PRC_NUM", prcNum);
			ResultSet rs = nsta.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
			boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
			String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
			rs.close();
			nsta.prepare(
					"UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV - 1 WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
			nsta.setString("RTC_NUM", rtcNum);
			if (multiImpl) {
				nsta.setString("NEW_PROGRESS", "CK");
				nsta.setString("PROGRESS", "CK");
			} else {
				nsta.setString("NEW_PROGRESS", "CK");
				nsta.setString("PROGRESS", "DG");
			}
			nsta.setString("CANCELLED", "F");
			if (nsta.executeUpdate() == 0)
				throw new IllogicException(
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
								DataModel.getDefault().getCaption("PRC"), prcNum));
			if (!(isSrItmd || isPrItmd) && (itmdRtcNum != null)) {
				PurchaseReturnContractHome prcHome = (PurchaseReturnContractHome) WaiterFactory
						.getWaiter(PurchaseReturnContractHome.class);
				if (!prcHome.stopDeliver(prcHome.getKeyByInnerId(itmdRtcNum), message))
					throw new Exception((String) message.value);
			}
			// The delivery task dropped at start is registered again so that delivery can be
			// restarted.
			if (!isSrItmd && !isPrItmd && !multiImpl) {
				registerDeliveryTask(key, Boolean.valueOf(false));
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}
}
