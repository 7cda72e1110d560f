/*
 * Declares no members of its own; exposes exactly the InternalFairAssess methods.
 */
package com.jalratro.crosslink.internalbusiness.fair.homeintf;

import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairAssess;

public interface InternalFairAssessHome extends InternalFairAssess{
}
