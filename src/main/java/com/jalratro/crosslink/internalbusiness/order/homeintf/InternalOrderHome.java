package com.jalratro.crosslink.internalbusiness.order.homeintf;

import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Home view of an internal order, adding delivery, receiving and to-do capabilities and no new
 * methods.
 */
public interface InternalOrderHome
    extends InternalOrder, DocDeliverable, DocReceivable, SysTodoHome {
}
