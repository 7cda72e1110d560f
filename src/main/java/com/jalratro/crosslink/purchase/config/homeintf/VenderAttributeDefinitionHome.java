/*
 * Declares an empty interface adding nothing beyond VenderAttributeDefinition's inherited members.
 */
package com.jalratro.crosslink.purchase.config.homeintf;

import com.jalratro.crosslink.purchase.config.intf.VenderAttributeDefinition;

public interface VenderAttributeDefinitionHome extends
        VenderAttributeDefinition {

}
