package com.jalratro.crosslink.retail.achievement.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Report interface whose list call reports success as a boolean; on failure the text is expected
 * in info.
 */
public interface ProductRetailReport {

    /**
     * list
     *
     * @param rowCount int
     * @param criteria Object
     * @param options Object
     * @param list VariantHolder
     * @param info VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
public boolean list(int rowCount, Object criteria, Object options,
		VariantHolder<Object> list, VariantHolder<String> info) throws RemoteException;

}
