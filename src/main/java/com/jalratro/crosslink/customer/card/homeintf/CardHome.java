package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * Server-side extension of Card with the lifecycle transitions. Each of them changes a single card
 * and reports failure through the boolean return plus message.
 */
public interface CardHome extends Card {
    /**
     * Freezes a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether freeze success.
     */
    @TxMode(TxMode.COMMIT)
    boolean freeze(Object key, VariantHolder<String> message);
    
    /**
     * Defreezes a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether defreeze success.
     */
    @TxMode(TxMode.COMMIT)
    boolean defreeze(Object key, VariantHolder<String> message);
    
    /**
     * Replace a card.
     * 
     * @param key key of the card.
     * @param newKey key of the new card.
     * @param message String message.
     * @return Boolean whether replace success.
     */
    @TxMode(TxMode.COMMIT)
    boolean replace(Object key, Object newKey, VariantHolder<String> message);
        
    /**
     * Registers a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether register success.
     */
    @TxMode(TxMode.COMMIT)
    boolean register(Object key, VariantHolder<String> message);
        
    /**
     * Issues a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether issue success.
     */
    @TxMode(TxMode.COMMIT)
    boolean issue(Object key, VariantHolder<String> message);
        
    /**
     * Draws a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether draw success.
     */
    @TxMode(TxMode.COMMIT)
    boolean draw(Object key, VariantHolder<String> message);
        
    /**
     * Withdraws a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether withdraw success.
     */
    @TxMode(TxMode.COMMIT)
    boolean withdraw(Object key, VariantHolder<String> message);
        
    /**
     * Reclaims a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether reclaim success.
     */
    @TxMode(TxMode.COMMIT)
    boolean reclaim(Object key, VariantHolder<String> message);
    
    /**
     * Recycles a card.
     * 
     * @param key key of the card.
     * @param message String message.
     * @return Boolean whether recycle success.
     */
    @TxMode(TxMode.COMMIT)
    boolean recycle(Object key, VariantHolder<String> message);
}
