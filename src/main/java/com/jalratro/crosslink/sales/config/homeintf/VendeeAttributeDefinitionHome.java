/*
 * Home-side type for VendeeAttributeDefinition entities; it declares no further members.
 */
package com.jalratro.crosslink.sales.config.homeintf;

import com.jalratro.crosslink.sales.config.intf.VendeeAttributeDefinition;

public interface VendeeAttributeDefinitionHome
    extends VendeeAttributeDefinition {
}
