package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * {@link #report(String finVH, Object preparedData, VariantHolder mrResult, VariantHolder mrMessage)} :<br/>
 * <br/>
 * finVH 来源于各组件 Read 接口的 VH；<br/>
 * preparedData 可以为 null 或 NULL（Variant），此时结果集为空集，如果预备数据不正确则抛出异常。
 */
public interface CurrentAccountReport {
    /**
     * Read-only report. finVH must come from a component's Read VH, and null or NULL preparedData
     * gives an empty result.
     */
    @TxMode(TxMode.READ)
    public boolean report(String finVH, Object preparedData,
                          VariantHolder<Object> mrResult, VariantHolder<String> mrMessage)
        throws RemoteException;

    /**
     * Monitor-scoped variant of report. Its holders are named mnResult and mnMessage, but they
     * play the same roles as mrResult and mrMessage.
     */
    @TxMode(TxMode.READ)
    public boolean reportMonitored(BigDecimal mnMonitorId, String finVH,
                                   Object finData, VariantHolder<Object> mnResult,
                                   VariantHolder<String> mnMessage)
        throws RemoteException;
}
