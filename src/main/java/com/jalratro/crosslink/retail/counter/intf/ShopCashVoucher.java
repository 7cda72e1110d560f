/*
 * Extends EntityWaiter with voucher operations for shops. These are five COMMIT-marked state
 * changes (confirm, redo, abolish, execute and reverse) and one READ-marked lookup. Each returns a
 * boolean, with errors, entities, related cash bills or messages carried back through holder
 * arguments.
 */
package com.jalratro.crosslink.retail.counter.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ShopCashVoucher extends EntityWaiter {
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object itemVoucherBillExt, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object itemVoucherBillExt, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object itemVoucherBillExt, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    /**
     * execute and reverse take the voucher bill in its entity form, whereas confirm, redo and
     * abolish take the extended form.
     */
    @TxMode(TxMode.COMMIT)
    public boolean execute(Object itemVoucherBillEntity, VariantHolder<Object> errors, VariantHolder<String> message) throws RemoteException;
    @TxMode(TxMode.COMMIT)
    public boolean reverse(Object itemVoucherBillEntity,
            VariantHolder<Object> errors, VariantHolder<Object> relatedCashBills, VariantHolder<String> message) throws RemoteException;
    
    /**
     * listLower looks up by partner id and an untyped keys object, returning entities through a
     * holder.
     */
    @TxMode(TxMode.READ)
    public boolean listLower(String partnerId, Object keys, VariantHolder<Object> entities,
            VariantHolder<String> message) throws RemoteException;
}
