/*
 * Serves unpacking notes (UPK): a header row in UPK, product lines in UPK_DTL and box lines in
 * UPK_BXI, passed to and from callers as an array of three record sets in that order. Read calls
 * build SQL from the three shared query strings, and add and modify save deltas through
 * ResolveHelper, then recompute the header totals. Every state change first checks the user's
 * right on the note's warehouse, then runs a conditional UPDATE on PROGRESS, SUSPENDED and
 * CANCELLED so the note moves only from the expected state. confirm goes from PG to CN, redo from
 * CN back to PG and execute from CN to EX, while suspend, resume and abolish toggle flags.
 * Failures are written into the error holder and mark the transaction for rollback, and most calls
 * end by reloading the note through get.
 */
package com.jalratro.crosslink.logistics.packing.waiter;

import com.jalratro.crosslink.logistics.packing.homeintf.UnpackingNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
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

/**
 * Holds no instance state: every method opens its own statements on the current TxUnit connection,
 * so calls share only the transaction they run in.
 */
public class UnpackingNoteWaiter implements UnpackingNoteHome {
    /**
     * Header query with no WHERE clause; callers append their own condition. Every join after
     * SYS_UNIT is a left outer join, so a note with no warehouse, location, operator or unpacker
     * still yields a row, with nulls in those columns. Personnel numbers come from SYS_PRSNL_OWNER
     * matched on the note's UNIT_ID as owner, and the warehouse number comes from SYS_UNIT_OWNER
     * matched on the warehouse's own OWNER_ID.
     */
    private static final String noteQuery =
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.UPK_NUM, A.DOC_DATE, "
        + " A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, A.LOC_ID, E.LOC_NUM, E.LOC_NAME, A.LOC_ADOPTED, A.TTL_QTY, A.TTL_BOX, "
        + " A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.UPKR_ID, K.PRSNL_NUM AS UPKR_NUM, L.FULL_NAME AS UPKR_NAME, A.UPK_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS"
        + " FROM (((((((((UPK A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (F.WAREH_ID = C.UNIT_ID AND F.OWNER_ID = C.OWNER_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
        + "LEFT OUTER JOIN WAREH_LOC E ON (A.WAREH_ID = E.WAREH_ID AND A.LOC_ID = E.LOC_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UPKR_ID = K.PRSNL_ID AND A.UNIT_ID = K.OWNER_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL L ON (A.UPKR_ID = L.PRSNL_ID))";
    /**
     * Detail lines with product code and class data. Both joins are inner, so a line whose PRODUCT
     * or PROD_CLS row is missing is left out of the results. Here alias B is PRODUCT and C is
     * PROD_CLS, which is what get passes to DocProductClassSQLExtender.
     */
    private static final String detailQuery = "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, "
            + "B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, "
            + " A.QTY, A.REMARKS FROM (UPK_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";
    /**
     * Box lines, keyed by product class rather than by product. The last join reads a unit id out
     * of EGN_STR. When the string holds an '@', the text after the first '@' is turned into a
     * number and matched to SYS_UNIT; otherwise the condition is NULL and the BXI_UNIT columns
     * come back null. For example, 'P@15' has '@' at position 2, so the characters from position 3
     * onward give unit 15.
     */
    private static final String boxQuery =
        "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.LINE_NUM, A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, A.BOX, A.REMARKS, "
        + "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME "
        + "FROM (((UPK_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";
    
