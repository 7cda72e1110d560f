package com.jalratro.crosslink.retail.receiptpayment.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>Title:（网点收银业务）收付款单接口</p>
 *
 * <p>Description:干系人为网点信息：SHOP</p>
 *
 */

public interface ShopRpBill extends EntityWaiter {
    /**
     * 开单
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean confirm(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 重开
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean redo(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 审核
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean check(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 反审
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean uncheck(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 挂起
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean suspend(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 唤醒
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean resume(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 作废
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean abolish(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 过账
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean post(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     * 解过账
     * @param key Object
     * @param token VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean unpost(Object key, VariantHolder<Object> token, VariantHolder<String> error) throws
            RemoteException;

    /**
     *
     * @param clazz String
     * @param token Object
     * @param list VariantHolder
     * @param error VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    public boolean listLower(String clazz, Object token, VariantHolder<Object> list, VariantHolder<String> error) throws
            RemoteException;

}
