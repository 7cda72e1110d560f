/*
 * Joins RetailPricingNote and SysTodoHome into one home interface, adding no methods of its own.
 */
package com.jalratro.crosslink.pricing.retail.homeintf;

import com.jalratro.crosslink.pricing.retail.intf.RetailPricingNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface RetailPricingNoteHome extends RetailPricingNote, SysTodoHome {

}
