/*
 * Reads and writes box records for the BoxHome interface: a box header, its detail lines, a
 * per-class summary row and unique ids, plus the DOC_BOX rows that link a box to documents. Each
 * method opens a NamedStatement on the connection from TxUnit. Every writing method reports
 * failure by formatting the exception into the error holder, calling TxUnit.setRollback and
 * returning false. PROGRESS carries the life cycle: add and modify leave it at "PG", confirm moves
 * PG to CN, redo moves CN to PG, pack moves CN to PK, unpack moves PK to UP and reverseUnpack
 * moves UP to PK. Each of these moves is a conditional UPDATE, and its row count decides success.
 * The ByDoc methods collect box codes for a document and call the single-box attach-side method
 * through WaiterFactory for each code.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.product.barcode.homeintf.BarcodeHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.WedgeManager;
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
import java.util.Date;
import java.util.HashMap;

/**
 * <pre>
 * Title:        BoxWaiter
 * </pre>
 */

public class BoxWaiter implements BoxHome {
    /**
     * Header query shared by getStructure, get and list. Every join is LEFT OUTER, so a box still
     * comes back when its product class, product, SAT, manufacturer unit, source unit or operator
     * row is missing; the joined columns are then null. Column names here must stay in step with
     * the columnMap in list, because list filters and sorts through that map against this same
     * statement.
     */
    private static final String BOX_SELECT =
        "SELECT A.BOX_CODE, A.BXI_ENABLED, A.UID_ENABLED, A.COLOR_ID, " +
        "A.EDITION, A.EGN_STR, A.TTL_QTY, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, " +
        "F.UNIT_CODE AS SRC_DOC_UNIT_CODE, F.UNIT_NAME AS SRC_DOC_UNIT_NAME, " +
        "A.SRC_DOC_NUM, A.PROD_CLS_ID, B.PROD_CLS_CODE, " +
        "B.PROD_NAME, B.UID_ADOPTED, B.SPEC_GRP_ID, B.QTY_DIGIT, A.PROD_ID, C.PROD_CODE, A.SAT_ID, D.SAT_NUM, " +
        "A.BOX_STD_ID, A.EFFECTIVE, A.PROGRESS, A.OPR_ID, G.PRSNL_CODE AS OPR_NUM, " +
        "G.FULL_NAME AS OPR_NAME, A.UPD_TIME, B.MFR_ID, E.UNIT_CODE AS MFR_CODE, " +
        "E.UNIT_NAME AS MFR_NAME, A.REMARKS " +
        "FROM ((((((BOX A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
        "LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) " +
        "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))" +
        "LEFT OUTER JOIN SYS_UNIT E ON (B.MFR_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT F ON (A.SRC_DOC_UNIT_ID = F.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) ";
    /**
     * Detail query; the aliases A, B and C are relied on by the extender call in get. Both joins
     * are INNER, so a BOX_DTL row whose product or product class no longer exists is dropped from
     * the result rather than returned with nulls.
     */
    private static final String BOX_DTL_SELECT =
        "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, " +
        "C.PROD_CLS_CODE, C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, B.COLOR_ID, " +
        "B.EDITION, B.SPEC_ID, C.SPEC_GRP_ID, A.LINE_NUM, A.ROW_NUM, A.QTY FROM " +
        "(BOX_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN " +
        "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)";
    /**
     * Per-class summary for one box: one row per box, with UNIT_QTY taken from TTL_QTY and a
     * constant BOX of 1 so that callers can sum box counts. The last join reads a unit id out of
     * EGN_STR: when the string holds an '@', the text after it is turned into a number and matched
     * to SYS_UNIT; otherwise the join key is NULL and the unit columns stay null. For example,
     * "AB@42" has '@' at position 3, the substring from 4 is "42", and the row joins unit 42.
     */
    private static final String BOX_CLS_SELECT =
        "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.UID_ADOPTED, " +
        "B.QTY_DIGIT, B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, C.SAT_NUM, " +
        "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, " +
        "A.TTL_QTY AS UNIT_QTY, 1 AS BOX FROM " +
        "(((BOX A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN " +
        "SAT C ON (A.SAT_ID = C.SAT_ID)) " +
        " LEFT OUTER JOIN SYS_UNIT G ON " +
        "(G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, " +
        "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, " +
        "$STRLEN$(A.EGN_STR))), NULL))) ";
    /**
     * Unique-id rows of a box; callers add the WHERE clause.
     */
    private static final String BOX_UID_SELECT =
        "SELECT A.PROD_UID, A.PROD_ID FROM BOX_UID A";
    /**
     * Holds no state; every method gets its connection from TxUnit and its collaborators from
     * WaiterFactory on each call.
     */
    public BoxWaiter() { // constructor
    }
    /* inherit */
    public boolean getStructure(VariantHolder<Object> records,
                                VariantHolder<String> error)
        throws RemoteException {
        try {
            // Callers may pass their own array instead. Slots 0 to 2 are read without a length
            // check, so the array needs at least three entries; a null entry skips that query, and
            // a fourth entry is optional.
            if (records.value == null)
                records.value = new RecordSet [] {new TransientRecordSet(),
                                                  new TransientRecordSet(),
                                                  new TransientRecordSet(),
                                                  new TransientRecordSet()};

            RecordSet boxRecords = ((RecordSet [])records.value)[0];
            RecordSet detailRecords = ((RecordSet [])records.value)[1];
            RecordSet clsRecords = ((RecordSet [])records.value)[2];
            // A three-element array is accepted, in which case no unique-id structure is loaded.
            RecordSet uidRecords = null;
            if(((RecordSet[])records.value).length>=4){
                uidRecords=((RecordSet [])records.value)[3];
            }
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (boxRecords != null) {
                // "WHERE 1 = 2" can never be true, so each query returns no rows and only the
                // column layout is loaded into the record set. This gives callers empty sets
                // shaped exactly like those get fills.
                ns.prepare(BOX_SELECT + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  boxRecords);
            }
            if (detailRecords != null) {
                ns.prepare(BOX_DTL_SELECT + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  detailRecords);
            }
            if(clsRecords != null) {
                ns.prepare(BOX_CLS_SELECT + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  clsRecords);
            }
            if(uidRecords != null) {
                ns.prepare(BOX_UID_SELECT + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  uidRecords);
            }

            // The same statement object is re-prepared for each query above and closed once here.
            ns.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }
    /* inherit */
    public boolean get(Object key, VariantHolder<Object> records,
                       VariantHolder<String> error) throws RemoteException {
        try {
            String boxCode = (String)key;

            // When records is null, the method only tests whether the box exists and loads
            // nothing. When records holds an array, its first three slots are read without a
            // length check.
            if (records != null && records.value == null)
                records.value = new RecordSet [] {new TransientRecordSet(),
                                                  new TransientRecordSet(),
                                                  new TransientRecordSet(),
                                                  new TransientRecordSet()};

            // Each of these is null when records is null; every query below is skipped when its
            // target is null.
            RecordSet boxRecords =
                (records != null) ? ((RecordSet [])records.value)[0] : null;
            RecordSet detailRecords =
                (records != null) ? ((RecordSet [])records.value)[1] : null;
            RecordSet clsRecords =
                (records != null) ? ((RecordSet [])records.value)[2] : null;
            RecordSet uidRecords = null;
            if(records != null && ((RecordSet[])records.value).length >= 4) {
                uidRecords =
                    ((RecordSet [])records.value)[3];
            }
            boolean result = false;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The header query alone decides the result. The detail, class and id queries run
            // whatever it finds, and on an unknown code they just load empty sets.
            ns.prepare(BOX_SELECT + " WHERE A.BOX_CODE = :BOX_CODE");
            ns.setString("BOX_CODE", boxCode);

            ResultSet rs = ns.executeQuery();

            // With a target set, existence is judged by whether any row was loaded. Without one, a
            // single rs.next() is enough, and the result set is closed by hand because no helper
            // consumes it.
            if (boxRecords != null) {
                RecordSetHelper.loadFromResultSet(rs, boxRecords);
                result = boxRecords.recordCount() > 0;
            } else {
                result = rs.next();
                rs.close();
            }
            if (detailRecords != null) {
                // The detail SQL is passed through DocProductClassSQLExtender with the "BOX"
                // formula and the aliases "C;B" before the box filter is appended. Whatever the
                // extender adds therefore sits in front of the WHERE clause.
                ns.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.
                                                             getFormula("BOX"),
                                                             BOX_DTL_SELECT,
                                                             "C;B") +

                           "WHERE A.BOX_CODE = :BOX_CODE");
                ns.setString("BOX_CODE", boxCode);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  detailRecords);
            }
            if (clsRecords != null) {
                // Only a box flagged BXI_ENABLED = "T" yields a class row, so a box without that
                // flag gets an empty clsRecords even when it exists.
                ns.prepare(DocProductClassSQLExtender.
                           extend(DocProductClassSQLExtender.getFormula("BOX"),
                                  BOX_CLS_SELECT, "B") +
                           "WHERE A.BOX_CODE = :BOX_CODE " +
                           "AND A.BXI_ENABLED = :BXI_ENABLED");
                ns.setString("BOX_CODE", boxCode);
                ns.setString("BXI_ENABLED", "T");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  clsRecords);
            }
            if (uidRecords != null) {
                ns.prepare(BOX_UID_SELECT + " WHERE A.BOX_CODE = :BOX_CODE");
                ns.setString("BOX_CODE", boxCode);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                  uidRecords);
            }

            // Not finding the box is not an exception here: the message is built from the
            // "MSG_UNKNOWN_OBJECT" sentence with the "BOX" caption and the code, and false is
            // returned.
            if (!result) {
                error.value = MessageFormat.format(DataModel.getDefault().
                                                   getSentence("MSG_UNKNOWN_OBJECT"),
                                                   new Object[] {DataModel.getDefault().getCaption("BOX"),
                                                   boxCode});
            }

            ns.close();
            return result;
        } catch (Exception ex) {
            // Unlike the other readers, get turns any failure into a RemoteException instead of
            // filling error and returning false.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }
    /* inherit */
    public boolean list(Object key, VariantHolder<Object> records,
                        VariantHolder<String> error) throws RemoteException {
        try {
            // list works on a single record set, not the four-slot array used by get.
            RecordSet boxRecords = (RecordSet)records.value;
            // Maps each column name callers may use in the filter key to its qualified column in
            // BOX_SELECT, so that joined names such as MFR_CODE resolve to E.UNIT_CODE. A column
            // left out of this map is one ProvideHelper has no qualified name for.
            HashMap<String, String> columnMap = new HashMap<String, String>();

            columnMap.put("BOX_CODE", "A.BOX_CODE");
            columnMap.put("BXI_ENABLED", "A.BXI_ENABLED");
            columnMap.put("UID_ENABLED","A.UID_ENABLED");
            columnMap.put("COLOR_ID", "A.COLOR_ID");
            columnMap.put("EDITION", "A.EDITION");
            columnMap.put("EGN_STR", "A.EGN_STR");
            columnMap.put("TTL_QTY", "A.TTL_QTY");
            columnMap.put("SRC_DOC_TYPE", "A.SRC_DOC_TYPE");
            columnMap.put("SRC_DOC_UNIT_ID", "A.SRC_DOC_UNIT_ID");
            columnMap.put("SRC_DOC_NUM", "A.SRC_DOC_NUM");
            columnMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            columnMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
            columnMap.put("MFR_ID", "B.MFR_ID");
            columnMap.put("MFR_CODE", "E.UNIT_CODE");
            columnMap.put("MFR_NAME", "E.UNIT_NAME");
            columnMap.put("PROD_NAME", "B.PROD_NAME");
            columnMap.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
            columnMap.put("QTY_DIGIT", "B.QTY_DIGIT");
            columnMap.put("PROD_ID", "A.PROD_ID");
            columnMap.put("PROD_CODE", "C.PROD_CODE");
            columnMap.put("SAT_ID", "A.SAT_ID");
            columnMap.put("SAT_NUM", "D.SAT_NUM");
            columnMap.put("BOX_STD_ID", "A.BOX_STD_ID");
            columnMap.put("EFFECTIVE", "A.EFFECTIVE");
            columnMap.put("PROGRESS", "A.PROGRESS");
            columnMap.put("REMARKS","A.REMARKS");
            columnMap.put("OPR_ID", "A.OPR_ID");
            columnMap.put("OPR_NUM", "G.PRSNL_CODE");
            columnMap.put("OPR_NAME", "G.FULL_NAME");
            columnMap.put("UPD_TIME", "A.UPD_TIME");

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The BOX_VIEW right is checked before any query runs; a refusal leaves its text in
            // error and is rethrown so the catch block formats it.
            if (!WaiterFactory.
                  getWaiter(SysUserPaHome.class).
                validate(null, "BOX_VIEW", Global.UNKNOWN_ID, error)){
                throw new Exception(error.value);
            }

            // ProvideHelper builds the full statement on ns from BOX_SELECT, the caller's key and
            // the column map, with BOX_CODE passed as the key column. The empty strings are passed
            // through as given.
            ProvideHelper.composeSql(ns, BOX_SELECT, "", "", "",
                                     "BOX_CODE", key, columnMap);

            RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                              boxRecords);
            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }
    /* inherit */
    public boolean add(Object key, Object records,
                       VariantHolder<Object> newKey,
                       VariantHolder<Object> storedRecords,
                       VariantHolder<String> error) throws RemoteException {
        try {
            // records must be an array of at least three DeltaRecordSet entries in the order box,
            // detail, class; a fourth holds unique ids. The class set is never saved here and is
            // only copied into storedRecords.
            DeltaRecordSet boxRecords = ((DeltaRecordSet [])records)[0];
            DeltaRecordSet detailRecords = ((DeltaRecordSet [])records)[1];
            DeltaRecordSet clsRecords = ((DeltaRecordSet [])records)[2];
            DeltaRecordSet uidRecords = null;
            if(((DeltaRecordSet [])records).length >= 4){
                uidRecords = ((DeltaRecordSet [])records)[3];
            }

            // Exactly one header record is required, and its state must be 1. Anything else fails
            // with an IllegalArgumentException that has no message.
            if (boxRecords.recordCount() != 1 ||
                boxRecords.getState(0) != 1)
                throw new IllegalArgumentException();

            // The BOX_ADD right is checked before anything is written.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "BOX_ADD", Global.UNKNOWN_ID, error)){
                throw new Exception(error.value);
            }

            SysInformationHome sysInformationHome =
                WaiterFactory.
                getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            String boxCode = "";
            // A null or empty BOX_CODE is replaced by the next number from SysRefNumberHome under
            // the "BOX_CODE" series; otherwise the caller's code is kept.
            if (boxRecords.getNewRecord(0).getField("BOX_CODE").isNull() ||
                boxRecords.getNewRecord(0).getField("BOX_CODE").getString().
                length() == 0) {
                SysRefNumberHome sysRefNumberHome =
                    WaiterFactory.
                    getWaiter(SysRefNumberHome.class);

                boxCode = (String)sysRefNumberHome.fetch("BOX_CODE", null, 1);
            } else {
                boxCode = boxRecords.getNewRecord(0).getField("BOX_CODE").
                    getString();
            }

            SysParameterHome sysParameterHome =
                WaiterFactory.getWaiter(SysParameterHome.
                class);
            // When BOX_CODE_BARCODE_TYPE is "EAN" in any letter case, codes of up to 12 characters
            // are right-padded with '0' to 12 characters and then replaced by
            // BarcodeHome.calculate("EAN", code). For example, "12345" becomes "123450000000"
            // before the call. Codes longer than 12 characters are used unchanged.
            if (sysParameterHome.getValue("BOX_CODE_BARCODE_TYPE").
                equalsIgnoreCase("EAN")) { // 如果是EAN码则进行计算码位
                if (boxCode.length() <= 12) {
                    if (boxCode.length() < 12) {
                        boxCode += StringUtilities.
                            stringOfChar('0', 12 - boxCode.length());
                    }
                    BarcodeHome barcodeHome = WaiterFactory.
                        getWaiter(BarcodeHome.class);
                    boxCode = barcodeHome.calculate("EAN", boxCode);
                }
            }

            // The key is fixed before saving, because it is handed to the resolver and
            // WedgeManager below and returned to the caller.
            newKey.value = boxCode;

            // TTL_QTY starts at zero, so a box saved without detail lines keeps 0. The operator
            // fields come from the session topics USER_ID, USER_NUMBER and USER_NAME. EFFECTIVE
            // and PROGRESS are forced to "F" and "PG" whatever the caller sent.
            boxRecords.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            boxRecords.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            boxRecords.getNewRecord(0).getField("OPR_NUM").setString( (String)
                WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            boxRecords.getNewRecord(0).getField("OPR_NAME").setString( (String)
                WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            boxRecords.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
            boxRecords.getNewRecord(0).getField("EFFECTIVE").setString("F");
            boxRecords.getNewRecord(0).getField("PROGRESS").setString("PG");

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();

            resolveHelper.table = "BOX";
            // option stays 1 for every later save on this helper, including the detail and
            // unique-id tables.
            resolveHelper.option = 1;

            HashMap<String, Object> fkVals =
                new HashMap<String, Object>();

            // The helper receives the new code under BOX_CODE. It is set once and reused for every
            // table saved through this helper below.
            fkVals.put("BOX_CODE", newKey.value);
            resolveHelper.foreignKeyValues = fkVals;
            // The EigenStringHome resolve listener takes part only in the header save; it is
            // cleared right after, so the detail and unique-id saves run without it.
            resolveHelper.listener = WaiterFactory.
                                      getWaiter(EigenStringHome.class).
                getResolveListener();

            // The header is saved first, before any child table.
            resolveHelper.save(boxRecords);
            resolveHelper.listener = null;

            // detailRecords is used without a null check, so slot 1 must be present. Only when it
            // has records are the lines saved and a total taken.
            if (detailRecords.recordCount() > 0) {
                resolveHelper.table = "BOX_DTL";
                resolveHelper.save(detailRecords);

                // The helper is asked for one aggregate over QTY into TTL_QTY against "BOX", and
                // the first value it returns is copied into the in-memory header. This way
                // storedRecords reports the total rather than the zero set above.
                Object[] tmpValues = resolveHelper.aggregate(new ResolveHelper.
                    Aggregate[] {
                    new ResolveHelper.Aggregate(0, "QTY",
                                                "TTL_QTY")}, "BOX");
                if (boxRecords.recordCount() == 1)
                    boxRecords.getNewRecord(0).getField("TTL_QTY").
                        setNumber((BigDecimal) tmpValues[0]);
            }

            // The unique-id set is optional: it is saved only when a fourth slot was given and it
            // holds records.
            if(uidRecords != null && uidRecords.recordCount() > 0){
                resolveHelper.table = "BOX_UID";
                resolveHelper.save(uidRecords);
            }
            // When the caller wants the stored state back, each input set is copied into a fresh
            // four-slot array. Slot 3 stays an empty DeltaRecordSet when no unique ids were
            // passed.
            if (storedRecords != null) {
                DeltaRecordSet [] storedDeltas =
                    new DeltaRecordSet [] {new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet()};

                RecordSetHelper.saveToDeltaRecordSet(boxRecords,
                    storedDeltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(detailRecords,
                    storedDeltas[1]);
                RecordSetHelper.saveToDeltaRecordSet(clsRecords,
                    storedDeltas[2]);
                if(uidRecords != null){
                    RecordSetHelper.saveToDeltaRecordSet(uidRecords,
                        storedDeltas[3]);
                }

                storedRecords.value = storedDeltas;
            }

            // Runs whatever WedgeManager holds for this class name plus ".add", passing the new
            // box code; a failure there also ends in the catch block and a rollback.
            WedgeManager.run(BoxWaiter.class.getName() + ".add", newKey.value);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            // TxUnit.setRollback is called after error is filled, so the header and child rows
            // saved above are not kept with a false result.
            TxUnit.setRollback();
            return false;
        }
    }
    /* inherit */
    public boolean modify(Object key, Object records,
                          VariantHolder<Object> newKey,
                          VariantHolder<Object> storedRecords,
                          VariantHolder<String> error) throws RemoteException {
        try {
            DeltaRecordSet boxRecords = ((DeltaRecordSet [])records)[0];
            DeltaRecordSet detailRecords = ((DeltaRecordSet [])records)[1];
            DeltaRecordSet clsRecords = ((DeltaRecordSet [])records)[2];
            DeltaRecordSet uidRecords = null;
            if(((DeltaRecordSet [])records).length >= 4){
                uidRecords = ((DeltaRecordSet [])records)[3];
            }

            // modify requires exactly one header record in state 2.
            if (boxRecords.recordCount() != 1 ||
                boxRecords.getState(0) != 2)
                throw new IllegalArgumentException();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "BOX_MODIFY", Global.UNKNOWN_ID, error)){
                throw new Exception(error.value);
            }

            SysInformationHome sysInformationHome =
                WaiterFactory.
                getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            // The operator and time are restamped from the session on each modify. EFFECTIVE and
            // PROGRESS are set in memory but excluded from the save further down.
            boxRecords.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            boxRecords.getNewRecord(0).getField("OPR_NUM").setString((String)
                WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            boxRecords.getNewRecord(0).getField("OPR_NAME").setString((String)
                WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            boxRecords.getNewRecord(0).getField("UPD_TIME").setTimestamp(now);
            boxRecords.getNewRecord(0).getField("EFFECTIVE").setString("F");
            boxRecords.getNewRecord(0).getField("PROGRESS").setString("PG");

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();

            // A null newKey keeps the old code. A different newKey, compared as text, renames the
            // box in BOX and in the BOX_DTL and BOX_UID child tables before anything else is
            // written.
            if (newKey.value == null){
                newKey.value = key;
            }else if (!key.toString().equals(newKey.value.toString())) {
                resolveHelper.table = "BOX";
                resolveHelper.childTables = new String [] {"BOX_DTL", "BOX_UID"};
                resolveHelper.changeKey(key, newKey.value);
                // childTables is cleared so that the saves below do not treat the child tables as
                // part of the header.
                resolveHelper.childTables = null;
            }

            String boxCode = (String)newKey.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // This no-op UPDATE only counts rows: it matches one row when the box, under its
            // possibly new code, exists with PROGRESS "PG". A box in any other state, or a missing
            // box, cannot be modified. It runs after changeKey, so a rename of a box not in "PG"
            // is undone by the rollback.
            ns.prepare(
                "UPDATE BOX SET PROGRESS = PROGRESS WHERE BOX_CODE = " +
                ":BOX_CODE AND PROGRESS = :PROGRESS ");
            ns.setString("BOX_CODE", boxCode);
            ns.setString("PROGRESS", "PG");

            if (ns.executeUpdate() != 1) { // 业务逻辑冲突
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), new Object[] {
                    DataModel.getDefault().getCaption(
                    "BOX"),
                    boxCode
                }));
            }

            // The same helper is reused for the header save, so table and option are set again
            // after the changeKey step.
            resolveHelper.table = "BOX";
            resolveHelper.option = 1;

            HashMap<String, Object> fkVals =
                new HashMap<String, Object>();

            fkVals.put("BOX_CODE", boxCode);
            resolveHelper.foreignKeyValues = fkVals;
            // EFFECTIVE and PROGRESS are left out of the header save, so the "F" and "PG" set
            // above never overwrite the stored values; only confirm, redo, pack and the unpack
            // methods change those columns.
            resolveHelper.omitFields = new String [] {"EFFECTIVE",
                "PROGRESS"};
            resolveHelper.listener = WaiterFactory.
                                      getWaiter(EigenStringHome.class).
                getResolveListener();

            resolveHelper.save(boxRecords);
            resolveHelper.listener = null;

            // Same as in add: detail lines are saved and their QTY total copied into the in-memory
            // TTL_QTY. When there are no detail records, the header keeps whatever TTL_QTY the
            // caller sent.
            if (detailRecords.recordCount() > 0) {
                resolveHelper.table = "BOX_DTL";
                resolveHelper.save(detailRecords);

                Object[] tmpValues = resolveHelper.aggregate(new ResolveHelper.
                    Aggregate[] {
                    new ResolveHelper.Aggregate(0, "QTY",
                                                "TTL_QTY")}, "BOX");
                boxRecords.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal)
                    tmpValues[0]);
            }
            if(uidRecords != null && uidRecords.recordCount() > 0){
                resolveHelper.table = "BOX_UID";
                resolveHelper.save(uidRecords);
            }
            if (storedRecords != null) {
                DeltaRecordSet [] storedDeltas =
                    new DeltaRecordSet [] {new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet(),
                                           new DeltaRecordSet()};

                RecordSetHelper.saveToDeltaRecordSet(boxRecords,
                    storedDeltas[0]);
                RecordSetHelper.saveToDeltaRecordSet(detailRecords,
                    storedDeltas[1]);
                RecordSetHelper.saveToDeltaRecordSet(clsRecords,
                    storedDeltas[2]);
                if(uidRecords != null){
                    RecordSetHelper.saveToDeltaRecordSet(uidRecords,
                        storedDeltas[3]);
                }
                storedRecords.value = storedDeltas;
            }

            // The WedgeManager hook receives the original key, not the renamed code.
            WedgeManager.run(BoxWaiter.class.getName() + ".modify", key);

            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }
    /* inherit */
    public boolean remove(Object key, VariantHolder<String> error) throws
        RemoteException {
        try {
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The BOX_DELETE right is checked before the state check.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "BOX_DELETE", Global.UNKNOWN_ID, error)){
                throw new Exception(error.value);
            }

            // The no-op UPDATE confirms the box exists with PROGRESS "PG" or "CN". Boxes at PK or
            // UP, or unknown codes, fail with "MSG_DOC_CAN_NOT_BE_DELETED".
            ns.prepare("UPDATE BOX SET PROGRESS = PROGRESS WHERE BOX_CODE = " +
                       ":BOX_CODE AND PROGRESS IN (:PROG_1, :PROG_2)");
            ns.setString("BOX_CODE", boxCode);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");

            if (ns.executeUpdate() != 1) { // 业务逻辑冲突
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_DELETED"), new Object[] {
                    DataModel.getDefault().getCaption(
                    "BOX"),
                    boxCode
                }));
            }

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "BOX";
            // BOX_DTL and BOX_UID are given as child tables so that removeByKey is asked to delete
            // them together with the header.
            resolveHelper.childTables = new String [] {"BOX_DTL","BOX_UID"};
            resolveHelper.removeByKey(key);

            ns.close();

            // The delete is audited under "BOX_NOTE_DELETE" with the session's OWNER_CODE and the
            // box code. The audit runs last, so its failure also rolls back the delete.
            Object[] s = new Object[] {WaiterFactory.getSession().getContext().
                                       getTopic("OWNER_CODE"), boxCode};

            WaiterFactory.getWaiter(SysAuditHome.class).
                audit(null, "BOX_NOTE_DELETE", s);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }
    /* inherit */
    public boolean confirm(Object key, VariantHolder<Object> records,
                           VariantHolder<String> error) throws RemoteException {
        try {
            String boxCode = (String)key;

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "BOX_CONFIRM", Global.UNKNOWN_ID, error)){
                throw new Exception(error.value);
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            // When PRODUCT_GLOBAL_EDITION is set, any detail line whose product has that edition
            // blocks confirmation with "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED". An empty parameter
            // skips the check.
            String globalEdition = sysParameterHome.getValue("PRODUCT_GLOBAL_EDITION");

            if (globalEdition.length() > 0) {
                ns.prepare(
                    "SELECT COUNT(*) AS CNT FROM BOX_DTL A INNER JOIN PRODUCT B ON " +
                    "(A.PROD_ID = B.PROD_ID) WHERE A.BOX_CODE = " +
                    ":BOX_CODE AND B.EDITION = :EDITION");
                ns.setString("BOX_CODE", boxCode);
                ns.setString("EDITION", globalEdition);

                ResultSet rs = ns.executeQuery();

                if (rs.next() && rs.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                        new Object[] {
                        DataModel.getDefault().getCaption("BOX"),
                        boxCode
                    }));
                }
            }

            // Both switches come from pattern tables stored in system parameters, looked up with
            // the single code "BOX" and turned into booleans with BoolStr.
            boolean clearZeros = BoolStr.getBoolean(new PatternedCodeTable(
                sysParameterHome.getValue(
                "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_" +
                "CONFIRMED")).get(new String [] {"BOX"},
                null));

            boolean checkEmpty = BoolStr.getBoolean(new PatternedCodeTable(
                sysParameterHome.getValue(
                "DOC_EMPTY_DETAIL_CHECK_WHEN_" +
                "CONFIRMED")).get(new String [] {"BOX"},
                null));

            // Zero-quantity lines are deleted before the empty check runs. With both switches on,
            // a box whose only lines have QTY 0 loses them all and then fails the empty check.
            if (clearZeros) { //?在确认时清除零数量
                ns.prepare("DELETE FROM BOX_DTL WHERE BOX_CODE = " +
                           ":BOX_CODE AND QTY = 0");

                ns.setString("BOX_CODE", boxCode);
                ns.executeUpdate();
            }
            if (checkEmpty) { //?在确认时检查空
                ns.prepare("SELECT COUNT(*) AS CNT FROM BOX_DTL WHERE " +
                           "BOX_CODE = :BOX_CODE");

                ns.setString("BOX_CODE", boxCode);

                ResultSet rs = ns.executeQuery();

                // A missing count row is treated as empty. The message is put in error and also
                // thrown, so the catch block formats it again.
                if (!rs.next() || rs.getInt("CNT") == 0) {
                    error.value = MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                        new Object[] {DataModel.getDefault().getCaption("BOX"),
                        boxCode});
                    throw new Exception(error.value);
                }
                rs.close();
            }

            // Moves PROGRESS from "PG" to "CN". If no row matches, the box is already past "PG" or
            // does not exist, and the zero-line deletion above is rolled back with the rest.
            ns.prepare(
                "UPDATE BOX SET PROGRESS = :NEW_PROGRESS WHERE BOX_CODE = " +
                ":BOX_CODE AND PROGRESS = :PROGRESS ");
            ns.setString("BOX_CODE", boxCode);
            ns.setString("PROGRESS", "PG");
            ns.setString("NEW_PROGRESS", "CN");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED")
                    , new Object[] {
                    DataModel.getDefault().getCaption(
                    "BOX"),
                    boxCode
                }));
            }

            //记录物品类别
            BigDecimal prodClsId = null;
            BigDecimal colorId = null;
            String edition = null;
            BigDecimal prodId = null;
            // Derives single values for the header from the detail lines. For each column, MIN
            // equal to MAX means every non-null line agrees, and that value is kept; otherwise the
            // header gets null. For example, lines with product classes 7 and 7 give 7, while 7
            // and 9 give null. SQL MIN and MAX skip nulls, so lines of 5 and null give 5, and a
            // box with no lines gives null for all four.
            ns.prepare("SELECT MAX(B.PROD_CLS_ID) AS MAX_PROD_CLS_ID, " +
                       "MIN(B.PROD_CLS_ID) AS MIN_PROD_CLS_ID, " +
                       "MAX(B.COLOR_ID) AS MAX_COLOR_ID, " +
                       "MIN(B.COLOR_ID) AS MIN_COLOR_ID, " +
                       "MAX(B.EDITION) AS MAX_EDITION, " +
                       "MIN(B.EDITION) AS MIN_EDITION, " +
                       "MAX(A.PROD_ID) AS MAX_PROD_ID, " +
                       "MIN(A.PROD_ID) AS MIN_PROD_ID " +
                       "FROM BOX_DTL A INNER JOIN PRODUCT B ON " +
                       "(A.PROD_ID = B.PROD_ID) " +
                       "WHERE BOX_CODE = :BOX_CODE");
            ns.setString("BOX_CODE", boxCode);
            ResultSet rs = ns.executeQuery();

            if (rs.next()) {
                BigDecimal maxProdClsId = rs.getBigDecimal("MAX_PROD_CLS_ID");
                BigDecimal minProdClsId = rs.getBigDecimal("MIN_PROD_CLS_ID");
                if ((maxProdClsId != null && minProdClsId != null) &&
                    maxProdClsId.equals(minProdClsId)) {
                    prodClsId = maxProdClsId;
                }

                BigDecimal maxColorId = rs.getBigDecimal("MAX_COLOR_ID");
                BigDecimal minColorId = rs.getBigDecimal("MIN_COLOR_ID");
                if ((maxColorId != null && minColorId != null) &&
                    maxColorId.equals(minColorId)) {
                    colorId = maxColorId;
                }

                String maxEdition = rs.getString("MAX_EDITION");
                String minEdition = rs.getString("MIN_EDITION");
                if ((maxEdition != null && minEdition != null) &&
                    maxEdition.equals(minEdition)) {
                    edition = maxEdition;
                }

                BigDecimal maxProdId = rs.getBigDecimal("MAX_PROD_ID");
                BigDecimal minProdId = rs.getBigDecimal("MIN_PROD_ID");
                if ((maxProdId != null && minProdId != null) &&
                    maxProdId.equals(minProdId)) {
                    prodId = maxProdId;
                }
            }
            rs.close();

            // The header is always overwritten, so any previous PROD_CLS_ID, COLOR_ID, EDITION or
            // PROD_ID is replaced, with null where the lines differ.
            ns.prepare("UPDATE BOX SET PROD_CLS_ID = :PROD_CLS_ID, COLOR_ID = :COLOR_ID, " +
                       "EDITION = :EDITION, PROD_ID = :PROD_ID WHERE BOX_CODE = :BOX_CODE");
            ns.setString("BOX_CODE", boxCode);
            ns.setBigDecimal("PROD_CLS_ID", prodClsId);
            ns.setBigDecimal("COLOR_ID", colorId);
            ns.setString("EDITION", edition);
            ns.setBigDecimal("PROD_ID", prodId);
            ns.executeUpdate();

            ns.close();

            WedgeManager.run(BoxWaiter.class.getName() + ".confirm", key);

            // With records given, the result is a fresh read through BoxHome.get, so the return
            // value is get's and a failed reread returns false even though the update went
            // through. With no records, the result is simply true.
            return (records == null)? true: WaiterFactory.
                                             getWaiter(BoxHome.class).get(key,
                records,
                error);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }
    /* inherit */
    public boolean redo(Object key, VariantHolder<Object> records,
                        VariantHolder<String> error) throws RemoteException {
        try {
            String boxCode = (String)key;

            // The BOX_REDO right is checked before the box changes state.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "BOX_REDO", Global.UNKNOWN_ID, error)){
                throw new Exception(error.value);
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Sends a "CN" box back to "PG" and clears PROD_ID, the single-product value confirm
            // may have set. PROD_CLS_ID, COLOR_ID and EDITION are kept.
            ns.prepare(
                "UPDATE BOX SET PROGRESS = :NEW_PROGRESS, PROD_ID = NULL WHERE BOX_CODE = " +
                ":BOX_CODE AND PROGRESS = :PROGRESS ");
            ns.setString("BOX_CODE", boxCode);
            ns.setString("PROGRESS", "CN");
            ns.setString("NEW_PROGRESS", "PG");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_REDONE")
                    , new Object[] {
                    DataModel.getDefault().getCaption(
                    "BOX"),
                    boxCode
                }));
            }
            ns.close();

            WedgeManager.run(BoxWaiter.class.getName() + ".redo", key);

            return (records == null)? true: WaiterFactory.
                                             getWaiter(BoxHome.class).get(key,
                records,
                error);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }
    /* inherit */
    public boolean pack(Object key, VariantHolder<Object> records,
                        VariantHolder<String> error) {
        try {
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Moves "CN" to "PK" and sets EFFECTIVE to "T", the flag that the sumUpByDoc queries
            // require. If no row matches, the error uses the "BOX_PACK" caption as the action
            // name.
            ns.prepare("UPDATE BOX SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE BOX_CODE = " +
                       ":BOX_CODE AND PROGRESS = :PROGRESS");
            ns.setString("BOX_CODE", boxCode);
            ns.setString("PROGRESS", "CN");
            ns.setString("EFFECTIVE", "T");
            ns.setString("NEW_PROGRESS", "PK");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_ACTION")
                    , new Object[] {
                    DataModel.getDefault().getCaption(
                    "BOX"),
                    boxCode,
                    DataModel.getDefault().getCaption("BOX_PACK")
                }));
            }
            ns.close();

            // Packing is audited under "BOX_NOTE_PACK" with the session's OWNER_CODE and the box
            // code, before the WedgeManager hook runs.
            Object[] s = new Object[] {WaiterFactory.getSession().getContext().
                                       getTopic("OWNER_CODE"), boxCode};

            WaiterFactory.getWaiter(SysAuditHome.class).
                audit(null, "BOX_NOTE_PACK", s);

            WedgeManager.run(BoxWaiter.class.getName() + ".pack", key);

            return (records == null)? true: WaiterFactory.
                                             getWaiter(BoxHome.class).get(key,
                records,
                error);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }
    /* inherit */
    public boolean unpack(Object key, VariantHolder<Object> records,
                          VariantHolder<String> error) {
        try {
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Moves "PK" to "UP" and sets EFFECTIVE back to "F", so the box drops out of the
            // sumUpByDoc totals.
            ns.prepare("UPDATE BOX SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE BOX_CODE = " +
                       ":BOX_CODE AND PROGRESS = :PROGRESS");
            ns.setString("BOX_CODE", boxCode);
            ns.setString("PROGRESS", "PK");
            ns.setString("EFFECTIVE","F");
            ns.setString("NEW_PROGRESS", "UP");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_ACTION")
                    , new Object[] {
                    DataModel.getDefault().getCaption(
                    "BOX"),
                    boxCode,
                    DataModel.getDefault().getCaption("BOX_UNPACK")
                }));
            }

            //关闭单据箱
            ns.prepare("UPDATE DOC_BOX SET CLOSED = :NEW_CLOSED "+
                "WHERE BOX_CODE = :BOX_CODE AND CLOSED = :CLOSED");
            ns.setString("BOX_CODE",boxCode);
            ns.setString("CLOSED","F");
            ns.setString("NEW_CLOSED","T");

            // Sets CLOSED to "T" on every DOC_BOX link of this box that is still "F". The count is
            // not checked, so a box with no open links unpacks normally; no BoxedStockHome call is
            // made for these links.
            ns.executeUpdate();

            ns.close();

            WedgeManager.run(BoxWaiter.class.getName() + ".unpack", key);

            return (records == null)? true: WaiterFactory.
                                             getWaiter(BoxHome.class).get(key,
                records,
                error);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean reverseUnpack(Object key, VariantHolder<Object> records, VariantHolder<String> error){
        try{
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Reverses unpack: "UP" goes back to "PK" and EFFECTIVE to "T". Links closed by unpack
            // are not reopened here. The failure message reuses the "BOX_PACK" caption.
            ns.prepare("UPDATE BOX SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :EFFECTIVE WHERE BOX_CODE = " +
                       ":BOX_CODE AND PROGRESS = :PROGRESS");
            ns.setString("BOX_CODE", boxCode);
            ns.setString("PROGRESS", "UP");
            ns.setString("EFFECTIVE", "T");
            ns.setString("NEW_PROGRESS", "PK");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_ACTION")
                    , new Object[] {
                    DataModel.getDefault().getCaption(
                    "BOX"),
                    boxCode,
                    DataModel.getDefault().getCaption("BOX_PACK")
                }));
            }
            ns.close();

            WedgeManager.run(BoxWaiter.class.getName() + ".reverseUnpack", key);

            return (records == null) ? true : WaiterFactory.getWaiter(BoxHome.class).get(key, records, error);

        }catch(Exception ex){
            ExceptionFormat.format(ex,error);
            TxUnit.setRollback();
            return false;
        }
    }
    /* inherit */
    public boolean attach(Object key, String docType, BigDecimal docUnitId,
                          String docNum, BigDecimal warehId, String stkType, boolean closed,
                          VariantHolder<String> error) throws RemoteException {
        try {
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // Inserts one link row; CLOSED is stored as "T" when closed is true and "F" otherwise.
            ns.prepare(
                "INSERT INTO DOC_BOX (DOC_TYPE, DOC_UNIT_ID, DOC_NUM, " +
                "BOX_CODE, WAREH_ID, STK_TYPE, CLOSED) VALUES (" +
                ":DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :BOX_CODE, :WAREH_ID, :STK_TYPE, :CLOSED )");
            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            ns.setString("BOX_CODE", boxCode);
            ns.setBigDecimal("WAREH_ID", warehId);
            ns.setString("STK_TYPE", stkType);
            ns.setString("CLOSED", closed? "T": "F");
            ns.executeUpdate();
            ns.close();

            // Only an open link to a real warehouse creates pending stock; Global.UNKNOWN_ID
            // stands for no warehouse. The linkPending failure text in error becomes the
            // exception, so the insert above is rolled back with it.
            if (!closed && warehId.compareTo(Global.UNKNOWN_ID) != 0) {
                //?生成板箱待处理库存
                BoxedStockHome boxedStockHome = WaiterFactory.
                    getWaiter(BoxedStockHome.class);

                if (!boxedStockHome.linkPending(warehId, stkType, docType,
                                                docUnitId, docNum, boxCode,
                                                error))
                    throw new Exception(error.value);
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /* inherit */
    public boolean detach(Object key, String docType, BigDecimal docUnitId,
                          String docNum, BigDecimal warehId, String stkType,
                          VariantHolder<String> error) throws RemoteException {
        try {
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            RecordSet tmpRs = new RecordSet();

            // The warehouse and stock type filters are optional, and null means any. For example,
            // passing only the document and box selects every link of that box to the document,
            // and each one is detached in the loop below.
            String sql =
                "SELECT WAREH_ID, STK_TYPE FROM DOC_BOX WHERE " +
                "DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = " +
                ":DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE";

            if (warehId != null) {
                sql += " AND WAREH_ID = :WAREH_ID ";
            }
            if (stkType != null) {
                sql += " AND STK_TYPE = :STK_TYPE ";
            }
            ns.prepare(sql);
            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            ns.setString("BOX_CODE", boxCode);
            if (warehId != null) {
                ns.setBigDecimal("WAREH_ID", warehId);
            }
            if (stkType != null) {
                ns.setString("STK_TYPE", stkType);
            }
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpRs);

            BoxedStockHome boxedStockHome = WaiterFactory.
                getWaiter(BoxedStockHome.class);

            // Each selected link is handled on its own, using the warehouse and stock type read
            // from the row rather than the arguments.
            for (int i = 0; i < tmpRs.recordCount(); i++) {
                BigDecimal tmpWarehId = tmpRs.getRecord(i).getField(
                    "WAREH_ID").getNumber();
                String tmpStkType = tmpRs.getRecord(i).getField("STK_TYPE").
                    getString();

                // A no-op UPDATE confirms the link still exists before it is read and deleted; a
                // link already gone counts 0 and is skipped without error.
                ns.prepare("UPDATE DOC_BOX SET CLOSED = CLOSED WHERE " +
                           "DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND " +
                           "DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE " +
                           "AND WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE ");
                ns.setString("DOC_TYPE", docType);
                ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                ns.setString("DOC_NUM", docNum);
                ns.setString("BOX_CODE", boxCode);
                ns.setBigDecimal("WAREH_ID", tmpWarehId);
                ns.setString("STK_TYPE", tmpStkType);

                if (ns.executeUpdate() != 0) {
                    // CLOSED must be read before the DELETE because it decides below whether
                    // pending stock has to be released.
                    ns.prepare(
                        "SELECT CLOSED FROM DOC_BOX  WHERE DOC_TYPE = " +
                        ":DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND " +
                        "DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE " +
                        "AND WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE ");
                    ns.setString("DOC_TYPE", docType);
                    ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                    ns.setString("DOC_NUM", docNum);
                    ns.setString("BOX_CODE", boxCode);
                    ns.setBigDecimal("WAREH_ID", tmpWarehId);
                    ns.setString("STK_TYPE", tmpStkType);

                    ResultSet tmpRS = ns.executeQuery();

                    tmpRS.next();
                    boolean tmpClosed = tmpRS.getString("CLOSED").equals("T");

                    tmpRS.close();

                    ns.prepare("DELETE FROM DOC_BOX WHERE DOC_TYPE = " +
                               ":DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND " +
                               "DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE " +
                               "AND WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE");
                    ns.setString("DOC_TYPE", docType);
                    ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                    ns.setString("DOC_NUM", docNum);
                    ns.setString("BOX_CODE", boxCode);
                    ns.setBigDecimal("WAREH_ID", tmpWarehId);
                    ns.setString("STK_TYPE", tmpStkType);

                    ns.executeUpdate();

                    // Only a link that was open and tied to a real warehouse held pending stock,
                    // so only that case calls unlinkPending; closed links and Global.UNKNOWN_ID
                    // warehouses are just deleted.
                    if (!tmpClosed &&
                        tmpWarehId.compareTo(Global.UNKNOWN_ID) != 0) {
                        //?撤消板箱待处理库存
                        if (!boxedStockHome.unlinkPending(tmpWarehId,
                                tmpStkType,
                                docType, docUnitId, docNum, boxCode, error))
                            throw new Exception(error.value);
                    }
                }
            }

            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /* inherit */
    public boolean reattach(Object key, String docType, BigDecimal docUnitId,
                            String docNum, BigDecimal warehId, String stkType,
                            VariantHolder<String> error) throws RemoteException {
        try {
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            RecordSet tmpRs = new RecordSet();

            // Selects only closed links, so links that are already open are left alone.
            String sql =
                "SELECT WAREH_ID, STK_TYPE FROM DOC_BOX WHERE " +
                "DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = " +
                ":DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE AND CLOSED = :CLOSED ";

            if (warehId != null) {
                sql += " AND WAREH_ID = :WAREH_ID ";
            }
            if (stkType != null) {
                sql += " AND STK_TYPE = :STK_TYPE ";
            }
            ns.prepare(sql);

            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            ns.setString("BOX_CODE", boxCode);
            ns.setString("CLOSED", "T");
            if (warehId != null) {
                ns.setBigDecimal("WAREH_ID", warehId);
            }
            if (stkType != null) {
                ns.setString("STK_TYPE", stkType);
            }
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpRs);

            BoxedStockHome boxedStockHome = WaiterFactory.
                getWaiter(BoxedStockHome.class);
            for (int i = 0; i < tmpRs.recordCount(); i++) {
                BigDecimal tmpWarehId = tmpRs.getRecord(i).getField(
                                                "WAREH_ID").getNumber();
                String tmpStkType = tmpRs.getRecord(i).getField("STK_TYPE").
                    getString();

                // The CLOSED = "T" guard makes the flip to "F" happen at most once per link.
                // Pending stock is created only when this UPDATE changed a row and the warehouse
                // is not Global.UNKNOWN_ID.
                ns.prepare("UPDATE DOC_BOX SET CLOSED = :NEW_CLOSED WHERE " +
                           "DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND " +
                           "DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE " +
                           "AND WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE AND CLOSED = :CLOSED ");
                ns.setString("NEW_CLOSED", "F");
                ns.setString("DOC_TYPE", docType);
                ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                ns.setString("DOC_NUM", docNum);
                ns.setString("BOX_CODE", boxCode);
                ns.setBigDecimal("WAREH_ID", tmpWarehId);
                ns.setString("STK_TYPE", tmpStkType);
                ns.setString("CLOSED", "T");

                if( (ns.executeUpdate() != 0) &&
                   (tmpWarehId.compareTo(Global.UNKNOWN_ID) != 0) ) {
                    //生成板箱待处理库存
                    if( !boxedStockHome.linkPending(tmpWarehId,
                                    tmpStkType,
                                    docType, docUnitId, docNum, boxCode, error) )
                            throw new Exception(error.value);
                }
            }

            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /* inherit */
    public boolean unattach(Object key, String docType, BigDecimal docUnitId,
                            String docNum, BigDecimal warehId, String stkType,
                            VariantHolder<String> error) throws RemoteException {
        try {
            String boxCode = (String)key;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            RecordSet tmpRs = new RecordSet();

            // The mirror of reattach: only open links are selected and closed.
            String sql =
                "SELECT WAREH_ID, STK_TYPE FROM DOC_BOX WHERE " +
                "DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = " +
                ":DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE AND CLOSED = :CLOSED ";

            if (warehId != null) {
                sql += " AND WAREH_ID = :WAREH_ID ";
            }
            if (stkType != null) {
                sql += " AND STK_TYPE = :STK_TYPE ";
            }
            ns.prepare(sql);

            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            ns.setString("BOX_CODE", boxCode);
            ns.setString("CLOSED", "F");
            if (warehId != null) {
                ns.setBigDecimal("WAREH_ID", warehId);
            }
            if (stkType != null) {
                ns.setString("STK_TYPE", stkType);
            }
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpRs);

            BoxedStockHome boxedStockHome = WaiterFactory.
                getWaiter(BoxedStockHome.class);
            for (int i = 0; i < tmpRs.recordCount(); i++) {
                BigDecimal tmpWarehId = tmpRs.getRecord(i).getField("WAREH_ID").getNumber();
                String tmpStkType = tmpRs.getRecord(i).getField("STK_TYPE").
                    getString();

                // Flips CLOSED from "F" to "T" only while it is still "F". Pending stock is
                // released only for a link actually closed here with a real warehouse, so running
                // unattach twice releases it once.
                ns.prepare("UPDATE DOC_BOX SET CLOSED = :NEW_CLOSED WHERE " +
                           "DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND " +
                           "DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE " +
                           "AND WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE AND CLOSED = :CLOSED ");
                ns.setString("NEW_CLOSED", "T");
                ns.setString("DOC_TYPE", docType);
                ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                ns.setString("DOC_NUM", docNum);
                ns.setString("BOX_CODE", boxCode);
                ns.setBigDecimal("WAREH_ID", tmpWarehId);
                ns.setString("STK_TYPE", tmpStkType);
                ns.setString("CLOSED", "F");

                if ( (ns.executeUpdate() != 0) &&
                    (tmpWarehId.compareTo(Global.UNKNOWN_ID) != 0) ) {
                    //撤消板箱待处理库存
                    if (!boxedStockHome.unlinkPending(tmpWarehId,
                            tmpStkType,
                            docType, docUnitId, docNum, boxCode, error))
                        throw new Exception(error.value);
                }
           }

            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /* inherit */
    public boolean listByDoc(String docType, BigDecimal docUnitId,
                             String docNum, BigDecimal warehId, String stkType,
                             String closed, VariantHolder<Object> records,
                             VariantHolder<String> error) throws RemoteException {
        try {
            RecordSet tmpRs = (RecordSet)records.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The constant BOX of 1 gives each returned link a count that callers can add up; the
            // optional filters narrow by warehouse, stock type and CLOSED value.
            String sql =
                "SELECT BOX_CODE, 1 AS BOX FROM DOC_BOX  WHERE DOC_TYPE = " +
                ":DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM ";

            if (warehId != null) {
                sql += " AND WAREH_ID = :WAREH_ID ";
            }
            if (stkType != null) {
                sql += " AND STK_TYPE = :STK_TYPE ";
            }
            if (closed != null) {
                sql += " AND CLOSED = :CLOSED ";
            }
            ns.prepare(sql);
            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            if (warehId != null) {
                ns.setBigDecimal("WAREH_ID", warehId);
            }

            if (stkType != null) {
                ns.setString("STK_TYPE", stkType);
            }
            if (closed != null) {
                ns.setString("CLOSED", closed);
            }
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpRs);

            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }


    /* inherit */
    public boolean sumUpByDoc(String docType, BigDecimal docUnitId,
                             String docNum, BigDecimal warehId, String stkType,
                             String closed, VariantHolder<Object> records,
                             VariantHolder<String> error) throws RemoteException {
        try {
            // records must hold an array of at least three sets in the order detail totals, class
            // totals, box list; a null slot skips that query.
            RecordSet tmpDetailRs = ((RecordSet[]) records.value)[0];
            RecordSet tmpClsRs = ((RecordSet[]) records.value)[1];
            RecordSet tmpBoxRs = ((RecordSet[]) records.value)[2];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (tmpDetailRs != null) {
                // Sums detail quantities per product across every box linked to the document whose
                // EFFECTIVE is "T". Product and class are LEFT joins, so lines of a missing
                // product are grouped under null product columns.
                String sql =
                        "SELECT D.PROD_ID, D.PROD_CLS_ID, D.PROD_CODE, E.PROD_NAME, " +
                        "D.COLOR_ID, D.EDITION, E.SPEC_GRP_ID, " +
                        "D.SPEC_ID, SUM(C.QTY) AS QTY FROM ((((DOC_BOX A "+
                        "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
                        "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) " +
                        "LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) " +
                        "LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) " +
                        "WHERE A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM " +
                        "AND B.EFFECTIVE = :EFFECTIVE ";

                if (warehId != null) {
                    sql += " AND A.WAREH_ID = :WAREH_ID ";
                }
                if (stkType != null) {
                    sql += " AND A.STK_TYPE = :STK_TYPE ";
                }
                if (closed != null) {
                    sql += " AND A.CLOSED = :CLOSED ";
                }
                sql += " GROUP BY D.PROD_ID, D.PROD_CLS_ID, D.PROD_CODE, E.PROD_NAME, D.COLOR_ID, D.EDITION, E.SPEC_GRP_ID, D.SPEC_ID " +
                       " ORDER BY D.PROD_CODE";
                ns.prepare(sql);

                ns.setString("DOC_TYPE", docType);
                ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                ns.setString("DOC_NUM", docNum);
                ns.setString("EFFECTIVE","T");

                if (warehId != null) {
                    ns.setBigDecimal("WAREH_ID", warehId);
                }
                if (stkType != null) {
                    ns.setString("STK_TYPE", stkType);
                }
                if (closed != null) {
                    ns.setString("CLOSED", closed);
                }

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpDetailRs);
            }

            if (tmpClsRs != null) {
                // One row per class, colour, edition, EGN_STR and SAT among linked boxes with
                // BXI_ENABLED and EFFECTIVE both "T". QTY counts boxes through SUM(1), and
                // UNIT_QTY is the largest TTL_QTY in the group. For example, three boxes each
                // holding 12 give UNIT_QTY 12 and QTY 3; boxes of 10 and 12 give UNIT_QTY 12 and
                // QTY 2.
                String sql =
                        "SELECT B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, " +
                        "B.EGN_STR, B.SAT_ID, MAX(B.TTL_QTY) AS UNIT_QTY, SUM(1) AS QTY FROM " +
                        "((DOC_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) " +
                        "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE "+
                        "A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM " +
                        "AND B.BXI_ENABLED = :BXI_ENABLED AND B.EFFECTIVE = :EFFECTIVE ";

                if (warehId != null) {
                    sql += " AND A.WAREH_ID = :WAREH_ID ";
                }
                if (stkType != null) {
                    sql += " AND A.STK_TYPE = :STK_TYPE ";
                }
                if (closed != null) {
                    sql += " AND A.CLOSED = :CLOSED ";
                }

                // SAT_ID is grouped but not part of the ORDER BY.
                sql += " GROUP BY B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID " +
                       "ORDER BY C.PROD_CLS_CODE, B.COLOR_ID, B.EDITION, B.EGN_STR";

                ns.prepare(sql);

                ns.setString("DOC_TYPE", docType);
                ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                ns.setString("DOC_NUM", docNum);
                ns.setString("BXI_ENABLED", "T");
                ns.setString("EFFECTIVE","T");

                if (warehId != null) {
                    ns.setBigDecimal("WAREH_ID", warehId);
                }
                if (stkType != null) {
                    ns.setString("STK_TYPE", stkType);
                }
                if (closed != null) {
                    ns.setString("CLOSED", closed);
                }

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpClsRs);
            }

            // Lists the codes of linked boxes with EFFECTIVE "T", sorted by code; a box linked
            // more than once under the filters appears once per link.
            if(tmpBoxRs != null){
                String sql =
                        "SELECT A.BOX_CODE FROM (DOC_BOX A "+
                        "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))"+
                        "WHERE A.DOC_TYPE = :DOC_TYPE AND A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM "+
                        "AND B.EFFECTIVE = :EFFECTIVE ";

                if (warehId != null) {
                    sql += " AND A.WAREH_ID = :WAREH_ID ";
                }
                if (stkType != null) {
                    sql += " AND A.STK_TYPE = :STK_TYPE ";
                }
                if (closed != null) {
                    sql += " AND A.CLOSED = :CLOSED ";
                }
                sql += " ORDER BY A.BOX_CODE";
                ns.prepare(sql);

                ns.setString("DOC_TYPE", docType);
                ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
                ns.setString("DOC_NUM", docNum);
                ns.setString("EFFECTIVE","T");

                if (warehId != null) {
                    ns.setBigDecimal("WAREH_ID", warehId);
                }
                if (stkType != null) {
                    ns.setString("STK_TYPE", stkType);
                }
                if (closed != null) {
                    ns.setString("CLOSED", closed);
                }

                RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpBoxRs);
            }

            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    /* inherit */
    public boolean detachByDoc(String docType, BigDecimal docUnitId,
                               String docNum, BigDecimal warehId, String stkType,
                               VariantHolder<String> error) {
        try {
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            RecordSet tmpRs = new RecordSet();

            // Collects every link of the document under the optional filters. The statement is
            // closed before the loop because each detach opens its own.
            String sql =
                "SELECT BOX_CODE FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = " +
                ":DOC_UNIT_ID AND DOC_NUM = :DOC_NUM ";

            if (warehId != null) {
                sql += " AND WAREH_ID = :WAREH_ID ";
            }
            if (stkType != null) {
                sql += " AND STK_TYPE = :STK_TYPE ";
            }
            ns.prepare(sql);
            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            if (warehId != null) {
                ns.setBigDecimal("WAREH_ID", warehId);
            }
            if (stkType != null) {
                ns.setString("STK_TYPE", stkType);
            }

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpRs);

            ns.close();

            // Each box goes through the BoxHome waiter from WaiterFactory rather than this
            // instance directly.
            BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);

            // The caller's filters are passed on, not the row's. For a box linked under several
            // warehouses, the first detach removes all its matching links, so repeated codes later
            // in the list find nothing and still return true.
            for (int i = 0; i < tmpRs.recordCount(); i++) {
                // The code is taken with toString on the field.
                String tmpBoxCode = tmpRs.getRecord(i).getField("BOX_CODE").toString();
                // The first failing box stops the loop; its error text is rethrown and the whole
                // call is rolled back.
                if (!boxHome.detach(tmpBoxCode, docType, docUnitId, docNum, warehId, stkType, error))
                    throw new Exception(error.value);
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }


    /* inherit */
    public boolean reattachByDoc(String docType, BigDecimal docUnitId,
                               String docNum, BigDecimal warehId, String stkType,
                               VariantHolder<String> error) {
        try {
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            RecordSet tmpRs = new RecordSet();

            // Only closed links are collected; reattach then reopens each and creates pending
            // stock where a warehouse is set.
            String sql =
                "SELECT BOX_CODE FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = " +
                ":DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED ";

            if (warehId != null) {
                sql += " AND WAREH_ID = :WAREH_ID ";
            }
            if (stkType != null) {
                sql += " AND STK_TYPE = :STK_TYPE ";
            }
            ns.prepare(sql);
            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            ns.setString("CLOSED", "T");

            if (warehId != null) {
                ns.setBigDecimal("WAREH_ID", warehId);
            }
            if (stkType != null) {
                ns.setString("STK_TYPE", stkType);
            }

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpRs);

            ns.close();

            BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);

            for (int i = 0; i < tmpRs.recordCount(); i++) {
                String tmpBoxCode = tmpRs.getRecord(i).getField("BOX_CODE").toString();
                if (!boxHome.reattach(tmpBoxCode, docType, docUnitId, docNum, warehId, stkType, error))
                    throw new Exception(error.value);
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /* inherit */
    public boolean unattachByDoc(String docType, BigDecimal docUnitId,
                                 String docNum, BigDecimal warehId, String stkType,
                                 VariantHolder<String> error) {
        try {
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            RecordSet tmpRs = new RecordSet();

            // Only open links are collected; unattach then closes each and releases pending stock
            // where a warehouse is set.
            String sql =
                "SELECT BOX_CODE FROM DOC_BOX WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = " +
                ":DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND CLOSED = :CLOSED ";

            if (warehId != null) {
                sql += " AND WAREH_ID = :WAREH_ID ";
            }
            if (stkType != null) {
                sql += " AND STK_TYPE = :STK_TYPE ";
            }
            ns.prepare(sql);
            ns.setString("DOC_TYPE", docType);
            ns.setBigDecimal("DOC_UNIT_ID", docUnitId);
            ns.setString("DOC_NUM", docNum);
            ns.setString("CLOSED", "F");
            if (warehId != null) {
                ns.setBigDecimal("WAREH_ID", warehId);
            }
            if (stkType != null) {
                ns.setString("STK_TYPE", stkType);
            }

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), tmpRs);

            ns.close();

            BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);

            // As in the other ByDoc loops, the first failure ends the loop and rolls back every
            // link already changed in this call.
            for (int i = 0; i < tmpRs.recordCount(); i++) {
                String tmpBoxCode = tmpRs.getRecord(i).getField("BOX_CODE").toString();
                if (!boxHome.unattach(tmpBoxCode, docType, docUnitId, docNum, warehId, stkType, error))
                    throw new Exception(error.value);
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }
}
