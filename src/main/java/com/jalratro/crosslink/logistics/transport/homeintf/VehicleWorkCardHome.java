package com.jalratro.crosslink.logistics.transport.homeintf;

import com.jalratro.crosslink.logistics.transport.intf.VehicleWorkCard;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Server-side view of VehicleWorkCard that also carries the to-do features.
 */
public interface VehicleWorkCardHome extends VehicleWorkCard, SysTodoHome {
}
