/*
 * Implements the server side of regulation applications: an RGA row tied to a GBA row and its
 * GBA_DTL and GBA_BXI lines, all on the transactional connection from TxUnit. The public methods
 * share one shape. They read a key, test the document's state with a guarded UPDATE, check the
 * user's unit privileges according to the REGULATION_DATA_PRIVILEGE_FIELD parameter, and move the
 * GBA progress code. On failure they format the message into the caller's holder, mark the
 * transaction for rollback and return false. The check and unit-checked and unit-unchecked paths
 * also freeze, release or unfreeze quantities on RIQ and ROQ documents, and call the RIA, ROA and
 * regulation-order waiters under a temporarily granted passkey.
 */
package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationIncomeApplicationHome;
import com.jalratro.crosslink.purchase.regulation.homeintf.RegulationOutgoApplicationHome;
import com.jalratro.crosslink.sales.config.homeintf.RgaTypeHome;
import com.jalratro.crosslink.sales.config.homeintf.RgoTypeHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.crosslink.sales.returnable.homeintf.SalesRtRateHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Server-side waiter for regulation applications.
 */
public class RegulationApplicationWaiter implements RegulationApplicationHome {
    /**
     * Bundle named after this package plus ".Res". The allocation code takes
     * MSG_DEFICIENT_RIA_QUOTA and MSG_DEFICIENT_ROA_QUOTA from it as the first line of shortage
     * errors. It is loaded once when the class initialises, so a missing bundle makes class
     * initialisation fail rather than a single call.
     */
    private final static ResourceBundle resourceBundle =
        ResourceBundle.getBundle(
                RegulationApplicationWaiter.class.getPackage().getName() +
                ".Res");

