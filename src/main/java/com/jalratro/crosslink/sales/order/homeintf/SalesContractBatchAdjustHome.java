package com.jalratro.crosslink.sales.order.homeintf;

import com.jalratro.crosslink.sales.order.intf.SalesContractBatchAdjust;

/**
 * 销售合同-批量调价
 *
 */

public interface SalesContractBatchAdjustHome extends SalesContractBatchAdjust{
}
