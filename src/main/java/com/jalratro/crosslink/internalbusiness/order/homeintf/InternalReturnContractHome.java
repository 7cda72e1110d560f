package com.jalratro.crosslink.internalbusiness.order.homeintf;

import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Home view of a return contract with delivery, receiving and to-do capabilities and no new
 * methods.
 */
public interface InternalReturnContractHome
    extends InternalReturnContract, DocDeliverable, DocReceivable, SysTodoHome {

}
