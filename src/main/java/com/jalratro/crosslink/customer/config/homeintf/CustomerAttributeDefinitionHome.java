/*
 * CustomerAttributeDefinitionHome extends CustomerAttributeDefinition without adding members;
 * CustomerAttributeDefinitionWaiter implements the base interface directly instead.
 */
package com.jalratro.crosslink.customer.config.homeintf;

import com.jalratro.crosslink.customer.config.intf.CustomerAttributeDefinition;

public interface CustomerAttributeDefinitionHome
                                                         extends
                                                         CustomerAttributeDefinition {

}
