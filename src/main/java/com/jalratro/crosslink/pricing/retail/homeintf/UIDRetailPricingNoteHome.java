/*
 * Joins UIDRetailPricingNote and SysTodoHome into a single home interface, adding no methods of
 * its own.
 */
package com.jalratro.crosslink.pricing.retail.homeintf;

import com.jalratro.crosslink.pricing.retail.intf.UIDRetailPricingNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface UIDRetailPricingNoteHome extends UIDRetailPricingNote,
    SysTodoHome {

}
