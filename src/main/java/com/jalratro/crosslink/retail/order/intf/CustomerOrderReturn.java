/*
 * Declares listing and creating calls for order returns in two parallel sets: listByClue,
 * listReturnable and generate, and their Cdo counterparts listCdoByClue, listCdoReturnable and
 * submitByCdo. The four listing calls run in READ mode and the two creating calls in COMMIT mode.
 * The returnable and creating calls are scoped by a customer string.
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface CustomerOrderReturn {

    @TxMode(TxMode.READ)
    boolean listByClue(Object clue, VariantHolder<Object> readableResult,
                       VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean listReturnable(String customer, Object params,
                           VariantHolder<Object> readableResult,
                           VariantHolder<String> message
                           ) throws RemoteException;

    /**
     * Takes both params and submitParams and returns an array of keys, so one call can yield
     * several keys.
     */
    @TxMode(TxMode.COMMIT)
    boolean generate(String customer, Object params, Object submitParams,
                     VariantHolder<Object[]> keys,
                     VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean listCdoByClue(Object clue, VariantHolder<Object> readableResult,
                  VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    boolean listCdoReturnable(String customer, Object params,
                           VariantHolder<Object> readableResult,
                           VariantHolder<String> message
                           ) throws RemoteException;

    /**
     * Unlike generate, reports its keys through a single String holder named orderKeys rather than
     * an array.
     */
    @TxMode(TxMode.COMMIT)
    boolean submitByCdo(String customer, Object params, Object submitParams,
                        VariantHolder<String> orderKeys,
                        VariantHolder<String> message) throws RemoteException;

}
