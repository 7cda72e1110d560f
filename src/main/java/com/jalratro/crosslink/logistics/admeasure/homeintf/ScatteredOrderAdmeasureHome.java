/*
 * Adds no members to ScatteredOrderAdmeasure, so an implementation must supply its full contract.
 */
package com.jalratro.crosslink.logistics.admeasure.homeintf;

import com.jalratro.crosslink.logistics.admeasure.intf.ScatteredOrderAdmeasure;

public interface ScatteredOrderAdmeasureHome extends ScatteredOrderAdmeasure {
}
