package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

/**
 * Serves vendee-side complimentary note documents as three record sets, in this order: the header,
 * the product lines and the box lines. Index 0 is the header, 1 is the lines and 2 is the box
 * lines, and both methods rely on that order.
 */
public class VendeeComplimentaryNoteWaiter implements VendeeComplimentaryNoteHome {
    /**
     * Fills each non-null slot of the record set array with the columns that get() returns, but no
     * rows. A slot the caller leaves null is skipped. Errors are reported through errorHolder with
     * a false result, not thrown.
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
                                VariantHolder<String> errorHolder)
            throws RemoteException {
        try {
            // With no array given, all three parts are built. A caller that wants only some parts
            // passes an array with nulls in the slots it does not want.
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(),
                                                     new TransientRecordSet(),
                                                     new TransientRecordSet() };
            }

            RecordSet headerRecords = ( (RecordSet[]) recordSets.value)[0];
            RecordSet lineRecords = ( (RecordSet[]) recordSets.value)[1];
            RecordSet bxiRecords = ( (RecordSet[]) recordSets.value)[2];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            if (headerRecords != null) {
                statement.prepare(
                        "SELECT " +
                        "A.UNIT_ID, " +
                        "C.UNIT_CODE, " +
                        "C.UNIT_NAME, " +
                        "A.CPE_NUM, " +
                        "A.CPN_NUM, " +
                        "B.DOC_DATE, " +
                        "A.CPE_TYPE, " +
                        "B.CPN_TYPE, " +
                        "B.VENDER_ID, " +
                        "F.UNIT_NAME AS VENDER_NAME, " +
                        "R.UNIT_NUM AS VENDER_NUM, " +
                        "B.VDE_FSCL_UNIT_ID, " +
                        "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
                        "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
                        "B.RCV_WAREH_ID, " +
                        "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                        "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                        "B.VDE_INVD, " +
                        "B.CPE_AUTO_GEN, " +
                        "B.CPE_GEN, " +
                        "B.CPE_AUTO_CHK, " +
                        "B.VDR_FSCL_UNIT_ID, " +
                        "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
                        "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +
                        "B.DELIV_WAREH_ID, " +
                        "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
                        "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                        "B.VDR_INVD, " +
                        "B.CPR_GEN, " +
                        "B.CPR_AUTO_GEN, " +
                        "B.CPR_AUTO_CHK, " +
                        "B.DR_DIFF_JGD, " +
                        "B.DELIV_MTHD, " +
                        "B.DELIV_PSTD, " +
                        "B.DELIV_ADDR, " +
                        "B.BXI_ENABLED, " +
                        "B.TTL_QTY, " +
                        "B.TTL_BOX, " +
                        "B.TTL_VAL, " +
                        "B.TTL_DELIV_QTY, " +
                        "B.TTL_DELIV_BOX, " +
                        "B.TTL_DELIV_VAL, " +
                        "B.TTL_RCV_QTY, " +
                        "B.TTL_RCV_BOX, " +
                        "B.TTL_RCV_VAL, " +
                        "B.OPR_ID, " +
                        "J.PRSNL_CODE AS OPR_CODE, " +
                        "J.FULL_NAME AS OPR_NAME, " +
                        "B.OP_TIME, " +
                        "B.EFFECTIVE, " +
                        "B.PROGRESS, " +
                        "B.CANCELLED, " +
                        "B.REMARKS, " +
                        "A.CHKR_ID, " +
                        " K.PRSNL_NUM AS CHKR_NUM, " +
                        "L.FULL_NAME AS CHKR_NAME, " +
                        "A.CHK_TIME, " +
                        "A.SUSPENDED " +
                        " FROM ((((((((((((((( CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) WHERE 1 = 2");
                // Every query in this method ends in WHERE 1 = 2, so it returns no rows. Loading
                // it into a record set gives only the column layout, ready for the client to fill.
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        headerRecords);
            }

            if (lineRecords != null) {
                statement.prepare(
                        "SELECT " +
                        "B.PROD_ID, " +
                        "C.PROD_CODE, " +
                        "D.PROD_CLS_ID, " +
                        "D.PROD_CLS_CODE, " +
                        "D.PROD_NAME, " +
                        "D.QTY_DIGIT, " +
                        "C.COLOR_ID, " +
                        "C.EDITION, " +
                        "D.SPEC_GRP_ID, " +
                        "C.SPEC_ID, " +
                        "B.LINE_NUM, " +
                        "B.ROW_NUM, " +
                        "B.UNIT_PRICE, " +
                        "B.DISC_RATE, " +
                        "B.FNL_PRICE, " +
                        "B.QTY, " +
                        "B.VAL, " +
                        "B.DELIV_QTY, " +
                        "B.DELIV_VAL, " +
                        "B.RCV_QTY, " +
                        "B.RCV_VAL, " +
                        "B.REMARKS " +
                        "FROM (((CPE A INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                  lineRecords);
            }

            if (bxiRecords != null) {
                // The G join takes the text after the first '@' in EGN_STR as a unit id. For
                // example, "X@12" joins unit 12. With no '@', the condition is NULL, so
                // BXI_UNIT_CODE and BXI_UNIT_NAME come back null. If the text after '@' is not
                // numeric, the conversion can make the whole query fail.
                statement.prepare(
                        "SELECT " + "B.PROD_CLS_ID, " +
                        "C.PROD_CLS_CODE, " +
                        "C.PROD_NAME, " + "C.SPEC_GRP_ID, " +
                        "C.QTY_DIGIT, " +
                        "B.COLOR_ID, " +
                        "B.EDITION, " + "B.EGN_STR, " +
                        "B.LINE_NUM, " + "B.SAT_ID, " +
                        "E.SAT_NUM, " + "B.UNIT_QTY, " +
                        " B.BOX, " + "B.DELIV_BOX, " +
                        "B.RCV_BOX, " + "B.REMARKS, " +
                        "G.UNIT_CODE AS BXI_UNIT_CODE, " +
                        "G.UNIT_NAME AS BXI_UNIT_NAME, " + " D.UNIT_PRICE, " +
                        "D.DISC_RATE, " + "D.FNL_PRICE " +
                        "FROM (((((CPE A INNER JOIN CPN_BXI B " +
                        " ON (A.CPN_NUM = B.CPN_NUM))" +
                        "INNER JOIN PROD_CLS C " + "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN (" +
                        "SELECT " +
                        " A.CPN_NUM, " +
                        "B.PROD_CLS_ID, " +
                        "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                        "MAX(A.DISC_RATE) AS DISC_RATE, " +
                        "MAX(A.FNL_PRICE) AS FNL_PRICE " +
                        "FROM CPN_DTL A " +
                        "INNER JOIN PRODUCT B " +
                        "ON (A.PROD_ID = B.PROD_ID) " +
                        "GROUP BY A.CPN_NUM, B.PROD_CLS_ID) " +
                        "D ON (B.CPN_NUM = D.CPN_NUM " + "AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                        " LEFT OUTER JOIN SAT E " + "ON (B.SAT_ID = E.SAT_ID)) " +
                        " LEFT OUTER JOIN SYS_UNIT G " +
                        "ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))" +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                  bxiRecords);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }
    /**
     * Loads one note by key. The key must be an Object[] holding the unit id as a BigDecimal, then
     * the CPE number as a String. Any other shape fails the cast and comes back as a
     * RemoteException. Returns whether the header row exists, and sets errorHolder only in that
     * case. Unlike getStructure, failures here are thrown, not returned as false.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
                                 VariantHolder<String> errorHolder) throws
        RemoteException {
            try {
                BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
                String cpeNum = (String) ((Object[])key)[1];
                RecordSet headerRecords;
                RecordSet lineRecords;
                RecordSet bxiRecords;

                // A null holder means the caller only wants to know whether the note exists. All
                // three parts stay null, so only the header query runs.
                if (recordSets != null) {
                if (recordSets.value == null) {
                    recordSets.value = new RecordSet[] {new TransientRecordSet(),
                                                  new TransientRecordSet(),
                                                  new TransientRecordSet()};
                }
                    headerRecords = ((RecordSet[])recordSets.value)[0];
                    lineRecords = ((RecordSet[])recordSets.value)[1];
                    bxiRecords = ((RecordSet[])recordSets.value)[2];
                } else {
                    headerRecords = null;
                    lineRecords = null;
                    bxiRecords = null;
                }
                NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
                boolean found;

                //****** Query CPE, CPN
                statement.prepare(
                "SELECT " +
                "A.UNIT_ID, " +
                "C.UNIT_CODE, " +
                "C.UNIT_NAME, " +
                "A.CPE_NUM, " +
                "A.CPN_NUM, " +
                "B.DOC_DATE, " +
                "A.CPE_TYPE, " +
                "B.CPN_TYPE, " +
                "B.VENDER_ID, " +
                "F.UNIT_NAME AS VENDER_NAME, " +
                "R.UNIT_NUM AS VENDER_NUM, " +
                "B.VDE_FSCL_UNIT_ID, " +
                "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
                "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
                "B.RCV_WAREH_ID, " +
                "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                "B.VDE_INVD, " +
                "B.CPE_AUTO_GEN, " +
                "B.CPE_GEN, " +
                "B.CPE_AUTO_CHK, " +
                "B.VDR_FSCL_UNIT_ID, " +
                "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
                "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +
                "B.DELIV_WAREH_ID, " +
                "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
                "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                "B.VDR_INVD, " +
                "B.CPR_GEN, " +
                "B.CPR_AUTO_GEN, " +
                "B.CPR_AUTO_CHK, " +
                "B.DR_DIFF_JGD, " +
                "B.DELIV_MTHD, " +
                "B.DELIV_PSTD, " +
                "B.DELIV_ADDR, " +
                "B.BXI_ENABLED, " +
                "B.TTL_QTY, " +
                "B.TTL_BOX, " +
                "B.TTL_VAL, " +
                "B.TTL_DELIV_QTY, " +
                "B.TTL_DELIV_BOX, " +
                "B.TTL_DELIV_VAL, " +
                "B.TTL_RCV_QTY, " +
                "B.TTL_RCV_BOX, " +
                "B.TTL_RCV_VAL, " +
                "B.OPR_ID, " +
                "J.PRSNL_CODE AS OPR_CODE, " +
                "J.FULL_NAME AS OPR_NAME, " +
                "B.OP_TIME, " +
                "B.EFFECTIVE, " +
                "B.PROGRESS, " +
                "B.CANCELLED, " +
                "B.REMARKS, " +
                "A.CHKR_ID, " +
                " K.PRSNL_NUM AS CHKR_NUM, " +
                "L.FULL_NAME AS CHKR_NAME, " +
                "A.CHK_TIME, " +
                "A.SUSPENDED " +
                " FROM ((((((((((((((( CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
                                     "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
                                     "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))" +
                "WHERE A.UNIT_ID = :UNIT_ID" +
                                     " AND A.CPE_NUM = :CPE_NUM");
                                statement.setBigDecimal("UNIT_ID", unitId);
                                statement.setString("CPE_NUM", cpeNum);
                ResultSet resultSet = statement.executeQuery();
                // found comes from the loaded row count when the header is wanted. Otherwise the
                // cursor is only probed with next(), and no rows are read.
                if (headerRecords != null) {
                    RecordSetHelper.loadFromResultSet(resultSet,
                            headerRecords);
                    found = headerRecords.recordCount() > 0;
                } else
                    found = resultSet.next();

                //****** Query CPN_DTL
            if (lineRecords != null) {
                // The extender is given the "CPE" formula, and D is the PROD_CLS alias in this
                // query. The WHERE clause is appended after the extended text, so the extension
                // has to end where a WHERE can follow.
                statement.prepare(
                    DocProductClassSQLExtender.extend(
                    DocProductClassSQLExtender.getFormula("CPE"),

                    "SELECT " +
                    "B.PROD_ID, " +
                    "C.PROD_CODE, " +
                    "D.PROD_CLS_ID, " +
                    "D.PROD_CLS_CODE, " +
                    "D.PROD_NAME, " +
                    "D.QTY_DIGIT, " +
                    "C.COLOR_ID, " +
                    "C.EDITION, " +
                    "D.SPEC_GRP_ID, " +
                    "C.SPEC_ID, " +
                    "B.LINE_NUM, " +
                    "B.ROW_NUM, " +
                    "B.UNIT_PRICE, " +
                    "B.DISC_RATE, " +
                    "B.FNL_PRICE, " +
                    "B.QTY, " +
                    "B.VAL, " +
                    "B.DELIV_QTY, " +
                    "B.DELIV_VAL, " +
                    "B.RCV_QTY, " +
                    "B.RCV_VAL, " +
                    "B.REMARKS " +
                    "FROM (((CPE A INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",

                    "D") +
                    "WHERE A.UNIT_ID = :UNIT_ID" +
                                         " AND A.CPE_NUM = :CPE_NUM");
                                    // Each prepare replaces the previous statement on the same
                                    // NamedStatement object. That is why both parameters are bound
                                    // again after every prepare.
                                    statement.setBigDecimal("UNIT_ID", unitId);
                                    statement.setString("CPE_NUM", cpeNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        lineRecords);
                }

                // Box lines use C as the PROD_CLS alias, because D here names the price subquery.
                if (bxiRecords != null) {
                    // Subquery D reduces the detail lines to one price row per note and product
                    // class. Without it, a class with several products would repeat each box line
                    // once per product. When prices differ within a class, each column takes its
                    // own maximum, so the three prices may come from different lines.
                    statement.prepare(
                        DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("CPE"),

                        "SELECT " +
                        "B.PROD_CLS_ID, " +
                        "C.PROD_CLS_CODE, " +
                        "C.PROD_NAME, " +
                        "C.SPEC_GRP_ID, " +
                        "C.QTY_DIGIT, " +
                        "B.COLOR_ID, " +
                        "B.EDITION, " +
                        "B.EGN_STR, " +
                        "B.LINE_NUM, " +
                        "B.SAT_ID, " +
                        "E.SAT_NUM, " +
                        "B.UNIT_QTY, " +
                        " B.BOX, " +
                        "B.DELIV_BOX, " +
                        "B.RCV_BOX, " +
                        "B.REMARKS, " +
                        "G.UNIT_CODE AS BXI_UNIT_CODE, " +
                        "G.UNIT_NAME AS BXI_UNIT_NAME, " +
                        " D.UNIT_PRICE, " +
                        "D.DISC_RATE, " +
                        "D.FNL_PRICE " +
                        "FROM (((((CPE A INNER JOIN CPN_BXI B " +
                            " ON (A.CPN_NUM = B.CPN_NUM))" +
                        "INNER JOIN PROD_CLS C " +
                        "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN (" +
                        "SELECT " +
                        " A.CPN_NUM, " +
                        "B.PROD_CLS_ID, " +
                        "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                        "MAX(A.DISC_RATE) AS DISC_RATE, " +
                        "MAX(A.FNL_PRICE) AS FNL_PRICE " +
                        "FROM CPN_DTL A " +
                        "INNER JOIN PRODUCT B " +
                        "ON (A.PROD_ID = B.PROD_ID) " +
                        "GROUP BY A.CPN_NUM, B.PROD_CLS_ID) " +
                        "D ON (B.CPN_NUM = D.CPN_NUM " +
                        "AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                        " LEFT OUTER JOIN SAT E " +
                        "ON (B.SAT_ID = E.SAT_ID)) " +
                        " LEFT OUTER JOIN SYS_UNIT G " +
                        "ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ",

                        "C") +
                        "WHERE A.UNIT_ID = :UNIT_ID" +
                                            " AND A.CPE_NUM = :CPE_NUM");
                                         // Same key as the header, so all three parts describe one
                                         // note. Lines and box lines run even when the header was
                                         // not found, and then they simply come back empty.
                                         statement.setBigDecimal("UNIT_ID",
                                             unitId);
                                         statement.setString("CPE_NUM", cpeNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        bxiRecords);
                }

                // The message gets the document caption and the CPE number as its two arguments.
                // errorHolder is left untouched when the note exists.
                if (!found)
                    errorHolder.value = MessageFormat.format(DataModel.
                        getDefault().
                        getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("CPE"), cpeNum);

                return found;
            } catch (Exception e) {
                // Every failure, including a bad key cast, reaches the caller as a RemoteException
                // with the formatted message. No partial result is returned.
                throw new RemoteException(ExceptionFormat.format(e));
            }
        }

}
