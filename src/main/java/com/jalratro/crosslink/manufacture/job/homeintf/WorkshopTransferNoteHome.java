/*
 * Joins WorkshopTransferNote operations with the SysTodoHome contract in one home type, adding no
 * members.
 */
package com.jalratro.crosslink.manufacture.job.homeintf;

import com.jalratro.crosslink.manufacture.job.intf.WorkshopTransferNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface WorkshopTransferNoteHome extends WorkshopTransferNote, SysTodoHome {
}
