package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.VehicleTask;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of VehicleTask that also carries the to-do features.
 */
public interface VehicleTaskHome extends VehicleTask, SysTodoHome {
}
