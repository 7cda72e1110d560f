/*
 * Manages documents stored as one header row in RTI plus lines in RTI_DTL, each line naming a row
 * of RPO: it lists, reads, adds, modifies and removes them, and moves them between states. Most
 * state moves first run a no-op UPDATE whose row count tests PROGRESS, SUSPENDED and CANCELLED,
 * then validate the user's authority through SysUserPaHome, then write. Per the SQL, PROGRESS runs
 * PG, CN, CK, EX, and redo and uncheck each step back one stage. Execute also appends operation
 * steps to each listed RPO row and may post a goods receipt and a delivery note. Failures return
 * false with the error text set, and every writing method marks the transaction for rollback.
 */
package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.retail.repair.homeintf.RepairTransferInOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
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
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Holds no per-call state of its own, only two query constants and a message bundle; everything
 * else lives in the database and the session context. Callers pass a document key as an Object[]
 * holding the unit id (BigDecimal) at index 0 and the document number (String) at index 1, and
 * every key-taking method casts it that way.
 */
public class RepairTransferInOrderWaiter implements RepairTransferInOrderHome {
    /**
     * Bundle named after this package plus ".Res". The only text read from it is the message
     * raised in execute when the company has no default warehouse set for the stock transfer.
     */
    private static final ResourceBundle messages = ResourceBundle
    .getBundle(RepairTransferInOrderWaiter.class.getPackage().getName() + ".Res");

