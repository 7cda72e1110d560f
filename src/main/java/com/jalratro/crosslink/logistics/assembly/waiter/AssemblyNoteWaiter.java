/*
 * Serves the ASN document: reads its head and parts, lists notes for the session's owner unit, and
 * creates, edits and removes them. Status methods first run an UPDATE whose WHERE names the
 * required current state, so zero rows rejects the call, and only then check warehouse permission.
 * PROGRESS goes 'PG' to 'CN' (confirm, undone by redo), 'CN' to 'CK' (check, undone by uncheck),
 * and 'CK' to 'EX' (execute); a set SUSPENDED or CANCELLED flag blocks all of these. Execute turns
 * the note into a goods delivery note for its parts and a goods receipt note for its product.
 * Write failures format error, call TxUnit.setRollback and return false.
 */
package com.jalratro.crosslink.logistics.assembly.waiter;

import com.jalratro.crosslink.logistics.assembly.homeintf.AssemblyNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.DeliveryModeHome;
import com.jalratro.crosslink.logistics.document.homeintf.ReceivingModeHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.config.homeintf.SysCodeHome;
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
import java.util.HashMap;

/**
 * Stateless: every method gets its connection from TxUnit and its user and owner from the
 * WaiterFactory session context, so nothing is kept between calls. Most methods take the key as an
 * Object[] whose element 0 is the owner unit id (BigDecimal) and element 1 is the ASN_NUM string.
 */
