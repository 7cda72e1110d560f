package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.util.HashMap;
import java.util.Properties;

/**
 * Messages waiting for the gateway: post queues one (a SYS_SMS row with SENT 'F'), send hands the
 * waiting ones to the gateway and marks them sent.
 */
public interface SmsQueue {
    /** entity: UNIT_ID, SNDR_ID, TO_NUM, CONTENT; smsId.value = the new SMS_ID. */
    @TxMode(TxMode.COMMIT)
    boolean post(HashMap entity, VariantHolder<Object> smsId, VariantHolder<String> message);

    /**
     * Sends the waiting messages through the SmsGateway driver that gateway names ("class", and the
     * driver's own keys: "id", "device_name", ...), each number of TO_NUM (';' between them); sent.value
     * = how many messages were sent. A refused message stays waiting and ends the run (false).
     */
    @TxMode(TxMode.COMMIT)
    boolean send(Properties gateway, VariantHolder<Object> sent, VariantHolder<String> message);
}
