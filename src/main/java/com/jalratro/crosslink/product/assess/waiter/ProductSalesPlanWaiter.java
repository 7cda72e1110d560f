/*
 * Reads, lists, inserts, edits and deletes product sales plans, each stored as one PSP header row
 * with PSP_DTL lines, and moves them through a status cycle kept in PROGRESS, SUSPENDED and
 * CANCELLED. PROGRESS starts at 'PG' in add. confirm, redo, check, uncheck, assess and unassess
 * move it between 'PG', 'CN', 'CK' and 'AD', while suspend, resume and abolish flip the two flags.
 * Every write runs on the TxUnit connection and checks a SysUserPaHome permission. Changes to an
 * existing plan also require the session's OWNER_ID to equal the plan's unit, and begin with a
 * conditional UPDATE whose row count proves the plan is in the required state. Failures put the
 * formatted message into the error holder and call TxUnit.setRollback. Transitions can return the
 * refreshed plan through get, and enquireTodo counts plans waiting for a given step.
 */
package com.jalratro.crosslink.product.assess.waiter;

import com.jalratro.crosslink.product.assess.homeintf.ProductSalesPlanAssessHome;
import com.jalratro.crosslink.product.assess.homeintf.ProductSalesPlanHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ProductSalesPlanWaiter implements ProductSalesPlanHome {
    /**
     * Shared header query with no WHERE clause, so callers append their own condition. The unit
     * join is inner, so a plan whose UNIT_ID has no SYS_UNIT row is never returned. Operator,
     * checker and assessor are each looked up twice: through SYS_PRSNL_OWNER, matched on both
     * person and the plan's unit, for the personnel number, and through SYS_PRSNL for the full
     * name. Outer joins keep the plan when either lookup finds nothing. The aliases A to J are
     * referenced by the field map in list, so renaming one means changing both.
     */
    private static final String headerSelect = (new StringBuilder()).append(
        "SELECT ").append(
        "A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " + //2
        "A.PSP_NUM, A.DOC_DATE, A.PSP_NAME, A.FROM_DATE, A.TO_DATE, " + //6
        "A.TTL_WS_QTY , A.TTL_WS_VAL, " + //2
        "A.TTL_RT_QTY, A.TTL_RT_VAL, " + //2
        "A.TTL_WS_FIN_QTY, A.TTL_WS_FIN_VAL, " + //2
        "A.TTL_RT_FIN_QTY, A.TTL_RT_FIN_VAL, " + //2
        "A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " + //4
        "A.CHKR_ID, I.PRSNL_NUM AS CHKR_NUM, J.FULL_NAME AS CHKR_NAME, A.CHK_TIME, " + //4
        "A.ASSR_ID, E.PRSNL_NUM AS ASSR_NUM, F.FULL_NAME AS ASSR_NAME, A.AS_TIME, " + //4
        "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " + //4
        "A.REMARKS " + //1
        "FROM (((((((PSP A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.ASSR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL F ON (A.ASSR_ID = F.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.CHKR_ID = I.PRSNL_ID AND A.UNIT_ID = I.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_PRSNL J ON (A.CHKR_ID = J.PRSNL_ID))").
        toString();

    /**
     * Shared detail query, also without WHERE. Both joins are inner, so a PSP_DTL line whose
     * product or product class row is missing drops out of the result. The aliases C and B are
     * handed to DocProductClassSQLExtender in get, so they must stay as written.
     */
    private static final String detailSelect = (new StringBuilder()).append(
        "SELECT ").append(
        "A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.QTY_DIGIT, " + //6
        "B.COLOR_ID, C.SPEC_GRP_ID, B.SPEC_ID, B.EDITION, " + //4
        "A.WS_UNIT_PRICE, A.WS_QTY, A.WS_VAL, A.RT_UNIT_PRICE, A.RT_QTY, A.RT_VAL, " + //6
        "A.WS_FIN_QTY, A.WS_FIN_VAL, A.RT_FIN_QTY, A.RT_FIN_VAL ," + //4
        "A.REMARKS " + //1
        "FROM (PSP_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " + //
        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)").
        toString();

    /**
     * Fills the header and detail record sets with column layout only. Each query gets the
     * condition 1 = 2, which matches no row, so the result has columns but no rows. Failures
     * return false with the message in error instead of throwing.
     */
    public boolean getStructure(
        VariantHolder<Object> recordSets,
        VariantHolder<String> error) throws RemoteException {

        try {
            // A null holder value is replaced by two fresh TransientRecordSet instances. A
            // caller-supplied array may hold null in either slot to skip that query.
            if(recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet()
                };
            }

            RecordSet headerRecordSet = ((RecordSet[]) recordSets.value)[0];
            RecordSet detailRecordSet = ((RecordSet[]) recordSets.value)[1];

            // One statement object serves both queries and is prepared again for each.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Prepare plan header */
            if(headerRecordSet != null) {
                stmt.prepare(headerSelect + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                    headerRecordSet);
            }

            /** Prepare plan detail */
            if(detailRecordSet != null) {
                stmt.prepare(detailSelect + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                    detailRecordSet);
            }

            return true;
        } catch(Exception ex) {
            // ExceptionFormat writes the message into error; nothing is rethrown from here.
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    /**
     * Loads one plan by its key, an Object array holding the unit id at index 0 and the plan
     * number at index 1. Unlike the write methods, failures are rethrown as RemoteException. A
     * missing plan returns false with a MSG_DOC_DOES_NOT_EXIST message naming the PSP caption and
     * the plan number. The status methods call this through the waiter factory to hand back the
     * refreshed plan.
     */
    public boolean get(
        Object key,
        VariantHolder<Object> recordSets,
        VariantHolder<String> error) throws RemoteException {

        try {
            // A key that is not an Object array with a BigDecimal and a String in those positions
            // fails with ClassCastException, which reaches the caller as RemoteException.
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];
            // With a null holder only existence is tested. An empty holder value gets two
            // TransientRecordSet slots, and a null slot skips that part.
            if(recordSets != null && recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(),
                    new TransientRecordSet()
                };
            }
            RecordSet headerRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[0] : null;
            RecordSet detailRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[1] : null;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // found comes from the header alone; the detail query runs whatever its value.
            boolean found;

            /** Retrieve plan header */
            stmt.prepare(headerSelect + "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            ResultSet resultSet = stmt.executeQuery();
            if(headerRecordSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, headerRecordSet);
                found = headerRecordSet.recordCount() > 0;
            } else {
                // Without a header record set the cursor is advanced once, just to see whether any
                // row exists.
                found = resultSet.next();
            }

            /** Retrieve plan detail */
            if(detailRecordSet != null) {
                // The detail query first passes through DocProductClassSQLExtender with the PSP
                // formula and the aliases C and B, and the key condition is appended after it. The
                // header query gets no such extension.
                stmt.prepare(DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("PSP"),
                	detailSelect, "C;B") +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.PSP_NUM = :PSP_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("PSP_NUM", pspNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), detailRecordSet);
            }

            /** Return result */
            if(!found) {
                // error must be a live holder here, because a missing plan writes into it.
                error.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum);
            }
            return found;
        } catch(Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists plan headers of the session's unit. Checks run in a fixed order: the PRODUCT.ASSESS
     * attribute must be enabled, then PRODUCT_SALES_PLAN_VIEW must be granted, then the user's
     * starting date may narrow the result. Any exception, including a failed check, returns false
     * with the message in error.
     */
    public boolean list(
        Object filter,
        VariantHolder<Object> recordSets,
        VariantHolder<String> error) throws RemoteException {

        try {
            AttributeJudger.checkEnabled("PRODUCT.ASSESS");

            // Here the holder carries one RecordSet, not the two-slot array that get and
            // getStructure use.
            RecordSet headerRecordSet = (RecordSet) recordSets.value;

            // Maps the field names a client filter may use to the qualified columns of
            // headerSelect, so a condition on OPR_NAME becomes one on H.FULL_NAME. A column added
            // to headerSelect needs a matching entry before it can be filtered on.
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("PSP_NUM", "A.PSP_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("PSP_NAME", "A.PSP_NAME");
            fieldMap.put("FROM_DATE", "A.FROM_DATE");
            fieldMap.put("TO_DATE", "A.TO_DATE");
            fieldMap.put("TTL_WS_QTY", "A.TTL_WS_QTY");
            fieldMap.put("TTL_WS_VAL", "A.TTL_WS_VAL");
            fieldMap.put("TTL_RT_QTY", "A.TTL_RT_QTY");
            fieldMap.put("TTL_RT_VAL", "A.TTL_RT_VAL");
            fieldMap.put("TTL_WS_FIN_QTY", "A.TTL_WS_FIN_QTY");
            fieldMap.put("TTL_WS_FIN_VAL", "A.TTL_WS_FIN_VAL");
            fieldMap.put("TTL_RT_FIN_QTY", "A.TTL_RT_FIN_QTY");
            fieldMap.put("TTL_RT_FIN_VAL", "A.TTL_RT_FIN_VAL");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "G.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "H.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "I.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "J.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("ASSR_ID", "A.ASSR_ID");
            fieldMap.put("ASSR_NUM", "E.PRSNL_NUM");
            fieldMap.put("ASSR_NAME", "F.FULL_NAME");
            fieldMap.put("AS_TIME", "A.AS_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");

            StringBuffer wherePart = new StringBuffer();
        	wherePart.append("A.UNIT_ID = :UNIT_ID");
        	// The unit comes from the session's OWNER_ID topic and is always part of the
        	// condition, so only plans of the session's unit are listed.
        	BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        	SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            /** Validate authority first */
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_VIEW", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }
            // getStartingDate fills the holder; a null value leaves DOC_DATE without a lower
            // bound.
            VariantHolder startingDate = new VariantHolder();
            if(!userPaHome.getStartingDate(null, startingDate, error))
            {
            	throw new Exception(error.value);
            }

            // The unit condition is always present, so the AND branch below always runs. The date
            // goes into the SQL text as an eight-digit year, month, day string inside the
            // $STRTODATE$ macro rather than as a bound parameter.
            if(startingDate.value != null) {
            	if (wherePart.length() > 0) {
            		wherePart.append(" AND ");
            	}
            	wherePart.append("(A.DOC_DATE >= $STRTODATE$('").append((new SimpleDateFormat("yyyyMMdd")).format((Date) startingDate.value)).append("'))");
            }
            
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // composeSql builds the final SQL from headerSelect, the fixed unit and date condition
            // and the client filter, which is translated through fieldMap.
            ProvideHelper.composeSql(stmt,
                      headerSelect,
                      wherePart.toString(),
                      "", "", "PSP_NUM",
                      filter, fieldMap);

            // Bound after composeSql, because the :UNIT_ID placeholder exists only once the SQL
            // has been composed.
            stmt.setBigDecimal("UNIT_ID", unitId);
            /** Retrieve plan header */
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), headerRecordSet);

            return true;
        } catch(Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    /**
     * Inserts a new plan from a two-slot DeltaRecordSet array, header in slot 0 and detail in slot
     * 1. Status, operator and zero totals are forced onto the header before saving. The details
     * are then saved and the totals recomputed from them. The saved header and details come back
     * in result as a three-slot array.
     */
    public boolean add(
        Object key,
        Object recordSets,
        VariantHolder<Object> storedKey,
        VariantHolder<Object> result,
        VariantHolder<String> error) throws RemoteException {

        try {
            DeltaRecordSet headerRecordSet = ((DeltaRecordSet[]) recordSets)[0];
            DeltaRecordSet detailRecordSet = ((DeltaRecordSet[]) recordSets)[1];

            // Any other shape, such as two header rows or a record in another state, is rejected
            // before anything is read from the session or written.
            if(!(headerRecordSet.recordCount() == 1 &&
                headerRecordSet.getState(0) == 1)) {
                throw new IllegalArgumentException();
            }
            
            // key[0] is never read here; a new plan always belongs to the session's OWNER_ID unit.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            /** Validate authority first */
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_ADD", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Generate key of header */
            String pspNum;
            // A caller-supplied number wins. key may be null, or hold null at index 1, to get a
            // generated number instead.
            if(key != null && ((Object[])key)[1] != null) {
                pspNum = (String)((Object[]) key)[1];
            } else {
	            SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
    	        // Takes the next PSP_NUM for this unit from the reference number service, with 1
    	        // as the third argument.
    	        pspNum = (String) sysRefNumberHome.fetch("PSP_NUM", unitId, 1);
            }
            // storedKey is set before any write. If a later step fails, it still holds this key
            // while the transaction is marked for rollback.
            storedKey.value = new Object[] {unitId, pspNum};

            /** Perform save operation and fill-in some information */
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            // A DOC_DATE sent by the client is kept; an empty one becomes the server's current
            // time.
            if(headerRecordSet.getNewRecord(0).getField("DOC_DATE").isNull())
            	headerRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
            // Totals start at zero. They stay zero for a plan saved without detail lines and are
            // replaced by the aggregated values otherwise.
            headerRecordSet.getNewRecord(0).getField("TTL_WS_QTY").setNumber(BigDecimal.ZERO);
            headerRecordSet.getNewRecord(0).getField("TTL_WS_VAL").setNumber(BigDecimal.ZERO);
            headerRecordSet.getNewRecord(0).getField("TTL_RT_QTY").setNumber(BigDecimal.ZERO);
            headerRecordSet.getNewRecord(0).getField("TTL_RT_VAL").setNumber(BigDecimal.ZERO);
            // Operator id, number and name come from the session and override anything the client
            // sent. OP_TIME uses server time from SysInformationHome, not the local clock.
            headerRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            headerRecordSet.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            headerRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            headerRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // Every new plan starts at PROGRESS 'PG' with all three flags 'F', the state that
            // modify, confirm, remove and abolish all accept.
            headerRecordSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
            headerRecordSet.getNewRecord(0).getField("PROGRESS").setString("PG");
            headerRecordSet.getNewRecord(0).getField("SUSPENDED").setString("F");
            headerRecordSet.getNewRecord(0).getField("CANCELLED").setString("F");

            // One ResolveHelper writes both header and detail. foreignKeyValues is set once and
            // left in place when table switches to PSP_DTL.
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "PSP";
            resolveHelper.option = 1;
            HashMap<String, Object> foreignKeys = new HashMap<String, Object>();
            foreignKeys.put("UNIT_ID", unitId);
            foreignKeys.put("PSP_NUM", pspNum);
            resolveHelper.foreignKeyValues = foreignKeys;
            // These columns are left out of the header insert; the finance totals and the checker
            // and assessor fields are written only by check, assess and their reversals.
            resolveHelper.omitFields = new String[] {"TTL_WS_FIN_QTY",
            										 "TTL_WS_FIN_VAL",
            										 "TTL_RT_FIN_QTY",
            										 "TTL_RT_FIN_VAL",
            										 "CHKR_ID",
            										 "CHK_TIME",
            										 "ASSR_ID",
            										 "AS_TIME"};
            resolveHelper.save(headerRecordSet);

            // With no detail records, the detail save and the aggregation are skipped, and the
            // totals keep the zeros set above.
            if(detailRecordSet.recordCount() > 0) {
            	resolveHelper.table = "PSP_DTL";
                resolveHelper.omitFields = new String[] {"WS_FIN_QTY",
						 								 "WS_FIN_VAL",
						 								 "RT_FIN_QTY",
						 								 "RT_FIN_VAL"};
                resolveHelper.save(detailRecordSet);
                // Each Aggregate pairs a PSP_DTL column with the PSP column it feeds. The results
                // are read back by position, so index 0 to 3 below must follow WS_QTY, WS_VAL,
                // RT_QTY, RT_VAL as listed here.
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                	new ResolveHelper.Aggregate(0,
                			"WS_QTY", "TTL_WS_QTY"),
                	new ResolveHelper.Aggregate(0,
                			"WS_VAL", "TTL_WS_VAL"),
                	new ResolveHelper.Aggregate(0,
                			"RT_QTY", "TTL_RT_QTY"),
                	new ResolveHelper.Aggregate(0,
                			"RT_VAL", "TTL_RT_VAL")};
                // Must run after the detail save so the new lines are included in the sums.
                Object[] aggregated = resolveHelper.aggregate(aggregates, "PSP");
                // Copies the computed totals into the in-memory header so the header returned to
                // the client carries them.
                if(headerRecordSet.recordCount() == 1) {
                	headerRecordSet.getNewRecord(0).getField("TTL_WS_QTY").setNumber((BigDecimal) aggregated[0]);
                	headerRecordSet.getNewRecord(0).getField("TTL_WS_VAL").setNumber((BigDecimal) aggregated[1]);
                	headerRecordSet.getNewRecord(0).getField("TTL_RT_QTY").setNumber((BigDecimal) aggregated[2]);
                	headerRecordSet.getNewRecord(0).getField("TTL_RT_VAL").setNumber((BigDecimal) aggregated[3]);
                }
            }

            /** Put result into deltaRecordSet and return it */
            DeltaRecordSet[] resultRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
            // Header and detail are copied into the return array; slot 2 is left empty.
            RecordSetHelper.saveToDeltaRecordSet(headerRecordSet, resultRecordSets[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailRecordSet, resultRecordSets[1]);
            result.value = resultRecordSets;

            return true;
        } catch(Exception ex) {
            ExceptionFormat.format(ex, error);
            // Marks the shared transaction for rollback, undoing the header insert when a later
            // step such as the detail save fails.
            TxUnit.setRollback();
            return false;
        }
    }
    
    /**
     * Saves edits to an existing plan. The key may be renumbered first. Then the owner check, the
     * PRODUCT_SALES_PLAN_MODIFY check and the 'PG' state guard run. Only after all three do the
     * header and detail writes and the total recomputation follow.
     */
    public boolean modify(
    	    Object key,
    	    Object recordSets,
    	    VariantHolder<Object> storedKey,
    	    VariantHolder<Object> result,
    	    VariantHolder<String> error) throws RemoteException {

    	    try {
    	        DeltaRecordSet headerRecordSet = ((DeltaRecordSet[]) recordSets)[0];
    	        DeltaRecordSet detailRecordSet = ((DeltaRecordSet[]) recordSets)[1];

    	        // The single header record must have state 2, where add requires state 1, so a
    	        // delta built for one method is rejected by the other.
    	        if(!(headerRecordSet.recordCount() == 1 &&
    	            headerRecordSet.getState(0) == 2)) {
    	            throw new IllegalArgumentException();
    	        }

    	        ResolveHelper resolveHelper = new ResolveHelper();
                resolveHelper.db = TxUnit.getConnection();

    	        // A null storedKey means the plan keeps its key, and key is taken as the stored
    	        // one.
    	        if(storedKey.value == null) {
    				storedKey.value = key;
    	        } else { //Move key here...
    	        	// The unit is compared with compareTo, so 5 and 5.00 count as the same unit,
    	        	// while the number uses equals and is case-sensitive.
    	        	BigDecimal oldUnitId = (BigDecimal) ((Object[]) storedKey.value)[0], newUnitId = (BigDecimal) ((Object[])key)[0];
    	        	String oldPchNum = (String) ((Object[]) storedKey.value)[1], newPchNum = (String) ((Object[])key)[1];
    	            if(newUnitId.compareTo(oldUnitId) != 0 || !newPchNum.equals(oldPchNum)) {
        	            resolveHelper.table = "PSP";
        	            resolveHelper.childTables = new String[] {"PSP_DTL"};
       					// changeKey runs on PSP with PSP_DTL as its child table. It happens before
       					// the owner and permission checks below, so a failure there rolls the key
       					// change back through setRollback.
       					resolveHelper.changeKey(key, storedKey.value);
       					// Reset so the later save calls on this helper do not carry the child
       					// table setting.
       					resolveHelper.childTables = null;
    	            }
    	        }
                // Every step below uses the key read from storedKey.value.
                BigDecimal unitId = (BigDecimal) ((Object[]) storedKey.value)[0];
                String profitNum = (String) ((Object[]) storedKey.value)[1];

            	/** Verify current user's owner permission */
    	        if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
    	        	throw new IllegalArgumentException();

    	        SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
    	        /** Validate authority */
	            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_MODIFY", Global.UNKNOWN_ID, error)) {
	                throw new Exception(error.value);
	            }

	            // The no-op UPDATE matches only a 'PG' plan that is neither suspended nor
	            // cancelled. Anything other than exactly one affected row raises
	            // MSG_DOC_CAN_NOT_BE_MODIFIED. The database also holds the matched row until the
	            // transaction ends, so a concurrent status change on the same plan waits.
	            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            	/** Try to lock it */
            	stmt.prepare("UPDATE PSP SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS" +
            				" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            	stmt.setBigDecimal("UNIT_ID", unitId);
            	stmt.setString("PSP_NUM", profitNum);
            	stmt.setString("PROGRESS", "PG");
            	stmt.setString("SUSPENDED", "F");
            	stmt.setString("CANCELLED", "F");
            	if(stmt.executeUpdate() != 1)
    	            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                                   DataModel.getDefault().getCaption("PSP"), profitNum));

    	        /** Perform save operation and fill-in some information */
    	        Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
                // As in add, an empty DOC_DATE becomes the server's current time, and the operator
                // fields are rewritten for the current user.
                if(headerRecordSet.getNewRecord(0).getField("DOC_DATE").isNull())
                	headerRecordSet.getNewRecord(0).getField("DOC_DATE").setDate(now);
    	        headerRecordSet.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
    	        headerRecordSet.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
    	        headerRecordSet.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
    	        headerRecordSet.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
    	        resolveHelper.table = "PSP";
    	        resolveHelper.option = 1;
	            HashMap<String, Object> foreignKeys = new HashMap<String, Object>();
	            foreignKeys.put("UNIT_ID", unitId);
	            foreignKeys.put("PSP_NUM", profitNum);
	            resolveHelper.foreignKeyValues = foreignKeys;
	            // Beyond the columns omitted in add, EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED
	            // are excluded, so modify never changes the status; only the transition methods
	            // do.
	            resolveHelper.omitFields = new String[] {"TTL_WS_FIN_QTY",
						 								 "TTL_WS_FIN_VAL",
						 								 "TTL_RT_FIN_QTY",
						 								 "TTL_RT_FIN_VAL",
						 								 "CHKR_ID",
						 								 "CHK_TIME",
						 								 "ASSR_ID",
						 								 "AS_TIME",
						 								 "EFFECTIVE",
						 								 "PROGRESS",
						 								 "SUSPENDED",
						 								 "CANCELLED"};
    	        resolveHelper.save(headerRecordSet);

                // When the delta has no detail records, neither the lines nor the header totals
                // are recomputed here.
                if(detailRecordSet.recordCount() > 0) {
                	resolveHelper.table = "PSP_DTL";
	                resolveHelper.omitFields = new String[] {"WS_FIN_QTY",
							 								 "WS_FIN_VAL",
							 								 "RT_FIN_QTY",
							 								 "RT_FIN_VAL"};
                    resolveHelper.save(detailRecordSet);
    	            ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                    	new ResolveHelper.Aggregate(0,
                    			"WS_QTY", "TTL_WS_QTY"),
                        new ResolveHelper.Aggregate(0,
                        		"WS_VAL", "TTL_WS_VAL"),
                        new ResolveHelper.Aggregate(0,
                        		"RT_QTY", "TTL_RT_QTY"),
                        new ResolveHelper.Aggregate(0,
                        		"RT_VAL", "TTL_RT_VAL")  	
                    };
	                // Runs after the detail save, so the totals reflect the lines as just written.
	                Object[] aggregated = resolveHelper.aggregate(aggregates, "PSP");
	                if(headerRecordSet.recordCount() == 1) {
	                	headerRecordSet.getNewRecord(0).getField("TTL_WS_QTY").setNumber((BigDecimal) aggregated[0]);
	                	headerRecordSet.getNewRecord(0).getField("TTL_WS_VAL").setNumber((BigDecimal) aggregated[1]);
	                	headerRecordSet.getNewRecord(0).getField("TTL_RT_QTY").setNumber((BigDecimal) aggregated[2]);
	                	headerRecordSet.getNewRecord(0).getField("TTL_RT_VAL").setNumber((BigDecimal) aggregated[3]);
	                }
                }
                
    	        /** Put result into deltaRecordSet and return it */
                DeltaRecordSet[] resultRecordSets = new DeltaRecordSet[] {new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
                // Returns the same three-slot shape as add.
                RecordSetHelper.saveToDeltaRecordSet(headerRecordSet, resultRecordSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(detailRecordSet, resultRecordSets[1]);
                result.value = resultRecordSets;

    	        return true;
    	    } catch(Exception ex) {
    	        ExceptionFormat.format(ex, error);
    	        TxUnit.setRollback();
    	        return false;
    	    }
    	}

 	/**
 	 * Deletes a plan together with its lines. Here the owner check runs before the permission
 	 * check, the reverse of the transition methods. The plan must be 'PG' or 'CN', not suspended
 	 * and not cancelled, and the guarding UPDATE must affect exactly one row. An audit entry
 	 * follows the delete.
 	 */
 	public boolean remove(Object key, VariantHolder<String> error) throws RemoteException
	{
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

        	/** Verify current user's owner permission */
	        if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
	        	throw new IllegalArgumentException();

	        /** Validate authority */
	        SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_DELETE", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
        	stmt.prepare("UPDATE PSP SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED" +
						" AND CANCELLED = :CANCELLED");
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
        	if(stmt.executeUpdate() != 1) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

        	ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
        	resolveHelper.table = "PSP";
        	resolveHelper.childTables = new String[] {"PSP_DTL"};
		    // removeByKey gets the whole key array, with PSP_DTL configured as the child table of
		    // PSP.
		    resolveHelper.removeByKey(key);

            // The audit parameters are the session's OWNER_CODE and the plan number; every audited
            // method uses this same pair.
            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_DELETE", auditParams);

			return true;
		} catch(Exception ex){
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves PROGRESS from 'PG' to 'CN' in one conditional UPDATE that also requires the plan to be
	 * unsuspended and not cancelled. Permission is checked before ownership. On success the
	 * PRODUCT_SALES_PLAN_CONFIRMED event is broadcast; no audit entry is written.
	 */
	public boolean confirm(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException
	{
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

            /** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_CONFIRM", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
        	stmt.prepare("UPDATE PSP SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS" +
        			" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
        	// Zero affected rows means the plan was absent or in another state, and raises
        	// MSG_DOC_CAN_NOT_BE_CONFIRMED.
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

            /*
             * Broadcast this event .
             */
            SysMessageHome messageHome = WaiterFactory.getWaiter(SysMessageHome.class);
             // The broadcast carries the plan number as its parameter and a key string; for unit 7
             // and plan P01 the string reads UNIT_ID=7;PSP_NUM=P01.
             messageHome.broadcast(
                 "PRODUCT_SALES_PLAN_CONFIRMED",
                 unitId,
                 Global.UNKNOWN_ID,
                 new Object[] { pspNum },
                 "UNIT_ID=" + unitId + ";" +
                 "PSP_NUM" + "=" + pspNum);

            // With a bill holder the plan is reloaded through the ProductSalesPlanHome waiter, and
            // the found flag from get becomes the result. Without a holder the method returns
            // true.
            return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex){
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses confirm, moving PROGRESS from 'CN' back to 'PG' under the same unsuspended,
	 * not-cancelled condition, after which modify and confirm accept the plan again. It neither
	 * broadcasts nor audits.
	 */
	public boolean redo(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException
	{
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

			/** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_REDO", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
        	stmt.prepare("UPDATE PSP SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS" +
				" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PG");
        	// Zero rows raises MSG_DOC_CAN_NOT_BE_REDONE, for example when the plan is still 'PG'
        	// or has already been checked.
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}
			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex){
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Moves a 'CN' plan to 'CK', sets EFFECTIVE to 'T' and records the checker, all in one
	 * conditional UPDATE. After success it broadcasts PRODUCT_SALES_PLAN_CHECKED and writes a
	 * PRODUCT_SALES_PLAN_CHECK audit entry.
	 */
	public boolean check(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException
	{
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

            /** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_CHECK", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            /** Retrieve server time */
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
            stmt.prepare("UPDATE PSP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME" +
        			" WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("NEW_EFFECTIVE", "T");
            // CHKR_ID comes from the session's USER_ID topic. CHK_TIME is the server time read
            // above, converted to a Timestamp.
            stmt.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

			/** Broadcast the event **/
		    SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
		    sysMessageHome.broadcast("PRODUCT_SALES_PLAN_CHECKED",
		    		unitId, Global.UNKNOWN_ID, new Object[] {pspNum},
		    		"UNIT_ID=" + unitId + ";" +
		    		"PSP_NUM" + "=" + pspNum);

            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_CHECK", auditParams);

			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex) {
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses check: PROGRESS goes from 'CK' back to 'CN', EFFECTIVE back to 'F', and the checker
	 * id and time become NULL. An assessed plan is already 'AD' and must be unassessed first. The
	 * change is audited but not broadcast.
	 */
	public boolean uncheck(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException
	{
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

            /** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_UNCHECK", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("UPDATE PSP SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL" +
        			" WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            stmt.setString("NEW_EFFECTIVE", "F");
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_UNCHECK", auditParams);

			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex) {
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Computes finance figures for a checked plan. A guard UPDATE requires 'CK', not suspended and
	 * not cancelled. ProductSalesPlanAssessHome.report then produces the results, which fill the
	 * four finance columns of PSP_DTL and are summed into the PSP finance totals. Only after that
	 * does PROGRESS become 'AD' with assessor and time, followed by the broadcast and the audit.
	 */
	public boolean assess(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException {
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

            /** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_CALCULATE", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            /** Retrieve server time */
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

            // This guard only needs a non-zero count, and the row it touches stays held until the
            // report and the updates below finish.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
            stmt.prepare("UPDATE PSP SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ASSESS"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

        	/** Get detailed result */
        	ProductSalesPlanAssessHome reportHome = WaiterFactory.getWaiter(ProductSalesPlanAssessHome.class);
        	// The report is grouped with PROD_GRP_BY set to PRODUCT and writes into an empty
        	// RecordSet.
        	HashMap<String, Object> groupBy = new HashMap<String, Object>();
        	groupBy.put("PROD_GRP_BY", "PRODUCT");
        	VariantHolder<Object> resultSet = new VariantHolder<Object>();
        	resultSet.value = new RecordSet();
        	// A false result already carries its message in error; it is rethrown so the whole
        	// assessment rolls back.
        	if(!reportHome.report(unitId, pspNum, groupBy, resultSet, error)) {
        		throw new Exception(error.value);
        	}

        	/** Update the detail table and fill-in finance information */
        	ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "PSP_DTL";
            HashMap<String, Object> foreignKeys = new HashMap<String, Object>();
            foreignKeys.put("UNIT_ID", unitId);
            foreignKeys.put("PSP_NUM", pspNum);
            resolveHelper.foreignKeyValues = foreignKeys;
            // fillIn writes the four listed columns from the report rows into PSP_DTL for this
            // unit and number, with null as the last argument.
            resolveHelper.fillIn((RecordSet) resultSet.value, new String[] {"WS_FIN_QTY",
                										  "WS_FIN_VAL", "RT_FIN_QTY",
                										  "RT_FIN_VAL"}, null);
           	ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
           		new ResolveHelper.Aggregate(0,
           				"WS_FIN_QTY", "TTL_WS_FIN_QTY"),
           		new ResolveHelper.Aggregate(0,
           				"WS_FIN_VAL", "TTL_WS_FIN_VAL"),
           		new ResolveHelper.Aggregate(0,
                		"RT_FIN_QTY", "TTL_RT_FIN_QTY"),
                new ResolveHelper.Aggregate(0,
                		"RT_FIN_VAL", "TTL_RT_FIN_VAL")
           	};
            // Sums the freshly filled detail finance columns into the header's finance totals. No
            // header record is held in memory here, so nothing is copied back.
            resolveHelper.aggregate(aggregates, "PSP");

            // This UPDATE has no status condition: the guard in the same transaction already
            // required 'CK', and no step in between changes PROGRESS.
            stmt.prepare("UPDATE PSP SET PROGRESS = :NEW_PROGRESS, ASSR_ID = :ASSR_ID, AS_TIME = :AS_TIME" +
        			" WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("NEW_PROGRESS", "AD");
            stmt.setBigDecimal("ASSR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            stmt.setTimestamp("AS_TIME", new Timestamp(now.getTime()));
            stmt.executeUpdate();

			/** Broadcast the event **/
		    SysMessageHome sysMessageHome = WaiterFactory.getWaiter(SysMessageHome.class);
		    // Uses the same parameter and key string format as the broadcasts in confirm and
		    // check.
		    sysMessageHome.broadcast("PRODUCT_SALES_PLAN_CALCULATED",
		    		unitId, Global.UNKNOWN_ID, new Object[] {pspNum},
                    "UNIT_ID=" + unitId + ";" +
                    "PSP_NUM" + "=" + pspNum);

            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_CALCULATE", auditParams);

			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex) {
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Reverses assess with three updates in a fixed order. First 'AD' goes back to 'CK' as the
	 * guard. Then the header finance totals and the assessor fields are cleared. Last, the finance
	 * columns of every detail line are cleared.
	 */
	public boolean unassess(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException
	{
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

            /** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_UNCALCULATE", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
        	stmt.prepare("UPDATE PSP SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS" +
        			" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROGRESS", "AD");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNASSESS"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

        	/** Now clear aggregated details */
        	stmt.prepare("UPDATE PSP SET TTL_WS_FIN_QTY = NULL, TTL_WS_FIN_VAL = NULL, TTL_RT_FIN_QTY = NULL, TTL_RT_FIN_VAL = NULL" +
        			", ASSR_ID = NULL, AS_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS = :PROGRESS" +
        			" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        	// This WHERE requires 'CK', which matches only because the guard has just set it, so
        	// the two statements cannot swap order.
        	stmt.setBigDecimal("UNIT_ID", unitId);
        	stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
        	stmt.executeUpdate();

        	/** Clear line details */
        	stmt.prepare("UPDATE PSP_DTL SET WS_FIN_QTY = NULL, WS_FIN_VAL = NULL, RT_FIN_QTY = NULL, RT_FIN_VAL = NULL" +
        			" WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM ");
        	// Detail lines are cleared by key alone, with no status condition, since the guard has
        	// already passed.
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
        	stmt.executeUpdate();

            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_UNCALCULATE", auditParams);

			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex) {
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets SUSPENDED to 'T' for a plan that is not 'AD' and not cancelled. Every other transition,
	 * plus modify and remove, requires SUSPENDED 'F', so a suspended plan stays frozen until
	 * resume.
	 */
	public boolean suspend(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException {
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

			/** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_SUSPEND", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
        	stmt.prepare("UPDATE PSP SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS <> :PROGRESS" +
        					" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            // The test is PROGRESS <> 'AD', so 'PG', 'CN' and 'CK' all qualify; a 'CK' plan can be
            // suspended, an assessed one cannot.
            stmt.setString("PROGRESS", "AD");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "T");
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_SUSPEND", auditParams);

			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex) {
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Clears SUSPENDED back to 'F' when it is 'T' and the plan is not cancelled. PROGRESS is not
	 * tested, so the plan resumes at whatever step it had reached.
	 */
	public boolean resume(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException {
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

			/** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_RESUME", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
        	stmt.prepare("UPDATE PSP SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM" +
        			" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("SUSPENDED", "T");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "F");
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_RESUME", auditParams);

			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex) {
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Sets CANCELLED to 'T' for a plan in 'PG', 'CN' or 'CK' that is not suspended. Every method
	 * here, resume included, requires CANCELLED 'F', so an abolished plan can no longer change
	 * through this class. An 'AD' plan must be unassessed before it can be abolished.
	 */
	public boolean abolish(Object key, VariantHolder<Object> bill, VariantHolder<String> error) throws RemoteException {
		try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String pspNum = (String) ((Object[]) key)[1];

            /** Validate authority */
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            if(!userPaHome.validate(null, "PRODUCT_SALES_PLAN_ABOLISH", Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }

            /** Verify current user's owner permission */
            if(!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            /** Try to lock it */
        	stmt.prepare("UPDATE PSP SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND PSP_NUM = :PSP_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3)" +
					" AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
        	stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("PSP_NUM", pspNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_CANCELLED", "T");
        	if(stmt.executeUpdate() == 0) {
		        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                                   DataModel.getDefault().getCaption("PSP"), pspNum));
        	}

            Object[] auditParams = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), pspNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "PRODUCT_SALES_PLAN_ABOLISH", auditParams);

			return bill == null ? true : WaiterFactory.getWaiter(ProductSalesPlanHome.class).get(key, bill, error);
		} catch(Exception ex) {
			ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * Counts the unit's plans waiting for the step named by the suffix of loginId. It returns the
	 * count and the marshalled condition so the caller can list the same plans. There is no error
	 * holder: any exception returns false and may leave count and filter unset.
	 */
	public boolean enquireTodo(Object loginKey, String loginId, BigDecimal[] topics,
			VariantHolder<Integer> count, VariantHolder<String> filter, VariantHolder<String> packageName)
	{
		try {
			// The unit id is taken from index 1 of loginKey, unlike plan keys, where the unit sits
			// at index 0.
			BigDecimal unitId = (BigDecimal) ((Object[]) loginKey)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			// The root is an AND node, and each leaf appended below becomes one more conjunct.
			ConditionTree condition = new ConditionTree();
			condition.setRoot(new ConditionJointNode("AND"));

			// TO_CONFIRM selects 'PG', TO_CHECK 'CN' and TO_CALCULATE 'CK', the states from which
			// confirm, check and assess start.
			if(loginId.endsWith("TO_CONFIRM")) {
				ConditionLeafNode conLeaf = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				conLeaf.setString("PG");
				condition.addChildLast(condition.getRoot(), conLeaf);
			} else if(loginId.endsWith("TO_CHECK")) {
				ConditionLeafNode conLeaf = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				conLeaf.setString("CN");
				condition.addChildLast(condition.getRoot(), conLeaf);
			} else if(loginId.endsWith("TO_CALCULATE")) {
				ConditionLeafNode conLeaf = new ConditionLeafNode(
						"PROGRESS", 22, "=");
				conLeaf.setString("CK");
				condition.addChildLast(condition.getRoot(), conLeaf);
			} else {
				// Any other suffix adds a PROGRESS leaf with the ISN operator and no value.
				ConditionLeafNode conLeaf = new ConditionLeafNode("PROGRESS",
						22, "ISN");
				condition.addChildLast(condition.getRoot(), conLeaf);
			}

			// Suspended and cancelled plans are never counted, whatever the suffix.
			ConditionLeafNode conLeaf = new ConditionLeafNode(
					"CANCELLED", 22, "=");
			conLeaf.setString("F");
			condition.addChildLast(condition.getRoot(), conLeaf);

			conLeaf = new ConditionLeafNode(
					"SUSPENDED", 22, "=");
			conLeaf.setString("F");
			condition.addChildLast(condition.getRoot(), conLeaf);

			SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
			// Default window of 3 days. It stays in use whenever the parameter is missing,
			// unparsable or has no PSP entry, since the block swallows every exception.
			Integer traceDays = 3;
			try {
				PatternedCodeTable patternedCodeTable = new PatternedCodeTable(sysParameterHome.getValue("TODO_TRACE_DAYS"));
				traceDays = new Integer(patternedCodeTable.get(new String[] {"PSP"}, null));
			} catch(Exception ex) {}

			Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
			Calendar anHourAgo = Calendar.getInstance();
			anHourAgo.setTime(now);
			// The cutoff is server time minus traceDays days, time of day included. With 3, a
			// DOC_DATE four days back is excluded and one two days back is counted, and the leaf
			// compares with a strict greater-than.
			anHourAgo.add(Calendar.DATE, -traceDays.intValue());
			Date anHourAgoDate = anHourAgo.getTime();

			conLeaf = new ConditionLeafNode(
					"DOC_DATE", 11, ">");
			conLeaf.setDate(anHourAgoDate);
			condition.addChildLast(condition.getRoot(), conLeaf);

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("filter", condition);
			// Counts PSP rows for the bound unit that meet the condition tree passed as the filter
			// parameter. No field map is given, and the leaf names are PSP column names.
			ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM PSP", "UNIT_ID = :UNIT_ID", "", "", "" , params, null);
			stmt.setBigDecimal("UNIT_ID", unitId);
			ResultSet resultSet = stmt.executeQuery();
			// COUNT(*) always returns one row, and the else branch sets 0 as a fallback.
			if(resultSet.next()) {
				count.value = resultSet.getInt("CNT");
			} else {
				count.value = 0;
			}
			stmt.close();
			// Marshalled after counting, so the returned filter is exactly the tree the count
			// used.
			filter.value = new String(condition.marshal());
			return true;
		} catch(Exception ex) {
			// Failures are swallowed without any message; the caller sees only false.
			return false;
		}
	}

}
