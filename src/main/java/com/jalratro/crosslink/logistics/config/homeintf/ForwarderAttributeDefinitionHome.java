/*
 * Home type for forwarder attribute definitions, adding nothing to ForwarderAttributeDefinition.
 */
package com.jalratro.crosslink.logistics.config.homeintf;

import com.jalratro.crosslink.logistics.config.intf.ForwarderAttributeDefinition;

public interface ForwarderAttributeDefinitionHome extends ForwarderAttributeDefinition {
}
