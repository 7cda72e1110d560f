/*
 * Extends EntityWaiter with the operations on retail bills. These are confirm, redo, execute and
 * reverse state changes, plus list queries and a deposit calculation. Every method returns a
 * boolean. Any result data, errors or message comes back through VariantHolder arguments, and most
 * inputs are typed only as Object.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface RetailBill extends EntityWaiter {
    
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object items, VariantHolder<Object>errors, VariantHolder<String>message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object items, VariantHolder<Object>errors, VariantHolder<String>message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean execute(Object items, VariantHolder<Object>errors, VariantHolder<String>message) throws RemoteException;
    /**
     * There are two reverse overloads, and the second differs only by an extra HashMap of options.
     * Both overloads hand related cash bills back through a holder, next to the errors and the
     * message.
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverse(Object items,
            VariantHolder<Object> errors,
            VariantHolder<Object> cashBills,
            VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean reverse(Object items,
            HashMap<String,Object> options,
            VariantHolder<Object> errors,
            VariantHolder<Object> cashBills,
            VariantHolder<String> message) throws RemoteException;
    
    /**
     * listReturnable and listDeliverable both take an untyped force argument. They are marked
     * COMMIT, whereas listLower and listByShop are marked READ.
     */
    @TxMode(TxMode.COMMIT)
    public boolean listReturnable(Object force,
            VariantHolder<Object> returnable,
            VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean listDeliverable(Object force,
            VariantHolder<Object> deliverables,
            VariantHolder<String> message) throws RemoteException;

    /**
     * calculateEffectiveDeposit is the one method here without a TxMode annotation. It works on a
     * single item rather than an items collection and returns the deposit through a holder.
     */
    public boolean calculateEffectiveDeposit(Object item,
            VariantHolder<Object> deposit,
            VariantHolder<String> message) throws RemoteException;
    
    /**
     * listLower takes a partner id and items, and reports through errors and message holders.
     */
    @TxMode(TxMode.READ)
    public boolean listLower(String partnerId, Object items, 
            VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    
    /**
     * listByShop takes a shop id and an untyped seller and hands back wares through a holder.
     */
    @TxMode(TxMode.READ)
    public boolean listByShop(java.math.BigDecimal shopId, Object seller, 
            VariantHolder<Object> wares, VariantHolder<String> message) throws RemoteException;
}
