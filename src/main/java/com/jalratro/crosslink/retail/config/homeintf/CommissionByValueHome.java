/*
 * Declares no members of its own and only extends CommissionByValue.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.CommissionByValue;

public interface CommissionByValueHome extends CommissionByValue {
}
