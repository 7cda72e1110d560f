/*
 * Joins the sales plan state operations with the to-do home contract in one home interface.
 */
package com.jalratro.crosslink.sales.assess.homeintf;

import com.jalratro.crosslink.sales.assess.intf.VendeeSalesPlan;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface VendeeSalesPlanHome extends VendeeSalesPlan, SysTodoHome {}