    /**
     * Gives the caller the column layout of a document without any rows. Index 0 is the header set
     * and index 1 the line set, the same order that get fills and that add and modify expect in
     * their delta arrays.
     */
    public boolean getStructure(VariantHolder<Object> sets, VariantHolder<String> error)
            throws RemoteException {
        try {
            // A holder that already has a value is used as given, so a caller can supply its own
            // two sets. An empty holder gets two new transient sets.
            if (sets.value == null) {
                sets.value = new RecordSet[] {
                        new TransientRecordSet(), // For order header
                        new TransientRecordSet()  // For order detail lines
                };
            }

            RecordSet headerSet = ((RecordSet[]) sets.value)[0];
            RecordSet detailSet = ((RecordSet[]) sets.value)[1];
            
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // The condition 1 = 2 matches no row, so only the query's columns reach headerSet.
            // headerQuery ends with a space, so the WHERE text can be appended directly.
            statement.prepare(headerQuery + " WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              headerSet);
            
            // The line layout comes from the plain detailQuery here. get, by contrast, first
            // passes detailQuery through DocProductClassSQLExtender.
            statement.prepare(detailQuery + " WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              detailSet);

            return true;
        } catch (Exception e) {
            // Any failure, including a holder value that is not a RecordSet[], ends up as text in
            // error with a false result rather than escaping as an exception.
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * Loads one document by its key. With a non-null result it fills the header set and the line
     * set. With result null it only tests whether the header exists, and returns that test.
     */
    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal stk_unit_id = (BigDecimal)((Object[]) key)[0];
        	String rti_num = (String)((Object[]) key)[1];
            
            // The same reuse rule as getStructure applies: a supplied pair of sets is filled in
            // place, and an empty holder receives two new transient sets.
            if (result != null && result.value == null) {
                result.value = new RecordSet[] {
                        new TransientRecordSet(), // For order header
                        new TransientRecordSet()  // For order detail lines
                };
            }

            // When result is null both sets stay null. The header query still runs to test
            // existence, and the line load below is skipped.
            RecordSet headerSet = result != null ? ((RecordSet[]) result.value)[0] : null;
            RecordSet detailSet = result != null ? ((RecordSet[]) result.value)[1] : null;

            boolean exists = false;

            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            statement.prepare(headerQuery + " WHERE A.UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM");
            statement.setBigDecimal("UNIT_ID", stk_unit_id);
            statement.setString("RTI_NUM", rti_num);
            ResultSet rs_a = statement.executeQuery();
            // With a set, the document exists when at least one header row was loaded. Without a
            // set, a single cursor advance answers the same question.
            if (headerSet != null) {
                RecordSetHelper.loadFromResultSet(rs_a, headerSet);
                exists = headerSet.recordCount() > 0;
            } else {
                exists = rs_a.next();
            }

            if (detailSet != null) {
        		// The line query is rewritten by DocProductClassSQLExtender with the formula it
        		// returns for "RTI" and the alias C, which is the alias detailQuery gives to
        		// PROD_CLS. The key filter is appended after the rewrite.
        		String formula = DocProductClassSQLExtender.getFormula("RTI");
        		statement.prepare(DocProductClassSQLExtender.extend(formula, detailQuery, "C")
        				+ " WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM");
                statement.setBigDecimal("UNIT_ID", stk_unit_id);
                statement.setString("RTI_NUM", rti_num);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                  detailSet);
            }
            
            // A missing document is not an exception. The method returns false with
            // MSG_UNKNOWN_OBJECT formatted with the number, and any line set asked for has already
            // been loaded with whatever RTI_DTL rows match the key.
            if (!exists) {
                error.value = MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_UNKNOWN_OBJECT"), rti_num);
            }

            statement.close();

            return exists;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * Lists headers of the session's owner unit into the RecordSet held by result, narrowed by the
     * caller's filter. It needs the RETAIL.REPAIR attribute and the view authority, and it honours
     * the user's starting date.
     */
    public boolean list(Object filter, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            // The return value is not read, so this call can stop the listing only by throwing.
            // The catch then reports the exception through error.
            AttributeJudger.checkEnabled("RETAIL.REPAIR");

            RecordSet recordSet = (RecordSet) result.value;
            // Maps each result column name to the expression in headerQuery that produces it; for
            // example WAREH_NUM maps to C.UNIT_NUM and OPR_NAME to J.FULL_NAME. The map goes to
            // ProvideHelper.composeSql together with the filter, so it must stay in step with the
            // aliases used in headerQuery.
            HashMap fieldMap = new HashMap();
            
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("RTI_NUM", "A.RTI_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "C.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("FROM_UNIT_ID", "A.FROM_UNIT_ID");
            fieldMap.put("FROM_UNIT_NUM", "F.UNIT_NUM");
            fieldMap.put("FROM_UNIT_NAME", "E.UNIT_NAME");
            fieldMap.put("FROM_WAREH_ID", "A.FROM_WAREH_ID");
            fieldMap.put("FROM_WAREH_NUM", "H.UNIT_NUM");
            fieldMap.put("FROM_WAREH_NAME", "G.UNIT_NAME");
            fieldMap.put("RTI_OP", "A.RTI_OP");
            fieldMap.put("IS_REV", "A.IS_REV");
            fieldMap.put("TTL_DOC", "A.TTL_DOC");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "I.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "J.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "L.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("EXTR_ID", "A.EXTR_ID");
            fieldMap.put("EXTR_NUM", "M.PRSNL_NUM");
            fieldMap.put("EXTR_NAME", "N.FULL_NAME");
            fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");

            // Rows are limited to the owner unit of the session whatever the filter says. The
            // :UNIT_ID placeholder is bound only after composeSql has built the statement.
            StringBuffer where = new StringBuffer(
                    "A.UNIT_ID = :UNIT_ID");

            // The unit comes from the session context, not from the filter. A user therefore only
            // ever sees documents of the owner the session currently names.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // View authority is validated against this specific unit. The add and state-change
            // methods instead pass Global.UNKNOWN_ID to the same validate call.
            if (!sysUserPa.validate(null,
                    "REPAIR_TRANSFER_IN_ORDER_VIEW",
                    unitId, error)) {
                throw new Exception(error.value);
            }

            // This holder receives the user's starting date. Documents dated before it are hidden,
            // and a null value means there is no lower bound.
            VariantHolder startDateHolder = new VariantHolder();

            if (!sysUserPa.getStartingDate(null, startDateHolder, error)) {

                throw new Exception(error.value);
            }

            // The date is written as eight digits of year, month and day inside the $STRTODATE$
            // token and ANDed onto the unit condition.
            if (startDateHolder.value != null) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                
                where.append("(A.DOC_DATE >= $STRTODATE$('"
                        + new SimpleDateFormat("yyyyMMdd")
                                .format((Date) startDateHolder.value) + "'))");
            }
                        
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // Builds the final statement from headerQuery, the fixed where text, A.RTI_NUM and the
            // caller's filter, with fieldMap to resolve field names. The two empty strings fill
            // two more of its arguments.
            ProvideHelper.composeSql(statement, headerQuery, where.toString(), "",
                    "", "A.RTI_NUM", filter, fieldMap);
            statement.setBigDecimal("UNIT_ID", unitId);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              recordSet);
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * Inserts a new document from delta, a DeltaRecordSet[] holding the header at index 0 and the
     * lines at index 1. The new key {unit id, number} goes to key. The saved rows, including
     * values changed by the save, come back through valueDelta in the same two-set order.
     */
    public boolean add(Object optional, Object delta, VariantHolder<Object> key,
            VariantHolder<Object> valueDelta, VariantHolder<String> error)
            throws RemoteException {
        try {
        	DeltaRecordSet headerSet = ((DeltaRecordSet[]) delta)[0];
        	DeltaRecordSet detailSet = ((DeltaRecordSet[]) delta)[1];

            // The header delta must hold exactly one record, and that record must be in state 1.
            // Anything else is rejected with a bare IllegalArgumentException before any write
            // happens.
            if (headerSet.recordCount() != 1
                    || headerSet.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            // The document's unit is always the session owner. A unit id sent inside the header
            // record does not become part of the returned key.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_ADD",
                    Global.UNKNOWN_ID, error)) {
                // An authority failure has already placed its message in error. Rethrowing it lets
                // the catch mark the transaction for rollback.
                throw new Exception(error.value);
            }

            String rtiNum = null;

            // When optional is given, it is an Object[] whose index 1 may carry a caller-chosen
            // number. A null array or a null entry instead asks SysRefNumberHome.fetch for a
            // number under RTI_NUM for this unit, with count 1.
            if (optional == null || ((Object[]) optional)[1] == null) {
                // Fetch a new document reference number
                rtiNum = (String) WaiterFactory
                        .getWaiter(SysRefNumberHome.class).fetch("RTI_NUM",
                        unitId, 1);
            } else {
                // For setting given document reference number
                rtiNum = (String) ((Object[]) optional)[1];
            }

            // The key layout {unit id, number} matches what get, modify and the state methods cast
            // their key to.
            key.value = new Object[] { unitId, rtiNum };

            // One server time value serves both as the default DOC_DATE and as OP_TIME, so the two
            // agree on a new document.
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            // A DOC_DATE supplied by the client is kept. Only an empty one defaults to the server
            // time.
            if (headerSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
                headerSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            
            // The operator's id, number and name are always taken from the session context,
            // overwriting anything the client sent for these fields.
            headerSet.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            headerSet.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            headerSet.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            headerSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            // The starting values are EFFECTIVE F, SUSPENDED F, PROGRESS PG and CANCELLED F. This
            // is exactly the state that modify, confirm, remove, abolish and suspend accept, so a
            // new document can go through any of them at once.
            headerSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
            headerSet.getNewRecord(0).getField("SUSPENDED").setString("F");
            headerSet.getNewRecord(0).getField("PROGRESS").setString("PG");
            headerSet.getNewRecord(0).getField("CANCELLED").setString("F");

            // One ResolveHelper bound to the transaction connection saves both the header and the
            // lines; only its table and key map are switched between the two saves.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            HashMap foreignKeyValues = new HashMap();
            
            // The key map carries the unit id and the number into the save of the header rows, and
            // later into the save of the line rows.
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("RTI_NUM", rtiNum);
            
            helper.foreignKeyValues = foreignKeyValues;
            helper.table = "RTI";
            helper.option = 1;
            // CHKR_ID, CHK_TIME, EXTR_ID and EXEC_TIME are written only by check, uncheck and
            // execute, so they are listed here to be omitted from the insert.
            helper.omitFields = new String[] {
            "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME"
            };
            helper.save(headerSet);

            // Lines are optional when adding. checkConfirmable later refuses both confirm and
            // execute while RTI_DTL has no row for the document.
            if (detailSet.recordCount() > 0) {
                helper.table = "RTI_DTL";
                // The same map object, already referenced by helper, is cleared and refilled with
                // the same two values before the line save.
                foreignKeyValues.clear();
                foreignKeyValues.put("UNIT_ID", unitId);
                foreignKeyValues.put("RTI_NUM", rtiNum);
                helper.foreignKeyValues = foreignKeyValues;
                helper.save(detailSet);
            }

            // Index 0 takes the saved header and index 1 the saved lines, matching the layout of
            // the input delta.
            DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet() };

            // Scan back and update all fields modified by the db code
            RecordSetHelper.saveToDeltaRecordSet(headerSet, deltas[0]);
            // The line set is converted even when it was empty and never saved, which gives the
            // caller an empty second delta.
            RecordSetHelper.saveToDeltaRecordSet(detailSet, deltas[1]);
            valueDelta.value = deltas;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Marking rollback also undoes the header insert when the line save or a later step
            // fails, so no header is left without the lines that came with it.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Updates a document that is still at PROGRESS PG, not suspended and not cancelled. optional
     * carries the new key. key carries the old key for stateful callers, or is null for stateless
     * ones. The header delta must be one record in state 2.
     */
    public boolean modify(Object optional, Object delta, VariantHolder<Object> key,
            VariantHolder<Object> valueDelta, VariantHolder<String> error)
            throws RemoteException {
        try {
            DeltaRecordSet headerSet = ((DeltaRecordSet[]) delta)[0];
            DeltaRecordSet detailSet = ((DeltaRecordSet[]) delta)[1];

            // The same shape rule as add applies, except that the single record must be in state
            // 2. A mismatch stops the call before the key is touched.
            if (headerSet.recordCount() != 1
                    || headerSet.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            if (key.value == null) {
                // Stateless update keys
                key.value = optional;
            } else {
                // Stateful update keys
                BigDecimal oldUnitId = (BigDecimal) ((Object[]) key.value)[0];
                String oldRtiNum = (String) ((Object[]) key.value)[1];
                // The keys count as different when the unit ids differ by compareTo, which ignores
                // scale so 5 and 5.0 are equal, or when the numbers differ. Only then is changeKey
                // run on RTI with RTI_DTL as its child table. childTables is reset to null
                // afterwards, so the later saves run with no child tables set.
                if (((BigDecimal) ((Object[]) optional)[0]).compareTo(oldUnitId) != 0
                        || !((String) ((Object[]) optional)[1])
                                .equals(oldRtiNum)) {
                    helper.table = "RTI";                
                    helper.childTables = new String[] { "RTI_DTL" };
                    helper.changeKey(optional, key.value);
                    helper.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ((Object[]) key.value)[0];
            String rtiNum = (String) ((Object[]) key.value)[1];

            // The document must belong to the session owner. A key naming another unit is rejected
            // with an IllegalArgumentException raised without a message.
            Object _unitid = WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            if (!_unitid.equals(unitId)) {
                // Owner Mismatch
                throw new IllegalArgumentException();
            }
            
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_MODIFY",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            // Besides testing the state, this no-op update holds the header row locked in this
            // transaction until commit or rollback. A concurrent state change on the same document
            // therefore waits instead of slipping in between this test and the save below.
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // The number of the affected rows must be equal to 1.
            if (statement.executeUpdate() != 1) {
                // The message is filled with the RTI caption and the number. A count of zero means
                // either a wrong state or an unknown key, and both are reported the same way.
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_MODIFIED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            // The defaults are the same as in add: DOC_DATE is filled only when empty, while the
            // operator fields and OP_TIME always come from the session and the server clock.
            if (headerSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
                headerSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            
            headerSet.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            headerSet.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            headerSet.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            headerSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            helper.table = "RTI";
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("RTI_NUM", rtiNum);
            helper.option = 1;
            helper.foreignKeyValues = foreignKeyValues;
            // Alongside the checker and executor fields, the four status columns are listed for
            // omission. This keeps PROGRESS and the three flags out of this save, so they are left
            // to the dedicated state methods.
            helper.omitFields = new String[] {
                    "CHKR_ID", "CHK_TIME", "EXTR_ID", "EXEC_TIME",
                    "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"
            };
            helper.save(headerSet);
            
            // Unlike add, helper.foreignKeyValues is not reassigned before the line save. It
            // already references this same map, which has just been cleared and refilled.
            if (detailSet.recordCount() > 0) {
                helper.table = "RTI_DTL";
                foreignKeyValues.clear();
                foreignKeyValues.put("UNIT_ID", unitId);
                foreignKeyValues.put("RTI_NUM", rtiNum);
                helper.save(detailSet);
            }

            DeltaRecordSet[] deltas = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet() };

            // Scan back and update all fields modified by the db code
            RecordSetHelper.saveToDeltaRecordSet(headerSet, deltas[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailSet, deltas[1]);
            valueDelta.value = deltas;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes a document at PROGRESS PG or CN that is neither suspended nor cancelled. optional is
     * the key {unit id, number}. The state test runs before the authority check, so an unknown key
     * reports DOC_CAN_NOT_BE_DELETED even to a user without delete rights.
     */
    public boolean remove(Object optional, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) optional)[0];
        	String rtiNum = (String)((Object[]) optional)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            // PROGRESS1 and PROGRESS2 make the IN list accept PG or CN. Documents at CK or EX
            // cannot be deleted.
            statement.setBigDecimal("UNIT_ID", unitId);            
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS1", "PG");
            statement.setString("PROGRESS2", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // The number of the affected rows must be equal to 1.
            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_" +
                            "DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("RTI"),
                        rtiNum));
            }

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_DELETE",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "RTI";
            // removeByKey deletes the RTI row matching optional. The lock taken by the no-op
            // update above still holds at this point.
            helper.removeByKey(optional);

            // The audit entry carries the owner code from the session, not the unit id, together
            // with the document number.
            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rtiNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "REPAIR_TRANSFER_IN_ORDER_DELETE", args);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a document from PG to CN. The order is lock and state test, authority check, the state
     * update, then checkConfirmable. Because checkConfirmable runs after the update in the same
     * transaction, a failing check is undone through setRollback in the catch.
     */
    public boolean confirm(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            // Authority is checked only after the state test. A user without confirm rights on a
            // document in the wrong state therefore sees the state message, not the authority
            // message.
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_CONFIRM",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            // The same PG, F, F filter guards the actual write, and CN is the value written.
            statement.prepare("UPDATE RTI SET PROGRESS = :NEW_PROGRESS "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "PG");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "CN");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            //具备确认条件, 该单主表，规格明细表至少各一条记录，且无效，不可回退，当前所在网点类型一致等
            checkConfirmable(key, error);

            // Run wedge code
            WedgeManager.run(RepairTransferInOrderWaiter.class.getName() + ".confirm", key);
            
            // Broadcast to client notice that this document has been confirmed successfully
            WaiterFactory.getWaiter(SysMessageHome.class)
            	.broadcast(
                 "REPAIR_TRANSFER_IN_ORDER_CONFIRMED",
                 unitId,
                 null,
                 new Object[] {
                   rtiNum
                 },
                 "UNIT_ID=" + unitId + ";"
                 + "RTI_NUM=" + rtiNum);

            // When result is null the caller wants no reload and true is returned. Otherwise the
            // fresh header and lines are read through the factory's RepairTransferInOrderHome, and
            // the result of that get becomes the return value.
            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Sends a CN document back to PG, the reverse of confirm. It runs no checkConfirmable, no
     * wedge, no broadcast and no audit.
     */
    public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_REDONE"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_REDO",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            // Only PROGRESS changes here. Unlike uncheck, no other column is reset by this step
            // back.
            statement.prepare("UPDATE RTI SET PROGRESS = :NEW_PROGRESS WHERE "
                            + "UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_PROGRESS", "PG");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_REDONE"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a CN document to CK, sets EFFECTIVE to T and stamps the checker with the session's
     * USER_ID and the server time. It then runs the check wedge, broadcasts the change and writes
     * an audit entry.
     */
    public boolean check(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];

            // The time is read before the lock, so CHK_TIME records the server time at the start
            // of the call.
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());     
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_CHECKED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_CHECK",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            // The row count of this write is not tested. The no-op update above has already proved
            // that one row is at CN, and it holds that row's lock.
            statement.prepare("UPDATE RTI SET PROGRESS = :NEW_PROGRESS, "
                            + "EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("NEW_PROGRESS", "CK");
            statement.setString("NEW_EFFECTIVE", "T");
            statement.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            statement.setString("PROGRESS", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.executeUpdate();

            // Run wedge code
            WedgeManager.run(RepairTransferInOrderWaiter.class.getName() + ".check", key);
            
            // Broadcast to client notice that this document has been check successfully
            WaiterFactory.getWaiter(SysMessageHome.class)
            	.broadcast(
                 "REPAIR_TRANSFER_IN_ORDER_CHECKED",
                 unitId,
                 null,
                 new Object[] {
                   rtiNum
                 },
                 "UNIT_ID=" + unitId + ";"
                 + "RTI_NUM=" + rtiNum);

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rtiNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "REPAIR_TRANSFER_IN_ORDER_CHECK", args);

            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses check: a CK document returns to CN with EFFECTIVE F, and the checker id and time
     * are cleared to NULL. An audit entry is written, but nothing is broadcast.
     */
    public boolean uncheck(Object key, VariantHolder<Object> result,
            VariantHolder<String> error) throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_UNCHECKED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_UNCHECK",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            // CHKR_ID and CHK_TIME are written as SQL NULL literals, so no parameter is bound for
            // them.
            statement
                    .prepare("UPDATE RTI SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "
                            + "CHKR_ID = NULL, CHK_TIME = NULL "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setString("NEW_PROGRESS", "CN");
            statement.setString("NEW_EFFECTIVE", "F");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.executeUpdate();

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rtiNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "REPAIR_TRANSFER_IN_ORDER_UNCHECK", args);

            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }

    }
    /**
     * Sets SUSPENDED to T at any PROGRESS, as long as the document is not already suspended and
     * not cancelled. The single filtered update tests and writes in one statement.
     */
    public boolean suspend(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = :NEW_SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            // Every state method except resume filters on SUSPENDED F, so a suspended document is
            // refused by all of them until it is resumed.
            statement.setString("NEW_SUSPENDED", "T");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_SUSPENDED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            // Authority is checked after the write. A refusal still undoes the write through
            // setRollback in the catch.
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_SUSPEND",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rtiNum };

            WaiterFactory.getWaiter(SysAuditHome.class)
                    .audit(null, "REPAIR_TRANSFER_IN_ORDER_SUSPEND", args);

            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Clears SUSPENDED only when it is T. CANCELLED is not part of the filter, so a cancelled
     * document can also be resumed.
     */
    public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = :NEW_SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("SUSPENDED", "T");
            statement.setString("NEW_SUSPENDED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_RESUMED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_RESUME",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rtiNum };

            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    null, "REPAIR_TRANSFER_IN_ORDER_RESUME", args);

            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Cancels a PG or CN document that is not suspended. Afterwards every method that filters on
     * CANCELLED F refuses it, which leaves resume as the only state method that still matches it.
     */
    public boolean abolish(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            statement
                    .prepare("UPDATE RTI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS1", "PG");
            statement.setString("PROGRESS2", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
                                .getDefault().getCaption("RTI"), rtiNum));
            }

            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Validate user authority
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_ABOLISH",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            // The write repeats the PG-or-CN filter under its own parameter names, PROG_1 and
            // PROG_2, with the same values as the test above.
            statement.prepare("UPDATE RTI SET CANCELLED = :NEW_CANCELLED "
                    + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED "
                    + "AND CANCELLED = :CANCELLED");
            statement.setString("NEW_CANCELLED", "T");            
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
                                .getDefault().getCaption("RTI"), rtiNum));
            }

            Object[] args = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    rtiNum };

            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    null, "REPAIR_TRANSFER_IN_ORDER_ABOLISH", args);

            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }
    
    /**
     * Moves a CK document to EX and carries out its effects. It locks the listed RPO rows, re-runs
     * checkConfirmable, updates RPO progress for AM documents, writes operation steps for each
     * repair order, and, when REPAIR_STOCK_MANAGEMENT is true for the unit, posts a goods receipt
     * and may post a delivery note. Any failure rolls all of this back together.
     */
    public boolean execute(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
        	BigDecimal unitId = (BigDecimal)((Object[]) key)[0];
        	String rtiNum = (String)((Object[]) key)[1];
            // This is the session owner at entry. It becomes OP_UNIT_ID of the new steps, and it
            // is put back into the session after each temporary owner switch below.
            BigDecimal stk_unit_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            SysUserPaHome sysUserPa = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Unlike the other state moves, authority is checked first, and the state test is
            // folded into the write itself.
            if (!sysUserPa.validate(null, "REPAIR_TRANSFER_IN_ORDER_EXECUTE",
                    Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            statement
                    .prepare("UPDATE RTI SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, "
                            + "EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME "
                            + "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM "
                            + "AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED "
                            + "AND CANCELLED = :CANCELLED");
            statement.setString("NEW_PROGRESS", "EX");
            statement.setString("NEW_EFFECTIVE", "T");
            statement.setBigDecimal("EXTR_ID", (BigDecimal)WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            statement.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "CK");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            // At least one row must be affected.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_EXECUTED"),
                        DataModel.getDefault().getCaption("RTI"),
                        rtiNum));
            }
            
            // Lock the repair orders listed in this document
            statement.prepare("UPDATE RPO SET DOC_DATE = DOC_DATE "
            		+ "WHERE EXISTS (SELECT 1 FROM RTI_DTL A WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM AND A.RPO_NUM = RPO.RPO_NUM)");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            // The count is not tested. A document whose lines name no RPO rows simply locks
            // nothing.
            statement.executeUpdate();

            // Reads the header values needed below. The row exists because the update above
            // matched it in this same transaction, which is why next() is not tested.
            statement.prepare("SELECT A.WAREH_ID, A.UNIT_HIER_ID, A.FROM_UNIT_ID, A.FROM_WAREH_ID, A.RTI_OP, A.IS_REV "
                    + "FROM RTI A "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);

            ResultSet rs_a = statement.executeQuery();
            BigDecimal whId = null;
            BigDecimal fromUnitId = null;
            BigDecimal fromWarehId = null;
            String rtiOp = "";
            String is_rev = "";

            rs_a.next();
            {
                whId = rs_a.getBigDecimal("WAREH_ID");
                fromUnitId = rs_a.getBigDecimal("FROM_UNIT_ID");
                fromWarehId = rs_a.getBigDecimal("FROM_WAREH_ID");
                rtiOp = rs_a.getString("RTI_OP");
                is_rev = rs_a.getString("IS_REV");
            }
            rs_a.close();

            // 具备确认条件, 该单主表，规格明细表至少各一条记录，且无效，不可回退，当前所在网点类型一致等
            checkConfirmable(key, error);
            
            // Only AM documents change RPO.PROGRESS here: it becomes RG when IS_REV is true and AM
            // otherwise. TI documents leave it unchanged.
            if (rtiOp.equals("AM")) {
                statement
                        .prepare("UPDATE RPO SET PROGRESS = :PROGRESS "
                                + "WHERE EXISTS (SELECT 1 FROM RTI_DTL WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM AND RPO.RPO_NUM = RPO_NUM)");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("RTI_NUM", rtiNum);
                if (BoolStr.getBoolean(is_rev)) {
                    statement.setString("PROGRESS", "RG");
                } else {
                    statement.setString("PROGRESS", "AM");
                }

                statement.executeUpdate();
            }
            
            // rpoSet is loaded after the AM update, so for AM documents the PROGRESS read here is
            // already RG or AM.
            RecordSet rpoSet = new RecordSet();
            statement.prepare("SELECT B.RPO_NUM, C.JDG_RSLT, C.PROGRESS, C.REP_PROD_ID, C.RPL_PROD_ID, C.LAST_STEP_NUM FROM "
                    + "((RTI A INNER JOIN RTI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTI_NUM = B.RTI_NUM)) "
                    + "INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("RTI_NUM", rtiNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rpoSet);

            NamedStatement updateRpoDtlStatement = new NamedStatement(TxUnit.getConnection());
            NamedStatement insertRpoOpStatement = new NamedStatement(TxUnit.getConnection());
            NamedStatement updateRpoStatement = new NamedStatement(TxUnit.getConnection());
            // One prepared statement per table is reused for every repair order. The document key
            // is bound once, and only RPO_NUM and PROD_ID change from row to row.
            updateRpoDtlStatement.prepare("UPDATE RTI_DTL SET PROD_ID = :PROD_ID "
            		+ "WHERE UNIT_ID = :UNIT_ID AND RTI_NUM = :RTI_NUM AND RPO_NUM = :RPO_NUM");
            updateRpoDtlStatement.setBigDecimal("UNIT_ID", unitId);
            updateRpoDtlStatement.setString("RTI_NUM", rtiNum);

            insertRpoOpStatement
                    .prepare("INSERT INTO RPO_OP(RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID,"
                            + " PROD_ID, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS)"
                                    + " VALUES(:RPO_NUM, :STEP_NUM, :OP_UNIT_ID, :OP_WAREH_ID, :RPO_OP, :IS_REV, :CPD_UNIT_ID, :CPD_WAREH_ID,"
                                    + " :PROD_ID, :REL_DOC_TYPE, :REL_DOC_UNIT_ID, :REL_DOC_NUM, :OPR_ID, :OP_TIME, :REMARKS)");
            
            updateRpoStatement.prepare("UPDATE RPO SET LAST_STEP_NUM = :LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");

            // Each repair order listed on the document gets its line's PROD_ID set, one or three
            // new RPO_OP steps, and its LAST_STEP_NUM advanced to the last step written.
            for (int i = 0; i < rpoSet.recordCount(); i ++) {
                String rpoNum = rpoSet.getRecord(i).getField("RPO_NUM").getString();
                String jdgRslt = rpoSet.getRecord(i).getField("JDG_RSLT").getString();
                String progress = rpoSet.getRecord(i).getField("PROGRESS").getString();
                BigDecimal repProdId = rpoSet.getRecord(i).getField("REP_PROD_ID").getNumber();
                BigDecimal rplProdId = rpoSet.getRecord(i).getField("RPL_PROD_ID").getNumber();
                BigDecimal lastStepNum = rpoSet.getRecord(i).getField("LAST_STEP_NUM").getNumber();
                
                // Traced choice: JDG_RSLT empty, P or J takes REP_PROD_ID. R or L takes
                // REP_PROD_ID unless PROGRESS is RL, RI, ST or RT. L with RI, ST or RT takes
                // RPL_PROD_ID. Anything else gets null, such as R with ST or L with RL. Example: L
                // with ST gives the RPL id, L with RL gives null, and R with AM gives the REP id.
                boolean useRepProd = false;
                boolean useRplProd = false;
                
                // Choose which product the document line carries
                if (jdgRslt.length() == 0 || jdgRslt.equals("P") || jdgRslt.equals("J")
                        || ((jdgRslt.equals("R") || jdgRslt.equals("L"))
                    		&& !(progress.equals("RL")
                            		|| progress.equals("RI")
                            		|| progress.equals("ST")
                            		|| progress.equals("RT")))) {                	
                	useRepProd = true;
                    updateRpoDtlStatement.setBigDecimal("PROD_ID", repProdId);
                } else if (jdgRslt.equals("L")
                        && (progress.equals("RI")
                        		|| progress.equals("ST")
                        		|| progress.equals("RT"))) {
                    useRplProd = true;
                    updateRpoDtlStatement.setBigDecimal("PROD_ID", rplProdId);
                } else {
                	// A null PROD_ID also keeps the line out of both stock queries below, since
                	// each of them excludes null products.
                	updateRpoDtlStatement.setBigDecimal("PROD_ID", null);
                }
                
                updateRpoDtlStatement.setString("RPO_NUM", rpoNum);
                updateRpoDtlStatement.executeUpdate();                
                
                //当前步骤和UPDATE RPO表要用的
                BigDecimal currStepNum = lastStepNum.add(BigDecimal.ONE);
                
                // Step numbers follow LAST_STEP_NUM. Example: with LAST_STEP_NUM 4 the document's
                // own step is 5. A TI reversal then adds steps 6 and 7, and 5 or 7 is written back
                // as LAST_STEP_NUM.
                insertRpoOpStatement.setString("RPO_NUM", rpoNum);                    
                insertRpoOpStatement.setBigDecimal("STEP_NUM", currStepNum);
                // OP_UNIT_ID uses the session owner, while REL_DOC_UNIT_ID below uses the
                // document's unit. The two differ only when the key names a unit other than the
                // one the session holds.
                insertRpoOpStatement.setBigDecimal("OP_UNIT_ID", stk_unit_id);
                insertRpoOpStatement.setBigDecimal("OP_WAREH_ID", whId);
                // RPO_OP and IS_REV copy the document's RTI_OP and IS_REV, so the step records
                // exactly what this document did to the repair order.
                insertRpoOpStatement.setString("RPO_OP", rtiOp);
                insertRpoOpStatement.setString("IS_REV", is_rev);
                
                //被操作的RPO原来的网点类型
                insertRpoOpStatement.setBigDecimal("CPD_UNIT_ID", fromUnitId);
                insertRpoOpStatement.setBigDecimal("CPD_WAREH_ID", fromWarehId);
                
                // The product is chosen by the same rule as the line update, so RTI_DTL and RPO_OP
                // agree on the product for this repair order.
                if (useRepProd) {
                    insertRpoOpStatement.setBigDecimal("PROD_ID", repProdId);
                } else if (useRplProd) {
                    insertRpoOpStatement.setBigDecimal("PROD_ID", rplProdId);
                } else {
                    insertRpoOpStatement.setBigDecimal("PROD_ID", null);
                }

                insertRpoOpStatement.setString("REL_DOC_TYPE", "RTI");
                insertRpoOpStatement.setBigDecimal("REL_DOC_UNIT_ID", unitId);
                insertRpoOpStatement.setString("REL_DOC_NUM", rtiNum);
                insertRpoOpStatement.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
                insertRpoOpStatement.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
                // The statement is reused across repair orders, so every parameter, including an
                // empty REMARKS, is bound again on each run.
                insertRpoOpStatement.setString("REMARKS", null);
                
                insertRpoOpStatement.executeUpdate();

                // After the TI step, two TO steps follow, each one step number higher than the
                // last. The first has IS_REV T and the second IS_REV F.
                if (BoolStr.getBoolean(is_rev) && rtiOp.equals("TI")) { //冲正要增加两个操作
                    currStepNum = currStepNum.add(BigDecimal.ONE);
                    
                    insertRpoOpStatement.setString("RPO_NUM", rpoNum);
                    insertRpoOpStatement.setBigDecimal("STEP_NUM", currStepNum);
                    insertRpoOpStatement.setBigDecimal("OP_UNIT_ID", stk_unit_id);
                    insertRpoOpStatement.setBigDecimal("OP_WAREH_ID", whId);
                    // Unlike the first step, RPO_OP is fixed to TO and IS_REV is set directly
                    // instead of being copied from the document.
                    insertRpoOpStatement.setString("RPO_OP", "TO");
                    insertRpoOpStatement.setString("IS_REV", "T");
                    insertRpoOpStatement.setBigDecimal("CPD_UNIT_ID", fromUnitId);
                    insertRpoOpStatement.setBigDecimal("CPD_WAREH_ID", fromWarehId);
                    
                    if (useRepProd) {
                        insertRpoOpStatement.setBigDecimal("PROD_ID", repProdId);
                    } else if (useRplProd) {
                        insertRpoOpStatement.setBigDecimal("PROD_ID", rplProdId);
                    } else {
                        insertRpoOpStatement.setBigDecimal("PROD_ID", null);
                    }

                    insertRpoOpStatement.setString("REL_DOC_TYPE", "RTI");
                    insertRpoOpStatement.setBigDecimal("REL_DOC_UNIT_ID", unitId);
                    insertRpoOpStatement.setString("REL_DOC_NUM", rtiNum);
                    insertRpoOpStatement.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
                    insertRpoOpStatement.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
                    insertRpoOpStatement.setString("REMARKS", null);
                    
                    insertRpoOpStatement.executeUpdate();

                    
                    currStepNum = currStepNum.add(BigDecimal.ONE);
                    
                    insertRpoOpStatement.setString("RPO_NUM", rpoNum);
                    insertRpoOpStatement.setBigDecimal("STEP_NUM", currStepNum);
                    insertRpoOpStatement.setBigDecimal("OP_UNIT_ID", stk_unit_id);
                    insertRpoOpStatement.setBigDecimal("OP_WAREH_ID", whId);
                    insertRpoOpStatement.setString("RPO_OP", "TO");
                    insertRpoOpStatement.setString("IS_REV", "F");
                    insertRpoOpStatement.setBigDecimal("CPD_UNIT_ID", fromUnitId);
                    insertRpoOpStatement.setBigDecimal("CPD_WAREH_ID", fromWarehId);
                    
                    if (useRepProd) {
                        insertRpoOpStatement.setBigDecimal("PROD_ID", repProdId);
                    } else if (useRplProd) {
                        insertRpoOpStatement.setBigDecimal("PROD_ID", rplProdId);
                    } else {
                        insertRpoOpStatement.setBigDecimal("PROD_ID", null);
                    }

                    insertRpoOpStatement.setString("REL_DOC_TYPE", "RTI");
                    insertRpoOpStatement.setBigDecimal("REL_DOC_UNIT_ID", unitId);
                    insertRpoOpStatement.setString("REL_DOC_NUM", rtiNum);
                    insertRpoOpStatement.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
                    insertRpoOpStatement.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
                    insertRpoOpStatement.setString("REMARKS", null);
                    
                    insertRpoOpStatement.executeUpdate();
                }
                
                // currStepNum holds the highest step inserted. LAST_STEP_NUM therefore points
                // again at the latest RPO_OP row, which is the row checkConfirmable joins on.
                updateRpoStatement.setBigDecimal("LAST_STEP_NUM", currStepNum);
                updateRpoStatement.setString("RPO_NUM", rpoNum);
                updateRpoStatement.executeUpdate();
            }

            updateRpoDtlStatement.close();
            insertRpoOpStatement.close();
            updateRpoStatement.close();

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            
            GoodsReceiptNoteHome grn = WaiterFactory
	            .getWaiter(GoodsReceiptNoteHome.class);
            GoodsDeliveryNoteHome gdn = WaiterFactory
	            .getWaiter(GoodsDeliveryNoteHome.class);

            VariantHolder tmpHolder = new VariantHolder();
            PurchasePriceHome purchasePriceHome = WaiterFactory
                    .getWaiter(PurchasePriceHome.class);
            SalesPriceHome salesPriceHome = WaiterFactory
                    .getWaiter(SalesPriceHome.class);
            StockCostHome stockCost = WaiterFactory
                    .getWaiter(StockCostHome.class);
            ProductClassHome productClassHome = WaiterFactory
                    .getWaiter(ProductClassHome.class);
            RetailPriceHome retailPriceHome = WaiterFactory.getWaiter(RetailPriceHome.class);
            
            // This map only supplies the environment for getValueByEnv, with OWNER_ID set to the
            // document's unit. It is unrelated to the ResolveHelper used in add and modify.
            HashMap helper = new HashMap();
            helper.put("OWNER_ID", unitId);
            
            // The stock posting runs only when this parameter reads true per BoolStr. Otherwise
            // execute goes straight from the RPO steps to the wedge.
            if (BoolStr.getBoolean(sysParameterHome.getValueByEnv(
                    "REPAIR_STOCK_MANAGEMENT", helper))) { //如果维修单位采用独立管理方式
                WarehouseHome warehouseHome = WaiterFactory
                        .getWaiter(WarehouseHome.class);

                Record _warehouse = null;
                CompanyHome company = WaiterFactory.getWaiter(CompanyHome.class);
                VariantHolder _companyVH = new VariantHolder();
                _companyVH.value = new RecordSet();

                // The unit id is used as the company key. Record 0 of the returned set is read as
                // that unit's company row.
                if (!company.get(unitId, _companyVH, error)) {
                    throw new Exception(error.value);
                }

                RecordSet companySet = (RecordSet) _companyVH.value;

                BigDecimal dfltRhdWarehId = companySet.getRecord(0).getField("DFLT_RHD_WAREH_ID").getNumber();
                
                // A null or zero DFLT_RHD_WAREH_ID stops execution with
                // MSG_RHD_WAREH_HAS_NOT_BEEN_SET, formatted with COMPANY_CODE. The whole execute,
                // including the EX update and the RPO steps, then rolls back.
                if (dfltRhdWarehId == null || dfltRhdWarehId.compareTo(BigDecimal.ZERO) == 0) {
                	throw new Exception(MessageFormat.format(
                			messages.getString("MSG_RHD_WAREH_HAS_NOT_BEEN_SET"),
                			companySet.getRecord(0).getField("COMPANY_CODE").getString()));
                }
                
                RecordSet transferOrders = new RecordSet();
                // Receipt lines hold, per product class and product, the number of document lines.
                // AM documents count only lines whose repair order has REP_KIND C, while TI
                // documents count every line. Lines with a null product drop out through HAVING.
                // Example: three lines of one product give a single row with QTY 3.
                statement.prepare("SELECT C.PROD_CLS_ID, B.PROD_ID, COUNT(B.PROD_ID) AS QTY FROM "
                		+ "(((RTI A INNER JOIN RTI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTI_NUM = B.RTI_NUM)) "
                		+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
                		+ "INNER JOIN RPO D ON (B.RPO_NUM = D.RPO_NUM)) "
                		+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM AND ((A.RTI_OP = :RTI_OP1 AND D.REP_KIND = :REP_KIND) "
                		+ "OR (A.RTI_OP = :RTI_OP2)) "
                		+ "GROUP BY C.PROD_CLS_ID, B.PROD_ID "
                		+ "HAVING B.PROD_ID IS NOT NULL");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("RTI_NUM", rtiNum);
                statement.setString("RTI_OP1", "AM");
                statement.setString("REP_KIND", "C");
                statement.setString("RTI_OP2", "TI");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), transferOrders);

                tmpHolder.value = new RecordSet();
                // The receiving warehouse is the document's WAREH_ID. Its LOC_ADOPTED flag and
                // RCV_LOC_ID feed the header.
                if (!warehouseHome.get(whId, tmpHolder, error)) {
                    throw new Exception(error.value);
                }
                _warehouse = ((RecordSet)tmpHolder.value).getRecord(0);
                String locAdopted = _warehouse.getField("LOC_ADOPTED").getString();
                BigDecimal rcvLocId = _warehouse.getField("RCV_LOC_ID").getNumber();
                
                // Four sets, in the order header, lines, serials and boxes, receive the receipt
                // note layout from grn.getStructure.
                tmpHolder.value = new RecordSet[] {
                    new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet(),
                };

                if (!grn.getStructure(tmpHolder, error)) {
                    throw new Exception(error.value);
                }

                RecordSet sets[] = (RecordSet[])tmpHolder.value;
                RecordSet headerSet = sets[0];
                RecordSet detailSet = sets[1];
                RecordSet serialSet = sets[2];
                RecordSet boxSet = sets[3];

                Record header = headerSet.append();
                header.getField("UNIT_ID").setNumber(unitId);
                header.getField("WAREH_ID").setNumber(whId);
                header.getField("DELIV_UNIT_ID").setNumber(unitId);
                // When FROM_UNIT_ID is another unit, the delivering warehouse is the company's
                // DFLT_RHD_WAREH_ID; when it is this unit, it is the document's FROM_WAREH_ID.
                // Example: unit 7 receiving from unit 9 uses the default warehouse, while unit 7
                // from unit 7 uses its own source warehouse.
                header.getField("DELIV_WAREH_ID").setNumber(fromUnitId.compareTo(unitId) != 0 ? dfltRhdWarehId : fromWarehId);
                header.getField("LOC_ADOPTED").setString(locAdopted);
                // LOC_ID is set only when LOC_ADOPTED reads true per BoolStr. Otherwise it stays
                // empty.
                if (BoolStr.getBoolean(locAdopted)) {
                    header.getField("LOC_ID").setNumber(rcvLocId);
                }
                // The note is marked as a TRAN receipt sourced from this document through
                // SRC_DOC_TYPE RTI plus its unit and number. The remaining flags are set to F,
                // except FSCL_DATE_APTD, which is T.
                header.getField("RCV_MODE").setString("TRAN");
                header.getField("FSCL_RCV_MODE").setString("TRAN");
                header.getField("SRC_DOC_TYPE").setString("RTI");
                header.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
                header.getField("SRC_DOC_NUM").setString(rtiNum);
                header.getField("ACPT_REQD").setString("F");
                header.getField("PA_REQD").setString("F");
                header.getField("BXI_ENABLED").setString("F");
                header.getField("BOX_REQD").setString("F");
                header.getField("BOX_SCHD").setString("F");
                header.getField("FSCL_DATE_APTD").setString("T");
                header.getField("COST_CHG").setString("F");
                header.getField("POST_CTRL").setString("F");

                header.post();

                // The parameter chooses the pricing call: PP uses purchase price, SP sales price,
                // UC stock cost by unit, TP the class LST_PRICE, and any other value the retail
                // price for warehouse whId with PB.
                String priceSource = sysParameterHome.getValue("TRANSFER_PRICE_SOURCE");
                BigDecimal prodClsId;
                // Starting at Global.UNKNOWN_ID makes the first row look up its price. Later rows
                // reuse priceValue for as long as their class equals that of the row before.
                BigDecimal prevProdClsId = Global.UNKNOWN_ID;

                PriceValue priceValue = null;
                VariantHolder priceHolder = new VariantHolder();
                VariantHolder costHolder = new VariantHolder();
                VariantHolder tmpHolder_classPrice = new VariantHolder();

                for (int i = 0; i < transferOrders.recordCount(); i ++) {
                    Record line = detailSet.append();
                    prodClsId = transferOrders.getRecord(i).getField("PROD_CLS_ID").getNumber();

                	if (!prevProdClsId.equals(prodClsId)) {
                		if (priceSource.equals("PP")) {
	                        // Purchase and sales prices are requested for the unit under
	                        // Global.GLOBAL_ID with SP and a null argument. A failed lookup aborts
	                        // the whole execute through IllogicException.
	                        if (!purchasePriceHome.get(unitId, Global.GLOBAL_ID,
	                                "SP", null, prodClsId,
	                                priceHolder, error)) {
	                            throw new IllogicException(error.value);
	                        }
	
	                        priceValue = (PriceValue) priceHolder.value;
	                    } else if (priceSource.equals("SP")) {
	                        if (!salesPriceHome.get(unitId, Global.GLOBAL_ID,
	                                "SP", null, prodClsId,
	                                priceHolder, error)) {
	                            throw new IllogicException(error.value);
	                        }
	
	                        priceValue = (PriceValue) priceHolder.value;
	                    } else if (priceSource.equals("UC")) {
	                        // Stock cost supplies a single number that becomes both the unit price
	                        // and the final price, with a discount rate of 1.
	                        if (!stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, costHolder, error)) {
	                            throw new IllogicException(error
	                                    .value);
	                        } else {
	                            priceValue = new PriceValue();
	                            priceValue.unitPrice = (BigDecimal) costHolder.value;
	                            priceValue.discountRate = BigDecimal.ONE;
	                            priceValue.finalPrice  = (BigDecimal) costHolder.value;
	                        }
	                    } else if (priceSource.equals("TP")) {
	                        // The holder gets a two-slot array with only the first set present.
	                        // LST_PRICE of record 0 in that set becomes both the unit price and
	                        // the final price.
	                        tmpHolder_classPrice.value = new RecordSet[] {
	                                new TransientRecordSet(), null };

	                        if (!productClassHome.get(prodClsId, tmpHolder_classPrice, error)) {
	                            throw new IllogicException(error.value);
	                        }

	                        priceValue = new PriceValue();
	                        priceValue.unitPrice = ((RecordSet[]) tmpHolder_classPrice.value)[0].getRecord(0).getField(
	                                "LST_PRICE").getNumber();
	                        priceValue.discountRate = BigDecimal.ONE;
	                        priceValue.finalPrice  = priceValue.unitPrice;
	                    } else {
	                    	if (!retailPriceHome.get(unitId, whId,
                                    "PB", 
                                    prodClsId,
                                    priceHolder, error)) {
                                throw new IllogicException(error.value);
                            }
                            priceValue = (PriceValue) priceHolder.value;
	                    }
                		
                		prevProdClsId = prodClsId;
                	}
                	
                    // The line starts as a copy of the query row. LINE_NUM then numbers the lines
                    // from 1 in query order.
                    line.copyFrom(transferOrders.getRecord(i), null);
                    line.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
                    line.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
                    line.getField("DISC_RATE").setNumber(priceValue.discountRate);
                    line.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
                    line.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                    line.getField("TAX").setNumber(BigDecimal.ZERO);
                    line.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
                    line.getField("COST").setNumber(BigDecimal.ZERO);
                    // A reversal document posts negative quantities: a QTY of 3 becomes -3 in both
                    // EXPD_QTY and QTY.
                    if (BoolStr.getBoolean(is_rev)) {
                    	line.getField("EXPD_QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber().negate());
                    	line.getField("QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber().negate());
                    } else {
                    	line.getField("EXPD_QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber());
                    	line.getField("QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber());
                    }
                    // VAL is the final price times QTY, computed through double and rounded half
                    // up to two places. Example: 12.5 times -3 gives -37.50.
                    line.getField("VAL").setNumber(new BigDecimal(priceValue.finalPrice.doubleValue() * line.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));

                    line.post();
                }

                // Four delta sets mirror the four record sets, and the receipt note is added from
                // these deltas.
                DeltaRecordSet treeDelta[] = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet()
                };

                RecordSetHelper.saveToDeltaRecordSet(headerSet, treeDelta[0]);
                RecordSetHelper.saveToDeltaRecordSet(detailSet, treeDelta[1]);
                RecordSetHelper.saveToDeltaRecordSet(serialSet, treeDelta[2]);
                RecordSetHelper.saveToDeltaRecordSet(boxSet, treeDelta[3]);

                // In the add call below, the holder passed third, _value, is the one read back
                // afterwards as the receipt note key.
                VariantHolder _key = new VariantHolder();
                VariantHolder _value = new VariantHolder();
                
                // Act as the document's unit while the receipt note is processed
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

                // hasPasskey is recorded before granting, so the finally block revokes only a
                // passkey granted here and keeps one the caller already held.
                boolean grant = sysUserPa.hasPasskey();
                sysUserPa.grantPasskey();
                
                try {
                	// With no qualifying lines, the header built above is never added and no
                	// receipt note is created.
                	if (transferOrders.recordCount() > 0) {
	                	if (!grn.add(null, treeDelta, _value, _key, error)) {
	                		throw new Exception(error.value);
	                	}

	                    // The receipt key is an Object[] {unit id, number}, rebuilt as a new array
	                    // before confirm and receive.
	                    BigDecimal rcvUnitId = (BigDecimal)((Object[]) _value.value)[0];
	                    String rcvNum = (String)((Object[]) _value.value)[1];
	                    Object _rcvKey = new Object[] { rcvUnitId, rcvNum };

	                    if (!grn.confirm(_rcvKey, null, error)) {
	                        throw new Exception(error.value);
	                    }

	                	if (!grn.receive(_rcvKey, null, error)) {
	                		throw new Exception(error.value);
	                	}
                	}
                 } finally {
                     // This runs even when the receipt fails, so the session never keeps the
                     // document's unit as owner, or an extra passkey, past this block.
                     if (!grant) {
                         sysUserPa.revokePasskey();
                     }
                     
                     // stk_unit_id is the owner read at entry, so the session returns to exactly
                     // the owner it had before the switch.
                     WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", stk_unit_id);
                 }
                
	            // Lines to deliver from the repair handling warehouse
                transferOrders.clear();
                // Delivery lines use the same grouping. TI documents qualify here only when the
                // document's unit differs from FROM_UNIT_ID, and null products are dropped in
                // WHERE. So a TI document within one unit posts a receipt but no delivery.
                statement.prepare("SELECT C.PROD_CLS_ID, B.PROD_ID, COUNT(B.PROD_ID) AS QTY FROM "
                		+ "(((RTI A INNER JOIN RTI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTI_NUM = B.RTI_NUM)) "
                		+ "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
                		+ "INNER JOIN RPO D ON (B.RPO_NUM = D.RPO_NUM)) "
                		+ "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM AND B.PROD_ID IS NOT NULL AND ((A.RTI_OP = :RTI_OP1 AND D.REP_KIND = :REP_KIND) "
                		+ "OR (A.RTI_OP = :RTI_OP2 AND A.UNIT_ID <> A.FROM_UNIT_ID)) "
                		+ "GROUP BY C.PROD_CLS_ID, B.PROD_ID");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("RTI_NUM", rtiNum);
                statement.setString("RTI_OP1", "AM");
                statement.setString("REP_KIND", "C");
                statement.setString("RTI_OP2", "TI");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), transferOrders);
                
                // When no line qualifies, no delivery note is built or posted.
                if (transferOrders.recordCount() > 0) {
	            	tmpHolder.value = new RecordSet();
	                
	                // The delivering side is the company's default warehouse. Its LOC_ADOPTED flag
	                // and DELIV_LOC_ID feed the header.
	                if (!warehouseHome.get(dfltRhdWarehId, tmpHolder, error)) {
	                    throw new Exception(error.value);
	                }
	                _warehouse = ((RecordSet)tmpHolder.value).getRecord(0);
	                locAdopted = _warehouse.getField("LOC_ADOPTED").getString();
	                BigDecimal delivLocId = _warehouse.getField("DELIV_LOC_ID").getNumber();
	
	                tmpHolder.value = new RecordSet[] {
	                    new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet(),
	                };
	
	                if (!gdn.getStructure(tmpHolder, error)) {
	                    throw new Exception(error.value);
	                }
	
	                sets = (RecordSet[])tmpHolder.value;
	                headerSet = sets[0];
	                detailSet = sets[1];
	                serialSet = sets[2];
	                boxSet = sets[3];
	
	                // The delivery header moves goods from dfltRhdWarehId to the document's
	                // WAREH_ID within the same unit, again sourced from this document.
	                header = headerSet.append();
	                header.getField("UNIT_ID").setNumber(unitId);
	                header.getField("WAREH_ID").setNumber(dfltRhdWarehId);
	                header.getField("RCV_UNIT_ID").setNumber(unitId);
	                header.getField("RCV_WAREH_ID").setNumber(whId);
	                header.getField("LOC_ADOPTED").setString(locAdopted);
	                if (BoolStr.getBoolean(locAdopted)) {
	                    header.getField("LOC_ID").setNumber(delivLocId);
	                }
	                header.getField("DELIV_MODE").setString("TRAN");
	                header.getField("FSCL_DELIV_MODE").setString("TRAN");
	                header.getField("SRC_DOC_TYPE").setString("RTI");
	                header.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
	                header.getField("SRC_DOC_NUM").setString(rtiNum);
	                header.getField("PICK_REQD").setString("F");
	                header.getField("RCK_REQD").setString("F");
	                header.getField("VEH_REQD").setString("F");
	                header.getField("CNSN_REQD").setString("F");
	                header.getField("BXI_ENABLED").setString("F");
	                header.getField("BOX_REQD").setString("F");
	                header.getField("BOX_SCHD").setString("F");
	                header.getField("FSCL_DATE_APTD").setString("T");
	                header.getField("COST_CHG").setString("F");
	                header.getField("POST_CTRL").setString("F");
	
	                header.post();
	
	                // The price source and cache are reset, so the first delivery line looks up
	                // its price again. Retail prices still use the document's warehouse whId, not
	                // the delivering warehouse.
	                priceSource = sysParameterHome.getValue("TRANSFER_PRICE_SOURCE");
	                prodClsId = null;
	                prevProdClsId = Global.UNKNOWN_ID;
	
	                priceValue = null;
	                priceHolder = new VariantHolder();
	                costHolder = new VariantHolder();
	                tmpHolder_classPrice = new VariantHolder();
	
	                for (int i = 0; i < transferOrders.recordCount(); i ++) {
	                    Record line = detailSet.append();
	                    prodClsId = transferOrders.getRecord(i).getField("PROD_CLS_ID").getNumber();
	                    
	                	if (!prevProdClsId.equals(prodClsId)) {
	                		if (priceSource.equals("PP")) {
		                        if (!purchasePriceHome.get(unitId, Global.GLOBAL_ID,
		                                "SP", null, prodClsId,
		                                priceHolder, error)) {
		                            throw new IllogicException(error.value);
		                        }
		
		                        priceValue = (PriceValue) priceHolder.value;
		                    } else if (priceSource.equals("SP")) {
		                        if (!salesPriceHome.get(unitId, Global.GLOBAL_ID,
		                                "SP", null, prodClsId,
		                                priceHolder, error)) {
		                            throw new IllogicException(error.value);
		                        }
		
		                        priceValue = (PriceValue) priceHolder.value;
		                    } else if (priceSource.equals("UC")) {
		                        if (!stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, costHolder, error)) {
		                            throw new IllogicException(error
		                                    .value);
		                        } else {
		                            priceValue = new PriceValue();
		                            priceValue.unitPrice = (BigDecimal) costHolder.value;
		                            priceValue.discountRate = BigDecimal.ONE;
		                            priceValue.finalPrice  = (BigDecimal) costHolder.value;
		                        }
		                    } else if (priceSource.equals("TP")) {
		                        tmpHolder_classPrice.value = new RecordSet[] {
		                                new TransientRecordSet(), null };
		
		                        if (!productClassHome.get(prodClsId, tmpHolder_classPrice, error)) {
		                            throw new IllogicException(error.value);
		                        }
		
		                        priceValue = new PriceValue();
		                        priceValue.unitPrice = ((RecordSet[]) tmpHolder_classPrice.value)[0].getRecord(0).getField(
		                                "LST_PRICE").getNumber();
		                        priceValue.discountRate = BigDecimal.ONE;
		                        priceValue.finalPrice  = priceValue.unitPrice;
		                    } else {
		                    	if (!retailPriceHome.get(unitId, whId,
	                                    "PB", 
	                                    prodClsId,
	                                    priceHolder, error)) {
	                                throw new IllogicException(error.value);
	                            }
	                            priceValue = (PriceValue) priceHolder.value;
		                    }
	                		
	                        prevProdClsId = prodClsId;
	                	}
	                	
	                    line.copyFrom(transferOrders.getRecord(i), null);
	                    line.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
	                    line.getField("UNIT_PRICE").setNumber(priceValue.unitPrice);
	                    line.getField("DISC_RATE").setNumber(priceValue.discountRate);
	                    line.getField("FNL_PRICE").setNumber(priceValue.finalPrice);
	                    line.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
	                    line.getField("TAX").setNumber(BigDecimal.ZERO);
	                    line.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
	                    line.getField("COST").setNumber(BigDecimal.ZERO);
	                    if (BoolStr.getBoolean(is_rev)) {
	                    	line.getField("EXPD_QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber().negate());
	                    	line.getField("QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber().negate());
	                    } else {
	                    	line.getField("EXPD_QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber());
	                    	line.getField("QTY").setNumber(transferOrders.getRecord(i).getField("QTY").getNumber());
	                    }
	                    line.getField("VAL").setNumber(new BigDecimal(priceValue.finalPrice.doubleValue() * line.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
	
	                    line.post();
	                }
	
	                treeDelta = new DeltaRecordSet[] {
	                        new DeltaRecordSet(), new DeltaRecordSet(),
	                        new DeltaRecordSet(), new DeltaRecordSet()
	                };
	
	                RecordSetHelper.saveToDeltaRecordSet(headerSet, treeDelta[0]);
	                RecordSetHelper.saveToDeltaRecordSet(detailSet, treeDelta[1]);
	                RecordSetHelper.saveToDeltaRecordSet(serialSet, treeDelta[2]);
	                RecordSetHelper.saveToDeltaRecordSet(boxSet, treeDelta[3]);

	                _key = new VariantHolder();
	                _value = new VariantHolder();
	                
	                // Act as the document's unit while the delivery note is processed
	                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
	
	                grant = sysUserPa.hasPasskey();
	                sysUserPa.grantPasskey();
	                
	                try {
	                	// Here the holder passed third is _key. It is read as the delivery note
	                	// key and passed unchanged to confirm and deliver.
	                	if (!gdn.add(null, treeDelta, _key, _value, error)) {
	                		throw new Exception(error.value);
	                	}

	                    Object _gdnKey = _key.value;

	                    if (!gdn.confirm(_gdnKey, null, error)) {
	                        throw new Exception(error.value);
	                    }

	                	if (!gdn.deliver(_gdnKey, null, error)) {
	                		throw new Exception(error.value);
	                	}
	                 } finally {
	                     if (!grant) {
	                         sysUserPa.revokePasskey();
	                     }
	                     
	                     WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", stk_unit_id);
	                 }
                }
            }            

            // Run wedge code
            WedgeManager.run(RepairTransferInOrderWaiter.class.getName() + ".execute", key);
            // The execute wedge runs after all stock posting. The refreshed document is then
            // returned when result is given.
            return result == null ? true : WaiterFactory
                    .getWaiter(RepairTransferInOrderHome.class).get(key,
                    result, error);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();

            return false;
        }
    }
    
    /**
     * Shared SELECT for getStructure, get and list. B gives the document unit's code and name. C
     * and F look up per-owner numbers for the warehouse and source unit under the document's unit,
     * and H the source warehouse under the source unit. D, E and G give their names; I, K and M
     * give personnel numbers, and J, L and N full names. The outer joins keep the header when any
     * lookup is missing. It ends with a space for the appended WHERE.
     */
    private static final String headerQuery =
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.RTI_NUM, A.DOC_DATE, A.UNIT_HIER_ID, A.WAREH_ID, "
        + "C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, A.FROM_UNIT_ID, "
        + "F.UNIT_NUM AS FROM_UNIT_NUM, E.UNIT_NAME AS FROM_UNIT_NAME, A.FROM_WAREH_ID, "
        + "H.UNIT_NUM AS FROM_WAREH_NUM, G.UNIT_NAME AS FROM_WAREH_NAME, A.RTI_OP, A.IS_REV, "
        + "A.TTL_DOC, A.TTL_QTY, "
        + "A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, "
        + "K.PRSNL_NUM AS CHKR_NUM, "
        + "L.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, "
        + "A.EXEC_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS FROM "
        + "(((((((((((((RTI A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.UNIT_ID = C.OWNER_ID AND A.WAREH_ID = C.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT E ON (A.FROM_UNIT_ID = E.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (A.UNIT_ID = F.OWNER_ID AND A.FROM_UNIT_ID = F.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT G ON (A.FROM_WAREH_ID = G.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (A.FROM_UNIT_ID = H.OWNER_ID AND A.FROM_WAREH_ID = H.UNIT_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.UNIT_ID = I.OWNER_ID AND A.OPR_ID = I.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.UNIT_ID = M.OWNER_ID AND A.EXTR_ID = M.PRSNL_ID)) "
        + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ";

    /**
     * Each RTI_DTL row with its repair order number, the product code from PRODUCT and the name
     * from PROD_CLS. The outer joins keep a line that has no product. PROD_CLS is aliased C, the
     * alias get hands to DocProductClassSQLExtender.
     */
    private static final String detailQuery =
        "SELECT A.RPO_NUM, A.PROD_ID, B.PROD_CODE, C.PROD_NAME, A.REMARKS "
        + "FROM ((RTI_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
        + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ";

    /**
     * Throws DOC_CAN_NOT_BE_CONFIRMED unless the document exists, has at least one line, and every
     * line's repair order and latest step fit the document's RTI_OP and IS_REV. The latest step is
     * the RPO_OP row at LAST_STEP_NUM. Confirm and execute call this after their own state
     * updates, so a failure rolls those updates back. Only AM and TI have rules, and other RTI_OP
     * values pass once a line exists.
     */
    private void checkConfirmable(Object key, VariantHolder<String> error) throws Exception {
    	BigDecimal stk_unit_id = (BigDecimal)((Object[]) key)[0];
    	String rtiNum = (String)((Object[]) key)[1];
    	
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        
        statement.prepare("SELECT A.RTI_OP, A.IS_REV "
                + "FROM RTI A "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM");
        statement.setBigDecimal("UNIT_ID", stk_unit_id);
        statement.setString("RTI_NUM", rtiNum);
        ResultSet rs = statement.executeQuery();
        
        String rti_op = "";
        String is_rev = "";
        // A missing header is reported with the confirm message, the same text execute shows for
        // it.
        if (rs.next()) {
            rti_op = rs.getString("RTI_OP");
            is_rev = rs.getString("IS_REV");
        } else {
            throw new IllogicException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_" +
                    "DOC_CAN_NOT_BE_CONFIRMED"),
                DataModel.getDefault().getCaption("RTI"),
                rtiNum));
        }
        rs.close();

        statement.prepare("SELECT COUNT(*) AS CNT FROM RTI_DTL A WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM");
        statement.setBigDecimal("UNIT_ID", stk_unit_id);
        statement.setString("RTI_NUM", rtiNum);
        rs = statement.executeQuery();
        
        // Zero lines means there is nothing to confirm or execute, so the check fails here.
        if (rs.next() && rs.getInt("CNT") == 0) {
            throw new IllogicException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_" +
                    "DOC_CAN_NOT_BE_CONFIRMED"),
                DataModel.getDefault().getCaption("RTI"),
                rtiNum));
        }
        rs.close();

        // count stays 0 when a branch's query returns no row, and no branch runs at all for other
        // RTI_OP values.
        int count = 0;
        
        if (rti_op.equals("AM") && !BoolStr.getBoolean(is_rev)) { //非冲正修改单的检查
            // A line fails when its repair order is not RG, is cancelled or suspended, or is
            // registered in a warehouse other than the document's. It also fails when the latest
            // step was done by another unit or warehouse, or is a non-reversed TO. One failing
            // line fails the document.
            statement
                    .prepare("SELECT COUNT(*) AS CNT FROM "
                            + "(((RTI A INNER JOIN RTI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTI_NUM = B.RTI_NUM)) "
                            + "INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON "
                            + "(C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM AND "
                            + "(C.PROGRESS <> :PROGRESS OR C.CANCELLED <> :CANCELLED "
                            + "OR C.SUSPENDED <> :SUSPENDED OR A.WAREH_ID <> C.REG_WAREH_ID "
                            + "OR A.UNIT_ID <> D.OP_UNIT_ID OR (D.RPO_OP = :RPO_OP AND D.IS_REV = :IS_REV)"
                            + " OR A.WAREH_ID <> D.OP_WAREH_ID) ");
            statement.setBigDecimal("UNIT_ID", stk_unit_id);
            statement.setString("RTI_NUM", rtiNum);
            // A plain AM execute moves a repair order from RG to AM, and its reversal, checked
            // below, requires AM and sets RG again, matching what execute writes.
            statement.setString("PROGRESS", "RG");
            statement.setString("CANCELLED", "F");
            statement.setString("SUSPENDED", "F");
            statement.setString("RPO_OP", "TO");
            statement.setString("IS_REV", "F");
            
            rs = statement.executeQuery();
            
            if (rs.next()) {
                count = rs.getInt("CNT");
            }
            rs.close();
            
            if (count > 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }
        } else if (rti_op.equals("AM") && BoolStr.getBoolean(is_rev)) { //冲正修改单的检查
            // Same conditions as the branch above, except that the repair order must now be at AM,
            // the value a plain AM execute leaves behind.
            statement
                    .prepare("SELECT COUNT(*) AS CNT FROM "
                            + "(((RTI A INNER JOIN RTI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTI_NUM = B.RTI_NUM)) "
                            + "INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON "
                            + "(C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM AND "
                            + "(C.PROGRESS <> :PROGRESS OR C.CANCELLED <> :CANCELLED "
                            + "OR C.SUSPENDED <> :SUSPENDED OR A.WAREH_ID <> C.REG_WAREH_ID "
                            + "OR A.UNIT_ID <> D.OP_UNIT_ID OR (D.RPO_OP = :RPO_OP AND D.IS_REV = :IS_REV)"
                            + " OR A.WAREH_ID <> D.OP_WAREH_ID) ");
            statement.setBigDecimal("UNIT_ID", stk_unit_id);
            statement.setString("RTI_NUM", rtiNum);
            statement.setString("PROGRESS", "AM");
            statement.setString("CANCELLED", "F");
            statement.setString("SUSPENDED", "F");
            statement.setString("RPO_OP", "TO");
            statement.setString("IS_REV", "F");
            
            rs = statement.executeQuery();
            
            if (rs.next()) {
                count = rs.getInt("CNT");
            }
            rs.close();
            
            if (count > 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
            }
        } else if (rti_op.equals("TI") && !BoolStr.getBoolean(is_rev)) { //非冲正来货的检查
        	// The repair order must be EFFECTIVE T and neither cancelled nor suspended. Its latest
        	// step must be a non-reversed TO whose CPD unit and warehouse equal this document's
        	// unit and warehouse.
        	statement
	    		.prepare("SELECT COUNT(*) AS CNT FROM "
	                + "(((RTI A INNER JOIN RTI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTI_NUM = B.RTI_NUM)) "
	                + "INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON "
	                + "(C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) "
	                + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM AND "
	                + "(C.EFFECTIVE <> :EFFECTIVE OR C.CANCELLED <> :CANCELLED "
	                + "OR C.SUSPENDED <> :SUSPENDED OR D.RPO_OP <> :RPO_OP OR D.IS_REV <> :IS_REV "
	                + "OR A.UNIT_ID <> D.CPD_UNIT_ID OR A.WAREH_ID <> D.CPD_WAREH_ID) ");
	        statement.setBigDecimal("UNIT_ID", stk_unit_id);
	        statement.setString("RTI_NUM", rtiNum);
	        statement.setString("EFFECTIVE", "T");
	        statement.setString("CANCELLED", "F");
	        statement.setString("SUSPENDED", "F");
	        statement.setString("RPO_OP", "TO");
	        statement.setString("IS_REV", "F");
	    	
		    rs = statement.executeQuery();    	
		    
		    if (rs.next()) {
		        count = rs.getInt("CNT");
		    }
		    rs.close();
		    
		    if (count > 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
		    }
        } else if (rti_op.equals("TI") && BoolStr.getBoolean(is_rev)) { //冲正来货的检查
        	// For a reversal, the latest step must instead be a non-reversed TI done by this unit
        	// and warehouse, checked through the OP_ columns. That is the step a plain TI execute
        	// records, with OP_UNIT_ID set to the session owner and OP_WAREH_ID to the document's
        	// warehouse.
        	statement
	    		.prepare("SELECT COUNT(*) AS CNT FROM "
	                + "(((RTI A INNER JOIN RTI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.RTI_NUM = B.RTI_NUM)) "
	                + "INNER JOIN RPO C ON (B.RPO_NUM = C.RPO_NUM)) INNER JOIN RPO_OP D ON "
	                + "(C.RPO_NUM = D.RPO_NUM AND C.LAST_STEP_NUM = D.STEP_NUM)) "
	                + "WHERE A.UNIT_ID = :UNIT_ID AND A.RTI_NUM = :RTI_NUM AND "
	                + "(C.EFFECTIVE <> :EFFECTIVE OR C.CANCELLED <> :CANCELLED "
	                + "OR C.SUSPENDED <> :SUSPENDED OR D.RPO_OP <> :RPO_OP OR D.IS_REV <> :IS_REV "
	                + "OR A.UNIT_ID <> D.OP_UNIT_ID OR A.WAREH_ID <> D.OP_WAREH_ID) ");
	        statement.setBigDecimal("UNIT_ID", stk_unit_id);
	        statement.setString("RTI_NUM", rtiNum);
	        statement.setString("EFFECTIVE", "T");
	        statement.setString("CANCELLED", "F");
	        statement.setString("SUSPENDED", "F");
	        statement.setString("RPO_OP", "TI");
	        statement.setString("IS_REV", "F");
	    	
		    rs = statement.executeQuery();    	
		    
		    if (rs.next()) {
		        count = rs.getInt("CNT");
		    }
		    rs.close();
		    
		    if (count > 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_" +
                        "DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("RTI"),
                    rtiNum));
		    }
        }
    }
}
