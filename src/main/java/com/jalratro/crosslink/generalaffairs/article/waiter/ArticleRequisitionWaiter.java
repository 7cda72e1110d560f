/*
 * Runs the article-requisition document service over the ARQ header table and its ARQ_DTL detail
 * lines and ARQ_BXI box lines. The read methods fill record sets from three shared SELECT
 * constants. Every write method takes a key array of {unit id, document number}, works on the
 * TxUnit connection and marks the transaction for rollback on failure. State changes are guarded
 * UPDATEs on PROGRESS, SUSPENDED, CANCELLED and EFFECTIVE, moving a document PG → CN → CK → DG →
 * DD and back. Check and the delivery steps also register or withdraw pending stock, demand and a
 * goods delivery task through other waiters.
 */
package com.jalratro.crosslink.generalaffairs.article.waiter;

import com.jalratro.crosslink.generalaffairs.article.homeintf.ArticleRequisitionHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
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
import com.jalratro.econnect.db.ResolveHelper.Aggregate;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Every mutating public method follows the same shape: unpack the key, run a conditional UPDATE
 * that succeeds only from the allowed state, read back the department and warehouse, validate the
 * user's privilege for that action, do side effects, and on any exception format the diagnostic
 * and call TxUnit.setRollback. Because the state UPDATE runs first, a later privilege or
 * side-effect failure relies on that rollback to undo it. Methods that take a result holder reload
 * the document through get when the holder is non-null.
 */
public class ArticleRequisitionWaiter implements ArticleRequisitionHome {
    /**
     * Message bundle named after this class's package plus ".Res". In the code shown it is used
     * only for the over-delivery message built in deliver.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle(ArticleRequisitionWaiter.class.getPackage().getName()
                    + ".Res");

    /**
     * Header query shared by getStructure, get and list; callers append their own WHERE clause.
     * Department, warehouse and operator/checker numbers come from the owner tables for the
     * document's own UNIT_ID, while names come from the plain unit and personnel tables. LEFT
     * OUTER joins keep a header even when any of these is missing. The table aliases A–J here are
     * the ones the list method's fieldsMap refers to, so renaming an alias here means changing
     * that map too.
     */
    static private final String ARQ_SQL = "SELECT A.UNIT_ID, B.UNIT_CODE, "
            + "B.UNIT_NAME, A.ARQ_NUM, A.DOC_DATE, A.ARQ_TYPE, A.DEPT_ID, "
            + "C.UNIT_NUM AS DEPT_NUM, D.UNIT_NAME AS DEPT_NAME, A.DELIV_WAREH_ID, "
            + "E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "A.ARQ_RSN, A.BXI_ENABLED, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, "
            + "A.TTL_DELIV_QTY, A.TTL_DELIV_BOX, A.TTL_DELIV_VAL, A.OPR_ID, "
            + "G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, "
            + "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, "
            + "A.CHK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, "
            + "A.REMARKS FROM ((((((((((ARQ A INNER JOIN SYS_UNIT B ON "
            + "(A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON "
            + "(A.DEPT_ID = C.UNIT_ID AND A.UNIT_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT D ON "
            + "(A.DEPT_ID = D.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH F1 ON "
            + "(A.DELIV_WAREH_ID = F1.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON "
            + "(F1.WAREH_ID = E.UNIT_ID AND F1.OWNER_ID = E.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT F ON "
            + "(A.DELIV_WAREH_ID = F.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON "
            + "(A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL H ON "
            + "(A.OPR_ID = H.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER I"
            + " ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL J ON "
            + "(A.CHKR_ID = J.PRSNL_ID))";

    /**
     * Detail-line query joining each ARQ_DTL row to its product and product class. Product class
     * is aliased C, which is why get passes "C" to DocProductClassSQLExtender when extending this
     * text. No WHERE clause is included; callers append one.
     */
    static private final String ARQ_DTL_SQL = "SELECT A.PROD_ID, B.PROD_CODE, "
            + "C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, "
            + "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, "
            + "A.LINE_NUM, A.ROW_NUM, A.UNIT_PRICE, A.DISC_RATE, "
            + "A.FNL_PRICE, A.QTY, A.VAL, A.DELIV_QTY, A.DELIV_VAL, "
            + "A.REMARKS FROM (ARQ_DTL A INNER JOIN PRODUCT B ON "
            + "(A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON "
            + "(B.PROD_CLS_ID = C.PROD_CLS_ID)";

    /**
     * Box-line query. Subquery C takes, for each unit, document and product class, the MAX of the
     * detail lines' prices, so a box line shows one price per class even when its detail lines
     * differ. Unit G is found by taking the text of EGN_STR after its first '@' and converting it
     * to a number; when EGN_STR has no '@' the join value is NULL and the BXI_UNIT columns stay
     * empty. The $…$ tokens are left in the SQL text as written. Product class is alias B here, so
     * get passes "B" to the extender.
     */
    static private final String ARQ_BXI_SQL = "SELECT A.PROD_CLS_ID, "
            + "B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, A.COLOR_ID, "
            + "A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.LINE_NUM, A.SAT_ID, "
            + "D.SAT_NUM, A.UNIT_QTY, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, "
            + "A.BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
            + "A.DELIV_BOX, A.REMARKS FROM ((((ARQ_BXI A INNER JOIN PROD_CLS B ON "
            + "(A.PROD_CLS_ID = B.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN (SELECT A.UNIT_ID, A.ARQ_NUM, B.PROD_CLS_ID, "
            + "MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, "
            + "MAX(A.FNL_PRICE) AS FNL_PRICE FROM ARQ_DTL A INNER JOIN "
            + "PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, "
            + "A.ARQ_NUM, B.PROD_CLS_ID) C ON "
            + "(A.UNIT_ID = C.UNIT_ID AND A.ARQ_NUM = C.ARQ_NUM AND "
            + "A.PROD_CLS_ID = C.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = "
            + "$IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$"
            + "(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), "
            + "NULL))) ";

