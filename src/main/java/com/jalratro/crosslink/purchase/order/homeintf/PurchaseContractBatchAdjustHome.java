/*
 * Exposes the batch-adjust operations in the home package without adding any members.
 */
package com.jalratro.crosslink.purchase.order.homeintf;

import com.jalratro.crosslink.purchase.order.intf.PurchaseContractBatchAdjust;

public interface PurchaseContractBatchAdjustHome extends PurchaseContractBatchAdjust {
}
