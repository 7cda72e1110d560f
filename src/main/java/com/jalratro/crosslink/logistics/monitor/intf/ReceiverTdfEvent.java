/*
 * Declares the receiver-side operations on a Tdf event as four do/undo pairs (judge/unjudge,
 * check/uncheck, process/reverseProcess, close/unclose), beside the single reads and listing it
 * inherits. Every method runs under TxMode.COMMIT, may throw RemoteException, takes the event id
 * first and answers with a boolean. Further output comes back in the result and msg holders. Its
 * methods have the same shapes as the deliverer-side interface, with aReceiver in place of
 * aDeliverer and anEvtGrp in place of evtgrp. The interface alone does not force the pairs to be
 * called in any order.
 */
package com.jalratro.crosslink.logistics.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Receiver side of a Tdf event; each action below has a matching undo call.
 */
public interface ReceiverTdfEvent extends EntityMonoReadable,
                                          EntityListable {

    /**
     * Assigns aReceiver to event anEvtid; unjudge undoes it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean judge(Object anEvtid,
                         Object aReceiver,
                         VariantHolder<Object> result,
                         VariantHolder<String> msg) throws RemoteException;

    /**
     * Takes no receiver argument, so the undo is keyed on anEvtid alone rather than on the
     * receiver given to judge.
     */
    @TxMode(TxMode.COMMIT)
    public boolean unjudge(Object anEvtid,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Records the receiver's check; uncheck undoes it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean check(Object anEvtid,
                         VariantHolder<Object> result,
                         VariantHolder<String> msg) throws RemoteException;

    /**
     * Has the same arguments as check, only the event id and the output holders, so no extra data
     * is needed to undo it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object anEvtid,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Processes the event under group anEvtGrp; reverseProcess undoes it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean process(Object anEvtid,
                           Object anEvtGrp,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Leaves out the anEvtGrp that process takes, so a reversal is identified only by anEvtid.
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverseProcess(Object anEvtid,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Closes the event; unclose reopens it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean close(Object anEvtid,
                         VariantHolder<Object> result,
                         VariantHolder<String> msg) throws RemoteException;

    /**
     * Mirrors close argument for argument, so reopening needs only the event id that was used to
     * close.
     */
    @TxMode(TxMode.COMMIT)
    public boolean unclose(Object anEvtid,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;
}
