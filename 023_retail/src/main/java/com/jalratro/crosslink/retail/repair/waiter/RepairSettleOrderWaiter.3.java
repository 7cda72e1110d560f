package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.text.MessageFormat;

public class RepairSettleOrderWaiter implements
		RepairSettleOrderHome {

	public boolean resume(Object args, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			// args must be an Object[] holding the unit id as BigDecimal and the order number as
			// String; anything else ends in the catch and returns false.
			BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
			String rpsNum = (String) ((Object[]) args)[1];

			// All statements run on the transaction's connection, so TxUnit.setRollback() in the
			// catch also undoes any update made before the failure.
			NamedStatement nst = new NamedStatement(TxUnit.getConnection());

			// The SUSPENDED = 'T' condition makes the update act as its own check: an order that
			// is not suspended, or does not exist, updates zero rows.
			nst
					.prepare("UPDATE RPS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND SUSPENDED = :SUSPENDED");		
			nst.setBigDecimal("UNIT_ID", unitId);
			nst.setString("RPS_NUM", rpsNum);
			nst.setString("SUSPENDED", "T");
			nst.setString("NEW_SUSPENDED", "F");
			int r = nst.executeUpdate();
			if (r == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
						DataModel.getDefault().getCaption("RPS"), rpsNum));
			}

			// Permission is checked after the row update, so a denied user's change is undone by
			// the rollback in the catch.
			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"REPAIR_SETTLE_ORDER_RESUME", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}

			Object[] auditArgs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), rpsNum };

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "REPAIR_SETTLE_ORDER_RESUME", auditArgs);

			// With a null result holder the call only reports success; otherwise the refreshed
			// order is loaded back through get().
			return result == null ? true : ((RepairSettleOrderHome) WaiterFactory
					.getWaiter(RepairSettleOrderHome.class)).get(args, result,
					message);
		} catch (Exception e) {
			// Errors are never rethrown: the text goes into message and the caller sees false.
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();

			return false;
		}
	}

	/**
	 * Abolishes an order that is in progress PG or CN, not suspended and not yet cancelled, by
	 * setting CANCELLED to 'T'.
	 */
	public boolean abolish(Object args, VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) ((Object[]) args)[0];
			String rpsNum = (String) ((Object[]) args)[1];

			NamedStatement nst = new NamedStatement(TxUnit.getConnection());

			// Locks the order row and checks that it can still be abolished
			nst
					.prepare("UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nst.setBigDecimal("UNIT_ID", unitId);
			nst.setString("RPS_NUM", rpsNum);
			nst.setString("PROGRESS1", "PG");
			nst.setString("PROGRESS2", "CN");
			nst.setString("SUSPENDED", "F");
			nst.setString("CANCELLED", "F");
			int r = nst.executeUpdate();
			if (r == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("RPS"), rpsNum));
			}

			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"REPAIR_SETTLE_ORDER_ABOLISH", Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			// The conditions from the locking statement are repeated, so the cancel still updates
			// nothing if the row no longer qualifies.
			nst
					.prepare("UPDATE RPS SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			nst.setString("NEW_CANCELLED", "T");
			nst.setBigDecimal("UNIT_ID", unitId);
			nst.setString("RPS_NUM", rpsNum);
			nst.setString("PROG_1", "PG");
			nst.setString("PROG_2", "CN");
			nst.setString("SUSPENDED", "F");
			nst.setString("CANCELLED", "F");
			r = nst.executeUpdate();
			if (r == 0) {
				throw new IllogicException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
						DataModel.getDefault().getCaption("RPS"), rpsNum));
			}

			Object[] auditArgs = new Object[] {
					WaiterFactory.getSession().getContext().getTopic(
							"OWNER_CODE"), rpsNum };

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "REPAIR_SETTLE_ORDER_ABOLISH", auditArgs);

			return result == null ? true : ((RepairSettleOrderHome) WaiterFactory
					.getWaiter(RepairSettleOrderHome.class)).get(args, result,
					message);
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			TxUnit.setRollback();

			return false;
		}
	}

}
