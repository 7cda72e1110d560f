/*
 * Joins WorkshopJob operations with the SysTodoHome contract, adding no members.
 */
package com.jalratro.crosslink.manufacture.job.homeintf;

import com.jalratro.crosslink.manufacture.job.intf.WorkshopJob;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface WorkshopJobHome extends WorkshopJob, SysTodoHome {
}
