package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.document.homeintf.SalesAgreementHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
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
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Server-side waiter for sales return contracts. Every database step runs on the connection of the
 * current TxUnit, so one failure rolls back all of them.
 */
public class SalesReturnContractWaiter implements SalesReturnContractHome {

    private static final java.util.ResourceBundle resourceBundle =
            java.util.ResourceBundle.getBundle(SalesReturnContractWaiter.class.
            getPackage().getName()+".Res");

    
    
    /**
     * Confirms one sales return document. ids must be an Object[] holding the unit id (BigDecimal)
     * at index 0 and SRC_NUM (String) at index 1. Any failure ends in a rollback and returns
     * false, with the text in message. When result is non-null, it is filled with the reloaded
     * document.
     */
    public boolean confirm(final java.lang.Object ids,
                           final VariantHolder<Object> result,
                           final VariantHolder<String> message) throws
            RemoteException {
        try {
            final java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ( (Object[])
                    ids)[
                    0]; //NONNLS
            final String SRC_NUM = (String)( (Object[]) ids)[1]; //NONNLS

            final NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            //update 为更新表头锁
            statement.prepare(
                    "UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " + //NONNLS
                    "SRC_NUM = :SRC_NUM AND SUSPENDED = :SUSPENDED"); //NONNLS
            statement.setBigDecimal("UNIT_ID", UNIT_ID); //NONNLS
            statement.setString("SRC_NUM", SRC_NUM); //NONNLS
            statement.setString("SUSPENDED", "F"); //NONNLS
            // Writing SUSPENDED to itself changes nothing, but it locks the header row for the
            // rest of the transaction. It matches no row if the document is missing or suspended,
            // and confirmation stops there.
            if (statement.executeUpdate() == 0) {
                // The same message key is used for a missing document and for a suspended one.
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                                        DataModel.
                                                                        getDefault().
                                                                        getCaption("SRC"), SRC_NUM));
            }
            //检查买方、卖方
            statement.prepare(
                    "SELECT B.VENDEE_ID, B.VDE_WAREH_ID, B.VENDER_ID, " + //NONNLS
                    "B.VDR_WAREH_ID, B.ACC_ENABLED, B.RTN_ACC_SITE, A.RTC_NUM, " + //NONNLS
                    "B.SRC_DOC_TYPE, B.SRC_DOC_NUM, B.SRC_DOC_UNIT_ID, B.PRC_AUTO_GEN, " + //NONNLS
                    "B.PRC_GEN, B.BXI_ENABLED, B.TTL_VAL, C.ACC_RATE, B.TRAN_UNIT_ID " + //NONNLS
                    "FROM ((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" + //NONNLS
                    "LEFT OUTER JOIN RTC_TYPE C ON (B.RTC_TYPE = C.RTC_TYPE))" + //NONNLS
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM"); //NONNLS
            statement.setBigDecimal("UNIT_ID", UNIT_ID); //NONNLS
            statement.setString("SRC_NUM", SRC_NUM); //NONNLS
            ResultSet Rs = statement.executeQuery();
            Rs.next();
            final String RTC_NUM = Rs.getString("RTC_NUM"); //NONNLS
            final boolean PRC_AUTO_GEN = BoolStr.getBoolean(Rs.getString(
                    "PRC_AUTO_GEN")); //NONNLS
            final boolean PRC_GEN = BoolStr.getBoolean(Rs.getString("PRC_GEN")); //NONNLS
            final boolean BXI_ENABLED = BoolStr.getBoolean(Rs.getString("BXI_ENABLED")); //NONNLS
            final java.math.BigDecimal VDR_WAREH_ID = Rs.getBigDecimal("VDR_WAREH_ID"); //NONNLS
            final java.math.BigDecimal VENDER_ID = Rs.getBigDecimal("VENDER_ID"); //NONNLS
            final java.math.BigDecimal VENDEE_ID = Rs.getBigDecimal("VENDEE_ID"); //NONNLS

            final String SRC_DOC_TYPE = Rs.getString("SRC_DOC_TYPE"); //NONNLS
            final String SRC_DOC_NUM = Rs.getString("SRC_DOC_NUM"); //NONNLS
            final java.math.BigDecimal SRC_DOC_UNIT_ID = Rs.getBigDecimal(
                    "SRC_DOC_UNIT_ID"); //NONNLS
            final boolean ACC_ENABLED = BoolStr.getBoolean(Rs.getString("ACC_ENABLED")); //NONNLS
            final String RTN_ACC_SITE = Rs.getString("RTN_ACC_SITE"); //NONNLS
            final BigDecimal TTL_VAL = Rs.getBigDecimal("TTL_VAL"); //NONNLS
            BigDecimal ACC_RATE = Rs.getBigDecimal("ACC_RATE"); //NONNLS
            final BigDecimal TRAN_UNIT_ID = Rs.getBigDecimal("TRAN_UNIT_ID");
            Rs.close();
            // When a transfer unit is set, it must differ from both the vender and the vendee. A
            // null TRAN_UNIT_ID skips this rule.
            if (TRAN_UNIT_ID != null && (TRAN_UNIT_ID.equals(VENDER_ID) || TRAN_UNIT_ID.equals(VENDEE_ID))) {
                throw new Exception(resourceBundle.getString("MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"));
            }
            final SysParameterHome sysParameter = (SysParameterHome)
                    WaiterFactory.getWaiter(
                            SysParameterHome.class);
            final SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
                    SysUserPaHome.
                    class);
            final String SALES_DATA_PRIVILEGE_FIELD = sysParameter.getValue(
                    "SALES_DATA_PRIVILEGE_FIELD"); //NONNLS
            if (SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE")) { //NONNLS
                if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                                        VENDEE_ID, message)) {
                    // On failure, validate leaves its reason in message, and that reason is raised
                    // as the error.
                    throw new Exception(message.value);
                }
            }
            else if (SALES_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) { //NONNLS
                if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                                        VDR_WAREH_ID, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (SALES_DATA_PRIVILEGE_FIELD.equals("VENDEE AND WAREHOUSE")) { //NONNLS
                // Both checks must pass. Because || short-circuits, a vendee failure skips the
                // warehouse check and leaves its message in place.
                if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                                        VENDEE_ID, message) ||
                    !sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                                        VDR_WAREH_ID, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                                         VENDEE_ID, message) &&
                     !sysUserPa.validate(null, "SALES_RETURN_CONTRACT_CONFIRM", //NONNLS
                                         VDR_WAREH_ID, message)) {
                throw new Exception(message.value);
            }
            // This only applies when the return came from a rejection slip. The slip's accepted
            // quantity per product must equal the quantity on this contract, and any row with a
            // nonzero difference blocks confirmation.
            if (SRC_DOC_TYPE != null && SRC_DOC_TYPE.equals("RCR")) { //NONNLS
                //检查拒收条数量是否不等于退货申请数量
                statement.prepare(
                        "SELECT * FROM (SELECT A.ACPT_QTY -$IIF$(B.QTY IS  NULL, 0, B.QTY) AS DIFF_QTY FROM RCR_DTL A " + //NONNLS
                        "LEFT OUTER JOIN RTC_DTL B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID " + //NONNLS
                        "AND A.RCR_NUM = :RCR_NUM AND  B.RTC_NUM = :RTC_NUM )A WHERE A.DIFF_QTY <> 0"); //NONNLS
                statement.setBigDecimal("UNIT_ID", SRC_DOC_UNIT_ID); //NONNLS
                statement.setString("RCR_NUM", SRC_DOC_NUM); //NONNLS
                statement.setString("RTC_NUM", RTC_NUM); //NONNLS
                final java.sql.ResultSet rsc = statement.executeQuery();
                if (rsc.next()) {
                    rsc.close();
                    throw new Exception(resourceBundle.getString(
                            "MSG_RCR_DTL_ACPT_QTY_MUST_BE_EQUATE_RTC_DTL_QTY"));
                }
                rsc.close();
            }
            //检查是否环球版
            final String PRODUCT_GLOBAL_EDITION = sysParameter.getValue(
                    "PRODUCT_GLOBAL_EDITION"); //NONNLS
            // This is a per-document-type flag looked up under the "SRC" key of a patterned
            // parameter.
            final boolean DOC_GLOBAL_EDITION_ENABLED = BoolStr.getBoolean(new
                    PatternedCodeTable(sysParameter.getValue(
                    "DOC_GLOBAL_EDITION_ENABLED")).
                    get(new String[] {
                        "SRC"}, //NONNLS
                        null));
            // An empty PRODUCT_GLOBAL_EDITION turns the check off. Otherwise, if this document
            // type is not enabled for that edition, a single detail line on a product of that
            // edition blocks confirmation.
            if (PRODUCT_GLOBAL_EDITION.length() > 0 && !DOC_GLOBAL_EDITION_ENABLED) { //当前系统是环球版且此单据类型不允许环球版
                statement.prepare(
                        "SELECT COUNT(*) AS CNT FROM RTC_DTL A " + //NONNLS
                        "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " + //NONNLS
                        "WHERE A.RTC_NUM = :RTC_NUM AND B.EDITION = :EDITION"); //NONNLS
                statement.setString("RTC_NUM", RTC_NUM); //NONNLS
                statement.setString("EDITION", PRODUCT_GLOBAL_EDITION); //NONNLS
                Rs = statement.executeQuery();
                // COUNT(*) always returns one row. The next() test only guards the read.
                if (Rs.next() && Rs.getInt("CNT") > 0) { //NONNLS
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            DataModel.getDefault().getCaption("SRC"), SRC_NUM));
                }
            }
            //检查是否需要清零明细单据行
            final boolean DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED = BoolStr.
                    getBoolean(new PatternedCodeTable(sysParameter.getValue(
                    "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).
                               get(new String[] {
                        "SRC"}, //NONNLS
                                   null));
            //检查是否需要检查空明细
            final boolean DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED = BoolStr.
                    getBoolean(new PatternedCodeTable(sysParameter.getValue(
                    "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).
                               get(new String[] {
                        "SRC"}, //NONNLS
                                   null));
            // Zero-quantity lines and zero-box packing rows are deleted before the empty-detail
            // check. With both parameters on, a document whose lines are all zero is therefore
            // rejected as empty.
            if (DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED) {
                //清零明细
                statement.prepare("DELETE FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM AND QTY = 0"); //NONNLS
                statement.setString("RTC_NUM", RTC_NUM); //NONNLS
                statement.executeUpdate();
                //清零包装信息
                statement.prepare("DELETE FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM AND BOX = 0"); //NONNLS
                statement.setString("RTC_NUM", RTC_NUM); //NONNLS
                statement.executeUpdate();
            }

            if (DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED) {
                statement.prepare("SELECT COUNT(*) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM"); //NONNLS
                statement.setString("RTC_NUM", RTC_NUM); //NONNLS
                final java.sql.ResultSet rsc = statement.executeQuery();
                int rc = 0;
                if (rsc.next()) {
                    rc = rsc.getInt("CNT"); //NONNLS
                }
                rsc.close();
                if (rc <= 0) {
                    message.value = MessageFormat.format(DataModel.getDefault().
                            getSentence(
                                    "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                                         DataModel.getDefault().
                                                         getCaption("SRC"), SRC_NUM);
                    // message.value is set before the throw. ExceptionFormat then formats the same
                    // text again into message.
                    throw new Exception(message.value);
                }
            }
            BigDecimal ACC_VAL = null;
            // ACC_VAL stays null unless accounting is enabled for this site value. A null ACC_VAL
            // is written to RTC as is.
            if (ACC_ENABLED && RTN_ACC_SITE.equals("CK")) {
                //获取合同
                if (ACC_RATE == null) {
                    final SalesAgreementHome salesAgreement = (SalesAgreementHome)
                            WaiterFactory.getWaiter(SalesAgreementHome.class);
                  VariantHolder rhRs = new VariantHolder();
                    RecordSet[] sets = new RecordSet[4];
                    sets[0] = new RecordSet();
                    rhRs.value = sets;
                    if (!salesAgreement.getByVender(VENDEE_ID, rhRs, message)) {
                        throw new Exception(message.value);
                    }
                    RecordSet rs = ((RecordSet[]) rhRs.value)[0];
                    ACC_RATE = rs.getRecord(0).getField("RTN_ACC_RATE").getNumber(); //NONNLS
                }
                // The product is computed in double and then rounded half-up to 2 decimals. For
                // example, TTL_VAL 1000 with ACC_RATE 0.05 gives 50.00. Binary rounding of the
                // double can shift values that sit exactly on a half cent.
                ACC_VAL = new java.math.BigDecimal(TTL_VAL.doubleValue() *
                                                   ACC_RATE.doubleValue()).
                          setScale(2, java.math.BigDecimal.ROUND_HALF_UP);
            }
            // The update only matches while PROGRESS is still "PG" and the contract is not
            // cancelled. It works as both the state check and the transition, so a second confirm
            // finds 0 rows and fails.
            statement.prepare(
                    "UPDATE RTC SET PROGRESS = :NEW_PROGRESS, ACC_VAL = :ACC_VAL WHERE RTC_NUM = :RTC_NUM " + //NONNLS
                    "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED"); //NONNLS
            statement.setString("RTC_NUM", RTC_NUM); //NONNLS
            statement.setString("PROGRESS", "PG"); //NONNLS
            statement.setString("CANCELLED", "F"); //NONNLS
            statement.setString("NEW_PROGRESS", "CN"); //NONNLS
            statement.setBigDecimal("ACC_VAL", ACC_VAL); //NONNLS
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                                        DataModel.
                                                                        getDefault().
                                                                        getCaption("SRC"), SRC_NUM));
            }

            //更新拒收条的执行状态
            if (SRC_DOC_TYPE != null && SRC_DOC_TYPE.equals("RCR")) { //NONNLS
                // The source rejection slip moves to "EX" in the same transaction. If the slip row
                // is not found, the whole confirmation is rolled back.
                statement.prepare(
                        "UPDATE RCR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " + //NONNLS
                        "AND RCR_NUM = :RCR_NUM "); //NONNLS
                statement.setBigDecimal("UNIT_ID", SRC_DOC_UNIT_ID); //NONNLS
                statement.setString("RCR_NUM", SRC_DOC_NUM); //NONNLS
                statement.setString("NEW_PROGRESS", "EX"); //NONNLS
                if (statement.executeUpdate() == 0) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_DOC_CAN_NOT_BE_EXECUTED"),
                                                                            DataModel.
                                                                            getDefault().
                                                                            getCaption("RCR"),
                                                                            SRC_DOC_NUM));
                }
            }

            //账套设置
            java.math.BigDecimal VDR_FSCL_UNIT_ID = null;
            java.math.BigDecimal VDE_FSCL_UNIT_ID = null;
          // temp is reused. The vendee record is read first, and the company lookup on line 297
          // then overwrites it.
          VariantHolder temp = new VariantHolder();
            temp.value = new RecordSet();
            final com.jalratro.crosslink.sales.document.homeintf.VendeeHome
                    vendeeHome =
                    (com.jalratro.crosslink.sales.document.homeintf.VendeeHome)
                    WaiterFactory.getWaiter(com.jalratro.crosslink.sales.document.homeintf.
                                            VendeeHome.class);
            if (!vendeeHome.get(new Object[] {
                                VENDEE_ID, VENDER_ID}, temp, message)) {
                throw new Exception(message.value);
            }
            // When the fiscal unit field is null, the id stays null and null is written to RTC.
            if (!( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
                isNull()) {
                VDE_FSCL_UNIT_ID = ( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
                                   getNumber();
            }

            final com.jalratro.crosslink.document.homeintf.CompanyHome
                    companyHome =
                    (com.jalratro.crosslink.document.homeintf.CompanyHome)
                    WaiterFactory.getWaiter(com.jalratro.crosslink.document.homeintf.
                                            CompanyHome.class);
            if (!companyHome.get(VENDER_ID, temp, message)) {
                throw new Exception(message.value);
            }
            if (!( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
                isNull()) {
                VDR_FSCL_UNIT_ID = ( (RecordSet) temp.value).getRecord(0).getField("FSCL_UNIT_ID").
                                   getNumber();
            }

            // This runs after the progress update, so 0 rows here means the RTC row itself is
            // gone.
            statement.prepare(
                    "UPDATE RTC SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID, VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID WHERE " + //NONNLS
                    "RTC_NUM = :RTC_NUM "); //NONNLS
            statement.setString("RTC_NUM", RTC_NUM); //NONNLS
            statement.setBigDecimal("VDE_FSCL_UNIT_ID", VDE_FSCL_UNIT_ID); //NONNLS
            statement.setBigDecimal("VDR_FSCL_UNIT_ID", VDR_FSCL_UNIT_ID); //NONNLS
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                                        DataModel.
                                                                        getDefault().
                                                                        getCaption("SRC"), SRC_NUM));
            }
            // Packing rows are compared against detail quantities after the zero-line cleanup
            // above, so deleted rows do not count.
            if (BXI_ENABLED) { //检查包装数量
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                        "RTC_BXI", //NONNLS
                        "RTC_DTL", //NONNLS
                        new String[] {
                        "RTC_NUM"}, //NONNLS
                        new Object[] {
                        RTC_NUM}, new String[] {
                        "BOX"}, //NONNLS
                        new String[] {
                        "QTY"}); //NONNLS

            }
            // The matching purchase return contract is confirmed on the buyer's side. For that
            // call, OWNER_ID is switched to VENDEE_ID and a passkey is granted so the buyer-side
            // privilege checks pass. This only happens when it is enabled and has not already been
            // done.
            if (!PRC_GEN && PRC_AUTO_GEN) { //自动确认采购退货合同
                final boolean __hasPasskey = sysUserPa.hasPasskey();
                try {
                    sysUserPa.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID"
                            , VENDEE_ID); //NOTR
                    
                    final PurchaseReturnContractHome purchaseReturnContractHome =
                            (PurchaseReturnContractHome) WaiterFactory.getWaiter(
                            com.jalratro.
                            crosslink.purchase.
                            order.homeintf.
                            PurchaseReturnContractHome.
                            class);
                    if (!purchaseReturnContractHome.confirmCandidate(RTC_NUM,
                            new
                            VariantHolder(), message)) {
                        throw new Exception(message.value);
                    }
                  }finally{
                     // The passkey is revoked only if this method granted it. A passkey the caller
                     // already held survives the nested call.
                     if (!__hasPasskey) {
                         sysUserPa.revokePasskey();
                     }
                     // The finally block always resets the OWNER_ID topic to UNIT_ID, not to the
                     // value it held before, so later calls in this session run as the selling
                     // unit again.
                     WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);
                   }
            }
            // Extension hooks registered for this method's name receive the same ids. They run
            // after all updates and inside the same transaction, so an exception there rolls
            // everything back.
            WedgeManager.run(SalesReturnContractWaiter.class.getName() + ".confirm", ids); //NOTR
            ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).broadcast(
                    "SALES_RETURN_CONTRACT_CONFIRMED", UNIT_ID, VENDEE_ID,
                    new Object[] {
                    SRC_NUM}, "UNIT_ID=" + UNIT_ID + ";SRC_NUM=" + SRC_NUM); //NONNLS
            // With a null result the reload is skipped and true is returned. Otherwise the return
            // value is whatever the get call returns.
            return
                    (result == null) ? true :
                    ( (SalesReturnContractHome)
                     WaiterFactory.getWaiter(SalesReturnContractHome.class)).get(ids,
                    result, message);
        } catch (Exception e) {
            // Every exception, including IllogicException, becomes message text and a rollback.
            // Callers see false, never an exception.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
 
}
