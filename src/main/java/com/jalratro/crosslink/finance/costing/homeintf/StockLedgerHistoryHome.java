/*
 * Home interface exposing the ledger history list operation unchanged.
 */
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockLedgerHistory;

public abstract interface StockLedgerHistoryHome extends StockLedgerHistory {
}
