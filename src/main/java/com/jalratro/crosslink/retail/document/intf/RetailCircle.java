/*
 * Remote retail circle contract relating shops and warehouses to circles identified by rcNum. The
 * list methods return a boolean and fill records and message holders, while the two membership
 * checks fill only a message.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface RetailCircle extends EntityWaiter, EntityFlushable {
    @TxMode (0)
    boolean  listJoined(BigDecimal shopId, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean  listByShop(BigDecimal shopId, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean listByWarehouse(BigDecimal warehId, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    /**
     * Narrows by rcNum as well, unlike listByWarehouse, which takes only the warehouse id.
     */
    @TxMode (0)
    boolean listShopByWarehouse(BigDecimal warehId, String rcNum, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    @TxMode (0)
    boolean listWarehouseByShop(BigDecimal shopId, String rcNum, VariantHolder<Object> records, VariantHolder<String> message)
        throws RemoteException;

    /**
     * Carries no TxMode tag, unlike the list methods above.
     */
    boolean  isShopMember(String rcNum, BigDecimal shopId, VariantHolder<String> message)
        throws RemoteException;

    boolean  isWarehouseMember(String rcNum, BigDecimal shopId, VariantHolder<String> message)
        throws RemoteException;
}
