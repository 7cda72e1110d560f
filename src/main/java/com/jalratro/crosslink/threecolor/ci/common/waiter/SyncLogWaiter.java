/*
 * Keeps the sync task and sync log tables for three kinds of record: items (INTF_ITEM_SYN_*),
 * documents (INTF_DOC_SYN_*) and document adjustments (INTF_DOC_ADJ_SYN_*). Each kind has four
 * operations: a lock that updates a task row without changing it, a delete and a suspend that must
 * each touch exactly one task row, and an insert into the matching log table. Methods that take a
 * direction use the connection for ShareSync.getDefaultDs() when it is "IC" and the default TxUnit
 * connection otherwise, except regDocLog and regDocAdjLog, which always use the default. Failures
 * are never thrown to the caller: each method passes the Throwable and errMsg to
 * ExceptionFormat.format, marks the transaction for rollback and returns false. suspendDocTask and
 * suspendDocAdjTask also change ShareSync's default data source, which later "IC" calls then read.
 */
package com.jalratro.crosslink.threecolor.ci.common.waiter;

import com.jalratro.crosslink.threecolor.ci.common.homeintf.SyncLogHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Has no fields, so all state it relies on lives in ShareSync and TxUnit; every method returns
 * true on success and false after a caught error.
 */
public class SyncLogWaiter implements SyncLogHome {

