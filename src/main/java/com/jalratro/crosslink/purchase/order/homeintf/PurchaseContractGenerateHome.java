package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.crosslink.purchase.order.intf.PurchaseContractGenerate;

/**
 * 采购合同自动生成接口
 * <p>
 * 基础需求供应需求生成订单接口
 */
public interface PurchaseContractGenerateHome extends PurchaseContractGenerate {

}
