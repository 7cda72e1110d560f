/*
 * Adds nothing to ExtWarehRouter and only exposes its inherited members under a home-interface
 * type.
 */
package com.jalratro.crosslink.victor.interfacemonitor.homeintf;

import com.jalratro.crosslink.victor.interfacemonitor.intf.ExtWarehRouter;

public interface ExtWarehRouterHome extends ExtWarehRouter {

}
