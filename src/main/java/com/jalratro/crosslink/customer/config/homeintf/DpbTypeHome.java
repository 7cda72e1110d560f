/*
 * DpbTypeHome extends DpbType without adding members, so it carries only the inherited contract.
 */
package com.jalratro.crosslink.customer.config.homeintf;

import com.jalratro.crosslink.customer.config.intf.DpbType;

public interface DpbTypeHome extends DpbType {

}
