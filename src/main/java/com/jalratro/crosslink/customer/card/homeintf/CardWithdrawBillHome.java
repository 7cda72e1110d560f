package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.CardWithdrawBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of CardWithdrawBill; its waiter also answers the to-do enquiry.
 */
public interface CardWithdrawBillHome extends CardWithdrawBill, SysTodoHome {
}
