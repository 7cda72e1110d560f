/*
 * Remote rate contract with one get, tagged TxMode.READ, that returns a rate through a BigDecimal
 * holder; it also inherits the listing contract of EntityListable.
 */
package com.jalratro.crosslink.purchase.returnable.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface PurchaseRtRate extends EntityListable {
    
    /**
     * 获取退货率
     */
    @TxMode(TxMode.READ)
    public boolean get(BigDecimal ownerId, BigDecimal venderId, String pscType, BigDecimal prodclsId, VariantHolder<BigDecimal> returnRate, VariantHolder<String> message) throws RemoteException;
}
