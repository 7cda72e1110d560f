package com.jalratro.crosslink.retail.transaction.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 支付对账日志
 */
public abstract interface PaymentGatewayLog extends EntityListable {
    /**
     * 支付对账日志注册
     * @param criteria 要注册的支付对账日志
     * @param registeredCriteriaHolder 已注册的支付对账日志
     * @param dataHolder 已注册的支付对账日志数据包
     * @param errorHolder 错误信息
     * @return 是否成功
     */
    @TxMode(TxMode.THROW)
    public abstract boolean register(Object criteria,
            Object registeredCriteriaHolder,
            VariantHolder<Object> dataHolder,
            VariantHolder<String> errorHolder);

    /**
     * 支付对账日志关闭
     * @param logKeyData 日志ID
     * @param errorHolder 错误信息
     * @return 是否成功
     */
    @TxMode(TxMode.COMMIT)
    public abstract boolean close(Object logKeyData,
            VariantHolder<String> errorHolder) throws RemoteException;

    /**
     * 支付对账日志重开
     * @param logKeyData 日志ID
     * @param errorHolder 错误信息
     * @return 是否成功
     */
    @TxMode(TxMode.COMMIT)
    public abstract boolean reopen(Object logKeyData,
            VariantHolder<String> errorHolder) throws RemoteException;
}
