/*
 * Adds nothing to WarehStkTxRegJob and only exposes its execute method under a home-interface
 * type.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.WarehStkTxRegJob;

public interface WarehStkTxRegJobHome extends WarehStkTxRegJob {

}
