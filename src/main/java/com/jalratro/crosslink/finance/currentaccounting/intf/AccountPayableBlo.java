package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * {@link #list(Object preparedData, VariantHolder mrResult, VariantHolder mrMessage)} :<br />
 * <br />
 * 预备数据（如果有必输查询条件）：<br />
 * 同各组件 Criteria 参数<br />
 * <br />
 * preparedData 可以为 null 或 NULL（Variant），此时结果集为空集，如果预备数据不正确则抛出异常；<br/>
 * 或：<br />
 * <pre>
 * Object criteria;
 * criteria = Array[]();
 * </pre>
 * <br />
 */
public interface AccountPayableBlo extends EntityListable {
    /**
     * Read-only lookup of payable lines matching a partner, item, amount and currency
     * abbreviation. Matches are written to mrResult, and a false return is explained through
     * mrMessage.
     */
    @TxMode(TxMode.READ)
    public boolean listByItem(BigDecimal mnPartnerId, BigDecimal mnItemId,
                              String msItemAbbr, BigDecimal mnAmount,
                              String msCurrencyAbbr, VariantHolder<Object> mrResult,
                              VariantHolder<String> mrMessage)
        throws RemoteException;

    /**
     * Runs under TxMode(1), unlike the lookups, because it writes. It settles mnAmount against
     * account mnCaId on mdBookDate, with mrData carrying the rows to balance. Failure is reported
     * through the return value and mrMessage rather than a result holder.
     */
    @TxMode(TxMode.COMMIT)
    public boolean balanceOut(BigDecimal mnCaId, BigDecimal mnAmount,
                              Date mdBookDate, Object mrData,
                              VariantHolder<String> mrMessage)
        throws RemoteException;
}
