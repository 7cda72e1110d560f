/*
 * Declares nothing itself; joins the PayList operations with the SysTodoHome contract.
 */
package com.jalratro.crosslink.humanresource.salary.homeintf;

public interface PayListHome extends com.jalratro.crosslink.humanresource.salary.intf.PayList,
                                    com.jalratro.workbench.todo.homeintf.SysTodoHome {
}
