/*
 * Read-only query contract for the seller sales report, declared with the READ transaction mode.
 */
package com.jalratro.crosslink.retail.achievement.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>Title:营业员销售报表接口 </p>
 */
public interface SellerReport {

    /**
     * Fills list from criteria and options and returns false with text in gi.
     */
    @TxMode(TxMode.READ)
public boolean list(Object criteria, Object options,
		VariantHolder<Object> list, VariantHolder<String> gi) throws RemoteException;

}
