package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.util.HashMap;

/**
 * Messages waiting for the gateway: post queues one (a SYS_SMS row with SENT 'F').
 */
public interface SmsQueue {
    /** entity: UNIT_ID, SNDR_ID, TO_NUM, CONTENT; smsId.value = the new SMS_ID. */
    @TxMode(1)
    boolean post(HashMap entity, VariantHolder<Object> smsId, VariantHolder<String> message);
}
