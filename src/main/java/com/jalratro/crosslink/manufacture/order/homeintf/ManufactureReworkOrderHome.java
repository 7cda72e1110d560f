package com.jalratro.crosslink.manufacture.order.homeintf;

import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureReworkOrder;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Business interface for ManufactureReworkOrder component business interface
 *
 */
public interface ManufactureReworkOrderHome
    extends ManufactureReworkOrder, DocDeliverable, SysTodoHome {

}
