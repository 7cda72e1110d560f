package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.AccountBookMonitor;

/**
 * <p>
 * Title: AccountBookMonitor
 * </p>
 */
public interface AccountBookMonitorHome extends AccountBookMonitor {

}
