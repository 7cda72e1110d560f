package com.jalratro.crosslink.retail.achievement.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>Title: 门店销售综合信息接口</p>
 */
public interface ShopRetailReport {

    /**
     * 获得指定门店的KPI综合信息
     *
     * @param shopId 门店ID
     * @param fscl 时间参数-财务日期
     * @param result 门店信息HashMap
     * @return 成功返回true否则false
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
public boolean fetchKPI(BigDecimal shopId, Object fscl,
		VariantHolder<Object> result, VariantHolder<String> gi) throws
            RemoteException;

    /**
     * list
     *
     * @param rowCount 行条件
     * @param criteria 报表参数
     * @param options 排序条件
     * @param list RecordSet
     * @param gi VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
public boolean list(int rowCount, Object criteria, Object options,
		VariantHolder<Object> list, VariantHolder<String> gi) throws
            RemoteException;

    /**
     * rank
     *
     * @param rowCount int
     * @param criteria Object
     * @param options Object
     * @param list VariantHolder
     * @param gi VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
public boolean rank(int rowCount, Object criteria, Object options,
		VariantHolder<Object> list, VariantHolder<String> gi) throws
            RemoteException;

}
