/*
 * Extends DepartmentAttributeDefinition and adds no members of its own.
 */
package com.jalratro.crosslink.humanresource.config.homeintf;

import com.jalratro.crosslink.humanresource.config.intf.DepartmentAttributeDefinition;

public interface DepartmentAttributeDefinitionHome extends DepartmentAttributeDefinition {}
