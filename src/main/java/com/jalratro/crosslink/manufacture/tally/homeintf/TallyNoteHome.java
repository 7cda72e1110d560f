/*
 * Joins the tally note operations with the SysTodoHome contract in one interface.
 */
package com.jalratro.crosslink.manufacture.tally.homeintf;

import com.jalratro.crosslink.manufacture.tally.intf.TallyNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface TallyNoteHome extends TallyNote, SysTodoHome {
}