@SuppressWarnings({"unchecked", "resource"})
public class AssemblyNoteWaiter implements AssemblyNoteHome {
    // Head query with no WHERE clause; callers append their own condition. It joins ASN with its
    // unit, warehouse, location, product and product class, and the operator, checker and executor
    // person rows. Warehouse, location and person joins are outer joins, so a head row still
    // appears when those ids are null. The product and product class joins are inner joins, so a
    // head whose ASPD_ID has no PRODUCT row, or whose product has no PROD_CLS row, is not
    // returned.
    private static final String NOTE_HEADER_SQL =
            "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " +
                "A.ASN_NUM, A.DOC_DATE, A.LOC_ADOPTED, A.WAREH_ID, " +
                "C.UNIT_NUM AS WAREH_NUM, D.UNIT_CODE AS WAREH_CODE, " +
                "D.UNIT_NAME AS WAREH_NAME, A.LOC_ID, " +
                "E.LOC_NUM, E.LOC_NAME, A.ASPD_ID, F.PROD_CODE AS ASPD_CODE, " +
                "G.PROD_NAME AS ASPD_NAME, G.QTY_DIGIT , " +
                "A.ASPD_UNIT_PRICE, A.ASPD_QTY, A.ASPD_VAL, " +
                "A.TTL_PART_QTY, A.TTL_PART_VAL, A.OPR_ID, " +
                "H.PRSNL_NUM AS OPR_NUM, I.PRSNL_CODE AS OPR_CODE, " +
                "I.FULL_NAME AS OPR_NAME, OP_TIME, A.CHKR_ID, " +
                "J.PRSNL_NUM AS CHKR_NUM, K.PRSNL_CODE AS CHKR_CODE, " +
                "K.FULL_NAME AS CHKR_NAME, CHK_TIME, A.EXTR_ID, " +
                    "L.PRSNL_NUM AS EXTR_NUM, M.PRSNL_CODE AS EXTR_CODE, " +
                    "M.FULL_NAME AS EXTR_NAME, EXEC_TIME, " +
                "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
                "FROM (((((((((((((ASN A " +
                    "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH D1 ON (A.WAREH_ID = D1.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (D1.WAREH_ID = C.UNIT_ID AND D1.OWNER_ID = C.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH_LOC E ON (A.WAREH_ID = E.WAREH_ID AND A.LOC_ID = E.LOC_ID)) " +
                    "INNER JOIN PRODUCT F ON (A.ASPD_ID = F.PROD_ID))" +
                    "INNER JOIN PROD_CLS G ON (F.PROD_CLS_ID = G.PROD_CLS_ID))" +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.OPR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL I ON (A.OPR_ID = I.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.CHKR_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL K ON (A.CHKR_ID = K.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER L ON (A.EXTR_ID = L.PRSNL_ID AND A.UNIT_ID = L.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL M ON (A.EXTR_ID = M.PRSNL_ID))";
    // Detail query, also with no WHERE. Each ASN_DTL row is inner-joined to its part product and
    // that product's class, so lines whose product or class row is missing drop out. get passes
    // this text through DocProductClassSQLExtender with the aliases "C;B", which name the PROD_CLS
    // and PRODUCT aliases used here.
    private static final String NOTE_PART_SQL =
            "SELECT A.PART_ID, B.PROD_CODE AS PART_CODE, " +
                "C.PROD_CLS_ID AS PART_CLS_ID, C.SPEC_GRP_ID, " +
                "C.PROD_CLS_CODE AS PART_CLS_CODE, C.PROD_NAME AS PART_NAME, " +
                "C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
                "A.LINE_NUM, A.ROW_NUM, A.PART_UNIT_PRICE," +
                "A.PART_QTY, A.PART_VAL, A.REMARKS " +
                "FROM ((ASN_DTL A " +
                    "INNER JOIN PRODUCT B ON (A.PART_ID = B.PROD_ID)) " +
                    "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

    // Fills result with the column layout of the head and detail queries but no rows, so a caller
    // can build new records with the right fields. If result.value is null it is set to two new
    // TransientRecordSets. Otherwise it must be a RecordSet array of at least two entries, and a
    // null entry is skipped.
    @Override
    public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            if (result.value == null) {
                result.value = new RecordSet[] {new TransientRecordSet(),
                        new TransientRecordSet()};
            }
            RecordSet noteHead =
                    ((RecordSet[]) result.value)[0],
                    noteParts =
                    ((RecordSet[]) result.value)[1];
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            if (noteHead != null) {
                // The condition "1 = 2" is never true, so the query returns only its column
                // structure. For example, noteHead ends with the head query's columns and
                // recordCount() of 0.
                statement.prepare(NOTE_HEADER_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        noteHead);
            }
            if (noteParts != null) {
                statement.prepare(NOTE_PART_SQL + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        noteParts);
            }
            // Both queries share this one statement, so it is closed once, after the last load.
            statement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    // Loads one note by key. If result is null, only existence is tested and nothing is loaded. If
    // result.value is null, two TransientRecordSets are created for the head and the parts. A
    // missing note is not an exception: error gets a localized message naming the ASN caption and
    // number, and the method returns false. Unlike the write methods, any exception is rethrown as
    // a RemoteException.
    @Override
    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            if (result != null && result.value == null) {
                result.value = new RecordSet[] {new TransientRecordSet(),
                        new TransientRecordSet()};
            }
            // With a null result both targets are null, and the code below still runs the head
            // query but only reads its first row.
            RecordSet noteHead = (result != null ?
                    ((RecordSet[]) result.value)[0] : null),
                    noteParts = (result != null ?
                    ((RecordSet[]) result.value)[1] : null);
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare(NOTE_HEADER_SQL + "WHERE A.UNIT_ID = :UNIT_ID AND A.ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            // The head query is built from the key alone; UNIT_ID is not compared with the session
            // owner here.
            ResultSet rs = statement.executeQuery();
            boolean found;
            // found depends on the head alone. With a record set it is true when at least one row
            // was loaded; without one, rs.next() tells whether any row came back.
            if (noteHead != null) {
                RecordSetHelper.loadFromResultSet(rs, noteHead);
                found = noteHead.recordCount() > 0;
            } else {
                found = rs.next();
            }
            if (noteParts != null) {
                // The product-class extension is looked up for the "ASN" document type and applied
                // to the detail query before the key condition is appended. The statement is
                // prepared again after the head ResultSet has been read.
                String formula = DocProductClassSQLExtender.getFormula("ASN");
                statement.prepare(DocProductClassSQLExtender.extend(formula,
                        NOTE_PART_SQL,
                        "C;B")
                         + "WHERE A.UNIT_ID = :UNIT_ID AND A.ASN_NUM = :ASN_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("ASN_NUM", asnNum);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        noteParts);
            }
            // When nothing is found, the parts set was still queried and is left with whatever
            // that query returned for the key.
            if (! found) {
                error.value = java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("ASN"), asnNum);
            }
            statement.close();
            return found;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    // Lists note heads into result.value, which must already hold a RecordSet. Rows are limited to
    // the session owner, to the warehouses the user may view, and to dates on or after the user's
    // starting date. The caller's filter is then merged in by ProvideHelper.composeSql. The
    // "LOGISTICS.ASSEMBLY" feature must be enabled before anything else runs. Failures are
    // reported through error and a false return.
    @Override
    public boolean list(Object filter, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            AttributeJudger.checkEnabled("LOGISTICS.ASSEMBLY");
            RecordSet recordSet = (RecordSet) result.value;
            // Maps each logical field name a filter may use to its aliased column in
            // NOTE_HEADER_SQL, e.g. WAREH_NAME to D.UNIT_NAME. Columns in the select but missing
            // here, such as OP_TIME or EXEC_TIME, have no entry in this map.
            HashMap fields = new HashMap();
            fields.put("UNIT_ID", "A.UNIT_ID");
            fields.put("UNIT_CODE", "B.UNIT_CODE");
            fields.put("UNIT_NAME", "B.UNIT_NAME");
            fields.put("ASN_NUM", "A.ASN_NUM");
            fields.put("DOC_DATE", "A.DOC_DATE");
            fields.put("LOC_ADOPTED", "A.LOC_ADOPTED");
            fields.put("WAREH_ID", "A.WAREH_ID");
            fields.put("WAREH_NUM", "C.UNIT_NUM");
            fields.put("WAREH_NAME", "D.UNIT_NAME");
            fields.put("LOC_ID", "A.LOC_ID");
            fields.put("LOC_NUM", "E.LOC_NUM");
            fields.put("LOC_NAME", "E.LOC_NAME");
            fields.put("ASPD_ID", "A.ASPD_ID");
            fields.put("ASPD_CODE", "F.PROD_CODE");
            fields.put("ASPD_NAME", "G.PROD_NAME");
            fields.put("QTY_DIGIT", "G.QTY_DIGIT");
            fields.put("ASPD_UNIT_PRICE", "A.ASPD_UNIT_PRICE");
            fields.put("ASPD_QTY", "A.ASPD_QTY");
            fields.put("ASPD_VAL", "A.ASPD_VAL");
            fields.put("TTL_PART_QTY", "A.TTL_PART_QTY");
            fields.put("TTL_PART_VAL", "A.TTL_PART_VAL");
            fields.put("OPR_ID", "A.OPR_ID");
            fields.put("OPR_NUM", "H.PRSNL_NUM");
            fields.put("OPR_NAME", "I.FULL_NAME");
            fields.put("CHKR_ID", "A.CHKR_ID");
            fields.put("CHKR_NUM", "J.PRSNL_NUM");
            fields.put("CHKR_NAME", "K.FULL_NAME");
            fields.put("EFFECTIVE", "A.EFFECTIVE");
            fields.put("PROGRESS", "A.PROGRESS");
            fields.put("SUSPENDED", "A.SUSPENDED");
            fields.put("CANCELLED", "A.CANCELLED");
            fields.put("REMARKS", "A.REMARKS");
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The WHERE always starts with the owner condition, so the length checks below are
            // always true and each added clause is joined with " AND ".
            StringBuffer where = new StringBuffer(
                    "A.UNIT_ID = :UNIT_ID");
            VariantHolder allOrNothing =
                    new VariantHolder(), warehIds = new VariantHolder();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            // examine reports in allOrNothing whether the user may view notes of every warehouse;
            // if not, warehIds holds the allowed warehouse ids for "ASSEMBLY_NOTE_VIEW".
            if (! sysUserPaHome.examine(null, "ASSEMBLY_NOTE_VIEW", allOrNothing,
                    warehIds, error)) {
                throw new Exception(error.value);
            }
            if (! ((Boolean) allOrNothing.value).booleanValue()) {
                BigDecimal[] warehIdsValue = (BigDecimal[]) warehIds.value;
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("(A.WAREH_ID IN (");
                // Ids are written straight into the SQL text, comma-separated. For allowed ids 3
                // and 7 the WHERE becomes "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (3,7))".
                for (int i = 0; i < warehIdsValue.length; ++ i) {
                    if (i > 0) {
                        where.append(",");
                    }
                    where.append(warehIdsValue[i]);
                }
                where.append("))");
            }
            VariantHolder startingDate = new VariantHolder();
            if (! sysUserPaHome.getStartingDate(null, startingDate, error)) {
                throw new Exception(error.value);
            }
            // A null starting date adds no date limit. Otherwise the date is formatted as yyyyMMdd
            // inside the $STRTODATE$ token, and this code leaves that token unexpanded.
            if (startingDate.value != null) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("(A.DOC_DATE >= $STRTODATE$('" +
                        new java.text.SimpleDateFormat("yyyyMMdd").format(
                        (java.util.Date) startingDate.value) + "'))");
            }
            // composeSql joins the fixed WHERE with the caller's filter through the fields map.
            // "ASN_NUM" is passed among its arguments, together with two empty strings.
            ProvideHelper.composeSql(statement, NOTE_HEADER_SQL, where.toString(),
                    "", "", "ASN_NUM", filter, fields);
            // The :UNIT_ID parameter is the session OWNER_ID, so only the current owner's notes
            // are listed.
            statement.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.
                    getSession().getContext().getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
            statement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    // Creates one note. value is a DeltaRecordSet array: [0] the head with exactly one record in
    // state 1, [1] its parts. The user needs "ASSEMBLY_NOTE_ADD" on the head's warehouse. The note
    // always belongs to the session owner; key[0] is ignored, and key[1], when present, is used as
    // the number. newKey returns {unitId, asnNum}. delta returns the saved head and parts as delta
    // sets, with a third, empty set at index 2.
    @Override
    public boolean add(Object key, Object value, VariantHolder<Object> newKey,
            VariantHolder<Object> delta, VariantHolder<String> error)
            throws RemoteException {
        try {
            // Anything other than a single head record in state 1 is rejected with a bare
            // IllegalArgumentException, so the error message may carry no text.
            DeltaRecordSet noteHead = ((DeltaRecordSet[]) value)[0],
                    noteParts = ((DeltaRecordSet[]) value)[1];

            // Validate
            if (noteHead.recordCount() != 1 ||
                    noteHead.getState(0) != 1) {
                throw new IllegalArgumentException();
            }
            BigDecimal warehId = noteHead.getNewRecord(0).getField(
                    "WAREH_ID").getNumber();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_ADD", warehId,
                    error)) {
                throw new Exception(error.value);
            }

            // Modify
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().
                    getContext().getTopic("OWNER_ID");
            // A number supplied by the caller wins. Otherwise the next "ASN_NUM" reference number
            // for the owner unit is taken from SysRefNumberHome.
            String asnNum = null;
            if (key != null && ((Object[]) key)[1] != null) {
                asnNum = (String) ((Object[]) key)[1];
            } else {
                SysRefNumberHome sysRefNumberHome =
                        WaiterFactory.getWaiter(
                        SysRefNumberHome.class);
                asnNum = (String) sysRefNumberHome.fetch("ASN_NUM", unitId,
                        1);
            }
            newKey.value = new Object[] {unitId, asnNum};
            java.util.Date sysTime = WaiterFactory.getWaiter(SysInformationHome.class).
                    now();
            // A head without a document date gets the server time from SysInformationHome rather
            // than the client clock.
            if (noteHead.getNewRecord(0).getField("DOC_DATE").isNull()) {
                noteHead.getNewRecord(0).getField("DOC_DATE").setDate(sysTime);
            }
            // Totals start at zero and are only replaced below when part lines exist, so a note
            // saved without parts keeps 0 and 0.
            noteHead.getNewRecord(0).getField("TTL_PART_QTY").setNumber(
                    java.math.BigDecimal.ZERO);
            noteHead.getNewRecord(0).getField("TTL_PART_VAL").setNumber(
                    java.math.BigDecimal.ZERO);
            // The operator id, number and name always come from the session user, whatever the
            // client sent, and OP_TIME is stamped with the same server time.
            noteHead.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            noteHead.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            noteHead.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            noteHead.getNewRecord(0).getField("OP_TIME").setTimestamp(sysTime);
            // A new note always starts as not effective, progress 'PG', not suspended and not
            // cancelled. This is the only state from which modify, confirm and remove can start.
            noteHead.getNewRecord(0).getField("EFFECTIVE").setString("F");
            noteHead.getNewRecord(0).getField("PROGRESS").setString("PG");
            noteHead.getNewRecord(0).getField("SUSPENDED").setString("F");
            noteHead.getNewRecord(0).getField("CANCELLED").setString("F");
            // One ResolveHelper saves both tables. foreignKeyValues supplies UNIT_ID and ASN_NUM
            // for the rows saved through it. The checker fields are omitted from the head save, so
            // a client cannot set them at creation.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "ASN";
            helper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("ASN_NUM", asnNum);
            helper.foreignKeyValues = foreignKeyValues;
            helper.omitFields = new String[] {"CHKR_ID", "CHK_TIME"};
            helper.save(noteHead);
            // Parts are saved into ASN_DTL with the same key values. helper.aggregate then returns
            // one value per Aggregate, in array order, for the "ASN" head: index 0 goes to
            // TTL_PART_QTY and index 1 to TTL_PART_VAL.
            if (noteParts.recordCount() > 0) {
                helper.table = "ASN_DTL";
                helper.save(noteParts);
                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0,
                        "PART_QTY", "TTL_PART_QTY"),
                        new ResolveHelper.Aggregate(0,
                        "PART_VAL", "TTL_PART_VAL")
                };
                Object[] aggVals = helper.aggregate(aggs, "ASN");
                if (noteHead.recordCount() == 1) {
                    noteHead.getNewRecord(0).getField("TTL_PART_QTY").setNumber(
                            (BigDecimal) aggVals[0]);
                    noteHead.getNewRecord(0).getField("TTL_PART_VAL").setNumber(
                            (BigDecimal) aggVals[1]);
                }
            }
            // The returned delta is built from the in-memory record sets after the totals were
            // written, so the caller sees the totals from helper.aggregate rather than the zeros
            // saved at first.
            DeltaRecordSet[] deltaSets = new DeltaRecordSet[] {new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(noteHead, deltaSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(noteParts, deltaSets[1]);
            delta.value = deltaSets;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Saves edits to a note still in 'PG' that is neither suspended nor cancelled. The head must
    // be one record in state 2. The user needs "ASSEMBLY_NOTE_MODIFY" on the new warehouse and,
    // when it differs, on the old one too. A non-null newKey that differs from key renumbers the
    // note and its parts first. Status and checker columns are never written here.
    @Override
    public boolean modify(Object key, Object value, VariantHolder<Object> newKey,
            VariantHolder<Object> delta, VariantHolder<String> error)
            throws RemoteException {
        try {
            DeltaRecordSet noteHead = ((DeltaRecordSet[]) value)[0],
                    noteParts = ((DeltaRecordSet[]) value)[1];

            // Validate
            if (noteHead.recordCount() != 1 ||
                    noteHead.getState(0) != 2) {
                throw new IllegalArgumentException();
            }
            BigDecimal warehId = noteHead.getNewRecord(0).getField(
                    "WAREH_ID").getNumber(),
                    oldWarehId = noteHead.getOldRecord(0).getField(
                    "WAREH_ID").getNumber();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_MODIFY",
                    warehId, error)) {
                throw new Exception(error.value);
            }
            // Moving a note between warehouses needs permission on both sides. With old 5 and new
            // 9, both warehouse 5 and warehouse 9 are checked.
            if (! warehId.equals(oldWarehId) &&
                    ! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_MODIFY",
                    oldWarehId, error)) {
                throw new Exception(error.value);
            }

            // Lock
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            // A null newKey means keep the key. Otherwise a differing unit or number moves the ASN
            // row and its ASN_DTL children to the new key. childTables is cleared afterwards so
            // the saves below run without child tables set.
            if (newKey.value == null) {
                newKey.value = key;
            } else {
                BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
                String asnNum = (String) ((Object[]) newKey.value)[1];
                if (((BigDecimal) ((Object[]) key)[0]).compareTo(unitId) != 0 ||
                        ! ((String) ((Object[]) key)[1]).equals(asnNum)) {
                    helper.table = "ASN";
                    helper.childTables = new String[] {"ASN_DTL"};
                    helper.changeKey(key, newKey.value);
                    helper.childTables = null;
                }
            }
            BigDecimal unitId = (BigDecimal) ((Object[]) newKey.value)[0];
            String asnNum = (String) ((Object[]) newKey.value)[1];
            // The owner check runs on the key after any renumbering and compares it with the
            // session OWNER_ID; a note of another unit is refused.
            if (! WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                    equals(unitId)) {
                throw new IllegalArgumentException();
            }
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            // Setting PROGRESS to itself changes no data, but the UPDATE matches the row only in
            // 'PG' and not suspended or cancelled, and as the "Lock" marker shows it serves to
            // lock that row for the rest of the transaction. Any count other than 1 stops the
            // edit.
            statement.prepare("UPDATE ASN SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            if (statement.executeUpdate() != 1) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Modify
            java.util.Date sysTime = WaiterFactory.getWaiter(SysInformationHome.class).
                    now();
            if (noteHead.getNewRecord(0).getField("DOC_DATE").isNull()) {
                noteHead.getNewRecord(0).getField("DOC_DATE").setDate(sysTime);
            }
            // Each edit re-stamps the operator as the current session user with the current server
            // time, replacing the creator recorded by add.
            noteHead.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            noteHead.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            noteHead.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            noteHead.getNewRecord(0).getField("OP_TIME").setTimestamp(sysTime);
            helper.table = "ASN";
            helper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("ASN_NUM", asnNum);
            helper.foreignKeyValues = foreignKeyValues;
            // Besides the checker fields, the four status columns are omitted, so an edit can't
            // change EFFECTIVE, PROGRESS, SUSPENDED or CANCELLED. Those change only through the
            // status methods.
            helper.omitFields = new String[] {"CHKR_ID", "CHK_TIME",
                    "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};
            helper.save(noteHead);
            // Totals are recomputed only when the parts delta has records. An edit that touches
            // only the head leaves TTL_PART_QTY and TTL_PART_VAL as stored.
            if (noteParts.recordCount() > 0) {
                helper.table = "ASN_DTL";
                helper.save(noteParts);
                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0,
                        "PART_QTY", "TTL_PART_QTY"),
                        new ResolveHelper.Aggregate(0,
                        "PART_VAL", "TTL_PART_VAL")
                };
                Object[] aggVals = helper.aggregate(aggs, "ASN");
                noteHead.getNewRecord(0).getField("TTL_PART_QTY").setNumber(
                        (BigDecimal) aggVals[0]);
                noteHead.getNewRecord(0).getField("TTL_PART_VAL").setNumber(
                        (BigDecimal) aggVals[1]);
            }
            DeltaRecordSet[] deltaSets = new DeltaRecordSet[] {new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(noteHead, deltaSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(noteParts, deltaSets[1]);
            delta.value = deltaSets;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Deletes a note of the session owner that is in 'PG' or 'CN' and neither suspended nor
    // cancelled. The no-op UPDATE checks that state before the warehouse is read for the
    // "ASSEMBLY_NOTE_DELETE" check. The head and its ASN_DTL rows are then removed by key, and the
    // deletion is audited with the owner code and number.
    @Override
    public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            if (! WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                    equals(unitId)) {
                throw new IllegalArgumentException();
            }
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            // Unlike confirm and the other status methods, which only test for zero rows, this
            // guard demands exactly one matched row.
            statement.prepare("UPDATE ASN SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            if (statement.executeUpdate() != 1) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_DELETE", warehId,
                    error)) {
                throw new Exception(error.value);
            }

            // Remove
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "ASN";
            helper.childTables = new String[] {"ASN_DTL"};
            // childTables makes removeByKey cover the ASN_DTL lines as well as the ASN head.
            helper.removeByKey(key);
            Object[] params = {WaiterFactory.getSession().getContext().
                        getTopic("OWNER_CODE"), asnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "ASSEMBLY_NOTE_DELETE", params);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Moves a note from 'PG' to 'CN' and then applies the document rules. Products with the global
    // edition are rejected. If the parameters ask, zero-quantity lines are deleted and an empty
    // note is refused. A message is then broadcast and the confirm wedge runs. All of this shares
    // one transaction, so a later failure calls TxUnit.setRollback after the status UPDATE has
    // already run. A non-null value is reloaded through get, whose result becomes the return
    // value.
    @Override
    public boolean confirm(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            // Unlike modify and remove, confirm has no check that the key's unit is the session
            // owner.
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CN");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_CONFIRM",
                    warehId, error)) {
                throw new Exception(error.value);
            }
            SysParameterHome sysParameterHome =
                    WaiterFactory.getWaiter(SysParameterHome.class);
            String globalEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
            // An empty PRODUCT_GLOBAL_EDITION turns this check off. Otherwise any part whose
            // product EDITION equals that value blocks confirmation; for example, one such line
            // among ten gives CNT 1 and the note is refused.
            if (globalEdition.length() > 0) {
                statement.prepare("SELECT COUNT(*) AS CNT FROM ASN_DTL A " +
                        "INNER JOIN PRODUCT B ON (A.PART_ID = B.PROD_ID) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.ASN_NUM = :ASN_NUM " +
                        "AND B.EDITION = :EDITION");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("ASN_NUM", asnNum);
                statement.setString("EDITION", globalEdition);
                rs = statement.executeQuery();
                if (rs.next() && rs.getInt("CNT") > 0) {
                    throw new Exception(java.text.MessageFormat.format(
                            DataModel.getDefault().getSentence(
                            "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            DataModel.getDefault().getCaption("ASN"), asnNum));
                }
            }
            // Both switches come from parameters read as pattern tables and looked up for the
            // "ASN" document type. The value found is turned into a boolean by BoolStr.
            boolean clearZero = BoolStr.getBoolean(
                    new PatternedCodeTable(
                    sysParameterHome.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).
                    get(new String[] {"ASN"}, null));
            boolean checkEmpty = BoolStr.getBoolean(
                    new PatternedCodeTable(
                    sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).
                    get(new String[] {"ASN"}, null));

            // Clear Zeros
            if (clearZero) {
                // Lines whose PART_QTY is exactly 0 are deleted. The head totals are not
                // recomputed here.
                statement.prepare("DELETE FROM ASN_DTL " +
                        "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                        "AND PART_QTY = 0");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("ASN_NUM", asnNum);
                statement.executeUpdate();
            }

            // Empty Check
            if (checkEmpty) {
                statement.prepare("SELECT COUNT(*) AS CNT FROM ASN_DTL " +
                        "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("ASN_NUM", asnNum);
                rs = statement.executeQuery();
                if (! rs.next() || rs.getInt("CNT") == 0) {
                    error.value = java.text.MessageFormat.format(
                            DataModel.getDefault().getSentence(
                            "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("ASN"), asnNum);
                    throw new Exception(error.value);
                }
                rs.close();
            }

            // Trigger
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                        "ASSEMBLY_NOTE_CONFIRMED", unitId, warehId, new Object[] {
                        asnNum}, "UNIT_ID=" + unitId + ";ASN_NUM=" + asnNum);
            WedgeManager.run(AssemblyNoteWaiter.class.getName() + ".confirm",
                    key);

            // The reload goes through WaiterFactory rather than this instance, so it runs whatever
            // AssemblyNoteHome implementation the factory supplies.
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Undoes confirm by moving 'CN' back to 'PG', so the note can be edited again. It then needs
    // "ASSEMBLY_NOTE_REDO" on the note's warehouse. Unlike confirm, it does not restore lines
    // deleted by zero clearing, and it broadcasts and audits nothing.
    @Override
    public boolean redo(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "PG");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_REDO", warehId,
                    error)) {
                throw new Exception(error.value);
            }
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Moves 'CN' to 'CK' and records the session user as CHKR_ID and the server time as CHK_TIME
    // in the same UPDATE. The warehouse permission "ASSEMBLY_NOTE_CHECK" is tested afterwards. A
    // broadcast and an audit entry follow, and value, when given, is refilled through get.
    @Override
    public boolean check(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            java.util.Date sysTime = WaiterFactory.getWaiter(SysInformationHome.class).
                    now();
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET PROGRESS = :NEW_PROGRESS, " +
                    "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CK");
            statement.setBigDecimal("CHKR_ID", (BigDecimal)
                    WaiterFactory.getSession().getContext().
                    getTopic("USER_ID"));
            statement.setTimestamp("CHK_TIME", new java.sql.Timestamp(
                    sysTime.getTime()));
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_CHECK", warehId,
                    error)) {
                throw new Exception(error.value);
            }
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                        "ASSEMBLY_NOTE_CHECKED", unitId, warehId, new Object[] {
                    asnNum}, "UNIT_ID=" + unitId + ";ASN_NUM=" + asnNum);
            Object[] params = {WaiterFactory.getSession().getContext().
                        getTopic("OWNER_CODE"), asnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "ASSEMBLY_NOTE_CHECK", params);
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Reverses check: moves 'CK' back to 'CN' and sets CHKR_ID and CHK_TIME to NULL, so a later
    // check records a fresh checker.
    @Override
    public boolean uncheck(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET PROGRESS = :NEW_PROGRESS, " +
                    "CHKR_ID = NULL, CHK_TIME = NULL " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROGRESS", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CN");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_UNCHECK",
                    warehId, error)) {
                throw new Exception(error.value);
            }
            Object[] params = {WaiterFactory.getSession().getContext().
                        getTopic("OWNER_CODE"), asnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "ASSEMBLY_NOTE_UNCHECK", params);
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Sets SUSPENDED to 'T' at any progress, as long as the note is not suspended or cancelled.
    // The other status methods require SUSPENDED = 'F', so they refuse a suspended note until
    // resume. Unlike the other status methods, the refusal uses the
    // "MSG_DOC_ASN_CAN_NOT_BE_SUSPENDED" sentence key.
    @Override
    public boolean suspend(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET SUSPENDED = :NEW_SUSPENDED " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_SUSPENDED", "T");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_ASN_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_SUSPEND",
                    warehId, error)) {
                throw new Exception(error.value);
            }
            Object[] params = {WaiterFactory.getSession().getContext().
                        getTopic("OWNER_CODE"), asnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "ASSEMBLY_NOTE_SUSPEND", params);
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Clears SUSPENDED from 'T' to 'F' on a note that is not cancelled. PROGRESS is left as it
    // was, so the note continues from the same step.
    @Override
    public boolean resume(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET SUSPENDED = :NEW_SUSPENDED " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("SUSPENDED", "T");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_SUSPENDED", "F");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_RESUME", warehId,
                    error)) {
                throw new Exception(error.value);
            }
            Object[] params = {WaiterFactory.getSession().getContext().
                        getTopic("OWNER_CODE"), asnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "ASSEMBLY_NOTE_RESUME", params);
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Sets CANCELLED to 'T' for a note in 'PG', 'CN' or 'CK' that is not suspended. An executed
    // note ('EX') cannot be abolished. No method here sets CANCELLED back to 'F'.
    @Override
    public boolean abolish(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET CANCELLED = :NEW_CANCELLED " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("PROG_3", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_CANCELLED", "T");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }

            // Validate
            statement.prepare("SELECT WAREH_ID FROM ASN " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            statement.close();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_ABOLISH", warehId,
                    error)) {
                throw new Exception(error.value);
            }
            Object[] params = {WaiterFactory.getSession().getContext().
                        getTopic("OWNER_CODE"), asnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "ASSEMBLY_NOTE_ABOLISH", params);
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    // Executes a checked note. The UPDATE moves 'CK' to 'EX', marks the note effective and stamps
    // the executor. The note is then reloaded and the warehouse permission checked. Both warehouse
    // modes must exist for code "ASMB". A goods delivery note for the parts is added, confirmed
    // and delivered, and a goods receipt note for the assembled product is added, confirmed and
    // received. Any failure in these calls throws, and the catch calls TxUnit.setRollback.
    @Override
    public boolean execute(Object key, VariantHolder<Object> value, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String asnNum = (String) ((Object[]) key)[1];
            java.util.Date sysTime = WaiterFactory.getWaiter(SysInformationHome.class).
                    now();
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            statement.prepare("UPDATE ASN SET PROGRESS = :NEW_PROGRESS, " +
                    "EFFECTIVE = :EFFECTIVE, EXTR_ID =:EXTR_ID, EXEC_TIME = :EXEC_TIME " +
                    "WHERE UNIT_ID = :UNIT_ID AND ASN_NUM = :ASN_NUM " +
                    "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("ASN_NUM", asnNum);
            statement.setString("PROGRESS", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "EX");
            statement.setString("EFFECTIVE", "T");
            statement.setBigDecimal("EXTR_ID", (BigDecimal)
                    WaiterFactory.getSession().getContext().
                    getTopic("USER_ID"));
            statement.setTimestamp("EXEC_TIME", new java.sql.Timestamp(
                    sysTime.getTime()));
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_EXECUTED"),
                        DataModel.getDefault().getCaption("ASN"), asnNum));
            }
            // Plain RecordSets are passed to get, which fills them with the head and the parts
            // just updated to 'EX'.
            VariantHolder noteValue = new VariantHolder();
            noteValue.value = new RecordSet[] {new RecordSet(),
                    new RecordSet()};
            if (! WaiterFactory.getWaiter(
                    AssemblyNoteHome.class).get(key, noteValue,
                    error)) {
                throw new Exception(error.value);
            }
            RecordSet noteHead = ((RecordSet[]) noteValue.value)[0],
                    noteParts = ((RecordSet[]) noteValue.value)[1];
            // get returned true, so record 0 exists, and its warehouse drives the permission check
            // and both mode lookups.
            BigDecimal warehId = noteHead.getRecord(0).getField("WAREH_ID").
                    getNumber();
            SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
            if (! sysUserPaHome.validate(null, "ASSEMBLY_NOTE_EXECUTE",
                    warehId, error)) {
                throw new Exception(error.value);
            }

            // Fetch Delivery Mode
            DeliveryModeHome deliveryModeHome =
                    WaiterFactory.getWaiter(
                    DeliveryModeHome.class);
            // The holder is reused: the mode list result replaces the note sets, which stay
            // reachable through the local variables noteHead and noteParts.
            noteValue.value = new RecordSet();
            if (! deliveryModeHome.list(warehId, null, noteValue, error)) {
                throw new Exception(error.value);
            }
            RecordSet deliveryModes = (RecordSet) noteValue.value;
            int deliveryModeIndex = -1;
            // The warehouse must list delivery mode "ASMB". If locate returns a negative index,
            // the message names the WAREH_DMODE caption and the code's description from
            // SysCodeHome.
            if ((deliveryModeIndex = deliveryModes.locate(0, "DELIV_MODE",
                    "ASMB", 0)) < 0) {
                SysCodeHome sysCodeHome =
                        WaiterFactory.getWaiter(SysCodeHome.class);
                throw new Exception(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("WAREH_DMODE"),
                        sysCodeHome.getCodeDescription("DELIV_MODE", "ASMB")));
            }

            // Fetch Receiving Mode
            ReceivingModeHome receivingModeHome =
                    WaiterFactory.getWaiter(
                    ReceivingModeHome.class);
            noteValue.value = new RecordSet();
            if (! receivingModeHome.list(warehId, null, noteValue, error)) {
                throw new Exception(error.value);
            }
            RecordSet receivingModes = (RecordSet) noteValue.value;
            int receivingModeIndex = -1;
            // The same rule applies to receiving modes: "ASMB" must be among the warehouse's
            // RCV_MODE entries, or execution stops with the WAREH_RMODE caption.
            if ((receivingModeIndex = receivingModes.locate(0,
                    "RCV_MODE", "ASMB", 0)) < 0) {
                SysCodeHome sysCodeHome =
                        WaiterFactory.getWaiter(SysCodeHome.class);
                throw new Exception(java.text.MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("WAREH_RMODE"),
                        sysCodeHome.getCodeDescription("RCV_MODE", "ASMB")));
            }

            // To Goods Delivery Note
            noteValue.value = new RecordSet[] {new RecordSet(),
                    new RecordSet(), new RecordSet(), new RecordSet()};
            GoodsDeliveryNoteHome goodsDeliveryNoteHome =
                    WaiterFactory.getWaiter(
                    GoodsDeliveryNoteHome.class);
            if (! goodsDeliveryNoteHome.getStructure(noteValue, error)) {
                throw new Exception(error.value);
            }
            RecordSet deliveryHead = ((RecordSet[]) noteValue.value)[0],
                    deliveryParts = ((RecordSet[]) noteValue.value)[1],
                    deliveryExtra1 = ((RecordSet[]) noteValue.value)[2],
                    deliveryExtra2 = ((RecordSet[]) noteValue.value)[3];
            // Keys are the target field names and values the source columns in the ASN head.
            // SRC_DOC_UNIT_ID and SRC_DOC_NUM take UNIT_ID and ASN_NUM, and LOC_ADOPTED and LOC_ID
            // copy across. The entries mapped to null name target fields with no source column.
            HashMap fields = new HashMap();
            fields.put("FSCL_UNIT_ID", null);
            fields.put("SRC_DOC_UNIT_ID", "UNIT_ID");
            fields.put("SRC_DOC_NUM", "ASN_NUM");
            fields.put("RCV_UNIT_ID", null);
            fields.put("RCV_WAREH_ID", null);
            fields.put("RCV_FSCL_UNIT_ID", null);
            fields.put("LOC_ADOPTED", "LOC_ADOPTED");
            fields.put("LOC_ID", "LOC_ID");
            fields.put("DOC_DATE", null);
            fields.put("FSCL_DATE", null);
            fields.put("PROGRESS", null);
            fields.put("EFFECTIVE", null);
            fields.put("SUSPENDED", null);
            fields.put("CANCELLED", null);
            Record headRecord1 = deliveryHead.append();
            headRecord1.copyFrom(noteHead.getRecord(0), fields);
            // The new delivery note belongs to the session owner and to the note's warehouse. All
            // the requirement flags are set to 'F', and both mode fields are set to "ASMB".
            // SRC_DOC_TYPE "ASN" ties the delivery note back to this note type.
            headRecord1.getField("UNIT_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));
            headRecord1.getField("WAREH_ID").setNumber(warehId);
            headRecord1.getField("BXI_ENABLED").setString("F");
            headRecord1.getField("BOX_REQD").setString("F");
            headRecord1.getField("BOX_SCHD").setString("F");
            headRecord1.getField("PICK_REQD").setString("F");
            headRecord1.getField("RCK_REQD").setString("F");
            headRecord1.getField("FSCL_DATE_APTD").setString("F");
            headRecord1.getField("VEH_REQD").setString("F");
            headRecord1.getField("CNSN_REQD").setString("F");
            headRecord1.getField("DELIV_MODE").setString("ASMB");
            headRecord1.getField("FSCL_DELIV_MODE").setString("ASMB");
            headRecord1.getField("SRC_DOC_TYPE").setString("ASN");
            headRecord1.post();
            fields.clear();
            // Each assembly part becomes one delivery line. Price feeds both UNIT_PRICE and
            // FNL_PRICE, and quantity feeds both QTY and EXPD_QTY. DISC_RATE is one and tax is
            // zero, so a part of 4 at 2.5 with value 10 gives QTY 4, EXPD_QTY 4, FNL_PRICE 2.5,
            // VAL 10 and TAX 0.
            fields.put("PROD_ID", "PART_ID");
            fields.put("UNIT_PRICE", "PART_UNIT_PRICE");
            fields.put("FNL_PRICE", "PART_UNIT_PRICE");
            fields.put("QTY", "PART_QTY");
            fields.put("EXPD_QTY", "PART_QTY");
            fields.put("VAL", "PART_VAL");
            for (int j = 0; j < noteParts.recordCount(); ++ j) {
                Record partsRecord1 = deliveryParts.append();
                partsRecord1.copyFrom(noteParts.getRecord(j), fields);
                partsRecord1.getField("DISC_RATE").setNumber(
                        java.math.BigDecimal.ONE);
                partsRecord1.getField("TAX_RATE").setNumber(
                        java.math.BigDecimal.ZERO);
                partsRecord1.getField("TAX").setNumber(
                        java.math.BigDecimal.ZERO);
                partsRecord1.post();
            }
            DeltaRecordSet[] drs1 = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(deliveryHead, drs1[0]);
            RecordSetHelper.saveToDeltaRecordSet(deliveryParts, drs1[1]);
            RecordSetHelper.saveToDeltaRecordSet(deliveryExtra1, drs1[2]);
            RecordSetHelper.saveToDeltaRecordSet(deliveryExtra2, drs1[3]);

            // Add Goods Delivery Note
            VariantHolder newKeyValue = new VariantHolder();
            VariantHolder deltaValue = new VariantHolder();
            // The add call passes a null key. The returned newKeyValue holds the delivery note's
            // key; asnNum1 is that note's own number, not this note's ASN_NUM.
            if (! goodsDeliveryNoteHome.add(null, drs1, newKeyValue,
                    deltaValue, error)) {
                throw new Exception(error.value);
            }
            BigDecimal unitId1 = (BigDecimal) ((Object[]) newKeyValue.value)[0];
            String asnNum1 = (String) ((Object[]) newKeyValue.value)[1];
            Object[] k1 = {unitId1, asnNum1};
            // Confirm and deliver are called with a null value, so no reload happens; a false
            // return from either aborts execution.
            if (! goodsDeliveryNoteHome.confirm(k1, null, error)) {
                throw new Exception(error.value);
            }
            if (! goodsDeliveryNoteHome.deliver(k1, null, error)) {
                throw new Exception(error.value);
            }

            // To Goods Receipt Note
            noteValue.value = new RecordSet[] {new RecordSet(),
                    new RecordSet(), new RecordSet(), new RecordSet()};
            GoodsReceiptNoteHome goodsReceiptNoteHome =
                    WaiterFactory.getWaiter(
                    GoodsReceiptNoteHome.class);
            if (! goodsReceiptNoteHome.getStructure(noteValue, error)) {
                throw new Exception(error.value);
            }
            RecordSet receiptHead = ((RecordSet[]) noteValue.value)[0],
                    receiptParts = ((RecordSet[]) noteValue.value)[1],
                    receiptExtra1 = ((RecordSet[]) noteValue.value)[2],
                    receiptExtra2 = ((RecordSet[]) noteValue.value)[3];
            // The receipt head uses the same source mapping as the delivery head. Its requirement
            // flags differ, such as PA_REQD and ACPT_REQD instead of the picking and vehicle
            // flags.
            fields.clear();
            fields.put("FSCL_UNIT_ID", null);
            fields.put("SRC_DOC_UNIT_ID", "UNIT_ID");
            fields.put("SRC_DOC_NUM", "ASN_NUM");
            fields.put("RCV_UNIT_ID", null);
            fields.put("RCV_WAREH_ID", null);
            fields.put("RCV_FSCL_UNIT_ID", null);
            fields.put("LOC_ADOPTED", "LOC_ADOPTED");
            fields.put("LOC_ID", "LOC_ID");
            fields.put("DOC_DATE", null);
            fields.put("FSCL_DATE", null);
            fields.put("PROGRESS", null);
            fields.put("EFFECTIVE", null);
            fields.put("SUSPENDED", null);
            fields.put("CANCELLED", null);
            Record headRecord2 = receiptHead.append();
            headRecord2.copyFrom(noteHead.getRecord(0), fields);
            headRecord2.getField("UNIT_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID"));
            headRecord2.getField("WAREH_ID").setNumber(warehId);
            headRecord2.getField("BXI_ENABLED").setString("F");
            headRecord2.getField("BOX_REQD").setString("F");
            headRecord2.getField("BOX_SCHD").setString("F");
            headRecord2.getField("PA_REQD").setString("F");
            headRecord2.getField("ACPT_REQD").setString("F");
            headRecord2.getField("FSCL_DATE_APTD").setString("F");
            headRecord2.getField("RCV_MODE").setString("ASMB");
            headRecord2.getField("FSCL_RCV_MODE").setString("ASMB");
            headRecord2.getField("SRC_DOC_TYPE").setString("ASN");
            headRecord2.post();
            fields.clear();
            // The receipt gets exactly one line, copied from the ASN head: ASPD_ID,
            // ASPD_UNIT_PRICE, ASPD_QTY and ASPD_VAL become product, prices, quantities and value.
            // This line is the assembled product; the delivery lines above are its parts.
            fields.put("PROD_ID", "ASPD_ID");
            fields.put("UNIT_PRICE", "ASPD_UNIT_PRICE");
            fields.put("FNL_PRICE", "ASPD_UNIT_PRICE");
            fields.put("QTY", "ASPD_QTY");
            fields.put("EXPD_QTY", "ASPD_QTY");
            fields.put("VAL", "ASPD_VAL");
            Record partsRecord2 = receiptParts.append();
            partsRecord2.copyFrom(noteHead.getRecord(0), fields);
            partsRecord2.getField("DISC_RATE").setNumber(
                    java.math.BigDecimal.ONE);
            partsRecord2.getField("TAX_RATE").setNumber(
                    java.math.BigDecimal.ZERO);
            partsRecord2.getField("TAX").setNumber(
                    java.math.BigDecimal.ZERO);
            partsRecord2.post();
            DeltaRecordSet[] drs2 = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(receiptHead, drs2[0]);
            RecordSetHelper.saveToDeltaRecordSet(receiptParts, drs2[1]);
            RecordSetHelper.saveToDeltaRecordSet(receiptExtra1, drs2[2]);
            RecordSetHelper.saveToDeltaRecordSet(receiptExtra2, drs2[3]);

            // Add Goods Receipt Note
            VariantHolder newKeyValue2 = new VariantHolder();
            VariantHolder deltaValue2 = new VariantHolder();
            // As with the delivery note, the receipt is added with a null key and then confirmed
            // and received under the key returned in newKeyValue2.
            if (! goodsReceiptNoteHome.add(null, drs2, newKeyValue2,
                    deltaValue2, error)) {
                throw new Exception(error.value);
            }
            BigDecimal unitId2 = (BigDecimal) ((Object[]) newKeyValue2.value)[0];
            String asnNum2 = (String) ((Object[]) newKeyValue2.value)[1];
            Object[] k2 = {unitId2, asnNum2};
            if (! goodsReceiptNoteHome.confirm(k2, null, error)) {
                throw new Exception(error.value);
            }
            if (! goodsReceiptNoteHome.receive(k2, null, error)) {
                throw new Exception(error.value);
            }
            // Wedges under ".execute" run only after both generated notes have been received. The
            // broadcast and audit come after that.
            WedgeManager.run(AssemblyNoteWaiter.class.getName() + ".execute",
                    key);

            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                        "ASSEMBLY_NOTE_EXECUTED", unitId, warehId, new Object[] {
                        asnNum}, "UNIT_ID=" + unitId + ";ASN_NUM=" + asnNum);
            Object[] params = {WaiterFactory.getSession().getContext().
                        getTopic("OWNER_CODE"), asnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "ASSEMBLY_NOTE_EXECUTE", params);
            return (value == null ? true : WaiterFactory.getWaiter(AssemblyNoteHome.class).get(key,
                    value, error));
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean enquireTodo(Object param, String todoType, BigDecimal[] warehIds,
            VariantHolder<Integer> count, VariantHolder<String> filter, VariantHolder<String> error) {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) param)[1];
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());

            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));
            if (todoType.endsWith("TO_CONFIRM")) {
                ConditionLeafNode temp = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                temp.setString("PG");
                tree.addChildLast(tree.getRoot(), temp);
            } else if (todoType.endsWith("TO_CHECK")) {
                ConditionLeafNode temp = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                temp.setString("CN");
                tree.addChildLast(tree.getRoot(), temp);
            } else if (todoType.endsWith("TO_EXECUTE")) {
                ConditionLeafNode temp = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                temp.setString("CK");
                tree.addChildLast(tree.getRoot(), temp);
            } else {
                ConditionLeafNode temp = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "ISN");
                tree.addChildLast(tree.getRoot(), temp);
            }
            ConditionLeafNode canc = new ConditionLeafNode("CANCELLED",
                    RecordFieldFormat.STRING, "=");
            canc.setString("F");
            tree.addChildLast(tree.getRoot(), canc);
            ConditionLeafNode susp = new ConditionLeafNode("SUSPENDED",
                    RecordFieldFormat.STRING, "=");
            susp.setString("F");
            tree.addChildLast(tree.getRoot(), susp);
            // A null or empty warehIds adds no warehouse limit. Otherwise the ids become an OR
            // group of WAREH_ID equality leaves, e.g. ids 3 and 7 give (WAREH_ID = 3 OR WAREH_ID =
            // 7) inside the AND root.
            if (warehIds != null && warehIds.length > 0) {
                ConditionJointNode jnode = new ConditionJointNode("OR");
                tree.addChildLast(tree.getRoot(), jnode);
                for (int i = 0; i < warehIds.length; ++ i) {
                    ConditionLeafNode node = new ConditionLeafNode(
                            "WAREH_ID",
                            RecordFieldFormat.NUMBER, "=");
                    node.setNumber(warehIds[i]);
                    tree.addChildLast(jnode, node);
                }
            }
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter
                (SysParameterHome.class);
            Integer traceDays = new Integer(3);
            try{
                traceDays = new Integer(new PatternedCodeTable(sysParameterHome.getValue(
                    "TODO_TRACE_DAYS")).get(new String[]{"ASN"}, null));
            } catch (Exception e) {}
            java.util.Date date = WaiterFactory.getWaiter
                (SysInformationHome.class).now();
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(date);
            // The cutoff is the server time minus traceDays calendar days. With 3, only notes
            // whose DOC_DATE is later than the current moment three days back are counted.
            calendar.add(java.util.Calendar.DATE, - traceDays.intValue());
            date = calendar.getTime();
            ConditionLeafNode temp = new ConditionLeafNode("DOC_DATE",
                RecordFieldFormat.DATE, ">");
            temp.setDate(date);
            tree.addChildLast(tree.getRoot(), temp);

            HashMap props = new HashMap();
            props.put("filter", tree);
            // The tree is passed as the "filter" property, with no field map, so its leaf names
            // must be plain ASN column names. The fixed condition limits rows to the given owner.
            ProvideHelper.composeSql(statement,
                "SELECT COUNT(*) AS CNT FROM ASN",
                "UNIT_ID = :UNIT_ID", "", "", "", props, null);
            statement.setBigDecimal("UNIT_ID", ownerId);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                count.value = rs.getInt("CNT");
            } else
                count.value = 0;
            statement.close();
            // The marshalled tree is returned, so the caller can list the same notes that were
            // counted.
            filter.value = new String(tree.marshal());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
