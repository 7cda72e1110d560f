/*
 * Adds nothing to CustomerSendJob and only exposes its execute method under a home-interface type.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.CustomerSendJob;

public interface CustomerSendJobHome extends CustomerSendJob {

}
