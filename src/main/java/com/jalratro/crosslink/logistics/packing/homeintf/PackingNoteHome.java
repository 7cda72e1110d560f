/*
 * Adds no members; PackingTaskWaiter obtains PackingNote operations through it via WaiterFactory.
 */
package com.jalratro.crosslink.logistics.packing.homeintf;

import com.jalratro.crosslink.logistics.packing.intf.PackingNote;

public interface PackingNoteHome extends PackingNote {
}
