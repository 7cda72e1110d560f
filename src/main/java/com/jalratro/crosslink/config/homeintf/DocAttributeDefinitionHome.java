/*
 * Server-side view of DocAttributeDefinition, implemented by DocAttributeDefinitionWaiter.
 */
package com.jalratro.crosslink.config.homeintf;

import com.jalratro.crosslink.config.intf.DocAttributeDefinition;

public interface DocAttributeDefinitionHome extends DocAttributeDefinition {
}
