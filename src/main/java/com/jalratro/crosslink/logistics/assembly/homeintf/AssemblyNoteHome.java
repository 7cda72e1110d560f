/*
 * Joins the AssemblyNote operations and the SysTodoHome contract into one interface that adds no
 * members of its own.
 */
package com.jalratro.crosslink.logistics.assembly.homeintf;

import com.jalratro.crosslink.logistics.assembly.intf.AssemblyNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface AssemblyNoteHome extends AssemblyNote, SysTodoHome {
}
