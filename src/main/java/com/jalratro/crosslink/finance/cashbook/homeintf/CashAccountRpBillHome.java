package com.jalratro.crosslink.finance.cashbook.homeintf;

import com.jalratro.crosslink.finance.cashbook.intf.CashAccountRpBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <p>Title: 提报声明处理服务</p>
 *
 * <p>Description: 使用现金域模型对提报声明进行确认、作废、审核、反审核、标为待处理、标为已处理</p>
 * <p>实现以上业务流程所需的服务</p>
 *
 */

public interface CashAccountRpBillHome
    extends CashAccountRpBill,
        SysTodoHome {
}
