/*
 * Declares no members of its own; it only inherits DelivererTdfEvent's operations.
 */
package com.jalratro.crosslink.logistics.monitor.homeintf;

import com.jalratro.crosslink.logistics.monitor.intf.DelivererTdfEvent;

public interface DelivererTdfEventHome extends DelivererTdfEvent {

}
