/*
 * Remote quota contract that combines EntityReadable and EntityFlushable with a calculate method;
 * calculate takes an owner and a HashMap of shared values and is tagged TxMode.COMMIT.
 */
package com.jalratro.crosslink.purchase.returnable.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

public interface PurchaseRtqQuota extends EntityReadable, EntityFlushable  {
    
    /**
     * 计算退货额度
     */
    @TxMode(TxMode.COMMIT)
    public boolean calculate(BigDecimal ownerId, HashMap<String, Object> common, VariantHolder<String> message) throws RemoteException;
}
