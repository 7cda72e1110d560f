package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

/**
 * <p>
 * Title: CurrentAccountGroup
 * </p>
 */
public interface CurrentAccountGroup extends EntityWaiter {

}
