/*
 * Adds no members to AdmeasureScheme, so an implementation must supply AdmeasureScheme's full
 * contract.
 */
package com.jalratro.crosslink.logistics.admeasure.homeintf;

import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureScheme;

public interface AdmeasureSchemeHome extends AdmeasureScheme {
}
