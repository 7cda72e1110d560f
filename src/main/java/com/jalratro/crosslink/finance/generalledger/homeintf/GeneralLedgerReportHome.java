/*
 * Exposes GeneralLedgerReport's operations under a home interface, adding no members.
 */
package com.jalratro.crosslink.finance.generalledger.homeintf;

import com.jalratro.crosslink.finance.generalledger.intf.GeneralLedgerReport;

public interface GeneralLedgerReportHome extends GeneralLedgerReport {
}
