/*
 * Declares no members of its own and only extends CommissionByShift.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.CommissionByShift;

public interface CommissionByShiftHome extends CommissionByShift {
}
