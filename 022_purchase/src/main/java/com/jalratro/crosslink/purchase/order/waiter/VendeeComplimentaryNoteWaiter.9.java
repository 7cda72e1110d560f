package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class VendeeComplimentaryNoteWaiter implements VendeeComplimentaryNoteHome {

	/**
	 * Resumes a suspended CPE. The key is {unitId, cpeNum}. Every failure is reported through
	 * outMessage and marks the transaction for rollback, so the suspension flag change is undone
	 * too.
	 */
	public boolean resume(Object key, VariantHolder<Object> outData, VariantHolder<String> outMessage) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String cpeNum = ((String) ((Object[]) key)[1]);

			SysUserPaHome usp = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			NamedStatement qel = new NamedStatement(TxUnit.getConnection());

			qel.prepare("UPDATE CPE SET SUSPENDED = :NEW_SUSPENDED " + "WHERE UNIT_ID = :UNIT_ID " + "AND CPE_NUM = :CPE_NUM " + "AND SUSPENDED = :SUSPENDED");

			qel.setBigDecimal("UNIT_ID", unitId);
			qel.setString("CPE_NUM", cpeNum);
			qel.setString("SUSPENDED", "T");
			qel.setString("NEW_SUSPENDED", "F");
			// Zero rows means the note does not exist under this unit or is not suspended, so it
			// cannot be resumed.
			if (qel.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
			}

			qel.prepare("SELECT A.CPN_NUM, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, c.OWNER_ID AS RCV_UNIT_ID FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID)) " + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.CPE_NUM = :CPE_NUM");
			qel.setBigDecimal("UNIT_ID", unitId);
			qel.setString("CPE_NUM", cpeNum);
			ResultSet rs = qel.executeQuery();
			rs.next();
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
			BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
			// When the receiving warehouse has no owner, or the note has no receiving warehouse,
			// the note's own unit is used as the receiving unit.
			if (rcvUnitId == null) {
				rcvUnitId = unitId;
			}
			rs.close();
			qel.close();

			String rightsField = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			if (rightsField.equals("VENDER")) {
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", venderId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			} else if (rightsField.equals("WAREHOUSE")) {
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", warehId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			} else if (rightsField.equals("VENDER AND WAREHOUSE")) {
				// Both the vender and the warehouse must be granted; the warehouse check runs only
				// if the vender check passes.
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", venderId, outMessage) || !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", warehId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			} else {
				// Default privilege mode: rights on either the vender or the receiving warehouse
				// are enough, so the request fails only when both checks fail.
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", venderId, outMessage) && !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", warehId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			}

			// The receiving task tied to this note is resumed under the receiving unit, which may
			// differ from the note's unit.
			if (!((GoodsReceivingTaskHome) WaiterFactory.getWaiter(GoodsReceivingTaskHome.class)).resume(rcvUnitId, "CPE", unitId, cpeNum, outMessage))
				throw new Exception(outMessage.value);

			Object[] args = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cpeNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", args);
			// When outData is given, the refreshed note is loaded into it and that load decides
			// the result; otherwise success is reported directly.
			return outData == null ? true : ((VendeeComplimentaryNoteHome) WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.class)).get(key, outData, outMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, outMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Abolishes a CPE that is not suspended: it cancels the source CPN, deregisters the note and,
	 * if needed, tells the vender side. Any failure rolls back all of these steps.
	 */
	public boolean abolish(Object key, VariantHolder<Object> outData, VariantHolder<String> outMessage) throws RemoteException {
		try {
			BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
			String cpeNum = ((String) ((Object[]) key)[1]);

			SysUserPaHome usp = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			NamedStatement qel = new NamedStatement(TxUnit.getConnection());

			// The update assigns SUSPENDED to itself, so it changes no data; it only checks that
			// the note exists under this unit and is not suspended, and fails otherwise.
			qel.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED " + "WHERE UNIT_ID = :UNIT_ID " + "AND CPE_NUM = :CPE_NUM " + "AND SUSPENDED = :SUSPENDED");

			qel.setBigDecimal("UNIT_ID", unitId);
			qel.setString("CPE_NUM", cpeNum);
			qel.setString("SUSPENDED", "F");
			if (qel.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
			}

			qel.prepare("SELECT A.CPN_NUM, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, C.UNIT_ID, C.CPR_NUM FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " + "LEFT OUTER JOIN CPR C ON (B.CPN_NUM = C.CPN_NUM)) " + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.CPE_NUM = :CPE_NUM");
			qel.setBigDecimal("UNIT_ID", unitId);
			qel.setString("CPE_NUM", cpeNum);
			ResultSet rs = qel.executeQuery();
			rs.next();
			String cpnNum = rs.getString("CPN_NUM");
			BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
			boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
			Object[] RCarg = new Object[] { rs.getBigDecimal("UNIT_ID"), rs.getString("CPR_NUM") };
			qel.close();

			String rightsField = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			if (rightsField.equals("VENDER")) {
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", venderId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			} else if (rightsField.equals("WAREHOUSE")) {
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", warehId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			} else if (rightsField.equals("VENDER AND WAREHOUSE")) {
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", venderId, outMessage) || !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", warehId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			} else {
				if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", venderId, outMessage) && !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", warehId, outMessage)) {
					throw new Exception(outMessage.value);
				}
			}

			// Cancels the source CPN only while its progress is one of the listed codes and it is
			// not already cancelled; if no row matches, the whole abolish fails and rolls back.
			qel.prepare("UPDATE CPN SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE " + "WHERE CPN_NUM = :CPN_NUM " + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) " + "AND CANCELLED = :CANCELLED");
			qel.setString("CPN_NUM", cpnNum);
			qel.setString("PROG_1", "PG");
			qel.setString("PROG_2", "CN");
			qel.setString("PROG_3", "CK");
			qel.setString("PROG_4", "EK");
			qel.setString("PROG_5", "RK");
			qel.setString("CANCELLED", "F");
			qel.setString("NEW_CANCELLED", "T");
			qel.setString("NEW_EFFECTIVE", "F");
			if (qel.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
			}

			if (!deregisterNote(key, outMessage))
				throw new Exception(outMessage.value);

			// A counterpart vender note (CPR) exists only when CPR_GEN is set, so only then is the
			// vender side told that the vendee abolished it; RCarg carries that note's unit and
			// number from the outer join.
			if (cprGen) {
				// Remembers whether the caller already held the passkey, so the finally block
				// revokes only a passkey granted here and leaves an existing one in place.
				boolean oPasskey = usp.hasPasskey();
				try {
					usp.grantPasskey();
					// The vender-side call runs with the session owner switched to the vender; the
					// finally block always switches it back to unitId, even when that call fails.
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
					if (!((VenderComplimentaryNoteHome) WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class)).vendeeAbolished(RCarg, outMessage))
						throw new Exception(outMessage.value);
				} finally {
					if (!oPasskey) {
						usp.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
				}
			}

			Object[] args = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cpeNum };
			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", args);
			return outData == null ? true : ((VendeeComplimentaryNoteHome) WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.class)).get(key, outData, outMessage);
		} catch (Exception e) {
			ExceptionFormat.format(e, outMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Called from the vender side when its counterpart note is abolished; it only deregisters this
	 * note and rolls back on failure.
	 */
	public boolean venderAbolished(Object key, VariantHolder<String> outMessage) {
		try {
			if (!deregisterNote(key, outMessage))
				throw new Exception(outMessage.value);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, outMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Lists CPNs that can still produce a CPE for the current owner: vendee-invoiced, no CPE
	 * generated yet, progress "CN" and not cancelled.
	 */
	public boolean listCandidate(Object param, VariantHolder<Object> outData, VariantHolder<String> outMessage) throws RemoteException {
		try {
			// outData must already hold a RecordSet; results are loaded into it.
			RecordSet data = (RecordSet) outData.value;
			HashMap<String, String> idToField = new HashMap<String, String>();

			// Maps the field names callers may filter or sort on to the SQL columns used by
			// ProvideHelper.composeSql.
			idToField.put("CPN_NUM", "A.CPN_NUM");
			idToField.put("DOC_DATE", "A.DOC_DATE");
			idToField.put("VENDER_ID", "A.VENDER_ID");
			idToField.put("VENDER_NUM", "B1.UNIT_NUM");
			idToField.put("VENDER_NAME", "B.UNIT_NAME");
			idToField.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
			idToField.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
			idToField.put("RCV_WAREH_NAME", "D.UNIT_NAME");
			idToField.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			idToField.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
			idToField.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
			idToField.put("TTL_QTY", "A.TTL_QTY");
			idToField.put("TTL_BOX", "A.TTL_BOX");
			idToField.put("TTL_VAL", "A.TTL_VAL");
			idToField.put("REMARKS", "A.REMARKS");

			String baseSQL = "SELECT A.CPN_NUM, A.DOC_DATE, A.VENDER_ID, B1.UNIT_NUM AS VENDER_NUM, B.UNIT_NAME AS VENDER_NAME, A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.REMARKS " + "FROM ((((((((CPN A  LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDEE_ID = B1.OWNER_ID AND A.VENDER_ID = B1.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) " + "LEFT OUTER JOIN WAREH G ON (A.RCV_WAREH_ID = G.WAREH_ID)) " + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (G.OWNER_ID = C.OWNER_ID AND G.WAREH_ID = C.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) " + "LEFT OUTER JOIN WAREH H ON (A.DELIV_WAREH_ID = H.WAREH_ID)) " + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (H.OWNER_ID = E.OWNER_ID AND H.WAREH_ID = E.UNIT_ID)) "
					+ "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID))";

			NamedStatement qel = new NamedStatement(TxUnit.getConnection());
			String rightsField = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
			StringBuffer condition = new StringBuffer();
			VariantHolder<Boolean> all = new VariantHolder<Boolean>();
			VariantHolder<BigDecimal[]> units = new VariantHolder<BigDecimal[]>();
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).examine(null, "VENDEE_COMPLIMENTARY_NOTE_VIEW", all, units, outMessage)) {
				throw new Exception(outMessage.value);
			}
			// When the user may not see all units, rows are limited to the granted unit ids,
			// matched against vender, warehouse, or both, by the same privilege mode as resume and
			// abolish.
			if (!all.value) {
				BigDecimal ids[] = units.value;
				if (condition.length() > 0) {
					condition.append(" AND ");
				}
				StringBuffer uids = new StringBuffer();
				for (int i = 0; i < ids.length; i++) {
					if (i > 0) {
						uids.append(",");
					}
					uids.append(ids[i]);
				}
				condition.append("(");
				if (rightsField.equals("VENDER")) {
					condition.append("A.VENDER_ID IN (");
					condition.append(uids + ")");
				} else if (rightsField.equals("WAREHOUSE")) {
					condition.append("A.RCV_WAREH_ID IN (");
					condition.append(uids + ")");
				} else if (rightsField.equals("VENDER AND WAREHOUSE")) {
					condition.append("A.VENDER_ID IN (");
					condition.append(uids + ") ");
					condition.append("AND A.RCV_WAREH_ID IN (");
					condition.append(uids + ")");
				} else {
					// Default mode is an OR of vender and warehouse, matching the either-is-enough
					// check used in resume and abolish.
					condition.append("A.VENDER_ID IN (");
					condition.append(uids + ") ");
					condition.append("OR A.RCV_WAREH_ID IN (");
					condition.append(uids + ")");
				}

				// The trailing AND joins the privilege filter to the fixed conditions appended
				// next.
				condition.append(")");
				condition.append(" AND ");
			}
			condition.append("A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND " + "A.CPE_GEN = :CPE_GEN AND A.PROGRESS = :PROGRESS AND " + "A.CANCELLED = :CANCELLED");
			ProvideHelper.composeSql(qel, baseSQL, condition.toString(), "", "", "A.CPN_NUM", param, idToField);
			// The vendee is taken from the session's OWNER_ID topic, so only the current owner's
			// notes are listed.
			qel.setBigDecimal("VENDEE_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			qel.setString("VDE_INVD", "T");
			qel.setString("CPE_GEN", "F");
			qel.setString("PROGRESS", "CN");
			qel.setString("CANCELLED", "F");
			RecordSetHelper.loadFromResultSet(qel.executeQuery(), data);
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, outMessage);
			return false;
		}
	}

}
