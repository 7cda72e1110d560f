/*
 * Exposes the settle service contract under the home interface package.
 */
package com.jalratro.crosslink.finance.interest.homeintf;

import com.jalratro.crosslink.finance.interest.intf.InterestSettle;

public interface InterestSettleHome extends InterestSettle {

}
