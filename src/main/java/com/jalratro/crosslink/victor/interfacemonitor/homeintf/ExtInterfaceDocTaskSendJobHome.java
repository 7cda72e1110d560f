/*
 * Adds nothing to ExtInterfaceDocTaskSendJob; its single execute method is reached through this
 * home type.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtInterfaceDocTaskSendJob;

public interface ExtInterfaceDocTaskSendJobHome extends
	ExtInterfaceDocTaskSendJob {

}
