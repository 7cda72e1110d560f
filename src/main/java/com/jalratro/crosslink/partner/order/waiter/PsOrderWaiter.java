/*
 * Generates and removes the executive and intermediate orders linked to a PSO row, each as either
 * a sales order or a purchase order. A generate method reads the PSO and PSC flags and picks one
 * order kind. It then loads the order that getKeyByInnerId returns for the PSO number, rewrites
 * its link fields, adds and confirms it as a new order, and stores that order's PSO number in
 * EXEC_PSO_NUM or ITMD_PSO_NUM. The remove methods follow those columns back when the linked PSO
 * exists, delete its orders and null the columns. Order-service calls run with the session
 * OWNER_ID topic and the system-user passkey switched, and finally blocks restore both.
 */
package com.jalratro.crosslink.partner.order.waiter;

import com.jalratro.crosslink.partner.order.homeintf.PsOrderHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseOrderHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Implements PsOrderHome on the connection from TxUnit. Each public method returns true when it
 * completes without an exception. On any exception it writes the formatted message into oMessage,
 * calls TxUnit.setRollback and returns false instead of throwing.
 */
public class PsOrderWaiter implements PsOrderHome {

    /**
     * Shared projection of a PSO joined to its PSC: the link columns, PSC flags, party ids and
     * start and end warehouses. It ends without a WHERE clause, so callers append their own
     * condition.
     */
    private static final String SELECT_PSO_PSC_SQL =
            "SELECT A.ITMD_PSO_NUM, A.EXEC_PSO_NUM, "
            + "B.EXEC_PSC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDR_INVD, B.VDE_INVD, B.IS_PU_ITMD, B.IS_SL_ITMD, "
            + "B.ST_WAREH_ID, B.END_WAREH_ID "
            + "FROM (PSO A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))";

