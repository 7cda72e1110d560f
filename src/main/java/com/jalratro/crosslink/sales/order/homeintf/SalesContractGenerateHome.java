package com.jalratro.crosslink.sales.order.homeintf;

import com.jalratro.crosslink.sales.order.intf.SalesContractGenerate;

/**
 * 销售合同-基于采购合同生成
 *
 */

public interface SalesContractGenerateHome extends SalesContractGenerate {
}
