package com.jalratro.crosslink.finance.currentaccounting.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * {@link #execute(Object data, VariantHolder mrMessage)} :<br/>
 * <br/>
 * data 必须为 JFVariant，后者的 Value 必须为：<br/>
 * <br/>
 * data = JFVariant{
 * Array[] {
 * Array[] {
 * (String) finVH,
 * (BigDecimal) finSessionId,
 * (BigDecimal) finJobInstanceId
 * }
 * (BigDecimal) finJobId
 * };<br/>
 * <br/>
 * finVH 表明交易类型（应收应付类型）；
 */
public interface CurrentAccountJob extends EntityListable {
    /**
     * The only method here with TxMode(1), so the job runs in a writing transaction. data must
     * match the JFVariant layout in the class comment, and errors come back only through
     * mrMessage.
     */
    @TxMode(TxMode.COMMIT)
    public boolean execute(Object data, VariantHolder<String> mrMessage) throws RemoteException;
}
