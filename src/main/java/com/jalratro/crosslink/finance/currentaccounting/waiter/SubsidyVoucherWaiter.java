/*
 * Keeps vouchers made of one SBV header row with account lines in SBV_AC and product lines in
 * SBV_PROD, always exchanged as a three-slot array ordered header, account lines, product lines.
 * Add and modify save all three slots through one ResolveHelper and refresh the header totals from
 * the lines. Each lifecycle method is a guarded UPDATE whose row count decides success, moving
 * PROGRESS from PG to CN to CK to PS, with redo, uncheck and unpost stepping back. Post and unpost
 * also book current-account balances and may create counterpart vouchers in partner units by
 * switching the session OWNER_ID.
 */
package com.jalratro.crosslink.finance.currentaccounting.waiter;

import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.SubsidyVoucherHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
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
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 补贴凭单 Waiter 服务类
 */
public class SubsidyVoucherWaiter implements SubsidyVoucherHome {
    /**
     * Shared header query with no WHERE clause, so each caller appends its own filter. SBV is
     * inner-joined to its own unit, so a voucher whose UNIT_ID has no SYS_UNIT row never appears;
     * every other join is outer, so a missing product class, account, operator, checker, poster or
     * counterpart unit leaves those columns null but keeps the row. Personnel numbers come from
     * SYS_PRSNL_OWNER matched on the voucher's unit, names from SYS_PRSNL. The output column names
     * must stay aligned with the keys of fieldMap in listMonitored.
     */
    private static final String headerSql =
            " SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.SBV_NUM, A.DOC_DATE, A.FSCL_DATE, A.SBV_TYPE, A.IS_MEMO, A.SBV_FORM, A.SB_TYPE, A.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME,  A.ORG_UNIT_PRICE, A.ORG_DISC_RATE, A.CUR_UNIT_PRICE, A.CUR_DISC_RATE, A.CA_ID, D.CA_UNIT_ID, E.UNIT_CODE AS CA_UNIT_NUM, E.UNIT_NAME AS CA_UNIT_NAME, A.TTL_PROD_QTY, A.TTL_CA_QTY, A.TTL_SB_QTY, A.TTL_SB_VAL, A.OPR_ID, F.PRSNL_NUM AS OPR_NUM, G.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, H.PRSNL_NUM AS CHKR_NUM, I.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, J.PRSNL_NUM AS ACCK_NUM, K.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.CPD_DOC_TYPE, A.CPD_DOC_UNIT_ID, A1.UNIT_CODE AS CPD_DOC_UNIT_CODE, A1.UNIT_NAME AS CPD_DOC_UNIT_NAME, A.CPD_DOC_NUM, A.REMARKS FROM (((((((((((SBV A INNER JOIN SYS_UNIT B ON(A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN PROD_CLS C ON(A.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN CA D ON(A.UNIT_ID = D.UNIT_ID AND A.CA_ID = D.CA_ID)) LEFT OUTER JOIN SYS_UNIT E ON(D.CA_UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.CHKR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL I ON (A.CHKR_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.ACCK_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL K ON (A.ACCK_ID = K.PRSNL_ID))LEFT OUTER JOIN SYS_UNIT A1 ON (A.CPD_DOC_UNIT_ID = A1.UNIT_ID)) ";
    /**
     * Account-line query. Both joins are inner, so a line whose CA row or whose account's unit is
     * missing is dropped rather than returned with nulls; CA_UNIT_NUM and CA_UNIT_NAME are aliases
     * of that unit's code and name.
     */
    private static final String caLineSql =
            " SELECT A.CA_ID, B.CA_UNIT_ID, C.UNIT_CODE AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, A.LINE_NUM, A.SB_QTY, A.SB_VAL, A.REMARKS FROM ((SBV_AC A INNER JOIN CA B ON(A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) INNER JOIN SYS_UNIT C ON(B.CA_UNIT_ID = C.UNIT_ID)) ";
    /**
     * Product-line query; the inner join drops any line whose PROD_CLS_ID has no product class
     * row.
     */
    private static final String prodLineSql =
            " SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, A.LINE_NUM, A.ORG_UNIT_PRICE, A.ORG_DISC_RATE, A.CUR_UNIT_PRICE, A.CUR_DISC_RATE,  A.SB_QTY, A.SB_VAL, A.REMARKS  FROM (SBV_PROD A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID)) ";

    /**
     * Fills the supplied record sets with column layouts and no rows, so a caller can build an
     * empty voucher before calling add; generateFromPartner uses it this way. A null slot in the
     * array skips that set. Unlike get, failures are reported through message and a false return
     * rather than an exception.
     */
    public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        try {
            // The holder itself is dereferenced, so a null result holder fails here; a null value
            // is replaced by three fresh TransientRecordSets.
            if (result.value == null)
                result.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };

            RecordSet headerRS = ((RecordSet[])result.value)[0];
            RecordSet caLine = ((RecordSet[])result.value)[1];
            RecordSet prodLine = ((RecordSet[])result.value)[2];


