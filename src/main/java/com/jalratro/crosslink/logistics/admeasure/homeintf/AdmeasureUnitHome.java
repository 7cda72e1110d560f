/*
 * Adds no members to AdmeasureUnit, so an implementation must supply AdmeasureUnit's full
 * contract.
 */
package com.jalratro.crosslink.logistics.admeasure.homeintf;

import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;

public interface AdmeasureUnitHome extends AdmeasureUnit {
}
