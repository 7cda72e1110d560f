package com.jalratro.crosslink.customer.card.homeintf;

import com.jalratro.crosslink.customer.card.intf.CardMaintainBill;

/**
 * Server-side view of CardMaintainBill.
 */
public interface CardMaintainBillHome extends CardMaintainBill {
}
