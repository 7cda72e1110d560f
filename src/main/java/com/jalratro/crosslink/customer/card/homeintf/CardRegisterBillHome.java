package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.CardRegisterBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of CardRegisterBill; its waiter also answers the to-do enquiry.
 */
public interface CardRegisterBillHome extends CardRegisterBill, SysTodoHome {
}
