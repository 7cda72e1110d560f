/*
 * Serves the sales application document: an SLA row keyed by owner unit and SLA number, sitting on
 * a PSX header whose lines live in PSX_DTL and whose box lines live in PSX_BXI. Reads fill three
 * record sets (header, detail, box) from the shared SQL constants. Writes go through ResolveHelper
 * into PSX first and then SLA. Every state change follows the same order: touch the SLA row to
 * require SUSPENDED = 'F', check the caller's rights as set by SALES_DATA_PRIVILEGE_FIELD, move
 * PSX.PROGRESS with a conditional UPDATE, and possibly notify the purchase side under a temporary
 * passkey. Errors go into the message holder, and writing methods also mark the transaction for
 * rollback.
 */
package com.jalratro.crosslink.sales.application.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Every public method reports success as a boolean and puts error text into message instead of
 * throwing. The state-changing methods call TxUnit.setRollback in their catch blocks, so writes
 * made before a failure in the same transaction are discarded.
 */
public class SalesApplicationWaiter implements SalesApplicationHome {
    /**
     * Loaded once when the class is initialized, from a bundle named after this package plus
     * ".Res". ResourceBundle.getBundle throws MissingResourceException when no such bundle exists,
     * and that makes class initialization fail. Only confirmCandidate reads from it, for
     * MSG_SLA_GENERATING_FAILED.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(SalesApplicationWaiter.class.getPackage()
                                                                                                        .getName() +
            ".Res");
    /**
     * Header query: SLA A is inner-joined to its PSX B, so an SLA without a PSX row never appears.
     * The rest are outer joins for display columns. Each SYS_UNIT_OWNER alias yields the number a
     * unit has under one owner: receiving warehouse D and end unit P2 under the vendee, vendee N,
     * delivery warehouse G and start unit M2 under the vender, start warehouse S under the start
     * unit, end warehouse Q under the end unit, and department S1 and checker K under the SLA's
     * own unit. There is no WHERE clause; callers append one, and list's columnMap must use these
     * same aliases.
     */
    private static final String headerSql = "SELECT A.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, A.SLA_NUM, A.PSX_NUM, " +
            "B.DOC_DATE, A.SLA_TYPE, B.PSX_TYPE, B.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, "
            +
            "A.DEPT_ID, S1.UNIT_NUM AS DEPT_NUM, T.UNIT_NAME AS DEPT_NAME, " +
            " B.ST_UNIT_ID, M2.UNIT_NUM AS ST_UNIT_NUM, M.UNIT_NAME AS ST_UNIT_NAME, " +
            " B.ST_WAREH_ID, S.UNIT_NUM AS ST_WAREH_NUM, O.UNIT_NAME AS ST_WAREH_NAME, " +
            " B.VDE_INVD, B.PUA_AUTO_GEN, B.PUA_AUTO_CHK, B.PUA_GEN, B.VENDEE_ID, N.UNIT_NUM AS VENDEE_NUM, F.UNIT_CODE AS VENDEE_CODE, F.UNIT_NAME AS VENDEE_NAME, "
            +
            "B.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, B.END_UNIT_ID, P2.UNIT_NUM AS END_UNIT_NUM, P.UNIT_NAME AS END_UNIT_NAME, "
            +
            " B.END_WAREH_ID, Q.UNIT_NUM AS END_WAREH_NUM, R.UNIT_NAME AS END_WAREH_NAME, " +
            " B.SLA_AUTO_GEN, B.SLA_GEN, B.SLA_AUTO_CHK, B.RQD_CTRL, B.PROD_CAT_ID, CA.PROD_CAT_NAME, " +
            "B.ORD_TYPE, B.REQD_DATE, B.BXI_ENABLED, B.TTL_QTY, B.TTL_BOX, B.TTL_VAL, B.TTL_MKV, " +
            "B.OPR_ID, J.PRSNL_CODE AS OPR_CODE, J.FULL_NAME AS OPR_NAME, B.OP_TIME, B.EFFECTIVE, B.PROGRESS, B.CANCELLED, B.REMARKS, A.CHKR_ID, "
            +
            " K.PRSNL_NUM AS CHKR_NUM, L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.SUSPENDED " +
            "FROM ((((((((((((((((((((((SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM)) " +
            "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.OWNER_ID AND B.RCV_WAREH_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER N ON (B.VENDEE_ID = N.UNIT_ID AND B.VENDER_ID = N.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (B.VENDER_ID = G.OWNER_ID AND B.DELIV_WAREH_ID = G.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER M2 ON (B.VENDER_ID = M2.OWNER_ID AND B.ST_UNIT_ID = M2.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT M ON (B.ST_UNIT_ID = M.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER S ON (B.ST_UNIT_ID = S.OWNER_ID AND B.ST_WAREH_ID = S.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT O ON (B.ST_WAREH_ID = O.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER P2 ON (B.VENDEE_ID = P2.OWNER_ID AND B.END_UNIT_ID = P2.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT P ON (B.END_UNIT_ID = P.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER Q ON (B.END_UNIT_ID = Q.OWNER_ID AND B.END_WAREH_ID = Q.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT R ON (B.END_WAREH_ID = R.UNIT_ID)) " +
            "LEFT OUTER JOIN PROD_CAT CA ON (B.PROD_CAT_ID = CA.PROD_CAT_ID))" +
            "LEFT OUTER JOIN SYS_UNIT_OWNER S1 ON (A.DEPT_ID = S1.UNIT_ID AND A.UNIT_ID = S1.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT T ON (A.DEPT_ID = T.UNIT_ID)) " +
            "";
    private static final String detailSql = "SELECT A.UNIT_ID, A.SLA_NUM, B.PROD_ID, C.PROD_CODE, " +
            "D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, D.SPEC_GRP_ID, D.MFR_ID, D.CTRL_UNIT_ID, " +
            "C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
            "B.LINE_NUM, B.ROW_NUM, B.REQD_DATE, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.MK_UNIT_PRICE, " +
            "B.QTY, B.VAL, B.MKV, B.REMARKS " +
            "FROM (((SLA A INNER JOIN PSX_DTL B ON (A.PSX_NUM = B.PSX_NUM)) " +
            "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
            "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";
    private static final String productSql = "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, " +
            "A.PROD_NAME, A.QTY_DIGIT, A.COLOR_ID, A.EDITION, A.SPEC_GRP_ID, A.SPEC_ID, A.LINE_NUM, A.ROW_NUM, " +
            "A.REQD_DATE, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.MK_UNIT_PRICE, " +
            "A.QTY, A.VAL, A.MKV, A.REMARKS, @MFR_ID@ AS MFR_ID, " +
            "C.UNIT_CODE AS MFR_CODE, C.UNIT_NAME AS MFR_NAME " +
            "FROM $@ACCESS@(($(@REPLACE@) A LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_UNIT C ON (@MFR_ID@ = C.UNIT_ID)$@ACCESS@)$";
    private static final String bxiSql = "SELECT A.UNIT_ID, A.SLA_NUM, A.PSX_NUM, " +
            "B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, C.MFR_ID, C.CTRL_UNIT_ID, " +
            "B.COLOR_ID, B.EDITION, B.EGN_STR, B.LINE_NUM, " +
            "B.SAT_ID, B.UNIT_QTY, B.REQD_DATE, B.BOX, B.REMARKS " +
            "FROM ((SLA A INNER JOIN PSX_BXI B ON (A.PSX_NUM = B.PSX_NUM)) " +
            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "";
    /**
     * Outer wrapper for box lines. Join E reads the text after the first '@' in EGN_STR as a unit
     * id, or uses NULL when there is no '@'. For a made-up EGN_STR of 'AB@12', '@' is at position
     * 3, the substring from position 4 is '12', and E is unit 12. Derived table F supplies the
     * prices that PSX_BXI lacks: the MAX of each price column in PSX_DTL per PSX and product
     * class. A box line therefore shows the highest price among the detail lines of its class.
     */
    private static final String bxiAccessSql = "SELECT A.UNIT_ID, A.SLA_NUM, A.PSX_NUM, " +
            "A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, A.SPEC_GRP_ID, A.QTY_DIGIT, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, "
            +
            "A.SAT_ID, A.UNIT_QTY, C.SAT_NUM, A.REQD_DATE, " +
            "F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, F.MK_UNIT_PRICE, A.BOX, A.REMARKS, @MFR_ID@ AS MFR_ID, " +
            "D.UNIT_CODE AS MFR_CODE, D.UNIT_NAME AS MFR_NAME, " +
            "E.UNIT_CODE AS BXI_UNIT_CODE, E.UNIT_NAME AS BXI_UNIT_NAME " +
            "FROM $@ACCESS@((((($(@REPLACE@) A " +
            "LEFT OUTER JOIN UNIT_PROD_CLS B ON (A.UNIT_ID = B.UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$" +
            " LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_UNIT D ON (@MFR_ID@ = D.UNIT_ID)$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_UNIT E ON (E.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))$@ACCESS@)$" +
            " LEFT OUTER JOIN (SELECT A.PSX_NUM, B.PROD_CLS_ID, " +
            "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
            "MAX(A.DISC_RATE) AS DISC_RATE, " +
            "MAX(A.FNL_PRICE) AS FNL_PRICE, " +
            "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
            "FROM PSX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
            "GROUP BY A.PSX_NUM, B.PROD_CLS_ID ) " +
            "F ON (A.PSX_NUM = F.PSX_NUM AND A.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$";

