package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.CardRecycleBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of CardRecycleBill; its waiter also answers the to-do enquiry.
 */
public interface CardRecycleBillHome extends CardRecycleBill, SysTodoHome {
}
