/*
 * Manages documents stored as one CDR header row plus any number of CDR_DTL detail rows, each
 * addressed by a two-element key array holding the shop id and CDR_NUM. Reads build on the two SQL
 * bases below with a WHERE clause added per call, and writes use the connection of the current
 * TxUnit, so all steps of one call share a transaction. Every write path that fails marks that
 * unit for rollback. A document moves through PROGRESS codes: add stores it as PG, confirm turns
 * PG into CN, redo turns CN back into PG, and post turns CN into PS, sets EFFECTIVE to T and books
 * each detail amount into the cashier balance. modify and remove probe the current PROGRESS before
 * changing anything, and each operation checks a named permission for the shop through
 * SysUserPaHome.
 */
package com.jalratro.crosslink.retail.counter.waiter;

import com.jalratro.crosslink.retail.counter.homeintf.CashierCashBookerHome;
import com.jalratro.crosslink.retail.counter.homeintf.CashierDrBillHome;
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
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Methods report failure by returning false with text in message and, for writes, a rollback mark;
 * get instead throws RemoteException, so callers wrap its false result themselves.
 */
public class CashierDrBillWaiter implements CashierDrBillHome {
    /**
     * The inner subquery keeps only CDR rows whose shop has a SYS_UNIT row and a SYS_UNIT_OWNER
     * row matching the shop's OWNER_ID, and exposes them as A with OWNER_ID, SHOP_NUM and
     * SHOP_NAME added. Callers can therefore filter on A.OWNER_ID and A.SHOP_ID. Cashier, operator
     * and ACCK people are outer-joined: their numbers come from SYS_PRSNL_OWNER for that owner and
     * their names from SYS_PRSNL, and they stay null when no match exists.
     */
    private static final String masterSelectSql =
        "SELECT A.SHOP_ID, A.SHOP_NUM, A.SHOP_NAME, A.OWNER_ID, A.CDR_NUM, A.DOC_DATE," +
        " A.FSCL_DATE, A.CASHIER_ID, D.PRSNL_NUM AS CASHIER_NUM, E.FULL_NAME AS CASHIER_NAME," +
        " A.CDR_RSN, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME," +
        " A.ACCK_ID, I.PRSNL_NUM AS ACCK_NUM, J.FULL_NAME AS ACCK_NAME, A.POST_TIME," +
        " A.EFFECTIVE, A.PROGRESS, A.SYN_SN, A.REMARKS" +
        " FROM (((((((SELECT A.*, C.OWNER_ID, C.UNIT_NUM AS SHOP_NUM, B.UNIT_NAME AS SHOP_NAME" +
                " FROM ((CDR A" +
                " INNER JOIN SYS_UNIT B ON (A.SHOP_ID = B.UNIT_ID))" +
                " INNER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID))" +
                " INNER JOIN SYS_UNIT_OWNER C ON (D.SHOP_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID)) A" +
                " LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OWNER_ID = D.OWNER_ID AND A.CASHIER_ID = D.PRSNL_ID))" +
                " LEFT OUTER JOIN SYS_PRSNL E ON (A.CASHIER_ID = E.PRSNL_ID))" +
                " LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OWNER_ID = G.OWNER_ID AND A.OPR_ID = G.PRSNL_ID ))" +
                " LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID))" +
                " LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OWNER_ID = I.OWNER_ID AND A.ACCK_ID = I.PRSNL_ID ))" +
                " LEFT OUTER JOIN SYS_PRSNL J ON (A.ACCK_ID = J.PRSNL_ID)) ";

    /**
     * Selects only the non-key detail columns; callers append the WHERE clause on SHOP_ID and
     * CDR_NUM.
     */
    private static final String detailSelectSql =
        "SELECT A.PAY_MODE_ID, A.CURR_ID, A.DR_VAL, A.REMARKS FROM CDR_DTL A";

