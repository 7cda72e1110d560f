/*
 * Handles the server side of special delivery orders. It reads and lists them, saves header,
 * detail and box (BXI) rows, and moves each document through its progress states while keeping
 * pending stock and a delivery task in step. Each write operation runs in the TxUnit transaction,
 * and on failure it formats the message into errorHolder, requests rollback and returns false. A
 * transition first runs a guarded UPDATE, rereads the header, validates the user's right for the
 * delivering warehouse, and then books stock, tasks, messages, audit and wedge hooks. check and
 * reuse hold stock and register a task, and uncheck, close, abolish and single-shot deliver
 * release them.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.internalbusiness.order.waiter.InternalContractWaiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.SpecialDeliveryOrderHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Server-side handler for special delivery orders (SDO). A document is keyed by {UNIT_ID,
 * SDO_NUM}, and its data travels as three record sets in this order: header, detail, BXI. PROGRESS
 * moves PG -> CN (confirm) -> CK (check) -> DG (delivering) -> DD (delivered); CL (closed) is
 * reachable from CK. SUSPENDED and CANCELLED are separate T/F flags that most transitions require
 * to be F. Every state change is a guarded UPDATE whose WHERE clause holds the allowed source
 * state, so a zero row count means the document is missing or in the wrong state.
 */
public class SpecialDeliveryOrderWaiter implements SpecialDeliveryOrderHome {

    /**
     * Loaded once, when the class is initialised, from the Res bundle in the package of
     * InternalContractWaiter rather than this class's package. Only deliver reads it, for the
     * over-delivery message text. All other messages in this class come from DataModel sentences.
     * If the bundle cannot be found, ResourceBundle.getBundle throws MissingResourceException
     * during class initialisation, so no method of the class can be used.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(InternalContractWaiter.class.getPackage().getName()
                    + ".Res");

    //Primary Key: {UNIT_ID, SDO_NUM}
    private static final String headerSelectSql = "SELECT "
            //A: SDO
            + "A.UNIT_ID, "
            + "B.UNIT_CODE, "
            + "B.UNIT_NAME, "
            + "A.SDO_NUM, "
            + "A.DOC_DATE, "
            + "A.DELIV_WAREH_ID, "
            + "E.UNIT_NUM AS DELIV_WAREH_NUM, "
            + "C.UNIT_NAME AS DELIV_WAREH_NAME, " //Audit Column
            + "A.RCV_UNIT_ID, "
            + "F.UNIT_CODE AS RCV_UNIT_CODE, "
            + "F.UNIT_NAME AS RCV_UNIT_NAME, "
            + "A.RCV_WAREH_ID, "
            + "I.UNIT_NUM AS RCV_WAREH_NUM, "
            + "G.UNIT_NAME AS RCV_WAREH_NAME, " //Audit Column
            + "A.MULTI_IMPL, "
            + "A.TASKS_IN_DELIV, "
            + "A.DELIV_MODE, "
            + "A.DELIV_RSN, "
            //Relevant Document Information
            + "A.REL_DOC_TYPE, "
            + "A.REL_DOC_UNIT_ID, "
            + "J.UNIT_CODE AS REL_DOC_UNIT_CODE, " //Audit Column
            + "J.UNIT_NAME AS REL_DOC_UNIT_NAME, " //Audit Column
            + "A.REL_DOC_NUM, "
            + "A.BXI_ENABLED, "
            + "A.TTL_QTY, "
            //Total series in box
            + "A.TTL_BOX, "
            + "A.TTL_VAL, "
            + "A.TTL_DELIV_QTY, "
            //Total delivered series in box
            + "A.TTL_DELIV_BOX, "
            + "A.TTL_DELIV_VAL, "
            + "A.OPR_ID, "
            + "K.PRSNL_NUM AS OPR_NUM, " //Audit Column
            + "M.FULL_NAME AS OPR_NAME, " //Audit Column
            + "A.OP_TIME, "
            + "A.CHKR_ID, "
            + "N.PRSNL_NUM AS CHKR_NUM, " //Audit Column
            + "O.FULL_NAME AS CHKR_NAME, " //Audit Column
            + "A.CHK_TIME, "
            + "A.EFFECTIVE, "
            + "A.PROGRESS, "
            + "A.SUSPENDED, "
            + "A.CANCELLED, "
            + "A.REMARKS "
            + "FROM (((((((((((((SDO A "
            + "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_WAREH_ID = C.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (D.WAREH_ID = E.UNIT_ID AND D.OWNER_ID = E.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_UNIT_ID = F.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_WAREH_ID = G.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT J ON (A.REL_DOC_UNIT_ID = J.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.OPR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL M ON (A.OPR_ID = M.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER N ON (A.CHKR_ID = N.PRSNL_ID AND A.UNIT_ID = N.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL O ON (A.CHKR_ID = O.PRSNL_ID)) ";

    /**
     * Detail query with no WHERE clause. Callers append their own condition after the trailing
     * space, and get also passes it through the product-class extender under alias C. PRODUCT and
     * PROD_CLS are inner joins, so a line whose product or class row is missing is not returned.
     * QTY_DIGIT, SPEC_GRP_ID and the name come from the class, while COLOR_ID, EDITION and SPEC_ID
     * come from the product.
     */
    private static final String detailSelectSql = "SELECT "
            //A: SDO_DTL
            //B: PRODUCT
            //C: PROD_CLS
            + "A.PROD_ID, "
            + "B.PROD_CODE, "
            + "C.PROD_CLS_ID, "
            + "C.PROD_CLS_CODE, "
            + "C.PROD_NAME, " //Audit Column
            + "C.QTY_DIGIT, "
            + "B.COLOR_ID, "
            + "B.EDITION, "
            + "C.SPEC_GRP_ID, "
            + "B.SPEC_ID, "
            + "A.LINE_NUM, "
            + "A.ROW_NUM, "
            + "A.UNIT_PRICE, "
            + "A.DISC_RATE, "
            + "A.FNL_PRICE, "
            + "A.QTY, "
            + "A.VAL, "
            + "A.DELIV_QTY, "
            + "A.DELIV_VAL, "
            + "A.REMARKS "
            + "FROM ((SDO_DTL A "
            + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
            + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

    /**
     * Box rows are read starting from SDO as alias A, so the WHERE on A.UNIT_ID and A.SDO_NUM that
     * callers append works the same as for the header. Subquery D takes, per document and product
     * class, the MAX of unit price, discount and final price over the detail lines. If two lines
     * of a class differ in price, the box row shows the largest value of each. G joins the number
     * that follows '@' in EGN_STR. An EGN_STR without '@' gives NULL and an empty unit code and
     * name.
     */
    private static final String bxiSelectSql = "SELECT "
            //B: SDO_BXI
            + "B.PROD_CLS_ID, "
            + "C.PROD_CLS_CODE, " //Audit Column
            + "C.PROD_NAME, " //Audit Column
            + "C.SPEC_GRP_ID, "
            + "C.QTY_DIGIT, "
            + "B.COLOR_ID, "
            + "B.EDITION, "
            + "B.EGN_STR, "
            + "B.LINE_NUM, "
            + "B.SAT_ID, "
            + "E.SAT_NUM, " //Audit Column
            + "B.UNIT_QTY, "
            + "G.UNIT_CODE AS BXI_UNIT_CODE, " //Audit Column
            + "G.UNIT_NAME AS BXI_UNIT_NAME, " //Audit Column
            + "B.BOX, "
            + "B.DELIV_BOX, "
            + "B.REMARKS, "
            //Audit Column (Production Document Information) Begin
            + "D.UNIT_PRICE, "
            + "D.DISC_RATE, "
            + "D.FNL_PRICE "
            //Audit Column (Production Document Information) End
            + "FROM (((((SDO A "
            + "INNER JOIN SDO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.SDO_NUM = B.SDO_NUM)) "
            + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
            //Audit Column (Production Document Information) Begin
            + "LEFT OUTER JOIN (SELECT A.UNIT_ID, A.SDO_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE "
            + "FROM SDO_DTL A "
            + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
            + "GROUP BY A.UNIT_ID, A.SDO_NUM, B.PROD_CLS_ID) D ON (B.UNIT_ID = D.UNIT_ID AND B.SDO_NUM = D.SDO_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) "
            //Audit Column (Production Document Information) End
            + "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) "
            + " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))"
            + ") ";