    /**
     * Reads the header's warehouse, date, totals and remarks and registers a goods delivery task
     * for this document under the warehouse's owning unit. If the header row is not found nothing
     * is registered and no error is raised. A false result from the delivery waiter becomes an
     * Exception carrying its diagnostic, which the calling method turns into a rollback. check
     * calls this with null and stopDeliver with Boolean.FALSE.
     */
    private void registerDeliveryTask(Object key, Boolean autoExec)
            throws Exception {
        // Every key in this class is an Object[] of {BigDecimal unit id, String document number}.
        // Any other shape fails with a ClassCastException or an index error.
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String arqNum = (String) ((Object[]) key)[1];

        ResultSet rs;
        // The statement uses the transaction's own connection, so it reads the header as already
        // changed by the caller's UPDATE in the same transaction.
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        // The LEFT OUTER JOIN to WAREH supplies the warehouse's OWNER_ID as the delivering unit.
        // It comes back NULL when the document has no warehouse or the warehouse row is missing.
        stmt.prepare(
                "SELECT A.DELIV_WAREH_ID, B.OWNER_ID AS DELIV_UNIT_ID, A.DOC_DATE, "
                        + "A.TTL_QTY, A.TTL_VAL, A.REMARKS "
                        + " FROM ARQ A LEFT OUTER JOIN WAREH B ON "
                        + "(A.DELIV_WAREH_ID = B.WAREH_ID) "
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");

        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("ARQ_NUM", arqNum);

        rs = stmt.executeQuery();

        if (rs.next()) {
            Map<String, Object> fields = new HashMap<String, Object>();

            fields.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
            fields.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            // DELIV_MODE and MULTI_IMPL are passed as fixed codes; the delivery waiter is what
            // interprets them.
            fields.put("DELIV_MODE", "ATAP");
            fields.put("MULTI_IMPL", "F");
            fields.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
            fields.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
            // AUTO_EXEC is put in the map only for a non-null flag, so a call from check leaves
            // the key out and a call from stopDeliver sends BoolStr.getString(false).
            if (autoExec != null)
                fields.put("AUTO_EXEC", BoolStr.getString(autoExec));
            fields.put("REMARKS", rs.getString("REMARKS"));

            // With no warehouse owner the document's own unit is used as the delivering unit.
            // deregisterDeliveryTask, suspend and resume compute the same fallback, which keeps
            // them addressing the same task.
            BigDecimal deliveryUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            if (deliveryUnitId == null)
                deliveryUnitId = unitId;

            // The result set is closed before calling the other waiter. The statement itself is
            // only closed after the register call returns.
            rs.close();

            GoodsDeliveryTaskHome home = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder diagnositic = new VariantHolder();

            // fields was created as a HashMap, so the cast always succeeds. The task is identified
            // by the delivering unit, the "ARQ" document type, the unit id and the document
            // number.
            if (!home.register(deliveryUnitId, "ARQ", unitId, arqNum, (HashMap<String, Object>) fields,
                    diagnositic))
                throw new Exception((String) diagnositic.value);
        }

        stmt.close();
    }

    /**
     * Withdraws the goods delivery task that registerDeliveryTask created, looking up the
     * delivering unit the same way. uncheck, abolish (only from CK) and startDeliver call it. A
     * missing header row means nothing is deregistered, and a false result from the delivery
     * waiter is rethrown with its diagnostic.
     */
    private void deregisterDeliveryTask(Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String arqNum = (String) ((Object[]) key)[1];

        ResultSet rs;
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        // This query must produce the same DELIV_UNIT_ID as the one in registerDeliveryTask; if
        // the two drift apart, deregistration would target a different unit than registration
        // used.
        stmt.prepare("SELECT B.OWNER_ID AS DELIV_UNIT_ID "
                + " FROM ARQ A LEFT OUTER JOIN WAREH B ON "
                + "(A.DELIV_WAREH_ID = B.WAREH_ID) "
                + " WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("ARQ_NUM", arqNum);

        rs = stmt.executeQuery();
        if (rs.next()) {
            BigDecimal deliveryUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            if (deliveryUnitId == null)
                deliveryUnitId = unitId;

            rs.close();

            GoodsDeliveryTaskHome home = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder diagnositic = new VariantHolder();

            if (!home
                    .deregister(deliveryUnitId, "ARQ", unitId, arqNum,
                            diagnositic))
                throw new Exception((String) diagnositic.value);
        }

        stmt.close();
    }

    /**
     * Returns empty record sets that carry only the column layout of the header, detail and box
     * queries. A caller can pass its own three-slot array, and a null slot is skipped. Errors are
     * reported through diagnostic and false, not thrown.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> result,
            VariantHolder<String> diagnostic) throws RemoteException {
        try {
            // With no array supplied, three fresh TransientRecordSet objects are created, in the
            // same header, detail, box order that get, add and modify use.
            if (result.value == null)
                result.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };

            RecordSet arq = ((RecordSet[]) result.value)[0];
            RecordSet arqDtl = ((RecordSet[]) result.value)[1];

            RecordSet arqBxi = ((RecordSet[]) result.value)[2];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            if (arq != null) {
                // "WHERE 1 = 2" matches no row, so loadFromResultSet only picks up the column
                // metadata of ARQ_SQL.
                stmt.prepare(ARQ_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), arq);
            }

            if (arqDtl != null) {
                stmt.prepare(ARQ_DTL_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), arqDtl);
            }

            if (arqBxi != null) {
                stmt.prepare(ARQ_BXI_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), arqBxi);
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnostic);

            return false;
        }
    }

    /**
     * Loads one document by key into the three-slot result array: header, detail lines and box
     * lines. found depends only on the header query. Detail and box queries still run when the
     * header is missing and simply load nothing. Unlike the mutating methods, an exception here is
     * rethrown as RemoteException instead of returning false. The other methods call this through
     * WaiterFactory to refresh the caller's copy after a state change.
     */
    @Override
    public boolean get(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnostic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            // result may be null, in which case no record sets are filled and the method only
            // reports whether the header exists.
            if (result != null && result.value == null)
                result.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };

            RecordSet arq = result != null ? ((RecordSet[]) result.value)[0]
                    : null;
            RecordSet arqDtl = result != null ? ((RecordSet[]) result.value)[1]
                    : null;

            RecordSet arqBxi = result != null ? ((RecordSet[]) result.value)[2]
                    : null;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            boolean found;

            stmt
                    .prepare(ARQ_SQL
                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();

            // When the header set is filled, loadFromResultSet consumes the cursor and existence
            // is judged by its record count. Without a set, a single rs.next() answers the same
            // question.
            if (arq != null) {
                RecordSetHelper.loadFromResultSet(rs, arq);
                found = (arq.recordCount() > 0);
            } else
                found = rs.next();

            // DocProductClassSQLExtender rewrites ARQ_DTL_SQL with the formula registered for
            // "ARQ", naming C as the product-class alias of that query.
            if (arqDtl != null) {
                stmt
                        .prepare(DocProductClassSQLExtender
                                .extend(DocProductClassSQLExtender
                                        .getFormula("ARQ"), ARQ_DTL_SQL, "C")
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), arqDtl);
            }

            // The box query names product class B, so the same extender formula is applied with
            // "B".
            if (arqBxi != null) {
                stmt
                        .prepare(DocProductClassSQLExtender
                                .extend(DocProductClassSQLExtender
                                        .getFormula("ARQ"), ARQ_BXI_SQL, "B")
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), arqBxi);
            }

            // When the header is missing, diagnostic must be non-null because its value is set.
            // The message is filled with the ARQ caption and the requested number, and false is
            // returned.
            if (!found)
                diagnostic.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
                        .getDefault().getCaption("ARQ"), arqNum);

