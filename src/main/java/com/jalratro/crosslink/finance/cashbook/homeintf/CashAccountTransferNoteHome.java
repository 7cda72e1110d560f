package com.jalratro.crosslink.finance.cashbook.homeintf;

import com.jalratro.crosslink.finance.cashbook.intf.CashAccountTransferNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <p>Title: 转拨单处理服务</p>
 *
 * <p>Description: 使用现金域模型对转拨单进行确认、作废、审核、反审核、标为待处理、标为已处理</p>
 * <p>实现以上业务流程所需的服务</p>
 *
 */

public interface CashAccountTransferNoteHome
    extends CashAccountTransferNote,
        SysTodoHome {
}