    /**
     * Registers, through GoodsDeliveryTaskHome, a delivery task for the document's remaining
     * quantity. The task belongs to the owner of the delivering warehouse, falling back to the
     * document's own unit when there is no such owner. If the SDO row does not exist, nothing is
     * registered and no error is raised. autoExec null leaves AUTO_EXEC out of the record.
     */
    private void registerDeliveryTask(Object objKey, Boolean autoExec)
            throws Exception {
        // objKey is the two-slot key {UNIT_ID, SDO_NUM} used across this class. A slot of another
        // type throws ClassCastException here. That exception leaves this private method and lands
        // in the public caller's catch block, which formats it and rolls the transaction back.
        BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
        String sdoNum = (String) ((Object[]) objKey)[1];

        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
        // The remainder is computed in SQL, with a null delivered total taken as 0. For example,
        // TTL_QTY 100 and TTL_DELIV_QTY 30 give 70, and a null TTL_DELIV_QTY gives the full 100.
        // Because the aliases reuse the names TTL_QTY and TTL_VAL, the task record carries the
        // undelivered remainder under the ordinary total names. After a delivery, the
        // re-registered task therefore sees only what is still open.
        stmt.prepare("SELECT "
                //A: SDO
                + "A.DOC_DATE, "
                + "A.DELIV_WAREH_ID, "
                //B: WAREH
                + "B.OWNER_ID AS DELIV_UNIT_ID, "
                + "A.RCV_UNIT_ID, "
                + "A.RCV_WAREH_ID, "
                + "A.MULTI_IMPL, "
                + "A.DELIV_MODE, "
                + "A.TTL_QTY - $IIF$(A.TTL_DELIV_QTY IS NULL, 0, A.TTL_DELIV_QTY) AS TTL_QTY, "
                + "A.TTL_VAL - $IIF$(A.TTL_DELIV_VAL IS NULL, 0, A.TTL_DELIV_VAL) AS TTL_VAL, "
                + "A.REMARKS "
                + "FROM SDO A "
                + "LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SDO_NUM", sdoNum);
        ResultSet rs = stmt.executeQuery();

        if (rs.next()) {
            // The task record renames two columns: DOC_DATE becomes TASK_DOC_DATE and
            // DELIV_WAREH_ID becomes WAREH_ID. The receiver, mode, installment flag, totals and
            // remarks keep their SDO names. rs.getDate turns DOC_DATE into a date without a time
            // part before it is passed on.
            HashMap rec = new HashMap();
            rec.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
            rec.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            rec.put("DELIV_MODE", rs.getString("DELIV_MODE"));
            rec.put("RCV_UNIT_ID", rs.getBigDecimal("RCV_UNIT_ID"));
            rec.put("RCV_WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
            rec.put("MULTI_IMPL", rs.getString("MULTI_IMPL"));
            rec.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
            rec.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
            // check passes null and leaves the key absent. reuse, stopDeliver, deliver and
            // reverseDeliver pass false, which BoolStr turns into its string form before it goes
            // into the record.
            if (autoExec != null) {
                rec.put("AUTO_EXEC", BoolStr.getString(autoExec));
            }
            rec.put("REMARKS", rs.getString("REMARKS"));

            BigDecimal deliveryUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            // A missing delivery warehouse, or a warehouse without an owner, gives no
            // DELIV_UNIT_ID. The document unit then owns the task. deregister uses the same rule
            // so both calls address the same task.
            if (deliveryUnitId == null) {
                deliveryUnitId = unitId;
            }
            rs.close();

            GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder errorHolder = new VariantHolder();
            // The task is keyed by the owner unit, the document type "SDO" and the document key.
            // deregisterDeliveryTask and the suspend and resume calls use this same combination to
            // find it. A false return carries its reason in errorHolder, and that text becomes the
            // exception message, so the public caller rolls back its own state change as well.
            if (!goodsDeliveryTaskHome.register(deliveryUnitId, "SDO", unitId,
                    sdoNum, rec, errorHolder)) {
                throw new Exception(
                        ((String) errorHolder.value));
            }
        }
        stmt.close();
    }

    /**
     * Removes the delivery task registered by registerDeliveryTask. It resolves the task owner the
     * same way and does nothing if the SDO row is missing.
     */
    private void deregisterDeliveryTask(Object objKey) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
        String sdoNum = (String) ((Object[]) objKey)[1];

        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
        // Only the warehouse owner is needed, because a task is addressed by owner unit plus
        // document key. The same LEFT OUTER JOIN as in registerDeliveryTask is used, so a missing
        // warehouse gives NULL here too and leads to the same fallback to the document unit.
        stmt.prepare("SELECT "
                //B: WAREH
                + "B.OWNER_ID AS DELIV_UNIT_ID "
                + "FROM SDO A "
                + "LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("SDO_NUM", sdoNum);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            BigDecimal deliveryUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            if (deliveryUnitId == null) {
                deliveryUnitId = unitId;
            }
            rs.close();
            GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder errorHolder = new VariantHolder();
            // A false answer from the task service becomes an exception carrying its message. For
            // uncheck, close, abolish and startDeliver, this undoes the state update they made
            // before calling here.
            if (!goodsDeliveryTaskHome.deregister(deliveryUnitId, "SDO",
                    unitId, sdoNum, errorHolder)) {
                throw new Exception(
                        ((String) errorHolder.value));
            }
        }
        stmt.close();
    }

    /**
     * Loads column metadata only. WHERE 1 = 2 returns no rows, so each non-null slot gets its
     * structure. A null slot in a caller-supplied array is left untouched.
     */
    public boolean getStructure(VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // A null holder gets three new TransientRecordSet objects in header, detail, BXI
            // order, and these are handed back through the holder. A caller-supplied array must
            // have at least three slots. A shorter one throws while being indexed, and the error
            // is reported through errorHolder.
            if (objectHolder.value == null) {
                objectHolder.value = new RecordSet[]{new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet()};
            }
            RecordSet headerRecordSet = ((RecordSet[]) objectHolder.value)[0];
            RecordSet detailRecordSet = ((RecordSet[]) objectHolder.value)[1];
            RecordSet bxiRecordSet = ((RecordSet[]) objectHolder.value)[2];

            // One statement is prepared again for each of the three queries. Each result is
            // consumed by loadFromResultSet before the next prepare replaces it.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            //Put header select sql for structure retrieving
            if (headerRecordSet != null) {
                stmt.prepare(headerSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        headerRecordSet);
            }

            //Put detail select sql for structure retrieving
            if (detailRecordSet != null) {
                // Unlike get, the detail and BXI structures here are not passed through
                // DocProductClassSQLExtender. Extra product-class columns that get adds under
                // alias C are therefore absent from the record sets built by this method.
                stmt.prepare(detailSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        detailRecordSet);
            }

            //Put BXI select sql for structure retrieving
            if (bxiRecordSet != null) {
                stmt.prepare(bxiSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        bxiRecordSet);
            }
            stmt.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            // This method only reads, so a failure is reported through errorHolder and the false
            // result without requesting a rollback.
            return false;
        }
    }

    /**
     * Loads header, detail and BXI data for one document. A null objectHolder only checks that the
     * document exists. It returns false with a not-found message when there is no header row.
     * Detail and BXI are still queried in that case and simply come back empty.
     */
    public boolean get(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            // If a holder is passed with no array, a new three-slot array is created and returned
            // through objectHolder.value. If a caller passes an array with some slots set to null,
            // those queries are not run at all.
            if (objectHolder != null && objectHolder.value == null) {
                objectHolder.value = new RecordSet[]{new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet()};
            }
            RecordSet headerRecordSet = objectHolder != null ? ((RecordSet[]) objectHolder.value)[0]
                    : null;
            RecordSet detailRecordSet = objectHolder != null ? ((RecordSet[]) objectHolder.value)[1]
                    : null;
            RecordSet bxiRecordSet = objectHolder != null ? ((RecordSet[]) objectHolder.value)[2]
                    : null;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            boolean nextOK = false;

            //Getting header information
            stmt.prepare(headerSelectSql + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
            // headerSelectSql ends with a space after its last join, so WHERE can be appended
            // directly. The same two named parameters are bound again after each prepare below,
            // because every prepare starts a new parameter set.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            // With a header set, existence is judged by the number of records loaded. Without one,
            // rs.next() only probes for a row, which is how a null objectHolder works as an
            // existence test.
            if (headerRecordSet != null) {
                RecordSetHelper.loadFromResultSet(rs, headerRecordSet);
                nextOK = headerRecordSet.recordCount() > 0;
            } else {
                nextOK = rs.next();
            }

            //Getting detail information
            if (detailRecordSet != null) {
                // The product-class extension adds class columns under alias C. This alias is why
                // the detail and BXI queries both name PROD_CLS as C.
                stmt.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SDO"), detailSelectSql, "C") //Product Class Resultset Extended
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
                // extend receives the "SDO" formula and alias C for both detail and BXI, so the
                // two record sets are widened in the same way. The WHERE text is appended after
                // the extended SQL, so the extension must leave the statement open for a trailing
                // WHERE.
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SDO_NUM", sdoNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        detailRecordSet);
            }

            //Getting BXI lines information
            if (bxiRecordSet != null) {
                stmt.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("SDO"), bxiSelectSql, "C") //Product Class Resultset Extended
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SDO_NUM", sdoNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        bxiRecordSet);
            }

            // A missing header produces a not-found message and a false result, but no exception,
            // so nothing is rolled back here. Transitions that end by returning get's result pass
            // that false on to their own caller.
            if (!nextOK) {
                errorHolder.value = MessageFormat
                        .format(DataModel.getDefault().getSentence(
                                "MSG_DOC_DOES_NOT_EXIST"), DataModel
                                .getDefault().getCaption("SDO"), sdoNum);
            }
            stmt.close();
            return nextOK;
        } catch (Exception ex) {
            // Unlike the other methods, get reports failure by throwing RemoteException with the
            // formatted text, not through errorHolder. When a transition reloads through get, that
            // exception lands in the transition's catch block and rolls the transition back.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists headers of the current session owner only. Without the view-all right, the list is
     * limited to documents whose delivering warehouse is one the user holds. With a starting date
     * set, it is also limited to documents dated on or after that date.
     */
    public boolean list(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // The caller must already have put a RecordSet into objectHolder.value. list fills it
            // but does not create one, unlike get and getStructure.
            RecordSet recordSet = (RecordSet) objectHolder.value;

            // Maps each result column name to the qualified expression in headerSelectSql. It is
            // passed to composeSql together with objKey. The aliases must match the joins in
            // headerSelectSql, for example E.UNIT_NUM for the delivering warehouse number and
            // I.UNIT_NUM for the receiving one. A renamed alias in the SQL needs the same change
            // here.
            HashMap columnMap = new HashMap();
            columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("UNIT_CODE", "B.UNIT_CODE");
            columnMap.put("UNIT_NAME", "B.UNIT_NAME");
            columnMap.put("SDO_NUM", "A.SDO_NUM");
            columnMap.put("DOC_DATE", "A.DOC_DATE");
            columnMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            columnMap.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
            columnMap.put("DELIV_WAREH_NAME", "C.UNIT_NAME"); //Audit Column
            columnMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
            columnMap.put("RCV_UNIT_CODE", "F.UNIT_CODE");
            columnMap.put("RCV_UNIT_NAME", "F.UNIT_NAME");
            columnMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            columnMap.put("RCV_WAREH_NUM", "I.UNIT_NUM");
            columnMap.put("RCV_WAREH_NAME", "G.UNIT_NAME"); //Audit Column
            columnMap.put("MULTI_IMPL", "A.MULTI_IMPL");
            columnMap.put("TASKS_IN_DELIV", "A.TASKS_IN_DELIV");
            columnMap.put("DELIV_MODE", "A.DELIV_MODE");
            columnMap.put("DELIV_RSN", "A.DELIV_RSN");
            //Relevant Document Information
            columnMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
            columnMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
            columnMap.put("REL_DOC_UNIT_CODE", "J.UNIT_CODE");
            columnMap.put("REL_DOC_UNIT_NAME", "J.UNIT_NAME");
            columnMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
            columnMap.put("BXI_ENABLED", "A.BXI_ENABLED");
            columnMap.put("TTL_QTY", "A.TTL_QTY");
            columnMap.put("TTL_BOX", "A.TTL_BOX");
            columnMap.put("TTL_VAL", "A.TTL_VAL");
            columnMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
            columnMap.put("TTL_DELIV_BOX", "A.TTL_DELIV_BOX");
            columnMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
            columnMap.put("OPR_ID", "A.OPR_ID");
            columnMap.put("OPR_NUM", "K.PRSNL_NUM");
            columnMap.put("OPR_NAME", "M.FULL_NAME");
            columnMap.put("OP_TIME", "A.OP_TIME");
            columnMap.put("CHKR_ID", "A.CHKR_ID");
            columnMap.put("CHKR_NUM", "N.PRSNL_NUM");
            columnMap.put("CHKR_NAME", "O.FULL_NAME");
            columnMap.put("CHK_TIME", "A.CHK_TIME");
            columnMap.put("EFFECTIVE", "A.EFFECTIVE");
            columnMap.put("PROGRESS", "A.PROGRESS");
            columnMap.put("SUSPENDED", "A.SUSPENDED");
            columnMap.put("CANCELLED", "A.CANCELLED");
            columnMap.put("REMARKS", "A.REMARKS");

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The WHERE text starts with the owner condition. The :UNIT_ID placeholder is bound
            // from the session OWNER_ID only after composeSql has built the statement.
            StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            BigDecimal currentCompanyId = (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID");

            //Handle the 'SPECIAL_DELIVERY_ORDER_VIEW' permission
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            VariantHolder isAllHolder = new VariantHolder();
            VariantHolder codesOrIdsHolder = new VariantHolder();
            // examine reports either full access in isAllHolder or, otherwise, the warehouse ids
            // the user holds in codesOrIdsHolder. A false return stops the listing with the
            // service's message.
            if (!sysUserPaHome.examine(null, "SPECIAL_DELIVERY_ORDER_VIEW",
                    isAllHolder, codesOrIdsHolder, errorHolder)) {
                throw new Exception(errorHolder.value);
            } else {
                // The ids are written into the SQL as literals. For example, ids 3 and 7 give
                // (A.DELIV_WAREH_ID IN (3,7)). A document without a delivering warehouse never
                // matches IN, so users without the view-all right do not see such documents.
                if (!(Boolean) isAllHolder.value) {
                    BigDecimal[] ownedUnit = (BigDecimal[]) codesOrIdsHolder.value;

                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("(A.DELIV_WAREH_ID IN (");
                    for (int i = 0; i < ownedUnit.length; i++) {
                        if (i > 0) {
                            where.append(",");
                        }
                        where.append(ownedUnit[i]);
                    }
                    where.append("))");
                }
            }

            //Add start date condition
            VariantHolder startDateHolder = new VariantHolder();
            // The starting date is formatted as eight digits, year, month and day, and embedded as
            // a literal through the $STRTODATE$ macro. Documents dated before it are excluded. A
            // null value from getStartingDate adds no date condition at all.
            if (!sysUserPaHome.getStartingDate(null, startDateHolder,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            } else {
                if (startDateHolder.value != null) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("(A.DOC_DATE >= $STRTODATE$('"
                            + new SimpleDateFormat("yyyyMMdd")
                            .format((Date) startDateHolder.value) + "'))");
                }
            }

            // composeSql receives the base select, the WHERE text, SDO_NUM as the last named
            // column and objKey together with columnMap. The owner id is bound after this call,
            // because this call is what sets up the statement text.
            ProvideHelper.composeSql(stmt, headerSelectSql,
                    where.toString(), "", "", "SDO_NUM", objKey, columnMap);
            stmt.setBigDecimal("UNIT_ID", currentCompanyId);
            ResultSet rs = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, recordSet);
            stmt.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

    /**
     * Inserts a new document from three delta sets. The header must hold exactly one inserted
     * record (state 1). The new key is {session OWNER_ID, number}, where the number comes from
     * objKey if given and otherwise from the SDO_NUM sequence of the owner. Totals are preset to 0
     * and replaced by aggregates when lines are saved.
     */
    public boolean add(Object objKey, Object deltaSetArray,
            VariantHolder<Object> objectKeyHolder, VariantHolder<Object> resultDeltaSets,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // The delta array uses the same header, detail, BXI order as the record-set arrays of
            // get. A shorter array throws here, and the error is reported through errorHolder.
            DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) deltaSetArray)[0];
            DeltaRecordSet deltaDetail = ((DeltaRecordSet[]) deltaSetArray)[1];
            DeltaRecordSet deltaBxi = ((DeltaRecordSet[]) deltaSetArray)[2];
            // Any other header shape ends in IllegalArgumentException before anything is written
            // or any number is fetched.
            if (deltaHeader.recordCount() != 1
                    || deltaHeader.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            //Check permission for adding document
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // An order without a delivering warehouse is checked against Global.UNKNOWN_ID, so the
            // permission service always receives an id.
            BigDecimal deliv_warehId = deltaHeader.getNewRecord(0).getField("DELIV_WAREH_ID").isNull()
                    ? Global.UNKNOWN_ID
                    : deltaHeader.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_ADD", deliv_warehId, errorHolder)) {
                throw new Exception(errorHolder.value);
            }
            // A number already in objKey[1] is used as given. A null objKey or a null number slot
            // leads to fetching a number from the owner's SDO_NUM reference sequence instead.
            String sdoNum = null;
            if (objKey != null && ((Object[]) objKey)[1] != null) {
                sdoNum = (String) ((Object[]) objKey)[1];
            } else {
                SysRefNumberHome sysRefNumberHome = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
                sdoNum = ((String) sysRefNumberHome.fetch("SDO_NUM",
                        ownerId, 1));
            }
            // The new key is placed in objectKeyHolder before the saves. If a later step fails,
            // the transaction rolls back but the holder still contains this key, so callers must
            // check the return value before using it.
            objectKeyHolder.value = new Object[]{ownerId, sdoNum};

            //Do preset
            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // A single server time serves both as the DOC_DATE default and as OP_TIME, so a new
            // document dated by the server shows the same instant in both columns.
            Date now = sysInformationHome.now();

            if (deltaHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
                deltaHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            // TASKS_IN_DELIV starts at 0 because no delivery has started, and startDeliver,
            // stopDeliver and deliver count from this value. Client values for these totals are
            // overwritten. TTL_QTY and TTL_VAL stay 0 unless detail rows follow below.
            deltaHeader.getNewRecord(0).getField("TASKS_IN_DELIV").setNumber(BigDecimal.ZERO);
            deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);

            // OPR_NUM and OPR_NAME are display columns from joins in headerSelectSql. They are
            // filled from the session so the returned header shows the operator without a reload.
            deltaHeader.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            deltaHeader.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory
                    .getSession().getContext().getTopic("USER_NUMBER"));
            deltaHeader.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory
                    .getSession().getContext().getTopic("USER_NAME"));
            deltaHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            // Every new document starts not effective and in PG, the only state modify accepts.
            // check is the step that later sets EFFECTIVE to T.
            deltaHeader.getNewRecord(0).getField("EFFECTIVE").setString("F");
            deltaHeader.getNewRecord(0).getField("PROGRESS").setString("PG");

            deltaHeader.getNewRecord(0).getField("SUSPENDED").setString("F");
            deltaHeader.getNewRecord(0).getField("CANCELLED").setString("F");

            // One helper serves the header, detail and BXI saves. Only table, and for BXI the
            // listener, change between steps, while db, option and foreignKeyValues with the new
            // key stay set for all three saves.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            //Resolve the master record.
            helper.table = "SDO";
            helper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", ownerId);
            foreignKeyValues.put("SDO_NUM", sdoNum);
            helper.foreignKeyValues = foreignKeyValues;
            // The header is saved before the lines, so the SDO row with the new key exists when
            // the child rows and the aggregates that name "SDO" are processed.
            helper.save(deltaHeader);

            //Resolve the detail records (if any).
            if (deltaDetail.recordCount() > 0) {
                // Totals are recomputed only when detail rows were sent. With no detail rows,
                // TTL_QTY and TTL_VAL keep the preset 0 even if BXI rows exist.
                helper.table = "SDO_DTL";
                helper.save(deltaDetail);

                //Re-calculate the total quantity and value.
                ResolveHelper.Aggregate[] aggregates = {
                    new ResolveHelper.Aggregate(0,
                    "QTY", "TTL_QTY"),
                    new ResolveHelper.Aggregate(0,
                    "VAL", "TTL_VAL")};
                // The sums are re-read from the stored lines and written back to the header delta.
                // The result set returned to the caller therefore carries the real totals.
                Object[] subTotals = helper.aggregate(aggregates, "SDO");
                // subTotals follows the order of the aggregates array: index 0 is the QTY sum for
                // TTL_QTY and index 1 the VAL sum for TTL_VAL.
                if (deltaHeader.recordCount() == 1) {
                    deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber(((BigDecimal) subTotals[0]));
                    deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber(((BigDecimal) subTotals[1]));
                }
            }

            //Resolve the BXI records (if any).
            if (deltaBxi.recordCount() > 0) {
                helper.table = "SDO_BXI";
                // The listener is set only for the BXI save and cleared at once, so later saves
                // through this helper do not run it.
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(deltaBxi);
                helper.listener = null;

                //Re-calculate the total BOX
                ResolveHelper.Aggregate[] aggregates = {
                    new ResolveHelper.Aggregate(0,
                    "BOX", "TTL_BOX")};
                // Only BOX is summed into TTL_BOX here. Delivered boxes are summed later by
                // deliver into TTL_DELIV_BOX.
                Object[] subTotals = helper.aggregate(aggregates, "SDO");
                if (deltaHeader.recordCount() == 1) {
                    deltaHeader.getNewRecord(0).getField("TTL_BOX").setNumber(((BigDecimal) subTotals[0]));
                }
            }

            // resultDeltaSets may be null in add. When it is given, the preset and totalled deltas
            // are copied into new sets, so the client receives server values such as DOC_DATE, the
            // operator columns and the totals.
            if (resultDeltaSets != null) {
                DeltaRecordSet[] resultDeltaSetArray = new DeltaRecordSet[]{
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet()};
                //Save to result delta record set.
                RecordSetHelper.saveToDeltaRecordSet(deltaHeader, resultDeltaSetArray[0]);
                RecordSetHelper.saveToDeltaRecordSet(deltaDetail, resultDeltaSetArray[1]);
                RecordSetHelper.saveToDeltaRecordSet(deltaBxi, resultDeltaSetArray[2]);
                resultDeltaSets.value = resultDeltaSetArray;
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            // The rollback undoes every write of this call, so a failed line save also removes the
            // header that was already saved.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Saves changes to an existing document. The header must hold exactly one modified record
     * (state 2). A differing objectHolder key means the key itself changed, and the change is
     * cascaded to SDO_DTL and SDO_BXI before anything else. The resulting unit must be the session
     * owner, and the document must still be PG and unsuspended.
     */
    public boolean modify(Object objKey, Object deltaSetArray,
            VariantHolder<Object> objectKeyHolder, VariantHolder<Object> resultDeltaSets,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) deltaSetArray)[0];
            DeltaRecordSet deltaDetail = ((DeltaRecordSet[]) deltaSetArray)[1];
            DeltaRecordSet deltaBxi = ((DeltaRecordSet[]) deltaSetArray)[2];
            if (deltaHeader.recordCount() != 1
                    || deltaHeader.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            //Check permission for modifying document
            BigDecimal deliv_warehId = deltaHeader.getNewRecord(0).getField("DELIV_WAREH_ID").isNull()
                    ? null : deltaHeader.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
            // Unlike add, a missing warehouse is passed to validate as null, not as
            // Global.UNKNOWN_ID. The warehouse checked is the new value from the delta, not the
            // stored one.
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_MODIFY", deliv_warehId, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            // With no key in the holder, objKey becomes the document key. Otherwise both keys are
            // compared, and the holder's key is the one used for all later checks and saves.
            if (objectKeyHolder.value == null) {
                objectKeyHolder.value = objKey;
            } else {
                // The unit is compared with compareTo, so 5 and 5.00 count as the same. The owner
                // check below uses equals, where BigDecimal treats those two as different.
                BigDecimal oldUnitId = (BigDecimal) ((Object[]) objectKeyHolder.value)[0];
                String oldSdoNum = (String) ((Object[]) objectKeyHolder.value)[1];

                // A key change rewrites the child tables in the same step, so detail and BXI rows
                // keep pointing at their header.
                if (((BigDecimal) ((Object[]) objKey)[0]).compareTo(oldUnitId) != 0
                        || !((String) ((Object[]) objKey)[1])
                        .equals(oldSdoNum)) {
                    helper.table = "SDO";
                    helper.childTables = new String[]{"SDO_DTL", "SDO_BXI"};
                    helper.changeKey(objKey, objectKeyHolder.value);
                    // childTables is cleared right after changeKey, so the plain saves below are
                    // not given the child list.
                    helper.childTables = null;
                }
            }
            BigDecimal unitId = (BigDecimal) ((Object[]) objectKeyHolder.value)[0];
            String sdoNum = (String) ((Object[]) objectKeyHolder.value)[1];

            BigDecimal currentOwnerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // Runs after a possible key change, so the new key is the one that must belong to the
            // caller's unit.
            if (!currentOwnerId.equals(unitId)) {
                throw new IllegalArgumentException();
            }

            //Ensuring modifiable
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // A no-op UPDATE used as a guarded check. It matches only a PG, unsuspended document
            // and locks that row for the rest of the transaction. Anything other than exactly one
            // row means the document cannot be modified.
            stmt.prepare("UPDATE SDO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            // Exactly one row is required. The guard runs after a possible key change, so it
            // checks the document under its resulting key, and a failure here also rolls that key
            // change back.
            if (stmt.executeUpdate() != 1) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            //Do preset
            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            // DOC_DATE is defaulted only when the client cleared it. The operator columns and
            // OP_TIME are always replaced, so they name whoever saved last.
            if (deltaHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
                deltaHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            deltaHeader.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            deltaHeader.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory
                    .getSession().getContext().getTopic("USER_NUMBER"));
            deltaHeader.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory
                    .getSession().getContext().getTopic("USER_NAME"));
            deltaHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            //Resolve the master record.
            helper.table = "SDO";
            // The key set here is the resulting key, so rows added in this call are saved under
            // the same key as the header.
            helper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("SDO_NUM", sdoNum);
            helper.foreignKeyValues = foreignKeyValues;
            helper.save(deltaHeader);

            //Resolve the detail records (if any).
            if (deltaDetail.recordCount() > 0) {
                // If only the header changes, totals are not recalculated, and the TTL_QTY and
                // TTL_VAL that the header delta carries are what get saved.
                helper.table = "SDO_DTL";
                helper.save(deltaDetail);

                //Re-calculate the total quantity and value.
                ResolveHelper.Aggregate[] aggregates = {
                    new ResolveHelper.Aggregate(0,
                    "QTY", "TTL_QTY"),
                    new ResolveHelper.Aggregate(0,
                    "VAL", "TTL_VAL")};
                Object[] subTotals = helper.aggregate(aggregates, "SDO");
                if (deltaHeader.recordCount() == 1) {
                    deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber(((BigDecimal) subTotals[0]));
                    deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber(((BigDecimal) subTotals[1]));
                }
            }

            //Resolve the BXI records (if any).
            if (deltaBxi.recordCount() > 0) {
                helper.table = "SDO_BXI";
                helper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(deltaBxi);
                helper.listener = null;

                //Re-calculate the total BOX
                ResolveHelper.Aggregate[] aggregates = {
                    new ResolveHelper.Aggregate(0,
                    "BOX", "TTL_BOX")};
                Object[] subTotals = helper.aggregate(aggregates, "SDO");
                if (deltaHeader.recordCount() == 1) {
                    deltaHeader.getNewRecord(0).getField("TTL_BOX").setNumber(((BigDecimal) subTotals[0]));
                }
            }

            // Unlike add, resultDeltaSets is required here. A null holder throws
            // NullPointerException after the saves, and the catch block rolls the whole
            // modification back.
            DeltaRecordSet[] resultDeltaSetArray = new DeltaRecordSet[]{
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
            //Save to result delta record set.
            RecordSetHelper.saveToDeltaRecordSet(deltaHeader, resultDeltaSetArray[0]);
            RecordSetHelper.saveToDeltaRecordSet(deltaDetail, resultDeltaSetArray[1]);
            RecordSetHelper.saveToDeltaRecordSet(deltaBxi, resultDeltaSetArray[2]);
            resultDeltaSets.value = resultDeltaSetArray;
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes a PG or CN document with its detail and BXI rows, but only inside the caller's own
     * unit, and writes an audit record afterwards.
     */
    public boolean remove(Object objKey, VariantHolder<String> errorHolder)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            BigDecimal currentOwnerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // The owner check comes before any database access, so deleting another unit's
            // document fails without touching its row.
            if (!currentOwnerId.equals(unitId)) {
                throw new IllegalArgumentException();
            }

            //Ensuring deletable
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Same no-op guard as in modify, but a document may be deleted while in PG or in CN.
            stmt.prepare("UPDATE SDO SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() != 1) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            //Check permission for deleting document
            stmt.prepare("SELECT DELIV_WAREH_ID FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            // The warehouse is read only after the guard has matched the row. A document without a
            // warehouse is checked against Global.UNKNOWN_ID, as in add.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            // The guarded update has just matched this row, so the row exists here.
            rs.next();
            BigDecimal deliv_warehId = Global.UNKNOWN_ID;
            if (rs.getBigDecimal("DELIV_WAREH_ID") != null) {
                deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            }
            stmt.close();

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_DELETE", deliv_warehId, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // No pending stock or delivery task is released here, because PG and CN documents have
            // none. check is the first step that registers them.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            //Remove
            helper.table = "SDO";
            helper.childTables = new String[]{"SDO_DTL", "SDO_BXI"};
            helper.removeByKey(objKey);
            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            // The audit names the session owner code and the document number. It runs after
            // removal, so a failed removal leaves no audit entry.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_DELETE", substitution);
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves PG to CN. The permission check and the BXI-against-detail check run after the update,
     * and any failure rolls the state change back. Receivers are informed by broadcast, and the
     * document is reloaded into objectHolder when one is given.
     */
    public boolean confirm(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            // Zero rows means the document is missing, not in PG, or suspended. The update comes
            // first, so every later failure in this method rolls PROGRESS back to PG through the
            // catch block.
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            // The header is reread because the guarded UPDATE returns only a count. The warehouse,
            // receiver and BXI flag needed below must be fetched separately, and rs.next() is not
            // tested because the update has just matched the row.
            stmt.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID, BXI_ENABLED FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal rcv_unitId = rs.getBigDecimal("RCV_UNIT_ID");
            // Here the fallback id replaces deliv_warehId itself, which confirm uses only for the
            // permission check.
            if (deliv_warehId == null) {
                deliv_warehId = Global.UNKNOWN_ID;
            }
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_CONFIRM", deliv_warehId, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // When box input is enabled, box counts must match the detail quantities, checked as
            // BOX against QTY, before the document may be confirmed.
            if (bxi_enabled) {
                // Key columns and values are passed as parallel arrays, and BOX is compared with
                // QTY. The checker's return value is not used, so a mismatch must be signalled by
                // an exception to stop the confirm.
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                        "SDO_BXI", "SDO_DTL",
                        new String[]{"UNIT_ID", "SDO_NUM"},
                        new Object[]{unitId, sdoNum},
                        new String[]{"BOX"}, new String[]{"QTY"});
            }

            // Extension hooks registered under this name run inside the same transaction, so a
            // failing hook undoes the confirm.
            WedgeManager.run(
                    SpecialDeliveryOrderWaiter.class.getName() + ".confirm",
                    objKey);

            SysMessageHome sendMessageHome = WaiterFactory
                    .getWaiter(SysMessageHome.class);
            // The broadcast passes the document unit, the receiving unit (which may be null), the
            // number as message argument, and a key string such as UNIT_ID=12;SDO_NUM=A001 that
            // identifies the document.
            sendMessageHome.broadcast("SPECIAL_DELIVERY_ORDER_CONFIRMED",
                    unitId,
                    rcv_unitId,
                    new Object[]{sdoNum},
                    "UNIT_ID=" + unitId + ";SDO_NUM=" + sdoNum);
            // The reload is obtained through WaiterFactory, and get's boolean becomes confirm's
            // result. A RemoteException from get is caught below and rolls the confirm back.
            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(
                            objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves CN back to PG so that the document becomes editable again.
     */
    public boolean redo(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("NEW_PROGRESS", "PG");
            // Moving CN back to PG needs only the state change, because confirm books no stock and
            // registers no task.
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            //Check permission for redoing document
            stmt.prepare("SELECT DELIV_WAREH_ID FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");

            // As in confirm, Global.UNKNOWN_ID replaces a missing warehouse only for the
            // permission check. redo does no stock booking that would need a real id.
            if (deliv_warehId == null) {
                deliv_warehId = Global.UNKNOWN_ID;
            }
            rs.close();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_REDO", deliv_warehId, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // The redo hooks run after the permission check and before the reload. An exception
            // from a hook rolls PROGRESS back to CN.
            WedgeManager.run(
                    SpecialDeliveryOrderWaiter.class.getName() + ".redo", objKey);

            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(
                            objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves CN to CK, sets EFFECTIVE to T and stamps the checker and time. It then holds the
     * document's quantities as pending stock in the delivering warehouse, from BXI boxes or from
     * detail quantities depending on BXI_ENABLED, and registers the delivery task.
     */
    public boolean check(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            //To handle the CHKR and CHK_TIME column
            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // The time comes from SysInformationHome before the update. It is stored as CHK_TIME
            // after conversion to java.sql.Timestamp.
            Date now = sysInformationHome.now();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            // Unlike confirm, this guard also requires CANCELLED = F, so a cancelled CN document
            // cannot become effective or hold stock.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("NEW_EFFECTIVE", "T");
            stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            stmt.setTimestamp("CHK_TIME", new java.sql.Timestamp(now.getTime()));
            // If no row matches, nothing below runs, so no stock is held and no task is registered
            // for a document that did not move to CK.
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            stmt.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID, BXI_ENABLED FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal rcv_unitId = rs.getBigDecimal("RCV_UNIT_ID");
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();

            //Check permission for checking document
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_CHECK",
                    deliv_warehId == null ? Global.UNKNOWN_ID : deliv_warehId,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }


            // After the permission check, a missing warehouse falls back to the document unit for
            // stock bookings. The permission check itself uses UNKNOWN_ID.
            if (deliv_warehId == null) {
                deliv_warehId = unitId;
            }
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String registeredStockTypeCode = null;
            // getValue must return a string, empty when unset, because length() is called on it
            // directly. An empty value skips the lookup and leads to BK. Otherwise the table is
            // searched with the single segment SDO and null as second argument, and a null result
            // also leads to BK.
            String stockTypeHolding = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
            if (stockTypeHolding.length() > 0) {
                PatternedCodeTable dstht = new PatternedCodeTable(
                        stockTypeHolding);
                String[] segments = new String[]{"SDO"};
                registeredStockTypeCode = dstht.get(segments, null);
            }

            // Only CM is honored from the DOC_STOCK_TYPE_HOLDING table. Any other value, a missing
            // entry, or an empty parameter falls back to BK. This is why deregistration always
            // passes "BK;CM".
            if (registeredStockTypeCode != null && registeredStockTypeCode.equals("CM")) {
                registeredStockTypeCode = "CM";
            } else {
                registeredStockTypeCode = "BK";
            }

            // Both possible queries alias the quantity column as QTY, so the stock service finds
            // it under one name, whether it comes from BOX or from a detail QTY.
            RecordSet documentData = new RecordSet();

            if (bxi_enabled) {
                // With box input, stock is held per box row, carrying the product class, colour,
                // edition, EGN_STR, SAT_ID and unit quantity. STK_ADOPTED comes from the product
                // class.
                stmt.prepare("SELECT "
                        //A: SDO_BXI
                        + "A.PROD_CLS_ID, "
                        //B: PROD_CLS
                        + "B.STK_ADOPTED, "
                        + "A.COLOR_ID, "
                        + "A.EDITION, "
                        + "A.EGN_STR, "
                        + "A.SAT_ID, "
                        + "A.UNIT_QTY, "
                        + "A.BOX AS QTY "
                        + "FROM SDO_BXI A "
                        + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SDO_NUM", sdoNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        documentData);
                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);
                // check registers the full BOX of each row with the flag false. deliver passes
                // true with only the quantities just delivered.
                if (!assortedStockHome.registerPending(deliv_warehId,
                        registeredStockTypeCode, "SDO", unitId,
                        sdoNum, documentData, false, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                // Without box input, stock is held per detail line by product. PRODUCT is joined
                // only to reach the class and its STK_ADOPTED value.
                stmt.prepare("SELECT "
                        //A: SDO_DTL
                        + "A.PROD_ID, "
                        //C: PROD_CLS
                        + "C.STK_ADOPTED, "
                        + "A.QTY "
                        + "FROM ((SDO_DTL A "
                        + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                        + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM ");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SDO_NUM", sdoNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        documentData);
                StockHome stockHome = WaiterFactory
                        .getWaiter(StockHome.class);
                if (!stockHome.registerPending(deliv_warehId,
                        registeredStockTypeCode, "SDO", unitId,
                        sdoNum, documentData, false, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            //Register the delivery task
            registerDeliveryTask(objKey, null);

            // The task is registered after stock is held and before the broadcast and audit. If
            // any later step throws, the catch block rolls back this transaction, including the
            // stock hold and the CK state.
            SysMessageHome sendMessageHome = WaiterFactory
                    .getWaiter(SysMessageHome.class);
            sendMessageHome.broadcast("SPECIAL_DELIVERY_ORDER_CHECKED",
                    unitId,
                    rcv_unitId,
                    new Object[]{sdoNum},
                    "UNIT_ID=" + unitId + ";SDO_NUM=" + sdoNum);

            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_CHECK", substitution);
            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses check. The document returns to CN, the checker is cleared, pending stock under both
     * BK and CM is released, and the delivery task is removed.
     */
    public boolean uncheck(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Unchecking is refused once any detail line has a non-zero delivered quantity (null
            // counts as 0). This keeps stock and delivery records from being unwound under goods
            // already shipped.
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
                    + "AND NOT EXISTS (SELECT 1 FROM SDO_DTL WHERE SDO.UNIT_ID = SDO_DTL.UNIT_ID AND SDO.SDO_NUM = SDO_DTL.SDO_NUM AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0)");
            // The delivered test sits inside the state-changing UPDATE, so the state and the
            // delivered quantities are checked in one statement with no separate read in between.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            // EFFECTIVE returns to F together with CN, and CHKR_ID and CHK_TIME are set to NULL in
            // the same statement, undoing what check stamped.
            stmt.setString("NEW_EFFECTIVE", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            stmt.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID, BXI_ENABLED FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();

            //Check permission for unchecking document
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_UNCHECK",
                    deliv_warehId == null ? Global.UNKNOWN_ID : deliv_warehId,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // The fallback to the document unit is the same one check used, so stock is released
            // under the same warehouse id it was held under.
            if (deliv_warehId == null) {
                deliv_warehId = unitId;
            }

            // modify accepts only PG documents, so BXI_ENABLED cannot change through this class
            // between check and uncheck. The same stock service that held the stock therefore
            // releases it.
            if (bxi_enabled) {
                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);
                if (!assortedStockHome.deregisterPending(deliv_warehId,
                        "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
                if (!stockHome.deregisterPending(deliv_warehId,
                        "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // The task owner is resolved again from the warehouse owner, with the same fallback
            // that registerDeliveryTask applied at check.
            deregisterDeliveryTask(objKey);

            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_UNCHECK", substitution);
            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Closes an installment document that has no running task. The pending stock and the delivery
     * task are released.
     */
    public boolean close(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // A no-op UPDATE that fails unless the document exists and is not suspended. The real
            // state change follows after the permission check.
            stmt.prepare("UPDATE SDO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("SUSPENDED", "F");
            // Fails if the document is missing or suspended. The state rules are checked by the
            // second update below.
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            // The warehouse is read before the real state change so the permission check can use
            // it. If the second update then fails, only the no-op guard has run and the rollback
            // is cheap.
            stmt.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID, BXI_ENABLED FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();

            //Check permission for closing document
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_CLOSE",
                    deliv_warehId == null ? Global.UNKNOWN_ID : deliv_warehId,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            if (deliv_warehId == null) {
                deliv_warehId = unitId;
            }

            //Update header table
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND MULTI_IMPL = :MULTI_IMPL AND PROGRESS = :PROGRESS AND TASKS_IN_DELIV = 0 AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            // A single-shot document never matches, because it finishes through deliver, which
            // moves it to DD. A cancelled one is excluded as well, since abolish already released
            // its stock and task.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("MULTI_IMPL", "T");
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CL");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                                new Object[]{
                            DataModel.getDefault()
                            .getCaption("SDO"), sdoNum}));
            }

            // Releasing under both types does not depend on the current DOC_STOCK_TYPE_HOLDING
            // value, which may differ from the value in force when check held the stock.
            if (bxi_enabled) {
                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);
                if (!assortedStockHome.deregisterPending(deliv_warehId,
                        "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
                if (!stockHome.deregisterPending(deliv_warehId,
                        "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // After close, no task remains for the document. reuse is the only way in this class
            // to register a task for it again.
            deregisterDeliveryTask(objKey);

            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_CLOSE", substitution);

            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(
                            objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reopens a CL document to CK and records the user and time. It re-holds only the undelivered
     * remainder as pending stock and registers a delivery task again.
     */
    public boolean reuse(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Reopening stamps OPR_ID and OP_TIME with the current user and time. CHKR_ID and
            // CHK_TIME keep the original check stamp.
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS, OPR_ID = :NEW_OPR_ID, OP_TIME = :NEW_OP_TIME WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROGRESS", "CL");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setBigDecimal("NEW_OPR_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            stmt.setTimestamp("NEW_OP_TIME", new Timestamp(now.getTime()));
            // Only CL, unsuspended and not cancelled documents match. In this class, CL is reached
            // only through close, either called directly or through deliver's auto-close.
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                                new Object[]{
                            DataModel.getDefault()
                            .getCaption("SDO"), sdoNum}));
            }

            stmt.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID, BXI_ENABLED FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();

            //Check permission for reusing document
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_REUSE",
                    deliv_warehId == null ? Global.UNKNOWN_ID : deliv_warehId,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            if (deliv_warehId == null) {
                deliv_warehId = unitId;
            }

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String registeredStockTypeCode = null;
            String stockTypeHolding = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
            if (stockTypeHolding.length() > 0) {
                PatternedCodeTable dstht = new PatternedCodeTable(
                        stockTypeHolding);
                String[] segments = new String[]{"SDO"};
                registeredStockTypeCode = dstht.get(
                        segments, null);
            }

            // Same BK/CM rule as in check.
            if (registeredStockTypeCode != null && registeredStockTypeCode.equals("CM")) {
                registeredStockTypeCode = "CM";
            } else {
                registeredStockTypeCode = "BK";
            }
            RecordSet documentData = new RecordSet();

            if (bxi_enabled) {
                // Each box row holds its undelivered remainder, BOX minus DELIV_BOX with null
                // taken as 0. For example, BOX 20 and DELIV_BOX 12 register 8.
                stmt.prepare("SELECT "
                        //A: SDO_BXI
                        + "A.PROD_CLS_ID, "
                        //B: PROD_CLS
                        + "B.STK_ADOPTED, "
                        + "A.COLOR_ID, "
                        + "A.EDITION, "
                        + "A.EGN_STR, "
                        + "A.SAT_ID, "
                        + "A.UNIT_QTY, "
                        + "A.BOX - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) AS QTY "
                        + "FROM SDO_BXI A "
                        + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SDO_NUM", sdoNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        documentData);
                // The statement is closed inside the branch after loading. The task registration
                // that follows opens its own statement.
                stmt.close();

                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);
                if (!assortedStockHome.registerPending(deliv_warehId,
                        registeredStockTypeCode, "SDO", unitId,
                        sdoNum, documentData, false, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            } else {
                // Each detail line holds QTY minus DELIV_QTY, with null taken as 0. A fully
                // delivered line, QTY 50 and DELIV_QTY 50, is still passed, with QTY 0.
                stmt.prepare("SELECT "
                        //A: SDO_DTL
                        + "A.PROD_ID, "
                        //C: PROD_CLS
                        + "C.STK_ADOPTED, "
                        + "A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) AS QTY "
                        + "FROM ((SDO_DTL A "
                        + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                        + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM ");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SDO_NUM", sdoNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                        documentData);
                stmt.close();

                StockHome stockHome = WaiterFactory
                        .getWaiter(StockHome.class);
                if (!stockHome.registerPending(deliv_warehId,
                        registeredStockTypeCode, "SDO", unitId,
                        sdoNum, documentData, false, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // The task is registered with AUTO_EXEC set to F. check passes null and leaves
            // AUTO_EXEC unset.
            registerDeliveryTask(objKey, false);

            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_REUSE", substitution);

            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(
                            objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets SUSPENDED to T and suspends the document's delivery task after checking the suspend
     * right for the delivering warehouse. PROGRESS, stock and TASKS_IN_DELIV stay as they are.
     * While the flag is set, startDeliver, stopDeliver, deliver, reverseDeliver, modify and every
     * progress transition refuse to run, because their guards require SUSPENDED = F. resume clears
     * the flag.
     */
    public boolean suspend(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Any state except DD may be suspended. The delivery tasks are then suspended too, so
            // no new delivery can start from them.
            stmt.prepare("UPDATE SDO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND SUSPENDED = :SUSPENDED AND PROGRESS <> :PROGRESS");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setString("NEW_SUSPENDED", "T");
            stmt.setString("PROGRESS", "DD");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            // The warehouse owner is read to address the task, falling back to the document unit
            // just as registerDeliveryTask does, so the same task is found.
            stmt.prepare("SELECT A.RCV_UNIT_ID, B.OWNER_ID AS DELIV_UNIT_ID, A.DELIV_WAREH_ID FROM SDO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)"
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_unitId = rs.getBigDecimal("DELIV_UNIT_ID");
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            rs.close();
            stmt.close();

            if (deliv_unitId == null) {
                deliv_unitId = unitId;
            }

            //Check permission for suspending document
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_SUSPEND",
                    deliv_warehId == null ? Global.UNKNOWN_ID : deliv_warehId,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            //Suspending associated tasks
            GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            // Suspension is also allowed in PG and CN, where no task has been registered, so the
            // task service is called in those states too. A false answer from it would undo the
            // suspension.
            if (!goodsDeliveryTaskHome.suspend(deliv_unitId, "SDO",
                    unitId, sdoNum, null, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_SUSPEND", substitution);

            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(
                            objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Clears SUSPENDED and resumes the tasks that suspend stopped. Any PROGRESS is accepted.
     */
    public boolean resume(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // There is no PROGRESS condition, so a document suspended in any state can be resumed.
            // Only SUSPENDED = T is required besides the key.
            stmt.prepare("UPDATE SDO SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("SUSPENDED", "T");
            stmt.setString("NEW_SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            stmt.prepare("SELECT A.RCV_UNIT_ID, B.OWNER_ID AS DELIV_UNIT_ID, A.DELIV_WAREH_ID FROM SDO A LEFT OUTER JOIN WAREH B ON (A.DELIV_WAREH_ID = B.WAREH_ID)"
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_unitId = rs.getBigDecimal("DELIV_UNIT_ID");
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            rs.close();
            stmt.close();

            if (deliv_unitId == null) {
                deliv_unitId = unitId;
            }

            //Check permission for resuming document
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_RESUME",
                    deliv_warehId == null ? Global.UNKNOWN_ID : deliv_warehId,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            //Resuming associated tasks
            GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
                    .getWaiter(GoodsDeliveryTaskHome.class);
            // The owner is resolved the same way as in suspend, so the task stopped there is the
            // one resumed.
            if (!goodsDeliveryTaskHome.resume(deliv_unitId, "SDO",
                    unitId, sdoNum, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_RESUME", substitution);

            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(
                            objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Cancels a document that has not delivered anything yet.
     */
    public boolean abolish(Object objKey, VariantHolder<Object> objectHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            //Only abolish documents that have not been delivered yet
            stmt.prepare("UPDATE SDO SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED "
                    + "AND CANCELLED = :CANCELLED AND NOT EXISTS(SELECT 1 FROM SDO_DTL WHERE SDO.UNIT_ID = SDO_DTL.UNIT_ID AND SDO.SDO_NUM = SDO_DTL.SDO_NUM AND $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY) <> 0)");
            // PROGRESS is left unchanged. CANCELLED = T and EFFECTIVE = F mark the document
            // instead, and the guards of check, uncheck, close, reuse and startDeliver then reject
            // it because they require CANCELLED = F.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_CANCELLED", "T");
            stmt.setString("NEW_EFFECTIVE", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            stmt.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID, BXI_ENABLED, PROGRESS FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            String progress = rs.getString("PROGRESS");
            rs.close();

            //Check permission for abolishing document
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "SPECIAL_DELIVERY_ORDER_ABOLISH",
                    deliv_warehId == null ? Global.UNKNOWN_ID : deliv_warehId,
                    errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // The fallback matches check and reuse, so stock is released under the warehouse id it
            // was held under.
            if (deliv_warehId == null) {
                deliv_warehId = unitId;
            }

            // Only a document that was in CK had pending stock and a delivery task registered (by
            // check or reuse), so only then are they released. PROGRESS was read after the cancel
            // update, which leaves PROGRESS unchanged.
            if (progress.equals("CK")) {
                if (bxi_enabled) {
                    AssortedStockHome assortedStockHome = WaiterFactory
                            .getWaiter(AssortedStockHome.class);
                    if (!assortedStockHome.deregisterPending(deliv_warehId,
                            "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else {
                    StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
                    if (!stockHome.deregisterPending(deliv_warehId,
                            "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }

                deregisterDeliveryTask(objKey);
            }

            //Audit
            Object[] substitution = {WaiterFactory.getSession().getContext()
                .getTopic("OWNER_CODE"), sdoNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "SPECIAL_DELIVERY_ORDER_ABOLISH", substitution);

            // The abolish hooks run last, after the audit, so they see the document already
            // cancelled and any stock and task already released.
            WedgeManager.run(
                    SpecialDeliveryOrderWaiter.class.getName() + ".abolish",
                    objKey);
            return objectHolder == null ? true
                    : WaiterFactory
                    .getWaiter(SpecialDeliveryOrderHome.class).get(
                            objKey, objectHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Called when a delivery task starts. It is counted in TASKS_IN_DELIV. A single-shot document
     * gives up its task because only one delivery may run.
     */
    public boolean startDeliver(Object objKey, VariantHolder<String> errorHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The suspension guard is kept separate so that a suspended document gets the
            // start-deliver message before MULTI_IMPL is read.
            stmt.prepare("UPDATE SDO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            //Fetch the MULTI_IMPL field value from database
            stmt.prepare("SELECT MULTI_IMPL FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
            rs.close();

            // An installment document stays in CK so that further deliveries can start, and only
            // its running-task counter grows. A single-shot document moves to DG. The CK source
            // state is required either way.
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV + 1 "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            // For example, a single-shot document in CK with TASKS_IN_DELIV 0 becomes DG with 1.
            // An installment document in CK with 2 running tasks stays in CK with 3.
            if (!multiImpl) {
                stmt.setString("NEW_PROGRESS", "DG");
            } else {
                stmt.setString("NEW_PROGRESS", "CK");
            }
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            // A single-shot document already in DG no longer matches PROGRESS = CK, so a second
            // start is refused. A cancelled document is refused here as well.
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_DELIVER"), new Object[]{
                            DataModel.getDefault().getCaption("SDO"), sdoNum}));
            }

            //If this is not a INSTALLMENT method, then we should deregister its delivery task
            if (!multiImpl) {
                // stopDeliver registers the task again if this delivery is abandoned, and deliver
                // moves the document to DD, where no task is needed.
                deregisterDeliveryTask(objKey);
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Undoes startDeliver when a task stops without delivering. A single-shot document gets its
     * task back.
     */
    public boolean stopDeliver(Object objKey, VariantHolder<String> errorHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE SDO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            //Fetch the MULTI_IMPL field value from database
            stmt.prepare("SELECT MULTI_IMPL FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
            rs.close();

            // Matches either a single-shot document in DG, or an installment document (MULTI_IMPL
            // = T) still in CK with at least one running task. The TASKS_IN_DELIV > 0 guard stops
            // the counter from going negative. NEW_PROGRESS is CK for both kinds, which undoes
            // startDeliver.
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV - 1 "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND (PROGRESS = :PROGRESS1 OR (MULTI_IMPL = :MULTI_IMPL AND PROGRESS = :PROGRESS2 AND TASKS_IN_DELIV > 0)) AND SUSPENDED = :SUSPENDED");
            // For example, a single-shot document in DG with TASKS_IN_DELIV 1 returns to CK with
            // 0. An installment document in CK with 0 tasks does not match, so the stop is
            // refused.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("PROGRESS1", "DG");
            stmt.setString("MULTI_IMPL", "T");
            stmt.setString("PROGRESS2", "CK");
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            //If this is not a INSTALLMENT method, then we should register its delivery task
            if (!multiImpl) {
                // The task is registered again with the remaining quantity. An installment
                // document kept its task at start, so nothing is added for it.
                registerDeliveryTask(objKey, false);
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Records one delivery. deliveryDataArray holds [detail rows with QTY/VAL, BXI rows with QTY].
     * It updates delivered totals and pending stock, rejects over-delivery, and may close an
     * installment document that is complete.
     */
    public boolean deliver(Object objKey, Object deliveryDataArray,
            VariantHolder<String> errorHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The suspension guard runs first, and it also locks the header row while the
            // delivered quantities are written.
            stmt.prepare("UPDATE SDO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"), new Object[]{
                            DataModel.getDefault().getCaption("SDO"), sdoNum}));
            }

            //Fetch the document attributes
            stmt.prepare("SELECT DELIV_WAREH_ID, RCV_UNIT_ID, BXI_ENABLED, MULTI_IMPL FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            // deliver makes no permission check, so the fallback to the document unit is applied
            // at once. The Global.UNKNOWN_ID form used by the other transitions is not needed
            // here.
            rs.next();
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            if (deliv_warehId == null) {
                deliv_warehId = unitId;
            }
            BigDecimal rcv_unitId = rs.getBigDecimal("RCV_UNIT_ID");
            boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();

            // Same source-state rule as stopDeliver. An installment document stays in CK after
            // each delivery, while a single-shot document moves to DD. Either way one running task
            // is taken off TASKS_IN_DELIV.
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV - 1 "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND (PROGRESS = :PROGRESS1 OR (MULTI_IMPL = :MULTI_IMPL AND PROGRESS = :PROGRESS2 AND TASKS_IN_DELIV > 0)) AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            // For example, a single-shot document in DG with 1 task ends in DD with 0. An
            // installment document in CK with 2 tasks stays in CK with 1.
            if (multiImpl) {
                stmt.setString("NEW_PROGRESS", "CK");
            } else {
                stmt.setString("NEW_PROGRESS", "DD");
            }
            stmt.setString("PROGRESS1", "DG");
            stmt.setString("MULTI_IMPL", "T");
            stmt.setString("PROGRESS2", "CK");
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            // deliveryDataArray must hold at least two record sets. The BXI set is read even when
            // BXI is disabled, but it is only used when BXI is enabled.
            RecordSet detailRecordSet = ((RecordSet[]) deliveryDataArray)[0];
            RecordSet batchRecordSet = ((RecordSet[]) deliveryDataArray)[1];

            ResolveHelper helper = new ResolveHelper();
            HashMap fieldMap = new HashMap();
            helper.db = TxUnit.getConnection();
            helper.table = "SDO_DTL";
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("SDO_NUM", sdoNum);
            helper.foreignKeyValues = foreignKeyValues;
            // helper.map refers to fieldMap itself, so filling and clearing fieldMap changes the
            // mapping the helper uses without assigning the field again.
            helper.map = fieldMap;
            fieldMap.put("DELIV_QTY", "QTY");
            fieldMap.put("DELIV_VAL", "VAL");
            // Writes the quantities delivered in this run into DELIV_QTY and DELIV_VAL by mapping
            // them from the incoming QTY and VAL columns. The totals are then re-aggregated from
            // all detail lines, so the header always reflects the stored sum rather than a running
            // increment.
            helper.fillIn(detailRecordSet, new String[]{"QTY", "VAL"}, null);
            // The map is cleared after each fill, so the DELIV_QTY and DELIV_VAL mapping does not
            // carry over to the aggregate or to the box fill.
            fieldMap.clear();
            //Aggregate(Recalculate) total delivered quantity and value
            //from document details
            ResolveHelper.Aggregate[] aggregates = {
                new ResolveHelper.Aggregate(0,
                "DELIV_QTY",
                "TTL_DELIV_QTY"),
                new ResolveHelper.Aggregate(0,
                "DELIV_VAL",
                "TTL_DELIV_VAL")};
            // The aggregate result is not read back, unlike in add and modify, because this call
            // has no header delta to update.
            helper.aggregate(aggregates, "SDO");

            if (bxi_enabled) {
                helper.table = "SDO_BXI";
                // For box rows, the incoming QTY is written into DELIV_BOX, and TTL_DELIV_BOX is
                // then summed over all box rows of the document.
                fieldMap.put("DELIV_BOX", "QTY");
                helper.fillIn(batchRecordSet, new String[]{"QTY"}, null);
                fieldMap.clear();

                ResolveHelper.Aggregate[] bxiAggregates = {
                    new ResolveHelper.Aggregate(0,
                    "DELIV_BOX", "TTL_DELIV_BOX")};
                helper.aggregate(bxiAggregates, "SDO");
            }

            // The holding type follows the same BK/CM rule as check. Only installment documents
            // use it here, to register the delivered quantities.
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String registeredStockTypeCode = null;
            String stockTypeHolding = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
            if (stockTypeHolding.length() > 0) {
                PatternedCodeTable dstht = new PatternedCodeTable(
                        stockTypeHolding);
                String[] segments = new String[]{"SDO"};
                registeredStockTypeCode = dstht.get(segments, null);
            }

            if (registeredStockTypeCode != null && registeredStockTypeCode.equals("CM")) {
                registeredStockTypeCode = "CM";
            } else {
                registeredStockTypeCode = "BK";
            }

            if (bxi_enabled) {
                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);
                // An installment document registers the just-delivered quantities with the
                // incremental flag set to true. A single-shot document is fully delivered here, so
                // everything it still held as pending is released under both BK and CM.
                if (multiImpl) {
                    String hodingStockType = registeredStockTypeCode;
                    if (!assortedStockHome.registerPending(deliv_warehId,
                            hodingStockType, "SDO", unitId, sdoNum, batchRecordSet, true, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else {
                    if (!assortedStockHome.deregisterPending(deliv_warehId,
                            "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
            } else {
                StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
                if (multiImpl) {
                    String hodingStockType = registeredStockTypeCode;
                    if (!stockHome.registerPending(deliv_warehId,
                            hodingStockType, "SDO", unitId, sdoNum, detailRecordSet, true, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else {
                    if (!stockHome.deregisterPending(deliv_warehId,
                            "BK;CM", "SDO", unitId, sdoNum, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
            }

            //Check delivered quantity against ordered quantity
            stmt.prepare("SELECT C.PROD_CODE FROM ((SDO A "
                    + "INNER JOIN SDO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.SDO_NUM = B.SDO_NUM))"
                    + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))"
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM AND B.DELIV_QTY > B.QTY");
            // The over-delivery test runs after the delivered quantities and stock have been
            // written, so when a line has DELIV_QTY above QTY, the exception rolls all of it back.
            // A line with null DELIV_QTY does not satisfy the > comparison.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            rs = stmt.executeQuery();

            ArrayList errorCodeList = new ArrayList();
            // One product code may appear on several lines, so each code is kept once before
            // listing.
            while (rs.next()) {
                String itemCode = rs.getString("PROD_CODE");
                if (!errorCodeList.contains(itemCode)) {
                    errorCodeList.add(itemCode);
                }
            }
            rs.close();
            if (errorCodeList != null && errorCodeList.size() > 0) {
                // Unlike the other messages in this class, this text comes from resourceBundle
                // rather than DataModel, and the product codes are appended to it.
                StringBuffer errorMsg = new StringBuffer(resourceBundle.getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
                String[] errorCode = (String[]) errorCodeList.toArray(new String[0]);
                // Codes are sorted as strings, so P10 comes before P2 in the message.
                Arrays.sort(errorCode);

                // Lists the sorted codes ten per line, starting each line with a line break. For
                // 12 codes the message is: break, codes 1-10 joined by ", ", break, codes 11-12.
                for (int i = 0; i < errorCode.length; i++) {
                    if (i % 10 == 0) {
                        errorMsg.append(System.getProperty("line.separator"));
                    }

                    if (i % 10 != 0) {
                        errorMsg.append(", ");
                    }

                    errorMsg.append(errorCode[i]);
                }

                // The whole message, including the listed codes, is passed through MessageFormat,
                // so placeholders in the bundle text receive the caption and the document number.
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(errorMsg.toString(), new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            //Close the document when all expected has reached and
            //auto close feature is enabled
            boolean autoClose = BoolStr.getBoolean(sysParameterHome.getValue(
                    "SDO_AUTO_CLOSE_WHEN_EXPECTATION_REACHED"));
            // isClosed tells the task step below that close has already released the task, so no
            // new task is registered for a closed document.
            boolean isClosed = false;
            // Auto-close applies only to installment documents, and only when the parameter is on,
            // no task is still delivering, and no detail line has QTY above its delivered quantity
            // (null delivered counts as 0).
            if (autoClose && multiImpl) {
                // TASKS_IN_DELIV is read after this call's own decrement, so only other running
                // deliveries keep the document open.
                stmt.prepare("SELECT TASKS_IN_DELIV FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("SDO_NUM", sdoNum);
                rs = stmt.executeQuery();
                rs.next();
                BigDecimal taskCount = rs.getBigDecimal("TASKS_IN_DELIV");
                rs.close();

                //When there is no task delivering and no more products to deliver
                //then close the document automatically
                if (taskCount.intValue() == 0) {
                    int detailCount = 0;
                    // This counts lines still short of their quantity. QTY 10 with DELIV_QTY 10 is
                    // complete, while QTY 10 with a null delivered quantity counts as short.
                    stmt.prepare("SELECT COUNT(1) AS CNT FROM SDO_DTL WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND QTY > $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("SDO_NUM", sdoNum);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        detailCount = rs.getInt("CNT");
                    }
                    rs.close();

                    if (detailCount == 0) {
                        // close returns false on failure, and its message is rethrown so that this
                        // delivery is rolled back as well.
                        VariantHolder closeObjectHolder = new VariantHolder();
                        // Only the header slot is filled. get skips null detail and BXI slots, so
                        // the close call reloads the header only.
                        TransientRecordSet[] closeRecordSets = new TransientRecordSet[3];
                        closeRecordSets[0] = new TransientRecordSet();
                        closeObjectHolder.value = closeRecordSets;
                        SpecialDeliveryOrderHome specialDeliveryOrderHome = WaiterFactory.getWaiter(SpecialDeliveryOrderHome.class);
                        // close applies its own guards and permission check in this transaction. A
                        // user without the close right therefore cannot finish a delivery that
                        // would auto-close the document.
                        if (!specialDeliveryOrderHome.close(objKey, closeObjectHolder, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        } else {
                            isClosed = true;
                        }
                    }
                }
            }

            //If this is a INSTALLMENT method,then we should register its delivery task.
            if (multiImpl && !isClosed) {
                // Each installment delivery registers the task again with AUTO_EXEC F. Its
                // remainder is computed from the header totals as they stand after the aggregation
                // above.
                registerDeliveryTask(objKey, false);
            }

            stmt.close();
            SysMessageHome sendMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
            // The delivered broadcast comes after all checks, so an over-delivery or a failed
            // auto-close sends no message.
            sendMessageHome.broadcast("SPECIAL_DELIVERY_ORDER_DELIVERED",
                    unitId,
                    rcv_unitId,
                    new Object[]{sdoNum},
                    "UNIT_ID=" + unitId + ";SDO_NUM=" + sdoNum);
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Takes back a delivery. It subtracts nothing itself: the caller's QTY/VAL rows are written
     * into DELIV_QTY/DELIV_VAL the same way as in deliver, and the totals are re-aggregated.
     */
    public boolean reverseDeliver(Object objKey, Object deliveryDataArray, VariantHolder<String> errorHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[0];
            String sdoNum = (String) ((Object[]) objKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE SDO SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_IBC_CANNOT_BE_REVERSE_DELIVER"),
                                new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            stmt.prepare("SELECT DELIV_WAREH_ID, BXI_ENABLED, MULTI_IMPL FROM SDO WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            // As in deliver, no permission check is made, and the warehouse falls back to the
            // document unit directly.
            BigDecimal deliv_warehId = rs.getBigDecimal("DELIV_WAREH_ID");
            if (deliv_warehId == null) {
                deliv_warehId = unitId;
            }
            boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL"));
            boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            rs.close();

            // Reverses deliver. A single-shot document goes from DD back to DG. An installment
            // document stays in CK. TASKS_IN_DELIV is increased again to restore the count that
            // deliver lowered.
            stmt.prepare("UPDATE SDO SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV + 1 "
                    + "WHERE UNIT_ID = :UNIT_ID AND SDO_NUM = :SDO_NUM AND (PROGRESS = :PROGRESS1 OR (MULTI_IMPL = :MULTI_IMPL AND PROGRESS = :PROGRESS2)) AND SUSPENDED = :SUSPENDED");
            // For example, a single-shot document in DD with 0 tasks returns to DG with 1. An
            // installment document in CK with 1 task stays in CK with 2. No TASKS_IN_DELIV guard
            // is needed because the counter only grows here.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("SDO_NUM", sdoNum);
            if (multiImpl) {
                stmt.setString("NEW_PROGRESS", "CK");
            } else {
                stmt.setString("NEW_PROGRESS", "DG");
            }
            stmt.setString("PROGRESS1", "DD");
            stmt.setString("MULTI_IMPL", "T");
            stmt.setString("PROGRESS2", "CK");
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new com.jalratro.econnect.util.IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                        new Object[]{
                            DataModel.getDefault().getCaption("SDO"),
                            sdoNum}));
            }

            RecordSet detailRecordSet = ((RecordSet[]) deliveryDataArray)[0];
            RecordSet batchRecordSet = ((RecordSet[]) deliveryDataArray)[1];

            ResolveHelper helper = new ResolveHelper();
            HashMap fieldMap = new HashMap();
            helper.db = TxUnit.getConnection();
            helper.table = "SDO_DTL";
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("SDO_NUM", sdoNum);
            helper.foreignKeyValues = foreignKeyValues;
            helper.map = fieldMap;
            fieldMap.put("DELIV_QTY", "QTY");
            fieldMap.put("DELIV_VAL", "VAL");
            helper.fillIn(detailRecordSet, new String[]{"QTY", "VAL"}, null);
            fieldMap.clear();

            ResolveHelper.Aggregate[] aggregates = {
                new ResolveHelper.Aggregate(0,
                "DELIV_QTY",
                "TTL_DELIV_QTY"),
                new ResolveHelper.Aggregate(0,
                "DELIV_VAL",
                "TTL_DELIV_VAL")};
            helper.aggregate(aggregates, "SDO");

            if (bxi_enabled) {
                helper.table = "SDO_BXI";
                fieldMap.put("DELIV_BOX", "QTY");
                helper.fillIn(batchRecordSet, new String[]{"QTY"}, null);
                fieldMap.clear();

                ResolveHelper.Aggregate[] bxiAggregates = {
                    new ResolveHelper.Aggregate(0,
                    "DELIV_BOX", "TTL_DELIV_BOX")};
                helper.aggregate(bxiAggregates, "SDO");
            }

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String registeredStockTypeCode = null;
            String stockTypeHolding = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
            if (stockTypeHolding.length() > 0) {
                PatternedCodeTable dstht = new PatternedCodeTable(
                        stockTypeHolding);
                String[] segments = new String[]{"SDO"};
                registeredStockTypeCode = dstht.get(
                        segments, null);
            }

            if (registeredStockTypeCode != null && registeredStockTypeCode.equals("CM")) {
                registeredStockTypeCode = "CM";
            } else {
                registeredStockTypeCode = "BK";
            }

            if (bxi_enabled) {
                AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
                // Installment documents register the caller's box quantities with the flag true,
                // the same way deliver does, using the rows exactly as passed in.
                if (multiImpl) {
                    if (!assortedStockHome.registerPending(deliv_warehId, registeredStockTypeCode, "SDO", unitId,
                            sdoNum, batchRecordSet, true, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else {
                    //Whole parts are overwritten, not increased part
                    RecordSet documentData = new RecordSet();
                    // Single-shot deliver released all pending stock. The full BOX of every row is
                    // therefore held again with the flag false, as check does.
                    stmt.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY "
                            + "FROM SDO_BXI A "
                            + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("SDO_NUM", sdoNum);
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                            documentData);
                    if (!assortedStockHome.registerPending(deliv_warehId,
                            registeredStockTypeCode, "SDO", unitId,
                            sdoNum, documentData, false, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
            } else {
                StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
                if (multiImpl) {
                    if (!stockHome.registerPending(deliv_warehId, registeredStockTypeCode, "SDO", unitId, sdoNum,
                            detailRecordSet, true, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                } else {
                    //Whole parts are overwritten, not increased part
                    RecordSet documentData = new RecordSet();
                    // The same applies to detail lines: the full QTY of each line is held again as
                    // at check, not reduced by what is still recorded as delivered.
                    stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY "
                            + "FROM ((SDO_DTL A "
                            + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                            + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.SDO_NUM = :SDO_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("SDO_NUM", sdoNum);
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                            documentData);
                    if (!stockHome.registerPending(deliv_warehId,
                            registeredStockTypeCode, "SDO", unitId,
                            sdoNum, documentData, false, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
            }

            //If this is a INSTALLMENT method,then we should register its delivery task
            if (multiImpl) {
                // Only an installment document gets its task back here. A single-shot document
                // returns to DG, a state in which it holds no task unless stopDeliver restores it.
                registerDeliveryTask(objKey, false);
            }
            stmt.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Counts documents of the unit in objKey[1] for a to-do list. The user command picks PG, CN or
     * any progress. childOwnerIds, if given, limits the count to those receiving units. The
     * serialized filter goes to privateDomainHolder. Errors return false without writing
     * errorHolder.
     */
    public boolean enquireTodo(Object objKey, String userCommand,
            BigDecimal[] childOwnerIds, VariantHolder<Integer> todoCountHolder,
            VariantHolder<String> privateDomainHolder, VariantHolder<String> errorHolder) {
        try {
            // Here the unit comes from objKey[1], not objKey[0] as in the document keys elsewhere
            // in this class, where [1] holds the number.
            BigDecimal unitId = (BigDecimal) ((Object[]) objKey)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ConditionTree conditionTree = new ConditionTree();
            conditionTree.setRoot(new ConditionJointNode("AND"));
            // Commands are matched by suffix, so any command ending in TO_CONFIRM counts PG
            // documents and any ending in TO_CHECK counts CN. Every other command uses the ISN
            // operator with no value set.
            if (userCommand.endsWith("TO_CONFIRM")) {
                ConditionLeafNode prgCriterion = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                prgCriterion.setString("PG");
                conditionTree.addChildLast(conditionTree.getRoot(), prgCriterion);
            } else if (userCommand.endsWith("TO_CHECK")) {
                ConditionLeafNode prgCriterion = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                prgCriterion.setString("CN");
                conditionTree.addChildLast(conditionTree.getRoot(), prgCriterion);
            } else {
                ConditionLeafNode prgCriterion = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
                conditionTree.addChildLast(conditionTree.getRoot(), prgCriterion);
            }

            // Cancelled and suspended documents are never counted, whatever the command.
            ConditionLeafNode cancelledCriterion = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
            cancelledCriterion.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), cancelledCriterion);

            ConditionLeafNode suspendedCriterion = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
            suspendedCriterion.setString("F");
            conditionTree.addChildLast(conditionTree.getRoot(), suspendedCriterion);

            if (childOwnerIds != null && childOwnerIds.length > 0) {
                // The receiving units are combined with OR under their own joint, placed under the
                // AND root. For example, ids 4 and 9 give the progress condition AND CANCELLED = F
                // AND SUSPENDED = F AND (RCV_UNIT_ID = 4 OR RCV_UNIT_ID = 9).
                ConditionJointNode targetCriterionJoint = new ConditionJointNode("OR");
                conditionTree.addChildLast(conditionTree.getRoot(), targetCriterionJoint);
                for (int i = 0; i < childOwnerIds.length; i++) {
                    ConditionLeafNode targetCriterion = new ConditionLeafNode("RCV_UNIT_ID", RecordFieldFormat.NUMBER, "=");
                    targetCriterion.setNumber(childOwnerIds[i]);
                    conditionTree.addChildLast(targetCriterionJoint, targetCriterion);
                }
            }

            HashMap cResultSet = new HashMap();
            cResultSet.put("filter", conditionTree);
            // The filter map lets composeSql add the condition tree to UNIT_ID = :UNIT_ID.
            ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM SDO",
                    "UNIT_ID = :UNIT_ID", "", "", "", cResultSet, null);
            stmt.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                todoCountHolder.value = Integer.valueOf(rs.getInt("CNT"));
            } else {
                todoCountHolder.value = Integer.valueOf(0);
            }
            stmt.close();
            // The tree that produced the count is the one serialised, so the count and the
            // returned filter reflect identical conditions.
            privateDomainHolder.value = new String(conditionTree.marshal());
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
