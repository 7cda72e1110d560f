package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.CommissionWarehouse;

/**
 * <p>
 * Title: CommissionWarehouse
 * </p>
 */
public interface CommissionWarehouseHome extends CommissionWarehouse {

}
