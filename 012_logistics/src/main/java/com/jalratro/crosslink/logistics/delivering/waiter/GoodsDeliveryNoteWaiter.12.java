package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
    private static final ResourceBundle bundle = ResourceBundle
        .getBundle(GoodsDeliveryNoteWaiter.class.getPackage().
                   getName() + ".Res"); //$NON-NLS-1$

    /**
     * Confirms a goods delivery note: checks and updates the note's progress,
     * warehouses, boxes and totals, then runs the wedge hook.
     */
    public boolean confirm(Object argument, VariantHolder<Object> resultHolder,
                           VariantHolder<String> errorHolder) {
        try {
            // The argument must be an Object[] holding the unit id as a BigDecimal and then the
            // note number, which is also used as the STB_NUM key throughout.
            BigDecimal unitId = (BigDecimal) ( (Object[]) argument)[0];
            String gdnNum = (String) ( (Object[]) argument)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The WHERE on PROGRESS makes this a compare-and-set from "PG" to "CN", so a note
            // already confirmed or not yet ready updates zero rows and is rejected; a second
            // confirm of the same note therefore fails here.
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS " +
                         "WHERE UNIT_ID = :UNIT_ID " +
                         "AND GDN_NUM = :GDN_NUM " +
                         "AND PROGRESS = :PROGRESS");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("NEW_PROGRESS", "CN");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("GDN"), gdnNum));
            }

            // A no-op update on STB serves as an existence check: it matches only a live,
            // unsuspended, uncancelled stock bill with no LDG_STB_NUM, and a zero row count
            // rejects the confirm.
            stmt.prepare("UPDATE STB SET FSCL_UNIT_ID = FSCL_UNIT_ID " +
                         "WHERE UNIT_ID = :UNIT_ID " +
                         "AND STB_NUM = :STB_NUM " +
                         "AND SUSPENDED = :SUSPENDED " +
                         "AND CANCELLED = :CANCELLED " +
                         "AND LDG_STB_NUM IS NULL");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", gdnNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("GDN"), gdnNum));
            }

            RecordSet docs = new RecordSet();

            stmt.prepare(
                "SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC " +
                "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), docs);

            if (docs.recordCount() > 0) {
                // Detail lines are refreshed once before each source document is started, and only
                // when the bill has any source documents.
                refreshStbDetail(unitId, gdnNum);
                for (int i = 0;
                             i < docs.recordCount();
                             i++) {
                    String docType = docs.getRecord(i).getField("SRC_DOC_TYPE").getString();
                    BigDecimal docUnitId = docs.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber();
                    String docNum = docs.getRecord(i).getField("SRC_DOC_NUM").getString();
                    startDocDeliver(docType, docUnitId, docNum, errorHolder);
                }
            }

            stmt.prepare(
                "SELECT B.WAREH_ID, B.LGC_WAREH_ID, B.SRC_DOC_TYPE, B.BXI_ENABLED, B.BOX_SCHD, B.BOX_REQD, B.TTL_RWD " +
                "FROM (GDN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();

            // Assumes the joined GDN/STB row exists; the two guarded updates above only prove the
            // GDN and STB rows exist separately, so an empty result makes the reads below fail and
            // the call return false.
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            BigDecimal lgcWarehId = rs.getBigDecimal("LGC_WAREH_ID");
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            boolean bxiEnabled = BoolStr.getBoolean(rs
                .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            boolean boxReqd = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            BigDecimal ttlRwd = rs.getBigDecimal("TTL_RWD");

            rs.close();

            SysParameterHome home = (SysParameterHome) WaiterFactory.
                getWaiter(SysParameterHome.class);
            String edition = home.getValue("PRODUCT_GLOBAL_EDITION");

            // An empty edition parameter turns this check off; otherwise any detail line whose
            // product has that edition blocks the confirm.
            if (edition.length() > 0) {
                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE " +
                    "A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.EDITION = :EDITION");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);
                stmt.setString("EDITION", edition);
                rs = stmt.executeQuery();
                if (rs.next() && rs.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum));
                }
            }

            // The empty check runs only when "CN" is among the semicolon-separated checking points
            // and direct box-up does not apply. Appending ";" lets the last entry match too, e.g.
            // "PG;CN" becomes "PG;CN;". The test is a substring match, so any entry ending in "CN"
            // also matches.
            if (! (BoolStr.getBoolean(home.getValue(
                "BOX_UP_DIRECTLY_ALLOWED")) && !boxSchd && boxReqd) &&
                (home.getValue(
                "GOODS_DELIVERY_NOTE_EMPTY_CHECKING_POINTS") + ";").indexOf(
                "CN;") >= 0) {

                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STB_DTL " +
                    "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);

                int cnt = 0;

                rs = stmt.executeQuery();
                if (rs.next()) {
                    cnt = rs.getInt("CNT");
                }
                rs.close();

                // A note with no nonzero quantity lines still counts as non-empty if it has
                // nonzero box lines, so the box table is counted only when the detail count is
                // zero.
                if (cnt <= 0) {
                    stmt.prepare(
                        "SELECT COUNT(*) AS CNT FROM STB_BXI " +
                        "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX <> 0");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STB_NUM", gdnNum);

                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        cnt = rs.getInt("CNT");
                    }
                    rs.close();
                }
                if (cnt <= 0) {
                    errorHolder.value = MessageFormat.format(bundle.getString(
                        "MSG_DELIVER_NOTE_EMPTY_IS_FORBIDDEN"),
                        DataModel.getDefault().getCaption("DELIVER"));
                    throw new Exception(errorHolder.value);
                }
            }

            boolean valid = ( (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null,
                         "GOODS_DELIVERY_NOTE_CONFIRM",
                         warehId, errorHolder);

            if (!valid) {
                throw new Exception(errorHolder.value);
            }

            // With no logical warehouse set, one is taken from the physical warehouse's LWA_MODE,
            // but only when the source type is null or neither "GDN" nor "GRN". "D" rejects the
            // confirm, "N" leaves the value null, and any other mode stores Global.UNKNOWN_ID on
            // the STB row. If WAREH_CLU has no row, nothing changes.
            if (lgcWarehId == null) {
                if (srcDocType ==
                    null ||! (srcDocType.equals("GDN") ||
                    srcDocType.equals("GRN"))) {
                    stmt.prepare(
                        "SELECT LWA_MODE FROM WAREH_CLU WHERE PHY_WAREH_ID = :PHY_WAREH_ID");
                    stmt.setBigDecimal("PHY_WAREH_ID", warehId);
                    ResultSet lwaModeRs = stmt.executeQuery();

                    if (lwaModeRs.next()) {
                        String lwaMode = lwaModeRs.getString("LWA_MODE");

                        // Assumes LWA_MODE is not null once a row exists; a null value throws here
                        // and rolls back the confirm.
                        if (lwaMode.equals("D")) {
                            throw new Exception(bundle.getString("MSG_PHYSICAL_WAREHOUSE_IS_DISABLED_WITHOUT_LOGICAL_WAREHOUSE"));
                        } else if (!lwaMode.equals("N")) {
                            lgcWarehId = Global.UNKNOWN_ID;

                        }
                    }
                    lwaModeRs.close();
                    if (lgcWarehId != null) {
                        stmt.prepare(
                            "UPDATE STB SET LGC_WAREH_ID = :LGC_WAREH_ID " +
                            "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                        stmt.setBigDecimal("LGC_WAREH_ID", lgcWarehId);
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("STB_NUM", gdnNum);
                        stmt.executeUpdate();
                    }
                }
            } else {
                // An explicitly set logical warehouse must be linked to the physical warehouse in
                // WAREH_CLU_DTL, or the confirm fails.
                stmt.prepare(
                    "SELECT 1 FROM WAREH_CLU_DTL WHERE PHY_WAREH_ID = :PHY_WAREH_ID AND LGC_WAREH_ID = :LGC_WAREH_ID");
                stmt.setBigDecimal("PHY_WAREH_ID", warehId);
                stmt.setBigDecimal("LGC_WAREH_ID", lgcWarehId);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    rs.close();
                    throw new Exception(bundle.getString(
                        "MSG_INVALID_LOGICAL_WAREHOUSE"));
                }
                rs.close();
            }

            boolean deleteZeroDtl = BoolStr.getBoolean(new PatternedCodeTable(
                home.getValue(
                "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(new String[] {
                "GDN"}, null));

            boolean checkEmptyDoc = BoolStr.getBoolean(new PatternedCodeTable(home.getValue(
                "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] {
                "GDN"}, null));

            // Zero-quantity detail lines are removed first, and TTL_QTY and TTL_EXPD_QTY on STB
            // are then re-aggregated so the header totals match the detail lines that remain.
            if (deleteZeroDtl) {
                stmt.prepare(
                    "DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY = 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);
                stmt.executeUpdate();

                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.
                    Aggregate[2];

                aggregates[0] = new ResolveHelper.Aggregate(
                    0,
                    "QTY",
                    "TTL_QTY");
                aggregates[1] = new ResolveHelper.Aggregate(0,
                    "EXPD_QTY",
                    "TTL_EXPD_QTY");

                ResolveHelper helper = new ResolveHelper();

                helper.db = TxUnit.getConnection();
                helper.table = "STB_DTL";

                HashMap<String, Object> foreignKeyVals = new HashMap<String, Object>();

                foreignKeyVals.put("UNIT_ID", unitId);
                foreignKeyVals.put("STB_NUM", gdnNum);
                helper.foreignKeyValues = foreignKeyVals;
                helper.aggregate(aggregates, "STB");

                // A zero-box line is kept if some remaining detail product still matches its spec
                // string, class, color and edition, so only box lines left without any product are
                // dropped.
                stmt.prepare(
                    "DELETE FROM STB_BXI " +
                    "WHERE UNIT_ID = :UNIT_ID " +
                    "AND STB_NUM = :STB_NUM " +
                    "AND BOX = 0 " +
                    "AND NOT EXISTS (" +
                    "SELECT 1 FROM (" +
                    "(STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN EGN_TBL_DTL C ON (B.SPEC_ID = C.SPEC_ID)" +
                    ") WHERE " +
                    "A.UNIT_ID = STB_BXI.UNIT_ID AND A.STB_NUM = STB_BXI.STB_NUM AND C.EGN_STR = STB_BXI.EGN_STR " +
                    "AND B.PROD_CLS_ID = STB_BXI.PROD_CLS_ID AND B.COLOR_ID = STB_BXI.COLOR_ID AND B.EDITION = STB_BXI.EDITION)");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);
                stmt.executeUpdate();

                ResolveHelper.Aggregate[] aggregates1 = new ResolveHelper.
                    Aggregate[2];

                aggregates1[0] = new ResolveHelper.Aggregate(
                    0,
                    "BOX",
                    "TTL_BOX");
                aggregates1[1] = new ResolveHelper.Aggregate(
                    0,
                    "EXPD_BOX",
                    "TTL_EXPD_BOX");
                helper.table = "STB_BXI";
                helper.aggregate(aggregates1, "STB");

                // With BOX_REQD set, zero-box STB_BOX rows without a matching BOX_DTL product are
                // removed as well; the totals are then re-aggregated from STB_BXI again.
                if (boxReqd) {
                    stmt.prepare(
                        "DELETE FROM STB_BOX " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND STB_NUM = :STB_NUM " +
                        "AND BOX = 0 " +
                        "AND NOT EXISTS (" +
                        "SELECT 1 FROM (" +
                        "STB_DTL A INNER JOIN BOX_DTL B ON (A.PROD_ID = B.PROD_ID)" +
                        ") WHERE " +
                        "A.UNIT_ID = STB_BOX.UNIT_ID AND A.STB_NUM = STB_BOX.STB_NUM AND B.BOX_CODE = STB_BOX.BOX_CODE)");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STB_NUM", gdnNum);
                    stmt.executeUpdate();

                    ResolveHelper.Aggregate[] aggregates2 = new ResolveHelper.
                        Aggregate[2];

                    aggregates2[0] = new ResolveHelper.Aggregate(
                        0,
                        "BOX",
                        "TTL_BOX");
                    aggregates2[1] = new ResolveHelper.Aggregate(
                        0,
                        "EXPD_BOX",
                        "TTL_EXPD_BOX");
                    helper.table = "STB_BXI";
                    helper.aggregate(aggregates2, "STB");
                }
            }

            // This runs after zero-line removal, so a note that held only zero-quantity lines can
            // be left empty here and be rejected.
            if (checkEmptyDoc) {

                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STB_DTL " +
                    "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);

                rs = stmt.executeQuery();

                if (! (rs.next() && rs.getInt("CNT") != 0)) {
                    rs.close();
                    errorHolder.value = MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum);
                    throw new Exception(errorHolder.value);
                }
                rs.close();
            }

            // Box-item quantities are compared against detail quantities only when box items are
            // enabled, boxes are not required, and the source is not a stock-take ("STT").
            if (bxiEnabled && !boxReqd &&
                (srcDocType == null || !srcDocType.equals("STT"))) {
                DocumentChecker.checkBxiAgainstDetail(
                    TxUnit.getConnection(),
                    "STB_BXI",
                    "STB_DTL",
                    new String[] {
                    "UNIT_ID", "STB_NUM"},
                    new Object[] {
                    unitId, gdnNum},
                    new String[] {
                    "BOX"},
                    new String[] {
                    "QTY"});
            }

            // A null or zero total reward skips allocation; compareTo is used so that values such
            // as 0.00 count as zero.
            if (ttlRwd != null && ttlRwd.compareTo(BigDecimal.ZERO) != 0) {
                allocateReward(unitId, gdnNum, ttlRwd);
            }

            stmt.close();

            // The wedge hook runs only after every check and update above has passed, inside the
            // same transaction, so a failure in it still rolls back the confirm.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() +
                             ".confirm", argument);

            // Passing a null resultHolder skips reloading the note and just reports success.
            return resultHolder == null ? true :
                ( (GoodsDeliveryNoteHome) WaiterFactory.getWaiter(
                    GoodsDeliveryNoteHome.class)).get(argument, resultHolder,
                    errorHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
}