    /**
     * Builds the executive order for psoNum and returns its PSO number in execPsoNum. oMessage
     * receives any error text. execPsoNum.value is set to null when the flags select neither order
     * kind.
     */
    public boolean generateExecutiveOrder(String psoNum, VariantHolder<String> execPsoNum, VariantHolder<String> oMessage) {
        try {
            // One NamedStatement is re-prepared for every query and update below, and it is closed
            // only at the end of the success path.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(SELECT_PSO_PSC_SQL
                    + "WHERE A.PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", psoNum);
            ResultSet rs = ns.executeQuery();
            // Only the first joined row is read. The inner join drops a PSO whose PSC_NUM has no
            // PSC row.
            rs.next();
            boolean isPuItmd = BoolStr.getBoolean(rs.getString("IS_PU_ITMD"));
            boolean isSlItmd = BoolStr.getBoolean(rs.getString("IS_SL_ITMD"));
            boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
            boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
            String execPscNum = rs.getString("EXEC_PSC_NUM");

            // Chooses at most one order kind. A sales order is chosen when VDR_INVD is set and
            // IS_SL_ITMD is not. Otherwise a purchase order is chosen when VDE_INVD is set and
            // IS_PU_ITMD is not. Otherwise whichever of VDR_INVD and VDE_INVD is set decides, with
            // VDR_INVD checked first. Example: VDR_INVD true, IS_SL_ITMD true, VDE_INVD true and
            // IS_PU_ITMD false fail the first test and pass the second, giving a purchase order.
            // With VDE_INVD false the same flags fall to the last branch and give a sales order.
            // With neither flag set, no order is made.
            int genSaleOrder = 0;
            int genPurchaseOrder = 0;
            if (vdrInvd && !isSlItmd) {
                genSaleOrder = 1;
            } else if (vdeInvd && !isPuItmd) {
                genPurchaseOrder = 1;
            } else {
                if (vdrInvd) {
                    genSaleOrder = 1;
                } else if (vdeInvd) {
                    genPurchaseOrder = 1;
                }
            }
            // Keeps the caller's OWNER_ID so that each finally block below can put it back after
            // the topic is switched to the order's party.
            BigDecimal currOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Remembers whether the passkey was already held before granting it. The finally
            // blocks revoke it only when it was not held on entry, so a caller's own passkey
            // survives.
            boolean hasSysUserPasskey = sysUserPa.hasPasskey();
            sysUserPa.grantPasskey();
            Object[] keyOut = null;
            VariantHolder<RecordSet[]> rsNew = new VariantHolder<RecordSet[]>();
            // Three empty record sets are handed to get, which fills them with the source order.
            // The same holder is later reused as the output of confirm and check.
            rsNew.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
            VariantHolder<Object[]> keyNewOut = new VariantHolder();
            // Filled by copyToDelta. Its length must be at least rsNew.value.length, which is
            // three here.
            DeltaRecordSet[] drs = new DeltaRecordSet[3];
            Object[] encodeInfo = null;
            String execPsoNumRet = null;
            if (genSaleOrder != 0) {
                try {
                    // The sales order is fetched and created with the session owner set to the
                    // PSC's VENDER_ID.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rs.getBigDecimal("VENDER_ID"));

                    SalesOrderHome saleOrderHome = WaiterFactory.getWaiter(SalesOrderHome.class);
                    // The order returned for psoNum serves as the template. Its records become the
                    // content passed to add with a null key, and the new key comes back in
                    // keyNewOut.
                    keyOut = (Object[]) saleOrderHome.getKeyByInnerId(psoNum);
                    if (!saleOrderHome.get(keyOut, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    RecordSet[] rs0 = rsNew.value;
                    // Record 0 of set 0 is treated as the header. Only its fields are changed; the
                    // other sets are copied as loaded.
                    Record master = rs0[0].getRecord(0);
                    // Points the new order back to psoNum through ITMD_PSO_NUM and to the PSC's
                    // EXEC_PSC_NUM.
                    master.getField("ITMD_PSO_NUM").setString(psoNum);
                    master.getField("PSC_NUM").setString(execPscNum);
                    // An intermediate side also takes its warehouse from the PSC: ST_WAREH_ID as
                    // the delivery warehouse when IS_SL_ITMD is set, and END_WAREH_ID as the
                    // receiving warehouse when IS_PU_ITMD is set. A null id leaves the loaded
                    // value in place.
                    if (isSlItmd) {
                        BigDecimal unit_id = rs.getBigDecimal("ST_WAREH_ID");
                        if (unit_id != null) {
                            master.getField("DELIV_WAREH_ID").setNumber(unit_id);
                        }
                    }
                    if (isPuItmd) {
                        BigDecimal unit_id = rs.getBigDecimal("END_WAREH_ID");
                        if (unit_id != null) {
                            master.getField("RCV_WAREH_ID").setNumber(unit_id);
                        }
                    }
                    // The header is posted before copyToDelta clones every record for add.
                    master.post();
                    copyToDelta(rs0, drs);
                    // A false result from add, confirm or check becomes an exception carrying
                    // oMessage. That exception skips the lookup, runs the finally block and
                    // reaches the outer catch.
                    if (!saleOrderHome.add(null, drs, (VariantHolder) keyNewOut, null, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    if (!saleOrderHome.confirm(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    // Check is skipped when the sale side is intermediate, so such an order is
                    // only confirmed.
                    if (!isSlItmd) {
                        if (!saleOrderHome.check(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                            throw new Exception(oMessage.value);
                        }
                    }

                    // keyNewOut.value holds UNIT_ID at index 0 and SLO_NUM at index 1. The PSO_NUM
                    // stored on that new sales order row becomes the executive PSO number.
                    ns.prepare("SELECT PSO_NUM " +
                               "FROM SLO " +
                               "WHERE UNIT_ID = :UNIT_ID " +
                               " AND SLO_NUM = :SLO_NUM ");
                    ns.setBigDecimal("UNIT_ID", (BigDecimal) keyNewOut.value[0]);
                    ns.setString("SLO_NUM", (String) keyNewOut.value[1]);
                    ResultSet pcRs = ns.executeQuery();
                    pcRs.next();
                    execPsoNumRet = pcRs.getString("PSO_NUM");
                    pcRs.close();
                } finally {
                    // Runs on success and on failure alike. It drops the passkey if it was not
                    // held on entry and restores the caller's OWNER_ID.
                    if (!hasSysUserPasskey) {
                        sysUserPa.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
                }
            } else if (genPurchaseOrder != 0) {
                try {
                    // Mirrors the sales branch, using PurchaseOrderHome and the PSC's VENDEE_ID as
                    // owner. Index 1 of the new key is a PUO_NUM.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rs.getBigDecimal("VENDEE_ID"));

                    PurchaseOrderHome pcHome = WaiterFactory.getWaiter(PurchaseOrderHome.class);
                    keyOut = (Object[]) pcHome.getKeyByInnerId(psoNum);
                    if (!pcHome.get(keyOut, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    RecordSet[] rs0 = rsNew.value;
                    Record master = rs0[0].getRecord(0);
                    master.getField("ITMD_PSO_NUM").setString(psoNum);
                    master.getField("PSC_NUM").setString(execPscNum);
                    if (isSlItmd) {
                        BigDecimal unit_id = rs.getBigDecimal("ST_WAREH_ID");
                        if (unit_id != null) {
                            master.getField("DELIV_WAREH_ID").setNumber(unit_id);
                        }
                    }
                    if (isPuItmd) {
                        BigDecimal unit_id = rs.getBigDecimal("END_WAREH_ID");
                        if (unit_id != null) {
                            master.getField("RCV_WAREH_ID").setNumber(unit_id);
                        }
                    }
                    master.post();
                    copyToDelta(rs0, drs);
                    if (!pcHome.add(null, drs, (VariantHolder) keyNewOut, null, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    if (!pcHome.confirm(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    // Check is skipped when the purchase side is intermediate.
                    if (!isPuItmd) {
                        if (!pcHome.check(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                            throw new Exception(oMessage.value);
                        }
                    }
                    ns.prepare("SELECT PSO_NUM " +
                               "FROM PUO " +
                               "WHERE UNIT_ID = :UNIT_ID " +
                               " AND PUO_NUM = :PUO_NUM ");
                    ns.setBigDecimal("UNIT_ID", (BigDecimal) keyNewOut.value[0]);
                    ns.setString("PUO_NUM", (String) keyNewOut.value[1]);
                    ResultSet pcRs = ns.executeQuery();
                    pcRs.next();
                    execPsoNumRet = pcRs.getString("PSO_NUM");
                    pcRs.close();
                } finally {
                    if (!hasSysUserPasskey) {
                        sysUserPa.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
                }
            } else if (!hasSysUserPasskey) {
                sysUserPa.revokePasskey();
            }
            // Null when no order was generated, in which case EXEC_PSO_NUM is written as null as
            // well.
            execPsoNum.value = execPsoNumRet;
            // Records the link on the source PSO. removeExecutiveOrder reads this column to find
            // what to delete.
            ns.prepare("UPDATE PSO SET EXEC_PSO_NUM = :EXEC_PSO_NUM "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("EXEC_PSO_NUM", execPsoNumRet);
            ns.setString("PSO_NUM", psoNum);
            ns.executeUpdate();
            ns.close();
        } catch (Exception ex) {
            // Any failure ends here, including one thrown from a branch after its finally block
            // has already restored the session.
            ExceptionFormat.format(ex, oMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Builds the intermediate order for psoNum. The copy is attached to the PSC's ITMD_PSC_NUM and
     * links back to psoNum through EXEC_PSO_NUM. Its PSO number is stored in psoNum's ITMD_PSO_NUM
     * and returned in itmdPsoNum.
     */
    public boolean generateIntermediateOrder(String psoNum, VariantHolder<String> itmdPsoNum, VariantHolder<String> oMessage) {
        try {
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(SELECT_PSO_PSC_SQL
                    + "WHERE A.PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", psoNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            // The party ids are read now because rs is reassigned to a later query before the
            // branches run.
            BigDecimal pscVendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal pscVenderId = rs.getBigDecimal("VENDER_ID");
            boolean isPuItmd = BoolStr.getBoolean(rs.getString("IS_PU_ITMD"));
            boolean isSlItmd = BoolStr.getBoolean(rs.getString("IS_SL_ITMD"));
            boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
            boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
            
            int genSaleOrder = 0;
            int genPurchaseOrder = 0;
            // Same choice of sales or purchase order as in generateExecutiveOrder, made from the
            // same four flags.
            if (vdrInvd && !isSlItmd) {
                genSaleOrder = 1;
            } else if (vdeInvd && !isPuItmd) {
                genPurchaseOrder = 1;
            } else {
                if (vdrInvd) {
                    genSaleOrder = 1;
                } else if (vdeInvd) {
                    genPurchaseOrder = 1;
                }
            }
            BigDecimal currOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Unlike generateExecutiveOrder, the passkey is granted only inside a chosen branch,
            // so nothing needs releasing when neither flag is set.
            boolean hasSysUserPasskey = sysUserPa.hasPasskey();
            Object[] keyOut = null;
            VariantHolder<RecordSet[]> rsNew = new VariantHolder<RecordSet[]>();
            rsNew.value = new RecordSet[]{new RecordSet(), new RecordSet(), new RecordSet()};
            VariantHolder<Object[]> keyNewOut = new VariantHolder();
            DeltaRecordSet[] drs = new DeltaRecordSet[3];
            Object[] encodeInfo = null;
            String itmdPsoNumRet = null;
            
            // Looks up the intermediate PSC number of the PSO's own contract.
            ns.prepare("SELECT B.ITMD_PSC_NUM "
                    + "FROM (PSO A INNER JOIN PSC B ON(A.PSC_NUM = B.PSC_NUM)) "
                    + "WHERE A.PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", psoNum);
            rs = ns.executeQuery();
            rs.next();
            String itmdPscNum = rs.getString("ITMD_PSC_NUM");

            ns.clearParameters();
            // Takes both warehouses from the first PSC row carrying that ITMD_PSC_NUM. They are
            // read before any branch, even when no order will be made.
            ns.prepare("SELECT VDE_WAREH_ID, VDR_WAREH_ID "
                    + "FROM PSC "
                    + "WHERE ITMD_PSC_NUM = :ITMD_PSC_NUM");
            ns.setString("ITMD_PSC_NUM", itmdPscNum);
            ResultSet pscRs = ns.executeQuery();
            pscRs.next();
            BigDecimal execVdeWarehId = pscRs.getBigDecimal("VDE_WAREH_ID");
            BigDecimal execVdrWarehId = pscRs.getBigDecimal("VDR_WAREH_ID");
            pscRs.close();
            if (genSaleOrder != 0) {
                try {
                    // Granted inside the try, so the finally block below handles release for this
                    // branch.
                    sysUserPa.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", pscVenderId);

                    SalesOrderHome saleOrderHome = WaiterFactory.getWaiter(SalesOrderHome.class);
                    keyOut = (Object[]) saleOrderHome.getKeyByInnerId(psoNum);
                    if (!saleOrderHome.get(keyOut, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    RecordSet[] rs0 = rsNew.value;
                    Record master = rs0[0].getRecord(0);
                    // Attaches the copy to the intermediate PSC and links it back to psoNum
                    // through EXEC_PSO_NUM.
                    master.getField("PSC_NUM").setString(itmdPscNum);
                    master.getField("EXEC_PSO_NUM").setString(psoNum);
                    // Warehouses come from the PSC row found above rather than from the joined
                    // row. VDR_WAREH_ID is used for delivery when the sale side is intermediate,
                    // and VDE_WAREH_ID for receiving when the purchase side is.
                    if (isSlItmd) {
                        if (execVdrWarehId != null) {
                            master.getField("DELIV_WAREH_ID").setNumber(execVdrWarehId);
                        }
                    }
                    if (isPuItmd) {
                        if (execVdeWarehId != null) {
                            master.getField("RCV_WAREH_ID").setNumber(execVdeWarehId);
                        }
                    }
                    master.post();
                    copyToDelta(rs0, drs);
                    if (!saleOrderHome.add(null, drs, (VariantHolder) keyNewOut, null, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    if (!saleOrderHome.confirm(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    // As in the executive path, check runs only for a side not marked
                    // intermediate.
                    if (!isSlItmd) {
                        if (!saleOrderHome.check(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                            throw new Exception(oMessage.value);
                        }
                    }

                    // pscRs is reused for the lookup of the new sales order's PSO_NUM, keyed by
                    // UNIT_ID and SLO_NUM from keyNewOut.
                    ns.prepare("SELECT PSO_NUM " +
                               "FROM SLO " +
                               "WHERE UNIT_ID = :UNIT_ID " +
                               " AND SLO_NUM = :SLO_NUM ");
                    ns.setBigDecimal("UNIT_ID", (BigDecimal) keyNewOut.value[0]);
                    ns.setString("SLO_NUM", (String) keyNewOut.value[1]);
                    pscRs = ns.executeQuery();
                    pscRs.next();
                    itmdPsoNumRet = pscRs.getString("PSO_NUM");
                    pscRs.close();
                } finally {
                    if (!hasSysUserPasskey) {
                        sysUserPa.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
                }
            } else if (genPurchaseOrder != 0) {
                try {
                    sysUserPa.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", pscVendeeId);

                    PurchaseOrderHome pcHome = WaiterFactory.getWaiter(PurchaseOrderHome.class);
                    keyOut = (Object[]) pcHome.getKeyByInnerId(psoNum);
                    if (!pcHome.get(keyOut, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    RecordSet[] rs0 = rsNew.value;
                    Record master = rs0[0].getRecord(0);
                    master.getField("PSC_NUM").setString(itmdPscNum);
                    master.getField("EXEC_PSO_NUM").setString(psoNum);
                    if (isSlItmd) {
                        if (execVdrWarehId != null) {
                            master.getField("DELIV_WAREH_ID").setNumber(execVdrWarehId);
                        }
                    }
                    if (isPuItmd) {
                        if (execVdeWarehId != null) {
                            master.getField("RCV_WAREH_ID").setNumber(execVdeWarehId);
                        }
                    }

                    master.post();
                    copyToDelta(rs0, drs);
                    if (!pcHome.add(null, drs, (VariantHolder) keyNewOut, null, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    if (!pcHome.confirm(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                        throw new Exception(oMessage.value);
                    }
                    if (!isPuItmd) {
                        if (!pcHome.check(keyNewOut.value, (VariantHolder) rsNew, oMessage)) {
                            throw new Exception(oMessage.value);
                        }
                    }
                    
                    ns.prepare("SELECT PSO_NUM " +
                               "FROM PUO " +
                               "WHERE UNIT_ID = :UNIT_ID " +
                               " AND PUO_NUM = :PUO_NUM ");
                    ns.setBigDecimal("UNIT_ID", (BigDecimal) keyNewOut.value[0]);
                    ns.setString("PUO_NUM", (String) keyNewOut.value[1]);
                    pscRs = ns.executeQuery();
                    pscRs.next();
                    itmdPsoNumRet = pscRs.getString("PSO_NUM");
                    pscRs.close();
                } finally {
                    if (!hasSysUserPasskey) {
                        sysUserPa.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
                }
            }
            // Stored on the source PSO; null when no order was generated.
            itmdPsoNum.value = itmdPsoNumRet;
            ns.prepare("UPDATE PSO SET ITMD_PSO_NUM = :ITMD_PSO_NUM "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("ITMD_PSO_NUM", itmdPsoNumRet);
            ns.setString("PSO_NUM", psoNum);
            ns.executeUpdate();
            ns.close();
        } catch (Exception ex) {
            ExceptionFormat.format(ex, oMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Turns each loaded record set into a DeltaRecordSet of the same format for the homes' add.
     * drs must have at least rsNew.length slots, and each slot is overwritten with a new delta.
     * Example: sets with 1, 4 and 0 records give deltas with entries at index 0, at indexes 0 to
     * 3, and none.
     */
    private void copyToDelta(RecordSet[] rsNew, DeltaRecordSet[] drs) {
        Record rec = null;
        for (int i = 0; i < rsNew.length; i++) {
            drs[i] = new DeltaRecordSet(rsNew[i].getFormat());

            // Tracing is switched off only while the loaded rows are appended and is switched on
            // again after them.
            drs[i].setTrace(false);

            for (int t = 0; t < rsNew[i].recordCount(); t++) {
                rec = rsNew[i].getRecord(t);
                // Each row is appended at its own index with the constant 1 and two separate
                // clone() results.
                drs[i].append(t, 1, (Record) rec.clone(),
                              (Record) rec.clone());
            }
            drs[i].setTrace(true);
        }
    }

    /**
     * Deletes the executive order that psoNum's EXEC_PSO_NUM points to, then nulls that column.
     * Returns true without any change when EXEC_PSO_NUM names no existing PSO row.
     */
    public boolean removeExecutiveOrder(String psoNum, VariantHolder<String> oMessage) {
        try {
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("SELECT EXEC_PSO_NUM "
                    + "FROM PSO "
                    + "WHERE PSO_NUM = :PSO_NUM");
            
            ns.setString("PSO_NUM", psoNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String execPsoNum = rs.getString("EXEC_PSO_NUM");
            
            ns.prepare("SELECT PSO_NUM "
                    + "FROM PSO "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", execPsoNum);
            rs = ns.executeQuery();
            // Nothing to remove: the link column is left as it is and the method reports success.
            if (!rs.next()) {
                return true;
            }

            // Clears the executive PSO's ITMD_PSO_NUM back-link before its orders are removed.
            ns.prepare("UPDATE PSO SET ITMD_PSO_NUM = :ITMD_PSO_NUM "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("ITMD_PSO_NUM", null);
            ns.setString("PSO_NUM", execPsoNum);
            ns.executeUpdate();
            
            Object[] execPscNum = null;
            Object[] execPcNum = null;

            // Collects the key (UNIT_ID, order number) of at most one sales order and one purchase
            // order tied to the executive PSO. Either key may stay null.
            ns.prepare("SELECT UNIT_ID, SLO_NUM "
                    + "FROM SLO "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", execPsoNum);
            rs = ns.executeQuery();
            if (rs.next()) {
                execPscNum = new Object[]{rs.getBigDecimal("UNIT_ID"), rs.getString("SLO_NUM")};
            }

            ns.clearParameters();
            ns.prepare("SELECT UNIT_ID, PUO_NUM "
                    + "FROM PUO "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", execPsoNum);
            rs = ns.executeQuery();
            if (rs.next()) {
                execPcNum = new Object[]{rs.getBigDecimal("UNIT_ID"), rs.getString("PUO_NUM")};
            }
            rs.close();
            
            BigDecimal currOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean hasSysUserPasskey = sysUserPa.hasPasskey();
            try {
                // The sales and purchase removals each get their own grant, owner switch and
                // restore, so the second one starts again from the caller's state.
                sysUserPa.grantPasskey();

                if (execPscNum != null) {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", execPscNum[0]);

                    SalesOrderHome saleOrderHome = WaiterFactory.getWaiter(SalesOrderHome.class);

                    // The boolean from remove is not tested, so the method continues either way.
                    saleOrderHome.remove(execPscNum, oMessage);
                }
            } finally {
                if (!hasSysUserPasskey) {
                    sysUserPa.revokePasskey();
                }
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
            }
            try {
                sysUserPa.grantPasskey();
                if (execPcNum != null) {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", execPcNum[0]);
                    VariantHolder<RecordSet[]> rsNew = new VariantHolder<RecordSet[]>();
                    rsNew.value = new RecordSet[3];
                    PurchaseOrderHome pcHome = WaiterFactory.getWaiter(PurchaseOrderHome.class);
                    // The purchase order is removed only if get can load it into the holder of
                    // three null slots. The loaded sets are not otherwise used.
                    if (pcHome.get(execPcNum, (VariantHolder) rsNew, oMessage)) {
                        pcHome.remove(execPcNum, oMessage);
                    }

                }
            } finally {
                if (!hasSysUserPasskey) {
                    sysUserPa.revokePasskey();
                }
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
            }
            
            // Last step: nulls the source PSO's EXEC_PSO_NUM.
            ns.prepare("UPDATE PSO SET EXEC_PSO_NUM = :EXEC_PSO_NUM "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("EXEC_PSO_NUM", null);
            ns.setString("PSO_NUM", psoNum);
            ns.executeUpdate();
            ns.close();
        } catch (Exception ex) {
            ExceptionFormat.format(ex, oMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Deletes the intermediate order that psoNum's ITMD_PSO_NUM points to, unchecking it first
     * when its PSO progress calls for it. It then nulls the link columns on both PSO rows. Returns
     * true with no change when ITMD_PSO_NUM names no existing PSO.
     */
    public boolean removeIntermediateOrder(String psoNum, VariantHolder<String> oMessage) {
        try {
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("SELECT ITMD_PSO_NUM "
                    + "FROM PSO "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", psoNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String itmdPsoNum = rs.getString("ITMD_PSO_NUM");

            ns.prepare("SELECT PSO_NUM "
                    + "FROM PSO "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", itmdPsoNum);
            rs = ns.executeQuery();
            if (!rs.next()) {
                return true;
            }

            Object[] itmdSloNum = null;
            Object[] itmdPuoNum = null;
            String itmdPsoStatus1 = null;
            String itmdPsoStatus2 = null;

            // PROGRESS is read from the intermediate PSO through the join, once for the sales side
            // and once for the purchase side.
            ns.prepare("SELECT A.UNIT_ID, A.SLO_NUM, B.PROGRESS "
                    + "FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) "
                    + "WHERE A.PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", itmdPsoNum);
            rs = ns.executeQuery();
            if (rs.next()) {
                itmdSloNum = new Object[]{rs.getBigDecimal("UNIT_ID"), rs.getString("SLO_NUM")};
                itmdPsoStatus1 = rs.getString("PROGRESS");
            }

            ns.prepare("SELECT A.UNIT_ID, A.PUO_NUM, B.PROGRESS "
                    + "FROM (PUO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) "
                    + "WHERE A.PSO_NUM = :PSO_NUM");
            ns.setString("PSO_NUM", itmdPsoNum);
            rs = ns.executeQuery();
            if (rs.next()) {
                itmdPuoNum = new Object[]{rs.getBigDecimal("UNIT_ID"), rs.getString("PUO_NUM")};
                itmdPsoStatus2 = rs.getString("PROGRESS");
            }

            BigDecimal currOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean hasSysUserPasskey = sysUserPa.hasPasskey();
            VariantHolder<RecordSet[]> rsNew = new VariantHolder<RecordSet[]>();
            // Array of three nulls, used only as the output holder for get.
            rsNew.value = new RecordSet[3];

            try {
                sysUserPa.grantPasskey();
                if (itmdSloNum != null) {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", itmdSloNum[0]);
                    SalesOrderHome saleOrderHome = WaiterFactory.getWaiter(SalesOrderHome.class);
                    // A sales order whose PSO progress is EK or CK is unchecked before removal. A
                    // failed uncheck aborts the whole method through the outer catch, while the
                    // result of remove is not tested.
                    if (itmdPsoStatus1.equals("EK") || itmdPsoStatus1.equals("CK")) {
                        if (!saleOrderHome.uncheck(itmdSloNum, null, oMessage)) {
                            throw new Exception(oMessage.value);
                        }
                    }
                    saleOrderHome.remove(itmdSloNum, oMessage);
                }
            } finally {
                if (!hasSysUserPasskey) {
                    sysUserPa.revokePasskey();
                }
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
            }
            try {
                sysUserPa.grantPasskey();
                if (itmdPuoNum != null) {
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", itmdPuoNum[0]);
                    PurchaseOrderHome pcHome = WaiterFactory.getWaiter(PurchaseOrderHome.class);
                    if (pcHome.get(itmdPuoNum, (VariantHolder) rsNew, oMessage)) {
                        // For the purchase side the codes are RK or CK, and both uncheck and
                        // remove run only if get first loads the order.
                        if (itmdPsoStatus2.equals("RK") || itmdPsoStatus2.equals("CK")) {
                            if (!pcHome.uncheck(itmdPuoNum, null, oMessage)) {
                                throw new Exception(oMessage.value);
                            }
                        }
                        pcHome.remove(itmdPuoNum, oMessage);
                    }
                }
            } finally {
                if (!hasSysUserPasskey) {
                    sysUserPa.revokePasskey();
                }
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currOwnerId);
            }

            // Both sides of the link are cleared: EXEC_PSO_NUM on the intermediate PSO first, then
            // ITMD_PSO_NUM on psoNum.
            ns.prepare("UPDATE PSO SET EXEC_PSO_NUM = :EXEC_PSO_NUM "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("EXEC_PSO_NUM", null);
            ns.setString("PSO_NUM", itmdPsoNum);
            ns.executeUpdate();
            
            ns.prepare("UPDATE PSO SET ITMD_PSO_NUM = :ITMD_PSO_NUM "
                    + "WHERE PSO_NUM = :PSO_NUM");
            ns.setString("ITMD_PSO_NUM", null);
            ns.setString("PSO_NUM", psoNum);
            ns.executeUpdate();
            ns.close();
        } catch (Exception ex) {
            ExceptionFormat.format(ex, oMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }
}