            return found;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists headers of the session's owner unit into the record set already held in result.value;
     * no new set is created here. The WHERE text is built from three parts: the unit clause, a
     * department/warehouse privilege restriction, and a starting-date limit. ProvideHelper then
     * merges it with the caller's filter. Failures, including a refused privilege lookup, are
     * reported through diagnosic and false.
     */
    @Override
    public boolean list(Object filter, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            // The GENERAL-AFFAIRS module check runs before any SQL is built.
            AttributeJudger.checkEnabled("GENERAL-AFFAIRS");

            RecordSet arq = (RecordSet) result.value;

            // Maps the client-side field names used in a filter to the qualified columns of
            // ARQ_SQL. A field the client can filter or sort on must appear here with the alias it
            // has in ARQ_SQL.
            Map fieldsMap = new HashMap();

            fieldsMap.put("UNIT_ID", "A.UNIT_ID");
            fieldsMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldsMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldsMap.put("ARQ_NUM", "A.ARQ_NUM");
            fieldsMap.put("DOC_DATE", "A.DOC_DATE");
            fieldsMap.put("ARQ_TYPE", "A.ARQ_TYPE");
            fieldsMap.put("DEPT_ID", "A.DEPT_ID");
            fieldsMap.put("DEPT_NUM", "C.UNIT_NUM");
            fieldsMap.put("DEPT_NAME", "D.UNIT_NAME");
            fieldsMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fieldsMap.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
            fieldsMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
            fieldsMap.put("ARQ_RSN", "A.ARQ_RSN");
            fieldsMap.put("BXI_ENABLED", "A.BXI_ENABLED");
            fieldsMap.put("TTL_QTY", "A.TTL_QTY");
            fieldsMap.put("TTL_BOX", "A.TTL_BOX");
            fieldsMap.put("TTL_VAL", "A.TTL_VAL");
            fieldsMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
            fieldsMap.put("TTL_DELIV_BOX", "A.TTL_DELIV_BOX");
            fieldsMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
            fieldsMap.put("OPR_ID", "A.OPR_ID");
            fieldsMap.put("OPR_NUM", "G.PRSNL_NUM");
            fieldsMap.put("OPR_NAME", "H.FULL_NAME");
            fieldsMap.put("OP_TIME", "A.OP_TIME");
            fieldsMap.put("CHKR_ID", "A.CHKR_ID");
            fieldsMap.put("CHKR_NUM", "I.PRSNL_NUM");
            fieldsMap.put("CHKR_NAME", "J.FULL_NAME");
            fieldsMap.put("CHK_TIME", "A.CHK_TIME");
            fieldsMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldsMap.put("PROGRESS", "A.PROGRESS");
            fieldsMap.put("SUSPENDED", "A.SUSPENDED");
            fieldsMap.put("CANCELLED", "A.CANCELLED");
            fieldsMap.put("REMARKS", "A.REMARKS");

            SysParameterHome parameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            // Here the parameter is compared as returned, without toUpperCase, so the mode names
            // below must match its case exactly. The mutating methods upper-case it first.
            String generalAffairsDataPrivilegeField = parameterHome.getValue(
                    "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD");

            // The filter always starts with the unit clause, so the length checks below are always
            // true and each later clause is joined with " AND ".
            StringBuffer filterBuffer = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            VariantHolder allEnabled = new VariantHolder();
            VariantHolder operandHolder = new VariantHolder();

            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // examine reports whether the user may view every document (allEnabled) and, if not,
            // which ids are allowed (operandHolder). A false result aborts the listing with its
            // diagnostic.
            if (!userPaHome.examine(null, "ARTICLE_REQUISITION_VIEW",
                    allEnabled, operandHolder, diagnosic))
                throw new Exception(diagnosic.value);
            // Only a restricted user gets an extra clause. For example, operands [10, 20] in
            // DEPARTMENT mode turn the filter into "A.UNIT_ID = :UNIT_ID AND (A.DEPT_ID IN
            // (10,20))".
            if (!(Boolean) allEnabled.value) {
                BigDecimal[] operands = (BigDecimal[]) operandHolder.value;

                if (filterBuffer.length() > 0)
                    filterBuffer.append(" AND ");

                StringBuffer operandBuffer = new StringBuffer();

                // The allowed ids are written straight into the SQL as a comma-separated list.
                // They are the BigDecimal values returned by examine.
                for (int i = 0; i < operands.length; ++i) {
                    if (i > 0)
                        operandBuffer.append(",");

                    operandBuffer.append(operands[i]);
                }

                filterBuffer.append("(");
                // Four modes share one id list. DEPARTMENT tests DEPT_ID, WAREHOUSE tests
                // DELIV_WAREH_ID, and "DEPARTMENT AND WAREHOUSE" requires both to be in the list.
                // Any other value falls back to the OR form, where either column being in the list
                // is enough.
                if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                    filterBuffer.append("A.DEPT_ID IN (");
                    filterBuffer.append(operandBuffer + ")");
                } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                    filterBuffer.append("A.DELIV_WAREH_ID IN (");
                    filterBuffer.append(operandBuffer + ")");
                } else if (generalAffairsDataPrivilegeField.equals(
                        "DEPARTMENT AND WAREHOUSE")) {
                    filterBuffer.append("A.DEPT_ID IN (");
                    filterBuffer.append(operandBuffer + ") ");
                    filterBuffer.append("AND A.DELIV_WAREH_ID IN (");
                    filterBuffer.append(operandBuffer + ")");
                } else {
                    // 默认为OR
                    filterBuffer.append("A.DEPT_ID IN (");
                    filterBuffer.append(operandBuffer + ") ");
                    filterBuffer.append("OR A.DELIV_WAREH_ID IN (");
                    filterBuffer.append(operandBuffer + ")");
                }
                filterBuffer.append(")");
            }

            // A user-specific starting date, when set, hides documents dated before it. A null
            // date adds no clause.
            VariantHolder startingDate = new VariantHolder();

            if (!userPaHome.getStartingDate(null, startingDate, diagnosic))
                throw new Exception(diagnosic.value);
            if (startingDate.value != null) {
                if (filterBuffer.length() > 0)
                    filterBuffer.append(" AND ");

                // The date is written into the SQL as yyyyMMdd text and converted back by the
                // $STRTODATE$ macro, so the comparison is by day, not by time of day.
                filterBuffer
                        .append("(A.DOC_DATE >= $STRTODATE$('"
                                + new SimpleDateFormat("yyyyMMdd")
                                        .format((Date) startingDate.value)
                                + "'))");
            }

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Composes the final SELECT from ARQ_SQL, the privilege and date filter, and the
            // client's filter object translated through fieldsMap.
            ProvideHelper.composeSql(stmt, ARQ_SQL, filterBuffer.toString(),
                    "", "", "ARQ_NUM", filter, fieldsMap);
            // UNIT_ID is bound to the session's OWNER_ID, so a user only ever lists documents of
            // the unit they are logged into.
            stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID"));

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), arq);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            return false;
        }
    }

    /**
     * Inserts one new document: header, detail lines and box lines. It stamps defaults, operator
     * and status, saves the three tables, then copies the computed totals back into the header.
     * The key is returned in keyHolder, and the saved state is returned in deltaSetsHolder as
     * three new DeltaRecordSets. Any failure rolls back the whole transaction, including rows
     * already saved.
     */
    @Override
    public boolean add(Object keyIn, Object deltaSets,
            VariantHolder<Object> keyHolder,
            VariantHolder<Object> deltaSetsHolder,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            // deltaSets must be a DeltaRecordSet[] ordered header, detail, box, matching the
            // arrays built by getStructure and get.
            DeltaRecordSet arq = ((DeltaRecordSet[]) deltaSets)[0];
            DeltaRecordSet arqDtl = ((DeltaRecordSet[]) deltaSets)[1];

            DeltaRecordSet arqBxi = ((DeltaRecordSet[]) deltaSets)[2];
            // 验证：只允许一条新增的主记录
            if (arq.recordCount() != 1 || arq.getState(0) != 1)
                throw new IllegalArgumentException();
            // 权限校验
            SysParameterHome parameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // The privilege mode is upper-cased before comparison. It picks which of the new
            // header's ids are validated against ARTICLE_REQUISITION_ADD.
            String generalAffairsDataPrivilegeField = parameterHome.getValue(
                    "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").toUpperCase();

            // Both ids come from the new header record; either may be null when the client left it
            // empty.
            BigDecimal newDeptId = arq.getNewRecord(0).getField("DEPT_ID")
                    .getNumber();
            BigDecimal newDeliveryId = arq.getNewRecord(0)
                    .getField("DELIV_WAREH_ID").getNumber();// 仓库
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // In DEPARTMENT or WAREHOUSE mode one id must pass. In "DEPARTMENT AND WAREHOUSE" both
            // must pass, and evaluation stops at the first failure. In the default mode the error
            // is raised only when both fail; for example, a refused department with an allowed
            // warehouse is accepted. The exception text is whatever the last validate call left in
            // diagnosic.
            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ADD",
                        newDeptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ADD",
                        newDeliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ADD",
                        newDeptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_ADD", newDeliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ADD",
                        newDeptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_ADD", newDeliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // The new document always belongs to the session's owner unit. A unit id supplied in
            // keyIn is ignored; only its number is used.
            BigDecimal opId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            Object[] key = null;

            String arqNum;

            // A document number supplied by the caller is used as is. Otherwise the next "ARQ_NUM"
            // reference number for the owner unit is fetched from SysRefNumberHome.
            if (keyIn != null && ((Object[]) keyIn)[1] != null)
                arqNum = (String) ((Object[]) keyIn)[1];
            else
                arqNum = (String) WaiterFactory
                        .getWaiter(SysRefNumberHome.class).fetch("ARQ_NUM",
                        opId, 1);
            // The key is published to the caller before the save, so keyHolder already holds it
            // even when a later step fails and the transaction rolls back.
            key = new Object[] { opId, arqNum };
            keyHolder.value = key;

            // Server time from SysInformationHome is used for the default document date and the
            // operation time, so both come from the same clock reading.
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            // A document date left empty by the client defaults to today's server time; a supplied
            // date is kept.
            if (arq.getNewRecord(0).getField("DOC_DATE").isNull()) {
                arq.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            // 合计数量、盒数、金额先置零
            arq.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            arq.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            arq.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
            // 操作人基本信息
            arq.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            // Operator id, number and name come from the session context, overwriting whatever the
            // client sent, so the header always records the user who made the call.
            arq.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            arq.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));

            arq.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            // New documents always start at PROGRESS PG, not effective, not suspended and not
            // cancelled. modify and confirm require exactly this state.
            arq.getNewRecord(0).getField("EFFECTIVE").setString("F");
            arq.getNewRecord(0).getField("PROGRESS").setString("PG");
            arq.getNewRecord(0).getField("SUSPENDED").setString("F");
            arq.getNewRecord(0).getField("CANCELLED").setString("F");

            // One ResolveHelper is reused for all three tables; table, omitFields and listener are
            // changed between saves. The UNIT_ID and ARQ_NUM values in foreignKeyValues stay on
            // the helper for the detail and box saves.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "ARQ";
            helper.option = 1;
            Map foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", opId);
            foreignKeyValues.put("ARQ_NUM", arqNum);
            helper.foreignKeyValues = foreignKeyValues;
            // Delivery totals and checker fields are never written on insert; deliver and check
            // fill them later through their own statements.
            helper.omitFields = new String[] { "TTL_DELIV_QTY",
                    "TTL_DELIV_BOX", "TTL_DELIV_VAL", "CHKR_ID", "CHK_TIME" };
            helper.save(arq);// 添加

            // Detail lines are saved only when the client sent some. The header totals then stay
            // at zero unless detail or box lines exist.
            if (arqDtl.recordCount() > 0) {
                helper.table = "ARQ_DTL";
                helper.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL" };
                helper.save(arqDtl);// 添加

                // The QTY and VAL aggregates are computed by the helper against the ARQ table. The
                // returned values are copied into the in-memory header, so the delta sets returned
                // to the caller show the totals.
                Aggregate[] aggregates = {
                        new Aggregate(0, "QTY", "TTL_QTY"),
                        new Aggregate(0, "VAL", "TTL_VAL") };

                Object[] aggregatesValue = helper.aggregate(aggregates, "ARQ");
                // 明细保存后，回写主表的总量和总金额
                if (arq.recordCount() == 1) {
                    arq.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) aggregatesValue[0]);
                    arq.getNewRecord(0).getField("TTL_VAL").setNumber(
                            (BigDecimal) aggregatesValue[1]);
                }
            }
            // 这里加入盒数系统
            if (arqBxi.recordCount() > 0) {
                // Box lines are saved with the resolve listener supplied by EigenStringHome.
                // DELIV_BOX is omitted, so it is only ever set by deliver or reverseDeliver.
                helper.table = "ARQ_BXI";
                helper.omitFields = new String[] { "DELIV_BOX" };
                EigenStringHome eigenStringHome = WaiterFactory
                        .getWaiter(EigenStringHome.class);
                helper.listener = eigenStringHome.getResolveListener();
                helper.save(arqBxi);

                // The listener is cleared right after the box save so it does not stay on the
                // helper for the aggregate or any later use.
                helper.listener = null;

                // TTL_BOX is refreshed from the box lines in the same way that TTL_QTY and TTL_VAL
                // come from the detail lines.
                Aggregate[] aggregates = { new Aggregate(0, "BOX",
                        "TTL_BOX") };

                Object[] aggregatesValue = helper.aggregate(aggregates, "ARQ");
                // 盒数保存后，回写主表的总盒数
                if (arq.recordCount() == 1) {
                    arq.getNewRecord(0).getField("TTL_BOX").setNumber(
                            (BigDecimal) aggregatesValue[0]);
                }
            }

            // The response sets are built fresh from the current in-memory records, after the
            // totals were copied in, so the client receives the stamped fields and totals rather
            // than its own input.
            DeltaRecordSet arqDDR = new DeltaRecordSet();
            DeltaRecordSet arqDtlDDR = new DeltaRecordSet();
            DeltaRecordSet arqBxiDDR = new DeltaRecordSet();

            RecordSetHelper.saveToDeltaRecordSet(arq, arqDDR);
            RecordSetHelper.saveToDeltaRecordSet(arqDtl, arqDtlDDR);
            RecordSetHelper.saveToDeltaRecordSet(arqBxi, arqBxiDDR);

            deltaSetsHolder.value = new DeltaRecordSet[] { arqDDR, arqDtlDDR,
                    arqBxiDDR };

            return true;
        } catch (Exception ex) {
            // Every failure path ends here: the diagnostic is filled from the exception and the
            // transaction is marked for rollback, so no partial insert survives.
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Updates one existing document. It checks privileges against both the new and old ids,
     * optionally changes the key, confirms the document is still editable, restamps the operator
     * and saves the three tables. It returns the key and refreshed delta sets as add does. Status
     * fields cannot be changed through this method.
     */
    @Override
    public boolean modify(Object keyIn, Object deltaSets,
            VariantHolder<Object> keyHolder,
            VariantHolder<Object> deltaSetsHolder,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            // Same three-slot layout as add; the header set must contain exactly one modified
            // record.
            DeltaRecordSet arq = ((DeltaRecordSet[]) deltaSets)[0];
            DeltaRecordSet arqDtl = ((DeltaRecordSet[]) deltaSets)[1];

            DeltaRecordSet arqBxi = ((DeltaRecordSet[]) deltaSets)[2];
            // 验证：只允许一条修改的主记录
            if (arq.recordCount() != 1 || arq.getState(0) != 2)
                throw new IllegalArgumentException();
            // 权限校验
            SysParameterHome parameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // The mode again selects which ids are validated, now against
            // ARTICLE_REQUISITION_MODIFY, for both the new and the old header values.
            String generalAffairsDataPrivilegeField = parameterHome.getValue(
                    "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").toUpperCase();

            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // In DEPARTMENT mode the new department must pass. When the department changes, the
            // old one must pass too, so a user cannot move a document out of a department they may
            // not edit.
            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                BigDecimal newDeptId = arq.getNewRecord(0).getField("DEPT_ID")
                        .getNumber();
                BigDecimal oldDeptId = arq.getOldRecord(0).getField("DEPT_ID")
                        .getNumber();

                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_MODIFY",
                        newDeptId, diagnosic))
                    throw new Exception(diagnosic.value);

                // BigDecimal.equals also compares scale, so an old 10 and a new 10.0 count as a
                // change and trigger the extra old-value check. A null new id makes this call
                // throw.
                if (!newDeptId.equals(oldDeptId)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", oldDeptId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                BigDecimal newDeliveryId = arq.getNewRecord(0).getField(
                        "DELIV_WAREH_ID").getNumber();
                BigDecimal oldDeliveryId = arq.getOldRecord(0).getField(
                        "DELIV_WAREH_ID").getNumber();

                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_MODIFY",
                        newDeliveryId, diagnosic))
                    throw new Exception(diagnosic.value);

                if (!newDeliveryId.equals(oldDeliveryId)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", oldDeliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {

                BigDecimal newDeptId = arq.getNewRecord(0).getField("DEPT_ID")
                        .getNumber();
                BigDecimal newDeliveryId = arq.getNewRecord(0).getField(
                        "DELIV_WAREH_ID").getNumber();

                BigDecimal oldDeptId = arq.getOldRecord(0).getField("DEPT_ID")
                        .getNumber();
                BigDecimal oldDeliveryId = arq.getOldRecord(0).getField(
                        "DELIV_WAREH_ID").getNumber();

                // Both new ids must pass. If either id changed, both old ids must pass as well.
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_MODIFY",
                        newDeptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", newDeliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);

                if ((!newDeptId.equals(oldDeptId)
                        || !newDeliveryId.equals(oldDeliveryId))
                        && (!userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", oldDeptId,
                                diagnosic) || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", oldDeliveryId,
                                diagnosic)))
                    throw new Exception(diagnosic.value);

            } else {
                // Default mode: the new values pass if either id validates. The old-value check
                // runs only when both ids changed, and fails only when neither old id validates.
                // For example, changing only the warehouse skips the old check entirely.
                BigDecimal newDeptId = arq.getNewRecord(0).getField("DEPT_ID")
                        .getNumber();
                BigDecimal newDeliveryId = arq.getNewRecord(0).getField(
                        "DELIV_WAREH_ID").getNumber();

                BigDecimal oldDeptId = arq.getOldRecord(0).getField("DEPT_ID")
                        .getNumber();
                BigDecimal oldDeliveryId = arq.getOldRecord(0).getField(
                        "DELIV_WAREH_ID").getNumber();
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_MODIFY",
                        newDeptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", newDeliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);

                if (!newDeptId.equals(oldDeptId)
                        && !newDeliveryId.equals(oldDeliveryId)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", oldDeptId,
                                diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_MODIFY", oldDeliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // keyHolder carries the desired key. Left null, the key stays as keyIn.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();

            // When keyHolder names a different unit or number than keyIn, changeKey renames the
            // header from keyIn to keyHolder.value along with its ARQ_DTL and ARQ_BXI rows, before
            // anything else is saved.
            if (keyHolder.value == null)
                keyHolder.value = keyIn;
            else {
                BigDecimal unitId01 = (BigDecimal) ((Object[]) keyHolder.value)[0];
                String arqNum01 = (String) ((Object[]) keyHolder.value)[1];

                if (((BigDecimal) ((Object[]) keyIn)[0]).compareTo(unitId01) != 0
                        || !((String) ((Object[]) keyIn)[1]).equals(arqNum01)) {
                    helper.table = "ARQ";
                    helper.childTables = new String[] { "ARQ_DTL", "ARQ_BXI" };
                    helper.changeKey(keyIn, keyHolder.value);
                    // childTables is cleared so the later save and aggregate calls on the same
                    // helper do not carry the child list.
                    helper.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ((Object[]) keyHolder.value)[0];
            String arqNum = (String) ((Object[]) keyHolder.value)[1];

            // The document, under its possibly new key, must belong to the session's owner unit. A
            // key change already made is undone by the rollback in the catch.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The no-op UPDATE changes no values and only counts matching rows. Exactly one row
            // must still be at PG, not suspended and not cancelled. A missing document, another
            // progress code, or a suspended or cancelled one all fail with the can-not-be-modified
            // message.
            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                            + " :ARQ_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");

            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // The date and operator fields are refreshed on every modification, so the header
            // always shows the last editor and edit time.
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            if (arq.getNewRecord(0).getField("DOC_DATE").isNull()) {
                arq.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            // 操作人基本信息
            arq.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            arq.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            arq.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            arq.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            // Status, checker and delivery-total fields are omitted from the header save. The
            // client's values for them are ignored, and only the dedicated transition methods
            // change them.
            helper.table = "ARQ";
            helper.option = 1;

            Map foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("ARQ_NUM", arqNum);
            helper.foreignKeyValues = foreignKeyValues;
            helper.omitFields = new String[] { "TTL_DELIV_QTY",
                    "TTL_DELIV_BOX", "TTL_DELIV_VAL", "CHKR_ID", "CHK_TIME",
                    "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED" };
            helper.save(arq);

            // Totals are recomputed only when detail changes were sent. With no detail delta, the
            // stored header totals stay as they were.
            if (arqDtl.recordCount() > 0) {
                helper.table = "ARQ_DTL";
                helper.omitFields = new String[] { "DELIV_QTY", "DELIV_VAL" };
                helper.save(arqDtl);

                Aggregate[] aggregates = {
                        new Aggregate(0, "QTY", "TTL_QTY"),
                        new Aggregate(0, "VAL", "TTL_VAL") };
                Object[] aggregatesValue = helper.aggregate(aggregates, "ARQ");

                arq.getNewRecord(0).getField("TTL_QTY").setNumber(
                        (BigDecimal) aggregatesValue[0]);
                arq.getNewRecord(0).getField("TTL_VAL").setNumber(
                        (BigDecimal) aggregatesValue[1]);
            }

            // Box lines use the same EigenStringHome listener as in add, cleared after the save,
            // and TTL_BOX is refreshed the same way.
            if (arqBxi.recordCount() > 0) {
                helper.table = "ARQ_BXI";
                helper.omitFields = new String[] { "DELIV_BOX" };
                EigenStringHome eigenStringHome = WaiterFactory
                        .getWaiter(EigenStringHome.class);
                helper.listener = eigenStringHome.getResolveListener();
                helper.save(arqBxi);

                helper.listener = null;

                Aggregate[] aggregates = { new Aggregate(0, "BOX",
                        "TTL_BOX") };

                Object[] aggregatesValue = helper.aggregate(aggregates, "ARQ");

                arq.getNewRecord(0).getField("TTL_BOX").setNumber(
                        (BigDecimal) aggregatesValue[0]);
            }

            // As in add, the returned sets reflect the saved header with its recomputed totals.
            DeltaRecordSet arqDDR = new DeltaRecordSet();
            DeltaRecordSet arqDtlDDR = new DeltaRecordSet();
            DeltaRecordSet arqBxiDDR = new DeltaRecordSet();

            RecordSetHelper.saveToDeltaRecordSet(arq, arqDDR);
            RecordSetHelper.saveToDeltaRecordSet(arqDtl, arqDtlDDR);
            RecordSetHelper.saveToDeltaRecordSet(arqBxi, arqBxiDDR);

            deltaSetsHolder.value = new DeltaRecordSet[] { arqDDR, arqDtlDDR,
                    arqBxiDDR };

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes a document of the session's owner unit while it is still at PG or CN, removing
     * header, detail and box rows, and writes an audit entry. Checked or later documents cannot be
     * removed this way.
     */
    @Override
    public boolean remove(Object key, VariantHolder<String> diagnosic)
            throws RemoteException {
        try {
            BigDecimal UnitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            // A key for another unit is rejected before any SQL runs.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(UnitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The no-op UPDATE accepts either PG or CN, not suspended and not cancelled. Any other
            // state, or a missing row, stops the delete with the can-not-be-deleted message.
            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM"
                            + " = :ARQ_NUM AND PROGRESS IN"
                            + " (:PROG_1, :PROG_2)"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", UnitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");

            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // 读取部门和仓库
            stmt
                    .prepare("SELECT DEPT_ID, DELIV_WAREH_ID FROM ARQ"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                            + " :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", UnitId);
            stmt.setString("ARQ_NUM", arqNum);
            ResultSet rs = stmt.executeQuery();
            // The row is known to exist because the UPDATE above matched it, so rs.next() is not
            // checked.
            rs.next();
            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            stmt.close();

            // 权限校验
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome parameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = parameterHome.getValue(
                    "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").toUpperCase();
            // Privilege is checked after the state check; a refusal throws, and the rollback
            // undoes the no-op UPDATE.
            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_DELETE",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_DELETE",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_DELETE",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_DELETE", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_DELETE",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_DELETE", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // removeByKey with ARQ_DTL and ARQ_BXI as child tables deletes the lines together with
            // the header.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "ARQ";
            helper.childTables = new String[] { "ARQ_DTL", "ARQ_BXI" };
            helper.removeByKey(key);
            // The audit key uses the session's OWNER_CODE rather than the numeric unit id,
            // together with the document number.
            Object[] auditKey = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), arqNum };

            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome.audit(null, "ARTICLE_REQUISITION_DELETE", auditKey);
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a PG document to CN. It may drop zero-quantity lines, may refuse an empty document,
     * and checks box lines against detail lines when the document uses boxes. It then broadcasts a
     * confirmation message and optionally reloads the document.
     */
    @Override
    public boolean confirm(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");

            // Zero rows updated means the document is missing, is not at PG, or is suspended or
            // cancelled.
            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            stmt
                    .prepare("SELECT DEPT_ID, DELIV_WAREH_ID, BXI_ENABLED FROM ARQ"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            stmt.close();

            // 权限校验
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = sysParameterHome
                    .getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CONFIRM",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CONFIRM",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CONFIRM",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_CONFIRM", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CONFIRM",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_CONFIRM", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // Both switches come from parameters parsed by PatternedCodeTable and looked up for
            // the "ARQ" document type. BoolStr turns the looked-up text into a boolean.
            boolean clearZeroLine = BoolStr
                    .getBoolean(new PatternedCodeTable(sysParameterHome
                            .getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
                            .get(new String[] { "ARQ" }, null));

            boolean chkEmpty = BoolStr.getBoolean(new PatternedCodeTable(
                    sysParameterHome
                            .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                    .get(new String[] { "ARQ" }, null));

            // Zero lines are deleted before the empty check. When both switches are on, a document
            // whose only detail lines have QTY 0 ends up empty and is refused.
            if (clearZeroLine) {
                stmt
                        .prepare("DELETE FROM ARQ_DTL WHERE UNIT_ID = :UNIT_ID"
                                + " AND ARQ_NUM = :ARQ_NUM AND QTY = 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);
                stmt.executeUpdate();

                stmt
                        .prepare("DELETE FROM ARQ_BXI WHERE UNIT_ID = :UNIT_ID"
                                + " AND ARQ_NUM = :ARQ_NUM AND BOX = 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);
                stmt.executeUpdate();
            }

            // Only ARQ_DTL rows are counted, so a document with box lines but no detail lines
            // still counts as empty.
            if (chkEmpty) {
                stmt
                        .prepare("SELECT COUNT(*) AS CNT FROM ARQ_DTL"
                                + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                                + " :ARQ_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);

                rs = stmt.executeQuery();

                // No row or a zero count both count as empty. The message is placed in diagnosic
                // and thrown, and the catch formats it again before rolling back.
                if (!rs.next() || rs.getInt("CNT") == 0) {
                    diagnosic.value = MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("ARQ"), arqNum);

                    throw new Exception(diagnosic.value);
                }

                rs.close();
            }

            // For box-enabled documents, DocumentChecker compares ARQ_BXI against ARQ_DTL for this
            // key, pairing the BOX column with the QTY column.
            if (bxiEnabled)
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                        "ARQ_BXI", "ARQ_DTL", new String[] { "UNIT_ID",
                                "ARQ_NUM" },
                        new Object[] { unitId, arqNum },
                        new String[] { "BOX" }, new String[] { "QTY" });

            SysMessageHome msgHome = WaiterFactory
                    .getWaiter(SysMessageHome.class);

            // The message is broadcast for the unit and department with the document number as
            // argument. A reference string is built from the key, for example
            // "UNIT_ID=5;ARQ_NUM=A001" for unit 5 and number A001.
            msgHome.broadcast("ARTICLE_REQUISITION_CONFIRMED", unitId, deptId,
                    new Object[] { arqNum }, "UNIT_ID=" + unitId + ";ARQ_NUM="
                            + arqNum);

            // A null result skips the reload. Otherwise the document is fetched through the waiter
            // factory, and the reload's outcome becomes this method's return value.
            return result == null ? true
                    : WaiterFactory
                            .getWaiter(ArticleRequisitionHome.class).get(key,
                            result, diagnosic);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a CN document back to PG so it can be edited again. Nothing else changes, and no stock
     * or delivery registrations are touched, since those only exist from CK onward.
     */
    @Override
    public boolean redo(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PG");

            // Zero rows updated means the document is missing, is not at CN, or is suspended or
            // cancelled.
            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));
            // 读取部门和仓库
            stmt
                    .prepare("SELECT DEPT_ID, DELIV_WAREH_ID FROM ARQ"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                            + " :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            stmt.close();
            // 权限校验

            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = sysParameterHome
                    .getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_REDO",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_REDO",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_REDO",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_REDO", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_REDO",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_REDO", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // Reloads the document when a result holder is given, as confirm does.
            return result == null ? true
                    : WaiterFactory
                            .getWaiter(ArticleRequisitionHome.class).get(key,
                            result, diagnosic);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a CN document to CK, making it effective and recording the checker and check time. It
     * then registers pending stock and demand for its lines, registers a goods delivery task, runs
     * the WedgeManager hook named after this method, broadcasts and audits. Every later step
     * depends on this UPDATE having succeeded, and any failure rolls all of it back.
     */
    @Override
    public boolean check(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];
            // The server time read here becomes CHK_TIME, converted to a Timestamp below.
            Date date = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS,"
                            + " EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID ="
                            + " :CHKR_ID, CHK_TIME = :CHK_TIME"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                            + " :ARQ_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("NEW_EFFECTIVE", "T");
            stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            // CHKR_ID comes from the session's USER_ID, so the checker is always the calling user.
            stmt.setTimestamp("CHK_TIME", new Timestamp(date.getTime()));

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // 读取部门和仓库
            stmt
                    .prepare("SELECT DEPT_ID, BXI_ENABLED, DELIV_WAREH_ID FROM "
                            + "ARQ  WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                            + " :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            // With no warehouse on the header, the unit id itself is used as deliveryId. That
            // value goes to the privilege check in WAREHOUSE mode and to the pending-stock
            // registration.
            if (deliveryId == null)
                deliveryId = unitId;// 如果deliveryId为空，则等于unitId

            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            rs.close();
            // 权限校验
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = sysParameterHome
                    .getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CHECK",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CHECK",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CHECK",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_CHECK", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_CHECK",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_CHECK", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // The stock type comes from the DOC_STOCK_TYPE_HOLDING parameter for "ARQ". Only "CM"
            // is kept; an empty parameter, no match or any other code gives "BK".
            String stockType = null;
            String docStockTypeHolding = sysParameterHome
                    .getValue("DOC_STOCK_TYPE_HOLDING");

            if (docStockTypeHolding.length() > 0)
                stockType = new PatternedCodeTable(docStockTypeHolding).get(
                        new String[] { "ARQ" }, null);

            if (stockType == null || !stockType.equals("CM"))
                stockType = "BK";

            // Box documents register pending stock on AssortedStockHome and demand on
            // DemandBxiHome, using the box lines with BOX reported as QTY. Other documents use
            // ARQ_DTL lines with StockHome and DemandHome. The two record sets and homes are not
            // interchangeable.
            if (bxiEnabled) {
                RecordSet stockDeltas = new RecordSet();

                stmt
                        .prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM ARQ_BXI A INNER "
                                + "JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);

                // Pending stock is held at deliveryId under the chosen stock type and tagged with
                // "ARQ", the unit and the number. uncheck, abolish and deliver later withdraw
                // exactly this registration.
                if (!assortedStockHome.registerPending(deliveryId, stockType,
                        "ARQ", unitId, arqNum, stockDeltas, false, diagnosic))
                    throw new Exception(diagnosic.value);

                DemandBxiHome demandBxiHome = WaiterFactory
                        .getWaiter(DemandBxiHome.class);

                if (!demandBxiHome.register(unitId, "ARQ", arqNum, stockDeltas,
                        diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                RecordSet stockDeltas = new RecordSet();

                stmt
                        .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((ARQ_DTL"
                                + " A INNER JOIN PRODUCT B ON(A.PROD_ID ="
                                + " B.PROD_ID)) INNER JOIN PROD_CLS C ON"
                                + "(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE"
                                + " A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = "
                                + ":ARQ_NUM ");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                StockHome stockHome = WaiterFactory
                        .getWaiter(StockHome.class);

                if (!stockHome.registerPending(deliveryId, stockType, "ARQ",
                        unitId, arqNum, stockDeltas, false, diagnosic))
                    throw new Exception(diagnosic.value);

                DemandHome demandHome = WaiterFactory
                        .getWaiter(DemandHome.class);

                if (!demandHome.register(unitId, "ARQ", arqNum, stockDeltas,
                        diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // The delivery task is registered without an AUTO_EXEC flag.
            registerDeliveryTask(key, null);

            // WedgeManager is run with "<class name>.check" and the key after the stock, demand
            // and task steps. An exception from it rolls back the whole check.
            WedgeManager.run(ArticleRequisitionWaiter.class.getName()
                    + ".check", key);

            SysMessageHome msgHome = WaiterFactory
                    .getWaiter(SysMessageHome.class);

            msgHome.broadcast("ARTICLE_REQUISITION_CHECKED", unitId, deptId,
                    new Object[] { arqNum }, "UNIT_ID=" + unitId + ";ARQ_NUM="
                            + arqNum);

            // Audit keys throughout the class pair the session's OWNER_CODE with the document
            // number.
            Object[] auditKey = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), arqNum };

            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome.audit(null, "ARTICLE_REQUISITION_CHECK", auditKey);

            return result == null ? true
                    : WaiterFactory
                            .getWaiter(ArticleRequisitionHome.class).get(key,
                            result, diagnosic);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses check: a CK document returns to CN and is no longer effective, with its checker
     * cleared. The pending stock, demand and delivery task registered by check are withdrawn, the
     * uncheck hook runs and an audit is written. It is refused once any detail line records a
     * delivered quantity.
     */
    @Override
    public boolean uncheck(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];
            // 只有已审核且未挂起、未作废的单据才能取消审核
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS,"
                            + " EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID ="
                            + " NULL, CHK_TIME = NULL"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                            + " :ARQ_NUM AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            stmt.setString("NEW_EFFECTIVE", "F");

            // Zero rows updated means the document is missing, is not at CK, or is suspended or
            // cancelled.
            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));
            // 已有发货数量的明细时不允许取消审核
            stmt
                    .prepare("SELECT COUNT(*) AS CNT FROM ARQ_DTL WHERE UNIT_ID ="
                            + " :UNIT_ID AND ARQ_NUM = :ARQ_NUM AND"
                            + " $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)"
                            + " <> 0");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();

            // The state UPDATE has already run; throwing here relies on the rollback to restore
            // CK. A NULL DELIV_QTY counts as 0 through the $IIF$ expression.
            if (rs.next() && rs.getInt("CNT") > 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // 读取部门和仓库
            stmt
                    .prepare("SELECT DEPT_ID, BXI_ENABLED, DELIV_WAREH_ID FROM "
                            + "ARQ  WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM ="
                            + " :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            rs = stmt.executeQuery();
            rs.next();
            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            if (deliveryId == null)
                deliveryId = unitId;

            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            rs.close();

            // 权限校验
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = sysParameterHome
                    .getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_UNCHECK",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_UNCHECK",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_UNCHECK",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_UNCHECK", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_UNCHECK",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_UNCHECK", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // Withdrawal names both "BK;CM" stock types, so it matches the registration whichever
            // type check chose at the time.
            if (bxiEnabled) {
                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);

                if (!assortedStockHome.deregisterPending(deliveryId, "BK;CM",
                        "ARQ", unitId, arqNum, diagnosic))
                    throw new Exception(diagnosic.value);

                DemandBxiHome demandBxiHome = WaiterFactory
                        .getWaiter(DemandBxiHome.class);

                if (!demandBxiHome.deregister(unitId, "ARQ", arqNum, diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                StockHome stockHome = WaiterFactory
                        .getWaiter(StockHome.class);

                if (!stockHome.deregisterPending(deliveryId, "BK;CM", "ARQ",
                        unitId, arqNum, diagnosic))
                    throw new Exception(diagnosic.value);

                DemandHome demandHome = WaiterFactory
                        .getWaiter(DemandHome.class);

                if (!demandHome.deregister(unitId, "ARQ", arqNum, diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // The delivery task is withdrawn and the "<class name>.uncheck" hook runs only after
            // the stock and demand withdrawals succeed.
            deregisterDeliveryTask(key);
            WedgeManager.run(ArticleRequisitionWaiter.class.getName()
                    + ".uncheck", key);

            Object[] auditKey = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), arqNum };

            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome
                    .audit(null, "ARTICLE_REQUISITION_UNCHECK", auditKey);

            return result == null ? true
                    : WaiterFactory
                            .getWaiter(ArticleRequisitionHome.class).get(key,
                            result, diagnosic);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Flags a document as suspended when it is not at DD and not already suspended or cancelled.
     * It then validates the privilege and asks the goods delivery waiter to suspend the task for
     * this document. Every state transition above requires SUSPENDED = F, so a suspended document
     * is frozen until resume.
     */
    @Override
    public boolean suspend(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET SUSPENDED = :NEW_SUSPENDED"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS <> :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROGRESS", "DD");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "T");

            // Zero rows updated means the document is missing, already delivered (DD), already
            // suspended, or cancelled.
            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // 读取部门、仓库及发货单位
            stmt
                    .prepare("SELECT A.DEPT_ID, A.DELIV_WAREH_ID,"
                            + " B.OWNER_ID AS DELIV_UNIT_ID "
                            + " FROM ARQ A LEFT OUTER JOIN WAREH B ON "
                            + "(A.DELIV_WAREH_ID = B.WAREH_ID) "
                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            // The delivering unit is derived the same way as in registerDeliveryTask, falling back
            // to the document's unit.
            BigDecimal deliveryUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

            if (deliveryUnitId == null)
                deliveryUnitId = unitId;

            rs.close();

            stmt.close();

            // 权限校验
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = sysParameterHome
                    .getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_SUSPEND",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_SUSPEND",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_SUSPEND",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_SUSPEND", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_SUSPEND",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_SUSPEND", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // The delivery task is suspended for every document that passes the checks, whatever
            // its progress. A false result throws and rolls back the SUSPENDED flag.
            if (!WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class).suspend(
                    deliveryUnitId, "ARQ", unitId, arqNum, null, diagnosic))
                throw new Exception(diagnosic.value);

            Object[] auditKey = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), arqNum };

            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome.audit(null, "ARTICLE_REQUISITION_SUSPEND", auditKey);

            return result == null ? true
                    : WaiterFactory
                            .getWaiter(ArticleRequisitionHome.class).get(key,
                            result, diagnosic);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Clears the suspended flag of a suspended, non-cancelled document in any progress state,
     * validates privilege, resumes the delivery task and audits.
     */
    @Override
    public boolean resume(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET SUSPENDED = :NEW_SUSPENDED"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("SUSPENDED", "T");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "F");

            // Zero rows updated means the document is missing, not suspended, or cancelled.
            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // 读取部门、仓库及发货单位
            stmt
                    .prepare("SELECT A.DEPT_ID, A.DELIV_WAREH_ID,"
                            + " B.OWNER_ID AS DELIV_UNIT_ID"
                            + " FROM ARQ A LEFT OUTER JOIN WAREH B ON "
                            + "(A.DELIV_WAREH_ID = B.WAREH_ID) "
                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal deliveryUnitId = rs.getBigDecimal("DELIV_UNIT_ID");

            if (deliveryUnitId == null)
                deliveryUnitId = unitId;

            rs.close();

            stmt.close();

            // 权限校验
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = sysParameterHome
                    .getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_RESUME",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_RESUME",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_RESUME",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_RESUME", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_RESUME",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_RESUME", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // Resume mirrors suspend, addressing the delivery task with the same delivering unit.
            if (!WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class).resume(
                    deliveryUnitId, "ARQ", unitId, arqNum, diagnosic))
                throw new Exception(diagnosic.value);

            Object[] auditKey = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), arqNum };

            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome.audit(null, "ARTICLE_REQUISITION_RESUME", auditKey);

            return result == null ? true
                    : WaiterFactory
                            .getWaiter(ArticleRequisitionHome.class).get(key,
                            result, diagnosic);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Cancels a PG, CN or CK document that is not suspended, making it not effective. Only a CK
     * document has stock, demand and a delivery task to withdraw. DG and DD documents cannot be
     * abolished, and nothing brings a cancelled document back in this class.
     */
    @Override
    public boolean abolish(Object key, VariantHolder<Object> result,
            VariantHolder<String> diagnosic) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];
            // 只有 PG、CN、CK 状态且未挂起的单据可以作废

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET CANCELLED = :NEW_CANCELLED,"
                            + " EFFECTIVE = :NEW_EFFECTIVE"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_CANCELLED", "T");
            stmt.setString("NEW_EFFECTIVE", "F");

            // Zero rows updated means the document is missing, suspended, already cancelled, or at
            // DG or DD.
            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // 读取部门、仓库及状态
            stmt
                    .prepare("SELECT DEPT_ID, DELIV_WAREH_ID, BXI_ENABLED,"
                            + " PROGRESS FROM ARQ WHERE UNIT_ID = :UNIT_ID"
                            + " AND ARQ_NUM = :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            if (deliveryId == null)
                deliveryId = unitId;

            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            // PROGRESS is read after the UPDATE, which does not change it, so it still holds the
            // state the document had before cancellation.
            String progress = rs.getString("PROGRESS");

            rs.close();

            // 权限校验
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String generalAffairsDataPrivilegeField = sysParameterHome
                    .getValue("GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD")
                    .toUpperCase();

            if (generalAffairsDataPrivilegeField.equals("DEPARTMENT")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ABOLISH",
                        deptId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ABOLISH",
                        deliveryId, diagnosic))
                    throw new Exception(diagnosic.value);
            } else if (generalAffairsDataPrivilegeField
                    .equals("DEPARTMENT AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ABOLISH",
                        deptId, diagnosic)
                        || !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_ABOLISH", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                if (!userPaHome.validate(null, "ARTICLE_REQUISITION_ABOLISH",
                        deptId, diagnosic)
                        && !userPaHome.validate(null,
                                "ARTICLE_REQUISITION_ABOLISH", deliveryId,
                                diagnosic))
                    throw new Exception(diagnosic.value);
            }

            // Withdrawals run only for CK because only check registered pending stock, demand and
            // the delivery task. A PG or CN document is cancelled without them.
            if (progress.equals("CK")) {
                if (bxiEnabled) {
                    AssortedStockHome assortedStockHome = WaiterFactory
                            .getWaiter(AssortedStockHome.class);

                    if (!assortedStockHome.deregisterPending(deliveryId,
                            "BK;CM", "ARQ", unitId, arqNum, diagnosic))
                        throw new Exception(diagnosic.value);

                    DemandBxiHome demandBxiHome = WaiterFactory
                            .getWaiter(DemandBxiHome.class);

                    if (!demandBxiHome.deregister(unitId, "ARQ", arqNum,
                            diagnosic))
                        throw new Exception(diagnosic.value);
                } else {
                    StockHome stockHome = WaiterFactory
                            .getWaiter(StockHome.class);

                    if (!stockHome.deregisterPending(deliveryId, "BK;CM", "ARQ",
                            unitId, arqNum, diagnosic))
                        throw new Exception(diagnosic.value);

                    DemandHome demandHome = WaiterFactory
                            .getWaiter(DemandHome.class);

                    if (!demandHome.deregister(unitId, "ARQ", arqNum,
                            diagnosic))
                        throw new Exception(diagnosic.value);
                }

                deregisterDeliveryTask(key);
            }

            Object[] auditKey = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), arqNum };

            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome.audit(null, "ARTICLE_REQUISITION_ABOLISH", auditKey);

            return result == null ? true
                    : WaiterFactory
                            .getWaiter(ArticleRequisitionHome.class).get(key,
                            result, diagnosic);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves an effective CK document to DG and withdraws its goods delivery task. This method
     * checks no user privilege and writes no audit entry.
     */
    @Override
    public boolean startDeliver(Object key, VariantHolder<String> diagnosic) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED"
                            + " AND EFFECTIVE = :EFFECTIVE");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("NEW_PROGRESS", "DG");
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", "T");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // The task is withdrawn because the document is now being delivered; stopDeliver
            // registers it again.
            deregisterDeliveryTask(key);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves an effective DG document back to CK and registers a new goods delivery task, with
     * AUTO_EXEC set from BoolStr.getString(false).
     */
    @Override
    public boolean stopDeliver(Object key, VariantHolder<String> diagnosic) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED"
                            + " AND EFFECTIVE = :EFFECTIVE");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("PROGRESS", "DG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", "T");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_STOP_DELIVER"), DataModel
                                .getDefault().getCaption("ARQ"), arqNum));

            registerDeliveryTask(key, Boolean.FALSE);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Completes delivery: an effective DG document moves to DD and its delivered quantities are
     * written from the supplied record sets. Over-delivery is refused, pending stock is withdrawn,
     * and the demand is re-registered with the difference between delivered and requested amounts.
     * No user privilege is checked.
     */
    @Override
    public boolean deliver(Object key, Object recordSets,
            VariantHolder<String> diagnosic) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED"
                            + " AND EFFECTIVE = :EFFECTIVE");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("NEW_PROGRESS", "DD");
            stmt.setString("PROGRESS", "DG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", "T");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));

            // 读取部门和仓库
            stmt
                    .prepare("SELECT DEPT_ID, BXI_ENABLED, DELIV_WAREH_ID "
                            + " FROM ARQ "
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            // deptId is used only for the closing broadcast. A missing warehouse again makes
            // deliveryId the unit id.
            BigDecimal deptId = rs.getBigDecimal("DEPT_ID");
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            if (deliveryId == null)
                deliveryId = unitId;

            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));

            rs.close();

            // recordSets is a two-slot RecordSet[] of detail then box lines. This differs from the
            // three-slot arrays used by get, add and modify.
            RecordSet arqDtl = ((RecordSet[]) recordSets)[0];
            RecordSet arqBxi = ((RecordSet[]) recordSets)[1];

            // fillIn writes the incoming QTY and VAL fields into ARQ_DTL's DELIV_QTY and DELIV_VAL
            // for this document, through the column map and the same foreign-key map used
            // elsewhere.
            ResolveHelper SRHHelper = new ResolveHelper();
            Map map = new HashMap();

            SRHHelper.db = TxUnit.getConnection();
            SRHHelper.table = "ARQ_DTL";

            Map foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("ARQ_NUM", arqNum);
            SRHHelper.foreignKeyValues = foreignKeyValues;
            SRHHelper.map = map;

            map.put("DELIV_QTY", "QTY");
            map.put("DELIV_VAL", "VAL");
            SRHHelper.fillIn(arqDtl, new String[] { "QTY", "VAL" }, null);

            // The map is cleared so the later box fill starts with only its own DELIV_BOX pairing.
            map.clear();

            // The delivered totals on the header are recomputed from the filled detail lines.
            Aggregate[] aggregates = {
                    new Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"),
                    new Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL") };

            SRHHelper.aggregate(aggregates, "ARQ");

            // 发货数量不能超过申领数量
            stmt
                    .prepare("SELECT C.PROD_CODE FROM "
                            + "((ARQ A INNER JOIN ARQ_DTL B ON"
                            + " (A.ARQ_NUM = B.ARQ_NUM AND A.UNIT_ID = B.UNIT_ID))"
                            + "INNER JOIN PRODUCT C ON "
                            + "(B.PROD_ID = C.PROD_ID))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM AND"
                            + " (B.DELIV_QTY IS NOT NULL AND B.DELIV_QTY >"
                            + " B.QTY) ");
            // The query lists the product codes of detail lines whose delivered quantity exceeds
            // the requested one; lines with NULL DELIV_QTY are not counted.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            rs = stmt.executeQuery();

            List invalidditionaSet = new ArrayList();

            while (rs.next())
                invalidditionaSet.add(rs.getString("PROD_CODE"));

            rs.close();

            // The do/while(false) block acts as a breakable section: an empty list skips to the
            // box step, otherwise it always throws.
            do {
                if (invalidditionaSet == null
                        || invalidditionaSet.size() <= 0)
                    break;

                // The codes are sorted and printed ten per line, each group starting on a new
                // line. Twelve codes give a line break, codes 1–10 separated by ", ", another
                // break, then codes 11–12. MessageFormat then fills the text with the ARQ caption
                // and the document number.
                StringBuffer sb = new StringBuffer(BUNDLE
                        .getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
                String prodCodes[] = (String[]) invalidditionaSet
                        .toArray(new String[0]);

                Arrays.sort(prodCodes);

                for (int i = 0; i < prodCodes.length; ++i) {
                    if (i % 10 == 0)
                        sb.append(System.getProperty("line.separator"));
                    if (i % 10 != 0)
                        sb.append(", ");

                    sb.append(prodCodes[i]);
                }

                throw new IllogicException(MessageFormat.format(
                        sb.toString(), DataModel.getDefault().getCaption(
                                "ARQ"), arqNum));
            } while (false);

            // Box quantities are filled and TTL_DELIV_BOX recomputed only when the header has
            // BXI_ENABLED set.
            if (bxiEnabled) {
                SRHHelper.table = "ARQ_BXI";
                map.put("DELIV_BOX", "QTY");
                SRHHelper.fillIn(arqBxi, new String[] { "QTY" }, null);

                map.clear();

                Aggregate[] aggregates1 = { new Aggregate(0,
                        "DELIV_BOX", "TTL_DELIV_BOX") };

                SRHHelper.aggregate(aggregates1, "ARQ");
            }
            // For box documents the pending assorted stock is withdrawn for both stock types.
            // Demand is registered with DELIV_BOX minus BOX for each line where they differ; for
            // example BOX 10 and DELIV_BOX 7 give -3, and a fully delivered line gives 0 and is
            // left out.
            if (bxiEnabled) {
                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);

                if (!assortedStockHome.deregisterPending(deliveryId, "BK;CM",
                        "ARQ", unitId, arqNum, diagnosic))
                    throw new Exception(diagnosic.value);

                RecordSet stockDeltas = new RecordSet();

                stmt
                        .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
                                + "UNIT_QTY, $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) "
                                + "- BOX AS QTY FROM ARQ_BXI "
                                + "WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM "
                                + "AND $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX)"
                                + " - BOX <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                DemandBxiHome demandBxiHome = WaiterFactory
                        .getWaiter(DemandBxiHome.class);

                if (!demandBxiHome.register(unitId, "ARQ", arqNum, stockDeltas,
                        diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                // For plain documents the same happens on detail lines with DELIV_QTY minus QTY;
                // QTY 10 and DELIV_QTY 10 give 0 and drop out.
                StockHome stockHome = WaiterFactory
                        .getWaiter(StockHome.class);

                if (!stockHome.deregisterPending(deliveryId, "BK;CM", "ARQ",
                        unitId, arqNum, diagnosic))
                    throw new Exception(diagnosic.value);

                RecordSet stockDeltas = new RecordSet();

                stmt
                        .prepare("SELECT A.PROD_ID,"
                                + " $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)"
                                + " - A.QTY AS QTY FROM ARQ_DTL A WHERE A.UNIT_ID"
                                + " = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM AND"
                                + " $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)"
                                + " - A.QTY <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                DemandHome demandHome = WaiterFactory
                        .getWaiter(DemandHome.class);
                if (!demandHome.register(unitId, "ARQ", arqNum, stockDeltas,
                        diagnosic))
                    throw new Exception(diagnosic.value);
            }

            SysMessageHome msgHome = WaiterFactory
                    .getWaiter(SysMessageHome.class);

            // The delivered broadcast carries the same unit, department and reference string as
            // the confirm and check messages.
            msgHome.broadcast("ARTICLE_REQUISITION_DELIVERED", unitId, deptId,
                    new Object[] { arqNum }, "UNIT_ID=" + unitId + ";ARQ_NUM="
                            + arqNum);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    // 冲红
    @Override
    public boolean reverseDeliver(Object key, Object recordSets,
            VariantHolder<String> diagnosic) {
        // Undoes deliver: an effective DD document returns to DG, and the delivered quantities and
        // totals are rewritten from the supplied record sets. Pending stock is registered again
        // for the full requested amounts, and demand for requested minus delivered. No user
        // privilege, broadcast or audit is involved, and the goods delivery task is not touched.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String arqNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE ARQ SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM"
                            + " AND PROGRESS = :PROGRESS"
                            + " AND SUSPENDED = :SUSPENDED"
                            + " AND CANCELLED = :CANCELLED"
                            + " AND EFFECTIVE = :EFFECTIVE");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);
            stmt.setString("NEW_PROGRESS", "DG");
            stmt.setString("PROGRESS", "DD");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", "T");

            if (stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                        DataModel.getDefault().getCaption("ARQ"), arqNum));
            // 读取仓库
            stmt
                    .prepare("SELECT BXI_ENABLED, DELIV_WAREH_ID "
                            + " FROM ARQ "
                            + " WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("ARQ_NUM", arqNum);

            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliveryId = rs.getBigDecimal("DELIV_WAREH_ID");
            if (deliveryId == null)
                deliveryId = unitId;

            boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            // Only the warehouse and the box flag are read; the department is not needed because
            // nothing is broadcast.
            rs.close();

            // Same two-slot detail/box layout as deliver.
            RecordSet arqDtl = ((RecordSet[]) recordSets)[0];
            RecordSet arqBxi = ((RecordSet[]) recordSets)[1];

            ResolveHelper SRHHelper = new ResolveHelper();
            Map map = new HashMap();

            SRHHelper.db = TxUnit.getConnection();
            SRHHelper.table = "ARQ_DTL";

            Map foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("ARQ_NUM", arqNum);
            SRHHelper.foreignKeyValues = foreignKeyValues;
            SRHHelper.map = map;

            map.put("DELIV_QTY", "QTY");
            map.put("DELIV_VAL", "VAL");
            // The same fill and re-aggregation as in deliver, so the delivered columns take
            // whatever values the caller now supplies.
            SRHHelper.fillIn(arqDtl, new String[] { "QTY", "VAL" }, null);

            map.clear();

            Aggregate[] aggregates = {
                    new Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"),
                    new Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL") };

            SRHHelper.aggregate(aggregates, "ARQ");

            if (bxiEnabled) {
                SRHHelper.table = "ARQ_BXI";
                map.put("DELIV_BOX", "QTY");
                SRHHelper.fillIn(arqBxi, new String[] { "QTY" }, null);

                map.clear();

                Aggregate[] aggregates1 = { new Aggregate(0,
                        "DELIV_BOX", "TTL_DELIV_BOX") };

                SRHHelper.aggregate(aggregates1, "ARQ");
            }

            // The stock type is derived exactly as in check, so the pending stock matches what
            // check originally registered.
            String stockType = null;
            String docStockTypeHolding = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("DOC_STOCK_TYPE_HOLDING");

            if (docStockTypeHolding.length() > 0)
                stockType = new PatternedCodeTable(docStockTypeHolding).get(
                        new String[] { "ARQ" }, null);

            if (stockType == null || !stockType.equals("CM"))
                stockType = "BK";

            // Pending assorted stock is registered from the full BOX of each line. The second
            // query computes BOX minus DELIV_BOX for the demand, for example BOX 10 and DELIV_BOX
            // 7 give 3. Both queries load into the same stockDeltas instance.
            if (bxiEnabled) {
                RecordSet stockDeltas = new RecordSet();

                stmt
                        .prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM ARQ_BXI A INNER "
                                + "JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = :ARQ_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);

                if (!assortedStockHome.registerPending(deliveryId, stockType,
                        "ARQ", unitId, arqNum, stockDeltas, false, diagnosic))
                    throw new Exception(diagnosic.value);

                stmt
                        .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
                                + "UNIT_QTY, BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) "
                                + "AS QTY FROM ARQ_BXI "
                                + "WHERE UNIT_ID = :UNIT_ID AND ARQ_NUM = :ARQ_NUM "
                                + "AND BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX)"
                                + " <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                DemandBxiHome demandBxiHome = WaiterFactory
                        .getWaiter(DemandBxiHome.class);

                if (!demandBxiHome.register(unitId, "ARQ", arqNum, stockDeltas,
                        diagnosic))
                    throw new Exception(diagnosic.value);
            } else {
                // Plain documents register pending stock from the full detail QTY. Demand is
                // registered for QTY minus DELIV_QTY on lines where that is non-zero.
                RecordSet stockDeltas = new RecordSet();

                stmt
                        .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((ARQ_DTL"
                                + " A INNER JOIN PRODUCT B ON(A.PROD_ID ="
                                + " B.PROD_ID)) INNER JOIN PROD_CLS C ON"
                                + "(B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE"
                                + " A.UNIT_ID = :UNIT_ID AND A.ARQ_NUM = "
                                + ":ARQ_NUM ");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                StockHome stockHome = WaiterFactory
                        .getWaiter(StockHome.class);

                if (!stockHome.registerPending(deliveryId, stockType, "ARQ",
                        unitId, arqNum, stockDeltas, false, diagnosic))
                    throw new Exception(diagnosic.value);

                stmt
                        .prepare("SELECT A.PROD_ID, A.QTY - "
                                + "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) "
                                + "AS QTY FROM ARQ_DTL A WHERE A.UNIT_ID = :UNIT_ID "
                                + "AND A.ARQ_NUM = :ARQ_NUM AND A.QTY - "
                                + "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("ARQ_NUM", arqNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        stockDeltas);

                DemandHome demandHome = WaiterFactory
                        .getWaiter(DemandHome.class);

                if (!demandHome.register(unitId, "ARQ", arqNum, stockDeltas,
                        diagnosic))
                    throw new Exception(diagnosic.value);
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, diagnosic);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Counts this document type's outstanding items for a to-do list and returns both the count
     * and the condition tree it used, marshalled, in filter. Any failure only returns false,
     * leaving count and filter unset.
     */
    @Override
    public boolean enquireTodo(Object filterIn, String type,
            BigDecimal diviserIds[], VariantHolder<Integer> count,
            VariantHolder<String> filter, VariantHolder<String> diagnosic) {
        try {
            // Only slot 1 of filterIn is read; it holds the unit id that is bound to UNIT_ID
            // below.
            Object host = ((Object[]) filterIn)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ConditionTree ftree = new ConditionTree();

            ftree.setRoot(new ConditionJointNode("AND"));

            // A type ending in TO_CONFIRM counts PG documents and one ending in TO_CHECK counts CN
            // documents. Any other type gets an "ISN" condition on PROGRESS instead.
            if (type.endsWith("TO_CONFIRM")) {
                ConditionLeafNode clause = new ConditionLeafNode("PROGRESS",
                        22, "=");

                clause.setString("PG");
                ftree.addChildLast(ftree.getRoot(), clause);
            } else if (type.endsWith("TO_CHECK")) {
                ConditionLeafNode clause = new ConditionLeafNode("PROGRESS",
                        22, "=");

                clause.setString("CN");
                ftree.addChildLast(ftree.getRoot(), clause);
            } else {
                ConditionLeafNode clause = new ConditionLeafNode("PROGRESS",
                        22, "ISN");
                ftree.addChildLast(ftree.getRoot(), clause);
            }

            // Cancelled and suspended documents are never counted, whatever the type.
            ConditionLeafNode clause = new ConditionLeafNode("CANCELLED", 22,
                    "=");

            clause.setString("F");
            ftree.addChildLast(ftree.getRoot(), clause);
            clause = new ConditionLeafNode("SUSPENDED", 22, "=");
            clause.setString("F");
            ftree.addChildLast(ftree.getRoot(), clause);
            // 按部门过滤，任一部门匹配即可
            if (diviserIds != null && diviserIds.length > 0) {
                // Each given department becomes one DEPT_ID condition under an OR node, so a
                // document in any of them matches. A null or empty array adds no department
                // condition.
                ConditionJointNode orNode = new ConditionJointNode("OR");
                ftree.addChildLast(ftree.getRoot(), orNode);

                for (int i = 0; i < diviserIds.length; ++i) {
                    clause = new ConditionLeafNode("DEPT_ID", 1, "=");
                    clause.setNumber(diviserIds[i]);
                    ftree.addChildLast(orNode, clause);
                }
            }

            // The tree is passed to composeSql under the "filter" key, and null is passed as the
            // field map, so the tree's field names are used as ARQ column names.
            Map map = new HashMap();

            map.put("filter", ftree);
            ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM ARQ",
                    "UNIT_ID = :UNIT_ID", "", "", "", map, null);

            stmt.setBigDecimal("UNIT_ID", (BigDecimal) host);

            ResultSet rs = stmt.executeQuery();

            // COUNT(*) always returns one row, but a missing row is still treated as zero.
            if (rs.next())
                count.value = rs.getInt("CNT");
            else
                count.value = 0;

            stmt.close();

            // The same tree that produced the count is returned in marshalled form, so the caller
            // can open the matching document list with identical conditions.
            filter.value = new String(ftree.marshal());

            return true;
        } catch (Exception ex) {
            // don't propagate the exception
            return false;
        }
    }
}
