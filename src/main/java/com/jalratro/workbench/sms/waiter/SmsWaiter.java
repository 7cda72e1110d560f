/*
 * Serves SYS_SMS as an entity: its structure, one row by SMS_ID, filtered lists with the newest
 * first, and add, which turns each new row of a delta into a queued message. Rows it adds wait
 * with SENT 'F' until SmsQueueWaiter.send, run by SmsSendTask, hands them to the gateway.
 */
package com.jalratro.workbench.sms.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.sms.homeintf.SmsHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.util.Date;

public class SmsWaiter implements SmsHome {
    public boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // 1 = 2 matches no row, so only the column structure of SYS_SMS is returned.
            Sql.load(Sql.target(object), "SELECT * FROM SYS_SMS WHERE 1 = 2");
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            if (Sql.load(Sql.target(object), "SELECT * FROM SYS_SMS WHERE SMS_ID = :SMS_ID", "SMS_ID", key)
                    .recordCount() == 0) {
                // key is the SMS_ID; an unknown id is reported as a failure rather than returned
                // as an empty set.
                message.value = Sql.unknown("SYS_SMS", key);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean list(Object condition, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // There is no base condition; the caller's condition filters the rows, which come
            // newest id first.
            Sql.list(Sql.target(object), "SELECT * FROM SYS_SMS", "", "SMS_ID DESC", condition);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message) {
        try {
            DeltaRecordSet delta = (DeltaRecordSet) data;
            for (int i = 0; i < delta.recordCount(); i++) {
                Record record = delta.getNewRecord(i);
                // Each record gets a fresh id from the same global counter that
                // SmsQueueWaiter.post uses.
                Object smsId = WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("SMS_ID", Global.GLOBAL_ID, 1);
                // Every caller adds a text for its receiver to read (the card validator's dynamic id,
                // marked SENT 'T' as released): it waits (SENT 'F') until the smsSend task hands it
                // to the gateway.
                Sql.update("INSERT INTO SYS_SMS (SMS_ID, UNIT_ID, SNDR_ID, TO_NUM, CONTENT, SENT, CREATE_TIME)"
                    + " VALUES (:SMS_ID, :UNIT_ID, :SNDR_ID, :TO_NUM, :CONTENT, 'F', :CREATE_TIME)",
                    "SMS_ID", smsId, "UNIT_ID", record.getField("UNIT_ID").isNull() ? Sql.ownerId()
                    : record.getField("UNIT_ID").getNumber(), "SNDR_ID", record.getField("SNDR_ID").getNumber(),
                    "TO_NUM", record.getField("TO_NUM").getString(), "CONTENT", record.getField("CONTENT").getString(),
                    "CREATE_TIME", new Date());
                // newKey ends up holding the id of the last record inserted; an empty delta leaves
                // it untouched.
                if (newKey != null) {
                    newKey.value = smsId;
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            // Rolling back drops the rows of this delta already inserted, so the batch is saved
            // whole or not at all.
            TxUnit.setRollback();
            return false;
        }
    }
}
