/*
 * Exposes GeneralLedgerHistory's operations under a home interface, adding no members.
 */
package com.jalratro.crosslink.finance.generalledger.homeintf;

import com.jalratro.crosslink.finance.generalledger.intf.GeneralLedgerHistory;

public interface GeneralLedgerHistoryHome extends GeneralLedgerHistory {
}
