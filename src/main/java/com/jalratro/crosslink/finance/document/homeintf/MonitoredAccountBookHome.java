package com.jalratro.crosslink.finance.document.homeintf;

import com.jalratro.crosslink.finance.document.intf.MonitoredAccountBook;

/**
 * <p>
 * Title: MonitoredAccountBook
 * </p>
 */
public interface MonitoredAccountBookHome extends MonitoredAccountBook {

}
