package com.jalratro.crosslink.purchase.application.waiter;

import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Server-side handler for purchase application (PUA) documents: delete, confirm and redo. Each PUA
 * is tied to a PSX row by PSX_NUM, and every method works on that PSX row and its children. Every
 * method catches all exceptions, formats them into msg, marks the transaction for rollback and
 * returns false, so callers see failure only through the return value.
 */
public class PurchaseApplicationWaiter implements PurchaseApplicationHome
{

	@Override
	public boolean remove(Object key, VariantHolder<String> msg)
			throws RemoteException {
		try
		{
			// The key is an Object[] of {UNIT_ID as BigDecimal, PUA_NUM as String}. A key of any
			// other shape fails with a ClassCastException, which the catch block turns into a
			// false return.
			BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
                        String puaNum = (String) ((Object[]) key)[1];

                        NamedStatement ns = new NamedStatement(TxUnit
                                        .getConnection());

                        // The no-op update locks the PUA row and checks that it is not suspended
                        // in a single statement. Exactly one row must match, otherwise the
                        // document is missing or suspended and deletion is refused.
                        ns
                                        .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED "
                                                        + "WHERE UNIT_ID = :UNIT_ID "
                                                        + "AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
                        ns.setBigDecimal("UNIT_ID", unitId);
                        ns.setString("PUA_NUM", puaNum);
                        ns.setString("SUSPENDED", "F");
                        if (ns.executeUpdate() != 1)
                                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                				.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),DataModel.getDefault().getCaption("PUA"), puaNum));
                       
                        ns
                        .prepare("SELECT A.PSX_NUM, B.SLA_AUTO_GEN, B.SLA_GEN, B.VENDER_ID, B.RCV_WAREH_ID "
                                        + "FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM)) "
                                        + "WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
                        ns.setBigDecimal("UNIT_ID", unitId);
                        ns.setString("PUA_NUM", puaNum);
                        ResultSet rs = ns.executeQuery();
                        // The result of next() is not checked. If the PUA has no matching PSX row,
                        // the getString call below throws, and the catch block reports the
                        // failure.
                        rs.next();
                        String psxNum = rs.getString("PSX_NUM");
                        boolean slaAutoGen = BoolStr.getBoolean(rs
                                        .getString("SLA_AUTO_GEN"));
                        boolean slaGen = BoolStr.getBoolean(rs
                                        .getString("SLA_GEN"));
                        BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
                        BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
                        rs.close();

            SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
            String confirmDataPrivilegeField = sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            // PURCHASE_DATA_PRIVILEGE_FIELD picks which identifier the user's data privilege is
            // checked against. With "VENDER AND WAREHOUSE" both must pass. With any other value,
            // passing either one is enough. A null parameter value throws a NullPointerException
            // here.
            if (confirmDataPrivilegeField.equals("VENDER")) {
                if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", venderId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (confirmDataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", warehId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (confirmDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", venderId, msg) ||
                    !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", warehId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", venderId, msg) &&
                       !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_DELETE", warehId, msg)) {
                throw new Exception(msg.value);
            }

                        // PUA_GEN on the PSX row is cleared only while PROGRESS is PG or CN and
                        // the row is not cancelled. If zero rows or more than one row match, the
                        // delete is refused and the earlier work rolls back.
                        ns
                                        .prepare("UPDATE PSX SET PUA_GEN = :PUA_GEN "
                                                        + "WHERE PSX_NUM = :PSX_NUM AND (PROGRESS = :PROG1 "
                                                        + "OR PROGRESS = :PROG2) AND CANCELLED = :CANCELLED");
                        ns.setString("PSX_NUM", psxNum);
                        ns.setString("PROG1", "PG");
                        ns.setString("PROG2", "CN");
                        ns.setString("CANCELLED", "F");
                        ns.setString("PUA_GEN", "F");
                        if (ns.executeUpdate() != 1)
                                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                				.getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                				DataModel.getDefault().getCaption("PUA"),
                                				puaNum));
                        

                        // The PUA row is removed by the same composite key that was passed in.
                        // This runs after the PSX flag update, so a refused PSX update never
                        // leaves the PUA half-deleted.
                        ResolveHelper rh = new ResolveHelper();
                        rh.db = TxUnit.getConnection();
                        rh.table = "PUA";
                        rh.removeByKey(key);

                        // An automatically generated SLA for this PSX is deleted. Setting slaGen
                        // to false afterwards lets the next block delete the PSX as well.
                        if (slaAutoGen && slaGen) {
                                ns.prepare("DELETE FROM SLA WHERE PSX_NUM = :PSX_NUM");
                                ns.setString("PSX_NUM", psxNum);
                                ns.executeUpdate();

                                slaGen = false;
                        }

                        // The PSX and its detail and box child tables are deleted only when no SLA
                        // still depends on them. A manually generated SLA keeps its PSX alive.
                        if (!slaGen) {
                                rh.table = "PSX";
                                rh.childTables = new String[] { "PSX_DTL","PSX_BXI", "PSX_DTL_RQD", "PSX_BXI_RQD" };
                                rh.removeByKey(psxNum);
                        }

                        // The audit entry carries the session's OWNER_CODE together with the PUA
                        // number.
                        Object[] ai = new Object[] {
                                        WaiterFactory.getSession()
                                                        .getContext()
                                                        .getTopic("OWNER_CODE"),
                                        puaNum };
                        ((SysAuditHome) WaiterFactory
                                        .getWaiter(SysAuditHome.class))
                                        .audit(
                                                        null,
                                                        "PURCHASE_APPLICATION_DELETE",
                                                        ai);

                        return true;

		} catch (Exception x)
		{
			ExceptionFormat.format(x, msg);
			TxUnit.setRollback();
			return false;
		}
	}

	@Override
	public boolean confirm(Object key, VariantHolder<Object> data,
			VariantHolder<String> msg) throws RemoteException {
		try
                {
                        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
                        String puaNum = (String) ((Object[]) key)[1];

                        NamedStatement ns = new NamedStatement(TxUnit
                                        .getConnection());

                        // Same lock-and-suspension guard as in remove. Here any nonzero count is
                        // accepted.
                        ns
                                        .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED "
                                                        + "WHERE UNIT_ID = :UNIT_ID "
                                                        + "AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
                        ns.setBigDecimal("UNIT_ID", unitId);
                        ns.setString("PUA_NUM", puaNum);
                        ns.setString("SUSPENDED", "F");
                        if (ns.executeUpdate() == 0)
                                throw new IllogicException(MessageFormat.format(DataModel
                                                .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("PUA"), puaNum));

                        ns
                                        .prepare("SELECT A.PSX_NUM, B.BXI_ENABLED, B.VDR_INVD, B.RCV_WAREH_ID, B.VENDER_ID, B.SLA_GEN, B.SLA_AUTO_GEN "
                                                        + "FROM (PUA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))"
                                                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PUA_NUM = :PUA_NUM");
                        ns.setBigDecimal("UNIT_ID", unitId);
                        ns.setString("PUA_NUM", puaNum);
                        ResultSet rs = ns.executeQuery();
                        // The result of next() is not checked here either. A missing PSX row
                        // surfaces as an exception from the getters below.
                        rs.next();
                        String psxNum = rs.getString("PSX_NUM");
                        boolean bxiEnabled = BoolStr.getBoolean(rs
                                        .getString("BXI_ENABLED"));
                        BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
                        BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
                        boolean slaGen = BoolStr.getBoolean(rs
                                        .getString("SLA_GEN"));
                        boolean slaAutoGen = BoolStr.getBoolean(rs
                                        .getString("SLA_AUTO_GEN"));
                        rs.close();

            SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
            String confirmDataPrivilegeField = sysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            if (confirmDataPrivilegeField.equals("VENDER")) {
                if (!sysUserPaHome.validate(null,
                                            "PURCHASE_APPLICATION_CONFIRM", venderId,
                                            msg)) {
                    throw new Exception(msg.value);
                }
            } else if (confirmDataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "PURCHASE_APPLICATION_CONFIRM", warehId,
                                            msg)) {
                    throw new Exception(msg.value);
                }
            } else if (confirmDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "PURCHASE_APPLICATION_CONFIRM", venderId,
                                            msg) ||
                    !sysUserPaHome.validate(null,
                                            "PURCHASE_APPLICATION_CONFIRM", warehId,
                                            msg)) {
                    throw new Exception(msg.value);
                }
            } else if (!sysUserPaHome.validate(null,
                                               "PURCHASE_APPLICATION_CONFIRM", venderId,
                                               msg) &&
                       !sysUserPaHome.validate(null,
                                               "PURCHASE_APPLICATION_CONFIRM", warehId,
                                               msg)) {
                throw new Exception(msg.value);
            }
                        

            // Both settings are pattern tables looked up with the document type "PUA". The result
            // is read as a BoolStr flag, and the null second argument is passed as given.
            PatternedCodeTable pct = new PatternedCodeTable(
                sysParameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
            boolean dzdl =
                BoolStr.getBoolean(pct.get(new String[] {"PUA"}, null));
            pct =
                    new PatternedCodeTable(sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
            boolean dedc =
                BoolStr.getBoolean(pct.get(new String[] {"PUA"}, null));

            // Detail lines with zero quantity and box lines with zero boxes are cleared before the
            // empty-document check. That way a document made only of zero lines counts as empty.
            if (dzdl) {
                ns.prepare("DELETE FROM PSX_DTL WHERE PSX_NUM = :PSX_NUM AND QTY = 0");
                ns.setString("PSX_NUM", psxNum);
                ns.executeUpdate();

                ns.prepare("DELETE FROM PSX_BXI WHERE PSX_NUM = :PSX_NUM AND BOX = 0");
                ns.setString("PSX_NUM", psxNum);
                ns.executeUpdate();
            }
            
            if (dedc) {
                ns.prepare("SELECT COUNT(*) AS CNT FROM PSX_DTL WHERE PSX_NUM = :PSX_NUM");
                ns.setString("PSX_NUM", psxNum);
                ResultSet cnt = ns.executeQuery();
                // A missing row or a count of 0 both mean the document has no detail lines, so
                // confirmation is refused.
                if (!cnt.next() || cnt.getInt("CNT") == 0) {
                    msg.value =
                            MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                                 DataModel.getDefault().getCaption("PUA"),
                                                 puaNum);
                    throw new Exception(msg.value);
                }
                
                cnt.close();
            }

                        // PROGRESS moves from PG to CN only if the PSX is currently PG and not
                        // cancelled. If no row matches, the document was already confirmed or
                        // cancelled, and an exception is thrown.
                        ns
                                        .prepare("UPDATE PSX SET PROGRESS = :NEW_PROGRESS "
                                                        + "WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
                        ns.setString("PSX_NUM", psxNum);
                        ns.setString("PROGRESS", "PG");
                        ns.setString("CANCELLED", "F");
                        ns.setString("NEW_PROGRESS",
                                        "CN");
                        if (ns.executeUpdate() == 0)
                                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                                .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault()
                                                .getCaption("PUA"), puaNum));
                                

                        // The box lines are checked against the details after the status update. A
                        // mismatch throws, and the status change rolls back with everything else.
                        if (bxiEnabled) {
                                DocumentChecker.checkBxiAgainstDetail(
                                                TxUnit.getConnection(),
                                                "PSX_BXI",
                                                "PSX_DTL",
                                                new String[] { "PSX_NUM" },
                                                new Object[] { psxNum },
                                                new String[] { "BOX" },
                                                new String[] { "QTY" });
                        }

                        // The matching sales application is confirmed here when it is set to be
                        // generated automatically and has not been generated yet. OWNER_ID is
                        // switched to the vender for the duration of the call, because the sales
                        // side is owned by the vender.
                        if (slaAutoGen && !slaGen) {
                                // The existing passkey state is recorded first, so the finally
                                // block revokes only a passkey this code granted. A passkey the
                                // caller already held is left in place.
                                boolean hasPasskey = sysUserPaHome.hasPasskey();
                                try {
                                        sysUserPaHome.grantPasskey();
                                        WaiterFactory.getSession().getContext()
                                                        .registerTopic(
                                                        		"OWNER_ID",
                                                                        venderId);
                                        if (!((SalesApplicationHome) WaiterFactory
                                                        .getWaiter(SalesApplicationHome.class))
                                                        .confirmCandidate(
                                                                        psxNum,
                                                                        new VariantHolder<Object>(),
                                                                        msg))
                                                throw new IllogicException(
                                                                msg.value);
                                } finally {
                                        if (!hasPasskey) {
                                                sysUserPaHome.revokePasskey();
                                        }

                                        // OWNER_ID is always restored to the purchasing unit, even
                                        // when confirmCandidate fails.
                                        WaiterFactory.getSession().getContext()
                                                        .registerTopic(
                                                        		"OWNER_ID",
                                                                        unitId);
                                }
                        }

                        ((SysMessageHome) WaiterFactory
                                        .getWaiter(SysMessageHome.class))
                                        .broadcast(
                                                        "PURCHASE_APPLICATION_CONFIRMED",
                                                        unitId,
                                                        Global.UNKNOWN_ID,
                                                        new Object[] { puaNum },
                                                        "UNIT_ID=" + unitId
                                                                        + ";PUA_NUM=" + puaNum);

                        // When data is null the caller only wants a success flag. Otherwise the
                        // confirmed document is read back through the home interface.
                        return data == null ? true
                                        : ((PurchaseApplicationHome) WaiterFactory
                                                        .getWaiter(PurchaseApplicationHome.class))
                                                        .get(key, data, msg);

                } catch (Exception x) {
                        ExceptionFormat.format(x, msg);
                        TxUnit.setRollback();
                        return false;
                }
	}

	@Override
	public boolean redo(Object key, VariantHolder<Object> data,
			VariantHolder<String> msg) throws RemoteException {
		try {
                        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
                        String puaNum = (String) ((Object[]) key)[1];

                        NamedStatement ns = new NamedStatement(TxUnit
                                        .getConnection());

                        ns
                                        .prepare("UPDATE PUA SET SUSPENDED = SUSPENDED "
                                                        + "WHERE UNIT_ID = :UNIT_ID "
                                                        + "AND PUA_NUM = :PUA_NUM AND SUSPENDED = :SUSPENDED");
                        ns.setBigDecimal("UNIT_ID", unitId);
                        ns.setString("PUA_NUM", puaNum);
                        ns.setString("SUSPENDED", "F");
                        // Same suspension guard: a suspended or missing PUA cannot be redone.
                        if (ns.executeUpdate() == 0)
                                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                                .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("PUA"), puaNum));

                        // The LEFT OUTER JOIN leaves slaNum null when no SLA exists for the PSX.
                        // If more than one SLA matched, only the first row would be read.
                        ns
                                        .prepare("SELECT A.PSX_NUM, B.RCV_WAREH_ID, B.VENDER_ID, B.SLA_GEN, B.SLA_AUTO_GEN, C.SLA_NUM "
                                                        + " FROM ((PUA A INNER JOIN "
                                                        + " PSX B ON (A.PSX_NUM = B.PSX_NUM))"
                                                        + "LEFT OUTER JOIN SLA C ON (A.PSX_NUM = C.PSX_NUM))"
                                                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.PUA_NUM = :PUA_NUM");
                        ns.setBigDecimal("UNIT_ID", unitId);
                        ns.setString("PUA_NUM", puaNum);
                        ResultSet rs = ns.executeQuery();
                        rs.next();
                        String psxNum = rs.getString("PSX_NUM");
                        BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
                        BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
                        String slaNum = rs.getString("SLA_NUM");
                        boolean slaAutoGen = BoolStr.getBoolean(rs
                                        .getString("SLA_AUTO_GEN"));
                        boolean slaGen = BoolStr.getBoolean(rs
                                        .getString("SLA_GEN"));
                        rs.close();

                        SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                                        .getWaiter(SysParameterHome.class);
                        String confirmDataPrivilegeField = sysParameterHome
                                        .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

                        SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
                                        .getWaiter(SysUserPaHome.class);
                        if (confirmDataPrivilegeField
                                        .equals("VENDER")) {
                                if (!sysUserPaHome
                                                .validate(
                                                                null,
                                                                "PURCHASE_APPLICATION_REDO",
                                                                venderId, msg))
                                        throw new Exception(msg.value);
                        } else if (confirmDataPrivilegeField
                                        .equals("WAREHOUSE")) {
                                if (!sysUserPaHome
                                                .validate(
                                                                null,
                                                                "PURCHASE_APPLICATION_REDO",
                                                                warehId, msg))
                                        throw new Exception(msg.value);
                        } else if (confirmDataPrivilegeField
                                        .equals("VENDER AND WAREHOUSE")) {
                                if (!sysUserPaHome
                                                .validate(
                                                                null,
                                                                "PURCHASE_APPLICATION_REDO",
                                                                venderId, msg)
                                                || !sysUserPaHome
                                                                .validate(
                                                                                null,
                                                                                "PURCHASE_APPLICATION_REDO",
                                                                                warehId,
                                                                                msg))
                                        throw new Exception(msg.value);
                        } else if (!sysUserPaHome
                                        .validate(
                                                        null,
                                                        "PURCHASE_APPLICATION_REDO",
                                                        venderId, msg)
                                        && !sysUserPaHome
                                                        .validate(
                                                                        null,
                                                                        "PURCHASE_APPLICATION_REDO",
                                                                        warehId,
                                                                        msg))
                                throw new Exception(msg.value);

                        // Redo reverses confirm by moving PROGRESS from CN back to PG. The update
                        // fails if the PSX was not confirmed or has been cancelled.
                        ns
                                        .prepare("UPDATE PSX SET PROGRESS = :NEW_PROGRESS "
                                                        + "WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
                        ns.setString("PSX_NUM", psxNum);
                        ns.setString("PROGRESS", "CN");
                        ns.setString("CANCELLED", "F");
                        ns.setString("NEW_PROGRESS", "PG");
                        if (ns.executeUpdate() == 0)
                                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                                                .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
                                                .getCaption("PUA"), puaNum));

                        // An automatically generated SLA is removed under a temporary passkey. The
                        // SLA key is {VENDER_ID, SLA_NUM}, matching the vender ownership set up in
                        // confirm. If the removal fails, the whole redo rolls back.
                        boolean hasPasskey = sysUserPaHome.hasPasskey();
                        try {
                                sysUserPaHome.grantPasskey();
                                if (slaAutoGen
                                                && slaGen
                                                && !((SalesApplicationHome) WaiterFactory
                                                                .getWaiter(SalesApplicationHome.class))
                                                                .remove(
                                                                                new Object[] {
                                                                                                venderId,
                                                                                                slaNum },
                                                                                msg))
                                        throw new IllogicException(msg.value);
                        } finally {
                                // The passkey is revoked only if it was not already held before
                                // this call.
                                if (!hasPasskey) {
                                        sysUserPaHome.revokePasskey();
                                }
                        }

                        return data == null ? true
                                        : ((PurchaseApplicationHome) WaiterFactory
                                                        .getWaiter(PurchaseApplicationHome.class))
                                                        .get(key, data, msg);

                } catch (Exception x) {
                        ExceptionFormat.format(x, msg);
                        TxUnit.setRollback();
                        return false;
                }
	}

}
