/*
 * Read-only query contract for the shop profit report, with two READ-mode methods filtered by shop
 * and goods IDs.
 */
package com.jalratro.crosslink.retail.achievement.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>Title:门店利润报表接口 </p>
 */
public interface ShopProfitReport {

    /**
     * Takes a rowCount argument plus shop and goods ID filters, and returns false with text in
     * infoHolder.
     */
    @TxMode(TxMode.READ)
public boolean list(int rowCount, Object shopIds, Object goodsIds,
		Object criteria, VariantHolder<Object> list,
		VariantHolder<String> infoHolder) throws RemoteException;

    /**
     * Fills two outputs, list and report.
     */
    @TxMode(TxMode.READ)
public boolean listRp(Object shopIds, Object produdtIds, Object criteria,
		VariantHolder<Object> list, VariantHolder<Object> report,
		VariantHolder<String> info) throws RemoteException;

}
