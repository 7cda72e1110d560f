package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockCostSynchronizing;

/**
 * 成本同步服务Home Interface<br>
 */

public abstract interface StockCostSynchronizingHome extends
		StockCostSynchronizing {
}
