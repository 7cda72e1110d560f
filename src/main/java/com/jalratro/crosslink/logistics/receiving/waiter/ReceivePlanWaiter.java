/*
 * Implements ReceivePlanHome over an RCP header and four child tables, all keyed by UNIT_ID and
 * RCP_NUM. Every call shares the connection and transaction from TxUnit, and the session topics
 * OWNER_ID and USER_ID. Callers pass record-set arrays in a fixed slot order: 0 header, 1 RCP_DTL
 * detail, 2 RCP_DTL_ALLOC, 3 RCP_BXI, 4 RCP_BXI_ALLOC. get, getStructure, add and modify all use
 * that order. generate turns the allocations into downstream receipts, sometimes creating and
 * approving a purchase order first, and then removes the plan. listRequirement offers open
 * source-document lines that a plan could be allocated against. Apart from get, which throws
 * RemoteException, failures go into errorHolder with a false return, and writing methods also mark
 * the transaction for rollback.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.ReceivePlanHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseOrderHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Waiter: 收货计划(ReceivePlan)
 */
public class ReceivePlanWaiter implements ReceivePlanHome {
    /**
     * Holds the text for MSG_RECEIVE_PLAN_MUST_BE_FULLY_ALLOCATED, which generate reports when
     * lines are not fully allocated. It loads the bundle named by this class's package plus
     * ".Res". Other messages come from DataModel sentences instead.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(ReceivePlanWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * Header query with no WHERE clause, so callers append "WHERE 1 = 2" or a key filter, or hand
     * it to composeSql. Only SYS_UNIT A1 is an inner join, so a header whose unit has no SYS_UNIT
     * row is never returned. Every other lookup is a left outer join: a missing warehouse,
     * operator or delivering unit yields null columns and the header row is kept. The
     * SYS_UNIT_OWNER aliases resolve numbers under different owners: the warehouse number under
     * the warehouse's OWNER_ID, the delivering unit number under A.UNIT_ID, and the delivering
     * warehouse number under DELIV_UNIT_ID.
     */
    private static final String receiptSelectSql = "SELECT A.UNIT_ID, A1.UNIT_CODE, A1.UNIT_NAME, A.RCP_NUM, "
            + "A.WAREH_ID, A2.UNIT_NUM AS WAREH_NUM, A3.UNIT_NAME AS WAREH_NAME, A.DELIV_UNIT_ID, A6.UNIT_CODE AS DELIV_UNIT_CODE, "
            + "A6.UNIT_NAME AS DELIV_UNIT_NAME, A7.UNIT_NUM AS DELIV_UNIT_NUM, A.BXI_ENABLED, A.OPR_ID, A.DELIV_WAREH_ID, "
            + "G.UNIT_NUM AS DELIV_WAREH_NUM, H.UNIT_NAME AS DELIV_WAREH_NAME, A4.PRSNL_NUM AS OPR_NUM, "
            + "A5.FULL_NAME AS OPR_NAME, A.OP_TIME, A.REMARKS "
            + "FROM ((((((((((RCP A "
            + "INNER JOIN SYS_UNIT A1 ON (A.UNIT_ID = A1.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER A2 ON (B.WAREH_ID = A2.UNIT_ID AND B.OWNER_ID = A2.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT A3 ON (A.WAREH_ID = A3.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER A4 ON (A.OPR_ID = A4.PRSNL_ID AND A.UNIT_ID = A4.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL A5 ON (A.OPR_ID = A5.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT A6 ON (A.DELIV_UNIT_ID = A6.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER A7 ON (A.UNIT_ID = A7.OWNER_ID AND A.DELIV_UNIT_ID = A7.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.DELIV_UNIT_ID = G.OWNER_ID AND A.DELIV_WAREH_ID = G.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT H ON (A.DELIV_WAREH_ID = H.UNIT_ID))";

    /**
     * Detail lines, one per product, with product and class columns joined in. RCV_QTY and
     * ALLOC_QTY are the pair that generate requires to be equal on every line.
     */
    private static final String receiptDetailSelectSql = "SELECT "
            + "A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, "
            + "A.RCV_QTY, A.ALLOC_QTY, A.REMARKS "
            + "FROM ((RCP_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

    /**
     * Box lines are keyed by PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR rather than by product.
     * They count boxes (RCV_BOX, ALLOC_BOX) rather than units, and SAT supplies SAT_NUM through a
     * left outer join.
     */
    private static final String receiptBxiDetailSelectSql = "SELECT "
            + "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, D.SAT_NUM, "
            + "A.UNIT_QTY, A.RCV_BOX, A.ALLOC_BOX, A.REMARKS "
            + "FROM ((RCP_BXI A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))";

    /**
     * Product allocation lines: each product quantity is tied to a source document identified by
     * the triple SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM. generate groups the rows by that
     * triple.
     */
    private static final String receiptDetailAllocSelectSql = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, "
            + "A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, QTY FROM ((RCP_DTL_ALLOC A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

    /**
     * Box allocation lines use the same source triple as the product allocations, but carry a BOX
     * count per class, color, edition and EGN_STR.
     */
    private static final String receiptBxiAllocSelectSql = "SELECT "
            + "A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, "
            + "A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.BOX "
            + "FROM (RCP_BXI_ALLOC A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))";

