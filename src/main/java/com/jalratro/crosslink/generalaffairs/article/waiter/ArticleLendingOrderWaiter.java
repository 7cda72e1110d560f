/*
 * Serves an article lending order, stored in tables ALO, ALO_DTL and ALO_BXI, through the waiter
 * interface. It reads and lists orders, saves new and changed ones, and moves them through the
 * PROGRESS codes PG, CN, CK, DG, DD, RG and RD, with SUSPENDED and CANCELLED flags alongside. Each
 * transition runs a guarded UPDATE whose WHERE clause names the allowed source state, so a zero
 * row count rejects the call. It then re-reads the row, checks data privileges by department,
 * delivering warehouse or both, and books pending stock, demand, supply, goods tasks, messages and
 * audit entries through other waiters. Every step uses the TxUnit connection; failures are written
 * to outMessage and, in writing methods, mark the transaction for rollback.
 */
package com.jalratro.crosslink.generalaffairs.article.waiter;

import com.jalratro.crosslink.generalaffairs.article.homeintf.ArticleLendingOrderHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ArticleLendingOrderWaiter implements ArticleLendingOrderHome {

    // Registers the goods delivery task of the order.
    private void registerDeliveryTask(
            Object current,
            Boolean bxiAuto)
            throws Exception {
        // The key is an Object[] whose element 0 is the unit id and element 1 the order number.
        // Any other shape throws ClassCastException or ArrayIndexOutOfBoundsException here, which
        // propagates into the calling public method's catch and becomes its failure message.
        BigDecimal currentUnitID = (BigDecimal) ((Object[]) current)[0];
        String currentALONumber = (String) ((Object[]) current)[1];
        // Uses the transaction connection from TxUnit, so this read sees rows written earlier in
        // the same call, such as the PROGRESS value just set by check or stopDeliver.
        NamedStatement statement = new NamedStatement(
                TxUnit.getConnection());

        // The LEFT OUTER JOIN keeps the order row even when DELIV_WAREH_ID is null or matches no
        // WAREH row. OWNER_ID then comes back null, and the order's own unit stands in below.
        statement.prepare(
                "SELECT A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, A.DOC_DATE, A.TTL_QTY, A.TTL_VAL, A.REMARKS "
                        + "FROM ALO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM ");
        statement.setBigDecimal("UNIT_ID",
                currentUnitID);
        statement.setString("ALO_NUM",
                currentALONumber);

        ResultSet rs = statement.executeQuery();

        // If no order row exists, nothing is registered and the method returns without error.
        // Every caller has already touched the row through a guarded UPDATE in the same
        // transaction.
        if (rs.next()) {
            // Options for the goods delivery task waiter. The delivering warehouse and document
            // date come from the order, the mode is fixed to ATLD, the receiving unit is the
            // order's own unit with no receiving warehouse, and MULTI_IMPL is F.
            HashMap options = new HashMap();

            options.put("WAREH_ID",
                    rs.getBigDecimal("DELIV_WAREH_ID"));
            options.put("TASK_DOC_DATE",
                    rs.getDate("DOC_DATE"));
            options.put("DELIV_MODE",
                    "ATLD");
            options.put("RCV_UNIT_ID",
                    currentUnitID);
            options.put("RCV_WAREH_ID",
                    null);
            options.put("MULTI_IMPL",
                    "F");

            // TTL_QTY and TTL_VAL are passed exactly as they stand in the ALO header row.
            options.put("TTL_QTY",
                    rs.getBigDecimal("TTL_QTY"));
            options.put("TTL_VAL",
                    rs.getBigDecimal("TTL_VAL"));

            // AUTO_EXEC is added only when the caller passes a flag. check passes null, which
            // leaves the key absent; stopDeliver passes Boolean.FALSE, which BoolStr turns into
            // its string form.
            if ((bxiAuto != null)) {
                options.put("AUTO_EXEC",
                        BoolStr.getString(bxiAuto));
            }

            options.put("REMARKS",
                    rs.getString("REMARKS"));

            // The task is filed under the unit that owns the delivering warehouse. For example, an
            // order of unit 5 whose warehouse is owned by unit 8 is filed under 8, and a null
            // owner falls back to 5.
            BigDecimal deliverUnitID = rs.getBigDecimal("DELIV_UNIT_ID");

            if (deliverUnitID == null) {
                deliverUnitID = currentUnitID;
            }

            // The result set is closed before the cross-waiter call; the statement itself stays
            // open until the end of the method.
            rs.close();

            GoodsDeliveryTaskHome goodsdeliverytask = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder outMessage = new VariantHolder();

            // The task is identified by the document type ALO plus this order's unit and number,
            // the same triple that deregisterDeliveryTask, suspend and resume pass. A false return
            // carries its reason in outMessage, which becomes the exception text and aborts the
            // caller.
            if (!goodsdeliverytask.register(deliverUnitID,
                    "ALO",
                    currentUnitID,
                    currentALONumber,
                    options,
                    outMessage)) {
                throw new Exception((String) outMessage.value);
            }
        }

        statement.close();
    }

    // Removes the goods delivery task of the order.
    private void deregisterDeliveryTask(
            Object current)
            throws Exception {
        // Reads the same key layout as registerDeliveryTask.
        BigDecimal currentUnitID = (BigDecimal) ((Object[]) current)[0];
        String currentALONumber = (String) ((Object[]) current)[1];
        NamedStatement statement = new NamedStatement(
                TxUnit.getConnection());

        // Uses the same join and null fallback as registerDeliveryTask, so the task is looked up
        // under the unit it was registered under; only the owner column is needed, since removal
        // takes no options.
        statement.prepare(
                "SELECT B.OWNER_ID AS DELIV_UNIT_ID "
                        + "FROM ALO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM ");
        statement.setBigDecimal("UNIT_ID",
                currentUnitID);
        statement.setString("ALO_NUM",
                currentALONumber);

        ResultSet rs = statement.executeQuery();

        if (rs.next()) {
            BigDecimal deliverUnitID = rs.getBigDecimal("DELIV_UNIT_ID");

            if (deliverUnitID == null) {
                deliverUnitID = currentUnitID;
            }

            rs.close();

            GoodsDeliveryTaskHome goodsdeliverytask = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder outMessage = new VariantHolder();

            // Removes the task filed under the delivering unit for document type ALO with this
            // unit and number. A false result becomes an exception, which makes uncheck, abolish
            // and startDeliver fail and roll back.
            if (!goodsdeliverytask.deregister(deliverUnitID,
                    "ALO",
                    currentUnitID,
                    currentALONumber,
                    outMessage)) {
                throw new Exception((String) outMessage.value);
            }
        }

        statement.close();
    }

    // Registers the goods receiving task of the order.
    private void registerReceivingTask(
            Object current,
            Boolean bxiAuto)
            throws Exception {
        BigDecimal currentUnitID = (BigDecimal) ((Object[]) current)[0];
        String currentALONumber = (String) ((Object[]) current)[1];
        NamedStatement statement = new NamedStatement(
                TxUnit.getConnection());

        // Joins on RCV_WAREH_ID instead of DELIV_WAREH_ID, so the receiving task is filed under
        // the unit that owns the receiving warehouse.
        statement.prepare(
                "SELECT A.DOC_DATE, A.RCV_WAREH_ID, B.OWNER_ID AS RCV_UNIT_ID, A.TTL_QTY, A.TTL_VAL, A.REMARKS "
                        + "FROM ALO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM");
        statement.setBigDecimal("UNIT_ID",
                currentUnitID);
        statement.setString("ALO_NUM",
                currentALONumber);

        ResultSet rs = statement.executeQuery();

        if (rs.next()) {
            // Mirrors the delivery options. The warehouse is the receiving one, the mode is ATGB,
            // the delivering unit is the order's unit with no delivering warehouse, and MULTI_IMPL
            // is T rather than F.
            HashMap options = new HashMap();

            options.put("WAREH_ID",
                    rs.getBigDecimal("RCV_WAREH_ID"));
            options.put("TASK_DOC_DATE",
                    rs.getDate("DOC_DATE"));
            options.put("RCV_MODE",
                    "ATGB");
            options.put("DELIV_UNIT_ID",
                    currentUnitID);
            options.put("DELIV_WAREH_ID",
                    null);
            options.put("MULTI_IMPL",
                    "T");

            options.put("TTL_QTY",
                    rs.getBigDecimal("TTL_QTY"));
            options.put("TTL_VAL",
                    rs.getBigDecimal("TTL_VAL"));

            // AUTO_EXEC is added only when a flag is given: deliver passes null, and stopReceive
            // passes Boolean.FALSE.
            if ((bxiAuto != null)) {
                options.put("AUTO_EXEC",
                        BoolStr.getString(bxiAuto));
            }

            options.put("REMARKS",
                    rs.getString("REMARKS"));

            // A null owner, whether from an empty receiving warehouse or an unmatched one, makes
            // the order's own unit the receiving unit.
            BigDecimal receiveUnitID = rs.getBigDecimal("RCV_UNIT_ID");

            if (receiveUnitID == null) {
                receiveUnitID = currentUnitID;
            }

            rs.close();

            GoodsReceivingTaskHome goodsreceivingtask = WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class);
            VariantHolder outMessage = new VariantHolder();

            // Registers under the receiving unit with the same ALO, unit and number triple that
            // deregisterReceivingTask, suspend and resume use.
            if (!goodsreceivingtask.register(receiveUnitID,
                    "ALO",
                    currentUnitID,
                    currentALONumber,
                    options,
                    outMessage)) {
                throw new Exception((String) outMessage.value);
            }
        }

        statement.close();
    }

    // Removes the goods receiving task of the order.
    private void deregisterReceivingTask(
            Object current)
            throws Exception {
        BigDecimal currentUnitID = (BigDecimal) ((Object[]) current)[0];
        String currentALONumber = (String) ((Object[]) current)[1];
        NamedStatement statement = new NamedStatement(
                TxUnit.getConnection());

        // Looks up only the owner of the receiving warehouse, so the task is removed from the unit
        // it was registered under.
        statement.prepare(
                "SELECT B.OWNER_ID AS RCV_UNIT_ID "
                        + "FROM ALO A LEFT OUTER JOIN WAREH B ON (A.RCV_WAREH_ID = B.WAREH_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM");
        statement.setBigDecimal("UNIT_ID",
                currentUnitID);
        statement.setString("ALO_NUM",
                currentALONumber);

        ResultSet rs = statement.executeQuery();

        if (rs.next()) {
            BigDecimal receiveUnitID = rs.getBigDecimal("RCV_UNIT_ID");

            if (receiveUnitID == null) {
                receiveUnitID = currentUnitID;
            }

            rs.close();

            GoodsReceivingTaskHome goodsreceivingtask = WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class);
            VariantHolder outMessage = new VariantHolder();

            // A false result becomes an exception, so startReceive and reverseDeliver fail and
            // roll back when the receiving task cannot be removed.
            if (!goodsreceivingtask.deregister(receiveUnitID,
                    "ALO",
                    currentUnitID,
                    currentALONumber,
                    outMessage)) {
                throw new Exception((String) outMessage.value);
            }
        }

        statement.close();
    }

    /**
     * Returns the column layouts of the three record sets (header, detail lines, BXI lines)
     * without any rows. Errors are reported through outMessage and a false return rather than by
     * throwing.
     */
    public boolean getStructure(
            VariantHolder<Object> master,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            // When the holder is empty, three fresh TransientRecordSet objects are created. An
            // array supplied by the caller may hold null entries, and the checks below skip those
            // positions.
            if (master.value == null) {
                master.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            RecordSet primary = ((RecordSet[]) master.value)[0];
            RecordSet detail = ((RecordSet[]) master.value)[1];
            RecordSet bxidetail = ((RecordSet[]) master.value)[2];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            if (primary != null) {
                // WHERE 1 = 2 matches no row, so only the columns of MASTER_SQL reach the header
                // set. The two detail queries below use the same condition.
                statement.prepare(
                        MASTER_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        primary);
            }

            if (detail != null) {
                statement.prepare(
                        DETAIL_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail);
            }

            if (bxidetail != null) {
                statement.prepare(
                        BXI_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        bxidetail);
            }

            return true;
        } catch (Exception ex) {
            // Errors become a false return with the formatted text in outMessage. No rollback is
            // requested, because nothing is written here.
            ExceptionFormat.format(ex,
                    outMessage);

            return false;
        }
    }

    /**
     * Loads one order by its key into up to three record sets; master may be null to test
     * existence only. Unlike getStructure and list, failures are rethrown as RemoteException, and
     * only a missing order yields false with a message.
     */
    public boolean get(
            Object current,
            VariantHolder<Object> master,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal currentUnitID = (BigDecimal) ((Object[]) current)[0];
            String currentALONumber = (String) ((Object[]) current)[1];

            // A null master means the caller wants only the boolean, so no record sets are created
            // and all three stay null below.
            if (master != null && master.value == null) {
                master.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            RecordSet primary = (master != null)
                    ? ((RecordSet[]) master
                                    .value)[0]
                    : null;
            RecordSet detail = (master != null)
                    ? ((RecordSet[]) master
                                    .value)[1]
                    : null;
            RecordSet bxidetail = (master != null)
                    ? ((RecordSet[]) master
                                    .value)[2]
                    : null;
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            boolean result;

            statement
                    .prepare(
                            MASTER_SQL + " WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM");
            statement
                    .setBigDecimal("UNIT_ID",
                            currentUnitID);
            statement.setString("ALO_NUM",
                    currentALONumber);

            ResultSet resultset = statement.executeQuery();

            // With a header record set, the result is whether it holds any record after loading;
            // without one, resultset.next() alone tells whether the row exists.
            if (primary != null) {
                RecordSetHelper.loadFromResultSet(resultset,
                        primary);
                result = primary.recordCount() > 0;
            } else {
                result = resultset.next();
            }

            if (detail != null) {
                // The detail query is widened by DocProductClassSQLExtender using the formula for
                // ALO applied to alias C, which is PROD_CLS in DETAIL_SQL. The key filter is
                // appended after the extension so it stays at the end.
                statement.prepare(
                        DocProductClassSQLExtender.extend(DocProductClassSQLExtender
                                        .getFormula("ALO"),
                                DETAIL_SQL,
                                "C")
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM");
                statement
                        .setBigDecimal("UNIT_ID",
                                currentUnitID);
                statement.setString("ALO_NUM",
                        currentALONumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail);
            }

            // Same extension for BXI_SQL, where the product class table carries alias B.
            if (bxidetail != null) {
                statement.prepare(
                        DocProductClassSQLExtender.extend(DocProductClassSQLExtender
                                        .getFormula("ALO"),
                                BXI_SQL,
                                "B")
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM");
                statement
                        .setBigDecimal("UNIT_ID",
                                currentUnitID);
                statement.setString("ALO_NUM",
                        currentALONumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        bxidetail);
            }

            // The detail sets are loaded even when the header is missing. The not-found message is
            // built from the ALO caption and the order number, and false is returned.
            if (!result) {
                outMessage.value = MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_DOES_NOT_EXIST"),
                        new Object[] {
                                DataModel.getDefault().getCaption("ALO"),
                                currentALONumber });
            }

            return result;
        } catch (Exception ex) {
            // Any failure, including a malformed key, reaches the caller as a RemoteException
            // carrying the formatted text rather than as a false return.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Fills result.value, which must already hold a RecordSet, with the orders of the session's
     * unit that the user may view. Rows are filtered by the caller's conditions in current, the
     * user's data privileges and the user's starting date.
     */
    public boolean list(
            Object current,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            // Any exception this raises ends the call in the catch below with a false return and
            // the formatted message.
            AttributeJudger.checkEnabled("GENERAL-AFFAIRS");

            RecordSet recordset = (RecordSet) result.value;
            // Pairs the column names a client may use in conditions with the aliased expressions
            // of MASTER_SQL, for example DEPT_NUM with C.UNIT_NUM. The map is handed to
            // ProvideHelper.composeSql as its mask.
            HashMap mask = new HashMap();

            mask.put("UNIT_ID",
                    "A.UNIT_ID");
            mask.put("UNIT_CODE",
                    "B.UNIT_CODE");
            mask.put("UNIT_NAME",
                    "B.UNIT_NAME");
            mask.put("ALO_NUM",
                    "A.ALO_NUM");
            mask.put("DOC_DATE",
                    "A.DOC_DATE");
            mask.put("ALO_TYPE",
                    "A.ALO_TYPE");
            mask.put("DEPT_ID",
                    "A.DEPT_ID");
            mask.put("DEPT_NUM",
                    "C.UNIT_NUM");
            mask.put("DEPT_NAME",
                    "D.UNIT_NAME");
            mask.put("DELIV_WAREH_ID",
                    "A.DELIV_WAREH_ID");
            mask.put("DELIV_WAREH_NUM",
                    "E.UNIT_NUM");
            mask.put("DELIV_WAREH_NAME",
                    "F.UNIT_NAME");
            mask.put("RCV_WAREH_ID",
                    "A.RCV_WAREH_ID");
            mask.put("RCV_WAREH_NUM",
                    "K.UNIT_NUM");
            mask.put("RCV_WAREH_NAME",
                    "L.UNIT_NAME");
            mask.put("ALD_RSN",
                    "A.ALD_RSN");
            mask.put("BXI_ENABLED",
                    "A.BXI_ENABLED");
            mask.put("TTL_QTY",
                    "A.TTL_QTY");
            mask.put("TTL_BOX",
                    "A.TTL_BOX");
            mask.put("TTL_VAL",
                    "A.TTL_VAL");
            mask.put("TTL_DELIV_QTY",
                    "A.TTL_DELIV_QTY");
            mask.put("TTL_DELIV_BOX",
                    "A.TTL_DELIV_BOX");
            mask.put("TTL_DELIV_VAL",
                    "A.TTL_DELIV_VAL");
            mask.put("TTL_RCV_QTY",
                    "A.TTL_RCV_QTY");
            mask.put("TTL_RCV_BOX",
                    "A.TTL_RCV_BOX");
            mask.put("TTL_RCV_VAL",
                    "A.TTL_RCV_VAL");
            mask.put("OPR_ID",
                    "A.OPR_ID");
            mask.put("OPR_NUM",
                    "G.PRSNL_NUM");
            mask.put("OPR_NAME",
                    "H.FULL_NAME");
            mask.put("CHKR_ID",
                    "A.CHKR_ID");
            mask.put("CHKR_NUM",
                    "I.PRSNL_NUM");
            mask.put("CHKR_NAME",
                    "J.FULL_NAME");
            mask.put("EFFECTIVE",
                    "A.EFFECTIVE");
            mask.put("PROGRESS",
                    "A.PROGRESS");
            mask.put("SUSPENDED",
                    "A.SUSPENDED");
            mask.put("CANCELLED",
                    "A.CANCELLED");
            mask.put("REMARKS",
                    "A.REMARKS");

            // The privilege field parameter selects which columns the user's permitted ids
            // restrict. Here it is compared exactly as returned, whereas the writing methods
            // upper-case it first.
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class).getValue(
                    "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD");
            // The unit filter is always present; its :UNIT_ID value is bound after composeSql from
            // the session's OWNER_ID.
            StringBuffer condition = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            VariantHolder privileged = new VariantHolder();
            VariantHolder privilegeIds = new VariantHolder();
            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // examine reports whether the user holds ARTICLE_LENDING_ORDER_VIEW without limits
            // (privileged) and, if not, the permitted ids. A false return becomes an exception
            // carrying outMessage.
            if (!sysuserpa.examine(null,
                    "ARTICLE_LENDING_ORDER_VIEW",
                    privileged,
                    privilegeIds,
                    outMessage)) {
                throw new Exception(outMessage.value);
            }

            // Only a limited user gets an extra clause; a privileged one sees every order of the
            // unit.
            if (!((Boolean) privileged.value).booleanValue()) {
                BigDecimal[] idArray = (BigDecimal[]) privilegeIds.value;

                if (condition.length() > 0) {
                    condition.append(" AND ");
                }

                StringBuffer ids = new StringBuffer();

                // Joins the ids with commas, so ids 3 and 7 become 3,7. The numbers are written
                // into the SQL text rather than bound as parameters.
                for (int k = 0; k < idArray.length; k++) {
                    if (k > 0) {
                        ids.append(",");
                    }

                    ids.append(idArray[k]);
                }

                condition.append("(");

                // With ids 3,7: DEPARTMENT gives (A.DEPT_ID IN (3,7)); WAREHOUSE gives
                // (A.DELIV_WAREH_ID IN (3,7)); DEPARTMENT AND WAREHOUSE joins both tests with AND;
                // any other value joins them with OR.
                if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                        .equals("DEPARTMENT")) {
                    condition.append("A.DEPT_ID IN (");
                    condition.append(ids + ")");
                } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                        .equals("WAREHOUSE")) {
                    condition.append("A.DELIV_WAREH_ID IN (");
                    condition.append(ids + ")");
                } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                        .equals("DEPARTMENT AND WAREHOUSE")) {
                    condition.append("A.DEPT_ID IN (");
                    condition.append(ids + ") ");
                    condition.append("AND A.DELIV_WAREH_ID IN (");
                    condition.append(ids + ")");
                } else {
                    condition.append("A.DEPT_ID IN (");
                    condition.append(ids + ") ");
                    condition.append("OR A.DELIV_WAREH_ID IN (");
                    condition.append(ids + ")");
                }

                condition.append(")");
            }

            VariantHolder startingDate = new VariantHolder();

            // A starting date, when the user has one, hides documents dated before it.
            if (!sysuserpa.getStartingDate(null,
                    startingDate,
                    outMessage)) {
                throw new Exception(outMessage.value);
            }

            if (startingDate.value != null) {
                if (condition.length() > 0) {
                    condition.append(" AND ");
                }

                // The date is written as eight digits in yyyyMMdd order inside $STRTODATE$(...),
                // and A.DOC_DATE is compared against it.
                condition.append("(A.DOC_DATE >= $STRTODATE$('")
                        .append(new SimpleDateFormat("yyyyMMdd")
                                .format((Date) startingDate.value))
                        .append("'))");
            }

            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // composeSql combines MASTER_SQL, the condition built here, the client's conditions in
            // current and the mask, with ALO_NUM as a further argument. The :UNIT_ID placeholder
            // is bound next.
            ProvideHelper.composeSql(statement,
                    MASTER_SQL,
                    condition.toString(),
                    "",
                    "",
                    "ALO_NUM",
                    current,
                    mask);
            // Binds the session's OWNER_ID, so list only ever returns orders of the current unit.
            statement.setBigDecimal("UNIT_ID",
                    (BigDecimal) WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(statement
                    .executeQuery(),
                    recordset);

            return true;
        } catch (Exception ex) {
            // A failure returns false without marking the transaction for rollback, since list
            // writes nothing.
            ExceptionFormat.format(ex,
                    outMessage);

            return false;
        }
    }

    /**
     * Inserts one new order with its detail and BXI lines. master must be a DeltaRecordSet[3]
     * whose header holds exactly one record in state 1. The new key goes to result, and the saved
     * rows with their server-filled fields go back through deltaData.
     */
    public boolean add(
            Object current,
            Object master,
            VariantHolder<Object> result,
            VariantHolder<Object> deltaData,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            DeltaRecordSet primary = ((DeltaRecordSet[]) master)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) master)[1];
            DeltaRecordSet bxidetail = ((DeltaRecordSet[]) master)[2];

            // Any other header shape (no record, several records, or a record in another state) is
            // rejected with IllegalArgumentException before anything is written.
            if (primary.recordCount() != 1
                    || primary.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            // The value is upper-cased, so department, Department and DEPARTMENT all choose the
            // same branch below.
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();
            BigDecimal delivWarehID = primary.getNewRecord(0)
                    .getField("DELIV_WAREH_ID")
                    .getNumber();
            BigDecimal deptID = primary.getNewRecord(0)
                    .getField("DEPT_ID")
                    .getNumber();
            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // ARTICLE_LENDING_ORDER_ADD is checked against the new record's department for
            // DEPARTMENT and its delivering warehouse for WAREHOUSE. DEPARTMENT AND WAREHOUSE
            // requires both to pass; any other value accepts either one.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ADD",
                        deptID,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ADD",
                        delivWarehID,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                // With ||, a failed department check skips the warehouse check, so the thrown
                // message is the one left by the department call.
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ADD",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_ADD",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                // Rejection needs both checks to fail. If the department passes, the warehouse is
                // not asked; if it fails, the warehouse is tried and the exception takes
                // outMessage as it stands after that call.
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ADD",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_ADD",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // The new order always belongs to the session's OWNER_ID unit, whatever unit element 0
            // of the client's current key holds.
            BigDecimal newUnitID = (BigDecimal) WaiterFactory.getSession()
                    .getContext()
                    .getTopic("OWNER_ID");
            String newALONumber = null;

            // A client-supplied order number in element 1 of current is used as given. Otherwise
            // the next number is fetched from SysRefNumber for the sequence ALO_NUM within the new
            // unit, with the extra argument 1.
            if ((current != null) && (((Object[]) current)[1] != null)) {
                newALONumber = (String) ((Object[]) current)[1];
            } else {
                SysRefNumberHome sysrefnumber = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);

                newALONumber = (String) sysrefnumber.fetch(
                        "ALO_NUM",
                        newUnitID,
                        1);
            }

            // The key is stored in result before the insert. On failure the method still returns
            // false, so callers must check the return value before using result.
            result.value = new Object[] {
                    newUnitID, newALONumber };

            SysInformationHome sysinformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysinformation.now();

            // A missing document date defaults to the server's current time from SysInformation; a
            // date sent by the client is kept.
            if (primary.getNewRecord(0)
                    .getField("DOC_DATE")
                    .isNull()) {
                primary.getNewRecord(0)
                        .getField("DOC_DATE")
                        .setDate(now);
            }

            // TTL_QTY, TTL_BOX and TTL_VAL start at zero. They are overwritten below only when
            // detail or BXI lines exist, so an order without lines keeps 0.
            primary.getNewRecord(0)
                    .getField("TTL_QTY")
                    .setNumber(BigDecimal.ZERO);
            primary.getNewRecord(0)
                    .getField("TTL_BOX")
                    .setNumber(BigDecimal.ZERO);
            primary.getNewRecord(0)
                    .getField("TTL_VAL")
                    .setNumber(BigDecimal.ZERO);
            // The operator fields come from the session context (USER_ID, USER_NUMBER, USER_NAME),
            // never from the client record.
            primary.getNewRecord(0)
                    .getField("OPR_ID")
                    .setNumber((BigDecimal) WaiterFactory.getSession()
                            .getContext()
                            .getTopic("USER_ID"));
            primary.getNewRecord(0)
                    .getField("OPR_NUM")
                    .setString((String) WaiterFactory.getSession()
                            .getContext()
                            .getTopic("USER_NUMBER"));
            primary.getNewRecord(0)
                    .getField("OPR_NAME")
                    .setString((String) WaiterFactory.getSession()
                            .getContext()
                            .getTopic("USER_NAME"));
            primary.getNewRecord(0)
                    .getField("OP_TIME")
                    .setTimestamp(now);
            // Every new order starts not effective, PROGRESS PG, not suspended and not cancelled.
            // modify accepts only this state, and confirm moves it on to CN.
            primary.getNewRecord(0)
                    .getField("EFFECTIVE")
                    .setString("F");
            primary.getNewRecord(0)
                    .getField("PROGRESS")
                    .setString("PG");
            primary.getNewRecord(0)
                    .getField("SUSPENDED")
                    .setString("F");
            primary.getNewRecord(0)
                    .getField("CANCELLED")
                    .setString("F");

            // One ResolveHelper is reused for the header and both child tables. table, omitFields
            // and listener are reassigned before each save, so the order of these steps matters.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "ALO";
            // option is set once, so the value 1 also applies to the two child saves below.
            helper.option = 1;

            // foreignKeyValues supplies UNIT_ID and ALO_NUM for the rows saved, which ties detail
            // and BXI lines to the new header key.
            HashMap foreignKey = new HashMap();

            foreignKey.put("UNIT_ID",
                    newUnitID);
            foreignKey.put("ALO_NUM",
                    newALONumber);
            helper.foreignKeyValues = foreignKey;
            // Delivery, receipt and checker columns are left out of the insert; deliver, receive
            // and check write them later.
            helper.omitFields = new String[] {
                    "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
                    "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "CHKR_ID",
                    "CHK_TIME" };
            helper.save(primary);

            // Lines are saved only when present; an empty detail set leaves TTL_QTY and TTL_VAL at
            // zero.
            if (detail.recordCount() > 0) {
                helper.table = "ALO_DTL";
                helper.omitFields = new String[] {
                        "DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL" };
                helper.save(detail);

                // aggregate is given child columns QTY and VAL, header columns TTL_QTY and TTL_VAL
                // and table ALO, and returns sums in the same order. For example, lines of 3 and 4
                // pieces give sum[0] = 7.
                Object[] sum = helper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0,
                                        "QTY",
                                        "TTL_QTY"),
                                new ResolveHelper.Aggregate(
                                        0,
                                        "VAL",
                                        "TTL_VAL")
                        },
                        "ALO");

                // The sums are copied onto the in-memory header so the delta returned to the
                // client shows them.
                if (primary.recordCount() == 1) {
                    primary.getNewRecord(0)
                            .getField("TTL_QTY")
                            .setNumber((BigDecimal) sum[0]);
                    primary.getNewRecord(0)
                            .getField("TTL_VAL")
                            .setNumber((BigDecimal) sum[1]);
                }
            }

            if (bxidetail.recordCount() > 0) {
                helper.table = "ALO_BXI";
                helper.omitFields = new String[] {
                        "DELIV_BOX", "RCV_BOX" };
                // The EigenString listener takes part only in the BXI save and is cleared right
                // after, so later saves with this helper do not call it.
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class)
                        .getResolveListener();
                helper.save(bxidetail);
                helper.listener = null;

                // Only the box count is summed for BXI lines, into TTL_BOX.
                Object[] sum = helper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0,
                                        "BOX",
                                        "TTL_BOX")
                        },
                        "ALO");

                if (primary.recordCount() == 1) {
                    primary.getNewRecord(0)
                            .getField("TTL_BOX")
                            .setNumber((BigDecimal) sum[0]);
                }
            }

            // The three record sets are copied into fresh DeltaRecordSets in header, detail, BXI
            // order, the same order master arrives in.
            DeltaRecordSet[] deltaRecordSet = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };

            RecordSetHelper.saveToDeltaRecordSet(primary,
                    deltaRecordSet[0]);
            RecordSetHelper.saveToDeltaRecordSet(detail,
                    deltaRecordSet[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxidetail,
                    deltaRecordSet[2]);
            deltaData.value = deltaRecordSet;

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            // Marks the transaction for rollback, so the header and line inserts made before the
            // failure are undone together.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Saves changes to an existing PG order. master is a DeltaRecordSet[3] whose header has
     * exactly one record in state 2. newKey is the key to store under and current.value the key
     * the row had; the two may differ.
     */
    public boolean modify(
            Object newKey,
            Object master,
            VariantHolder<Object> current,
            VariantHolder<Object> deltaData,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            DeltaRecordSet primary = ((DeltaRecordSet[]) master)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) master)[1];
            DeltaRecordSet bxidetail = ((DeltaRecordSet[]) master)[2];

            if (primary.recordCount() != 1
                    || primary.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();
            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // In every mode the user must hold ARTICLE_LENDING_ORDER_MODIFY for the new value.
            // When the value changes, the old one must pass too, so an order cannot be moved out
            // of a department or warehouse the user may not touch.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                // BigDecimal.equals, used below, also compares scale, so 5 and 5.0 count as
                // different values and trigger the old-value check.
                BigDecimal newDeptID = primary.getNewRecord(0)
                        .getField("DEPT_ID")
                        .getNumber();
                BigDecimal oldDeptID = primary.getOldRecord(0)
                        .getField("DEPT_ID")
                        .getNumber();

                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_MODIFY",
                        newDeptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }

                if (!(newDeptID.equals(oldDeptID))
                        && !
                        (sysuserpa
                                .validate(null,
                                        "ARTICLE_LENDING_ORDER_MODIFY",
                                        oldDeptID,
                                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                // The WAREHOUSE mode applies the same new-then-old rule to DELIV_WAREH_ID.
                BigDecimal newDelivWarehID = primary.getNewRecord(0)
                        .getField("DELIV_WAREH_ID")
                        .getNumber();
                BigDecimal oldDelivWarehID = primary.getOldRecord(0)
                        .getField("DELIV_WAREH_ID")
                        .getNumber();

                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_MODIFY",
                        newDelivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }

                if (!(newDelivWarehID.equals(oldDelivWarehID))
                        && !
                        (sysuserpa
                                .validate(null,
                                        "ARTICLE_LENDING_ORDER_MODIFY",
                                        oldDelivWarehID,
                                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                BigDecimal newDeptID = primary.getNewRecord(0)
                        .getField("DEPT_ID")
                        .getNumber();
                BigDecimal newDelivWarehID = primary.getNewRecord(0)
                        .getField("DELIV_WAREH_ID")
                        .getNumber();
                BigDecimal oldDeptID = primary.getOldRecord(0)
                        .getField("DEPT_ID")
                        .getNumber();
                BigDecimal oldDelivWarehID = primary.getOldRecord(0)
                        .getField("DELIV_WAREH_ID")
                        .getNumber();

                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_MODIFY",
                        newDeptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_MODIFY",
                                newDelivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }

                // The combined mode requires the new department and new warehouse to both pass. If
                // either value changed, the old department and old warehouse must both pass as
                // well.
                if ((!(newDeptID.equals(oldDeptID))
                        || !(newDelivWarehID.equals(oldDelivWarehID)))
                        && (!
                        (sysuserpa
                                .validate(null,
                                        "ARTICLE_LENDING_ORDER_MODIFY",
                                        oldDeptID,
                                        outMessage))
                                || !
                                (sysuserpa
                                        .validate(null,
                                                "ARTICLE_LENDING_ORDER_MODIFY",
                                                oldDelivWarehID,
                                                outMessage)))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                BigDecimal newDeptID = primary.getNewRecord(0)
                        .getField("DEPT_ID")
                        .getNumber();
                BigDecimal newDelivWarehID = primary.getNewRecord(0)
                        .getField("DELIV_WAREH_ID")
                        .getNumber();
                BigDecimal oldDeptID = primary.getOldRecord(0)
                        .getField("DEPT_ID")
                        .getNumber();
                BigDecimal oldDelivWarehID = primary.getOldRecord(0)
                        .getField("DELIV_WAREH_ID")
                        .getNumber();

                // In the either-one mode, the new pair is rejected only when neither value passes.
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_MODIFY",
                        newDeptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_MODIFY",
                                newDelivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }

                // The old pair is checked only when both department and warehouse changed, and it
                // fails only if neither old value passes. A change of just one of them skips this
                // test.
                if (!(newDeptID.equals(oldDeptID))
                        && !(newDelivWarehID.equals(oldDelivWarehID))
                        && !
                        (sysuserpa
                                .validate(null,
                                        "ARTICLE_LENDING_ORDER_MODIFY",
                                        oldDeptID,
                                        outMessage))
                        && !
                        (sysuserpa
                                .validate(null,
                                        "ARTICLE_LENDING_ORDER_MODIFY",
                                        oldDelivWarehID,
                                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();

            // With no current key, newKey becomes the current one. Otherwise a changed unit id or
            // number renames the order and its ALO_DTL and ALO_BXI lines through changeKey before
            // anything else is written.
            if (current.value == null) {
                current.value = newKey;
            } else {
                BigDecimal currentUnitID = (BigDecimal) ((Object[]) current.value)[0];
                String currentALONumber = (String) ((Object[]) current.value)[1];

                // Unit ids are compared with compareTo, so 5 and 5.0 count as equal here; order
                // numbers are compared with String.equals.
                if (((BigDecimal) ((Object[]) newKey)[0]).compareTo(currentUnitID) != 0
                        || !(((String) ((Object[]) newKey)[1]).equals(currentALONumber))) {
                    helper.table = "ALO";
                    helper.childTables = new String[] {
                            "ALO_DTL", "ALO_BXI" };
                    helper.changeKey(newKey,
                            current.value);
                    // childTables is cleared so later uses of this helper do not cascade to the
                    // child tables.
                    helper.childTables = null;
                }
            }

            // From here on the stored key is used, which equals newKey after a rename.
            BigDecimal unitID = (BigDecimal) ((Object[]) current.value)[0];
            String aloNumber = (String) ((Object[]) current.value)[1];

            // The order, after any rename, must belong to the session's OWNER_ID unit. Otherwise
            // IllegalArgumentException ends the call, and the rollback in the catch undoes the
            // rename.
            if (!WaiterFactory
                    .getSession()
                    .getContext()
                    .getTopic("OWNER_ID")
                    .equals(unitID)) {
                throw new IllegalArgumentException();
            }

            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // Setting PROGRESS to itself changes nothing, but the statement returns 1 only when
            // the row exists and is PG, not suspended and not cancelled. Any other count blocks
            // the edit with MSG_DOC_CAN_NOT_BE_MODIFIED.
            statement.prepare(
                    "UPDATE ALO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROGRESS",
                    "PG");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");

            if (statement.executeUpdate() != 1) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            SysInformationHome sysinformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysinformation.now();

            // As in add, an empty document date becomes the current server time.
            if (primary.getNewRecord(0)
                    .getField("DOC_DATE")
                    .isNull()) {
                primary.getNewRecord(0)
                        .getField("DOC_DATE")
                        .setDate(now);
            }

            // The operator and OP_TIME are refreshed to the user making this change.
            primary.getNewRecord(0)
                    .getField("OPR_ID")
                    .setNumber((BigDecimal) WaiterFactory.getSession()
                            .getContext()
                            .getTopic("USER_ID"));
            primary.getNewRecord(0)
                    .getField("OPR_NUM")
                    .setString((String) WaiterFactory.getSession()
                            .getContext()
                            .getTopic("USER_NUMBER"));
            primary.getNewRecord(0)
                    .getField("OPR_NAME")
                    .setString((String) WaiterFactory.getSession()
                            .getContext()
                            .getTopic("USER_NAME"));
            primary.getNewRecord(0)
                    .getField("OP_TIME")
                    .setTimestamp(now);

            // table is set here because the rename branch above is the only earlier place that
            // sets it, and it may not have run.
            helper.table = "ALO";
            helper.option = 1;

            HashMap foreignKey = new HashMap();

            foreignKey.put("UNIT_ID",
                    unitID);
            foreignKey.put("ALO_NUM",
                    aloNumber);
            helper.foreignKeyValues = foreignKey;
            // Besides the delivery, receipt and checker columns, EFFECTIVE, PROGRESS, SUSPENDED
            // and CANCELLED are excluded, so modify cannot change the order's state.
            helper.omitFields = new String[] {
                    "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
                    "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "CHKR_ID",
                    "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED",
                    "CANCELLED" };
            helper.save(primary);

            // When the detail delta is empty, no sums are taken, and TTL_QTY and TTL_VAL are
            // returned as they stand in the header record.
            if (detail.recordCount() > 0) {
                helper.table = "ALO_DTL";
                helper.omitFields = new String[] {
                        "DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL" };
                helper.save(detail);

                Object[] sum = helper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0,
                                        "QTY",
                                        "TTL_QTY"),
                                new ResolveHelper.Aggregate(
                                        0,
                                        "VAL",
                                        "TTL_VAL")
                        },
                        "ALO");

                // No record-count test precedes this copy, unlike add; the header count was
                // already checked to be exactly 1 at the top.
                primary.getNewRecord(0)
                        .getField("TTL_QTY")
                        .setNumber((BigDecimal) sum[0]);
                primary.getNewRecord(0)
                        .getField("TTL_VAL")
                        .setNumber((BigDecimal) sum[1]);
            }

            if (bxidetail.recordCount() > 0) {
                helper.table = "ALO_BXI";
                helper.omitFields = new String[] {
                        "DELIV_BOX", "RCV_BOX" };
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class)
                        .getResolveListener();
                helper.save(bxidetail);
                helper.listener = null;

                Object[] sum = helper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0,
                                        "BOX",
                                        "TTL_BOX")
                        },
                        "ALO");

                // TTL_BOX takes the BXI box sum returned by aggregate.
                primary.getNewRecord(0)
                        .getField("TTL_BOX")
                        .setNumber((BigDecimal) sum[0]);
            }

            DeltaRecordSet[] deltaRecordSet = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };

            RecordSetHelper.saveToDeltaRecordSet(primary,
                    deltaRecordSet[0]);
            RecordSetHelper.saveToDeltaRecordSet(detail,
                    deltaRecordSet[1]);
            RecordSetHelper.saveToDeltaRecordSet(bxidetail,
                    deltaRecordSet[2]);
            deltaData.value = deltaRecordSet;

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            // Rollback also undoes a key change made by changeKey above.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes an order of the session's unit while it is PG or CN and neither suspended nor
     * cancelled, after a privilege check, then writes an audit entry.
     */
    public boolean remove(
            Object current,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal currentUnitID = (BigDecimal) ((Object[]) current)[0];
            String currentALONumber = (String) ((Object[]) current)[1];

            // Only orders of the session's OWNER_ID unit can be removed; the key's unit must equal
            // the session value.
            if (!WaiterFactory
                    .getSession()
                    .getContext()
                    .getTopic("OWNER_ID")
                    .equals(currentUnitID)) {
                throw new IllegalArgumentException();
            }

            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // This no-op UPDATE accepts PG or CN and matches exactly one row only for a removable
            // order. Any other count stops the delete with MSG_DOC_CAN_NOT_BE_DELETED.
            statement.prepare(
                    "UPDATE ALO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement
                    .setBigDecimal("UNIT_ID",
                            currentUnitID);
            statement.setString("ALO_NUM",
                    currentALONumber);
            statement.setString("PROG_1",
                    "PG");
            statement.setString("PROG_2",
                    "CN");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");

            if (statement.executeUpdate() != 1) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_DELETED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        currentALONumber }));
            }

            // Department and warehouse are read from the stored row after the guard, so the
            // privilege check uses server values rather than client data.
            statement.prepare(
                    "SELECT DEPT_ID, DELIV_WAREH_ID FROM ALO WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement
                    .setBigDecimal("UNIT_ID",
                            currentUnitID);
            statement.setString("ALO_NUM",
                    currentALONumber);

            ResultSet resultset = statement.executeQuery();

            // The guard above proved the row exists, so the return of next() is not tested.
            resultset.next();

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");

            statement.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // Same four-way privilege rule as add, here with the right
            // ARTICLE_LENDING_ORDER_DELETE.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_DELETE",
                        deptID,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_DELETE",
                        delivWarehID,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_DELETE",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_DELETE",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_DELETE",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_DELETE",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "ALO";
            helper.childTables = new String[] {
                    "ALO_DTL", "ALO_BXI" };
            // removeByKey on ALO, with ALO_DTL and ALO_BXI as child tables, deletes the header and
            // its lines for this key.
            helper.removeByKey(current);

            // The audit entry carries the unit code from the session's OWNER_CODE and the order
            // number.
            Object[] parameters = new Object[] {
                    WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_CODE"),
                    currentALONumber };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null,
                            "ARTICLE_LENDING_ORDER_DELETE",
                            parameters);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            // If the audit fails after removeByKey, the rollback also restores the deleted rows.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves an order from PG to CN and may drop zero lines and refuse empty orders. When BXI is
     * on, it checks BXI boxes against detail quantities, then broadcasts
     * ARTICLE_LENDING_ORDER_CONFIRMED and, when result is given, reloads the order into it.
     */
    public boolean confirm(
            Object key,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // The state change is written first. If any later check fails, the catch marks the
            // transaction for rollback and the order stays PG.
            statement.prepare(
                    "UPDATE ALO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROGRESS",
                    "PG");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("NEW_PROGRESS",
                    "CN");

            // Zero rows means the order is missing, not PG, suspended or cancelled.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // BXI_ENABLED is read with the privilege columns because it decides whether the BXI
            // check runs further down.
            statement.prepare(
                    "SELECT DEPT_ID, DELIV_WAREH_ID, BXI_ENABLED FROM ALO WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");
            boolean bxiEnabled = BoolStr.getBoolean(resultset
                    .getString("BXI_ENABLED"));

            statement.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysparameter = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = sysparameter
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // confirm, redo and remove pass the stored DELIV_WAREH_ID to validate as read. check,
            // uncheck and abolish first replace a null with the unit id.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CONFIRM",
                        deptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CONFIRM",
                        delivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CONFIRM",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_CONFIRM",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CONFIRM",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_CONFIRM",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // Both switches are per-document-type parameters read through PatternedCodeTable with
            // the key ALO and turned into booleans by BoolStr.
            boolean deleteZero = BoolStr.getBoolean(new PatternedCodeTable(
                    sysparameter.getValue(
                            "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
                    .get(new String[] {
                            "ALO" }, null));
            boolean checkEmpty = BoolStr.getBoolean(new PatternedCodeTable(
                    sysparameter.getValue(
                            "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                    .get(new String[] {
                            "ALO" }, null));

            // Deletes detail lines with QTY 0 and BXI lines with BOX 0 before the empty check, so
            // an order whose lines were all zero then counts as empty.
            if (deleteZero) {
                statement.prepare(
                        "DELETE FROM ALO_DTL WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM AND QTY = 0");
                statement.setBigDecimal("UNIT_ID",
                        unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                statement.executeUpdate();
                statement.prepare(
                        "DELETE FROM ALO_BXI WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM AND BOX = 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                statement.executeUpdate();
            }

            if (checkEmpty) {
                statement.prepare(
                        "SELECT COUNT(*) AS CNT FROM ALO_DTL WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
                statement.setBigDecimal("UNIT_ID",
                        unitID);
                statement.setString("ALO_NUM",
                        aloNumber);

                ResultSet countRS = statement.executeQuery();

                // Fails when the count query returns no row or CNT is 0. Only ALO_DTL is counted,
                // not ALO_BXI.
                if (!(countRS.next() && countRS.getInt("CNT") != 0)) {
                    outMessage.value = MessageFormat
                            .format(DataModel
                                    .getDefault()
                                    .getSentence(
                                            "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                    new Object[] {
                                            DataModel.getDefault().getCaption(
                                                    "ALO"),
                                            aloNumber });

                    throw new Exception(outMessage.value);
                }

                countRS.close();
            }

            // With BXI enabled, DocumentChecker compares BOX in ALO_BXI with QTY in ALO_DTL for
            // this UNIT_ID and ALO_NUM; any exception it throws ends the confirmation and rolls it
            // back.
            if (bxiEnabled) {
                DocumentChecker.checkBxiAgainstDetail(TxUnit
                        .getConnection(),
                        "ALO_BXI",
                        "ALO_DTL",
                        new String[] {
                                "UNIT_ID", "ALO_NUM" },
                        new Object[] {
                                unitID, aloNumber },
                        new String[] {
                                "BOX" },
                        new String[] {
                                "QTY" });
            }

            // The message goes to the order's unit and department, with the order number as
            // argument and a locator such as UNIT_ID=5;ALO_NUM=A001.
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast(
                            "ARTICLE_LENDING_ORDER_CONFIRMED",
                            unitID,
                            deptID,
                            new Object[] { aloNumber },
                            "UNIT_ID=" + unitID + ";" + "ALO_NUM=" + aloNumber);

            // A null result skips the reload. Otherwise get runs through WaiterFactory in the same
            // transaction, and its outcome becomes the return value.
            return (result == null)
                    ? true
                    : WaiterFactory
                            .getWaiter(ArticleLendingOrderHome.class)
                            .get(key,
                                    result,
                                    outMessage);
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            // Rollback returns the order to PG and restores any zero lines deleted above.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a CN order back to PG so it can be edited again. Stock, demand and supply are booked
     * only by check in this class, so nothing else is undone.
     */
    public boolean redo(
            Object key,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // Requires PROGRESS CN and sets PG; zero rows gives MSG_DOC_CAN_NOT_BE_REDONE.
            statement.prepare(
                    "UPDATE ALO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROGRESS",
                    "CN");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("NEW_PROGRESS",
                    "PG");

            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_REDONE"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            statement.prepare(
                    "SELECT DEPT_ID, DELIV_WAREH_ID FROM ALO WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");

            statement.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // Same privilege rule with the right ARTICLE_LENDING_ORDER_REDO, using the values
            // stored on the row.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_REDO",
                        deptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_REDO",
                        delivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_REDO",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_REDO",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_REDO",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_REDO",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            return (result == null)
                    ? true
                    : WaiterFactory
                            .getWaiter(ArticleLendingOrderHome.class)
                            .get(key,
                                    result,
                                    outMessage);
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            // Rollback restores CN if the privilege check fails after the update.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Approves a CN order by setting PROGRESS CK, EFFECTIVE T and the checker. It then books
     * pending stock at the delivering warehouse with demand and supply, files the goods delivery
     * task, runs the check wedge, broadcasts, audits and optionally reloads the order.
     */
    public boolean check(
            Object key,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            SysInformationHome sysinformation = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysinformation.now();
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // CHKR_ID comes from the session's USER_ID and CHK_TIME from the server clock, both
            // set in the same guarded UPDATE that requires PROGRESS CN.
            statement.prepare(
                    "UPDATE ALO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, "
                            + "CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROGRESS",
                    "CN");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("NEW_PROGRESS",
                    "CK");
            statement.setString("NEW_EFFECTIVE",
                    "T");
            statement.setBigDecimal("CHKR_ID",
                    (BigDecimal) WaiterFactory
                            .getSession()
                            .getContext()
                            .getTopic("USER_ID"));
            statement.setTimestamp("CHK_TIME",
                    new Timestamp(
                            now.getTime()));

            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_CHECKED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            statement.prepare(
                    "SELECT DEPT_ID, BXI_ENABLED, DELIV_WAREH_ID, PROGRESS  FROM ALO  "
                            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");
            // PROGRESS is read back after the update; it decides the delivery-task registration
            // further down.
            String progress = resultset.getString("PROGRESS");

            // An order without a delivering warehouse books stock under its own unit id; for
            // example, unit 5 with DELIV_WAREH_ID null uses 5. The replacement comes before the
            // privilege check, so the WAREHOUSE mode then validates the unit id.
            if (delivWarehID == null) {
                delivWarehID = unitID;
            }

            boolean bxiEnabled = BoolStr.getBoolean(resultset
                    .getString("BXI_ENABLED"));

            resultset.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysparameter = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = sysparameter
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // Privilege rule with the right ARTICLE_LENDING_ORDER_CHECK, applied after the state
            // change; a failure rolls the change back.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CHECK",
                        deptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CHECK",
                        delivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CHECK",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_CHECK",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_CHECK",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_CHECK",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // DOC_STOCK_TYPE_HOLDING picks the stock type for the pending booking. An empty
            // parameter, no entry for ALO, or any value other than CM gives BK; for example CM
            // stays CM and XY becomes BK.
            String stockTypeHoldingString = sysparameter
                    .getValue("DOC_STOCK_TYPE_HOLDING");
            String stockTypeHolding = (stockTypeHoldingString
                    .length() > 0)
                            ? (new PatternedCodeTable(stockTypeHoldingString))
                                    .get(new String[] {
                                            "ALO" },
                                            null)
                            : null;

            if (stockTypeHolding == null
                    || !stockTypeHolding.equals("CM")) {
                stockTypeHolding = "BK";
            }

            // BXI orders book box lines through the assorted-stock, BXI demand and BXI supply
            // waiters. Other orders book product lines through the plain stock, demand and supply
            // waiters.
            if (bxiEnabled) {
                RecordSet bxidetail = new RecordSet();

                // BOX is selected under the name QTY, and STK_ADOPTED comes from PROD_CLS, so box
                // counts travel in a field named QTY like product quantities do.
                statement
                        .prepare(
                                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                                        + "A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " + "FROM ALO_BXI A "
                                        + "INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) "
                                        + "WHERE A.UNIT_ID = :UNIT_ID "
                                        + "AND A.ALO_NUM = :ALO_NUM");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        bxidetail);

                AssortedStockHome assortedstock = WaiterFactory
                        .getWaiter(AssortedStockHome.class);

                // Pending stock is booked at the delivering warehouse under the chosen holding
                // type for ALO, this unit and this number. uncheck, abolish and deliver release it
                // by naming both types as BK;CM.
                if (!assortedstock
                        .registerPending(delivWarehID,
                                stockTypeHolding,
                                "ALO",
                                unitID,
                                aloNumber,
                                bxidetail,
                                false,
                                outMessage)) {
                    throw new Exception(outMessage.value);
                }

                // The same line set is registered as demand and then as supply for this order;
                // each false return stops the check.
                if (!WaiterFactory
                        .getWaiter(DemandBxiHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        bxidetail,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                if (!WaiterFactory
                        .getWaiter(SupplyBxiHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        bxidetail,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else {
                RecordSet detail = new RecordSet();

                // STK_ADOPTED is taken from the product class through PRODUCT, and the inner joins
                // drop lines whose product or class row is absent.
                statement
                        .prepare(
                                "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY "
                                        + "FROM ((ALO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
                                        + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                        + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.ALO_NUM = :ALO_NUM ");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail);

                StockHome stock = WaiterFactory
                        .getWaiter(StockHome.class);

                if (!stock.registerPending(delivWarehID,
                        stockTypeHolding,
                        "ALO",
                        unitID,
                        aloNumber,
                        detail,
                        false,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                if (!WaiterFactory
                        .getWaiter(DemandHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                if (!WaiterFactory
                        .getWaiter(SupplyHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            }

            // The delivery task is filed only when the re-read PROGRESS is CK, the value the
            // guarded UPDATE just wrote.
            if (progress.equals("CK")) {
                registerDeliveryTask(key,
                        null);
            }

            // WedgeManager runs whatever is registered under this class's name plus .check,
            // passing the key; uncheck uses the .uncheck name.
            WedgeManager.run(ArticleLendingOrderWaiter.class
                    .getName() +
                    ".check",
                    key);
            // check broadcasts the same ARTICLE_LENDING_ORDER_CONFIRMED event that confirm sends.
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast(
                            "ARTICLE_LENDING_ORDER_CONFIRMED",
                            unitID,
                            deptID,
                            new Object[] { aloNumber },
                            "UNIT_ID=" + unitID + ";" + "ALO_NUM=" + aloNumber);

            Object[] parameters = new Object[] {
                    WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_CODE"),
                    aloNumber };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null,
                            "ARTICLE_LENDING_ORDER_CHECK",
                            parameters);

            return (result == null)
                    ? true
                    : WaiterFactory
                            .getWaiter(ArticleLendingOrderHome.class)
                            .get(key,
                                    result,
                                    outMessage);
        } catch (Exception ex) {
            // Rollback undoes the state change and whatever the bookings above wrote through this
            // transaction.
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses check. CK goes back to CN with EFFECTIVE F and the checker cleared, provided no
     * line has both delivered and received quantities. Pending stock, demand, supply and the
     * delivery task are then released.
     */
    public boolean uncheck(
            Object key,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // CHKR_ID and CHK_TIME are set to NULL in the same guarded statement that requires
            // PROGRESS CK.
            statement.prepare(
                    "UPDATE ALO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, "
                            + "CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROGRESS",
                    "CK");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("NEW_PROGRESS",
                    "CN");
            statement.setString("NEW_EFFECTIVE",
                    "F");

            // Zero rows gives MSG_DOC_CAN_NOT_BE_UNCHECKED; the quantity test below raises the
            // same message.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // Counts lines whose DELIV_QTY and RCV_QTY are both non-zero, with nulls taken as 0. A
            // line with DELIV_QTY 4 and RCV_QTY 0 does not count; 4 and 4 does.
            statement.prepare(
                    "SELECT COUNT(*) AS CNT FROM ALO_DTL WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0 "
                            + "AND $IIF$(RCV_QTY IS NULL, 0, RCV_QTY) <> 0");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            // Any such line rejects the uncheck with an IllogicException; the catch then rolls
            // back the state change made above.
            if (resultset.next() && resultset.getInt("CNT") > 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        new Object[] {
                                DataModel.getDefault().getCaption("ALO"),
                                aloNumber }));
            }

            statement.prepare(
                    "SELECT DEPT_ID, BXI_ENABLED, DELIV_WAREH_ID FROM ALO WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset2 = statement.executeQuery();

            resultset2.next();

            BigDecimal deptID = resultset2.getBigDecimal("DEPT_ID");
            BigDecimal delivWarehID = resultset2
                    .getBigDecimal("DELIV_WAREH_ID");

            // Same unit-id fallback as check, so the release below addresses the warehouse id that
            // check booked under.
            if (delivWarehID == null) {
                delivWarehID = unitID;
            }

            boolean bxiEnabled = BoolStr.getBoolean(resultset2
                    .getString("BXI_ENABLED"));

            resultset2.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // Privilege rule with the right ARTICLE_LENDING_ORDER_UNCHECK.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_UNCHECK",
                        deptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_UNCHECK",
                        delivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_UNCHECK",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_UNCHECK",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_UNCHECK",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_UNCHECK",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // Pending stock is released under BK;CM, which covers both holding types check may
            // have used.
            if (bxiEnabled) {
                if (!(WaiterFactory
                        .getWaiter(AssortedStockHome.class)
                        .deregisterPending(delivWarehID,
                                "BK;CM",
                                "ALO",
                                unitID,
                                aloNumber,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }

                if (!(WaiterFactory
                        .getWaiter(DemandBxiHome.class)
                        .deregister(unitID,
                                "ALO",
                                aloNumber,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }

                if (!(WaiterFactory
                        .getWaiter(SupplyBxiHome.class)
                        .deregister(unitID,
                                "ALO",
                                aloNumber,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(WaiterFactory
                        .getWaiter(StockHome.class)
                        .deregisterPending(delivWarehID,
                                "BK;CM",
                                "ALO",
                                unitID,
                                aloNumber,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }

                if (!(WaiterFactory
                        .getWaiter(DemandHome.class)
                        .deregister(unitID,
                                "ALO",
                                aloNumber,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }

                if (!(WaiterFactory
                        .getWaiter(SupplyHome.class)
                        .deregister(unitID,
                                "ALO",
                                aloNumber,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // Removes the delivery task that check filed.
            deregisterDeliveryTask(key);

            // Runs the wedges registered under this class's name plus .uncheck, the counterpart of
            // the .check run.
            WedgeManager.run(ArticleLendingOrderWaiter.class
                    .getName() +
                    ".uncheck",
                    key);

            Object[] parameters = new Object[] {
                    WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_CODE"),
                    aloNumber };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null,
                            "ARTICLE_LENDING_ORDER_UNCHECK",
                            parameters);

            return (result == null)
                    ? true
                    : WaiterFactory
                            .getWaiter(ArticleLendingOrderHome.class)
                            .get(key,
                                    result,
                                    outMessage);
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            // Rollback restores CK and the bookings if any release step fails.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Sets SUSPENDED T on an order that is not DD and not cancelled, after a privilege check. It
     * also suspends the goods delivery and receiving tasks.
     */
    public boolean suspend(
            Object key,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // The condition PROGRESS <> DD allows suspension in every other state, including PG
            // and CN before any task exists; both task suspend calls below run in every case.
            statement.prepare(
                    "UPDATE ALO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROGRESS",
                    "DD");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("NEW_SUSPENDED",
                    "T");

            // Zero rows gives MSG_DOC_CAN_NOT_BE_SUSPENDED: the order is missing, DD, already
            // suspended, or cancelled.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // Both warehouse owners are looked up so each task waiter is addressed under the unit
            // that registerDeliveryTask and registerReceivingTask used.
            statement.prepare(
                    "SELECT A.DEPT_ID, A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, C.OWNER_ID AS RCV_UNIT_ID "
                            + "FROM ((ALO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)) "
                            + "LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM ");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");
            BigDecimal delivUnitID = resultset
                    .getBigDecimal("DELIV_UNIT_ID");
            BigDecimal rcvUnitID = resultset.getBigDecimal("RCV_UNIT_ID");

            resultset.close();

            // Null owners fall back to the order's unit, matching the fallback in the register
            // helpers.
            if (delivUnitID == null) {
                delivUnitID = unitID;
            }

            if (rcvUnitID == null) {
                rcvUnitID = unitID;
            }

            statement.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // Privilege rule with the right ARTICLE_LENDING_ORDER_SUSPEND.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_SUSPEND",
                        deptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_SUSPEND",
                        delivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_SUSPEND",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_SUSPEND",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_SUSPEND",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_SUSPEND",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // The delivery task is suspended with null as its fifth argument; a false return
            // aborts and rolls back the flag change.
            if (!WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class)
                            .suspend(delivUnitID,
                                    "ALO",
                                    unitID,
                                    aloNumber,
                                    null,
                                    outMessage)) {
                throw new Exception(outMessage.value);
            }

            // The receiving task is suspended as well, in the same way and under the receiving
            // unit.
            if (!WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class)
                            .suspend(rcvUnitID,
                                    "ALO",
                                    unitID,
                                    aloNumber,
                                    null,
                                    outMessage)) {
                throw new Exception(outMessage.value);
            }

            // The audit entry carries the session's OWNER_CODE and the order number.
            Object[] parameters = new Object[] {
                    WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_CODE"),
                    aloNumber };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null,
                            "ARTICLE_LENDING_ORDER_SUSPEND",
                            parameters);

            return (result == null)
                    ? true
                    : WaiterFactory
                            .getWaiter(ArticleLendingOrderHome.class)
                            .get(key,
                                    result,
                                    outMessage);
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Clears SUSPENDED on a suspended, non-cancelled order in any progress state, after a
     * privilege check, and resumes both goods tasks.
     */
    public boolean resume(
            Object key,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // There is no PROGRESS condition here, so any suspended order can be resumed.
            statement.prepare(
                    "UPDATE ALO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("SUSPENDED",
                    "T");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("NEW_SUSPENDED",
                    "F");

            // Zero rows: the order is missing, not suspended, or cancelled.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_RESUMED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            statement.prepare(
                    "SELECT A.DEPT_ID, A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, C.OWNER_ID AS RCV_UNIT_ID "
                            + "FROM ((ALO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)) "
                            + "LEFT OUTER JOIN WAREH C ON (A.RCV_WAREH_ID = C.WAREH_ID)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.ALO_NUM = :ALO_NUM ");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");
            BigDecimal delivUnitID = resultset
                    .getBigDecimal("DELIV_UNIT_ID");
            BigDecimal rcvUnitID = resultset.getBigDecimal("RCV_UNIT_ID");

            resultset.close();

            if (delivUnitID == null) {
                delivUnitID = unitID;
            }

            if (rcvUnitID == null) {
                rcvUnitID = unitID;
            }

            statement.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // Privilege rule with the right ARTICLE_LENDING_ORDER_RESUME.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_RESUME",
                        deptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_RESUME",
                        delivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_RESUME",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_RESUME",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_RESUME",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_RESUME",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // Both tasks are resumed under the same units used when suspending, delivery first,
            // then receiving.
            if (!WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class)
                            .resume(delivUnitID,
                                    "ALO",
                                    unitID,
                                    aloNumber,
                                    outMessage)) {
                throw new Exception(outMessage.value);
            }

            if (!WaiterFactory
                    .getWaiter(GoodsReceivingTaskHome.class)
                            .resume(rcvUnitID,
                                    "ALO",
                                    unitID,
                                    aloNumber,
                                    outMessage)) {
                throw new Exception(outMessage.value);
            }

            Object[] parameters = new Object[] {
                    WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_CODE"),
                    aloNumber };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null,
                            "ARTICLE_LENDING_ORDER_RESUME",
                            parameters);

            return (result == null)
                    ? true
                    : WaiterFactory
                            .getWaiter(ArticleLendingOrderHome.class)
                            .get(key,
                                    result,
                                    outMessage);
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Cancels an order that is PG, CN or CK, not suspended and not yet cancelled, setting
     * CANCELLED T and EFFECTIVE F. For a CK order it also releases the bookings and the delivery
     * task that check created.
     */
    public boolean abolish(
            Object key,
            VariantHolder<Object> result,
            VariantHolder<String> outMessage)
            throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // PROGRESS is left unchanged, so the value read back afterwards is still the state
            // before cancelling.
            statement.prepare(
                    "UPDATE ALO SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
                            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROG_1",
                    "PG");
            statement.setString("PROG_2",
                    "CN");
            statement.setString("PROG_3",
                    "CK");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("NEW_CANCELLED",
                    "T");
            statement.setString("NEW_EFFECTIVE",
                    "F");

            // Zero rows means the order is missing, past CK, suspended or already cancelled.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // PROGRESS is read to decide below whether the bookings made by check must be undone.
            statement.prepare(
                    "SELECT DEPT_ID, BXI_ENABLED, DELIV_WAREH_ID, PROGRESS FROM ALO "
                            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");

            // The unit id stands in for a missing delivering warehouse, the same fallback check
            // used when booking.
            if (delivWarehID == null) {
                delivWarehID = unitID;
            }

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            boolean bxiEnabled = BoolStr.getBoolean(resultset
                    .getString("BXI_ENABLED"));
            String progress = resultset.getString("PROGRESS");

            resultset.close();

            SysUserPaHome sysuserpa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            String GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue(
                            "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            // Privilege rule with the right ARTICLE_LENDING_ORDER_ABOLISH, checked against the
            // fallback warehouse id.
            if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ABOLISH",
                        deptID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ABOLISH",
                        delivWarehID,
                        outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else if (GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ABOLISH",
                        deptID,
                        outMessage))
                        || !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_ABOLISH",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!(sysuserpa.validate(null,
                        "ARTICLE_LENDING_ORDER_ABOLISH",
                        deptID,
                        outMessage))
                        && !(sysuserpa.validate(null,
                                "ARTICLE_LENDING_ORDER_ABOLISH",
                                delivWarehID,
                                outMessage))) {
                    throw new Exception(outMessage.value);
                }
            }

            // Only CK orders had stock, demand, supply and the delivery task booked by check; PG
            // and CN orders need only the flag change.
            if (progress.equals("CK")) {
                if (bxiEnabled) {
                    if (!(WaiterFactory
                            .getWaiter(AssortedStockHome.class)
                            .deregisterPending(delivWarehID,
                                    "BK;CM",
                                    "ALO",
                                    unitID,
                                    aloNumber,
                                    outMessage))) {
                        throw new Exception(outMessage.value);
                    }

                    if (!(WaiterFactory
                            .getWaiter(DemandBxiHome.class)
                            .deregister(unitID,
                                    "ALO",
                                    aloNumber,
                                    outMessage))) {
                        throw new Exception(outMessage.value);
                    }

                    if (!(WaiterFactory
                            .getWaiter(SupplyBxiHome.class)
                            .deregister(unitID,
                                    "ALO",
                                    aloNumber,
                                    outMessage))) {
                        throw new Exception(outMessage.value);
                    }
                } else {
                    if (!(WaiterFactory
                            .getWaiter(StockHome.class)
                            .deregisterPending(delivWarehID,
                                    "BK;CM",
                                    "ALO",
                                    unitID,
                                    aloNumber,
                                    outMessage))) {
                        throw new Exception(outMessage.value);
                    }

                    if (!(WaiterFactory
                            .getWaiter(DemandHome.class)
                            .deregister(unitID,
                                    "ALO",
                                    aloNumber,
                                    outMessage))) {
                        throw new Exception(outMessage.value);
                    }

                    if (!(WaiterFactory
                            .getWaiter(SupplyHome.class)
                            .deregister(unitID,
                                    "ALO",
                                    aloNumber,
                                    outMessage))) {
                        throw new Exception(outMessage.value);
                    }
                }

                // The delivery task exists only from check onward, so it is removed only in the CK
                // branch.
                deregisterDeliveryTask(key);
            }

            Object[] parameters = new Object[] {
                    WaiterFactory.getSession()
                            .getContext()
                            .getTopic("OWNER_CODE"),
                    aloNumber };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null,
                            "ARTICLE_LENDING_ORDER_ABOLISH",
                            parameters);

            return (result == null)
                    ? true
                    : WaiterFactory
                            .getWaiter(ArticleLendingOrderHome.class)
                            .get(key,
                                    result,
                                    outMessage);
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves an effective CK order to DG and removes its goods delivery task. Errors return false
     * with a message rather than throwing.
     */
    public boolean startDeliver(
            Object key,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // PROGRESS_UPDATE_SQL moves PROGRESS from CK to DG only while the order is not
            // suspended, not cancelled and EFFECTIVE is T. Zero rows gives
            // MSG_DOC_CAN_NOT_START_DELIVER.
            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("NEW_PROGRESS",
                    "DG");
            statement.setString("PROGRESS",
                    "CK");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_START_DELIVER"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // The task is removed once delivery has started; stopDeliver files it again.
            deregisterDeliveryTask(key);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Returns an order from DG to CK and files the goods delivery task again, this time with
     * AUTO_EXEC derived from Boolean.FALSE.
     */
    public boolean stopDeliver(
            Object key,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            // Target CK from source DG: the exact reverse of startDeliver.
            statement.setString("NEW_PROGRESS",
                    "CK");
            statement.setString("PROGRESS",
                    "DG");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // Boolean.FALSE makes registerDeliveryTask add AUTO_EXEC with BoolStr's string for
            // false.
            registerDeliveryTask(key,
                    Boolean.FALSE);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Completes delivery by moving DG to DD and storing delivered quantities from deltaData. It
     * moves pending stock from the delivering warehouse to EP at the receiving warehouse, records
     * shortfall or excess as demand, files the receiving task and broadcasts
     * ARTICLE_LENDING_ORDER_DELIVERED.
     */
    public boolean deliver(
            Object key,
            Object deltaData,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("NEW_PROGRESS",
                    "DD");
            statement.setString("PROGRESS",
                    "DG");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            // Zero rows gives MSG_DOC_CAN_NOT_DELIVER: the order is not DG, not effective,
            // suspended or cancelled.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_DELIVER"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            statement.prepare(
                    "SELECT BXI_ENABLED, DEPT_ID, DELIV_WAREH_ID, RCV_WAREH_ID  FROM ALO  "
                            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            // The guarded UPDATE above proved the row exists.
            resultset.next();

            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal rcvWarehID = resultset
                    .getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");

            // Missing warehouses fall back to the unit id, both for releasing at the delivering
            // side and for the EP booking at the receiving side.
            if (delivWarehID == null) {
                delivWarehID = unitID;
            }

            if (rcvWarehID == null) {
                rcvWarehID = unitID;
            }

            boolean bxiEnabled = BoolStr.getBoolean(resultset
                    .getString("BXI_ENABLED"));

            resultset.close();

            // deltaData is read as a RecordSet[] with detail lines at 0 and BXI lines at 1, two
            // entries unlike the three used by add and modify.
            RecordSet detail = ((RecordSet[]) deltaData)[0];
            RecordSet bxidetail = ((RecordSet[]) deltaData)[1];
            ResolveHelper helper = new ResolveHelper();
            HashMap mask = new HashMap();

            helper.db = TxUnit.getConnection();
            helper.table = "ALO_DTL";

            HashMap foreignKey = new HashMap();

            foreignKey.put("UNIT_ID",
                    unitID);
            foreignKey.put("ALO_NUM",
                    aloNumber);
            helper.foreignKeyValues = foreignKey;
            // The map pairs table column DELIV_QTY with field QTY and DELIV_VAL with VAL, and
            // fillIn is told to take QTY and VAL from the incoming lines.
            helper.map = mask;
            mask.put("DELIV_QTY",
                    "QTY");
            mask.put("DELIV_VAL",
                    "VAL");
            helper.fillIn(detail,
                    new String[] {
                            "QTY", "VAL" },
                    null);
            // The helper holds this same map object, so it is cleared before aggregate runs and
            // refilled for the BXI lines.
            mask.clear();

            // aggregate is asked for DELIV_QTY into TTL_DELIV_QTY and DELIV_VAL into TTL_DELIV_VAL
            // on ALO; the sums it returns are not used here.
            helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                            0,
                            "DELIV_QTY",
                            "TTL_DELIV_QTY"),
                    new ResolveHelper.Aggregate(
                            0,
                            "DELIV_VAL",
                            "TTL_DELIV_VAL")
            },
                    "ALO");

            // Delivered boxes are stored only for BXI orders; for other orders the BXI set in
            // deltaData is ignored.
            if (bxiEnabled) {
                helper.table = "ALO_BXI";
                mask.put("DELIV_BOX",
                        "QTY");
                helper.fillIn(bxidetail,
                        new String[] {
                                "QTY" },
                        null);
                mask.clear();
                helper.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(
                                0,
                                "DELIV_BOX",
                                "TTL_DELIV_BOX")
                },
                        "ALO");
            }

            if (bxiEnabled) {
                AssortedStockHome assortedstock = WaiterFactory
                        .getWaiter(AssortedStockHome.class);

                // Releases the BK or CM booking made at check from the delivering warehouse, then
                // books the incoming lines as EP at the receiving warehouse.
                if (!assortedstock
                        .deregisterPending(delivWarehID,
                                "BK;CM",
                                "ALO",
                                unitID,
                                aloNumber,
                                outMessage)) {
                    throw new Exception(outMessage.value);
                }

                // The EP booking uses the BXI lines exactly as delivered, not the ordered boxes.
                if (!assortedstock.registerPending(rcvWarehID,
                        "EP",
                        "ALO",
                        unitID,
                        aloNumber,
                        bxidetail,
                        false,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                RecordSet detail2 = new RecordSet();

                // Selects each BXI line whose delivered boxes differ from BOX, with QTY =
                // DELIV_BOX - BOX and a null DELIV_BOX counted as 0. BOX 10 with DELIV_BOX 8 gives
                // QTY -2; an exact delivery gives no row.
                statement
                        .prepare(
                                "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
                                        + "UNIT_QTY, $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX AS QTY "
                                        + "FROM ALO_BXI " + "WHERE UNIT_ID = :UNIT_ID "
                                        + "AND ALO_NUM = :ALO_NUM "
                                        + "AND $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                // BXI demand is registered only when at least one line differs; the plain branch
                // below registers its set even when empty.
                if (detail2.recordCount() > 0) {
                    if (!WaiterFactory
                            .getWaiter(DemandBxiHome.class)
                            .register(unitID,
                                    "ALO",
                                    aloNumber,
                                    detail2,
                                    outMessage)) {
                        throw new Exception(outMessage.value);
                    }
                }
            } else {
                StockHome stock = WaiterFactory
                        .getWaiter(StockHome.class);

                if (!stock.deregisterPending(delivWarehID,
                        "BK;CM",
                        "ALO",
                        unitID,
                        aloNumber,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                // For plain orders, the incoming detail set is booked as EP at the receiving
                // warehouse.
                if (!stock.registerPending(rcvWarehID,
                        "EP",
                        "ALO",
                        unitID,
                        aloNumber,
                        detail,
                        false,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                RecordSet detail2 = new RecordSet();

                // The same difference for product lines, QTY = DELIV_QTY - QTY with null as 0; QTY
                // 10 delivered as 12 gives 2.
                statement
                        .prepare(
                                "SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY"
                                        + " AS QTY " + "FROM ALO_DTL A "
                                        + "WHERE A.UNIT_ID = :UNIT_ID "
                                        + "AND A.ALO_NUM = :ALO_NUM "
                                        + "AND $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                if (!WaiterFactory
                        .getWaiter(DemandHome.class)
                        .register(unitID,
                                "ALO",
                                aloNumber,
                                detail2,
                                outMessage)) {
                    throw new Exception(outMessage.value);
                }
            }

            // The receiving task is filed with AUTO_EXEC absent, since null is passed.
            registerReceivingTask(key,
                    null);
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast(
                            "ARTICLE_LENDING_ORDER_DELIVERED",
                            unitID,
                            deptID,
                            new Object[] { aloNumber },
                            "UNIT_ID=" + unitID + ";" + "ALO_NUM=" + aloNumber);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            // Rollback undoes the state change, the stored delivered quantities and the bookings
            // written through this transaction.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Undoes a delivery: DD goes back to DG and delivered quantities are rewritten from deltaData.
     * The pending booking at the delivering warehouse is restored, the EP booking at the receiving
     * warehouse dropped, demand registered for the remaining difference, and the receiving task
     * removed.
     */
    public boolean reverseDeliver(
            Object key,
            Object deltaData,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("NEW_PROGRESS",
                    "DG");
            statement.setString("PROGRESS",
                    "DD");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            // Zero rows gives MSG_DOC_CAN_NOT_REVERSE_DELIVER: the order is not DD, not effective,
            // suspended or cancelled.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            statement.prepare(
                    "SELECT BXI_ENABLED, DELIV_WAREH_ID, RCV_WAREH_ID  FROM ALO  "
                            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal rcvWarehID = resultset
                    .getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");

            // Same unit-id fallbacks as deliver, so the bookings below address the same warehouses
            // deliver used.
            if (delivWarehID == null) {
                delivWarehID = unitID;
            }

            if (rcvWarehID == null) {
                rcvWarehID = unitID;
            }

            boolean bxiEnabled = BoolStr.getBoolean(resultset
                    .getString("BXI_ENABLED"));

            resultset.close();

            RecordSet detail = ((RecordSet[]) deltaData)[0];
            RecordSet bxidetail = ((RecordSet[]) deltaData)[1];
            ResolveHelper helper = new ResolveHelper();
            HashMap mask = new HashMap();

            helper.db = TxUnit.getConnection();
            helper.table = "ALO_DTL";

            HashMap foreignKey = new HashMap();

            foreignKey.put("UNIT_ID",
                    unitID);
            foreignKey.put("ALO_NUM",
                    aloNumber);
            helper.foreignKeyValues = foreignKey;
            helper.map = mask;
            mask.put("DELIV_QTY",
                    "QTY");
            mask.put("DELIV_VAL",
                    "VAL");
            // fillIn overwrites DELIV_QTY and DELIV_VAL with the values sent for the reversal, and
            // the totals are aggregated again exactly as in deliver.
            helper.fillIn(detail,
                    new String[] {
                            "QTY", "VAL" },
                    null);
            mask.clear();

            helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                            0,
                            "DELIV_QTY",
                            "TTL_DELIV_QTY"),
                    new ResolveHelper.Aggregate(
                            0,
                            "DELIV_VAL",
                            "TTL_DELIV_VAL")
            },
                    "ALO");

            if (bxiEnabled) {
                helper.table = "ALO_BXI";
                mask.put("DELIV_BOX",
                        "QTY");
                helper.fillIn(bxidetail,
                        new String[] {
                                "QTY" },
                        null);
                mask.clear();
                helper.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(
                                0,
                                "DELIV_BOX",
                                "TTL_DELIV_BOX")
                },
                        "ALO");
            }

            // The holding type is derived afresh with the same rule as check, so a parameter
            // changed since check gives a different type here.
            SysParameterHome sysparameter = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String stockTypeHoldingString = sysparameter
                    .getValue("DOC_STOCK_TYPE_HOLDING");
            String stockTypeHolding = (stockTypeHoldingString
                    .length() > 0)
                            ? (new PatternedCodeTable(stockTypeHoldingString))
                                    .get(new String[] {
                                            "ALO" },
                                            null)
                            : null;

            if (stockTypeHolding == null
                    || !stockTypeHolding.equals("CM")) {
                stockTypeHolding = "BK";
            }

            if (bxiEnabled) {
                // The full ordered boxes, not the delivered ones, are booked back at the
                // delivering warehouse, matching what check booked.
                RecordSet detail2 = new RecordSet();

                statement
                        .prepare(
                                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                                        + "A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " + "FROM ALO_BXI A "
                                        + "INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) "
                                        + "WHERE A.UNIT_ID = :UNIT_ID "
                                        + "AND A.ALO_NUM = :ALO_NUM");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                AssortedStockHome assortedstock = WaiterFactory
                        .getWaiter(AssortedStockHome.class);

                if (!assortedstock
                        .registerPending(delivWarehID,
                                stockTypeHolding,
                                "ALO",
                                unitID,
                                aloNumber,
                                detail2,
                                false,
                                outMessage)) {
                    throw new Exception(outMessage.value);
                }

                // The EP booking made by deliver is released at the receiving warehouse.
                if (!assortedstock.deregisterPending(rcvWarehID,
                        "EP",
                        "ALO",
                        unitID,
                        aloNumber,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                // The demand difference now runs the other way, BOX - DELIV_BOX, using the
                // delivered boxes just written; BOX 10 with DELIV_BOX 8 gives 2.
                statement
                        .prepare(
                                "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
                                        + "UNIT_QTY, BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) AS QTY "
                                        + "FROM ALO_BXI " + "WHERE UNIT_ID = :UNIT_ID "
                                        + "AND ALO_NUM = :ALO_NUM "
                                        + "AND BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                if (!WaiterFactory
                        .getWaiter(DemandBxiHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail2,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else {
                RecordSet detail2 = new RecordSet();

                statement
                        .prepare(
                                "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY "
                                        + "FROM ((ALO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
                                        + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                        + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.ALO_NUM = :ALO_NUM ");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                StockHome stock = WaiterFactory
                        .getWaiter(StockHome.class);

                // All ordered product lines are booked back under the holding type at the
                // delivering warehouse.
                if (!stock.registerPending(delivWarehID,
                        stockTypeHolding,
                        "ALO",
                        unitID,
                        aloNumber,
                        detail2,
                        false,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                if (!stock.deregisterPending(rcvWarehID,
                        "EP",
                        "ALO",
                        unitID,
                        aloNumber,
                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                // Product-line difference QTY - DELIV_QTY with null as 0; 10 ordered and 12
                // delivered gives -2.
                statement
                        .prepare(
                                "SELECT A.PROD_ID, A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)"
                                        + " AS QTY " + "FROM ALO_DTL A "
                                        + "WHERE A.UNIT_ID = :UNIT_ID "
                                        + "AND A.ALO_NUM = :ALO_NUM "
                                        + "AND A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                if (!WaiterFactory
                        .getWaiter(DemandHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail2,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            }

            // Removes the receiving task filed by deliver.
            deregisterReceivingTask(key);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves an effective DD order to RG and removes its receiving task; stopReceive reverses both
     * steps.
     */
    public boolean startReceive(
            Object key,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            // Target RG from source DD, with the usual active and effective conditions of
            // PROGRESS_UPDATE_SQL.
            statement.setString("NEW_PROGRESS",
                    "RG");
            statement.setString("PROGRESS",
                    "DD");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_START_RECEIVE"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // The receiving task is removed once receipt has started.
            deregisterReceivingTask(key);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Returns an order from RG to DD and files the receiving task again, with AUTO_EXEC derived
     * from Boolean.FALSE.
     */
    public boolean stopReceive(
            Object key,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("NEW_PROGRESS",
                    "DD");
            statement.setString("PROGRESS",
                    "RG");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            // Zero rows gives MSG_DOC_CAN_NOT_STOP_RECEIVE.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_STOP_RECEIVE"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            registerReceivingTask(key,
                    Boolean.FALSE);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Records a receipt while the order is RG. It releases the EP booking at the receiving
     * warehouse, registers supply differences and stores received quantities from deltaData. It
     * then sets PROGRESS to RD when every line's received amount equals its delivered amount, or
     * back to DD otherwise.
     */
    public boolean receive(
            Object key,
            Object deltaData,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // A no-op UPDATE that only confirms the order is RG, active and effective; the real
            // state change waits until the receipt is stored.
            statement.prepare(
                    "UPDATE ALO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
                            + "AND EFFECTIVE = :EFFECTIVE");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("PROGRESS",
                    "RG");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_RECEIVE"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            statement.prepare(
                    "SELECT BXI_ENABLED, DEPT_ID, DELIV_WAREH_ID, RCV_WAREH_ID  FROM ALO  "
                            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            // deptID is read for the broadcast at the end.
            BigDecimal deptID = resultset.getBigDecimal("DEPT_ID");
            BigDecimal rcvWarehID = resultset
                    .getBigDecimal("RCV_WAREH_ID");
            BigDecimal delivWarehID = resultset
                    .getBigDecimal("DELIV_WAREH_ID");

            if (delivWarehID == null) {
                delivWarehID = unitID;
            }

            if (rcvWarehID == null) {
                rcvWarehID = unitID;
            }

            boolean bxiEnabled = BoolStr.getBoolean(resultset
                    .getString("BXI_ENABLED"));

            resultset.close();

            RecordSet detail = ((RecordSet[]) deltaData)[0];
            RecordSet bxidetail = ((RecordSet[]) deltaData)[1];

            if (bxiEnabled) {
                // Releases the EP booking made at delivery from the receiving warehouse.
                if (!WaiterFactory
                        .getWaiter(AssortedStockHome.class)
                                .deregisterPending(rcvWarehID,
                                        "EP",
                                        "ALO",
                                        unitID,
                                        aloNumber,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                RecordSet detail2 = new RecordSet();

                // Supply differences RCV_BOX - BOX are computed before the fillIn below, so they
                // use the received boxes stored before this call; BOX 10 with no stored RCV_BOX
                // gives -10.
                statement
                        .prepare(
                                "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, "
                                        + "$IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY " + "FROM ALO_BXI "
                                        + "WHERE UNIT_ID = :UNIT_ID " + "AND ALO_NUM = :ALO_NUM "
                                        + "AND $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                // Supply is registered with the difference set even when it holds no rows.
                if (!WaiterFactory
                        .getWaiter(SupplyBxiHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail2,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!WaiterFactory
                        .getWaiter(StockHome.class)
                                .deregisterPending(rcvWarehID,
                                        "EP",
                                        "ALO",
                                        unitID,
                                        aloNumber,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                RecordSet detail2 = new RecordSet();

                // Same for product lines, RCV_QTY - QTY with null as 0, read before the new
                // received quantities are written.
                statement
                        .prepare(
                                "SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY"
                                        + " AS QTY " + "FROM ALO_DTL A "
                                        + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.ALO_NUM = :ALO_NUM "
                                        + "AND $IIF$(A.RCV_QTY IS NULL, 0, RCV_QTY) - A.QTY <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                if (!WaiterFactory
                        .getWaiter(SupplyHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail2,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            }

            ResolveHelper helper = new ResolveHelper();
            HashMap mask = new HashMap();

            helper.db = TxUnit.getConnection();
            helper.table = "ALO_DTL";

            HashMap foreignKey = new HashMap();

            foreignKey.put("UNIT_ID",
                    unitID);
            foreignKey.put("ALO_NUM",
                    aloNumber);
            helper.foreignKeyValues = foreignKey;
            // Pairs RCV_QTY with field QTY and RCV_VAL with VAL so the incoming quantities land in
            // the receipt columns, then aggregates them into TTL_RCV_QTY and TTL_RCV_VAL.
            helper.map = mask;
            mask.put("RCV_QTY",
                    "QTY");
            mask.put("RCV_VAL",
                    "VAL");
            helper.fillIn(detail,
                    new String[] {
                            "QTY", "VAL" },
                    null);
            mask.clear();

            helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                            0,
                            "RCV_QTY",
                            "TTL_RCV_QTY"),
                    new ResolveHelper.Aggregate(
                            0,
                            "RCV_VAL",
                            "TTL_RCV_VAL")
            },
                    "ALO");

            // Received boxes are stored and summed into TTL_RCV_BOX only for BXI orders.
            if (bxiEnabled) {
                helper.table = "ALO_BXI";
                mask.put("RCV_BOX",
                        "QTY");
                helper.fillIn(bxidetail,
                        new String[] {
                                "QTY" },
                        null);
                mask.clear();
                helper.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(
                                0,
                                "RCV_BOX",
                                "TTL_RCV_BOX")
                },
                        "ALO");
            }

            // Starts true and turns false when the count below finds any line whose delivered and
            // received amounts differ.
            boolean allReceived = true;

            if (bxiEnabled) {
                // BXI orders are compared on boxes and others on detail quantities, nulls as 0.
                // Lines delivered 5 and 5 but received 5 and 3 give CNT 1, so the order returns to
                // DD.
                statement
                        .prepare("SELECT COUNT(*) AS CNT " + "FROM ALO_BXI "
                                + "WHERE UNIT_ID = :UNIT_ID " + "AND ALO_NUM = :ALO_NUM "
                                + "AND $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) <> "
                                + "$IIF$(RCV_BOX IS NULL, 0, RCV_BOX)");
            } else {
                statement
                        .prepare("SELECT COUNT(*) AS CNT " + "FROM ALO_DTL "
                                + "WHERE UNIT_ID = :UNIT_ID " + "AND ALO_NUM = :ALO_NUM "
                                + "AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> "
                                + "$IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");
            }

            statement
                    .setBigDecimal("UNIT_ID",
                            unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset2 = statement.executeQuery();

            // COUNT(*) returns one row, so the return of next() is not checked.
            resultset2.next();

            if (resultset2.getInt("CNT") != 0) {
                allReceived = false;
            }

            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            // RD when everything delivered has been received, DD otherwise, which lets
            // startReceive begin another receipt.
            statement.setString("NEW_PROGRESS",
                    allReceived
                            ? "RD"
                            : "DD");
            statement.setString("PROGRESS",
                    "RG");
            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            // Zero rows here reuses MSG_DOC_CAN_NOT_RECEIVE.
            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_RECEIVE"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // Broadcasts ARTICLE_LENDING_ORDER_RECEIVED to the order's unit and department with
            // the usual UNIT_ID and ALO_NUM locator.
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast(
                            "ARTICLE_LENDING_ORDER_RECEIVED",
                            unitID,
                            deptID,
                            new Object[] { aloNumber },
                            "UNIT_ID=" + unitID + ";" + "ALO_NUM=" + aloNumber);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Undoes a receipt: the order goes from RD or DD back to RG and the incoming lines are booked
     * as EP again at the receiving warehouse. Supply is registered for the remaining difference,
     * and the received quantities are rewritten from deltaData.
     */
    public boolean reverseReceive(
            Object key,
            Object deltaData,
            VariantHolder<String> outMessage) {
        try {
            BigDecimal unitID = (BigDecimal) ((Object[]) key)[0];
            String aloNumber = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // No guard UPDATE precedes this read; the PROGRESS_UPDATE_SQL below is what rejects an
            // order in the wrong state.
            statement.prepare(
                    "SELECT BXI_ENABLED, DELIV_WAREH_ID, RCV_WAREH_ID FROM ALO "
                            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM");
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset = statement.executeQuery();

            resultset.next();

            BigDecimal rcvWarehID = resultset
                    .getBigDecimal("RCV_WAREH_ID");

            // Only the receiving warehouse matters here, and a null one falls back to the unit id.
            if (rcvWarehID == null) {
                rcvWarehID = unitID;
            }

            boolean bxiEnabled = BoolStr.getBoolean(resultset
                    .getString("BXI_ENABLED"));

            resultset.close();

            // The stored amounts decide the source state: any line whose delivered and received
            // values differ means the order should be DD, and none means RD.
            if (bxiEnabled) {
                statement
                        .prepare("SELECT A.DELIV_BOX, A.RCV_BOX "
                                + "FROM ALO_BXI A " + "WHERE A.UNIT_ID = :UNIT_ID "
                                + "AND A.ALO_NUM = :ALO_NUM "
                                + "AND $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) <> "
                                + "$IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)");
            } else {
                statement
                        .prepare("SELECT A.DELIV_QTY, A.RCV_QTY "
                                + "FROM ALO_DTL A " + "WHERE A.UNIT_ID = :UNIT_ID "
                                + "AND A.ALO_NUM = :ALO_NUM "
                                + "AND $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) <> "
                                + "$IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)");
            }

            statement
                    .setBigDecimal("UNIT_ID",
                            unitID);
            statement.setString("ALO_NUM",
                    aloNumber);

            ResultSet resultset2 = statement.executeQuery();
            boolean allReceived = true;

            if (resultset2.next()) {
                allReceived = false;
            }

            statement.prepare(
                    PROGRESS_UPDATE_SQL);
            statement.setBigDecimal("UNIT_ID",
                    unitID);
            statement.setString("ALO_NUM",
                    aloNumber);
            statement.setString("NEW_PROGRESS",
                    "RG");

            // The target is RG in both cases. If the stored state differs from the one expected
            // from the line comparison, zero rows change and MSG_DOC_CAN_NOT_REVERSE_RECEIVE is
            // raised.
            if (allReceived) {
                statement.setString("PROGRESS",
                        "RD");
            } else {
                statement.setString("PROGRESS",
                        "DD");
            }

            statement.setString("SUSPENDED",
                    "F");
            statement.setString("CANCELLED",
                    "F");
            statement.setString("EFFECTIVE",
                    "T");

            if (statement.executeUpdate() == 0) {
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
                                new Object[] {
                                        DataModel.getDefault()
                                                .getCaption("ALO"),
                                        aloNumber }));
            }

            // Read as a RecordSet[] with detail at 0 and BXI at 1.
            RecordSet detail = ((RecordSet[]) deltaData)[0];
            RecordSet bxidetail = ((RecordSet[]) deltaData)[1];

            // EP is booked again at the receiving warehouse from the incoming lines; the last
            // argument is true here, where every other registerPending call in this class passes
            // false.
            if (bxiEnabled) {
                if (!WaiterFactory
                        .getWaiter(AssortedStockHome.class)
                                .registerPending(rcvWarehID,
                                        "EP",
                                        "ALO",
                                        unitID,
                                        aloNumber,
                                        bxidetail,
                                        true,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                RecordSet detail2 = new RecordSet();

                // Supply difference BOX - RCV_BOX, with null as 0, is computed before the new
                // received boxes are written below; BOX 10 with stored RCV_BOX 10 gives no row.
                statement
                        .prepare(
                                "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, "
                                        + "BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) AS QTY " + "FROM ALO_BXI "
                                        + "WHERE UNIT_ID = :UNIT_ID " + "AND ALO_NUM = :ALO_NUM "
                                        + "AND BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                if (!WaiterFactory
                        .getWaiter(SupplyBxiHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail2,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else {
                // Plain orders book the incoming detail set as EP with the same true flag.
                if (!WaiterFactory
                        .getWaiter(StockHome.class)
                                .registerPending(rcvWarehID,
                                        "EP",
                                        "ALO",
                                        unitID,
                                        aloNumber,
                                        detail,
                                        true,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }

                RecordSet detail2 = new RecordSet();

                statement
                        .prepare(
                                "SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)"
                                        + " AS QTY " + "FROM ALO_DTL A "
                                        + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.ALO_NUM = :ALO_NUM "
                                        + "AND A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) <> 0");
                statement
                        .setBigDecimal("UNIT_ID",
                                unitID);
                statement.setString("ALO_NUM",
                        aloNumber);
                RecordSetHelper.loadFromResultSet(statement
                        .executeQuery(),
                        detail2);

                if (!WaiterFactory
                        .getWaiter(SupplyHome.class)
                                .register(unitID,
                                        "ALO",
                                        aloNumber,
                                        detail2,
                                        outMessage)) {
                    throw new Exception(outMessage.value);
                }
            }

            ResolveHelper helper = new ResolveHelper();
            HashMap mask = new HashMap();

            helper.db = TxUnit.getConnection();
            helper.table = "ALO_DTL";

            HashMap foreignKey = new HashMap();

            foreignKey.put("UNIT_ID",
                    unitID);
            foreignKey.put("ALO_NUM",
                    aloNumber);
            helper.foreignKeyValues = foreignKey;
            helper.map = mask;
            mask.put("RCV_QTY",
                    "QTY");
            mask.put("RCV_VAL",
                    "VAL");
            // The received columns are overwritten from deltaData and their totals aggregated,
            // mirroring receive.
            helper.fillIn(detail,
                    new String[] {
                            "QTY", "VAL" },
                    null);
            mask.clear();

            helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                            0,
                            "RCV_QTY",
                            "TTL_RCV_QTY"),
                    new ResolveHelper.Aggregate(
                            0,
                            "RCV_VAL",
                            "TTL_RCV_VAL")
            },
                    "ALO");

            if (bxiEnabled) {
                helper.table = "ALO_BXI";
                mask.put("RCV_BOX",
                        "QTY");
                helper.fillIn(bxidetail,
                        new String[] {
                                "QTY" },
                        null);
                mask.clear();
                helper.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(
                                0,
                                "RCV_BOX",
                                "TTL_RCV_BOX")
                },
                        "ALO");
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex,
                    outMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Counts active orders of a unit that match a to-do class and optional departments, and
     * returns the count with the serialized condition tree. Any error gives false with outMessage
     * untouched.
     */
    public boolean enquireTodo(
            Object current,
            String taskClass,
            BigDecimal[] deptIDs,
            VariantHolder<Integer> taskCount,
            VariantHolder<String> taskQuery,
            VariantHolder<String> outMessage) {
        try {
            // The unit id is read from element 1 of current, not element 0 as in the other
            // methods.
            BigDecimal unitID = (BigDecimal) ((Object[]) current)[1];
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            ConditionTree conditionTree = new ConditionTree();

            conditionTree.setRoot(new ConditionJointNode("AND"));

            // Class names ending in TO_CONFIRM select PROGRESS = PG, and those ending in TO_CHECK
            // select CN.
            if (taskClass.endsWith("TO_CONFIRM")) {
                ConditionLeafNode leafNode = new ConditionLeafNode(
                        "PROGRESS", 22, "=");

                leafNode.setString("PG");
                conditionTree.addChildLast(conditionTree.getRoot(),
                        leafNode);
            } else if (taskClass.endsWith("TO_CHECK")) {
                ConditionLeafNode leafNode = new ConditionLeafNode(
                        "PROGRESS", 22, "=");

                leafNode.setString("CN");
                conditionTree.addChildLast(conditionTree.getRoot(),
                        leafNode);
            } else {
                // Any other class adds a PROGRESS leaf with operator ISN and no value.
                ConditionLeafNode leafNode = new ConditionLeafNode(
                        "PROGRESS", 22, "ISN");

                conditionTree.addChildLast(conditionTree.getRoot(),
                        leafNode);
            }

            // Every to-do count excludes cancelled and suspended orders.
            ConditionLeafNode leafNode = new ConditionLeafNode(
                    "CANCELLED", 22, "=");

            leafNode.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(),
                    leafNode);
            leafNode = new ConditionLeafNode("SUSPENDED",
                    22,
                    "=");
            leafNode.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(),
                    leafNode);

            ConditionJointNode deptIDNode;

            // Departments are ORed inside one child node. Ids 4 and 9 give AND(PROGRESS = PG,
            // CANCELLED = F, SUSPENDED = F, OR(DEPT_ID = 4, DEPT_ID = 9)); a null or empty array
            // adds no department restriction.
            if (deptIDs != null && deptIDs.length > 0) {
                deptIDNode = new ConditionJointNode("OR");
                conditionTree.addChildLast(conditionTree.getRoot(),
                        deptIDNode);

                for (int i = 0; i < deptIDs.length; i++) {
                    leafNode = new ConditionLeafNode("DEPT_ID",
                            1,
                            "=");
                    leafNode.setNumber(deptIDs[i]);
                    conditionTree.addChildLast(deptIDNode,
                            leafNode);
                }
            }

            // The tree goes to composeSql under the key filter, with UNIT_ID = :UNIT_ID as the
            // fixed condition and no mask.
            HashMap parameters = new HashMap();

            parameters.put("filter",
                    conditionTree);
            ProvideHelper.composeSql(statement,
                    "SELECT COUNT(*) AS CNT FROM ALO",
                    "UNIT_ID = :UNIT_ID",
                    "",
                    "",
                    "",
                    parameters,
                    null);
            statement.setBigDecimal("UNIT_ID",
                    unitID);

            ResultSet resultset = statement.executeQuery();

            // A missing row leaves the count at 0.
            if (resultset.next()) {
                taskCount.value = Integer.valueOf(resultset
                        .getInt("CNT"));
            } else {
                taskCount.value = Integer.valueOf(0);
            }

            statement.close();
            // taskQuery receives the marshalled tree as a String, so the caller gets the same
            // conditions the count used.
            taskQuery.value = new String(conditionTree.marshal());

            return true;
        } catch (Exception ex) {
            // Errors are swallowed: false is returned with no message and no rollback.
            return false;
        }
    }

    // Moves the order from one progress state to another while it is active.
    private static final String PROGRESS_UPDATE_SQL = "UPDATE ALO SET PROGRESS = :NEW_PROGRESS "
            + "WHERE UNIT_ID = :UNIT_ID AND ALO_NUM = :ALO_NUM AND PROGRESS = :PROGRESS "
            + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND EFFECTIVE = :EFFECTIVE";
    /**
     * Header query with no WHERE clause; callers append their own. Joins supply the unit code and
     * name, department and warehouse numbers scoped to their owner through SYS_UNIT_OWNER, and
     * operator and checker numbers and names through SYS_PRSNL_OWNER and SYS_PRSNL; list's mask
     * refers to these aliases.
     */
    private static final String MASTER_SQL = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.ALO_NUM, "
            + "A.DOC_DATE, A.ALO_TYPE, A.DEPT_ID, C.UNIT_NUM AS DEPT_NUM, D.UNIT_NAME AS DEPT_NAME, "
            + "A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "A.RCV_WAREH_ID, K.UNIT_NUM AS RCV_WAREH_NUM, L.UNIT_NAME AS RCV_WAREH_NAME, A.ALD_RSN, "
            + "A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.TTL_DELIV_QTY, A.TTL_DELIV_BOX, "
            + "A.TTL_DELIV_VAL, A.TTL_RCV_QTY, A.TTL_RCV_BOX, A.TTL_RCV_VAL, A.OPR_ID, G.PRSNL_NUM AS "
            + "OPR_NUM, H.FULL_NAME AS OPR_NAME, OP_TIME, A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME "
            + "AS CHKR_NAME, CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM "
            + "(((((((((((((ALO A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN "
            + "SYS_UNIT_OWNER C ON (A.DEPT_ID = C.UNIT_ID AND A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN "
            + "SYS_UNIT D ON (A.DEPT_ID = D.UNIT_ID)) LEFT OUTER JOIN WAREH F1 ON (A.DELIV_WAREH_ID = "
            + "F1.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER E ON (F1.WAREH_ID = E.UNIT_ID AND F1.OWNER_ID "
            + "= E.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID)) LEFT OUTER "
            + "JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) LEFT OUTER "
            + "JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER I ON "
            + "(A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL J ON "
            + "(A.CHKR_ID = J.PRSNL_ID)) LEFT OUTER JOIN WAREH L1 ON (A.RCV_WAREH_ID = L1.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER K ON (L1.WAREH_ID = K.UNIT_ID AND L1.OWNER_ID = K.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT L ON (A.RCV_WAREH_ID = L.UNIT_ID))";
    /**
     * Detail line query joined to PRODUCT (B) and PROD_CLS (C) with inner joins, so lines without
     * both rows are not returned. get extends it on alias C and appends the key filter.
     */
    private static final String DETAIL_SQL = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, "
            + "C.PROD_NAME, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, "
            + "A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL, A.DELIV_QTY, A.DELIV_VAL, "
            + "A.RCV_QTY, A.RCV_VAL, A.REMARKS FROM (ALO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = "
            + "B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";
    /**
     * BXI line query. Prices come from subquery C, which takes the MAX unit price, discount rate
     * and final price of the order's detail lines per product class. SYS_UNIT G is joined on the
     * number after the first @ in EGN_STR, so X@12 gives unit id 12; without an @ the join value
     * is NULL.
     */
    private static final String BXI_SQL =
            "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, A.COLOR_ID, "
                    + "A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.LINE_NUM, A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, C.UNIT_PRICE, "
                    + "C.DISC_RATE, C.FNL_PRICE, A.BOX, G.UNIT_CODE AS BXI_UNIT_CODE, "
                    + "G.UNIT_NAME AS BXI_UNIT_NAME, A.DELIV_BOX, A.RCV_BOX, A.REMARKS FROM ((((ALO_BXI A "
                    + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.UNIT_ID, "
                    + "A.ALO_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, "
                    + "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE FROM ALO_DTL A INNER JOIN "
                    + "PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.ALO_NUM, B.PROD_CLS_ID) C ON "
                    + "(A.UNIT_ID = C.UNIT_ID AND A.ALO_NUM = C.ALO_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT "
                    + "OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) " + " LEFT OUTER JOIN SYS_UNIT G ON "
                    + "(G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, "
                    + "$POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";
}