    /**
            模式={RecordSet头(主)、RecordSet细、RecordSet型号}
     */
    public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        // Runs each query with WHERE 1 = 2, so no rows come back and loadFromResultSet takes only
        // the column layout. The client gets empty header, detail and box record sets in that
        // order. The manufacturer column is fixed to A.MFR_ID here, and the product-class extender
        // used by get is not applied.
        try {
            // Record sets supplied by the caller are filled in place; only a null holder value
            // gets three new TransientRecordSets.
            if (result.value == null) {
                result.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            // Slots 0, 1 and 2 are header, detail and box. A holder value that is not a
            // RecordSet[] of at least three throws, and the catch below turns that into false.
            RecordSet headerRS = ((RecordSet[]) result.value)[0];
            RecordSet detailRS = ((RecordSet[]) result.value)[1];
            RecordSet bxiRS = ((RecordSet[]) result.value)[2];

            // One NamedStatement is re-prepared for all three layouts.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(headerSql + " WHERE 1 = 2");
            ResultSet rs = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, headerRS);

            // detailSql is placed inside productSql as derived table A, so the detail layout
            // includes the manufacturer code and name columns from the wrapper.
            ns.prepare(productSql.replace("@MFR_ID@", "A.MFR_ID").replace("@REPLACE@", detailSql) +
                    " WHERE 1 = 2");
            rs = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, detailRS);

            ns.prepare(bxiAccessSql.replace("@MFR_ID@", "A.MFR_ID").replace("@REPLACE@", bxiSql) +
                    " WHERE 1 = 2");
            rs = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(rs, bxiRS);

