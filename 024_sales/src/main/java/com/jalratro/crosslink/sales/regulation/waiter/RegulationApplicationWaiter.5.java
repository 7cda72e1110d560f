package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Waiter for the sales-side regulation application: the header lives in GBA, the sales-side
 * document in RGA and the linked outgo application in ROA, and all three are keyed by GBA_NUM.
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(RegulationApplicationWaiter.class.getPackage().getName() + ".Res");

    @Override
    public boolean destinationUnitUnchecked(Object arg, VariantHolder<String> errorHolder) {
        try {
            String gbaNum = (String) arg;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The inner join with RGA means a GBA with no RGA row returns no rows. rs.next() is
            // not checked, so reading the first column then throws, and the catch turns that into
            // a failure. The left join lets the ROA columns come back null.
            stmt.prepare("SELECT B.ROQ_BND, B.BXI_ENABLED, B.SRC_UNIT_INVD, B.PROGRESS, D.UNIT_ID, D.RGA_NUM, "
                    + "D.CHECKED, C.UNIT_ID AS ROA_UNIT_ID, C.ROA_NUM, C.CHECKED AS ROA_CHECKED "
                    + "FROM ((GBA B INNER JOIN RGA D ON (B.GBA_NUM = D.GBA_NUM)) "
                    + "LEFT OUTER JOIN ROA C ON (B.GBA_NUM = C.GBA_NUM)) "
                    + "WHERE B.GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();

            boolean roqBound = BoolStr.getBoolean(rs.getString("ROQ_BND"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean srcUnitInvd = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
            String progress = rs.getString("PROGRESS");
            BigDecimal rgaUnitId = rs.getBigDecimal("UNIT_ID");
            String rgaNum = rs.getString("RGA_NUM");
            final boolean rgaChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
            final BigDecimal roaUnitId = rs.getBigDecimal("ROA_UNIT_ID");
            final String roaNum = rs.getString("ROA_NUM");
            final boolean roaChecked = BoolStr.getBoolean(rs.getString("ROA_CHECKED"));
            rs.close();


            // If the document already reached progress CK, it is abolished first. A failure there
            // is rethrown so the whole uncheck rolls back.
            if (progress.equals("CK"))
            { //销售退货单已经被检查过
                if (!abolishApplication(gbaNum, errorHolder))
                    throw new Exception(errorHolder.value);
            }

            stmt.prepare("UPDATE GBA SET PROGRESS = :PROGRESS WHERE GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            // Progress drops to CN only when neither RGA nor ROA is checked, and to CI when either
            // one still is. A missing ROA row reads as unchecked.
            stmt.setString("PROGRESS", !roaChecked && !rgaChecked ? "CN" : "CI");
            stmt.executeUpdate();

            // When the document is bound to a ROQ, the frozen quantities it reserved are released
            // and its allocation rows are removed.
            if (roqBound)
            {
                NamedStatement delStmt = new NamedStatement(TxUnit.getConnection());
                // Only rows with a positive FRZ_QTY are read back. Each row is subtracted from
                // ROQ_DTL, and a null FRZ_QTY there counts as 0. For example, a frozen quantity of
                // 10 minus an allocation of 4 leaves 6.
                stmt.prepare("SELECT UNIT_ID, ROQ_NUM, PROD_ID, FRZ_QTY FROM ROQ_DTL_ALLOC "
                        + "WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID "
                        + "AND DOC_NUM = :DOC_NUM AND FRZ_QTY IS NOT NULL AND FRZ_QTY > 0");
                stmt.setString("DOC_NUM", rgaNum);
                stmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                stmt.setString("DOC_TYPE", "RGA");
                ResultSet rsRoq = stmt.executeQuery();

                // delStmt is a separate statement because stmt still owns the open rsRoq cursor.
                // Re-preparing stmt inside the loop would drop that cursor.
                delStmt.prepare("UPDATE ROQ_DTL SET FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) - :FRZ_QTY "
                        + "WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_ID = :PROD_ID");

                while (rsRoq.next())
                {
                    delStmt.setBigDecimal("UNIT_ID", rsRoq.getBigDecimal("UNIT_ID"));
                    delStmt.setString("ROQ_NUM", rsRoq.getString("ROQ_NUM"));
                    delStmt.setBigDecimal("PROD_ID", rsRoq.getBigDecimal("PROD_ID"));
                    delStmt.setBigDecimal("FRZ_QTY", rsRoq.getBigDecimal("FRZ_QTY"));
                    delStmt.executeUpdate();
                }
                rsRoq.close();

                // Allocation rows must be deleted after their quantities have been subtracted.
                // Deleting them first would lose the amounts to release.
                delStmt.prepare("DELETE FROM ROQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE "
                        + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                delStmt.setString("DOC_NUM", rgaNum);
                delStmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                delStmt.setString("DOC_TYPE", "RGA");
                delStmt.executeUpdate();

                // Box-level reservations are released the same way, matched on class, color,
                // edition and EGN_STR.
                if (bxiEnabled)
                {
                    stmt.prepare("SELECT UNIT_ID, ROQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, FRZ_BOX "
                            + "FROM ROQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID "
                            + "AND DOC_NUM = :DOC_NUM AND FRZ_BOX IS NOT NULL AND FRZ_BOX > 0");
                    stmt.setString("DOC_NUM", rgaNum);
                    stmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                    stmt.setString("DOC_TYPE", "RGA");
                    ResultSet rsBxi = stmt.executeQuery();

                    delStmt.prepare("UPDATE ROQ_BXI SET FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) - :FRZ_BOX "
                            + "WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID "
                            + "AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

                    while (rsBxi.next())
                    {
                        delStmt.setBigDecimal("UNIT_ID", rsBxi.getBigDecimal("UNIT_ID"));
                        delStmt.setString("ROQ_NUM", rsBxi.getString("ROQ_NUM"));
                        delStmt.setBigDecimal("PROD_CLS_ID", rsBxi.getBigDecimal("PROD_CLS_ID"));
                        delStmt.setBigDecimal("COLOR_ID", rsBxi.getBigDecimal("COLOR_ID"));
                        delStmt.setString("EDITION", rsBxi.getString("EDITION"));
                        delStmt.setString("EGN_STR", rsBxi.getString("EGN_STR"));
                        delStmt.setBigDecimal("FRZ_BOX", rsBxi.getBigDecimal("FRZ_BOX"));
                        delStmt.executeUpdate();
                    }
                    rsBxi.close();

                    delStmt.prepare("DELETE FROM ROQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE "
                            + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    delStmt.setString("DOC_NUM", rgaNum);
                    delStmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                    delStmt.setString("DOC_TYPE", "RGA");
                    delStmt.executeUpdate();
                }

                delStmt.close();
            }
            SysUserPaHome ph = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            // When the source unit is involved, the linked ROA may have been auto-checked. In that
            // case it is unchecked under that unit's ownership.
            if (srcUnitInvd)
            {
                stmt.prepare("SELECT A.ROA_AUTO_CHK, B.CHECKED FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) "
                        + "WHERE A.GBA_NUM = :GBA_NUM");
                stmt.setString("GBA_NUM", gbaNum);
                ResultSet rsRoa = stmt.executeQuery();

                if (rsRoa.next())
                {
                    boolean roaAutoChked = BoolStr.getBoolean(rsRoa.getString("ROA_AUTO_CHK"));
                    boolean roaDocChecked = BoolStr.getBoolean(rsRoa.getString("CHECKED"));
                    rsRoa.close();
                    if (roaAutoChked && roaDocChecked)
                    {//当设置了以退货申请单自动检查选项，且退货申请单已经被检查过时
                        // The passkey is raised only for the nested uncheck call. The finally
                        // block revokes it only if the caller did not already hold one, so an
                        // outer grant survives.
                        boolean hasPasskey = ph.hasPasskey();
                        try
                        {
                            ph.grantPasskey();
                            // OWNER_ID is switched to the ROA's unit so the nested uncheck runs as
                            // that owner. The finally block restores the RGA unit even if the call
                            // fails.
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
                            if (!((RegulationOutgoApplicationHome) WaiterFactory.getWaiter(
                                    RegulationOutgoApplicationHome.class)).uncheck(
                                    new Object[]{roaUnitId, roaNum},
                                    null, errorHolder))
                                throw new Exception(errorHolder.value);
                        }
                        finally
                        {
                            if (!hasPasskey) ph.revokePasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rgaUnitId);
                        }
                    }
                }
                else
                    rsRoa.close();
            }
            // RGA_AUTO_CHK and CHECKED are read again here, after the ROA step, rather than
            // reusing the earlier rgaChecked value.
            stmt.prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) "
                    + "WHERE A.GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            ResultSet rsRga = stmt.executeQuery();
            rsRga.next();
            boolean checked = BoolStr.getBoolean(rsRga.getString("CHECKED"));
            boolean rgaAutoChked = BoolStr.getBoolean(rsRga.getString("RGA_AUTO_CHK"));
            rsRga.close();

            // The RGA is unchecked through the waiter factory so the call goes through the
            // registered RegulationApplicationHome, with the same passkey rules as above.
            if (rgaAutoChked && checked)
            {//当设置了以销售退货单自动检查选项，且销售退货单已经被检查过时
                boolean hasPasskey = ph.hasPasskey();
                try
                {
                    ph.grantPasskey();
                    if (!((RegulationApplicationHome) WaiterFactory.getWaiter(
                            RegulationApplicationHome.class)).uncheck(
                            new Object[]{rgaUnitId, rgaNum},
                            null, errorHolder))
                        throw new Exception(errorHolder.value);
                }
                finally
                {
                    if (!hasPasskey) ph.revokePasskey();
                }
            }


            stmt.close();

            return true;
        }
        catch (Exception e)
        {
            // Failures never propagate from here. The message goes to errorHolder and the
            // transaction is marked for rollback.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean get(Object arg,
                       VariantHolder<Object> vh, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) arg)[0];
            String contractNum = (String) ((Object[]) arg)[1];

            // A null vh means the caller only asks whether the document exists, so nothing is
            // loaded.
            if (vh != null && vh.value == null)
                vh.value = new RecordSet[]{new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet()
                };

            RecordSet headerRecordSet =
                    vh == null ? null : ((RecordSet[]) vh.value)[0];

            RecordSet detailRecordSet =
                    vh == null ? null : ((RecordSet[]) vh.value)[1];

            RecordSet bxiRecordSet =
                    vh == null ? null : ((RecordSet[]) vh.value)[2];

            boolean success;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The header row is found by the RGA's unit and number. The inner joins to SYS_UNIT
            // for the RGA unit and the transfer unit mean a missing unit row hides the document.
            // Owner-scoped unit numbers come from SYS_UNIT_OWNER for each owner pairing.
            stmt.prepare("SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.GBA_NUM, "
                    + "A.DOC_DATE, A.GBA_TYPE, A.TRAN_UNIT_ID, TC.UNIT_CODE AS TRAN_UNIT_CODE, "
                    + "TC.UNIT_NAME AS TRAN_UNIT_NAME, A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME,"
                    + "A.RGA_AUTO_GEN, A.RGA_GEN,  A.SRC_UNIT_INVD, A.ROQ_BND, "
                    + "A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, "
                    + "A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, "
                    + "F.UNIT_NAME AS SRC_UNIT_NAME, A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, "
                    + "H.UNIT_NAME AS DELIV_WAREH_NAME, A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, "
                    + "I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, A.RCV_WAREH_ID, "
                    + "J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, A.DEST_UNIT_INVD, A.RIQ_BND, "
                    + "A.RIA_AUTO_GEN, A.RIA_GEN, A.RIA_AUTO_CHK, "
                    + "A.BXI_ENABLED, A.TTL_QTY, "
                    + "A.TTL_BOX, A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EFFECTIVE, "
                    + "A.PROGRESS, B.SUSPENDED, A.CANCELLED, "
                    + "A.REMARKS, B.RGA_NUM, "
                    + "B.RGA_TYPE, B.CHECKED, B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, B.CHK_TIME "
                    + "FROM ((((((((((((((((GBA A "
                    + "INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) "
                    + "INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) "
                    + "INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND A.TRAN_UNIT_ID = D.OWNER_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND A.TRAN_UNIT_ID = F1.OWNER_ID))"
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND A.TRAN_UNIT_ID = II.OWNER_ID))"
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) "
                    + " LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) "
                    + "LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND B.UNIT_ID = T.OWNER_ID))"
                    + "LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) "
                    + " WHERE B.UNIT_ID = :UNIT_ID AND B.RGA_NUM = :RGA_NUM");

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RGA_NUM", contractNum);

            ResultSet rs = stmt.executeQuery();

            // Existence is judged by the loaded record count, or by rs.next() when no header set
            // was given.
            if (headerRecordSet != null)
            {
                RecordSetHelper.loadFromResultSet(rs, headerRecordSet);
                success = headerRecordSet.recordCount() > 0;
            }
            else
                success = rs.next();

            // Detail and box lines are loaded only once the header exists, so a missing document
            // leaves them unloaded.
            if (success && detailRecordSet != null)
            {
                // The product-class formula for RGA extends the query on alias D, and the WHERE
                // clause is appended after the extension.
                String formula = DocProductClassSQLExtender.getFormula("RGA");
                stmt.prepare(DocProductClassSQLExtender.extend(formula, "SELECT B.PROD_ID, C.PROD_CODE, "
                        + "D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.QTY_DIGIT, "
                        + "C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.LINE_NUM, B.ROW_NUM, "
                        + "B.QTY, B.REMARKS FROM (((RGA A INNER JOIN GBA_DTL B ON(A.GBA_NUM = B.GBA_NUM)) "
                        + "LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
                        + "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  ", "D")
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("RGA_NUM", contractNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRecordSet);
            }


            if (success && bxiRecordSet != null)
            {
                String formula = DocProductClassSQLExtender.getFormula("RGA");
                // For box lines, the unit is parsed from the text after the first '@' in EGN_STR.
                // When there is no '@', the join key is NULL, so BXI_UNIT_CODE and BXI_UNIT_NAME
                // come back null.
                stmt.prepare(DocProductClassSQLExtender.extend(formula, "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, "
                        + "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, "
                        + "G.UNIT_NAME AS BXI_UNIT_NAME, B.BOX, B.REMARKS FROM ((((RGA A INNER JOIN GBA_BXI B ON (A.GBA_NUM = B.GBA_NUM)) "
                        + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                        + "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID)) "
                        + " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ", "C")
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("RGA_NUM", contractNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRecordSet);
            }

            stmt.close();

            // When the document is missing, a localized "does not exist" message naming RGA and
            // the number is set, and false is returned. Unexpected errors are rethrown as
            // RemoteException instead.
            if (!success)
                errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("RGA"),
                        contractNum);

            return success;
        }
        catch (Exception e)
        {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }
}
