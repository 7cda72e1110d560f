/*
 * Serves gift coupon bills stored as a header row in GCB with detail lines in GCB_DTL, covering
 * structure, single read, filtered list, insert, update and delete, plus the state changes on the
 * PROGRESS and CANCELLED columns. Every call identifies a bill by a two-element key of shop id and
 * bill number and exchanges data as a two-slot array, header first and detail second. New bills
 * are saved in PG; modify needs PG, confirm moves PG to CN, redo moves CN back to PG, execute
 * moves CN to EX and sets EFFECTIVE after fiscal, shop and coupon checks, and remove and abolish
 * accept PG or CN. All methods share the transaction connection from TxUnit. Every writing method
 * catches its own errors, formats them into errorMessage and marks the transaction for rollback,
 * so checks placed after a state update undo that update when they fail.
 */
package com.jalratro.crosslink.retail.coupon.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.retail.coupon.homeintf.GiftCouponBillHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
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
import com.jalratro.econnect.util.DateUtilities;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * The key is an Object[] holding the shop id as BigDecimal and the bill number as String. Read
 * methods fill RecordSet arrays, while add and modify take DeltaRecordSet arrays and hand back new
 * ones. The progress codes PG, CN and EX and the T/F flags are string literals repeated in each
 * guarding UPDATE, so changing a state rule means editing every statement that lists them.
 */
public class GiftCouponBillWaiter implements GiftCouponBillHome {
	/**
	 * Holds the messages this handler raises itself: fiscal date out of range, inactive shop, and
	 * RLB already used in another bill. The bundle is named after this package plus ".Res" and is
	 * loaded once at class initialisation, so a missing bundle breaks class loading rather than a
	 * single call.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(GiftCouponBillWaiter.class.getPackage().getName()
            + ".Res");
	/**
	 * Keeps no instance state; every method works only from its arguments, the session context and
	 * the transaction connection.
	 */
	public GiftCouponBillWaiter() {
	}

	/**
	 * The shop number and name come from inner joins with SHOP, SYS_UNIT_OWNER (matched on the
	 * shop's owner) and SYS_UNIT, so a bill lacking any of those rows is not returned. The
	 * operator and executor number and name come from left outer joins, so a bill not yet executed
	 * still appears, with null EXTR_NUM and EXTR_NAME. The inner select exposes OWNER_ID, which
	 * list filters on. Each caller appends its own WHERE clause to this text.
	 */
	private static final String billSelectSql =
            "SELECT A.SHOP_ID, A.SHOP_NUM, A.SHOP_NAME, A.GCB_NUM, A.DOC_DATE, A.FSCL_DATE, " +
            "A.TTL_SELL_VAL, A.TTL_PS_VAL, A.OPR_ID, D.PRSNL_NUM AS OPR_NUM, E.FULL_NAME AS OPR_NAME, " +
            "A.OP_TIME, A.EXTR_ID, F.PRSNL_NUM AS EXTR_NUM, G.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, " +
            "A.EFFECTIVE, A.PROGRESS, A.CANCELLED, A.REMARKS, A.SYN_SN " +
            "FROM $@ACCESS@(((($(" +
            " SELECT A.*, B.OWNER_ID, C.UNIT_NAME AS SHOP_NAME, B.UNIT_NUM AS SHOP_NUM" +
            " FROM (((GCB A INNER JOIN SHOP D ON (A.SHOP_ID = D.SHOP_ID))" +
            " INNER JOIN SYS_UNIT_OWNER B ON (D.SHOP_ID = B.UNIT_ID AND D.OWNER_ID = B.OWNER_ID))" +
            " INNER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)))A" +
            " LEFT OUTER JOIN SYS_PRSNL_OWNER D ON (A.OPR_ID = D.PRSNL_ID AND A.OWNER_ID=D.OWNER_ID)$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_PRSNL E ON (A.OPR_ID = E.PRSNL_ID)$@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.EXTR_ID = F.PRSNL_ID AND A.OWNER_ID=F.OWNER_ID) $@ACCESS@)$" +
            " LEFT OUTER JOIN SYS_PRSNL G ON (A.EXTR_ID = G.PRSNL_ID) $@ACCESS@)$ ";

    /**
     * Detail lines carry the RLB_NUM reference that execute checks, plus the SELL_VAL and PS_VAL
     * values that add and modify aggregate into the header totals. Callers append the WHERE
     * clause.
     */
    private static final String detailSelectSql =
            "SELECT RLB_NUM, LINE_NUM, SELL_VAL, PS_VAL, REMARKS FROM GCB_DTL ";

