/*
 * Declares nine state-changing remote operations on an invoice, each marked COMMIT and each with
 * the same contract: an untyped finData goes in, returned data comes back through mrResult, text
 * through mrMessage, and success as the boolean result. Unlike the payment and receipt voucher
 * interfaces, it declares no monitor-scoped listing of its own.
 */
package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * {@link #setup(Object finDatas, VariantHolder mrResult, VariantHolder mrMessage)} :<br/>
 * Array {
 * Variant {
 * finVH // 禁止为 NULL
 * map  // 禁止为 NULL
 * }
 * }
 */
public interface Invoice extends EntityWaiter {
    /**
     * finData carries no static type, so the compiler cannot catch a payload built for a different
     * document kind being passed here.
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object finData, VariantHolder<Object> mrResult,
                           VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean redo(Object finData, VariantHolder<Object> mrResult,
                        VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean check(Object finData, VariantHolder<Object> mrResult,
                         VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object finData, VariantHolder<Object> mrResult,
                           VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object finData, VariantHolder<Object> mrResult,
                           VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean resume(Object finData, VariantHolder<Object> mrResult,
                          VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object finData, VariantHolder<Object> mrResult,
                           VariantHolder<String> mrMessage)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean post(Object finData, VariantHolder<Object> mrResult,
                        VariantHolder<String> mrMessage)
            throws RemoteException;

    /**
     * Any ordering between post and unpost, or check and uncheck, is left to the implementation,
     * since an interface holds no state to enforce it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean unpost(Object finData, VariantHolder<Object> mrResult,
                          VariantHolder<String> mrMessage)
            throws RemoteException;
}
