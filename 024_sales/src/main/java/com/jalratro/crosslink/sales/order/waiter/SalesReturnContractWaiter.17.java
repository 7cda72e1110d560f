package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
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

// This excerpt of the sales return contract waiter holds the suspend, resume and abolish
// operations, which update the source document and its linked return contract, check the
// privileges of the vendee and warehouse, and write an audit entry.
// Members used here:
//   private boolean abolishBySource(Object o, VariantHolder<String> holder)
//   public boolean get(Object o, VariantHolder<Object> holder, VariantHolder<String> holder1) throws RemoteException
public class SalesReturnContractWaiter implements SalesReturnContractHome {

	/**
	 * Marks the source document as suspended ("F" to "T") and suspends its receiving task. It then
	 * writes an audit entry and, if rtcH is given, reloads the contract into it. context must be
	 * an Object[] holding {unitId, srcNum}.
	 */
	public boolean suspend(Object context, VariantHolder<Object> rtcH,
			VariantHolder<String> errH) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) context)[0];
			String srcNum = (String) ((Object[]) context)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// 更新单据暂停标志
			ns.prepare("UPDATE SRC SET SUSPENDED = :NEW_SUSPENDED"
					+ " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ns.setString("SUSPENDED", "F");
			ns.setString("NEW_SUSPENDED", "T");
			// A row count of 0 means the document does not exist or is already suspended.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] { DataModel.getDefault().getCaption("SRC"),
								srcNum }));
			}

			// 获取机构编码、进货编码、仓库编码
			ns.prepare("SELECT A.RTC_NUM, B.VDR_WAREH_ID, B.VENDEE_ID,"
					+ " C.OWNER_ID AS RCV_UNIT_ID FROM"
					+ " ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ " LEFT OUTER JOIN WAREH C ON (B.VDR_WAREH_ID = C.WAREH_ID))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			String rtcNum = rs.getString("RTC_NUM");
			BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
			BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
			// If the vendor warehouse has no owner, or there is no warehouse, the receiving task
			// is addressed to the document's own unit.
			if (rcvUnitId == null) {
				rcvUnitId = unitId;
			}
			rs.close();

			// 用户权限验证

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String privilegeField = sysParameterHome
					.getValue("SALES_DATA_PRIVILEGE_FIELD");
			// privilegeField must not be null, or equals throws and the operation is rolled back.
			if (privilegeField.equals("VENDEE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_SUSPEND", vendeeId, errH)) {
					throw new Exception(errH.value);
				}
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_SUSPEND", warehId, errH)) {
					throw new Exception(errH.value);
				}
			} else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_SUSPEND", vendeeId, errH)
						|| !userPaHome.validate(null,
								"SALES_RETURN_CONTRACT_SUSPEND", warehId, errH)) {
					throw new Exception(errH.value);
				}
			} else {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_SUSPEND", vendeeId, errH)
						&& !userPaHome.validate(null,
								"SALES_RETURN_CONTRACT_SUSPEND", warehId, errH)) {
					throw new Exception(errH.value);
				}
			}

			// 更新进货合同进度

			ns.prepare("UPDATE RTC SET PROGRESS = PROGRESS"
					+ " WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED"
					+ " AND PROGRESS <> :PROGRESS ");
			ns.setString("RTC_NUM", rtcNum);
			ns.setString("CANCELLED", "F");
			ns.setString("PROGRESS", "RD");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						new Object[] { DataModel.getDefault().getCaption("SRC"),
								srcNum }));
			}

			ns.close();
			// 调用GoodsReceivingTaskHome接口的suspend()方法
			if (!((GoodsReceivingTaskHome) WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class)).suspend(rcvUnitId,
					"SRC", unitId, srcNum, null, errH)) {
				throw new Exception(errH.value);
			}

			Object[] settings = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), srcNum };
			SysAuditHome auditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "SALES_RETURN_CONTRACT_SUSPEND", settings);

			// When rtcH is null, no reload is done and the call reports success.
			return rtcH == null ? true : ((SalesReturnContractHome) WaiterFactory
					.getWaiter(SalesReturnContractHome.class)).get(context,
					rtcH, errH);
		} catch (Exception e) {
			ExceptionFormat.format(e, errH);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverse of suspend: sets SUSPENDED from "T" back to "F" and resumes the receiving task. It
	 * uses the same context layout and rollback behaviour.
	 */
	public boolean resume(Object context, VariantHolder<Object> rtcH,
			VariantHolder<String> errH) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) context)[0];
			String srcNum = (String) ((Object[]) context)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// 更新单据暂停标志
			ns.prepare("UPDATE SRC SET SUSPENDED = :NEW_SUSPENDED"
					+ " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ns.setString("SUSPENDED", "T");
			ns.setString("NEW_SUSPENDED", "F");
			// A row count of 0 means the document does not exist or is not currently suspended.
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						new Object[] { DataModel.getDefault().getCaption("SRC"),
								srcNum }));
			}

			// 获取机构编码、进货编码、仓库编码
			ns.prepare("SELECT B.VDR_WAREH_ID, B.VENDEE_ID,"
					+ " C.OWNER_ID AS RCV_UNIT_ID FROM"
					+ " ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ " LEFT OUTER JOIN WAREH C ON (B.VDR_WAREH_ID = C.WAREH_ID))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ResultSet rs = ns.executeQuery();
			rs.next();
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
			BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
			if (rcvUnitId == null) {
				rcvUnitId = unitId;
			}
			rs.close();
			ns.close();

			// 用户权限验证

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			String privilegeField = sysParameterHome
					.getValue("SALES_DATA_PRIVILEGE_FIELD");
			if (privilegeField.equals("VENDEE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_RESUME", vendeeId, errH)) {
					throw new Exception(errH.value);
				}
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_RESUME", warehId, errH)) {
					throw new Exception(errH.value);
				}
			} else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_RESUME", vendeeId, errH)
						|| !userPaHome.validate(null,
								"SALES_RETURN_CONTRACT_RESUME", warehId, errH)) {
					throw new Exception(errH.value);
				}
			} else {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_RESUME", vendeeId, errH)
						&& !userPaHome.validate(null,
								"SALES_RETURN_CONTRACT_RESUME", warehId, errH)) {
					throw new Exception(errH.value);
				}
			}

			if (!((GoodsReceivingTaskHome) WaiterFactory
					.getWaiter(GoodsReceivingTaskHome.class))
					.resume(rcvUnitId, "SRC", unitId, srcNum, errH)) {
				throw new Exception(errH.value);
			}

			Object[] settings = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), srcNum };

			SysAuditHome auditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "SALES_RETURN_CONTRACT_RESUME", settings);

			return rtcH == null ? true : ((SalesReturnContractHome) WaiterFactory
					.getWaiter(SalesReturnContractHome.class)).get(context,
					rtcH, errH);
		} catch (Exception e) {
			ExceptionFormat.format(e, errH);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Abolishes the return contract of an unsuspended source document. It marks the contract
	 * cancelled and not effective, abolishes the source side when needed, and notifies the
	 * purchase side when a purchase contract was generated.
	 */
	public boolean abolish(Object context, VariantHolder<Object> rtcH,
			VariantHolder<String> errH) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) context)[0];
			String srcNum = (String) ((Object[]) context)[1];

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			// 更新单据暂停状态
			ns.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED"
					+ " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);
			ns.setString("SUSPENDED", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						new Object[] { DataModel.getDefault().getCaption("SRC"),
								srcNum }));
			}

			// 获取机构编码、销售仓库编码、采购标志、采购编码、销售标志、采购标志
			ns.prepare("SELECT A.RTC_NUM, B.PRC_GEN, B.VDR_WAREH_ID, B.VENDEE_ID,"
					+ " B.IS_SR_ITMD, B.IS_PR_ITMD FROM"
					+ " (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))"
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("SRC_NUM", srcNum);

			ResultSet rs = ns.executeQuery();
			rs.next();
			String rtcNum = rs.getString("RTC_NUM");
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			boolean prcGen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
			BigDecimal warehId = rs.getBigDecimal("VDR_WAREH_ID");
			boolean srItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
			boolean prItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));

			rs.close();

			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// 用户权限验证
			String privilegeField = sysParameterHome
					.getValue("SALES_DATA_PRIVILEGE_FIELD");
			if (privilegeField.equals("VENDEE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_ABOLISH", vendeeId, errH)) {
					throw new Exception(errH.value);
				}
			} else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_ABOLISH", warehId, errH)) {
					throw new Exception(errH.value);
				}
			} else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_ABOLISH", vendeeId, errH)
						|| !userPaHome.validate(null,
								"SALES_RETURN_CONTRACT_ABOLISH", warehId, errH)) {
					throw new Exception(errH.value);
				}
			} else {
				if (!userPaHome.validate(null,
						"SALES_RETURN_CONTRACT_ABOLISH", vendeeId, errH)
						&& !userPaHome.validate(null,
								"SALES_RETURN_CONTRACT_ABOLISH", warehId, errH)) {
					throw new Exception(errH.value);
				}
			}

			// 更新退货合同废弃状态

			ns.prepare("UPDATE RTC SET CANCELLED = :NEW_CANCELLED,"
					+ " EFFECTIVE = :NEW_EFFECTIVE"
					+ " WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5)"
					+ " AND CANCELLED = :CANCELLED AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0"
					+ " AND NOT EXISTS (SELECT 1 FROM RTC_DTL WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM"
					+ " AND ($IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 OR $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
			ns.setString("RTC_NUM", rtcNum);
			ns.setString("PROG_1", "PG");
			ns.setString("PROG_2", "CN");
			ns.setString("PROG_3", "CK");
			ns.setString("PROG_4", "EK");
			ns.setString("PROG_5", "RK");
			ns.setString("CANCELLED", "F");
			ns.setString("NEW_CANCELLED", "T");
			ns.setString("NEW_EFFECTIVE", "F");
			if (ns.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						new Object[] { DataModel.getDefault().getCaption("SRC"),
								srcNum }));
			}

			// Source-side abolish runs only when the contract is neither sales-intermediate nor
			// purchase-intermediate.
			if (!srItmd && !prItmd) {
				if (!abolishBySource(context, errH)) {
					throw new Exception((String) errH.value);
				}
			}
			// 如果生成采购合同，需要将其废弃
			if (prcGen) {
				// The vendor-side purchase return contract belongs to the vendee, so the purchase
				// side is called with a passkey and with OWNER_ID set to vendeeId. The prior
				// passkey state is saved first so the finally block can restore it.
				boolean hasPasskey = userPaHome.hasPasskey();
				try {
					userPaHome.grantPasskey();
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", vendeeId);
					if (!((PurchaseReturnContractHome) WaiterFactory
							.getWaiter(PurchaseReturnContractHome.class))
							.venderAbolished(rtcNum, errH)) {
						throw new Exception((String) errH.value);
					}
				} finally {
					// The passkey is revoked only if the caller did not already hold it before
					// this block, so a passkey granted further up the call chain survives this
					// call.
					if (hasPasskey != true) {
						userPaHome.revokePasskey();
					}
					// OWNER_ID is always set back to unitId here, even when venderAbolished fails,
					// so the rest of this transaction runs under the caller's own unit again.
					WaiterFactory.getSession().getContext()
							.registerTopic("OWNER_ID", unitId);
				}
			}

			// Extension hooks registered under this name run after all abolish steps, inside the
			// same transaction.
			WedgeManager.run(SalesReturnContractWaiter.class.getName()
					+ ".abolish", context);

			Object[] settings = {
					WaiterFactory.getSession().getContext()
							.getTopic("OWNER_CODE"), srcNum };
			SysAuditHome auditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			auditHome.audit(null, "SALES_RETURN_CONTRACT_ABOLISH", settings);
			return rtcH == null ? true : ((SalesReturnContractHome) WaiterFactory
					.getWaiter(SalesReturnContractHome.class)).get(context,
					rtcH, errH);
		} catch (Exception e) {
			ExceptionFormat.format(e, errH);
			TxUnit.setRollback();
			return false;
		}
	}

}
