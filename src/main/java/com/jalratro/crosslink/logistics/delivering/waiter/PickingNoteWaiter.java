/*
 * Manages PKN documents and their child rows (PKN_DTL bulk lines, PKN_BXI assorted lines, PKN_BOX
 * boxes and PKN_UID rows) as they move through the PROGRESS codes PG, CN and EX and the SUSPENDED
 * flag, and keeps warehouse location stock in step with them. Each state change is a guarded
 * UPDATE that matches only a row already in the expected state. Most of them then check a
 * warehouse privilege through SysUserPaHome, and on any failure they format the error into a
 * holder and call TxUnit.setRollback. registerStockLocations and deregisterStockLocations record
 * and withdraw pending location amounts for the allocated quantities, while execute and
 * reverseExecute move the actually picked stock between line locations and the STB location.
 * generateByGdn builds whole notes from an STB/GDN order and saves each one through add and,
 * optionally, confirm. Every call from one public operation to another goes through
 * WaiterFactory.getWaiter(PickingNoteHome.class) rather than straight to this instance.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The only fields are the static SQL texts, so an instance keeps no state between calls. Every
 * method opens its own NamedStatement on TxUnit.getConnection(), so all statements of one call,
 * and of the nested service calls it makes, share the caller's transaction connection.
 */
public class PickingNoteWaiter implements PickingNoteHome {
    /**
     * Header column list matching the one used by getStructure, get and list. It joins PKN to its
     * unit, to picker and operator (each by owner-specific number and by full name), to the STB
     * row whose STB_NUM equals GDN_NUM together with that row's warehouse flags, and to the GDN
     * row. Every join after SYS_UNIT is an outer join, so a note whose picker, operator, STB or
     * GDN is missing is still returned.
     */
    private static final String headerSql =
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PKN_NUM, A.DOC_DATE, " +
        "A.GDN_NUM, A.ALLOC_STK_FORM," +
        "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, A.TTL_ACT_QTY, " +
        "A.TTL_ACT_BOX, A.PICKER_ID, C.PRSNL_NUM AS PICKER_NUM, " +
        "D.FULL_NAME AS PICKER_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, " +
        "F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, " +
        "A.REMARKS , G.LOC_ADOPTED, G.WAREH_ID, H.AST_ADOPTED, " +
        "H.BST_ADOPTED,I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, " +
        "H.UID_ADOPTED, H.PICK_UID_REQD " +
        "FROM ((((((((((PKN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.PICKER_ID = C.PRSNL_ID AND " +
        "A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL D ON " +
        "(A.PICKER_ID = D.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER E ON " +
        "(A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER " +
        "JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN STB G ON " +
        "(A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))LEFT OUTER JOIN " +
        "WAREH H ON (G.WAREH_ID = H.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I " +
        "ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) " +
        "LEFT OUTER JOIN GDN K ON (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM)) ";

    /**
     * Bulk line column list: PKN_DTL joined to its product and product class, which supply
     * quantity digits and spec group. WAREH_LOC is outer-joined, so a line keeps its LOC_ID even
     * when no location row matches it.
     */
    private static final String detailSql =
        "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, " +
        "C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, " +
        "C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, " +
        "A.ACT_QTY, A.REMARKS, D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME " +
        "FROM (((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
        "LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) ";

    /**
     * Assorted line column list from PKN_BXI. When EGN_STR contains '@', the text from just after
     * the first '@' to the end is converted to a number and joined to SYS_UNIT to give
     * BXI_UNIT_CODE and BXI_UNIT_NAME. Without '@' the join compares with NULL, so both columns
     * come back null.
     */
    private static final String boxItemSql =
        "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.UID_ADOPTED, " +
        "B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, " +
        "A.LINE_NUM, A.SAT_ID, E.SAT_NUM, A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, " +
        "G.UNIT_NAME AS BXI_UNIT_NAME, A.ALLOC_BOX, A.ACT_BOX, A.REMARKS, " +
        "D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME " +
        "FROM ((((PKN_BXI A INNER JOIN PROD_CLS B " +
        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
        "LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) " +
        "LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) " +
        " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, " +
        "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";

    /**
     * Box line column list from PKN_BOX, with the BOX master's contents (BXI_ENABLED, class,
     * color, edition, EGN_STR, SAT_ID, TTL_QTY) and the location number. Both joins are outer
     * joins, so a box code missing from BOX still lists, with null content columns.
     */
    private static final String boxSql =
        "SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, A.ACT_BOX, " +
        "B.BXI_ENABLED, B.PROD_CLS_ID, " +
        "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY, A.LOC_ID, " +
        "D.LOC_NUM AS LOC_NUM " +
        "FROM ((PKN_BOX A LEFT OUTER JOIN BOX B ON " +
        "(A.BOX_CODE= B.BOX_CODE))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))";

    /**
     * PKN_UID rows with LOC_ID taken from the PKN_DTL line of the same product in the same note;
     * the outer join gives one output row per matching PKN_DTL line, or a null LOC_ID when there
     * is none.
     */
    private static final String PICKING_NOTE_UID_LOCATION_QUERY =
"SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID " +
"FROM PKN_UID A LEFT OUTER JOIN PKN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND " +
"A.PKN_NUM = B.PKN_NUM AND A.PROD_ID = B.PROD_ID)";

