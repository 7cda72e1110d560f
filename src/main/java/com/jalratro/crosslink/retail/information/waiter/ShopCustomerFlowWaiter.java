/*
 * Reads and writes shop customer-flow rows in SHOP_CF, joined to shop, unit-owner, unit and
 * personnel tables for the shop's number and name and the operator's code and name. getStructure,
 * get and list each add a different WHERE clause to BASE_SQL and load the result into the caller's
 * RecordSet. list limits rows to the session owner, the shops the user may view and the user's
 * starting date. flush saves a delta record set after checking each kind of permission once,
 * stamping the operator and update time, plus a sync number when offline. register updates or
 * inserts one row keyed by shop and date. Every method catches its exceptions, formats them into
 * out and returns false; the two write paths also call TxUnit.setRollback.
 */
package com.jalratro.crosslink.retail.information.waiter;

import com.jalratro.crosslink.retail.information.homeintf.ShopCustomerFlowHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ShopCustomerFlowWaiter implements ShopCustomerFlowHome {

    /**
     * SHOP_CF (A) is the driving table, and every join is a left outer join, so a flow row is
     * still returned when its shop, owner, unit or operator is missing; those joined columns then
     * come back null. B is reached through E, so the owner row is the one on the shop itself. The
     * column aliases are the field names that list's fieldMap maps back to real columns. The
     * string ends with a space so callers can append "WHERE ..." directly.
     */
    private static final String BASE_SQL = "SELECT "
            + "A.SHOP_ID, " 
            + "B.OWNER_ID AS UNIT_ID, "
            + "B.UNIT_NUM AS SHOP_NUM, " 
            + "C.UNIT_NAME AS SHOP_NAME, " 
            + "A.REG_DATE, " 
            + "A.VST_QTY, "
            + "A.INT_QTY, " 
            + "A.AVG_STAY_MIN, " 
            + "A.AVG_SVC_MIN, " 
            + "A.OPR_ID, "
            + "D.PRSNL_CODE AS OPR_CODE, " 
            + "D.FULL_NAME AS OPR_NAME, " 
            + "A.UPD_TIME, "
            + "A.SYN_SN "
            + "FROM "
            + "((((" 
            + "SHOP_CF A " 
            + "LEFT OUTER JOIN SHOP E ON (A.SHOP_ID = E.SHOP_ID)) " 
            + "LEFT OUTER JOIN SYS_UNIT_OWNER B ON (E.SHOP_ID = B.UNIT_ID AND E.OWNER_ID = B.OWNER_ID)) " 
            + "LEFT OUTER JOIN SYS_UNIT C ON (A.SHOP_ID = C.UNIT_ID)) " 
            + "LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID)) ";

    @Override
    public boolean getStructure(VariantHolder<Object> out1,
            VariantHolder<String> out2) throws RemoteException {
        try {
            // A record set already in out1 is reused; one is created only when the holder is
            // empty.
            if (out1.value == null)
                out1.value = new TransientRecordSet();
            RecordSet rs1 = (RecordSet) out1.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // "1 = 2" matches no row, so the query returns only column metadata, and rs1 receives
            // the structure with zero records.
            ns.prepare(BASE_SQL + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs1);
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, out2);
            return false;
        }
    }

    @Override
    public boolean get(Object in, VariantHolder<Object> inOut,
            VariantHolder<String> out) throws RemoteException {
        try {
            // in must be an Object[] with SHOP_ID at index 0 and REG_DATE at index 1. A wrong type
            // or a null date ends in the catch and is reported through out.
            BigDecimal SHOP_ID = (BigDecimal) ((Object[]) in)[0];
            Date REG_DATE = (java.util.Date) ((Object[]) in)[1];
            if (inOut != null && inOut.value == null)
                inOut.value = new TransientRecordSet();
            RecordSet cs = inOut != null ? (RecordSet) inOut.value : null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(BASE_SQL + "WHERE A.SHOP_ID = :SHOP_ID AND REG_DATE = :REG_DATE");
            ns.setBigDecimal("SHOP_ID", SHOP_ID);
            // The key date is passed as a java.sql.Date built from its millisecond value.
            ns.setDate("REG_DATE", new java.sql.Date(REG_DATE.getTime()));
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), cs);
            ns.close();
            // No rows means no flow row exists for that shop and date. The result is false, with
            // the localized unknown-object sentence filled with the SHOP_CF caption.
            if (cs.recordCount() == 0) {
                out.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("SHOP_CF"));
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, out);
            return false;
        }
    }

    @Override
    public boolean list(Object in, VariantHolder<Object> inOut,
            VariantHolder<String> out) throws RemoteException {
        try {
            // Runs before any query, so any exception it throws ends the listing in the catch
            // below.
            AttributeJudger
                    .checkEnabled("RETAIL.INFORMATION");
            RecordSet rs = (RecordSet) inOut.value;
            // Create a field map for metadata field name to prefixed field name
            HashMap fieldMap = new HashMap();
            // fieldMap is passed with the caller's in to ProvideHelper.composeSql. The names here
            // must match the aliases in BASE_SQL, and each value must name a column the FROM
            // clause can see.
            fieldMap.put("SHOP_ID",
                    "A" + '.' + "SHOP_ID");
            fieldMap.put("UNIT_ID",
                    "B" + '.' + "OWNER_ID");
            fieldMap.put("SHOP_NUM", "B" + '.' + "UNIT_NUM");
            fieldMap.put("SHOP_NAME", "C" + '.' + "UNIT_NAME");
            fieldMap.put("REG_DATE",
                    "A" + '.' + "REG_DATE");
            fieldMap.put("VST_QTY",
                    "A" + '.' + "VST_QTY");
            fieldMap.put("INT_QTY",
                    "A" + '.' + "INT_QTY");
            fieldMap.put("AVG_STAY_MIN",
                    "A" + '.' + "AVG_STAY_MIN");
            fieldMap.put("AVG_SVC_MIN",
                    "A" + '.' + "AVG_SVC_MIN");
            fieldMap.put("OPR_ID",
                    "A" + '.' + "OPR_ID");
            fieldMap.put("OPR_CODE", "D" + '.' + "PRSNL_CODE");
            fieldMap.put("OPR_NAME", "D" + '.' + "FULL_NAME");
            fieldMap.put("UPD_TIME",
                    "A" + '.' + "UPD_TIME");
            fieldMap.put("SYN_SN", "A" + '.' + "SYN_SN");
            StringBuffer whereBuffer = new StringBuffer();
            // The owner condition is always present, so whereBuffer is never empty and the later
            // length checks always add " AND ". The :OWNER_ID value is bound from the session
            // topic after the statement is composed.
            whereBuffer.append("B.OWNER_ID = :OWNER_ID");
            VariantHolder isAllHolder = new VariantHolder(); // boolean
            VariantHolder idsHolder = new VariantHolder(); // BigDecimal[]
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // examine fills isAllHolder with a Boolean and idsHolder with the permitted shop ids.
            // A false result is turned into an exception carrying its message.
            if (!userPaHome.examine(null, "SHOP_CUSTOMER_FLOW_VIEW",
                    isAllHolder, idsHolder, out)) {
                throw new Exception(out.value);
            }
            boolean isAll = ((Boolean) isAllHolder.value).booleanValue();
            // Without access to all shops, the permitted ids are written into an IN list. For
            // example, ids 5 and 12 give "(A.SHOP_ID IN (5,12))".
            if (!isAll) {
                BigDecimal[] ids = (BigDecimal[]) idsHolder.value;
                if (whereBuffer.length() > 0)
                    whereBuffer.append(" AND ");
                whereBuffer.append("(" + fieldMap.get("SHOP_ID") + " IN (");
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0)
                        whereBuffer.append(",");
                    whereBuffer.append(ids[i]);
                }
                whereBuffer.append("))");
            }
            VariantHolder startingDateHolder = new VariantHolder();
            if (!userPaHome.getStartingDate(null, startingDateHolder, out)) {
                throw new Exception(out.value);
            }
            java.util.Date startingDate = (java.util.Date) startingDateHolder.value;
            // A null starting date adds no date limit. Otherwise rows older than that date are
            // excluded, with the date written as yyyyMMdd digits inside the $STRTODATE$
            // expression.
            if (startingDate != null) {
                if (whereBuffer.length() > 0)
                    whereBuffer.append(" AND ");
                whereBuffer.append("("
                        + fieldMap.get("REG_DATE")
                        + " >= $STRTODATE$('"
                        + new SimpleDateFormat("yyyyMMdd").format(startingDate)
                        + "'))");
            }
            NamedStatement stmt = new NamedStatement(
                    TxUnit.getConnection());
            // The built WHERE text, "A.REG_DATE" and fieldMap go to composeSql together with in.
            // composeSql prepares stmt, so parameters can only be bound after it returns.
            ProvideHelper
                    .composeSql(
                            stmt,
                            BASE_SQL,
                            whereBuffer.toString(),
                            "",
                            "",
                            "A.REG_DATE",
                            in, fieldMap);
            // :OWNER_ID comes from whereBuffer and is filled from the session's OWNER_ID topic, so
            // list only returns rows for the current owner.
            stmt
                    .setBigDecimal(
                            "OWNER_ID",
                            (BigDecimal) WaiterFactory.getSession().getContext()
                                    .getTopic("OWNER_ID"));
            // Unlike get, list does not create the record set, so the caller must pass one in
            // inOut.
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, out);
            return false;
        }
    }

    @Override
    public boolean flush(Object in, VariantHolder<Object> inOut,
            VariantHolder<String> out) throws RemoteException {
        try {
            // Each flag makes sure a permission is validated at most once per call, however many
            // records are in that state. For example, ten added rows and two deleted rows cause
            // only the ADD and DELETE checks. The loop stops early once all three are checked.
            boolean hasAdd = false;
            boolean hasModify = false;
            boolean hasDelete = false;
            DeltaRecordSet drs = (DeltaRecordSet) in;
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // record states: 1 = added, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 1 && !hasAdd) {
                    // Global.UNKNOWN_ID is passed as the target, so these checks are not tied to
                    // any particular shop.
                    if (!userPaHome.validate(null, "SHOP_CUSTOMER_FLOW_ADD",
                            Global.UNKNOWN_ID, out))
                        throw new Exception(out.value);
                    hasAdd = true;
                }
                if (drs.getState(i) == 2 && !hasModify) {
                    if (!userPaHome.validate(null, "SHOP_CUSTOMER_FLOW_MODIFY",
                            Global.UNKNOWN_ID, out))
                        throw new Exception(out.value);
                    hasModify = true;
                }
                if (drs.getState(i) == 3 && !hasDelete) {
                    if (!userPaHome.validate(null, "SHOP_CUSTOMER_FLOW_DELETE",
                            Global.UNKNOWN_ID, out))
                        throw new Exception(out.value);
                    hasDelete = true;
                }
                if (hasAdd && hasModify && hasDelete)
                    break;
            }
            java.util.Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            SysParameterHome paramHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            SysRefNumberHome refNumberHome = WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
            // The OFFLINE system parameter decides whether added and modified rows also get a
            // SYN_SN.
            boolean isOffline = BoolStr.getBoolean(paramHome.getValue("OFFLINE"));
            
            // shopId and synSn carry over between records, and a number is fetched only when
            // SHOP_ID differs from the previous record's. For example, shops 7, 7, 9, 7 cause
            // three fetches: 7, then 9, then 7 again, because the check compares only with the
            // previous record.
            BigDecimal shopId = null, synSn = null;
            for (int i = 0; i < drs.recordCount(); i++) {
                // Only added and modified rows are stamped; deleted rows keep their loaded values.
                if (drs.getState(i) == 1
                        || drs.getState(i) == 2) {
                    drs.getNewRecord(i).getField("OPR_ID")
                            .setNumber((BigDecimal) WaiterFactory
                                    .getSession().getContext().getTopic(
                                            "USER_ID"));
                    // OPR_CODE and OPR_NAME come from personnel columns in BASE_SQL. They are set
                    // here so the returned rows show the same operator as OPR_ID.
                    drs.getNewRecord(i).getField("OPR_CODE")
                            .setString((String) WaiterFactory.getSession()
                                    .getContext().getTopic("USER_CODE"));
                    drs.getNewRecord(i).getField("OPR_NAME")
                            .setString((String) WaiterFactory.getSession()
                                    .getContext().getTopic("USER_NAME"));
                    drs.getNewRecord(i).getField("UPD_TIME")
                            .setTimestamp(now);
                    if (isOffline) {
                        // fetch a new sync number whenever the shop changes
                        if (shopId == null || drs.getNewRecord(i).getField("SHOP_ID").getNumber().compareTo(shopId) != 0) {
                            shopId = drs.getNewRecord(i).getField("SHOP_ID").getNumber();
                            synSn = (BigDecimal) refNumberHome.fetch("SHOP_CF_SYN_SN", shopId, 1);
                        }
                        drs.getNewRecord(i).getField("SYN_SN").setNumber(synSn);
                    }
                }
            }
            // The rows are saved into SHOP_CF on the current transaction's connection. This
            // happens only after every permission check and stamp has passed, so a failed check
            // writes nothing.
            ResolveHelper resolver = new ResolveHelper();
            resolver.db = TxUnit.getConnection();
            resolver.table = "SHOP_CF";
            resolver.option = 1;
            resolver.save(drs);
            // The saved rows, including the stamped operator, time and sync number, are copied
            // into a new delta record set and returned to the caller through inOut.
            DeltaRecordSet mrs = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(drs, mrs);
            inOut.value = mrs;
            SysUnitOwnerHome unitOwnerHome = WaiterFactory
                    .getWaiter(SysUnitOwnerHome.class);
            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            // After the save, each deleted row is audited with its shop number, looked up for the
            // session owner, and its REG_DATE.
            for (int i = 0; i < drs.recordCount(); i++)
                if (drs.getState(i) == 3) {
                    String ShopName = unitOwnerHome.getNumber(
                            drs.getNewRecord(i).getField("SHOP_ID").getNumber(),
                            (BigDecimal) WaiterFactory.getSession().getContext()
                                    .getTopic("OWNER_ID"));
                    auditHome.audit(null, "SHOP_CUSTOMER_FLOW_DELETE",
                            new Object[] { ShopName,
                                    drs.getNewRecord(i).getField("REG_DATE").getDate() });
                }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, out);
            // Any failure, including a denied permission, a failed save or a failed audit, marks
            // the transaction for rollback, so rows already saved in this call are not kept.
            TxUnit.setRollback();
            return false;
        }
    }

    @Override
    public boolean register(Object in, VariantHolder<String> out)
            throws RemoteException {
        try {
            // in must be a HashMap keyed by column name. A missing key yields null; a null
            // REG_DATE fails at getTime and is reported through out.
            HashMap map = (HashMap) in;
            BigDecimal SHOP_ID = (BigDecimal) map.get("SHOP_ID");
            java.util.Date REG_DATE = (java.util.Date) map.get("REG_DATE");
            BigDecimal VST_QTY = (BigDecimal) map.get("VST_QTY");
            BigDecimal INT_QTY = (BigDecimal) map.get("INT_QTY");
            BigDecimal AVG_STAY_MIN = (BigDecimal) map.get("AVG_STAY_MIN");
            BigDecimal AVG_SVC_MIN = (BigDecimal) map.get("AVG_SVC_MIN");
            // The operator is always the session user, never a value from the map.
            BigDecimal OPR_ID = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
            java.util.Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // Unlike flush, permission is checked against this specific SHOP_ID.
            if (!userPaHome.validate(null, "SHOP_CUSTOMER_FLOW_REISTER",
                    SHOP_ID, out))
                throw new Exception(out.value);
            
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            int i = 0;
            // Update and insert together key the row by SHOP_ID and REG_DATE. The row is updated
            // first, and only when no row matched is it inserted with the same values. Both
            // statements reuse ns by preparing it again, which is why every parameter is bound
            // again.
            ns.prepare("UPDATE SHOP_CF SET VST_QTY = :VST_QTY, INT_QTY = :INT_QTY, AVG_STAY_MIN = :AVG_STAY_MIN, AVG_SVC_MIN = :AVG_SVC_MIN, OPR_ID = :OPR_ID, UPD_TIME = :UPD_TIME WHERE SHOP_ID = :SHOP_ID AND REG_DATE = :REG_DATE");
            ns.setBigDecimal("SHOP_ID", SHOP_ID);
            ns.setDate("REG_DATE", new java.sql.Date(REG_DATE.getTime()));
            ns.setBigDecimal("VST_QTY", VST_QTY);
            ns.setBigDecimal("INT_QTY", INT_QTY);
            ns.setBigDecimal("AVG_STAY_MIN", AVG_STAY_MIN);
            ns.setBigDecimal("AVG_SVC_MIN", AVG_SVC_MIN);
            ns.setBigDecimal("OPR_ID", OPR_ID);
            ns.setTimestamp("UPD_TIME", new Timestamp(now.getTime()));
            i = ns.executeUpdate();
            if (i == 0) {
                ns.prepare("INSERT INTO SHOP_CF (SHOP_ID, REG_DATE, VST_QTY, INT_QTY, AVG_STAY_MIN, AVG_SVC_MIN, OPR_ID, UPD_TIME) VALUES(:SHOP_ID, :REG_DATE, :VST_QTY, :INT_QTY, :AVG_STAY_MIN, :AVG_SVC_MIN, :OPR_ID, :UPD_TIME)");
                ns.setBigDecimal("SHOP_ID", SHOP_ID);
                ns.setDate("REG_DATE", new java.sql.Date(REG_DATE.getTime()));
                ns.setBigDecimal("VST_QTY", VST_QTY);
                ns.setBigDecimal("INT_QTY", INT_QTY);
                ns.setBigDecimal("AVG_STAY_MIN", AVG_STAY_MIN);
                ns.setBigDecimal("AVG_SVC_MIN", AVG_SVC_MIN);
                ns.setBigDecimal("OPR_ID", OPR_ID);
                ns.setTimestamp("UPD_TIME", new Timestamp(now.getTime()));
                ns.executeUpdate();
            }
            // In offline mode, SYN_SN is set by a separate update after the row is sure to exist,
            // whether it was updated or inserted. One number is fetched for the shop on each call.
            boolean isOffline = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("OFFLINE"));
            if (isOffline) {
                SysRefNumberHome refNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);
                ns.prepare("UPDATE SHOP_CF SET SYN_SN = :SYN_SN WHERE SHOP_ID = :SHOP_ID AND REG_DATE = :REG_DATE");
                BigDecimal synsn = (BigDecimal) refNumberHome.fetch("SHOP_CF_SYN_SN", SHOP_ID, 1);
                ns.setBigDecimal("SYN_SN", synsn);
                ns.setBigDecimal("SHOP_ID", SHOP_ID);
                ns.setDate("REG_DATE", new java.sql.Date(REG_DATE.getTime()));
                ns.executeUpdate();
            }
            ns.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, out);
            // A failure after the update or insert has run is rolled back with the rest of the
            // transaction, so no partly registered row is kept.
            TxUnit.setRollback();
            return false;
        }
    }

}
