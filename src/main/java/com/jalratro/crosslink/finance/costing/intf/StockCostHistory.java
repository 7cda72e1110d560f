package com.jalratro.crosslink.finance.costing.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;

/**
 * 产品成本变更历史<br>
 */
public abstract interface StockCostHistory extends EntityMonoReadable,
		EntityListable {

}