    /**
     * Fills record sets with the columns of the three queries but no rows, so a caller can learn
     * the layout before any note exists. A null holder value gets three fresh TransientRecordSets.
     * A supplied array may hold null entries to skip those parts.
     */
    public boolean getStructure(VariantHolder<Object> structure,
            VariantHolder<String> error) throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            if (structure.value == null)
                structure.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet()};
            
            RecordSet noteRecordSet = ((RecordSet[])structure.value)[0],
                detailRecordSet = ((RecordSet[])structure.value)[1],
                boxRecordSet = ((RecordSet[])structure.value)[2];

            // One statement object is reused, and each prepare replaces the previous SQL.
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            
            if (noteRecordSet != null) {
                // WHERE 1 = 2 matches no row, so only the column metadata reaches the record set.
                namedStatement.prepare(noteQuery + " WHERE 1 = 2");                                                                                         
                RecordSetHelper.loadFromResultSet(namedStatement
                        .executeQuery(),
                        noteRecordSet);
            }
            
            if (detailRecordSet != null) {
                namedStatement.prepare(detailQuery + " WHERE 1 = 2");                                                                                         
                RecordSetHelper.loadFromResultSet(namedStatement
                        .executeQuery(),
                        detailRecordSet);
            }
            
            if (boxRecordSet != null) {
                namedStatement.prepare(boxQuery + " WHERE 1 = 2");                                                                                         
                RecordSetHelper.loadFromResultSet(namedStatement
                        .executeQuery(),
                        boxRecordSet);
            }
            
            return true;
        } catch(Exception e) {
            // Failures go back through the error holder with a false return. Nothing is rolled
            // back, since this method only reads.
            ExceptionFormat.format(e, error);
            return false;
        }
    }
    
    /**
     * Loads one note by key, an Object[] of {UNIT_ID, UPK_NUM}. A null holder makes it only test
     * existence. A holder whose value is null gets all three record sets created. A supplied array
     * may leave entries null to skip them.
     */
    public boolean get(Object key, VariantHolder<Object> dataSets,
            VariantHolder<String> error) throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
                        
            if (dataSets != null && dataSets.value == null)
                dataSets.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet()};
            
            // Each slot is read separately, so a caller may ask for the header alone by leaving
            // the detail and box entries null.
            RecordSet noteRecordSet = dataSets == null ? null
                : ((RecordSet[])dataSets.value)[0];
            RecordSet detailRecordSet = dataSets == null ? null
                : ((RecordSet[])dataSets.value)[1];
            RecordSet boxRecordSet = dataSets == null ? null
                : ((RecordSet[])dataSets.value)[2];
            
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());

            // noteQuery ends in a closing parenthesis, so the appended WHERE needs no leading
            // space.
            namedStatement.prepare(noteQuery
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
                        
            ResultSet result = namedStatement.executeQuery();
            
            
            boolean exist;
            // When the header set is loaded, its row count decides existence. Otherwise the cursor
            // is advanced once only to see whether a row came back.
            if (noteRecordSet != null) {
                RecordSetHelper.loadFromResultSet(result,
                        noteRecordSet);
                exist = noteRecordSet.recordCount() > 0;
            } else
                exist = result.next();
            
            if (detailRecordSet != null) {
                // The detail SQL is first rewritten by DocProductClassSQLExtender with the UPK
                // formula and the aliases C;B, then the key condition is appended. The key
                // parameters are bound again after each prepare.
                namedStatement.prepare(DocProductClassSQLExtender.extend(
                		DocProductClassSQLExtender.getFormula("UPK"),
                		detailQuery, "C;B")
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.UPK_NUM = :UPK_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("UPK_NUM", docNumber);
                
                RecordSetHelper.loadFromResultSet(
                        namedStatement.executeQuery(), detailRecordSet);
            }
            
            if (boxRecordSet != null) {
                // Box lines pass only alias B, which in boxQuery is PROD_CLS; box rows carry a
                // product class but no product.
                namedStatement.prepare(DocProductClassSQLExtender.extend(
                		DocProductClassSQLExtender.getFormula("UPK"),
                		boxQuery, "B")
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.UPK_NUM = :UPK_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("UPK_NUM", docNumber);

                RecordSetHelper.loadFromResultSet(
                        namedStatement.executeQuery(), boxRecordSet);
            }

            // Existence is judged only after every requested set is loaded. A missing note becomes
            // an exception built from the MSG_DOC_DOES_NOT_EXIST sentence, the UPK caption and the
            // number.
            if (!exist)
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
                        .getDefault().getCaption("UPK"), docNumber));
            
            return exist;
        } catch(Exception e) {
            // Unlike the other methods, get never returns false and never writes the error holder.
            // Every failure, including a missing note, is rethrown as RemoteException, and callers
            // that wrap it see that exception.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }
    
    /**
     * Lists the notes of the session's owner unit that match the example filter, loading them into
     * the record set held by dataSet. The LOGISTICS.PACKING attribute is checked before any query.
     * The user's UNPACKING_NOTE_VIEW right narrows the rows to permitted warehouses, and a user
     * starting date drops older documents.
     */
    public boolean list(Object example, VariantHolder<Object> dataSet,
            VariantHolder<String> error) throws RemoteException {
        try {
            String attributeName = "LOGISTICS.PACKING";
            AttributeJudger.checkEnabled(attributeName);
            
            RecordSet rs = (RecordSet)dataSet.value;
            // Maps each result column name of noteQuery to the qualified column that ProvideHelper
            // must use when it turns fields of the example into SQL conditions.
            HashMap fieldMap = new HashMap();
            
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("UPK_NUM", "A.UPK_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "C.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("LOC_ID", "A.LOC_ID");
            fieldMap.put("LOC_NUM", "E.LOC_NUM");
            fieldMap.put("LOC_NAME", "E.LOC_NAME");
            fieldMap.put("LOC_ADOPTED", "A.LOC_ADOPTED");            
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_BOX", "A.TTL_BOX");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "G.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "H.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("UPKR_ID", "A.UPKR_ID");
            fieldMap.put("UPKR_NUM", "K.PRSNL_NUM");
            fieldMap.put("UPKR_NAME", "L.FULL_NAME");
            fieldMap.put("UPK_TIME", "A.UPK_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");
            
            NamedStatement namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            // Starts with the owner condition. Its parameter is bound only after composeSql,
            // because composeSql prepares the statement.
            StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            VariantHolder allHolder = new VariantHolder();
            VariantHolder warehIdsHolder = new VariantHolder();
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            
            // examine reports through the two holders whether every warehouse is allowed and, if
            // not, the array of permitted warehouse ids. A false return carries its message in
            // error.
            if (!userPaHome.examine(null, "UNPACKING_NOTE_VIEW",
                    allHolder, warehIdsHolder, error))
                throw new Exception(error.value);
            
            // For a restricted user the ids are written into the SQL as literals. For example, ids
            // 3 and 7 give A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (3,7)).
            if (!(Boolean)allHolder.value) {
                BigDecimal[] warehIds = (BigDecimal[])warehIdsHolder.value;
                if (where.length() > 0)
                    where.append(" AND ");
                where.append("(A.WAREH_ID IN (");
                for (int i = 0; i < warehIds.length; ++i) {
                    if (i > 0)
                        where.append(",");
                    where.append(warehIds[i]);
                }
                where.append("))");
            }
            
            // A user may have a starting date before which documents are hidden from the list.
            VariantHolder startingDateHolder = new VariantHolder();
            if (!userPaHome.getStartingDate(null, startingDateHolder, error))
                throw new Exception(error.value);
            
            // The date is formatted as yyyyMMdd text and turned back into a date in SQL by
            // $STRTODATE$, so only notes dated on or after it remain. A null date adds no
            // condition.
            if (startingDateHolder.value != null) {
                if (where.length() > 0)
                    where.append(" AND ");
                where.append("(A.DOC_DATE >= $STRTODATE$('"
                        + new SimpleDateFormat("yyyyMMdd")
                            .format((Date)startingDateHolder.value) + "'))");
            }
            
            // Combines noteQuery, the built condition and the example's field values, translated
            // through fieldMap, into the prepared statement.
            ProvideHelper.composeSql(namedStatement,
                    noteQuery, where.toString(), "",
                    "", "UPK_NUM", example, fieldMap);
            // UNIT_ID is always the session's OWNER_ID, so the list holds only the current owner's
            // notes.
            namedStatement.setBigDecimal("UNIT_ID",
                    (BigDecimal)WaiterFactory.getSession().getContext()
                        .getTopic("OWNER_ID"));
                                    
            RecordSetHelper.loadFromResultSet(
                    namedStatement.executeQuery(), rs);
            
            return true;
        } catch(Exception e) {
            // As in getStructure, a failure is reported through error and false, with no rollback.
            ExceptionFormat.format(e, error);
            return false;
        }
    }
    
    /**
     * Inserts a new note from three delta sets. The header set must hold exactly one inserted row
     * (state 1); the detail and box sets hold any lines. The number is approval[1] when given,
     * otherwise the next UPK_NUM from SysRefNumberHome, and it is returned in key as {owner unit,
     * number}. The header's PROGRESS on input acts as a request: CN also confirms the new note, EX
     * confirms and executes it, and anything else leaves it at PG.
     */
    public boolean add(Object approval,
            Object dataSets,
            VariantHolder<Object> key,
            VariantHolder<Object> dataSetsDelta,
            VariantHolder<String> error) throws RemoteException {
        ResolveHelper resolveHelper;
        
        try {
            DeltaRecordSet noteRecordSet =
                ((DeltaRecordSet[])dataSets)[0];
            DeltaRecordSet detailRecordSet =
                ((DeltaRecordSet[])dataSets)[1];
            DeltaRecordSet boxRecordSet =
                ((DeltaRecordSet[])dataSets)[2];
            
            // Any other shape, such as two headers or a modified header, is rejected before
            // anything is written.
            if (noteRecordSet.recordCount() != 1
                    || noteRecordSet.getState(0) != 1)
                throw new IllegalArgumentException();
            
            // The owner unit always comes from the session, never from the client's record.
            BigDecimal unitId = (BigDecimal)WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            // The add right is checked against the warehouse the client chose for the new note.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_ADD",
                                noteRecordSet.getNewRecord(0).getField(
                                        "WAREH_ID").getNumber(),
                                        error))
                throw new Exception(error.value);
            
            String docNumber = null;
            // approval is read as an Object[] whose second element may carry a preassigned number.
            // A null approval or a null element falls back to the number sequence.
            if (approval != null && ((Object[])approval)[1] != null)
                docNumber = (String)((Object[])approval)[1];
            if (docNumber == null)
                docNumber = (String)WaiterFactory
                        .getWaiter(SysRefNumberHome.class)
                            .fetch("UPK_NUM", unitId, 1);
            key.value = new Object[] {unitId, docNumber};
            
            // One clock reading from SysInformationHome serves both the default DOC_DATE and
            // OP_TIME, so on a new note they match.
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            if (noteRecordSet.getNewRecord(0).getField("DOC_DATE").isNull())
                noteRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
            // Totals start at zero and are overwritten below from the saved lines, so totals sent
            // by the client are ignored. A note saved with no lines keeps zero.
            noteRecordSet.getNewRecord(0).getField("TTL_QTY").setNumber(
                    BigDecimal.ZERO);
            noteRecordSet.getNewRecord(0).getField("TTL_BOX").setNumber(
                    BigDecimal.ZERO);
            // The operator number, id and name come from the session's user topics, not from the
            // client.
            noteRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            noteRecordSet.getNewRecord(0).getField("OPR_NUM").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            noteRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            noteRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            noteRecordSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
            
            // The requested PROGRESS must be read before it is forced to PG, because it decides
            // the follow-up steps after saving.
            String progress =
                noteRecordSet.getNewRecord(0).getField("PROGRESS").getString();
            
            // A new note always starts at PG, not suspended and not cancelled, which is the state
            // confirm requires.
            noteRecordSet.getNewRecord(0).getField("PROGRESS").setString("PG");
            noteRecordSet.getNewRecord(0).getField("SUSPENDED").setString("F");
            noteRecordSet.getNewRecord(0).getField("CANCELLED").setString("F");
            
            //Save to database.
            resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();

            resolveHelper.table = "UPK";
            resolveHelper.option = 1;
            // The key map is handed to ResolveHelper as foreignKeyValues. It stays set on the
            // helper for the detail and box saves below, along with option 1.
            HashMap opm = new HashMap();
            opm.put("UNIT_ID", unitId);
            opm.put("UPK_NUM", docNumber);
            resolveHelper.foreignKeyValues = opm;
            // The header is saved first. The aggregates below target TTL_QTY and TTL_BOX of UPK,
            // so the header row must already exist.
            resolveHelper.save(noteRecordSet);
            
            if (detailRecordSet.recordCount() > 0) {
                resolveHelper.table = "UPK_DTL";
                resolveHelper.save(detailRecordSet);
                // Aggregate pairs the line column QTY with the header column TTL_QTY on UPK. Its
                // first result, stat[0], is copied into the returned header so the caller sees the
                // stored total.
                Object[] stat = resolveHelper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0, "QTY",
                                        "TTL_QTY")},
                                        "UPK");

                if (noteRecordSet.recordCount() == 1)
                    noteRecordSet.getNewRecord(0).getField("TTL_QTY")
                        .setNumber((BigDecimal)stat[0]);
            }
            
            if (boxRecordSet.recordCount() > 0) {
                resolveHelper.table = "UPK_BXI";
                // The listener from EigenStringHome takes part in saving the box rows, which carry
                // EGN_STR. It is cleared right after, so no later save on this helper runs it.
                resolveHelper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                resolveHelper.save(boxRecordSet);
                resolveHelper.listener = null;
                // BOX is carried into TTL_BOX the same way as QTY into TTL_QTY above.
                Object[] stat = resolveHelper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0, "BOX",
                                        "TTL_BOX")},
                                        "UPK");

                if (noteRecordSet.recordCount() == 1)
                    noteRecordSet.getNewRecord(0).getField("TTL_BOX")
                        .setNumber((BigDecimal)stat[0]);
            }
            
            // Only the header slot gets a record set, so the nested get reloads just the UPK row
            // and leaves the detail and box slots null.
            VariantHolder afterHolder = new VariantHolder();
            afterHolder.value = new RecordSet[] {
                    new RecordSet(), null, null};
            
            // Confirm runs through the UnpackingNoteHome waiter from WaiterFactory, the interface
            // outside callers use, so its permission, edition, empty-note and box checks all apply
            // to the new note. The reloaded header, now at CN, is then copied over the returned
            // record.
            if (progress != null && progress.equals("CN")) {
                UnpackingNoteHome unpackingNoteHome = WaiterFactory.getWaiter(UnpackingNoteHome.class);
                if (!unpackingNoteHome.confirm(key.value, afterHolder, error))
                    throw new Exception(error.value);

                ((RecordSet[])afterHolder.value)[0].getRecord(0).copyTo(
                        noteRecordSet.getNewRecord(0), null);
            } else if (progress != null && progress.equals("EX")) {
                // EX runs confirm first because execute accepts only a CN note. execute then moves
                // the note to EX and posts stock, supply and demand.
                UnpackingNoteHome unpackingNoteHome = WaiterFactory.getWaiter(UnpackingNoteHome.class);
                if (!unpackingNoteHome.confirm(key.value, afterHolder, error))
                    throw new Exception(error.value);

                if (!unpackingNoteHome.execute(key.value, afterHolder, error))
                    throw new Exception(error.value);

                ((RecordSet[])afterHolder.value)[0].getRecord(0).copyTo(
                        noteRecordSet.getNewRecord(0), null);
            }

            // Fresh DeltaRecordSets are filled from the input sets after all server-side changes,
            // in the same header, detail, box order.
            DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(noteRecordSet,
                    deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailRecordSet,
                    deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(boxRecordSet,
                    deltaRecordSets[2]);
            
            dataSetsDelta.value = deltaRecordSets;
            return true;
        } catch(Exception e) {
            ExceptionFormat.format(e, error);
            // setRollback marks the whole transaction, so a failure in the nested confirm or
            // execute also undoes the insert and the fetched number's use.
            TxUnit.setRollback();
            return false;
        }
    }
    
    /**
     * Updates an existing note from delta sets whose single header row must be in state 2.
     * afterKey may carry a new {unit, number}; when it differs from key, ResolveHelper.changeKey
     * renames the header and both child tables before anything else is saved. Only a PG note that
     * is neither suspended nor cancelled can be changed, and the status columns are never taken
     * from the client.
     */
    public boolean modify(Object key, Object dataSets,
            VariantHolder<Object> afterKey, VariantHolder<Object> dataSetsDelta,
            VariantHolder<String> error) throws RemoteException {
        ResolveHelper resolveHelper;
        
        try {
            DeltaRecordSet noteRecordSet =
                ((DeltaRecordSet[])dataSets)[0];
            DeltaRecordSet detailRecordSet =
                ((DeltaRecordSet[])dataSets)[1];
            DeltaRecordSet boxRecordSet =
                ((DeltaRecordSet[])dataSets)[2];
            
            if (noteRecordSet.recordCount() != 1
                    || noteRecordSet.getState(0) != 2)
                throw new IllegalArgumentException();

            // The modify right is checked against the warehouse in the client's new record.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_MODIFY",
                                noteRecordSet.getNewRecord(0).getField(
                                        "WAREH_ID").getNumber(),
                                        error))
                throw new Exception(error.value);
            
            //Save to database.
            resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            
            //Change key.
            if (afterKey.value == null)
                afterKey.value = key;
            else {
                BigDecimal unitId0 = (BigDecimal)((Object[])afterKey.value)[0];
                String docNumber0 = (String)((Object[])afterKey.value)[1];
                BigDecimal unitId = (BigDecimal)((Object[])key)[0];
                String docNumber = (String)((Object[])key)[1];

                // unitId uses compareTo, so values such as 1 and 1.00 count as equal. A difference
                // in either part triggers the rename.
                if (unitId.compareTo(unitId0) != 0
                        || !docNumber.equals(docNumber0)) {
                    resolveHelper.table = "UPK";
                    resolveHelper.childTables = new String[] {
                            "UPK_DTL", "UPK_BXI"};            
                    resolveHelper.changeKey(key, afterKey.value);
                    // childTables is cleared right after the rename so it does not stay set for
                    // the saves that follow.
                    resolveHelper.childTables = null;
                }
            }
            
            BigDecimal unitId = (BigDecimal)((Object[])afterKey.value)[0];
            String docNumber = (String)((Object[])afterKey.value)[1];
            // The owner check runs on the key after any rename, so a note can neither be edited in
            // another owner's unit nor moved into one. If the check fails, the rollback in the
            // catch undoes the rename.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(unitId))
                throw new IllegalArgumentException();

            //Concurrency control.
            NamedStatement namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            namedStatement.prepare("UPDATE UPK SET PROGRESS = PROGRESS"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("PROGRESS", "PG");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            // A no-op UPDATE serves as a state check and takes the row's write lock. It touches
            // exactly one row only while the note is PG, not suspended and not cancelled. A
            // confirmed note, for example, gives a count of 0 and raises
            // MSG_DOC_CAN_NOT_BE_MODIFIED.
            if (namedStatement.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                                    .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                    DataModel.getDefault().getCaption("UPK"),
                                    docNumber));

            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            // As in add, a missing DOC_DATE gets today's clock reading. The operator and OP_TIME
            // are restamped with the current user and time on every change.
            if (noteRecordSet.getNewRecord(0).getField("DOC_DATE").isNull())
                noteRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
            noteRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            noteRecordSet.getNewRecord(0).getField("OPR_NUM").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            noteRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            noteRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            //Save to database.
            resolveHelper.table = "UPK";
            resolveHelper.option = 1;
            HashMap opm = new HashMap();
            opm.put("UNIT_ID", unitId);
            opm.put("UPK_NUM", docNumber);
            resolveHelper.foreignKeyValues = opm;
            // omitFields keeps EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED out of the header
            // save, so those columns change only through the state methods of this class.
            resolveHelper.omitFields =
                   new String[]{"EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED"};            
            resolveHelper.save(noteRecordSet);
            
            // A detail delta with no rows means no line changed. The stored TTL_QTY is then
            // neither recomputed nor written into the returned header.
            if (detailRecordSet.recordCount() > 0) {
                resolveHelper.table = "UPK_DTL";
                resolveHelper.save(detailRecordSet);
                Object[] stat = resolveHelper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0, "QTY",
                                        "TTL_QTY")},
                                        "UPK");

                noteRecordSet.getNewRecord(0).getField("TTL_QTY")
                    .setNumber((BigDecimal)stat[0]);
            }
            
            // The same rule holds for box lines and TTL_BOX, with the EigenStringHome listener
            // active only during the box save.
            if (boxRecordSet.recordCount() > 0) {
                resolveHelper.table = "UPK_BXI";
                resolveHelper.listener = WaiterFactory
                        .getWaiter(EigenStringHome.class).getResolveListener();
                resolveHelper.save(boxRecordSet);
                resolveHelper.listener = null;
                Object[] stat = resolveHelper.aggregate(
                        new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0, "BOX",
                                        "TTL_BOX")},
                                        "UPK");

                noteRecordSet.getNewRecord(0).getField("TTL_BOX")
                    .setNumber((BigDecimal)stat[0]);
            }
            
            // The returned deltas are rebuilt the same way as in add, carrying the restamped
            // operator and any new totals.
            DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(noteRecordSet,
                    deltaRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailRecordSet,
                    deltaRecordSets[1]);
            RecordSetHelper.saveToDeltaRecordSet(boxRecordSet,
                    deltaRecordSets[2]);
            
            dataSetsDelta.value = deltaRecordSets;
            return true;
        } catch(Exception e) {
            ExceptionFormat.format(e, error);
            // Marking rollback also undoes a key change made earlier in this call.
            TxUnit.setRollback();
            return false;
        }
    }
    
    /**
     * Deletes a note of the session's owner, together with its UPK_DTL and UPK_BXI rows, then
     * writes an UNPACKING_NOTE_DELETE audit entry. Only a note at PG or CN that is neither
     * suspended nor cancelled can be deleted.
     */
    public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
            
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(unitId))
                throw new IllegalArgumentException();
            
            NamedStatement namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            // The warehouse is read first because the delete right is checked per warehouse.
            namedStatement.prepare("SELECT WAREH_ID FROM UPK"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            ResultSet result = namedStatement.executeQuery();
            result.next();
            BigDecimal warehId = result.getBigDecimal("WAREH_ID");
            result.close();

            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_DELETE",
                                warehId, error))
                throw new Exception(error.value);
            
            //Concurrency control.
            namedStatement.prepare("UPDATE UPK SET PROGRESS = PROGRESS"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                    + " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("PROG_1", "PG");
            namedStatement.setString("PROG_2", "CN");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            // Executed notes and any suspended or cancelled note leave the count at 0, which
            // raises MSG_DOC_CAN_NOT_BE_DELETED.
            if (namedStatement.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("UPK"),
                        docNumber));
            
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();

            resolveHelper.table = "UPK";
            resolveHelper.childTables = new String[] {"UPK_DTL", "UPK_BXI"};
            // removeByKey deletes the UPK row and, through childTables, the rows of both child
            // tables with the same key.
            resolveHelper.removeByKey(key);
            
            // The audit entry records the owner's code from the session together with the note
            // number, under the note's unit.
            Object[] data = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    docNumber};
            WaiterFactory
                    .getWaiter(SysAuditHome.class)
                        .audit(unitId, "UNPACKING_NOTE_DELETE", data);
            
            return true;
        } catch(Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }
    
    /**
     * Moves a note from PG to CN after several checks: the user's confirm right on the warehouse,
     * the global-edition rule, optional removal of zero lines and the optional empty-note check.
     * After the state change, DocumentChecker runs a box-against-line check. Any failure rolls
     * everything back, including deleted zero lines. With a dataSets holder, it returns the
     * reloaded note through get.
     */
    public boolean confirm(Object key, VariantHolder<Object> dataSets,
            VariantHolder<String> error) throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            // The warehouse is read from the stored note so the confirm right is checked against
            // the saved value, not a client one.
            namedStatement.prepare("SELECT WAREH_ID FROM UPK"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            ResultSet result = namedStatement.executeQuery();
            result.next();
            BigDecimal warehId = result.getBigDecimal("WAREH_ID");
            result.close();
    
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_CONFIRM",
                                warehId, error))
                throw new Exception(error.value);
            
            //System parameter "Global Edition"
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            // When PRODUCT_GLOBAL_EDITION is set, a note with even one line whose product carries
            // that edition cannot be confirmed. An empty parameter skips this check.
            String globalEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");
            if (globalEdition.length() > 0) {
                namedStatement.prepare("SELECT COUNT(*) AS CNT"
                        + " FROM UPK_DTL A"
                        + " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
                        + " WHERE A.UNIT_ID = :UNIT_ID AND A.UPK_NUM = :UPK_NUM"
                        + " AND B.EDITION = :EDITION");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("UPK_NUM", docNumber);
                namedStatement.setString("EDITION", globalEdition);
                result = namedStatement.executeQuery();
                // Any count above zero raises MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED before
                // anything is changed.
                if (result.next() && result.getInt("CNT") > 0)
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                    DataModel.getDefault().getCaption("UPK"),
                                    docNumber));
            }
            
            // The parameter text is read as a PatternedCodeTable and looked up for the UPK
            // document type with a null default. BoolStr then turns the found value into a flag.
            String paramValue = new PatternedCodeTable(sysParameterHome.getValue(
                    "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
                        .get(new String[]{"UPK"}, null);
            boolean clearZeroDetailLineWhenConfirmed =
                    BoolStr.getBoolean(paramValue);
            
            paramValue = new PatternedCodeTable(sysParameterHome.getValue(
                    "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                        .get(new String[]{"UPK"}, null);
            boolean emptyDetailCheckWhenConfirmed =
                    BoolStr.getBoolean(paramValue);
            
            // Zero-quantity detail lines and zero-box lines are removed before the empty check. So
            // when both options are on, a note that held only zero lines counts as empty.
            if (clearZeroDetailLineWhenConfirmed) {
                namedStatement.prepare("DELETE FROM UPK_DTL"
                        + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                        + " AND QTY = 0");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("UPK_NUM", docNumber);
                namedStatement.executeUpdate();

                namedStatement.prepare("DELETE FROM UPK_BXI"
                        + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                        + " AND BOX = 0");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("UPK_NUM", docNumber);
                namedStatement.executeUpdate();
            }
            
            // Only UPK_DTL is counted, so a note with box lines but no detail lines is still
            // treated as empty.
            if (emptyDetailCheckWhenConfirmed) {
                namedStatement.prepare("SELECT COUNT(*) AS CNT FROM UPK_DTL"
                        + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("UPK_NUM", docNumber);
                result = namedStatement.executeQuery();
                // A missing count row is treated like a count of zero.
                if (!result.next() || result.getInt("CNT") == 0) {
                    error.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("UPK"),
                                    docNumber);
                    throw new Exception(error.value);
                }
                result.close();
            }
            
            //Concurrency control.
            namedStatement.prepare("UPDATE UPK SET PROGRESS = :NEW_PROGRESS"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("PROGRESS", "PG");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_PROGRESS", "CN");
            // CN is set only from PG, not suspended and not cancelled. A count of 0 means the note
            // is missing or in another state.
            if (namedStatement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("UPK"),
                        docNumber));
            
            // Runs after the state change, inside the same transaction. It compares UPK_BXI
            // against UPK_DTL for this note's key, with BOX as the box column and QTY as the line
            // column. An exception from it is caught below and rolls back the confirmation.
            DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                    "UPK_BXI",
                    "UPK_DTL",
                    new String[] {"UNIT_ID", "UPK_NUM"},
                    new Object[] {unitId, docNumber},
                    new String[] {"BOX"},
                    new String[] {"QTY"});
            
            // A null holder skips the reload and just reports success. Otherwise the result of get
            // is returned, and any exception from get is caught here and reported through error.
            return dataSets == null ? true
                : WaiterFactory.getWaiter(
                        UnpackingNoteHome.class)
                            .get(key, dataSets, error);
        } catch(Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }
    
    /**
     * Returns a confirmed note to PG so it can be edited again. It accepts only CN, not suspended
     * and not cancelled, so an executed note is refused. Unlike suspend or resume, it writes no
     * audit entry.
     */
    public boolean redo(Object key, VariantHolder<Object> dataSets, VariantHolder<String> error)
            throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            namedStatement.prepare("SELECT WAREH_ID FROM UPK"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            ResultSet result = namedStatement.executeQuery();
            result.next();
            BigDecimal warehId = result.getBigDecimal("WAREH_ID");
            result.close();
    
            // The redo right is checked against the warehouse stored on the note.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_REDO",
                                warehId, error))
                throw new Exception(error.value);
            
            //Concurrency control.
            namedStatement.prepare("UPDATE UPK SET PROGRESS = :NEW_PROGRESS"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("PROGRESS", "CN");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_PROGRESS", "PG");
            // A count of 0 raises MSG_DOC_CAN_NOT_BE_REDONE, and the rollback leaves the note
            // untouched.
            if (namedStatement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("UPK"),
                        docNumber));

            return dataSets == null ? true
                : WaiterFactory.getWaiter(
                        UnpackingNoteHome.class)
                            .get(key, dataSets, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets SUSPENDED to T on any note that is not cancelled and not already suspended, whatever
     * its PROGRESS. While a note is suspended, modify, remove, confirm, redo, abolish and execute
     * all fail their state conditions.
     */
    public boolean suspend(Object key, VariantHolder<Object> dataSets,
            VariantHolder<String> error) throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            namedStatement.prepare("SELECT WAREH_ID FROM UPK"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            ResultSet result = namedStatement.executeQuery();
            result.next();
            BigDecimal warehId = result.getBigDecimal("WAREH_ID");
            result.close();
    
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_SUSPEND",
                                warehId, error))
                throw new Exception(error.value);
            
            //Concurrency control.
            namedStatement.prepare("UPDATE UPK SET SUSPENDED = :NEW_SUSPENDED"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                    + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_SUSPENDED", "T");
            // A note that is already suspended or is cancelled gives a count of 0 and raises
            // MSG_DOC_CAN_NOT_BE_SUSPENDED.
            if (namedStatement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("UPK"),
                        docNumber));
            
            Object[] data = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    docNumber};
            WaiterFactory
                    .getWaiter(SysAuditHome.class)
                        .audit(unitId, "UNPACKING_NOTE_SUSPEND", data);

            // The audit entry is written before the reload, so a failing reload also rolls back
            // the audit together with the flag.
            return dataSets == null ? true
                : WaiterFactory.getWaiter(
                        UnpackingNoteHome.class)
                            .get(key, dataSets, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }
    
    /**
     * Reverse of suspend: only a suspended, non-cancelled note goes back to SUSPENDED F, and
     * PROGRESS stays as it was.
     */
    public boolean resume(Object key, VariantHolder<Object> dataSets,
            VariantHolder<String> error) throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            namedStatement.prepare("SELECT WAREH_ID FROM UPK"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            ResultSet result = namedStatement.executeQuery();
            result.next();
            BigDecimal warehId = result.getBigDecimal("WAREH_ID");
            result.close();
    
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_RESUME",
                                warehId, error))
                throw new Exception(error.value);

            //Concurrency control.
            namedStatement.prepare("UPDATE UPK SET SUSPENDED = :NEW_SUSPENDED"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                    + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("SUSPENDED", "T");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_SUSPENDED", "F");
            // A note that is not suspended, or is cancelled, gives a count of 0 and raises
            // MSG_DOC_CAN_NOT_BE_RESUMED.
            if (namedStatement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("UPK"),
                        docNumber));
            
            Object[] data = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    docNumber};
            WaiterFactory
                    .getWaiter(SysAuditHome.class)
                        .audit(unitId, "UNPACKING_NOTE_RESUME", data);

            return dataSets == null ? true
                : WaiterFactory.getWaiter(
                        UnpackingNoteHome.class)
                            .get(key, dataSets, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }
    
    /**
     * Marks a note cancelled by setting CANCELLED to T. The UPDATE requires the note to be neither
     * suspended nor already cancelled, and it limits PROGRESS through the bound list of values.
     */
    public boolean abolish(Object key, VariantHolder<Object> dataSets, VariantHolder<String> error)
            throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            namedStatement.prepare("SELECT WAREH_ID FROM UPK"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            ResultSet result = namedStatement.executeQuery();
            result.next();
            BigDecimal warehId = result.getBigDecimal("WAREH_ID");
            result.close();
    
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_ABOLIS",
                                warehId, error))
                throw new Exception(error.value);

            //Concurrency control.
            namedStatement.prepare("UPDATE UPK SET CANCELLED = :NEW_CANCELLED"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM"
                    + " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("PROG_1", "PG");
            namedStatement.setString("PROG_2", "CN");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_CANCELLED", "T");
            // A count of 0 raises MSG_DOC_CAN_NOT_BE_ABOLISHED. Once CANCELLED is T, every other
            // state method in this class finds no matching row.
            if (namedStatement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("UPK"),
                        docNumber));
            
            Object[] data = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    docNumber};
            WaiterFactory
                    .getWaiter(SysAuditHome.class)
                        .audit(unitId, "UNPACKING_NOTE_ABOLISH", data);

            // As in the other state methods, the note is reloaded only when a holder is supplied.
            return dataSets == null ? true
                : WaiterFactory.getWaiter(
                        UnpackingNoteHome.class)
                            .get(key, dataSets, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Executes a confirmed note in four steps. It flips the note from CN to EX, makes it effective
     * and stamps UPK_TIME. It then posts the box lines to stock through AssortedStockHome,
     * registers the product totals with SupplyHome and the grouped box lines with DemandBxiHome,
     * and writes an audit entry. Every posting shares one opTime and one transaction, so any
     * failure undoes the state change and every earlier posting.
     */
    public boolean execute(Object key, VariantHolder<Object> dataSets,
            VariantHolder<String> error) throws RemoteException {
        NamedStatement namedStatement;
        
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String docNumber = (String)((Object[])key)[1];
            // Taken once so that UPK_TIME and the stock movements carry the same instant.
            Date opTime = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();            
            
            //Concurrency control.
            namedStatement = new NamedStatement(
                    TxUnit.getConnection());
            // The state change runs before the warehouse is read and the right is checked. A note
            // that is not at CN, or is suspended or cancelled, fails here with
            // MSG_DOC_CAN_NOT_BE_EXECUTED and nothing is posted.
            namedStatement.prepare("UPDATE UPK SET PROGRESS = :NEW_PROGRESS"
                    + ", EFFECTIVE = :NEW_EFFECTIVE"
                    + ", UPK_TIME = :UPK_TIME"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM "
                    + " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            namedStatement.setString("PROGRESS", "CN");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_PROGRESS", "EX");
            namedStatement.setString("NEW_EFFECTIVE", "T");
            namedStatement.setTimestamp("UPK_TIME", new Timestamp(opTime.getTime()));
            if (namedStatement.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
                        DataModel.getDefault().getCaption("UPK"),
                        docNumber));
            
            // LOC_ADOPTED decides whether stock is posted per location; LOC_ID is used only when
            // it is true.
            namedStatement.prepare("SELECT WAREH_ID, LOC_ADOPTED, LOC_ID"
                    + " FROM UPK"
                    + " WHERE UNIT_ID = :UNIT_ID AND UPK_NUM = :UPK_NUM ");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            ResultSet result = namedStatement.executeQuery();
            result.next();
            BigDecimal warehId = result.getBigDecimal("WAREH_ID");
            boolean locAdopted = BoolStr.getBoolean(result.getString("LOC_ADOPTED"));
            BigDecimal locId = result.getBigDecimal("LOC_ID");
            result.close();
            
            // The right is validated after the update because the warehouse is read from the note.
            // A refusal rolls the update back through the catch.
            if (!WaiterFactory
                    .getWaiter(SysUserPaHome.class)
                        .validate(null, "UNPACKING_NOTE_EXECUTE",
                                warehId, error))
                throw new Exception(error.value);
            
            // The same lineList is passed to loadFromResultSet for each of the three postings
            // below.
            RecordSet lineList = new RecordSet();
            AssortedStockHome assortedStockHome = WaiterFactory
                    .getWaiter(AssortedStockHome.class);

            // Each box line becomes one stock line, with its BOX count as QTY and B.STK_ADOPTED
            // taken from the product class. When locations are adopted, the note's LOC_ID is
            // written into the SELECT as a constant column, so every line carries it. For example,
            // location 12 gives '12 AS LOC_ID, '.
            namedStatement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED,"
                    + " A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, "
                    + (locAdopted ? locId + " AS LOC_ID, " : "")
                    + "A.BOX AS QTY "
                    + "FROM UPK_BXI A " 
                    + "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.UPK_NUM = :UPK_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), lineList);
            // packLocation is used for location-tracked notes and pack otherwise. Both receive the
            // warehouse, document type UPK, the note key, opTime, the lines and the flag true.
            if (locAdopted) {
                if (!assortedStockHome.packLocation(warehId, "UPK", unitId, docNumber, opTime, lineList,
                        true, error))
                    throw new Exception(error.value);
            } else {
                if (!assortedStockHome.pack(warehId, "UPK", unitId, docNumber, opTime, lineList,
                        true, error))
                    throw new Exception(error.value);
            }
            
            // Detail lines are summed per product before SupplyHome sees them. For example, two
            // lines of product 5 with QTY 3 and 4 give one line of QTY 7.
            namedStatement.prepare("SELECT A.PROD_ID, SUM(A.QTY) AS QTY"
                    + " FROM UPK_DTL A"
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.UPK_NUM = :UPK_NUM"
                    + " GROUP BY A.PROD_ID");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), lineList);
            
            // SupplyHome registers the product totals under the document type UPK and the note's
            // unit and number.
            if (!WaiterFactory.getWaiter(SupplyHome.class)
                    .register(unitId, "UPK", docNumber, lineList, error))
                throw new Exception(error.value);

            // Box lines are grouped by class, color, edition and EGN_STR, with BOX summed. SAT_ID
            // and UNIT_QTY are not grouping keys, so MIN picks one value per group: rows with
            // SAT_ID 4 and 9 report 4.
            namedStatement.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION,"
                    + " A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY,"
                    + " SUM(A.BOX) AS QTY"
                    + " FROM UPK_BXI A"
                    + " WHERE A.UNIT_ID = :UNIT_ID AND A.UPK_NUM = :UPK_NUM"
                    + " GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("UPK_NUM", docNumber);                        
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), lineList);
            
            // DemandBxiHome receives the grouped box lines under the same UPK document key as the
            // supply registration.
            if (!WaiterFactory.getWaiter(DemandBxiHome.class)
                    .register(unitId, "UPK", docNumber, lineList, error))
                throw new Exception(error.value);

            // The audit entry uses the same owner code and number data as the other audited
            // actions.
            Object[] data = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    docNumber};
            WaiterFactory
                    .getWaiter(SysAuditHome.class)
                        .audit(unitId, "UNPACKING_NOTE_EXECUTE", data);

            // The reload happens last, so the returned header shows EX, EFFECTIVE T and the new
            // UPK_TIME.
            return dataSets == null ? true
                : WaiterFactory.getWaiter(
                        UnpackingNoteHome.class)
                            .get(key, dataSets, error);
        } catch (Exception e) {
            // The rollback also undoes any stock, supply or demand posting already made in this
            // call.
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }
}
