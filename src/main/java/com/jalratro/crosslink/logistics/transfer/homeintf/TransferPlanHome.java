/*
 * Exposes the transfer plan contract under a home type and adds no members.
 */
package com.jalratro.crosslink.logistics.transfer.homeintf;

import com.jalratro.crosslink.logistics.transfer.intf.TransferPlan;

public interface TransferPlanHome extends TransferPlan {
}
