/*
 * Marks the assessment report contract as a home interface with nothing added.
 */
package com.jalratro.crosslink.sales.assess.homeintf;

import com.jalratro.crosslink.sales.assess.intf.VendeeSalesPlanAssess;

public interface VendeeSalesPlanAssessHome extends VendeeSalesPlanAssess {}
