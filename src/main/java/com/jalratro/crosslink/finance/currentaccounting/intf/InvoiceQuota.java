package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * {@link #listUsed(Object criteria, VariantHolder mrResult, VariantHolder mrMessage)} :<br />
 * <br />
 * 预备数据（如果有必输查询条件）：<br />
 * 同各组件 Criteria 参数<br />
 * <br />
 * criteria 可以为 null 或 NULL（Variant），此时结果集为空集，如果预备数据不正确则抛出异常；<br/>
 * 或：<br />
 * <pre>
 * Object criteria;
 * criteria = Array[0];
 * </pre>
 * <br />
 */
public interface InvoiceQuota extends EntityMonoReadable,
    EntityListable
{
    /**
     * Read-only. A null or NULL criteria returns an empty set, and malformed criteria throws.
     */
    @TxMode(TxMode.READ)
    public boolean listUsed(Object criteria, VariantHolder<Object> mrResult,
                            VariantHolder<String> mrMessage)
        throws RemoteException;

    /**
     * Read-only list of product classes for vendee mnVendeePartnerId, filtered by prerequisite.
     */
    @TxMode(TxMode.READ)
    public boolean listProductClassByVendee(BigDecimal mnVendeePartnerId,
                                            Object prerequisite,
                                            VariantHolder<Object> mrResult,
                                            VariantHolder<String> mrMessage)
        throws RemoteException;
}
