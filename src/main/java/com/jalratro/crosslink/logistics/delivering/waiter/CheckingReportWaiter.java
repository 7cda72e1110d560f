/*
 * Serves the checking-report document, a CKR header with child tables CKR_DTL, CKR_BXI, CKR_BOX
 * and CKR_UID. It loads a report into record sets, saves client deltas, and moves the PROGRESS and
 * SUSPENDED columns through guarded state changes. Every method takes its connection from TxUnit,
 * so all statements of one call share the caller's transaction. Write methods report failure by
 * filling errorMessage, calling TxUnit.setRollback() and returning false. Record sets always
 * travel in the order header, detail, bxi, box, uid, which getStructure, get, add and modify all
 * rely on. The methods ending in ByGdn apply one of these operations to every report that names a
 * given delivery note.
 */
package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.CheckingReportHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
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
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Internal reuse, such as confirm reloading through get or generateByGdn calling add, goes through
 * WaiterFactory.getWaiter(CheckingReportHome.class) instead of calling this instance directly.
 */
public class CheckingReportWaiter implements CheckingReportHome {
    private static final String documentSql =
            "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.CKR_NUM, A.DOC_DATE, " +
            "A.GDN_NUM," +
            "A.TTL_QTY, A.TTL_BOX, A.RCKR_ID, C.PRSNL_NUM AS RCKR_NUM, " +
            "D.FULL_NAME AS RCKR_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, " +
            "F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, " +
            "A.REMARKS, G.BXI_ENABLED, G.LOC_ADOPTED, G.WAREH_ID, G.BOX_REQD, I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, W.UID_ADOPTED, W.RCK_UID_REQD " +
            "FROM ((((((((((CKR A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON " +
            "(A.RCKR_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL D ON (A.RCKR_ID = D.PRSNL_ID))" +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON " +
            "(A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL F ON " +
            "(A.OPR_ID = F.PRSNL_ID)) " +
            "LEFT OUTER JOIN STB G ON " +
            "(A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM)) " +
            "LEFT OUTER JOIN WAREH W ON " +
            "(G.WAREH_ID = W.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON " +
            "(W.WAREH_ID = I.UNIT_ID AND W.OWNER_ID = I.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT J ON " +
            "(G.WAREH_ID = J.UNIT_ID)) " +
            "LEFT OUTER JOIN GDN K ON " +
            "(A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM)) ";

    /**
     * Detail lines with their product (B) and product class (C); get hands the aliases "C;B" to
     * DocProductClassSQLExtender, so renaming an alias here means changing that call too. The
     * inner joins drop any line whose product or class row is missing.
     */
    private static final String detailSql =
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, " +
            "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, " +
            "C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.QTY,A.REMARKS " +
            "FROM (CKR_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";

    /**
     * Box-item lines with their class (B), SAT number (D) and a unit (G) taken from EGN_STR. When
     * EGN_STR holds an '@', the text after it is turned into a number and matched to SYS_UNIT;
     * otherwise the join key is NULL and the G columns stay null. Example: for "X@105" the '@' is
     * at position 2, the substring from position 3 is "105", and G is unit 105.
     */
    private static final String bxiSql =
            "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.UID_ADOPTED," +
            " B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, " +
            "A.LINE_NUM, A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
            "A.BOX, A.REMARKS FROM (((CKR_BXI A INNER JOIN PROD_CLS B " +
            "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) " +
            " LEFT OUTER JOIN SYS_UNIT G ON " +
            "(G.UNIT_ID = $IIF$($POS$(A.EGN_STR, \'@\') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, \'@\') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";

    /**
     * Boxes listed on the report, with the box's own flags, class, colour, edition, EGN_STR and
     * SAT from BOX; the outer join keeps a box code that has no BOX row, with those columns null.
     */
    private static final String boxSql =
            "SELECT A.BOX_CODE, A.LINE_NUM, B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, " +
            "B.EDITION, B.EGN_STR, B.SAT_ID " +
            "FROM (CKR_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))";

   /**
    * Unique product ids recorded on the report; it has no trailing space, so callers append their
    * WHERE with a leading one.
    */
   private static final String uidSql =
           "SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM FROM CKR_UID A";