    /**
     * Locks the item task row keyed by type, id and number; no column value changes, and nothing
     * is read back.
     */
    @Override
    public boolean lockItemTask(String objType, BigDecimal objId, String objNum,
            String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            NamedStatement st = null;
            // A null direction throws NullPointerException here, which the catch turns into a
            // false result with rollback.
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            // No-op update that takes a row lock on the task
            st.prepare("UPDATE INTF_ITEM_SYN_TASK SET SUSPENDED = SUSPENDED"
                    + " WHERE OBJ_TYPE = :OBJ_TYPE AND OBJ_ID = :OBJ_ID AND OBJ_NUM = :OBJ_NUM"
            );
            st.setString("OBJ_TYPE", objType);
            st.setBigDecimal("OBJ_ID", objId);
            st.setString("OBJ_NUM", objNum);
            // The row count is not checked, so a key that matches no row still returns true.
            st.executeUpdate();
            st.close();
            return true;
        } catch (Throwable e) {
            // Catching Throwable also takes in Errors and unchecked exceptions such as
            // ClassCastException, so every failure path ends in rollback and false.
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Removes the item task row for the key and demands that exactly one row went away.
     */
    @Override
    public boolean deleteItemTask(String objType, BigDecimal objId,
            String objNum, String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            st.prepare("DELETE FROM INTF_ITEM_SYN_TASK"
                    + " WHERE OBJ_TYPE = :OBJ_TYPE AND OBJ_ID = :OBJ_ID AND OBJ_NUM = :OBJ_NUM"
            );
            st.setString("OBJ_TYPE", objType);
            st.setBigDecimal("OBJ_ID", objId);
            st.setString("OBJ_NUM", objNum);
            int rt = st.executeUpdate();
            // Zero rows (no such task) and two or more rows (duplicate keys) both count as
            // failure; the thrown message names the key values, and the catch then rolls back,
            // which also undoes a multi-row delete.
            if (rt != 1) {
                throw new Exception("同步任务【'"
                        + objType + "'," + objId + ",'" + objNum + "'】删除失败。");
            }
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Marks the item task as suspended and stores the reason; errMsg is both the reason coming in
     * and the place an error goes out.
     */
    @Override
    public boolean suspendItemTask(String objType, BigDecimal objId,
            String objNum, String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            String message = errMsg.value;
            // Trims the reason to the first 200 characters: a 250-character message keeps indices
            // 0 to 199, a 200-character one is kept whole, and null is bound as null.
            if (message != null && message.length() > 200) {
                message = message.substring(0, 200);
            }
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            st.prepare("UPDATE INTF_ITEM_SYN_TASK SET SUSPENDED = :SUSPENDED"
                    + ", REMARKS = :REMARKS"
                    + " WHERE OBJ_TYPE = :OBJ_TYPE AND OBJ_ID = :OBJ_ID AND OBJ_NUM = :OBJ_NUM"
            );
            st.setString("OBJ_TYPE", objType);
            st.setBigDecimal("OBJ_ID", objId);
            st.setString("OBJ_NUM", objNum);
            // The suspend flag is always written as "T"; the lock methods rewrite SUSPENDED with
            // its own value and leave it as it was.
            st.setString("SUSPENDED", "T");
            st.setString("REMARKS", message);
            int rt = st.executeUpdate();
            // As in deleteItemTask, anything but exactly one updated row is turned into an
            // exception so the catch rolls back.
            if (rt != 1) {
                throw new Exception("同步任务【'"
                        + objType + "'," + objId + ",'" + objNum + "'】挂起失败。");
            }
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Inserts one item log row linking a source id and number to a destination id and number,
     * stamped with the time from SysInformationHome.
     */
    @Override
    public boolean regItemLog(String objType, BigDecimal srcId, String srcNum,
            BigDecimal destId, String destNum, String direction,
            VariantHolder<String> errMsg) throws RemoteException {
        try {
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            // The time comes from the SysInformationHome waiter rather than the JVM clock.
            SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformation.now();
            st.prepare("INSERT INTO INTF_ITEM_SYN_LOG ("
                    + "DATA_DICT, DATA_ID, OBJ_TYPE"
                    + ", SRC_ID, SRC_NUM, DEST_ID, DEST_NUM, SYNC_TIME"
                    + ") VALUES ("
                    + ":DATA_DICT, :DATA_ID, :OBJ_TYPE"
                    + ", :SRC_ID, :SRC_NUM, :DEST_ID, :DEST_NUM, :SYNC_TIME"
                    + ")"
            );
            // The direction string is stored as given in DATA_DICT, and DATA_ID comes from
            // ShareSync's current data id, not from any argument.
            st.setString("DATA_DICT", direction);
            st.setString("DATA_ID", ShareSync.getDataId());
            st.setString("OBJ_TYPE", objType);
            st.setBigDecimal("SRC_ID", srcId);
            st.setString("SRC_NUM", srcNum);
            st.setBigDecimal("DEST_ID", destId);
            st.setString("DEST_NUM", destNum);
            // Timestamp is built from the epoch milliseconds of now, so the stored time has the
            // same millisecond value as the Date.
            st.setTimestamp("SYNC_TIME", new Timestamp(now.getTime()));
            st.executeUpdate();
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Locks one document task row; dockey must be an Object[] holding unit id (BigDecimal),
     * document number (String) and action (String) at indices 0 to 2.
     */
    @Override
    public boolean lockDocTask(String docType, Object dockey,
            String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            // A dockey that is not an Object[], has fewer than three elements, or holds other
            // types at these indices throws here and ends in rollback and false.
            BigDecimal unitId = (BigDecimal) ((Object[]) dockey)[0];
            String docNum = (String) ((Object[]) dockey)[1];
            String action = (String) ((Object[]) dockey)[2];
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            // No-op update that takes a row lock on the task
            st.prepare("UPDATE INTF_DOC_SYN_TASK SET SUSPENDED = SUSPENDED"
                    + " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID"
                    + " AND DOC_NUM = :DOC_NUM AND DOC_ACTION = :DOC_ACTION"
            );
            st.setString("DOC_TYPE", docType);
            st.setBigDecimal("DOC_UNIT_ID", unitId);
            st.setString("DOC_NUM", docNum);
            st.setString("DOC_ACTION", action);
            // As with the item lock, a key with no task row still returns true.
            st.executeUpdate();
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes one document task row using the same three-part dockey as lockDocTask, the action
     * included in the match.
     */
    @Override
    public boolean deleteDocTask(String docType, Object dockey,
            String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) dockey)[0];
            String docNum = (String) ((Object[]) dockey)[1];
            String action = (String) ((Object[]) dockey)[2];
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            st.prepare("DELETE FROM INTF_DOC_SYN_TASK"
                    + " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID"
                    + " AND DOC_NUM = :DOC_NUM AND DOC_ACTION = :DOC_ACTION"
            );
            st.setString("DOC_TYPE", docType);
            st.setBigDecimal("DOC_UNIT_ID", unitId);
            st.setString("DOC_NUM", docNum);
            st.setString("DOC_ACTION", action);
            int rt = st.executeUpdate();
            // Requires exactly one deleted row; the message lists type, unit id, number and action
            // for the failing key.
            if (rt != 1) {
                throw new Exception("同步任务【'" + docType + "'," + unitId + ",'"
                        + docNum + "','" + action + "'】删除失败。");
            }
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Suspends one document task; unlike lockDocTask, dockey needs a fourth element at index 3, a
     * String data id, so a three-element key fails here.
     */
    @Override
    public boolean suspendDocTask(String docType, Object dockey,
            String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {

            // The data id is read and installed first, before any other key part is checked.
            String dataId = (String) ((Object[]) dockey)[3];
            // Later reads of ShareSync.getDefaultDs(), including the "IC" branch below, see this
            // data id.
            ShareSync.setDefaultDs(dataId);

            BigDecimal unitId = (BigDecimal) ((Object[]) dockey)[0];
            String docNum = (String) ((Object[]) dockey)[1];
            String action = (String) ((Object[]) dockey)[2];
            String message = errMsg.value;
            // Same 200-character limit on the stored reason as suspendItemTask.
            if (message != null && message.length() > 200) {
                message = message.substring(0, 200);
            }
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            st.prepare("UPDATE INTF_DOC_SYN_TASK SET SUSPENDED = :SUSPENDED"
                    + ", REMARKS = :REMARKS"
                    + " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID"
                    + " AND DOC_NUM = :DOC_NUM AND DOC_ACTION = :DOC_ACTION"
            );
            st.setString("DOC_TYPE", docType);
            st.setBigDecimal("DOC_UNIT_ID", unitId);
            st.setString("DOC_NUM", docNum);
            st.setString("DOC_ACTION", action);
            st.setString("SUSPENDED", "T");
            st.setString("REMARKS", message);
            int rt = st.executeUpdate();
            // Any count other than one updated row raises an exception, which is caught below and
            // causes rollback.
            if (rt != 1) {
                throw new Exception("同步任务【'" + docType + "'," + unitId + ",'"
                        + docNum + "','" + action + "'】挂起失败。");
            }
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Inserts one document log row linking a source document to a destination document.
     */
    @Override
    public boolean regDocLog(String srcDocType, Object srcDockey,
            String destDocType, Object destDockey, String direction,
            VariantHolder<String> errMsg) throws RemoteException {
        try {
            // Always uses the default TxUnit connection; direction is only written to DATA_DICT
            // and does not choose the connection here.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformation.now();
            st.prepare("INSERT INTO INTF_DOC_SYN_LOG ("
                    + "DATA_DICT, DATA_ID"
                    + ", SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM"
                    + ", DEST_DOC_TYPE, DEST_DOC_UNIT_ID, DEST_DOC_NUM"
                    + ", SYNC_TIME"
                    + ") VALUES ("
                    + ":DATA_DICT, :DATA_ID"
                    + ", :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM"
                    + ", :DEST_DOC_TYPE, :DEST_DOC_UNIT_ID, :DEST_DOC_NUM"
                    + ", :SYNC_TIME"
                    + ")"
            );
            st.setString("DATA_DICT", direction);
            st.setString("DATA_ID", ShareSync.getDataId());
            st.setString("SRC_DOC_TYPE", srcDocType);
            // Only indices 0 and 1 of each key are read, so a three- or four-element document key
            // works here and its action is not logged.
            st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) ((Object[]) srcDockey)[0]);
            st.setString("SRC_DOC_NUM", (String) ((Object[]) srcDockey)[1]);
            st.setString("DEST_DOC_TYPE", destDocType);
            st.setBigDecimal("DEST_DOC_UNIT_ID", (BigDecimal) ((Object[]) destDockey)[0]);
            st.setString("DEST_DOC_NUM", (String) ((Object[]) destDockey)[1]);
            st.setTimestamp("SYNC_TIME", new Timestamp(now.getTime()));
            st.executeUpdate();
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Locks one adjustment task row; dockey holds unit id (BigDecimal), document number (String)
     * and record number (BigDecimal) at indices 0 to 2.
     */
    @Override
    public boolean lockDocAdjTask(String docType, Object dockey,
            String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) dockey)[0];
            String docNum = (String) ((Object[]) dockey)[1];
            // Index 2 is a BigDecimal record number here, where the document task keys hold a
            // String action at that index.
            BigDecimal rcdNum = (BigDecimal) ((Object[]) dockey)[2];
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            // No-op update that takes a row lock on the task
            st.prepare("UPDATE INTF_DOC_ADJ_SYN_TASK SET SUSPENDED = SUSPENDED"
                    + " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID"
                    + " AND DOC_NUM = :DOC_NUM AND RCD_NUM = :RCD_NUM"
            );
            st.setString("DOC_TYPE", docType);
            st.setBigDecimal("DOC_UNIT_ID", unitId);
            st.setString("DOC_NUM", docNum);
            st.setBigDecimal("RCD_NUM", rcdNum);
            // The update count is not checked, as with the other lock methods.
            st.executeUpdate();
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes one adjustment task row matched on type, unit id, document number and record number.
     */
    @Override
    public boolean deleteDocAdjTask(String docType, Object dockey,
            String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) dockey)[0];
            String docNum = (String) ((Object[]) dockey)[1];
            BigDecimal rcdNum = (BigDecimal) ((Object[]) dockey)[2];
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            st.prepare("DELETE FROM INTF_DOC_ADJ_SYN_TASK"
                    + " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID"
                    + " AND DOC_NUM = :DOC_NUM AND RCD_NUM = :RCD_NUM"
            );
            st.setString("DOC_TYPE", docType);
            st.setBigDecimal("DOC_UNIT_ID", unitId);
            st.setString("DOC_NUM", docNum);
            st.setBigDecimal("RCD_NUM", rcdNum);
            int rt = st.executeUpdate();
            // Exactly one row must be deleted; the message prints the record number without quotes
            // because it is numeric.
            if (rt != 1) {
                throw new Exception("同步任务【'" + docType + "'," + unitId + ",'"
                        + docNum + "'," + rcdNum + "】删除失败。");
            }
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Suspends one adjustment task; dockey needs a String data id at index 3 in addition to the
     * three key parts.
     */
    @Override
    public boolean suspendDocAdjTask(String docType, Object dockey,
            String direction, VariantHolder<String> errMsg)
            throws RemoteException {
        try {

            // This changes ShareSync's default data source before the other key parts are read,
            // and the "IC" branch below uses the new value.
            String dataId = (String) ((Object[]) dockey)[3];
            ShareSync.setDefaultDs(dataId);

            BigDecimal unitId = (BigDecimal) ((Object[]) dockey)[0];
            String docNum = (String) ((Object[]) dockey)[1];
            BigDecimal rcdNum = (BigDecimal) ((Object[]) dockey)[2];
            String message = errMsg.value;
            // Keeps at most the first 200 characters of the reason taken from errMsg.value.
            if (message != null && message.length() > 200) {
                message = message.substring(0, 200);
            }
            NamedStatement st = null;
            if (direction.equals("IC")) {
                st = new NamedStatement(TxUnit.getConnection(
                        ShareSync.getDefaultDs()
                ));
            } else {
                st = new NamedStatement(TxUnit.getConnection());
            }
            st.prepare("UPDATE INTF_DOC_ADJ_SYN_TASK SET SUSPENDED = :SUSPENDED"
                    + ", REMARKS = :REMARKS"
                    + " WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID"
                    + " AND DOC_NUM = :DOC_NUM AND RCD_NUM = :RCD_NUM"
            );
            st.setString("DOC_TYPE", docType);
            st.setBigDecimal("DOC_UNIT_ID", unitId);
            st.setString("DOC_NUM", docNum);
            st.setBigDecimal("RCD_NUM", rcdNum);
            st.setString("SUSPENDED", "T");
            st.setString("REMARKS", message);
            int rt = st.executeUpdate();
            // A count other than one is turned into an exception so the catch rolls back and
            // returns false.
            if (rt != 1) {
                throw new Exception("同步任务【'" + docType + "'," + unitId + ",'"
                        + docNum + "'," + rcdNum + "】挂起失败。");
            }
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Inserts one adjustment log row pairing a source key with a destination key, record numbers
     * included.
     */
    @Override
    public boolean regDocAdjLog(String srcDocType, Object srcDockey,
            String destDocType, Object destDockey, String direction,
            VariantHolder<String> errMsg) throws RemoteException {
        try {
            // Like regDocLog, this uses the default TxUnit connection whatever the direction.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformation.now();
            st.prepare("INSERT INTO INTF_DOC_ADJ_SYN_LOG ("
                    + "DATA_DICT, DATA_ID"
                    + ", SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM, SRC_RCD_NUM"
                    + ", DEST_DOC_TYPE, DEST_DOC_UNIT_ID, DEST_DOC_NUM, DEST_RCD_NUM"
                    + ", SYNC_TIME"
                    + ") VALUES ("
                    + ":DATA_DICT, :DATA_ID"
                    + ", :SRC_DOC_TYPE, :SRC_DOC_UNIT_ID, :SRC_DOC_NUM, :SRC_RCD_NUM"
                    + ", :DEST_DOC_TYPE, :DEST_DOC_UNIT_ID, :DEST_DOC_NUM, :DEST_RCD_NUM"
                    + ", :SYNC_TIME"
                    + ")"
            );
            st.setString("DATA_DICT", direction);
            st.setString("DATA_ID", ShareSync.getDataId());
            st.setString("SRC_DOC_TYPE", srcDocType);
            st.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) ((Object[]) srcDockey)[0]);
            st.setString("SRC_DOC_NUM", (String) ((Object[]) srcDockey)[1]);
            // Index 2 of each key is read as a BigDecimal record number, so both keys need at
            // least three elements.
            st.setBigDecimal("SRC_RCD_NUM", (BigDecimal) ((Object[]) srcDockey)[2]);
            st.setString("DEST_DOC_TYPE", destDocType);
            st.setBigDecimal("DEST_DOC_UNIT_ID", (BigDecimal) ((Object[]) destDockey)[0]);
            st.setString("DEST_DOC_NUM", (String) ((Object[]) destDockey)[1]);
            st.setBigDecimal("DEST_RCD_NUM", (BigDecimal) ((Object[]) destDockey)[2]);
            st.setTimestamp("SYNC_TIME", new Timestamp(now.getTime()));
            st.executeUpdate();
            st.close();
            return true;
        } catch (Throwable e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }
}
