/*
 * BdbTypeHome extends BdbType without adding members; BdbTypeWaiter implements it.
 */
package com.jalratro.crosslink.customer.config.homeintf;

import com.jalratro.crosslink.customer.config.intf.BdbType;

public interface BdbTypeHome extends BdbType {

}
