/*
 * Caches the full currency list and the home currency id in static fields and serves lookups by id
 * or by code from that cache. load fetches the list through a remote Currency stub, then resolves
 * the home currency from the HOME_CURRENCY_CODE system parameter. Each getter loads on first use
 * when its field is null. clear drops both fields so the next access reloads them; it is
 * registered with BufferPool when the class is initialised.
 */
package com.jalratro.crosslink.finance.config.client;

import com.jalratro.crosslink.finance.config.intf.Currency;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.math.BigDecimal;
import java.text.MessageFormat;

public class CurrencyHelper {
    private static RecordSet recordSet = null;
    private static BigDecimal homeCurrencyId = null;

    static {
        // The method is registered by its name as a string, so renaming clear would break this
        // registration without a compile error.
        BufferPool.register(CurrencyHelper.class, "clear");
    }

    /**
     * Runs under the class lock and fills only the fields that are still null, so calling it again
     * after a partial failure retries just the missing part.
     */
    public synchronized static void load() {
        if (recordSet == null) {
            // Load currency type table
            Currency currencyType =
                    new RMIProxy(//
                            Consumer.getDefaultConsumer().getSession()).newStub(Currency.class);

            VariantHolder ip = new VariantHolder();

            // The holder is seeded with an empty record set for list to fill; whatever is in
            // ip.value afterwards becomes the cache.
            ip.value = new TransientRecordSet();

            VariantHolder msg = new VariantHolder();

            try {
                // A false result turns the message returned in msg into an exception; any
                // exception is rethrown as a RuntimeException that carries only the message, and
                // recordSet stays null so the next call tries again.
                if (!currencyType.list(null, ip, msg)) {
                    throw new Exception((String) msg.value);
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }

            recordSet = (RecordSet) ip.value;
        }

        if (homeCurrencyId == null) {
            // recordSet is already set at this point, so getByCurrencyCode does not call load
            // again. An unknown home currency code throws from getByCurrencyCode, which leaves
            // homeCurrencyId null while the list stays cached.
            homeCurrencyId = getByCurrencyCode(SysParameterHelper.getValue("HOME_CURRENCY_CODE")).getField(
                    "CURR_ID").getNumber();
        }
    }

    /**
     * Resets both fields together; the next getter call reloads the list and the home currency id.
     */
    public synchronized static void clear() {
        recordSet = null;
        homeCurrencyId = null;
    }

    public static RecordSet getRecordSet() {
        // The null check runs outside the lock; load checks again under the lock before fetching.
        if (recordSet == null) {
            load();
        }

        return recordSet;
    }

    public static Record getByCurrencyId(BigDecimal currId) {
        if (recordSet == null) {
            load();
        }

        // Searches CURR_ID starting from position 0; a negative result means no match.
        int pos = recordSet.locate(//
                0,
                "CURR_ID", currId, 0);

        if (pos >= 0) {
            return recordSet.getRecord(pos);
        } else {
            // For an unknown id the message is the MSG_UNKNOWN_OBJECT sentence filled with the
            // CURR_ID caption and the id that was asked for.
            throw new RuntimeException(MessageFormat.format(//
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("CURR_TYPE.CURR_ID"),
                    currId));
        }
    }

    public static Record getByCurrencyCode(String currencyCode) {
        if (recordSet == null) {
            load();
        }

        // Same search on CURR_CODE; an unknown code throws with the CURR_CODE caption in the
        // message.
        int pos = recordSet.locate(//
                0,
                "CURR_CODE", currencyCode, 0);

        if (pos >= 0) {
            return recordSet.getRecord(pos);
        } else {
            throw new RuntimeException(MessageFormat.format(//
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("CURR_TYPE.CURR_CODE"),
                    currencyCode));
        }
    }

    public static BigDecimal getHomeCurrencyId() {
        // load also refetches the list if clear has run, because it checks each field on its own.
        if (homeCurrencyId == null) {
            load();
        }

        return homeCurrencyId;
    }
}
