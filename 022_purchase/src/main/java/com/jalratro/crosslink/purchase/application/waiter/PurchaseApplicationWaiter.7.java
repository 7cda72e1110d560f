package com.jalratro.crosslink.purchase.application.waiter;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.crosslink.types.Global;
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

/**
 * Waiter that checks, unchecks and suspends a PUA document and keeps the linked PSX row in step.
 * Each method takes in as Object[]{unitId, puaNum}, reports errors through msg and returns false
 * after marking the transaction for rollback.
 */
public class PurchaseApplicationWaiter implements PurchaseApplicationHome {

	public boolean check(Object in, VariantHolder<Object> out,
			VariantHolder<String> msg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) in)[0];
			String puaNum = (String) ((Object[]) in)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Update PUA
			stmt
					.prepare("UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);
			stmt.setString("SUSPENDED", "F");

			// The no-op update touches the PUA row so it stays locked until the transaction ends,
			// and the row count doubles as the test. Zero rows means the document is absent or
			// already suspended, and the check is refused.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("PUA"), puaNum));

			stmt
					.prepare("SELECT A.PSX_NUM, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID, B.PROGRESS FROM PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM) WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();

			String psxNum = rs.getString("PSX_NUM");
			boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			String progress = rs.getString("PROGRESS");

			rs.close();

			// Validate data privilege
			String dataPrivilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			// The parameter picks which PSX attribute decides data access. Any value other than
			// the three named ones falls to the either-or rule below.
			if (dataPrivilegeField.equals("VENDER")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_CHECK", venderId, msg))
					throw new Exception((String) msg.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_CHECK", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				// Both the vender and the warehouse must pass. The || short-circuits, so the
				// warehouse is not validated once the vender is refused.
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_CHECK", venderId, msg)
						|| !sysUserPaHome.validate(null,
								"PURCHASE_APPLICATION_CHECK", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			} else {
				// The default rule is the lenient one: access fails only when both the vender and
				// the warehouse are refused. When it fails, msg holds the warehouse refusal,
				// because that validation ran last.
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_CHECK", venderId, msg)
						&& !sysUserPaHome.validate(null,
								"PURCHASE_APPLICATION_CHECK", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			}

			// Check time comes from the system information service rather than the local clock.
			Date sysTime = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();

			// Update PSX
			stmt
					.prepare("UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");

			stmt.setString("PSX_NUM", psxNum);
			stmt.setString("PROG_1", "CN");
			stmt.setString("PROG_2", "RK");
			stmt.setString("CANCELLED", "F");

			// Locks the PSX row and accepts only progress CN or RK on a non-cancelled PSX. Any
			// other progress means the document is not in a checkable state.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
						DataModel.getDefault().getCaption("PUA"), puaNum));

			// Calculate new status
			String status;
			String effective;

			// With progress CN and SLA_GEN set, the PSX moves to EK and stays not effective. Every
			// other checkable case goes to CK and becomes effective at once.
			if (progress.equals("CN") && slaGen) {
				status = "EK";
				effective = "F";
			} else {
				status = "CK";
				effective = "T";
			}

			stmt
					.prepare("UPDATE PUA SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);
			stmt
					.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
							.getSession().getContext().getTopic("USER_ID"));
			stmt.setTimestamp("CHK_TIME", new java.sql.Timestamp(sysTime
					.getTime()));

			stmt.executeUpdate();

			// Update PSX
			stmt
					.prepare("UPDATE PSX SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSX_NUM = :PSX_NUM");

			stmt.setString("PSX_NUM", psxNum);
			stmt.setString("PROGRESS", status);
			stmt.setString("EFFECTIVE", effective);

			stmt.executeUpdate();

			// Notify the sales application side
			boolean hadPasskey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();

				// Only a PSX with SLA_GEN set has a sales side to notify. A refusal there throws,
				// and the catch rolls back every update above.
				if (slaGen) {
					if (!((SalesApplicationHome) WaiterFactory
							.getWaiter(SalesApplicationHome.class))
							.vendeeChecked(psxNum, msg))
						throw new IllogicException((String) msg.value);
				}
			} finally {
				if (!hadPasskey)
					sysUserPaHome.revokePasskey();
			}

			// Extension hooks registered under this class name plus ".check" run inside the same
			// transaction. If one throws, the check is rolled back.
			WedgeManager.run(PurchaseApplicationWaiter.class.getName()
					+ ".check", in);

			// Broadcast PURCHASE_APPLICATION_CHECKED message
			((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
					.broadcast("PURCHASE_APPLICATION_CHECKED", unitId,
							Global.UNKNOWN_ID, new Object[] { puaNum },
							new StringBuilder("UNIT_ID=").append(unitId)
									.append(";PUA_NUM=").append(puaNum)
									.toString());

			// Audit
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), puaNum };

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "PURCHASE_APPLICATION_CHECK", args);

			// With no out holder the method returns success without reloading. Otherwise it
			// returns the result of reading the document back through the PurchaseApplicationHome
			// waiter.
			return out == null ? true : ((PurchaseApplicationHome) WaiterFactory
					.getWaiter(PurchaseApplicationHome.class)).get(in, out, msg);
		} catch (Exception e) {
			// Every failure, including a privilege refusal, ends here. The message is formatted
			// into msg, the transaction is marked for rollback and false is returned, so callers
			// must test the return value.
			ExceptionFormat.format(e, msg);

			TxUnit.setRollback();

			return false;
		}
	}

	public boolean uncheck(Object in, VariantHolder<Object> out,
			VariantHolder<String> msg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) in)[0];
			String puaNum = (String) ((Object[]) in)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Update PUA
			stmt
					.prepare("UPDATE PUA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);
			stmt.setString("SUSPENDED", "F");

			// Same lock-and-test as in check: a suspended or missing PUA cannot be unchecked.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("PUA"), puaNum));

			stmt
					.prepare("SELECT A.PSX_NUM, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID, B.PROGRESS  FROM PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM) WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();

			String psxNum = rs.getString("PSX_NUM");
			boolean slaGen = BoolStr.getBoolean(rs.getString("SLA_GEN"));
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
			String progress = rs.getString("PROGRESS");

			rs.close();

			// Validate data privilege
			String dataPrivilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (dataPrivilegeField.equals("VENDER")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_UNCHECK", venderId, msg))
					throw new Exception((String) msg.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_UNCHECK", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_UNCHECK", venderId, msg)
						|| !sysUserPaHome.validate(null,
								"PURCHASE_APPLICATION_UNCHECK", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			} else {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_UNCHECK", venderId, msg)
						&& !sysUserPaHome.validate(null,
								"PURCHASE_APPLICATION_UNCHECK", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			}

			// Update PSX
			stmt
					.prepare("UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");

			stmt.setString("PSX_NUM", psxNum);
			stmt.setString("PROG_1", "EK");
			stmt.setString("PROG_2", "CK");
			stmt.setString("CANCELLED", "F");

			// Only progress EK or CK on a non-cancelled PSX can be unchecked, the two states check
			// can produce.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
						.getDefault().getCaption("PUA"), puaNum));

			// Calculate new status
			String status;

			// This reverses check in part. CK with SLA_GEN set goes to RK, and everything else
			// goes to CN. After an uncheck, EFFECTIVE is always F.
			if (progress.equals("CK") && slaGen)
				status = "RK";
			else
				status = "CN";

			// Clearing the checker and time marks the PUA as unchecked.
			stmt
					.prepare("UPDATE PUA SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);

			stmt.executeUpdate();

			// Update PSX
			stmt
					.prepare("UPDATE PSX SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSX_NUM = :PSX_NUM");

			stmt.setString("PSX_NUM", psxNum);
			stmt.setString("PROGRESS", status);
			stmt.setString("EFFECTIVE", "F");

			stmt.executeUpdate();

			// Notify the sales application side
			boolean hadPasskey = sysUserPaHome.hasPasskey();
			try {
				sysUserPaHome.grantPasskey();

				// The sales side is told only for a PSX with SLA_GEN set, under the same temporary
				// passkey as in check.
				if (slaGen) {
					if (!((SalesApplicationHome) WaiterFactory
							.getWaiter(SalesApplicationHome.class))
							.vendeeUnchecked(psxNum, msg))
						throw new IllogicException((String) msg.value);
				}
			} finally {
				if (!hadPasskey)
					sysUserPaHome.revokePasskey();
			}

			// Audit
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), puaNum };

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "PURCHASE_APPLICATION_UNCHECK", args);

			// Unlike check, uncheck runs no extension hooks and broadcasts no message before
			// returning.
			return out == null ? true : ((PurchaseApplicationHome) WaiterFactory
					.getWaiter(PurchaseApplicationHome.class)).get(in, out, msg);
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);

			TxUnit.setRollback();

			return false;
		}
	}

	public boolean suspend(Object in, VariantHolder<Object> out,
			VariantHolder<String> msg) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) in)[0];
			String puaNum = (String) ((Object[]) in)[1];

			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// Update PUA
			stmt
					.prepare("UPDATE PUA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);
			stmt.setString("SUSPENDED", "F");
			stmt.setString("NEW_SUSPENDED", "T");

			// The conditional update flips SUSPENDED from F to T in one statement. Zero rows means
			// the PUA is missing or already suspended.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault()
						.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
						DataModel.getDefault().getCaption("PUA"), puaNum));

			// Privilege is validated after the flag is set. A refusal still undoes the change
			// through the rollback in the catch.
			stmt
					.prepare("SELECT A.PSX_NUM, B.VENDER_ID, B.RCV_WAREH_ID FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");

			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setString("PUA_NUM", puaNum);

			ResultSet rs = stmt.executeQuery();

			rs.next();

			String psxNum = rs.getString("PSX_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");

			rs.close();

			// Validate data privilege
			String dataPrivilegeField = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (dataPrivilegeField.equals("VENDER")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_SUSPEND", venderId, msg))
					throw new Exception((String) msg.value);
			} else if (dataPrivilegeField.equals("WAREHOUSE")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_SUSPEND", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			} else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_SUSPEND", venderId, msg)
						|| !sysUserPaHome.validate(null,
								"PURCHASE_APPLICATION_SUSPEND", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			} else {
				if (!sysUserPaHome.validate(null,
						"PURCHASE_APPLICATION_SUSPEND", venderId, msg)
						&& !sysUserPaHome.validate(null,
								"PURCHASE_APPLICATION_SUSPEND", rcvWarehId, msg))
					throw new Exception((String) msg.value);
			}

			// Update PSX
			stmt
					.prepare("UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND CANCELLED = :CANCELLED");

			stmt.setString("PSX_NUM", psxNum);
			stmt.setString("CANCELLED", "F");

			// This only requires a non-cancelled PSX. Its progress is not checked and not changed
			// by a suspend.
			if (stmt.executeUpdate() == 0)
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
						.getDefault().getCaption("PUA"), puaNum));

			// Audit
			Object[] args = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), puaNum };

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "PURCHASE_APPLICATION_SUSPEND", args);

			// The return path matches check: true without out, otherwise the reloaded document.
			return out == null ? true : ((PurchaseApplicationHome) WaiterFactory
					.getWaiter(PurchaseApplicationHome.class)).get(in, out, msg);
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);

			TxUnit.setRollback();

			return false;
		}
	}
}
