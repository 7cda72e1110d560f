/*
 * Declares the clone operation that copies a source shop's prices to several target shops in one
 * committing transaction, taking its options from priceMap.
 */
package com.jalratro.crosslink.pricing.retail.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

public interface RetailPriceExpert {

    @TxMode(TxMode.COMMIT)
    boolean clonePriceList(BigDecimal shopId, BigDecimal srcShopId, BigDecimal[] desShopId, HashMap<String, Object> priceMap, VariantHolder<String[]> out, VariantHolder<String> errToken) throws RemoteException;

}
