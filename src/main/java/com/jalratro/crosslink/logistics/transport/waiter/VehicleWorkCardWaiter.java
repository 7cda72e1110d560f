/*
 * Handles VWC work cards, each made of a header, goods-delivery lines (VWC_GDN) and box lines
 * (VWC_BOX): it reads, lists, creates, edits and deletes them, and moves a card through the
 * PROGRESS codes PG, CN, DP and RT and the SUSPENDED and CANCELLED flags. Each status call starts
 * with a guarded UPDATE whose WHERE clause names the state it expects, so zero matched rows means
 * the card is missing or in the wrong state. It then reads WAREH_ID for the SysUserPaHome
 * permission check and updates the vehicle lock, the linked delivery notes, broadcast messages and
 * the audit trail. All statements share the TxUnit connection, and any failure is turned into
 * message text and marks the transaction for rollback, which undoes the guard update and every
 * later step together. Most status calls finish by re-reading the card through get when the caller
 * passes a result holder.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.VehicleHome;
import com.jalratro.crosslink.logistics.transport.homeintf.VehicleWorkCardHome;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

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
 * 车辆工作单
 * 
 */
public class VehicleWorkCardWaiter implements VehicleWorkCardHome {
    /**
     * Fills up to three record sets with the column layout, but no rows, of the header,
     * goods-delivery line and box queries. A null holder gets a fresh array of three
     * TransientRecordSets, and in an array supplied by the caller a null entry skips that part.
     * Errors return false with the formatted text in message, and no rollback is marked because
     * nothing is written.
     */
    public boolean getStructure(VariantHolder<Object> structures, VariantHolder<String> message)
            throws RemoteException {
        try {
            // The array order header, goods-delivery lines, boxes is the same order that get, add
            // and modify use.
            if (structures.value == null) {
                structures.value = new RecordSet[] { new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet() };
            }

            RecordSet rsHeader = ((RecordSet[]) structures.value)[0];
            RecordSet rsChild = ((RecordSet[]) structures.value)[1];
            RecordSet rsFooter = ((RecordSet[]) structures.value)[2];
            // Every statement runs on the TxUnit connection, so it takes part in the caller's
            // transaction.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            if (rsHeader != null) {
                // WHERE 1 = 2 matches no row, so loadFromResultSet receives only the columns of
                // the query.
                ns.prepare(VehicleWorkCardWaiter.headerSelectSql
                        + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsHeader);
            }

            if (rsChild != null) {
                ns.prepare(VehicleWorkCardWaiter.gdnSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsChild);
            }

            if (rsFooter != null) {
                ns.prepare(VehicleWorkCardWaiter.boxSelectSql + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsFooter);
            }

            // The one statement object is re-prepared for each part and closed once at the end.
            ns.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);

