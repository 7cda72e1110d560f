/*
 * Serves the vender side of purchase fairs. It reads a fair header, its detail lines,
 * delivery-date rows, waves, spec percentages and participants from the TFR tables, and it
 * forwards close, reopen and spec-percentage calls to the SalesFairHome waiter. Every query is
 * scoped to the session context's OWNER_ID topic, which is cast to BigDecimal, either through a
 * TFR_PTP row of type 'VE' or through the unit hierarchy. Reads open a NamedStatement on the
 * TxUnit connection, bind named parameters after preparing, and load the rows into the caller's
 * RecordSet. Writes check a SysUserPaHome privilege and hold a passkey only around the delegated
 * call.
 */
package com.jalratro.crosslink.purchase.fair.waiter;

import com.jalratro.crosslink.purchase.fair.homeintf.PurchaseFairHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PurchaseFairWaiter implements PurchaseFairHome {
    /**
     * Messages specific to this waiter come from a bundle named after this package plus .Res.
     * getBundle runs at class initialisation, so a missing bundle makes the class fail to load
     * rather than failing a single call.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
            PurchaseFairWaiter.class.getPackage().getName() + ".Res");

    /**
     * Fair header with vender code and name, operator and checker details, and the FINISHED flag
     * of the caller's own TFR_PTP row with PTP_TYPE 'VE' and ORD_TYPE '*'. That join is outer, so
     * FINISHED is null when no such row exists, and every user of this text must bind :PTP_ID_X.
     * It has no WHERE clause; callers append one, which is why the text ends in a space. CHKR_NUM
     * is looked up in SYS_PRSNL_OWNER with the fair's own vender as owner.
     */
    private static final String fairWithParticipantSql =
            "SELECT A.VENDER_ID, " +
                   "B.UNIT_CODE AS VENDER_CODE, " +
                   "B.UNIT_NAME AS VENDER_NAME, " +
                   "A.UNIT_HIER_ID, " +
                   "A.TFR_NUM, " +
                   "A.TFR_NAME, " +
                   "A.FROM_DATE, " +
                   "A.TO_DATE, " +
                   "A.PRLN_REQD, " +
                   "A.WGT_ENABLED, " +
                   "A.RVT_ENABLED, " +
                   "A.PTS_CTRL, " +
                   "A.WAVE_CTRL, " +
                   "A.SW_ENABLED, " +
                   "A.DVD_CTRL, " +
                   "A.DELIV_DATE, " +
                   "A.MULTI_COLOR, " +
                   "A.MULTI_EDITION, " +
                   "A.MULTI_SPEC, " +
                   "A.TTL_CAND_QTY, " +
                   "A.TTL_PRLD_QTY, " +
                   "A.TTL_ELTD_QTY, " +
                   "A.OPR_ID, " +
                   "E.PRSNL_CODE AS OPR_CODE, " +
                   "E.FULL_NAME AS OPR_NAME, " +
                   "A.OP_TIME, " +
                   "A.CHKR_ID, " +
                   "F.PRSNL_NUM AS CHKR_NUM, " +
                   "G.FULL_NAME AS CHKR_NAME, " +
                   "A.CHK_TIME, " +
                   "A.DELETED, " +
                   "A.CHECKED, " +
                   "A.CLOSED, " +
                   "A.DESCRIPTION, " +
                   "P.FINISHED " +
             "FROM (((((TFR A " +
             "INNER JOIN SYS_UNIT B " +
                "ON (A.VENDER_ID = B.UNIT_ID)) " +
             "LEFT OUTER JOIN TFR_PTP P " +
                "ON (A.TFR_NUM = P.TFR_NUM " +
                    "AND P.PTP_TYPE = 'VE' " +
                    "AND P.PTP_ID = :PTP_ID_X " +
                    "AND P.ORD_TYPE = '*')) " +
             "LEFT OUTER JOIN SYS_PRSNL E " +
                "ON (A.OPR_ID = E.PRSNL_ID)) " +
             "LEFT OUTER JOIN SYS_PRSNL_OWNER F " +
                "ON (A.CHKR_ID = F.PRSNL_ID " +
                    "AND A.VENDER_ID = F.OWNER_ID)) " +
             "LEFT OUTER JOIN SYS_PRSNL G " +
                "ON (A.CHKR_ID = G.PRSNL_ID)) ";

    /**
     * Detail lines of a fair with their product class. PRODUCT is outer-joined on class, color,
     * edition and spec together, so PROD_ID and PROD_CODE are null for a combination that has no
     * product row; the line itself is still returned.
     */
    private static final String detailSql =
            "SELECT A.TFR_NUM, " +
                   "D.PROD_ID, " +
                   "D.PROD_CODE, " +
                   "A.PROD_CLS_ID, " +
                   "C.PROD_CLS_CODE, " +
                   "C.PROD_NAME, " +
                   "C.SPEC_GRP_ID, " +
                   "A.COLOR_ID, " +
                   "A.EDITION, " +
                   "A.SPEC_ID, " +
                   "A.MK_UNIT_PRICE, " +
                   "A.DELIV_DATE, " +
                   "A.WAVE_NUM, " +
                   "A.SCP_CTRL, " +
                   "A.IDX_REL, " +
                   "A.PREELECTED, " +
                   "A.ELECTED, " +
                   "A.CANCELLED, " +
                   "A.SMPD_CODE, " +
                   "A.SAM_QTY, " +
                   "A.SEQ_NUM, " +
                   "A.REMARKS " +
             "FROM ((TFR_DTL A " +
             "INNER JOIN PROD_CLS C " +
                "ON (A.PROD_CLS_ID = C.PROD_CLS_ID)) " +
             "LEFT OUTER JOIN PRODUCT D " +
                "ON (A.PROD_CLS_ID = D.PROD_CLS_ID " +
                    "AND A.COLOR_ID = D.COLOR_ID " +
                    "AND A.EDITION = D.EDITION " +
                    "AND A.SPEC_ID = D.SPEC_ID)) ";

    /**
     * Delivery-date rows from TFR_DTL_DVD. The inner join to TFR_DTL under alias A2 drops rows
     * that have no matching detail line and exposes A2.SCP_CTRL, which listDeliveryDate filters
     * on. PRODUCT is outer-joined as in detailSql.
     */
    private static final String dvdDetailSql =
            "SELECT A.TFR_NUM, " +
                   "C.PROD_ID, " +
                   "C.PROD_CODE, " +
                   "A.PROD_CLS_ID, " +
                   "B.PROD_CLS_CODE, " +
                   "B.PROD_NAME, " +
                   "A.COLOR_ID, " +
                   "A.EDITION, " +
                   "A.SPEC_ID, " +
                   "A.DVD_PGP_NUM, " +
                   "A.DELIV_DATE, " +
                   "A.WAVE_NUM " +
             "FROM (((TFR_DTL_DVD A " +
             "INNER JOIN TFR_DTL A2 " +
                "ON (A.TFR_NUM = A2.TFR_NUM " +
                    "AND A.PROD_CLS_ID = A2.PROD_CLS_ID " +
                    "AND A.COLOR_ID = A2.COLOR_ID " +
                    "AND A.EDITION = A2.EDITION " +
                    "AND A.SPEC_ID = A2.SPEC_ID)) " +
             "INNER JOIN PROD_CLS B " +
                "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
             "LEFT OUTER JOIN PRODUCT C " +
                "ON (A.PROD_CLS_ID = C.PROD_CLS_ID " +
                    "AND A.COLOR_ID = C.COLOR_ID " +
                    "AND A.EDITION = C.EDITION " +
                    "AND A.SPEC_ID = C.SPEC_ID)) ";

    /**
     * Wave rows of a fair; listWave adds the restriction to the caller's WAVE_PGP_NUM.
     */
    private static final String waveSql =
            "SELECT A.TFR_NUM, " +
                   "A.WAVE_NUM, " +
                   "A.WAVE_PGP_NUM, " +
                   "A.SW_NUM, " +
                   "A.FROM_DATE, " +
                   "A.TO_DATE " +
             "FROM TFR_WAVE A ";

    /**
     * Spec percentage rows (BEST_RTO, MAX_RTO, MIN_RTO) per spec group number; listSpecPercentage
     * restricts them to the caller's SPCT_PGP_NUM.
     */
    private static final String specPercentageSql =
            "SELECT A.TFR_NUM, " +
                   "A.SPCT_PGP_NUM, " +
                   "A.PROD_CAT_ID, " +
                   "A.GENDER, " +
                   "A.SPEC_SCP_ID, " +
                   "A.SPEC_ID, " +
                   "A.BEST_RTO, " +
                   "A.MAX_RTO, " +
                   "A.MIN_RTO " +
             "FROM TFR_SPCT A ";

    /**
     * Participants of a fair. The derived table A carries the fair's VENDER_ID into each TFR_PTP
     * row, so SYS_UNIT_OWNER C can give the participant's number under that vender. C and the
     * control unit D are inner joins, so a participant missing either is not listed. The receiving
     * warehouse and its number, looked up with the participant as owner, are outer joins and may
     * be null.
     */
    private static final String participantSql =
            "SELECT A.TFR_NUM, " +
                   "A.PTP_TYPE, " +
                   "A.PTP_ID, " +
                   "B.UNIT_CODE AS PTP_CODE, " +
                   "C.UNIT_NUM AS PTP_NUM, " +
                   "B.UNIT_NAME AS PTP_NAME, " +
                   "B.CTRL_UNIT_ID, " +
                   "D.UNIT_CODE AS CTRL_UNIT_CODE, " +
                   "D.UNIT_NAME AS CTRL_UNIT_NAME, " +
                   "A.ORD_TYPE, " +
                   "A.RCV_WAREH_ID, " +
                   "F.UNIT_NUM AS RCV_WAREH_NUM, " +
                   "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                   "A.PROD_PGP_NUM, " +
                   "A.SPCT_PGP_NUM, " +
                   "A.WAVE_PGP_NUM, " +
                   "A.DVD_PGP_NUM, " +
                   "A.FINISHED " +
             "FROM ((((((SELECT A.VENDER_ID, B.* FROM TFR A " +
             "INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A " +
             "INNER JOIN SYS_UNIT B " +
                "ON (A.PTP_ID = B.UNIT_ID)) " +
             "INNER JOIN SYS_UNIT_OWNER C " +
                "ON (A.PTP_ID = C.UNIT_ID " +
                    "AND A.VENDER_ID = C.OWNER_ID)) " +
             "INNER JOIN SYS_UNIT D " +
                "ON (B.CTRL_UNIT_ID = D.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT E " +
                "ON (A.RCV_WAREH_ID = E.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER F " +
                "ON (A.PTP_ID = F.OWNER_ID " +
                    "AND A.RCV_WAREH_ID = F.UNIT_ID)) ";

    /**
     * Same columns as participantSql plus Z.HIERARCHY, for fairs bound to a unit hierarchy. Each
     * participant must appear in SYS_UNIT_HIER_DTL for the fair's UNIT_HIER_ID. Its number comes
     * from SYS_UNIT_OWNER under the hierarchy row's OWNER_ID rather than under the fair's vender.
     */
    private static final String hierarchyParticipantSql =
            "SELECT A.TFR_NUM, " +
                   "A.PTP_TYPE, " +
                   "A.PTP_ID, " +
                   "B.UNIT_CODE AS PTP_CODE, " +
                   "C.UNIT_NUM AS PTP_NUM, " +
                   "B.UNIT_NAME AS PTP_NAME, " +
                   "B.CTRL_UNIT_ID, " +
                   "D.UNIT_CODE AS CTRL_UNIT_CODE, " +
                   "D.UNIT_NAME AS CTRL_UNIT_NAME, " +
                   "A.ORD_TYPE, " +
                   "A.RCV_WAREH_ID, " +
                   "F.UNIT_NUM AS RCV_WAREH_NUM, " +
                   "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                   "A.PROD_PGP_NUM, " +
                   "A.SPCT_PGP_NUM, " +
                   "A.WAVE_PGP_NUM, " +
                   "A.DVD_PGP_NUM, " +
                   "A.FINISHED, " +
                   "Z.HIERARCHY " +
             "FROM (((((((SELECT A.UNIT_HIER_ID, B.* FROM TFR A " +
             "INNER JOIN TFR_PTP B ON (A.TFR_NUM = B.TFR_NUM)) A " +
             "INNER JOIN SYS_UNIT_HIER_DTL Z " +
                "ON (A.UNIT_HIER_ID = Z.UNIT_HIER_ID " +
                    "AND A.PTP_ID = Z.UNIT_ID)) " +
             "INNER JOIN SYS_UNIT B " +
                "ON (Z.UNIT_ID = B.UNIT_ID)) " +
             "INNER JOIN SYS_UNIT_OWNER C " +
                "ON (Z.UNIT_ID = C.UNIT_ID " +
                    "AND Z.OWNER_ID = C.OWNER_ID)) " +
             "INNER JOIN SYS_UNIT D " +
                "ON (B.CTRL_UNIT_ID = D.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT E " +
                "ON (A.RCV_WAREH_ID = E.UNIT_ID)) " +
             "LEFT OUTER JOIN SYS_UNIT_OWNER F " +
                "ON (A.PTP_ID = F.OWNER_ID " +
                    "AND A.RCV_WAREH_ID = F.UNIT_ID)) ";

    /**
     * Loads one fair header by number, but only when the session owner is a 'VE' participant of
     * it. Unlike the other methods, failures surface as a RemoteException. A missing fair, or one
     * the owner does not take part in, returns false with a not-exist message built from the TFR
     * caption and the number.
     */
    public boolean get(Object key, VariantHolder<Object> rstHldr,
            VariantHolder<String> msgHldr) throws RemoteException {
        try {
            String tfrNum = (String)key;

            RecordSet rs;
            // A null holder means the caller only wants to know whether the fair is visible. A
            // holder with no value gets a new TransientRecordSet, which stays in the holder for
            // the caller to read.
            if (rstHldr != null) {
                if (rstHldr.value == null) {
                    rstHldr.value = new TransientRecordSet();
                }

                rs = (RecordSet)rstHldr.value;
            } else {
                rs = null;
            }

            // Each method opens its own NamedStatement on the TxUnit connection and closes it in a
            // finally block.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Because of the EXISTS condition, a fair the owner does not take part in is reported
            // the same way as one that does not exist.
            try {
                ns.prepare(
                        fairWithParticipantSql +
                        "WHERE A.TFR_NUM = :TFR_NUM " +
                          "AND EXISTS (" +
                                "SELECT 1 " +
                                "FROM TFR_PTP Z " +
                               "WHERE A.TFR_NUM = Z.TFR_NUM " +
                                 "AND Z.PTP_TYPE = :PTP_TYPE " +
                                 "AND Z.PTP_ID = :PTP_ID)");

                ns.setString("TFR_NUM", tfrNum);
                ns.setString("PTP_TYPE", "VE");
                // The same owner id is bound twice: PTP_ID feeds the EXISTS filter, and PTP_ID_X
                // feeds the outer join in fairWithParticipantSql that supplies FINISHED. If the
                // OWNER_ID topic is not a BigDecimal, the cast fails and the catch wraps the error
                // in the RemoteException.
                ns.setBigDecimal("PTP_ID",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
                ns.setBigDecimal("PTP_ID_X",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

                ResultSet rst = ns.executeQuery();

                // The result set and the statement are closed in nested finally blocks, so both
                // are released even when loading or message formatting throws.
                try {
                    boolean success;
                    if (rs != null) {
                        RecordSetHelper.loadFromResultSet(rst, rs);

                        // With a record set, the rows are loaded first and success means at least
                        // one row. Without a record set, a single next() is enough to answer.
                        success = rs.recordCount() > 0;
                    } else {
                        success = rst.next();
                    }

                    if (!success) {
                        msgHldr.value = MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                            DataModel.getDefault().getCaption("TFR"),
                            tfrNum);
                    }

                    return success;
                } finally {
                    rst.close();
                }
            } finally {
                ns.close();
            }
        } catch (Exception e) {
            // ExceptionFormat turns any failure, including SQL and cast errors, into the text of
            // the RemoteException.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists every fair in which the session owner takes part as a 'VE' participant, filtered by
     * crit. Any failure, including a disabled feature or a missing privilege, returns false with
     * the message in msgHldr. rstHldr.value must already hold a RecordSet.
     */
    public boolean list(Object crit, VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            // The PURCHASE.FAIR feature check runs before anything else; whatever it throws lands
            // in the catch below and becomes the returned message.
            AttributeJudger.checkEnabled("PURCHASE.FAIR");

            RecordSet rs = (RecordSet)rstHldr.value;

            // Verifying privilege
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // validate is called with the PURCHASE_FAIR_VIEW code and Global.UNKNOWN_ID. When it
            // answers false, its message is rethrown, so the catch reports it through
            // ExceptionFormat.
            if (!sysUserPa.validate(
                        null,
                        "PURCHASE_FAIR_VIEW",
                        Global.UNKNOWN_ID,
                        msgHldr)) {
                throw new Exception(msgHldr.value);
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            try {
                // Maps the record-set attribute names used in crit to qualified columns. Aliases
                // such as VENDER_CODE or OPR_NAME cannot be referenced inside a WHERE clause, and
                // several joined tables share column names.
                HashMap<String, String> attrNameMapping = new HashMap<String, String>();

                attrNameMapping.put("VENDER_ID", "A.VENDER_ID");
                attrNameMapping.put("VENDER_CODE", "B.UNIT_CODE");
                attrNameMapping.put("VENDER_NAME", "B.UNIT_NAME");
                attrNameMapping.put("TFR_NUM", "A.TFR_NUM");
                attrNameMapping.put("TFR_NAME", "A.TFR_NAME");
                attrNameMapping.put("FROM_DATE", "A.FROM_DATE");
                attrNameMapping.put("TO_DATE", "A.TO_DATE");
                attrNameMapping.put("PRLN_REQD", "A.PRLN_REQD");
                attrNameMapping.put("MULTI_COLOR", "A.MULTI_COLOR");
                attrNameMapping.put("MULTI_EDITION", "A.MULTI_EDITION");
                attrNameMapping.put("MULTI_SPEC", "A.MULTI_SPEC");
                attrNameMapping.put("DVD_CTRL", "A.DVD_CTRL");
                attrNameMapping.put("DELIV_DATE", "A.DELIV_DATE");
                attrNameMapping.put("WAVE_CTRL", "A.WAVE_CTRL");
                attrNameMapping.put("TTL_CAND_QTY", "A.TTL_CAND_QTY");
                attrNameMapping.put("TTL_PRLD_QTY", "A.TTL_PRLD_QTY");
                attrNameMapping.put("TTL_ELTD_QTY", "A.TTL_ELTD_QTY");
                attrNameMapping.put("OPR_ID", "A.OPR_ID");
                attrNameMapping.put("OPR_CODE", "E.PRSNL_CODE");
                attrNameMapping.put("OPR_NAME", "E.FULL_NAME");
                attrNameMapping.put("OP_TIME", "A.OP_TIME");
                attrNameMapping.put("CHKR_ID", "A.CHKR_ID");
                attrNameMapping.put("CHKR_NUM", "F.PRSNL_NUM");
                attrNameMapping.put("CHKR_NAME", "G.FULL_NAME");
                attrNameMapping.put("CHK_TIME", "A.CHK_TIME");
                attrNameMapping.put("DELETED", "A.DELETED");
                attrNameMapping.put("CHECKED", "A.CHECKED");
                attrNameMapping.put("CLOSED", "A.CLOSED");
                attrNameMapping.put("DESCRIPTION", "A.DESCRIPTION");
                attrNameMapping.put("WGT_ENABLED", "A.WGT_ENABLED");
                attrNameMapping.put("RVT_ENABLED", "A.RVT_ENABLED");

                // composeSql prepares ns from the base query, the fixed EXISTS condition and the
                // caller's crit, so the named parameters can only be bound after it returns.
                // Filtering with EXISTS instead of a join adds no TFR_PTP columns or rows to the
                // result.
                ProvideHelper.composeSql(ns,
                    fairWithParticipantSql,
                    "EXISTS (" +
                        "SELECT 1 " +
                        "FROM TFR_PTP Z " +
                        "WHERE A.TFR_NUM = Z.TFR_NUM " +
                            "AND Z.PTP_TYPE = :PTP_TYPE " +
                            "AND Z.PTP_ID = :PTP_ID)",
                    "",
                    "",
                    "A.TFR_NUM",
                    crit,
                    attrNameMapping);

                ns.setString("PTP_TYPE", "VE");
                ns.setBigDecimal("PTP_ID",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
                // PTP_ID_X must be bound here too, because fairWithParticipantSql references it in
                // its outer join even though the condition passed above uses only PTP_ID.
                ns.setBigDecimal("PTP_ID_X",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

                ResultSet rst = ns.executeQuery();

                try {
                    RecordSetHelper.loadFromResultSet(rst, rs);
                } finally {
                    rst.close();
                }
            } finally {
                ns.close();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Closes a participant's part in a fair for the session owner by delegating to
     * SalesFairHome.closeParticipant with participant type 'VE'. The participant must be the owner
     * itself or a unit below it in the hierarchy. Privilege, hierarchy and delegated failures all
     * return false with the reason in msgHldr.
     */
    public boolean closeParticipant(Object key, String ptpType, BigDecimal ptpNum, String ordType,
            VariantHolder<String> msgHldr) {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!sysUserPa.validate(
                    null,
                    "PURCHASE_FAIR_CLOSE_PARTICIPANT",
                    Global.UNKNOWN_ID,
                    msgHldr)) {
                throw new Exception(msgHldr.value);
            }

            String fairNum = (String)key;

            // The session's OWNER_ID topic is taken as the current unit and compared with ptpNum.
            BigDecimal curUnitNum = (BigDecimal)WaiterFactory
                    .getSession()
                    .getContext()
                    .getTopic("OWNER_ID");

            // compareTo is used rather than equals because BigDecimal.equals also compares scale,
            // so 10 and 10.0 would differ. Example: owner 10 closing participant 10 skips the
            // hierarchy lookup, while owner 10 closing 12 proceeds only if isSubordinate(null, 10,
            // 12) returns true.
            if (curUnitNum.compareTo(ptpNum) != 0 &&
                    !WaiterFactory.getWaiter(SysUnitHierarchyHome.class)
                        .isSubordinate(
                            null,
                            curUnitNum,
                            ptpNum)) {
                throw new Exception(
                        MessageFormat.format(
                                resourceBundle.getString("MSG_PARTICIPANT_IS_NOT_SUBORDINATE_TO_CURRENT_UNIT"),
                                ptpNum,
                                curUnitNum));
            }

            SalesFairHome salesFair = WaiterFactory.getWaiter(SalesFairHome.class);

            // The passkey state is captured before granting, so the finally block revokes only a
            // passkey this method added. A caller that already held one, such as finish, keeps it
            // after this call.
            boolean hasPasskey = sysUserPa.hasPasskey();

            try {
                // The passkey is granted only after the privilege and hierarchy checks have
                // passed, and it covers only the call into SalesFairHome.
                sysUserPa.grantPasskey();

                if (!salesFair.closeParticipant(
                    fairNum,
                    "VE",
                    ptpNum,
                    ordType,
                    msgHldr)) {
                    throw new Exception(msgHldr.value);
                }
            } finally {
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Works like closeParticipant but reopens: it checks PURCHASE_FAIR_REOPEN_PARTICIPANT, applies
     * the same owner-or-subordinate rule, and brackets SalesFairHome.reopenParticipant with the
     * same passkey handling.
     */
    public boolean reopenParticipant(Object key, String ptpType, BigDecimal ptpNum, String ordType,
            VariantHolder<String> msgHldr) {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!sysUserPa.validate(
                    null,
                    "PURCHASE_FAIR_REOPEN_PARTICIPANT",
                    Global.UNKNOWN_ID,
                    msgHldr)) {
                throw new Exception(msgHldr.value);
            }

            String fairNum = (String)key;

            BigDecimal curUnitNum = (BigDecimal)WaiterFactory
                    .getSession()
                    .getContext()
                    .getTopic("OWNER_ID");

            // Same identity-or-subordinate rule as in closeParticipant; the message takes the
            // participant first and the current unit second.
            if (curUnitNum.compareTo(ptpNum) != 0 &&
                    !WaiterFactory.getWaiter(SysUnitHierarchyHome.class)
                        .isSubordinate(
                            null,
                            curUnitNum,
                            ptpNum)) {
                throw new Exception(
                        MessageFormat.format(
                                resourceBundle.getString("MSG_PARTICIPANT_IS_NOT_SUBORDINATE_TO_CURRENT_UNIT"),
                                ptpNum,
                                curUnitNum));
            }

            SalesFairHome salesFair = WaiterFactory.getWaiter(SalesFairHome.class);

            // Recorded before granting, so a passkey held by the caller survives the finally
            // block.
            boolean hasPasskey = sysUserPa.hasPasskey();

            try {
                sysUserPa.grantPasskey();

                if (!salesFair.reopenParticipant(
                        fairNum,
                        "VE",
                        ptpNum,
                        ordType,
                        msgHldr)) {
                    throw new Exception(msgHldr.value);
                }
            } finally {
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Closes the session owner's own participation in a fair. It checks PURCHASE_FAIR_CLOSE, then
     * calls closeParticipant through WaiterFactory with the owner as participant. That method's
     * hierarchy check therefore passes by equality, and it still calls validate with
     * PURCHASE_FAIR_CLOSE_PARTICIPANT.
     */
    public boolean finish(Object key, String ordType, VariantHolder<String> msgHldr) {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Captured before validate and before the grant, so a passkey the caller brought is
            // left in place.
            boolean hasPasskey = sysUserPa.hasPasskey();

            if (!sysUserPa.validate(
                        null,
                        "PURCHASE_FAIR_CLOSE",
                        Global.UNKNOWN_ID,
                        msgHldr)) {
                throw new Exception(msgHldr.value);
            }

            try {
                sysUserPa.grantPasskey();

                PurchaseFairHome purchaseFair = WaiterFactory
                        .getWaiter(PurchaseFairHome.class);

                // The nested closeParticipant finds the passkey already held and does not revoke
                // it. Revocation happens only in this method's finally block, and only if this
                // method granted the passkey.
                if (!purchaseFair.closeParticipant(
                        key,
                        "VE",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"),
                        ordType,
                        msgHldr)) {
                    throw new Exception(msgHldr.value);
                }
            } finally {
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
            }
        } catch (Exception e) {
            // Every failure, including a false answer from the nested call, calls
            // TxUnit.setRollback before the message is formatted and false is returned.
            TxUnit.setRollback();

            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Reopens the session owner's own participation. It checks PURCHASE_FAIR_REOPEN, then calls
     * reopenParticipant through WaiterFactory with the owner as participant, under a passkey
     * revoked afterwards only if it was granted here.
     */
    public boolean reopen(Object key, String ordType, VariantHolder<String> msgHldr) {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            boolean hasPasskey = sysUserPa.hasPasskey();

            if (!sysUserPa.validate(
                        null,
                        "PURCHASE_FAIR_REOPEN",
                        Global.UNKNOWN_ID,
                        msgHldr)) {
                throw new Exception(msgHldr.value);
            }

            try {
                sysUserPa.grantPasskey();

                PurchaseFairHome purchaseFair = WaiterFactory
                        .getWaiter(PurchaseFairHome.class);

                if (!purchaseFair.reopenParticipant(
                        key,
                        "VE",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"),
                        ordType,
                        msgHldr)) {
                    throw new Exception(msgHldr.value);
                }
            } finally {
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Lists the detail lines of one fair that the session owner may see, filtered by crit;
     * rstHldr.value must already hold the target RecordSet.
     */
    public boolean listDetail(Object key, Object crit,
            VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            String tfrNum = (String)key;

            RecordSet rs = (RecordSet)rstHldr.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            try {
                // A line is visible when its SCP_CTRL equals 'F', or when TFR_DTL_SCP lists the
                // same class, color, edition and spec under the product group number of the
                // owner's 'VE' row for this fair. Example: a line with another SCP_CTRL whose
                // TFR_DTL_SCP rows sit under group 2 is returned only to participants whose
                // PROD_PGP_NUM is 2.
                ProvideHelper.composeSql(
                        ns,
                        detailSql,
                        "A.TFR_NUM = :TFR_NUM " +
                            "AND (A.SCP_CTRL = :SCP_CTRL " +
                            "OR EXISTS (" +
                                "SELECT 1 " +
                                "FROM TFR_PTP B2 " +
                                "INNER JOIN TFR_DTL_SCP C2 " +
                                    "ON (B2.TFR_NUM = C2.TFR_NUM " +
                                        "AND B2.PROD_PGP_NUM = C2.PROD_PGP_NUM) " +
                                "WHERE B2.PTP_TYPE = :PTP_TYPE " +
                                    "AND B2.PTP_ID = :PTP_ID " +
                                    "AND A.TFR_NUM = B2.TFR_NUM " +
                                    "AND A.PROD_CLS_ID = C2.PROD_CLS_ID " +
                                    "AND A.COLOR_ID = C2.COLOR_ID " +
                                    "AND A.EDITION = C2.EDITION " +
                                    "AND A.SPEC_ID = C2.SPEC_ID))",
                        "",
                        "D.PROD_CODE, " +
                        "C.PROD_CLS_CODE, " +
                        "A.COLOR_ID, " +
                        "A.EDITION, " +
                        "A.SPEC_ID",
                        "",
                        crit,
                        null);

                ns.setString("TFR_NUM", tfrNum);
                ns.setString("SCP_CTRL", "F");
                ns.setString("PTP_TYPE", "VE");
                ns.setBigDecimal("PTP_ID",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

                ResultSet rst = ns.executeQuery();

                try {
                    RecordSetHelper.loadFromResultSet(
                            rst,
                            rs);
                } finally {
                    rst.close();
                }
            } finally {
                ns.close();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Lists TFR_DTL_DVD rows of one fair for the session owner. A row is kept only when its
     * DVD_PGP_NUM equals the delivery group number on the owner's 'VE' participant row, and its
     * detail line passes the same scope rule as in listDetail.
     */
    public boolean listDeliveryDate(Object key, Object crit,
            VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            String tfrNum = (String)key;

            RecordSet rs = (RecordSet)rstHldr.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            try {
                // The first EXISTS matches the delivery-date group. The second applies the scope
                // rule to the joined detail line A2, reaching the owner's product group through
                // TFR_PTP Z joined on TFR_NUM and then matched on PROD_PGP_NUM. Each subquery has
                // its own alias Z and its own parameter names.
                ProvideHelper.composeSql(
                        ns,
                        dvdDetailSql,
                        "A.TFR_NUM = :TFR_NUM " +
                        "AND EXISTS (" +
                                "SELECT 1 " +
                                "FROM TFR_PTP Z " +
                                "WHERE A.TFR_NUM = Z.TFR_NUM " +
                                    "AND A.DVD_PGP_NUM = Z.DVD_PGP_NUM " +
                                    "AND Z.PTP_TYPE = :PTP_TYPE " +
                                    "AND Z.PTP_ID = :PTP_ID) " +
                        "AND (A2.SCP_CTRL = :SCP_CTRL " +
                            "OR EXISTS (" +
                                "SELECT 1 " +
                                "FROM (TFR_DTL_SCP X " +
                                "INNER JOIN TFR_PTP Z " +
                                    "ON (X.TFR_NUM = Z.TFR_NUM)) " +
                                "WHERE A2.TFR_NUM = X.TFR_NUM " +
                                    "AND A2.PROD_CLS_ID = X.PROD_CLS_ID " +
                                    "AND A2.COLOR_ID = X.COLOR_ID " +
                                    "AND A2.EDITION = X.EDITION " +
                                    "AND A2.SPEC_ID = X.SPEC_ID " +
                                    "AND X.PROD_PGP_NUM = Z.PROD_PGP_NUM " +
                                    "AND Z.PTP_TYPE = :PTP_TYPE_X " +
                                    "AND Z.PTP_ID = :PTP_ID_X))",
                        "",
                        "",
                        "B.PROD_CLS_CODE, " +
                        " A.COLOR_ID, " +
                        "A.EDITION, " +
                        "A.SPEC_ID, " +
                        "A.DVD_PGP_NUM",
                        crit,
                        null);

                ns.setString("TFR_NUM", tfrNum);
                ns.setString("PTP_TYPE", "VE");
                ns.setBigDecimal("PTP_ID",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
                ns.setString("SCP_CTRL", "F");
                // PTP_TYPE_X and PTP_ID_X receive the same values as PTP_TYPE and PTP_ID; both
                // pairs must be bound because each subquery refers to its own names.
                ns.setString("PTP_TYPE_X", "VE");
                ns.setBigDecimal("PTP_ID_X",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

                ResultSet rst = ns.executeQuery();

                try {
                    RecordSetHelper.loadFromResultSet(
                            rst,
                            rs);
                } finally {
                    rst.close();
                }
            } finally {
                ns.close();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Lists waves of one fair whose WAVE_PGP_NUM equals the wave group number on the session
     * owner's 'VE' participant row. If the owner has no such row, the result is empty rather than
     * an error.
     */
    public boolean listWave(Object key, Object crit,
            VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            String tfrNum = (String)key;

            RecordSet rs = (RecordSet)rstHldr.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            try {
                // crit attributes are translated through this map to the A-qualified wave columns.
                HashMap<String, String> attrNameMapping = new HashMap<String, String>();

                attrNameMapping.put("TFR_NUM", "A.TFR_NUM");
                attrNameMapping.put("WAVE_NUM", "A.WAVE_NUM");
                attrNameMapping.put("WAVE_PGP_NUM", "A.WAVE_PGP_NUM");
                attrNameMapping.put("FROM_DATE", "A.FROM_DATE");
                attrNameMapping.put("TO_DATE", "A.TO_DATE");

                ProvideHelper.composeSql(
                        ns,
                        waveSql,
                        "A.TFR_NUM = :TFR_NUM " +
                        "AND EXISTS (" +
                                "SELECT 1 " +
                                "FROM TFR_PTP Z " +
                                "WHERE A.TFR_NUM = Z.TFR_NUM " +
                                    "AND A.WAVE_PGP_NUM = Z.WAVE_PGP_NUM " +
                                    "AND Z.PTP_TYPE = :PTP_TYPE " +
                                    "AND Z.PTP_ID = :PTP_ID)",
                        "",
                        "",
                        "A.WAVE_NUM, A.WAVE_PGP_NUM",
                        crit,
                        attrNameMapping);

                ns.setString("TFR_NUM", tfrNum);
                ns.setString("PTP_TYPE", "VE");
                ns.setBigDecimal("PTP_ID",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

                ResultSet rst = ns.executeQuery();

                try {
                    RecordSetHelper.loadFromResultSet(
                            rst,
                            rs);
                } finally {
                    rst.close();
                }
            } finally {
                ns.close();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Lists the spec percentage rows of one fair for the spec group number (SPCT_PGP_NUM) on the
     * session owner's 'VE' participant row, filtered by crit.
     */
    public boolean listSpecPercentage(Object key, Object crit,
            VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            String tfrNum = (String)key;

            RecordSet rs = (RecordSet)rstHldr.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            try {
                ProvideHelper.composeSql(
                        ns,
                        specPercentageSql,
                        "A.TFR_NUM = :TFR_NUM " +
                        "AND EXISTS (" +
                                "SELECT 1 " +
                                "FROM TFR_PTP Z " +
                                "WHERE A.TFR_NUM = Z.TFR_NUM " +
                                    "AND A.SPCT_PGP_NUM = Z.SPCT_PGP_NUM " +
                                    "AND Z.PTP_TYPE = :PTP_TYPE " +
                                    "AND Z.PTP_ID = :PTP_ID)",
                        "",
                        "",
                        "A.SPCT_PGP_NUM, " +
                        "A.PROD_CAT_ID, " +
                        "A.GENDER, " +
                        "A.SPEC_SCP_ID, " +
                        "A.SPEC_ID",
                        crit,
                        null);

                ns.setString("TFR_NUM", tfrNum);
                ns.setString("PTP_TYPE", "VE");
                ns.setBigDecimal("PTP_ID",
                        (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

                ResultSet rst = ns.executeQuery();

                try {
                    RecordSetHelper.loadFromResultSet(
                            rst,
                            rs);
                } finally {
                    rst.close();
                }
            } finally {
                ns.close();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Lists the fair's participants that the session owner may see: its own row and, when a unit
     * hierarchy applies, every participant below it. The first query decides which case applies;
     * the second lists the rows.
     */
    public boolean listParticipant(Object key, Object crit,
            VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            String tfrNum = (String)key;

            RecordSet rs = (RecordSet)rstHldr.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            try {
                // The owner id is read once and used in both queries.
                BigDecimal ptpId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

                String unitHier = null, upperHierarchy = null;

                // Finds the fair's UNIT_HIER_ID and the owner's HIERARCHY entry in it. Both joins
                // are inner, so no row comes back, and unitHier stays null, in three cases: the
                // fair has no hierarchy, the owner is not a participant, or the owner is not in
                // that hierarchy.
                ns.prepare("SELECT A.UNIT_HIER_ID, " +
                                  "B.HIERARCHY " +
                            "FROM ((" +
                                  "SELECT A.TFR_NUM, " +
                                         "A.UNIT_HIER_ID, " +
                                         "B.PTP_ID " +
                                  "FROM TFR A " +
                                  "INNER JOIN TFR_PTP B " +
                                    "ON (A.TFR_NUM = B.TFR_NUM)) A " +
                            "INNER JOIN SYS_UNIT_HIER_DTL B " +
                                "ON (A.UNIT_HIER_ID = B.UNIT_HIER_ID " +
                                    "AND A.PTP_ID = B.UNIT_ID)) " +
                            "WHERE A.TFR_NUM = :TFR_NUM " +
                                "AND A.PTP_ID = :PTP_ID");

                ns.setString("TFR_NUM", tfrNum);
                ns.setBigDecimal("PTP_ID", ptpId);

                ResultSet rst = ns.executeQuery();

                try {
                    // Only the first row is read.
                    if (rst.next()) {
                        unitHier = rst.getString("UNIT_HIER_ID");
                        upperHierarchy = rst.getString("HIERARCHY");
                    }
                } finally {
                    rst.close();
                }

                // When unitHier is null, composeSql below uses participantSql and the owner sees
                // only its own row. Otherwise it uses hierarchyParticipantSql, and its column list
                // starts with Z.HIERARCHY before B.UNIT_CODE.
                HashMap<String, String> attrNameMapping = new HashMap<String, String>();

                attrNameMapping.put("TFR_NUM", "A.TFR_NUM");
                attrNameMapping.put("PTP_ID", "A.PTP_ID");
                attrNameMapping.put("PTP_CODE", "B.UNIT_CODE");
                attrNameMapping.put("PTP_NUM", "C.UNIT_NUM");
                attrNameMapping.put("PTP_NAME", "B.UNIT_NAME");
                attrNameMapping.put("PTP_TYPE", "A.PTP_TYPE");
                attrNameMapping.put("CTRL_UNIT_ID", "B.CTRL_UNIT_ID");
                attrNameMapping.put("CTRL_UNIT_CODE", "D.UNIT_CODE");
                attrNameMapping.put("CTRL_UNIT_NAME", "D.UNIT_NAME");
                attrNameMapping.put("PROD_PGP_NUM", "A.PROD_PGP_NUM");
                attrNameMapping.put("SPCT_PGP_NUM", "A.SPCT_PGP_NUM");
                attrNameMapping.put("WAVE_PGP_NUM", "A.WAVE_PGP_NUM");
                attrNameMapping.put("DVD_PGP_NUM", "A.DVD_PGP_NUM");
                attrNameMapping.put("FINISHED", "A.FINISHED");

                // With a unit hierarchy, subordinate participants are listed as well
                ProvideHelper.composeSql(
                        ns,
                        unitHier != null ? hierarchyParticipantSql : participantSql,
                        "A.TFR_NUM = :TFR_NUM AND " +
                            (unitHier != null ?
                            "(A.PTP_ID = :PTP_ID " +
                            "OR Z.HIERARCHY LIKE '" + upperHierarchy + ptpId + '|' + "%')" :
                            "A.PTP_ID = :PTP_ID"),
                        "",
                        "",
                        unitHier != null ?
                            "Z.HIERARCHY, " +
                            "B.UNIT_CODE" :
                            "B.UNIT_CODE",
                        crit,
                        attrNameMapping);

                // In the statement composed above, the hierarchy filter matches participants whose
                // HIERARCHY begins with the owner's own HIERARCHY followed by the owner id and
                // '|'. Example: with upperHierarchy H and owner 7, the pattern is H7|%. It matches
                // units below 7 but not a unit 70, whose prefix would be H70|.
                ns.setString("TFR_NUM", tfrNum);
                ns.setBigDecimal("PTP_ID", ptpId);

                // The same NamedStatement and ResultSet variable are reused; the first result was
                // closed before composeSql prepared the statement again.
                rst = ns.executeQuery();

                try {
                    RecordSetHelper.loadFromResultSet(
                            rst,
                            rs);
                } finally {
                    rst.close();
                }
            } finally {
                ns.close();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Reads a participant's spec percentages by delegating to SalesFairHome with the given type,
     * participant and order type. The passkey held during the call is revoked afterwards only if
     * it was granted here.
     */
    public boolean listParticipantSpecPercentage(Object key, String ptpType, BigDecimal ptpId,
            String ordType, Object crit, VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            String tfrNum = (String)key;

            SalesFairHome salesFair = WaiterFactory.getWaiter(SalesFairHome.class);

            boolean hasPasskey = sysUserPa.hasPasskey();

            try {
                sysUserPa.grantPasskey();

                if (!salesFair.listParticipantSpecPercentage(
                        tfrNum,
                        ptpType,
                        ptpId,
                        ordType,
                        crit,
                        rstHldr,
                        msgHldr)) {
                    throw new Exception(msgHldr.value);
                }
            } finally {
                if (!hasPasskey) {
                    sysUserPa.revokePasskey();
                }
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }

    /**
     * Passes a participant's spec percentage data to SalesFairHome.flushParticipantSpecPercentage
     * once the session owner is allowed to act for that participant. Steps run in order: read the
     * fair's vender and hierarchy, check the participant, check PURCHASE_FAIR_MODIFY, then call
     * with OWNER_ID temporarily set to the fair's vender.
     */
    public boolean flushParticipantSpecPercentage(Object key, String ptpType, BigDecimal ptpId,
            String ordType, Object crit, VariantHolder<Object> rstHldr, VariantHolder<String> msgHldr) {
        try {
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            String tfrNum = (String)key;

            BigDecimal owner = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // Starts empty, so a fair with no row or with a null UNIT_HIER_ID is handled by the
            // no-hierarchy branch below.
            String dbUnitHier = "";
            BigDecimal dbPurchaser = null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            try {
                ns.prepare("SELECT VENDER_ID, UNIT_HIER_ID " +
                            "FROM TFR " +
                            "WHERE TFR_NUM = :TFR_NUM");

                ns.setString("TFR_NUM", tfrNum);

                ResultSet rst = ns.executeQuery();

                try {
                    if (rst.next()) {
                        dbUnitHier = rst.getString("UNIT_HIER_ID");
                        dbPurchaser = rst.getBigDecimal("VENDER_ID");
                    }
                } finally {
                    rst.close();
                }

                // Without a hierarchy, only the owner's own participation may be changed; with
                // one, ptpId must be subordinate to the owner according to isSubordinate. Example:
                // owner 10 with ptpId 10 passes the first branch, while ptpId 12 there fails with
                // MSG_TFR_PTP_MAST_BE_OWNER.
                if (dbUnitHier == null || dbUnitHier.length() <= 0) {
                    if (ptpId.compareTo(owner) != 0) {
                        throw new Exception(resourceBundle.getString("MSG_TFR_PTP_MAST_BE_OWNER"));
                    }
                } else {
                    if (!WaiterFactory.getWaiter(SysUnitHierarchyHome.class)
                            .isSubordinate(null, owner, ptpId)) {
                        throw new Exception(
                                MessageFormat.format(
                                        resourceBundle.getString("MSG_PARTICIPANT_IS_NOT_SUBORDINATE_TO_CURRENT_UNIT"),
                                        ptpId,
                                        owner));
                    }
                }

                // The privilege is checked after the fair and hierarchy checks, so an unrelated
                // participant is reported before a missing PURCHASE_FAIR_MODIFY right.
                if (!sysUserPa.validate(
                        null,
                        "PURCHASE_FAIR_MODIFY",
                        Global.UNKNOWN_ID,
                        msgHldr)) {
                    throw new Exception(msgHldr.value);
                }

                SalesFairHome salesFair = WaiterFactory.getWaiter(SalesFairHome.class);

                // Captured before OWNER_ID is switched and the passkey granted, so a passkey the
                // caller already held stays in place.
                boolean hasPasskey = sysUserPa.hasPasskey();

                try {
                    // Call the sales waiter with the fair's vender as owner; the current owner is restored afterwards
                    WaiterFactory.getSession().getContext()
                        .registerTopic(
                            "OWNER_ID",
                            dbPurchaser);

                    sysUserPa.grantPasskey();

                    // On false, the sales waiter's message is rethrown so the outer catch formats
                    // it into msgHldr; the finally block still restores the owner first.
                    if (!salesFair.flushParticipantSpecPercentage(
                            tfrNum,
                            ptpType,
                            ptpId,
                            ordType,
                            crit,
                            rstHldr,
                            msgHldr)) {
                        throw new Exception(msgHldr.value);
                    }
                } finally {
                    // Restoring OWNER_ID in finally keeps later calls in the same session scoped
                    // to the caller even when the sales call fails. It is restored before the
                    // passkey is revoked, the reverse of the order in which both were set.
                    WaiterFactory.getSession().getContext()
                        .registerTopic(
                            "OWNER_ID",
                            owner);

                    if (!hasPasskey) {
                        sysUserPa.revokePasskey();
                    }
                }
            } finally {
                // ns stays open across the delegated call and is closed only here, after the owner
                // and passkey have been restored.
                ns.close();
            }
        } catch (Exception e) {
            ExceptionFormat.format(e, msgHldr);

            return false;
        }

        return true;
    }
}
