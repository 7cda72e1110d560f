package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

/**
 * Server-side implementation of the sales return contract home, here providing the empty
 * record-set structures for the header, detail, BXI and application-fee data.
 */
public class SalesReturnContractWaiter implements SalesReturnContractHome {

    /**
     * 取得记录集结构，包括主表、明细表及相关信息。
     *
     * @out recordSets 各记录集的结构。
     */
    public boolean getStructure(VariantHolder<Object> recordSetsHolder, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // When the caller passes no array, four fresh record sets are created so every
            // structure is filled; a caller-supplied array must hold at least four entries in the
            // order header, detail, BXI, application fee, or the casts and indexing below fail and
            // the method returns false.
            if (recordSetsHolder.value == null) {
                recordSetsHolder.value = new RecordSet[] {
                    new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet()
                };
            }
            RecordSet rsHeader = ((RecordSet[]) recordSetsHolder.value)[0];
            RecordSet rsDetail = ((RecordSet[]) recordSetsHolder.value)[1];
            RecordSet rsBXI = ((RecordSet[]) recordSetsHolder.value)[2];
            RecordSet rsAppFee = ((RecordSet[]) recordSetsHolder.value)[3];
            // One statement on the transaction connection is re-prepared for each record set in
            // turn; each query is executed and loaded before the next prepare replaces it.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // A null entry in the array skips that query, so a caller can ask for only some of the
            // structures.
            if (rsHeader != null) {
                // The header joins one return-contract row with its RTC row; every other lookup is
                // a LEFT OUTER JOIN, so a missing unit, warehouse, person or category only yields
                // null name and code columns instead of dropping the row. The join order follows
                // the nested parentheses and must stay balanced when a join is added.
                statement.prepare(
                "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, B.VENDER_ID, " +
                "A.SRC_NUM, A.RTC_NUM, A.SRC_TYPE, B.DOC_DATE, " +
                "B.RTC_TYPE, A.SR_BRDG_MODE, B.IS_SR_ITMD, " +
                "B.IS_PR_ITMD, B.PSC_REQD, B.PSC_NUM, Z.SLC_NUM, " +
                "B.MULTI_IMPL, B.TASKS_IN_DELIV,  B.TASKS_IN_RCV, " +
                "U.PSA_CTLR, B.VENDEE_ID, F.UNIT_CODE AS VENDEE_CODE, " +
                "F.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, " +

                "B.VDE_FSCL_UNIT_ID, M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
                "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, B.ST_UNIT_ID, " +

                "S2.UNIT_NUM AS ST_UNIT_NUM, S.UNIT_NAME AS ST_UNIT_NAME, " +
                "B.ST_WAREH_ID, G.UNIT_NUM AS ST_WAREH_NUM, " +

                "H.UNIT_NAME AS ST_WAREH_NAME, B.VDE_WAREH_ID, " +
                "V.UNIT_NUM AS VDE_WAREH_NUM, " +

                "W.UNIT_NAME AS VDE_WAREH_NAME, B.SPL_ENABLED, " +
                "B.EXBL_RATE, B.VDE_INVD, B.PRC_AUTO_GEN, B.PRC_GEN, " +
                "B.PRC_AUTO_CHK, B.VDR_FSCL_UNIT_ID, N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
                "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, B.TRAN_UNIT_ID, " +

                "X2.UNIT_NUM AS TRAN_UNIT_NUM, Y2.UNIT_NAME AS TRAN_UNIT_NAME, " +
                "B.END_UNIT_ID, T2.UNIT_NUM AS END_UNIT_NUM, " +

                "T.UNIT_NAME AS END_UNIT_NAME, B.END_WAREH_ID, " +
                "D.UNIT_NUM AS END_WAREH_NUM, E.UNIT_NAME AS END_WAREH_NAME, " +

                "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, " +
                "Y.UNIT_NAME AS VDR_WAREH_NAME, B.SRC_AUTO_GEN, " +

                "B.SRC_AUTO_CHK, B.DR_DIFF_JGD, B.PRC_SITE, B.REQD_DATE, " +
                "B.IS_CMS, B.RTNA_INVD, B.ACC_ENABLED, B.RTN_ACC_SITE, " +

                "B.ACC_VAL, B.SRC_DOC_TYPE, B.SRC_DOC_UNIT_ID, " +
                "B.SRC_DOC_NUM, B.PROD_CAT_ID, Q.PROD_CAT_NAME, B.RTN_TYPE, B.EXPD_DATE, " +
                "B.DELIV_MTHD, B.DELIV_PSTD, B.DELIV_PVN, B.DELIV_CTY, " +

                "B.DELIV_DIST, B.DELIV_ADDR, B.RCVR_NAME, B.RCVR_TEL_NUM, " +
                "B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, " +
                "B.TTL_TAX, B.TTL_MKV, B.TTL_DELIV_QTY, B.TTL_DELIV_BOX, " +
                "B.TTL_DELIV_VAL, B.TTL_DELIV_TAX, B.TTL_DELIV_MKV, " +
                "B.TTL_RCV_QTY, B.TTL_RCV_BOX, B.TTL_RCV_VAL, B.TTL_RCV_TAX, " +

                "B.TTL_RCV_MKV, B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, " +
                "J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, " +

                "B.PROGRESS, B.CANCELLED, B.EXEC_RTC_NUM, " +
                "B.ITMD_RTC_NUM, B.ST_RTC_NUM, B.END_RTC_NUM, B.REMARKS, " +
                "A.CHKR_ID,  " +

                "K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, " +
                "A.CHK_TIME, A.SUSPENDED, A.AF_REQD, A.AF_BND, " +
                "A.AF_BNDR_ID, P.PRSNL_NUM AS AF_BNDR_NUM, " +

                "O.FULL_NAME AS AF_BNDR_NAME, A.AF_BND_TIME, " +

                "A.PR_FWDD,  B.PRC_ATTR_1, B.PRC_ATTR_2, " +
                "B.SRC_ATTR_1, B.SRC_ATTR_2  " +

                "FROM ((((((((((((((((((((((((((((SRC A INNER JOIN " +
                "RTC B ON (A.RTC_NUM = B.RTC_NUM)) INNER JOIN " +
                "SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN " +

                "SYS_UNIT_OWNER D ON (B.END_UNIT_ID = D.OWNER_ID " +
                "AND B.END_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN " +
                "SYS_UNIT E ON (B.END_WAREH_ID = E.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID " +
                "AND B.VENDEE_ID = R.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.ST_UNIT_ID = " +
                "G.OWNER_ID AND B.ST_WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN " +
                "SYS_UNIT H ON (B.ST_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN " +
                "SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN " +

                "SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID " +
                "AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN " +
                "SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN " +
                "SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN " +

                "SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) LEFT OUTER JOIN " +
                "SYS_PRSNL O ON (A.AF_BNDR_ID = O.PRSNL_ID)) LEFT OUTER JOIN " +
                "SYS_PRSNL_OWNER P ON (A.UNIT_ID = P.OWNER_ID AND A.AF_BNDR_ID = P.PRSNL_ID)) " +
                "LEFT OUTER JOIN PROD_CAT Q ON (B.PROD_CAT_ID = Q.PROD_CAT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER S2 ON (B.VENDEE_ID = S2.OWNER_ID " +
                "AND B.ST_UNIT_ID = S2.UNIT_ID))  LEFT OUTER JOIN SYS_UNIT S ON " +
                "(B.ST_UNIT_ID = S.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER T2 " +
                "ON (B.VENDER_ID = T2.OWNER_ID AND B.END_UNIT_ID = T2.UNIT_ID))  " +
                "LEFT OUTER JOIN SYS_UNIT T ON (B.END_UNIT_ID = T.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID " +
                "AND B.VDE_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON " +
                "(B.VDE_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER X " +
                "ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID))  " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER X2 ON (B.VENDER_ID = X2.OWNER_ID " +
                "AND B.TRAN_UNIT_ID = X2.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y2 " +
                "ON (B.TRAN_UNIT_ID = Y2.UNIT_ID)) LEFT OUTER JOIN VENDEE U ON " +
                "(B.VENDER_ID = U.OWNER_ID " +
                "AND B.VENDEE_ID = U.VENDEE_ID)) LEFT OUTER JOIN SLC Z ON " +
                "(B.PSC_NUM = Z.PSC_NUM)) WHERE 1 = 2");
                // WHERE 1 = 2 matches no row, so only the column layout of the query is loaded
                // into the record set; the select lists define the structure callers get back, and
                // adding, removing or renaming a column here changes that structure.
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsHeader);
            }
            if (rsDetail != null) {
                statement.prepare(
                "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, D.PROD_CLS_CODE, " +
                "D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, " +
                "D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, " +
                "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, " +
                "B.MK_UNIT_PRICE, B.QTY, B.VAL,  B.TAX, B.MKV, B.DELIV_QTY, " +
                "B.DELIV_VAL, B.DELIV_TAX, B.DELIV_MKV, B.RCV_QTY, " +
                "B.RCV_VAL, B.RCV_TAX, B.RCV_MKV, B.REMARKS " +
                "FROM (((SRC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM)) " +
                "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsDetail);
            }
            // The price, tax and market-value columns of this set come from RTC_DTL grouped by
            // return contract and product class, taking MAX of each value, so a class shows one
            // row of prices even when it has several products.
            if (rsBXI != null) {
                // The G join takes the unit id from the text after the first '@' in EGN_STR and
                // converts it to a number; when EGN_STR has no '@' the key is NULL, so
                // BXI_UNIT_CODE and BXI_UNIT_NAME stay empty. For example, "X@12" joins unit 12.
                statement.prepare(
                "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
                "C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, " +
                "B.EDITION, B.EGN_STR, B.LINE_NUM, B.SAT_ID, " +
                "E.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, " +
                "G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.DELIV_BOX, " +
                "B.RCV_BOX, B.REMARKS, " +

                "D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, " +
                "D.MK_UNIT_PRICE, D.TAX, D.MKV  " +

                "FROM (((((SRC A INNER JOIN RTC_BXI B ON (A.RTC_NUM = B.RTC_NUM)) " +
                "INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +

                "LEFT OUTER JOIN  (SELECT  A.RTC_NUM, B.PROD_CLS_ID,  " +
                "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                "MAX(A.DISC_RATE) AS DISC_RATE,  " +
                "MAX(A.FNL_PRICE) AS FNL_PRICE, " +
                "MAX(A.TAX_RATE) AS TAX_RATE, " +
                "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE,  " +
                "MAX(A.TAX) AS TAX, MAX(A.MKV) AS MKV  " +
                "FROM RTC_DTL A INNER JOIN PRODUCT B ON " +
                "(A.PROD_ID = B.PROD_ID)  " +
                "GROUP BY A.RTC_NUM, B.PROD_CLS_ID) D  " +
                "ON (B.RTC_NUM = D.RTC_NUM AND  " +
                "B.PROD_CLS_ID = D.PROD_CLS_ID))  " +

                "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  " +

                "LEFT OUTER JOIN SYS_UNIT G ON " +
                "(G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, " +
                "$STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, " +
                "$STRLEN$(B.EGN_STR))), NULL))) WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsBXI);
            }
            // Application fees are linked by both UNIT_ID and SRC_NUM, unlike the other sets,
            // which are linked by RTC_NUM.
            if (rsAppFee != null) {
                statement.prepare(
                "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, " +
                "B.APP_FEE FROM ((SRC A INNER JOIN " +
                "SRC_AF B ON (A.UNIT_ID = B.UNIT_ID AND A.SRC_NUM = B.SRC_NUM)) " +
                "INNER JOIN  PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), rsAppFee);
            }
            return true;
        } catch (Exception ex) {
            // Every failure, including a bad holder array or an SQL error, ends here rather than
            // propagating, so RemoteException is not raised for these cases.
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

}
