package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Server-side handler for the vender's complimentary note receipt (CPR) and its complimentary note
 * (CPN). Each operation runs in the current TxUnit transaction. On any failure it writes the
 * message into messageHolder, marks the transaction for rollback and returns false instead of
 * throwing.
 */
public class VenderComplimentaryNoteWaiter implements VenderComplimentaryNoteHome {

    /**
     * Reopens a receipt for editing. The CPN must be in progress "CN" and not cancelled. It goes
     * back to "PG", and both fiscal unit ids are cleared.
     */
    public boolean redo(Object keys, VariantHolder<Object> objsHolder,
                        VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) keys)[0];
            String cprNum = (String) ((Object[]) keys)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // This no-op update stops the redo when no unsuspended receipt matches. It can also
            // lock the CPR row before the rest of the work.
            stmt.prepare(
                    "UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            stmt.prepare(
                    "SELECT A.CPN_NUM, B.CPE_AUTO_GEN, B.CPE_GEN, B.VENDEE_ID, C.CPE_NUM, B.DELIV_WAREH_ID FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))LEFT OUTER JOIN CPE C ON (B.CPN_NUM = C.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);

            ResultSet rs = stmt.executeQuery();

            // The result of next() is not checked. The no-op update above already found the CPR
            // row, and the inner join assumes its CPN exists. The outer join to CPE can repeat
            // rows, and only the first row is read.
            rs.next();

            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");

            rs.close();

            String vendeeDocPrivilegeField =
                    ((SysParameterHome)
                     WaiterFactory.getWaiter(SysParameterHome.class)).getValue(
                    "SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = (SysUserPaHome)
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            // The SALES_DATA_PRIVILEGE_FIELD value selects which id the user must hold rights on.
            // "VENDEE" checks the vendee, "WAREHOUSE" checks the delivery warehouse, and "VENDEE
            // AND WAREHOUSE" requires both. Any other value passes if either id is granted. A null
            // parameter value would throw here.
            if (vendeeDocPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            vendeeId, messageHolder) ||
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                // In this fallback, messageHolder holds the text from the second failed check when
                // both checks fail.
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            vendeeId, messageHolder) &&
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            // The PROGRESS and CANCELLED guards make redo fail if the note moved past "CN" or was
            // cancelled after the receipt was read.
            stmt.prepare(
                    "UPDATE CPN SET PROGRESS = :NEW_PROGRESS, VDR_FSCL_UNIT_ID = NULL, VDE_FSCL_UNIT_ID = NULL WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PG");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            // With a null objsHolder the caller only wants success. Otherwise the refreshed record
            // is loaded through the registered waiter in this same transaction.
            return objsHolder == null
                         ? true
                         :
                         ((VenderComplimentaryNoteHome)
                          WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class)).
                         get(keys, objsHolder, messageHolder);
        } catch (Exception e) {
            // Rolling back undoes the earlier CPR update as well, so partial changes never
            // persist.
            ExceptionFormat.format(e, messageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Confirms a receipt. It stamps the checker and time, moves the CPN forward, and registers
     * pending stock and demand. It also reattaches boxes, records delivery when completed, and
     * notifies the vendee's note if one was generated. Finally it broadcasts a message.
     */
    public boolean check(Object keys, VariantHolder<Object> objsHolder,
                         VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) keys)[0];
            String cprNum = (String) ((Object[]) keys)[1];

            SysInformationHome sysInformationHome = (SysInformationHome)
                    WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The SUSPENDED = 'F' guard means suspended receipts cannot be checked. Zero updated
            // rows aborts the operation.
            stmt.prepare(
                    "UPDATE CPR SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            // The checker is the user id taken from the current session context.
            stmt.setBigDecimal("CHKR_ID",
                               (BigDecimal) WaiterFactory.getSession().
                               getContext().getTopic(
                    "USER_ID"));
            stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            stmt.prepare(
                    "SELECT A.CPN_NUM, B.VENDEE_ID, B.CPE_GEN, B.PROGRESS, B.VENDER_ID, B.BXI_ENABLED, B.DELIV_WAREH_ID FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString(
                    "BXI_ENABLED"));
            String docProgress = rs.getString("PROGRESS");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");

            rs.close();

            SysParameterHome sysParameterHome = (SysParameterHome)
                    WaiterFactory.getWaiter(SysParameterHome.class);
            String vendeeDocPrivilegeField = sysParameterHome.getValue(
                    "SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = (SysUserPaHome)
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            if (vendeeDocPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            vendeeId, messageHolder) ||
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            vendeeId, messageHolder) &&
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            String tgProgress;
            String tgEffective;

            // A note in "CN" with a generated vendee note waits for the vendee at "RK" and is not
            // yet effective. Every other case goes straight to "CK" and becomes effective. For
            // example, CN with cpeGen gives RK/F, CN without cpeGen gives CK/T, and EK gives CK/T.
            if (docProgress.equals("CN")) {
                if (cpeGen) {
                    tgProgress = "RK";
                    tgEffective = "F";
                } else {
                    tgProgress = "CK";

                    tgEffective = "T";
                }
            } else {
                tgProgress = "CK";

                tgEffective = "T";
            }

            stmt.prepare(
                    "UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", tgProgress);
            stmt.setString("PROG_1", "CN");
            stmt.setString("PROG_2", "EK");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", tgEffective);
            // The row count is not checked. If the CPN is not in "CN" or "EK", its progress stays
            // unchanged while the rest of the check still runs.
            stmt.executeUpdate();

            String tgStockProgress = null;
            // DOC_STOCK_TYPE_HOLDING can map the "CPR" document type to a holding stock progress.
            // Only "CM" is honoured. An empty parameter or any other mapped value falls back to
            // "BK".
            String docTypeHolding = sysParameterHome.
                              getValue("DOC_STOCK_TYPE_HOLDING");
            if (docTypeHolding.length() > 0)
                tgStockProgress = new PatternedCodeTable(docTypeHolding).get(new String[] {"CPR"},
                                                                             null);

            if (tgStockProgress == null || !tgStockProgress.equals("CM")) {
                tgStockProgress = "BK";
            }

            RecordSet r = new RecordSet();

            // Box-item (BXI) notes register assorted stock and demand from CPN_BXI, where BOX is
            // aliased as QTY. Other notes use CPN_DTL per product. The same record set r feeds
            // both the stock call and the demand call.
            if (bxiEnabled) {
                stmt.prepare(
                                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM CPN_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);

                // Stock is held against the delivery warehouse, or against the vender when no
                // warehouse is set. Uncheck uses the same choice, so the two must stay in step.
                if (!((AssortedStockHome)
                      WaiterFactory.getWaiter(AssortedStockHome.class)).
                    registerPending((delivWarehId == null ? venderId : delivWarehId),
                                    tgStockProgress, "CPR", unitId, cprNum, r,
                                    false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!((DemandBxiHome)
                      WaiterFactory.getWaiter(DemandBxiHome.class)).register(unitId,
                        "CPR", cprNum, r, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                stmt.prepare(
                        "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.CPN_NUM = :CPN_NUM  ");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);

                if (!((StockHome)
                      WaiterFactory.getWaiter(StockHome.class)).
                    registerPending((delivWarehId == null ? venderId : delivWarehId),
                                    tgStockProgress, "CPR", unitId, cprNum, r,
                                    false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!((DemandHome)
                      WaiterFactory.getWaiter(DemandHome.class)).register(unitId,
                        "CPR", cprNum, r, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            // Boxes are reattached with state "CM". Uncheck undoes this with unattachByDoc using
            // the same arguments.
            if (!((BoxHome)
                  WaiterFactory.getWaiter(BoxHome.class)).reattachByDoc("CPR",
                    unitId, cprNum, null, "CM", messageHolder)) {
                throw new Exception(messageHolder.value);
            }


            // Delivery is registered only when the note reached "CK". A note still waiting at "RK"
            // for the vendee has no delivery yet.
            if (tgProgress.equals("CK")) {
                registerDelivery(keys, (Boolean) null);
            }

            if (cpeGen) {
                // If the session already held a passkey, that state is kept so that the finally
                // block does not revoke a passkey it did not grant.
                boolean venderPaIgnored = sysUserPaHome.hasPasskey();

                // Act as the vendee while notifying its complimentary note
                try {
                    sysUserPaHome.grantPasskey();

                    // OWNER_ID is switched to the vendee so the vendee-side note is processed as
                    // that unit. The finally block always restores it to unitId, even when the
                    // call fails.
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);

                    if (!((VendeeComplimentaryNoteHome)
                          WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.
                            class)).venderChecked(cpnNum, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                } finally {
                    if (!venderPaIgnored) {
                        sysUserPaHome.revokePasskey();
                    }

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", unitId);
                }
            }

            ((SysMessageHome)
             WaiterFactory.getWaiter(SysMessageHome.class)).
                    broadcast("VENDER_COMPLIMENTARY_NOTE_CHECKED", unitId,
                              vendeeId, new Object[] {cprNum},
                              "UNIT_ID=" + unitId + ";CPR_NUM=" + cprNum);

            return objsHolder == null
                         ? true
                         :
                         ((VenderComplimentaryNoteHome)
                          WaiterFactory.getWaiter(VenderComplimentaryNoteHome.
                            class)).get(keys, objsHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses check. It clears the checker and time, and rolls the CPN back from "RK" or "CK". It
     * deregisters stock, demand, boxes and delivery, tells the vendee's note, and writes an audit
     * entry.
     */
    public boolean uncheck(Object keys, VariantHolder<Object> objsHolder,
                           VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) keys)[0];
            String cprNum = (String) ((Object[]) keys)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Suspended receipts cannot be unchecked. Zero updated rows aborts before anything
            // else changes.
            stmt.prepare(
                    "UPDATE CPR SET CHKR_ID = NULL, CHK_TIME = NULL  WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            stmt.prepare(
                    "SELECT A.CPN_NUM, B.VENDEE_ID, B.CPE_GEN, B.PROGRESS, B.VENDER_ID, B.BXI_ENABLED, B.DELIV_WAREH_ID FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString(
                    "BXI_ENABLED"));
            String docProgress = rs.getString("PROGRESS");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");

            rs.close();

            String vendeeDocPrivilegeField =
                    ((SysParameterHome)
                     WaiterFactory.getWaiter(SysParameterHome.class)).getValue(
                    "SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = (SysUserPaHome)
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            if (vendeeDocPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            vendeeId, messageHolder) ||
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            vendeeId, messageHolder) &&
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            String tgProgress;

            // A completed note with a generated vendee note returns to "EK", the state check
            // accepts besides "CN". Every other case returns to "CN". For example, CK with cpeGen
            // gives EK, while RK, or CK without cpeGen, gives CN. The note is always made not
            // effective.
            if (cpeGen && docProgress.equals("CK")) {
                tgProgress = "EK";
            } else {
                tgProgress = "CN";
            }


            stmt.prepare(
                    "UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", tgProgress);
            stmt.setString("EFFECTIVE", "F");
            stmt.setString("PROG_1", "RK");
            stmt.setString("PROG_2", "CK");
            stmt.setString("CANCELLED", "F");

            // Unlike check, a CPN outside "RK" or "CK", or a cancelled one, fails here and rolls
            // back the CPR update.
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            if (bxiEnabled) {
                // "BK;CM" covers both holding progresses that check may have used, so the stock is
                // released whichever one DOC_STOCK_TYPE_HOLDING selected.
                if (!((AssortedStockHome)
                      WaiterFactory.getWaiter(AssortedStockHome.class)).
                    deregisterPending((delivWarehId == null ? venderId : delivWarehId),
                                      "BK;CM", "CPR", unitId, cprNum,
                                      messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!((DemandBxiHome)
                      WaiterFactory.getWaiter(DemandBxiHome.class)).deregister(unitId,
                        "CPR", cprNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!((StockHome)
                      WaiterFactory.getWaiter(StockHome.class)).
                    deregisterPending((delivWarehId == null ? venderId : delivWarehId),
                                      "BK;CM", "CPR", unitId, cprNum,
                                      messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!((DemandHome)
                      WaiterFactory.getWaiter(DemandHome.class)).deregister(unitId,
                        "CPR", cprNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            if (!((BoxHome)
                  WaiterFactory.getWaiter(BoxHome.class)).unattachByDoc("CPR",
                    unitId, cprNum, null, "CM", messageHolder)) {
                throw new Exception(messageHolder.value);
            }



            if (cpeGen) {
                boolean venderPaIgnored = sysUserPaHome.hasPasskey();

                // Act as the vendee while notifying its complimentary note
                try {
                    sysUserPaHome.grantPasskey();

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);

                    if (!((VendeeComplimentaryNoteHome)
                          WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.
                            class)).venderUnchecked(cpnNum, messageHolder)) {
                        // IllogicException is thrown here where check throws a plain Exception.
                        // Either way the outer catch formats the message and rolls back.
                        throw new IllogicException(messageHolder.value);
                    }
                } finally {
                    if (!venderPaIgnored) {
                        sysUserPaHome.revokePasskey();
                    }

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", unitId);
                }
            }

            // Delivery is deregistered unconditionally, even though check registered it only for
            // "CK".
            deregisterDelivery(keys);

            // The audit records the session's OWNER_CODE with the receipt number. It runs after
            // OWNER_ID has been restored.
            Object[] auParams = new Object[] {
                                WaiterFactory.getSession().getContext().getTopic(
                                        "OWNER_CODE"), cprNum};

            ((SysAuditHome)
             WaiterFactory.getWaiter(SysAuditHome.class)).audit(null,
                    "VENDER_COMPLIMENTARY_NOTE_UNCHECK", auParams);

            return objsHolder == null
                         ? true
                         :
                         ((VenderComplimentaryNoteHome)
                          WaiterFactory.getWaiter(VenderComplimentaryNoteHome.
                            class)).get(keys, objsHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

}
