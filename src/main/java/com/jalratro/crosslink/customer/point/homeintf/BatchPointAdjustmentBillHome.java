package com.jalratro.crosslink.customer.point.homeintf;

import com.jalratro.crosslink.customer.point.intf.BatchPointAdjustmentBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * 批量积分、积分率调整单 Home接口。集成SysTodoHome。
 */
public interface BatchPointAdjustmentBillHome extends BatchPointAdjustmentBill, SysTodoHome {
}
