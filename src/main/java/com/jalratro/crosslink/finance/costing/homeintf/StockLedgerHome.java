/*
 * Home interface exposing the stock ledger list operation unchanged.
 */
package com.jalratro.crosslink.finance.costing.homeintf;

import com.jalratro.crosslink.finance.costing.intf.StockLedger;

public abstract interface StockLedgerHome extends StockLedger {
}
