/*
 * Declares no members of its own; it only inherits ReceiverTdfEvent's operations.
 */
package com.jalratro.crosslink.logistics.monitor.homeintf;

import com.jalratro.crosslink.logistics.monitor.intf.ReceiverTdfEvent;

public interface ReceiverTdfEventHome extends ReceiverTdfEvent {

}
