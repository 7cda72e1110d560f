package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.SpecialDeliveryOrder;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <p>
 * Description: Component interface for bean: SpecialDeliveryOrder
 * </p>
 */
public interface SpecialDeliveryOrderHome extends SpecialDeliveryOrder,
		DocDeliverable, SysTodoHome {
}
