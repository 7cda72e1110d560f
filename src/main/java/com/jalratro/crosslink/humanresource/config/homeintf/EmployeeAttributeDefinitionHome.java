/*
 * Extends EmployeeAttributeDefinition and adds no members of its own.
 */
package com.jalratro.crosslink.humanresource.config.homeintf;

import com.jalratro.crosslink.humanresource.config.intf.EmployeeAttributeDefinition;

public interface EmployeeAttributeDefinitionHome extends EmployeeAttributeDefinition {}
