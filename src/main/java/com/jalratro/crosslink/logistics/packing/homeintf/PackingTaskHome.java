/*
 * Adds no members to PackingTask; PackingTaskWaiter implements this interface.
 */
package com.jalratro.crosslink.logistics.packing.homeintf;

import com.jalratro.crosslink.logistics.packing.intf.PackingTask;

public interface PackingTaskHome extends PackingTask {
}
