/*
 * Serves goods moving application documents: a head row in GMA plus three kinds of lines in
 * GMA_DTL, GMA_BXI and GMA_BOX, always passed as an array of four record sets in head, detail,
 * bxi, box order. getStructure and get fill those sets from the shared SELECT constants, list
 * returns filtered heads, and add and modify save client deltas through one ResolveHelper per
 * call. The remaining methods move a document through its PROGRESS codes PG, CN, CK and CL and its
 * SUSPENDED and CANCELLED flags. Each of them first runs a guarded UPDATE whose WHERE clause names
 * the allowed starting state, then reads the warehouse and asks SysUserPaHome to authorize the
 * action for it, and any later failure calls TxUnit.setRollback so the update is undone. All
 * database work runs on the connection from TxUnit, and documents are keyed by UNIT_ID and
 * GMA_NUM.
 */
package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingApplicationHome;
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
import com.jalratro.econnect.util.IllogicException;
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
 * Goods Moving Application
 */

public class GoodsMovingApplicationWaiter implements GoodsMovingApplicationHome
{

    /**
     * Carries no fields: every method works on TxUnit's current connection and on helpers fetched
     * from WaiterFactory during the call, so nothing is kept between calls.
     */
    public GoodsMovingApplicationWaiter()
    {
    }