    /**
     * Fills the two record sets with column layouts only; records.value is expected to be a
     * two-element RecordSet array, and a null slot skips that query.
     */
    public boolean getStructure(VariantHolder<Object> records,
                                VariantHolder<String> message) throws
        RemoteException {
        try {
            // A null holder value is replaced by two empty TransientRecordSets, so a caller can
            // ask for both layouts without allocating anything.
            if (records.value == null) {
                records.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet()};
            }

            RecordSet primaryRecords = ( (RecordSet[]) records.value)[0];
            RecordSet childRecords = ( (RecordSet[]) records.value)[1];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            if (primaryRecords != null) {
                // The condition 1 = 2 never matches, so the result set is empty but still carries
                // the master columns for loadFromResultSet to copy.
                statement.prepare(masterSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                  primaryRecords);
            }

            if (childRecords != null) {
                statement.prepare(detailSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    childRecords);
            }

            // The statement is closed only on the success path; the catch turns any failure into a
            // false return with the formatted text in message.
            statement.close();

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * key must be an Object array with the shop id as a BigDecimal at index 0 and CDR_NUM as a
     * String at index 1. The result is true when the header row exists. Passing null records turns
     * the call into an existence check; a null slot in the array skips loading that part.
     */
    public boolean get(Object key, VariantHolder<Object> records,
                       VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal u = (BigDecimal) ( (Object[]) key)[0];
            String d = (String) ( (Object[]) key)[1];

            // Only a non-null holder with a null value gets fresh record sets; a null holder
            // leaves both sets null below.
            if (records != null && records.value == null) {
                records.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet()
                };
            }

            RecordSet primaryRecords = (records != null) ? ( (RecordSet[])
                records.value)[0] : null;
            RecordSet childRecords = (records != null) ? ( (RecordSet[])
                records.value)[1] : null;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            boolean exists = false;

            statement.prepare(masterSelectSql +
                              " WHERE A.SHOP_ID = :SHOP_ID AND A.CDR_NUM = :CDR_NUM");
            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);

            ResultSet resultSet = statement.executeQuery();

            // With a header record set, existence is judged by how many rows were loaded. Without
            // one, a single next() on the raw result answers the question and the result set is
            // closed here because nothing else will read it.
            if (primaryRecords != null) {
                RecordSetHelper.loadFromResultSet(resultSet, primaryRecords);
                exists = (primaryRecords.recordCount() > 0);
            }
            else {
                exists = resultSet.next();
                resultSet.close();
            }