            return true;
        }
        catch (Exception e) {
            // Any failure, SQL errors included, becomes the message text and a false return. No
            // rollback is requested because nothing was written.
            ExceptionFormat.format(e, message);

            return false;
        }
    }

    /**
            主键={业主标识、单据号码}
     */
    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        // Reads one document into the three record sets. With a null holder it only tests whether
        // the SLA exists.
        try {
            // The key must be an Object[] of {BigDecimal owner, String SLA number}; any other
            // shape throws ClassCastException, which is caught and returned as false.
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];

            boolean found = false;
            // A non-null holder with a null value gets fresh record sets. A null holder leaves all
            // three sets null, which skips the detail and box queries below.
            if ((result != null) && (result.value == null)) {
                result.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            RecordSet headerRS = (result != null) ? ((RecordSet[]) result.value)[0] : null;
            RecordSet detailRS = (result != null) ? ((RecordSet[]) result.value)[1] : null;
            RecordSet bxiRS = (result != null) ? ((RecordSet[]) result.value)[2] : null;

            // PSX_MANUFACTURER_SOURCE picks the column that stands in for the manufacturer. VENDER
            // gives B.VENDER_ID, CTRL_UNIT gives A.CTRL_UNIT_ID (both matched ignoring case), and
            // any other value gives A.MFR_ID. A null parameter value throws NullPointerException,
            // so the call returns false.
            SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
            String sourceField = sph.getValue("PSX_MANUFACTURER_SOURCE");
            String mfrIdField = sourceField.equalsIgnoreCase("VENDER") ? "B.VENDER_ID"
                                                                       : (sourceField.equalsIgnoreCase("CTRL_UNIT")
                    ? "A.CTRL_UNIT_ID" : "A.MFR_ID");

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The SLA is selected by owner and number. The same two named parameters are bound
            // again after every later prepare.
            ns.prepare(headerSql + " WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SLA_NUM", slaNum);

            ResultSet rs = ns.executeQuery();

            // found depends only on the header. Without record sets, rs.next() tells whether a row
            // exists; with them, the loaded record count does.
            if (headerRS != null) {
                RecordSetHelper.loadFromResultSet(rs, headerRS);
                found = (headerRS.recordCount() > 0);
            }
            else {
                found = rs.next();
            }

            if (detailRS != null) {
                // The SLA product-class formula is applied twice: to the inner detail query with
                // alias D (its PROD_CLS) and to productSql with alias A. The outer text is
                // extended before @REPLACE@ is substituted, so the extender never sees the inner
                // query embedded in it.
                String sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLA"), detailSql,
                        "D");
                ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLA"), productSql,
                        "A").replace("@MFR_ID@", mfrIdField).replace("@REPLACE@", sql) +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SLA_NUM", slaNum);
                rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, detailRS);
            }

            // Box lines use the same scheme, with alias C, which is PROD_CLS inside bxiSql. The
            // detail and box queries run even when no header was found, and then load empty sets.
            if (bxiRS != null) {
                String sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLA"), bxiSql,
                        "C");

                ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SLA"),
                        bxiAccessSql, "A").replace("@MFR_ID@", mfrIdField).replace("@REPLACE@", sql) +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SLA_NUM", slaNum);
                rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, bxiRS);
            }

            // Only the not-found case writes message; the sentence receives the SLA number as its
            // argument.
            if (!found) {
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), slaNum);
            }

            ns.close();

            return found;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);

            return false;
        }
    }

    /**
     * Lists the session owner's SLA headers that the caller may see, narrowed by criteria. The
     * result record set must already be in result.value and is filled in place. columnMap
     * translates each result column name into the qualified expression from headerSql, so a
     * criterion on VENDEE_NAME is applied to F.UNIT_NAME and one on VENDEE_NUM to N.UNIT_NUM.
     */
    public boolean list(Object criteria, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        try {
            RecordSet rs = (RecordSet) result.value;
            HashMap columnMap = new HashMap();
            columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("UNIT_CODE", "C.UNIT_CODE");
            columnMap.put("UNIT_NAME", "C.UNIT_NAME");
            columnMap.put("SLA_NUM", "A.SLA_NUM");
            columnMap.put("PSX_NUM", "A.PSX_NUM");
            columnMap.put("DOC_DATE", "B.DOC_DATE");
            columnMap.put("SLA_TYPE", "A.SLA_TYPE");
            columnMap.put("PSX_TYPE", "B.PSX_TYPE");
            columnMap.put("VENDEE_ID", "B.VENDEE_ID");
            columnMap.put("VENDEE_NUM", "N.UNIT_NUM");
            columnMap.put("VENDEE_CODE", "F.UNIT_CODE");
            columnMap.put("VENDEE_NAME", "F.UNIT_NAME");
            columnMap.put("VDE_INVD", "B.VDE_INVD");
            columnMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
            columnMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
            columnMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
            columnMap.put("DEPT_ID", "A.DEPT_ID");
            columnMap.put("DEPT_NUM", "S1.UNIT_NUM");
            columnMap.put("DEPT_NAME", "T.UNIT_NAME");
            columnMap.put("ST_UNIT_ID", "B.ST_UNIT_ID");
            columnMap.put("ST_UNIT_NUM", "M2.UNIT_NUM");
            columnMap.put("ST_UNIT_NAME", "M.UNIT_NAME");
            columnMap.put("ST_WAREH_ID", "B.ST_WAREH_ID");
            columnMap.put("ST_WAREH_NUM", "S.UNIT_NUM");
            columnMap.put("ST_WAREH_NAME", "O.UNIT_NAME");
            columnMap.put("PUA_AUTO_GEN", "B.PUA_AUTO_GEN");
            columnMap.put("PUA_AUTO_CHK", "B.PUA_AUTO_CHK");
            columnMap.put("PUA_GEN", "B.PUA_GEN");
            columnMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
            columnMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
            columnMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
            columnMap.put("END_UNIT_ID", "B.END_UNIT_ID");
            columnMap.put("END_UNIT_NUM", "P2.UNIT_NUM");
            columnMap.put("END_UNIT_NAME", "P.UNIT_NAME");
            columnMap.put("END_WAREH_ID", "B.END_WAREH_ID");
            columnMap.put("END_WAREH_NUM", "Q.UNIT_NUM");
            columnMap.put("END_WAREH_NAME", "R.UNIT_NAME");
            columnMap.put("SLA_AUTO_GEN", "B.SLA_AUTO_GEN");
            columnMap.put("SLA_AUTO_CHK", "B.SLA_AUTO_CHK");
            columnMap.put("SLA_GEN", "B.SLA_GEN");
            columnMap.put("PROD_CAT_ID", "B.PROD_CAT_ID");
            columnMap.put("PROD_CAT_NAME", "CA.PROD_CAT_NAME");
            columnMap.put("ORD_TYPE", "B.ORD_TYPE");
            columnMap.put("RQD_CTRL", "B.RQD_CTRL");
            columnMap.put("REQD_DATE", "B.REQD_DATE");
            columnMap.put("BXI_ENABLED", "B.BXI_ENABLED");
            columnMap.put("TTL_QTY", "B.TTL_QTY");
            columnMap.put("TTL_BOX", "B.TTL_BOX");
            columnMap.put("TTL_VAL", "B.TTL_VAL");
            columnMap.put("TTL_MKV", "B.TTL_MKV");
            columnMap.put("OPR_ID", "B.OPR_ID");
            columnMap.put("OPR_CODE", "J.PRSNL_CODE");
            columnMap.put("OPR_NAME", "J.FULL_NAME");
            columnMap.put("OP_TIME", "B.OP_TIME");
            columnMap.put("EFFECTIVE", "B.EFFECTIVE");
            columnMap.put("PROGRESS", "B.PROGRESS");
            columnMap.put("CANCELLED", "B.CANCELLED");
            columnMap.put("REMARKS", "B.REMARKS");
            columnMap.put("CHKR_ID", "A.CHKR_ID");
            columnMap.put("CHKR_NUM", "K.PRSNL_NUM");
            columnMap.put("CHKR_NAME", "L.FULL_NAME");
            columnMap.put("CHK_TIME", "A.CHK_TIME");
            columnMap.put("SUSPENDED", "A.SUSPENDED");

            // SALES_DATA_PRIVILEGE_FIELD decides which PSX columns the visible-owner list filters:
            // VENDEE, WAREHOUSE (delivery warehouse), "VENDEE AND WAREHOUSE" (both columns with
            // AND), or, for any other value, either column with OR.
            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            // Rows are always limited to the session's OWNER_ID, bound below as :UNIT_ID; every
            // later condition is ANDed onto this.
            StringBuffer sb = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            VariantHolder global = new VariantHolder();
            VariantHolder ownerIds = new VariantHolder();

            // examine reports in global whether the user may see all documents for
            // SALES_APPLICATION_VIEW; otherwise ownerIds holds the permitted ids. A false return
            // aborts the listing with its message.
            if (!suph.examine(null, "SALES_APPLICATION_VIEW", global, ownerIds, message)) {
                throw new Exception(message.value);
            }

            // When global is false, ownerIds.value must be a BigDecimal[]. The ids are written
            // into the SQL text itself rather than bound.
            if (!((Boolean) global.value).booleanValue()) {
                BigDecimal[] ownerIdArr = (BigDecimal[]) ownerIds.value;

                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                StringBuffer ownerIdStr = new StringBuffer();

                // Builds the comma-separated id list. For example, ids 3 and 7 with WAREHOUSE
                // produce A.UNIT_ID = :UNIT_ID AND (B.DELIV_WAREH_ID IN (3,7)).
                for (int i = 0; i < ownerIdArr.length; i++) {
                    if (i > 0) {
                        ownerIdStr.append(",");
                    }

                    ownerIdStr.append(ownerIdArr[i]);
                }

                // The surrounding parentheses matter for the default OR form. Ids 3 and 7 give
                // (B.VENDEE_ID IN (3,7) OR B.DELIV_WAREH_ID IN (3,7)), and without the parentheses
                // the OR would escape the AND on the owner.
                sb.append("(");

                if (privilegeField.equals("VENDEE")) {
                    sb.append("B.VENDEE_ID IN (");
                    sb.append(ownerIdStr + ")");
                }
                else if (privilegeField.equals("WAREHOUSE")) {
                    sb.append("B.DELIV_WAREH_ID IN (");
                    sb.append(ownerIdStr + ")");
                }
                else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                    sb.append("B.VENDEE_ID IN (");
                    sb.append(ownerIdStr + ") ");
                    sb.append("AND B.DELIV_WAREH_ID IN (");
                    sb.append(ownerIdStr + ")");
                }
                else {
                    sb.append("B.VENDEE_ID IN (");
                    sb.append(ownerIdStr + ") ");
                    sb.append("OR B.DELIV_WAREH_ID IN (");
                    sb.append(ownerIdStr + ")");
                }

                sb.append(")");
            }

            VariantHolder startingDate = new VariantHolder();

            // getStartingDate may supply an earliest document date for this user; a null value
            // means no lower bound is added.
            if (!suph.getStartingDate(null, startingDate, message)) {
                throw new Exception(message.value);
            }

            if (startingDate.value != null) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                // The date is written into the SQL as an eight-digit yyyyMMdd literal inside
                // $STRTODATE$(...), not bound as a parameter.
                sb.append("(B.DOC_DATE >= $STRTODATE$('")
                  .append(new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value)).append("'))");
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // composeSql merges headerSql, the condition built above, the caller's criteria and
            // the fixed A.SLA_NUM argument into the statement. :UNIT_ID from the base condition is
            // bound only after composing.
            ProvideHelper.composeSql(statement, headerSql, sb.toString(), "", "", "A.SLA_NUM", criteria, columnMap);
            statement.setBigDecimal("UNIT_ID", ownerId);

            ResultSet resultLs = statement.executeQuery();
            RecordSetHelper.loadFromResultSet(resultLs, rs);

            statement.close();

            return true;
        }
        catch (Exception e) {
            // As a read, a failure here only fills message and returns false; the transaction is
            // not marked for rollback.
            ExceptionFormat.format(e, message);

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。单据号码可为 null。}
            模式={RecordSet头(主)、RecordSet细、RecordSet型号}
     */
    public boolean add(Object key, Object delta, VariantHolder<Object> outKey, VariantHolder<Object> outDelta,
                VariantHolder<String> message) throws RemoteException {
        // Creates a new SLA and its PSX from the three-part delta (header, detail, box).
        try {
            DeltaRecordSet headerDRS = ((DeltaRecordSet[]) delta)[0];
            DeltaRecordSet detailDRS = ((DeltaRecordSet[]) delta)[1];
            DeltaRecordSet bxiDRS = ((DeltaRecordSet[]) delta)[2];

            // The header delta must hold exactly one record, in state 1. Anything else throws
            // IllegalArgumentException, which marks the transaction for rollback and leaves
            // message to be filled from that exception.
            if ((headerDRS.recordCount() != 1) || (headerDRS.getState(0) != 1)) {
                throw new IllegalArgumentException();
            }

            // The new document belongs to the session's OWNER_ID, never to the owner passed in
            // key; only the key's SLA number is used.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
            String privilegeField = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Rights are checked against the vendee and delivery warehouse as the client entered
            // them in the new header record.
            BigDecimal vendeeId = headerDRS.getNewRecord(0).getField("VENDEE_ID").getNumber();
            BigDecimal warehouseId = headerDRS.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();

            // In the default branch the check fails only if both validations fail. Because &&
            // short-circuits, the warehouse is validated only after the vendee is refused, and
            // message then holds whatever the second validate left. In the AND branch, || stops at
            // the first refusal.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ADD", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ADD", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ADD", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_ADD", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_ADD", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_ADD", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // PS_DOCUMENT_UNIQUED_NUMBERED makes the SLA and its PSX share one number.
            boolean psUniqued = BoolStr.getBoolean(sph.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
            SysRefNumberHome srnh = WaiterFactory.getWaiter(SysRefNumberHome.class);

            String slaNum;
            // A PSX number is always taken from the global PSX_NUM counter, before it is known
            // whether a number given by the caller will replace it.
            String psxNum = (String) srnh.fetch("PSX_NUM", Global.GLOBAL_ID, 1);

            //allow pre-defined number
            if ((key != null) && (((Object[]) key)[1] != null)) {
                // Number choice, for example. Key {owner, 'S1'} with unique numbering gives both
                // SLA and PSX 'S1'. With no number in the key and unique numbering, both take the
                // fetched PSX number. Without unique numbering, the SLA takes a caller-given
                // number or else the next number from the owner's SLA_NUM counter, and the PSX
                // keeps its own number.
                slaNum = (String) ((Object[]) key)[1];

                if (psUniqued) {
                    psxNum = slaNum;
                }
            }
            else if (psUniqued) {
                slaNum = psxNum;
            }
            else {
                slaNum = (String) srnh.fetch("SLA_NUM", ownerId, 1);
            }

            // The key returned is always {session owner, chosen SLA number}.
            outKey.value = new Object[] { ownerId, slaNum };

            SysInformationHome sifh = WaiterFactory.getWaiter(SysInformationHome.class);
            Date currentDate = sifh.now();

            // A missing document date defaults to the current time from SysInformationHome, not
            // from the client.
            if (headerDRS.getNewRecord(0).getField("DOC_DATE").isNull()) {
                headerDRS.getNewRecord(0).getField("DOC_DATE").setDate(currentDate);
            }

            headerDRS.getNewRecord(0).getField("PSX_NUM").setString(psxNum);
            headerDRS.getNewRecord(0).getField("SLA_AUTO_GEN").setString("F");
            headerDRS.getNewRecord(0).getField("SLA_AUTO_CHK").setString("F");

            VariantHolder vdeInvd = new VariantHolder();
            vdeInvd.value = null;

            // VDE_INVD records whether SysDomainHome.get succeeds for the vendee; the looked-up
            // value itself is discarded. When it fails, PUA_AUTO_GEN and PUA_AUTO_CHK are set to
            // 'F', and confirm later requires both VDE_INVD and PUA_AUTO_GEN before generating a
            // purchase application.
            boolean vendeeInvdTrue = WaiterFactory.getWaiter(SysDomainHome.class).get(vendeeId,
                    vdeInvd, message);
            headerDRS.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(vendeeInvdTrue));

            if (!vendeeInvdTrue) {
                headerDRS.getNewRecord(0).getField("PUA_AUTO_GEN").setString("F");
                headerDRS.getNewRecord(0).getField("PUA_AUTO_CHK").setString("F");
            }

            headerDRS.getNewRecord(0).getField("PUA_GEN").setString("F");
            headerDRS.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            headerDRS.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            headerDRS.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
            headerDRS.getNewRecord(0).getField("TTL_MKV").setNumber(BigDecimal.ZERO);
            // Operator id, code and name come from the session topics, so the stored operator is
            // always the caller, whatever the delta says.
            headerDRS.getNewRecord(0).getField("OPR_ID")
                     .setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            headerDRS.getNewRecord(0).getField("OPR_CODE")
                     .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            headerDRS.getNewRecord(0).getField("OPR_NAME")
                     .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            headerDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(currentDate);
            headerDRS.getNewRecord(0).getField("EFFECTIVE").setString("F");
            headerDRS.getNewRecord(0).getField("SUSPENDED").setString("F");
            headerDRS.getNewRecord(0).getField("PROGRESS").setString("PG");
            headerDRS.getNewRecord(0).getField("CANCELLED").setString("F");

            // Resolve RecordSets
            ResolveHelper rh = new ResolveHelper();
            // One helper writes every table below; table, listener and the foreign-key map are
            // changed between saves, while option and omitFields stay as set.
            rh.db = TxUnit.getConnection();

            // fkOwnerId is the same map object assigned to rh.foreignKeyValues, so clearing and
            // refilling it below changes what later saves use without reassigning the field. For
            // both header tables it forces UNIT_ID and SLA_NUM, sets VENDER_ID to the session
            // owner, and sets VDR_INVD and SLA_GEN to 'T'.
            HashMap fkOwnerId = new HashMap();
            fkOwnerId.put("UNIT_ID", ownerId);
            fkOwnerId.put("SLA_NUM", slaNum);
            fkOwnerId.put("VENDER_ID", ownerId);
            fkOwnerId.put("VDR_INVD", "T");
            fkOwnerId.put("SLA_GEN", "T");
            rh.foreignKeyValues = fkOwnerId;
            rh.table = "PSX";
            rh.option = 1;
            // Checker fields in the client's header are not stored. The omit list stays in force
            // for every later save on this helper, including the line tables.
            rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME" };
            // The single header record is saved into PSX first and then the same record into SLA,
            // so the PSX row that the SLA's PSX_NUM joins to is written before the SLA row.
            rh.save(headerDRS);

            rh.table = "SLA";
            rh.save(headerDRS);

            // With no detail records this block is skipped, and TTL_QTY, TTL_VAL and TTL_MKV keep
            // the zeros set above.
            if (detailDRS.recordCount() > 0) {
                rh.table = "PSX_DTL";
                fkOwnerId.clear();
                // Detail lines are keyed to the PSX alone: the shared map now holds only PSX_NUM.
                fkOwnerId.put("PSX_NUM", psxNum);

                rh.save(detailDRS);

                ResolveHelper.Aggregate[] aggrs = new ResolveHelper.Aggregate[3];
                aggrs[0] = new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY");
                aggrs[1] = new ResolveHelper.Aggregate(
                        0, "VAL", "TTL_VAL");
                aggrs[2] = new ResolveHelper.Aggregate(
                        0, "MKV", "TTL_MKV");

                // rh.aggregate is called with the table still set to PSX_DTL and with target PSX,
                // for QTY, VAL and MKV into TTL_QTY, TTL_VAL and TTL_MKV. The returned values, in
                // array order, are copied into the header delta so the client sees the totals.
                Object[] vals = rh.aggregate(aggrs, "PSX");

                if (headerDRS.recordCount() == 1) {
                    headerDRS.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) vals[0]);
                    headerDRS.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) vals[1]);
                    headerDRS.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) vals[2]);
                }
            }

            if (bxiDRS.recordCount() > 0) {
                rh.table = "PSX_BXI";
                fkOwnerId.clear();
                fkOwnerId.put("PSX_NUM", psxNum);
                // The EigenStringHome resolve listener is attached only for the box save and is
                // cleared afterwards, so no later save on this helper uses it.
                rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
                rh.save(bxiDRS);
                rh.listener = null;

                ResolveHelper.Aggregate[] aggrs = new ResolveHelper.Aggregate[1];
                aggrs[0] = new ResolveHelper.Aggregate(
                        0, "BOX", "TTL_BOX");

                // TTL_BOX is refreshed from BOX in the same way. Without box records it stays at
                // the zero set above.
                Object[] vals = rh.aggregate(aggrs, "PSX");

                if (headerDRS.recordCount() == 1) {
                    headerDRS.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) vals[0]);
                }
            }

            // Only the header and detail deltas are copied to the output; the box slot is a new,
            // empty DeltaRecordSet.
            DeltaRecordSet headerOUT = new DeltaRecordSet();
            DeltaRecordSet detailOUT = new DeltaRecordSet();
            DeltaRecordSet bxiOUT = new DeltaRecordSet();

            // save delta to OUT RS
            RecordSetHelper.saveToDeltaRecordSet(headerDRS, headerOUT);
            RecordSetHelper.saveToDeltaRecordSet(detailDRS, detailOUT);
            outDelta.value = new DeltaRecordSet[] { headerOUT, detailOUT, bxiOUT };

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marks the transaction for rollback, so the number fetches and the PSX, SLA and line
            // writes made before the failure are not kept.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
            模式={RecordSet头(主)、RecordSet细、RecordSet型号}
     */
    public boolean modify(Object key, Object delta, VariantHolder<Object> outKey, VariantHolder<Object> outDelta,
                VariantHolder<String> message) throws RemoteException {
        // Saves changes to an existing SLA and its PSX. outKey is also an input: if it already
        // holds a key different from key, the document is renumbered before the save.
        try {
            DeltaRecordSet headerDRS = ((DeltaRecordSet[]) delta)[0];
            DeltaRecordSet detailDRS = ((DeltaRecordSet[]) delta)[1];
            DeltaRecordSet bxiDRS = ((DeltaRecordSet[]) delta)[2];

            // The header delta must hold exactly one record, in state 2; otherwise
            // IllegalArgumentException is thrown and rolled back.
            if ((headerDRS.recordCount() != 1) || (headerDRS.getState(0) != 2)) {
                throw new IllegalArgumentException();
            }

            SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);

            // Resolve RecordSets
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();

            // vendeeId comes from the new record, so both a PUA rename and the rights check use
            // the vendee as edited.
            BigDecimal vendeeId = headerDRS.getNewRecord(0).getField("VENDEE_ID").getNumber();
            String slaNum = (String) ((Object[]) key)[1];
            String psxNum = null;

            // A null outKey means there is no rename, and the output key is the input key.
            if (outKey.value == null) {
                outKey.value = key;
            }
            else if ((((BigDecimal) ((Object[]) key)[0]).compareTo((BigDecimal) ((Object[]) outKey.value)[0]) != 0) ||
                        !slaNum.equals((String) ((Object[]) outKey.value)[1])) {
                // Renaming: when outKey differs from key in owner or number, the SLA key is
                // changed. With unique numbering the PSX number follows the new SLA number and
                // cascades to PUA, PSX_DTL and PSX_BXI. If a purchase application was generated,
                // the PUA keyed {vendee, old number} is renamed too. For example, key {5,'S1'} and
                // outKey {5,'S2'} under unique numbering move the SLA, the PSX and its children to
                // 'S2'.
                rh.table = "SLA";
                rh.changeKey(key, outKey.value);

                boolean psxRenumbered = BoolStr.getBoolean(sph.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));

                if (psxRenumbered) {
                    rh.table = "PSX";
                    rh.childTables = new String[] { "PUA", "PSX_DTL", "PSX_BXI" };
                    rh.changeKey(slaNum, (String) ((Object[]) outKey.value)[1]);
                    psxNum = (String) ((Object[]) outKey.value)[1];
                    // childTables is set only around the PSX change and reset to null, so later
                    // operations on this helper do not cascade.
                    rh.childTables = null;

                    // PUA_GEN is taken from the old record, as stored before this edit, not from
                    // the client's new values.
                    boolean puaGen = BoolStr.getBoolean(headerDRS.getOldRecord(0).getField("PUA_GEN").getString());

                    if (puaGen) {
                        rh.table = "PUA";
                        rh.changeKey(new Object[] { vendeeId, slaNum },
                            new Object[] { vendeeId, (String) ((Object[]) outKey.value)[1] });
                    }
                }
            }

            // From here the owner and number come from outKey, the key after any rename.
            BigDecimal ownerId = (BigDecimal) ((Object[]) outKey.value)[0];
            slaNum = (String) ((Object[]) outKey.value)[1];

            // Without a PSX rename, the PSX number is the old record's. Writing it into the new
            // record keeps the client from pointing the SLA at another PSX.
            if (psxNum == null) {
                psxNum = headerDRS.getOldRecord(0).getField("PSX_NUM").getString();
            }

            headerDRS.getNewRecord(0).getField("PSX_NUM").setString(psxNum);

            // The owner must equal the session's OWNER_ID. This test runs after any rename, so a
            // failure here rolls the rename back.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(ownerId)) {
                throw new IllegalArgumentException();
            }

            BigDecimal warehouseId = headerDRS.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
            String privilegeField = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_MODIFY against the vendee and delivery
            // warehouse as edited, using the same four-way scheme as add.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_MODIFY", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_MODIFY", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_MODIFY", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_MODIFY", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_MODIFY", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_MODIFY", warehouseId, message)) {
                throw new Exception(message.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // A no-op update that matches only SUSPENDED = 'F' confirms the document exists and is
            // not suspended, without changing any value. Exactly one row must match. On databases
            // that lock rows on UPDATE, it also holds the SLA row for the rest of the transaction.
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            // Edits are allowed only while the PSX is still in progress PG and not cancelled. The
            // self-assignment again tests without changing anything.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            SysInformationHome sifh = WaiterFactory.getWaiter(SysInformationHome.class);
            Date currentDate = sifh.now();

            // The date default and operator stamp work as in add, so the last editor and edit time
            // replace the earlier ones.
            if (headerDRS.getNewRecord(0).getField("DOC_DATE").isNull()) {
                headerDRS.getNewRecord(0).getField("DOC_DATE").setDate(currentDate);
            }

            headerDRS.getNewRecord(0).getField("OPR_ID")
                     .setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            headerDRS.getNewRecord(0).getField("OPR_CODE")
                     .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            headerDRS.getNewRecord(0).getField("OPR_NAME")
                     .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            headerDRS.getNewRecord(0).getField("OP_TIME").setTimestamp(currentDate);

            VariantHolder vdeInvd = new VariantHolder();
            vdeInvd.value = null;

            boolean vendeeInvdTrue = WaiterFactory.getWaiter(SysDomainHome.class).get(vendeeId,
                    vdeInvd, message);
            // VDE_INVD is recomputed from the vendee in the new record, because this edit may have
            // changed the vendee.
            headerDRS.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(vendeeInvdTrue));

            if (!vendeeInvdTrue) {
                headerDRS.getNewRecord(0).getField("PUA_AUTO_GEN").setString("F");
                headerDRS.getNewRecord(0).getField("PUA_AUTO_GEN").setString("F");
            }

            rh.table = "PSX";
            HashMap fkOwnerId = new HashMap();
            fkOwnerId.put("PSX_NUM", psxNum);
            rh.foreignKeyValues = fkOwnerId;
            // Option 1 is set again here because this helper is new in this call.
            rh.option = 1;

            // Workflow and status fields are not written back from the client delta
            rh.omitFields = new String[] {
                    "VENDER_ID", "VDR_INVD", "PUA_GEN", "PUA_AUTO_CHK", "SLA_GEN", "SLA_AUTO_GEN",
                    "SLA_AUTO_CHK", "CHKR_ID", "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
                    "CANCELLED",
                };
            rh.save(headerDRS);

            // The SLA save reuses the omit list set for PSX, so SUSPENDED, CHKR_ID and CHK_TIME on
            // SLA are never changed by modify either. The map is refilled with the SLA key because
            // SLA rows are keyed by owner and number.
            fkOwnerId.clear();
            fkOwnerId.put("UNIT_ID", ownerId);
            fkOwnerId.put("SLA_NUM", slaNum);
            rh.foreignKeyValues = fkOwnerId;
            rh.table = "SLA";
            rh.save(headerDRS);

            if (detailDRS.recordCount() > 0) {
                // Detail lines, box lines and the totals copied back into the header delta are
                // handled as in add. A delta with no line records leaves the stored lines and
                // totals as they were.
                rh.table = "PSX_DTL";
                fkOwnerId.clear();
                fkOwnerId.put("PSX_NUM", psxNum);
                rh.save(detailDRS);

                ResolveHelper.Aggregate[] aggrs = new ResolveHelper.Aggregate[3];
                aggrs[0] = new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY");
                aggrs[1] = new ResolveHelper.Aggregate(
                        0, "VAL", "TTL_VAL");
                aggrs[2] = new ResolveHelper.Aggregate(
                        0, "MKV", "TTL_MKV");

                Object[] vals = rh.aggregate(aggrs, "PSX");

                if (headerDRS.recordCount() == 1) {
                    headerDRS.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) vals[0]);
                    headerDRS.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) vals[1]);
                    headerDRS.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) vals[2]);
                }
            }

            if (bxiDRS.recordCount() > 0) {
                rh.table = "PSX_BXI";
                fkOwnerId.clear();
                fkOwnerId.put("PSX_NUM", psxNum);
                rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
                rh.save(bxiDRS);
                rh.listener = null;

                ResolveHelper.Aggregate[] aggrs = new ResolveHelper.Aggregate[1];
                aggrs[0] = new ResolveHelper.Aggregate(
                        0, "BOX", "TTL_BOX");

                Object[] vals = rh.aggregate(aggrs, "PSX");

                if (headerDRS.recordCount() == 1) {
                    headerDRS.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) vals[0]);
                }
            }

            DeltaRecordSet headerOUT = new DeltaRecordSet();
            DeltaRecordSet detailOUT = new DeltaRecordSet();
            DeltaRecordSet bxiOUT = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(headerDRS, headerOUT);
            RecordSetHelper.saveToDeltaRecordSet(detailDRS, detailOUT);
            // The output has the same shape as add's: header and detail copies, and an empty box
            // set.
            outDelta.value = new DeltaRecordSet[] { headerOUT, detailOUT, bxiOUT };

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Rollback also discards any key rename done at the start of this call.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
        // Deletes an SLA. The PSX and its lines go with it unless a manually generated purchase
        // application still uses them.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The no-op guard must match exactly one unsuspended SLA row, otherwise deletion is
            // refused.
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUA_AUTO_GEN, B.PUA_GEN " +
                "FROM (SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            // The result of rs.next() is not tested. The guard already proved the SLA row exists,
            // and with no joined PSX row the reads below throw, ending in the catch.
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puaAutoGen = BoolStr.getBoolean(rs.getString("PUA_AUTO_GEN"));
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_DELETE against the stored vendee and
            // delivery warehouse, before anything is deleted.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_DELETE", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_DELETE", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_DELETE", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_DELETE", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_DELETE", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_DELETE", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // Clearing SLA_GEN on the PSX also acts as the state check. It must match exactly one
            // PSX that is in PG or CN and not cancelled; otherwise deletion is refused.
            statement.prepare(
                "UPDATE PSX SET SLA_GEN = :NEW_SLA_GEN WHERE PSX_NUM = :PSX_NUM AND " +
                "(PROGRESS = :PROG1 OR PROGRESS = :PROG2) AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROG1", "PG");
            statement.setString("PROG2", "CN");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_SLA_GEN", "F");

            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SLA";
            // The SLA row is removed by key before any PSX rows.
            rh.removeByKey(key);

            // Cases. If the purchase application was generated automatically (PUA_AUTO_GEN and
            // PUA_GEN both true), it is deleted and the PSX content follows. With no purchase
            // application, the PSX content is deleted. If one was generated by hand (PUA_GEN true,
            // PUA_AUTO_GEN false), the PSX and its lines stay, now with SLA_GEN = 'F'.
            if (puaAutoGen && puaGen) {
                statement.prepare("DELETE FROM PUA WHERE PSX_NUM = :PSX_NUM");

                statement.setString("PSX_NUM", psxNum);
                statement.executeUpdate();
                // Clearing puaGen lets the automatic case fall through to deleting the PSX content
                // below.
                puaGen = false;
            }

            if (!puaGen) {
                // Box and detail lines are deleted before the PSX header row they belong to.
                statement.prepare("DELETE FROM PSX_BXI WHERE PSX_NUM = :PSX_NUM");

                statement.setString("PSX_NUM", psxNum);
                statement.executeUpdate();

                statement.prepare("DELETE FROM PSX_DTL WHERE PSX_NUM = :PSX_NUM");

                statement.setString("PSX_NUM", psxNum);
                statement.executeUpdate();

                statement.prepare("DELETE FROM PSX WHERE PSX_NUM = :PSX_NUM");

                statement.setString("PSX_NUM", psxNum);
                statement.executeUpdate();
            }

            // The audit entry records the session's OWNER_CODE and the SLA number.
            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), slaNum
                };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "SALES_APPLICATION_DELETE", args);

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean confirm(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) throws RemoteException {
        // Moves the PSX from PG to CN after content checks, and may create the purchase
        // application on the vendee's side.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            // Unlike modify and remove, this guard and the PG-to-CN update below only require at
            // least one matching row.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.BXI_ENABLED, B.VDE_INVD, B.PUA_GEN, B.PUA_AUTO_GEN " +
                "FROM (SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            // The PSX flags read here decide the box check and the automatic purchase application
            // further down.
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean vdeInvd = BoolStr.getBoolean(rs.getString("VDE_INVD"));
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            boolean puaAutoGen = BoolStr.getBoolean(rs.getString("PUA_AUTO_GEN"));
            rs.close();

            SysParameterHome spHome = WaiterFactory.getWaiter(SysParameterHome.class);

            String privilegeField = spHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suphHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_CONFIRM against the stored vendee and
            // warehouse, before any content rule runs.
            if (privilegeField.equals("VENDEE")) {
                if (!suphHome.validate(null, "SALES_APPLICATION_CONFIRM", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suphHome.validate(null, "SALES_APPLICATION_CONFIRM", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suphHome.validate(null, "SALES_APPLICATION_CONFIRM", vendeeId, message) ||
                        !suphHome.validate(null, "SALES_APPLICATION_CONFIRM", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suphHome.validate(null, "SALES_APPLICATION_CONFIRM", vendeeId, message) &&
                    !suphHome.validate(null, "SALES_APPLICATION_CONFIRM", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // Global-edition rule: when PRODUCT_GLOBAL_EDITION is non-empty and the SLA entry of
            // DOC_GLOBAL_EDITION_ENABLED is false, any detail line whose product has that edition
            // blocks confirmation. An empty parameter turns the rule off.
            String globalEdition = spHome.getValue("PRODUCT_GLOBAL_EDITION");
            boolean globalEditionOnly = BoolStr.getBoolean((new PatternedCodeTable(
                        spHome.getValue("DOC_GLOBAL_EDITION_ENABLED"))).get(new String[] { "SLA" }, null));

            if ((globalEdition.length() > 0) && !globalEditionOnly) {
                statement.prepare(
                    "SELECT COUNT(*) AS CNT FROM PSX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                    "WHERE A.PSX_NUM = :PSX_NUM AND B.EDITION = :EDITION");
                statement.setString("PSX_NUM", psxNum);
                statement.setString("EDITION", globalEdition);

                ResultSet checkRS = statement.executeQuery();

                if (checkRS.next() && (checkRS.getInt("CNT") > 0)) {
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            DataModel.getDefault().getCaption("SLA"), slaNum));
                }
            }

            // Both options are looked up by the code SLA in a PatternedCodeTable built from the
            // parameter text and turned into booleans by BoolStr.
            boolean clearZero = BoolStr.getBoolean((new PatternedCodeTable(
                        spHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))).get(new String[] { "SLA" },
                    null));
            boolean checkEmptyDetail = BoolStr.getBoolean((new PatternedCodeTable(
                        spHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))).get(new String[] { "SLA" }, null));

            // Zero lines are deleted before the empty-document check. For example, a document
            // whose two lines both have QTY 0 loses both lines, counts 0 and is refused when both
            // options are on; the rollback then restores the deleted lines.
            if (clearZero) {
                statement.prepare("DELETE FROM PSX_DTL WHERE PSX_NUM = :PSX_NUM AND QTY = 0");
                statement.setString("PSX_NUM", psxNum);
                statement.executeUpdate();

                statement.prepare("DELETE FROM PSX_BXI WHERE PSX_NUM = :PSX_NUM AND BOX = 0");
                statement.setString("PSX_NUM", psxNum);
                statement.executeUpdate();
            }

            if (checkEmptyDetail) {
                // Only PSX_DTL lines are counted; box lines alone do not make a document
                // non-empty.
                statement.prepare("SELECT COUNT(*) AS CNT FROM PSX_DTL WHERE PSX_NUM = :PSX_NUM");
                statement.setString("PSX_NUM", psxNum);

                ResultSet checkRS = statement.executeQuery();
                int count = 0;

                if (checkRS.next()) {
                    count = checkRS.getInt("CNT");
                }

                checkRS.close();

                if (count <= 0) {
                    message.value = MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("SLA"), slaNum);
                    throw new Exception(message.value);
                }
            }

            // The PG-to-CN update is the state guard: zero rows means the PSX is not in PG or is
            // cancelled.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CN");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            // When box input is enabled, DocumentChecker receives PSX_BXI's BOX and PSX_DTL's QTY
            // for this PSX_NUM. It runs after the progress change, so an exception from it ends in
            // the catch and rolls the confirmation back.
            if (bxiEnabled) {
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(), "PSX_BXI", "PSX_DTL",
                    new String[] { "PSX_NUM" }, new Object[] { psxNum }, new String[] { "BOX" },
                    new String[] { "QTY" });
            }

            // A purchase application is generated only when a vendee exists, VDE_INVD and
            // PUA_AUTO_GEN are true, and none exists yet.
            if ((vendeeId != null) && vdeInvd && puaAutoGen && !puaGen) {
                boolean hasPasskey = suphHome.hasPasskey();

                try {
                    suphHome.grantPasskey();
                    // The session's OWNER_ID is set to the vendee for the duration of the call, so
                    // PurchaseApplicationHome runs as the vendee, with the passkey granted just
                    // before.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", vendeeId);

                    if (!WaiterFactory.getWaiter(PurchaseApplicationHome.class)
                                .confirmCandidate(psxNum, new VariantHolder(), message)) {
                        throw new IllogicException(message.value);
                    }
                }
                finally {
                    // The passkey is revoked only if this call granted it, so a passkey already
                    // held by an outer caller survives. The owner topic is always restored, even
                    // when confirmCandidate fails.
                    if (!hasPasskey) {
                        suphHome.revokePasskey();
                    }

                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
                }
            }

            // The broadcast receives the owner and vendee ids, the SLA number as argument, and a
            // key string of the form UNIT_ID=5;SLA_NUM=S1.
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast("SALES_APPLICATION_CONFIRMED",
                ownerId, vendeeId, new Object[] { slaNum },
                "UNIT_ID=" + ownerId + ";SLA_NUM=" + slaNum);

            // When outDelta is given, the refreshed document is read through the factory's
            // SalesApplicationHome.get, and that result becomes the return value.
            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean redo(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) throws RemoteException {
        // Undoes confirmation: the PSX goes from CN back to PG, and an automatically generated
        // purchase application is removed.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            // The left join supplies the PUA number when a purchase application exists for this
            // PSX; otherwise PUA_NUM is null. Only the first row is read.
            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.BXI_ENABLED, B.VDE_INVD, B.PUA_GEN, B.PUA_AUTO_GEN, C.PUA_NUM " +
                "FROM ((SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))" +
                "LEFT OUTER JOIN PUA C ON (B.PSX_NUM = C.PSX_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            boolean puaAutoGen = BoolStr.getBoolean(rs.getString("PUA_AUTO_GEN"));
            String puaNum = rs.getString("PUA_NUM");
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_REDO in the same four-way scheme.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_REDO", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_REDO", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_REDO", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_REDO", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_REDO", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_REDO", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // Only a PSX in CN and not cancelled can be redone; zero rows refuses the request.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "PG");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            boolean hasPasskey = suph.hasPasskey();

            try {
                suph.grantPasskey();

                // Removal runs under the passkey and is keyed {vendee, PUA number}. A purchase
                // application generated by hand is left alone. A false result throws, rolling back
                // the progress change too.
                if (puaAutoGen && puaGen) {
                    if (!WaiterFactory.getWaiter(PurchaseApplicationHome.class)
                                .remove(new Object[] { vendeeId, puaNum }, message)) {
                        throw new IllogicException(message.value);
                    }
                }
            }
            finally {
                if (!hasPasskey) {
                    suph.revokePasskey();
                }
            }

            // The refreshed document is returned as in confirm.
            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean check(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) throws RemoteException {
        // Moves the PSX from CN or EK to RK or CK, stamps the checker on the SLA, and tells the
        // purchase side.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            // The check time comes from SysInformationHome and is taken before any write.
            Date currentDate = WaiterFactory.getWaiter(SysInformationHome.class).now();
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUA_GEN, B.PROGRESS " +
                "FROM SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            // PROGRESS is read before the guarded update below. That update proves it is CN or EK,
            // and the value read then chooses the next state.
            String progress = rs.getString("PROGRESS");
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_CHECK against the stored vendee and
            // warehouse.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_CHECK", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_CHECK", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_CHECK", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_CHECK", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_CHECK", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_CHECK", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // A no-op update restricted to CN or EK and not cancelled; zero rows refuses the
            // check.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROG_1", "CN");
            statement.setString("PROG_2", "EK");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            String nextProgress;
            String effective;

            // Next state: CN with a purchase application goes to RK and stays not effective. CN
            // without one, or EK, goes to CK and becomes effective. For example, CN with PUA_GEN
            // 'T' gives RK/'F', and EK gives CK/'T'.
            if (progress.equals("CN") && puaGen) {
                nextProgress = "RK";
                effective = "F";
            }
            else {
                nextProgress = "CK";
                effective = "T";
            }

            statement.prepare(
                "UPDATE SLA SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            // The checker is the session's USER_ID.
            statement.setBigDecimal("CHKR_ID",
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            statement.setTimestamp("CHK_TIME", new Timestamp(currentDate.getTime()));
            statement.executeUpdate();

            // This update has no progress condition of its own; the guarded update above already
            // limited the starting states in this transaction.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSX_NUM = :PSX_NUM");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROGRESS", nextProgress);
            statement.setString("EFFECTIVE", effective);

            statement.executeUpdate();

            boolean hasPasskey = suph.hasPasskey();

            try {
                suph.grantPasskey();

                // With a purchase application, venderChecked is told about this PSX under the
                // passkey. A false result throws and rolls back the whole check.
                if (puaGen && !WaiterFactory.getWaiter(PurchaseApplicationHome.class)
                                   .venderChecked(psxNum, message)) {
                    throw new IllogicException(message.value);
                }
            }
            finally {
                if (!hasPasskey) {
                    suph.revokePasskey();
                }
            }

            // The broadcast and audit run only after every write and notification has succeeded.
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast("SALES_APPLICATION_CHECKED",
                ownerId, vendeeId, new Object[] { slaNum },
                "UNIT_ID=" + ownerId + ";SLA_NUM=" + slaNum);

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), slaNum
                };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "SALES_APPLICATION_CHECK", args);

            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean uncheck(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) throws RemoteException {
        // Reverses check: the SLA's checker fields are cleared, EFFECTIVE becomes 'F', and the PSX
        // leaves RK or CK.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUA_GEN, B.PROGRESS " +
                "FROM SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");

            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            String progress = rs.getString("PROGRESS");
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (privilegeField.equals("VENDEE")) {
                // Rights are checked with SALES_APPLICATION_UNCHECK in the same four-way scheme.
                if (!suph.validate(null, "SALES_APPLICATION_UNCHECK", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_UNCHECK", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_UNCHECK", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_UNCHECK", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_UNCHECK", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_UNCHECK", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // Only RK or CK, not cancelled, can be unchecked.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROG_1", "RK");
            statement.setString("PROG_2", "CK");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            String nextProgress;

            // For example, CK with PUA_GEN 'T' gives EK, while CK without it, or RK, gives CN.
            // Both EK and CN are starting states for check, so the document can be checked again.
            if (progress.equals("CK") && puaGen) {
                nextProgress = "EK";
            }
            else {
                nextProgress = "CN";
            }

            statement.prepare(
                "UPDATE SLA SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.executeUpdate();

            statement.prepare(
                "UPDATE PSX SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSX_NUM = :PSX_NUM");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROGRESS", nextProgress);
            statement.setString("EFFECTIVE", "F");
            statement.executeUpdate();

            boolean hasPasskey = suph.hasPasskey();

            try {
                suph.grantPasskey();

                // venderUnchecked is told under the passkey, with the same revoke-only-if-granted
                // rule as check.
                if (puaGen && !WaiterFactory.getWaiter(PurchaseApplicationHome.class)
                                   .venderUnchecked(psxNum, message)) {
                    throw new IllogicException(message.value);
                }
            }
            finally {
                if (!hasPasskey) {
                    suph.revokePasskey();
                }
            }

            // The audit records the session's OWNER_CODE and the SLA number.
            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), slaNum
                };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "SALES_APPLICATION_UNCHECK", args);

            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean suspend(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) throws RemoteException {
        // Suspends the SLA. SUSPENDED goes from 'F' to 'T' first, and only then is the PSX
        // required to be not closed and not cancelled; a failure there rolls the suspension back.
        // While suspended, every other operation in this class is refused, because they all
        // require SUSPENDED = 'F', except resume, which requires 'T'.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");
            statement.setString("NEW_SUSPENDED", "T");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            // The PSX fields are read after the suspension update, within the same transaction.
            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID " +
                "FROM (SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_SUSPEND in the same four-way scheme.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_SUSPEND", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_SUSPEND", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_SUSPEND", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_SUSPEND", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_SUSPEND", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_SUSPEND", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // Any progress except CL qualifies. The row is only touched, never changed.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND PROGRESS <> :PROGRESS AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROGRESS", "CL");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), slaNum
                };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "SALES_APPLICATION_SUSPEND", args);

            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean resume(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) throws RemoteException {
        // Clears the suspension. SUSPENDED must currently be 'T', and the PSX only has to exist
        // and not be cancelled, whatever its progress.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "T");
            statement.setString("NEW_SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID " +
                "FROM (SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_RESUME after the flag has already been
            // cleared; a refusal rolls it back.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_RESUME", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_RESUME", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_RESUME", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_RESUME", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_RESUME", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_RESUME", warehouseId, message)) {
                throw new Exception(message.value);
            }

            statement.prepare(
                "UPDATE PSX SET PROGRESS = PROGRESS WHERE PSX_NUM = :PSX_NUM AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), slaNum
                };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "SALES_APPLICATION_RESUME", args);

            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean abolish(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) throws RemoteException {
        // Cancels the document. It is allowed from PG, CN or CK while not cancelled, and sets
        // CANCELLED = 'T' and EFFECTIVE = 'F' in one guarded update while PROGRESS stays as it
        // was. RK, EK and CL cannot be abolished.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUA_GEN " +
                "FROM (SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_ABOLISH in the same four-way scheme.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ABOLISH", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ABOLISH", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ABOLISH", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_ABOLISH", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_ABOLISH", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_ABOLISH", warehouseId, message)) {
                throw new Exception(message.value);
            }

            statement.prepare(
                "UPDATE PSX SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE WHERE PSX_NUM = :PSX_NUM AND PROGRESS IN " +
                "(:PROG_1, :PROG_2, :PROG_3) AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("PROG_3", "CK");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_CANCELLED", "T");
            statement.setString("NEW_EFFECTIVE", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            boolean hasPasskey = suph.hasPasskey();

            try {
                suph.grantPasskey();

                // venderAbolished is told only when a purchase application exists. A false result
                // throws a plain Exception, which still rolls the cancellation back.
                if (puaGen && !WaiterFactory.getWaiter(PurchaseApplicationHome.class)
                                   .venderAbolished(psxNum, message)) {
                    throw new Exception(message.value);
                }
            }
            finally {
                if (!hasPasskey) {
                    suph.revokePasskey();
                }
            }

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), slaNum
                };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "SALES_APPLICATION_ABOLISH", args);

            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Lists the PSX rows that can still get an SLA for the session owner: the owner is the vender,
     * VDR_INVD is 'T', no SLA has been generated, progress is CN and the row is not cancelled.
     * Like list, it fills the record set supplied in result.value and requests no rollback on
     * failure.
     */
    public boolean listCandidate(Object criteria, VariantHolder<Object> result, VariantHolder<String> message)
                             throws RemoteException {
        try {
            RecordSet rs = (RecordSet) result.value;
            HashMap columnMap = new HashMap();
            columnMap.put("PSX_NUM", "A.PSX_NUM");
            columnMap.put("DOC_DATE", "A.DOC_DATE");
            columnMap.put("VENDEE_ID", "A.VENDEE_ID");
            columnMap.put("VENDEE_NUM", "A1.UNIT_NUM");
            columnMap.put("VENDEE_NAME", "B.UNIT_NAME");
            columnMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            columnMap.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
            columnMap.put("RCV_WAREH_NAME", "D.UNIT_NAME");
            columnMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            columnMap.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
            columnMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
            columnMap.put("TTL_QTY", "A.TTL_QTY");
            columnMap.put("TTL_BOX", "A.TTL_BOX");
            columnMap.put("TTL_VAL", "A.TTL_VAL");
            columnMap.put("TTL_MKV", "A.TTL_MKV");
            columnMap.put("REMARKS", "A.REMARKS");

            // Warehouse numbers here come from each warehouse's own OWNER_ID in WAREH (D1, F1),
            // unlike headerSql, which uses the document's vendee or vender.
            String sqlBase = "SELECT A.PSX_NUM, A.DOC_DATE, " +
                "A.VENDEE_ID, B.UNIT_CODE AS VENDEE_CODE, B.UNIT_NAME AS VENDEE_NAME, A1.UNIT_NUM AS VENDEE_NUM, " +
                " A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, " +
                "A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, " +
                "A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_MKV, A.REMARKS " +
                "FROM ((((((((PSX A LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID)) " +
                "LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.OWNER_ID = C.OWNER_ID AND D1.WAREH_ID = C.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) " +
                "LEFT OUTER JOIN WAREH F1 ON (A.DELIV_WAREH_ID = F1.WAREH_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER A1 ON (A.VENDER_ID = A1.OWNER_ID AND A.VENDEE_ID = A1.UNIT_ID))";
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");

            VariantHolder global = new VariantHolder();
            VariantHolder ownerIds = new VariantHolder();

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // The privilege clause starts empty, so the length test below never adds a leading
            // AND.
            StringBuffer sb = new StringBuffer();

            if (!suph.examine(null, "SALES_APPLICATION_VIEW", global, ownerIds, message)) {
                throw new Exception(message.value);
            }

            // The clause ends with ") AND " so the fixed conditions append directly after it. With
            // global view it stays empty and the fixed conditions stand alone.
            if (!((Boolean) global.value).booleanValue()) {
                BigDecimal[] ownerIdArr = (BigDecimal[]) ownerIds.value;

                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                StringBuffer ownerIdStr = new StringBuffer();

                for (int i = 0; i < ownerIdArr.length; i++) {
                    if (i > 0) {
                        ownerIdStr.append(",");
                    }

                    ownerIdStr.append(ownerIdArr[i]);
                }

                sb.append("(");

                if (privilegeField.equals("VENDEE")) {
                    sb.append("A.VENDEE_ID IN (");
                    sb.append(ownerIdStr + ")");
                }
                else if (privilegeField.equals("WAREHOUSE")) {
                    sb.append("A.DELIV_WAREH_ID IN (");
                    sb.append(ownerIdStr + ")");
                }
                else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                    sb.append("A.VENDEE_ID IN (");
                    sb.append(ownerIdStr + ") ");
                    sb.append("AND A.DELIV_WAREH_ID IN (");
                    sb.append(ownerIdStr + ")");
                }
                else {
                    sb.append("A.VENDEE_ID IN (");
                    sb.append(ownerIdStr + ") ");
                    sb.append("OR A.DELIV_WAREH_ID IN (");
                    sb.append(ownerIdStr + ")");
                }

                sb.append(") AND ");
            }

            ProvideHelper.composeSql(statement, sqlBase,
                sb.toString() + "A.VENDER_ID = :VENDER_ID AND A.VDR_INVD = :VDR_INVD AND " +
                    "A.SLA_GEN = :SLA_GEN AND A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED", "", "",
                "PSX_NUM", criteria, columnMap);
            // VENDER_ID is bound to the session's OWNER_ID, so only PSX rows where the caller's
            // unit is the vender appear.
            statement.setBigDecimal("VENDER_ID",
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            statement.setString("VDR_INVD", "T");
            statement.setString("SLA_GEN", "F");
            statement.setString("PROGRESS", "CN");
            statement.setString("CANCELLED", "F");

            ResultSet resultLs = statement.executeQuery();
            RecordSetHelper.loadFromResultSet(resultLs, rs);

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);

            return false;
        }
    }

    /**
            主键={单据号码。}
     */
    public boolean confirmCandidate(Object key, VariantHolder<Object> outKey, VariantHolder<String> message) throws RemoteException {
        // Creates the SLA for a candidate PSX given by its number. The first update claims the
        // PSX: it sets VDR_INVD to 'T' and flips SLA_GEN from 'F' to 'T', but only while progress
        // is CN. A second call for the same PSX therefore matches zero rows and fails.
        try {
            String psxNum = (String) key;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE PSX SET SLA_GEN = :NEW_SLA_GEN, VDR_INVD = :NEW_VDR_INVD WHERE PSX_NUM = :PSX_NUM AND PROGRESS = :PROGRESS AND SLA_GEN = :SLA_GEN");

            statement.setString("NEW_SLA_GEN", "T");
            statement.setString("NEW_VDR_INVD", "T");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SLA_GEN", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(messages.getString("MSG_SLA_GENERATING_FAILED"),
                        psxNum));
            }

            // SLA_TYPE is mapped from the PSX type through the SLA_TYPE table; a PSX type with no
            // mapping yields null.
            statement.prepare(
                "SELECT A.VENDER_ID, A.VENDEE_ID, A.DELIV_WAREH_ID, B.SLA_TYPE FROM PSX A " +
                "LEFT OUTER JOIN SLA_TYPE B ON (A.PSX_TYPE = B.PSX_TYPE) WHERE PSX_NUM = :PSX_NUM");
            statement.setString("PSX_NUM", psxNum);

            ResultSet rs = statement.executeQuery();
            // rs.next() is not tested. The claiming update proved the PSX exists.
            rs.next();

            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            String slaType = rs.getString("SLA_TYPE");
            rs.close();

            // Both a vendee and a mapped SLA type are required; failing here rolls back the
            // SLA_GEN change above.
            if ((vendeeId == null) || (slaType == null)) {
                throw new IllogicException(MessageFormat.format(messages.getString("MSG_SLA_GENERATING_FAILED"),
                        psxNum));
            } 

            SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);

            String privilegeField = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Creating the SLA this way needs the SALES_APPLICATION_ADD right on the PSX's vendee
            // or warehouse, in the same four-way scheme as add.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ADD", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ADD", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_ADD", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_ADD", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_ADD", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_ADD", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // generate document number
            SysRefNumberHome srnh = WaiterFactory.getWaiter(SysRefNumberHome.class);

            String slaNum = "";
            boolean psxRenumbered = BoolStr.getBoolean(sph.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));

            // With unique numbering the SLA takes the PSX number. Otherwise the vender's SLA_NUM
            // counter supplies the number, with the session owner standing in when the PSX has no
            // vender.
            if (psxRenumbered) {
                slaNum = psxNum;
            }
            else {
                if (venderId == null) {
                    venderId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                }

                slaNum = (String) srnh.fetch("SLA_NUM", venderId, 1);
            }

            // The SLA belongs to the vender. For example, a PSX of vender 5 without unique
            // numbering gives key {5, next SLA number of owner 5}.
            outKey.value = new Object[] { venderId, slaNum };

            // Only the key, PSX link, type and SUSPENDED = 'F' are written; other SLA columns,
            // such as DEPT_ID and the checker fields, are not set here.
            statement.prepare(
                "INSERT INTO SLA (UNIT_ID, SLA_NUM, PSX_NUM, SLA_TYPE, SUSPENDED) " +
                "VALUES (:UNIT_ID, :SLA_NUM, :PSX_NUM, :SLA_TYPE, :SUSPENDED)");
            statement.setBigDecimal("UNIT_ID", venderId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("PSX_NUM", psxNum);
            statement.setString("SLA_TYPE", slaType);
            statement.setString("SUSPENDED", "F");
            statement.executeUpdate();

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Rollback undoes the SLA_GEN claim, so the PSX becomes a candidate again.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Returns the fixed peer type code PUA. The methods below work with the PSX number as the
     * inner id shared with that peer.
     */
    public String getPeerType() throws RemoteException {
        return "PUA";
    }

    /**
            内部ID={单据号码。}
     */
    public Object getKeyByInnerId(Object innerId) throws RemoteException {
        // Maps a PSX number to the SLA key {UNIT_ID, SLA_NUM}. It returns null when no SLA refers
        // to that PSX, and also on any exception, leaving no message. Only the first matching row
        // is used.
        try {
            String psxNum = (String) innerId;
            Object[] rv = null;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare("SELECT UNIT_ID, SLA_NUM FROM SLA WHERE PSX_NUM = :PSX_NUM");
            statement.setString("PSX_NUM", psxNum);

            ResultSet rs = statement.executeQuery();

            if (rs.next()) {
                BigDecimal ownerId = rs.getBigDecimal("UNIT_ID");
                String slaNum = rs.getString("SLA_NUM");
                rv = new Object[] { ownerId, slaNum };
            }

            rs.close();
            statement.close();

            return rv;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public Object getPeerKey(Object key) throws RemoteException {
        // Reads the SLA's PSX_NUM and passes it to getKeyByInnerId, obtained through the factory.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("SELECT PSX_NUM FROM SLA WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM");

            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            // A missing SLA row makes getString throw, which is caught and returned as null, like
            // any other failure here.
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            rs.close();

            return WaiterFactory.getWaiter(SalesApplicationHome.class).getKeyByInnerId(psxNum);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
            内部ID={单据号码。}
     */
    public boolean vendeeChecked(Object innerId, VariantHolder<String> message) {
        // Called with a PSX number, and acts only when the PSX is in EK. With SLA_AUTO_CHK on, the
        // SLA is checked through the factory's check, which moves EK to CK and makes the document
        // effective. Otherwise a SALES_APPLICATION_VENDEE_CHECKED message is broadcast. In any
        // other progress it does nothing and returns true.
        try {

            String psxNum = (String) innerId;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                "SELECT B.UNIT_ID, B.SLA_NUM, A.VENDEE_ID, A.SLA_AUTO_CHK, A.PROGRESS FROM (PSX A " +
                "INNER JOIN SLA B ON (A.PSX_NUM = B.PSX_NUM)) WHERE A.PSX_NUM = :PSX_NUM");

            statement.setString("PSX_NUM", psxNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            boolean slaAutoChk = BoolStr.getBoolean(rs.getString("SLA_AUTO_CHK"));
            String slaNum = rs.getString("SLA_NUM");
            String progress = rs.getString("PROGRESS");
            BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            rs.close();

            Object key = new Object[] { unitId, slaNum };

            if (progress.equals("EK")) {
                if (slaAutoChk) {
                    // A null outDelta tells check to skip re-reading the document. A failure
                    // inside check has already marked the rollback before this method throws.
                    if (!WaiterFactory.getWaiter(SalesApplicationHome.class).check(key, null,
                                message)) {
                        throw new Exception(message.value);
                    }
                }
                else {
                    WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                        "SALES_APPLICATION_VENDEE_CHECKED", unitId, vendeeId, new Object[] { slaNum },
                        "UNIT_ID=" + unitId + ";SLA_NUM=" + slaNum);
                }
            }

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marks rollback, so a failed automatic check leaves no partial changes.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            内部ID={单据号码。}
     */
    public boolean vendeeUnchecked(Object innerId, VariantHolder<String> message) {
        // Acts only when SLA_AUTO_CHK is on and the PSX is in RK. It calls uncheck, which from RK
        // returns the document to CN and clears the checker. Otherwise it returns true with no
        // change.
        try {
            String psxNum = (String) innerId;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                "SELECT B.UNIT_ID, B.SLA_NUM, A.SLA_AUTO_CHK, A.PROGRESS FROM (PSX A " +
                "INNER JOIN SLA B ON (A.PSX_NUM = B.PSX_NUM)) WHERE A.PSX_NUM = :PSX_NUM");

            statement.setString("PSX_NUM", psxNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            boolean slaAutoChk = BoolStr.getBoolean(rs.getString("SLA_AUTO_CHK"));
            String slaNum = rs.getString("SLA_NUM");
            String progress = rs.getString("PROGRESS");
            BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
            rs.close();

            Object key = new Object[] { unitId, slaNum };

            if (slaAutoChk && progress.equals("RK")) {
                if (!WaiterFactory.getWaiter(SalesApplicationHome.class).uncheck(key, null,
                            message)) {
                    throw new Exception(message.value);
                }
            }

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * This notification and the two below are accepted with no change to the SLA or PSX.
     */
    public boolean vendeeAbolished(Object innerId, VariantHolder<String> message) {
        return true;
    }

    public boolean vendeeReused(Object innerId, VariantHolder<String> message) {
        return true;
    }

    public boolean vendeeClosed(Object innerId, VariantHolder<String> message) {
        return true;
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean reuse(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) {
        // Reopens a closed document: the PSX goes from CL back to CK while not cancelled, and
        // venderReused is told when a purchase application exists.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT B.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUA_GEN " +
                "FROM SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM) " +
                " WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");

            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_REUSE in the same four-way scheme.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_REUSE", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_REUSE", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_REUSE", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_REUSE", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_REUSE", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_REUSE", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // A zero-row result means the PSX is not in CL or is cancelled.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM " +
                "AND CANCELLED = :CANCELLED AND PROGRESS = :PROGRESS");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CK");
            statement.setString("PROGRESS", "CL");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            // A false result from the purchase side throws and rolls back the reopening.
            if (puaGen && !WaiterFactory.getWaiter(PurchaseApplicationHome.class)
                               .venderReused(psxNum, message)) {
                throw new Exception(message.value);
            }

            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
            主键={业主标识、单据号码。}
     */
    public boolean close(Object key, VariantHolder<Object> outDelta, VariantHolder<String> message) {
        // Closes a checked document: the PSX goes from CK to CL while not cancelled, the purchase
        // side is told through venderClosed when a purchase application exists, and
        // SALES_APPLICATION_CLOSED is then broadcast. reuse performs the reverse step.
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String slaNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE SLA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SLA_NUM = :SLA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            statement.prepare("SELECT A.PSX_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUA_GEN " +
                "FROM (SLA A INNER JOIN PSX B ON (A.PSX_NUM = B.PSX_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.SLA_NUM = :SLA_NUM");
            statement.setBigDecimal("UNIT_ID", ownerId);
            statement.setString("SLA_NUM", slaNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String psxNum = rs.getString("PSX_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehouseId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puaGen = BoolStr.getBoolean(rs.getString("PUA_GEN"));
            rs.close();

            String privilegeField = WaiterFactory.getWaiter(SysParameterHome.class)
                                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Rights are checked with SALES_APPLICATION_CLOSE in the same four-way scheme.
            if (privilegeField.equals("VENDEE")) {
                if (!suph.validate(null, "SALES_APPLICATION_CLOSE", vendeeId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_CLOSE", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!suph.validate(null, "SALES_APPLICATION_CLOSE", vendeeId, message) ||
                        !suph.validate(null, "SALES_APPLICATION_CLOSE", warehouseId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (!suph.validate(null, "SALES_APPLICATION_CLOSE", vendeeId, message) &&
                    !suph.validate(null, "SALES_APPLICATION_CLOSE", warehouseId, message)) {
                throw new Exception(message.value);
            }

            // Only CK moves to CL. RK, EK and the earlier states cannot be closed directly.
            statement.prepare(
                "UPDATE PSX SET PROGRESS = :NEW_PROGRESS WHERE PSX_NUM = :PSX_NUM " +
                "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            statement.setString("PSX_NUM", psxNum);
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CL");
            statement.setString("PROGRESS", "CK");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                        DataModel.getDefault().getCaption("SLA"), slaNum));
            }

            if (puaGen && !WaiterFactory.getWaiter(PurchaseApplicationHome.class)
                               .venderClosed(psxNum, message)) {
                throw new Exception(message.value);
            }

            // The broadcast happens only after the purchase side has accepted the close.
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast("SALES_APPLICATION_CLOSED",
                ownerId, vendeeId, new Object[] { slaNum },
                "UNIT_ID=" + ownerId + ";SLA_NUM=" + slaNum);

            return (outDelta == null)
                ? true
                : WaiterFactory.getWaiter(SalesApplicationHome.class).get(key, outDelta,
                    message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();

            return false;
        }
    }
}
