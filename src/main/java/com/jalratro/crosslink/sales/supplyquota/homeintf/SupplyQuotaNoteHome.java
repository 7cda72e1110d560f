/*
 * Joins the supply quota note actions with the system to-do home contract into one interface and
 * adds no members.
 */
package com.jalratro.crosslink.sales.supplyquota.homeintf;

import com.jalratro.crosslink.sales.supplyquota.intf.SupplyQuotaNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface SupplyQuotaNoteHome extends SupplyQuotaNote, SysTodoHome {
}
