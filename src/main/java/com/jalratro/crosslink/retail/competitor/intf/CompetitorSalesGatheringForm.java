package com.jalratro.crosslink.retail.competitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 *  竞品销售数据采集表单管理接口
 */

public interface CompetitorSalesGatheringForm extends EntityWaiter {

    /**
     * 确认指定的采集表单
     *
     * @param key            指定的采集表单的关键字
     * @throws RemoteException 通信异常
     * @return boolean       成功返回true, 失败返回false
     */
    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key,VariantHolder<Object> result,
                    VariantHolder<String> errorHolder)
        throws RemoteException;

    /**
     * 指定的已提交采集表单重做
     *
     * @param key            指定的采集表单的关键字
     * @throws RemoteException 通信异常
     * @return boolean       成功返回true, 失败返回false
     */
    @TxMode(TxMode.COMMIT)
    boolean redo(Object key,VariantHolder<Object> result,
                 VariantHolder<String> errorHolder)
        throws RemoteException;

    /**
     * 提交指定的已确认采集表单
     *
     * @param key            指定的采集表单的关键字
     * @throws RemoteException 通信异常
     * @return boolean       成功返回true, 失败返回false
     */
    @TxMode(TxMode.COMMIT)
    boolean submit(Object key,VariantHolder<Object> result,
                   VariantHolder<String> errorHolder)
        throws RemoteException;
    
    /**
     * 废弃采集表单
     * @param key Object
     * @param result VariantHolder<Object>
     * @param voucherHolder VariantHolder<String>
     * @return boolean
     * @throws RemoteException 通信异常
     */
    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> result,
                                   VariantHolder<String> voucherHolder) throws RemoteException;

}
