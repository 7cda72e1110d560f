/*
 * ExternalCustomerDefinitionHome extends ExternalCustomerDefinition without adding members of its
 * own, so any implementing class needs only the inherited readable and flushable contract.
 */
package com.jalratro.crosslink.customer.config.homeintf;

import com.jalratro.crosslink.customer.config.intf.ExternalCustomerDefinition;

public interface ExternalCustomerDefinitionHome
                                                         extends
                                                         ExternalCustomerDefinition {

}
