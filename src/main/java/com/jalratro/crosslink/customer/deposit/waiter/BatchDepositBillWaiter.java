/*
 * Stores and drives batch deposit bills: a master row in BDB with detail rows in BDB_DTL, both
 * keyed by UNIT_ID and BDB_NUM. getStructure, get and listLower read through the shared master and
 * detail SELECT strings, while add and modify save client delta sets through ResolveHelper and
 * recompute the TTL_ totals from the saved detail. The lifecycle methods move PROGRESS from PG to
 * CN, CK and finally EX, and SUSPENDED and CANCELLED act as side flags. Each of these methods uses
 * a guarded UPDATE whose affected row count shows whether the bill was in the required state.
 * confirm prices EGC and points for each detail line, and execute opens accounts and cards, books
 * balances, EGC and points, and queues SMS. Every writing method turns an exception into msg and
 * calls TxUnit.setRollback, so a failure at any step undoes the whole call.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.card.homeintf.CardHome;
import com.jalratro.crosslink.customer.deposit.homeintf.BatchDepositBillHome;
import com.jalratro.crosslink.customer.deposit.homeintf.DepositAccountBookerHome;
import com.jalratro.crosslink.customer.document.homeintf.CustomerRatingHome;
import com.jalratro.crosslink.customer.document.homeintf.DepositAccountHome;
import com.jalratro.crosslink.customer.point.homeintf.PointAccountBookerHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.SymbolParser;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class BatchDepositBillWaiter implements BatchDepositBillHome {
    /**
     * Texts for errors that are not document-level sentences, such as a card outside the
     * customer's range or an operation outside the service range. They come from a bundle named
     * Res in this class's package.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(
        BatchDepositBillWaiter.class.getPackage().getName() + ".Res");
    /**
     * Master query with no WHERE clause, so callers append their own. The INNER JOIN to SYS_UNIT
     * drops bills whose UNIT_ID has no unit row. Operator, checker and executor numbers are
     * matched in SYS_PRSNL_OWNER on the bill's UNIT_ID, but the customer number is matched on
     * CUST_OWNER_ID. The string ends after a closed FROM clause and a space, so listLower can add
     * one more INNER JOIN directly after it.
     */
    private static final String masterSelectSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.BDB_NUM, A.DOC_DATE, " +
        "A.FSCL_DATE, A.UNIT_HIER_ID, A.FSCL_UNIT_ID, N.UNIT_CODE AS FSCL_UNIT_CODE," +
        " N.UNIT_NAME AS FSCL_UNIT_NAME, A.BDB_TYPE, A.CUST_ID, K.PRSNL_NUM AS CUST_NUM," +
        " M.PRSNL_CODE AS CUST_CODE, M.FULL_NAME AS CUST_NAME, A.CUST_OWNER_ID, " +
        "A.DA_TYPE, A.BRAND_ID, A.OPEN_DA, A.OPEN_CARD, A.DEP_TYPE, A.DA_EXPD_DATE" +
        ", A.EGC_EXPD_DATE, A.UNIV_DTL, A.DEP_VAL, A.EGC_VAL, A.PAY_VAL, A.PNT_PS, " +
        "A.TTL_DEP_QTY, A.TTL_DEP_VAL, A.TTL_PAY_VAL, A.TTL_EGC_VAL, A.TTL_PNT_PS, " +
        "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
        "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME," +
        " A.EXTR_ID, E.PRSNL_NUM AS EXTR_NUM, F.FULL_NAME AS EXTR_NAME, A.EXEC_TIME" +
        ", A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
        "FROM ((((((((((BDB A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT N ON (A.FSCL_UNIT_ID = N.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.EXTR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL F ON (A.EXTR_ID = F.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CUST_ID = K.PRSNL_ID AND A.CUST_OWNER_ID = K.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL M ON (A.CUST_ID = M.PRSNL_ID)) ";
    /**
     * Detail query, also without a WHERE clause. The customer columns come from the deposit
     * account (DA) on each line rather than from the bill header, so a line without DA_ID shows
     * empty customer fields. get filters on A.UNIT_ID and A.BDB_NUM, which are BDB_DTL columns
     * even though they are not selected.
     */
    private static final String detailSelectSql = "SELECT A.CARD_NUM, A.LINE_NUM, A.DA_ID, " +
        "C.DA_SN, A.DEP_VAL, A.EGC_VAL, A.PAY_VAL, A.PNT_PS, C.UNIT_HIER_ID, C.OWNER_ID" +
        ", C.CUST_ID, E.PRSNL_CODE AS CUST_CODE, D.PRSNL_NUM AS CUST_NUM, E.FULL_NAME AS CUST_NAME" +
        ", A.REMARKS " +
        "FROM ((((BDB_DTL A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) " +
        "LEFT OUTER JOIN DA C ON (A.DA_ID = C.DA_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (C.CUST_ID = D.PRSNL_ID AND C.CUST_OWNER_ID = D.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL E ON (C.CUST_ID = E.PRSNL_ID))";

    /**
     * Holds no state: every call takes its connection from TxUnit and its user and owner from the
     * session context.
     */
    public BatchDepositBillWaiter() {
    }

    /**
     * value.value is either null or a two-element RecordSet array of master and detail. A null
     * element tells the method to skip that set. No rows are written, so a failure only fills msg
     * and returns false, with no rollback.
     */
    public boolean getStructure(VariantHolder<Object> value,
                                VariantHolder<String> msg)
        throws RemoteException {
        boolean result = false;

        try {
            // The caller may pass an empty holder, and then both sets are created here so the
            // caller gets the two layouts back.
            if (value.value == null) {
                value.value = new RecordSet[] {
                    new TransientRecordSet(), // Master.
                    new TransientRecordSet() // Detail.
                };
            }

            RecordSet master = ((RecordSet[]) value.value)[0];
            RecordSet detail = ((RecordSet[]) value.value)[1];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            if (master != null) {
                // The condition 1 = 2 is never true, so the query returns no rows and only the
                // column layout is loaded into the set.
                statement.prepare(masterSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), master);
            }

            if (detail != null) {
                statement.prepare(detailSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
            }

            result = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
        }

        return result;
    }

    /**
     * key must be an Object[] of {UNIT_ID as BigDecimal, BDB_NUM as String}. When value is null,
     * this only checks that the bill exists. Every lifecycle method calls it through WaiterFactory
     * to return the refreshed bill, so its result becomes theirs.
     */
    public boolean get(Object                key,
                       VariantHolder<Object> value,
                       VariantHolder<String> msg)
        throws RemoteException {
        boolean result = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            // A null value holder means the caller only asks whether the bill exists; an empty
            // holder gets a new master and detail pair.
            if (value != null && value.value == null) {
                value.value = new RecordSet[] {
                    new TransientRecordSet(), // Master.
                    new TransientRecordSet() // Detail.
                };
            }

            RecordSet master = value != null ? ((RecordSet[]) value.value)[0] : null;
            RecordSet detail = value != null ? ((RecordSet[]) value.value)[1] : null;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(masterSelectSql + " WHERE " + "A.UNIT_ID = :UNIT_ID AND A.BDB_NUM = :BDB_NUM");
            statement.setBigDecimal("UNIT_ID",    unitId);
            statement.setString    ("BDB_NUM",    bdbNum);

            // The master query runs even with no master set, because its first row decides the
            // result.
            ResultSet rs = statement.executeQuery();

            if (master != null) {
                RecordSetHelper.loadFromResultSet(rs, master);
                // With a master set, the result is true only when the load produced at least one
                // row, since UNIT_ID plus BDB_NUM identifies a single bill.
                result = (master.recordCount() > 0);
            } else {
                result = rs.next();
            }

            // The detail is loaded even when the master was not found, which leaves that set empty
            // rather than stale.
            if (detail != null) {
                statement.prepare(detailSelectSql + " WHERE " + "A.UNIT_ID = :UNIT_ID AND A.BDB_NUM = :BDB_NUM");
                statement.setBigDecimal("UNIT_ID",    unitId);
                statement.setString    ("BDB_NUM",    bdbNum);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), detail);
            }

            // A missing bill is not an exception here: the method returns false and msg names the
            // document caption and number.
            if (!result) {
                msg.value = MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("BDB"), bdbNum);
            }
        } catch (Exception e) {
            // Unlike the other methods, a failure here is thrown to the caller as RemoteException
            // rather than reported through msg.
            throw new RemoteException(ExceptionFormat.format(e));
        }

        return result;
    }

    /**
     * Passing a null hierarchy makes listLower restrict the list to bills of the session's
     * OWNER_ID unit.
     */
    public boolean list(Object                filter,
                        VariantHolder<Object> list,
                        VariantHolder<String> msg)
        throws RemoteException {
        return listLower(null, filter, list, msg);
    }

    /**
     * keyOrDeltaSets holds {master, detail} delta sets. keyOnly may carry a preset bill number at
     * index 1. key receives {owner, number} and result receives three delta sets, the third always
     * empty. Order matters: the master is saved before the detail, and the totals are aggregated
     * only after the detail is stored.
     */
    public boolean add(Object                keyOnly,
                       Object                keyOrDeltaSets,
                       VariantHolder<Object> key,
                       VariantHolder<Object> result,
                       VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            final DeltaRecordSet[] deltaSets = (DeltaRecordSet[]) keyOrDeltaSets;
            DeltaRecordSet master = deltaSets[0];
            DeltaRecordSet detail = deltaSets[1];

            // Exactly one master record with delta state code 1 is accepted. Anything else becomes
            // an error in msg and rolls back.
            if (master.recordCount() != 1 || master.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            // The session's OWNER_ID wins over the record's UNIT_ID. For example, a session owner
            // of 7 overwrites a record UNIT_ID of 9 with 7. The record's value is used only when
            // the session has no owner.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
            
            if (ownerId == null && !master.getNewRecord(0).getField("UNIT_ID").isNull()) {
                ownerId = master.getNewRecord(0).getField("UNIT_ID").getNumber();
            } else {
                master.getNewRecord(0).getField("UNIT_ID").setNumber(ownerId);
            }

            // Permission check for adding. A refusal text placed in msg by the validator is
            // rethrown so the catch block rolls back.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_ADD", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            String bdbNum = null;

            // A bill number supplied by the caller is used as is. Otherwise the next "BDB_NUM"
            // reference number for this owner is fetched.
            if (keyOnly != null && ((Object[]) keyOnly)[1] != null) {
                bdbNum = (String) ((Object[]) keyOnly)[1];
            } else {
                bdbNum = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).
                    fetch("BDB_NUM", ownerId, 1);
            }

            // The key is published before the save, so the caller sees it even if a later step
            // fails, but the rollback still applies.
            key.value = new Object[] {ownerId, bdbNum};

            // A single server time stamps the document date, the fiscal date and OP_TIME, so all
            // three agree.
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

            if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
                master.getNewRecord(0).getField("DOC_DATE").setDate(now); // Doc date.
            }

            if (master.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                master.getNewRecord(0).getField("FSCL_DATE").setDate(now); // Fiscal date.
            }

            // DEP_VAL and PAY_VAL default to zero so the total multiplications below never receive
            // a null operand.
            if (master.getNewRecord(0).getField("DEP_VAL").isNull()) {
                master.getNewRecord(0).getField("DEP_VAL").setNumber(BigDecimal.ZERO);
            }

            if (master.getNewRecord(0).getField("PAY_VAL").isNull()) {
                master.getNewRecord(0).getField("PAY_VAL").setNumber(BigDecimal.ZERO);
            }

            // The quantity starts at zero and is replaced by the aggregate only when detail rows
            // exist, so a bill without detail stores 0.
            master.getNewRecord(0).getField("TTL_DEP_QTY").setNumber(BigDecimal.ZERO);

            // These are provisional totals, computed as the unit value times the number of detail
            // delta records. For example, DEP_VAL 100 with 3 detail records gives TTL_DEP_VAL 300.
            // They remain as stored when UNIV_DTL is true, because the aggregation below is
            // skipped in that case.
            master.getNewRecord(0).getField("TTL_DEP_VAL").setNumber(master.getNewRecord(0).getField("DEP_VAL").getNumber().
                multiply(new BigDecimal(detail.recordCount())));

            master.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(master.getNewRecord(0).getField("PAY_VAL").getNumber().
                multiply(new BigDecimal(detail.recordCount())));

            // The session user is recorded as operator by id, number and name. The number and name
            // fields are set in the record here even though they are columns of joined tables.
            master.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            master.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().
                getTopic("USER_NUMBER"));
            master.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().
                getTopic("USER_NAME"));
            master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // Every new bill starts pending, not effective, not suspended and not cancelled, which
            // are the states that modify, confirm and remove accept.
            master.getNewRecord(0).getField("EFFECTIVE").setString("F");
            master.getNewRecord(0).getField("PROGRESS").setString("PG"); // Pending.
            master.getNewRecord(0).getField("SUSPENDED").setString("F");
            master.getNewRecord(0).getField("CANCELLED").setString("F");

            // Key values for the save come from foreignKeyValues, not from the client record. The
            // checker and executor columns are left out because only check and execute write them.
            ResolveHelper helper = new ResolveHelper();
            helper.db             = TxUnit.getConnection();
            helper.table          = "BDB";
            helper.option         = 1;
            HashMap keys = new HashMap();
            keys.put("UNIT_ID", ownerId);
            keys.put("BDB_NUM",    bdbNum);
            helper.foreignKeyValues = keys;
            helper.omitFields     = new String[] {
                "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"
            };

            helper.save(master);

            // The same helper is reused, so the key map and omitted fields still apply when the
            // table switches to BDB_DTL.
            if (detail.recordCount() > 0) {
                helper.table  = "BDB_DTL";
                helper.save(detail);

                // The aggregate of the saved detail's CARD_NUM is written into BDB.TTL_DEP_QTY,
                // and its returned value is copied into the master record so the returned delta
                // shows the stored figure.
                Object[] values = helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(1, "CARD_NUM", "TTL_DEP_QTY")
                }, "BDB");
                if (master.recordCount() == 1) {
                    master.getNewRecord(0).getField("TTL_DEP_QTY").setNumber((BigDecimal) values[0]);
                }

                // When the detail is not uniform, each total comes from the detail column of the
                // same name. values follows the order of the Aggregate array: deposit, pay, EGC,
                // then points.
                if (!BoolStr.getBoolean(master.getNewRecord(0).getField("UNIV_DTL").getString())) {
                    values = helper.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "DEP_VAL", "TTL_DEP_VAL"),
                        new ResolveHelper.Aggregate(0, "PAY_VAL", "TTL_PAY_VAL"),
                        new ResolveHelper.Aggregate(0, "EGC_VAL", "TTL_EGC_VAL"),
                        new ResolveHelper.Aggregate(0, "PNT_PS", "TTL_PNT_PS")
                    }, "BDB");
                    if (master.recordCount() == 1) {
                        master.getNewRecord(0).getField("TTL_DEP_VAL").setNumber((BigDecimal) values[0]);
                        master.getNewRecord(0).getField("TTL_PAY_VAL").setNumber((BigDecimal) values[1]);
                        master.getNewRecord(0).getField("TTL_EGC_VAL").setNumber((BigDecimal) values[2]);
                        master.getNewRecord(0).getField("TTL_PNT_PS").setNumber((BigDecimal) values[3]);
                    }
                }
            }

            // The extension hook named after this class plus ".add" runs inside the try block, so
            // a failure in it rolls back the insert.
            WedgeManager.run(BatchDepositBillWaiter.class.getName() + ".add", key.value);

            // The master and detail records, including the totals filled in above, are returned to
            // the client as fresh delta sets.
            DeltaRecordSet[] deltaSets2 = new DeltaRecordSet[3];
            deltaSets2[0] = new DeltaRecordSet();
            deltaSets2[1] = new DeltaRecordSet();
            deltaSets2[2] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(master, deltaSets2[0]);
            RecordSetHelper.saveToDeltaRecordSet(detail, deltaSets2[1]);
            result.value = deltaSets2;

            success = true;
        } catch (Exception e) {
            // Errors end up in msg and the transaction is marked for rollback. The caller sees
            // false and never an exception.
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * key is the bill as the client loaded it. currentKey may hold a new key to rename it to, and
     * is set to the effective key on return. The steps are: check access, rename, lock by guard,
     * save the master, save the detail, then recompute totals.
     */
    public boolean modify(Object                key,
                          Object                keyOrDeltaSets,
                          VariantHolder<Object> currentKey,
                          VariantHolder<Object> result,
                          VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            final DeltaRecordSet[] deltaSets = (DeltaRecordSet[]) keyOrDeltaSets;
            DeltaRecordSet master = deltaSets[0];
            DeltaRecordSet detail = deltaSets[1];

            // The master must be exactly one record with delta state code 2.
            if (master.recordCount() != 1 || master.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];

            // A bill may be modified only from the unit the session is working in.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_MODIFY", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            // With no target key, the bill keeps its key. With a different target, changeKey moves
            // the master and its BDB_DTL children to the new key before anything else runs.
            if (currentKey.value == null) {
                currentKey.value = key;
            } else {
                BigDecimal currentUnitId = (BigDecimal) ((Object[]) currentKey.value)[0];
                String     currentBdbNum = (String) ((Object[]) currentKey.value)[1];

                if (((BigDecimal) ((Object[]) key)[0]).compareTo(currentUnitId) != 0 ||
                    !((String) ((Object[]) key)[1]).equals(currentBdbNum)) {
                    helper.table       = "BDB";
                    helper.childTables = new String[] {"BDB_DTL"};
                    helper.changeKey(key, currentKey.value);
                    // childTables is cleared so that the master and detail saves below work on
                    // their own tables only.
                    helper.childTables = null;
                }
            }

            // Everything from here on addresses the bill by its current key, which may have just
            // been renamed.
            BigDecimal currentUnitId = (BigDecimal) ((Object[]) currentKey.value)[0];
            String     currentBdbNum = (String) ((Object[]) currentKey.value)[1];
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // A no-op UPDATE acting as a state guard: it touches one row only if the bill is
            // pending, not suspended and not cancelled. Any other count refuses the change, and
            // the rollback also undoes a rename done above.
            statement.prepare(
                "UPDATE BDB SET PROGRESS = PROGRESS " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",    currentUnitId);
            statement.setString    ("BDB_NUM",    currentBdbNum);
            statement.setString    ("PROGRESS",   "PG"); // Pending.
            statement.setString    ("SUSPENDED",  "F");
            statement.setString    ("CANCELLED",  "F");

            if (statement.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                    DataModel.getDefault().getCaption("BDB"), currentBdbNum));
            }

            // Dates and zero values are defaulted as in add, and the operator and OP_TIME are
            // restamped with the modifying user.
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

            if (master.getNewRecord(0).getField("DOC_DATE").isNull()) {
                master.getNewRecord(0).getField("DOC_DATE").setDate(now); // Doc date.
            }

            if (master.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                master.getNewRecord(0).getField("FSCL_DATE").setDate(now); // Fiscal date.
            }

            if (master.getNewRecord(0).getField("DEP_VAL").isNull()) {
                master.getNewRecord(0).getField("DEP_VAL").setNumber(BigDecimal.ZERO);
            }

            if (master.getNewRecord(0).getField("PAY_VAL").isNull()) {
                master.getNewRecord(0).getField("PAY_VAL").setNumber(BigDecimal.ZERO);
            }

            master.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            master.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().
                getTopic("USER_NUMBER"));
            master.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().
                getTopic("USER_NAME"));
            master.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            // The totals are omitted so the client's copies never overwrite the stored ones. They
            // are recomputed from the detail below. Checker and executor columns are also left
            // untouched.
            helper.table          = "BDB";
            helper.option         = 1;
            HashMap keys = new HashMap();
            keys.put("UNIT_ID", currentUnitId);
            keys.put("BDB_NUM",    currentBdbNum);
            helper.foreignKeyValues = keys;
            helper.omitFields     = new String[] {
                "TTL_DEP_QTY", "TTL_DEP_VAL", "TTL_EGC_VAL", "TTL_PAY_VAL", "TTL_PNT_PS",
                "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"
            };

            helper.save(master);

            Object[] values = null;

            // Totals are recomputed only when the delta carries detail records. A master-only
            // change keeps the stored totals.
            if (detail.recordCount() > 0) {
                helper.table  = "BDB_DTL";
                // The detail save uses its own omit list, so FIN_QTY and FIN_VAL are never written
                // from the client.
                helper.omitFields = new String[] {"FIN_QTY", "FIN_VAL"};
                helper.save(detail);

                // The card quantity is re-aggregated after every detail save, in the same way as
                // in add.
                values = helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(1, "CARD_NUM", "TTL_DEP_QTY")
                }, "BDB");
                if (master.recordCount() == 1) {
                    master.getNewRecord(0).getField("TTL_DEP_QTY").setNumber((BigDecimal) values[0]);
                }

                // When UNIV_DTL is true, totals are the header value times the number of stored
                // detail rows with a card. For example, DEP_VAL 50, PAY_VAL 45 and 4 cards give
                // TTL_DEP_VAL 200 and TTL_PAY_VAL 180. A null EGC_VAL or PNT_PS gives a null
                // total.
                if (!BoolStr.getBoolean(master.getNewRecord(0).getField("UNIV_DTL").getString())) {
                    values = helper.aggregate(new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "DEP_VAL", "TTL_DEP_VAL"),
                        new ResolveHelper.Aggregate(0, "PAY_VAL", "TTL_PAY_VAL"),
                        new ResolveHelper.Aggregate(0, "EGC_VAL", "TTL_EGC_VAL"),
                        new ResolveHelper.Aggregate(0, "PNT_PS", "TTL_PNT_PS")
                    }, "BDB");
                    if (master.recordCount() == 1) {
                        master.getNewRecord(0).getField("TTL_DEP_VAL").setNumber((BigDecimal) values[0]);
                        master.getNewRecord(0).getField("TTL_PAY_VAL").setNumber((BigDecimal) values[1]);
                        master.getNewRecord(0).getField("TTL_EGC_VAL").setNumber((BigDecimal) values[2]);
                        master.getNewRecord(0).getField("TTL_PNT_PS").setNumber((BigDecimal) values[3]);
                    }
                } else {
                    statement.prepare(
                        "SELECT COUNT(CARD_NUM) AS CNT FROM BDB_DTL " +
                        "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM ");
                    statement.setBigDecimal("UNIT_ID", currentUnitId);
                    statement.setString    ("BDB_NUM", currentBdbNum);
                    ResultSet rs = statement.executeQuery();
                    // COUNT always returns exactly one row, so next() needs no check.
                    rs.next();

                    BigDecimal count    = rs.getBigDecimal("CNT");
                    BigDecimal ttlDepVal = master.getNewRecord(0).getField("DEP_VAL").getNumber().multiply(count);
                    BigDecimal ttlPayVal = master.getNewRecord(0).getField("PAY_VAL").getNumber().multiply(count);
                    BigDecimal ttlEgcVal = master.getNewRecord(0).getField("EGC_VAL").isNull() ? null :
                        master.getNewRecord(0).getField("EGC_VAL").getNumber().multiply(count);
                    BigDecimal ttlPntPs  = master.getNewRecord(0).getField("PNT_PS").isNull() ? null :
                        master.getNewRecord(0).getField("PNT_PS").getNumber().multiply(count);
                    master.getNewRecord(0).getField("TTL_DEP_VAL").setNumber(ttlDepVal);
                    master.getNewRecord(0).getField("TTL_EGC_VAL").setNumber(ttlEgcVal);
                    master.getNewRecord(0).getField("TTL_PAY_VAL").setNumber(ttlPayVal);
                    master.getNewRecord(0).getField("TTL_PNT_PS").setNumber(ttlPntPs);

                    // This direct UPDATE is needed because the master save above omitted the TTL_
                    // columns and so cannot store the recomputed totals.
                    statement.prepare(
                        "UPDATE BDB SET TTL_DEP_VAL = :TTL_DEP_VAL, TTL_EGC_VAL = :TTL_EGC_VAL, " +
                        " TTL_PAY_VAL = :TTL_PAY_VAL, TTL_PNT_PS = :TTL_PNT_PS " +
                        "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM ");
                    statement.setBigDecimal("UNIT_ID",  currentUnitId);
                    statement.setString    ("BDB_NUM",  currentBdbNum);
                    statement.setBigDecimal("TTL_DEP_VAL", ttlDepVal);
                    statement.setBigDecimal("TTL_EGC_VAL", ttlEgcVal);
                    statement.setBigDecimal("TTL_PAY_VAL", ttlPayVal);
                    statement.setBigDecimal("TTL_PNT_PS", ttlPntPs);
                    statement.executeUpdate();
                }

            }

            // As in add, the result is three delta sets with only the first two filled.
            DeltaRecordSet[] deltaSets2 = new DeltaRecordSet[3];
            deltaSets2[0] = new DeltaRecordSet();
            deltaSets2[1] = new DeltaRecordSet();
            deltaSets2[2] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(master, deltaSets2[0]);
            RecordSetHelper.saveToDeltaRecordSet(detail, deltaSets2[1]);
            result.value = deltaSets2;

            success = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * key is {UNIT_ID, BDB_NUM}. Only a bill of the session's unit that is pending or confirmed,
     * and neither suspended nor cancelled, can be deleted. Checked or executed bills are refused.
     */
    public boolean remove(Object                key,
                          VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_DELETE", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // This no-op UPDATE only tests the state: exactly one row must match, otherwise the
            // delete is refused before any row is removed.
            statement.prepare(
                "UPDATE BDB SET PROGRESS = PROGRESS " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND " +
                "PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED" +
                " AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",    unitId);
            statement.setString    ("BDB_NUM",    bdbNum);
            statement.setString    ("PROG_1",     "PG"); // Pending.
            statement.setString    ("PROG_2",     "CN"); // Confirmed.
            statement.setString    ("SUSPENDED",  "F");
            statement.setString    ("CANCELLED",  "F");

            if (statement.executeUpdate() != 1) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));

            }

            // childTables makes removeByKey delete the BDB_DTL rows along with the master.
            ResolveHelper helper = new ResolveHelper();
            helper.db             = TxUnit.getConnection();
            helper.table          = "BDB";
            helper.childTables    = new String[] {"BDB_DTL"};
            helper.removeByKey(key);

            // The audit entry records the session's OWNER_CODE and the bill number.
            Object[] values = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), bdbNum
            };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "BATCH_DEPOSIT_BILL_DELETE", values);

            success = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Moves a pending bill to confirmed, then fills the EGC_VAL and PNT_PS values still missing on
     * each detail line from the configured formulas, and aggregates them into the header totals.
     * When value is non-null, the refreshed bill is returned through get.
     */
    public boolean confirm(Object                key,
                           VariantHolder<Object> value,
                           VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_CONFIRM", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            // The configured table is looked up with the key "DPB". When it says true, a bill with
            // no detail lines cannot be confirmed.
            if (BoolStr.getBoolean(
                new PatternedCodeTable(sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).
                get(new String[] {"DPB"}, null))) {
                statement.prepare("SELECT COUNT(*) AS CNT FROM BDB_DTL " +
                                  "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString    ("BDB_NUM", bdbNum);

                ResultSet rs1 = statement.executeQuery();

                if (!rs1.next() || rs1.getInt("CNT") == 0) {
                    msg.value = MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("BDB"), bdbNum);
                    throw new Exception(msg.value);
                }

                rs1.close();
            }

            // The state moves from PG to CN only if the bill is pending, not suspended and not
            // cancelled. A count of 0 means it was in another state.
            statement.prepare(
                "UPDATE BDB SET PROGRESS = :NEW_PROGRESS " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",      unitId);
            statement.setString    ("BDB_NUM",      bdbNum);
            statement.setString    ("PROGRESS",     "PG"); // Pending.
            statement.setString    ("SUSPENDED",    "F");
            statement.setString    ("CANCELLED",    "F");
            statement.setString    ("NEW_PROGRESS", "CN"); // Confirmed.

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            // The bill's row surely exists here, because the update above just matched it, so
            // next() needs no check.
            statement.prepare(
                "SELECT UNIT_HIER_ID, CUST_ID, CUST_OWNER_ID FROM BDB WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString    ("BDB_NUM", bdbNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String     unitHierId    = rs.getString("UNIT_HIER_ID");
            BigDecimal custId        = rs.getBigDecimal("CUST_ID");
            BigDecimal custOwnerId   = rs.getBigDecimal("CUST_OWNER_ID");
            rs.close();

            // The query counts the lines whose card belongs to another customer or owner. Lines
            // whose card number has no CARD row drop out of the inner join and are not counted.
            if (custId != null) { // Every card in the detail must belong to the bill's customer.
                statement.prepare(
                    "SELECT COUNT(*) AS CNT FROM BDB_DTL A INNER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.BDB_NUM = :BDB_NUM AND NOT (B.CUST_ID = :CUST_ID" +
                    " AND B.OWNER_ID = :CUST_OWNER_ID)");
                statement.setBigDecimal("UNIT_ID",     unitId);
                statement.setString    ("BDB_NUM",     bdbNum);
                statement.setBigDecimal("CUST_ID",      custId);
                statement.setBigDecimal("CUST_OWNER_ID", custOwnerId);

                ResultSet rs2 = statement.executeQuery();
                rs2.next();

                if (rs2.getInt("CNT") > 0) {
                    throw new Exception(resourceBundle.getString("CARD_NUM_EXCEEDS_CUSTOMER_RANGE"));
                }

                rs2.close();
            }

            // The date matcher decides below whether a line's fiscal date falls in a special
            // period around the customer's birthday or other annual days.
            DateMatcher dateMatcher = new DateMatcher(
                sysParameterHome.getValue("CUSTOMER_BSP_DATE_SCOPE_FORMULA"));

            String      egcFormula  = sysParameterHome.getValue("EGC_PRESENTATION_FORMULA");
            String      psFormula   = sysParameterHome.getValue("POINT_ACCUMULATION_FORMULA");
            RoundUnit   psRoundUnit = null;

            // The formula parameter is a list separated by '|'. Only the first entry whose second
            // character is '$' and whose first is 'D' or 'd' is kept, with those two characters
            // removed. For example, "A$rule1 | d$rule2" yields "rule2". If no entry matches, the
            // formula becomes empty and no EGC is computed.
            if (egcFormula != null && egcFormula.length() > 0) {
                String[] exprs = egcFormula.split("\\|");
                test:
                {
                    egcFormula = ""; // To avoid unexpectedly using the formula.

                    for (int i = 0; i < exprs.length; i++) {
                        String expr = exprs[i].trim();

                        if (expr.indexOf('$') == 1 && Character.toUpperCase(expr.charAt(0)) == 'D') {
                            egcFormula = expr.substring(2);

                            break test;
                        }
                    }
                }
            }

            // The points formula is chosen by the same rule as the EGC formula.
            if (psFormula != null && psFormula.length() > 0) {
                String[] exprs = psFormula.split("\\|");
                test:
                {
                    psFormula = ""; // To avoid unexpectedly using the formula.

                    for (int i = 0; i < exprs.length; i++) {
                        String expr = exprs[i].trim();

                        if (expr.indexOf('$') == 1 && Character.toUpperCase(expr.charAt(0)) == 'D') {
                            psFormula = expr.substring(2);

                            break test;
                        }
                    }
                }

                // A rounding rule is loaded only when a points formula was actually found.
                if (psFormula.length() > 0) {
                    psRoundUnit = new RoundUnit(sysParameterHome.getValue("POINT_ROUND_RULE"));
                }
            }

            // One map is reused for every line and cleared at the start of each iteration.
            HashMap annualDates = new HashMap();
            String  psSpread    = null;

            // When the bill names a unit hierarchy, that hierarchy must be one the bill's unit has
            // joined, or the bill is out of service range. The hierarchy's root unit then selects
            // the "PS" entry of POINT_EFFECTIVE_SCOPE, which limits where points may be earned.
            if (unitHierId != null && unitHierId.length() > 0) {
                SysUnitHierarchyHome unitHierHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
                VariantHolder helper = new VariantHolder();
                helper.value = new RecordSet();
                RecordSet  recordSet = null;

                if (!unitHierHome.listJoined(unitId, helper, msg)) {
                    throw new Exception(msg.value);
                }

                recordSet = (RecordSet) helper.value;
                int index = -1;

                if (recordSet.locate(0, new String[] {"UNIT_HIER_ID"}, new Object[] {unitHierId}, 0) < 0) {
                    throw new Exception(resourceBundle.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
                }

                helper.value = new RecordSet();

                if (!unitHierHome.getRoot(unitHierId, helper, msg)) {
                    throw new Exception(msg.value);
                }

                BigDecimal rootUnitId = ((RecordSet) helper.value).getRecord(0).getField("UNIT_ID").getNumber();
                HashMap env = new HashMap();
                env.put("OWNER_ID", rootUnitId);
                psSpread = new PatternedCodeTable(sysParameterHome.getValueByEnv(
                        "POINT_EFFECTIVE_SCOPE", env)).get(new String[] {"PS"}, null);
            }

            // One row per detail line, carrying the header's fiscal date, hierarchy and brand. The
            // customer comes from the line's deposit account when it has one, and otherwise from
            // the header. CUST adds the grade, the annual dates and the registration unit, which
            // falls back to the customer's OWNER_ID.
            statement.prepare(
                "SELECT A.*, B.CUST_GRD, B.BIRTHDAY, B.DAY_1, B.DAY_2, " +
                "$IIF$(B.REG_UNIT_ID IS NULL, B.OWNER_ID, B.REG_UNIT_ID) AS CUST_REG_UNIT_ID " +
                "FROM (SELECT A.FSCL_DATE, A.UNIT_HIER_ID, A.BRAND_ID, B.DA_ID, B.DEP_VAL, B.PAY_VAL, " +
                "B.PNT_PS, B.EGC_VAL, B.CARD_NUM, C.UNIT_HIER_ID AS DA_UNIT_HIER_ID, " +
                "C.OWNER_ID, $IIF$(C.DA_ID IS NULL, A.CUST_ID, C.CUST_ID) AS CUST_ID, " +
                "$IIF$(C.DA_ID IS NULL, A.CUST_OWNER_ID, C.CUST_OWNER_ID) AS CUST_OWNER_ID " +
                "FROM ((BDB A INNER JOIN BDB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.BDB_NUM = B.BDB_NUM)) " +
                "LEFT OUTER JOIN DA C ON (B.DA_ID = C.DA_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.BDB_NUM = :BDB_NUM) A " +
                "LEFT OUTER JOIN CUST B ON (A.CUST_ID = B.CUST_ID AND A.CUST_OWNER_ID = B.OWNER_ID)");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString    ("BDB_NUM", bdbNum);

            RecordSet dtlRecordSet = new RecordSet();
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), dtlRecordSet);
            // The update is prepared once, with the bill key bound once, and only CARD_NUM, PNT_PS
            // and EGC_VAL are rebound per line. The loop must therefore prepare no other statement
            // on this object.
            statement.prepare(
                "UPDATE BDB_DTL SET PNT_PS = :PNT_PS, EGC_VAL = :EGC_VAL " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND CARD_NUM = :CARD_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString    ("BDB_NUM", bdbNum);

            for (int i = 0; i < dtlRecordSet.recordCount(); i++) {
                BigDecimal egcVal   = null;
                BigDecimal pntPs    = null;

                // Values already present on a line are kept, and only null ones are computed, so
                // values entered by hand take priority over the formulas.
                if (!dtlRecordSet.getRecord(i).getField("EGC_VAL").isNull()) {
                    egcVal = dtlRecordSet.getRecord(i).getField("EGC_VAL").getNumber();
                }

                if (!dtlRecordSet.getRecord(i).getField("PNT_PS").isNull()) {
                    pntPs = dtlRecordSet.getRecord(i).getField("PNT_PS").getNumber();
                }

                BigDecimal depVal = dtlRecordSet.getRecord(i).getField("DEP_VAL").getNumber();
                BigDecimal payVal = dtlRecordSet.getRecord(i).getField("PAY_VAL").getNumber();
                String     brandId         = dtlRecordSet.getRecord(i).getField("BRAND_ID").getString();
                BigDecimal custIdThis;
                BigDecimal custOwnerIdThis;

                if (dtlRecordSet.getRecord(i).getField("CUST_ID").isNull()) {
                    custIdThis      = null;
                } else {
                    custIdThis      = dtlRecordSet.getRecord(i).getField("CUST_ID").getNumber();
                }

                if (dtlRecordSet.getRecord(i).getField("CUST_OWNER_ID").isNull()) {
                    custOwnerIdThis = null;
                } else {
                    custOwnerIdThis = dtlRecordSet.getRecord(i).getField("CUST_OWNER_ID").getNumber();
                }

                BigDecimal custRegUnitId;

                if (dtlRecordSet.getRecord(i).getField("CUST_REG_UNIT_ID").isNull()) {
                    custRegUnitId = null;
                } else {
                    custRegUnitId = dtlRecordSet.getRecord(i).getField("CUST_REG_UNIT_ID").getNumber();
                }

                String custGrd = dtlRecordSet.getRecord(i).getField("CUST_GRD").getString();
                Date fsclDate  = dtlRecordSet.getRecord(i).getField("FSCL_DATE").getDate();
                annualDates.clear();

                // Each annual date is moved to its occurrence nearest the fiscal date before
                // matching.
                if (!dtlRecordSet.getRecord(i).getField("BIRTHDAY").isNull()) {
                    annualDates.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(
                            dtlRecordSet.getRecord(i).getField("BIRTHDAY").getDate(), fsclDate));
                }

                if (!dtlRecordSet.getRecord(i).getField("DAY_1").isNull()) {
                    annualDates.put("DAY_1", DateMatcher.getNearestAnnualDate(
                            dtlRecordSet.getRecord(i).getField("DAY_1").getDate(), fsclDate));
                }

                if (!dtlRecordSet.getRecord(i).getField("DAY_2").isNull()) {
                    annualDates.put("DAY_2", DateMatcher.getNearestAnnualDate(
                            dtlRecordSet.getRecord(i).getField("DAY_2").getDate(), fsclDate));
                }

                String specialDa = null;

                // A match on any of BIRTHDAY, DAY_1 or DAY_2 sets the formula key to "BIRTHDAY".
                if (dateMatcher.match(annualDates, fsclDate)) {
                    specialDa = "BIRTHDAY";
                }

                // A line's deposit account must belong to the bill's unit or share the bill's unit
                // hierarchy. Otherwise the whole confirmation fails.
                if (!dtlRecordSet.getRecord(i).getField("DA_ID").isNull()) {
                    if (!(dtlRecordSet.getRecord(i).getField("OWNER_ID").getNumber().compareTo(unitId) == 0 ||
                        dtlRecordSet.getRecord(i).getField("DA_UNIT_HIER_ID").getString().
                        equals(dtlRecordSet.getRecord(i).getField("UNIT_HIER_ID").getString()))) {
                        throw new Exception(resourceBundle.getString("MSG_OPERATION_EXCEEDS_SERVICE_RANGE"));
                    }
                }

                // EGC is computed only for a positive deposit with no EGC yet, using the smaller
                // of deposit and pay. A result "a:b" gives floor(eff / a) × b, and a single number
                // r gives eff × r, both rounded to 2 places. For example, deposit 500 and pay 450
                // give eff 450, so "100:10" yields 4 × 10 = 40.00 and "0.05" yields 22.50.
                if (egcFormula != null && egcFormula.length() > 0 && depVal.compareTo(BigDecimal.ZERO) > 0 &&
                    egcVal == null) {
                    new PatternedCodeTable(egcFormula);

                    BigDecimal eff = (depVal.compareTo(payVal) <= 0) ? depVal : payVal;
                    String str = new PatternedCodeTable(egcFormula).get(new String[] {custGrd, specialDa},
                            new BigDecimal[] {eff});

                    if (str != null && !str.trim().equals("")) {
                        String[] parts = str.split(":");

                        if (parts.length == 2) {
                            egcVal = eff.divide(new BigDecimal(parts[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(
                                        parts[1].trim())).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else if (parts.length == 1) {
                            egcVal = eff.multiply(new BigDecimal(parts[0].trim())).setScale(2,
                                    BigDecimal.ROUND_HALF_UP);
                        } else {
                            // A result with more than two parts leaves the line without EGC, and
                            // an empty result leaves it as it was.
                            egcVal = null;
                        }
                    }
                }

                // Points go only to a real customer other than GLOBAL_ID, with an owner, a points
                // formula and no points yet. When the scope entry is "R", the bill's unit must
                // also be the customer's registration unit.
                if (custIdThis != null && custIdThis.compareTo(Global.GLOBAL_ID) != 0 && custOwnerIdThis != null &&
                    psFormula != null && psFormula.length() > 0 && pntPs == null &&
                    (unitId.compareTo(custRegUnitId) == 0 || psSpread == null ||
                    !psSpread.equalsIgnoreCase("R"))) {
                    // The lookup uses the absolute pay value, but the arithmetic keeps the sign.
                    // For example, pay −250 with "100:2" gives floor(−2.5) = −3, and −3 × 2 = −6,
                    // because ROUND_FLOOR rounds toward negative infinity.
                    BigDecimal eff = payVal;
                    String str = new PatternedCodeTable(psFormula).get(new String[] {brandId, custGrd, specialDa},
                            new BigDecimal[] {eff.abs()});

                    if (str != null && !str.trim().equals("")) {
                        String[] parts = str.split(":");

                        if (parts.length == 2) {
                            pntPs = eff.divide(new BigDecimal(parts[0].trim()), 0, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(
                                        parts[1].trim()));
                        } else if (parts.length == 1) {
                            pntPs = eff.multiply(new BigDecimal(parts[0].trim()));
                        } else {
                            pntPs = null;
                        }
                    }
                }

                // Points first follow the configured rounding rule, when one exists, and are then
                // fixed to 2 decimal places.
                if (pntPs != null) {
                    if (psRoundUnit != null) {
                        pntPs = psRoundUnit.round(pntPs);
                    }

                    pntPs = pntPs.setScale(2, BigDecimal.ROUND_HALF_UP);
                }

                // The line is always rewritten, so a line whose values stayed null is stored with
                // nulls.
                statement.setString    ("CARD_NUM",  dtlRecordSet.getRecord(i).getField("CARD_NUM").getString());
                statement.setBigDecimal("PNT_PS",    pntPs);
                statement.setBigDecimal("EGC_VAL",   egcVal);
                statement.executeUpdate();
            }

            // The key map limits the aggregation to this bill's lines. The results are written to
            // BDB.TTL_PNT_PS and TTL_EGC_VAL, and the returned array is not needed here.
            ResolveHelper helper = new ResolveHelper();
            helper.db            = TxUnit.getConnection();
            helper.table         = "BDB_DTL";
            HashMap keys = new HashMap();
            keys.put("UNIT_ID", unitId);
            keys.put("BDB_NUM",    bdbNum);
            helper.foreignKeyValues = keys;

            helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0, "PNT_PS", "TTL_PNT_PS"),
                    new ResolveHelper.Aggregate(0, "EGC_VAL", "TTL_EGC_VAL")
                }, "BDB");

            // Listeners are told that the bill was confirmed, with the unit and bill number as
            // both the argument and the tag string.
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                "BATCH_DEPOSIT_BILL_CONFIRMED", unitId, Global.UNKNOWN_ID,
                new Object[] {bdbNum}, "UNIT_ID=" + unitId + ";BDB_NUM=" + bdbNum);
            // A null value means the caller wants no reload, so success is true. Otherwise success
            // is whatever get returns.
            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Returns a confirmed bill to pending so it can be modified again. The PNT_PS and EGC_VAL
     * values filled in by confirm stay on the lines, and a later confirm keeps them. No audit
     * entry is written.
     */
    public boolean redo(Object                key,
                        VariantHolder<Object> value,
                        VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_REDO", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The bill moves from CN back to PG only if it is not suspended or cancelled.
            statement.prepare(
                "UPDATE BDB SET PROGRESS = :NEW_PROGRESS " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",      unitId);
            statement.setString    ("BDB_NUM",      bdbNum);
            statement.setString    ("PROGRESS",     "CN"); // Confirmed.
            statement.setString    ("SUSPENDED",    "F");
            statement.setString    ("CANCELLED",    "F");
            statement.setString    ("NEW_PROGRESS", "PG"); // Pending.

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Moves a confirmed bill to checked and records the session user and the current time as
     * checker, then broadcasts and audits the change.
     */
    public boolean check(Object                key,
                         VariantHolder<Object> value,
                         VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_CHECK", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The checker columns that add and modify never write are set here in the same guarded
            // update as the state change.
            statement.prepare(
                "UPDATE BDB SET PROGRESS = :NEW_PROGRESS, " +
                " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",      unitId);
            statement.setString    ("BDB_NUM",      bdbNum);
            statement.setString    ("PROGRESS",     "CN"); // Confirmed.
            statement.setString    ("SUSPENDED",    "F");
            statement.setString    ("CANCELLED",    "F");
            statement.setString    ("NEW_PROGRESS", "CK"); // Checked.
            statement.setBigDecimal("CHKR_ID",      (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            statement.setTimestamp ("CHK_TIME",     new Timestamp(now.getTime()));

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                "BATCH_DEPOSIT_BILL_CHECKED", unitId, Global.UNKNOWN_ID,
                new Object[] {bdbNum}, "UNIT_ID=" + unitId + ";BDB_NUM=" + bdbNum);

            Object[] values = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), bdbNum
            };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "BATCH_DEPOSIT_BILL_CHECK", values);

            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Moves a checked bill back to confirmed and clears the checker, so that redo becomes possible
     * again.
     */
    public boolean uncheck(Object                key,
                           VariantHolder<Object> value,
                           VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_UNCHECK", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE BDB SET PROGRESS = :NEW_PROGRESS, " +
                " CHKR_ID = NULL, CHK_TIME = NULL " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",      unitId);
            statement.setString    ("BDB_NUM",      bdbNum);
            statement.setString    ("PROGRESS",     "CK"); // Checked.
            statement.setString    ("SUSPENDED",    "F");
            statement.setString    ("CANCELLED",    "F");
            statement.setString    ("NEW_PROGRESS", "CN"); // Confirmed.

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            Object[] values = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), bdbNum
            };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "BATCH_DEPOSIT_BILL_UNCHECK", values);

            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Every guarded update in this class requires SUSPENDED = 'F', so a suspended bill is frozen
     * until resume. Any progress except EX may be suspended.
     */
    public boolean suspend(Object                key,
                           VariantHolder<Object> value,
                           VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_SUSPEND", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The condition PROGRESS <> 'EX' prevents an executed bill from being suspended.
            statement.prepare(
                "UPDATE BDB SET SUSPENDED = :NEW_SUSPENDED " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM " +
                "AND PROGRESS <> :PROGRESS " +
                "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",       unitId);
            statement.setString    ("BDB_NUM",       bdbNum);
            statement.setString    ("PROGRESS",      "EX");
            statement.setString    ("SUSPENDED",     "F");
            statement.setString    ("CANCELLED",     "F");
            statement.setString    ("NEW_SUSPENDED", "T");

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            Object[] values = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), bdbNum
            };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "BATCH_DEPOSIT_BILL_SUSPEND", values);

            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Clears the suspension of a bill that is not cancelled. PROGRESS is not changed, so the bill
     * resumes at the step where it stopped.
     */
    public boolean resume(Object                key,
                          VariantHolder<Object> value,
                          VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_RESUME", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE BDB SET SUSPENDED = :NEW_SUSPENDED " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM" +
                " AND SUSPENDED = :SUSPENDED" +
                " AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",       unitId);
            statement.setString    ("BDB_NUM",       bdbNum);
            statement.setString    ("SUSPENDED",     "T");
            statement.setString    ("CANCELLED",     "F");
            statement.setString    ("NEW_SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            Object[] values = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), bdbNum
            };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "BATCH_DEPOSIT_BILL_RESUME", values);

            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Cancels a pending, confirmed or checked bill and marks it not effective. No method here sets
     * CANCELLED back to 'F', and an executed bill cannot be cancelled.
     */
    public boolean abolish(Object                key,
                           VariantHolder<Object> value,
                           VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_ABOLISH", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(
                "UPDATE BDB SET CANCELLED = :NEW_CANCELLED, " + " EFFECTIVE = :NEW_EFFECTIVE " +
                " WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM " +
                " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED" +
                " AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID",       unitId);
            statement.setString    ("BDB_NUM",       bdbNum);
            statement.setString    ("NEW_EFFECTIVE", "F");
            statement.setString    ("SUSPENDED",     "F");
            statement.setString    ("CANCELLED",     "F");
            statement.setString    ("NEW_CANCELLED", "T");
            statement.setString    ("PROG_1",        "PG"); // Pending.
            statement.setString    ("PROG_2",        "CN"); // Confirmed.
            statement.setString    ("PROG_3",        "CK"); // Checked.

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            Object[] values = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), bdbNum
            };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "BATCH_DEPOSIT_BILL_ABOLISH", values);

            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Executes a checked bill. The steps are: stamp the bill as EX and effective, reread the
     * header, then for each detail line open a deposit account and/or card, book the deposit, EGC
     * and points, and prepare an SMS. The messages are queued at the end. Any failing step throws,
     * and the rollback undoes everything booked so far.
     */
    public boolean execute(Object                key,
                           VariantHolder<Object> value,
                           VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String     bdbNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "BATCH_DEPOSIT_BILL_EXECUTE", Global.UNKNOWN_ID, msg)) {
                throw new Exception(msg.value);
            }

            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            BigDecimal currentOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // Updates BDB to Executed.
            statement.prepare(
                "UPDATE BDB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                 "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME, FSCL_UNIT_ID = :FSCL_UNIT_ID " +
                "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND SUSPENDED = :SUSPENDED" +
                " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            // FSCL_UNIT_ID is overwritten with the session's owner, and the reread below picks up
            // that new value for the bookings.
            statement.setBigDecimal("UNIT_ID",       unitId);
            statement.setString    ("BDB_NUM",       bdbNum);
            statement.setString    ("PROGRESS",      "CK"); // Checked.
            statement.setString    ("SUSPENDED",     "F");
            statement.setString    ("CANCELLED",     "F");
            statement.setString    ("NEW_PROGRESS",  "EX");
            statement.setString    ("NEW_EFFECTIVE", "T");
            statement.setBigDecimal("EXTR_ID",      (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            statement.setTimestamp ("EXEC_TIME",    new Timestamp(now.getTime()));
            statement.setBigDecimal("FSCL_UNIT_ID", currentOwnerId);

            if (statement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
                    DataModel.getDefault().getCaption("BDB"), bdbNum));
            }

            // The master row was just updated, so the row surely exists and next() needs no check.
            statement.prepare(masterSelectSql +
                              " WHERE A.UNIT_ID = :UNIT_ID AND A.BDB_NUM = :BDB_NUM");
            statement.setBigDecimal         ("UNIT_ID",       unitId);
            statement.setString             ("BDB_NUM",       bdbNum);

            ResultSet rs = statement.executeQuery();
            rs.next();

            String     openCard      = rs.getString("OPEN_CARD");
            String     openDa        = rs.getString("OPEN_DA");
            String     brandId       = rs.getString("BRAND_ID");
            String     unitHierId    = rs.getString("UNIT_HIER_ID");
            BigDecimal custId        = rs.getBigDecimal("CUST_ID");
            BigDecimal custOwnerId   = rs.getBigDecimal("CUST_OWNER_ID");
            String     daType        = rs.getString("DA_TYPE");
            String     remarks       = rs.getString("REMARKS");
            BigDecimal fsclUnitId    = rs.getBigDecimal("FSCL_UNIT_ID");

            java.sql.Date fsclDate    = rs.getDate("FSCL_DATE");
            BigDecimal depVal     = rs.getBigDecimal("DEP_VAL");
            BigDecimal payVal     = rs.getBigDecimal("PAY_VAL");
            BigDecimal egcVal     = rs.getBigDecimal("EGC_VAL");
            BigDecimal pntPs      = rs.getBigDecimal("PNT_PS");
            BigDecimal totalPntEnc = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
            String     univDtl    = rs.getString("UNIV_DTL");
            java.sql.Date daExpdDate  = rs.getDate("DA_EXPD_DATE");
            java.sql.Date egcExpdDate = rs.getDate("EGC_EXPD_DATE");
            rs.close();

            // New accounts and the parameter environment use the session owner, or the root unit
            // of the bill's hierarchy when the bill has one.
            BigDecimal ownerId   = currentOwnerId;

            if (unitHierId != null && unitHierId.length() > 0) {
                SysUnitHierarchyHome unitHierHome = WaiterFactory.getWaiter(SysUnitHierarchyHome.class);
                VariantHolder helper = new VariantHolder();
                helper.value = new RecordSet();

                if (!unitHierHome.getRoot(unitHierId, helper, msg)) {
                    throw new Exception(msg.value);
                }

                ownerId = ((RecordSet) helper.value).getRecord(0).getField("UNIT_ID").getNumber();
            }

            HashMap env = new HashMap();
            env.put("OWNER_ID", ownerId);

            boolean            isInstantRating = BoolStr.getBoolean(
            sysParameterHome.getValueByEnv("CUSTOMER_INSTANT_RATING", env));
            // A ';' is appended so that a whole entry can be searched as "DEPOSIT;". For example,
            // "DEPOSIT;REDEEM" becomes "DEPOSIT;REDEEM;", which contains it.
            StringBuffer       trgrPnt         = new StringBuffer(
            sysParameterHome.getValueByEnv("CUSTOMER_SMS_TRIGGER_POINTS", env).toUpperCase());

            String  sender;

            trgrPnt.append(';');

            String  smsTplt;
            String  trgrPntId = "DEPOSIT";

            sender = new PatternedCodeTable(sysParameterHome.getValueByEnv("CUSTOMER_SMS_SENDER", env)).
                get(new String[] {trgrPntId}, null);

            // Any sender other than REG_UNIT_SA or BIZ_UNIT_SA falls back to OWNER_SA, which sends
            // from the customer's owner unit.
            if (sender == null || !(sender.equalsIgnoreCase("REG_UNIT_SA") || sender.equalsIgnoreCase("BIZ_UNIT_SA"))) {
                sender = "OWNER_SA";
            }

            ArrayList bills     = new ArrayList();
            HashMap   checkInfo = new HashMap();

            smsTplt = WaiterFactory.getWaiter(SysCodeHome.class).getCodeDescription(
                "CUST_SMS_TEMPLET", trgrPntId);
            SymbolParser parser  = new SymbolParser(smsTplt, '{', '}');
            String       content;
            int s = 0, p;
            String[]     ways    = new String[] {};

            // s becomes nonzero only when deposits are a trigger point, and it gates both the
            // contact gathering and the message building below. Ways come from a '+' list, for
            // example "SMS+EMAIL", and default to "SMS".
            if (trgrPnt.indexOf(trgrPntId + ";") >= 0) {
                String str = new PatternedCodeTable(sysParameterHome.getValueByEnv("CUSTOMER_SMS_WAYS", env)).
                    get(new String[] {trgrPntId}, null);

                if (str == null || str.length() == 0) {
                    str = "SMS";
                }

                ways = str.split("\\+");

                s++;
            }

            DepositAccountBookerHome daBookerHome = WaiterFactory.getWaiter(DepositAccountBookerHome.class);
            PointAccountBookerHome   paBookerHome = WaiterFactory.getWaiter(PointAccountBookerHome.class);
            CustomerRatingHome  custRatingHome   =
                WaiterFactory.getWaiter(CustomerRatingHome.class);

            // Creates the deposit account (as well as egc) and updates the deposit account book.
            HashMap brandPrdtEnv = new HashMap();
            brandPrdtEnv.put("BRAND_ID", brandId);

            CardHome           cardHome         = WaiterFactory.getWaiter(CardHome.class);
            HashMap            param            = new HashMap();

            DepositAccountHome depositAccountHome = WaiterFactory.getWaiter(DepositAccountHome.class);
            VariantHolder      helper             = new VariantHolder();
            helper.value       = new RecordSet();

            // The deposit account layout is fetched once. The record set and delta set are then
            // reused for every line that opens an account.
            if (!depositAccountHome.getStructure(helper, msg)) {
                throw new Exception(msg.value);
            }

            RecordSet recordSet = (RecordSet) helper.value;
            DeltaRecordSet deltaSet = new DeltaRecordSet();

            VariantHolder variantHolder1 = new VariantHolder();

            VariantHolder variantHolder2 = new VariantHolder();

            // One row per detail line, with the card's customer, the customer's SMS flag and
            // mobile number, and the service unit's code and phone number for the message.
            statement.prepare(
                "SELECT A.CARD_NUM, A.DA_ID, A.DEP_VAL, A.PAY_VAL, A.PNT_PS, A.EGC_VAL, B.OWNER_ID," +
                " B.CUST_ID, C.SMS_ENABLED, C.REG_UNIT_ID, E.PRSNL_NUM AS CUST_NUM, D.FULL_NAME AS CUST_NAME" +
                ", D.MOBILE_NUM, F.UNIT_CODE AS SV_UNIT_CODE, F.TEL_NUM AS SV_TEL_NUM " +
                "FROM ((((BDB_DTL A LEFT OUTER JOIN CARD B ON (A.CARD_NUM = B.CARD_NUM)) " +
                "LEFT OUTER JOIN CUST C ON (B.OWNER_ID = C.OWNER_ID AND B.CUST_ID = C.CUST_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL D ON (C.CUST_ID = D.PRSNL_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (C.CUST_ID = E.PRSNL_ID AND C.OWNER_ID = E.OWNER_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT F ON (C.SV_UNIT_ID = F.UNIT_ID) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.BDB_NUM = :BDB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString    ("BDB_NUM", bdbNum);

            ResultSet smsRs      = statement.executeQuery();
            RecordSet detailData = new RecordSet();
            RecordSetHelper.loadFromResultSet(smsRs, detailData);

            String  cardNum;
            String  mobile;
            BigDecimal daId,
                       ownerIdThis,
                       regUnitId,
                       custIdThis,
                       pntAvl,
                       ratingPnt;

            StringBuffer    users     = new StringBuffer();
            boolean parAsMaxBal = BoolStr.getBoolean(sysParameterHome.getValue("CARD_PAR_VALUE_AS_DA_MAX_BALANCE"));
            java.sql.Date   nextDate    = null;
            // The period is chosen by the bill's DA type and counted from today's date without the
            // time. It is used only when the bill sets no DA_EXPD_DATE.
            String validPeriod = new PatternedCodeTable(sysParameterHome.getValue("DEPOSIT_ACCOUNT_VALID_PERIOD")).
                get(new String[] {daType}, null);
            if (validPeriod != null && validPeriod.length() > 0) {
                nextDate = new java.sql.Date(DateUtilities.skip(
                                    DateUtilities.getDateSection(now), validPeriod, true).getTime()); // Only the date.
            }
            for (int i = 0; i < detailData.recordCount(); i++) {
                // Each customer gets only their own contact addresses.
                users.setLength(0);

                cardNum     = detailData.getRecord(i).getField("CARD_NUM").getString();
                daId        = detailData.getRecord(i).getField("DA_ID").isNull() ? null
                              : detailData.getRecord(i).getField("DA_ID").getNumber();
                // A customer set on the bill header overrides the card's customer for every line,
                // and the same holds for the customer owner.
                custIdThis  = custId == null ?
                              (detailData.getRecord(i).getField("CUST_ID").isNull() ?
                               null : detailData.getRecord(i).getField("CUST_ID").getNumber()) : custId;
                ownerIdThis = custOwnerId == null ?
                              (detailData.getRecord(i).getField("OWNER_ID").isNull() ?
                               null : detailData.getRecord(i).getField("OWNER_ID").getNumber()) : custOwnerId;
                regUnitId = detailData.getRecord(i).getField("REG_UNIT_ID").isNull() ? null :
                            detailData.getRecord(i).getField("REG_UNIT_ID").getNumber();
                mobile      = detailData.getRecord(i).getField("MOBILE_NUM").getString();

                // When OPEN_DA is true, each line gets a new activated account with minimum
                // balance 0. The new account id returned in variantHolder1 replaces the line's
                // DA_ID for the booking below.
                if (BoolStr.getBoolean(openDa)) {
                    recordSet.clear();
                    Record record = recordSet.append();

                    record.getField("OWNER_ID").setNumber(ownerId);
                    record.getField("UNIT_HIER_ID").setString(unitHierId);
                    record.getField("MIN_BAL").setNumber(BigDecimal.ZERO);

                    record.getField("DA_STATUS").setString("A"); // Activated.

                    if (custIdThis != null) {
                        record.getField("CUST_ID").setNumber(custIdThis);
                    }

                    if (ownerIdThis != null) {
                        record.getField("CUST_OWNER_ID").setNumber(ownerIdThis);
                    }

                    if (daType != null) {
                        record.getField("DA_TYPE").setString(daType);
                    }

                    // The card's par value becomes the account's maximum balance.
                    if (parAsMaxBal) {
                        statement.prepare("SELECT PAR_VAL FROM CARD WHERE CARD_NUM = :CARD_NUM");
                        statement.setString("CARD_NUM", cardNum);

                        ResultSet rs2 = statement.executeQuery();
                        BigDecimal parVal = null;

                        if (rs2.next()) {
                            parVal = rs2.getBigDecimal("PAR_VAL");
                        }

                        if (parVal != null) {
                            record.getField("MAX_BAL").setNumber(parVal);
                        }
                    }

                    // An expiry date on the bill wins over the computed valid period, and with
                    // neither the date stays unset.
                    if (daExpdDate != null) {
                        record.getField("EXPD_DATE").setDate(daExpdDate);
                    } else if (nextDate != null) {
                        record.getField("EXPD_DATE").setDate(nextDate);
                    }

                    record.post();
                    RecordSetHelper.saveToDeltaRecordSet(recordSet, deltaSet);

                    if (!depositAccountHome.add(key, deltaSet, variantHolder1,
                                                variantHolder2, msg)) {
                        throw new Exception(msg.value);
                    }

                    daId = (BigDecimal) variantHolder1.value;

                    // When the card is not being opened here, it must already exist as an active
                    // card without an account. Otherwise IllogicException aborts and rolls back
                    // the whole execution.
                    if (!BoolStr.getBoolean(openCard)) {
                        statement.prepare(
                                "UPDATE CARD SET DA_ID = :DA_ID " +
                                "WHERE CARD_NUM = :CARD_NUM AND CARD_STATUS = :CARD_STATUS" +
                                " AND DA_ID IS NULL");
                        statement.setBigDecimal("DA_ID",       daId);
                        statement.setString    ("CARD_NUM",    cardNum);
                        statement.setString    ("CARD_STATUS", "A");
                        if (statement.executeUpdate() == 0) {
                            throw new IllogicException();
                        }
                    }

                    // The detail line records the account it now uses.
                    statement.prepare(
                        "UPDATE BDB_DTL SET DA_ID = :DA_ID " +
                        "WHERE UNIT_ID = :UNIT_ID AND BDB_NUM = :BDB_NUM AND CARD_NUM = :CARD_NUM");
                    statement.setBigDecimal("DA_ID",       daId);
                    statement.setBigDecimal("UNIT_ID",     unitId);
                    statement.setString    ("BDB_NUM",     bdbNum);
                    statement.setString    ("CARD_NUM",    cardNum);
                    statement.executeUpdate();


                }

                // Opens the card.
                if (BoolStr.getBoolean(openCard)) {
                    param.put("CARD_NUM",       cardNum);
                    param.put("CARD_TYPE",      "S");

                    param.put("CUST_ID",        custIdThis);

                    param.put("OWNER_ID",       ownerIdThis == null ? ownerId : ownerIdThis);

                    param.put("DA_ID",          daId);
                    param.put("HOLD_UNIT_ID",   unitId);

                    if (!cardHome.open(cardNum, param, msg)) {
                        throw new Exception(msg.value);
                    }
                }

                // Takes the values from the detail line when the detail is not uniform.
                if (univDtl.equals("F")) {
                    depVal = detailData.getRecord(i).getField("DEP_VAL").getNumber();
                    payVal = detailData.getRecord(i).getField("PAY_VAL").getNumber();
                    egcVal = detailData.getRecord(i).getField("EGC_VAL").getNumber();
                    pntPs  = detailData.getRecord(i).getField("PNT_PS").getNumber();

                }

                helper = new VariantHolder();

                // The deposit and pay values are booked to the line's account under document type
                // "BDB" and this bill's key.
                if (!daBookerHome.updateBalance(unitId,
                    daId,
                    fsclUnitId,
                    fsclDate,
                    cardNum,
                    "BDB",
                    unitId,
                    bdbNum,
                    depVal,
                    payVal,
                    BigDecimal.ZERO,
                    remarks, helper, msg)) {
                    throw new Exception(msg.value);
                }

                // A positive EGC is generated, with the bill's EGC expiry when it has one. A
                // negative EGC consumes the negated amount instead.
                if (egcVal != null && egcVal.compareTo(BigDecimal.ZERO) > 0) {
                    // Generates EGC.
                    helper = new VariantHolder();
                    HashMap egcParams = null;
                    if (egcExpdDate != null) {
                        egcParams = new HashMap();
                        egcParams.put("EGC_EXPD_DATE", egcExpdDate);
                    }
                    if (!daBookerHome.generateEgc(unitId,
                        daId,
                        fsclUnitId,
                        fsclDate,
                        egcParams,
                        cardNum,
                        "BDB",
                        unitId,
                        bdbNum,
                        egcVal,
                        remarks, helper, msg)) {
                        throw new Exception(msg.value);
                    }
                } else if (egcVal != null && egcVal.compareTo(BigDecimal.ZERO) < 0) {
                    BigDecimal[] serials = null;

                    // A card number of the form "#...@n" names one EGC serial n to consume. For
                    // example, "#X@42" gives serial 42. Any other form passes no serials.
                    if (cardNum.startsWith("#") && cardNum.indexOf('@') >= 0) {
                        serials = new BigDecimal[] {
                            new BigDecimal(cardNum.substring(cardNum.indexOf('@') + 1))
                        };
                    }

                    if (!daBookerHome.consumeEgc(unitId,
                        daId,
                        serials,
                        fsclUnitId,
                        fsclDate,
                        cardNum,
                        "BDB",
                        unitId,
                        bdbNum,
                        egcVal.negate(), remarks, null, msg)) {
                        throw new Exception(msg.value);
                    }
                }

                // Points are booked only for a real customer and a nonzero amount, attributed to
                // the session's owner unit and to document type "DPB".
                if (custIdThis != null && custIdThis.compareTo(Global.GLOBAL_ID) != 0 && pntPs != null &&
                    pntPs.compareTo(BigDecimal.ZERO) != 0) {
                    if (!paBookerHome.updateBalance(currentOwnerId,
                        custIdThis,
                        ownerIdThis,
                        brandId,
                        fsclUnitId,
                        fsclDate,
                        cardNum,
                        "DPB",
                        unitId,
                        bdbNum,
                        pntPs,
                        BigDecimal.ZERO,
                        remarks, msg)) {
                        throw new Exception(msg.value);
                    }

                    // Instant rating.
                    if (isInstantRating) {
                        helper = new VariantHolder();

                        if (!custRatingHome.instantRate(new Object[] {custIdThis, ownerIdThis},
                                                        brandPrdtEnv, helper, msg)) {
                            throw new Exception(msg.value);
                        }
                    }
                }

                // Collects the customer's contact addresses.
                if (s != 0) {
                    if (custIdThis != null && custIdThis.compareTo(Global.GLOBAL_ID) != 0) {
                        RecordSet    comuData = new RecordSet();
                        int j = -1;

                        statement.prepare(
                            "SELECT EA_TYPE, EA_ID FROM CUST_EA " +
                            "WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
                        statement.setBigDecimal("CUST_ID", custIdThis);
                        statement.setBigDecimal("OWNER_ID", ownerIdThis);
                        RecordSetHelper.loadFromResultSet(statement.executeQuery(), comuData);

                        for (String str: ways) {
                            if (str.equals("SMS")) {
                                if (BoolStr.getBoolean(detailData.getRecord(i).
                                                        getField("SMS_ENABLED").
                                                        getString()) &&
                                            mobile != null && mobile.length() > 0) {
                                    users.append(users.length() > 0 ? ";" : "");
                                    users.append(mobile);
                                }
                            } else if ((j = comuData.locate(0, "EA_TYPE", str, 0)) >= 0) {
                                String eaId = comuData.getRecord(j).getField("EA_ID").getString();
                                users.append(users.length() > 0 ? ";" : "");
                                users.append(str + ":" + eaId);
                            }
                        }
                    }
                }

                // Builds the message from the template and adds it to the queue list.
                if (s != 0) {
                    // A message is built only for a real customer with at least one address. The
                    // balances are read after this line's booking above, so they include it.
                    if (custIdThis != null && custIdThis.compareTo(Global.GLOBAL_ID) != 0 && users != null && users.toString().length() > 0) {
                        statement.prepare("SELECT PNT_AVL, RATING_PNT FROM CUST " +
                                "WHERE CUST_ID = :CUST_ID AND OWNER_ID = :OWNER_ID");
                        statement.setBigDecimal("CUST_ID", custIdThis);
                        statement.setBigDecimal("OWNER_ID", ownerIdThis);
                        ResultSet rs3 = statement.executeQuery();

                        rs3.next();

                        pntAvl = rs3.getBigDecimal("PNT_AVL");
                        ratingPnt = rs3.getBigDecimal("RATING_PNT");

                        rs3.close();

                        // The unit that sends the message follows the sender setting: the bill's
                        // unit, the customer's registration unit, or the customer's owner.
                        BigDecimal sendUnitId = sender.equalsIgnoreCase("BIZ_UNIT_SA") ? unitId
                            : sender.equalsIgnoreCase("REG_UNIT_SA") ? regUnitId : ownerIdThis;

                        checkInfo.put("CUST_NUM",   detailData.getRecord(i).getField("CUST_NUM").getString());

                        checkInfo.put("CUST_NAME",  detailData.getRecord(i).getField("CUST_NAME").getString());
                        checkInfo.put("SV_UNIT_CODE",  detailData.getRecord(i).getField("SV_UNIT_CODE").getString());
                        checkInfo.put("SV_TEL_NUM",  detailData.getRecord(i).getField("SV_TEL_NUM").getString());
                        // The pattern kk prints hours from 1 to 24, so midnight appears as 24.
                        checkInfo.put("TX_TIME",      new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(now));
                        checkInfo.put("DEP_VAL",    depVal.setScale(2, BigDecimal.ROUND_HALF_UP));

                        checkInfo.put("PNT_PS",    (pntPs == null ? BigDecimal.ZERO :
                                pntPs).setScale(2, BigDecimal.ROUND_HALF_UP));
                        checkInfo.put("PNT_ENC",  totalPntEnc);

                        checkInfo.put("PNT_AVL",          pntAvl);
                        checkInfo.put("RATING_PNT",          ratingPnt);

                        // Text between placeholders is copied as is, and each {NAME} is replaced
                        // by the checkInfo value of that name. Unknown or null names are dropped.
                        // For example, "Dear {CUST_NAME}, {DEP_VAL}" with a deposit of 100 ends
                        // with "100.00". Every key is set again for each line, so no value leaks
                        // from the previous customer.
                        content = "";
                        p = 0;
                        parser = new SymbolParser(smsTplt, '{', '}');

                        while (parser.find()) {
                            content += smsTplt.substring(p, parser.getBeginIndex());

                            Object fieldValue = checkInfo.get(parser.getNet());

                            if (fieldValue != null) {
                                content += fieldValue;
                            }
                            p = parser.getEndIndex();
                        }

                        content += smsTplt.substring(p);

                        HashMap info = new HashMap();

                        info.put("UNIT_ID",     sendUnitId);

                        info.put("SNDR_ID",    null);
                        info.put("TO_NUM",    users.toString());
                        info.put("CONTENT",    content);

                        bills.add(info);
                    }
                }
            }

            // Messages are queued only after every line has been booked, so a failure during the
            // bookings queues none of them.
            if (bills.size() > 0) {
                SmsQueueHome smsQueueHome = WaiterFactory.getWaiter(SmsQueueHome.class);
                for (int i = 0; i < bills.size(); i++) {
                    smsQueueHome.post((HashMap) bills.get(i), null, msg);
                }
            }

            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                "BATCH_DEPOSIT_BILL_EXECUTED", unitId, Global.UNKNOWN_ID,
                new Object[] {bdbNum}, "UNIT_ID=" + unitId + ";BDB_NUM=" + bdbNum);

            Object[] values = new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), bdbNum
            };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "BATCH_DEPOSIT_BILL_EXECUTE", values);

            // The extension hook named after this class plus ".execute" runs inside the
            // transaction, so its failure also rolls back the execution.
            WedgeManager.run(BatchDepositBillWaiter.class.getName() + ".execute", key);

            success = value == null ||
                WaiterFactory.getWaiter(BatchDepositBillHome.class).get(
                    key, value, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
        }

        return success;
    }

    /**
     * Lists master rows only. A null ownerHierId limits the list to the session's unit. A
     * hierarchy id lists the bills of the session unit's descendants in that hierarchy. A user
     * without all-unit access is further limited to their own unit and granted units, and the
     * permission's starting date limits DOC_DATE.
     */
    public boolean listLower(String                ownerHierId,
                             Object                filter,
                             VariantHolder<Object> value,
                             VariantHolder<String> msg)
        throws RemoteException {
        boolean success = false;

        try {
            // Listing requires the "CUSTOMER.DEPOSIT" attribute to be enabled.
            AttributeJudger.checkEnabled("CUSTOMER.DEPOSIT");
            VariantHolder helper = new VariantHolder();
            VariantHolder helper2 = new VariantHolder();
            SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // examine returns in helper2 whether the user may see all units, and in helper the ids
            // of the units granted to the user.
            if (!paHome.examine(null, "BATCH_DEPOSIT_BILL_VIEW", helper2, helper, msg)) {
                throw new Exception(msg.value);
            }

            RecordSet recordSet = (RecordSet) value.value;
            // Maps the field names a client filter may use to the SQL columns of the master query,
            // so ProvideHelper can turn the filter into WHERE terms.
            HashMap fieldMaps = new HashMap();
            fieldMaps.put("UNIT_ID",         "A.UNIT_ID");
            fieldMaps.put("UNIT_CODE",       "B.UNIT_CODE");
            fieldMaps.put("UNIT_NAME",       "B.UNIT_NAME");
            fieldMaps.put("FSCL_UNIT_ID",       "A.FSCL_UNIT_ID");
            fieldMaps.put("FSLC_UNIT_CODE",  "N.UNIT_CODE");
            fieldMaps.put("FSLC_UNIT_NAME",  "N.UNIT_NAME");
            fieldMaps.put("BDB_TYPE",        "A.BDB_TYPE");
            fieldMaps.put("BDB_NUM",         "A.BDB_NUM");
            fieldMaps.put("DOC_DATE",        "A.DOC_DATE");
            fieldMaps.put("FSCL_DATE",       "A.FSCL_DATE");
            fieldMaps.put("UNIT_HIER_ID",    "A.UNIT_HIER_ID");
            fieldMaps.put("BRAND_ID",        "A.BRAND_ID");
            fieldMaps.put("OPEN_DA",         "A.OPEN_DA");
            fieldMaps.put("CUST_ID",         "A.CUST_ID");
            fieldMaps.put("CUST_NUM",        "K.PRSNL_NUM");
            fieldMaps.put("CUST_CODE",       "M.PRSNL_CODE");
            fieldMaps.put("CUST_NAME",       "M.FULL_NAME");

            fieldMaps.put("CUST_OWNER_ID",      "A.CUST_OWNER_ID");
            fieldMaps.put("DA_TYPE",         "A.DA_TYPE");
            fieldMaps.put("OPEN_CARD",         "A.OPEN_CARD");
            fieldMaps.put("DEP_TYPE",        "A.DEP_TYPE");
            fieldMaps.put("DA_EXPD_DATE",    "A.DA_EXPD_DATE");
            fieldMaps.put("EGC_EXPD_DATE",   "A.EGC_EXPD_DATE");
            fieldMaps.put("UNIV_DTL",         "A.UNIV_DTL");
            fieldMaps.put("DEP_VAL",        "A.DEP_VAL");
            fieldMaps.put("EGC_VAL",        "A.EGC_VAL");
            fieldMaps.put("PAY_VAL",        "A.PAY_VAL");
            fieldMaps.put("PNT_PS",         "A.PNT_PS");

            fieldMaps.put("TTL_DEP_QTY",    "A.TTL_DEP_QTY");
            fieldMaps.put("TTL_DEP_VAL",    "A.TTL_DEP_VAL");
            fieldMaps.put("TTL_PAY_VAL",    "A.TTL_PAY_VAL");
            fieldMaps.put("TTL_EGC_VAL",     "A.TTL_EGC_VAL");
            fieldMaps.put("TTL_PNT_PS",     "A.TTL_PNT_PS");

            fieldMaps.put("OPR_ID",          "A.OPR_ID");
            fieldMaps.put("OPR_NUM",         "G.PRSNL_NUM");
            fieldMaps.put("OPR_NAME",        "H.FULL_NAME");
            fieldMaps.put("OP_TIME",         "A.OP_TIME");
            fieldMaps.put("CHKR_ID",         "A.CHKR_ID");
            fieldMaps.put("CHKR_NUM",        "I.PRSNL_NUM");
            fieldMaps.put("CHKR_NAME",       "J.FULL_NAME");
            fieldMaps.put("CHK_TIME",        "A.CHK_TIME");
            fieldMaps.put("EXTR_ID",         "A.EXTR_ID");
            fieldMaps.put("EXTR_NUM",        "E.PRSNL_NUM");
            fieldMaps.put("EXTR_NAME",       "F.FULL_NAME");
            fieldMaps.put("EXEC_TIME",       "A.EXEC_TIME");
            fieldMaps.put("EFFECTIVE",       "A.EFFECTIVE");
            fieldMaps.put("PROGRESS",        "A.PROGRESS");
            fieldMaps.put("SUSPENDED",       "A.SUSPENDED");
            fieldMaps.put("CANCELLED",       "A.CANCELLED");
            fieldMaps.put("REMARKS",         "A.REMARKS");

            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
            String     hierId  = null;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The hierarchy detail table is joined only in hierarchy mode. It is aliased Z so the
            // added conditions can name it.
            String sql = masterSelectSql + (ownerHierId == null ? "" : " INNER JOIN SYS_UNIT_HIER_DTL Z ON (A.UNIT_ID = Z.UNIT_ID)");
            StringBuffer where = new StringBuffer();

            if (ownerHierId == null) {
                where.append("A.UNIT_ID = :UNIT_ID");
            } else {
                // Reads the session unit's HIERARCHY path in the chosen hierarchy. Matching with
                // that path plus "%" later selects the unit and every unit beneath it.
                statement.prepare(
                    "SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL " +
                    "WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND UNIT_ID = :UNIT_ID");
                statement.setString    ("UNIT_HIER_ID", ownerHierId);
                statement.setBigDecimal("UNIT_ID",      ownerId);

                ResultSet rs = statement.executeQuery();

                if (rs.next()) {
                    hierId = rs.getString("HIERARCHY");
                }

                rs.close();
                where.append("Z.UNIT_HIER_ID = :UNIT_HIER_ID AND Z.HIERARCHY LIKE :HIERARCHY");
            }

            // Without access to all units, limits the list to the user's own unit and the units granted
            // to the user, together with their lower units.
            if (!(Boolean) helper2.value && ownerHierId != null) {
                BigDecimal[] unitIds = (BigDecimal[]) helper.value;
                StringBuffer sqlStr  = new StringBuffer();
                sqlStr.append("SELECT A.UNIT_ID, A.HIERARCHY ");
                sqlStr.append("FROM SYS_UNIT_HIER_DTL A ");
                sqlStr.append("WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID AND A.UNIT_ID IN (");

                for (int i = 0; i < unitIds.length; i++) {
                    if (i > 0){
                        sqlStr.append(",");
                    }

                    sqlStr.append(unitIds[i]);
                }

                sqlStr.append(")");

                statement.prepare(sqlStr.toString());
                statement.setString("UNIT_HIER_ID", ownerHierId);

                RecordSet businessUnits = new RecordSet();
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), businessUnits);
                where.append(" AND (A.UNIT_ID = " + ownerId);

                for (int i = 0; i < businessUnits.recordCount(); i++) {
                    BigDecimal unitId    = businessUnits.getRecord(i).getField("UNIT_ID").getNumber();
                    String     hierarchy = businessUnits.getRecord(i).getField("HIERARCHY").getString();
                    where.append(" OR Z.UNIT_ID = " + unitId + " OR Z.HIERARCHY LIKE '" + hierarchy + unitId + '|' + "%'");
                }

                where.append(")");
            }

            // The permission's starting date, when set, hides bills whose document date is
            // earlier.
            VariantHolder startingDate = new VariantHolder();

            if (!paHome.getStartingDate(null, startingDate, msg)) {
                throw new Exception(msg.value);
            }

            if (startingDate.value != null) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }

                where.append("(A.DOC_DATE >= $STRTODATE$('" +
                             new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) + "'))");
            }

            // The fixed conditions, the client filter and "BDB_NUM" are combined into one
            // statement. The named parameters can only be bound after that, because composeSql
            // prepares the final SQL.
            ProvideHelper.composeSql(statement, sql, where.toString(),
                                     "", "", "BDB_NUM", filter, fieldMaps);

            if (ownerHierId == null) {
                statement.setBigDecimal("UNIT_ID", ownerId);
            } else {
                statement.setString("UNIT_HIER_ID", ownerHierId);
                statement.setString("HIERARCHY",   hierId + "%");
            }

            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
            statement.close();

            success = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
        }

        return success;
    }

    /**
     * Counts this unit's bills waiting for a given step, for a to-do display. filter[1] is the
     * unit id. The status suffix TO_CONFIRM, TO_CHECK or TO_EXECUTE selects PG, CN or CK. Any
     * other suffix uses the "ISN" operator on PROGRESS. Suspended and cancelled bills are never
     * counted.
     */
    public boolean enquireTodo(Object                 filter,
                               String                 status,
                               BigDecimal[]           unitIdsOfUserLower,
                               VariantHolder<Integer> count,
                               VariantHolder<String>  priorities,
                               VariantHolder<String>  msg) {
        try {
            BigDecimal        unitId    = (BigDecimal) ((Object[]) filter)[1];
            NamedStatement    statement = new NamedStatement(TxUnit.getConnection());
            ConditionTree     tree      = new ConditionTree();
            ConditionLeafNode node;
            tree.setRoot(new ConditionJointNode("AND"));

            if (status.endsWith("TO_CONFIRM")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("PG"); // Pending.
                tree.addChildLast(tree.getRoot(), node); // PROGRESS.
            } else if (status.endsWith("TO_CHECK")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CN"); // Confirmed.
                tree.addChildLast(tree.getRoot(), node); // PROGRESS.
            } else if (status.endsWith("TO_EXECUTE")) {
                node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CK"); // Checked.
                tree.addChildLast(tree.getRoot(), node); // PROGRESS.
            } else {
                node = new ConditionLeafNode("PROGRESS", 22, "ISN");
                tree.addChildLast(tree.getRoot(), node); // PROGRESS.
            }

            node = new ConditionLeafNode("CANCELLED", 22, "=");
            node.setString("F");
            tree.addChildLast(tree.getRoot(), node); // CANCELLED.

            node = new ConditionLeafNode("SUSPENDED", 22, "=");
            node.setString("F");
            tree.addChildLast(tree.getRoot(), node); // SUSPENDED.

            HashMap param = new HashMap();
            param.put("filter", tree);
            // The condition tree is passed in the param map under "filter" and is combined with
            // the fixed UNIT_ID condition.
            ProvideHelper.composeSql(statement,
                                     "SELECT COUNT(*) AS CNT FROM BDB",
                                     "UNIT_ID = :UNIT_ID",
                                     "", "", "", param, null);
            statement.setBigDecimal("UNIT_ID", unitId);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                count.value = resultSet.getInt("CNT");
            } else {
                count.value = 0;
            }

            statement.close();

            // priorities receives the condition tree as marshalled text, so a caller can reuse the
            // same condition.
            priorities.value = new String(tree.marshal());

            return true;
        } catch (Exception e) {
            // Failures return false without setting msg and without rollback, since nothing is
            // written.
            return false;
        }
    }
}
