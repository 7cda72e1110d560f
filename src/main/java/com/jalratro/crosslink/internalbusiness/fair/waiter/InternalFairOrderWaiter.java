/*
 * Serves one receiving warehouse's IBI document for a TFR. fetch finds a style among the TFR's
 * preelected styles and loads its SKU rows, or its style-color-edition rows, with default prices
 * into the caller's record set. buildIntent opens the open IBI for a TFR and warehouse, or creates
 * one. store writes edited rows back and recomputes the IBI header totals. All three take the
 * owner unit from the session's OWNER_ID and run their SQL on the TxUnit connection. The header's
 * BXI_ENABLED flag picks between plain IBI_DTL rows and IBI_BXI rows whose EGN_STR is expanded
 * into IBI_DTL. Every failure ends as false plus a message in errorHolder.
 */
package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IbiTypeHome;
import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairOrderHome;
import com.jalratro.crosslink.internalbusiness.intent.homeintf.InternalIntentHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Has no instance fields, so each call depends only on its arguments, the session context, the
 * system parameters and the database. The only shared state is the static messages bundle declared
 * at the end of the class.
 */
public class InternalFairOrderWaiter implements InternalFairOrderHome {

    public InternalFairOrderWaiter() {
    }

    /**
     * Fetch member recordset default<p>
     * @param tfrNum String 调令单号。
     * @param ibiNum String 责任单号。
     * @param prodClsCode String 样式的编码。
     * @param codesHolder VariantHolder 匹配到的样式记录集。
     * @param recordSetHolder VariantHolder 样式的选款单对应的DB中记录的所有SKUs。
     * @param errorHolder VariantHolder 错误信息。
     * @return boolean 执行结果 true 成功，false 失败。
     * @throws RemoteException
     */
    public boolean fetch(String tfrNum, String ibiNum, String prodClsCode,
                         VariantHolder<Object> codesHolder, VariantHolder<Object> recordSetHolder,
                         VariantHolder<String> errorHolder) throws RemoteException {
        // Every exception below, including ones built from errorHolder text, lands in the single
        // catch. The method then reports through errorHolder and returns false instead of
        // throwing.
        try{
            // Runs before any query. If the check throws, nothing is read and the caller gets
            // false with the formatted error.
            AttributeJudger.checkEnabled("INTERNAL-BUSIINESS.FAIR");
            // The session's OWNER_ID is bound as UNIT_ID or CTRL_UNIT_ID in every query, so the
            // method only sees data of the current owner unit.
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // The caller supplies this record set. The SKU or BXI rows are loaded into it in place
            // and the holder is never reassigned, so the caller keeps the same object.
            RecordSet recordSet = (RecordSet)recordSetHolder.value;
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            // Upper-cased here and trimmed at the comparison below. A stored value of " tp "
            // therefore becomes " TP " and still selects the list-price path.
            String priceSource = sysParameterHome.getValue("IBI_PRICE_SOURCE").toUpperCase();
            // Empty defaults let the check below detect a missing IBI. If the lookup returns no
            // row, bxiEnabled and outIbiNum stay empty and the method stops with
            // MSG_INTERNAL_INTENT_NOT_EXISTS.
            String bxiEnabled = "";
            BigDecimal rcvWarehId = null;
            String outIbiNum = "";

            // One statement object is reused for every query in this method. After each prepare,
            // every placeholder of the new SQL is bound again before it runs.
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            namedStatement.prepare(
                "SELECT A.BXI_ENABLED, A.IBI_NUM, A.DELIV_WAREH_ID, A.RCV_WAREH_ID FROM IBI A " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM = :IBI_NUM");
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("IBI_NUM", ibiNum);
            ResultSet resultSet = namedStatement.executeQuery();
            // The IBI key is owner unit plus IBI number, and only the first row is read.
            // rcvWarehId then drives the privilege check, the TFR_PTP lock check and the price
            // lookup.
            if (resultSet.next()) {
                bxiEnabled = resultSet.getString("BXI_ENABLED");
                outIbiNum = resultSet.getString("IBI_NUM");
                rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
            }

            if ((bxiEnabled.length() == 0) || (outIbiNum.length() == 0)) {
                throw new Exception(messages.getString("MSG_INTERNAL_INTENT_NOT_EXISTS"));
            }

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            String internalBusinessDataPrivilegeField =
                sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
            // The receiving-warehouse privilege check runs only when the system parameter is
            // exactly RECEIVER or DELIVER AND RECEIVER; any other value skips it. buildIntent and
            // store apply the same rule.
            if (internalBusinessDataPrivilegeField.equals("RECEIVER") ||
                internalBusinessDataPrivilegeField.equals("DELIVER AND RECEIVER")) {
                // validate writes its reason into errorHolder when it fails. That text is rethrown
                // so the catch formats it like every other error.
                if (!sysUserPaHome.validate(null, "INTERNAL_FAIR_ORDER", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            //该调令的调入方的选款单如果已经被锁定，则不允许对选款单进行编辑操作。
            namedStatement.prepare("SELECT FINISHED FROM TFR_PTP " +
                                    "WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            namedStatement.setString("TFR_NUM", tfrNum);
            namedStatement.setBigDecimal("PTP_ID", rcvWarehId);
            resultSet = namedStatement.executeQuery();
            // If there is no TFR_PTP row for this warehouse, finished stays an empty string and is
            // passed to BoolStr.getBoolean as is.
            String finished = "";

            if (resultSet.next()) {
                finished = resultSet.getString("FINISHED");
            }
            resultSet.close();

            if (BoolStr.getBoolean(finished)) {
                throw new Exception(messages.getString("MSG_TFR_PTP_FAIR_ORDER_FINISHED"));
            }

            // One record set serves all three lookup steps. Each later step runs only when the
            // earlier steps left it with zero records, so it ends up holding the first step that
            // matched anything.
            RecordSet prodClsRcdSt = new RecordSet();

            //1. 先以样式的编码为条件，精确匹配查询：
            namedStatement.prepare(
                "SELECT "+
                "A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, A1.PROD_CAT_ID, A11.PROD_CAT_NAME, A1.BRAND_ID, A1.GENDER, " +
                "A1.SUITE_PROP, A1.SUITE_CLS_ID, B.PROD_CLS_CODE AS SUITE_CLS_CODE, B.PROD_NAME AS SUITE_CLS_NAME, " +
                "A1.MODEL, A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, A1.MULTI_EDITION, A1.EDITION, A1.EDITION_CMT, " +
                "A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, A1.MKT_GRD, A1.MKT_SORT, " +
                "A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.STUFFING, A1.ORIGIN, A1.PROD_STD, A1.PROD_GRD, " +
                "A1.BATCH_NUM, A1.SALES_CHNL, A1.PRC_LVL, A1.TECHNOLOGY, A1.DSGN_DESC, A1.SELF_MADE, A1.MTRL_PERD, " +
                "A1.PDN_PERD, A1.ADO_PERD, A1.MIN_PDN_QTY, A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, A1.MFR_BRAND_ID, A1.DSGN_UNIT_ID, " +
                "A7.UNIT_CODE AS DSGN_UNIT_CODE, A7.UNIT_NAME AS DSGN_UNIT_NAME, " +
                "A1.PBP_NUM, A1.PROD_STYLE, A1.PROD_LINE, A1.STORY_LINE, A1.UID_ADOPTED, A1.STK_GRD, " +
                "A1.QC_PCT, A1.UNIT_WGT, A1.UNIT_VOL, A1.UNIT_LEN, A1.UNIT_WD, A1.UNIT_HT, A1.STD_PACK_QTY, " +
                "A1.STD_PACK_WGT, A1.STD_PACK_VOL, A1.STD_PACK_LEN, A1.STD_PACK_WD, A1.STD_PACK_HT, A1.PCK_TYPE, " +
                "A1.INNER_PCK, A1.IS_PGB, A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, " +
                "A1.IS_SAMPLE, A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.LBL_BC, " +
                "A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, A2.UNIT_NAME AS CTRL_UNIT_NAME, " +
                "A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, A1.PROD_PROP_1, A1.PROD_PROP_2, " +
                "A1.MULTI_COLOR, A1.COLOR_ID, A1.COLOR_CMT, A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_SCP_ID,  A1.SPEC_ID, A1.SPEC_CMT, " +
                "A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID, " +
                "A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, " +
                "A1.SYN_SN, A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE, A4.WS_TAX_RATE, " +
                "A4.PU_UNIT_PRICE, A4.PU_TAX_RATE, A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME, " +
                "A1.MFR_ID, C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME, " +
                "X.WAVE_NUM, X.MK_UNIT_PRICE "+
                "FROM (((((((((((PROD_CLS A1 " +
                "INNER JOIN (SELECT DISTINCT PROD_CLS_ID " +
                "FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM1 AND PREELECTED = '" + "T" + "') ER " +
                "ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID)) " +
                "LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID)) " +
                "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID1 AND " +
                                                    "A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " +

                "LEFT OUTER JOIN PROD_CLS B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT C ON (A1.MFR_ID = C.UNIT_ID)) " +
                "INNER JOIN (SELECT A.PROD_CLS_ID, MAX(A.WAVE_NUM) AS WAVE_NUM, "+
                "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM TFR_DTL A " +
                "WHERE A.TFR_NUM = :TFR_NUM2 AND A.PREELECTED = '" + "T" + "' " +
                "GROUP BY A.PROD_CLS_ID) X ON (A1.PROD_CLS_ID = X.PROD_CLS_ID)) " +

                //因控制单位的不同,已经过滤了A1.SHARED = :SHARED 或者 A1.CTRL_UNIT_ID = :UNIT_ID2
                "WHERE (A1.PROD_STATUS <> :PROD_STATUS AND (A1.SHARED = :SHARED OR A1.CTRL_UNIT_ID = :UNIT_ID2)) " +
                "AND A1.PROD_CLS_CODE = :PROD_CLS_CODE " +
                "ORDER BY A1.PROD_CLS_CODE "
            );
            // The query keeps only styles that occur in the TFR's TFR_DTL rows with PREELECTED 'T'
            // (the ER join). It drops PROD_STATUS 'D' and keeps styles that are SHARED 'T' or
            // controlled by the owner. X adds the largest WAVE_NUM and MK_UNIT_PRICE per style
            // over those TFR_DTL rows. The paired names UNIT_ID1/UNIT_ID2 and TFR_NUM1/TFR_NUM2
            // are bound to the same owner and TFR number.
            namedStatement.setBigDecimal("UNIT_ID1", ownerId);
            namedStatement.setBigDecimal("UNIT_ID2", ownerId);
            namedStatement.setString("PROD_STATUS", "D");
            namedStatement.setString("TFR_NUM1", tfrNum);
            namedStatement.setString("TFR_NUM2", tfrNum);
            namedStatement.setString("SHARED", "T");
            namedStatement.setString("PROD_CLS_CODE", prodClsCode);

            ResultSet rs = namedStatement.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, prodClsRcdSt);
            // A typed value that is not an exact PROD_CLS_CODE, for example an input code, finds
            // nothing here and falls through to the INPUT_CODE query.
            if (prodClsRcdSt.recordCount() == 0) {
                //2. 再以样式的助记码（INPUT_CODE）为条件查询：
                namedStatement.prepare(
                    "SELECT "+
                    "A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, A1.PROD_CAT_ID, A11.PROD_CAT_NAME, A1.BRAND_ID, A1.GENDER, " +
                    "A1.SUITE_PROP, A1.SUITE_CLS_ID, B.PROD_CLS_CODE AS SUITE_CLS_CODE, B.PROD_NAME AS SUITE_CLS_NAME, " +
                    "A1.MODEL, A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, A1.MULTI_EDITION, A1.EDITION, A1.EDITION_CMT, " +
                    "A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, A1.MKT_GRD, A1.MKT_SORT, " +
                    "A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.STUFFING, A1.ORIGIN, A1.PROD_STD, A1.PROD_GRD, " +
                    "A1.BATCH_NUM, A1.SALES_CHNL, A1.PRC_LVL, A1.TECHNOLOGY, A1.DSGN_DESC, A1.SELF_MADE, A1.MTRL_PERD, " +
                    "A1.PDN_PERD, A1.ADO_PERD, A1.MIN_PDN_QTY, A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, A1.MFR_BRAND_ID, A1.DSGN_UNIT_ID, " +
                    "A7.UNIT_CODE AS DSGN_UNIT_CODE, A7.UNIT_NAME AS DSGN_UNIT_NAME, " +
                    "A1.PBP_NUM, A1.PROD_STYLE, A1.PROD_LINE, A1.STORY_LINE, A1.UID_ADOPTED, A1.STK_GRD, " +
                    "A1.QC_PCT, A1.UNIT_WGT, A1.UNIT_VOL, A1.UNIT_LEN, A1.UNIT_WD, A1.UNIT_HT, A1.STD_PACK_QTY, " +
                    "A1.STD_PACK_WGT, A1.STD_PACK_VOL, A1.STD_PACK_LEN, A1.STD_PACK_WD, A1.STD_PACK_HT, A1.PCK_TYPE, " +
                    "A1.INNER_PCK, A1.IS_PGB, A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, " +
                    "A1.IS_SAMPLE, A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.LBL_BC, " +
                    "A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, A2.UNIT_NAME AS CTRL_UNIT_NAME, " +
                    "A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, A1.PROD_PROP_1, A1.PROD_PROP_2, " +
                    "A1.MULTI_COLOR, A1.COLOR_ID, A1.COLOR_CMT, A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_SCP_ID,  A1.SPEC_ID, A1.SPEC_CMT, " +
                    "A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID, " +
                    "A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, " +
                    "A1.SYN_SN, A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE, A4.WS_TAX_RATE, " +
                    "A4.PU_UNIT_PRICE, A4.PU_TAX_RATE, A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME, " +
                    "A1.MFR_ID, C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME, " +
                    "X.WAVE_NUM, X.MK_UNIT_PRICE "+
                    "FROM (((((((((((PROD_CLS A1 " +
                    "INNER JOIN (SELECT DISTINCT PROD_CLS_ID " +
                    "FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM1 AND PREELECTED = '" + "T" + "') ER " +
                    "ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID)) " +
                    "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID1 AND " +
                                                        "A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " +

                    "LEFT OUTER JOIN PROD_CLS B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT C ON (A1.MFR_ID = C.UNIT_ID)) " +
                    "INNER JOIN (SELECT A.PROD_CLS_ID, MAX(A.WAVE_NUM) AS WAVE_NUM, "+
                    "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM TFR_DTL A " +
                    "WHERE A.TFR_NUM = :TFR_NUM2 AND A.PREELECTED = '" + "T" + "' " +
                    "GROUP BY A.PROD_CLS_ID) X ON (A1.PROD_CLS_ID = X.PROD_CLS_ID)) " +

                    //因控制单位的不同,已经过滤了A1.SHARED = :SHARED 或者 A1.CTRL_UNIT_ID = :UNIT_ID2
                    "WHERE (A1.PROD_STATUS <> :PROD_STATUS AND (A1.SHARED = :SHARED OR A1.CTRL_UNIT_ID = :UNIT_ID2)) " +
                    "AND A1.INPUT_CODE = :PROD_CLS_CODE " +
                    "ORDER BY A1.PROD_CLS_CODE "
                );
                // Same SQL and bindings as the first step except the WHERE clause. The style's
                // INPUT_CODE is compared with prodClsCode instead.
                namedStatement.setBigDecimal("UNIT_ID1", ownerId);
                namedStatement.setBigDecimal("UNIT_ID2", ownerId);
                namedStatement.setString("PROD_STATUS", "D");
                namedStatement.setString("TFR_NUM1", tfrNum);
                namedStatement.setString("TFR_NUM2", tfrNum);
                namedStatement.setString("SHARED", "T");
                namedStatement.setString("PROD_CLS_CODE", prodClsCode);

                rs = namedStatement.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, prodClsRcdSt);
                // Reached only when neither the code nor the input code matched. The last step
                // matches on the SMPD_CODE recorded in the TFR's own TFR_DTL rows.
                if (prodClsRcdSt.recordCount() == 0) {
                    //3. 再以SMPD_CODE编码为条件查询：
                    namedStatement.prepare(
                        "SELECT "+
                        "A1.PROD_CLS_ID, A1.PROD_CLS_CODE, A1.PROD_NAME, A1.PROD_CAT_ID, A11.PROD_CAT_NAME, A1.BRAND_ID, A1.GENDER, " +
                        "A1.SUITE_PROP, A1.SUITE_CLS_ID, B.PROD_CLS_CODE AS SUITE_CLS_CODE, B.PROD_NAME AS SUITE_CLS_NAME, " +
                        "A1.MODEL, A1.SUB_MODEL, A1.MAIN_STYLE, A1.ASSIS_STYLE, A1.SUB_STYLE, A1.MULTI_EDITION, A1.EDITION, A1.EDITION_CMT, " +
                        "A1.UOM, A1.QTY_DIGIT, A1.YEAR_VAL, A1.SEASON, A1.SALES_DATE, A1.EXPD_DATE, A1.MKT_GRD, A1.MKT_SORT, " +
                        "A1.MKT_TYPE, A1.LST_PRICE, A1.OUT_MTRL, A1.IN_MTRL, A1.STUFFING, A1.ORIGIN, A1.PROD_STD, A1.PROD_GRD, " +
                        "A1.BATCH_NUM, A1.SALES_CHNL, A1.PRC_LVL, A1.TECHNOLOGY, A1.DSGN_DESC, A1.SELF_MADE, A1.MTRL_PERD, " +
                        "A1.PDN_PERD, A1.ADO_PERD, A1.MIN_PDN_QTY, A1.MIN_ADO_QTY, A1.PDN_COST, A1.END_OF_PDN, A1.MFR_BRAND_ID, A1.DSGN_UNIT_ID, " +
                        "A7.UNIT_CODE AS DSGN_UNIT_CODE, A7.UNIT_NAME AS DSGN_UNIT_NAME, " +
                        "A1.PBP_NUM, A1.PROD_STYLE, A1.PROD_LINE, A1.STORY_LINE, A1.UID_ADOPTED, A1.STK_GRD, " +
                        "A1.QC_PCT, A1.UNIT_WGT, A1.UNIT_VOL, A1.UNIT_LEN, A1.UNIT_WD, A1.UNIT_HT, A1.STD_PACK_QTY, " +
                        "A1.STD_PACK_WGT, A1.STD_PACK_VOL, A1.STD_PACK_LEN, A1.STD_PACK_WD, A1.STD_PACK_HT, A1.PCK_TYPE, " +
                        "A1.INNER_PCK, A1.IS_PGB, A1.STYLIST_ID, A6.PRSNL_CODE AS STYLIST_CODE, A6.FULL_NAME AS STYLIST_NAME, " +
                        "A1.IS_SAMPLE, A1.SAMPLE_NUM, A1.PROD_LINK, A1.INPUT_CODE, A1.LBL_BC, " +
                        "A1.SHARED, A1.CTRL_UNIT_ID, A2.UNIT_CODE AS CTRL_UNIT_CODE, A2.UNIT_NAME AS CTRL_UNIT_NAME, " +
                        "A1.SEQ_NUM, A1.DESCRIPTION, A1.DETAIL, A1.PROD_PROP_1, A1.PROD_PROP_2, " +
                        "A1.MULTI_COLOR, A1.COLOR_ID, A1.COLOR_CMT, A1.MULTI_SPEC, A1.SPEC_GRP_ID, A1.SPEC_SCP_ID,  A1.SPEC_ID, A1.SPEC_CMT, " +
                        "A1.STK_ADOPTED, A1.PROD_STATUS, A1.OPR_ID, " +
                        "A3.PRSNL_CODE AS OPR_CODE, A3.FULL_NAME AS OPR_NAME, A1.UPD_TIME, " +
                        "A1.SYN_SN, A4.SALES_MODE, A4.RT_UNIT_PRICE, A4.WS_UNIT_PRICE, A4.WS_TAX_RATE, " +
                        "A4.PU_UNIT_PRICE, A4.PU_TAX_RATE, A4.VENDER_ID, A41.UNIT_CODE AS VENDER_CODE, A41.UNIT_NAME AS VENDER_NAME, " +
                        "A1.MFR_ID, C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME, " +
                        "X.WAVE_NUM, X.MK_UNIT_PRICE, X.SMPD_CODE "+
                        "FROM (((((((((((PROD_CLS A1 " +
                        "INNER JOIN (SELECT DISTINCT PROD_CLS_ID " +
                        "FROM TFR_DTL WHERE TFR_NUM = :TFR_NUM1 AND PREELECTED = '" + "T" + "') ER " +
                        "ON (A1.PROD_CLS_ID = ER.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN PROD_CAT A11 ON (A1.PROD_CAT_ID = A11.PROD_CAT_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT A2 ON (A1.CTRL_UNIT_ID = A2.UNIT_ID)) " +
                        "LEFT OUTER JOIN SYS_PRSNL A3 ON (A1.OPR_ID = A3.PRSNL_ID)) " +
                        "LEFT OUTER JOIN SYS_PRSNL A6 ON (A1.STYLIST_ID = A6.PRSNL_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT A7 ON (A1.DSGN_UNIT_ID = A7.UNIT_ID)) " +
                        "LEFT OUTER JOIN UNIT_PROD_CLS A4 ON (A4.UNIT_ID = :UNIT_ID1 AND " +
                                                            "A1.PROD_CLS_ID = A4.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT A41 ON (A4.VENDER_ID = A41.UNIT_ID)) " +

                        "LEFT OUTER JOIN PROD_CLS B ON (A1.SUITE_CLS_ID = B.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT C ON (A1.MFR_ID = C.UNIT_ID)) " +
                        "INNER JOIN (SELECT A.PROD_CLS_ID, MAX(A.WAVE_NUM) AS WAVE_NUM, "+
                        "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, A.SMPD_CODE FROM TFR_DTL A " +
                        "WHERE A.TFR_NUM = :TFR_NUM2 AND A.PREELECTED = '" + "T" + "' " +
                        "GROUP BY A.PROD_CLS_ID, A.SMPD_CODE) X ON (A1.PROD_CLS_ID = X.PROD_CLS_ID)) " +

                        //因控制单位的不同,已经过滤了A1.SHARED = :SHARED 或者 A1.CTRL_UNIT_ID = :UNIT_ID2
                        "WHERE (A1.PROD_STATUS <> :PROD_STATUS AND (A1.SHARED = :SHARED OR A1.CTRL_UNIT_ID = :UNIT_ID2)) " +
                        "AND X.SMPD_CODE = :PROD_CLS_CODE " +
                        "ORDER BY A1.PROD_CLS_CODE "
                    );
                    // Here X is grouped by PROD_CLS_ID and SMPD_CODE, so X.SMPD_CODE can be
                    // filtered against prodClsCode. A style whose TFR rows carry several SMPD_CODE
                    // values gives one X row per code, and only the matching code's rows survive.
                    namedStatement.setBigDecimal("UNIT_ID1", ownerId);
                    namedStatement.setBigDecimal("UNIT_ID2", ownerId);
                    namedStatement.setString("PROD_STATUS", "D");
                    namedStatement.setString("TFR_NUM1", tfrNum);
                    namedStatement.setString("TFR_NUM2", tfrNum);
                    namedStatement.setString("SHARED", "T");
                    namedStatement.setString("PROD_CLS_CODE", prodClsCode);

                    rs = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, prodClsRcdSt);
                }
            }

            // The number of matches decides the outcome. Zero throws MSG_UNKNOWN_OBJECT with the
            // PROD_CLS_CODE caption and the typed code. Two or more returns the candidate list at
            // once. Exactly one goes on to pricing and row loading.
            if (prodClsRcdSt.recordCount() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                                           DataModel.getDefault().getCaption("PROD_CLS.PROD_CLS_CODE"),
                                                           prodClsCode));
            }
            else if (prodClsRcdSt.recordCount() > 1) {
                // With several candidates only codesHolder is filled and true is returned. The
                // caller's record set is not loaded and the caller is left to pick one style.
                codesHolder.value = prodClsRcdSt;
                return true;
            }
            else if (prodClsRcdSt.recordCount() == 1) {
                // A single match is also returned in codesHolder, so the caller receives the style
                // header as well as the detail rows loaded below.
                codesHolder.value = prodClsRcdSt;

                // The style id from the only matched row keys the price lookups and the detail
                // query below.
                BigDecimal prodClsId = prodClsRcdSt.getRecord(0).getField("PROD_CLS_ID").getNumber();

                //调用商品售价计价引擎
                BigDecimal fetchWarehId = rcvWarehId == null ? Global.GLOBAL_ID : rcvWarehId;
                // A new PriceValue is placed in the holder first, so either the "TP" branch or the
                // price engine has an object whose fields it can fill.
                VariantHolder priceValueHolder = new VariantHolder();
                priceValueHolder.value = new PriceValue();

                // On the "TP" path the list price is used unchanged with no discount and no tax.
                // For example, LST_PRICE 199 gives unitPrice 199, discountRate 1, finalPrice 199
                // and taxRate 0.
                if (priceSource.trim().equals("TP")) {          //若价格来源为“TP”，则直接取样式的牌价（LST_PRICE）
                    ((PriceValue)priceValueHolder.value).unitPrice = prodClsRcdSt.getRecord(0).getField("LST_PRICE").getNumber();
                    ((PriceValue)priceValueHolder.value).discountRate = BigDecimal.ONE;
                    ((PriceValue)priceValueHolder.value).finalPrice = prodClsRcdSt.getRecord(0).getField("LST_PRICE").getNumber();
                    ((PriceValue)priceValueHolder.value).taxRate = BigDecimal.ZERO;
                }
                else {                                          //否则调用商品售价计价引擎
                    // Any other source asks the retail price engine with "PB" for this owner,
                    // warehouse and style. The engine fills priceValueHolder and reports problems
                    // through errorHolder.
                    RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
                    retailPriceHome.get(ownerId, fetchWarehId, "PB", prodClsId,
                                        priceValueHolder, errorHolder);
                }

                //调用商品售价计价引擎
                VariantHolder marketPriceValueHolder = new VariantHolder();
                marketPriceValueHolder.value = new PriceValue();

                RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
                // The owner here comes from Consumer.getDefaultConsumer().getEnv("OWNER_ID"), not
                // from the session context used everywhere else in this method.
                retailPriceHome.get(
                    (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    fetchWarehId,
                    "PB",
                    prodClsId,
                    marketPriceValueHolder,
                    errorHolder);

                //读取调令的多色、多版、多规格设置
                ResultSet multiSet = null;
                boolean multiColor = false;
                boolean multiEdition = false;
                boolean multiSpec = false;

                // The TFR's MULTI_COLOR, MULTI_EDITION and MULTI_SPEC flags decide how TFR_DTL
                // rows are matched to products in both detail queries below.
                namedStatement.prepare("SELECT A.MULTI_COLOR, A.MULTI_EDITION, A.MULTI_SPEC FROM TFR A " +
                                       "WHERE A.TFR_NUM = :TFR_NUM");
                namedStatement.setString("TFR_NUM", tfrNum);
                multiSet = namedStatement.executeQuery();

                // A TFR number with no TFR row stops here with an unknown-object error that names
                // the TFR caption.
                if (!multiSet.next())  {
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKONW_OBJECT"),
                                                             DataModel.getDefault().getCaption("TFR"), tfrNum));
                }
                multiColor = BoolStr.getBoolean(multiSet.getString("MULTI_COLOR"));
                multiEdition = BoolStr.getBoolean(multiSet.getString("MULTI_EDITION"));
                multiSpec = BoolStr.getBoolean(multiSet.getString("MULTI_SPEC"));
                multiSet.close();

                // The IBI's own BXI_ENABLED flag, read at the start, chooses between one row per
                // SKU and one row per style, color and edition.
                if (!BoolStr.getBoolean(bxiEnabled)) {                 //N 未启用 BXI，按 SKU 查询
                    namedStatement.prepare(
                        "SELECT A.PROD_ID, A.PROD_CODE, B.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, " +
                        "B.GENDER, B.PROD_CAT_ID, D.PROD_CAT_NAME, B.SPEC_SCP_ID, E.SPEC_SCP_NAME, " +
                        "A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.SPEC_ID, C.UNIT_PRICE, C.DISC_RATE, " +
                        "C.LINE_NUM, C.ROW_NUM, C.REMARKS, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
                        "C.QTY, C.VAL, C.TAX, C.MKV " +
                        "FROM (((((PRODUCT A INNER JOIN PROD_CLS B " +
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN (SELECT * FROM IBI_DTL WHERE UNIT_ID = :UNIT_ID AND IBI_NUM = :IBI_NUM) C " +
                        "ON (A.PROD_ID = C.PROD_ID)) " +
                        "LEFT OUTER JOIN PROD_CAT D ON (B.PROD_CAT_ID = D.PROD_CAT_ID)) " +
                        "LEFT OUTER JOIN SPEC_SCP E ON (B.SPEC_SCP_ID = E.SPEC_SCP_ID)) " +
                        //存在系列问题时，以TFR所选择的SKU的属性为准，
                        //也就是exists(select ... from tfr_dtl...)
                        "INNER JOIN (SELECT B.PROD_ID FROM TFR_DTL A INNER JOIN PRODUCT B " +
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID" +
                        (multiColor ? " AND A.COLOR_ID = B.COLOR_ID" : " AND A.COLOR_ID = " + Global.UNKNOWN_ID) +
                        (multiEdition ? " AND A.EDITION = B.EDITION" : " AND A.EDITION = '#'") +
                        (multiSpec ? " AND A.SPEC_ID = B.SPEC_ID" : " AND A.SPEC_ID = " + Global.UNKNOWN_ID) +
                        ") WHERE A.TFR_NUM = :TFR_NUM AND A.PREELECTED = '" + "T" +
                        "' AND A.CANCELLED = '" + "F" +
                        "') F " +
                        "ON (A.PROD_ID = F.PROD_ID)) " +
                        "WHERE A.DELETED = :DELETED AND A.PROD_CLS_ID = :PROD_CLS_ID");

                    // The query returns every non-deleted SKU of the style, left-joined to this
                    // IBI's IBI_DTL so saved quantities and prices show. The F join keeps only
                    // SKUs matched by a preelected, non-cancelled TFR_DTL row. When a multi flag
                    // is off, the TFR_DTL side must carry Global.UNKNOWN_ID, or '#' for edition,
                    // and every product value is accepted. For example, with multiColor off and
                    // multiSpec on, a TFR_DTL row with COLOR_ID UNKNOWN_ID matches all colors of
                    // its spec.
                    namedStatement.setBigDecimal("UNIT_ID", ownerId);
                    namedStatement.setString("IBI_NUM", outIbiNum);
                    namedStatement.setString("TFR_NUM", tfrNum);
                    namedStatement.setString("DELETED", "F");
                    namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);

                    rs = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, recordSet);

                    //价格字段全部为空的记录，填入计价结果及市价。
                    for (int i = 0; i < recordSet.recordCount(); i++) {
                        Record theRecord = recordSet.getRecord(i);

                        // A row counts as unpriced only when all five price fields are null. A row
                        // that already has any price from IBI_DTL keeps its saved values, so
                        // stored prices always win over the freshly computed defaults.
                        if (theRecord.getField("UNIT_PRICE").isNull() &&
                            theRecord.getField("DISC_RATE").isNull() &&
                            theRecord.getField("FNL_PRICE").isNull() &&
                            theRecord.getField("TAX_RATE").isNull() &&
                            theRecord.getField("MK_UNIT_PRICE").isNull()) {

                            // The defaults come from the main price (unit, discount, final and
                            // tax) and from the market engine's finalPrice for MK_UNIT_PRICE.
                            theRecord.getField("UNIT_PRICE").setNumber(((PriceValue)priceValueHolder.value).unitPrice);
                            theRecord.getField("DISC_RATE").setNumber(((PriceValue)priceValueHolder.value).discountRate);
                            theRecord.getField("FNL_PRICE").setNumber(((PriceValue)priceValueHolder.value).finalPrice);
                            theRecord.getField("TAX_RATE").setNumber(((PriceValue)priceValueHolder.value).taxRate);
                            theRecord.getField("MK_UNIT_PRICE").setNumber(((PriceValue)marketPriceValueHolder.value).finalPrice);
                            // post applies the changed fields to this record in the caller's
                            // record set. Nothing is written to the database here.
                            theRecord.post();
                        }
                    }
                }
                else {                            //Y 启用 BXI，按款、色、版汇总查询
                    // subSelectStr supplies the style, color and edition combinations (alias B)
                    // that become one row each in the query below.
                    String subSelectStr = "";     //调令明细中的款、色、版组合

                    // Each flag that is on takes its value from TFR_DTL, and each flag that is off
                    // takes every value the style's non-deleted PRODUCT rows have. For example,
                    // multiColor on and multiEdition off gives each color chosen in the TFR
                    // combined with every edition the style's products carry.
                    if (multiColor && multiEdition) {
                        subSelectStr = "SELECT PROD_CLS_ID, COLOR_ID, EDITION FROM TFR_DTL " +
                                       "WHERE TFR_NUM = :TFR_NUM1 " +
                                       "GROUP BY PROD_CLS_ID, COLOR_ID, EDITION";
                    }
                    else if (multiColor && !multiEdition) {
                        //存在系列问题时，以TFR所选择的SKU的属性为准，
                        //也就是exists(select ... from tfr_dtl...)
                        subSelectStr = "SELECT A.PROD_CLS_ID, A.COLOR_ID, B.EDITION " +
                                       "FROM TFR_DTL A INNER JOIN PRODUCT B " +
                                       "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                                       "WHERE A.TFR_NUM = :TFR_NUM1 AND B.DELETED = '" + "F" + "' " +
                                       "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, B.EDITION ";
                    }
                    else if (!multiColor && multiEdition) {
                        //存在系列问题时，以TFR所选择的SKU的属性为准，
                        //也就是exists(select ... from tfr_dtl...)
                        subSelectStr = "SELECT A.PROD_CLS_ID, B.COLOR_ID, A.EDITION " +
                                       "FROM TFR_DTL A INNER JOIN PRODUCT B " +
                                       "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                                       "WHERE A.TFR_NUM = :TFR_NUM1 AND B.DELETED = '" + "F" + "' " +
                                       "GROUP BY A.PROD_CLS_ID, B.COLOR_ID, A.EDITION ";
                    }
                    else {
                        //存在系列问题时，以TFR所选择的SKU的属性为准，
                        //也就是exists(select ... from tfr_dtl...)
                        subSelectStr = "SELECT A.PROD_CLS_ID, B.COLOR_ID, B.EDITION " +
                                       "FROM TFR_DTL A INNER JOIN PRODUCT B " +
                                       "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                                       "WHERE A.TFR_NUM = :TFR_NUM1 AND B.DELETED = '" + "F" + "' " +
                                       "GROUP BY A.PROD_CLS_ID, B.COLOR_ID, B.EDITION ";
                    }

                    // Every branch binds its TFR number as TFR_NUM1, so the outer query binds
                    // TFR_NUM1 whichever subquery was chosen.
                    namedStatement.prepare(
                        "SELECT A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.MULTI_COLOR, " +
                        "$IIF$(A.MULTI_COLOR = 'T' , B.COLOR_ID, A.COLOR_ID) AS COLOR_ID, " +
                        "A.MULTI_EDITION, " +
                        "$IIF$(A.MULTI_EDITION = 'T' , B.EDITION, A.EDITION) AS EDITION, " +
                        "A.GENDER, A.PROD_CAT_ID, G.PROD_CAT_NAME, A.SPEC_SCP_ID, H.SPEC_SCP_NAME, " +
                        "A.SPEC_GRP_ID, D.EGN_STR, D.SAT_ID, F.SAT_NUM, A.QTY_DIGIT, " +
                        "D.UNIT_QTY, D.REQD_DATE, D.BOX, D.LINE_NUM, D.REMARKS, " +
                        "E.UNIT_PRICE, E.DISC_RATE, E.FNL_PRICE, E.TAX_RATE, E.MK_UNIT_PRICE, " +
                        "E.TAX, E.MKV, I.UNIT_CODE AS BXI_UNIT_CODE, I.UNIT_NAME AS BXI_UNIT_NAME " +
                        "FROM ((((((((PROD_CLS A LEFT OUTER JOIN (" + subSelectStr + ") B " +
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                        "INNER JOIN (SELECT DISTINCT PROD_CLS_ID FROM TFR_DTL " +
                        "WHERE TFR_NUM = :TFR_NUM2 AND PREELECTED = '" + "T" + "' " +
                        "AND CANCELLED = '" + "F" + "') C " +
                        "ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN (SELECT * FROM IBI_BXI WHERE UNIT_ID = :UNIT_ID1 AND IBI_NUM = :IBI_NUM1) D " +
                        "ON (B.PROD_CLS_ID = D.PROD_CLS_ID AND B.COLOR_ID = D.COLOR_ID AND B.EDITION = D.EDITION)) " +
                        "LEFT OUTER JOIN (SELECT C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                        "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, " +
                        "MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, " +
                        "MAX(A.TAX) AS TAX , MAX(A.MKV) AS MKV " +
                        "FROM ((IBI_DTL A INNER JOIN PRODUCT B " +
                        "ON(A.PROD_ID = B.PROD_ID)) " +
                        "INNER JOIN IBI_BXI C ON (B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND B.EDITION = C.EDITION)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID2 AND A.IBI_NUM = :IBI_NUM2 AND B.DELETED = '" + "F" + "' " +
                        "GROUP BY C.PROD_CLS_ID, C.COLOR_ID, C.EDITION) E " +
                        "ON (D.PROD_CLS_ID = E.PROD_CLS_ID AND D.COLOR_ID = E.COLOR_ID AND D.EDITION = E.EDITION)) " +
                        "LEFT OUTER JOIN SAT F ON (D.SAT_ID = F.SAT_ID)) " +
                        "LEFT OUTER JOIN PROD_CAT G ON (A.PROD_CAT_ID = G.PROD_CAT_ID)) " +
                        "LEFT OUTER JOIN SPEC_SCP H ON (A.SPEC_SCP_ID = H.SPEC_SCP_ID)) " +
                        "LEFT OUTER JOIN SYS_UNIT I ON (I.UNIT_ID = $IIF$($POS$(D.EGN_STR, \'" + "@" +
                        "\') >= 1, $STRTONUMBER$($SUBSTR$(D.EGN_STR, $POS$(D.EGN_STR, \'" + "@" +
                        "\') + 1, $STRLEN$(D.EGN_STR))), NULL))) " +
                        "WHERE (A.PROD_STATUS <> :PROD_STATUS AND (A.SHARED = :SHARED OR A.CTRL_UNIT_ID = :CTRL_UNIT_ID)) " +
                        "AND A.PROD_CLS_ID = :PROD_CLS_ID " +
                        "ORDER BY A.PROD_CLS_CODE, $IIF$(A.MULTI_COLOR = \'" + "T" + "\', B.COLOR_ID, A.COLOR_ID), " +
                        "$IIF$(A.MULTI_EDITION = \'" + "T" + "\', B.EDITION, A.EDITION)");

                    namedStatement.setString("PROD_STATUS", "D");
                    namedStatement.setString("SHARED", "T");
                    namedStatement.setBigDecimal("CTRL_UNIT_ID", ownerId);
                    namedStatement.setString("TFR_NUM1", tfrNum);
                    namedStatement.setString("TFR_NUM2", tfrNum);
                    namedStatement.setBigDecimal("UNIT_ID1", ownerId);
                    namedStatement.setBigDecimal("UNIT_ID2", ownerId);
                    // outIbiNum is the number read back from the IBI row, and both IBI_DTL and
                    // IBI_BXI are filtered by it together with the owner unit.
                    namedStatement.setString("IBI_NUM1", outIbiNum);
                    namedStatement.setString("IBI_NUM2", outIbiNum);
                    namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);

