/*
 * Declares the remote calls for purchase fair ballots: reading and listing come from
 * EntityMonoReadable and EntityListable, and the four methods here add voting and detail handling.
 * vote, unvote and flushDetail are marked TxMode.COMMIT and listDetail TxMode.READ. Each returns a
 * boolean and hands its output back through VariantHolder arguments.
 */
package com.jalratro.crosslink.purchase.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Purchase fair ballots (TFB): read and listed, voted and unvoted (the changed ballot comes back
 * in the holder), and their detail lines listed and saved.
 */
public interface PurchaseFairBallot extends EntityMonoReadable, EntityListable {

    @TxMode(TxMode.COMMIT)
    public boolean vote(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean unvote(Object key, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    /**
     * key and range are typed Object, so their shape is fixed by the implementation rather than by
     * this interface.
     */
    @TxMode(TxMode.READ)
    public boolean listDetail(Object key, Object range, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean flushDetail(Object key, Object detailData, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;
}
