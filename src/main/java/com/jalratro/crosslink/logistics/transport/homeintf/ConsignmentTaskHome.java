package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.ConsignmentTask;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of ConsignmentTask that also carries the to-do features.
 */
public interface ConsignmentTaskHome extends ConsignmentTask, SysTodoHome {
}
