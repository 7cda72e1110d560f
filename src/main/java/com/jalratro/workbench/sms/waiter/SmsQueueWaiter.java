/*
 * Keeps the SYS_SMS queue. post inserts one waiting row (SENT 'F') with an id drawn from
 * SysRefNumberHome. send loads a gateway driver, walks the waiting rows in SMS_ID order and marks
 * each row sent once all its phone numbers were accepted. SmsSendTask drives send, and
 * SmsGenerateFrame calls post.
 */
package com.jalratro.workbench.sms.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.device.SmsGateway;
import com.jalratro.workbench.sms.homeintf.SmsQueueHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

public class SmsQueueWaiter implements SmsQueueHome {
    public boolean post(HashMap entity, VariantHolder<Object> smsId, VariantHolder<String> message) {
        try {
            // Each call draws one id from the global SMS_ID counter, the same counter
            // SmsWaiter.add uses, so both draw from one sequence.
            Object id = WaiterFactory.getWaiter(SysRefNumberHome.class).fetch("SMS_ID", Global.GLOBAL_ID, 1);
            // A missing UNIT_ID falls back to the session owner.
            Object unitId = entity.get("UNIT_ID") != null ? entity.get("UNIT_ID") : Sql.ownerId();
            // SNDR_ID must be a BigDecimal; any other type fails the cast and the insert is rolled
            // back.
            Sql.update("INSERT INTO SYS_SMS (SMS_ID, UNIT_ID, SNDR_ID, TO_NUM, CONTENT, SENT, CREATE_TIME)"
                + " VALUES (:SMS_ID, :UNIT_ID, :SNDR_ID, :TO_NUM, :CONTENT, 'F', :CREATE_TIME)", "SMS_ID", id,
                "UNIT_ID", unitId, "SNDR_ID", (BigDecimal) entity.get("SNDR_ID"), "TO_NUM", entity.get("TO_NUM"),
                "CONTENT", entity.get("CONTENT"), "CREATE_TIME", new Date());
            if (smsId != null) {
                smsId.value = id;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean send(Properties gateway, VariantHolder<Object> sent, VariantHolder<String> message) {
        int count = 0;
        SmsGateway device = null;
        try {
            Properties settings = new Properties();
            // The properties are copied so that removing "class" does not change the caller's
            // properties. The remaining keys go to the driver as its settings.
            settings.putAll(gateway);
            String type = (String) settings.remove("class");
            // The driver class needs an accessible no-argument constructor. A missing "class" key
            // fails on trim and is reported like any other error.
            device = (SmsGateway) Class.forName(type.trim()).getDeclaredConstructor().newInstance();
            device.loadProperties(settings);
            device.connect();
            // Oldest ids come first, so messages go out in the order they were posted.
            RecordSet waiting = Sql.load(null, "SELECT SMS_ID, TO_NUM, CONTENT FROM SYS_SMS WHERE SENT = 'F' ORDER BY SMS_ID");
            for (int i = 0; i < waiting.recordCount(); i++) {
                Record sms = waiting.getRecord(i);
                // Empty parts are skipped: "111;;222" sends to 111 and 222. A row with no phone
                // number at all is still marked sent and counted.
                for (String number : sms.getField("TO_NUM").getString().split(";")) {
                    // Entries "CHANNEL:address" go to the customers' other addresses, not to phones.
                    if (number.trim().length() > 0 && number.indexOf(':') < 0
                        && !device.send(number.trim(), sms.getField("CONTENT").getString(), message)) {
                        // The refused row stays SENT 'F' for the next run. Rows before it in this
                        // run are already marked, and message carries what the driver reported.
                        return false;
                    }
                }
                // A row is marked only after every one of its numbers accepted the text.
                Sql.update("UPDATE SYS_SMS SET SENT = 'T', SEND_TIME = :SEND_TIME WHERE SMS_ID = :SMS_ID",
                    "SEND_TIME", new Date(), "SMS_ID", sms.getField("SMS_ID").getNumber());
                count++;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        } finally {
            // sent.value always reports how many rows were marked, even after a refusal or an
            // exception.
            sent.value = count;
            try {
                if (device != null) {
                    // Once created, the driver is disconnected on every exit; a failing disconnect
                    // overwrites message.
                    device.disconnect();
                }
            } catch (IOException e) {
                ExceptionFormat.format(e, message);
            }
        }
    }
}
