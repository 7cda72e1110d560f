package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.CommissionedWarehouse;

/**
 * <p>
 * Title: CommissionedWarehouse
 * </p>
 */
public interface CommissionedWarehouseHome extends CommissionedWarehouse {

}
