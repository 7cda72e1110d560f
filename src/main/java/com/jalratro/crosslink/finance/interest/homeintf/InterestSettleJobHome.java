/*
 * Exposes the settle job contract under the home interface package.
 */
package com.jalratro.crosslink.finance.interest.homeintf;

import com.jalratro.crosslink.finance.interest.intf.InterestSettleJob;

public interface InterestSettleJobHome extends InterestSettleJob {

}
