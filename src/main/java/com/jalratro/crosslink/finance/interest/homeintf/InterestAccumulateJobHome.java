/*
 * Exposes the accumulate job contract under the home interface package.
 */
package com.jalratro.crosslink.finance.interest.homeintf;

import com.jalratro.crosslink.finance.interest.intf.InterestAccumulateJob;

public interface InterestAccumulateJobHome extends InterestAccumulateJob {

}
