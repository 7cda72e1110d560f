/*
 * Remote contract for point offline transactions: listing is inherited from EntityListable, and
 * this interface adds reversal of one record.
 */
package com.jalratro.crosslink.customer.settle.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <code>PointOfflineTransaction</code>的远程接口。
 *
 */
public interface PointOfflineTransaction extends
        com.jalratro.econnect.plant.EntityListable {
    /**
     * Picks the record by recNo and reports its outcome through the boolean and the errorMsg
     * holder.
     */
    @TxMode(TxMode.COMMIT)
    public boolean reverse(String recNo, VariantHolder<String> errorMsg) throws RemoteException;
}