                    rs = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, recordSet);

                    //价格字段全部为空的记录，填入计价结果及市价。
                    for (int i = 0; i < recordSet.recordCount(); i++) {
                        Record theRecord = recordSet.getRecord(i);

                        // The same all-null rule as on the SKU path applies. Only combinations
                        // with no stored prices receive the computed defaults and the market final
                        // price.
                        if (theRecord.getField("UNIT_PRICE").isNull() &&
                            theRecord.getField("DISC_RATE").isNull() &&
                            theRecord.getField("FNL_PRICE").isNull() &&
                            theRecord.getField("TAX_RATE").isNull() &&
                            theRecord.getField("MK_UNIT_PRICE").isNull()) {

                            theRecord.getField("UNIT_PRICE").setNumber(((PriceValue)priceValueHolder.value).unitPrice);
                            theRecord.getField("DISC_RATE").setNumber(((PriceValue)priceValueHolder.value).discountRate);
                            theRecord.getField("FNL_PRICE").setNumber(((PriceValue)priceValueHolder.value).finalPrice);
                            theRecord.getField("TAX_RATE").setNumber(((PriceValue)priceValueHolder.value).taxRate);
                            theRecord.getField("MK_UNIT_PRICE").setNumber(((PriceValue)marketPriceValueHolder.value).finalPrice);
                            theRecord.post();
                        }
                    }
                }
            }
            namedStatement.close();

            return true;
        }
        catch(Exception e){
            // No rollback is requested here, unlike in buildIntent and store. Every statement in
            // fetch is a SELECT, and the only changes are to the caller's in-memory record set.
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }

    /**
     * Build default intent入口方法，保存或订立调出单($IBI)
     * @param tfrNum String
     * @param topics HashMap
     * @param intentHolder VariantHolder
     * @param errorHolder VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean buildIntent(String tfrNum, HashMap<String, Object> topics, VariantHolder<Object> intentHolder,
                               VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // topics must carry RCV_WAREH_ID as a BigDecimal, BXI_ENABLED as a Boolean and
            // IBI_TYPE as a String. A missing BXI_ENABLED fails when it is converted to 'T' or 'F'
            // below, and the method returns false.
            BigDecimal rcvWarehId = (BigDecimal)topics.get("RCV_WAREH_ID");
            Boolean bxiEnabled = (Boolean)topics.get("BXI_ENABLED");
            String ibiType = (String)topics.get("IBI_TYPE");
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());

            //Step 1 判断权限：
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String internalBusinessDataPrivilegeField =
                sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
            // The same privilege rule as in fetch and store. The receiving warehouse is validated
            // only for the two parameter values that include RECEIVER.
            if (internalBusinessDataPrivilegeField.equals("RECEIVER") ||
                internalBusinessDataPrivilegeField.equals("DELIVER AND RECEIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_FAIR_ORDER", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            //Step 2 判断调入仓是否属于该调令。
            namedStatement.prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP " +
                                    "WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            namedStatement.setString("TFR_NUM", tfrNum);
            namedStatement.setBigDecimal("PTP_ID", rcvWarehId);
            ResultSet rs = namedStatement.executeQuery();
            int count = 0;

            // COUNT(*) returns a single row, and the break makes it explicit that only that first
            // value is read.
            while (rs.next()) {
                count = rs.getInt("CNT");
                break;
            }
            rs.close();

            // A warehouse with no TFR_PTP row for this TFR is rejected before any IBI is looked up
            // or created.
            if (count <= 0) {
                throw new Exception(messages.getString("MSG_RCV_WAREH_IS_NOT_BELONG_TO_TFR"));
            }

            //Step 3 该调令的调入方的选款单如果已经被锁定，则不允许对选款单进行编辑操作。
            namedStatement.prepare("SELECT FINISHED FROM TFR_PTP " +
                                    "WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            namedStatement.setString("TFR_NUM", tfrNum);
            namedStatement.setBigDecimal("PTP_ID", rcvWarehId);
            rs = namedStatement.executeQuery();
            String finished = "";

            if (rs.next()) {
                finished = rs.getString("FINISHED");
            }
            rs.close();

            // A finished TFR_PTP row blocks both opening and creating an IBI, the same check fetch
            // makes before loading rows.
            if (BoolStr.getBoolean(finished)) {
                throw new Exception(messages.getString("MSG_TFR_PTP_FAIR_ORDER_FINISHED"));
            }

            //Step 4 查询Ibi，若已存在，则打开，否则新增。
            String ibiNum = "";

            namedStatement.prepare(
                "SELECT A.IBI_NUM FROM IBI A " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.TFR_NUM = :TFR_NUM AND " +
                "A.RCV_WAREH_ID = :RCV_WAREH_ID AND " +
                "A.BXI_ENABLED = :BXI_ENABLED AND A.PROGRESS = :PROGRESS AND " +
                "A.SUSPENDED = :SUSPENDED AND A.CANCELLED = :CANCELLED"
                );
            // The search matches only an IBI for the same owner, TFR, warehouse and BXI setting
            // that has PROGRESS 'PG' and is neither suspended nor cancelled. Only the first match
            // is used. An open IBI with BXI 'F' is therefore not reused when the caller asks for
            // BXI true; a new one is created instead.
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("TFR_NUM", tfrNum);
            namedStatement.setBigDecimal("RCV_WAREH_ID", rcvWarehId);
            namedStatement.setString("BXI_ENABLED", bxiEnabled.booleanValue() ? "T" : "F");
            namedStatement.setString("PROGRESS", "PG");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");

            rs = namedStatement.executeQuery();

            while (rs.next()) {
                ibiNum = rs.getString("IBI_NUM");
                break;
            }
            rs.close();

            // Holders shared by both branches. aObjectsHolder carries the structure,
            // tobeSavedHolder the generated key, and savedHolder what add saved.
            InternalIntentHome internalIntentHome = WaiterFactory.getWaiter(InternalIntentHome.class);

            VariantHolder aObjectsHolder = new VariantHolder();
            VariantHolder tobeSavedHolder = new VariantHolder();
            VariantHolder savedHolder = new VariantHolder();

            // An existing open IBI is loaded by its key array (owner unit, IBI number) straight
            // into intentHolder, and nothing is inserted.
            if (ibiNum.length() > 0) {
                if (!internalIntentHome.get(new Object[]{ownerId, ibiNum}, intentHolder, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            else {
                //Step 5 获取当前调令单对应的IBITYPE的RQD_CTRL控制状态：
                IbiTypeHome ibiTypeHome = WaiterFactory.getWaiter(IbiTypeHome.class);
                VariantHolder rcdSetHolder = new VariantHolder();
                rcdSetHolder.value = new TransientRecordSet();

                // The IBI type's record supplies RQD_CTRL. Only its first record is read, and that
                // value is copied onto the new header.
                if (!ibiTypeHome.get(ibiType, rcdSetHolder, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }

                String requiredControl = ((RecordSet)rcdSetHolder.value).getRecord(0).getField("RQD_CTRL").getString();

                //Step 6 新增一张责任单：
                aObjectsHolder.value = new TransientRecordSet[]{
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
                // getStructure fills the three TransientRecordSets with their column layout. Only
                // index 0, the header, gets a record below; sets 1 and 2 are sent empty.
                if (!internalIntentHome.getStructure(aObjectsHolder, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }

                RecordSet rcs0 = ((RecordSet[])aObjectsHolder.value)[0];
                RecordSet rcs1 = ((RecordSet[])aObjectsHolder.value)[1];
                RecordSet rcs2 = ((RecordSet[])aObjectsHolder.value)[2];

                // UNIT_ID and IBI_NUM are not set on the appended header. They come back from add
                // in tobeSavedHolder and are copied in afterwards.
                Record rcd0 = rcs0.append();

                rcd0.getField("TFR_NUM").setString(tfrNum);
                rcd0.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
                rcd0.getField("IBI_TYPE").setString(ibiType);
                rcd0.getField("BXI_ENABLED").setString(bxiEnabled.booleanValue() ? "T" : "F");
                rcd0.getField("RQD_CTRL").setString(requiredControl);

                // post commits the header fields to the record, so saveToDeltaRecordSet sees it as
                // a new record.
                rcd0.post();

                // The three sets are converted in the same order, so index 0 of drsts is still the
                // header when add receives it.
                DeltaRecordSet[] drsts = new DeltaRecordSet[3];

                drsts[0] = new DeltaRecordSet();
                drsts[1] = new DeltaRecordSet();
                drsts[2] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcs0, drsts[0]);
                RecordSetHelper.saveToDeltaRecordSet(rcs1, drsts[1]);
                RecordSetHelper.saveToDeltaRecordSet(rcs2, drsts[2]);

                savedHolder = new VariantHolder();

                // grantPasskey is called before add and revokePasskey in finally, so the grant is
                // withdrawn even when add fails or throws.
                boolean hasPasskey = false;
                try {
                    sysUserPaHome.grantPasskey();
                    if (!internalIntentHome.add(null, (Object) drsts, tobeSavedHolder, savedHolder, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
                finally {
                    if (!hasPasskey) {
                        sysUserPaHome.revokePasskey();
                    }
                }
                // On success the caller gets what add saved. The cast below shows it is a
                // DeltaRecordSet array whose element 0 is the header.
                intentHolder.value = savedHolder.value;

                // tobeSavedHolder holds an Object array whose elements 0 and 1 are the generated
                // unit id and IBI number. They are written into the header's new record so the
                // caller can see the key.
                BigDecimal genUnitId = (BigDecimal) ( (Object[]) tobeSavedHolder.value)[0];
                String tmpIbiNum = (String) ( (Object[]) tobeSavedHolder.value)[1];

                DeltaRecordSet hdrRcdSet = ( (DeltaRecordSet[]) intentHolder.value)[0];
                hdrRcdSet.getNewRecord(0).getField("UNIT_ID").setNumber(genUnitId);
                hdrRcdSet.getNewRecord(0).getField("IBI_NUM").setString(tmpIbiNum);
            }
            return true;
        }
        catch(Exception ex){
            // The rollback flag is raised on every failure, so a header inserted by add before a
            // later error is undone with the transaction.
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Store member recordset default<p>
     * bxiEnabled 为 false 时执行 IBI_DTL的存储，否则，按字构展开存储 IBI_DTL 并执行IBI_BXI的存储
     * @param tfrNum String 调令单号。
     * @param ibiNum String 责任单号。
     * @param dirtyDataSet DeltaRecordSet 明细。
     * @param dirtyHeaderHolder VariantHolder 计算的表头合计字段值。
     * @param errorHolder VariantHolder 错误信息。
     * @return boolean 执行结果 true 成功，false 失败。
     * @throws RemoteException
     */
    public boolean store(String tfrNum, String ibiNum, Object dirtyDataSet,
                         VariantHolder<HashMap<String, Object>> dirtyHeaderHolder,
                         VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // The owner unit scopes the IBI lookup, the header updates, the IBI_DTL deletes and
            // inserts, and the ResolveHelper keys.
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysInformationHome sysInformationHome = WaiterFactory.getWaiter(
                SysInformationHome.class);
            // OP_TIME is taken from SysInformationHome.now() rather than the local clock, and both
            // header updates use this single value.
            Date now = sysInformationHome.now();
            // Collects the TTL_QTY and TTL_VAL returned to the caller. It stays empty when the
            // delta has no records.
            HashMap savedHeaderValues = new HashMap();

            RecordSet rcs ;
            //Step 1 读取责任单表头的状态及原始合计数。
            DeltaRecordSet drs = (DeltaRecordSet) dirtyDataSet;
            String bxiEnabled = "";
            BigDecimal rcvWarehId = null;

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            namedStatement.prepare(
                "SELECT A.BXI_ENABLED, A.PROGRESS, A.IBI_NUM, A.SUSPENDED, A.CANCELLED, A.RCV_WAREH_ID, " +
                "A.TTL_QTY, A.TTL_VAL, A.TTL_BOX, A.TTL_TAX, A.TTL_MKV " +
                "FROM IBI A " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.IBI_NUM = :IBI_NUM");
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("IBI_NUM", ibiNum);
            ResultSet resultSet = namedStatement.executeQuery();
            String progress = "";
            String str_ibiNum = "";
            String suspended = "";
            String cancelled = "";

            //原始统计数
            BigDecimal orgTtlQty = BigDecimal.ZERO;
            BigDecimal orgTtlVal = BigDecimal.ZERO;
            BigDecimal orgTtlTax = BigDecimal.ZERO;
            BigDecimal orgTtlMkv = BigDecimal.ZERO;

            // Only the first matching header row is read. The stored totals become the starting
            // point on the non-BXI path.
            while (resultSet.next()) {
                bxiEnabled = resultSet.getString("BXI_ENABLED");
                progress = resultSet.getString("PROGRESS");
                str_ibiNum = resultSet.getString("IBI_NUM");
                suspended = resultSet.getString("SUSPENDED");
                cancelled = resultSet.getString("CANCELLED");
                rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");

                orgTtlQty = resultSet.getBigDecimal("TTL_QTY");
                orgTtlVal = resultSet.getBigDecimal("TTL_VAL");
                orgTtlTax = resultSet.getBigDecimal("TTL_TAX");
                orgTtlMkv = resultSet.getBigDecimal("TTL_MKV");
                break;
            }

            // An IBI can be saved only while PROGRESS is 'PG' and it is neither suspended nor
            // cancelled. A missing IBI also fails here, because progress stays "" and does not
            // equal "PG".
            if ( (!progress.equals("PG")) || (!suspended.equals("F")) || (!cancelled.equals("F"))) {
                throw new Exception(messages.getString("MSG_INTERNAL_FAIR_ORDER_CAN_NOT_BE_SAVE"));
            }

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String internalBusinessDataPrivilegeField =
                sysParameterHome.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
            // Same receiving-warehouse privilege rule as fetch and buildIntent, checked against
            // the warehouse stored on the IBI.
            if (internalBusinessDataPrivilegeField.equals("RECEIVER") ||
                internalBusinessDataPrivilegeField.equals("DELIVER AND RECEIVER")) {
                if (!sysUserPaHome.validate(null, "INTERNAL_FAIR_ORDER", rcvWarehId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // ResolveHelper works on the transaction's connection. Its table and foreignKeyValues
            // are set just before each save or aggregate call below.
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.option = 1;
            HashMap conditionValues = null;

            //明细状态：1 新增，2 修改，3 删除
            if (!BoolStr.getBoolean(bxiEnabled)) {    //保存责任单明细
                // An empty delta writes nothing and leaves the header untouched, and the caller
                // receives an empty map.
                if (drs.recordCount() > 0) {
                    BigDecimal ttlQty = BigDecimal.ZERO;
                    BigDecimal ttlVal = BigDecimal.ZERO;
                    BigDecimal ttlTax = BigDecimal.ZERO;
                    BigDecimal ttlMkv = BigDecimal.ZERO;

                    //加上原始统计数
                    ttlQty = ttlQty.add(orgTtlQty);
                    ttlVal = ttlVal.add(orgTtlVal);
                    ttlTax = ttlTax.add(orgTtlTax);
                    ttlMkv = ttlMkv.add(orgTtlMkv);

                    //根据修改的记录计算表头的合计数
                    for (int icount = 0; icount < drs.recordCount(); icount++) {
                        // Only records in state 2 adjust the totals in this loop. Records in
                        // states 1 and 3 pass to resolveHelper.save without changing ttlQty and
                        // the other totals.
                        if (drs.getState(icount) == 2) {
                            BigDecimal oldQty = BigDecimal.ZERO;
                            BigDecimal newQty = BigDecimal.ZERO;
                            BigDecimal oldVal = BigDecimal.ZERO;
                            BigDecimal newVal = BigDecimal.ZERO;
                            BigDecimal oldTax = BigDecimal.ZERO;
                            BigDecimal newTax = BigDecimal.ZERO;
                            BigDecimal oldMkv = BigDecimal.ZERO;
                            BigDecimal newMkv = BigDecimal.ZERO;

                            // A null field counts as zero, so a quantity going from null to 4 adds
                            // 4 and one going from 4 to null subtracts 4.
                            boolean oldQtyIsNull = drs.getOldRecord(icount).getField("QTY").isNull() ? true : false;
                            boolean newQtyIsNull = drs.getNewRecord(icount).getField("QTY").isNull() ? true : false;
                            boolean oldValIsNull = drs.getOldRecord(icount).getField("VAL").isNull() ? true : false;
                            boolean newValIsNull = drs.getNewRecord(icount).getField("VAL").isNull() ? true : false;
                            boolean oldTaxIsNull = drs.getOldRecord(icount).getField("TAX").isNull() ? true : false;
                            boolean newTaxIsNull = drs.getNewRecord(icount).getField("TAX").isNull() ? true : false;
                            boolean oldMkvIsNull = drs.getOldRecord(icount).getField("MKV").isNull() ? true : false;
                            boolean newMkvIsNull = drs.getNewRecord(icount).getField("MKV").isNull() ? true : false;

                            //进行非空的处理（如果原来的数量他为空，我们可以认为他的原始数量是ZERO，金额字段也是如此）
                            if (oldQtyIsNull) {
                                oldQty = BigDecimal.ZERO;
                            }
                            else {
                                oldQty = drs.getOldRecord(icount).getField("QTY").getNumber();
                            }

                            if (newQtyIsNull) {
                                newQty = BigDecimal.ZERO;
                            }
                            else {
                                newQty = drs.getNewRecord(icount).getField("QTY").getNumber();
                            }

                            if (oldValIsNull) {
                                oldVal = BigDecimal.ZERO;
                            }
                            else {
                                oldVal = drs.getOldRecord(icount).getField("VAL").getNumber();
                            }

                            if (newValIsNull) {
                                newVal = BigDecimal.ZERO;
                            }
                            else {
                                newVal = drs.getNewRecord(icount).getField("VAL").getNumber();
                            }

                            if (oldTaxIsNull) {
                                oldTax = BigDecimal.ZERO;
                            }
                            else {
                                oldTax = drs.getOldRecord(icount).getField("TAX").getNumber();
                            }

                            if (newTaxIsNull) {
                                newTax = BigDecimal.ZERO;
                            }
                            else {
                                newTax = drs.getNewRecord(icount).getField("TAX").getNumber();
                            }

                            if (oldMkvIsNull) {
                                oldMkv = BigDecimal.ZERO;
                            }
                            else {
                                oldMkv = drs.getOldRecord(icount).getField("MKV").getNumber();
                            }

                            if (newMkvIsNull) {
                                newMkv = BigDecimal.ZERO;
                            }
                            else {
                                newMkv = drs.getNewRecord(icount).getField("MKV").getNumber();
                            }

                            //修改的记录首先判断其是否是出现了从无到有的情况
                            //判断其状态是否被改变
                            if (drs.getState(icount) == 2) {
                                // A quantity that goes from null to a value is turned into an
                                // insert, and one that goes from a value to null into a delete.
                                // resolveHelper.save then inserts or removes the IBI_DTL row
                                // instead of updating it.
                                if (oldQtyIsNull && (!newQtyIsNull)) {                       //出现从无到有的状况，按新增处理
                                    drs.setState(icount, 1);
                                }
                                else if ( (!oldQtyIsNull) && newQtyIsNull) {               //出现从有到无的状况，需要进行删除
                                    drs.setState(icount, 3);
                                }
                            }

                            // Example: stored TTL_QTY 100 and a row changed from 3 to 5 gives 100
                            // + (5 - 3) = 102. VAL, TAX and MKV follow the same arithmetic.
                            ttlQty = ttlQty.add(newQty.subtract(oldQty));
                            ttlVal = ttlVal.add(newVal.subtract(oldVal));
                            ttlTax = ttlTax.add(newTax.subtract(oldTax));
                            ttlMkv = ttlMkv.add(newMkv.subtract(oldMkv));
                        }
                    }

                    //直接更新Ibi
                    namedStatement.prepare(
                        "UPDATE IBI SET TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL, " +
                        "TTL_TAX = :TTL_TAX, TTL_MKV = :TTL_MKV, " +
                        "OPR_ID = :OPR_ID, OP_TIME = :OP_TIME " +
                        "WHERE UNIT_ID = :UNIT_ID AND " +
                        "IBI_NUM = :IBI_NUM");
                    // The header is written before the detail rows are resolved. Both statements
                    // run on the same transaction, and any failure rolls both back through the
                    // catch.
                    namedStatement.setBigDecimal("TTL_QTY", ttlQty);
                    namedStatement.setBigDecimal("TTL_VAL", ttlVal);
                    namedStatement.setBigDecimal("TTL_TAX", ttlTax);
                    namedStatement.setBigDecimal("TTL_MKV", ttlMkv);

                    // The session's USER_ID is stored as OPR_ID together with the shared OP_TIME.
                    BigDecimal ownerId1 = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
                    namedStatement.setBigDecimal("OPR_ID", ownerId1);
                    namedStatement.setTimestamp("OP_TIME", new Timestamp(now.getTime()));

                    namedStatement.setBigDecimal("UNIT_ID", ownerId);
                    namedStatement.setString("IBI_NUM", str_ibiNum);

                    namedStatement.executeUpdate();

                    //更新责任单明细
                    resolveHelper.table = "IBI_DTL";
                    // The foreign-key values supply UNIT_ID and IBI_NUM for the IBI_DTL rows that
                    // resolveHelper.save writes from the delta.
                    conditionValues = new HashMap();
                    conditionValues.put("UNIT_ID", ownerId);
                    conditionValues.put("IBI_NUM", str_ibiNum);
                    resolveHelper.foreignKeyValues = conditionValues;

                    //直接利用resolve明细
                    resolveHelper.save(drs);

                    // Only quantity and value totals go back to the caller; TTL_TAX and TTL_MKV
                    // are written to the header only.
                    savedHeaderValues.put("TTL_QTY", ttlQty);
                    savedHeaderValues.put("TTL_VAL", ttlVal);
                }
            }
            else {                          //保存 IBI_BXI
                if (drs.recordCount() > 0) {
                    rcs = new RecordSet();

                    // The query expands one style, color and edition under an EGN_STR into SKUs
                    // through EGN_TBL_DTL. QTY is the EGN_TBL_DTL quantity times the box count,
                    // and VAL is that times the final price. For example, quantity 2 for a spec,
                    // BOX 3 and FNL_PRICE 50 give QTY 6 and VAL 300. SKUs without a row for that
                    // EGN_STR are dropped by the B.EGN_STR condition.
                    String str_sql = "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, " +
                                     "A.SPEC_ID, B.QTY * :BOX1 AS QTY, " +
                                     "B.QTY * :BOX2 * :FNL_PRICE1 AS VAL " +
                                     "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) " +
                                     "WHERE (A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND " +
                                     "A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR) " +
                                     "ORDER BY A.PROD_ID";

                    EigenStringHome eigenStringHome = WaiterFactory.getWaiter(
                        EigenStringHome.class);

                    //对每一条明细记录，先判断其“EGN_STR”字段是否（无／有→有／无）。
                    //第一步 进行修改前后的状态的字段修改
                    for (int irow = 0; irow < drs.recordCount(); irow++) {
                        //记录后续处理的字段
                        BigDecimal prodClsId = drs.getNewRecord(irow).getField("PROD_CLS_ID").getNumber();
                        // All key and price values are read from the new version of the record,
                        // and the old version supplies only EGN_STR and the BOX null check.
                        BigDecimal colorId = drs.getNewRecord(irow).getField("COLOR_ID").getNumber();
                        String edition = drs.getNewRecord(irow).getField("EDITION").getString();
                        String egnStr = drs.getNewRecord(irow).getField("EGN_STR").getString();
                        String oldEgnStr = drs.getOldRecord(irow).getField("EGN_STR").getString();
                        String newEgnStr = drs.getNewRecord(irow).getField("EGN_STR").getString();
                        boolean oldBoxIsNull = drs.getOldRecord(irow).getField("BOX").isNull();
                        boolean newBoxIsNull = drs.getNewRecord(irow).getField("BOX").isNull();

                        BigDecimal box;

                        // An empty BOX counts as zero. Every expanded QTY then becomes zero, and
                        // no IBI_DTL row is updated or inserted for this record.
                        if (newBoxIsNull) {
                            box = BigDecimal.ZERO;
                        }
                        else {
                            box = drs.getNewRecord(irow).getField("BOX").getNumber();
                        }

                        BigDecimal taxRate = drs.getNewRecord(irow).getField("TAX_RATE").getNumber();
                        BigDecimal mkUnitPrice = drs.getNewRecord(irow).getField("MK_UNIT_PRICE").getNumber();

                        //判断其状态是否被改变
                        if (drs.getState(irow) == 2) {
                            // A changed row becomes an insert only when EGN_STR goes from empty to
                            // set and BOX from null to a value. It becomes a delete only when both
                            // go the other way. For example, old "" with null BOX and new EGN_STR
                            // with BOX 2 becomes state 1.
                            if ( (oldEgnStr.length() == 0) && (newEgnStr.length() != 0)) {
                                if (oldBoxIsNull && (!newBoxIsNull)) {                      //出现从无到有的状况，按新增处理
                                    drs.setState(irow, 1);
                                }
                            }
                            else if ( (oldEgnStr.length() != 0) && (newEgnStr.length() == 0)) {                      //出现从有到无的状况，需要进行删除
                                if ( (!oldBoxIsNull) && newBoxIsNull) {
                                    drs.setState(irow, 3);
                                }
                            }
                        }

                        //登记新增或修改后的字构：
                        if (drs.getState(irow) == 1) {
                            // New rows register their EGN_STR. Changed rows register it only when
                            // the EGN_STR text differs from the old one.
                            eigenStringHome.register(egnStr);
                        }
                        else if (drs.getState(irow) == 2) {
                            if (!oldEgnStr.equals(egnStr)) {
                                eigenStringHome.register(egnStr);
                            }
                        }

                        //第二步 按字构展开为SKU明细
                        namedStatement.prepare(str_sql);
                        // The expansion uses the new EGN_STR and new BOX. Its rows decide which
                        // IBI_DTL records are written in the third step.
                        namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
                        namedStatement.setBigDecimal("COLOR_ID", colorId);
                        namedStatement.setString("EDITION", edition);
                        namedStatement.setString("EGN_STR", egnStr);
                        namedStatement.setBigDecimal("BOX1", box);
                        namedStatement.setBigDecimal("BOX2", box);
                        namedStatement.setBigDecimal("FNL_PRICE1",
                                                       drs.getNewRecord(irow).getField("FNL_PRICE").getNumber());
                        ResultSet rs = namedStatement.executeQuery();
                        RecordSetHelper.loadFromResultSet(rs, rcs);

                        //字构被修改时，删除旧字构中有而新字构中没有的IBI_DTL记录
                        if ( ((drs.getState(irow) == 2) && !oldEgnStr.equals(egnStr)) || (drs.getState(irow) == 3)) {
                            // The new expansion is cloned before the old one is loaded, so the
                            // comparison below has both the old and the new SKU lists.
                            RecordSet oldRcs = new RecordSet();
                            RecordSet newRcs = (RecordSet) rcs.clone();

                            //将原始的行从数据库中读入
                            namedStatement.prepare(str_sql);
                            namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
                            namedStatement.setBigDecimal("COLOR_ID", colorId);
                            namedStatement.setString("EDITION", edition);
                            // The old EGN_STR is expanded with the new BOX and price. Only its
                            // PROD_ID list is used, to find the SKUs that should disappear.
                            namedStatement.setString("EGN_STR", oldEgnStr);
                            namedStatement.setBigDecimal("BOX1", box);
                            namedStatement.setBigDecimal("BOX2", box);
                            namedStatement.setBigDecimal("FNL_PRICE1",
                                                           drs.getNewRecord(irow).getField("FNL_PRICE").getNumber());
                            rs = namedStatement.executeQuery();
                            RecordSetHelper.loadFromResultSet(rs, oldRcs);

                            //开始进行反向删除：
                            for (int cnt1 = 0; cnt1 < oldRcs.recordCount(); cnt1++) {
                                // Each old PROD_ID is searched for in the new list with compareTo,
                                // so values such as 5 and 5.0 still count as the same product.
                                // Example: the old set covers three specs and the new covers two,
                                // so only the dropped spec's IBI_DTL row is deleted.
                                boolean foundFlag = false;
                                BigDecimal oldProdId = oldRcs.getRecord(cnt1).getField("PROD_ID").getNumber();

                                for (int cnt2 = 0; cnt2 < newRcs.recordCount(); cnt2++) {
                                    if (oldProdId.compareTo(newRcs.getRecord(cnt2).getField("PROD_ID").getNumber()) ==
                                        0) {
                                        foundFlag = true;
                                        break;
                                    }
                                }

                                if (!foundFlag) {
                                    namedStatement.prepare("DELETE FROM IBI_DTL " +
                                        "WHERE UNIT_ID = :UNIT_ID AND " +
                                        "IBI_NUM = :IBI_NUM AND " +
                                        "PROD_ID = :PROD_ID");
                                    namedStatement.setBigDecimal("UNIT_ID", ownerId);
                                    namedStatement.setString("IBI_NUM", str_ibiNum);
                                    namedStatement.setBigDecimal("PROD_ID", oldProdId);

                                    namedStatement.executeUpdate();
                                }
                            }
                        }

                        //第三步 保存SKU明细（仅仅在数量非零的情况下）
                        for (int cnt = 0; cnt < rcs.recordCount(); cnt++) {
                            // Rows are written as update-then-insert. The UPDATE runs first, and
                            // the INSERT is used only when it touched no row. Rows whose expanded
                            // QTY is zero are skipped entirely.
                            BigDecimal unitQty = rcs.getRecord(cnt).getField("QTY").getNumber();
                            BigDecimal val = rcs.getRecord(cnt).getField("VAL").getNumber();

                            if (unitQty.compareTo(BigDecimal.ZERO) != 0) {
                                BigDecimal prodId = rcs.getRecord(cnt).getField("PROD_ID").getNumber();

                                namedStatement.prepare(
                                    "UPDATE IBI_DTL SET " +
                                    "QTY = :QTY, VAL = :VAL, TAX = :TAX, MKV = :MKV WHERE " +
                                    "UNIT_ID = :UNIT_ID AND " +
                                    "IBI_NUM = :IBI_NUM AND " +
                                    "PROD_ID = :PROD_ID");

                                namedStatement.setBigDecimal("QTY", unitQty);
                                namedStatement.setBigDecimal("VAL",
                                                               val);

                                // TAX is taken out of a tax-inclusive value, val / (1 + rate) *
                                // rate, computed in double and rounded half-up to two places. For
                                // example, VAL 113 at rate 0.13 gives 113 / 1.13 = 100, times 0.13
                                // = 13.00. A zero rate gives zero tax.
                                if (taxRate.compareTo(BigDecimal.ZERO) == 0) {
                                    namedStatement.setBigDecimal("TAX", BigDecimal.ZERO);
                                }
                                else {
                                    namedStatement.setBigDecimal("TAX",
                                        new BigDecimal( (val.doubleValue() / (1 + taxRate.doubleValue())) *
                                                       taxRate.doubleValue()).setScale(2,
                                        BigDecimal.ROUND_HALF_UP));
                                }

                                // MKV is the market unit price times the expanded quantity,
                                // rounded half-up to two places. For example, 60 times QTY 6 gives
                                // 360.00.
                                namedStatement.setBigDecimal("MKV",
                                                               new BigDecimal(mkUnitPrice.doubleValue() *
                                    unitQty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                                namedStatement.setBigDecimal("UNIT_ID", ownerId);
                                namedStatement.setString("IBI_NUM", str_ibiNum);
                                namedStatement.setBigDecimal("PROD_ID", prodId);

                                // The returned update count tells whether this IBI already had a
                                // row for the SKU.
                                int tempInt = namedStatement.executeUpdate();

                                if (tempInt == 0) {
                                    //说明以前的责任单明细当中没有这一条记录，需要插入
                                    namedStatement.prepare(
                                        "INSERT INTO IBI_DTL(UNIT_ID, IBI_NUM, PROD_ID, " +
                                        "LINE_NUM, ROW_NUM, REQD_DATE, " +
                                        "UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, MK_UNIT_PRICE, " +
                                        "QTY, VAL, TAX, MKV, REMARKS) " +
                                        "VALUES(:UNIT_ID, :IBI_NUM, :PROD_ID, " +
                                        ":LINE_NUM, :ROW_NUM, :REQD_DATE, " +
                                        ":UNIT_PRICE, :DISC_RATE, :FNL_PRICE, :TAX_RATE, :MK_UNIT_PRICE, " +
                                        ":QTY, :VAL, :TAX, :MKV, :REMARKS)");

                                    namedStatement.setBigDecimal("UNIT_ID", ownerId);
                                    namedStatement.setString("IBI_NUM", str_ibiNum);
                                    namedStatement.setBigDecimal("PROD_ID", prodId);
                                    // LINE_NUM and ROW_NUM are both the SKU's position within this
                                    // record's expansion. They start again at 0 for every delta
                                    // record.
                                    namedStatement.setBigDecimal("LINE_NUM", new BigDecimal(cnt));
                                    namedStatement.setBigDecimal("ROW_NUM", new BigDecimal(cnt));

                                    // REQD_DATE comes from the IBI_BXI record and is turned into a
                                    // java.sql.Date; an empty value is bound as null.
                                    if (!drs.getNewRecord(irow).getField("REQD_DATE").isNull()) {
                                        namedStatement.setDate("REQD_DATE",
                                                                 new java.sql.Date(drs.getNewRecord(irow).
                                            getField(
                                                "REQD_DATE").getDate().getTime()));
                                    }
                                    else {
                                        namedStatement.setDate("REQD_DATE", null);
                                    }

                                    // Unit price, discount, final price, tax rate and market price
                                    // are copied from the BXI record unchanged to every SKU row it
                                    // expands into.
                                    namedStatement.setBigDecimal("UNIT_PRICE",
                                                                   drs.getNewRecord(irow).getField("UNIT_PRICE").
                                                                   getNumber());
                                    namedStatement.setBigDecimal("DISC_RATE",
                                                                   drs.getNewRecord(irow).getField("DISC_RATE").
                                                                   getNumber());
                                    namedStatement.setBigDecimal("FNL_PRICE",
                                                                   drs.getNewRecord(irow).getField("FNL_PRICE").
                                                                   getNumber());
                                    namedStatement.setBigDecimal("TAX_RATE",
                                                                   drs.getNewRecord(irow).getField("TAX_RATE").
                                                                   getNumber());
                                    namedStatement.setBigDecimal("MK_UNIT_PRICE",
                                                                   drs.getNewRecord(irow).getField("MK_UNIT_PRICE").
                                                                   getNumber());
                                    namedStatement.setBigDecimal("QTY", unitQty);
                                    namedStatement.setBigDecimal("VAL",
                                                                   val);

                                    if (taxRate.compareTo(BigDecimal.ZERO) == 0) {
                                        namedStatement.setBigDecimal("TAX", BigDecimal.ZERO);
                                    }
                                    else {
                                        namedStatement.setBigDecimal("TAX",
                                            new BigDecimal( (val.doubleValue() / (1 + taxRate.doubleValue())) *
                                                           taxRate.doubleValue()).
                                            setScale(2, BigDecimal.ROUND_HALF_UP));
                                    }

                                    namedStatement.setBigDecimal("MKV",
                                                                   new BigDecimal(mkUnitPrice.doubleValue() *
                                        unitQty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));

                                    // REMARKS are copied from the IBI_BXI record to every inserted
                                    // SKU row. Rows that are only updated keep their existing
                                    // remarks.
                                    namedStatement.setString("REMARKS",
                                                               drs.getNewRecord(irow).getField("REMARKS").
                                                               getString());

                                    namedStatement.executeUpdate();
                                }
                            }
                        }
                    }

                    //按IBI_DTL汇总表头合计数
                    resolveHelper.table = "IBI_DTL";
                    conditionValues = new HashMap();
                    conditionValues.put("UNIT_ID", ownerId);
                    conditionValues.put("IBI_NUM", str_ibiNum);
                    resolveHelper.foreignKeyValues = conditionValues;
                    // Totals are summed again from all IBI_DTL rows of the IBI after the
                    // expansion, instead of being adjusted by differences as on the non-BXI path.
                    ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[4];

                    //0 为求和
                    aggregates[0] = new ResolveHelper.Aggregate(0, "QTY",
                                                                "TTL_QTY");
                    aggregates[1] = new ResolveHelper.Aggregate(0, "VAL",
                                                                "TTL_VAL");
                    aggregates[2] = new ResolveHelper.Aggregate(0, "TAX",
                                                                "TTL_TAX");
                    aggregates[3] = new ResolveHelper.Aggregate(0, "MKV",
                                                                "TTL_MKV");
                    // The returned array keeps the order of the aggregates array, so objects[0] to
                    // objects[3] are the QTY, VAL, TAX and MKV sums.
                    Object[] objects = resolveHelper.aggregate(aggregates, "IBI");

                    //保存 IBI_BXI
                    resolveHelper.table = "IBI_BXI";
                    // The same map is cleared and refilled with the same keys before ResolveHelper
                    // is pointed at IBI_BXI.
                    conditionValues.clear();
                    conditionValues.put("UNIT_ID", ownerId);
                    conditionValues.put("IBI_NUM", str_ibiNum);
                    resolveHelper.foreignKeyValues = conditionValues;

                    // The BXI rows are saved with the states reclassified in the first step, so a
                    // record turned into 3 there is deleted from IBI_BXI here.
                    resolveHelper.save(drs);
                    ResolveHelper.Aggregate[] aggregates1 = new ResolveHelper.Aggregate[1];
                    aggregates1[0] = new ResolveHelper.Aggregate(0, "BOX",
                        "TTL_BOX");
                    // TTL_BOX is summed from IBI_BXI after the save, so it includes the rows just
                    // written.
                    Object[] objects1 = resolveHelper.aggregate(aggregates1, "IBI");

                    //回写表头合计数
                    namedStatement.prepare(
                        "UPDATE IBI SET TTL_QTY = :TTL_QTY, TTL_VAL = :TTL_VAL, " +
                        "TTL_BOX = :TTL_BOX, " +
                        "TTL_TAX = :TTL_TAX, TTL_MKV = :TTL_MKV, " +
                        "OPR_ID = :OPR_ID, OP_TIME = :OP_TIME " +
                        "WHERE UNIT_ID = :UNIT_ID AND " +
                        "IBI_NUM = :IBI_NUM");

                    // The recomputed totals replace the stored header values outright, together
                    // with OPR_ID and OP_TIME.
                    namedStatement.setBigDecimal("TTL_QTY",
                                                   (BigDecimal) objects[0]);
                    namedStatement.setBigDecimal("TTL_VAL",
                                                   (BigDecimal) objects[1]);
                    namedStatement.setBigDecimal("TTL_TAX",
                                                   (BigDecimal) objects[2]);
                    namedStatement.setBigDecimal("TTL_MKV",
                                                   (BigDecimal) objects[3]);
                    namedStatement.setBigDecimal("TTL_BOX",
                                                   (BigDecimal) objects1[0]);

                    BigDecimal ownerId1 = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
                    namedStatement.setBigDecimal("OPR_ID", ownerId1);
                    namedStatement.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
                    namedStatement.setBigDecimal("UNIT_ID", ownerId);
                    namedStatement.setString("IBI_NUM", str_ibiNum);

                    namedStatement.executeUpdate();

                    // As on the non-BXI path, only TTL_QTY and TTL_VAL go back to the caller.
                    savedHeaderValues.put("TTL_QTY", (BigDecimal) objects[0]);
                    savedHeaderValues.put("TTL_VAL", (BigDecimal) objects[1]);
                }
            }

            // The map is handed over even when it is empty, so the caller always receives a map on
            // success.
            dirtyHeaderHolder.value = savedHeaderValues;

            return true;
        }
        catch(Exception ex){
            ExceptionFormat.format(ex, errorHolder);
            // Marks the transaction for rollback, so header updates, IBI_DTL deletes and inserts,
            // and IBI_BXI saves already made are undone together.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Loaded once when the class is initialised, from the bundle named after this package plus
     * ".Res". It supplies the MSG_ texts used by all three methods.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(InternalFairOrderWaiter.class.getPackage().
                                                                      getName() + ".Res");
}