    /**
     * Head query shared by getStructure, get and list. Only SYS_UNIT is an inner join, so a GMA
     * row whose UNIT_ID has no unit never appears; every other join is outer, so a missing
     * warehouse, checker or operator just leaves WAREH_NUM, WAREH_NAME, LOC_ADOPTED, CHKR_NUM,
     * CHKR_NAME, OPR_NUM or OPR_NAME null. Person numbers are matched on the document's own
     * UNIT_ID and the warehouse number on the warehouse's OWNER_ID. The column aliases must stay
     * in step with ColMap in list, and the text ends in a closing parenthesis, which is what lets
     * callers append WHERE with no leading space.
     */
    private static final String HEAD_SQL =
            "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GMA_NUM, A.DOC_DATE, A.GMA_TYPE, A.WAREH_ID, C.UNIT_NUM AS " +
                    "WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, A.TTL_QTY, A.TTL_BOX , A.MV_DIR, A.FROM_STK_FORM, A.TO_STK_FORM, " +
                    "O.LOC_ADOPTED, A.CHKR_ID, E.PRSNL_NUM AS CHKR_NUM, F.FULL_NAME AS CHKR_NAME, A.CHK_TIME," +
                    "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EFFECTIVE, A.PROGRESS, A" +
                    ".SUSPENDED, A.CANCELLED, A.REMARKS " +
                    "FROM ((((((((GMA A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH O ON (A.WAREH_ID = O.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (O.WAREH_ID = C.UNIT_ID AND O.OWNER_ID = C.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.CHKR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL F ON (A.CHKR_ID = F.PRSNL_ID))" +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID))";


    /**
     * Pairs every GMA document with each location of its own warehouse. The line queries join it
     * on UNIT_ID, GMA_NUM and LOC_ID, so a line's LOC_NUM and LOC_NAME are filled only when its
     * LOC_ID belongs to the document's warehouse and come back null otherwise. It has no WHERE of
     * its own and is narrowed only through those join keys.
     */
    private static final String LOCATION_SQL =
            "SELECT F.UNIT_ID, F.GMA_NUM, F.WAREH_ID, G.LOC_ID, G.LOC_NUM, G.LOC_NAME " +
                    "FROM (GMA F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ";

    /**
     * Product line query. PRODUCT and PROD_CLS are both inner joins, so a line whose product or
     * product class row is missing is dropped from the result rather than returned with nulls. The
     * aliases C and B are the ones get passes to DocProductClassSQLExtender, so renaming them
     * means changing that call too. The trailing space lets a WHERE follow directly.
     */
    private static final String DETAIL_SQL =
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B" +
                    ".COLOR_ID, B.EDITION, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.QTY, A.REMARKS, A.LOC_ID, D.LOC_NUM AS LOC_NUM, " +
                    "D.LOC_NAME AS LOC_NAME " +
                    "FROM (((GMA_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                    "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                    "LEFT OUTER JOIN (" + LOCATION_SQL + ") D ON (A.UNIT_ID = D.UNIT_ID AND A.GMA_NUM = D.GMA_NUM AND " +
                    "A.LOC_ID = D.LOC_ID)) ";


    /**
     * BXI lines name a product class with COLOR_ID, EDITION, EGN_STR and SAT_ID instead of a
     * product, and carry UNIT_QTY and BOX instead of QTY. PROD_CLS is an inner join under alias B,
     * the alias get passes to the extender; the location lookup and SAT are outer joins, so
     * LOC_NUM, LOC_NAME and SAT_NUM may be null.
     */
    private static final String BXI_SQL =
            "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT,B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A" +
                    ".EGN_STR, A.LINE_NUM, A.SAT_ID, F.SAT_NUM, A.UNIT_QTY, A.BOX, A.REMARKS, A.LOC_ID, D.LOC_NUM AS LOC_NUM, " +
                    "D.LOC_NAME AS LOC_NAME FROM (((GMA_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
                    "LEFT OUTER JOIN (" + LOCATION_SQL + ") D ON (A.UNIT_ID = D.UNIT_ID AND A.GMA_NUM = D.GMA_NUM AND A" +
                    ".LOC_ID = D.LOC_ID)) LEFT OUTER JOIN SAT F ON (A.SAT_ID = F.SAT_ID))";

    /**
     * Box lines hold only BOX_CODE, LINE_NUM and LOC_ID; BXI_ENABLED, PROD_CLS_ID, COLOR_ID,
     * EDITION, EGN_STR and SAT_ID come from the BOX row through an outer join, so an unknown box
     * code still yields a line with those columns null.
     */
    private static final String BOX_SQL =
            "SELECT A.BOX_CODE,  E.BXI_ENABLED, E.PROD_CLS_ID, E.COLOR_ID, E.EDITION, E.EGN_STR, E.SAT_ID, A.LINE_NUM, A" +
                    ".LOC_ID, D.LOC_NUM AS LOC_NUM, D.LOC_NAME AS LOC_NAME " +
                    "FROM (GMA_BOX A LEFT OUTER JOIN (" + LOCATION_SQL + ") D ON (A.UNIT_ID = D.UNIT_ID AND A.GMA_NUM = D" +
                    ".GMA_NUM AND A.LOC_ID = D.LOC_ID)) LEFT OUTER JOIN BOX E ON (A.BOX_CODE= E.BOX_CODE)";


    /**
     * getStructure
     *
     * @param result VariantHolder
     * @param message VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean getStructure(VariantHolder<Object> result,
            VariantHolder<String> message) throws
            RemoteException
    {
        // Fills each record set with the columns of its query but no rows, so a client can build
        // empty edit sets of the right shape before calling add. Errors are reported through
        // message and a false return instead of an exception.
        try {
            // With no array supplied, four fresh sets are made in the fixed head, detail, bxi, box
            // order; a supplied array must have at least four slots, and any null slot is simply
            // skipped below.
            if (result.value == null) {
                result.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()};
            }

            RecordSet headRs = ((RecordSet[]) result.value)[0];
            RecordSet dtlRs = ((RecordSet[]) result.value)[1];
            RecordSet bxiRs = ((RecordSet[]) result.value)[2];
            RecordSet boxRs = ((RecordSet[]) result.value)[3];

            NamedStatement namedstatement = new NamedStatement(
                    TxUnit.getConnection());

            if (headRs != null) {
                // The condition 1 = 2 is never true, so the query returns no rows and only the
                // column layout is loaded into headRs.
                namedstatement.prepare(HEAD_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(
                        namedstatement.executeQuery(), headRs);
            }

            if (dtlRs != null) {
                // Same empty-result query, but DETAIL_SQL is used as is, without the extender
                // rewrite that get applies, so any columns the extender adds are not part of this
                // layout.
                namedstatement.prepare(DETAIL_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(
                        namedstatement.executeQuery(), dtlRs);
            }

            if (bxiRs != null) {
                namedstatement.prepare(BXI_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(
                        namedstatement.executeQuery(), bxiRs);
            }

            if (boxRs != null) {
                namedstatement.prepare(BOX_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(
                        namedstatement.executeQuery(), boxRs);
            }

            namedstatement.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            return false;
        }
    }

    /**
     * get
     *
     * @param key Object
     * @param result VariantHolder
     * @param message VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean get(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) throws
            RemoteException
    {
        // key is an Object[] of {UNIT_ID, GMA_NUM}. Unlike the other methods, a failure here is
        // rethrown as RemoteException instead of being reported as false, so callers that read
        // back through get see either a boolean or that exception.
        try {
            BigDecimal OwnerId = (BigDecimal) ((Object[]) key)[0];
            String GmaNum = (String) ((Object[]) key)[1];
            boolean FOUND = false;
            // result may be null, in which case no line query runs and the call only reports
            // whether the head exists; a holder with a null value gets four fresh sets, as in
            // getStructure.
            if (result != null && result.value == null) {
                result.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()};
            }
            RecordSet headRs = (result != null) ?
                    ((RecordSet[]) result.value)[0] : null;
            RecordSet dtlRs = (result != null) ?
                    ((RecordSet[]) result.value)[1] : null;
            RecordSet bxiRs = (result != null) ?
                    ((RecordSet[]) result.value)[2] : null;
            RecordSet boxRs = (result != null) ?
                    ((RecordSet[]) result.value)[3] : null;

            NamedStatement namedstatement = new NamedStatement(
                    TxUnit.getConnection());
            ResultSet rs;

            //            ----------------- Load Head Data --------------------------
            namedstatement.prepare(HEAD_SQL +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM");
            // The same named parameters are bound again after every prepare below, since each
            // query carries its own UNIT_ID and GMA_NUM placeholders.
            namedstatement.setBigDecimal("UNIT_ID", OwnerId);
            namedstatement.setString("GMA_NUM", GmaNum);
            rs = namedstatement.executeQuery();
            if (headRs != null) {
                RecordSetHelper.loadFromResultSet(rs, headRs);
                // FOUND depends only on the head query; the line queries still run when the head
                // is missing and simply load no rows. Example: key {5, "A1"} with no GMA row gives
                // FOUND false and a not-found message while the three line sets stay empty.
                FOUND = (headRs.recordCount() > 0);
            }
            else {
                // Without a head set the result set is only probed for a first row to decide
                // FOUND.
                FOUND = rs.next();
            }

            //            --------------------- Load Detail Data ----------------------------------
            if (dtlRs != null) {
                // The detail query is rewritten by DocProductClassSQLExtender with the formula it
                // holds for GMA; "C;B" names the PROD_CLS and PRODUCT aliases of DETAIL_SQL.
                // DETAIL_SQL ends in a space, so the appended WHERE stays separate.
                String SQL = DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.
                        getFormula(
                        "GMA"), DETAIL_SQL, "C;B");

                namedstatement.prepare(SQL +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM");
                namedstatement.setBigDecimal("UNIT_ID", OwnerId);
                namedstatement.setString("GMA_NUM", GmaNum);
                RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                        dtlRs);
            }
            //            --------------------------------------------------------------------
            //load bxi
            if (bxiRs != null) {
                // Only the PROD_CLS alias B is passed for BXI lines, since BXI_SQL has no PRODUCT
                // join.
                String SQL = DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.
                        getFormula(
                                "GMA"), BXI_SQL, "B");

                namedstatement.prepare(SQL +
                                       "WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM");
                namedstatement.setBigDecimal("UNIT_ID", OwnerId);
                namedstatement.setString("GMA_NUM", GmaNum);
                RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                        bxiRs);
            }
            //            -------------------------------------------
//load box
            if (boxRs != null) {
                // Box lines skip the extender, as BOX_SQL joins no product class table; it ends in
                // a parenthesis, so WHERE can follow directly.
                namedstatement.prepare(BOX_SQL +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM");
                namedstatement.setBigDecimal("UNIT_ID", OwnerId);
                namedstatement.setString("GMA_NUM", GmaNum);
                RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                        boxRs);
            }
            //            -------------------------------------------
            if (!FOUND) {
                // The not-found text is built from the MSG_DOC_DOES_NOT_EXIST sentence with the
                // GMA caption and the number, yet the method returns normally with false rather
                // than throwing.
                message.value = MessageFormat.
                        format(DataModel.
                        getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                               DataModel.
                               getDefault().getCaption(
                        "GMA"),
                               GmaNum);
            }
            namedstatement.close();
            return FOUND;
        }
        catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }

    }

    /**
     * list
     *
     * @param filter Object
     * @param result VariantHolder
     * @param message VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean list(Object filter, VariantHolder<Object> result,
            VariantHolder<String> message) throws
            RemoteException
    {
        // result.value must already hold a RecordSet, into which the matching heads are loaded.
        // The WHERE text is assembled in three parts: the owner condition, the permitted
        // warehouses unless the user has full access, and the starting date if one is set.
        try {
            RecordSet OutRs = (RecordSet) result.value;
            HashMap ColMap = new HashMap();

            //            --------------------------------- SQL Where String --------------------
            ColMap.put("UNIT_ID", "A.UNIT_ID");
            // Maps each column name a client filter may use to its qualified column in HEAD_SQL,
            // so a condition on WAREH_NAME is applied to D.UNIT_NAME and one on CHKR_NUM to
            // E.PRSNL_NUM rather than to an unqualified name.
            ColMap.put("UNIT_CODE", "B.UNIT_CODE");
            ColMap.put("UNIT_NAME", "B.UNIT_NAME");
            ColMap.put("GMA_NUM", "A.GMA_NUM");
            ColMap.put("DOC_DATE", "A.DOC_DATE");
            ColMap.put("GMA_TYPE", "A.GMA_TYPE");
            ColMap.put("WAREH_ID", "A.WAREH_ID");
            ColMap.put("WAREH_NUM", "C.UNIT_NUM");
            ColMap.put("WAREH_NAME", "D.UNIT_NAME");
            ColMap.put("TTL_QTY", "A.TTL_QTY");
            ColMap.put("TTL_BOX", "A.TTL_BOX");
            ColMap.put("MV_DIR", "A.MV_DIR");
            ColMap.put("FROM_STK_FORM", "A.FROM_STK_FORM");
            ColMap.put("TO_STK_FORM", "A.TO_STK_FORM");
            ColMap.put("LOC_ADOPTED", "O.LOC_ADOPTED");
            ColMap.put("CHKR_ID", "A.CHKR_ID");
            ColMap.put("CHKR_NUM", "E.PRSNL_NUM");
            ColMap.put("CHKR_NAME", "F.FULL_NAME");
            ColMap.put("CHK_TIME", "A.CHK_TIME");
            ColMap.put("OPR_ID", "A.OPR_ID");
            ColMap.put("OPR_NUM", "G.PRSNL_NUM");
            ColMap.put("OPR_NAME", "H.FULL_NAME");
            ColMap.put("OP_TIME", "A.OP_TIME");
            ColMap.put("EFFECTIVE", "A.EFFECTIVE");
            ColMap.put("PROGRESS", "A.PROGRESS");
            ColMap.put("SUSPENDED", "A.SUSPENDED");
            ColMap.put("CANCELLED", "A.CANCELLED");
            ColMap.put("REMARKS", "A.REMARKS");
            //            -------------------------------------------------------------------------
            StringBuffer SearchString = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            //            ---------------------- WAREHOUSE ID SEARCH STRING ----------------------------
            VariantHolder FullAccess = new VariantHolder();

            VariantHolder WarehouseIdsP = new VariantHolder();
            // examine for GOODS_MOVING_APPLICATION_VIEW fills FullAccess with a Boolean and
            // WarehouseIdsP with a BigDecimal array; a false return aborts the listing with the
            // message it set.
            SysUserPaHome Isehome = WaiterFactory.
                    getWaiter(SysUserPaHome.class);
            if (!Isehome.examine(null,
                    "GOODS_MOVING_APPLICATION_VIEW",
                    FullAccess, WarehouseIdsP, message))
                throw new Exception(message.value);
            // When full access is granted no warehouse condition is added at all.
            if (((Boolean) FullAccess.value).booleanValue()) {
            }
            else {
                // The permitted ids are written into the SQL text as numbers rather than bound.
                // Example: ids 3 and 7 turn the search string into A.UNIT_ID = :UNIT_ID AND
                // (A.WAREH_ID IN (3,7)).
                BigDecimal[] WarehouseIds = (BigDecimal[]) WarehouseIdsP.
                        value;
                // SearchString starts with the owner condition, so this test is always true here
                // and the AND is always added; it matters only if that first condition is ever
                // removed.
                if (SearchString.length() > 0) {
                    SearchString.append(" AND ");
                }
                SearchString.append("(A.WAREH_ID IN (");
                for (int i = 0; i < WarehouseIds.length; i++) {
                    if (i > 0) {
                        SearchString.append(",");
                    }
                    SearchString.append(WarehouseIds[i]);
                }
                SearchString.append("))");
            }

            //            -------------------------------------------------------------------------
            //            --------------------- Starting Date Search String -----------------------
            VariantHolder StartingDateP = new VariantHolder();
            // getStartingDate may leave the value null, which means no lower bound on DOC_DATE.
            if (!Isehome.getStartingDate(null, StartingDateP, message)) {
                throw new Exception(message.value);
            }
            else {
                if (StartingDateP.value != null) {
                    if (SearchString.length() > 0) {
                        SearchString.append(" AND ");
                    }
                    // The starting date is written as eight digits in yyyyMMdd order inside the
                    // $STRTODATE$ token, and the bound is inclusive: documents dated on that day
                    // are listed.
                    SearchString.append(
                            "(A.DOC_DATE >= $STRTODATE$('" +
                            new SimpleDateFormat("yyyyMMdd").format(
                                    (Date) StartingDateP.value) + "'))");
                }
            }

            //            -------------------------------------------------------------------------
            NamedStatement namedstatement = new NamedStatement(
                    TxUnit.getConnection());
            //            ------------. Compose SQL Query --------------------
            ProvideHelper.composeSql(namedstatement,
                                     HEAD_SQL,
                                     SearchString.toString(), "", "", "GMA_NUM",
                                     filter, ColMap);
            // UNIT_ID is bound from the session's OWNER_ID, not taken from the filter, so the
            // owner condition built above always uses the caller's own owner.
            namedstatement.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().
                                         getTopic(
                    "OWNER_ID"));
            //            ------------------------------------------------------------------------
            RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                                              OutRs);
            namedstatement.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            return false;
        }
    }

    /**
     * add
     *
     * @param key Object
     * @param data Object
     * @param newKey VariantHolder
     * @param newData VariantHolder
     * @param message VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean add(Object key, Object data,
            VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) throws RemoteException
    {
        // data is a DeltaRecordSet[4] in head, detail, bxi, box order; all four must be non-null
        // even when unused, since each recordCount is read. The head is inserted first, then each
        // non-empty line set is saved under the same key and the head totals are refreshed from
        // the saved lines.
        try {
            DeltaRecordSet MainRs = ((DeltaRecordSet[]) data)[0];
            DeltaRecordSet DetailtRs = ((DeltaRecordSet[]) data)[1];
            DeltaRecordSet BxiDetailRs = ((DeltaRecordSet[]) data)[2];
            DeltaRecordSet BoxDetailRs = ((DeltaRecordSet[]) data)[3];
            // the head record must be a single inserted record
            if (MainRs.recordCount() != 1 ||
                MainRs.getState(0) != 1) {
                throw new IllegalArgumentException();
            }
            //            --------------------- Examine Authorized Warehouse Ids ------------------
            BigDecimal WarehId = MainRs.getNewRecord(0).
                    getField("WAREH_ID").
                    getNumber();

            // Authorization is checked against the warehouse chosen in the new head record, before
            // any number is fetched or any row is written.
            SysUserPaHome Iseinterface = WaiterFactory.
                    getWaiter(SysUserPaHome.class);
            if (!Iseinterface.validate(null,
                                       "GOODS_MOVING_APPLICATION_ADD",
                                       WarehId, message)) {
                throw new Exception(message.value);
            }
            //            -------------------------------------------------------------------------------
            //            ----------------------------- Gen. Order Num -------------------------------
            BigDecimal OwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            String GmaNum = null;
            // A number supplied in key[1] is used as is; otherwise SysRefNumberHome issues the
            // next GMA_NUM for the owner. key[0] is never read here: the owner always comes from
            // the session.
            if ( ( (Object[]) key) != null && ( (Object[]) key)[1] != null) {
                GmaNum = (String) ( (Object[]) key)[1];
            }
            else {
                GmaNum = (String)
                         WaiterFactory.
                          getWaiter(SysRefNumberHome.class).
                         fetch("GMA_NUM", OwnerId, 1);
            }
            // newKey reports the final {owner, number} pair so the caller can address the document
            // it just created.
            newKey.value = new Object[] {
                    OwnerId, GmaNum};
            //            --------------------------------------------------------------------------------
            SysInformationHome SysInformationInterface = WaiterFactory.getWaiter(SysInformationHome.class);
            // One timestamp from SysInformationHome serves both as the default DOC_DATE and as
            // OP_TIME, so the two agree whenever the client left DOC_DATE blank.
            Date AddDate = SysInformationInterface.now();
            //            --------------------------------- Add System and Default Value ----------------------------------------------
            if (MainRs.getNewRecord(0).
                getField("DOC_DATE").isNull()) {
                MainRs.getNewRecord(0).
                        getField("DOC_DATE").setDate(AddDate);
            }

            //Add Default Values

            MainRs.getNewRecord(0).
                    getField("TTL_QTY").setNumber(new BigDecimal(0));

            //Add System Default Values

            MainRs.getNewRecord(0).
                    getField("OPR_ID").setNumber( (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic(
                    "USER_ID"));
            // Operator fields are overwritten from the session whatever the client sent, and every
            // new document starts at PROGRESS PG, with EFFECTIVE, SUSPENDED and CANCELLED all F,
            // which is the state modify and confirm require.
            MainRs.getNewRecord(0).
                    getField("OPR_NUM").
                    setString( (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NUMBER"));
            MainRs.getNewRecord(0).
                    getField("OPR_NAME").
                    setString( (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NAME"));
            MainRs.getNewRecord(0).
                    getField("OP_TIME").setTimestamp(AddDate);
            MainRs.getNewRecord(0).
                    getField("EFFECTIVE").
                    setString("F");
            MainRs.getNewRecord(0).
                    getField("PROGRESS").
                    setString("PG");
            MainRs.getNewRecord(0).
                    getField("SUSPENDED").
                    setString("F");
            MainRs.getNewRecord(0).
                    getField("CANCELLED").
                    setString("F");

            //            --------------------------------- Main ---------------------------------
            ResolveHelper resolvehelper = new ResolveHelper();
            // One helper serves the head and all line tables: only table and listener change
            // between the saves below, so option, foreignKeyValues and omitFields set here stay in
            // force for GMA_DTL, GMA_BXI and GMA_BOX as well.
            resolvehelper.db = TxUnit.getConnection();
            resolvehelper.table = "GMA";
            resolvehelper.option = 1;
            //Map Primary Keys
            HashMap keymap = new HashMap();
            // The key map holds the owner and number resolved above, not the values from the
            // client's head record, and is applied to every later save on this helper.
            keymap.put("UNIT_ID", OwnerId);
            keymap.put("GMA_NUM", GmaNum);
            resolvehelper.foreignKeyValues = keymap;
            // CHKR_ID and CHK_TIME are left out of the insert; in this class only check writes
            // them and only uncheck clears them.
            resolvehelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME"};
            resolvehelper.save(MainRs);

            //            ----------------------------- End Main ---------------------------------
            //            --------------- Save Detail ---------------------------------------------
            if (DetailtRs.recordCount() > 0) {
                resolvehelper.table = "GMA_DTL";

                // Detail lines are saved only after the head row, so they always follow an
                // existing GMA row in this transaction.
                resolvehelper.save(DetailtRs);
                //               get Sum of Detail
                ResolveHelper.Aggregate aggregates[] = {
                        new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY")
                };
                // aggregate sums QTY into TTL_QTY for GMA, and sum[0] replaces the 0 set above in
                // the head record. Example: lines with QTY 2, 5 and 3 give TTL_QTY 10 in the
                // returned head. The recordCount test always passes, as the start of the method
                // already required exactly one head record.
                Object sum[] = resolvehelper.aggregate(aggregates, "GMA");
                if (MainRs.recordCount() == 1) {
                    MainRs.getNewRecord(0).
                            getField("TTL_QTY").setNumber( (BigDecimal) sum[0]);
                }
            }

            //            --------------- End Save Detail ---------------------------------------------

            //            --------------- Save Bxi Detail ---------------------------------------------
            if (BxiDetailRs.recordCount() > 0) {
                resolvehelper.table = "GMA_BXI";

                // The EigenStringHome resolve listener takes part only in the BXI save and is
                // cleared right after, so the box save below runs without it.
                resolvehelper.listener = WaiterFactory.getWaiter(EigenStringHome.class).
                                         getResolveListener();
                resolvehelper.save(BxiDetailRs);
                resolvehelper.listener = null;
                //get Sum of Detail
                ResolveHelper.Aggregate aggregates[] = {
                        new ResolveHelper.Aggregate(
                        0, "BOX", "TTL_BOX")
                };
                // TTL_BOX is the sum of the BXI lines' BOX column; when there are no BXI lines it
                // keeps whatever value the client sent.
                Object sum[] = resolvehelper.aggregate(aggregates, "GMA");
                if (MainRs.recordCount() == 1) {
                    MainRs.getNewRecord(0).
                            getField("TTL_BOX").setNumber( (BigDecimal) sum[0]);
                }
            }

            //            --------------- End Save Bxi Detail ---------------------------------------------

            //            --------------- Save Box Detail ---------------------------------------------
            if (BoxDetailRs.recordCount() > 0) {
                resolvehelper.table = "GMA_BOX";
                resolvehelper.save(BoxDetailRs);
            }

            //            --------------- End Save Box Detail ---------------------------------------------

            if (newData != null) {
                // The returned data is a copy of the four sets after saving, so it carries the
                // defaults, operator fields, key and totals set above; a null newData skips the
                // copy.
                DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                        new DeltaRecordSet(),
                        new DeltaRecordSet(),
                        new DeltaRecordSet(),
                        new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(MainRs, deltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(DetailtRs, deltas[1]);
                RecordSetHelper.saveToDeltaRecordSet(BxiDetailRs, deltas[2]);
                RecordSetHelper.saveToDeltaRecordSet(BoxDetailRs, deltas[3]);
                newData.value = deltas;
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            // Any failure marks the transaction for rollback, undoing the head row and any line
            // rows already saved.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * modify
     *
     * @param key Object
     * @param data Object
     * @param newKey VariantHolder
     * @param newData VariantHolder
     * @param message VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean modify(Object key, Object data,
            VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) throws RemoteException
    {
        BigDecimal WarehId, OldWarehId;

        // Applies an edited document: authorization for the new and old warehouse, an optional key
        // change, an owner check, a lock that requires PROGRESS PG with no flags set, then the
        // same defaults, saves and totals as add.
        try {
            DeltaRecordSet MainRs = ((DeltaRecordSet[]) data)[0];
            DeltaRecordSet DetailtRs = ((DeltaRecordSet[]) data)[1];
            DeltaRecordSet BxiDetailRs = ((DeltaRecordSet[]) data)[2];
            DeltaRecordSet BoxDetailRs = ((DeltaRecordSet[]) data)[3];

            // the head record must be a single updated record
            if (MainRs.recordCount() != 1 ||
                MainRs.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            //Check if Warehouse Authorized
            WarehId = MainRs.getNewRecord(0).
                           getField("WAREH_ID").getNumber();
            // The old warehouse comes from the delta's old record, the value the client read
            // before editing.
            OldWarehId = MainRs.getOldRecord(0).
                           getField("WAREH_ID").getNumber();

            //Check if warehouse authorized
            SysUserPaHome Iseinterface = WaiterFactory.
                                         getWaiter(SysUserPaHome.class);
            // Moving a document between warehouses needs GOODS_MOVING_APPLICATION_MODIFY on both;
            // the second check runs only when the two ids differ, and a refusal reuses message as
            // the exception text.
            if (!Iseinterface.validate(null,
                                       "GOODS_MOVING_APPLICATION_MODIFY",
                                       WarehId,
                                       message)) {
                throw new Exception(message.value);
            }
            //Check if Old warehouse authorized

            if (!WarehId.equals(OldWarehId) &&
                !Iseinterface.validate(null,
                                       "GOODS_MOVING_APPLICATION_MODIFY",
                                       OldWarehId,
                                       message)) {
                throw new Exception(message.value);
            }

            ResolveHelper resolvehelper = new ResolveHelper();
            resolvehelper.db = TxUnit.getConnection();
            // A null newKey means the key is unchanged, and key is echoed back as the new key.
            if (newKey.value == null) {
                newKey.value = key;
            }
            else {
                BigDecimal OldUnitId = (BigDecimal) ( (Object[]) newKey.value)[0];
                String OldGmaNum = (String) ( (Object[]) newKey.value)[1];
                // changeKey runs only when the UNIT_ID or GMA_NUM differs, and re-keys GMA
                // together with its three line tables; compareTo treats 5 and 5.0 as the same
                // owner. Example: key {5, "A1"} and newKey {5, "A2"} trigger the change, {5, "A1"}
                // against {5.0, "A1"} does not. childTables is cleared afterwards so the later
                // saves on this helper see none.
                if (! ( ( (BigDecimal) ( (Object[]) key)[0]).compareTo(OldUnitId) == 0 &&
                        ( (String) ( (Object[]) key)[1]).equals(OldGmaNum))) {
                    //Start ChangeKey
                    resolvehelper.table = "GMA";
                    resolvehelper.childTables = new String[] {
                            "GMA_DTL", "GMA_BXI", "GMA_BOX"};
                    resolvehelper.changeKey(key, newKey.value);
                    resolvehelper.childTables = null;
                }
            }

            // From here on the document is addressed only by the new key.
            BigDecimal OwnerId = (BigDecimal) ( (Object[]) newKey.value)[0];
            String GmaNum = (String) ( (Object[]) newKey.value)[1];

            //            ------------------- Check document owner -----------------------------
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(OwnerId)) {
                // The owner check runs after changeKey, so a refused owner throws and the rollback
                // in the catch also undoes the re-keying.
                throw new IllegalArgumentException();
            }

            //            -------------------- Detect Concurent Validation  and Lock Record -------------
            NamedStatement namedstatement = new NamedStatement(
                    TxUnit.getConnection());
            // SET PROGRESS = PROGRESS changes nothing but matches only a row still at PG, not
            // suspended and not cancelled, and the database holds the updated row until the
            // transaction ends; a count other than 1 means the state no longer allows editing or
            // the row is missing.
            namedstatement.prepare(
                    "UPDATE GMA SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                    "AND GMA_NUM = :GMA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedstatement.setBigDecimal("UNIT_ID", OwnerId);
            namedstatement.setString("GMA_NUM", GmaNum);
            namedstatement.setString("PROGRESS", "PG");
            namedstatement.setString("SUSPENDED", "F");
            namedstatement.setString("CANCELLED", "F");

            if (namedstatement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                        "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        new Object[] {
                        DataModel.getDefault().getCaption("GMA"), GmaNum}));
            }
            //            ------------------- End ReadLock and Concurent Validation -----------------------
            //            --------------- Add System and Default Value ----------------------------------------------
            SysInformationHome SysInformationInterface = WaiterFactory.getWaiter(SysInformationHome.class);
            // The same timestamp is the default DOC_DATE and the new OP_TIME, and the operator
            // fields are taken over by the user making this edit.
            Date AddDate = SysInformationInterface.now();
            if (MainRs.getNewRecord(0).
                getField("DOC_DATE").isNull()) {
                MainRs.getNewRecord(0).
                        getField("DOC_DATE").setDate(AddDate);
            }
            //Add System Defaults

            MainRs.getNewRecord(0).
                    getField("OPR_ID").setNumber( (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic(
                    "USER_ID"));
            MainRs.getNewRecord(0).
                    getField("OPR_NUM").
                    setString( (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NUMBER"));
            MainRs.getNewRecord(0).
                    getField("OPR_NAME").
                    setString( (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NAME"));
            MainRs.getNewRecord(0).
                    getField("OP_TIME").setTimestamp(AddDate);
            MainRs.getNewRecord(0).
                    getField("EFFECTIVE").
                    setString("F");
            MainRs.getNewRecord(0).
                    getField("PROGRESS").
                    setString("PG");
            MainRs.getNewRecord(0).
                    getField("SUSPENDED").
                    setString("F");
            MainRs.getNewRecord(0).
                    getField("CANCELLED").
                    setString("F");
            //            ------------------------- End Add Systems and Default Value ----------------------------------------------------

            //            --------------------------------- Main ----------------------------------------------------------------------
            resolvehelper.table = "GMA";
            resolvehelper.option = 1;
            //Map Primary Keys
            HashMap keymap = new HashMap();
            keymap.put("UNIT_ID", OwnerId);
            keymap.put("GMA_NUM", GmaNum);
            resolvehelper.foreignKeyValues = keymap;
            // Unlike add, the status columns are omitted as well, so the PG and F values set above
            // appear in the returned data while the saved row keeps its checker and status columns
            // untouched.
            resolvehelper.omitFields = new String[] {
                    "CHKR_ID", "CHK_TIME", "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};
            resolvehelper.save(MainRs);

            //            ----------------------------- End Main-------------------
            //            --------------- Save Detail ------------------------------
            if (DetailtRs.recordCount() > 0) {
                resolvehelper.table = "GMA_DTL";
                // Save Detail
                resolvehelper.save(DetailtRs);
                //Get Sum of Detail
                ResolveHelper.Aggregate aggregates[] = {
                        new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY")
                };
                // TTL_QTY is recomputed only when detail changes are sent; with no detail deltas
                // the head keeps the value in the client's record.
                Object sum[] = resolvehelper.aggregate(aggregates, "GMA");
                if (MainRs.recordCount() == 1) {
                    MainRs.getNewRecord(0).
                            getField("TTL_QTY").setNumber( (BigDecimal) sum[0]);
                }
            }
            //            --------------- End Save Detail ---------------------------------------------

            //            --------------- Save Bxi Detail ---------------------------------------------
            if (BxiDetailRs.recordCount() > 0) {
                resolvehelper.table = "GMA_BXI";

                resolvehelper.listener = WaiterFactory.getWaiter(EigenStringHome.class).
                                         getResolveListener();
                resolvehelper.save(BxiDetailRs);
                resolvehelper.listener = null;

                //get Sum of Detail
                ResolveHelper.Aggregate aggregates[] = {
                        new ResolveHelper.Aggregate(
                        0, "BOX", "TTL_BOX")
                };
                // TTL_BOX is likewise refreshed only when BXI deltas are sent.
                Object sum[] = resolvehelper.aggregate(aggregates, "GMA");
                if (MainRs.recordCount() == 1) {
                    MainRs.getNewRecord(0).
                            getField("TTL_BOX").setNumber( (BigDecimal) sum[0]);
                }
            }

            //            --------------- End Save Bxi Detail ---------------------------------------------
            //            --------------- Save Box Detail ---------------------------------------------
            if (BoxDetailRs.recordCount() > 0) {
                resolvehelper.table = "GMA_BOX";
                resolvehelper.save(BoxDetailRs);
            }
            //            --------------- End Save Box Detail ---------------------------------------------

            DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                    new DeltaRecordSet(),
                    new DeltaRecordSet(),
                    new DeltaRecordSet(),
                    new DeltaRecordSet(),
                    new DeltaRecordSet(),
                    new DeltaRecordSet()};
            // newData must be non-null here; the first four slots receive the saved head, detail,
            // bxi and box sets.
            RecordSetHelper.saveToDeltaRecordSet(MainRs, deltas[0]);
            RecordSetHelper.saveToDeltaRecordSet(DetailtRs, deltas[1]);
            RecordSetHelper.saveToDeltaRecordSet(BxiDetailRs, deltas[2]);
            RecordSetHelper.saveToDeltaRecordSet(BoxDetailRs, deltas[3]);
            newData.value = deltas;
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * remove
     *
     * @param key Object
     * @param message VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean remove(Object key, VariantHolder<String> message) throws
            RemoteException
    {
        // Deletes a document with all its lines. The guard accepts PROGRESS PG or CN, so a
        // confirmed but unchecked document can still be deleted, while checked or closed ones
        // cannot.
        try {
            BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
            String GmaNum = (String) ( (Object[]) key)[1];

            // The owner in the key must equal the session's OWNER_ID before anything is touched.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(OwnerId)) {
                throw new IllegalArgumentException();
            }
            NamedStatement namedstatement = new NamedStatement(
                    TxUnit.getConnection());
            //            -----------------------------------------Check Redo, Cancelled -----------------------------------------
            namedstatement.prepare(
                    "UPDATE GMA SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                    "AND GMA_NUM = :GMA_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedstatement.setBigDecimal("UNIT_ID", OwnerId);
            namedstatement.setString("GMA_NUM", GmaNum);
            namedstatement.setString("PROG_1", "PG");
            namedstatement.setString("PROG_2", "CN");
            namedstatement.setString("SUSPENDED", "F");
            namedstatement.setString("CANCELLED", "F");

            // A count other than 1 means the row is missing, suspended, cancelled, or past CN.
            if (namedstatement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                        "MSG_DOC_CAN_NOT_BE_DELETED"),
                        new Object[] {
                        DataModel.getDefault().getCaption("GMA"), GmaNum}));
            }

            ///2.Get Warehouse Id
            namedstatement.prepare(
                    "SELECT WAREH_ID FROM GMA WHERE UNIT_ID = :UNIT_ID " +
                    "AND GMA_NUM = :GMA_NUM");
            namedstatement.setBigDecimal("UNIT_ID", OwnerId);
            namedstatement.setString("GMA_NUM", GmaNum);
            ResultSet rs = namedstatement.executeQuery();
            // The guard update above proved the row exists, so this first row is expected to be
            // there.
            rs.next();
            BigDecimal WarehId = rs.getBigDecimal("WAREH_ID");
            namedstatement.close();

            //Check if warehouse authorized
            SysUserPaHome Iseinterface = WaiterFactory.
                                         getWaiter(SysUserPaHome.class);
            // Authorization comes after the guard update; a refusal throws and the catch marks the
            // rollback.
            if (!Iseinterface.validate(null,
                                       "GOODS_MOVING_APPLICATION_DELETE",
                                       WarehId,
                                       message)) {
                throw new Exception(message.value);
            }

            ResolveHelper resolvehelper = new ResolveHelper();
            resolvehelper.db = TxUnit.getConnection();
            resolvehelper.table = "GMA";
            resolvehelper.childTables = new String[] {
                                        "GMA_DTL", "GMA_BXI", "GMA_BOX"};
            // removeByKey with the three child tables removes the lines together with the head, so
            // no orphan lines remain under the number.
            resolvehelper.removeByKey(key);
            //Audit
            Object[] AuditArgs = new Object[] {
                                 WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), GmaNum};
            // The audit entry records the session's owner code and the document number under
            // GOODS_MOVING_APPLICATION_DELETE.
            SysAuditHome AuditInterface = WaiterFactory.getWaiter(
                    SysAuditHome.class);
            AuditInterface.audit(OwnerId, "GOODS_MOVING_APPLICATION_DELETE",
                                 AuditArgs);
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * confirm
     *
     * @param key Object
     * @param result VariantHolder
     * @param message VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean confirm(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException
    {
        // Moves a document from PG to CN, then runs the confirmation checks; if any check fails,
        // the rollback returns it to PG and restores any lines removed by the zero-line cleanup.
        try {
            BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
            String GmaNum = (String) ( (Object[]) key)[1];
            NamedStatement namedstatement = new NamedStatement(
                    TxUnit.getConnection());

            //            ----------------- Check Confrimed -----------------------
            namedstatement.prepare(
                    "UPDATE GMA SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                    "AND GMA_NUM = :GMA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedstatement.setBigDecimal("UNIT_ID", OwnerId);
            namedstatement.setString("GMA_NUM", GmaNum);
            namedstatement.setString("PROGRESS", "PG");
            namedstatement.setString("SUSPENDED", "F");
            namedstatement.setString("CANCELLED", "F");
            namedstatement.setString("NEW_PROGRESS", "CN");

            // Any positive count passes; zero means the document is missing, suspended, cancelled
            // or not at PG.
            if (namedstatement.executeUpdate() != 0) {
                ;
            }
            else {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence(
                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        new Object[] {
                        DataModel.getDefault().getCaption("GMA"), GmaNum}));
            }

            //            -------------------------- Get Ware House Id -----------------------------
            namedstatement.prepare(
                    "SELECT WAREH_ID, FROM_STK_FORM FROM GMA WHERE UNIT_ID = :UNIT_ID " +
                    "AND GMA_NUM = :GMA_NUM");
            namedstatement.setBigDecimal("UNIT_ID", OwnerId);
            namedstatement.setString("GMA_NUM", GmaNum);
            ResultSet rs_1 = namedstatement.executeQuery();
            rs_1.next();
            BigDecimal WarehId = rs_1.getBigDecimal("WAREH_ID");
            // FROM_STK_FORM decides whether the BXI lines are checked against the detail lines at
            // the end.
            boolean IsAssorted = StockForm.ASSORTED.equals(rs_1.getString(
                    "FROM_STK_FORM"));
            namedstatement.close();

            //            Check if authorized
            SysUserPaHome Iseinterface = WaiterFactory.
                                         getWaiter(SysUserPaHome.class);
            if (!Iseinterface.validate(null,
                                       "GOODS_MOVING_APPLICATION_CONFIRM",
                                       WarehId,
                                       message)) {
                throw new Exception(message.value);
            }

            //            --- Check Global Edition Enable ---
            SysParameterHome SysParameterInterFace = WaiterFactory.
                    getWaiter(SysParameterHome.class);
            // An empty PRODUCT_GLOBAL_EDITION turns this check off. Otherwise any detail line
            // whose product EDITION equals that value blocks confirmation; example: value E with
            // lines on editions E and F gives CNT 1 and the call fails.
            String GloEd = SysParameterInterFace.getValue("PRODUCT_GLOBAL_EDITION");
            if (GloEd.length() > 0) {
                namedstatement.prepare("SELECT COUNT(*) AS CNT FROM GMA_DTL A " +
                                       "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                                       "WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM " +
                                       "AND B.EDITION = :EDITION");
                namedstatement.setBigDecimal("UNIT_ID", OwnerId);
                namedstatement.setString("GMA_NUM", GmaNum);
                namedstatement.setString("EDITION", GloEd);
                rs_1 = namedstatement.executeQuery();
                if (rs_1.next() && rs_1.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                            "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            new Object[] {
                            DataModel.getDefault().getCaption("GMA"), GmaNum}));
                }
            }
            //            -------------------------- Check Clean Empty Detail -----------------------------
            SysParameterHome parameters = WaiterFactory.getWaiter(
                    SysParameterHome.class);

            // Both settings are pattern tables read for the GMA entry and turned into booleans by
            // BoolStr.
            PatternedCodeTable cleanzero = new PatternedCodeTable(parameters.getValue(
                    "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));

            PatternedCodeTable checkempty = new PatternedCodeTable(parameters.getValue(
                    "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));

            boolean clearzero = BoolStr.getBoolean(cleanzero.get(
                    new String[] {
                    "GMA"}, null));
            boolean checkEmptyDetail = BoolStr.getBoolean(checkempty.get(
                    new String[] {
                    "GMA"}, null));
            // Zero-quantity detail lines and zero-box BXI lines are deleted before the empty
            // check, so a document whose lines are all zero counts as empty when both settings are
            // on. Example: two detail lines with QTY 0 are removed, the count becomes 0,
            // confirmation fails and the rollback brings the lines back.
            if (clearzero) {
                //Clean DTL
                namedstatement.prepare("DELETE FROM GMA_DTL WHERE " +
                                       "UNIT_ID = :UNIT_ID " +
                                       "AND GMA_NUM = :GMA_NUM AND QTY = 0");
                namedstatement.setBigDecimal("UNIT_ID", OwnerId);
                namedstatement.setString("GMA_NUM", GmaNum);
                namedstatement.executeUpdate();
                //Clean BXI
                namedstatement.prepare("DELETE FROM GMA_BXI WHERE " +
                                       "UNIT_ID = :UNIT_ID " +
                                       "AND GMA_NUM = :GMA_NUM AND BOX = 0");
                namedstatement.setBigDecimal("UNIT_ID", OwnerId);
                namedstatement.setString("GMA_NUM", GmaNum);
                namedstatement.executeUpdate();
            }

            // Only GMA_DTL rows are counted, so BXI or box lines alone do not make the document
            // non-empty.
            if (checkEmptyDetail) {
                namedstatement.prepare(
                        "SELECT COUNT(*) AS CNT FROM GMA_DTL WHERE " +
                        "UNIT_ID = :UNIT_ID " +
                        "AND GMA_NUM = :GMA_NUM");
                namedstatement.setBigDecimal("UNIT_ID", OwnerId);
                namedstatement.setString("GMA_NUM", GmaNum);
                ResultSet retestSet = namedstatement.executeQuery();
                if (retestSet.next() && retestSet.getInt("CNT") != 0) {
                    ;
                }
                else {
                    // message is filled before the throw; the catch then formats the exception
                    // into message again.
                    message.value = MessageFormat.
                            format(DataModel.
                                   getDefault().getSentence(
                            "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                   DataModel.
                                   getDefault().getCaption("GMA"), GmaNum);
                    throw new Exception(message.value);
                }
                retestSet.close();
            }

        if (IsAssorted) {
            // For the assorted stock form DocumentChecker receives GMA_BXI and GMA_DTL, the key
            // columns UNIT_ID and GMA_NUM with this document's values, LOC_ID as the shared
            // column, BOX on the BXI side and QTY on the detail side; a failure reaches the catch
            // and rolls back.
            DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                    "GMA_BXI",
                    "GMA_DTL",
                    new String[]{"UNIT_ID", "GMA_NUM"},
                    new Object[]{OwnerId, GmaNum},
                    new String[]{"LOC_ID"},
                    new String[]{"BOX"},
                    new String[]{"QTY"});
        }

        //            ----------------------- Send Message -----------------------------
        SysMessageHome Messager = WaiterFactory.getWaiter(
                SysMessageHome.class);

        // The broadcast goes to the owner and warehouse with the number as argument and a key
        // string; example: owner 5 and number A1 give UNIT_ID=5;GMA_NUM=A1.
        Messager.broadcast("GOODS_MOVING_APPLICATION_CONFIRMED",
                           OwnerId, WarehId,
                           new Object[] {
                           GmaNum},
                           "UNIT_ID=" + OwnerId + ";" +
                           "GMA_NUM=" + GmaNum);
        //            ------------------------------------------------------------------
        //Read back
        if (result == null) {
            return true;
        }
        else {
            // The new state is read back through the home from WaiterFactory, and the method
            // returns get's result, so the caller's holder receives the document as it now stands.
            return WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    get(
                    key,
                    result, message);
        }
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * redo
 *
 * @param key Object
 * @param result VariantHolder
 * @param message VariantHolder
 * @return boolean
 * @throws RemoteException
 */