            // One statement object serves all three queries; each prepare replaces the previous
            // SQL, so the loads must run one after another as written.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (headerRS != null) {
                // The always-false condition returns no rows, so loadFromResultSet receives the
                // column metadata of the shared query and nothing else.
                ns.prepare(headerSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), headerRS);
            }

            if (caLine != null) {
                ns.prepare(caLineSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), caLine);
            }

            if (prodLine != null) {
                ns.prepare(prodLineSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodLine);
            }

            return true;

        } catch (Exception e) {
            // Errors are formatted into message; nothing was written, so no rollback is marked.
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Loads one voucher by key {UNIT_ID, SBV_NUM}. A null result turns this into an existence test
     * that only advances the header cursor; otherwise the three slots are loaded in place. The
     * return value tells whether a header row exists. Every lifecycle method calls this through
     * the waiter to hand back the refreshed document.
     */
    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            // A holder with a null value gets three new sets; a caller may instead pass its own
            // array, and a null slot in it skips that part.
            if (result != null) {
                if (result.value == null)
                    result.value = new RecordSet[]{ new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
            }

            // A null result leaves all three sets null, so none of the line queries below run.
            RecordSet headerRS = result != null ? ((RecordSet[])result.value)[0] : null;
            RecordSet caLine = result != null ? ((RecordSet[])result.value)[1] : null;
            RecordSet prodLine = result != null ? ((RecordSet[])result.value)[2] : null;

            boolean found;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(headerSql +
                    " WHERE A.UNIT_ID = :UNIT_ID AND A.SBV_NUM = :SBV_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ResultSet rs = ns.executeQuery();

            // With a header set, found is true when at least one row was loaded; without one, the
            // cursor is advanced once and its result is used.
            if (headerRS != null) {
                RecordSetHelper.loadFromResultSet(rs, headerRS);
                found = headerRS.recordCount() > 0;
            } else {

                found = rs.next();
            }

            // Line queries run regardless of found, so a missing header does not stop them from
            // loading.
            if (caLine != null) {
                ns.prepare(caLineSql +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.SBV_NUM = :SBV_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("SBV_NUM", sbvNum);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), caLine);
            }

            if (prodLine != null) {
                ns.prepare(prodLineSql +
                        " WHERE A.UNIT_ID = :UNIT_ID AND A.SBV_NUM = :SBV_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("SBV_NUM", sbvNum);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), prodLine);
            }

            // The message takes the SBV caption and the voucher number as its two arguments; the
            // method still returns false rather than throwing.
            if (!found) {
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum);
            }

            return found;

        } catch (Exception e) {
            // Unlike the other methods, get neither returns false on error nor marks the
            // transaction for rollback; it rethrows the formatted text as a RemoteException.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists vouchers of the session's own unit: passing OWNER_ID makes unitId equal ownerId, so
     * the monitoring check in listMonitored is skipped.
     */
    public boolean list(Object criteria, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        return listMonitored(((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID")),
                criteria, result, message);
    }

    /**
     * Creates a voucher from three DeltaRecordSets; the optional key may carry the unit and the
     * number, either of which may be null. Steps run in a fixed order: unit and permission checks,
     * number allocation, header defaults, header save, line saves with total refresh, then an
     * optional copy into newData. Any failure formats message, marks the transaction for rollback
     * and returns false, so rows already saved are undone.
     */
    public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
                       VariantHolder<String> message) throws RemoteException {
        try {

            // A null key means both unit and number are chosen below; a non-null key must be an
            // Object[] with at least two elements.
            BigDecimal unitId = (key == null ? null : (BigDecimal)((Object[])key)[0]);
            DeltaRecordSet headerDS = ((DeltaRecordSet[])data)[0];
            DeltaRecordSet caLineDS = ((DeltaRecordSet[])data)[1];
            DeltaRecordSet prodLineDS = ((DeltaRecordSet[])data)[2];

            // Exactly one header record in state 1 is required; any other count or state throws at
            // once, and the catch turns it into a message.
            if ((headerDS.recordCount() != 1) || (headerDS.getState(0) != 1))
                throw new IllegalArgumentException();

            BigDecimal ownerId = ((BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            // Without an explicit unit the voucher goes to the session's OWNER_ID;
            // generateFromPartner relies on this by switching OWNER_ID before calling add with a
            // null key.
            if (unitId == null)
                unitId = ownerId;

            // Writing into another unit requires a monitored-account-book entry for the pair
            // {ownerId, unitId}; when none is found the error text comes from this class's
            // resource bundle, not from the monitoring waiter.
            if (unitId.compareTo(ownerId) != 0) {

                MonitoredAccountBookHome monitoredAccountBook = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
                VariantHolder rs = new VariantHolder();
                rs.value = new RecordSet();

                if (!monitoredAccountBook.get(new Object[] { ownerId, unitId }, rs, message))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Permission is checked for the operation code SUBSIDY_VOUCHER_ADD, and the
            // validator's own message becomes the exception text.
            if (!userPa.validate(null, "SUBSIDY_VOUCHER_ADD", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            String sbvNum = null;

            // When the key or its second element is null, a number is drawn from the
            // reference-number service under SBV_NUM for the target unit; a supplied number is
            // used as given, with no duplicate check in this method.
            if ((key == null) || (((Object[])key)[1] == null)) {
                SysRefNumberHome refNumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
                sbvNum = (String)refNumber.fetch("SBV_NUM", unitId, 1);
            } else
                sbvNum = (String)((Object[])key)[1];

            // newKey must be a non-null holder. It is filled before the saves, so after a failure
            // it still holds the key even though the transaction is rolled back.
            newKey.value = new Object[] { unitId, sbvNum };

            SysInformationHome information = WaiterFactory.getWaiter(SysInformationHome.class);
            // Server time from SysInformationHome feeds every default below, so client clocks do
            // not affect DOC_DATE, FSCL_DATE or OP_TIME.
            Date now = information.now();

            // Dates are defaulted only when the client left them null; supplied dates are kept.
            if (headerDS.getNewRecord(0).getField("DOC_DATE").isNull())
                headerDS.getNewRecord(0).getField("DOC_DATE").setDate(now);

            if (headerDS.getNewRecord(0).getField("FSCL_DATE").isNull())
                headerDS.getNewRecord(0).getField("FSCL_DATE").setDate(now);

            // Totals start at zero and are overwritten below from the line tables; a voucher saved
            // with no lines keeps all four totals at zero.
            headerDS.getNewRecord(0).getField("TTL_PROD_QTY").setNumber(BigDecimal.ZERO);
            headerDS.getNewRecord(0).getField("TTL_CA_QTY").setNumber(BigDecimal.ZERO);
            headerDS.getNewRecord(0).getField("TTL_SB_QTY").setNumber(BigDecimal.ZERO);
            headerDS.getNewRecord(0).getField("TTL_SB_VAL").setNumber(BigDecimal.ZERO);

            // Operator id, number and name come from the session and override anything the client
            // sent.
            headerDS.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            headerDS.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            headerDS.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            headerDS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // A new voucher always starts not effective, at PROGRESS PG, not suspended and not
            // cancelled, which is the state that modify and confirm require.
            headerDS.getNewRecord(0).getField("EFFECTIVE").setString("F");
            headerDS.getNewRecord(0).getField("PROGRESS").setString("PG");
            headerDS.getNewRecord(0).getField("SUSPENDED").setString("F");
            headerDS.getNewRecord(0).getField("CANCELLED").setString("F");

            // One resolver saves the header and both line tables; the foreignKeyValues and
            // omitFields set here stay in force for the line saves below, where only table
            // changes.
            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            resolver.table = "SBV";
            resolver.option = 1;

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("SBV_NUM", sbvNum);
            resolver.foreignKeyValues = foreignKeyValues;

            // Checker and poster columns are left out so add never writes them; check and post
            // fill them later through their own UPDATEs.
            resolver.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME" };
            resolver.save(headerDS);

            // Account lines are saved only when present, then aggregate runs against SBV with
            // three specs. aggrValues is indexed in spec order, so index 0 goes to TTL_SB_QTY, 1
            // to TTL_SB_VAL and 2 to TTL_CA_QTY on the in-memory header that newData returns.
            if(caLineDS.recordCount() > 0) {
                resolver.table = "SBV_AC";
                resolver.save(caLineDS);
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "SB_QTY", "TTL_SB_QTY"),
                        new ResolveHelper.Aggregate(0, "SB_VAL", "TTL_SB_VAL"),
                        new ResolveHelper.Aggregate(1, "LINE_NUM", "TTL_CA_QTY")
                };
                Object[] aggrValues = resolver.aggregate(aggregates, "SBV");
                if(headerDS.recordCount() == 1) {
                    headerDS.getNewRecord(0).getField("TTL_SB_QTY").setNumber((BigDecimal)aggrValues[0]);
                    headerDS.getNewRecord(0).getField("TTL_SB_VAL").setNumber((BigDecimal)aggrValues[1]);
                    headerDS.getNewRecord(0).getField("TTL_CA_QTY").setNumber((BigDecimal)aggrValues[2]);
                }
            }

            // Product lines follow the same pattern. When both line sets are non-empty, the
            // TTL_SB_QTY and TTL_SB_VAL set here replace the values taken from the account-line
            // aggregate above, while TTL_CA_QTY and TTL_PROD_QTY each keep their own result.
            if(prodLineDS.recordCount() > 0) {
                resolver.table = "SBV_PROD";
                resolver.save(prodLineDS);
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "SB_QTY", "TTL_SB_QTY"),
                        new ResolveHelper.Aggregate(0, "SB_VAL", "TTL_SB_VAL"),
                        new ResolveHelper.Aggregate(1, "LINE_NUM", "TTL_PROD_QTY")
                };
                Object[] aggrValues = resolver.aggregate(aggregates, "SBV");
                if(headerDS.recordCount() == 1) {
                    headerDS.getNewRecord(0).getField("TTL_SB_QTY").setNumber((BigDecimal)aggrValues[0]);
                    headerDS.getNewRecord(0).getField("TTL_SB_VAL").setNumber((BigDecimal)aggrValues[1]);
                    headerDS.getNewRecord(0).getField("TTL_PROD_QTY").setNumber((BigDecimal)aggrValues[2]);
                }
            }

            // newData may be null, as when generateFromPartner calls add; otherwise it receives
            // copies of the three sets, including the header defaults and totals set above.
            if (newData != null) {
                DeltaRecordSet[] deltaRecordSets = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

                RecordSetHelper.saveToDeltaRecordSet(headerDS, deltaRecordSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(caLineDS, deltaRecordSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(prodLineDS, deltaRecordSets[2]);
                newData.value = deltaRecordSets;
            }

            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Marking the shared transaction for rollback undoes rows already saved by this call;
            // the caller sees only false and the message, never an exception.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Updates an existing voucher and may rename its key. The rename runs first, before the unit,
     * permission and state checks, so a later failure depends on the rollback to undo it. After
     * the guard, operator fields are refreshed from the session and the three sets are saved as in
     * add, except that lifecycle columns are also omitted and totals are not reset to zero first.
     */
    public boolean modify(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
                          VariantHolder<String> message) throws RemoteException {
        try {

            DeltaRecordSet headerDS = ((DeltaRecordSet[])data)[0];
            DeltaRecordSet caLineDS = ((DeltaRecordSet[])data)[1];
            DeltaRecordSet prodLineDS = ((DeltaRecordSet[])data)[2];

            // The header must hold exactly one record in state 2; a state 1 record, as add
            // expects, is refused here.
            if ((headerDS.recordCount() != 1) || (headerDS.getState(0) != 2))
                throw new IllegalArgumentException();

            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();

            // A null newKey.value keeps the old key. Otherwise a difference in either unit id or
            // number triggers changeKey on SBV with SBV_AC and SBV_PROD listed as child tables,
            // and childTables is cleared so the saves below run without it. Example: key {5, A1}
            // with newKey {5, A2} differs in number and is renamed; identical keys skip the
            // rename.
            if (newKey.value == null)
                newKey.value = key;
            else if ((((BigDecimal)((Object[])key)[0]).compareTo((BigDecimal)((Object[])newKey.value)[0]) != 0)
                    || (!((String)((Object[])key)[1]).equals((String)((Object[])newKey.value)[1]))) {
                resolver.table = "SBV";
                resolver.childTables = new String[] { "SBV_AC", "SBV_PROD" };

                resolver.changeKey(key, newKey.value);

                resolver.childTables = null;
            }

            // From here on the new key governs every check and every save.
            BigDecimal unitId = (BigDecimal)((Object[])newKey.value)[0];
            String sbvNum = (String)((Object[])newKey.value)[1];

            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // Same cross-unit monitoring check as add, applied to the unit of the new key.
            if (unitId.compareTo(ownerId) != 0) {
                MonitoredAccountBookHome monitoredAccountBook = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
                VariantHolder rs = new VariantHolder();
                rs.value = new RecordSet();

                if (!monitoredAccountBook.get(new Object[] { ownerId, unitId }, rs, message))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_MODIFY", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            // A no-op UPDATE that matches only a voucher at PG, not suspended and not cancelled;
            // the row count must be exactly 1, so a missing voucher or one in any other state is
            // refused with MSG_DOC_CAN_NOT_BE_MODIFIED before anything is saved.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(" UPDATE SBV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            SysInformationHome information = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = information.now();

            if (headerDS.getNewRecord(0).getField("DOC_DATE").isNull())
                headerDS.getNewRecord(0).getField("DOC_DATE").setDate(now);

            if (headerDS.getNewRecord(0).getField("FSCL_DATE").isNull())
                headerDS.getNewRecord(0).getField("FSCL_DATE").setDate(now);

            // Whoever modifies the voucher becomes its operator, and OP_TIME moves to the current
            // server time.
            headerDS.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            headerDS.getNewRecord(0).getField("OPR_NUM").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            headerDS.getNewRecord(0).getField("OPR_NAME").setString((String)WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            headerDS.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            resolver.table = "SBV";
            resolver.option = 1;

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("SBV_NUM", sbvNum);
            resolver.foreignKeyValues = foreignKeyValues;

            // Besides checker and poster columns, the four lifecycle columns are omitted, so a
            // modify cannot change EFFECTIVE, PROGRESS, SUSPENDED or CANCELLED; those are left to
            // the state methods below.
            resolver.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "ACCK_ID", "POST_TIME",
                    "EFFECTIVE", "PROGRESS", "SUSPENDED", "CANCELLED" };
            resolver.save(headerDS);

            // Totals are refreshed as in add; when a line set is empty its aggregate is skipped
            // and the header keeps whatever totals the client sent.
            if(caLineDS.recordCount() > 0) {
                resolver.table = "SBV_AC";
                resolver.save(caLineDS);
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "SB_QTY", "TTL_SB_QTY"),
                        new ResolveHelper.Aggregate(0, "SB_VAL", "TTL_SB_VAL"),
                        new ResolveHelper.Aggregate(1, "LINE_NUM", "TTL_CA_QTY")
                };
                Object[] aggrValues = resolver.aggregate(aggregates, "SBV");
                if(headerDS.recordCount() == 1) {
                    headerDS.getNewRecord(0).getField("TTL_SB_QTY").setNumber((BigDecimal)aggrValues[0]);
                    headerDS.getNewRecord(0).getField("TTL_SB_VAL").setNumber((BigDecimal)aggrValues[1]);
                    headerDS.getNewRecord(0).getField("TTL_CA_QTY").setNumber((BigDecimal)aggrValues[2]);
                }
            }

            if(prodLineDS.recordCount() > 0) {
                resolver.table = "SBV_PROD";
                resolver.save(prodLineDS);
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "SB_QTY", "TTL_SB_QTY"),
                        new ResolveHelper.Aggregate(0, "SB_VAL", "TTL_SB_VAL"),
                        new ResolveHelper.Aggregate(1, "LINE_NUM", "TTL_PROD_QTY")
                };
                Object[] aggrValues = resolver.aggregate(aggregates, "SBV");
                if(headerDS.recordCount() == 1) {
                    headerDS.getNewRecord(0).getField("TTL_SB_QTY").setNumber((BigDecimal)aggrValues[0]);
                    headerDS.getNewRecord(0).getField("TTL_SB_VAL").setNumber((BigDecimal)aggrValues[1]);
                    headerDS.getNewRecord(0).getField("TTL_PROD_QTY").setNumber((BigDecimal)aggrValues[2]);
                }
            }

            // Unlike add, the copy is returned only when the caller passed a holder whose value is
            // already non-null.
            if ((newData != null) && (newData.value != null)) {
                DeltaRecordSet[] deltaRecordSets = { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };
                RecordSetHelper.saveToDeltaRecordSet(headerDS, deltaRecordSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(caLineDS, deltaRecordSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(prodLineDS, deltaRecordSets[2]);
                newData.value = deltaRecordSets;
            }

            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes a voucher and its lines. It is allowed at PG or CN while not suspended or cancelled,
     * and the guard UPDATE must hit exactly one row. The audit entry records the session's
     * OWNER_CODE, not the code of the voucher's unit.
     */
    public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            if (unitId.compareTo(ownerId) != 0) {
                MonitoredAccountBookHome monitoredAccountBook = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
                VariantHolder rs = new VariantHolder();
                rs.value = new RecordSet();

                if (!monitoredAccountBook.get(new Object[] { ownerId, unitId }, rs, message))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_DELETE", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(" UPDATE SBV SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            // childTables names SBV_AC and SBV_PROD for removeByKey, as changeKey in modify does.
            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            resolver.table = "SBV";
            resolver.childTables = new String[] { "SBV_AC", "SBV_PROD" };

            resolver.removeByKey(key);

            Object[] params = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_DELETE", params);

            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a voucher from PG to CN. Two system parameters, each resolved for the SBV document
     * type, decide whether zero-quantity lines are deleted first and whether a voucher with no
     * lines is refused. A SUBSIDY_VOUCHER_CONFIRMED notification is broadcast after the state
     * change, and a non-null result receives the refreshed document.
     */
    public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_CONFIRM", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            {
                boolean deleteZeroDetailLines = true;

                boolean checkEmptyDetailLines = true;

                SysParameterHome sysParameter = WaiterFactory.getWaiter(SysParameterHome.class);

                // The parameter value is parsed as a PatternedCodeTable, looked up with the single
                // key SBV and converted with BoolStr; the true initialisers above are always
                // overwritten.
                deleteZeroDetailLines = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(new String[] { "SBV" }, null));

                checkEmptyDetailLines = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] { "SBV" }, null));

                if (deleteZeroDetailLines) {
                    // Lines with SB_QTY = 0 are deleted before the emptiness count, so with both
                    // options on, a voucher whose lines are all zero counts as empty. Example: two
                    // account lines of quantity 0 and no product lines leave both counts at 0, and
                    // confirm fails.
                    ns.prepare(" DELETE FROM SBV_AC WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM AND SB_QTY = 0");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("SBV_NUM", sbvNum);
                    ns.executeUpdate();
                    ns.prepare(" DELETE FROM SBV_PROD WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM AND SB_QTY = 0");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("SBV_NUM", sbvNum);
                    ns.executeUpdate();
                }

                if (checkEmptyDetailLines) {

                    ns.prepare(" SELECT COUNT(*) AS AC_CNT FROM SBV_AC WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("SBV_NUM", sbvNum);
                    ResultSet ac = ns.executeQuery();
                    int acCnt = 0;
                    if (ac.next()) {
                        acCnt = ac.getInt("AC_CNT");
                    }

                    ns.prepare(" SELECT COUNT(*) AS PROD_CNT FROM SBV_PROD WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("SBV_NUM", sbvNum);
                    ResultSet prod = ns.executeQuery();
                    int prodCnt = 0;
                    if (prod.next()) {
                        prodCnt = prod.getInt("PROD_CNT");
                    }

                    // Confirm is refused only when both tables are empty; one remaining line in
                    // either table is enough.
                    if (acCnt == 0 && prodCnt == 0) {
                        message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                DataModel.getDefault().getCaption("SBV"), sbvNum);
                        throw new Exception(message.value);
                    }

                    prod.close();
                }
            }

            // The guard needs PG, not suspended and not cancelled; any other state changes zero
            // rows and raises MSG_DOC_CAN_NOT_BE_CONFIRMED, and the rollback also restores any
            // zero lines deleted above.
            ns.prepare(" UPDATE SBV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            SysMessageHome message0 = WaiterFactory.getWaiter(SysMessageHome.class);
            // The broadcast carries the unit, the voucher number as message argument and a
            // UNIT_ID=...;SBV_NUM=... string identifying the document.
            message0.broadcast("SUBSIDY_VOUCHER_CONFIRMED", unitId, Global.UNKNOWN_ID,
                    new Object[] { sbvNum }, "UNIT_ID=" + unitId + ";SBV_NUM=" + sbvNum);

            // The reload goes through WaiterFactory rather than this instance; a null result skips
            // it and reports true.
            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 补贴凭单反确认
     *
     * @param key Keys
     * @param result Result
     * @param message Message
     *
     * @return Boolean status
     *
     * @exception RemoteException Any exception
     */
    public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_REDO", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Reverses confirm, taking CN back to PG under the same not-suspended, not-cancelled
            // guard; no broadcast or audit entry is written.
            ns.prepare(" UPDATE SBV SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves CN to CK and sets EFFECTIVE to T, stamping CHKR_ID from the session user and CHK_TIME
     * from server time in the same UPDATE; broadcast and audit follow the state change.
     */
    public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_CHECK", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            SysInformationHome information = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = information.now();

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(" UPDATE SBV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                    " CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CK");
            ns.setString("NEW_EFFECTIVE", "T");
            ns.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            SysMessageHome message0 = WaiterFactory.getWaiter(SysMessageHome.class);
            message0.broadcast("SUBSIDY_VOUCHER_CHECKED", unitId, Global.UNKNOWN_ID,
                    new Object[] { sbvNum }, "UNIT_ID=" + unitId + ";SBV_NUM=" + sbvNum);

            SysUnitHome unit = WaiterFactory.getWaiter(SysUnitHome.class);
            // The audit code is looked up from the voucher's unit through SysUnitHome rather than
            // read from the session, so it names that unit even while generateFromPartner has
            // switched OWNER_ID, which leaves OWNER_CODE untouched.
            String ownerCode = unit.getCode(unitId);

            Object[] params = { ownerCode, sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_CHECK", params);

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 补贴凭单反核对
     *
     * @param key Keys
     * @param result Result
     * @param message Message
     *
     * @return Boolean status
     *
     * @exception RemoteException Any exception
     */
    public boolean uncheck(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_UNCHECK", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Reverses check: CK goes back to CN, EFFECTIVE back to F, and checker id and time are
            // cleared to NULL. The audit entry uses the session's OWNER_CODE.
            ns.prepare(" UPDATE SBV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                    " CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");
            ns.setString("NEW_EFFECTIVE", "F");

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            Object[] params = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_UNCHECK", params);

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 补贴凭单挂起
     *
     * @param key Keys
     * @param result Result
     * @param message Message
     *
     * @return Boolean status
     *
     * @exception RemoteException Any exception
     */
    public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_SUSPEND", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Any PROGRESS except PS may be suspended, provided the voucher is not already
            // suspended or cancelled; a posted voucher has to be unposted first.
            ns.prepare(" UPDATE SBV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS <> :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "PS");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "T");

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            Object[] params = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_SUSPEND", params);

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 补贴凭单反挂起
     *
     * @param key Keys
     * @param result Result
     * @param message Message
     *
     * @return Boolean status
     *
     * @exception RemoteException Any exception
     */
    public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_RESUME", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Resume tests only SUSPENDED = T and CANCELLED = F, not PROGRESS, so the voucher
            // returns to whatever progress it had while suspended.
            ns.prepare(" UPDATE SBV SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("SUSPENDED", "T");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "F");

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            Object[] params = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_RESUME", params);

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_ABOLISH", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Cancelling is allowed at PG, CN or CK but not PS, and never for a suspended voucher;
            // once CANCELLED is T, every guard in this class, all of which require CANCELLED = F,
            // refuses the voucher.
            ns.prepare(" UPDATE SBV SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("PROG_3", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_CANCELLED", "T");

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            Object[] params = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_ABOLISH", params);

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves CK to PS, sets EFFECTIVE to T and stamps ACCK_ID and POST_TIME. The voucher is then
     * reloaded and its amounts are booked to current accounts, and a voucher that is not itself a
     * counterpart copy also triggers generateFromPartner. A failure in booking or generation rolls
     * back the state change too.
     */
    public boolean post(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_POST", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            SysInformationHome information = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = information.now();

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(" UPDATE SBV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                    " ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "CK");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PS");
            ns.setString("NEW_EFFECTIVE", "T");
            ns.setBigDecimal("ACCK_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("POST_TIME", new Timestamp(now.getTime()));

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            // The document is re-read after the UPDATE into plain RecordSets so booking uses the
            // stored values, including the totals written by add or modify.
            SubsidyVoucherHome subsidyVoucher = WaiterFactory.getWaiter(SubsidyVoucherHome.class);

            VariantHolder rs = new VariantHolder();
            rs.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };

            if (!subsidyVoucher.get(key, rs, message))
                throw new Exception(message.value);

            RecordSet headerRS = ((RecordSet[])rs.value)[0];
            RecordSet caLineRS = ((RecordSet[])rs.value)[1];

            CurrentAccountBookerHome currentAccountBooker = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);

            // Form P books one entry for the header account with TTL_SB_VAL; every other form
            // books one entry per account line with its SB_VAL, all dated with the header
            // FSCL_DATE. Example: form A with lines of 100 and 50 gives two updateBalance calls of
            // 100 and 50; form P with a total of 150 gives one call of 150.
            if (!headerRS.getRecord(0).getField("SBV_FORM").getString().equals("P")) {
                Date fsclDate = headerRS.getRecord(0).getField("FSCL_DATE").getDate();
                for (int i = 0; i < caLineRS.recordCount(); ++i) {
                    String prodClsCode = "";
                    BigDecimal caId = caLineRS.getRecord(i).getField("CA_ID").getNumber();
                    BigDecimal baseAmount = BigDecimal.ZERO;
                    BigDecimal balanceAmount = caLineRS.getRecord(i).getField("SB_VAL").getNumber();
                    String remarks = caLineRS.getRecord(i).getField("REMARKS").getString();
                    // Each call passes an empty product code and a zero base amount, so the booked
                    // amount travels in balanceAmount; a false return aborts the whole post.
                    if (!currentAccountBooker.updateBalance(unitId, caId, fsclDate, "SBV", unitId, sbvNum, "SO",
                            prodClsCode, baseAmount, balanceAmount, remarks, message))
                        throw new Exception(message.value);
                }
            } else {
                String prodClsCode = "";
                BigDecimal caId = headerRS.getRecord(0).getField("CA_ID").getNumber();
                String remarks = headerRS.getRecord(0).getField("REMARKS").getString();
                Date fsclDate = headerRS.getRecord(0).getField("FSCL_DATE").getDate();
                BigDecimal baseAmount = BigDecimal.ZERO;
                BigDecimal balanceAmount = headerRS.getRecord(0).getField("TTL_SB_VAL").getNumber();
                if (!currentAccountBooker.updateBalance(unitId, caId, fsclDate, "SBV", unitId, sbvNum, "SO",
                        prodClsCode, baseAmount, balanceAmount, remarks, message))
                    throw new Exception(message.value);
            }

            // An empty CPD_DOC_NUM marks a voucher not generated from another one; counterpart
            // vouchers created by generateFromPartner carry the source number there, so posting
            // them does not start another round of generation.
            if (headerRS.getRecord(0).getField("CPD_DOC_NUM").getString().length() == 0) {
                generateFromPartner(unitId, sbvNum, false);
            }

            SysMessageHome message0 = WaiterFactory.getWaiter(SysMessageHome.class);
            message0.broadcast("SUBSIDY_VOUCHER_POSTED", unitId, Global.UNKNOWN_ID,
                    new Object[] { sbvNum }, "UNIT_ID=" + unitId + ";SBV_NUM=" + sbvNum);

            SysUnitHome unit = WaiterFactory.getWaiter(SysUnitHome.class);
            String ownerCode = unit.getCode(unitId);

            Object[] params = { ownerCode, sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_POST", params);

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 补贴凭单反过账
     *
     * @param key Keys
     * @param result Result
     * @param message Message
     *
     * @return Boolean status
     *
     * @exception RemoteException Any exception
     */
    public boolean unpost(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String sbvNum = (String)((Object[])key)[1];

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_UNPOST", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Reverses post: PS goes back to CK, EFFECTIVE to F, and poster id and time are
            // cleared. This guard tests CANCELLED but not SUSPENDED.
            ns.prepare(" UPDATE SBV SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE," +
                    " ACCK_ID = NULL, POST_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM" +
                    " AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("SBV_NUM", sbvNum);
            ns.setString("PROGRESS", "PS");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CK");
            ns.setString("NEW_EFFECTIVE", "F");

            if (ns.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNPOST"),
                        DataModel.getDefault().getCaption("SBV"), sbvNum));

            SubsidyVoucherHome subsidyVoucher = WaiterFactory.getWaiter(SubsidyVoucherHome.class);

            VariantHolder rs = new VariantHolder();
            rs.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };

            if (!subsidyVoucher.get(key, rs, message))
                throw new Exception(message.value);

            RecordSet headerRS = ((RecordSet[])rs.value)[0];
            RecordSet caLineRS = ((RecordSet[])rs.value)[1];

            // UNPOSTING is registered for the reversal only when no outer caller set it, and the
            // finally block deregisters it under the same condition, so a nested unpost leaves an
            // outer flag in place.
            Object unpostingFlag = WaiterFactory.getEnv("UNPOSTING");
            try {
                if (unpostingFlag == null)
                    WaiterFactory.registerEnv("UNPOSTING", Boolean.TRUE);

                CurrentAccountBookerHome currentAccountBooker = WaiterFactory.getWaiter(CurrentAccountBookerHome.class);

                if (!headerRS.getRecord(0).getField("SBV_FORM").getString().equals("P")) {
                    Date fsclDate = headerRS.getRecord(0).getField("FSCL_DATE").getDate();
                    for (int i = 0; i < caLineRS.recordCount(); ++i) {
                        String prodClsCode = "";
                        BigDecimal caId = caLineRS.getRecord(i).getField("CA_ID").getNumber();
                        BigDecimal baseAmount = BigDecimal.ZERO;
                        // Each booking is the negation of what post sent, so a line posted as 100
                        // is reversed with -100 on the same account and fiscal date.
                        BigDecimal balanceAmount = caLineRS.getRecord(i).getField("SB_VAL").getNumber().negate();
                        String remarks = caLineRS.getRecord(i).getField("REMARKS").getString();
                        if (!currentAccountBooker.updateBalance(unitId, caId, fsclDate, "SBV", unitId, sbvNum, "SO",
                                prodClsCode, baseAmount, balanceAmount, remarks, message))
                            throw new Exception(message.value);
                    }
                } else {
                    String prodClsCode = "";
                    BigDecimal caId = headerRS.getRecord(0).getField("CA_ID").getNumber();
                    String remarks = headerRS.getRecord(0).getField("REMARKS").getString();
                    Date fsclDate = headerRS.getRecord(0).getField("FSCL_DATE").getDate();
                    BigDecimal baseAmount = BigDecimal.ZERO;
                    BigDecimal balanceAmount = headerRS.getRecord(0).getField("TTL_SB_VAL").getNumber().negate();
                    if (!currentAccountBooker.updateBalance(unitId, caId, fsclDate, "SBV", unitId, sbvNum, "SO",
                            prodClsCode, baseAmount, balanceAmount, remarks, message)) {
                        throw new Exception(message.value);
                    }
                }

                if (headerRS.getRecord(0).getField("CPD_DOC_NUM").getString().length() == 0) {
                    // Generation runs again with isUnpost true, which adds new counterpart
                    // vouchers with the opposite sign rather than deleting the ones created by
                    // post.
                    generateFromPartner(unitId, sbvNum, true);
                }
            } finally {
                if (unpostingFlag == null)
                    WaiterFactory.deregisterEnv("UNPOSTING");
            }

            Object[] params = { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sbvNum };

            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SUBSIDY_VOUCHER_UNPOST", params);

            return result == null ? true : WaiterFactory.getWaiter(SubsidyVoucherHome.class).get(key, result, message);

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Creates counterpart vouchers in partner units from the source voucher srcUnitId and
     * srcItemNum. It grants a passkey for its duration and sets the session OWNER_ID to each
     * partner unit in turn, so add, confirm and optionally check and post act in that unit; both
     * are restored in finally even on failure. Any failure throws, and the calling post or unpost
     * then rolls everything back.
     */
    private void generateFromPartner(BigDecimal srcUnitId, String srcItemNum, boolean isUnpost) throws Exception {
        BigDecimal currentUnitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
        // A passkey already held by an outer caller is left in place; one granted here is revoked
        // in finally.
        boolean hadPasskey = userPa.hasPasskey();

        try {
            userPa.grantPasskey();

            SysParameterHome sysParam = WaiterFactory.getWaiter(SysParameterHome.class);
            AccountBookHome accountBook = WaiterFactory.getWaiter(AccountBookHome.class);
            CurrentAccountHome currentAccount = WaiterFactory.getWaiter(CurrentAccountHome.class);
            SubsidyVoucherHome subsidyVoucher = WaiterFactory.getWaiter(SubsidyVoucherHome.class);

            VariantHolder message = new VariantHolder();

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            DeltaRecordSet headerDS = new DeltaRecordSet();
            DeltaRecordSet caDS = new DeltaRecordSet();
            DeltaRecordSet prodDS = new DeltaRecordSet();

            {

                // The empty structure supplies record sets with the right columns to append the
                // counterpart rows into.
                VariantHolder structure = new VariantHolder();
                structure.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };

                if (!subsidyVoucher.getStructure(structure, message))
                    throw new RemoteException((String)message.value);

                RecordSet headerDS0 = ((RecordSet[])structure.value)[0];
                RecordSet caDS0 = ((RecordSet[])structure.value)[1];
                RecordSet prodDS0 = ((RecordSet[])structure.value)[2];

                // These header attributes are copied unchanged into every counterpart voucher.
                ns.prepare(" SELECT SBV_TYPE, IS_MEMO, SBV_FORM, SB_TYPE FROM SBV WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM");
                ns.setBigDecimal("UNIT_ID", srcUnitId);
                ns.setString("SBV_NUM", srcItemNum);
                ResultSet typeRs = ns.executeQuery();

                typeRs.next();

                String docType = typeRs.getString("SBV_TYPE");
                String isMemo = typeRs.getString("IS_MEMO");
                String docForm = typeRs.getString("SBV_FORM");
                String sbType = typeRs.getString("SB_TYPE");

                typeRs.close();

                RecordSet docLines = new RecordSet();
                RecordSet docProdLines = new RecordSet();

                // Form A keeps the product on the header and amounts on account lines, so each
                // account line joined with its header and CA row becomes one source record
                // carrying its account's units plus the header's product fields. Other forms take
                // the account from the header's CA_ID, loaded into docLines, and the amounts from
                // SBV_PROD, loaded into docProdLines.
                if (docForm.equals("A")) {
                    ns.prepare(" SELECT C.CA_UNIT_ID, C.END_UNIT_ID, B.SB_QTY, B.SB_VAL, B.REMARKS," +
                            " A.PROD_CLS_ID, A.ORG_UNIT_PRICE, A.ORG_DISC_RATE, A.CUR_UNIT_PRICE, A.CUR_DISC_RATE " +
                            " FROM (SBV A INNER JOIN SBV_AC B ON (A.UNIT_ID = B.UNIT_ID AND A.SBV_NUM = B.SBV_NUM))" +
                            " INNER JOIN CA C ON (B.UNIT_ID = C.UNIT_ID AND B.CA_ID = C.CA_ID) " +
                            " WHERE A.UNIT_ID = :UNIT_ID AND A.SBV_NUM = :SBV_NUM");
                    ns.setBigDecimal("UNIT_ID", srcUnitId);
                    ns.setString("SBV_NUM", srcItemNum);

                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), docLines);
                } else {

                    {
                        ns.prepare(" SELECT B.CA_UNIT_ID, B.END_UNIT_ID" +
                                " FROM SBV A INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID) " +
                                " WHERE A.UNIT_ID = :UNIT_ID AND A.SBV_NUM = :SBV_NUM");
                        ns.setBigDecimal("UNIT_ID", srcUnitId);
                        ns.setString("SBV_NUM", srcItemNum);
                        RecordSetHelper.loadFromResultSet(ns.executeQuery(), docLines);
                    }

                    {
                        ns.prepare(" SELECT PROD_CLS_ID, ORG_UNIT_PRICE, ORG_DISC_RATE," +
                                " CUR_UNIT_PRICE, CUR_DISC_RATE, SB_QTY, SB_VAL, REMARKS" +
                                " FROM SBV_PROD" +
                                " WHERE UNIT_ID = :UNIT_ID AND SBV_NUM = :SBV_NUM");
                        ns.setBigDecimal("UNIT_ID", srcUnitId);
                        ns.setString("SBV_NUM", srcItemNum);
                        RecordSetHelper.loadFromResultSet(ns.executeQuery(), docProdLines);
                    }
                }

                for (int i = 0; i < docLines.recordCount(); ++i) {
                    BigDecimal ownerAcctUnitId = docLines.getRecord(i).getField("CA_UNIT_ID").getNumber();
                    BigDecimal endUnitId = null;
                    // With an END_UNIT_ID present, if the account unit's book exists and has a
                    // status other than C, the source unit must monitor the account unit,
                    // otherwise generation fails with
                    // MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED. A missing
                    // book, or a null or C status, skips this check.
                    if (!docLines.getRecord(i).getField("END_UNIT_ID").isNull()) {

                        endUnitId = docLines.getRecord(i).getField("END_UNIT_ID").getNumber();

                        VariantHolder rs = new VariantHolder();
                        rs.value = new RecordSet[] { new RecordSet(), null, null };

                        MonitoredAccountBookHome monitoredAccountBook = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
                        VariantHolder rs0 = new VariantHolder();
                        rs0.value = new RecordSet();

                        if (accountBook.get(ownerAcctUnitId, rs, message)) {
                            if (!((RecordSet[])rs.value)[0].getRecord(0).getField("AB_STATUS").isNull()
                                    && !((RecordSet[])rs.value)[0].getRecord(0).getField("AB_STATUS").getString().equals("C")) {

                                if (!monitoredAccountBook.get(new Object[] { srcUnitId, ownerAcctUnitId }, rs0, message))
                                    throw new Exception(messages.getString("MSG_CA_UNIT_SHOULD_BE_UNDER_MONITORING_WHILE_END_UNIT_SPECIFIED"));
                            }
                        }
                    }
                    boolean inversed;
                    // Entries 1 and 2 only apply when an end unit is specified
                    BigDecimal[] partnerAcctUnitIds = new BigDecimal[] { ownerAcctUnitId, ownerAcctUnitId, endUnitId };
                    // Three pairs of (unit the copy is created in, partner its current account
                    // points to): (account unit, source unit), (account unit, end unit) and (end
                    // unit, account unit).
                    BigDecimal[] targetOwnerIds = new BigDecimal[] { srcUnitId, endUnitId, ownerAcctUnitId };
                    // Posting negates amounts for entries 0 and 2, unposting for entry 1. Example:
                    // posting a line of 100 creates copies of -100, 100 and -100; unposting the
                    // same line creates 100, -100 and 100.
                    boolean[] invArray = new boolean[] { !isUnpost, isUnpost, !isUnpost };
                    for (int j = 0; j < partnerAcctUnitIds.length; ++j) {
                        BigDecimal partnerAcctUnitId = partnerAcctUnitIds[j];
                        BigDecimal targetOwnerId = targetOwnerIds[j];
                        inversed = invArray[j];

                        // Entries with a null unit are skipped, so without an end unit just the
                        // first entry runs.
                        if (partnerAcctUnitId == null || targetOwnerId == null)
                            continue;

                        VariantHolder rs = new VariantHolder();
                        rs.value = new RecordSet[] { new RecordSet(), null, null };

                        // A partner unit without an account book aborts the whole generation,
                        // while a book with null FSCL_UNIT_ID or AB_STATUS is skipped silently.
                        if (!accountBook.get(partnerAcctUnitId, rs, message))
                            throw new Exception((String)message.value);

                        if (((RecordSet[])rs.value)[0].getRecord(0).getField("FSCL_UNIT_ID").isNull()
                                || ((RecordSet[])rs.value)[0].getRecord(0).getField("AB_STATUS").isNull())
                            continue;

                        // OWNER_ID is switched before add so that add, which defaults a null key's
                        // unit to OWNER_ID, creates the copy in the partner unit; it is not
                        // switched back between entries, and the finally block restores the
                        // caller's value.
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", partnerAcctUnitId);

                        {

                            {
                                boolean autoGenerateFromPartner = true;

                                // The parameter is read on every entry; when false, the entry is
                                // skipped after OWNER_ID has already been switched.
                                autoGenerateFromPartner = BoolStr.getBoolean(sysParam.getValue("SUBSIDY_VOUCHER_AUTO_GENERATE_FROM_PARTNER"));

                                if (!autoGenerateFromPartner)
                                    continue;
                            }

                            {

                                VariantHolder rs0 = new VariantHolder();
                                rs0.value = new RecordSet();

                                // The current account between the partner unit and the target
                                // owner supplies CA_ID; when none exists the entry is skipped
                                // rather than failing.
                                if (!currentAccount.getByUnit(partnerAcctUnitId, targetOwnerId, null, rs0, message))
                                    continue;

                                BigDecimal caId = ((RecordSet)rs0.value).getRecord(0).getField("CA_ID").getNumber();

                                Record header = headerDS0.append();

                                header.getField("SBV_TYPE").setString(docType);
                                header.getField("IS_MEMO").setString(isMemo);
                                header.getField("SBV_FORM").setString(docForm);
                                header.getField("SB_TYPE").setString(sbType);
                                // CPD_DOC_* points the copy back at the source voucher, and the
                                // non-empty CPD_DOC_NUM keeps post and unpost of the copy from
                                // generating further copies.
                                header.getField("CPD_DOC_TYPE").setString("SBV");
                                header.getField("CPD_DOC_UNIT_ID").setNumber(srcUnitId);
                                header.getField("CPD_DOC_NUM").setString(srcItemNum);

                                // Non-A forms put the account on the header and copy every product
                                // line, renumbered from 1; form A copies the header product fields
                                // from the current source line and creates a single account line
                                // numbered 1.
                                if (!docForm.equals("A")) {
                                    header.getField("CA_ID").setNumber(caId);

                                    for (int k = 0; k < docProdLines.recordCount(); ++k) {
                                        Record line = prodDS0.append();

                                        line.getField("PROD_CLS_ID").setNumber(docProdLines.getRecord(k).getField("PROD_CLS_ID").getNumber());
                                        line.getField("LINE_NUM").setNumber(new BigDecimal(k + 1));
                                        line.getField("ORG_UNIT_PRICE").setNumber(docProdLines.getRecord(k).getField("ORG_UNIT_PRICE").getNumber());
                                        line.getField("ORG_DISC_RATE").setNumber(docProdLines.getRecord(k).getField("ORG_DISC_RATE").getNumber());
                                        line.getField("CUR_UNIT_PRICE").setNumber(docProdLines.getRecord(k).getField("CUR_UNIT_PRICE").getNumber());
                                        line.getField("CUR_DISC_RATE").setNumber(docProdLines.getRecord(k).getField("CUR_DISC_RATE").getNumber());
                                        line.getField("SB_QTY").setNumber(docProdLines.getRecord(k).getField("SB_QTY").getNumber());
                                        line.getField("SB_VAL").setNumber(inversed ? docProdLines.getRecord(k).getField("SB_VAL").getNumber().negate() : docProdLines.getRecord(k).getField("SB_VAL").getNumber());
                                        line.getField("REMARKS").setString(docProdLines.getRecord(k).getField("REMARKS").getString());
                                    }
                                } else {

                                    header.getField("PROD_CLS_ID").setNumber(docLines.getRecord(i).getField("PROD_CLS_ID").getNumber());
                                    header.getField("ORG_UNIT_PRICE").setNumber(docLines.getRecord(i).getField("ORG_UNIT_PRICE").getNumber());
                                    header.getField("ORG_DISC_RATE").setNumber(docLines.getRecord(i).getField("ORG_DISC_RATE").getNumber());
                                    header.getField("CUR_UNIT_PRICE").setNumber(docLines.getRecord(i).getField("CUR_UNIT_PRICE").getNumber());
                                    header.getField("CUR_DISC_RATE").setNumber(docLines.getRecord(i).getField("CUR_DISC_RATE").getNumber());

                                    Record caLine = caDS0.append();
                                    caLine.getField("CA_ID").setNumber(caId);
                                    caLine.getField("LINE_NUM").setNumber(BigDecimal.ONE);
                                    caLine.getField("SB_QTY").setNumber(docLines.getRecord(i).getField("SB_QTY").getNumber());
                                    caLine.getField("SB_VAL").setNumber(inversed ? docLines.getRecord(i).getField("SB_VAL").getNumber().negate() : docLines.getRecord(i).getField("SB_VAL").getNumber());
                                    caLine.getField("REMARKS").setString(docLines.getRecord(i).getField("REMARKS").getString());
                                }

                                // Each working set is posted and then converted into its
                                // DeltaRecordSet, the form add expects for its three slots.
                                headerDS0.post();
                                RecordSetHelper.saveToDeltaRecordSet(headerDS0, headerDS);

                                caDS0.post();
                                RecordSetHelper.saveToDeltaRecordSet(caDS0, caDS);

                                prodDS0.post();
                                RecordSetHelper.saveToDeltaRecordSet(prodDS0, prodDS);

                                VariantHolder rsHome = new VariantHolder();

                                // The copy is added with a null key, so its unit comes from the
                                // switched OWNER_ID and its number from the reference-number
                                // service, then confirmed; when
                                // SUBSIDY_VOUCHER_AUTO_POST_BY_PARTNER is true it is also checked
                                // and posted. These calls go through the waiter, so each failure
                                // has already marked rollback; the first false stops the chain and
                                // becomes an exception.
                                if (!subsidyVoucher.add(null, new DeltaRecordSet[] { headerDS, caDS, prodDS }, rsHome, null, message)
                                        || !subsidyVoucher.confirm(rsHome.value, null, message)
                                        || (BoolStr.getBoolean(sysParam.getValue("SUBSIDY_VOUCHER_AUTO_POST_BY_PARTNER")) && (!subsidyVoucher.check(rsHome.value, null, message) || !subsidyVoucher.post(rsHome.value, null, message))))
                                    throw new Exception((String)message.value);

                                // Working sets are emptied so the next entry starts with no rows;
                                // entries skipped by continue never appended, so the sets stay
                                // empty for them too.
                                headerDS0.clear();
                                prodDS0.clear();
                                caDS0.clear();

                            }
                        }
                    }
                }
            }

        } finally {

            if (!hadPasskey)
                userPa.revokePasskey();
            // Restoring OWNER_ID here, rather than after each entry, also undoes the switch left
            // behind by skipped entries.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", currentUnitId);
        }
    }

    /**
     * Counts vouchers of one unit waiting for an action and returns the filter that produced the
     * count. The unit id is taken from the second element of key, unlike the other methods.
     * Suspended or cancelled vouchers never count, and any failure returns false without setting
     * message.
     */
    public boolean enquireTodo(Object key, String todoType, BigDecimal[] ids, VariantHolder<Integer> count,
                               VariantHolder<String> filter, VariantHolder<String> message) {

        try {
            BigDecimal unitId = (BigDecimal)((Object[])key)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ConditionTree condTree = new ConditionTree();
            condTree.setRoot(new ConditionJointNode("AND"));

            // Matching is by suffix, so any prefix works: TO_CONFIRM counts PG, TO_CHECK counts
            // CN, TO_POST counts CK. Example: a type ending TO_CHECK yields PROGRESS = CN AND
            // CANCELLED = F AND SUSPENDED = F.
            if(todoType.endsWith("TO_CONFIRM")) {//待确认数
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                progress.setString("PG");
                condTree.addChildLast(condTree.getRoot(), progress);
            } else if(todoType.endsWith("TO_CHECK")) {//待核对数
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                progress.setString("CN");
                condTree.addChildLast(condTree.getRoot(), progress);
            } else if(todoType.endsWith("TO_POST")) {//待过账数
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                progress.setString("CK");
                condTree.addChildLast(condTree.getRoot(), progress);
            } else {
                // Any other type puts the ISN operator on PROGRESS with no value.
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "ISN");
                condTree.addChildLast(condTree.getRoot(), progress);
            }

            ConditionLeafNode cancelled = new ConditionLeafNode("CANCELLED",
                    RecordFieldFormat.STRING, "=");
            cancelled.setString("F");
            condTree.addChildLast(condTree.getRoot(), cancelled);

            ConditionLeafNode suspended = new ConditionLeafNode("SUSPENDED",
                    RecordFieldFormat.STRING, "=");
            suspended.setString("F");
            condTree.addChildLast(condTree.getRoot(), suspended);

            HashMap conditionMap = new HashMap();
            conditionMap.put("filter", condTree);

            // The condition tree is handed to composeSql under the key filter and combined with
            // the fixed UNIT_ID condition.
            ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT FROM SBV", "UNIT_ID = :UNIT_ID",
                    "", "", "", conditionMap, null);
            ns.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = ns.executeQuery();
            if(rs.next())
                count.value = rs.getInt("CNT");
            else
                count.value = 0;
            ns.close();
            // The marshalled tree is returned so the caller receives the exact conditions behind
            // the count.
            filter.value = new String(condTree.marshal());

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 被监控帐套视图数据对象列表
     *
     * @param unitId Current unit ID
     * @param criteria Criteria
     * @param result Result
     * @param message Message
     *
     * @return Boolean status
     *
     * @exception RemoteException Any exception
     */
    public boolean listMonitored(BigDecimal unitId, Object criteria, VariantHolder<Object> result,
                                 VariantHolder<String> message) throws RemoteException {
        try {
            // result.value must already hold a RecordSet; rows are loaded into it in place.
            RecordSet rs = (RecordSet)result.value;

            // Maps each client-visible column name to its qualified column in headerSql, so a
            // criterion on OPR_NAME, for example, becomes a condition on G.FULL_NAME.
            HashMap fieldMap = new HashMap();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("SBV_NUM", "A.SBV_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
            fieldMap.put("SBV_TYPE", "A.SBV_TYPE");
            fieldMap.put("IS_MEMO", "A.IS_MEMO");
            fieldMap.put("SBV_FORM", "A.SBV_FORM");
            fieldMap.put("SB_TYPE", "A.SB_TYPE");
            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "C.PROD_NAME");
            fieldMap.put("ORG_UNIT_PRICE", "A.ORG_UNIT_PRICE");
            fieldMap.put("ORG_DISC_RATE", "A.ORG_DISC_RATE");
            fieldMap.put("CUR_UNIT_PRICE", "A.CUR_UNIT_PRICE");
            fieldMap.put("CUR_DISC_RATE", "A.CUR_DISC_RATE");
            fieldMap.put("CA_ID", "A.CA_ID");
            fieldMap.put("CA_UNIT_ID", "D.CA_UNIT_ID");
            fieldMap.put("CA_UNIT_NUM", "E.UNIT_CODE");
            fieldMap.put("CA_UNIT_NAME", "E.UNIT_NAME");
            fieldMap.put("TTL_PROD_QTY", "A.TTL_PROD_QTY");
            fieldMap.put("TTL_CA_QTY", "A.TTL_CA_QTY");
            fieldMap.put("TTL_SB_QTY", "A.TTL_SB_QTY");
            fieldMap.put("TTL_SB_VAL", "A.TTL_SB_VAL");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "F.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "G.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "H.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "I.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("ACCK_ID", "A.ACCK_ID");
            fieldMap.put("ACCK_NUM", "J.PRSNL_NUM");
            fieldMap.put("ACCK_NAME", "K.FULL_NAME");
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

            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // Listing another unit needs the same monitoring entry as add; list passes OWNER_ID
            // and so skips this.
            if (unitId.compareTo(ownerId) != 0) {
                MonitoredAccountBookHome monitoredAccountBook = WaiterFactory.getWaiter(MonitoredAccountBookHome.class);
                VariantHolder rs0 = new VariantHolder();
                rs0.value = new RecordSet();

                if (!monitoredAccountBook.get(new Object[] { ownerId, unitId }, rs0, message))
                    throw new Exception(messages.getString("MSG_ILLEGAL_UNIT"));
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            StringBuffer conds = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!userPa.validate(null, "SUBSIDY_VOUCHER_VIEW", Global.UNKNOWN_ID, message))
                throw new Exception(message.value);

            {
                VariantHolder date = new VariantHolder();

                // A starting date from the user's profile limits the list to vouchers whose
                // DOC_DATE is on or after it; the date is formatted as yyyyMMdd inside the
                // $STRTODATE$ placeholder.
                if (!userPa.getStartingDate(null, date, message))
                    throw new Exception(message.value);

                if (date.value != null) {

                    if (conds.length() > 0) conds.append(" AND ");
                    conds.append("(A.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date)date.value) + "'))");

                }
            }

            // composeSql combines headerSql, the unit and date conditions and the client criteria
            // translated through fieldMap before UNIT_ID is bound.
            ProvideHelper.composeSql(ns, headerSql, conds.toString(), "", "", "SBV_NUM", criteria, fieldMap);
            ns.setBigDecimal("UNIT_ID", unitId);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    /**
     * Resource bundle named Res in this package, loaded when the class initialises; it supplies
     * MSG_ILLEGAL_UNIT and the end-unit monitoring message, while the other texts come from
     * DataModel sentences.
     */
    private static final ResourceBundle messages = ResourceBundle
            .getBundle(SubsidyVoucherWaiter.class.getPackage().getName() + ".Res");
}
