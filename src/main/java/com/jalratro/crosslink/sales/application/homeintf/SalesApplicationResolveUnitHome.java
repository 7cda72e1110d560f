/*
 * Declares no members of its own; it only re-exposes the resolve-unit contract under a home type.
 */
package com.jalratro.crosslink.sales.application.homeintf;

import com.jalratro.crosslink.sales.application.intf.SalesApplicationResolveUnit;

public interface SalesApplicationResolveUnitHome extends
    SalesApplicationResolveUnit {}
