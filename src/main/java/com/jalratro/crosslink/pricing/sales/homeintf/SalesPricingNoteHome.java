/*
 * Home-side type joining the pricing note contract with the to-do home contract, adding no
 * members.
 */
package com.jalratro.crosslink.pricing.sales.homeintf;

import com.jalratro.crosslink.pricing.sales.intf.SalesPricingNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface SalesPricingNoteHome extends SalesPricingNote, SysTodoHome {
    
}
