/*
 * Home type for RetailSettleJob, implemented by RetailSettleJobWaiter with no added methods.
 */
package com.jalratro.crosslink.retail.settle.homeintf;

import com.jalratro.crosslink.retail.settle.intf.RetailSettleJob;

public interface RetailSettleJobHome extends RetailSettleJob {
}
