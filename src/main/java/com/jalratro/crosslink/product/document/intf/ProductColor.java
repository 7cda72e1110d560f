package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Colour lookups use the same getEr and listEr signatures as Product, all in TxMode(0).
 */
public interface ProductColor extends EntityMonoReadable, EntityListable {

    /**
     * This method returns a ProductColor entity data
     *
     * @param id
     *            System Id
     * @param key
     * @param condition
     * @param header
     * @param result
     * @return boolean
     */
    @TxMode(TxMode.READ)
    public boolean getEr(String id, Object key, Object condition,
            VariantHolder<Object> header, VariantHolder<String> result)
            throws RemoteException;
    
    /**
     * This method returns a ProductColor list
     *
     * @param id
     *            System Id
     * @param key
     * @param condition
     * @param header
     * @param result
     * @return boolean
     */
    @TxMode(TxMode.READ)
    public boolean listEr(String id, Object key, Object condition,
            VariantHolder<Object> header, VariantHolder<String> result)
            throws RemoteException;
}
