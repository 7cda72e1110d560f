/*
 * Client helpers for remote calls: stub makes a server proxy, condition builds a list call's
 * option map, and rows runs a list call and unwraps its RecordSet.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;

import java.util.HashMap;

/**
 * Small client-side helpers of the unit and personnel dialogs.
 */
final class Remote {
    private Remote() {
    }

    static <T> T stub(Class<T> type) {
        // A new RMIProxy is built on each call, on the default consumer's current session.
        return new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(type);
    }

    /** A list condition: bound (a tree or null) plus the given options. */
    static HashMap<String, Object> condition(Object bound, Object... options) {
        HashMap<String, Object> condition = new HashMap<String, Object>();
        if (bound instanceof ConditionTree) {
            condition.put("bound", bound);
        }
        // Options are key, value pairs: a trailing odd key is ignored and null values are left
        // out, so ("a", 1, "b", null, "c") gives {a=1}.
        for (int i = 0; i + 1 < options.length; i += 2) {
            if (options[i + 1] != null) {
                condition.put((String) options[i], options[i + 1]);
            }
        }
        return condition;
    }

    interface Lister {
        boolean list(VariantHolder<Object> records, VariantHolder<String> message);
    }

    /** The rows a remote list gives; a refusal surfaces as a RuntimeException with its message. */
    static RecordSet rows(Lister lister) {
        // Starts with an empty TransientRecordSet, so a lister that succeeds without setting
        // records still yields rows.
        VariantHolder<Object> records = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        if (!lister.list(records, message)) {
            throw new RuntimeException(message.value);
        }
        return (RecordSet) records.value;
    }
}
