/*
 * Stores user messages in SYS_MESSAGE, each row's text formatted from the dictionary sentence of
 * its MSG_ID. broadcast inserts one row for each subscriber in SYS_MSG_SUB. buildFromTempletByUser
 * only builds a record in memory; send inserts built records for their own user or for given
 * receivers. All inserts go through insert(), which draws a new MSG_SN for each row and stamps it
 * with the server's time.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;

public class SysMessageWaiter implements SysMessageHome {
    /**
     * New messages always start unread, with READ_FLAG 'F'.
     */
    private static final String INSERT_SQL = "INSERT INTO SYS_MESSAGE (MSG_SN, MSG_ID, OWNER_ID, UNIT_ID, USER_ID,"
        + " CONTENT, OBJ_KEY, SEND_TIME, READ_FLAG) VALUES (:MSG_SN, :MSG_ID, :OWNER_ID, :UNIT_ID, :USER_ID, :CONTENT,"
        + " :OBJ_KEY, :SEND_TIME, 'F')";

    private static String content(String msgId, Object[] args) {
        // Null args become an empty array; placeholders without an argument are left in the text
        // as written.
        return MessageFormat.format(DataModel.getDefault().getSentence(msgId), args == null ? new Object[0] : args);
    }

    private static void insert(String msgId, BigDecimal ownerId, BigDecimal unitId, BigDecimal userId, String content,
            String objectKey) throws Exception {
        // Each inserted row draws its own MSG_SN, one number at a time under Global.GLOBAL_ID, and
        // takes the current time as SEND_TIME.
        Sql.update(INSERT_SQL, "MSG_SN", WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("MSG_SN",
            Global.GLOBAL_ID, 1), "MSG_ID", msgId, "OWNER_ID", ownerId, "UNIT_ID", unitId, "USER_ID", userId,
            "CONTENT", content, "OBJ_KEY", objectKey, "SEND_TIME", new Date());
    }

    public void broadcast(String msgId, BigDecimal ownerId, BigDecimal unitId, Object[] args, String objectKey)
            throws Exception {
        // When no user subscribes to msgId under ownerId, the loop inserts nothing.
        RecordSet receivers = Sql.load(null, "SELECT USER_ID FROM SYS_MSG_SUB WHERE MSG_ID = :MSG_ID AND OWNER_ID = :OWNER_ID",
            "MSG_ID", msgId, "OWNER_ID", ownerId);
        // The text is formatted once and shared by every receiver's row.
        String text = content(msgId, args);
        for (int i = 0; i < receivers.recordCount(); i++) {
            insert(msgId, ownerId, unitId, receivers.getRecord(i).getField("USER_ID").getNumber(), text, objectKey);
        }
    }

    public Object buildFromTempletByUser(String msgId, BigDecimal ownerId, BigDecimal userId, Object[] args,
            String objectKey) throws Exception {
        // The always-false condition loads no rows but keeps SYS_MESSAGE's columns, giving an
        // empty record set to append to.
        RecordSet built = Sql.load(null, "SELECT * FROM SYS_MESSAGE WHERE 1 = 2");
        Record record = built.append();
        // MSG_SN and SEND_TIME are left unset; send assigns both when it inserts the record.
        record.getField("MSG_ID").setString(msgId);
        record.getField("OWNER_ID").setNumber(ownerId);
        record.getField("UNIT_ID").setNumber(ownerId);
        record.getField("USER_ID").setNumber(userId);
        record.getField("CONTENT").setString(content(msgId, args));
        record.getField("OBJ_KEY").setString(objectKey);
        return record;
    }

    public boolean send(Object messages, Object receivers, VariantHolder<String> message) {
        try {
            // A single record is wrapped as a one-element array, so both forms go through the same
            // loop.
            for (Object item : messages instanceof Object[] ? (Object[]) messages : new Object[] {messages}) {
                Record record = (Record) item;
                // A BigDecimal[] of receivers applies to every message; otherwise each message
                // goes only to its own USER_ID.
                BigDecimal[] users = receivers instanceof BigDecimal[] ? (BigDecimal[]) receivers
                    : new BigDecimal[] {record.getField("USER_ID").getNumber()};
                for (BigDecimal user : users) {
                    insert(record.getField("MSG_ID").getString(), record.getField("OWNER_ID").getNumber(),
                        record.getField("UNIT_ID").getNumber(), user, record.getField("CONTENT").getString(),
                        record.getField("OBJ_KEY").getString());
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Any failure marks the transaction for rollback, so rows this call already inserted
            // are undone.
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message) {
        try {
            // The caller's condition is added to the filter on the session user and owner; MSG_SN
            // DESC puts the newest message first, since message numbers are drawn in order.
            Sql.list(Sql.target(records), "SELECT * FROM SYS_MESSAGE", "USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID",
                "MSG_SN DESC", condition, "USER_ID", Sql.topic("USER_ID"), "OWNER_ID", Sql.ownerId());
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
