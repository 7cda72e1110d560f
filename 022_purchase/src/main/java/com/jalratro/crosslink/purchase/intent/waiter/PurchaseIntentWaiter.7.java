package com.jalratro.crosslink.purchase.intent.waiter;

import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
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
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

public class PurchaseIntentWaiter implements PurchaseIntentHome {

	public boolean check(Object findKey, VariantHolder<Object> dao,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			Date now = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;
			String tfrNum = null;
			boolean sliGen = false;
			int count = 0;
			String progress = null;
			String effective = null;

			stat = new NamedStatement(TxUnit.getConnection());

			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "	  AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "F");

			// A no-op UPDATE that matches zero rows means the document is missing or suspended; it
			// also row-locks the PUI so concurrent check/uncheck calls serialize on it.
			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLI_GEN, B.TFR_NUM, B.PROGRESS "
				+ "	FROM PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
				+ " WHERE UNIT_ID = :UNIT_ID "
				+ "	 AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			// The result of next() is not tested, so if the join finds no PSI row the getters
			// below throw and the catch turns it into a rolled-back failure.
			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			tfrNum = rs.getString("TFR_NUM");
			sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			progress = rs.getString("PROGRESS");
			rs.close();

			// When the intent is tied to a TFR_NUM, this unit must appear in TFR_PTP for it with
			// FINISHED = F, otherwise the check is refused.
			if (tfrNum != null) {
				stat.prepare(
					"SELECT COUNT(*) AS CNT "
					+ "FROM TFR_PTP "
					+ "WHERE TFR_NUM = :TFR_NUM "
					+ "  AND PTP_ID = :PTP_ID "
					+ "  AND FINISHED = :FINISHED"
				);
				stat.setString("TFR_NUM", tfrNum);
				stat.setBigDecimal("PTP_ID", unitId);
				stat.setString("FINISHED", "F");
				rs = stat.executeQuery();
				while (rs.next()) {
					count = rs.getInt("CNT");
				}
				rs.close();

				if (count == 0)
					throw new Exception(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_INVALID_OBJECT"),
						DataModel.getDefault().getCaption("PSI.VENDEE_ID"),
						unitId));
			}

