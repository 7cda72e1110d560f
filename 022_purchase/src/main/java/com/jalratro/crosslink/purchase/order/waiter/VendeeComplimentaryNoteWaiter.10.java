package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class VendeeComplimentaryNoteWaiter implements
        VendeeComplimentaryNoteHome {

    public boolean confirmCandidate(Object candidateKey,
            VariantHolder<Object> refKeyHolder, VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            String cpnNum = (String) candidateKey;
            // The conditional update claims the note: it moves CPE_GEN from "F" to "T" only while
            // the note is in progress "CN", marked VDE_INVD "T" and not yet generated. A second
            // confirm of the same note updates no row and fails below, so a CPE is never generated
            // twice from one CPN.
            ps.prepare("UPDATE CPN SET CPE_GEN = :NEW_CPE_GEN WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND VDE_INVD = :VDE_INVD AND CPE_GEN = :CPE_GEN");
            ps.setString("NEW_CPE_GEN", "T");
            ps.setString("CPN_NUM", cpnNum);
            ps.setString("PROGRESS", "CN");
            ps.setString("VDE_INVD", "T");
            ps.setString("CPE_GEN", "F");
            int updateCount = ps.executeUpdate();
            // Zero rows means the note is missing, in another progress, not flagged VDE_INVD or
            // already generated. All of these end in the same "document generating failed"
            // message.
            if (updateCount == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                        DataModel.getDefault().getCaption("CPN"), cpnNum,
                        DataModel.getDefault().getCaption("CPE")));
            }
            // The left join keeps the CPN row even when its CPN_TYPE has no CPE_TYPE mapping. In
            // that case CPE_TYPE comes back null and is rejected below, not dropped by the join.
            ps.prepare("SELECT A.VENDEE_ID, A.VENDER_ID, A.RCV_WAREH_ID, B.CPE_TYPE FROM CPN A LEFT OUTER JOIN CPE_TYPE B ON (A.CPN_TYPE = B.CPN_TYPE) WHERE CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpnNum);
            ResultSet rs = ps.executeQuery();
            // The update above matched this CPN_NUM in the same transaction, so a row is expected
            // here and the return value of next() is not checked.
            rs.next();
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            String cpeType = rs.getString("CPE_TYPE");
            rs.close();
            // A null vendee or an unmapped CPE type ends the confirm. The catch block then rolls
            // back, which also undoes the CPE_GEN flag set above.
            if (vendeeId == null || cpeType == null) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                        DataModel.getDefault().getCaption("CPN"), cpnNum,
                        DataModel.getDefault().getCaption("CPE")));
            }
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String dataPrivilegeField = sysParameterHome
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // The PURCHASE_DATA_PRIVILEGE_FIELD parameter decides which of the note's ids the
            // user's data privilege is checked against. A null parameter value throws here and is
            // reported through messageHolder like any other failure.
            if (dataPrivilegeField.equals("VENDER")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", venderId,
                        messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (dataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", rcvWarehId,
                        messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                // Both the vender and the receiving warehouse must pass. The message left in
                // messageHolder comes from whichever check failed.
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", venderId,
                        messageHolder)
                        || !sysUserPaHome.validate(null,
                                "VENDEE_COMPLIMENTARY_NOTE_ADD", rcvWarehId,
                                messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", venderId,
                        messageHolder)
                        && !sysUserPaHome.validate(null,
                                "VENDEE_COMPLIMENTARY_NOTE_ADD", rcvWarehId,
                                messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            SysRefNumberHome sysRefNumberHome = (SysRefNumberHome) WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
            String cpeNum = "";
            // With document-unique numbering switched on, the CPE reuses the CPN number. Otherwise
            // a fresh number is fetched from the CPE_NUM sequence for the vendee unit.
            if (BoolStr.getBoolean(sysParameterHome
                    .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                cpeNum = cpnNum;
            } else {
                cpeNum = (String) sysRefNumberHome.fetch("CPE_NUM", vendeeId, 1);
            }
            // The key of the new CPE is {UNIT_ID, CPE_NUM}, the same pair shape that getPeerKey
            // and getKeyByInnerId use. It is set before the insert, so on failure the holder may
            // still carry a key even though false is returned and the work is rolled back.
            refKeyHolder.value = new Object[] { vendeeId, cpeNum };
            ps.prepare("INSERT INTO CPE (UNIT_ID, CPE_NUM, CPN_NUM, CPE_TYPE, SUSPENDED) VALUES (:UNIT_ID, :CPE_NUM, :CPN_NUM, :CPE_TYPE, :SUSPENDED)");
            ps.setBigDecimal("UNIT_ID", vendeeId);
            ps.setString("CPE_NUM", cpeNum);
            ps.setString("CPN_NUM", cpnNum);
            ps.setString("CPE_TYPE", cpeType);
            ps.setString("SUSPENDED", "F");
            ps.executeUpdate();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    public String getPeerType() throws RemoteException {
        return "CPR";
    }

    /**
     * key must be Object[]{UNIT_ID, CPE_NUM}. The method maps it to the source CPN, then asks the
     * vender side for the key of that inner id. Any failure, including an unknown key, yields
     * null.
     */
    public Object getPeerKey(Object key) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare("SELECT CPN_NUM FROM CPE WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM");
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.setString("CPE_NUM", cpeNum);
            ResultSet rs = ps.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();
            VenderComplimentaryNoteHome venderComplimentaryNoteHome = (VenderComplimentaryNoteHome) WaiterFactory
                    .getWaiter(VenderComplimentaryNoteHome.class);
            return venderComplimentaryNoteHome.getKeyByInnerId(cpnNum);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up the CPE generated from a CPN number. If no CPE exists yet, it returns null rather
     * than an empty key.
     */
    public Object getKeyByInnerId(Object innerId) throws RemoteException {
        try {
            String cpnNum = (String) innerId;
            Object[] key = null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("SELECT UNIT_ID,CPE_NUM FROM CPE WHERE CPN_NUM = :CPN_NUM");
            ns.setString("CPN_NUM", cpnNum);
            ResultSet rs = ns.executeQuery();
            if (rs.next()) {
                BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
                String cpeNum = rs.getString("CPE_NUM");
                key = new Object[] { unitId, cpeNum };
            }
            rs.close();
            ns.close();
            return key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The parameter holds a CPN number. The CPE is checked only when the note's progress is "RK".
     * If CPE_AUTO_CHK is set, the check runs at once; otherwise a message is broadcast from vendee
     * to vender so the check can be done by hand. Any other progress returns true and does
     * nothing.
     */
    public boolean venderChecked(Object cpnNum,
            VariantHolder<String> messageHolder) {
        try {
            String cpeNum = (String) cpnNum;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps
                    .prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.VENDER_ID, A.CPE_AUTO_CHK, A.PROGRESS FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpeNum);
            ResultSet rs = ps.executeQuery();
            rs.next();
            boolean cpeAutoChk = BoolStr.getBoolean(rs.getString("CPE_AUTO_CHK"));
            String progress = rs.getString("PROGRESS");
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String refNum = rs.getString("CPE_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            rs.close();
            // The key pair {UNIT_ID, CPE_NUM} is the same shape the CPE check and uncheck calls
            // expect.
            Object refKey = new Object[] { vendeeId, refNum };
            if (progress.equals("RK")) {
                if (cpeAutoChk) {
                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome = (VendeeComplimentaryNoteHome) WaiterFactory
                            .getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.check(refKey, null,
                            messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                } else {
                    SysMessageHome sysMessageHome = (SysMessageHome) WaiterFactory
                            .getWaiter(SysMessageHome.class);
                    sysMessageHome.broadcast(
                            "VENDEE_COMPLIMENTARY_NOTE_VENDER_CHECKED",
                            vendeeId, venderId, new Object[] { refNum },
                            "UNIT_ID=" + vendeeId + ";CPE_NUM=" + refNum);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * The mirror of venderChecked: a CPE is unchecked automatically only when auto-check is set
     * and progress is "EK". No message is sent in the manual case. Failures are reported but do
     * not mark a rollback.
     */
    public boolean venderUnchecked(Object cpnNum,
            VariantHolder<String> messageHolder) {
        try {
            String cpeNum = (String) cpnNum;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps
                    .prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.CPE_AUTO_CHK, A.PROGRESS FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpeNum);
            ResultSet rs = ps.executeQuery();
            rs.next();
            boolean cpeAutoChk = BoolStr.getBoolean(rs.getString("CPE_AUTO_CHK"));
            String progress = rs.getString("PROGRESS");
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String refNum = rs.getString("CPE_NUM");
            Object refKey = new Object[] { vendeeId, refNum };
            if (cpeAutoChk) {
                if (progress.equals("EK")) {
                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome = (VendeeComplimentaryNoteHome) WaiterFactory
                            .getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.uncheck(refKey, null,
                            messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * bxiParams must be RecordSet[]{params, bxiList}. The boxed list is used when BXI is enabled
     * on the note; otherwise the plain item list is used. Pending stock moves from "EP" to "IT"
     * for the CPE, and then a receiving task is registered.
     */
    public boolean venderDelivered(Object cpnNum, Object bxiParams,
            VariantHolder<String> messageHolder) {
        try {
            String cpeNum = (String) cpnNum;
            RecordSet params = ((RecordSet[]) bxiParams)[0];
            RecordSet bxiList = ((RecordSet[]) bxiParams)[1];
            ResultSet rs;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.VENDEE_ID, A.BXI_ENABLED, A.RCV_WAREH_ID FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                    + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpeNum);
            rs = ps.executeQuery();
            rs.next();
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String refNum = rs.getString("CPE_NUM");
            BigDecimal custId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            // A note without a receiving warehouse books stock against the vendee id instead.
            if (warehId == null)
                warehId = custId;
            final boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory
                    .getWaiter(AssortedStockHome.class);
            StockHome stockHome = (StockHome) WaiterFactory
                    .getWaiter(StockHome.class);
            // Deregister
            if (bxiEnabled) {
                if (!assortedStockHome.deregisterPending(warehId, "EP", "CPE",
                        vendeeId, refNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                if (!assortedStockHome.registerPending(warehId, "IT", "CPE",
                        vendeeId, refNum, bxiList, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!stockHome.deregisterPending(warehId, "EP", "CPE",
                        vendeeId, refNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                if (!stockHome.registerPending(warehId, "IT", "CPE", vendeeId,
                        refNum, params, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            registerReceivingTask(new Object[] { vendeeId, refNum }, (Boolean) null);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses venderDelivered: it re-registers "EP" pending, drops "IT" pending, then drops the
     * receiving task. The quantities are rebuilt from the CPN's own box or detail rows, because
     * the caller supplies no list.
     */
    public boolean venderReverseDelivered(Object cpnNum, Object extra,
            VariantHolder<String> messageHolder) {
        try {
            String cpnNumStr = (String) cpnNum;
            NamedStatement ps;
            ResultSet rs;
            ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.VENDEE_ID, A.BXI_ENABLED, A.RCV_WAREH_ID FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                    + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpnNumStr);
            rs = ps.executeQuery();
            rs.next();
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String cpeNumStr = rs.getString("CPE_NUM");
            BigDecimal custId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            if (warehId == null)
                warehId = custId;
            final boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory
                    .getWaiter(AssortedStockHome.class);
            StockHome stockHome = (StockHome) WaiterFactory
                    .getWaiter(StockHome.class);
            if (bxiEnabled) {
                RecordSet params = new RecordSet();
                // A.BOX is aliased to QTY, so for boxed notes the pending quantity is counted in
                // boxes, alongside the per-box UNIT_QTY.
                ps
                        .prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM CPN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.CPN_NUM = :CPN_NUM");
                ps.setString("CPN_NUM", cpnNumStr);
                RecordSetHelper.loadFromResultSet(ps.executeQuery(), params);
                if (!assortedStockHome.registerPending(warehId, "EP", "CPE",
                        vendeeId, cpeNumStr, params, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                // Deregister
                if (!assortedStockHome.deregisterPending(warehId, "IT", "CPE",
                        vendeeId, cpeNumStr, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                RecordSet params = new RecordSet();
                ps
                        .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.CPN_NUM = :CPN_NUM");
                ps.setString("CPN_NUM", cpnNumStr);
                RecordSetHelper.loadFromResultSet(ps.executeQuery(), params);
                if (!stockHome.registerPending(warehId, "EP", "CPE", vendeeId,
                        cpeNumStr, params, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                // Deregister
                if (!stockHome.deregisterPending(warehId, "IT", "CPE",
                        vendeeId, cpeNumStr, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            deregisterReceivingTask(new Object[] { vendeeId, cpeNumStr });
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean enquireTodo(Object paramKey, String todoId, BigDecimal[] ids,
            VariantHolder<Integer> countHolder, VariantHolder<String> filterHolder, VariantHolder<String> variantHolder) {
        try {
            BigDecimal vendeeId = (BigDecimal) ((Object[]) paramKey)[1];
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ConditionTree filter = new ConditionTree();
            ConditionJointNode root = new ConditionJointNode("AND");
            filter.setRoot(root);
            if (todoId.endsWith("TO_CONFIRM")) {
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
                        22, "=");
                leaf.setString("PG");
                filter.addChildLast(filter.getRoot(), leaf);
            } else if (todoId.endsWith("TO_CHECK")) {
                ConditionJointNode node = new ConditionJointNode("OR");
                filter.addChildLast(filter.getRoot(), node);
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
                        22, "=");
                leaf.setString("CN");
                filter.addChildLast(node, leaf);
                leaf = new ConditionLeafNode("PROGRESS", 22, "=");
                leaf.setString("RK");
                filter.addChildLast(node, leaf);
            } else {
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
                        22, "ISN");
                filter.addChildLast(filter.getRoot(), leaf);
            }
            ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED",
                    22, "=");
            leaf.setString("F");
            filter.addChildLast(filter.getRoot(), leaf);
            leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
            leaf.setString("F");
            filter.addChildLast(filter.getRoot(), leaf);
            // A null or empty ids array applies no vender restriction. Otherwise the vender must
            // equal any one of the listed ids.
            if (ids != null && ids.length > 0) {
                ConditionJointNode node = new ConditionJointNode("OR");
                filter.addChildLast(filter.getRoot(), node);
                ConditionLeafNode idNode;
                for (int i = 0; i < ids.length; i++) {
                    idNode = new ConditionLeafNode("VENDER_ID", 1,
                            "=");
                    idNode.setNumber(ids[i]);
                    filter.addChildLast(node, idNode);
                }
            }
            HashMap<String, ConditionTree> params = new HashMap<String, ConditionTree>();
            params.put("filter", filter);
            ProvideHelper
                    .composeSql(
                            ps,
                            "SELECT COUNT(*) AS CNT FROM CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)",
                            "A.UNIT_ID = :UNIT_ID", "", "", "", params, null);
            ps.setBigDecimal("UNIT_ID", vendeeId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                countHolder.value = rs.getInt("CNT");
            } else {
                countHolder.value = 0;
            }
            ps.close();
            filterHolder.value = new String(filter.marshal());
            return true;
        } catch (Exception e) {
            // Errors are swallowed here, leaving messageHolder and the other holders untouched.
            return false;
        }
    }

}
