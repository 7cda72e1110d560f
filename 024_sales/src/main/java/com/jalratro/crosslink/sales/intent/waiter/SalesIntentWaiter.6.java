package com.jalratro.crosslink.sales.intent.waiter;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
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
import java.util.ResourceBundle;

public class SalesIntentWaiter implements SalesIntentHome {
    private final static ResourceBundle B = ResourceBundle.getBundle(SalesIntentWaiter.class.getPackage().getName() + ".Res");

    /**
     * Deletes a sales intent data unit.
     * 
     * @param key
     *            A 2 elements Object array. The first element is UNIT_ID, a
     *            BigDecimal instance. The second one is SLI_NUM, a String
     *            instance.
     * 
     * @return True if success.
     * 
     * @throws RemoteException
     */
    public boolean remove(Object key, VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) (Object[]) key)[0];
            String sliNum = (String) ((Object[]) (Object[]) key)[1];
            // Make sure the record shall not be suspended.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The no-op UPDATE both locks the SLI row for the rest of the transaction and proves
            // it exists and is not suspended; exactly one affected row is required, so a missing
            // or suspended record aborts the delete.
            ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SLI_NUM", sliNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("SLI"), sliNum));
            }
            // Check whether SLI document can be deleted.
            // 1. Progress shall be PG or CN.
            ns.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_AUTO_GEN, B.PUI_GEN, B.ST_PSI_NUM " + "FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SLI_NUM", sliNum);
            ResultSet rs = ns.executeQuery();
            // The result of next() is ignored; the row was proven to exist by the lock above, but
            // an SLI whose PSI_NUM has no PSI row would fail on the getters below.
            rs.next();
            String psiNum = rs.getString("PSI_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puiAutoGen = BoolStr.getBoolean(rs.getString("PUI_AUTO_GEN"));
            boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
            String stPsiNum = rs.getString("ST_PSI_NUM");
            rs.close();
            // 1.5 Check permission.
            SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String fieldToCheckUserPrivilige = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome uph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            if (fieldToCheckUserPrivilige.equals("VENDEE")) {
                if (!uph.validate(null, "SALES_INTENT_DELETE", vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (fieldToCheckUserPrivilige.equals("WAREHOUSE")) {
                if (!uph.validate(null, "SALES_INTENT_DELETE", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (fieldToCheckUserPrivilige.equals("VENDEE AND WAREHOUSE")) {
                // Both the vendee and the delivery warehouse must pass here; the ||
                // short-circuits, so the warehouse is not checked once the vendee fails.
                if (!uph.validate(null, "SALES_INTENT_DELETE", vendeeId, messageHolder) || !uph.validate(null, "SALES_INTENT_DELETE", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                // With no recognised privilege setting, either the vendee or the delivery
                // warehouse is enough to pass; the message holder then carries whatever the last
                // failing validate call wrote.
                if (!uph.validate(null, "SALES_INTENT_DELETE", vendeeId, messageHolder) && !uph.validate(null, "SALES_INTENT_DELETE", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            // 2. Update PSI.
            ns.prepare("UPDATE PSI SET SLI_GEN = :NEW_SLI_GEN WHERE PSI_NUM = :PSI_NUM AND (PROGRESS = :PROG1 OR PROGRESS = :PROG2) AND CANCELLED = :CANCELLED");
            ns.setString("PSI_NUM", psiNum);
            ns.setString("PROG1", "PG");
            ns.setString("PROG2", "CN");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SLI_GEN", "F");
            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("SLI"), sliNum));
            }
            // Remove SLI document.
            ResolveHelper r = new ResolveHelper();
            r.db = TxUnit.getConnection();
            r.table = "SLI";
            r.removeByKey(key);
            // Remove PSI document.
            if (puiAutoGen && puiGen) {
                ns.prepare("DELETE FROM PUI WHERE PSI_NUM = :PSI_NUM");
                ns.setString("PSI_NUM", psiNum);
                ns.executeUpdate();
                puiGen = false;
            }
            // When a PUI exists that was not generated automatically, the PSI and its details are
            // kept; only the SLI row goes. Details are deleted before their header.
            if (!puiGen) {
                ns.prepare("DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM");
                ns.setString("PSI_NUM", psiNum);
                ns.executeUpdate();
                ns.prepare("DELETE FROM PSI WHERE PSI_NUM = :PSI_NUM");
                ns.setString("PSI_NUM", psiNum);
                ns.executeUpdate();
            }
            // Detach candidate from PI.
            if (stPsiNum != null) {
                PurchaseIntentHome pih = (PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class);
                if (!pih.detach(pih.getKeyByInnerId(stPsiNum), messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            // Write audit log.
            Object[] paras = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum };
            SysAuditHome sah = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(null, "SALES_INTENT_DELETE", paras);
            ns.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Confirms a sales intent data unit.
     * 
     * @param key
     *            A 2 elements Object array. The first element is UNIT_ID
     *            BigDecimal; the second one is SLI_NUM.
     * @param resultHolder
     *            The holder to hold a Variant object which is the extracted
     *            document.
     * 
     * @return True if success.
     * 
     * @throws RemoteException
     */
    public boolean confirm(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) (Object[]) key)[0];
            String sliNum = (String) ((Object[]) (Object[]) key)[1];
            // Make sure the record shall not be suspended.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SLI_NUM", sliNum);
            ns.setString("SUSPENDED", "F");
            // Unlike remove, any non-zero count passes here; the update still serves as the row
            // lock and the suspension check.
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("SLI"), sliNum));
            }
            // Check and update PSI document.
            // 1. Progress shall be PG.
            ns.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.BXI_ENABLED, B.VDE_INVD, B.PUI_GEN, B.PUI_AUTO_GEN, B.VENDER_ID, B.TRAN_UNIT_ID " + "FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SLI_NUM", sliNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String psiNum = rs.getString("PSI_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
            boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
            boolean puiAutoGen = BoolStr.getBoolean(rs.getString("PUI_AUTO_GEN"));
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
            rs.close();
            // A transfer unit, when given, must differ from both the vender and the vendee.
            if (tranUnitId != null && (tranUnitId.equals(venderId) || tranUnitId.equals(vendeeId))) {
                throw new Exception(B.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
            }
            // 1.5 Check permission.
            SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String fieldToCheckUserPrivilige = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome uph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            if (fieldToCheckUserPrivilige.equals("VENDEE")) {
                if (!uph.validate(null, "SALES_INTENT_CONFIRM", vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (fieldToCheckUserPrivilige.equals("WAREHOUSE")) {
                if (!uph.validate(null, "SALES_INTENT_CONFIRM", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (fieldToCheckUserPrivilige.equals("VENDEE AND WAREHOUSE")) {
                if (!uph.validate(null, "SALES_INTENT_CONFIRM", vendeeId, messageHolder) || !uph.validate(null, "SALES_INTENT_CONFIRM", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!uph.validate(null, "SALES_INTENT_CONFIRM", vendeeId, messageHolder) && !uph.validate(null, "SALES_INTENT_CONFIRM", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            // 1.6 Check product document edition restriction.
            String docGlobalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");
            PatternedCodeTable patternedCodeTable = new PatternedCodeTable(sph.getValue("DOC_GLOBAL_EDITION_ENABLED"));
            boolean global_edition_enabled = BoolStr.getBoolean(patternedCodeTable.get(new String[] { "SLI" }, null));
            // An empty PRODUCT_GLOBAL_EDITION turns this check off. Otherwise, unless SLI is
            // enabled for the global edition, confirming fails as soon as one detail line uses a
            // product of that edition.
            if (docGlobalEdition.length() > 0 && !global_edition_enabled) {
                ns.prepare("SELECT COUNT(*) AS CNT FROM PSI_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" + " WHERE A.PSI_NUM = :PSI_NUM AND B.EDITION = :EDITION");
                ns.setString("PSI_NUM", psiNum);
                ns.setString("EDITION", docGlobalEdition);
                ResultSet rs1 = ns.executeQuery();
                if (rs1.next() && rs1.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"), DataModel.getDefault().getCaption("SLI"), sliNum));
                }
            }
            // 1.7 Check if clear zero detail line options.
            PatternedCodeTable clearZeroLinePatternedCodeTable = new PatternedCodeTable(sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
            boolean clear_zero_line = BoolStr.getBoolean(clearZeroLinePatternedCodeTable.get(new String[] { "SLI" }, null));
            PatternedCodeTable emptyDetailCheckPatternedCodeTable = new PatternedCodeTable(sph.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
            boolean is_empty_detail_check = BoolStr.getBoolean(emptyDetailCheckPatternedCodeTable.get(new String[] { "SLI" }, null));
            // Zero-quantity lines and zero-box box lines are removed before the empty-document
            // check, so a document holding only zero lines counts as empty when both options are
            // on.
            if (clear_zero_line) {
                ns.prepare("DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM AND QTY = 0");
                ns.setString("PSI_NUM", psiNum);
                ns.executeUpdate();
                ns.prepare("DELETE FROM PSI_BXI WHERE PSI_NUM = :PSI_NUM AND BOX = 0");
                ns.setString("PSI_NUM", psiNum);
                ns.executeUpdate();
            }
            if (is_empty_detail_check) {
                // Check if there is a single detail line.
                ns.prepare("SELECT COUNT(*) AS CNT FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM");
                ns.setString("PSI_NUM", psiNum);
                ResultSet rs2 = ns.executeQuery();
                int cnt = 0;
                if (rs2.next()) {
                    cnt = rs2.getInt("CNT");
                }
                rs2.close();
                if (cnt <= 0) {
                    messageHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("SLI"), sliNum);
                    throw new Exception(messageHolder.value);
                }
            }
            // 2. Update PSI.
            ns.prepare("UPDATE PSI SET PROGRESS = :NEW_PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("PSI_NUM", psiNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("SLI"), sliNum));
            }
            // 3. Check box inventory (if needed).
            if (bxiEnabled) {
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(), "PSI_BXI", "PSI_DTL", new String[] { "PSI_NUM" }, new Object[] { psiNum }, new String[] { "BOX" }, new String[] { "QTY" });
            }
            // Make SLI to be related to PUI (if needed).
            if (vendeeId != null && vdeInvd && puiAutoGen && !puiGen) {
                boolean isPasskeyBeforeChange = uph.hasPasskey();
                try {
                    uph.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);
                    if (!((PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class)).confirmCandidate(psiNum, new VariantHolder<Object>(), messageHolder)) {
                        throw new IllogicException(messageHolder.value);
                    }
                } finally {
                    if (!isPasskeyBeforeChange) {
                        uph.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }
            // Write message.
            SysMessageHome smh = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
            smh.broadcast("SALES_INTENT_CONFIRMED", unitId, vendeeId, new Object[] { sliNum }, "UNIT_ID=" + unitId + ";SLI_NUM=" + sliNum);
            ns.close();
            // The document is re-read through the home interface only when a holder is given;
            // otherwise success is reported without loading it.
            return resultHolder == null ? true : ((SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class)).get(key, resultHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Redo a sales intent data unit.
     * 
     * @param key
     *            A 2 elements Object array. The first element is UNIT_ID
     *            BigDecimal; the second one is SLI_NUM.
     * @param resultHolder
     *            The holder to hold a Variant object which is the extracted
     *            document.
     * 
     * @return True if success.
     * 
     * @throws RemoteException
     */
    public boolean redo(Object key, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) (Object[]) key)[0];
            String sliNum = (String) ((Object[]) (Object[]) key)[1];
            // Make sure the record shall not be suspended.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE SLI SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SLI_NUM", sliNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("SLI"), sliNum));
            }
            // Check and update PSI document.
            // 1. Progress shall be CN.
            ns.prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.BXI_ENABLED, B.VDE_INVD, B.PUI_GEN, B.PUI_AUTO_GEN, C.PUI_NUM " + "FROM ((SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" + "LEFT OUTER JOIN PUI C ON (B.PSI_NUM = C.PSI_NUM))" + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SLI_NUM", sliNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String psiNum = rs.getString("PSI_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            // 1.5 Check permission.
            rs.close();
            SysParameterHome sph = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String fieldToCheckUserPrivilige = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome uph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            if (fieldToCheckUserPrivilige.equals("VENDEE")) {
                if (!uph.validate(null, "SALES_INTENT_REDO", vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (fieldToCheckUserPrivilige.equals("WAREHOUSE")) {
                if (!uph.validate(null, "SALES_INTENT_REDO", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (fieldToCheckUserPrivilige.equals("VENDEE AND WAREHOUSE")) {
                if (!uph.validate(null, "SALES_INTENT_REDO", vendeeId, messageHolder) || !uph.validate(null, "SALES_INTENT_REDO", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!uph.validate(null, "SALES_INTENT_REDO", vendeeId, messageHolder) && !uph.validate(null, "SALES_INTENT_REDO", delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            // 2. Update PSI.
            ns.prepare("UPDATE PSI SET PROGRESS = :NEW_PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("PSI_NUM", psiNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("SLI"), sliNum));
            }
            ns.close();
            return resultHolder == null ? true : ((SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class)).get(key, resultHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

}
