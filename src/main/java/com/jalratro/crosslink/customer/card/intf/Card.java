package com.jalratro.crosslink.customer.card.intf;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Remote card service. Each call returns false on a business failure and places the reason in
 * message instead of throwing.
 */
public interface Card extends EntityReadable, EntityFlushable {

    /**
     * Searches a card.
     * 
     * @param cardNo        card number
     * @param cardInfo      found card
     * @param message       String message
     * @return boolean - whether search success or not
     * @throws RemoteException
     */
    boolean search(Object cardNo, VariantHolder<Object> cardInfo, VariantHolder<String> message) throws RemoteException;

    /**
     * Opens a card.
     * 
     * @param values    key of the card.
     * @param condition values for opening.
     * @param message   String message.
     * @return Boolean whether open success.
     */
    @TxMode(TxMode.COMMIT)
    boolean open(Object values, HashMap<String, Object> condition, VariantHolder<String> message) throws RemoteException;

    /**
     * Closes a card.
     * 
     * @param key           key of card
     * @param cardInfo      values for closing
     * @param message       String message
     * @return boolean close success or failed
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    boolean close(Object key, HashMap<String, Object> cardInfo, VariantHolder<String> message) throws RemoteException;

    /**
     * Binds card to deposit account.
     * 
     * @param key       key of card
     * @param accountId deposit account ID.
     * @param message   String message.
     * @return Boolean whether bind success.
     */
    @TxMode(TxMode.COMMIT)
    boolean bindDepositAccount(Object key, BigDecimal accountId, VariantHolder<String> message) throws RemoteException;

    /**
     * Unbinds card to deposit account.
     *
     * @param key     key for card
     * @param message message error message for return
     * @return whether unbind success or not
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    boolean unbindDepositAccount(Object key, VariantHolder<String> message) throws RemoteException;

    /**
     * Modifies a card.
     * 
     * @param key    key of card
     * @param record changed data.
     * @param message String message.
     * @return Boolean whether modify success.
     */
    @TxMode(TxMode.COMMIT)
    boolean modify(Object key, DeltaRecordSet record, VariantHolder<String> message) throws RemoteException;

    /**
     * Changes password of a card.
     * 
     * @param key         key of card
     * @param oldPassword String password before change.
     * @param newPassword String password after change.
     * @param message     String message.
     * @return Boolean whether change success.
     */
    @TxMode(TxMode.COMMIT)
    boolean changePassword(Object key, String oldPassword, String newPassword, VariantHolder<String> message) throws RemoteException;

    /**
     * Resets password of the card.
     * 
     * @param key         key of card
     * @param newPassword String new password.
     * @param message     String message.
     * @return Boolean whether reset password success.
     */
    @TxMode(TxMode.COMMIT)
    boolean resetPassword(Object key, String newPassword, VariantHolder<String> message) throws RemoteException;

    /**
     * Validates password of a card
     * 
     * @param key      key of card
     * @param password String password.
     * @param message  String message.
     * @return Boolean whether validate password success.
     */
    @TxMode(TxMode.READ)
    boolean validatePassword(Object key, String password, VariantHolder<String> message) throws RemoteException;

    /**
     * Get id_string of a card.
     * 
     * @param key      key of card
     * @param idString String id_string of a card.
     * @param message  String message.
     * @return Boolean whether get id_string success.
     */
    @TxMode(TxMode.READ)
    boolean getIdString(Object key, VariantHolder<String> idString, VariantHolder<String> message) throws RemoteException;

    /**
     * Get dynamic id_string of a card.
     * 
     * @param key      key of card
     * @param idString String id_string of a card.
     * @param message  String message.
     * @return Boolean whether Get dynamic id_string success.
     */
    @TxMode(TxMode.READ)
    boolean getDynamicIdString(Object key, VariantHolder<String> idString, VariantHolder<String> message) throws RemoteException;

    /**
     * Get key fields of a card from what be scanned.
     * 
     * @param scannedCode scanned id_string
     * @param key         key of card
     * @param message     String message.
     * @return Boolean whether get key fields success.
     */
    @TxMode(TxMode.READ)
    boolean getKeyFromIdString(String scannedCode, VariantHolder<Object> key, VariantHolder<String> message) throws RemoteException;

    /**
     * List cards of a consumer.
     *
     * @param consumerId consumer of cards
     * @param limit      limit of cards
     * @param cardsList  cards list
     * @param message    String message.
     * @return Boolean whether list success.
     */
    @TxMode(TxMode.READ)
    boolean listByCustomer(BigDecimal consumerId, BigDecimal limit, VariantHolder<Object> cardsList, VariantHolder<String> message) throws RemoteException;

    /**
     * Check a card usable
     *
     * @param key           card key
     * @param validateTimes returned value
     * @param message       String message.
     * @return boolean whether this card usable
     */
    @TxMode(TxMode.READ)
    boolean checkUsable(Object key, VariantHolder<Object> validateTimes, VariantHolder<String> message) throws RemoteException;
}
