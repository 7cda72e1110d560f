/*
 * Declares the remote calls a client makes on a purchase fair through an RMIProxy stub. Each call
 * returns true on success or false with a message. Calls that change the fair or its participants
 * carry TxMode.COMMIT, and the listings carry TxMode.READ. The listings return their rows in a
 * result holder.
 */
package com.jalratro.crosslink.purchase.fair.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Remote operations on a purchase fair (TFR): read by number or listed, its participants closed
 * and reopened, the fair finished and reopened for an order type ("*" for all), and its detail
 * tables listed. The reason of a refusal comes back in the message holder.
 */
public interface PurchaseFair extends EntityMonoReadable, EntityListable {

    /**
     * closeParticipant and reopenParticipant take the same arguments, naming one participant by
     * type and number within an order type of the fair given by key.
     */
    @TxMode(TxMode.COMMIT)
    public boolean closeParticipant(Object key, String ptpType, BigDecimal ptpNum, String ordType,
            VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean reopenParticipant(Object key, String ptpType, BigDecimal ptpNum, String ordType,
            VariantHolder<String> message) throws RemoteException;

    /**
     * finish and reopen act on the whole fair for one order type instead of on a single
     * participant.
     */
    @TxMode(TxMode.COMMIT)
    public boolean finish(Object key, String ordType, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.COMMIT)
    public boolean reopen(Object key, String ordType, VariantHolder<String> message)
            throws RemoteException;

    /** The list methods read the fair's detail tables; crit narrows the rows (null for all). */
    @TxMode(TxMode.READ)
    public boolean listDetail(Object key, Object crit, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    /**
     * The delivery date frame calls this with the fair number as key and passes its parent key as
     * crit.
     */
    @TxMode(TxMode.READ)
    public boolean listDeliveryDate(Object key, Object crit, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean listWave(Object key, Object crit, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean listSpecPercentage(Object key, Object crit, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    @TxMode(TxMode.READ)
    public boolean listParticipant(Object key, Object crit, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    /** A participant is addressed by its type and number together with the order type. */
    @TxMode(TxMode.READ)
    public boolean listParticipantSpecPercentage(Object key, String ptpType, BigDecimal ptpId,
            String ordType, Object crit, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;

    /**
     * Unlike the other calls that take a participant, this one is marked COMMIT, though it has the
     * same arguments and result holder as listParticipantSpecPercentage.
     */
    @TxMode(TxMode.COMMIT)
    public boolean flushParticipantSpecPercentage(Object key, String ptpType, BigDecimal ptpId,
            String ordType, Object crit, VariantHolder<Object> result,
            VariantHolder<String> message) throws RemoteException;
}
