/*
 * Caches payment-mode data fetched from the server through an RMI stub of PaymentMode: the full
 * list in one static record set, and each mode's currency rows in a table keyed by mode id. The
 * static initializer registers clear with BufferPool by method name, so the pool can flush both
 * caches, and the next call then fetches again. A server failure, either a false result carrying a
 * message or a RemoteException, becomes a RuntimeException and leaves the cache as it was, so a
 * later call retries.
 */
package com.jalratro.crosslink.retail.config.client;

import com.jalratro.crosslink.retail.config.intf.PaymentMode;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;

import java.math.BigDecimal;
import java.util.Hashtable;

public class PaymentModeHelper
{
    private static RecordSet recordSetCache = null;
    /**
     * Hashtable rejects null keys, so a null payModeId throws NullPointerException; BigDecimal
     * keys compare with their scale, so 1 and 1.00 are cached separately.
     */
    private static Hashtable<BigDecimal, RecordSet> currencyRecordSets = new Hashtable<>();

    static
    {
        BufferPool.register(PaymentModeHelper.class, "clear");
    }

    /**
     * Synchronized on the class together with clear, so a fetch and a flush cannot interleave; it
     * does nothing while the list is already cached.
     */
    public static synchronized void load()
    {
        if (PaymentModeHelper.recordSetCache == null)
        {
            PaymentMode payMode = new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession()).newStub(PaymentMode.class);
            VariantHolder recordSet = new VariantHolder();
            recordSet.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            try
            {
                if (!payMode.list(null, recordSet, message))
                {
                    throw new RuntimeException((String) message.value);
                }
            }
            catch (RemoteException ex)
            {
                throw new RuntimeException(ex.getMessage());
            }
            PaymentModeHelper.recordSetCache = (RecordSet) recordSet.value;
        }
    }

    public static synchronized void clear()
    {
        PaymentModeHelper.recordSetCache = null;
        PaymentModeHelper.currencyRecordSets.clear();
    }

    public static RecordSet getRecordSet()
    {
        if (PaymentModeHelper.recordSetCache == null)
        {
            PaymentModeHelper.load();
        }
        return PaymentModeHelper.recordSetCache;
    }

    public static RecordSet getCurrencyRecordSet(BigDecimal payModeId)
    {
        PaymentModeHelper.load();
        RecordSet currencyRecordSet = PaymentModeHelper.currencyRecordSets
                                         .get(payModeId);
        if (currencyRecordSet == null)
        {
            PaymentMode payMode = new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession()).newStub(PaymentMode.class);
            VariantHolder data = new VariantHolder();
            TransientRecordSet[] recordSets;
            // The reply is read as a two-element array; only slot 1, pre-seeded with an empty set,
            // is kept as the mode's currency rows.
            data.value = recordSets = new TransientRecordSet[2];
            recordSets[1] = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            try
            {
                if (!payMode.get(payModeId, data, message))
                {
                    throw new RuntimeException((String) message.value);
                }
            }
            catch (RemoteException ex)
            {
                throw new RuntimeException(ex.getMessage());
            }
            currencyRecordSet = ((TransientRecordSet[]) data.value)[1];
            PaymentModeHelper.currencyRecordSets.put(payModeId,
                    currencyRecordSet);
        }
        return currencyRecordSet;
    }
}
