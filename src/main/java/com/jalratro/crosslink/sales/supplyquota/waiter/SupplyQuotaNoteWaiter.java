/*
 * Provides the server-side service for supply quota notes: a master SQN row keyed by unit ID and
 * note number, plus SQN_DTL lines that reference product classes. Reads go through the shared
 * masterQuery and detailQuery strings. add and modify write client record sets with ResolveHelper.
 * Each lifecycle method moves the note with a guarded UPDATE that names the state it expects, so
 * the row count decides whether the move is allowed. The moves are PROGRESS 'PG' to 'CN' to 'CK'
 * to 'EX', plus the SUSPENDED and CANCELLED flags, and execute then adds the detail quantities to
 * the user group's supply quota.
 */
package com.jalratro.crosslink.sales.supplyquota.waiter;

import com.jalratro.crosslink.sales.supplyquota.homeintf.SupplyQuotaHome;
import com.jalratro.crosslink.sales.supplyquota.homeintf.SupplyQuotaNoteHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Every document key used here is an Object[] whose element 0 is the BigDecimal unit ID and
 * element 1 is the String note number. All work runs on TxUnit.getConnection(), and the writing
 * methods call TxUnit.setRollback() whenever they fail.
 */
public class SupplyQuotaNoteWaiter implements SupplyQuotaNoteHome {
    /**
     * Master select over SQN with its unit, three person roles and user group. The person joins
     * are LEFT OUTER, so a note whose checker or executor ID is still null still returns a row
     * with null names. The SYS_PRSNL_OWNER joins also match OWNER_ID to the note's unit, so each
     * *_NUM is the person's number within that unit. The trailing space lets callers append a
     * WHERE clause directly.
     */
    private static final String masterQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SQN_NUM, A.DOC_DATE, A.UG_ID, J.UG_NUM, J.UG_NAME, A.TTL_QTY, "
            + " A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, H.PRSNL_NUM AS EXTR_NUM, I.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM "
            + "((((((((SQN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID "
            + "AND A.UNIT_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON "
            + "(A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.EXTR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL I "
            + "ON (A.EXTR_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_UG J ON (A.UG_ID = J.UG_ID)) ";

    /**
     * Detail select that joins each SQN_DTL line to PROD_CLS with an INNER JOIN, so a line whose
     * PROD_CLS_ID has no PROD_CLS row is not returned. Unlike masterQuery, it ends without a
     * trailing space.
     */
    private static final String detailQuery = "SELECT D.PROD_CLS_ID, D.PROD_CLS_CODE, "
            + " D.PROD_NAME, "
            + " B.LINE_NUM, "
            + " B.QTY, B.REMARKS "
            + " FROM ((SQN A INNER JOIN SQN_DTL B ON (A.SQN_NUM = B.SQN_NUM AND "
            + "A.UNIT_ID = B.UNIT_ID)) INNER JOIN PROD_CLS D ON (B.PROD_CLS_ID = "
            + "D.PROD_CLS_ID))";

    public SupplyQuotaNoteWaiter() {
    }

    /**
     * Fills empty record sets with the column layout of the master and detail queries, without
     * loading any rows. Returns false and puts the formatted error in vhErrorMessage instead of
     * throwing.
     */
    public boolean getStructure(VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            // When the caller passes no array, two fresh TransientRecordSets are created. When the
            // caller passes an array with a null slot, that query is skipped.
            if (vhRecordSets.value == null) {
                vhRecordSets.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet() };
            }

            RecordSet master = ((RecordSet[]) vhRecordSets.value)[0];
            RecordSet detail = ((RecordSet[]) vhRecordSets.value)[1];
            // Obtain database connection.
            NamedStatement namedStmt = new NamedStatement(TxUnit.getConnection());

            // Load structure of master table
            if (master != null) {
                // The always-false condition makes the database return an empty result, so only
                // its column metadata reaches the record set.
                namedStmt.prepare(new StringBuilder(masterQuery).append(" WHERE 1 = 2").toString());
                RecordSetHelper.loadFromResultSet(namedStmt.executeQuery(), master);
            }

            // Load structure of detail table
            if (detail != null) {
                namedStmt.prepare(new StringBuilder(detailQuery).append(" WHERE 1 = 2").toString());
                RecordSetHelper.loadFromResultSet(namedStmt.executeQuery(), detail);
            }

