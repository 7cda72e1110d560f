/*
 * Manages documents stored in the PYO header table and the PYO_DTL line table: it reads their
 * structure, single documents and filtered lists, edits them, and moves each document through its
 * PROGRESS, SUSPENDED and CANCELLED columns. Every write first checks a named permission through
 * SysUserPaHome and, where the document's unit differs from the session's OWNER_ID, a
 * MonitoredAccountBookHome link. State changes are single guarded UPDATEs whose WHERE clause lists
 * the allowed source state, so an affected-row count of zero means the change is refused. The
 * forward path is add ("PG"), confirm ("CN"), check ("CK"), post ("PS"); redo, uncheck and unpost
 * each step back one stage. Posting books every line into current-account and cash balances and
 * may create counterpart documents in partner units, and unposting books the same amounts negated.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.cashbook.homeintf.CashAccountBookerHome;
import com.jalratro.crosslink.finance.config.homeintf.CurrencyHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.PaymentOrderHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.ReceiptVoucherHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.finance.document.homeintf.MonitoredAccountBookHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call state beyond the static SQL and the message bundle. Each method takes its
 * connection from TxUnit and the acting user and unit from the session context topics, so every
 * call depends on an open session and the current transaction.
 */
public class PaymentOrderWaiter implements PaymentOrderHome {

    /**
     * Unit and counterpart error texts come from a bundle named Res in this class's package. A
     * missing bundle makes class initialisation fail, so no method of this class can run without
     * it.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(
            PaymentOrderWaiter.class.getPackage().getName() + ".Res");

    /**
     * Base header query, used with a WHERE clause appended by the callers. It joins the unit, the
     * HA number for PAY_HA_ID, and the personnel number and name of the operator, checker and
     * poster. Personnel numbers come from SYS_PRSNL_OWNER keyed by the document's own UNIT_ID.
     * Only SYS_UNIT B is an inner join, so a header whose unit row is missing never appears, while
     * missing people or accounts only leave nulls. The trailing space is required because callers
     * append "WHERE" with no space in front of it.
     */
    private static final String headerSql =
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PYO_NUM, A.DOC_DATE, " +
        "A.FSCL_DATE, A.PYO_TYPE, A.PAY_MTHD, A.CF_CODE, A.PAY_HA_ID, " +
        "C.HA_NUM AS PAY_HA_NUM, TTL_PAY_VAL, A.OPR_ID, D.PRSNL_NUM " +
        "AS OPR_NUM, E.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, " +
        "F.PRSNL_NUM AS CHKR_NUM, G.FULL_NAME AS CHKR_NAME, " +
        "A.CHK_TIME, A.ACCK_ID, H.PRSNL_NUM AS ACCK_NUM, " +
        "I.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, " +
        "A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.CPD_DOC_TYPE, " +
        "A.CPD_DOC_UNIT_ID, A1.UNIT_CODE AS CPD_DOC_UNIT_CODE, " +
        "A1.UNIT_NAME AS CPD_DOC_UNIT_NAME, A.CPD_DOC_NUM, A.REMARKS " +
        "FROM (((((((((PYO A " +
        "INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN HA C ON(A.UNIT_ID = C.UNIT_ID AND A.PAY_HA_ID = C.HA_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.UNIT_ID = D.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.CHKR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL G ON (A.CHKR_ID = G.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.ACCK_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL I ON (A.ACCK_ID = I.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT A1 ON (A.CPD_DOC_UNIT_ID = A1.UNIT_ID)) ";

    /**
     * Base detail query. Both joins are inner, so a PYO_DTL line whose CA row, or whose CA unit,
     * is missing is left out of every read that uses this text. CA_UNIT_ID is the unit named on
     * the line's current account, not the document's own unit. The text also ends with a space so
     * that a WHERE clause can be appended directly.
     */
    private static final String detailSql =
        "SELECT A.CA_ID, B.CA_UNIT_ID, C.UNIT_CODE AS CA_UNIT_NUM, " +
        "C.UNIT_NAME AS CA_UNIT_NAME, A.LINE_NUM, A.REMIT_DATE, " +
        "A.PAY_VAL, A.REMARKS " +
        "FROM ((PYO_DTL A " +
        "INNER JOIN CA B ON(A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) " +
        "INNER JOIN SYS_UNIT C ON(B.CA_UNIT_ID = C.UNIT_ID)) ";

    /**
     * Fills the caller's record sets with column layouts only, so a client can build an empty
     * header and detail before calling add. Element 0 of the array is the header and element 1 is
     * the detail; any further elements are ignored.
     */
    @Override
    public boolean getStructure(VariantHolder<Object> records,
                                VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // A holder with no value gets two fresh transient sets. A caller-supplied array may
            // hold null in either slot, and that slot's query is then skipped.
            if(records.value == null) records.value = new RecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet()};

            RecordSet headerRecords = ((RecordSet[])records.value)[0];
            RecordSet detailRecords = ((RecordSet[])records.value)[1];