			SysParameterHome paramHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// PURCHASE_DATA_PRIVILEGE_FIELD picks which id the user's data privilege is checked
			// against; getValue returning null here would throw. Any value other than the three
			// named ones falls to the last branch.
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						vendorId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				// Both vendor and warehouse must pass; the second validate runs only if the first
				// succeeded, so errorLog holds the first failure.
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else {
				// Either vendor or warehouse is enough; the call fails only if both validations
				// fail, and errorLog then holds the warehouse failure.
				if (!userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_CHECK",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			}

			// The no-op UPDATE on PSI is a guard and a lock: it succeeds only if the intent is not
			// cancelled and its progress is CN or RK, the only states a check may start from.
			stat.prepare(
				"UPDATE PSI"
				+ "	SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ "   AND PROGRESS IN (:PROG_1, :PROG_2)"
				+ "	  AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("PROG_1", "CN");
			stat.setString("PROG_2", "RK");
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			// Progress moves CN to EK with EFFECTIVE F, and RK to CK with EFFECTIVE T; uncheck
			// maps these back.
			if (progress.equals("CN")) {
				progress = "EK";
				effective = "F";
			} else {
				progress = "CK";
				effective = "T";
			}

			stat.prepare(
				"UPDATE PUI "
				+ "	SET CHKR_ID = :CHKR_ID, "
				+ "		CHK_TIME = :CHK_TIME "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID"));
			stat.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
			stat.executeUpdate();

			// 更新采购意向单据状态
				stat.prepare(
						"UPDATE PSI " +
							"	SET PROGRESS = :PROGRESS, " +
							"		EFFECTIVE = :EFFECTIVE " +
							" WHERE PSI_NUM = :PSI_NUM"
						);
				stat.setString("PSI_NUM", psiNum);
				stat.setString("PROGRESS", progress);
				stat.setString("EFFECTIVE", effective);
				stat.executeUpdate();
				stat.close();

			// The passkey state is remembered so the finally block revokes it only if this call
			// granted it, leaving a caller's own passkey in place.
			boolean grantedPasskey = userPaHome.hasPasskey();

			try {
				userPaHome.grantPasskey();

				// When SLI_GEN is set the linked sales intent is notified inside the same
				// transaction; its failure rolls back this check too.
				if (sliGen) {
					SalesIntentHome salesIntentHome = ((SalesIntentHome) WaiterFactory
							.getWaiter(SalesIntentHome.class));
					if (!salesIntentHome.vendeeChecked(psiNum, errorLog))
						throw new IllogicException((String) errorLog.value);
				}
			} finally {
				if (!grantedPasskey)
					userPaHome.revokePasskey();
			}

			((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
					.broadcast("PURCHASE_INTENT_CHECKED", unitId, vendorId,
							new Object[] { puiNum },
							new StringBuilder("UNIT_ID=").append(unitId)
									.append(";PUI_NUM=").append(puiNum)
									.toString());
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "PURCHASE_INTENT_CHECK", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });

			 // Registered wedges for "...PurchaseIntentWaiter.check" run after all updates, still
			 // inside the transaction.
			 WedgeManager.run(new StringBuilder(PurchaseIntentWaiter.class
			 .getName()).append(".check").toString(), findKey);
			// With a null dao the caller only wants success; otherwise the fresh record is loaded
			// into dao through the home interface.
			return dao == null ? true : ((PurchaseIntentHome) WaiterFactory
					.getWaiter(PurchaseIntentHome.class)).get(findKey, dao,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		return false;
	}

	public boolean uncheck(Object findKey, VariantHolder<Object> dao,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;
			boolean sliGen = false;
			String progress = null;
			String effective = null;

			stat = new NamedStatement(TxUnit.getConnection());

			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "	  AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "F");

			// Uncheck is refused while the document is suspended; the UPDATE also locks the PUI
			// row.
			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID, B.SLI_GEN, B.PROGRESS "
				+ " FROM PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)"
				+ " WHERE UNIT_ID = :UNIT_ID "
				+ "	 AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			sliGen = BoolStr.getBoolean(rs.getString("SLI_GEN"));
			progress = rs.getString("PROGRESS");
			rs.close();

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysParameterHome paramHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						vendorId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_UNCHECK",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			}

			stat.prepare(
				"UPDATE PSI"
				+ "	SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ "   AND PROGRESS IN (:PROG_1, :PROG_2)"
				+ "	  AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("PROG_1", "EK");
			stat.setString("PROG_2", "CK");
			stat.setString("CANCELLED", "F");

			// Only EK or CK, the states check produces, may be unchecked, and the intent must not
			// be cancelled.
			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			// CK returns to RK and EK to CN, reversing check; EFFECTIVE is always cleared to F
			// here.
			if (progress.equals("CK")) {
				progress = "RK";
				effective = "F";
			} else {
				progress = "CN";
				effective = "F";
			}

			// Clearing the checker and time marks the document as unchecked.
			stat.prepare(
				"UPDATE PUI "
				+ "	SET CHKR_ID = NULL, "
				+ "		CHK_TIME = NULL "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.executeUpdate();

			// 更新采购意向单据状态
			stat.prepare(
				"UPDATE PSI " +
					"	SET PROGRESS = :PROGRESS, " +
					"		EFFECTIVE = :EFFECTIVE " +
					" WHERE PSI_NUM = :PSI_NUM"
				);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("PROGRESS", progress);
			stat.setString("EFFECTIVE", effective);
			stat.executeUpdate();

			boolean grantedPasskey = userPaHome.hasPasskey();

			try {
				userPaHome.grantPasskey();

				// With SLI_GEN, the linked sales intent must accept the uncheck or the whole
				// transaction rolls back.
				if (sliGen) {
					SalesIntentHome salesIntentHome = ((SalesIntentHome) WaiterFactory
							.getWaiter(SalesIntentHome.class));
					if (!salesIntentHome.vendeeUnchecked(psiNum, errorLog))
						throw new IllogicException((String) errorLog.value);
				}
			} finally {
				if (!grantedPasskey)
					userPaHome.revokePasskey();
			}

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "PURCHASE_INTENT_UNCHECK", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });
			 // Wedges for "...PurchaseIntentWaiter.uncheck" run before the statement is closed and
			 // the record reread.
			 WedgeManager.run(new StringBuilder(PurchaseIntentWaiter.class
			 .getName()).append(".uncheck").toString(), findKey);
			stat.close();
			return dao == null ? true : ((PurchaseIntentHome) WaiterFactory
					.getWaiter(PurchaseIntentHome.class)).get(findKey, dao,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		return false;
	}

	public boolean suspend(Object findKey, VariantHolder<Object> dao,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;

			stat = new NamedStatement(TxUnit.getConnection());

			// Suspending flips SUSPENDED from F to T in one guarded UPDATE; zero rows means the
			// document is missing or already suspended.
			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = :NEW_SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "   AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "F");
			stat.setString("NEW_SUSPENDED", "T");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			// The PSI row is read only after the flag changes, so the privilege check below sees
			// the owning vendor and warehouse; a refusal rolls the flag back.
			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID "
				+ "FROM (PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
				+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			rs.close();

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysParameterHome paramHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						vendorId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_SUSPEND",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			}

			// Any progress is allowed for suspend, but a cancelled intent cannot be suspended; the
			// UPDATE also locks the PSI row.
			stat.prepare(
				"UPDATE PSI"
				+ " SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ " AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "PURCHASE_INTENT_SUSPEND", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });

			stat.close();
			return dao == null ? true : ((PurchaseIntentHome) WaiterFactory
					.getWaiter(PurchaseIntentHome.class)).get(findKey, dao,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		return false;
	}

	public boolean resume(Object findKey, VariantHolder<Object> dao,
			VariantHolder<String> errorLog) throws RemoteException {
		try {
			Object keys[] = (Object[]) findKey;
			BigDecimal unitId = (BigDecimal) keys[0];
			String puiNum = (String) keys[1];
			String psiNum = null;
			NamedStatement stat = null;
			ResultSet rs = null;
			BigDecimal vendorId = null;
			BigDecimal warehouseId = null;

			stat = new NamedStatement(TxUnit.getConnection());

			// Resume is the inverse of suspend: only a row with SUSPENDED = T is flipped back to
			// F.
			stat.prepare(
				"UPDATE PUI "
				+ "	SET SUSPENDED = :NEW_SUSPENDED "
				+ " WHERE UNIT_ID = :UNIT_ID"
				+ "   AND PUI_NUM = :PUI_NUM"
				+ "   AND SUSPENDED = :SUSPENDED"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);
			stat.setString("SUSPENDED", "T");
			stat.setString("NEW_SUSPENDED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			stat.prepare(
				"SELECT A.PSI_NUM, B.VENDER_ID, B.RCV_WAREH_ID "
				+ "FROM (PUI A "
				+ "	INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
				+ "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);

			stat.setBigDecimal("UNIT_ID", unitId);
			stat.setString("PUI_NUM", puiNum);

			rs = stat.executeQuery();

			rs.next();
			psiNum = rs.getString("PSI_NUM");
			vendorId = rs.getBigDecimal("VENDER_ID");
			warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			rs.close();

			// 检查权限，执行时用户的权限跟数据权限的客户或者仓库比较
			SysParameterHome paramHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String dataPrivilegeField = paramHome
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (dataPrivilegeField.equals("VENDER")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						vendorId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						vendorId, errorLog)
						|| !userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			} else {
				if (!userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
						vendorId, errorLog)
						&& !userPaHome.validate(null, "PURCHASE_INTENT_RESUME",
								warehouseId, errorLog))
					throw new Exception((String) errorLog.value);
			}

			// A cancelled intent cannot be resumed; progress is not restricted.
			stat.prepare(
				"UPDATE PSI"
				+ " SET PROGRESS = PROGRESS "
				+ " WHERE PSI_NUM = :PSI_NUM"
				+ " AND CANCELLED = :CANCELLED"
			);

			stat.setString("PSI_NUM", psiNum);
			stat.setString("CANCELLED", "F");

			if (stat.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
					DataModel.getDefault().getCaption("PUI"), puiNum));

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "PURCHASE_INTENT_RESUME", new Object[] {
							WaiterFactory.getSession().getContext()
									.getTopic("OWNER_CODE"), puiNum });

			stat.close();
			return dao == null ? true : ((PurchaseIntentHome) WaiterFactory
					.getWaiter(PurchaseIntentHome.class)).get(findKey, dao,
					errorLog);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorLog);
			TxUnit.setRollback();

		}

		return false;
	}

}
