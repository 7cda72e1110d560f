/*
 * Declares the one call that registers shop cashier takings as new receipt-payment bills.
 */
package com.jalratro.crosslink.retail.receiptpayment.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * <p>Title:（网点收银业务）登记接口</p>
 *
 * <p>Description:小票登记(收银)时，传入收款项与付款项的结构，新增多张收款单或小票
 * 如果需要同时审核(以‘已确认’开单,或整个流程直接过账)传入‘已确认’进度
 * 收款单列表，付款单列表</p>
 *
 */

public interface ShopRpRegister  {
    /**
     * In the shown implementation this returns false with the reason in error, or true with one
     * new bill ID per shop in idsAdded.
     */
    @TxMode(TxMode.COMMIT)
    public boolean register(HashMap<String,Object> items,Object rcvDelta,Object payDelta,VariantHolder<String[]> idsAdded,VariantHolder<String> error) throws RemoteException;

}
