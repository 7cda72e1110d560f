package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.CardIssueBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of CardIssueBill; its waiter also answers the to-do enquiry.
 */
public interface CardIssueBillHome extends CardIssueBill, SysTodoHome {
}