    /**
     * @param recordSets
     *            RecordSet[]
     * @param errorHolder
     *            String
     * @return boolean
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
            VariantHolder<String> errorHolder) {
        // Builds empty record sets that carry only the column layout. Each query gets "WHERE 1 =
        // 2", so it returns no rows and loadFromResultSet only sets up the fields. Any exception
        // is formatted into errorHolder and the method returns false.
        try {
            // A null value gets five new transient sets. If the caller supplies its own array, a
            // null slot in it is skipped below and left null.
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };
            }
            RecordSet rcpRecordSet = ((RecordSet[]) recordSets.value)[0];
            RecordSet rcpDtlRecordSet = ((RecordSet[]) recordSets.value)[1];
            // Slot 3 is box detail and slot 2 is detail allocation, even though they are read in
            // the other order here. When editing, keep the indexes, which get, add and modify
            // depend on, rather than this line order.
            RecordSet rcpBxiRecordSet = ((RecordSet[]) recordSets.value)[3];
            RecordSet rcpAllocRecordSet = ((RecordSet[]) recordSets.value)[2];
            RecordSet rcpBxiAllocRecordSet = ((RecordSet[]) recordSets.value)[4];
            // One NamedStatement serves every query. Each prepare replaces the previous SQL, so
            // get rebinds UNIT_ID and RCP_NUM after every prepare.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // 收货单:
            if (rcpRecordSet != null) {
                stmt
                        .prepare(receiptSelectSql
                                + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpRecordSet);
            }
            // 收货单明细:
            if (rcpDtlRecordSet != null) {
                stmt
                        .prepare(receiptDetailSelectSql
                                + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpDtlRecordSet);
            }
            // 收货单箱信息明细:
            if (rcpBxiRecordSet != null) {
                stmt
                        .prepare(receiptBxiDetailSelectSql
                                + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpBxiRecordSet);
            }
            // 收货单分配明细:
            if (rcpAllocRecordSet != null) {
                stmt
                        .prepare(receiptDetailAllocSelectSql
                                + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpAllocRecordSet);
            }
            // 收货单箱信息分配明细:
            if (rcpBxiAllocRecordSet != null) {
                stmt
                        .prepare(receiptBxiAllocSelectSql
                                + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpBxiAllocRecordSet);
            }
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }

    /**
     * @param key
     *            Object
     * @param recordSets
     *            RecordSet[]
     * @param errorHolder
     *            String
     * @return boolean
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorHolder) throws RemoteException {
        // The key must be an Object[] holding a BigDecimal unit id and a String RCP_NUM. A
        // malformed key, or any other exception, surfaces as RemoteException rather than through
        // errorHolder.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rcpNum = (String) ((Object[]) key)[1];
            // A null recordSets turns this into a plain existence check: no child query runs and
            // only the boolean result matters.
            if (recordSets != null) {
                if (recordSets.value == null) {
                    recordSets.value = new RecordSet[] {
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet() };
                }
            }
            // Slots follow the getStructure layout. The local names for slots 2 and 3 do not match
            // the SQL loaded into them further down.
            RecordSet rcpRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[0]
                    : null;
            RecordSet rcpDtlRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[1]
                    : null;
            RecordSet rcpBxiRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[2]
                    : null;
            RecordSet rcpAllocRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[3]
                    : null;
            RecordSet rcpBxiAllocRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[4]
                    : null;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            boolean recordExists = false;
            // 收货单:
            stmt
                    .prepare(receiptSelectSql
                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.RCP_NUM = :RCP_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RCP_NUM", rcpNum);
            ResultSet rcpResultSet = stmt.executeQuery();
            // When a header set is given, existence is decided by how many rows were loaded.
            // Without one, the cursor is advanced once and nothing is copied.
            if (rcpRecordSet != null) {
                RecordSetHelper.loadFromResultSet(rcpResultSet, rcpRecordSet);
                recordExists = rcpRecordSet.recordCount() > 0;
            } else {
                recordExists = rcpResultSet.next();
            }
            // Child sets are filled only after the header is found. For a missing document they
            // stay as the caller passed them, for example empty when freshly created above.
            if (recordExists && rcpDtlRecordSet != null) {
                // 收货单明细:
                stmt
                        .prepare(receiptDetailSelectSql
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.RCP_NUM = :RCP_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("RCP_NUM", rcpNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpDtlRecordSet);
            }
            // Slot 2 is loaded with RCP_DTL_ALLOC rows, which keeps it consistent with slot 2 in
            // getStructure and in the add/modify delta arrays.
            if (recordExists && rcpBxiRecordSet != null) {
                // 收货单分配明细:
                stmt
                        .prepare(receiptDetailAllocSelectSql
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.RCP_NUM = :RCP_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("RCP_NUM", rcpNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpBxiRecordSet);
            }
            // Slot 3 is loaded with RCP_BXI box lines, again matching the shared slot order.
            if (recordExists && rcpAllocRecordSet != null) {
                // 收货单箱信息明细:
                stmt
                        .prepare(receiptBxiDetailSelectSql
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.RCP_NUM = :RCP_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("RCP_NUM", rcpNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpAllocRecordSet);
            }
            if (recordExists && rcpBxiAllocRecordSet != null) {
                // 收货单箱信息分配明细:
                stmt
                        .prepare(receiptBxiAllocSelectSql
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.RCP_NUM = :RCP_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("RCP_NUM", rcpNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        rcpBxiAllocRecordSet);
            }
            stmt.close();
            // A missing header is not an exception. The MSG_DOC_DOES_NOT_EXIST sentence is
            // formatted with the RCP caption as first argument and the number as second, and the
            // method returns false.
            if (!recordExists) {
                errorHolder.value = MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("RCP"), rcpNum);
            }
            return recordExists;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * @param criteria
     *            Object
     * @param recordSets
     *            RecordSet
     * @param errorHolder
     *            String
     * @return boolean
     */
    public boolean list(Object criteria, VariantHolder<Object> recordSets,
            VariantHolder<String> errorHolder) {
        // Unlike get, recordSets.value here is a single RecordSet, not an array, and matching
        // headers are loaded into it.
        try {
            RecordSet recordSet = (RecordSet) recordSets.value;
            // Maps the field names used in criteria to qualified columns of receiptSelectSql so
            // that composeSql can turn criteria into SQL. The DELIV_* columns of the query have no
            // entry here.
            HashMap fields = new HashMap();
            fields.put("UNIT_ID", "A.UNIT_ID");
            fields.put("UNIT_CODE", "A1.UNIT_CODE");
            fields.put("UNIT_NAME", "A1.UNIT_NAME");
            fields.put("RCP_NUM", "A.RCP_NUM");
            fields.put("WAREH_ID", "A.WAREH_ID");
            fields.put("WAREH_NUM", "A2.UNIT_NUM");
            fields.put("WAREH_NAME", "A3.UNIT_NAME");
            fields.put("BXI_ENABLED", "A.BXI_ENABLED");
            fields.put("OPR_ID", "A.OPR_ID");
            fields.put("OPR_NUM", "A4.PRSNL_NUM");
            fields.put("OPR_NAME", "A5.FULL_NAME");
            fields.put("OP_TIME", "A.OP_TIME");
            fields.put("REMARKS", "A.REMARKS");
            // The unit always comes from the session's OWNER_ID topic, so list only returns plans
            // of the caller's own unit whatever the criteria say.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Takes the base query, the fixed unit condition and the criteria. RCP_NUM sits in the
            // argument position where listRequirement passes its sort columns. :UNIT_ID must be
            // bound after composeSql has prepared the statement.
            ProvideHelper.composeSql(stmt, receiptSelectSql, "A.UNIT_ID = :UNIT_ID",
                    "", "", "RCP_NUM", criteria, fields);
            stmt.setBigDecimal("UNIT_ID", ownerId);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }

    /**
     * @param unused
     *            Object
     * @param dltRecordSets
     *            DeltaRecordSet[]
     * @param keyHolder
     *            Object
     * @param recordSets
     *            DeltaRecordSet[]
     * @param errorHolder
     *            String
     * @return boolean
     */
    public boolean add(Object unused, Object dltRecordSets,
            VariantHolder<Object> keyHolder, VariantHolder<Object> recordSets,
            VariantHolder<String> errorHolder) {
        // Deltas arrive in the shared slot order: 0 header, 1 detail, 2 detail allocation, 3 box
        // detail, 4 box allocation. Slots 1 to 4 may be null or empty, but slot 0 is required.
        try {
            DeltaRecordSet rcpDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[0];
            DeltaRecordSet rcpDtlDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[1];
            DeltaRecordSet rcpAllocDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[2];
            DeltaRecordSet rcpBxiDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[3];
            DeltaRecordSet rcpBxiAllocDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[4];
            // 收货单增加应该只能增加一张单据:
            if (rcpDltRecordSet.recordCount() != 1
                    || rcpDltRecordSet.getState(0) != 1) {
                // Thrown unless the header delta holds exactly one record in state 1. modify
                // accepts only state 2 instead.
                throw new IllegalArgumentException();
            }
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // The new RCP_NUM comes from SysRefNumberHome for the session owner before anything is
            // written. Both parts of the key are server-chosen, so any key values in the delta are
            // replaced through foreignKeyValues below.
            String rcpNum = (String) WaiterFactory
                    .getWaiter(SysRefNumberHome.class).fetch("RCP_NUM",
                    ownerId, 1);
            // keyHolder is set before the saves, so it already holds the new key even when a later
            // step fails and the call returns false.
            keyHolder.value = new Object[] { ownerId, rcpNum };
            SysInformationHome waiter = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date currentTime = waiter.now();
            // OPR_ID and OP_TIME are overwritten with the session USER_ID and the time from
            // SysInformationHome.now(). Any client-sent values for these fields are discarded.
            rcpDltRecordSet.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession()
                            .getContext().getTopic("USER_ID"));
            rcpDltRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(
                    currentTime);
            // The same ResolveHelper saves the header and then each child table. Only table,
            // childTables and listener change between saves, so db, option and foreignKeyValues
            // (UNIT_ID and RCP_NUM) carry over to every child save. The header must be saved
            // first.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "RCP";
            helper.childTables = new String[] { "RCP_DTL", "RCP_DTL_ALLOC",
                    "RCP_BXI", "RCP_BXI_ALLOC" };
            helper.option = 1;
            HashMap keyValues = new HashMap();
            keyValues.put("UNIT_ID", ownerId);
            keyValues.put("RCP_NUM", rcpNum);
            helper.foreignKeyValues = keyValues;
            helper.save(rcpDltRecordSet);
            // A null or empty child delta is skipped. childTables is set to null because the child
            // tables have no children of their own listed.
            if (rcpDtlDltRecordSet != null && rcpDtlDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_DTL";
                helper.childTables = null;
                helper.save(rcpDtlDltRecordSet);
            }
            if (rcpAllocDltRecordSet != null && rcpAllocDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_DTL_ALLOC";
                helper.childTables = null;
                helper.save(rcpAllocDltRecordSet);
            }
            if (rcpBxiDltRecordSet != null && rcpBxiDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_BXI";
                helper.childTables = null;
                // The EigenStringHome resolve listener is attached only for the two box tables. It
                // is reset to null after each box save so that a later save on this helper does
                // not run it.
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(rcpBxiDltRecordSet);
                helper.listener = null;
            }
            if (rcpBxiAllocDltRecordSet != null && rcpBxiAllocDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_BXI_ALLOC";
                helper.childTables = null;
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(rcpBxiAllocDltRecordSet);
                helper.listener = null;
            }
            // The returned array has seven slots, of which only 0 to 4 are used, so slots 5 and 6
            // are always null. Slots 0 to 2 always hold a DeltaRecordSet, empty when the input
            // slot was null. Slots 3 and 4 stay null in that case.
            DeltaRecordSet[] dltRecordSetsCopy = new DeltaRecordSet[7];
            dltRecordSetsCopy[0] = new DeltaRecordSet();
            dltRecordSetsCopy[1] = new DeltaRecordSet();
            dltRecordSetsCopy[2] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(rcpDltRecordSet,
                    dltRecordSetsCopy[0]);
            if (rcpDtlDltRecordSet != null) {
                dltRecordSetsCopy[1] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpDtlDltRecordSet,
                        dltRecordSetsCopy[1]);
            }
            if (rcpAllocDltRecordSet != null) {
                dltRecordSetsCopy[2] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpAllocDltRecordSet,
                        dltRecordSetsCopy[2]);
            }
            if (rcpBxiDltRecordSet != null) {
                dltRecordSetsCopy[3] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpBxiDltRecordSet,
                        dltRecordSetsCopy[3]);
            }
            if (rcpBxiAllocDltRecordSet != null) {
                dltRecordSetsCopy[4] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpBxiAllocDltRecordSet,
                        dltRecordSetsCopy[4]);
            }
            // The echoed deltas are copied from the inputs after saving, so they include the
            // server-set OPR_ID, OP_TIME and key values.
            recordSets.value = dltRecordSetsCopy;
            return true;
        } catch (Exception e) {
            // setRollback marks the shared transaction, so the header and every child row written
            // in this call are undone together.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * @param key
     *            Object
     * @param dltRecordSets
     *            DeltaRecordSet[]
     * @param keyHolder
     *            Object
     * @param recordSets
     *            DeltaRecordSet[]
     * @param errorHolder
     *            String
     * @return boolean
     */
    public boolean modify(Object key, Object dltRecordSets,
            VariantHolder<Object> keyHolder, VariantHolder<Object> recordSets,
            VariantHolder<String> errorHolder) {
        // Follows the same save sequence as add, but the key comes from the caller and is not
        // generated.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rcpNum = (String) ((Object[]) key)[1];
            DeltaRecordSet rcpDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[0];
            DeltaRecordSet rcpDtlDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[1];
            DeltaRecordSet rcpAllocDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[2];
            DeltaRecordSet rcpBxiDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[3];
            DeltaRecordSet rcpBxiAllocDltRecordSet = ((DeltaRecordSet[]) dltRecordSets)[4];
            // 收货单修改应该只能修改一张单据:
            if (rcpDltRecordSet.recordCount() != 1
                    || rcpDltRecordSet.getState(0) != 2) {
                // Thrown unless the header delta holds exactly one record in state 2, the state
                // add rejects.
                throw new IllegalArgumentException();
            }
            // The key is echoed before any check, so keyHolder is filled even if the owner test
            // below fails.
            keyHolder.value = key;
            // The unit in the key must equal the session OWNER_ID, or IllegalArgumentException is
            // raised. A null topic also fails here through the exception handler. Only the unit
            // part of the key is compared.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(unitId)) {
                throw new IllegalArgumentException();
            }
            SysInformationHome waiter = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date currentTime = waiter.now();
            rcpDltRecordSet.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession()
                            .getContext().getTopic("USER_ID"));
            rcpDltRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(
                    currentTime);
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "RCP";
            helper.childTables = new String[] { "RCP_DTL", "RCP_DTL_ALLOC",
                    "RCP_BXI", "RCP_BXI_ALLOC" };
            helper.option = 1;
            HashMap keyValues = new HashMap();
            // Foreign keys for every save come from the caller's key, so child rows are written
            // under that UNIT_ID and RCP_NUM whatever the deltas contain.
            keyValues.put("UNIT_ID", unitId);
            keyValues.put("RCP_NUM", rcpNum);
            helper.foreignKeyValues = keyValues;
            helper.save(rcpDltRecordSet);
            if (rcpDtlDltRecordSet != null && rcpDtlDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_DTL";
                helper.childTables = null;
                helper.save(rcpDtlDltRecordSet);
            }
            if (rcpAllocDltRecordSet != null && rcpAllocDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_DTL_ALLOC";
                helper.childTables = null;
                helper.save(rcpAllocDltRecordSet);
            }
            if (rcpBxiDltRecordSet != null && rcpBxiDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_BXI";
                helper.childTables = null;
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(rcpBxiDltRecordSet);
                helper.listener = null;
            }
            if (rcpBxiAllocDltRecordSet != null && rcpBxiAllocDltRecordSet.recordCount() > 0) {
                helper.table = "RCP_BXI_ALLOC";
                helper.childTables = null;
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(rcpBxiAllocDltRecordSet);
                helper.listener = null;
            }
            // The echoed array has the same seven-slot shape and null rules as in add.
            DeltaRecordSet[] dltRecordSetsCopy = new DeltaRecordSet[7];
            dltRecordSetsCopy[0] = new DeltaRecordSet();
            dltRecordSetsCopy[1] = new DeltaRecordSet();
            dltRecordSetsCopy[2] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(rcpDltRecordSet,
                    dltRecordSetsCopy[0]);
            if (rcpDtlDltRecordSet != null) {
                dltRecordSetsCopy[1] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpDtlDltRecordSet,
                        dltRecordSetsCopy[1]);
            }
            if (rcpAllocDltRecordSet != null) {
                dltRecordSetsCopy[2] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpAllocDltRecordSet,
                        dltRecordSetsCopy[2]);
            }
            if (rcpBxiDltRecordSet != null) {
                dltRecordSetsCopy[3] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpBxiDltRecordSet,
                        dltRecordSetsCopy[3]);
            }
            if (rcpBxiAllocDltRecordSet != null) {
                dltRecordSetsCopy[4] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rcpBxiAllocDltRecordSet,
                        dltRecordSetsCopy[4]);
            }
            recordSets.value = dltRecordSetsCopy;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * @param key
     *            Object
     * @param errorHolder
     *            String
     * @return boolean
     */
    public boolean remove(Object key, VariantHolder<String> errorHolder) {
        // Deletion uses the same owner test as modify: the key's unit must equal the session
        // OWNER_ID. Only the unit part is compared.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(unitId)) {
                throw new IllegalArgumentException();
            }
            // removeByKey receives the full key together with the same four child tables that add
            // and modify list. option is left at its default here, unlike the save paths.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "RCP";
            helper.childTables = new String[] { "RCP_DTL", "RCP_DTL_ALLOC",
                    "RCP_BXI", "RCP_BXI_ALLOC" };
            helper.removeByKey(key);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 根据收货计划生成接收任务, 必要时先生成采购订单, 完成后删除收货计划。
     * 
     * @param key
     *            Object
     * @param parameters
     *            Object
     * @param resultHolder
     *            Object
     * @param errorHolder
     *            String
     * @return boolean
     */
    public boolean generate(Object key, Object parameters, VariantHolder<Object> resultHolder,
            VariantHolder<String> errorHolder) {
        // parameters must be a HashMap. PROGRESS sets how far each generated receipt goes: null or
        // empty generates no receipts, CN confirms each one, RD confirms and then receives it, and
        // any other non-empty value generates without advancing.
        try {
            HashMap params = (HashMap)parameters;
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rcpNum = (String) ((Object[]) key)[1];
            String progress = (String) params.get("PROGRESS");
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // 检查所有收货计划明细,接收数量与已分配数量都要相等
            stmt
                    .prepare("SELECT B.PROD_CODE "
                            + "FROM (RCP_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCP_NUM = :RCP_NUM "
                            + "AND A.RCV_QTY <> A.ALLOC_QTY");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RCP_NUM", rcpNum);
            // Collects the codes of products whose RCV_QTY differs from ALLOC_QTY. The contains
            // check keeps each code once even if several lines share a product.
            ResultSet prodLackResultSet = stmt.executeQuery();
            List nonAllocate = new ArrayList();
            while (prodLackResultSet.next()) {
                String code = prodLackResultSet.getString("PROD_CODE");
                if (!nonAllocate.contains(code))
                    nonAllocate.add(code);
            }
            prodLackResultSet.close();
            // Any under-allocated product aborts the whole generate. The message is the bundle
            // text followed by the sorted codes, ten per line.
            if (nonAllocate != null && nonAllocate.size() > 0) {
                StringBuffer message = new StringBuffer(resourceBundle.getString("MSG_RECEIVE_PLAN_MUST_BE_FULLY_ALLOCATED"));
                String[] prodCodes = (String[]) nonAllocate.toArray(new String[0]);
                Arrays.sort(prodCodes);
                for (int i = 0; i < prodCodes.length; ++i) {
                    // A line separator goes before codes 0, 10, 20 and so on, and ", " before all
                    // the others. With twelve codes A..L the text is header, newline, "A, B, ...
                    // J", newline, "K, L".
                    if (i % 10 == 0) {
                        message.append(System.getProperty("line.separator"));
                    }
                    if (i % 10 != 0) {
                        message.append(", ");
                    }
                    message.append(prodCodes[i]);
                }
                throw new IllogicException(message.toString());
            }
            // 获得接收仓库
            stmt
                    .prepare("SELECT WAREH_ID, DELIV_WAREH_ID, BXI_ENABLED "
                            + "FROM RCP WHERE UNIT_ID = :UNIT_ID AND RCP_NUM = :RCP_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RCP_NUM", rcpNum);
            ResultSet rcpResultSet = stmt.executeQuery();
            BigDecimal warehId, delivWarehId;
            boolean bxiEnabled;
            // Reads the receiving warehouse, optional delivering warehouse and BXI flag from the
            // plan header. A missing header raises MSG_DOC_DOES_NOT_EXIST.
            if (rcpResultSet.next()) {
                warehId = rcpResultSet.getBigDecimal("WAREH_ID");
                delivWarehId = rcpResultSet.getBigDecimal("DELIV_WAREH_ID");
                bxiEnabled = BoolStr.getBoolean(rcpResultSet.getString("BXI_ENABLED"));
            } else {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"), 
                        new Object[] { DataModel.getDefault().getCaption("RCP"), rcpNum}));
            }
            rcpResultSet.close();
            // 验证用户仓库权限
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null, "RECEIVING_ALLOCATE", warehId, errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            GoodsReceiptNoteHome fnhome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            GoodsReceivingTaskHome thome = WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
            PurchaseOrderHome ohome = WaiterFactory.getWaiter(PurchaseOrderHome.class);            
            // 查询所有需要生成收货任务的单据
            List rcpNums = new ArrayList();
            // The BXI flag decides whether sources come from box or product allocations. DISTINCT
            // gives one pass per source document, and ORDER BY fixes the processing order, which
            // is also the order of the returned receipt numbers.
            stmt
                    .prepare("SELECT DISTINCT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM "
                            + "FROM "
                            + (bxiEnabled ? "RCP_BXI_ALLOC " : "RCP_DTL_ALLOC ")
                            + "WHERE UNIT_ID = :UNIT_ID AND RCP_NUM = :RCP_NUM "
                            + "ORDER BY SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RCP_NUM", rcpNum);
            RecordSet docs = new RecordSet();
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), docs);
            for (int i = 0; i < docs.recordCount(); ++i) {
                String srcDocType = docs.getRecord(i).getField("SRC_DOC_TYPE").getString();
                BigDecimal srcDocUnitId = docs.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber();
                String srcDocNum = docs.getRecord(i).getField("SRC_DOC_NUM").getString();
                // rcpDtl always ends up holding PROD_ID and QTY rows for this source. rcpBxi is
                // filled only for box plans.
                RecordSet rcpDtl = new RecordSet(), rcpBxi = new RecordSet();
                // 获得本次生成的所有分配明细
                if (bxiEnabled) {
                    // 每箱信息分配明细
                    stmt
                            .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, BOX AS QTY "
                                    + "FROM RCP_BXI_ALLOC "
                                    + "WHERE UNIT_ID = :UNIT_ID AND RCP_NUM = :RCP_NUM "
                                    + "AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("RCP_NUM", rcpNum);
                    stmt.setString("SRC_DOC_TYPE", srcDocType);
                    stmt.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
                    stmt.setString("SRC_DOC_NUM", srcDocNum);
                    // Box plans keep their box lines (BOX renamed QTY) in rcpBxi, and these are
                    // later passed on as the BXI parameter.
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcpBxi);
                    // 明细转商品
                    stmt
                            .prepare("SELECT B.PROD_ID, A.QTY FROM ("
                                    + "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, "
                                    + "B.QTY * A.BOX AS QTY FROM (RCP_BXI_ALLOC A "
                                    + "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.RCP_NUM = :RCP_NUM "
                                    + "AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM) A "
                                    + "INNER JOIN PRODUCT B "
                                    + "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)");
                    // Expands each box allocation into product quantities. EGN_TBL_DTL rows for
                    // the box's EGN_STR give a quantity per SPEC_ID, which is multiplied by the
                    // box count and matched to PRODUCT on class, color, edition and spec. For
                    // example, 3 boxes whose EGN_STR row has spec S with QTY 4 yield QTY 12 for
                    // that product. Rows without a matching product are dropped, and equal
                    // products from different boxes stay separate rows.
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("RCP_NUM", rcpNum);
                    stmt.setString("SRC_DOC_TYPE", srcDocType);
                    stmt.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
                    stmt.setString("SRC_DOC_NUM", srcDocNum);
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcpDtl);
                } else {
                    stmt
                            .prepare("SELECT PROD_ID, QTY FROM RCP_DTL_ALLOC "
                                    + "WHERE UNIT_ID = :UNIT_ID AND RCP_NUM = :RCP_NUM "
                                    + "AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND SRC_DOC_NUM = :SRC_DOC_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("RCP_NUM", rcpNum);
                    stmt.setString("SRC_DOC_TYPE", srcDocType);
                    stmt.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId);
                    stmt.setString("SRC_DOC_NUM", srcDocNum);
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rcpDtl);
                }
                // 获得源单据定义
                Object[] srcKey = new Object[] {srcDocUnitId, srcDocNum};
                // The home class for the source type is resolved by name through DocIntf.getHome
                // and read through EntityMonoReadable.get. Slot 0 is read as the source header,
                // slot 1 as its detail and slot 2 as its box lines.
                EntityMonoReadable shome = (EntityMonoReadable) WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(srcDocType)));
                VariantHolder ssheets = new VariantHolder();
                ssheets.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet() };
                if (!shome.get(srcKey, ssheets, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
                RecordSet sheader = ((RecordSet[])ssheets.value)[0];
                RecordSet sdetail = ((RecordSet[])ssheets.value)[1];
                RecordSet sbxi = ((RecordSet[])ssheets.value)[2];
                // 验证BXI_ENABLED
                if (bxiEnabled ^ BoolStr.getBoolean(sheader.getRecord(0).getField("BXI_ENABLED").getString())) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                            bxiEnabled ? "MSG_DOC_MUST_BE_BXI_ENABLED" : "MSG_DOC_MUST_NOT_BE_BXI_ENABLED"),  
                            new Object[] { DataModel.getDefault().getCaption("RCP"), rcpNum }));                    
                }
                // 如果有，先生成采购订单
                if (srcDocType.equals("PUC")) {
                    // 获取上级采购合同: 实现方，交货确认
                    stmt.prepare("SELECT B.IMPL_BY_INS, B.VDR_INVD FROM PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PUC_NUM = :PUC_NUM");
                    // Reads IMPL_BY_INS and VDR_INVD from the PSC that the PUC points to. Only the
                    // PUC side is filtered by unit.
                    stmt.setBigDecimal("UNIT_ID", srcDocUnitId);
                    stmt.setString("PUC_NUM", srcDocNum);
                    ResultSet pcResultSet = stmt.executeQuery();
                    pcResultSet.next();
                    boolean implByIns = BoolStr.getBoolean(pcResultSet.getString("IMPL_BY_INS"));
                    boolean vdrInvd = BoolStr.getBoolean(pcResultSet.getString("VDR_INVD"));
                    pcResultSet.close();
                    // Both flags true makes the PUC unusable here. listRequirement excludes the
                    // same case with (B.IMPL_BY_INS = 'F' OR B.VDR_INVD = 'F').
                    if (implByIns && vdrInvd) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"), 
                                new Object[] { DataModel.getDefault().getCaption("PUC"), srcDocNum }));
                    }
                    // A purchase order is created only for IMPL_BY_INS true with VDR_INVD false.
                    // Every other allowed combination receives against the PUC directly.
                    if (implByIns && !vdrInvd) {
                        // 获得采购订单定义
                        ssheets.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet() };
                        // The order's empty sets come from PurchaseOrderHome.getStructure. Slots
                        // 0, 1 and 2 are then read as its header, detail and box lines.
                        if (!ohome.getStructure(ssheets, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                        RecordSet opheader = ((RecordSet[])ssheets.value)[0];
                        RecordSet opdetail = ((RecordSet[])ssheets.value)[1];
                        RecordSet opbxi = ((RecordSet[])ssheets.value)[2];
                        // 设置初值
                        HashMap fields = new HashMap();
                        // This map is passed to every copyFrom call for the header, detail and box
                        // records. It pairs RCV_WAREH_ID with VDE_WAREH_ID and DELIV_WAREH_ID with
                        // VDR_WAREH_ID, and also carries null entries for DOC_DATE, PROGRESS,
                        // EFFECTIVE, SUSPENDED and CANCELLED.
                        fields.put("RCV_WAREH_ID", "VDE_WAREH_ID");
                        fields.put("DELIV_WAREH_ID", "VDR_WAREH_ID");
                        fields.put("DOC_DATE", null);
                        fields.put("PROGRESS", null);
                        fields.put("EFFECTIVE", null);
                        fields.put("SUSPENDED", null);
                        fields.put("CANCELLED", null);
                        Record or = opheader.append();
                        or.copyFrom(sheader.getRecord(0), fields);
                        // Fields set after the copy take precedence: PSC_NUM from the source,
                        // PSO_KIND "T", the plan's unit and the plan's receiving warehouse.
                        // DELIV_WAREH_ID is overwritten only when the plan has a delivering
                        // warehouse; otherwise the copied value stays.
                        or.getField("PSC_NUM").setString(sheader.getRecord(0).getField("PSC_NUM").getString());
                        or.getField("PSO_KIND").setString("T");
                        or.getField("UNIT_ID").setNumber(unitId);
                        or.getField("RCV_WAREH_ID").setNumber(warehId);
                        if (delivWarehId != null) {
                            or.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
                        }
                        or.post();
                        // 采购订单明细
                        for (int j = 0; j < rcpDtl.recordCount(); ++j) {
                            BigDecimal qty = rcpDtl.getRecord(j).getField("QTY").getNumber();
                            // compareTo ignores scale, so both 0 and 0.00 count as zero and the
                            // line is skipped.
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            // The source detail line is found by PROD_ID. When no line matches,
                            // the index is negative and the product is left out of the order
                            // without an error.
                            int index = sdetail.locate(
                                    0, new String[] { "PROD_ID" }, 
                                    new Object[] { rcpDtl.getRecord(j).getField("PROD_ID").getNumber() }, 
                                    0);
                            if (index >= 0) {
                                Record od = opdetail.append();
                                od.copyFrom(sdetail.getRecord(index), fields);                              
                                od.getField("QTY").setNumber(qty);
                                // VAL is FNL_PRICE × QTY. TAX is the tax already included in VAL,
                                // namely VAL / (1 + TAX_RATE) × TAX_RATE. MKV is MK_UNIT_PRICE ×
                                // QTY. Each is rounded half-up to two decimals. Example: price
                                // 11.70, QTY 3, rate 0.17 gives VAL 35.10 and TAX 35.10 / 1.17 ×
                                // 0.17 = 5.10.
                                od.getField("VAL").setNumber(new BigDecimal(od.getField("FNL_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                                od.getField("TAX").setNumber(new BigDecimal(od.getField("VAL").getDouble() / (1 + od.getField("TAX_RATE").getDouble()) * od.getField("TAX_RATE").getDouble()).setScale(2, BigDecimal.ROUND_HALF_UP));
                                od.getField("MKV").setNumber(new BigDecimal(od.getField("MK_UNIT_PRICE").getDouble() * qty.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                                od.post();
                            }
                        }
                        // 采购订单箱信息明细
                        for (int j = 0; j < rcpBxi.recordCount(); ++j) {
                            BigDecimal prodClsId = rcpBxi.getRecord(j).getField("PROD_CLS_ID").getNumber();
                            BigDecimal colorId = rcpBxi.getRecord(j).getField("COLOR_ID").getNumber();
                            String edition = rcpBxi.getRecord(j).getField("EDITION").getString();
                            String egnStr = rcpBxi.getRecord(j).getField("EGN_STR").getString();
                            BigDecimal qty = rcpBxi.getRecord(j).getField("QTY").getNumber();
                            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            // Box lines are matched on all four box key columns. A line with no
                            // match is skipped like an unmatched product.
                            int index = sbxi.locate(
                                    0, new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" }, 
                                    new Object[] { prodClsId, colorId, edition, egnStr }, 
                                    0);
                            if (index >= 0) {
                                Record ob = opbxi.append();
                                ob.copyFrom(sbxi.getRecord(index), fields);                              
                                ob.getField("BOX").setNumber(qty);
                                // LINE_NUM is taken from the position in rcpBxi, not counted over
                                // written lines. If the line at j = 1 is skipped for zero boxes,
                                // the order lines are numbered 1, 3 and so on.
                                ob.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
                                ob.post();
                            }
                        }
                        // 准备添加采购订单的变动集
                        DeltaRecordSet[] dltRecordSets = new DeltaRecordSet[] { 
                                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
                        // The fourth delta set is never filled and is passed empty to
                        // PurchaseOrderHome.add.
                        RecordSetHelper.saveToDeltaRecordSet(opheader, dltRecordSets[0]);
                        RecordSetHelper.saveToDeltaRecordSet(opdetail, dltRecordSets[1]);
                        RecordSetHelper.saveToDeltaRecordSet(opbxi, dltRecordSets[2]);
                        // 添加采购订单
                        VariantHolder _recordSets = new VariantHolder();
                        VariantHolder _keyHolder = new VariantHolder();
                        // The order is added, confirmed and checked in that sequence. Any refusal
                        // throws, which rolls back everything done so far in this generate.
                        if (!ohome.add(null, dltRecordSets, _keyHolder, _recordSets, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                        // 确认采购订单
                        if (!ohome.confirm(_keyHolder.value, null, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                        // 审核采购订单
                        if (!ohome.check(_keyHolder.value, null, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                        // From here on the new purchase order replaces the PUC as the source, so
                        // the receipt below is generated against it.
                        srcDocType = "PUO";
                        srcDocUnitId = (BigDecimal)((Object[])_keyHolder.value)[0];
                        srcDocNum = (String)((Object[])_keyHolder.value)[1];
                        // 读取采购订单的接收任务, 读取失败则跳过该单据
                        ssheets.value = new RecordSet();
                        // Reads the receiving task for the plan's unit and the new order into a
                        // single RecordSet. If this fails, the source is skipped with continue: no
                        // receipt is made and no number is added, although the order stays
                        // created.
                        if (!thome.get(new Object[] {unitId, srcDocType, srcDocUnitId, srcDocNum}, ssheets, errorHolder)) {
                            continue;
                        }
                    }
                }
                // 生成接收任务
                if (progress != null && progress.length() > 0) {
                    // 准备参数
                    HashMap gparams = new HashMap();
                    // The receipt is generated for the plan's warehouse with AUTO_EXEC "F" and
                    // GEN_DTL "T". It receives the allocated product lines, plus box lines only
                    // for box plans.
                    gparams.put("WAREH_ID", warehId);
                    gparams.put("AUTO_EXEC", "F");
                    gparams.put("GEN_DTL", "T");
                    gparams.put("DTL", rcpDtl);
                    if (bxiEnabled) {
                        gparams.put("BXI", rcpBxi);
                    }
                    VariantHolder _holder = new VariantHolder();
                    if (!thome.generate(srcDocType, srcDocUnitId, srcDocNum, gparams, _holder, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                    Object[] receiptKey;
                    // The generated key comes back either as a key array or as a bare receipt
                    // number. A bare number is paired with the plan's unitId.
                    if (_holder.value.getClass().isArray()) {
                        receiptKey = (Object[])_holder.value;
                    } else {
                        receiptKey = new Object[] {unitId, (String)_holder.value};
                    }
                    // 确认收货单
                    if ((progress.equals("CN") || progress.equals("RD")) && !fnhome.confirm(receiptKey, null, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                    // 完成收货单
                    if (progress.equals("RD") && !fnhome.receive(receiptKey, null, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                    // Element 1 of the receipt key is taken as the receipt number collected in the
                    // result list.
                    rcpNums.add((String)receiptKey[1]);
                }
            }
            // 保存生成的收货单号码
            resultHolder.value = rcpNums;
            // 删除收货计划单据
            ReceivePlanHome hm = WaiterFactory.getWaiter(ReceivePlanHome.class);
            if (!hm.remove(key, errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            return true;
        } catch (Exception e) {
            // Rollback is marked for the shared transaction, which covers the purchase orders and
            // receipts created by this call as well as the plan deletion.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Lists open quantities of PUC, PUO and SRC lines that match a plan's own lines. The result is
     * loaded into resultHolder.value as a single RecordSet, filtered by criteria and fixed plan
     * conditions. The source tables are product-based or box-based depending on the plan's BXI
     * flag.
     */
    public boolean listRequirement(Object key, Object parameters,
            Object criteria, VariantHolder<Object> resultHolder, VariantHolder<String> errorHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String rcpNum = (String) ((Object[]) key)[1];
            RecordSet recordSet = (RecordSet) resultHolder.value;
            boolean puc = false, puo = false, src = false;
            // 获得参数
            if (parameters != null) {
                // A non-null parameters map must contain a Boolean for each of PUC, PUO and SRC. A
                // null map leaves all three false, which produces an empty result with the right
                // columns.
                HashMap params = (HashMap)parameters;
                puc = ((Boolean)params.get("PUC")).booleanValue();
                puo = ((Boolean)params.get("PUO")).booleanValue();
                src = ((Boolean)params.get("SRC")).booleanValue();
            }
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            boolean bxiEnabled = false;
            // 获得bxiEnabled以决定查询的表名
            stmt.prepare("SELECT BXI_ENABLED FROM RCP WHERE UNIT_ID = :UNIT_ID AND RCP_NUM = :RCP_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RCP_NUM", rcpNum);
            // A missing plan leaves bxiEnabled false. The M key condition added later then matches
            // no rows anyway.
            ResultSet rsBxiEnabled = stmt.executeQuery();
            if (rsBxiEnabled.next()) {
                bxiEnabled = BoolStr.getBoolean(rsBxiEnabled.getString("BXI_ENABLED"));
            }
            rsBxiEnabled.close();
            // 准备查询字段
            HashMap fieldMap = new HashMap();
            // Maps criteria field names to outer-query columns. The shared entries come first, and
            // each branch below adds its own product or box keys.
            fieldMap.put("SRC_DOC_UNIT_ID", "B.SRC_DOC_UNIT_ID");
            fieldMap.put("SRC_DOC_NUM", "B.SRC_DOC_NUM");
            fieldMap.put("SRC_DOC_TYPE", "B.SRC_DOC_TYPE");
            fieldMap.put("DOC_DATE", "B.DOC_DATE");
            fieldMap.put("PROD_CLS_CODE", "D.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "D.PROD_NAME");
            fieldMap.put("QTY_DIGIT", "D.QTY_DIGIT");
            fieldMap.put("SPEC_GRP_ID", "D.SPEC_GRP_ID");
            // 准备sql UNION ALL
            String basesql = null;
            String sql;
            if (!bxiEnabled) {
                fieldMap.put("PROD_ID", "A.PROD_ID");
                fieldMap.put("PROD_CODE", "C.PROD_CODE");
                fieldMap.put("PROD_CLS_ID", "C.PROD_CLS_ID");
                fieldMap.put("COLOR_ID", "C.COLOR_ID");
                fieldMap.put("EDITION", "C.EDITION");
                fieldMap.put("SPEC_ID", "C.SPEC_ID");
                fieldMap.put("QTY", "B.QTY");
                // Every branch in the UNION ALL must return the same columns in the same order:
                // source unit, number and type, RCV_WAREH_ID, delivering unit and warehouse
                // details, dates, the product key and QTY or BOX.
                basesql = "";
                // PUC 单据明细记录
                if (puc) {
                    if (basesql.length() > 0)
                        basesql += " UNION ALL ";
                    // For a PUC, the open quantity is DELIV_QTY - RCV_QTY + RP_QTY when VDR_INVD
                    // is 'T', and QTY - RCV_QTY + RP_QTY otherwise, with nulls counted as 0. For
                    // example, QTY 100, RCV_QTY 30 and RP_QTY 5 give 75. Only rows above 0 are
                    // kept.
                    basesql += "SELECT A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PUC_NUM AS SRC_DOC_NUM, 'PUC' AS SRC_DOC_TYPE, "
                            + "B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VENDER_ID AS DELIV_UNIT_ID, E.UNIT_NUM AS DELIV_UNIT_NUM, D.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.VDR_WAREH_ID AS DELIV_WAREH_ID, V.UNIT_NUM AS DELIV_WAREH_NUM, W.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, "
                            + "C.PROD_ID, $IIF$(B.VDR_INVD = 'T', $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) + $IIF$(C.RP_QTY IS NULL, 0, C.RP_QTY), C.QTY - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) + $IIF$(C.RP_QTY IS NULL, 0, C.RP_QTY)) AS QTY "
                            + "FROM ((((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
                            + "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) "
                            + "LEFT OUTER JOIN SYS_UNIT D ON (B.VENDER_ID = D.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (B.VENDEE_ID = E.OWNER_ID AND B.VENDER_ID = E.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDER_ID = V.OWNER_ID AND B.VDR_WAREH_ID = V.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDR_WAREH_ID = W.UNIT_ID)) "
                            + "WHERE A.SUSPENDED = 'F' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS <> 'RD' AND B.PROGRESS <> 'CL' AND B.BXI_ENABLED = 'F' AND (B.IMPL_BY_INS = 'F' OR B.VDR_INVD = 'F') "
                            + "AND $IIF$(B.VDR_INVD = 'T', $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) + $IIF$(C.RP_QTY IS NULL, 0, C.RP_QTY), C.QTY - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) + $IIF$(C.RP_QTY IS NULL, 0, C.RP_QTY)) > 0";
                }
                // 采购订单明细记录
                if (puo) {
                    if (basesql.length() > 0)
                        basesql += " UNION ALL ";
                    // PUO lines take their flags, vender and BXI setting from the parent PSC F,
                    // and their quantity has no RP term. Only PROGRESS 'RD' is excluded on the
                    // PSO.
                    basesql += "SELECT A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PUO_NUM AS SRC_DOC_NUM, 'PUO' AS SRC_DOC_TYPE, "
                            + "B.RCV_WAREH_ID, F.VENDER_ID AS DELIV_UNIT_ID, H.UNIT_NUM AS DELIV_UNIT_NUM, G.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.DELIV_WAREH_ID, V.UNIT_NUM AS DELIV_WAREH_NUM, W.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "B.DOC_DATE, B.DOC_DATE AS REQD_DATE, C.PROD_ID, "
                            + "$IIF$(F.VDR_INVD = 'T', $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY), C.QTY - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) AS QTY "
                            + "FROM (((((((PUO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) "
                            + "INNER JOIN PSO_DTL C ON (B.PSO_NUM = C.PSO_NUM)) "
                            + "INNER JOIN PSC F ON (B.PSC_NUM = F.PSC_NUM)) "
                            + "LEFT OUTER JOIN SYS_UNIT G ON (F.VENDER_ID = G.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.VENDEE_ID = H.OWNER_ID AND F.VENDER_ID = H.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (F.VENDER_ID = V.OWNER_ID AND B.DELIV_WAREH_ID = V.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT W ON (B.DELIV_WAREH_ID = W.UNIT_ID)) "
                            + "WHERE A.SUSPENDED = 'F' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS <> 'RD' AND F.BXI_ENABLED = 'F' "
                            + "AND $IIF$(F.VDR_INVD = 'T', $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY), C.QTY - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) > 0";
                }
                // SRC 单据明细记录
                if (src) {
                    if (basesql.length() > 0)
                        basesql += " UNION ALL ";
                    // SRC lines from RTC use the opposite roles: the delivering unit is VENDEE_ID,
                    // the receiving warehouse is VDR_WAREH_ID, and VDE_INVD selects between
                    // delivered and ordered quantity.
                    basesql += "SELECT A.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_NUM AS SRC_DOC_NUM, 'SRC' AS SRC_DOC_TYPE, "
                            + "B.VDR_WAREH_ID AS RCV_WAREH_ID, B.VENDEE_ID AS DELIV_UNIT_ID, E.UNIT_NUM AS DELIV_UNIT_NUM, D.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.VDE_WAREH_ID AS DELIV_WAREH_ID, V.UNIT_NUM AS DELIV_WAREH_NUM, W.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "B.DOC_DATE, B.DOC_DATE AS REQD_DATE, C.PROD_ID, "
                            + "$IIF$(B.VDE_INVD = 'T', $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY), C.QTY - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) AS QTY "
                            + "FROM ((((((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                            + "INNER JOIN RTC_DTL C ON (B.RTC_NUM = C.RTC_NUM)) "
                            + "LEFT OUTER JOIN SYS_UNIT D ON (B.VENDEE_ID = D.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (B.VENDER_ID = E.OWNER_ID AND B.VENDEE_ID = E.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) "
                            + "WHERE A.SUSPENDED = 'F' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS <> 'RD' AND B.PROGRESS <> 'CL' AND B.BXI_ENABLED = 'F' "
                            + "AND $IIF$(B.VDE_INVD = 'T', $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY), C.QTY - $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) > 0";
                }
                // With no source type chosen, this placeholder returns the same columns but no
                // rows (WHERE 1 = 2), so the outer query stays valid and yields an empty result.
                if (basesql.length() == 0) {
                    basesql = "SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.SRC_DOC_TYPE, "
                            + "B.UNIT_ID AS RCV_WAREH_ID, B.UNIT_ID AS DELIV_UNIT_ID, B.UNIT_CODE AS DELIV_UNIT_NUM, B.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.UNIT_ID AS DELIV_WAREH_ID, B.UNIT_CODE AS DELIV_WAREH_NUM, B.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "$DATE$() AS DOC_DATE, $DATE$() AS REQD_DATE, A.PROD_ID, A.QTY "
                            + "FROM RCP_DTL_ALLOC A, SYS_UNIT B WHERE 1 = 2";
                }
                // Starting from the plan's own RCP_DTL lines, each is joined to open source lines
                // of the same unit (SRC_DOC_UNIT_ID = plan unit) and the same PROD_ID. Only
                // products already on the plan appear. QTY is the source's open quantity, not the
                // plan's.
                sql = "SELECT B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.SRC_DOC_TYPE, B.DELIV_UNIT_ID, B.DELIV_UNIT_NUM, B.DELIV_UNIT_NAME, B.DOC_DATE, B.REQD_DATE, "
                                + "A.PROD_ID, B.DELIV_WAREH_ID, B.DELIV_WAREH_NUM, B.DELIV_WAREH_NAME, "
                                + "C.PROD_CODE, C.PROD_CLS_ID, D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, C.COLOR_ID, C.EDITION, D.SPEC_GRP_ID, C.SPEC_ID, B.QTY "
                                + "FROM $@ACCESS@(((($RCP M INNER JOIN RCP_DTL A ON (M.UNIT_ID = A.UNIT_ID AND M.RCP_NUM = A.RCP_NUM)$@ACCESS@)$ "
                                + "INNER JOIN ("
                                + basesql
                                + ") B "
                                + "ON (A.UNIT_ID = B.SRC_DOC_UNIT_ID AND A.PROD_ID = B.PROD_ID)$@ACCESS@)$ "
                                + "INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)$@ACCESS@)$ "
                                + "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$";
            } else {
                // In box mode, criteria map to the plan's box key columns and to the source's BOX
                // count.
                fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
                fieldMap.put("COLOR_ID", "A.COLOR_ID");
                fieldMap.put("EDITION", "A.EDITION");
                fieldMap.put("EGN_STR", "A.EGN_STR");
                fieldMap.put("BOX", "B.BOX");
                basesql = "";
                // PUC 单据箱信息明细记录
                if (puc) {
                    if (basesql.length() > 0)
                        basesql += " UNION ALL ";
                    // Uses the same open-quantity rule as the product PUC branch, applied to box
                    // counts: DELIV_BOX or BOX, minus RCV_BOX, plus RP_BOX.
                    basesql += "SELECT A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PUC_NUM AS SRC_DOC_NUM, 'PUC' AS SRC_DOC_TYPE, "
                            + "B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VENDER_ID AS DELIV_UNIT_ID, E.UNIT_NUM AS DELIV_UNIT_NUM, D.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.VDR_WAREH_ID AS DELIV_WAREH_ID, V.UNIT_NUM AS DELIV_WAREH_NUM, W.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, "
                            + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, $IIF$(B.VDR_INVD = 'T', $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) + $IIF$(C.RP_BOX IS NULL, 0, C.RP_BOX), C.BOX - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) + $IIF$(C.RP_BOX IS NULL, 0, C.RP_BOX)) AS BOX "
                            + "FROM ((((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
                            + "INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)) "
                            + "LEFT OUTER JOIN SYS_UNIT D ON (B.VENDER_ID = D.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (B.VENDEE_ID = E.OWNER_ID AND B.VENDER_ID = E.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDER_ID = V.OWNER_ID AND B.VDR_WAREH_ID = V.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDR_WAREH_ID = W.UNIT_ID)) "
                            + "WHERE A.SUSPENDED = 'F' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS <> 'RD' AND B.PROGRESS <> 'CL' AND B.BXI_ENABLED = 'T' AND (B.IMPL_BY_INS = 'F' OR B.VDR_INVD = 'F') "
                            + "AND $IIF$(B.VDR_INVD = 'T', $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) + $IIF$(C.RP_BOX IS NULL, 0, C.RP_BOX), C.BOX - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) + $IIF$(C.RP_BOX IS NULL, 0, C.RP_BOX)) > 0";
                }
                // 采购订单箱信息明细记录
                if (puo) {
                    if (basesql.length() > 0)
                        basesql += " UNION ALL ";
                    basesql += "SELECT A.UNIT_ID AS SRC_DOC_UNIT_ID, A.PUO_NUM AS SRC_DOC_NUM, 'PUO' AS SRC_DOC_TYPE, "
                            + "B.RCV_WAREH_ID, F.VENDER_ID AS DELIV_UNIT_ID, H.UNIT_NUM AS DELIV_UNIT_NUM, G.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.DELIV_WAREH_ID, V.UNIT_NUM AS DELIV_WAREH_NUM, W.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "B.DOC_DATE, B.DOC_DATE AS REQD_DATE, "
                            + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, $IIF$(F.VDR_INVD = 'T', $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX), C.BOX - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) AS BOX "
                            + "FROM (((((((PUO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) "
                            + "INNER JOIN PSO_BXI C ON (B.PSO_NUM = C.PSO_NUM)) "
                            + "INNER JOIN PSC F ON (B.PSC_NUM = F.PSC_NUM)) "
                            + "LEFT OUTER JOIN SYS_UNIT G ON (F.VENDER_ID = G.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.VENDEE_ID = H.OWNER_ID AND F.VENDER_ID = H.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (F.VENDER_ID = V.OWNER_ID AND B.DELIV_WAREH_ID = V.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT W ON (B.DELIV_WAREH_ID = W.UNIT_ID)) "
                            + "WHERE A.SUSPENDED = 'F' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS <> 'RD' AND F.BXI_ENABLED = 'T' "
                            + "AND $IIF$(F.VDR_INVD = 'T', $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX), C.BOX - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) > 0";
                }
                // SRC 单据箱信息明细记录
                if (src) {
                    if (basesql.length() > 0)
                        basesql += " UNION ALL ";
                    basesql += "SELECT A.UNIT_ID AS SRC_DOC_UNIT_ID, A.SRC_NUM AS SRC_DOC_NUM, 'SRC' AS SRC_DOC_TYPE, "
                            + "B.VDR_WAREH_ID AS RCV_WAREH_ID, B.VENDEE_ID AS DELIV_UNIT_ID, E.UNIT_NUM AS DELIV_UNIT_NUM, D.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "B.VDE_WAREH_ID AS DELIV_WAREH_ID, V.UNIT_NUM AS DELIV_WAREH_NUM, W.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "B.DOC_DATE, B.DOC_DATE AS REQD_DATE, "
                            + "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SAT_ID, C.EGN_STR, $IIF$(B.VDE_INVD = 'T', $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX), C.BOX - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) AS BOX "
                            + "FROM ((((((SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) "
                            + "INNER JOIN RTC_BXI C ON (B.RTC_NUM = C.RTC_NUM)) "
                            + "LEFT OUTER JOIN SYS_UNIT D ON (B.VENDEE_ID = D.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (B.VENDER_ID = E.OWNER_ID AND B.VENDEE_ID = E.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (B.VENDEE_ID = V.OWNER_ID AND B.VDE_WAREH_ID = V.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT W ON (B.VDE_WAREH_ID = W.UNIT_ID)) "
                            + "WHERE A.SUSPENDED = 'F' AND B.EFFECTIVE = 'T' AND B.CANCELLED = 'F' AND B.PROGRESS <> 'RD' AND B.PROGRESS <> 'CL' AND B.BXI_ENABLED = 'T' "
                            + "AND $IIF$(B.VDE_INVD = 'T', $IIF$(C.DELIV_BOX IS NULL, 0, C.DELIV_BOX) - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX), C.BOX - $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) > 0";
                }
                // The box placeholder also includes SAT so that SAT_ID is present in the empty
                // column layout.
                if (basesql.length() == 0) {
                    basesql = "SELECT A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.SRC_DOC_TYPE, "
                            + "C.UNIT_ID AS RCV_WAREH_ID, C.UNIT_ID AS DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_NUM, C.UNIT_NAME AS DELIV_UNIT_NAME, "
                            + "C.UNIT_ID AS DELIV_WAREH_ID, C.UNIT_CODE AS DELIV_WAREH_NUM, C.UNIT_NAME AS DELIV_WAREH_NAME, "
                            + "$DATE$() AS DOC_DATE, $DATE$() AS REQD_DATE, "
                            + "A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SAT_ID, A.EGN_STR, A.BOX "
                            + "FROM RCP_BXI_ALLOC A, SAT B, SYS_UNIT C WHERE 1 = 2";
                }
                // Box mode joins on unit, class, color, edition and EGN_STR. SAT_ID and EGN_STR
                // come from the plan's RCP_BXI line, and only B.BOX comes from the source.
                sql = "SELECT B.SRC_DOC_UNIT_ID, B.SRC_DOC_NUM, B.SRC_DOC_TYPE, B.DELIV_UNIT_ID, B.DELIV_UNIT_NUM, B.DELIV_UNIT_NAME, B.DOC_DATE, B.REQD_DATE, "
                                + "A.PROD_CLS_ID, B.DELIV_WAREH_ID, B.DELIV_WAREH_NUM, B.DELIV_WAREH_NAME, "
                                + "D.PROD_CLS_CODE, D.PROD_NAME, D.QTY_DIGIT, A.COLOR_ID, A.EDITION, D.SPEC_GRP_ID, "
                                + "A.SAT_ID, A.EGN_STR, B.BOX FROM $@ACCESS@((($RCP M INNER JOIN RCP_BXI A ON (M.UNIT_ID = A.UNIT_ID AND M.RCP_NUM = A.RCP_NUM)$@ACCESS@)$ "
                                + "INNER JOIN ("
                                + basesql
                                + ") B "
                                + "ON (A.UNIT_ID = B.SRC_DOC_UNIT_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND "
                                + "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ "
                                + "INNER JOIN PROD_CLS D ON (A.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$";
            }
            // 准备sql附加条件
            ProvideHelper.composeSql(stmt, sql, 
                    "M.UNIT_ID = :UNIT_ID AND M.RCP_NUM = :RCP_NUM AND (B.RCV_WAREH_ID IS NULL OR M.WAREH_ID = B.RCV_WAREH_ID) AND (M.DELIV_UNIT_ID IS NULL OR M.DELIV_UNIT_ID = B.DELIV_UNIT_ID)", 
                    "", "", 
                    (
                    (bxiEnabled ? "D.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR" : "C.PROD_CODE") + 
                    ", B.REQD_DATE, B.DOC_DATE, B.SRC_DOC_TYPE, B.SRC_DOC_NUM"
                    ), 
                    criteria, fieldMap);
            // The condition passed to composeSql fixes the plan by key. It keeps a source line
            // only if its RCV_WAREH_ID is null or equals the plan's warehouse, and the plan's
            // DELIV_UNIT_ID is null or equals the source's delivering unit. Rows are sorted by
            // product (or box key), then REQD_DATE, DOC_DATE, type and number.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("RCP_NUM", rcpNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }
}
