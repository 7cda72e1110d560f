package com.jalratro.crosslink.sales.order.waiter;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.order.homeintf.RtContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtqQuotaHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtvQuotaHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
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
import java.text.MessageFormat;
import java.util.Date;

/**
 * Server-side handler for sales return contracts (SRC). Each public method reports failure by
 * returning false, puts the message in the error holder and marks the transaction for rollback.
 * Earlier writes are therefore undone when any later step throws.
 */
public class SalesReturnContractWaiter implements SalesReturnContractHome {
    /**
     * Key is Object[]{unit id (BigDecimal), SRC number (String)}. Steps run in a fixed order:
     * clear the check stamp, check privileges, roll back the linked RTC, then release quotas,
     * stock, supply, accounts and linked contracts. resultRef may be null to skip reloading the
     * record.
     */
    public boolean uncheck(Object key, VariantHolder<Object> resultRef, VariantHolder<String> errorRef) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String srcNum = (String)((Object[])key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Only rows with SUSPENDED = "F" are cleared. A missing or suspended document updates
            // 0 rows and is rejected below.
            stmt.prepare("UPDATE SRC SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SRC_NUM", srcNum);
            stmt.setString("SUSPENDED", "F");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                    DataModel.getDefault().getCaption("SRC"), srcNum));

            stmt.prepare(
                "SELECT A.RTC_NUM, B.VENDER_ID, B.PROGRESS, B.VDR_WAREH_ID, B.MULTI_IMPL, B.RTNA_INVD, "
                + "B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.VENDEE_ID, C.PRC_NUM, B.VDE_INVD, "
                + "B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.PRC_GEN, B.IS_SR_ITMD, "
                + "B.IS_PR_ITMD, B.EXEC_RTC_NUM, B.ITMD_RTC_NUM, B.TRAN_UNIT_ID, B.END_RTC_NUM "
                + "FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))LEFT OUTER JOIN PRC C ON (B.RTC_NUM = C.RTC_NUM))"
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SRC_NUM", srcNum);

            ResultSet rs = stmt.executeQuery();

            // Assumes the SRC row and its RTC exist. With no row, the getters below throw and the
            // catch rolls back.
            rs.next();

            String rtcNum = rs.getString("RTC_NUM");
            boolean prcGen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            String progress = rs.getString("PROGRESS");
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
            boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
            boolean rtnaInvd = BoolStr.getBoolean(rs.getString("RTNA_INVD"));
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
            BigDecimal vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
            BigDecimal vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
            BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
            boolean sRItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
            boolean pRItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
            String execRtcNum = rs.getString("EXEC_RTC_NUM");
            String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
            String endRtcNum = rs.getString("END_RTC_NUM");

            rs.close();

            SysParameterHome sysParameterHome = (SysParameterHome)
                WaiterFactory.getWaiter(SysParameterHome.class);
            SysUserPaHome sysUserPaHome = (SysUserPaHome)
                WaiterFactory.getWaiter(SysUserPaHome.class);
            // Picks the data-privilege basis: vendee, warehouse, or both. Any other value falls to
            // the last branch.
            String fieldName = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            if (fieldName.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                      "SALES_RETURN_CONTRACT_UNCHECK", vendeeId, errorRef))
                    throw new Exception((String)errorRef.value);

            } else if (fieldName.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                      "SALES_RETURN_CONTRACT_UNCHECK", vdrWarehId, errorRef))
                    throw new Exception((String)errorRef.value);

            } else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
                // Both checks must pass. Short-circuit means errorRef holds the message of the
                // first check that failed.
                if (!sysUserPaHome.validate(null,
                      "SALES_RETURN_CONTRACT_UNCHECK", vendeeId, errorRef) ||
                    !sysUserPaHome.validate(null,
                      "SALES_RETURN_CONTRACT_UNCHECK", vdrWarehId, errorRef))
                    throw new Exception((String)errorRef.value);

            } else {
                // Any unlisted setting needs only one of the two checks to pass. It is rejected
                // only when both fail, so errorRef then holds the warehouse message.
                if (!sysUserPaHome.validate(null,
                      "SALES_RETURN_CONTRACT_UNCHECK", vendeeId, errorRef) &&
                    !sysUserPaHome.validate(null,
                      "SALES_RETURN_CONTRACT_UNCHECK", vdrWarehId, errorRef))
                    throw new Exception((String)errorRef.value);
            }

            String newProgress;

            // A contract at "CK" whose PRC was generated goes back to "EK". Every other case goes
            // back to "CN".
            if (progress.equals("CK") && prcGen)
                newProgress = "EK";
            else
                newProgress = "CN";

            // The update only succeeds while the RTC is at "RK" or "CK", is not cancelled, has no
            // delivery or receiving tasks in progress, and no detail has a nonzero delivered or
            // received quantity, with NULL counted as 0. Otherwise 0 rows change and uncheck is
            // refused.
            stmt.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE "
                + "WHERE RTC_NUM = :RTC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) "
                + "AND CANCELLED = :CANCELLED AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 "
                + "AND NOT EXISTS (SELECT 1 FROM RTC_DTL WHERE RTC_DTL.RTC_NUM = RTC.RTC_NUM "
                + "AND ($IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 "
                + "OR $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0))");
            stmt.setString("NEW_PROGRESS", newProgress);
            stmt.setString("EFFECTIVE", "F");
            stmt.setString("RTC_NUM", rtcNum);
            stmt.setString("PROG_1", "RK");
            stmt.setString("PROG_2", "CK");
            stmt.setString("CANCELLED", "F");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                    DataModel.getDefault().getCaption("SRC"), srcNum));

            // an intermediate contract can only be unchecked once its executive contract is back at "CN"
            if (sRItmd || pRItmd) {
                stmt.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
                stmt.setString("RTC_NUM", execRtcNum);
                rs = stmt.executeQuery();
                rs.next();

                if (!rs.getString("PROGRESS").equals("CN")) {
                    rs.close();

                    throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("SRC"), srcNum));
                }
            }

            // The regulation order is told about the uncheck only when it belongs to the vender
            // unit and the contract was at "CK". The same test guards deliveryUnitChecked in
            // vendeeChecked.
            if (srcDocType != null && srcDocUnitId != null &&
                srcDocUnitId.compareTo(venderId) == 0 &&
                srcDocType.equals("RGO") && progress.equals("CK")) {
                Object[] arrayOfObject1 = { srcDocUnitId, srcDocNum };

                RegulationOrderHome regOrderHome = (RegulationOrderHome)
                    WaiterFactory.getWaiter(RegulationOrderHome.class);
                if (!regOrderHome.deliveryUnitUnchecked(arrayOfObject1, errorRef))
                    throw new Exception((String)errorRef.value);
            }

            // Return quotas frozen for this SRC are released only for non-intermediate contracts
            // with RTNA_INVD set. RTN_CTRL "Q" and "V" pick the quota kind; any other value
            // releases nothing.
            if (!sRItmd && !pRItmd && rtnaInvd) {
                SalesAgreementHome agreementHome = (SalesAgreementHome)
                    WaiterFactory.getWaiter(SalesAgreementHome.class);
                VariantHolder agRef = new VariantHolder();

                // getByVender fills the holder's array. Slot 0 is pre-created and read below, and
                // its first record is assumed to exist.
                agRef.value = new RecordSet[4];
                ((RecordSet[])agRef.value)[0] = new RecordSet();

                if (!agreementHome.getByVender(vendeeId, agRef, errorRef))
                    throw new Exception((String)errorRef.value);

                String returnControl = ((RecordSet[])agRef.value)[0]
                    .getRecord(0).getField("RTN_CTRL").getString();

                if (returnControl.equals("Q")) {
                    SalesRtqQuotaHome rtqQuotaHome = (SalesRtqQuotaHome)
                        WaiterFactory.getWaiter(SalesRtqQuotaHome.class);
                    if (!rtqQuotaHome.defreeze(vendeeId, "SRC", unitId, srcNum, errorRef))
                        throw new Exception((String)errorRef.value);

                } else if (returnControl.equals("V")) {
                    SalesRtvQuotaHome rtvQuotaHome = (SalesRtvQuotaHome)
                        WaiterFactory.getWaiter(SalesRtvQuotaHome.class);
                    if (!rtvQuotaHome.defreeze(vendeeId, "SRC", unitId, srcNum, errorRef))
                        throw new Exception((String)errorRef.value);
                }
            }

            if (!sRItmd && !pRItmd) {
                if (bxiEnabled) {
                    AssortedStockHome assortedStockHome = (AssortedStockHome)
                        WaiterFactory.getWaiter(AssortedStockHome.class);

                    // Pending stock was registered against the vender warehouse. When no warehouse
                    // is set, the vender id is used instead, so deregistration must use the same
                    // fallback.
                    if (!assortedStockHome.deregisterPending(
                        vdrWarehId == null ? venderId : vdrWarehId, "EP", "SRC",
                        unitId, srcNum, errorRef))
                        throw new Exception((String)errorRef.value);

                    SupplyBxiHome supplyHome = (SupplyBxiHome)
                        WaiterFactory.getWaiter(SupplyBxiHome.class);
                    if (!supplyHome.deregister(unitId, "SRC", srcNum, errorRef))
                        throw new Exception((String)errorRef.value);

                } else {
                    StockHome stockHome = (StockHome)WaiterFactory.getWaiter(StockHome.class);

                    if (!stockHome.deregisterPending(
                        vdrWarehId == null ? venderId : vdrWarehId, "EP", "SRC",
                        unitId, srcNum, errorRef))
                        throw new Exception((String)errorRef.value);

                    SupplyHome supplyHome = (SupplyHome)WaiterFactory.getWaiter(SupplyHome.class);

                    if (!supplyHome.deregister(unitId, "SRC", srcNum, errorRef))
                        throw new Exception((String)errorRef.value);
                }
            }

            // Account entries are revoked in three cases: an intermediate contract when
            // INTERMEDIATE_PS_MONEY_CONTROLLER is "I"; an executive contract with an intermediate
            // one when the setting is "E"; and an executive contract with no intermediate one,
            // whatever the setting.
            if ((((sRItmd || pRItmd) && sysParameterHome
                .getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I")) ||
                (!(sRItmd || pRItmd) && itmdRtcNum != null && sysParameterHome
                .getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))) ||
                (!(sRItmd || pRItmd) && itmdRtcNum == null)) {

                String transitPsMoneyControlMode = sysParameterHome
                    .getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
                // With TRANSIT_PS_MONEY_CONTROL_MODE "T" and a transit unit present, the transit
                // unit is the counterparty. Otherwise the vendee fiscal unit is used.
                BigDecimal ctrlUnitId = (tranUnitId != null &&
                    transitPsMoneyControlMode.equals("T"))?
                        tranUnitId : vdeFscalUnitId;

                // Nothing is revoked when either fiscal unit is missing or both are the same unit.
                // For example, vender 5 and control unit 5 produce no revoke.
                if (vdrFscalUnitId != null && ctrlUnitId != null &&
                    vdrFscalUnitId.compareTo(ctrlUnitId) != 0) {

                    CurrentAccountBookerHome booker = (CurrentAccountBookerHome)
                        WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
                    Date currDate = ((SysInformationHome)
                        WaiterFactory.getWaiter(SysInformationHome.class)).date();

                    if (!booker.revoke(vdrFscalUnitId, Global.GLOBAL_ID, currDate,
                        "SRC", unitId, srcNum, "RV", null, "", errorRef))
                        throw new Exception((String)errorRef.value);
                }
            }

            // The receiving task is dropped only for non-intermediate contracts where the vendee
            // is not invoiced.
            if (!(sRItmd || pRItmd || vdeInvd))
                deregisterReceivingTask(key);

            if (prcGen) {
                // The passkey is granted for the cross-unit purchase-side call and revoked
                // afterwards only if the caller did not already hold it. The owner topic is
                // switched to the vendee for the call and then reset to unitId, even on failure.
                boolean saveHasPasskey = sysUserPaHome.hasPasskey();

                try {
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);
                    PurchaseReturnContractHome home = (PurchaseReturnContractHome)
                        WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
                    if (!home.venderUnchecked(rtcNum, errorRef))
                        throw new Exception((String)errorRef.value);
                } finally {
                    if (!saveHasPasskey)
                        sysUserPaHome.revokePasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }

            // Only an intermediate contract that was at "CK" has its executive contract removed.
            if ((sRItmd || pRItmd) && progress.equals("CK")) {
                RtContractHome contractHome = (RtContractHome)
                    WaiterFactory.getWaiter(RtContractHome.class);
                if (!contractHome.removeExecutiveContract(rtcNum, errorRef))
                    throw new Exception((String)errorRef.value);
            }

            String salesReturnContractAutoForward = sysParameterHome.getValue("SALES_RETURN_CONTRACT_AUTO_FORWARD");
            if (endRtcNum != null && endRtcNum.length() > 0 &&
                BoolStr.getBoolean(salesReturnContractAutoForward)) {

                // This update leaves the row unchanged. It returns 1 only when the end RTC exists
                // and is not cancelled, and it makes this transaction write to that row before the
                // end PRC is abolished.
                stmt.prepare(
                    "UPDATE RTC SET CANCELLED = CANCELLED WHERE RTC_NUM = :RTC_NUM AND CANCELLED = :CANCELLED ");
                stmt.setString("RTC_NUM", endRtcNum);
                stmt.setString("CANCELLED", "F");

                if (stmt.executeUpdate() == 1) {
                    // endPrcNum stays null when the end RTC has no PRC; abolish then receives a
                    // null number.
                    String endPrcNum = null;

                    stmt.prepare("SELECT A.PRC_NUM FROM PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.RTC_NUM = :RTC_NUM");
                    stmt.setString("RTC_NUM", endRtcNum);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        endPrcNum = rs.getString("PRC_NUM");
                    }
                    rs.close();

                    // The environment variable exposes this RTC to the nested abolish. The
                    // previous value is saved so nested or repeated calls see it restored
                    // afterwards.
                    String varName = "RT_AUTO_FORWARD_SAVEPOINT";
                    String oldVal = (String) WaiterFactory.getEnv(varName);
                    WaiterFactory.registerEnv("RT_AUTO_FORWARD_SAVEPOINT", rtcNum);

                    boolean saveHasPasskey = sysUserPaHome.hasPasskey();

                    try {
                        sysUserPaHome.grantPasskey();

                        PurchaseReturnContractHome home = (PurchaseReturnContractHome)
                            WaiterFactory.getWaiter(PurchaseReturnContractHome.class);
                        if (!home.abolish(new Object[] { unitId, endPrcNum }, null, errorRef))
                            throw new Exception((String)errorRef.value);
                    } finally {
                        // The previous value is restored, or the variable is removed if there was
                        // none, whether abolish succeeded or failed.
                        if (oldVal != null)
                            WaiterFactory.registerEnv(varName, oldVal);
                        else
                            WaiterFactory.deregisterEnv(varName);

                        if (!saveHasPasskey)
                            sysUserPaHome.revokePasskey();
                    }
                }
            }

            // Wedges and audit run only after every step has succeeded.
            WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".uncheck", key);
            ((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "SALES_RETURN_CONTRACT_UNCHECK",
                new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), srcNum});

            // With resultRef given, the result is the reloaded SRC. A failed reload makes the
            // method return false without a rollback here.
            return resultRef == null ? true :
                ((SalesReturnContractHome)WaiterFactory.getWaiter(
                    SalesReturnContractHome.class)).get(key, resultRef, errorRef);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorRef);
            TxUnit.setRollback();
        }

        return false;
    }

    /**
     * Key is the RTC number. resultRef doubles as the error holder. This method assumes exactly
     * one SRC is joined to the RTC.
     */
    public boolean vendeeChecked(Object key, VariantHolder<String> resultRef) {
        try {
            String rtcNum = (String)key;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                "SELECT B.UNIT_ID, B.SRC_NUM, A.VENDER_ID, A.VENDEE_ID, A.SRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, "
                + "A.SRC_DOC_TYPE, A.SRC_DOC_NUM, A.SRC_DOC_UNIT_ID, A.IS_SR_ITMD, A.IS_PR_ITMD "
                + "FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM))"
                + "WHERE A.RTC_NUM = :RTC_NUM");
            stmt.setString("RTC_NUM", rtcNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            boolean autoCheck = BoolStr.getBoolean(rs.getString("SRC_AUTO_CHK"));
            String progress = rs.getString("PROGRESS");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
            String srcNum = rs.getString("SRC_NUM");
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");

            rs.close();

            if (srcDocType != null && srcDocUnitId != null &&
                srcDocUnitId.compareTo(venderId) == 0 &&
                srcDocType.equals("RGO") && progress.equals("CK")) {
                Object[] arrayOfObject1 = { srcDocUnitId, srcDocNum };

                RegulationOrderHome regOrderHome = (RegulationOrderHome)
                    WaiterFactory.getWaiter(RegulationOrderHome.class);
                if (!regOrderHome.deliveryUnitChecked(arrayOfObject1, resultRef))
                    throw new Exception((String)resultRef.value);
            }

            Object[] objArray = { unitId, srcNum };

            // Only a contract left at "EK" moves on. With auto-check enabled the SRC is checked at
            // once; otherwise the vendee unit receives a message keyed by unit and SRC number.
            if (progress.equals("EK")) {
                if (autoCheck) {
                    SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome)
                        WaiterFactory.getWaiter(SalesReturnContractHome.class);

                    // A null result holder makes check skip reloading the record.
                    if (!salesReturnContractHome.check(objArray, null, resultRef))
                        throw new Exception((String)resultRef.value);
                } else {
                    SysMessageHome messageHome = (SysMessageHome)
                        WaiterFactory.getWaiter(SysMessageHome.class);

                    messageHome.broadcast("SALES_RETURN_CONTRACT_VENDEE_CHECKED",
                        unitId, vendeeId, new Object[] { srcNum },
                        "UNIT_ID=" + unitId + ";SRC_NUM=" + srcNum);
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, resultRef);
            TxUnit.setRollback();
        }

        return false;
    }

    /**
     * Links the SRC's RTC to an end RTC, given as value, and marks the SRC as forwarded. Both SRC
     * and end RTC rows must exist.
     */
    public boolean attach(Object key, Object value, VariantHolder<String> errorRef) {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String srcNum = (String)((Object[])key)[1];
            String endRtcNum = (String)value;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT RTC_NUM FROM SRC WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SRC_NUM", srcNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            String rtcNum = rs.getString("RTC_NUM");

            rs.close();

            // The end unit and warehouse are copied from the end RTC's vender side.
            stmt.prepare("SELECT VENDER_ID, VDR_WAREH_ID FROM RTC WHERE RTC_NUM = :RTC_NUM");
            stmt.setString("RTC_NUM", endRtcNum);

            ResultSet rs1 = stmt.executeQuery();

            rs1.next();

            BigDecimal vendorId = rs1.getBigDecimal("VENDER_ID");
            BigDecimal warehouseId = rs1.getBigDecimal("VDR_WAREH_ID");

            rs1.close();

            stmt.prepare("UPDATE RTC SET END_RTC_NUM = :END_RTC_NUM, END_UNIT_ID = :END_UNIT_ID, "
            + "END_WAREH_ID = :END_WAREH_ID WHERE RTC_NUM = :RTC_NUM");
            stmt.setString("END_RTC_NUM", endRtcNum);
            stmt.setBigDecimal("END_UNIT_ID", vendorId);
            stmt.setBigDecimal("END_WAREH_ID", warehouseId);
            stmt.setString("RTC_NUM", rtcNum);
            // The row count is not checked, so a missing RTC row is not reported here.
            stmt.executeUpdate();
            stmt.close();

            stmt.prepare("UPDATE SRC SET PR_FWDD = :PR_FWDD WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SRC_NUM", srcNum);
            stmt.setString("PR_FWDD", "T");
            stmt.executeUpdate();
            stmt.close();

            // Once forwarded, the receiving task for this SRC is no longer kept.
            deregisterReceivingTask(key);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorRef);
            TxUnit.setRollback();
        }

        return false;
    }
}
