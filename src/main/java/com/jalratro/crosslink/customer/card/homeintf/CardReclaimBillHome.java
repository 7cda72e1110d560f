package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.CardReclaimBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of CardReclaimBill; its waiter also answers the to-do enquiry.
 */
public interface CardReclaimBillHome extends CardReclaimBill, SysTodoHome {
}