public boolean redo(Object key, VariantHolder<Object> result,
                    VariantHolder<String> message) throws RemoteException
{
    // Returns a confirmed document from CN to PG so it can be edited again; only the state changes
    // and authorization is checked, with nothing broadcast or audited.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1];
        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());

        //            ----------------- Check Redoed -----------------------
        namedstatement.prepare(
                "UPDATE GMA SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("PROGRESS", "CN");
        namedstatement.setString("SUSPENDED", "F");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_PROGRESS", "PG");

        // Zero rows updated means the document is not at CN, or is suspended, cancelled or
        // missing.
        if (namedstatement.executeUpdate() != 0) {
            ;
        }
        else {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence(
                    "MSG_DOC_CAN_NOT_BE_REDONE"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }

        //            -------------------------- Get Ware House Id -----------------------------
        namedstatement.prepare("SELECT WAREH_ID FROM GMA " +
                               "WHERE UNIT_ID = :UNIT_ID " +
                               "AND GMA_NUM = :GMA_NUM");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        ResultSet rs_1 = namedstatement.executeQuery();
        rs_1.next();
        BigDecimal WarehId = rs_1.getBigDecimal("WAREH_ID");
        namedstatement.close();

        //            Check if authorized
        SysUserPaHome Iseinterface = WaiterFactory.
                                     getWaiter(SysUserPaHome.class);
        // As in the other transitions, authorization follows the state change, and a refusal is
        // undone by the rollback in the catch.
        if (!Iseinterface.validate(null,
                                   "GOODS_MOVING_APPLICATION_REDO",
                                   WarehId,
                                   message)) {
            throw new Exception(message.value);
        }

        //Read back
        if (result == null) {
            return true;
        }
        else {
            return WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    get(
                    key, result, message);
        }
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * check
 *
 * @param key Object
 * @param result VariantHolder
 * @param message VariantHolder
 * @return boolean
 * @throws RemoteException
 */
public boolean check(Object key, VariantHolder<Object> result,
                     VariantHolder<String> message) throws RemoteException
{
    // Moves CN to CK in one statement that also sets EFFECTIVE to T and records the checker, so a
    // checked document always carries its checker and check time.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1];

        //            ----------------- Check Checked --------------------
        SysInformationHome SysInformationInterface = WaiterFactory.getWaiter(SysInformationHome.class);
        // The check time comes from SysInformationHome rather than the database clock and is
        // converted to a Timestamp for binding.
        Date AddDate = SysInformationInterface.now();

        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());
        namedstatement.prepare(
                "UPDATE GMA SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("PROGRESS", "CN");
        namedstatement.setString("SUSPENDED", "F");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_PROGRESS", "CK");
        namedstatement.setString("NEW_EFFECTIVE", "T");
        // CHKR_ID is the session's USER_ID, the same source add and modify use for OPR_ID.
        namedstatement.setBigDecimal("CHKR_ID",
                                     (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
        namedstatement.setTimestamp("CHK_TIME", new Timestamp(AddDate.getTime()));

        if (namedstatement.executeUpdate() != 0) {
            ;
        }
        else {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence(
                    "MSG_DOC_CAN_NOT_BE_CHECKED"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }

        //            -------------------------- Get Ware House Id -----------------------------
        namedstatement.prepare("SELECT WAREH_ID FROM GMA " +
                               "WHERE UNIT_ID = :UNIT_ID " +
                               "AND GMA_NUM = :GMA_NUM");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        ResultSet rs_1 = namedstatement.executeQuery();
        rs_1.next();
        BigDecimal WarehId = rs_1.getBigDecimal("WAREH_ID");
        namedstatement.close();

        //            Check if authorized
        SysUserPaHome Iseinterface = WaiterFactory.
                                     getWaiter(SysUserPaHome.class);

        if (!Iseinterface.validate(null,
                                   "GOODS_MOVING_APPLICATION_CHECK",
                                   WarehId,
                                   message)) {
            throw new Exception(message.value);
        }

        //            ----------------------- Send Message -----------------------------
        SysMessageHome Messager = WaiterFactory.getWaiter(
                SysMessageHome.class);
        // A checked document is both broadcast and audited, in that order, before the read back.
        Messager.broadcast("GOODS_MOVING_APPLICATION_CHECKED",
                           OwnerId, WarehId,
                           new Object[] {
                           GmaNum},
                           "UNIT_ID=" + OwnerId + ";" +
                           "GMA_NUM=" + GmaNum);
        //            ---------------------Audit----------------------------------
        Object[] AuditArgs = new Object[] {
                             WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), GmaNum};
        SysAuditHome AuditInterface = WaiterFactory.getWaiter(
                SysAuditHome.class);
        AuditInterface.audit(OwnerId, "GOODS_MOVING_APPLICATION_CHECK",
                             AuditArgs);
        //----------------------------------------------------------
        //Read back
        if (result == null) {
            return true;
        }
        else {
            return WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    get(
                    key, result, message);
        }
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * uncheck
 *
 * @param key Object
 * @param result VariantHolder
 * @param message VariantHolder
 * @return boolean
 * @throws RemoteException
 */
public boolean uncheck(Object key, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException
{
    // Reverses check: CK back to CN, EFFECTIVE back to F, and the checker columns set to NULL in
    // the SQL itself so no earlier checker remains.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1];
        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());
        namedstatement.prepare(
                "UPDATE GMA SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, " +
                 "CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("PROGRESS", "CK");
        namedstatement.setString("SUSPENDED", "F");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_PROGRESS", "CN");
        namedstatement.setString("NEW_EFFECTIVE", "F");
        // A closed document at CL does not match, so it has to be reused back to CK before it can
        // be unchecked.
        if (namedstatement.executeUpdate() != 0) {
            ;
        }
        else {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence(
                    "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }

        //Get Warehouse Id
        namedstatement.prepare(
                "SELECT WAREH_ID FROM GMA WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        ResultSet rs = namedstatement.executeQuery();
        rs.next();
        BigDecimal WarehId = rs.getBigDecimal("WAREH_ID");
        namedstatement.close();

        //Check if warehouse authorized
        SysUserPaHome Iseinterface = WaiterFactory.
                                     getWaiter(SysUserPaHome.class);
        if (!Iseinterface.validate(null,
                                   "GOODS_MOVING_APPLICATION_UNCHECK",
                                   WarehId,
                                   message)) {
            throw new Exception(message.value);
        }

        //Audit
        Object[] AuditArgs = new Object[] {
                             WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), GmaNum};
        SysAuditHome AuditInterface = WaiterFactory.getWaiter(
                SysAuditHome.class);
        AuditInterface.audit(OwnerId, "GOODS_MOVING_APPLICATION_UNCHECK",
                             AuditArgs);

        //Read back
        if (result == null) {
            return true;
        }
        else {
            return WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    get(
                    key, result, message);
        }
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * suspend
 *
 * @param key Object
 * @param result VariantHolder
 * @param message VariantHolder
 * @return boolean
 * @throws RemoteException
 */
public boolean suspend(Object key, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException
{
    // Sets SUSPENDED from F to T at any PROGRESS as long as the document is not cancelled. While
    // suspended, every other guarded action in this class except resume matches no row.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1];

        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());
        namedstatement.prepare(
                "UPDATE GMA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("SUSPENDED", "F");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_SUSPENDED", "T");

        if (namedstatement.executeUpdate() != 0) {
            ;
        }
        else {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence(
                    "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }
        //Get Warehouse Id
        namedstatement.prepare(
                "SELECT WAREH_ID FROM GMA WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        ResultSet rs = namedstatement.executeQuery();
        rs.next();
        BigDecimal WarehId = rs.getBigDecimal("WAREH_ID");
        namedstatement.close();

        //Check if warehouse authorized
        SysUserPaHome Iseinterface = WaiterFactory.
                                     getWaiter(SysUserPaHome.class);
        if (!Iseinterface.validate(null,
                                   "GOODS_MOVING_APPLICATION_SUSPEND",
                                   WarehId,
                                   message)) {
            throw new Exception(message.value);
        }
        //Audit
        Object[] AuditArgs = new Object[] {
                             WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), GmaNum};
        SysAuditHome AuditInterface = WaiterFactory.getWaiter(
                SysAuditHome.class);
        AuditInterface.audit(OwnerId, "GOODS_MOVING_APPLICATION_SUSPEND",
                             AuditArgs);

        //Read back
        if (result == null) {
            return true;
        }
        else {
            return WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    get(
                    key, result, message);
        }
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * resume
 *
 * @param key Object
 * @param result VariantHolder
 * @param message VariantHolder
 * @return boolean
 * @throws RemoteException
 */
public boolean resume(Object key, VariantHolder<Object> result,
                      VariantHolder<String> message) throws RemoteException
{
    // Clears SUSPENDED from T to F, leaving PROGRESS as it was; a cancelled document does not
    // match, so it cannot be resumed.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1];
        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());

        namedstatement.prepare(
                "UPDATE GMA SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("SUSPENDED", "T");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_SUSPENDED", "F");

        if (namedstatement.executeUpdate() != 0) {
            ;
        }
        else {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }
        //Get Warehouse Id
        namedstatement.prepare(
                "SELECT WAREH_ID FROM GMA WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        ResultSet rs = namedstatement.executeQuery();
        rs.next();
        BigDecimal WarehId = rs.getBigDecimal("WAREH_ID");
        namedstatement.close();

        //Check if warehouse authorized
        SysUserPaHome Iseinterface = WaiterFactory.
                                     getWaiter(SysUserPaHome.class);
        if (!Iseinterface.validate(null,
                                   "GOODS_MOVING_APPLICATION_RESUME",
                                   WarehId,
                                   message)) {
            throw new Exception(message.value);
        }
        //Audit
        Object[] AuditArgs = new Object[] {
                             WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), GmaNum};
        SysAuditHome AuditInterface = WaiterFactory.getWaiter(
                SysAuditHome.class);
        AuditInterface.audit(OwnerId, "GOODS_MOVING_APPLICATION_RESUME",
                             AuditArgs);

        //Read back
        if (result == null) {
            return true;
        }
        else {
            return WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    get(
                    key, result, message);
        }
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * abolish
 *
 * @param key Object
 * @param result VariantHolder
 * @param message VariantHolder
 * @return boolean
 * @throws RemoteException
 */
public boolean abolish(Object key, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException
{
    // Sets CANCELLED to T from PG, CN or CK; a closed document at CL or a suspended one does not
    // match. Nothing in this class sets CANCELLED back, so every guarded action matches no row for
    // the document afterwards.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1];
        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());
        namedstatement.prepare(
                "UPDATE GMA SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("PROG_1", "PG");
        namedstatement.setString("PROG_2", "CN");
        namedstatement.setString("PROG_3", "CK");
        namedstatement.setString("SUSPENDED", "F");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_CANCELLED", "T");

        if (namedstatement.executeUpdate() != 0) {
            ;
        }
        else {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence(
                    "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }

        //Get Warehouse Id
        namedstatement.prepare(
                "SELECT WAREH_ID FROM GMA WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        ResultSet rs = namedstatement.executeQuery();
        rs.next();
        BigDecimal WarehId = rs.getBigDecimal("WAREH_ID");
        namedstatement.close();

        //Check if warehouse authorized
        SysUserPaHome Iseinterface = WaiterFactory.
                                     getWaiter(SysUserPaHome.class);
        if (!Iseinterface.validate(null,
                                   "GOODS_MOVING_APPLICATION_ABOLISH",
                                   WarehId,
                                   message)) {
            throw new Exception(message.value);
        }

        //Audit
        Object[] AuditArgs = new Object[] {
                             WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), GmaNum};
        SysAuditHome AuditInterface = WaiterFactory.getWaiter(
                SysAuditHome.class);
        AuditInterface.audit(OwnerId, "GOODS_MOVING_APPLICATION_ABOLISH",
                             AuditArgs);
        //Read back
        if (result == null) {
            return true;
        }
        else {
            return WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    get(
                    key, result, message);
        }
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * close
 *
 * @param key Object
 * @param message VariantHolder
 * @return boolean
 */
public boolean close(Object key, VariantHolder<String> message)
{
    // Moves CK to CL and broadcasts GOODS_MOVING_APPLICATION_CLOSED; the warehouse is read only to
    // address that broadcast.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1]; //            --------------------------------- Detect Concurent Validation  and Lock Record -------------

        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());
        namedstatement.prepare(
                "UPDATE GMA SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("PROGRESS", "CK");
        namedstatement.setString("SUSPENDED", "F");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_PROGRESS", "CL");

        // Zero rows means the document is not at CK, or is suspended, cancelled or missing.
        if (namedstatement.executeUpdate() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence(
                    "MSG_DOC_CAN_NOT_BE_CLOSED"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }
        namedstatement.prepare(
                "SELECT WAREH_ID FROM GMA WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);

        ResultSet rs_1 = namedstatement.executeQuery();
        rs_1.next();
        BigDecimal WarehId = rs_1.getBigDecimal("WAREH_ID");

        namedstatement.close();
        //Broadcast To Relavent Users
        SysMessageHome Messager = WaiterFactory.getWaiter(
                SysMessageHome.class);
        Messager.broadcast("GOODS_MOVING_APPLICATION_CLOSED",
                           OwnerId,
                           WarehId,
                           new Object[] {
                           GmaNum},
                           "UNIT_ID=" + OwnerId + ";" +
                           "GMA_NUM=" + GmaNum);
        return true;
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();
        return false;
    }
}

/**
 * reuse
 *
 * @param key Object
 * @param message VariantHolder
 * @return boolean
 */
public boolean reuse(Object key, VariantHolder<String> message)
{
    // Moves a closed document from CL back to CK, with no broadcast or audit, after which it can
    // be unchecked or abolished again.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) key)[0];
        String GmaNum = (String) ( (Object[]) key)[1]; //            --------------------------------- Detect Concurent Validation  and Lock Record -------------

        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());
        namedstatement.prepare(
                "UPDATE GMA SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID " +
                "AND GMA_NUM = :GMA_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);
        namedstatement.setString("GMA_NUM", GmaNum);
        namedstatement.setString("PROGRESS", "CL");
        namedstatement.setString("SUSPENDED", "F");
        namedstatement.setString("CANCELLED", "F");
        namedstatement.setString("NEW_PROGRESS", "CK");

        if (namedstatement.executeUpdate() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().
                    getSentence(
                    "MSG_DOC_CAN_NOT_BE_REUSED"),
                    new Object[] {
                    DataModel.getDefault().getCaption("GMA"), GmaNum}));
        }
        return true;
    }
    catch (Exception ex) {
        ExceptionFormat.format(ex, message);
        TxUnit.setRollback();

        return false;
    }
}

/**
 * enquireTodo
 *
 * @param unitIdGmaNum Object
 * @param todoType String
 * @param warehIds BigDecimal[]
 * @param count VariantHolder
 * @param filter VariantHolder
 * @param message VariantHolder
 * @return boolean
 */
public boolean enquireTodo(Object unitIdGmaNum, String todoType,
                           BigDecimal[] warehIds,
                           VariantHolder<Integer> count, VariantHolder<String> filter,
                           VariantHolder<String> message)
{
    // Counts documents that need attention for a to-do list and hands back the same condition,
    // marshalled, in filter. A failure returns false and leaves message untouched.
    try {
        BigDecimal OwnerId = (BigDecimal) ( (Object[]) unitIdGmaNum)[1];
        NamedStatement namedstatement = new NamedStatement(
                TxUnit.getConnection());

        ConditionTree ConditionTree = new ConditionTree();

        ConditionJointNode RootJoint = new ConditionJointNode("AND");
        ConditionTree.setRoot(RootJoint);

        if (todoType.endsWith("TO_CONFIRM")) {
            ConditionLeafNode ProgressNode = new ConditionLeafNode("PROGRESS",
                    22, "=");
            ProgressNode.setString("PG");
            ConditionTree.addChildLast(ConditionTree.getRoot(), ProgressNode);
        }
        else if (todoType.endsWith("TO_CHECK")) {
            ConditionLeafNode ProgressNode = new ConditionLeafNode("PROGRESS",
                    22, "=");
            ProgressNode.setString("CN");
            ConditionTree.addChildLast(ConditionTree.getRoot(), ProgressNode);
        }
        else {
            ConditionLeafNode ProgressNode = new ConditionLeafNode("PROGRESS",
                    22, "ISN");
            ConditionTree.addChildLast(ConditionTree.getRoot(), ProgressNode);
        }

        ConditionLeafNode CancellNode = new ConditionLeafNode("CANCELLED",
                22, "=");
        CancellNode.setString("F");
        ConditionTree.addChildLast(ConditionTree.getRoot(), CancellNode);
        ConditionLeafNode SuspendedNode = new ConditionLeafNode("SUSPENDED",
                22, "=");
        SuspendedNode.setString("F");
        ConditionTree.addChildLast(ConditionTree.getRoot(), SuspendedNode);

        // A null or empty warehIds adds no warehouse condition, so every warehouse of the owner is
        // counted.
        if (warehIds != null && warehIds.length > 0) {

            ConditionJointNode WarehIdsJoinNode = new ConditionJointNode("OR");
            ConditionTree.addChildLast(ConditionTree.getRoot(),
                                       WarehIdsJoinNode);

            for (int i = 0; i < warehIds.length; i++) {
                ConditionLeafNode WarehIsNode = new ConditionLeafNode(
                        "WAREH_ID", 1, "=");
                WarehIsNode.setNumber(warehIds[i]);
                ConditionTree.addChildLast(WarehIdsJoinNode, WarehIsNode);
            }
        }
        SysParameterHome parameters = WaiterFactory.getWaiter(
                SysParameterHome.class);
        PatternedCodeTable todopct = null;
        Integer TraceDays = new Integer(3);
        try {
            String Traces = parameters.getValue("TODO_TRACE_DAYS");
            todopct = new PatternedCodeTable(Traces);
            TraceDays = new Integer(todopct.get(new String[] {
                    "GMA"}, null));
        }
        catch (Exception ex) {
        }
        SysInformationHome SysInformationInterface = WaiterFactory.getWaiter(SysInformationHome.class);
        Date AddDate = SysInformationInterface.now();
        Calendar Jc = Calendar.getInstance();
        Jc.setTime(AddDate);
        // The cut-off is now minus the trace days, and DOC_DATE must be strictly later. Example:
        // with 3 days, only documents dated after the moment three days before now are counted.
        Jc.add(Calendar.DATE, -TraceDays.intValue());
        Date StartingDate = Jc.getTime();
        ConditionLeafNode DocDateNode = new ConditionLeafNode("DOC_DATE",
                11, ">");
        DocDateNode.setDate(StartingDate);
        ConditionTree.addChildLast(ConditionTree.getRoot(), DocDateNode);
        //Compose Sql Query
        HashMap KeyMap = new HashMap();

        // The tree reaches composeSql under the filter key with no column map; its leaves use bare
        // GMA column names, which match the unaliased FROM GMA.
        KeyMap.put("filter", ConditionTree);

        ProvideHelper.composeSql(namedstatement,
                                 "SELECT COUNT(*) AS CNT FROM GMA",
                                 "UNIT_ID = :UNIT_ID",
                                 "",
                                 "",
                                 "", KeyMap, null);
        namedstatement.setBigDecimal("UNIT_ID", OwnerId);

        ResultSet rs_1 = namedstatement.executeQuery();
        if (rs_1.next()) {
            // COUNT(*) yields one row; the else branch only covers an empty result.
            count.value = new Integer(rs_1.getInt("CNT"));
        }
        else {
            count.value = new Integer(0);
        }
        namedstatement.close();

        // filter receives the marshalled tree, not the SQL text, so a caller can pass the same
        // condition on to a listing.
        filter.value = new String(ConditionTree.marshal());
        return true;
    }
    catch (Exception ex) {

        return false;
    }

}
}
