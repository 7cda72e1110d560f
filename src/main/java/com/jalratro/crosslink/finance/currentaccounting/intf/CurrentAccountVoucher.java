/*
 * Declares the remote operations on a voucher: eleven state-changing calls marked COMMIT and one
 * READ-mode listing scoped to a monitor. All twelve share one contract: input arrives as an
 * untyped Object, any returned data is written into mrResult, any text into mrMessage, and the
 * boolean return gives the outcome. Because finData is an Object, the compiler cannot check its
 * shape, so callers must build what the implementation expects.
 */
package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * {@link #setup(Object finDatas, VariantHolder mrResult, VariantHolder mrMessage)} :<br/>
 * Array {
 * Variant {
 * finVH // 禁止为 NULL
 * map  // 禁止为 NULL
 * }
 * }
 */
public interface CurrentAccountVoucher extends EntityWaiter {
    /**
     * The COMMIT calls come in opposing pairs by name, such as check and uncheck or post and
     * unpost, but nothing in the interface itself enforces an order between them.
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

    @TxMode(TxMode.COMMIT)
    public boolean unpost(Object finData, VariantHolder<Object> mrResult,
                          VariantHolder<String> mrMessage)
        throws RemoteException;

    /**
     * close and reuse are declared only on this interface among the voucher-style interfaces
     * alongside it, so code typed against Invoice or PaymentOrder cannot reach them.
     */
    @TxMode(TxMode.COMMIT)
    public boolean close(Object finData, VariantHolder<Object> mrResult,
                         VariantHolder<String> mrMessage)
        throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean reuse(Object finData, VariantHolder<Object> mrResult,
                         VariantHolder<String> mrMessage)
        throws RemoteException;

    /**
     * Unlike the COMMIT calls, this one takes a monitor id ahead of preparedData and returns its
     * rows through mrResult.
     */
    @TxMode(TxMode.READ)
    public boolean listMonitored(BigDecimal mnMonitorId, Object preparedData,
                                 VariantHolder<Object> mrResult, VariantHolder<String> mrMessage)
        throws RemoteException;
}
