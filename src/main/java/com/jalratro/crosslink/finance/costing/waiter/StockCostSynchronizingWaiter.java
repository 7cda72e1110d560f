/*
 * Manages pending cost-synchronization tasks stored in PC_SYN_TASK. Each task is keyed by document
 * type, unit, document number and cost unit, and carries a T/F SUSPENDED flag. list loads task
 * rows matching caller criteria into a supplied RecordSet, while suspend and resume flip the flag
 * for one row and fail unless exactly one row changes. execute deletes an unsuspended task and,
 * when the SYNCHRONIZE_PLANNED_COST_BY_PURCHASE_PRICE parameter is on, derives per-product prices
 * from the SPN or PPN document and pushes them through a stock cost adjustment bill via add,
 * confirm, check and post. Every method reports failure by returning false with a formatted
 * message in its holder; suspend, resume and execute also call TxUnit.setRollback first.
 */
package com.jalratro.crosslink.finance.costing.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostAdjustmentBillHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostSynchronizingHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class StockCostSynchronizingWaiter implements StockCostSynchronizingHome {
    /**
     * No WHERE clause is written here; list relies on ProvideHelper.composeSql to add any
     * filtering from its criteria.
     */
    private final static String LIST_QUERY =
        "SELECT DOC_TYPE, UNIT_ID, DOC_NUM, COST_UNIT_ID, SUSPENDED, REMARKS"
        + " FROM PC_SYN_TASK";

    /**
     * Fills the RecordSet the caller placed in result.value, so result.value must already hold a
     * RecordSet; none is created here. On any exception the message goes into eleNam and false is
     * returned; this method only reads and does not call TxUnit.setRollback.
     */
    public boolean list(Object criteria,
        VariantHolder<Object> result, VariantHolder<String> eleNam) throws RemoteException {
        try {
            RecordSet recordSet = (RecordSet)result.value;
            ResultSet resultSet = null;
            Connection conn = TxUnit.getConnection();
            NamedStatement nstmt = new NamedStatement(conn);
            ProvideHelper.composeSql(nstmt, LIST_QUERY, "", "", "", "",
                criteria, null);
            resultSet = nstmt.executeQuery();
            RecordSetHelper.loadFromResultSet(resultSet, recordSet);
            nstmt.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, eleNam);
        }
        return false;
    }

    /**
     * key must be an Object[] of at least four elements: document type (String), unit id
     * (BigDecimal), document number (String), cost unit id (BigDecimal). Any other shape raises a
     * cast or index exception, which is caught and reported. errorText is read first as the
     * optional remark to store, and is overwritten with the error message if the call fails.
     */
    public boolean suspend(Object key,
        VariantHolder<String> errorText) throws RemoteException {
        try {
            String docType =
                (String)((Object[])key)[0];

            BigDecimal unitId =
                (BigDecimal)((Object[])key)[1];

            String docNum =
                (String)((Object[])key)[2];

            BigDecimal costUnitId =
                (BigDecimal)((Object[])key)[3];



            Connection conn = TxUnit.getConnection();
            NamedStatement nstmt = new NamedStatement(conn);

            // The remark arrives through the error holder; when it is null or empty the SET clause
            // omits REMARKS, so the stored remark is left as it was.
            String remarks = errorText.value;
            StringBuilder sql = new StringBuilder(
                "UPDATE PC_SYN_TASK SET SUSPENDED = :NEW_SUSPENDED ")
                .append(remarks == null || remarks.length() <= 0 ? ""
                : ", REMARKS = :REMARKS ")
                .append("WHERE DOC_TYPE = :DOC_TYPE AND UNIT_ID = :UNIT_ID "
                + "AND ")
                .append("DOC_NUM = :DOC_NUM AND COST_UNIT_ID = :COST_UNIT_ID "
                + "AND SUSPENDED = :SUSPENDED");
            nstmt.prepare(sql.toString());
            nstmt.setString("NEW_SUSPENDED", "T");
            nstmt.setString("DOC_TYPE", docType);
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("DOC_NUM", docNum);
            nstmt.setBigDecimal("COST_UNIT_ID", costUnitId);
            // Matching only rows still at F makes the update conditional, so an already suspended
            // or missing task changes zero rows.
            nstmt.setString("SUSPENDED", "F");
            // Binds REMARKS under the same condition used to build the SQL, so the placeholder and
            // its parameter always appear together.
            if (remarks != null && remarks.length() > 0) {
                nstmt.setString("REMARKS", remarks);
            }
            // Exactly one row must change; the error message is formatted with the table caption
            // and the key array.
            if (nstmt.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                    DataModel.getDefault().getCaption("PC_SYN_TASK"), key));
            }
            nstmt.close();
            return true;
        } catch (Exception exception) {
            // Rollback is flagged, then errorText, including any remark passed in, is replaced by
            // the formatted exception.
            TxUnit.setRollback();
            ExceptionFormat.format(exception, errorText);
        }
        return false;
    }

    /**
     * Reverses suspend with the same key layout, setting SUSPENDED from T back to F. It succeeds
     * only when exactly one row changes, so resuming an active or missing task fails. REMARKS is
     * not touched, and errorText is used only for output.
     */
    public boolean resume(Object key,
        VariantHolder<String> errorText) throws RemoteException {
        try {
            String docType =
                (String)((Object[])key)[0];

            BigDecimal unitId =
                (BigDecimal)((Object[])key)[1];

            String docNum =
                (String)((Object[])key)[2];

            BigDecimal costUnitId =
                (BigDecimal)((Object[])key)[3];



            Connection conn = TxUnit.getConnection();
            NamedStatement nstmt = new NamedStatement(conn);
            nstmt.prepare(
                "UPDATE PC_SYN_TASK SET SUSPENDED = :NEW_SUSPENDED "
                + "WHERE DOC_TYPE = :DOC_TYPE AND UNIT_ID = :UNIT_ID AND "
                + "DOC_NUM = :DOC_NUM AND COST_UNIT_ID = :COST_UNIT_ID AND "
                + "SUSPENDED = :SUSPENDED");
            nstmt.setString("NEW_SUSPENDED", "F");
            nstmt.setString("DOC_TYPE", docType);
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("DOC_NUM", docNum);
            nstmt.setBigDecimal("COST_UNIT_ID", costUnitId);
            nstmt.setString("SUSPENDED", "T");
            // Zero rows here means the task does not exist or is not currently suspended.
            if (nstmt.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                    DataModel.getDefault().getCaption("PC_SYN_TASK"), key));
            }
            nstmt.close();
            return true;
        } catch (Exception exception) {
            TxUnit.setRollback();
            ExceptionFormat.format(exception, errorText);
        }
        return false;
    }

    /**
     * Consumes one active synchronization task and, if configured, turns it into a posted cost
     * adjustment. The fourth key element is the cost unit id: it serves as owner for the parameter
     * lookup, as vendee when resolving vendors, and as session OWNER_ID while the bill is posted.
     * Returns true also when nothing was synchronized, and false only after an exception, with
     * rollback flagged for the deletion as well.
     */
    public boolean execute(Object key,
        VariantHolder<String> errorText) throws RemoteException {
        try {
            String docType =
                (String)((Object[])key)[0];

            BigDecimal unitId =
                (BigDecimal)((Object[])key)[1];

            String docNum =
                (String)((Object[])key)[2];

            BigDecimal ownerId =
                       (BigDecimal)((Object[])key)[3];


            // vendeeId starts as the cost unit and is replaced only when the SPN fallback through
            // SPN_SCP joined with PSA finds a row.
            BigDecimal vendeeId = ownerId;


            Connection conn = TxUnit.getConnection();
            NamedStatement nstmt = new NamedStatement(conn);
            // Deleting first claims the task; only rows with SUSPENDED = F qualify, so suspended
            // tasks stay in place.
            nstmt.prepare(
                "DELETE FROM PC_SYN_TASK "
                    + "WHERE DOC_TYPE = :DOC_TYPE AND UNIT_ID = :UNIT_ID AND "
                    + "DOC_NUM = :DOC_NUM AND COST_UNIT_ID = :COST_UNIT_ID AND "
                    + "SUSPENDED = :SUSPENDED");
            nstmt.setString("DOC_TYPE", docType);
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("DOC_NUM", docNum);
            nstmt.setBigDecimal("COST_UNIT_ID", ownerId);
            nstmt.setString("SUSPENDED", "F");
            // Zero deleted rows means there is no active task for this key, which is treated as
            // success with nothing to do.
            if (nstmt.executeUpdate() == 0) {
                return true;
            }

            SysParameterHome sysParameterHome = WaiterFactory.
                getWaiter(SysParameterHome.class);
            HashMap parameters = new HashMap();
            parameters.put("OWNER_ID", ownerId);


            // do sync from purchase price list.
            for (int i = 0; i < 1; ++i) {
                // The parameter is resolved for OWNER_ID = cost unit and read as a boolean; when
                // it is off, the task is simply consumed.
                if (!BoolStr.getBoolean(sysParameterHome.getValueByEnv(
                    "SYNCHRONIZE_PLANNED_COST_BY_PURCHASE_PRICE", parameters))) {
                    break;
                }

                // synchronizing planned cost doc
                StockCostAdjustmentBillHome stockCostAdjustmentBillHome = WaiterFactory.
                    getWaiter(StockCostAdjustmentBillHome.class);

                VariantHolder<Object> recordSetArray = new VariantHolder<Object>();
                recordSetArray.value = new RecordSet[] {
                                       new RecordSet(), new RecordSet()};
                // getStructure fills the two pre-created RecordSets with the bill's master and
                // detail layout; on failure its message is already in errorText and is rethrown.
                if (!stockCostAdjustmentBillHome.getStructure(recordSetArray,
                    errorText)) {
                    throw new Exception(errorText.value);
                }
                RecordSet masterSrs =
                    ((RecordSet[])recordSetArray.value)[0];
                RecordSet detailSrs =
                    ((RecordSet[])recordSetArray.value)[1];

                // A single master row with cost group Global.GLOBAL_ID; detail rows are appended
                // later from the price query.
                Record record = masterSrs.append();
                record.getField("COST_GRP_ID").setNumber(Global.GLOBAL_ID);
                record.post();

                RecordSet priceSrs = new RecordSet();

                // For SPN documents the vendor vdrId is resolved in up to four steps, each tried
                // only while vdrId is still zero: the SPN_SCP row for this vendee, the unit
                // hierarchy when HAND_ON is set, any SPN_SCP row with an R-controlled PSA, and
                // finally the document's own unit.
                if (docType.equals("SPN")) {
                    BigDecimal vdrId = BigDecimal.ZERO;
                    String prcScp = "";
                    boolean rsvUnit = false;
                    String xpType = "";
                    String unitHierId = "";

                    boolean handOn = false;

                    // Set when the vendor came from the SPN_SCP row for this vendee or from the
                    // final fallback to the document's unit; it gates the price query that
                    // excludes products with XPL rows.
                    boolean isSpnScpExists = false;

                    nstmt.prepare("SELECT PRC_SCP, RSV_UNIT, XP_TYPE, UNIT_HIER_ID, HAND_ON " +
                        "FROM SPN WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM");
                    nstmt.setBigDecimal("UNIT_ID", unitId);
                    nstmt.setString("SPN_NUM", docNum);
                    ResultSet rs = nstmt.executeQuery();
                    // A missing SPN header leaves the defaults: empty PRC_SCP and both flags
                    // false, so the hierarchy lookup and the XPL-filtered query are both skipped.
                    if (rs.next()) {
                        prcScp = rs.getString("PRC_SCP");
                        rsvUnit = BoolStr.getBoolean(rs.getString("RSV_UNIT"));
                        xpType = rs.getString("XP_TYPE");
                        unitHierId = rs.getString("UNIT_HIER_ID");
                        handOn = BoolStr.getBoolean(rs.getString("HAND_ON"));
                    }
                    rs.close();

                    nstmt.prepare("SELECT VENDER_ID FROM SPN_SCP WHERE UNIT_ID = :UNIT_ID AND SPN_NUM = :SPN_NUM AND VENDEE_ID = :VENDEE_ID");
                    nstmt.setBigDecimal("UNIT_ID", unitId);
                    nstmt.setString("SPN_NUM", docNum);
                    nstmt.setBigDecimal("VENDEE_ID", ownerId);
                    rs = nstmt.executeQuery();
                    if (rs.next()) {
                        vdrId = rs.getBigDecimal("VENDER_ID");
                        isSpnScpExists = true;
                    }
                    rs.close();

                    if (vdrId.compareTo(BigDecimal.ZERO) == 0 && handOn) {
                        // Looks up the cost unit, bound as UNIT_ID, inside the document's unit
                        // hierarchy, requiring its unit classification to be type VE; the
                        // hierarchy row's OWNER_ID becomes the vendor.
                        nstmt.prepare("SELECT A.OWNER_ID FROM SYS_UNIT_HIER_DTL A INNER JOIN SYS_UNIT_CLSF B ON (A.OWNER_ID = B.OWNER_ID AND A.UNIT_ID = B.UNIT_ID) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID = :UNIT_ID AND B.UNIT_TYPE = :UNIT_TYPE");
                        nstmt.setString("UNIT_HIER_ID", unitHierId);
                        nstmt.setBigDecimal("UNIT_ID", ownerId);
                        nstmt.setString("UNIT_TYPE", "VE");
                        rs = nstmt.executeQuery();
                        if (rs.next()) {
                            vdrId = rs.getBigDecimal("OWNER_ID");
                        }
                        rs.close();
                    }

                    if (vdrId.compareTo(BigDecimal.ZERO) == 0) {
                        // Takes the first scope row of the document that has an R-controlled PSA
                        // between its vendor and vendee. This is the only step that also changes
                        // vendeeId, so later price queries use that vendee while the VENDER check
                        // below still binds the cost unit.
                        nstmt.prepare("SELECT A.VENDEE_ID, A.VENDER_ID FROM SPN_SCP A INNER JOIN PSA B ON (A.VENDER_ID = B.VENDER_ID AND A.VENDEE_ID = B.SL_PRL_REF_ID AND B.PSA_CTLR = 'R') WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM");
                        nstmt.setBigDecimal("UNIT_ID", unitId);
                        nstmt.setString("SPN_NUM", docNum);
                        rs = nstmt.executeQuery();
                        if (rs.next()) {
                            vdrId = rs.getBigDecimal("VENDER_ID");
                            vendeeId = rs.getBigDecimal("VENDEE_ID");
                        }
                        rs.close();
                    }
                    // As a last resort the document's own unit acts as vendor, and isSpnScpExists
                    // is forced true so the XPL filter can apply.
                    if (vdrId.compareTo(BigDecimal.ZERO) == 0) {
                        vdrId = unitId;
                        isSpnScpExists = true;
                    }

                    // The resolved vendor must be a VENDER row owned by the cost unit with
                    // PSA_CTLR R; otherwise break skips synchronization. For example, if vdrId
                    // fell back to unitId and no such row exists, the task is deleted and execute
                    // returns true with no bill.
                    nstmt.prepare("SELECT PSA_CTLR FROM VENDER WHERE VENDER_ID = :VENDER_ID AND OWNER_ID = :VENDEE_ID AND PSA_CTLR = :PSA_CTLR");
                    nstmt.setBigDecimal("VENDER_ID", vdrId);
                    nstmt.setBigDecimal("VENDEE_ID", ownerId);
                    nstmt.setString("PSA_CTLR", "R");
                    rs = nstmt.executeQuery();
                    if (rs.next()) {
                        rs.close();
                    } else {
                        rs.close();
                        break;
                    }

                    // With PRC_SCP D, RSV_UNIT set and isSpnScpExists true, products that have an
                    // XPL row for this vendor, vendee, controller R and the document's XP_TYPE are
                    // left out through the left join and the D.PROD_CLS_ID IS NULL test.
                    if (prcScp.equals("D") && rsvUnit && isSpnScpExists) {
                        // Price per product: when PRC_PLCY is D, the stored FNL_PRICE; otherwise
                        // UNIT_PRICE times the highest PSA_DR rate for the product's category,
                        // else the PSA default rate on that category's row, else 1. Example:
                        // UNIT_PRICE 20 with category rates 0.9 and 0.8 uses MAX 0.9 and gives 18.
                        // A category with no row in subquery C gets both rates null, so the
                        // multiplier is 1.
                        nstmt.prepare(
                            "SELECT A.PROD_CLS_ID, " +
                            "$IIF$(A.PRC_PLCY = 'D', A.FNL_PRICE, A.UNIT_PRICE * " +
                            "$IIF$(C.CAT_DISC_RATE IS NULL, " +
                            "$IIF$(C.DFLT_DISC_RATE IS NULL, 1, C.DFLT_DISC_RATE), C.CAT_DISC_RATE)) AS FNL_PRICE " +
                            "FROM ((SPN_DTL A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                            "LEFT OUTER JOIN (SELECT B.PROD_CAT_ID, A.DFLT_DISC_RATE, MAX(B.DISC_RATE) AS CAT_DISC_RATE " +
                            "FROM PSA A LEFT OUTER JOIN PSA_DR B ON (A.VENDER_ID = B.VENDER_ID AND " +
                            "A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR) " +
                            "WHERE A.VENDER_ID = :VENDER_ID_1 AND A.VENDEE_ID = :VENDEE_ID_1 AND A.PSA_CTLR = :PSA_CTLR_1 " +
                            "GROUP BY B.PROD_CAT_ID, A.DFLT_DISC_RATE ) C ON (B.PROD_CAT_ID = C.PROD_CAT_ID)) " +
                            "LEFT OUTER JOIN XPL D ON (D.VENDER_ID = :VENDER_ID_2 AND D.VENDEE_ID = :VENDEE_ID_2 AND " +
                            "D.PRC_CTLR = :PRC_CTLR_2 AND D.XP_TYPE = :XP_TYPE_2 AND A.PROD_CLS_ID = D.PROD_CLS_ID)" +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM AND D.PROD_CLS_ID IS NULL");
                            // Suffixed names keep the PSA subquery and the XPL join bound
                            // separately, even though both take the same vendor and vendee.
                            nstmt.setBigDecimal("VENDER_ID_1", vdrId);
                            nstmt.setBigDecimal("VENDEE_ID_1", vendeeId);
                            nstmt.setString("PSA_CTLR_1", "R");
                            nstmt.setBigDecimal("VENDER_ID_2", vdrId);
                            nstmt.setBigDecimal("VENDEE_ID_2", vendeeId);
                            nstmt.setString("PRC_CTLR_2", "R");
                            nstmt.setString("XP_TYPE_2", xpType);

                    } else {
                        nstmt.prepare("SELECT A.PROD_CLS_ID, " +
                            "$IIF$(A.PRC_PLCY = 'D', A.FNL_PRICE, A.UNIT_PRICE * " +
                            "$IIF$(C.CAT_DISC_RATE IS NULL, " +
                            "$IIF$(C.DFLT_DISC_RATE IS NULL, 1, C.DFLT_DISC_RATE), C.CAT_DISC_RATE)) AS FNL_PRICE " +
                            "FROM ((SPN_DTL A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                            "LEFT OUTER JOIN (SELECT B.PROD_CAT_ID, A.DFLT_DISC_RATE, MAX(B.DISC_RATE) AS CAT_DISC_RATE " +
                            "FROM PSA A LEFT OUTER JOIN PSA_DR B ON (A.VENDER_ID = B.VENDER_ID AND " +
                            "A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR) " +
                            "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR " +
                            "GROUP BY B.PROD_CAT_ID, A.DFLT_DISC_RATE ) C ON (B.PROD_CAT_ID = C.PROD_CAT_ID)) " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.SPN_NUM = :SPN_NUM");
                        nstmt.setBigDecimal("VENDER_ID", vdrId);
                        nstmt.setBigDecimal("VENDEE_ID", vendeeId);
                        nstmt.setString("PSA_CTLR", "R");
                    }


                    // UNIT_ID and SPN_NUM are bound after either prepare because both query
                    // variants filter on them.
                    nstmt.setBigDecimal("UNIT_ID", unitId);
                    nstmt.setString("SPN_NUM", docNum);
                    RecordSetHelper.loadFromResultSet(nstmt.executeQuery(),
                        priceSrs);
                    nstmt.close();
                } else if (docType.equals("PPN")) {
                    BigDecimal defaultVdrId = null;

                    String prcScp = "";
                    nstmt.prepare("SELECT PRC_SCP FROM PPN WHERE UNIT_ID = :UNIT_ID AND PPN_NUM = :PPN_NUM");
                    nstmt.setBigDecimal("UNIT_ID", unitId);
                    nstmt.setString("PPN_NUM", docNum);
                    ResultSet rs = nstmt.executeQuery();
                    if (rs.next()) {
                        prcScp = rs.getString("PRC_SCP");
                    }
                    rs.close();
                    if (prcScp.equals("U")) {
                        nstmt.prepare("SELECT MAX(VENDER_ID) AS DFLT_VDR_ID FROM PPN_SCP WHERE UNIT_ID = :UNIT_ID AND PPN_NUM = :PPN_NUM");
                        nstmt.setBigDecimal("UNIT_ID", unitId);
                        nstmt.setString("PPN_NUM", docNum);
                        RecordSet defaultRecordSet = new RecordSet();
                        RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), defaultRecordSet);
                        nstmt.close();
                        // The record count is checked before reading record 0 of the MAX result.
                        if (defaultRecordSet.recordCount() > 0) {
                            defaultVdrId = defaultRecordSet.getRecord(0).getField("DFLT_VDR_ID").getNumber();
                        }
                    }



                    // Without a default vendor the price is FNL_PRICE, or UNIT_PRICE when
                    // FNL_PRICE is null, with no discount applied.
                    if (defaultVdrId == null) {
                        nstmt.prepare(
                            "SELECT A.PROD_CLS_ID, " +
                            "$IIF$(A.FNL_PRICE IS NULL, A.UNIT_PRICE, A.FNL_PRICE) " +
                            "AS FNL_PRICE FROM PPN_DTL A " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.PPN_NUM = :PPN_NUM");
                    } else {
                        nstmt.prepare(
                            "SELECT A.PROD_CLS_ID, " +
                            "$IIF$(A.PRC_PLCY = 'D', A.FNL_PRICE, A.UNIT_PRICE * " +
                            "$IIF$(C.CAT_DISC_RATE IS NULL, " +
                            "$IIF$(C.DFLT_DISC_RATE IS NULL, 1, C.DFLT_DISC_RATE), C.CAT_DISC_RATE)) AS FNL_PRICE " +
                            "FROM ((PPN_DTL A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                            "LEFT OUTER JOIN (SELECT B.PROD_CAT_ID, A.DFLT_DISC_RATE, MAX(B.DISC_RATE) AS CAT_DISC_RATE " +
                            "FROM PSA A LEFT OUTER JOIN PSA_DR B ON (A.VENDER_ID = B.VENDER_ID AND " +
                            "A.VENDEE_ID = B.VENDEE_ID AND A.PSA_CTLR = B.PSA_CTLR) " +
                            "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR " +
                            "GROUP BY B.PROD_CAT_ID, A.DFLT_DISC_RATE ) C ON (B.PROD_CAT_ID = C.PROD_CAT_ID)) " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.PPN_NUM = :PPN_NUM");
                        // Here the document's unit is the vendee and the agreement controller is
                        // E, unlike the SPN path, which uses R.
                        nstmt.setBigDecimal("VENDER_ID", defaultVdrId);
                        nstmt.setBigDecimal("VENDEE_ID", unitId);
                        nstmt.setString("PSA_CTLR", "E");
                    }


                    nstmt.setBigDecimal("UNIT_ID", unitId);
                    nstmt.setString("PPN_NUM", docNum);
                    RecordSetHelper.loadFromResultSet(nstmt.executeQuery(),
                        priceSrs);
                    nstmt.close();
                } else break;

                // When no products are priced, no bill is created.
                if (priceSrs.recordCount() == 0) {
                    break;
                }

                // Each price row becomes one detail line with the price rounded to four decimals
                // half-up; for example, 17.12345 becomes 17.1235 and 17.12344 becomes 17.1234.
                for (int j = 0; j < priceSrs.recordCount(); ++j) {
                    Record r = priceSrs.getRecord(j);
                    record = detailSrs.append();
                    record.getField("PROD_CLS_ID").setNumber(
                        r.getField("PROD_CLS_ID").getNumber());
                    record.getField("CUR_UNIT_COST").setNumber(r.getField(
                        "FNL_PRICE").
                        getNumber().setScale(4, BigDecimal.ROUND_HALF_UP));
                    record.post();
                }

                DeltaRecordSet deltaMaster = new DeltaRecordSet();
                DeltaRecordSet deltaDetail = new DeltaRecordSet();

                // add receives the bill as two delta sets, master first and then detail.
                RecordSetHelper.saveToDeltaRecordSet(masterSrs, deltaMaster);
                RecordSetHelper.saveToDeltaRecordSet(detailSrs, deltaDetail);
                VariantHolder<Object> keyHolder = new VariantHolder<Object>();

                SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
                // The passkey state and the session's OWNER_ID and USER_ID are captured before
                // they change so the finally block can restore them.
                boolean hasPasskey = sysUserPaHome.hasPasskey();

                BigDecimal ownerId2 = (BigDecimal)WaiterFactory.getSession().
                    getContext().getTopic("OWNER_ID");
                BigDecimal userId2 = (BigDecimal)WaiterFactory.getSession().
                    getContext().getTopic("USER_ID");

                try {
                    // The bill is created with the cost unit as OWNER_ID and Global.GLOBAL_ID as
                    // USER_ID, with a passkey granted for the duration.
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic(
                        "OWNER_ID", ownerId);
                    WaiterFactory.getSession().getContext().registerTopic(
                        "USER_ID", Global.GLOBAL_ID);

                    // add stores the new bill's key in keyHolder, which confirm, check and post
                    // then use in that order. The || chain stops at the first false, and its
                    // message in errorText is rethrown.
                    if (!stockCostAdjustmentBillHome.
                        add(null, new DeltaRecordSet[] {deltaMaster, deltaDetail},
                        keyHolder,
                        null, errorText)
                        || !stockCostAdjustmentBillHome.
                        confirm(keyHolder.value, null, errorText)
                        || !stockCostAdjustmentBillHome.
                        check(keyHolder.value, null, errorText)
                        || !stockCostAdjustmentBillHome.
                        post(keyHolder.value, null, errorText)
                        ) {
                        throw new Exception(errorText.value);
                    }
                } finally {
                    // The passkey is revoked only if it was not held beforehand, so an existing
                    // grant survives; the topics are restored on both success and failure.
                    if (!hasPasskey) {
                        sysUserPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic(
                        "OWNER_ID", ownerId2);
                    WaiterFactory.getSession().getContext().registerTopic(
                        "USER_ID", userId2);
                }

            }

            // Reached after a posted bill or after any break; both cases return true.
            nstmt.close();

            return true;
        } catch (Exception exception) {
            // Any failure, including a failed bill step or a failed topic restore, flags rollback
            // and reports through errorText.
            TxUnit.setRollback();
            ExceptionFormat.format(exception, errorText);
        }
        return false;
    }
}