    /**
     * Gives each supplied record set the column layout of its query without loading rows:
     * appending WHERE 1 = 2 makes every query return an empty result. A null holder value gets six
     * fresh transient sets; a null entry in the caller's array is skipped, and an array shorter
     * than five skips the uid set, as with generateByGdn's four-set array. Failures come back as
     * false with errorMessage filled, not as an exception.
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
                                VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()
                };
            }

            RecordSet documentRs = ((RecordSet[])recordSets.value)[0];
            RecordSet detailRs = ((RecordSet[])recordSets.value)[1];
            RecordSet bxiRs = ((RecordSet[])recordSets.value)[2];
            RecordSet boxRs = ((RecordSet[])recordSets.value)[3];
            RecordSet uidRs = (((RecordSet[])recordSets.value).length >= 5 ?
                    ((RecordSet[])recordSets.value)[4] : null);

            // A single NamedStatement is re-prepared for each query in turn.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            if (documentRs != null) {
                st.prepare(documentSql +
                           " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), documentRs);
            }
            if (detailRs != null) {
                st.prepare(detailSql +
                           " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), detailRs);
            }
            if (bxiRs != null) {
                st.prepare(bxiSql +
                           " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), bxiRs);
            }
            if (boxRs != null) {
                st.prepare(boxSql +
                           " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), boxRs);
            }
            if (uidRs != null) {
                st.prepare(uidSql +
                           " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), uidRs);
            }

            st.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            return false;
        }
    }

    /**
     * Loads one report by key {unit id, report number}. With a null recordSets holder nothing is
     * loaded and the result only says whether the header row exists; otherwise each non-null set
     * is filled. A missing report returns false with MSG_DOC_DOES_NOT_EXIST in errorMessage, while
     * any exception is rethrown as RemoteException instead of being returned as false like the
     * other methods do.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
                       VariantHolder<String> errorMessage) throws RemoteException {
        try {
            // The key must be an Object[] holding a BigDecimal unit id at index 0 and a String
            // report number at index 1; any other shape fails the cast and becomes a
            // RemoteException.
            BigDecimal unitId = (BigDecimal) ( (Object[]) key) [0];
            String ckrNum = (String) ( (Object[]) key) [1];

            // Only five sets are created here because get reads indexes 0 to 4.
            if (recordSets != null && recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(),new TransientRecordSet()
                };
            }
            RecordSet documentRs = (recordSets != null ? ( (RecordSet[]) recordSets.value) [0] : null);
            RecordSet detailRs = (recordSets != null ? ( (RecordSet[]) recordSets.value) [1]: null);
            RecordSet bxiRs = (recordSets != null ? ( (RecordSet[]) recordSets.value) [2]: null);
            RecordSet boxRs = (recordSets != null ? ( (RecordSet[]) recordSets.value) [3]: null);
            RecordSet uidRs = (recordSets != null && ((RecordSet[])recordSets.value).length >= 5 ?
                               ((RecordSet[])recordSets.value)[4] : null);

            // ret is decided by the header query alone; the child queries still run for a missing
            // report and simply load nothing.
            boolean ret = true;

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            st.prepare(documentSql +
                       "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            ResultSet rs = st.executeQuery();
            // Without a header set, rs.next() alone tests existence.
            if (documentRs != null) {
                RecordSetHelper.loadFromResultSet(rs, documentRs);
                ret = documentRs.recordCount() > 0;
            }
            else {
                ret = rs.next();
            }

            if (detailRs != null) {
                // The detail SQL is first rewritten by DocProductClassSQLExtender with the CKR
                // formula and the aliases C and B, and the result must still accept the appended
                // WHERE and ORDER BY. Lines come back ordered by product code, then line number.
                st.
                        prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.
                        getFormula("CKR"), detailSql, "C;B") +
                                "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM " +
                                "ORDER BY B.PROD_CODE, A.LINE_NUM");
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), detailRs);
            }

            if (bxiRs != null) {
                // Same rewrite, but with only the alias B because bxiSql joins PROD_CLS as B and
                // has no PRODUCT join; ordered by class code, then line number.
                st.
                        prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.
                        getFormula("CKR"), bxiSql, "B") +
                                "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM " +
                                "ORDER BY B.PROD_CLS_CODE, A.LINE_NUM");
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), bxiRs);
            }

            if (boxRs != null) {
                st.
                        prepare(boxSql +
                                "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM " +
                                "ORDER BY A.BOX_CODE");
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), boxRs);
            }

            if (uidRs != null) {
                st.prepare(uidSql +
                           " WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);
                RecordSetHelper.loadFromResultSet(st.executeQuery(), uidRs);
            }

            // The message is set after the child loads, so a caller of a missing report gets both
            // empty sets and the reason.
            if (!ret) {
                errorMessage.value = MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("CKR"), ckrNum);
            }

            st.close();

            return ret;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists report headers of the session's owning unit that the user is allowed to see, narrowed
     * by the client's filter. The condition is built in buf: the unit clause, then an optional
     * warehouse restriction, then an optional start date, before ProvideHelper merges in the
     * filter.
     */
    public boolean list(Object filter, VariantHolder<Object> recordSet,
                        VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            RecordSet rs = (RecordSet) recordSet.value;

            // Maps filter field names to qualified SQL columns. DR_TYPE, RCK_REQD, CANCELLED and
            // GDN_PROGRESS are not in documentSql's select list; they are here only so a filter
            // can test the STB (G) and GDN (K) rows.
            HashMap fieldMap = new HashMap();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("CKR_NUM", "A.CKR_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("GDN_NUM", "A.GDN_NUM");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_BOX", "A.TTL_BOX");
            fieldMap.put("RCKR_ID", "A.RCKR_ID");
            fieldMap.put("RCKR_NUM", "C.PRSNL_NUM");
            fieldMap.put("RCKR_NAME", "D.FULL_NAME");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "E.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "F.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("REMARKS", "A.REMARKS");
            fieldMap.put("BXI_ENABLED","G.BXI_ENABLED");
            fieldMap.put("LOC_ADOPTED","G.LOC_ADOPTED");
            fieldMap.put("WAREH_ID", "G.WAREH_ID");
            fieldMap.put("BOX_REQD","G.BOX_REQD");
            fieldMap.put("WAREH_NUM", "I.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "J.UNIT_NAME");
            fieldMap.put("UID_ADOPTED","W.UID_ADOPTED");
            fieldMap.put("RCK_UID_REQD","W.RCK_UID_REQD");
            fieldMap.put("DR_TYPE","G.DR_TYPE");
            fieldMap.put("RCK_REQD","K.RCK_REQD");
            fieldMap.put("CANCELLED","G.CANCELLED");
            fieldMap.put("GDN_PROGRESS","K.PROGRESS");

            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            StringBuffer buf = new StringBuffer();
            // The unit clause always comes first, so buf is never empty when later steps append "
            // AND "; its :UNIT_ID parameter is bound only after composeSql has prepared the
            // statement.
            buf.append("A.UNIT_ID = :UNIT_ID");

            VariantHolder granted = new VariantHolder();
            VariantHolder warehIds = new VariantHolder();

            SysUserPaHome userPa =
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            // examine sets granted to say whether the user may view every warehouse and otherwise
            // returns the permitted ids in warehIds; a false return aborts the list with its
            // message.
            if (!userPa.examine(null, "CHECKING_REPORT_VIEW", granted, warehIds, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            // Without full access, the permitted warehouse ids are written into the SQL as
            // literals. Example: ids 3 and 7 append " AND (G.WAREH_ID IN (3,7))". Since G is an
            // outer join, a report without an STB row has a null WAREH_ID and is excluded by this
            // clause.
            if (! (Boolean) granted.value) {
                BigDecimal[] permittedWarehIds = (BigDecimal[]) warehIds.value;

                if (buf.length() > 0) {
                    buf.append(" AND ");
                }

                buf.append("(G.WAREH_ID IN (");
                for (int i = 0; i < permittedWarehIds.length; i++) {
                    if (i > 0) {
                        buf.append(",");
                    }

                    buf.append(permittedWarehIds[i]);
                }

                buf.append("))");
            }

            VariantHolder startingDate = new VariantHolder();

            // A null starting date means no date limit is added.
            if (!userPa.getStartingDate(null, startingDate, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

             if (startingDate.value != null) {
                 if (buf.length() > 0) {
                     buf.append(" AND ");
                 }

                 // The date is written as an eight-digit year-month-day literal and converted by
                 // the $STRTODATE$ macro, so reports dated before it are left out.
                 buf.append("(A.DOC_DATE >= $STRTODATE$('" +
                            (new SimpleDateFormat("yyyyMMdd")).format( (Date)
                         startingDate.value) + "'))");
             }


            // The unit comes from the session's OWNER_ID, never from the filter.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
            getTopic("OWNER_ID");

            // composeSql prepares st from documentSql, the built condition and the client filter
            // translated through fieldMap, with CKR_NUM also passed in; parameters can only be
            // bound after this call.
            ProvideHelper.composeSql(st, documentSql
                                     , buf.toString(), "", "",
                                     "CKR_NUM", filter, fieldMap);

            st.setBigDecimal("UNIT_ID", unitId);

            RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);

            st.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            return false;
        }
    }

    /**
     * Inserts a new report from client deltas. The header delta must hold exactly one new record.
     * The method fills the server-owned header fields, saves the header and then the children
     * under the new key, recomputes TTL_QTY and TTL_BOX from the saved children, and returns the
     * key in key1 and, on request, copies of the saved deltas. Detail (index 1) is read without a
     * null check, so it must always be supplied, though it may be empty; bxi and box may be null,
     * and uid may be null or absent.
     */
    public boolean add(Object key, Object updateRecordSets,
                       VariantHolder<Object> key1,
                       VariantHolder<Object> updateRecordSets1,
                       VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            DeltaRecordSet documentRs = ((DeltaRecordSet[]) updateRecordSets) [0];
            DeltaRecordSet detailRs = ((DeltaRecordSet[]) updateRecordSets) [1];
            DeltaRecordSet bxiRs = ((DeltaRecordSet[]) updateRecordSets) [2];
            DeltaRecordSet boxRs = ((DeltaRecordSet[]) updateRecordSets) [3];
            DeltaRecordSet uidRs = (((DeltaRecordSet[])updateRecordSets).length >= 5 ? ((DeltaRecordSet[])updateRecordSets)[4] : null);

            // the document record must be a single new record
            if (documentRs.recordCount() != 1 ||
                documentRs.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            // The unit always comes from the session, not from the key or the record, so a new
            // report is created in the caller's own unit.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");

            SysUserPaHome userPa =
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            // Permission is checked first against the WAREH_ID the client put in the record, then
            // below against the warehouse of the STB row that GDN_NUM names; both checks must
            // pass.
            if (! (userPa.validate(null, "CHECKING_REPORT_ADD",
                                   documentRs.getNewRecord(0).getField("WAREH_ID").
                                   getNumber(), errorMessage))) {
                throw new Exception(errorMessage.value);
            }

            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT WAREH_ID FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("STB_NUM", documentRs.getNewRecord(0).getField("GDN_NUM").getString());
            ResultSet rrs = st.executeQuery();
            // If GDN_NUM has no STB row, a null warehouse is passed to validate.
            BigDecimal warehId = rrs.next() ? rrs.getBigDecimal("WAREH_ID") : null;
            rrs.close();

            if (! (userPa.validate(null, "CHECKING_REPORT_ADD", warehId, errorMessage))) {
                throw new Exception(errorMessage.value);
            }

            Object originalKey = null;
            String ckrNum;

            // A number supplied in key[1] is used as given; otherwise the next CKR_NUM number for
            // the unit is fetched from SysRefNumberHome, which is the path generateByGdn takes by
            // passing a null key.
            if (key != null && ((Object[]) key) [1] != null) {
                ckrNum = (String) ( (Object[]) key) [1];
            }
            else {
                SysRefNumberHome refNumber =
                        WaiterFactory.getWaiter(
                        SysRefNumberHome.class);

                ckrNum = (String) refNumber.fetch("CKR_NUM", unitId, 1);
            }

            // key1 is set before the save, so the caller learns the number even though the header
            // record is also stamped with it below.
            key1.value = new Object[] {
                         unitId, ckrNum};

            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            // A client-supplied DOC_DATE is kept; only a null one defaults to the server time.
            if (documentRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
                documentRs.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            // TTL_QTY is reset, so a report without detail lines is stored with zero instead of
            // any client value; when there are lines, the aggregate below overwrites it.
            documentRs.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);

            // Operator fields and OP_TIME are stamped from the session and the server clock, and
            // every new report starts with PROGRESS PG and SUSPENDED F, the state that modify,
            // remove and confirm test for.
            documentRs.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            documentRs.getNewRecord(0).getField("OPR_NUM").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            documentRs.getNewRecord(0).getField("OPR_NAME").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            documentRs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            documentRs.getNewRecord(0).getField("PROGRESS").setString("PG");
            documentRs.getNewRecord(0).getField("SUSPENDED").setString("F");

            documentRs.getNewRecord(0).getField("UNIT_ID").setNumber(unitId);
            documentRs.getNewRecord(0).getField("CKR_NUM").setString(ckrNum);

            // One ResolveHelper serves every table: table is switched before each save, while
            // foreignKeyValues, set once, carry UNIT_ID and CKR_NUM into each save.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            helper.table = "CKR";
            helper.option = 1;

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("CKR_NUM", ckrNum);

            helper.foreignKeyValues = foreignKeyValues;

            helper.save(documentRs);

            if (detailRs.recordCount() > 0) {
                helper.table = "CKR_DTL";
                helper.save(detailRs);

                // The aggregate runs after the detail save, so TTL_QTY on CKR is computed from the
                // stored QTY values; vvs[0] is copied into the in-memory header so the returned
                // deltas show the same total. Example: if lines of 4 and 6 are summed, the header
                // shows 10.
                Object[] vvs =
                        helper.aggregate(new ResolveHelper.Aggregate[] {new ResolveHelper.Aggregate(0, "QTY" , "TTL_QTY")}, "CKR");

                if (documentRs.recordCount() == 1) {
                    documentRs.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) vvs[0]);
                }
            }

            if (bxiRs != null && bxiRs.recordCount() > 0) {
                helper.table = "CKR_BXI";
                // The EigenStringHome listener is attached only while bxi rows are saved and is
                // cleared straight after, so the box and uid saves that reuse this helper run
                // without it.
                helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(bxiRs);
                helper.listener = null;

                // TTL_BOX is derived from the stored BOX values in the same way; with no bxi rows,
                // the header keeps whatever TTL_BOX the client sent.
                Object[] vvs =
                        helper.aggregate(new ResolveHelper.Aggregate[] {new ResolveHelper.Aggregate(0, "BOX" , "TTL_BOX")}, "CKR");

                if (documentRs.recordCount() == 1) {
                    documentRs.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) vvs[0]);
                }
            }

            if (boxRs != null && boxRs.recordCount() > 0) {
                helper.table = "CKR_BOX";
                helper.save(boxRs);
            }

            if (uidRs != null && uidRs.recordCount() > 0) {
                helper.table = "CKR_UID";
                helper.save(uidRs);
            }

            // On request, each set is copied into a fresh DeltaRecordSet; sets that were null come
            // back empty, so the returned array always has five entries.
            if (updateRecordSets1 != null) {
                DeltaRecordSet newDocumentRs = new DeltaRecordSet();
                DeltaRecordSet newDetailRs = new DeltaRecordSet();
                DeltaRecordSet newBxiRs = new DeltaRecordSet();
                DeltaRecordSet newBoxRs = new DeltaRecordSet();
                DeltaRecordSet newUidRs = new DeltaRecordSet();

                RecordSetHelper.saveToDeltaRecordSet(documentRs, newDocumentRs);
                RecordSetHelper.saveToDeltaRecordSet(detailRs, newDetailRs);
                if (bxiRs != null) {
                    RecordSetHelper.saveToDeltaRecordSet(bxiRs, newBxiRs);
                }
                if (boxRs != null) {
                    RecordSetHelper.saveToDeltaRecordSet(boxRs, newBoxRs);
                }
                if (uidRs != null) {
                    RecordSetHelper.saveToDeltaRecordSet(uidRs, newUidRs);
                }


                updateRecordSets1.value = new DeltaRecordSet[] {
                                          newDocumentRs, newDetailRs, newBxiRs, newBoxRs,newUidRs
                        };
            }

            return true;
        } catch (Exception ex) {
            // Every failure, including the IllegalArgumentException from the header check, flags
            // the transaction for rollback and returns false.
            ExceptionFormat.format(ex, errorMessage);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Saves client changes to an existing report. The header delta must be one modified record. If
     * key1 carries a different key, the stored report and its four child tables are re-keyed
     * first. The report must belong to the session unit and still be PG and not suspended, and the
     * user needs modify permission on both the record's warehouse and the stored STB warehouse;
     * after that the header is stamped and the children saved as in add.
     */
    public boolean modify(Object key, Object updateRecordSets,
                          VariantHolder<Object> key1,
                          VariantHolder<Object> updateRecordSets1,
                          VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            DeltaRecordSet documentRs = ((DeltaRecordSet[]) updateRecordSets) [0];
            DeltaRecordSet detailRs = ((DeltaRecordSet[]) updateRecordSets) [1];
            DeltaRecordSet bxiRs = ((DeltaRecordSet[]) updateRecordSets) [2];
            DeltaRecordSet boxRs = ((DeltaRecordSet[]) updateRecordSets) [3];
            DeltaRecordSet uidRs = (((DeltaRecordSet[])updateRecordSets).length >= 5 ? ((DeltaRecordSet[])updateRecordSets)[4] : null);

            // the document record must be a single modified record
            if (documentRs.recordCount() != 1 ||
                documentRs.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            SysUserPaHome userPa =
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            // This check uses the warehouse the client sent; the stored report's warehouse is
            // checked again after the state test below.
            if (! (userPa.validate(null, "CHECKING_REPORT_MODIFY",
                                   documentRs.getNewRecord(0).getField("WAREH_ID"). getNumber(),
                                   errorMessage))) {
                throw new Exception(errorMessage.value);
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            // A null key1 keeps the old key. Otherwise the keys are compared by numeric value and
            // string equality, and only a real difference triggers changeKey on CKR and the listed
            // child tables; childTables is cleared afterwards so the later saves don't see it.
            // Example: units 5 and 5.0 compare equal, so no re-key happens.
            if (key1.value == null) {
                key1.value = key;
            }
            else {
                BigDecimal nui = (BigDecimal) ( (Object[]) key1.value) [0];
                String ncn = (String) ( (Object[]) key1.value) [1];
                if (! (((BigDecimal) ( (Object[]) key) [0]).compareTo(nui) == 0 &&
                       ( (String) ( (Object[]) key) [1]).equals(ncn))) {
                    helper.table = "CKR";
                    helper.childTables = new String[] {
                                         "CKR_DTL","CKR_BXI","CKR_BOX","CKR_UID"};
                    helper.changeKey(key, key1.value);
                    helper.childTables = null;
                }
            }

            // Every statement from here on uses the possibly new key from key1.
            BigDecimal unitId = (BigDecimal) ( (Object[]) key1.value) [0];
            String ckrNum = (String) ( (Object[]) key1.value) [1];

            // A key for any unit other than the session's OWNER_ID is rejected.
            if (! (WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))) {
                throw new IllegalArgumentException();
            }

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            // The update sets PROGRESS to itself, so it changes nothing; its row count of 1 proves
            // the report exists, is in PG and is not suspended. Being an update, it also holds the
            // row's write lock for the rest of the transaction, so the state can't change before
            // the save.
            st.prepare(
                    "UPDATE CKR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");

            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            st.setString("PROGRESS", "PG");
            st.setString("SUSPENDED", "F");

            if (st.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("CKR"), ckrNum));
            }

            // The warehouse is read from the stored report's STB row rather than from the client;
            // the outer join gives null when there is no STB row.
            st.prepare("SELECT B.WAREH_ID FROM (CKR A LEFT OUTER JOIN STB B ON " +
                        "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            ResultSet rrs = st.executeQuery();
            rrs.next();
            BigDecimal warehId = rrs.getBigDecimal("WAREH_ID");
            rrs.close();

            if (! (userPa.validate(null, "CHECKING_REPORT_MODIFY", warehId, errorMessage))) {
                throw new Exception(errorMessage.value);
            }

            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            if (documentRs.getNewRecord(0).getField("DOC_DATE").isNull()) {
                documentRs.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            documentRs.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            documentRs.getNewRecord(0).getField("OPR_NUM").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            documentRs.getNewRecord(0).getField("OPR_NAME").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            documentRs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            documentRs.getNewRecord(0).getField("PROGRESS").setString("PG");
            documentRs.getNewRecord(0).getField("SUSPENDED").setString("F");

            // The save mirrors add except that TTL_QTY is not reset first, so a delta without
            // detail rows leaves TTL_QTY as the header delta carries it.
            helper.table = "CKR";
            helper.option = 1;

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("CKR_NUM", ckrNum);

            helper.foreignKeyValues = foreignKeyValues;

            helper.save(documentRs);

            if (detailRs.recordCount() > 0) {
                helper.table = "CKR_DTL";
                helper.save(detailRs);

                Object[] vvs =
                        helper.aggregate(new ResolveHelper.Aggregate[] {new ResolveHelper.Aggregate(0, "QTY" , "TTL_QTY")}, "CKR");

                if (documentRs.recordCount() == 1) {
                    documentRs.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) vvs[0]);
                }
            }

            if (bxiRs != null && bxiRs.recordCount() > 0) {
                helper.table = "CKR_BXI";
                helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(bxiRs);
                helper.listener = null;

                Object[] vvs =
                        helper.aggregate(new ResolveHelper.Aggregate[] {new ResolveHelper.Aggregate(0, "BOX" , "TTL_BOX")}, "CKR");

                if (documentRs.recordCount() == 1) {
                    documentRs.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) vvs[0]);
                }
            }

            if (boxRs != null && boxRs.recordCount() > 0) {
                helper.table = "CKR_BOX";
                helper.save(boxRs);
            }

            if (uidRs != null && uidRs.recordCount() > 0) {
                helper.table = "CKR_UID";
                helper.save(uidRs);
            }

            if (updateRecordSets1 != null) {
                DeltaRecordSet newDocumentRs = new DeltaRecordSet();
                DeltaRecordSet newDetailRs = new DeltaRecordSet();
                DeltaRecordSet newBxiRs = new DeltaRecordSet();
                DeltaRecordSet newBoxRs = new DeltaRecordSet();
                DeltaRecordSet newUidRs = new DeltaRecordSet();

                RecordSetHelper.saveToDeltaRecordSet(documentRs, newDocumentRs);
                RecordSetHelper.saveToDeltaRecordSet(detailRs, newDetailRs);
                if (bxiRs != null) {
                    RecordSetHelper.saveToDeltaRecordSet(bxiRs, newBxiRs);
                }
                if (boxRs != null) {
                    RecordSetHelper.saveToDeltaRecordSet(boxRs, newBoxRs);
                }
                if (uidRs != null) {
                    RecordSetHelper.saveToDeltaRecordSet(uidRs, newUidRs);
                }

                updateRecordSets1.value = new DeltaRecordSet[] {
                                          newDocumentRs, newDetailRs, newBxiRs, newBoxRs, newUidRs
                        };
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes a report and its child rows. The report must belong to the session unit, be in PG or
     * CN and not be suspended. The delete permission is checked against the warehouse of its STB
     * row, and the deletion is audited with the owner code and report number.
     */
    public boolean remove(Object key, VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) key) [0];
            String ckrNum = (String) ( (Object[]) key) [1];

            if (! (WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))) {
                throw new IllegalArgumentException();
            }

            SysUserPaHome userPa =
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            // The no-op update accepts PG or CN, so a confirmed report can still be deleted, while
            // one in EX or a suspended one cannot.
            st.prepare(
                    "UPDATE CKR SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                    "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED ");

            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            st.setString("PROG_1", "PG");
            st.setString("PROG_2", "CN");
            st.setString("SUSPENDED", "F");

            if (st.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("CKR"), ckrNum));
            }

            // Inner join: a report without an STB row gives no row, reading WAREH_ID then fails,
            // and remove returns false.
            st.prepare("SELECT B.WAREH_ID FROM (CKR A INNER JOIN STB B ON " +
                        "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            ResultSet rrs = st.executeQuery();
            rrs.next();
            BigDecimal warehId = rrs.getBigDecimal("WAREH_ID");
            rrs.close();

            if (! (userPa.validate(null, "CHECKING_REPORT_DELETE", warehId, errorMessage))) {
                throw new Exception(errorMessage.value);
            }
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            helper.table = "CKR";
            // removeByKey deletes by the original key, with the same child-table list modify
            // passes to changeKey; a new child table has to be added to both lists.
            helper.childTables = new String[] {
                                 "CKR_DTL", "CKR_BXI","CKR_BOX","CKR_UID"};

            helper.removeByKey(key);

            // The audit entry carries the session's OWNER_CODE and the deleted report number.
            Object[] params = new Object[] {WaiterFactory.getSession().
                              getContext().getTopic("OWNER_CODE"),
                              ckrNum};

            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "CHECKING_REPORT_DELETE", params);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a report from PG to CN and then enforces the confirmation rules: permission on the STB
     * warehouse, the global-edition ban, optional removal of zero lines, an optional non-empty
     * check, the bxi-against-detail check and a recheck of the linked delivery note. The state
     * change comes first, so a failing rule leaves it to the rollback in the catch. On success the
     * report is reloaded through get when recordSets is given.
     */
    public boolean confirm(Object key, VariantHolder<Object> recordSets,
                           VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) key) [0];
            String ckrNum = (String) ( (Object[]) key) [1];

            SysUserPaHome userPa =
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            // This update both tests and changes the state: zero rows means the report is missing,
            // suspended or not in PG.
            st.prepare(
                    "UPDATE CKR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");

            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            st.setString("PROGRESS", "PG");
            st.setString("SUSPENDED", "F");
            st.setString("NEW_PROGRESS", "CN");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("CKR"), ckrNum));
            }

            // Reads the delivery note number and the STB flags used by the checks below; with the
            // outer join the STB columns are null when no STB row exists.
            st.prepare("SELECT A.GDN_NUM, B.WAREH_ID, B.BXI_ENABLED, B.BOX_REQD FROM (CKR A LEFT OUTER JOIN STB B ON " +
                        "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))" +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            ResultSet rrs = st.executeQuery();
            rrs.next();
            String gdnNum = rrs.getString("GDN_NUM");
            boolean bxiEnabled = BoolStr.getBoolean(rrs.getString("BXI_ENABLED"));
            boolean boxReqd = BoolStr.getBoolean(rrs.getString("BOX_REQD"));
            BigDecimal warehId = rrs.getBigDecimal("WAREH_ID");
            rrs.close();

            if (! (userPa.validate(null, "CHECKING_REPORT_CONFIRM", warehId, errorMessage))) {
                throw new Exception(errorMessage.value);
            }

            // 产品类系统版本
            SysParameterHome paramHome = WaiterFactory.getWaiter(
                    SysParameterHome.class);
            // A non-empty PRODUCT_GLOBAL_EDITION value forbids confirmation while any detail
            // line's product has that EDITION. Example: with the value "G" and one line whose
            // product edition is "G", CNT is 1 and MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED is
            // raised.
            String nonNull = paramHome.getValue("PRODUCT_GLOBAL_EDITION");

            if (nonNull.length() > 0) {
                st.prepare(
                        "SELECT COUNT(*) AS CNT FROM CKR_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                        +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM AND B.EDITION = :EDITION");

                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);
                st.setString("EDITION", nonNull);

                rrs = st.executeQuery();
                if (rrs.next() && rrs.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(DataModel.
                            getDefault().
                            getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            DataModel.getDefault().getCaption("CKR"), ckrNum));
                }
            }

            // Both switches come from parameter text turned into a PatternedCodeTable and looked
            // up with the document key "CKR".
            boolean clearZero = BoolStr.getBoolean(new PatternedCodeTable(paramHome.getValue(
                    "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
                                                   .get(new String[] {
                    "CKR"}, null));

            boolean chkAnyDetail = BoolStr.getBoolean(new PatternedCodeTable(paramHome.
                    getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                    .get(new String[] {
                    "CKR"}, null));

            // Zero lines are deleted before the empty check, so when both switches are on, a
            // report whose lines are all zero is refused. Example: two detail lines with QTY 0 are
            // removed, CNT becomes 0, and MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED is raised. Bxi lines
            // with BOX 0 are deleted at the same time.
            if (clearZero) {
                st.prepare(
                        "DELETE FROM CKR_DTL WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM AND QTY = 0");

                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);

                st.executeUpdate();

                st.prepare(
                        "DELETE FROM CKR_BXI WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM AND BOX = 0");

                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);

                st.executeUpdate();
            }

            // Only CKR_DTL is counted, so a report with bxi rows but no detail lines still counts
            // as empty.
            if (chkAnyDetail) {
                st.prepare(
                        "SELECT COUNT(*) AS CNT FROM CKR_DTL WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM");

                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("CKR_NUM", ckrNum);

                rrs = st.executeQuery();
                if (!(rrs.next() && rrs.getInt("CNT") > 0)) {
                    errorMessage.value = MessageFormat.format(DataModel.
                            getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("CKR"), ckrNum);

                    throw new Exception(errorMessage.value);
                }
                else {
                    rrs.close();
                }
            }

            //确认时检查计量箱和明细行
            if(bxiEnabled && !boxReqd){                     //如果启用计量箱且未要求指定提单箱
                // Compares CKR_BXI's BOX column with CKR_DTL's QTY column for the rows keyed by
                // this UNIT_ID and CKR_NUM.
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                        "CKR_BXI", "CKR_DTL", new String[] {
                        "UNIT_ID", "CKR_NUM"}, new Object[] {
                        unitId, ckrNum}, new String[] {
                        "BOX"}, new String[] {
                        "QTY"});
            }

            //重新检查关联的发货单
            if (!WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class).
                    recheck(
                    new Object[] {unitId, gdnNum}, ckrNum, errorMessage)){
                // recheck receives the delivery note key and this report's number; its message is
                // rethrown so the whole confirmation, including the state change, fails.
                throw new Exception(errorMessage.value);
            }

            // The reload's result becomes confirm's result.
            return (recordSets == null ? true :
                    WaiterFactory.getWaiter(
                    CheckingReportHome.class).get(key, recordSets,
                    errorMessage));
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a report from CN back to PG. Only when the STB schedules boxes, the GDN requires
     * checking and does not require picking is each box listed on the report handed to the
     * delivery note's boxUp with true; otherwise only the state changes. The report is reloaded
     * when recordSets is given.
     */
    public boolean redo(Object key, VariantHolder<Object> recordSets,
                        VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) key) [0];
            String ckrNum = (String) ( (Object[]) key) [1];

            SysUserPaHome userPa =
                    WaiterFactory.getWaiter(SysUserPaHome.class);

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            // Zero rows means the report is missing, suspended or not in CN.
            st.prepare("UPDATE CKR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                       "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");

            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            st.setString("PROGRESS", "CN");
            st.setString("SUSPENDED", "F");
            st.setString("NEW_PROGRESS", "PG");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("CKR"), ckrNum));
            }

            // Both joins are inner: a report whose STB or GDN row is missing gives no row, reading
            // the columns then fails, and redo returns false with the state change flagged for
            // rollback.
            st.prepare("SELECT A.GDN_NUM, B.WAREH_ID, B.BOX_SCHD, C.PICK_REQD, C.RCK_REQD FROM " +
                       "(CKR A INNER JOIN STB B ON " +
                       "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
                       "INNER JOIN GDN C ON " +
                       "(A.UNIT_ID = C.UNIT_ID AND A.GDN_NUM = C.GDN_NUM) " +
                       "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("CKR_NUM", ckrNum);
            ResultSet rrs = st.executeQuery();
            rrs.next();
            String gdnNum = rrs.getString("GDN_NUM");
            boolean boxSchd = BoolStr.getBoolean(rrs.getString("BOX_SCHD"));
            boolean pickReqd = BoolStr.getBoolean(rrs.getString("PICK_REQD"));
            boolean rckReqd = BoolStr.getBoolean(rrs.getString("RCK_REQD"));
            BigDecimal warehId = rrs.getBigDecimal("WAREH_ID");
            rrs.close();

            if (! (userPa.validate(null, "CHECKING_REPORT_REDO", warehId, errorMessage))) {
                throw new Exception(errorMessage.value);
            }

            // Example: BOX_SCHD T, RCK_REQD T, PICK_REQD F goes on to the boxes; any other mix,
            // such as PICK_REQD T, returns right after the state change.
            if (!(boxSchd && rckReqd && !pickReqd)) {
                return (recordSets == null ? true : WaiterFactory.getWaiter(
                        CheckingReportHome.class).get(key, recordSets,
                        errorMessage));
            }

           GoodsDeliveryNoteHome home = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

           Object[] gcKey = new Object[] {unitId,gdnNum};

           // Box codes are handed to boxUp one by one; the first failure stops the loop and the
           // state change is flagged for rollback along with everything else.
           st.prepare("SELECT BOX_CODE FROM CKR_BOX WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM");
           st.setBigDecimal("UNIT_ID",unitId);
           st.setString("CKR_NUM",ckrNum);

           rrs = st.executeQuery();
           while(rrs.next()){
               if(!home.boxUp(gcKey,rrs.getString("BOX_CODE"),true,errorMessage))
                   throw new Exception(errorMessage.value);
           }

           return (recordSets == null ? true : WaiterFactory.getWaiter(CheckingReportHome.class).get(key,recordSets,errorMessage));
        }
        catch(Exception e) {
            ExceptionFormat.format(e,errorMessage);

            TxUnit.setRollback();

            return false;
        }

    }

    /**
     * Sets SUSPENDED from F to T, then checks the suspend permission on the STB warehouse and
     * writes an audit entry; a permission failure undoes the change through the rollback.
     */
    public boolean suspend(Object key, VariantHolder<Object> recordSets,
                           VariantHolder<String> errorMessage) throws
            RemoteException {
    try{
        BigDecimal unitId = (BigDecimal)((Object[])key)[0];
        String ckrNum = (String)((Object[])key)[1];

        SysUserPaHome userpa = WaiterFactory.getWaiter(SysUserPaHome.class);

        NamedStatement st = new NamedStatement(TxUnit.getConnection());

        // The update matches only when the report is not suspended, is not in EX, and its delivery
        // note either has no GDN row or has progress FI. Example: a CN report whose GDN is in FI
        // is suspended; if the GDN is in any other progress, no row matches and
        // MSG_DOC_CAN_NOT_BE_SUSPENDED is raised.
        st.prepare(
                "UPDATE CKR SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                "AND SUSPENDED = :SUSPENDED AND PROGRESS <> :PROGRESS AND " +
                "NOT EXISTS (SELECT 1 FROM GDN WHERE CKR.UNIT_ID = GDN.UNIT_ID AND CKR.GDN_NUM = GDN.GDN_NUM AND GDN.PROGRESS <> :GDN_PROGRESS)");
        st.setBigDecimal("UNIT_ID",unitId);
        st.setString("CKR_NUM",ckrNum);
        st.setString("SUSPENDED","F");
        st.setString("NEW_SUSPENDED","T");
        st.setString("PROGRESS","EX");
        st.setString("GDN_PROGRESS","FI");

        if (st.executeUpdate() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                    DataModel.getDefault().getCaption("CKR"), ckrNum));
        }

        // Inner join: without an STB row, reading WAREH_ID fails and the suspension is flagged for
        // rollback.
        st.prepare("SELECT B.WAREH_ID FROM (CKR A INNER JOIN STB B ON " +
                   "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");

        st.setBigDecimal("UNIT_ID",unitId);
        st.setString("CKR_NUM",ckrNum);

        ResultSet rset = st.executeQuery();
        rset.next();
        BigDecimal warehid = rset.getBigDecimal("WAREH_ID");
        rset.close();

        if (!userpa.validate(null,"CHECKING_REPORT_SUSPEND",warehid,errorMessage))
               throw new Exception(errorMessage.value);

        Object[] params = new Object[] {WaiterFactory.getSession().
                getContext().getTopic("OWNER_CODE"),
                ckrNum};

         WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                "CHECKING_REPORT_SUSPEND", params);


        return recordSets == null ? true : WaiterFactory.getWaiter(CheckingReportHome.class).
                get(key, recordSets,errorMessage);
    }catch(Exception e){
        ExceptionFormat.format(e,errorMessage);
        TxUnit.setRollback();
        return false;
    }

    }

    /**
     * Clears SUSPENDED from T to F whatever the progress or delivery-note state, then checks the
     * resume permission on the STB warehouse and audits; zero rows means the report is missing or
     * not suspended.
     */
    public boolean resume(Object key, VariantHolder<Object> recordSets,
                          VariantHolder<String> errorMessage) throws
            RemoteException {
    try{
        BigDecimal unitId = (BigDecimal)((Object[])key)[0];
        String ckrNum = (String)((Object[])key)[1];

        SysUserPaHome userpa = WaiterFactory.getWaiter(SysUserPaHome.class);

        NamedStatement st = new NamedStatement(TxUnit.getConnection());

        st.prepare("UPDATE CKR SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                   "AND SUSPENDED = :SUSPENDED ");
        st.setBigDecimal("UNIT_ID",unitId);
        st.setString("CKR_NUM",ckrNum);
        st.setString("SUSPENDED","T");
        st.setString("NEW_SUSPENDED","F");

        if (st.executeUpdate() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                    DataModel.getDefault().getCaption("CKR"), ckrNum));
        }

        st.prepare("SELECT B.WAREH_ID FROM (CKR A INNER JOIN STB B ON " +
                   "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM");

        st.setBigDecimal("UNIT_ID",unitId);
        st.setString("CKR_NUM",ckrNum);

        ResultSet rset = st.executeQuery();
        rset.next();
        BigDecimal warehid = rset.getBigDecimal("WAREH_ID");
        rset.close();

        if (!userpa.validate(null,"CHECKING_REPORT_RESUME",warehid,errorMessage))
               throw new Exception(errorMessage.value);

        Object[] params = new Object[] {WaiterFactory.getSession().
                getContext().getTopic("OWNER_CODE"),
                ckrNum};

         WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                "CHECKING_REPORT_RESUME", params);

        return recordSets == null ? true : WaiterFactory.getWaiter(CheckingReportHome.class).get(key,recordSets,errorMessage);
    }catch(Exception e){
        ExceptionFormat.format(e,errorMessage);
        TxUnit.setRollback();
        return false;
    }
    }

    /**
     * Moves a report from CN to EX when it is not suspended, with no permission check and no
     * audit; executeByGdn calls it with null recordSets, which skips the reload.
     */
    public boolean execute(Object key, VariantHolder<Object> recordSets,
                           VariantHolder<String> errorMessage) throws
            RemoteException {
        try{
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String ckrNum = (String)((Object[])key)[1];

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            st.prepare("UPDATE CKR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                       "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");

            st.setBigDecimal("UNIT_ID",unitId);
            st.setString("CKR_NUM",ckrNum);
            st.setString("PROGRESS","CN");
            st.setString("SUSPENDED","F");
            st.setString("NEW_PROGRESS","EX");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
                        DataModel.getDefault().getCaption("CKR"), ckrNum));
            }

            return recordSets == null ? true : WaiterFactory.getWaiter(CheckingReportHome.
                    class).
                    get(key, recordSets, errorMessage);
        }catch(Exception e){
            ExceptionFormat.format(e,errorMessage);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a report from EX back to CN under the same not-suspended condition and also without a
     * permission check; reverseExecuteByGdn calls it for each report.
     */
    public boolean reverseExecute(Object key, VariantHolder<Object> recordSets,
                                  VariantHolder<String> errorMessage) throws
            RemoteException {
        try{
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String ckrNum = (String)((Object[])key)[1];

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            st.prepare("UPDATE CKR SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND CKR_NUM = :CKR_NUM " +
                       "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED ");

            st.setBigDecimal("UNIT_ID",unitId);
            st.setString("CKR_NUM",ckrNum);
            st.setString("PROGRESS","EX");
            st.setString("SUSPENDED","F");
            st.setString("NEW_PROGRESS","CN");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNEXECUTED"),
                        DataModel.getDefault().getCaption("CKR"), ckrNum));
            }

            return recordSets == null ? true : WaiterFactory.getWaiter(CheckingReportHome.
                    class).
                    get(key, recordSets, errorMessage);
        }catch(Exception e){
            ExceptionFormat.format(e,errorMessage);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Creates one report for a delivery note and saves it through add. Without the recheck-all
     * option, only the header is built, so the report starts with no lines. With the option,
     * detail, bxi and box lines are built from the delivery note, either derived from its expected
     * boxes when STB requires boxes or copied from its own lines. Any failure flags the
     * transaction for rollback and returns false.
     */
    public boolean generateByGdn(BigDecimal unitId, String gdnNum, HashMap<String, Object> options,
                                 VariantHolder<String> errorMessage) {
    try{
        // The option must be present: a missing key makes toString throw, and the method returns
        // false through the catch.
        String tmp = options.get("CKR_DEFAULT_RECHECK_ALL").toString();
        boolean checkAll = BoolStr.getBoolean(tmp);

        CheckingReportHome home = WaiterFactory.getWaiter(CheckingReportHome.class);

        VariantHolder dataset = new VariantHolder();
        // Only four sets are passed, so getStructure and later add see no uid set.
        dataset.value = new RecordSet[] {
                new RecordSet(),
                new RecordSet(),
                new RecordSet(),
                new RecordSet()
        };

        if(!home.getStructure(dataset,errorMessage))
            throw new Exception(errorMessage.value);

        RecordSet ckr = ((RecordSet[])dataset.value)[0];
        RecordSet ckrDtl = ((RecordSet[])dataset.value)[1];
        RecordSet ckrBxi = ((RecordSet[])dataset.value)[2];
        RecordSet ckrBox = ((RecordSet[])dataset.value)[3];

        // The header receives only UNIT_ID from the session and GDN_NUM; add fills in the number,
        // date, operator, state and totals.
        Record obj = ckr.append();

        obj.getField("UNIT_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        obj.getField("GDN_NUM").setString(gdnNum);

        obj.post();

        // With checkAll false, the report is saved with empty detail, bxi and box sets and TTL_QTY
        // zero.
        if(checkAll){

            HashMap matchingField = new HashMap();

            GoodsDeliveryNoteHome stbHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);

            VariantHolder dataset1 = new VariantHolder();
            dataset1.value = new RecordSet[] {
                new RecordSet(),
                new RecordSet(),
                new RecordSet(),
                new RecordSet()
            };

            // The delivery note is read through GoodsDeliveryNoteHome.get using the same four-set
            // layout: header, detail, bxi, box.
            if(!stbHome.get(
                    new Object[] {unitId,gdnNum},dataset1,errorMessage))
                    throw new Exception(errorMessage.value);

            RecordSet stb = ((RecordSet[])dataset1.value)[0];
            RecordSet stbDtl = ((RecordSet[])dataset1.value)[1];
            RecordSet stbBxi = ((RecordSet[])dataset1.value)[2];
            RecordSet stbBox = ((RecordSet[])dataset1.value)[3];

            RecordSet stbBoxDtl = new RecordSet();
            RecordSet stbBoxBxi = new RecordSet();

            if(BoolStr.getBoolean(stb.getRecord(0).getField("BOX_REQD").getString())){        //如果规定必须指定提单箱

                NamedStatement ns = new NamedStatement(TxUnit.getConnection());
                // Expected quantity per product: each STB_BOX row's EXPD_BOX times that product's
                // QTY in the box contents, summed over all boxes. Example: 3 boxes holding 4 of a
                // product plus 2 boxes holding 5 of it give 3×4 + 2×5 = 22.
                ns.prepare("SELECT C.PROD_ID, SUM(A.EXPD_BOX * C.QTY) AS QTY " +
                    "FROM((STB_BOX A INNER JOIN BOX B ON " +
                    "(A.BOX_CODE = B.BOX_CODE))INNER JOIN BOX_DTL C ON " +
                    "(B.BOX_CODE = C.BOX_CODE))" +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " +
                    "GROUP BY C.PROD_ID ");

                ns.setBigDecimal("UNIT_ID",unitId);
                ns.setString("STB_NUM",gdnNum);

                RecordSetHelper.loadFromResultSet(ns.executeQuery(),stbBoxDtl);

                for(int i = 0; i < stbBoxDtl.recordCount(); i++){
                    Record dtlObj = ckrDtl.append();

                    dtlObj.copyFrom(stbBoxDtl.getRecord(i),matchingField);
                    // LINE_NUM is the 0-based position in this query's result, so derived lines
                    // are numbered 0, 1, 2 and so on.
                    dtlObj.getField("LINE_NUM").setNumber(new BigDecimal(i));

                    dtlObj.post();
                }

                // Bxi lines come only from boxes whose BXI_ENABLED is T, grouped by class, colour,
                // edition, EGN_STR, SAT and box total; UNIT_QTY is the box's TTL_QTY and BOX the
                // summed expected count. Example: two STB_BOX rows for identical boxes with
                // EXPD_BOX 2 and 3 make one line with BOX 5.
                ns.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, " +
                    "B.TTL_QTY AS UNIT_QTY, SUM(A.EXPD_BOX) AS BOX " +
                    "FROM (STB_BOX A INNER JOIN BOX B ON " +
                    "(A.BOX_CODE = B.BOX_CODE))" +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED " +
                    "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY ");

                ns.setBigDecimal("UNIT_ID",unitId);
                ns.setString("STB_NUM",gdnNum);
                ns.setString("BXI_ENABLED","T");

                RecordSetHelper.loadFromResultSet(ns.executeQuery(),stbBoxBxi);

                for(int i = 0; i < stbBoxBxi.recordCount(); i++){
                    Record bxiObj = ckrBxi.append();

                    bxiObj.copyFrom(stbBoxBxi.getRecord(i),matchingField);
                    bxiObj.getField("LINE_NUM").setNumber(new BigDecimal(i));

                    bxiObj.post();
                }


           }else{
            // Without the box requirement, the delivery note's own detail and bxi lines are copied
            // over one for one.
            for(int i = 0; i < stbDtl.recordCount(); i++){
                Record dtl = ckrDtl.append();

                dtl.copyFrom(stbDtl.getRecord(i),matchingField);
                dtl.post();
            }

            for(int i = 0; i < stbBxi.recordCount(); i++){
                Record bxi = ckrBxi.append();
                bxi.copyFrom(stbBxi.getRecord(i),matchingField);
                bxi.post();
            }
           }

           // Box lines are copied from the delivery note in both branches.
           for(int i = 0; i < stbBox.recordCount(); i++){
            Record box = ckrBox.append();
            box.copyFrom(stbBox.getRecord(i),matchingField);
            box.post();
           }

        }

        // The in-memory sets become deltas and go to add with a null key, so add assigns a new
        // number and runs its permission checks and total calculations.
        DeltaRecordSet[] updateRecordSets = new DeltaRecordSet[] {
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet(),
                new DeltaRecordSet()
        };

        RecordSetHelper.saveToDeltaRecordSet(ckr,updateRecordSets[0]);
        RecordSetHelper.saveToDeltaRecordSet(ckrDtl,updateRecordSets[1]);
        RecordSetHelper.saveToDeltaRecordSet(ckrBxi,updateRecordSets[2]);
        RecordSetHelper.saveToDeltaRecordSet(ckrBox,updateRecordSets[3]);

        if(!home.add(null,updateRecordSets,new VariantHolder(),
                new VariantHolder(),errorMessage))
            throw new Exception(errorMessage.value);

        return true;
    }catch(Exception e){
        ExceptionFormat.format(e,errorMessage);
        TxUnit.setRollback();
        return false;
    }
    }

    /**
     * Executes every report that names the delivery note, in result order; the first failure stops
     * the loop and flags the transaction, so reports already executed in this call are rolled back
     * with it.
     */
    public boolean executeByGdn(BigDecimal unitId, String gdnNum,
                                VariantHolder<String> errorMessage) {
        try{
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            CheckingReportHome home = WaiterFactory.getWaiter(CheckingReportHome.class);

            st.prepare("SELECT CKR_NUM, PROGRESS FROM CKR WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            st.setBigDecimal("UNIT_ID",unitId);
            st.setString("GDN_NUM",gdnNum);

            ResultSet rset = st.executeQuery();
            while(rset.next()){
                String ckrNum = rset.getString("CKR_NUM");

                if(!home.execute(new Object[] {unitId,ckrNum},null,errorMessage))
                    throw new Exception(errorMessage.value);
            }

            return true;
        }catch(Exception e){
            ExceptionFormat.format(e,errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses execution of every report on the delivery note, with the same stop-at-first-failure
     * rule as executeByGdn.
     */
    public boolean reverseExecuteByGdn(BigDecimal unitId, String gdnNum,
                                       VariantHolder<String> errorMessage) {
        try{
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            CheckingReportHome home = WaiterFactory.getWaiter(CheckingReportHome.class);

            st.prepare("SELECT CKR_NUM, PROGRESS FROM CKR WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            st.setBigDecimal("UNIT_ID",unitId);
            st.setString("GDN_NUM",gdnNum);

            ResultSet rset = st.executeQuery();
            while(rset.next()){
                String ckrNum = rset.getString("CKR_NUM");

                if(!home.reverseExecute(new Object[] {unitId,ckrNum},null,errorMessage))
                    throw new Exception(errorMessage.value);
            }

            return true;
        }catch(Exception e){
            ExceptionFormat.format(e,errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Removes every report on the delivery note through remove, so each must belong to the session
     * unit, be in PG or CN, be unsuspended and pass the delete permission; one refusal fails the
     * whole call.
     */
    public boolean clearByGdn(BigDecimal unitId, String gdnNum,
                              VariantHolder<String> errorMessage) {
        try{
            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            CheckingReportHome home = WaiterFactory.getWaiter(CheckingReportHome.class);

            st.prepare("SELECT CKR_NUM, PROGRESS FROM CKR WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            st.setBigDecimal("UNIT_ID",unitId);
            st.setString("GDN_NUM",gdnNum);

            ResultSet rset = st.executeQuery();
            while(rset.next()){
                String ckrNum = rset.getString("CKR_NUM");

                if(!home.remove(new Object[] {unitId,ckrNum},errorMessage))
                    throw new Exception(errorMessage.value);
            }

            return true;
        }catch(Exception e){
            ExceptionFormat.format(e,errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Fills the caller's set with unit, number and progress of each report on the delivery note,
     * with no ordering and no permission filtering.
     */
    public boolean listByGdn(BigDecimal unitId, String gdnNum,
                             VariantHolder<Object> recordSet,
                             VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            RecordSet rs = (RecordSet) recordSet.value;

            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            st.prepare(
                    "SELECT UNIT_ID, CKR_NUM, PROGRESS FROM CKR WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("GDN_NUM", gdnNum);

            RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);

            st.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            return false;
        }
    }



    /**
     * Totals every report on a delivery note into up to three caller-supplied sets: quantity per
     * product, boxes per class line, and finished boxes. A null entry skips that query, but the
     * array must have at least three entries.
     */
    public boolean sumUpByGdn(BigDecimal unitId, String gdnNum,
                              VariantHolder<Object> recordSets,
                              VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            RecordSet productRs = ((RecordSet[]) recordSets.value) [0];

            RecordSet classRs = ((RecordSet[]) recordSets.value) [1];

            RecordSet boxRs = ((RecordSet[]) recordSets.value) [2];


            NamedStatement st = new NamedStatement(TxUnit.getConnection());

            if (productRs != null) {
                // The inner query sums CKR_DTL QTY per product over all reports on each delivery
                // note, counting only reports whose GDN_NUM has an STB row; the outer query adds
                // product and class descriptions. Example: two reports with 5 and 7 of one product
                // give one row with QTY 12.
                st.prepare("SELECT A.PROD_ID, B.PROD_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, " +
                           "B.SPEC_ID, A.QTY FROM " +
                          "(((SELECT A.UNIT_ID, A.GDN_NUM, B.PROD_ID, SUM(B.QTY) AS QTY FROM " +
                          "((CKR A INNER JOIN CKR_DTL B ON " +
                          "(A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
                          "INNER JOIN STB C ON " +
                          "(A.UNIT_ID = C.UNIT_ID AND A.GDN_NUM = C.STB_NUM))" +
                          "GROUP BY A.UNIT_ID, A.GDN_NUM, B.PROD_ID ) A " +
                          "LEFT OUTER JOIN PRODUCT B ON " +
                          "(A.PROD_ID = B.PROD_ID)) " +
                          "LEFT OUTER JOIN PROD_CLS C ON " +
                          "(B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                           "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                          "ORDER BY B.PROD_CODE");

                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("GDN_NUM", gdnNum);

                RecordSetHelper.loadFromResultSet(st.executeQuery(), productRs);
            }

            if (classRs != null) {
                // Same grouping for CKR_BXI: BOX is summed per class, colour, edition and EGN_STR,
                // and rows come back ordered by class number, colour, edition and EGN_STR.
                st.prepare("SELECT A.PROD_CLS_ID, B.PROD_CLS_NUM, B.PROD_NAME, A.COLOR_ID, A.EDITION, " +
                                "A.EGN_STR, A.BOX FROM $@ACCESS@($ " +
                                "(SELECT A.UNIT_ID, A.GDN_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MAX(B.UNIT_QTY) AS UNIT_QTY, SUM(B.BOX) AS BOX " +
                               "FROM ((CKR A INNER JOIN CKR_BXI B ON " +
                               "(A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
                               "INNER JOIN STB C ON " +
                               "(A.UNIT_ID = C.UNIT_ID AND A.GDN_NUM = C.STB_NUM))" +
                               "GROUP BY A.UNIT_ID, A.GDN_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR ) A " +
                               "LEFT OUTER JOIN PROD_CLS B ON " +
                               "(A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
                               "WHERE " +
                               "A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM " +
                               "ORDER BY B.PROD_CLS_NUM, A.COLOR_ID, A.EDITION, A.EGN_STR");
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("GDN_NUM", gdnNum);

                RecordSetHelper.loadFromResultSet(st.executeQuery(), classRs);

            }

            if (boxRs != null) {
                // Only boxes whose CKR_BOX row has FINISHED T are listed, ordered by box code; a
                // box recorded on two reports appears twice.
                st.prepare("SELECT B.BOX_CODE, C.UNIT_ID, C.BOX_NUM FROM " +
                           "(CKR A INNER JOIN CKR_BOX B ON " +
                           "(A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
                           "INNER JOIN BOX C ON " +
                           "(B.BOX_CODE = C.BOX_CODE) " +
                           "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM AND B.FINISHED = :FINISHED " +
                           "ORDER BY B.BOX_CODE");
                st.setBigDecimal("UNIT_ID", unitId);
                st.setString("GDN_NUM", gdnNum);
                st.setString("FINISHED", "T");

                RecordSetHelper.loadFromResultSet(st.executeQuery(), boxRs);
            }

            st.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);

            // Failure here also flags the transaction for rollback, as the write methods do.
            TxUnit.setRollback();

            return false;
        }
    }


}