    /**
     * Sets SUSPENDED from F to T for the note keyed by params, then requires the
     * PICKING_NOTE_SUSPEND privilege on the note's warehouse and writes an audit entry. With a
     * non-null resultHolder it returns the reloaded note through get; otherwise it returns true.
     */
    public boolean suspend(Object params, VariantHolder<Object> resultHolder,
                                                 VariantHolder<String> errorHolder) throws
            RemoteException {
        try {
            // params must be an Object[] holding a BigDecimal unit id followed by a String note
            // number. Any other shape raises ClassCastException or ArrayIndexOutOfBoundsException,
            // which the catch below turns into a false result with the message in errorHolder.
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String pknNum = (String) ( (Object[]) params)[1];

            SysUserPaHome userWaiter = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            // The statement runs on the transaction connection, so the status change below and
            // every later step of this call belong to the same transaction as the caller's work.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The WHERE clause carries the whole precondition. The row must be unsuspended, its
            // PROGRESS must differ from EX, and there must be no GDN row for its GDN_NUM whose
            // PROGRESS differs from FI; a note with no GDN row passes that last test. The test and
            // the write happen in one statement rather than in a read followed by a write.
            statement.
                    prepare(
                            "UPDATE PKN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND SUSPENDED = :SUSPENDED AND PROGRESS <> :PROGRESS AND NOT EXISTS (SELECT 1 FROM GDN WHERE PKN.UNIT_ID = GDN.UNIT_ID AND PKN.GDN_NUM = GDN.GDN_NUM AND GDN.PROGRESS <> :GDN_PROGRESS)");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            statement.setString("SUSPENDED", "F");
            statement.setString("NEW_SUSPENDED", "T");
            statement.setString("PROGRESS", "EX");
            statement.setString("GDN_PROGRESS", "FI");

            // Zero updated rows covers both a missing note and a note that fails any condition, so
            // the message cannot tell the two apart. The sentence is formatted with the PKN
            // caption and the note number.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel.getDefault().
                                                                                                        getCaption("PKN"), pknNum));
            }

            // The warehouse is looked up after the UPDATE, through the STB row whose STB_NUM
            // equals the note's GDN_NUM. The first row is read without testing what rs.next()
            // returned, so this step relies on that STB row existing.
            statement.prepare(
                    "SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);

            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            // Checks access privileges
            if (!userWaiter.validate(null, "PICKING_NOTE_SUSPEND", warehId,
                                                             errorHolder)) {
                // validate writes its refusal text into errorHolder. Rethrowing it as a plain
                // Exception sends control to the catch, which formats the same text back into
                // errorHolder and requests a rollback that also covers the SUSPENDED change
                // already written.
                throw new Exception(errorHolder.value);
            }

            // The audit arguments are the session's OWNER_CODE topic and the note number; the
            // audit entry itself is keyed by the unit id from params.
            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pknNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "PICKING_NOTE_SUSPEND", args);

            // A null resultHolder lets callers skip the reload. The reload is dispatched through
            // WaiterFactory rather than by calling get on this instance, and a false result from
            // get becomes this method's result.
            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(
                    PickingNoteHome.class).get(params, resultHolder, errorHolder);
        }
        catch (Exception e) {
            // Every failure, including a privilege refusal, is formatted into errorHolder and
            // followed by TxUnit.setRollback. The caller therefore sees false instead of an
            // exception.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Undoes suspend by setting SUSPENDED from T back to F under the PICKING_NOTE_RESUME
     * privilege, and writes an audit entry. Unlike suspend it sets no PROGRESS or GDN condition,
     * so any suspended note can be resumed.
     */
    public boolean resume(Object params, VariantHolder<Object> resultHolder,
                                                VariantHolder<String> errorHolder) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String pknNum = (String) ( (Object[]) params)[1];

            SysUserPaHome userWaiter = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // Matching on SUSPENDED = T makes a second resume of the same note update zero rows
            // and fail with MSG_DOC_CAN_NOT_BE_RESUMED rather than succeed silently.
            statement.
                    prepare(
                            "UPDATE PKN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            statement.setString("SUSPENDED", "T");
            statement.setString("NEW_SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().
                                                                                                        getCaption("PKN"), pknNum));
            }

            // As in suspend, the warehouse comes from the STB row linked by GDN_NUM, and it is
            // read only after the flag has been changed; a privilege refusal is undone by the
            // rollback in the catch.
            statement.prepare(
                    "SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);

            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            // Checks access privileges
            if (!userWaiter.validate(null, "PICKING_NOTE_RESUME", warehId,
                                                             errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // The audit uses the same argument layout as suspend (owner code and note number)
            // under the PICKING_NOTE_RESUME key.
            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pknNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "PICKING_NOTE_RESUME", args);

            // The reload is optional, exactly as in suspend.
            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(
                    PickingNoteHome.class).get(params, resultHolder, errorHolder);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a note from PROGRESS CN to EX. In a warehouse that uses locations, it also moves the
     * picked (ACT) quantities from each line's location to the LOC_ID held on the STB row. No
     * privilege is checked here; executeByGdn calls this for every note of a GDN.
     */
    public boolean execute(Object params, VariantHolder<Object> resultHolder,
                                                 VariantHolder<String> errorHolder) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String pknNum = (String) ( (Object[]) params)[1];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // Only an unsuspended note in CN matches. A suspended note, a note in another state or
            // a missing note updates nothing and raises MSG_DOC_CAN_NOT_BE_EXECUTED.
            statement.
                    prepare(
                            "UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("NEW_PROGRESS", "EX");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_EXECUTED"), DataModel.getDefault().
                                                                                                        getCaption("PKN"), pknNum));
            }

            // ACT_STK_FORM decides which stock service and which child table supply the movement.
            // DOC_DATE, WAREH_ID, LOC_ADOPTED and the target LOC_ID all come from the STB row, not
            // from the WAREH table.
            statement.
                    prepare(
                            "SELECT A.ACT_STK_FORM, B.DOC_DATE, B.WAREH_ID, B.LOC_ADOPTED, B.LOC_ID FROM PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);

            ResultSet rs = statement.executeQuery();
            rs.next();
            String stkForm = rs.getString("ACT_STK_FORM");
            // LOC_ADOPTED is the STB column here, whereas registerStockLocations and
            // deregisterStockLocations read the WAREH column of the same name.
            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            BigDecimal locId = rs.getBigDecimal("LOC_ID");
            java.sql.Date docDate = rs.getDate("DOC_DATE");

            // One RecordSet receives the rows of whichever movement query runs. Only one branch
            // runs per call, so rows from two queries are never mixed.
            RecordSet recordSet = new RecordSet();

            // Updates stock locations when location adopted
            deregisterStockLocations(params);
            // deregisterStockLocations has just withdrawn the pending amounts that were registered
            // from the allocated quantities. It tests the warehouse's own LOC_ADOPTED flag and
            // returns early when locations are not used, so it can run before this test. The moves
            // below use the actual quantities instead.
            if (locAdopted) {
                // The two boxed forms (ASSORTED_BOXED, BULK_BOXED) move whole boxes from PKN_BOX,
                // ASSORTED moves grouped PKN_BXI rows, and every other form is handled as bulk and
                // moves PKN_DTL quantities.
                if (!stkForm.equals(StockForm.ASSORTED_BOXED) &&
                        !stkForm.equals(StockForm.BULK_BOXED)) {
                    // Assorted branch: the quantity moved is a number of boxes of a given class,
                    // color, edition and EGN_STR, so the AssortedStockHome service handles it.
                    if (stkForm.equals(StockForm.ASSORTED)) {
                        // The STB location id is appended as literal text, so every row carries
                        // FROM_LOC_ID (the line's location) and TO_LOC_ID (the STB location). Rows
                        // are grouped by every identifying column plus location, so several
                        // PKN_BXI lines of the same box type at one place become one move. $IIF$
                        // turns an all-null SUM into 0.
                        statement.
                                prepare(
                                        new StringBuilder("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, ").
                                        append(
                                                "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID AS FROM_LOC_ID, ").
                                        append(locId).append(" AS TO_LOC_ID, ").
                                        append(
                                                "$IIF$(SUM(A.ACT_BOX) IS NULL, 0, SUM(A.ACT_BOX))").
                                        append(
                                                " AS QTY FROM PKN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ").
                                        append(
                                                "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                                        append(
                                                "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID").
                                        toString());
                        statement.setBigDecimal("UNIT_ID", unitId);
                        statement.setString("PKN_NUM", pknNum);
                        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                                                            recordSet);
                        // moveLocation receives the warehouse, the document type PKN, the note
                        // key, the STB DOC_DATE and the rows. A false return carries its reason in
                        // errorHolder and is rethrown, so the PROGRESS change above is rolled back
                        // with it.
                        if (!WaiterFactory.getWaiter(
                                AssortedStockHome.class).moveLocation(warehId,
                                "PKN", unitId, pknNum, docDate, recordSet,
                                                                                                             errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                    }
                    else {
                        // Bulk case: ACT_QTY is summed per product and source location, and
                        // STK_ADOPTED from the product class travels along for the stock service.
                        // Example: two PKN_DTL lines of product P at location L with ACT_QTY 3 and
                        // 2 become one row moving 5 from L to the STB location.
                        statement.
                                prepare(
                                        new StringBuilder("SELECT A.PROD_ID, A.LOC_ID AS FROM_LOC_ID, C.STK_ADOPTED, ").
                                        append(locId).append(" AS TO_LOC_ID, ").
                                        append(
                                                "$IIF$(SUM(A.ACT_QTY) IS NULL, 0, SUM(A.ACT_QTY))").
                                        append(
                                                " AS QTY FROM ((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ").
                                        append(
                                                "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                                        append(
                                                "GROUP BY A.PROD_ID, A.LOC_ID, C.STK_ADOPTED ").
                                        toString());
                        statement.setBigDecimal("UNIT_ID", unitId);
                        statement.setString("PKN_NUM", pknNum);
                        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                                                            recordSet);
                        // StockHome receives the same document and date arguments as the assorted
                        // service, so every movement of this note is recorded under the PKN
                        // document key.
                        if (!WaiterFactory.getWaiter(StockHome.class).
                                moveLocation(warehId, "PKN", unitId,
                                                         pknNum, docDate, recordSet, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                    }
                }
                else {
                    // Boxed case: one row per PKN_BOX line, with no grouping, moving ACT_BOX
                    // boxes. BXI_ENABLED comes from the BOX master through an outer join, so it is
                    // null for a box code missing from BOX.
                    statement.
                            prepare(
                                    new StringBuilder("SELECT A.BOX_CODE, A.LOC_ID AS FROM_LOC_ID, ").
                                    append(locId).append(" AS TO_LOC_ID, B.BXI_ENABLED, ").
                                    append("ACT_BOX AS QTY  ").
                                    append(
                                            "FROM (PKN_BOX  A LEFT OUTER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))").
                                    append(
                                            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM")
                                    .toString());
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("PKN_NUM", pknNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                                                        recordSet);
                    // BoxedStockHome receives the box rows with their BXI_ENABLED value alongside
                    // the quantity.
                    if (!WaiterFactory.getWaiter(BoxedStockHome.class).
                            moveLocation(warehId, "PKN", unitId,
                                                     pknNum, docDate, recordSet, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
            }

            // When locations are not used, the only effect of the call is the PROGRESS change and
            // the deregistration above.
            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(
                    PickingNoteHome.class).get(params, resultHolder, errorHolder);
        }
        catch (Exception e) {
            // The rollback request covers the PROGRESS change, the deregistration and any movement
            // already made by a stock service.
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Undoes execute. PROGRESS goes from EX back to CN, and the same three movement queries run
     * with FROM_LOC_ID and TO_LOC_ID swapped, so stock returns from the STB location to each
     * line's location. The pending amounts are then registered again from the allocated
     * quantities. The steps run in the mirror order of execute, which deregisters before it moves.
     */
    public boolean reverseExecute(Object params,
                                                                VariantHolder<Object> resultHolder,
                                                                VariantHolder<String> errorHolder) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String pknNum = (String) ( (Object[]) params)[1];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // Requires an unsuspended note in EX; a note in any other state fails with
            // MSG_DOC_CAN_NOT_BE_UNEXECUTED.
            statement.
                    prepare(
                            "UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);
            statement.setString("PROGRESS", "EX");
            statement.setString("SUSPENDED", "F");
            statement.setString("NEW_PROGRESS", "CN");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_UNEXECUTED"), DataModel.getDefault().
                                                                                                        getCaption("PKN"), pknNum));
            }

            // The same STB-side values as in execute are read, so the reverse move uses the same
            // warehouse, date and STB location as the forward move did.
            statement.
                    prepare(
                            "SELECT A.ACT_STK_FORM, B.DOC_DATE, B.WAREH_ID, B.LOC_ADOPTED, B.LOC_ID FROM PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PKN_NUM", pknNum);

            ResultSet rs = statement.executeQuery();
            rs.next();
            String stkForm = rs.getString("ACT_STK_FORM");
            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            BigDecimal locId = rs.getBigDecimal("LOC_ID");
            java.sql.Date docDate = rs.getDate("DOC_DATE");

            RecordSet recordSet = new RecordSet();

            // Updates stock locations when location adopted
            if (locAdopted) {
                // The branch selection by ACT_STK_FORM is identical to execute, so each forward
                // movement has a matching reverse query.
                if (!stkForm.equals(StockForm.ASSORTED_BOXED) &&
                        !stkForm.equals(StockForm.BULK_BOXED)) {
                    if (stkForm.equals(StockForm.ASSORTED)) {
                        // Same grouping as in execute, but the line's LOC_ID is now TO_LOC_ID and
                        // the STB location literal is FROM_LOC_ID, so moveLocation carries the
                        // boxes back to where they were picked.
                        statement.
                                prepare(
                                        new StringBuilder("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, ").
                                        append(
                                                "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID AS TO_LOC_ID, ").
                                        append(locId).append(" AS FROM_LOC_ID, ").
                                        append(
                                                "$IIF$(SUM(A.ACT_BOX) IS NULL, 0, SUM(A.ACT_BOX))").
                                        append(
                                                " AS QTY FROM PKN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ").
                                        append(
                                                "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                                        append(
                                                "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID").
                                        toString());
                        statement.setBigDecimal("UNIT_ID", unitId);
                        statement.setString("PKN_NUM", pknNum);
                        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                                                            recordSet);
                        if (!WaiterFactory.getWaiter(
                                AssortedStockHome.class).moveLocation(warehId,
                                "PKN", unitId, pknNum, docDate, recordSet,
                                                                                                             errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                    }
                    else {
                        // Bulk reverse: the summed ACT_QTY per product goes from the STB location
                        // back to each line's location.
                        statement.
                                prepare(
                                        new StringBuilder("SELECT A.PROD_ID, A.LOC_ID AS TO_LOC_ID, C.STK_ADOPTED, ").
                                        append(locId).append(" AS FROM_LOC_ID, ").
                                        append(
                                                "$IIF$(SUM(A.ACT_QTY) IS NULL, 0, SUM(A.ACT_QTY))").
                                        append(
                                                " AS QTY FROM ((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ").
                                        append(
                                                "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM ").
                                        append(
                                                "GROUP BY A.PROD_ID, A.LOC_ID, C.STK_ADOPTED").
                                        toString());
                        statement.setBigDecimal("UNIT_ID", unitId);
                        statement.setString("PKN_NUM", pknNum);
                        RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                                                            recordSet);
                        if (!WaiterFactory.getWaiter(StockHome.class).
                                moveLocation(warehId, "PKN", unitId,
                                                         pknNum, docDate, recordSet, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                    }
                }
                else {
                    // Boxed reverse: each PKN_BOX line's ACT_BOX goes from the STB location back
                    // to the box line's location.
                    statement.
                            prepare(
                                    new StringBuilder("SELECT A.BOX_CODE, A.LOC_ID AS TO_LOC_ID, ").
                                    append(locId).append(" AS FROM_LOC_ID, B.BXI_ENABLED, ").
                                    append("ACT_BOX AS QTY ").
                                    append(
                                            "FROM (PKN_BOX  A LEFT OUTER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))").
                                    append(
                                            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM")
                                    .toString());
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("PKN_NUM", pknNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                                                        recordSet);
                    if (!WaiterFactory.getWaiter(BoxedStockHome.class).
                            moveLocation(warehId, "PKN", unitId,
                                                     pknNum, docDate, recordSet, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }

            }
            // Registration comes after the reverse moves and outside the locAdopted test, because
            // registerStockLocations reads the warehouse flag itself and does nothing when
            // locations are off. It registers from ALLOC_STK_FORM and the allocated quantities,
            // the same way add does when the note is first saved.
            registerStockLocations(params);

            // The optional reload shows the note back in CN.
            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(
                    PickingNoteHome.class).get(params, resultHolder, errorHolder);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 重新设置DeltaRecordSet中的某一个字段
     * @param deltaSet DeltaRecordSet
     * @param fieldName String
     */
    private void resetField(DeltaRecordSet deltaSet, String fieldName) {
        // Walks from the last record down, so removing a record from the new record set does not
        // shift indexes still to be visited. What happens depends on each record's state code: 1
        // forces the field to zero, 2 restores the value from the old record, and 3 drops the
        // record from the new record set when its new value is not zero.
        for (int i = deltaSet.recordCount() - 1; i >= 0; i--) {
            // State 1 is the code add demands of its single new master record. Any value a caller
            // supplied for this field on such a record is replaced by zero.
            if (deltaSet.getState(i) == 1) {
                deltaSet.getNewRecord(i).getField(fieldName).setNumber(BigDecimal.
                    ZERO);
            } else if (deltaSet.getState(i) == 2) {
                // For state 2 the caller's edit of this field is replaced by the stored value. In
                // modify this means an existing line allocated 10 and edited to 12 is saved with
                // 10.
                deltaSet.getNewRecord(i).getField(fieldName).setNumber(deltaSet.
                    getOldRecord(i).getField(fieldName).getNumber());
            } else if (deltaSet.getState(i) == 3) {
                // For state 3 the record leaves the new record set only when its field is
                // non-zero; a record whose field is zero stays.
                if (deltaSet.getNewRecord(i).getField(fieldName).getNumber().
                    compareTo(BigDecimal.ZERO) != 0) {
                    // Trace is switched off around the delete and set back to true after it, so
                    // the removal itself is made with tracing disabled.
                    deltaSet.setTrace(false);
                    deltaSet.getNewRecordSet().delete(i);
                    deltaSet.setTrace(true);
                }
            }
        }
    }

    /**
     * 按拣货单的分配库存形态登记库位待处理数量
     * @param args Object，{单位ID, 拣货单号}
     * @throws Exception
     */
    private void registerStockLocations(Object args) throws Exception {
        // args has the same {unitId, pknNum} shape as the key that add, execute, reverseExecute
        // and remove pass in.
        BigDecimal unitId = (BigDecimal) ( (Object[]) args)[0];
        String pknNum = (String) ( (Object[]) args)[1];
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        // LOC_ADOPTED comes from WAREH, reached through the STB row. Both joins are outer joins,
        // so the PKN row alone is enough to return a row. This is why the note must still exist
        // when the method runs.
        ns.prepare(
            "SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED " +
            "FROM ((PKN A LEFT OUTER JOIN STB B ON " +
            "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
            "LEFT OUTER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PKN_NUM", pknNum);
        ResultSet iRs = ns.executeQuery();
        iRs.next();
        BigDecimal warehId = iRs.getBigDecimal("WAREH_ID");
        // The form used is ALLOC_STK_FORM, not ACT_STK_FORM, and every query below registers
        // allocated amounts (ALLOC_BOX, ALLOC_QTY).
        String allocStkForm = iRs.getString("ALLOC_STK_FORM");
        boolean locAdopted = BoolStr.getBoolean(iRs.getString("LOC_ADOPTED"));
        iRs.close();
        // A warehouse that does not use locations gets no pending registration at all.
        if (!locAdopted) {
            return;
        }
        RecordSet locRs = new RecordSet();
        // outError is a raw VariantHolder; its value is cast to String when a service reports
        // failure.
        VariantHolder outError = new VariantHolder();
        // Both boxed forms register box codes through BoxedStockHome, whatever their BXI_ENABLED
        // value.
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED) ||
            allocStkForm.equals(StockForm.BULK_BOXED)) {
            // One row per PKN_BOX line, with its location and ALLOC_BOX as QTY. There is no
            // grouping, so two lines for the same box code at one location give two rows.
            ns.prepare(
                "SELECT BOX_CODE, LOC_ID, ALLOC_BOX AS QTY " +
                "FROM PKN_BOX WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), locRs);
            BoxedStockHome bsh = WaiterFactory.getWaiter(
                BoxedStockHome.class);
            // registerLocationPending is called with the warehouse, the CM code, the document type
            // PKN, the note key, the rows and false. A false return becomes an exception, which
            // the calling add or reverseExecute turns into a rollback.
            if (!bsh.registerLocationPending(warehId,
                                             "CM", "PKN",
                                             unitId, pknNum, locRs, false,
                                             outError)) {
                throw new Exception( (String) outError.value);
            }
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {
            // Grouped by class, color, edition, EGN_STR and location. SAT_ID and UNIT_QTY are not
            // part of the group key, so MAX picks one value per group. Example: two rows of the
            // same EGN_STR at location L with ALLOC_BOX 2 and 3 register one row with QTY 5.
            ns.prepare(
                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, " +
                "A.COLOR_ID, A.EDITION, A.EGN_STR, MAX(A.SAT_ID) AS SAT_ID, " +
                "MAX(A.UNIT_QTY) AS UNIT_QTY, A.LOC_ID, " +
                "$IIF$(SUM(A.ALLOC_BOX) IS NULL, 0, SUM(A.ALLOC_BOX)) AS QTY " +
                "FROM PKN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = " +
                "B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND " +
                "A.PKN_NUM = :PKN_NUM " +
                "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, " +
                "A.COLOR_ID, A.EDITION, A.EGN_STR, A.LOC_ID");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), locRs);
            AssortedStockHome ash = WaiterFactory.getWaiter(
                AssortedStockHome.class);
            // The assorted service receives the same CM/PKN arguments as the other two, so
            // deregisterStockLocations can later withdraw by document key alone.
            if (!ash.registerLocationPending(warehId,
                                             "CM", "PKN",
                                             unitId, pknNum, locRs, false,
                                             outError)) {
                throw new Exception( (String) outError.value);
            }
        }
        else {
            // Bulk registration: ALLOC_QTY is summed per product and location, with STK_ADOPTED
            // passed along from the product class.
            ns.prepare(
                "SELECT A.PROD_ID, A.LOC_ID, C.STK_ADOPTED, " +
                "$IIF$(SUM(A.ALLOC_QTY) IS NULL, 0, SUM(A.ALLOC_QTY)) AS QTY " +
                "FROM ((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM " +
                "GROUP BY A.PROD_ID, A.LOC_ID, C.STK_ADOPTED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), locRs);
            StockHome sh = WaiterFactory.getWaiter(StockHome.class);
            // Every form other than the three boxed or assorted cases lands here, so an
            // unrecognised form is registered as bulk.
            if (!sh.registerLocationPending(warehId, "CM", "PKN",
                                            unitId, pknNum, locRs, false,
                                            outError)) {
                throw new Exception( (String) outError.value);
            }
        }
    }

    /**
     * 撤销拣货单登记的库位待处理数量
     * @param args Object，{单位ID, 拣货单号}
     * @throws Exception
     */
    private void deregisterStockLocations(Object args) throws Exception {
        // Reads the same header data as registerStockLocations, so it must run while the PKN row
        // still exists; remove calls it before removeByKey for that reason.
        BigDecimal unitId = (BigDecimal) ( (Object[]) args)[0];
        String pknNum = (String) ( (Object[]) args)[1];
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        ns.prepare(
            "SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED " +
            "FROM ((PKN A LEFT OUTER JOIN STB B ON " +
            "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
            "LEFT OUTER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PKN_NUM", pknNum);
        ResultSet iRs = ns.executeQuery();
        iRs.next();
        BigDecimal warehId = iRs.getBigDecimal("WAREH_ID");
        String allocStkForm = iRs.getString("ALLOC_STK_FORM");
        boolean locAdopted = BoolStr.getBoolean(iRs.getString("LOC_ADOPTED"));
        iRs.close();
        // registerStockLocations returns early on this same flag, so a warehouse without locations
        // has nothing to withdraw.
        if (!locAdopted) {
            return;
        }
        VariantHolder outError = new VariantHolder();
        // No rows are passed: each service gets only the warehouse, the CM code, the document type
        // and the note key to find what to withdraw.
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED) ||
            allocStkForm.equals(StockForm.BULK_BOXED)) {
            BoxedStockHome bsh = WaiterFactory.getWaiter(
                BoxedStockHome.class);
            // The form test mirrors registerStockLocations, so the withdrawal goes to the same
            // service that received the registration, as long as ALLOC_STK_FORM has not changed in
            // between.
            if (!bsh.deregisterLocationPending(warehId, "CM", "PKN",
                                               unitId, pknNum, outError)) {
                throw new Exception((String) outError.value);
            }
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {
            AssortedStockHome ash = WaiterFactory.getWaiter(
                AssortedStockHome.class);
            if (!ash.deregisterLocationPending(warehId, "CM", "PKN",
                                               unitId, pknNum, outError)) {
                throw new Exception((String) outError.value);
            }
        }
        else {
            StockHome sh = WaiterFactory.getWaiter(StockHome.class);
            if (!sh.deregisterLocationPending(warehId, "CM", "PKN",
                                              unitId, pknNum, outError)) {
                throw new Exception((String) outError.value);
            }
        }
    }

    /**
     * 重排行号后，将记录集中的记录作为新增记录复制到DeltaRecordSet
     * @param rs RecordSet
     * @param drs DeltaRecordSet
     */
    private void copyRecordsToDelta(RecordSet rs, DeltaRecordSet drs) {
        // Copies every record of rs into drs as a new record, after renumbering LINE_NUM.
        // generateByGdn uses it to turn its working sets into the detail deltas handed to add.
        rs.post();
        // drs is cleared, and then, with tracing off, cleared again with rs's format, so its
        // layout matches the source before the appends. The earlier trace setting is restored at
        // the end.
        drs.clear();
        boolean trace = drs.getTrace();
        drs.setTrace(false);
        drs.clear(rs.getFormat());
        for (int i = 0; i < rs.recordCount(); i++) {
            // LINE_NUM is rewritten in the source set itself, so after the call rs also carries 0,
            // 1, 2 ... in record order, and each clone carries the same number. Example: three
            // bulk lines built with LINE_NUM from Global.UNKNOWN_ID become 0, 1 and 2.
            rs.getRecord(i).getField("LINE_NUM").setNumber(new BigDecimal(i));
            Record rec = (Record)rs.getRecord(i).clone();
            rec.applyUpdates();
            // Each clone is appended under rs's record id with state 1 and no old record, so add
            // treats every copied line as new.
            drs.append(rs.getRecordId(i), 1, rec,
                            null);
        }
        // Restoring the saved trace setting leaves drs tracing the way it did before the copy.
        drs.setTrace(trace);
    }

    /**
     * 按规格配比计算可满足的数量，任一规格数量不足时返回零
     */
    private BigDecimal calcProportionalQty(String specStr, BigDecimal totalQty,
                                           Record[] recs, String qtyFieldName
                                           ) throws
        Exception {
        // EigenStringHome.parse yields rows of [spec id, quantity]. The spec id is matched against
        // each record's SPEC_ID and the quantity is compared with the record's qtyFieldName value.
        BigDecimal[][] specIds = WaiterFactory.getWaiter(
            EigenStringHome.class).parse(specStr);
        // First pass: if any record of a spec listed in specStr holds less than the quantity that
        // spec needs, one box cannot be filled and the score is zero. A spec with no record at all
        // passes this test.
        for (int i = 0; i < specIds.length; i++) {
            for (int j = 0; j < recs.length; j++) {
                if (recs[j].getField("SPEC_ID").getNumber().
                    compareTo(specIds[i][0]) == 0) {
                    if (specIds[i][1].compareTo(recs[j].getField(qtyFieldName).getNumber()) > 0) {
                        return BigDecimal.ZERO;
                    }
                }
            }
        }
        // sum runs over every record, including those whose spec is not in specStr, so such
        // records lower the b shares computed below.
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < recs.length; i++) {
            sum = sum.add(recs[i].getField(qtyFieldName).getNumber());
        }
        // The score adds, for each record with a non-zero quantity and a spec in specStr, that
        // quantity weighted by how closely the record's share of the total matches the spec's
        // share in the box.
        BigDecimal result = BigDecimal.ZERO;
        for (int i = 0; i < recs.length; i++) {
            if (recs[i].getField(qtyFieldName).getNumber().compareTo(BigDecimal.ZERO) != 0) {
                for (int j = 0; j < specIds.length; j++) {
                    if (recs[i].getField("SPEC_ID").getNumber().
                        compareTo(specIds[j][0]) == 0) {
                        // divide throws ArithmeticException when totalQty, the box's UNIT_QTY, is
                        // zero; the exception ends generateByGdn through its catch.
                        BigDecimal a = specIds[j][1].divide(totalQty,
                            4, BigDecimal.ROUND_HALF_UP);
                        BigDecimal b = recs[i].getField(qtyFieldName).
                            getNumber().divide(sum, 4,
                            BigDecimal.ROUND_HALF_UP);
                        // proportion is min(a, b) / max(a, b), so it is 1 when the two shares
                        // match and falls as they diverge; it is computed in double and set back
                        // to 4 places. Example: spec X needs 2 and Y needs 1 with totalQty 3,
                        // records X 6 and Y 1: sum 7; X gives a 0.6667, b 0.8571, proportion
                        // 0.7779, adding 4.6674; Y gives a 0.3333, b 0.1429, proportion 0.4287,
                        // adding 0.4287; the result is 5.0961.
                        BigDecimal proportion = new BigDecimal(Math.min(a.doubleValue(),
                            b.doubleValue()) / Math.max(a.doubleValue(), b.doubleValue())).
                            setScale(4, BigDecimal.ROUND_HALF_UP);
                        BigDecimal actualResult = proportion.multiply(recs[i].getField(qtyFieldName).
                            getNumber());
                        result = result.add(actualResult);
                        // break stops at the first matching spec entry, so a spec id repeated in
                        // specStr weighs each record only once.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when every record's field is below zero; a zero or positive value anywhere
     * gives false, and an empty array gives true. The M-mode loops in generateByGdn keep picking
     * boxes only while this returns false.
     */
    private boolean allNegative(Record[] recs, String field) {
        for (int i = 0; i < recs.length; i++) {
            if (recs[i].getField(field).getNumber().compareTo(BigDecimal.ZERO) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives empty record sets the layout of each PKN shape without loading data. Every query ends
     * in WHERE 1 = 2, so loadFromResultSet receives the columns of the result and no rows.
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
                                                            VariantHolder<String> errorMessage)
            throws RemoteException {
        try {
            // When the caller passes no array, six TransientRecordSets are created and the first
            // five are filled, in the order master, bulk lines, assorted lines, boxes, UIDs. A
            // caller that passes its own shorter array, as generateByGdn does with four sets, gets
            // no UID set.
            if (recordSets.value == null) {

                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()
                };
            }

            RecordSet masterRS = ( (RecordSet[]) recordSets.value)[0];
            RecordSet detailRS = ( (RecordSet[]) recordSets.value)[1];
            RecordSet bxiRS = ( (RecordSet[]) recordSets.value)[2];
            RecordSet boxRS = ( (RecordSet[]) recordSets.value)[3];
            // The length check keeps a four-element array from raising
            // ArrayIndexOutOfBoundsException; indexes 0 to 3 above still require at least four
            // elements.
            RecordSet uidRS =
                    ( (RecordSet[]) recordSets.value).length >= 5 ?
                    ( (RecordSet[]) recordSets.value)[4] : null;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // A null set at any position is skipped, so callers can ask for the layout of only
            // some shapes.
            if (masterRS != null) {
                // Same column list and joins as the header query in get, so the layout matches
                // what get later loads into the same set.
                stmt.prepare(
                        "SELECT" +
                        " A.UNIT_ID," +
                        " B.UNIT_CODE," +
                        " B.UNIT_NAME," +
                        " A.PKN_NUM," +
                        " A.DOC_DATE," +
                        " A.GDN_NUM," +
                        " A.ALLOC_STK_FORM," +
                        "A.ACT_STK_FORM," +
                        " A.TTL_ALLOC_QTY," +
                        " A.TTL_ALLOC_BOX," +
                        " A.TTL_ACT_QTY," +
                        " A.TTL_ACT_BOX," +
                        " A.PICKER_ID," +
                        " C.PRSNL_NUM AS PICKER_NUM," +
                        " D.FULL_NAME AS PICKER_NAME," +
                        " A.OPR_ID," +
                        " E.PRSNL_NUM AS OPR_NUM," +
                        " F.FULL_NAME AS OPR_NAME," +
                        " A.OP_TIME," +
                        " A.PROGRESS," +
                        " A.SUSPENDED," +
                        " A.REMARKS " +
                        ", G.LOC_ADOPTED" +
                        ", G.WAREH_ID" +
                        ", H.AST_ADOPTED" +
                        ", H.BST_ADOPTED" +
                        "," +
                        "I.UNIT_NUM AS WAREH_NUM" +
                        ", J.UNIT_NAME AS WAREH_NAME" +
                        ", H.UID_ADOPTED" +
                        ", H.PICK_UID_REQD" +
                        " FROM " +
                        "((((((((((PKN A" +
                        " INNER JOIN" +
                        " SYS_UNIT B ON" +
                        " (A.UNIT_ID = B.UNIT_ID))" +
                        "LEFT OUTER JOIN" +
                        " SYS_PRSNL_OWNER C ON" +
                        " (A.PICKER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                        "LEFT OUTER JOIN" +
                        " SYS_PRSNL D ON" +
                        " (A.PICKER_ID = D.PRSNL_ID))" +
                        "LEFT OUTER JOIN" +
                        " SYS_PRSNL_OWNER E ON" +
                        " (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))" +
                        " LEFT OUTER JOIN" +
                        " SYS_PRSNL F ON" +
                        " (A.OPR_ID = F.PRSNL_ID))" +
                        " LEFT OUTER JOIN" +
                        " STB G ON" +
                        " (A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))" +
                        "LEFT OUTER JOIN" +
                        " WAREH H ON" +
                        " (G.WAREH_ID = H.WAREH_ID))" +
                        " LEFT OUTER JOIN" +
                        " SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID))" +
                        " LEFT OUTER JOIN" +
                        " SYS_UNIT J ON" +
                        " (G.WAREH_ID = J.UNIT_ID))" +
                        " LEFT OUTER JOIN" +
                        " GDN K ON" +
                        " (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM))" +
                        " " +
                        " WHERE 1 = 2");
                // The same NamedStatement is prepared again for each shape, and it is closed once
                // after the last one.
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), masterRS);
            }

            if (detailRS != null) {
                stmt.prepare(
                        "SELECT" +
                        " A.PROD_ID," +
                        " B.PROD_CODE," +
                        " C.PROD_CLS_ID," +
                        " C.PROD_CLS_CODE," +
                        " C.PROD_NAME," +
                        " C.UID_ADOPTED," +
                        " C.QTY_DIGIT," +
                        " B.COLOR_ID," + " B.EDITION," +
                        " C.SPEC_GRP_ID," +
                        " B.SPEC_ID," +
                        " A.LINE_NUM," +
                        " A.ROW_NUM," +
                        " A.ALLOC_QTY," +
                        " A.ACT_QTY," +
                        " A.REMARKS," +
                        " D.WAREH_ID," +
                        " A.LOC_ID," +
                        " D.LOC_NUM," +
                        " D.LOC_NAME" +
                        " FROM" +
                        " (((PKN_DTL A" +
                        " INNER JOIN" +
                        " PRODUCT B ON" +
                        " (A.PROD_ID = B.PROD_ID))" +
                        " INNER JOIN" +
                        " PROD_CLS C ON" +
                        " (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                        "LEFT OUTER JOIN" +
                        " WAREH_LOC D ON" +
                        "(A.LOC_ID = D.LOC_ID)) " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
            }

            if (bxiRS != null) {
                stmt.prepare(
                        "SELECT" +
                        " A.PROD_CLS_ID," +
                        " B.PROD_CLS_CODE," +
                        " B.PROD_NAME," +
                        " B.UID_ADOPTED," +
                        " B.QTY_DIGIT," +
                        " A.COLOR_ID," + " A.EDITION," +
                        " B.SPEC_GRP_ID," +
                        " A.EGN_STR," +
                        " A.LINE_NUM," +
                        " A.SAT_ID," +
                        " E.SAT_NUM," +
                        " A.UNIT_QTY," +
                        " G.UNIT_CODE AS BXI_UNIT_CODE," +
                        " G.UNIT_NAME AS BXI_UNIT_NAME," +
                        " A.ALLOC_BOX," +
                        " A.ACT_BOX," +
                        " A.REMARKS," +
                        " D.WAREH_ID," +
                        " A.LOC_ID," +
                        " D.LOC_NUM," +
                        " D.LOC_NAME" +
                        " FROM" +
                        " ((((PKN_BXI A" +
                        " INNER JOIN" +
                        " PROD_CLS B ON" +
                        " (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
                        "LEFT OUTER JOIN" +
                        " WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) " +
                        "LEFT OUTER JOIN" +
                        " SAT E ON" + " (A.SAT_ID = E.SAT_ID)) " +
                        " LEFT OUTER JOIN" +
                        " SYS_UNIT G ON" +
                        " (G.UNIT_ID = $IIF$(" +
                        "$POS$(A.EGN_STR, '@') >= 1," +
                        " $STRTONUMBER$(" +
                        "$SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))" + ")," +
                        " NULL" +
                        ")" +
                        "))" +
                        " " +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
            }

            if (boxRS != null) {
                stmt.prepare(
                        "SELECT" +
                        " A.BOX_CODE," +
                        " A.LINE_NUM," +
                        " A.ALLOC_BOX," +
                        " A.ACT_BOX," +
                        " B.BXI_ENABLED," +
                        " B.PROD_CLS_ID," +
                        " B.COLOR_ID," +
                        " B.EDITION," +
                        " B.EGN_STR," +
                        " B.SAT_ID," +
                        " B.TTL_QTY," +
                        " A.LOC_ID," +
                        " D.LOC_NUM AS LOC_NUM" +
                        " FROM" +
                        " ((PKN_BOX A" +
                        " LEFT OUTER JOIN" +
                        " BOX B ON" +
                        " (A.BOX_CODE= B.BOX_CODE))" +
                        "LEFT OUTER JOIN" +
                        " WAREH_LOC D ON" +
                        "(A.LOC_ID = D.LOC_ID)) " +
                        "WHERE 1 = 2"
                        );
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxRS);
            }

            if (uidRS != null) {
                stmt.prepare(
                        "SELECT" +
                        " A.PROD_UID," +
                        " A.PROD_ID," +
                        " A.LINE_NUM," +
                        " B.LOC_ID" +
                        " FROM" +
                        " PKN_UID A" +
                        " LEFT OUTER JOIN" + " PKN_DTL B " +
                        "ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM AND A.PROD_ID = B.PROD_ID)" +
                        " WHERE 1 = 2"
                        );
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uidRS);
            }


            // The statement is closed only on success; the catch path leaves it to the connection.
            stmt.close();
            return true;
        }
        catch (Exception ex) {
            // Read-only, so unlike the mutating methods the catch does not request a rollback.
            ExceptionFormat.format(ex, errorMessage);
            return false;
        }
    }

    /**
     * Loads the note {unitId, pknNum} into up to five record sets, or, when recordSets is null,
     * only tests whether the header row exists. A missing note yields false with
     * MSG_DOC_DOES_NOT_EXIST in errorMessage, but any exception is rethrown as RemoteException
     * instead of being reported through the holder.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
                                         VariantHolder<String> errorMessage) throws RemoteException {
        try {
            BigDecimal unitID = (BigDecimal) ( (Object[]) key)[0];
            String pknNum = (String) ( (Object[]) key)[1];

            // An empty holder gets five TransientRecordSets, so a caller can pass a fresh
            // VariantHolder and read the filled array back from it.
            if (recordSets != null && recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()
                };
            }

            RecordSet masterRS = recordSets != null ?
                    ( (RecordSet[]) recordSets.value)[0] : null;
            RecordSet detailRS = recordSets != null ?
                    ( (RecordSet[]) recordSets.value)[1] : null;
            RecordSet bxiRS = recordSets != null ?
                    ( (RecordSet[]) recordSets.value)[2] : null;
            RecordSet boxRS = recordSets != null ?
                    ( (RecordSet[]) recordSets.value)[3] : null;
            // recordSets != null is tested before its value is dereferenced, and the length test
            // keeps a four-element array without a UID set.
            RecordSet uidRS = recordSets != null &&
                    ( (RecordSet[]) recordSets.value).length >= 5 ?
                    ( (RecordSet[]) recordSets.value)[4] : null;

            // result records whether the header exists; the child loads below do not change it.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            boolean result;
            ResultSet resultSet;

            stmt.prepare(
                    "SELECT" +
                    " A.UNIT_ID," +
                    " B.UNIT_CODE," +
                    " B.UNIT_NAME," +
                    " A.PKN_NUM," +
                    " A.DOC_DATE," +
                    " A.GDN_NUM," +
                    " A.ALLOC_STK_FORM," +
                    "A.ACT_STK_FORM," +
                    " A.TTL_ALLOC_QTY," +
                    " A.TTL_ALLOC_BOX," +
                    " A.TTL_ACT_QTY," +
                    " A.TTL_ACT_BOX," +
                    " A.PICKER_ID," +
                    " C.PRSNL_NUM AS PICKER_NUM," +
                    " D.FULL_NAME AS PICKER_NAME," +
                    " A.OPR_ID," +
                    " E.PRSNL_NUM AS OPR_NUM," +
                    " F.FULL_NAME AS OPR_NAME," +
                    " A.OP_TIME," +
                    " A.PROGRESS," +
                    " A.SUSPENDED," +
                    " A.REMARKS " +
                    ", G.LOC_ADOPTED" +
                    ", G.WAREH_ID" +
                    ", H.AST_ADOPTED" +
                    ", H.BST_ADOPTED" +
                    "," +
                    "I.UNIT_NUM AS WAREH_NUM" +
                    ", J.UNIT_NAME AS WAREH_NAME" +
                    ", H.UID_ADOPTED" +
                    ", H.PICK_UID_REQD" +
                    " FROM " +
                    "((((((((((PKN A" +
                    " INNER JOIN" +
                    " SYS_UNIT B ON" +
                    " (A.UNIT_ID = B.UNIT_ID))" +
                    "LEFT OUTER JOIN" +
                    " SYS_PRSNL_OWNER C ON" +
                    " (A.PICKER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                    "LEFT OUTER JOIN" +
                    " SYS_PRSNL D ON" +
                    " (A.PICKER_ID = D.PRSNL_ID))" +
                    "LEFT OUTER JOIN" +
                    " SYS_PRSNL_OWNER E ON" +
                    " (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID))" +
                    " LEFT OUTER JOIN" +
                    " SYS_PRSNL F ON" +
                    " (A.OPR_ID = F.PRSNL_ID))" +
                    " LEFT OUTER JOIN" +
                    " STB G ON" +
                    " (A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))" +
                    "LEFT OUTER JOIN" +
                    " WAREH H ON" +
                    " (G.WAREH_ID = H.WAREH_ID))" +
                    " LEFT OUTER JOIN" +
                    " SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID))" +
                    " LEFT OUTER JOIN" +
                    " SYS_UNIT J ON" +
                    " (G.WAREH_ID = J.UNIT_ID))" +
                    " LEFT OUTER JOIN" +
                    " GDN K ON" +
                    " (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM))" +
                    " WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitID);
            stmt.setString("PKN_NUM", pknNum);
            // The header result set is either loaded whole into masterRS or only probed for its
            // first row.
            resultSet = stmt.executeQuery();

            // The child queries below run whether or not the header was found.
            if (masterRS != null) {
                RecordSetHelper.loadFromResultSet(resultSet, masterRS);
                result = masterRS.recordCount() > 0;
            }
            else {
                // With no master set, result depends only on whether the query returned a first
                // row.
                result = resultSet.next();
            }

            if (detailRS != null) {
                // DocProductClassSQLExtender.extend receives the PKN formula, the SELECT ... FROM
                // text and the aliases C;B, which here are PROD_CLS and PRODUCT. The WHERE and
                // ORDER BY are appended to what it returns. Lines come ordered by location number,
                // product code and LINE_NUM.
                stmt.prepare(
                        DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("PKN"),
                        "SELECT" +
                        " A.PROD_ID," +
                        " B.PROD_CODE," +
                        " C.PROD_CLS_ID," +
                        " C.PROD_CLS_CODE," +
                        " C.PROD_NAME," +
                        " C.UID_ADOPTED," +
                        " C.QTY_DIGIT," +
                        " B.COLOR_ID," + " B.EDITION," +
                        " C.SPEC_GRP_ID," +
                        " B.SPEC_ID," +
                        " A.LINE_NUM," +
                        " A.ROW_NUM," +
                        " A.ALLOC_QTY," +
                        " A.ACT_QTY," +
                        " A.REMARKS," +
                        " D.WAREH_ID," +
                        " A.LOC_ID," +
                        " D.LOC_NUM," +
                        " D.LOC_NAME" +
                        " FROM" +
                        " (((PKN_DTL A" +
                        " INNER JOIN" +
                        " PRODUCT B ON" +
                        " (A.PROD_ID = B.PROD_ID))" +
                        " INNER JOIN" +
                        " PROD_CLS C ON" +
                        " (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                        "LEFT OUTER JOIN" +
                        " WAREH_LOC D ON" +
                        "(A.LOC_ID = D.LOC_ID)) ",
                        "C;B") +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
                        " ORDER BY" +
                        " D.LOC_NUM, B.PROD_CODE, A.LINE_NUM");
                stmt.setBigDecimal("UNIT_ID", unitID);
                stmt.setString("PKN_NUM", pknNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRS);
            }

            if (bxiRS != null) {
                // Assorted lines give the extender only alias B, which is PROD_CLS in this query,
                // and are ordered by location number, class code and LINE_NUM. The SYS_UNIT join
                // reads the unit id after the first '@' in EGN_STR, as in boxItemSql.
                stmt.prepare(
                        DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("PKN"),
                        "SELECT" +
                        " A.PROD_CLS_ID," +
                        " B.PROD_CLS_CODE," +
                        " B.PROD_NAME," +
                        " B.UID_ADOPTED," +
                        " B.QTY_DIGIT," +
                        " A.COLOR_ID," + " A.EDITION," +
                        " B.SPEC_GRP_ID," +
                        " A.EGN_STR," +
                        " A.LINE_NUM," +
                        " A.SAT_ID," +
                        " E.SAT_NUM," +
                        " A.UNIT_QTY," +
                        " G.UNIT_CODE AS BXI_UNIT_CODE," +
                        " G.UNIT_NAME AS BXI_UNIT_NAME," +
                        " A.ALLOC_BOX," +
                        " A.ACT_BOX," +
                        " A.REMARKS," +
                        " D.WAREH_ID," +
                        " A.LOC_ID," +
                        " D.LOC_NUM," +
                        " D.LOC_NAME" +
                        " FROM" +
                        " ((((PKN_BXI A" +
                        " INNER JOIN" +
                        " PROD_CLS B ON" +
                        " (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
                        "LEFT OUTER JOIN" +
                        " WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) " +
                        "LEFT OUTER JOIN" +
                        " SAT E ON" + " (A.SAT_ID = E.SAT_ID)) " +
                        " LEFT OUTER JOIN" +
                        " SYS_UNIT G ON" +
                        " (G.UNIT_ID = $IIF$(" +
                        "$POS$(A.EGN_STR, '@') >= 1," +
                        " $STRTONUMBER$(" +
                        "$SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))" + ")," +
                        " NULL" +
                        ")" +
                        "))" +
                        " ",
                        "B") +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
                        " ORDER BY" +
                        " D.LOC_NUM, B.PROD_CLS_CODE, A.LINE_NUM");
                stmt.setBigDecimal("UNIT_ID", unitID);
                stmt.setString("PKN_NUM", pknNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiRS);
            }

            if (boxRS != null) {
                // Boxes are not passed through the extender and are ordered by location number and
                // box code.
                stmt.prepare(
                        "SELECT" +
                        " A.BOX_CODE," +
                        " A.LINE_NUM," +
                        " A.ALLOC_BOX," +
                        " A.ACT_BOX," +
                        " B.BXI_ENABLED," +
                        " B.PROD_CLS_ID," +
                        " B.COLOR_ID," +
                        " B.EDITION," +
                        " B.EGN_STR," +
                        " B.SAT_ID," +
                        " B.TTL_QTY," +
                        " A.LOC_ID," +
                        " D.LOC_NUM AS LOC_NUM" +
                        " FROM" +
                        " ((PKN_BOX A" +
                        " LEFT OUTER JOIN" +
                        " BOX B ON" +
                        " (A.BOX_CODE= B.BOX_CODE))" +
                        "LEFT OUTER JOIN" +
                        " WAREH_LOC D ON" +
                        "(A.LOC_ID = D.LOC_ID))" +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
                        " ORDER BY" +
                        " D.LOC_NUM, A.BOX_CODE");
                stmt.setBigDecimal("UNIT_ID", unitID);
                stmt.setString("PKN_NUM", pknNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxRS);
            }

            if (uidRS != null) {
                // UID rows take their location from the PKN_DTL line of the same product and are
                // ordered by PROD_UID.
                stmt.prepare(
                        "SELECT" +
                        " A.PROD_UID," +
                        " A.PROD_ID," +
                        " A.LINE_NUM," +
                        " B.LOC_ID" +
                        " FROM" +
                        " PKN_UID A" +
                        " LEFT OUTER JOIN" + " PKN_DTL B " +
                        "ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM AND A.PROD_ID = B.PROD_ID)" +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM" +
                        " ORDER BY" +
                        " A.PROD_UID"
                        );
                stmt.setBigDecimal("UNIT_ID", unitID);
                stmt.setString("PKN_NUM", pknNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), uidRS);
            }

            // A missing note is reported only after all queries have run, and the method returns
            // false without throwing.
            if (!result) {
                errorMessage.value = MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        new Object[] {
                        DataModel.getDefault().getCaption("PKN"), pknNum});
            }

            // The statement is closed on both the found and the not-found path.
            stmt.close();
            return result;
        }
        catch (Exception ex) {
            // Unlike the other methods, a failure here propagates as RemoteException carrying the
            // formatted text.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists the session owner's notes into the RecordSet held by recordSetHolder. It restricts
     * them to the warehouses the user may view and to documents dated on or after the user's
     * starting date, and hands region to ProvideHelper.composeSql together with the column map.
     */
    public boolean list(Object region, VariantHolder<Object> recordSetHolder,
                                            VariantHolder<String> exceptionHolder) throws RemoteException {
        try {
            // The holder must already contain a RecordSet; the method fills it rather than
            // replacing it.
            RecordSet rs = (RecordSet)recordSetHolder.value;

            // Maps result field names to the qualified column names of the query
            HashMap columnMap = new HashMap();
            columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("UNIT_CODE", "B.UNIT_CODE");
            columnMap.put("UNIT_NAME", "B.UNIT_NAME");
            columnMap.put("PKN_NUM", "A.PKN_NUM");
            columnMap.put("DOC_DATE", "A.DOC_DATE");
            columnMap.put("GDN_NUM", "A.GDN_NUM");
            columnMap.put("ALLOC_STK_FORM", "A.ALLOC_STK_FORM");
        columnMap.put("ACT_STK_FORM", "A.ACT_STK_FORM");
            columnMap.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
            columnMap.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
            columnMap.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
            columnMap.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
            columnMap.put("PICKER_ID", "A.PICKER_ID");
            columnMap.put("PICKER_NUM", "C.PRSNL_NUM");
            columnMap.put("PICKER_NAME", "D.FULL_NAME");
            columnMap.put("OPR_ID", "A.OPR_ID");
            columnMap.put("OPR_NUM", "E.PRSNL_NUM");
            columnMap.put("OPR_NAME", "F.FULL_NAME");
            columnMap.put("OP_TIME", "A.OP_TIME");
            columnMap.put("PROGRESS", "A.PROGRESS");
            columnMap.put("SUSPENDED", "A.SUSPENDED");
            columnMap.put("REMARKS", "A.REMARKS");
            columnMap.put("LOC_ADOPTED", "G.LOC_ADOPTED");
            columnMap.put("WAREH_ID", "G.WAREH_ID");
            columnMap.put("AST_ADOPTED", "H.AST_ADOPTED");
            columnMap.put("BST_ADOPTED", "H.BST_ADOPTED");
            columnMap.put("WAREH_NUM", "I.UNIT_NUM");
            columnMap.put("WAREH_NAME", "J.UNIT_NAME");
            columnMap.put("UID_ADOPTED", "H.UID_ADOPTED");
            columnMap.put("PICK_UID_REQD", "H.PICK_UID_REQD");
            // DR_TYPE, PICK_REQD, CANCELLED and GDN_PROGRESS are not in the select list. They map
            // to columns of the joined STB (G) and GDN (K) rows; the GDN join supplies no selected
            // column, and only these mapped names refer to it.
            columnMap.put("DR_TYPE", "G.DR_TYPE");
            columnMap.put("PICK_REQD", "K.PICK_REQD");
            columnMap.put("CANCELLED", "G.CANCELLED");
            columnMap.put("GDN_PROGRESS", "K.PROGRESS");

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            StringBuffer whereClause = new StringBuffer();

            // The unit condition is always present, so each later length() > 0 test is true and
            // every further condition is joined with AND.
            whereClause.append("A.UNIT_ID = :UNIT_ID");

            // Restrict records based on the privilege assigned to the access
            // account
            VariantHolder allHolder = new VariantHolder();
            VariantHolder idsHolder = new VariantHolder();
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter( SysUserPaHome.class );

            // examine reports either that the user may view every warehouse (allHolder true) or,
            // in idsHolder, the warehouse ids the user may view.
            if (!sysUserPaHome.examine(null, "PICKING_NOTE_VIEW", allHolder,
                                                                 idsHolder, exceptionHolder)) {
                throw new Exception(exceptionHolder.value);
            }

            // Only a partial privilege adds a warehouse filter; full access lists all warehouses
            // of the owner.
            if (!( (Boolean)allHolder.value).booleanValue()) {
                BigDecimal[] ids = (BigDecimal[])idsHolder.value;

                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }

                // The ids are written into the SQL as BigDecimal text; for example ids 3 and 7
                // give (G.WAREH_ID IN (3,7)). A note whose STB row is missing has a null
                // G.WAREH_ID and is therefore excluded by this filter.
                whereClause.append("(");
                whereClause.append("G.WAREH_ID");
                whereClause.append(" IN (");
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        whereClause.append(",");
                    }
                    whereClause.append(ids[i]);
                }
                whereClause.append("))");
            }


            // getStartingDate may leave the holder null, in which case no date limit is added.
            VariantHolder dateHolder = new VariantHolder();

            if (!sysUserPaHome.getStartingDate(null, dateHolder, exceptionHolder)) {
                throw new Exception(exceptionHolder.value);
            }
            if (dateHolder.value != null) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                // The date is passed as yyyyMMdd text to the $STRTODATE$ macro, and the >=
                // comparison keeps documents dated on the starting day itself.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                whereClause.append("(A.DOC_DATE >= $STRTODATE$('");
                whereClause.append(format.format( (Date)dateHolder.value));
                whereClause.append("'))");
            }

            BigDecimal unitId;

            // UNIT_ID is bound from the session's OWNER_ID, so only the current owner's notes are
            // listed.
            unitId = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");

        // composeSql builds the final statement into ns from the base query, the where clause,
        // PKN_NUM, region and columnMap; :UNIT_ID stays a parameter that is bound afterwards.
        ProvideHelper.composeSql(ns,
                                                             "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PKN_NUM, A.DOC_DATE, " +
                                                             "A.GDN_NUM, A.ALLOC_STK_FORM,A.ACT_STK_FORM, A.TTL_ALLOC_QTY, " +
                                                             "A.TTL_ALLOC_BOX, A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.PICKER_ID, " +
                                                             "C.PRSNL_NUM AS PICKER_NUM, D.FULL_NAME AS PICKER_NAME, A.OPR_ID, " +
                                                             "E.PRSNL_NUM AS OPR_NUM, F.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
                                                             "A.PROGRESS, A.SUSPENDED, A.REMARKS , G.LOC_ADOPTED, G.WAREH_ID, " +
                                                             "H.AST_ADOPTED, H.BST_ADOPTED,I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, " +
                                                             "H.UID_ADOPTED, H.PICK_UID_REQD " +
                                                             "FROM ((((((((((PKN A " +
                                                             "INNER JOIN SYS_UNIT B " +
                                                             "ON (A.UNIT_ID = B.UNIT_ID))" +
                                                             "LEFT OUTER JOIN SYS_PRSNL_OWNER C " +
                                                             "ON (A.PICKER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
                                                             "LEFT OUTER JOIN SYS_PRSNL D " +
                                                             "ON (A.PICKER_ID = D.PRSNL_ID))" +
                                                             "LEFT OUTER JOIN SYS_PRSNL_OWNER E " +
                                                             "ON (A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
                                                             "LEFT OUTER JOIN SYS_PRSNL F " +
                                                             "ON (A.OPR_ID = F.PRSNL_ID)) " +
                                                             "LEFT OUTER JOIN STB G " +
                                                             "ON (A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))" +
                                                             "LEFT OUTER JOIN WAREH H " +
                                                             "ON (G.WAREH_ID = H.WAREH_ID)) " +
                                                             "LEFT OUTER JOIN SYS_UNIT_OWNER I " +
                                                             "ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) " +
                                                             "LEFT OUTER JOIN SYS_UNIT J " +
                                                             "ON (G.WAREH_ID = J.UNIT_ID)) " +
                                                             "LEFT OUTER JOIN GDN K " +
                                                             "ON (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM)) ",
                                                             whereClause.toString(), "", "",
                                                             "PKN_NUM", region, columnMap);

        ns.setBigDecimal("UNIT_ID", unitId);

            // The rows are loaded into the caller's RecordSet and the statement is closed; errors
            // go to exceptionHolder without a rollback, since nothing is written.
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, exceptionHolder);
            return false;
        }

    }

    /**
     * Creates one note from the delta sets [master, bulk lines, assorted lines, boxes, optional
     * UIDs]. It checks the add privilege, takes the number from owner or from the PKN_NUM
     * sequence, fills system fields, saves header and children, copies child totals onto the
     * header, registers pending location amounts and can return copies of the saved sets. The new
     * key {unitId, pknNum} is returned in keyHolder.
     */
    public boolean add(Object owner, Object recordSets,
                                         VariantHolder<Object> keyHolder, VariantHolder<Object> recordSetsHolder,
                                         VariantHolder<String> exceptionHolder) throws RemoteException {
        try {
            DeltaRecordSet main = ( (DeltaRecordSet[]) recordSets)[0];
            DeltaRecordSet dtl = ( (DeltaRecordSet[]) recordSets)[1];
            DeltaRecordSet bxi = ( (DeltaRecordSet[]) recordSets)[2];
            DeltaRecordSet box = ( (DeltaRecordSet[]) recordSets)[3];
            // The UID set is optional; a four-element array, as generateByGdn passes, means no UID
            // rows.
            DeltaRecordSet uid = (( (DeltaRecordSet[]) recordSets).length >= 5 ) ?
                                                     ( (DeltaRecordSet[]) recordSets)[4] : null;

            // The master record set must hold exactly one new record
            if (main.recordCount() != 1 || main.getState(0) != 1) {
                // IllegalArgumentException is thrown without a message, so exceptionHolder gets
                // only what ExceptionFormat derives from the bare exception.
                throw new IllegalArgumentException();
            }

            BigDecimal unitId;
            String pknNum;

            // The unit always comes from the session OWNER_ID and never from the master record or
            // from owner, so a note is created for the logged-in owner. owner contributes at most
            // the note number in its second element.
            unitId = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter( SysUserPaHome.class );
            // The privilege is checked against the WAREH_ID the caller placed on the master
            // record.
            if (!sysUserPaHome.validate(null, "PICKING_NOTE_ADD",
                                                                    main.getNewRecord(0).getField("WAREH_ID").
                                                                    getNumber(),
                                                                    exceptionHolder)) {
                throw new Exception(exceptionHolder.value);
            }

            // A caller-supplied number in owner[1] is used as given. Otherwise
            // SysRefNumberHome.fetch draws the next PKN_NUM for the unit; generateByGdn passes a
            // null owner and relies on this.
            if (owner != null && ( (Object[]) owner)[1] != null) {
                pknNum = (String) ( (Object[]) owner)[1];
            }
            else {
                SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);

                // The number is drawn inside this transaction before anything is saved.
                pknNum = (String) sysRefNumberHome.
                        fetch("PKN_NUM", unitId, 1);
            }
            // keyHolder must be non-null, and it is set before any save. After a later failure it
            // still holds the key that was about to be used.
            keyHolder.value = new Object[] {
                    unitId, pknNum};

            // Provide OP_TIME
            Date sysDate = WaiterFactory.getWaiter(SysInformationHome.class).now();

            // One server time value serves both as the default DOC_DATE and as OP_TIME, so a note
            // created without a date gets the date of its operation time.
            if (main.getNewRecord(0).getField("DOC_DATE").isNull()) {
                main.getNewRecord(0).getField("DOC_DATE").setDate(sysDate);
            }

            // Totals start at zero and are recalculated below only for child sets that have rows;
            // a note with no bulk lines keeps TTL_ALLOC_QTY and TTL_ACT_QTY at zero.
            main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(new BigDecimal(
                    0));
            main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(new BigDecimal(
                    0));
            main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(new BigDecimal(0));
            main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(new BigDecimal(0));
            // Operator id, number and name are always overwritten from the session, so
            // client-supplied values are ignored.
            main.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
                    WaiterFactory.getSession().getContext().
                    getTopic("USER_ID"));
            main.getNewRecord(0).getField("OPR_NUM").setString( (String)
                    WaiterFactory.getSession().getContext().
                    getTopic("USER_NUMBER"));
            main.getNewRecord(0).getField("OPR_NAME").setString( (String)
                    WaiterFactory.getSession().getContext().
                    getTopic("USER_NAME"));
            main.getNewRecord(0).getField("OP_TIME").setTimestamp(sysDate);
            // Every new note starts in PROGRESS PG and unsuspended; confirm later moves PG to CN.
            main.getNewRecord(0).getField("PROGRESS").setString("PG");
            main.getNewRecord(0).getField("SUSPENDED").setString("F");

            // One helper saves all five tables; its table, option and key map settings carry over
            // from one save to the next.
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "PKN";
            // option 1 is set once and applies to every later save through this helper.
            resolveHelper.option = 1;

            {
                // The key map gives the helper UNIT_ID and PKN_NUM for each PKN table saved below.
                HashMap foreignKeyValues = new HashMap();
                foreignKeyValues.put("UNIT_ID", unitId);
                foreignKeyValues.put("PKN_NUM", pknNum);
                resolveHelper.foreignKeyValues = foreignKeyValues;
            }

            // The header is saved before the children, and the aggregates below read the saved
            // child rows with PKN as the target table.
            resolveHelper.save(main);

            // An empty bulk delta is skipped entirely, so no aggregate runs for it.
            if (dtl.recordCount() > 0) {
                resolveHelper.table = "PKN_DTL";
                resolveHelper.save(dtl);

                // Each Aggregate names a child column and the header column it feeds. The returned
                // values are read in the same order as the array, so index 0 goes to TTL_ALLOC_QTY
                // and index 1 to TTL_ACT_QTY.
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0,
                                                                                "ALLOC_QTY", "TTL_ALLOC_QTY"),
                        new ResolveHelper.Aggregate(0,
                                                                                             "ACT_QTY", "TTL_ACT_QTY")
                };

                Object[] aggregateValues = resolveHelper.aggregate(aggregates, "PKN");
                // Copying the aggregated totals onto the in-memory master makes the record
                // returned through recordSetsHolder carry the totals computed by aggregate.
                if(main.recordCount() == 1){
                    main.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber( (BigDecimal) aggregateValues[0]);
                    main.getNewRecord(0).getField("TTL_ACT_QTY").setNumber( (BigDecimal) aggregateValues[1]);
                }
            }

            if (bxi.recordCount() > 0) {
                resolveHelper.table = "PKN_BXI";
                // The EigenStringHome resolve listener takes part only in the PKN_BXI save and is
                // cleared right after, so the PKN_BOX and PKN_UID saves run without it.
                resolveHelper.listener = WaiterFactory.getWaiter(EigenStringHome.
                        class).getResolveListener();
                resolveHelper.save(bxi);
                resolveHelper.listener = null;

                ResolveHelper.Aggregate[] aggregates =
                        new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0,
                                                                                "ALLOC_BOX", "TTL_ALLOC_BOX"),
                                                                                new ResolveHelper.Aggregate(0,
                                                                                "ACT_BOX", "TTL_ACT_BOX")};

                Object[] aggregateValues = resolveHelper.aggregate(aggregates, "PKN");
                if(main.recordCount() == 1){
                    main.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber( (BigDecimal) aggregateValues[0]);
                    main.getNewRecord(0).getField("TTL_ACT_BOX").setNumber( (BigDecimal) aggregateValues[1]);
                }
            }
            // Box lines are saved without any header total.
            if (box.recordCount() > 0) {
                resolveHelper.table = "PKN_BOX";
                resolveHelper.save(box);
            }

            // save UID record
            if (uid != null && uid.recordCount() > 0) {
                // UID rows are saved only when present.
                resolveHelper.table = "PKN_UID";
                resolveHelper.save(uid);
            }

            // Registration runs last because registerStockLocations reads PKN, STB and the child
            // tables just saved in this transaction; it does nothing for warehouses without
            // locations.
            registerStockLocations(keyHolder.value);

            // Hand the saved record sets back to the caller
            if (recordSetsHolder != null ){
                // Five fresh delta sets are always built; when uid is null the fifth stays empty.
                DeltaRecordSet[] result = new DeltaRecordSet[]{
                 new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};

                RecordSetHelper.saveToDeltaRecordSet( main, result[0] );
                RecordSetHelper.saveToDeltaRecordSet( dtl, result[1] );
                RecordSetHelper.saveToDeltaRecordSet( bxi, result[2] );
                RecordSetHelper.saveToDeltaRecordSet( box, result[3] );
                if( uid != null )
                    RecordSetHelper.saveToDeltaRecordSet( uid, result[4] );
                recordSetsHolder.value = result;
            }

            return true;
        }
        catch (Exception e) {
            // Any failure rolls back the header, children, number and registration together and
            // reports false.
            ExceptionFormat.format(e, exceptionHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Updates a note in PROGRESS PG that is not suspended, from a master delta in state 2 plus
     * child deltas. key.value is the note key used from the checks onward; value is the key the
     * caller passes, and when both are given and differ, changeKey is applied to PKN and its four
     * child tables first. Allocated quantities cannot change here, because resetField forces
     * ALLOC_QTY and ALLOC_BOX back before the child saves.
     */
    @Override
    public boolean modify(Object value, Object obj, VariantHolder<Object> key,
            VariantHolder<Object> drsa, VariantHolder<String> message)
            throws RemoteException {
        try {
            DeltaRecordSet drs = ((DeltaRecordSet[]) obj)[0];
            DeltaRecordSet drsDtl = ((DeltaRecordSet[]) obj)[1];
            DeltaRecordSet drsBxi = ((DeltaRecordSet[]) obj)[2];
            DeltaRecordSet drsBox = ((DeltaRecordSet[]) obj)[3];
            // The UID delta is optional, as in add.
            DeltaRecordSet drsUid = ((DeltaRecordSet[]) obj).length >= 5 ? ((DeltaRecordSet[]) obj)[4] : null;

            // The single master record must be in state 2, in contrast to the state 1 that add
            // requires.
            if (drs.recordCount() != 1 || drs.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);
            // This first check uses the WAREH_ID on the incoming record; a second check below uses
            // the warehouse stored for the note, so both must pass.
            if (!suph.validate(null, "PICKING_NOTE_MODIFY", drs.getNewRecord(0).getField("WAREH_ID").getNumber(), message)) {
                throw new Exception(message.value);
            }

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();

            // With no key in the holder, the passed value becomes the key, and key.value is left
            // holding the key the method acted on.
            if (key.value == null) {
                key.value = value;
            } else {
                BigDecimal unitId = (BigDecimal) ((Object[]) key.value)[0];
                String pknNum = (String) ((Object[]) key.value)[1];

                // The unit ids are compared numerically and the numbers by string equality; a
                // difference in either triggers changeKey.
                if (((BigDecimal) ((Object[]) value)[0]).compareTo(unitId) != 0 || !((String) ((Object[]) value)[1]).equals(pknNum)) {
                    rh.table = "PKN";
                    // childTables is set only for this call and cleared afterwards, so the saves
                    // below through the same helper do not see it.
                    rh.childTables = new String[] { "PKN_DTL", "PKN_BXI", "PKN_BOX", "PKN_UID" };
                    rh.changeKey(value, key.value);
                    rh.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ((Object[]) key.value)[0];
            String pknNum = (String) ((Object[]) key.value)[1];

            // Only the session owner's notes can be modified; a mismatch raises a bare
            // IllegalArgumentException.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            // Locks the note row and checks that it is still pending and not suspended
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE PKN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");

            // Exactly one row must match; zero means the note is missing, has a PROGRESS other
            // than PG, or is suspended.
            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("PKN"), pknNum));
            }

            // The privilege is also checked against the warehouse stored for the note.
            ns.prepare("SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            BigDecimal noteWarehId = rs.getBigDecimal("WAREH_ID");
            rs.close();
            // A refusal here is rethrown and undoes the key change made above.
            if (!suph.validate(null, "PICKING_NOTE_MODIFY", noteWarehId, message)) {
                throw new Exception(message.value);
            }

            SysInformationHome sif = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sif.now();
            // DOC_DATE defaults to now only when the edited record leaves it null; an explicit
            // date is kept.
            if (drs.getNewRecord(0).getField("DOC_DATE").isNull()) {
                drs.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            drs.getNewRecord(0).getField("OPR_ID")
                    .setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            drs.getNewRecord(0).getField("OPR_NUM")
                    .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            drs.getNewRecord(0).getField("OPR_NAME")
                    .setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            drs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // PROGRESS and SUSPENDED are forced back to PG and F so an edit cannot change the
            // note's state; the row was just shown to hold these values already.
            drs.getNewRecord(0).getField("PROGRESS").setString("PG");
            drs.getNewRecord(0).getField("SUSPENDED").setString("F");
            rh.table = "PKN";
            // The helper gets the same option and key map as in add.
            rh.option = 1;

            HashMap<String, Object> fkvals = new HashMap<String, Object>();
            fkvals.put("UNIT_ID", unitId);
            fkvals.put("PKN_NUM", pknNum);
            rh.foreignKeyValues = fkvals;

            // modify does not call registerStockLocations or deregisterStockLocations; the ALLOC
            // fields those methods read are held back by the resetField calls below.
            rh.save(drs);

            // resetField runs on every call, before the recordCount test. New lines are saved with
            // ALLOC_QTY 0 and existing lines keep their stored ALLOC_QTY, while their other
            // fields, ACT_QTY included, take the caller's values.
            resetField(drsDtl, "ALLOC_QTY");
            if (drsDtl.recordCount() > 0) {
                rh.table = "PKN_DTL";
                rh.save(drsDtl);

                // The totals are recalculated from the saved child rows and copied onto the
                // master, as in add.
                Object[] values = rh.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "ALLOC_QTY", "TTL_ALLOC_QTY"),
                        new ResolveHelper.Aggregate(0, "ACT_QTY", "TTL_ACT_QTY") }, "PKN");

                if (drs.recordCount() == 1) {
                    drs.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber((BigDecimal) values[0]);
                    drs.getNewRecord(0).getField("TTL_ACT_QTY").setNumber((BigDecimal) values[1]);
                }
            }

            // Assorted lines get the same treatment for ALLOC_BOX, and their save runs with the
            // EigenStringHome resolve listener.
            resetField(drsBxi, "ALLOC_BOX");
            if (drsBxi.recordCount() > 0) {
                rh.table = "PKN_BXI";
                rh.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
                rh.save(drsBxi);
                rh.listener = null;

                Object[] values = rh.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "ALLOC_BOX", "TTL_ALLOC_BOX"),
                        new ResolveHelper.Aggregate(0, "ACT_BOX", "TTL_ACT_BOX") }, "PKN");

                if (drs.recordCount() == 1) {
                    drs.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber((BigDecimal) values[0]);
                    drs.getNewRecord(0).getField("TTL_ACT_BOX").setNumber((BigDecimal) values[1]);
                }
            }

            // Box lines are also held at their allocated ALLOC_BOX, but no header total comes from
            // them.
            resetField(drsBox, "ALLOC_BOX");
            if (drsBox.recordCount() > 0) {
                rh.table = "PKN_BOX";
                rh.save(drsBox);
            }

            // UID rows are saved as sent, with no reset.
            if (drsUid != null && drsUid.recordCount() > 0) {
                rh.table = "PKN_UID";
                rh.save(drsUid);
            }

            // Copies of the saved deltas are returned only when the caller passes a holder; the
            // fifth stays empty without a UID delta.
            if (drsa != null) {
                DeltaRecordSet[] sets = new DeltaRecordSet[5];

                sets[0] = new DeltaRecordSet();
                sets[1] = new DeltaRecordSet();
                sets[2] = new DeltaRecordSet();
                sets[3] = new DeltaRecordSet();
                sets[4] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(drs, sets[0]);
                RecordSetHelper.saveToDeltaRecordSet(drsDtl, sets[1]);
                RecordSetHelper.saveToDeltaRecordSet(drsBxi, sets[2]);
                RecordSetHelper.saveToDeltaRecordSet(drsBox, sets[3]);
                if (drsUid != null) {
                    RecordSetHelper.saveToDeltaRecordSet(drsUid, sets[4]);
                }
                drsa.value = sets;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes a note in PROGRESS PG or CN that is not suspended, together with all its child rows,
     * after the owner check and the PICKING_NOTE_DELETE privilege check. It withdraws the note's
     * pending location amounts first and audits the deletion.
     */
    public boolean remove(Object key, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pknNum = (String) ((Object[]) key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Only the session owner's notes can be removed.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The UPDATE changes nothing but serves as the state test: PROGRESS must be PG or CN
            // and SUSPENDED F. A note in any other state, or a missing one, gives a row count
            // other than 1.
            ns.prepare("UPDATE PKN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("SUSPENDED", "F");

            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("PKN"), pknNum));
            }

            ns.prepare("SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            // The privilege is checked against the warehouse of the note's STB row.
            if (!suph.validate(null, "PICKING_NOTE_DELETE", warehId, message)) {
                throw new Exception(message.value);
            }

            // Deregistration must come before removeByKey, because deregisterStockLocations reads
            // the PKN row to find the warehouse and the allocation form.
            deregisterStockLocations(key);

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "PKN";
            // removeByKey is given the four child tables along with PKN.
            rh.childTables = new String[] { "PKN_DTL", "PKN_BXI", "PKN_BOX", "PKN_UID" };
            rh.removeByKey(key);

            // The audit uses the owner code and note number, as suspend and resume do.
            Object[] info = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pknNum };
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(unitId, "PICKING_NOTE_DELETE", info);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves an unsuspended note from PG to CN and checks PICKING_NOTE_CONFIRM on its warehouse. It
     * then applies the configured edition, zero-line and empty-note rules, checks assorted lines
     * against bulk lines when the actual form is ASSORTED, and reports the pick to the GDN through
     * GoodsDeliveryNoteHome.pick. Any failure rolls back the whole confirmation.
     */
    public boolean confirm(Object key, VariantHolder<Object> valuesHolder,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pknNum = (String) ((Object[]) key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            BigDecimal warehId;
            String gdnNum;
            boolean actStkFormAssorted;

            // Only the session owner's notes can be confirmed.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Only an unsuspended note in PG is moved to CN; any other state gives
            // MSG_DOC_CAN_NOT_BE_CONFIRMED.
            ns.prepare("UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("NEW_PROGRESS", "CN");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("PKN"), pknNum));
            }

            // GDN_NUM is needed for the pick call at the end, and ACT_STK_FORM decides whether the
            // assorted consistency check runs.
            ns.prepare("SELECT A.GDN_NUM, A.ACT_STK_FORM, B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            gdnNum = rs.getString("GDN_NUM");
            // equals is called on the column value, so ACT_STK_FORM must not be null here.
            actStkFormAssorted = rs.getString("ACT_STK_FORM").equals(StockForm.ASSORTED);
            warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            if (!suph.validate(null, "PICKING_NOTE_CONFIRM", warehId, message)) {
                throw new Exception(message.value);
            }

            SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
            // PRODUCT_GLOBAL_EDITION names an edition that must not appear on a note being
            // confirmed; an empty setting turns the check off.
            String globalEdition = sph.getValue("PRODUCT_GLOBAL_EDITION");

            if (globalEdition.length() > 0) {
                // Counts bulk lines whose product has that edition; a single such line is enough
                // to refuse. Assorted and box lines are not counted.
                ns.prepare("SELECT COUNT(*) AS CNT FROM PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.EDITION = :EDITION");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("PKN_NUM", pknNum);
                ns.setString("EDITION", globalEdition);

                ResultSet rs2 = ns.executeQuery();
                if (rs2.next() && rs2.getInt("CNT") > 0) {
                    throw new Exception(
                            MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                    DataModel.getDefault().getCaption("PKN"), pknNum));
                }
            }

            // Both settings are PatternedCodeTable patterns looked up for the document code PKN
            // and converted with BoolStr.getBoolean.
            boolean clearZeroDtl = BoolStr.getBoolean(new PatternedCodeTable(
                    sph.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(new String[] { "PKN" }, null));
            boolean emptyDtlCheck = BoolStr.getBoolean(new PatternedCodeTable(
                    sph.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] { "PKN" }, null));

            // Zero-line clearing runs before the empty check, so with both settings on, a note
            // whose bulk lines all have ACT_QTY 0 is emptied and then refused as empty. PKN_BOX
            // rows are never cleared here.
            if (clearZeroDtl) {
                ns.prepare("DELETE FROM PKN_DTL WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND ACT_QTY = 0");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("PKN_NUM", pknNum);
                ns.executeUpdate();
                ns.prepare("DELETE FROM PKN_BXI WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND ACT_BOX = 0");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("PKN_NUM", pknNum);
                ns.executeUpdate();
            }

            if (emptyDtlCheck) {
                // Only PKN_DTL is counted, so a note holding only assorted or box lines counts as
                // empty.
                ns.prepare("SELECT COUNT(*) AS CNT FROM PKN_DTL WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("PKN_NUM", pknNum);

                ResultSet rs2 = ns.executeQuery();
                if (!rs2.next() || rs2.getInt("CNT") == 0) {
                    message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("PKN"), pknNum);
                    // message is set before the throw; the catch then formats the same exception
                    // text into it again.
                    throw new Exception(message.value);
                }
                rs2.close();
            }

            if (actStkFormAssorted) {
                // checkBxiAgainstDetail compares PKN_BXI with PKN_DTL for this note, keyed by
                // UNIT_ID and PKN_NUM, with LOC_ID as an extra matching column and ACT_BOX set
                // against ACT_QTY. Its result is not read, so any objection has to arrive as an
                // exception, which the catch turns into a rollback.
                DocumentChecker
                        .checkBxiAgainstDetail(TxUnit.getConnection(), "PKN_BXI", "PKN_DTL", new String[] { "UNIT_ID", "PKN_NUM" },
                                new Object[] { unitId, pknNum }, new String[] { "LOC_ID" }, new String[] { "ACT_BOX" }, new String[] {
                                        "ACT_QTY" });
            }

            GoodsDeliveryNoteHome gdnh = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            // pick receives the GDN key and the note number; its refusal undoes the confirmation
            // and any lines cleared above.
            if (!gdnh.pick(new Object[] { unitId, gdnNum }, pknNum, message)) {
                throw new Exception(message.value);
            }

            // generateByGdn confirms with a null holder and so skips the reload.
            if (valuesHolder == null) {
                return true;
            }

            PickingNoteHome pnh = WaiterFactory.getWaiter(PickingNoteHome.class);
            return pnh.get(key, valuesHolder, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns a confirmed, unsuspended note from CN to PG after the PICKING_NOTE_REDO check. It
     * does not call GoodsDeliveryNoteHome or touch stock locations.
     */
    public boolean redo(Object key, VariantHolder<Object> valuesHolder,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pknNum = (String) ((Object[]) key)[1];

            SysUserPaHome suph = WaiterFactory.getWaiter(SysUserPaHome.class);

            BigDecimal warehId;

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Only a note in CN that is not suspended is moved back to PG; any other state gives
            // MSG_DOC_CAN_NOT_BE_REDONE.
            ns.prepare("UPDATE PKN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("NEW_PROGRESS", "PG");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("PKN"), pknNum));
            }

            ns.prepare("SELECT B.WAREH_ID FROM (PKN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            // A refusal is rethrown, and the catch undoes the PROGRESS change.
            if (!suph.validate(null, "PICKING_NOTE_REDO", warehId, message)) {
                throw new Exception(message.value);
            }

            if (valuesHolder == null) {
                return true;
            }

            PickingNoteHome pnh = WaiterFactory.getWaiter(PickingNoteHome.class);
            return pnh.get(key, valuesHolder, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Builds picking notes for the order unitId/gdnNum from its STB and GDN rows. Order lines are
     * first allocated into four working sets (boxes with BXI_ENABLED T, boxes with BXI_ENABLED F,
     * assorted rows and bulk rows), drawing on location stock when the warehouse uses locations.
     * Rows are then split into sections by zone and, optionally, a product attribute, and each
     * section becomes one note saved through add and, when PKN_PROGRESS_WHEN_GENERATED is CN,
     * confirmed. Any failure rolls back every note created in the call.
     */
    public boolean generateByGdn(BigDecimal unitId, String gdnNum, HashMap<String, Object> param, VariantHolder<String> errorMessage){
        // i and j are shared loop counters across all branches below; several loops step i back
        // after deleting rows or forward after inserting them.
        int i, j;
        Record record;
        try{
            //获取拣货规则
            boolean pknSplittedByZone =
                    BoolStr.getBoolean(param.get(
                    "PKN_SPLITTED_BY_ZONE").toString());
            // PKN_SPLITTED_BY_ZONE and PKN_DEFAULT_PICK_ALL must be present in param, since
            // toString is called on them directly. PKN_PRODUCT_SPLITTED_BY may be absent, which
            // means no product split.
            String pknSplittedBy =
                    param.get("PKN_PRODUCT_SPLITTED_BY") == null ? "" :
                    param.get(
                    "PKN_PRODUCT_SPLITTED_BY").toString();
            boolean pickAll = BoolStr.getBoolean(param.get(
                    "PKN_DEFAULT_PICK_ALL").toString());
            // PROD_CAT@n cuts product category ids to their first n characters for splitting.
            // Example: PROD_CAT@2 gives prodCatLength 2, so the queries shorten the ids to two
            // characters with $SUBSTR$. PROD_CAT@0 falls back to plain PROD_CAT with full ids, and
            // a non-numeric n throws NumberFormatException, ending the call with false.
            int prodCatLength = -1;
            if (pknSplittedBy.startsWith("PROD_CAT@")) {
                prodCatLength = Integer.parseInt(pknSplittedBy.substring("PROD_CAT".
                        length() + 1));
                if (prodCatLength <= 0) {
                    pknSplittedBy = "PROD_CAT";
                }
            }
            // pknSplittedByBrand receives the record field the splitting index groups on:
            // PROD_CLS_ID, PROD_CAT_ID or BRAND_ID.
            String pknSplittedByBrand = "";
            if(pknSplittedBy.equals("PROD_CLS")){
                pknSplittedByBrand = "PROD_CLS_ID";
            }else if(pknSplittedBy.equals("PROD_CAT")){
                pknSplittedByBrand = "PROD_CAT_ID";
            }else if(pknSplittedBy.equals("BRAND")){
                pknSplittedByBrand = "BRAND_ID";
            }else if (pknSplittedBy.startsWith("PROD_CAT@")) {
                pknSplittedByBrand = "PROD_CAT_ID";
            }

            // prodNs is reused for every query of the allocation phase; each prepare replaces the
            // previous statement text.
            NamedStatement prodNs = new NamedStatement(TxUnit.getConnection());
            // Reads the order-level settings: BOX_SCHD (stored into boxReqd), BXI_ENABLED, the
            // warehouse AST_ADOPTED and LOC_ADOPTED flags, the warehouse delivery location with
            // its zone, and the GDN's receiving unit, which limits the unit-bound assorted stock
            // rows chosen below.
            prodNs.prepare("SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, G.RCV_UNIT_ID, B.AST_ADOPTED, B.DELIV_LOC_ID, B.LOC_ADOPTED, C.ZONE_ID " +
                                         "FROM (((STB A INNER JOIN GDN G ON (A.UNIT_ID = G.UNIT_ID AND A.STB_NUM = G.GDN_NUM)) INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                                         "LEFT OUTER JOIN WAREH_LOC C ON (B.WAREH_ID = C.WAREH_ID AND B.DELIV_LOC_ID = C.LOC_ID))" +
                                         "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            prodNs.setBigDecimal("UNIT_ID", unitId);
            prodNs.setString("STB_NUM", gdnNum);
            ResultSet rs = prodNs.executeQuery();
            // The first row is read without testing what rs.next() returned; the inner joins to
            // GDN and WAREH mean all three rows must exist.
            rs.next();
            boolean boxReqd = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            boolean astAdopted = BoolStr.getBoolean(rs.getString("AST_ADOPTED"));
            boolean boxItem = BoolStr.getBoolean(rs.getString(
                    "BXI_ENABLED"));
            boolean warehouseLocAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
            BigDecimal warehouseId = rs.getBigDecimal("WAREH_ID");
            BigDecimal delvLocId = rs.getBigDecimal("DELIV_LOC_ID");
            BigDecimal delvZoneId = rs.getBigDecimal("ZONE_ID");
            BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
            rs.close();

            // Only four sets are passed, so getStructure adds no UID set; each set gets a PKN
            // table layout and later serves as a template and accumulator.
            VariantHolder grembn = new VariantHolder();
            grembn.value = new RecordSet[] {new RecordSet(), new RecordSet(),
                    new RecordSet(), new RecordSet()};
            PickingNoteHome orgPickingNote = WaiterFactory.getWaiter(PickingNoteHome.class);
            if(!orgPickingNote.getStructure(grembn, errorMessage)){
                throw new Exception(errorMessage.value);
            }

            RecordSet orgPickingNmbRS = ( (RecordSet[])grembn.value)[0];
            RecordSet orgPickingNdlDBRRS = ( (RecordSet[])grembn.value)[1];
            RecordSet orgPickingNdlIrregularRS = ( (RecordSet[])grembn.value)[2];
            RecordSet orgPickingNdlBoxedRS = ( (RecordSet[])grembn.value)[3];
            // The clones start empty with the same layouts. They are reassigned to section sets
            // later and cleared after each note is saved.
            RecordSet picknoteBulkRS = (RecordSet)orgPickingNdlDBRRS.clone();
            RecordSet picknoteAssortedRS = (RecordSet)
                    orgPickingNdlIrregularRS.clone();
            RecordSet picknoteBoxedRS = (RecordSet)
                    orgPickingNdlBoxedRS.clone();
            // Working sets: boxItemTmpRs holds boxes with BXI_ENABLED T, cartonTmpRs boxes with
            // BXI_ENABLED F, stockAll assorted rows and allocProdRows bulk rows. Each is split
            // into note sections afterwards.
            RecordSet boxItemTmpRs = new RecordSet();
            RecordSet cartonTmpRs = new RecordSet();
            RecordSet stockAll = new RecordSet();
            RecordSet allocProdRows = new RecordSet();
            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            // PICKING_BULK_BXI_SUPPLY_MODE decides whether bulk order lines may be served from
            // assorted stock: S uses stock rows whose EGN_STR has no '|' and starts with the
            // product's SPEC_ID and '=', M uses any EGN_STR of the same class, color and edition,
            // and other values leave bulk lines as ordered. The value is upper-cased, so s and m
            // also work.
            String bulkBxiSupplyMode = sysParameter.getValue("PICKING_BULK_BXI_SUPPLY_MODE");
            bulkBxiSupplyMode = bulkBxiSupplyMode.toUpperCase();
            // When this setting is CN, each generated note is confirmed right after it is added.
            String progressWhenGen = sysParameter.getValue("PKN_PROGRESS_WHEN_GENERATED");

            //区分库存位置和不区分库存位置型仓库提货单明细产生规则差异
            if(!warehouseLocAdopted){
                // Without locations every row gets Global.GLOBAL_ID as ZONE_ID and LOC_ID, so zone
                // splitting never separates rows and no location stock is checked. Quantities come
                // straight from the order's expected amounts.
                if(boxReqd){
                    // The same SQL runs twice, once with BXI_ENABLED T and once with F, splitting
                    // the ordered STB_BOX boxes between boxItemTmpRs and cartonTmpRs; boxes
                    // missing from BOX drop out through the inner join.
                    String sql = "SELECT A.BOX_CODE, C.PROD_CLS_ID, C.BRAND_ID, " +
                                             (prodCatLength > 0 ?
                                                "$SUBSTR$(C.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
                                                "C.PROD_CAT_ID, ") +
                                             Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
                                             " AS LOC_ID, A.EXPD_BOX AS ALLOC_BOX " +
                                             "FROM ((STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
                                             "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                                             "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
                                             "B.BXI_ENABLED = :BXI_ENABLED " +
                                             "ORDER BY A.BOX_CODE ASC";
                    prodNs.prepare(sql);
                    prodNs.setBigDecimal("UNIT_ID", unitId);
                    prodNs.setString("STB_NUM", gdnNum);
                    prodNs.setString("BXI_ENABLED", "T");
                    rs = prodNs.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, boxItemTmpRs);

                    // Prepared again with the same text, this time with F bound for BXI_ENABLED.
                    prodNs.prepare(sql);
                    prodNs.setBigDecimal("UNIT_ID", unitId);
                    prodNs.setString("STB_NUM", gdnNum);
                    prodNs.setString("BXI_ENABLED", "F");
                    rs = prodNs.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs,
                                                                                        cartonTmpRs);

                }else if(!boxReqd && boxItem){
                    // Assorted order lines are taken unchanged from STB_BXI, with EXPD_BOX as
                    // ALLOC_BOX.
                    prodNs.prepare(
                        "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.EXPD_BOX AS ALLOC_BOX, B.BRAND_ID, " +
                        (prodCatLength > 0 ?
                         "$SUBSTR$(B.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
                         "B.PROD_CAT_ID, ") +
                        Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
                        " AS LOC_ID " +
                        "FROM STB_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                        "ORDER BY A.PROD_CLS_ID ASC");
                    prodNs.setBigDecimal("UNIT_ID", unitId);
                    prodNs.setString("STB_NUM", gdnNum);
                    rs = prodNs.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, stockAll);
                }else if(!boxReqd && !boxItem){
                    // Bulk order lines come from STB_DTL with EXPD_QTY as ALLOC_QTY, ordered by
                    // PROD_ID, which is also the order of the S-mode stock rows.
                    prodNs.prepare(
                        "SELECT A.PROD_ID, H.PROD_CLS_ID, H.COLOR_ID, H.EDITION, H.SPEC_ID, I.BRAND_ID, " +
                        (prodCatLength > 0 ?
                         "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
                         "I.PROD_CAT_ID, ") +
                        " A.EXPD_QTY AS ALLOC_QTY, " + Global.GLOBAL_ID +
                        " AS ZONE_ID, " + Global.GLOBAL_ID + " AS LOC_ID " +
                        "FROM ((STB_DTL A " +
                        "INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
                        "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                        "ORDER BY A.PROD_ID ASC");
                    prodNs.setBigDecimal("UNIT_ID", unitId);
                    prodNs.setString("STB_NUM", gdnNum);
                    rs = prodNs.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, allocProdRows);
                    // Assorted supply for bulk lines is tried only when the warehouse has
                    // AST_ADOPTED on.
                    if(astAdopted && bulkBxiSupplyMode != null){
                        if(bulkBxiSupplyMode.equals("S")){
                            // Lists, for each product of the order, warehouse assorted stock whose
                            // EGN_STR has no '|', starts with the product's SPEC_ID and '=', and
                            // either has no '@' or names the receiving unit after it. STK_BOX is
                            // free boxes (on hand minus committed), BOX starts as the ordered
                            // quantity, and larger UNIT_QTY comes first within a product.
                            prodNs.prepare(
                                "SELECT A.PROD_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.BRAND_ID, A.PROD_CAT_ID, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, A.EXPD_QTY AS BOX, 0 AS ALLOC_BOX, " +
                                Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
                                " AS LOC_ID, 'T' AS HAS_STK " +
                                "FROM $@ACCESS@($" +
                                "(" +
                                "SELECT " + warehouseId +
                                " AS WAREH_ID, A.PROD_ID, A.EXPD_QTY, B.PROD_CLS_ID, " +
                                "B.COLOR_ID, B.EDITION, B.SPEC_ID, C.BRAND_ID, " +
                                (prodCatLength > 0 ?
                                 "$SUBSTR$(C.PROD_CAT_ID, 1, " + prodCatLength +
                                 ") AS PROD_CAT_ID " : "C.PROD_CAT_ID ") +
                                "FROM $@ACCESS@((" +
                                "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                                "$@ACCESS@)$ " +
                                "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" +
                                "$@ACCESS@)$ " +
                                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                                ") A INNER JOIN WAREH_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                                "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                                "AND $POS$(B.EGN_STR, '|') = 0 " +
                                "AND $POS$(B.EGN_STR, $NUMBERTOSTR$(A.SPEC_ID) $+$ '=') = 1 " +
                                "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                                rcvUnitId + "))" +
                                "$@ACCESS@)$ WHERE B.STK_ON_HAND > B.QTY_CMTD " +
                                "ORDER BY A.PROD_ID ASC, B.UNIT_QTY DESC");
                            prodNs.setBigDecimal("UNIT_ID", unitId);
                            prodNs.setString("STB_NUM", gdnNum);
                            rs = prodNs.executeQuery();
                            RecordSetHelper.loadFromResultSet(rs, stockAll);

                            // Walks the stock rows in product order. alloc holds the quantity of
                            // the product still to cover and is reset at each new PROD_ID. Each
                            // row takes min(free boxes, alloc / UNIT_QTY) whole boxes, and the
                            // units covered are deducted from alloc and from the product's
                            // ALLOC_QTY in allocProdRows. Example: a product needs 25, with rows
                            // of 10 per box (1 free) and 6 per box (5 free): the first row takes 1
                            // box (15 left), the second takes 2 boxes (3 left), and 3 units stay
                            // as bulk.
                            if(stockAll.recordCount() > 0){
                                BigDecimal prodId = stockAll.getRecord(0).getField("PROD_ID").getNumber();
                                BigDecimal unitQty = stockAll.getRecord(0).getField("UNIT_QTY").getNumber();
                                BigDecimal alloc = stockAll.getRecord(0).getField("BOX").getNumber();
                                BigDecimal allocBox;
                                for(i = 0; i < stockAll.recordCount(); i ++){
                                    // A row of the same product keeps the running alloc; a new
                                    // product reloads alloc and unitQty from the row.
                                    if(prodId.equals(stockAll.getRecord(i).getField("PROD_ID").getNumber())){
                                    }else{
                                        prodId = stockAll.getRecord(i).getField("PROD_ID").getNumber();
                                        alloc = stockAll.getRecord(i).getField("BOX").getNumber();
                                        unitQty = stockAll.getRecord(i).getField("UNIT_QTY").getNumber();
                                    }
                                    if(alloc.compareTo(BigDecimal.ZERO) > 0){
                                        // alloc.intValue() / unitQty.intValue() is integer
                                        // division, so Math.floor leaves it unchanged; the minimum
                                        // with the free boxes is then wrapped as a BigDecimal.
                                        allocBox = new BigDecimal(Math.min(stockAll.getRecord(i).
                                                getField("STK_BOX").getNumber().intValue(),
                                                                                                             Math.floor(alloc.intValue() /
                                                unitQty.intValue())));
                                        stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(
                                                stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                                                add(allocBox));
                                        // alloc drops by the units the boxes hold, not by the box
                                        // count.
                                        alloc = alloc.subtract(allocBox.multiply(unitQty));
                                        if (allocBox.compareTo(BigDecimal.ZERO) > 0) {
                                            // locate finds the product's bulk row by PROD_ID. The
                                            // deduction uses the stock row's ALLOC_BOX, which
                                            // equals allocBox because each stock row is visited
                                            // once and starts at 0.
                                            j = allocProdRows.locate(0, "PROD_ID", prodId, 0);
                                            BigDecimal tmpQty = allocProdRows.getRecord(j).getField("ALLOC_QTY").getNumber().subtract(
                                                    stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                                                    multiply(unitQty));
                                            allocProdRows.getRecord(j).getField("ALLOC_QTY").setNumber(tmpQty);
                                        }else{
                                            // Rows that supply nothing are deleted and i is
                                            // stepped back, so the loop's i++ lands on the row
                                            // that has moved into this index.
                                            stockAll.delete(i);-- i;
                                        }
                                    }else{
                                        stockAll.delete(i);-- i;
                                    }
                                }
                            }
                        }else if(bulkBxiSupplyMode.equals("M")){
                            // Lists, for each class, color and edition on the order, all free
                            // assorted stock of the warehouse whose EGN_STR names no unit or the
                            // receiving unit. The ordering keeps the rows of one
                            // class/color/edition together.
                            prodNs.prepare(
                                "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, 0 AS BOX, 0 AS ALLOC_BOX, " +
                                Global.GLOBAL_ID + " AS ZONE_ID, " + Global.GLOBAL_ID +
                                " AS LOC_ID, 'T' AS HAS_STK " +
                                "FROM $@ACCESS@($" +
                                "(" +
                                "SELECT DISTINCT " + warehouseId +
                                " AS WAREH_ID, B.PROD_CLS_ID, " +
                                "B.COLOR_ID, B.EDITION " +
                                "FROM $@ACCESS@(" +
                                "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                                "$@ACCESS@)$ " +
                                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                                ") A INNER JOIN WAREH_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                                "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                                "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                                rcvUnitId + ")" + ")$@ACCESS@)$ " +
                                "WHERE B.STK_ON_HAND > B.QTY_CMTD " +
                                "ORDER BY A.PROD_CLS_ID ASC, B.COLOR_ID DESC, A.EDITION ASC ");
                            prodNs.setBigDecimal("UNIT_ID", unitId);
                            prodNs.setString("STB_NUM", gdnNum);
                            rs = prodNs.executeQuery();
                            RecordSetHelper.loadFromResultSet(rs, stockAll);
                            // Mode M supply runs only when some stock row was found.
                            if(stockAll.recordCount() > 0){
                                // stockAstIndex groups the bulk rows by class, color and edition.
                                // The ALLOC_QTY deductions below are made on the records it lists
                                // and later read back from allocProdRows.
                                Index stockAstIndex = new Index(new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION"});
                                stockAstIndex.build(allocProdRows);
                                int currentIdx = 0, nextIdx = 0;
                                EigenStringHome eigenStringHome = WaiterFactory.getWaiter(EigenStringHome.class);
                                boolean pickCapable;
                                BigDecimal pickBox;
                                int maxPickBox;
                                BigDecimal boxPickNum;
                                int m;
                                BigDecimal prodClsId = stockAll.getRecord(0).getField("PROD_CLS_ID").getNumber();
                                BigDecimal colorId =stockAll.getRecord(0).getField("COLOR_ID").getNumber();
                                String edition = stockAll.getRecord(0).getField("EDITION").getString();
                                // The inner loop finds nextIdx, the first row with a different
                                // class/color/edition, and preloads that key for the next group.
                                // When none is found, nextIdx still equals currentIdx and is set
                                // to the end of the set.
                                for (i = 0; i < stockAll.recordCount(); i++) {
                                    for (j = i; j < stockAll.recordCount(); j++) {
                                        if (prodClsId.equals(stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber()) &&
                                                colorId.equals(stockAll.getRecord(j).getField("COLOR_ID").getNumber()) &&
                                                edition.equals(stockAll.getRecord(j).getField("EDITION").getString())) {
                                        }
                                        else {
                                            nextIdx = j;
                                            prodClsId = stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber();
                                            colorId =stockAll.getRecord(j).getField("COLOR_ID").getNumber();
                                            edition = stockAll.getRecord(j).getField("EDITION").getString();
                                            break;
                                        }
                                    }
                                    if (currentIdx == nextIdx) {
                                        nextIdx = stockAll.recordCount();
                                    }
                                    // stockAstList holds the bulk rows of the group's class, color
                                    // and edition, which the picked boxes are deducted from.
                                    Record[] stockAstList = stockAstIndex.list(new Object[] {
                                        stockAll.getRecord(currentIdx).getField("PROD_CLS_ID").getNumber(),
                                        stockAll.getRecord(currentIdx).getField("COLOR_ID").getNumber(),
                                        stockAll.getRecord(currentIdx).getField("EDITION").getString()});
                                    // Each round scores every stocked box row of the group with
                                    // calcProportionalQty and keeps the highest score as m. A
                                    // round without a positive score leaves pickCapable false and
                                    // ends the group.
                                    do {
                                        pickCapable = false;
                                        boxPickNum = BigDecimal.ZERO;
                                        m = -1;
                                        // m stays -1 when no row scores above zero, and the test
                                        // after the loop then skips the pick.
                                        for (j = currentIdx; j < nextIdx; j++) {
                                            if (stockAll.getRecord(j).getField("STK_BOX").getNumber().
                                                    compareTo(BigDecimal.ZERO) > 0) {
                                                pickBox = calcProportionalQty(stockAll.getRecord(j).getField("EGN_STR").
                                                        getString(), stockAll.getRecord(j).getField("UNIT_QTY").getNumber(),
                                                        stockAstList, "ALLOC_QTY");
                                                if (boxPickNum.compareTo(pickBox) < 0) {
                                                    boxPickNum = pickBox;
                                                    m = j;
                                                }
                                            }
                                        }
                                        // The score only chooses the box row; how many boxes are
                                        // taken is worked out from the spec quantities below.
                                        if (boxPickNum.compareTo(BigDecimal.ZERO) > 0) {
                                            BigDecimal[][] basics = eigenStringHome.parse(
                                                    stockAll.getRecord(m).getField("EGN_STR").getString());
                                            // maxPickBox is the number of whole boxes the
                                            // remaining bulk quantities can take: the minimum over
                                            // the box's specs of remaining quantity divided by
                                            // per-box quantity, rounded down. Example: a box
                                            // holding 2 of spec X and 1 of spec Y with 7 X and 5 Y
                                            // still needed gives min(3, 5) = 3 boxes; with 2 boxes
                                            // free, 2 are taken, leaving 3 X and 3 Y.
                                            maxPickBox = -1;
                                            for (int n = 0; n < basics.length; n++) {
                                                BigDecimal totalPickQty = BigDecimal.ZERO;
                                                for (int k = 0; k < stockAstList.length; k++) {
                                                    if (basics[n][0].compareTo(stockAstList[k].getField(
                                                            "SPEC_ID").getNumber()) == 0) {
                                                        totalPickQty = totalPickQty.add(stockAstList[k].
                                                                getField("ALLOC_QTY").getNumber());
                                                    }
                                                }
                                                // Scale 4 with FLOOR, followed by intValue(), drops
                                                // the fraction.
                                                BigDecimal pickBoxSpecScope = totalPickQty.divide(basics[n][1],
                                                        4, RoundingMode.FLOOR);
                                                if (maxPickBox == -1) {
                                                    maxPickBox = pickBoxSpecScope.intValue();
                                                }
                                                else {
                                                    maxPickBox = Math.min(maxPickBox, pickBoxSpecScope.intValue());
                                                }
                                            }
                                            // maxPickBox of zero means the box type does not fit
                                            // the remaining quantities; pickCapable stays false
                                            // and the group ends.
                                            if(maxPickBox > 0){
                                                pickBox = new BigDecimal(Math.min(stockAll.getRecord(m).getField("STK_BOX").getNumber().intValue(), maxPickBox));
                                                stockAll.getRecord(m).getField("ALLOC_BOX").setNumber(
                                                        stockAll.getRecord(m).getField("ALLOC_BOX").getNumber().
                                                        add(pickBox));
                                                stockAll.getRecord(m).getField("STK_BOX").setNumber(
                                                        stockAll.getRecord(m).getField("STK_BOX").getNumber().
                                                        subtract(pickBox));
                                                stockAll.getRecord(m).post();
                                                // pickBox times the per-box quantity is deducted
                                                // from the first bulk row of each spec; the break
                                                // means only one row per spec is reduced.
                                                for (int n = 0; n < basics.length; n++) {
                                                    for (int k = 0; k < stockAstList.length; k++) {
                                                        if (basics[n][0].compareTo(stockAstList[k].
                                                                getField("SPEC_ID").getNumber()) == 0) {
                                                            stockAstList[k].getField("ALLOC_QTY").setNumber(
                                                                    stockAstList[k].getField("ALLOC_QTY").getNumber().
                                                                    subtract(
                                                                            pickBox.multiply(basics[n][1])));
                                                            stockAstList[k].post();
                                                            break;
                                                        }
                                                    }
                                                }
                                                pickCapable = true;
                                            }
                                        }
                                    }
                                    while (pickCapable && !allNegative(stockAstList, "ALLOC_QTY"));
                                    // i = nextIdx - 1, so the for loop's increment starts the next
                                    // group at nextIdx.
                                    currentIdx = nextIdx;
                                    i = nextIdx - 1;
                                }
                            }
                        }
                        // After supply, bulk rows fully covered (ALLOC_QTY exactly 0) and stock
                        // rows given no boxes are removed, scanning backward so deletions do not
                        // skip rows. This runs only when some stock row was found.
                        if(stockAll.recordCount() > 0){
                            for (i = allocProdRows.recordCount() - 1; i >= 0; i --){
                                if(allocProdRows.getRecord(i).getField("ALLOC_QTY").getNumber().compareTo(BigDecimal.ZERO) == 0){
                                    allocProdRows.delete(i);
                                }
                            }
                            for (i = stockAll.recordCount() - 1; i >= 0; i --){
                                if(stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().compareTo(BigDecimal.ZERO) == 0){
                                    stockAll.delete(i);
                                }
                            }
                        }
                    }
                }
            }else{
                String zonePickingRule = sysParameter.getValue("PICKING_RULE_FRAGMENT_FIRST").toUpperCase();
                if(!zonePickingRule.equals("F") && !zonePickingRule.equals("I")){
                    zonePickingRule = "T";
                }
                if(boxReqd){ //按箱订货
                    // Each ordered box is placed at a location holding at least one free box of
                    // that code in an AD or AL location, using MIN(ZONE_ID) and MIN(LOC_ID), each
                    // taken separately. Without such stock the delivery zone and location are used
                    // and HAS_STK is F.
                    prodNs.prepare("SELECT A.BOX_CODE, B.PROD_CLS_ID, Z.BRAND_ID, " +
                        (prodCatLength > 0 ?
                        "$SUBSTR$(Z.PROD_CAT_ID, 1, " + prodCatLength +
                        ") AS PROD_CAT_ID, " : "Z.PROD_CAT_ID, ") +
                        "A.EXPD_BOX AS ALLOC_BOX, " +
                        "$IIF$(MIN(C.ZONE_ID) IS NULL, " + delvZoneId + ", MIN(C.ZONE_ID)) AS ZONE_ID, " +
                        "$IIF$(MIN(C.LOC_ID) IS NULL, " + delvLocId + ", MIN(C.LOC_ID)) AS LOC_ID, $IIF$(MIN(C.LOC_ID) IS NULL, 'F', 'T') AS HAS_STK " +
                        "FROM $@ACCESS@(" +
                        "(($STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)$@ACCESS@)$ " +
                        "LEFT OUTER JOIN PROD_CLS Z ON (B.PROD_CLS_ID = Z.PROD_CLS_ID)$@ACCESS@)$ " +
                        "LEFT OUTER JOIN " +
                        "(" +
                        "SELECT A.BOX_CODE, A.LOC_ID, B.ZONE_ID " +
                        "FROM (LOC_BST A LEFT OUTER JOIN WAREH_LOC B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)) " +
                        "\tWHERE A.WAREH_ID = " + warehouseId + " AND (A.STK_ON_HAND - A.QTY_CMTD) >= 1 AND B.LOC_PROP IN ('AD','AL')" +
                        ") C ON (A.BOX_CODE = C.BOX_CODE)$@ACCESS@)$ " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
                        "B.BXI_ENABLED = :BXI_ENABLED " +
                        "GROUP BY A.BOX_CODE, B.PROD_CLS_ID, Z.BRAND_ID, " +
                        (prodCatLength > 0 ?
                        "$SUBSTR$(Z.PROD_CAT_ID, 1, " + prodCatLength +
                        "), " : "Z.PROD_CAT_ID, ") +
                        "A.EXPD_BOX ");
                        prodNs.setBigDecimal("UNIT_ID", unitId);
                        prodNs.setString("STB_NUM", gdnNum);
                        prodNs.setString("BXI_ENABLED", "T");
                        rs = prodNs.executeQuery();
                        RecordSetHelper.loadFromResultSet(rs, boxItemTmpRs);
                        // The statement keeps its prepared text; rebinding with BXI_ENABLED F
                        // fetches the cartons into cartonTmpRs.
                        prodNs.setBigDecimal("UNIT_ID", unitId);
                        prodNs.setString("STB_NUM", gdnNum);
                        prodNs.setString("BXI_ENABLED", "F");
                        rs = prodNs.executeQuery();
                        RecordSetHelper.loadFromResultSet(rs, cartonTmpRs);
                }else if(!boxReqd && boxItem){
                    //按拼箱提货
                    boolean supplyMakingUp = false;
                    // Counting the order's STB_BXI rows decides whether the composite stock source
                    // below is built.
                    prodNs.prepare("SELECT COUNT(*) AS CNT FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    prodNs.setBigDecimal("UNIT_ID", unitId);
                    prodNs.setString("STB_NUM", gdnNum);
                    rs = prodNs.executeQuery();
                    if(rs.next() && rs.getInt("CNT") > 0){
                        supplyMakingUp = true;
                    }
                    rs.close();
                    String stockStr;
                    // supplyMakingUp selects the composite stock source; otherwise LOC_AST is used
                    // as is.
                    if(supplyMakingUp){
                        //单号直接拼入SQL，需转义单引号
                        String gdnNumSql = gdnNum == null ? null : gdnNum.replace("'", "''");
                        // The composite source sums three UNION ALL parts per warehouse, class,
                        // color, edition, SAT_ID, EGN_STR and location, and keeps groups with more
                        // on hand than committed. The parts are: LOC_AST rows matching order lines
                        // whose SAT_ID is not Global.UNKNOWN_ID; for lines with SAT_ID equal to
                        // Global.UNKNOWN_ID, the LOC_STK of each product named by the EGN_TBL_DTL
                        // rows of their EGN_STR; and negated LOC_AST stock of those classes spread
                        // per spec by EGN_TBL_DTL.QTY.
                        stockStr = "(SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.LOC_ID, " +
                        "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_CMTD) AS QTY_CMTD FROM " +
                        "(SELECT B.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.SAT_ID, B.EGN_STR, B.LOC_ID, B.STK_ON_HAND, B.QTY_CMTD " +
                        "FROM STB_BXI A INNER JOIN LOC_AST B ON (B.WAREH_ID = " + warehouseId +
                        " AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                        "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR) " +
                        "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = '" + gdnNumSql + "'" +
                        " AND A.SAT_ID <> " + Global.UNKNOWN_ID + " UNION ALL " +
                        "SELECT C.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, " +
                        "C.LOC_ID, C.STK_ON_HAND, C.QTY_CMTD " +
                        "FROM (" +
                        "(" +
                        "(SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, B.SPEC_ID " +
                        "FROM STB_BXI A INNER JOIN EGN_TBL_DTL B " +
                        "ON (A.EGN_STR = B.EGN_STR) " +
                        "WHERE UNIT_ID = " + unitId + " AND STB_NUM = '" + gdnNumSql + "'" +
                        " AND SAT_ID = " + Global.UNKNOWN_ID + ") A " +
                        "INNER JOIN PRODUCT B " +
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                        "A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)) " +
                        "INNER JOIN LOC_STK C " +
                        "ON (C.WAREH_ID = " + warehouseId + " AND B.PROD_ID = C.PROD_ID)" +
                        ")" +
                        " UNION ALL " +
                        "SELECT B.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, " + Global.UNKNOWN_ID + " AS SAT_ID, " +
                        "($NUMBERTOSTR$(C.SPEC_ID) $+$ '=1') AS EGN_STR, " +
                        "B.LOC_ID, (0 - B.STK_ON_HAND * C.QTY) AS STK_ON_HAND, (0 - B.QTY_CMTD * C.QTY) AS QTY_CMTD " +
                        "FROM (" +
                        "(" +
                        "(SELECT DISTINCT PROD_CLS_ID, COLOR_ID, EDITION " +
                        "FROM STB_BXI " +
                        "WHERE UNIT_ID = " + unitId + " AND STB_NUM = '" + gdnNumSql + "'" +
                        " AND SAT_ID = " + Global.UNKNOWN_ID + ") A INNER JOIN LOC_AST B " +
                        "ON (B.WAREH_ID = " + warehouseId +
                        " AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                        "A.EDITION = B.EDITION)) " +
                        "INNER JOIN EGN_TBL_DTL C " +
                        "ON (B.EGN_STR = C.EGN_STR)) " +
                        ") A " +
                        "GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.LOC_ID " +
                        "HAVING SUM(A.STK_ON_HAND) > SUM(A.QTY_CMTD))";
                    }else{
                        // With no STB_BXI rows, plain LOC_AST is the stock source.
                        stockStr = "LOC_AST";
                    }
                    // The chosen source is wrapped with the location table, keeping only free
                    // stock at locations whose LOC_PROP is AD or AL.
                    stockStr = "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LOC_ID, B.LOC_NUM, A.STK_ON_HAND, A.QTY_CMTD, B.ZONE_ID " +
                                         "FROM (" + stockStr + " A INNER JOIN WAREH_LOC B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)) " +
                                         "WHERE A.WAREH_ID = " + warehouseId + " AND (A.STK_ON_HAND - A.QTY_CMTD) > 0 AND B.LOC_PROP IN ('AD','AL')";
                    // Each STB_BXI line yields one row per stocked location, or one row with a
                    // null LOC_ID when none has stock. Rows are ordered by class, color, edition
                    // and EGN_STR, then by free stock (ascending for rule T, descending for F) and
                    // by location number.
                    prodNs.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.EXPD_BOX AS BOX, 0 AS ALLOC_BOX, Z.BRAND_ID, " +
                                                 (prodCatLength > 0
                                                    ?
                                                    "$SUBSTR$(Z.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, "
                                                    : "Z.PROD_CAT_ID, ")
                                                 + "B.ZONE_ID, B.LOC_ID, B.LOC_NUM, (B.STK_ON_HAND - B.QTY_CMTD) AS STK_BOX, 'T' AS HAS_STK " +
                                                 "FROM $@ACCESS@(($STB_BXI A " +
                                                 "LEFT OUTER JOIN PROD_CLS Z ON (A.PROD_CLS_ID = Z.PROD_CLS_ID)$@ACCESS@)$ " +
                                                 "LEFT OUTER JOIN " +
                                                 "(" + stockStr +
                                                 ") B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                                                 "A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)$@ACCESS@)$ " +
                                                 "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
                                                 "(B.LOC_ID IS NULL OR (B.STK_ON_HAND - B.QTY_CMTD) > 0) " +
                                                 "ORDER BY A.PROD_CLS_ID ASC, A.COLOR_ID ASC, A.EDITION ASC, A.EGN_STR ASC, " +
                                                 (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
                                                    "(B.STK_ON_HAND - B.QTY_CMTD) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
                                                 "B.LOC_NUM");
                    prodNs.setBigDecimal("UNIT_ID", unitId);
                    prodNs.setString("STB_NUM", gdnNum);
                    rs = prodNs.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, stockAll);
                    // Allocates each group's ordered boxes (BOX) over its location rows in order.
                    // A row with a null LOC_ID takes the whole remainder at the delivery location,
                    // a stocked row takes min(remainder, STK_BOX), and rows reached after the
                    // remainder is used up are deleted. Example: 10 boxes ordered and locations
                    // with 4 and 3 free give rows of 4 and 3 plus a delivery-location row of 3
                    // with HAS_STK F.
                    if(stockAll.recordCount() > 0){
                        BigDecimal prodClsId = stockAll.getRecord(0).getField("PROD_CLS_ID").getNumber();
                        BigDecimal colorId =stockAll.getRecord(0).getField("COLOR_ID").getNumber();
                        String edition = stockAll.getRecord(0).getField("EDITION").getString();
                        String egnStr = stockAll.getRecord(0).getField("EGN_STR").getString();
                        BigDecimal satId = null;
                        BigDecimal unitQty;
                        BigDecimal alloc;
                        if(!stockAll.getRecord(0).getField("SAT_ID").isNull()){
                            satId = stockAll.getRecord(0).getField("SAT_ID").getNumber();
                        }
                        unitQty = stockAll.getRecord(0).getField("UNIT_QTY").getNumber();
                        alloc = stockAll.getRecord(0).getField("BOX").getNumber();
                        // i is advanced by hand because rows are inserted and deleted during the
                        // walk.
                        i = 0;
                        while(i < stockAll.recordCount()){
                            if(prodClsId.equals(stockAll.getRecord(i).getField("PROD_CLS_ID").getNumber()) &&
                                 colorId.equals(stockAll.getRecord(i).getField("COLOR_ID").getNumber()) &&
                                 edition.equals(stockAll.getRecord(i).getField("EDITION").getString()) &&
                                 egnStr.equals(stockAll.getRecord(i).getField("EGN_STR").getString())){
                            }else{
                                //上一组尚有未分配箱数时，补一条从发货库位提货的记录
                                if(alloc.compareTo(BigDecimal.ZERO) != 0){
                                    // insert(i) places the shortfall row before the first row of
                                    // the next group, and i++ moves back onto that row.
                                    record = stockAll.insert(i);
                                    record.getField("PROD_CLS_ID").setNumber(prodClsId);
                                    record.getField("COLOR_ID").setNumber(colorId);
                                    record.getField("EDITION").setString(edition);
                                    record.getField("EGN_STR").setString(egnStr);
                                    record.getField("SAT_ID").setNumber(satId);
                                    record.getField("UNIT_QTY").setNumber(unitQty);

                                    record.getField("ZONE_ID").setNumber(delvZoneId);
                                    record.getField("LOC_ID").setNumber(delvLocId);
                                    record.getField("HAS_STK").setString("F");

                                    record.getField("ALLOC_BOX").setNumber(alloc);
                                    record.post(); i++;
                                }
                                // The next group starts from row i with its own ordered boxes,
                                // SAT_ID and UNIT_QTY.
                                prodClsId = stockAll.getRecord(i).getField("PROD_CLS_ID").getNumber();
                                colorId =stockAll.getRecord(i).getField("COLOR_ID").getNumber();
                                edition = stockAll.getRecord(i).getField("EDITION").getString();
                                egnStr = stockAll.getRecord(i).getField("EGN_STR").getString();
                                alloc = stockAll.getRecord(i).getField("BOX").getNumber();
                                if(!stockAll.getRecord(i).getField("SAT_ID").isNull()){
                                    satId = stockAll.getRecord(i).getField("SAT_ID").getNumber();
                                }else{
                                    satId = null;
                                }
                                unitQty = stockAll.getRecord(i).getField("UNIT_QTY").getNumber();
                            }
                            //仍有未分配箱数时
                            if(alloc.compareTo(BigDecimal.ZERO) > 0){
                                //当行无库存标志时
                                if(stockAll.getRecord(i).getField("LOC_ID").isNull()){
                                    //从发货库位提货
                                    stockAll.getRecord(i).getField("LOC_ID").setNumber(delvLocId);
                                    stockAll.getRecord(i).getField("ZONE_ID").setNumber(delvZoneId);

                                    stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(alloc);
                                    alloc = BigDecimal.ZERO;
                                    stockAll.getRecord(i).getField("HAS_STK").setString("F");
                                }else{
                                    //计算提货箱数
                                    BigDecimal alloc1 = new BigDecimal(Math.min(alloc.intValue(), stockAll.getRecord(i).getField("STK_BOX").getNumber().intValue()));
                                    // intValue() drops fractions, so the amounts are handled as
                                    // whole boxes.
                                    stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(alloc1);
                                    alloc = alloc.subtract(alloc1);
                                }
                                i ++;
                            }else{
                                //删除此记录
                                stockAll.delete(i);
                            }
                        }
                        // The last group's shortfall is appended after the loop, because there is
                        // no next group to trigger it.
                        if(alloc.compareTo(BigDecimal.ZERO) != 0){
                            record = stockAll.append();
                            record.getField("PROD_CLS_ID").setNumber(prodClsId);
                            record.getField("COLOR_ID").setNumber(colorId);
                            record.getField("EDITION").setString(edition);
                            record.getField("EGN_STR").setString(egnStr);
                            record.getField("SAT_ID").setNumber(satId);
                            record.getField("UNIT_QTY").setNumber(unitQty);

                            record.getField("ZONE_ID").setNumber(delvZoneId);
                            record.getField("LOC_ID").setNumber(delvLocId);
                            record.getField("HAS_STK").setString("F");
                            record.getField("ALLOC_BOX").setNumber(alloc);
                            record.post();
                        }
                    }
                }else if(!boxReqd && !boxItem){
                    // orgRS holds the ordered bulk quantity per product; assorted supply deducts
                    // from it, and what remains drives the location allocation.
                    RecordSet orgRS = new RecordSet();
                    //获取订货明细
                    prodNs.prepare(
                        "SELECT A.PROD_ID, H.PROD_CLS_ID, H.COLOR_ID, H.EDITION, H.SPEC_ID, I.BRAND_ID, " +
                        (prodCatLength > 0 ?
                         "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
                         "I.PROD_CAT_ID, ") +
                        " A.EXPD_QTY AS ALLOC_QTY, " + Global.GLOBAL_ID +
                        " AS ZONE_ID, " + Global.GLOBAL_ID + " AS LOC_ID " +
                        "FROM ((STB_DTL A " +
                        "INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)) " +
                        "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                        "ORDER BY A.PROD_ID ASC");
                    prodNs.setBigDecimal("UNIT_ID", unitId);
                    prodNs.setString("STB_NUM", gdnNum);
                    rs = prodNs.executeQuery();
                    RecordSetHelper.loadFromResultSet(rs, orgRS);
                        //获取备货明细
                        prodNs.prepare(
                            "SELECT A.PROD_ID, I.PROD_CLS_ID, I.BRAND_ID, " +
                            (prodCatLength > 0 ?
                             "$SUBSTR$(I.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID, " :
                             "I.PROD_CAT_ID, ")  +
                            "B.LOC_ID, B.ZONE_ID, B.LOC_NUM, " +
                            "(B.STK_ON_HAND - B.QTY_CMTD - $IIF$(D.AST_QTY IS NULL, 0, D.AST_QTY) - $IIF$(E.BST_QTY IS NULL, 0, E.BST_QTY)) AS STK_QTY, " +
                            "A.EXPD_QTY AS QTY, 0 AS ALLOC_QTY, 'T' AS HAS_STK " +
                            "FROM $@ACCESS@((((($STB_DTL A " +
                            "LEFT OUTER JOIN " +
                            "(" +
                            "SELECT A.PROD_ID, A.LOC_ID, B.ZONE_ID, B.LOC_NUM, A.STK_ON_HAND, A.QTY_CMTD " +
                            "FROM (LOC_STK A LEFT OUTER JOIN WAREH_LOC B " +
                            "ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID)) " +
                            "\tWHERE A.WAREH_ID = " + warehouseId + " AND B.LOC_PROP IN ('AD','AL') AND (A.STK_ON_HAND - A.QTY_CMTD) > 0" +
                            ") B " +
                            "ON (A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN " +
                            "(" +
                            "SELECT B.PROD_ID, A.LOC_ID, $IIF$(SUM(A.QTY) IS NULL, 0, SUM(A.QTY)) AS AST_QTY " +
                            "FROM (" +
                            "(" +
                            "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.LOC_ID, B.SPEC_ID, (A.STK_ON_HAND - A.QTY_CMTD) * A.UNIT_QTY AS QTY " +
                            "FROM LOC_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR) " +
                            "WHERE A.WAREH_ID = " + warehouseId + " AND (A.STK_ON_HAND - A.QTY_CMTD) > 0" +
                            ") A " +
                            "INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID)" +
                            ")" +
                            "GROUP BY A.LOC_ID, B.PROD_ID" +
                            ") D " +
                            "ON (B.PROD_ID = D.PROD_ID AND B.LOC_ID = D.LOC_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN " +
                            "(" +
                            "SELECT A.LOC_ID, B.PROD_ID, SUM((A.STK_ON_HAND - A.QTY_CMTD) * B.QTY) AS BST_QTY " +
                            "FROM LOC_BST A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) " +
                            "WHERE A.WAREH_ID = " + warehouseId + " AND A.BXI_ENABLED = 'F' AND (A.STK_ON_HAND - A.QTY_CMTD) > 0 " +
                            "GROUP BY A.LOC_ID, B.PROD_ID" +
                            ") E " +
                            "ON (B.PROD_ID = E.PROD_ID AND B.LOC_ID = E.LOC_ID)" +
                            "$@ACCESS@)$ INNER JOIN PRODUCT H ON (A.PROD_ID = H.PROD_ID)$@ACCESS@)$ " +
                            "INNER JOIN PROD_CLS I ON (H.PROD_CLS_ID = I.PROD_CLS_ID)$@ACCESS@)$ " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND " +
                            "(B.LOC_ID IS NULL OR (B.STK_ON_HAND - B.QTY_CMTD - $IIF$(D.AST_QTY IS NULL, 0, D.AST_QTY) - $IIF$(E.BST_QTY IS NULL, 0, E.BST_QTY)) > 0)" +
                            " ORDER BY A.PROD_ID ASC, " +
                            (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
                            "(B.STK_ON_HAND - B.QTY_CMTD - $IIF$(D.AST_QTY IS NULL, 0, D.AST_QTY) - $IIF$(E.BST_QTY IS NULL, 0, E.BST_QTY)) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
                            "B.LOC_NUM");
                        // The query above gives free bulk stock per product and location: LOC_STK
                        // on hand minus committed, minus units held in assorted stock there (D,
                        // per product through EGN_TBL_DTL and UNIT_QTY) and units in BXI_ENABLED F
                        // boxes there (E, through BOX_DTL). QTY starts as the ordered quantity and
                        // ALLOC_QTY as zero, and locations follow the zone rule.
                        prodNs.setBigDecimal("UNIT_ID", unitId);
                        prodNs.setString("STB_NUM", gdnNum);
                        rs = prodNs.executeQuery();
                        RecordSetHelper.loadFromResultSet(rs, allocProdRows);
                        // Same S and M supply as for a warehouse without locations, but drawing on
                        // LOC_AST at AD or AL locations, ordered by the zone rule, and deducting
                        // the covered units from orgRS instead of allocProdRows.
                        if(astAdopted && bulkBxiSupplyMode != null){
                            if(bulkBxiSupplyMode.equals("S")){
                                // Each stock row carries its location and zone from WAREH_LOC, so
                                // boxes picked here later split by zone like any other row.
                                prodNs.prepare(
                                    "SELECT A.PROD_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, A.BRAND_ID, A.PROD_CAT_ID, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, A.EXPD_QTY AS BOX, 0 AS ALLOC_BOX, " +
                                    "D.ZONE_ID, B.LOC_ID, D.LOC_NUM, 'T' AS HAS_STK " +
                                    "FROM $@ACCESS@(" +
                                    "($(SELECT " + warehouseId +
                                    " AS WAREH_ID, A.PROD_ID, A.EXPD_QTY, B.PROD_CLS_ID, " +
                                    "B.COLOR_ID, B.EDITION, B.SPEC_ID, C.BRAND_ID, " +
                                    (prodCatLength > 0 ?
                                     "$SUBSTR$(C.PROD_CAT_ID, 1, " + prodCatLength + ") AS PROD_CAT_ID " :
                                     "C.PROD_CAT_ID ") +
                                    "FROM $@ACCESS@((" +
                                    "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                                    "$@ACCESS@)$ " +
                                    "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)" +
                                    "$@ACCESS@)$ " +
                                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                                    ") A INNER JOIN LOC_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                                    "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                                    "AND $POS$(B.EGN_STR, '|') = 0 " +
                                    "AND $POS$(B.EGN_STR, $NUMBERTOSTR$(A.SPEC_ID) $+$ '=') = 1 " +
                                    "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                                    rcvUnitId + "))" +
                                    "$@ACCESS@)$ LEFT OUTER JOIN WAREH_LOC D ON (B.WAREH_ID = D.WAREH_ID AND B.LOC_ID = D.LOC_ID)$@ACCESS@)$ " +
                                    "WHERE B.STK_ON_HAND > B.QTY_CMTD AND D.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2)" +
                                    "ORDER BY A.PROD_ID ASC, B.UNIT_QTY DESC, " +
                                    (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
                                    "(B.STK_ON_HAND - B.QTY_CMTD) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
                                    "D.LOC_NUM");
                                prodNs.setBigDecimal("UNIT_ID", unitId);
                                prodNs.setString("STB_NUM", gdnNum);
                                prodNs.setString("LOC_PROP1", "AD");
                                prodNs.setString("LOC_PROP2", "AL");
                                rs = prodNs.executeQuery();
                                RecordSetHelper.loadFromResultSet(rs, stockAll);
                                // Same running-alloc walk as in the S mode without locations.
                                if(stockAll.recordCount() > 0){
                                    BigDecimal prodId = stockAll.getRecord(0).getField("PROD_ID").getNumber();
                                    BigDecimal unitQty = stockAll.getRecord(0).getField("UNIT_QTY").getNumber();
                                    BigDecimal alloc = stockAll.getRecord(0).getField("BOX").getNumber();
                                    BigDecimal allocBox;
                                    for(i = 0; i < stockAll.recordCount(); i ++){
                                        if(prodId.equals(stockAll.getRecord(i).getField("PROD_ID").getNumber())){
                                        }else{
                                            prodId = stockAll.getRecord(i).getField("PROD_ID").getNumber();
                                            alloc = stockAll.getRecord(i).getField("BOX").getNumber();
                                            unitQty = stockAll.getRecord(i).getField("UNIT_QTY").getNumber();
                                        }
                                        if(alloc.compareTo(BigDecimal.ZERO) > 0){
                                            allocBox = new BigDecimal(Math.min(stockAll.getRecord(i).
                                                    getField("STK_BOX").getNumber().intValue(),
                                                                                                                 Math.floor(alloc.intValue() /
                                                    unitQty.intValue())));
                                            stockAll.getRecord(i).getField("ALLOC_BOX").setNumber(
                                                    stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                                                    add(allocBox));
                                            alloc = alloc.subtract(allocBox.multiply(unitQty));
                                            if (allocBox.compareTo(BigDecimal.ZERO) > 0) {
                                                // The covered units come off the product's ordered
                                                // quantity in orgRS, leaving what bulk picking must
                                                // still cover.
                                                j = orgRS.locate(0, "PROD_ID", prodId, 0);
                                                BigDecimal tmpQty = orgRS.getRecord(j).getField("ALLOC_QTY").getNumber().subtract(
                                                        stockAll.getRecord(i).getField("ALLOC_BOX").getNumber().
                                                        multiply(unitQty));
                                                orgRS.getRecord(j).getField("ALLOC_QTY").setNumber(tmpQty);
                                            }else{
                                                stockAll.delete(i);-- i;
                                            }
                                        }else{
                                            stockAll.delete(i);-- i;
                                        }
                                    }
                                }
                            }else if(bulkBxiSupplyMode.equals("M")){
                                // The M-mode query for locations lists the stock rows of each
                                // class/color/edition with their location, ordered by the zone
                                // rule within each group.
                                prodNs.prepare(
                                    "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, B.STK_ON_HAND - B.QTY_CMTD AS STK_BOX, 0 AS BOX, 0 AS ALLOC_BOX, " +
                                    "D.ZONE_ID, B.LOC_ID, D.LOC_NUM, 'T' AS HAS_STK " +
                                    "FROM $@ACCESS@(" +
                                    "($(SELECT DISTINCT " + warehouseId +
                                    " AS WAREH_ID, B.PROD_CLS_ID, " +
                                    "B.COLOR_ID, B.EDITION " +
                                    "FROM $@ACCESS@(" +
                                    "$STB_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)" +
                                    "$@ACCESS@)$ " +
                                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                                    ") A INNER JOIN LOC_AST B ON(A.WAREH_ID = B.WAREH_ID " +
                                    "AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION " +
                                    "AND ($POS$(B.EGN_STR, '@') = 0 OR $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))) = " +
                                    rcvUnitId + ")" + ")$@ACCESS@)$ " +
                                    "LEFT OUTER JOIN WAREH_LOC D ON (B.WAREH_ID = D.WAREH_ID AND B.LOC_ID = D.LOC_ID)$@ACCESS@)$ " +
                                    "WHERE B.STK_ON_HAND > B.QTY_CMTD AND D.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2)" +
                                    "ORDER BY A.PROD_CLS_ID ASC, B.COLOR_ID DESC, A.EDITION ASC, " +
                                    (zonePickingRule.equals("T") || zonePickingRule.equals("F") ?
                                    "(B.STK_ON_HAND - B.QTY_CMTD) " + (zonePickingRule.equals("T") ? "ASC" : "DESC") + ", " : "") +
                                    "D.LOC_NUM");
                                prodNs.setBigDecimal("UNIT_ID", unitId);
                                prodNs.setString("STB_NUM", gdnNum);
                                prodNs.setString("LOC_PROP1", "AD");
                                prodNs.setString("LOC_PROP2", "AL");
                                rs = prodNs.executeQuery();
                                RecordSetHelper.loadFromResultSet(rs, stockAll);
                                if(stockAll.recordCount() > 0){
                                    // The index is built on orgRS, so the spec deductions reduce
                                    // the ordered quantities that the bulk redistribution below
                                    // reads.
                                    Index stockAstIndex = new Index(new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION"});
                                    stockAstIndex.build(orgRS);
                                    int currentIdx = 0, nextIdx = 0;
                                    EigenStringHome eigenStringHome = WaiterFactory.getWaiter(EigenStringHome.class);
                                    boolean pickCapable; BigDecimal pickBox, boxPickNum; int maxPickBox; int m;
                                    BigDecimal prodClsId = stockAll.getRecord(0).getField("PROD_CLS_ID").getNumber();
                                    BigDecimal colorId =stockAll.getRecord(0).getField("COLOR_ID").getNumber();
                                    String edition = stockAll.getRecord(0).getField("EDITION").getString();
                                    for(i = 0; i < stockAll.recordCount(); i ++){
                                        for(j = i; j < stockAll.recordCount(); j ++){
                                            if(prodClsId.equals(stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber()) &&
                                                 colorId.equals(stockAll.getRecord(j).getField("COLOR_ID").getNumber()) &&
                                                 edition.equals(stockAll.getRecord(j).getField("EDITION").getString())){
                                            }else{
                                                nextIdx = j;
                                                prodClsId = stockAll.getRecord(j).getField("PROD_CLS_ID").getNumber();
                                                colorId =stockAll.getRecord(j).getField("COLOR_ID").getNumber();
                                                edition = stockAll.getRecord(j).getField("EDITION").getString();
                                                break;
                                            }
                                        }
                                        if(currentIdx == nextIdx){
                                            nextIdx = stockAll.recordCount();
                                        }
                                        // The group's bulk lines come from orgRS, matched on the
                                        // first stock row's class, color and edition.
                                        Record[] stockAstList = stockAstIndex.list(new Object[] {
                                            stockAll.getRecord(currentIdx).getField("PROD_CLS_ID").getNumber(),
                                            stockAll.getRecord(currentIdx).getField("COLOR_ID").getNumber(),
                                            stockAll.getRecord(currentIdx).getField("EDITION").getString()});
                                        do{
                                            pickCapable = false;
                                            boxPickNum = BigDecimal.ZERO;
                                            m = -1;
                                            for(j = currentIdx; j < nextIdx; j ++){
                                                if(stockAll.getRecord(j).getField("STK_BOX").getNumber().compareTo(BigDecimal.ZERO) > 0){
                                                    pickBox = calcProportionalQty(stockAll.getRecord(j).getField("EGN_STR").getString(), stockAll.getRecord(j).getField("UNIT_QTY").getNumber(),
                                                                                                                stockAstList, "ALLOC_QTY");
                                                    if(boxPickNum.compareTo(pickBox) < 0){
                                                        boxPickNum = pickBox; m = j;
                                                    }
                                                }
                                            }
                                            if(boxPickNum.compareTo(BigDecimal.ZERO) > 0){
                                                BigDecimal[][] basics = eigenStringHome.parse(stockAll.getRecord(m).getField("EGN_STR").getString());
                                                maxPickBox = -1;
                                                for(int n = 0; n < basics.length; n ++){
                                                    BigDecimal totalPickQty = BigDecimal.ZERO;
                                                    for(int k = 0; k < stockAstList.length; k ++){
                                                        if(basics[n][0].compareTo(stockAstList[k].getField("SPEC_ID").getNumber()) == 0){
                                                            totalPickQty = totalPickQty.add(stockAstList[k].getField("ALLOC_QTY").getNumber());
                                                        }
                                                    }
                                                    BigDecimal pickBoxSpecScope = totalPickQty.divide(basics[n][1], 4, RoundingMode.FLOOR);
                                                    if(maxPickBox == -1){
                                                        maxPickBox = pickBoxSpecScope.intValue();
                                                    }else{
                                                        maxPickBox = Math.min(maxPickBox, pickBoxSpecScope.intValue());
                                                    }
                                                }
                                                if(maxPickBox > 0){
                                                    pickBox = new BigDecimal(Math.min(stockAll.getRecord(m).getField("STK_BOX").getNumber().intValue(), maxPickBox));
                                                    stockAll.getRecord(m).getField("ALLOC_BOX").setNumber(
                                                            stockAll.getRecord(m).getField("ALLOC_BOX").getNumber().
                                                            add(pickBox));
                                                    stockAll.getRecord(m).getField("STK_BOX").setNumber(
                                                            stockAll.getRecord(m).getField("STK_BOX").getNumber().
                                                            subtract(pickBox));
                                                    stockAll.getRecord(m).post();
                                                    for(int n = 0; n < basics.length; n ++){
                                                        for(int k = 0; k < stockAstList.length; k ++){
                                                            if(basics[n][0].compareTo(stockAstList[k].getField("SPEC_ID").getNumber()) == 0){
                                                                stockAstList[k].getField("ALLOC_QTY").setNumber(stockAstList[k].getField("ALLOC_QTY").getNumber().subtract(pickBox.multiply(basics[n][1])));
                                                                stockAstList[k].post();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    pickCapable = true;
                                                }
                                            }
                                        }
                                        while(pickCapable && !allNegative(stockAstList, "ALLOC_QTY"));
                                        currentIdx = nextIdx;
                                        i = nextIdx - 1;
                                    }
                                }
                            }
                            // After assorted supply, each product's location rows get QTY
                            // rewritten from the quantity left in orgRS: QTY is set to zero and
                            // then filled up to STK_QTY per row, in order. Both sets are ordered
                            // by PROD_ID, so i moves forward through allocProdRows alongside j and
                            // steps back one row when it meets a larger PROD_ID.
                            if(stockAll.recordCount() > 0){
                                i = 0;
                                for(j = 0; j < orgRS.recordCount(); j ++){
                                    BigDecimal tmpAlloc = orgRS.getRecord(j).getField("ALLOC_QTY").getNumber();
                                    BigDecimal prodId = orgRS.getRecord(j).getField("PROD_ID").getNumber();
                                    while(i < allocProdRows.recordCount()){
                                        if(prodId.compareTo(allocProdRows.getRecord(i).getField("PROD_ID").getNumber()) == 0){
                                            allocProdRows.getRecord(i).getField("QTY").setNumber(BigDecimal.ZERO);
                                            if(tmpAlloc.compareTo(BigDecimal.ZERO) > 0){
                                                // Example: 7 units left and location rows with
                                                // STK_QTY 5 and 4 get QTY 5 and 2.
                                                BigDecimal alloc1 = new BigDecimal(Math.min(tmpAlloc.intValue(), allocProdRows.getRecord(i).getField("STK_QTY").getNumber().intValue()));
                                                if(alloc1.compareTo(BigDecimal.ZERO) > 0){
                                                    allocProdRows.getRecord(i).getField("QTY").setNumber(alloc1);
                                                    allocProdRows.getRecord(i).post();
                                                    tmpAlloc = tmpAlloc.subtract(alloc1);
                                                }
                                            }
                                        }else if(prodId.compareTo(allocProdRows.getRecord(i).getField("PROD_ID").getNumber()) < 0){
                                            // Stepping back one row lets the next orgRS product
                                            // start its scan from the row just before the larger
                                            // PROD_ID.
                                            if(i != 0){
                                                i --;
                                            }
                                            break;
                                        }
                                        i ++;
                                    }
                                }
                            }
                        }
                        // Per product, alloc starts from the QTY of the product's first row and
                        // rows are filled with min(alloc, STK_QTY). A null-LOC_ID row takes the
                        // whole remainder at the delivery location, surplus rows are deleted, and
                        // any shortfall becomes an extra delivery-location row with HAS_STK F.
                        if(allocProdRows.recordCount() > 0){
                            BigDecimal prodId = allocProdRows.getRecord(0).getField("PROD_ID").getNumber();
                            BigDecimal alloc = allocProdRows.getRecord(0).getField("QTY").getNumber();
                            i = 0;
                            while(i < allocProdRows.recordCount()){
                                if(prodId.equals(allocProdRows.getRecord(i).getField("PROD_ID").getNumber())){
                                }else{
                                    //上一产品尚有未分配数量时，补一条从发货库位提货的记录
                                    if(alloc.compareTo(BigDecimal.ZERO) != 0){
                                        // The shortfall row is inserted before the next product's
                                        // first row, and i++ moves back onto that row.
                                        record = allocProdRows.insert(i);
                                        record.getField("PROD_ID").setNumber(prodId);
                                        record.getField("ZONE_ID").setNumber(delvZoneId);
                                        record.getField("LOC_ID").setNumber(delvLocId);
                                        record.getField("ALLOC_QTY").setNumber(alloc);
                                        record.getField("HAS_STK").setString("F");
                                        record.post(); i++;
                                    }
                                    // The next product starts its allocation from the QTY of its
                                    // first row.
                                    prodId = allocProdRows.getRecord(i).getField("PROD_ID").getNumber();
                                    alloc = allocProdRows.getRecord(i).getField("QTY").getNumber();
                                }
                                //仍有未分配数量时
                                if(alloc.compareTo(BigDecimal.ZERO) > 0){
                                    //当行无库存标志时
                                    if(allocProdRows.getRecord(i).getField("LOC_ID").isNull()){
                                        //从发货库位提货
                                        allocProdRows.getRecord(i).getField("LOC_ID").setNumber(delvLocId);
                                        // The delivery location takes everything still
                                        // unallocated, and HAS_STK F marks the row as having no
                                        // location stock.
                                        allocProdRows.getRecord(i).getField("ZONE_ID").setNumber(delvZoneId);
                                        allocProdRows.getRecord(i).getField("ALLOC_QTY").setNumber(alloc);
                                        allocProdRows.getRecord(i).getField("HAS_STK").setString("F");
                                        alloc = BigDecimal.ZERO;
                                    }else{
                                        //计算提货数量
                                        BigDecimal alloc1 = new BigDecimal(Math.min(alloc.intValue(), allocProdRows.getRecord(i).getField("STK_QTY").getNumber().intValue()));
                                        // A stocked row takes at most its free quantity, and the
                                        // rest carries on to the next row of the product.
                                        allocProdRows.getRecord(i).getField("ALLOC_QTY").setNumber(alloc1);
                                        alloc = alloc.subtract(alloc1);
                                    }
                                    i ++;
                                }else{
                                    //删除此记录
                                    allocProdRows.delete(i);
                                }
                            }
                            // The last product's shortfall is appended after the loop.
                            if(alloc.compareTo(BigDecimal.ZERO) != 0){
                                record = allocProdRows.append();
                                record.getField("PROD_ID").setNumber(prodId);
                                record.getField("ZONE_ID").setNumber(delvZoneId);
                                record.getField("LOC_ID").setNumber(delvLocId);
                                record.getField("ALLOC_QTY").setNumber(alloc);
                                record.getField("HAS_STK").setString("F");
                                record.post();
                            }
                        }
                }
            }

            // Splitting phase: each working set is walked through one index and cut into sections,
            // each of which becomes one note.
            Record record1;
            // miniNobled maps each stock form to the array of sections built for it; miniHeged
            // collects the sections of the form being processed and is cleared after each form.
            HashMap miniNobled = new HashMap();
            ArrayList miniHeged = new ArrayList();
            String prevSplittedByStr = "";
            String currentSplittedByStr = "";
            // The split value is tracked both as text and as number. Only the number changes when
            // splitting by PROD_CLS and only the text otherwise, so the other one stays equal and
            // never causes a split.
            BigDecimal prevSplittedByDec = Global.GLOBAL_ID;
            BigDecimal currentSplittedByDec = Global.GLOBAL_ID;
            boolean splittedByBrand = false;
            // The index keys on ZONE_ID, plus the split field when a product split is configured.
            // Each working set is built into it and walked in the order list() returns.
            Index stockAstIndex = new Index(new String[]{"ZONE_ID"});
            if(pknSplittedBy != null && pknSplittedBy.trim().length() > 0){
                stockAstIndex = new Index(new String[]{"ZONE_ID", pknSplittedByBrand});
                splittedByBrand = true;
            }

            // Bulk rows become PKN_DTL-shaped records in orgPickingNdlDBRRS. A new section starts
            // when the zone changes (with PKN_SPLITTED_BY_ZONE on) or the split value changes: the
            // rows gathered so far are cloned into miniHeged and the template is cleared.
            if(allocProdRows.recordCount() > 0){
                stockAstIndex.build(allocProdRows);
                Record[] stockAstList = stockAstIndex.list();
                // The first listed record seeds the previous zone and split value, so the first
                // record never opens a section by itself.
                BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
                if(pknSplittedBy.equals("PROD_CLS")){
                    prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
                }else{
                    prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
                }
                for(i = 0; i < stockAstList.length; i ++){
                    BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
                    if(pknSplittedBy.equals("PROD_CLS")){
                        currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
                    }else{
                        currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
                    }
                    // Example: with zone splitting on, rows in zones 1, 1, 2 give two sections,
                    // the first with two rows and the second with one.
                    if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
                            (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr) || prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
                        miniHeged.add((RecordSet)orgPickingNdlDBRRS.clone());
                        orgPickingNdlDBRRS.clear();
                        // The zone id is copied through intValue(), so later comparisons use its
                        // whole-number value.
                        prevZoneId = new BigDecimal(currentZoneId.intValue());
                        prevSplittedByStr = currentSplittedByStr;
                        prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
                    }
                    // Only product, location and quantities are copied; add and getStructure's
                    // layout supply the rest.
                    record = orgPickingNdlDBRRS.append();
                    record.getField("PROD_ID").setNumber(stockAstList[i].getField("PROD_ID").getNumber());
                    record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
                    record.getField("ALLOC_QTY").setNumber(stockAstList[i].getField("ALLOC_QTY").getNumber());
                    // ACT_QTY is pre-filled with ALLOC_QTY only when pick-all is on and the row
                    // has location stock, which is always the case without locations;
                    // delivery-location rows with HAS_STK F start at 0. Example: with pick-all on,
                    // a stocked row allocated 4 gets ACT_QTY 4, while 3 units at the delivery
                    // location get 0.
                    record.getField("ACT_QTY").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                                                                             stockAstList[i].getField("ALLOC_QTY").getNumber() : BigDecimal.ZERO);
                    record.post();
                }
                // The final section is added after the loop, so every form with rows yields at
                // least one section.
                miniHeged.add((RecordSet)orgPickingNdlDBRRS.clone());
                miniNobled.put(StockForm.BULK, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
                miniHeged.clear();
            }
            // Assorted rows are split the same way into PKN_BXI-shaped records in
            // orgPickingNdlIrregularRS.
            if(stockAll.recordCount() > 0){
                stockAstIndex.build(stockAll);
                Record[] stockAstList = stockAstIndex.list();
                BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
                if(pknSplittedBy.equals("PROD_CLS")){
                    prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
                }else{
                    prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
                }
                for(i = 0; i < stockAstList.length; i ++){
                    BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
                    if(pknSplittedBy.equals("PROD_CLS")){
                        currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
                    }else{
                        currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
                    }
                    if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
                            (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr)|| prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
                        miniHeged.add((RecordSet)orgPickingNdlIrregularRS.clone());
                        orgPickingNdlIrregularRS.clear();
                        prevZoneId = new BigDecimal(currentZoneId.intValue());
                        prevSplittedByStr = currentSplittedByStr;
                        prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
                    }

                    record = orgPickingNdlIrregularRS.append();
                    record.getField("PROD_CLS_ID").setNumber(stockAstList[i].getField("PROD_CLS_ID").getNumber());
                    record.getField("COLOR_ID").setNumber(stockAstList[i].getField("COLOR_ID").getNumber());
                    record.getField("EDITION").setString(stockAstList[i].getField("EDITION").getString());
                    record.getField("EGN_STR").setString(stockAstList[i].getField("EGN_STR").getString());
                    // A null SAT_ID is carried over as null rather than as a number.
                    if(stockAstList[i].getField("SAT_ID").isNull()){
                        record.getField("SAT_ID").setNumber(null);
                    }else{
                        record.getField("SAT_ID").setNumber(stockAstList[i].getField("SAT_ID").getNumber());
                    }
                    record.getField("UNIT_QTY").setNumber(stockAstList[i].getField("UNIT_QTY").getNumber());
                    record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
                    // ALLOC_BOX is the box count allocated above, and ACT_BOX follows the same
                    // pick-all rule as bulk ACT_QTY.
                    record.getField("ALLOC_BOX").setNumber(stockAstList[i].getField("ALLOC_BOX").getNumber());
                    record.getField("ACT_BOX").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                                                                             stockAstList[i].getField("ALLOC_BOX").getNumber() : BigDecimal.ZERO);
                    record.post();
                }

                miniHeged.add((RecordSet)orgPickingNdlIrregularRS.clone());
                miniNobled.put(StockForm.ASSORTED, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
                miniHeged.clear();
            }
            // Cartons and boxed items both build up in orgPickingNdlBoxedRS; cartons are stored
            // under BULK_BOXED and boxed items under ASSORTED_BOXED.
            if(cartonTmpRs.recordCount() > 0){
                stockAstIndex.build(cartonTmpRs);
                Record[] stockAstList = stockAstIndex.list();
                BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
                if(pknSplittedBy.equals("PROD_CLS")){
                    prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
                }else{
                    prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
                }
                for(i = 0; i < stockAstList.length; i ++){
                    BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
                    if(pknSplittedBy.equals("PROD_CLS")){
                        currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
                    }else{
                        currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
                    }
                    // Sections of box rows are cut with the same zone and split-value test as the
                    // other sets.
                    if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
                            (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr)|| prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
                        miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
                        orgPickingNdlBoxedRS.clear();
                        prevZoneId = new BigDecimal(currentZoneId.intValue());
                        prevSplittedByStr = currentSplittedByStr;
                        prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
                    }
                    record = orgPickingNdlBoxedRS.append();
                    record.getField("BOX_CODE").setString(stockAstList[i].getField("BOX_CODE").getString());
                    record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
                    record.getField("ALLOC_BOX").setNumber(stockAstList[i].getField("ALLOC_BOX").getNumber());
                    record.getField("ACT_BOX").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                                                                             stockAstList[i].getField("ALLOC_BOX").getNumber() : BigDecimal.ZERO);
                    record.post();
                }

                miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
                miniNobled.put(StockForm.BULK_BOXED, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
                miniHeged.clear();
            }
            // Boxed items go through the same split loop as cartons, and their sections are filed
            // under ASSORTED_BOXED.
            if(boxItemTmpRs.recordCount() > 0){
                stockAstIndex.build(boxItemTmpRs);
                Record[] stockAstList = stockAstIndex.list();
                BigDecimal prevZoneId = stockAstList[0].getField("ZONE_ID").getNumber();
                if(pknSplittedBy.equals("PROD_CLS")){
                    prevSplittedByDec = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getNumber() : prevSplittedByDec;
                }else{
                    prevSplittedByStr = splittedByBrand ?  stockAstList[0].getField(pknSplittedByBrand).getString() : prevSplittedByStr;
                }
                for(i = 0; i < stockAstList.length; i ++){
                    BigDecimal currentZoneId = stockAstList[i].getField("ZONE_ID").getNumber();
                    if(pknSplittedBy.equals("PROD_CLS")){
                        currentSplittedByDec = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getNumber() : currentSplittedByDec;
                    }else{
                        currentSplittedByStr = splittedByBrand ? stockAstList[i].getField(pknSplittedByBrand).getString() : currentSplittedByStr;
                    }
                    if ( (pknSplittedByZone && prevZoneId.compareTo(currentZoneId) != 0) ||
                            (splittedByBrand && (!prevSplittedByStr.equals(currentSplittedByStr)|| prevSplittedByDec.compareTo(currentSplittedByDec) != 0))) {
                        miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
                        orgPickingNdlBoxedRS.clear();
                        prevZoneId = new BigDecimal(currentZoneId.intValue());
                        prevSplittedByStr = currentSplittedByStr;
                        prevSplittedByDec = new BigDecimal(currentSplittedByDec.intValue());
                    }
                    record = orgPickingNdlBoxedRS.append();
                    record.getField("BOX_CODE").setString(stockAstList[i].getField("BOX_CODE").getString());
                    record.getField("LOC_ID").setNumber(stockAstList[i].getField("LOC_ID").getNumber());
                    record.getField("ALLOC_BOX").setNumber(stockAstList[i].getField("ALLOC_BOX").getNumber());
                    record.getField("ACT_BOX").setNumber((pickAll && (!warehouseLocAdopted || (warehouseLocAdopted && BoolStr.getBoolean(stockAstList[i].getField("HAS_STK").getString())))) ?
                                                                                             stockAstList[i].getField("ALLOC_BOX").getNumber() : BigDecimal.ZERO);
                    record.post();
                }

                miniHeged.add((RecordSet)orgPickingNdlBoxedRS.clone());
                miniNobled.put(StockForm.ASSORTED_BOXED, (RecordSet[])miniHeged.toArray(new RecordSet[0]));
                miniHeged.clear();
            }

            // HashMap iteration order is not specified, so the order in which stock forms get
            // their notes, and thus their numbers, is not fixed.
            Iterator iterator = miniNobled.keySet().iterator();
            String currentStockForm;

            DeltaRecordSet masterTmpDRS;
            DeltaRecordSet detailedBulkTmpDRS;
            DeltaRecordSet detailedAssortedTmpDRS;
            DeltaRecordSet detailedBoxedTmpDRS;

            // deltaRecordSets holds the four delta sets handed to add on every round; they are
            // refilled for each note.
            DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                    masterTmpDRS = new DeltaRecordSet(),
                    detailedBulkTmpDRS = new DeltaRecordSet(),
                    detailedAssortedTmpDRS = new DeltaRecordSet(),
                    detailedBoxedTmpDRS = new DeltaRecordSet()};
            // sql receives the key of each note added, for use by confirm.
            VariantHolder sql = new VariantHolder();
            NamedStatement bulkNs = new NamedStatement(TxUnit.
                    getConnection());
            NamedStatement boxedNs1 = new NamedStatement(TxUnit.
                    getConnection());
            NamedStatement boxedNs2 = new NamedStatement(TxUnit.
                    getConnection());
            // Three statements expand rows: bulkNs lists the products and per-box quantities of an
            // assorted row, boxedNs1 turns a box code into one assorted row of one box, and
            // boxedNs2 lists a box's products. With locations, LOC_ID comes from WAREH_LOC for the
            // bound location; without, it is Global.GLOBAL_ID and no :LOC_ID parameter exists.
            if (warehouseLocAdopted) {
                bulkNs.prepare(
                        "SELECT A.PROD_ID, B.QTY, 0 AS ALLOC_QTY, 0 AS ACT_QTY, " +
                        Global.UNKNOWN_ID + " AS LINE_NUM " +
                        "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
                        "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
                        "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
                // (pickAll ? 1 : 0) is written into the SQL as a literal, so the actual box count
                // is pre-filled only under pick-all.
                boxedNs1.prepare(
                        "SELECT  A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " +
                        (pickAll ? 1 : 0) + " AS ACT_BOX, B.LOC_ID, " + Global.UNKNOWN_ID +
                        " AS LINE_NUM " +
                        "FROM BOX A, WAREH_LOC B " +
                        "WHERE A.BOX_CODE = :BOX_CODE AND B.LOC_ID = :LOC_ID");
                // The bulk expansion of a box sets ACT_QTY to the box's quantity only under
                // pick-all.
                boxedNs2.prepare(
                        "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," +
                        (pickAll ? "B.QTY " : "0") + " AS ACT_QTY, C.LOC_ID, " +
                        Global.UNKNOWN_ID + " AS LINE_NUM " +
                        "FROM BOX A INNER JOIN BOX_DTL B " +
                        "ON (A.BOX_CODE = B.BOX_CODE), WAREH_LOC C " +
                        "WHERE A.BOX_CODE = :BOX_CODE AND C.LOC_ID = :LOC_ID");
            }else{
                // Without locations, bulkNs itself supplies Global.GLOBAL_ID as LOC_ID, although
                // the assorted row's LOC_ID is copied over it below.
                bulkNs.prepare(
                        "SELECT A.PROD_ID, B.QTY, 0 AS ALLOC_QTY, 0 AS ACT_QTY, " +
                        Global.GLOBAL_ID + " AS LOC_ID, " +
                        Global.UNKNOWN_ID + " AS LINE_NUM " +
                        "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
                        "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
                        "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
                // Without locations, boxedNs1 reads the BOX row alone and no location is bound.
                boxedNs1.prepare(
                        "SELECT  PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, TTL_QTY AS UNIT_QTY, 1 AS ALLOC_BOX, " +
                        (pickAll ? 1 : 0) + " AS ACT_BOX, " + Global.GLOBAL_ID +
                        " AS LOC_ID, " + Global.UNKNOWN_ID + " AS LINE_NUM " +
                        "FROM BOX WHERE BOX_CODE = :BOX_CODE");
                boxedNs2.prepare(
                        "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," +
                        (pickAll ? "B.QTY " : "0") + " AS ACT_QTY, " +
                        Global.GLOBAL_ID + " AS LOC_ID, " +
                        Global.UNKNOWN_ID + " AS LINE_NUM " +
                        "FROM BOX A INNER JOIN BOX_DTL B " +
                        "ON (A.BOX_CODE = B.BOX_CODE) WHERE A.BOX_CODE = :BOX_CODE");
            }

            // For each stock form and each of its sections, one master record is appended with
            // only GDN_NUM, WAREH_ID and both stock forms; add fills in the rest.
            while(iterator.hasNext()){
                currentStockForm = iterator.next().toString();
                RecordSet[] records = (RecordSet[])miniNobled.get(currentStockForm);
                for(i = 0; i < records.length; i ++){
                    // orgPickingNmbRS is cleared after every note, so it holds exactly one master
                    // record when add is called.
                    record = orgPickingNmbRS.append();
                    record.getField("GDN_NUM").setString(gdnNum);
                    record.getField("WAREH_ID").setNumber(warehouseId);
                    record.getField("ALLOC_STK_FORM").setString(currentStockForm);
                    record.getField("ACT_STK_FORM").setString(currentStockForm);
                    record.post();
                    if (currentStockForm.equals(StockForm.BULK)) {
                        // BULK sections are used as they are, as the bulk lines.
                        picknoteBulkRS = records[i];
                    }
                    else if (currentStockForm.equals(StockForm.ASSORTED)) {
                        // Each assorted row is expanded into bulk rows through bulkNs, so an
                        // assorted note also carries the product quantities its boxes contain.
                        picknoteAssortedRS = records[i];
                        for (j = 0; j < picknoteAssortedRS.recordCount(); j++) {
                            bulkNs.setBigDecimal("PROD_CLS_ID",
                                                                     picknoteAssortedRS.getRecord(j).getField(
                                    "PROD_CLS_ID").getNumber());
                            bulkNs.setBigDecimal("COLOR_ID",
                                                                     picknoteAssortedRS.getRecord(j).getField(
                                    "COLOR_ID").getNumber());
                            bulkNs.
                                    setString("EDITION",
                                                        picknoteAssortedRS.getRecord(j).getField("EDITION").
                                                        getString());
                            bulkNs.
                                    setString("EGN_STR",
                                                        picknoteAssortedRS.getRecord(j).getField("EGN_STR").
                                                        getString());
                            rs = bulkNs.executeQuery();
                            while (rs.next()) {
                                record1 = picknoteBulkRS.append();
                                record1.getField("PROD_ID").setNumber(rs.getBigDecimal("PROD_ID"));
                                BigDecimal qty = rs.getBigDecimal("QTY");
                                // ALLOC_QTY = per-box QTY × ALLOC_BOX, computed in double and
                                // rounded to 4 places. Example: a row with ALLOC_BOX 3 whose
                                // EGN_STR lists product P with QTY 2 adds P at that location with
                                // ALLOC_QTY 6.
                                record1.getField("ALLOC_QTY").setNumber(
                                        new BigDecimal(qty.doubleValue() *
                                                                     picknoteAssortedRS.getRecord(j).getField(
                                        "ALLOC_BOX").getNumber().doubleValue()).setScale(4, RoundingMode.HALF_UP));
                                // ACT_QTY follows the row's ACT_BOX only under pick-all; otherwise
                                // it starts at zero.
                                if (pickAll) {
                                    record1.getField("ACT_QTY").setNumber(new BigDecimal(
                                            qty.doubleValue() *
                                            picknoteAssortedRS.getRecord(j).getField("ACT_BOX").
                                            getNumber().doubleValue()).setScale(4, RoundingMode.HALF_UP));
                                }
                                else {
                                    record1.getField("ACT_QTY").
                                            setNumber(BigDecimal.ZERO);
                                }
                                // The bulk row takes the assorted row's location, so the aggregate
                                // below merges by the place where the boxes sit.
                                record1.getField("LOC_ID").setNumber(picknoteAssortedRS.
                                        getRecord(j).
                                        getField("LOC_ID").getNumber());
                                record1.getField("LINE_NUM").setNumber(rs.getBigDecimal(
                                        "LINE_NUM"));
                                record1.post();
                            }
                        }
                        // Rows are merged per product and location, summing ALLOC_QTY and ACT_QTY;
                        // LINE_NUM is passed as the third argument and is renumbered by
                        // copyRecordsToDelta anyway.
                        picknoteBulkRS = RecordSetHelper.aggregateRecordSet(picknoteBulkRS,
                                new String[] {"PROD_ID", "LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"},
                                new String[] {"LINE_NUM"});
                    } else if (currentStockForm.equals(StockForm.BULK_BOXED)) {
                        // Each carton adds its BOX_DTL products to the bulk lines at the carton's
                        // location; LOC_ID is bound only when locations are used.
                        picknoteBoxedRS = records[i];
                        for (j = 0; j < picknoteBoxedRS.recordCount(); j++) {
                            boxedNs2.setString("BOX_CODE",
                                                                 picknoteBoxedRS.getRecord(j).getField(
                                    "BOX_CODE").getString());
                            // Without locations the statement has no :LOC_ID parameter, so binding
                            // it is skipped.
                            if (warehouseLocAdopted) {
                                boxedNs2.
                                        setBigDecimal("LOC_ID",
                                                                    picknoteBoxedRS.getRecord(j).getField("LOC_ID").
                                                                    getNumber());
                            }
                            RecordSetHelper.appendFromResultSet(boxedNs2.executeQuery(),
                                                                                                    picknoteBulkRS);
                        }
                        picknoteBulkRS = RecordSetHelper.aggregateRecordSet(picknoteBulkRS,
                                new String[] {"PROD_ID", "LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"},
                                new String[] {"LINE_NUM"});
                    } else if (currentStockForm.equals(StockForm.ASSORTED_BOXED)) {
                        // Each box adds one assorted row (one box with UNIT_QTY from TTL_QTY) and
                        // its BOX_DTL products as bulk rows.
                        picknoteBoxedRS = records[i];
                        for (j = 0; j < picknoteBoxedRS.recordCount(); j++) {
                            boxedNs1.setString("BOX_CODE",
                                                                 picknoteBoxedRS.getRecord(j).getField(
                                    "BOX_CODE").getString());
                            if (warehouseLocAdopted) {
                                boxedNs1.
                                        setBigDecimal("LOC_ID",
                                                                    picknoteBoxedRS.getRecord(j).getField("LOC_ID").
                                                                    getNumber());
                            }
                            // The assorted row for the box goes into picknoteAssortedRS, which the
                            // aggregate below merges.
                            RecordSetHelper.appendFromResultSet(boxedNs1.executeQuery(),
                                                                                                    picknoteAssortedRS);

                            boxedNs2.setString("BOX_CODE",
                                                                 picknoteBoxedRS.getRecord(j).getField(
                                    "BOX_CODE").getString());
                            if (warehouseLocAdopted) {
                                boxedNs2.
                                        setBigDecimal("LOC_ID",
                                                                    picknoteBoxedRS.getRecord(j).getField("LOC_ID").
                                                                    getNumber());
                            }
                            RecordSetHelper.appendFromResultSet(boxedNs2.executeQuery(),
                                                                                                    picknoteBulkRS);
                        }
                        // The bulk rows are merged per product and location, as for the other
                        // forms.
                        picknoteBulkRS = RecordSetHelper.aggregateRecordSet(picknoteBulkRS,
                                new String[] {"PROD_ID", "LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"},
                                new String[] {"LINE_NUM"});
                        // Assorted rows are merged per class, color, edition, EGN_STR and
                        // location, summing ALLOC_BOX and ACT_BOX; SAT_ID, UNIT_QTY and LINE_NUM
                        // are passed as the third argument.
                        picknoteAssortedRS = RecordSetHelper.aggregateRecordSet(
                                picknoteAssortedRS,
                                new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "LOC_ID"},
                                new String[] {"ALLOC_BOX", "ACT_BOX"},
                                new String[] {"SAT_ID", "UNIT_QTY", "LINE_NUM"});
                    }

                    // The master goes through saveToDeltaRecordSet, while the detail sets go
                    // through copyRecordsToDelta, which also renumbers LINE_NUM from 0.
                    RecordSetHelper.saveToDeltaRecordSet(orgPickingNmbRS, masterTmpDRS);
                    copyRecordsToDelta(picknoteBulkRS,detailedBulkTmpDRS);
                    copyRecordsToDelta(picknoteAssortedRS,detailedAssortedTmpDRS);
                    copyRecordsToDelta(picknoteBoxedRS,detailedBoxedTmpDRS);
                    // add is called through the factory with no owner, so it draws a new number;
                    // the key it returns lands in sql.value and is the key confirm uses.
                    if (!orgPickingNote.add(null, deltaRecordSets, sql, null, errorMessage)) {
                        throw new Exception(errorMessage.value);
                    }
                    // A confirmation failure aborts the whole generation, including notes already
                    // added.
                    if (progressWhenGen != null && progressWhenGen.equals("CN")) {
                        if (!orgPickingNote.confirm(sql.value, null, errorMessage)) {
                            throw new Exception(errorMessage.value);
                        }
                    }
                    // Clearing all four sets, including the section set just used, makes the next
                    // note start empty; picknoteBulkRS may be the section's own set, which is
                    // emptied too.
                    orgPickingNmbRS.clear();
                    picknoteBulkRS.clear();
                    picknoteAssortedRS.clear();
                    picknoteBoxedRS.clear();
                }
            }
        }catch(Exception e){
            // One rollback covers every note added and confirmed before the failure.
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();
            return false;
        }

        return true;
    }

    /**
     * Deletes every note of the GDN through remove, which also withdraws each note's pending
     * location amounts. A single refusal, such as a note in EX or a suspended note, stops the loop
     * and rolls back every deletion made so far.
     */
    public boolean clearByGdn(BigDecimal unitId, String gdnNum, 
                VariantHolder<String> errorHolder) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            //Touch the picking notes of the GDN without changing their values
            stmt.prepare(
                    "UPDATE PKN SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            // The update count is not checked; a GDN with no notes passes, and the loop below then
            // does nothing.
            stmt.executeUpdate();
            
            PickingNoteHome pnh = WaiterFactory
                .getWaiter(PickingNoteHome.class);
            //Remove every picking note of the GDN
            stmt.prepare(
                    "SELECT PKN_NUM, ACT_STK_FORM, PROGRESS " +
                    "FROM PKN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();
            String pknNum;
            // The result set stays open while remove runs its own statements for each note.
            while (rs.next()) {
                pknNum = rs.getString("PKN_NUM");
                // Each note is removed through the factory, so the owner check, the privilege
                // check and the audit all apply.
                if (!pnh.remove(new Object[] {unitId, pknNum}, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Executes every note of the GDN. execute requires CN and no suspension, so one note in any
     * other state aborts and rolls back the whole batch.
     */
    public boolean executeByGdn(BigDecimal unitId, String gdnNum, 
                VariantHolder<String> errorHolder) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            PickingNoteHome pnh = WaiterFactory
                .getWaiter(PickingNoteHome.class);
            stmt.prepare(
                    "SELECT PKN_NUM, PROGRESS " +
                    "FROM PKN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();
            String pknNum;
            while (rs.next()) {
                pknNum = rs.getString("PKN_NUM");
                // A null resultHolder skips the reload for each note.
                if (!pnh.execute(new Object[] {unitId, pknNum}, null, 
                        errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverse-executes every note of the GDN. reverseExecute requires EX and no suspension, so any
     * other note aborts and rolls back the batch, including its stock returns and
     * re-registrations.
     */
    public boolean reverseExecuteByGdn(BigDecimal unitId, String gdnNum, 
                VariantHolder<String> errorHolder) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            PickingNoteHome pnh = WaiterFactory
                .getWaiter(PickingNoteHome.class);
            stmt.prepare(
                    "SELECT PKN_NUM, PROGRESS " +
                    "FROM PKN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();
            String pknNum;
            while (rs.next()) {
                pknNum = rs.getString("PKN_NUM");
                // Each note's reverse movement and re-registration run inside the same transaction
                // as the rest of the batch.
                if (!pnh.reverseExecute(new Object[] {unitId, pknNum}, null, 
                        errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Fills the RecordSet held by recordsHolder with the unit, number and progress of the GDN's
     * notes; no privilege filter is applied here.
     */
    public boolean listByGdn(BigDecimal unitId, String gdnNum,
            VariantHolder<Object> recordsHolder, 
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // The holder must already contain a RecordSet.
            RecordSet rs = (RecordSet) recordsHolder.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "SELECT UNIT_ID, PKN_NUM, PROGRESS FROM PKN " +
                    "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }

    /**
     * Totals picked quantities over all notes of one GDN into up to three sets [products, assorted
     * items, boxes]; a null element skips that query.
     */
    public boolean sumUpByGdn(BigDecimal unitId, String gdnNum,
                VariantHolder<Object> recordsHolder, 
                VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // recordsHolder.value must be an array of at least three RecordSets, nulls allowed.
            RecordSet prodSet = ((RecordSet[]) recordsHolder.value)[0];
            RecordSet clsSet = ((RecordSet[]) recordsHolder.value)[1];
            RecordSet boxSet = ((RecordSet[]) recordsHolder.value)[2];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            if (prodSet != null) {
                // Sums ACT_QTY per product over the GDN's notes, with the warehouse's on-hand
                // quantity from WAREH_STK beside it. Example: a product picked 4 on one note and 6
                // on another shows QTY 10.
                stmt.prepare(
                    "SELECT " +
                        "A.PROD_ID, " +
                        "B.PROD_CODE, " +
                        "C.PROD_NAME, " +
                        "B.COLOR_ID, " +
                        "B.EDITION, " +
                        "C.SPEC_GRP_ID, " +
                        "B.SPEC_ID, " +
                        "D.STK_ON_HAND, " +
                        "A.QTY " +
                    "FROM ((((" +
                            "SELECT " +
                                "A.UNIT_ID, " +
                                "A.GDN_NUM, " +
                                "C.WAREH_ID, " +
                                "B.PROD_ID, " +
                                "$IIF$(SUM(B.ACT_QTY) IS NULL, 0, " +
                                    "SUM(B.ACT_QTY)) AS QTY " +
                            "FROM ((PKN A INNER JOIN PKN_DTL B " +
                                "ON (A.UNIT_ID = B.UNIT_ID AND " +
                                    "A.PKN_NUM = B.PKN_NUM)) " +
                                    "INNER JOIN STB C " +
                                "ON (A.UNIT_ID = C.UNIT_ID AND " +
                                "A.GDN_NUM = C.STB_NUM)" +
                            ") " +
                            "GROUP BY A.UNIT_ID, A.GDN_NUM, C.WAREH_ID, " +
                                "B.PROD_ID " +
                        ") A LEFT OUTER JOIN PRODUCT B " +
                        "ON (A.PROD_ID = B.PROD_ID)) " +
                        "LEFT OUTER JOIN PROD_CLS C " +
                        "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN WAREH_STK D " +
                        "ON (A.WAREH_ID = D.WAREH_ID AND " +
                            "A.PROD_ID = D.PROD_ID)) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                    "ORDER BY B.PROD_CODE");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GDN_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), prodSet);
            }
                
            if (clsSet != null) {
                // Sums ACT_BOX per class, color, edition and EGN_STR over the GDN's notes, with
                // MAX(UNIT_QTY) for each group and the warehouse's assorted on-hand quantity from
                // WAREH_AST beside it.
                stmt.prepare(
                    "SELECT " +
                        "A.PROD_CLS_ID, " +
                        "B.PROD_CLS_CODE, " +
                        "B.PROD_NAME, " +
                        "A.COLOR_ID, " +
                        "A.EDITION, " +
                        "A.EGN_STR, " +
                        "C.STK_ON_HAND, " +
                        "A.BOX " +
                    "FROM $@ACCESS@($ " +
                        "(SELECT " +
                            "A.UNIT_ID, " +
                            "A.GDN_NUM, " +
                            "C.WAREH_ID, " +
                            "B.PROD_CLS_ID, " +
                            "B.COLOR_ID, " +
                            "B.EDITION, " +
                            "B.EGN_STR, " +
                            "MAX(B.UNIT_QTY) AS UNIT_QTY, " +
                            "$IIF$(SUM(B.ACT_BOX) IS NULL, 0, SUM(B.ACT_BOX)) AS BOX " +
                        "FROM ((PKN A INNER JOIN PKN_BXI B " +
                            "ON (A.UNIT_ID = B.UNIT_ID AND " +
                                "A.PKN_NUM = B.PKN_NUM)) " +
                                "INNER JOIN STB C " +
                            "ON (A.UNIT_ID = C.UNIT_ID AND " +
                                "A.GDN_NUM = C.STB_NUM)" +
                        ") " +
                        "GROUP BY A.UNIT_ID, A.GDN_NUM, C.WAREH_ID, " +
                            "B.PROD_CLS_ID, " +
                            "B.COLOR_ID, " +
                            "B.EDITION, " +
                            "B.EGN_STR " +
                    ") A LEFT OUTER JOIN PROD_CLS B " +
                        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
                    "LEFT OUTER JOIN WAREH_AST C " +
                        "ON (A.WAREH_ID = C.WAREH_ID " +
                            "AND A.PROD_CLS_ID = C.PROD_CLS_ID " +
                            "AND A.COLOR_ID = C.COLOR_ID " +
                            "AND A.EDITION = C.EDITION " +
                            "AND A.EGN_STR = C.EGN_STR) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                    " ORDER BY B.PROD_CLS_CODE, " +
                    "A.COLOR_ID, A.EDITION, A.EGN_STR");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GDN_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), clsSet);
            }
                
            if (boxSet != null) {
                // Lists every box code on the GDN's notes with the unit and box number from BOX;
                // the inner join drops codes that are missing from BOX.
                stmt.prepare(
                    "SELECT " +
                        "B.BOX_CODE, " +
                        "C.UNIT_ID, " +
                        "C.BOX_NUM " +
                    "FROM (PKN A INNER JOIN PKN_BOX B " +
                        "ON (A.UNIT_ID = B.UNIT_ID AND " +
                            "A.PKN_NUM = B.PKN_NUM)) " +
                        "INNER JOIN BOX C " +
                            "ON (B.BOX_CODE = C.BOX_CODE) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                    " ORDER BY B.BOX_CODE");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GDN_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxSet);
            }
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            // The rollback is requested here even though this method only reads.
            TxUnit.setRollback();
            return false;
        }
    }

}
