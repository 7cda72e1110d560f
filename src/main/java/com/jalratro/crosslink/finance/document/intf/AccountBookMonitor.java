package com.jalratro.crosslink.finance.document.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * <p>
 * Title: AccountBookMonitor
 * </p>
 */
public interface AccountBookMonitor extends EntityReadable, EntityFlushable {

}
