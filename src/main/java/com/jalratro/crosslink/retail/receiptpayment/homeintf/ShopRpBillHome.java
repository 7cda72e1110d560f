package com.jalratro.crosslink.retail.receiptpayment.homeintf;

import com.jalratro.crosslink.retail.receiptpayment.intf.ShopRpBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <p>Title:（网点收银业务）收付款单据接口</p>
 *
 * <p>Description:干系人为网点信息：SHOP</p>
 *
 */

public interface ShopRpBillHome extends ShopRpBill, SysTodoHome {
}
