/*
 * Combines the transfer note contract with the deliverable, receivable and system to-do home
 * contracts into one type, and adds no members of its own.
 */
package com.jalratro.crosslink.logistics.transfer.homeintf;

import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.receiving.homeintf.DocReceivable;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface TransferNoteHome extends TransferNote,
        DocDeliverable, DocReceivable, SysTodoHome {
}
