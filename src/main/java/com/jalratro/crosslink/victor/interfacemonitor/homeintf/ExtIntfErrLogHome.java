/*
 * Adds nothing to ExtIntfErrLog and only exposes that contract under a home-interface type.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtIntfErrLog;

public interface ExtIntfErrLogHome extends ExtIntfErrLog {

}