            // One NamedStatement is prepared twice in turn. The header result must be fully loaded
            // before the detail text replaces it.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            if(headerRecords != null) {
                // The condition 1 = 2 can never match, so the query returns no rows but still
                // describes every column that get and listMonitored will later return.
                stmt.prepare(headerSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), headerRecords);
            }

            if(detailRecords != null) {
                stmt.prepare(detailSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRecords);
            }

            return true;
        } catch (Exception ex) {
            // Errors are reported through errorHolder with a false result, never thrown. The
            // status methods below rely on this when they build partner documents.
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

    /**
     * Loads one document by its key, an Object[] of {unit id as BigDecimal, PYO number as String}.
     * The return value tells whether the header exists. A null records holder makes this a pure
     * existence test.
     */
    @Override
    public boolean get(Object pk, VariantHolder<Object> records,
                       VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            // When a holder is given without a value, two transient sets are created and handed
            // back through it. A holder whose value is an array with a null slot skips loading
            // that part.
            if(records != null && records.value == null) records.value =
                new RecordSet[] { new TransientRecordSet(),
                                  new TransientRecordSet() };

            RecordSet headerRecords = (records != null ?
                                       ((RecordSet[])records.value)[0] :
                                       null);
            RecordSet detailRecords = (records != null ?
                                       ((RecordSet[])records.value)[1] :
                                       null);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The WHERE clause is appended straight after headerSql, which already ends with a
            // space.
            stmt.prepare(headerSql + "WHERE A.UNIT_ID = :UNIT_ID AND " +
                         "A.PYO_NUM = :PYO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);

            java.sql.ResultSet rs1 = stmt.executeQuery();
            boolean exists;
            // With a header set, existence is judged from the loaded row count. Without one, only
            // the first row of the cursor is probed with next().
            if(headerRecords != null) {
                RecordSetHelper.loadFromResultSet(rs1, headerRecords);
                exists = (headerRecords.recordCount() > 0);
            } else exists = rs1.next();

            // Detail lines are loaded even when the header was not found, so a caller may see
            // lines for a missing header only if stray PYO_DTL rows exist.
            if(detailRecords != null) {
                stmt.prepare(detailSql + "WHERE A.UNIT_ID = :UNIT_ID AND " +
                             "A.PYO_NUM = :PYO_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("PYO_NUM", pyoNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRecords);
            }

            // A missing document is not an exception. The message is filled in and false is
            // returned, while any database error leaves through RemoteException instead of false,
            // unlike the other operations here.
            if(!exists) errorHolder.value = MessageFormat.format(DataModel.
                getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                new Object[] { DataModel.getDefault().getCaption("PYO"),
                               pyoNum });

            return exists;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists documents of the session's own unit by passing the context OWNER_ID to listMonitored.
     * The permission and unit checks therefore live in one place.
     */
    @Override
    public boolean list(Object variant, VariantHolder<Object> recordsHolder,
                        VariantHolder<String> errorHolder) throws RemoteException {
        return listMonitored((java.math.BigDecimal)WaiterFactory.getSession().
                             getContext().getTopic("OWNER_ID"),
                             variant, recordsHolder, errorHolder);
    }

    /**
     * Inserts a new document from two DeltaRecordSets: element 0 holds exactly one header and
     * element 1 holds any number of lines. pk may be null, or may carry an owner unit in slot 0
     * and a chosen number in slot 1. On success the new key is returned in pkHolder, and the saved
     * rows in mRecordsHolder if one is given.
     */
    @Override
    public boolean add(Object pk, Object records, VariantHolder<Object> pkHolder,
                       VariantHolder<Object> mRecordsHolder,
                       VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // Slot 0 of pk may itself be null, and the session owner is then used further down.
            java.math.BigDecimal ownerId = pk == null ? null :
                                           (java.math.BigDecimal)((Object[])pk)[0];
            DeltaRecordSet headerRecords = ((DeltaRecordSet[])records)[0];
            DeltaRecordSet detailRecords = ((DeltaRecordSet[])records)[1];

            // Only one header row whose delta state is 1 is accepted; any other shape is rejected
            // before anything touches the database.
            if(headerRecords.recordCount() != 1 ||
               headerRecords.getState(0) != 1)
                throw new IllegalArgumentException();

            java.math.BigDecimal contextOwnerId = (java.math.BigDecimal)WaiterFactory.
                getSession().getContext().getTopic("OWNER_ID");

            // For example, with pk null and session OWNER_ID 10, the document is created for unit
            // 10. With pk {20, null} it is created for unit 20, which then needs the monitoring
            // check below.
            ownerId = ownerId != null ? ownerId : contextOwnerId;

            // A document for another unit is allowed only if MonitoredAccountBookHome returns a
            // record for the pair {session owner, target unit}. compareTo is used so that 10 and
            // 10.0 count as the same unit.
            if(ownerId.compareTo(contextOwnerId) != 0) {
                MonitoredAccountBookHome monitoredAccountBook =
                    WaiterFactory.getWaiter(
                    MonitoredAccountBookHome.class);
                VariantHolder recordsHolder = new VariantHolder();
                recordsHolder.value = new RecordSet();
                if(!monitoredAccountBook.get(new Object[] {contextOwnerId, ownerId}, recordsHolder, errorHolder))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            // The permission check runs after the unit check. A failure throws with the
            // validator's own message, which the catch block writes back into errorHolder.
            if(!sysUserPa.validate(null, "PAYMENT_ORDER_ADD", Global.UNKNOWN_ID, errorHolder))
                throw new Exception(errorHolder.value);

            Object recordNumber = null;

            // When no number is supplied, the next "PYO_NUM" reference number for the owner unit
            // is fetched, so numbering runs separately for each unit.
            String refNumber = (pk == null || ((Object[])pk)[1] == null ?
                                (String)(WaiterFactory.
                                getWaiter(SysRefNumberHome.class).fetch("PYO_NUM", ownerId, 1)) :
                                (String)(((Object[])pk)[1]));

            // pkHolder is filled before any row is written. If a later step fails, the holder
            // still holds this key even though the rollback leaves no such row.
            pkHolder.value = new Object[] {ownerId, refNumber};

	        // One server time is taken and used for every defaulted date, for OP_TIME, and through
	        // them for all rows this call writes.
	        Date now = WaiterFactory.getWaiter(
	            SysInformationHome.class).now();

            // DOC_DATE and FSCL_DATE sent by the client are kept when present. Only null values
            // default to the server time.
            if(headerRecords.getNewRecord(0).getField("DOC_DATE").isNull())
                headerRecords.getNewRecord(0).getField("DOC_DATE").setDate(now);

            if(headerRecords.getNewRecord(0).getField("FSCL_DATE").isNull())
                headerRecords.getNewRecord(0).getField("FSCL_DATE").setDate(now);

            // Each line without a REMIT_DATE gets the same server time as the header.
            for(int i = 0; i < detailRecords.recordCount(); i ++) {
	            if(detailRecords.getNewRecord(i).getField("REMIT_DATE").isNull())
	                detailRecords.getNewRecord(i).getField("REMIT_DATE").setDate(now);
	        }

	        // Any total sent by the client is discarded. The total stays zero when there are no
	        // lines and is otherwise replaced by the aggregate computed after the lines are saved.
	        headerRecords.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(java.math.BigDecimal.ZERO);

            // OPR_NUM and OPR_NAME are filled from the session as well, so the returned header
            // shows the operator without another query.
            headerRecords.getNewRecord(0).getField("OPR_ID").setNumber((java.math.BigDecimal)WaiterFactory.getSession().getContext().
                                                                       getTopic("USER_ID"));
            headerRecords.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().
                                                                        getTopic("USER_NUMBER"));
            headerRecords.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().
                                                                         getTopic("USER_NAME"));
            headerRecords.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // Every new document starts not effective, not suspended, not cancelled and in
            // progress "PG", which is the only state in which modify is allowed later.
            headerRecords.getNewRecord(0).getField("EFFECTIVE").setString("F");
            headerRecords.getNewRecord(0).getField("PROGRESS").setString("PG");
            headerRecords.getNewRecord(0).getField("SUSPENDED").setString("F");
            headerRecords.getNewRecord(0).getField("CANCELLED").setString("F");

            // The helper writes through the transaction's connection, so the header insert, the
            // line inserts and the aggregate all share one commit or rollback.
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "PYO";
            resolveHelper.option = 1;
            HashMap foreignKeyValues = new HashMap();

            // The new key is handed to the helper through foreignKeyValues. The same map, and the
            // omit list below, stay in place when the helper is switched to PYO_DTL.
            foreignKeyValues.put("UNIT_ID", ownerId);
            foreignKeyValues.put("PYO_NUM", refNumber);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            // Checker and poster columns are left out of the insert; they are only ever set by
            // check and post.
            resolveHelper.omitFields = new String [] {"CHKR_ID", "CHK_TIME",
                                                      "ACCK_ID", "POST_TIME"};
            resolveHelper.save(headerRecords);

            // The PYO_DTL save and the total refresh happen only when lines were sent, which is
            // why a document without lines keeps the zero total set above.
            if(detailRecords.recordCount() > 0) {
                resolveHelper.table = "PYO_DTL";
                resolveHelper.save(detailRecords);

                // The aggregate is computed over the just-saved PAY_VAL values into the PYO column
                // TTL_PAY_VAL. Its first result is copied into the in-memory header so the
                // returned header matches the stored total.
                Object [] aggregates = resolveHelper.aggregate(new ResolveHelper.Aggregate [] {new ResolveHelper.Aggregate(0, "PAY_VAL", "TTL_PAY_VAL")}, "PYO");
                if(headerRecords.recordCount() == 1)
                    headerRecords.getNewRecord(0).getField("TTL_PAY_VAL").setNumber((java.math.BigDecimal)aggregates[0]);
            }

            // The saved header and lines are copied into fresh delta sets only when the caller
            // asked for them; a null holder skips the copy.
            if(mRecordsHolder != null) {
                DeltaRecordSet [] mRecords = new DeltaRecordSet [] {new DeltaRecordSet(), new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(headerRecords, mRecords[0]);
                RecordSetHelper.saveToDeltaRecordSet(detailRecords, mRecords[1]);
                mRecordsHolder.value = mRecords;

            } return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            // Every failure, including a refused permission or unit, marks the shared transaction
            // for rollback, so any rows already inserted are undone together.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Updates a document that is still in "PG", is not suspended and is not cancelled, and may
     * change its key on the way. pk is the current key. A non-null pkHolder value is the wanted
     * key, and after the call pkHolder always holds the key in force.
     */
    @Override
    public boolean modify(Object pk, Object records,
                          VariantHolder<Object> pkHolder,
                          VariantHolder<Object> mRecordsHolder,
                          VariantHolder<String> errorHolder) throws RemoteException {

        try {
            DeltaRecordSet headerRecords = ((DeltaRecordSet[])records)[0];
            DeltaRecordSet detailRecords = ((DeltaRecordSet[])records)[1];

            // Exactly one header row in delta state 2 is required.
            if(headerRecords.recordCount() != 1 ||
               headerRecords.getState(0) != 2)
                throw new IllegalArgumentException();

            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();

            // A null pkHolder value means the key stays as it is, and the old key is echoed back.
            if(pkHolder.value == null) {
                pkHolder.value = pk;
            } else {
	            java.math.BigDecimal oldUnitId, newUnitId;
	            String oldPyoNum, newPyoNum;
	            oldUnitId = (java.math.BigDecimal)(((Object[])pk)[0]);
	            oldPyoNum = (String)(((Object[])pk)[1]);
	            newUnitId = (java.math.BigDecimal)(((Object[])pkHolder.value)[0]);
	            newPyoNum = (String)(((Object[])pkHolder.value)[1]);
	            // For example, old {10, "A1"} and new {10.0, "A1"} count as equal and nothing is
	            // renamed, while {10, "A2"} renames the document.
	            if(oldUnitId.compareTo(newUnitId) != 0 ||
	               !oldPyoNum.equals(newPyoNum)) {

	                resolveHelper.table = "PYO";
	                resolveHelper.childTables = new String [] {"PYO_DTL"};
	                // The rename covers PYO and its PYO_DTL child rows in one call. It runs before
	                // the state guard below, so a refused state rolls the rename back through the
	                // catch block.
	                resolveHelper.changeKey(pk, pkHolder.value);
	                // Reset so that the later header and line saves do not carry the child-table
	                // setting.
	                resolveHelper.childTables = null;
	            }
	        }

            // From here on every check and write uses the key now in force, not the one passed in.
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pkHolder.value)[0]);
            String pyoNum = (String)(((Object[])pkHolder.value)[1]);
            java.math.BigDecimal ownerId = (java.math.BigDecimal)WaiterFactory.
                getSession().getContext().getTopic("OWNER_ID");

            // The monitoring rule from add is applied to the target unit.
            if(unitId.compareTo(ownerId) != 0) {
                MonitoredAccountBookHome monitoredAccountBook =
                    WaiterFactory.getWaiter(
                    MonitoredAccountBookHome.class);
                VariantHolder recordsHolder = new VariantHolder();
                recordsHolder.value = new RecordSet();
                if(!monitoredAccountBook.get(new Object[] {ownerId, unitId}, recordsHolder, errorHolder))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_MODIFY", Global.UNKNOWN_ID, errorHolder))
            	throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // This update changes nothing and serves as a state test: it matches only a "PG",
            // unsuspended, uncancelled document with this key. As an UPDATE it also holds that
            // row's lock for the rest of the transaction.
            stmt.prepare("UPDATE PYO SET PROGRESS = PROGRESS WHERE " +
                         "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM AND " +
                         "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
                         "AND CANCELLED = :CANCELLED");

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");

            // Anything other than exactly one matching row, whether the document is missing or in
            // another state, refuses the change.
            if(stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                    new Object[] { DataModel.getDefault().getCaption("PYO"),
                                   pyoNum }));

	        Date now = WaiterFactory.getWaiter(
	            SysInformationHome.class).now();

            if(headerRecords.getNewRecord(0).getField("DOC_DATE").isNull())
                headerRecords.getNewRecord(0).getField("DOC_DATE").setDate(now);

            if(headerRecords.getNewRecord(0).getField("FSCL_DATE").isNull())
                headerRecords.getNewRecord(0).getField("FSCL_DATE").setDate(now);

            for(int i = 0; i < detailRecords.recordCount(); i ++) {
	            if(detailRecords.getNewRecord(i).getField("REMIT_DATE").isNull())
	                detailRecords.getNewRecord(i).getField("REMIT_DATE").setDate(now);
	        }

            // The operator and OP_TIME are overwritten with the current user and time on every
            // modify, whatever the client sent.
            headerRecords.getNewRecord(0).getField("OPR_ID").setNumber((java.math.BigDecimal)WaiterFactory.getSession().getContext().
                                                                       getTopic("USER_ID"));
            headerRecords.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().
                                                                        getTopic("USER_NUMBER"));
            headerRecords.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().
                                                                         getTopic("USER_NAME"));
            headerRecords.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            resolveHelper.table = "PYO";
            resolveHelper.option = 1;
            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("PYO_NUM", pyoNum);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            // Besides the checker and poster columns, the state columns are left out too, so a
            // client-edited header cannot change PROGRESS, EFFECTIVE, SUSPENDED or CANCELLED.
            resolveHelper.omitFields = new String [] {"CHKR_ID", "CHK_TIME",
                                                      "ACCK_ID", "POST_TIME",
                                                      "EFFECTIVE", "PROGRESS",
                                                      "SUSPENDED", "CANCELLED"};
            resolveHelper.save(headerRecords);

            if(detailRecords.recordCount() > 0) {
                resolveHelper.table = "PYO_DTL";
                resolveHelper.save(detailRecords);

                // The total is refreshed only when line changes were sent; a header-only modify
                // leaves the stored TTL_PAY_VAL as it was.
                Object [] aggregates = resolveHelper.aggregate(new ResolveHelper.Aggregate [] {new ResolveHelper.Aggregate(0, "PAY_VAL", "TTL_PAY_VAL")}, "PYO");
                if(headerRecords.recordCount() == 1)
	                headerRecords.getNewRecord(0).getField("TTL_PAY_VAL").setNumber((java.math.BigDecimal)aggregates[0]);
            }

            // Unlike add, the caller must pass an mRecordsHolder here, because it is filled
            // without a null check.
            DeltaRecordSet [] mRecords = new DeltaRecordSet [] {new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(headerRecords, mRecords[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailRecords, mRecords[1]);
            mRecordsHolder.value = mRecords;

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes a document with its lines, only while it is in "PG" or "CN" and neither suspended
     * nor cancelled. The unit and permission checks come first.
     */
    @Override
    public boolean remove(Object pk,
                          VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);
            java.math.BigDecimal ownerId = (java.math.BigDecimal)WaiterFactory.
                getSession().getContext().getTopic("OWNER_ID");

            if(unitId.compareTo(ownerId) != 0) {
                MonitoredAccountBookHome monitoredAccountBook =
                    WaiterFactory.getWaiter(
                    MonitoredAccountBookHome.class);
                VariantHolder recordsHolder = new VariantHolder();
                recordsHolder.value = new RecordSet();
                if(!monitoredAccountBook.get(new Object[] {ownerId, unitId}, recordsHolder, errorHolder))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_DELETE", Global.UNKNOWN_ID, errorHolder))
            	throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // A guarded no-op update that accepts either of the two deletable progress values and,
            // on success, locks the row before the delete.
            stmt.prepare("UPDATE PYO SET PROGRESS = PROGRESS WHERE " +
                         "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM AND " +
                         "PROGRESS IN (:PROG_1, :PROG_2) AND " +
                         "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");

            if(stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                    new Object[] { DataModel.getDefault().getCaption("PYO"),
                                    pyoNum }));

            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "PYO";
            resolveHelper.childTables = new String [] {"PYO_DTL"};
            // The PYO row and its PYO_DTL child rows are removed by the same key in one call.
            resolveHelper.removeByKey(pk);

            // The audit record carries the session's OWNER_CODE, not the code of the document's
            // own unit, together with the number.
            WaiterFactory.getWaiter(
                SysAuditHome.class).audit(null, "PAYMENT_ORDER_DELETE",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a document from "PG" to "CN". It optionally refuses documents without lines, announces
     * the change, and reloads the document into recordsHolder when one is given.
     */
    @Override
    public boolean confirm(Object pk, VariantHolder<Object> recordsHolder,
                           VariantHolder<String> errorHolder) throws RemoteException {

        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_CONFIRM", Global.UNKNOWN_ID, errorHolder))
            	throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            SysParameterHome sysParameter = WaiterFactory.getWaiter(
                SysParameterHome.class);

            // The PatternedCodeTable built from the parameter
            // DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is looked up with the key "PYO". Only a value
            // that BoolStr reads as true turns on the line-count check.
            if(BoolStr.getBoolean((new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))).get(new String [] {"PYO"}, null))) {
                stmt.prepare("SELECT COUNT(*) AS CNT FROM PYO_DTL WHERE " +
                             "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("PYO_NUM", pyoNum);

                java.sql.ResultSet rs = stmt.executeQuery();
                int recordCount = 0;
                // A query that returns no row is treated like a count of zero.
                if(rs.next()) recordCount = rs.getInt("CNT");
                if(recordCount == 0) {
                    // The message is set directly and then thrown, and the catch block formats the
                    // same exception into errorHolder again.
                    errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("PYO"), pyoNum);
                    throw new Exception(errorHolder.value);
                }

                rs.close();
            }

            // One UPDATE both tests and changes the state. A document that is suspended, cancelled
            // or not in "PG" matches no row.
            stmt.prepare("UPDATE PYO SET PROGRESS = :NEW_PROGRESS WHERE "+
                         "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM AND " +
                         "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
                         "AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                    new Object[] { DataModel.getDefault().getCaption("PYO"),
                                    pyoNum }));

            // Broadcast to the document's unit with a key string. For example, unit 10 and number
            // "P7" give "UNIT_ID=10;PYO_NUM=P7".
            WaiterFactory.getWaiter(SysMessageHome.class).
                broadcast("PAYMENT_ORDER_CONFIRMED", unitId, Global.UNKNOWN_ID,
                new Object[] {pyoNum}, "UNIT_ID=" + unitId + ";" + "PYO_NUM=" + pyoNum);

            // The reload goes through the factory's PaymentOrderHome rather than this instance.
            // With a null holder the result is simply true; otherwise it is whether get found the
            // document.
            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).
                    get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns a confirmed document from "CN" to "PG" so it can be modified again. Nothing is
     * broadcast or audited here.
     */
    @Override
    public boolean redo(Object pk, VariantHolder<Object> recordsHolder,
                        VariantHolder<String> errorHolder) throws RemoteException {

        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_REDO", Global.UNKNOWN_ID, errorHolder))
            	throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The same guarded single-statement transition as confirm, with the source and target
            // progress values swapped.
            stmt.prepare("UPDATE PYO SET PROGRESS = :NEW_PROGRESS WHERE " +
                         "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM AND " +
                         "PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED " +
                         "AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PG");

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).
                    get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a document from "CN" to "CK", marks it effective, and records the acting user and time
     * as checker.
     */
    @Override
    public boolean check(Object pk, VariantHolder<Object> recordsHolder,
                         VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_CHECK", Global.UNKNOWN_ID, errorHolder))
            	throw new Exception(errorHolder.value);

	        Date now = WaiterFactory.getWaiter(
	            SysInformationHome.class).now();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Checker fields are written in the same statement that tests the state, so they are
            // set only when the transition succeeds.
            stmt.prepare("UPDATE PYO SET PROGRESS = :NEW_PROGRESS, " +
                         "EFFECTIVE = :NEW_EFFECTIVE, " +
                         "CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
                         "WHERE UNIT_ID = :UNIT_ID AND " +
                         "PYO_NUM = :PYO_NUM AND PROGRESS = :PROGRESS AND " +
                         "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "CN");
           	stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("NEW_EFFECTIVE", "T");
            stmt.setBigDecimal("CHKR_ID", (java.math.BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            // The server time is converted to a SQL timestamp, which keeps the time of day and not
            // just the date.
            stmt.setTimestamp("CHK_TIME", new java.sql.Timestamp(now.getTime()));

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            WaiterFactory.getWaiter(SysMessageHome.class).broadcast("PAYMENT_ORDER_CHECKED", unitId, Global.UNKNOWN_ID,
                new Object[] {pyoNum}, "UNIT_ID=" + unitId + ";" + "PYO_NUM=" + pyoNum);

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PAYMENT_ORDER_CHECK",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            return recordsHolder == null || WaiterFactory.getWaiter(PaymentOrderHome.class).get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses check: "CK" back to "CN", not effective, and the checker columns set to null.
     */
    @Override
    public boolean uncheck(Object pk, VariantHolder<Object> recordsHolder,
                           VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_UNCHECK", Global.UNKNOWN_ID, errorHolder))
            	throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Nulling the checker here keeps the invariant that CHKR_ID is set only while the
            // progress has passed "CN".
            stmt.prepare("UPDATE PYO SET PROGRESS = :NEW_PROGRESS, " +
                         "EFFECTIVE = :NEW_EFFECTIVE, " +
                         "CHKR_ID = NULL, CHK_TIME = NULL " +
                         "WHERE UNIT_ID = :UNIT_ID AND " +
                         "PYO_NUM = :PYO_NUM AND PROGRESS = :PROGRESS AND " +
                         "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            stmt.setString("NEW_EFFECTIVE", "F");

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PAYMENT_ORDER_UNCHECK",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets SUSPENDED for any document not yet posted and not cancelled. Every status method except
     * unpost then refuses it until resume.
     */
    @Override
    public boolean suspend(Object pk, VariantHolder<Object> recordsHolder,
                           VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_SUSPEND", Global.UNKNOWN_ID, errorHolder))
                throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // A document that is already suspended matches no row, so suspending twice fails
            // instead of passing silently.
            stmt.prepare("UPDATE PYO SET SUSPENDED = :NEW_SUSPENDED WHERE " +
                         "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM AND " +
                         "PROGRESS <> :PROGRESS AND " +
                         "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "PS");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "T");

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PAYMENT_ORDER_SUSPEND",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Clears SUSPENDED on a suspended, uncancelled document whatever its progress.
     */
    @Override
    public boolean resume(Object pk, VariantHolder<Object> recordsHolder,
                          VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_RESUME", Global.UNKNOWN_ID, errorHolder))
                throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("UPDATE PYO SET SUSPENDED = :NEW_SUSPENDED WHERE " +
                         "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM AND " +
                         "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("SUSPENDED", "T");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "F");

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PAYMENT_ORDER_RESUME",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Marks a document cancelled while it is in "PG", "CN" or "CK" and not suspended. A posted
     * document cannot be cancelled, and PROGRESS itself is left unchanged.
     */
    @Override
    public boolean abolish(Object pk, VariantHolder<Object> recordsHolder,
                          VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_ABOLISH", Global.UNKNOWN_ID, errorHolder))
                throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Three bound values are needed because the allowed set is written out as an IN list
            // of parameters.
            stmt.prepare("UPDATE PYO SET CANCELLED = :NEW_CANCELLED WHERE " +
                         "UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM AND " +
                         "PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND " +
                         "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_CANCELLED", "T");

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PAYMENT_ORDER_ABOLISH",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a checked document to "PS" and books every line. When the header has no counterpart
     * number, it also generates partner-unit documents. The wedge hook, broadcast and audit
     * follow, and all of it commits or rolls back together.
     */
    @Override
    public boolean post(Object pk, VariantHolder<Object> recordsHolder,
                        VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_POST", Global.UNKNOWN_ID, errorHolder))
        	    throw new Exception(errorHolder.value);

	        Date now = WaiterFactory.getWaiter(
	            SysInformationHome.class).now();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The poster and time are written by the same statement that tests for "CK",
            // unsuspended and uncancelled.
            stmt.prepare("UPDATE PYO SET PROGRESS = :NEW_PROGRESS, " +
                         "EFFECTIVE = :NEW_EFFECTIVE, " +
                         "ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME " +
                         "WHERE UNIT_ID = :UNIT_ID AND " +
                         "PYO_NUM = :PYO_NUM AND PROGRESS = :PROGRESS AND " +
                         "SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PS");
            stmt.setString("NEW_EFFECTIVE", "T");
            stmt.setBigDecimal("ACCK_ID", (java.math.BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            stmt.setTimestamp("POST_TIME", new java.sql.Timestamp(now.getTime()));

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            // The header and lines are read back after the state update so the bookings use stored
            // values, not client data.
            RecordSet detailRecords = new RecordSet();
            RecordSet headerRecords = new RecordSet();

            stmt.prepare(headerSql + "WHERE A.UNIT_ID = :UNIT_ID AND " +
                         "A.PYO_NUM = :PYO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), headerRecords);

            stmt.prepare(detailSql + "WHERE A.UNIT_ID = :UNIT_ID AND " +
                         "A.PYO_NUM = :PYO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRecords);

            // A document without lines changes no balance but still goes on to the partner step.
            if(detailRecords.recordCount() > 0) {
	            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
	            String homeCurrencyCode = sysParameter.getValue("HOME_CURRENCY_CODE");
	            VariantHolder recordsHolder4 = new VariantHolder();
	            recordsHolder4.value = new RecordSet();
	            // The home currency is resolved from the HOME_CURRENCY_CODE parameter to its
	            // CURR_ID, which only the cash booking needs. If it cannot be found, the post
	            // fails.
	            if(!WaiterFactory.getWaiter(CurrencyHome.class).get(homeCurrencyCode, recordsHolder4, errorHolder)) throw new Exception(errorHolder.value);
	            java.math.BigDecimal homeCurrencyId = ((RecordSet)recordsHolder4.value).getRecord(0).getField("CURR_ID").getNumber();
	            // CF_CODE, PAY_HA_ID and FSCL_DATE are taken once from the header and applied to
	            // every line's bookings.
	            String cfCode = headerRecords.getRecord(0).getField("CF_CODE").getString();
	            java.math.BigDecimal haId = headerRecords.getRecord(0).getField("PAY_HA_ID").getNumber();
	            Date fsclDate = headerRecords.getRecord(0).getField("FSCL_DATE").getDate();

	            CurrentAccountBookerHome currentAccountBooker = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
	            CashAccountBookerHome cashAccountBooker = WaiterFactory.getWaiter(CashAccountBookerHome.class);

	            for(int i = 0; i < detailRecords.recordCount(); i ++) {
                    java.math.BigDecimal caId = detailRecords.getRecord(i).getField("CA_ID").getNumber();
			        String remarks = detailRecords.getRecord(i).getField("REMARKS").getString();
			        java.math.BigDecimal payVal = detailRecords.getRecord(i).getField("PAY_VAL").getNumber();
			        // Each line books its PAY_VAL into the first amount slot of its current
			        // account CA_ID, with zero in the second, under type "PYO" and the document
			        // key. The "RO" code and the empty string are passed as they stand.
			        if(!currentAccountBooker.updateBalance(unitId, caId, fsclDate, "PYO", unitId, pyoNum, "RO", "", payVal, java.math.BigDecimal.ZERO, remarks, errorHolder)) throw new Exception(errorHolder.value);
			        // The cash account is booked only when PAY_HA_ID is set and non-zero, with the
			        // amount in the second slot. A failed booking throws with the booker's message
			        // and rolls back the whole post.
			        if(haId != null && haId.compareTo(java.math.BigDecimal.ZERO) != 0 && !cashAccountBooker.updateBalance(unitId, haId, fsclDate, "PYO", unitId, pyoNum, homeCurrencyId, java.math.BigDecimal.ZERO, payVal, cfCode, remarks, errorHolder)) throw new Exception(errorHolder.value);
				}
            }

	        stmt.close();
	        // Partner documents are generated only when CPD_DOC_NUM is empty. Documents that carry
	        // a counterpart number, such as the receipt vouchers created below, skip this step.
	        if(headerRecords.getRecord(0).getField("CPD_DOC_NUM").getString().length() == 0)
	            generatePartnerDocuments(unitId, pyoNum, false);

            // The wedge runs after the bookings and partner documents and before the broadcast,
            // keyed by this method's fully qualified name, and receives the document key.
            WedgeManager.run("com.jalratro.crosslink.finance.currentaccounting.waiter.PaymentOrderWaiter.post", pk);

            WaiterFactory.getWaiter(SysMessageHome.class).broadcast("PAYMENT_ORDER_POSTED", unitId, Global.UNKNOWN_ID,
                new Object[] {pyoNum}, "UNIT_ID=" + unitId + ";" + "PYO_NUM=" + pyoNum);

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PAYMENT_ORDER_POST",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            // The reload reflects the "PS" state and the posting user written above.
            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses post: "PS" back to "CK", not effective, poster cleared, balances booked with
     * negated amounts, and reversing partner documents created.
     */
    @Override
    public boolean unpost(Object pk, VariantHolder<Object> recordsHolder,
                          VariantHolder<String> errorHolder) throws RemoteException {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[0]);
            String pyoNum = (String)(((Object[])pk)[1]);

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_UNPOST", Global.UNKNOWN_ID, errorHolder))
        	    throw new Exception(errorHolder.value);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The WHERE clause has no SUSPENDED condition, so a posted document can be unposted
            // even while suspended.
            stmt.prepare("UPDATE PYO SET PROGRESS = :NEW_PROGRESS, " +
                         "EFFECTIVE = :NEW_EFFECTIVE, " +
                         "ACCK_ID = NULL, POST_TIME = NULL " +
                         "WHERE UNIT_ID = :UNIT_ID AND " +
                         "PYO_NUM = :PYO_NUM AND " +
                         "PROGRESS = :PROGRESS AND " +
                         "CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);
            stmt.setString("PROGRESS", "PS");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("NEW_EFFECTIVE", "F");

            if(stmt.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.
                    getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
                    new Object[] {DataModel.getDefault().getCaption("PYO"),
                                   pyoNum}));

            // Reading the data after the state update is safe because unposting changes no amount
            // or account column.
            RecordSet detailRecords = new RecordSet();
            RecordSet headerRecords = new RecordSet();

            stmt.prepare(headerSql + "WHERE A.UNIT_ID = :UNIT_ID AND " +
                         "A.PYO_NUM = :PYO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), headerRecords);

            stmt.prepare(detailSql + "WHERE A.UNIT_ID = :UNIT_ID AND " +
                         "A.PYO_NUM = :PYO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PYO_NUM", pyoNum);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRecords);

            // "UNPOSTING" is registered in the factory environment only when no one has set it
            // yet. Nested calls therefore leave an outer caller's flag in place, and only the call
            // that set it removes it.
            Object oldUnPostProgressIndicator =
                    WaiterFactory.getEnv("UNPOSTING");

            boolean needReflectUnPostProgress = oldUnPostProgressIndicator == null;

            // The flag stays set for the balance reversal and the partner documents, and the
            // finally block removes it even when they fail.
            try {
                if(needReflectUnPostProgress) {
                    WaiterFactory.registerEnv("UNPOSTING", Boolean.TRUE);
                }

                if(detailRecords.recordCount() > 0) {
                    SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
                    String homeCurrencyCode = sysParameter.getValue("HOME_CURRENCY_CODE");
                    VariantHolder recordsHolder4 = new VariantHolder();
                    recordsHolder4.value = new RecordSet();
                    if(!WaiterFactory.getWaiter(CurrencyHome.class).get(homeCurrencyCode, recordsHolder4, errorHolder)) throw new Exception(errorHolder.value);
                    java.math.BigDecimal homeCurrencyId = ((RecordSet)recordsHolder4.value).getRecord(0).getField("CURR_ID").getNumber();
                    String cfCode = headerRecords.getRecord(0).getField("CF_CODE").getString();
                    java.math.BigDecimal haId = headerRecords.getRecord(0).getField("PAY_HA_ID").getNumber();
                    Date fsclDate = headerRecords.getRecord(0).getField("FSCL_DATE").getDate();

                    CurrentAccountBookerHome currentAccountBooker = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);
                    CashAccountBookerHome cashAccountBooker = WaiterFactory.getWaiter(CashAccountBookerHome.class);

                    for(int i = 0; i < detailRecords.recordCount(); i ++) {
                        java.math.BigDecimal caId = detailRecords.getRecord(i).getField("CA_ID").getNumber();
                        String remarks = detailRecords.getRecord(i).getField("REMARKS").getString();
                        java.math.BigDecimal payVal = detailRecords.getRecord(i).getField("PAY_VAL").getNumber();
                        // Same bookings as post with PAY_VAL negated. For example, a line of 500
                        // books -500 into the current account and, when PAY_HA_ID is set, -500
                        // into the cash account.
                        if(!currentAccountBooker.updateBalance(unitId, caId, fsclDate, "PYO", unitId, pyoNum, "RO", "", payVal.negate(), java.math.BigDecimal.ZERO, remarks, errorHolder)) throw new Exception(errorHolder.value);
                        if(haId != null && haId.compareTo(java.math.BigDecimal.ZERO) != 0 && !cashAccountBooker.updateBalance(unitId, haId, fsclDate, "PYO", unitId, pyoNum, homeCurrencyId, java.math.BigDecimal.ZERO, payVal.negate(), cfCode, remarks, errorHolder)) throw new Exception(errorHolder.value);
                    }
                }

                stmt.close();
                // Passing true makes the generated partner documents carry negated amounts; no
                // existing partner document is deleted.
                if(headerRecords.getRecord(0).getField("CPD_DOC_NUM").getString().length() == 0)
                    generatePartnerDocuments(unitId, pyoNum, true);
            } finally {
                if(needReflectUnPostProgress) {
                    WaiterFactory.deregisterEnv("UNPOSTING");
                }
            }

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PAYMENT_ORDER_UNPOST",
                new Object[] {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pyoNum});

            return recordsHolder == null ||
                    WaiterFactory.getWaiter(PaymentOrderHome.class).get(pk, recordsHolder, errorHolder);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Creates one-line counterpart documents in the partner units of each PYO_DTL line, each
     * switched to run as that partner unit. isUndo negates the amounts for unposting. It needs a
     * passkey for the calls it makes, and it restores both the passkey state and the session
     * OWNER_ID whatever happens.
     */
    private void generatePartnerDocuments(java.math.BigDecimal unitId, String pyoNum, boolean isUndo) throws Exception {
        java.math.BigDecimal contextOwnerId = (java.math.BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        boolean passkeyPreviouslyExists;

        // The passkey is granted only for the span of this method, and revoked at the end only if
        // the session did not already hold one, so nested calls leave an outer grant in place.
        passkeyPreviouslyExists = sysUserPa.hasPasskey();
        try {
            sysUserPa.grantPasskey();

            SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);
            AccountBookHome accountBook = WaiterFactory.getWaiter(AccountBookHome.class);
            CurrentAccountHome currentAccount = WaiterFactory.getWaiter(CurrentAccountHome.class);
            PaymentOrderHome paymentOrder = WaiterFactory.getWaiter(PaymentOrderHome.class);
            ReceiptVoucherHome receiptVoucher = WaiterFactory.getWaiter(ReceiptVoucherHome.class);
            // A local holder collects errors from the calls below. Its text is rethrown as an
            // exception, so the caller's errorHolder receives it through the caller's catch block.
            VariantHolder errorHolder = new VariantHolder();

            NamedStatement newStmt = new NamedStatement(TxUnit.getConnection());
            DeltaRecordSet headerRecords = new DeltaRecordSet();
            DeltaRecordSet detailRecords = new DeltaRecordSet();
            VariantHolder recordsHolder = new VariantHolder();
            // Both structure holders get three-slot arrays. Slots 0 and 1 receive the header and
            // line layouts; the third is not read here.
            recordsHolder.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};
            VariantHolder recordsHolder1 = new VariantHolder();
            recordsHolder1.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};
            RecordSet pyoRsH, pyoRsD;
            RecordSet rcvRsH, rcvRsD;

            // The empty, shaped record sets for both document kinds are reused as templates for
            // every generated document and cleared after each one.
            if(!paymentOrder.getStructure(recordsHolder, errorHolder)) throw new RemoteException((String)errorHolder.value);
            pyoRsH = ((RecordSet[])recordsHolder.value)[0];
            pyoRsD = ((RecordSet[])recordsHolder.value)[1];
            if(!receiptVoucher.getStructure(recordsHolder1, errorHolder)) throw new RemoteException((String)errorHolder.value);
            rcvRsH = ((RecordSet[])recordsHolder1.value)[0];
            rcvRsD = ((RecordSet[])recordsHolder1.value)[1];

            String payMtd;
            java.sql.Date fsclDate;

            // Only PAY_MTHD and FSCL_DATE are copied into the generated headers; the payment
            // account is not carried over.
            newStmt.prepare("SELECT FSCL_DATE, PAY_MTHD, PAY_HA_ID FROM PYO WHERE UNIT_ID = :UNIT_ID AND PYO_NUM = :PYO_NUM");
            newStmt.setBigDecimal("UNIT_ID", unitId);
            newStmt.setString("PYO_NUM", pyoNum);
            java.sql.ResultSet rs = newStmt.executeQuery();
            rs.next();
            payMtd = rs.getString("PAY_MTHD");
            fsclDate = rs.getDate("FSCL_DATE");
            rs.close();

            // prepare current account data of pyo
            RecordSet payDetail = new RecordSet();
            // Each line's current account gives the partner unit CA_UNIT_ID and an optional
            // END_UNIT_ID, together with the amount and remarks to copy.
            newStmt.prepare("SELECT B.CA_UNIT_ID, B.END_UNIT_ID ," +
                            "A.PAY_VAL, A.REMARKS FROM " +
                            "PYO_DTL A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID) " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.PYO_NUM = :PYO_NUM");

            newStmt.setBigDecimal("UNIT_ID", unitId);
            newStmt.setString("PYO_NUM", pyoNum);
            RecordSetHelper.loadFromResultSet(newStmt.executeQuery(), payDetail);


            for(int i = 0; i < payDetail.recordCount(); i ++)
            {
                java.math.BigDecimal caUnitId = payDetail.getRecord(i).getField("CA_UNIT_ID").getNumber();
                java.math.BigDecimal endUnitId = null;

                // The monitoring requirement applies only when the line names an end unit.
                if(!payDetail.getRecord(i).getField("END_UNIT_ID").isNull())
                {
                    endUnitId = payDetail.getRecord(i).getField("END_UNIT_ID").getNumber();


                    // with an end unit given, the CA unit must be monitored by the document's unit
                    VariantHolder recordsHolder3 = new VariantHolder();
                    recordsHolder3.value = new RecordSet[] {new RecordSet(), null, null};

                    MonitoredAccountBookHome monitoredAccountBook = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
                    VariantHolder recordsHolder2 = new VariantHolder();
                    recordsHolder2.value = new RecordSet();

                    // The requirement is enforced only when the account book of the CA unit is
                    // found and its AB_STATUS is set and not "C". If the book lookup fails, the
                    // line goes on without the check.
                    if(accountBook.get(caUnitId, recordsHolder3, errorHolder))
                        if( !((RecordSet [])recordsHolder3.value)[0].getRecord(0).getField("AB_STATUS").isNull() &&
                           !((RecordSet [])recordsHolder3.value)[0].getRecord(0).getField("AB_STATUS").getString().equals("C"))
                        {
                            if(!monitoredAccountBook.get(new Object[] {unitId, caUnitId}, recordsHolder2, errorHolder))
                                throw new Exception(messages.getString("MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED"));
                        }

                }

                // Three possible directions, each a pair of the unit whose books receive the
                // document and the unit it deals with. Entries left null are skipped.
                java.math.BigDecimal [] partnerIDs = new java.math.BigDecimal [3] ;
                java.math.BigDecimal [] ownerIDs   = new java.math.BigDecimal [3] ;
                partnerIDs[0] = caUnitId;
                ownerIDs  [0] = unitId;

                // For example, with document unit 10, CA unit 20 and end unit 30, the pairs are
                // (20 with 10), (20 with 30) and (30 with 20). Without an end unit, only the first
                // pair exists.
                if(endUnitId != null)
                {
                    partnerIDs[1] = caUnitId; ownerIDs[1] = endUnitId;
                    partnerIDs[2] = endUnitId; ownerIDs[2] = caUnitId;
                }


                for (int direc = 0 ; direc < 3 ; direc ++ )
                {
                    java.math.BigDecimal partnerId = partnerIDs[direc];
                    java.math.BigDecimal ownerId   = ownerIDs[direc];

                    // Without an end unit, directions 1 and 2 stop here.
                    if(null == partnerId || null == ownerId) continue;

                    recordsHolder.value = new RecordSet[] {new RecordSet(), null, null};
                    // A partner with no account book fails the whole post. One whose book lacks
                    // FSCL_UNIT_ID or AB_STATUS is skipped silently.
                    if(!accountBook.get(partnerId, recordsHolder, errorHolder)) throw new Exception((String)errorHolder.value);
                    if(((RecordSet[])recordsHolder.value)[0].getRecord(0).getField("FSCL_UNIT_ID").isNull() ||
                       ((RecordSet[])recordsHolder.value)[0].getRecord(0).getField("AB_STATUS").isNull()) continue;


                    // change user context (!)
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", partnerId);
                    // Directions 0 and 2 create a receipt voucher and direction 1 creates a
                    // payment order, each only if the matching auto-generate parameter reads as
                    // true.
                    if(BoolStr.getBoolean(sysParameter.getValue(direc !=1 ? "RECEIPT_VOUCHER_AUTO_GENERATE_FROM_PARTNER" : "PAYMENT_ORDER_AUTO_GENERATE_FROM_PARTNER")))
                    {
                        recordsHolder1.value = new RecordSet();

                        // The partner must hold a current account for the other unit; if none is
                        // found, this direction is skipped without error.
                        if(currentAccount.getByUnit(partnerId, ownerId, null, recordsHolder1, errorHolder)
                        )
                        {
                            // The first matching current account is the one the generated line is
                            // booked against.
                            java.math.BigDecimal caIdInit = ((RecordSet) recordsHolder1.value).getRecord(0).getField("CA_ID").getNumber();

                            if(direc != 1)
                            {
                                // The receipt header records this document as its counterpart
                                // through CPD_DOC_TYPE, CPD_DOC_UNIT_ID and CPD_DOC_NUM.
                                Record rcvHeader = rcvRsH.append();
                                rcvHeader.getField("PAY_MTHD").setString(payMtd);
                                rcvHeader.getField("CPD_DOC_TYPE").setString("RCV");
                                rcvHeader.getField("CPD_DOC_UNIT_ID").setNumber(unitId);
                                rcvHeader.getField("CPD_DOC_NUM").setString(pyoNum);
                                rcvHeader.getField("FSCL_DATE").setDate(fsclDate);

                                Record rcvDetail = rcvRsD.append();

                                rcvDetail.getField("LINE_NUM").setNumber(java.math.BigDecimal.ONE);
                                rcvDetail.getField("CA_ID").setNumber(caIdInit);
                                // For example, a PAY_VAL of 500 becomes an RCV_VAL of 500, or -500
                                // when undoing.
                                rcvDetail.getField("RCV_VAL").setNumber(isUndo ? payDetail.getRecord(i).getField("PAY_VAL").getNumber().negate() : payDetail.getRecord(i).getField("PAY_VAL").getNumber());
                                rcvDetail.getField("REMARKS").setString(payDetail.getRecord(i).getField("REMARKS").getString());

                                VariantHolder pkHolder = new VariantHolder();
                                // The appended rows are posted into the record sets and converted
                                // into the shared delta sets, which add needs as input.
                                rcvRsH.post(); rcvRsD.post(); RecordSetHelper.saveToDeltaRecordSet(rcvRsH, headerRecords); RecordSetHelper.saveToDeltaRecordSet(rcvRsD, detailRecords);

                                // add gets a null key, so it uses the switched OWNER_ID and draws
                                // a fresh number for the partner. It is then confirmed, and
                                // checked and posted only when
                                // RECEIPT_VOUCHER_AUTO_POST_BY_PARTNER reads as true. The first
                                // failing call stops the chain.
                                if(!receiptVoucher.add(null, new DeltaRecordSet[] {headerRecords, detailRecords}, pkHolder, null, errorHolder) ||
                                   !receiptVoucher.confirm(pkHolder.value, null, errorHolder) ||
                                   (BoolStr.getBoolean(sysParameter.getValue("RECEIPT_VOUCHER_AUTO_POST_BY_PARTNER")) ? (!receiptVoucher.check(pkHolder.value, null, errorHolder) ||
                                                                                                                        !receiptVoucher.post(pkHolder.value, null, errorHolder)) :
                                                                                                                       false))
                                    throw new Exception((String)errorHolder.value);

                                // The templates are cleared so that the next direction or line
                                // starts with empty sets.
                                rcvRsH.clear(); rcvRsD.clear();
                            }
                            else
                            {
                                // The generated payment order carries no counterpart columns,
                                // unlike the receipt voucher.
                                Record pyoHeader = pyoRsH.append();
                                pyoHeader.getField("PAY_MTHD").setString(payMtd);
                                pyoHeader.getField("FSCL_DATE").setDate(fsclDate);

                                Record pyoDetail = pyoRsD.append();

                                pyoDetail.getField("LINE_NUM").setNumber(java.math.BigDecimal.ONE);
                                pyoDetail.getField("CA_ID").setNumber(caIdInit);
                                pyoDetail.getField("PAY_VAL").setNumber(isUndo ? payDetail.getRecord(i).getField("PAY_VAL").getNumber().negate() :payDetail.getRecord(i).getField("PAY_VAL").getNumber());
                                pyoDetail.getField("REMARKS").setString(payDetail.getRecord(i).getField("REMARKS").getString());

                                pyoRsH.post(); pyoRsD.post(); RecordSetHelper.saveToDeltaRecordSet(pyoRsH, headerRecords); RecordSetHelper.saveToDeltaRecordSet(pyoRsD, detailRecords);
                                VariantHolder pkHolder = new VariantHolder();
                                // The chain runs through the factory's PaymentOrderHome. When
                                // PAYMENT_ORDER_AUTO_POST_BY_PARTNER is true, the post runs inside
                                // the partner's context and can generate further documents from
                                // there.
                                if(!paymentOrder.add(null, new DeltaRecordSet[] {headerRecords, detailRecords}, pkHolder, null, errorHolder) ||
                                   !paymentOrder.confirm(pkHolder.value, null, errorHolder) ||
                                   (BoolStr.getBoolean(sysParameter.getValue("PAYMENT_ORDER_AUTO_POST_BY_PARTNER")) ? (!paymentOrder.check(pkHolder.value, null, errorHolder) ||
                                                                                                                       !paymentOrder.post(pkHolder.value, null, errorHolder)) :
                                                                                                                      false))
                                    throw new Exception((String)errorHolder.value);

                                pyoRsH.clear(); pyoRsD.clear();
                            }
                        }
                    }
                }
            }
        } finally {
            // OWNER_ID is always restored to the value read on entry, because the loop may have
            // left any partner id in the context.
            if(!passkeyPreviouslyExists)
                sysUserPa.revokePasskey();
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", contextOwnerId);
        }
    }

    /**
     * Counts the documents of one unit waiting for a given step and returns both the count and the
     * condition tree used, so a caller can list the same set later.
     */
    @Override
    public boolean enquireTodo(Object pk, String todoType, java.math.BigDecimal [] ids, VariantHolder<Integer> countHolder, VariantHolder<String> filterHolder, VariantHolder<String> errorHolder) {
        try {
            // The unit is read from slot 1 of pk, not slot 0 as in the other methods.
            java.math.BigDecimal unitId = (java.math.BigDecimal)(((Object[])pk)[1]);
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));
            if(todoType.endsWith("TO_CONFIRM")) {
                ConditionLeafNode criteria1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                criteria1.setString("PG");
                tree.addChildLast(tree.getRoot(), criteria1);
            } else if(todoType.endsWith("TO_CHECK")) {
                ConditionLeafNode criteria1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                criteria1.setString("CN");
                tree.addChildLast(tree.getRoot(), criteria1);
            } else if(todoType.endsWith("TO_POST")) {
                ConditionLeafNode criteria1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                criteria1.setString("CK");
                tree.addChildLast(tree.getRoot(), criteria1);
            } else {
                ConditionLeafNode criteria1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
                tree.addChildLast(tree.getRoot(), criteria1);
            }

            // Suspended and cancelled documents are never counted, matching the guards that would
            // refuse their next step.
            ConditionLeafNode criteria2 = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
            criteria2.setString("F");                           // cancelled = F
            tree.addChildLast(tree.getRoot(), criteria2);

            ConditionLeafNode criteria3 = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
            criteria3.setString("F");                           // suspended = F
            tree.addChildLast(tree.getRoot(), criteria3);

            HashMap cns = new HashMap();
            cns.put("filter", tree);
            // The condition tree goes in under the key "filter", and composeSql joins it with the
            // fixed unit condition on the plain PYO table.
            ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM PYO", "UNIT_ID = :UNIT_ID", "", "", "", cns, null);
            stmt.setBigDecimal("UNIT_ID", unitId);
            java.sql.ResultSet rs = stmt.executeQuery();
            if(rs.next()) {
                countHolder.value = rs.getInt("CNT");
            } else {
                countHolder.value = 0;
            }
            stmt.close();
            // The marshalled tree is the same filter used for the count, handed back as a string.
            filterHolder.value = new String(tree.marshal());

            return true;
        } catch(Exception ex) {
            // Any failure returns false without touching errorHolder, countHolder or filterHolder.
            return false;
        }
    }

    /**
     * Lists PYO headers of one unit with the session owner's permission and starting-date limit.
     * The caller's variant conditions are applied through composeSql. recordsHolder must already
     * hold a RecordSet, which is filled in place.
     */
    @Override
    public boolean listMonitored(java.math.BigDecimal unitId, Object variant,
        VariantHolder<Object> recordsHolder, VariantHolder<String> errorHolder)
    throws RemoteException {
        try {
            RecordSet records = (RecordSet)recordsHolder.value;

            // Maps the client's field names to the aliased columns of headerSql, so conditions in
            // variant can refer to any returned header field.
            HashMap fieldMap = new HashMap();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("PYO_NUM", "A.PYO_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
            fieldMap.put("PYO_TYPE", "A.PYO_TYPE");
            fieldMap.put("PAY_MTHD", "A.PAY_MTHD");
            fieldMap.put("CF_CODE", "A.CF_CODE");
            fieldMap.put("PAY_HA_ID", "A.PAY_HA_ID");
            fieldMap.put("PAY_HA_NUM", "C.HA_NUM");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "D.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "E.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "F.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "G.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("ACCK_ID", "A.ACCK_ID");
            fieldMap.put("ACCK_NUM", "H.PRSNL_NUM");
            fieldMap.put("ACCK_NAME", "I.FULL_NAME");
            fieldMap.put("POST_TIME", "A.POST_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("CPD_DOC_TYPE", "A.CPD_DOC_TYPE");
            fieldMap.put("CPD_DOC_UNIT_ID", "A.CPD_DOC_UNIT_ID");
            fieldMap.put("CPD_DOC_UNIT_CODE", "A1.UNIT_CODE");
            fieldMap.put("CPD_DOC_UNIT_NAME", "A1.UNIT_NAME");
            fieldMap.put("CPD_DOC_NUM", "A.CPD_DOC_NUM");
            fieldMap.put("REMARKS", "A.REMARKS");

            java.math.BigDecimal ownerId = (java.math.BigDecimal)WaiterFactory.
                getSession().getContext().getTopic("OWNER_ID");

            // A unit other than the session owner must be monitored by it, as in add, modify and
            // remove.
            if(unitId.compareTo(ownerId) != 0) {
                MonitoredAccountBookHome monitoredAccountBook =
                    WaiterFactory.getWaiter(
                    MonitoredAccountBookHome.class);
                VariantHolder recordsHolder2 = new VariantHolder();
                recordsHolder2.value = new RecordSet();
                if(!monitoredAccountBook.get(new Object[] {ownerId, unitId}, recordsHolder2, errorHolder))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The unit condition always comes first, so the filter is never empty when more is
            // appended.
            StringBuffer filter = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                SysUserPaHome.class);

            if(!sysUserPa.validate(null, "PAYMENT_ORDER_VIEW", Global.UNKNOWN_ID, errorHolder))
                throw new Exception(errorHolder.value);

            VariantHolder recordsHolder3 = new VariantHolder();
            // When the user has a starting date, documents dated before it are hidden. A null
            // value means no limit.
            if(!sysUserPa.getStartingDate(null, recordsHolder3, errorHolder))
                throw new Exception(errorHolder.value);
            if(recordsHolder3.value != null) {
                if(filter.length() > 0) filter.append(" AND ");
                // The date goes in as a literal in yyyyMMdd form inside the $STRTODATE$
                // expression, not as a bound parameter.
                filter.append("(A.DOC_DATE >= $STRTODATE$('" + (new SimpleDateFormat("yyyyMMdd")).format((Date)recordsHolder3.value) + "'))");
            }

            // headerSql is combined with the fixed filter, PYO_NUM and the caller's variant. The
            // variant sits where enquireTodo passes its map holding a condition tree.
            ProvideHelper.composeSql(stmt, headerSql, filter.toString(), "", "", "PYO_NUM", variant, fieldMap);
            stmt.setBigDecimal("UNIT_ID", unitId);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), records);

            return true;
        } catch(Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

}
