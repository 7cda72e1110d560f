/*
 * Declares a task interface that adds no methods to InterfaceExecute.
 */
package com.jalratro.crosslink.alistore.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

public interface MbSync extends InterfaceExecute {
}
