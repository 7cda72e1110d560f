/*
 * Exposes SubLedgerHistory's operations under a home interface, adding no members.
 */
package com.jalratro.crosslink.finance.generalledger.homeintf;

import com.jalratro.crosslink.finance.generalledger.intf.SubLedgerHistory;

public interface SubLedgerHistoryHome extends SubLedgerHistory {
}
