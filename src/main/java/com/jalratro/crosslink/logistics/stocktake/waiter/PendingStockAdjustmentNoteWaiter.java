/*
 * Stores a stock document as a header row in SPA, with child rows in SPA_DTL, SPA_BXI and SPA_BOX.
 * Callers exchange it as four record sets in a fixed order: header, detail, assorted-box, box.
 * getStructure, get and list only read; add and modify write through one ResolveHelper and then
 * recompute the header totals from the saved children; remove deletes the header with its three
 * child tables. confirm, redo, check, uncheck, suspend, resume, abolish, post and unpost each
 * begin with a conditional UPDATE that matches the row only in the expected PROGRESS, SUSPENDED
 * and CANCELLED state, then read the warehouse and check the user's permission for it. post and
 * unpost register or withdraw pending stock through the stock home chosen by STK_FORM, and
 * enquireTodo counts notes waiting for a given step.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.PendingStockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Every method works on the connection from TxUnit.getConnection(), so all of its statements join
 * the caller's transaction. The writing methods report failure by setting message, calling
 * TxUnit.setRollback() and returning false. get is the exception: it wraps failures in a
 * RemoteException. Record set arrays always use index 0 for the header, 1 for SPA_DTL, 2 for
 * SPA_BXI and 3 for SPA_BOX.
 */
