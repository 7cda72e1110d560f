/*
 * Declares the receiver-side operations on a Tdf event as four do/undo pairs (judge/unjudge,
 * check/uncheck, process/reverseProcess, close/unclose), on top of the single reads and listing it
 * inherits. Every method is marked TxMode.COMMIT, may throw RemoteException, takes the event id
 * first and returns a boolean. Each method hands back its output through the result and msg
 * holders, so a caller inspects those after the return value. Nothing in the interface itself
 * enforces an order among the pairs, such as judging before checking.
 */
package com.jalratro.crosslink.logistics.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Deliverer side of a Tdf event; each action below has a matching undo call.
 */
public interface DelivererTdfEvent extends EntityMonoReadable,
                                           EntityListable {

    /**
     * Assigns aDeliverer to event anEvtid; unjudge undoes it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean judge(Object anEvtid,
                         Object aDeliverer,
                         VariantHolder<Object> result,
                         VariantHolder<String> msg) throws RemoteException;

    /**
     * Takes no deliverer argument, so the undo is keyed on anEvtid alone and the caller need not
     * remember who was assigned by judge.
     */
    @TxMode(TxMode.COMMIT)
    public boolean unjudge(Object anEvtid,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Records the deliverer's check; uncheck undoes it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean check(Object anEvtid,
                         VariantHolder<Object> result,
                         VariantHolder<String> msg) throws RemoteException;

    /**
     * Has exactly the same arguments as check: the event id plus the two output holders, with
     * nothing else needed to identify what is being undone.
     */
    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object anEvtid,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Processes the event under group evtgrp; reverseProcess undoes it.
     */
    @TxMode(TxMode.COMMIT)
    public boolean process(Object anEvtid,
                           Object evtgrp,
                           VariantHolder<Object> result,
                           VariantHolder<String> msg) throws RemoteException;

    /**
     * Drops the evtgrp that process takes, so a reversal is named only by anEvtid and the caller
     * does not resupply the group.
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
