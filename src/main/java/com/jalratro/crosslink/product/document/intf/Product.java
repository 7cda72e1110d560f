package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Single-record reads and lists; every method here is marked TxMode(0), the same mode as the other
 * read-only lookups.
 */
public interface Product extends EntityMonoReadable, EntityListable {

    /**
     * This method returns a Product entity data
     *
     * @param id
     *            System Id
     * @param key
     *            primary key to uniquely identify a record produced by
     *            SYS_NUM, BX_CODE or PROD_NO
     * @param condition
     *            content of the condition
     * @param header
     *            content of the header
     * @param result
     *            content of the product entity object
     * @return boolean
     */
    @TxMode(TxMode.READ)
    public boolean getEr(String id, Object key, Object condition,
            VariantHolder<Object> header, VariantHolder<String> result)
            throws RemoteException;
    
    /**
     * This method returns a Product entity data
     *
     * @param number
     *            DataHandler' objects array, OrgInst.inst_cmpl_cd, OrgUser.us_id, Product.sys_num
     * @param content
     *            DataHandler's object list
     * @param errorCode
     *            the error code
     * @return
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    public boolean getByNumber(Object number, VariantHolder<Object> content,
            VariantHolder<String> errorCode) throws RemoteException;
    
    /**
     * This method returns a Product entity data
     *
     * @param numberType
     *            OrgInst.id_sys, OrgUser.us_bx, Product.prod_no
     * @param number
     *            DataHandler' objects array, OrgInst.inst_cmpl_cd, OrgUser.us_id, Product.sys_num
     * @param content
     *            DataHandler's object list
     * @return
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    public boolean getByNumberEr(String numberType, Object number, Object content,
            VariantHolder<Object> header, VariantHolder<String> errorCode) throws RemoteException;
    
    /**
     * This method returns a Product list.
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
     *            content of the product entity object
     * @return boolean
     */
    @TxMode(TxMode.READ)
    public boolean listEr(String id, Object key, Object condition,
            VariantHolder<Object> header, VariantHolder<String> result)
            throws RemoteException;
}
