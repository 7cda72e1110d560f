package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>Description: Product BXI Interface</p>
 */
public interface ProductBxi extends EntityMonoReadable, EntityListable {


    /**
     * This method returns a Product Bxi entity data
     *
     * @param id
     *            System Id
     * @param key
     *            primary key to uniquely identify a record, SYS_NUM, BX_CODE
     *            or PROD_NO
     * @param condition
     *            content of the condition
     * @param header
     *            content of the header
     * @param result
     *            content of the Product Bxi entity object
     * @return boolean
     */
    @TxMode(TxMode.READ)
    public boolean getEr(String id, Object key, Object condition,
            VariantHolder<Object> header, VariantHolder<String> result)
            throws RemoteException;


    /**
     * This method returns a Product list.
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


   /**
     * This method returns a code of product.
     *
     * @param parm
     *            Product parameters.
     */
     @TxMode(TxMode.READ)
     public String  calculateCode(Object[] parm) throws RemoteException ;


    /**
     * This method returns a description of product.
     *
     * @param parm
     *            Product parameters.
     */

    @TxMode(TxMode.READ)
    public String getDescription(Object[] parm) throws RemoteException ;

}
