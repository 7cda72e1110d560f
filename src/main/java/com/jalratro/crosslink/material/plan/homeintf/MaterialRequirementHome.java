/*
 * Home interface that exposes the MaterialRequirement operations and adds no members of its own.
 */
package com.jalratro.crosslink.material.plan.homeintf;

import com.jalratro.crosslink.material.plan.intf.MaterialRequirement;

public interface MaterialRequirementHome extends MaterialRequirement {

}
