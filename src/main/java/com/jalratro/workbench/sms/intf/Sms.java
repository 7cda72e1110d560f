/*
 * Declares the readable SYS_SMS entity plus an add that runs in a committing transaction.
 */
package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;

/**
 * Text messages (SYS_SMS: SMS_ID, UNIT_ID, SNDR_ID, TO_NUM numbers separated by ';', CONTENT, SENT 'T' once
 * handed to the gateway, CREATE_TIME, SEND_TIME). add takes a DeltaRecordSet of new rows and queues
 * each for the gateway like SmsQueue.post (the SENT a caller sets releases the text; the gateway's
 * send marks it).
 */
public interface Sms extends EntityReadable {
    /**
     * SmsWaiter.add inserts every new row with SENT 'F', whatever SENT the delta holds.
     */
    @TxMode(TxMode.COMMIT)
    boolean add(Object key, Object data, VariantHolder<Object> newKey, VariantHolder<Object> newData,
            VariantHolder<String> message);
}
