package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * {@link #mono(BigDecimal brSerial, VariantHolder mrData, VariantHolder mrMessage)} :<br />
 * <br />
 * {@link #list(Object preparedData, VariantHolder mrResult, VariantHolder mrMessage)} :<br />
 * <br />
 * 预备数据（如果有必输查询条件）：<br />
 * 同各组件 QueryPrerequisite 参数<br />
 * <br />
 * preparedData 可以为 null 或 NULL（Variant），此时结果集为空集，如果预备数据不正确则抛出异常；<br/>
 * 或：<br />
 * <pre>
 * Object criteria;
 *
 * if (component is SingleCurrencyGeneralComponent) {
 *   ... ...
 * } else {
 *     criteria = Array[0];
 * }
 * </pre>
 * <br />
 */

public interface AccountReceivable extends EntityMonoReadable,
        EntityListable {

    /**
     * Mirrors AccountPayable.listByCa on the receivable side. It is a read-only query, fills
     * mrResult and mrMessage, and returns true on success.
     */
    @TxMode(TxMode.READ)
    public boolean listByCa(BigDecimal mnCaId, BigDecimal mnCurrencyId,
                            boolean mnOnlyInSms, VariantHolder<Object> mrResult,
                            VariantHolder<String> mrMessage)
            throws RemoteException;
}