    /**
     * Moves everything this RGA has allocated on RIQ documents (destination side) and ROQ
     * documents (source side) back to frozen, then abolishes each uncancelled regulation order
     * whose source document is this RGA. It reverses releaseAllocationsAndAutoGenerateOrder, and
     * its callers only invoke it when the GBA progress is CK. On any exception it formats the
     * message, marks the transaction for rollback and returns false, so callers rethrow the
     * message.
     */
    private boolean abolishApplication(Object id, VariantHolder<String> message) {
        try {
            // The argument is the GBA number; a non-String argument throws ClassCastException,
            // which the catch turns into a false result.
            String gbaNum = (String) id;

            // take referred document info
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // One row joins the GBA to its RGA. The RGA's unit and number identify this document
            // in the allocation tables (DOC_UNIT_ID, DOC_NUM), while the GBA flags decide which
            // sides are touched.
            st.prepare("SELECT C.UNIT_ID, C.RGA_NUM, B.RIQ_BND, "
                    + "B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, "
                    + "B.SRC_UNIT_ID, B.DEST_UNIT_ID, " + "B.BXI_ENABLED "
                    + "FROM GBA B INNER JOIN RGA C "
                    + "ON (B.GBA_NUM = C.GBA_NUM) "
                    + "WHERE B.GBA_NUM = :GBA_NUM");
            st.setString("GBA_NUM", gbaNum);
            ResultSet rs = st.executeQuery();
            // If no RGA is joined to the GBA, next() returns false and the first getString throws,
            // so the call fails through the catch.
            rs.next();
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean destUnitInvd = BoolStr.getBoolean(rs
                    .getString("DEST_UNIT_INVD"));
            boolean srcUnitInvd = BoolStr.getBoolean(rs
                    .getString("SRC_UNIT_INVD"));
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
            String rgaNum = rs.getString("RGA_NUM");
            rs.close();
            // common
            ResolveHelper rh = new ResolveHelper();
            // One ResolveHelper serves every header refresh below; its table and foreignKeyValues
            // are reassigned before each aggregate call, and the same HashMap is reused, cleared
            // before the ROQ side.
            rh.db = TxUnit.getConnection();
            rh.option = 1;
            HashMap foreignKeyValues = new HashMap();
            // Each refresh passes two aggregates: the frozen total and the allocated total,
            // matching the two columns changed in every detail table.
            ResolveHelper.Aggregate[] aggr = new ResolveHelper.Aggregate[2];
            // update dest unit related docs
            if (destUnitInvd) {
                // The allocation rows are read into memory before the UPDATE below, because that
                // UPDATE zeroes ALLOC_QTY and the detail adjustment still needs the old amounts.
                RecordSet rset = new RecordSet();
                // Rows are selected by the destination unit plus this RGA's type, unit and number,
                // so allocations that other documents hold on the same RIQ lines are untouched.
                st
                        .prepare("SELECT RIQ_NUM, PROD_ID, ALLOC_QTY "
                                + "FROM RIQ_DTL_ALLOC "
                                + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                st.setBigDecimal("UNIT_ID", destUnitId);
                st.setBigDecimal("DOC_UNIT_ID", unitId);
                st.setString("DOC_NUM", rgaNum);
                st.setString("DOC_TYPE", "RGA");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
                // Inside the allocation table the allocated amount becomes the frozen amount: a
                // row with ALLOC_QTY 8 ends with FRZ_QTY 8 and ALLOC_QTY 0.
                st
                        .prepare("UPDATE RIQ_DTL_ALLOC "
                                + "SET FRZ_QTY = ALLOC_QTY, ALLOC_QTY = 0 "
                                + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                st.setBigDecimal("UNIT_ID", destUnitId);
                st.setBigDecimal("DOC_UNIT_ID", unitId);
                st.setString("DOC_NUM", rgaNum);
                st.setString("DOC_TYPE", "RGA");
                st.executeUpdate();
                // update dest unit related docs detail
                BigDecimal allocQty;
                Record r = null;
                // Each remembered amount is then shifted on its RIQ_DTL line; if the list is empty
                // the loop does nothing and no header refresh follows.
                for (int i = 0; i < rset.recordCount(); i++) {
                    r = rset.getRecord(i);
                    allocQty = r.getField("ALLOC_QTY").getNumber();
                    // Nulls on the RIQ_DTL line count as 0: FRZ_QTY 2 and ALLOC_QTY 10 with a
                    // loaded amount of 8 become FRZ_QTY 10 and ALLOC_QTY 2. The amount is bound
                    // under two names, one for each place it appears in the statement.
                    st
                            .prepare("UPDATE RIQ_DTL SET "
                                    + "FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + :ALLOC_QTY1, "
                                    + "ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) - :ALLOC_QTY2 "
                                    + "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");
                    st.setBigDecimal("UNIT_ID", destUnitId);
                    st.setString("RIQ_NUM", r.getField("RIQ_NUM").getString());
                    st.setBigDecimal("PROD_ID", r.getField("PROD_ID")
                            .getNumber());
                    st.setBigDecimal("ALLOC_QTY1", allocQty);
                    st.setBigDecimal("ALLOC_QTY2", allocQty);
                    st.executeUpdate();
                }
                // update dest unit related docs header
                if (rset.recordCount() > 0) {
                    // This block only runs when at least one allocation row was loaded, which also
                    // guarantees that r refers to a loaded record.
                    rh.table = "RIQ_DTL";
                    foreignKeyValues.put("UNIT_ID", destUnitId);
                    foreignKeyValues.put("RIQ_NUM", r.getField("RIQ_NUM")
                            .getString());
                    rh.foreignKeyValues = foreignKeyValues;
                    // After the per-line changes, the RIQ header totals TTL_FRZ_QTY and
                    // TTL_ALLOC_QTY are refreshed from the FRZ_QTY and ALLOC_QTY columns of
                    // RIQ_DTL.
                    aggr[0] = new ResolveHelper.Aggregate(
                            0, "FRZ_QTY",
                            "TTL_FRZ_QTY");
                    aggr[1] = new ResolveHelper.Aggregate(
                            0, "ALLOC_QTY",
                            "TTL_ALLOC_QTY");
                    rh.aggregate(aggr, "RIQ");
                }
                // Box lines exist only when BXI_ENABLED is set. The same read, swap and shift
                // sequence is applied to RIQ_BXI_ALLOC and RIQ_BXI, keyed by product class,
                // colour, edition and EGN_STR instead of product.
                if (bxiEnabled) {
                    rset = new RecordSet();
                    st
                            .prepare("SELECT RIQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, ALLOC_BOX "
                                    + "FROM RIQ_BXI_ALLOC "
                                    + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                    + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    st.setBigDecimal("UNIT_ID", destUnitId);
                    st.setBigDecimal("DOC_UNIT_ID", unitId);
                    st.setString("DOC_NUM", rgaNum);
                    st.setString("DOC_TYPE", "RGA");
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
                    // As with quantities, ALLOC_BOX becomes FRZ_BOX and is cleared only after the
                    // old box counts were loaded into rset.
                    st
                            .prepare("UPDATE RIQ_BXI_ALLOC "
                                    + "SET FRZ_BOX = ALLOC_BOX, ALLOC_BOX = 0 "
                                    + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                    + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    st.setBigDecimal("UNIT_ID", destUnitId);
                    st.setBigDecimal("DOC_UNIT_ID", unitId);
                    st.setString("DOC_NUM", rgaNum);
                    st.setString("DOC_TYPE", "RGA");
                    st.executeUpdate();
                    // update dest unit related docs detail
                    BigDecimal allocBox;
                    Record r2;
                    // Each box allocation is matched on six key columns; a key column holding null
                    // matches nothing under SQL equality, so that RIQ_BXI line keeps its values.
                    for (int i = 0; i < rset.recordCount(); i++) {
                        r2 = rset.getRecord(i);
                        allocBox = r2.getField("ALLOC_BOX").getNumber();
                        // Null counts on the RIQ_BXI line read as 0: FRZ_BOX 1 and ALLOC_BOX 5
                        // with 4 loaded boxes become FRZ_BOX 5 and ALLOC_BOX 1.
                        st
                                .prepare("UPDATE RIQ_BXI SET "
                                        + "FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :ALLOC_BOX1, "
                                        + "ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) - :ALLOC_BOX2 "
                                        + "WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM "
                                        + "AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID "
                                        + "AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
                        st.setBigDecimal("UNIT_ID", destUnitId);
                        st.setString("RIQ_NUM", r2.getField("RIQ_NUM")
                                .getString());
                        st.setBigDecimal("PROD_CLS_ID", r2.getField(
                                "PROD_CLS_ID").getNumber());
                        st.setBigDecimal("COLOR_ID", r2
                                .getField("COLOR_ID").getNumber());
                        st.setString("EDITION", r2.getField("EDITION")
                                .getString());
                        st.setString("EGN_STR", r2.getField("EGN_STR")
                                .getString());
                        st.setBigDecimal("ALLOC_BOX1", allocBox);
                        st.setBigDecimal("ALLOC_BOX2", allocBox);
                        st.executeUpdate();
                    }
                    // Box totals TTL_FRZ_BOX and TTL_ALLOC_BOX on the RIQ header are refreshed
                    // from RIQ_BXI once any box allocation was shifted.
                    if (rset.recordCount() > 0) {
                        rh.table = "RIQ_BXI";
                        aggr[0] = new ResolveHelper.Aggregate(
                                0, "FRZ_BOX",
                                "TTL_FRZ_BOX");
                        aggr[1] = new ResolveHelper.Aggregate(
                                0, "ALLOC_BOX",
                                "TTL_ALLOC_BOX");
                        rh.aggregate(aggr, "RIQ");
                    }
                }
            }
            // update src unit related docs
            if (srcUnitInvd) {
                // The source side repeats the destination steps against the ROQ tables and
                // srcUnitId. It runs only when SRC_UNIT_INVD is set, and both sides can run for
                // the same GBA.
                RecordSet rset = new RecordSet();
                st
                        .prepare("SELECT ROQ_NUM, PROD_ID, ALLOC_QTY "
                                + "FROM ROQ_DTL_ALLOC "
                                + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                st.setBigDecimal("UNIT_ID", srcUnitId);
                st.setBigDecimal("DOC_UNIT_ID", unitId);
                st.setString("DOC_NUM", rgaNum);
                st.setString("DOC_TYPE", "RGA");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
                // ALLOC_QTY on ROQ_DTL_ALLOC is copied into FRZ_QTY and cleared only after the old
                // values were loaded into rset.
                st
                        .prepare("UPDATE ROQ_DTL_ALLOC "
                                + "SET FRZ_QTY = ALLOC_QTY, ALLOC_QTY = 0 "
                                + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                st.setBigDecimal("UNIT_ID", srcUnitId);
                st.setBigDecimal("DOC_UNIT_ID", unitId);
                st.setString("DOC_NUM", rgaNum);
                st.setString("DOC_TYPE", "RGA");
                st.executeUpdate();
                // update src unit related docs detail
                BigDecimal allocQty;
                Record r = null;
                for (int i = 0; i < rset.recordCount(); i++) {
                    r = rset.getRecord(i);
                    allocQty = r.getField("ALLOC_QTY").getNumber();
                    // ROQ_DTL receives the same shift as RIQ_DTL: frozen grows and allocated
                    // shrinks by the loaded amount, nulls counting as 0.
                    st
                            .prepare("UPDATE ROQ_DTL SET "
                                    + "FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + :ALLOC_QTY1, "
                                    + "ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) - :ALLOC_QTY2 "
                                    + "WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_ID = :PROD_ID");
                    st.setBigDecimal("UNIT_ID", srcUnitId);
                    st.setString("ROQ_NUM", r.getField("ROQ_NUM").getString());
                    st.setBigDecimal("PROD_ID", r.getField("PROD_ID")
                            .getNumber());
                    st.setBigDecimal("ALLOC_QTY1", allocQty);
                    st.setBigDecimal("ALLOC_QTY2", allocQty);
                    st.executeUpdate();
                }
                // update src unit related docs header
                if (rset.recordCount() > 0) {
                    // The map may still hold the RIQ keys put above; clearing it keeps a RIQ_NUM
                    // entry from being applied as a filter on ROQ_DTL.
                    foreignKeyValues.clear();
                    rh.table = "ROQ_DTL";
                    foreignKeyValues.put("UNIT_ID", srcUnitId);
                    foreignKeyValues.put("ROQ_NUM", r.getField("ROQ_NUM")
                            .getString());
                    rh.foreignKeyValues = foreignKeyValues;
                    aggr[0] = new ResolveHelper.Aggregate(
                            0, "FRZ_QTY",
                            "TTL_FRZ_QTY");
                    aggr[1] = new ResolveHelper.Aggregate(
                            0, "ALLOC_QTY",
                            "TTL_ALLOC_QTY");
                    rh.aggregate(aggr, "ROQ");
                }
                // With BXI_ENABLED the ROQ box tables receive the same read, swap and shift as the
                // RIQ box tables, using the source unit.
                if (bxiEnabled) {
                    rset = new RecordSet();
                    st
                            .prepare("SELECT ROQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, ALLOC_BOX "
                                    + "FROM ROQ_BXI_ALLOC "
                                    + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                    + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    st.setBigDecimal("UNIT_ID", srcUnitId);
                    st.setBigDecimal("DOC_UNIT_ID", unitId);
                    st.setString("DOC_NUM", rgaNum);
                    st.setString("DOC_TYPE", "RGA");
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
                    st
                            .prepare("UPDATE ROQ_BXI_ALLOC "
                                    + "SET FRZ_BOX = ALLOC_BOX, ALLOC_BOX = 0 "
                                    + "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE "
                                    + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    st.setBigDecimal("UNIT_ID", srcUnitId);
                    st.setBigDecimal("DOC_UNIT_ID", unitId);
                    st.setString("DOC_NUM", rgaNum);
                    st.setString("DOC_TYPE", "RGA");
                    st.executeUpdate();
                    // update src unit related docs detail
                    BigDecimal allocBox;
                    Record r2;
                    for (int i = 0; i < rset.recordCount(); i++) {
                        r2 = rset.getRecord(i);
                        allocBox = r2.getField("ALLOC_BOX").getNumber();
                        st
                                .prepare("UPDATE ROQ_BXI SET "
                                        + "FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :ALLOC_BOX1, "
                                        + "ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) - :ALLOC_BOX2 "
                                        + "WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM "
                                        + "AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID "
                                        + "AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
                        st.setBigDecimal("UNIT_ID", srcUnitId);
                        st.setString("ROQ_NUM", r2.getField("ROQ_NUM")
                                .getString());
                        st.setBigDecimal("PROD_CLS_ID", r2.getField(
                                "PROD_CLS_ID").getNumber());
                        st.setBigDecimal("COLOR_ID", r2
                                .getField("COLOR_ID").getNumber());
                        st.setString("EDITION", r2.getField("EDITION")
                                .getString());
                        st.setString("EGN_STR", r2.getField("EGN_STR")
                                .getString());
                        st.setBigDecimal("ALLOC_BOX1", allocBox);
                        st.setBigDecimal("ALLOC_BOX2", allocBox);
                        st.executeUpdate();
                    }
                    if (rset.recordCount() > 0) {
                        rh.table = "ROQ_BXI";
                        aggr[0] = new ResolveHelper.Aggregate(
                                0, "FRZ_BOX",
                                "TTL_FRZ_BOX");
                        aggr[1] = new ResolveHelper.Aggregate(
                                0, "ALLOC_BOX",
                                "TTL_ALLOC_BOX");
                        rh.aggregate(aggr, "ROQ");
                    }
                }
            }
            // cancel the related RGO documents
            RecordSet rset = new RecordSet();
            // Regulation orders generated from this RGA carry SRC_DOC_TYPE "RGA" and its unit and
            // number. Only those with CANCELLED "F" are selected, so an order cancelled earlier is
            // not abolished again.
            st
                    .prepare("SELECT UNIT_ID, RGO_NUM "
                            + "FROM RGO "
                            + "WHERE SRC_DOC_TYPE = :SRC_DOC_TYPE "
                            + "AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM "
                            + "AND CANCELLED = :CANCELLED");
            st.setString("SRC_DOC_TYPE", "RGA");
            st.setBigDecimal("SRC_DOC_UNIT_ID", unitId);
            st.setString("SRC_DOC_NUM", rgaNum);
            st.setString("CANCELLED", "F");
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rset);
            // With no such order the waiter is never fetched and the method succeeds after the
            // allocation changes alone.
            if (rset.recordCount() > 0) {
                // The order waiter is fetched once and called for each order with a null result
                // holder, so nothing is reloaded; the shared message holder receives its error
                // text.
                RegulationOrderHome rgorw = WaiterFactory
                        .getWaiter(RegulationOrderHome.class);
                for (int i = 0; i < rset.recordCount(); i++) {
                    if (!rgorw.abolish(new Object[] {
                            rset.getRecord(i).getField("UNIT_ID").getNumber(),
                            rset.getRecord(i).getField("RGO_NUM").getString() },
                            null, message)) {
                        // A failed abolish becomes an exception, so the whole method fails with
                        // the order's message and the transaction is marked for rollback.
                        throw new Exception(message.value);
                    }
                }
            }
            st.close();
            return true;
        } catch (Exception e) {
            // ExceptionFormat writes the error text into the caller's holder, and setRollback
            // marks the shared transaction so that the updates already made are not committed.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * @param gbaNumber GBA_NUM
     */
    public boolean sourceUnitUnchecked(Object gbaNumber, VariantHolder<String> errMsg) {
        // Undoes the effects of a checked RGA on the RIQ side. If the GBA reached CK, its
        // allocations first go back to frozen. The GBA then falls back to CN or CI, quantities
        // frozen on RIQ lines for this RGA are subtracted and their allocation rows deleted, and
        // auto-checked RIA and RGA documents are unchecked. All steps share the caller's
        // transaction, so any failure rolls them back together.
        try {
            // The argument is the GBA number; it is used directly in every query below.
            String gbaNum = (String) gbaNumber;

            // 打开数据库语句
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // 读取供货单中是否绑定购货订单收货单标志
            stmt
                    .prepare(
                            "SELECT B.RIQ_BND, B.BXI_ENABLED, B.DEST_UNIT_INVD, B.PROGRESS, D.UNIT_ID, D.RGA_NUM, D.CHECKED, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM, C.CHECKED AS RIA_CHECKED FROM ((GBA B INNER JOIN RGA D ON (B.GBA_NUM = D.GBA_NUM)) LEFT OUTER JOIN RIA C ON (B.GBA_NUM = C.GBA_NUM)) WHERE B.GBA_NUM = :GBA_NUM");
            // The left outer join keeps the GBA row when no RIA exists; RIA_UNIT_ID, RIA_NUM and
            // RIA_CHECKED are then null. The inner join to RGA requires the RGA to exist.
            stmt.setString("GBA_NUM", gbaNum);
            ResultSet rs = stmt.executeQuery();

            // 获取第一条记录
            rs.next();
            // RIQ_BND decides whether this RGA froze RIQ quantities when it was checked; only then
            // are allocation rows released below.
            boolean riqBnd = BoolStr.getBoolean(rs.getString("RIQ_BND"));
            boolean bxiBnd = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean destUnitInvd = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
            String progress = rs.getString("PROGRESS");
            // The RGA unit and number are the DOC_UNIT_ID and DOC_NUM under which this document's
            // allocation rows are stored.
            BigDecimal rgaUnitId = rs.getBigDecimal("UNIT_ID");
            String rgaNum = rs.getString("RGA_NUM");
            boolean rgaChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
            BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");
            String riaNum = rs.getString("RIA_NUM");
            boolean riaChecked = BoolStr.getBoolean(rs.getString("RIA_CHECKED"));

            rs.close();

            // Only a GBA in progress CK has released (allocated) quantities; abolishApplication
            // turns them back into frozen amounts, so the unfreeze below also covers them.
            if (progress.equals("CK")) {
                if (!this.abolishApplication(gbaNum, errMsg)) {
                    // 处理失败，全部事务回滚
                    throw new Exception(errMsg.value);
                }
            }

            // 更新供货单进度
            stmt.prepare("UPDATE GBA SET PROGRESS = :PROGRESS WHERE GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            // The new progress uses the flags read before any change: CN when neither RIA nor RGA
            // was checked, otherwise CI. For example a checked RGA with an unchecked RIA gives CI.
            stmt.setString("PROGRESS", !riaChecked && !rgaChecked ? "CN" : "CI");
            stmt.executeUpdate();

            // 购货订单收货单绑定标志为"Y"
            if (riqBnd) {
                // 读取供货单—购货订单收货单数量分配
                stmt
                        .prepare("SELECT UNIT_ID, RIQ_NUM, PROD_ID, FRZ_QTY FROM RIQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND FRZ_QTY IS NOT NULL AND FRZ_QTY > 0");
                // Only rows with a positive frozen quantity are read for the subtraction; rows at
                // 0 or null need no change on RIQ_DTL, but the DELETE below still removes them.
                stmt.setString("DOC_NUM", rgaNum);
                stmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                stmt.setString("DOC_TYPE", "RGA");
                ResultSet dtlAllocRs = stmt.executeQuery();

                // 冻结数量解冻
                NamedStatement updStmt = new NamedStatement(TxUnit.getConnection());
                // A second statement carries the updates because dtlAllocRs stays open on stmt
                // during the loop; re-preparing stmt there would replace the statement the open
                // cursor belongs to.
                updStmt
                        .prepare("UPDATE RIQ_DTL SET FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) - :FRZ_QTY WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");

                // Each allocation's frozen amount is subtracted from its RIQ_DTL line, null
                // counting as 0: FRZ_QTY 12 minus an allocation of 5 leaves 7.
                while (dtlAllocRs.next()) {
                    updStmt.setBigDecimal("UNIT_ID", dtlAllocRs.getBigDecimal("UNIT_ID"));
                    updStmt.setString("RIQ_NUM", dtlAllocRs.getString("RIQ_NUM"));
                    updStmt.setBigDecimal("PROD_ID", dtlAllocRs.getBigDecimal("PROD_ID"));
                    updStmt.setBigDecimal("FRZ_QTY", dtlAllocRs.getBigDecimal("FRZ_QTY"));
                    updStmt.executeUpdate();
                }

                dtlAllocRs.close();

                // 删除供货单—购货订单收货单数量分配
                updStmt
                        .prepare("DELETE FROM RIQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                // Every allocation row of this RGA in RIQ_DTL_ALLOC is then removed, whatever its
                // frozen amount, so a later check starts from no allocation.
                updStmt.setString("DOC_NUM", rgaNum);
                updStmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                updStmt.setString("DOC_TYPE", "RGA");
                updStmt.executeUpdate();

                // Box allocations are released the same way only when BXI_ENABLED is set: select
                // positive FRZ_BOX rows, subtract them from RIQ_BXI, then delete them.
                if (bxiBnd) {
                    // 读取供货单—购货订单收货单箱数分配
                    stmt
                            .prepare("SELECT UNIT_ID, RIQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, FRZ_BOX FROM RIQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND FRZ_BOX IS NOT NULL AND FRZ_BOX > 0");
                    stmt.setString("DOC_NUM", rgaNum);
                    stmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                    stmt.setString("DOC_TYPE", "RGA");
                    ResultSet bxiAllocRs = stmt.executeQuery();

                    // 冻结箱数解冻
                    updStmt
                            .prepare("UPDATE RIQ_BXI SET FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) - :FRZ_BOX WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

                    // Each frozen box count leaves its RIQ_BXI line matched on all six key
                    // columns: FRZ_BOX 6 minus 2 leaves 4.
                    while (bxiAllocRs.next()) {
                        updStmt.setBigDecimal("UNIT_ID", bxiAllocRs.getBigDecimal("UNIT_ID"));
                        updStmt.setString("RIQ_NUM", bxiAllocRs.getString("RIQ_NUM"));
                        updStmt.setBigDecimal("PROD_CLS_ID", bxiAllocRs.getBigDecimal("PROD_CLS_ID"));
                        updStmt.setBigDecimal("COLOR_ID", bxiAllocRs.getBigDecimal("COLOR_ID"));
                        updStmt.setString("EDITION", bxiAllocRs.getString("EDITION"));
                        updStmt.setString("EGN_STR", bxiAllocRs.getString("EGN_STR"));
                        updStmt.setBigDecimal("FRZ_BOX", bxiAllocRs.getBigDecimal("FRZ_BOX"));
                        updStmt.executeUpdate();
                    }

                    bxiAllocRs.close();

                    // 删除供货单—购货订单收货单箱数分配
                    updStmt
                            .prepare("DELETE FROM RIQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    updStmt.setString("DOC_NUM", rgaNum);
                    updStmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                    updStmt.setString("DOC_TYPE", "RGA");
                    updStmt.executeUpdate();
                }

                // updStmt is only created and closed inside the RIQ_BND branch; stmt stays open
                // for the auto-uncheck steps.
                updStmt.close();
            }

            // 用户权限
            SysUserPaHome userPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // DEST_UNIT_INVD 标志为真
            if (destUnitInvd) {
                {
                    // 读取自动审核标志及收货单审核标志
                    stmt
                            .prepare("SELECT A.RIA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
                    // RIA_AUTO_CHK and the RIA's CHECKED flag are read from GBA and RIA here,
                    // after the allocation changes above.
                    stmt.setString("GBA_NUM", gbaNum);
                    ResultSet gbaRiaRs = stmt.executeQuery();

                    // With no GBA row nothing is unchecked; the cursor is closed in both branches.
                    if (gbaRiaRs.next()) {
                        boolean riaAutoChk = BoolStr.getBoolean(gbaRiaRs
                                .getString("RIA_AUTO_CHK"));
                        boolean gbaRiaChecked = BoolStr.getBoolean(gbaRiaRs
                                .getString("CHECKED"));

                        gbaRiaRs.close();

                        // Only an RIA that has RIA_AUTO_CHK set and is still checked is unchecked
                        // here; with RIA_AUTO_CHK false a checked RIA stays checked.
                        if (riaAutoChk && gbaRiaChecked) {
                            // The passkey state is remembered so that finally only revokes a
                            // passkey granted by this method; a caller that already held one keeps
                            // it.
                            boolean passKeyed = userPa.hasPasskey();

                            try {
                                userPa.grantPasskey();

                                // OWNER_ID is switched to the RIA's unit for the nested call;
                                // finally sets it to the RGA's unit whether the call succeeds or
                                // throws.
                                WaiterFactory.getSession().getContext().registerTopic(
                                        "OWNER_ID", riaUnitId);

                                RegulationIncomeApplicationHome riaWaiter = WaiterFactory
                                        .getWaiter(RegulationIncomeApplicationHome.class);

                                // The RIA waiter gets a null result holder, so only its success
                                // flag and message are used; a failure becomes an exception and
                                // rolls back everything above.
                                if (!riaWaiter.uncheck(new Object[] { riaUnitId, riaNum },
                                        null, errMsg)) {
                                    // 购货订单收货单未审核失败，全部事务回滚
                                    throw new Exception(errMsg.value);
                                }
                            } finally {
                                if (!passKeyed) {
                                    userPa.revokePasskey();
                                }

                                WaiterFactory.getSession().getContext().registerTopic(
                                        "OWNER_ID", rgaUnitId);
                            }
                        }
                    } else {
                        gbaRiaRs.close();
                    }
                }
            }

            // 读取供货方自动审核购货订单收货单标志
            stmt
                    .prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
            // The RGA's own auto-check flag and checked flag are read now, after the RIA step,
            // from the GBA and its RGA.
            stmt.setString("GBA_NUM", gbaNum);

            ResultSet gbaRgaRs = stmt.executeQuery();

            // 获取第一条记录
            gbaRgaRs.next();

            // 读取购货订单收货单"已审核"标志
            boolean gbaRgaChecked = BoolStr.getBoolean(gbaRgaRs.getString("CHECKED"));
            boolean gbaRgaAutoChk = BoolStr.getBoolean(gbaRgaRs
                    .getString("RGA_AUTO_CHK"));

            gbaRgaRs.close();

            // The RGA is unchecked only when RGA_AUTO_CHK is set and it is still checked. The call
            // goes through the RegulationApplicationHome waiter with a null result holder, under a
            // passkey granted just for it.
            if (gbaRgaAutoChk && gbaRgaChecked) {
                boolean passKeyed = userPa.hasPasskey();

                try {
                    userPa.grantPasskey();

                    RegulationApplicationHome rgaWaiter = WaiterFactory
                            .getWaiter(RegulationApplicationHome.class);

                    if (!rgaWaiter.uncheck(new Object[] { rgaUnitId, rgaNum }, null,
                            errMsg)) {
                        // 购货订单收货单未审核失败，全部事务回滚
                        throw new Exception(errMsg.value);
                    }
                } finally {
                    if (!passKeyed) {
                        userPa.revokePasskey();
                    }
                }
            }

            // 关闭数据库语句
            stmt.close();

            return true;
        } catch (Exception e) {
            // 异常格式化
            ExceptionFormat.format(e, errMsg);

            // 全部事务回滚
            TxUnit.setRollback();

            // Every failure path above ends here, after the message holder was filled and the
            // transaction marked for rollback.
            return false;
        }
    }

    /**
     * @param key [UNIT_ID, RGA_NUM]
     */
    public boolean suspend(Object key, VariantHolder<Object> rtn,
            VariantHolder<String> errMsg) throws RemoteException {
        // Sets SUSPENDED to "T" on an unsuspended RGA whose GBA is neither cancelled nor in
        // progress CL, checks the suspend privilege, writes an audit entry and can reload the
        // document. The key is an Object[] of unit ID and RGA number.
        try {
            // A key that is not a two-element Object[] of BigDecimal and String throws here and is
            // reported through the catch.
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rgaNum = (String) ((Object[]) key)[1];

            // 打开数据库语句
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // 更新供货单挂起标志
            stmt
                    .prepare("UPDATE RGA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = RGA.GBA_NUM AND CANCELLED = :CANCELLED AND PROGRESS <> :PROGRESS)");
            // The EXISTS clause makes the state test and the change one statement: a row count of
            // 0 means the RGA is missing or already suspended, or its GBA is cancelled or in
            // progress CL.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RGA_NUM", rgaNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setString("NEW_SUSPENDED", "T");
            stmt.setString("CANCELLED", "F");
            stmt.setString("PROGRESS", "CL");

            // The refusal message names the RGA caption and number; the exception reaches the
            // catch, which marks the transaction for rollback.
            if (stmt.executeUpdate() == 0) {
                // 单据不能挂起
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
                        .getDefault().getCaption("RGA"), rgaNum));
            }

            // 查询供货单相关交易单位
            stmt
                    .prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM RGA A INNER JOIN GBA B ON(A.GBA_NUM = B.GBA_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            // The GBA's source and destination unit IDs are the units whose privileges are tested
            // below.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RGA_NUM", rgaNum);

            ResultSet rs = stmt.executeQuery();

            // 获取第一条记录
            rs.next();

            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

            // 权限核验
            SysUserPaHome userPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // 系统参数
            SysParameterHome sysParamWaiter = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            // 数据权限字段
            String privilegeField = sysParamWaiter
                    .getValue("REGULATION_DATA_PRIVILEGE_FIELD");

            // REGULATION_DATA_PRIVILEGE_FIELD chooses whose rights count: "DELIVER" tests the
            // source unit, "RECEIVER" the destination unit, "DELIVER AND RECEIVER" needs both, and
            // any other value accepts either. The test runs after the suspend UPDATE; a refusal
            // throws, and the rollback discards the flag change.
            if (privilegeField.equals("DELIVER")) {
                if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND", srcUnitId,
                        errMsg)) {
                    throw new Exception(errMsg.value);
                }
            } else if (privilegeField.equals("RECEIVER")) {
                if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND",
                        destUnitId, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            } else if (privilegeField.equals("DELIVER AND RECEIVER")) {
                // Both units must pass; by short-circuiting, the destination unit is only
                // validated when the source unit passes, so errMsg keeps the first refusal.
                if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND", srcUnitId,
                        errMsg)
                        || !userPa.validate(null, "REGULATION_APPLICATION_SUSPEND",
                                destUnitId, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            } else {
                // Either unit is enough: the destination is validated only when the source is
                // refused, and when both fail errMsg holds what the second validate call left in
                // it.
                if (!userPa.validate(null, "REGULATION_APPLICATION_SUSPEND", srcUnitId,
                        errMsg)
                        && !userPa.validate(null, "REGULATION_APPLICATION_SUSPEND",
                                destUnitId, errMsg)) {
                    throw new Exception(errMsg.value);
                }
            }

            // 关闭数据库语句
            stmt.close();

            // 系统审计
            Object ownerCode = WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_CODE");

            // The audit entry records the session's OWNER_CODE topic and the RGA number under
            // REGULATION_APPLICATION_SUSPEND.
            SysAuditHome sysAuditWaiter = WaiterFactory
                    .getWaiter(SysAuditHome.class);

            {
                sysAuditWaiter.audit(null, "REGULATION_APPLICATION_SUSPEND",
                        new Object[] { ownerCode, rgaNum });
            }

            // 是否返回供货单
            return rtn == null
                    || WaiterFactory
                            .getWaiter(RegulationApplicationHome.class).get(key, rtn,
                            errMsg);
        } catch (Exception e) {
            // 异常格式化
            ExceptionFormat.format(e, errMsg);

            // 全部事务回滚
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Freezes RIQ quantities for an RGA and then completes the checking chain. With DEST_UNIT_INVD
     * and RIQ_BND set, each RGA box and product line is covered from open RIQ lines of the
     * destination unit, or from the RIQ-type GBA allocation rows when these already cover every
     * line. Shortages raise MSG_DEFICIENT_RIA_QUOTA; covered amounts are frozen in the RIQ
     * allocation tables and added to RIQ_DTL and RIQ_BXI. Then RIA and RGA are auto-checked if
     * configured, and the GBA moves to CK or CI.
     */
    public boolean sourceUnitChecked(
            Object gbaNumber, VariantHolder<String> messageHolder) {
        try {
            String gbaNum = (String) gbaNumber;
            // "RIQ" is the DOC_TYPE of the GBA_DTL_ALLOC and GBA_BXI_ALLOC rows consulted here,
            // while rows written into RIQ_DTL_ALLOC and RIQ_BXI_ALLOC carry DOC_TYPE "RGA".
            String docType = "RIQ";
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT B.RIQ_BND, B.DEST_UNIT_INVD, B.DEST_UNIT_ID, "
                + "B.BXI_ENABLED, C.UNIT_ID, C.RGA_NUM FROM (GBA B "
                + "INNER JOIN RGA C ON (B.GBA_NUM = C.GBA_NUM)) "
                + "WHERE B.GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            ResultSet gbaRs = stmt.executeQuery();
            // If no RGA is joined to this GBA, next() returns false and the first getString fails,
            // so the call ends through the catch.
            gbaRs.next();
            boolean riqBnd = BoolStr.getBoolean(gbaRs.getString("RIQ_BND"));
            boolean destUnitInvoiced = BoolStr.getBoolean(
                gbaRs.getString("DEST_UNIT_INVD"));
            BigDecimal destUnitId = gbaRs.getBigDecimal("DEST_UNIT_ID");
            boolean bxiEnabled = BoolStr.getBoolean(gbaRs.getString("BXI_ENABLED"));
            BigDecimal unitId = gbaRs.getBigDecimal("UNIT_ID");
            String rgaNum = gbaRs.getString("RGA_NUM");
            gbaRs.close();

            // One waiter reference serves both the RGA line load inside the freeze block and the
            // RGA auto-check further down.
            RegulationApplicationHome regulationApplicationHome =
                    WaiterFactory.getWaiter(
                    RegulationApplicationHome.class);

            RecordSet riaDtlRecords;
            RecordSet riqDtlRecords;
            RecordSet riaBxiRecords;
            RecordSet riqBxiRecords;
            Record riaDtlAllocRecords;
            Record riaBxiAllocRecords;
            RecordSet dtlAllocRecords;
            RecordSet bxiAllocRecords;

            // Freezing only happens when the destination unit is invoiced and RIQ_BND is set;
            // otherwise the method goes straight to the auto-check and progress steps.
            if (destUnitInvoiced && riqBnd) {
                riqDtlRecords = new RecordSet();
                riqBxiRecords = new RecordSet();
                dtlAllocRecords = new RecordSet();
                bxiAllocRecords = new RecordSet();
                riaDtlRecords = new RecordSet();
                riaBxiRecords = new RecordSet();

                // Load the RIQ_DTL_ALLOC and RIQ_BXI_ALLOC records of the RGA
                stmt.prepare("SELECT * FROM RIQ_DTL_ALLOC "
                                         + "WHERE DOC_TYPE = :DOC_TYPE "
                                         + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                // Allocation rows this RGA already holds are loaded first, so new amounts are
                // added to a matching row's frozen value instead of creating a second row with the
                // same key.
                stmt.setString("DOC_NUM", rgaNum);
                stmt.setBigDecimal("DOC_UNIT_ID", unitId);
                stmt.setString("DOC_TYPE", "RGA");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dtlAllocRecords);

                if (bxiEnabled) {
                    stmt.prepare("SELECT * FROM RIQ_BXI_ALLOC "
                                             + "WHERE DOC_TYPE = :DOC_TYPE "
                                             + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    stmt.setString("DOC_NUM", rgaNum);
                    stmt.setBigDecimal("DOC_UNIT_ID", unitId);
                    stmt.setString("DOC_TYPE", "RGA");
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiAllocRecords);
                }

                // Load RGA
                VariantHolder result = new VariantHolder();
                // The header slot stays null, so get skips the header query and only tests
                // existence; slots 1 and 2 receive the GBA_DTL and GBA_BXI lines used as
                // requirements.
                TransientRecordSet[] dataArray = new TransientRecordSet[3];
                dataArray[1] = new TransientRecordSet();
                dataArray[2] = new TransientRecordSet();
                result.value = dataArray;
                // A missing RGA leaves get's MSG_DOC_DOES_NOT_EXIST text in messageHolder, and the
                // thrown exception carries it.
                if (!regulationApplicationHome.get(
                    new Object[]{unitId, rgaNum}, result, messageHolder))
                    throw new Exception(messageHolder.value);
                RecordSet rgaDtlRecords = ((RecordSet[]) result.value)[1];
                RecordSet rgaBxiRecords = ((RecordSet[]) result.value)[2];

                // Fill RIQ_BXIs and RIQ_DTLs
                int n;
                Record record;
                Record fieldRecord;
                // allocRecordsReady becomes true when the RIQ-type GBA allocation rows already
                // cover every GBA line exactly; then those rows supply the candidate amounts
                // instead of a fresh allocation over open RIQ lines.
                boolean allocRecordsReady = false;
                // insufficientSatNumList gathers RIQ numbers touched by a fresh box allocation;
                // insufficientProdList gathers codes of lines the candidates could not cover.
                ArrayList insufficientSatNumList = new ArrayList();
                ArrayList insufficientProdList = new ArrayList();
                if (bxiEnabled) {
                    // HAVING without GROUP BY treats all matching rows as one group: the query
                    // returns one row when total line boxes differ from total allocated boxes of
                    // the type, and none when equal. Lines of 5 and 3 boxes allocated 5 and 3 give
                    // 8 against 8, so no row.
                    stmt.prepare(
                        "SELECT COUNT(*) AS CNT FROM GBA_BXI A " +
                        "LEFT OUTER JOIN (" +
                        "SELECT GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE, " +
                        "SUM(BOX) AS ALLOC_BOX FROM GBA_BXI_ALLOC " +
                        "GROUP BY GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE) B " +
                        "ON (A.GBA_NUM = B.GBA_NUM AND " +
                        "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                        "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR) " +
                        "WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE " +
                        "HAVING SUM(A.BOX) <> SUM($IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX))");
                    stmt.setString("GBA_NUM", gbaNum);
                    stmt.setString("DOC_TYPE", docType);
                    ResultSet rs = stmt.executeQuery();
                    // The existing allocations are reused only when every GBA_BXI line is fully allocated
                    if (!rs.next() || rs.getBigDecimal("CNT").intValue() <= 0) {
                        // Equal totals can still leave a line without any allocation when another
                        // line is over-allocated, so this count looks for GBA_BXI lines with no
                        // GBA_BXI_ALLOC row of the type; zero such lines marks the allocation
                        // ready.
                        stmt.prepare(
                            "SELECT COUNT(*) AS CNT FROM GBA_BXI A " +
                            " WHERE A.GBA_NUM = :GBA_NUM AND " +
                            "NOT EXISTS(SELECT 1 FROM GBA_BXI_ALLOC K " +
                            "WHERE A.GBA_NUM = K.GBA_NUM AND " +
                            "A.PROD_CLS_ID = K.PROD_CLS_ID AND A.COLOR_ID = K.COLOR_ID AND " +
                            "A.EDITION = K.EDITION AND A.EGN_STR = K.EGN_STR " +
                            "AND K.DOC_TYPE = :DOC_TYPE)");
                        stmt.setString("GBA_NUM", gbaNum);
                        stmt.setString("DOC_TYPE", docType);
                        ResultSet rs2 = stmt.executeQuery();
                        if (!rs2.next() || rs2.getBigDecimal("CNT").intValue() <= 0) {
                            allocRecordsReady = true;
                        }
                    }

                    if (allocRecordsReady) {
                        // Ready allocations become candidates directly: DOC_UNIT_ID and DOC_NUM
                        // are renamed UNIT_ID and RIQ_NUM, and the allocated BOX becomes BOX_ACBL.
                        stmt.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                                         + "A.DOC_TYPE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS RIQ_NUM, "
                                         + "A.BOX AS BOX_ACBL FROM GBA_BXI_ALLOC A "
                                         + "LEFT OUTER JOIN PROD_CLS B1 ON "
                                         + "(A.PROD_CLS_ID = B1.PROD_CLS_ID) WHERE A.GBA_NUM = :GBA_NUM AND A.DOC_TYPE = :DOC_TYPE ");
                        stmt.setString("GBA_NUM", gbaNum);
                        stmt.setString("DOC_TYPE", docType);
                    }
                    else {
                        // Otherwise the stale allocations of this type are deleted before
                        // candidates are read from the open RIQ lines.
                        stmt.prepare("DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM AND "
                                                 + "DOC_TYPE = :DOC_TYPE");
                        stmt.setString("GBA_NUM", gbaNum);
                        stmt.setString("DOC_TYPE", docType);
                        stmt.executeUpdate();
                        // Candidates are RIQ_BXI lines of the destination unit whose RIQ is
                        // effective, not suspended, not cancelled and inside its EFF_DATE and
                        // EXPD_DATE window; BOX_ACBL is the unallocated part, e.g. BOX 20 with
                        // ALLOC_BOX 12 gives 8.
                        stmt.prepare("SELECT A.UNIT_ID, A.RIQ_NUM, "
                                         + "B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, "
                                         + "B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, "
                                         + "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY "
                                         + "FROM (((RIQ A INNER JOIN RIQ_BXI B ON "
                                         + "(A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                                         + "LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) "
                                         + "LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID))"
                                         + "WHERE A.UNIT_ID = :UNIT_ID "
                                         + "AND A.EFFECTIVE = :EFFECTIVE "
                                         + "AND A.SUSPENDED = :SUSPENDED "
                                         + "AND A.CANCELLED= :CANCELLED "
                                         + "AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) "
                                         + "AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) "
                                         );
                    // These four parameters belong to the fresh-allocation query only; the ready
                    // query binds just GBA_NUM and DOC_TYPE.
                    stmt.setBigDecimal("UNIT_ID", destUnitId);
                    stmt.setString("EFFECTIVE", "T");
                    stmt.setString("SUSPENDED", "F");
                    stmt.setString("CANCELLED", "F");
                    }

                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                                                                        riqBxiRecords);
                    // The index groups candidates by the four box key columns, so each RGA box
                    // line gets its matching RIQ lines through list(key).
                    Index bxiIndex = new Index(new String[] {"PROD_CLS_ID", "COLOR_ID",
                                                                         "EDITION", "EGN_STR"});
                    bxiIndex.build(riqBxiRecords);
                    // Lines are processed in the order get returned them; an earlier line consumes
                    // shared candidates first, and any shortage changes how later lines are
                    // treated.
                    for (n = 0; n < rgaBxiRecords.recordCount(); n++) {
                        record = rgaBxiRecords.getRecord(n);
                        BigDecimal acblQty = BigDecimal.ZERO;
                        BigDecimal reqQty = record.getField("BOX").getNumber();
                        // A null result means no candidate at all for the line, which the else
                        // branch records as a shortage.
                        Record[] matchRecord =
                                bxiIndex.list(new Object[] {record.getField(
                            "PROD_CLS_ID").getNumber(),
                                                                                    record.getField("COLOR_ID").getNumber(),
                                                                                    record.getField("EDITION").getString(),
                                                                                    record.getField("EGN_STR").getString()});
                        // When candidates exist, each is either consumed or, once the need is met
                        // and no shortage has been seen, deleted from riqBxiRecords by its
                        // six-column key, so it is neither frozen nor merged below.
                        if (matchRecord != null) {
                            for (Record matchRec : matchRecord) {
                                // Candidates are consumed until the required boxes are reached.
                                // Example: 10 boxes needed, candidates 6 and 7: after the first
                                // acbl is 6, after the second 13. Once any line is short, every
                                // candidate is counted in full and none is trimmed or deleted,
                                // since the method will throw anyway.
                                if (insufficientProdList.size() > 0 ||
                                        reqQty.compareTo(acblQty) > 0) {
                                    acblQty = acblQty.add(matchRec.getField("BOX_ACBL").
                                                                                getNumber());
                                    // Overshoot trims the last candidate to what was still
                                    // missing: with acbl 13 and that candidate's 7, it becomes 10
                                    // - (13 - 7) = 4, so 6 + 4 = 10 boxes are frozen.
                                    if (insufficientProdList.size() <= 0 &&
                                            reqQty.compareTo(acblQty) < 0) {
                                        // post() stores the trimmed BOX_ACBL in the candidate
                                        // record, so the merge into allocation rows below uses the
                                        // reduced value.
                                        matchRec.getField("BOX_ACBL").setNumber(
                                                reqQty.subtract(acblQty.subtract(matchRec.getField(
                                                "BOX_ACBL").getNumber())));
                                        matchRec.post();
                                    }
                                    // Each RIQ number consumed during a fresh allocation is
                                    // recorded once; ready allocations are not recorded.
                                    if (!allocRecordsReady &&
                                            !insufficientSatNumList.contains(
                                                matchRec.getField("RIQ_NUM").getString())) {
                                        insufficientSatNumList.add(matchRec.getField("RIQ_NUM").
                                                getString());
                                    }
                                }
                                else
                                    riqBxiRecords.delete(
                                        riqBxiRecords.locate(0,
                                                                            new String[] {"UNIT_ID", "RIQ_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                                                                            new Object[] {matchRec.getField("UNIT_ID").
                                                                            getNumber(),
                                                                            matchRec.getField("RIQ_NUM").getString(),
                                                                            matchRec.getField("PROD_CLS_ID").
                                                                            getNumber(),
                                                                            matchRec.getField("COLOR_ID").getNumber(),
                                                                            matchRec.getField("EDITION").getString(),
                                                                            matchRec.getField("EGN_STR").getString()},
                                                                            0));
                            }
                            // A line whose candidates together fall short, e.g. 10 needed but only
                            // 6 + 3 available, adds its PROD_CLS_CODE to the shortage list.
                            if (acblQty.compareTo(record.getField("BOX").getNumber()) < 0) {
                                insufficientProdList.add(record.getField("PROD_CLS_CODE").
                                                                                 getString());
                            }
                        }
                        else {
                            // A line without any matching candidate is a shortage as well, listed
                            // by the same code.
                            insufficientProdList.add(record.getField("PROD_CLS_CODE").
                                                                             getString());
                        }
                    }
                    // The error text is the bundle message followed by the codes, ten per line:
                    // codes at positions 0, 10, 20 start a new line and the rest are joined by ",
                    // ". Twelve codes give lines of ten and two.
                    if (insufficientProdList.size() > 0) {
                        StringBuffer msg = new StringBuffer(resourceBundle.
                            getString("MSG_DEFICIENT_RIA_QUOTA"));
                        // Ten codes per line
                        for (int j = 0; j < insufficientProdList.size(); j++) {
                            if (j % 10 == 0) {
                                msg.append(System.getProperty("line.separator"));
                            }
                            else {
                                msg.append(", ");
                            }
                            msg.append(insufficientProdList.get(j));
                        }
                        throw new Exception(msg.toString());
                    }
                    // Each surviving candidate is frozen for this RGA. An allocation row with the
                    // same six key columns gets BOX_ACBL added to its FRZ_BOX (3 plus 4 gives 7);
                    // otherwise a row is appended.
                    for (n = 0; n < riqBxiRecords.recordCount(); n++) {
                        record = riqBxiRecords.getRecord(n);
                        int i = bxiAllocRecords.locate(0,
                                                                        new String[] {"UNIT_ID", "RIQ_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                                                                        new Object[] {record.getField("UNIT_ID").getNumber(),
                                                                        record.getField("RIQ_NUM").getString(),
                                                                        record.getField("PROD_CLS_ID").getNumber(),
                                                                        record.getField("COLOR_ID").getNumber(),
                                                                        record.getField("EDITION").getString(),
                                                                        record.getField("EGN_STR").getString()},
                                                                        0);
                        if (i >= 0) {
                            bxiAllocRecords.getRecord(i).getField("FRZ_BOX").setNumber(
                                    bxiAllocRecords.getRecord(i).getField("FRZ_BOX").getNumber()
                                    .add(record.getField("BOX_ACBL").
                                             getNumber()));
                        }
                        else {
                            // The new row carries DOC_TYPE "RGA", this RGA's unit and number,
                            // FRZ_BOX equal to BOX_ACBL and ALLOC_BOX 0.
                            riaBxiAllocRecords = bxiAllocRecords.append();
                            // copyFrom with a null field list is relied on to carry UNIT_ID,
                            // RIQ_NUM and the four box key columns of the candidate into the new
                            // allocation row.
                            riaBxiAllocRecords.copyFrom(record, null);
                            riaBxiAllocRecords.getField("DOC_TYPE").setString("RGA");
                            riaBxiAllocRecords.getField("DOC_UNIT_ID").setNumber(unitId);
                            riaBxiAllocRecords.getField("DOC_NUM").setString(rgaNum);
                            riaBxiAllocRecords.getField("FRZ_BOX").setNumber(record.
                                    getField("BOX_ACBL").getNumber());
                            riaBxiAllocRecords.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
                            riaBxiAllocRecords.post();
                        }
                    }
                }
                // With boxes freshly allocated, product quantities are not allocated a second
                // time; they are derived by expanding the frozen boxes of each candidate into
                // products.
                if (bxiEnabled && !allocRecordsReady) {
                    // WHERE 1 = 2 returns no rows; the query only gives riqDtlRecords its columns
                    // (UNIT_ID, RIQ_NUM, PROD_ID, PROD_CODE, QTY_ACBL) before rows are appended.
                    stmt.prepare("SELECT A.UNIT_ID, A.RIQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY AS QTY_ACBL "
                                         + "FROM ((RIQ A INNER JOIN RIQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                                         + "\tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) WHERE 1 = 2");

                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                                                                        riqDtlRecords);

                    // For one box candidate, each product of the same class, colour and edition
                    // gets the EGN_TBL_DTL quantity for that EGN_STR multiplied by the candidate's
                    // boxes: 4 boxes at 6 per box give QTY_ACBL 24.
                    stmt.prepare(
                        "SELECT A.PROD_ID, B.QTY * :BOX AS QTY_ACBL " +
                        "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON " +
                        "(A.SPEC_ID = B.SPEC_ID)) WHERE " +
                        "A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
                        "AND A.EDITION = :EDITION AND " +
                        "B.EGN_STR = :EGN_STR " +
                        "ORDER BY A.PROD_ID");

                    RecordSet rs1 = new RecordSet();
                    for (n = 0; n < riqBxiRecords.recordCount(); n++) {
                        record = riqBxiRecords.getRecord(n);

                        stmt.setBigDecimal("PROD_CLS_ID",
                                                             record.getField("PROD_CLS_ID").getNumber());
                        stmt.setBigDecimal("COLOR_ID",
                                                             record.getField("COLOR_ID").getNumber());
                        stmt.setString("EDITION",
                                                     record.getField("EDITION").getString());
                        stmt.setString("EGN_STR",
                                                     record.getField("EGN_STR").getString());
                        stmt.setBigDecimal(
                            "BOX", record.getField("BOX_ACBL").getNumber());

                        // The statement stays prepared across candidates; only its parameters
                        // change before each execution.
                        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
                        Record riqDtlRecord = null;
                        for (int i = 0; i < rs1.recordCount(); i++) {
                            // Quantities add up per RIQ number and product: a second box candidate
                            // of the same RIQ bringing 12 more of a product already at 24 yields
                            // 36.
                            int m = riqDtlRecords.locate(0,
                                            new String[] {"RIQ_NUM", "PROD_ID"},
                                            new Object[] {record.getField("RIQ_NUM").getString(),
                                                                        rs1.getRecord(i).getField("PROD_ID").
                                                                        getNumber()},
                                            0);
                            if (m >= 0) {
                                riqDtlRecord = riqDtlRecords.getRecord(m);
                                BigDecimal qty = riqDtlRecord.getField("QTY_ACBL").getNumber().
                                                                 add(rs1.getRecord(i).getField("QTY_ACBL").
                                                                         getNumber());
                                riqDtlRecord.getField("QTY_ACBL").setNumber(qty);
                            }
                            else {
                                // A new product row takes UNIT_ID and RIQ_NUM from the box
                                // candidate through copyFrom; PROD_ID and QTY_ACBL are set from
                                // the expansion row.
                                riqDtlRecord = riqDtlRecords.append();
                                riqDtlRecord.copyFrom(record, null);
                                riqDtlRecord.getField("PROD_ID").setNumber(
                                    rs1.getRecord(i).getField("PROD_ID").getNumber());
                                riqDtlRecord.getField("QTY_ACBL").setNumber(
                                    rs1.getRecord(i).getField("QTY_ACBL").getNumber());
                            }
                        }
                    }
                }
                else {
                    // Without boxes, or when box allocations were already complete, product lines
                    // go through the same two-step readiness test on GBA_DTL and GBA_DTL_ALLOC,
                    // keyed only by PROD_ID.
                    stmt.prepare(
                        "SELECT COUNT(*) AS CNT FROM GBA_DTL A " +
                        "LEFT OUTER JOIN (" +
                        "SELECT GBA_NUM, PROD_ID, DOC_TYPE, " +
                        "SUM(QTY) AS ALLOC_QTY FROM GBA_DTL_ALLOC " +
                        "GROUP BY GBA_NUM, PROD_ID, DOC_TYPE) B " +
                        "ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_ID = B.PROD_ID) " +
                        "WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE " +
                        "HAVING SUM(A.QTY) <> SUM($IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY))");
                    stmt.setString("GBA_NUM", gbaNum);
                    stmt.setString("DOC_TYPE", docType);
                    ResultSet rs = stmt.executeQuery();
                    // The existing allocations are reused only when every GBA_DTL line is fully allocated
                    if (!rs.next() || rs.getBigDecimal("CNT").intValue() <= 0) {
                        // Equal totals with a line lacking any allocation row of the type still
                        // forces a fresh allocation.
                        stmt.prepare(
                            "SELECT COUNT(*) AS CNT FROM GBA_DTL A " +
                            " WHERE A.GBA_NUM = :GBA_NUM AND " +
                            "NOT EXISTS(SELECT 1 FROM GBA_DTL_ALLOC K " +
                            "WHERE A.GBA_NUM = K.GBA_NUM AND " +
                            "A.PROD_ID = K.PROD_ID " +
                            "AND K.DOC_TYPE = :DOC_TYPE)");
                        stmt.setString("GBA_NUM", gbaNum);
                        stmt.setString("DOC_TYPE", docType);
                        ResultSet rs2 = stmt.executeQuery();
                        if (!rs2.next() || rs2.getBigDecimal("CNT").intValue() <= 0) {
                            allocRecordsReady = true;
                        }
                    }

                    // Ready product allocations become candidates ordered by PROD_ID, with
                    // DOC_UNIT_ID and DOC_NUM renamed UNIT_ID and RIQ_NUM and QTY as QTY_ACBL.
                    if (allocRecordsReady) {
                        stmt.prepare(
                            "SELECT A.PROD_ID, B1.PROD_CODE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS RIQ_NUM, A.QTY AS QTY_ACBL FROM GBA_DTL_ALLOC A " +
                            "LEFT OUTER JOIN PRODUCT B1 ON " +
                            "(A.PROD_ID = B1.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND " +
                            "A.DOC_TYPE = :DOC_TYPE " +
                            " ORDER BY A.PROD_ID");
                        stmt.setString("GBA_NUM", gbaNum);
                        stmt.setString("DOC_TYPE", docType);
                    }
                    else {
                        // Otherwise the product allocations of this type are deleted and
                        // candidates come from RIQ_DTL lines of the destination unit's open RIQs,
                        // QTY_ACBL being QTY minus ALLOC_QTY: 30 minus 18 gives 12.
                        stmt.prepare("DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM AND " +
                                                 "DOC_TYPE = :DOC_TYPE");
                        stmt.setString("GBA_NUM", gbaNum);
                        stmt.setString("DOC_TYPE", docType);
                        stmt.executeUpdate();
                        stmt.prepare("SELECT A.UNIT_ID, A.RIQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL "
                                         + "FROM ((RIQ A INNER JOIN RIQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM)) "
                                         + "\tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) "
                                         + "WHERE A.UNIT_ID = :UNIT_ID "
                                         + "AND A.EFFECTIVE = :EFFECTIVE "
                                         + "AND A.SUSPENDED = :SUSPENDED "
                                         + "AND A.CANCELLED= :CANCELLED "
                                         + "AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) "
                                         + "AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) "
                                         + "ORDER BY B.PROD_ID");
                        stmt.setBigDecimal("UNIT_ID", destUnitId);

                        stmt.setString("EFFECTIVE", "T");
                        stmt.setString("SUSPENDED", "F");
                        stmt.setString("CANCELLED", "F");
                    }
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                                                                        riqDtlRecords);
                }

                // From here box and product paths meet: riqDtlRecords holds either expanded box
                // quantities or RIQ_DTL candidates, indexed by PROD_ID.
                Index dtlIndex = new Index(new String[] {"PROD_ID"});
                dtlIndex.build(riqDtlRecords);
                // Box shortages would already have thrown, so the list is cleared to collect
                // product codes only.
                insufficientProdList.clear();
                // The same consumption rule applies on QTY: 15 needed from candidates 10 and 8
                // gives 18, the second is trimmed to 15 - (18 - 8) = 5, and any further candidate
                // for that product is deleted from riqDtlRecords.
                for (n = 0; n < rgaDtlRecords.recordCount(); n++) {
                    record = rgaDtlRecords.getRecord(n);
                    BigDecimal acblQty = BigDecimal.ZERO;
                    BigDecimal reqQty = record.getField("QTY").getNumber();
                    // The index lookup is done twice, once to test for null and once to iterate;
                    // both return the candidates of the same PROD_ID.
                    if (dtlIndex.list(record.getField("PROD_ID").getNumber()) != null) {
                        for (Record matchRec : dtlIndex.list(
                            record.getField("PROD_ID").getNumber())) {
                            if (insufficientProdList.size() > 0 ||
                                    reqQty.compareTo(acblQty) > 0) {
                                acblQty = acblQty.add(matchRec.getField("QTY_ACBL").
                                                                            getNumber());
                                if (insufficientProdList.size() <= 0 &&
                                        reqQty.compareTo(acblQty) < 0) {
                                    matchRec.getField("QTY_ACBL").setNumber(
                                            reqQty.subtract(acblQty.subtract(matchRec.getField(
                                            "QTY_ACBL").getNumber())));
                                    matchRec.post();
                                }
                            }
                            else
                                riqDtlRecords.delete(
                                    riqDtlRecords.locate(0,
                                                                             new String[] {"UNIT_ID", "RIQ_NUM", "PROD_ID"},
                                                                             new Object[] {matchRec.getField("UNIT_ID").
                                                                             getNumber(),
                                                                             matchRec.getField("RIQ_NUM").getString(),
                                                                             matchRec.getField("PROD_ID").getNumber()},
                                                                             0));
                        }
                        // A line still short after all candidates, e.g. 15 needed with only 10
                        // available, is reported by PROD_CODE.
                        if (acblQty.compareTo(reqQty) < 0) {
                            insufficientProdList.add(record.getField("PROD_CODE").getString());
                        }
                    }
                    else {
                        insufficientProdList.add(record.getField("PROD_CODE").getString());
                    }
                }
                // Product shortages are reported in the same ten-per-line layout as box shortages.
                if (insufficientProdList.size() > 0) {
                    StringBuffer msg = new StringBuffer(resourceBundle.
                        getString("MSG_DEFICIENT_RIA_QUOTA"));
                    // Ten codes per line
                    for (int j = 0; j < insufficientProdList.size(); j++) {
                        if (j % 10 == 0) {
                            msg.append(System.getProperty("line.separator"));
                        }
                        else {
                            msg.append(", ");
                        }
                        msg.append(insufficientProdList.get(j));
                    }
                    throw new Exception(msg.toString());
                }
                // Each surviving product candidate is frozen: an allocation row with the same
                // UNIT_ID, RIQ_NUM and PROD_ID gets QTY_ACBL added to FRZ_QTY; otherwise a row is
                // appended.
                for (n = 0; n < riqDtlRecords.recordCount(); n++) {
                    record = riqDtlRecords.getRecord(n);
                    int i = dtlAllocRecords.locate(0,
                                                                 new String[] {"UNIT_ID", "RIQ_NUM", "PROD_ID"},
                                                                 new Object[] {record.getField("UNIT_ID").getNumber(),
                                                                 record.getField("RIQ_NUM").getString(),
                                                                 record.getField("PROD_ID").getNumber()},
                                                                 0);
                    if (i >= 0) {
                        dtlAllocRecords.getRecord(i).getField("FRZ_QTY").setNumber(
                                dtlAllocRecords.getRecord(i).getField("FRZ_QTY").getNumber()
                                .add(record.getField("QTY_ACBL").
                                         getNumber()));
                    }
                    else {
                        // New product allocation rows are filled field by field: DOC_TYPE "RGA",
                        // this RGA's unit and number, the candidate's unit, RIQ and product,
                        // FRZ_QTY equal to QTY_ACBL and ALLOC_QTY 0.
                        riaDtlAllocRecords = dtlAllocRecords.append();
                        riaDtlAllocRecords.getField("DOC_TYPE").setString("RGA");
                        riaDtlAllocRecords.getField("DOC_UNIT_ID").setNumber(unitId);
                        riaDtlAllocRecords.getField("DOC_NUM").setString(rgaNum);
                        riaDtlAllocRecords.getField("PROD_ID").setNumber(record.getField(
                                "PROD_ID").getNumber());
                        riaDtlAllocRecords.getField("FRZ_QTY").setNumber(record.getField(
                                "QTY_ACBL").getNumber());
                        riaDtlAllocRecords.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
                        riaDtlAllocRecords.getField("UNIT_ID").setNumber(record.getField(
                                "UNIT_ID").getNumber());
                        riaDtlAllocRecords.getField("RIQ_NUM").setString(record.getField(
                                "RIQ_NUM").getString());
                        riaDtlAllocRecords.post();
                    }
                }

                // Save
                DeltaRecordSet[] drsArray = new DeltaRecordSet[2];
                // Two delta sets carry the changes to the allocation record sets: index 0 for
                // product rows, index 1 for box rows.
                drsArray[0] = new DeltaRecordSet();
                drsArray[1] = new DeltaRecordSet();

                // Appended rows and raised FRZ_QTY values become a delta, saved to RIQ_DTL_ALLOC;
                // the box delta is saved to RIQ_BXI_ALLOC only when boxes are enabled.
                RecordSetHelper.saveToDeltaRecordSet(dtlAllocRecords, drsArray[0]);
                ResolveHelper helper = new ResolveHelper();
                helper.option = 1;
                helper.db = TxUnit.getConnection();
                helper.table = "RIQ_DTL_ALLOC";
                helper.save(drsArray[0]);
                if (bxiEnabled) {
                    RecordSetHelper.saveToDeltaRecordSet(bxiAllocRecords, drsArray[1]);
                    helper.table = "RIQ_BXI_ALLOC";
                    helper.save(drsArray[1]);
                }

                // foreignValue scopes each header refresh below to one RIQ by destination unit and
                // RIQ number.
                HashMap foreignValue = new HashMap();

                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[1];
                String currentSatNum = "";
                record = null;
                Record[] recArray = null;
                Index satIndex = null;
                // Product candidates are grouped by RIQ_NUM; the loop relies on list() returning
                // records of the same RIQ number next to each other.
                satIndex = new Index(new String[] {"RIQ_NUM"});
                satIndex.build(riqDtlRecords);
                recArray = satIndex.list();
                RecordSet rs1 = new RecordSet();
                // Each RIQ is checked and frozen once, when its group of records ends
                if (recArray.length > 0) {
                    // The loop runs one step past the last record so the final group is flushed.
                    // With RIQ numbers A, A, B: step 2 sees B and processes A, step 3 equals the
                    // length and processes B.
                    for (n = 0; n <= recArray.length; n++) {
                        if (n < recArray.length) {
                            record = recArray[n];
                            if (n == 0) {
                                currentSatNum = record.getField("RIQ_NUM").getString();
                            }
                        }
                        // A group is processed when the RIQ number changes or the records run out;
                        // the record at the current step then starts the next group.
                        if (n == recArray.length ||
                                !currentSatNum.equals(record.getField("RIQ_NUM").getString())) {
                            // For the finished RIQ, every allocation of this RGA is compared with
                            // what its RIQ_DTL line has unallocated. FRZ_QTY 9 against QTY 20
                            // minus ALLOC_QTY 15 (that is 5) is a shortage, and the whole call
                            // fails, so the rollback undoes the saved allocation rows.
                            stmt.prepare(
                                "SELECT A.PROD_ID, A1.PROD_CODE, A.FRZ_QTY, " +
                                "B.QTY -$IIF$( B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) " +
                                "AS QTY_ACBL " +
                                "FROM ((RIQ_DTL_ALLOC A INNER JOIN RIQ_DTL B ON " +
                                "(A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM AND " +
                                "A.PROD_ID = B.PROD_ID)) " +
                                "LEFT OUTER JOIN PRODUCT A1 ON (A.PROD_ID = A1.PROD_ID)) " +
                                "WHERE A.UNIT_ID = :UNIT_ID AND " +
                                "A.RIQ_NUM = :RIQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND " +
                                "A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
                            stmt.setBigDecimal("UNIT_ID", destUnitId);
                            stmt.setBigDecimal("DOC_UNIT_ID", unitId);
                            stmt.setString("DOC_NUM", rgaNum);
                            stmt.setString("RIQ_NUM", currentSatNum);
                            stmt.setString("DOC_TYPE", "RGA");
                            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
                            // The list is cleared per RIQ group, so the error names only the
                            // products of the first RIQ found short.
                            insufficientProdList.clear();
                            for (int j = 0; j < rs1.recordCount(); j++) {
                                fieldRecord = rs1.getRecord(j);
                                if (fieldRecord.getField("FRZ_QTY").getNumber().compareTo(
                                    fieldRecord.getField("QTY_ACBL").getNumber()) > 0) {
                                    insufficientProdList.add(fieldRecord.getField("PROD_CODE").
                                                                                     getString());
                                }
                            }
                            if (insufficientProdList.size() > 0) {
                                StringBuffer msg = new StringBuffer(resourceBundle.
                                    getString("MSG_DEFICIENT_RIA_QUOTA"));
                                // Ten codes per line
                                for (int j = 0; j < insufficientProdList.size(); j++) {
                                    if (j % 10 == 0) {
                                        msg.append(System.getProperty("line.separator"));
                                    }
                                    else {
                                        msg.append(", ");
                                    }
                                    msg.append(insufficientProdList.get(j));
                                }
                                throw new Exception(msg.toString());
                            }
                            for (int j = 0; j < rs1.recordCount(); j++) {
                                fieldRecord = rs1.getRecord(j);
                                // The frozen amounts are then added to RIQ_DTL.FRZ_QTY, null
                                // counting as 0, one UPDATE per allocation row of the group.
                                stmt.prepare(
                                    "UPDATE RIQ_DTL SET FRZ_QTY =  $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + " +
                                    ":FRZ_QTY WHERE UNIT_ID = :UNIT_ID AND " +
                                    "RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");
                                stmt.setBigDecimal("UNIT_ID", destUnitId);
                                stmt.setString("RIQ_NUM", currentSatNum);
                                stmt.setBigDecimal("PROD_ID",
                                                                     fieldRecord.getField("PROD_ID").getNumber());
                                stmt.setBigDecimal("FRZ_QTY",
                                                                     fieldRecord.getField("FRZ_QTY").getNumber());
                                stmt.executeUpdate();
                            }
                            // The RIQ header's TTL_FRZ_QTY is refreshed for this RIQ only, keyed
                            // by the destination unit and the group's RIQ number.
                            helper.table = "RIQ_DTL";
                            foreignValue.put("UNIT_ID", destUnitId);
                            foreignValue.put("RIQ_NUM", currentSatNum);
                            helper.foreignKeyValues = foreignValue;
                            aggs[0] = new ResolveHelper.Aggregate(0,
                                    "FRZ_QTY", "TTL_FRZ_QTY");
                            helper.aggregate(aggs, "RIQ");
                        }
                        // The current RIQ number advances after any flush, so the next comparison
                        // is against the group just started.
                        if (n < recArray.length) {
                            currentSatNum = record.getField("RIQ_NUM").getString();
                        }
                    } // for (n = 0; n <= recArray.length; n++)
                } // if (recArray.length > 0)

                // The same index is rebuilt over the box candidates; the box pass repeats the
                // group, check, add and refresh steps on RIQ_BXI_ALLOC, RIQ_BXI and TTL_FRZ_BOX.
                satIndex.build(riqBxiRecords);
                recArray = satIndex.list();
                // Without boxes riqBxiRecords is empty, and the guard also keeps box tables
                // untouched when BXI_ENABLED is off.
                if (bxiEnabled && recArray.length > 0) {
                    for (n = 0; n <= recArray.length; n++) {
                        if (n < recArray.length) {
                            record = recArray[n];
                            if (n == 0) {
                                currentSatNum = record.getField("RIQ_NUM").getString();
                            }
                        }
                        if (n == recArray.length ||
                                !currentSatNum.equals(record.getField("RIQ_NUM").getString())) {
                            // Box allocations of this RGA on the RIQ are checked against BOX minus
                            // ALLOC_BOX of the matching RIQ_BXI line; FRZ_BOX 6 against 4
                            // remaining is a shortage.
                            stmt.prepare(
                                "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                                "A1.PROD_CLS_CODE, A.FRZ_BOX, B.BOX-$IIF$( B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) " +
                                "AS BOX_ACBL " +
                                "FROM ((RIQ_BXI_ALLOC A " +
                                "INNER JOIN RIQ_BXI B ON " +
                                "(A.UNIT_ID = B.UNIT_ID AND A.RIQ_NUM = B.RIQ_NUM AND " +
                                "A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                                "A.EDITION = B.EDITION AND " +
                                "A.EGN_STR = B.EGN_STR)) " +
                                "LEFT OUTER JOIN PROD_CLS A1 ON (A.PROD_CLS_ID = A1.PROD_CLS_ID)) " +
                                "WHERE A.UNIT_ID = :UNIT_ID AND " +
                                "A.RIQ_NUM = :RIQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND " +
                                "A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
                            stmt.setBigDecimal("UNIT_ID", destUnitId);
                            stmt.setBigDecimal("DOC_UNIT_ID", unitId);
                            stmt.setString("DOC_NUM", rgaNum);
                            stmt.setString("RIQ_NUM", currentSatNum);
                            stmt.setString("DOC_TYPE", "RGA");
                            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs1);
                            insufficientProdList.clear();
                            for (int j = 0; j < rs1.recordCount(); j++) {
                                fieldRecord = rs1.getRecord(j);
                                if (fieldRecord.getField("FRZ_BOX").getNumber().compareTo(
                                    fieldRecord.getField("BOX_ACBL").getNumber()) > 0) {
                                    insufficientProdList.add(fieldRecord.getField("PROD_CLS_CODE").
                                            getString());
                                }
                            }
                            if (insufficientProdList.size() > 0) {
                                StringBuffer msg = new StringBuffer(resourceBundle.
                                    getString("MSG_DEFICIENT_RIA_QUOTA"));
                                // Ten codes per line
                                for (int j = 0; j < insufficientProdList.size(); j++) {
                                    if (j % 10 == 0) {
                                        msg.append(System.getProperty("line.separator"));
                                    }
                                    else {
                                        msg.append(", ");
                                    }
                                    msg.append(insufficientProdList.get(j));
                                }
                                throw new Exception(msg.toString());
                            }
                            for (int j = 0; j < rs1.recordCount(); j++) {
                                fieldRecord = rs1.getRecord(j);
                                // Each frozen box count is added to RIQ_BXI.FRZ_BOX, null counting
                                // as 0, matched on all six key columns.
                                stmt.prepare(
                                    "UPDATE RIQ_BXI SET FRZ_BOX= $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :FRZ_BOX " +
                                    "WHERE UNIT_ID = :UNIT_ID AND " +
                                    "RIQ_NUM = :RIQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND " +
                                    "COLOR_ID = :COLOR_ID AND " +
                                    "EDITION = :EDITION AND EGN_STR = :EGN_STR");
                                stmt.setBigDecimal("UNIT_ID", destUnitId);
                                stmt.setString("RIQ_NUM", currentSatNum);
                                stmt.setBigDecimal("PROD_CLS_ID",
                                                                     fieldRecord.getField("PROD_CLS_ID").
                                                                     getNumber());
                                stmt.setBigDecimal("COLOR_ID",
                                                                     fieldRecord.getField("COLOR_ID").getNumber());
                                stmt.setString("EDITION",
                                                             fieldRecord.getField("EDITION").getString());
                                stmt.setString("EGN_STR",
                                                             fieldRecord.getField("EGN_STR").getString());
                                stmt.setBigDecimal(
                                    "FRZ_BOX", fieldRecord.getField("FRZ_BOX").getNumber());
                                stmt.executeUpdate();
                            }
                            helper.table = "RIQ_BXI";
                            foreignValue.put("UNIT_ID", destUnitId);
                            foreignValue.put("RIQ_NUM", currentSatNum);
                            helper.foreignKeyValues = foreignValue;
                            aggs[0] = new ResolveHelper.Aggregate(0,
                                    "FRZ_BOX", "TTL_FRZ_BOX");
                            helper.aggregate(aggs, "RIQ");
                        }
                        if (n < recArray.length) {
                            currentSatNum = record.getField("RIQ_NUM").getString();
                        }
                    } // for (n = 0; n <= recArray.length; n++)
                } // if (bxiEnabled && recArray.length > 0)
            }

            // The passkey waiter serves both auto-check steps below, each remembering whether a
            // passkey was already held.
            SysUserPaHome passkeyHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            /**
             *   检测成功后，如果RIA_AUTO_CHK=T, 则对发往单位的RIA单据作自动检查
             */
            if (destUnitInvoiced) {
                // The left outer join keeps the GBA row when no RIA exists; RIA_NUM and UNIT_ID
                // are then null.
                stmt.prepare("SELECT A.RIA_AUTO_CHK, B.UNIT_ID, B.RIA_NUM, B.CHECKED "
                                         + "FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) "
                                         + "WHERE A.GBA_NUM = :GBA_NUM");
                stmt.setString("GBA_NUM", gbaNum);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    boolean riaAutoChk = BoolStr.getBoolean(rs.getString("RIA_AUTO_CHK"));
                    BigDecimal ownerId = rs.getBigDecimal("UNIT_ID");
                    String riaNum = rs.getString("RIA_NUM");
                    boolean checked = BoolStr.getBoolean(rs.getString("CHECKED"));
                    rs.close();
                    // The RIA is checked automatically only when RIA_AUTO_CHK is set and it is
                    // still unchecked; the nested call runs under a granted passkey with OWNER_ID
                    // set to the RIA's unit.
                    if (riaAutoChk && !checked) {
                        boolean hasPasskey1 = passkeyHome.hasPasskey();
                        try {
                            passkeyHome.grantPasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerId);
                            RegulationIncomeApplicationHome home = WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class);
                            if (!home.check(
                                    new Object[] {ownerId, riaNum}, null, messageHolder)) {
                                // A failed RIA check is raised as RemoteException, which the catch
                                // formats like any other exception.
                                throw new RemoteException(messageHolder.value);
                            }
                        }
                        finally {
                            if (!hasPasskey1) {
                                passkeyHome.revokePasskey();
                            }
                            // OWNER_ID is set to the RGA's unit afterwards, whatever value it held
                            // before the nested call.
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                        }
                    }
                }
                else {
                    rs.close();
                }
            }

            /**
             *   检测成功后，如果RGA_AUTO_CHK=T, 则对源业务单据作自动检查
             */
            boolean autoChecked;
            boolean isChecked;
            // RGA_AUTO_CHK and CHECKED are read only now, after the allocation and RIA steps, so
            // they reflect every change made in this transaction so far.
            stmt.prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A " +
                                     "LEFT OUTER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) " +
                                     "WHERE A.GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            autoChecked = BoolStr.getBoolean(rs.getString("RGA_AUTO_CHK"));
            isChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
            rs.close();
            if (autoChecked && !isChecked) {
                // As with the RIA, a passkey held before the call is kept and one granted here is
                // revoked in finally.
                boolean hasPasskey = passkeyHome.hasPasskey();
                try {
                    passkeyHome.grantPasskey();
                    // The RGA is checked through the waiter with a null result holder; that call
                    // can itself change the GBA progress, which is why progress is read again
                    // below.
                    if (!regulationApplicationHome.check(
                            new Object[]{unitId, rgaNum}, null, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                }
                finally {
                    if (!hasPasskey) {
                        passkeyHome.revokePasskey();
                    }
                }
            }

            /**
             *   所有自动检查完成后，若 GBA PROGRESS=CN 或 CI, 且 RGA CHECKED=T
             *   （有发往单位时 RIA CHECKED 也为 T），则 GBA PROGRESS=CK, EFFECTIVE=T;
             *   否则 GBA PROGRESS=CI, EFFECTIVE=F
             */
            boolean riqChecked;
            boolean riaChecked;
            String progress;
            // Progress, RGA CHECKED and RIA CHECKED are read after both auto-checks so the
            // decision below uses their outcome.
            stmt.prepare("SELECT A.PROGRESS, B.CHECKED, C.CHECKED AS RIA_CHECKED " +
                                     "FROM ((GBA A LEFT OUTER JOIN RGA B ON " +
                                     "(A.GBA_NUM = B.GBA_NUM)) " +
                                     "LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM )) " +
                                     "WHERE A.GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            rs = stmt.executeQuery();
            rs.next();
            riqChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
            riaChecked = BoolStr.getBoolean(rs.getString("RIA_CHECKED"));
            progress = rs.getString("PROGRESS");
            rs.close();

            // Only CN or CI moves on. If a nested check already set CK, or the GBA is in another
            // state, nothing more happens here, so allocations are not released twice.
            if (progress.equals("CN") ||
                    progress.equals("CI")) {
                stmt.prepare("UPDATE GBA SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE GBA_NUM = :GBA_NUM");
                stmt.setString("GBA_NUM", gbaNum);
                // CK needs a checked RGA and, when the destination unit is invoiced, a checked
                // RIA. RGA checked and DEST_UNIT_INVD false gives CK; RGA checked, DEST_UNIT_INVD
                // true and RIA unchecked gives CI with EFFECTIVE "F".
                if (riqChecked && (!destUnitInvoiced || riaChecked)) {
                    stmt.setString("PROGRESS", "CK");
                    stmt.setString("EFFECTIVE", "T");
                    stmt.executeUpdate();
                    // Reaching CK turns the frozen quantities into allocated ones and can generate
                    // a regulation order; a failure there aborts the whole call.
                    if (!releaseAllocationsAndAutoGenerateOrder(gbaNum, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                }
                else {
                    stmt.setString("PROGRESS", "CI");
                    stmt.setString("EFFECTIVE", "F");
                    stmt.executeUpdate();
                }
            }

            stmt.close();
            return true;
        }
        catch (Exception ex) {
            // Any exception above, including a shortage message, ends here with the transaction
            // marked for rollback.
            ExceptionFormat.format(ex, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Mirror of sourceUnitUnchecked for the ROQ side. It turns released allocations back to frozen
     * when the GBA is CK and sets progress CN or CI from the ROA and RGA flags. With ROQ_BND set
     * it subtracts and deletes ROQ quantities frozen for this RGA, then unchecks an auto-checked
     * ROA and the RGA.
     */
    @Override
    public boolean destinationUnitUnchecked(Object arg, VariantHolder<String> errorHolder) {
        try {
            String gbaNum = (String) arg;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The left outer join to ROA keeps the row when no ROA exists, leaving ROA_UNIT_ID,
            // ROA_NUM and ROA_CHECKED null; the inner join to RGA requires the RGA.
            stmt.prepare("SELECT B.ROQ_BND, B.BXI_ENABLED, B.SRC_UNIT_INVD, B.PROGRESS, D.UNIT_ID, D.RGA_NUM, "
                    + "D.CHECKED, C.UNIT_ID AS ROA_UNIT_ID, C.ROA_NUM, C.CHECKED AS ROA_CHECKED "
                    + "FROM ((GBA B INNER JOIN RGA D ON (B.GBA_NUM = D.GBA_NUM)) "
                    + "LEFT OUTER JOIN ROA C ON (B.GBA_NUM = C.GBA_NUM)) "
                    + "WHERE B.GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            ResultSet rs = stmt.executeQuery();
            // With no row joining GBA and RGA, next() returns false and the first getString fails
            // into the catch.
            rs.next();

            boolean roqBound = BoolStr.getBoolean(rs.getString("ROQ_BND"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean srcUnitInvd = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
            String progress = rs.getString("PROGRESS");
            BigDecimal rgaUnitId = rs.getBigDecimal("UNIT_ID");
            String rgaNum = rs.getString("RGA_NUM");
            // These flags are captured before any change, so the progress chosen below reflects
            // the state on entry.
            final boolean rgaChecked = BoolStr.getBoolean(rs.getString("CHECKED"));
            final BigDecimal roaUnitId = rs.getBigDecimal("ROA_UNIT_ID");
            final String roaNum = rs.getString("ROA_NUM");
            final boolean roaChecked = BoolStr.getBoolean(rs.getString("ROA_CHECKED"));
            rs.close();


            if (progress.equals("CK"))
            { //销售退货单已经被检查过
                // Only a CK GBA has allocated quantities; abolishApplication moves them back to
                // frozen so the release below also covers them.
                if (!abolishApplication(gbaNum, errorHolder))
                    throw new Exception(errorHolder.value);
            }

            stmt.prepare("UPDATE GBA SET PROGRESS = :PROGRESS WHERE GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            // A checked ROA with an unchecked RGA gives CI; both unchecked give CN.
            stmt.setString("PROGRESS", !roaChecked && !rgaChecked ? "CN" : "CI");
            stmt.executeUpdate();

            if (roqBound)
            {
                // delStmt carries the updates and deletes while rsRoq is still open on stmt.
                NamedStatement delStmt = new NamedStatement(TxUnit.getConnection());
                stmt.prepare("SELECT UNIT_ID, ROQ_NUM, PROD_ID, FRZ_QTY FROM ROQ_DTL_ALLOC "
                        + "WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID "
                        + "AND DOC_NUM = :DOC_NUM AND FRZ_QTY IS NOT NULL AND FRZ_QTY > 0");
                stmt.setString("DOC_NUM", rgaNum);
                stmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                stmt.setString("DOC_TYPE", "RGA");
                ResultSet rsRoq = stmt.executeQuery();

                // Each frozen amount leaves its ROQ_DTL line, null counting as 0: FRZ_QTY 9 minus
                // 4 leaves 5.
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

                // All ROQ_DTL_ALLOC rows of this RGA are deleted afterwards, including those whose
                // frozen amount was 0 or null.
                delStmt.prepare("DELETE FROM ROQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE "
                        + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                delStmt.setString("DOC_NUM", rgaNum);
                delStmt.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                delStmt.setString("DOC_TYPE", "RGA");
                delStmt.executeUpdate();

                // With BXI_ENABLED the ROQ box allocations get the same subtract-and-delete
                // treatment, matched on the six box key columns.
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
            SysUserPaHome ph = WaiterFactory.getWaiter(SysUserPaHome.class);
            if (srcUnitInvd)
            {
                // This query uses an inner join, so a GBA without ROA yields no row and the else
                // branch only closes the cursor.
                stmt.prepare("SELECT A.ROA_AUTO_CHK, B.CHECKED FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) "
                        + "WHERE A.GBA_NUM = :GBA_NUM");
                stmt.setString("GBA_NUM", gbaNum);
                ResultSet rsRoa = stmt.executeQuery();

                if (rsRoa.next())
                {
                    boolean roaAutoChked = BoolStr.getBoolean(rsRoa.getString("ROA_AUTO_CHK"));
                    boolean roaDocChecked = BoolStr.getBoolean(rsRoa.getString("CHECKED"));
                    rsRoa.close();
                    // Only an ROA with ROA_AUTO_CHK set that is still checked is unchecked;
                    // OWNER_ID is switched to the ROA's unit for the call.
                    if (roaAutoChked && roaDocChecked)
                    {//当设置了以退货申请单自动检查选项，且退货申请单已经被检查过时
                        boolean hasPasskey = ph.hasPasskey();
                        try
                        {
                            ph.grantPasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
                            if (!WaiterFactory.getWaiter(
                                    RegulationOutgoApplicationHome.class).uncheck(
                                    new Object[]{roaUnitId, roaNum},
                                    null, errorHolder))
                                throw new Exception(errorHolder.value);
                        }
                        finally
                        {
                            if (!hasPasskey) ph.revokePasskey();
                            // OWNER_ID returns to the RGA's unit whether the nested uncheck
                            // succeeded or threw.
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rgaUnitId);
                        }
                    }
                }
                else
                    rsRoa.close();
            }
            // The RGA's auto-check flag and checked flag decide whether the RGA itself is
            // unchecked through the waiter.
            stmt.prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) "
                    + "WHERE A.GBA_NUM = :GBA_NUM");
            stmt.setString("GBA_NUM", gbaNum);
            ResultSet rsRga = stmt.executeQuery();
            rsRga.next();
            boolean checked = BoolStr.getBoolean(rsRga.getString("CHECKED"));
            boolean rgaAutoChked = BoolStr.getBoolean(rsRga.getString("RGA_AUTO_CHK"));
            rsRga.close();

            // With RGA_AUTO_CHK set and the RGA checked, the waiter's uncheck runs under a passkey
            // that is revoked afterwards unless it was held before.
            if (rgaAutoChked && checked)
            {//当设置了以销售退货单自动检查选项，且销售退货单已经被检查过时
                boolean hasPasskey = ph.hasPasskey();
                try
                {
                    ph.grantPasskey();
                    if (!WaiterFactory.getWaiter(
                            RegulationApplicationHome.class).uncheck(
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
            // A failed nested uncheck or query leaves its message here and rolls back the progress
            // and allocation changes.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Loads one regulation application by [UNIT_ID, RGA_NUM]. vh.value is an array of three record
     * sets (header, GBA_DTL lines, GBA_BXI lines): a missing array is created, a null slot skips
     * that part, and a null vh only tests existence. It returns false with MSG_DOC_DOES_NOT_EXIST
     * when nothing matches, and rethrows failures as RemoteException without marking a rollback.
     */
    @Override
    public boolean get(Object arg,
                       VariantHolder<Object> vh, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) arg)[0];
            // The number held in contractNum is the RGA_NUM in every query below.
            String contractNum = (String) ((Object[]) arg)[1];

            // A caller can pass an empty holder and receive three fresh TransientRecordSets, or
            // pass its own array to fill only selected slots.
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

            // The RGA unit (C) and the transfer unit (TC) are inner joins, so a GBA whose
            // TRAN_UNIT_ID has no SYS_UNIT row is reported as missing. Warehouse, source,
            // destination and personnel names are outer joins and can be null.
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

            // With a header record set the rows are loaded into it and success means at least one
            // row; without one, rs.next() alone decides.
            if (headerRecordSet != null)
            {
                RecordSetHelper.loadFromResultSet(rs, headerRecordSet);
                success = headerRecordSet.recordCount() > 0;
            }
            else
                success = rs.next();

            // Detail lines are only loaded after the header was found, so a missing document
            // leaves the line record sets untouched.
            if (success && detailRecordSet != null)
            {
                // The detail select goes through DocProductClassSQLExtender with the formula
                // configured for "RGA" and the product-class alias D; the WHERE clause is appended
                // after the extended text.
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
                // Box lines join SYS_UNIT on the number after '@' in EGN_STR: "ABC@105" gives
                // UNIT_ID 105, and a string without '@' gives NULL, so BXI_UNIT_CODE and
                // BXI_UNIT_NAME stay null.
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

            // The not-found message combines MSG_DOC_DOES_NOT_EXIST with the RGA caption and
            // number.
            if (!success)
                errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("RGA"),
                        contractNum);

            return success;
        }
        catch (Exception e)
        {
            // Unlike the changing methods, errors here surface as RemoteException, and the
            // transaction is not marked for rollback.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Mirror of sourceUnitChecked for the ROQ side. With SRC_UNIT_INVD and ROQ_BND set, GBA box
     * and product lines are covered from open ROQ lines of the source unit, or from ROQ-type GBA
     * allocation rows that already cover every line. Shortages raise MSG_DEFICIENT_ROA_QUOTA, and
     * covered amounts are frozen in ROQ_DTL_ALLOC and ROQ_BXI_ALLOC and added to ROQ_DTL and
     * ROQ_BXI. Then ROA and RGA are auto-checked, and the GBA moves to CK with released
     * allocations, or to CI.
     */
    public boolean destinationUnitChecked(Object eParam, VariantHolder<String> out) {
        try {
            // 取得主键对应的值
            String gba_num = (String) eParam;
            // "ROQ" is the DOC_TYPE of the GBA allocation rows consulted; rows written into the
            // ROQ allocation tables carry DOC_TYPE "RGA".
            String masterDocType = "ROQ";

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("SELECT B.ROQ_BND, B.SRC_UNIT_INVD, B.SRC_UNIT_ID, B.BXI_ENABLED, C.UNIT_ID, C.RGA_NUM FROM (GBA B INNER JOIN RGA C ON (B.GBA_NUM = C.GBA_NUM)) WHERE B.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gba_num);
            ResultSet rrs = ns.executeQuery();
            // A GBA without its RGA makes next() return false and the following getString fail
            // into the catch.
            rrs.next();
            boolean roqBound = BoolStr.getBoolean(rrs.getString("ROQ_BND"));
            boolean srcUnitInvd = BoolStr.getBoolean(rrs.getString("SRC_UNIT_INVD"));
            BigDecimal srcUnitId = rrs.getBigDecimal("SRC_UNIT_ID");
            boolean bxiEnabled = BoolStr.getBoolean(rrs.getString("BXI_ENABLED"));
            BigDecimal rgaUnitId = rrs.getBigDecimal("UNIT_ID");
            String rgaNum = rrs.getString("RGA_NUM");
            rrs.close();

            RegulationApplicationHome waiter = WaiterFactory.getWaiter(RegulationApplicationHome.class);
            // 如果ROA已经绑定ROQ，判断RGA申报数量，并消耗ROQ可用数量
            if (srcUnitInvd && roqBound) {
                RecordSet roqDtl = new RecordSet(); // 临时ROQ细分，预绑定RGA时使用
                RecordSet roqBxi = new RecordSet(); // 临时ROQ补箱，同上
                RecordSet roqDtlAlloc = new RecordSet(); // ROQ商品申报数量分配表
                RecordSet bxiAlloc = new RecordSet(); // ROQ补箱表
                // gbaDtl and gbaBxi are replaced by the record sets that get fills below; these
                // initial instances are not read.
                RecordSet gbaDtl = new RecordSet();
                RecordSet gbaBxi = new RecordSet();

                // RGA商品申报数量分配表
                ns.prepare("SELECT * FROM ROQ_DTL_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                // This RGA's current ROQ product allocations are loaded so new frozen amounts can
                // be added to matching rows.
                ns.setString("DOC_NUM", rgaNum);
                ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                ns.setString("DOC_TYPE", "RGA");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqDtlAlloc);
                if (bxiEnabled) {
                    ns.prepare("SELECT * FROM ROQ_BXI_ALLOC WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    ns.setString("DOC_NUM", rgaNum);
                    ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                    ns.setString("DOC_TYPE", "RGA");
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiAlloc);
                }
                VariantHolder vh = new VariantHolder();
                // The header slot is null, so get only tests existence and fills the product and
                // box line slots.
                vh.value = new TransientRecordSet[] { null, new TransientRecordSet(),
                        new TransientRecordSet() };
                boolean res = waiter.get(new Object[] { rgaUnitId, rgaNum }, vh, out);
                if (!res) {
                    throw new Exception(out.value);
                } else {
                    gbaDtl = ((RecordSet[]) vh.value)[1];
                    gbaBxi = ((RecordSet[]) vh.value)[2];
                }

                // 绑定ROQ并自动分配
                boolean quotaChanged = false;
                // ROQ numbers consumed by a fresh box allocation are recorded here; reused
                // allocations are not.
                ArrayList<String> rgaDtlRoqNum = new ArrayList<String>(); // 所对应ROQ数组
                ArrayList<String> deficientProds = new ArrayList<String>(); // 不足商品
                // quotaChanged ends true when the ROQ-type GBA_BXI_ALLOC rows already match every
                // box line; then they are reused as candidates, otherwise they are deleted and
                // open ROQ_BXI lines are used.
                if (bxiEnabled) {
                    // 判断是否已经完整分配过，是则沿用已有分配
                    ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_BXI A LEFT OUTER JOIN (SELECT GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE, SUM(BOX) AS ALLOC_BOX FROM GBA_BXI_ALLOC GROUP BY GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE) B ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR) WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE HAVING SUM(A.BOX) <> SUM($IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX))");
                    // No row from this totals query means the box totals of the lines equal the
                    // allocated totals of type ROQ.
                    ns.setString("GBA_NUM", gba_num);
                    ns.setString("DOC_TYPE", masterDocType);
                    ResultSet etc = ns.executeQuery();
                    if (!etc.next() || etc.getBigDecimal("CNT").intValue() <= 0) {
                        // Equal totals are not enough: every GBA_BXI line must also have at least
                        // one allocation row of the type, so zero lines without one sets
                        // quotaChanged.
                        ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_BXI A  WHERE A.GBA_NUM = :GBA_NUM AND NOT EXISTS(SELECT 1 FROM GBA_BXI_ALLOC K WHERE A.GBA_NUM = K.GBA_NUM AND A.PROD_CLS_ID = K.PROD_CLS_ID AND A.COLOR_ID = K.COLOR_ID AND A.EDITION = K.EDITION AND A.EGN_STR = K.EGN_STR AND K.DOC_TYPE = :DOC_TYPE)");
                        ns.setString("GBA_NUM", gba_num);
                        ns.setString("DOC_TYPE", masterDocType);
                        ResultSet etc2 = ns.executeQuery();
                        if (!etc2.next() || etc2.getBigDecimal("CNT").intValue() <= 0) {
                            quotaChanged = true;
                        }
                    }
                    if (quotaChanged) {
                        // Reused allocations become candidates with DOC_UNIT_ID and DOC_NUM
                        // renamed UNIT_ID and ROQ_NUM and their BOX as BOX_ACBL.
                        ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.DOC_TYPE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS ROQ_NUM, A.BOX AS BOX_ACBL FROM GBA_BXI_ALLOC A LEFT OUTER JOIN PROD_CLS B1 ON (A.PROD_CLS_ID = B1.PROD_CLS_ID) WHERE A.GBA_NUM = :GBA_NUM AND A.DOC_TYPE = :DOC_TYPE ");
                        ns.setString("GBA_NUM", gba_num);
                        ns.setString("DOC_TYPE", masterDocType);
                    } else {
                        // 清除以前的绑定，并进行自动分配
                        ns.prepare("DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM AND DOC_TYPE = :DOC_TYPE");
                        ns.setString("GBA_NUM", gba_num);
                        ns.setString("DOC_TYPE", masterDocType);
                        ns.executeUpdate();
                        // 加载ROQ_BXI可用数量
                        ns.prepare("SELECT A.UNIT_ID, A.ROQ_NUM, B.BOX - $IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL, B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY FROM (((ROQ A INNER JOIN ROQ_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) LEFT OUTER JOIN SAT B2 ON (B.SAT_ID = B2.SAT_ID))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED= :CANCELLED AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) ");
                        // Fresh candidates come from ROQ_BXI lines of the source unit whose ROQ is
                        // effective, not suspended, not cancelled and within its date window; BOX
                        // minus ALLOC_BOX is what remains.
                        ns.setBigDecimal("UNIT_ID", srcUnitId);
                        ns.setString("EFFECTIVE", "T");
                        ns.setString("SUSPENDED", "F");
                        ns.setString("CANCELLED", "F");
                    }
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqBxi);

                    // Candidates are indexed by the four box key columns so each GBA box line gets
                    // its matching ROQ lines.
                    Index binIndex = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID",
                            "EDITION", "EGN_STR" });
                    binIndex.build(roqBxi);
                    // 开始生成
                    for (int i = 0; i < gbaBxi.recordCount(); i++) {
                        Record r = gbaBxi.getRecord(i);
                        BigDecimal qty_acbl = BigDecimal.ZERO;
                        BigDecimal qty_need = r.getField("BOX").getNumber();
                        // A null list means no candidate at all, recorded as a shortage in the
                        // else branch.
                        Record[] rs2 = binIndex.list(new Object[] {
                                r.getField("PROD_CLS_ID").getNumber(),
                                r.getField("COLOR_ID").getNumber(),
                                r.getField("EDITION").getString(),
                                r.getField("EGN_STR").getString() });
                        if (rs2 != null) {
                            for (Record r2 : rs2) {
                                // This branch deletes surplus candidates: while no shortage has
                                // been seen and the need is already covered, the rest are removed
                                // from roqBxi. Need 5 with candidates 5 and 3: the first makes
                                // qty_acbl 5, the second is deleted.
                                if (deficientProds.size() <= 0
                                        && qty_need.compareTo(qty_acbl) <= 0) {
                                    roqBxi.delete(roqBxi.locate(0, new String[] {
                                            "UNIT_ID",
                                            "ROQ_NUM",
                                            "PROD_CLS_ID",
                                            "COLOR_ID",
                                            "EDITION",
                                            "EGN_STR" },
                                            new Object[] { r2.getField("UNIT_ID").getNumber(),
                                                    r2.getField("ROQ_NUM").getString(),
                                                    r2.getField("PROD_CLS_ID").getNumber(),
                                                    r2.getField("COLOR_ID").getNumber(),
                                                    r2.getField("EDITION").getString(),
                                                    r2.getField("EGN_STR").getString() }, 0));
                                } else {
                                    // Otherwise the candidate counts; overshoot trims it: need 5
                                    // from 3 and 4 makes 7, so the second becomes 5 - (7 - 4) = 2.
                                    qty_acbl = qty_acbl.add(r2.getField("BOX_ACBL").getNumber());
                                    if (deficientProds.size() <= 0
                                            && qty_need.compareTo(qty_acbl) < 0) {
                                        r2.getField("BOX_ACBL").setNumber(
                                                qty_need.subtract(qty_acbl.subtract(
                                                        r2.getField("BOX_ACBL").getNumber())));
                                        r2.post();
                                    }
                                    // Each ROQ number consumed during a fresh allocation is
                                    // recorded once.
                                    if (!quotaChanged
                                            && !rgaDtlRoqNum.contains(r2.getField("ROQ_NUM")
                                                    .getString())) {
                                        rgaDtlRoqNum.add(r2.getField("ROQ_NUM")
                                                .getString());
                                    }
                                }
                            }
                            // A line still below its BOX count after all candidates adds its
                            // PROD_CLS_CODE to the shortage list.
                            if (qty_acbl.compareTo(r.getField("BOX").getNumber()) < 0) {
                                deficientProds
                                        .add(r.getField("PROD_CLS_CODE").getString());
                            }
                        } else {
                            deficientProds.add(r.getField("PROD_CLS_CODE").getString());
                        }
                    }
                    // Shortage codes follow the bundle message ten per line, separated by ", ".
                    if (deficientProds.size() > 0) {
                        StringBuffer sb = new StringBuffer(resourceBundle
                                .getString("MSG_DEFICIENT_ROA_QUOTA"));
                        for (int i = 0; i < deficientProds.size(); i++) {
                            if ((i % 10) == 0) {
                                sb.append(System.getProperty("line.separator"));
                            } else {
                                sb.append(", ");
                            }
                            sb.append(deficientProds.get(i));
                        }
                        throw new Exception(sb.toString());
                    }
                    // 消耗分配的ROA申报数量
                    for (int i = 0; i < roqBxi.recordCount(); i++) {
                        // Each surviving box candidate is frozen: a matching allocation row gets
                        // BOX_ACBL added to FRZ_BOX, otherwise a row with DOC_TYPE "RGA", this
                        // RGA's key, FRZ_BOX = BOX_ACBL and ALLOC_BOX 0 is appended.
                        Record r = roqBxi.getRecord(i);
                        int k = bxiAlloc.locate(
                                0,
                                new String[] { "UNIT_ID", "ROQ_NUM", "PROD_CLS_ID",
                                        "COLOR_ID", "EDITION", "EGN_STR" },
                                new Object[] { r.getField("UNIT_ID").getNumber(),
                                        r.getField("ROQ_NUM").getString(),
                                        r.getField("PROD_CLS_ID").getNumber(),
                                        r.getField("COLOR_ID").getNumber(),
                                        r.getField("EDITION").getString(),
                                        r.getField("EGN_STR").getString() }, 0);
                        if (k >= 0) {
                            bxiAlloc.getRecord(k).getField("FRZ_BOX")
                                    .setNumber(
                                            bxiAlloc.getRecord(k).getField("FRZ_BOX")
                                                    .getNumber()
                                                    .add(r.getField("BOX_ACBL")
                                                            .getNumber()));
                        } else {
                            Record t = bxiAlloc.append();
                            t.copyFrom(r, null);
                            t.getField("DOC_TYPE").setString("RGA");
                            t.getField("DOC_UNIT_ID").setNumber(rgaUnitId);
                            t.getField("DOC_NUM").setString(rgaNum);
                            t.getField("FRZ_BOX").setNumber(
                                    r.getField("BOX_ACBL").getNumber());
                            t.getField("ALLOC_BOX")
                                    .setNumber(BigDecimal.ZERO);
                            t.post();
                        }
                    }
                }
                // 如果按商品分配也需要进行分配，数量来自于rgaDtl
                // 如果启用了箱规，商品分配数只需直接从bxi分配到的数量计算出来，不需要再进行一次自动绑定
                if (bxiEnabled && !quotaChanged) {
                    // 取得空的ROQ商品结构
                    ns.prepare("SELECT A.UNIT_ID, A.ROQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY AS QTY_ACBL FROM ((ROQ A INNER JOIN ROQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) \tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) WHERE 1 = 2");
                    // WHERE 1 = 2 gives roqDtl its columns without any rows, ready for the
                    // expanded product quantities.
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqDtl);
                    // 按箱规展开为商品数量
                    ns.prepare("SELECT A.PROD_ID, B.QTY * :BOX AS QTY_ACBL FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
                    // egnDtl receives, for each box candidate, the products of that class, colour
                    // and edition with EGN_TBL_DTL quantity times boxes: 3 boxes at 8 per box give
                    // 24.
                    RecordSet egnDtl = new RecordSet();
                    for (int i = 0; i < roqBxi.recordCount(); i++) {
                        Record r = roqBxi.getRecord(i);
                        ns.setBigDecimal("PROD_CLS_ID", r.getField("PROD_CLS_ID").getNumber());
                        ns.setBigDecimal("COLOR_ID", r.getField("COLOR_ID").getNumber());
                        ns.setString("EDITION", r.getField("EDITION").getString());
                        ns.setString("EGN_STR", r.getField("EGN_STR").getString());
                        ns.setBigDecimal("BOX", r.getField("BOX_ACBL").getNumber());
                        RecordSetHelper.loadFromResultSet(ns.executeQuery(), egnDtl);
                        for (int j = 0; j < egnDtl.recordCount(); j++) {
                            // Expanded quantities are summed per ROQ number and product; a new row
                            // takes UNIT_ID and ROQ_NUM from the box candidate through copyFrom.
                            int k = roqDtl.locate(0, new String[] { "ROQ_NUM", "PROD_ID" },
                                    new Object[] { r.getField("ROQ_NUM").getString(),
                                            egnDtl.getRecord(j).getField("PROD_ID").getNumber() }, 0);
                            if (k >= 0) {
                                Record t = roqDtl.getRecord(k);
                                BigDecimal qty = t.getField("QTY_ACBL").getNumber()
                                        .add(egnDtl.getRecord(j).getField("QTY_ACBL").getNumber());
                                t.getField("QTY_ACBL").setNumber(qty);
                            } else {
                                Record t = roqDtl.append();
                                t.copyFrom(r, null);
                                t.getField("PROD_ID").setNumber(
                                        egnDtl.getRecord(j).getField("PROD_ID").getNumber());
                                t.getField("QTY_ACBL").setNumber(
                                        egnDtl.getRecord(j).getField("QTY_ACBL").getNumber());
                            }
                        }
                    }
                } else {
                    // Without a fresh box allocation, product lines go through the same readiness
                    // test on GBA_DTL and GBA_DTL_ALLOC of type ROQ, keyed by PROD_ID.
                    ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A LEFT OUTER JOIN (SELECT GBA_NUM, PROD_ID, DOC_TYPE, SUM(QTY) AS ALLOC_QTY FROM GBA_DTL_ALLOC GROUP BY GBA_NUM, PROD_ID, DOC_TYPE) B ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_ID = B.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE HAVING SUM(A.QTY) <> SUM($IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY))");
                    ns.setString("GBA_NUM", gba_num);
                    ns.setString("DOC_TYPE", masterDocType);
                    ResultSet etc = ns.executeQuery();
                    if (!etc.next() || etc.getBigDecimal("CNT").intValue() <= 0) {
                        ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A  WHERE A.GBA_NUM = :GBA_NUM AND NOT EXISTS(SELECT 1 FROM GBA_DTL_ALLOC K WHERE A.GBA_NUM = K.GBA_NUM AND A.PROD_ID = K.PROD_ID AND K.DOC_TYPE = :DOC_TYPE)");
                        ns.setString("GBA_NUM", gba_num);
                        ns.setString("DOC_TYPE", masterDocType);
                        ResultSet etc2 = ns.executeQuery();
                        if (!etc2.next() || etc2.getBigDecimal("CNT").intValue() <= 0) {
                            quotaChanged = true;
                        }
                    }
                    if (quotaChanged) {
                        // Complete allocations are reused as candidates ordered by PROD_ID.
                        ns.prepare("SELECT A.PROD_ID, B1.PROD_CODE, A.DOC_UNIT_ID AS UNIT_ID, A.DOC_NUM AS ROQ_NUM, A.QTY AS QTY_ACBL FROM GBA_DTL_ALLOC A LEFT OUTER JOIN PRODUCT B1 ON (A.PROD_ID = B1.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND A.DOC_TYPE = :DOC_TYPE  ORDER BY A.PROD_ID");
                        ns.setString("GBA_NUM", gba_num);
                        ns.setString("DOC_TYPE", masterDocType);
                    } else {
                        // 清除以前的绑定，并进行自动分配
                        ns.prepare("DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM AND DOC_TYPE = :DOC_TYPE");
                        // Otherwise the ROQ-type product allocations are deleted and candidates
                        // come from open ROQ_DTL lines of the source unit, QTY minus ALLOC_QTY as
                        // QTY_ACBL.
                        ns.setString("GBA_NUM", gba_num);
                        ns.setString("DOC_TYPE", masterDocType);
                        ns.executeUpdate();
                        // 加载ROQ_DTL可用数量
                        ns.prepare("SELECT A.UNIT_ID, A.ROQ_NUM, B.PROD_ID, B1.PROD_CODE, B.QTY - $IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL FROM ((ROQ A INNER JOIN ROQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM)) "
                                + "\tLEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.EFFECTIVE = :EFFECTIVE AND A.SUSPENDED = :SUSPENDED AND A.CANCELLED= :CANCELLED AND (A.EFF_DATE IS NULL OR $NOW$ >= A.EFF_DATE) AND (A.EXPD_DATE IS NULL OR $NOW$ <= A.EXPD_DATE) ORDER BY B.PROD_ID");
                        ns.setBigDecimal("UNIT_ID", srcUnitId);
                        ns.setString("EFFECTIVE", "T");
                        ns.setString("SUSPENDED", "F");
                        ns.setString("CANCELLED", "F");
                    }
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqDtl);
                }

                // roqDtl now holds either expanded box quantities or ROQ_DTL candidates, indexed
                // by PROD_ID for the product allocation.
                Index prodIndex2 = new Index(new String[] { "PROD_ID" });
                prodIndex2.build(roqDtl);

                // 开始分配商品数量
                deficientProds.clear();
                // Box shortages would have thrown already, so the cleared list now collects
                // product codes.
                for (int i = 0; i < gbaDtl.recordCount(); i++) {
                    Record r = gbaDtl.getRecord(i);
                    BigDecimal qty_acbl = BigDecimal.ZERO;
                    BigDecimal qty_need = r.getField("QTY").getNumber();
                    if (prodIndex2.list(r.getField("PROD_ID").getNumber()) != null) {
                        for (Record r2 : prodIndex2
                                .list(r.getField("PROD_ID").getNumber())) {
                            // 需求已满足时，删除多余的ROQ明细
                            if (deficientProds.size() <= 0
                                    && qty_need.compareTo(qty_acbl) <= 0) {
                                roqDtl.delete(roqDtl.locate(0, new String[] { "UNIT_ID",
                                        "ROQ_NUM", "PROD_ID" },
                                        new Object[] { r2.getField("UNIT_ID").getNumber(),
                                                r2.getField("ROQ_NUM").getString(),
                                                r2.getField("PROD_ID").getNumber() }, 0));
                            } else {
                                // Candidates count until QTY is met: need 12 from 7 and 9 gives
                                // 16, and the second is trimmed to 12 - (16 - 9) = 5.
                                qty_acbl = qty_acbl.add(r2.getField("QTY_ACBL")
                                        .getNumber());
                                if (deficientProds.size() <= 0
                                        && qty_need.compareTo(qty_acbl) < 0) {
                                    r2.getField("QTY_ACBL").setNumber(
                                            qty_need.subtract(qty_acbl.subtract(r2.getField(
                                                    "QTY_ACBL").getNumber())));
                                    r2.post();
                                }

                            }
                        }
                        // A product whose candidates total less than QTY, e.g. 12 needed and 7
                        // available, is reported by PROD_CODE.
                        if (qty_acbl.compareTo(qty_need) < 0) {
                            deficientProds
                                    .add(r.getField("PROD_CODE").getString());
                        }
                    } else {
                        deficientProds.add(r.getField("PROD_CODE").getString());
                    }

                }
                // Product shortages produce the same ten-per-line MSG_DEFICIENT_ROA_QUOTA message.
                if (deficientProds.size() > 0) {
                    StringBuffer sb = new StringBuffer(resourceBundle
                            .getString("MSG_DEFICIENT_ROA_QUOTA"));
                    for (int i = 0; i < deficientProds.size(); i++) {
                        if ((i % 10) == 0) {
                            sb.append(System.getProperty("line.separator"));
                        } else {
                            sb.append(", ");
                        }
                        sb.append(deficientProds.get(i));
                    }
                    throw new Exception(sb.toString());
                }
                for (int i = 0; i < roqDtl.recordCount(); i++) {
                    // 消耗分配的ROA申报数量
                    Record r = roqDtl.getRecord(i);
                    // Each surviving product candidate adds its QTY_ACBL to a matching
                    // ROQ_DTL_ALLOC row's FRZ_QTY, or becomes a new row with ALLOC_QTY 0.
                    int k = roqDtlAlloc.locate(0, new String[] { "UNIT_ID", "ROQ_NUM",
                            "PROD_ID" },
                            new Object[] { r.getField("UNIT_ID").getNumber(),
                                    r.getField("ROQ_NUM").getString(),
                                    r.getField("PROD_ID").getNumber() }, 0);
                    if (k >= 0) {
                        roqDtlAlloc.getRecord(k).getField("FRZ_QTY")
                                .setNumber(
                                        roqDtlAlloc.getRecord(k).getField("FRZ_QTY")
                                                .getNumber()
                                                .add(r.getField("QTY_ACBL").getNumber()));
                    } else {
                        Record t = roqDtlAlloc.append();
                        t.getField("DOC_TYPE").setString("RGA");
                        t.getField("DOC_UNIT_ID").setNumber(rgaUnitId);
                        t.getField("DOC_NUM").setString(rgaNum);
                        t.getField("PROD_ID").setNumber(
                                r.getField("PROD_ID").getNumber());
                        t.getField("FRZ_QTY").setNumber(
                                r.getField("QTY_ACBL").getNumber());
                        t.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
                        t.getField("UNIT_ID").setNumber(
                                r.getField("UNIT_ID").getNumber());
                        t.getField("ROQ_NUM").setString(
                                r.getField("ROQ_NUM").getString());
                        t.post();
                    }
                }
                // The product delta is saved into ROQ_DTL_ALLOC, and the box delta into
                // ROQ_BXI_ALLOC only when boxes are enabled.
                DeltaRecordSet[] drs = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet() };
                RecordSetHelper.saveToDeltaRecordSet(roqDtlAlloc, drs[0]);
                ResolveHelper roqDs = new ResolveHelper();
                roqDs.option = 1;
                roqDs.db = TxUnit.getConnection();
                roqDs.table = "ROQ_DTL_ALLOC";
                roqDs.save(drs[0]);

                if (bxiEnabled) {
                    RecordSetHelper.saveToDeltaRecordSet(bxiAlloc, drs[1]);
                    roqDs.table = "ROQ_BXI_ALLOC";
                    roqDs.save(drs[1]);
                }

                // 回写ROQ
                HashMap k = new HashMap();
                // A one-element aggregate array is reused for each header refresh, replaced before
                // every call.
                ResolveHelper.Aggregate[] agg = new ResolveHelper.Aggregate[] { null };
                String currRoqNum = "";
                Record roqNumKey = null;
                RecordSet rs2 = null;

                // Product candidates are grouped by ROQ_NUM; the loop relies on list() returning
                // records of the same number together.
                Index iTemp = new Index(new String[] { "ROQ_NUM" });
                iTemp.build(roqDtl);
                Record[] recs = iTemp.list();
                RecordSet roqAlloc = new RecordSet();
                if (recs.length > 0) {
                    // The extra final step flushes the last group: numbers X, Y, Y flush X at the
                    // second step and Y when i reaches the length.
                    for (int i = 0; i <= recs.length; i++) {
                        if (i < recs.length) {
                            roqNumKey = recs[i];
                            if (i == 0) {
                                currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
                            }
                        }
                        if ((i == recs.length)
                                || (!currRoqNum.equals(roqNumKey.getField("ROQ_NUM")
                                        .getString()))) {
                            // For the finished ROQ, every allocation of this RGA is checked
                            // against QTY minus ALLOC_QTY of its ROQ_DTL line; FRZ_QTY 8 against 6
                            // remaining fails the whole call, and the rollback undoes the saved
                            // rows.
                            ns.prepare("SELECT A.PROD_ID, A1.PROD_CODE, A.FRZ_QTY, B.QTY -$IIF$( B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY) AS QTY_ACBL FROM ((ROQ_DTL_ALLOC A INNER JOIN ROQ_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM AND A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PRODUCT A1 ON (A.PROD_ID = A1.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROQ_NUM = :ROQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
                            ns.setBigDecimal("UNIT_ID", srcUnitId);
                            ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                            ns.setString("DOC_NUM", rgaNum);
                            ns.setString("ROQ_NUM", currRoqNum);
                            ns.setString("DOC_TYPE", "RGA");
                            RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqAlloc);
                            deficientProds.clear();
                            for (int j = 0; j < roqAlloc.recordCount(); j++) {
                                Record tempRec = roqAlloc.getRecord(j);
                                if (tempRec.getField("FRZ_QTY").getNumber()
                                        .compareTo(tempRec.getField("QTY_ACBL").getNumber()) > 0) {
                                    deficientProds.add(tempRec.getField("PROD_CODE").getString());
                                }
                            }
                            if (deficientProds.size() > 0) {
                                StringBuffer sb = new StringBuffer(resourceBundle
                                        .getString("MSG_DEFICIENT_ROA_QUOTA"));
                                for (int j = 0; j < deficientProds.size(); j++) {
                                    if ((j % 10) == 0) {
                                        sb.append(System.getProperty("line.separator"));
                                    } else {
                                        sb.append(", ");
                                    }
                                    sb.append(deficientProds.get(j));
                                }
                                throw new Exception(sb.toString());
                            }
                            for (int j = 0; j < roqAlloc.recordCount(); j++) {
                                Record tempRec = roqAlloc.getRecord(j);
                                // Frozen amounts are added to ROQ_DTL.FRZ_QTY, null counting as 0,
                                // one update per allocation row.
                                ns.prepare("UPDATE ROQ_DTL SET FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) + :FRZ_QTY WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_ID = :PROD_ID");
                                ns.setBigDecimal("UNIT_ID", srcUnitId);
                                ns.setString("ROQ_NUM", currRoqNum);
                                ns.setBigDecimal("PROD_ID", tempRec.getField("PROD_ID").getNumber());
                                ns.setBigDecimal("FRZ_QTY", tempRec.getField("FRZ_QTY").getNumber());
                                ns.executeUpdate();
                            }
                            // The ROQ header's TTL_FRZ_QTY is refreshed for this ROQ, keyed by the
                            // source unit and ROQ number.
                            roqDs.table = "ROQ_DTL";
                            k.put("UNIT_ID", srcUnitId);
                            k.put("ROQ_NUM", currRoqNum);
                            roqDs.foreignKeyValues = k;
                            agg[0] = new ResolveHelper.Aggregate(
                                    0,
                                    "FRZ_QTY",
                                    "TTL_FRZ_QTY");
                            roqDs.aggregate(agg, "ROQ");
                        }
                        if (i < recs.length) {
                            currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
                        }
                    }
                }
                // 回写ROQ_BXI补箱表
                iTemp.build(roqBxi);
                // The same index rebuilt over the box candidates drives the box pass: check
                // against BOX minus ALLOC_BOX, add FRZ_BOX, refresh TTL_FRZ_BOX.
                recs = iTemp.list();
                if (bxiEnabled && recs.length > 0) {
                    for (int i = 0; i <= recs.length; i++) {
                        if (i < recs.length) {
                            roqNumKey = recs[i];
                            if (i == 0) {
                                currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
                            }
                        }
                        if ((i == recs.length)
                                || (!currRoqNum.equals(roqNumKey.getField("ROQ_NUM")
                                        .getString()))) {
                            // FRZ_BOX 5 against a ROQ_BXI line with 3 boxes left is a shortage
                            // reported by PROD_CLS_CODE.
                            ns.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A1.PROD_CLS_CODE, A.FRZ_BOX, B.BOX-$IIF$( B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX) AS BOX_ACBL FROM ((ROQ_BXI_ALLOC A INNER JOIN ROQ_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.ROQ_NUM = B.ROQ_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) LEFT OUTER JOIN PROD_CLS A1 ON (A.PROD_CLS_ID = A1.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.ROQ_NUM = :ROQ_NUM AND A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM");
                            ns.setBigDecimal("UNIT_ID", srcUnitId);
                            ns.setBigDecimal("DOC_UNIT_ID", rgaUnitId);
                            ns.setString("DOC_NUM", rgaNum);
                            ns.setString("ROQ_NUM", currRoqNum);
                            ns.setString("DOC_TYPE", "RGA");
                            RecordSetHelper.loadFromResultSet(ns.executeQuery(), roqAlloc);
                            deficientProds.clear();
                            for (int j = 0; j < roqAlloc.recordCount(); j++) {
                                Record tempRec = roqAlloc.getRecord(j);
                                if (tempRec.getField("FRZ_BOX").getNumber()
                                        .compareTo(tempRec.getField("BOX_ACBL").getNumber()) > 0) {
                                    deficientProds.add(tempRec.getField("PROD_CLS_CODE")
                                            .getString());
                                }
                            }
                            if (deficientProds.size() > 0) {
                                StringBuffer sb = new StringBuffer(resourceBundle
                                        .getString("MSG_DEFICIENT_ROA_QUOTA"));
                                for (int j = 0; j < deficientProds.size(); j++) {
                                    if ((j % 10) == 0) {
                                        sb.append(System.getProperty("line.separator"));
                                    } else {
                                        sb.append(", ");
                                    }
                                    sb.append(deficientProds.get(j));
                                }
                                throw new Exception(sb.toString());
                            }
                            for (int j = 0; j < roqAlloc.recordCount(); j++) {
                                Record tempRec = roqAlloc.getRecord(j);
                                ns.prepare("UPDATE ROQ_BXI SET FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) + :FRZ_BOX WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

                                ns.setBigDecimal("UNIT_ID", srcUnitId);
                                ns.setString("ROQ_NUM", currRoqNum);
                                ns.setBigDecimal("PROD_CLS_ID", tempRec.getField("PROD_CLS_ID").getNumber());
                                ns.setBigDecimal("COLOR_ID", tempRec.getField("COLOR_ID").getNumber());
                                ns.setString("EDITION", tempRec.getField("EDITION").getString());
                                ns.setString("EGN_STR", tempRec.getField("EGN_STR").getString());
                                ns.setBigDecimal("FRZ_BOX", tempRec.getField("FRZ_BOX").getNumber());
                                ns.executeUpdate();
                            }
                            roqDs.table = "ROQ_BXI";
                            k.put("UNIT_ID", srcUnitId);
                            k.put("ROQ_NUM", currRoqNum);
                            roqDs.foreignKeyValues = k;
                            agg[0] = new ResolveHelper.Aggregate(
                                    0,
                                    "FRZ_BOX",
                                    "TTL_FRZ_BOX");
                            roqDs.aggregate(agg, "ROQ");
                        }
                        if (i < recs.length) {
                            currRoqNum = roqNumKey.getField("ROQ_NUM").getString();
                        }
                    }
                }

            }

            // Passkey handling for the auto-checks below follows the same pattern: remember,
            // grant, revoke in finally only if granted here.
            SysUserPaHome shome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // 如果启用ROA自动审核且ROA未审核，则自动审核ROA
            if (srcUnitInvd) {
                // The inner join means a GBA without ROA yields no row, and nothing is checked.
                ns.prepare("SELECT A.ROA_AUTO_CHK, B.UNIT_ID, B.ROA_NUM, B.CHECKED FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gba_num);
                ResultSet roas = ns.executeQuery();
                if (roas.next()) {
                    boolean roaAutoChk = BoolStr.getBoolean(roas.getString("ROA_AUTO_CHK"));
                    BigDecimal roaUnitId = roas.getBigDecimal("UNIT_ID");
                    String roaNum = roas.getString("ROA_NUM");
                    boolean roaChecked = BoolStr.getBoolean(roas.getString("CHECKED"));
                    roas.close();
                    // An ROA is checked only when ROA_AUTO_CHK is set and it is not yet checked,
                    // with OWNER_ID switched to the ROA's unit.
                    if (roaAutoChk && !roaChecked) {
                        // 尝试进行check，需要进行权限判断
                        boolean hasPasskey = shome.hasPasskey();
                        try {
                            shome.grantPasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                                    roaUnitId); // 针对ROA的特殊处理
                            RegulationOutgoApplicationHome roaHome = WaiterFactory
                                    .getWaiter(RegulationOutgoApplicationHome.class);

                            if (!roaHome.check(new Object[] { roaUnitId, roaNum }, null,
                                    out)) {
                                // A failed ROA check is raised as RemoteException and formatted by
                                // the catch like any other error.
                                throw new RemoteException(out.value);
                            }
                        } finally {
                            if (!hasPasskey) {
                                shome.revokePasskey();
                            }
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", rgaUnitId); // 针对ROA的特殊处理
                        }
                    }
                } else {
                    roas.close();
                }
            }
            // 判断RGA是否自动check，如果自动check则进行审批
            ns.prepare("SELECT A.RGA_AUTO_CHK, B.CHECKED FROM GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gba_num);
            // RGA flags are read after the ROA step, so they reflect changes it made in this
            // transaction.
            rrs = ns.executeQuery();
            rrs.next();
            boolean rgaAutoChk = BoolStr.getBoolean(rrs.getString("RGA_AUTO_CHK"));
            boolean rgaChecked = BoolStr.getBoolean(rrs.getString("CHECKED"));
            rrs.close();
            // The RGA is checked through the waiter with a null result holder; that call may move
            // the GBA progress itself, which the re-read below takes into account.
            if (rgaAutoChk && !rgaChecked) {
                // 尝试进行check，需要进行权限判断
                boolean hasPasskey = shome.hasPasskey();
                try {
                    shome.grantPasskey();
                    if (!waiter.check(new Object[] { rgaUnitId, rgaNum }, null,
                            out)) {
                        throw new Exception(out.value);
                    }
                } finally {
                    if (!hasPasskey) {
                        shome.revokePasskey();
                    }
                }
            }

            // Progress, RGA CHECKED and ROA CHECKED are read after both auto-checks.
            ns.prepare("SELECT A.PROGRESS, B.CHECKED, C.CHECKED AS ROA_CHECKED FROM ((GBA A INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN ROA C ON (A.GBA_NUM = C.GBA_NUM )) WHERE A.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gba_num);
            rrs = ns.executeQuery();
            rrs.next();
            String l_progress = rrs.getString("PROGRESS");
            boolean l_rga_checked = BoolStr.getBoolean(rrs.getString("CHECKED"));
            boolean l_roa_checked = BoolStr.getBoolean(rrs.getString("ROA_CHECKED"));
            rrs.close();
            // Only CN or CI moves on; a GBA already set to CK by a nested check is left as it is,
            // so allocations are not released twice.
            if (l_progress.equals("CN") || l_progress.equals("CI")) {
                ns.prepare("UPDATE GBA SET PROGRESS = :PROGRESS, EFFECTIVE= :EFFECTIVE WHERE GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gba_num);
                // CK needs a checked RGA and, when the source unit is invoiced, a checked ROA.
                // Checked RGA with SRC_UNIT_INVD false gives CK; an unchecked ROA with
                // SRC_UNIT_INVD true gives CI with EFFECTIVE "F".
                if (l_rga_checked && (!srcUnitInvd || l_roa_checked)) {
                    ns.setString("PROGRESS", "CK");
                    ns.setString("EFFECTIVE", "T");
                    ns.executeUpdate();
                    // Reaching CK turns the frozen amounts into allocated ones and may generate a
                    // regulation order; failure aborts the call.
                    if (!releaseAllocationsAndAutoGenerateOrder(gba_num, out)) {
                        throw new Exception(out.value);
                    }
                } else {
                    ns.setString("PROGRESS", "CI");
                    ns.setString("EFFECTIVE", "F");
                    ns.executeUpdate();
                }
            }

            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, out);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Header select of an RGA with its GBA and resolved unit, warehouse and personnel names,
     * without a WHERE clause; it lists the same columns as the header query in get.
     */
    private final static String applicationQuery =
        "SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
        "A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, " +
        "A.TRAN_UNIT_ID, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, "+
        "A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME," +
        "A.RGA_AUTO_GEN, A.RGA_GEN, " + 
        " A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, " +
        "A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, "+
        "A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
        "A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, " +
        "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
        "A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, " +
        "A.RIA_AUTO_CHK, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, " +
        "A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, " +
        "A.OP_TIME, A.EFFECTIVE, A.PROGRESS, B.SUSPENDED, A.CANCELLED, " +
        "A.REMARKS, B.RGA_NUM, B.RGA_TYPE, B.CHECKED, " +
        "B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, " +
        "B.CHK_TIME " +
        "FROM ((((((((((((((((GBA A " +
        "INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) " +
        "INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
        "INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND A.TRAN_UNIT_ID = D.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) "+
        "LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND A.TRAN_UNIT_ID = F1.OWNER_ID))"+
        "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) "+
        "LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND A.TRAN_UNIT_ID = II.OWNER_ID))"+
        "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID))  " +
        "LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND B.UNIT_ID = T.OWNER_ID))" +
        "LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) ";

    /**
     * Select of GBA_DTL lines with product, class, colour, edition and specification columns,
     * without a WHERE clause, matching the detail query in get.
     */
    private final static String productDetailQuery =
        "SELECT B.PROD_ID, C.PROD_CODE, D.PROD_CLS_ID, " +
        "D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, " +
        "D.SPEC_GRP_ID, C.SPEC_ID, " +
        "B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS " +
        "FROM (((RGA A " +
        "INNER JOIN GBA_DTL B ON(A.GBA_NUM = B.GBA_NUM)) " +
        "LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "+
        "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  ";

    /**
     * Select of GBA_BXI lines with class, SAT and the unit named after '@' in EGN_STR, without a
     * WHERE clause, matching the box query in get.
     */
    private final static String boxDetailQuery =
        "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, " +
        "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, " +
        "B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, " +
        "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
        "B.BOX, B.REMARKS " +
        "FROM ((((RGA A " +
        "INNER JOIN GBA_BXI B ON (A.GBA_NUM = B.GBA_NUM)) "+
        "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
        "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID))  "+
        "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

    /**
     * Loads the same "<package>.Res" bundle name as resourceBundle, built through a StringBuilder.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(new StringBuilder(String.valueOf(RegulationApplicationWaiter.class
            .getPackage().getName())).append(".Res").toString());

    /**
     * Unchecks an RGA given [UNIT_ID, RGA_NUM]. If its GBA is in progress CK, released allocations
     * first go back to frozen. Then the unsuspended RGA loses CHECKED, CHKR_ID and CHK_TIME, the
     * uncheck privilege is tested, and the GBA moves from CI or CK to CI or CN. Auto-checked RIA
     * and ROA documents are unchecked, a wedge hook runs and an audit entry is written.
     */
    public boolean uncheck(Object inParams, VariantHolder<Object> outParams,
            VariantHolder<String> message) throws RemoteException {
        try {
            Object[] paramArray = (Object[]) inParams;
            BigDecimal unitId = (BigDecimal) paramArray[0];
            // The second key element is the RGA number even though it is held in gbaNum; the GBA
            // number comes from the query as srcUnitGbaNum.
            String gbaNum = (String) paramArray[1];
            String srcUnitGbaNum;
            String srcUnitProgress;
            boolean srcUnitInvoiced;
            BigDecimal srcUnitId;
            BigDecimal destUnitId;
            boolean destUnitInvoiced;
            BigDecimal destUnitInvoicedId;
            String sellInvNum;
            boolean sellInvChecked;
            BigDecimal srcUnitInvoiceId;
            boolean srcUnitInvoicedChecked;
            String buyInvNum;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Outer joins to RIA and ROA keep the row when either document is missing; their unit,
            // number and checked columns are then null.
            stmt.prepare("SELECT A.GBA_NUM, B.PROGRESS, B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, B.SRC_UNIT_ID, B.DEST_UNIT_ID, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM, C.CHECKED AS RIA_CHECKED, D.UNIT_ID AS ROA_UNIT_ID, D.ROA_NUM, D.CHECKED AS ROA_CHECKED FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM)) LEFT OUTER JOIN ROA D ON (A.GBA_NUM = D.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RGA_NUM", gbaNum);
            ResultSet rs = stmt.executeQuery();
            // A missing RGA makes next() return false, and the first getString fails into the
            // catch.
            rs.next();
            {
                srcUnitGbaNum = rs.getString("GBA_NUM");
                srcUnitProgress = rs.getString("PROGRESS");
                srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
                destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
                srcUnitInvoiced = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
                destUnitInvoiced = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
                destUnitInvoicedId = rs.getBigDecimal("RIA_UNIT_ID");
                sellInvNum = rs.getString("RIA_NUM");
                // sellInvChecked holds the ROA's CHECKED flag and srcUnitInvoicedChecked the
                // RIA's; only their OR is used, for the new GBA progress.
                sellInvChecked = BoolStr.getBoolean(rs.getString("ROA_CHECKED"));
                srcUnitInvoiceId = rs.getBigDecimal("ROA_UNIT_ID");
                buyInvNum = rs.getString("ROA_NUM");
                srcUnitInvoicedChecked = BoolStr.getBoolean(rs.getString("RIA_CHECKED"));
            }
            rs.close();
            // With the GBA in CK, abolishApplication turns released quantities back into frozen
            // ones and abolishes generated regulation orders before anything else changes.
            if (srcUnitProgress.equals("CK")) {
                if (!abolishApplication(srcUnitGbaNum, message)) {
                    throw new Exception(message.value);
                }
            }
            // CHECKED "F" is written together with null CHKR_ID and CHK_TIME, and only when
            // SUSPENDED is "F"; a missing or suspended RGA gives row count 0 and the uncheck
            // fails.
            stmt
                    .prepare("UPDATE RGA SET CHECKED = :CHECKED, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RGA_NUM", gbaNum);
            stmt.setString("CHECKED", "F");
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("RGA"), gbaNum));
            }
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            {
                String privilegeField = WaiterFactory
                        .getWaiter(SysParameterHome.class).getValue("REGULATION_DATA_PRIVILEGE_FIELD");
                // The privilege test follows the RGA update; a refusal throws and the rollback
                // restores CHECKED and the checker fields.
                if (privilegeField.equals("DELIVER")) {
                    if (!sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", srcUnitId, message)) {
                        throw new Exception(message.value);
                    }
                } else if (privilegeField.equals("RECEIVER")) {
                    if (!sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", destUnitId, message)) {
                        throw new Exception(message.value);
                    }
                } else if (privilegeField.equals("DELIVER AND RECEIVER")) {
                    // Written as a negated AND: both units must pass, and the destination is only
                    // validated when the source passes.
                    if (!(sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", srcUnitId, message) && sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", destUnitId, message))) {
                        throw new Exception(message.value);
                    }
                } else {
                    // Written as a negated OR: either unit passing is enough, and the destination
                    // is only validated when the source is refused.
                    if (!(sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", srcUnitId, message) || sysUserPa.validate(null, "REGULATION_APPLICATION_UNCHECK", destUnitId, message))) {
                        throw new Exception(message.value);
                    }
                }
            }
            // The GBA must be in CI or CK and not cancelled. If the RIA or ROA is still checked it
            // becomes CI, otherwise CN; a GBA in PG or CN makes the uncheck fail with
            // MSG_DOC_CAN_NOT_BE_UNCHECKED.
            stmt
                    .prepare("UPDATE GBA SET PROGRESS = :PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stmt.setString("PROGRESS", sellInvChecked || srcUnitInvoicedChecked ? "CI" : "CN");
            stmt.setString("GBA_NUM", srcUnitGbaNum);
            stmt.setString("PROG_1", "CI");
            stmt.setString("PROG_2", "CK");
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("RGA"), gbaNum));
            }
            // With the destination unit invoiced, an RIA that has RIA_AUTO_CHK set and is checked
            // is unchecked under a granted passkey.
            if (destUnitInvoiced) {
                stmt
                        .prepare("SELECT A.RIA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
                stmt.setString("GBA_NUM", srcUnitGbaNum);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    boolean buyInvAutoChk = BoolStr.getBoolean(rs.getString("RIA_AUTO_CHK"));
                    boolean buyInvCk = BoolStr.getBoolean(rs.getString("CHECKED"));
                    rs.close();
                    if (buyInvAutoChk && buyInvCk) {
                        boolean hasPa = sysUserPa.hasPasskey();
                        try {
                            sysUserPa.grantPasskey();
                            // OWNER_ID is switched to the RIA's unit for the nested call and set
                            // to this RGA's unit in finally.
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", destUnitInvoicedId);
                            if (!WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class).uncheck(new Object[] { destUnitInvoicedId, sellInvNum }, null, message)) {
                                throw new Exception(message.value);
                            }
                        } finally {
                            if (!hasPa) {
                                sysUserPa.revokePasskey();
                            }
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                        }
                    }
                } else {
                    rs.close();
                }
            }
            // With the source unit invoiced, an ROA that has ROA_AUTO_CHK set and is checked is
            // unchecked the same way, under the ROA's unit.
            if (srcUnitInvoiced) {
                stmt
                        .prepare("SELECT A.ROA_AUTO_CHK, B.CHECKED FROM GBA A LEFT OUTER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.GBA_NUM = :GBA_NUM");
                stmt.setString("GBA_NUM", srcUnitGbaNum);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    boolean sellInvAutoChk = BoolStr.getBoolean(rs.getString("ROA_AUTO_CHK"));
                    boolean sellInvCk = BoolStr.getBoolean(rs.getString("CHECKED"));
                    rs.close();
                    if (sellInvAutoChk && sellInvCk) {
                        boolean hasPa = sysUserPa.hasPasskey();
                        try {
                            sysUserPa.grantPasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", srcUnitInvoiceId);
                            if (!WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class).uncheck(new Object[] { srcUnitInvoiceId, buyInvNum }, null, message)) {
                                throw new Exception(message.value);
                            }
                        } finally {
                            if (!hasPa) {
                                sysUserPa.revokePasskey();
                            }
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                        }
                    }
                } else {
                    rs.close();
                }
            }
            stmt.close();
            // WedgeManager runs whatever is registered under this method's fully qualified name
            // with the original parameters, after all database changes of the call and before the
            // audit.
            WedgeManager
                    .run("com.jalratro.crosslink.sales.regulation.waiter.RegulationApplicationWaiter.uncheck", inParams);
            {
                // The audit records the session's OWNER_CODE topic and the RGA number under
                // REGULATION_APPLICATION_UNCHECK.
                SysAuditHome sysAudit = WaiterFactory
                        .getWaiter(SysAuditHome.class);
                Object ownerCode = WaiterFactory.getSession().getContext().getTopic("OWNER_CODE");
                String gbaNums = gbaNum;
                Object[] auditParam = { ownerCode, gbaNums };
                sysAudit.audit(null, "REGULATION_APPLICATION_UNCHECK", auditParam);
            }
            // A null outParams returns true at once; otherwise the reloaded document and get's
            // result are returned.
            return outParams == null ? true : WaiterFactory
                    .getWaiter(RegulationApplicationHome.class).get(inParams, outParams,
                    message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    

    /**
     * Cancels a regulation application. The RGA must exist unsuspended, the abolish privilege must
     * hold, and its GBA must still be in progress PG or CN and not cancelled; the GBA then gets
     * CANCELLED "T" and EFFECTIVE "F". The RGA row itself is kept.
     */
    @Override
    public boolean abolish(Object object,
                           VariantHolder<Object> variant,
                           VariantHolder<String> message) throws
        RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])object)[0];
            String rgaNum = (String)((Object[])object)[1];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // The update sets SUSPENDED to itself, so nothing changes; its row count of 0 reports
            // a missing or suspended RGA as MSG_DOC_CAN_NOT_BE_ABOLISHED.
            statement.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RGA_NUM", rgaNum);
            statement.setString("SUSPENDED", "F");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.
                        getDefault().
                        getCaption("RGA"),
                        rgaNum));
            }

            statement.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID FROM (RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RGA_NUM", rgaNum);
            ResultSet resultSet=statement.executeQuery();
            // The GBA number and both unit IDs come from the RGA-GBA join; a missing GBA makes the
            // first getString fail into the catch.
            resultSet.next();
            String gbaNum = resultSet.getString("GBA_NUM");
            BigDecimal srcUnitId = resultSet.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = resultSet.getBigDecimal("DEST_UNIT_ID");
            resultSet.close();

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysParaHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String privilegeField = sysParaHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
               // The privilege rule matches the other methods: source, destination, both, or
               // either unit, chosen by REGULATION_DATA_PRIVILEGE_FIELD.
               if(privilegeField.equals("DELIVER")){
                   if (!(sysUserPaHome.validate(null,
                                                "REGULATION_APPLICATION_ABOLISH",
                                                srcUnitId,
                                                message))) {
                       throw new Exception(message.value);
                   }
               }else if(privilegeField.equals("RECEIVER")){
                   if (!sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               destUnitId,
                                               message)) {
                       throw new Exception(message.value);
                   }
               }else if(privilegeField.equals("DELIVER AND RECEIVER")){
                   // Both units must pass REGULATION_APPLICATION_ABOLISH; the destination is only
                   // validated when the source passes.
                   if (!sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               srcUnitId,
                                               message) ||
                       !sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               destUnitId,
                                               message)) {
                       throw new Exception(message.value);
                   }
               }else{
                   // Either unit suffices; the destination is only validated when the source is
                   // refused.
                   if (!sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               srcUnitId,
                                               message) &&
                       !sysUserPaHome.validate(null,
                                               "REGULATION_APPLICATION_ABOLISH",
                                               destUnitId,
                                               message)) {
                       throw new Exception(message.value);
                   }
               }

            // Only documents still in progress "PG" or "CN" and not yet cancelled are changed; a
            // GBA in any other state is refused before the audit entry is written.
            statement.prepare("UPDATE GBA SET CANCELLED = :NEW_CANCELLED, " +
                              "EFFECTIVE = :NEW_EFFECTIVE " +
                              "WHERE GBA_NUM = :GBA_NUM " +
                              "AND PROGRESS IN (:PROG_1, :PROG_2) " +
                              "AND CANCELLED = :CANCELLED ");
            statement.setString("NEW_CANCELLED", "T");
            statement.setString("NEW_EFFECTIVE", "F");
            statement.setString("GBA_NUM", gbaNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("CANCELLED", "F");
            // A GBA already past CN, or already cancelled, gives row count 0 and the same refusal
            // message as a suspended RGA.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.
                        getDefault().
                        getCaption("RGA"),
                        rgaNum));
            }

            statement.close();
            // The audit records the session's OWNER_CODE topic and the RGA number under
            // REGULATION_APPLICATION_ABOLISH.
            Object[] objects=new Object[]{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),rgaNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "REGULATION_APPLICATION_ABOLISH",objects);

            // A null variant returns true; otherwise the cancelled document is reloaded into it.
            return (variant == null) ? true :
                WaiterFactory.
                 getWaiter(
                         RegulationApplicationHome.class).get(object,
                variant, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Creates a regulation application from three deltas: index 0 is the header, saved into both
     * GBA and RGA; index 1 holds the GBA_DTL lines and index 2 the GBA_BXI lines. The new key
     * [OWNER_ID, RGA_NUM] goes into r, and when er is given the saved deltas are echoed back in
     * it.
     */
    @Override
    public boolean add(Object key, Object d, VariantHolder<Object> r, VariantHolder<Object> er,
            VariantHolder<String> error) throws RemoteException {
        try {
            final DeltaRecordSet RGA = ((DeltaRecordSet[]) d)[0];
            final DeltaRecordSet RGA_DTL = ((DeltaRecordSet[]) d)[1];
            final DeltaRecordSet RGA_BXI = ((DeltaRecordSet[]) d)[2];

            // Exactly one header record in state 1 is accepted; anything else throws
            // IllegalArgumentException, which the catch formats as the error.
            if (RGA.recordCount() != 1
                    || RGA.getState(0) != 1)
                throw new IllegalArgumentException();

            // Check privilege
            SysParameterHome sysParameterRemote = WaiterFactory.getWaiter(SysParameterHome.class);
            // Unit IDs for the privilege test come from the new header record, so a client can
            // only create documents for units it holds rights on.
            BigDecimal destUnitId = RGA.getNewRecord(0).getField("DEST_UNIT_ID").getNumber();
            BigDecimal srcUnitId = RGA.getNewRecord(0).getField("SRC_UNIT_ID").getNumber();
            // The session's OWNER_ID becomes the RGA unit, the transfer unit, and the owner for
            // RGA numbering.
            BigDecimal userGroupId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPaRemote = WaiterFactory.getWaiter(SysUserPaHome.class);
            // The privilege rule uses REGULATION_APPLICATION_ADD with the same four cases as the
            // other methods.
            String dataPrivilegeField = sysParameterRemote.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
            if (dataPrivilegeField.equals("DELIVER")) { //--供货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("RECEIVER")) { //--收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("DELIVER AND RECEIVER")) { //-- 同时具有供货方和收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, error)
                        || !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else /*--双方其一权限*/ {
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, error)
                        && !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            }

            // Generate RGA_NUM & GBA_NUM
            String psGbaNum = "";
            // A GBA number is always fetched first. With PS_DOCUMENT_UNIQUED_NUMBERED true and no
            // RGA number in the key, the RGA reuses it; with a number in the key, the GBA takes
            // that number instead. With the parameter false, an RGA number is fetched per owner
            // unless the key supplies one.
            boolean psDocumentUniqNumbered = BoolStr.getBoolean(sysParameterRemote.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
            SysRefNumberHome sysRefNumberRemote = WaiterFactory.getWaiter(SysRefNumberHome.class);
            String gbaNum = (String) sysRefNumberRemote.fetch("GBA_NUM", Global.GLOBAL_ID, 1);
            String rgaNum = null;
            // key may be null or hold a null second element; only a non-null second element is
            // taken as the RGA number.
            if (key != null && ((Object[]) key)[1] != null) {
                rgaNum = (String) ((Object[]) key)[1];
                if (psDocumentUniqNumbered) {
                    gbaNum = rgaNum;
                }
            } else {
                if (psDocumentUniqNumbered) {
                    rgaNum = gbaNum;
                } else {
                    rgaNum = (String) sysRefNumberRemote.fetch("RGA_NUM", userGroupId, 1);
                }
            }
            // r must be a non-null holder; the key is set before any save, so a later failure
            // leaves it in r while returning false.
            r.value = new Object[]{userGroupId, rgaNum};
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

            // Save RGA
            RGA.getNewRecord(0).getField("GBA_NUM").setString(gbaNum);
            // A manually added application starts with RGA_GEN "T" and RGA_AUTO_GEN and
            // RGA_AUTO_CHK "F", with no RIA or ROA generated yet.
            RGA.getNewRecord(0).getField("RGA_AUTO_GEN").setString("F");
            RGA.getNewRecord(0).getField("RGA_AUTO_CHK").setString("F");
            RGA.getNewRecord(0).getField("RGA_GEN").setString("T");
            RGA.getNewRecord(0).getField("RIA_GEN").setString("F");
            RGA.getNewRecord(0).getField("ROA_GEN").setString("F");
            VariantHolder vhTmp = new VariantHolder();
            vhTmp.value = null;
            SysDomainHome sysDomainRemote = WaiterFactory.getWaiter(SysDomainHome.class);
            // The boolean result of the domain lookup marks the destination unit as invoiced. When
            // it is false, every RIA option is forced to "F" so that no RIQ binding or RIA
            // automation happens for this GBA.
            boolean invoiced = sysDomainRemote.get(destUnitId, vhTmp, error);
            RGA.getNewRecord(0).getField("DEST_UNIT_INVD").setString(BoolStr.getString(invoiced));
            if (!invoiced) {
                RGA.getNewRecord(0).getField("RIA_AUTO_GEN").setString("F");
                RGA.getNewRecord(0).getField("RIA_AUTO_CHK").setString("F");
                RGA.getNewRecord(0).getField("RIQ_BND").setString("F");
            }
            // The same lookup for the source unit sets SRC_UNIT_INVD and, when false, forces the
            // ROA options and ROQ_BND to "F".
            invoiced = sysDomainRemote.get(srcUnitId, vhTmp, error);
            RGA.getNewRecord(0).getField("SRC_UNIT_INVD").setString(BoolStr.getString(invoiced));
            if (!invoiced) {
                RGA.getNewRecord(0).getField("ROA_AUTO_GEN").setString("F");
                RGA.getNewRecord(0).getField("ROA_AUTO_CHK").setString("F");
                RGA.getNewRecord(0).getField("ROQ_BND").setString("F");
            }
            // A missing document date defaults to the server time from SysInformationHome.
            if (RGA.getNewRecord(0).getField("DOC_DATE").isNull()) {
                RGA.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            // TRAN_UNIT_ID always becomes the session owner, overriding the client value; the
            // transfer warehouse defaults to it only when empty.
            RGA.getNewRecord(0).getField("TRAN_UNIT_ID").setNumber(userGroupId);
            if (RGA.getNewRecord(0).getField("TRAN_WAREH_ID").isNull()) {
                RGA.getNewRecord(0).getField("TRAN_WAREH_ID").setNumber(userGroupId);
            }
            // Totals start at 0 and are refreshed from the saved lines below.
            RGA.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            RGA.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            // The operator fields come from the session's USER_ID, USER_CODE and USER_NAME topics,
            // and OP_TIME from the server time.
            RGA.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            RGA.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            RGA.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            RGA.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // A new document starts in progress PG, not effective, unchecked, unsuspended and not
            // cancelled; confirm later moves it to CN.
            RGA.getNewRecord(0).getField("EFFECTIVE").setString("F");
            RGA.getNewRecord(0).getField("CHECKED").setString("F");
            RGA.getNewRecord(0).getField("PROGRESS").setString("PG");
            RGA.getNewRecord(0).getField("SUSPENDED").setString("F");
            RGA.getNewRecord(0).getField("CANCELLED").setString("F");
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            // The RGA key is supplied as foreign-key values so the header save writes UNIT_ID and
            // RGA_NUM.
            HashMap fkvs = new HashMap();
            fkvs.put("UNIT_ID", userGroupId);
            fkvs.put("RGA_NUM", rgaNum);
            rh.foreignKeyValues = fkvs;
            rh.table = "GBA";
            rh.option = 1;
            // CHKR_ID and CHK_TIME are left out of the save, so a client cannot create a document
            // that names a checker.
            rh.omitFields = new String[]{"CHKR_ID", "CHK_TIME"};
            // The same header delta is saved twice, first into GBA and then into RGA, with
            // omitFields and foreignKeyValues still set for both.
            rh.save(RGA);
            rh.table = "RGA";
            rh.save(RGA);

            // The map is still rh.foreignKeyValues, so clearing it and putting GBA_NUM re-keys the
            // line saves to the new GBA.
            if (RGA_DTL.recordCount() > 0) { //--明细表
                rh.table = "GBA_DTL";
                fkvs.clear();
                fkvs.put("GBA_NUM", gbaNum);
                rh.save(RGA_DTL);
                // QTY of the GBA_DTL lines is aggregated into TTL_QTY on GBA; the returned total
                // is also copied into the header record so the echoed delta shows it.
                ResolveHelper.Aggregate[] aggregate = new ResolveHelper.Aggregate[]{new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY")};
                Object[] ttl = rh.aggregate(aggregate, "GBA");
                if (RGA.recordCount() == 1) {
                    RGA.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) ttl[0]);
                }
            }

            if (RGA_BXI.recordCount() > 0) {//--箱码表
                rh.table = "GBA_BXI";
                fkvs.clear();
                fkvs.put("GBA_NUM", gbaNum);
                EigenStringHome eigenStringRemote = WaiterFactory.getWaiter(EigenStringHome.class);
                // The EigenStringHome listener is attached only for the GBA_BXI save and removed
                // right after, so other saves on this helper run without it.
                rh.listener = eigenStringRemote.getResolveListener();
                rh.save(RGA_BXI);
                rh.listener = null;
                // BOX of the box lines is aggregated into TTL_BOX on GBA, and the total is copied
                // into the header record as for quantities.
                ResolveHelper.Aggregate[] aggBxi = new ResolveHelper.Aggregate[]{new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX")};
                Object[] bxiTmp = rh.aggregate(aggBxi, "GBA");
                if (RGA.recordCount() == 1) {
                    RGA.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) bxiTmp[0]);
                }
            }

            if (er != null) {
                // Five delta slots are returned; only the first three are filled, with the header,
                // product lines and box lines.
                DeltaRecordSet as[] = new DeltaRecordSet[]{new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(RGA, as[0]);
                RecordSetHelper.saveToDeltaRecordSet(RGA_DTL, as[1]);
                RecordSetHelper.saveToDeltaRecordSet(RGA_BXI, as[2]);
                er.value = as;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Checks an RGA given [UNIT_ID, RGA_NUM]. It sets CHECKED with checker and time on the
     * unsuspended RGA, tests the check privilege, and requires the GBA in CN or CI. It auto-checks
     * RIA and ROA, then moves the GBA to CK and releases allocations, or to CI when a required RIA
     * or ROA is still unchecked. Finally it runs a wedge hook, broadcasts a message and audits.
     */
    @Override
    public boolean check(Object key, VariantHolder<Object> r, VariantHolder<String> error) throws RemoteException {
        try {
            final BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            final String rgaNum = (String) ((Object[]) key)[1];
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE RGA "
                    + "SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME, CHECKED = :CHECKED "
                    + "WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM "
                    + "AND SUSPENDED = :SUSPENDED");
            // The checker is the session's USER_ID topic and the time is the server time from
            // SysInformationHome, so client clocks play no part.
            ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("CHECKED", "T");
            ns.setString("SUSPENDED", "F");
            // A missing or suspended RGA gives row count 0 and MSG_DOC_CAN_NOT_BE_CHECKED.
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            // Unit codes are fetched with outer joins for the broadcast; they are null when a unit
            // row is missing.
            ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, "
                    + "B.SRC_UNIT_ID, B.DEST_UNIT_ID, "
                    + "C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE "
                    + "FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) "
                    + "LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String gbaNum = rs.getString("GBA_NUM");
            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
            boolean src_invd = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
            boolean dest_invd = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
            String src_unit_code = rs.getString("SRC_UNIT_CODE");
            String dest_unit_code = rs.getString("DEST_UNIT_CODE");
            rs.close();

            // Check privilege
            SysUserPaHome sysUserPaRemote = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterRemote = WaiterFactory.getWaiter(SysParameterHome.class);
            String dataPrivilegeField = sysParameterRemote.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
            // The privilege rule uses REGULATION_APPLICATION_CHECK; a refusal throws after the RGA
            // update, and the rollback restores it.
            if (dataPrivilegeField.equals("DELIVER")) { //--供货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", srcUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("RECEIVER")) { //--收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else if (dataPrivilegeField.equals("DELIVER AND RECEIVER")) { //-- 同时具有供货方和收货方权限
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", srcUnitId, error)
                        || !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            } else /*--双方其一权限*/ {
                if (!sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", srcUnitId, error)
                        && !sysUserPaRemote.validate(null, "REGULATION_APPLICATION_CHECK", destUnitId, error)) {
                    throw new Exception(error.value);
                }
            }

            // The update leaves PROGRESS unchanged; its row count of 0 rejects a GBA that is
            // cancelled or not in CN or CI.
            ns.prepare("UPDATE GBA SET PROGRESS = PROGRESS "
                    + "WHERE GBA_NUM = :GBA_NUM AND PROGRESS IN "
                    + "(:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            ns.setString("GBA_NUM", gbaNum);
            ns.setString("PROG_1", "CN");
            ns.setString("PROG_2", "CI");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            // With the destination unit invoiced, an RIA with RIA_AUTO_CHK set that is still
            // unchecked is checked under a granted passkey and the RIA's OWNER_ID.
            if (dest_invd) {
                ns.prepare("SELECT B.RIA_NUM, B.UNIT_ID, A.RIA_AUTO_CHK, B.CHECKED "
                        + "FROM GBA A LEFT OUTER JOIN RIA B ON (A.GBA_NUM = B.GBA_NUM) "
                        + "WHERE A.GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);
                ResultSet rs_ria = ns.executeQuery();
                if (rs_ria.next()) {
                    String ria_num = rs_ria.getString("RIA_NUM");
                    BigDecimal ria_unit_id = rs_ria.getBigDecimal("UNIT_ID");
                    boolean ria_checked = BoolStr.getBoolean(rs_ria.getString("CHECKED"));
                    boolean ria_auto_chk = BoolStr.getBoolean(rs_ria.getString("RIA_AUTO_CHK"));
                    rs_ria.close();
                    if (ria_auto_chk && !ria_checked) {
                        boolean m = sysUserPaRemote.hasPasskey();
                        try {
                            sysUserPaRemote.grantPasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ria_unit_id);
                            RegulationIncomeApplicationHome riaRemote = WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class);
                            if (!riaRemote.check(new Object[]{ria_unit_id, ria_num}, null, error)) {
                                throw new Exception(error.value);
                            }
                        } finally {
                            if (!m) {
                                sysUserPaRemote.revokePasskey();
                            }
                            // OWNER_ID returns to this RGA's unit whether the RIA check succeeded
                            // or threw.
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                        }
                    }
                } else {
                    rs_ria.close();
                }
            }

            // With the source unit invoiced, an ROA with ROA_AUTO_CHK set that is still unchecked
            // is checked the same way, under the ROA's unit.
            if (src_invd) {
                ns.prepare("SELECT A.ROA_AUTO_CHK, B.UNIT_ID, B.ROA_NUM, B.CHECKED "
                        + "FROM GBA A LEFT OUTER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) "
                        + "WHERE A.GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);
                ResultSet rs2 = ns.executeQuery();
                boolean roaAutoChk = false;
                String roaNum = null;
                BigDecimal unitIdRoa = null;
                boolean roaChecked = false;
                if (rs2.next()) {
                    roaAutoChk = BoolStr.getBoolean(rs2.getString("ROA_AUTO_CHK"));
                    roaNum = rs2.getString("ROA_NUM");
                    unitIdRoa = rs2.getBigDecimal("UNIT_ID");
                    roaChecked = BoolStr.getBoolean(rs2.getString("CHECKED"));
                    rs2.close();
                    if (roaAutoChk && !roaChecked) {
                        boolean m = sysUserPaRemote.hasPasskey();
                        try {
                            sysUserPaRemote.grantPasskey();
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitIdRoa);
                            RegulationOutgoApplicationHome roaRemote = WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class);
                            if (!roaRemote.check(new Object[]{unitIdRoa, roaNum}, null, error)) {
                                throw new Exception(error.value);
                            }
                        } finally {
                            if (!m) {
                                sysUserPaRemote.revokePasskey();
                            }
                            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                        }
                    }
                } else {
                    rs2.close();
                }
            }

            // Progress and the RIA and ROA flags are read after the nested checks, which may have
            // changed the GBA themselves.
            ns.prepare("SELECT B.PROGRESS, C.CHECKED AS RIA_CHECKED, D.CHECKED AS ROA_CHECKED "
                    + "FROM ((GBA B LEFT OUTER JOIN RIA C ON (B.GBA_NUM = C.GBA_NUM)) "
                    + "LEFT OUTER JOIN ROA D ON (B.GBA_NUM = D.GBA_NUM))"
                    + " WHERE B.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gbaNum);
            ResultSet rs_progress = ns.executeQuery();
            rs_progress.next();
            String progress = rs_progress.getString("PROGRESS");
            boolean ria_checked = BoolStr.getBoolean(rs_progress.getString("RIA_CHECKED"));
            boolean roa_checked = BoolStr.getBoolean(rs_progress.getString("ROA_CHECKED"));
            rs_progress.close();
            // Only CN or CI moves on; a GBA already set to CK by a nested call is left as it is.
            if (progress.equals("CN") || progress.equals("CI")) {
                ns.prepare("UPDATE GBA SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);
                // CI is kept when an invoiced side's document is unchecked. Example:
                // DEST_UNIT_INVD with RIA checked and SRC_UNIT_INVD false gives CK; SRC_UNIT_INVD
                // with ROA unchecked gives CI.
                if ((dest_invd && !ria_checked) || (src_invd && !roa_checked)) {
                    ns.setString("PROGRESS", "CI");
                    ns.setString("EFFECTIVE", "F");
                    ns.executeUpdate();
                } else {
                    ns.setString("PROGRESS", "CK");
                    ns.setString("EFFECTIVE", "T");
                    ns.executeUpdate();
                    // Reaching CK releases the frozen allocations and may generate a regulation
                    // order; failure aborts the whole check.
                    if (!this.releaseAllocationsAndAutoGenerateOrder(gbaNum, error)) {
                        throw new Exception(error.value);
                    }
                }
            }

            ns.close();

            // The wedge hook runs under this class's name plus ".check" with the original key,
            // after all database changes.
            WedgeManager.run(RegulationApplicationWaiter.class.getName() + ".check", key);

            SysMessageHome sysMessageRemote = WaiterFactory.getWaiter(SysMessageHome.class);
            // The broadcast carries the RGA number and both unit codes, plus a
            // "UNIT_ID=...;RGA_NUM=..." string identifying the document.
            sysMessageRemote.broadcast("REGULATION_APPLICATION_CHECKED", unitId, Global.GLOBAL_ID,
                    new Object[]{rgaNum, src_unit_code, dest_unit_code}, "UNIT_ID=" + unitId + ";RGA_NUM=" + rgaNum);

            // Audit
            Object[] auditArgs = new Object[]{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), rgaNum};
            // The audit records the session's OWNER_CODE topic and the RGA number under
            // REGULATION_APPLICATION_CHECK.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "REGULATION_APPLICATION_CHECK", auditArgs);

            return r == null ? true
                    : WaiterFactory.getWaiter(RegulationApplicationHome.class).get(key, r, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Closes a regulation application: the RGA must exist unsuspended and the close privilege must
     * hold, then its GBA moves from progress CK to CL. A broadcast and an audit entry follow, and
     * the document can be reloaded.
     */
    public boolean close(Object params, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String rgaNum = (String) ((Object[]) params)[1];
            Connection conn = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(conn);
            // The self-assigning update only tests that an unsuspended RGA exists; row count 0
            // yields MSG_DOC_CAN_NOT_BE_CLOSED.
            ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), 
                        DataModel.getDefault().getCaption("RGA"), rgaNum));
            }
            ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String gbaNum = rs.getString("GBA_NUM");
            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
            String srcUnitCode = rs.getString("SRC_UNIT_CODE");
            String destUnitCode = rs.getString("DEST_UNIT_CODE");
            rs.close();
            {
                SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
                SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
                // The privilege rule uses REGULATION_APPLICATION_CLOSE with the same four cases.
                String value = parameterHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
                if (value.equals("DELIVER")) {
                    if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", srcUnitId, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else if (value.equals("RECEIVER")) {
                    if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", destUnitId, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else if (value.equals("DELIVER AND RECEIVER")) {
                    if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", srcUnitId, errorHolder) || !userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", destUnitId, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else {
                    if (!userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", srcUnitId, errorHolder) && !userPaHome.validate(null, "REGULATION_APPLICATION_CLOSE", destUnitId, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
            }
            // Only a GBA in CK and not cancelled can close; suspend refuses GBAs in CL, and reuse
            // moves them back to CK.
            ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("GBA_NUM", gbaNum);
            ns.setString("PROGRESS", "CK");
            ns.setString("NEW_PROGRESS", "CL");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() == 0) {
                // This refusal names the GBA caption and number instead of the RGA.
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"), 
                        DataModel.getDefault().getCaption("GBA"), gbaNum));
            }
            ns.close();
            SysMessageHome messageHome = WaiterFactory.getWaiter(SysMessageHome.class);
            // The broadcast carries the RGA number, both unit codes and the identifying
            // "UNIT_ID=...;RGA_NUM=..." string.
            messageHome.broadcast("REGULATION_APPLICATION_CLOSED", unitId, Global.GLOBAL_ID, new Object[] {rgaNum, srcUnitCode, destUnitCode}, 
                    new StringBuilder().append("UNIT_ID=").append(unitId).append(";RGA_NUM=").append(rgaNum).toString());
            Object[] auditArgs = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), rgaNum};
            SysAuditHome auditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            auditHome.audit(null, "REGULATION_APPLICATION_CLOSE", auditArgs);
            return resultHolder == null ? true :
                WaiterFactory.getWaiter(RegulationApplicationHome.class).get(
                        params, resultHolder, errorHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Confirms a regulation application: the unsuspended RGA's GBA moves from PG to CN after the
     * confirm privilege holds. Then configured global-edition, zero-line and empty-detail rules
     * are applied, and RIA and ROA candidates are generated when they are set to auto-generate and
     * not yet generated.
     */
    public boolean confirm(Object params, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String rgaNum = (String) ((Object[]) params)[1];
            Connection conn = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(conn);
            ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), 
                        DataModel.getDefault().getCaption("RGA"), rgaNum));
            }
            // RIA_GEN, RIA_AUTO_GEN, ROA_GEN and ROA_AUTO_GEN are read before any change and
            // decide the candidate generation at the end.
            ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, B.ROA_GEN, B.ROA_AUTO_GEN, C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE FROM (((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String gbaNum = rs.getString("GBA_NUM");
            boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
            boolean roaGen = BoolStr.getBoolean(rs.getString("ROA_GEN"));
            boolean riaAutoGen = BoolStr.getBoolean(rs.getString("RIA_AUTO_GEN"));
            boolean roaAutoGen = BoolStr.getBoolean(rs.getString("ROA_AUTO_GEN"));
            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
            String srcUnitCode = rs.getString("SRC_UNIT_CODE");
            String destUnitCode = rs.getString("DEST_UNIT_CODE");
            rs.close();
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            // The privilege rule uses REGULATION_APPLICATION_CONFIRM with the same four cases.
            String value = parameterHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
            if (value.equals("DELIVER")) {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", srcUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (value.equals("RECEIVER")) {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", destUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (value.equals("DELIVER AND RECEIVER")) {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", srcUnitId, errorHolder) || !userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", destUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", srcUnitId, errorHolder) && !userPaHome.validate(null, "REGULATION_APPLICATION_CONFIRM", destUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            // Only a GBA in PG and not cancelled is confirmed; any other state throws
            // MSG_DOC_CAN_NOT_BE_CONFIRMED.
            ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("GBA_NUM", gbaNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), 
                        DataModel.getDefault().getCaption("RGA"), rgaNum));
            }
            String productGlobalEdition = parameterHome.getValue("PRODUCT_GLOBAL_EDITION");
            PatternedCodeTable table = new PatternedCodeTable(parameterHome.getValue("DOC_GLOBAL_EDITION_ENABLED"));
            boolean globalEditionEnabled = BoolStr.getBoolean(table.get(new String[] {"RGA"}, null));
            // When PRODUCT_GLOBAL_EDITION is non-empty and the DOC_GLOBAL_EDITION_ENABLED table
            // gives false for "RGA", any GBA_DTL line whose product has that edition blocks the
            // confirm; one such line gives CNT 1 and the error.
            if (productGlobalEdition.length() > 0 && !globalEditionEnabled) {
                ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND B.EDITION = :EDITION");
                ns.setString("GBA_NUM", gbaNum);
                ns.setString("EDITION", productGlobalEdition);
                ResultSet rsCnt = ns.executeQuery();
                if (rsCnt.next() && rsCnt.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"), DataModel.getDefault().getCaption("RGA"), rgaNum));
                }
            }
            // Each setting is a PatternedCodeTable looked up with the key "RGA" and read as a
            // boolean.
            table = new PatternedCodeTable(parameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
            boolean clearZeroDetail = BoolStr.getBoolean(table.get(new String[] {"RGA"}, null));
            table = new PatternedCodeTable(parameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
            boolean emptyDetailCheck = BoolStr.getBoolean(table.get(new String[] {"RGA"}, null));
            // With clearing enabled, product lines with QTY 0 and box lines with BOX 0 are deleted
            // before the empty check below.
            if (clearZeroDetail) {
                ns.prepare("DELETE FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM AND QTY = 0");
                ns.setString("GBA_NUM", gbaNum);
                ns.executeUpdate();
                ns.prepare("DELETE FROM GBA_BXI WHERE GBA_NUM = :GBA_NUM AND BOX = 0");
                ns.setString("GBA_NUM", gbaNum);
                ns.executeUpdate();
            }
            // The empty check counts only GBA_DTL, so a document left with box lines only still
            // fails it.
            if (emptyDetailCheck) {
                ns.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);
                ResultSet rsCnt = ns.executeQuery();
                if (!rsCnt.next() || rsCnt.getInt("CNT") == 0) {
                    errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), 
                            DataModel.getDefault().getCaption("RGA"), rgaNum);
                    throw new Exception(errorHolder.value);
                }
                rsCnt.close();
            }
            // When the RIA is not yet generated but set to auto-generate, the RIA waiter's
            // confirmCandidate runs under the destination unit's OWNER_ID with a passkey.
            if (!riaGen && riaAutoGen) {
                boolean hasPasskey = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", destUnitId);
                    if (!WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class).confirmCandidate(gbaNum, 
                            new VariantHolder(), errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } finally {
                    if (!hasPasskey) {
                        userPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }
            // The ROA candidate is generated the same way, under the source unit's OWNER_ID.
            if (!roaGen && roaAutoGen) {
                boolean hasPasskey = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", srcUnitId);
                    if (!WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class).confirmCandidate(gbaNum, 
                            new VariantHolder(), errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } finally {
                    if (!hasPasskey) {
                        userPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }
            SysMessageHome messageHome = WaiterFactory.getWaiter(SysMessageHome.class);
            // The confirmation broadcast follows the generation steps, so it is only sent when
            // they succeed.
            messageHome.broadcast("REGULATION_APPLICATION_CONFIRMED", unitId, Global.GLOBAL_ID, new Object[] {rgaNum, srcUnitCode, destUnitCode}, 
                    new StringBuilder().append("UNIT_ID=").append(unitId).append(";RGA_NUM=").append(rgaNum).toString());
            ns.close();
            return resultHolder == null ? true :
                WaiterFactory.getWaiter(RegulationApplicationHome.class).get(
                        params, resultHolder, errorHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Creates the RGA for an existing GBA given its number: marks RGA_GEN and RGA_AUTO_GEN "T" on
     * a GBA in CN that has no RGA yet, tests the add privilege, takes a number and inserts a bare
     * RGA row whose type comes from the RGA_TYPE mapping of the GBA type.
     */
    public boolean confirmCandidate(Object params, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) throws RemoteException {
        try {
            String gbaNum = (String) params;
            Connection conn = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(conn);
            // The guarded update both checks and claims the GBA: a GBA not in CN, or one that
            // already has RGA_GEN "T", gives row count 0 and MSG_DOC_GENERATING_FAILED.
            ns.prepare("UPDATE GBA SET RGA_GEN = :NEW_RGA_GEN, RGA_AUTO_GEN = :NEW_RGA_AUTO_GEN WHERE GBA_NUM = :GBA_NUM AND PROGRESS = " +
                    ":PROGRESS AND  RGA_GEN = :RGA_GEN");
            ns.setString("NEW_RGA_GEN", "T");
            ns.setString("NEW_RGA_AUTO_GEN", "T");
            ns.setString("GBA_NUM", gbaNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("RGA_GEN", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_GENERATING_FAILED"), 
                        DataModel.getDefault().getCaption("GBA"), gbaNum, DataModel.getDefault().getCaption("RGA")));
            }
            // The left outer join yields a null RGA_TYPE when no RGA_TYPE row maps the GBA type;
            // the insert then stores null.
            ns.prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID, A.RGA_TYPE FROM GBA B LEFT OUTER JOIN RGA_TYPE A ON (A.GBA_TYPE = B.GBA_TYPE) WHERE B.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gbaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
            String rgaType = rs.getString("RGA_TYPE");
            rs.close();
            // The new RGA belongs to the session's OWNER_ID; callers such as confirm switch this
            // topic to the target unit before calling.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // The privilege rule uses REGULATION_APPLICATION_ADD with the same four cases.
            String value = parameterHome.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
            if (value.equals("DELIVER")) {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (value.equals("RECEIVER")) {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else if (value.equals("DELIVER AND RECEIVER")) {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, errorHolder) || !userPaHome.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                if (!userPaHome.validate(null, "REGULATION_APPLICATION_ADD", srcUnitId, errorHolder) && !userPaHome.validate(null, "REGULATION_APPLICATION_ADD", destUnitId, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            SysRefNumberHome refNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
            String candidateNum = "";
            String rgaNum;
            // Under PS_DOCUMENT_UNIQUED_NUMBERED the RGA takes the GBA number; otherwise a number
            // is fetched for the owner.
            if (BoolStr.getBoolean(parameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                rgaNum = gbaNum;
            } else {
                rgaNum = (String) refNumberHome.fetch("RGA_NUM", ownerId, 1);
            }
            // resultHolder must be a non-null holder; it receives the new key [OWNER_ID, RGA_NUM].
            resultHolder.value = new Object[] {ownerId, rgaNum};
            // Only the key, type, GBA link and the CHECKED and SUSPENDED flags are stored in RGA;
            // the document's other data stays in the GBA row.
            ns.prepare("INSERT INTO RGA (UNIT_ID, RGA_NUM, RGA_TYPE, GBA_NUM, CHECKED, SUSPENDED) VALUES (:UNIT_ID, :RGA_NUM, :RGA_TYPE, :GBA_NUM, :CHECKED, :SUSPENDED)");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("GBA_NUM", gbaNum);
            ns.setString("RGA_TYPE", rgaType);
            ns.setString("SUSPENDED", "F");
            ns.setString("CHECKED", "F");
            ns.executeUpdate();
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Fills up to three record sets with the columns of the header, product-line and box-line
     * queries without any rows, so clients can build empty documents. A null slot is skipped, and
     * a null holder value gets three new TransientRecordSets.
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
            VariantHolder<String> message) throws RemoteException {
        try {
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()
                };
            }

            RecordSet   gba_dso = ((RecordSet[])recordSets.value)[0],
                                    gbad    = ((RecordSet[])recordSets.value)[1],
                                    gbab    = ((RecordSet[])recordSets.value)[2];
            NamedStatement    nst = new NamedStatement(TxUnit.getConnection());

            // Each query ends in WHERE 1 = 2, which returns no rows but gives the record set its
            // column list.
            if (gba_dso != null) {
                nst.prepare(
    "SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
                 "A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, " +
                 "A.TRAN_UNIT_ID, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, " +
                 "A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME," +
                 "A.RGA_AUTO_GEN, A.RGA_GEN,  " +
                 "A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, " +
                 "A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, " +
                 "A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                 "A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, " +
                 "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
                 "A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, A.RIA_AUTO_CHK, " +
                 "A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, " +
                 "A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, " +
                 "A.OP_TIME, " +
                 "A.EFFECTIVE, " +
                 "A.PROGRESS, B.SUSPENDED, A.CANCELLED, " +
                 "A.REMARKS, " +
                 "B.RGA_NUM, B.RGA_TYPE, " +
                 "B.CHECKED, B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, B.CHK_TIME " +
    "FROM ((((((((((((((((GBA A " +
    "INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) " +
    "INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
    "INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND " +
                 "A.TRAN_UNIT_ID = D.OWNER_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND " +
                                                                                "A.TRAN_UNIT_ID = F1.OWNER_ID))" +
    "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND " +
                 "A.SRC_UNIT_ID = G.OWNER_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND " +
                                                                                "A.TRAN_UNIT_ID = II.OWNER_ID))" +
    "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND " +
                 "A.DEST_UNIT_ID = J.OWNER_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID))  " +

             "LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) " +
    "LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND " +
                                                                                "B.UNIT_ID = T.OWNER_ID))" +

    "LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) " +
    " WHERE 1 = 2");

                RecordSetHelper.loadFromResultSet(nst.executeQuery(), gba_dso);
            }

            if (gbad != null) {
                nst.prepare(
    "SELECT B.PROD_ID, C.PROD_CODE, " +
                 "D.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.UID_ADOPTED, D.QTY_DIGIT, " +
                 "C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, " +
                 "B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS " +
    "FROM (((RGA A INNER JOIN GBA_DTL B ON(A.GBA_NUM = B.GBA_NUM)) " +
    "LEFT OUTER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
    "LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))  " +
    " WHERE 1 = 2");

                RecordSetHelper.loadFromResultSet(nst.executeQuery(), gbad);
            }

            if (gbab != null) {
                nst.prepare(
    "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, " +
                 "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, " +
                 "B.SAT_ID, D.SAT_NUM, " +
                 "B.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
                 "B.BOX, " +
                 "B.REMARKS " +
    "FROM ((((RGA A INNER JOIN GBA_BXI B ON (A.GBA_NUM = B.GBA_NUM)) " +
    "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
    "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID))  " +
                "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = " +
                    "$IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) " +
    "WHERE 1 = 2");

                RecordSetHelper.loadFromResultSet(nst.executeQuery(), gbab);
            }

            nst.close();

            return true;
        } catch (Exception e) {
            // Nothing is written here, so a failure only formats the message without marking a
            // rollback.
            ExceptionFormat.format(e, message);

            return false;
        }
    }

    /**
     * Lists regulation applications of the session's owner unit, restricted to units the user may
     * view, with client filter conditions translated through a column map by
     * ProvideHelper.composeSql.
     */
    public boolean list(Object dataCondition, VariantHolder<Object> recordSets,
            VariantHolder<String> message) throws RemoteException {
        try {
            // recordSets.value must already hold the RecordSet to fill.
            RecordSet             gab_rso = (RecordSet)recordSets.value;
            // fm maps field names used in the client's condition to the qualified columns of the
            // query, so a condition on "SRC_UNIT_CODE" becomes one on F.UNIT_CODE.
            HashMap<String, String>  fm      = new HashMap<String, String>();

            fm.put("UNIT_ID",
                         "B.UNIT_ID");
            fm.put("UNIT_CODE",
                         "C.UNIT_CODE");
            fm.put("UNIT_NAME",
                         "C.UNIT_NAME");
            fm.put("TRAN_UNIT_ID",
                         "A.TRAN_UNIT_ID");
            fm.put("TRAN_UNIT_CODE",
                         "TC.UNIT_CODE");
            fm.put("TRAN_UNIT_NAME",
                         "TC.UNIT_NAME");
            fm.put("RGA_TYPE",
                         "B.RGA_TYPE");
            fm.put("GBA_TYPE",
                         "A.GBA_TYPE");
            fm.put("TRAN_WAREH_ID",
                         "A.TRAN_WAREH_ID");
            fm.put("TRAN_WAREH_NUM",
                         "D.UNIT_NUM");
            fm.put("TRAN_WAREH_NAME",
                         "E.UNIT_NAME");
            fm.put("RGA_AUTO_GEN",
                         "A.RGA_AUTO_GEN");
            fm.put("RGA_GEN",
                         "RGA_GEN");

            fm.put("DEST_UNIT_INVD",
                         "A.DEST_UNIT_INVD");
            fm.put("ROQ_BND",
                         "A.ROQ_BND");
            fm.put("ROA_AUTO_GEN",
                         "ROA_AUTO_GEN");
            fm.put("ROA_GEN",
                         "A.ROA_GEN");
            fm.put("ROA_AUTO_CHK",
                         "A.ROA_AUTO_CHK");
            fm.put("RGA_AUTO_CHK",
                         "A.RGA_AUTO_CHK");

            fm.put("SRC_UNIT_ID",
                         "A.SRC_UNIT_ID");
            fm.put("SRC_UNIT_CODE",
                         "F.UNIT_CODE");
            fm.put("SRC_UNIT_NUM",
                         "F1.UNIT_NUM");
            fm.put("SRC_UNIT_NAME",
                         "F.UNIT_NAME");
            fm.put("DELIV_WAREH_ID",
                         "A.DELIV_WAREH_ID");
            fm.put("DELIV_WAREH_NUM",
                         "G.UNIT_NUM");
            fm.put("DELIV_WAREH_NAME",
                         "H.UNIT_NAME");
            fm.put("DEST_UNIT_ID",
                         "A.DEST_UNIT_ID");
            fm.put("DEST_UNIT_CODE",
                         "I.UNIT_CODE");
            fm.put("DEST_UNIT_NUM",
                         "II.UNIT_NUM");
            fm.put("DEST_UNIT_NAME",
                         "I.UNIT_NAME");
            fm.put("RCV_WAREH_ID",
                         "A.RCV_WAREH_ID");
            fm.put("RCV_WAREH_NUM",
                         "J.UNIT_NUM");
            fm.put("RCV_WAREH_NAME",
                         "K.UNIT_NAME");
            fm.put("SRC_UNIT_INVD",
                         "A.SRC_UNIT_INVD");
            fm.put("RIQ_BND",
                         "A.RIQ_BND");
            fm.put("RIA_AUTO_GEN",
                         "RIA_AUTO_GEN");
            fm.put("RIA_GEN",
                         "A.RIA_GEN");
            fm.put("RIA_AUTO_CHK",
                         "A.RIA_AUTO_CHK");
            fm.put("BXI_ENABLED",
                         "A.BXI_ENABLED");
            fm.put("TTL_QTY",
                         "A.TTL_QTY");
            fm.put("TTL_BOX",
                         "A.TTL_BOX");

            fm.put("OPR_ID",
                         "A.OPR_ID");
            fm.put("OPR_CODE",
                         "A18.PRSNL_CODE");
            fm.put("OPR_NAME",
                         "A18.FULL_NAME");
            fm.put("OP_TIME",
                         "A.OP_TIME");
            fm.put("EFFECTIVE",
                         "A.EFFECTIVE");
            fm.put("PROGRESS",
                         "A.PROGRESS");
            fm.put("CANCELLED",
                         "A.CANCELLED");
            fm.put("REMARKS",
                         "A.REMARKS");
            fm.put("CHKR_ID",
                         "B.CHKR_ID");
            fm.put("CHKR_NUM",
                         "T.PRSNL_NUM");
            fm.put("CHKR_NAME",
                         "S.FULL_NAME");
            fm.put("CHK_TIME",
                         "B.CHK_TIME");
            fm.put("SUSPENDED",
                         "B.SUSPENDED");
            fm.put("CHECKED",
                         "B.CHECKED");
            fm.put("RGB_NUM",
                         "B.RGB_NUM");
            fm.put("GBA_NUM",
                         "A.GBA_NUM");

            SysUserPaHome              supwh = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // Results are always limited to RGAs of the session's owner unit through the bound
            // UNIT_ID.
            StringBuffer                where = new StringBuffer("B.UNIT_ID = :UNIT_ID");
            VariantHolder allSet = new VariantHolder();
        VariantHolder ownerIds = new VariantHolder();

            // examine reports in allSet whether every unit is viewable and otherwise returns the
            // allowed unit IDs in ownerIds.
            if (!supwh.examine(null, "REGULATION_APPLICATION_VIEW", allSet, ownerIds,
                                                 message)) {
                throw new Exception(message.value);
            }

            if (!(Boolean)allSet.value) {
                BigDecimal[]  owner_ids = (BigDecimal[])ownerIds.value;

                if (where.length() > 0) {
                    where.append(" AND ");
                }

                StringBuffer  ids_sb = new StringBuffer();

                // The allowed IDs become a comma list: units 3 and 7 give "3,7".
                for (int i = 0; i < owner_ids.length; i++) {
                    if (i > 0) {
                        ids_sb.append(",");
                    }

                    ids_sb.append(owner_ids[i]);
                }

                SysParameterHome spwh = WaiterFactory.getWaiter(
                        SysParameterHome.class);
                String           prv_field = spwh.getValue(
                        "REGULATION_DATA_PRIVILEGE_FIELD");

                where.append("(");

                // The unit list is applied as the privilege field says, e.g. "DELIVER" adds " AND
                // (A.SRC_UNIT_ID IN (3,7))"; the default case accepts either side with OR inside
                // the parentheses.
                if (prv_field.equals("DELIVER")) {
                    where.append("A.SRC_UNIT_ID IN (");
                    where.append(ids_sb + ")");
                } else if (prv_field.equals("RECEIVER")) {
                    where.append("A.DEST_UNIT_ID IN (");
                    where.append(ids_sb + ")");
                } else if (prv_field.equals("DELIVER AND RECEIVER")) {
                    where.append("A.SRC_UNIT_ID IN (");
                    where.append(ids_sb + ") ");
                    where.append("AND A.DEST_UNIT_ID IN (");
                    where.append(ids_sb + ")");
                } else {
                    where.append("A.SRC_UNIT_ID IN (");
                    where.append(ids_sb + ") ");
                    where.append("OR A.DEST_UNIT_ID IN (");
                    where.append(ids_sb + ")");
                }

                where.append(")");
            }

            NamedStatement nst = new NamedStatement(TxUnit.getConnection());

            // composeSql combines the base select, the owner and privilege WHERE text and the
            // client condition mapped through fm; B.RGA_NUM is passed as its column argument.
            ProvideHelper.composeSql(nst,
                 "SELECT B.UNIT_ID, C.UNIT_CODE, C.UNIT_NAME, " +
                                "A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, " +
                                "A.TRAN_UNIT_ID, TC.UNIT_CODE AS TRAN_UNIT_CODE, TC.UNIT_NAME AS TRAN_UNIT_NAME, " +
                                "A.TRAN_WAREH_ID, D.UNIT_NUM AS TRAN_WAREH_NUM, E.UNIT_NAME AS TRAN_WAREH_NAME," +
                                "A.RGA_AUTO_GEN, A.RGA_GEN,  " +
                                "A.SRC_UNIT_INVD, A.ROQ_BND, A.ROA_AUTO_GEN, A.ROA_GEN, A.ROA_AUTO_CHK, A.RGA_AUTO_CHK, " +
                                "A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME, " +
                                "A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                                "A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME, " +
                                "A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME, " +
                                "A.DEST_UNIT_INVD, A.RIQ_BND, A.RIA_AUTO_GEN, A.RIA_GEN, A.RIA_AUTO_CHK, " +
                                "A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, " +
                                "A.OPR_ID, A18.PRSNL_CODE AS OPR_CODE, A18.FULL_NAME AS OPR_NAME, " +
                                "A.OP_TIME, " +
                                "A.EFFECTIVE, " +
                                "A.PROGRESS, B.SUSPENDED, A.CANCELLED, " +
                                "A.REMARKS, " +
                                "B.RGA_NUM, B.RGA_TYPE, " +
                                "B.CHECKED, B.CHKR_ID, T.PRSNL_NUM AS CHKR_NUM, S.FULL_NAME AS CHKR_NAME, B.CHK_TIME " +
                 "FROM ((((((((((((((((GBA A " +
                 "INNER JOIN RGA B ON (A.GBA_NUM = B.GBA_NUM)) " +
                 "INNER JOIN SYS_UNIT C ON (B.UNIT_ID = C.UNIT_ID)) " +
                 "INNER JOIN SYS_UNIT TC ON (A.TRAN_UNIT_ID = TC.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.TRAN_WAREH_ID = D.UNIT_ID AND " +
                                "A.TRAN_UNIT_ID = D.OWNER_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT E ON (A.TRAN_WAREH_ID = E.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND " +
                                                                                             "A.TRAN_UNIT_ID = F1.OWNER_ID))" +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND " +
                                "A.SRC_UNIT_ID = G.OWNER_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND " +
                                                                                             "A.TRAN_UNIT_ID = II.OWNER_ID))" +
                 "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND " +
                                "A.DEST_UNIT_ID = J.OWNER_ID)) " +
                 "LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID))  " +
                 "LEFT OUTER JOIN SYS_PRSNL S ON (B.CHKR_ID = S.PRSNL_ID)) " +
                 "LEFT OUTER JOIN SYS_PRSNL_OWNER T ON (B.CHKR_ID = T.PRSNL_ID AND " +
                                                                                             "B.UNIT_ID = T.OWNER_ID))" +
                 "LEFT OUTER JOIN SYS_PRSNL A18 ON (A.OPR_ID = A18.PRSNL_ID)) ",
                 where.toString(), "", "", "B.RGA_NUM", dataCondition, fm);
            nst.setBigDecimal("UNIT_ID",
                                                (BigDecimal)WaiterFactory.getSession().getContext().
                                                getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(nst.executeQuery(), gab_rso);
            nst.close();

            return true;
        } catch (Exception e) {
            // As a read, a failure only formats the message and leaves the transaction as it is.
            ExceptionFormat.format(e, message);

            return false;
        }
    }

    /**
     * Lists GBAs that have no RGA yet for the session's transfer unit, in progress CN and not
     * cancelled, restricted to viewable units; these are the documents confirmCandidate can turn
     * into RGAs.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public boolean listCandidate(Object filter, VariantHolder<Object> detector,
            VariantHolder<String> info) throws RemoteException {
        try {
            RecordSet rs = (RecordSet)detector.value;
			
            // fmt maps client field names to the qualified columns of SQL_GBA for filter
            // translation.
            HashMap fmt = new HashMap();
            fmt.put("GBA_TYPE", "A.GBA_TYPE");
            fmt.put("TRAN_WAREH_ID", "A.TRAN_WAREH_ID");
            fmt.put("TRAN_WAREH_NUM", "C.UNIT_NUM");
            fmt.put("TRAN_WAREH_NAME", "D.UNIT_NAME");
			
            fmt.put("TTL_QTY", "A.TTL_QTY");
            fmt.put("TTL_BOX", "A.TTL_BOX");
            fmt.put("REMARKS", "A.REMARKS");
			
            fmt.put("GBA_NUM", "A.GBA_NUM");
			
            fmt.put("SRC_UNIT_ID", "A.SRC_UNIT_ID");
            fmt.put("SRC_UNIT_CODE", "F.UNIT_CODE");
            fmt.put("SRC_UNIT_NUM", "F1.UNIT_NUM");
            fmt.put("SRC_UNIT_NAME", "F.UNIT_NAME");
			
            fmt.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fmt.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
            fmt.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
			
            fmt.put("DEST_UNIT_ID", "A.DEST_UNIT_ID");
            fmt.put("DEST_UNIT_CODE", "I.UNIT_CODE");
			
            fmt.put("DEST_UNIT_NUM", "II.UNIT_NUM");
            fmt.put("DEST_UNIT_NAME", "I.UNIT_NAME");
            fmt.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fmt.put("RCV_WAREH_NUM", "J.UNIT_NUM");
            fmt.put("RCV_WAREH_NAME", "K.UNIT_NAME");
			
            // The select reads GBA alone with outer joins for names, so a GBA without an RGA row
            // still appears.
            final String SQL_GBA = "SELECT " +
            "A.GBA_NUM, A.DOC_DATE, A.GBA_TYPE, A.BXI_ENABLED, " +
             " A.TRAN_WAREH_ID, C.UNIT_NUM AS TRAN_WAREH_NUM, D.UNIT_NAME AS TRAN_WAREH_NAME," +
             " A.SRC_UNIT_ID, F1.UNIT_NUM AS SRC_UNIT_NUM, F.UNIT_CODE AS SRC_UNIT_CODE, F.UNIT_NAME AS SRC_UNIT_NAME," +
             " A.DELIV_WAREH_ID, G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME," +
             " A.DEST_UNIT_ID, II.UNIT_NUM AS DEST_UNIT_NUM, I.UNIT_CODE AS DEST_UNIT_CODE, I.UNIT_NAME AS DEST_UNIT_NAME," +
             " A.RCV_WAREH_ID, J.UNIT_NUM AS RCV_WAREH_NUM, K.UNIT_NAME AS RCV_WAREH_NAME," +
             "  A.TTL_QTY, A.TTL_BOX, A.REMARKS FROM" +
             " (((((((((((GBA A LEFT OUTER JOIN SYS_UNIT B ON (A.TRAN_UNIT_ID = B.UNIT_ID))" +
			 

             " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.TRAN_UNIT_ID = C.OWNER_ID AND A.TRAN_WAREH_ID = C.UNIT_ID))" +
             " LEFT OUTER JOIN SYS_UNIT D ON (A.TRAN_WAREH_ID = D.UNIT_ID))" +
			 
             " LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_UNIT_ID = F.UNIT_ID))" +
			 
             " LEFT OUTER JOIN SYS_UNIT_OWNER F1 ON (A.SRC_UNIT_ID = F1.UNIT_ID AND A.TRAN_UNIT_ID = F1.OWNER_ID))" +
			 
             "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_WAREH_ID = G.UNIT_ID AND A.SRC_UNIT_ID = G.OWNER_ID))" +
             " LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID))" +
			 
             " LEFT OUTER JOIN SYS_UNIT I ON (A.DEST_UNIT_ID =I.UNIT_ID))" +
			 
             " LEFT OUTER JOIN SYS_UNIT_OWNER II ON (A.DEST_UNIT_ID = II.UNIT_ID AND A.TRAN_UNIT_ID = II.OWNER_ID))" +
			 
             "LEFT OUTER JOIN SYS_UNIT_OWNER J ON (A.RCV_WAREH_ID = J.UNIT_ID AND A.DEST_UNIT_ID = J.OWNER_ID))" +
             " LEFT OUTER JOIN SYS_UNIT K ON (A.RCV_WAREH_ID = K.UNIT_ID)) ";
			
            // The fixed filter starts with a space so that it can follow the privilege text joined
            // with " AND".
            final String SQL_GBA_F = ""
                    + " A.TRAN_UNIT_ID = :UNIT_ID"
                    + " AND A.RGA_GEN = :RGA_GEN"
                    + " AND A.PROGRESS = :PROGRESS"
                    + " AND A.CANCELLED = :CANCELLED";
			
            SysUserPaHome up = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            StringBuffer wcPlus = new StringBuffer();
			

            VariantHolder b = new VariantHolder();
            VariantHolder ids = new VariantHolder();

            // examine reports in b whether all units are viewable and otherwise fills ids with the
            // allowed unit IDs.
            if (!up.examine(null, "REGULATION_APPLICATION_VIEW", b, ids,info)) {
                throw new Exception(info.value);
            }
            // For a limited user the privilege text is built first, e.g. "(A.SRC_UNIT_ID IN
            // (3,7))".
            if (!(Boolean)b.value) {
                BigDecimal[] a = (BigDecimal[])ids.value;
                if (wcPlus.length() > 0) {
                    wcPlus.append(" AND ");
                }
				
                StringBuffer t = new StringBuffer();
                for (int i = 0; i < a.length; i++) {
                    if (i > 0) {
                        t.append(",");
                    }
					
                    t.append(a[i]);
                }
                SysParameterHome spo = WaiterFactory.getWaiter(
                        SysParameterHome.class);
                String field = spo.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
                wcPlus.append("(");
                if(field.equals("DELIVER")){
                    wcPlus.append("A.SRC_UNIT_ID IN (");
                    wcPlus.append(t+")");
                }else if(field.equals("RECEIVER")){
                    wcPlus.append("A.DEST_UNIT_ID IN (");
                    wcPlus.append(t+")");	
                }else if(field.equals("DELIVER AND RECEIVER")){
                    wcPlus.append("A.SRC_UNIT_ID IN (");
                    wcPlus.append(t+") ");
                    wcPlus.append("AND A.DEST_UNIT_ID IN (");
                    wcPlus.append(t+")");
                }else{
                    wcPlus.append("A.SRC_UNIT_ID IN (");
                    wcPlus.append(t+") ");
                    wcPlus.append("OR A.DEST_UNIT_ID IN (");
                    wcPlus.append(t+")");
                }
                wcPlus.append(")");
            }
            // join the privilege condition to the fixed filter
            if (wcPlus.length() > 0) {
                // With a privilege clause the combined condition reads "(A.SRC_UNIT_ID IN (3,7))
                // AND A.TRAN_UNIT_ID = :UNIT_ID AND ..."; without one, only the fixed filter is
                // used.
                wcPlus.append(" AND");
            }
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(stat,
                    SQL_GBA, wcPlus.toString().concat(SQL_GBA_F), "", "",
                    "A.GBA_NUM", filter, fmt);
            // The transfer unit is the session's OWNER_ID, and the other binds select GBAs in CN
            // with RGA_GEN "F" and CANCELLED "F".
            stat.setBigDecimal("UNIT_ID",
                    (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_ID"));
            stat.setString("RGA_GEN", "F");
            stat.setString("PROGRESS", "CN");
            stat.setString("CANCELLED", "F");
            RecordSetHelper.loadFromResultSet(stat.executeQuery(), rs);
			
            stat.close();

            return true;
        } catch (Exception x) {
            ExceptionFormat.format(x, info);
        }
		
        return false;
    }

    /**
     * Saves changes to a regulation application from three deltas (header in state 2, GBA_DTL
     * lines, GBA_BXI lines). It can rename the document key, and with unique numbering also the
     * GBA key and the linked RIA and ROA keys. Only an unsuspended RGA whose GBA is still in PG
     * can be modified.
     */
    @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
    @Override
    public boolean modify(Object key,
            Object allRs,
            VariantHolder<Object> newKey, VariantHolder<Object> allResultSets,
            VariantHolder<String> info) throws RemoteException {
        try {
            DeltaRecordSet[] rs = (DeltaRecordSet[])allRs;
            DeltaRecordSet master = rs[0];
            DeltaRecordSet detail = rs[1];
            DeltaRecordSet bxiDtl = rs[2];

            // Exactly one header record in state 2 is accepted; otherwise IllegalArgumentException
            // is thrown and reported.
            if ((master.recordCount() != 1) ||
            (master.getState(0) != 2)) {
                throw new IllegalArgumentException();
            }
            //收货单位权限
            BigDecimal destUint_id = master.getNewRecord(0).getField("DEST_UNIT_ID").getNumber();
            //配货单位权限
            BigDecimal srcUint_id = master.getNewRecord(0).getField("SRC_UNIT_ID").getNumber();
			
            SysUserPaHome up = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            SysParameterHome home = WaiterFactory.getWaiter(
                    SysParameterHome.class);
			
            // The privilege rule uses REGULATION_APPLICATION_MODIFY with the units taken from the
            // new header values.
            String _field = home.getValue("REGULATION_DATA_PRIVILEGE_FIELD");
            if(_field.equals("DELIVER")){
                if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
                        srcUint_id, info)) {
                    throw new Exception(info.value);
                }
            }else if(_field.equals("RECEIVER")){
                if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
                        destUint_id, info)) {
                    throw new Exception(info.value);
                }
            }else if(_field.equals("DELIVER AND RECEIVER")){
                if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
                        srcUint_id, info) || (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
                                destUint_id, info))) {
                    throw new Exception(info.value);
                }
            }else{
                if (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
                        srcUint_id, info) && (!up.validate(null, "REGULATION_APPLICATION_MODIFY",
                                destUint_id, info))) {
					
                    throw new Exception(info.value);
                }
            }
			
            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
			

            // The old key's number is kept as oldGbaNum; under unique numbering the RGA and GBA
            // share a number, so it also names the current GBA.
            String oldGbaNum = (String)((Object[])(key))[1];
            String gbaNum = null;

            // A null newKey.value means no rename, and the old key is used for all steps below.
            if (newKey.value == null) {
                newKey.value = key;
            } else {
                BigDecimal unit_id = (BigDecimal)((Object[])newKey.
                        value)[0];
                String outp_num = (String)((Object[])newKey.value)[1];

                // A rename happens only when the unit or the number differs, compared as
                // BigDecimal value and String content.
                if ((((BigDecimal)((Object[])key)[0]).compareTo(unit_id) != 0) ||
                                (!((String)((Object[])key)[1]).
                equals(outp_num))) {
                    rh.table = "RGA";

                    // changeKey moves the RGA row from the old key to the new one.
                    rh.changeKey(key, newKey.value);

                    // With unique numbering the GBA key changes as well, together with its child
                    // tables ROA, RIA, GBA_DTL, GBA_BXI, GBA_DTL_ALLOC and GBA_BXI_ALLOC.
                    if (BoolStr.getBoolean(home.getValue(
                            "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                        rh.table = "GBA";
                        rh.childTables = new String[] {
                                "ROA", "RIA", "GBA_DTL", "GBA_BXI", "GBA_DTL_ALLOC",
                                "GBA_BXI_ALLOC"
                };
                        rh.changeKey(oldGbaNum, outp_num);

                        gbaNum = outp_num;

                        // A generated ROA or RIA, per the old header record's flags, is renamed
                        // under its unit to the new number as well.
                        if (BoolStr.getBoolean(master.getOldRecord(0).
                                getField("ROA_GEN").getString())) {
                            rh.table = "ROA";

                            rh.changeKey(new Object[] {
                                    srcUint_id, oldGbaNum
                        }, new Object[] {
                                    srcUint_id, outp_num
                        });
                        }

                        if (BoolStr.getBoolean(master.getOldRecord(0).
                                getField("RIA_GEN").getString())) {
                            rh.table = "RIA";

                            rh.changeKey(new Object[] {
                                    destUint_id, oldGbaNum
                        }, new Object[] {
                                    destUint_id, outp_num
                        });
                        }
                    }
                }
            }

            BigDecimal unit_id = (BigDecimal)((Object[])newKey.value)[0];
            String outp_num = (String)((Object[])newKey.value)[1];

            // Without a GBA rename the GBA number comes from the old header record.
            if (gbaNum == null) {
                gbaNum = master.getOldRecord(0).getField("GBA_NUM").getString();
            }

            master.getNewRecord(0).getField("GBA_NUM").setString(gbaNum);

            // The document must belong to the session's owner; a new key for another unit throws,
            // and the rollback undoes any key change already made.
            if (!WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_ID").equals(unit_id)) {
                throw new IllegalArgumentException();
            }
			
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // The self-assigning update requires exactly one unsuspended RGA under the new key.
            stat.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID " +
                    "AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            stat.setBigDecimal("UNIT_ID", unit_id);
            stat.setString("RGA_NUM", outp_num);
            stat.setString("SUSPENDED", "F");
            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                DataModel.getDefault().getCaption("RGA"),
                                outp_num));
            }

            // The GBA must be in PG and not cancelled; a confirmed or cancelled document cannot be
            // modified.
            stat.prepare("UPDATE GBA SET PROGRESS = PROGRESS WHERE GBA_NUM = :GBA_NUM " +
                    "AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stat.setString("GBA_NUM", gbaNum);
            stat.setString("PROGRESS", "PG");
            stat.setString("CANCELLED", "F");
            if (stat.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                DataModel.getDefault().getCaption("RGA"),
                                outp_num));
            }
            stat.close();


            SysInformationHome sysh = WaiterFactory.getWaiter(
                    SysInformationHome.class);

            java.util.Date now = sysh.now();

            // An empty document date defaults to the server time.
            if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
                master.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            SysDomainHome dh = null;
            VariantHolder dx = new VariantHolder();
            dx.value = null;

            dh = WaiterFactory.getWaiter(SysDomainHome.class);

            // Invoiced flags are recomputed from the domain lookups, and a false result forces the
            // RIA or ROA options to "F", as in add.
            boolean f = dh.get(master.getNewRecord(0).getField(
                    "DEST_UNIT_ID").getNumber(), dx, info);

            master.getNewRecord(0).getField("DEST_UNIT_INVD").setString(BoolStr.getString(
                    f));

            if (!f) {
                master.getNewRecord(0).getField("RIA_AUTO_GEN").setString("F");
                master.getNewRecord(0).getField("RIA_AUTO_CHK").setString("F");
                master.getNewRecord(0).getField("RIQ_BND").setString("F");
            }
			
            f = dh.get(master.getNewRecord(0).getField(
                    "SRC_UNIT_ID").getNumber(), dx, info);
            master.getNewRecord(0).getField("SRC_UNIT_INVD").setString(BoolStr.getString(
                    f));
			
            if (!f) {
                master.getNewRecord(0).getField("ROA_AUTO_GEN").setString("F");
                master.getNewRecord(0).getField("ROA_AUTO_CHK").setString("F");
                master.getNewRecord(0).getField("ROQ_BND").setString("F");
            }
			
            // Operator and time are reset to the session user and the server time on every modify.
            master.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal)WaiterFactory.getSession().getContext().getTopic(
                            "USER_ID"));
            master.getNewRecord(0).getField("OPR_CODE").setString(
                    (String)WaiterFactory.getSession().getContext().getTopic(
                            "USER_CODE"));
            master.getNewRecord(0).getField("OPR_NAME").setString(
                    (String)WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            rh.table = "GBA";
            rh.option = 1;

            HashMap fks = new HashMap();
            fks.put("GBA_NUM", gbaNum);
            rh.foreignKeyValues = fks;
            // Status fields are left out of the save, so a client cannot change progress,
            // cancellation, effectiveness, suspension, checking or checker data through modify.
            rh.omitFields = new String[] {
                    "CHKR_ID", "CHK_TIME",
                    "PROGRESS", "CANCELLED", "EFFECTIVE", "SUSPENDED", "CHECKED"
            };
            // The header delta is saved into GBA keyed by GBA_NUM, then into RGA keyed by UNIT_ID
            // and RGA_NUM; omitFields stays set for both.
            rh.save(master);
            fks.clear();

            fks.put("UNIT_ID", unit_id);
            fks.put("RGA_NUM", outp_num);

            rh.foreignKeyValues = fks;
            rh.table = "RGA";

            rh.save(master);

            // Line deltas are saved against the GBA number, and the GBA totals are refreshed and
            // copied into the header record for the echo.
            if (detail.recordCount() > 0) {
                rh.table = "GBA_DTL";
                fks.clear();
                fks.put("GBA_NUM", gbaNum);
                rh.save(detail);

                ResolveHelper.Aggregate as[] = new ResolveHelper.Aggregate[1];
                as[0] = new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY");
                Object[] agVals = rh.aggregate(as, "GBA");

                if (master.recordCount() == 1) {
                    master.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)agVals[0]);
                }
            }

            if (bxiDtl.recordCount() > 0) {
                rh.table = "GBA_BXI";
                fks.clear();
                fks.put("GBA_NUM", gbaNum);

                // The EigenStringHome listener is attached only for the box-line save and removed
                // afterwards.
                rh.listener = WaiterFactory.
                        getWaiter(EigenStringHome.class).getResolveListener();
                rh.save(bxiDtl);
                rh.listener = null;

                ResolveHelper.Aggregate[] as = new ResolveHelper.
                        Aggregate[1];
                        as[0] = new ResolveHelper.Aggregate(
                                0, "BOX", "TTL_BOX");
                        Object[] agVals = rh.aggregate(as, "GBA");

                        if (master.recordCount() == 1) {
                            master.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal)agVals[0]);
                        }
            }

            // The saved deltas are echoed back in three slots when the caller asks for them.
            if (allResultSets != null) {
                DeltaRecordSet[] rec = new DeltaRecordSet[3];

                for (int i = 0; i < rec.length; i++) {
                    rec[i] = new DeltaRecordSet();
                }

                RecordSetHelper.saveToDeltaRecordSet(master, rec[0]);

                RecordSetHelper.saveToDeltaRecordSet(detail, rec[1]);

                RecordSetHelper.saveToDeltaRecordSet(bxiDtl, rec[2]);

                allResultSets.value = rec;
            }

            return true;
        } catch (Exception x) {
            // On failure the message is formatted and the rollback undoes any key change and
            // saves; the method then returns false.
            ExceptionFormat.format(x, info);

            TxUnit.setRollback();
        }

        return false;
    }

    @Override
    public boolean redo(Object key, VariantHolder<Object> rtn, VariantHolder<String> msg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rgaNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The self-assigning update only tests that an unsuspended RGA exists; row count 0
            // yields MSG_DOC_CAN_NOT_BE_REDONE.
            ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("SUSPENDED", "F");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            // The outer join to RIA leaves RIA_UNIT_ID and RIA_NUM null when no RIA exists.
            ns.prepare("SELECT A.GBA_NUM, B.BXI_ENABLED, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM " +
                    "FROM ((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM)) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            String gbaNum = rs.getString("GBA_NUM");
            String riaNum = rs.getString("RIA_NUM");
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");

            boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
            boolean riaAutoGen = BoolStr.getBoolean(rs.getString("RIA_AUTO_GEN"));

            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

            rs.close();

            SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
            String REGULATION_DATA_PRIVILEGE_FIELD = WaiterFactory.getWaiter(SysParameterHome.class)
                    .getValue("REGULATION_DATA_PRIVILEGE_FIELD");

            // The privilege rule uses REGULATION_APPLICATION_REDO with the same four cases.
            if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REDO", srcUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REDO", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER AND RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REDO", srcUnitId, msg)
                        || !sup.validate(null, "REGULATION_APPLICATION_REDO", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else {
                if (!sup.validate(null, "REGULATION_APPLICATION_REDO", srcUnitId, msg)
                        && !sup.validate(null, "REGULATION_APPLICATION_REDO", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            }

            // Only a GBA in CN and not cancelled returns to PG; any other state makes redo fail.
            ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("GBA_NUM", gbaNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            if (riaGen && riaAutoGen) {
                boolean hasPasskey = sup.hasPasskey();
                try {
                    sup.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", riaUnitId);
                    if (!WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class).remove(new Object[] { riaUnitId, riaNum }, msg)) {
                        throw new Exception(msg.value);
                    }
                } finally {
                    if (!hasPasskey) {
                        sup.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }

            // The inner join to ROA returns no row when none exists, and the removal is skipped.
            ns.prepare("SELECT B.ROA_NUM, B.UNIT_ID, A.ROA_GEN, A.ROA_AUTO_GEN " +
                    "FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) " +
                    "WHERE A.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gbaNum);

            ResultSet rr = ns.executeQuery();
            if (rr.next()) {
                String roaNum = rr.getString("ROA_NUM");
                BigDecimal roaUnitId = rr.getBigDecimal("UNIT_ID");
                boolean roaAutoGen = BoolStr.getBoolean(rr.getString("ROA_AUTO_GEN"));
                // An ROA is removed under its own unit's OWNER_ID, and only when ROA_GEN and
                // ROA_AUTO_GEN are both set.
                if (BoolStr.getBoolean(rr.getString("ROA_GEN")) && roaAutoGen) {
                    boolean hasPasskey = sup.hasPasskey();
                    try {
                        sup.grantPasskey();
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
                        if (!WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class).remove(new Object[] { roaUnitId, roaNum }, msg)) {
                            throw new Exception(msg.value);
                        }
                    } finally {
                        if (!hasPasskey) {
                            sup.revokePasskey();
                        }
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                    }
                }
            }
            rr.close();

            // 子调拨明细分摊信息
            ns.prepare("DELETE FROM GBA_DTL_ALLOC WHERE GBA_NUM = :GBA_NUM");
            // Every GBA_DTL_ALLOC row of the GBA is deleted, whatever its DOC_TYPE, so the next
            // check allocates from scratch.
            ns.setString("GBA_NUM", gbaNum);

            ns.executeUpdate();

            // 子调拨金额分摊信息
            if (bxiEnabled) {
                // Box allocation rows are deleted only when BXI_ENABLED is set.
                ns.prepare("DELETE FROM GBA_BXI_ALLOC WHERE GBA_NUM = :GBA_NUM");
                ns.setString("GBA_NUM", gbaNum);

                ns.executeUpdate();
            }

            ns.close();

            // A null rtn returns true; otherwise the reopened document is reloaded.
            return rtn == null ? true : WaiterFactory.getWaiter(RegulationApplicationHome.class).get(key, rtn, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean remove(Object key, VariantHolder<String> msg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rgaNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The EXISTS clause joins the state tests into one statement; exactly one matching RGA
            // row is required.
            ns.prepare("UPDATE RGA SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED AND EXISTS(SELECT 1 FROM GBA WHERE GBA_NUM = RGA.GBA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED)");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            // RIA data is read before any deletion, since the RIA removal below needs its unit and
            // number.
            ns.prepare("SELECT A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.RIA_GEN, B.RIA_AUTO_GEN, C.UNIT_ID AS RIA_UNIT_ID, C.RIA_NUM " +
                    "FROM ((RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) LEFT OUTER JOIN RIA C ON (A.GBA_NUM = C.GBA_NUM)) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            String gbaNum = rs.getString("GBA_NUM");
            String riaNum = rs.getString("RIA_NUM");
            BigDecimal riaUnitId = rs.getBigDecimal("RIA_UNIT_ID");

            boolean riaGen = BoolStr.getBoolean(rs.getString("RIA_GEN"));
            boolean riaAutoGen = BoolStr.getBoolean(rs.getString("RIA_AUTO_GEN"));

            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

            rs.close();

            SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
            String REGULATION_DATA_PRIVILEGE_FIELD = WaiterFactory.getWaiter(SysParameterHome.class)
                    .getValue("REGULATION_DATA_PRIVILEGE_FIELD");

            // The privilege rule uses REGULATION_APPLICATION_DELETE with the same four cases.
            if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", srcUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER AND RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", srcUnitId, msg)
                        || !sup.validate(null, "REGULATION_APPLICATION_DELETE", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else {
                if (!sup.validate(null, "REGULATION_APPLICATION_DELETE", srcUnitId, msg)
                        && !sup.validate(null, "REGULATION_APPLICATION_DELETE", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            }

            ns.prepare("DELETE FROM RGA WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);

            ns.executeUpdate();

            // ns1 carries the writes from here on; the GBA deletes run while the gba cursor is
            // still open on ns.
            NamedStatement ns1 = new NamedStatement(TxUnit.getConnection());
            // Clearing RGA_GEN records that this GBA no longer has an RGA.
            ns1.prepare("UPDATE GBA SET RGA_GEN = :RGA_GEN WHERE GBA_NUM = :GBA_NUM");
            ns1.setString("GBA_NUM", gbaNum);
            ns1.setString("RGA_GEN", "F");
            ns1.executeUpdate();

            if (riaGen && riaAutoGen) {
                boolean hasPasskey = sup.hasPasskey();
                try {
                    sup.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", riaUnitId);
                    if (!WaiterFactory.getWaiter(RegulationIncomeApplicationHome.class).remove(new Object[] { riaUnitId, riaNum }, msg)) {
                        throw new Exception(msg.value);
                    }
                } finally {
                    if (!hasPasskey) {
                        sup.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }

            // A GBA without ROA gives no row, and the ROA removal is skipped.
            ns.prepare("SELECT B.ROA_NUM, B.UNIT_ID, A.ROA_GEN, A.ROA_AUTO_GEN " +
                    "FROM GBA A INNER JOIN ROA B ON (A.GBA_NUM = B.GBA_NUM) " +
                    "WHERE A.GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gbaNum);

            ResultSet rg = ns.executeQuery();
            if (rg.next()) {
                String roaNum = rg.getString("ROA_NUM");
                BigDecimal roaUnitId = rg.getBigDecimal("UNIT_ID");
                boolean roaAutoGen = BoolStr.getBoolean(rg.getString("ROA_AUTO_GEN"));
                if (BoolStr.getBoolean(rg.getString("ROA_GEN")) && roaAutoGen) {
                    boolean hasPasskey = sup.hasPasskey();
                    try {
                        sup.grantPasskey();
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", roaUnitId);
                        if (!WaiterFactory.getWaiter(RegulationOutgoApplicationHome.class).remove(new Object[] { roaUnitId, roaNum }, msg)) {
                            throw new Exception(msg.value);
                        }
                    } finally {
                        if (!hasPasskey) {
                            sup.revokePasskey();
                        }
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                    }
                }
            }
            rg.close();

            // The flags are read again after the nested removals, which may have cleared them;
            // while RIA_GEN or ROA_GEN is still "T", the GBA and its lines are kept for that
            // document.
            ns.prepare("SELECT RIA_GEN, ROA_GEN FROM GBA WHERE GBA_NUM = :GBA_NUM");
            ns.setString("GBA_NUM", gbaNum);

            ResultSet gba = ns.executeQuery();
            if (gba.next()) {
                boolean _RIA_GEN = BoolStr.getBoolean(gba.getString("RIA_GEN"));
                boolean _ROA_GEN = BoolStr.getBoolean(gba.getString("ROA_GEN"));
                if (!_RIA_GEN && !_ROA_GEN) {
                    // With no generated document left, the GBA row, its product lines and its box
                    // lines are deleted.
                    ns1.prepare("DELETE FROM GBA WHERE GBA_NUM = :GBA_NUM");
                    ns1.setString("GBA_NUM", gbaNum);

                    ns1.executeUpdate();

                    ns1.prepare("DELETE FROM GBA_DTL WHERE GBA_NUM = :GBA_NUM");
                    ns1.setString("GBA_NUM", gbaNum);

                    ns1.executeUpdate();

                    ns1.prepare("DELETE FROM GBA_BXI WHERE GBA_NUM = :GBA_NUM");
                    ns1.setString("GBA_NUM", gbaNum);

                    ns1.executeUpdate();
                }
            }
            gba.close();

            ns.close();
            ns1.close();

            Object[] actText = {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rgaNum
            };

            // The audit records the owner code and RGA number; no reload follows, since the
            // document is gone.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "REGULATION_APPLICATION_DELETE", actText);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Lifts the suspension of an RGA: SUSPENDED moves from "T" to "F", the resume privilege is
     * checked afterwards, and an audit entry is written.
     */
    @Override
    public boolean resume(Object key, VariantHolder<Object> rtn, VariantHolder<String> msg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rgaNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Only a suspended RGA matches; row count 0 yields MSG_DOC_CAN_NOT_BE_RESUMED.
            ns.prepare("UPDATE RGA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);
            ns.setString("SUSPENDED", "T");
            ns.setString("NEW_SUSPENDED", "F");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("RGA"), rgaNum));
            }

            ns.prepare("SELECT B.SRC_UNIT_ID, B.DEST_UNIT_ID " +
                    "FROM (RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM))" +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("RGA_NUM", rgaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");

            rs.close();
            ns.close();

            SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);
            String REGULATION_DATA_PRIVILEGE_FIELD = WaiterFactory.getWaiter(SysParameterHome.class)
                    .getValue("REGULATION_DATA_PRIVILEGE_FIELD");

            // The privilege test follows the update; a refusal throws, and the rollback restores
            // SUSPENDED.
            if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", srcUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else if (REGULATION_DATA_PRIVILEGE_FIELD.equals("DELIVER AND RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", srcUnitId, msg)
                        || !sup.validate(null, "REGULATION_APPLICATION_RESUME", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            } else {
                if (!sup.validate(null, "REGULATION_APPLICATION_RESUME", srcUnitId, msg)
                        && !sup.validate(null, "REGULATION_APPLICATION_RESUME", destUnitId, msg)) {
                    throw new Exception(msg.value);
                }
            }

            Object[] actText = {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rgaNum
            };

            // The audit records the session's OWNER_CODE topic and the RGA number under
            // REGULATION_APPLICATION_RESUME.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "REGULATION_APPLICATION_RESUME", actText);

            return rtn == null ? true : WaiterFactory.getWaiter(RegulationApplicationHome.class).get(key, rtn, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    // Reuses a regulation application: locks the unsuspended document, checks the
    // unit privileges selected by REGULATION_DATA_PRIVILEGE_FIELD, moves the linked
    // GBA back from progress CL to CK, and then broadcasts and audits the reuse.
    public boolean reuse(Object _key, VariantHolder<Object> _rca,
                         VariantHolder<String> _message) {
        try {
            BigDecimal unit_id = (BigDecimal) ((Object[]) _key)[0];
            String rga_num = (String) ((Object[]) _key)[1];

            String gba_num;
            BigDecimal src_unit_id;
            BigDecimal dest_unit_id;
            String src_unit_code;
            String dest_unit_code;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            {
                ns.prepare("UPDATE RGA SET "
                                + "SUSPENDED = SUSPENDED "
                                + "WHERE UNIT_ID = :UNIT_ID AND RGA_NUM = :RGA_NUM AND "
                                + "SUSPENDED = :SUSPENDED");
                ns.setBigDecimal("UNIT_ID", unit_id);
                ns.setString("RGA_NUM", rga_num);
                ns.setString("SUSPENDED", "F");

                // With no unsuspended RGA the reuse stops before any privilege lookup.
                if (ns.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                            DataModel.getDefault().getCaption("RGA"), rga_num));

                ns.prepare("SELECT "
                                + "A.GBA_NUM, B.SRC_UNIT_ID, B.DEST_UNIT_ID, "
                                + "C.UNIT_CODE AS SRC_UNIT_CODE, D.UNIT_CODE AS DEST_UNIT_CODE "
                                + "FROM "
                                + "(((RGA A "
                                + "INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM)) "
                                + "LEFT OUTER JOIN SYS_UNIT C ON (B.SRC_UNIT_ID = C.UNIT_ID)) "
                                + "LEFT OUTER JOIN SYS_UNIT D ON (B.DEST_UNIT_ID = D.UNIT_ID)) "
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.RGA_NUM = :RGA_NUM");
                ns.setBigDecimal("UNIT_ID", unit_id);
                ns.setString("RGA_NUM", rga_num);

                ResultSet rs = ns.executeQuery();
                rs.next();

                gba_num = rs.getString("GBA_NUM");
                src_unit_id = rs.getBigDecimal("SRC_UNIT_ID");
                dest_unit_id = rs.getBigDecimal("DEST_UNIT_ID");
                src_unit_code = rs.getString("SRC_UNIT_CODE");
                dest_unit_code = rs.getString("DEST_UNIT_CODE");

                rs.close();
            }

            SysUserPaHome sup = WaiterFactory.getWaiter(SysUserPaHome.class);

            String field =
                    WaiterFactory.getWaiter(SysParameterHome.class)
                            .getValue("REGULATION_DATA_PRIVILEGE_FIELD");

            if (field.equals("DELIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REUSE", src_unit_id, _message))
                    throw new Exception(_message.value);

            } else if (field.equals("RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REUSE", dest_unit_id, _message))
                    throw new Exception(_message.value);

            } else if (field.equals("DELIVER AND RECEIVER")) {
                if (!sup.validate(null, "REGULATION_APPLICATION_REUSE", src_unit_id, _message) ||
                        !sup.validate(null, "REGULATION_APPLICATION_REUSE", dest_unit_id, _message))
                    throw new Exception(_message.value);

            } else if (!(sup.validate(null, "REGULATION_APPLICATION_REUSE", src_unit_id, _message) ||
                    sup.validate(null, "REGULATION_APPLICATION_REUSE", dest_unit_id, _message)))
                throw new Exception(_message.value);

            {
                ns.prepare("UPDATE GBA SET PROGRESS = :NEW_PROGRESS "
                                + "WHERE GBA_NUM = :GBA_NUM AND PROGRESS = :PROGRESS "
                                + "AND CANCELLED = :CANCELLED");
                ns.setString("GBA_NUM", gba_num);
                ns.setString("PROGRESS", "CL");
                ns.setString("NEW_PROGRESS", "CK");
                ns.setString("CANCELLED", "F");

                // A GBA that is not in CL or is cancelled gives row count 0 and
                // MSG_DOC_CAN_NOT_BE_REUSED; the rollback then leaves everything unchanged.
                if (ns.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                            DataModel.getDefault().getCaption("RGA"), rga_num));

                ns.close();
            }

            // The broadcast carries the RGA number, both unit codes and the identifying
            // "UNIT_ID=...;RGA_NUM=..." string.
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                    "REGULATION_APPLICATION_REUSE", unit_id, Global.GLOBAL_ID,
                    new Object[]{rga_num, src_unit_code, dest_unit_code},
                    "UNIT_ID=" + unit_id + ";RGA_NUM=" + rga_num);

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
                    "REGULATION_APPLICATION_REUSE", new Object[]{
                            WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                            rga_num
                    });

            return _rca == null ? true : WaiterFactory.getWaiter(RegulationApplicationHome.class).get(
                    _key, _rca, _message);

        } catch (Exception e) {
            ExceptionFormat.format(e, _message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Turns the frozen allocations of a regulation application into allocated
     * quantities and, when the auto-generate formula names "RGA", creates a
     * regulation order from the application.
     */
    private boolean releaseAllocationsAndAutoGenerateOrder(Object argGbaKey, VariantHolder<String> voSoftErrMsg) {
        // The argument is the GBA number. DEST_UNIT_INVD decides the RIQ side (destination unit)
        // and SRC_UNIT_INVD the ROQ side (source unit), and both can run.
        try {
            String gbaNum = (String) argGbaKey;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            ns.prepare(
                    "SELECT C.UNIT_ID, C.RGA_NUM, B.RIQ_BND, B.SRC_UNIT_INVD, B.DEST_UNIT_INVD, B.SRC_UNIT_ID, B.DEST_UNIT_ID, B.BXI_ENABLED FROM GBA B INNER JOIN RGA C ON (B.GBA_NUM = C.GBA_NUM) WHERE B.GBA_NUM = :GBA_NUM");

            ns.setString("GBA_NUM", gbaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            // BXI_ENABLED decides whether box allocations are released alongside product
            // allocations.
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean destUnitInvd = BoolStr.getBoolean(rs.getString("DEST_UNIT_INVD"));
            boolean srcUnitInvd = BoolStr.getBoolean(rs.getString("SRC_UNIT_INVD"));
            BigDecimal destUnitId = rs.getBigDecimal("DEST_UNIT_ID");
            BigDecimal srcUnitId = rs.getBigDecimal("SRC_UNIT_ID");
            BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
            String rgaNum = rs.getString("RGA_NUM");

            rs.close();

            // One helper serves every header refresh; the aggregate array is refilled before each
            // call.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.option = 1;

            HashMap hm = new HashMap();
            ResolveHelper.Aggregate[] aggregate = new ResolveHelper.Aggregate[2];

            if (destUnitInvd) {
                RecordSet rsRiqDtlAlloc = new RecordSet();

                // Frozen amounts are loaded before the update below, which zeroes FRZ_QTY in the
                // allocation rows.
                ns.prepare(
                        "SELECT RIQ_NUM, PROD_ID, FRZ_QTY FROM RIQ_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                ns.setBigDecimal("UNIT_ID", destUnitId);
                ns.setBigDecimal("DOC_UNIT_ID", unitId);
                ns.setString("DOC_NUM", rgaNum);
                ns.setString("DOC_TYPE", "RGA");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRiqDtlAlloc);

                // Within RIQ_DTL_ALLOC the frozen amount becomes allocated: FRZ_QTY 8 ends as
                // ALLOC_QTY 8 and FRZ_QTY 0.
                ns.prepare(
                        "UPDATE RIQ_DTL_ALLOC SET ALLOC_QTY = FRZ_QTY, FRZ_QTY = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                ns.setBigDecimal("UNIT_ID", destUnitId);
                ns.setBigDecimal("DOC_UNIT_ID", unitId);
                ns.setString("DOC_NUM", rgaNum);
                ns.setString("DOC_TYPE", "RGA");
                ns.executeUpdate();

                Record rcRiqDtlAlloc = null;

                for (int i = 0; i < rsRiqDtlAlloc.recordCount(); i++) {
                    rcRiqDtlAlloc = rsRiqDtlAlloc.getRecord(i);

                    BigDecimal frzQty = rcRiqDtlAlloc.getField("FRZ_QTY").getNumber();

                    // The RIQ_DTL line moves the same amount, nulls counting as 0: ALLOC_QTY 5 and
                    // FRZ_QTY 10 with 4 released become ALLOC_QTY 9 and FRZ_QTY 6.
                    ns.prepare(
                            "UPDATE RIQ_DTL SET ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) + :FRZ_QTY1, FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) - :FRZ_QTY2 WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_ID = :PROD_ID");

                    ns.setBigDecimal("UNIT_ID", destUnitId);
                    ns.setString("RIQ_NUM", rcRiqDtlAlloc.getField("RIQ_NUM").getString());
                    ns.setBigDecimal("PROD_ID", rcRiqDtlAlloc.getField("PROD_ID").getNumber());
                    ns.setBigDecimal("FRZ_QTY1", frzQty);
                    ns.setBigDecimal("FRZ_QTY2", frzQty);
                    ns.executeUpdate();
                }

                // Header totals TTL_FRZ_QTY and TTL_ALLOC_QTY of the RIQ are refreshed only when
                // some allocation existed.
                if (rsRiqDtlAlloc.recordCount() > 0) {
                    helper.table = "RIQ_DTL";

                    hm.put("UNIT_ID", destUnitId);
                    hm.put("RIQ_NUM", rcRiqDtlAlloc.getField("RIQ_NUM").getString());
                    helper.foreignKeyValues = hm;

                    aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_QTY", "TTL_FRZ_QTY");
                    aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
                    helper.aggregate(aggregate, "RIQ");
                }

                // Box allocations get the same swap and shift on RIQ_BXI_ALLOC and RIQ_BXI,
                // matched on the six box key columns.
                if (bxiEnabled) {
                    RecordSet rsRiqBxiAlloc = new RecordSet();

                    ns.prepare(
                            "SELECT RIQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, FRZ_BOX FROM RIQ_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                    ns.setBigDecimal("UNIT_ID", destUnitId);
                    ns.setBigDecimal("DOC_UNIT_ID", unitId);
                    ns.setString("DOC_NUM", rgaNum);
                    ns.setString("DOC_TYPE", "RGA");
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRiqBxiAlloc);

                    ns.prepare(
                            "UPDATE RIQ_BXI_ALLOC SET ALLOC_BOX = FRZ_BOX, FRZ_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                    ns.setBigDecimal("UNIT_ID", destUnitId);
                    ns.setBigDecimal("DOC_UNIT_ID", unitId);
                    ns.setString("DOC_NUM", rgaNum);
                    ns.setString("DOC_TYPE", "RGA");
                    ns.executeUpdate();

                    for (int i = 0; i < rsRiqBxiAlloc.recordCount(); i++) {
                        Record rcRiqBxiAlloc = rsRiqBxiAlloc.getRecord(i);

                        BigDecimal frzBox = rcRiqBxiAlloc.getField("FRZ_BOX").getNumber();

                        ns.prepare(
                                "UPDATE RIQ_BXI SET ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) + :FRZ_BOX1, FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) - :FRZ_BOX2 WHERE UNIT_ID = :UNIT_ID AND RIQ_NUM = :RIQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

                        ns.setBigDecimal("UNIT_ID", destUnitId);
                        ns.setString("RIQ_NUM", rcRiqBxiAlloc.getField("RIQ_NUM").getString());
                        ns.setBigDecimal("PROD_CLS_ID", rcRiqBxiAlloc.getField("PROD_CLS_ID").getNumber());
                        ns.setBigDecimal("COLOR_ID", rcRiqBxiAlloc.getField("COLOR_ID").getNumber());
                        ns.setString("EDITION", rcRiqBxiAlloc.getField("EDITION").getString());
                        ns.setString("EGN_STR", rcRiqBxiAlloc.getField("EGN_STR").getString());
                        ns.setBigDecimal("FRZ_BOX1", frzBox);
                        ns.setBigDecimal("FRZ_BOX2", frzBox);
                        ns.executeUpdate();
                    }

                    if (rsRiqBxiAlloc.recordCount() > 0) {
                        helper.table = "RIQ_BXI";

                        aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_BOX", "TTL_FRZ_BOX");
                        aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
                        helper.aggregate(aggregate, "RIQ");
                    }
                }
            }

            // The ROQ side repeats these steps for the source unit's ROQ allocations of this RGA.
            if (srcUnitInvd) {
                RecordSet rsRoqDtlAlloc = new RecordSet();

                ns.prepare(
                        "SELECT ROQ_NUM, PROD_ID, FRZ_QTY FROM ROQ_DTL_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                ns.setBigDecimal("UNIT_ID", srcUnitId);
                ns.setBigDecimal("DOC_UNIT_ID", unitId);
                ns.setString("DOC_NUM", rgaNum);
                ns.setString("DOC_TYPE", "RGA");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRoqDtlAlloc);

                ns.prepare(
                        "UPDATE ROQ_DTL_ALLOC SET ALLOC_QTY = FRZ_QTY, FRZ_QTY = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                ns.setBigDecimal("UNIT_ID", srcUnitId);
                ns.setBigDecimal("DOC_UNIT_ID", unitId);
                ns.setString("DOC_NUM", rgaNum);
                ns.setString("DOC_TYPE", "RGA");
                ns.executeUpdate();

                Record rcRoqDtlAlloc = null;

                for (int i = 0; i < rsRoqDtlAlloc.recordCount(); i++) {
                    rcRoqDtlAlloc = rsRoqDtlAlloc.getRecord(i);

                    BigDecimal frzQty = rcRoqDtlAlloc.getField("FRZ_QTY").getNumber();

                    ns.prepare(
                            "UPDATE ROQ_DTL SET ALLOC_QTY = $IIF$(ALLOC_QTY IS NULL, 0, ALLOC_QTY) + :FRZ_QTY1, FRZ_QTY = $IIF$(FRZ_QTY IS NULL, 0, FRZ_QTY) - :FRZ_QTY2 WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_ID = :PROD_ID");

                    ns.setBigDecimal("UNIT_ID", srcUnitId);
                    ns.setString("ROQ_NUM", rcRoqDtlAlloc.getField("ROQ_NUM").getString());
                    ns.setBigDecimal("PROD_ID", rcRoqDtlAlloc.getField("PROD_ID").getNumber());
                    ns.setBigDecimal("FRZ_QTY1", frzQty);
                    ns.setBigDecimal("FRZ_QTY2", frzQty);
                    ns.executeUpdate();
                }

                if (rsRoqDtlAlloc.recordCount() > 0) {
                    // The map is cleared first so no RIQ_NUM entry remains among the ROQ header
                    // keys.
                    hm.clear();

                    helper.table = "ROQ_DTL";
                    hm.put("UNIT_ID", srcUnitId);
                    hm.put("ROQ_NUM", rcRoqDtlAlloc.getField("ROQ_NUM").getString());

                    helper.foreignKeyValues = hm;

                    aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_QTY", "TTL_FRZ_QTY");
                    aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY");
                    helper.aggregate(aggregate, "ROQ");
                }

                if (bxiEnabled) {
                    RecordSet rsRoqBxiAlloc = new RecordSet();

                    ns.prepare(
                            "SELECT ROQ_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, FRZ_BOX FROM ROQ_BXI_ALLOC WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                    ns.setBigDecimal("UNIT_ID", srcUnitId);
                    ns.setBigDecimal("DOC_UNIT_ID", unitId);
                    ns.setString("DOC_NUM", rgaNum);
                    ns.setString("DOC_TYPE", "RGA");
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsRoqBxiAlloc);

                    ns.prepare(
                            "UPDATE ROQ_BXI_ALLOC SET ALLOC_BOX = FRZ_BOX, FRZ_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                    ns.setBigDecimal("UNIT_ID", srcUnitId);
                    ns.setBigDecimal("DOC_UNIT_ID", unitId);
                    ns.setString("DOC_NUM", rgaNum);
                    ns.setString("DOC_TYPE", "RGA");
                    ns.executeUpdate();

                    for (int i = 0; i < rsRoqBxiAlloc.recordCount(); i++) {
                        Record rcRoqBxiAlloc = rsRoqBxiAlloc.getRecord(i);

                        BigDecimal frzBox = rcRoqBxiAlloc.getField("FRZ_BOX").getNumber();

                        ns.prepare(
                                "UPDATE ROQ_BXI SET ALLOC_BOX = $IIF$(ALLOC_BOX IS NULL, 0, ALLOC_BOX) + :FRZ_BOX1, FRZ_BOX = $IIF$(FRZ_BOX IS NULL, 0, FRZ_BOX) - :FRZ_BOX2 WHERE UNIT_ID = :UNIT_ID AND ROQ_NUM = :ROQ_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

                        ns.setBigDecimal("UNIT_ID", srcUnitId);
                        ns.setString("ROQ_NUM", rcRoqBxiAlloc.getField("ROQ_NUM").getString());
                        ns.setBigDecimal("PROD_CLS_ID", rcRoqBxiAlloc.getField("PROD_CLS_ID").getNumber());
                        ns.setBigDecimal("COLOR_ID", rcRoqBxiAlloc.getField("COLOR_ID").getNumber());
                        ns.setString("EDITION", rcRoqBxiAlloc.getField("EDITION").getString());
                        ns.setString("EGN_STR", rcRoqBxiAlloc.getField("EGN_STR").getString());
                        ns.setBigDecimal("FRZ_BOX1", frzBox);
                        ns.setBigDecimal("FRZ_BOX2", frzBox);
                        ns.executeUpdate();
                    }

                    if (rsRoqBxiAlloc.recordCount() > 0) {
                        helper.table = "ROQ_BXI";

                        aggregate[0] = new ResolveHelper.Aggregate(0, "FRZ_BOX", "TTL_FRZ_BOX");
                        aggregate[1] = new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX");
                        helper.aggregate(aggregate, "ROQ");
                    }
                }
            }

            // The formula decides whether a regulation order is generated; a null or empty value
            // ends the method successfully after the release.
            String formula = WaiterFactory.getWaiter(SysParameterHome.class)
                    .getValue("REGULATION_ORDER_AUTO_GENERATE_FORMULA");

            if (formula == null || formula.length() <= 0) {
                return true;
            }

            // A formula that does not mention "RGA" anywhere also ends here without generating.
            if (formula.indexOf("RGA") >= 0) {
            } else {
                return true;
            }

            // Defaults: without a PROGRESS entry the generated order stays at PG, and without
            // RGO_TYPE the type comes from the RGA type below.
            String progress = "PG";
            String rgoType = null;

            // Formula clauses look like "RGA=RGO_TYPE:x+PROGRESS:y;..."
            for (String clause : formula.split(";")) {
                // Clauses are split on ";" and each into key and value on "=":
                // "RGA=RGO_TYPE:X+PROGRESS:CK" gives rgoType "X" and progress "CK". Only the first
                // clause keyed exactly "RGA" is used, because the loop body returns.
                String[] formulaParts = clause.split("=");

                if (formulaParts[0].equals("RGA")) {
                } else {
                    continue;
                }

                // A bare "RGA" clause without "=" keeps the defaults; within the value, parts are
                // split on "+" and each on ":".
                if (formulaParts.length == 2) {
                    for (String fp : formulaParts[1].split("\\+")) {
                        String[] rhsParts = fp.split(":");

                        if (rhsParts[0].equals("RGO_TYPE")) {
                            rgoType = rhsParts[1];
                        } else if (rhsParts[0].equals("PROGRESS")) {
                            progress = rhsParts[1];
                        }
                    }
                }

                // The order's empty structure comes from the order waiter, three record sets for
                // header, lines and extra lines.
                RegulationOrderHome regulationOrderHome = WaiterFactory
                        .getWaiter(RegulationOrderHome.class);
                VariantHolder voRegulationOrderKey = new VariantHolder();
                VariantHolder voDocumentInfo = new VariantHolder();
                VariantHolder voRegulationOrderStructure = new VariantHolder();

                voRegulationOrderStructure.value = new TransientRecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };

                if (!regulationOrderHome.getStructure(voRegulationOrderStructure, voSoftErrMsg)) {
                    throw new Exception(voSoftErrMsg.value);
                }

                RecordSet rsHeader = ((RecordSet[]) voRegulationOrderStructure.value)[0];
                RecordSet rsDetail = ((RecordSet[]) voRegulationOrderStructure.value)[1];
                RecordSet rsExtra = ((RecordSet[]) voRegulationOrderStructure.value)[2];

                RegulationApplicationHome regulationApplicationHome = WaiterFactory
                        .getWaiter(RegulationApplicationHome.class);
                VariantHolder voRegulationApplicationInfo = new VariantHolder();

                // An empty holder makes get create the three record sets itself, so header,
                // product lines and box lines are all loaded.
                if (!regulationApplicationHome.get(new Object[] { unitId, rgaNum }, voRegulationApplicationInfo,
                        voSoftErrMsg)) {
                    throw new Exception(voSoftErrMsg.value);
                }

                RecordSet rsRgaHeader = ((RecordSet[]) voRegulationApplicationInfo.value)[0];
                RecordSet rsRgaDetail = ((RecordSet[]) voRegulationApplicationInfo.value)[1];
                RecordSet rsRgaExtra = ((RecordSet[]) voRegulationApplicationInfo.value)[2];

                Record rcRgaHeader = rsRgaHeader.getRecord(0);

                // Without RGO_TYPE in the formula, the RGA's type record supplies its RGO_TYPE.
                if (rgoType == null) {
                    RgaTypeHome rgaTypeHome = WaiterFactory.getWaiter(RgaTypeHome.class);
                    VariantHolder voRgaTypeInfo = new VariantHolder();

                    voRgaTypeInfo.value = new TransientRecordSet();

                    if (!rgaTypeHome.get(rcRgaHeader.getField("RGA_TYPE").getString(), voRgaTypeInfo, voSoftErrMsg)) {
                        throw new Exception(voSoftErrMsg.value);
                    }

                    rgoType = ((RecordSet) voRgaTypeInfo.value).getRecord(0).getField("RGO_TYPE").getString();
                }

                RgoTypeHome rgoTypeHome = WaiterFactory.getWaiter(RgoTypeHome.class);
                VariantHolder voRgoTypeInfo = new VariantHolder();

                voRgoTypeInfo.value = new TransientRecordSet();

                // The RGO type record supplies the automation flags copied into the order header.
                if (!rgoTypeHome.get(rgoType, voRgoTypeInfo, voSoftErrMsg)) {
                    throw new Exception(voSoftErrMsg.value);
                }

                Record rcRgoType = ((RecordSet) voRgoTypeInfo.value).getRecord(0);
                Record rcHeader = rsHeader.append();

                // The order header starts as a copy of the RGA header's matching fields; the type,
                // flags and source document fields are then overwritten.
                rcHeader.copyFrom(rcRgaHeader, null);

                rcHeader.getField("RGO_TYPE").setString(rgoType);
                rcHeader.getField("PRC_AUTO_GEN").setString(rcRgoType.getField("PRC_AUTO_GEN").getString());
                rcHeader.getField("PRC_AUTO_CHK").setString(rcRgoType.getField("PRC_AUTO_CHK").getString());
                rcHeader.getField("PUC_AUTO_GEN").setString(rcRgoType.getField("PUC_AUTO_GEN").getString());
                rcHeader.getField("PUC_AUTO_CHK").setString(rcRgoType.getField("PUC_AUTO_CHK").getString());
                rcHeader.getField("DR_DIFF_JGD").setString(rcRgoType.getField("DR_DIFF_JGD").getString());
                rcHeader.getField("SRC_DOC_TYPE").setString("RGA");
                rcHeader.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
                rcHeader.getField("SRC_DOC_NUM").setString(rgaNum);
                // The document date is cleared, so the order's own add logic decides it.
                rcHeader.getField("DOC_DATE").setDate(null);
                rcHeader.post();

                SalesPriceHome salesPriceHome = WaiterFactory.getWaiter(SalesPriceHome.class);
                SalesRtRateHome salesRtRateHome = WaiterFactory.getWaiter(SalesRtRateHome.class);
                RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
                BigDecimal lastProdClsId = null;
                PriceValue srcSalesPriceValue = null;
                PriceValue destSalesPriceValue = null;
                BigDecimal sellRtnaRate = null;
                PriceValue srcRetailPriceValue = null;
                PriceValue destRetailPriceValue = null;
                Object price = null;
                String priceType = "SP";
                // The session's OWNER_ID is saved so finally can put back exactly that value after
                // the order is created under this RGA's unit.
                SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                BigDecimal topic = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

                try {
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

                    for (int i = 0; i < rsRgaDetail.recordCount(); i++) {
                        Record rcRgaDetail = rsRgaDetail.getRecord(i);
                        BigDecimal qty = rcRgaDetail.getField("QTY").getNumber();

                        // Product lines with QTY 0 are skipped and do not appear in the order.
                        if (qty.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }

                        BigDecimal prodClsId = rcRgaDetail.getField("PROD_CLS_ID").getNumber();
                        Record rcDetail = rsDetail.append();

                        rcDetail.copyFrom(rcRgaDetail, null);

                        // Sales prices are looked up again only when the class changes or the
                        // cached value is null: classes A, A, B trigger lookups on the first and
                        // third lines.
                        if (!prodClsId.equals(lastProdClsId) || srcSalesPriceValue == null) {
                            VariantHolder voSrcPriceInfo = new VariantHolder();

                            if (!salesPriceHome.get(null, srcUnitId, priceType, null, prodClsId, voSrcPriceInfo,
                                    voSoftErrMsg)) {
                                throw new Exception(voSoftErrMsg.value);
                            }

                            srcSalesPriceValue = (PriceValue) voSrcPriceInfo.value;
                        }

                        if (!prodClsId.equals(lastProdClsId) || destSalesPriceValue == null) {
                            VariantHolder voDestPriceInfo = new VariantHolder();

                            if (!salesPriceHome.get(null, destUnitId, priceType, null, prodClsId, voDestPriceInfo,
                                    voSoftErrMsg)) {
                                throw new Exception(voSoftErrMsg.value);
                            }

                            destSalesPriceValue = (PriceValue) voDestPriceInfo.value;
                        }

                        // The return rate of the destination unit is fetched whenever the class
                        // changes, and a failed lookup aborts the generation.
                        if (!prodClsId.equals(lastProdClsId)) {
                            VariantHolder voSellRtnaRateInfo = new VariantHolder();

                            if (!salesRtRateHome.get(null, destUnitId, null, prodClsId, voSellRtnaRateInfo,
                                    voSoftErrMsg)) {
                                throw new Exception(voSoftErrMsg.value);
                            }

                            sellRtnaRate = (BigDecimal) voSellRtnaRateInfo.value;
                        }

                        if (!prodClsId.equals(lastProdClsId) || srcRetailPriceValue == null) {
                            VariantHolder voSrcRetailPriceInfo = new VariantHolder();

                            // A missing retail price is not an error; the value becomes null and,
                            // with the null test above, is looked up again for the next line.
                            if (retailPriceHome.get(srcUnitId, srcUnitId, "PB", prodClsId,
                                    voSrcRetailPriceInfo, voSoftErrMsg)) {
                                srcRetailPriceValue = (PriceValue) voSrcRetailPriceInfo.value;
                            } else {
                                srcRetailPriceValue = null;
                            }
                        }

                        if (!prodClsId.equals(lastProdClsId) || destRetailPriceValue == null) {
                            VariantHolder voDestRetailPriceInfo = new VariantHolder();

                            if (retailPriceHome.get(destUnitId, destUnitId, "PB", prodClsId,
                                    voDestRetailPriceInfo, voSoftErrMsg)) {
                                destRetailPriceValue = (PriceValue) voDestRetailPriceInfo.value;
                            } else {
                                destRetailPriceValue = null;
                            }
                        }

                        lastProdClsId = prodClsId;

                        // Purchase and sales unit prices, discount and tax rates are all filled
                        // from the source unit's sales price; the destination sales price is
                        // fetched but not written into the line.
                        rcDetail.getField("PU_UNIT_PRICE").setNumber(srcSalesPriceValue.unitPrice);
                        rcDetail.getField("PU_DISC_RATE").setNumber(srcSalesPriceValue.discountRate);
                        rcDetail.getField("SL_UNIT_PRICE").setNumber(srcSalesPriceValue.unitPrice);
                        rcDetail.getField("SL_DISC_RATE").setNumber(srcSalesPriceValue.discountRate);
                        rcDetail.getField("SL_RTNA_RATE").setNumber(sellRtnaRate);
                        rcDetail.getField("PU_TAX_RATE").setNumber(srcSalesPriceValue.taxRate);
                        rcDetail.getField("SL_TAX_RATE").setNumber(srcSalesPriceValue.taxRate);

                        // The mark-up unit prices are set from the source sales price's
                        // finalPrice, each only when the retail price of its unit was found:
                        // destination retail for SL_MK_UNIT_PRICE, source retail for
                        // PU_MK_UNIT_PRICE.
                        if (destRetailPriceValue != null) {
                            rcDetail.getField("SL_MK_UNIT_PRICE").setNumber(srcSalesPriceValue.finalPrice);
                        }

                        if (srcRetailPriceValue != null) {
                            rcDetail.getField("PU_MK_UNIT_PRICE").setNumber(srcSalesPriceValue.finalPrice);
                        }

                        // The final price is unit price times discount rate: 12.5 at 0.8 gives
                        // 10.0, and with QTY 3 the value is 30.
                        BigDecimal fnlPrice = srcSalesPriceValue.unitPrice.multiply(srcSalesPriceValue.discountRate);

                        rcDetail.getField("PU_FNL_PRICE").setNumber(fnlPrice);
                        rcDetail.getField("SL_FNL_PRICE").setNumber(fnlPrice);
                        rcDetail.getField("PU_VAL").setNumber(fnlPrice.multiply(qty));

                        // Tax is taken out of the gross value: 30 / 1.13 = 26.5487 (four decimals,
                        // half up), times 0.13 gives 3.451331. A tax rate of -1 would make the
                        // divisor 0, so the tax is set to 0 instead.
                        BigDecimal tax = srcSalesPriceValue.taxRate.add(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0
                                ? BigDecimal.ZERO
                                : fnlPrice.multiply(qty)
                                        .divide(srcSalesPriceValue.taxRate.add(BigDecimal.ONE), 4, BigDecimal.ROUND_HALF_UP)
                                        .multiply(srcSalesPriceValue.taxRate);

                        rcDetail.getField("PU_TAX").setNumber(tax);
                        // A mark-up unit price left null (no retail price) leaves the mark-up value null.
                        rcDetail.getField("PU_MKV").setNumber(rcDetail.getField("PU_MK_UNIT_PRICE").isNull() ? null
                                : rcDetail.getField("PU_MK_UNIT_PRICE").getNumber().multiply(qty));
                        rcDetail.getField("SL_VAL").setNumber(fnlPrice.multiply(qty));
                        rcDetail.getField("SL_TAX").setNumber(tax);
                        rcDetail.getField("SL_MKV").setNumber(rcDetail.getField("SL_MK_UNIT_PRICE").isNull() ? null
                                : rcDetail.getField("SL_MK_UNIT_PRICE").getNumber().multiply(qty));
                        rcDetail.post();
                    }

                    // Extra lines are copied record by record from the RGA's box lines without
                    // price calculation.
                    for (int i = 0; i < rsRgaExtra.recordCount(); i++) {
                        Record rcDetail = rsExtra.append();

                        rcDetail.copyFrom(rsRgaExtra.getRecord(i), null);

                        rcDetail.post();
                    }

                    DeltaRecordSet[] masterDetailDeltas = new DeltaRecordSet[] { new DeltaRecordSet(),
                            new DeltaRecordSet(), new DeltaRecordSet() };

                    RecordSetHelper.saveToDeltaRecordSet(rsHeader, masterDetailDeltas[0]);
                    RecordSetHelper.saveToDeltaRecordSet(rsDetail, masterDetailDeltas[1]);
                    RecordSetHelper.saveToDeltaRecordSet(rsExtra, masterDetailDeltas[2]);

                    // The order is added with the three deltas; its new key comes back in
                    // voRegulationOrderKey for the confirm and check steps.
                    if (!regulationOrderHome.add(null, masterDetailDeltas, voRegulationOrderKey, voDocumentInfo,
                            voSoftErrMsg)) {
                        throw new Exception(voSoftErrMsg.value);
                    }

                    // PROGRESS "PG" or any unknown value stops after the add; "CN" adds a confirm,
                    // and "CK" adds a confirm and a check.
                    if (!progress.equals("CN") && !progress.equals("CK")) {
                        return true;
                    }

                    if (!regulationOrderHome.confirm(voRegulationOrderKey.value, null, voSoftErrMsg)) {
                        throw new Exception(voSoftErrMsg.value);
                    }

                    if (progress.equals("CK")) {
                        if (!regulationOrderHome.check(voRegulationOrderKey.value, null, voSoftErrMsg)) {
                            throw new Exception(voSoftErrMsg.value);
                        }
                    }

                    return true;
                } finally {
                    // finally revokes only a passkey granted here and restores the OWNER_ID value
                    // saved before the switch, on success or failure.
                    if (!hasPasskey) {
                        sysUserPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", topic);
                }
            }
        } catch (Exception ex) {
            // Any failure, including from the order waiter, formats the message and marks the
            // shared transaction for rollback.
            ExceptionFormat.format(ex, voSoftErrMsg);
            TxUnit.setRollback();

            return false;
        }

        // Reached when the formula mentions "RGA" but no clause is keyed exactly "RGA", for
        // example "XRGA=..."; nothing is generated.
        return true;
    }

   

}
