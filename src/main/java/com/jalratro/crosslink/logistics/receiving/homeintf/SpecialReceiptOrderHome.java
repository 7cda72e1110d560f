/*
 * Home-side type that joins SpecialReceiptOrder, DocReceivable and SysTodoHome without declaring
 * members of its own.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.SpecialReceiptOrder;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface SpecialReceiptOrderHome
      extends
         SpecialReceiptOrder,
         DocReceivable, SysTodoHome {
}