    /**
     * Fills the record sets with their column layout but no rows: WHERE 1 = 2 matches nothing, so
     * loadFromResultSet picks up only the columns. A null holder value gets two new
     * TransientRecordSets. A caller passing its own array can leave either slot null to skip that
     * query. Errors are formatted into errorMessage and reported as false, not thrown.
     */
    public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> errorMessage) throws RemoteException{

        try {

            if (recordSets.value == null){
                recordSets.value = new RecordSet[] {
                                                          new TransientRecordSet(),
                                                          new TransientRecordSet()
                };
            }

            RecordSet billRs = ((RecordSet[])recordSets.value)[0];
            RecordSet detailRs = ((RecordSet[])recordSets.value)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (billRs != null){
                //语句: 单据结构 Bill Structure
                ns.prepare(billSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), billRs);
            }
            if (detailRs != null){
                //语句: 单据明细结构 Bill Detail Structure
                ns.prepare(detailSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs);
            }

            ns.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            return false;
        }
    }

    /**
     * Loads one bill and its lines by key. recordSets, or either of its slots, may be null, which
     * makes the call an existence test: without a header set, the presence of a first result row
     * decides the answer. The detail query runs whenever a detail set is given, even when the
     * header was not found, and then comes back empty. Unlike the other methods, failures are
     * rethrown as RemoteException. A missing bill is not an exception: the method returns false
     * with MSG_DOC_DOES_NOT_EXIST naming the GCB caption and the bill number.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
                       VariantHolder<String> errorMessage) throws RemoteException {

        try {
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
            String flowNum = (String) ((Object[]) key)[1];

            if (recordSets != null && recordSets.value == null){
                recordSets.value = new RecordSet[] {
                                                          new TransientRecordSet(),
                                                          new TransientRecordSet()
                };
            }

            RecordSet billRs = (recordSets != null) ? ((RecordSet[])recordSets.value)[0] : null;
            RecordSet detailRs = (recordSets != null) ? ((RecordSet[])recordSets.value)[1] : null;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            boolean result = true;

            ns.prepare(billSelectSql + " WHERE A.SHOP_ID = :SHOP_ID AND A.GCB_NUM = :GCB_NUM");
            ns.setBigDecimal("SHOP_ID", shopId);
            ns.setString("GCB_NUM", flowNum);
            ResultSet rs = ns.executeQuery();
            if (billRs != null) {
                RecordSetHelper.loadFromResultSet(rs, billRs);
                result = (billRs.recordCount() > 0);
            } else {
                // Only whether a row exists matters here, so the result set is closed without
                // reading any column.
                result = rs.next();
                rs.close();
            }

            if (detailRs != null) {
                //语句: 单据明细列表 Bill Detail List
                ns.prepare(detailSelectSql + " WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM");
                ns.setBigDecimal("SHOP_ID", shopId);
                ns.setString("GCB_NUM", flowNum);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), detailRs);
            }

            if (!result) {
                //信息: 单据不存在
                //0: 表名
                //1: 主键
                errorMessage.value = MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("GCB"),
                        flowNum);
            }

            ns.close();
            return result;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Lists the current owner's bills, narrowed by the caller's conditions and by the user's
     * viewing rights. recordSets.value must already hold a single RecordSet, not an array, and it
     * receives the rows. AttributeJudger.checkEnabled runs first, so an exception it raises ends
     * the call with false before any query.
     */
    public boolean list(Object conditions, VariantHolder<Object> recordSets,
                        VariantHolder<String> errorMessage) throws RemoteException {
        try {
        	AttributeJudger.checkEnabled("RETAIL.GIFT-COUPON");
            RecordSet rs = (RecordSet) recordSets.value;

            // Translates the column names callers use in conditions into the qualified expressions
            // of billSelectSql. A condition on OPR_NAME, for example, becomes one on E.FULL_NAME
            // inside the joined query.
            HashMap fieldMap = new HashMap();
            fieldMap.put("SHOP_ID", "A.SHOP_ID");
            fieldMap.put("SHOP_NUM", "A.SHOP_NUM");
            fieldMap.put("SHOP_NAME", "A.SHOP_NAME");
            fieldMap.put("GCB_NUM", "A.GCB_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
            fieldMap.put("TTL_SELL_VAL", "A.TTL_SELL_VAL");
            fieldMap.put("TTL_PS_VAL", "A.TTL_PS_VAL");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "D.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "E.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("EXTR_ID", "A.EXTR_ID");
            fieldMap.put("EXTR_NUM", "F.PRSNL_NUM");
            fieldMap.put("EXTR_NAME", "G.FULL_NAME");
            fieldMap.put("EXEC_TIME", "A.EXEC_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");
            fieldMap.put("SYN_SN", "A.SYN_SN");

            // Every listed bill belongs to the session's owner; the OWNER_ID parameter named here
            // is bound after composeSql has built the statement.
            StringBuffer condition = new StringBuffer("A.OWNER_ID = :OWNER_ID");
            VariantHolder enabled = new VariantHolder();
            VariantHolder users = new VariantHolder();
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // When examine sets enabled to false, the user may not see all shops, and users.value
            // is read as the array of shop ids the user is allowed to view.
            if (!sysUserPaHome.examine(null, "GIFT_COUPON_BILL_VIEW", enabled, users, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
            if (!((Boolean) enabled.value).booleanValue()) {
                BigDecimal[] shopIds = (BigDecimal[]) users.value;

                if (condition.length() > 0) {
                    condition.append(" AND ");
                }
                // For permitted shops 101 and 205, the condition becomes A.OWNER_ID = :OWNER_ID
                // AND (A.SHOP_ID IN (101,205)). The ids go into the SQL text through their string
                // form, not as bound parameters.
                condition.append("(A.SHOP_ID IN (");
                for (int i = 0; i < shopIds.length; i++) {
                    if (i > 0) {
                        condition.append(",");
                    }
                    condition.append(shopIds[i]);
                }
                condition.append("))");
            }
            
            VariantHolder curStartingDate = new VariantHolder();
            // A non-null starting date limits the list to bills whose DOC_DATE is on or after it.
            // The date is written as yyyyMMdd text inside $STRTODATE$.
            if (!sysUserPaHome.getStartingDate(null, curStartingDate, errorMessage)) {
            	throw new Exception(errorMessage.value);
            }
            if (curStartingDate.value != null) {
            	if (condition.length() > 0) {
                    condition.append(" AND ");
                }
            	condition.append("(A.DOC_DATE >= $STRTODATE$('" +
            			(new SimpleDateFormat("yyyyMMdd").format((Date)curStartingDate.value)) +
            			"'))");
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // composeSql merges the base query, the rights condition and the caller's conditions
            // (through fieldMap) into ns. OWNER_ID can only be bound afterwards, because
            // composeSql supplies the statement text that contains :OWNER_ID.
            ProvideHelper.composeSql(ns, billSelectSql, condition.toString(), "", "", "A.GCB_NUM", conditions, fieldMap);
            ns.setBigDecimal("OWNER_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            ns.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            return false;
        }
    }

    /**
     * Inserts a new bill from the client's delta sets and returns its key and the stored image.
     * data must be a two-element DeltaRecordSet array, and the header set must hold exactly one
     * record whose state is 1, otherwise IllegalArgumentException ends the call with false. Any
     * later failure marks the transaction for rollback, so rows saved earlier in the call are
     * undone with it.
     */
    public boolean add(Object key, Object data,
                       VariantHolder<Object> newKey, VariantHolder<Object> newData,
                       VariantHolder<String> errorMessage) throws RemoteException {

        try {
            DeltaRecordSet billDrs = ((DeltaRecordSet[])data)[0];
            DeltaRecordSet detailDrs = ((DeltaRecordSet[])data)[1];

            if (billDrs.recordCount() != 1 ||
                billDrs.getState(0) != 1) {
                throw new IllegalArgumentException();
            }

            BigDecimal shopId = billDrs.getNewRecord(0).getField("SHOP_ID").
                                getNumber();
            // When the OFFLINE parameter is false, the shop must also be enabled for online work.
            // When it is true, this check is skipped.
            if (!BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("OFFLINE")) &&
                    !WaiterFactory.getWaiter(SysSubSystemHome.class).isOnlineEnabled(shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            // The permission check is made for the shop taken from the header record.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                            null, "GIFT_COUPON_BILL_ADD", shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            // A caller may supply the bill number in key[1]. Otherwise a number is fetched from
            // SysRefNumberHome under GCB_NUM for this shop. The shop itself always comes from the
            // header record, never from key[0].
            String flowNum = null;
            if (key != null && ((Object[]) key)[1] != null) {
                flowNum = (String) ((Object[]) key)[1];
            } else {
                flowNum =
                        (String) WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("GCB_NUM", shopId,
                        1);
            }

            newKey.value = new Object[] {
                           shopId,
                           flowNum
            };
            // Dates the client left null default to the server's current time; dates the client
            // supplied are kept. The same server time stamps OP_TIME.
            Date serverTime = WaiterFactory.getWaiter(
                SysInformationHome.class).now();
            if (billDrs.getNewRecord(0).getField("DOC_DATE").isNull()){
                billDrs.getNewRecord(0).getField("DOC_DATE").setDate(serverTime);
            }
            if (billDrs.getNewRecord(0).getField("FSCL_DATE").isNull()){
                billDrs.getNewRecord(0).getField("FSCL_DATE").setDate(serverTime);
            }
            // Totals sent by the client are discarded. They start at zero and change only through
            // the detail aggregate below, so a bill saved without lines keeps zero totals.
            billDrs.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(BigDecimal.
                    ZERO);
            billDrs.getNewRecord(0).getField("TTL_PS_VAL").setNumber(BigDecimal.ZERO);
            
            // The operator id, number and name come from the session topics USER_ID, USER_NUMBER
            // and USER_NAME, not from the client record.
            billDrs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            billDrs.getNewRecord(0).getField("OPR_NUM").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            billDrs.getNewRecord(0).getField("OPR_NAME").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            billDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(serverTime);
            // A new bill is always stored as not effective, PG and not cancelled, whatever the
            // client sent; only confirm, execute and abolish move it on from here.
            billDrs.getNewRecord(0).getField("EFFECTIVE").setString("F");
            billDrs.getNewRecord(0).getField("PROGRESS").setString("PG");
            billDrs.getNewRecord(0).getField("CANCELLED").setString("F");

            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();

            //表: 单据 Bill
            resolveHelper.table = "GCB";
            resolveHelper.option = 1;
            // The header key pair is set on the helper once. The same helper, with only its table
            // switched, saves the detail set below, so both saves see these key values.
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("SHOP_ID", shopId);
            foreignKeyValues.put("GCB_NUM", flowNum);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            // EXTR_ID, EXTR_TIME and SYN_SN are kept out of the insert. Execute sets the executor,
            // and also SYN_SN when running offline.
            resolveHelper.omitFields = new String[] {
                                       "EXTR_ID",
                                       "EXTR_TIME",
                                       "SYN_SN"
            };
            resolveHelper.save(billDrs);

            if (detailDrs.recordCount() > 0){
                //表: 单据明细 BILL DETAIL
                resolveHelper.table = "GCB_DTL";
                resolveHelper.save(detailDrs);

                // The helper aggregates detail SELL_VAL and PS_VAL into the GCB columns
                // TTL_SELL_VAL and TTL_PS_VAL. Its results come back in the order of aggs and are
                // copied into the header record so the returned image carries them.
                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
                        new ResolveHelper.Aggregate(0, "PS_VAL", "TTL_PS_VAL")
                };
                Object[] aggResults = resolveHelper.aggregate(aggs, "GCB");
                
                if (billDrs.recordCount() == 1) {
                    billDrs.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)aggResults[0]);
                    billDrs.getNewRecord(0).getField("TTL_PS_VAL").setNumber((BigDecimal)aggResults[1]);
                }
            }

            String progress = billDrs.getNewRecord(0).getField("PROGRESS").getString();
            if (progress != null && progress.equals("EX")) {
            	VariantHolder newData1 = new VariantHolder();
            	newData1.value = new RecordSet[]{
                        new RecordSet(),
                        new RecordSet()
	            };
            	GiftCouponBillHome giftCouponBillHome = 
            		WaiterFactory.getWaiter(GiftCouponBillHome.class);
            	
            	if (!giftCouponBillHome.confirm(newKey.value, newData1, errorMessage)) {
	                throw new Exception(errorMessage.value);
	            }
            	if (!giftCouponBillHome.execute(newKey.value, newData1, errorMessage)) {
	                throw new Exception(errorMessage.value);
	            }
            	
            	billDrs.getNewRecord(0).copyFrom(((RecordSet[]) newData1.value)[0].getRecord(0), null);
            }
            
            // The returned sets are rebuilt from the processed deltas, so the caller sees
            // server-filled fields such as defaulted dates, operator and totals.
            DeltaRecordSet[] newDrs = new DeltaRecordSet[] {
                                      new DeltaRecordSet(),
                                      new DeltaRecordSet()
            };
            RecordSetHelper.saveToDeltaRecordSet(billDrs, newDrs[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailDrs, newDrs[1]);

            newData.value = newDrs;

            return true;
        } catch (Exception ex) {
            // ExceptionFormat writes the failure text into errorMessage. setRollback marks the
            // shared transaction, so the writes made in this call are discarded instead of
            // committed.
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Updates a bill that is still PG and not cancelled, optionally moving it to a new key. newKey
     * is in-out: null means keep key, while a different shop id or number renames the header
     * together with its GCB_DTL rows before anything else. The header delta must hold exactly one
     * record whose state is 2. The permission check uses key[0], the shop as it was before any
     * rename.
     */
    public boolean modify(Object key, Object data,
                          VariantHolder<Object> newKey, VariantHolder<Object> newData,
                          VariantHolder<String> errorMessage) throws
            RemoteException {

        try {
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];

            DeltaRecordSet billDrs = ((DeltaRecordSet[])data)[0];
            DeltaRecordSet detailDrs = ((DeltaRecordSet[])data)[1];

            if (billDrs.recordCount() != 1 ||
                    billDrs.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                            null, "GIFT_COUPON_BILL_MODIFY", shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();

            if (newKey.value == null) {
                newKey.value = key;
            } else {
                BigDecimal newShopId = (BigDecimal)
                        ((Object[]) newKey.value)[0];
                String newFlowNum = (String)
                        ((Object[]) newKey.value)[1];

                // compareTo is used rather than equals, so shop ids such as 5 and 5.0, which
                // differ only in scale, count as the same shop and do not trigger a rename.
                if (((BigDecimal)((Object[]) key)[0]).compareTo(newShopId) != 0 || !((String)((Object[]) key)[1]).equals(newFlowNum)) {
                    //表: 单据 Bill
                    resolveHelper.table = "GCB";
                    resolveHelper.childTables = new String[] { "GCB_DTL" };
                    resolveHelper.changeKey(
                            key, newKey.value);
                    // Cleared right after the rename so the child table setting does not carry
                    // over to the later saves that reuse this helper.
                    resolveHelper.childTables = null;
                }
            }

            // From here on the possibly new key is used, because after a rename the old key no
            // longer matches any row.
            BigDecimal newShopId = (BigDecimal)
                         ((Object[]) newKey.value)[0];
	        String newFlowNum = (String)
	                 ((Object[]) newKey.value)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The update changes nothing; only its row count matters. The count is 1 only when the
            // bill exists with PG and CANCELLED F, so a confirmed, executed or cancelled bill
            // fails with MSG_DOC_CAN_NOT_BE_MODIFIED. Because this check runs after the rename, a
            // failure relies on the rollback flag to undo it.
            ns.prepare("UPDATE GCB SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("SHOP_ID", newShopId);
            ns.setString("GCB_NUM", newFlowNum);
            //过程: 订单新开 Order Created
            ns.setString("PROGRESS", "PG");
            //布尔: 否 False
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                //信息: 单据<%0>&<%1>不可修改
                //0: 表名
                //1: 主键
            	Object[] params = {
                        	DataModel.getDefault().
                    		getCaption("GCB"),
                    		newFlowNum
            	};
                throw new Exception(
                		MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        params)
                );
            }

            Date serverTime = WaiterFactory.getWaiter(
                SysInformationHome.class).now();
            
            // Unlike add, DOC_DATE is not defaulted here. Only a null fiscal date takes the server
            // date.
            if (billDrs.getNewRecord(0).getField("FSCL_DATE").isNull()){
                billDrs.getNewRecord(0).getField("FSCL_DATE").setDate(serverTime);
            }
            // As in add, client totals are dropped. The aggregate below supplies the values that
            // are returned.
            billDrs.getNewRecord(0).getField("TTL_SELL_VAL").setNumber(BigDecimal.
                    ZERO);
            billDrs.getNewRecord(0).getField("TTL_PS_VAL").setNumber(BigDecimal.ZERO);
            
            billDrs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            billDrs.getNewRecord(0).getField("OPR_NUM").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
            billDrs.getNewRecord(0).getField("OPR_NAME").setString((String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            billDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(serverTime);
            // These state fields are set only in the returned image. omitFields keeps them, the
            // executor fields and SYN_SN out of the UPDATE, so the stored state can change only
            // through the state methods.
            billDrs.getNewRecord(0).getField("EFFECTIVE").setString("F");
            billDrs.getNewRecord(0).getField("PROGRESS").setString("PG");
            billDrs.getNewRecord(0).getField("CANCELLED").setString("F");

            //表: 单据 Bill
            resolveHelper.table = "GCB";
            resolveHelper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("SHOP_ID", newShopId);
            foreignKeyValues.put("GCB_NUM", newFlowNum);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            resolveHelper.omitFields = new String[] {
                                       "EXTR_ID",
                                       "EXTR_TIME",
                                       "EFFECTIVE",
                                       "PROGRESS",
                                       "CANCELLED",
                                       "SYN_SN"
            };
            resolveHelper.save(billDrs);

            //表: 单据明细 BILL DETAIL
            resolveHelper.table = "GCB_DTL";
            // The detail save is skipped for an empty delta. The totals aggregate after it still
            // runs on every modify, whether or not a line changed.
            if (detailDrs.recordCount() > 0){
                resolveHelper.save(detailDrs);
            }
            {
                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "SELL_VAL", "TTL_SELL_VAL"),
                        new ResolveHelper.Aggregate(0, "PS_VAL", "TTL_PS_VAL")
                };
                Object[] aggResults = resolveHelper.aggregate(aggs, "GCB");

                if (billDrs.recordCount() == 1) {
                    billDrs.getNewRecord(0).getField("TTL_SELL_VAL").setNumber((BigDecimal)aggResults[0]);
                    billDrs.getNewRecord(0).getField("TTL_PS_VAL").setNumber((BigDecimal)aggResults[1]);
                }
            }

            DeltaRecordSet[] newDrs = new DeltaRecordSet[] {
                                      new DeltaRecordSet(),
                                      new DeltaRecordSet()
            };
            RecordSetHelper.saveToDeltaRecordSet(billDrs, newDrs[0]);
            RecordSetHelper.saveToDeltaRecordSet(detailDrs, newDrs[1]);

            newData.value = newDrs;

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes a bill and its lines, allowed only while it is PG or CN and not cancelled. The
     * header is first loaded through get with a three-slot array whose slot 1 is null, so no lines
     * are read. A missing bill therefore fails with get's not-found message, thrown as
     * RemoteException and caught below like any other error.
     */
    public boolean remove(Object key,
                          VariantHolder<String> errorMessage) throws RemoteException {

        try {
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
            String flowNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            
            VariantHolder orgRs = new VariantHolder();
            RecordSet[] orgSets = new RecordSet[3];
            orgSets[0] = new RecordSet();
            orgRs.value = orgSets;
            if (!get(key, orgRs, errorMessage)) {
                throw new RemoteException(errorMessage.value);
            }

            ns.close();
            // A no-op update used as a state guard: exactly one row must match, meaning the bill
            // is PG or CN and not cancelled. Otherwise the call fails with
            // MSG_DOC_CAN_NOT_BE_DELETED.
            ns.prepare("UPDATE GCB SET PROGRESS = PROGRESS WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("SHOP_ID", shopId);
            ns.setString("GCB_NUM", flowNum);
            //过程: 订单新开 Order Created
            ns.setString("PROG_1", "PG");
            //过程: 订单确认 Order Confirmed
            ns.setString("PROG_2", "CN");
            //布尔: 否 False
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                //信息: 单据<%0>&<%1>不可删除
                //0: 表名
                //1: 主键
            	Object[] params = {
                            DataModel.getDefault().
                            getCaption("GCB"),
                            flowNum
                    };
                throw new Exception(
                        MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        params)
                );
            }

            // Permission is checked only after the state guard. A refusal still returns false and
            // marks the transaction for rollback.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                            null, "GIFT_COUPON_BILL_DELETE", shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            //表: 单据 Bill
            resolveHelper.table = "GCB";
            // removeByKey is given GCB_DTL as the child table for the header key, so the lines are
            // handled in the same call as the header.
            resolveHelper.childTables = new String[] { "GCB_DTL" };
            resolveHelper.removeByKey(key);

            // For the audit record, the shop number is looked up under the session's owner and
            // logged with the bill number, after the delete has run.
            String shopNum = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
                                                                          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "GIFT_COUPON_BILL_DELETE",
                                                  new Object[] {
                                                  shopNum,
                                                  flowNum
            });

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a bill from PG to CN when it is not cancelled. The state update runs first, and the
     * permission and empty-bill checks come after it; if they fail, the rollback flag undoes the
     * update. newData may be null to skip returning the bill. Otherwise the bill is reloaded
     * through the GiftCouponBillHome waiter from WaiterFactory, so get's not-found handling
     * applies.
     */
    public boolean confirm(Object key,
                           VariantHolder<Object> newData,
                           VariantHolder<String> errorMessage) throws RemoteException {
        try {
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
            String flowNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE GCB SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("SHOP_ID", shopId);
            ns.setString("GCB_NUM", flowNum);
            //过程: 订单新开 Order Created
            ns.setString("PROGRESS", "PG");
            //布尔: 否 False
            ns.setString("CANCELLED", "F");
            //过程: 订单确认 Order Confirmed
            ns.setString("NEW_PROGRESS", "CN");

            // Zero rows means the bill is missing, not PG, or already cancelled.
            if (ns.executeUpdate() == 0) {
                //信息: 单据<%0>&<%1>不可确认
                //0: 表名
                //1: 主键
            	Object[] params = {
                            DataModel.getDefault().
                            getCaption("GCB"),
                            flowNum
                    };
                throw new Exception(
                        MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        params)
                );
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                            null, "GIFT_COUPON_BILL_CONFIRM", shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            // The DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED parameter is read as a PatternedCodeTable
            // and looked up for GCB. Its boolean decides whether a bill must have at least one
            // line to be confirmed.
            if (BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] {"GCB"}, null))) {
            	//检查空单
	            ns.prepare("SELECT COUNT(*) AS CNT FROM GCB_DTL WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM");
	            ns.setBigDecimal("SHOP_ID", shopId);
	            ns.setString("GCB_NUM", flowNum);
	            ResultSet rs1 = ns.executeQuery();
	            // A bill with no lines, whether the count is 0 or no row comes back, fails with
	            // MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED naming the bill number.
	            if (!rs1.next() || rs1.getInt("CNT") == 0) {
	            	//错误：空单不允许{0}
	            	errorMessage.value = MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("GCB"),//单据
                            flowNum);
	            	throw new Exception(errorMessage.value);
	            }
	            rs1.close();     
            }

            if (newData == null) {
                return true;
            }

            return WaiterFactory.getWaiter(GiftCouponBillHome.class).
                    get(key, newData, errorMessage);

        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns a confirmed bill from CN to PG so it can be modified again. Unlike confirm and
     * execute, the guard here has no CANCELLED condition. Permission is checked after the update,
     * and the rollback flag covers a refusal. newData works as in confirm.
     */
    public boolean redo(Object key,
                        VariantHolder<Object> newData,
                        VariantHolder<String> errorMessage) throws RemoteException {
        try {
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
            String flowNum = (String) ((Object[]) key)[1];

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE GCB SET PROGRESS = :NEW_PROGRESS WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM AND PROGRESS = :PROGRESS");
            ns.setBigDecimal("SHOP_ID", shopId);
            ns.setString("GCB_NUM", flowNum);
            //过程: 订单确认 Order Confirmed
            ns.setString("PROGRESS", "CN");
            //过程: 订单新开 Order Created
            ns.setString("NEW_PROGRESS", "PG");

            if (ns.executeUpdate() == 0) {
                //信息: 单据<%0>&<%1>不可还原
                //0: 表名
                //1: 主键
            	Object[] params = {
                            DataModel.getDefault().
                            getCaption("GCB"),
                            flowNum
                    };
                throw new Exception(
                        MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        params)
                );
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                            null, "GIFT_COUPON_BILL_REDO", shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            if (newData == null) {
                return true;
            }

            return WaiterFactory.getWaiter(GiftCouponBillHome.class).
                    get(key, newData, errorMessage);

        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Executes a confirmed, uncancelled bill. One update sets PROGRESS to EX, EFFECTIVE to T, the
     * executor to the session USER_ID and EXEC_TIME to server time. Every check follows that
     * update: fiscal date against the shop and the allowed window, shop status, account book, RLB
     * validity, reuse in other effective bills, then permission. Any failure throws, which marks
     * the transaction for rollback and undoes the execution. The checks run in that order, so the
     * first one to fail decides the message.
     */
    public boolean execute(Object key,
                           VariantHolder<Object> newData,
                           VariantHolder<String> errorMessage) throws RemoteException {
        try {
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
            String flowNum = (String) ((Object[]) key)[1];

            Date serverTime = WaiterFactory.getWaiter(
                SysInformationHome.class).now();

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            
	        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE GCB SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = :EXTR_ID, EXEC_TIME = :EXEC_TIME WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            //布尔: 否 False
            ns.setString("CANCELLED", "F");
            ns.setBigDecimal("SHOP_ID", shopId);
            ns.setString("GCB_NUM", flowNum);
            //过程: 订单确认 Order Confirmed
            ns.setString("PROGRESS", "CN");
            //过程: 订单执行 Order Executed
            ns.setString("NEW_PROGRESS", "EX");
            //布尔: True
            ns.setString("NEW_EFFECTIVE", "T");
            ns.setBigDecimal("EXTR_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("EXEC_TIME", new Timestamp(serverTime.getTime()));

            // Zero rows means the bill is missing, not CN, or cancelled.
            if (ns.executeUpdate() == 0) {
                //信息: 单据<%0>&<%1>不可执行
                //0: 表名
                //1: 主键
            	Object[] params = {
                            DataModel.getDefault().
                            getCaption("GCB"),
                            flowNum
                    };
                throw new Exception(
                        MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
                        params)
                );
            }
            // The fiscal date is read back from the stored row, which holds the value add or
            // modify defaulted when the client left it null.
            ns.prepare("SELECT FSCL_DATE FROM GCB WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM");
            ns.setBigDecimal("SHOP_ID", shopId);
            ns.setString("GCB_NUM", flowNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            Date fsclDate = rs.getDate("FSCL_DATE");
            rs.close();

	        //本次起始日期检查
	        ShopHome shopHome = WaiterFactory.getWaiter(ShopHome.class);
	        VariantHolder shopRs = new VariantHolder();
	        // Only slot 0 of the shop array is filled and read, giving the shop record whose
	        // FSCL_DATE, SHOP_STATUS and OWNER_ID are used below.
	        RecordSet[] shopSets = new RecordSet[6];
	        shopSets[0] = new RecordSet();
	        shopRs.value = shopSets;
	        if (!shopHome.get(shopId, shopRs, errorMessage)) {
	            throw new Exception(errorMessage.value);
	        }
	        // The bill's fiscal date may not fall before the FSCL_DATE on the shop record. A bill
	        // dated one day before it is refused with MSG_FISCAL_DATE_EXCEEDS_LIMIT.
	        if (fsclDate.compareTo(((RecordSet[])shopRs.value)[0].getRecord(0).getField("FSCL_DATE").getDate()) < 0) {
	            throw new Exception(resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
	        }
	
	        //允许发生往前往后（当前日期的）几天，负数即前，正数则后，逗号分隔，如果没有角标或为空格则不限制
	        String parameterValue = sysParameterHome.getValue("SHOP_FISCAL_DATE_RANGE");
	        // SHOP_FISCAL_DATE_RANGE holds two day offsets around today, such as "-3,1". Today
	        // with the time cut off, minus 3 days, is the lower bound and plus 1 day the upper,
	        // both inclusive, so a fiscal date four days back fails. A blank value or one without
	        // a comma sets no limit. A non-numeric part makes parseInt throw, which ends the call
	        // with false.
	        if (parameterValue != null && parameterValue.trim().length() > 0) {
	            String[] tmp = parameterValue.trim().split(",");
	            if (tmp.length > 1) {
	            	Calendar calendar = Calendar.getInstance();
	            	calendar.setTime(DateUtilities.getDateSection(serverTime));
	            	calendar.add(Calendar.DATE, Integer.parseInt(tmp[0]));
                    Date lowerDate = calendar.getTime();

	            	calendar.setTime(DateUtilities.getDateSection(serverTime));
	            	calendar.add(Calendar.DATE, Integer.parseInt(tmp[1]));
	            	Date upperDate = calendar.getTime();

	            	if (fsclDate.compareTo(lowerDate) < 0 || fsclDate.compareTo(upperDate) > 0) {
	                    throw new Exception(resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"));
	                }
	            }
	        }
	        
	        // Only a shop whose SHOP_STATUS equals "A" may execute bills; any other value fails
	        // with MSG_SHOP_MUST_BE_ACTIVE.
	        if (!((RecordSet[])shopRs.value)[0].getRecord(0).getField("SHOP_STATUS").getString().equals("A")) {
                throw new Exception(resourceBundle.getString("MSG_SHOP_MUST_BE_ACTIVE"));
            }
	        
	        //帐套是否关闭
	        BigDecimal ownerId = ((RecordSet[])shopRs.value)[0].getRecord(0).getField("OWNER_ID").getNumber();
	        AccountBookHome accountBookHome = WaiterFactory.getWaiter(AccountBookHome.class);
	        if (!accountBookHome.precheck(ownerId, fsclDate, new VariantHolder(), errorMessage)) {
	            throw new Exception(errorMessage.value);
	        }
	        
	        //礼品券单明细中礼品券总存在性及是否有效检查
	        ns.prepare("SELECT B.RLB_NUM FROM (RLB A INNER JOIN GCB_DTL B ON(A.RLB_NUM = B.RLB_NUM)) WHERE B.SHOP_ID = :SHOP_ID AND B.GCB_NUM = :GCB_NUM AND (A.EFFECTIVE = :EFFECTIVE OR (A.RLB_KIND = :RLB_KIND AND A.BK_RLB_NUM IS NOT NULL AND $STRLEN$(A.BK_RLB_NUM) > 0))");
	        ns.setBigDecimal("SHOP_ID", shopId);
	        ns.setString("GCB_NUM", flowNum);
	        //非有效
	        ns.setString("EFFECTIVE",  "F");
	        //类型：送达
	        ns.setString("RLB_KIND",  "S");
	        rs = ns.executeQuery();
	        if (rs.next()) {
	        	Object[] params = {
	                      DataModel.getDefault().getCaption("RLB"),
	                      rs.getString("RLB_NUM")
	                      };
	            throw new Exception(MessageFormat.format(
	            		DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"), params));
	        }
	        
	        //礼品券总单中引用的礼品券已存在
	        ns.prepare("SELECT A.RLB_NUM FROM ((GCB_DTL A LEFT OUTER JOIN GCB B ON (A.SHOP_ID = B.SHOP_ID AND A.GCB_NUM = B.GCB_NUM)) INNER JOIN (SELECT D.RLB_NUM, D.SHOP_ID, D.GCB_NUM "+
	        		"FROM (GCB_DTL D LEFT OUTER JOIN GCB E ON (D.SHOP_ID = E.SHOP_ID AND D.GCB_NUM = E.GCB_NUM)) "+
	        		"WHERE E.EFFECTIVE = :EFFECTIVE AND E.GCB_NUM <> :GCB_NUM_1 "+
	        		")C ON (A.RLB_NUM = C.RLB_NUM AND A.SHOP_ID = C.SHOP_ID))"+
	        		"WHERE A.SHOP_ID = :SHOP_ID AND A.GCB_NUM = :GCB_NUM_2 ");
	        ns.setBigDecimal("SHOP_ID", shopId);
	        ns.setString("GCB_NUM_1", flowNum);
	        ns.setString("GCB_NUM_2", flowNum);
	        //状态：有效
	        ns.setString("EFFECTIVE",  "T");
	        rs = ns.executeQuery();
	        if (rs.next()) {
                throw new Exception(MessageFormat.format(
                		resourceBundle.getString("MSG_RLB_EXISTS_IN_OTHER_GCB"), flowNum));
            }

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                            null, "GIFT_COUPON_BILL_EXECUTE", shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            // In OFFLINE mode, the executed bill gets a SYN_SN fetched from SysRefNumberHome under
            // GCB_SYN_SN for this shop. Online, SYN_SN is not set here.
            if (BoolStr.getBoolean(sysParameterHome.getValue("OFFLINE")) ) {
                SysRefNumberHome sysRefNumberHome = WaiterFactory.getWaiter(
                    SysRefNumberHome.class);
                ns.prepare("UPDATE GCB SET SYN_SN = :SYN_SN WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM");
                ns.setBigDecimal("SYN_SN",
                                 (BigDecimal)sysRefNumberHome.fetch("GCB_SYN_SN", shopId, 1));
                ns.setBigDecimal("SHOP_ID", shopId);
                ns.setString("GCB_NUM", flowNum);
                ns.executeUpdate();
            }

            // The audit records the shop number, looked up under the session's owner, together
            // with the bill number. It runs only after every check has passed.
            String shopNum = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
                                                                          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "GIFT_COUPON_BILL_EXECUTE",
                                                  new Object[] {
                                                  shopNum,
                                                  flowNum
            });

            if (newData == null) {
                return true;
            }

            return WaiterFactory.getWaiter(GiftCouponBillHome.class).
                    get(key, newData, errorMessage);

        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Cancels a bill in PG or CN by setting CANCELLED to T and leaving PROGRESS as it is. An
     * executed or already cancelled bill matches no row and fails with
     * MSG_DOC_CAN_NOT_BE_ABOLISHED. Unlike the other state methods, permission is checked before
     * the update. A cancelled bill then fails the CANCELLED = F guards of modify, remove, confirm
     * and execute.
     */
    public boolean abolish(Object key,
                           VariantHolder<Object> newData,
                           VariantHolder<String> errorMessage) throws RemoteException {
        try {
            BigDecimal shopId = (BigDecimal) ((Object[]) key)[0];
            String flowNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                            null, "GIFT_COUPON_BILL_ABOLISH", shopId, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("UPDATE GCB SET CANCELLED = :NEW_CANCELLED WHERE SHOP_ID = :SHOP_ID AND GCB_NUM = :GCB_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("SHOP_ID", shopId);
            ns.setString("GCB_NUM", flowNum);
            //过程: 订单新开 Order Created
            ns.setString("PROG_1", "PG");
            //过程: 订单确认 Order Confirmed
            ns.setString("PROG_2", "CN");
            //布尔: 否 False
            ns.setString("CANCELLED", "F");
            //布尔: True
            ns.setString("NEW_CANCELLED", "T");

            if (ns.executeUpdate() == 0) {
                //信息: 单据<%0>&<%1>不可作废
                //0: 表名
                //1: 主键
            	Object[] params = {
                            DataModel.getDefault().
                            getCaption("GCB"),
                            flowNum
                    };
                throw new Exception(
                        MessageFormat.format(
                        DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        params)
                );
            }

            String shopNum = WaiterFactory.getWaiter(SysUnitOwnerHome.class).getNumber(shopId,
                                                                          (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "GIFT_COUPON_BILL_ABOLISH",
                                                  new Object[] {
                                                  shopNum,
                                                  flowNum
            });

            // A null newData skips the reload; otherwise the cancelled bill is read back through
            // the waiter from WaiterFactory, as in confirm.
            if (newData == null) {
                return true;
            }

            return WaiterFactory.getWaiter(GiftCouponBillHome.class).
                    get(key, newData, errorMessage);

        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

}
