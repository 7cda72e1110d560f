/*
 * Adds no members to AdmeasurePlan, so an implementation must supply AdmeasurePlan's full
 * contract.
 */
package com.jalratro.crosslink.logistics.admeasure.homeintf;

import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;

public interface AdmeasurePlanHome extends AdmeasurePlan {
}