            return false;
        }
    }

    /**
     * Reads one card by its key, an Object array of UNIT_ID (BigDecimal) and VWC_NUM (String),
     * into the three record sets of result, or only tests whether it exists when result is null.
     * It returns whether the header row exists. Unlike the other calls, it rethrows errors as
     * RemoteException instead of returning false, so a key that is not such a two-element array
     * surfaces as that exception.
     */
    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];

            // A null result skips all loading, and a holder with a null value gets a new
            // three-part array.
            if (result != null) {
                if (result.value == null) {
                    result.value = new RecordSet[] { new TransientRecordSet(),
                            new TransientRecordSet(), new TransientRecordSet() };
                }
            }

            RecordSet rsHeader = result != null ? ((RecordSet[]) result.value)[0]
                    : null;
            RecordSet rsChild = result != null ? ((RecordSet[]) result.value)[1]
                    : null;
            RecordSet rsFooter = result != null ? ((RecordSet[]) result.value)[2]
                    : null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // headerSelectSql ends with a closing parenthesis, so the WHERE clause can follow it
            // directly.
            ns
                    .prepare(VehicleWorkCardWaiter.headerSelectSql
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            boolean found;

            // When the header is loaded, existence comes from its record count. Without a header
            // set, one rs.next() answers the same question without reading the row.
            if (rsHeader != null) {
                RecordSetHelper.loadFromResultSet(rs, rsHeader);
                found = rsHeader.recordCount() > 0;
            } else {
                found = rs.next();
            }

            // The line and box sets are filled even when the header is missing, and they then come
            // back empty.
            if (rsChild != null) {
                ns.prepare(VehicleWorkCardWaiter.gdnSelectSql
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.VWC_NUM = :VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsChild);
            }

            if (rsFooter != null) {
                ns.prepare(VehicleWorkCardWaiter.boxSelectSql
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.VWC_NUM = :VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);
                RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsFooter);
            }

            // The not-found text names the document caption and the number, but the method still
            // returns normally, with false.
            if (!found) {
                message.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_DOES_NOT_EXIST"), DataModel
                        .getDefault().getCaption("VWC"), vwcNum);
            }

            return found;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Loads the card headers the current user may see into the RecordSet held in result, narrowed
     * by the caller's filter. A fixed condition limits rows to the session OWNER_ID, to the
     * warehouses allowed by VEHICLE_WORK_CARD_VIEW and to documents dated on or after the user's
     * starting date. Errors return false with message set, and no rollback is marked.
     */
    public boolean list(Object filter, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException {
        try {
            // result.value must already hold a RecordSet, and the rows are loaded into it.
            RecordSet recordSet = (RecordSet) result.value;

            // Maps the field names used in the filter to the aliased columns of headerSelectSql,
            // so a filter on WAREH_NUM becomes a condition on C.UNIT_NUM. These aliases must
            // change together with that SQL.
            HashMap fieldMaps = new HashMap();
            fieldMaps.put("UNIT_ID", "A.UNIT_ID");
            fieldMaps.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMaps.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMaps.put("VWC_SRC", "A.VWC_SRC");
            fieldMaps.put("VWC_NUM", "A.VWC_NUM");
            fieldMaps.put("DOC_DATE", "A.DOC_DATE");
            fieldMaps.put("WAREH_ID", "A.WAREH_ID");
            fieldMaps.put("WAREH_NUM", "C.UNIT_NUM");
            fieldMaps.put("WAREH_NAME", "D.UNIT_NAME");
            fieldMaps.put("DRVR_ID", "A.DRVR_ID");
            fieldMaps.put("DRVR_NUM", "E.PRSNL_NUM");
            fieldMaps.put("DRVR_NAME", "F.FULL_NAME");
            fieldMaps.put("SPCG_ID", "A.SPCG_ID");
            fieldMaps.put("SPCG_NUM", "G.PRSNL_NUM");
            fieldMaps.put("SPCG_NAME", "H.FULL_NAME");
            fieldMaps.put("OPR_ID", "A.OPR_ID");
            fieldMaps.put("OPR_NUM", "I.PRSNL_NUM");
            fieldMaps.put("OPR_NAME", "J.FULL_NAME");
            fieldMaps.put("DPTR_ID", "A.DPTR_ID");
            fieldMaps.put("DPTR_NUM", "K.PRSNL_NUM");
            fieldMaps.put("DPTR_NAME", "L.FULL_NAME");
            fieldMaps.put("DPT_TIME", "A.DPT_TIME");
            fieldMaps.put("RCVR_ID", "A.RCVR_ID");
            fieldMaps.put("RCVR_NUM", "M.PRSNL_NUM");
            fieldMaps.put("RCVR_NAME", "N.FULL_NAME");
            fieldMaps.put("RTN_TIME", "A.RTN_TIME");
            fieldMaps.put("DESTINATION", "A.DESTINATION");
            fieldMaps.put("VEH_NUM", "A.VEH_NUM");
            fieldMaps.put("PROGRESS", "A.PROGRESS");
            fieldMaps.put("SUSPENDED", "A.SUSPENDED");
            fieldMaps.put("CANCELLED", "A.CANCELLED");
            fieldMaps.put("REMARKS", "A.REMARKS");

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The condition always starts with the unit test. Its :UNIT_ID is bound only after
            // composeSql has built the statement.
            StringBuffer warehFilter = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            VariantHolder isAll = new VariantHolder();
            VariantHolder domains = new VariantHolder();
            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // examine reports through isAll whether every warehouse is allowed and, when not, the
            // allowed warehouse ids through domains. A false return stops the listing with its
            // message.
            if (!paHome.examine(null, "VEHICLE_WORK_CARD_VIEW", isAll, domains,
                    message)) {
                throw new Exception(message.value);
            }

            // With restricted access the ids are written straight into the SQL text. Example:
            // domains {101, 205} give "A.UNIT_ID = :UNIT_ID AND (A.WAREH_ID IN (101,205))".
            if (!((Boolean) isAll.value).booleanValue()) {
                BigDecimal[] warehIds = (BigDecimal[]) domains.value;

                if (warehFilter.length() > 0) {
                    warehFilter.append(" AND ");
                }

                warehFilter.append("(A.WAREH_ID IN (");

                for (int i = 0; i < warehIds.length; ++i) {
                    if (i > 0) {
                        warehFilter.append(",");
                    }

                    warehFilter.append(warehIds[i]);
                }

                warehFilter.append("))");
            }

            VariantHolder startingDate = new VariantHolder();

            // A null starting date adds no date limit.
            if (!paHome.getStartingDate(null, startingDate, message)) {
                throw new Exception(message.value);
            }

            if (startingDate.value != null) {
                if (warehFilter.length() > 0) {
                    warehFilter.append(" AND ");
                }

                // The date is written as eight digits (year, month, day) and wrapped in the
                // $STRTODATE$ marker inside the SQL text, instead of being bound as a parameter.
                warehFilter.append("(A.DOC_DATE >= $STRTODATE$('").append(
                        new SimpleDateFormat("yyyyMMdd")
                                .format((Date) startingDate.value)).append(
                        "'))");
            }

            // composeSql puts headerSelectSql, the condition built above and the caller's filter,
            // translated through fieldMaps, into ns.
            ProvideHelper
                    .composeSql(
                            ns,
                            VehicleWorkCardWaiter.headerSelectSql,
                            warehFilter.toString(),
                            "",
                            "",
                            "VWC_NUM",
                            filter,
                            fieldMaps);
            // The owner id comes from the session context and not from the filter, so the caller
            // cannot choose another unit.
            ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordSet);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);

            return false;
        }
    }

    /**
     * Creates one card from data, an array of three DeltaRecordSets (header, goods-delivery lines,
     * boxes), and returns the saved records in newData and the final key in newKey. The new card
     * starts with PROGRESS PG and with SUSPENDED and CANCELLED set to F. For VWC_SRC GDN, each
     * listed delivery note is tied to the card through startVehicle. Any failure marks the
     * transaction for rollback.
     */
    public boolean add(Object key, Object data, VariantHolder<Object> newKey,
            VariantHolder<Object> newData, VariantHolder<String> message) throws RemoteException {
        try {
            // data must be a three-element DeltaRecordSet array. A null entry makes the later
            // recordCount calls throw, and the add then fails through the catch.
            DeltaRecordSet drsHeader = ((DeltaRecordSet[]) data)[0];
            DeltaRecordSet drsChild = ((DeltaRecordSet[]) data)[1];
            DeltaRecordSet drsFooter = ((DeltaRecordSet[]) data)[2];

            // Exactly one header record in state 1 is required. Any other count, including an
            // empty header, is rejected before permissions are checked.
            if ((drsHeader.recordCount() != 1)
                    || (drsHeader.getState(0) != 1)) {
                throw new IllegalArgumentException();
            }

            // The permission check uses the warehouse from the submitted header, before anything
            // is written.
            BigDecimal warehId = drsHeader.getNewRecord(0).getField("WAREH_ID")
                    .getNumber();
            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_ADD", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            String vwcNum;

            // A missing key, a null number or an empty number makes SysRefNumberHome issue the
            // next VWC_NUM for the unit; otherwise the caller's number is kept. The unit always
            // comes from the session OWNER_ID and never from the key.
            if (key == null || ((Object[]) key)[1] == null
                    || ((Object[]) key)[1].toString().length() == 0) {
                SysRefNumberHome numberHome = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);

                vwcNum = (String) numberHome.fetch("VWC_NUM", unitId, 1);
            } else {
                vwcNum = (String) ((Object[]) key)[1];
            }

            // newKey is filled before the saves, so it stays set even when a later step fails and
            // the method returns false.
            newKey.value = new Object[] { unitId, vwcNum };

            SysInformationHome infoHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // One server time value serves both the default DOC_DATE and OP_TIME.
            Date now = infoHome.now();

            // VWC_SRC decides which detail set is stored and whether delivery notes are linked. A
            // null value makes the later equals calls throw, which ends in the catch and a
            // rollback.
            String vwcSrc = drsHeader.getNewRecord(0).getField("VWC_SRC")
                    .getString();

            if (drsHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
                drsHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            // The operator fields are overwritten from the session USER_ID, USER_NUMBER and
            // USER_NAME, whatever the client sent.
            drsHeader.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            drsHeader.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            drsHeader.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            drsHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // This is the starting status that modify, confirm, remove and abolish all test for:
            // PG with both flags F.
            drsHeader.getNewRecord(0).getField("PROGRESS").setString("PG");
            drsHeader.getNewRecord(0).getField("SUSPENDED").setString("F");
            drsHeader.getNewRecord(0).getField("CANCELLED").setString("F");

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "VWC";
            helper.option = 1;

            // The same helper is reused for the header and both detail tables, so these UNIT_ID
            // and VWC_NUM values stay set for every save below.
            HashMap parentKeys = new HashMap();
            parentKeys.put("UNIT_ID", unitId);
            parentKeys.put("VWC_NUM", vwcNum);
            helper.foreignKeyValues = parentKeys;
            // The departure and return fields are left out of the insert. depart and close set
            // them later through their own UPDATE statements.
            helper.omitFields = new String[] { "DPTR_ID", "DPT_TIME",
                    "RCVR_ID", "RTN_TIME" };
            helper.save(drsHeader);

            // Only the detail set that matches VWC_SRC is stored: goods-delivery lines for GDN and
            // box lines for BOX. The other set is ignored even if it is filled.
            if ((vwcSrc.equals("GDN")) && (drsChild.recordCount() > 0)) {
                helper.table = "VWC_GDN";
                helper.save(drsChild);
            }

            if ((vwcSrc.equals("BOX")) && (drsFooter.recordCount() > 0)) {
                helper.table = "VWC_BOX";
                helper.save(drsFooter);
            }

            // newData gets copies of all three sets, including a detail set that was not stored.
            DeltaRecordSet[] ret = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(drsHeader, ret[0]);
            RecordSetHelper.saveToDeltaRecordSet(drsChild, ret[1]);
            RecordSetHelper.saveToDeltaRecordSet(drsFooter, ret[2]);
            newData.value = ret;

            // Delivery notes are linked only after the card rows exist. The first startVehicle
            // that fails aborts the whole add through the rollback in the catch.
            if (vwcSrc.equals("GDN")) {
                int count = drsChild.recordCount();
                GoodsDeliveryNoteHome gnHome = WaiterFactory
                        .getWaiter(GoodsDeliveryNoteHome.class);

                for (int i = 0; i < count; ++i) {
                    String gdnNum = drsChild.getNewRecord(i).getField("GDN_NUM")
                            .getString();

                    if (!gnHome.startVehicle(new Object[] { unitId, gdnNum },
                            vwcNum, message)) {
                        throw new Exception(message.value);
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Saves edits to one card whose single header record must be in state 2. If oldKey.value is
     * set and differs from key, helper.changeKey runs on VWC and its child tables first, and the
     * rest of the method works on the key held in oldKey.value. The edit is allowed only while the
     * card is PG, unsuspended and uncancelled. Delivery-note links are then adjusted line by line,
     * and failures mark the transaction for rollback.
     */
    public boolean modify(Object key, Object data, VariantHolder<Object> oldKey,
            VariantHolder<Object> newData, VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet drsHeader = ((DeltaRecordSet[]) data)[0];
            DeltaRecordSet drsChild = ((DeltaRecordSet[]) data)[1];
            DeltaRecordSet drsFooter = ((DeltaRecordSet[]) data)[2];

            if ((drsHeader.recordCount() != 1)
                    || (drsHeader.getState(0) != 2)) {
                throw new IllegalArgumentException();
            }

            BigDecimal warehId = drsHeader.getNewRecord(0).getField("WAREH_ID")
                    .getNumber();
            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_MODIFY", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();

            // When no old key is supplied, key is used and is also handed back through oldKey.
            if (oldKey.value == null) {
                oldKey.value = key;
            } else {
                BigDecimal unitId = (BigDecimal) ((Object[]) oldKey.value)[0];
                String vwcNum = (String) ((Object[]) oldKey.value)[1];

                // A difference in either part, UNIT_ID by numeric compareTo or VWC_NUM by equals,
                // triggers changeKey. Keys that compare equal skip it.
                if ((((BigDecimal) ((Object[]) key)[0]).compareTo(unitId) != 0)
                        || !((String) ((Object[]) key)[1]).equals(vwcNum)) {
                    helper.table = "VWC";
                    helper.childTables = new String[] { "VWC_GDN", "VWC_BOX" };
                    helper.changeKey(key, oldKey.value);
                    // The helper is reused for the saves below, so the child-table list is cleared
                    // to keep it out of them.
                    helper.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ((Object[]) oldKey.value)[0];
            String vwcNum = (String) ((Object[]) oldKey.value)[1];

            // A card that belongs to another unit is rejected with IllegalArgumentException before
            // any state check.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(unitId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Setting PROGRESS to itself changes no value. The statement only counts matching
            // rows, and any result other than exactly one means the card is gone or is no longer
            // PG, unsuspended and uncancelled.
            ns
                    .prepare("UPDATE VWC SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel
                        .getDefault().getCaption("VWC"), vwcNum));
            }

            SysInformationHome infoHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = infoHome.now();

            // A cleared DOC_DATE is refilled with the server time, and the operator fields and
            // OP_TIME are stamped again for the editing user.
            if (drsHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
                drsHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            drsHeader.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            drsHeader.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            drsHeader.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            drsHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            helper.table = "VWC";
            helper.option = 1;
            HashMap parentKeys = new HashMap();
            parentKeys.put("UNIT_ID", unitId);
            parentKeys.put("VWC_NUM", vwcNum);
            helper.foreignKeyValues = parentKeys;
            // Besides the departure and return fields, the status columns are left out, so an edit
            // never changes PROGRESS, SUSPENDED or CANCELLED.
            helper.omitFields = new String[] { "DPTR_ID", "DPT_TIME",
                    "RCVR_ID", "RTN_TIME", "PROGRESS", "SUSPENDED", "CANCELLED" };
            helper.save(drsHeader);

            // Unlike add, both detail sets are saved whatever VWC_SRC is.
            if (drsChild.recordCount() > 0) {
                helper.table = "VWC_GDN";
                helper.save(drsChild);
            }

            if (drsFooter.recordCount() > 0) {
                helper.table = "VWC_BOX";
                helper.save(drsFooter);
            }

            DeltaRecordSet[] ret = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet() };
            RecordSetHelper.saveToDeltaRecordSet(drsHeader, ret[0]);
            RecordSetHelper.saveToDeltaRecordSet(drsChild, ret[1]);
            RecordSetHelper.saveToDeltaRecordSet(drsFooter, ret[2]);
            newData.value = ret;

            // After the save, delivery-note links follow each line's state, for every card source.
            // Example: a line in state 1 starts its note, a line in state 3 stops its note, and a
            // line edited from note G1 to G2 stops G1 and starts G2. A line whose note number did
            // not change does nothing.
            int count = drsChild.recordCount();
            GoodsDeliveryNoteHome gnHome = WaiterFactory
                    .getWaiter(GoodsDeliveryNoteHome.class);

            for (int i = 0; i < count; ++i) {
                if (drsChild.getState(i) == 1) {
                    if (!gnHome.startVehicle(new Object[] { unitId,
                            drsChild.getNewRecord(i).getField("GDN_NUM")
                                    .getString() }, vwcNum, message)) {
                        throw new Exception(message.value);
                    }
                } else if (drsChild.getState(i) == 3) {
                    if (!gnHome
                            .stopVehicle(new Object[] { unitId, drsChild
                                    .getNewRecord(i).getField("GDN_NUM")
                                    .getString() }, message)) {
                        throw new Exception(message.value);
                    }
                } else {
                    // Comparing the new and old values of GDN_NUM on the new record detects a
                    // changed note number. The stop then uses the value from the old record.
                    if (!drsChild.getNewRecord(i).getField("GDN_NUM")
                            .getString().equals(
                                    drsChild.getNewRecord(i).getField(
                                            "GDN_NUM").getOldString())) {
                        if (!gnHome
                                .stopVehicle(new Object[] { unitId, drsChild
                                        .getOldRecord(i).getField("GDN_NUM")
                                        .getString() }, message)) {
                            throw new Exception(message.value);
                        }

                        if (!gnHome.startVehicle(new Object[] { unitId,
                                drsChild.getNewRecord(i).getField("GDN_NUM")
                                        .getString() }, vwcNum, message)) {
                            throw new Exception(message.value);
                        }
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes one card and its VWC_GDN and VWC_BOX rows while it is PG or CN and neither suspended
     * nor cancelled. Each linked delivery note is released with stopVehicle before the rows are
     * removed, and the deletion is audited. Failures mark the transaction for rollback.
     */
    public boolean remove(Object key, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];

            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(unitId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // This no-op UPDATE is a state check that must match exactly one row, with PROGRESS
            // either PG or CN.
            ns
                    .prepare("UPDATE VWC SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
                        .getDefault().getCaption("VWC"), vwcNum));
            }

            // WAREH_ID is read only after the state check, so a missing card fails with the
            // cannot-be-deleted message before this query runs.
            ns
                    .prepare("SELECT WAREH_ID FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            ns.close();

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // The permission check runs after the no-op update. A refusal throws, and the rollback
            // in the catch undoes everything done so far.
            if (!paHome.validate(null, "VEHICLE_WORK_CARD_DELETE", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            // VWC_GDN also holds the rows that confirm generates for BOX cards, so those notes are
            // released as well.
            ns
                    .prepare("SELECT GDN_NUM FROM VWC_GDN WHERE UNIT_ID=:UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rsGdn = ns.executeQuery();
            GoodsDeliveryNoteHome gdnHome = WaiterFactory
                    .getWaiter(GoodsDeliveryNoteHome.class);

            while (rsGdn.next()) {
                if (!gdnHome.stopVehicle(new Object[] { unitId,
                        rsGdn.getString("GDN_NUM") }, message)) {
                    throw new Exception(message.value);
                }
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "VWC";
            // The childTables list makes removeByKey delete the detail rows together with the
            // header.
            helper.childTables = new String[] { "VWC_GDN", "VWC_BOX" };
            helper.removeByKey(key);

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            // The audit record is filed under the card's unit and carries the session OWNER_CODE
            // and the card number as its arguments.
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_DELETE", objects);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a card from PG to CN. After the state change it checks permission, can reject a card
     * with no goods-delivery lines, copies a single line warehouse into the header, locks the
     * vehicle, derives goods-delivery lines for BOX cards and broadcasts
     * VEHICLE_WORK_CARD_CONFIRMED. With a result holder it returns the refreshed card through get,
     * and failures mark the transaction for rollback.
     */
    public boolean confirm(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The guarded update both checks and changes the state. Only a PG, unsuspended,
            // uncancelled card matches, and zero rows raises the cannot-be-confirmed error.
            ns
                    .prepare("UPDATE VWC SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
                        .getDefault().getCaption("VWC"), vwcNum));
            }

            // VEH_NUM and VWC_SRC are needed later for the vehicle lock and the BOX branch.
            ns
                    .prepare("SELECT VEH_NUM, WAREH_ID, VWC_SRC FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String vehNum = rs.getString("VEH_NUM");
            String vwcSrc = rs.getString("VWC_SRC");
            ns.close();

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_CONFIRM", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            // The parameter DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED is a pattern table looked up
            // with the key VWC. BoolStr turns the stored text into the on/off switch for the empty
            // check.
            if (BoolStr
                    .getBoolean(new PatternedCodeTable(sysParameterHome
                            .getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                            .get(new String[] { "VWC" }, null))) {
                ns
                        .prepare("SELECT COUNT(*) AS CNT FROM VWC_GDN WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);

                ResultSet rsCnt = ns.executeQuery();

                // A missing count row and a count of 0 are both treated as an empty card.
                if (!rsCnt.next() || (rsCnt.getInt("CNT") == 0)) {
                    message.value = MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            DataModel.getDefault().getCaption("VWC"), vwcNum);

                    throw new Exception(message.value);
                }

                rsCnt.close();
            }

            // Groups the lines' STB records by warehouse. Only the number of result rows is used,
            // not CNT.
            ns.prepare("SELECT B.WAREH_ID, COUNT(B.WAREH_ID) AS CNT "
                    + "FROM (VWC_GDN A INNER JOIN STB B ON "
                    + "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.VWC_NUM = :VWC_NUM "
                    + "GROUP BY B.WAREH_ID");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rsWareh = ns.executeQuery();
            int whCount = 0;

            while (rsWareh.next()) {
                ++whCount;
            }

            rsWareh.close();

            // With exactly one warehouse, the header takes it over. Example: three lines all from
            // warehouse 7 give one group, and WAREH_ID becomes 7. Lines from warehouses 7 and 9
            // give two groups and leave the header as it is, and zero groups also change nothing.
            if (whCount == 1) {
                ns
                        .prepare("SELECT B.WAREH_ID FROM (VWC_GDN A "
                                + "INNER JOIN STB B "
                                + "ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) "
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.VWC_NUM = :VWC_NUM "
                                + "GROUP BY B.WAREH_ID");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);

                ResultSet rsGdn = ns.executeQuery();
                rsGdn.next();

                BigDecimal warehId2 = rsGdn.getBigDecimal("WAREH_ID");
                rsGdn.close();
                ns
                        .prepare("UPDATE VWC SET WAREH_ID = :WAREH_ID WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
                ns.setBigDecimal("WAREH_ID", warehId2);
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);
                ns.executeUpdate();
            }

            // The vehicle stays locked from confirmation until close or redo unlocks it. reuse
            // locks it again, and abolish releases it for a CN card. A failed lock aborts the
            // confirm.
            VehicleHome vHome = WaiterFactory
                    .getWaiter(VehicleHome.class);

            if (!vHome.lock(new Object[] { unitId, vehNum }, message)) {
                throw new Exception(message.value);
            }

            // For a BOX card this inserts one VWC_GDN row holding the greatest STB_NUM among the
            // STB_BOX rows that share the card's box codes. Example: boxes found under STB numbers
            // S1 and S3 give one line for S3. redo deletes these rows again.
            if (vwcSrc.equals("BOX")) {
                ns.prepare("INSERT INTO VWC_GDN "
                        + "(UNIT_ID, VWC_NUM, GDN_NUM) "
                        + "SELECT A.UNIT_ID, A.VWC_NUM, MAX(B.STB_NUM) "
                        + "FROM VWC_BOX A INNER JOIN STB_BOX B ON "
                        + "(A.UNIT_ID = B.UNIT_ID AND A.BOX_CODE = B.BOX_CODE) "
                        + "GROUP BY A.UNIT_ID, A.VWC_NUM "
                        + "HAVING A.UNIT_ID = :UNIT_ID AND A.VWC_NUM = :VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);
                ns.executeUpdate();
            }

            SysMessageHome msgHome = WaiterFactory
                    .getWaiter(SysMessageHome.class);
            // The last argument passes the key as the text UNIT_ID=<id>;VWC_NUM=<num>.
            msgHome.broadcast("VEHICLE_WORK_CARD_CONFIRMED", unitId,
                    Global.UNKNOWN_ID, new Object[] { vwcNum }, "UNIT_ID="
                            + unitId + ";VWC_NUM=" + vwcNum);

            // The re-read goes through WaiterFactory instead of a direct call. A false from get is
            // returned as it is, without marking rollback.
            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a confirmed card back from CN to PG, where modify accepts it again. It deletes the
     * goods-delivery lines of a BOX card so that confirm can derive them again, checks the
     * VEHICLE_WORK_CARD_REDO permission and unlocks the vehicle that confirm locked.
     */
    public boolean redo(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns
                    .prepare("UPDATE VWC SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "PG");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("VWC"), vwcNum));
            }

            ns
                    .prepare("SELECT VEH_NUM, WAREH_ID, VWC_SRC FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            String vehNum = rs.getString("VEH_NUM");
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String vwcSrc = rs.getString("VWC_SRC");
            ns.close();

            // Only BOX cards lose their VWC_GDN rows here. GDN cards keep the lines the user
            // entered.
            if (vwcSrc.equals("BOX")) {
                ns
                        .prepare("DELETE FROM VWC_GDN WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);
                ns.executeUpdate();
            }

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_REDO", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            VehicleHome vHome = WaiterFactory
                    .getWaiter(VehicleHome.class);

            if (!vHome.unlock(new Object[] { unitId, vehNum }, message)) {
                throw new Exception(message.value);
            }

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves a card from CN to DP and stamps DPTR_ID with the session user and DPT_TIME with the
     * server time. It then checks permission, calls vehicle on each linked delivery note of a GDN
     * card, broadcasts VEHICLE_WORK_CARD_DEPARTED and writes an audit record.
     */
    public boolean depart(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            SysInformationHome infoHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = infoHome.now();
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Only CN cards can depart. Afterwards only undepart and close match the card, and
            // remove and abolish no longer do.
            ns
                    .prepare("UPDATE VWC SET PROGRESS = :NEW_PROGRESS,DPTR_ID = :DPTR_ID, DPT_TIME = :DPT_TIME WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROGRESS", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "DP");
            ns.setBigDecimal("DPTR_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("DPT_TIME", new Timestamp(now.getTime()));

            if (ns.executeUpdate() == 0) {
                // This error text comes from the package's Res bundle, not from the DataModel
                // sentences the other transitions use.
                throw new Exception(MessageFormat.format(messageBundle
                        .getString("MSG_VWC_CANNOT_DEPARTED"), vwcNum));
            }

            ns
                    .prepare("SELECT WAREH_ID, VWC_SRC FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String vwcSrc = rs.getString("VWC_SRC");
            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_DEPART", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            // Only GDN cards notify their delivery notes here.
            if (vwcSrc.equals("GDN")) {
                ns
                        .prepare("SELECT GDN_NUM FROM VWC_GDN WHERE UNIT_ID=:UNIT_ID AND VWC_NUM=:VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);

                ResultSet rsGdn = ns.executeQuery();
                GoodsDeliveryNoteHome gdnHome = WaiterFactory
                        .getWaiter(GoodsDeliveryNoteHome.class);

                while (rsGdn.next()) {
                    if (!gdnHome.vehicle(new Object[] { unitId,
                            rsGdn.getString("GDN_NUM") }, message)) {
                        throw new Exception(message.value);
                    }
                }
            }

            rs.close();
            ns.close();

            SysMessageHome msgHome = WaiterFactory
                    .getWaiter(SysMessageHome.class);
            msgHome.broadcast("VEHICLE_WORK_CARD_DEPARTED", unitId,
                    Global.UNKNOWN_ID, new Object[] { vwcNum }, "UNIT_ID="
                            + unitId + ";VWC_NUM=" + vwcNum);

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_DEPART", objects);

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses depart: the card goes from DP back to CN with DPTR_ID and DPT_TIME cleared,
     * reverseVehicle runs on each delivery note of a GDN card, and the change is audited. No
     * message is broadcast and the vehicle lock is left as it is.
     */
    public boolean undepart(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Back in CN, the card matches the guards of depart, redo, remove and abolish again.
            ns
                    .prepare("UPDATE VWC SET PROGRESS = :NEW_PROGRESS,DPTR_ID = NULL, DPT_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROGRESS", "DP");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");

            if (ns.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(messageBundle
                        .getString("MSG_VWC_CANNOT_UNDEPARTED"), vwcNum));
            }

            ns
                    .prepare("SELECT WAREH_ID, VWC_SRC FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String vwcSrc = rs.getString("VWC_SRC");
            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_UNDEPART", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            if (vwcSrc.equals("GDN")) {
                ns
                        .prepare("SELECT GDN_NUM FROM VWC_GDN WHERE UNIT_ID=:UNIT_ID AND VWC_NUM=:VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);

                ResultSet rsGdn = ns.executeQuery();
                GoodsDeliveryNoteHome gdnHome = WaiterFactory
                        .getWaiter(GoodsDeliveryNoteHome.class);

                while (rsGdn.next()) {
                    if (!gdnHome.reverseVehicle(new Object[] { unitId,
                            rsGdn.getString("GDN_NUM") }, message)) {
                        throw new Exception(message.value);
                    }
                }
            }

            rs.close();
            ns.close();

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_UNDEPART", objects);

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Closes a departed card: it checks the VEHICLE_WORK_CARD_RETURN permission, unlocks the
     * vehicle and audits the return. From RT only reuse matches the card.
     */
    public boolean close(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            SysInformationHome infoHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = infoHome.now();
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Only a DP, unsuspended, uncancelled card matches. RCVR_ID is set to the session user
            // and RTN_TIME to the server time.
            ns
                    .prepare("UPDATE VWC SET PROGRESS = :NEW_PROGRESS,RCVR_ID = :RCVR_ID, RTN_TIME = :RTN_TIME WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROGRESS", "DP");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "RT");
            ns.setBigDecimal("RCVR_ID", (BigDecimal) WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("RTN_TIME", new Timestamp(now.getTime()));

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                        DataModel.getDefault().getCaption("VWC"), vwcNum));
            }

            ns
                    .prepare("SELECT VEH_NUM, WAREH_ID FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String vehNum = rs.getString("VEH_NUM");
            ns.close();

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_RETURN", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            VehicleHome vHome = WaiterFactory
                    .getWaiter(VehicleHome.class);

            if (!vHome.unlock(new Object[] { unitId, vehNum }, message)) {
                throw new Exception(message.value);
            }

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_RETURN", objects);

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses close: the card goes from RT back to DP, and the vehicle is locked again under the
     * VEHICLE_WORK_CARD_UNRETURN permission.
     */
    public boolean reuse(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Clearing RCVR_ID and RTN_TIME removes the earlier return stamp from the card.
            ns
                    .prepare("UPDATE VWC SET PROGRESS = :NEW_PROGRESS,RCVR_ID = NULL, RTN_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROGRESS", "RT");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "DP");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REUSED"), DataModel
                        .getDefault().getCaption("VWC"), vwcNum));
            }

            ns
                    .prepare("SELECT VEH_NUM, WAREH_ID FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            String vehNum = rs.getString("VEH_NUM");
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            ns.close();

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_UNRETURN", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            VehicleHome vHome = WaiterFactory
                    .getWaiter(VehicleHome.class);

            // A failed lock aborts the reopen and rolls back the state change.
            if (!vHome.lock(new Object[] { unitId, vehNum }, message)) {
                throw new Exception(message.value);
            }

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_UNRETURN", objects);

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Sets SUSPENDED from F to T on any uncancelled card, whatever its PROGRESS. Every other state
     * change requires SUSPENDED F, so a suspended card stays frozen until resume.
     */
    public boolean suspend(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Unlike the other guards, this one has no PROGRESS condition.
            ns
                    .prepare("UPDATE VWC SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "T");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
                        .getDefault().getCaption("VWC"), vwcNum));
            }

            ns
                    .prepare("SELECT WAREH_ID FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            // WAREH_ID is read after the update only for the VEHICLE_WORK_CARD_SUSPEND check, and
            // the card data is otherwise untouched.
            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            ns.close();

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_SUSPEND", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_SUSPEND", objects);

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Clears SUSPENDED from T back to F on an uncancelled card, then checks permission and writes
     * an audit record.
     */
    public boolean resume(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns
                    .prepare("UPDATE VWC SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("SUSPENDED", "T");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_SUSPENDED", "F");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("VWC"), vwcNum));
            }

            ns
                    .prepare("SELECT WAREH_ID FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            ns.close();

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_RESUME", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_RESUME", objects);

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Sets CANCELLED to T on a PG or CN card that is not suspended. A CN card has its vehicle
     * unlocked, every linked delivery note is released with stopVehicle, and the change is
     * audited. After this no other call matches the card, because every guard requires CANCELLED
     * F.
     */
    public boolean abolish(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String vwcNum = (String) ((Object[]) key)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Unlike remove, the row stays and only CANCELLED changes, and the update needs at
            // least one matching row rather than exactly one.
            ns
                    .prepare("UPDATE VWC SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);
            ns.setString("PROG_1", "PG");
            ns.setString("PROG_2", "CN");
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_CANCELLED", "T");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel
                        .getDefault().getCaption("VWC"), vwcNum));
            }

            // PROGRESS is still PG or CN here, because the update changed only CANCELLED.
            ns
                    .prepare("SELECT PROGRESS, WAREH_ID FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rs = ns.executeQuery();
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String progress = rs.getString("PROGRESS");
            ns.close();

            SysUserPaHome paHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!paHome.validate(null, "VEHICLE_WORK_CARD_ABOLISH", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            // Only a CN card holds a vehicle lock from confirm.
            if (progress.equals("CN")) {
                ns
                        .prepare("SELECT VEH_NUM FROM VWC WHERE UNIT_ID = :UNIT_ID AND VWC_NUM = :VWC_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("VWC_NUM", vwcNum);

                ResultSet rsVeh = ns.executeQuery();
                rsVeh.next();

                String vehNum = rsVeh.getString("VEH_NUM");
                VehicleHome vHome = WaiterFactory
                        .getWaiter(VehicleHome.class);
                vHome.unlock(new Object[] { unitId, vehNum }, message);
            }

            ns
                    .prepare("SELECT GDN_NUM FROM VWC_GDN WHERE UNIT_ID=:UNIT_ID AND VWC_NUM=:VWC_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("VWC_NUM", vwcNum);

            ResultSet rsGdn = ns.executeQuery();
            GoodsDeliveryNoteHome gdnHome = WaiterFactory
                    .getWaiter(GoodsDeliveryNoteHome.class);

            // For a BOX card confirmed earlier, the generated VWC_GDN rows are released here as
            // well.
            while (rsGdn.next()) {
                if (!gdnHome.stopVehicle(new Object[] { unitId,
                        rsGdn.getString("GDN_NUM") }, message)) {
                    throw new Exception(message.value);
                }
            }

            rsGdn.close();

            SysAuditHome auditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            Object[] objects = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), vwcNum };
            auditHome.audit(unitId, "VEHICLE_WORK_CARD_ABOLISH", objects);

            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(VehicleWorkCardHome.class).get(key,
                            result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Counts the cards waiting for work for a to-do list. It returns the count together with the
     * marshalled condition tree, so the caller can reuse the same conditions. filter is an Object
     * array whose element 1 is the unit id, and mode chooses the PROGRESS test. Any error returns
     * false with no text, because the method has no message holder.
     */
    public boolean enquireTodo(Object filter, String mode, BigDecimal[] domains,
            VariantHolder<Integer> count, VariantHolder<String> todoFilter, VariantHolder<String> result) {
        try {
            BigDecimal orgUnitId = (BigDecimal) ((Object[]) filter)[1];
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ConditionTree cTree = new ConditionTree();
            cTree.setRoot(new ConditionJointNode("AND"));

            // field encodings: 22 string, 1 number, 11 date
            if (mode.endsWith("TO_CONFIRM")) {
                // A mode ending in TO_CONFIRM asks for PG cards and one ending in TO_DEPART for CN
                // cards. Any other mode uses the ISN operator on PROGRESS with no operand.
                ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("PG");
                cTree.addChildLast(cTree.getRoot(), node);
            } else if (mode.endsWith("TO_DEPART")) {
                ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CN");
                cTree.addChildLast(cTree.getRoot(), node);
            } else {
                ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "ISN");
                cTree.addChildLast(cTree.getRoot(), node);
            }

            // Cancelled and suspended cards are never counted.
            ConditionLeafNode node2 = new ConditionLeafNode("CANCELLED", 22, "=");
            node2.setString("F");
            cTree.addChildLast(cTree.getRoot(), node2);
            node2 = new ConditionLeafNode("SUSPENDED", 22, "=");
            node2.setString("F");
            cTree.addChildLast(cTree.getRoot(), node2);

            // Each allowed warehouse becomes a WAREH_ID leaf under one OR node. Null or empty
            // domains add no warehouse limit.
            if ((domains != null) && (domains.length > 0)) {
                ConditionJointNode node3 = new ConditionJointNode("OR");
                cTree.addChildLast(cTree.getRoot(), node3);

                for (int i = 0; i < domains.length; ++i) {
                    node2 = new ConditionLeafNode("WAREH_ID", 1, "=");
                    node2.setNumber(domains[i]);
                    cTree.addChildLast(node3, node2);
                }
            }

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            Integer todoTraceDays = new Integer(3);

            try {
                todoTraceDays = new Integer(
                        new PatternedCodeTable(sysParameterHome
                                .getValue("TODO_TRACE_DAYS"))
                                .get(new String[] { "VWC" }, null));
            } catch (Exception ex) {
            }

            SysInformationHome infoHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = infoHome.now();
            // Calendar arithmetic keeps the time of day. Example: with 3 days, a card counts only
            // if DOC_DATE is later than the same clock time three calendar days before now.
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.add(Calendar.DAY_OF_MONTH, -todoTraceDays.intValue());
            Date fromDate = cal.getTime();
            node2 = new ConditionLeafNode("DOC_DATE", 11, ">");
            node2.setDate(fromDate);
            cTree.addChildLast(cTree.getRoot(), node2);

            HashMap filterMap = new HashMap();
            filterMap.put("filter", cTree);
            // The tree is passed under the key filter, and no field map is given, so the leaf
            // field names must be VWC column names.
            ProvideHelper.composeSql(ns, "SELECT COUNT(*) AS CNT FROM VWC",
                    "UNIT_ID = :UNIT_ID", "", "", "", filterMap, null);
            ns.setBigDecimal("UNIT_ID", orgUnitId);

            ResultSet rs = ns.executeQuery();

            // A query that returns no row reports 0.
            if (rs.next()) {
                count.value = rs.getInt("CNT");
            } else {
                count.value = 0;
            }

            ns.close();
            todoFilter.value = new String(cTree.marshal());

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Header query without a WHERE clause, to which callers append their own condition. VWC A is
     * inner-joined to SYS_UNIT B, so a card whose unit is missing never appears. The warehouse
     * number and name come through WAREH O, SYS_UNIT_OWNER C and SYS_UNIT D. For each of DRVR_ID,
     * SPCG_ID, OPR_ID, DPTR_ID and RCVR_ID, a PRSNL_NUM comes from SYS_PRSNL_OWNER, scoped to the
     * card's unit, and a FULL_NAME from SYS_PRSNL. All of these are outer joins that yield nulls
     * when a row is absent, and list's fieldMaps refers to these aliases.
     */
    private static final String headerSelectSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.VWC_SRC, "
            + "A.VWC_NUM, A.DOC_DATE,  A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, "
            + "D.UNIT_NAME AS WAREH_NAME, A.DRVR_ID, E.PRSNL_NUM AS DRVR_NUM, "
            + "F.FULL_NAME AS DRVR_NAME, A.SPCG_ID, G.PRSNL_NUM AS SPCG_NUM, "
            + "H.FULL_NAME AS SPCG_NAME, A.OPR_ID, I.PRSNL_NUM AS OPR_NUM, "
            + "J.FULL_NAME AS OPR_NAME, OP_TIME, A.DPTR_ID, "
            + "K.PRSNL_NUM AS DPTR_NUM, L.FULL_NAME AS DPTR_NAME, A.DPT_TIME, "
            + "A.RCVR_ID, M.PRSNL_NUM AS RCVR_NUM, N.FULL_NAME AS RCVR_NAME, "
            + "A.RTN_TIME, A.DESTINATION, A.VEH_NUM, A.PROGRESS, "
            + "A.SUSPENDED, A.CANCELLED, A.REMARKS FROM ((((((((((((((VWC A "
            + "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH O ON (A.WAREH_ID = O.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (O.WAREH_ID = C.UNIT_ID "
            + "AND O.OWNER_ID = C.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.DRVR_ID = E.PRSNL_ID "
            + "AND A.UNIT_ID = E.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL F ON (A.DRVR_ID = F.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.SPCG_ID = G.PRSNL_ID "
            + "AND A.UNIT_ID = G.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL H ON (A.SPCG_ID = H.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID "
            + "AND A.UNIT_ID = I.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.DPTR_ID = K.PRSNL_ID "
            + "AND A.UNIT_ID = K.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL L ON (A.DPTR_ID = L.PRSNL_ID))"
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.RCVR_ID = M.PRSNL_ID "
            + "AND A.UNIT_ID = M.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL N ON (A.RCVR_ID = N.PRSNL_ID))";
    /**
     * Goods-delivery line query: each VWC_GDN row joins STB on GDN_NUM = STB_NUM for the date,
     * warehouse, totals and remarks, and joins GDN for the receiving unit and warehouse. Every
     * join is outer, so a line whose note rows are missing still appears, with nulls.
     */
    private static final String gdnSelectSql = "SELECT A.GDN_NUM, "
            + "B.DOC_DATE, B.WAREH_ID, D.UNIT_NUM AS WAREH_NUM, "
            + "E.UNIT_NAME AS WAREH_NAME, C.RCV_UNIT_ID, "
            + "F.UNIT_CODE AS RCV_UNIT_CODE, F.UNIT_NAME AS RCV_UNIT_NAME, "
            + "C.RCV_WAREH_ID, G.UNIT_CODE AS RCV_WAREH_CODE, "
            + "G.UNIT_NAME AS RCV_WAREH_NAME, B.TTL_QTY, B.TTL_BOX, "
            + "B.REMARKS FROM ((((((VWC_GDN A "
            + "LEFT OUTER JOIN STB B ON "
            + "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) "
            + "LEFT OUTER JOIN GDN C ON "
            + "(A.UNIT_ID = C.UNIT_ID AND A.GDN_NUM = C.GDN_NUM)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER D "
            + "ON (B.WAREH_ID = D.UNIT_ID AND B.UNIT_ID = D.OWNER_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT E ON (B.WAREH_ID = E.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT F ON (C.RCV_UNIT_ID = F.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT G ON (C.RCV_WAREH_ID = G.UNIT_ID))";
    /**
     * Box line query: each VWC_BOX row with the attributes of its BOX, outer-joined on BOX_CODE so
     * a box without a BOX row still appears.
     */
    private static final String boxSelectSql = "SELECT A.BOX_CODE, "
            + "B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, "
            + "B.EGN_STR, B.SAT_ID FROM (VWC_BOX A "
            + "LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE))";
    /**
     * Loaded once when the class is initialised, from the Res bundle in this class's package.
     * depart and undepart take their error texts from it.
     */
    private static final ResourceBundle messageBundle = ResourceBundle
            .getBundle(VehicleWorkCardWaiter.class.getPackage().getName()
                    + ".Res");
}
