/*
 * Adds nothing to ExtInterfaceDocTaskGenerateJob; its single execute method is reached through
 * this home-interface type.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtInterfaceDocTaskGenerateJob;

public interface ExtInterfaceDocTaskGenerateJobHome extends
	ExtInterfaceDocTaskGenerateJob {

}