public class PendingStockAdjustmentNoteWaiter implements
        PendingStockAdjustmentNoteHome {
    /**
     * Header query with no WHERE clause, so callers append their own filter or hand it to
     * ProvideHelper. The warehouse and unit joins are inner joins, so a note whose SYS_UNIT, WAREH
     * or SYS_UNIT_OWNER row is missing is not returned at all. The operator, checker and
     * acknowledger joins are outer joins, so those name and number columns are null until the
     * matching ID is set. Each person's number is taken from the SYS_PRSNL_OWNER row of the note's
     * own UNIT_ID.
     */
    private static final String HEADER_SQL = "SELECT A.UNIT_ID, A2.UNIT_CODE,"
            +" A2.UNIT_NAME, A.SPA_NUM, A.DOC_DATE, A.WAREH_ID, A31.UNIT_NUM AS"
            +" WAREH_NUM, A32.UNIT_NAME AS WAREH_NAME, A.LOC_ADOPTED, A.STK_TYPE,"
            +" A.STK_FORM, A.PAD_TYPE, A.EST_DATE, A.TTL_QTY, A.TTL_BOX, A.OPR_ID,"
            +" A51.PRSNL_NUM AS OPR_NUM, A52.FULL_NAME AS OPR_NAME, A.OP_TIME,"
            +" A.CHKR_ID, A61.PRSNL_NUM AS CHKR_NUM, A62.FULL_NAME AS CHKR_NAME,"
            +" A.CHK_TIME, A.ACCK_ID, A71.PRSNL_NUM AS ACCK_NUM, A72.FULL_NAME"
            +" AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED,"
            +" A.CANCELLED, A.REMARKS FROM ((((((((((SPA A INNER JOIN SYS_UNIT A2"
            +" ON (A.UNIT_ID = A2.UNIT_ID)) INNER JOIN WAREH B ON (A.WAREH_ID ="
            +" B.WAREH_ID)) INNER JOIN SYS_UNIT_OWNER A31 ON (B.WAREH_ID ="
            +" A31.UNIT_ID AND B.OWNER_ID = A31.OWNER_ID)) INNER JOIN SYS_UNIT"
            +" A32 ON (A.WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN"
            +" SYS_PRSNL_OWNER A51 ON (A.OPR_ID = A51.PRSNL_ID AND A.UNIT_ID ="
            +" A51.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A52 ON (A.OPR_ID ="
            +" A52.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A61 ON (A.CHKR_ID"
            +" = A61.PRSNL_ID AND A.UNIT_ID = A61.OWNER_ID)) LEFT OUTER JOIN"
            +" SYS_PRSNL A62 ON (A.CHKR_ID = A62.PRSNL_ID)) LEFT OUTER JOIN"
            +" SYS_PRSNL_OWNER A71 ON (A.ACCK_ID = A71.PRSNL_ID AND A.UNIT_ID ="
            +" A71.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A72 ON (A.ACCK_ID ="
            +" A72.PRSNL_ID)) ";
    /**
     * Detail line query. PRODUCT and PROD_CLS are inner joins, so a line whose product or class
     * row is absent drops out of the result. The location join is outer, so lines without LOC_ID
     * still appear with null LOC_NUM and LOC_NAME. get passes this text through
     * DocProductClassSQLExtender with the aliases B2 and B1 before adding its WHERE clause.
     */
    private static final String DETAIL_SQL = "SELECT B.PROD_ID, B1.PROD_CODE,"
            +" B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.QTY_DIGIT,"
            +" B1.COLOR_ID, B1.EDITION, B1.SPEC_ID, B2.SPEC_GRP_ID, B.LOC_ID,"
            +" B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.ROW_NUM, B.QTY, B.REMARKS"
            +" FROM (((SPA_DTL B INNER JOIN PRODUCT B1 ON (B.PROD_ID ="
            +" B1.PROD_ID)) INNER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID ="
            +" B2.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID ="
            +" B6.LOC_ID)) ";
    /**
     * Assorted-box line query. The last join derives a unit from EGN_STR. When the string contains
     * '@', the text after the first '@' is turned into a number and matched to SYS_UNIT.UNIT_ID;
     * otherwise the join value is NULL and the BXI_UNIT_* columns stay null. For example, EGN_STR
     * "AB@15" gives position 3, the substring from position 4 is "15", and the row joins unit 15.
     */
    private static final String BXI_SQL = "SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE,"
            +" B1.PROD_NAME, B1.QTY_DIGIT, B1.SPEC_GRP_ID, B.COLOR_ID, B.EDITION,"
            +" B.EGN_STR, B.LOC_ID, B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.SAT_ID,"
            +" E.SAT_NUM, B.UNIT_QTY, B.BOX, B.REMARKS, G.UNIT_ID AS BXI_UNIT_ID,"
            +" G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME FROM"
            +" ((((SPA_BXI B INNER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID ="
            +" B1.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID ="
            +" B6.LOC_ID)) LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))"
            +" LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR,"
            +" '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@')"
            +" + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
    /**
     * Box line query. BOX is outer-joined on BOX_CODE, so a box line whose code has no BOX row is
     * still listed, with null BXI_ENABLED, product class, color, edition, EGN_STR and SAT_ID.
     */
    private static final String BOX_SQL = "SELECT B.BOX_CODE, B.LOC_ID,"
            +" B6.LOC_NUM, B6.LOC_NAME, B.LINE_NUM, B.BOX, D.BXI_ENABLED,"
            +" D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.SAT_ID"
            +" FROM ((SPA_BOX B LEFT OUTER JOIN WAREH_LOC B6 ON (B.LOC_ID ="
            +" B6.LOC_ID)) LEFT OUTER JOIN BOX D ON (B.BOX_CODE= D.BOX_CODE)) ";

    /**
     * Fills record sets with column layout only, so a client can build empty forms. A null
     * records.value is replaced by four new TransientRecordSets. If the caller supplies an array,
     * any null slot in it is skipped, and only the non-null sets are loaded.
     */
    public boolean getStructure(VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            if (records.value == null) {
                records.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet() };
            }
            // A supplied records.value must be a RecordSet array with at least four slots, or the
            // casts and indexing throw and the method returns false with the formatted error.
            RecordSet hrs = ((RecordSet[]) records.value)[0], drs = ((RecordSet[]) records.value)[1], brs = ((RecordSet[]) records.value)[2], xrs = ((RecordSet[]) records.value)[3];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (hrs != null) {
                StringBuffer sb = new StringBuffer();

                sb.append(HEADER_SQL);

                // The condition 1 = 2 is false for every row, so the query returns no data and
                // loadFromResultSet only takes the column definitions from the result set
                // metadata.
                sb.append(" WHERE 1 = 2");

                ns.prepare(sb.toString());

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), hrs);
            }

            if (drs != null) {
                StringBuffer sb = new StringBuffer();

                sb.append(DETAIL_SQL);

                sb.append(" WHERE 1 = 2");

                ns.prepare(sb.toString());

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), drs);
            }

            if (brs != null) {
                StringBuffer sb = new StringBuffer();

                sb.append(BXI_SQL);

                sb.append(" WHERE 1 = 2");

                ns.prepare(sb.toString());

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), brs);
            }
            if (xrs != null) {
                StringBuffer sb = new StringBuffer();

                sb.append(BOX_SQL);

                sb.append(" WHERE 1 = 2");

                ns.prepare(sb.toString());

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), xrs);
            }

            // The single NamedStatement is reused for all four queries, each prepare replacing the
            // last. It is closed only on the success path.
            ns.close();

            return true;
        } catch (Exception cause) {
            // Errors are turned into message text and a false result instead of an exception,
            // which is how the caller learns about a failed layout read.
            ExceptionFormat.format(cause, message);

            return false;
        }
    }

    /**
     * Loads one note. The key is an Object array of unit and SPA_NUM. The unit may be a BigDecimal
     * UNIT_ID or a String UNIT_CODE, and each form leads to different SQL below. Child sets are
     * only loaded once the header exists. Every state-changing method in this class calls this
     * method again at the end to return fresh data.
     */
    public boolean get(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            Object unitId = ((Object[]) key)[0], spaNum = ((Object[]) key)[1];

            // A null records holder means the caller only wants to know whether the note exists.
            // All four record set variables are then null, and existence is tested with rs.next()
            // alone.
            if (records != null && records.value == null) {
                records.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            // When records is given, its value must be a four-slot RecordSet array, whether the
            // caller supplied it or it was created just above.
            RecordSet hrs = (records != null) ? ((RecordSet[]) records.value)[0]
                    : null, drs = (records != null) ? ((RecordSet[]) records.value)[1]
                    : null, brs = (records != null) ? ((RecordSet[]) records.value)[2]
                    : null, xrs = (records != null) ? ((RecordSet[]) records.value)[3]
                    : null;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            String sql;
            ResultSet rs;
            boolean exist;

            sql = HEADER_SQL + " WHERE ";

            // A numeric unit id is written straight into the SQL text. A unit code is bound as
            // :UNIT_CODE against the joined SYS_UNIT alias A2, so setString for UNIT_CODE is only
            // called in the String case.
            if (unitId instanceof BigDecimal) {
                sql += " A.UNIT_ID = " + (BigDecimal) unitId;
            } else if (unitId instanceof String) {
                sql += " A2.UNIT_CODE = :UNIT_CODE";
            }

            // The note number is always bound as a parameter and cast to String, so key[1] must be
            // a String or null.
            ns.prepare(sql + " AND A.SPA_NUM = :SPA_NUM");
            if (unitId instanceof String) {
                ns.setString("UNIT_CODE", (String) unitId);
            }
            ns.setString("SPA_NUM", (String) spaNum);

            rs = ns.executeQuery();

            // With a header record set, existence means at least one loaded row. Without one, the
            // first rs.next() decides, and the result set is left unread.
            if (hrs != null) {
                RecordSetHelper.loadFromResultSet(rs, hrs);

                exist = hrs.recordCount() > 0;
            } else {
                exist = rs.next();
            }

            if (exist && drs != null) {
                // Detail lines go through DocProductClassSQLExtender with the SPA formula and the
                // aliases B2;B1, which name PROD_CLS and PRODUCT in DETAIL_SQL. The same unit and
                // number filter as the header is then appended.
                sql = DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("SPA"),
                        DETAIL_SQL, "B2;B1")
                        + " WHERE ";

                if (unitId instanceof BigDecimal) {
                    sql += "B.UNIT_ID = " + (BigDecimal) unitId;
                } else if (unitId instanceof String) {
                    // The child tables hold UNIT_ID but no unit code. So when the key carries a
                    // code, the filter uses an EXISTS subquery that matches the child's UNIT_ID to
                    // the SYS_UNIT row with that code.
                    sql += "EXISTS (SELECT 1 FROM SYS_UNIT WHERE B.UNIT_ID ="
                            + " UNIT_ID AND UNIT_CODE = :UNIT_CODE)";
                }

                // Lines come back in LINE_NUM order, then by location number and product code when
                // line numbers tie.
                ns.prepare(sql + " AND B.SPA_NUM = :SPA_NUM "
                        + "ORDER BY B.LINE_NUM, B6.LOC_NUM, B1.PROD_CODE");
                if (unitId instanceof String) {
                    ns.setString("UNIT_CODE", (String) unitId);
                }
                ns.setString("SPA_NUM", (String) spaNum);

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), drs);
            }

            if (exist && brs != null) {
                // Only the alias B1 is handed to the extender here, because in BXI_SQL B1 is
                // PROD_CLS and there is no PRODUCT join.
                sql = DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("SPA"), BXI_SQL,
                        "B1")
                        + " WHERE ";

                if (unitId instanceof BigDecimal) {
                    sql += "B.UNIT_ID = " + (BigDecimal) unitId;
                } else if (unitId instanceof String) {
                    sql += "EXISTS (SELECT 1 FROM SYS_UNIT WHERE B.UNIT_ID ="
                            + " UNIT_ID AND UNIT_CODE = :UNIT_CODE)";
                }

                // Same filter as the detail query. The sort uses the product class code because
                // assorted-box rows have no product code.
                ns.prepare(sql
                        + " AND B.SPA_NUM = :SPA_NUM "
                        + "ORDER BY B.LINE_NUM, B6.LOC_NUM, B1.PROD_CLS_CODE");
                if (unitId instanceof String) {
                    ns.setString("UNIT_CODE", (String) unitId);
                }
                ns.setString("SPA_NUM", (String) spaNum);

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), brs);
            }
            if (exist && xrs != null) {
                // Box lines are not passed through the product class extender. They are sorted by
                // location number and then box code, not by line number.
                sql = BOX_SQL + " WHERE ";

                if (unitId instanceof BigDecimal) {
                    sql += "B.UNIT_ID = " + (BigDecimal) unitId;
                } else if (unitId instanceof String) {
                    sql += "EXISTS (SELECT 1 FROM SYS_UNIT WHERE B.UNIT_ID ="
                            + " UNIT_ID AND UNIT_CODE = :UNIT_CODE)";
                }

                // All three child queries bind :SPA_NUM again, and :UNIT_CODE in the String case,
                // because each prepare starts a new statement.
                ns.prepare(sql + " AND B.SPA_NUM = :SPA_NUM "
                        + "ORDER BY B6.LOC_NUM, B.BOX_CODE");
                if (unitId instanceof String) {
                    ns.setString("UNIT_CODE", (String) unitId);
                }
                ns.setString("SPA_NUM", (String) spaNum);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), xrs);
            }
            ns.close();

            // A missing note is not an error here. The method returns false and fills message with
            // MSG_DOC_DOES_NOT_EXIST, formatted with the SPA caption and the requested number.
            if (!exist) {
                message.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
                        .getDefault().getCaption("SPA"), spaNum);
            }

            return exist;
        } catch (Exception cause) {
            // Unlike the other methods, get turns any exception into a RemoteException instead of
            // returning false. Callers that delegate their result to get therefore see that
            // exception.
            throw new RemoteException(ExceptionFormat.format(cause));
        }
    }

    /**
     * Lists note headers for the session's owner unit into records.value, which must be a single
     * RecordSet, not the four-slot array. The filter is limited to warehouses the user may view,
     * and to notes dated on or after the user's starting date when one is set.
     */
    public boolean list(Object sort, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            // Maps each column name a client may sort or filter on to its qualified SQL expression
            // in HEADER_SQL. ProvideHelper.composeSql uses it to turn the client's sort into valid
            // SQL.
            HashMap fieldMap = new HashMap();

            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "A2.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "A2.UNIT_NAME");
            fieldMap.put("SPA_NUM", "A.SPA_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "A31.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "A32.UNIT_NAME");
            fieldMap.put("LOC_ADOPTED", "A.LOC_ADOPTED");
            fieldMap.put("STK_FORM", "A.STK_FORM");
            fieldMap.put("PAD_TYPE", "A.PAD_TYPE");
            fieldMap.put("EST_DATE", "A.EST_DATE");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_BOX", "A.TTL_BOX");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "A51.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "A52.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "A61.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "A62.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("ACCK_ID", "A.ACCK_ID");
            fieldMap.put("ACCK_NUM", "A71.PRSNL_NUM");
            fieldMap.put("ACCK_NAME", "A72.FULL_NAME");
            fieldMap.put("POST_TIME", "A.POST_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");

            // The filter always starts with the owner unit condition, so sb is never empty and the
            // later length checks always add " AND ".
            StringBuffer sb = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            // OWNER_ID comes from the session context, so one call only ever lists notes of the
            // current owner unit.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            VariantHolder allWareh = new VariantHolder();
            VariantHolder warehIds = new VariantHolder();

            // examine reports, for the view right, whether all warehouses are allowed (allWareh)
            // and otherwise which warehouse ids are (warehIds). A false result aborts with the
            // message it set.
            if (!lrc.examine(null, "PENDING_STOCK_ADJUSTMENT_NOTE_VIEW",
                    allWareh, warehIds, message)) {
                throw new Exception(message.value);
            }

            // When not every warehouse is allowed, the permitted ids are written as a literal IN
            // list. For example, ids 4 and 9 become "(A.WAREH_ID IN (4,9))".
            if (!((Boolean) allWareh.value).booleanValue()) {
                BigDecimal[] warhIds = (BigDecimal[]) warehIds.value;

                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                sb.append("(A.WAREH_ID IN (");

                for (int i = 0; i < warhIds.length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }

                    sb.append(warhIds[i]);
                }

                sb.append("))");
            }

            // The user's starting date, if any, becomes a lower bound on DOC_DATE. A null value
            // adds no date condition.
            VariantHolder startingDate = new VariantHolder();

            if (!lrc.getStartingDate(null, startingDate, message)) {
                throw new Exception(message.value);
            }

            if (startingDate.value != null) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                // The date is formatted as an eight-digit year-month-day string and converted back
                // with the $STRTODATE$ function, so no date parameter needs binding.
                sb.append("(A.DOC_DATE >= $STRTODATE$('"
                        + new SimpleDateFormat("yyyyMMdd")
                                .format((Date) startingDate.value) + "'))");
            }

            // records.value is cast to one RecordSet here, unlike the array that get and
            // getStructure use.
            RecordSet rs = (RecordSet) records.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // composeSql builds the final statement from HEADER_SQL, the filter text and the
            // client sort, using fieldMap. "A2.UNIT_CODE, A.SPA_NUM" is passed as the default
            // ordering.
            ProvideHelper.composeSql(ns, HEADER_SQL, sb.toString(), "", "",
                    "A2.UNIT_CODE, A.SPA_NUM", sort, fieldMap);

            // :UNIT_ID is bound only after composeSql, because the placeholder sits inside the
            // filter text that composeSql put into the statement.
            ns.setBigDecimal("UNIT_ID", ownerId);

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            ns.close();

            return true;
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);

            return false;
        }
    }

    /**
     * Creates a note from four delta record sets (header, detail, assorted-box, box). The server
     * assigns the key and the bookkeeping fields. key.value receives {ownerId, spaNum}, and
     * records, when given, receives the four deltas with the values the server set.
     */
    public boolean add(Object uiKey, Object deltas, VariantHolder<Object> key,
            VariantHolder<Object> records, VariantHolder<String> message)
            throws RemoteException {
        try {
            DeltaRecordSet hdrs = ((DeltaRecordSet[]) deltas)[0], ddrs = ((DeltaRecordSet[]) deltas)[1], bdrs = ((DeltaRecordSet[]) deltas)[2], xdrs = ((DeltaRecordSet[]) deltas)[3];

            // The header delta must hold exactly one record, and its state must be 1. Anything
            // else throws an IllegalArgumentException with no message text, which the catch
            // formats.
            if (!(hdrs.recordCount() == 1 && hdrs.getState(0) == 1)) {
                throw new IllegalArgumentException();
            }

            // The new note always belongs to the session's OWNER_ID. Any unit the client put in
            // uiKey is ignored.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            BigDecimal warhId = hdrs.getNewRecord(0).getField("WAREH_ID")
                    .getNumber();

            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // The add right is checked against the warehouse on the new header row, before any
            // number is taken or anything is written.
            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_ADD",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            /*
             * Get SPA_NUM
             */
            String spaNum = null;

            // A non-null second element of uiKey is used as the note number. Otherwise
            // SysRefNumberHome.fetch draws the next SPA_NUM for this owner, with a count of 1.
            if (uiKey != null && ((Object[]) uiKey)[1] != null) {
                spaNum = (String) ((Object[]) uiKey)[1];
            } else {
                spaNum = (String) WaiterFactory
                        .getWaiter(SysRefNumberHome.class).fetch("SPA_NUM",
                        ownerId, 1);
            }

            // The key is set before the saves, so it is already filled in if a later step fails.
            // The catch still marks the transaction for rollback.
            key.value = new Object[] { ownerId, spaNum };

            /*
             * Update header
             */
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            // A blank document date defaults to the server's current date from SysInformationHome,
            // not the client clock.
            if (hdrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
                hdrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            // The operator fields are always overwritten from the session user, whatever the
            // client sent.
            hdrs.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            hdrs.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext()
                            .getTopic("USER_CODE"));
            hdrs.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext()
                            .getTopic("USER_NAME"));
            hdrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // A new note always starts as not effective, PROGRESS PG, not suspended and not
            // cancelled. Every later transition guard starts from this state.
            hdrs.getNewRecord(0).getField("EFFECTIVE").setString("F");
            hdrs.getNewRecord(0).getField("PROGRESS").setString("PG");
            hdrs.getNewRecord(0).getField("SUSPENDED").setString("F");
            hdrs.getNewRecord(0).getField("CANCELLED").setString("F");
            // Totals start at zero and are replaced below by sums over the saved child rows, when
            // those child deltas are not empty.
            hdrs.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            hdrs.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            /*
             * Save to database
             */
            ResolveHelper rh = new ResolveHelper();

            // One ResolveHelper is reused for the header and all child tables. table, omitFields
            // and listener are reassigned before each save, so a save must never rely on what the
            // previous one left there.
            rh.db = TxUnit.getConnection();
            rh.table = "SPA";
            rh.option = 1;

            HashMap map = new HashMap();

            // UNIT_ID and SPA_NUM are given as foreignKeyValues, so the header and every child row
            // saved through rh get the note's key.
            map.put("UNIT_ID", ownerId);
            map.put("SPA_NUM", spaNum);

            rh.foreignKeyValues = map;
            // The check and post columns are left out of the insert, so they stay unset until
            // check and post fill them.
            rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "ACCK_ID",
                    "POST_TIME" };

            // The header is saved first. The child saves and the aggregates below then refer to an
            // existing SPA row.
            rh.save(hdrs);

            // The detail rows are saved, and the aggregate reads back the total of QTY into
            // TTL_QTY on SPA. It must run after the save so the new lines are counted.
            if (ddrs.recordCount() > 0) {
                rh.table = "SPA_DTL";
                rh.omitFields = null;

                rh.save(ddrs);

                // The aggregate result is copied into the header delta too, so the client sees the
                // stored total without reloading. For example, saved lines of 5 and 7 give TTL_QTY
                // 12 in both places.
                Object[] values = rh
                        .aggregate(
                                new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                                        0, "QTY", "TTL_QTY") },
                                "SPA");

                if (hdrs.recordCount() == 1) {
                    hdrs.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) values[0]);
                }
            }
            if (bdrs.recordCount() > 0) {
                rh.table = "SPA_BXI";
                rh.omitFields = null;
                // The EigenStringHome resolve listener is attached only while SPA_BXI rows are
                // saved. It is cleared right after, so the SPA_BOX save does not call it.
                rh.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();

                rh.save(bdrs);

                rh.listener = null;
                // TTL_BOX comes from SPA_BXI unless STK_FORM is BULK_BOXED. For that form it comes
                // from SPA_BOX instead, so only one of the two aggregates sets the header total.
                if (hdrs.getNewRecord(0).getField("STK_FORM").getString()
                        .equals(StockForm.BULK_BOXED) == false) {
                    Object[] values = rh.aggregate(
                            new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                                    0, "BOX", "TTL_BOX") },
                            "SPA");
                    if (hdrs.recordCount() == 1) {
                        hdrs.getNewRecord(0).getField("TTL_BOX").setNumber(
                                (BigDecimal) values[0]);
                    }
                }
            }
            if (xdrs.recordCount() > 0) {
                rh.table = "SPA_BOX";
                rh.omitFields = null;
                rh.save(xdrs);
                // Box rows are saved for every form, but their BOX sum only feeds TTL_BOX when the
                // header's STK_FORM is BULK_BOXED.
                if (hdrs.getNewRecord(0).getField("STK_FORM").getString()
                        .equals(StockForm.BULK_BOXED) == true) {
                    Object[] values = rh.aggregate(
                            new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                                    0, "BOX", "TTL_BOX") },
                            "SPA");
                    if (hdrs.recordCount() == 1) {
                        hdrs.getNewRecord(0).getField("TTL_BOX").setNumber(
                                (BigDecimal) values[0]);
                    }
                }
            }
            // The hook runs after all rows and totals are written, with the class name plus ".add"
            // and the new key. If it throws, the catch rolls back the whole add.
            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName()
                    + ".add", key.value);

            // The deltas are copied into new DeltaRecordSets, so the caller gets back the
            // server-set values such as OPR_ID, PROGRESS and the totals.
            if (records != null) {
                DeltaRecordSet[] drsa = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet() };

                RecordSetHelper.saveToDeltaRecordSet(hdrs, drsa[0]);
                RecordSetHelper.saveToDeltaRecordSet(ddrs, drsa[1]);
                RecordSetHelper.saveToDeltaRecordSet(bdrs, drsa[2]);
                RecordSetHelper.saveToDeltaRecordSet(xdrs, drsa[3]);

                records.value = drsa;
            }

            return true;
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            // Marks the shared transaction for rollback, so none of the writes made in this call
            // are kept when the transaction ends.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Saves changes to a note that is still at PROGRESS PG, not suspended and not cancelled. It
     * can also move the note to a new key. Header changes are optional, and child deltas are saved
     * the same way as in add.
     */
    public boolean modify(Object uiKey, Object deltas,
            VariantHolder<Object> key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet hdrs = ((DeltaRecordSet[]) deltas)[0], ddrs = ((DeltaRecordSet[]) deltas)[1], bdrs = ((DeltaRecordSet[]) deltas)[2], xdrs = ((DeltaRecordSet[]) deltas)[3];

            // The header delta may be empty or hold one record whose state is 2. Any other shape
            // is rejected before anything is written.
            if (hdrs.recordCount() > 1
                    || (hdrs.recordCount() == 1 && hdrs.getState(0) != 2)) {
                throw new IllegalArgumentException();
            }

            NamedStatement ns;

            /*
             * Merge key
             */
            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();

            // With no previous key, the client's key is used as it stands. Otherwise the two keys
            // are compared, and the stored rows are re-keyed when they differ.
            if (key.value == null) {
                key.value = uiKey;
            } else {
                BigDecimal oldUnitId = (BigDecimal) ((Object[]) key.value)[0];
                String oldSpaNum = (String) ((Object[]) key.value)[1];
                BigDecimal newUnitId = (BigDecimal) ((Object[]) uiKey)[0];
                String newSpaNum = (String) ((Object[]) uiKey)[1];

                // compareTo is used for the unit so that BigDecimal values with different scale,
                // such as 5 and 5.0, count as equal, which equals would not do.
                if (newUnitId.compareTo(oldUnitId) != 0
                        || !newSpaNum.equals(oldSpaNum)) {
                    rh.table = "SPA";
                    rh.childTables = new String[] { "SPA_DTL", "SPA_BXI",
                            "SPA_BOX" };

                    // changeKey is given SPA together with its three child tables, so the header
                    // and all its lines change key in one step. childTables is cleared at once so
                    // later single-table saves are not affected.
                    rh.changeKey(uiKey, key.value);
                    rh.childTables = null;
                }
            }

            // The owner and number for all following statements are read from key.value after the
            // merge step.
            BigDecimal ownerId = (BigDecimal) ((Object[]) key.value)[0];
            String spaNum = (String) ((Object[]) key.value)[1];

            /*
             * Check if active
             */
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(ownerId)) {
                // Only notes of the session's OWNER_ID may be modified. A mismatch throws an
                // IllegalArgumentException with no message text.
                throw new IllegalArgumentException();
            }

            BigDecimal warhId;
            String stkForm;

            // Without a header row, the warehouse and stock form are read from the stored note.
            if (hdrs.recordCount() == 1) {
                // With a header row, the warehouse used for the permission check and the STK_FORM
                // used for the totals both come from the client's new values.
                warhId = hdrs.getNewRecord(0).getField("WAREH_ID").getNumber();
                stkForm = hdrs.getNewRecord(0).getField("STK_FORM").getString();
            } else {
                // The stored row is read before the state guard, so a missing note reaches
                // rs.next() on an empty result. The read then fails and ends in the catch.
                ns = new NamedStatement(TxUnit.getConnection());
                ns.prepare("SELECT WAREH_ID, STK_FORM FROM SPA WHERE UNIT_ID ="
                        + " :UNIT_ID AND SPA_NUM = :SPA_NUM");
                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);

                ResultSet rs = ns.executeQuery();

                rs.next();
                warhId = rs.getBigDecimal("WAREH_ID");
                stkForm = rs.getString("STK_FORM");
                rs.close();
            }

            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // The modify right is checked for the warehouse chosen above. That is the new
            // warehouse when the header delta changes it.
            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_MODIFY",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            ns = new NamedStatement(TxUnit.getConnection());

            // Setting PROGRESS to itself changes nothing. The update serves as a state test: it
            // affects one row only if the note is PG, not suspended and not cancelled. Any other
            // count aborts with MSG_DOC_CAN_NOT_BE_MODIFIED before any row is saved.
            ns.prepare("UPDATE SPA SET PROGRESS = PROGRESS WHERE "
                    + "UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM AND "
                    + "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND "
                    + "CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
                        .getDefault().getCaption("SPA"), spaNum));
            }

            /*
             * Update header
             */
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            // These header fields are refreshed on every edit that carries a header row, so the
            // operator and operation time reflect the last modifier.
            if (hdrs.recordCount() == 1) {
                // The document date default and the operator stamp are only applied when a header
                // row is present. A lines-only edit leaves the stored header fields untouched.
                if (hdrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
                    hdrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
                }

                hdrs.getNewRecord(0).getField("OPR_ID").setNumber(
                        (BigDecimal) WaiterFactory.getSession().getContext()
                                .getTopic("USER_ID"));
                hdrs.getNewRecord(0).getField("OPR_NUM").setString(
                        (String) WaiterFactory.getSession().getContext()
                                .getTopic("USER_NUMBER"));
                hdrs.getNewRecord(0).getField("OPR_NAME").setString(
                        (String) WaiterFactory.getSession().getContext()
                                .getTopic("USER_NAME"));
                hdrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            }
            /*
             * Save record set
             */
            rh.table = "SPA";
            // The save setup matches add, but more columns are omitted below, so an edit can never
            // change the workflow flags.
            rh.option = 1;

            HashMap map = new HashMap();

            map.put("UNIT_ID", ownerId);
            map.put("SPA_NUM", spaNum);

            rh.foreignKeyValues = map;
            // Besides the check and post columns, EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED are
            // kept out of the update, so only the transition methods change them.
            rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "ACCK_ID",
                    "POST_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED",
                    "CANCELLED" };

            // Saving an empty header delta is expected to write nothing. Child rows still get the
            // key from foreignKeyValues.
            rh.save(hdrs);

            if (ddrs.recordCount() > 0) {
                rh.table = "SPA_DTL";
                rh.omitFields = null;

                rh.save(ddrs);

                Object[] values = rh
                        .aggregate(
                                new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                                        0, "QTY", "TTL_QTY") },
                                "SPA");

                if (hdrs.recordCount() == 1) {
                    hdrs.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) values[0]);
                }
            }
            if (bdrs.recordCount() > 0) {
                rh.table = "SPA_BXI";
                rh.omitFields = null;
                rh.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();

                rh.save(bdrs);

                rh.listener = null;
                // STK_FORM here is the value chosen above, from the header delta or the stored
                // row. A form changed in the same edit therefore already decides which table feeds
                // TTL_BOX.
                if (stkForm.equals(StockForm.BULK_BOXED) == false) {
                    Object[] values = rh.aggregate(
                            new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                                    0, "BOX", "TTL_BOX") },
                            "SPA");
                    if (hdrs.recordCount() == 1) {
                        hdrs.getNewRecord(0).getField("TTL_BOX").setNumber(
                                (BigDecimal) values[0]);
                    }
                }
            }
            if (xdrs.recordCount() > 0) {
                rh.table = "SPA_BOX";
                rh.omitFields = null;
                rh.save(xdrs);
                // When only box lines change and there is no header row, the aggregate still
                // updates TTL_BOX on SPA, but the client copy is not touched because hdrs is
                // empty.
                if (stkForm.equals(StockForm.BULK_BOXED) == true) {
                    Object[] values = rh.aggregate(
                            new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                                    0, "BOX", "TTL_BOX") },
                            "SPA");
                    if (hdrs.recordCount() == 1) {
                        hdrs.getNewRecord(0).getField("TTL_BOX").setNumber(
                                (BigDecimal) values[0]);
                    }
                }
            }
            // The modify hook receives the client's key, uiKey, not the merged key.value.
            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName()
                    + ".modify", uiKey);

            // As in add, the four deltas are copied back so the caller sees the operator stamp and
            // recomputed totals.
            if (records != null) {
                DeltaRecordSet[] drsa = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet() };

                RecordSetHelper.saveToDeltaRecordSet(hdrs, drsa[0]);
                RecordSetHelper.saveToDeltaRecordSet(ddrs, drsa[1]);
                RecordSetHelper.saveToDeltaRecordSet(bdrs, drsa[2]);
                RecordSetHelper.saveToDeltaRecordSet(xdrs, drsa[3]);

                records.value = drsa;
            }

            return true;
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes a note and all its lines. Allowed for the session owner's notes at PROGRESS PG or CN
     * that are neither suspended nor cancelled. The deletion is then audited.
     */
    public boolean remove(Object key, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];

            // The owner check runs before any database access, so another unit's note is refused
            // without touching SPA.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(ownerId)) {
                throw new IllegalArgumentException();
            }

            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // A no-op update used as a state test. Exactly one row must match PROGRESS PG or CN
            // with both flags F, otherwise MSG_DOC_CAN_NOT_BE_DELETED is raised.
            ns.prepare("UPDATE SPA SET PROGRESS = PROGRESS WHERE "
                    + "UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM AND "
                    + "PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED"
                    + " AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
                        .getDefault().getCaption("SPA"), spaNum));
            }

            // The state test has just proven that the row exists, so the warehouse lookup below
            // always finds it.
            ns.prepare("SELECT WAREH_ID FROM SPA WHERE UNIT_ID = :UNIT_ID"
                    + " AND SPA_NUM = :SPA_NUM");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");

            rs.close();

            // Permission is checked only after the state test, so a note in the wrong state
            // reports the state message, not a permission failure.
            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_DELETE",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "SPA";
            // removeByKey deletes from SPA and the three listed child tables using the caller's
            // key as it stands.
            rh.childTables = new String[] { "SPA_DTL", "SPA_BXI", "SPA_BOX" };

            rh.removeByKey(key);

            SysAuditHome sah = WaiterFactory
                    .getWaiter(SysAuditHome.class);

            // The audit entry records the owner code from the session and the note number under
            // the delete action.
            sah.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_DELETE",
                    new Object[] { WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), spaNum });

            return true;
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a note from PG to CN. The note must pass the global edition, zero-line, empty-note and
     * box-to-detail checks, which can delete zero lines first. It then runs the hook, broadcasts
     * the event and optionally reloads the note.
     */
    public boolean confirm(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The state moves PG to CN in one conditional update. A count of 0 means the note is
            // missing or in another state, and the confirm is refused.
            ns.prepare("UPDATE SPA SET PROGRESS = :NEW_PROGRESS"
                    + "	WHERE UNIT_ID = :UNIT_ID AND "
                    + "SPA_NUM = :SPA_NUM AND PROGRESS = :PROGRESS "
                    + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("SPA"), spaNum));
            }

            ResultSet rs;

            // STK_FORM is read here to decide whether the assorted-box check below applies. The
            // inner join to WAREH keeps the lookup limited to notes whose warehouse exists.
            ns
                    .prepare("SELECT A.WAREH_ID, A.STK_FORM "
                            + "FROM SPA A INNER JOIN WAREH B ON (A.WAREH_ID ="
                            + " B.WAREH_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.SPA_NUM ="
                            + " :SPA_NUM");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");
            String stkForm = rs.getString("STK_FORM");
            // Only the ASSORTED and ASSORTED_BOXED forms are treated as assorted for the
            // box-against-detail check.
            boolean assorted = stkForm.equals(StockForm.ASSORTED_BOXED)
                    || stkForm.equals(StockForm.ASSORTED);

            rs.close();

            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_CONFIRM",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            SysParameterHome slc = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // When the PRODUCT_GLOBAL_EDITION setting is not empty, any detail line whose product
            // has that edition blocks the confirm. For example, three such lines give CNT 3, which
            // raises MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED.
            String globalEdition = slc.getValue("PRODUCT_GLOBAL_EDITION");

            if (globalEdition.length() > 0) {
                ns
                        .prepare("SELECT COUNT(*) AS CNT FROM SPA_DTL A INNER"
                                + " JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE"
                                + " A.UNIT_ID = :UNIT_ID AND A.SPA_NUM = :SPA_NUM AND"
                                + " B.EDITION = :EDITION");
                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);
                ns.setString("EDITION", globalEdition);

                rs = ns.executeQuery();

                if (rs.next()) {
                    if (rs.getInt("CNT") > 0) {
                        throw new Exception(MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                DataModel.getDefault().getCaption("SPA"),
                                spaNum));
                    }
                }
            }

            // Both settings are PatternedCodeTable texts looked up with the key "SPA". Each result
            // goes through BoolStr.getBoolean to decide whether the rule applies to this kind of
            // note.
            PatternedCodeTable pct = new PatternedCodeTable(slc
                    .getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
            boolean clearZeroDetailLine = BoolStr.getBoolean(pct.get(
                    new String[] { "SPA" }, null));
            boolean emptyDetailCheck;

            pct = new PatternedCodeTable(slc
                    .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
            emptyDetailCheck = BoolStr.getBoolean(pct.get(new String[] { "SPA" },
                    null));

            // Zero-quantity detail lines and zero-box assorted lines are deleted before the empty
            // check runs. So a note whose only lines are zeros becomes empty and fails that check
            // when both settings are on.
            if (clearZeroDetailLine) {
                ns
                        .prepare("DELETE FROM SPA_DTL WHERE UNIT_ID = "
                                + ":UNIT_ID AND SPA_NUM = :SPA_NUM AND QTY = 0");

                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);

                ns.executeUpdate();

                // SPA_BOX lines with BOX 0 are not deleted here. Only SPA_DTL and SPA_BXI are
                // cleaned.
                ns
                        .prepare("DELETE FROM SPA_BXI WHERE UNIT_ID = "
                                + ":UNIT_ID AND SPA_NUM = :SPA_NUM AND BOX = 0");

                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);
                ns.executeUpdate();
            }

            if (emptyDetailCheck) {
                ns
                        .prepare("SELECT COUNT(*) AS CNT FROM SPA_DTL WHERE "
                                + "UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM");
                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);

                rs = ns.executeQuery();

                // The empty check counts SPA_DTL rows only. A note with assorted-box or box lines
                // but no detail lines is still refused when the check is enabled.
                if (!rs.next() || (rs.getInt("CNT") == 0)) {
                    message.value = MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("SPA"), spaNum);
                    throw new Exception(message.value);
                }

                rs.close();
            }
            // For assorted forms, DocumentChecker compares SPA_BXI with SPA_DTL for this note's
            // key. The column lists passed are LOC_ID, BOX on the box side and QTY on the detail
            // side. Any mismatch it raises ends in the catch.
            if (assorted) {
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                        "SPA_BXI", "SPA_DTL", new String[] { "UNIT_ID",
                                "SPA_NUM" },
                        new Object[] { ownerId, spaNum },
                        new String[] { "LOC_ID" }, new String[] { "BOX" },
                        new String[] { "QTY" });
            }
            // The confirm hook runs after all checks pass and the PROGRESS change is in place,
            // within the same transaction.
            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName()
                    + ".confirm", key);

            SysMessageHome shc = WaiterFactory
                    .getWaiter(SysMessageHome.class);

            // The broadcast carries the owner, the warehouse, the note number and a key string.
            // For example, owner 8 and note "N1" give "UNIT_ID=8;SPA_NUM=N1".
            shc.broadcast(
                    "PENDING_STOCK_ADJUSTMENT_NOTE_POST_CONFIRMED",
                    ownerId,
                    warhId,
                    new Object[] { spaNum },
                    "UNIT_ID=" + ownerId + ";SPA_NUM=" + spaNum);

            // With a records holder, the reply is the result of get, fetched through
            // WaiterFactory, so the caller receives the note as it now stands.
            return (records == null) ? true
                    : WaiterFactory
                            .getWaiter(PendingStockAdjustmentNoteHome.class)
                            .get(key, records, message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a confirmed note back from CN to PG so it can be edited again. It runs the hook, with
     * no broadcast or audit.
     */
    public boolean redo(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // A conditional update from CN to PG. A zero count means the note is not in CN, is
            // suspended or cancelled, or does not exist.
            ns.prepare("UPDATE SPA SET PROGRESS = :NEW_PROGRESS"
                    + "	WHERE UNIT_ID = :UNIT_ID AND "
                    + "SPA_NUM = :SPA_NUM AND PROGRESS = :PROGRESS "
                    + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel
                        .getDefault().getCaption("SPA"), spaNum));
            }
            ns.prepare("SELECT WAREH_ID FROM SPA WHERE UNIT_ID = :UNIT_ID"
                    + " AND SPA_NUM = :SPA_NUM");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");

            ns.close();

            // The permission check runs after the state change. A refusal still reverses the
            // change, because the catch marks the transaction for rollback.
            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_REDO",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName()
                    + ".redo", key);

            return (records == null) ? true
                    : WaiterFactory
                            .getWaiter(PendingStockAdjustmentNoteHome.class)
                            .get(key, records, message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a note from CN to CK, stamping the session user as checker with the server time. It
     * then runs the hook, broadcasts, audits and optionally reloads.
     */
    public boolean check(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ResultSet rs;

            // The checker and check time are written in the same conditional update as the
            // progress change, so they can only be set while the note moves out of CN.
            ns.prepare("UPDATE SPA SET PROGRESS = :NEW_PROGRESS,"
                    + " CHKR_ID = :CHKR_ID," + " CHK_TIME = :CHK_TIME"
                    + " WHERE UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM"
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
                    + " AND CANCELLED = :CANCELLED");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CK");
            ns.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("USER_ID"));
            // The check time comes from SysInformationHome.now(), so every stamp in this class
            // follows the server clock.
            ns.setTimestamp("CHK_TIME", new Timestamp(WaiterFactory.getWaiter(SysInformationHome.class).
                    now().getTime()));

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
                        .getDefault().getCaption("SPA"), spaNum));
            }
            ns.prepare("SELECT WAREH_ID FROM SPA WHERE UNIT_ID = :UNIT_ID"
                    + " AND SPA_NUM = :SPA_NUM");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            rs = ns.executeQuery();
            rs.next();
            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");

            rs.close();
            ns.close();

            // The warehouse is read after the update. The update does not touch WAREH_ID, so the
            // permission check sees the note's current warehouse.
            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_CHECK",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName()
                    + ".check", key);

            SysMessageHome shc = WaiterFactory
                    .getWaiter(SysMessageHome.class);

            shc.broadcast(
                    "PENDING_STOCK_ADJUSTMENT_NOTE_POST_CHECKED",
                    ownerId,
                    warhId,
                    new Object[] { spaNum },
                    "UNIT_ID=" + ownerId + ";SPA_NUM=" + spaNum);

            SysAuditHome lhr = WaiterFactory
                    .getWaiter(SysAuditHome.class);

            // The audit action here is PENDING_STOCK_ADJUSTMENT_NOTE_POST_CHECK, and its arguments
            // are the owner code and note number.
            lhr.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_POST_CHECK",
                    new Object[] { WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), spaNum });

            return (records == null) ? true
                    : WaiterFactory
                            .getWaiter(PendingStockAdjustmentNoteHome.class)
                            .get(key, records, message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses check. It moves CK back to CN and clears the checker and check time, then runs the
     * hook and audits, with no broadcast.
     */
    public boolean uncheck(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The checker fields are set to NULL in the same guarded update, so a note back at CN
            // carries no stale check stamp.
            ns.prepare("UPDATE SPA SET PROGRESS = :NEW_PROGRESS,"
                    + " CHKR_ID = NULL," + " CHK_TIME = NULL"
                    + " WHERE UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM"
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
                    + " AND CANCELLED = :CANCELLED");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("SPA"), spaNum));
            }
            ns.prepare("SELECT WAREH_ID FROM SPA WHERE UNIT_ID = :UNIT_ID"
                    + " AND SPA_NUM = :SPA_NUM");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");

            ns.close();

            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNCHECK",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName()
                    + ".uncheck", key);

            SysAuditHome lhr = WaiterFactory
                    .getWaiter(SysAuditHome.class);

            lhr.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_UNCHECK",
                    new Object[] { WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), spaNum });

            return (records == null) ? true
                    : WaiterFactory
                            .getWaiter(PendingStockAdjustmentNoteHome.class)
                            .get(key, records, message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets SUSPENDED to T on a note that is not PS and not cancelled. After that, every guard in
     * this class that requires SUSPENDED F refuses the note until resume.
     */
    public boolean suspend(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            /*
             * Check
             */
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The guard accepts any PROGRESS except PS, so PG, CN and CK notes can all be
            // suspended.
            ns.prepare("UPDATE SPA SET SUSPENDED = :NEW_SUSPENDED "
                    + "WHERE UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM AND "
                    + "PROGRESS <> :PROGRESS AND "
                    + "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "PS");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "T");

            // A zero count also covers a note that is already suspended, since the guard requires
            // SUSPENDED F.
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("SPA"), spaNum));
            }
            ns.prepare("SELECT WAREH_ID FROM SPA WHERE UNIT_ID = :UNIT_ID"
                    + " AND SPA_NUM = :SPA_NUM");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");

            ns.close();

            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_SUSPEND",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            SysAuditHome lhr = WaiterFactory
                    .getWaiter(SysAuditHome.class);

            // Suspend is audited but does not run the hook and sends no broadcast.
            lhr.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_POST_SUSPEND",
                    new Object[] { WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), spaNum });

            return (records == null) ? true
                    : WaiterFactory
                            .getWaiter(PendingStockAdjustmentNoteHome.class)
                            .get(key, records, message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Clears SUSPENDED on a suspended, not cancelled note, whatever its PROGRESS. It then audits
     * and optionally reloads the note.
     */
    public boolean resume(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            /*
             * Check
             */
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The guard matches only SUSPENDED T with CANCELLED F, so a suspended note that has
            // since been cancelled cannot be resumed.
            ns.prepare("UPDATE SPA SET SUSPENDED = :NEW_SUSPENDED "
                    + "WHERE UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM AND "
                    + "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("SUSPENDED", "T");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "F");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel
                        .getDefault().getCaption("SPA"), spaNum));
            }
            ns.prepare("SELECT WAREH_ID FROM SPA WHERE UNIT_ID = :UNIT_ID"
                    + " AND SPA_NUM = :SPA_NUM");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");

            ns.close();

            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_RESUME",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            SysAuditHome lhr = WaiterFactory
                    .getWaiter(SysAuditHome.class);

            lhr.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_POST_RESUME",
                    new Object[] { WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), spaNum });

            return (records == null) ? true
                    : WaiterFactory
                            .getWaiter(PendingStockAdjustmentNoteHome.class)
                            .get(key, records, message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets CANCELLED to T on a note at PG, CN or CK that is not suspended. Every other guard in
     * this class requires CANCELLED F, so a cancelled note takes no further step here.
     */
    public boolean abolish(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // PS is not in the list, so a posted note must be unposted before it can be cancelled.
            ns.prepare("UPDATE SPA SET CANCELLED = :NEW_CANCELLED "
                    + "WHERE UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM AND "
                    + "PROGRESS IN (:PROG1, :PROG2, :PROG3) AND "
                    + "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROG1", "PG");
            ns.setString("PROG2", "CN");
            ns.setString("PROG3", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_CANCELLED", "T");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("SPA"), spaNum));
            }
            ns.prepare("SELECT WAREH_ID FROM SPA WHERE UNIT_ID = :UNIT_ID"
                    + " AND SPA_NUM = :SPA_NUM");

            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");

            ns.close();

            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_ABOLISH",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            SysAuditHome lhr = WaiterFactory
                    .getWaiter(SysAuditHome.class);

            // Cancelling is audited but runs no hook and sends no broadcast.
            lhr.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_POST_ABOLISH",
                    new Object[] { WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), spaNum });

            return (records == null) ? true
                    : WaiterFactory
                            .getWaiter(PendingStockAdjustmentNoteHome.class)
                            .get(key, records, message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a note from CK to PS, sets EFFECTIVE to T and stamps the session user and post time.
     * It then registers the non-zero lines as pending stock, plus pending location stock when
     * LOC_ADOPTED is set, through the stock home that matches STK_FORM.
     */
    public boolean post(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc =
                    WaiterFactory.getWaiter(SysUserPaHome.
                    class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The progress, EFFECTIVE flag and acknowledger stamp change in one conditional
            // update, so they are only set while the note is leaving CK.
            ns.prepare("UPDATE SPA SET PROGRESS = :NEW_PROGRESS,"
                    + " EFFECTIVE = :NEW_EFFECTIVE," + " ACCK_ID = :ACCK_ID,"
                    + " POST_TIME = :POST_TIME"
                    + " WHERE UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM"
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
                    + " AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PS");
            ns.setString("NEW_EFFECTIVE", "T");
            ns.setBigDecimal("ACCK_ID", (BigDecimal) WaiterFactory.getSession().
                    getContext().getTopic("USER_ID"));
            ns.setTimestamp("POST_TIME",
                    new Timestamp(WaiterFactory.
                    getWaiter(SysInformationHome.class).now().getTime()));

            // A zero count means the note is not at CK, is suspended or cancelled, or is missing.
            // Nothing is registered in that case.
            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_POST"),
                        DataModel.getDefault().getCaption("SPA"), spaNum));
            }

            // LOC_ADOPTED decides whether location-level pending stock is also registered.
            // STK_TYPE is passed on to each register call.
            ns.prepare("SELECT A.WAREH_ID, A.LOC_ADOPTED, A.STK_TYPE,"
                    + " A.STK_FORM FROM (SPA A INNER JOIN WAREH B ON ("
                    + "A.WAREH_ID = B.WAREH_ID)) WHERE UNIT_ID ="
                    + " :UNIT_ID AND SPA_NUM = :SPA_NUM");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");
            // BoolStr.getBoolean turns the stored LOC_ADOPTED text into the flag that decides the
            // location registration.
            boolean locSupport = BoolStr.getBoolean(rs.getString(
                    "LOC_ADOPTED"));
            String stkType = rs.getString("STK_TYPE"), stkForm =
                    rs.getString("STK_FORM");

            ns.close();

            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_POST",
                    warhId, message)) {
                throw new Exception(message.value);
            }

            // ASSORTED_BOXED is both assorted and boxed. Because boxed is tested first, it takes
            // the box branch. So SPA_BOX feeds ASSORTED_BOXED and BULK_BOXED, SPA_BXI feeds
            // ASSORTED, and SPA_DTL feeds every other form.
            boolean assorted = stkForm.equals(StockForm.ASSORTED_BOXED)
                    || stkForm.equals(StockForm.ASSORTED);
            boolean boxed = stkForm.equals(StockForm.ASSORTED_BOXED)
                    || stkForm.equals(StockForm.BULK_BOXED);
            RecordSet rrs = new RecordSet();

            if (boxed) {
                // BOX is renamed to QTY so that all three stock homes receive their quantity in a
                // QTY column. Rows with BOX 0 are left out.
                ns.prepare("SELECT BOX_CODE, LOC_ID, BOX AS QTY FROM SPA_BOX"
                        + " WHERE UNIT_ID = :UNIT_ID AND SPA_NUM ="
                        + " :SPA_NUM AND BOX <> 0 ");

                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rrs);

                // The register call receives the warehouse, STK_TYPE, the document kind "SPA", the
                // note key, the loaded rows and the flag false. A false result aborts with its
                // message, and the catch undoes the post.
                if (!(WaiterFactory.getWaiter(BoxedStockHome.
                        class).registerPending(warhId, stkType, "SPA",
                        ownerId, spaNum, rrs, false, message))) {
                    throw new Exception(message.value);
                }

                // Location registration reuses the same rows, so each row's LOC_ID is what places
                // it.
                if (locSupport) {
                    if (!(WaiterFactory.getWaiter(
                            BoxedStockHome.class).registerLocationPending(
                            warhId, stkType, "SPA", ownerId, spaNum, rrs,
                            false, message))) {
                        throw new Exception(message.value);
                    }
                }
            } else if (assorted) {
                // Assorted rows carry the class, color, edition, EGN_STR, location, SAT_ID and
                // UNIT_QTY, with STK_ADOPTED from PROD_CLS. They are ordered by those keys and
                // exclude rows with BOX 0.
                ns.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID"
                        + ", A.EDITION, A.EGN_STR, A.LOC_ID, A.SAT_ID, A.UNIT_QTY"
                        + ", A.BOX AS QTY FROM SPA_BXI A INNER JOIN PROD_CLS B"
                        + " ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.UNIT_ID ="
                        + " :UNIT_ID AND A.SPA_NUM = :SPA_NUM AND A.BOX <> 0 ORDER"
                        + " BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LOC_ID");
                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rrs);

                if (!(WaiterFactory.getWaiter(AssortedStockHome.
                        class).registerPending(warhId, stkType, "SPA",
                        ownerId, spaNum, rrs, false, message))) {
                    throw new Exception(message.value);
                }

                if (locSupport) {
                    if (!(WaiterFactory.getWaiter(
                            AssortedStockHome.class).registerLocationPending(
                            warhId, stkType, "SPA", ownerId, spaNum, rrs,
                            false, message))) {
                        throw new Exception(message.value);
                    }
                }
            } else {
                // Plain detail rows give the product, STK_ADOPTED from its class, the location and
                // QTY. Zero quantities are excluded, and rows are ordered by class, product and
                // location.
                ns.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.LOC_ID, A.QTY"
                        + " FROM ((SPA_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID"
                        + " = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID"
                        + " = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.SPA_NUM"
                        + " = :SPA_NUM AND A.QTY <> 0 ORDER BY B.PROD_CLS_ID, "
                        + "A.PROD_ID, A.LOC_ID ");
                ns.setBigDecimal("UNIT_ID", ownerId);
                ns.setString("SPA_NUM", spaNum);

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rrs);

                if (!(WaiterFactory.getWaiter(StockHome.class).
                        registerPending(warhId, stkType, "SPA", ownerId,
                        spaNum, rrs, false, message))) {
                    throw new Exception(message.value);
                }

                if (locSupport) {
                    if (!(WaiterFactory.getWaiter(StockHome.class).
                            registerLocationPending(warhId, stkType, "SPA",
                            ownerId, spaNum, rrs, false, message))) {
                        throw new Exception(message.value);
                    }
                }
            }
            // The post hook, broadcast and audit run only after pending stock is registered. A
            // failure in any of them rolls back the registration along with the status change.
            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName() +
                    ".post", key);

            SysMessageHome shc = WaiterFactory.getWaiter(
                    SysMessageHome.class);

            shc.broadcast(
                    "PENDING_STOCK_ADJUSTMENT_NOTE_POST_POSTED",
                    ownerId,
                    warhId,
                    new Object[] {spaNum},
                    "UNIT_ID=" + ownerId + ";SPA_NUM=" + spaNum);

            SysAuditHome lhr =
                    WaiterFactory.getWaiter(SysAuditHome.
                    class);

            lhr.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_POST_POST",
                    new Object[] {WaiterFactory.getSession().getContext().
                    getTopic("OWNER_CODE"), spaNum});

            return (records == null) ? true :
                    WaiterFactory.getWaiter(
                    PendingStockAdjustmentNoteHome.class).get(
                    key,
                    records,
                    message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses post. It moves PS back to CK, sets EFFECTIVE to F and clears the acknowledger and
     * post time. It then withdraws the pending stock that post registered, plus the location
     * entries when LOC_ADOPTED is set.
     */
    public boolean unpost(Object key, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String spaNum = (String) ((Object[]) key)[1];
            SysUserPaHome lrc =
                    WaiterFactory.getWaiter(SysUserPaHome.
                    class);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The acknowledger and post time are cleared in the guarded update itself, so a note
            // back at CK keeps no post stamp.
            ns.prepare("UPDATE SPA SET PROGRESS = :NEW_PROGRESS,"
                    + " EFFECTIVE = :NEW_EFFECTIVE," + " ACCK_ID = NULL,"
                    + " POST_TIME = NULL"
                    + " WHERE UNIT_ID = :UNIT_ID AND SPA_NUM = :SPA_NUM"
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED"
                    + " AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);
            ns.setString("PROGRESS", "PS");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CK");
            ns.setString("NEW_EFFECTIVE", "F");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
                        DataModel.getDefault().getCaption("SPA"), spaNum));
            }

            ns.prepare("SELECT A.WAREH_ID, A.LOC_ADOPTED, A.STK_TYPE,"
                    + " A.STK_FORM FROM (SPA A INNER JOIN WAREH B ON ("
                    + "A.WAREH_ID = B.WAREH_ID)) WHERE UNIT_ID ="
                    + " :UNIT_ID AND SPA_NUM = :SPA_NUM");
            ns.setBigDecimal("UNIT_ID", ownerId);
            ns.setString("SPA_NUM", spaNum);

            ResultSet rs = ns.executeQuery();

            rs.next();

            BigDecimal warhId = rs.getBigDecimal("WAREH_ID");
            boolean locSupport = BoolStr.getBoolean(rs.getString(
                    "LOC_ADOPTED"));
            String stkType = rs.getString("STK_TYPE"), stkForm =
                    rs.getString("STK_FORM");

            ns.close();

            if (!lrc.validate(null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNPOST",
                    warhId, message)) {
                throw new Exception(message.value);
            }
            boolean assorted = stkForm.equals(StockForm.ASSORTED_BOXED)
                    || stkForm.equals(StockForm.ASSORTED);
            boolean boxed = stkForm.equals(StockForm.ASSORTED_BOXED)
                    || stkForm.equals(StockForm.BULK_BOXED);

            // The branch is chosen exactly as in post, so the withdrawal goes to the same stock
            // home that registered the stock. Withdrawal is by the note key alone, so no line
            // query is needed.
            if (boxed) {
                if (!(WaiterFactory.getWaiter(BoxedStockHome.
                        class).deregisterPending(warhId, stkType, "SPA",
                        ownerId, spaNum, message))) {
                    throw new Exception(message.value);
                }

                if (locSupport) {
                    if (!(WaiterFactory.getWaiter(
                            BoxedStockHome.class).deregisterLocationPending(
                            warhId, stkType, "SPA", ownerId, spaNum,
                            message))) {
                        throw new Exception(message.value);
                    }
                }
            } else if (assorted) {
                if (!(WaiterFactory.getWaiter(
                        AssortedStockHome.class).deregisterPending(warhId,
                        stkType, "SPA", ownerId, spaNum, message))) {
                    throw new Exception(message.value);
                }

                if (locSupport) {
                    if (!(WaiterFactory.getWaiter(
                            AssortedStockHome.class).
                            deregisterLocationPending(warhId, stkType, "SPA",
                            ownerId, spaNum, message))) {
                        throw new Exception(message.value);
                    }
                }
            } else {
                if (!(WaiterFactory.getWaiter(StockHome.class).
                        deregisterPending(warhId, stkType, "SPA", ownerId,
                        spaNum, message))) {
                    throw new Exception(message.value);
                }

                if (locSupport) {
                    if (!(WaiterFactory.getWaiter(
                            StockHome.class).deregisterLocationPending(warhId,
                            stkType, "SPA", ownerId, spaNum, message))) {
                        throw new Exception(message.value);
                    }
                }
            }

            // Like post, unpost runs its hook, broadcasts the event and audits it before the
            // optional reload.
            WedgeManager.run(PendingStockAdjustmentNoteWaiter.class.getName() +
                    ".unpost", key);

            SysMessageHome shc = WaiterFactory.getWaiter(
                    SysMessageHome.class);

            shc.broadcast(
                    "PENDING_STOCK_ADJUSTMENT_NOTE_POST_UNPOSTED",
                    ownerId,
                    warhId,
                    new Object[] {spaNum},
                    "UNIT_ID=" + ownerId + ";SPA_NUM=" + spaNum);

            SysAuditHome lhr =
                    WaiterFactory.getWaiter(SysAuditHome.
                    class);

            lhr.audit(ownerId, "PENDING_STOCK_ADJUSTMENT_NOTE_POST_UNPOST",
                    new Object[] {WaiterFactory.getSession().getContext().
                    getTopic("OWNER_CODE"), spaNum});

            return (records == null) ? true :
                    WaiterFactory.getWaiter(
                    PendingStockAdjustmentNoteHome.class).get(
                    key,
                    records,
                    message);
        } catch (Exception cause) {
            ExceptionFormat.format(cause, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean enquireTodo(Object context, String todoId,
            BigDecimal[] branches, VariantHolder<Integer> count,
            VariantHolder<String> condition, VariantHolder<String> message) {
        try {
            // The owner unit is the second element of the context array, not the session topic
            // used by the other methods.
            BigDecimal ownerId = (BigDecimal) ((Object[]) context)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ConditionTree ct = new ConditionTree();

            ct.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode clnode;

            // The to-do id is matched by suffix: TO_CONFIRM counts PG notes, TO_CHECK counts CN
            // notes and TO_POST counts CK notes.
            if (todoId.endsWith("TO_CONFIRM")) {
                clnode = new ConditionLeafNode("PROGRESS", 22, "=");

                clnode.setString("PG");
                ct.addChildLast(ct.getRoot(), clnode);
            } else if (todoId.endsWith("TO_CHECK")) {
                clnode = new ConditionLeafNode("PROGRESS", 22, "=");

                clnode.setString("CN");
                ct.addChildLast(ct.getRoot(), clnode);
            } else if (todoId.endsWith("TO_POST")) {
                clnode = new ConditionLeafNode("PROGRESS", 22, "=");

                clnode.setString("CK");
                ct.addChildLast(ct.getRoot(), clnode);
            } else {
                // Any other suffix gets a PROGRESS leaf with the operator "ISN" and no value, so
                // the filter does not pick a specific progress code.
                clnode = new ConditionLeafNode("PROGRESS", 22, "ISN");

                ct.addChildLast(ct.getRoot(), clnode);
            }

            // CANCELLED F and SUSPENDED F are added for every to-do, so frozen notes are never
            // counted.
            clnode = new ConditionLeafNode("CANCELLED", 22, "=");
            clnode.setString("F");
            ct.addChildLast(ct.getRoot(), clnode);

            clnode = new ConditionLeafNode("SUSPENDED", 22, "=");
            clnode.setString("F");
            ct.addChildLast(ct.getRoot(), clnode);

            // The branch ids form an OR group of WAREH_ID equality leaves under the top AND. With
            // no branches, notes in every warehouse of the owner count.
            if ((branches != null) && (branches.length > 0)) {
                ConditionJointNode cjnode = new ConditionJointNode("OR");

                ct.addChildLast(ct.getRoot(), cjnode);

                for (int i = 0; i < branches.length; i++) {
                    clnode = new ConditionLeafNode("WAREH_ID", 1, "=");
                    clnode.setNumber(branches[i]);
                    ct.addChildLast(cjnode, clnode);
                }
            }

            SysParameterHome slc = WaiterFactory.getWaiter(
                    SysParameterHome.class);

            // Cut-off days: 3
            Integer traceDays = new Integer(3);

            // Any failure in reading or parsing the setting leaves the initial value of 3 in
            // place.
            try {
                traceDays = new Integer(
                        new PatternedCodeTable(slc.getValue("TODO_TRACE_DAYS")).
                        get(new String[] {"SPA"}, null));
            } catch (Exception e) {
                // keep the default when the setting is missing or invalid
            }

            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            Calendar c = Calendar.getInstance();

            c.setTime(now);
            // The cut-off is today's server time minus the trace days. With 3 days, a note dated
            // exactly 3 days ago is excluded, because the leaf uses ">", not ">=".
            c.add(Calendar.DATE, -traceDays.intValue());

            Date tracePriod = c.getTime();

            // DOC_DATE is compared to the cut-off moment, including its time of day, as given by
            // setDate with the computed Date.
            clnode = new ConditionLeafNode("DOC_DATE", 11, ">");
            clnode.setDate(tracePriod);
            ct.addChildLast(ct.getRoot(), clnode);

            HashMap args = new HashMap();

            args.put("filter", ct);
            // composeSql gets the count query, the owner filter and the condition tree under the
            // "filter" key of args, with no field map.
            ProvideHelper.composeSql(
                    ns,
                    "SELECT COUNT(*) AS CNT FROM SPA",
                    "UNIT_ID = :UNIT_ID",
                    "",
                    "",
                    "",
                    args,
                    null);
            ns.setBigDecimal("UNIT_ID", ownerId);

            ResultSet rs = ns.executeQuery();

            // A COUNT query always returns one row. The else branch only guards against an empty
            // result.
            if (rs.next()) {
                count.value = rs.getInt("CNT");
            } else {
                count.value = 0;
            }
            ns.close();

            // The marshalled tree is returned so the caller can reuse the same filter when it
            // opens the list of waiting notes.
            condition.value = new String(ct.marshal());

            return true;
        } catch (Exception e) {
            // Failures return false without setting message, so the caller cannot tell which step
            // failed.
            return false;
        }
    }
}
