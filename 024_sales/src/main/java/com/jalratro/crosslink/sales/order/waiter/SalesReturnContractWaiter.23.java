package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;

public class SalesReturnContractWaiter
    implements SalesReturnContractHome
{

    public boolean restartReceive(Object record, VariantHolder<Object> result, VariantHolder<String> msg)
        throws RemoteException
    {
        try
        {
            BigDecimal unitId = (BigDecimal)((Object[])record)[0];
            String srcNum = (String)((Object[])record)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The no-op update matches only a non-suspended SRC row and takes its row lock, so a
            // missing or suspended document fails here before any other work starts.
            stmt.prepare("UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SRC_NUM", srcNum);
            stmt.setString("SUSPENDED", "F");
            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"), new Object[] {
                    DataModel.getDefault().getCaption("SRC"), srcNum
                }));
            stmt.prepare("SELECT A.RTC_NUM, B.VENDER_ID, B.VENDEE_ID, B.VDE_INVD, B.VDR_WAREH_ID, B.TRAN_UNIT_ID, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.BXI_ENABLED, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, $IIF$(B.ACC_VAL IS NULL, 0, B.ACC_VAL) AS ACC_VAL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SRC_NUM", srcNum);
            ResultSet rs = stmt.executeQuery();
            // The first update already proved the SRC row exists, so the join is assumed to return
            // one row and next() is not checked.
            rs.next();
            String rtcNum = rs.getString("RTC_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal vdrWarehId = rs.getBigDecimal("VDR_WAREH_ID");
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean accEnabled = BoolStr.getBoolean(rs.getString("ACC_ENABLED"));
            // Stock is booked against the vendor warehouse if one is set, otherwise against the
            // vendor itself.
            BigDecimal stkUnitId = vdrWarehId == null ? venderId : vdrWarehId;
            String execRtcNum = rs.getString("EXEC_RTC_NUM");
            boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
            BigDecimal vdrFscalUnitId = rs.getBigDecimal("VDR_FSCL_UNIT_ID");
            BigDecimal vdeFscalUnitId = rs.getBigDecimal("VDE_FSCL_UNIT_ID");
            BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
            boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
            boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
            String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
            String rtnAccSite = rs.getString("RTN_ACC_SITE");
            BigDecimal accVal = rs.getBigDecimal("ACC_VAL");
            rs.close();
            SysParameterHome sysParam = (SysParameterHome)WaiterFactory.getWaiter(com.jalratro.workbench.config.homeintf.SysParameterHome.class);
            String prcDpf = sysParam.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class);
            // The PURCHASE_DATA_PRIVILEGE_FIELD parameter decides which unit the user needs the
            // reuse privilege on. For an unrecognised value, a pass on either the vendee or the
            // warehouse is enough.
            if(prcDpf.equals("VENDEE"))
            {
                if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vendeeId, msg))
                    throw new Exception((String)msg.value);
            } else
            if(prcDpf.equals("WAREHOUSE"))
            {
                if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vdrWarehId, msg))
                    throw new Exception((String)msg.value);
            } else
            if(prcDpf.equals("VENDEE AND WAREHOUSE"))
            {
                if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vendeeId, msg) || !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vdrWarehId, msg))
                    throw new Exception((String)msg.value);
            } else
            if(!sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vendeeId, msg) && !sysUserPaHome.validate(null, "SALES_RETURN_CONTRACT_REUSE", vdrWarehId, msg))
                throw new Exception((String)msg.value);
            // Only a contract that is effective, not cancelled and still at progress RD can be
            // moved back; zero updated rows means it has already moved on or was voided, and the
            // restart is refused.
            stmt.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE");
            stmt.setString("RTC_NUM", rtcNum);
            if(vdeInvd)
                stmt.setString("NEW_PROGRESS", "DD");
            else
                stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("PROGRESS", "RD");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", "T");
            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RESTART_RECEIVE"), new Object[] {
                    DataModel.getDefault().getCaption("SRC"), srcNum
                }));
            // For an intermediate contract, the executing contract must already be at the progress
            // expected for this restart (CK when the vendee is invoiced, DD otherwise); if it
            // isn't, the restart is rejected.
            if((isSrItmd || isPrItmd) && execRtcNum != null)
            {
                stmt.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS");
                stmt.setString("RTC_NUM", execRtcNum);
                stmt.setString("PROGRESS", vdeInvd ? "CK" : "DD");
                ResultSet rs2 = stmt.executeQuery();
                if(!rs2.next())
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_COMPLETE_RECEIVE"), new Object[] {
                        DataModel.getDefault().getCaption("SRC"), srcNum
                    }));
                rs2.close();
            }
            SalesReturnContractHome thisHome = (SalesReturnContractHome)WaiterFactory.getWaiter(com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome.class);
            boolean simpleSrc = !isPrItmd && !isSrItmd;
            if(simpleSrc)
            {
                // The peer event is deregistered only for a plain contract flagged PRC_GEN = T,
                // MULTI_IMPL = F and EFFECTIVE = T.
                stmt.prepare("SELECT A.RTC_NUM FROM SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM) WHERE A.UNIT_ID = :UNIT_ID  AND A.SRC_NUM = :SRC_NUM AND B.PRC_GEN = :PRC_GEN AND B.MULTI_IMPL = :MULTI_IMPL AND B.EFFECTIVE = :EFFECTIVE ");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SRC_NUM", srcNum);
                stmt.setString("PRC_GEN", "T");
                stmt.setString("MULTI_IMPL", "F");
                stmt.setString("EFFECTIVE", "T");
                ResultSet rs2 = stmt.executeQuery();
                if(rs2.next())
                {
                    TdfEventHome tdfEventHome = (TdfEventHome)WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome.class);
                    if(!tdfEventHome.deregister(new Object[] {
(BigDecimal)((Object[])getPeerKey(record))[0], getPeerType(), (String)((Object[])getPeerKey(record))[1], unitId, "SRC", srcNum
}, msg))
                        throw new Exception((String)msg.value);
                }
                rs2.close();
            }
            // The money step runs in three cases: an intermediate contract when the controller
            // parameter is I; a plain contract linked to an intermediate one when it is E; or a
            // plain contract with no intermediate link.
            if((isSrItmd || isPrItmd) && sysParam.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I") || !isSrItmd && !isPrItmd && itmdRtcNum != null && sysParam.getValue("INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E") || !isSrItmd && !isPrItmd && itmdRtcNum == null)
            {
                Date curDate = ((SysInformationHome)WaiterFactory.getWaiter(com.jalratro.workbench.homeintf.SysInformationHome.class)).date();
                String tpmcm = sysParam.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
                // With transit money control set to T and a transit unit present, the transit unit
                // takes the money; otherwise the vendee fiscal unit does.
                BigDecimal psMoneyFscalUnitId = tranUnitId != null && tpmcm.equals("T") ? tranUnitId : vdeFscalUnitId;
                // Nothing is booked when both sides share one fiscal unit. vdrFscalUnitId is
                // compared without a null check, so it must be set whenever the other unit is.
                if(psMoneyFscalUnitId != null && vdrFscalUnitId.compareTo(psMoneyFscalUnitId) != 0)
                    if(accEnabled && rtnAccSite.equals("CK"))
                    {
                        BigDecimal vdrAccUnitId = getCurrentAccountId(vdrFscalUnitId, psMoneyFscalUnitId);
                        if(vdrAccUnitId != null)
                        {
                            CurrentAccountBookerHome accountBookerHome = (CurrentAccountBookerHome)WaiterFactory.getWaiter(com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome.class);
                            String accVchType = "RV";
                            String accNarr = null;
                            if(accVal == null)
                                accVal = BigDecimal.ZERO;
                            // A zero value posts no voucher; a null value was already treated as
                            // zero above.
                            if(accVal.compareTo(BigDecimal.ZERO) != 0 && !accountBookerHome.accredit(vdrFscalUnitId, vdrAccUnitId, curDate, "SRC", unitId, srcNum, accVchType, accNarr, BigDecimal.ZERO, accVal, "", msg))
                                throw new Exception((String)msg.value);
                        }
                    }
            }
            // An intermediate contract does not touch stock itself; it restarts receiving on its
            // intermediate contract through the home interface, and that call does its own stock
            // and supply registration.
            if(!simpleSrc)
            {
                if(itmdRtcNum != null)
                    if(!thisHome.restartReceive(thisHome.getKeyByInnerId(itmdRtcNum), null, msg))
                        throw new Exception((String)msg.value);
            } else
            {
                RecordSet stkData = new RecordSet();
                if(bxiEnabled)
                {
                    // Box mode registers box quantities (BOX read as QTY) through the
                    // assorted-stock and box supply services; otherwise the detail lines go
                    // through plain stock and supply.
                    stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM RTC_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.RTC_NUM = :RTC_NUM");
                    stmt.setString("RTC_NUM", rtcNum);
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), stkData);
                    AssortedStockHome assortedStockHome = (AssortedStockHome)WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome.class);
                    // Both registrations use pending type EP for this SRC and pass the same rows,
                    // so stock and supply stay in step.
                    if(!assortedStockHome.registerPending(stkUnitId, "EP", "SRC", unitId, srcNum, stkData, false, msg))
                        throw new Exception((String)msg.value);
                    SupplyBxiHome supplyBxiHome = (SupplyBxiHome)WaiterFactory.getWaiter(com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome.class);
                    if(!supplyBxiHome.register(unitId, "SRC", srcNum, stkData, msg))
                        throw new Exception((String)msg.value);
                } else
                {
                    stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((RTC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.RTC_NUM = :RTC_NUM ");
                    stmt.setString("RTC_NUM", rtcNum);
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), stkData);
                    StockHome stockHome = (StockHome)WaiterFactory.getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.StockHome.class);
                    if(!stockHome.registerPending(stkUnitId, "EP", "SRC", unitId, srcNum, stkData, false, msg))
                        throw new Exception((String)msg.value);
                    SupplyHome supplyHome = (SupplyHome)WaiterFactory.getWaiter(com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome.class);
                    if(!supplyHome.register(unitId, "SRC", srcNum, stkData, msg))
                        throw new Exception((String)msg.value);
                }
            }
            // The receiving task is registered again only for a plain contract, after stock has
            // been registered.
            if(simpleSrc)
                registerReceivingTask(record, Boolean.valueOf(false));
            // A null result holder asks for a status only, as the nested intermediate call does;
            // otherwise the refreshed record is loaded.
            return result == null ? true : thisHome.get(record, result, msg);
        }
        catch(Exception e)
        {
            // Every failure is written into msg and the transaction is marked for rollback, so
            // earlier updates in this call are undone and the method returns false.
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }
        return false;
    }
}