            return true;
        } catch (Exception e) {
            // Any failure, including a ClassCastException from a value that is not a RecordSet[],
            // becomes a false return carrying the message.
            ExceptionFormat.format(e, vhErrorMessage);
            return false;
        }
    }

    /**
     * Loads one note by key into vhRecordSets[0] (master) and vhRecordSets[1] (detail). If
     * vhRecordSets is null it only tests whether the note exists. It returns false with a "does
     * not exist" message when no master row matches, and every lifecycle method below calls it to
     * reload the note.
     */
    public boolean get(Object oKey, VariantHolder<Object> vhRecordSets, VariantHolder<String> vhErrorMessage)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            // A null vhRecordSets makes both master and detail null, so the method becomes a pure
            // existence check and skips the detail query.
            if (vhRecordSets != null) {
                if (vhRecordSets.value == null) {
                    vhRecordSets.value = new RecordSet[] {
                            new TransientRecordSet(), new TransientRecordSet() };
                }
            }

            RecordSet master = vhRecordSets != null ? ((RecordSet[]) vhRecordSets.value)[0]
                    : null;
            RecordSet detail = vhRecordSets != null ? ((RecordSet[]) vhRecordSets.value)[1]
                    : null;
            NamedStatement namedStmt = new NamedStatement(TxUnit.getConnection());
            boolean ret;

            // The WHERE text is appended with no leading space and depends on masterQuery's
            // trailing space. UNIT_ID and SQN_NUM are bound by name below.
            namedStmt.prepare(new StringBuilder(masterQuery).append("WHERE A.UNIT_ID = :UNIT_ID AND A.SQN_NUM = :SQN_NUM").
                    toString());
            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);

            ResultSet resultSet = namedStmt.executeQuery();

            // With a target record set, existence means at least one loaded row. Without one, the
            // first resultSet.next() decides.
            if (master != null) {
                RecordSetHelper.loadFromResultSet(resultSet, master);

                ret = (master.recordCount() > 0);
            } else {
                ret = (resultSet.next());
            }

            if (detail != null) {
                // The detail select is first passed through DocProductClassSQLExtender with the
                // formula registered for "SQN" and the product-class alias "D". The same key
                // parameters are then bound again on the re-prepared statement.
                namedStmt.prepare(new StringBuilder(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.
                        getFormula(
                        "SQN"),
                        detailQuery,
                        "D")).append("WHERE A.UNIT_ID = :UNIT_ID AND A.SQN_NUM = :SQN_NUM")
                        .toString());

                namedStmt.setBigDecimal("UNIT_ID", unitId);
                namedStmt.setString("SQN_NUM", sqnNum);

                RecordSetHelper
                        .loadFromResultSet(
                                namedStmt.executeQuery(),
                                detail);
            }

            // The detail query still runs for a missing note, so the detail set comes back empty
            // before the message is built from the SQN caption and the number.
            if (!ret) {
                vhErrorMessage.value = MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_DOES_NOT_EXIST"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum);
            }

            return ret;
        } catch (Exception e) {
            // Unlike the other methods, get reports failures by throwing RemoteException rather
            // than returning false.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists the master rows of the session's owning unit into vhRecordSet. It applies the caller's
     * query options in oKey through ProvideHelper, requires the view permission, and is limited by
     * the user's starting date when one is set.
     */
    public boolean list(Object oKey, VariantHolder<Object> vhRecordSet, VariantHolder<String> vhErrorMessage)
            throws RemoteException {
        try {
            // The supply quota feature check comes before anything else, so a disabled feature
            // fails before any permission or database work.
            AttributeJudger.
                    checkEnabled("SALES.SUPPLY-QUOTA");

            // Cast to RecordSet
            RecordSet recordSet = (RecordSet) vhRecordSet.value;

            // Prepare alias map
            java.util.Map<String, String> aliasMap = new HashMap();

            // Initialize alias map
            aliasMap.put("UNIT_ID", "A.UNIT_ID");
            // The map translates the column labels of masterQuery into the aliased SQL
            // expressions. ProvideHelper can then turn caller conditions on, for example, OPR_NAME
            // into E.FULL_NAME. A label missing here cannot be used in a caller's condition.
            aliasMap.put("UNIT_CODE", "B.UNIT_CODE");
            aliasMap.put("UNIT_NAME", "B.UNIT_NAME");
            aliasMap.put("SQN_NUM", "A.SQN_NUM");
            aliasMap.put("DOC_DATE", "A.DOC_DATE");
            aliasMap.put("UG_ID", "A.UG_ID");
            aliasMap.put("UG_NUM", "J.UG_NUM");
            aliasMap.put("UG_NAME", "J.UG_NAME");
            aliasMap.put("TTL_QTY", "A.TTL_QTY");
            aliasMap.put("OPR_ID", "A.OPR_ID");
            aliasMap.put("OPR_NUM",
                    "D.PRSNL_NUM");
            aliasMap.put("OPR_NAME",
                    "E.FULL_NAME");
            aliasMap.put("OP_TIME", "A.OP_TIME");
            aliasMap.put("CHKR_ID",
                    "A.CHKR_ID");
            aliasMap.put("CHKR_NUM",
                    "F.PRSNL_NUM");
            aliasMap.put("CHKR_NAME",
                    "G.FULL_NAME");
            aliasMap.put("CHK_TIME",
                    "A.CHK_TIME");
            aliasMap.put("EXTR_ID", "A.EXTR_ID");
            aliasMap.put("EXTR_NUM",
                    "H.PRSNL_NUM");
            aliasMap.put("EXTR_NAME",
                    "I.FULL_NAME");
            aliasMap.put("EXEC_TIME",
                    "A.EXEC_TIME");
            aliasMap.put("EFFECTIVE",
                    "A.EFFECTIVE");
            aliasMap.put("PROGRESS",
                    "A.PROGRESS");
            aliasMap.put("SUSPENDED",
                    "A.SUSPENDED");
            aliasMap.put("CANCELLED",
                    "A.CANCELLED");
            aliasMap.put("REMARKS", "A.REMARKS");

            // Prepare filter
            StringBuffer filter = new StringBuffer(
                    "A.UNIT_ID = :UNIT_ID");

            // The unit bound to :UNIT_ID comes from the session's OWNER_ID topic, not from oKey,
            // so a caller can only list its own unit's notes.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().
                    getTopic("OWNER_ID");
            // The permission is checked against Global.UNKNOWN_ID. A refusal leaves the reason in
            // vhErrorMessage, and the throw carries that reason into the catch.
            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);
            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_VIEW",
                    Global.UNKNOWN_ID, vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Retrieve starting date
            VariantHolder<Object> startingDate = new VariantHolder();

            // A null starting date means no date limit. Otherwise only notes dated on or after
            // that day are listed.
            if (!userPaHome.getStartingDate(null, (VariantHolder) startingDate,
                    vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Append starting date to filter
            if (startingDate.value != null) {
                // The filter already holds the unit clause at this point, so the date clause is
                // always joined with AND.
                if (filter.length() > 0) {
                    filter.append(" AND ");
                }

                // The date is written as eight digits in yyyyMMdd form inside the $STRTODATE$
                // token. For example, a starting date on the fifth day of a month gives a literal
                // ending in "05".
                filter
                        .append("(A.DOC_DATE >= $STRTODATE$('").append
                        (new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.
                                value)).append("'))");
            }

            // Compose SQL
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // Combines masterQuery, the unit and date filter, the caller's oKey and the alias map
            // into one statement. "SQN_NUM" is passed along as a column argument. Parameters are
            // bound only after composeSql has prepared the statement.
            ProvideHelper.composeSql(namedStmt, masterQuery, filter.toString(),
                    "", "", "SQN_NUM",
                    oKey, aliasMap);

            // Only UNIT_ID needs binding here, because the starting date was written into the SQL
            // text as a literal.
            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);

            // Load records
            ResultSet resultSet = namedStmt.executeQuery();
            RecordSetHelper.loadFromResultSet(resultSet, recordSet);

            return true;
        } catch (Exception e) {
            // Failures are reported through vhErrorMessage, and the method falls through to return
            // false. No rollback is requested because list only reads.
            ExceptionFormat.format(e, vhErrorMessage);
        }

        return false;
    }

    /**
     * Inserts a new note from oRecordSets (DeltaRecordSet master, DeltaRecordSet detail). It
     * assigns the key, stamps the operator and initial state flags, saves master then detail, and
     * recomputes TTL_QTY. It returns the new key in vhKey and the saved sets in vhSerials.
     */
    public boolean add(Object oKeyTemplate, Object oRecordSets, VariantHolder<Object> vhKey, VariantHolder<Object> vhSerials,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            // Cast to DeltaRecordSet[]
            DeltaRecordSet master = ((DeltaRecordSet[]) oRecordSets)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) oRecordSets)[1];

            // The master delta must hold exactly one record, whose state is 1. Anything else is
            // rejected before any permission check or number is used.
            if ((master.recordCount() != 1) || (master.getState(0) != 1)) {
                throw new IllegalArgumentException();
            }

            // Retrieve owner ID
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().
                    getTopic("OWNER_ID");

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);

            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_ADD",
                    Global.UNKNOWN_ID,
                    vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Fetch document number
            String sqnNum;

            // A missing template, or a template with a null note number, draws the next number
            // from the SQN_NUM reference sequence for this unit. Otherwise the caller's number is
            // used as given. The unit part of a template is never used.
            if ((oKeyTemplate == null) || (((Object[]) oKeyTemplate)[1] == null)) {
                sqnNum = (String) WaiterFactory.getWaiter(
                        SysRefNumberHome.class).
                        fetch("SQN_NUM", unitId,
                        1);
            } else {
                // The unit is always the session owner, so vhKey becomes {OWNER_ID, number}
                // whatever the template held.
                sqnNum = (String) ((Object[]) oKeyTemplate)[1];
            }

            // Set vhKey
            vhKey.value = new Object[] {
                    unitId, sqnNum };

            // Get current date time
            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            // Set field values
            if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
                master.getNewRecord(0).getField("DOC_DATE").
                        setDate(now);
            }

            // TTL_QTY starts at zero, so a note saved without detail lines keeps a total of zero.
            // The aggregate below replaces it when lines exist.
            master.getNewRecord(0).getField("TTL_QTY").
                    setNumber(BigDecimal.ZERO);
            // Operator ID, number and name come from the session user and overwrite whatever the
            // client sent. OP_TIME is the server time from SysInformationHome.
            master.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                    "USER_ID"));
            master.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NUMBER"));
            master.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NAME"));
            master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // A new note always starts with EFFECTIVE 'F', PROGRESS 'PG', SUSPENDED 'F' and
            // CANCELLED 'F'. That is the only state from which modify and confirm accept it.
            master.getNewRecord(0).getField("EFFECTIVE").setString("F");
            master.getNewRecord(0).getField("PROGRESS").setString("PG");
            master.getNewRecord(0).getField("SUSPENDED").setString("F");
            master.getNewRecord(0).getField("CANCELLED").setString(
                    "F");

            // Save records

            // Create resolve helper
            ResolveHelper helper = new ResolveHelper();

            // One ResolveHelper is reused for both tables. Its table field is switched from "SQN"
            // to "SQN_DTL" between the two saves, so the master must be saved first.
            helper.db = TxUnit.getConnection();
            helper.table = "SQN";
            helper.option = 1;

            Map<String, Object> fkvMap = new HashMap();

            fkvMap.put("UNIT_ID",
                    unitId);
            fkvMap.put("SQN_NUM",
                    sqnNum);
            // UNIT_ID and SQN_NUM are given as foreign key values for the saves, so the rows
            // written for master and detail carry the assigned document key.
            helper.foreignKeyValues = fkvMap;
            // The checker and executor columns are listed in omitFields. Only check, uncheck and
            // execute set them, through their own UPDATE statements.
            helper.omitFields = new String[] {
                    "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME" };

            // Save to master to database
            helper.save(master);

            // With no detail records, both the detail save and the total recomputation are
            // skipped, leaving TTL_QTY at zero.
            if (detail.recordCount() > 0) {
                // Save to detail to database
                helper.table = "SQN_DTL";
                helper.save(detail);

                ResolveHelper.Aggregate agg = new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY");

                // helper.aggregate is asked to derive TTL_QTY from the QTY column for table "SQN".
                // Its first result is written back into the in-memory master record so the
                // returned serials show the stored total.
                Object[] os = helper.aggregate(new ResolveHelper.Aggregate[] {
                        agg }, "SQN");

                // This repeats the one-record condition already enforced at the top of the method.
                if (master.recordCount() == 1) {
                    master.getNewRecord(0).getField("TTL_QTY").
                            setNumber((BigDecimal) os[0]);
                }
            }

            // Convert to DeltaRecordSet
            DeltaRecordSet[] oldRecordSets = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

            // The array has three slots, but only the first two are filled, with master and
            // detail. The third stays an empty DeltaRecordSet.
            RecordSetHelper.saveToDeltaRecordSet(master, oldRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(detail, oldRecordSets[1]);

            // Set return value
            vhSerials.value = oldRecordSets;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            // Any failure, including a failed permission check or a save error, marks the whole
            // transaction for rollback, so a half-written master and detail is not committed.
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Updates an existing note whose PROGRESS is 'PG' and which is neither suspended nor
     * cancelled, and can rename its key on the way. It restamps the operator, saves master and
     * detail without touching state columns, and recomputes TTL_QTY.
     */
    public boolean modify(Object oKey, Object oRecordSets, VariantHolder<Object> vhKey, VariantHolder<Object> vhSerials,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            // Cast to DeltaRecordSet[]
            DeltaRecordSet master = ((DeltaRecordSet[]) oRecordSets)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) oRecordSets)[1];

            // The single master record must be in state 2 here, where add requires state 1.
            if ((master.recordCount() != 1) || (master.getState(0) != 2)) {
                throw new IllegalArgumentException();
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();

            // With no new key supplied, the old key is kept. A different new key renames the note
            // and its SQN_DTL rows through changeKey before the remaining checks run.
            if (vhKey.value == null) {
                vhKey.value = oKey;
            } else {
                BigDecimal unitId = (BigDecimal) ((Object[]) vhKey.value)[0];
                String sqnNum = (String) ((Object[]) vhKey.value)[1];

                // Units are compared with compareTo, so 5 and 5.0 count as the same unit and only
                // a real change of unit or number triggers changeKey.
                if (((((BigDecimal) ((Object[]) oKey)[0]).compareTo(unitId) != 0)) ||
                        (!((String) ((Object[]) oKey)[1]).equals(sqnNum))) {
                    helper.table = "SQN";
                    helper.childTables = new String[] {
                            "SQN_DTL" };
                    helper.changeKey(oKey, vhKey.value);
                    // childTables is cleared again so the later saves through the same helper do
                    // not carry the child table setting.
                    helper.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ((Object[]) vhKey.value)[0];
            String sqnNum = (String) ((Object[]) vhKey.value)[1];

            // The key in effect after any renaming must belong to the session's unit. Otherwise
            // the call fails and the catch requests rollback, which also covers a rename already
            // done.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                    equals(unitId)) {
                throw new IllegalArgumentException();
            }

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);

            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_MODIFY",
                    Global.UNKNOWN_ID,
                    vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // This UPDATE changes nothing. It serves only as a guard: it affects exactly one row
            // only when the note exists with PROGRESS 'PG' and is neither suspended nor cancelled.
            // Any other count raises the "cannot be modified" message.
            namedStmt.prepare(
                    "UPDATE SQN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROGRESS", "PG");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");

            // Execute update
            if (namedStmt.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Get current date time
            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            // Set field values
            if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
                master.getNewRecord(0).getField("DOC_DATE").
                        setDate(now);
            }

            // As in add, the operator fields and OP_TIME are overwritten from the session and
            // server clock. DOC_DATE defaults to now only when the client left it null.
            master.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                    "USER_ID"));
            master.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NUMBER"));
            master.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                    "USER_NAME"));
            master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            helper.table = "SQN";
            helper.option = 1;

            Map<String, Object> fkvMap = new HashMap();

            fkvMap.put("UNIT_ID",
                    unitId);
            fkvMap.put("SQN_NUM",
                    sqnNum);
            helper.foreignKeyValues = fkvMap;
            // Besides the checker and executor columns, the four state columns are listed in
            // omitFields. A client edit therefore cannot move PROGRESS or flip the flags; only the
            // lifecycle methods below change them.
            helper.omitFields = new String[] {
                    "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME", "EFFECTIVE",
                    "PROGRESS", "SUSPENDED", "CANCELLED" };

            // Save to master to database
            helper.save(master);

            if (detail.recordCount() > 0) {
                // Save to detail to database
                helper.table = "SQN_DTL";
                helper.save(detail);

                ResolveHelper.Aggregate agg = new ResolveHelper.Aggregate(
                        0, "QTY", "TTL_QTY");

                Object[] os = helper.aggregate(new ResolveHelper.Aggregate[] {
                        agg }, "SQN");

                if (master.recordCount() == 1) {
                    master.getNewRecord(0).getField("TTL_QTY").
                            setNumber((BigDecimal) os[0]);
                }
            }

            // Convert to DeltaRecordSet
            DeltaRecordSet[] oldRecordSets = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

            // The saved sets go back through vhSerials in a three-slot array, just as in add.
            RecordSetHelper.saveToDeltaRecordSet(master, oldRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(detail, oldRecordSets[1]);

            // Set return value
            vhSerials.value = oldRecordSets;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Deletes a note and its detail lines when the note is in the session's unit, has PROGRESS
     * 'PG' or 'CN', and is neither suspended nor cancelled. It then writes an audit entry.
     */
    public boolean remove(Object oKey, VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            // The unit in the key must equal the session OWNER_ID. Because equals is used on the
            // BigDecimal, a key unit of 5.0 does not match an owner of 5.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                    equals(unitId)) {
                throw new IllegalArgumentException();
            }

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);

            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_DELETE",
                    Global.UNKNOWN_ID,
                    vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // This no-op UPDATE is the state guard. One affected row means the note may be
            // deleted, and a 'CK' or 'EX' note or a suspended one gives a count of 0 and is
            // refused.
            namedStmt.prepare(
                    "UPDATE SQN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROG_1", "PG");
            namedStmt.setString("PROG_2", "CN");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");

            // Execute update
            if (namedStmt.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Remove records

            // Create resolve helper
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();

            helper.table = "SQN";
            helper.childTables = new String[] {
                    "SQN_DTL" };
            // SQN_DTL is named as a child table, so removing by key covers the detail lines along
            // with the master row.
            helper.removeByKey(oKey);

            // The audit arguments are the session's OWNER_CODE and the note number, recorded only
            // after the removal succeeded.
            Object[] os = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), sqnNum };

            WaiterFactory.getWaiter(
                    SysAuditHome.class).
                    audit(null, "SUPPLY_QUOTA_NOTE_DELETE", os);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Moves a note from PROGRESS 'PG' to 'CN'. Depending on system parameters, it may first drop
     * zero-quantity lines and refuse a note with no lines. It then broadcasts a message and, when
     * vhRecordSets is given, reloads the note through get.
     */
    public boolean confirm(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);

            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_CONFIRM",
                    Global.UNKNOWN_ID, vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            SysParameterHome parameterHome = WaiterFactory.
                    getWaiter(
                    SysParameterHome.class);

            // Each flag comes from a system parameter read as a PatternedCodeTable and looked up
            // for the document type "SQN". BoolStr converts the value found to a boolean.
            boolean clearZeroDetailLineWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(parameterHome.getValue(
                    "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(
                    new String[] {
                    "SQN" }, null));
            boolean emptyDetailCheckWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(parameterHome.getValue(
                    "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(
                    new String[] {
                    "SQN" }, null));

            // Zero-quantity lines are deleted before the empty check runs. With both parameters
            // on, a note whose three lines all have QTY 0 loses all three, counts 0, and cannot be
            // confirmed.
            if (clearZeroDetailLineWhenConfirmed) {
                namedStmt.prepare(
                        "DELETE FROM SQN_DTL WHERE UNIT_ID= :UNIT_ID AND SQN_NUM = :SQN_NUM AND QTY = 0");

                namedStmt.setBigDecimal("UNIT_ID", unitId);
                namedStmt.setString("SQN_NUM", sqnNum);

                namedStmt.executeUpdate();
            }

            // A COUNT of zero, or no result row at all, leaves dtlCount at 0 and stops the
            // confirmation.
            if (emptyDetailCheckWhenConfirmed) {
                namedStmt.prepare(
                        "SELECT COUNT(*) AS CNT FROM SQN_DTL WHERE UNIT_ID= :UNIT_ID AND SQN_NUM = :SQN_NUM");

                namedStmt.setBigDecimal("UNIT_ID", unitId);
                namedStmt.setString("SQN_NUM", sqnNum);

                ResultSet resultSet = namedStmt.executeQuery();
                int dtlCount = 0;

                if (resultSet.next()) {
                    dtlCount = resultSet.getInt("CNT");
                }

                resultSet.close();

                // The message is placed in vhErrorMessage and also thrown. The catch then formats
                // the exception into the same holder and rolls back any line deletions.
                if (dtlCount <= 0) {
                    vhErrorMessage.value = MessageFormat.format(DataModel
                            .getDefault().
                            getSentence(
                                    "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel
                            .getDefault()
                            .getCaption("SQN"), sqnNum);
                    throw new Exception(vhErrorMessage.
                            value);
                }
            }

            // The transition succeeds only from PROGRESS 'PG' with both flags 'F'. Any other
            // state, or a missing note, updates 0 rows and raises "cannot be confirmed".
            namedStmt.prepare(
                    "UPDATE SQN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROGRESS", "PG");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_PROGRESS", "CN");

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Broadcast message
            WaiterFactory.getWaiter(
                    SysMessageHome.class).
                    broadcast("SUPPLY_QUOTA_NOTE_CONFIRMED", unitId, Global.UNKNOWN_ID,
                    new Object[] {
                    sqnNum },
                    new StringBuilder("UNIT_ID=").append(unitId).append(";SQN_NUM=").
                    append(sqnNum).toString());

            // The reload goes through the SupplyQuotaNoteHome obtained from WaiterFactory, not a
            // direct call, and its result becomes the return value. A failed reload after a
            // committed transition therefore still returns false.
            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Returns a confirmed note from PROGRESS 'CN' to 'PG', which makes it editable again through
     * modify, then optionally reloads it.
     */
    public boolean redo(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(SysUserPaHome.class);

            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_REDO",
                    Global.UNKNOWN_ID, vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(TxUnit.getConnection());

            // Only a 'CN' note that is neither suspended nor cancelled matches. A checked ('CK')
            // note must be unchecked first before it can be redone.
            namedStmt.prepare(
                    "UPDATE SQN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROGRESS", "CN");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_PROGRESS", "PG");

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // No message is broadcast and no audit entry is written for this transition.
            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Moves a note from 'CN' to 'CK' and records the session user as checker with the server time.
     * It then broadcasts, audits and optionally reloads the note.
     */
    public boolean check(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];
            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);

            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_CHECK",
                    Global.UNKNOWN_ID, vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Get current date time
            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // The checker fields are written by the same guarded UPDATE as the state change, so
            // they are set only when the transition actually happens.
            namedStmt.prepare(
                    "UPDATE SQN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROGRESS", "CN");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_PROGRESS", "CK");
            namedStmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.
                    getSession().getContext().getTopic("USER_ID"));
            // The server time from SysInformationHome is converted to a Timestamp through its
            // millisecond value.
            namedStmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Broadcast message
            WaiterFactory.getWaiter(
                    SysMessageHome.class).
                    broadcast("SUPPLY_QUOTA_NOTE_CHECKED", unitId, Global.UNKNOWN_ID,
                    new Object[] {
                    sqnNum },
                    new StringBuilder("UNIT_ID=").append(unitId).append(";SQN_NUM=").
                    append(sqnNum).toString());

            // Audit
            Object[] os = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), sqnNum };

            // The audit is written after the broadcast. If it fails, the catch still requests
            // rollback of the state change.
            WaiterFactory.getWaiter(
                    SysAuditHome.class).
                    audit(null, "SUPPLY_QUOTA_NOTE_CHECK", os);

            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Reverses check: moves 'CK' back to 'CN' and clears the checker ID and time in the same
     * statement. It then audits and optionally reloads the note.
     */
    public boolean uncheck(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(SysUserPaHome.class);
            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_UNCHECK",
                    Global.UNKNOWN_ID, vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // Clearing CHKR_ID and CHK_TIME here restores the columns to how add left them, so a
            // later check writes them fresh.
            namedStmt.prepare(
                    "UPDATE SQN SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROGRESS", "CK");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_PROGRESS", "CN");

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Audit
            Object[] os = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), sqnNum };

            WaiterFactory.getWaiter(
                    SysAuditHome.class).
                    audit(null, "SUPPLY_QUOTA_NOTE_UNCHECK", os);

            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Sets SUSPENDED to 'T' on a note that is not cancelled, whatever its PROGRESS, then audits
     * and optionally reloads it.
     */
    public boolean suspend(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);
            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_SUSPEND",
                    Global.UNKNOWN_ID,
                    vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // The guard has no PROGRESS condition. A suspended note fails every PROGRESS
            // transition above, because each one requires SUSPENDED = 'F'.
            namedStmt.prepare(
                    "UPDATE SQN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_SUSPENDED", "T");

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Audit
            Object[] os = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), sqnNum };

            WaiterFactory.getWaiter(
                    SysAuditHome.class).
                    audit(null, "SUPPLY_QUOTA_NOTE_SUSPEND", os);

            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Clears the suspension by setting SUSPENDED from 'T' back to 'F' on a note that is not
     * cancelled, then audits and optionally reloads it.
     */
    public boolean resume(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);

            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_RESUME",
                    Global.UNKNOWN_ID, vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // A note that is not suspended updates 0 rows and raises "cannot be resumed", so
            // calling resume twice fails on the second call.
            namedStmt.prepare(
                    "UPDATE SQN SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("SUSPENDED", "T");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_SUSPENDED", "F");

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Audit
            Object[] os = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), sqnNum };

            WaiterFactory.getWaiter(
                    SysAuditHome.class).
                    audit(null, "SUPPLY_QUOTA_NOTE_RESUME", os);

            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Sets CANCELLED to 'T' on a note whose PROGRESS is 'PG', 'CN' or 'CK' and which is not
     * suspended, then audits and optionally reloads it.
     */
    public boolean abolish(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];
            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);

            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_ABOLISH", Global.UNKNOWN_ID,
                    vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // 'EX' is not in the PROGRESS list, so a note that has been executed can no longer be
            // abolished. A suspended note must be resumed first.
            namedStmt.prepare(
                    "UPDATE SQN SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROG_1", "PG");
            namedStmt.setString("PROG_2", "CN");
            namedStmt.setString("PROG_3", "CK");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_CANCELLED", "T");

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Audit
            Object[] os = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), sqnNum };

            WaiterFactory.getWaiter(
                    SysAuditHome.class).
                    audit(null, "SUPPLY_QUOTA_NOTE_ABOLISH", os);

            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Moves a checked note from 'CK' to 'EX', marks it EFFECTIVE 'T' and records the executor. It
     * then hands the note's detail quantities to SupplyQuotaHome.accumulate for the note's user
     * group, and finally broadcasts, audits and optionally reloads the note.
     */
    public boolean execute(Object oKey, VariantHolder<Object> vhRecordSets,
            VariantHolder<String> vhErrorMessage) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[0];
            String sqnNum = (String) ((Object[]) oKey)[1];

            SysUserPaHome userPaHome = WaiterFactory.
                    getWaiter(
                    SysUserPaHome.class);
            // Validate permission
            if (!userPaHome.validate(null,
                    "SUPPLY_QUOTA_NOTE_EXECUTE", Global.UNKNOWN_ID,
                    vhErrorMessage)) {
                throw new Exception(vhErrorMessage.value);
            }

            // Get current date time
            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            // Execute document
            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            // State change and executor stamp happen in one guarded UPDATE. Only if it affects a
            // row does the quota accumulation below run.
            namedStmt.prepare(
                    "UPDATE SQN SET PROGRESS  = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE, EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");

            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            namedStmt.setString("PROGRESS", "CK");
            namedStmt.setString("SUSPENDED", "F");
            namedStmt.setString("CANCELLED", "F");
            namedStmt.setString("NEW_PROGRESS", "EX");
            namedStmt.setString("EFFECTIVE", "T");
            namedStmt.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory.
                    getSession().getContext().getTopic("USER_ID"));
            namedStmt.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));

            // Execute update
            if (namedStmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().
                        getSentence(
                                "MSG_DOC_CAN_NOT_BE_EXECUTED"),
                        DataModel
                        .getDefault()
                        .getCaption("SQN"), sqnNum));
            }

            // Accumulate the detail quantities into the user group's supply quota
            namedStmt.prepare("SELECT UG_ID FROM SQN WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM ");
            namedStmt.setBigDecimal("UNIT_ID", unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            ResultSet resultSet = namedStmt.executeQuery();
            // The return value of next() is not checked. The guarded UPDATE above has just matched
            // this key, so a row is expected here.
            resultSet.next();
            BigDecimal ugId= resultSet.getBigDecimal("UG_ID");

            // Only PROD_CLS_ID and QTY of each line are loaded, into a fresh RecordSet that is
            // passed as-is to accumulate.
            namedStmt.prepare("SELECT PROD_CLS_ID, QTY FROM SQN_DTL WHERE UNIT_ID = :UNIT_ID AND SQN_NUM = :SQN_NUM ");
            namedStmt.setBigDecimal("UNIT_ID",
                    unitId);
            namedStmt.setString("SQN_NUM", sqnNum);
            RecordSet sqnDtl = new RecordSet();
            RecordSetHelper.loadFromResultSet(namedStmt.executeQuery(), sqnDtl);
            // A refusal from accumulate carries its message out through the exception. The catch
            // then rolls back the 'EX' transition together with any partial accumulation.
            if(!WaiterFactory.
                    getWaiter(SupplyQuotaHome.class).accumulate(unitId, ugId, sqnDtl, vhErrorMessage)){
                throw new Exception(vhErrorMessage.value);
            }

            // Broadcast message
            WaiterFactory.getWaiter(
                    SysMessageHome.class).
                    broadcast("SUPPLY_QUOTA_NOTE_EXECUTED", unitId, Global.UNKNOWN_ID,
                    new Object[] {
                    sqnNum },
                    new StringBuilder("UNIT_ID=").append(unitId).append(";SQN_NUM=").
                    append(sqnNum).toString());

            // Audit
            Object[] os = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), sqnNum };

            WaiterFactory.getWaiter(
                    SysAuditHome.class).
                    audit(null, "SUPPLY_QUOTA_NOTE_EXECUTE", os);

            return vhRecordSets == null
                    ? true : WaiterFactory.getWaiter
                    (SupplyQuotaNoteHome.class).get(oKey, vhRecordSets,
                    vhErrorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, vhErrorMessage);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Counts the notes of one unit that match an alert and returns both the count and the
     * marshalled condition tree. All conditions are ANDed under one root, and the tree is bound as
     * "filter" for ProvideHelper.
     */
    public boolean enquireTodo(Object oKey, String sAlert, BigDecimal[] vidCandidate, VariantHolder<Integer> viCount,
            VariantHolder<String> vsCriteria, VariantHolder<String> vsErrorMessage) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) oKey)[1];

            // Obtain database connection
            NamedStatement namedStmt = new NamedStatement(
                    TxUnit.getConnection());

            ConditionTree condTree = new ConditionTree();

            condTree.setRoot(new ConditionJointNode(
                    "AND"));

            // An alert name ending in TO_CONFIRM selects PROGRESS 'PG', and one ending in TO_CHECK
            // selects 'CN'. The order of these tests decides which suffix is matched first.
            if (sAlert.endsWith("TO_CONFIRM")) {
                ConditionLeafNode condLeaf1 = new ConditionLeafNode(
                        "PROGRESS", 22,
                        "=");

                condLeaf1.setString("PG");
                condTree.addChildLast(condTree.getRoot(), condLeaf1);
            } else if (sAlert.endsWith("TO_CHECK")) {
                ConditionLeafNode condLeaf1 = new ConditionLeafNode(
                        "PROGRESS", 22,
                        "=");

                condLeaf1.setString("CN");
                condTree.addChildLast(condTree.getRoot(), condLeaf1);
            } else {
                // Any other alert name gets a PROGRESS leaf with operator "ISN" and no value set.
                ConditionLeafNode condLeaf1 = new ConditionLeafNode(
                        "PROGRESS", 22,
                        "ISN");

                condTree.addChildLast(condTree.getRoot(), condLeaf1);
            }

            // Cancelled and suspended notes are always excluded, whichever PROGRESS leaf was
            // chosen.
            ConditionLeafNode cond1 = new ConditionLeafNode(
                    "CANCELLED", 22, "=");

            cond1.setString("F");
            condTree.addChildLast(condTree.getRoot(), cond1);

            ConditionLeafNode cond2 = new ConditionLeafNode(
                    "SUSPENDED", 22, "=");

            cond2.setString("F");
            condTree.addChildLast(condTree.getRoot(), cond2);

            Map bind = new HashMap();

            // The condition tree goes to composeSql inside the bind map under "filter", next to
            // the fixed "UNIT_ID = :UNIT_ID" clause. No alias map is passed, so the leaf columns
            // are named as in SQN itself.
            bind.put("filter",
                    condTree);
            ProvideHelper.
                    composeSql(namedStmt,
                    "SELECT COUNT(*) AS CNT FROM SQN",
                    "UNIT_ID = :UNIT_ID",
                    "", "", "", bind, null);
            namedStmt.setBigDecimal("UNIT_ID", unitId);

            ResultSet rsCount = namedStmt.executeQuery();

            // A COUNT query normally returns one row. The else branch sets 0 in case no row comes
            // back at all.
            if (rsCount.next()) {
                viCount.value = Integer.valueOf(rsCount.getInt("CNT"));
            } else {
                viCount.value = Integer.valueOf(0);
            }

            // The statement is closed here before the criteria are built. The other methods in
            // this class do not close their statements.
            namedStmt.close();

            // The criteria string is built from the same tree used for the count, so the caller
            // can later reproduce exactly the rows that were counted.
            vsCriteria.value = new String(condTree.marshal());

            return true;
        } catch (Exception ex) {
        }
        // Reached only after an exception. The exception is discarded, vsErrorMessage is left
        // unchanged, and viCount may still hold no value.
        return false;
    }
}
