/*
 * Extends EntityMonoReadable with one READ-mode query that returns, through out, results for a
 * deposit account id, with failure text in message.
 */
package com.jalratro.crosslink.customer.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Electronic gift coupon interface.
 */
public interface ElectronicGiftCoupon extends EntityMonoReadable {
    @TxMode(TxMode.READ)
    boolean listByDepositAccount(BigDecimal depositAccountId, VariantHolder<Object> out, VariantHolder<String> message)
    throws RemoteException;
}
