/*
 * Adds nothing to CustomerSyncJob and only exposes its execute method under a home-interface type.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.CustomerSyncJob;

public interface CustomerSyncJobHome extends CustomerSyncJob {

}
