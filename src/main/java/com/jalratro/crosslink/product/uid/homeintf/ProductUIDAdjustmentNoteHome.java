/*
 * Joins the product UID adjustment note operations with SysTodoHome into a single home interface.
 */
package com.jalratro.crosslink.product.uid.homeintf;

import com.jalratro.crosslink.product.uid.intf.ProductUIDAdjustmentNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface ProductUIDAdjustmentNoteHome extends ProductUIDAdjustmentNote,
    SysTodoHome {

}
