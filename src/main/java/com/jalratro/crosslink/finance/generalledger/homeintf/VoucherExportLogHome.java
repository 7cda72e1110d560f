/*
 * Exposes VoucherExportLog's operations under a home interface, adding no members.
 */
package com.jalratro.crosslink.finance.generalledger.homeintf;

import com.jalratro.crosslink.finance.generalledger.intf.VoucherExportLog;

public interface VoucherExportLogHome extends VoucherExportLog {
}
