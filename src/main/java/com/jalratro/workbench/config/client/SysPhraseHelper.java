/*
 * Fetches a phrase type's list from the server through a SysCode stub on the default consumer's
 * session.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.intf.SysCode;

/**
 * The phrases offered for a free-text field (PHRASE_TYPE, SEQ_NUM, PHRASE rows).
 */
public final class SysPhraseHelper {
    private SysPhraseHelper() {
    }

    public static RecordSet getRecordSet(String phraseType) throws Exception {
        // The holder starts with an empty TransientRecordSet for the server to fill. A false reply
        // becomes an Exception that carries the server's message, so callers never see a partly
        // filled set.
        VariantHolder<Object> records = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysCode.class)
                .getPhrases(phraseType, records, message)) {
            throw new Exception(message.value);
        }
        return (RecordSet) records.value;
    }
}
