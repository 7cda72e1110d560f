package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingApplicationHome;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome {
    // Notes joined with the locations of their warehouse
    private static final String GMN_WAREH_LOC_SELECT = "SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ";

    public boolean add(Object keys, Object diffsets, VariantHolder<Object> keys_ret,
                       VariantHolder<Object> retsets, VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet header = ((DeltaRecordSet[])diffsets)[0];
            DeltaRecordSet items = ((DeltaRecordSet[])diffsets)[1];
            DeltaRecordSet eigen = ((DeltaRecordSet[])diffsets)[2];
            DeltaRecordSet box = ((DeltaRecordSet[])diffsets)[3];

            // Add accepts exactly one header record, in state 1. Modify requires state 2, and
            // anything else is rejected before any database work.
            if (header.recordCount() != 1 ||
                header.getState(0) != 1)
                throw new IllegalArgumentException();

            BigDecimal warehId = header.getNewRecord(0).
                getField("WAREH_ID").getNumber();

            // The warehouse permission is checked before a note number is fetched. A refused add
            // therefore never draws from the numbering sequence.
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "GOODS_MOVING_NOTE_ADD", warehId,
                         message))
                throw new Exception( (String) message.value);

            BigDecimal unitId =
                (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
            String gmnNum = null;
            // A note number at index 1 of the supplied keys takes precedence. Otherwise the next
            // GMN_NUM number for the owner unit is fetched.
            if (keys != null && ( (Object[]) keys)[1] != null)
                gmnNum = (String) ( (Object[]) keys)[1];
            else
                gmnNum = (String) ( (SysRefNumberHome)WaiterFactory.getWaiter(SysRefNumberHome.class)).
                    fetch("GMN_NUM", unitId, 1);
            keys_ret.value = new Object[] {
                unitId, gmnNum};

            java.util.Date now = ( (SysInformationHome)WaiterFactory.getWaiter(
                SysInformationHome.class)).now();
            if (header.getNewRecord(0).getField("DOC_DATE").isNull())
                header.getNewRecord(0).getField("DOC_DATE").setDate(now);
            // The totals start at zero. They are replaced from the detail aggregates only when
            // detail rows are present, so a note with no details keeps zero totals.
            header.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(BigDecimal.
                ZERO);
            header.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(BigDecimal.ZERO);
            header.getNewRecord(0).getField("OPR_ID").setNumber(
                (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            header.getNewRecord(0).getField("OPR_NUM").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NUMBER"));
            header.getNewRecord(0).getField("OPR_NAME").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NAME"));
            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            header.getNewRecord(0).getField("EFFECTIVE").setString("F");
            header.getNewRecord(0).getField("PROGRESS").setString(
                "PG");
            header.getNewRecord(0).getField("SUSPENDED").setString("F");
            header.getNewRecord(0).getField("CANCELLED").setString("F");

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "GMN";
            rh.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("GMN_NUM", gmnNum);
            rh.foreignKeyValues = foreignKeyValues;
            rh.omitFields = new String[] {
                "EXTR_ID", "EXEC_TIME"};
            // The header is saved first so that the detail, eigen and box rows saved next fall
            // under the key given in foreignKeyValues.
            rh.save(header);

            if (items.recordCount() > 0) {
                rh.table = "GMN_DTL";
                rh.save(items);
                // The sums of ALLOC_QTY and ACT_QTY over the saved detail rows are written into
                // the GMN totals. For example, detail quantities of 3 and 5 give a total of 8. The
                // same values are copied into the header that is returned.
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_QTY", "TTL_ALLOC_QTY"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_QTY", "TTL_ACT_QTY")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }

            if (eigen.recordCount() > 0) {
                rh.table = "GMN_BXI";
                // This listener applies only while GMN_BXI is saved. It is reset to null so that
                // the GMN_BOX save runs without it.
                rh.listener = ((EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.class))
                    .getResolveListener();
                rh.save(eigen);
                rh.listener = null;
                // The box totals are aggregated from the eigen rows, not from the GMN_BOX rows.
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_BOX", "TTL_ALLOC_BOX"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_BOX", "TTL_ACT_BOX")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }

            if (box.recordCount() > 0) {
                rh.table = "GMN_BOX";
                rh.save(box);
            }

            // Locations are registered only after the note and all its rows are saved.
            registerLocations(new Object[] {
                              unitId, gmnNum});

            String gmaNum = header.getNewRecord(0).
                getField("GMA_NUM").getString();
            if (gmaNum != null && gmaNum.length() > 0) {
                Object[] gma_keys = {
                    unitId, gmaNum};
                // A linked application is closed in the same transaction. If closing fails, the
                // whole add is rolled back.
                if (!((GoodsMovingApplicationHome)WaiterFactory.getWaiter(GoodsMovingApplicationHome.class)).
                    close(gma_keys, message))
                    throw new Exception( (String) message.value);
            }

            // In add, the saved record sets are returned only when the caller passes a holder.
            if (retsets != null) {
                DeltaRecordSet[] rets = new DeltaRecordSet[4];
                rets[0] = new DeltaRecordSet();
                rets[1] = new DeltaRecordSet();
                rets[2] = new DeltaRecordSet();
                rets[3] = new DeltaRecordSet();
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(header, rets[0]);
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(items, rets[1]);
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(eigen, rets[2]);
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(box, rets[3]);
                retsets.value = rets;
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean modify(Object keys, Object diffsets, VariantHolder<Object> keys_ret,
                          VariantHolder<Object> retsets, VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet header = ((DeltaRecordSet[])diffsets)[0];
            DeltaRecordSet items = ((DeltaRecordSet[])diffsets)[1];
            DeltaRecordSet eigen = ((DeltaRecordSet[])diffsets)[2];
            DeltaRecordSet box = ((DeltaRecordSet[])diffsets)[3];

            if (header.recordCount() != 1 ||
                header.getState(0) != 2)
                throw new IllegalArgumentException();

            BigDecimal warehId = header.getNewRecord(0).
                getField("WAREH_ID").getNumber();
            SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory.getWaiter(
                SysUserPaHome.class);
            BigDecimal oldWarehId = header.getOldRecord(0).
                getField("WAREH_ID").getNumber();
            if (!sysUserPaHome.validate(null, "GOODS_MOVING_NOTE_MODIFY",
                                        warehId, message))
                throw new Exception( (String) message.value);
            // Moving a note to another warehouse needs modify permission on both the new and the
            // old warehouse. When the warehouse is unchanged, one check suffices.
            if (!warehId.equals(oldWarehId)) {
                if (!sysUserPaHome.validate(null,
                                            "GOODS_MOVING_NOTE_MODIFY", oldWarehId,
                                            message))
                    throw new Exception( (String) message.value);
            }

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();

            // A null keys_ret means the key is unchanged, so the incoming keys are used as is.
            // Otherwise keys holds the old key and keys_ret the new one. The note is re-keyed only
            // when unit or number actually differ.
            if (keys_ret.value == null)
                keys_ret.value = keys;
            else {
                BigDecimal oldUnitId = (BigDecimal) ( (Object[]) keys_ret.
                    value)[0];
                String oldGmnNum = (String) ( (Object[]) keys_ret.value)[1];

                if (!
                    ( ( (BigDecimal) ( (Object[]) keys)[0])
                     .compareTo(oldUnitId) == 0 &&
                     ( (String) ( (Object[]) keys)[1]).equals(oldGmnNum))) {
                    rh.table = "GMN";
                    // The rename cascades to all three child tables. The list is cleared right
                    // after, so the later saves through the same helper do not cascade.
                    rh.childTables = new String[] {
                        "GMN_DTL", "GMN_BXI", "GMN_BOX"};
                    rh.changeKey(keys, keys_ret.value);
                    rh.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ( (Object[]) keys_ret.value)[0];
            String gmnNum = (String) ( (Object[]) keys_ret.value)[1];

            // The ownership check uses the key after any rename. A note can therefore not be moved
            // into, or edited within, another owner unit.
            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            // This no-op UPDATE serves as a state check and a row lock together. It matches only a
            // note that is still PG, not suspended and not cancelled; any count other than 1 means
            // the note is missing or past that state. The locked row stays held until the
            // transaction ends, so nothing else can change it mid-modify.
            nst.prepare("UPDATE GMN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setString("GMN_NUM", gmnNum);
            nst.setString("PROGRESS", "PG");
            nst.setString("SUSPENDED", "F");
            nst.setString("CANCELLED", "F");
            if (nst.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                    DataModel.getDefault().getCaption("GMN"),
                    gmnNum));

            java.util.Date now = ( (SysInformationHome)WaiterFactory.getWaiter(
                SysInformationHome.class)).now();
            if (header.getNewRecord(0).getField("DOC_DATE").isNull())
                header.getNewRecord(0).getField("DOC_DATE").setDate(now);
            header.getNewRecord(0).getField("OPR_ID").setNumber(
                (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            header.getNewRecord(0).getField("OPR_NUM").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NUMBER"));
            header.getNewRecord(0).getField("OPR_NAME").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NAME"));
            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            header.getNewRecord(0).getField("EFFECTIVE").setString("F");
            header.getNewRecord(0).getField("PROGRESS").setString(
                "PG");
            header.getNewRecord(0).getField("SUSPENDED").setString("F");
            header.getNewRecord(0).getField("CANCELLED").setString("F");

            rh.table = "GMN";
            rh.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("GMN_NUM", gmnNum);
            rh.foreignKeyValues = foreignKeyValues;
            // Modify leaves the status fields out of the saved columns. The values set on them
            // above reach only the returned header and never the stored note.
            rh.omitFields = new String[] {
                "EXTR_ID", "EXEC_TIME", "EFFECTIVE",
                "PROGRESS", "SUSPENDED", "CANCELLED"};
            rh.save(header);

            if (items.recordCount() > 0) {
                rh.table = "GMN_DTL";
                rh.save(items);
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_QTY", "TTL_ALLOC_QTY"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_QTY", "TTL_ACT_QTY")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }
            if (eigen.recordCount() > 0) {
                rh.table = "GMN_BXI";
                rh.listener = ((EigenStringHome) WaiterFactory.getWaiter(EigenStringHome.class))
                    .getResolveListener();
                rh.save(eigen);
                rh.listener = null;
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_BOX", "TTL_ALLOC_BOX"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_BOX", "TTL_ACT_BOX")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }

            if (box.recordCount() > 0) {
                rh.table = "GMN_BOX";
                rh.save(box);
            }

            DeltaRecordSet[] rets = new DeltaRecordSet[6];
            rets[0] = new DeltaRecordSet();
            rets[1] = new DeltaRecordSet();
            rets[2] = new DeltaRecordSet();
            rets[3] = new DeltaRecordSet();
            rets[4] = new DeltaRecordSet();
            rets[5] = new DeltaRecordSet();

            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(header, rets[0]);
            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(items, rets[1]);
            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(eigen, rets[2]);
            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(box, rets[3]);
            retsets.value = rets;
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean remove(Object keys, VariantHolder<String> message) throws
        RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keys)[0];
            String gmnNum = (String) ( (Object[]) keys)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            // This is the same lock-and-check as in modify, but deletion also accepts PROGRESS CN
            // as well as PG. SUSPENDED and CANCELLED must still both be F.
            nst.prepare("UPDATE GMN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setString("GMN_NUM", gmnNum);
            nst.setString("PROG_1", "PG");
            nst.setString("PROG_2", "CN");
            nst.setString("SUSPENDED", "F");
            nst.setString("CANCELLED", "F");
            if (nst.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                    DataModel.getDefault().getCaption("GMN"),
                    gmnNum));

            // This runs inside the same transaction as the delete. Any later failure rolls it back
            // along with everything else.
            deregisterPendingLocations(keys);

            // GMA_NUM and WAREH_ID must be read before removeByKey deletes the row. They feed the
            // permission check and the reuse of the linked application below.
            nst.prepare("SELECT GMA_NUM, WAREH_ID FROM GMN WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setString("GMN_NUM", gmnNum);
            ResultSet rs = nst.executeQuery();
            // The result of next() is not checked. The locking UPDATE above has already proved
            // that exactly one row exists for this key.
            rs.next();
            String gmaNum = rs.getString("GMA_NUM");
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            // Permission is checked only after the lock, because the warehouse is known only from
            // the stored row. A refusal throws, and the catch rolls back the lock and the location
            // step.
            if (!( (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "GOODS_MOVING_NOTE_DELETE", warehId,
                         message))
                throw new Exception( (String) message.value);

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "GMN";
            rh.childTables = new String[] {
                "GMN_DTL", "GMN_BXI", "GMN_BOX"};
            rh.removeByKey(keys);

            // Deleting a note hands its linked application back through reuse. A failure there
            // undoes the delete.
            if (gmaNum != null && gmaNum.length() > 0) {
                Object[] gma_keys = {
                    unitId, gmaNum};
                if (!( (GoodsMovingApplicationHome)WaiterFactory.getWaiter(GoodsMovingApplicationHome.class)).
                    reuse(gma_keys, message))
                    throw new Exception( (String) message.value);
            }

            // The audit key pairs the owner code from the session with the note number, while the
            // audit itself is filed under the unit id.
            Object[] auditKeys = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), gmnNum};
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).
                audit(unitId, "GOODS_MOVING_NOTE_DELETE", auditKeys);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
