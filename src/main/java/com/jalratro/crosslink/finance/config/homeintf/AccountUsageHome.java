/*
 * Empty interface carrying every AccountUsage method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.AccountUsage;

public interface AccountUsageHome extends AccountUsage {
}
