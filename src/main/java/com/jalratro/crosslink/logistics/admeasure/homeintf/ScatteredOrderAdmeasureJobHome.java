/*
 * Adds no members to ScatteredOrderAdmeasureJob, so an implementation must supply its single
 * execute operation.
 */
package com.jalratro.crosslink.logistics.admeasure.homeintf;

import com.jalratro.crosslink.logistics.admeasure.intf.ScatteredOrderAdmeasureJob;

public interface ScatteredOrderAdmeasureJobHome extends
		ScatteredOrderAdmeasureJob {
}
