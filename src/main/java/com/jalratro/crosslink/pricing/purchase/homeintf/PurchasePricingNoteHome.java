/*
 * Home-side type joining the pricing note operations with the SysTodoHome operations.
 */
package com.jalratro.crosslink.pricing.purchase.homeintf;

import com.jalratro.crosslink.pricing.purchase.intf.PurchasePricingNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface PurchasePricingNoteHome extends PurchasePricingNote, SysTodoHome {
}
