package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.CardDrawBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of CardDrawBill; its waiter also answers the to-do enquiry.
 */
public interface CardDrawBillHome extends CardDrawBill, SysTodoHome {
}
