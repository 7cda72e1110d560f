package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
    private final static String STB_UID_QUERY =
            "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM STB_UID A";

    public boolean remove(Object primarykey, VariantHolder<String> errorHolder) {
        try {
            // primarykey must be an Object[] of {owner id as BigDecimal, note number as String};
            // the same array is passed on to removeByKey and the wedges.
            BigDecimal ownerId = (BigDecimal) ((Object[]) primarykey)[0];
            String gdnNum = (String) ((Object[]) primarykey)[1];

            // The caller's key must belong to the session's owner; otherwise the delete is
            // rejected before anything is touched.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(ownerId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            // The no-op update locks the GDN row and checks it in one step: exactly one row must
            // match, in progress PG or CN, with a live STB that is not itself attached to a
            // loading note. Any other count means the note cannot be deleted here.
            nst.prepare(
                    "UPDATE GDN SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS IN (:PROG_1, :PROG_2)" +
                    " AND EXISTS(SELECT 1 FROM STB " + "WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F' AND LDG_STB_NUM IS NULL)");
            nst.setBigDecimal("UNIT_ID", ownerId);
            nst.setString("GDN_NUM", gdnNum);
            nst.setString("PROG_1", "PG");
            nst.setString("PROG_2", "CN");
            if (nst.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("GDN"),
                        gdnNum));
            }

            nst.prepare(
                    "SELECT A.WAREH_ID, A.BOX_REQD, A.BOX_SCHD, " +
                    "A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, " +
                    "B.PROGRESS " + "FROM STB A INNER JOIN GDN B ON " +
                    "(A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            nst.setBigDecimal("UNIT_ID", ownerId);
            nst.setString("STB_NUM", gdnNum);
            ResultSet rs = nst.executeQuery();
            // The guard update already proved that the STB row exists, so the result of next() is
            // not checked.
            rs.next();
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            boolean boxReqd = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            boolean boxSchd = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String progress = rs.getString("PROGRESS");
            rs.close();

            SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // The permission is checked against the note's warehouse, so the header must be read
            // before this check.
            if (!userPa.validate(null, "GOODS_DELIVERY_NOTE_DELETE", warehId,
                                 errorHolder)) {
                throw new Exception( (String) errorHolder.value);
            }

            RecordSet gdnDoc = new RecordSet();
            nst.prepare(
                    "SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC " +
                    "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            nst.setBigDecimal("UNIT_ID", ownerId);
            nst.setString("STB_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(nst.executeQuery(), gdnDoc);
            // Source documents listed in STB_DOC take precedence over the single source held on
            // the STB header. With that list, deliveries are stopped only for a note still in
            // progress CN; with the header fallback, it happens at any allowed progress.
            if (gdnDoc.recordCount() > 0) {
                if (progress.equals("CN")) {
                    for (int i = 0; i < gdnDoc.recordCount(); i++) {
                        stopDocDeliver(gdnDoc.getRecord(i).getField(
                                "SRC_DOC_TYPE").getString(),
                                       gdnDoc.getRecord(i).getField(
                                "SRC_DOC_UNIT_ID").getNumber(),
                                       gdnDoc.getRecord(i).getField(
                                "SRC_DOC_NUM").getString(),
                                       errorHolder);
                    }
                }
            }
            else {
                if ( (srcDocType != null) && (srcDocUnitId != null) &&
                    (srcDocNum != null) && (srcDocNum.length() > 0)) {
                    stopDocDeliver(srcDocType, srcDocUnitId, srcDocNum,
                                   errorHolder);
                }
            }

            // Clear box
            if (boxReqd && !boxSchd) {
                BoxNoteHome boxNote = (BoxNoteHome) WaiterFactory.getWaiter(
                        BoxNoteHome.class);
                if (!boxNote.clearByRelDoc("GDN", ownerId, gdnNum, null,
                                           errorHolder)) {
                    throw new Exception( (String) errorHolder.value);
                }
                if (!boxNote.abolishByRelDoc("GDN", ownerId, gdnNum,
                                             errorHolder)) {
                    throw new Exception( (String) errorHolder.value);
                }
            }

            // Terminate delivery task, or detach and remove loading notes
            GoodsDeliveryTaskHome gdtm = (GoodsDeliveryTaskHome)
                                         WaiterFactory.getWaiter(
                    GoodsDeliveryTaskHome.class);
            // Only a complete source reference (non-null type, unit and a non-empty number)
            // reaches the task or loading-note handling; otherwise no task is terminated.
            if ( (srcDocType != null) && (srcDocUnitId != null) &&
                (srcDocNum != null) && (srcDocNum.length() > 0)) {
                // A source of "GDN"/"*" marks a loading note; the notes attached to it carry its
                // number in LDG_STB_NUM and are removed along with it.
                if (srcDocType.equals("GDN") && (srcDocNum != null) &&
                    (srcDocNum.equals("*"))) {
                    nst.prepare(
                            "SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
                    nst.setBigDecimal("UNIT_ID", ownerId);
                    nst.setString("LDG_STB_NUM", gdnNum);
                    RecordSet gndNumRS = new RecordSet();
                    RecordSetHelper.loadFromResultSet(nst.executeQuery(),
                            gndNumRS);

                    nst.prepare(
                            "UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    nst.setBigDecimal("UNIT_ID", ownerId);
                    GoodsDeliveryNoteHome gdnh = (GoodsDeliveryNoteHome)
                                                 WaiterFactory.getWaiter(
                            GoodsDeliveryNoteHome.class);
                    for (int i = 0; i < gndNumRS.recordCount(); i++) {
                        nst.setString("STB_NUM",
                                      gndNumRS.getRecord(i).getField("STB_NUM").
                                      getString());
                        // The link is cleared before the recursive remove because the guard update
                        // refuses any note whose LDG_STB_NUM is set; without this the child delete
                        // would always fail.
                        nst.setString("LDG_STB_NUM", null);
                        nst.executeUpdate();
                        // The recursive call reuses this same transaction; a failure inside it has
                        // already flagged rollback, so throwing here stops the whole delete.
                        if (!gdnh.remove(
                                new Object[] {
                                ownerId,
                                gndNumRS.getRecord(i).getField("STB_NUM").
                                getString()}, errorHolder)) {
                            throw new Exception( (String) errorHolder.value);
                        }
                        nst.setString("STB_NUM",
                                      gndNumRS.getRecord(i).getField("STB_NUM").getString());
                        // The link is put back after the child's removal, before this note's own
                        // rows are deleted.
                        nst.setString("LDG_STB_NUM", gdnNum);
                        nst.executeUpdate();
                    }
                    // This closes the shared statement, yet it is prepared again below; later
                    // steps depend on prepare working after close.
                    nst.close();
                }
                else {
                    if (!gdtm.terminate(ownerId, srcDocType, srcDocUnitId,
                                        srcDocNum, errorHolder)) {
                        throw new Exception( (String) errorHolder.value);
                    }
                }
            }

            // Delete extra attributes
            nst.prepare(
                    "DELETE FROM DOC_ATTR " +
                    "WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
            nst.setString("DOC_TYPE", "GDN");
            nst.setBigDecimal("DOC_UNIT_ID", ownerId);
            nst.setString("DOC_NUM", gdnNum);
            nst.executeUpdate();

            // Delete header and lines
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "STB";
            // The child tables are listed so that removeByKey deletes them along with the STB
            // header under the same key; GDN is removed afterwards on its own.
            rh.childTables = new String[] {
                             "STB_DTL", "STB_BXI", "STB_BOX", "STB_UID",
                             "STB_DOC", "STB_DOC_DTL", "STB_DOC_UID"
            };
            rh.removeByKey(primarykey);
            rh.table = "GDN";
            rh.childTables = null;
            rh.removeByKey(primarykey);

            // Audit
            Object[] args = new Object[] {
                            WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"),
                            gdnNum};
            SysAuditHome audit = (SysAuditHome) WaiterFactory.getWaiter(
                    SysAuditHome.class);
            audit.audit(ownerId, "GOODS_DELIVERY_NOTE_DELETE", args);
            nst.close();

            // Wedges registered under this method name run after the delete and the audit, inside
            // the same transaction.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".remove",
                             primarykey);

            return true;
        }
        catch (Exception ex) {
            // Every failure, including the permission and guard errors, lands here: the message
            // goes into errorHolder, the transaction is marked for rollback and false is returned.
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }
}