            // Detail rows are loaded even when the header is missing, so a missing document yields
            // an empty detail set alongside the false result.
            if (childRecords != null) {
                statement.prepare(detailSelectSql +
                                  " WHERE A.SHOP_ID = :SHOP_ID AND A.CDR_NUM = :CDR_NUM");
                statement.setBigDecimal("SHOP_ID", u);
                statement.setString("CDR_NUM", d);

                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                  childRecords);
            }

            // The message is filled only for a missing document; a found document leaves message
            // untouched.
            if  (! exists)
            {
                message.value = MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("CDR"));
            }

            statement.close();

            return exists;
        }
        catch (Exception e) {
            // Unlike the other methods, failures here are rethrown as RemoteException, which is
            // why modify and remove can treat a false result purely as "document not found".
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Loads header rows into the RecordSet held in records.value, limited to the session owner, to
     * the shops the user may view and to the user's starting date, plus whatever the caller's
     * filter adds. aliasMap lets that filter name output columns such as CASHIER_NAME, which
     * composeSql maps to the joined source column E.FULL_NAME.
     */
    public boolean list(Object filter, VariantHolder<Object> records,
                        VariantHolder<String> message) throws RemoteException {
        try {
            RecordSet resultRecordSet = (RecordSet) records.value;
            HashMap aliasMap=new HashMap(); aliasMap.put("SHOP_ID","A.SHOP_ID");aliasMap.put("SHOP_NUM","A.SHOP_NUM");aliasMap.put("SHOP_NAME","A.SHOP_NAME");aliasMap.put("OWNER_ID","A.OWNER_ID");aliasMap.put("CDR_NUM","A.CDR_NUM");aliasMap.put("DOC_DATE","A.DOC_DATE");aliasMap.put("FSCL_DATE","A.FSCL_DATE");aliasMap.put("CASHIER_ID","A.CASHIER_ID");aliasMap.put("CASHIER_NUM","D.PRSNL_NUM");aliasMap.put("CASHIER_NAME","E.FULL_NAME");aliasMap.put("CDR_RSN","A.CDR_RSN");aliasMap.put("OPR_ID","A.OPR_ID");aliasMap.put("OPR_NUM","G.PRSNL_NUM");aliasMap.put("OPR_NAME","H.FULL_NAME");aliasMap.put("OP_TIME","A.OP_TIME");aliasMap.put("ACCK_ID","A.ACCK_ID");aliasMap.put("ACCK_NUM","I.PRSNL_NUM");aliasMap.put("ACCK_NAME","J.FULL_NAME");aliasMap.put("POST_TIME","A.POST_TIME");aliasMap.put("EFFECTIVE","A.EFFECTIVE");aliasMap.put("PROGRESS","A.PROGRESS");aliasMap.put("SYN_SN","A.SYN_SN");aliasMap.put("REMARKS","A.REMARKS");
            // The owner condition is the base of every listing; its parameter is bound after
            // composeSql builds the statement.
            StringBuffer filterBuffer = new StringBuffer(
                    "A.OWNER_ID = :OWNER_ID");

            VariantHolder viewAll = new VariantHolder();
            VariantHolder viewShopIds = new VariantHolder();
            SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            // examine fills viewAll with a Boolean and, when that is false, viewShopIds with the
            // permitted shop ids for the CASHIER_DR_BILL_VIEW permission.
            if (! sysUserPaWaiter.examine(null, "CASHIER_DR_BILL_VIEW",
                                          viewAll,
                                          viewShopIds,
                                          message)) {
                throw new Exception(message.value);
            }

            if (! (Boolean) viewAll.value) {
                BigDecimal[] shopIds = (BigDecimal[]) viewShopIds.value;

                // The buffer always holds the owner condition at this point, so AND is always
                // appended.
                if (filterBuffer.length() > 0) {
                    filterBuffer.append(" AND ");
                }

                filterBuffer.append("(A.SHOP_ID IN (");

                // Ids are written into the SQL text, comma separated; for ids 3 and 7 the filter
                // becomes A.OWNER_ID = :OWNER_ID AND (A.SHOP_ID IN (3,7)).
                for (int i = 0; i < shopIds.length; i++) {
                    if (i > 0) {
                        filterBuffer.append(",");
                    }

                    filterBuffer.append(shopIds[i]);
                }

                filterBuffer.append("))");
            }

            VariantHolder startingDate = new VariantHolder();

            if (! sysUserPaWaiter.getStartingDate(null, startingDate, message)) {
                throw new Exception(message.value);
            }

            // A null starting date adds no date limit; otherwise the date goes into the filter as
            // an eight-digit yyyyMMdd string inside the $STRTODATE$ wrapper, compared with
            // A.DOC_DATE inclusively.
            if (startingDate.value != null) {
                if (filterBuffer.length() > 0) {
                    filterBuffer.append(" AND ");
                }

                filterBuffer.append("(A.DOC_DATE >= $STRTODATE$('" +
                    new SimpleDateFormat("yyyyMMdd").format( (Date)
                    startingDate.value) + "'))");
            }

            NamedStatement statement = new NamedStatement(TxUnit.
                getConnection());

            // Rows are ordered by A.CDR_NUM; the two empty strings are passed through as given to
            // composeSql.
            ProvideHelper.composeSql(statement,masterSelectSql,filterBuffer.toString(),"","","A.CDR_NUM",filter,aliasMap);
            // The owner id comes from the session context, the same value the modify and remove
            // owner checks compare against.
            statement.setBigDecimal("OWNER_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), resultRecordSet);

            statement.close();

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * records must be a DeltaRecordSet array of header deltas and detail deltas. The header must
     * hold exactly one record in state 1, otherwise IllegalArgumentException is thrown and
     * reported as failure. On success keyHolder receives the new key and records1 copies of both
     * delta sets holding the server-filled values.
     */
    public boolean add(Object key, Object records, VariantHolder<Object> keyHolder,
    		VariantHolder<Object> records1,
                       VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet primaryDeltas = ( (DeltaRecordSet[]) records)[0];
            DeltaRecordSet childDeltas = ( (DeltaRecordSet[]) records)[1];

            if (primaryDeltas.recordCount() != 1 ||
                primaryDeltas.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            BigDecimal u = primaryDeltas.getNewRecord(0).getField("SHOP_ID").
                getNumber();

            // PROGRESS is read before it is overwritten with PG below, so a caller asking for PS
            // still gets the document confirmed and posted at the end of this call.
            String progress = primaryDeltas.getNewRecord(0).getField("PROGRESS").
            getString();
            SysParameterHome sysParameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);

            // The online check runs only when the OFFLINE parameter is false; in offline mode any
            // shop may receive new documents.
            if (! BoolStr.getBoolean(sysParameterWaiter.getValue("OFFLINE")) &&
                ! WaiterFactory.getWaiter(SysSubSystemHome.
                class).isOnlineEnabled(u,
                                        message)) {
                throw new Exception(message.value);
            }

            // The add permission is checked for the document's shop before any number is drawn or
            // row written.
            if (! WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "CASHIER_DR_BILL_ADD", u, message)) {
                throw
                    new Exception(message.value);
            }

            Object rebateKey = null;

            // A caller-supplied CDR_NUM at index 1 of key is used as given; when key or that slot
            // is null, the next number is fetched from the CDR_NUM sequence of this shop.
            String d = (key == null || ( (Object[]) key)[1] == null) ?
                       (String)
                       WaiterFactory.getWaiter(
                SysRefNumberHome.class).fetch("CDR_NUM", u, 1) : (String) ( (Object[]) key)[
                1];

            // The key is published before saving so the optional confirm and post below, and the
            // caller, see the same shop id and number.
            keyHolder.value = new Object[] {
                u, d};

            Date now = WaiterFactory.getWaiter(SysInformationHome.
                class).now();

            // DOC_DATE and FSCL_DATE are defaulted to the server time only when the client left
            // them null; the operator fields and OP_TIME are always overwritten from the session.
            if (primaryDeltas.getNewRecord(0).getField("DOC_DATE").isNull()) {
                primaryDeltas.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            if (primaryDeltas.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                primaryDeltas.getNewRecord(0).getField("FSCL_DATE").setDate(now);
            }

            primaryDeltas.getNewRecord(0).getField("OPR_ID").setNumber(
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                "USER_ID"));
            primaryDeltas.getNewRecord(0).getField("OPR_NUM").setString( (String)
                WaiterFactory.getSession().getContext().getTopic(
                "USER_NUMBER"));
            primaryDeltas.getNewRecord(0).getField("OPR_NAME").setString( (String)
                WaiterFactory.getSession().getContext().getTopic(
                "USER_NAME"));
            primaryDeltas.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // New documents always start not effective and in progress, whatever the client sent;
            // only post sets EFFECTIVE to T.
            primaryDeltas.getNewRecord(0).getField("EFFECTIVE").setString("F");
            primaryDeltas.getNewRecord(0).getField("PROGRESS").setString("PG");

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "CDR";
            resolveHelper.option = 1;

            // The same helper saves both tables, so these key values and the omitted fields apply
            // to the CDR insert and then to the CDR_DTL rows.
            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("SHOP_ID", u);
            foreignKeyValues.put("CDR_NUM", d);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            // ACCK_ID, POST_TIME and SYN_SN are left out of the insert; post is the code here that
            // sets them.
            resolveHelper.omitFields = new String[] {
                "ACCK_ID", "POST_TIME", "SYN_SN"};
            resolveHelper.save(primaryDeltas);

            // An empty detail set is not saved, so a header without lines is accepted here;
            // confirm may still reject it.
            if (childDeltas.recordCount() > 0) {
                resolveHelper.table = "CDR_DTL";
                resolveHelper.save(childDeltas);
            }

            // Requesting PS runs the normal PG to CN to PS path through confirm and post,
            // including their permission checks; any failure aborts the whole add.
            if (progress.equals("PS")) {
                CashierDrBillHome cashierDrBillWaiter = WaiterFactory.
                    getWaiter(CashierDrBillHome.class);
                // Passing null records skips the reload inside confirm and post, so their work
                // stays limited to the state change and booking.
                if (!cashierDrBillWaiter.confirm(keyHolder.value, null, message)) {
                    throw new RemoteException(message.value);
                }
                if (!cashierDrBillWaiter.post(keyHolder.value, null, message)) {
                    throw new RemoteException(message.value);
                }
            }

            DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                new DeltaRecordSet(), new DeltaRecordSet()};

            // Fresh DeltaRecordSets receive copies of the saved deltas, which now carry the
            // defaulted dates, operator data and PROGRESS PG.
            RecordSetHelper.saveToDeltaRecordSet(primaryDeltas, deltas[0]);
            RecordSetHelper.saveToDeltaRecordSet(childDeltas, deltas[1]);

            records1.value = deltas;

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Rollback undoes the number drawn, the inserted rows and any partial confirm or post
            // done earlier in the same unit.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * key is the stored key and keyHolder.value, when not null, the key the document should carry
     * afterwards. The header deltas must hold exactly one record in state 2. The row must belong
     * to the session owner and still be PG, and its PROGRESS and EFFECTIVE cannot be changed
     * through this path.
     */
    public boolean modify(Object key, Object records,
    		VariantHolder<Object> keyHolder,
            VariantHolder<Object> records1,
                          VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal u = (BigDecimal) ( (Object[]) key)[0];
            DeltaRecordSet primaryDeltas = ( (DeltaRecordSet[]) records)[0];
            DeltaRecordSet childDeltas = ( (DeltaRecordSet[]) records)[1];

            if (primaryDeltas.recordCount() != 1 ||
                primaryDeltas.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            if (! WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "CASHIER_DR_BILL_MODIFY", u, message)) {
                throw
                    new Exception(message.value);
            }

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();

            // A null keyHolder means the key stays as it is; it is filled with the old key so the
            // code below reads the target key from one place.
            if (keyHolder.value == null) {
                keyHolder.value = key;
            }
            else {
                BigDecimal u1 = (BigDecimal) ( (Object[]) keyHolder.value)[0];
                String d1 = (String) ( (Object[]) keyHolder.value)[1];

                // The comparison uses compareTo for the shop id so values such as 5 and 5.0 count
                // as equal; only a real difference triggers the rename.
                if (! ( ( (BigDecimal) ( (Object[]) key)[0]).compareTo(u1) == 0 &&
                       ( (String) ( (Object[]) key)[1]).equals(d1))) {
                    resolveHelper.table = "CDR";

                    String[] childTables = new String[] {
                        "CDR_DTL"};

                    resolveHelper.childTables = childTables;
                    // changeKey moves the CDR row and its CDR_DTL rows to the new key, then
                    // childTables is cleared so the later saves of this helper do not carry it.
                    resolveHelper.changeKey(key, keyHolder.value);

                    resolveHelper.childTables = null;
                }
            }

            // From here on u and d hold the new key, so every later check and update addresses the
            // renamed row.
            u = (BigDecimal) ( (Object[]) keyHolder.value)[0];

            String d = (String) ( (Object[]) keyHolder.value)[1];
            VariantHolder recordsHolder = new VariantHolder();
            RecordSet results = new RecordSet();

            // The null detail slot makes get load only the header, which is all the owner check
            // needs.
            recordsHolder.value = new RecordSet[] {
                results, null};

            if (! get(keyHolder.value, recordsHolder, message)) {
                throw new RemoteException(message.value);
            }

            BigDecimal ownerId = ( ( (RecordSet[]) recordsHolder.value)[0].
                                  getRecord(0).getField("OWNER_ID").
                                  getNumber());

            // A document of another owner is rejected even when the user holds the modify
            // permission for the shop.
            if (! WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(ownerId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement statement = new NamedStatement(TxUnit. getConnection());

            // Touches the row only while it is still in progress, so the update count tells whether it may be modified
            statement.prepare("UPDATE CDR" + " SET PROGRESS = PROGRESS" +
                              " WHERE SHOP_ID = :SHOP_ID AND CDR_NUM = :CDR_NUM AND PROGRESS = :PROGRESS");
            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);
            statement.setString("PROGRESS", "PG");

            // Anything other than exactly one touched row means the document is missing or no
            // longer PG, and the modify is refused before any delta is saved.
            if (statement.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.getDefault().getCaption("CDR"), d));
            }

            Date now = WaiterFactory.getWaiter(
                SysInformationHome.class).
                       now();

            // Only FSCL_DATE is defaulted here; a null DOC_DATE in the deltas is saved as sent.
            if (primaryDeltas.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                primaryDeltas.getNewRecord(0).getField("FSCL_DATE").setDate(now);
            }

            primaryDeltas.getNewRecord(0).getField("OPR_ID").setNumber(
                (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                "USER_ID"));
            primaryDeltas.getNewRecord(0).getField("OPR_NUM").setString( (String)
                WaiterFactory.getSession().getContext().getTopic(
                "USER_NUMBER"));
            primaryDeltas.getNewRecord(0).getField("OPR_NAME").setString( (String)
                WaiterFactory.getSession().getContext().getTopic(
                "USER_NAME"));
            primaryDeltas.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            resolveHelper.table = "CDR";
            resolveHelper.option = 1;

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("SHOP_ID", u);
            foreignKeyValues.put("CDR_NUM", d);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            // Beyond the fields add omits, EFFECTIVE and PROGRESS are left out too, so the
            // document state can change only through confirm, redo and post.
            resolveHelper.omitFields = new String[] {
                "ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS", "SYN_SN"};
            resolveHelper.save(primaryDeltas);

            if (childDeltas.recordCount() > 0) {
                resolveHelper.table = "CDR_DTL";
                resolveHelper.save(childDeltas);
            }

            DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                new DeltaRecordSet(), new DeltaRecordSet()};

            RecordSetHelper.saveToDeltaRecordSet(primaryDeltas, deltas[0]);
            RecordSetHelper.saveToDeltaRecordSet(childDeltas, deltas[1]);
            records1.value = deltas;

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Rollback also reverses a key change made above when a later step fails.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * filter is the same two-element key as for get. The row must belong to the session owner and
     * be PG or CN; posted documents cannot be removed. Successful removal is recorded in the audit
     * log.
     */
    public boolean remove(Object filter,
                          VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal u = (BigDecimal) ( (Object[]) filter)[0];
            String d = (String) ( (Object[]) filter)[1];

            if (! WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "CASHIER_DR_BILL_DELETE", u,message)) {
                throw
                    new Exception(message.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.
                getConnection());

            VariantHolder recordsHolder = new VariantHolder();
            RecordSet results = new RecordSet();

            recordsHolder.value = new RecordSet[] {
                results, null};

            // get fails with an exception when the lookup itself breaks, so a false result here
            // means the document does not exist.
            if (! get(filter, recordsHolder, message)) {
                throw new RemoteException(message.value);
            }

            BigDecimal ownerId = ( ( (RecordSet[]) recordsHolder.value)[0].
                                  getRecord(0).getField("OWNER_ID").
                                  getNumber());

            if (! WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(ownerId)) {
                throw new IllegalArgumentException();
            }

            statement.close();

            // Touches the row only while it is in progress or confirmed, so the update count tells whether it may be deleted
            statement.prepare("UPDATE CDR" + " SET PROGRESS = PROGRESS" +
                              " WHERE SHOP_ID = :SHOP_ID AND CDR_NUM = :CDR_NUM AND PROGRESS IN (:PROG_1, :PROG_2)");
            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");

            // Exactly one touched row is required; a missing document or one in any other state,
            // such as PS, stops the delete.
            if (statement.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("CDR"), d));
            }

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "CDR";

            String[] childTables = new String[] {
                "CDR_DTL"};

            // Naming CDR_DTL as a child table makes removeByKey delete the detail rows together
            // with the header.
            resolveHelper.childTables = childTables;
            resolveHelper.removeByKey(filter);

            // The audit entry records the shop number as seen by the current owner, not the
            // internal shop id, together with CDR_NUM.
            String shopNum = WaiterFactory.getWaiter(
                SysUnitOwnerHome.class).
                             getNumber(u,
                                       (BigDecimal) WaiterFactory.getSession().
                                       getContext().
                                       getTopic("OWNER_ID"));

            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "CASHIER_DR_BILL_DELETE", new Object[] {
                shopNum, d});

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a document from PG to CN and, when records is given, reloads it through get. The state
     * change runs first and is undone by rollback if the permission check or the empty-detail
     * check fails afterwards.
     */
    public boolean confirm(Object key, VariantHolder<Object> records,
                           VariantHolder<String> message) throws
        RemoteException {
        try {
            BigDecimal u = (BigDecimal) ( (Object[]) key)[0];
            String d = (String) ( (Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit.
                getConnection());

            statement.prepare("UPDATE CDR" +
                              " SET PROGRESS = :NEW_PROGRESS" +
                              " WHERE SHOP_ID = :SHOP_ID" +
                              " AND CDR_NUM = :CDR_NUM" +
                              " AND PROGRESS = :PROGRESS");

            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);
            statement.setString("PROGRESS", "PG");
            statement.setString("NEW_PROGRESS", "CN");

            // Zero updated rows means the document is missing or not PG, so confirming twice fails
            // on the second call.
            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("CDR"), d));
            }

            if (! WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "CASHIER_DR_BILL_CONFIRM", u,
                         message)) {
                throw
                    new Exception(message.value);
            }

            SysParameterHome sysParameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);

            // The parameter text is read as a pattern table and looked up with the key CDR; a true
            // result demands at least one detail row before the confirm stands.
            if (BoolStr.getBoolean(new PatternedCodeTable(sysParameterWaiter.
                getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] {
                "CDR"}, null))) {
                statement.prepare(
                    "SELECT COUNT(*) AS CNT FROM CDR_DTL" +
                    " WHERE SHOP_ID = :SHOP_ID" +
                    " AND CDR_NUM = :CDR_NUM");

                statement.setBigDecimal("SHOP_ID", u);
                statement.setString("CDR_NUM", d);

                ResultSet resultSet = statement.executeQuery();

                // A missing row or a count of zero both count as empty; the message is set
                // directly so the caller sees the empty-document text.
                if (! resultSet.next() || resultSet.getInt("CNT") == 0) {
                    message.value = MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("CDR"), d);

                    throw new Exception(message.value);
                }

                resultSet.close();
            }

            // The reload goes through the waiter from WaiterFactory rather than the local get
            // method.
            return (records == null) ? true :
                WaiterFactory.getWaiter(CashierDrBillHome.class).get(
                key, records, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses confirm by moving a document from CN back to PG so it can be modified again; the
     * permission is checked after the update and a refusal rolls it back.
     */
    public boolean redo(Object key, VariantHolder<Object> records,
                        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal u = (BigDecimal) ( (Object[]) key)[0];
            String d = (String) ( (Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit.
                getConnection());

            statement.prepare("UPDATE CDR" + " SET PROGRESS = :NEW_PROGRESS" +
                              " WHERE SHOP_ID = :SHOP_ID AND CDR_NUM = :CDR_NUM AND PROGRESS = :PROGRESS");
            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);
            statement.setString("PROGRESS", "CN");
            statement.setString("NEW_PROGRESS", "PG");

            // Zero updated rows means the document is missing or not CN; a PS document cannot be
            // taken back by this path.
            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault().getCaption("CDR"), d));
            }

            if (! WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "CASHIER_DR_BILL_REDO", u,
                         message)) {
                throw
                    new Exception(message.value);
            }

            return (records == null) ? true :
                WaiterFactory.getWaiter(CashierDrBillHome.class).get(
                key, records, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Posts a CN document: it becomes PS and effective, the current user and server time are
     * stamped as ACCK_ID and POST_TIME, and each detail amount is added to the cashier balance.
     * Unlike confirm and redo, the permission is checked before anything changes.
     */
    public boolean post(Object key, VariantHolder<Object> records,
                        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal u = (BigDecimal) ( (Object[]) key)[0];
            String d = (String) ( (Object[]) key)[1];

            if (! WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "CASHIER_DR_BILL_EXECUTE", u,
                         message)) {
                throw
                    new Exception(message.value);
            }

            Date now = WaiterFactory.getWaiter(
                SysInformationHome.class).
                       now();
            NamedStatement statement = new NamedStatement(TxUnit.
                getConnection());

            statement.prepare("UPDATE CDR" +
                              " SET PROGRESS = :NEW_PROGRESS," +
                              " EFFECTIVE = :NEW_EFFECTIVE," +
                              " ACCK_ID = :ACCK_ID," +
                              " POST_TIME = :POST_TIME" +
                              " WHERE SHOP_ID = :SHOP_ID" +
                              " AND CDR_NUM = :CDR_NUM" +
                              " AND PROGRESS = :PROGRESS");

            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);
            statement.setString("PROGRESS", "CN");
            statement.setString("NEW_PROGRESS", "PS");
            statement.setString("NEW_EFFECTIVE", "T");
            // ACCK_ID and POST_TIME are written only here, which is why add and modify omit them.
            statement.setBigDecimal("ACCK_ID", (BigDecimal)
                                    WaiterFactory.getSession().getContext().
                                    getTopic("USER_ID"));
            statement.setTimestamp("POST_TIME", new Timestamp(now.getTime()));

            // The PROGRESS = CN condition makes a second post of the same document fail with zero
            // rows, so balances are never booked twice.
            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_POST"), DataModel.getDefault().getCaption("CDR"), d));
            }

            BigDecimal cashierId;

            statement.prepare(
                "SELECT CASHIER_ID FROM CDR" +
                " WHERE SHOP_ID = :SHOP_ID" +
                " AND CDR_NUM = :CDR_NUM");

            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);

            ResultSet resultSet = statement.executeQuery();

            // The cashier is read from the header after the update; the row is known to exist
            // because the update above touched it.
            cashierId = resultSet.next() ? resultSet.getBigDecimal("CASHIER_ID") : null;

            statement.prepare(
                "SELECT PAY_MODE_ID, CURR_ID, DR_VAL FROM CDR_DTL" +
                " WHERE SHOP_ID = :SHOP_ID" +
                " AND CDR_NUM = :CDR_NUM");

            statement.setBigDecimal("SHOP_ID", u);
            statement.setString("CDR_NUM", d);

            resultSet = statement.executeQuery();

            CashierCashBookerHome cashierCashBookerWaiter = WaiterFactory.
                getWaiter(CashierCashBookerHome.class);
            // Each detail row is booked separately with its pay mode, currency and DR_VAL under
            // the shop and cashier; the first refusal aborts the post and rolls back all earlier
            // bookings.
            while (resultSet.next()) {
                if (!cashierCashBookerWaiter.updateBalance(u,
                    cashierId,
                    resultSet.getBigDecimal("PAY_MODE_ID"),
                    resultSet.getBigDecimal("CURR_ID"),
                    resultSet.getBigDecimal("DR_VAL"), message)) {
                    throw new Exception(message.value);
                }
            }

            SysParameterHome sysParameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);

            // In offline mode the posted document also gets a SYN_SN drawn from the CDR_SYN_SN
            // sequence of the shop; online posts leave it unset.
            if (BoolStr.getBoolean(sysParameterWaiter.getValue("OFFLINE"))) {
                SysRefNumberHome sysRefNumberWaiter = WaiterFactory.
                    getWaiter(SysRefNumberHome.class);
                statement.prepare(
                    "UPDATE CDR SET SYN_SN = :SYN_SN" +
                    " WHERE SHOP_ID = :SHOP_ID AND CDR_NUM = :CDR_NUM");
                statement.setBigDecimal("SYN_SN",
                                        (BigDecimal)
                                        sysRefNumberWaiter.fetch("CDR_SYN_SN",
                    u, 1));
                statement.setBigDecimal("SHOP_ID", u);
                statement.setString("CDR_NUM", d);
                statement.executeUpdate();
            }

            String shopNum = WaiterFactory.getWaiter(
                SysUnitOwnerHome.class).
                             getNumber(u,
                                       (BigDecimal) WaiterFactory.getSession().
                                       getContext().
                                       getTopic("OWNER_ID"));

            // The audit entry is written inside the same transaction, so a later failure also
            // rolls it back.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                null, "CASHIER_DR_BILL_POST", new Object[] {
                shopNum, d});

            return (records == null) ? true :
                WaiterFactory.getWaiter(CashierDrBillHome.class).get(
                key, records, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Rollback reverses the state change, the balance bookings and any SYN_SN already
            // drawn in this call.
            TxUnit.setRollback();
            return false;
        }
    }
}
