/*
 * Empty interface carrying every Account method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.Account;

public interface AccountHome extends Account {
}
